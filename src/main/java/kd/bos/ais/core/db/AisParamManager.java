/*
 * Reads and inserts rows of the t_ais_param key/value table on the "sys" database route, with an
 * optional per-session in-memory cache in front of lookups.
 */
package kd.bos.ais.core.db;

import java.sql.Timestamp;

import kd.bos.ais.model.AisParam;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

/**
 * 此类用于给予数据库操作参数表
 */
public class AisParamManager {

    private AisParamManager(){

    }

    /**
     * 获取此会话的参数
     */
    public static AisParam getByKeyWithSessionCache(String key){
        // The cache key joins the parameter key and the global session id, e.g. key "mode" in
        // session S gives "ais.param.mode.S", so a value read once is reused within that session's
        // local cache.
        LocalMemoryCache cache = CacheManager.get().getLocalCacheForSession();
        String cacheKey = String.format("ais.param.%s.%s",key, RequestContext.get().getGlobalSessionId());
        AisParam v = (AisParam) cache.get(cacheKey);
        if(v != null){
            return v;
        }

        v = getByKey(key);
        cache.put(cacheKey,v);
        return v;
    }

    /**
     * 获取参数
     */
    public static AisParam getByKey(String key){
        String sql = "SELECT fid, fkey, fvalue, fmodifytime FROM t_ais_param WHERE fkey=?";
        return DB.query(DBRoute.of("sys"), sql, new Object[]{key}, parseResult());
    }

    private static ResultSetHandler<AisParam> parseResult(){
        return rs -> {
            // Only the first matching row is read; no row yields null.
            if (!rs.next()){
                return null;
            }

            AisParam result = new AisParam();
            result.setId(rs.getLong("fid"));
            result.setKey(rs.getString("fkey"));
            result.setValue(rs.getString("fvalue"));
            result.setModifyTime(rs.getTimestamp("fmodifytime"));

            return result;
        };
    }

    public static long insert(String key,String value){
        // The id is generated for the table before the insert, the modify time is the current
        // time, and that id is returned.
        long id = DB.genLongId("t_ais_param");
        String sql = "insert into t_ais_param (fid, fkey, fvalue, fmodifytime) values (?,?,?,?)";
        DB.execute(DBRoute.of("sys"), sql, new Object[]{id,key,value,new Timestamp(System.currentTimeMillis())});
        return id;
    }

}
