/*
 * Holds one import configuration detail as a serializable value object. It stores references to a
 * BmasterRepository, a BformatAttr and a parent BimportConfig, a group of scalar settings, and two
 * child sets of BimportConfigLink and BimportConfigColumn. Identity rests only on
 * importConfigDetailId: keyEquals, hashCode, toString and getPrimaryKeyValue all read it, and no
 * constructor sets it, so it stays null until setImportConfigDetailId is called. Each ATTRIBUTE_
 * constant spells the name of the field declared after it, so renaming a field means changing its
 * constant too. Constructors and setters store whatever reference they get, with no checks.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BimportConfigDetail extends BaseValueObject implements
		java.io.Serializable {

	// Constructors

	/** default constructor */
	public BimportConfigDetail() {
	}

	/** minimal constructor */
	public BimportConfigDetail(Long importOrderNum) {
		// Only importOrderNum is set here. Every other scalar and reference stays null, and the
		// two sets keep their empty HashSet defaults.
		this.importOrderNum = importOrderNum;
	}

	/** full constructor */
	public BimportConfigDetail(BmasterRepository bmasterRepository,
			BformatAttr bformatAttr, BimportConfig bimportConfig,
			Long startRepositoryInd, Long importOrderNum,
			String extendedImportTypeCode, String extendedAttrStartColName,
			String extendedAttrEndColName, String oldContentsViewName,
			String newContentsViewName, String changeNotifyValue,
			String inactiveStatusValue, String shortName,
			Long cloneBehaviorInd, String uuid, String prevUuid,
			String cloneCalloutClasspath, Set<BimportConfigLink> bimportConfigLinks, Set<BimportConfigColumn> bimportConfigColumns) {
		// Every argument is stored as given, including the two sets, which replace the empty
		// defaults by reference. A null set argument makes the matching getter return null. The
		// key and allDynamicAttrsInd are not parameters, so both stay null after this constructor.
		this.bmasterRepository = bmasterRepository;
		this.bformatAttr = bformatAttr;
		this.bimportConfig = bimportConfig;
		this.startRepositoryInd = startRepositoryInd;
		this.importOrderNum = importOrderNum;
		this.extendedImportTypeCode = extendedImportTypeCode;
		this.extendedAttrStartColName = extendedAttrStartColName;
		this.extendedAttrEndColName = extendedAttrEndColName;
		this.oldContentsViewName = oldContentsViewName;
		this.newContentsViewName = newContentsViewName;
		this.changeNotifyValue = changeNotifyValue;
		this.inactiveStatusValue = inactiveStatusValue;
		this.shortName = shortName;
		this.cloneBehaviorInd = cloneBehaviorInd;
		this.uuid = uuid;
		this.prevUuid = prevUuid;
		this.cloneCalloutClasspath = cloneCalloutClasspath;
		this.bimportConfigLinks = bimportConfigLinks;
		this.bimportConfigColumns = bimportConfigColumns;
	}


	// Properties

	// Entity Name
	public final static String ENTITY_NAME = "BimportConfigDetail";
	// Attributes
	// Primary Key
	public static final transient String ATTRIBUTE_importConfigDetailId = "importConfigDetailId";
	public static final String PRIMARY_KEY_COLUMN = "importConfigDetailId";

	/**
	 * This key is null on every newly built object until setImportConfigDetailId runs. While it is
	 * null, getPrimaryKeyValue reports 0 and keyEquals treats two such objects as equal.
	 */
	private Long importConfigDetailId;

	public static final transient String ATTRIBUTE_bmasterRepository = "bmasterRepository";
	private BmasterRepository bmasterRepository;
	public static final transient String ATTRIBUTE_bformatAttr = "bformatAttr";
	private BformatAttr bformatAttr;
	public static final transient String ATTRIBUTE_bimportConfig = "bimportConfig";
	private BimportConfig bimportConfig;
	public static final transient String ATTRIBUTE_startRepositoryInd = "startRepositoryInd";
	private Long startRepositoryInd;
	public static final transient String ATTRIBUTE_importOrderNum = "importOrderNum";
	private Long importOrderNum;
	public static final transient String ATTRIBUTE_extendedImportTypeCode = "extendedImportTypeCode";
	private String extendedImportTypeCode;
	public static final transient String ATTRIBUTE_extendedAttrStartColName = "extendedAttrStartColName";
	private String extendedAttrStartColName;
	public static final transient String ATTRIBUTE_extendedAttrEndColName = "extendedAttrEndColName";
	private String extendedAttrEndColName;
	public static final transient String ATTRIBUTE_oldContentsViewName = "oldContentsViewName";
	private String oldContentsViewName;
	public static final transient String ATTRIBUTE_newContentsViewName = "newContentsViewName";
	private String newContentsViewName;
	public static final transient String ATTRIBUTE_changeNotifyValue = "changeNotifyValue";
	private String changeNotifyValue;
	public static final transient String ATTRIBUTE_inactiveStatusValue = "inactiveStatusValue";
	private String inactiveStatusValue;
	public static final transient String ATTRIBUTE_shortName = "shortName";
	private String shortName;
	public static final transient String ATTRIBUTE_cloneBehaviorInd = "cloneBehaviorInd";
	private Long cloneBehaviorInd;
	public static final transient String ATTRIBUTE_allDynamicAttrsInd = "allDynamicAttrsInd";
	/**
	 * No constructor takes this value, so it can only be filled through setAllDynamicAttrsInd.
	 */
	private Long allDynamicAttrsInd;
	public static final transient String ATTRIBUTE_uuid = "uuid";
	private String uuid;
	public static final transient String ATTRIBUTE_prevUuid = "prevUuid";
	private String prevUuid;
	public static final transient String ATTRIBUTE_cloneCalloutClasspath = "cloneCalloutClasspath";
	private String cloneCalloutClasspath;
	public static final transient String ATTRIBUTE_bimportConfigLinks = "bimportConfigLinks";
	/**
	 * This set starts as an empty HashSet so that a fresh object returns a usable set, not null.
	 * Setting a link's bimportConfigDetail does not add the link here, and adding a link here does
	 * not set that back reference.
	 */
	private Set<BimportConfigLink> bimportConfigLinks = new HashSet<BimportConfigLink>(0);
	public static final transient String ATTRIBUTE_bimportConfigColumns = "bimportConfigColumns";
	private Set<BimportConfigColumn> bimportConfigColumns = new HashSet<BimportConfigColumn>(0);

	// End Attributes

	public Long getImportConfigDetailId() {
		return importConfigDetailId;
	}

	public void setImportConfigDetailId(Long importConfigDetailId) {
		this.importConfigDetailId = importConfigDetailId;
	}

	/**
	 * Only the key is printed, so two details with different settings but the same id render the
	 * same way.
	 */
	public String toString() {
		return new ToStringBuilder(this).append(
				"importConfigDetailId", getImportConfigDetailId())
				.toString();
	}

	/**
	 * Returns false for null or for any object that is not a BimportConfigDetail, because the
	 * instanceof test fails. Otherwise only the two ids are compared through EqualsBuilder, so two
	 * null ids count as equal and all other fields are ignored.
	 */
	public boolean keyEquals(Object other) {
		if (!(other instanceof BimportConfigDetail))
			return false;
		BimportConfigDetail castOther = (BimportConfigDetail) other;
		return new EqualsBuilder().append(this.getImportConfigDetailId(),
				castOther.getImportConfigDetailId()).isEquals();
	}

	/**
	 * The hash is built from the key alone, which keeps it consistent with keyEquals. If the id
	 * changes while the object sits in a hash-based collection, its hash changes and the
	 * collection can no longer find it.
	 */
	public int hashCode() {
		return new HashCodeBuilder().append(getImportConfigDetailId())
		.toHashCode();
	}

	public String getEntityName() {
		return ENTITY_NAME;
	}

	/**
	 * The boxed key is unboxed only when it is non-null. A null key therefore yields 0, and
	 * callers cannot tell a null key from a stored id of 0.
	 */
	public long getPrimaryKeyValue() {
		long retVal = 0;
		if (getImportConfigDetailId() != null) {
			retVal = getImportConfigDetailId();
		}
		return retVal;
	}

	/**
	 * This reads this class's own uuid field, so it always matches getUuid and changes with
	 * setUuid.
	 */
	public String getUUIDValue() {
		return this.uuid;
	}

	public String getPrimaryKeyName() {
		return PRIMARY_KEY_COLUMN;
	}

	// Turns the camel-case key name into an upper-case, underscore-separated column name
	public String getSQLPrimaryKeyName() {
		// Tracing "importConfigDetailId" gives "IMPORT_CONFIG_DETAIL_ID". The first character is
		// uppercased with no leading underscore. Any character that is neither upper- nor
		// lower-case, such as a digit or an underscore, is dropped. The string is rebuilt on every
		// call.
		String retString = "";
		String priKeyCol = PRIMARY_KEY_COLUMN;
		char chr;
		Character c = null;
		for (int index = 0; index < priKeyCol.length(); index++) {
			chr = priKeyCol.charAt(index);
			c = new Character(chr);
			if (index == 0)
				retString += c.toString().toUpperCase();
			else if (Character.isLowerCase(chr)) {
				retString += c.toString().toUpperCase();
			} else if (Character.isUpperCase(chr)) {
				retString += "_" + c.toString().toUpperCase();
			}
		}
		return retString;
	}

	public BmasterRepository getBmasterRepository() {
		return bmasterRepository;
	}

	public void setBmasterRepository(BmasterRepository bmasterRepository) {
		this.bmasterRepository = bmasterRepository;
	}
	
	public BformatAttr getBformatAttr() {
		return bformatAttr;
	}

	public void setBformatAttr(BformatAttr bformatAttr) {
		this.bformatAttr = bformatAttr;
	}
	
	public BimportConfig getBimportConfig() {
		return bimportConfig;
	}

	public void setBimportConfig(BimportConfig bimportConfig) {
		this.bimportConfig = bimportConfig;
	}
	
	public Long getStartRepositoryInd() {
		return startRepositoryInd;
	}

	public void setStartRepositoryInd(Long startRepositoryInd) {
		this.startRepositoryInd = startRepositoryInd;
	}
	
	public Long getImportOrderNum() {
		return importOrderNum;
	}

	public void setImportOrderNum(Long importOrderNum) {
		this.importOrderNum = importOrderNum;
	}
	
	public String getExtendedImportTypeCode() {
		return extendedImportTypeCode;
	}

	public void setExtendedImportTypeCode(String extendedImportTypeCode) {
		this.extendedImportTypeCode = extendedImportTypeCode;
	}
	
	public String getExtendedAttrStartColName() {
		return extendedAttrStartColName;
	}

	public void setExtendedAttrStartColName(String extendedAttrStartColName) {
		this.extendedAttrStartColName = extendedAttrStartColName;
	}
	
	public String getExtendedAttrEndColName() {
		return extendedAttrEndColName;
	}

	public void setExtendedAttrEndColName(String extendedAttrEndColName) {
		this.extendedAttrEndColName = extendedAttrEndColName;
	}
	
	public String getOldContentsViewName() {
		return oldContentsViewName;
	}

	public void setOldContentsViewName(String oldContentsViewName) {
		this.oldContentsViewName = oldContentsViewName;
	}
	
	public String getNewContentsViewName() {
		return newContentsViewName;
	}

	public void setNewContentsViewName(String newContentsViewName) {
		this.newContentsViewName = newContentsViewName;
	}
	
	public String getChangeNotifyValue() {
		return changeNotifyValue;
	}

	public void setChangeNotifyValue(String changeNotifyValue) {
		this.changeNotifyValue = changeNotifyValue;
	}
	
	public String getInactiveStatusValue() {
		return inactiveStatusValue;
	}

	public void setInactiveStatusValue(String inactiveStatusValue) {
		this.inactiveStatusValue = inactiveStatusValue;
	}
	
	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	
	public Long getCloneBehaviorInd() {
		return cloneBehaviorInd;
	}

	public void setCloneBehaviorInd(Long cloneBehaviorInd) {
		this.cloneBehaviorInd = cloneBehaviorInd;
	}
	
	public Long getAllDynamicAttrsInd() {
		return allDynamicAttrsInd;
	}

	public void setAllDynamicAttrsInd(Long allDynamicAttrsInd) {
		this.allDynamicAttrsInd = allDynamicAttrsInd;
	}
	
	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	public String getPrevUuid() {
		return prevUuid;
	}

	public void setPrevUuid(String prevUuid) {
		this.prevUuid = prevUuid;
	}
	
	public String getCloneCalloutClasspath() {
		return cloneCalloutClasspath;
	}

	public void setCloneCalloutClasspath(String cloneCalloutClasspath) {
		this.cloneCalloutClasspath = cloneCalloutClasspath;
	}
	
	public Set<BimportConfigLink> getBimportConfigLinks() {
		return bimportConfigLinks;
	}

	public void setBimportConfigLinks(Set<BimportConfigLink> bimportConfigLinks) {
		this.bimportConfigLinks = bimportConfigLinks;
	}
	
	public Set<BimportConfigColumn> getBimportConfigColumns() {
		return bimportConfigColumns;
	}

	/**
	 * The set is stored by reference, not copied, so later changes the caller makes to it show
	 * through getBimportConfigColumns.
	 */
	public void setBimportConfigColumns(Set<BimportConfigColumn> bimportConfigColumns) {
		this.bimportConfigColumns = bimportConfigColumns;
	}
	

	// End Properties

}
