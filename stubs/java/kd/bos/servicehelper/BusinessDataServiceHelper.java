// Stand-in for the host platform's business data service: loads and creates data entities through the stand-in ORM.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /**
     * The data entity with this id, holding the selected properties and entries; null when there is none.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        DynamicObjectCollection doc = ORM.create().load(entityName, selectProperties,
                new QFilter[]{new QFilter("id", "=", pk)}, null, -1);
        return doc.isEmpty() ? null : doc.get(0);
    }

    /**
     * Loads afresh every call, unlike the platform's cached read.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName, selectProperties);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return ORM.create().newDynamicObject(entityName);
    }
}
