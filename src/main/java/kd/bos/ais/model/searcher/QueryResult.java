/*
 * Search result holder: an ordered list of entity rows as key-value maps, the same kind of rows
 * grouped under arbitrary keys, and a search word per key; toString serializes it to JSON.
 */
package kd.bos.ais.model.searcher;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 搜索结果
 */
public class QueryResult {

	/**
	 * 实体列表
	 */
	private List<Map<String, Object>> orderList;
	/**
	 * 实体分组
	 */
	private Map<Object, List<Map<String, Object>>> group;

	/**
	 * 返回搜索词
	 */
	private Map<Object, String> searchWord;

	@Override
	public String toString() {
		return SerializationUtils.toJsonString(this);
	}

	public List<Map<String, Object>> getOrderList() {
		return orderList;
	}

	public void setOrderList(List<Map<String, Object>> orderList) {
		this.orderList = orderList;
	}

	/**
	 * Getters return the stored collections themselves, so changes made through them alter this
	 * result.
	 */
	public Map<Object, List<Map<String, Object>>> getGroup() {
		return group;
	}

	public void setGroup(Map<Object, List<Map<String, Object>>> group) {
		this.group = group;
	}

	public Map<Object, String> getSearchWord() {
		return searchWord;
	}

	public void setSearchWord(Map<Object, String> searchWord) {
		this.searchWord = searchWord;
	}
}
