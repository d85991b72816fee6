/*
 * Builds the placeholder list for SQL IN clauses.
 */
package kd.bos.ais.util;

/**
 * SQL拼接工具
 */
public class DBQueryUtil {

    private DBQueryUtil() {
    }

    /**
     * in 查询的参数占位符，如 3 个参数为 "(?,?,?)"
     */
    public static String packInQueryParam(int size) {
        // A capacity of 2n+2 holds n marks, n-1 commas and two brackets; a size of 0 gives "()".
        StringBuilder sb = new StringBuilder(size * 2 + 2);
        sb.append('(');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        sb.append(')');
        return sb.toString();
    }
}
