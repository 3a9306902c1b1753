/*
 * Holds one attribute record that ties together a BpubCmRepLinkrel, a BformatAttr and a
 * BpubContextMapRep. It also carries column position, type and alias, an image context name,
 * priority and type name, and several numeric indicators. Only pubXmlAttrId identifies a record:
 * toString, keyEquals, hashCode and getPrimaryKeyValue read nothing else. getSQLPrimaryKeyName
 * derives the key column name from the same constant. Each ATTRIBUTE_ constant matches the name of
 * the field declared beside it.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BpubXmlAttr extends BaseValueObject implements Serializable {
	
	public static final String ENTITY_NAME = "BpubXmlAttr";
	
	// Identifier fields
	public static final String ATTRIBUTE_pubXmlAttrId = "pubXmlAttrId";
	/**
	 * Holds the property name, not a column name; getSQLPrimaryKeyName produces the column form.
	 */
	public static final String PRIMARY_KEY_COLUMN = ATTRIBUTE_pubXmlAttrId;
	private Long pubXmlAttrId;
	
	// Relationship fields
	public static final String ATTRIBUTE_bpubCmRepLinkrel = "bpubCmRepLinkrel";
	private BpubCmRepLinkrel bpubCmRepLinkrel;
	
	public static final String ATTRIBUTE_bformatAttr = "bformatAttr";
	private BformatAttr bformatAttr;
	
	public static final String ATTRIBUTE_bpubContextMapRep = "bpubContextMapRep";
	private BpubContextMapRep bpubContextMapRep;
	
	// Value type fields
	public static final String ATTRIBUTE_columnPosition = "columnPosition";
	private Long columnPosition;
	
	public static final String ATTRIBUTE_columnType = "columnType";
	private Long columnType;
	
	public static final String ATTRIBUTE_columnAlias = "columnAlias";
	private String columnAlias;
	
	public static final String ATTRIBUTE_imageContextName = "imageContextName";
	private String imageContextName;
	
	public static final String ATTRIBUTE_imageContextPriority = "imageContextPriority";
	private Long imageContextPriority;
	
	public static final String ATTRIBUTE_imageTypeName = "imageTypeName";
	private String imageTypeName;
	
	public static final String ATTRIBUTE_attrTypeInd = "attrTypeInd";
	private Long attrTypeInd;
	
	public static final String ATTRIBUTE_dataRequiredInd = "dataRequiredInd";
	private Long dataRequiredInd;
	
	public static final String ATTRIBUTE_dataGroupInd = "dataGroupInd";
	/**
	 * Not a parameter of the all-fields constructor, so it can only be filled through
	 * setDataGroupInd.
	 */
	private Long dataGroupInd;
	
	public static final String ATTRIBUTE_itemStateColumn = "itemStateColumn";
	private Long itemStateColumn;
	
	
	/** default constructor */
	public BpubXmlAttr() {
	}

	/** constructor with all fields */
	public BpubXmlAttr(BpubCmRepLinkrel bpubCmRepLinkrel,
			BformatAttr bformatAttr,
			BpubContextMapRep bpubContextMapRep,
			Long columnPosition,
			Long columnType,
			String columnAlias,
			String imageContextName,
			Long imageContextPriority,
			String imageTypeName,
			Long attrTypeInd,
			Long dataRequiredInd,
			Long itemStateColumn) {
		// Assigns twelve of the thirteen non-key fields; both pubXmlAttrId and dataGroupInd stay
		// null after this constructor.
		this.bpubCmRepLinkrel = bpubCmRepLinkrel;
		this.bformatAttr = bformatAttr;
		this.bpubContextMapRep = bpubContextMapRep;
		this.columnPosition = columnPosition;
		this.columnType = columnType;
		this.columnAlias = columnAlias;
		this.imageContextName = imageContextName;
		this.imageContextPriority = imageContextPriority;
		this.imageTypeName = imageTypeName;
		this.attrTypeInd = attrTypeInd;
		this.dataRequiredInd = dataRequiredInd;
		this.itemStateColumn = itemStateColumn;
	}

	public Long getPubXmlAttrId() {
		return this.pubXmlAttrId;
	}

	public void setPubXmlAttrId(Long pubXmlAttrId) {
		this.pubXmlAttrId = pubXmlAttrId;
	}

	public String toString() {
		return new ToStringBuilder(this).append("pubXmlAttrId",
				getPubXmlAttrId()).toString();
	}

	/**
	 * Returns true if the primary key values are equal
	 */
	public boolean keyEquals(Object other) {
		// Returns false for null or any other type. Otherwise it compares ids only, so relations
		// and column values play no part and two null ids count as equal.
		if (!(other instanceof BpubXmlAttr))
			return false;
		BpubXmlAttr castOther = (BpubXmlAttr) other;
		return new EqualsBuilder().append(this.getPubXmlAttrId(), castOther
				.getPubXmlAttrId()).isEquals();
	}

	/**
	 * Uses the id alone to stay consistent with keyEquals, so the hash shifts when setPubXmlAttrId
	 * first gives a value.
	 */
	public int hashCode() {
		return new HashCodeBuilder().append(getPubXmlAttrId()).toHashCode();
	}

	public String getEntityName() {
		return ENTITY_NAME;
	}

	public long getPrimaryKeyValue() {
		// Returns 0 while the id is null so the primitive long return never unboxes a null.
		if (pubXmlAttrId != null) {
			return pubXmlAttrId.longValue();
		}
		return 0;
	}
	
	public String getUUIDValue() {
		return this.uuid;
	}	
	
	public String getPrimaryKeyName() {
		return PRIMARY_KEY_COLUMN;
	}
	
	public String getSQLPrimaryKeyName() {
		String retString = "";
		String priKeyCol = PRIMARY_KEY_COLUMN;
		for(int index=0;index<priKeyCol.length();index++){
			char chr = priKeyCol.charAt(index);
			Character c = new Character(chr);
			// The first character is upper-cased with no leading underscore, even when it is
			// already a capital.
			if (index == 0){
				retString = retString + c.toString().toUpperCase();
			} else {
				if(Character.isLowerCase(chr)){
					retString = retString + c.toString().toUpperCase();
				} else if (Character.isUpperCase(chr)) {
					retString = retString + "_" + c.toString().toUpperCase();
				}
			}
		}
		return retString;
	}
	
	public BpubCmRepLinkrel getBpubCmRepLinkrel() {
		return bpubCmRepLinkrel;
	}

	public void setBpubCmRepLinkrel(BpubCmRepLinkrel bpubCmRepLinkrel) {
		this.bpubCmRepLinkrel = bpubCmRepLinkrel;
	}
	public BformatAttr getBformatAttr() {
		return bformatAttr;
	}

	public void setBformatAttr(BformatAttr bformatAttr) {
		this.bformatAttr = bformatAttr;
	}
	public BpubContextMapRep getBpubContextMapRep() {
		return bpubContextMapRep;
	}

	public void setBpubContextMapRep(BpubContextMapRep bpubContextMapRep) {
		this.bpubContextMapRep = bpubContextMapRep;
	}

	public Long getColumnPosition() {
		return this.columnPosition;
	}

	public void setColumnPosition(Long columnPosition) {
		this.columnPosition = columnPosition;
	}

	public Long getColumnType() {
		return this.columnType;
	}

	public void setColumnType(Long columnType) {
		this.columnType = columnType;
	}

	public String getColumnAlias() {
		return this.columnAlias;
	}

	public void setColumnAlias(String columnAlias) {
		this.columnAlias = columnAlias;
	}

	public String getImageContextName() {
		return this.imageContextName;
	}

	public void setImageContextName(String imageContextName) {
		this.imageContextName = imageContextName;
	}

	public Long getImageContextPriority() {
		return this.imageContextPriority;
	}

	public void setImageContextPriority(Long imageContextPriority) {
		this.imageContextPriority = imageContextPriority;
	}

	public String getImageTypeName() {
		return this.imageTypeName;
	}

	public void setImageTypeName(String imageTypeName) {
		this.imageTypeName = imageTypeName;
	}

	public Long getAttrTypeInd() {
		return this.attrTypeInd;
	}

	public void setAttrTypeInd(Long attrTypeInd) {
		this.attrTypeInd = attrTypeInd;
	}

	public Long getDataRequiredInd() {
		return this.dataRequiredInd;
	}

	public void setDataRequiredInd(Long dataRequiredInd) {
		this.dataRequiredInd = dataRequiredInd;
	}

	public Long getDataGroupInd() {
		return this.dataGroupInd;
	}

	public void setDataGroupInd(Long dataGroupInd) {
		this.dataGroupInd = dataGroupInd;
	}

	public Long getItemStateColumn() {
		return this.itemStateColumn;
	}

	public void setItemStateColumn(Long itemStateColumn) {
		this.itemStateColumn = itemStateColumn;
	}

}
