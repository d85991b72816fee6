/*
 * Caches the list permission filters for an entity and app so that repeated lookups in the same
 * session skip PermissionFilterUtil. getListPermissionFilters times doGetListPermissionFilters,
 * which rebuilds QFilters from a cached FilterCacheModel list, or calls loadCache to fetch the
 * filters and store them. A non-empty list value is not kept in the model itself:
 * HashLocalCacheService stores it in a second cache, and the model keeps only its hash and element
 * class. Both caches are opened per account with the same timeout, so each can drop entries on its
 * own; a lost value list makes the cached entry unusable and causes a reload.
 */
package kd.bos.ais.core.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IUserService;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 过滤值用hash缓存，减短缓存key的长度，不用每次都重新取
 */
public class EntityDataPermFilterCache {

	private static Log log = LogFactory.getLog(EntityDataPermFilterCache.class);
	private static final String CACHE_NUMBER = "ais_et_filter_L";
	/**
	 * Passed as the timeout to both local caches.
	 */
	private static final int TIME_OUT = 1800; // 30min
	
	private EntityDataPermFilterCache() {
	}

	/**
	 * Any failure is logged and thrown on, so no query runs without its permission filters.
	 */
	public static List<QFilter> getListPermissionFilters(String entityNumber, String appId,
                                                         IUserService userService) {
		try {
			long startTime = System.currentTimeMillis();
			List<QFilter> result = doGetListPermissionFilters(entityNumber, appId, userService);
			// Only a successful lookup is timed and logged; a failure goes straight to the catch.
			log.info(String.format("ais--getListPermissionFilters with cache for %s takes %s ms", entityNumber,
                    System.currentTimeMillis() - startTime));
			return result;
			
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
			throw e;
		}
	}

	private static List<QFilter> doGetListPermissionFilters(String entityNumber, String appId,
                                                            IUserService userService) {
		String key = getCacheKey(entityNumber, appId);
		@SuppressWarnings("unchecked")
		List<FilterCacheModel> filterCaches = (List<FilterCacheModel>) getCache().get(key);
		// No entry for this session, entity and app, so fetch the filters and try to cache them.
		if(filterCaches == null) {
			return loadCache(entityNumber, appId, userService);
		}
		// 过滤值的缓存可能已失效，此时需要重新加载
		List<QFilter> qFilters = toQFilter(filterCaches);
		// Null means a hashed value list is gone from the second cache. A cached empty list gives
		// an empty, non-null result and is returned as is.
		if (null != qFilters) {
			return qFilters;
		}
		return loadCache(entityNumber, appId, userService);
	}

	private static List<QFilter> loadCache(String entityNumber, String appId, IUserService userService) {
		List<QFilter> qFilters = callApiGetListPermissionFilters(entityNumber, appId, userService);
		boolean canCache = true;
		// Models are built in filter order. If any value is null, the loop stops and the partial
		// list is dropped, but the fetched filters are still returned.
		List<FilterCacheModel> filterCaches = new ArrayList<>(qFilters.size());
		for (QFilter e : qFilters) {
			Object value = e.getValue();
			if(value == null) {
				// null 值不缓存
				canCache = false;
				break;
			}
			FilterCacheModel filterCache = new FilterCacheModel();
			filterCache.setProperty(e.getProperty());
			filterCache.setCp(e.getCP());
			setValue(value, filterCache);
			filterCaches.add(filterCache);
		}
		if(canCache) {
			String key = getCacheKey(entityNumber, appId);
			getCache().put(key, filterCaches);
		} else {
			log.info(String.format("ais--entity %s list filter can not cache", entityNumber));
		}
		return qFilters;
	}

	/**
	 * A model holds either the value itself or, for a non-empty list, the hash and element type
	 * that point into the second cache.
	 */
	private static void setValue(Object value, FilterCacheModel filterCache) {
		if(!(value instanceof List)) {
			filterCache.setValue(value);
			return;
		}
		List<?> list = (List<?>) value;
		// An empty list has no element to take a type from, so it stays in the model and skips the
		// second cache.
		if(list.isEmpty()) {
			filterCache.setValue(value);
			return;
		}
		// Only the first element decides the type, and that type becomes part of the second-cache
		// key.
		Class<?> type = list.get(0).getClass();
		filterCache.setValueType(type);
		filterCache.setValueHash(HashLocalCacheService.put(list, type));
	}

	private static List<QFilter> toQFilter(List<FilterCacheModel> filterCaches) {
		if(filterCaches.isEmpty()) {
			return Collections.emptyList();
		}
		List<QFilter> result = new ArrayList<>(filterCaches.size());
		for (FilterCacheModel e : filterCaches) {
			QFilter q = toQFilter(e);
			if(q == null) {
				// One missing value list makes the whole cached entry unusable, rather than
				// returning only part of the filters.
				return null;
			}
			result.add(q);
		}
		return result;
	}

