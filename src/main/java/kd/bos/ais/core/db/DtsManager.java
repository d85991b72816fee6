/*
 * Creates, updates, enables, queries and deletes data-sync configuration rows that send entity
 * fields to the fulltext destination under the AIS business type. Field lists are first reduced to
 * top-level properties, with each reference path replaced by its base field. Reads can be served
 * from a DtsConfigContext before falling back to the database. Each insert, update, enable and
 * delete method calls DtsESNLPMapper.setConfigChange before writing. An enabled update also moves
 * the entity's last sync time to now, but only when the entity had no fields before or keeps a
 * subset of them.
 */
package kd.bos.ais.core.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.ais.core.EntityConfigProxy;
import kd.bos.ais.core.searcher.DtsESNLPMapper;
import kd.bos.ais.model.DtsConfigContext;
import kd.bos.ais.util.CollectionUtil;
import kd.bos.ais.util.DtsUtil;
import kd.bos.ais.util.OrmUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据同步配置管理,增删改查。
 */
public class DtsManager {

    /**
     * The mapping rule and destination type are stamped on every row created here, and upgrade
     * uses them to pick the rows it retags.
     */
    private static final String MAPPING_RULE = "portal";
    private static final String DESTINATION_TYPE = "fulltext";

    private static Log log = LogFactory.getLog(EntityConfigProxy.class);
    /**
     * Guards upgrade so that it runs at most once per loaded class, even across threads.
     */
    private static AtomicBoolean hasUpgrade = new AtomicBoolean(false);

    /**
     * 调用ais升级时，升级es的业务类型
     */
    public static void upgrade() {
        try {
            // 防止多次升级
            if (!hasUpgrade.compareAndSet(false, true)) {
                return;
            }
            MainEntityType entityType;
            try {
                // Without the config entity's metadata there is no table alias or route, so the
                // upgrade stops after logging.
                entityType = EntityMetadataCache.getDataEntityType(DtsUtil.getDtsConfigEntityName());
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
                return;
            }
            String dbRouteKey = entityType.getDBRouteKey();
            DBRoute dbRoute = DBRoute.of(dbRouteKey);
            StringBuilder sql = new StringBuilder();

            // Column names are the property names prefixed with f, giving UPDATE alias SET
            // fbusinesstype=? where fmappingrule=? and fdestinationtype=?. This moves all
            // portal/fulltext rows to the AIS business type.
            sql.append("UPDATE ").append(entityType.getAlias());
            sql.append(" SET f").append("businesstype").append("=?");
            sql.append(" where f").append("mappingrule").append("=?");
            sql.append(" and f").append("destinationtype").append("=?");

            DB.execute(dbRoute, sql.toString(),
                    new Object[]{DtsUtil.getAisBusinessType(), MAPPING_RULE, DESTINATION_TYPE});
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
        }
    }

    /**
     * Generates a new id and inserts without checking whether the entity already has a row.
     */
    public static DynamicObject justInsert(String entityNumber, String fields, boolean enable){
        ORM orm = ORM.create();
        long id = orm.genLongId("data_sync_config");
        return justInsert(id,entityNumber, fields, enable);
    }

    public static DynamicObject justInsert(long id,String entityNumber, String fields, boolean enable){
        // E.g. fields customer.name and customer.number are stored as a single customer field.
        fields = toDtsSupportField(fields);
        DynamicObject dynamicObject = createDtsDO(id,entityNumber, fields, enable);
        DtsESNLPMapper.setConfigChange();
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return dynamicObject;
    }

    /**
     * Saves already-built rows as given; unlike the other overloads, their fields are not reduced
     * here. An empty list also skips the change flag.
     */
    public static void justInsert(List<DynamicObject> toInsertDts) {
        if (toInsertDts.isEmpty()){
            return;
        }

        DtsESNLPMapper.setConfigChange();
        SaveServiceHelper.save(toInsertDts.toArray(new DynamicObject[toInsertDts.size()]));
    }

