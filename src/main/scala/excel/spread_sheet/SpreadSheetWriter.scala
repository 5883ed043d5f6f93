/*
 * Turns a stream of spreadsheet rows into an .xlsx file built with POI's streaming workbook,
 * returned in a Future. Rows flow through writeSpreadSheetStreamFromSource, which places each cell
 * after any columns held by merged regions from earlier rows, writes its value through the
 * CellValueWriter and RowValueWriter extensions, and attaches comments, hyperlinks, merged regions
 * or list validations. Drop-down choices are first laid out on a hidden sheet so that validations
 * can point at ranges there. After the stream ends, the widest row's span drives column
 * auto-sizing, and the workbook is written under the repository directory. The Java-collection
 * entry point only converts its inputs and delegates to the stream version.
 */
package excel.spread_sheet

import java.io.{File, FileOutputStream}
import java.util
import java.util.UUID

import akka.stream.ActorMaterializer
import akka.stream.scaladsl.Source
import com.google.inject.{ImplementedBy, Inject, Singleton}
import excel.spread_sheet.SpreadSheetWriter.MissingDropDownEntries
import excel.spread_sheet.SpreadSheetWriter.SpreadSheetCell._
import excel.spread_sheet.dto.SpreadSheetDTOs
import excel.spread_sheet.dto.SpreadSheetDTOs.{ResizeAll, _}
import excel.util.TemporaryLocalRepository
import org.apache.poi.common.usermodel.HyperlinkType
import org.apache.poi.ss.usermodel
import org.apache.poi.ss.util.{CellRangeAddress, CellRangeAddressList, WorkbookUtil}
import org.apache.poi.xssf.streaming.{SXSSFCell, SXSSFRow, SXSSFSheet, SXSSFWorkbook}
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.util.{Failure, Try}

/**
 * Guice binds this trait to SpreadSheetWriterImpl when no other binding is given.
 */
@ImplementedBy(classOf[SpreadSheetWriterImpl])
trait SpreadSheetWriter {

  def writeSpreadSheetStream(
    data: util.List[SpreadSheetDTOs.SpreadSheetRow],
    dropDownValueMap: util.Map[String, util.List[String]],
    columnResizeStrategy: ColumnResizeStrategy = ResizeAll,
    repository: TemporaryLocalRepository
  ): Future[File]

  def writeSpreadSheetStreamFromSource(
    data: Source[SpreadSheetRow, _],
    dropDownValueMap: Map[String, List[String]],
    columnResizeStrategy: ColumnResizeStrategy = ResizeAll,
    srcTag: Option[String] = Option.empty,
    repository: TemporaryLocalRepository
  ): Future[File]
}

/**
 * One shared instance; each call builds its own workbook, so calls share no state.
 */
