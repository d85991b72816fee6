/*
 * Models one user-behaviour report whose fields mirror the snake_case keys of the report JSON in
 * the class comment. The getter and setter names keep the underscores, so JavaBeans-style property
 * names come out as tenant_id, dc_id, isvoice_input and so on, matching those keys. newDefault
 * fills the context-derived fields and stamps a time and a random event ID, leaving event_name and
 * var for the caller. var is typed as the empty CustData interface, which the three nested payload
 * classes implement, so any one of them can be attached through setVar.
 */
package kd.bos.ais.model;

import java.util.UUID;

import kd.bos.ais.util.CloudAppUtil;
import kd.bos.context.RequestContext;

/**
 * 用户行为上报数据
 * {"tenant_id":"租户ID","tenant_code":"租户编码","instance_number":"环境编码","dc_id":"数据中心ID","uid":"用户标识","time":13位时间戳,
 * "event_id":"事件ID","event_name":"事件名","var":{}}
 *
 */
public class UserBehavior {

    /**
     * cloudappid
     */
    private String tenant_id;
    /**
     * 生产环境租户名称
     */
    private String tenant_code;
    /**
     * 环境编码
     */
    private String instance_number;
    /**
     * 数据中心ID
     */
    private String dc_id;
    /**
     * 用户id
     */
    private String uid;
    /**
     * 当前时间毫秒数
     */
    private long time;
    /**
     * 事件ID
     */
    private String event_id;
    /**
     * 事件名
     */
    private String event_name;
    /**
     * 业务变量或特征
     */
    private CustData var;

    public String getTenant_id() {
        return tenant_id;
    }

    public void setTenant_id(String tenant_id) {
        this.tenant_id = tenant_id;
    }

    public String getTenant_code() {
        return tenant_code;
    }

    public void setTenant_code(String tenant_code) {
        this.tenant_code = tenant_code;
    }

    public String getInstance_number() {
        return instance_number;
    }

    public void setInstance_number(String instance_number) {
        this.instance_number = instance_number;
    }

    public String getDc_id() {
        return dc_id;
    }

