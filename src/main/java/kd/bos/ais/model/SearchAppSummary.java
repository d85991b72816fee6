/*
 * SearchSummary subclass that adds an app's icon, name, description and owning cloud, all held as
 * strings.
 */
package kd.bos.ais.model;

/**
 * 应用的摘要
 */
public class SearchAppSummary extends SearchSummary {

    private String icon;

    /**
     * 应用名称
     */
    private String name;

    /**
     * 应用描述
     */
    private String desc;

    /**
     * 所属云
     */
    private String cloud;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Description text shown with the app, stored as given.
     */
    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCloud() {
        return cloud;
    }

    public void setCloud(String cloud) {
        this.cloud = cloud;
    }
}
