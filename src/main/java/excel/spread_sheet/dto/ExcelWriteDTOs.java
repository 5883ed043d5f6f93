package excel.spread_sheet.dto;

import java.util.List;

import lombok.Value;
import lombok.experimental.Accessors;

/**
 * What ExcelWriteService takes: the rows of a sheet, each a list of cells with a value, a style
 * and an optional comment.
 */
public interface ExcelWriteDTOs {

    @Value
    class ExcelSheetInputDTO {
        private final List<ExcelRow> rows;
    }

    @Value
    class ExcelRow {
        private final List<ExcelCell> cells;
    }

    enum CellType {
        REGULAR_CELL, DROPDOWN_CELL, MERGED_CELL
    }

    interface HasComment {
        /**
         * @return the cell's comment, or null for none
         */
        Comment getComment();
    }

    interface ExcelCell extends HasComment {
        CellType getCellType();

        String getValue();

        CellStyle getStyle();
    }

    @Value
    class Comment {
        private final String value;
        private final CellStyle style;
    }

    enum StyleType {
        BASE, HEADER, ERROR
    }

    interface CellStyle {
        StyleType styleType();
    }

    interface HasBorder {
        boolean hasBorder();
    }

    @Value
    @Accessors(fluent = true)
    class ExcelCellStyle implements CellStyle, HasBorder {
        private final StyleType styleType;
        private final boolean hasBorder;
    }

    /**
     * How a cell's value is written: STRING writes text that reads as a number as a number.
     */
    enum DataType {
        STRING, STRICT_STRING, NUMERIC, FORMULA;

        public SpreadSheetDTOs.CellValueDataType toCellDataType() {
            switch (this) {
                case STRICT_STRING:
                    return SpreadSheetDTOs.StrictStringCellType$.MODULE$;
                case NUMERIC:
                    return SpreadSheetDTOs.NumericCellType$.MODULE$;
                case FORMULA:
                    return SpreadSheetDTOs.FormulaCellType$.MODULE$;
                default:
                    return SpreadSheetDTOs.StringCellType$.MODULE$;
            }
        }
    }

    @Value
    class RegularCell implements ExcelCell {
        private final String value;
        private final DataType dataType;
        private final CellStyle style;
        private final Comment comment;

        @Override
        public CellType getCellType() {
            return CellType.REGULAR_CELL;
        }
    }

    /**
     * A cell whose value is picked from the list that the caller hands in under uniqueKey.
     */
    @Value
    class DropdownCell implements ExcelCell {
        private final String value;
        private final DataType dataType;
        private final String uniqueKey;
        private final CellStyle style;
        private final Comment comment;

        @Override
        public CellType getCellType() {
            return CellType.DROPDOWN_CELL;
        }
    }

    /**
     * A cell spanning hLength columns and vLength rows.
     */
    @Value
    class MergedCell implements ExcelCell {
        private final String value;
        private final int hLength;
        private final int vLength;
        private final CellStyle style;
        private final Comment comment;

        @Override
        public CellType getCellType() {
            return CellType.MERGED_CELL;
        }
    }
}
