/*
 * Thumbnail for a help search hit, adding to the base thumbnail fields an update time that is kept
 * as a String and never parsed.
 */
package kd.bos.ais.model.vo;

import kd.bos.ais.model.SearchThumbnail;

/**
 * 帮助搜索缩略图
 *
 */
public class HelpSearchThumbnail extends SearchThumbnail {

    /**
     * 更新日期
     */
    private String updateTime;

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }
}
