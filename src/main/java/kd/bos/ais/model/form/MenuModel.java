/*
 * List menu linked to an entity, recording the menu name and Id, the bill form Id, the owning
 * app's Fid, code and name, and the cloud name. All fields are Strings and any of them may be
 * null. The class implements Serializable but declares no serialVersionUID, so adding, removing or
 * retyping fields changes the computed serial form, and copies serialized before such a change
 * stop loading.
 */
package kd.bos.ais.model.form;

import java.io.Serializable;

/**
 * 实体对应的列表菜单
 */
public class MenuModel implements Serializable {

    /**
     * 菜单名称
     */
    private String name;

    /**
     * 菜单Id
     */
    private String menuId;

    /**
     * 表单Id
     */
    private String billFormId;

    /**
     * 应用Fid
     */
    private String appFid;

    /**
     * 应用编码
     */
    private String appNumber;

    /**
     * 应用名称
     */
    private String appName;

    /**
     * 云名称
     */
    private String cloudName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMenuId() {
        return menuId;
    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getAppFid() {
        return appFid;
    }

    public void setAppFid(String appFid) {
        this.appFid = appFid;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }
}
