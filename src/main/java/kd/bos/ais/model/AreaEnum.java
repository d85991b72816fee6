package kd.bos.ais.model;

/**
 * 搜索页面的区域，响应的key为区域名称
 */
public enum AreaEnum {
    /**
     * 用户信息
     */
    UserInfo,
    /**
     * 可用的搜索类型
     */
    SearchType,
    /**
     * 提示信息
     */
    AlertMsg,
    /**
     * 最近打开的菜单
     */
    LastMenu,
    /**
     * 快速结果
     */
    FastResult,
    /**
     * AI推荐
     */
    AiRec
}
