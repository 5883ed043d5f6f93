/*
 * Reads one sheet of an XLSX workbook against a template and splits its rows into valid and
 * invalid results off the calling thread. parseFile runs parseExcelSheetWithFormula, which finds
 * the header row and maps its cell texts to template fields through buildExcelHeader. It then
 * builds one output row per following sheet row with buildExcelRow, which parses each mapped cell
 * in buildExcelSheetField by the template field's data type. Collected rows are finally
 * partitioned by extractValidRows and extractInvalidRows; a row with both good and failing
 * composite fields can appear in both lists.
 */
package excel.spread_sheet;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import excel.spread_sheet.dto.ExcelInfo;
import excel.spread_sheet.dto.ExcelReadDTOs;
import excel.spread_sheet.dto.ExcelReadDTOs.CompositeExcelField;
import excel.spread_sheet.dto.ExcelReadDTOs.DateTimeValue;
import excel.spread_sheet.dto.ExcelReadDTOs.DoubleValue;
import excel.spread_sheet.dto.ExcelReadDTOs.ErrorValue;
import excel.spread_sheet.dto.ExcelReadDTOs.ExcelErrorField;
import excel.spread_sheet.dto.ExcelReadDTOs.ExcelField;
import excel.spread_sheet.dto.ExcelReadDTOs.ExcelFieldType;
import excel.spread_sheet.dto.ExcelReadDTOs.ExcelOutputRow;
import excel.spread_sheet.dto.ExcelReadDTOs.ExcelSheetErrorOutputDTO;
import excel.spread_sheet.dto.ExcelReadDTOs.ExcelSheetOutputDTO;
import excel.spread_sheet.dto.ExcelReadDTOs.ExcelSheetSuccessOutputDTO;
import excel.spread_sheet.dto.ExcelReadDTOs.HasExcelFieldError;
import excel.spread_sheet.dto.ExcelReadDTOs.IntegerValue;
import excel.spread_sheet.dto.ExcelReadDTOs.NoValue;
import excel.spread_sheet.dto.ExcelReadDTOs.SimpleExcelField;
import excel.spread_sheet.dto.ExcelReadDTOs.StringValue;
import excel.spread_sheet.dto.TemplateLike;
import excel.spread_sheet.dto.TemplateObjects.FieldKey;
import excel.spread_sheet.dto.TemplateObjects.TemplateField;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.Value;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

/**
 * Keeps no per-call state, so one shared instance serves concurrent parses.
 */
@Singleton
public class ExcelReadServiceImpl implements ExcelReadService {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Number of row-error or blank rows in a row after which the data loop stops, even if further
   * rows exist.
   */
  private static final int CONSECUTIVE_EMPTY_ROW_THRESHOLD = 10;

  /**
   * Message attached to every field whose parsed value is an ErrorValue.
   */
  public static final String CELL_ERROR_MESSAGE_STRING = "Enter valid field data.";

  @Inject
  public ExcelReadServiceImpl() { }

  /**
   * @param template {@link TemplateLike}
   * @param file input excel file
   * @return {@link CompletionStage} of {@link ExcelSheetOutputDTO}
   */
  @Override
  public CompletionStage<ExcelSheetOutputDTO> parseFile(final TemplateLike template, final File file) {
    // Runs on the common fork-join pool because no executor is passed; a checked failure is
    // wrapped so the returned stage completes exceptionally with it as the cause.
    return CompletableFuture.supplyAsync(() -> {
      try {
        return parseExcelSheetWithFormula(template, file);
      } catch (Exception e) {
        throw new CompletionException(e);
      }
    });
  }

