/*
 * A serializable bean that carries one repository's monitor figures. It does no computing, so
 * whoever fills it must keep the ids, status texts and counts consistent with each other.
 */
package com.mitevan.epim.webapps.webcm.admin.delegate;

import java.io.Serializable;

/**
 * One row of the repository monitor: a repository with its item counts and its validation and
 * sync status (sorted by util.MonitorObjComparator).
 */
public class MonitorObj implements Serializable {

	/**
	 * Fixed so that serialized rows stay readable after the class is recompiled, as long as the
	 * fields remain compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Ids and counts are primitive longs, so an unset one reads as 0, not null.
	 */
	private long repId;
	private long profileId;
	/**
	 * The text fields are null until they are set.
	 */
	private String friendlyName;
	private String stagingProduction;
	private String validationStatus;
	private String syncInStatus;
	/**
	 * The four counts are set independently. Nothing here sums them or checks them against each
	 * other.
	 */
	private long totalCount;
	private long validCount;
	private long errorCount;
	private long unknownCount;

	public long getRepId() {
		return repId;
	}

	public void setRepId(long repId) {
		this.repId = repId;
	}

	public long getProfileId() {
		return profileId;
	}

	public void setProfileId(long profileId) {
		this.profileId = profileId;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public String getStagingProduction() {
		return stagingProduction;
	}

	public void setStagingProduction(String stagingProduction) {
		this.stagingProduction = stagingProduction;
	}

	public String getValidationStatus() {
		return validationStatus;
	}

	public void setValidationStatus(String validationStatus) {
		this.validationStatus = validationStatus;
	}

	public String getSyncInStatus() {
		return syncInStatus;
	}

	public void setSyncInStatus(String syncInStatus) {
		this.syncInStatus = syncInStatus;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

	public long getValidCount() {
		return validCount;
	}

	public void setValidCount(long validCount) {
		this.validCount = validCount;
	}

	public long getErrorCount() {
		return errorCount;
	}

	public void setErrorCount(long errorCount) {
		this.errorCount = errorCount;
	}

	public long getUnknownCount() {
		return unknownCount;
	}

	public void setUnknownCount(long unknownCount) {
		this.unknownCount = unknownCount;
	}
}
