// Stand-in for the host platform's business app service: looks apps up in T_META_BIZAPP.
package kd.bos.servicehelper.devportal;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    /** The fid of the app with the number; null when there is none. */
    public static String getAppIdByAppNumber(String appNumber) {
        return DB.query(DBRoute.meta, "SELECT FID FROM T_META_BIZAPP WHERE FNUMBER=?", new Object[]{appNumber},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
