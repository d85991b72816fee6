/*
 * One catalog entry holding the results of one search type: the count, display name and type code,
 * the result summaries and the actions. For semantic search it also holds a flag, the entity name
 * and the filter description.
 */
package kd.bos.ais.model;

import java.util.List;

/**
 * 目录中的一项：一个搜索类型的结果
 */
public class SearchResultItem {

    /**
     * 结果数量
     */
    private int count;

    /**
     * 类型名称
     */
    private String name;

    /**
     * 类型，如 App、AppMenu、BillForm、SemanticSearch
     */
    private String type;

    /**
     * 结果的摘要
     */
    private List<SearchSummary> content;

    /**
     * 动作
     */
    private Object[] action;

    /**
     * 是否语义搜索的结果
     */
    private Boolean semanticSearch;

    /**
     * 语义搜索的实体名称
     */
    private String entity;

    /**
     * 语义搜索的过滤条件描述
     */
    private String filterDesc;

    /**
     * The count is stored apart from content, so nothing forces it to equal the size of the
     * content list.
     */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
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
     * Holds SearchSummary references, so app, menu, bill, help and card summaries can share one
     * list.
     */
    public List<SearchSummary> getContent() {
        return content;
    }

    public void setContent(List<SearchSummary> content) {
        this.content = content;
    }

    /**
     * Typed as Object[], so it puts no type on its elements.
     */
    public Object[] getAction() {
        return action;
    }

    public void setAction(Object[] action) {
        this.action = action;
    }

    /**
     * A boxed Boolean; null means not set, which is not the same as false.
     */
    public Boolean getSemanticSearch() {
        return semanticSearch;
    }

    public void setSemanticSearch(Boolean semanticSearch) {
        this.semanticSearch = semanticSearch;
    }

    /**
     * Used together with filterDesc to describe a semantic-search result; both are null for other
     * types.
     */
    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getFilterDesc() {
        return filterDesc;
    }

    public void setFilterDesc(String filterDesc) {
        this.filterDesc = filterDesc;
    }
}
