/*
 * Reads and writes rows of the searchable-entity configuration and keeps each row tied to a
 * data-sync configuration through DtsManager. upgrade creates a sync config for every row that
 * lacks one and writes its id back into dtsid. enable and rebuildIndex both set modifytime to now,
 * and rebuildIndex also zeroes lastsynctime, so the sync side sees a change newer than the last
 * sync and runs a full sync. The query helpers always filter by entity number. packEntityField and
 * unpackEntityField turn the comma-separated field string into an ordered set and back. Every
 * method is static and the constructor is private.
 */
package kd.bos.ais.core;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.ais.core.db.DtsManager;
import kd.bos.ais.core.db.SearchEntityConfigCache;
import kd.bos.ais.core.searcher.DtsESNLPMapper;
import kd.bos.ais.model.DtsConfigContext;
import kd.bos.ais.model.SynStatusEnum;
import kd.bos.ais.util.CollectionUtil;
import kd.bos.ais.util.OrmUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 可搜索实体配置（ais_entity_cfg）的读写。
 * 每个实体一行：entitynumber 实体编号，entityfield 可搜索字段（逗号分隔），enable 是否启用，
 * status 同步状态（SynStatusEnum），dtsid 对应的数据同步配置（data_sync_config）的id，
 * autoActivate 是否已自动启用，modifytime 修改时间，lastsynctime 最近一次同步到搜索库的时间（毫秒）。
 * 修改时间晚于最近同步时间时，数据同步要全量同步一次。
 */
public class EntityConfigProxy {

    private static Log log = LogFactory.getLog(EntityConfigProxy.class);

    /**
     * Entity name used by every ORM query in this class.
     */
    private static final String ENTITY_NAME = "ais_entity_cfg";
    private static final String FIELD_SEPARATOR = ",";
    /**
     * Column holding the last sync time in milliseconds. rebuildIndex resets it to 0 and
     * updateLastSyncTimeInDB overwrites it.
     */
    private static final String KEY_LAST_SYNC_TIME = "lastsynctime";

    /**
     * Private, so the class is used only through its static methods.
     */
    private EntityConfigProxy() {
    }

