/*
 * Holds a flat, serializable set of attribute-definition values: text settings, Long-coded sizes,
 * sequences and indicators, a formatAttrId/formatAttrUuid pair, and modification details
 * (modifyAction, modificationDatetime, modifiedBy). Its own key is formatAttrHistoryId, which the
 * full constructor never sets. Identity methods (keyEquals, hashCode, toString,
 * getPrimaryKeyValue) read only that key. getPrimaryKeyName and getSQLPrimaryKeyName both derive
 * from PRIMARY_KEY_COLUMN. getUUIDValue returns the inherited uuid field, not formatAttrUuid.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.sql.Timestamp;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * No serialVersionUID is declared, so Java computes one from the class shape; adding, removing or
 * retyping a field changes it, and previously serialized instances will then fail to deserialize.
 */
@SuppressWarnings("serial")
public class BformatAttrHistory extends BaseValueObject implements Serializable 
{
	/**
	 * Must stay equal to the literal returned by getEntityName, which repeats this text instead of
	 * referring to the constant.
	 */
	public static final String ENTITY_NAME = "BformatAttrHistory";
	/**
	 * Each ATTRIBUTE_ constant holds the exact spelling of the field declared beside it, so
	 * renaming a field means renaming the value of its constant too.
	 */
	public static final String ATTRIBUTE_formatAttrHistoryId = "formatAttrHistoryId";
	/**
	 * Source for getPrimaryKeyName, and the camel-case input that getSQLPrimaryKeyName turns into
	 * an upper-case, underscore-separated name.
	 */
	public static final String PRIMARY_KEY_COLUMN = "formatAttrHistoryId";
	/**
	 * Stays null until setFormatAttrHistoryId is called; while null, getPrimaryKeyValue reports 0
	 * and hashCode gives 629.
	 */
	private Long formatAttrHistoryId;
	public static final String ATTRIBUTE_profile = "profile";
	private String profile;
	public static final String ATTRIBUTE_tab = "tab";
	private String tab;
	public static final String ATTRIBUTE_attrGroup = "attrGroup";
	private String attrGroup;
	public static final String ATTRIBUTE_name = "name";
	private String name;
	public static final String ATTRIBUTE_description = "description";
	private String description;
	public static final String ATTRIBUTE_dataType = "dataType";
	private String dataType;
	public static final String ATTRIBUTE_dataSize = "dataSize";
	private Long dataSize;
	public static final String ATTRIBUTE_scale = "scale";
	private Long scale;
	public static final String ATTRIBUTE_precision = "precision";
	private Long precision;
	public static final String ATTRIBUTE_defaultValue = "defaultValue";
	private String defaultValue;
	public static final String ATTRIBUTE_codeSet = "codeSet";
	private String codeSet;
	public static final String ATTRIBUTE_associationGroup = "associationGroup";
	private String associationGroup;
	public static final String ATTRIBUTE_dynamicAssociation = "dynamicAssociation";
	private String dynamicAssociation;
	public static final String ATTRIBUTE_isPrimaryKey = "isPrimaryKey";
	private Long isPrimaryKey;
	public static final String ATTRIBUTE_isRequired = "isRequired";
	private Long isRequired;
	public static final String ATTRIBUTE_isRepeatable = "isRepeatable";
	private Long isRepeatable;
	public static final String ATTRIBUTE_repeatSeparator = "repeatSeparator";
	private String repeatSeparator;
	public static final String ATTRIBUTE_isStatic = "isStatic";
	private Long isStatic;
	public static final String ATTRIBUTE_attributeSequence = "attributeSequence";
	private Long attributeSequence;
	public static final String ATTRIBUTE_groupSequence = "groupSequence";
	private Long groupSequence;
	public static final String ATTRIBUTE_tabSequence = "tabSequence";
	private Long tabSequence;
	public static final String ATTRIBUTE_commonAttribute = "commonAttribute";
	private String commonAttribute;
	public static final String ATTRIBUTE_radix = "radix";
	private Long radix;
	public static final String ATTRIBUTE_decimalPaddingInd = "decimalPaddingInd";
	private Long decimalPaddingInd;
	public static final String ATTRIBUTE_specialFunctionInd = "specialFunctionInd";
	private Long specialFunctionInd;
	public static final String ATTRIBUTE_restrictedName = "restrictedName";
	private String restrictedName;
	public static final String ATTRIBUTE_busKeySeqNum = "busKeySeqNum";
	private Long busKeySeqNum;
	public static final String ATTRIBUTE_busKeyDupsInd = "busKeyDupsInd";
	private Long busKeyDupsInd;
	public static final String ATTRIBUTE_validationLevelInd = "validationLevelInd";
	private Long validationLevelInd;
	public static final String ATTRIBUTE_multiLangSupportInd = "multiLangSupportInd";
	private Long multiLangSupportInd;
	public static final String ATTRIBUTE_customWidgetInd = "customWidgetInd";
	private Long customWidgetInd;
	public static final String ATTRIBUTE_customWidgetDetails = "customWidgetDetails";
	private String customWidgetDetails;
	public static final String ATTRIBUTE_allLanguages = "allLanguages";
	private String allLanguages;
	public static final String ATTRIBUTE_attrSecurityOwnerInd = "attrSecurityOwnerInd";
	private Long attrSecurityOwnerInd;
	public static final String ATTRIBUTE_formatAttrId = "formatAttrId";
	private Long formatAttrId;
	public static final String ATTRIBUTE_formatAttrUuid = "formatAttrUuid";
	private String formatAttrUuid;
	public static final String ATTRIBUTE_modifyAction = "modifyAction";
	private String modifyAction;
	public static final String ATTRIBUTE_modificationDatetime = "modificationDatetime";
	/**
	 * Uses java.sql.Timestamp, the same type the getter and setter spell out in full further down.
	 */
	private Timestamp modificationDatetime;
	public static final String ATTRIBUTE_modifiedBy = "modifiedBy";
	private Long modifiedBy;
	public static final String ATTRIBUTE_seqGenInd = "seqGenInd";
	private Long seqGenInd;
	public static final String ATTRIBUTE_dynAttrInd = "dynAttrInd";
	/**
	 * Not among the full constructor's parameters, so it stays null unless setDynAttrInd is
	 * called.
	 */
	private Long dynAttrInd;


