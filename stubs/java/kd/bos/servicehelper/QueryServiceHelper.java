// Stand-in for the host platform's query service: flat queries of an entity's table through the stand-in ORM.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(QueryServiceHelper.class.getName(), entityName, selectFields, filters, null, -1);
    }

    /**
     * One data entity per row, its properties named as selected (e.g. "entryentity.guidewords").
     */
    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields,
                                                QFilter[] filters, String orderBys, int top) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        try (DataSet ds = ORM.create().queryDataSet(algoKey, entityName, selectFields, filters, orderBys, top)) {
            Field[] fields = ds.getRowMeta().getFields();
            for (Row row : ds) {
                DynamicObject obj = new DynamicObject(type);
                for (Field f : fields) {
                    obj.set(f.getName(), row.get(f.getName()));
                }
                result.add(obj);
            }
        }
        return result;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields,
                                       QFilter[] filters, String orderBys) {
        return ORM.create().queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        return ORM.create().queryPrimaryKeys(entityName, filters, orderBys, top);
    }
}
