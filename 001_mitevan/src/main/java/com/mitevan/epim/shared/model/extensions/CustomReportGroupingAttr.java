/*
 * Holds three settings for grouping in a custom report: a format attribute id, a group count and
 * an owner-operator flag. Each has a getter and a setter, and no value is checked when it is set.
 */
package com.mitevan.epim.shared.model.extensions;

public class CustomReportGroupingAttr {

	private Long formatAttrId = null;

	/**
	 * Defaults to 5 when the no-argument constructor is used; the setter and the other constructor
	 * accept any int, including zero or negatives.
	 */
	private int groupsCount = 5;

	private boolean useOwnerOperator = false;
	
	public CustomReportGroupingAttr() {

	}

	public CustomReportGroupingAttr(Long formatAttrId, int groupsCount,
			boolean useOwnerOperator) {
		this.formatAttrId = formatAttrId;
		this.groupsCount = groupsCount;
		this.useOwnerOperator = useOwnerOperator;
	}

	public Long getFormatAttrId() {
		return formatAttrId;
	}

	public void setFormatAttrId(Long formatAttrId) {
		this.formatAttrId = formatAttrId;
	}

	public int getGroupsCount() {
		return groupsCount;
	}

	public void setGroupsCount(int groupsCount) {
		this.groupsCount = groupsCount;
	}

	public boolean getUseOwnerOperator() {
		return useOwnerOperator;
	}

	public void setUseOwnerOperator(boolean useOwnerOperator) {
		this.useOwnerOperator = useOwnerOperator;
	}
}