	/**
	 * Leaves every field null, so all values, including the key, must come through the setters.
	 */
	public BformatAttrHistory()
	{
	}

	/**
	 * Arguments are purely positional, and many neighbours share a type (dataSize, scale,
	 * precision are all Long), so swapping two of them still compiles and silently stores values
	 * in the wrong fields.
	 */
	public BformatAttrHistory(
		String profile,
		String tab,
		String attrGroup,
		String name,
		String description,
		String dataType,
		Long dataSize,
		Long scale,
		Long precision,
		String defaultValue,
		String codeSet,
		String associationGroup,
		String dynamicAssociation,
		Long isPrimaryKey,
		Long isRequired,
		Long isRepeatable,
		String repeatSeparator,
		Long isStatic,
		Long attributeSequence,
		Long groupSequence,
		Long tabSequence,
		String commonAttribute,
		Long radix,
		Long decimalPaddingInd,
		Long specialFunctionInd,
		String restrictedName,
		Long busKeySeqNum,
		Long busKeyDupsInd,
		Long validationLevelInd,
		Long multiLangSupportInd,
		Long customWidgetInd,
		String customWidgetDetails,
		String allLanguages,
		Long attrSecurityOwnerInd,
		Long formatAttrId,
		String formatAttrUuid,
		String modifyAction,
		Timestamp modificationDatetime,
		Long modifiedBy,
		Long seqGenInd
	)
	{
		// Each argument is stored exactly as passed, with no null check or range check, so a null
		// here stays null.
		this.profile = profile;
		this.tab = tab;
		this.attrGroup = attrGroup;
		this.name = name;
		this.description = description;
		this.dataType = dataType;
		this.dataSize = dataSize;
		this.scale = scale;
		this.precision = precision;
		this.defaultValue = defaultValue;
		this.codeSet = codeSet;
		this.associationGroup = associationGroup;
		this.dynamicAssociation = dynamicAssociation;
		this.isPrimaryKey = isPrimaryKey;
		this.isRequired = isRequired;
		this.isRepeatable = isRepeatable;
		this.repeatSeparator = repeatSeparator;
		this.isStatic = isStatic;
		this.attributeSequence = attributeSequence;
		this.groupSequence = groupSequence;
		this.tabSequence = tabSequence;
		this.commonAttribute = commonAttribute;
		this.radix = radix;
		this.decimalPaddingInd = decimalPaddingInd;
		this.specialFunctionInd = specialFunctionInd;
		this.restrictedName = restrictedName;
		this.busKeySeqNum = busKeySeqNum;
		this.busKeyDupsInd = busKeyDupsInd;
		this.validationLevelInd = validationLevelInd;
		this.multiLangSupportInd = multiLangSupportInd;
		this.customWidgetInd = customWidgetInd;
		this.customWidgetDetails = customWidgetDetails;
		this.allLanguages = allLanguages;
		this.attrSecurityOwnerInd = attrSecurityOwnerInd;
		this.formatAttrId = formatAttrId;
		this.formatAttrUuid = formatAttrUuid;
		this.modifyAction = modifyAction;
		this.modificationDatetime = modificationDatetime;
		this.modifiedBy = modifiedBy;
		this.seqGenInd = seqGenInd;
	}


