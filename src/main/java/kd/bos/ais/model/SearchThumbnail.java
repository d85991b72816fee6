/*
 * Plain data holder for one quick search result: a type code and display name, a title, subtitle
 * and icon, the action run on click, and an optional summary. Every field is set through its
 * setter and read back unchanged.
 */
package kd.bos.ais.model;

/**
 * 快速结果中的一条（缩略图）
 */
public class SearchThumbnail {

    /**
     * 类型，如 App、AppMenu、BillForm
     */
    private String typeId;

    /**
     * 类型名称
     */
    private String typeName;

    private String title;

    private String subTitle;

    private String icon;

    /**
     * 点击时的动作
     */
    private SearchAction action;

    /**
     * 摘要
     */
    private SearchSummary summary;

    /**
     * Values such as App or BillForm match SearchTypeEnum constant names, so
     * SearchTypeEnum.fromName can map them back; any other text yields null there.
     */
    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public SearchAction getAction() {
        return action;
    }

    public void setAction(SearchAction action) {
        this.action = action;
    }

    public SearchSummary getSummary() {
        return summary;
    }

    public void setSummary(SearchSummary summary) {
        this.summary = summary;
    }
}
