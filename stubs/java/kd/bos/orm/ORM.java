// Stand-in for the host platform's ORM: an entity is a table of the stand-in database (its number the table name), a property p its column fp, an entry entity e the child table <entity>_e (fid = the head's id, fentryid, fseq).
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

public class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, -1);
    }

    /**
     * Flat rows; each field is named as it was selected, e.g. "billno" or "entryentity.guidewords".
     */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys, int top) {
        Select select = new Select(entityName, filters, orderBys, top);
        for (String item : split(selectFields)) {
            if (!isEntry(entityName, item)) {
                select.select(item);
            }
        }
        return select.run();
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return load(entityName, selectFields, filters, null, -1);
    }

    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection doc = load(entityName, selectFields, filters, null, 1);
        return doc.isEmpty() ? null : doc.get(0);
    }

    /**
     * Data entities of the entity type: the head properties selected (always with id), and each entry entity
     * named ("entryentity" or "entryentity.x") as a collection of its rows.
     */
    public DynamicObjectCollection load(String entityName, String selectFields, QFilter[] filters,
                                        String orderBys, int top) {
        Select select = new Select(entityName, filters, orderBys, top);
        List<String> names = new ArrayList<>();
        names.add("id");
        select.select("id");
        Map<String, List<String>> entries = new LinkedHashMap<>();
        for (String item : split(selectFields)) {
            int dot = item.indexOf('.');
            String head = dot < 0 ? item : item.substring(0, dot);
            if (isEntry(entityName, head)) {
                List<String> props = entries.computeIfAbsent(head, k -> new ArrayList<>());
                if (dot > 0) {
                    props.add(item.substring(dot + 1));
                }
            } else if (!"id".equalsIgnoreCase(item)) {
                select.select(item);
                names.add(item);
            }
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection();
        Set<Object> seen = new HashSet<>();
        try (DataSet ds = select.run()) {
            for (Row row : ds) {
                Object id = row.get("id");
                if (!seen.add(id)) {
                    continue;
                }
                DynamicObject obj = new DynamicObject(type);
                for (String name : names) {
                    obj.set(name, row.get(name));
                }
                for (Map.Entry<String, List<String>> e : entries.entrySet()) {
                    obj.set(e.getKey(), loadEntry(entityName, e.getKey(), e.getValue(), id));
                }
                result.add(obj);
            }
        }
        return result;
    }

    public List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        Select select = new Select(entityName, filters, orderBys, top);
        select.select("id");
        List<Object> ids = new ArrayList<>();
        try (DataSet ds = select.run()) {
            for (Row row : ds) {
                ids.add(row.get("id"));
            }
        }
        return ids;
    }

    /**
     * A new data entity holding every column of the entity with its empty value, and its entries empty.
     */
    public DynamicObject newDynamicObject(String entityName) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        for (Map.Entry<String, String> c : DB.getColumns(entityName).entrySet()) {
            obj.set(c.getKey().substring(1), emptyValue(c.getValue()));
        }
        for (String entry : entries(entityName)) {
            obj.set(entry, new DynamicObjectCollection());
        }
        return obj;
    }

    public long genLongId(String entityName) {
        return DB.genLongId(entityName);
    }

    public long[] genLongIds(String entityName, int count) {
        return DB.genLongIds(entityName, count);
    }

    /**
     * Inserts or updates each data entity by its id (a new id when it has none), writing only the
     * properties it holds; a held entry collection replaces the entry rows.
     */
    public void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            String entity = obj.getDataEntityType().getName();
            Map<String, String> cols = DB.getColumns(entity);
            Object id = obj.get("id");
            if (isEmptyId(id)) {
                id = DB.genLongId(entity);
                obj.set("id", id);
            }
            List<String> names = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
                String column = ("f" + e.getKey()).toLowerCase(Locale.ROOT);
                if (e.getValue() instanceof DynamicObjectCollection) {
                    if (isEntry(entity, e.getKey())) {
                        saveEntry(entity, e.getKey(), id, (DynamicObjectCollection) e.getValue());
                    }
                } else if (cols.containsKey(column)) {
                    names.add(column);
                    values.add(toDbValue(e.getValue()));
                }
            }
            DB.update("MERGE INTO " + entity + " (" + String.join(",", names) + ") KEY (fid) VALUES ("
                    + String.join(",", Collections.nCopies(names.size(), "?")) + ")", values.toArray());
        }
    }

    /**
     * Deletes the rows matching the filters, with their entry rows; returns how many.
     */
    public int delete(String entityName, QFilter[] filters) {
        List<Object> ids = queryPrimaryKeys(entityName, filters, null, -1);
        if (ids.isEmpty()) {
            return 0;
        }
        String in = " WHERE fid IN (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
        for (String entry : entries(entityName)) {
            DB.update("DELETE FROM " + entityName + "_" + entry + in, ids.toArray());
        }
        return DB.update("DELETE FROM " + entityName + in, ids.toArray());
    }

    private DynamicObjectCollection loadEntry(String entity, String entry, List<String> props, Object id) {
        String table = entity + "_" + entry;
        List<String> names = new ArrayList<>();
        List<String> cols = new ArrayList<>();
        names.add("id");
        cols.add("fentryid");
        names.add("seq");
        cols.add("fseq");
        for (String p : props) {
            if (!"id".equalsIgnoreCase(p) && !"seq".equalsIgnoreCase(p)) {
                names.add(p);
                cols.add(column(table, p));
            }
        }
        DynamicObjectType type = new DynamicObjectType(table, null);
        String sql = "SELECT " + String.join(",", cols) + " FROM " + table + " WHERE fid=? ORDER BY fseq";
        return DB.query(null, sql, new Object[]{id}, rs -> {
            DynamicObjectCollection doc = new DynamicObjectCollection();
            while (rs.next()) {
                DynamicObject obj = new DynamicObject(type);
                for (int i = 0; i < names.size(); i++) {
                    obj.set(names.get(i), rs.getObject(i + 1));
                }
                doc.add(obj);
            }
            return doc;
        });
    }

    private void saveEntry(String entity, String entry, Object id, DynamicObjectCollection rows) {
        String table = entity + "_" + entry;
        Map<String, String> cols = DB.getColumns(table);
        DB.update("DELETE FROM " + table + " WHERE fid=?", new Object[]{id});
        int seq = 0;
        for (DynamicObject row : rows) {
            Object entryId = row.get("id");
            if (isEmptyId(entryId)) {
                entryId = DB.genLongId(table);
                row.set("id", entryId);
            }
            row.set("seq", ++seq);
            List<String> names = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            names.add("fid");
            values.add(id);
            for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
                String column = "id".equalsIgnoreCase(e.getKey()) ? "fentryid" : ("f" + e.getKey()).toLowerCase(Locale.ROOT);
                if (cols.containsKey(column) && !"fid".equals(column)) {
                    names.add(column);
                    values.add(toDbValue(e.getValue()));
                }
            }
            DB.update("INSERT INTO " + table + " (" + String.join(",", names) + ") VALUES ("
                    + String.join(",", Collections.nCopies(names.size(), "?")) + ")", values.toArray());
        }
    }

    private static boolean isEntry(String entity, String name) {
        return name.indexOf('.') < 0 && DB.getColumns(entity + "_" + name).containsKey("fentryid");
    }

    private static List<String> entries(String entity) {
        String prefix = entity.toUpperCase(Locale.ROOT).replace("_", "\\_") + "\\_%";
        return DB.query(null, "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA='PUBLIC' "
                + "AND COLUMN_NAME='FENTRYID' AND TABLE_NAME LIKE ?", new Object[]{prefix}, rs -> {
                    List<String> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getString(1).substring(entity.length() + 1).toLowerCase(Locale.ROOT));
                    }
                    return list;
                });
    }

    private static String column(String table, String property) {
        String column = ("f" + property.trim()).toLowerCase(Locale.ROOT);
        if (!DB.getColumns(table).containsKey(column)) {
            throw new KDException(new ErrorCode("bos.orm", "实体%s没有属性%s"), table, property);
        }
        return column;
    }

    private static boolean isEmptyId(Object id) {
        return id == null || "".equals(id.toString().trim()) || "0".equals(id.toString());
    }

    private static Object toDbValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v;
    }

    private static Object emptyValue(String sqlType) {
        switch (sqlType) {
            case "BOOLEAN":
                return Boolean.FALSE;
            case "BIGINT":
                return 0L;
            case "INTEGER":
            case "SMALLINT":
            case "TINYINT":
                return 0;
            case "NUMERIC":
            case "DECIMAL":
                return BigDecimal.ZERO;
            case "CHARACTER":
            case "CHARACTER VARYING":
                return "";
            default:
                return null;
        }
    }

    private static List<String> split(String fields) {
        List<String> list = new ArrayList<>();
        for (String s : fields.split(",")) {
            if (!s.trim().isEmpty()) {
                list.add(s.trim());
            }
        }
        return list;
    }

    /**
     * One SELECT over an entity's table: columns of its properties, of its entries (joined by fid)
     * and of the entities its basedata properties refer to (joined by their id).
     */
    private static final class Select {
        private final String entity;
        private final Map<String, String> joins = new LinkedHashMap<>();
        private final List<String> columns = new ArrayList<>();
        private final List<Object> params = new ArrayList<>();
        private String where = "";
        private String order = "";
        private final String limit;

        Select(String entity, QFilter[] filters, String orderBys, int top) {
            if (DB.getColumns(entity).isEmpty()) {
                throw new KDException(new ErrorCode("bos.orm", "实体%s不存在"), entity);
            }
            this.entity = entity;
            List<String> conditions = new ArrayList<>();
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null) {
                        conditions.add(f.toSql(this::column, params));
                    }
                }
            }
            if (!conditions.isEmpty()) {
                where = " WHERE " + String.join(" AND ", conditions);
            }
            if (orderBys != null && !orderBys.trim().isEmpty()) {
                List<String> items = new ArrayList<>();
                for (String item : split(orderBys)) {
                    String[] parts = item.split("\\s+");
                    items.add(column(parts[0]) + (parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " DESC" : ""));
                }
                order = " ORDER BY " + String.join(",", items);
            }
            limit = top > 0 ? " LIMIT " + top : "";
        }

        void select(String path) {
            columns.add(column(path) + " AS \"" + path + "\"");
        }

        /**
         * The column of a property path: "p", "entry.p", "basedata.p", "entry.basedata.p" ...; each step before
         * the last joins the entry's table (on fid) or the referred entity's table (on its id).
         */
        String column(String path) {
            String[] parts = path.trim().split("\\.");
            String table = entity;
            String alias = "t";
            for (int i = 0; i < parts.length - 1; i++) {
                String next = alias + "_" + parts[i].toLowerCase(Locale.ROOT);
                if (isEntry(table, parts[i])) {
                    String entryTable = table + "_" + parts[i];
                    joins.putIfAbsent(next, " LEFT JOIN " + entryTable + " " + next + " ON " + next + ".fid=" + alias + ".fid");
                    table = entryTable;
                } else {
                    IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(table).getAllFields().get(parts[i]);
                    if (!(prop instanceof BasedataProp)) {
                        throw new KDException(new ErrorCode("bos.orm", "实体%s没有属性%s"), entity, path);
                    }
                    String baseTable = ((BasedataProp) prop).getBaseEntityId();
                    joins.putIfAbsent(next, " LEFT JOIN " + baseTable + " " + next + " ON " + next + ".fid="
                            + alias + "." + ORM.column(table, parts[i]));
                    table = baseTable;
                }
                alias = next;
            }
            String last = parts[parts.length - 1];
            if (!alias.equals("t") && "id".equalsIgnoreCase(last) && DB.getColumns(table).containsKey("fentryid")) {
                return alias + ".fentryid";
            }
            return alias + "." + ORM.column(table, last);
        }

        DataSet run() {
            String cols = columns.isEmpty() ? "t.fid" : String.join(",", columns);
            String sql = "SELECT " + cols + " FROM " + entity + " t" + String.join("", joins.values()) + where + order + limit;
            return DB.query(null, sql, params.toArray(), DB::toDataSet);
        }
    }
}
