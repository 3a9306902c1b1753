/*
 * Describes one attribute as a value object: a numeric id, an optional code set, a name and
 * description, a seeded flag, a data type with size, precision, scale and radix, and three sets of
 * related mappings and format entries. Identity is attrId alone. toString, keyEquals, hashCode and
 * getPrimaryKeyValue read it, and only setAttrId writes it. The overridden base methods report the
 * entity name, key name, key value and the key's column name. Name and description each fall back
 * from the per-language lookup to the stored field.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class Battr extends BaseValueObject implements Serializable {

	// Entity name
    public static final String ENTITY_NAME = "Battr";

    public static final String ATTRIBUTE_attrId = "attrId";
    public static final String PRIMARY_KEY_COLUMN = "attrId";
    private Long attrId;
    public static final String ATTRIBUTE_bcodeSet = "bcodeSet";
    /**
     * A single reference to the attribute's code set. The default and minimal constructors leave
     * it null.
     */
    private BcodeSet bcodeSet;
    public static final String ATTRIBUTE_name = "name";
    private String name;
    public static final String ATTRIBUTE_description = "description";
    private String description;
    public static final String ATTRIBUTE_seededInd = "seededInd";
    private Long seededInd;
    public static final String ATTRIBUTE_dataType = "dataType";
    /**
     * Data type and the numeric settings after it are free values: nothing in this class checks
     * their ranges or how they relate to one another.
     */
    private String dataType;
    public static final String ATTRIBUTE_attributeSize = "attributeSize";
    private Long attributeSize;
    public static final String ATTRIBUTE_attributePrecision = "attributePrecision";
    private Long attributePrecision;
    public static final String ATTRIBUTE_attributeScale = "attributeScale";
    private Long attributeScale;
    public static final String ATTRIBUTE_radix = "radix";
    private Long radix;
    public static final String ATTRIBUTE_bfileLayoutMappings = "bfileLayoutMappings";
    /**
     * Each of the three sets starts empty rather than null, so a newly built attribute can be
     * filled in at once.
     */
    private Set<BfileLayoutMapping> bfileLayoutMappings = new HashSet<BfileLayoutMapping>(0);
    public static final String ATTRIBUTE_bdynAssocAttrMaps = "bdynAssocAttrMaps";
    private Set<BdynAssocAttrMap> bdynAssocAttrMaps = new HashSet<BdynAssocAttrMap>(0);
    public static final String ATTRIBUTE_bformatAttrs = "bformatAttrs";
    private Set<BformatAttr> bformatAttrs = new HashSet<BformatAttr>(0);

    // Constructors

    /** default constructor */
    public Battr() {
    }
	
    /** minimal constructor */
    public Battr(String name) {
        this.name = name;
    }
    
    /** full constructor */
    public Battr(BcodeSet bcodeSet, String name, String description, Long seededInd, String dataType, Long attributeSize, Long attributePrecision, Long attributeScale, Long radix, Set<BfileLayoutMapping> bfileLayoutMappings, Set<BdynAssocAttrMap> bdynAssocAttrMaps, Set<BformatAttr> bformatAttrs) {
        // Every argument is stored as passed, with no null checks or copies. Passing null for a
        // set replaces its empty default with null.
        this.bcodeSet = bcodeSet;
        this.name = name;
        this.description = description;
        this.seededInd = seededInd;
        this.dataType = dataType;
        this.attributeSize = attributeSize;
        this.attributePrecision = attributePrecision;
        this.attributeScale = attributeScale;
        this.radix = radix;
        this.bfileLayoutMappings = bfileLayoutMappings;
        this.bdynAssocAttrMaps = bdynAssocAttrMaps;
        this.bformatAttrs = bformatAttrs;
    }

    public Long getAttrId() {
        return this.attrId;
    }
    
    public void setAttrId(Long attrId) {
        this.attrId = attrId;
    }
    
    @Override
	public String toString() {
        return new ToStringBuilder(this)
            .append("attrId", getAttrId())
            .toString();
    }
    
    /**
     * Compares attrId only, so two attributes with different names but the same id are equal. Two
     * with null ids are also equal. A non-Battr argument gives false.
     */
    public boolean keyEquals(Object other) {
        if ( !(other instanceof Battr) ) {
        	return false;
        }
        
        Battr castOther = (Battr) other;
        return new EqualsBuilder().append(this.getAttrId(), castOther.getAttrId()).isEquals();
    }
    
    @Override
	public int hashCode() {
        // Built from the id alone to stay consistent with keyEquals. Every attribute whose id is
        // still null shares one hash value.
        return new HashCodeBuilder().append(getAttrId()).toHashCode();
    }
    
	@Override
	public String getEntityName()
	{
		return ENTITY_NAME;
	}
	
	@Override
	public long getPrimaryKeyValue()
	{
		// Unboxes the id, or gives 0 when none has been set.
		if (attrId != null) {
			return attrId;
		}
		return 0;
	}
	
	@Override
	public String getUUIDValue()
	{
		// Reads a uuid field that this class does not declare, so the value comes from the
		// inherited base class.
		return uuid;
	}
	
	@Override
	public String getPrimaryKeyName()
	{
		return ATTRIBUTE_attrId;
	}
	
	@Override
	public String getSQLPrimaryKeyName()
	{
		String retString = "";
		// Converts the camelCase key name to upper-case column form, with an underscore before
		// each capital letter. For example, attrId gives A, T, T, R, then _I, D, which is ATTR_ID.
		// Characters that are neither upper nor lower case are left out.
		String priKeyCol = ATTRIBUTE_attrId;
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
	
    public BcodeSet getBcodeSet() {
        return this.bcodeSet;
    }
    
    public void setBcodeSet(BcodeSet bcodeSet) {
        this.bcodeSet = bcodeSet;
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
    public String getDataType() {
        return this.dataType;
    }
    
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
    public Long getAttributeSize() {
        return this.attributeSize;
    }
    
    public void setAttributeSize(Long attributeSize) {
        this.attributeSize = attributeSize;
    }
    public Long getAttributePrecision() {
        return this.attributePrecision;
    }
    
    public void setAttributePrecision(Long attributePrecision) {
        this.attributePrecision = attributePrecision;
    }
    public Long getAttributeScale() {
        return this.attributeScale;
    }
    
    public void setAttributeScale(Long attributeScale) {
        this.attributeScale = attributeScale;
    }
    public Long getRadix() {
        return this.radix;
    }
    
    public void setRadix(Long radix) {
        this.radix = radix;
    }
    public Set<BfileLayoutMapping> getBfileLayoutMappings() {
        // This and the other set getters return the stored set itself, so changes made to it by
        // callers change this attribute.
        return this.bfileLayoutMappings;
    }
    
    public void setBfileLayoutMappings(Set<BfileLayoutMapping> bfileLayoutMappings) {
        this.bfileLayoutMappings = bfileLayoutMappings;
    }
    public Set<BdynAssocAttrMap> getBdynAssocAttrMaps() {
        return this.bdynAssocAttrMaps;
    }
    
    public void setBdynAssocAttrMaps(Set<BdynAssocAttrMap> bdynAssocAttrMaps) {
        this.bdynAssocAttrMaps = bdynAssocAttrMaps;
    }
    public Set<BformatAttr> getBformatAttrs() {
        return this.bformatAttrs;
    }
    
    public void setBformatAttrs(Set<BformatAttr> bformatAttrs) {
        this.bformatAttrs = bformatAttrs;
    }
    
	public String getName(String languageExt)
	{
		// The per-language lookup comes first. Only when it returns null is the stored name used,
		// which may be null too.
		String retValue = getNameByLanguage(languageExt);
		if (retValue == null)
		{
			retValue = name;
		}
		return retValue;
	}
	
	public String getDescription(String languageExt)
	{
		// Same fallback as getName(languageExt), for the description.
		String retValue = getDescriptionByLanguage(languageExt);
		if (retValue == null)
		{
			retValue = description;
		}
		return retValue;
	}
}
