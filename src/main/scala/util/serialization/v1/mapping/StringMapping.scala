package util.serialization.v1.mapping

import play.api.libs.json.{Format, JsError, JsString, JsSuccess, Reads, Writes}

object StringMapping {

  trait WithAsString {
    def asString: String
  }

  /**
    * A closed set of values, each known by its asString.
    */
  trait StringMapping[T <: WithAsString] {
    def all: Set[T]

    def fromString(string: String): Option[T] = all.find(_.asString == string)
  }

  /**
    * JSON form of a StringMapping: the value's asString as a JSON string.
    */
  trait StringJsonMapping[T <: WithAsString] { self: StringMapping[T] =>

    implicit lazy val format: Format[T] = Format(
      Reads[T](_.validate[String].flatMap(string => fromString(string) match {
        case Some(value) => JsSuccess(value)
        case None => JsError(s"Unknown value: $string")
      })),
      Writes[T](value => JsString(value.asString))
    )
  }
}