	public Long getFormatAttrHistoryId()
	{
		return this.formatAttrHistoryId;
	}

	public void setFormatAttrHistoryId(Long formatAttrHistoryId)
	{
		this.formatAttrHistoryId = formatAttrHistoryId;
	}

	/**
	 * Only the key is printed, so two records with different contents but the same id render with
	 * the same bracketed field text, and an unsaved one shows formatAttrHistoryId=<null>.
	 */
	public String toString()
	{
		return new ToStringBuilder(this).append("formatAttrHistoryId", getFormatAttrHistoryId()).toString();
	}

	/**
	 * Identity check by key alone, kept separate from equals, which this class does not override.
	 * Any instance passing the instanceof test counts, so a subclass instance with the same id
	 * matches.
	 */
	public boolean keyEquals(Object other)
	{
		if(!(other instanceof BformatAttrHistory))
		{
			return false;
		}
		BformatAttrHistory castOther = (BformatAttrHistory) other;
		// EqualsBuilder treats two null ids as equal, so two records that have not yet been given
		// a key compare as key-equal.
		return new EqualsBuilder().append(getFormatAttrHistoryId(), castOther.getFormatAttrHistoryId()).isEquals();
	}

	/**
	 * HashCodeBuilder starts at 17 and multiplies by 37, so a null id gives 17*37 = 629 and an id
	 * of 5 gives 629 + 5 = 634. The value changes when setFormatAttrHistoryId is called, so a
	 * record held in a hash-based collection before its key is set cannot be found after it.
	 */
	public int hashCode()
	{
		return new HashCodeBuilder().append(getFormatAttrHistoryId()).toHashCode();
	}
	public String getEntityName()
	{
  		// Hard-coded copy of ENTITY_NAME; both must change together.
  		return "BformatAttrHistory";
	}
	/**
	 * Converts the boxed key to a primitive, so callers never see null here.
	 */
	public long getPrimaryKeyValue()
	{
		if(formatAttrHistoryId != null)
		{
			return this.formatAttrHistoryId.longValue();
		}
		// A missing key is reported as 0, which makes an unsaved record indistinguishable from one
		// whose id really is 0.
		return 0;
	}
	public String getUUIDValue()
	{
		// uuid is declared in BaseValueObject, not here; it is a separate field from
		// formatAttrUuid.
		return this.uuid;
	}

	public String getPrimaryKeyName()
	{
		return PRIMARY_KEY_COLUMN;
  	}

