/*
 * Sends search text to remote NLP HTTP services and turns their JSON replies into search
 * parameters, rankings and corrected text. The main path runs routeAndParseFilter, then route
 * (which calls intentClassify only when no form is given), then nl2sql, doNL2sql, parse and
 * parseSuccessResult. Each service call builds a parameter map carrying the request context's
 * trace, account and tenant ids, logs the request and its elapsed time through logInfo, and treats
 * errcode 0 as success. A transport IOException becomes KDException(Constants.IO_ERROR), and a
 * nonzero errcode becomes a KDException carrying the service's description, except in
 * nl2sql4Filter, which returns an error JSON instead.
 */
package kd.bos.ais.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.ais.core.db.CacheManager;
import kd.bos.ais.core.db.EntityMetaManager;
import kd.bos.ais.core.db.SearchEntityUserCache;
import kd.bos.ais.core.db.SearchTypeManager;
import kd.bos.ais.core.db.UserManager;
import kd.bos.ais.core.searcher.BillFormSearcher;
import kd.bos.ais.core.sync.MenuClickLogService;
import kd.bos.ais.model.BillForm;
import kd.bos.ais.model.BillSearchParam;
import kd.bos.ais.model.Filter;
import kd.bos.ais.model.NLURoute;
import kd.bos.ais.model.nlp.EntityMetaWithOP;
import kd.bos.ais.model.nlp.NlpRank;
import kd.bos.ais.util.AisUtil;
import kd.bos.ais.util.CollectionUtil;
import kd.bos.ais.util.Constants;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IPageCache;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

/**
 * 调用NLP的服务
 */
@SuppressWarnings("unchecked")
public class NLUInvoker {
	private final static Log log = LogFactory.getLog(NLUInvoker.class);

	/**
	 * Sent as the "type" parameter to the rerank service: the app-menu type is used by
	 * rerank(input, list) and the entity type by entityRank.
	 */
	private static final String RANK_TYPE_APP_MENU = "app_menuid_rank";
	private static final String RANK_TYPE_ENTITY= "entity_rank";

	//建立链接的超时时间(ms)
	private static final int CONNECTION_TIMEOUT = 3000;
	//读取数据的超时时间(ms)
	private static final int SOCKET_TIMEOUT = 5000;

	/**
	 * the input field maxlength to 80
	 */
	public static final int INPUT_MAX_LEN = 80;

	/**
	 * Holder idiom: the JVM initialises Holder on the first get() call, so the single instance is
	 * created lazily and exactly once without explicit locking.
	 */
	private static class Holder {
		private final static NLUInvoker instance = new NLUInvoker();
	}

	public static NLUInvoker get() {
		return Holder.instance;
	}

	/**
	 * 意图识别以及实体(不传billFormType)，某个具体的实体(传billFormType时)
	 *
	 * @param billFormType 某一张单据的元信息，null没有该入参
	 * @param text         请求的文本
	 * @return {@link BillSearchParam} 解析后的文本，以及查询的类型
	 */
	public BillSearchParam routeAndParseFilter(BillForm billFormType, String text, long reqTs, IPageCache pageCache) {
		// Passes allFailAsNull as true, so a parse that yields no filters returns null to the
		// caller.
		return routeAndParseFilter(billFormType, text, reqTs, pageCache, true);
	}

	/**
	 * 意图识别以及实体(不传billFormType)，某个具体的实体(传billFormType时)
	 *
	 * @param allFailAsNull 0个filter时返回null
	 * @return {@link BillSearchParam} 解析后的文本，以及查询的类型
	 */
	public BillSearchParam routeAndParseFilter(BillForm billFormType, String text, long reqTs, IPageCache pageCache,
			boolean allFailAsNull) {
		// The logged cost covers both the routing call and the nl2sql call.
		long start = System.currentTimeMillis();
		NLURoute nluRoute = route(billFormType, text);
		if (nluRoute == null)
			return null;
		// The route's text is parsed rather than the raw input, because intent classification may
		// return rewritten text.
		BillSearchParam billSearchParam = nl2sql(nluRoute.getBillFormId(), nluRoute.getText(), pageCache);
		log.info(String.format("route and nlu，cost: %s(ms)", (System.currentTimeMillis() - start)));
		if (billSearchParam == null)
			return null;
		// With allFailAsNull, a null or empty filter list gives null even when the service
		// returned a desc.
		if (allFailAsNull && (billSearchParam.getFilters() == null || billSearchParam.getFilters().isEmpty()))
			return null;
		// nluText holds the text actually parsed, while inputText keeps the caller's original.
		billSearchParam.setNluText(nluRoute.getText());
		billSearchParam.setInputText(text);
		return billSearchParam;
	}

