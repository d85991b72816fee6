/*
 * Switches on entity configs that are still waiting for automatic activation, but only for the
 * forms handled in the current pull. activate first resolves each form id to its entity type id
 * through the form metadata. It then intersects these with a per-account cached set of entity
 * numbers whose config has autoActivate false. It marks the matching configs autoActivate true,
 * enables them through EntityConfigProxy, and removes them from the set it started with. The set
 * is read from ais_entity_cfg only when the cache has no entry.
 */
package kd.bos.ais.core.sync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.ais.core.EntityConfigProxy;
import kd.bos.ais.core.db.CacheManager;
import kd.bos.ais.util.CollectionUtil;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 本地缓存了待启用的表单实体。
 * 此类的内部逻辑是：自动启用表单单据实体。
 */
public class AutoActivateEntityService {
	private static Log log = LogFactory.getLog(AutoActivateEntityService.class);
	/**
	 * Serves both as the name of the local cache region and as the key of the one entry stored in
	 * it.
	 */
	private static final String CACHE_NUMBER = "ais_cfg_activate";
	
	private AutoActivateEntityService() {
		super();
	}

	/**
	 * 自动启用表单实体
	 * @param billFormIds 本轮拉取数据的单据页面标识集合
	 */
	public static void activate(List<String> billFormIds) {
		Set<String> toActivateSet = getToActivateSet();
		List<String> entityNumbers = getEntityTypeId(billFormIds);
		List<String> canActivateEntities = getCanActivateEntity(toActivateSet, entityNumbers);
		// Null means no handled entity is still waiting, so no config query or enable runs.
		if (canActivateEntities == null) {
			return;
		}
		doActivate(canActivateEntities);
		
		// Takes the activated entity numbers out of the set obtained at the start, so that set
		// stops listing them.
		for (String s : canActivateEntities) {
			toActivateSet.remove(s);
		}
	}
	
	/**
	 * 待启用表单实体集合
	 */
	private static Set<String> getToActivateSet() {
		LocalMemoryCache cache = getLocalMemoryCache();
		// Unchecked cast; the only value stored under this key is the Set put below.
		Set<String> set = (Set<String>) cache.get(CACHE_NUMBER);
		// A null entry means the set has not been loaded for this cache yet, so it is read from
		// the database and stored.
		if (set == null) {
			set = readToActivateSet();
			cache.put(CACHE_NUMBER, set);
		}
		return set;
	}
	
	/**
	 * 本地无缓存，或者缓存过期时，读取待启用表单实体
	 */
	private static Set<String> readToActivateSet() {
		// Only configs with autoActivate false are read, and only entitynumber is kept; the id
		// column is selected but not used.
		DynamicObjectCollection doc = QueryServiceHelper.query("ais_entity_cfg", "id,entitynumber", new QFilter[] {
				new QFilter("autoActivate", "=", Boolean.FALSE)
					});
		Set<String> entityNumbers = CollectionUtil.newSet(doc.size());
		for (DynamicObject e : doc) {
			entityNumbers.add(e.getString("entitynumber"));
		}
		return entityNumbers;
	}
	
	/**
	 * Resolves each form id to its entity type id. Any form whose config lookup throws is logged
	 * and skipped, so the result can be shorter than the input, and duplicate ids stay duplicated.
	 */
	private static List<String> getEntityTypeId(List<String> billFormIds) {
		List<String> result = new ArrayList<>(billFormIds.size());
		for (String s : billFormIds) {
			try {
				FormConfig formConfig = FormMetadataCache.getFormConfig(s);
				String entityNumber = formConfig.getEntityTypeId();
				result.add(entityNumber);
			} catch (Exception e) {
				log.warn(e.getMessage(), e);
			}
		}
		return result;
	}
	
	/**
	 * 本轮执行操作的单据&待启用单据的交集
	 * @param toActivateSet 待启用表单实体集合
	 * @param entityNumbers 本轮执行操作的表单实体集合
	 * @return 交集为空时返回null
	 */
	private static List<String> getCanActivateEntity(Set<String> toActivateSet, List<String> entityNumbers) {
		// Stays null until the first match, which gives the caller its "nothing to do" signal.
		// Duplicates pass through: with toActivateSet {a, b} and entityNumbers [b, c, b], the
		// result is [b, b].
		List<String> result = null;
		for (String s : entityNumbers) {
		   if (toActivateSet.contains(s)) {
			   if (result == null) {
				   // 以可以启用最大个数分配，只有在此时分配
				   result = new ArrayList<>(entityNumbers.size());
			   }
			   result.add(s);
		   }
		}
		return result;
	}
	
	private static void doActivate(List<String> entityNumbers) {
		log.info("ais--start activate entity " + entityNumbers);
		String selectFields = String.join(",", Arrays.asList("id", "dtsid", "entitynumber", "modifytime", "enable", "status", "autoActivate"));
		// Repeats the autoActivate false condition, so configs already flagged are not loaded
		// again even when they are in the list.
		QFilter[] filters = new QFilter[] { new QFilter("autoActivate", "=", false) };
		DynamicObjectCollection doc = EntityConfigProxy.queryByEntityNumber(entityNumbers, selectFields, filters);
		for (DynamicObject e : doc) {
			// The flag is set on each loaded row, and then the same collection is passed to
			// enable.
			e.set("autoActivate", Boolean.TRUE);
		}
		EntityConfigProxy.enable(doc, true);
		log.info("ais--end activate entity");
	}
	
	private static LocalMemoryCache getLocalMemoryCache() {
		// The region is separate for each account and is named by CACHE_NUMBER; the numeric
		// arguments are passed to CacheManager unchanged.
		return CacheManager.get().getLocalMemoryCache(RequestContext.get().getAccountId(), CACHE_NUMBER, true, 600, 1);
	}
	
}