  	/**
  	 * Turns the camel-case key name into upper case with an underscore before each capital. Traced
  	 * on "formatAttrHistoryId": f->F, o..t->ORMAT, A->_A, ttr->TTR, H->_H and so on, giving
  	 * FORMAT_ATTR_HISTORY_ID.
  	 */
  	public String getSQLPrimaryKeyName()
  	{
        String retString = "";
        String priKeyCol = PRIMARY_KEY_COLUMN;
        // A character that is neither lower nor upper case, such as a digit or an underscore,
        // matches no branch and is dropped from the result.
        for (int index = 0; index < priKeyCol.length(); index++)
        {
            char chr = priKeyCol.charAt(index);
            Character c = new Character(chr);
            // The first character is upper-cased without a leading underscore even if it is
            // already a capital, so the result never starts with "_".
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
                // A capital marks a word boundary in the camel-case name, which is where the
                // underscore goes.
                retString += "_" + c.toString().toUpperCase();
            }
        }
        return retString;
  	}

	public String getProfile()
	{
		return this.profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}
	public String getTab()
	{
		return this.tab;
	}

	public void setTab(String tab)
	{
		this.tab = tab;
	}
	public String getAttrGroup()
	{
		return this.attrGroup;
	}

	public void setAttrGroup(String attrGroup)
	{
		this.attrGroup = attrGroup;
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
	public String getDataType()
	{
		return this.dataType;
	}

	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}
	public Long getDataSize()
	{
		return this.dataSize;
	}

	public void setDataSize(Long dataSize)
	{
		this.dataSize = dataSize;
	}
	public Long getScale()
	{
		return this.scale;
	}

	public void setScale(Long scale)
	{
		this.scale = scale;
	}
	public Long getPrecision()
	{
		return this.precision;
	}

	public void setPrecision(Long precision)
	{
		this.precision = precision;
	}
	public String getDefaultValue()
	{
		return this.defaultValue;
	}

	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}
	public String getCodeSet()
	{
		return this.codeSet;
	}

	public void setCodeSet(String codeSet)
	{
		this.codeSet = codeSet;
	}
	public String getAssociationGroup()
	{
		return this.associationGroup;
	}

	public void setAssociationGroup(String associationGroup)
	{
		this.associationGroup = associationGroup;
	}
	public String getDynamicAssociation()
	{
		return this.dynamicAssociation;
	}

	public void setDynamicAssociation(String dynamicAssociation)
	{
		this.dynamicAssociation = dynamicAssociation;
	}
	public Long getIsPrimaryKey()
	{
		return this.isPrimaryKey;
	}

	public void setIsPrimaryKey(Long isPrimaryKey)
	{
		this.isPrimaryKey = isPrimaryKey;
	}
	public Long getIsRequired()
	{
		return this.isRequired;
	}

	public void setIsRequired(Long isRequired)
	{
		this.isRequired = isRequired;
	}
	public Long getIsRepeatable()
	{
		return this.isRepeatable;
	}

	public void setIsRepeatable(Long isRepeatable)
	{
		this.isRepeatable = isRepeatable;
	}
	public String getRepeatSeparator()
	{
		return this.repeatSeparator;
	}

	public void setRepeatSeparator(String repeatSeparator)
	{
		this.repeatSeparator = repeatSeparator;
	}
	public Long getIsStatic()
	{
		return this.isStatic;
	}

	public void setIsStatic(Long isStatic)
	{
		this.isStatic = isStatic;
	}
	public Long getAttributeSequence()
	{
		return this.attributeSequence;
	}

	public void setAttributeSequence(Long attributeSequence)
	{
		this.attributeSequence = attributeSequence;
	}
	public Long getGroupSequence()
	{
		return this.groupSequence;
	}

	public void setGroupSequence(Long groupSequence)
	{
		this.groupSequence = groupSequence;
	}
	public Long getTabSequence()
	{
		return this.tabSequence;
	}

	public void setTabSequence(Long tabSequence)
	{
		this.tabSequence = tabSequence;
	}
	public String getCommonAttribute()
	{
		return this.commonAttribute;
	}

	public void setCommonAttribute(String commonAttribute)
	{
		this.commonAttribute = commonAttribute;
	}
	public Long getRadix()
	{
		return this.radix;
	}

	public void setRadix(Long radix)
	{
		this.radix = radix;
	}
	public Long getDecimalPaddingInd()
	{
		return this.decimalPaddingInd;
	}

	public void setDecimalPaddingInd(Long decimalPaddingInd)
	{
		this.decimalPaddingInd = decimalPaddingInd;
	}
	public Long getSpecialFunctionInd()
	{
		return this.specialFunctionInd;
	}

	public void setSpecialFunctionInd(Long specialFunctionInd)
	{
		this.specialFunctionInd = specialFunctionInd;
	}
	/**
	 * Settable only through this setter and its pair, since neither constructor takes it; its
	 * position among the other accessors differs from its declaration order.
	 */
	public Long getDynAttrInd()
	{
		return this.dynAttrInd;
	}
	
	public void setDynAttrInd(Long value)
	{
		this.dynAttrInd = value;
	}
	public String getRestrictedName()
	{
		return this.restrictedName;
	}

	public void setRestrictedName(String restrictedName)
	{
		this.restrictedName = restrictedName;
	}
	public Long getBusKeySeqNum()
	{
		return this.busKeySeqNum;
	}

	public void setBusKeySeqNum(Long busKeySeqNum)
	{
		this.busKeySeqNum = busKeySeqNum;
	}
	public Long getBusKeyDupsInd()
	{
		return this.busKeyDupsInd;
	}

	public void setBusKeyDupsInd(Long busKeyDupsInd)
	{
		this.busKeyDupsInd = busKeyDupsInd;
	}
	public Long getValidationLevelInd()
	{
		return this.validationLevelInd;
	}

	public void setValidationLevelInd(Long validationLevelInd)
	{
		this.validationLevelInd = validationLevelInd;
	}
	public Long getMultiLangSupportInd()
	{
		return this.multiLangSupportInd;
	}

	public void setMultiLangSupportInd(Long multiLangSupportInd)
	{
		this.multiLangSupportInd = multiLangSupportInd;
	}
	public Long getCustomWidgetInd()
	{
		return this.customWidgetInd;
	}

	public void setCustomWidgetInd(Long customWidgetInd)
	{
		this.customWidgetInd = customWidgetInd;
	}
	public String getCustomWidgetDetails()
	{
		return this.customWidgetDetails;
	}

	public void setCustomWidgetDetails(String customWidgetDetails)
	{
		this.customWidgetDetails = customWidgetDetails;
	}
	public String getAllLanguages()
	{
		return this.allLanguages;
	}

	public void setAllLanguages(String allLanguages)
	{
		this.allLanguages = allLanguages;
	}
	public Long getAttrSecurityOwnerInd()
	{
		return this.attrSecurityOwnerInd;
	}

	public void setAttrSecurityOwnerInd(Long attrSecurityOwnerInd)
	{
		this.attrSecurityOwnerInd = attrSecurityOwnerInd;
	}
	public Long getFormatAttrId()
	{
		return this.formatAttrId;
	}

	public void setFormatAttrId(Long formatAttrId)
	{
		this.formatAttrId = formatAttrId;
	}
	public String getFormatAttrUuid()
	{
		return this.formatAttrUuid;
	}

	public void setFormatAttrUuid(String formatAttrUuid)
	{
		this.formatAttrUuid = formatAttrUuid;
	}
	public String getModifyAction()
	{
		return this.modifyAction;
	}

	public void setModifyAction(String modifyAction)
	{
		this.modifyAction = modifyAction;
	}
	/**
	 * Fully qualified type, identical to the imported Timestamp used by the field and the
	 * constructor.
	 */
	public java.sql.Timestamp getModificationDatetime()
	{
		return this.modificationDatetime;
	}

	public void setModificationDatetime(java.sql.Timestamp modificationDatetime)
	{
		this.modificationDatetime = modificationDatetime;
	}
	public Long getModifiedBy()
	{
		return this.modifiedBy;
	}

	public void setModifiedBy(Long modifiedBy)
	{
		this.modifiedBy = modifiedBy;
	}
	public Long getSeqGenInd()
	{
		return this.seqGenInd;
	}

	/**
	 * Like setDynAttrInd, this takes a parameter named value rather than the field name, and it
	 * assigns it directly.
	 */
	public void setSeqGenInd(Long value)
	{
		this.seqGenInd = value;
	}
}
