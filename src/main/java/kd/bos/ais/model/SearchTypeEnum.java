/*
 * Fixed list of search categories, each with a lowercase code and a flag saying whether it is
 * looked up in the search index; All and Help are the two that are not. getDesc returns a
 * localized label through ResManager, and fromName and fromNumber map strings back to constants by
 * a linear, case-insensitive scan of values().
 */
package kd.bos.ais.model;

import kd.bos.dataentity.resource.ResManager;

/**
 * 搜索类型。App、AppMenu、MPQingCard 的编码也是它们写入搜索库时的实体名（entityname）
 */
public enum SearchTypeEnum {
    /**
     * 全部
     */
    All("all", false),
    /**
     * 应用
     */
    App("app", true),
    /**
     * 应用菜单（含轻分析菜单）
     */
    AppMenu("appmenu", true),
    /**
     * 首页的轻分析卡片
     */
    MPQingCard("mpqingcard", true),
    /**
     * 帮助
     */
    Help("help", false),
    /**
     * 单据及基础资料
     */
    BillForm("billform", true);

    private String number;

    /**
     * 是否在搜索库中搜索
     */
    private boolean es;

    SearchTypeEnum(String number, boolean es) {
        this.number = number;
        this.es = es;
    }

    public String getNumber() {
        return number;
    }

    public boolean isEs() {
        return es;
    }

    public String getDesc() {
        switch (this) {
            case All:
                return ResManager.loadKDString("全部", "SearchTypeEnum_0", "bos-ais-core");
            case App:
                return ResManager.loadKDString("应用", "SearchTypeEnum_1", "bos-ais-core");
            case AppMenu:
                return ResManager.loadKDString("应用菜单", "SearchTypeEnum_2", "bos-ais-core");
            case MPQingCard:
                return ResManager.loadKDString("卡片", "SearchTypeEnum_3", "bos-ais-core");
            case Help:
                return ResManager.loadKDString("帮助", "SearchTypeEnum_4", "bos-ais-core");
            // BillForm is the only constant without its own case, so it takes this default label.
            default:
                return ResManager.loadKDString("单据", "SearchTypeEnum_5", "bos-ais-core");
        }
    }

    /**
     * 按名称查找，忽略大小写，如 "all" 得到 All；找不到时返回null
     */
    public static SearchTypeEnum fromName(String name) {
        // Compares against the constant name, not the code, so fromName("appmenu") gives AppMenu;
        // equalsIgnoreCase(null) is false, so a null name falls through to null.
        for (SearchTypeEnum e : values()) {
            if (e.name().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }

    /**
     * 按编码查找，忽略大小写；找不到（如表单编码）时返回null
     */
    public static SearchTypeEnum fromNumber(String number) {
        // Each code here equals its constant name in lower case, so both lookups agree for all six
        // constants; e.g. fromNumber("BILLFORM") gives BillForm.
        for (SearchTypeEnum e : values()) {
            if (e.getNumber().equalsIgnoreCase(number)) {
                return e;
            }
        }
        return null;
    }
}
