// Stand-in for the host platform's field property: a column of the entity's table with its caption and filter control type.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class FieldProp implements ISimpleProperty, IFieldHandle {

    private final String name;
    private final LocaleString displayName;
    private final Class<?> propertyType;
    private final String filterControlType;
    private final boolean sysField;

    public FieldProp(String name, LocaleString displayName, Class<?> propertyType, String filterControlType,
                     boolean sysField) {
        this.name = name;
        this.displayName = displayName;
        this.propertyType = propertyType;
        this.filterControlType = filterControlType;
        this.sysField = sysField;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public String getFilterControlType() {
        return filterControlType;
    }

    @Override
    public boolean isSysField() {
        return sysField;
    }
}
