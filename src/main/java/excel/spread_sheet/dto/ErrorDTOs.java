/*
 * Defines error payloads that are read polymorphically from JSON using a "type" discriminator. The
 * custom deserializer reads the whole object as a tree, turns its type text into an ErrorType, and
 * re-reads the same tree as the matching concrete class. The concrete classes report their type
 * from a fixed getter, and their ignore rules let "type" be written out but skipped when a builder
 * reads it back.
 */
package excel.spread_sheet.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.IOException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.SneakyThrows;
import lombok.Value;

public interface ErrorDTOs {

    /**
     * Discriminator property name, shared by the deserializer lookup and the ignore rules on both
     * concrete classes and their builders.
     */
    String ERROR_TYPE = "type";

    public enum ErrorType {
        FIELD, TOP_LEVEL
    }

    @JsonDeserialize(using = ErrorDTODeserializer.class)
    interface ErrorDTO {
        ErrorType getType();
        String getMessage();
    }

    class ErrorDTODeserializer extends JsonDeserializer<ErrorDTO> {
        @Override
        @SneakyThrows
        public ErrorDTO deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
            // The object is buffered as a tree because the discriminator must be read before
            // choosing a target class, after which the parser has already consumed the input.
            final JsonNode node = jp.getCodec().readTree(jp);

            // A missing "type" field makes node.get return null and throws; text that matches no
            // constant makes valueOf throw IllegalArgumentException.
            final ErrorType errorType = ErrorType.valueOf(node.get(ERROR_TYPE).asText());

            switch (errorType) {
                case FIELD:
                    // node.traverse() replays the buffered tree; each concrete class declares its
                    // own builder-based deserializer, so this builds the class directly instead of
                    // returning here.
                    return jp.getCodec().readValue(node.traverse(), FieldErrorDTO.class);
                case TOP_LEVEL:
                    return jp.getCodec().readValue(node.traverse(), TopLevelErrorDTO.class);
                default:
                    throw new Exception("Received unknown type: " + errorType);
            }
        }
    }

    /**
     * A per-field error naming the offending key and its value; toBuilder allows copying with
     * changes.
     */
    @Value
    @AllArgsConstructor
    @Builder(builderClassName = "FieldErrorDTOBuilder", toBuilder = true)
    @JsonIgnoreProperties(value = ERROR_TYPE, allowGetters = true)
    @JsonDeserialize(builder = FieldErrorDTO.FieldErrorDTOBuilder.class)
    class FieldErrorDTO implements ErrorDTO {
        private final String key;
        /**
         * Declared as Object so any JSON value, scalar or structured, can bind.
         */
        private final Object value;
        private final String message;

        /**
         * Type comes from the class rather than a field, so it is serialized via allowGetters but
         * never read from input.
         */
        @Override
        public ErrorType getType(){
            return ErrorType.FIELD;
        }

        /**
         * No prefix means builder methods share the field names, so JSON property names bind
         * directly.
         */
        @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
        @JsonIgnoreProperties(value = ERROR_TYPE, allowGetters = true)
        public static class FieldErrorDTOBuilder {
        }
    }

    /**
     * An error about the whole request rather than one field, carrying only a message.
     */
    @Value
    @AllArgsConstructor
    @Builder(builderClassName = "TopLevelErrorDTOBuilder")
    @JsonIgnoreProperties(value = ERROR_TYPE, allowGetters = true)
    @JsonDeserialize(builder = TopLevelErrorDTO.TopLevelErrorDTOBuilder.class)
    class TopLevelErrorDTO implements ErrorDTO {
        private final String message;

        @Override
        public ErrorType getType(){
            return ErrorType.TOP_LEVEL;
        }

        @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
        @JsonIgnoreProperties(value = ERROR_TYPE, allowGetters = true)
        public static class TopLevelErrorDTOBuilder {
        }
    }
}