@Singleton
class SpreadSheetWriterImpl @Inject()(
  spreadSheetStyleGenerator: SpreadSheetStyleGenerator,
  implicit val actorMaterializer: ActorMaterializer
) extends SpreadSheetWriter {

  private val loggerTag = "[SpreadSheetWriter]"
  private val HIDDEN_SHEET_NAME: String = "DROP_DOWN_DATA_HIDDEN_SHEET"
  private val logger: Logger = LoggerFactory.getLogger(loggerTag)

  /**
    * Given a List of rows and a way to resize columns, return an Excel file.
    *
    * @param data                 Header and content wrapped in a wrapper
    * @param columnResizeStrategy Way to resize columns according to the size of the content
    * @param dropDownValueMap     map of unique key to drop down value
    * @param repository           A file repository
    */
  override def writeSpreadSheetStreamFromSource(
    data: Source[SpreadSheetRow, _],
    dropDownValueMap: Map[String, List[String]] = Map.empty,
    columnResizeStrategy: ColumnResizeStrategy = ResizeAll,
    srcTag: Option[String],
    repository: TemporaryLocalRepository
  ): Future[File] = {
    val workbook = new SXSSFWorkbook
    // The main sheet is created before the hidden drop-down sheet, so it stays the first sheet in
    // the workbook.
    val sheet: SXSSFSheet = workbook.createSheet
    val spreadSheetStyles = spreadSheetStyleGenerator.getSpreadSheetStyles(workbook)
    val createHelper = sheet.getWorkbook.getCreationHelper
    val dvHelper = sheet.getDataValidationHelper
    // Built before any row is streamed, because every DropDownCell needs its key's formula at the
    // moment it is written.
    val dropDownFormulaMap: Map[String, String] = createDropDownFormulaMap(workbook, dropDownValueMap)
    // The streaming sheet keeps only recent rows in memory, so widths can only be measured for
    // columns tracked from the start; NoResize skips that cost.
    if (columnResizeStrategy != NoResize) sheet.trackAllColumnsForAutoSizing()
    // Width, in characters, for columns that are not auto-sized.
    sheet.setDefaultColumnWidth(12)
    // Last row index covered by any merged region so far; -1 means none yet, which turns off the
    // merged-column scan.
    var maxMergedRowIndex = -1
    /*
      Column index right after the given cell
     */
    def nextColIndex(colIndex: Int, sheetCell: SpreadSheetDTOs.SpreadSheetCell): Int = {
      // A merged cell moves the cursor past its whole span, e.g. column 2 plus hLength 3 gives
      // column 5.
      colIndex + sheetCell.hLength
    }

    data
      .zipWithIndex
      .map { case (rowData, rowIndexLong) =>
        val rowIndex = rowIndexLong.toInt
        val rowRef = sheet.createRow(rowIndex)
        var colIndex = 0
        rowData.cells.foreach { sheetCell =>
          // Skips columns covered by merged regions that start in an earlier row. The guard stops
          // scanning every region once the row is past the lowest merged row seen so far. Each
          // step advances one column, so the cell lands right after the region.
          while (rowIndex <= maxMergedRowIndex && isMergedCell(sheet, rowIndex, colIndex))
            colIndex += 1
          val cellRef: SXSSFCell = rowRef.createCellWithValue(
            index = colIndex,
            sheetCell = sheetCell,
            cellStyle = spreadSheetStyles(sheetCell.style),
            style = sheetCell.style
          )
          sheetCell.comment match {
            case Some(comment) => cellRef.setCellComment(createComment(createHelper, cellRef, comment))
            case None =>
          }
          sheetCell match {
            case _: BaseCell =>
            case hyperLinkCell: HyperLinkCell =>
              val hyperLink = createHelper.createHyperlink(HyperlinkType.URL)
              hyperLink.setAddress(hyperLinkCell.url)
              cellRef.setHyperlink(hyperLink)
            case mergedCell: MergedCell =>
              val address = new CellRangeAddress(
                rowIndex,
                rowIndex + mergedCell.vLength - 1,
                colIndex,
                colIndex + mergedCell.hLength - 1
              )
              sheet.addMergedRegion(address)
              // Example: a MergedCell at row 0, column 0 with hLength 2 and vLength 2 covers rows
              // 0–1 and columns 0–1 and sets this to 1, so the first cell of row 1 is pushed to
              // column 2.
              maxMergedRowIndex = Math.max(maxMergedRowIndex, rowIndex + mergedCell.vLength - 1)
            case dropDownCell: DropDownCell =>
              val uniqueKey = dropDownCell.uniqueKey
              // An unknown key throws MissingDropDownEntries inside the stream, which fails the
              // returned Future.
              val dvConstraint = dvHelper.
                createFormulaListConstraint(dropDownFormulaMap.getOrElse(uniqueKey, throw MissingDropDownEntries(uniqueKey)))
              val addressList = new CellRangeAddressList(rowIndex, rowIndex, colIndex, colIndex)
              val validation = dvHelper.createValidation(dvConstraint, addressList)
              validation.setShowPromptBox(true)
              validation.setSuppressDropDownArrow(true)
              sheet.addValidationData(validation)
          }
          colIndex = nextColIndex(colIndex, sheetCell)
        }
        // Progress is logged every 1000 rows, e.g. at index 999 the log reports row 1000.
        if ((rowIndex + 1) % 1000 == 0) {
          logger.info(s"$loggerTag ${srcTag.mkString("")} Writing spreadsheet row : ${rowIndex + 1}")
        }
        // Emits the number of columns this row spans, counting each merged cell by its width; the
        // fold below keeps the largest.
        rowData.cells.map(_.hLength).sum
      }
      .runFold(0)((max, curr) => Math.max(max, curr))
      // A failed stream never reaches the write below, so its streaming temporary files go here.
      .andThen { case Failure(_) => workbook.dispose() }
      .map { maxColumns: Int =>
        // Resizing runs only after the stream completes, once the widest row is known.
        resizeColumns(columnResizeStrategy, maxColumns, sheet)
        // The name is appended straight to directoryPath, so that path must end with a separator;
        // millis plus a random UUID keeps names distinct.
        val filePath: String = repository.directoryPath + s"${DateTime.now.getMillis}-${UUID.randomUUID().toString}.xlsx"
        val file = new File(filePath)
        val outStream = new FileOutputStream(file)
        workbook.write(outStream)
        // Disposing removes the streaming temporary files once the content has been written.
        workbook.dispose()
        outStream.close()
        logger.info(s"$loggerTag ${srcTag.mkString("")} Finished writing to file at $filePath")
        file
      }
  }

  /**
   * Writes each key's choices down column A of a new hidden sheet, one block per key, and maps the
   * key to an absolute range over its block. Example: a key with 3 values fills rows 1–3 and gets
   * the sheet name followed by !$A$1:$A$3; a next key with 2 values fills rows 4–5 and gets
   * !$A$4:$A$5.
   */
  private def createDropDownFormulaMap(workbook: SXSSFWorkbook, dropDownValueMap: Map[String, List[String]]): Map[String, String] = {
    val sheetName = WorkbookUtil.createSafeSheetName(HIDDEN_SHEET_NAME)
    val hiddenSheet: SXSSFSheet = workbook.createSheet(sheetName)
    workbook.setSheetHidden(workbook.getSheetIndex(hiddenSheet), true)
    logger.debug(s"$loggerTag Hidden Sheet Index${workbook.getSheetIndex(hiddenSheet)}")
    val map = collection.mutable.Map.empty[String, String]
    // Next free 0-based row on the hidden sheet; it advances by each key's value count, so blocks
    // never overlap.
    var startIndex = 0
    dropDownValueMap.foreach {
      case (key, values) =>
        values.zip(Stream.from(startIndex)).foreach {
          case (value, rowIndex) =>
            val row = hiddenSheet.createRow(rowIndex)
            val cell: SXSSFCell = row.createCell(0)
            // Choices are stored as plain text, so numeric-looking choices are not turned into
            // numbers.
            cell.writeCellValue(value, Some(StrictStringCellType))
        }
        // Sheet row numbers in formulas are 1-based, hence the +1 on the start.
        val formula = sheetName + "!$A$" + (startIndex + 1) + ":$A$" + (startIndex + values.length)
        startIndex = startIndex + values.length
        map += (key -> formula)
    }
    map.toMap
  }

  /**
   * Each call asks the sheet for its drawing patriarch and anchors the comment box at the cell's
   * own row and column.
   */
  private def createComment(createHelper: usermodel.CreationHelper, cellRef: SXSSFCell, comment: CellComment): usermodel.Comment = {
    val drawing = cellRef.getSheet.createDrawingPatriarch
    // When the comment box is visible, have it show in a 4x3 space
    val anchor = createHelper.createClientAnchor
    val columnIndex = cellRef.getColumnIndex
    val rowIndex = cellRef.getRowIndex
    anchor.setCol1(columnIndex)
    anchor.setCol2(columnIndex + 4)
    anchor.setRow1(rowIndex)
    anchor.setRow2(rowIndex + 3)
    val cellComment = drawing.createCellComment(anchor)
    // set the comment text and author
    cellComment.setString(createHelper.createRichTextString(comment.value))
    cellComment.setAuthor("")
    cellComment
  }

  /**
   * True when any merged region contains the cell; every region is visited on each call, so cost
   * grows with the number of merged regions.
   */
  def isMergedCell(sheet: SXSSFSheet, rowIndex: Int, colIndex: Int): Boolean = {
    sheet.getMergedRegions.asScala.foldLeft(false)((acc, elem) => acc || elem.isInRange(rowIndex, colIndex))
  }

  /**
   * Auto-sizes the columns from 0 through maxColumns inclusive that the strategy selects, taking
   * merged cells into account.
   */
  private def resizeColumns(resizeStrategy: ColumnResizeStrategy, maxColumns: Int, sheet: SXSSFSheet): Unit = {
    def resize(filtering: Int => Boolean): Unit =
      (0 to maxColumns)
        .filter(filtering)
        .foreach(sheet.autoSizeColumn(_: Int, true))

    resizeStrategy match {
      case NoResize => ()
      case ResizeAll => resize(_ => true)
      // ResizeOnly keeps the listed indices; ResizeAllExcept keeps all the others.
      case ResizeOnly(columns) => resize(columns.contains)
      case ResizeAllExcept(columns) => resize(!columns.contains(_: Int))
    }
  }

  /**
    * Given a List of rows and a way to resize columns, return an Excel file.
    *
    * @param data                 Header and content wrapped in a wrapper
    * @param columnResizeStrategy Way to resize columns according to the size of the content
    * @param dropDownValueMap     map of unique key to drop down value
    * @param repository           A file repository
    */
  override def writeSpreadSheetStream(
    data: util.List[SpreadSheetRow],
    dropDownValueMap: util.Map[String, util.List[String]],
    columnResizeStrategy: ColumnResizeStrategy,
    repository: TemporaryLocalRepository
  ): Future[File] = {
    // The factory runs when the stream is materialized, giving a fresh iterator over the Java
    // list.
    val source = Source.fromIterator(() ⇒ data.asScala.iterator)
    // Converts to immutable Scala collections; toMap materializes the mapValues view.
    val dropDownValues = dropDownValueMap.asScala.mapValues(_.asScala.toList).toMap
    writeSpreadSheetStreamFromSource(
      source,
      dropDownValues,
      columnResizeStrategy,
      Option.empty,
      repository
    )
  }

}

