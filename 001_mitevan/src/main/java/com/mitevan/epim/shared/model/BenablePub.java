/*
 * Holds one record with a Long key, text fields, several Long references and a timestamp, exposed
 * through plain getters and setters. Identity runs entirely through the key: keyEquals, hashCode
 * and toString all read getId(), and getPrimaryKeyValue turns a missing key into 0. The base type
 * is told the entity name and the key name. The ATTRIBUTE_ constants give each property's name as
 * a string for code that addresses fields by name, and the key's SQL name is the same string as
 * its property name.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.sql.Timestamp;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

@SuppressWarnings("serial")
public class BenablePub extends BaseValueObject implements Serializable {

	//---------------------------------------------------------------------------------------
	// Entity Name
	//---------------------------------------------------------------------------------------

	public static final String ENTITY_NAME = "BenablePub";

	//---------------------------------------------------------------------------------------
	// Attribute Constants
	//---------------------------------------------------------------------------------------
	public static final String ATTRIBUTE_Id = "Id";
	/**
	 * Alias of ATTRIBUTE_Id, so the key column and the key property share the name "Id".
	 */
	public static final String PRIMARY_KEY_COLUMN = ATTRIBUTE_Id;
	public static final String ATTRIBUTE_name = "name";
	public static final String ATTRIBUTE_description = "description";
	public static final String ATTRIBUTE_sequenceNo = "sequenceNo";
	public static final String ATTRIBUTE_pubGroupId = "pubGroupId";
	public static final String ATTRIBUTE_ExportTemplateId = "exportTemplateId";
	public static final String ATTRIBUTE_ExtensionData = "extensionData";
	public static final String ATTRIBUTE_PublicationAsOnDate = "publicationAsOnDate";
	public static final String ATTRIBUTE_RootRepositoryId = "rootRepositoryId";
	public static final String ATTRIBUTE_IsTaxonomySelect = "isTaxonomySelect";
	public static final String ATTRIBUTE_TaxonomyId = "taxonomyId";
	public static final String ATTRIBUTE_IsGenerateImagePackage = "isGenerateImagePackage";
	
	//---------------------------------------------------------------------------------------
	// Private Fields
	//---------------------------------------------------------------------------------------

	private Long Id;
	private String name;
	private String description;
	private Long sequenceNo;
	private Long pubGroupId;
	private Long exportTemplateId;
	private String extensionData;
	private Timestamp publicationAsOnDate;
	private Long rootRepositoryId;
	/**
	 * isTaxonomySelect and isGenerateImagePackage are held as Long rather than boolean, so each
	 * can also be null when unset.
	 */
	private Long isTaxonomySelect;
	private Long taxonomyId;
	private Long isGenerateImagePackage;
	
	//---------------------------------------------------------------------------------------
	// Constructors
	//---------------------------------------------------------------------------------------

	public BenablePub() {
	}

	/**
	 * Leaves Id and every other field null, so getPrimaryKeyValue returns 0 until setId is called.
	 */
	public BenablePub(String name, Long sequenceNo) {
		this.name = name;
		this.sequenceNo = sequenceNo;
	}

	public BenablePub(String name, String description, Long sequenceNo, Long pubGroupId) {
		this.name = name;
		this.description = description;
		this.sequenceNo = sequenceNo;
		this.pubGroupId = pubGroupId;
	}

	//---------------------------------------------------------------------------------------
	// Getter/Setters
	//---------------------------------------------------------------------------------------

	public Long getId() {
		return this.Id;
	}

	public void setId(Long Id) {
		this.Id = Id;
	}

	//---------------------------------------------------------------------------------------
	// Object Methods
	//---------------------------------------------------------------------------------------

	public String toString() {
		// Only the key is printed, so two instances with different names but the same Id show the
		// same field list; ToStringBuilder's default style still prefixes the class name and
		// identity hash.
		return new ToStringBuilder(this)
			.append(BenablePub.ATTRIBUTE_Id, getId())
			.toString();
	}

	/**
	 * Compares only the Id values; EqualsBuilder treats two null ids as equal, so two instances
	 * without ids count as key-equal, and a non-BenablePub or null argument gives false.
	 */
	public boolean keyEquals(Object other) {
		if ( !(other instanceof BenablePub) ) return false;
		BenablePub castOther = (BenablePub) other;
			return new EqualsBuilder()
				.append(this.getId(), castOther.getId())
				.isEquals();
	}

	/**
	 * Built from the Id alone, matching keyEquals; because setId changes the hash, an instance's
	 * id must not change while it sits in a hash-based set or map.
	 */
	public int hashCode() {
		return new HashCodeBuilder()
			.append(getId())
			.toHashCode();
	}

	public String getEntityName() { 
		return ENTITY_NAME; 
	}
	
	/**
	 * Unboxes the key and maps a null Id to 0; for example, an instance built with the
	 * two-argument constructor reports 0 until setId(42L) makes it 42.
	 */
	public long getPrimaryKeyValue() {
		if(this.Id != null){
			return this.Id.longValue();
		} else {
			return 0;
		}
	}
	
	public String getPrimaryKeyName() { 
		return ATTRIBUTE_Id; 
	}

	// The column name is used as is, without conversion to upper case
	public String getSQLPrimaryKeyName() {
	return ATTRIBUTE_Id;
	}


	public String getName() {
		return this.name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return this.description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	public Long getSequenceNo() {
		return this.sequenceNo;
	}
	
	public void setSequenceNo(Long sequenceNo) {
		this.sequenceNo = sequenceNo;
	}

	public Long getPubGroupId() {
		return this.pubGroupId;
	}
	
	public void setPubGroupId(Long pubGroupId) {
		this.pubGroupId = pubGroupId;
	}

	public Long getExportTemplateId() {
		return exportTemplateId;
	}

	public void setExportTemplateId(Long exportTemplateId) {
		this.exportTemplateId = exportTemplateId;
	}

	public String getExtensionData() {
		return extensionData;
	}

	public void setExtensionData(String extensionData) {
		this.extensionData = extensionData;
	}

	public Timestamp getPublicationAsOnDate() {
		return publicationAsOnDate;
	}

	public void setPublicationAsOnDate(Timestamp publicationAsOnDate) {
		this.publicationAsOnDate = publicationAsOnDate;
	}
	
	public Long getRootRepositoryId() {
		return rootRepositoryId;
	}

	public void setRootRepositoryId(Long rootRepositoryId) {
		this.rootRepositoryId = rootRepositoryId;
	}


	public Long getTaxonomyId() {
		return taxonomyId;
	}

	public void setTaxonomyId(Long taxonomyId) {
		this.taxonomyId = taxonomyId;
	}

	public Long getIsTaxonomySelect() {
		return isTaxonomySelect;
	}

	public void setIsTaxonomySelect(Long isTaxonomySelect) {
		this.isTaxonomySelect = isTaxonomySelect;
	}

	public Long getIsGenerateImagePackage() {
		return isGenerateImagePackage;
	}

	public void setIsGenerateImagePackage(Long isGenerateImagePackage) {
		this.isGenerateImagePackage = isGenerateImagePackage;
	}

	/**
	 * Returns the uuid field inherited from BaseValueObject, not the numeric Id.
	 */
	public String getUUIDValue() {
		return this.uuid;
	}

}
