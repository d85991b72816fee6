/*
 * Summary for semantic search results: it inherits the action array from SearchSummary and adds a
 * text describing the filter conditions, plus the owning app and cloud.
 */
package kd.bos.ais.model;

/**
 * 语义搜索的摘要
 */
public class SemanticSearchSummary extends SearchSummary {

    /**
     * 过滤条件的描述
     */
    private String title;

    /**
     * 所属应用
     */
    private String app;

    /**
     * 所属云
     */
    private String cloud;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getCloud() {
        return cloud;
    }

    public void setCloud(String cloud) {
        this.cloud = cloud;
    }
}
