/*
 * One action shown on a search result: an action code, the caption, the arguments and the id of
 * the component showing the result.
 */
package kd.bos.ais.model;

/**
 * 搜索结果上的动作，点击后前端以key（见 {@link SearchActionEnum}）和args回调
 */
public class SearchAction {

    /**
     * 动作编码
     */
    private String key;

    /**
     * 显示的文字
     */
    private String caption;

    /**
     * 动作参数，通常是页面缓存中参数的key
     */
    private Object args;

    /**
     * 展示结果的组件id
     */
    private String domId;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * Typed as Object, so args may hold any value; what it holds depends on the action code.
     */
    public Object getArgs() {
        return args;
    }

    public void setArgs(Object args) {
        this.args = args;
    }

    public String getDomId() {
        return domId;
    }

    public void setDomId(String domId) {
        this.domId = domId;
    }
}
