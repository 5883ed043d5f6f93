/*
 * Builds a fixed set of nine Apache POI cell styles for one streaming workbook and exposes them
 * through a lookup from the SpreadSheetStyle keys. generateSpreadSheetStyles creates fonts and
 * styles inside the workbook it is given. getSpreadSheetStyles runs that generation once and
 * returns a function that maps each key to one of the prebuilt styles. The styles belong to that
 * workbook and are meant for its cells.
 */
package excel.spread_sheet

import com.google.inject.{ImplementedBy, Inject}
import excel.spread_sheet.dto.SpreadSheetDTOs._
import javax.inject.Singleton
import org.apache.poi.ss.usermodel.{BorderStyle, CellStyle, FillPatternType, Font, HorizontalAlignment, IndexedColors}
import org.apache.poi.xssf.streaming.SXSSFWorkbook

/**
 * All nine styles come from a single generateSpreadSheetStyles call, so they belong to the same
 * workbook.
 */
case class SpreadSheetStyles(
                              baseStyle: CellStyle,
                              borderedBaseStyle: CellStyle,
                              headerStyle: CellStyle,
                              borderedHeaderStyle: CellStyle,
                              baseUrlStyle: CellStyle,
                              highLightedStyle: CellStyle,
                              borderedHighLightedStyle: CellStyle,
                              highLightedUrlStyle: CellStyle,
                              greenTitleStyle: CellStyle
                            )

@ImplementedBy(classOf[SpreadSheetStyleGeneratorImpl])
trait SpreadSheetStyleGenerator {
  def generateSpreadSheetStyles(workbook: SXSSFWorkbook): SpreadSheetStyles

  /**
   * Every call registers a new set of fonts and styles in the workbook. To reuse one set, call
   * this once per workbook and keep the returned function.
   */
  def getSpreadSheetStyles(workbook: SXSSFWorkbook): SpreadSheetStyle => CellStyle
}

@Singleton
class SpreadSheetStyleGeneratorImpl @Inject() () extends SpreadSheetStyleGenerator {

  private val FONT_NAME = "Calibri (Body)"
  private val FONT_HEIGHT = 12.toShort

  override def generateSpreadSheetStyles(workbook: SXSSFWorkbook): SpreadSheetStyles = {

    // This is a def, so each call registers a new Font. Callers such as urlFont and the bold
    // header can then change their copy without changing the font of any other style.
    def baseFont: Font = {
      val font = workbook.createFont()
      font.setFontName(FONT_NAME)
      font.setFontHeightInPoints(FONT_HEIGHT)
      font.setColor(IndexedColors.BLACK.getIndex)
      font
    }

    def urlFont: Font = {
      val font = baseFont
      font.setUnderline(Font.U_SINGLE)
      font.setColor(IndexedColors.BLUE.getIndex)
      font
    }

    def baseStyleDefinition: CellStyle = {
      val style = workbook.createCellStyle()
      style.setFont(baseFont)
      style
    }

    // Sets thin borders on the style it is given and returns that same object. Passing it a style
    // that is already in use would change every cell using it.
    def addBorder(style: CellStyle): CellStyle = {
      style.setBorderBottom(BorderStyle.THIN)
      style.setBorderTop(BorderStyle.THIN)
      style.setBorderLeft(BorderStyle.THIN)
      style.setBorderRight(BorderStyle.THIN)
      style
    }

    def headerStyleDefinition: CellStyle = {

      val font = baseFont
      font.setBold(true)
      val style = workbook.createCellStyle()
      style.setFont(font)
      style.setAlignment(HorizontalAlignment.CENTER)
      style
    }

    def highlightedStyleDefinition: CellStyle = {
      val style = workbook.createCellStyle()
      style.setFont(baseFont)
      style.setFillForegroundColor(IndexedColors.YELLOW.getIndex)
      style.setFillPattern(FillPatternType.SOLID_FOREGROUND)

      style.setBorderBottom(BorderStyle.THIN)
      style.setBorderTop(BorderStyle.THIN)
      style.setBorderLeft(BorderStyle.THIN)
      style.setBorderRight(BorderStyle.THIN)
      style
    }

    val baseStyle = baseStyleDefinition
    // Each call to a definition creates a new style, so adding borders here leaves baseStyle
    // unchanged. The same holds for the header and highlighted pairs below.
    val borderedBaseStyle = addBorder(baseStyleDefinition)
    val headerStyle = headerStyleDefinition
    val borderedHeaderStyle = addBorder(headerStyleDefinition)
    val highlightedStyle = highlightedStyleDefinition
    val borderedHighlightedStyle = addBorder(highlightedStyleDefinition)

    val baseLinkStyle = workbook.createCellStyle()
    baseLinkStyle.setFont(urlFont)

    // cloneStyleFrom copies the yellow fill and thin borders from highlightedStyle. The font is
    // then replaced with a new underlined blue one.
    val highLightedLinkStyle = workbook.createCellStyle()
    highLightedLinkStyle.cloneStyleFrom(highlightedStyle)
    highLightedLinkStyle.setFont(urlFont)

    // Bold base font on a solid light-green fill, with thin borders on all four sides.
    val greenTitleStyle = {
      val font = baseFont
      font.setBold(true)
      val style = workbook.createCellStyle()
      style.setFont(font)
      style.setFillForegroundColor(IndexedColors.LIGHT_GREEN.getIndex)
      style.setFillPattern(FillPatternType.SOLID_FOREGROUND)

      style.setBorderBottom(BorderStyle.THIN)
      style.setBorderTop(BorderStyle.THIN)
      style.setBorderLeft(BorderStyle.THIN)
      style.setBorderRight(BorderStyle.THIN)
      style
    }

    SpreadSheetStyles(
      baseStyle,
      borderedBaseStyle,
      headerStyle,
      borderedHeaderStyle,
      baseLinkStyle,
      highlightedStyle,
      borderedHighlightedStyle,
      highLightedLinkStyle,
      greenTitleStyle
    )
  }

  /**
   * The styles are built before the function is returned, and the function closes over them. Every
   * lookup therefore returns the same shared CellStyle instances.
   */
  override def getSpreadSheetStyles(workbook: SXSSFWorkbook): SpreadSheetStyle => CellStyle = {
    val spreadSheetStyles = generateSpreadSheetStyles(workbook)

    {
      case BaseStyle => spreadSheetStyles.baseStyle
      case BorderedBaseStyle => spreadSheetStyles.borderedBaseStyle
      case HeaderStyle => spreadSheetStyles.headerStyle
      case BorderedHeaderStyle => spreadSheetStyles.borderedHeaderStyle
      case BaseUrlStyle => spreadSheetStyles.baseUrlStyle
      case HighLightedStyle => spreadSheetStyles.highLightedStyle
      case BorderedHighLightedStyle => spreadSheetStyles.borderedHighLightedStyle
      case HighLightedUrlStyle => spreadSheetStyles.highLightedUrlStyle
      case GreenTitleStyle => spreadSheetStyles.greenTitleStyle
      // The two string-formatted keys return the same objects as BaseStyle and HighLightedStyle.
      // This code sets no data format for them.
      case StringFormattedBaseStyle => spreadSheetStyles.baseStyle
      case StringFormattedHighLightedStyle => spreadSheetStyles.highLightedStyle
    }
  }

}
