/*
 * Starts a Guice-built Play application and registers a temporary local repository. It then either
 * writes a four-row sample sheet through ExcelWriteService or uses the .xlsx path given as the
 * first argument. The file is parsed with ExcelReadService against ExampleTemplate, and the
 * success and error rows are printed. The header texts written by writeSheet equal the displays
 * that fromDisplay matches. The application is stopped in a finally block, so shutdown runs even
 * when writing or parsing throws.
 */
package example;

import excel.spread_sheet.ExcelReadService;
import excel.spread_sheet.ExcelWriteService;
import excel.spread_sheet.dto.ExcelInfo;
import excel.spread_sheet.dto.ExcelReadDTOs.ExcelOutputRow;
import excel.spread_sheet.dto.ExcelReadDTOs.ExcelSheetOutputDTO;
import excel.spread_sheet.dto.ExcelWriteDTOs.CellStyle;
import excel.spread_sheet.dto.ExcelWriteDTOs.DataType;
import excel.spread_sheet.dto.ExcelWriteDTOs.ExcelCell;
import excel.spread_sheet.dto.ExcelWriteDTOs.ExcelCellStyle;
import excel.spread_sheet.dto.ExcelWriteDTOs.ExcelRow;
import excel.spread_sheet.dto.ExcelWriteDTOs.ExcelSheetInputDTO;
import excel.spread_sheet.dto.ExcelWriteDTOs.RegularCell;
import excel.spread_sheet.dto.ExcelWriteDTOs.StyleType;
import excel.spread_sheet.dto.TemplateLike;
import excel.spread_sheet.dto.TemplateObjects.FieldKey;
import excel.spread_sheet.dto.TemplateObjects.FixedFieldKey;
import excel.spread_sheet.dto.TemplateObjects.TDataType;
import excel.spread_sheet.dto.TemplateObjects.TemplateField;
import excel.util.TemporaryLocalRepository;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import play.Application;
import play.inject.guice.GuiceApplicationBuilder;

import scala.collection.JavaConverters;
import scala.compat.java8.FutureConverters;

/**
 * Does a Play application's part: loads the library's module, writes a sheet with
 * ExcelWriteService and reads it back with ExcelReadService against its own template. Given the
 * path of an .xlsx, it reads that file instead.
 */
public class ExcelExample {

    /** The application's template fields: one of each data type. */
    enum ExampleField implements TemplateField {
        /**
         * Each constant ties a header display and a FieldKey to the data type its cells are parsed
         * as.
         */
        PO("PO", FixedFieldKey.PO, TDataType.STRING),
        QTY("Qty", FixedFieldKey.PLAN_QTY, TDataType.INTEGER),
        SMV("SMV", FixedFieldKey.SMV, TDataType.DOUBLE),
        DELIVERY_DATE("Delivery date", FixedFieldKey.DELIVERY_DATE, TDataType.DATETIME);

        private final String display;
        private final FieldKey key;
        private final TDataType dataType;

        ExampleField(String display, FieldKey key, TDataType dataType) {
            this.display = display;
            this.key = key;
            this.dataType = dataType;
        }

        public FieldKey getKey() { return key; }
        public String getDisplay() { return display; }
        public TDataType getDataType() { return dataType; }
        /**
         * Field order and display order both equal the declaration position, so PO is 0 and
         * DELIVERY_DATE is 3.
         */
        public Integer getFieldOrder() { return ordinal(); }
        public Integer getDisplayOrder() { return ordinal(); }
    }

    /** Header in row 1 of the first sheet, data from row 2. */
    static class ExampleTemplate implements TemplateLike {
        public ExcelInfo getExcelInfo() { return new ExcelInfo(0, 1, 2); }
        public String getZoneId() { return "UTC"; }
        /**
         * The match is exact and case-sensitive, so a header such as "qty" finds no field and
         * yields an empty Optional.
         */
        public Optional<ExampleField> fromDisplay(String display) {
            return Arrays.stream(ExampleField.values()).filter(f -> f.display.equals(display)).findFirst();
        }
        public List<ExampleField> getFields() { return Arrays.asList(ExampleField.values()); }
        public TemplateField findTemplateField(FieldKey key) {
            // Returns null when none of the four constants carries the key.
            return Arrays.stream(ExampleField.values()).filter(f -> f.key.equals(key)).findFirst().orElse(null);
        }
    }

    public static void main(String[] args) throws Exception {
        Application app = new GuiceApplicationBuilder().build();
        try {
            // The empty braces create an anonymous subclass of TemporaryLocalRepository rooted at
            // "example/".
            TemporaryLocalRepository repository = new TemporaryLocalRepository("example/") {};
            // The singleton Java set is converted to the immutable Scala Set that init takes, so
            // this repository is the only one registered.
            TemporaryLocalRepository.init(JavaConverters.asScalaSetConverter(Collections.singleton(repository)).asScala().toSet());

            // With an argument, no sheet is written and the given file is read as it is.
            File file = args.length > 0 ? new File(args[0]) : writeSheet(app.injector().instanceOf(ExcelWriteService.class), repository);
            System.out.println("File: " + file.getAbsolutePath());

            // get() blocks until parsing finishes, and a failed parse is thrown out of main as an
            // ExecutionException.
            ExcelSheetOutputDTO output = app.injector().instanceOf(ExcelReadService.class)
                .parseFile(new ExampleTemplate(), file).toCompletableFuture().get();
            print("Success rows", output.getSuccess().getRows());
            print("Error rows", output.getError().getRows());
        } finally {
            // stop() returns a Scala future, which is converted and awaited so that main does not
            // return before shutdown completes.
            FutureConverters.toJava(app.asScala().stop()).toCompletableFuture().get();
        }
    }

    private static File writeSheet(ExcelWriteService writeService, TemporaryLocalRepository repository) throws Exception {
        CellStyle header = new ExcelCellStyle(StyleType.HEADER, true);
        CellStyle base = new ExcelCellStyle(StyleType.BASE, false);
        // The header row uses the four displays. "twelve" under Qty cannot be read as an INTEGER,
        // so the read side gets one malformed row between PO-1001 and PO-1003.
        List<ExcelRow> rows = Arrays.asList(
            row(header, "PO", "Qty", "SMV", "Delivery date"),
            row(base, "PO-1001", "120", "1.25", "15/12/2026"),
            row(base, "PO-1002", "twelve", "0.8", "20/12/2026"),
            row(base, "PO-1003", "75", "2.5", "05/01/2027"));
        return writeService.generateExcelSheet(new ExcelSheetInputDTO(rows), repository).toCompletableFuture().get();
    }

    /**
     * Every cell is a STRING RegularCell with no comment. The cast makes the collected list a
     * List<ExcelCell>, which ExcelRow needs.
     */
    private static ExcelRow row(CellStyle style, String... values) {
        return new ExcelRow(Arrays.stream(values)
            .map(value -> (ExcelCell) new RegularCell(value, DataType.STRING, style, null))
            .collect(Collectors.toList()));
    }

    private static void print(String title, List<ExcelOutputRow> rows) {
        System.out.println(title + ": " + rows.size());
        // Printing relies on each row's generated toString, whose rowNumber is POI's 0-based
        // index, so the first data row shows as 1.
        rows.forEach(row -> System.out.println("  " + row));
    }
}
