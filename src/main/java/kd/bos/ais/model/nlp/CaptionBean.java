/*
 * Carries only the zh_CN text of a multilingual caption.
 */
package kd.bos.ais.model.nlp;

import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;

public class CaptionBean {
	private String zh_CN;

	public CaptionBean() {
		super();
	}
	
	/**
	 * A null LocaleString leaves zh_CN null instead of failing; texts in other locales are
	 * dropped.
	 */
	public CaptionBean(LocaleString localeString) {
		if (Objects.nonNull(localeString)) {
			this.zh_CN = localeString.getLocaleValue_zh_CN();
		}
	}

	public String getZh_CN() {
		return zh_CN;
	}

	public void setZh_CN(String zh_CN) {
		this.zh_CN = zh_CN;
	}
}
