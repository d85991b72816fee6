/*
 * Adds entries from T_QING_PUBLISH to the same AppMenu entity, read through the main database
 * route instead of the metadata route. Rows come from published items inner-joined to their
 * app-menu links with ftype '0'. Each row is tagged QING and given a fixed locale and a fixed form
 * number. getTotal returns Integer.MAX_VALUE rather than counting, so the total sets no bound on
 * how many pages are requested, and lastSyncTime is not used.
 */
package kd.bos.ais.core.sync;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.ais.model.SearchTypeEnum;
import kd.bos.ais.model.searcher.AppMenuTypeEnum;
import kd.bos.ais.model.searcher.SearcherConstant;
import kd.bos.ais.util.EsUtil;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AppMenuQingDataCollector implements IDataCollector {
    private static Log log = LogFactory.getLog(AppMenuQingDataCollector.class);

    @Override
    public String getEntityNumber() {
        return SearchTypeEnum.AppMenu.getNumber();
    }

    @Override
    public int getTotal(long lastSyncTime) {
        return Integer.MAX_VALUE;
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
        // Every row is stored as zh_CN, the value Locale.CHINA.toString() returns, because the
        // query reads no locale column.
        final String localeid = Locale.CHINA.toString();
        final String type = AppMenuTypeEnum.QING.getType();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT TOP ").append(size).append(',').append(offset).append( ' ');
        sql.append("p.FID as FID,");
        sql.append("p.FNAME as FNAME,");
        sql.append("am.FAPPNUMBER as FAPPNUMBER ");
        // The inner join keeps only published items linked to a menu; an item linked to several
        // menus yields several rows with the same FID and so the same pkid.
        sql.append("FROM T_QING_PUBLISH p inner join T_QING_PUB_APP_MENU am ");
        sql.append("on p.fid=am.fpublishId ");
        sql.append("where ftype='0' ");
        // A fixed order keeps the pages apart.
        sql.append("ORDER BY am.FID");

        ResultSetHandler<List<Map<String, Object>>> action = new ResultSetHandler<List<Map<String, Object>>>() {
            @Override
            public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                int n = rs.getRow();
                List<Map<String, Object>> menus = new ArrayList<>(n);
                while (rs.next()) {
                    Map<String, Object> menu = new HashMap<>(9);
                    menu.put("type", type);
                    menu.put("pkid", rs.getString("FID"));
                    menu.put("name", EsUtil.toLowcase(rs.getString("FNAME")));
                    menu.put("localeid", localeid);
                    menu.put("appNumber", rs.getString("FAPPNUMBER"));
                    // All rows share one constant form number instead of a resolved form.
                    menu.put("formNumber", SearcherConstant.QING_APP_MENU_FORM_ID);
                    menus.add(menu);
                }
                return menus;
            }
        };
        // Uses the main route, unlike the metadata route the other collectors query.
        List<Map<String, Object>> result = DB.query(DBRoute.main, sql.toString(), null, action);
        log.info(String.format("数据库查询轻分析发布的应用菜单，耗时：%s毫秒", System.currentTimeMillis() - startTime));
        return result;
    }

    @Override
    public List<String> getToDeleteDataPkid(List<String> pkidList) {
        // No deletions are reported.
        return new ArrayList<String>(0);
    }
}
