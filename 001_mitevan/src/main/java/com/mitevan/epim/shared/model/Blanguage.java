package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Persistent language record. keyEquals and hashCode rest on languageId alone, and every other
 * field, including uuid, is ignored by both.
 */
public class Blanguage extends BaseValueObject implements Serializable {

	public static final String ENTITY_NAME = "Blanguage";

	public static final String ATTRIBUTE_languageId = "languageId";

	private Long languageId;

	public static final String ATTRIBUTE_name = "name";

	private String name;

	public static final String ATTRIBUTE_description = "description";

	private String description;

	public static final String ATTRIBUTE_extension = "extension";

	private String extension;

	public static final String ATTRIBUTE_defaultInd = "defaultInd";

	private Long defaultInd;

	public static final String ATTRIBUTE_activeInd = "activeInd";

	private Long activeInd;

	public static final String ATTRIBUTE_typeInd = "typeInd";

	private Long typeInd;

	public static final String ATTRIBUTE_sequenceNum = "sequenceNum";

	private Long sequenceNum;

	public static final String ATTRIBUTE_uuid = "uuid";

	private String uuid;

	public static final String ATTRIBUTE_allLanguages = "allLanguages";

	private String allLanguages;

	public static final String ATTRIBUTE_bgroupLanguages = "bgroupLanguages";

	/**
	 * The child sets start empty, so a default-constructed instance never returns null from their
	 * getters.
	 */
	private Set<BgroupLanguage> bgroupLanguages = new HashSet<BgroupLanguage>(0);

	public static final String ATTRIBUTE_buserPrefSortAttrs = "buserPrefSortAttrs";

	private Set<BuserPrefSortAttr> buserPrefSortAttrs = new HashSet<BuserPrefSortAttr>(0);

	public static final String ATTRIBUTE_bobjLanguages = "bobjLanguages";

	private Set<BobjLanguage> bobjLanguages = new HashSet<BobjLanguage>(0);

	public static final String ATTRIBUTE_buserPrefDisplayAttrs = "buserPrefDisplayAttrs";

	private Set<BuserPrefDisplayAttr> buserPrefDisplayAttrs = new HashSet<BuserPrefDisplayAttr>(0);

	public static final String ATTRIBUTE_btextSearchConfigAttrs = "btextSearchConfigAttrs";

	private Set<BtextSearchConfigAttr> btextSearchConfigAttrs = new HashSet<BtextSearchConfigAttr>(0);

	public Blanguage() {

	}

	/** Constructor: initializes all fields except the primary key */
	public Blanguage(String name, String description, String extension, Long defaultInd, Long activeInd, Long typeInd,
			Long sequenceNum, String uuid, String allLanguages, Set<BgroupLanguage> bgroupLanguages,
			Set<BuserPrefSortAttr> buserPrefSortAttrs, Set<BobjLanguage> bobjLanguages,
			Set<BuserPrefDisplayAttr> buserPrefDisplayAttrs, Set<BtextSearchConfigAttr> btextSearchConfigAttrs) {

		this.name = name;
		this.description = description;
		this.extension = extension;
		this.defaultInd = defaultInd;
		this.activeInd = activeInd;
		this.typeInd = typeInd;
		this.sequenceNum = sequenceNum;
		this.uuid = uuid;
		this.allLanguages = allLanguages;
		// The sets passed in are stored as given, not copied. A null argument replaces the empty
		// default with null, and later changes to the caller's set show up here.
		this.bgroupLanguages = bgroupLanguages;
		this.buserPrefSortAttrs = buserPrefSortAttrs;
		this.bobjLanguages = bobjLanguages;
		this.buserPrefDisplayAttrs = buserPrefDisplayAttrs;
		this.btextSearchConfigAttrs = btextSearchConfigAttrs;
	}

	/** @return Returns the languageId. */
	public Long getLanguageId() {

		return languageId;
	}

	/** @param languageId The languageId to set. */
	public void setLanguageId(Long languageId) {

		this.languageId = languageId;
	}

