// Stand-in for the host platform's data set join: matches rows on equal key values (compared as text).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private String leftKey;
    private String rightKey;
    private String[] leftFields = new String[0];
    private String[] rightFields = new String[0];

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftKey, String rightKey) {
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields == null ? new String[0] : leftFields;
        this.rightFields = rightFields == null ? new String[0] : rightFields;
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        int lk = lm.getFieldIndex(leftKey);
        int rk = rm.getFieldIndex(rightKey);
        int[] li = indexes(lm, leftFields);
        int[] ri = indexes(rm, rightFields);
        String[] names = new String[li.length + ri.length];
        System.arraycopy(leftFields, 0, names, 0, li.length);
        System.arraycopy(rightFields, 0, names, li.length, ri.length);
        List<Object[]> rows = new ArrayList<>();
        for (Object[] l : left.rows()) {
            boolean matched = false;
            for (Object[] r : right.rows()) {
                if (l[lk] != null && Objects.equals(String.valueOf(l[lk]), String.valueOf(r[rk]))) {
                    rows.add(merge(l, li, r, ri));
                    matched = true;
                }
            }
            if (!matched && type == JoinType.LEFT) {
                rows.add(merge(l, li, null, ri));
            }
        }
        return new DataSet(names, rows);
    }

    private static int[] indexes(RowMeta meta, String[] fields) {
        int[] result = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            result[i] = meta.getFieldIndex(fields[i]);
        }
        return result;
    }

    private static Object[] merge(Object[] l, int[] li, Object[] r, int[] ri) {
        Object[] row = new Object[li.length + ri.length];
        for (int i = 0; i < li.length; i++) {
            row[i] = l[li[i]];
        }
        for (int i = 0; i < ri.length; i++) {
            row[li.length + i] = r == null ? null : r[ri[i]];
        }
        return row;
    }
}
