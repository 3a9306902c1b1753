package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A POJO BworkItemVersion extends BaseValueObject.
 */
public class BworkItemVersion extends BaseValueObject implements Serializable {

  /**
   * The name associated with this Entity
   */
  public static final String ENTITY_NAME = "BworkItemVersion";
  /**
   * The Java name by which the Primary Key member is to be known.
   */
  public static final String ATTRIBUTE_workItemVersionId = "workItemVersionId";
  /**
   * The Database column name by which the Primary Key member is to be known, if present.
   */
  public static final String PRIMARY_KEY_COLUMN = "workItemVersionId";
  
  /**
   * Primary key. It is null until assigned. getPrimaryKeyValue reports null as 0, and hashCode and
   * keyEquals treat null like any other value.
   */
  private Long workItemVersionId;
  
  /**
   * The Java name by which the member is to be known.
   */
  public static final String ATTRIBUTE_bworkItem = "bworkItem";
  
  /**
   * Owning work item. Its column is WORK_ITEM_ID (SQL_ATTRIBUTE_workItemId), so the Java and SQL
   * names of this member differ.
   */
  private BworkItem bworkItem;
  /**
   * The Java name by which the member is to be known.
   */
  public static final String ATTRIBUTE_status = "status";
  
  private Integer status;
  /**
   * The Java name by which the member is to be known.
   */
  public static final String ATTRIBUTE_processId = "processId";
  
  private Long processId;
  /**
   * The Java name by which the member is to be known.
   */
  public static final String ATTRIBUTE_activityId = "activityId";
  
  private Long activityId;
  /**
   * The Java name by which the member is to be known.
   */
  public static final String ATTRIBUTE_taskName = "taskName";
  
  private String taskName;
  /**
   * The Java name by which the member is to be known.
   */
  public static final String ATTRIBUTE_taskIcon = "taskIcon";
  
  private String taskIcon;
  /**
   * The Java name by which the member is to be known.
   */
  public static final String ATTRIBUTE_repositoryId = "repositoryId";
  
  private Long repositoryId;
  /**
   * The Java name by which the member is to be known.
   */
  public static final String ATTRIBUTE_savedSetId = "savedSetId";
  
  private Long savedSetId;
  /**
   * The Java name by which the member is to be known.
   */
  public static final String ATTRIBUTE_bworkItemVersionItems = "bworkItemVersionItems";
  
  /**
   * Starts as an empty set, so a version built with the no-argument constructor can be iterated at
   * once. The full constructor and the setter replace it with whatever is passed, null included.
   */
  private Set<BworkItemVersionItem> bworkItemVersionItems = new HashSet<BworkItemVersionItem>();
  /**
   * The name by which an Entity is known in the Data Base to host the data for this class.
   */
  public static final String SQL_ENTITY_NAME = "B_WORK_ITEM_VERSION";
  /**
   * The name by which the Primary Key member is known to the Data Base.
   */
  public static final String SQL_ATTRIBUTE_workItemVersionId = "WORK_ITEM_VERSION_ID";
  /**
   * The name by which the member is known to the Data Base.
   */
  public static final String SQL_ATTRIBUTE_workItemId = "WORK_ITEM_ID";
  /**
   * The name by which the member is known to the Data Base.
   */
  public static final String SQL_ATTRIBUTE_status = "STATUS";
  /**
   * The name by which the member is known to the Data Base.
   */
  public static final String SQL_ATTRIBUTE_processId = "PROCESS_ID";
  /**
   * The name by which the member is known to the Data Base.
   */
  public static final String SQL_ATTRIBUTE_activityId = "ACTIVITY_ID";
  /**
   * The name by which the member is known to the Data Base.
   */
  public static final String SQL_ATTRIBUTE_taskName = "TASK_NAME";
  /**
   * The name by which the member is known to the Data Base.
   */
  public static final String SQL_ATTRIBUTE_taskIcon = "TASK_ICON";
  /**
   * The name by which the member is known to the Data Base.
   */
  public static final String SQL_ATTRIBUTE_repositoryId = "REPOSITORY_ID";
  /**
   * The name by which the member is known to the Data Base.
   */
  public static final String SQL_ATTRIBUTE_savedSetId = "SAVED_SET_ID";

  public BworkItemVersion()
  {
  }

  /**
   * Stores every argument exactly as given. The item set is kept by reference, so later changes to
   * the caller's set show up here.
   */
  public BworkItemVersion(
    Long workItemVersionIdValue,
    BworkItem bworkItemValue,
    Integer statusValue,
    Long processIdValue,
    Long activityIdValue,
    String taskNameValue,
    String taskIconValue,
    Long repositoryIdValue,
    Long savedSetIdValue,
    Set<BworkItemVersionItem> bworkItemVersionItemsValue)
  {
     this.workItemVersionId = workItemVersionIdValue;
    this.bworkItem = bworkItemValue;
    this.status = statusValue;
    this.processId = processIdValue;
    this.activityId = activityIdValue;
    this.taskName = taskNameValue;
    this.taskIcon = taskIconValue;
    this.repositoryId = repositoryIdValue;
    this.savedSetId = savedSetIdValue;
    this.bworkItemVersionItems = bworkItemVersionItemsValue;
  }

