// Stand-in for the host platform's save service: writes data entities to their tables through the stand-in ORM.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        ORM.create().save(dataEntities);
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        ORM.create().save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        ORM.create().save(new DynamicObject[]{dataEntity});
    }
}
