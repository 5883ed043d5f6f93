package excel.spread_sheet;

import com.google.inject.ImplementedBy;

import excel.spread_sheet.dto.ExcelReadDTOs;
import excel.spread_sheet.dto.TemplateLike;

import java.io.File;
import java.util.concurrent.CompletionStage;

/**
 * Guice uses ExcelReadServiceImpl when no explicit binding exists. parseFile runs asynchronously
 * and returns split success and error rows.
 */
@ImplementedBy(ExcelReadServiceImpl.class)
public interface ExcelReadService {

  /**
   * @param template {@link TemplateLike}
   * @param file input {@link File}
   * @return {@link CompletionStage} of {@link ExcelReadDTOs.ExcelSheetOutputDTO}
   */
  CompletionStage<ExcelReadDTOs.ExcelSheetOutputDTO> parseFile(TemplateLike template, File file);
}
