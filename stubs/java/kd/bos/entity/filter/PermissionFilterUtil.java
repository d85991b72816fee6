// Stand-in for the host platform's data permission filters: the sample data restricts no rows.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IUserService;

public class PermissionFilterUtil {

    private PermissionFilterUtil() {
    }

    public static List<QFilter> getListPermissionFilters(MainEntityType entityType, boolean isList, String appId,
                                                         String permItemId, IUserService userService) {
        return new ArrayList<>(0);
    }
}
