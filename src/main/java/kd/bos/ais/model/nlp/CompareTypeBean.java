/*
 * Plain bean for one filter operator (id, group, caption, operate text), filled by hand, by
 * setters, or copied from a platform CompareTypeDto or CompareType.
 */
package kd.bos.ais.model.nlp;

import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterMetadata;

public class CompareTypeBean {
	/**
	 * 运算关系
	 */
	private String operate;

	/**
	 * 组别
	 */
	private int groupId;

	/**
	 * 多语名称
	 */
	private CaptionBean name;

	/**
	 * 标识
	 */
	private String id;

	public CompareTypeBean() {
	}

	public CompareTypeBean(String operate, int groupId, CaptionBean name, String id) {
		this.operate = operate;
		this.groupId = groupId;
		this.name = name;
		this.id = id;
	}
	
	public CompareTypeBean(CompareTypeDto compareTypeDto) {
		this.id = compareTypeDto.getId();
		this.groupId = compareTypeDto.getGroupId();
		// The caption keeps only its zh_CN text, through CaptionBean.
		this.name = new CaptionBean(compareTypeDto.getName());
		// operate is looked up in FilterMetadata by the group id turned into text and the id, so
		// groupId 3 is searched as "3"; if no CompareType matches, operate stays null while the
		// other three fields are set.
		CompareType compareType = FilterMetadata.get().getCompareType(String.valueOf(compareTypeDto.getGroupId()), compareTypeDto.getId());
		if (compareType != null) {
			this.operate = compareType.getOperate();
		}
	}
	
	/**
	 * Copies all four values straight from the CompareType; a null argument throws
	 * NullPointerException on the first read.
	 */
	public CompareTypeBean(CompareType compareType) {
		this.id = compareType.getId();
		this.groupId = compareType.getGroupId();
		this.name = new CaptionBean(compareType.getName());
		this.operate = compareType.getOperate();
	}

	public String getOperate() {
		return operate;
	}

	public void setOperate(String operate) {
		this.operate = operate;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public CaptionBean getName() {
		return name;
	}

	public void setName(CaptionBean name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
