// Stand-in for the host platform's form metadata: a form is a row of bos_formmeta, its entity the bos_entitymeta row it names.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class FormMetadataCache {

    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        String sql = "SELECT f.fname, f.fmodeltype, f.flistformid, f.fbizappnumber, e.fnumber FROM bos_formmeta f "
                + "LEFT JOIN bos_entitymeta e ON e.fid=f.fbasedatafield WHERE f.fnumber=?";
        FormConfig config = DB.query(null, sql, new Object[]{formId}, rs -> {
            if (!rs.next()) {
                return null;
            }
            FormConfig c = new FormConfig();
            LocaleString caption = new LocaleString();
            caption.put("zh_CN", rs.getString(1));
            c.setCaption(caption);
            c.setModelType(rs.getString(2));
            c.setListFormId(rs.getString(3));
            c.setAppId(rs.getString(4));
            c.setEntityTypeId(rs.getString(5) == null ? formId : rs.getString(5));
            return c;
        });
        if (config == null) {
            throw new KDException(new ErrorCode("bos.metadata", "表单%s的元数据不存在"), formId);
        }
        return config;
    }

    public static FormConfig getListFormConfig(String billFormId) {
        return getFormConfig(billFormId);
    }

    /**
     * The plain metadata keeps no filter layout, so a form has no filter container.
     */
    public static Map<String, Object> getFilterMeta(String formId) {
        return new HashMap<>(0);
    }
}
