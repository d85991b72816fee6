/*
 * Runs the DTS and entity-config upgrades once per account while DTS is enabled, recording
 * finished accounts in a concurrent map on a single lazily created instance.
 */
package kd.bos.ais.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.ais.core.db.DtsManager;
import kd.bos.ais.util.DtsUtil;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DtsPortalConfigInitialize {

	private static Log log = LogFactory.getLog(DtsPortalConfigInitialize.class);
	private Map<String, Boolean> accountCreateMap = new ConcurrentHashMap<>();

	public void initDtsConfig() {
		try {
			long start = System.currentTimeMillis();
			doInitDtsConfig();
			log.info(String.format("ais--initDtsConfig，耗时：%sms", System.currentTimeMillis() - start));
		} catch (Exception e) {
			log.warn("initDtsConfig遇到问题：" + e.getMessage(), e);
		}
	}

	private void doInitDtsConfig() {
		if (!DtsUtil.isEnable()) {
			return;
		}

		String accountId = RequestContext.get().getAccountId();
		// computeIfAbsent runs init at most once per account id and makes other threads asking for
		// the same id wait meanwhile; if init throws, nothing is stored, so a later call retries,
		// and initDtsConfig logs the error.
		accountCreateMap.computeIfAbsent(accountId, k -> {
			init();
			return true;
		});
	}

	private static class Holder {
		private static DtsPortalConfigInitialize instance = new DtsPortalConfigInitialize();
	}

	public static DtsPortalConfigInitialize get() {
		return Holder.instance;
	}

	private DtsPortalConfigInitialize() {
	}

	private void init() {
		DtsManager.upgrade();
		EntityConfigProxy.upgrade();
	}
}
