/*
 * Copies base data from every registered collector into Elasticsearch (ES), at most once per ten
 * minutes per account, judged by a timestamp kept in the app cache. A run first deletes the ES
 * documents of all collectors' entity numbers, but only on the first run under the current
 * day-of-year key. It then loads each collector's rows in full, tags every row with the entity
 * name, and builds an esid plus a language-specific name field before transferring them. A failure
 * in one collector is logged and the others still run.
 */
package kd.bos.ais.core.sync;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import kd.bos.ais.core.db.CacheManager;
import kd.bos.ais.core.searcher.EsDataTransfer;
import kd.bos.ais.util.CollectionUtil;
import kd.bos.ais.util.DtsUtil;
import kd.bos.context.RequestContext;
import kd.bos.dts.impl.fulltext.mapping.CommonUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 把应用、应用菜单、轻分析菜单及首页轻分析卡片的基础字段的数据同步到Es
 */
public class EsDataUpdater {
	private static Log log = LogFactory.getLog(EsDataUpdater.class);
	
	//静态内部类延迟初始化
	private static class Holder{
		private static EsDataUpdater instance = new EsDataUpdater();
	}
	
	public static EsDataUpdater get() {
		return Holder.instance;
	}

	private EsDataUpdater() {
		super();
	}
	
	public void update() {
		sync();
	}
	
	/**
	 * With the last sync at T, a call at T plus 9 minutes returns false and one at T plus 11
	 * minutes returns true. With no stored time the value is 0, so the first call always syncs.
	 */
	private boolean isToSync() {
		long diff = 10 * 60 * 1000L;
		return System.currentTimeMillis() - getLastSyncTime() > diff;
	}
	
	private void sync() {
		if (!isToSync()) {
			return;
		}
		long start = System.currentTimeMillis();
		List<IDataCollector> collectors = DataCollectorFactory.get().getAllDataCollector();
		
		List<String> entityNumbers = getEntityNumber(collectors);
		// Deletion runs before transfer, so on the day's first run the rows written afterwards
		// replace the old documents. An exception from the delete leaves the method before the
		// timestamp is saved.
		delete(entityNumbers);
		transferToEs(collectors);
		
		// Set even when some collectors failed inside transferToEs, so those collectors wait for
		// the next ten-minute window.
		setLastSyncTime(System.currentTimeMillis());
		log.info(String.format("ais--sync to es takes %s ms", System.currentTimeMillis() - start));
	}
	
	private void transferToEs(List<IDataCollector> collectors) {
		EsDataTransfer transfer = EsDataTransfer.get();
		// A last sync time of 0 asks for all rows. The total is then used as the page size from
		// offset 0, so one call returns everything; the Qing card collector reports
		// Integer.MAX_VALUE.
		long localLastSyncTime = 0L;
		for (IDataCollector collector : collectors) {
			try {
				int offset = 0;
				int total = collector.getTotal(localLastSyncTime);
				EsPrepareData data = collector.getToSaveData(localLastSyncTime, offset, total);
			
				List<Map<String, Object>> rowList = data.getRowData();
				if (CollectionUtil.isNullOrEmpty(rowList)) {
					continue;
				}
				// The entity name has to be in each row before applyRow, because applyRow reads it
				// back to build esid.
				addToRow(rowList, DtsUtil.getEntityNameKey(), data.getEntityName());
				applyRow(rowList, data.getIdKey(), DtsUtil.getEntityNameKey());
				transfer.transferToEs(rowList, DtsUtil.getESPkidKey());
				
				log.info(String.format("ais--transferToEs(), size=%s", rowList.size()));
			} catch (Exception e) {
				log.warn("ais--" + "transferToEs error。" + e.getMessage(), e);
			}
		}
	}
	
	private void delete(List<String> entityNumbers) {
		// 每天只删除一次
		if (isDeleted()) {
			return;
		}
		log.info(String.format("ais--delete data in es. entityNumbers: %s", entityNumbers));
		EsDataTransfer.get().deleteByEntityNumber(entityNumbers);
		setDeleted();
	}

	private boolean isDeleted() {
		String key = getKeyOfToDelete();
		Boolean haveDeleted = getCache().get(key, Boolean.class);
		return haveDeleted != null;
	}
	
	private void setDeleted() {
		String key = getKeyOfToDelete();
		getCache().put(key, Boolean.TRUE);
	}
	
	private String getKeyOfToDelete() {
		// The key holds only the day of the year, for example "ais.es.app.del.45", so it is shared
		// by all accounts, unlike the sync key.
		return String.format("ais.es.app.del.%s", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
	}
	
	private long getLastSyncTime() {
		String key = getKeyOfLastSyncTime();
		Long v = getCache().get(key, Long.class);
		return v == null ? 0 : v;
	}
	
	private void setLastSyncTime(long ts) {
		String key = getKeyOfLastSyncTime();
		getCache().put(key, ts);
	}
	
	private String getKeyOfLastSyncTime() {
		return "ais.es.app.sync." + RequestContext.get().getAccountId();
	}
	
	private IAppCache getCache() {
		return CacheManager.get().getAppCache();
	}
	
	private void applyRow(List<Map<String, Object>> rowList, String idKey, String entityNameKey) {
		for (Map<String, Object> map : rowList) {
			// The ES id is derived from the row's entity name and its database id under the
			// collector's id key.
			String dbId = String.valueOf(map.get(idKey));
			String entityName = String.valueOf(map.get(entityNameKey));
			String id = CommonUtils.getIdByEntityNamePkId(entityName, dbId);
			map.put("esid", id);
			
			// The row's plain name is moved to a field named for its locale and the default type.
			// The cast requires localeid to be a String.
			String localeid = (String) map.get("localeid");
			String langName = DtsUtil.getTypeFieldName(CommonUtils.getLangPN("name", localeid), DtsUtil.getDefaultType());
			map.put(langName, map.get("name"));
			
			// The raw localeid and name keys are removed so they are not sent along with the
			// renamed field.
			map.remove("localeid");
			map.remove("name"); 
		}	
	}
	
	private void addToRow(List<Map<String, Object>> rowList, String key, Object value) {
		for (Map<String, Object> m : rowList) {
			m.put(key, value);
		}
	}
	
	private List<String> getEntityNumber(List<IDataCollector> collectors) {
		List<String> numbers = new ArrayList<>(collectors.size());
		for (IDataCollector e : collectors) {
			numbers.add(e.getEntityNumber());
		}
		return numbers;
	}
	
}