	/**
	 * With no form, intent classification picks the target form, and null is returned when it
	 * names none. With a form, its entity number and the unchanged text are used with no remote
	 * call.
	 */
	private NLURoute route(BillForm billFormType, String text) {
		if (billFormType == null) {
			// billFormType is null on this branch, so intentClassify sends type "all" and
			// isBasicData "false".
			NLURoute nluRoute = intentClassify(billFormType, text);
			if (nluRoute == null || nluRoute.getBillFormId() == null || nluRoute.getBillFormId().isEmpty())
				return null;
			return nluRoute;
		}
		NLURoute nluRoute = new NLURoute();
		nluRoute.setBillFormId(billFormType.getEntityNumber());
		nluRoute.setText(text);
		return nluRoute;
	}

	/**
	 * 意图识别
	 *
	 * @throws KDException NLP出错
	 */
	public NLURoute intentClassify(BillForm billFormType, String text) {
		// Searchable forms are split into basedata and non-basedata candidate lists. Each entry
		// pairs the caption of the entity number ("name") with the form number ("number").
		List<Map<String, String>> billForms = new ArrayList<>(2);
		List<Map<String, String>> basedatas = new ArrayList<>(2);

		SearchTypeManager typeManager = SearchTypeManager.get();
		for (BillForm e : SearchEntityUserCache.get().getSearchableBillForm()) {
			if (e.isBasedata())
				basedatas.add(createParam(typeManager.getCaption(e.getEntityNumber()), e.getNumber()));
			else
				billForms.add(createParam(typeManager.getCaption(e.getEntityNumber()), e.getNumber()));
		}

		String url = SearchConfig.getIntentClassifyUrl();
		// Example: a null form sends type "all" and isBasicData "false"; a given form sends its
		// own number and its isBasedata flag.
		String type = billFormType == null ? "all" : billFormType.getNumber();
		String isBasicData = String.valueOf(billFormType == null ? false : billFormType.isBasedata());
		RequestContext rc = RequestContext.get();

		Map<String, String> params = new HashMap<>();
		params.put("type", type);
		params.put("isBasicData", isBasicData);
		params.put("question", text);
		params.put("record", SerializationUtils.toJsonString(billForms));
		params.put("basicdata", SerializationUtils.toJsonString(basedatas));
		params.put("traceId", rc.getTraceId());
		params.put("accountId", rc.getAccountId());
		params.put("tenantId", rc.getTenantId());

		logInfo(String.format("ais-intentClassify, url=%s, type=%s, isBasicData=%s, question=%s", url, type,
				isBasicData, text), params);

		long start = System.currentTimeMillis();
		String resp = null;
		try {
			resp = AisUtil.postByFormUrlEncoded(url, null, params);
		} catch (IOException e) {
			log.warn("intentClassify cause error：" + url + " : " + CommonUtil.getStackTrace(e));
			throw new KDException(Constants.IO_ERROR);
		}
		logInfo(String.format("ais-intentClassify, resp, cost：%s(ms)", (System.currentTimeMillis() - start)), resp);

		// fastjson's getIntValue yields 0 when errcode is absent, so a reply without errcode takes
		// the success branch.
		JSONObject obj = JSON.parseObject(resp);
		int errcode = obj.getIntValue("errcode");
		if (errcode == 0) {
			JSONObject data = obj.getJSONObject("data");
			String actualBillFormId = data.getString("tnumber");
			// A blank tnumber or an empty question gives null, which route passes on, so
			// routeAndParseFilter also returns null.
			if (actualBillFormId == null || actualBillFormId.trim().isEmpty())
				return null;
			String processedText = data.getString("question");
			if (processedText == null || processedText.isEmpty())
				return null;
			return new NLURoute(actualBillFormId, processedText);
		}

		// A nonzero errcode is raised as KDException with code bos.ais.core.nlu.err and the
		// service's description as the message.
		String msg = obj.getString("description");
		log.warn("intentClassify遇到问题：" + msg);
		throw new KDException(new ErrorCode("bos.ais.core.nlu.err", msg));
	}

	private Map<String, String> createParam(String name, String number) {
		Map<String, String> p = new HashMap<>();
		p.put("name", name);
		p.put("number", number);
		return p;
	}

	public BillSearchParam nl2sql(String billFormId, String text, IPageCache pageCache) {
		String resp = doNL2sql(billFormId, text);
		return parse(billFormId, resp);
	}

