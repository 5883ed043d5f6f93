/*
 * Checks the DTOs' JSON mappings. Jackson picks the ErrorDTO subtype from a "type" property, reads
 * a FieldKey as fixed or dynamic and writes it as a string, and builds ExcelInfo from partial
 * JSON. Play JSON handles SpreadSheetStyle through the StringJsonMapping format.
 */
package excel.spread_sheet.dto

import com.fasterxml.jackson.databind.ObjectMapper
import excel.spread_sheet.dto.ErrorDTOs.{ErrorDTO, FieldErrorDTO, TopLevelErrorDTO}
import excel.spread_sheet.dto.SpreadSheetDTOs._
import excel.spread_sheet.dto.SpreadSheetGenerator.HeaderColumn
import excel.spread_sheet.dto.TemplateObjects.{DynamicFieldKey, FieldKey, FixedFieldKey}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsString, Json}

class DtoJsonTest {

  private val mapper = new ObjectMapper()

  @Test def errorPayloadsAreReadByTheirType(): Unit = {
    // A missing or unknown "type" throws rather than falling back to a default subtype; on
    // writing, "message" comes before "type".
    assertEquals(new FieldErrorDTO("po", "x", "bad"), mapper.readValue("""{"type":"FIELD","key":"po","value":"x","message":"bad"}""", classOf[ErrorDTO]))
    assertEquals(new TopLevelErrorDTO("down"), mapper.readValue("""{"type":"TOP_LEVEL","message":"down"}""", classOf[ErrorDTO]))
    assertEquals("""{"message":"down","type":"TOP_LEVEL"}""", mapper.writeValueAsString(new TopLevelErrorDTO("down")))
    assertThrows(classOf[Exception], () => mapper.readValue("""{"message":"down"}""", classOf[ErrorDTO]))
    assertThrows(classOf[Exception], () => mapper.readValue("""{"type":"OTHER","message":"down"}""", classOf[ErrorDTO]))
  }

  @Test def fieldKeysAreReadAsFixedOrDynamicAndWrittenAsTheirString(): Unit = {
    // "QTY" reads as PLAN_QTY yet writes as "qty", so the accepted name and the written string
    // differ. Text that matches no fixed key becomes a DynamicFieldKey as given.
    assertEquals(FixedFieldKey.PLAN_QTY, mapper.readValue("\"QTY\"", classOf[FieldKey]))
    assertEquals(new DynamicFieldKey("Color1"), mapper.readValue("\"Color1\"", classOf[FieldKey]))
    assertEquals("[\"qty\",\"Color1\"]", mapper.writeValueAsString(Array[FieldKey](FixedFieldKey.PLAN_QTY, new DynamicFieldKey("Color1"))))
  }

  @Test def excelInfoIsReadThroughItsBuilder(): Unit = {
    // The field absent from the JSON comes out as null in the built ExcelInfo.
    assertEquals(new ExcelInfo(1, 3, null), mapper.readValue("""{"sheetIndex":1,"headerRow":3}""", classOf[ExcelInfo]))
  }

  @Test def stylesMapToAndFromTheirNames(): Unit = {
    // Every one of the 11 names round-trips through fromString, which finds the first match, so no
    // two styles can share an asString.
    assertEquals(11, SpreadSheetStyle.all.size)
    SpreadSheetStyle.all.foreach(style => assertEquals(Some(style), SpreadSheetStyle.fromString(style.asString)))
    assertEquals(JsString("BORDERED_HEADER_STYLE"), Json.toJson[SpreadSheetStyle](BorderedHeaderStyle))
    assertEquals(HighLightedUrlStyle, Json.fromJson[SpreadSheetStyle](JsString("HIGHLIGHTED_URL_STYLE")).get)
    // An unknown name gives a JsError because fromString returns None for it.
    assertTrue(Json.fromJson[SpreadSheetStyle](JsString("PLAIN")).isError)
  }

  @Test def headerColumnsTranslateToTheirName(): Unit = {
    // translate() gives back the columnName unchanged.
    assertEquals("PO", new HeaderColumn { def columnName = "PO" }.translate())
  }
}