    /**
     * 向数据库插入数据
     */
    public static DynamicObject insert(String entityNumber, String fields, boolean enable, DtsConfigContext ctx) {
        fields = toDtsSupportField(fields);

        ORM orm = ORM.create();
        long id = orm.genLongId("data_sync_config");

        DynamicObject dynamicObject = createDtsDO(id,entityNumber, fields, enable);
        // Goes through the batch insert, so an entity that already has a row is updated instead.
        // The returned object may then be that stored row rather than the new one.
        List<DynamicObject> list = insert(Collections.singletonList(dynamicObject), ctx);
        return list.get(0);
    }

    /**
     * 向数据库中插入数据交互保存是否启用数据同步，字段
     */
    public static List<DynamicObject> insert(List<DynamicObject> list, DtsConfigContext ctx) {
        //将实体字段变为ES支持的字段，部分字段类型不支持
        toDtsSupportField(list);
        // Rows waiting in the context to be added get the same field reduction.
        if (ctx != null) {
            toDtsSupportField(ctx.getToAddDtsList());
        }

        List<String> entityNumbers = OrmUtil.getStringValue(list,"entitynumber");
        String selectFields = String.join(",", Arrays.asList(
                "id",
                "entitynumber",
                "entityfields"
        ));

        // Existing rows are looked up by entity number, first in the context and then in the
        // database, selecting only id, entity number and fields.
        List<DynamicObject> existedList = query(entityNumbers.toArray(new String[0]), selectFields, ctx);
        // When no entity has a stored row yet, the whole list is saved as new rows.
        if (CollectionUtil.isNullOrEmpty(existedList)) {
            DtsESNLPMapper.setConfigChange();
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
            return list;
        }

        List<DynamicObject> saveList = new ArrayList<>(list.size());
        List<DynamicObject> toInsertList = new ArrayList<>(list.size());

        for (DynamicObject e : list) {
            String entityNumber = e.getString("entitynumber");
            // An entity that is already configured keeps its stored row and id and takes the new
            // enable flag and fields. Otherwise the new row is queued for insertion.
            DynamicObject existed = OrmUtil.findByProperty(existedList, "entitynumber", entityNumber);
            if (existed != null) {
                boolean newEnable = e.getBoolean("enable");
                String newEntityField = e.getString("entityfields");
                //当修改的配置仅仅是减少字段，则可以将最近一次的更新时间更新到数据库和上下文中
                //否则需要全量更新一次
                updateCfgSyncTime(existed, newEntityField,newEnable,ctx);
                // The sync-time check has to read the stored fields before these lines overwrite
                // them.
                existed.set("enable", newEnable);
                existed.set("entityfields", newEntityField);

                saveList.add(existed);
            } else {
                toInsertList.add(e);
                saveList.add(e);
            }
        }

        DtsESNLPMapper.setConfigChange();
        // All matched stored rows are updated, then only the new ones are saved. The returned list
        // follows input order and mixes stored rows with new ones.
        SaveServiceHelper.update(existedList.toArray(new DynamicObject[0]));
        if (!CollectionUtil.isNullOrEmpty(toInsertList)) {
            SaveServiceHelper.save(toInsertList.toArray(new DynamicObject[0]));
        }
        return saveList;
    }

    /**
     * Moves the last sync time to now, in both the context and the database, only when the entity
     * is enabled and either had no fields before or keeps a subset of them. E.g. old a,b,c and new
     * a,b updates it, while new a,d leaves it unchanged.
     */
    private static void updateCfgSyncTime(DynamicObject existed, String newEntityField,
                                           boolean newEnable,DtsConfigContext ctx) {
        if (!newEnable) {
            return;
        }
        String oldEntityField = existed.getString("entityfields");
        Object entityObj = existed.get("entitynumber");

        // The entity number may come back as a loaded reference object, whose number property is
        // used, or as a plain string.
        String entityNumber = entityObj instanceof DynamicObject ?
                ((DynamicObject) entityObj).getString("number") : (String) entityObj;

        if (oldEntityField == null || oldEntityField.trim().isEmpty()){
            long ts = System.currentTimeMillis();
            EntityConfigProxy.updateLastSyncTimeInContext(ctx,entityNumber,ts);
            EntityConfigProxy.updateLastSyncTimeInDB(entityNumber,ts);
            return;
        }
        
        Set<String> oldEntityFieldSet = EntityConfigProxy.unpackEntityField(oldEntityField);
        Set<String> newEntityFieldSet = EntityConfigProxy.unpackEntityField(newEntityField);

        if (oldEntityFieldSet.containsAll(newEntityFieldSet)) {
            long ts = System.currentTimeMillis();
            EntityConfigProxy.updateLastSyncTimeInContext(ctx,entityNumber,ts);
            EntityConfigProxy.updateLastSyncTimeInDB(entityNumber,ts);
        }
    }

