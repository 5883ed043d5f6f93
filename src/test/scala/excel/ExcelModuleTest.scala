/*
 * Checks end to end that the Play application built in TestSupport wires the library together. The
 * injector supplies an ActorMaterializer, POI temp files land in a folder named "excel", and a
 * sheet written by ExcelWriteService reads back through ExcelReadService with the values it was
 * given. The write and the read share one file and the TestSupport repository, so the read half
 * depends on the write stage completing first.
 */
package excel

import java.util.Arrays.asList

import akka.stream.ActorMaterializer
import excel.TestSupport._
import excel.spread_sheet.dto.ExcelReadDTOs.{IntegerValue, StringValue}
import excel.spread_sheet.dto.ExcelWriteDTOs._
import excel.spread_sheet.dto.TemplateObjects.TDataType
import excel.spread_sheet.{ExcelReadService, ExcelWriteService}
import org.apache.poi.util.TempFile
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class ExcelModuleTest {

  @Test def moduleLoadsAndASimpleSheetReadsBack(): Unit = {
    val injector = app.injector
    assertNotNull(injector.instanceOf[ActorMaterializer])
    // Passes only if the module has installed a TempFile strategy whose directory is named
    // "excel", as a ServiceAwareTempFileCreationStrategy built with that service name would give.
    assertEquals("excel", TempFile.createTempFile("module", ".tmp").getParentFile.getName)

    val header = new ExcelCellStyle(StyleType.HEADER, true)
    val base = new ExcelCellStyle(StyleType.BASE, false)
    // Only the first cell of a row can carry a comment; passing null means that cell gets none.
    def row(po: String, qty: String, style: CellStyle, comment: Comment = null) =
      new ExcelRow(asList[ExcelCell](new RegularCell(po, DataType.STRING, style, comment), new RegularCell(qty, DataType.STRING, style, null)))
    val input = new ExcelSheetInputDTO(asList(
      row("po", "qty", header, new Comment("order number", base)),
      row("PO-1", "12", base),
      row("PO-2", "7", base)))

    val file = await(injector.instanceOf[ExcelWriteService].generateExcelSheet(input, repository))
    val sheet = workbook(file).getSheetAt(0)
    assertEquals("order number", sheet.getCellComment(new org.apache.poi.ss.util.CellAddress(0, 0)).getString.getString)
    assertTrue(sheet.getRow(0).getCell(0).getCellStyle.getFont.getBold)

    // The template's default headerRow of 1 is matched here to the header written as the first
    // row, so reading starts with the "PO-1" row.
    val template = Template(Seq(Field("po", TDataType.STRING), Field("qty", TDataType.INTEGER)))
    val output = await(injector.instanceOf[ExcelReadService].parseFile(template, file))
    // The quantities were written as STRING cells ("12", "7") but come back as IntegerValue, so
    // the reader converts text to the template's INTEGER type; the header row itself is not
    // returned.
    assertEquals(Seq(
      Map("po" -> new StringValue("PO-1"), "qty" -> new IntegerValue(12)),
      Map("po" -> new StringValue("PO-2"), "qty" -> new IntegerValue(7))
    ), output.getSuccess.getRows.asScala.map(fields))
    assertTrue(output.getError.getRows.isEmpty)
  }
}
