/*
 * Turns Apache POI cells into optional Scala values: text as the sheet displays it, numeric cells
 * rounded by roundOffToFourPlaces, and Joda DateTimes from numeric or text cells. withCell fetches
 * a cell and applies one of the parsers only when the cell exists and is not blank. Parse failures
 * are logged at debug level with one-based row and column and become None.
 */
package excel.spread_sheet

import java.text.SimpleDateFormat
import java.util.{Date => JDate}

import excel.util.DoubleExtensions._
import org.apache.poi.ss.usermodel._
import org.joda.time.format.DateTimeFormatter
import org.joda.time.{DateTime, DateTimeZone}
import org.slf4j.{Logger, LoggerFactory}

import scala.util.{Failure, Success, Try}

object ExcelCellParser {

  private val TAG = "ExcelCellParser"

  private val logger: Logger = LoggerFactory.getLogger(ExcelCellParser.getClass)

  val dateTimeFormatPattern = "dd/MM/yyyy"
  val defaultDateTimeFormat: DateTimeFormatter = org.joda.time.format.DateTimeFormat.forPattern(dateTimeFormatPattern)

  def withCell[T](row: Row, columnIndex: Int)(f: Cell => Option[T]): Option[T] =
    // RETURN_BLANK_AS_NULL makes blank cells null, so Option maps both absent and blank cells to
    // None and f never receives null.
    Option(row.getCell(columnIndex, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL)).flatMap(f)

  def parseStringOpt(cell: Cell): Option[String] = {
    assert(cell != null)

    // DataFormatter renders the cell as the sheet displays it, so an empty rendering becomes None.
    val value = new DataFormatter().formatCellValue(cell)

    if (value.nonEmpty) Some(value) else None
  }

  def parseDoubleOpt(cell: Cell): Option[Double] = {

    cell.getCellTypeEnum match {
      case CellType.NUMERIC =>
        Try(cell.getNumericCellValue.roundOffToFourPlaces()) match {
          case Failure(exception) =>
            logger.debug(s"$TAG (${cell.getRowIndex + 1}, ${cell.getColumnIndex + 1}) Exception parsing the cell with exception: $exception")
            None
          case Success(value) => Some(value)
        }
      // Only NUMERIC cells give a number; a text cell holding "12" gives None.
      case _ => None
    }
  }

  /**
    * Reads a date from a numeric (date formatted) cell or from a string cell.
    * Parsing failures are logged and give None.
    */
  def parseDateTimeOpt(cell: Cell, dateTimeZone: DateTimeZone, dateTimeFormatter: DateTimeFormatter = defaultDateTimeFormat): Option[DateTime] = {
    val parseResult: Try[Option[DateTime]] = cell.getCellTypeEnum match {
      case CellType.NUMERIC =>
        Try(cell.getDateCellValue).map(given => Option(given) match {

          case Some(date: JDate) =>
            // The date is written as dd/MM/yyyy in the JVM default zone, then parsed again with
            // the given formatter and zone, so the time of day is lost. A formatter with another
            // pattern throws, and Try.map turns that into a Failure.
            val stringValue = new SimpleDateFormat(dateTimeFormatPattern)
              .format(date)
            Some(
              DateTime.parse(
                stringValue,
                dateTimeFormatter.withZone(dateTimeZone)))
          case _ => None
        })
      case CellType.STRING =>
        parseStringOpt(cell) match {
          case Some(stringValue) =>
            Try(
              DateTime.parse(
                stringValue,
                dateTimeFormatter.withZone(dateTimeZone))).map(Some(_))
          case _ => Try(None)
        }
      case _ => Try(None)
    }

    parseResult match {
      case Failure(exception) =>
        logger.debug(s"$TAG (${cell.getRowIndex + 1}, ${cell.getColumnIndex + 1}) Exception parsing the cell with exception: $exception")
        None
      case Success(dateTimeOpt) => dateTimeOpt
    }
  }
}