  /**
   * @param template {@link TemplateLike}
   * @param file input excel file
   * @return {@link ExcelSheetOutputDTO}
   * @throws Exception in case of any failure to process excel file
   */
  private ExcelSheetOutputDTO parseExcelSheetWithFormula(final TemplateLike template, final File file) throws Exception {
    // The workbook is closed by try-with-resources on both success and failure.
    try (XSSFWorkbook workbook = new XSSFWorkbook(file)) {

      XSSFFormulaEvaluator evaluator = new XSSFFormulaEvaluator(workbook);

      final ExcelInfo excelInfo = template.getExcelInfo();

      // POI sheet indexes are zero-based.
      final Sheet sheet = workbook.getSheetAt(excelInfo.getSheetIndex());

      int currentRow = 0;
      int consecutiveEmptyRows = 0;

      List<ExcelOutputRow> rows = new ArrayList<>();

      final List<Row> headerRows = new ArrayList<>();
      int headerRowsSize = 1;
      int headerRowCount = 0;
      // Header row number is one-based: with 3, rows 0 and 1 are skipped, row index 2 becomes the
      // header and currentRow becomes 3.
      Integer headerRowNo = excelInfo.getHeaderRow();
      Iterator<Row> rowIt = sheet.iterator();
      // The iterator skips physically absent rows, so currentRow is taken from each visited row's
      // own index. The data loop below starts at the row after the header.
      while (rowIt.hasNext()) {
        Row header = rowIt.next();
        currentRow = header.getRowNum() + 1;
        if (header.getRowNum() < headerRowNo - 1) {
          continue;
        }
        headerRows.add(header);
        headerRowCount++;
        if (headerRowCount == headerRowsSize) {
          break;
        }
      }

      // No row at or after the configured header position yields an empty result rather than a
      // failure.
      if (headerRows.isEmpty()) {
        logger.warn("No header row found while parsing the excel sheet.");
        return new ExcelSheetOutputDTO(
          new ExcelSheetSuccessOutputDTO(Collections.emptyList()),
          new ExcelSheetErrorOutputDTO(Collections.emptyList())
        );
      }

      ExcelHeaderMetadata headerMetadata = buildExcelHeader(template, headerRows);

      // Stops at the first physically absent row or after ten rows in a row that produce only
      // error fields or no fields at all.
      while (sheet.getRow(currentRow) != null && consecutiveEmptyRows < CONSECUTIVE_EMPTY_ROW_THRESHOLD) {

        // With one header row currentRow starts at least at 1, so every row reached here passes
        // this check.
        if (currentRow >= headerRowsSize) {
          final ExcelOutputRow excelRow = buildExcelRow(template, headerMetadata, sheet.getRow(currentRow), evaluator);
          // check if all fields have pre parse errors
          boolean allRowFieldsHaveErrors = excelRow.getFields().stream().allMatch(field -> field instanceof HasExcelFieldError);

          if (allRowFieldsHaveErrors) {
            // no need to add to response
            consecutiveEmptyRows++;
          } else {
            consecutiveEmptyRows = 0;
            rows.add(excelRow);
          }
        }
        currentRow++;
      }
      ExcelSheetSuccessOutputDTO success = new ExcelSheetSuccessOutputDTO(extractValidRows(rows));
      ExcelSheetErrorOutputDTO error = new ExcelSheetErrorOutputDTO(extractInvalidRows(rows));

      return new ExcelSheetOutputDTO(success, error);

    } catch (Exception e) {
      // Logs and rethrows so parseFile can wrap the original exception.
      logger.error(e.getMessage(), e);
      throw e;
    }
  }

  /**
   * A row with any erroring SIMPLE field is kept whole; otherwise a row with an erroring COMPOSITE
   * field is kept with only its erroring composite fields plus all non-composite fields; rows with
   * neither are dropped.
   */
  private ArrayList<ExcelOutputRow> extractInvalidRows(List<ExcelOutputRow> rows) {
    return rows.stream().reduce(new ArrayList<>(), (acc, elem) -> {
        if (elem.getFields().stream().anyMatch(field ->
          field instanceof HasExcelFieldError && field.getExcelFieldType().equals(ExcelFieldType.SIMPLE)
        )) {
          acc.add(elem);
        } else if (elem.getFields().stream().anyMatch(field ->
          field instanceof HasExcelFieldError && field.getExcelFieldType().equals(ExcelFieldType.COMPOSITE)
        )) {
          List<ExcelField> fieldsList = elem.getFields().stream().filter(field ->
            (field instanceof HasExcelFieldError && field.getExcelFieldType().equals(ExcelFieldType.COMPOSITE))
            || !field.getExcelFieldType().equals(ExcelFieldType.COMPOSITE)
          ).collect(Collectors.toList());

          acc.add(new ExcelOutputRow(elem.getRowNumber(), fieldsList));
        }
        return acc;
      }, (left, right) -> {
        left.addAll(right); return left;
      }
    );
  }

