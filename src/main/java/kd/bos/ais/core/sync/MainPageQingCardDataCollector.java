/*
 * Collects main page cards of type bos_card_qing as ES rows. It parses each card's config JSON to
 * get the Qing card id and a name, URL-decoding the safe name when one is present. It then reads
 * published names from t_qing_publish on the Qing route, and these override the config names. Each
 * row carries the card id as pkid, the zh_CN locale and the lowercased name. offset and size reach
 * queryRowData, but the query reads every matching card, and the delete list is always empty.
 */
package kd.bos.ais.core.sync;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.ais.model.SearchTypeEnum;
import kd.bos.ais.util.AisCardUtil;
import kd.bos.ais.util.CollectionUtil;
import kd.bos.ais.util.EsUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 首页轻分析卡片数据收集器
 * 
 *
 */
public class MainPageQingCardDataCollector implements IDataCollector {
	private static Log log = LogFactory.getLog(MainPageQingCardDataCollector.class);
	private static final String PROP_CARDTYPE = "cardtype";
	private static final String PROP_CONFIG = "config";
	/**
	 * Keys read from the parsed card config JSON.
	 */
	private static final String CFG_QING_CARD_ID = "QingCardId";
	private static final String CFG_QING_CARD_NAME = "QingCardName";
	private static final String CFG_QING_SAFE_CARD_NAME = "QingSafeCardName";
	
	@Override
	public String getEntityNumber() {
		return SearchTypeEnum.MPQingCard.getNumber();
	}

	@Override
	public int getTotal(long lastSyncTime) {
		// Reporting Integer.MAX_VALUE makes a caller that uses the total as its page size get all
		// cards in one call.
		return Integer.MAX_VALUE;
	}

	@Override
	public EsPrepareData getToSaveData(long lastSyncTime, int offset, int size) {
		EsPrepareData data = new EsPrepareData();
		data.setEntityName(getEntityNumber());
		// Matches the pkid key put into each row, which EsDataUpdater reads back to build the ES
		// id.
		data.setIdKey("pkid");
		data.setRowData(queryRowData(offset, size));
		return data;
	}
	
	private List<Map<String, Object>> queryRowData(int offset, int size) {
		long startTime = System.currentTimeMillis();
		String fields = "id,config";
		QFilter[] filter = new QFilter[] { 
				new QFilter(PROP_CARDTYPE, "=", "bos_card_qing")
		};
		// Locale.CHINA gives "zh_CN", and every row is tagged with it whatever language the name
		// is in.
		String localeid = Locale.CHINA.toString();
		DynamicObjectCollection doc = QueryServiceHelper.query("bos_mainpagecardconfig", fields, filter);
		Map<String, String> qingCardIdToNameResult = CollectionUtil.newMap(doc.size());
		Map<String, String> cardIdToQingCardIdResult = CollectionUtil.newMap(doc.size()); 
		fillCardNames(doc, qingCardIdToNameResult, cardIdToQingCardIdResult);
		
		List<Map<String, Object>> result = new ArrayList<>(doc.size());
		for (DynamicObject e : doc) {
			String cardId = e.getString("id");
			// Null when the card's config failed to parse or had no QingCardId, so such cards
			// produce no row.
			String qingCardId = cardIdToQingCardIdResult.get(cardId);
			if (qingCardId == null) {
				continue;
			}
			
			Map<String, Object> row = new HashMap<>(9);
			row.put("pkid", cardId);
			row.put("localeid", localeid);
			
			row.put("name", EsUtil.toLowcase(qingCardIdToNameResult.get(qingCardId)));
			result.add(row);
		}
		log.info(String.format("数据库查询首页轻分析卡片，耗时：%s毫秒", System.currentTimeMillis() - startTime));
		return result;
	}
	
