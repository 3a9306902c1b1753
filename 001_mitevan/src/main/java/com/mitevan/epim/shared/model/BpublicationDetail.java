/*
 * Holds one persistent record that ties a Bpublication to a repository, item and node, with five
 * string fields pk1 to pk5 and a node value, identified by a nullable Long id. Equality, hashing,
 * printing and the primary key value all read that id alone. PRIMARY_KEY_COLUMN feeds
 * getPrimaryKeyName, which returns it unchanged, and getSQLPrimaryKeyName, which rewrites its
 * camel case as an upper-case, underscore-separated name.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * BpublicationDetail entity.
 */

public class BpublicationDetail extends BaseValueObject implements java.io.Serializable {

	// Entity Name
	public static final String ENTITY_NAME = "BpublicationDetail";
	// Attributes
	public static final String ATTRIBUTE_publicationDetailId = "publicationDetailId";
	/**
	 * Same text as ATTRIBUTE_publicationDetailId, and both primary key name methods read it, so
	 * renaming it changes both of their results.
	 */
	public static final String PRIMARY_KEY_COLUMN = "publicationDetailId";
	/**
	 * Neither constructor sets this, so it stays null until setPublicationDetailId is called.
	 */
	private Long publicationDetailId;
	public static final String ATTRIBUTE_bpublication = "bpublication";
	private Bpublication bpublication;
	public static final String ATTRIBUTE_repositoryId = "repositoryId";
	private Long repositoryId;
	public static final String ATTRIBUTE_repositoryName = "repositoryName";
	private String repositoryName;
	public static final String ATTRIBUTE_itemId = "itemId";
	private Long itemId;
	public static final String ATTRIBUTE_pk1 = "pk1";
	private String pk1;
	public static final String ATTRIBUTE_pk2 = "pk2";
	private String pk2;
	public static final String ATTRIBUTE_pk3 = "pk3";
	private String pk3;
	public static final String ATTRIBUTE_pk4 = "pk4";
	private String pk4;
	public static final String ATTRIBUTE_pk5 = "pk5";
	private String pk5;
	public static final String ATTRIBUTE_nodeId = "nodeId";
	private Long nodeId;
	public static final String ATTRIBUTE_nodeValue = "nodeValue";
	private String nodeValue;
	

	/** default constructor */
	public BpublicationDetail() {
	}

	/** full constructor */
	public BpublicationDetail(Bpublication bpublication, Long repositoryId, String repositoryName, Long itemId, String pk1, String pk2, String pk3, String pk4, String pk5, Long nodeId, String nodeValue) {
		this.bpublication = bpublication;
		this.repositoryId = repositoryId;
		this.repositoryName = repositoryName;
		this.itemId = itemId;
		this.pk1 = pk1;
		this.pk2 = pk2;
		this.pk3 = pk3;
		this.pk4 = pk4;
		this.pk5 = pk5;
		this.nodeId = nodeId;
		this.nodeValue = nodeValue;
	}

	// Property accessors
	public Long getPublicationDetailId() {
		return this.publicationDetailId;
	}

	public void setPublicationDetailId(Long publicationDetailId) {
		this.publicationDetailId = publicationDetailId;
	}

	public String toString() {
		// Only the id is printed, so records that differ in every other field print alike.
		return new ToStringBuilder(this).append("publicationDetailId", getPublicationDetailId()).toString();
	}

	public boolean keyEquals(Object other) {
		// Null, and any object that is not a BpublicationDetail, returns false even when that
		// object's id has the same value.
		if (!(other instanceof BpublicationDetail)) {
			return false;
		}
		BpublicationDetail castOther = (BpublicationDetail) other;
		// EqualsBuilder treats two null ids as equal, so two records that both lack an id match
		// here.
		return new EqualsBuilder().append(this.getPublicationDetailId(), castOther.getPublicationDetailId()).isEquals();
	}

	public int hashCode() {
		// Uses the id alone, which matches keyEquals: records with equal ids get equal hashes.
		// Changing the id while the object sits in a hash-based collection changes its hash.
		return new HashCodeBuilder().append(getPublicationDetailId()).toHashCode();
	}

	public String getEntityName() {
		return ENTITY_NAME;
	}

	public long getPrimaryKeyValue() {
		// A null id maps to 0L, so a caller cannot tell a record without an id from one whose id
		// is 0.
		if (publicationDetailId != null) {
			return publicationDetailId.longValue();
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
		// Builds the name one character at a time. The first character is upper-cased, later
		// lower-case letters are upper-cased, and each later upper-case letter gets an underscore
		// in front. For example, "publicationDetailId" becomes "PUBLICATION_DETAIL_ID".
		String retString = "";
		String priKeyCol = PRIMARY_KEY_COLUMN;
		for (int index = 0; index < priKeyCol.length(); index++) {
			char chr = priKeyCol.charAt(index);
			Character c = new Character(chr);
			if (index == 0) {
				retString += c.toString().toUpperCase();
			} else {
				// A character that is neither lower nor upper case, such as a digit or '_',
				// matches neither branch and is dropped from the result.
				if (Character.isLowerCase(chr)) {
					retString += c.toString().toUpperCase();
				} else if (Character.isUpperCase(chr)) {
					retString += "_" + c.toString().toUpperCase();
				}
			}
		}
		return retString;
	}

	public Bpublication getBpublication() {
		return this.bpublication;
	}

	public void setBpublication(Bpublication bpublication) {
		this.bpublication = bpublication;
	}

	public Long getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(Long repositoryId) {
		this.repositoryId = repositoryId;
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	public Long getItemId() {
		return itemId;
	}

	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}

	public String getPk1() {
		return pk1;
	}

	public void setPk1(String pk1) {
		this.pk1 = pk1;
	}

	public String getPk2() {
		return pk2;
	}

	public void setPk2(String pk2) {
		this.pk2 = pk2;
	}

	public String getPk3() {
		return pk3;
	}

	public void setPk3(String pk3) {
		this.pk3 = pk3;
	}

	public String getPk4() {
		return pk4;
	}

	public void setPk4(String pk4) {
		this.pk4 = pk4;
	}

	public String getPk5() {
		return pk5;
	}

	public void setPk5(String pk5) {
		this.pk5 = pk5;
	}

	public Long getNodeId() {
		return nodeId;
	}

	public void setNodeId(Long nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeValue() {
		return nodeValue;
	}

	public void setNodeValue(String nodeValue) {
		this.nodeValue = nodeValue;
	}

}
