/*
 * Exercises ExcelCellParser's per-cell parsers and the DoubleExtensions rounding and approximate
 * comparisons, using cells created in one in-memory workbook row.
 */
package excel.spread_sheet

import java.text.SimpleDateFormat

import excel.spread_sheet.ExcelCellParser._
import excel.util.DoubleExtensions._
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.joda.time.{DateTime, DateTimeZone}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ExcelCellParserTest {

  private val book = new XSSFWorkbook()
  private val row = book.createSheet().createRow(0)
  /**
   * Each call appends a cell at the next free column, the row's physical cell count, so cells
   * never overwrite each other; Unit leaves the cell blank, and dates get data format 14 so they
   * are stored as date cells.
   */
  private def cell(value: Any) = {
    val cell = row.createCell(row.getPhysicalNumberOfCells)
    value match {
      case text: String => cell.setCellValue(text)
      case number: Double => cell.setCellValue(number)
      case flag: Boolean => cell.setCellValue(flag)
      case date: java.util.Date =>
        cell.setCellValue(date)
        val style = book.createCellStyle()
        style.setDataFormat(14)
        cell.setCellStyle(style)
      case () =>
    }
    cell
  }
  private val utc = DateTimeZone.UTC

  @Test def cellsParseToTheirValuesOrToNone(): Unit = {
    // A numeric 12.0 reads as the text "12" with no decimal part, while an empty string reads as
    // None.
    assertEquals(Some("12"), parseStringOpt(cell(12.0)))
    assertEquals(None, parseStringOpt(cell("")))
    // 1.23456 is rounded to four places, giving 1.2346; the text "1.5" is not treated as a number
    // and gives None.
    assertEquals(Some(1.2346), parseDoubleOpt(cell(1.23456)))
    assertEquals(None, parseDoubleOpt(cell("1.5")))

    val date = new SimpleDateFormat("dd/MM/yyyy HH:mm").parse("15/12/2026 17:30")
    // The 17:30 time is dropped, leaving midnight of that day in the zone passed in; text dates
    // parse only in the dd/MM/yyyy form, so ISO text and booleans give None.
    assertEquals(Some(new DateTime(2026, 12, 15, 0, 0, utc)), parseDateTimeOpt(cell(date), utc))
    assertEquals(Some(new DateTime(2026, 12, 31, 0, 0, utc)), parseDateTimeOpt(cell("31/12/2026"), utc))
    assertEquals(None, parseDateTimeOpt(cell("2026-12-31"), utc))
    assertEquals(None, parseDateTimeOpt(cell(true), utc))
  }

  @Test def withCellSkipsBlankCells(): Unit = {
    val blank = cell(())
    val text = cell("x")
    // For a blank cell withCell returns None without calling the function, which would fail the
    // test if it were called.
    assertEquals(None, withCell(row, blank.getColumnIndex)(_ => fail[Option[String]]("called for a blank cell")))
    assertEquals(Some("x"), withCell(row, text.getColumnIndex)(parseStringOpt))
  }

  @Test def doublesRoundAndCompareToFourPlaces(): Unit = {
    // 1.23455 rounds up to 1.2346 and 1.96 to one place gives 2.0. The pairs fix the tolerance:
    // 0.99996 and 1.00004 count as 1.0, while 0.9999 and 1.0001, off by 0.0001, do not.
    assertEquals(1.2346, 1.23455.roundOffToFourPlaces())
    assertEquals(2.0, 1.96.roundOffToNPlaces(1))
    assertTrue(0.99996 >~ 1.0)
    assertFalse(0.9999 >~ 1.0)
    assertTrue(1.00004 =~ 1.0)
    assertFalse(1.0001 =~ 1.0)
  }
}
