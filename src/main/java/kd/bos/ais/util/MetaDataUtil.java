/*
 * Checks form and entity metadata: whether a number exists, which numbers in a list exist in the
 * form design table, whether an entity can actually be queried, and the localized display name of
 * a form's entity. isMetaUseable and getEntityName both resolve a form id to its entity number
 * through the form config cache before reading entity metadata.
 */
package kd.bos.ais.util;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 表单实体，是否配置有效的元数据
 */
public class MetaDataUtil {

    private static final Log log = LogFactory.getLog(MetaDataUtil.class);

    /**
     * 判断元数据编号是否存在
     *
     * @param number
     * @return
     */
    public static boolean checkNumber(String number) {
        return MetadataDao.checkNumber(number);
    }

    /**
     * 找出已经存在的元数据编号
     *
     * @return
     */
    public static List<String> findExistsNumber(List<String> entityNumber) {
        // Null or empty input is returned as is, so a null argument yields null rather than an
        // empty list.
        if (CollectionUtil.isNullOrEmpty(entityNumber)) {
            return entityNumber;
        }
        StringBuilder placeholders = new StringBuilder();
        SqlParameter[] params = new SqlParameter[entityNumber.size()];
        for (int i = 0; i < entityNumber.size(); i++) {
            if (i > 0) {
                placeholders.append(',');
            }
            placeholders.append('?');
            // One ? placeholder and one VARCHAR parameter per number; e.g. three numbers give in
            // (?,?,?). Numbers not found are simply absent from the result.
            params[i] = new SqlParameter(":FNUMBER", Types.VARCHAR, entityNumber.get(i));
        }
        String sql = "select FNUMBER from T_META_FORMDESIGN where FNUMBER in (" + placeholders + ")";
        return DB.query(DBRoute.meta, sql, params, rs -> {
            List<String> list = new ArrayList<>(10);
            while (rs.next()) {
                list.add(rs.getString("FNUMBER"));
            }
            return list;
        });
    }

    /**
     * 验证元数据是否正常：用第一个字段试查一条数据
     *
     * @param billFormId
     * @return
     */
    public static boolean isMetaUseable(String billFormId) {
        try {
            FormConfig formConfig = FormMetadataCache.getFormConfig(billFormId);
            String entityNumber = formConfig.getEntityTypeId();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            DataEntityPropertyCollection ps = mainEntityType.getProperties();
            // A one-row query on the first property shows whether the entity can be queried at
            // all. Any exception on this path means unusable, and the method returns false instead
            // of throwing.
            QueryServiceHelper.query(MetaDataUtil.class.getName(), entityNumber,
                    ps.get(0).getName(), null, null, 1);
            return true;
        } catch (Exception e) {
            log.warn(String.format("ais--实体%s的元数据有问题：%s", billFormId, e.getMessage()), e);
            return false;
        }
    }

    public static String getEntityName(String billFormId) {
        // Unlike isMetaUseable, failures here propagate to the caller. The name returned is the
        // LocaleString's locale value.
        FormConfig formConfig = FormMetadataCache.getFormConfig(billFormId);
        String entityNumber = formConfig.getEntityTypeId();
        MainEntityType entity = EntityMetadataCache.getDataEntityType(entityNumber);
        LocaleString displayName = entity.getDisplayName();
        return displayName.getLocaleValue();
    }

}
