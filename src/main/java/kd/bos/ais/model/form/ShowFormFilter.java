/*
 * One filter condition sent to the front end when it shows a form: a condition Id, a field, a
 * comparison operator code cp and a list of values. The values are kept as a list of strings, so
 * one condition can carry several operands.
 */
package kd.bos.ais.model.form;

import java.io.Serializable;
import java.util.List;

/**
 * 通知前端根据过滤条件展示表单 单个过滤条件
 */
public class ShowFormFilter implements Serializable {

    /**
     * 条件Id
     */
    private String id;

    /**
     * 字段
     */
    private String field;

    /**
     * 比较符
     */
    private String cp;

    /**
     * 值
     */
    private List<String> value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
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
     * Returns the stored list itself, so changes made through it alter this filter.
     */
    public List<String> getValue() {
        return value;
    }

    public void setValue(List<String> value) {
        this.value = value;
    }
}