  /**
   * Rows with any erroring SIMPLE field are excluded; all-SIMPLE rows are kept whole; mixed rows
   * drop their erroring composite fields and are kept only if a composite field remains. Example:
   * simple A, composite B failing, composite C good gives a valid row of A and C.
   */
  private ArrayList<ExcelOutputRow> extractValidRows(List<ExcelOutputRow> rows) {
    return rows.stream().reduce(new ArrayList<>(), (acc, elem) -> {
      if (!elem.getFields().stream().anyMatch(field -> field instanceof HasExcelFieldError && field.getExcelFieldType().equals(ExcelFieldType.SIMPLE))) {
        if (elem.getFields().stream().allMatch(field -> field.getExcelFieldType().equals(ExcelFieldType.SIMPLE))) {
          acc.add(elem);
        } else {
          List<ExcelField> fieldsList = elem.getFields().stream().filter(field ->
            !(field instanceof HasExcelFieldError) || !field.getExcelFieldType().equals(ExcelFieldType.COMPOSITE)
          ).collect(Collectors.toList());

          if (fieldsList.stream().anyMatch(field -> field.getExcelFieldType().equals(ExcelFieldType.COMPOSITE))) {
            acc.add(new ExcelOutputRow(elem.getRowNumber(), fieldsList));
          }
        }
      }
      return acc;
    }, (acc, list) -> {
      acc.addAll(list); return acc;
    });
  }

  private ExcelOutputRow buildExcelRow(final TemplateLike template, final ExcelHeaderMetadata headerMetadata, final Row row, final FormulaEvaluator evaluator) {
    // Fields follow header column order; a missing cell yields a null Cell, which
    // buildExcelSheetField turns into NoValue.
    List<ExcelField> excelFields = headerMetadata.columns.stream().reduce(
      new ArrayList<>(),
      (acc, column) -> {
        final Cell cell = row.getCell(column.getColumnNum());
        final SimpleExcelField simpleExcelField = (column instanceof CompositeExcelColumnMetadata) ? ((CompositeExcelColumnMetadata) column).getExcelSheetField() : null;
        final ExcelField field = buildExcelSheetField(cell, column.getTemplateField(), simpleExcelField, template.getZoneId(), evaluator);

        // exclude cells which should be ignored
        if (!field.getValue().equals(ExcelReadDTOs.NoValue.INSTANCE)) {
          acc.add(field);
        }
        return acc;
      },
      (acc, elem) -> {
        acc.addAll(elem); return acc;
      }
    );
    // Row number is POI's zero-based row index.
    return new ExcelOutputRow(row.getRowNum(), excelFields);
  }