	/**
	 * Returns the raw service JSON on success and never throws. A blank form id or text gives
	 * errcode 400 with a fixed description, a service errcode gives 400 with the service's
	 * description, and any exception, including the IO KDException from doNL2sql, gives 400 with
	 * "AIS Exception".
	 */
	public String nl2sql4Filter(String billFormId, String text) {
		Map<String, Object> errMap = new HashMap<>();
		errMap.put("errcode", 400);
		if (StringUtils.isEmpty(billFormId)) {
			errMap.put("description", "billFormId is blank");
			return JSON.toJSONString(errMap);
		}
		if (StringUtils.isEmpty(text)) {
			errMap.put("description", "input is blank");
			return JSON.toJSONString(errMap);
		}
		text = text.trim();
		try {
			String result = doNL2sql(billFormId, text);
			JSONObject obj = JSON.parseObject(result);
			int errCode = obj.getIntValue("errcode");
			if (errCode == 0)
				return result;
			errMap.put("description", obj.getString("description"));
			return JSON.toJSONString(errMap);
		} catch (Exception e) {
			log.warn("nl2sql4Filter,解析结果遇到问题：" + CommonUtil.getStackTrace(e));
			errMap.put("description", "AIS Exception");
			return JSON.toJSONString(errMap);
		}
	}

	/**
	 * Loads the form's metadata with operations, then delegates to the overload that posts it
	 * together with the text.
	 */
	public String doNL2sql(String billFormId, String text) {
		EntityMetaWithOP entityMeta = EntityMetaManager.get().getBillFormMetaWithOP(billFormId);
		return doNL2sql(text, entityMeta);
	}

	public String doNL2sql(String text, EntityMetaWithOP entityMeta) {
		String url = SearchConfig.getNL2SqlUrl();
		RequestContext rc = RequestContext.get();
		String userName = rc.getUserName();
		// The department id comes from getDptid, which can be an empty string when the user has no
		// department.
		String dptid = getDptid(String.valueOf(rc.getCurrUserId()));

		Map<String, Object> params = new HashMap<>();
		// Input is cut to INPUT_MAX_LEN characters, so a 100-character query sends only its first
		// 80; null text is sent as null.
		if (text != null && text.length() > INPUT_MAX_LEN)
			text = text.substring(0, INPUT_MAX_LEN);
		params.put("text", text);
		params.put("userName", rc.getUserName());
		params.put("userDept", dptid);
		params.put("traceId", rc.getTraceId());
		params.put("tenantId", rc.getTenantId());
		params.put("accountId", rc.getAccountId());
		params.put("es", SerializationUtils.toJsonString(BillFormSearcher.get().getEsInfo()));
		params.put("entityMeta", SerializationUtils.toJsonString(entityMeta));

		logInfo(String.format("ais--nl2sql, url=%s, text=%s, userName=%s, userDept=%s", url, text, userName, dptid),
				null);

		Map<String, String> header = new HashMap<>();
		// Unlike the other calls, which go through AisUtil, this one posts through HttpClientUtils
		// with an explicit header and the 3000 ms connect and 5000 ms read timeouts.
		header.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

		long start = System.currentTimeMillis();
		String result;
		try {
			result = HttpClientUtils.post(url, header, params, CONNECTION_TIMEOUT, SOCKET_TIMEOUT);
		} catch (IOException e) {
			log.warn("nl2sql算法错误," + url + " : " + e.getMessage(), e);
			throw new KDException(Constants.IO_ERROR);
		}
		logInfo(String.format("ais--nl2sql, resp, cost：%s(ms)", (System.currentTimeMillis() - start)), result);
		return result;
	}

	/**
	 * An unparseable reply is logged and gives null. errcode 0 gives a BillSearchParam stamped
	 * with the given form id, and any other errcode throws KDException with code
	 * data.nlp.nl2sql.parse.
	 */
	private BillSearchParam parse(String billFormId, String resp) {
		JSONObject obj = null;
		try {
			obj = JSON.parseObject(resp);
		} catch (Exception e) {
			log.warn("nl2sql,解析结果遇到问题：" + CommonUtil.getStackTrace(e));
			return null;
		}

		int errcode = obj.getIntValue("errcode");
		if (errcode == 0) {
			JSONObject data = obj.getJSONObject("data");
			BillSearchParam billSearchParam = parseSuccessResult(data);
			billSearchParam.setBillFormId(billFormId);
			return billSearchParam;
		}
		String msg = obj.getString("description");
		throw new KDException(new ErrorCode("data.nlp.nl2sql.parse", msg));
	}

