package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Persistent value object for one view row. Hashing and key comparison rest on viewId alone; every
 * other field is plain data moved through getters and setters.
 */
public class Bview extends BaseValueObject implements Serializable {

	public static final String ENTITY_NAME = "Bview";

	/**
	 * primary key application attribute
	 */
	public static final String ATTRIBUTE_viewId = "viewId";

	/**
	 * Stays null until the row has an id. The full constructor never sets it, so it can only
	 * arrive through setViewId.
	 */
	private Long viewId;

	public static final String ATTRIBUTE_bmasterRepository = "bmasterRepository";

	private BmasterRepository bmasterRepository;

	public static final String ATTRIBUTE_fqname = "fqname";

	private String fqname;

	public static final String ATTRIBUTE_name = "name";

	private String name;

	public static final String ATTRIBUTE_description = "description";

	private String description;

	public static final String ATTRIBUTE_sqlString = "sqlString";

	private String sqlString;

	public static final String ATTRIBUTE_viewTypeCode = "viewTypeCode";

	private String viewTypeCode;

	public static final String ATTRIBUTE_primaryViewInd = "primaryViewInd";

	private Long primaryViewInd;

	public static final String ATTRIBUTE_creationDatetime = "creationDatetime";

	private Timestamp creationDatetime;

	public static final String ATTRIBUTE_createdBy = "createdBy";

	private Long createdBy;

	public static final String ATTRIBUTE_lastUpdateDatetime = "lastUpdateDatetime";

	private Timestamp lastUpdateDatetime;

	public static final String ATTRIBUTE_lastUpdateBy = "lastUpdateBy";

	private Long lastUpdateBy;

	public static final String ATTRIBUTE_validInd = "validInd";

	private Long validInd;

	public static final String ATTRIBUTE_allRowsInd = "allRowsInd";

	private Long allRowsInd;

	public static final String ATTRIBUTE_whereClause = "whereClause";

	private String whereClause;

	public static final String ATTRIBUTE_orderByClause = "orderByClause";

	private String orderByClause;

	public static final String ATTRIBUTE_reclock = "reclock";

	private Long reclock;

	public static final String ATTRIBUTE_whereComment = "whereComment";

	private String whereComment;

	public static final String ATTRIBUTE_addItemsInd = "addItemsInd";

	private Long addItemsInd;

	public static final String ATTRIBUTE_deleteItemsInd = "deleteItemsInd";

	private Long deleteItemsInd;

	public static final String ATTRIBUTE_updateItemsInd = "updateItemsInd";

	private Long updateItemsInd;

	public static final String ATTRIBUTE_itemSyncRequiredInd = "itemSyncRequiredInd";

	private Long itemSyncRequiredInd;

	public static final String ATTRIBUTE_deleteAfterSyncInd = "deleteAfterSyncInd";

	private Long deleteAfterSyncInd;

	public static final String ATTRIBUTE_bviewColumns = "bviewColumns";

	/**
	 * The four one-to-many sets start empty rather than null, so code using the default
	 * constructor can iterate or add without a null check. The full constructor and the setters
	 * can still put null here.
	 */
	private Set<BviewColumn> bviewColumns = new HashSet<BviewColumn>(0);

	public static final String ATTRIBUTE_bprojectionSources = "bprojectionSources";

	private Set<BprojectionSource> bprojectionSources = new HashSet<BprojectionSource>(
			0);

	public static final String ATTRIBUTE_bjobs = "bjobs";

	private Set<Bjob> bjobs = new HashSet<Bjob>(0);

	public static final String ATTRIBUTE_bsyncOptionAttrs = "bsyncOptionAttrs";

	private Set<BsyncOptionAttr> bsyncOptionAttrs = new HashSet<BsyncOptionAttr>(
			0);

	/**
	 * Must keep naming the viewId field. getPrimaryKeyName returns it as is, and
	 * getSQLPrimaryKeyName builds the column name from it.
	 */
	public static final String PRIMARY_KEY_COLUMN = "viewId";

	/**
	 * default constructor
	 */
	public Bview() {
	}

