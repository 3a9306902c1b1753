/*
 * Holds one map-rep record as a serializable value object that ties together a master repository,
 * a format attribute, a publication context and a link relationship, along with scalar settings.
 * It also owns two sets, BpubCmRepLinkrel and BpubXmlAttr objects. Each property sits next to an
 * ATTRIBUTE_ constant naming it. Identity rests on pubContextMapRepId alone, which keyEquals,
 * hashCode, toString and getPrimaryKeyValue all read. The entity-name, key-name, SQL key-name and
 * uuid accessors follow the same pattern as the other model classes.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BpubContextMapRep extends BaseValueObject implements Serializable {

	// Database table name
	public static final String ENTITY_NAME = "BpubContextMapRep";

	// Field name to database column mapping
	public static final String ATTRIBUTE_pubContextMapRepId = "pubContextMapRepId";
	public static final String PRIMARY_KEY_COLUMN = "pubContextMapRepId";
	/**
	 * Stays null until setPubContextMapRepId is called, because the constructors never set it.
	 */
	private Long pubContextMapRepId;

	public static final String ATTRIBUTE_bmasterRepository = "bmasterRepository";
	/**
	 * This field and the next three hold references to whole related objects rather than their
	 * ids; every one of them may be null.
	 */
	private BmasterRepository bmasterRepository;

	public static final String ATTRIBUTE_bformatAttr = "bformatAttr";
	private BformatAttr bformatAttr;

	public static final String ATTRIBUTE_bpubContext = "bpubContext";
	private BpubContext bpubContext;

	public static final String ATTRIBUTE_blinkRelationship = "blinkRelationship";
	private BlinkRelationship blinkRelationship;

	public static final String ATTRIBUTE_imageMaxCount = "imageMaxCount";
	private Long imageMaxCount;

	public static final String ATTRIBUTE_shortName = "shortName";
	private String shortName;

	public static final String ATTRIBUTE_dynAssocId = "dynAssocId";
	private Long dynAssocId;

	public static final String ATTRIBUTE_splitFileInd = "splitFileInd";
	private Long splitFileInd;

	public static final String ATTRIBUTE_uuid = "uuid";
	private String uuid;

	public static final String ATTRIBUTE_dynControlAttrList = "dynControlAttrList";
	private String dynControlAttrList;

	public static final String ATTRIBUTE_dynAttrCnt = "dynAttrCnt";
	private Long dynAttrCnt;

	public static final String ATTRIBUTE_dynAttrCsDescInd = "dynAttrCsDescInd";
	/**
	 * This is the only scalar column the multi-argument constructor does not take, so it stays
	 * null until setDynAttrCsDescInd is called.
	 */
	private Long dynAttrCsDescInd;

	// Relationships
	public static final String ATTRIBUTE_bpubCmRepLinkrels = "bpubCmRepLinkrels";
	/**
	 * Both relationship sets start empty, so a default-constructed object never returns null from
	 * their getters unless a caller stores null.
	 */
	private Set<BpubCmRepLinkrel> bpubCmRepLinkrels = new HashSet<BpubCmRepLinkrel>(0);

	public static final String ATTRIBUTE_bpubXmlAttrs = "bpubXmlAttrs";
	private Set<BpubXmlAttr> bpubXmlAttrs = new HashSet<BpubXmlAttr>(0);

	/** default constructor */
	public BpubContextMapRep() {
	}

	/** constructor with attributes of table except id */
	public BpubContextMapRep(BmasterRepository bmasterRepository,
							BformatAttr bformatAttr,
							BpubContext bpubContext,
							BlinkRelationship blinkRelationship,
							Long imageMaxCount, String shortName,
							Long dynAssocId, Long splitFileInd,
							String uuid, String dynControlAttrList,
							Long dynAttrCnt,
							Set<BpubCmRepLinkrel> bpubCmRepLinkrels,
							Set<BpubXmlAttr> bpubXmlAttrs) {

		this.bmasterRepository = bmasterRepository;
		this.bformatAttr = bformatAttr;
		this.bpubContext = bpubContext;
		this.blinkRelationship = blinkRelationship;
		this.imageMaxCount = imageMaxCount;
		this.shortName = shortName;
		this.dynAssocId = dynAssocId;
		this.splitFileInd = splitFileInd;
		this.uuid = uuid;
		this.dynControlAttrList = dynControlAttrList;
		this.dynAttrCnt = dynAttrCnt;
		this.bpubCmRepLinkrels = bpubCmRepLinkrels;
		// Both sets are kept by reference, not copied, so later changes the caller makes to them
		// show up here, and null arguments replace the empty defaults.
		this.bpubXmlAttrs = bpubXmlAttrs;
	}

	public Long getPubContextMapRepId() {
		return this.pubContextMapRepId;
	}

	public void setPubContextMapRepId(Long pubContextMapRepId) {
		this.pubContextMapRepId = pubContextMapRepId;
	}

	public String toString() {
		return new ToStringBuilder(this)
				.append("pubContextMapRepId", getPubContextMapRepId())
				.toString();
	}

	/**
	 * Only the ids are compared; a null argument or another type gives false, and two objects with
	 * unassigned ids count as key-equal, because EqualsBuilder treats two null references as
	 * equal.
	 */
	public boolean keyEquals(Object other) {

		if (!(other instanceof BpubContextMapRep)) return false;
		BpubContextMapRep castOther = (BpubContextMapRep)other;
		return new EqualsBuilder().append(getPubContextMapRepId(),
		                                  castOther.getPubContextMapRepId()).isEquals();
	}

	/**
	 * The hash depends only on the id and changes when the id is assigned, so set the id before
	 * storing the object in a hash-based collection.
	 */
	public int hashCode() {
		return new HashCodeBuilder().append(getPubContextMapRepId()).toHashCode();
	}


	public String getEntityName() {
		return this.ENTITY_NAME;
	}

	public long getPrimaryKeyValue() {
	
		// A missing id becomes 0, so callers cannot use this value to tell an unsaved object from
		// one whose id is 0.
		return (this.pubContextMapRepId!=null) ? this.pubContextMapRepId.longValue() : 0;
	}

	public String getUUIDValue(){
	
		return this.uuid;
	}

	public String getPrimaryKeyName() {
		return this.PRIMARY_KEY_COLUMN;
	}
	/**
	 * Converts the key name to upper-case underscore form: "pubContextMapRepId" gives
	 * "PUB_CONTEXT_MAP_REP_ID". Each later upper-case letter (C, M, R, I) gets an underscore
	 * before it, and each lower-case letter is upper-cased.
	 */
	public String getSQLPrimaryKeyName() {
		String retString = "";
		String priKeyCol = PRIMARY_KEY_COLUMN;
		for (int index = 0; index < priKeyCol.length(); index++) {
			char chr = priKeyCol.charAt(index);
			Character c = new Character(chr);
			if (index == 0) {
				retString += c.toString().toUpperCase();
			}
			else if (Character.isLowerCase(chr)) {
				retString += c.toString().toUpperCase();
			}
			else if (Character.isUpperCase(chr)) {
				// Only upper-case letters after the first character get an underscore. Later
				// characters that are neither lower nor upper case match no branch and are dropped
				// from the result.
				retString += "_" + c.toString().toUpperCase();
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

	public BpubContext getBpubContext() {
		return this.bpubContext;
	}

	public void setBpubContext(BpubContext bpubContext) {
		this.bpubContext = bpubContext;
	}

	public BlinkRelationship getBlinkRelationship() {
		return this.blinkRelationship;
	}

	public void setBlinkRelationship(BlinkRelationship blinkRelationship) {
		this.blinkRelationship = blinkRelationship;
	}

	public Long getImageMaxCount() {
		return this.imageMaxCount;
	}

	public void setImageMaxCount(Long imageMaxCount) {
		this.imageMaxCount = imageMaxCount;
	}

	public String getShortName() {
		return this.shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public Long getDynAssocId() {
		return this.dynAssocId;
	}

	public void setDynAssocId(Long dynAssocId) {
		this.dynAssocId = dynAssocId;
	}

	public Long getSplitFileInd() {
		return this.splitFileInd;
	}

	public void setSplitFileInd(Long splitFileInd) {
		this.splitFileInd = splitFileInd;
	}

	public String getUuid() {
		return this.uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getDynControlAttrList() {
		return this.dynControlAttrList;
	}

	public void setDynControlAttrList(String dynControlAttrList) {
		this.dynControlAttrList = dynControlAttrList;
	}

	public Long getDynAttrCnt() {
		return this.dynAttrCnt;
	}

	public void setDynAttrCnt(Long dynAttrCnt) {
		this.dynAttrCnt = dynAttrCnt;
	}

	public Long getDynAttrCsDescInd() {
		return this.dynAttrCsDescInd;
	}

	public void setDynAttrCsDescInd(Long dynAttrCsDescInd) {
		this.dynAttrCsDescInd = dynAttrCsDescInd;
	}

	/**
	 * Returns the live set, so callers that change it change this object's relationship with no
	 * copy in between.
	 */
	public Set<BpubCmRepLinkrel> getBpubCmRepLinkrels() {
		return this.bpubCmRepLinkrels;
	}

	public void setBpubCmRepLinkrels(Set<BpubCmRepLinkrel> bpubCmRepLinkrels) {
		this.bpubCmRepLinkrels = bpubCmRepLinkrels;
	}

	/**
	 * Also returns the stored set itself, with the same effect on changes.
	 */
	public Set<BpubXmlAttr> getBpubXmlAttrs() {
		return this.bpubXmlAttrs;
	}

	public void setBpubXmlAttrs(Set<BpubXmlAttr> bpubXmlAttrs) {
		this.bpubXmlAttrs = bpubXmlAttrs;
	}

}
