/*
 * Reduced view of a platform ComboItem that keeps only its zh_CN caption and its disabled flag.
 */
package kd.bos.ais.model.nlp;

import kd.bos.form.field.ComboItem;

public class NlpComboItem {
	/**
	 * 枚举标题
	 * 多语名称
	 */
	private CaptionBean caption;

	/**
	 * 是否禁用
	 */
	private String disable;
	
	public NlpComboItem() {
		super();
	}

	public NlpComboItem(ComboItem comboItem) {
		// The boolean flag is kept as the text "true" or "false", so isDisable returns a String,
		// not a boolean.
		this.disable = String.valueOf(comboItem.isDisable());
		this.caption = new CaptionBean(comboItem.getCaption());
	}

	public CaptionBean getCaption() {
		return caption;
	}

	public void setCaption(CaptionBean caption) {
		this.caption = caption;
	}

	public String isDisable() {
		return this.disable;
	}

	public void setDisable(String disable) {
		this.disable = disable;
	}
	
	
	
}