	/**
	 * constructor with all one-to-one, many-to-one, required, & one-to-many
	 * attributes
	 */
	public Bview(BmasterRepository bmasterRepository, String fqname,
			String name, String description, String sqlString,
			String viewTypeCode, Long primaryViewInd,
			Timestamp creationDatetime, Long createdBy,
			Timestamp lastUpdateDatetime, Long lastUpdateBy, Long validInd,
			Long allRowsInd, String whereClause, String orderByClause,
			Long reclock, String whereComment, Long addItemsInd,
			Long deleteItemsInd, Long updateItemsInd, Long itemSyncRequiredInd,
			Long deleteAfterSyncInd, Set<BviewColumn> bviewColumns,
			Set<BprojectionSource> bprojectionSources, Set<Bjob> bjobs,
			Set<BsyncOptionAttr> bsyncOptionAttrs) {

		// viewId is left unset here. The four sets are stored as the same objects the caller
		// passed in, so later changes through either reference are seen by both.
		this.bmasterRepository = bmasterRepository;
		this.fqname = fqname;
		this.name = name;
		this.description = description;
		this.sqlString = sqlString;
		this.viewTypeCode = viewTypeCode;
		this.primaryViewInd = primaryViewInd;
		this.creationDatetime = creationDatetime;
		this.createdBy = createdBy;
		this.lastUpdateDatetime = lastUpdateDatetime;
		this.lastUpdateBy = lastUpdateBy;
		this.validInd = validInd;
		this.allRowsInd = allRowsInd;
		this.whereClause = whereClause;
		this.orderByClause = orderByClause;
		this.reclock = reclock;
		this.whereComment = whereComment;
		this.addItemsInd = addItemsInd;
		this.deleteItemsInd = deleteItemsInd;
		this.updateItemsInd = updateItemsInd;
		this.itemSyncRequiredInd = itemSyncRequiredInd;
		this.deleteAfterSyncInd = deleteAfterSyncInd;
		this.bviewColumns = bviewColumns;
		this.bprojectionSources = bprojectionSources;
		this.bjobs = bjobs;
		this.bsyncOptionAttrs = bsyncOptionAttrs;
	}

	/**
	 * Return the value associated with the column: VIEW_ID
	 */
	public Long getViewId() {
		return this.viewId;
	}

	/**
	 * Set the value related to the column: VIEW_ID
	 * 
	 * @param viewId
	 *            the VIEW_ID value 2b stored
	 */
	public void setViewId(Long viewId) {
		this.viewId = viewId;
	}

	@Override
	public String toString() {
		// Only the key is printed, so toString never reaches the repository or any of the four
		// sets.
		return new ToStringBuilder(this).append("viewId", getViewId())
				.toString();
	}

	/**
	 * Compares by viewId only. Two views whose viewId is null count as equal, because
	 * EqualsBuilder treats two nulls as equal. Anything that is not a Bview, including null, gives
	 * false.
	 */
	public boolean keyEquals(Object other) {
		if (!(other instanceof Bview)) {
			return false;
		}
		Bview castOther = (Bview) other;
		return new EqualsBuilder().append(this.getViewId(),
				castOther.getViewId()).isEquals();
	}

	@Override
	public int hashCode() {
		// Hashes viewId alone. If viewId changes while the object is in a hash-based set or map,
		// it stays under its old hash. All views without an id share one hash value.
		return new HashCodeBuilder().append(getViewId()).toHashCode();
	}

	@Override
	public String getEntityName() {
		return ENTITY_NAME;
	}

	@Override
	public long getPrimaryKeyValue() {

		// A missing id is reported as 0, so an unsaved view and a view whose id is 0 give the same
		// value here.
		if (viewId != null)
			return viewId.longValue();

		return 0;
	}

