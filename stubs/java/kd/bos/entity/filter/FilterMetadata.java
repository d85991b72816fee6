// Stand-in for the host platform's filter metadata: a fixed set of compare types, all in group 0.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class FilterMetadata {

    private static final FilterMetadata INSTANCE = new FilterMetadata();

    private final List<CompareType> compareTypes = new ArrayList<>();

    private FilterMetadata() {
        add("eq", "等于", "=");
        add("ne", "不等于", "!=");
        add("like", "包含", "like");
        add("gt", "大于", ">");
        add("ge", "大于或等于", ">=");
        add("lt", "小于", "<");
        add("le", "小于或等于", "<=");
        add("in", "在列表中", "in");
    }

    public static FilterMetadata get() {
        return INSTANCE;
    }

    public CompareType getCompareType(String groupId, String id) {
        for (CompareType c : compareTypes) {
            if (String.valueOf(c.getGroupId()).equals(groupId) && c.getId().equals(id)) {
                return c;
            }
        }
        return null;
    }

    /**
     * The compare types with these ids, in that order.
     */
    List<CompareType> getCompareTypes(String... ids) {
        List<CompareType> result = new ArrayList<>(ids.length);
        for (String id : ids) {
            result.add(getCompareType("0", id));
        }
        return result;
    }

    private void add(String id, String caption, String operate) {
        LocaleString name = new LocaleString();
        name.put("zh_CN", caption);
        compareTypes.add(new CompareType(id, 0, name, operate));
    }
}
