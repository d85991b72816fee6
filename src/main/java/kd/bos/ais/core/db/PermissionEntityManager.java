/*
 * Thin singleton over the permission and license services, acting for the current request's user
 * and logging how long the entity lookup takes.
 */
package kd.bos.ais.core.db;

import kd.bos.context.RequestContext;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionEntityManager {
  private static Log log = LogFactory.getLog(PermissionEntityManager.class);

  /**
   * Holder idiom: the instance is created on the first call to get, and class loading makes that
   * creation thread-safe.
   */
  private static class Holder {

    private static PermissionEntityManager instance = new PermissionEntityManager();
  }

  public static PermissionEntityManager get() {
    return Holder.instance;
  }

  private PermissionEntityManager() {

  }

  public String getUsableEntitiesInfo() {
    RequestContext rc = RequestContext.get();
    long start = System.currentTimeMillis();

    // Returns the permission service's text description of the entities the current user may use,
    // in whatever format that service produces.
    String s = PermissionServiceHelper.getUsableEntitiesInfo(rc.getCurrUserId());

    log.info(String.format("perm getUsableEntitiesInfo() 耗时： %sms", System.currentTimeMillis() - start));
    return s;
  }

  public boolean hasLicense(String bizAppFid, String entityNumber) {
    // The license is checked for the current user against the given app fid and entity number.
    LicenseCheckResult licenseCheckResult = LicenseServiceHelper
        .checkByAppAndBizObj(bizAppFid, entityNumber, RequestContext.get().getCurrUserId());
    return licenseCheckResult.getHasLicense();
  }
}