	/**
	 * 从首页卡片配置中解析轻分析卡片id和名称，再以轻分析发布表中的名称覆盖。
	 * 
	 * @param doc
	 * @param qingCardIdToNameResult Map<qing card id, qing card name>
	 * @param cardIdToQingCardIdResult Map<mainpage card id, qing card id>
	 */
	private void fillCardNames(DynamicObjectCollection doc, Map<String, String> qingCardIdToNameResult, Map<String, String> cardIdToQingCardIdResult) {
		long startTime = System.currentTimeMillis();
		List<String> qingCardIds = new ArrayList<>(doc.size());
		// Keyed by Qing card id, so when two cards share an id the later card's name wins.
		Map<String, String> qingCardIdToOldNames = CollectionUtil.newMap(doc.size());
		for (DynamicObject e : doc) {
			String config = e.getString(PROP_CONFIG);
			config = AisCardUtil.convertToPureJson(config);
			Map<String, String> configMap = null;
			try {
				// Unchecked cast. Any parse failure, or a missing map, is caught below, logged
				// with the config, and the card is skipped.
				configMap = (Map<String, String>) SerializationUtils.fromJsonString(config, Map.class);
				String qingCardId = configMap.get(CFG_QING_CARD_ID);
				qingCardIds.add(qingCardId);
				cardIdToQingCardIdResult.put(e.getString("id"), qingCardId);
				qingCardIdToOldNames.put(qingCardId, getCardName(configMap.get(CFG_QING_SAFE_CARD_NAME), configMap.get(CFG_QING_CARD_NAME)));
			} catch (Exception err) {
				log.warn("main page qing card config has error. config: " + config, err);
			}
		}
		
		Map<String, String> qingCardIdToNames = Collections.emptyMap();
		// 空的IN列表不是合法的SQL
		if (!qingCardIds.isEmpty()) {
			StringBuilder sql = new StringBuilder();
			sql.append("select fid,fname from t_qing_publish ");
			sql.append("where fid in (");
			// One placeholder per collected id; for example, three ids give "?,?,?".
			sql.append(String.join(",", Collections.nCopies(qingCardIds.size(), "?")));
			sql.append(')');
			// The result handler maps fid to fname for each published row returned.
			qingCardIdToNames = DB.query(DBRoute.qing, sql.toString(), qingCardIds.toArray(), rs -> {
				Map<String, String> result = CollectionUtil.newMap(qingCardIds.size());
				while (rs.next()) {
					result.put(rs.getString("fid"), rs.getString("fname"));
				}
				return result;
			});
		}
		log.info(String.format("数据库查询首页轻分析卡片名称，耗时：%s毫秒", System.currentTimeMillis() - startTime));
		
		// Config names go in first and published names second, so a published name wins. For
		// example, config "A" and fname "B" give "B", while an id with no published row keeps "A".
		qingCardIdToNameResult.putAll(qingCardIdToOldNames);
		qingCardIdToNameResult.putAll(qingCardIdToNames);
	}
	
	/**
	 * Parses one config string on its own and returns null when it is not valid JSON.
	 */
	public static String getCardName(String configStr) {
		configStr = AisCardUtil.convertToPureJson(configStr);
		Map<String, String> configMap = null;
		try {
			configMap = (Map<String, String>) SerializationUtils.fromJsonString(configStr, Map.class);
		} catch (Exception e) {
			log.warn("main page qing card config has error", e);
			return null;
		}
		
		return getCardName(configMap.get(CFG_QING_SAFE_CARD_NAME), configMap.get(CFG_QING_CARD_NAME));
	}
	
	/**
	* 优先使用URL解码后的安全名称，没有时使用原名称
	* @param qingSafeCardName 
	* @param qingCardName
	* @return String
	*/
	private static String getCardName(String qingSafeCardName, String qingCardName) {
		// Without a safe name the raw name is returned, which may itself be null. Otherwise
		// "Sales%20Q1" decodes to "Sales Q1", and a '+' becomes a space.
		if (qingSafeCardName == null) {
			return qingCardName;
		}
		try {
			return URLDecoder.decode(qingSafeCardName, "utf-8"); 
		} catch (UnsupportedEncodingException e) {
			log.warn("unsupported encoding of qing card name. " + e.getMessage(), e);
			return qingSafeCardName;
		}
	}

	@Override
	public List<String> getToDeleteDataPkid(List<String> pkidList) {
		// Returns a new, empty, modifiable list, so nothing is reported for deletion.
		return new ArrayList<>(0);
	}

}
