/*
 * Data holder for one attribute definition, carrying naming, data type, size, precision and scale,
 * default, code set and association links, group IDs, repeat and key settings, indicators, a uuid,
 * free-form properties and per-language name and description maps. Each field has a plain getter
 * and setter with no checks, so any combination of values, including nulls, can be stored; rules
 * about which values fit together are left to the code that fills it. toString reflects over the
 * fields and prints every one.
 */
package com.mitevan.epim.restservice.model;

import java.util.HashMap;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
* Attribute Object
*
*/
public class AttributeDTO extends BaseDTO {
	/**
	 * Apache Commons Lang reflection prints each field, including the maps, through their own
	 * toString; a field added later is included without edits.
	 */
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
	/**
	 * The custom widget accessors come before their fields; getCustomWidgetInd returns null until
	 * set.
	 */
	public Long getCustomWidgetInd() {
		return customWidgetInd;
	}
	public void setCustomWidgetInd(Long customWidgetInd) {
		this.customWidgetInd = customWidgetInd;
	}
	public String getCustomWidgetDetails() {
		return customWidgetDetails;
	}
	public void setCustomWidgetDetails(String customWidgetDetails) {
		this.customWidgetDetails = customWidgetDetails;
	}

	private String 				name;
	/**
	 * These accessors override inherited ones and return the raw maps stored here, not copies.
	 */
	@Override
	public HashMap getNameMlang() {
		return nameMlang;
	}

	@Override
	public void setNameMlang(HashMap nameMlang) {
		this.nameMlang = nameMlang;
	}

	@Override
	public HashMap getDescMlang() {
		return descMlang;
	}

	@Override
	public void setDescMlang(HashMap descMlang) {
		this.descMlang = descMlang;
	}

	private String 				restrictedName;
	private String 				description;
	private Long 				attributeId;
	private Long 				attrType;
	private String 				dataType;
	/**
	 * Only attributeSize has a default: 0 rather than null, so a fresh DTO reports size 0 while
	 * precision and scale report null.
	 */
	private Long 				attributeSize  = 0L;
	private Long 				attributePrecision;
	private Long 				attributeScale;
	
	private String 				columnDefault;
	private Long 				codeSetId;
	private Long 				dynAssocId;
	private String 				permissions;
	private String 				xpathAttr;
	/**
	 * Boolean, like indexedInd, whereas most other indicators are Long, so the setters for these
	 * two take true, false or null.
	 */
	private Boolean  			XMLFieldInd;
	private Long 				attrGroupId;
	private Long 				assocGroupId;
	private Long 				busKeyGroupId;
	private Long 				nullInd;
	/**
	 * repeatableInd and repeatSeparator are separate fields; nothing here requires a separator
	 * when the indicator is set.
	 */
	private Long 				repeatableInd;
	private String 				repeatSeparator;
	private Long 				pkeySeqNum;
	private Long 				sequenceNum;
	private Long 				specialFunctionInd;
	private Long multiLangSupportInd;

	public Long getMultiLangSupportInd() {
		return multiLangSupportInd;
	}

	/**
	 * The parameter name differs from the field, but the value is stored unchanged.
	 */
	public void setMultiLangSupportInd(Long mullangSupportInd) {
		this.multiLangSupportInd = mullangSupportInd;
	}

	private Long seqGenInd;
	private String 				uuid ; 
	private Boolean      indexedInd;
	private Long customWidgetInd;
	private String customWidgetDetails;
	private Long attrSecurityOwnerInd;
	/**
	 * Typed String to String, unlike the raw nameMlang and descMlang maps; the getter returns this
	 * same map, so callers can change it in place.
	 */
	private HashMap<String, String> propertyMap;	
	/**
	 * Package-private rather than private, so other classes in this package can reach these maps
	 * without the accessors.
	 */
	HashMap nameMlang;
	HashMap descMlang;