  public Long getWorkItemVersionId() {
    return this.workItemVersionId;
  }

  public void setWorkItemVersionId(Long value) {
    this.workItemVersionId = value;
  }

  /** Returns a readable string representation of the entity.
   * Only the primary key value is printed.
   * @return A String representation of the members of the bean.
   */
  public String toString() {
    // Only the key is appended, so printing never walks into the owning work item or the item set.
    return new ToStringBuilder(this)
            .append("itemWorkItemStatusId", getWorkItemVersionId())
            .toString();
  }
    
  /** Returns true if both objects are BworkItemVersion and the entity primary key member values are equal.
   * @param obj
   * @return true if the object is BworkItemVersion and both entity primary key members are equal; false otherwise.
   */
  public boolean keyEquals (Object obj)
  {
    // Subclasses pass this check too. Two versions whose keys are both null count as equal,
    // because EqualsBuilder treats two nulls as equal.
    if (!(obj instanceof BworkItemVersion)) 
      return false;
    BworkItemVersion castOther = (BworkItemVersion) obj;
    return new EqualsBuilder()
      .append(this.getWorkItemVersionId(), castOther.getWorkItemVersionId())
      .isEquals();
  }

  /** Generates a hashCode that uses the entity primary key to generate its result.
   * @return The integer value of the entity's hash code.
   */
  public int hashCode() {
    // The hash depends on the key alone. Changing the key of an instance already held in a HashSet
    // or used as a HashMap key leaves it in the wrong bucket. All instances with a null key share
    // one hash.
    return new HashCodeBuilder()
      .append(this.getWorkItemVersionId())
      .toHashCode();
  }

   public String getEntityName() {
      return ENTITY_NAME;
   }
 /**
   * Used to obtain the value of the primary key member attribute <code>workItemVersionId</code>.
   * @return the primary key value, or 0 when it has not been assigned yet.
   */
  public long getPrimaryKeyValue()
  {
    // Unboxes only when the key is non-null, so an unsaved version yields 0 instead of a
    // NullPointerException.
    return (workItemVersionId != null) ? workItemVersionId : 0;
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
	  // Returns the Java attribute name, not the column name; getSQLPrimaryKeyName gives the
	  // column form.
	  return ATTRIBUTE_workItemVersionId;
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
    // Example: "workItemVersionId" becomes "WORK_ITEM_VERSION_ID", which matches
    // SQL_ATTRIBUTE_workItemVersionId.
    for (int index = 0; index < priKeyCol.length(); index++) {
        char chr = priKeyCol.charAt(index);
        Character c = new Character(chr);
        // The first character is upper-cased with no underscore, so a leading capital never
        // produces a leading underscore.
        if (index == 0) {
           retString += c.toString().toUpperCase();
        } else {
           // Characters that are neither lower- nor upper-case, such as digits or underscores,
           // match neither branch and are left out of the result.
           if (Character.isLowerCase(chr)) { 
              retString += c.toString().toUpperCase();
           } else if (Character.isUpperCase(chr)) {
              retString += "_" + c.toString().toUpperCase();
           }
        }
    }  	  
    return retString;
  }

  public BworkItem getBworkItem()
  {
    return this.bworkItem;
  }

  public void setBworkItem(BworkItem value)
  {
    this.bworkItem = value;
  }

  public Integer getStatus()
  {
    return this.status;
  }

  public void setStatus(Integer value)
  {
    this.status = value;
  }

  public Long getProcessId()
  {
    return this.processId;
  }

  public void setProcessId(Long value)
  {
    this.processId = value;
  }

  public Long getActivityId()
  {
    return this.activityId;
  }

  public void setActivityId(Long value)
  {
    this.activityId = value;
  }

  public String getTaskName()
  {
    return this.taskName;
  }

  public void setTaskName(String value)
  {
    this.taskName = value;
  }

  public String getTaskIcon()
  {
    return this.taskIcon;
  }

  public void setTaskIcon(String value)
  {
    this.taskIcon = value;
  }

  public Set<BworkItemVersionItem> getBworkItemVersionItems()
  {
	// Returns the live set, so adding or removing through it changes this version's items
	// directly.
	return this.bworkItemVersionItems;
  }

  public void setBworkItemVersionItems(Set<BworkItemVersionItem> value)
  {
    this.bworkItemVersionItems = value;
  }

  public Long getRepositoryId()
  {
    return this.repositoryId;
  }

  public void setRepositoryId(Long value)
  {
    this.repositoryId = value;
  }

  public Long getSavedSetId()
  {
    return this.savedSetId;
  }

  public void setSavedSetId(Long value)
  {
    this.savedSetId = value;
  }
    

}
