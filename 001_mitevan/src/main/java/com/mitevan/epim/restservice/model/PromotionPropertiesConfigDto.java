package com.mitevan.epim.restservice.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Promotion settings with defaults already in place: disabled, validation on, an empty link list
 * and empty maps.
 */
public class PromotionPropertiesConfigDto {

	/**
	 * Boxed flags. A setter can store null, after which the getter returns null and unboxing at
	 * the caller would throw.
	 */
	private Boolean promotionConfigEnabled=false;
	private String validationOptions=null;
	/**
	 * Validation defaults to on even while promotion itself is off.
	 */
	private Boolean validateInd=true;
	private List<String> linkRelationship = new ArrayList<String>();
	private String repositoryId = null;
	private String repositoryName = null;
	/**
	 * LinkedHashMap keeps insertion order, so iteration and serialized output follow the order
	 * entries were added. A plain HashMap would lose that order.
	 */
	private LinkedHashMap<String,String> srcUpdateStatus=new LinkedHashMap<String,String>();
	private LinkedHashMap<String,String> srcUpdateAttr =new LinkedHashMap<String,String>();
	private LinkedHashMap<String,String> targetUpdateStatus=new LinkedHashMap<String,String>();
	private LinkedHashMap<String,String> targetUpdateAttr =new LinkedHashMap<String,String>();

	/**
	 * @return the promotionConfigEnabled
	 */
	public Boolean getPromotionConfigEnabled() {
		return promotionConfigEnabled;
	}

	/**
	 * @param promotionConfigEnabled the promotionConfigEnabled to set
	 */
	public void setPromotionConfigEnabled(Boolean promotionConfigEnabled) {
		this.promotionConfigEnabled = promotionConfigEnabled;
	}

	/**
	 * @return the validationOptions
	 */
	public String getValidationOptions() {
		return validationOptions;
	}

	/**
	 * @param validationOptions the validationOptions to set
	 */
	public void setValidationOptions(String validationOptions) {
		this.validationOptions = validationOptions;
	}

	/**
	 * @return the validateInd
	 */
	public Boolean getValidateInd() {
		return validateInd;
	}

	/**
	 * @param validateInd the validateInd to set
	 */
	public void setValidateInd(Boolean validateInd) {
		this.validateInd = validateInd;
	}

	/**
	 * @return the linkRelationship
	 */
	public List<String> getLinkRelationship() {
		return linkRelationship;
	}

	/**
	 * @param linkRelationship the linkRelationship to set
	 */
	public void setLinkRelationship(List<String> linkRelationship) {
		// Replaces the held list rather than copying into it. Passing null makes the getter return
		// null.
		this.linkRelationship = linkRelationship;
	}

	/**
	 * @return the repositoryId
	 */
	public String getRepositoryId() {
		return repositoryId;
	}

	/**
	 * @param repositoryId the repositoryId to set
	 */
	public void setRepositoryId(String repositoryId) {
		this.repositoryId = repositoryId;
	}

	/**
	 * @return the repositoryName
	 */
	public String getRepositoryName() {
		return repositoryName;
	}

	/**
	 * @param repositoryName the repositoryName to set
	 */
	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	/**
	 * @return the srcUpdateStatus
	 */
	public LinkedHashMap<String, String> getSrcUpdateStatus() {
		return srcUpdateStatus;
	}

	/**
	 * @param srcUpdateStatus the srcUpdateStatus to set
	 */
	public void setSrcUpdateStatus(LinkedHashMap<String, String> srcUpdateStatus) {
		// Replaces the map instance. Passing null leaves the getter returning null instead of an
		// empty map.
		this.srcUpdateStatus = srcUpdateStatus;
	}

	/**
	 * @return the srcUpdateAttr
	 */
	public LinkedHashMap<String, String> getSrcUpdateAttr() {
		return srcUpdateAttr;
	}

	/**
	 * @param srcUpdateAttr the srcUpdateAttr to set
	 */
	public void setSrcUpdateAttr(LinkedHashMap<String, String> srcUpdateAttr) {
		this.srcUpdateAttr = srcUpdateAttr;
	}

	/**
	 * @return the targetUpdateStatus
	 */
	public LinkedHashMap<String, String> getTargetUpdateStatus() {
		return targetUpdateStatus;
	}

	/**
	 * @param targetUpdateStatus the targetUpdateStatus to set
	 */
	public void setTargetUpdateStatus(
			LinkedHashMap<String, String> targetUpdateStatus) {
		this.targetUpdateStatus = targetUpdateStatus;
	}

	/**
	 * @return the targetUpdateAttr
	 */
	public LinkedHashMap<String, String> getTargetUpdateAttr() {
		return targetUpdateAttr;
	}

	/**
	 * @param targetUpdateAttr the targetUpdateAttr to set
	 */
	public void setTargetUpdateAttr(LinkedHashMap<String, String> targetUpdateAttr) {
		this.targetUpdateAttr = targetUpdateAttr;
	}

	@Override
	public String toString() {
		// Written by hand, so a new field appears in this output only if it is added here too.
		return "JsonPropertiesDTO [promotionConfigEnabled="
				+ promotionConfigEnabled + ", validationOptions="
				+ validationOptions + ", validateInd=" + validateInd
				+ ", Linkrelationship=" + linkRelationship
				+ ", repositoryId=" + repositoryId + ", repositoryName="
				+ repositoryName + ", srcUpdateStatus=" + srcUpdateStatus
				+ ", srcUpdateAttr=" + srcUpdateAttr
				+ ", targetUpdateStatus=" + targetUpdateStatus
				+ ", targetUpdateAttr=" + targetUpdateAttr + "]";
	}
}
