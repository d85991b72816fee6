/*
 * Lists the search actions, each with a camel-case code. The constants cover loading page areas,
 * the several kinds of search, uploading data, and opening apps, menus, bill lists, cards, forms
 * or links.
 */
package kd.bos.ais.model;

/**
 * 搜索事件。编码与 SearchActionExecutor 中处理该事件的方法同名（忽略大小写）
 */
public enum SearchActionEnum {
    /**
     * 获取可用的搜索类型
     */
    SEARCH_TYPE("searchType"),
    /**
     * 获取提示信息
     */
    ALERT_MSG("alertMsg"),
    /**
     * 获取最近打开的菜单
     */
    LAST_MENU("lastMenu"),
    /**
     * 快速结果
     */
    FAST_RESULT("fastResult"),
    /**
     * NLP搜索
     */
    NLP_SEARCH("nlpSearch"),
    /**
     * 语义搜索
     */
    SEMANTIC_SEARCH("semanticSearch"),
    /**
     * 帮助搜索
     */
    HELP_SEARCH("helpSearch"),
    /**
     * AI推荐
     */
    AI_REC("aiRec"),
    /**
     * 上传数据到DataOne
     */
    DATA_ONE("dataOne"),
    /**
     * 打开应用
     */
    SHOW_APP("showApp"),
    /**
     * 打开应用菜单
     */
    SHOW_APP_MENU("showAppMenu"),
    /**
     * 在应用中按过滤条件打开单据列表
     */
    SHOW_BILL_LIST_BY_FILTER_IN_APP("showBillListByFilterInApp"),
    /**
     * 按过滤条件打开单据列表
     */
    SHOW_BILL_LIST_BY_FILTER("showBillListByFilter"),
    /**
     * 按单据id打开单据列表
     */
    SHOW_BILL_LIST_BY_PKID("showBillListByPkid"),
    /**
     * 展示轻分析卡片
     */
    SHOW_QING_CARD("showQingCard"),
    /**
     * 展示轻分析卡片列表
     */
    SHOW_QING_CARD_LIST("showQingCardList"),
    /**
     * 打开单据
     */
    SHOW_BILL_FORM("showBillForm"),
    /**
     * 由浏览器打开链接
     */
    OPEN_URL("openUrl");

    /**
     * Set once by the constructor; there is no setter, so it never changes afterwards.
     */
    private String number;

    SearchActionEnum(String number) {
        this.number = number;
    }

    /**
     * Returns the camel-case code; for example, SHOW_BILL_LIST_BY_PKID gives "showBillListByPkid".
     */
    public String getNumber() {
        return number;
    }
}
