/*
 * Serializable wrapper holding one ShowFormByFilterData under data; toString renders the whole
 * wrapper as JSON through SerializationUtils, which makes it readable in logs.
 */
package kd.bos.ais.model.form;

import java.io.Serializable;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 根据过滤条件展示表单的参数
 */
public class ShowFormByFilterParam implements Serializable{
	
	@Override
	public String toString() {
		return SerializationUtils.toJsonString(this);
	}

	private ShowFormByFilterData data;
	
	public ShowFormByFilterData getData() {
		return data;
	}

	public void setData(ShowFormByFilterData data) {
		this.data = data;
	}
}
