/*
 * Fixed fast-result boosts: apps and app menus share 3, entity types keep the default 1.
 */
package kd.bos.ais.core.searcher.impl;

public class FastResultBoostValue {
    /**
     * 小应用的权重
     * 应用名称的权重和应用菜单属于同一等级
     */
    public static final float APP_MENU = 3;
    /**
     * 应用名称的权重
     */
    public static final float APP = APP_MENU;
    /**
     * 实体类型，保持默认权重
     */
    public static final float ENTITY = 1;
}
