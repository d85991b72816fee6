/*
 * Pairs a session component ID with a free-form config string for showing a card; toString renders
 * both as JSON through SerializationUtils.
 */
package kd.bos.ais.model.action;

import kd.bos.dataentity.serialization.SerializationUtils;

public class ShowQingCardParam {
    /**
     * 会话组件Id
     */
    private String domId;

    /**
     * 其他数据
     */
    private String config;

    public ShowQingCardParam() {
    }

    /**
     * @param domId  会话组件Id
     * @param config 其他数据
     */
    public ShowQingCardParam(String domId, String config) {
        // config is kept as an opaque string; nothing here parses or checks it.
        this.domId = domId;
        this.config = config;
    }

    @Override
    public String toString() {
        return SerializationUtils.toJsonString(this);
    }

    public String getDomId() {
        return domId;
    }

    public void setDomId(String domId) {
        this.domId = domId;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
