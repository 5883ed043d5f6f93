/*
 * Describes spreadsheet content as plain data: named cell styles, value data types, four kinds of
 * cell, rows and column-width resize strategies. Each style and type tag carries a fixed
 * `asString` through `WithAsString`, and the style companion adds string and JSON mapping over its
 * `all` set. Every cell exposes a value, an optional comment, a style and a constant `type` tag.
 * Rows can be built from a sparse index map, with gaps filled by empty default cells.
 */
package excel.spread_sheet.dto

import excel.spread_sheet.dto.SpreadSheetDTOs.SpreadSheetCell.{
  BaseCellType,
  DropDownCellType,
  HyperLinkCellType,
  MergedCellType,
  SpreadSheetCellType
}
import util.serialization.v1.mapping.StringMapping.{WithAsString, StringJsonMapping, StringMapping}

object SpreadSheetDTOs {

  //Style of a cell
  sealed abstract class SpreadSheetStyle(val asString : String) extends WithAsString
  case object BaseStyle extends SpreadSheetStyle("BASE_STYLE")
  case object BorderedBaseStyle extends SpreadSheetStyle("BORDERED_BASE_STYLE")
  case object HeaderStyle extends SpreadSheetStyle("HEADER_STYLE")
  case object BorderedHeaderStyle extends SpreadSheetStyle("BORDERED_HEADER_STYLE")
  case object GreenTitleStyle extends SpreadSheetStyle("GREEN_TITLE_STYLE")
  case object BaseUrlStyle extends SpreadSheetStyle("BASE_URL_STYLE")
  case object BorderedHighLightedStyle extends SpreadSheetStyle("BORDERED_HIGHLIGHTED_STYLE")
  case object HighLightedStyle extends SpreadSheetStyle("HIGHLIGHTED_STYLE")
  case object HighLightedUrlStyle extends SpreadSheetStyle("HIGHLIGHTED_URL_STYLE")
  case object StringFormattedBaseStyle extends SpreadSheetStyle("STRING_FORMATTED_BASE_STYLE")
  case object StringFormattedHighLightedStyle extends SpreadSheetStyle("STRING_FORMATTED_HIGHLIGHTED_STYLE")

  object SpreadSheetStyle extends StringMapping[SpreadSheetStyle] with StringJsonMapping[SpreadSheetStyle] {
    /**
     * The set of known styles. It holds all eleven case objects above, so a new style needs to be
     * added here as well.
     */
    override def all : Set[SpreadSheetStyle] =
      Set(
        BaseStyle,
        BorderedBaseStyle,
        HeaderStyle,
        BorderedHeaderStyle,
        GreenTitleStyle,
        BaseUrlStyle,
        BorderedHighLightedStyle,
        HighLightedStyle,
        HighLightedUrlStyle,
        StringFormattedHighLightedStyle,
        StringFormattedBaseStyle
      )

  }

  //Type of object in a cell
  sealed abstract class CellValueDataType(val asString: String) extends WithAsString
  case object StrictStringCellType extends CellValueDataType("STRICT_STRING_CELL_TYPE")
  case object StringCellType extends CellValueDataType("STRING_CELL_TYPE")
  case object FormulaCellType extends CellValueDataType("FORMULA_TYPE")
  case object NumericCellType extends CellValueDataType("NUMERIC_CELL_TYPE")

  //Comment attached to a cell
  case class CellComment(value : String, style : SpreadSheetStyle)

  trait SpreadSheetCell {
    //String representation of the value
    val value        : String
    val comment      : Option[CellComment]
    val style        : SpreadSheetStyle
    /**
     * Backquoted because `type` is a Scala keyword. Each concrete cell returns one fixed tag from
     * `SpreadSheetCell`.
     */
    def `type`: SpreadSheetCellType
  }

  object SpreadSheetCell {
    sealed abstract class SpreadSheetCellType(val asString: String) extends WithAsString
    case object MergedCellType extends SpreadSheetCellType("MERGED_CELL_TYPE")
    case object BaseCellType extends SpreadSheetCellType("BASE_CELL_TYPE")
    case object HyperLinkCellType extends SpreadSheetCellType("HYPER_LINK_CELL_TYPE")
    case object DropDownCellType extends SpreadSheetCellType("DROP_DOWN_CELL_TYPE")

  }

