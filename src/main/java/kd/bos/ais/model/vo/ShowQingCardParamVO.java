/*
 * Front-end request to show one Qing card, giving the session component Id and the page cache key
 * of the card's parameters.
 */
package kd.bos.ais.model.vo;

/**
 * 前端传入的展示轻分析卡片参数
 *
 */
public class ShowQingCardParamVO {

    /**
     * 会话组件Id
     */
    private String id;

    /**
     * 卡片参数在页面缓存中的key
     */
    private String param;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }
}
