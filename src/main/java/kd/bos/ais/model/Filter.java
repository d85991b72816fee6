/*
 * One filter condition: the field identifier, the comparison operator as a string, a list of
 * comparison values and an id for the condition.
 */
package kd.bos.ais.model;

import java.util.List;

/**
 * 一个过滤条件，如 billno like 'PO'
 */
public class Filter {

    /**
     * 字段标识
     */
    private String field;

    /**
     * 比较符
     */
    private String cp;

    /**
     * 比较值
     */
    private List<String> value;

    /**
     * 条件id
     */
    private String id;

    public Filter() {
    }

    /**
     * Stores all four arguments as given, including the reference to the value list.
     */
    public Filter(String field, String cp, List<String> value, String id) {
        this.field = field;
        this.cp = cp;
        this.value = value;
        this.id = id;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getCp() {
        return cp;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    /**
     * The values form a list, so one condition can hold more than one value; the list may also be
     * null.
     */
    public List<String> getValue() {
        return value;
    }

    public void setValue(List<String> value) {
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