    /**
     * 新建一个dts动态实体
     */
    public static DynamicObject createDtsDO(Object id,String entityNumber, String fields, boolean enable) {
        // Rows start with an empty timing sequence, the default region and the AIS business type;
        // nothing is saved here.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(DtsUtil.getDtsConfigEntityName());
        dynamicObject.set("id", id);
        dynamicObject.set("destinationtype", DESTINATION_TYPE);
        dynamicObject.set("timingsequence", "");
        dynamicObject.set("region", DtsUtil.getDefaultRegion());
        dynamicObject.set("businesstype", DtsUtil.getAisBusinessType());
        dynamicObject.set("mappingrule", MAPPING_RULE);
        dynamicObject.set("enable", enable);
        dynamicObject.set("entitynumber", entityNumber);
        dynamicObject.set("entityfields", fields);

        return dynamicObject;
    }

    /**
     * Returns 1 when the row with this id exists and was updated, else 0. No context is passed to
     * the sync-time check.
     */
    public static int updateEntityField(long id, String entityField, boolean enable) {
        entityField = toDtsSupportField(entityField);
        ORM orm = ORM.create();
        QFilter[] filters = new QFilter[]{
                new QFilter("id", "=", id)
        };

        // The stored entityfields and entitynumber are loaded, so updateCfgSyncTime compares the old
        // fields with the new ones.
        DynamicObject existed = orm.queryOne(DtsUtil.getDtsConfigEntityName(), "id,entityfields,entitynumber", filters);
        if (existed == null) {
            return 0;
        }

        updateCfgSyncTime(existed, entityField,enable,null);
        existed.set("entityfields", entityField);
        existed.set("enable", enable);
        DtsESNLPMapper.setConfigChange();
        SaveServiceHelper.update(existed);
        return 1;
    }

    public static int updateEnable(Object[] pks, boolean enable) {
        if (pks.length == 0) {
            return 0;
        }

        ORM orm = ORM.create();

        QFilter[] filters = new QFilter[]{
                new QFilter("id", "in", pks)
        };

        String selectFields = String.join(",",
                "id", "enable"
        );

        DynamicObjectCollection doc = orm.query(DtsUtil.getDtsConfigEntityName(), selectFields, filters);

        for (DynamicObject e : doc) {
            e.set("enable", enable);
        }
        DtsESNLPMapper.setConfigChange();
        SaveServiceHelper.update(doc.toArray(new DynamicObject[0]));

        // Counts the rows actually found, which can be fewer than pks when some ids do not exist.
        return doc.size();
    }

    /**
     * Results are restricted to the AIS business type, so rows for the same entity under other
     * business types are not returned.
     */
    public static DynamicObjectCollection query(String[] entityNumbers, String selectFields) {
        QFilter[] filters = new QFilter[]{
                new QFilter("entitynumber", "in", entityNumbers),
                DtsManager.getAisFilter()
        };

        ORM orm = ORM.create();
        return orm.query(DtsUtil.getDtsConfigEntityName(), selectFields, filters);
    }

