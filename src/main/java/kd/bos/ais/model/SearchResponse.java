/*
 * One area of data sent to the front end. It carries the area key and its data, plus the search
 * text, timestamp, search id and partial-update flag of the request it answers.
 */
package kd.bos.ais.model;

/**
 * 返回给前端的一个区域的数据，key为区域名称，出错时为 "error"
 */
public class SearchResponse {

    /**
     * 区域名称
     */
    private String key;

    /**
     * 区域数据
     */
    private Object data;

    /**
     * 搜索词
     */
    private String input;

    /**
     * 请求时间戳
     */
    private long ts;

    /**
     * 本次搜索的id
     */
    private String searchId;

    /**
     * 是否只更新部分结果
     */
    private boolean partUpdate;

    public SearchResponse() {
    }

    /**
     * Sets only key and data. input, ts, searchId and partUpdate keep their defaults (null, 0,
     * null and false) until set.
     */
    public SearchResponse(String key, Object data) {
        this.key = key;
        this.data = data;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Typed as Object, so each area can carry its own data shape.
     */
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    /**
     * A primitive long; it reads 0 unless copied from the request.
     */
    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public String getSearchId() {
        return searchId;
    }

    public void setSearchId(String searchId) {
        this.searchId = searchId;
    }

    /**
     * Defaults to false when never set.
     */
    public boolean isPartUpdate() {
        return partUpdate;
    }

    public void setPartUpdate(boolean partUpdate) {
        this.partUpdate = partUpdate;
    }
}
