/*
 * Spreadsheet header contracts: a header lists columns, each giving its name.
 */
package excel.spread_sheet.dto

object SpreadSheetGenerator {

  trait HeaderAttributes {
    def header: List[HeaderColumn]
  }

  trait HeaderColumn {
    self =>

    def columnName: String

    /**
     * Returns columnName unchanged; being final, subclasses cannot override it.
     */
    final def translate(): String = columnName

  }

}
