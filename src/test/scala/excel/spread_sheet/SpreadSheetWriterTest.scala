/*
 * Streams rows from an Akka Source through SpreadSheetWriter.writeSpreadSheetStreamFromSource and
 * reads back the resulting file. It checks how merged regions push later cells to the right, how a
 * sparse row given as a column map is filled, and which styles keep "007" as text. A 1x1
 * MergedCell is refused when it is built.
 */
package excel.spread_sheet

import akka.stream.scaladsl.Source
import excel.TestSupport._
import excel.spread_sheet.dto.SpreadSheetDTOs._
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.util.CellRangeAddress
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.Await
import scala.concurrent.duration._

class SpreadSheetWriterTest {

  private val writer = app.injector.instanceOf[SpreadSheetWriter]

  @Test def aSourceOfRowsIsWrittenAroundMergedRegions(): Unit = {
    // Sorting by name fixes one column per style, so row 3 can be checked style by style.
    val styles = SpreadSheetStyle.all.toSeq.sortBy(_.asString)
    val rows = Source(List(
      SpreadSheetRow(Seq(MergedCell("merged", None, 2, 2, HeaderStyle), HyperLinkCell("site", "https://example.com", None))),
      SpreadSheetRow(Map(0 -> BaseCell("after"), 2 -> BaseCell("last", style = GreenTitleStyle))),
      SpreadSheetRow(styles.map(style => BaseCell("007", style = style)))))

    val file = Await.result(writer.writeSpreadSheetStreamFromSource(rows, Map.empty, ResizeAll, Some("test"), repository), 60.seconds)
    val sheet = workbook(file).getSheetAt(0)

    // The 2x2 merge fills A1:B2, so the hyperlink cell after it in row 1 lands at column index 2,
    // C1.
    assertEquals(CellRangeAddress.valueOf("A1:B2"), sheet.getMergedRegion(0))
    assertEquals("https://example.com", sheet.getRow(0).getCell(2).getHyperlink.getAddress)
    // In row 2, A2:B2 belong to the merge, so map key 0 lands at C2, key 2 at E2, and the gap D2
    // is filled with an empty string.
    assertEquals("after", sheet.getRow(1).getCell(2).getStringCellValue)
    assertEquals("", sheet.getRow(1).getCell(3).getStringCellValue)
    assertEquals("last", sheet.getRow(1).getCell(4).getStringCellValue)
    // "007" under StringFormattedBaseStyle stays a STRING cell, while under BaseStyle it becomes
    // NUMERIC.
    val written = styles.zipWithIndex.map { case (style, column) => style -> sheet.getRow(2).getCell(column).getCellType }.toMap
    assertEquals(CellType.STRING, written(StringFormattedBaseStyle))
    assertEquals(CellType.NUMERIC, written(BaseStyle))
  }

  @Test def aWideMergedCellLandsRightAfterANarrowerRegionAbove(): Unit = {
    val rows = Source(List(
      SpreadSheetRow(Seq(MergedCell("tall", None, 1, 2, BaseStyle))),
      SpreadSheetRow(Seq(MergedCell("wide", None, 3, 1, BaseStyle)))))

    val file = Await.result(writer.writeSpreadSheetStreamFromSource(rows, Map.empty, NoResize, None, repository), 60.seconds)

    // "tall" (1 wide, 2 high) covers A1:A2, so "wide" in row 2 starts at the first free column B
    // and spans three, giving B2:D2 as the second merged region.
    assertEquals(CellRangeAddress.valueOf("B2:D2"), workbook(file).getSheetAt(0).getMergedRegion(1))
  }

  @Test def aMergedCellOfOneByOneIsRefused(): Unit = {
    // The check runs in the MergedCell constructor, so the 1x1 cell is refused before any writer
    // call.
    assertThrows(classOf[InvalidSpreadSheetConfiguration], () => MergedCell("one", None, 1, 1, BaseStyle))
  }
}
