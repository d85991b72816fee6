/*
 * Reports whether every item in the list has a count of zero or less, returning true for an empty
 * list.
 */
package kd.bos.ais.core.searcher;

import java.util.List;

import kd.bos.ais.model.SearchResultItem;

public class SearchResultModelService {

    /**
     * 判断该集合内所有元素的数量是否都为0。
     *
     * @param list
     * @return
     */
    public static boolean isAllCountZero(List<SearchResultItem> list) {

        for (SearchResultItem e : list) {
            if (e.getCount() > 0) {
                return false;
            }
        }
        return true;
    }
}
