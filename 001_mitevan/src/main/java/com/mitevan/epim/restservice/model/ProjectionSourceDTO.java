package com.mitevan.epim.restservice.model;

/**
 * A plain holder of three ids. Every field is null until set, and no getter supplies a default.
 */
public class ProjectionSourceDTO {

	private Long projectionSourceId;
	private Long dataSourceId;
	/**
	 * Boxed, so an unset version reads as null rather than zero.
	 */
	private Long versionNum;
	
	/**
	 * @return the projectionSourceId
	 */
	public Long getProjectionSourceId() {
		return projectionSourceId;
	}

	/**
	 * @param projectionSourceId the projectionSourceId to set
	 */
	public void setProjectionSourceId(Long projectionSourceId) {
		this.projectionSourceId = projectionSourceId;
	}

	/**
	 * @return the dataSourceId
	 */
	public Long getDataSourceId() {
		return dataSourceId;
	}

	/**
	 * @param dataSourceId the dataSourceId to set
	 */
	public void setDataSourceId(Long dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	/**
	 * @return the versionNum
	 */
	public Long getVersionNum() {
		return versionNum;
	}

	/**
	 * @param versionNum the versionNum to set
	 */
	public void setVersionNum(Long versionNum) {
		this.versionNum = versionNum;
	}
}
