package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A POJO BworkItemVersionItem extends BaseValueObject.
 */
public class BworkItemVersionItem extends BaseValueObject implements Serializable
{

  /**
   * The name associated with this Entity
   */
    public static final String ENTITY_NAME = "BworkItemVersionItem";
   /**
   * The Java name by which the Primary Key member is to be known.
   */
  public static final String ATTRIBUTE_workItemVersionItemId = "workItemVersionItemId";
  /**
   * The Database column name by which the Primary Key member is to be known, if present.
   */
  public static final String PRIMARY_KEY_COLUMN = "workItemVersionItemId";

  private Long workItemVersionItemId;
  /**
   * The Java name by which the member is to be known.
   */
  public static final String ATTRIBUTE_bworkItemVersion = "bworkItemVersion";
  
  /**
   * Parent version, stored in column WORK_ITEM_VERSION_ID (SQL_ATTRIBUTE_workItemVersionId).
   * Setting it does not add this item to the parent's bworkItemVersionItems set, so the caller
   * must keep both sides in step.
   */
  private BworkItemVersion bworkItemVersion;
  
  
  
  /**
   * The Java name by which the member is to be known.
   */
  public static final String ATTRIBUTE_itemId = "itemId";
  
  private Long itemId;
  /**
   * The Java name by which the member is to be known.
   */
  public static final String ATTRIBUTE_status = "status";
  
  private Integer status;
  /**
   * The name by which an Entity is known in the Data Base to host the data for this class.
   */
  public static final String SQL_ENTITY_NAME = "B_WORK_ITEM_VERSION_ITEM";
  /**
   * The name by which the Primary Key member is known to the Data Base.
   */
  public static final String SQL_ATTRIBUTE_workItemVersionItemId = "WORK_ITEM_VERSION_ITEM_ID";
  /**
   * The name by which the member is known to the Data Base.
   */
  public static final String SQL_ATTRIBUTE_workItemVersionId = "WORK_ITEM_VERSION_ID";
  /**
   * The name by which the member is known to the Data Base.
   */
  public static final String SQL_ATTRIBUTE_itemId = "ITEM_ID";
  /**
   * The name by which the member is known to the Data Base.
   */
  public static final String SQL_ATTRIBUTE_status = "STATUS";


  public BworkItemVersionItem()
  {
  }

  /**
   * Stores every argument as given. The parent version is not told about this item.
   */
  public BworkItemVersionItem(
    Long workItemVersionItemIdValue,
    BworkItemVersion bworkItemVersionValue,
    Long itemIdValue,
    Integer statusValue)
  {
     this.workItemVersionItemId = workItemVersionItemIdValue;
    this.bworkItemVersion = bworkItemVersionValue;
    this.itemId = itemIdValue;
    this.status = statusValue;
  }

  public Long getWorkItemVersionItemId() {
    return this.workItemVersionItemId;
  }

  public void setWorkItemVersionItemId(Long value) {
    this.workItemVersionItemId = value;
  }

  /** Returns a readable string representation of the entity.
   * Only the primary key value is printed.
   * @return A String representation of the members of the bean.
   */
  public String toString() {
    // Prints only the key, so toString never reaches the parent version or its item set.
    return new ToStringBuilder(this)
            .append(ATTRIBUTE_workItemVersionItemId, getWorkItemVersionItemId())
            .toString();
  }
    
  /** Returns true if both objects are BworkItemVersionItem and the entity primary key member values are equal.
   * @param obj
   * @return true if the object is BworkItemVersionItem and both entity primary key members are equal; false otherwise.
   */
  public boolean keyEquals (Object obj)
  {
    // Subclasses pass this check too. Two items whose keys are both null count as equal under
    // EqualsBuilder.
    if (!(obj instanceof BworkItemVersionItem)) 
      return false;
    BworkItemVersionItem castOther = (BworkItemVersionItem) obj;
    return new EqualsBuilder()
      .append(this.getWorkItemVersionItemId(), castOther.getWorkItemVersionItemId())
      .isEquals();
  }

  /** Generates a hashCode that uses the entity primary key to generate its result.
   * @return The integer value of the entity's hash code.
   */
  public int hashCode() {
    // The hash depends on the key alone. Do not change the key while the item sits in a hashed
    // collection such as its parent's item set. All unsaved items share one hash.
    return new HashCodeBuilder()
      .append(this.getWorkItemVersionItemId())
      .toHashCode();
  }

   public String getEntityName() {
      return ENTITY_NAME;
   }
 /**
   * Used to obtain the value of the primary key member attribute <code>workItemVersionItemId</code>.
   * @return the primary key value, or 0 when it has not been assigned yet.
   */
  public long getPrimaryKeyValue()
  {
    // A null key yields 0 instead of failing on unboxing.
    return (workItemVersionItemId != null) ? workItemVersionItemId : 0;
  }
  /**
   * @see BaseValueObject#getUUIDValue
   */
  public String getUUIDValue()
  {
    return this.uuid;
  }
  /**
   * Like the getPrimaryKeyValue method, this function provides a means of inquiring of the object its primary member attribute as a String.
   * @return the name of the primary key member attribute being used.
   */
  public String getPrimaryKeyName()
  {
	  return ATTRIBUTE_workItemVersionItemId;
  }
  /**
   * This function provides the name by which the Primary key member of this object can be found by name in the database,
   * derived from the camel-case key name as upper case with underscores before each inner capital.
   * @return the name of the primary key member attribute being used in the data base.
   */
  public String getSQLPrimaryKeyName()
  {
	String retString = "";
	String priKeyCol = PRIMARY_KEY_COLUMN;
    // Example: "workItemVersionItemId" becomes "WORK_ITEM_VERSION_ITEM_ID", which matches
    // SQL_ATTRIBUTE_workItemVersionItemId.
    for (int index = 0; index < priKeyCol.length(); index++) {
        char chr = priKeyCol.charAt(index);
        Character c = new Character(chr);
        if (index == 0) {
           retString += c.toString().toUpperCase();
        } else {
           // Characters that are neither lower- nor upper-case are dropped from the result.
           if (Character.isLowerCase(chr)) { 
              retString += c.toString().toUpperCase();
           } else if (Character.isUpperCase(chr)) {
              retString += "_" + c.toString().toUpperCase();
           }
        }
    }  	  
    return retString;
  }

  public BworkItemVersion getBworkItemVersion()
  {
    return this.bworkItemVersion;
  }

  public void setBworkItemVersion(BworkItemVersion value)
  {
    this.bworkItemVersion = value;
  }

  public Long getItemId()
  {
    return this.itemId;
  }

  public void setItemId(Long value)
  {
    this.itemId = value;
  }

  public Integer getStatus()
  {
    return this.status;
  }

  public void setStatus(Integer value)
  {
    this.status = value;
  }

}
