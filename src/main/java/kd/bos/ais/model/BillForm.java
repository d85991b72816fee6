/*
 * Describes one searchable form: its form code, entity code, whether it is base data, its display
 * name, and the names and identifiers of its searchable fields. The fields are set through the
 * constructors and setters, with no checks.
 */
package kd.bos.ais.model;

import java.util.List;

/**
 * 可搜索的表单
 */
public class BillForm {

    /**
     * 表单编码
     */
    private String number;

    /**
     * 实体编码
     */
    private String entityNumber;

    /**
     * 是否基础资料
     */
    private boolean basedata;

    /**
     * 显示名称
     */
    private String desc;

    /**
     * 可搜索字段的名称
     */
    private List<String> fieldName;

    /**
     * 可搜索字段的标识
     */
    private List<String> fieldNumber;

    /**
     * Leaves every field at its default: the strings and lists are null and basedata is false.
     */
    public BillForm() {
    }

    /**
     * Sets only the three identifying fields; desc and both field lists stay null until they are
     * set.
     */
    public BillForm(String number, String entityNumber, boolean basedata) {
        this.number = number;
        this.entityNumber = entityNumber;
        this.basedata = basedata;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public boolean isBasedata() {
        return basedata;
    }

    public void setBasedata(boolean basedata) {
        this.basedata = basedata;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * The name list and the identifier list are held separately; nothing here keeps them the same
     * length or in matching order.
     */
    public List<String> getFieldName() {
        return fieldName;
    }

    public void setFieldName(List<String> fieldName) {
        this.fieldName = fieldName;
    }

    public List<String> getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(List<String> fieldNumber) {
        this.fieldNumber = fieldNumber;
    }
}
