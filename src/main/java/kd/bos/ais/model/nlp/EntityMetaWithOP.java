/*
 * Entity metadata sent to nl2sql: the entity name, a second string held in fieldCaption, and a
 * list of FieldBean entries describing the fields together with their operators.
 */
package kd.bos.ais.model.nlp;

import java.util.List;

/**
 * 发给nl2sql的实体元数据，字段带运算符
 */
public class EntityMetaWithOP {

    /**
     * 实体名称
     */
    private String name;

    /**
     * 实体标识
     */
    private String fieldCaption;

    /**
     * 字段
     */
    private List<FieldBean> field;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFieldCaption() {
        return fieldCaption;
    }

    public void setFieldCaption(String fieldCaption) {
        this.fieldCaption = fieldCaption;
    }

    /**
     * Returns the live list, or null until setField is called.
     */
    public List<FieldBean> getField() {
        return field;
    }

    public void setField(List<FieldBean> field) {
        this.field = field;
    }
}
