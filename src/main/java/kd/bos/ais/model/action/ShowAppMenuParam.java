/*
 * Parameters sent to open an application menu: a combined Id, a menu type, an app code, a menu Id
 * and name, and, for Qing analysis menus, a form parameter string and a separate Qing menu Id. It
 * is a plain mutable holder in which no setter checks or derives anything, so every field stays
 * null until it is set.
 */
package kd.bos.ais.model.action;

/**
 * 打开应用菜单的参数
 */
public class ShowAppMenuParam {

    /**
     * 标识（表单Id + 菜单Id）
     */
    private String id;

    /**
     * 菜单类型
     */
    private String type;

    /**
     * 应用编码
     */
    private String appId;

    /**
     * 菜单Id
     */
    private String menuId;

    /**
     * 菜单名称
     */
    private String menuName;

    /**
     * 轻分析菜单的表单参数
     */
    private String formParam;

    /**
     * 轻分析菜单Id
     */
    private String qingMenuId;

    /**
     * The id is meant to combine the form Id and the menu Id, but nothing here builds it, so code
     * that sets menuId must also keep id consistent with it.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMenuId() {
        return menuId;
    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }

    public String getMenuName() {
        return menuName;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public String getFormParam() {
        return formParam;
    }

    public void setFormParam(String formParam) {
        this.formParam = formParam;
    }

    public String getQingMenuId() {
        return qingMenuId;
    }

    public void setQingMenuId(String qingMenuId) {
        this.qingMenuId = qingMenuId;
    }
}
