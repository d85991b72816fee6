// Stand-in for the host platform's database access: every route goes to one in-memory H2 database, loaded from the classpath SQL on first use.
package kd.bos.db;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.RunScript;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class DB {

    private static final String URL = "jdbc:h2:mem:ais;MODE=MySQL;DB_CLOSE_DELAY=-1";
    // The module's own SQL first, then the host's tables and sample rows.
    private static final String[] SCRIPTS = {"ais_schema.sql", "host_schema.sql", "host_data.sql"};
    // "SELECT TOP n,m ..." of the host's dialect: n rows after the first m.
    private static final Pattern TOP = Pattern.compile("^\\s*SELECT\\s+TOP\\s+(\\d+)\\s*,\\s*(\\d+)\\s+(.*)$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final AtomicLong ID = new AtomicLong(1900000000000000000L);
    private static final Map<String, Map<String, String>> COLUMNS = new ConcurrentHashMap<>();
    private static volatile boolean loaded;

    private DB() {
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection conn = getConnection();
             PreparedStatement ps = prepare(conn, sql, params);
             ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw sqlError(e, sql);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, DB::toDataSet);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(sql, params);
        return true;
    }

    /**
     * Runs an insert, update, delete or merge and returns the count of rows it touched.
     */
    public static int update(String sql, Object[] params) {
        try (Connection conn = getConnection();
             PreparedStatement ps = prepare(conn, sql, params)) {
            return ps.executeUpdate();
        } catch (Exception e) {
            throw sqlError(e, sql);
        }
    }

    public static long genLongId(String name) {
        return ID.incrementAndGet();
    }

    public static long[] genLongIds(String name, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ID.incrementAndGet();
        }
        return ids;
    }

    /**
     * The columns of a table (lower-case name to SQL type, in table order); empty when there is no such table.
     */
    public static Map<String, String> getColumns(String table) {
        return COLUMNS.computeIfAbsent(table.toUpperCase(Locale.ROOT), t -> query(null,
                "SELECT COLUMN_NAME, DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS "
                        + "WHERE TABLE_SCHEMA='PUBLIC' AND TABLE_NAME=? ORDER BY ORDINAL_POSITION",
                new Object[]{t}, rs -> {
                    Map<String, String> columns = new LinkedHashMap<>();
                    while (rs.next()) {
                        columns.put(rs.getString(1).toLowerCase(Locale.ROOT), rs.getString(2));
                    }
                    return columns;
                }));
    }

    /**
     * Always H2, whatever the route; the platform reports the database type behind the route.
     */
    public static DBType getDBType(DBRoute route) {
        return DBType.H2;
    }

    public static DataSet toDataSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        String[] names = new String[md.getColumnCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = md.getColumnLabel(i + 1);
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                row[i] = rs.getObject(i + 1);
            }
            rows.add(row);
        }
        return new DataSet(names, rows);
    }

    private static Connection getConnection() throws SQLException {
        if (!loaded) {
            load();
        }
        return DriverManager.getConnection(URL, "sa", "");
    }

    private static synchronized void load() throws SQLException {
        if (loaded) {
            return;
        }
        try (Connection conn = DriverManager.getConnection(URL, "sa", "")) {
            for (String script : SCRIPTS) {
                InputStream in = DB.class.getClassLoader().getResourceAsStream(script);
                if (in == null) {
                    continue;
                }
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    RunScript.execute(conn, reader);
                } catch (java.io.IOException e) {
                    throw new SQLException(script, e);
                }
            }
        }
        loaded = true;
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(toH2(sql));
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object v = params[i];
                if (v instanceof SqlParameter) {
                    v = ((SqlParameter) v).getValue();
                }
                if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
                    v = new java.sql.Timestamp(((java.util.Date) v).getTime());
                }
                ps.setObject(i + 1, v);
            }
        }
        return ps;
    }

    /**
     * Only a leading "TOP n,m" is rewritten; a plain "TOP n", or one inside a subquery, reaches H2
     * unchanged.
     */
    private static String toH2(String sql) {
        Matcher m = TOP.matcher(sql);
        if (!m.matches()) {
            return sql;
        }
        return "SELECT " + m.group(3) + " LIMIT " + m.group(1) + " OFFSET " + m.group(2);
    }

    private static KDException sqlError(Exception e, String sql) {
        if (e instanceof KDException) {
            return (KDException) e;
        }
        return new KDException(e, BosErrorCode.sQL, e.getMessage() + " SQL: " + sql);
    }
}
