// Stand-in for the host platform's metadata access: whether T_META_FORMDESIGN has a form of that number.
package kd.bos.metadata.dao;

import kd.bos.db.DB;

public class MetadataDao {

    private MetadataDao() {
    }

    public static boolean checkNumber(String number) {
        return DB.query(null, "SELECT 1 FROM T_META_FORMDESIGN WHERE FNUMBER=?", new Object[]{number}, rs -> rs.next());
    }
}
