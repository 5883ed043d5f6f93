/*
 * Checks what ExcelWriteService.generateExcelSheet puts in the workbook for each cell kind.
 * Dropdown cells are backed by a hidden list sheet and a data validation, merged cells keep their
 * comment, and numeric, formula and strict-string values get their own cell types. It also covers
 * the font, border and fill each StyleType and border flag gives. A dropdown naming a list missing
 * from the map fails the returned stage.
 */
package excel.spread_sheet

import java.util.Arrays.asList
import java.util.Collections.singletonMap
import java.util.concurrent.ExecutionException

import excel.TestSupport._
import excel.spread_sheet.SpreadSheetWriter.MissingDropDownEntries
import excel.spread_sheet.dto.ExcelWriteDTOs._
import excel.spread_sheet.dto.SpreadSheetDTOs.NoResize
import org.apache.poi.ss.usermodel.{BorderStyle, CellType, IndexedColors}
import org.apache.poi.ss.util.{CellAddress, CellRangeAddress}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ExcelWriteServiceTest {

  private val service = app.injector.instanceOf[ExcelWriteService]
  /**
   * The Boolean is the border flag: true gives a thin bottom border and false none, as the
   * assertions below check.
   */
  private def style(styleType: StyleType, border: Boolean) = new ExcelCellStyle(styleType, border)
  private def sheet(rows: ExcelRow*) = new ExcelSheetInputDTO(asList(rows: _*))
  private def row(cells: ExcelCell*) = new ExcelRow(asList(cells: _*))

  @Test def typedCellsDropdownsMergesAndStylesAreWritten(): Unit = {
    val input = sheet(
      row(
        new RegularCell("name", DataType.STRING, style(StyleType.HEADER, true), null),
        new RegularCell("kind", DataType.STRING, style(StyleType.ERROR, false), null),
        new MergedCell("span", 2, 1, style(StyleType.BASE, false), new Comment("spans two", style(StyleType.BASE, false)))),
      row(
        new DropdownCell("red", DataType.STRING, "colors", style(StyleType.BASE, true), null),
        new RegularCell("42", DataType.NUMERIC, style(StyleType.HEADER, false), null),
        new RegularCell("SUM(1,2)", DataType.FORMULA, style(StyleType.BASE, false), null),
        new RegularCell("007", DataType.STRICT_STRING, style(StyleType.BASE, false), null)))

    // The map names each dropdown list by key; only "colors" is used, by the DropdownCell in A2.
    val book = workbook(await(service.generateExcelSheet(input, singletonMap("colors", asList("red", "green")), NoResize, repository)))
    val data = book.getSheetAt(0)
    def cell(address: String) = data.getRow(new CellAddress(address).getRow).getCell(new CellAddress(address).getColumn)

    // The list goes to a second, hidden sheet with one entry per row in column A. The validation's
    // formula points at those cells with absolute references, and its region is only A2, the one
    // dropdown cell.
    assertTrue(book.isSheetHidden(1))
    assertEquals(Seq("red", "green"), (0 to 1).map(book.getSheetAt(1).getRow(_).getCell(0).getStringCellValue))
    val validation = data.getDataValidations.get(0)
    assertEquals("DROP_DOWN_DATA_HIDDEN_SHEET!$A$1:$A$2", validation.getValidationConstraint.getFormula1)
    assertEquals("A2", validation.getRegions.getCellRangeAddress(0).formatAsString)
    // The MergedCell written third in row 1 starts at C1 and spans 2 columns by 1 row, giving
    // C1:D1; its comment is attached at C1.
    assertEquals(CellRangeAddress.valueOf("C1:D1"), data.getMergedRegion(0))
    assertEquals("spans two", data.getCellComment(new CellAddress("C1")).getString.getString)

    // NUMERIC text "42" is stored as the number 42.0, and FORMULA text is set as a formula without
    // a leading "=". STRICT_STRING "007" stays a STRING cell.
    assertEquals(42.0, cell("B2").getNumericCellValue)
    assertEquals("SUM(1,2)", cell("C2").getCellFormula)
    assertEquals(CellType.STRING, cell("D2").getCellType)

    // HEADER is bold whether or not it is bordered and BASE is not bold; the border flag alone
    // decides THIN or NONE, and ERROR fills yellow.
    assertTrue(cell("A1").getCellStyle.getFont.getBold)
    assertEquals(BorderStyle.THIN, cell("A1").getCellStyle.getBorderBottom)
    assertTrue(cell("B2").getCellStyle.getFont.getBold)
    assertEquals(BorderStyle.NONE, cell("B2").getCellStyle.getBorderBottom)
    assertEquals(IndexedColors.YELLOW.getIndex, cell("B1").getCellStyle.getFillForegroundColor)
    assertFalse(cell("A2").getCellStyle.getFont.getBold)
    assertEquals(BorderStyle.THIN, cell("A2").getCellStyle.getBorderBottom)
    assertEquals(BorderStyle.NONE, cell("C2").getCellStyle.getBorderBottom)
  }

  @Test def aDropdownWithoutItsListFailsTheStage(): Unit = {
    val input = sheet(row(new DropdownCell("S", DataType.STRING, "sizes", style(StyleType.BASE, false), null)))
    val thrown = assertThrows(classOf[ExecutionException],
      () => await(service.generateExcelSheet(input, singletonMap("colors", asList("red")), NoResize, repository)))
    // The cause equals MissingDropDownEntries("sizes"), naming the list that was asked for but
    // absent.
    assertEquals(MissingDropDownEntries("sizes"), thrown.getCause)
  }
}
