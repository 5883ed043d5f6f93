package excel.spread_sheet;

import com.google.inject.ImplementedBy;

import excel.spread_sheet.dto.ExcelWriteDTOs;
import excel.spread_sheet.dto.SpreadSheetDTOs;
import excel.util.TemporaryLocalRepository;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;

/**
 * <p>
 * Service to generate an excel sheet.
 * <br>
 * Usage:
 * <ul>
 * 1. Construct a {@link ExcelWriteDTOs.ExcelSheetInputDTO} by supplying the desired header field names<br>
 * 2.	Use generateExcelSheet(ExcelSheetInputDTO inputDTO, TemporaryLocalRepository temporaryLocalRepository) to generate the sheet from a list of headers<br>
 * </ul>
 * </p>
 */
@ImplementedBy(ExcelWriteServiceImpl.class)
public interface ExcelWriteService {

  /**
   * Overload that also takes per-column values keyed by a String and a column resize strategy. The
   * interface does not state whether the values' keys must match the header names.
   */
  CompletionStage<File> generateExcelSheet(
    ExcelWriteDTOs.ExcelSheetInputDTO inputDTO,
    Map<String, List<String>> values,
    SpreadSheetDTOs.ColumnResizeStrategy strategy,
    TemporaryLocalRepository temporaryLocalRepository
  );

  /**
   *
   * @param inputDTO input excel configuration DTO containing header titles
   * @param temporaryLocalRepository
   * @return File containing the excel sheet
   */
  CompletionStage<File> generateExcelSheet(
    ExcelWriteDTOs.ExcelSheetInputDTO inputDTO,
    TemporaryLocalRepository temporaryLocalRepository
  );
}
