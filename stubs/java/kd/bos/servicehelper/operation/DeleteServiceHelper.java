// Stand-in for the host platform's delete service: deletes rows of an entity's table through the stand-in ORM.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        return ORM.create().delete(entityName, filters);
    }

    public static int delete(IDataEntityType dataEntityType, Object[] pks) {
        return ORM.create().delete(dataEntityType.getName(), new QFilter[]{new QFilter("id", "in", pks)});
    }
}
