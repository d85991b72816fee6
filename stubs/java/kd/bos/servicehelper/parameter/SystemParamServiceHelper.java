// Stand-in for the host platform's system parameters: the sample data sets none, so every app parameter is unset.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    /** The app's parameters for the org (none set). */
    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        return new HashMap<>(0);
    }

    /** One app parameter; null when unset. */
    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        return loadAppParameterFromCache(appParam).get(key);
    }
}
