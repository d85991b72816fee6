/*
 * Static helpers for collections and maps that tolerate null: emptiness checks, sized
 * constructors, summing value sizes, lookups by value, reordering rows by a reference list,
 * truncation and guarded adds.
 */
package kd.bos.ais.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;

/**
 * 集合工具类
 */
public class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isNullOrEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNullOrEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    /**
     * The size is HashMap's initial capacity, so the map still resizes once it is more than three
     * quarters full.
     */
    public static <K, V> Map<K, V> newMap(int size) {
        return new HashMap<>(size);
    }

    public static <T> Set<T> newSet(int size) {
        return new HashSet<>(size);
    }

    public static <K, V> Map<K, V> createIfNull(Map<K, V> map, int size) {
        return map == null ? newMap(size) : map;
    }

    /**
     * 所有值（集合）的元素个数之和
     */
    public static int getAllValueSumSize(Map<?, ? extends Collection<?>> map) {
        if (map == null) {
            return 0;
        }
        int sum = 0;
        // Null values count as zero, e.g. {a:[1,2], b:null, c:[]} sums to 2.
        for (Collection<?> c : map.values()) {
            if (c != null) {
                sum += c.size();
            }
        }
        return sum;
    }

    /**
     * 在分组groupKey的数据中，找出key的值等于value的那一条；值按字符串比较，所以字符串与长整型的ID也能对上
     */
    public static Map<String, Object> findByValue(Map<Object, List<Map<String, Object>>> group, String key,
                                                  Object value, Object groupKey) {
        if (group == null) {
            return null;
        }
        // A missing group and a missing match both return null, so callers cannot tell the two
        // apart.
        List<Map<String, Object>> list = group.get(groupKey);
        if (list == null) {
            return null;
        }
        for (Map<String, Object> m : list) {
            // Returns the first match only; a stored Long 42 matches the value "42" through
            // isSameValue.
            if (isSameValue(m.get(key), value)) {
                return m;
            }
        }
        return null;
    }

    /**
     * 找出第一个满足条件的元素，没有时返回null
     */
    public static <T, V> T findByValue(List<T> list, V value, BiPredicate<T, V> predicate) {
        if (list == null) {
            return null;
        }
        for (T e : list) {
            // The predicate receives each element together with the same value, and the first
            // element for which it returns true is the one returned.
            if (predicate.test(e, value)) {
                return e;
            }
        }
        return null;
    }

    /**
     * 按另一个列表的顺序对list排序，key为list中用于对照的字段；不在orders中的数据排在最后
     */
    public static void orderByAnotherList(List<Map<String, Object>> list, List<?> orders, String key) {
        if (isNullOrEmpty(list) || isNullOrEmpty(orders)) {
            return;
        }
        Map<String, Integer> indexMap = newMap(orders.size());
        for (int i = 0; i < orders.size(); i++) {
            // putIfAbsent keeps the first index of a duplicated entry, and String.valueOf lets a
            // Long 7 in orders match a String "7" in list; a null entry becomes "null" and so
            // matches rows that lack the key.
            indexMap.putIfAbsent(String.valueOf(orders.get(i)), i);
        }
        // Keys that are not found map to Integer.MAX_VALUE and sort after all listed ones, and
        // because List.sort is stable they keep their relative order; e.g. with orders [b,a], rows
        // keyed a,c,b become b,a,c.
        list.sort((e1, e2) -> Integer.compare(
                indexMap.getOrDefault(String.valueOf(e1.get(key)), Integer.MAX_VALUE),
                indexMap.getOrDefault(String.valueOf(e2.get(key)), Integer.MAX_VALUE)));
    }

    /**
     * 前limit个元素组成的新列表
     */
    public static <T> List<T> subList(List<T> list, int limit) {
        if (list == null) {
            return new ArrayList<>(0);
        }
        // Clamps limit to the range 0 to size and copies the result into a new list, so it does
        // not depend on the source; e.g. limit 5 on 3 items gives 3, and limit -1 gives none.
        return new ArrayList<>(list.subList(0, Math.max(0, Math.min(limit, list.size()))));
    }

    /**
     * The target must be non-null; only a null source is skipped.
     */
    public static <T> void addAll(Collection<T> target, Collection<? extends T> source) {
        if (source != null) {
            target.addAll(source);
        }
    }

    public static <T> void addIfNotNull(Collection<T> target, T e) {
        if (e != null) {
            target.add(e);
        }
    }

    /**
     * list中不在set里的字符串
     */
    public static List<String> findNotHaveOfString(List<String> list, Set<String> set) {
        List<String> result = new ArrayList<>();
        for (String s : list) {
            // Keeps the order and duplicates of list, so [a,b,a] against {b} gives [a,a].
            if (!set.contains(s)) {
                result.add(s);
            }
        }
        return result;
    }

    private static boolean isSameValue(Object v1, Object v2) {
        if (Objects.equals(v1, v2)) {
            return true;
        }
        // Equal objects match at once; otherwise two non-null values match when their string forms
        // are equal, so null matches only null.
        return v1 != null && v2 != null && String.valueOf(v1).equals(String.valueOf(v2));
    }
}