    public void setDc_id(String dc_id) {
        this.dc_id = dc_id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Holds whatever setTime stored; newDefault stores System.currentTimeMillis(), so records
     * built there carry epoch milliseconds, the 13-digit form the class comment describes.
     */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getEvent_id() {
        return event_id;
    }

    public void setEvent_id(String event_id) {
        this.event_id = event_id;
    }

    public String getEvent_name() {
        return event_name;
    }

    public void setEvent_name(String event_name) {
        this.event_name = event_name;
    }

    public CustData getVar() {
        return var;
    }

    public void setVar(CustData var) {
        this.var = var;
    }


    /**
     * 获取上报的对象
     *
     * @param rc 上下文
     * @return 填充了默认字段的上报对象
     */
    public static UserBehavior newDefault(RequestContext rc) {
        // A fresh object is built on every call, so callers never share an instance and may change
        // any field freely.
        UserBehavior src = new UserBehavior();

        // 租户编码是产品云应用ID
        src.setTenant_id(CloudAppUtil.getTenantID());
        // rc is dereferenced here, so a null context throws NullPointerException before any
        // further field is filled.
        src.setTenant_code(rc.getTenantCode());
        // String.valueOf turns whatever getCurrUserId returns into text, so uid is always stored
        // as a string.
        src.setUid(String.valueOf(rc.getCurrUserId()));
        // dc_id is taken from the context's account ID rather than from CloudAppUtil.
        src.setDc_id(rc.getAccountId());
        // The time is captured when the default object is built, not when it is reported; a caller
        // that sends it later and needs the send time must call setTime again.
        src.setTime(System.currentTimeMillis());
        //环境编码
        src.setInstance_number(CloudAppUtil.getProdInstCode());

        //set默认的event-id
        src.setEvent_id(UUID.randomUUID().toString());

        // event_name and var are still null here; the caller sets the event name and attaches one
        // CustData payload before reporting.
        return src;
    }

    /**
     * A method-less marker type: its only job is to restrict var to the payload classes below, and
     * a new kind of payload only needs to implement it.
     */
    public static interface CustData {
    }

    /**
     * 输入行为
     */
    public static class InputBehavior implements CustData {
        /**
         * 用户输入的搜索关键字
         */
        private String keyword;
        /**
         * 输入框处于哪个搜索状态:Quick\Semantic
         */
        private String search_type;
        /**
         * 是否语音输入
         */
        private boolean isvoice_input;
        /**
         * 在按完回车键后还未完全出结果时是否有快捷搜索结果:true/false
         */
        private boolean hasquick_searchresult;
        /**
         * 在按完回车键后完全出结果时是否有智能搜索结果:true/false
         */
        private boolean hassemantic_searchresult;
        /**
         * 输入框搜索关键词所对应的业务表单是否有列表控制（过滤项1）
         */
        private boolean from_list_controller;
        /**
         * 消耗的时间，单位为毫秒，从第一次出现搜索结果到按下回车键
         */
        private int cost;

        public String getKeyword() {
            return keyword;
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        /**
         * Boolean flags that are never set stay false, so an unset flag reports the same as an
         * explicit false.
         */
        public boolean isIsvoice_input() {
            return isvoice_input;
        }

        public void setIsvoice_input(boolean isvoice_input) {
            this.isvoice_input = isvoice_input;
        }

        /**
         * Any string is accepted; nothing here limits the value to Quick or Semantic.
         */
        public String getSearch_type() {
            return search_type;
        }

        public void setSearch_type(String search_type) {
            this.search_type = search_type;
        }

        public boolean isHasquick_searchresult() {
            return hasquick_searchresult;
        }

        public void setHasquick_searchresult(boolean hasquick_searchresult) {
            this.hasquick_searchresult = hasquick_searchresult;
        }

        public boolean isHassemantic_searchresult() {
            return hassemantic_searchresult;
        }

        public void setHassemantic_searchresult(boolean hassemantic_searchresult) {
            this.hassemantic_searchresult = hassemantic_searchresult;
        }

        public boolean isFrom_list_controller() {
            return from_list_controller;
        }

        public void setFrom_list_controller(boolean from_list_controller) {
            this.from_list_controller = from_list_controller;
        }

        public int getCost() {
            return cost;
        }

        /**
         * cost is an int of milliseconds, so the largest value it can hold, 2147483647 ms, is
         * about 24.8 days; longer spans would need a wider type.
         */
        public void setCost(int cost) {
            this.cost = cost;
        }
    }

    /**
     * 搜索结果
     */
    public static class SearchResult implements CustData {
        /**
         * 用户输入的搜索关键字
         */
        private String keyword;
        /**
         * 输入框处于哪个搜索状态:Quick\Semantic
         */
        private String search_type;
        /**
         * 是否语音输入
         */
        private boolean isvoice_input;
        /**
         * 在按完回车键后完全出结果时是否有智能搜索结果:true/false
         */
        private boolean hassemantic_searchresult;

        /**
         * Carries a subset of InputBehavior's fields: keyword, search type, voice flag and
         * semantic-result flag, without the quick-result flag, list-control flag or cost.
         */
        public String getKeyword() {
            return keyword;
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        public String getSearch_type() {
            return search_type;
        }

        public void setSearch_type(String search_type) {
            this.search_type = search_type;
        }

        public boolean isIsvoice_input() {
            return isvoice_input;
        }

        public void setIsvoice_input(boolean isvoice_input) {
            this.isvoice_input = isvoice_input;
        }

        public boolean isHassemantic_searchresult() {
            return hassemantic_searchresult;
        }

        public void setHassemantic_searchresult(boolean hassemantic_searchresult) {
            this.hassemantic_searchresult = hassemantic_searchresult;
        }
    }

    /**
     * 快速搜索结果输入行为
     */
    public static class QuickResult implements CustData {
        /**
         * 用户输入的搜索关键字
         */
        private String keyword;
        /**
         * 输入框处于哪个搜索状态:Quick\Semantic
         */
        private String search_type;
        /**
         * 是否语音输入
         */
        private boolean isvoice_input;
        /**
         * 在按完回车键后完全出结果时是否有智能搜索结果:true/false
         */
        private boolean hassemantic_searchresult;
        /**
         * 是否来自历史记录
         */
        private boolean from_history;

        /**
         * Same four fields as SearchResult plus from_history, which marks whether the keyword was
         * picked from history.
         */
        public String getKeyword() {
            return keyword;
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        public String getSearch_type() {
            return search_type;
        }

        public void setSearch_type(String search_type) {
            this.search_type = search_type;
        }

        public boolean isIsvoice_input() {
            return isvoice_input;
        }

        public void setIsvoice_input(boolean isvoice_input) {
            this.isvoice_input = isvoice_input;
        }

        public boolean isHassemantic_searchresult() {
            return hassemantic_searchresult;
        }

        public void setHassemantic_searchresult(boolean hassemantic_searchresult) {
            this.hassemantic_searchresult = hassemantic_searchresult;
        }

        public boolean isFrom_history() {
            return from_history;
        }

        public void setFrom_history(boolean from_history) {
            this.from_history = from_history;
        }
    }
}
