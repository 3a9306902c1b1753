/*
 * Holds one persistent record that pairs a BmasterRepository with a BformatAttr and stores
 * per-pair settings: several Long fields ending in Ind, a default string, a calculationJsp string
 * and a button label. The record is identified by a nullable Long id whose field is named
 * repositoryFmtAttrMapping, with no Id suffix. Equality, hashing, printing and the primary key
 * value read only that id. PRIMARY_KEY_COLUMN feeds both getPrimaryKeyName and
 * getSQLPrimaryKeyName, which converts it to upper case with underscores.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * BrepositoryFmtAttrMapping entity.
 */

public class BrepositoryFmtAttrMapping extends BaseValueObject implements java.io.Serializable {

	// Entity Name
	public static final String ENTITY_NAME = "BrepositoryFmtAttrMapping";
	// Attributes
	public static final String ATTRIBUTE_repositoryFmtAttrMapping = "repositoryFmtAttrMapping";
	/**
	 * Equal to ATTRIBUTE_repositoryFmtAttrMapping, so the property name and the key name coincide,
	 * and getSQLPrimaryKeyName derives its column name from this text.
	 */
	public static final String PRIMARY_KEY_COLUMN = "repositoryFmtAttrMapping";
	/**
	 * This Long is the record's id, not a mapping object. getRepositoryFmtAttrMapping returns it,
	 * and it stays null until setRepositoryFmtAttrMapping is called, because the full constructor
	 * does not set it.
	 */
	private Long repositoryFmtAttrMapping;
	public static final String ATTRIBUTE_bmasterRepository = "bmasterRepository";
	private BmasterRepository bmasterRepository;
	public static final String ATTRIBUTE_bformatAttr = "bformatAttr";
	private BformatAttr bformatAttr;
	public static final String ATTRIBUTE_searchableInd = "searchableInd";
	private Long searchableInd;
	public static final String ATTRIBUTE_attrDefault = "attrDefault";
	private String attrDefault;
	public static final String ATTRIBUTE_calculationInd = "calculationInd";
	private Long calculationInd;
	public static final String ATTRIBUTE_calculationJsp = "calculationJsp";
	private String calculationJsp;
	public static final String ATTRIBUTE_summaryInfoInd = "summaryInfoInd";
	private Long summaryInfoInd;
	public static final String ATTRIBUTE_createIndexInd = "createIndexInd";
	private Long createIndexInd;
	public static final String ATTRIBUTE_drillDownInd = "drillDownInd";
	private Long drillDownInd;
	public static final String ATTRIBUTE_defaultOverrideInd = "defaultOverrideInd";
	private Long defaultOverrideInd;
	public static final String ATTRIBUTE_calculationButtonLabel = "calculationButtonLabel";
	private String calculationButtonLabel;
	

	/** default constructor */
	public BrepositoryFmtAttrMapping() {
	}

	/** full constructor */
	public BrepositoryFmtAttrMapping(BmasterRepository bmasterRepository, BformatAttr bformatAttr, Long searchableInd, String attrDefault, Long calculationInd, String calculationJsp, Long summaryInfoInd, Long createIndexInd, Long drillDownInd, Long defaultOverrideInd, String calculationButtonLabel) {
		// Copies all eleven arguments without checks. A null bmasterRepository or bformatAttr is
		// stored as it is.
		this.bmasterRepository = bmasterRepository;
		this.bformatAttr = bformatAttr;
		this.searchableInd = searchableInd;
		this.attrDefault = attrDefault;
		this.calculationInd = calculationInd;
		this.calculationJsp = calculationJsp;
		this.summaryInfoInd = summaryInfoInd;
		this.createIndexInd = createIndexInd;
		this.drillDownInd = drillDownInd;
		this.defaultOverrideInd = defaultOverrideInd;
		this.calculationButtonLabel = calculationButtonLabel;
	}

	// Property accessors
	public Long getRepositoryFmtAttrMapping() {
		return this.repositoryFmtAttrMapping;
	}

	public void setRepositoryFmtAttrMapping(Long repositoryFmtAttrMapping) {
		this.repositoryFmtAttrMapping = repositoryFmtAttrMapping;
	}

	public String toString() {
		// Only the id is printed, so two mappings with different repositories or attributes look
		// the same in logs when their ids match.
		return new ToStringBuilder(this).append("repositoryFmtAttrMapping", getRepositoryFmtAttrMapping()).toString();
	}

