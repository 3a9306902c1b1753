/*
 * Holds one agency code record as a value object: a numeric id, a code, a description, a
 * commonly-used flag and the set of trading partners linked to it. Identity rests on agencyCodeId
 * alone. toString, keyEquals, hashCode and getPrimaryKeyValue all read it, and no constructor sets
 * it, so it stays null until setAgencyCodeId is called. The overrides give the inherited base
 * class the entity name, the key value, the key's property name and that name in upper-case column
 * form.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class Bagency extends BaseValueObject implements Serializable {

	// Entity name
    public static final String ENTITY_NAME = "Bagency";

    /**
     * Property names kept as strings beside each field; the key's attribute constant and column
     * constant hold the same text.
     */
    public static final String ATTRIBUTE_agencyCodeId = "agencyCodeId";
    public static final String PRIMARY_KEY_COLUMN = "agencyCodeId";
    private Long agencyCodeId;
    public static final String ATTRIBUTE_code = "code";
    private String code;
    public static final String ATTRIBUTE_description = "description";
    private String description;
    public static final String ATTRIBUTE_commonlyUsedInd = "commonlyUsedInd";
    private Long commonlyUsedInd;
    public static final String ATTRIBUTE_btradingPartners = "btradingPartners";
    /**
     * Starts as an empty set, so a new object does not return null here unless null is later
     * stored through the full constructor or the setter.
     */
    private Set<BtradingPartner> btradingPartners = new HashSet<BtradingPartner>(0);

    // Constructors

    /** default constructor */
    public Bagency() {
    }
	
    /** minimal constructor */
    public Bagency(String code) {
        this.code = code;
    }
    
    /** full constructor */
    public Bagency(String code, String description, Long commonlyUsedInd, Set<BtradingPartner> btradingPartners) {
        this.code = code;
        this.description = description;
        this.commonlyUsedInd = commonlyUsedInd;
        // Stores the caller's set by reference, so later changes made through either reference are
        // seen by both.
        this.btradingPartners = btradingPartners;
    }

    public Long getAgencyCodeId() {
        return this.agencyCodeId;
    }
    
    public void setAgencyCodeId(Long agencyCodeId) {
        this.agencyCodeId = agencyCodeId;
    }
    
    @Override
	public String toString() {
        return new ToStringBuilder(this)
            .append("agencyCodeId", getAgencyCodeId())
            .toString();
    }
    
    /**
     * Compares ids only. Two objects whose ids are both null count as equal. Anything that is not
     * a Bagency, null included, gives false.
     */
    public boolean keyEquals(Object other) {
        if ( !(other instanceof Bagency) ) {
        	return false;
        }
        
        Bagency castOther = (Bagency) other;
        return new EqualsBuilder().append(this.getAgencyCodeId(), castOther.getAgencyCodeId()).isEquals();
    }
    
    @Override
	public int hashCode() {
        return new HashCodeBuilder().append(getAgencyCodeId()).toHashCode();
    }
    
	@Override
	public String getEntityName()
	{
		return ENTITY_NAME;
	}
	
	@Override
	public long getPrimaryKeyValue()
	{
		// A null id is reported as 0; otherwise the Long is unboxed.
		if (agencyCodeId != null) {
			return agencyCodeId;
		} else {
			return 0;
		}
	}
	
	@Override
	public String getUUIDValue()
	{
		return uuid;
	}
	
	@Override
	public String getPrimaryKeyName()
	{
		return ATTRIBUTE_agencyCodeId;
	}
	
	@Override
	public String getSQLPrimaryKeyName()
	{
		// Builds the column name from the camelCase key name by upper-casing each letter and
		// putting an underscore before each capital. For example, agencyCodeId becomes AGENCY,
		// then _CODE, then _ID, giving AGENCY_CODE_ID. Characters that are neither lower nor upper
		// case, such as digits, are dropped.
		String retString = "";
		String priKeyCol = ATTRIBUTE_agencyCodeId;
		for (int index = 0; index < priKeyCol.length(); index++) {
			char chr = priKeyCol.charAt(index);
			Character c = new Character(chr);
			if (index == 0) {
				// first char
				retString+=c.toString().toUpperCase();
			} else {
				if (Character.isLowerCase(chr)) {
					// lower-case
					retString+=c.toString().toUpperCase();
				} else if (Character.isUpperCase(chr)) {
					// upper-case
					retString+="_"+c.toString().toUpperCase();
				} else {
					// not a character
				}
			}
		}
		return retString;
	}
	
    public String getCode() {
        return this.code;
    }
    
    public void setCode(String code) {
        this.code = code;
    }
    @Override
    public String getDescription() {
        return this.description;
    }
    
    @Override
    public void setDescription(String description) {
        this.description = description;
    }
    public Long getCommonlyUsedInd() {
        return this.commonlyUsedInd;
    }
    
    public void setCommonlyUsedInd(Long commonlyUsedInd) {
        this.commonlyUsedInd = commonlyUsedInd;
    }
    public Set<BtradingPartner> getBtradingPartners() {
        // Returns the live set, so adding to it or removing from it changes this object.
        return this.btradingPartners;
    }
    
    public void setBtradingPartners(Set<BtradingPartner> btradingPartners) {
        this.btradingPartners = btradingPartners;
    }
    
    public String getDescription(String languageExt)
    {
    	// Only a null from the per-language lookup falls back to the stored description; an empty
    	// string is returned as it is.
    	String retValue = getDescriptionByLanguage(languageExt);
    	if (retValue == null)
    	{
    		retValue = description;
    	}
    	return retValue;
    }
}