	/**
	 * Only the key is printed, so the related sets are never walked when this object is logged.
	 */
	public String toString() {
		return new ToStringBuilder(this).append("languageId", getLanguageId()).toString();
	}

	public boolean keyEquals(Object other) {
		if ( !(other instanceof Blanguage) )
			return false;
		Blanguage castOther = (Blanguage) other;
		// EqualsBuilder treats two null ids as equal, so any two unsaved languages are key-equal.
		return new EqualsBuilder().append(this.getLanguageId(), castOther.getLanguageId()).isEquals();
	}

	public int hashCode() {
		// The hash is built from the id alone to agree with keyEquals. An instance added to a
		// hash-based set before its id is assigned stays filed under the null-id hash.
		return new HashCodeBuilder().append(getLanguageId()).toHashCode();
	}

	/**
	 * @return Returns the entity name.
	 */
	public String getEntityName() {
		return ENTITY_NAME;
	}

	/**
	 * @return Returns the primary key value, or 0 if it is not set.
	 */
	public long getPrimaryKeyValue() {
		// An unsaved instance reports 0, which callers cannot tell apart from a stored key of 0.
		if (languageId != null)
			return languageId.longValue();
		return 0;
	}

	/**
	 * @return Returns the uuid.
	 */
	public String getUUIDValue() {
		return uuid;
	}

	/**
	 * @return Returns the primary key name.
	 */
	public String getPrimaryKeyName() {
		return PRIMARY_KEY_COLUMN;
	}

	/**
	 * @return Returns the primary key name conforming to Sql standard.
	 */
	public String getSQLPrimaryKeyName() {
		// Turns the camel-case key name into upper snake case: "languageId" gives "LANGUAGE_ID".
		// Only the first character is uppercased without a separator. Later characters that are
		// neither lower nor upper case, such as digits or underscores, are dropped.
		String retString = "";
		String priKeyCol = PRIMARY_KEY_COLUMN;
		char chr;
		for (int index = 0; index < priKeyCol.length(); index++) {
			chr = priKeyCol.charAt(index);
			Character c = new Character(chr);
			if (index == 0) {
				retString = retString + c.toString().toUpperCase();
			}
			else {
				// For subsequent characters
				if (Character.isLowerCase(chr)) {
					retString = retString + c.toString().toUpperCase();
				}
				else if (Character.isUpperCase(chr)) {
					retString = retString + "_" + c.toString().toUpperCase();
				}
			}
		}
		return retString;
	}

	/**
	 * This is derived from the attribute name, so renaming ATTRIBUTE_languageId changes both
	 * getPrimaryKeyName and the SQL name. As a compile-time constant it can be used by the methods
	 * above even though it is declared after them.
	 */
	public static final String PRIMARY_KEY_COLUMN = ATTRIBUTE_languageId;

	/**
	 *
	 * @return java.lang.String
	 */
	public String getName()
	{
	    return name;
	}

	/**
	 *
	 * @param name
	 */
	public void setName( String name )
	{
		    this.name = name;
	}

	/**
	 *
	 * @return java.lang.String
	 */
	public String getDescription()
	{
			return description;
	}

	/**
	 *
	 * @param description
	 */
	public void setDescription( String description )
	{
			this.description = description;
	}

