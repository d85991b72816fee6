/*
 * SearchSummary subclass for one help document: its title, description, link, update date as text,
 * view count and help type.
 */
package kd.bos.ais.model;

/**
 * 帮助文档的摘要
 */
public class SearchHelpSummary extends SearchSummary {

    private String title;

    private String desc;

    /**
     * Link to the document as a string.
     */
    private String url;

    /**
     * 更新日期，如 2021-03-04
     */
    private String updateTime;

    /**
     * 访问量
     */
    private int viewCount;

    /**
     * 帮助类型：问答、文章、课程
     */
    private String helpType;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Held as text and never parsed into a date type.
     */
    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * A primitive int, so an unset count reads 0.
     */
    public int getViewCount() {
        return viewCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public String getHelpType() {
        return helpType;
    }

    public void setHelpType(String helpType) {
        this.helpType = helpType;
    }
}
