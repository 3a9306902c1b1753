/*
 * Holds one serializable history record for a code-set detail: the code set id, old and new code
 * strings, description, modify action, modification time and user, prop data, and the detail's id
 * and UUID kept as plain values rather than as an object reference. It overrides the same
 * base-class hooks as the other model classes, keyed on codeSetDetailHistoryId, and bases
 * keyEquals, hashCode and toString on that key alone. The language-aware description getter falls
 * back to the stored description.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.sql.Timestamp;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BcodeSetDetailHistory extends BaseValueObject implements Serializable {

	/** default constructor */
	public BcodeSetDetailHistory() {
	}

	/**
	 * Sets every field but codeSetDetailHistoryId, so the record's own key is null and
	 * getPrimaryKeyValue gives 0 until setCodeSetDetailHistoryId runs; the codeSetDetailId passed
	 * here fills a plain column and never becomes this record's key.
	 */
	public BcodeSetDetailHistory(Long codeSetId, String oldCodeSetCode, String newCodeSetCode, String description,
			String modifyAction, Timestamp modificationDatetime, Long modifiedBy, String propData, Long codeSetDetailId,
			String codeSetDetailUuid) {
		this.codeSetId = codeSetId;
		this.oldCodeSetCode = oldCodeSetCode;
		this.newCodeSetCode = newCodeSetCode;
		this.description = description;
		this.modifyAction = modifyAction;
		this.modificationDatetime = modificationDatetime;
		this.modifiedBy = modifiedBy;
		this.propData = propData;
		this.codeSetDetailId = codeSetDetailId;
		this.codeSetDetailUuid = codeSetDetailUuid;
	}

	/**  SEQUENCE CODE CODE_SET_DETAIL_HISTORY_ID **/
	public static final String ATTRIBUTE_codeSetDetailHistoryId = "codeSetDetailHistoryId";
	/**
	 * The key is the history id, not codeSetDetailId, so many records can share one
	 * codeSetDetailId.
	 */
	public static final String PRIMARY_KEY_COLUMN = "codeSetDetailHistoryId";
    private Long codeSetDetailHistoryId;
    public Long getCodeSetDetailHistoryId() {
        return codeSetDetailHistoryId;
    }
    public void setCodeSetDetailHistoryId(Long codeSetDetailHistoryId) {
        this.codeSetDetailHistoryId = codeSetDetailHistoryId;
    }

	/** MANDATORY ATTR CODE_SET_ID NUMBER */
	public static final String ATTRIBUTE_codeSetId = "codeSetId";
	private Long codeSetId;
	/** OPTIONAL ATTR OLD_CODE_SET_CODE VARCHAR2 */
	public static final String ATTRIBUTE_oldCodeSetCode = "oldCodeSetCode";
	private String oldCodeSetCode;
	/** OPTIONAL ATTR NEW_CODE_SET_CODE VARCHAR2 */
	public static final String ATTRIBUTE_newCodeSetCode = "newCodeSetCode";
	private String newCodeSetCode;
	/** OPTIONAL ATTR DESCRIPTION VARCHAR2 */
	public static final String ATTRIBUTE_description = "description";
	private String description;
	/** MANDATORY ATTR MODIFY_ACTION VARCHAR2 */
	public static final String ATTRIBUTE_modifyAction = "modifyAction";
	private String modifyAction;
	/** MANDATORY ATTR MODIFICATION_DATETIME TIMESTAMP */
	public static final String ATTRIBUTE_modificationDatetime = "modificationDatetime";
	private Timestamp modificationDatetime;
	/** MANDATORY ATTR MODIFIED_BY NUMBER */
	public static final String ATTRIBUTE_modifiedBy = "modifiedBy";
	private Long modifiedBy;
	/** MANDATORY ATTR PROP_DATA VARCHAR2 */
	public static final String ATTRIBUTE_propData = "propData";
	private String propData;
	/** MANDATORY ATTR CODE_SET_DETAIL_ID NUMBER */
	public static final String ATTRIBUTE_codeSetDetailId = "codeSetDetailId";
	/**
	 * Stores the detail's id as a plain Long beside its UUID in codeSetDetailUuid; no
	 * BcodeSetDetail object is held, so reading a record never loads the detail itself.
	 */
	private Long codeSetDetailId;
	/** MANDATORY ATTR CODE_SET_DETAIL_UUID VARCHAR2 */
	public static final String ATTRIBUTE_codeSetDetailUuid = "codeSetDetailUuid";
	private String codeSetDetailUuid;

	public static final String ENTITY_NAME = "BcodeSetDetailHistory";

	@Override
	public String getEntityName() {
		return ENTITY_NAME;
	}

	@Override
	public long getPrimaryKeyValue() {
		// A null history id yields 0; otherwise the Long is unboxed.
		return codeSetDetailHistoryId != null ? codeSetDetailHistoryId : 0;
	}

	@Override
	public String getUUIDValue() {
		// Returns the uuid field inherited from the base class, since this class declares none;
		// codeSetDetailUuid is a separate field and is not what this method returns.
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
		// Same conversion as in the other model classes: "codeSetDetailHistoryId" becomes
		// CODE_SET_DETAIL_HISTORY_ID, with an underscore before each upper-case letter after the
		// first character.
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

	public Long getCodeSetId() {
		return this.codeSetId;
	}

	public void setCodeSetId(Long codeSetId) {
		this.codeSetId = codeSetId;
	}

	public String getOldCodeSetCode() {
		return this.oldCodeSetCode;
	}

	public void setOldCodeSetCode(String oldCodeSetCode) {
		this.oldCodeSetCode = oldCodeSetCode;
	}

	public String getNewCodeSetCode() {
		return this.newCodeSetCode;
	}

	public void setNewCodeSetCode(String newCodeSetCode) {
		this.newCodeSetCode = newCodeSetCode;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	public String getModifyAction() {
		return this.modifyAction;
	}

	public void setModifyAction(String modifyAction) {
		this.modifyAction = modifyAction;
	}

	public Timestamp getModificationDatetime() {
		return this.modificationDatetime;
	}

	public void setModificationDatetime(Timestamp modificationDatetime) {
		this.modificationDatetime = modificationDatetime;
	}

	public Long getModifiedBy() {
		return this.modifiedBy;
	}

	public void setModifiedBy(Long modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public String getPropData() {
		return this.propData;
	}

	public void setPropData(String propData) {
		this.propData = propData;
	}

	public Long getCodeSetDetailId() {
		return this.codeSetDetailId;
	}

	public void setCodeSetDetailId(Long codeSetDetailId) {
		this.codeSetDetailId = codeSetDetailId;
	}

	public String getCodeSetDetailUuid() {
		return this.codeSetDetailUuid;
	}

	public void setCodeSetDetailUuid(String codeSetDetailUuid) {
		this.codeSetDetailUuid = codeSetDetailUuid;
	}

	@Override
	public String toString() {
		// Prints the history key only, in the form
		// BcodeSetDetailHistory@hash[codeSetDetailHistoryId=3].
		return new ToStringBuilder(this).append("codeSetDetailHistoryId", getCodeSetDetailHistoryId()).toString();
	}

	public boolean keyEquals(Object other) {
		if (!(other instanceof BcodeSetDetailHistory))
			return false;
		BcodeSetDetailHistory castOther = (BcodeSetDetailHistory) other;
		// Only the history id is compared: two records for the same detail with different history
		// ids are not key-equal, while two records whose history ids are both null are.
		return new EqualsBuilder().append(this.getCodeSetDetailHistoryId(), castOther.getCodeSetDetailHistoryId())
				.isEquals();
	}

	@Override
	public int hashCode() {
		// With the default builder a null key hashes to 629 (17*37) and a key of 3 to 632.
		return new HashCodeBuilder().append(getCodeSetDetailHistoryId()).toHashCode();
	}
	
    public String getDescription(String languageExt) {
        // Tries the language-specific lookup first and uses the plain description only when that
        // lookup returns null.
        String retValue = getDescriptionByLanguage(languageExt);
        if (retValue == null) {
            retValue = description;
        }
        return retValue;
    }

}
