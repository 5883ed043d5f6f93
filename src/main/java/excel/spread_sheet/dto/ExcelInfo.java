/*
 * Holds where a sheet's data sits in a workbook: which sheet, which row holds the header, and the
 * row where data begins, all immutable and read from JSON through the Lombok builder.
 */
package excel.spread_sheet.dto;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value
@AllArgsConstructor
@Builder
@JsonDeserialize(builder = ExcelInfo.ExcelInfoBuilder.class)
public class ExcelInfo {
    private final Integer sheetIndex;
    private final Integer headerRow;
    private final Integer dataStartRow;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class ExcelInfoBuilder {}
}
