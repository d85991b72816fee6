/*
 * One searchable type, either a built-in category or an entity, keyed by its number. It has flags
 * for base data and for index search, plus parallel lists of searchable field names and field
 * identifiers. Only the number is set by the constructor, so the flags default to false and the
 * lists to null.
 */
package kd.bos.ais.model.searcher;

import java.util.List;

/**
 * 搜索类型：内置类型或可搜索的实体
 */
public class SearchTypeBO {

    /**
     * 类型编码（实体编码）
     */
    private String number;

    /**
     * 是否基础资料
     */
    private boolean basedata;

    /**
     * 是否在ES中搜索
     */
    private boolean es;

    /**
     * 可搜索字段名称
     */
    private List<String> fieldName;

    /**
     * 可搜索字段标识
     */
    private List<String> fieldNumber;

    public SearchTypeBO(String number) {
        this.number = number;
    }

    /**
     * Prints only the number and the two flags, e.g. {number=app, basedata=false, es=true};
     * neither field list appears in the output.
     */
    @Override
    public String toString() {
        return "{" +
                "number=" + number +
                ", basedata=" + basedata +
                ", es=" + es +
                '}';
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isBasedata() {
        return basedata;
    }

    public void setBasedata(boolean basedata) {
        this.basedata = basedata;
    }

    public boolean isEs() {
        return es;
    }

    public void setEs(boolean es) {
        this.es = es;
    }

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
