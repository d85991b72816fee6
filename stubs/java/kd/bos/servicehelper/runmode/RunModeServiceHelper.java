// Stand-in for the host platform's run mode service: the sample data blacklists no cloud.
package kd.bos.servicehelper.runmode;

import java.util.HashMap;
import java.util.Map;

public class RunModeServiceHelper {

    private RunModeServiceHelper() {
    }

    /** Blacklisted clouds, fid to name. */
    public static Map<String, String> getCloudBlacklist() {
        return new HashMap<>(0);
    }
}
