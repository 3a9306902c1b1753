/*
 * Holds one named attribute value with optional media details, edit flags and validation errors.
 * Errors are kept in three parallel vectors: every add method appends exactly one entry to each,
 * and clearErrorList empties all three. getAttributeErrorJSONArray relies on this alignment when
 * it reads them by position. The untrimmed-value getters fall back to value when no untrimmed text
 * has been set.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.StringUtils;

import java.util.Vector;

import org.json.JSONArray;

public class CustomFormatAttrValue {
	private String name;
	private String value;
	private String valueNotTrimmed = null;
	private String mediaType;
	private String mediaName;
	private String mediaFQName;
	private String mediaFormat;
	private boolean isEditable = true;
	private boolean isStatic = true;
	/**
	 * errorList, errorRuleLevelList and errorRuleSeverityList are read by the same index.
	 */
	private Vector<String> errorList = new Vector<String>();
	private Vector<Long> errorRuleLevelList = new Vector<Long>();
	private Vector<Long> errorRuleSeverityList = new Vector<Long>();
	private int errorSeverity = 0;
	/**
	 * getValidationLevel reports 1 whenever this field is null.
	 */
	private Integer validationLevel = EPIMConstants.getMaxRuleLevel();
	private BlinkRelationship linkRelationship = null;

	public CustomFormatAttrValue( String inName, String inValue ) {
		name = inName;
		value = inValue;
	}
	
	public CustomFormatAttrValue( String inName, String inValue,String inMediaType,String inMediaName,String inMediaFQName, String inMediaFormat) {
		name = inName;
		value = inValue;
		mediaType = inMediaType;
		mediaName = inMediaName;
		mediaFQName = inMediaFQName;
		mediaFormat = inMediaFormat;
	}
	
	/**
	 * Copies name, value, media fields and both flags. Errors, errorSeverity, validationLevel,
	 * linkRelationship and valueNotTrimmed start at their defaults rather than being copied.
	 */
	public CustomFormatAttrValue( CustomFormatAttrValue inCfa ) {
		name = inCfa.getName();
		value = inCfa.getValue();
		mediaType = inCfa.getMediaType();
		mediaName = inCfa.getMediaName();
		mediaFQName = inCfa.getMediaFQName();
		mediaFormat = inCfa.getMediaFormat(); 
		isEditable = inCfa.getIsEditable();
		isStatic = inCfa.getIsStatic();
	}

	public BlinkRelationship getLinkRelationship()
	{
		return linkRelationship;
	}

	public void setLinkRelationship(BlinkRelationship linkRelationship)
	{
		this.linkRelationship = linkRelationship;
	}

	/**
	 * This single severity is stored apart from errorRuleSeverityList, and
	 * getAttributeErrorJSONArray does not read it.
	 */
	public void setErrorSeverity( int value ) {
		errorSeverity = value;
	} 
	
	public int getErrorSeverity() {
		return errorSeverity;
	} 
	
	public void setName( String inName ) {
		name = inName;
	}

	public String getName(  ) {
		return name;
	}

	public void setValue( String inValue ) {
		value = inValue;
	}

	public String getValue(  ) {
		return value;
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public String getMediaFQName() {
		return mediaFQName;
	}

	public void setMediaFQName(String mediaFQName) {
		this.mediaFQName = mediaFQName;
	}
	
	
	public String getMediaName() {
		return mediaName;
	}

	public void setMediaName(String mediaName) {
		this.mediaName = mediaName;
	}

	public boolean getIsEditable() {
		return isEditable;
	}

	public void setIsEditable(boolean value) {
		isEditable = value;
	}

	public boolean getIsStatic() {
		return isStatic;
	}
	
	public void setIsStatic(boolean isStatic) {
		this.isStatic = isStatic;
	}
	
	/**
	 * Appends a null rule level and a null severity. getAttributeErrorJSONArray later reports this
	 * error with level 5 and severity 3.
	 */
	public void setErrorMsg(String error)
	{
		errorList.add(error);
		errorRuleLevelList.add(null);
		errorRuleSeverityList.add(null);
	}
	
	/**
	 * Appending to all three vectors keeps them aligned. A null ruleLevel or severity is later
	 * reported as 5 or 3.
	 */
	public void setErrorMsgAndRuleLevelSeverity(String error, Long ruleLevel, Long severity)
	{
		errorList.add(error);
		errorRuleLevelList.add(ruleLevel);
		errorRuleSeverityList.add(severity);
	}
	
	/**
	 * Severity is appended as null, so this error is reported with severity 3.
	 */
	public void setErrorMsgAndRuleLevel(String error, Long ruleLevel)
	{
		errorList.add(error);
		errorRuleLevelList.add(ruleLevel);
		errorRuleSeverityList.add(null);
	}
	
	public Vector<String> getErrorList()
	{
		return errorList;
	}
	
	/**
	 * Clearing all three together keeps the next added error aligned at index 0 in each vector.
	 */
	public void clearErrorList()
	{
		errorList.clear();
		errorRuleLevelList.clear();
		errorRuleSeverityList.clear();
	}
	
	public boolean hasError()
	{
		if(errorList.size()>0) 
			return true;
		
		return false;
	}
	
	public String getMediaFormat() {
		return mediaFormat;
	}

	public void setMediaFormat(String mediaFormat) {
		this.mediaFormat = mediaFormat;
	}
	
	public String getValueNotTrimmed() {
		// When no untrimmed text has been set, the trimmed value is returned instead.
		return (valueNotTrimmed == null)? value : valueNotTrimmed;
	}

	public String getValueNotTrimmedEncoded() {
		String ret = (valueNotTrimmed == null)? value : valueNotTrimmed;
		// A null or empty result is returned as is, without encoding; for example, an empty value
		// returns "".
		if (ret != null && !ret.equals("")) ret = StringUtils.getEncodedImagePath(ret);
		return ret;
	}

	public void setValueNotTrimmed(String valueNotTrimmed) {
		this.valueNotTrimmed = valueNotTrimmed;
	}
	
	public int getValidationLevel() {
		if(validationLevel == null) 
			return 1;
		return validationLevel;
	}
	
	public void setValidationLevel( int validationLevel )
	{
		this.validationLevel = new Integer( validationLevel );
	}
	
	/**
	 * Returns the live vector. Changes made through it show up in the JSON that
	 * getAttributeErrorJSONArray builds.
	 */
	public Vector<Long> getErrorRuleLevelList() {
		return errorRuleLevelList;
	}
	
	public Vector<Long> getErrorRuleSeverityList() {
		return errorRuleSeverityList;
	} 
	
	/**
	 * Returns null when there are no errors. Otherwise returns [id, [[level, severity, message],
	 * ...]] with level and severity as strings. For example, name "F_42" with one error added by
	 * setErrorMsg("Required") yields ["42", [["5","3","Required"]]].
	 */
	public JSONArray getAttributeErrorJSONArray() {
		if(errorList == null || errorList.size()<=0) { return null;}	
		
		JSONArray attrErrors = new JSONArray();
		String fmtAttrId =  name;
		// Only a leading "F_" is removed, so "F_F_7" becomes "F_7".
		if (fmtAttrId.startsWith("F_")) fmtAttrId = fmtAttrId.substring(2);
		attrErrors.put(fmtAttrId);		
		String errMsg = "";
		Long level = null;
		Long severity = null;
		JSONArray jsonErrorList = new JSONArray();
		JSONArray jsonErrorDetail = null;
		for ( int i = 0; i < errorList.size(); ++i )
		{
			jsonErrorDetail = new JSONArray();
			errMsg = errorList.get(i);
			level = null;
			// An out-of-range read is swallowed and leaves null, which the next line replaces
			// with the default.
			try { level = errorRuleLevelList.get( i ); } catch (Exception e) {}
			if (level==null)
				level = new Long(5L);

			severity = null;
			try { severity = errorRuleSeverityList.get( i ); } catch (Exception e) {}
			if (severity==null)
				severity = new Long(3L);

			jsonErrorDetail.put(level.toString());
			jsonErrorDetail.put(severity.toString());
			jsonErrorDetail.put(errMsg);
			jsonErrorList.put(jsonErrorDetail);
		} 
		attrErrors.put(jsonErrorList);
		return attrErrors;
	}
}
