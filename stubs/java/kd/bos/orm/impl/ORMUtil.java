// Stand-in for the host platform's ORM utilities: the plain metadata has no basedata property that the database ignores.
package kd.bos.orm.impl;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ORMUtil {

    private ORMUtil() {
    }

    public static boolean isDbIgnoreRefBaseData(IDataEntityProperty property) {
        return false;
    }
}
