/*
 * Bound from the front end's JSON search request. It holds the search text, the chosen search
 * type, a timestamp and search id, and flags for partial update, correction and debug logging. Two
 * more fields hold the semantic-search state: whether results exist and the parse result.
 */
package kd.bos.ais.model;

/**
 * 搜索请求，由前端以JSON传入
 */
public class SearchRequest {

    /**
     * 搜索词
     */
    private String text;

    /**
     * 选择的搜索类型，如 All、App、AppMenu 或表单编码
     */
    private String type;

    /**
     * 请求时间戳，原样返回给前端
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

    /**
     * 无结果时是否纠错后重新搜索
     */
    private boolean toCorrect;

    /**
     * 是否记录更详细的日志
     */
    private boolean debug;

    /**
     * 是否有语义搜索的结果，null表示还未判断
     */
    private Boolean semanticSearch;

    /**
     * 语义解析的结果
     */
    private BillSearchParam nluParam;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * A primitive long, so it defaults to 0 when not set.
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
     * The three boolean flags are primitives and default to false.
     */
    public boolean isPartUpdate() {
        return partUpdate;
    }

    public void setPartUpdate(boolean partUpdate) {
        this.partUpdate = partUpdate;
    }

    public boolean isToCorrect() {
        return toCorrect;
    }

    public void setToCorrect(boolean toCorrect) {
        this.toCorrect = toCorrect;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * The boxed Boolean gives three states: null means not yet decided, and true or false means
     * decided. Test for null before unboxing, or a NullPointerException follows.
     */
    public Boolean getSemanticSearch() {
        return semanticSearch;
    }

    public void setSemanticSearch(Boolean semanticSearch) {
        this.semanticSearch = semanticSearch;
    }

    /**
     * Null until a parse result is set.
     */
    public BillSearchParam getNluParam() {
        return nluParam;
    }

    public void setNluParam(BillSearchParam nluParam) {
        this.nluParam = nluParam;
    }
}
