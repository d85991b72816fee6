/*
 * Search thumbnail for a menu hit that adds cloud and app text to what SearchThumbnail carries;
 * EntitySearchThumbnail reuses it unchanged.
 */
package kd.bos.ais.model.vo;

import kd.bos.ais.model.SearchThumbnail;

/**
 * 菜单搜索缩略图
 * 
 */
public class MenuSearchThumbnail extends SearchThumbnail {

    private String cloud;
    private String app;

    public String getCloud() {
        return cloud;
    }

    public void setCloud(String cloud) {
        this.cloud = cloud;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }
}
