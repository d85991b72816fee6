/*
 * SearchSummary subclass that adds a menu's icon, name, owning app and owning cloud, all held as
 * strings.
 */
package kd.bos.ais.model;

/**
 * 应用菜单的摘要
 */
public class SearchAppMenuSummary extends SearchSummary {

    /**
     * Icon as a string, stored as given.
     */
    private String icon;

    /**
     * 菜单名称
     */
    private String name;

    /**
     * 所属应用
     */
    private String app;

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
     * App and cloud are held as plain strings, so this summary keeps no object reference to them.
     */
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
