/*
 * SearchSummary subclass for one bill or base-data record: a title, an icon, and an ordered list
 * of field name and value pairs built from Entry.
 */
package kd.bos.ais.model;

import java.util.List;

/**
 * 单据（基础资料）的摘要
 */
public class SearchBillFormSummary extends SearchSummary {

    private String title;

    private String icon;

    /**
     * 摘要字段：字段名称及字段值
     */
    private List<Entry<String, String>> fields;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Each Entry's key is the field name and its value is the field value, both strings. The list
     * keeps the order given to the setter.
     */
    public List<Entry<String, String>> getFields() {
        return fields;
    }

    public void setFields(List<Entry<String, String>> fields) {
        this.fields = fields;
    }
}
