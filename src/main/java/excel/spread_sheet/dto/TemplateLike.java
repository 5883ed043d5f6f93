/*
 * Contract for a template that exposes its Excel info and zone id, lists its fields, and finds a
 * field by display text or by key.
 */
package excel.spread_sheet.dto;

import java.util.List;
import java.util.Optional;

public interface TemplateLike {
    ExcelInfo getExcelInfo();

    String getZoneId();

    Optional<? extends TemplateObjects.TemplateField> fromDisplay(String display);

    List<? extends TemplateObjects.TemplateField> getFields();

    TemplateObjects.TemplateField findTemplateField(TemplateObjects.FieldKey fieldKey);
}