    /**
     * Merges context and database results: e.g. for A, B and C with only A in the context, B and C
     * are queried from the database and appended to the context's list.
     */
    public static List<DynamicObject> query(String[] entityNumbers, String selectFields, DtsConfigContext ctx) {
        if (ctx == null) {
            return query(entityNumbers, selectFields);
        }

        //从ctx中找
        List<String> entityNumberList = Arrays.asList(entityNumbers);
        List<DynamicObject> inCtx = ctx.getDts(entityNumberList);
        if (CollectionUtil.isNullOrEmpty(inCtx)) {
            return query(entityNumbers, selectFields);
        }

        List<String> inCtxEntityNumbers = OrmUtil.getStringValue(inCtx, "entitynumber");
        List<String> notInCtxEntityNumbers = CollectionUtil.findNotHaveOfString(entityNumberList, new HashSet<>(inCtxEntityNumbers));
        if (CollectionUtil.isNullOrEmpty(notInCtxEntityNumbers)) {
            return inCtx;
        }

        DynamicObjectCollection inDb = query(notInCtxEntityNumbers.toArray(new String[0]), selectFields);
        inCtx.addAll(inDb);

        return inCtx;
    }

    /**
     * Unlike the entity-number queries, this applies no business-type filter. Null or empty ids
     * yield an empty collection without a query.
     */
    public static DynamicObjectCollection queryByPk(Object[] pkids, String selectFields) {
        if (pkids == null || pkids.length == 0) {
            return new DynamicObjectCollection();
        }

        QFilter[] filters = new QFilter[]{
                new QFilter("id", "in", pkids)
        };

        ORM orm = ORM.create();
        return orm.query("data_sync_config", selectFields, filters);
    }

    /**
     * 从上下文先查询一遍，有就用缓存中的
     *
     * @see DtsConfigContext
     */
    public static DynamicObject query(String entityNumber, String selectFields, DtsConfigContext ctx) {
        // The context is checked first. On a miss the first database match for the entity is used,
        // and null means no row exists.
        DynamicObject existedDts = ctx == null ? null : ctx.getDts(entityNumber);
        if (existedDts == null) {
            DynamicObjectCollection dtsDatas = DtsManager.query(
                    new String[]{entityNumber},
                    selectFields
            );
            if (!CollectionUtil.isNullOrEmpty(dtsDatas)) {
                existedDts = dtsDatas.get(0);
            }
        }
        return existedDts;
    }

    /**
     * Empty ids return early, before the change flag is set.
     */
    public static void delete(Object[] pks) {
        if (pks.length == 0) {
            return;
        }

        IDataEntityType dt = EntityMetadataCache.getDataEntityType(DtsUtil.getDtsConfigEntityName());

        DtsESNLPMapper.setConfigChange();
        DeleteServiceHelper.delete(dt, pks);
    }

    public static QFilter getAisFilter() {
        return new QFilter("businesstype", "=", DtsUtil.getAisBusinessType());
    }

    /**
     * Cuts each field at its first dot, so customer.name becomes customer. Duplicates collapse in
     * the set, and a field that starts with a dot is kept whole.
     */
    private static Set<String> removeRefField(Collection<String> fields) {
        Set<String> set = new HashSet<>();
        for (String s : fields) {
            int index = s.indexOf('.');
            if (index > 0) {
                set.add(s.substring(0, index));
            } else {
                set.add(s);
            }
        }
        return set;
    }

    /**
     * 将普通的ORM支持的字段转换为ES支持的字段
     */
    private static String toDtsSupportField(String configField) {
        Set<String> set = EntityConfigProxy.unpackEntityField(configField);
        return EntityConfigProxy.packEntityField(getDtsSupportField(set));
    }

    public static Set<String> getDtsSupportField(Set<String> configField){
        return removeRefField(configField);
    }

    /**
     * 将引用类型的字段变为属性
     */
    private static void toDtsSupportField(Collection<DynamicObject> list) {
        // Each row's entityfields value is rewritten in place.
        if (CollectionUtil.isNullOrEmpty(list)) {
            return;
        }

        for (DynamicObject e : list) {
            String field = e.getString("entityfields");
            String dtsSupportField = toDtsSupportField(field);
            e.set("entityfields", dtsSupportField);
        }
    }

    /**
     * Reserves size ids from the data_sync_config generator in one call.
     */
    public static long[] genId(int size){
        ORM orm = ORM.create();
        return orm.genLongIds("data_sync_config",size);
    }

}
