/*
 * Defines the vocabulary for template fields: each field has a key, display text, data type and
 * two orderings. Keys come in two kinds, a fixed enum of known names and a free-form dynamic key,
 * and both expose their string through get(). Parsing goes through FieldKey.Factory, which tries
 * the enum first and otherwise wraps the raw string. Jackson uses the same path through
 * FieldKeyDeserializer, while @JsonValue writes any key back as its plain string.
 */
package excel.spread_sheet.dto;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

import lombok.NonNull;

public interface TemplateObjects {

    public interface TemplateField {
        TemplateObjects.FieldKey getKey();

        String getDisplay();

        TDataType getDataType();

        Integer getFieldOrder();

        Integer getDisplayOrder();
    }

    @JsonDeserialize(using = TemplateObjects.FieldKeyDeserializer.class)
    public interface FieldKey {
        @JsonValue
        String get();

        public static class Factory {
            // Falls back to a dynamic key when no fixed key matches the string.
            public static TemplateObjects.FieldKey fromString(String s) {
                // Matching ignores case, so "Order_Qty" yields ORDER_QTY; a null string fails
                // inside FixedFieldKey.fromString before any dynamic key is built.
                Optional<TemplateObjects.FixedFieldKey> optional = TemplateObjects.FixedFieldKey.fromString(s);
                if (optional.isPresent()) {
                    return optional.get();
                }
                // An unknown string such as "line_no" is kept verbatim, with its case, in a new
                // DynamicFieldKey.
                return new TemplateObjects.DynamicFieldKey(s);
            }
        }
    }

    public static enum FixedFieldKey implements TemplateObjects.FieldKey {
        ID("id"),
        PO("po"),
        ORDER_QTY("order_qty"),
        PLAN_QTY("qty"),
        SMV("smv"),
        DELIVERY_DATE("delivery_date"),
        BUYER("buyer"),
        ORDER_REF("order_ref"),
        STYLE("style"),
        TOLERANCE("tolerance"),
        SO("so"),
        LI("li"),
        SIZE("size"),
        FACTORY("factory"),
        FACTORY_CODE("factory_code"),
        SEASON("season"),
        PRODUCT_CATEGORY_CODE("product_category_code"),
        PRODUCT_CATEGORY("product_category"),
        PRODUCT_TYPE_CODE("product_type_code"),
        PRODUCT_TYPE("product_type"),
        SCHEDULE_NO("schedule_no"),
        COLOR("color"),
        DESTINATION_CODE("destination_code"),
        DESTINATION("destination"),
        ERP("erp"),
        PLANNED_DATE("key"),
        BUYER_CODE("buyer_code"),
        RUNNING_DAY("running_day"),
        SHIFT_ID("shift"),
        WORKING_HOURS("working_hours"),
        EFFICIENCY("efficiency"),
        SHIPPABLE_QUANTITY("shippable_quantity");

        /**
         * This lowercase string is used for matching, JSON output and toString; no two constants
         * share a string, so at most one matches a lookup.
         */
        private final String key;

        private FixedFieldKey(String key) {
            this.key = key;

        }

        public static Optional<TemplateObjects.FixedFieldKey> fromString(@NonNull String fieldKeyString) {
            return Arrays.stream(TemplateObjects.FixedFieldKey.values()).filter(k -> k.key.equalsIgnoreCase(fieldKeyString)).findFirst();
        }

        @Override
        public String toString() {
            return this.key;
        }

        @Override
        public String get() {
            return this.key;
        }
    }

    public final class DynamicFieldKey implements TemplateObjects.FieldKey {
        private final String key;

        @Override
        public String get() {
            return this.key;
        }

        @Override
        public String toString() {
            return this.key;
        }

        public DynamicFieldKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return this.key;
        }

        /**
         * Equality compares the exact key string and is case-sensitive, unlike the fixed lookup,
         * so "Foo" and "foo" are distinct dynamic keys; a DynamicFieldKey never equals a
         * FixedFieldKey.
         */
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof DynamicFieldKey)) return false;
            final DynamicFieldKey other = (DynamicFieldKey) o;
            final Object thisKey = this.getKey();
            final Object otherKey = other.getKey();
            if (thisKey == null ? otherKey != null : !thisKey.equals(otherKey)) return false;
            return true;
        }

        /**
         * Yields 59 plus the key's hash, or 102 for a null key, so equal keys hash alike as equals
         * requires.
         */
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object thisKey = this.getKey();
            result = result * PRIME + (thisKey == null ? 43 : thisKey.hashCode());
            return result;
        }
    }

    public static class FieldKeyDeserializer extends JsonDeserializer<TemplateObjects.FieldKey> {
        @Override
        public TemplateObjects.FieldKey deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
            return TemplateObjects.FieldKey.Factory.fromString(jsonParser.readValueAs(String.class));
        }
    }

    /**
     * The kinds of value a template field holds, as reported by TemplateField.getDataType.
     */
    public static enum TDataType {
        STRING,
        DATETIME,
        DOUBLE,
        INTEGER
    }
}