  /**
   * Thrown from a cell's constructor, so an invalid cell is never created.
   */
  case class InvalidSpreadSheetConfiguration(msg : String) extends Exception(msg)

  case class MergedCell(
    value        : String,
    comment      : Option[CellComment],
    hLength      : Int,
    vLength      : Int,
    style        : SpreadSheetStyle
  ) extends SpreadSheetCell {
    // The check fails only when both spans are at most 1. For example, `hLength` 3 with `vLength`
    // 1 is accepted, while 1 and 1 throws, because that would be a single unmerged cell.
    if(hLength <= 1 && vLength <= 1)
      throw InvalidSpreadSheetConfiguration("Length of merged should be greater then 1")
    override def `type` : SpreadSheetCellType = MergedCellType
  }

  //Cells that contain String, Formulae or Numeric values
  sealed trait HasCellDataType {
    /**
     * Sealed, so only cells in this file can have it. `BaseCell` and `DropDownCell` do, while
     * merged and hyperlink cells carry no data type.
     */
    val dataType : CellValueDataType
  }

  //Cells of basic type
  case class BaseCell(
    value        : String = "",
    dataType     : CellValueDataType = StringCellType,
    comment      : Option[CellComment] = None,
    style        : SpreadSheetStyle = BaseStyle
  ) extends SpreadSheetCell with HasCellDataType {
    /**
     * `BaseCell()` with all defaults is an empty string cell in `BaseStyle`.
     * `SpreadSheetRow.apply` uses it as filler for gaps.
     */
    override def `type` : SpreadSheetCellType = BaseCellType
  }

  //Cells should contain a hyper link
  case class HyperLinkCell(
    value        : String,
    url          : String,
    comment      : Option[CellComment],
    style        : SpreadSheetStyle = BaseUrlStyle
  ) extends SpreadSheetCell {
    /**
     * The shown text (`value`) is kept separate from the link target (`url`).
     */
    override def `type` : SpreadSheetCellType = HyperLinkCellType
  }

  //Cells should contain a dropDown
  case class DropDownCell(
    value        : String = "",
    dataType     : CellValueDataType = StringCellType,
    uniqueKey    : String,
    comment      : Option[CellComment],
    style        : SpreadSheetStyle = HighLightedStyle
  ) extends SpreadSheetCell with HasCellDataType {
    /**
     * `uniqueKey` has no default and must always be given. It defaults to `HighLightedStyle`,
     * unlike `BaseCell`.
     */
    override def `type` : SpreadSheetCellType = DropDownCellType
  }

  /**
    * Rows in a spread-sheet
    *
    * @param cells : ordered sequence of cells in the row
    */
  case class SpreadSheetRow(cells: Seq[SpreadSheetCell])

  object SpreadSheetRow {
    /**
     * Builds a dense row from column 0 up to the largest key. For example, `Map(0 -> a, 3 -> b)`
     * gives `Seq(a, BaseCell(), BaseCell(), b)`. Negative keys fall outside the range and are
     * dropped. An empty map throws, because `max` has no element to return.
     */
    def apply(indexMap: Map[Int, SpreadSheetCell]): SpreadSheetRow =
      SpreadSheetRow((0 to indexMap.keys.max).map(indexMap.getOrElse(_, BaseCell())))
  }

  /* Strategy for resizing widths for set of columns */
  sealed trait ColumnResizeStrategy

  /**
   * Leaves every column width unchanged.
   */
  case object NoResize extends ColumnResizeStrategy

  case object ResizeAll extends ColumnResizeStrategy

  /**
   * Lists the column indexes to resize. `ResizeAllExcept` instead lists the indexes to leave
   * alone.
   */
  case class ResizeOnly(columns: List[Int]) extends ColumnResizeStrategy

  case class ResizeAllExcept(columns: List[Int]) extends ColumnResizeStrategy

}
