package excel

import java.io.{File, FileOutputStream}
import java.util.Optional
import java.util.concurrent.{CompletionStage, TimeUnit}

import excel.spread_sheet.dto.ExcelReadDTOs.{ExcelErrorField, ExcelOutputRow, SimpleExcelField}
import excel.spread_sheet.dto.TemplateObjects.{FieldKey, TDataType, TemplateField}
import excel.spread_sheet.dto.{ExcelInfo, TemplateLike}
import excel.util.TemporaryLocalRepository
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import play.api.Application
import play.api.inject.guice.GuiceApplicationBuilder

import scala.collection.JavaConverters._

/**
  * What a Play application that uses the library hands in: its template, its repository, and
  * the application that loads ExcelModule through reference.conf.
  */
object TestSupport {

  case class Field(getDisplay: String, getDataType: TDataType) extends TemplateField {
    override def getKey: FieldKey = FieldKey.Factory.fromString(getDisplay)
    override def getFieldOrder: Integer = 0
    override def getDisplayOrder: Integer = 0
  }

  case class Template(fields: Seq[Field], headerRow: Int = 1, sheetIndex: Int = 0) extends TemplateLike {
    override def getExcelInfo: ExcelInfo = new ExcelInfo(sheetIndex, headerRow, headerRow + 1)
    override def getZoneId: String = "UTC"
    override def fromDisplay(display: String): Optional[Field] = Optional.ofNullable(fields.find(_.getDisplay == display).orNull)
    override def getFields: java.util.List[Field] = fields.asJava
    override def findTemplateField(key: FieldKey): Field = fields.find(_.getKey == key).orNull
  }

  val repository: TemporaryLocalRepository = new TemporaryLocalRepository("test/") {}

  lazy val app: Application = {
    TemporaryLocalRepository.init(Set(repository))
    new GuiceApplicationBuilder().build()
  }

  def await[T](stage: CompletionStage[T]): T = stage.toCompletableFuture.get(60, TimeUnit.SECONDS)

  /** Each field of a row as its key and value; an error field is keyed by the field it wraps. */
  def fields(row: ExcelOutputRow): Map[String, Any] = row.getFields.asScala.map {
    case error: ExcelErrorField => error.getField.asInstanceOf[SimpleExcelField].getKey.get -> error.getValue
    case field: SimpleExcelField => field.getKey.get -> field.getValue
  }.toMap

  def workbook(file: File): XSSFWorkbook = new XSSFWorkbook(file)

  /**
    * A one-sheet .xlsx of the given rows by 0-based index: a String is text, or a formula when it
    * starts with "=", a Double is a number, a java.util.Date a date cell, and null no cell.
    */
  def xlsx(rows: (Int, Seq[Any])*): File = {
    val book = new XSSFWorkbook()
    val sheet = book.createSheet()
    val dateStyle = book.createCellStyle()
    dateStyle.setDataFormat(14)
    for ((index, values) <- rows; row = sheet.createRow(index); (value, column) <- values.zipWithIndex) value match {
      case null =>
      case text: String if text.startsWith("=") => row.createCell(column).setCellFormula(text.tail)
      case text: String => row.createCell(column).setCellValue(text)
      case number: Double => row.createCell(column).setCellValue(number)
      case date: java.util.Date =>
        val cell = row.createCell(column)
        cell.setCellValue(date)
        cell.setCellStyle(dateStyle)
    }
    val file = File.createTempFile("sheet", ".xlsx")
    val out = new FileOutputStream(file)
    book.write(out)
    out.close()
    file
  }
}