	public boolean keyEquals(Object other) {
		// Null, and any object of another class, returns false even if that object's id has the
		// same value.
		if (!(other instanceof BrepositoryFmtAttrMapping)) {
			return false;
		}
		BrepositoryFmtAttrMapping castOther = (BrepositoryFmtAttrMapping) other;
		// EqualsBuilder treats two null ids as equal, so any two mappings without ids match,
		// whatever repository or attribute they link.
		return new EqualsBuilder().append(this.getRepositoryFmtAttrMapping(), castOther.getRepositoryFmtAttrMapping()).isEquals();
	}

	public int hashCode() {
		// Derived from the id alone, in step with keyEquals. Changing the id while the object is
		// held in a hash-based collection changes its hash.
		return new HashCodeBuilder().append(getRepositoryFmtAttrMapping()).toHashCode();
	}

	public String getEntityName() {
		return ENTITY_NAME;
	}

	public long getPrimaryKeyValue() {
		// Unboxes the id. A null id yields 0L, so 0 cannot be told apart from a missing id.
		if (repositoryFmtAttrMapping != null) {
			return repositoryFmtAttrMapping.longValue();
		}
		return 0L;
	}

	public String getUUIDValue() {
		return uuid;
	}

	public String getPrimaryKeyName() {
		return PRIMARY_KEY_COLUMN;
	}

	// THIS IS GENERATED AND USED AS COLUMN NAME IN SQL
	public String getSQLPrimaryKeyName() {
		// Walks the key name one character at a time. The first character is upper-cased, later
		// lower-case letters are upper-cased, and each later upper-case letter gets a leading
		// underscore. "repositoryFmtAttrMapping" therefore becomes "REPOSITORY_FMT_ATTR_MAPPING",
		// one underscore for each of the three interior capitals.
		String retString = "";
		String priKeyCol = PRIMARY_KEY_COLUMN;
		for (int index = 0; index < priKeyCol.length(); index++) {
			char chr = priKeyCol.charAt(index);
			Character c = new Character(chr);
			if (index == 0) {
				retString += c.toString().toUpperCase();
			} else {
				// A digit or '_' is neither lower nor upper case, so it matches neither branch and
				// is left out of the result.
				if (Character.isLowerCase(chr)) {
					retString += c.toString().toUpperCase();
				} else if (Character.isUpperCase(chr)) {
					retString += "_" + c.toString().toUpperCase();
				}
			}
		}
		return retString;
	}

	public BmasterRepository getBmasterRepository() {
		return this.bmasterRepository;
	}

	public void setBmasterRepository(BmasterRepository bmasterRepository) {
		this.bmasterRepository = bmasterRepository;
	}

	public BformatAttr getBformatAttr() {
		return this.bformatAttr;
	}

	public void setBformatAttr(BformatAttr bformatAttr) {
		this.bformatAttr = bformatAttr;
	}

	public Long getSearchableInd() {
		return this.searchableInd;
	}

	public void setSearchableInd(Long searchableInd) {
		this.searchableInd = searchableInd;
	}

	public String getAttrDefault() {
		return this.attrDefault;
	}

	public void setAttrDefault(String attrDefault) {
		this.attrDefault = attrDefault;
	}

	public Long getCalculationInd() {
		return this.calculationInd;
	}

	public void setCalculationInd(Long calculationInd) {
		this.calculationInd = calculationInd;
	}

	public String getCalculationJsp() {
		return this.calculationJsp;
	}

	public void setCalculationJsp(String calculationJsp) {
		this.calculationJsp = calculationJsp;
	}

	public Long getSummaryInfoInd() {
		return this.summaryInfoInd;
	}

	public void setSummaryInfoInd(Long summaryInfoInd) {
		this.summaryInfoInd = summaryInfoInd;
	}

	public Long getCreateIndexInd() {
		return this.createIndexInd;
	}

	public void setCreateIndexInd(Long createIndexInd) {
		this.createIndexInd = createIndexInd;
	}

	public Long getDrillDownInd() {
		return this.drillDownInd;
	}

	public void setDrillDownInd(Long drillDownInd) {
		this.drillDownInd = drillDownInd;
	}

	public Long getDefaultOverrideInd() {
		return this.defaultOverrideInd;
	}

	public void setDefaultOverrideInd(Long defaultOverrideInd) {
		this.defaultOverrideInd = defaultOverrideInd;
	}

	public String getCalculationButtonLabel() {
		return this.calculationButtonLabel;
	}

	public void setCalculationButtonLabel(String calculationButtonLabel) {
		this.calculationButtonLabel = calculationButtonLabel;
	}

}
