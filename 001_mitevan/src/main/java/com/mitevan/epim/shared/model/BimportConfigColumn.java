/*
 * Serializable, mutable value object for one column entry belonging to a BimportConfigDetail: it
 * links to that detail and to a BformatAttr and carries a source column name, default value,
 * alias, position, several Long flags and a language extension string. Only the Long
 * importConfigColumnId drives identity, and since no constructor assigns it, keyEquals, hashCode,
 * toString and getPrimaryKeyValue see a missing key until setImportConfigColumnId is called. The
 * static constants supply the entity and key names, from which getSQLPrimaryKeyName derives the
 * underscore column form.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BimportConfigColumn extends BaseValueObject implements Serializable {
    public final static String ENTITY_NAME = "BimportConfigColumn";
	public final static String ATTRIBUTE_importConfigColumnId = "importConfigColumnId"; 
	public final static String PRIMARY_KEY_COLUMN = "importConfigColumnId";
	private Long importConfigColumnId; 
	public final static String ATTRIBUTE_bimportConfigDetail = "bimportConfigDetail";
	private BimportConfigDetail bimportConfigDetail;
	public final static String ATTRIBUTE_bformatAttr = "bformatAttr";
	private BformatAttr bformatAttr;
	public final static String ATTRIBUTE_sourceColumnName = "sourceColumnName";
	private String sourceColumnName;
	public final static String ATTRIBUTE_defaultValue = "defaultValue";
	private String defaultValue;
	public final static String ATTRIBUTE_itemStateColumnId = "itemStateColumnId";
	private Long itemStateColumnId;
	public final static String ATTRIBUTE_alternatePkeyInd = "alternatePkeyInd";
	private Long alternatePkeyInd;
	public final static String ATTRIBUTE_overrideOptionInd = "overrideOptionInd";
	private Long overrideOptionInd;
	public final static String ATTRIBUTE_columnAlias = "columnAlias";
	private String columnAlias;
	public final static String ATTRIBUTE_columnPosition = "columnPosition";
	private Long columnPosition;
        	public final static String ATTRIBUTE_languageExt = "languageExt";
        	/**
        	 * Not covered by the full constructor, so it stays null unless setLanguageExt is
        	 * called.
        	 */
        	private String languageExt;
    public BimportConfigColumn() {
    	super();
    }
    
	/**
	 * Sets every field except importConfigColumnId and languageExt, which are both left null.
	 */
	public BimportConfigColumn(BimportConfigDetail bimportConfigDetail, BformatAttr bformatAttr, String sourceColumnName, String defaultValue, Long itemStateColumnId, Long alternatePkeyInd, Long overrideOptionInd, String columnAlias, Long columnPosition) {
    	super();
		this.bimportConfigDetail = bimportConfigDetail;
		this.bformatAttr = bformatAttr;
		this.sourceColumnName = sourceColumnName;
		this.defaultValue = defaultValue;
		this.itemStateColumnId = itemStateColumnId;
		this.alternatePkeyInd = alternatePkeyInd;
		this.overrideOptionInd = overrideOptionInd;
		this.columnAlias = columnAlias;
		this.columnPosition = columnPosition;
	}

	
	public Long getImportConfigColumnId() {
		return this.importConfigColumnId; 
	}

	public void setImportConfigColumnId(Long importConfigColumnId) {
		this.importConfigColumnId = importConfigColumnId;
    }

    /**
     * Prints only the id, so columns that differ in other fields print the same.
     */
    public String toString() {
		return new ToStringBuilder(this)
				.append("importConfigColumnId", getImportConfigColumnId())
			.toString();
    }

	/**
	 * Matches only on importConfigColumnId; two columns with null ids are key-equal, and a null or
	 * non-BimportConfigColumn argument gives false.
	 */
	public boolean keyEquals(Object other) {
		if ( !(other instanceof BimportConfigColumn) ) return false;
		BimportConfigColumn castOther = (BimportConfigColumn) other;
		return new EqualsBuilder()
			.append(this.getImportConfigColumnId(), castOther.getImportConfigColumnId())
				.isEquals();
    }

    /**
     * Uses only the id, consistent with keyEquals, so every column without an id hashes alike.
     */
    public int hashCode() {
        return new HashCodeBuilder()
			.append(getImportConfigColumnId())
			.toHashCode();
    }
    

    public String getEntityName() {
        return ENTITY_NAME;
    }
    
    /**
     * Returns 0 in place of a null id, which cannot be told apart from a real id of 0.
     */
    public long getPrimaryKeyValue(){
		if(this.importConfigColumnId != null) {
			 return this.importConfigColumnId.longValue();
		} else {
			return 0;
		}
    }
    
	/**
	 * uuid is not declared in this class, so this returns the field inherited through
	 * BaseValueObject.
	 */
	public String getUUIDValue() {
		return uuid;
	}
    
    public String getPrimaryKeyName() {
        return ATTRIBUTE_importConfigColumnId;
    }
    
	/**
	 * Upper-cases the first character and each later lower-case letter, and prefixes each later
	 * upper-case letter with an underscore, so importConfigColumnId becomes
	 * IMPORT_CONFIG_COLUMN_ID; digits and other characters that are neither case are dropped.
	 */
	public String getSQLPrimaryKeyName(){		
		String priKeyCol = ATTRIBUTE_importConfigColumnId;
		String retString = "";
		for(int index = 0; index < priKeyCol.length(); index++){
			char chr  = priKeyCol.charAt(index);
			Character c = new Character(chr);
			if(index == 0){
				retString += c.toString().toUpperCase();
			}
			else if(Character.isLowerCase(chr)){
				retString += c.toString().toUpperCase();
			}
			else if(Character.isUpperCase(chr)){
				retString += ("_" + c.toString().toUpperCase());
			}
		}
		
		return retString;
	}

	public BimportConfigDetail getBimportConfigDetail() {
		return bimportConfigDetail;
	}

	public void setBimportConfigDetail(BimportConfigDetail bimportConfigDetail) {
		this.bimportConfigDetail = bimportConfigDetail;
	}

	public BformatAttr getBformatAttr() {
		return bformatAttr;
	}

	public void setBformatAttr(BformatAttr bformatAttr) {
		this.bformatAttr = bformatAttr;
	}

	public String getSourceColumnName() {
		return sourceColumnName;
	}

	public void setSourceColumnName(String sourceColumnName) {
		this.sourceColumnName = sourceColumnName;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public Long getItemStateColumnId() {
		return itemStateColumnId;
	}

	public void setItemStateColumnId(Long itemStateColumnId) {
		this.itemStateColumnId = itemStateColumnId;
	}

	public Long getAlternatePkeyInd() {
		return alternatePkeyInd;
	}

	public void setAlternatePkeyInd(Long alternatePkeyInd) {
		this.alternatePkeyInd = alternatePkeyInd;
	}

	public Long getOverrideOptionInd() {
		return overrideOptionInd;
	}

	public void setOverrideOptionInd(Long overrideOptionInd) {
		this.overrideOptionInd = overrideOptionInd;
	}

	public String getColumnAlias() {
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias) {
		this.columnAlias = columnAlias;
	}

	

	public String getLanguageExt() {
        return languageExt;
    }

    public void setLanguageExt(String languageExt) {
        this.languageExt = languageExt;
    }

    public Long getColumnPosition() {
		return columnPosition;
	}

	/**
	 * Accepts any Long, null included, with no range check.
	 */
	public void setColumnPosition(Long columnPosition) {
		this.columnPosition = columnPosition;
	}

    
}
