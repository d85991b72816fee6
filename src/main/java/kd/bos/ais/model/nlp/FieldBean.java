/*
 * Describes one filterable field for NLP use: its key, zh_CN caption and type text, the enum
 * options it offers as NlpComboItem entries and the operators that apply to it as CompareTypeBean
 * entries.
 */
package kd.bos.ais.model.nlp;

import java.util.List;

public class FieldBean {
	/**
	 * 字段标识
	 */
	private String fieldName;
	/**
	 * 字段名称
	 */
	private CaptionBean fieldCaption;
	/**
	 * 字段类型
	 */
	private String type;
	/**
	 * 枚举值
	 */
	private List<NlpComboItem> comboItems;
	/**
	 * 运算符
	 */
	private List<CompareTypeBean> compareTypes;

	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public CaptionBean getFieldCaption() {
		return fieldCaption;
	}
	public void setFieldCaption(CaptionBean fieldCaption) {
		this.fieldCaption = fieldCaption;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public List<NlpComboItem> getComboItems() {
		return comboItems;
	}
	public void setComboItems(List<NlpComboItem> comboItems) {
		this.comboItems = comboItems;
	}
	/**
	 * Lists are stored and returned as given, so callers share the same list instance.
	 */
	public List<CompareTypeBean> getCompareTypes() {
		return compareTypes;
	}
	public void setCompareTypes(List<CompareTypeBean> compareTypes) {
		this.compareTypes = compareTypes;
	}
	
}
