/*
 * Display settings for entity search results, naming the data field that fills each slot:
 * thumbnail title, subtitle, summary title and icon, each given as a Value with a key and a
 * fallback. It also lists the fields to query from the database and the summary fields with their
 * display names, and says whether the app and cloud are added to the summary. The two summary
 * lists are parallel, so index i of summaryFieldNames labels index i of summaryFields, and both
 * lists must be built and reordered together.
 */
package kd.bos.ais.model.searcher;

import java.util.List;

/**
 * 实体搜索结果的展示参数：各位置取哪个字段
 */
public class BillFormSearchParam {

    /**
     * 缩略图标题
     */
    private Value thumbnailTitleField;

    /**
     * 缩略图副标题
     */
    private Value subTitleField;

    /**
     * 摘要标题
     */
    private Value summaryTitleField;

    /**
     * 图标
     */
    private Value iconField;

    /**
     * 从数据库查询的字段
     */
    private List<String> dbFields;

    /**
     * 摘要字段
     */
    private List<String> summaryFields;

    /**
     * 摘要字段名称，与summaryFields按下标对应
     */
    private List<String> summaryFieldNames;

    /**
     * 摘要是否加上所属应用、所属云
     */
    private boolean addAppInfoToSummary;

    public Value getThumbnailTitleField() {
        return thumbnailTitleField;
    }

    public void setThumbnailTitleField(Value thumbnailTitleField) {
        this.thumbnailTitleField = thumbnailTitleField;
    }

    public Value getSubTitleField() {
        return subTitleField;
    }

    public void setSubTitleField(Value subTitleField) {
        this.subTitleField = subTitleField;
    }

    public Value getSummaryTitleField() {
        return summaryTitleField;
    }

    public void setSummaryTitleField(Value summaryTitleField) {
        this.summaryTitleField = summaryTitleField;
    }

    public Value getIconField() {
        return iconField;
    }

    public void setIconField(Value iconField) {
        this.iconField = iconField;
    }

    public List<String> getDbFields() {
        return dbFields;
    }

    public void setDbFields(List<String> dbFields) {
        this.dbFields = dbFields;
    }

    public List<String> getSummaryFields() {
        return summaryFields;
    }

    public void setSummaryFields(List<String> summaryFields) {
        this.summaryFields = summaryFields;
    }

    public List<String> getSummaryFieldNames() {
        return summaryFieldNames;
    }

    public void setSummaryFieldNames(List<String> summaryFieldNames) {
        this.summaryFieldNames = summaryFieldNames;
    }

    /**
     * A primitive boolean, so it stays false unless setAddAppInfoToSummary(true) is called.
     */
    public boolean isAddAppInfoToSummary() {
        return addAppInfoToSummary;
    }

    public void setAddAppInfoToSummary(boolean addAppInfoToSummary) {
        this.addAppInfoToSummary = addAppInfoToSummary;
    }

    /**
     * 取值方式：数据行中key对应的值，行中没有该key时取默认值
     */
    public static class Value {
        /**
         * Both parts are final and set once in the constructor, so a Value never changes after
         * creation. For example, new Value("number", "-") reads the row's number and falls back to
         * "-" when that key is absent.
         */
        private final String key;
        private final String defaultValue;

        public Value(String key, String defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public String getKey() {
            return key;
        }

        public String getDefaultValue() {
            return defaultValue;
        }
    }
}
