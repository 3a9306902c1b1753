/*
 * Holds one saved-report record as a serializable value object whose fields are all plain Long
 * values plus one String, with no object references to other entities. Identity rests only on
 * savedReportId: keyEquals, hashCode, toString and getPrimaryKeyValue all read that one field, and
 * every other field is ignored by them. The ATTRIBUTE_ constants give property names for code that
 * addresses fields by name. getSQLPrimaryKeyName turns PRIMARY_KEY_COLUMN into an upper-case,
 * underscore-separated column name.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BsavedReport extends BaseValueObject implements Serializable 
{
	
	/**
	 * Returned by getEntityName, so it must stay equal to the simple class name if callers match
	 * on it.
	 */
	public static final String ENTITY_NAME = "BsavedReport";
	
	/** table column names */
	public static final String ATTRIBUTE_savedReportId = "savedReportId";

	/** table primary key */
	public static final String PRIMARY_KEY_COLUMN = "savedReportId";
	/** value */
	private Long savedReportId;
	/** table column names */
	public static final String ATTRIBUTE_typeInd = "typeInd";
	/** persistent field */
	private Long typeInd;
	/** table column names */
	public static final String ATTRIBUTE_masterRepositoryId = "masterRepositoryId";
	/** persistent field */
	private Long masterRepositoryId;
	/** table column names */
	public static final String ATTRIBUTE_textSearchConfigId = "textSearchConfigId";
	/** persistent field */
	private Long textSearchConfigId;
	/** table column names */
	public static final String ATTRIBUTE_savedSetId = "savedSetId";
	/** persistent field */
	private Long savedSetId;
	/** table column names */
	public static final String ATTRIBUTE_intervalInd = "intervalInd";
	/** persistent field */
	private Long intervalInd;
	/** table column names */
	public static final String ATTRIBUTE_reportFmtAttrId = "reportFmtAttrId";
	/** persistent field */
	private Long reportFmtAttrId;
	/** table column names */
	public static final String ATTRIBUTE_countFmtAttrId = "countFmtAttrId";
	/** persistent field */
	private Long countFmtAttrId;
	/** table column names */
	public static final String ATTRIBUTE_startNum = "startNum";
	/** persistent field */
	private Long startNum;
	/** table column names */
	public static final String ATTRIBUTE_endNum = "endNum";
	/** persistent field */
	private Long endNum;
	/** table column names */
	public static final String ATTRIBUTE_linkRelationshipId = "linkRelationshipId";
	/** persistent field */
	private Long linkRelationshipId;
	/** table column names */
	public static final String ATTRIBUTE_maxCount = "maxCount";
	/** persistent field */
	private Long maxCount;
	/** table column names */
	public static final String ATTRIBUTE_userId = "userId";
	/** persistent field */
	private Long userId;
	/** table column names */
	public static final String ATTRIBUTE_imageContext = "imageContext";
	/** persistent field */
	private String imageContext;
	/** table column names */
	public static final String ATTRIBUTE_preferredInd = "preferredInd";
	/** persistent field */
	private Long preferredInd;
	
	/** constructor */
	public BsavedReport()	
	{
	}

	/** full constructor */
	/* removed the primary key */
	public BsavedReport(
		Long typeInd,
		Long masterRepositoryId,
		Long textSearchConfigId,
		Long savedSetId,
		Long intervalInd,
		Long reportFmtAttrId,
		Long countFmtAttrId,
		Long startNum,
		Long endNum,
		Long linkRelationshipId,
		Long maxCount,
		Long userId,
		String imageContext,
		Long preferredInd
	)	{
		// The primary key is not a parameter, so a new instance keeps a null savedReportId until
		// setSavedReportId is called, and getPrimaryKeyValue reports 0 until then.
		this.typeInd = typeInd;
		this.masterRepositoryId = masterRepositoryId;
		this.textSearchConfigId = textSearchConfigId;
		this.savedSetId = savedSetId;
		this.intervalInd = intervalInd;
		this.reportFmtAttrId = reportFmtAttrId;
		this.countFmtAttrId = countFmtAttrId;
		this.startNum = startNum;
		this.endNum = endNum;
		this.linkRelationshipId = linkRelationshipId;
		this.maxCount = maxCount;
		this.userId = userId;
		this.imageContext = imageContext;
		this.preferredInd = preferredInd;
	}

	/**
	 * The only identity field: keyEquals, hashCode, toString and getPrimaryKeyValue all depend on
	 * it.
	 */
	public Long getSavedReportId() {
	    return this.savedReportId;
	}
	public void setSavedReportId(Long savedReportId) {
	    this.savedReportId = savedReportId;
	}
	
	/**
	 * Prints only the id, so two instances with different field values but the same id look
	 * identical in logs.
	 */
	public String toString() {
		return new ToStringBuilder(this)
		.append("savedReportId", getSavedReportId())
		.toString();
	}

	/**
	 * Returns false for null or any other type. It then compares only the ids, so two unsaved
	 * instances whose ids are both null count as equal, and differences in any other field never
	 * matter.
	 */
	public boolean keyEquals(Object other) {
		if ( !(other instanceof BsavedReport) ) return false;
		BsavedReport castOther = (BsavedReport) other;
		return new EqualsBuilder()
		.append(this.getSavedReportId(), castOther.getSavedReportId())
		.isEquals();
	}

	/**
	 * Built from the id alone, matching keyEquals. The hash changes when the id goes from null to
	 * a value, so an instance placed in a hash-based collection before its id is set is found
	 * under a different hash afterwards.
	 */
	public int hashCode() {
		return new HashCodeBuilder()
		.append(getSavedReportId())
		.toHashCode();
	}

	public String getEntityName() {
		return ENTITY_NAME;
	}
	
	/**
	 * A null id is reported as 0, so callers cannot tell an unset id from a stored id of 0.
	 */
	public long getPrimaryKeyValue(){
		if(savedReportId != null) {
			return savedReportId.longValue();
		}
		return 0;
	}
	

	/**
	 * Returns the inherited uuid field as it is, null included.
	 */
	public  String getUUIDValue(){
		return uuid;
	}
	

	/**
	 * Gives the property-style name, not the SQL form built by getSQLPrimaryKeyName.
	 */
	public String getPrimaryKeyName(){
		return BsavedReport.ATTRIBUTE_savedReportId;
	}
	
	/* the table's primary key name */
	public String getSQLPrimaryKeyName(){
		// Walks the camel-case key name one character at a time, for example "savedReportId"
		// becomes "SAVED_REPORT_ID": lower-case letters are upper-cased, and each later upper-case
		// letter is preceded by an underscore.
		String retString = "";
		String priKeyCol = BsavedReport.PRIMARY_KEY_COLUMN;
		
		for(int index = 0; index < priKeyCol.length(); index++){
			char chr = priKeyCol.charAt(index);
			Character c = new Character(chr);
			// The first character is upper-cased with no underscore, even if it is already upper
			// case.
			if(index == 0){
				retString += c.toString().toUpperCase();
			}
			else{
				if(Character.isLowerCase(chr)){
					retString += c.toString().toUpperCase();
				}
				else if(Character.isUpperCase(chr)){
					// Each upper-case letter after the first starts a new word. A character that
					// is neither upper nor lower case, such as a digit, matches no branch and is
					// dropped from the result.
					retString += "_" + c.toString().toUpperCase();
				}
			}

		}
		
		return retString;
	}

	/**
	 * The remaining accessors read or write one field directly, with no checks, and accept null.
	 */
	public Long getTypeInd(){
		return this.typeInd;
	}
	public void setTypeInd(Long value){
		this.typeInd = value;
	}
		
	public Long getMasterRepositoryId(){
		return this.masterRepositoryId;
	}
	public void setMasterRepositoryId(Long value){
		this.masterRepositoryId = value;
	}
		
	public Long getTextSearchConfigId(){
		return this.textSearchConfigId;
	}
	public void setTextSearchConfigId(Long value){
		this.textSearchConfigId = value;
	}
		
	public Long getSavedSetId(){
		return this.savedSetId;
	}
	public void setSavedSetId(Long value){
		this.savedSetId = value;
	}
		
	public Long getIntervalInd(){
		return this.intervalInd;
	}
	public void setIntervalInd(Long value){
		this.intervalInd = value;
	}
		
	public Long getReportFmtAttrId(){
		return this.reportFmtAttrId;
	}
	public void setReportFmtAttrId(Long value){
		this.reportFmtAttrId = value;
	}
		
	public Long getCountFmtAttrId(){
		return this.countFmtAttrId;
	}
	public void setCountFmtAttrId(Long value){
		this.countFmtAttrId = value;
	}
		
	public Long getStartNum(){
		return this.startNum;
	}
	public void setStartNum(Long value){
		this.startNum = value;
	}
		
	public Long getEndNum(){
		return this.endNum;
	}
	public void setEndNum(Long value){
		this.endNum = value;
	}
		
	public Long getLinkRelationshipId(){
		return this.linkRelationshipId;
	}
	public void setLinkRelationshipId(Long value){
		this.linkRelationshipId = value;
	}
		
	public Long getMaxCount(){
		return this.maxCount;
	}
	public void setMaxCount(Long value){
		this.maxCount = value;
	}
		
	public Long getUserId(){
		return this.userId;
	}
	public void setUserId(Long value){
		this.userId = value;
	}
		
	public String getImageContext(){
		return this.imageContext;
	}
	public void setImageContext(String value){
		this.imageContext = value;
	}
		
	public Long getPreferredInd(){
		return this.preferredInd;
	}
	public void setPreferredInd(Long value){
		this.preferredInd = value;
	}
		
}
