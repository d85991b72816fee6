/*
 * Serializable payload that tells the front end to show the form billFormId filtered by a list of
 * ShowFormFilter conditions, with a prompt text and a request id; ShowFormByFilterParam carries it
 * as its data.
 */
package kd.bos.ais.model.form;

import java.io.Serializable;
import java.util.List;

/**
 * 通知前端根据过滤条件展示表单 data对象
 */
public class ShowFormByFilterData implements Serializable{
	/**
	 * 表单ID
	 */
	private String billFormId;
	
	/**
	 * 过滤条件
	 */
	private List<ShowFormFilter> filter;
	
	/**
	 * 提示描述
	 */
	private String desc;
	
	/**
	 * 请求ID
	 */
	private String request_id;
	
	
	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public List<ShowFormFilter> getFilter() {
		return filter;
	}

	public void setFilter(List<ShowFormFilter> filter) {
		this.filter = filter;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * The accessor keeps the snake_case name, so bean-based serializers expose the property as
	 * request_id.
	 */
	public String getRequest_id() {
		return request_id;
	}

	public void setRequest_id(String request_id) {
		this.request_id = request_id;
	}
}
