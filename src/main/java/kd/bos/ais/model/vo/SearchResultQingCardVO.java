/*
 * SearchAction that also carries how many Qing cards the list holds; size is 0 until it is set.
 */
package kd.bos.ais.model.vo;

import kd.bos.ais.model.SearchAction;

/**
 * 轻分析卡片列表的展示动作，带卡片数量
 *
 */
public class SearchResultQingCardVO extends SearchAction {

    /**
     * 卡片数量
     */
    private int size;

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
