package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Persistent value object for one work item row. Key comparison and hashing use workItemId alone.
 * Unlike the view classes, this class also carries its SQL table and column names as constants.
 */
public class BworkItem extends BaseValueObject implements Serializable {

	public static final String ENTITY_NAME = "BworkItem";

	/**
	 * primary key application attribute
	 */
	public static final String ATTRIBUTE_workItemId = "workItemId";

	private Long workItemId;

	    public static final String ATTRIBUTE_processId = "processId";
	    
	    private Long processId;
	    
	    public static final String ATTRIBUTE_processName = "processName";
	    
	    private String processName;
	    
	    public static final String ATTRIBUTE_repositoryId = "repositoryId";
	    
	    private Long repositoryId;
	    
	    public static final String ATTRIBUTE_savedSetId = "savedSetId";
	    
	    private Long savedSetId;
	    
	    public static final String ATTRIBUTE_status = "status";
	    
	    /**
	     * Held as Integer, unlike the Long ids, so code that copies it to or from the id fields
	     * must convert.
	     */
	    private Integer status;
	    
	    public static final String ATTRIBUTE_bworkItemVersions = "bworkItemVersions";
	    
	    /**
	     * Starts empty rather than null, but the full constructor or setBworkItemVersions can
	     * replace it with null.
	     */
	    private Set<BworkItemVersion> bworkItemVersions = new HashSet<BworkItemVersion>();

	public static final String PRIMARY_KEY_COLUMN = "workItemId";


	    /**
	     * default constructor
	     */
	    public BworkItem() {
	    }

	    /**
	     * constructor with all one-to-one, many-to-one, required, & one-to-many
	     * attributes
	     */
	    public BworkItem(Long workItemId, Long processId,String processName, Long repositoryId, 
			Long savedSetId,  Integer status, 
			Set<BworkItemVersion> bworkItemVersions) {

		    // Unlike the view constructors, this one sets the key as well.
		    this.workItemId = workItemId;
		    this.processId = processId;
		    this.processName = processName;
		    this.repositoryId = repositoryId;
		    this.savedSetId = savedSetId;
		    this.status = status;
		    this.bworkItemVersions = bworkItemVersions;
		}

		/**
		 * Return the value associated with the column: WORK_ITEM_ID
		 */
		public Long getWorkItemId() {
			return this.workItemId;
		}

		/**
		 * Set the value related to the column: WORK_ITEM_ID
		 * 
		 * @param workItemId
		 *            the WORK_ITEM_ID value 2b stored
		 */
		public void setWorkItemId(Long workItemId) {
			this.workItemId = workItemId;
		}

		@Override
		public String toString() {
			// Prints only the key, under the label itemWorkItemStatusId, so log searches must use
			// that label rather than workItemId.
			return new ToStringBuilder(this).append("itemWorkItemStatusId",
					getWorkItemId()).toString();
		}

		/**
		 * Compares by workItemId only. Two items without an id count as equal, and a non-BworkItem
		 * or null gives false.
		 */
		public boolean keyEquals(Object other) {
			if (!(other instanceof BworkItem)) {
				return false;
			}
			BworkItem castOther = (BworkItem) other;
			return new EqualsBuilder().append(this.getWorkItemId(),
					castOther.getWorkItemId()).isEquals();
		}

		@Override
		public int hashCode() {
			// Hashes workItemId alone. Changing it while the item is in a hash-based set leaves
			// the item under its old hash.
			return new HashCodeBuilder().append(getWorkItemId()).toHashCode();
		}

		@Override
		public String getEntityName() {
			return ENTITY_NAME;
		}

		@Override
		public long getPrimaryKeyValue() {

			// A missing id is reported as 0, the same as a real id of 0.
			if (workItemId != null)
				return workItemId.longValue();

			return 0;
		}

		@Override
		public String getUUIDValue() {
			return uuid;
		}

		@Override
		public String getPrimaryKeyName() {
			return PRIMARY_KEY_COLUMN;
		}