	public Long getBusKeyGroupId() {
		return busKeyGroupId;
	}
	public void setBusKeyGroupId(Long busKeyGroupId) {
		this.busKeyGroupId = busKeyGroupId;
	}
	public HashMap<String, String> getPropertyMap() {
		return propertyMap;
	}
	public void setPropertyMap(HashMap<String, String> propertyMap) {
		this.propertyMap = propertyMap;
	}
	public Long getSeqGenInd() {
		return seqGenInd;
	}
	public void setSeqGenInd(Long seqGenInd) {
		this.seqGenInd = seqGenInd;
	}


	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getRestrictedName() {
		return restrictedName;
	}
	public void setRestrictedName(String restrictedName) {
		this.restrictedName = restrictedName;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Long getAttributeId() {
		return attributeId;
	}
	public void setAttributeId(Long attributeId) {
		this.attributeId = attributeId;
	}
	public Long getAttrType() {
		return attrType;
	}
	public void setAttrType(Long attrType) {
		this.attrType = attrType;
	}
	public String getDataType() {
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public Long getAttributeSize() {
		return attributeSize;
	}
	public void setAttributeSize(Long attributeSize) {
		this.attributeSize = attributeSize;
	}
	public Long getAttributePrecision() {
		return attributePrecision;
	}
	public void setAttributePrecision(Long attributePrecision) {
		this.attributePrecision = attributePrecision;
	}
	public Long getAttributeScale() {
		return attributeScale;
	}
	public void setAttributeScale(Long attributeScale) {
		this.attributeScale = attributeScale;
	}
	public String getColumnDefault() {
		return columnDefault;
	}
	public void setColumnDefault(String columnDefault) {
		this.columnDefault = columnDefault;
	}
	public Long getCodeSetId() {
		return codeSetId;
	}
	public void setCodeSetId(Long codeSetId) {
		this.codeSetId = codeSetId;
	}
	public String getPermissions() {
		return permissions;
	}
	public void setPermissions(String permissions) {
		this.permissions = permissions;
	}
	public String getXpathAttr() {
		return xpathAttr;
	}
	public void setXpathAttr(String xpathAttr) {
		this.xpathAttr = xpathAttr;
	}
	public Boolean getXMLFieldInd() {
		return XMLFieldInd;
	}
	public void setXMLFieldInd(Boolean xMLFieldInd) {
		// No this. is needed: the parameter's lowercase x keeps it distinct from the field
		// XMLFieldInd.
		XMLFieldInd = xMLFieldInd;
	}
	public Long getAttrGroupId() {
		return attrGroupId;
	}
	public void setAttrGroupId(Long attrGroupId) {
		this.attrGroupId = attrGroupId;
	}
	public Long getAssocGroupId() {
		return assocGroupId;
	}
	public void setAssocGroupId(Long assocGroupId) {
		this.assocGroupId = assocGroupId;
	}
	public Long getNullInd() {
		return nullInd;
	}
	public void setNullInd(Long nullInd) {
		this.nullInd = nullInd;
	}
	public Long getRepeatableInd() {
		return repeatableInd;
	}
	public void setRepeatableInd(Long repeatableInd) {
		this.repeatableInd = repeatableInd;
	}
	public String getRepeatSeparator() {
		return repeatSeparator;
	}
	public void setRepeatSeparator(String repeatSeparator) {
		this.repeatSeparator = repeatSeparator;
	}
	public Long getPkeySeqNum() {
		return pkeySeqNum;
	}
	public void setPkeySeqNum(Long pkeySeqNum) {
		this.pkeySeqNum = pkeySeqNum;
	}
	public Long getSequenceNum() {
		return sequenceNum;
	}
	public void setSequenceNum(Long sequenceNum) {
		this.sequenceNum = sequenceNum;
	}
	public Long getSpecialFunctionInd() {
		return specialFunctionInd;
	}
	public void setSpecialFunctionInd(Long specialFunctionInd) {
		this.specialFunctionInd = specialFunctionInd;
	}
	public Long getDynAssocId() {
		return dynAssocId;
	}
	public void setDynAssocId(Long dynAssocId) {
		this.dynAssocId = dynAssocId;
	}


	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Boolean getIndexedInd() {
		return indexedInd;
	}

	public void setIndexedInd(Boolean indexedInd) {
		this.indexedInd = indexedInd;
	}
	
	/**
	 * Long indicator stored as given; nothing here limits it to particular values.
	 */
	public Long getAttrSecurityOwnerInd() {
		return attrSecurityOwnerInd;
	}
	
	public void setAttrSecurityOwnerInd(Long attrSecurityOwnerInd) {
		this.attrSecurityOwnerInd = attrSecurityOwnerInd;
	}

}
