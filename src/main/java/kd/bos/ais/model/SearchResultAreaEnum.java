package kd.bos.ais.model;

/**
 * 搜索结果页面的区域，响应的key为区域名称
 */
public enum SearchResultAreaEnum {
    /**
     * 标题（搜索词）
     */
    Title,
    /**
     * 当前的搜索类型
     */
    SearchType,
    /**
     * 搜索设置引导
     */
    ConfigGuide,
    /**
     * 目录
     */
    Catalog
}
