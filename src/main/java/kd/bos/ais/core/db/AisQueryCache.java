/*
 * Keeps query results in the session-prefixed distributed cache as JSON strings, and uses this to
 * remember per session whether an application parameter marks the special version.
 */
package kd.bos.ais.core.db;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 此类用于智能问答的方法缓存
 * 
 */
public class AisQueryCache {
	private static Log logger = LogFactory.getLog(AisQueryCache.class);
	//系统环境属性
	private static final String KEY_IS_YZJ_SPECIAL_VERSION = "isyzjspecialversion";
	//应用id
	private static final String BIZ_APP_ID = "83bfebc8000037ac";

	private AisQueryCache() {
	}

	public static boolean isYzjSpecialVersion() {
		// The parameter is loaded for the fixed application id and view type, at the root org
		// returned by the parameter service, with account book 0. A missing map or a missing entry
		// counts as false.
		return queryWithCache("ais.yzjsp", () -> {
			// 查询系统环境属性: 是否是云之家专属版本
			AppParam appParam = new AppParam();
			appParam.setAppId(BIZ_APP_ID);
			appParam.setViewType("15");
			long orgId = ServiceSvcFactory.getService(IParameterHelperService.class)
			            .getParamRootOrgId();
			logger.info("rootorgid:{}", orgId);
			appParam.setOrgId(orgId);
			appParam.setActBookId(0L);
			Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(
					appParam);
			if (paramMap != null && paramMap.get(KEY_IS_YZJ_SPECIAL_VERSION) != null) {
				return (Boolean) paramMap.get(KEY_IS_YZJ_SPECIAL_VERSION);
			}
			return Boolean.FALSE;
		}, Boolean.class);
	}

	/**
	 * A cached string is deserialized into clazz. Otherwise the supplier runs and its result is
	 * serialized and stored, so later calls in the same session skip the supplier.
	 */
	public static <T> T queryWithCache(String key, Supplier<T> query, Class<T> clazz) {
		String value = CacheManager.get().get(key);
		if (value != null) {
			return SerializationUtils.fromJsonString(value, clazz);
		}
		T t = query.get();
		CacheManager.get().put(key, SerializationUtils.toJsonString(t));
		return t;
	}

	/**
	 * Works like queryWithCache, except that the cached JSON is read back as a list of clazz
	 * elements.
	 */
	public static <T> List<T> queryListWithCache(String key, Supplier<List<T>> query, Class<T> clazz) {
		String value = CacheManager.get().get(key);
		if (value != null) {
			return SerializationUtils.fromJsonStringToList(value, clazz);
		}
		List<T> list= query.get();
		CacheManager.get().put(key, SerializationUtils.toJsonString(list));
		return list;
	}
}