object SpreadSheetWriter {

  object SpreadSheetCell {

    implicit class SpreadSheetCellLength(spreadSheetCell: SpreadSheetDTOs.SpreadSheetCell) {

      /**
       * Columns a cell occupies; only MergedCell can span more than one.
       */
      def hLength: Int = spreadSheetCell match {
        case _: BaseCell | _: HyperLinkCell => 1
        case x: MergedCell => x.hLength
        case _: DropDownCell => 1
      }

      /**
       * Rows a cell occupies; again only MergedCell can exceed one.
       */
      def vLength: Int = spreadSheetCell match {
        case _: BaseCell | _: HyperLinkCell => 1
        case x: MergedCell => x.vLength
        case _: DropDownCell => 1
      }
    }

    implicit class CellValueWriter(cell: SXSSFCell) {

      /**
       * Chooses how the raw string is stored. Example: "12" with None or StringCellType becomes
       * the number 12.0, while with StrictStringCellType it stays the text "12"; NumericCellType
       * with non-numeric text throws NumberFormatException.
       */
      def writeCellValue(value: String, dataType: Option[CellValueDataType]): Unit = {
        dataType match {
          case Some(StrictStringCellType) =>
            setStrictStringCellValue(value)
          case Some(StringCellType) =>
            setStringCellValue(value)
          case Some(FormulaCellType) =>
            setFormulaCellValue(value)
          case Some(NumericCellType) =>
            setNumericCellValue(value.toDouble)
          case None =>
            setStringCellValue(value)
        }
      }

      private def setNumericCellValue(double: Double): Unit = {
        cell.setCellValue(double)
      }

      // Tries to insert as a number, if it fails, set it as a String value
      private def setStringCellValue(stringValue: String): Unit = {
        Try(stringValue.toDouble).toOption match {
          case Some(doubleValue) =>
            setNumericCellValue(doubleValue)
          case None =>
            setStrictStringCellValue(stringValue)

        }
      }

      private def setStrictStringCellValue(stringValue: String): Unit = {
        // The type is set to STRING before the value so the cell is kept as text.
        cell.setCellType(usermodel.CellType.STRING)
        cell.setCellValue(stringValue)
      }

      private def setFormulaCellValue(formula: String): Unit = {
        // The formula text is stored as given and is not evaluated here.
        cell.setCellType(usermodel.CellType.FORMULA)
        cell.setCellFormula(formula)
      }
    }

    implicit class RowValueWriter(row: SXSSFRow) {

      /**
       * Creates the cell at index with the given POI style, then writes its value.
       */
      def createCellWithValue(
        index: Int,
        sheetCell: SpreadSheetCell,
        cellStyle: usermodel.CellStyle,
        style: SpreadSheetStyle
      ): SXSSFCell = {
        val cell = row.createCell(index)
        cell.setCellStyle(cellStyle)
        style match {
          // String-formatted styles write the raw value as text, skipping any data type and any
          // numeric parse.
          case StringFormattedBaseStyle | StringFormattedHighLightedStyle =>
            cell.setCellValue(sheetCell.value)
          case _ =>
            sheetCell match {
              // Cells carrying a data type use it; the rest fall back to None, which tries a
              // number first.
              case x: HasCellDataType => cell.writeCellValue(sheetCell.value, Some(x.dataType))
              case _ => cell.writeCellValue(sheetCell.value, None)
            }
        }
        cell
      }
    }

  }

  /**
   * Raised while streaming when a DropDownCell's key has no entry in the drop-down value map.
   */
  case class MissingDropDownEntries(uniqueKey: String) extends Exception(s"Missing Drop down entries for key: $uniqueKey")

}
