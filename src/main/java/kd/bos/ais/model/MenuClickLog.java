/*
 * Records one menu click: the user, tenant and account, the app, menu and form, the source, the
 * click time, and the RequestContext to use when the log is saved. Every field is set on its own
 * through its setter. Nothing is filled in automatically, and nothing checks the fields for
 * consistency.
 */
package kd.bos.ais.model;

import kd.bos.context.RequestContext;

/**
 * 菜单点击日志
 */
public class MenuClickLog {

    /**
     * User id as a string; no check is made that it matches the tenant or account.
     */
    private String uid;

    private String tenantId;

    private String accountId;

    /**
     * Id of the app the menu belongs to.
     */
    private String appId;

    /**
     * 菜单对应的表单
     */
    private String formId;

    /**
     * Id of the clicked menu, held beside formId.
     */
    private String menuId;

    /**
     * 来源，见 {@link MenuClickLogType}
     */
    private String type;

    /**
     * 点击时间（毫秒）
     */
    private long ts;

    /**
     * 保存日志时使用的上下文
     */
    private RequestContext requestContext;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getMenuId() {
        return menuId;
    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }

    public String getType() {
        return type;
    }

    /**
     * Takes a plain string and does not check it against MenuClickLogType.
     */
    public void setType(String type) {
        this.type = type;
    }

    public long getTs() {
        return ts;
    }

    /**
     * Milliseconds; a primitive, so it reads 0 until set.
     */
    public void setTs(long ts) {
        this.ts = ts;
    }

    /**
     * Returns the context stored with the log, or null if none was set.
     */
    public RequestContext getRequestContext() {
        return requestContext;
    }

    public void setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }
}
