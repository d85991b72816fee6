/*
 * Feeds the AppMenu search entity from the menu runtime table joined to its localized names,
 * keeping only menus with a form id and a name. getTotal and queryAppMenu share the same FROM and
 * WHERE, so the count matches the rows that paging walks through. Each row becomes a DEV-typed map
 * whose formNumber MenuCache resolves from the form id and the menu params. lastSyncTime is
 * ignored, and getToDeleteDataPkid returns null rather than a list.
 */
package kd.bos.ais.core.sync;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ais.core.db.MenuCache;
import kd.bos.ais.model.SearchTypeEnum;
import kd.bos.ais.model.searcher.AppMenuTypeEnum;
import kd.bos.ais.util.EsUtil;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 应用菜单数据收集器
 */
public class AppMenuDataCollector implements IDataCollector {
    private static Log log = LogFactory.getLog(AppMenuDataCollector.class);

    @Override
    public String getEntityNumber() {
        return SearchTypeEnum.AppMenu.getNumber();
    }

    /**
     * Must use the same filter as queryAppMenu for paging to line up.
     */
    @Override
    public int getTotal(long lastSyncTime) {
        long startTime = System.currentTimeMillis();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT count(1) ");
        sql.append("FROM T_META_MENURUNTIME menu ");
        sql.append("LEFT JOIN T_META_MENURUNTIME_L menul ON menu.FID=menul.FID ");
        // The condition on menul.FNAME also drops menus with no localized row, since a NULL name
        // fails the comparison; the left join therefore keeps only named menus.
        sql.append("where menu.FFORMID <> ' ' AND menul.FNAME <> ' ' ");

        ResultSetHandler<Integer> action = new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    return rs.getInt(1);
                }
                // No row yields zero.
                return 0;
            }
        };
        int result = DB.query(DBRoute.meta, sql.toString(), null, action);
        log.info(String.format("数据库查询应用菜单总数，耗时：%s毫秒", System.currentTimeMillis() - startTime));
        return result;
    }

    @Override
    public EsPrepareData getToSaveData(long lastSyncTime, int offset, int size) {
        EsPrepareData data = new EsPrepareData();
        data.setEntityName(getEntityNumber());
        data.setIdKey("pkid");
        data.setRowData(this.queryAppMenu(offset, size));
        return data;
    }

    private List<Map<String, Object>> queryAppMenu(int offset, int size) {
        long startTime = System.currentTimeMillis();
        // DEV marks menus from this table apart from the QING menus that AppMenuQingDataCollector
        // writes under the same entity number.
        final String type = AppMenuTypeEnum.DEV.getType();
        StringBuilder sql = new StringBuilder();
        // Page size comes first, then the offset, as in the app query.
        sql.append("SELECT TOP ").append(size).append(',').append(offset).append( ' ');
        sql.append("menu.FID as FID,");
        sql.append("menu.FAPPID as FAPPNUMBER,");
        sql.append("menu.FFORMID as FFORMID,");
        sql.append("menu.FPARAMS as FPARAMS,");
        sql.append("menul.FNAME as FNAME,");
        sql.append("menul.FLOCALEID as FLOCALEID ");
        sql.append("FROM T_META_MENURUNTIME menu ");
        sql.append("LEFT JOIN T_META_MENURUNTIME_L menul ON menu.FID=menul.FID ");
        sql.append("where menu.FFORMID <> ' ' AND menul.FNAME <> ' ' ");
        // A fixed order keeps the pages apart.
        sql.append("ORDER BY menu.FID, menul.FPKID");

        ResultSetHandler<List<Map<String, Object>>> action = new ResultSetHandler<List<Map<String, Object>>>() {
            @Override
            public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                // Only a capacity hint; the list grows as rows are read.
                int n = rs.getRow();
                List<Map<String, Object>> menus = new ArrayList<>(n);
                while (rs.next()) {
                    // Initial capacity 9 holds the six keys without resizing.
                    Map<String, Object> menu = new HashMap<>(9);
                    menu.put("type", type);
                    menu.put("pkid", rs.getString("FID"));
                    menu.put("name", EsUtil.toLowcase(rs.getString("FNAME")));
                    menu.put("localeid", rs.getString("FLOCALEID"));
                    menu.put("appNumber", rs.getString("FAPPNUMBER"));
                    // formNumber is not the raw FFORMID: MenuCache derives it from FFORMID
                    // together with FPARAMS.
                    String formId = MenuCache.getBillFormId(rs.getString("FFORMID"), rs.getString("FPARAMS"));
                    menu.put("formNumber", formId);
                    menus.add(menu);
                }
                return menus;
            }
        };
        List<Map<String, Object>> result = DB.query(DBRoute.meta, sql.toString(), null, action);
        log.info(String.format("数据库查询应用菜单，耗时：%s毫秒", System.currentTimeMillis() - startTime));
        return result;
    }

    @Override
    public List<String> getToDeleteDataPkid(List<String> pkidList) {
        return null;
    }
}
