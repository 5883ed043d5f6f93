/*
 * Drives ExcelReadService.parseFile on workbooks built with TestSupport.xlsx. It checks where
 * reading starts and stops, how each template data type is parsed, and how a row holding a bad
 * value moves to the error list with its good fields intact. It also covers a sheet or header row
 * that is absent. Every row read lands in either the success rows or the error rows.
 */
package excel.spread_sheet

import java.text.SimpleDateFormat
import java.util.concurrent.ExecutionException

import excel.TestSupport._
import excel.spread_sheet.dto.ExcelReadDTOs._
import excel.spread_sheet.dto.TemplateObjects.TDataType._
import org.joda.time.{DateTime, DateTimeZone}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class ExcelReadServiceTest {

  /**
   * Blocks on the stage, so a failed stage surfaces as an ExecutionException wrapping its cause.
   */
  private def parse(template: Template, file: java.io.File) = await(app.injector.instanceOf[ExcelReadService].parseFile(template, file))

  /**
   * headerRow 2 matches a header written at sheet row index 1, as the tests below build it.
   */
  private val poQty = Template(Seq(Field("PO", STRING), Field("qty", INTEGER)), headerRow = 2)

  @Test def headerAfterAnAbsentRowIsNotReadAsData(): Unit = {
    // Row index 0 is never created; the header at index 1 is not read as data, and the only row
    // returned is numbered 2.
    val output = parse(poQty, xlsx(1 -> Seq("PO", "qty"), 2 -> Seq("PO-1", 12.0)))

    assertEquals(Seq(2 -> Map("po" -> new StringValue("PO-1"), "qty" -> new IntegerValue(12))),
      output.getSuccess.getRows.asScala.map(row => row.getRowNumber -> fields(row)))
    assertTrue(output.getError.getRows.isEmpty)
  }

  @Test def eachDataTypeIsParsedAndBadValuesAreFlagged(): Unit = {
    // The "unknown" column is not in the template, so its values, such as "not read", appear in
    // neither output list.
    val template = Template(Seq(Field("name", STRING), Field("when", DATETIME), Field("qty", INTEGER), Field("rate", DOUBLE)))
    val date = new SimpleDateFormat("dd/MM/yyyy").parse("15/12/2026")
    // Formulas are read by their results: "=2*3" becomes IntegerValue(6) and "=1/4" becomes
    // DoubleValue(0.25). Row 2 has a text date and "abc" where a DOUBLE is expected.
    val output = parse(template, xlsx(
      0 -> Seq("name", "when", "qty", "rate", "unknown"),
      1 -> Seq("a", date, "=2*3", "=1/4", "not read"),
      2 -> Seq("b", "31/12/2026", 5.0, "abc")))

    assertEquals(Seq(Map(
      "name" -> new StringValue("a"),
      "when" -> new DateTimeValue(new DateTime(2026, 12, 15, 0, 0, DateTimeZone.UTC)),
      "qty" -> new IntegerValue(6),
      "rate" -> new DoubleValue(0.25))), output.getSuccess.getRows.asScala.map(fields))
    // The one bad rate makes row 2 an error row, yet name, when and qty keep their parsed values;
    // only the rate becomes an ErrorValue of the raw text, carrying CELL_ERROR_MESSAGE_STRING.
    val errorRow = output.getError.getRows.get(0)
    assertEquals(Map(
      "name" -> new StringValue("b"),
      "when" -> new DateTimeValue(new DateTime(2026, 12, 31, 0, 0, DateTimeZone.UTC)),
      "qty" -> new IntegerValue(5),
      "rate" -> new ErrorValue("abc")), fields(errorRow))
    assertEquals(ExcelReadServiceImpl.CELL_ERROR_MESSAGE_STRING,
      errorRow.getFields.asScala.collectFirst { case error: ExcelErrorField => error.getMessage }.get)
  }

  @Test def readingStopsAfterTenRowsWithNoUsableField(): Unit = {
    // Rows 2 to 11, ten rows, have no PO and the non-integer "many" as qty, so none is usable. The
    // valid row 12 is still missing from the output, showing that reading ended after those ten.
    val unusable = (2 to 11).map(_ -> Seq(null, "many"))
    val output = parse(poQty, xlsx(Seq(1 -> Seq("PO", "qty")) ++ unusable :+ (12 -> Seq("PO-9", 9.0)): _*))

    assertTrue(output.getSuccess.getRows.isEmpty)
    assertTrue(output.getError.getRows.isEmpty)
  }

  @Test def aSheetIndexOutsideTheWorkbookFailsTheStage(): Unit = {
    // Sheet index 3 in a one-sheet workbook makes the stage fail with an IllegalArgumentException
    // instead of throwing on the caller's thread.
    val thrown = assertThrows(classOf[ExecutionException], () => parse(poQty.copy(sheetIndex = 3), xlsx(0 -> Seq("PO"))))
    assertTrue(thrown.getCause.isInstanceOf[IllegalArgumentException])
  }

  @Test def aSheetWithNoHeaderRowGivesTwoEmptyLists(): Unit = {
    // headerRow 5 lies beyond the two rows written, so the result is two empty lists rather than a
    // failure.
    val output = parse(poQty.copy(headerRow = 5), xlsx(0 -> Seq("PO", "qty"), 1 -> Seq("PO-1", 1.0)))

    assertTrue(output.getSuccess.getRows.isEmpty)
    assertTrue(output.getError.getRows.isEmpty)
  }
}