		@Override
		public String getSQLPrimaryKeyName() {
			String retString = "";

			String priKeyCol = PRIMARY_KEY_COLUMN;
			// Derives "WORK_ITEM_ID" from "workItemId", the same text as SQL_ATTRIBUTE_workItemId.
			// Renaming the key field means updating both.
			for (int index = 0; index < priKeyCol.length(); index++) {
				char chr = priKeyCol.charAt(index);
				Character c = new Character(chr);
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
		
		  /**
	     * Return the value associated with the column: PROCESS_ID
	     */   
	    public Long getProcessId() {
	        return this.processId;
	    }   
	    
	    /**
	     * Set the value related to the column: PROCESS_ID
	     * @param processId the PROCESS_ID value 2b stored 
	     */   
	    public void setProcessId(Long processId) {
	        this.processId = processId;
	    }   
	    
	    
	    /**
	     * Return the value associated with the column: PROCESS_NAME
	     */   
	    public String getProcessName() {
	        return this.processName;
	    }   
	    
	    /**
	     * Set the value related to the column: PROCESS_NAME
	     * @param processName the PROCESS_NAME value 2b stored 
	     */   
	    public void setProcessName(String processName) {
	        this.processName = processName;
	    }   
	    
	    /**
	     * Return the value associated with the column: REPOSITORY_ID
	     */   
	    public Long getRepositoryId() {
	        return this.repositoryId;
	    }   
	    
	    /**
	     * Set the value related to the column: REPOSITORY_ID
	     * @param repositoryId the REPOSITORY_ID value 2b stored 
	     */   
	    public void setRepositoryId(Long repositoryId) {
	        this.repositoryId = repositoryId;
	    }   
	    
	    
	    /**
	     * Return the value associated with the column: SAVED_SET_ID
	     */   
	    public Long getSavedSetId() {
	        return this.savedSetId;
	    }   
	    
	    /**
	     * Set the value related to the column: SAVED_SET_ID
	     * @param savedSetId the SAVED_SET_ID value 2b stored 
	     */   
	    public void setSavedSetId(Long savedSetId) {
	        this.savedSetId = savedSetId;
	    }   
	    
	    
	    /**
	     * Return the value associated with the column: STATUS
	     */   
	    public Integer getStatus() {
	        return this.status;
	    }   
	    
	    /**
	     * Set the value related to the column: STATUS
	     * @param status the STATUS value 2b stored 
	     */   
	    public void setStatus(Integer status) {
	        this.status = status;
	    }   
	    
	    
	    /**
	     * Return the value associated with the column: bworkItemVersions
	     */   
	    public Set<BworkItemVersion> getBworkItemVersions() {
	        return this.bworkItemVersions;
	    }   
	    
	    /**
	     * Set the value related to the column: bworkItemVersions
	     * @param bworkItemVersions the bworkItemVersions value 2b stored 
	     */   
	    public void setBworkItemVersions(Set<BworkItemVersion> bworkItemVersions) {
	        this.bworkItemVersions = bworkItemVersions;
	    }   
	    
	    
	    /* SQL table and column names */
	    public static final String SQL_ENTITY_NAME = "B_WORK_ITEM";
	    
	    /**
	     * Must equal what getSQLPrimaryKeyName derives from PRIMARY_KEY_COLUMN, because the two
	     * name the same column.
	     */
	    public static final String SQL_ATTRIBUTE_workItemId = "WORK_ITEM_ID";

	    public static final String SQL_ATTRIBUTE_processId = "PROCESS_ID";

	    public static final String SQL_ATTRIBUTE_processName = "PROCESS_NAME";
	    
	    public static final String SQL_ATTRIBUTE_repositoryId = "REPOSITORY_ID";


	    public static final String SQL_ATTRIBUTE_savedSetId = "SAVED_SET_ID";

	    public static final String SQL_ATTRIBUTE_status = "STATUS";

}