	private static QFilter toQFilter(FilterCacheModel e) {
		// A non-null value here is a plain value or an empty list stored directly; otherwise the
		// list is looked up by its hash and type.
		if(e.getValue() != null) {
			return new QFilter(e.getProperty(), e.getCp(), e.getValue());
		}
		List<?> values = HashLocalCacheService.get(e.getValueHash(), e.getValueType());
		if(values == null) {
			return null;
		}
		return new QFilter(e.getProperty(), e.getCp(), values);
	}

	private static List<QFilter> callApiGetListPermissionFilters(String entityNumber, String appId,
                                                                 IUserService userService) {
		MainEntityType mainEntityType;
		try {
			// An entity number that cannot be resolved fails the call, and nothing is cached.
			mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
			throw e;
		}
		long startTime = System.currentTimeMillis();
		List<QFilter> qFilters = PermissionFilterUtil.getListPermissionFilters(mainEntityType, true,
                appId, null, userService);
		log.info(String.format("ais--Perm getListPermissionFilters for %s takes %s ms", mainEntityType.getName(),
                System.currentTimeMillis() - startTime));
		// Null filters are dropped, so loadCache never reads a value from a null entry.
		List<QFilter> result = new ArrayList<>(qFilters.size());
		// 过滤空的qfilter
		for (QFilter q : qFilters) {
			if (q != null) {
				result.add(q);
			}
		}
		return result;
	}

	private static String getCacheKey(String entityNumber, String appId) {
		RequestContext ctx = RequestContext.get();
		// The key includes the global session id and the app id, so cached filters are per session
		// and app and never shared between users.
		return String.format("ais.filter.L.%s.%s.%s", ctx.getGlobalSessionId(), entityNumber, appId);
	}

	private static LocalMemoryCache getCache() {
		RequestContext ctx = RequestContext.get();
		int maxMemSize = 9;
		return CacheManager.get().getLocalMemoryCache(ctx.getAccountId(), CACHE_NUMBER,
                false, TIME_OUT, maxMemSize);
	}
	
	/**
	 * Second-level cache for filter value lists. Its key has no session or entity, so equal lists
	 * of the same type share one entry within an account.
	 */
	static class HashLocalCacheService {
		private static final String SECOND_CACHE_NUMBER = "ais_et_filter_v_value";
		private HashLocalCacheService() {
		}
		
		public static List<?> get(String hash, Class<?> type) {
			String cacheKey= getCacheKey(hash, type);
			@SuppressWarnings("unchecked")
			List<Object> value = (List<Object>) getCache().get(cacheKey);
			return value;
		}
		
		/**
		 * 缓存的Key为值的hash和类型
		 */
		public static String put(List<?> value, Class<?> type) {
			log.info("ais--perm data value size: " + value.size());
			// The returned hash is what the model keeps. A later put with the same key replaces
			// the stored list.
			String hash = calHash(value);
			String cacheKey= getCacheKey(hash, type);
			getCache().put(cacheKey, value);
			return hash;
		}
		
		private static String calHash(List<?> list) {
			// Sorting the string forms makes the hash ignore element order: [2, 1] and [1, 2] both
			// become "1-2-", so they share one entry.
			List<String> stringList = list.stream().map(String::valueOf).collect(Collectors.toList());
			Collections.sort(stringList);
			StringBuilder text = new StringBuilder();
			for (String string : stringList) {
				text.append(string).append('-');
			}
			return DigestUtils.sha256Hex(text.toString());
		}
		
		private static String getCacheKey(String key, Class<?> clazz) {
			// The hash is joined directly to the fully qualified class name, such as the hash
			// followed by "java.lang.Long".
			return key + clazz.getName();
		}

		private static LocalMemoryCache getCache() {
			RequestContext ctx = RequestContext.get();
			int maxMemSize = 400;
			return CacheManager.get().getLocalMemoryCache(ctx.getAccountId(), SECOND_CACHE_NUMBER,
                    false, TIME_OUT, maxMemSize);
		}
	}
	
	/**
	 * Cached form of one QFilter: property, compare operator, and either a direct value or a
	 * valueHash and valueType pair.
	 */
	static class FilterCacheModel {
		private String property;
		private String cp;
		private Object value;
		
		private String valueHash;
		private Class<?> valueType;
		
		public String getProperty() {
			return property;
		}
		public void setProperty(String property) {
			this.property = property;
		}
		public String getCp() {
			return cp;
		}
		public void setCp(String cp) {
			this.cp = cp;
		}
		public Object getValue() {
			return value;
		}
		public void setValue(Object value) {
			this.value = value;
		}
		public String getValueHash() {
			return valueHash;
		}
		public void setValueHash(String valueHash) {
			this.valueHash = valueHash;
		}
		public Class<?> getValueType() {
			return valueType;
		}
		public void setValueType(Class<?> valueType) {
			this.valueType = valueType;
		}
	}
}
