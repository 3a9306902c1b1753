package com.mitevan.epim.restservice.model;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Adds three search and display flags to AttributeDTO.
 */
public class RepoAttributeDTO extends AttributeDTO {
	/**
	 * Boxed Booleans with no default, so null is possible and is distinct from false.
	 */
	private Boolean searchableInd;
	private Boolean drillDownInd;
	private Boolean summaryFieldInd;

	@Override
	public String toString() {
		// Reflection also includes the inherited AttributeDTO fields in this output.
		return ToStringBuilder.reflectionToString(this);
	}

	/**
	 * @return the drillDownInd
	 */
	public Boolean getDrillDownInd() {
		return drillDownInd;
	}

	/**
	 * @param drillDownInd
	 *            the drillDownInd to set
	 */
	public void setDrillDownInd(Boolean drillDownInd) {
		this.drillDownInd = drillDownInd;
	}

	/**
	 * @return the summaryFieldInd
	 */
	public Boolean getSummaryFieldInd() {
		return summaryFieldInd;
	}

	/**
	 * @param summaryFieldInd
	 *            the summaryFieldInd to set
	 */
	public void setSummaryFieldInd(Boolean summaryFieldInd) {
		this.summaryFieldInd = summaryFieldInd;
	}

	/**
	 * @return the searchableInd
	 */
	public Boolean getSearchableInd() {
		return searchableInd;
	}

	/**
	 * @param searchableInd
	 *            the searchableInd to set
	 */
	public void setSearchableInd(Boolean searchableInd) {
		this.searchableInd = searchableInd;
	}

}