	@Override
	public String getUUIDValue() {
		// Returns the uuid field inherited from BaseValueObject.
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
		for (int index = 0; index < priKeyCol.length(); index++) {
			char chr = priKeyCol.charAt(index);
			Character c = new Character(chr);
			// The first character is upper-cased and never gets an underscore, whatever its case.
			if (index == 0) {
				retString += c.toString().toUpperCase();
			} else {
				// After the first position, characters that are neither lower nor upper case, such
				// as digits or underscores, fall through both branches and are dropped from the
				// result.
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
	 * Return the value associated with the column: BMASTER_REPOSITORY_ID
	 */
	public BmasterRepository getBmasterRepository() {
		return this.bmasterRepository;
	}

	/**
	 * Set the value related to the column: BMASTER_REPOSITORY_ID
	 * 
	 * @param bmasterRepository
	 *            the BMASTER_REPOSITORY_ID value 2b stored
	 */
	public void setBmasterRepository(BmasterRepository bmasterRepository) {
		this.bmasterRepository = bmasterRepository;
	}

	/**
	 * Return the value associated with the column: FQNAME
	 */
	public String getFqname() {
		return this.fqname;
	}

	/**
	 * Set the value related to the column: FQNAME
	 * 
	 * @param fqname
	 *            the FQNAME value 2b stored
	 */
	public void setFqname(String fqname) {
		this.fqname = fqname;
	}

	/**
	 * Return the value associated with the column: NAME
	 */
	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * Set the value related to the column: NAME
	 * 
	 * @param name
	 *            the NAME value 2b stored
	 */
	@Override
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Return the value associated with the column: DESCRIPTION
	 */
	@Override
	public String getDescription() {
		return this.description;
	}

	/**
	 * Set the value related to the column: DESCRIPTION
	 * 
	 * @param description
	 *            the DESCRIPTION value 2b stored
	 */
	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Return the value associated with the column: SQL_STRING
	 */
	public String getSqlString() {
		return this.sqlString;
	}

	/**
	 * Set the value related to the column: SQL_STRING
	 * 
	 * @param sqlString
	 *            the SQL_STRING value 2b stored
	 */
	public void setSqlString(String sqlString) {
		this.sqlString = sqlString;
	}

	/**
	 * Return the value associated with the column: VIEW_TYPE_CODE
	 */
	public String getViewTypeCode() {
		return this.viewTypeCode;
	}

	/**
	 * Set the value related to the column: VIEW_TYPE_CODE
	 * 
	 * @param viewTypeCode
	 *            the VIEW_TYPE_CODE value 2b stored
	 */
	public void setViewTypeCode(String viewTypeCode) {
		this.viewTypeCode = viewTypeCode;
	}

	/**
	 * Return the value associated with the column: PRIMARY_VIEW_IND
	 */
	public Long getPrimaryViewInd() {
		return this.primaryViewInd;
	}

	/**
	 * Set the value related to the column: PRIMARY_VIEW_IND
	 * 
	 * @param primaryViewInd
	 *            the PRIMARY_VIEW_IND value 2b stored
	 */
	public void setPrimaryViewInd(Long primaryViewInd) {
		this.primaryViewInd = primaryViewInd;
	}

	/**
	 * Return the value associated with the column: CREATION_DATETIME
	 */
	public Timestamp getCreationDatetime() {
		return this.creationDatetime;
	}

	/**
	 * Set the value related to the column: CREATION_DATETIME
	 * 
	 * @param creationDatetime
	 *            the CREATION_DATETIME value 2b stored
	 */
	public void setCreationDatetime(Timestamp creationDatetime) {
		this.creationDatetime = creationDatetime;
	}

	/**
	 * Return the value associated with the column: CREATED_BY
	 */
	public Long getCreatedBy() {
		return this.createdBy;
	}

	/**
	 * Set the value related to the column: CREATED_BY
	 * 
	 * @param createdBy
	 *            the CREATED_BY value 2b stored
	 */
	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}

	/**
	 * Return the value associated with the column: LAST_UPDATE_DATETIME
	 */
	public Timestamp getLastUpdateDatetime() {
		return this.lastUpdateDatetime;
	}

	/**
	 * Set the value related to the column: LAST_UPDATE_DATETIME
	 * 
	 * @param lastUpdateDatetime
	 *            the LAST_UPDATE_DATETIME value 2b stored
	 */
	public void setLastUpdateDatetime(Timestamp lastUpdateDatetime) {
		this.lastUpdateDatetime = lastUpdateDatetime;
	}

	/**
	 * Return the value associated with the column: LAST_UPDATE_BY
	 */
	public Long getLastUpdateBy() {
		return this.lastUpdateBy;
	}

	/**
	 * Set the value related to the column: LAST_UPDATE_BY
	 * 
	 * @param lastUpdateBy
	 *            the LAST_UPDATE_BY value 2b stored
	 */
	public void setLastUpdateBy(Long lastUpdateBy) {
		this.lastUpdateBy = lastUpdateBy;
	}

	/**
	 * Return the value associated with the column: VALID_IND
	 */
	public Long getValidInd() {
		return this.validInd;
	}

	/**
	 * Set the value related to the column: VALID_IND
	 * 
	 * @param validInd
	 *            the VALID_IND value 2b stored
	 */
	public void setValidInd(Long validInd) {
		this.validInd = validInd;
	}

	/**
	 * Return the value associated with the column: ALL_ROWS_IND
	 */
	public Long getAllRowsInd() {
		return this.allRowsInd;
	}

	/**
	 * Set the value related to the column: ALL_ROWS_IND
	 * 
	 * @param allRowsInd
	 *            the ALL_ROWS_IND value 2b stored
	 */
	public void setAllRowsInd(Long allRowsInd) {
		this.allRowsInd = allRowsInd;
	}

	/**
	 * Return the value associated with the column: WHERE_CLAUSE
	 */
	public String getWhereClause() {
		return this.whereClause;
	}

	/**
	 * Set the value related to the column: WHERE_CLAUSE
	 * 
	 * @param whereClause
	 *            the WHERE_CLAUSE value 2b stored
	 */
	public void setWhereClause(String whereClause) {
		this.whereClause = whereClause;
	}

	/**
	 * Return the value associated with the column: ORDER_BY_CLAUSE
	 */
	public String getOrderByClause() {
		return this.orderByClause;
	}

	/**
	 * Set the value related to the column: ORDER_BY_CLAUSE
	 * 
	 * @param orderByClause
	 *            the ORDER_BY_CLAUSE value 2b stored
	 */
	public void setOrderByClause(String orderByClause) {
		this.orderByClause = orderByClause;
	}

	/**
	 * Return the value associated with the column: RECLOCK
	 */
	public Long getReclock() {
		return this.reclock;
	}

	/**
	 * Set the value related to the column: RECLOCK
	 * 
	 * @param reclock
	 *            the RECLOCK value 2b stored
	 */
	public void setReclock(Long reclock) {
		this.reclock = reclock;
	}

	/**
	 * Return the value associated with the column: WHERE_COMMENT
	 */
	public String getWhereComment() {
		return this.whereComment;
	}

	/**
	 * Set the value related to the column: WHERE_COMMENT
	 * 
	 * @param whereComment
	 *            the WHERE_COMMENT value 2b stored
	 */
	public void setWhereComment(String whereComment) {
		this.whereComment = whereComment;
	}

	/**
	 * Return the value associated with the column: ADD_ITEMS_IND
	 */
	public Long getAddItemsInd() {
		return this.addItemsInd;
	}

	/**
	 * Set the value related to the column: ADD_ITEMS_IND
	 * 
	 * @param addItemsInd
	 *            the ADD_ITEMS_IND value 2b stored
	 */
	public void setAddItemsInd(Long addItemsInd) {
		this.addItemsInd = addItemsInd;
	}

	/**
	 * Return the value associated with the column: DELETE_ITEMS_IND
	 */
	public Long getDeleteItemsInd() {
		return this.deleteItemsInd;
	}

	/**
	 * Set the value related to the column: DELETE_ITEMS_IND
	 * 
	 * @param deleteItemsInd
	 *            the DELETE_ITEMS_IND value 2b stored
	 */
	public void setDeleteItemsInd(Long deleteItemsInd) {
		this.deleteItemsInd = deleteItemsInd;
	}

	/**
	 * Return the value associated with the column: UPDATE_ITEMS_IND
	 */
	public Long getUpdateItemsInd() {
		return this.updateItemsInd;
	}

	/**
	 * Set the value related to the column: UPDATE_ITEMS_IND
	 * 
	 * @param updateItemsInd
	 *            the UPDATE_ITEMS_IND value 2b stored
	 */
	public void setUpdateItemsInd(Long updateItemsInd) {
		this.updateItemsInd = updateItemsInd;
	}

	/**
	 * Return the value associated with the column: ITEM_SYNC_REQUIRED_IND
	 */
	public Long getItemSyncRequiredInd() {
		return this.itemSyncRequiredInd;
	}

	/**
	 * Set the value related to the column: ITEM_SYNC_REQUIRED_IND
	 * 
	 * @param itemSyncRequiredInd
	 *            the ITEM_SYNC_REQUIRED_IND value 2b stored
	 */
	public void setItemSyncRequiredInd(Long itemSyncRequiredInd) {
		this.itemSyncRequiredInd = itemSyncRequiredInd;
	}

	/**
	 * Return the value associated with the column: DELETE_AFTER_SYNC_IND
	 */
	public Long getDeleteAfterSyncInd() {
		return this.deleteAfterSyncInd;
	}

	/**
	 * Set the value related to the column: DELETE_AFTER_SYNC_IND
	 * 
	 * @param deleteAfterSyncInd
	 *            the DELETE_AFTER_SYNC_IND value 2b stored
	 */
	public void setDeleteAfterSyncInd(Long deleteAfterSyncInd) {
		this.deleteAfterSyncInd = deleteAfterSyncInd;
	}

	/**
	 * Return the value associated with the column: bviewColumns
	 */
	public Set<BviewColumn> getBviewColumns() {
		return this.bviewColumns;
	}

	/**
	 * Set the value related to the column: bviewColumns
	 * 
	 * @param bviewColumns
	 *            the bviewColumns value 2b stored
	 */
	public void setBviewColumns(Set<BviewColumn> bviewColumns) {
		this.bviewColumns = bviewColumns;
	}

	/**
	 * Return the value associated with the column: bprojectionSources
	 */
	public Set<BprojectionSource> getBprojectionSources() {
		return this.bprojectionSources;
	}

	/**
	 * Set the value related to the column: bprojectionSources
	 * 
	 * @param bprojectionSources
	 *            the bprojectionSources value 2b stored
	 */
	public void setBprojectionSources(Set<BprojectionSource> bprojectionSources) {
		this.bprojectionSources = bprojectionSources;
	}

	/**
	 * Return the value associated with the column: bjobs
	 */
	public Set<Bjob> getBjobs() {
		return this.bjobs;
	}

	/**
	 * Set the value related to the column: bjobs
	 * 
	 * @param bjobs
	 *            the bjobs value 2b stored
	 */
	public void setBjobs(Set<Bjob> bjobs) {
		this.bjobs = bjobs;
	}

	/**
	 * Return the value associated with the column: bsyncOptionAttrs
	 */
	public Set<BsyncOptionAttr> getBsyncOptionAttrs() {
		return this.bsyncOptionAttrs;
	}

	/**
	 * Set the value related to the column: bsyncOptionAttrs
	 * 
	 * @param bsyncOptionAttrs
	 *            the bsyncOptionAttrs value 2b stored
	 */
	public void setBsyncOptionAttrs(Set<BsyncOptionAttr> bsyncOptionAttrs) {
		this.bsyncOptionAttrs = bsyncOptionAttrs;
	}

	/**
	 * Returns the name for languageExt and falls back to the base name only when that lookup gives
	 * null. An empty localized string is returned as is.
	 */
	public String getName(String languageExt) {
		String retValue = getNameByLanguage(languageExt);
		if (retValue == null) {
			retValue = name;
		}
		
		return retValue;
	}

	/**
	 * Uses the same fallback as getName(String): the base description is used only when the
	 * language lookup returns null.
	 */
	public String getDescription(String languageExt) {
		String retValue = getDescriptionByLanguage(languageExt);
		if (retValue == null) {
			retValue = description;
		}
		
		return retValue;
	}
}
