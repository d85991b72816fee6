// Stand-in for the host platform's entity metadata: built from an entity's table (columns = properties), its bos_entitymeta row (caption, app, model type) and its stub_entityfield rows (captions, types, combo items).
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String number) {
        return TYPES.computeIfAbsent(number.toLowerCase(Locale.ROOT), k -> build(number));
    }

    public static AppInfo getAppInfo(String appNumber) {
        return AppMetadataCache.getAppInfo(appNumber);
    }

    private static MainEntityType build(String number) {
        Map<String, String> columns = DB.getColumns(number);
        if (columns.isEmpty()) {
            throw new KDException(new ErrorCode("bos.metadata", "实体%s的元数据不存在"), number);
        }
        String[] meta = DB.query(null, "SELECT fname, fbizappnumber, fmodeltype FROM bos_entitymeta WHERE fnumber=?",
                new Object[]{number}, rs -> rs.next() ? new String[]{rs.getString(1), rs.getString(2), rs.getString(3)} : null);
        LocaleString caption = zhCN(meta == null ? number : meta[0]);
        String app = meta == null ? null : meta[1];
        MainEntityType type = meta != null && "base".equals(meta[2])
                ? new BasedataEntityType(number, caption, app) : new MainEntityType(number, caption, app);
        Map<String, String[]> fields = DB.query(null,
                "SELECT fname, fcaption, ftype, fbaseentity, fcomboitems FROM stub_entityfield WHERE fentitynumber=?",
                new Object[]{number}, rs -> {
                    Map<String, String[]> map = new HashMap<>();
                    while (rs.next()) {
                        map.put(rs.getString(1).toLowerCase(Locale.ROOT), new String[]{rs.getString(1),
                                rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5)});
                    }
                    return map;
                });
        for (Map.Entry<String, String> c : columns.entrySet()) {
            String name = c.getKey().substring(1);
            String[] f = fields.get(name);
            LocaleString fieldCaption = zhCN(f == null ? name : f[1]);
            if ("id".equals(name)) {
                boolean longId = "BIGINT".equals(c.getValue());
                type.getProperties().add(new FieldProp(name, fieldCaption, longId ? Long.class : String.class,
                        longId ? "number" : "text", true));
            } else {
                type.getProperties().add(f == null
                        ? property(name, fieldCaption, typeOf(c.getValue()), null, null)
                        : property(f[0], fieldCaption, f[2], f[3], f[4]));
            }
        }
        return type;
    }

    private static IDataEntityProperty property(String name, LocaleString caption, String type, String baseEntity,
                                                String comboItems) {
        switch (type) {
            case "combo":
                return new ComboProp(name, caption, items(comboItems));
            case "billstatus":
                return new BillStatusProp(name, caption, items(comboItems));
            case "boolean":
                return new BooleanProp(name, caption);
            case "basedata":
                return new BasedataProp(name, caption, baseEntity);
            case "decimal":
                return new FieldProp(name, caption, BigDecimal.class, "number", false);
            case "integer":
                return new FieldProp(name, caption, Long.class, "number", false);
            case "date":
                return new FieldProp(name, caption, Date.class, "date", false);
            default:
                return new FieldProp(name, caption, String.class, "text", false);
        }
    }

    private static String typeOf(String sqlType) {
        switch (sqlType) {
            case "BOOLEAN":
                return "boolean";
            case "BIGINT":
            case "INTEGER":
            case "SMALLINT":
                return "integer";
            case "NUMERIC":
            case "DECIMAL":
            case "DOUBLE PRECISION":
                return "decimal";
            case "DATE":
            case "TIMESTAMP":
                return "date";
            default:
                return "text";
        }
    }

    /**
     * Items written as "A:暂存;B:已提交".
     */
    private static List<ValueMapItem> items(String text) {
        List<ValueMapItem> items = new ArrayList<>();
        if (text == null) {
            return items;
        }
        for (String s : text.split(";")) {
            int i = s.indexOf(':');
            if (i > 0) {
                items.add(new ValueMapItem(s.substring(0, i).trim(), zhCN(s.substring(i + 1).trim())));
            }
        }
        return items;
    }

    static LocaleString zhCN(String value) {
        LocaleString ls = new LocaleString();
        ls.put("zh_CN", value);
        return ls;
    }
}