	/**
	 * Each filter item becomes Filter(field, cp, values, id), with every value read as a string.
	 * Filters stay unset when the array is missing or empty, which routeAndParseFilter treats as
	 * no filters; desc is copied in every case.
	 */
	private BillSearchParam parseSuccessResult(JSONObject data) {
		BillSearchParam billSearchParam = new BillSearchParam();
		JSONArray filterArr = data.getJSONArray("filter");
		if (filterArr != null && !filterArr.isEmpty()) {
			int filterSize = filterArr.size();
			List<Filter> filters = new ArrayList<>(filterSize);
			for (int i = 0; i < filterSize; i++) {
				JSONObject e = filterArr.getJSONObject(i);
				String field = e.getString("field");
				String id = e.getString("id");
				String cp = e.getString("cp");
				JSONArray qFilterValueArr = e.getJSONArray("value");
				int qFilterValueArrSize = qFilterValueArr.size();
				List<String> qFilterValue = new ArrayList<>(qFilterValueArrSize);
				for (int j = 0; j < qFilterValueArrSize; j++) {
					qFilterValue.add(qFilterValueArr.getString(j));
				}
				filters.add(new Filter(field, cp, qFilterValue, id));
			}
			billSearchParam.setFilters(filters);
		}
		billSearchParam.setDesc(data.getString("desc"));
		return billSearchParam;

	}

	/**
	 * On a cache miss the user's department ids are queried and the first one is used, or an empty
	 * string when there are none. The result, even an empty one, is cached under the fixed key, so
	 * the next call skips the query.
	 */
	private String getDptid(String userId) {
		// 查缓存
		String cacheKey = "ais.pt.dpt";
		String dptid = CacheManager.get().get(cacheKey);
		if (dptid != null)
			return dptid;

		UserManager userManager = new UserManager();
		List<Long> dptidList = userManager.getUserDptid(userId);
		if (dptidList != null && !dptidList.isEmpty())
			dptid = String.valueOf(dptidList.get(0));
		else
			dptid = "";
		CacheManager.get().put(cacheKey, dptid);
		return dptid;
	}

	/**
	 * type appears only in the log line and is not sent to the service.
	 */
	public String spellCorrection(String type, String input) {
		String url = SearchConfig.getSpellCorrectionUrl();
		RequestContext rc = RequestContext.get();

		Map<String, String> params = new HashMap<>();
		params.put("query", input);
		params.put("es", SerializationUtils.toJsonString(BillFormSearcher.get().getEsInfo()));
		params.put("traceId", rc.getTraceId());
		params.put("accountId", rc.getAccountId());
		params.put("tenantId", rc.getTenantId());

		logInfo(String.format("ais-spellCorrection, url=%s, type=%s, query = %s", url, type, input), null);

		long start = System.currentTimeMillis();
		String resp;
		try {
			resp = AisUtil.postByFormUrlEncoded(url, null, params);
		} catch (IOException e) {
			log.warn("spellCorrection遇到问题：" + url + " : " + CommonUtil.getStackTrace(e));
			throw new KDException(Constants.IO_ERROR);
		}
		logInfo(String.format("ais-spellCorrection, resp, cost：%s(ms)", (System.currentTimeMillis() - start)), resp);

		JSONObject obj = JSON.parseObject(resp);
		int errcode = obj.getIntValue("errcode");
		if (errcode == 0) {
			JSONObject data = obj.getJSONObject("data");
			// Returns the first correction candidate, or the input unchanged when correct_result
			// is missing or empty.
			JSONArray correctResult = data.getJSONArray("correct_result");
			if (correctResult != null && !correctResult.isEmpty())
				return correctResult.getString(0);
			return input;
		}

		String msg = obj.getString("description");
		log.warn("spellCorrection遇到问题，NLP的错误信息：" + msg);
		throw new KDException(new ErrorCode("bos.ais.core.nlu.err", msg));
	}

	/**
	 * Null data logs only the title, and a String is appended as is. Any other object is
	 * serialised to JSON and, unless detail logging is on, cut to 300 characters plus "..."; for
	 * example, 450 characters of JSON log only the first 300.
	 */
	private static void logInfo(String title, Object data) {
		if (data == null)
			log.info(title);
		else if (data instanceof String)
			log.info(title + ", 内容: " + data);
		else {
			String s = SerializationUtils.toJsonString(data);
			if (s.length() > 300) {
				if (CacheManager.get().isShowDetailLog())
					log.info(title + ", 内容:\n" + s);
				else
					log.info(title + ", 内容:\n" + s.substring(0, 300) + "...");
			} else
				log.info(title + ", 内容:\n" + s);
		}
	}

