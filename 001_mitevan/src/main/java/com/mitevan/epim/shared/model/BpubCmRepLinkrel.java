/*
 * Holds one persisted record: a Long key, references to three other model objects, scalar columns
 * and a set of BpubXmlAttr children, with each property paired with a public string constant that
 * holds its name. Identity rests on the key alone, since toString, keyEquals and hashCode read
 * only pubCmRepLinkrelId. The key is also exposed as a long, as a property name and as an
 * upper-case underscore column name. The other accessors read and write fields with no checks.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BpubCmRepLinkrel extends BaseValueObject implements Serializable {

	public static final String ENTITY_NAME = "BpubCmRepLinkrel";

	// Primary key
	public static final String ATTRIBUTE_pubCmRepLinkrelId = "pubCmRepLinkrelId";
	/**
	 * Holds the camelCase property name rather than a column name; getSQLPrimaryKeyName derives
	 * the column-style form from it, so renaming this value changes both getPrimaryKeyName and
	 * getSQLPrimaryKeyName.
	 */
	public static final String PRIMARY_KEY_COLUMN = "pubCmRepLinkrelId";
	/**
	 * Stays null until setPubCmRepLinkrelId is called, because no constructor sets it.
	 */
	private Long pubCmRepLinkrelId;

	// Fields
	public static final String ATTRIBUTE_bformatAttr = "bformatAttr";
	private BformatAttr bformatAttr;
	public static final String ATTRIBUTE_bpubContextMapRep = "bpubContextMapRep";
	private BpubContextMapRep bpubContextMapRep;
	public static final String ATTRIBUTE_blinkRelationship = "blinkRelationship";
	private BlinkRelationship blinkRelationship;
	public static final String ATTRIBUTE_typeCode = "typeCode";
	private String typeCode;
	public static final String ATTRIBUTE_shortName = "shortName";
	private String shortName;
	public static final String ATTRIBUTE_imageMaxCount = "imageMaxCount";
	private Long imageMaxCount;
	public static final String ATTRIBUTE_splitFileInd = "splitFileInd";
	private Long splitFileInd;
	public static final String ATTRIBUTE_dynAssocId = "dynAssocId";
	private Long dynAssocId;
	public static final String ATTRIBUTE_uuid = "uuid";
	private String uuid;
	public static final String ATTRIBUTE_prevUuid = "prevUuid";
	private String prevUuid;
	public static final String ATTRIBUTE_dynControlAttrList = "dynControlAttrList";
	private String dynControlAttrList;
	public static final String ATTRIBUTE_dynAttrCnt = "dynAttrCnt";
	private Long dynAttrCnt;
	public static final String ATTRIBUTE_dynAttrCsDescInd = "dynAttrCsDescInd";
	private Long dynAttrCsDescInd;

	// Collections
	public static final String ATTRIBUTE_bpubXmlAttrs = "bpubXmlAttrs";
	/**
	 * Starts as an empty set so that objects built with the no-argument or shortName constructor
	 * return a non-null set; the full constructor replaces it with whatever set it is given, null
	 * included.
	 */
	private Set<BpubXmlAttr> bpubXmlAttrs = new HashSet<BpubXmlAttr>(0);

	// Constructors
	public BpubCmRepLinkrel() {
	}

	public BpubCmRepLinkrel(String shortName) {
		this.shortName = shortName;
	}

	/**
	 * dynAttrCsDescInd has no parameter here and stays null after this constructor, as does the
	 * id.
	 */
	public BpubCmRepLinkrel(BformatAttr bformatAttr,
			BpubContextMapRep bpubContextMapRep,
			BlinkRelationship blinkRelationship, String typeCode,
			String shortName, Long imageMaxCount, Long splitFileInd,
			Long dynAssocId, String uuid, String prevUuid,
			String dynControlAttrList, Long dynAttrCnt,
			Set<BpubXmlAttr> bpubXmlAttrs) {
		this.bformatAttr = bformatAttr;
		this.bpubContextMapRep = bpubContextMapRep;
		this.blinkRelationship = blinkRelationship;
		this.typeCode = typeCode;
		this.shortName = shortName;
		this.imageMaxCount = imageMaxCount;
		this.splitFileInd = splitFileInd;
		this.dynAssocId = dynAssocId;
		this.uuid = uuid;
		this.prevUuid = prevUuid;
		this.dynControlAttrList = dynControlAttrList;
		this.dynAttrCnt = dynAttrCnt;
		// Keeps the caller's set itself, so later changes the caller makes to that set show
		// through this object.
		this.bpubXmlAttrs = bpubXmlAttrs;
	}

	// Methods
	public Long getPubCmRepLinkrelId() {
		return pubCmRepLinkrelId;
	}

	public void setPubCmRepLinkrelId(Long pubCmRepLinkrelId) {
		this.pubCmRepLinkrelId = pubCmRepLinkrelId;
	}

	/**
	 * Only the id is printed, so two records that differ in every other field print alike.
	 */
	public String toString() {
		return new ToStringBuilder(this).append("pubCmRepLinkrelId",
				getPubCmRepLinkrelId()).toString();
	}

	/**
	 * Compares ids only, so two objects with null ids count as equal here; null or any object that
	 * is not a BpubCmRepLinkrel gives false.
	 */
	public boolean keyEquals(Object other) {
		if (!(other instanceof BpubCmRepLinkrel)) {
			return false;
		}
		BpubCmRepLinkrel castOther = (BpubCmRepLinkrel) other;

		return new EqualsBuilder().append(this.getPubCmRepLinkrelId(),
				castOther.getPubCmRepLinkrelId()).isEquals();
	}

	/**
	 * The hash comes from the id alone, so changing the id while the object is in a HashSet or
	 * HashMap key leaves it under its old hash.
	 */
	public int hashCode() {
		return new HashCodeBuilder().append(this.getPubCmRepLinkrelId())
				.toHashCode();
	}

	public String getEntityName() {
		return ENTITY_NAME;
	}

	/**
	 * A null id is reported as 0, so callers cannot tell an unsaved record from one whose id is 0.
	 */
	public long getPrimaryKeyValue() {
		if (pubCmRepLinkrelId != null) {
			return pubCmRepLinkrelId.longValue();
		}
		return 0;
	}

	public String getUUIDValue() {
		return uuid;
	}

	public String getPrimaryKeyName() {
		return PRIMARY_KEY_COLUMN;
	}

	/**
	 * Builds the name one character at a time: the first is upper-cased, later lower-case letters
	 * are upper-cased, later capitals get an underscore before them, and any later character that
	 * is neither is dropped. For example, "pubCmRepLinkrelId" becomes "PUB_CM_REP_LINKREL_ID".
	 */
	public String getSQLPrimaryKeyName() {

		String retString = "";
		String priKeyCol = PRIMARY_KEY_COLUMN;
		Character c;
		char chr;

		for (int index = 0; index < priKeyCol.length(); index++) {
			chr = priKeyCol.charAt(index);
			c = new Character(chr);

			if (index == 0) {
				retString += c.toString().toUpperCase();
			} else {
				if (Character.isLowerCase(chr)) {
					retString += c.toString().toUpperCase();
				} else if (Character.isUpperCase(chr)) {
					retString += "_" + c.toString().toUpperCase();
				}
			}

		}

		return retString;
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

	public BlinkRelationship getBlinkRelationship() {
		return blinkRelationship;
	}

	public void setBlinkRelationship(BlinkRelationship blinkRelationship) {
		this.blinkRelationship = blinkRelationship;
	}

	public String getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public Long getImageMaxCount() {
		return imageMaxCount;
	}

	public void setImageMaxCount(Long imageMaxCount) {
		this.imageMaxCount = imageMaxCount;
	}

	public Long getSplitFileInd() {
		return splitFileInd;
	}

	public void setSplitFileInd(Long splitFileInd) {
		this.splitFileInd = splitFileInd;
	}

	public Long getDynAssocId() {
		return dynAssocId;
	}

	public void setDynAssocId(Long dynAssocId) {
		this.dynAssocId = dynAssocId;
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

	public String getDynControlAttrList() {
		return dynControlAttrList;
	}

	public void setDynControlAttrList(String dynControlAttrList) {
		this.dynControlAttrList = dynControlAttrList;
	}

	public Long getDynAttrCnt() {
		return dynAttrCnt;
	}

	public void setDynAttrCnt(Long dynAttrCnt) {
		this.dynAttrCnt = dynAttrCnt;
	}

	public Long getDynAttrCsDescInd() {
		return dynAttrCsDescInd;
	}

	public void setDynAttrCsDescInd(Long dynAttrCsDescInd) {
		this.dynAttrCsDescInd = dynAttrCsDescInd;
	}

	/**
	 * Returns the live set, so adding to or removing from it changes this object's collection
	 * directly.
	 */
	public Set<BpubXmlAttr> getBpubXmlAttrs() {
		return bpubXmlAttrs;
	}

	public void setBpubXmlAttrs(Set<BpubXmlAttr> bpubXmlAttrs) {
		this.bpubXmlAttrs = bpubXmlAttrs;
	}

}
