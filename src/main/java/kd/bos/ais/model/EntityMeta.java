/*
 * Metadata for one form: its code, its name and the list of FieldMeta describing the fields used
 * for semantic search.
 */
package kd.bos.ais.model;

import java.util.List;

/**
 * 表单的元数据：编码、名称及可用于语义搜索的字段
 */
public class EntityMeta {

    /**
     * 表单编码
     */
    private String number;

    /**
     * 表单名称
     */
    private String name;

    /**
     * 字段
     */
    private List<FieldMeta> field;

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

    /**
     * Returns the stored list, or null; no copy is made.
     */
    public List<FieldMeta> getField() {
        return field;
    }

    public void setField(List<FieldMeta> field) {
        this.field = field;
    }
}
