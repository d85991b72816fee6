/*
 * SearchSummary subclass that adds only the id of the component showing the card.
 */
package kd.bos.ais.model;

/**
 * 轻分析卡片的摘要
 */
public class SearchQingCardSummary extends SearchSummary {

    /**
     * 展示卡片的组件id
     */
    private String domId;

    public String getDomId() {
        return domId;
    }

    public void setDomId(String domId) {
        this.domId = domId;
    }
}