  @NonNull
  @SneakyThrows
  private ExcelField buildExcelSheetField(final Cell cell,
                                  final TemplateField t,
                                  final SimpleExcelField input,
                                  final String zoneId,
                                  final FormulaEvaluator evaluator) {
    // The field starts as NoValue and is replaced only when the cell is present and parsing yields
    // a value.
    final FieldKey key = t.getKey();
    SimpleExcelField fieldAttempt = new SimpleExcelField(
      key,
      NoValue.INSTANCE);

    if(cell != null) {
      switch (t.getDataType()) {
        case STRING:
          Option<StringValue> stringOpt = ExcelCellParser.parseStringOpt(cell).map(StringValue::new);
          if(stringOpt.isDefined()) {
            fieldAttempt = new SimpleExcelField(
              key,
              stringOpt.get()
            );
          }
          break;
        case DATETIME:
          // Uses the template's zone ID; Joda's forID rejects an unknown ID with
          // IllegalArgumentException, which fails the whole parse.
          Option<DateTimeValue> dtOpt =  ExcelCellParser.parseDateTimeOpt(cell, DateTimeZone.forID(zoneId), ExcelCellParser.defaultDateTimeFormat()).map(DateTimeValue::new);
          if(dtOpt.isDefined()) {
            fieldAttempt = new SimpleExcelField(
              key,
              dtOpt.get()
            );
          }
          break;
        case INTEGER:
          // evaluateInCell replaces a formula with its computed result in the cell, so the number
          // is read from the result rather than the formula text.
          Option<String> integerStringOpt = ExcelCellParser.parseStringOpt(evaluator.evaluateInCell(cell));
          if(integerStringOpt.isDefined()) {
            try
            {
              fieldAttempt = new SimpleExcelField(
                key,
                new IntegerValue(Integer.parseInt(integerStringOpt.get()))
              );
            } catch (NumberFormatException e) {
              // Unparseable text such as "abc" becomes an ErrorValue holding that text, so it
              // surfaces as a field error rather than failing the row.
              logger.info("Error parsing cell with exception:" + e);
              fieldAttempt = new SimpleExcelField(
                key,
                new ErrorValue(integerStringOpt.get())
              );
            }
          }
          break;
        case DOUBLE:
          Option<String> doubleStringOpt = ExcelCellParser.parseStringOpt(evaluator.evaluateInCell(cell));
          if(doubleStringOpt.isDefined()) {
            try
            {
              fieldAttempt = new SimpleExcelField(
                key,
                new DoubleValue(Double.parseDouble(doubleStringOpt.get()))
              );
            } catch (NumberFormatException e) {
              logger.info("Error parsing cell with exception:" + e);
              fieldAttempt = new SimpleExcelField(
                key,
                new ErrorValue(doubleStringOpt.get())
              );
            }
          }
          break;

        default:
          // Sneaky-thrown as a checked exception, so an unsupported data type fails the whole
          // parse.
          throw new Exception("Cell parsing is not defined for DataType: " + t.getDataType());
      }
    }

    // A composite column pairs its preset field with the parsed cell.
    final ExcelField candidateField = (input != null) ? new CompositeExcelField(input, fieldAttempt) : fieldAttempt;

    // Wrapping ErrorValue results here is what marks a field as erroring for the row filters
    // above.
    return (candidateField.getValue() instanceof ErrorValue) ? new ExcelErrorField(candidateField, CELL_ERROR_MESSAGE_STRING) : candidateField;

  }

  private ExcelHeaderMetadata buildExcelHeader(TemplateLike template, List<Row> headers) {
    // Only the first collected header row is used for column mapping.
    final Row headerRow = headers.get(0);
    final short first = headerRow.getFirstCellNum();
    // getLastCellNum is one past the last cell, hence the exclusive loop bound; an empty row
    // returns -1 for both ends, so the loop does not run.
    final short last = headerRow.getLastCellNum();

    ArrayList<ExcelColumnMetadata> headerCols = new ArrayList<>();
    for (short colNum = first; colNum < last; colNum++) {
      final Cell cell = headerRow.getCell(colNum);
      // Null or non-text header cells throw here and are only logged, so such columns are skipped.
      try {
          final String cellValue = cell.getStringCellValue();
          if(!cellValue.isEmpty()) {
            final short columnIndex = colNum;

            // Trimmed header text is matched against the template; unmatched headers are ignored,
            // and two headers matching one field both produce columns.
            template.fromDisplay(cellValue.trim())
                    .ifPresent(field -> {
                      headerCols.add(new SimpleExcelColumnMetadata(
                              columnIndex,
                              field
                      ));
                    });

          }
      } catch (Exception e) {
        logger.info("Failed parsing cell value at colNum: " + colNum + " with error: " + e);
      }
    }

    return new ExcelHeaderMetadata(headerCols);
  }

  /**
   * Column order here sets the field order of every output row.
   */
  @Value
  static final class ExcelHeaderMetadata {
    private final List<ExcelColumnMetadata> columns;
  }

  interface ExcelColumnMetadata {
    /**
     * Zero-based cell index passed to Row.getCell.
     */
    Short getColumnNum();

    TemplateField getTemplateField();
  }

  @Value
  static final class SimpleExcelColumnMetadata implements ExcelColumnMetadata {
    private final Short columnNum;
    private final TemplateField templateField;
  }

  /**
   * Carries a preset field that buildExcelSheetField combines with the parsed cell into a
   * CompositeExcelField.
   */
  @Value
  static final class CompositeExcelColumnMetadata implements ExcelColumnMetadata {
    private final Short columnNum;
    private final TemplateField templateField;
    private final SimpleExcelField excelSheetField;
  }

}
