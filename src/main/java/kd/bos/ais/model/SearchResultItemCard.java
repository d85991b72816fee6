/*
 * A search result entry that carries a Qing card list action, adding that one card field to the
 * fields inherited from SearchResultItem.
 */
package kd.bos.ais.model;

import kd.bos.ais.model.vo.SearchResultQingCardVO;

/**
 * 目录中的轻分析卡片列表
 */
public class SearchResultItemCard extends SearchResultItem {

    /**
     * 展示卡片列表的动作
     */
    private SearchResultQingCardVO card;

    public SearchResultQingCardVO getCard() {
        return card;
    }

    public void setCard(SearchResultQingCardVO card) {
        this.card = card;
    }
}
