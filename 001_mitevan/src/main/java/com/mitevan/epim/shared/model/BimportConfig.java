/*
 * Serializable, mutable value object for one import setup: it links to a BfileDefinition, a
 * BpltRmtTable and a BrmtDsn, and holds naming and audit fields, several Long flags and codes, two
 * classpath strings and a set of BimportConfigDetail children. Identity rests only on the Long
 * importConfigId, which no constructor sets, so keyEquals, hashCode, toString and
 * getPrimaryKeyValue treat a fresh object as keyless until setImportConfigId runs. The
 * language-aware getName and getDescription overloads try inherited lookups first and fall back to
 * the plain fields. The key metadata methods return values taken from the static constants.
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

public class BimportConfig extends BaseValueObject implements Serializable {
    public final static String ENTITY_NAME = "BimportConfig";
	public final static String ATTRIBUTE_importConfigId = "importConfigId"; 
	/**
	 * The ATTRIBUTE_ constants hold bean property names as plain strings; PRIMARY_KEY_COLUMN
	 * repeats the camel-case name, not the underscore form that getSQLPrimaryKeyName builds.
	 */
	public final static String PRIMARY_KEY_COLUMN = "importConfigId";
	private Long importConfigId; 
	public final static String ATTRIBUTE_bfileDefinition = "bfileDefinition";
	private BfileDefinition bfileDefinition;
	public final static String ATTRIBUTE_bpltRmtTable = "bpltRmtTable";
	private BpltRmtTable bpltRmtTable;
	public final static String ATTRIBUTE_brmtDsn = "brmtDsn";
	private BrmtDsn brmtDsn;
	public final static String ATTRIBUTE_name = "name";
	private String name;
	public final static String ATTRIBUTE_description = "description";
	private String description;
	public final static String ATTRIBUTE_creationDatetime = "creationDatetime";
	private Timestamp creationDatetime;
	public final static String ATTRIBUTE_createdBy = "createdBy";
	private Long createdBy;
	public final static String ATTRIBUTE_lastUpdateDatetime = "lastUpdateDatetime";
	private Timestamp lastUpdateDatetime;
	public final static String ATTRIBUTE_lastUpdateBy = "lastUpdateBy";
	private Long lastUpdateBy;
	public final static String ATTRIBUTE_importValidationInd = "importValidationInd";
	private Long importValidationInd;
	public final static String ATTRIBUTE_customValidationClasspath = "customValidationClasspath";
	private String customValidationClasspath;
	public final static String ATTRIBUTE_repositoryReplacementInd = "repositoryReplacementInd";
	private Long repositoryReplacementInd;
	public final static String ATTRIBUTE_aliasFormatInd = "aliasFormatInd";
	private Long aliasFormatInd;
	public final static String ATTRIBUTE_typeCode = "typeCode";
	private Long typeCode;
	public final static String ATTRIBUTE_importCalloutClasspath = "importCalloutClasspath";
	private String importCalloutClasspath;
	public final static String ATTRIBUTE_uuid = "uuid";
	/**
	 * Declared in this class, so getUUIDValue and getUuid both return this same field, which is
	 * filled by the full constructor or by setUuid.
	 */
	private String uuid;
	public final static String ATTRIBUTE_allLanguages = "allLanguages";
	private String allLanguages;
	public final static String ATTRIBUTE_bimportConfigDetails = "bimportConfigDetails";
	/**
	 * Starts as an empty HashSet so a default-constructed config has no details rather than null;
	 * the full constructor and setBimportConfigDetails replace it with the caller's set by
	 * reference, null included.
	 */
	private Set<BimportConfigDetail> bimportConfigDetails = new HashSet<BimportConfigDetail>(0);
    public BimportConfig() {
    	super();
    }
    
	/**
	 * Sets every field except importConfigId, which stays null until setImportConfigId is called;
	 * the detail set passed in is stored as is, not copied.
	 */
	public BimportConfig(BfileDefinition bfileDefinition, BpltRmtTable bpltRmtTable, BrmtDsn brmtDsn, String name, String description, Timestamp creationDatetime, Long createdBy, Timestamp lastUpdateDatetime, Long lastUpdateBy, Long importValidationInd, String customValidationClasspath, Long repositoryReplacementInd, Long aliasFormatInd, Long typeCode, String importCalloutClasspath, String uuid, String allLanguages, Set<BimportConfigDetail> bimportConfigDetails) {
    	super();
		this.bfileDefinition = bfileDefinition;
		this.bpltRmtTable = bpltRmtTable;
		this.brmtDsn = brmtDsn;
		this.name = name;
		this.description = description;
		this.creationDatetime = creationDatetime;
		this.createdBy = createdBy;
		this.lastUpdateDatetime = lastUpdateDatetime;
		this.lastUpdateBy = lastUpdateBy;
		this.importValidationInd = importValidationInd;
		this.customValidationClasspath = customValidationClasspath;
		this.repositoryReplacementInd = repositoryReplacementInd;
		this.aliasFormatInd = aliasFormatInd;
		this.typeCode = typeCode;
		this.importCalloutClasspath = importCalloutClasspath;
		this.uuid = uuid;
		this.allLanguages = allLanguages;
		this.bimportConfigDetails = bimportConfigDetails;
	}

	
	public Long getImportConfigId() {
		return this.importConfigId; 
	}

	public void setImportConfigId(Long importConfigId) {
		this.importConfigId = importConfigId;
    }

    /**
     * Prints only the id, so configs that differ in other fields print the same.
     */
    public String toString() {
		return new ToStringBuilder(this)
				.append("importConfigId", getImportConfigId())
			.toString();
    }

	/**
	 * Equal only when the other object is a BimportConfig with the same importConfigId; two
	 * configs whose ids are both null compare equal, and a null or other-type argument gives
	 * false.
	 */
	public boolean keyEquals(Object other) {
		if ( !(other instanceof BimportConfig) ) return false;
		BimportConfig castOther = (BimportConfig) other;
		return new EqualsBuilder()
			.append(this.getImportConfigId(), castOther.getImportConfigId())
				.isEquals();
    }

    /**
     * Built from the id alone to agree with keyEquals, so all id-less configs share one hash
     * value.
     */
    public int hashCode() {
        return new HashCodeBuilder()
			.append(getImportConfigId())
			.toHashCode();
    }
    

    public String getEntityName() {
        return ENTITY_NAME;
    }
    
    /**
     * A null id is reported as 0, the same value a stored id of 0 would give.
     */
    public long getPrimaryKeyValue(){
		if(this.importConfigId != null) {
			 return this.importConfigId.longValue();
		} else {
			return 0;
		}
    }
    
	/**
	 * Returns the uuid declared in this class, the same value getUuid returns.
	 */
	public String getUUIDValue() {
		return uuid;
	}
    
    public String getPrimaryKeyName() {
        return ATTRIBUTE_importConfigId;
    }
    
	public String getSQLPrimaryKeyName(){		
		String priKeyCol = ATTRIBUTE_importConfigId;
		String retString = "";
		for(int index = 0; index < priKeyCol.length(); index++){
			char chr  = priKeyCol.charAt(index);
			Character c = new Character(chr);
			if(index == 0){
				retString += c.toString().toUpperCase();
			}
			else if(Character.isLowerCase(chr)){
				retString += c.toString().toUpperCase();
			}
			else if(Character.isUpperCase(chr)){
				retString += ("_" + c.toString().toUpperCase());
			}
		}
		
		return retString;
	}

	public BfileDefinition getBfileDefinition() {
		return bfileDefinition;
	}

	public void setBfileDefinition(BfileDefinition bfileDefinition) {
		this.bfileDefinition = bfileDefinition;
	}

	public BpltRmtTable getBpltRmtTable() {
		return bpltRmtTable;
	}

	public void setBpltRmtTable(BpltRmtTable bpltRmtTable) {
		this.bpltRmtTable = bpltRmtTable;
	}

	public BrmtDsn getBrmtDsn() {
		return brmtDsn;
	}

	public void setBrmtDsn(BrmtDsn brmtDsn) {
		this.brmtDsn = brmtDsn;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Timestamp getCreationDatetime() {
		return creationDatetime;
	}

	public void setCreationDatetime(Timestamp creationDatetime) {
		this.creationDatetime = creationDatetime;
	}

	public Long getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}

	public Timestamp getLastUpdateDatetime() {
		return lastUpdateDatetime;
	}

	public void setLastUpdateDatetime(Timestamp lastUpdateDatetime) {
		this.lastUpdateDatetime = lastUpdateDatetime;
	}

	public Long getLastUpdateBy() {
		return lastUpdateBy;
	}

	public void setLastUpdateBy(Long lastUpdateBy) {
		this.lastUpdateBy = lastUpdateBy;
	}

	public Long getImportValidationInd() {
		return importValidationInd;
	}

	public void setImportValidationInd(Long importValidationInd) {
		this.importValidationInd = importValidationInd;
	}

	public String getCustomValidationClasspath() {
		return customValidationClasspath;
	}

	public void setCustomValidationClasspath(String customValidationClasspath) {
		this.customValidationClasspath = customValidationClasspath;
	}

	public Long getRepositoryReplacementInd() {
		return repositoryReplacementInd;
	}

	public void setRepositoryReplacementInd(Long repositoryReplacementInd) {
		this.repositoryReplacementInd = repositoryReplacementInd;
	}

	public Long getAliasFormatInd() {
		return aliasFormatInd;
	}

	public void setAliasFormatInd(Long aliasFormatInd) {
		this.aliasFormatInd = aliasFormatInd;
	}

	public Long getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(Long typeCode) {
		this.typeCode = typeCode;
	}

	public String getImportCalloutClasspath() {
		return importCalloutClasspath;
	}

	public void setImportCalloutClasspath(String importCalloutClasspath) {
		this.importCalloutClasspath = importCalloutClasspath;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getAllLanguages() {
		return allLanguages;
	}

	public void setAllLanguages(String allLanguages) {
		this.allLanguages = allLanguages;
	}

	/**
	 * Returns the stored set itself, so changes made through it alter this config's details
	 * directly.
	 */
	public Set<BimportConfigDetail> getBimportConfigDetails() {
		return bimportConfigDetails;
	}

	public void setBimportConfigDetails(Set<BimportConfigDetail> bimportConfigDetails) {
		this.bimportConfigDetails = bimportConfigDetails;
	}
	
	
    /**
     * Tries the inherited per-language lookup first and returns the plain name only when that
     * lookup gives null; any non-null result wins.
     */
    public String getName(String languageExt){
       String retValue = getNameByLanguage(languageExt);
       if(retValue == null){
           retValue = name;
       }
       return retValue;
   }

   /**
    * Same fallback as getName(String): the per-language description when the inherited lookup
    * returns non-null, otherwise the description field.
    */
   public String getDescription(String languageExt){
       String retValue = getDescriptionByLanguage(languageExt);
       if(retValue == null){
           retValue = description;
       }
       return retValue;
   }
}
