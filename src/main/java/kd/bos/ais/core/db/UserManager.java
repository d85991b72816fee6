/*
 * Reads from basedata the department ids linked to a user's positions, and wraps query failures in
 * a KDException whose message is the stack trace text.
 */
package kd.bos.ais.core.db;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fulltext.common.util.CommonUtil;

public class UserManager {

     /**
      * userId must parse as a long, and that parse happens outside the try. Because of the left
      * join, an existing user with no positions yields one row whose null fdptid is read by
      * getLong as 0, giving [0]. An unknown user gives an empty list.
      */
     public List<Long> getUserDptid(String userId) {

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT B.fdptid FROM t_SEC_User A ");
        sql.append("LEFT JOIN t_SEC_UserPosition B ON B.FId=A.FId ");
        sql.append("WHERE A.FId=? ");
        SqlParameter sqlfilter = new SqlParameter(":FId", java.sql.Types.VARCHAR, Long.parseLong(userId));
        try {
            return DB.query(DBRoute.basedata, sql.toString(), new SqlParameter[]{sqlfilter},
                    (ResultSet rs) -> {
                        List<Long> list = new ArrayList<>(rs.getRow());
                        while (rs.next()) {
                            list.add(rs.getLong("fdptid"));
                        }
                        return list;
                    }
            );
        } catch (Exception e) {
            String msg = CommonUtil.getStackTrace(e);
            throw new KDException(e, BosErrorCode.sQL, msg);
        }
    }
}