    /**
     * @return Returns the extension.
     */
    public String getExtension() {
        return extension;
    }
    /**
     * @param extension The extension to set.
     */
    public void setExtension(String extension) {
        this.extension = extension;
    }
    /**
     * @return Returns the defaultInd.
     */
    public Long getDefaultInd() {
        return defaultInd;
    }
    /**
     * @param defaultInd The defaultInd to set.
     */
    public void setDefaultInd(Long defaultInd) {
        this.defaultInd = defaultInd;
    }
    /**
     * @return Returns the activeInd.
     */
    public Long getActiveInd() {
        return activeInd;
    }
    /**
     * @param activeInd The activeInd to set.
     */
    public void setActiveInd(Long activeInd) {
        this.activeInd = activeInd;
    }
    /**
     * @return Returns the typeInd.
     */
    public Long getTypeInd() {
        return typeInd;
    }
    /**
     * @param typeInd The typeInd to set.
     */
    public void setTypeInd(Long typeInd) {
        this.typeInd = typeInd;
    }
    /**
     * @return Returns the sequenceNum.
     */
    public Long getSequenceNum() {
        return sequenceNum;
    }
    /**
     * @param sequenceNum The sequenceNum to set.
     */
    public void setSequenceNum(Long sequenceNum) {
        this.sequenceNum = sequenceNum;
    }
    /**
     * @return Returns the uuid.
     */
    public String getUuid() {
        return uuid;
    }
    /**
     * @param uuid The uuid to set.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    /**
     * @return Returns the allLanguages.
     */
    public String getAllLanguages() {
        return allLanguages;
    }
    /**
     * @param allLanguages The allLanguages to set.
     */
    public void setAllLanguages(String allLanguages) {
        this.allLanguages = allLanguages;
    }
    /**
     * @return Returns the bgroupLanguages.
     */
    public Set<BgroupLanguage> getBgroupLanguages() {
        return bgroupLanguages;
    }
    /**
     * @param bgroupLanguages The bgroupLanguages to set.
     */
    public void setBgroupLanguages(Set<BgroupLanguage> bgroupLanguages) {
        this.bgroupLanguages = bgroupLanguages;
    }
    /**
     * @return Returns the buserPrefSortAttrs.
     */
    public Set<BuserPrefSortAttr> getBuserPrefSortAttrs() {
        return buserPrefSortAttrs;
    }
    /**
     * @param buserPrefSortAttrs The buserPrefSortAttrs to set.
     */
    public void setBuserPrefSortAttrs(Set<BuserPrefSortAttr> buserPrefSortAttrs) {
        this.buserPrefSortAttrs = buserPrefSortAttrs;
    }
    /**
     * @return Returns the bobjLanguages.
     */
    public Set<BobjLanguage> getBobjLanguages() {
        return bobjLanguages;
    }
    /**
     * @return Returns the buserPrefDisplayAttrs.
     */
    public Set<BuserPrefDisplayAttr> getBuserPrefDisplayAttrs() {
        return buserPrefDisplayAttrs;
    }
    /**
     * @param buserPrefDisplayAttrs The buserPrefDisplayAttrs to set.
     */
    public void setBuserPrefDisplayAttrs(Set<BuserPrefDisplayAttr> buserPrefDisplayAttrs) {
        this.buserPrefDisplayAttrs = buserPrefDisplayAttrs;
    }
    /**
     * @return Returns the btextSearchConfigAttrs.
     */
    public Set<BtextSearchConfigAttr> getBtextSearchConfigAttrs() {
        return btextSearchConfigAttrs;
    }
    /**
     * @param btextSearchConfigAttrs The btextSearchConfigAttrs to set.
     */
    public void setBtextSearchConfigAttrs(Set<BtextSearchConfigAttr> btextSearchConfigAttrs) {
        this.btextSearchConfigAttrs = btextSearchConfigAttrs;
    }

    /**
     * The per-language name is preferred. Only a null result falls back to the default name, so an
     * empty translation is returned as it is.
     */
    public String getName(String languageExt) {
    	String retValue = getNameByLanguage(languageExt);
    	if (retValue == null) {
    		retValue = this.name;
    	}
		return retValue;
	}

	/**
	 * Same fallback rule as getName(String): a null per-language description yields the default
	 * description.
	 */
	public String getDescription(String languageExt) {
		String retValue = getDescriptionByLanguage(languageExt);
		if (retValue == null) {
			retValue = this.description;
		}
		return retValue;
	}

	public void setBobjLanguages( Set<BobjLanguage> value )
	{
			this.bobjLanguages = value;
	}
}
