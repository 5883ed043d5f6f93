/*
 * Turns an input sheet description into the spreadsheet writer's row and cell model and hands it
 * to the injected SpreadSheetWriter, returning the written File as a CompletionStage. Each
 * overload walks rows then cells in order, converts any comment and the cell style, builds one
 * writer cell per input cell and wraps each row's cells in a Scala Seq. The first overload chooses
 * the cell kind from the declared cell type and forwards caller-supplied dropdown values and
 * column resize strategy. The second writes every cell as a plain string with no dropdowns and
 * resizes all columns. Both share getSpreadSheetStyle for style mapping.
 */
package excel.spread_sheet;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import excel.spread_sheet.dto.ExcelWriteDTOs;
import excel.spread_sheet.dto.ExcelWriteDTOs.CellStyle;
import excel.spread_sheet.dto.ExcelWriteDTOs.DropdownCell;
import excel.spread_sheet.dto.ExcelWriteDTOs.ExcelSheetInputDTO;
import excel.spread_sheet.dto.ExcelWriteDTOs.HasBorder;
import excel.spread_sheet.dto.ExcelWriteDTOs.HasComment;
import excel.spread_sheet.dto.ExcelWriteDTOs.RegularCell;
import excel.spread_sheet.dto.SpreadSheetDTOs;
import excel.spread_sheet.dto.SpreadSheetDTOs.BaseCell;
import excel.spread_sheet.dto.SpreadSheetDTOs.BaseStyle$;
import excel.spread_sheet.dto.SpreadSheetDTOs.BorderedBaseStyle$;
import excel.spread_sheet.dto.SpreadSheetDTOs.BorderedHeaderStyle$;
import excel.spread_sheet.dto.SpreadSheetDTOs.BorderedHighLightedStyle$;
import excel.spread_sheet.dto.SpreadSheetDTOs.CellComment;
import excel.spread_sheet.dto.SpreadSheetDTOs.DropDownCell;
import excel.spread_sheet.dto.SpreadSheetDTOs.HeaderStyle$;
import excel.spread_sheet.dto.SpreadSheetDTOs.HighLightedStyle$;
import excel.spread_sheet.dto.SpreadSheetDTOs.ResizeAll$;
import excel.spread_sheet.dto.SpreadSheetDTOs.SpreadSheetRow;
import excel.spread_sheet.dto.SpreadSheetDTOs.SpreadSheetStyle;
import excel.spread_sheet.dto.SpreadSheetDTOs.StringCellType$;
import excel.util.TemporaryLocalRepository;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import lombok.val;

import scala.Option;
import scala.collection.JavaConverters;
import scala.compat.java8.FutureConverters;

/**
 * One shared instance; its only state is the final writer reference, so calls do not affect each
 * other through this class.
 */
@Singleton
public class ExcelWriteServiceImpl implements ExcelWriteService {
    private final SpreadSheetWriter spreadSheetWriter;

    @Inject
    public ExcelWriteServiceImpl(SpreadSheetWriter spreadSheetWriter) {
        this.spreadSheetWriter = spreadSheetWriter;
    }

