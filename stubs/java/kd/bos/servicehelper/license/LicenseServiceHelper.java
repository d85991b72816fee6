// Stand-in for the host platform's licence service: there is no licence here, so every check is refused.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    /** No licence: always refused, whatever the app, entity or user. */
    public static LicenseCheckResult checkByAppAndBizObj(String bizAppId, String entityNumber, long userId) {
        return new LicenseCheckResult(false);
    }
}
