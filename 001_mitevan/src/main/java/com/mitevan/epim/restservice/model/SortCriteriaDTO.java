/*
 * One sort key for a search request, naming an attribute, a link id and a direction.
 */
package com.mitevan.epim.restservice.model;

import io.swagger.annotations.ApiModel;

import org.apache.commons.lang.builder.ToStringBuilder;

@ApiModel
public class SortCriteriaDTO 
{
	private Long attributeId;
	private Long sortLinkId;
	/**
	 * Primitive boolean, so a request that omits it reads as false and cannot be told apart from
	 * an explicit false.
	 */
	private boolean ascending;

	@Override
	public String toString()
	{
		return ToStringBuilder.reflectionToString(this);
	}

	public Long getAttributeId() {
		return attributeId;
	}
	public void setAttributeId(Long attributeId) {
		this.attributeId = attributeId;
	}
	public boolean isAscending() {
		return ascending;
	}
	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}
	public Long getSortLinkId() {
		return sortLinkId;
	}
	public void setSortLinkId(Long sortLinkId) {
		this.sortLinkId = sortLinkId;
	}
}
