/*
 * Gathers what a list-display action needs: the session component ID, a BillSearchParam describing
 * the query, and optionally a MenuModel aggregating side-panel filters. Instances are filled
 * through the constructors or setters, and toString returns the JSON produced by
 * SerializationUtils.
 */
package kd.bos.ais.model.action;

import kd.bos.ais.model.BillSearchParam;
import kd.bos.ais.model.form.MenuModel;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 执行aquery，根据查询结果展示查询列表
 */
public class ShowBillListByFilterParam {

    /**
     * 会话组件Id
     */
    private String domId;

    /**
     * 查询参数
     */
    private BillSearchParam billSearchParam;

    /**
     * 侧边栏过滤条件聚合
     */
    private MenuModel menuModel;

    /**
     * Leaves all three fields null; they must be filled through the setters.
     */
    public ShowBillListByFilterParam() {
    }

    /**
     * @param domId            会话组件Id
     * @param billSearchParam  查询参数
     */
    public ShowBillListByFilterParam(String domId, BillSearchParam billSearchParam) {
        // The two-argument form leaves menuModel null, so any consumer must handle a missing
        // side-panel filter model.
        this.domId = domId;
        this.billSearchParam = billSearchParam;
    }

    /**
     * @param domId            会话组件Id
     * @param billSearchParam  查询参数
     * @param menuModel        菜单配置
     */
    public ShowBillListByFilterParam(String domId, BillSearchParam billSearchParam, MenuModel menuModel) {
        this.domId = domId;
        this.billSearchParam = billSearchParam;
        this.menuModel = menuModel;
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

    public BillSearchParam getBillSearchParam() {
        return billSearchParam;
    }

    public void setBillSearchParam(BillSearchParam billSearchParam) {
        this.billSearchParam = billSearchParam;
    }

    /**
     * Null unless the three-argument constructor or setMenuModel supplied a model.
     */
    public MenuModel getMenuModel() {
        return menuModel;
    }

    public void setMenuModel(MenuModel menuModel) {
        this.menuModel = menuModel;
    }
}
