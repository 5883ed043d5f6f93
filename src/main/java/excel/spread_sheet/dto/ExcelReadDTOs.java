package excel.spread_sheet.dto;

import java.util.List;

import lombok.Value;

import org.joda.time.DateTime;

/**
 * What ExcelReadService gives back: the rows of a sheet, split into rows that parsed and rows with
 * errors, each row holding one field per template column that had a value.
 */
public interface ExcelReadDTOs {

    @Value
    class ExcelSheetOutputDTO {
        private final ExcelSheetSuccessOutputDTO success;
        private final ExcelSheetErrorOutputDTO error;
    }

    @Value
    class ExcelSheetSuccessOutputDTO {
        private final List<ExcelOutputRow> rows;
    }

    @Value
    class ExcelSheetErrorOutputDTO {
        private final List<ExcelOutputRow> rows;
    }

    /**
     * rowNumber is POI's 0-based row index.
     */
    @Value
    class ExcelOutputRow {
        private final int rowNumber;
        private final List<ExcelField> fields;
    }

    enum ExcelFieldType {
        SIMPLE, COMPOSITE
    }

    interface ExcelField {
        ExcelFieldValue getValue();

        ExcelFieldType getExcelFieldType();
    }

    interface HasExcelFieldError {
        String getMessage();
    }

    @Value
    class SimpleExcelField implements ExcelField {
        private final TemplateObjects.FieldKey key;
        private final ExcelFieldValue value;

        @Override
        public ExcelFieldType getExcelFieldType() {
            return ExcelFieldType.SIMPLE;
        }
    }

    /**
     * A field read under a parent field; its value is the value read for the child.
     */
    @Value
    class CompositeExcelField implements ExcelField {
        private final SimpleExcelField parent;
        private final SimpleExcelField child;

        @Override
        public ExcelFieldValue getValue() {
            return child.getValue();
        }

        @Override
        public ExcelFieldType getExcelFieldType() {
            return ExcelFieldType.COMPOSITE;
        }
    }

    /**
     * Wraps a field whose value is an ErrorValue; it keeps the value and the type of that field.
     */
    @Value
    class ExcelErrorField implements ExcelField, HasExcelFieldError {
        private final ExcelField field;
        private final String message;

        @Override
        public ExcelFieldValue getValue() {
            return field.getValue();
        }

        @Override
        public ExcelFieldType getExcelFieldType() {
            return field.getExcelFieldType();
        }
    }

    interface ExcelFieldValue {
    }

    /**
     * An empty or unreadable cell: such fields are left out of their row.
     */
    enum NoValue implements ExcelFieldValue {
        INSTANCE
    }

    @Value
    class StringValue implements ExcelFieldValue {
        private final String value;
    }

    @Value
    class DateTimeValue implements ExcelFieldValue {
        private final DateTime value;
    }

    @Value
    class IntegerValue implements ExcelFieldValue {
        private final Integer value;
    }

    @Value
    class DoubleValue implements ExcelFieldValue {
        private final Double value;
    }

    /**
     * The raw text of a cell that did not parse as its field's data type.
     */
    @Value
    class ErrorValue implements ExcelFieldValue {
        private final String value;
    }
}
