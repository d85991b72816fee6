// Stand-in for the host platform's service factory: hands out the stand-in services.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.param.service.IParameterHelperService;

public class ServiceSvcFactory {

    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(IUserService.class, new IUserService() {
        });
        SERVICES.put(IParameterHelperService.class, (IParameterHelperService) ServiceSvcFactory::getParamRootOrgId);
    }

    private ServiceSvcFactory() {
    }

    public static <T> T getService(Class<T> clazz) {
        Object service = SERVICES.get(clazz);
        if (service == null) {
            throw new IllegalArgumentException("no service " + clazz.getName());
        }
        return clazz.cast(service);
    }

    /** The org at the root of the org structure (the one without a parent); 0 when there is none. */
    private static long getParamRootOrgId() {
        String sql = "SELECT forg FROM bos_org_structure WHERE fparent IS NULL ORDER BY fid";
        return DB.query(DBRoute.basedata, sql, null, rs -> rs.next() ? rs.getLong(1) : 0L);
    }
}
