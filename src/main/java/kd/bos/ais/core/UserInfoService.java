/*
 * Reports the calling user's identity as a search response, through a lazily created singleton.
 */
package kd.bos.ais.core;

import java.util.HashMap;
import java.util.Map;

import kd.bos.ais.model.AreaEnum;
import kd.bos.ais.model.SearchResponse;
import kd.bos.context.RequestContext;

/**
 * 此类用于提供当前的用户信息
 * 
 */
public class UserInfoService {

	private static class Holder {
		private static UserInfoService instance = new UserInfoService();
	}

	public static UserInfoService get() {
		return Holder.instance;
	}

	/**
	 * Reads the user id, tenant code, account id and global session id from the current thread's
	 * request context and wraps them under the UserInfo area key, so the result belongs to
	 * whichever request calls it.
	 */
	public SearchResponse getUserInfo(){
		Map<String, Object> userInfo = new HashMap<>(3);
		RequestContext ctx = RequestContext.get();
		userInfo.put("userId", ctx.getCurrUserId());
		userInfo.put("tenantId", ctx.getTenantCode());
		userInfo.put("accountId", ctx.getAccountId());
		userInfo.put("sessionId", ctx.getGlobalSessionId());

		SearchResponse resp = new SearchResponse();
		resp.setKey(AreaEnum.UserInfo.name());
		resp.setData(userInfo);
		return resp;
	}

}
