/*
 * Holds one association group as a value object: a numeric id, a name, a description, a seeded
 * flag and the set of BformatAttr objects in the group. Only assocGroupId decides identity, for
 * toString, keyEquals, hashCode and the key value passed to the base class. It is set through
 * setAssocGroupId alone. Name and description each have a language-aware getter that takes the
 * inherited per-language text when there is one and the stored field otherwise.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BassocGroup extends BaseValueObject implements Serializable {

	// Entity name
    public static final String ENTITY_NAME = "BassocGroup";

    public static final String ATTRIBUTE_assocGroupId = "assocGroupId";
    public static final String PRIMARY_KEY_COLUMN = "assocGroupId";

    private Long assocGroupId;
    public static final String ATTRIBUTE_name = "name";
    private String name;
    public static final String ATTRIBUTE_description = "description";
    private String description;
    public static final String ATTRIBUTE_seededInd = "seededInd";
    private Long seededInd;
    public static final String ATTRIBUTE_bformatAttrs = "bformatAttrs";
    /**
     * An empty set by default, so callers can add members at once; the full constructor replaces
     * it with whatever set it is given, null included.
     */
    private Set<BformatAttr> bformatAttrs = new HashSet<BformatAttr>(0);

    // Constructors

    /** default constructor */
    public BassocGroup() {
    }
	
    /** minimal constructor */
    public BassocGroup(String name) {
        this.name = name;
    }
    
    /** full constructor */
    public BassocGroup(String name, String description, Long seededInd, Set<BformatAttr> bformatAttrs) {
        this.name = name;
        this.description = description;
        this.seededInd = seededInd;
        // Keeps the passed set itself rather than a copy.
        this.bformatAttrs = bformatAttrs;
    }

    public Long getAssocGroupId() {
        return this.assocGroupId;
    }
    
    public void setAssocGroupId(Long assocGroupId) {
        this.assocGroupId = assocGroupId;
    }
    
    @Override
	public String toString() {
        return new ToStringBuilder(this)
            .append("assocGroupId", getAssocGroupId())
            .toString();
    }
    
    /**
     * True only for another BassocGroup with an equal id. Two groups whose ids are both null are
     * also treated as equal.
     */
    public boolean keyEquals(Object other) {
        if ( !(other instanceof BassocGroup) ) {
        	return false;
        }
        
        BassocGroup castOther = (BassocGroup) other;
        return new EqualsBuilder().append(this.getAssocGroupId(), castOther.getAssocGroupId()).isEquals();
    }
    
    @Override
	public int hashCode() {
        // Hashes the id alone so that it agrees with keyEquals: equal ids give equal hashes.
        return new HashCodeBuilder().append(getAssocGroupId()).toHashCode();
    }
    
	@Override
	public String getEntityName()
	{
		return ENTITY_NAME;
	}
	
	@Override
	public long getPrimaryKeyValue()
	{
		// An unset id is reported as 0.
		if (assocGroupId != null) {
			return assocGroupId;
		}
		return 0;
	}
	
	@Override
	public String getUUIDValue()
	{
		return uuid;
	}
	
	@Override
	public String getPrimaryKeyName()
	{
		return ATTRIBUTE_assocGroupId;
	}
	
	@Override
	public String getSQLPrimaryKeyName()
	{
		// Upper-cases each letter and adds an underscore before each capital, so assocGroupId
		// becomes ASSOC_GROUP_ID. Any character that is neither lower nor upper case is skipped.
		String retString = "";
		String priKeyCol = ATTRIBUTE_assocGroupId;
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
	
    @Override
    public String getName() {
        return this.name;
    }
    
    @Override
    public void setName(String name) {
        this.name = name;
    }
    @Override
    public String getDescription() {
        return this.description;
    }
    
    @Override
    public void setDescription(String description) {
        this.description = description;
    }
    public Long getSeededInd() {
        return this.seededInd;
    }
    
    public void setSeededInd(Long seededInd) {
        this.seededInd = seededInd;
    }
    public Set<BformatAttr> getBformatAttrs() {
        // Hands out the live set, not a copy.
        return this.bformatAttrs;
    }
    
    public void setBformatAttrs(Set<BformatAttr> bformatAttrs) {
        this.bformatAttrs = bformatAttrs;
    }
    
	public String getName(String languageExt)
	{
		// A null from the lookup means no text for that language, so the plain name is used. That
		// fallback may itself be null.
		String retValue = getNameByLanguage(languageExt);
		if (retValue == null)
		{
			retValue = name;
		}
		return retValue;
	}
	
	public String getDescription(String languageExt)
	{
		// Same fallback rule as getName(languageExt), applied to the description.
		String retValue = getDescriptionByLanguage(languageExt);
		if (retValue == null)
		{
			retValue = description;
		}
		return retValue;
	}
}
