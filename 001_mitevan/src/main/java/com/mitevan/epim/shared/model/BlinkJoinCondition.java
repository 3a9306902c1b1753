/*
 * Holds one join condition: a parent and a child BformatAttr, the BlinkRelationship it belongs to
 * and a free-text joinValue, keyed by a Long id. The full constructor leaves the id null, so it
 * has to be assigned through setLinkJoinConditionId. Until then, keyEquals, hashCode, toString and
 * getPrimaryKeyValue see no key, since each of them reads only that id. The string constants give
 * the attribute names, and getSQLPrimaryKeyName turns PRIMARY_KEY_COLUMN into an upper-case,
 * underscore-separated column name.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BlinkJoinCondition extends BaseValueObject implements Serializable {

  // Identifying the entity
  public static final String ENTITY_NAME = "BlinkJoinCondition";

  /**
   * Each ATTRIBUTE_ constant is spelled exactly like its field, and getPrimaryKeyName returns this
   * one.
   */
  public static final String ATTRIBUTE_linkJoinConditionId = "linkJoinConditionId";  

  // Primary key
  public static final String PRIMARY_KEY_COLUMN = "linkJoinConditionId";
  /**
   * Stays null until setLinkJoinConditionId is called, because neither constructor assigns it.
   */
  private Long linkJoinConditionId;  
  
  // Fields
  public static final String ATTRIBUTE_bformatAttrByChildFormatAttrId = "bformatAttrByChildFormatAttrId";
  private BformatAttr bformatAttrByChildFormatAttrId;
  public static final String ATTRIBUTE_bformatAttrByParentFormatAttrId = "bformatAttrByParentFormatAttrId";
  private BformatAttr bformatAttrByParentFormatAttrId;
  public static final String ATTRIBUTE_blinkRelationship = "blinkRelationship";
  private BlinkRelationship blinkRelationship;
  public static final String ATTRIBUTE_joinValue = "joinValue"; 
  private String joinValue;  
  

  /** default constructor */
  public BlinkJoinCondition() {
  }

  /** full constructor */
  public BlinkJoinCondition(BformatAttr bformatAttrByChildFormatAttrId, BformatAttr bformatAttrByParentFormatAttrId, BlinkRelationship blinkRelationship, String joinValue) {
    this.bformatAttrByChildFormatAttrId = bformatAttrByChildFormatAttrId;
    this.bformatAttrByParentFormatAttrId = bformatAttrByParentFormatAttrId;
    this.blinkRelationship = blinkRelationship;
    this.joinValue = joinValue;
  }

  public Long getLinkJoinConditionId() {
    return this.linkJoinConditionId;
  }

  public void setLinkJoinConditionId(Long linkJoinConditionId) {
    this.linkJoinConditionId = linkJoinConditionId;
  }

  public String toString() {
     return new ToStringBuilder(this)
        .append("linkJoinConditionId", getLinkJoinConditionId())
        .toString();
  }

  /**
   * Only the id is compared, so two conditions with different attributes but the same id match.
   * EqualsBuilder treats two null ids as equal, so two unsaved instances also match, while a null
   * or foreign-typed argument fails the instanceof test and gives false.
   */
  public boolean keyEquals(Object other) {
    if ( !(other instanceof BlinkJoinCondition) ) return false;
    BlinkJoinCondition castOther = (BlinkJoinCondition) other;
    return new EqualsBuilder()
             .append(this.getLinkJoinConditionId(), castOther.getLinkJoinConditionId())
              .isEquals();
  }  
  
  /**
   * Built from the id alone so that objects matching under keyEquals get the same hash; changing
   * the id after insertion into a hash-based collection changes this value.
   */
  public int hashCode() {
    return new HashCodeBuilder()
        .append(getLinkJoinConditionId())
        .toHashCode();
  }

  public String getEntityName() { 
    return ENTITY_NAME;
  }
  
  public long getPrimaryKeyValue() { 

    // A null id is reported as 0, so an unsaved condition looks the same as one whose stored id is
    // 0.
    if (this.linkJoinConditionId != null) {
      return this.linkJoinConditionId.longValue();
    }
    return 0;
  }
  
  public String getUUIDValue() {
    return this.uuid;
  }
  
  public String getPrimaryKeyName() {
    
    return BlinkJoinCondition.ATTRIBUTE_linkJoinConditionId;
  }
  
  public String getSQLPrimaryKeyName() {
    
    // Traced on "linkJoinConditionId": 'l' becomes "L", each lower-case letter is upper-cased in
    // place, and each capital gets a leading "_", giving "LINK_JOIN_CONDITION_ID".
    String retString = "";
    String priKeyCol = BlinkJoinCondition.PRIMARY_KEY_COLUMN;
     
    for (int index = 0; index < priKeyCol.length();index++ ) {
      char chr = priKeyCol.charAt(index);
      Character c = new Character(chr );
      
      // The first character is upper-cased whatever its case and never gets an underscore before
      // it.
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
  

  
  public BformatAttr getBformatAttrByChildFormatAttrId() {
    return this.bformatAttrByChildFormatAttrId;
  }
  
  public void setBformatAttrByChildFormatAttrId(BformatAttr bformatAttrByChildFormatAttrId) {
    this.bformatAttrByChildFormatAttrId = bformatAttrByChildFormatAttrId;
  }
  public BformatAttr getBformatAttrByParentFormatAttrId() {
    return this.bformatAttrByParentFormatAttrId;
  }
  
  public void setBformatAttrByParentFormatAttrId(BformatAttr bformatAttrByParentFormatAttrId) {
    this.bformatAttrByParentFormatAttrId = bformatAttrByParentFormatAttrId;
  }
  public BlinkRelationship getBlinkRelationship() {
    return this.blinkRelationship;
  }
  
  public void setBlinkRelationship(BlinkRelationship blinkRelationship) {
    this.blinkRelationship = blinkRelationship;
  }  
  public String getJoinValue() {
    return this.joinValue;
  }
  
  public void setJoinValue(String joinValue) {
    this.joinValue = joinValue;
  }
}