    @Override
    public CompletionStage<File> generateExcelSheet(ExcelSheetInputDTO sheet, Map<String, List<String>> dropDownValues, SpreadSheetDTOs.ColumnResizeStrategy columnResizeStrategy, TemporaryLocalRepository tempLocalRepository) {
        List<SpreadSheetRow> spreadSheetRows = sheet.getRows().stream().map(r -> {
            List<SpreadSheetDTOs.SpreadSheetCell> spreadSheetCells = r.getCells().stream().map(c -> {
                // Starts empty so that cells without a comment carry Option.empty, not null, into
                // the writer cell constructors.
                Option<CellComment> cellComment = Option.empty();
                // Only cell classes implementing HasComment can carry a comment here; for others
                // the comment stays empty even if one exists elsewhere.
                if (c instanceof HasComment)
                {
                    val comment = ((HasComment) c).getComment();
                    if(comment != null) {
                        cellComment = Option.apply(new CellComment(comment.getValue(), getSpreadSheetStyle(comment.getStyle())));
                    }
                }
                // Computed once before the switch and passed to every cell variant; c.getStyle()
                // must be non-null because getSpreadSheetStyle calls styleType() on it.
                val style = getSpreadSheetStyle(c.getStyle());
                SpreadSheetDTOs.SpreadSheetCell spreadSheetCell;

                switch (c.getCellType()) {
                    case DROPDOWN_CELL:
                        val dropDownCell = ((DropdownCell)c);
                        // Dropdown cells keep their unique key and converted data type alongside
                        // value, comment and style.
                        spreadSheetCell = new DropDownCell(dropDownCell.getValue(), dropDownCell.getDataType().toCellDataType(), dropDownCell.getUniqueKey(), cellComment, style);
                        break;
                    case MERGED_CELL:
                        val mergedCell = ((ExcelWriteDTOs.MergedCell)c);
                        // Merged cells carry a horizontal and vertical span instead of a data
                        // type.
                        spreadSheetCell = new SpreadSheetDTOs.MergedCell(mergedCell.getValue(), cellComment, mergedCell.getHLength(), mergedCell.getVLength(), style);
                        break;
                    case REGULAR_CELL:
                        val regularCell = ((RegularCell) c);
                        spreadSheetCell = new BaseCell(regularCell.getValue(), regularCell.getDataType().toCellDataType(), cellComment, style);
                        break;
                    // Thrown inside the stream, so an unknown cell type aborts conversion
                    // synchronously from this method, before the writer is called, rather than as
                    // a failed stage.
                    default: throw new IllegalStateException("Unrecognized CellType: " + c.getCellType());
                }
                return spreadSheetCell;
            }).collect(Collectors.toList());
            // SpreadSheetRow takes a Scala Seq, so the collected Java list is converted through
            // its iterator, keeping cell order.
            return new SpreadSheetRow(JavaConverters.asScalaIteratorConverter(spreadSheetCells.iterator()).asScala().toSeq());
        }).collect(Collectors.toList());
        // The writer returns a Scala Future; converting it means the writer's result or failure
        // completes the returned stage.
        return FutureConverters.toJava(spreadSheetWriter.writeSpreadSheetStream(spreadSheetRows, dropDownValues, columnResizeStrategy, tempLocalRepository));
    }

    /**
     * Ignores each cell's type: every cell becomes a string BaseCell, and the comment is read
     * directly from the cell without any HasComment check.
     */
    @Override
    public CompletionStage<File> generateExcelSheet(ExcelSheetInputDTO sheet, TemporaryLocalRepository tempLocalRepository) {
        List<SpreadSheetRow> spreadSheetRows = sheet.getRows().stream().map(r -> {
            List<SpreadSheetDTOs.SpreadSheetCell> spreadSheetCells = r.getCells().stream().map(c -> {
                Option<CellComment> cellComment;
                val comment = c.getComment();
                if(comment != null){
                    cellComment = Option.apply(new CellComment(comment.getValue(), getSpreadSheetStyle(c.getComment().getStyle())));
                } else {
                    cellComment = Option.empty();
                }

                val style = getSpreadSheetStyle(c.getStyle());

                return new BaseCell(c.getValue(), StringCellType$.MODULE$, cellComment, style);
            }).collect(Collectors.toList());
            return new SpreadSheetRow(JavaConverters.asScalaIteratorConverter(spreadSheetCells.iterator()).asScala().toSeq());
        }).collect(Collectors.toList());
        // No dropdown values are supplied and every column is resized.
        return FutureConverters.toJava(spreadSheetWriter.writeSpreadSheetStream(spreadSheetRows, Collections.emptyMap(), ResizeAll$.MODULE$, tempLocalRepository));
    }

    /**
     * Picks one of six style singletons from the style type plus whether it has a border. For
     * example, an ERROR style implementing HasBorder with hasBorder() true gives
     * BorderedHighLightedStyle; the same type without HasBorder gives HighLightedStyle. Any style
     * type other than HEADER or ERROR falls to the base styles.
     */
    private SpreadSheetStyle getSpreadSheetStyle(CellStyle style) {
        switch (style.styleType()) {
            case HEADER:
                if(style instanceof HasBorder && ((HasBorder) style).hasBorder()) {
                    return BorderedHeaderStyle$.MODULE$;
                } else {
                    return HeaderStyle$.MODULE$;
                }
            case ERROR:
                if(style instanceof HasBorder && ((HasBorder) style).hasBorder()) {
                    return BorderedHighLightedStyle$.MODULE$;
                } else {
                    return HighLightedStyle$.MODULE$;
                }
            default:
                if(style instanceof HasBorder && ((HasBorder) style).hasBorder()) {
                    return BorderedBaseStyle$.MODULE$;
                } else {
                    return BaseStyle$.MODULE$;
                }
        }
    }
}
