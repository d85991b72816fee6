/*
 * Search type as shown to the front end: an Id and a display name given to the constructor, and an
 * optional list of searchable field names that stays null until setField is called. The setters
 * still allow id and name to be changed later.
 */
package kd.bos.ais.model.vo;

import java.util.List;

/**
 * 前端展示的搜索类型
 *
 */
public class SearchTypeVO {

    /**
     * 类型标识
     */
    private String id;

    /**
     * 类型名称
     */
    private String name;

    /**
     * 可搜索字段名称
     */
    private List<String> field;

    public SearchTypeVO(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getField() {
        return field;
    }

    public void setField(List<String> field) {
        this.field = field;
    }
}
