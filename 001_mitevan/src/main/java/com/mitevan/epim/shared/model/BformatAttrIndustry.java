/*
 * Holds a named, serializable record keyed by formatAttrIndustryId, with a description, a Long
 * seededInd and a set of BformatAttrIndustryMapping objects. Identity methods (keyEquals,
 * hashCode, toString, getPrimaryKeyValue) read only the key, and getSQLPrimaryKeyName derives
 * FORMAT_ATTR_INDUSTRY_ID from PRIMARY_KEY_COLUMN. The language-aware name and description getters
 * try inherited per-language lookups first and fall back to the plain fields.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

@SuppressWarnings("serial")
public class BformatAttrIndustry extends BaseValueObject implements Serializable 
{
	public static final String ENTITY_NAME = "BformatAttrIndustry";
	public static final String ATTRIBUTE_formatAttrIndustryId = "formatAttrIndustryId";
	public static final String PRIMARY_KEY_COLUMN = "formatAttrIndustryId";
	private Long formatAttrIndustryId;
	public static final String ATTRIBUTE_name = "name";
	private String name;
	public static final String ATTRIBUTE_description = "description";
	private String description;
	public static final String ATTRIBUTE_seededInd = "seededInd";
	private Long seededInd;
	public static final String ATTRIBUTE_bformatAttrIndustryMappings = "bformatAttrIndustryMappings";
	/**
	 * Starts as an empty set so the getter returns a usable collection on a freshly built record.
	 * The four-argument constructor and the setter replace it with whatever reference is passed,
	 * which can be null.
	 */
	private Set<BformatAttrIndustryMapping> bformatAttrIndustryMappings = new HashSet<BformatAttrIndustryMapping>(0);


	public BformatAttrIndustry()
	{
	}

	/**
	 * Sets only name; the mappings keep their empty default.
	 */
	public BformatAttrIndustry(
		String name
	)
	{
		this.name = name;
	}

	public BformatAttrIndustry(
		String name,
		String description,
		Long seededInd,
		Set<BformatAttrIndustryMapping> bformatAttrIndustryMappings
	)
	{
		this.name = name;
		this.description = description;
		this.seededInd = seededInd;
		// Stores the caller's set itself rather than a copy, so later changes made through either
		// reference are seen by both.
		this.bformatAttrIndustryMappings = bformatAttrIndustryMappings;
	}


	public Long getFormatAttrIndustryId()
	{
		return this.formatAttrIndustryId;
	}

	public void setFormatAttrIndustryId(Long formatAttrIndustryId)
	{
		this.formatAttrIndustryId = formatAttrIndustryId;
	}

	public String toString()
	{
		return new ToStringBuilder(this).append("formatAttrIndustryId", getFormatAttrIndustryId()).toString();
	}

	public boolean keyEquals(Object other)
	{
		if(!(other instanceof BformatAttrIndustry))
		{
			return false;
		}
		BformatAttrIndustry castOther = (BformatAttrIndustry) other;
		return new EqualsBuilder().append(getFormatAttrIndustryId(), castOther.getFormatAttrIndustryId()).isEquals();
	}

	public int hashCode()
	{
		return new HashCodeBuilder().append(getFormatAttrIndustryId()).toHashCode();
	}
	public String getEntityName()
	{
  		return "BformatAttrIndustry";
	}
	public long getPrimaryKeyValue()
	{
		if(formatAttrIndustryId != null)
		{
			return this.formatAttrIndustryId.longValue();
		}
		// A record without a key reports 0 rather than null.
		return 0;
	}
	public String getUUIDValue()
	{
		return this.uuid;
	}

	public String getPrimaryKeyName()
	{
		return PRIMARY_KEY_COLUMN;
  	}

  	/**
  	 * Same conversion as in other entities: "formatAttrIndustryId" becomes
  	 * FORMAT_ATTR_INDUSTRY_ID, and any non-letter characters are dropped.
  	 */
  	public String getSQLPrimaryKeyName()
  	{
        String retString = "";
        String priKeyCol = PRIMARY_KEY_COLUMN;
        for (int index = 0; index < priKeyCol.length(); index++)
        {
            char chr = priKeyCol.charAt(index);
            Character c = new Character(chr);
            if (index == 0)
            {
                retString += c.toString().toUpperCase();
            }
            else if (Character.isLowerCase(chr))
            {
                retString += c.toString().toUpperCase();
            }
            else if (Character.isUpperCase(chr))
            {
                retString += "_" + c.toString().toUpperCase();
            }
        }
        return retString;
  	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	public String getDescription()
	{
		return this.description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	public Long getSeededInd()
	{
		return this.seededInd;
	}

	public void setSeededInd(Long seededInd)
	{
		this.seededInd = seededInd;
	}
	public Set<BformatAttrIndustryMapping> getBformatAttrIndustryMappings()
	{
		// Returns the live set, so callers adding to it change this record's mappings directly.
		return this.bformatAttrIndustryMappings;
	}

	public void setBformatAttrIndustryMappings(Set<BformatAttrIndustryMapping> bformatAttrIndustryMappings)
	{
		this.bformatAttrIndustryMappings = bformatAttrIndustryMappings;
	}
	/**
	 * Asks the inherited getNameByLanguage for languageExt first; only when that yields null is
	 * the plain name field returned, which itself may be null.
	 */
	public String getName(String languageExt)
	{
		String retValue = this.getNameByLanguage(languageExt);
		if(retValue == null)
		{
			retValue = this.name;
		}
		return retValue;
	}
	/**
	 * Same fallback as getName(String): the inherited per-language description wins, and the
	 * description field is used only when that lookup returns null.
	 */
	public String getDescription(String languageExt)
	{
		String retValue = this.getDescriptionByLanguage(languageExt);
		if(retValue == null)
		{
			retValue = this.description;
		}
		return retValue;
	}
}
