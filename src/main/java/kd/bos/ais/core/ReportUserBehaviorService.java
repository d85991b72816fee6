/*
 * Queues user-behaviour records on a shared static BatchProcessor whose consumer serialises each
 * batch to JSON and uploads it through CloudAppUtil.reportData. Callers pass either one
 * UserBehavior or a list of DataOneMessageVO, which convert maps by table name into events. Both
 * report overloads do nothing when reporting is disabled.
 */
package kd.bos.ais.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lmax.disruptor.TimeoutBlockingWaitStrategy;
import com.lmax.disruptor.dsl.ProducerType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.ais.model.UserBehavior;
import kd.bos.ais.model.dataone.DataOneMessageVO;
import kd.bos.ais.util.CloudAppUtil;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 用于上报用户行为
 */
public class ReportUserBehaviorService {

	/**
	 * Private constructor, because every member is static.
	 */
	private ReportUserBehaviorService() {
	}

	private static final Log log = LogFactory.getLog(ReportUserBehaviorService.class);

	/**
	 * ProducerType.MULTI lets many request threads publish at once, and the timeout wait strategy
	 * blocks waiting consumers, waking them after at most 10 seconds.
	 */
	private static final BatchProcessor<UserBehavior> batchProcessor = new BatchProcessor<>(256, ProducerType.MULTI,
			new TimeoutBlockingWaitStrategy(10, TimeUnit.SECONDS), getConsumerThreadFactory(), getConsumer(), 100);

	private static ThreadFactory getConsumerThreadFactory() {
		return new ThreadFactory() {
			private final AtomicInteger i = new AtomicInteger();

			@Override
			public Thread newThread(Runnable r) {
				// Thread names are numbered from 1, as in ais.user.behavior-1,
				// ais.user.behavior-2.
				return new Thread(r, "ais.user.behavior-" + i.incrementAndGet());
			}
		};
	}

	private static Consumer<List<UserBehavior>> getConsumer() {
		return ReportUserBehaviorService::doPostData;
	}

	/**
	 * Upload failures are logged and swallowed, so an exception never escapes into the consumer
	 * thread and that batch is not retried here.
	 */
	private static void doPostData(List<UserBehavior> list) {
		try {
			String jsonStr = JSON.toJSONString(list);
			CloudAppUtil.reportData(jsonStr);
			log.info("用户行为数据上报" + list.size() + "条数据");
		} catch (Exception exp) {
			log.warn("用户行为数据上报出错," + exp.getMessage(), exp);
		}
	}

	public static boolean isEnabled() {
		return CloudAppUtil.isEnabledReport();
	}

	public static void report(UserBehavior userBehavior) {
		if (isEnabled()) {
			batchProcessor.put(userBehavior);
		}
	}

	/**
	 * convert runs only when reporting is enabled, so a disabled service does no conversion work.
	 */
	public static void report(List<DataOneMessageVO> msgVOList) {
		if (isEnabled()) {
			batchProcessor.put(convert(msgVOList));
		}
	}

	/**
	 * Each message becomes one UserBehavior with a fresh random event id and defaults taken from
	 * the current request context. The table name chooses the event name and the var payload, and
	 * an unmatched table name still adds a behaviour with only those defaults. Boolean fields are
	 * true only when the stored string is exactly "true", so a missing key reads as false.
	 */
	public static List<UserBehavior> convert(List<DataOneMessageVO> msgVOList) {
		List<UserBehavior> behaviorList = new ArrayList<>(msgVOList.size());
		RequestContext rc = RequestContext.get();
		for (DataOneMessageVO vo : msgVOList) {
			UserBehavior userBehavior = UserBehavior.newDefault(rc);
			userBehavior.setEvent_id(UUID.randomUUID().toString());
			if ("t_nlp_open_page".equals(vo.getTableName())) {
				userBehavior.setEvent_name("ai_open_searcher");
			} else if ("t_nlp_quick_result".equals(vo.getTableName())) {
				userBehavior.setEvent_name("ai_open_search_detail");
				UserBehavior.QuickResult quickResult = new UserBehavior.QuickResult();
				// keyvalue holds a JSON object, and its fields feed the detail payload.
				JSONObject contentObj = JSON.parseObject(vo.getKeyvalue());
				quickResult.setFrom_history("true".equals(contentObj.getString("isFromHistory")));
				quickResult.setKeyword(contentObj.getString("searchkeyword"));
				quickResult.setIsvoice_input("true".equals(contentObj.getString("isvoiceinput")));
				quickResult.setSearch_type(contentObj.getString("searchtype"));
				quickResult.setHassemantic_searchresult("true".equals(contentObj.getString("hassemanticsearchresult")));
				userBehavior.setVar(quickResult);
			} else if ("t_nlp_search_result".equals(vo.getTableName())) {
				userBehavior.setEvent_name("ai_open_search_result");
				UserBehavior.SearchResult searchResult = new UserBehavior.SearchResult();
				JSONObject contentObj = JSON.parseObject(vo.getKeyvalue());
				searchResult.setKeyword(contentObj.getString("searchkeyword"));
				searchResult.setIsvoice_input("true".equals(contentObj.getString("isvoiceinput")));
				searchResult.setSearch_type(contentObj.getString("searchtype"));
				searchResult.setHassemantic_searchresult("true".equals(contentObj.getString("hassemanticsearchresult")));
				userBehavior.setVar(searchResult);
			} else if ("t_nlp_input_behavior".equals(vo.getTableName())) {
				userBehavior.setEvent_name("ai_input_behavior");
				UserBehavior.InputBehavior inputBehavior = new UserBehavior.InputBehavior();
				JSONObject contentObj = JSON.parseObject(vo.getKeyvalue());
				// Always false for input behaviours built here.
				inputBehavior.setFrom_list_controller(false);
				inputBehavior.setKeyword(contentObj.getString("searchkeyword"));
				inputBehavior.setIsvoice_input("true".equals(contentObj.getString("isvoiceinput")));
				inputBehavior.setSearch_type(contentObj.getString("searchtype"));
				inputBehavior.setHasquick_searchresult("true".equals(contentObj.getString("hasquicksearchresult")));
				inputBehavior.setHassemantic_searchresult("true".equals(contentObj.getString("hassemanticsearchresult")));
				// cost is set only when the key exists, so an absent cost leaves the field at its
				// default.
				if (contentObj.containsKey("cost")) {
					// A Long or a quoted number is converted to an Integer.
					inputBehavior.setCost(contentObj.getInteger("cost"));
				}
				userBehavior.setVar(inputBehavior);
			}
			behaviorList.add(userBehavior);
		}
		return behaviorList;
	}
}
