package kd.bos.ais.core.sync;

import java.util.List;

/**
 * Supplies one entity's rows for the ES sync: a row count, a paged row fetch, and the pkids to
 * delete.
 */
public interface IDataCollector {
	String getEntityNumber();
	
	int getTotal(long lastSyncTime);
	
	EsPrepareData getToSaveData(long lastSyncTime, int offset, int size);
	
	/**
	 * 获取需要删除的数据的pkid列表。
	 */
	List<String> getToDeleteDataPkid(List<String> pkidList);
}