    /**
     * 升级：每个搜索实体配置都要有对应的数据同步配置，没有的补上，并回写dtsid
     */
    public static void upgrade() {
        // Any exception is logged as a warning and not rethrown, so a caller keeps going even if
        // the upgrade stops part way.
        try {
            String selectFields = String.join(",",
                    Arrays.asList("id", "dtsid", "entitynumber", "entityfield", "enable"));
            // Loads every configuration row; no filter is applied.
            DynamicObjectCollection cfgs = ORM.create().query(ENTITY_NAME, selectFields, new QFilter[0]);
            // With no rows there is nothing to backfill.
            if (CollectionUtil.isNullOrEmpty(cfgs)) {
                return;
            }
            List<String> entityNumbers = OrmUtil.getStringValue(cfgs, "entitynumber");
            // One batch lookup of the existing sync configs for all entity numbers. Rows are
            // matched against it in memory, so the database is not queried once per row.
            DynamicObjectCollection dtsList = DtsManager.query(entityNumbers.toArray(new String[0]), "id,entitynumber");

            List<DynamicObject> toUpdate = new ArrayList<>();
            for (DynamicObject cfg : cfgs) {
                String entityNumber = cfg.getString("entitynumber");
                DynamicObject dts = OrmUtil.findByProperty(dtsList, "entitynumber", entityNumber);
                // No sync config exists for this entity, so one is inserted from the row's fields
                // and enabled flag. It is also added to dtsList, so a later row with the same
                // entity number finds it and no second config is inserted.
                if (dts == null) {
                    dts = DtsManager.insert(entityNumber, cfg.getString("entityfield"), cfg.getBoolean("enable"), null);
                    dtsList.add(dts);
                    log.info(String.format("ais--补充实体%s的数据同步配置", entityNumber));
                }
                Object dtsId = dts.get("id");
                // Ids are compared by their string forms, so the stored type does not matter: a
                // dtsid of 123 and a sync id of 123 both give "123" and the row is left alone. A
                // null dtsid gives "null", which never matches, so that row gets the id. Only rows
                // whose dtsid actually changes are queued for saving.
                if (!String.valueOf(dtsId).equals(String.valueOf(cfg.get("dtsid")))) {
                    cfg.set("dtsid", dtsId);
                    toUpdate.add(cfg);
                }
            }
            // A single batch save for all changed rows; it is skipped when no row changed.
            if (!toUpdate.isEmpty()) {
                SaveServiceHelper.update(toUpdate.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            log.warn("ais--升级搜索实体配置遇到问题：" + e.getMessage(), e);
        }
    }

    /**
     * 把逗号分隔的字段串拆成字段集合（保持顺序、去掉空白和重复）；null返回空集合
     */
    public static Set<String> unpackEntityField(String entityField) {
        // LinkedHashSet keeps the first-seen order and drops duplicates. For example, " a, b ,a,,
        // c" yields [a, b, c].
        Set<String> result = new LinkedHashSet<>();
        if (entityField == null) {
            return result;
        }
        for (String s : entityField.split(FIELD_SEPARATOR)) {
            String field = s.trim();
            // Drops empty pieces from doubled, leading or blank separators.
            if (!field.isEmpty()) {
                result.add(field);
            }
        }
        return result;
    }

    /**
     * 把字段集合拼成逗号分隔的字段串
     */
    public static String packEntityField(Collection<String> fields) {
        // A null collection packs to an empty string, and unpackEntityField turns that string back
        // into an empty set.
        if (fields == null) {
            return "";
        }
        return String.join(FIELD_SEPARATOR, fields);
    }

    /**
     * 按实体编号查一个实体的配置，没有时返回null
     */
    public static DynamicObject queryByEntityNumber(String entityNumber, String selectFields) {
        DynamicObjectCollection doc = queryByEntityNumber(Collections.singletonList(entityNumber), selectFields, null);
        // Returns only the first row of the result when several rows share the number.
        return doc.isEmpty() ? null : doc.get(0);
    }

    /**
     * 按实体编号查配置，可再加过滤条件
     */
    public static DynamicObjectCollection queryByEntityNumber(Collection<String> entityNumbers, String selectFields,
                                                              QFilter[] filters) {
        List<QFilter> qFilters = new ArrayList<>();
        // The entity-number condition is always applied, and the caller's filters are added after
        // it. The input collection is copied into a new list for the QFilter.
        qFilters.add(new QFilter("entitynumber", "in", new ArrayList<>(entityNumbers)));
        if (filters != null) {
            qFilters.addAll(Arrays.asList(filters));
        }
        return ORM.create().query(ENTITY_NAME, selectFields, qFilters.toArray(new QFilter[0]));
    }

    /**
     * 启用/停用实体配置，并同步启用/停用其数据同步配置。
     * 修改时间更新为现在，所以启用后数据同步会全量同步一次。
     */
    public static void enable(DynamicObjectCollection doc, boolean enable) {
        if (CollectionUtil.isNullOrEmpty(doc)) {
            return;
        }
        // One timestamp for the whole batch, so every row gets the same modifytime.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        List<Object> dtsIds = new ArrayList<>(doc.size());
        for (DynamicObject e : doc) {
            e.set("enable", enable);
            e.set("modifytime", now);
            Object dtsId = e.get("dtsid");
            // Rows with a null dtsid, or one whose string form is "0", are left out of the
            // sync-config update.
            if (dtsId != null && !"0".equals(dtsId.toString())) {
                dtsIds.add(dtsId);
            }
        }
        // The configuration rows are saved first, and then the linked sync configs are switched to
        // the same enabled state.
        SaveServiceHelper.update(doc.toArray(new DynamicObject[0]));
        DtsManager.updateEnable(dtsIds.toArray(), enable);
        for (DynamicObject e : doc) {
            // An entity is cached as searchable only when it is being enabled and its status
            // equals DONE's number. Disabling marks every row as not searchable.
            boolean searchable = enable && SynStatusEnum.DONE.getNumber().equals(e.getString("status"));
            SearchEntityConfigCache.updateEntitySearchableCache(e.getString("entitynumber"), searchable);
        }
    }

    /**
     * 重建索引：清掉这些配置的最近同步时间并更新修改时间，数据同步据此把实体数据全量重新同步一次
     *
     * @param pks 实体配置的id
     */
    public static void rebuildIndex(Object[] pks) {
        // A null or empty id array does nothing.
        if (pks == null || pks.length == 0) {
            return;
        }
        String selectFields = String.join(",", Arrays.asList("id", "entitynumber", "modifytime", KEY_LAST_SYNC_TIME));
        DynamicObjectCollection doc = ORM.create().query(ENTITY_NAME, selectFields,
                new QFilter[]{new QFilter("id", "in", pks)});
        // Unknown ids match no rows, and then nothing is saved or logged.
        if (doc.isEmpty()) {
            return;
        }
        Timestamp now = new Timestamp(System.currentTimeMillis());
        for (DynamicObject e : doc) {
            // lastsynctime 0 together with modifytime now puts the modify time after the last
            // sync. Under the rule in the class comment, that makes the next sync a full one.
            e.set(KEY_LAST_SYNC_TIME, 0L);
            e.set("modifytime", now);
        }
        // Stamps the app cache with a change time before the rows are saved.
        DtsESNLPMapper.setConfigChange();
        SaveServiceHelper.update(doc.toArray(new DynamicObject[0]));
        log.info(String.format("ais--重建索引，实体：%s", OrmUtil.getStringValue(doc, "entitynumber")));
    }

    /**
     * 更新上下文（同一批还未保存的配置）里实体的最近同步时间；没有上下文时什么也不做
     */
    public static void updateLastSyncTimeInContext(DtsConfigContext ctx, String entityNumber, long ts) {
        // With a context, the time goes only into that in-memory context; nothing is written to
        // the database here.
        if (ctx == null) {
            return;
        }
        ctx.putLastSyncTime(entityNumber, ts);
    }

    /**
     * 更新数据库里实体配置的最近同步时间
     */
    public static void updateLastSyncTimeInDB(String entityNumber, long ts) {
        String selectFields = String.join(",", Arrays.asList("id", "entitynumber", KEY_LAST_SYNC_TIME));
        // Every row with this entity number gets the new time. When no row matches, nothing is
        // saved.
        DynamicObjectCollection doc = queryByEntityNumber(Collections.singletonList(entityNumber), selectFields, null);
        if (doc.isEmpty()) {
            return;
        }
        for (DynamicObject e : doc) {
            e.set(KEY_LAST_SYNC_TIME, ts);
        }
        SaveServiceHelper.update(doc.toArray(new DynamicObject[0]));
    }
}
