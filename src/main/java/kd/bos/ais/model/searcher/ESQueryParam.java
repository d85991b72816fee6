/*
 * Parameters for one search index query: a single filterKey/filterValue pair restricts the
 * documents, the keywords are matched in queryFields, and returnFields picks what comes back. The
 * arrays are stored and returned as given, with no copying or checks.
 */
package kd.bos.ais.model.searcher;

/**
 * ES查询参数：按filterKey = filterValue过滤，关键词在queryFields中匹配
 */
public class ESQueryParam {

    /**
     * 过滤字段
     */
    private String filterKey;

    /**
     * 过滤值
     */
    private String filterValue;

    /**
     * 关键词
     */
    private String[] keywords;

    /**
     * 查询字段
     */
    private String[] queryFields;

    /**
     * 返回字段
     */
    private String[] returnFields;

    /**
     * 权重，默认为ES的默认权重1
     */
    private float boost = 1.0F;

    public String getFilterKey() {
        return filterKey;
    }

    public void setFilterKey(String filterKey) {
        this.filterKey = filterKey;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public void setKeywords(String[] keywords) {
        this.keywords = keywords;
    }

    public String[] getQueryFields() {
        return queryFields;
    }

    public void setQueryFields(String[] queryFields) {
        this.queryFields = queryFields;
    }

    public String[] getReturnFields() {
        return returnFields;
    }

    public void setReturnFields(String[] returnFields) {
        this.returnFields = returnFields;
    }

    /**
     * Stays 1.0 unless setBoost is called, which leaves scores unchanged; a value of 2.0 would
     * double this query's weight relative to the others.
     */
    public float getBoost() {
        return boost;
    }

    public void setBoost(float boost) {
        this.boost = boost;
    }
}
