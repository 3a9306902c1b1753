/*
 * Holds one entry of a code set as a serializable value object: a code with its description,
 * sequence number, parent code, owner and several numeric and text columns, plus a link to its
 * BcodeSet and two sets of related objects. It plugs into its base class by overriding the
 * entity-name, key-name, key-value and UUID hooks, and derives the SQL key column from the
 * camel-case key name. Identity rests on codeSetDetailId alone, through keyEquals, hashCode and
 * toString. Name accessors alias the code, and extra getters return language-specific or
 * quote-escaped text.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BcodeSetDetail extends BaseValueObject implements Serializable {

	public BcodeSetDetail() {
	}

	/**
	 * Sets every field except codeSetDetailId and bproperties, so the key stays null
	 * (getPrimaryKeyValue gives 0) until setCodeSetDetailId is called; the passed bitemRejects
	 * replaces the empty default as is, so a null argument leaves the field null.
	 */
	public BcodeSetDetail(BcodeSet bcodeSet, String code, String description,
			Long sequenceNum, String parentCode, String owner, Long reclock,
			Long navigationElementInd, String uuid, Long userGroupInd,
			Long lastUpdateBy, Timestamp lastUpdateDatetime, Long isActiveInd,
			String descriptionLanguages, String allLanguages,
			Set<BitemReject> bitemRejects) {
		this.bcodeSet = bcodeSet;
		this.code = code;
		this.description = description;
		this.sequenceNum = sequenceNum;
		this.parentCode = parentCode;
		this.owner = owner;
		this.reclock = reclock;
		this.navigationElementInd = navigationElementInd;
		this.uuid = uuid;
		this.userGroupInd = userGroupInd;
		this.lastUpdateBy = lastUpdateBy;
		this.lastUpdateDatetime = lastUpdateDatetime;
		this.isActiveInd = isActiveInd;
		this.descriptionLanguages = descriptionLanguages;
		this.allLanguages = allLanguages;
		this.bitemRejects = bitemRejects;
	}

	/**  SEQUENCE CODE CODE_SET_DETAIL_ID **/
	public static final String PRIMARY_KEY_COLUMN = "codeSetDetailId";
	/**
	 * Each ATTRIBUTE_ constant is spelled exactly like the field it precedes; this one also equals
	 * PRIMARY_KEY_COLUMN.
	 */
	public static final String ATTRIBUTE_codeSetDetailId = "codeSetDetailId";
	private Long codeSetDetailId;
    public Long getCodeSetDetailId() {
        return codeSetDetailId;
    }
    public void setCodeSetDetailId(Long codeSetDetailId) {
        this.codeSetDetailId = codeSetDetailId;
    }

	public static final String ATTRIBUTE_bcodeSet = "bcodeSet";
	private BcodeSet bcodeSet;
	/** MANDATORY PROPERTY CODE_SET_CODE VARCHAR2 */
	public static final String ATTRIBUTE_code = "code";
	private String code;
	/** OPTIONAL PROPERTY DESCRIPTION VARCHAR2 */
	public static final String ATTRIBUTE_description = "description";
	private String description;
	/** MANDATORY PROPERTY SEQUENCE_NUM NUMBER */
	public static final String ATTRIBUTE_sequenceNum = "sequenceNum";
	private Long sequenceNum;
	/** OPTIONAL PROPERTY PARENT_CODE VARCHAR2 */
	public static final String ATTRIBUTE_parentCode = "parentCode";
	private String parentCode;
	/** MANDATORY PROPERTY OWNER VARCHAR2 */
	public static final String ATTRIBUTE_owner = "owner";
	private String owner;
	/** MANDATORY PROPERTY RECLOCK NUMBER */
	public static final String ATTRIBUTE_reclock = "reclock";
	private Long reclock;
	/** MANDATORY PROPERTY NAVIGATION_ELEMENT_IND NUMBER */
	public static final String ATTRIBUTE_navigationElementInd = "navigationElementInd";
	private Long navigationElementInd;
	/** MANDATORY PROPERTY UUID VARCHAR2 */
	public static final String ATTRIBUTE_uuid = "uuid";
	private String uuid;
	/** MANDATORY PROPERTY USER_GROUP_IND NUMBER */
	public static final String ATTRIBUTE_userGroupInd = "userGroupInd";
	private Long userGroupInd;
	/** MANDATORY PROPERTY LAST_UPDATE_BY NUMBER */
	public static final String ATTRIBUTE_lastUpdateBy = "lastUpdateBy";
	private Long lastUpdateBy;
	/** MANDATORY PROPERTY LAST_UPDATE_DATETIME TIMESTAMP */
	public static final String ATTRIBUTE_lastUpdateDatetime = "lastUpdateDatetime";
	private Timestamp lastUpdateDatetime;
	/** OPTIONAL PROPERTY IS_ACTIVE_IND NUMBER */
	public static final String ATTRIBUTE_isActiveInd = "isActiveInd";
	private Long isActiveInd;
	/** OPTIONAL PROPERTY DESCRIPTION_LANGUAGES VARCHAR2 */
	public static final String ATTRIBUTE_descriptionLanguages = "descriptionLanguages";
	private String descriptionLanguages;
	/** OPTIONAL PROPERTY ALL_LANGUAGES VARCHAR2 */
	public static final String ATTRIBUTE_allLanguages = "allLanguages";
	private String allLanguages;

	public static final String ENTITY_NAME = "BcodeSetDetail";

	public static final String ATTRIBUTE_bitemRejects = "bitemRejects";
	/**
	 * Starts as an empty set, so an object built with the no-argument constructor returns an empty
	 * set rather than null from getBitemRejects; the setter and the full constructor can replace
	 * it with any set, null included.
	 */
	private Set<BitemReject> bitemRejects = new HashSet<>(0);

	public static final String ATTRIBUTE_bproperties = "bproperties";
	/**
	 * Unlike bitemRejects this starts null, and being public it can be read or assigned directly
	 * as well as through getBproperties and setBproperties.
	 */
	public Set<Bproperty> bproperties;


	@Override
	public String getEntityName() {
		return ENTITY_NAME;
	}

	@Override
	public long getPrimaryKeyValue() {
		// A null id yields 0; otherwise the Long is unboxed, so 42L gives 42.
		return codeSetDetailId != null ? codeSetDetailId : 0;
	}

	@Override
	public String getUUIDValue() {
		return uuid;
	}

	@Override
	public String getPrimaryKeyName() {
		return PRIMARY_KEY_COLUMN;
	}

	/**
	 * Converts the camel-case primary key name into its upper-case, underscore-separated SQL column name.
	 */
	@Override
	public String getSQLPrimaryKeyName() {
		// Builds the name one character at a time: index 0 is upper-cased, later lower-case
		// letters are upper-cased, each later upper-case letter gets a leading underscore, and any
		// other character, such as a digit, is dropped. Traced on "codeSetDetailId": c gives C,
		// ode gives ODE, S gives _S, and so on, ending as CODE_SET_DETAIL_ID.
		String retString = "";
		String priKeyCol = PRIMARY_KEY_COLUMN;
		for (int index = 0; index < priKeyCol.length(); index++) {
			char chr = priKeyCol.charAt(index);
			Character c = new Character(chr);
			if (index == 0) {
				retString += c.toString().toUpperCase();
			} else if (Character.isLowerCase(chr)) {
				retString += (c.toString().toUpperCase());
			} else if (Character.isUpperCase(chr)) {
				retString += "_" + c.toString().toUpperCase();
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

	public Long getSequenceNum() {
		return this.sequenceNum;
	}

	public void setSequenceNum(Long sequenceNum) {
		this.sequenceNum = sequenceNum;
	}

	public String getParentCode() {
		return this.parentCode;
	}

	public void setParentCode(String parentCode) {
		this.parentCode = parentCode;
	}

	public String getOwner() {
		return this.owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public Long getReclock() {
		return this.reclock;
	}

	public void setReclock(Long reclock) {
		this.reclock = reclock;
	}

	public Long getNavigationElementInd() {
		return this.navigationElementInd;
	}

	public void setNavigationElementInd(Long navigationElementInd) {
		this.navigationElementInd = navigationElementInd;
	}

	public String getUuid() {
		return this.uuid;
	}

	@Override
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Long getUserGroupInd() {
		return this.userGroupInd;
	}

	public void setUserGroupInd(Long userGroupInd) {
		this.userGroupInd = userGroupInd;
	}

	public Long getLastUpdateBy() {
		return this.lastUpdateBy;
	}

	public void setLastUpdateBy(Long lastUpdateBy) {
		this.lastUpdateBy = lastUpdateBy;
	}

	public Timestamp getLastUpdateDatetime() {
		return this.lastUpdateDatetime;
	}

	public void setLastUpdateDatetime(Timestamp lastUpdateDatetime) {
		this.lastUpdateDatetime = lastUpdateDatetime;
	}

	public Long getIsActiveInd() {
		return this.isActiveInd;
	}

	public void setIsActiveInd(Long isActiveInd) {
		this.isActiveInd = isActiveInd;
	}

	public String getDescriptionLanguages() {
		return this.descriptionLanguages;
	}

	public void setDescriptionLanguages(String descriptionLanguages) {
		this.descriptionLanguages = descriptionLanguages;
	}

	@Override
	public String getAllLanguages() {
		return this.allLanguages;
	}

	@Override
	public void setAllLanguages(String allLanguages) {
		this.allLanguages = allLanguages;
	}

	public Set<BitemReject> getBitemRejects() {
		return this.bitemRejects;
	}

	public void setBitemRejects(Set<BitemReject> bitemRejects) {
		this.bitemRejects = bitemRejects;
	}

	@Override
	public String toString() {
		// Only the key goes into the text, in the form BcodeSetDetail@hash[codeSetDetailId=7];
		// every other field is left out.
		return new ToStringBuilder(this).append("codeSetDetailId", getCodeSetDetailId()).toString();
	}

	public boolean keyEquals(Object other) {
		if (!(other instanceof BcodeSetDetail))
			return false;
		BcodeSetDetail castOther = (BcodeSetDetail) other;

		// Compares the ids alone, so two objects with the same id but different codes are
		// key-equal, and two unsaved objects with null ids are key-equal too, since EqualsBuilder
		// treats two nulls as equal; a null or non-BcodeSetDetail argument gives false.
		return new EqualsBuilder().append(this.getCodeSetDetailId(), castOther.getCodeSetDetailId()).isEquals();
	}

	@Override
	public int hashCode() {
		// Uses HashCodeBuilder's default seed 17 and multiplier 37: an id of 5 gives 17*37+5 =
		// 634, and a null id gives 17*37 = 629. Like keyEquals it reads only the id.
		return new HashCodeBuilder().append(getCodeSetDetailId()).toHashCode();
	}
	
    public String getDescription(String languageExt) {
        // Asks the inherited getDescriptionByLanguage for the text in languageExt and falls back
        // to the plain description field only when that returns null; an empty string from the
        // lookup is returned unchanged.
        String retValue = getDescriptionByLanguage(languageExt);
        if (retValue == null) {
            retValue = description;
        }
        return retValue;
    }

    public Set<Bproperty> getBproperties() {
        return bproperties;
    }

    public void setBproperties(Set<Bproperty> bproperties) {
        this.bproperties = bproperties;
    }

    @Override
    public String getName() {
        // The name is the code itself: setName writes the same field as setCode, so the two pairs
        // of accessors always agree.
        return code;
    }

    @Override
    public void setName(String value) {
        code = value;
    }
    
    /**
     * Returns the 'code' value, which has any ' characters encoded with &#39;
     */
    public String getCodeJSEncoded(){
        // Null gives an empty string rather than null. replaceAll treats its arguments as a regex
        // and a replacement, but "'" and "&#39;" hold no special characters, so the swap is
        // literal: "it's" becomes "it&#39;s".
        if (code == null) return "";
        return code.replaceAll("'","&#39;");
    }
    /**
     * Same rule for description: null gives "", and each ' becomes &#39;.
     */
    public String getDescriptionJSEncoded(){
        // Copies the field into a local so the null-to-empty swap leaves description itself
        // unchanged.
        String desc = description;
        if (desc == null) desc = "";
        return desc.replaceAll("'","&#39;");
    }
}
