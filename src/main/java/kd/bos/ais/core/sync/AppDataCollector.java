/*
 * Feeds the App search entity into an index sync. getTotal counts rows of the app runtime table
 * left-joined to its localized names. getToSaveData pages through the same join in fixed order and
 * turns each row into a map keyed by "pkid". lastSyncTime is not used, so each run reads every row
 * again, and getToDeleteDataPkid reports no ids to remove.
 */
package kd.bos.ais.core.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ais.model.SearchTypeEnum;
import kd.bos.ais.util.EsUtil;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 应用数据收集器
 */
public class AppDataCollector implements IDataCollector {
    private static Log log = LogFactory.getLog(AppDataCollector.class);

    @Override
    public String getEntityNumber() {
        return SearchTypeEnum.App.getNumber();
    }

    @Override
    public int getTotal(long lastSyncTime) {
        long startTime = System.currentTimeMillis();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT count(1) ");
        sql.append("FROM T_META_APPRUNTIME app ");
        sql.append("LEFT JOIN T_META_APPRUNTIME_L appl ON app.FAPPID=appl.FAPPID  ");
        int result = DB.query(DBRoute.meta, sql.toString(), null, rs -> {
            if (rs.next()) {
                return rs.getInt(1);
            }
            // An empty result set counts as zero.
            return 0;
        });
        log.info(String.format("数据库查询应用总数，耗时：%s毫秒", System.currentTimeMillis() - startTime));
        return result;
    }

    @Override
    public EsPrepareData getToSaveData(long lastSyncTime, int offset, int size) {
        EsPrepareData data = new EsPrepareData();
        data.setEntityName(getEntityNumber());
        // Names the map key that holds each document's id; queryApp fills that key from FID.
        data.setIdKey("pkid");
        data.setRowData(this.queryApp(offset, size));
        return data;
    }

    private List<Map<String, Object>> queryApp(int offset, int size) {
        long startTime = System.currentTimeMillis();
        StringBuilder sql = new StringBuilder();
        // Builds a TOP clause with the page size first and the offset second; size 500 and offset
        // 1000 produce "SELECT TOP 500,1000 ".
        sql.append("SELECT TOP ").append(size).append(',').append(offset).append(' ');
        sql.append("app.FAPPID as FAPPID,");
        sql.append("app.FID as FID,");
        sql.append("appl.FNAME as FNAME,");
        sql.append("appl.FDESCRIPTION as FDESCRIPTION,");
        sql.append("appl.FLOCALEID as FLOCALEID,");
        sql.append("app.FCLOUDID as FCLOUDID ");
        sql.append("FROM T_META_APPRUNTIME app ");
        sql.append("LEFT JOIN T_META_APPRUNTIME_L appl ON app.FAPPID=appl.FAPPID  ");
        // A fixed order keeps the pages apart.
        sql.append("ORDER BY app.FID, appl.FPKID");

        ResultSetHandler<List<Map<String, Object>>> action = rs -> {
            // getRow() before the first next() only sizes the list; rows are added as they are
            // read.
            List<Map<String, Object>> apps = new ArrayList<>(rs.getRow());
            while (rs.next()) {
                String fid = rs.getString("FID");
                String appId = rs.getString("FAPPID");
                String cloudId = rs.getString("FCLOUDID");
                Map<String, Object> app = new HashMap<>();
                // Localized rows of one app repeat the same FID, so they share a pkid value.
                app.put("pkid", fid);
                app.put("appNumber", appId);
                app.put("name", EsUtil.toLowcase(rs.getString("FNAME")));
                app.put("localeid", rs.getString("FLOCALEID"));
                app.put("desc", EsUtil.toLowcase(rs.getString("FDESCRIPTION")));
                app.put("cloudFid", cloudId);
                apps.add(app);
            }
            return apps;
        };
        List<Map<String, Object>> result = DB.query(DBRoute.meta, sql.toString(), null, action);
        log.info(String.format("数据库查询应用，耗时：%s毫秒", System.currentTimeMillis() - startTime));
        return result;
    }

    @Override
    public List<String> getToDeleteDataPkid(List<String> pkidList) {
        return new ArrayList<>(0);
    }
}
