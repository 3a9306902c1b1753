package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.PubDamInfo;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public class RepositoryDataFacade extends BaseFacade {

	public CustomRepositoryItemList getItemListByItemIdUsingParser(MasterRepositoryObject masterRep,
	                                                               ArrayList<Long> itemIdList,
	                                                               Bprofile profile,
	                                                               BaseCatalog baseCatalog,
	                                                               HashMap<Long, AttrSecurityObject> attrSecurityMap,
	                                                               boolean readonly,
	                                                               Bsession bsession) throws CatalogException {
		return this.getItemListByItemIdUsingParser(masterRep, itemIdList, null, null, profile, null, false, baseCatalog, attrSecurityMap, readonly,bsession);
	}



	/**
	 * Reads a numeric column as an int and returns it as a Long.
	 * @param rs The resultset
	 * @param colName Column name to retrieve value from the result set
	 * @param defaultValue value returned when the column is SQL NULL
	 * @return Long value of colName, or defaultValue if the column is NULL
	 * @throws Exception
	 */
	private static Long getLongValue(ResultSet rs, String colName, Long defaultValue) throws Exception {
		// getInt returns 0 for SQL NULL, so wasNull must be checked right after this read to tell
		// a real 0 from NULL. Values are read as int, so the Long never exceeds the int range.
		int intVal = rs.getInt(colName);
		if (rs.wasNull())
			return defaultValue;
		else
			return new Long(intVal);
	}

	private static String getStringValue(ResultSet rs, String colName, String defaultValue) throws Exception {
		String strVal = rs.getString(colName);
		// getString already yields null for SQL NULL, so no wasNull check is needed here.
		if (strVal == null)
			return defaultValue;
		else
			return strVal;
	}

	/**
	 * This method retrieves item state column values from the result set and populates a BmasterRepositoryItem.
	 * @param rs
	 * @param repoAlias
	 * @param itemId
	 * @return BmasterRepositoryItem
	 * @throws Exception
	 */
	private BmasterRepositoryItem composeRetrievedMRStateCols(ResultSet rs,
	                                                          String repoAlias,
	                                                          Long itemId) throws Exception {
		getLogger().log(Level.FINE, "Enter");

		BmasterRepositoryItem bmri = new BmasterRepositoryItem();
		// A null or blank alias leaves column names unqualified; alias "mr" gives
		// "mr.REPOSITORY_ID".
		String alias = "";
		if (repoAlias != null && repoAlias.trim().length() > 0)
			alias = repoAlias + ".";

		bmri.setItemId(itemId);
		// Read without a NULL check, so a NULL REPOSITORY_ID becomes 0, not null.
		bmri.setRepositoryId(new Long(rs.getLong(alias + "REPOSITORY_ID")));
		bmri.setGlobalInd(getLongValue(rs, alias + "GLOBAL_IND", null));
		bmri.setOverallErrorInd(getLongValue(rs, alias + "OVERALL_ERROR_IND", null));
		bmri.setStagingItemId(getLongValue(rs, alias + "STAGING_ITEM_ID", null));
		// NULL error indicators default to 2 and a NULL validation level to 1; other NULL numeric
		// columns stay null.
		bmri.setHasErrorInd(getLongValue(rs, alias + "HAS_ERROR_IND", new Long(2)));
		bmri.setHasErrorInd1(getLongValue(rs, alias + "HAS_ERROR_IND_1", new Long(2)));
		bmri.setHasErrorInd2(getLongValue(rs, alias + "HAS_ERROR_IND_2", new Long(2)));
		bmri.setHasErrorInd3(getLongValue(rs, alias + "HAS_ERROR_IND_3", new Long(2)));
		bmri.setHasErrorInd4(getLongValue(rs, alias + "HAS_ERROR_IND_4", new Long(2)));
		bmri.setHasErrorInd5(getLongValue(rs, alias + "HAS_ERROR_IND_5", new Long(2)));
		bmri.setValidationLevelInd(getLongValue(rs, alias + "VALIDATION_LEVEL_IND", new Long(1)));
		bmri.setSyncAction(getLongValue(rs, alias + "SYNC_ACTION", null));
		bmri.setSyncActionDelete(getLongValue(rs, alias + "SYNC_ACTION_DELETE", null));
		bmri.setIsDuplicate(getLongValue(rs, alias + "IS_DUPLICATE", null));
		bmri.setRecordState(getLongValue(rs, alias + "RECORD_STATE", null));
		bmri.setProductionState(getLongValue(rs, alias + "PRODUCTION_STATE", null));
		bmri.setWorkflowState(getLongValue(rs, alias + "WORKFLOW_STATE", null));
		bmri.setMessageId(getStringValue(rs, alias + "MESSAGE_ID", null));
		bmri.setTransactionId(getStringValue(rs, alias + "TRANSACTION_ID", null));
		bmri.setModifyAction(getStringValue(rs, alias + "MODIFY_ACTION", null));
		bmri.setStateUpdateMsg(getStringValue(rs, alias + "STATE_UPDATE_MSG", null));
		bmri.setStateUpdateTime(rs.getTimestamp(alias + "STATE_UPDATE_TIME"));
		bmri.setCreatedBy(getLongValue(rs, alias + "CREATED_BY", null));
		bmri.setCreationDatetime(rs.getTimestamp(alias + "CREATION_DATETIME"));
		bmri.setLastUpdateBy(getLongValue(rs, alias + "LAST_UPDATE_BY", null));
		bmri.setLastUpdateDatetime(rs.getTimestamp(alias + "LAST_UPDATE_DATETIME"));
		bmri.setSecurityContextValue(getLongValue(rs, alias + "SECURITY_CONTEXT_VALUE", null));
		bmri.setAttrLastUpdateBy(getLongValue(rs, alias + "ATTR_LAST_UPDATE_BY", null));
		bmri.setAttrLastUpdateDatetime(rs.getTimestamp(alias + "ATTR_LAST_UPDATE_DATETIME"));

		bmri.setPkCol1(getStringValue(rs, alias + "PK_COL_1", null));
		bmri.setPkCol2(getStringValue(rs, alias + "PK_COL_2", null));
		bmri.setPkCol3(getStringValue(rs, alias + "PK_COL_3", null));
		bmri.setPkCol4(getStringValue(rs, alias + "PK_COL_4", null));
		bmri.setPkCol5(getStringValue(rs, alias + "PK_COL_5", null));

		getLogger().log(Level.FINE, "Exit");
		return bmri;
	}

	/**
	 * This method will return system attribute columns from the repository item table
	 * @param repoAlias
	 * @return
	 * @throws Exception
	 */
	private String composeItemStateColsQryStr(String repoAlias) throws Exception {
		getLogger().log(Level.FINE, "Enter");
		StringBuffer strBuf = new StringBuffer();
		String alias = "";
		if (repoAlias != null && repoAlias.trim().length() > 0) alias = repoAlias + ".";

		// The column names here must match those read in composeRetrievedMRStateCols. ITEM_ID is
		// selected, but that method takes the item id as a parameter instead of reading it.
		strBuf.append(alias + "ITEM_ID").append(", ");
		strBuf.append(alias + "REPOSITORY_ID").append(", ");
		strBuf.append(alias + "GLOBAL_IND").append(", ");
		strBuf.append(alias + "OVERALL_ERROR_IND").append(", ");
		strBuf.append(alias + "STAGING_ITEM_ID").append(", ");
		strBuf.append(alias + "HAS_ERROR_IND").append(", ");
		strBuf.append(alias + "HAS_ERROR_IND_1").append(", ");
		strBuf.append(alias + "HAS_ERROR_IND_2").append(", ");
		strBuf.append(alias + "HAS_ERROR_IND_3").append(", ");
		strBuf.append(alias + "HAS_ERROR_IND_4").append(", ");
		strBuf.append(alias + "HAS_ERROR_IND_5").append(", ");
		strBuf.append(alias + "VALIDATION_LEVEL_IND").append(", ");
		strBuf.append(alias + "SYNC_ACTION").append(", ");
		strBuf.append(alias + "SYNC_ACTION_DELETE").append(", ");
		strBuf.append(alias + "IS_DUPLICATE").append(", ");
		strBuf.append(alias + "RECORD_STATE").append(", ");
		strBuf.append(alias + "PRODUCTION_STATE").append(", ");
		strBuf.append(alias + "WORKFLOW_STATE").append(", ");
		strBuf.append(alias + "MESSAGE_ID").append(", ");
		strBuf.append(alias + "TRANSACTION_ID").append(", ");
		strBuf.append(alias + "MODIFY_ACTION").append(", ");
		strBuf.append(alias + "STATE_UPDATE_MSG").append(", ");
		strBuf.append(alias + "STATE_UPDATE_TIME").append(",");
		strBuf.append(alias + "CREATED_BY").append(",");
		strBuf.append(alias + "CREATION_DATETIME").append(",");
		strBuf.append(alias + "LAST_UPDATE_BY").append(",");
		strBuf.append(alias + "LAST_UPDATE_DATETIME").append(",");
		strBuf.append(alias + "ATTR_LAST_UPDATE_BY").append(",");
		strBuf.append(alias + "ATTR_LAST_UPDATE_DATETIME").append(",");
		strBuf.append(alias + "SECURITY_CONTEXT_VALUE").append(",");

		strBuf.append(alias + "PK_COL_1").append(",");
		strBuf.append(alias + "PK_COL_2").append(",");
		strBuf.append(alias + "PK_COL_3").append(",");
		strBuf.append(alias + "PK_COL_4").append(",");
		// The last column has no trailing comma, so the ", "-prefixed fragments from
		// composeAttrDataQryStr can be appended directly.
		strBuf.append(alias + "PK_COL_5");
		getLogger().log(Level.FINE, "Exit");
		return strBuf.toString();
	}

	/**
	 * This method returns the select expression(s) for the ATTR_DATA column: either one extracted
	 * value per display attribute, or the whole column (as a CLOB unless on SQL Server or PostgreSQL).
	 * Returns an empty string when Oracle markup is requested.
	 * @param repoAlias
	 * @param doOracleMarkup
	 * @param isSQLServer1
	 * @param useAttrDataExtract
	 * @param displayAttrIdSet
	 * @return String
	 * @throws Exception
	 */
	private String composeAttrDataQryStr(String repoAlias,
	                                     boolean doOracleMarkup,
	                                     boolean isSQLServer1,
	                                     boolean useAttrDataExtract,
	                                     HashSet<String> displayAttrIdSet) throws Exception {
		String retVal = "";
		String alias = "";
		getLogger().log(Level.FINE, "Enter");
		if (repoAlias != null && repoAlias.trim().length() > 0) alias = repoAlias + ".";
		// Each attribute id becomes both the XML path step and the column alias. With alias "mr"
		// and id "F_12" this adds ", cast(mr.ATTR_DATA.query('data(Item/F_12)') as nvarchar(max))
		// F_12". An empty set gives "", while a null set falls through to the whole-column branch.
		if (useAttrDataExtract && displayAttrIdSet != null) {
			Iterator<String> iter = displayAttrIdSet.iterator();
			while (iter.hasNext()) {
				String fName = iter.next();
				retVal = retVal +
						", cast(" + alias + "ATTR_DATA" + ".query('data(Item/" + fName + ")') as nvarchar(max)) " + fName;
			}
		} else {
			// With Oracle markup requested, ATTR_DATA is not selected here at all and the result
			// is "".
			if (!doOracleMarkup) {
				if (isSQLServer1 || (DataAccessHelper.isPostgreSQL))
					retVal = ", " + alias + "ATTR_DATA" + " as " + alias.replace(".", "_") + "ATTR_DATA";
				else
					retVal = ", " + alias + "ATTR_DATA" + ".getCLOBVal() as " + alias.replace(".", "_") + "ATTR_DATA";
			}
		}
		getLogger().log(Level.FINE, "Exit");
		return retVal;
	}

	/**
	 * This method composes the portion of the join clause, that will appear in the query, and which represents
	 * the joins between a snapshot and a link table.
	 * @param upl
	 * @param allLevelList
	 * @param joinLinkSet
	 * @param appendLevelId
	 * @param constJoinSet
	 * @param includeNullJoin
	 * @param bsession
	 * @return
	 * @throws Exception
	 */
	private String composeLinkJoinClause(BuserPrefLevel upl,
	                                     List<BuserPrefLevel> allLevelList,
	                                     HashSet<String> joinLinkSet,
	                                     boolean appendLevelId,
	                                     HashSet<String> constJoinSet,
	                                     boolean includeNullJoin,
	                                     Bsession bsession) throws Exception {
		String retVal = "";
		String parentSnap = null;
		RepositoryLinkFacade rlf = RepositoryLinkFacade.getInstance();
		getLogger().log(Level.FINE, "Enter");
		if (upl != null) {
			BlinkRelationship lr = upl.getBlinkRelationship();
			// The relationship is fetched again by id, and its join conditions and parent
			// repository are taken from that copy.
			lr = rlf.getLinkRelationship(lr.getLinkRelationshipId(), bsession);

			Long parentNodeRepoId = lr.getBmasterRepository().getMasterRepositoryId();

			// A predecessor id of 0 is treated the same as no predecessor.
			if (upl.getPrevUserPrefLevelId() != null && upl.getPrevUserPrefLevelId().intValue() != 0) {
				// this link has a predecessor level; the snapshot referred must be for the predecessor link
				Iterator<BuserPrefLevel> iter = allLevelList.iterator();

				boolean found = false;
				BuserPrefLevel prevUpl = null;
				while (iter.hasNext() && (!found)) {
					BuserPrefLevel aUpl = iter.next();
					if (aUpl.getUserPrefLevelId().intValue() == upl.getPrevUserPrefLevelId().intValue()) {
						found = true;
						prevUpl = aUpl;
					}
				}
				if (found && prevUpl != null) {
					// The parent side then joins to the predecessor link's alias, for example
					// "link42", or "link42_7" when level ids are appended.
					parentSnap = "link" + prevUpl.getBlinkRelationship().getLinkRelationshipId();
					if (appendLevelId) parentSnap = parentSnap + "_" + prevUpl.getUserPrefLevelId();
				}
			}

			if (parentSnap == null) {
				// no predecessor link found, so start a fresh join with a new snapshot
				parentSnap = "snap" + parentNodeRepoId.intValue();
				// When the level's linked repository is the relationship's parent repository, the
				// link is walked in reverse, so the fresh join starts from the child repository's
				// snapshot.
				if (parentNodeRepoId.intValue() == upl.getLinkedRepoId().intValue()) {
					Long childNodeRepoId = this.getChildLinkRepId(lr, bsession);
					parentSnap = "snap" + childNodeRepoId.intValue();
				}
			}

			// The child alias is "link" + relationship id + token + optional "_" + level id. For
			// example, id 42, token "a" and level 7 give "link42a_7".
			String childSnap = "link" + upl.getBlinkRelationship().getLinkRelationshipId();
			if (upl.getToken() != null) childSnap = childSnap + upl.getToken();
			if (appendLevelId) childSnap = childSnap + "_" + upl.getUserPrefLevelId();

			RepositoryLinkFacade.getNewInstance();

			Set<String> parentStrSet = new HashSet<String>();
			Set<BlinkJoinCondition> jcList = lr.getBlinkJoinConditions();
			if (jcList != null) {
				// The null guard is only built for multi-condition joins. Clearing this local copy
				// affects only this call.
				if (jcList.size() <= 1) includeNullJoin = false;
				Iterator<BlinkJoinCondition> iter = jcList.iterator();
				while (iter.hasNext()) {
					BlinkJoinCondition ljc = iter.next();

					String parentPrefix = null, childPrefix = null;
					BformatAttr parentFmt = null, childFmt = null;

					// In the reversed direction, the prefixes and format attributes swap so that
					// each side of the condition refers to the snapshot that holds it.
					if (upl.getLinkedRepoId().longValue() == parentNodeRepoId.longValue()) {
						parentPrefix = childSnap;
						childPrefix = parentSnap;
						parentFmt = ljc.getBformatAttrByChildFormatAttrId();
						childFmt = ljc.getBformatAttrByParentFormatAttrId();
					} else {
						parentPrefix = parentSnap;
						childPrefix = childSnap;
						parentFmt = ljc.getBformatAttrByParentFormatAttrId();
						childFmt = ljc.getBformatAttrByChildFormatAttrId();
					}
					String joinStr = getLinkJoinString(ljc, parentPrefix, childPrefix, includeNullJoin, bsession);
					// Conditions that yield no join string are skipped. The rest are joined with
					// AND.
					if (joinStr != null) {
						if (retVal.length() > 0) retVal += " AND ";
						retVal += joinStr;
					}
					String parentStr = null;
					if (parentFmt != null) parentStr = parentSnap + "." + "F_" + parentFmt.getFormatAttrId();
					String childStr = null;
					if (childFmt != null) childStr = childSnap + "." + "F_" + childFmt;

					if (parentStr != null && parentStr.startsWith("link")) {
						// Parent attr for this join comes from a predecessor link
						joinLinkSet.add(parentStr);
					}
					// Always make the current Attribute from the link as an item in the join string list
					joinLinkSet.add(childStr);
					parentStrSet.add(parentStr);
				} // end while for join conditions
				// This subtype requires valid DAM info and adds a filter on the child alias's DAM
				// repository-id attribute. Missing or invalid DAM info raises CatalogException.
				if ("3".equalsIgnoreCase(lr.getSubTypeCode())) {
					PubDamInfo damInfo = DAMInfoFacade.getInstance().getDamInfo(false);
					if ((damInfo == null) || (!damInfo.isValid())) {
						Object[] vargs = {};
						throw new CatalogException("repositoryData.facade",
						                           "repository.data.facade.error.getDAMLinkInfo",
						                           vargs,
						                           bsession);
					}
					if (retVal.length() > 0) retVal += " AND ";
					Long repoId = this.determineRepoId(lr.getBmasterRepository());
					retVal = "(" + retVal + childSnap + "." + damInfo.getDamLinkAttrFNameRepoId() + "=" + repoId.longValue() + ") ";
				}
				// Multi-condition joins are parenthesised. With the null guard, at least one
				// parent column must be non-null, as in "((snap5.F_1 is not null or snap5.F_2 is
				// not null) and <joins>)".
				if (jcList.size() > 1) {
					if (includeNullJoin) {
						String notNullStr = null;
						for (String parentStr : parentStrSet) {
							if (notNullStr == null) {
								notNullStr = parentStr + " is not null";
							} else {
								notNullStr += " or " + parentStr + " is not null";
							}
						}
						retVal = "((" + notNullStr + ") and " + retVal + ")";
					} else {
						retVal = "(" + retVal + ")";
					}
				}
			}
		}
		getLogger().log(Level.FINE, "Exit");
		return retVal;
	}

	/**
	 * Returns null for a null repository. When the staging/production indicator is 2, it returns
	 * the partner repository id instead of the repository's own id.
	 */
	private Long determineRepoId(BmasterRepository repo) throws Exception {
		Long retValue = null;
		if (repo != null) {
			retValue = repo.getMasterRepositoryId();
			if (repo.getStagingProductionInd() != null &&
					repo.getStagingProductionInd().intValue() == 2) {
				retValue = repo.getStagingProdPartnerRepoId();
			}
		}
		return retValue;
	}

	/**
	 * Appends two parallel comma-separated lists in the same set order. For {12, 15} and "snap5"
	 * they are "snap5.F_12,snap5.F_15" and "F_12,F_15". The buffers are appended to, not reset,
	 * and a null set leaves them unchanged.
	 */
	private void composeLinkJoinColList(HashSet<Long> jcSet, String snapName, StringBuffer joinColStrBuf, StringBuffer joinColSelectStrBuf) throws Exception {
		boolean first = true;
		getLogger().log(Level.FINE, "Enter");
		if (jcSet != null) {
			Iterator<Long> iter = jcSet.iterator();
			while (iter.hasNext()) {
				Long faId = iter.next();
				if (first) first = false;
				else {
					joinColStrBuf.append(",");
					joinColSelectStrBuf.append(",");
				}
				joinColStrBuf.append(snapName + "." + "F_" + faId.intValue());
				joinColSelectStrBuf.append("F_" + faId.intValue());
			}
		}
		getLogger().log(Level.FINE, "Exit");
	}
}
