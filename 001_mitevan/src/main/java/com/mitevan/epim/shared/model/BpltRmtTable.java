/*
 * Models a table record tied to a BrmtDsn, carrying its names (fqname, name, quotedFqname,
 * physicalName), a description, creation and last-update audit fields, validInd, reclock,
 * msaccessPrefix, and three sets of related BimportConfig, BpltRmtTableColumn and
 * BprojectionSource records. The Long pltRmtTableId is the sole basis of keyEquals, hashCode,
 * toString and the primary-key accessors, while the constants name each attribute for generic
 * lookups. Localised getName and getDescription overloads prefer a per-language value from the
 * inherited lookup and fall back to the stored fields.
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

public class BpltRmtTable extends BaseValueObject implements Serializable {

	public static final String ENTITY_NAME = "BpltRmtTable";
	
	public static final String ATTRIBUTE_pltRmtTableId = "pltRmtTableId";
	public static final String PRIMARY_KEY_COLUMN = ATTRIBUTE_pltRmtTableId;
	/**
	 * Null until setPltRmtTableId is called; no constructor sets it, so fresh instances report a
	 * primary key value of 0.
	 */
	private Long pltRmtTableId;
	
	public static final String ATTRIBUTE_brmtDsn = "brmtDsn";
	private BrmtDsn brmtDsn;
	
	public static final String ATTRIBUTE_fqname = "fqname";
	private String fqname;
	
	public static final String ATTRIBUTE_name = "name";
	private String name;
	
	public static final String ATTRIBUTE_quotedFqname = "quotedFqname";
	private String quotedFqname;
	
	public static final String ATTRIBUTE_creationDatetime = "creationDatetime";
	private Timestamp creationDatetime;
	
	public static final String ATTRIBUTE_description = "description";
	private String description;
	
	public static final String ATTRIBUTE_createdBy = "createdBy";
	private Long createdBy;
	
	public static final String ATTRIBUTE_validInd = "validInd";
	private Long validInd;
	
	public static final String ATTRIBUTE_lastUpdateDatetime = "lastUpdateDatetime";
	private Timestamp lastUpdateDatetime;
	
	public static final String ATTRIBUTE_lastUpdateBy = "lastUpdateBy";
	private Long lastUpdateBy;
	
	public static final String ATTRIBUTE_reclock = "reclock";
	private Long reclock;
	
	public static final String ATTRIBUTE_physicalName = "physicalName";
	private String physicalName;
	
	public static final String ATTRIBUTE_msaccessPrefix = "msaccessPrefix";
	private String msaccessPrefix;

	public static final String ATTRIBUTE_bimportConfigs = "bimportConfigs";
	/**
	 * Each of the three sets starts empty; the full constructor and the setters store the set
	 * given to them, so a null argument leaves the field null rather than empty.
	 */
	private Set<BimportConfig> bimportConfigs = new HashSet<BimportConfig>(0);
	
	public static final String ATTRIBUTE_bpltRmtTableColumns = "bpltRmtTableColumns";
	private Set<BpltRmtTableColumn> bpltRmtTableColumns = new HashSet<BpltRmtTableColumn>(0);

	public static final String ATTRIBUTE_bprojectionSources = "bprojectionSources";
	private Set<BprojectionSource> bprojectionSources = new HashSet<BprojectionSource>(0);

	public BpltRmtTable() {
	}

	/**
	 * Sets only fqname; every other scalar field stays null and the three sets stay empty.
	 */
	public BpltRmtTable(String fqname) {
		this.fqname = fqname;
	}

	/**
	 * Assigns every field except the id, so the record still needs setPltRmtTableId before
	 * getPrimaryKeyValue returns anything but 0.
	 */
	public BpltRmtTable(BrmtDsn brmtDsn, String fqname, String name, String quotedFqname, Timestamp creationDatetime, String description, Long createdBy, Long validInd, Timestamp lastUpdateDatetime, Long lastUpdateBy, Long reclock, String physicalName, String msaccessPrefix, Set<BimportConfig> bimportConfigs, Set<BpltRmtTableColumn> bpltRmtTableColumns, Set<BprojectionSource> bprojectionSources) {
		this.brmtDsn = brmtDsn;
		this.fqname = fqname;
		this.name = name;
		this.quotedFqname = quotedFqname;
		this.creationDatetime = creationDatetime;
		this.description = description;
		this.createdBy = createdBy;
		this.validInd = validInd;
		this.lastUpdateDatetime = lastUpdateDatetime;
		this.lastUpdateBy = lastUpdateBy;
		this.reclock = reclock;
		this.physicalName = physicalName;
		this.msaccessPrefix = msaccessPrefix;
		this.bimportConfigs = bimportConfigs;
		this.bpltRmtTableColumns = bpltRmtTableColumns;
		this.bprojectionSources = bprojectionSources;
	}


	public Long getPltRmtTableId() {
		return this.pltRmtTableId;
	}
	
	public void setPltRmtTableId(Long pltRmtTableId) {
		this.pltRmtTableId = pltRmtTableId;
	}
	
	/**
	 * Includes only the id among the fields; names and audit values are left out.
	 */
	public String toString() {
		return new ToStringBuilder(this)
			.append("pltRmtTableId", getPltRmtTableId())
			.toString();
		}
	
	
	/**
	 * Compares by pltRmtTableId only; names, DSN and related sets are ignored, and two null ids
	 * are treated as equal by EqualsBuilder.
	 */
	public boolean keyEquals(Object other) {
		if ( !(other instanceof BpltRmtTable) ) return false;
			BpltRmtTable castOther = (BpltRmtTable) other;
			return new EqualsBuilder().append(this.getPltRmtTableId(),
			castOther.getPltRmtTableId()).isEquals();
	}

	
	/**
	 * Derived from the id alone, matching keyEquals; the value before an id is assigned differs
	 * from the value after.
	 */
	public int hashCode() {
		return new HashCodeBuilder().append(getPltRmtTableId()).toHashCode();
	}
	
	public String getEntityName() {
		return ENTITY_NAME;
	}
	
	/**
	 * Unboxes the id, substituting 0 when it is null.
	 */
	public long getPrimaryKeyValue() {
		if(null != this.pltRmtTableId)
			return this.pltRmtTableId.longValue();
		return 0;
	}

	/**
	 * Returns the uuid field inherited from BaseValueObject; no constructor here sets it.
	 */
	public String getUUIDValue() {
		return this.uuid;
	}

	public String getPrimaryKeyName() {
		return ATTRIBUTE_pltRmtTableId;
	}

	// Converts the camel-case key name into an upper-case, underscore-separated column name
	public String getSQLPrimaryKeyName() {
	     // For "pltRmtTableId" the loop emits P, L, T, then _R, M, T, _T, A, B, L, E, _I, D,
	     // producing PLT_RMT_TABLE_ID.
	     String retString = "";
	     String priKeyCol = ATTRIBUTE_pltRmtTableId;
	     for (int index=0; index < priKeyCol.length(); index++) {
	          char chr = priKeyCol.charAt(index);
	          Character c = new Character(chr);
	          // Index 0 is uppercased without an underscore even if already upper case, so the
	          // result never starts with an underscore; digits and other characters matching no
	          // branch are skipped.
	          if (index == 0)
	               retString = retString + c.toString().toUpperCase();
	          else if (Character.isLowerCase(chr))
	               retString = retString + c.toString().toUpperCase();
	          else if (Character.isUpperCase(chr))
	               retString = retString + "_" + c.toString().toUpperCase();
	     }
	     return retString;
	}
	
	
	
	public BrmtDsn getBrmtDsn() {
		return this.brmtDsn;
	}
	
	/**
	 * Replaces the DSN link only; nothing here updates lastUpdateDatetime or lastUpdateBy, so
	 * callers keep the audit fields current.
	 */
	public void setBrmtDsn(BrmtDsn brmtDsn) {
		this.brmtDsn = brmtDsn;
	}
	
	public String getFqname() {
		return this.fqname;
	}
	
	public void setFqname(String fqname) {
		this.fqname = fqname;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getQuotedFqname() {
		return this.quotedFqname;
	}
	
	public void setQuotedFqname(String quotedFqname) {
		this.quotedFqname = quotedFqname;
	}
	
	public Timestamp getCreationDatetime() {
		return this.creationDatetime;
	}
	
	public void setCreationDatetime(Timestamp creationDatetime) {
		this.creationDatetime = creationDatetime;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public Long getCreatedBy() {
		return this.createdBy;
	}
	
	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}
	
	public Long getValidInd() {
		return this.validInd;
	}
	
	public void setValidInd(Long validInd) {
		this.validInd = validInd;
	}
	
	public Timestamp getLastUpdateDatetime() {
		return this.lastUpdateDatetime;
	}
	
	public void setLastUpdateDatetime(Timestamp lastUpdateDatetime) {
		this.lastUpdateDatetime = lastUpdateDatetime;
	}
	
	public Long getLastUpdateBy() {
		return this.lastUpdateBy;
	}
	
	public void setLastUpdateBy(Long lastUpdateBy) {
		this.lastUpdateBy = lastUpdateBy;
	}
	
	public Long getReclock() {
		return this.reclock;
	}
	
	public void setReclock(Long reclock) {
		this.reclock = reclock;
	}
	
	public String getPhysicalName() {
		return this.physicalName;
	}
	
	public void setPhysicalName(String physicalName) {
		this.physicalName = physicalName;
	}
	
	public String getMsaccessPrefix() {
		return this.msaccessPrefix;
	}
	
	public void setMsaccessPrefix(String msaccessPrefix) {
		this.msaccessPrefix = msaccessPrefix;
	}
	
	public Set<BimportConfig> getBimportConfigs() {
		return this.bimportConfigs;
	}
	
	public void setBimportConfigs(Set<BimportConfig> bimportConfigs) {
		this.bimportConfigs = bimportConfigs;
	}
	
	public Set<BpltRmtTableColumn> getBpltRmtTableColumns() {
		return this.bpltRmtTableColumns;
	}
	
	public void setBpltRmtTableColumns(Set<BpltRmtTableColumn> bpltRmtTableColumns) {
		this.bpltRmtTableColumns = bpltRmtTableColumns;
	}
	
	public Set<BprojectionSource> getBprojectionSources() {
		return this.bprojectionSources;
	}
	
	public void setBprojectionSources(Set<BprojectionSource> bprojectionSources) {
		this.bprojectionSources = bprojectionSources;
	}

	/**
	 * Asks the inherited getNameByLanguage for languageExt and returns the stored name only when
	 * that lookup yields null, so an empty translation still wins.
	 */
	public String getName(String languageExt) {
		String retValue = getNameByLanguage(languageExt);
		if (retValue == null)
			retValue = this.name;
		
		return retValue;
	}
	
	
	

	/**
	 * Same null-only fallback as getName(String), applied to the description field.
	 */
	public String getDescription(String languageExt) {
		String retValue = getDescriptionByLanguage(languageExt);
		if (retValue == null)
			retValue = this.description;
		
		return retValue;
	}
	
	
}
