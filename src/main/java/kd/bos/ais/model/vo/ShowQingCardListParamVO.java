/*
 * Front-end request to show a list of Qing cards: one component Id per card, plus the page cache
 * key under which the card parameters are stored. The order of domIdList must match the order of
 * the cached list.
 */
package kd.bos.ais.model.vo;

import java.util.List;

/**
 * 前端传入的展示轻分析卡片列表参数
 *
 */
public class ShowQingCardListParamVO {

    /**
     * 各卡片的会话组件Id，与缓存中的卡片参数按下标对应
     */
    private List<String> domIdList;

    /**
     * 卡片参数列表在页面缓存中的key
     */
    private String args;

    public List<String> getDomIdList() {
        return domIdList;
    }

    public void setDomIdList(List<String> domIdList) {
        this.domIdList = domIdList;
    }

    public String getArgs() {
        return args;
    }

    public void setArgs(String args) {
        this.args = args;
    }
}
