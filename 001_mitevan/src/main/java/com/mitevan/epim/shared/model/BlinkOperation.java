/*
 * Holds one operation attached to a BlinkRelationship and a BlinkChildRepository, with a name, a
 * Long operationInd and a display name and icon, keyed by a Long id. The full constructor sets
 * every field except the id, which must be assigned with setLinkOperationId afterwards. keyEquals,
 * hashCode, toString and getPrimaryKeyValue each read only that id, so two operations count as the
 * same exactly when their ids match. The string constants name each attribute, and
 * getSQLPrimaryKeyName derives the key's column name from PRIMARY_KEY_COLUMN.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BlinkOperation extends BaseValueObject implements Serializable {

  // Identifying the entity
  public static final String ENTITY_NAME = "BlinkOperation";

  /**
   * Spelled like the linkOperationId field; getPrimaryKeyName returns this constant rather than
   * PRIMARY_KEY_COLUMN, though both hold the same text.
   */
  public static final String ATTRIBUTE_linkOperationId = "linkOperationId";  

  // Primary key
  public static final String PRIMARY_KEY_COLUMN = "linkOperationId";
  /**
   * Left null by both constructors, so a freshly built operation has no key until the setter is
   * called.
   */
  private Long linkOperationId;  
  
  // Fields
  public static final String ATTRIBUTE_blinkChildRepository = "blinkChildRepository";
  private BlinkChildRepository blinkChildRepository;
  public static final String ATTRIBUTE_blinkRelationship = "blinkRelationship";
  private BlinkRelationship blinkRelationship;
  public static final String ATTRIBUTE_operationName = "operationName";
  private String operationName;
  public static final String ATTRIBUTE_operationInd = "operationInd";
  private Long operationInd;
  public static final String ATTRIBUTE_operationDisplayName = "operationDisplayName";
  private String operationDisplayName;
  public static final String ATTRIBUTE_operationDisplayIcon = "operationDisplayIcon";
  private String operationDisplayIcon;
  
  /** default constructor */
  public BlinkOperation() {
  }

  /** full constructor */
  public BlinkOperation(BlinkChildRepository blinkChildRepository, BlinkRelationship blinkRelationship, String operationName, Long operationInd, String operationDisplayName, String operationDisplayIcon) {
    // Stores the arguments as given, with no null or blank checks, so any of these fields may end
    // up null.
    this.blinkChildRepository = blinkChildRepository;
    this.blinkRelationship = blinkRelationship;
    this.operationName = operationName;
    this.operationInd = operationInd;
    this.operationDisplayName = operationDisplayName;
    this.operationDisplayIcon = operationDisplayIcon;
  }

  public Long getLinkOperationId() {
    return this.linkOperationId;
  }

  public void setLinkOperationId(Long linkOperationId) {
    this.linkOperationId = linkOperationId;
  }

  public String toString() {
     return new ToStringBuilder(this)
        .append("linkOperationId", getLinkOperationId())
        .toString();
  }

  /**
   * Compares ids only; display fields and links are ignored. Because EqualsBuilder treats two null
   * ids as equal, any two operations not yet given an id match each other, while a null or
   * non-BlinkOperation argument returns false.
   */
  public boolean keyEquals(Object other) {
    if ( !(other instanceof BlinkOperation) ) return false;
    BlinkOperation castOther = (BlinkOperation) other;
    return new EqualsBuilder()
             .append(this.getLinkOperationId(), castOther.getLinkOperationId())
              .isEquals();
  }  
  
  /**
   * Uses the same single value as keyEquals so matching operations hash alike; reassigning the id
   * while the object sits in a hashed collection moves its bucket.
   */
  public int hashCode() {
    return new HashCodeBuilder()
        .append(getLinkOperationId())
        .toHashCode();
  }

  public String getEntityName() { 
    return ENTITY_NAME;
  }
  
  public long getPrimaryKeyValue() { 

    // Falls back to 0 for a null id, which is indistinguishable from a real id of 0.
    if (this.linkOperationId != null) {
      return this.linkOperationId.longValue();
    }
    return 0;
  }
  
  /**
   * Returns the uuid field inherited from BaseValueObject; this class never sets it.
   */
  public String getUUIDValue() {
    return this.uuid;
  }
  
  public String getPrimaryKeyName() {
    
    return BlinkOperation.ATTRIBUTE_linkOperationId;
  }
  
  public String getSQLPrimaryKeyName() {
    
    // For "linkOperationId" the loop upper-cases "link", then puts "_" before 'O' and 'I',
    // yielding "LINK_OPERATION_ID".
    String retString = "";
    String priKeyCol = BlinkOperation.PRIMARY_KEY_COLUMN;
     
    for (int index = 0; index < priKeyCol.length();index++ ) {
      char chr = priKeyCol.charAt(index);
      Character c = new Character(chr );
      
      // Index 0 is upper-cased unconditionally, so a key starting with a capital still gets no
      // leading underscore.
      if (index == 0) {
        retString = retString + c.toString().toUpperCase();
      } else if (Character.isLowerCase(chr)) {
        retString = retString + c.toString().toUpperCase();
      } else if (Character.isUpperCase(chr)) {
        retString = retString + "_" + c.toString().toUpperCase();
      }
    }
    
    return retString;
  }
  

  
  public BlinkChildRepository getBlinkChildRepository() {
    return this.blinkChildRepository;
  }
  
  public void setBlinkChildRepository(BlinkChildRepository blinkChildRepository) {
    this.blinkChildRepository = blinkChildRepository;
  }
  public BlinkRelationship getBlinkRelationship() {
    return this.blinkRelationship;
  }
  
  public void setBlinkRelationship(BlinkRelationship blinkRelationship) {
    this.blinkRelationship = blinkRelationship;
  }
  public String getOperationName() {
    return this.operationName;
  }
  
  public void setOperationName(String operationName) {
    this.operationName = operationName;
  }
  public Long getOperationInd() {
    return this.operationInd;
  }
  
  public void setOperationInd(Long operationInd) {
    this.operationInd = operationInd;
  }
  public String getOperationDisplayName() {
    return this.operationDisplayName;
  }
  
  public void setOperationDisplayName(String operationDisplayName) {
    this.operationDisplayName = operationDisplayName;
  }
  public String getOperationDisplayIcon() {
    return this.operationDisplayIcon;
  }
  
  public void setOperationDisplayIcon(String operationDisplayIcon) {
    this.operationDisplayIcon = operationDisplayIcon;
  }
  
}
