// Stand-in for the host platform's filter field: a property (or "basedata.property") of an entity as a list filter sees it.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class FilterField {

    private String fieldName;
    private LocaleString caption;
    private String filterControlType;
    private String refEntityId;
    private List<ValueMapItem> comboItems = new ArrayList<>(0);

    private FilterField() {
    }

    public static FilterField create(MainEntityType entityType, String fieldName) {
        int dot = fieldName.indexOf('.');
        String main = dot < 0 ? fieldName : fieldName.substring(0, dot);
        IDataEntityProperty prop = entityType.getAllFields().get(main);
        if (prop == null) {
            throw new KDException(new ErrorCode("bos.filter", "实体%s没有字段%s"), entityType.getName(), fieldName);
        }
        FilterField field = new FilterField();
        field.fieldName = fieldName;
        field.caption = prop.getDisplayName();
        if (prop instanceof BasedataProp) {
            field.filterControlType = "text";
            field.refEntityId = ((BasedataProp) prop).getBaseEntityId();
        } else if (prop instanceof FieldProp) {
            field.filterControlType = ((FieldProp) prop).getFilterControlType();
            if (prop instanceof ComboProp) {
                field.comboItems = ((ComboProp) prop).getComboItems();
            }
        }
        return field;
    }

    public String getFieldName() {
        return fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getFilterControlType() {
        return filterControlType;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    /**
     * Text: equal, not equal, contains; number and date: the comparisons; combo, check box and basedata: equal, not equal, in list.
     */
    public List<CompareType> getAllCompareTypes() {
        switch (filterControlType == null ? "" : filterControlType) {
            case "number":
            case "date":
                return FilterMetadata.get().getCompareTypes("eq", "ne", "gt", "ge", "lt", "le");
            case "enum":
            case "checkbox":
                return FilterMetadata.get().getCompareTypes("eq", "ne", "in");
            default:
                return refEntityId != null ? FilterMetadata.get().getCompareTypes("eq", "ne", "in")
                        : FilterMetadata.get().getCompareTypes("eq", "ne", "like");
        }
    }
}
