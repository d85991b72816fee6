/*
 * Holds, in a lazily created singleton, the fixed list of collectors that EsDataUpdater runs
 * through. The list is built in the constructor in this order: app, app menu, Qing menu, main page
 * Qing card. If building it throws, a warning is logged and the list keeps only the collectors
 * added before the failure.
 */
package kd.bos.ais.core.sync;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DataCollectorFactory {
	private static Log log = LogFactory.getLog(DataCollectorFactory.class);
	//静态内部类延迟初始化
	private static class Holder{
		private static DataCollectorFactory instance = new DataCollectorFactory();
	}
	
	public static DataCollectorFactory get() {
		return Holder.instance;
	}
	private List<IDataCollector> collectors;
	
	private DataCollectorFactory() {
		super();
		try {
			init();
		} catch(Exception e) {
			log.warn("ais--DataCollectorFactory init fail. " + e.getMessage(), e);
		}
	}
	
	private void init() {
		collectors = new ArrayList<>(3);
		collectors.add(new AppDataCollector());
		collectors.add(new AppMenuDataCollector());
		collectors.add(new AppMenuQingDataCollector());
		collectors.add(new MainPageQingCardDataCollector());
	}
	
	/**
	 * Returns the field itself, so every caller shares the same list.
	 */
	public List<IDataCollector> getAllDataCollector() {
		return collectors;
	}
}
