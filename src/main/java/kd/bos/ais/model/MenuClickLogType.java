/*
 * Lists the two sources of a menu click, each mapped to the lowercase code that getType returns.
 */
package kd.bos.ais.model;

/**
 * 菜单点击日志的来源
 */
public enum MenuClickLogType {
    /**
     * 从应用菜单打开
     */
    APP_MENU("appmenu"),
    /**
     * 从搜索结果打开
     */
    FAST_RESULT("fastresult");

    private String type;

    MenuClickLogType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
