/*
 * Static helpers here run ORM queries, turn each result row into a map from field name to value,
 * and pull single columns out of maps or DynamicObjects. Each query method joins the select list
 * with commas and reads the DataSet inside try-with-resources. queryOrg also swaps the raw
 * "parent" column for the parent org's name, using two more lookups. convertIdType uses entity
 * metadata and the entity's database route to turn string ids into Long on PostgreSQL. The only
 * shared state is the logger.
 */
package kd.bos.ais.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ais.core.db.SearchTypeManager;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrmUtil {
    private static Log log = LogFactory.getLog(OrmUtil.class);

    /**
     * select querySelect from entityName where idKey in (ids)
     * @param entityName entity number
     * @param fieldNames query select
     * @param idKey id key
     * @param ids id values
     * @return key: field name, value: field value
     */
    public static List<Map<String, Object>> query(String entityName, List<String> fieldNames, String idKey, List<Object> ids) {
        // The extra slot of capacity leaves room for idKey to be appended without the list
        // growing.
        List<String> fieldList = new ArrayList<>(fieldNames.size() + 1);
        fieldList.addAll(fieldNames);
        // idKey is always selected so callers can match rows back to their ids, and it is not
        // added twice if the caller already listed it.
        if(!fieldList.contains(idKey)) {
            fieldList.add(idKey);
        }
        String selectFields = String.join(",", fieldList);
        // For ids [1, 2] this builds the filter idKey in (1, 2).
        QFilter qFilter = new QFilter(idKey, "in", ids);
        ORM orm = ORM.create();
        // The entity name is passed as both the query name and the entity, and try-with-resources
        // closes the DataSet even if row copying throws.
        try (DataSet ds = orm.queryDataSet(entityName, entityName, selectFields, new QFilter[]{qFilter})) {
            List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
            RowMeta rowMeta = ds.getRowMeta();
            // Map keys come from the DataSet's own field metadata, not from the requested strings.
            Field[] fields = rowMeta.getFields();
            int fieldSize = fields.length;
            for (Row rs : ds) {
                Map<String, Object> one = new HashMap<>(fieldSize);
                for (Field field : fields) {
                    String s = field.getName();
                    one.put(s, rs.get(s));
                }
                data.add(one);
            }
            return data;
        }
    }

    /**
     * Works like the id query, but when the caller asks for "parent", each row's "parent" entry
     * holds the parent org's name rather than the raw column value.
     */
    public static List<Map<String, Object>> queryOrg(String entityName, List<String> fieldNames, String idKey, List<Object> ids) {
        String parentKey="parent";
        List<String> fieldList = new ArrayList<>(fieldNames.size() + 1);
        fieldList.addAll(fieldNames);
        // remove(Object) drops only the first "parent" entry, and the column is left out of the
        // select because addOrgParentName fills it in later.
        boolean containParent=fieldList.contains(parentKey);
        if(containParent){
            fieldList.remove(parentKey);
        }
        if(!fieldList.contains(idKey)) {
            fieldList.add(idKey);
        }
        String selectFields = String.join(",", fieldList);
        QFilter qFilter = new QFilter(idKey, "in", ids);
        ORM orm = ORM.create();
        try (DataSet ds = orm.queryDataSet(entityName, entityName, selectFields, new QFilter[]{qFilter})) {
            List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
            RowMeta rowMeta = ds.getRowMeta();
            Field[] fields = rowMeta.getFields();
            int fieldSize = fields.length;
            for (Row rs : ds) {
                Map<String, Object> one = new HashMap<>(fieldSize);
                for (Field field : fields) {
                    String s = field.getName();
                    one.put(s, rs.get(s));
                }
                data.add(one);
            }

            // Parent names are looked up only when the caller asked for them, which saves two
            // queries otherwise.
            if(containParent){
                addOrgParentName(data,idKey);
            }
            return data;
        }
    }

    private static final String ENTITY_BOS_ORG_STRUCTURE = "bos_org_structure";
    private static void addOrgParentName(List<Map<String, Object>> dataList,String idKey){
        String parentKey = "parent";
        String orgKey="org";
        // Rows with a null id contribute nothing, because getColumnValue skips nulls.
        List<Object> orgIds=getColumnValue(dataList,idKey);
        // The org structure rows give each org's parent id, and only orgs present in the result
        // are queried.
        DynamicObjectCollection orgStructures=QueryServiceHelper.query(ENTITY_BOS_ORG_STRUCTURE,String.format("%s,%s",orgKey,parentKey),
                new QFilter[]{
                        new QFilter(orgKey, "in", orgIds)
                });
        Set<Object> parentIdSet=new HashSet<>();
        // If an org has several structure rows, the last one read decides its parent.
        Map<Object,Object>id2ParentIdMap=new HashMap<>();
        for (DynamicObject e : orgStructures) {
            Object parentId=e.get(parentKey);
            parentIdSet.add(parentId);
            id2ParentIdMap.put(e.get(orgKey),parentId);
        }
        // Names come from whichever org entity SearchTypeManager reports, and only the collected
        // parent ids are queried.
        DynamicObjectCollection parentNameList=QueryServiceHelper.query(SearchTypeManager.get().getOrg().getEntityNumber(),"id, name",
                new QFilter[]{
                        new QFilter("id","in",new ArrayList<>(parentIdSet))
                });
        for (Map<String, Object> e : dataList) {
            Object id=e.get(idKey);
            Object parentId=id2ParentIdMap.get(id);
            // Each data row scans the whole parent list, so the cost is data rows times parent
            // rows.
            for (DynamicObject p:parentNameList){
                // Parent rows are matched on the org entity's "id" column, which is what they were
                // selected with. A data row whose org has no structure row, or whose parent was not
                // found, is left without a "parent" entry.
                if(parentId!=null&&parentId.equals(p.get("id"))){
                    e.put(parentKey,p.getString("name"));
                    break;
                }
            }
        }
    }


    /**
     * select querySelect from entityName
     */
    public static List<Map<String, Object>> query(String entityName, List<String> selectFieldNames, QFilter[] qFilters, String orderBys, int top) {
        // orderBys and top are passed to the ORM unchanged, and all fields of each returned row
        // are copied, as in the id query.
        String selectFieldString = String.join(",", selectFieldNames);
        ORM orm = ORM.create();
        try (DataSet ds = orm.queryDataSet(entityName, entityName, selectFieldString, qFilters, orderBys, top)) {
            List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
            RowMeta rowMeta = ds.getRowMeta();
            Field[] fields = rowMeta.getFields();
            int fieldSize = fields.length;
            for (Row rs : ds) {
                Map<String, Object> one = new HashMap<>(fieldSize);
                for (Field field : fields) {
                    String s = field.getName();
                    one.put(s, rs.get(s));
                }
                data.add(one);
            }
            return data;
        }
    }

    /**
     * Null or empty input gives a new empty list. Null values are skipped, so
     * [{id:1},{id:null},{id:3}] yields [1, 3] and the result can be shorter than the input.
     */
    public static <T> List<T> getColumnValue(List<Map<String, T>> dataList, String key) {
        if (CollectionUtil.isNullOrEmpty(dataList)) {
            return new ArrayList<>(0);
        }
        List<T> result = new ArrayList<T>();
        for (Map<String, T> m : dataList) {
            T value = m.get(key);
            if (value != null) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Returns the first object whose value equals property, or null. property must be non-null
     * because equals is called on it.
     */
    public static DynamicObject findByProperty(List<DynamicObject> list, String key, Object property) {
        for (DynamicObject e : list) {
            if (property.equals(e.get(key))) {
                return e;
            }
        }
        return null;
    }
    
    /**
     * Gives one entry per object in list order, so the result has the same size as list.
     */
    public static List<String> getStringValue(List<DynamicObject> list, String key) {
    	List<String> result = new ArrayList<String>(list.size());
    	for (DynamicObject e : list) {
    		result.add(e.getString(key));
		}
    	return result;
    }
    
    /**
     * Gives one getLong value per object, in list order.
     */
    public static List<Long> getLongValue(List<DynamicObject> list, String key) {
    	List<Long> result = new ArrayList<Long>(list.size());
    	for (DynamicObject e : list) {
    		result.add(e.getLong(key));
		}
    	return result;
    }

    /**
     * 在PostgreSQL下，主键为长整型而查询返回字符串时，将主键值转换为Long
     */
    public static void convertIdType(String entityNumber, List<Map<String, Object>> dataList, String idKey) {
        if (CollectionUtil.isNullOrEmpty(dataList)) {
            return;
        }
        // Only PostgreSQL routes need the conversion, so other databases leave the data unchanged.
        if (DBType.PostgreSQL != getDBType(entityNumber)) {
            return;
        }
        MainEntityType entity;
        try {
            // A metadata lookup failure is logged, and the rows stay as they are.
            entity = EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return;
        }
        ISimpleProperty pk = entity.getPrimaryKey();
        // Both boxed and primitive long primary keys qualify.
        if (!(pk.getPropertyType().equals(Long.class) || pk.getPropertyType().equals(long.class))) {
            return;
        }
        // Only the first row is checked, and its type decides for the whole list.
        if (!(dataList.get(0).get(idKey) instanceof String)) {
            return;
        }
        // The try wraps the whole loop, so a bad value stops it. For ["10", "x", "12"] the list
        // becomes [10L, "x", "12"], with earlier rows already converted and later ones untouched.
        try {
            for (Map<String, Object> row : dataList) {
                row.put(idKey, Long.parseLong((String) row.get(idKey)));
            }
        } catch (NumberFormatException e) {
            log.warn(String.format("convertIdType error. entityNumber=%s, idKey=%s. %s", entityNumber, idKey, e.getMessage()), e);
        }
    }


    /**
     * 根据实体获取DBRoute
     */
    public static DBRoute getDBRouteByEntityNumber(String entityNumber){
        // The route key is read from the entity's cached metadata.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String dbRouteKey = entityType.getDBRouteKey();
        return DBRoute.of(dbRouteKey);
    }

    public static DBType getDBType(String entityNumber) {
        // The database type is resolved through the same entity route.
        return DB.getDBType(getDBRouteByEntityNumber(entityNumber));
    }
}