	/********************************
	 * 排序
	 ***********************************************************/
	public List<NlpRank> rerank(String input, List<NlpRank> list) {
		// A null, empty or single-element list is returned as is, since there is nothing to
		// reorder, and no remote call is made.
		if (CollectionUtil.isNullOrEmpty(list) || list.size() == 1) {
			return list;
		}
		return rerank(input, list, RANK_TYPE_APP_MENU);
	}

	/**
	 * Reranks with an empty query and falls back to the first input element when the service
	 * returns nothing, so the list is expected to be non-empty.
	 */
	public NlpRank getTop1App(List<NlpRank> list) {
		List<NlpRank> result = rerank("", list);
		if (CollectionUtil.isNullOrEmpty(result)) {
			return list.get(0);
		}
		return result.get(0);
	}

	/**
	 * Each entity number is wrapped in an NlpRank whose recordid is its 1-based position, with
	 * empty appid and entitytype; for example, ["a","b"] gets recordids "1" and "2". The form ids
	 * come back in the service's order, or the input list is returned when the result is empty.
	 */
	public List<String> entityRank(List<String> entityNumbers) {
		if (entityNumbers.isEmpty())
			return entityNumbers;
		List<NlpRank> ranks = new ArrayList<>(entityNumbers.size());
		for (int i = 0; i < entityNumbers.size(); i++) {
			NlpRank r = new NlpRank();
			r.setFormid(entityNumbers.get(i));
			r.setRecordid(String.valueOf(i + 1));
			r.setAppid("");
			r.setEntitytype("");
			ranks.add(r);
		}
		List<NlpRank> result = rerank("", ranks, RANK_TYPE_ENTITY);
		if (CollectionUtil.isNullOrEmpty(result)) {
			return entityNumbers;
		}
		return result.stream().map(NlpRank::getFormid).collect(Collectors.toList());
	}

	/**
	 * The candidates are sent as one JSON string together with the current user id and the
	 * Elasticsearch info from MenuClickLogService.
	 */
	private List<NlpRank> rerank(String input, List<NlpRank> list, String type) {
		String url = SearchConfig.getRerankUrl();
		RequestContext rc = RequestContext.get();

		Map<String, String> params = new HashMap<>();
		String candidateString = SerializationUtils.toJsonString(list);
		params.put("uid", String.valueOf(rc.getCurrUserId()));
		params.put("query", input);
		params.put("es", SerializationUtils.toJsonString(MenuClickLogService.getEsInfo()));
		params.put("candidate", candidateString);
		params.put("type", type);
		params.put("traceId", rc.getTraceId());
		params.put("accountId", rc.getAccountId());
		params.put("tenantId", rc.getTenantId());

		logInfo(
				String.format("ais-rerank, url=%s, query=%s, type=%s, candidate=%s", url, input, type, candidateString),
				null);

		long start = System.currentTimeMillis();
		String resp = null;
		try {
			resp = AisUtil.postByFormUrlEncoded(url, null, params);
		} catch (IOException e) {
			log.warn("rerank ：" + url + " error: " + CommonUtil.getStackTrace(e));
			throw new KDException(Constants.IO_ERROR);
		}
		logInfo(String.format("ais-rerank resp, cost：%s(ms), ", (System.currentTimeMillis() - start)), resp);

		JSONObject obj = JSON.parseObject(resp);
		int errcode = obj.getIntValue("errcode");
		if (errcode == 0) {
			JSONObject data = obj.getJSONObject("data");
			JSONArray rerankResult = data.getJSONArray("rerank_result");
			return parseRerankSuccessResult(rerankResult);
		}
		String msg = obj.getString("description");
		log.warn("rerank cause error :" + msg);
		throw new KDException(new ErrorCode("bos.ais.core.nlu.err", msg));
	}

	/**
	 * A missing rerank_result gives an empty list, which the public callers turn into a fallback
	 * to their input. The service's "type" field maps to entitytype.
	 */
	private static List<NlpRank> parseRerankSuccessResult(JSONArray rerankResult) {
		if (rerankResult == null)
			return Collections.emptyList();
		List<NlpRank> result = new ArrayList<>(rerankResult.size());
		for (int i = 0; i < rerankResult.size(); i++) {
			NlpRank rank = new NlpRank();
			JSONObject e = rerankResult.getJSONObject(i);
			rank.setAppid(e.getString("appid"));
			rank.setFormid(e.getString("formid"));
			rank.setEntitytype(e.getString("type"));
			rank.setRecordid(e.getString("recordid"));
			result.add(rank);
		}
		return result;
	}
}
