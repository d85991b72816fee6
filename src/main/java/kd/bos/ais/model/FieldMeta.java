/*
 * Describes one field: its identifier, display name and type, and, for drop-down fields, its
 * options as FieldValue items. A dotted identifier such as supplier.name names a field reached
 * through a referenced entity.
 */
package kd.bos.ais.model;

import java.util.List;

/**
 * 字段的元数据
 */
public class FieldMeta {

    /**
     * 字段标识，如 billno、supplier.name
     */
    private String number;

    /**
     * 字段名称
     */
    private String name;

    /**
     * 字段类型，如 text、date、number、billStatus 或引用的基础资料实体
     */
    private String type;

    /**
     * 下拉项
     */
    private List<FieldValue> comboItems;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Null when no options were set. Each FieldValue pairs the shown name with the stored value.
     */
    public List<FieldValue> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<FieldValue> comboItems) {
        this.comboItems = comboItems;
    }
}
