// Stand-in for the host platform's query filter: property, compare string and value, nested with and/or; becomes a WHERE with parameters.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<String> nestOps = new ArrayList<>();
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nestOps.add(" AND ");
        nests.add(filter);
        return this;
    }

    public QFilter or(QFilter filter) {
        nestOps.add(" OR ");
        nests.add(filter);
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The condition as SQL; columnOf turns a property into its column, the values go to params.
     * Nested filters apply in the order they were added: a.or(b).and(c) is (a OR b) AND c.
     */
    public String toSql(UnaryOperator<String> columnOf, List<Object> params) {
        String sql = "(" + ownSql(columnOf, params) + ")";
        for (int i = 0; i < nests.size(); i++) {
            sql = "(" + sql + nestOps.get(i) + nests.get(i).toSql(columnOf, params) + ")";
        }
        return sql;
    }

    private String ownSql(UnaryOperator<String> columnOf, List<Object> params) {
        String col = columnOf.apply(property);
        String op = cp.trim().toLowerCase(Locale.ROOT);
        switch (op) {
            case "=":
            case "==":
                return value == null ? col + " IS NULL" : bind(col + " = ?", value, params);
            case "!=":
            case "<>":
                return value == null ? col + " IS NOT NULL" : bind(col + " <> ?", value, params);
            case ">":
            case ">=":
            case "<":
            case "<=":
                return bind(col + " " + op + " ?", value, params);
            case "like":
                return bind(col + " LIKE ?", value, params);
            case "not like":
                return bind(col + " NOT LIKE ?", value, params);
            case "ftlike":
                return bind(col + " LIKE ?", "%" + value + "%", params);
            case "is null":
                return col + " IS NULL";
            case "is not null":
                return col + " IS NOT NULL";
            case "in":
            case "not in":
                return inSql(col, "not in".equals(op), params);
            default:
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    private String inSql(String col, boolean not, List<Object> params) {
        List<Object> values = toList(value);
        if (values.isEmpty()) {
            return not ? "1=1" : "1=0";
        }
        params.addAll(values);
        return col + (not ? " NOT IN (" : " IN (") + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
    }

    private static String bind(String sql, Object value, List<Object> params) {
        params.add(value);
        return sql;
    }

    private static List<Object> toList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
