package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import org.hibernate.Session;

/**
 * The facades, logger and environment manager are static and shared by all instances. The view
 * state (priKeyNames, repObj, numPriKeys, session and job history) belongs to one instance.
 */
public class CatalogSyncInEngine {
	//Get the Environment Manager
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	
	//Get the Logger
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
	
	//Get the facade objects
	protected static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
	
	//Get the facade objects
	protected static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
	
	//Get the facade objects
	protected static RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getNewInstance();
	
	//reference to the vo associated with this task
	protected BjobHistory syncInHistoryVO;
	
	//reference to the Bsession VO
	protected Bsession bsession;

    //reference to the Primary Key names
	protected HashMap<Long, String> priKeyNames = new HashMap<Long, String>();
	
	//reference to the Repository Object VO
	protected BmasterRepository repObj = new BmasterRepository();

	//number of primary keys in view
    protected int numPriKeys = 0;

	/**
	 * One linked view's relationship, child repository and child object, with the format
	 * attributes used for attribute name and value.
	 */
	public class LinkViewObj {
		public BlinkRelationship linkRel = null;
		public BmasterRepository childRep = null;
		public MasterRepositoryObject childMro = null;
		public BformatAttr attrNameFmtAttr = null;
		public BformatAttr attrValueFmtAttr = null;
		
		public LinkViewObj(BlinkRelationship linkRel, 
				           BmasterRepository childRep, 
				           MasterRepositoryObject childMro,
				           BformatAttr attrNameFmtAttr,
				           BformatAttr attrValueFmtAttr) {
			this.linkRel = linkRel;
			this.childRep = childRep;
			this.childMro = childMro;
			this.attrNameFmtAttr = attrNameFmtAttr;
			this.attrValueFmtAttr = attrValueFmtAttr;
		}
    }
	
	/**
	 * Collects the primary key values that are present in the non primary key values.
	 * @param newPriKeyNames
	 * @param nonPriKeyValues
	 * @return
	 */
	private static HashMap<String, String> locatePriKeyValuesInNonPriKeyValuesMap(HashMap<Long, String> newPriKeyNames, 
            HashMap<String, String> nonPriKeyValues) throws Exception {

		HashMap<String, String> returnPriKeyValues = new HashMap<String, String>();

		// A null key map or a null value map both return an empty map, never null.
		if (newPriKeyNames != null) {
			Iterator<Long> iter = newPriKeyNames.keySet().iterator();
			while (iter.hasNext()) {
				Long key = iter.next();
				String keyName = newPriKeyNames.get(key);
				String value = null;
				if (nonPriKeyValues != null) {
					value = nonPriKeyValues.get(keyName);
				}
				if (value != null) {
					returnPriKeyValues.put(keyName, value);
				}
			}
			return returnPriKeyValues;
		} else
			return returnPriKeyValues;
	}

	/**
     * 
     * @param pltId
     * @param createdItemIdList
     * @param priKeyValues
     * @param viewCols
     * @param lvo
     * @param linkedViewCols
     * @param linkedViewObjList
     * @param oldSyncInInfo
     * @param bsession
     * @param allowEventHandler
     * @param session
     * @param conn
     * @throws Exception
     */
	private void handleRegularViewData(
			long pltId, 
			ArrayList<Long> createdItemIdList, 
			HashMap<String, String> priKeyValues, 
			ArrayList<BviewColumn> viewCols, 
			LinkViewObj lvo,
			HashMap<Long, ArrayList<BviewColumn>> linkedViewCols, 
			ArrayList<LinkViewObj> linkedViewObjList, 
			SyncInInfo oldSyncInInfo, Bsession bsession,
			boolean allowEventHandler, Session session, Connection conn) throws Exception {

		logger.log(Level.INFO, "Enter: priKeyValues = " + priKeyValues.toString() + " createdItemIdList = " + createdItemIdList.toString());

		boolean useAlternateKeys = false;
		
		ArrayList<String> nonExtAttrColNames = new ArrayList<String>();

		HashMap<String, BviewColumn> viewColMap = new HashMap<String, BviewColumn>();
		Bview thisView = null;
				
		Iterator<BviewColumn> vIter = viewCols.iterator();
		while (vIter.hasNext()) {
			BviewColumn vc = vIter.next();
			// One column with an alternate key indicator above zero switches the whole view to
			// alternate keys. thisView ends up as the Bview of the last column, and an empty
			// viewCols leaves it null.
			if (vc.getAlternatePkeyInd() != null && vc.getAlternatePkeyInd() > 0) {
				useAlternateKeys = true;
			}
			viewColMap.put(vc.getName(), vc);
			
			nonExtAttrColNames.add(vc.getName());
			
			thisView = vc.getBview();
		}

		ArrayList<String> viewColsUsed = new ArrayList<String>();
		
		String sql = constructLinkedDataSql(viewCols, viewColMap, viewColsUsed);
		logger.log(Level.INFO, "RegularViewData sql = " + sql);
		
		PreparedStatement st = null;
		PreparedStatement parentSt = null;
		ResultSet rs = null;
		ResultSet parentRs = null;

		try {

			st = conn.prepareStatement(sql);

			rs = st.executeQuery();

			HashMap<String, String> nonPriKeyValues = retrieveLinkedDataValues(rs, viewColsUsed);

			HashMap<Long, String> newPriKeyNames = new HashMap<Long, String>();
			HashMap<String, String> newPriKeyValues = new HashMap<String, String>();

			newPriKeyNames = setUpPriKeyCols(thisView, useAlternateKeys, conn);

			Iterator<Long> iter = (Iterator<Long>) newPriKeyNames.keySet().iterator();

			while (iter.hasNext()) {
				Long key = iter.next();
				String value = (String) newPriKeyNames.get(key);
                newPriKeyValues.put(value, "");
			}

			// This replaces the map filled just above. A key name with no value in nonPriKeyValues
			// is absent from the result, not mapped to an empty string.
			newPriKeyValues = locatePriKeyValuesInNonPriKeyValuesMap(newPriKeyNames, nonPriKeyValues);

			HashMap<String, String> attrDefaultOverrideMap = new HashMap<String, String>();

			// Only the first id in createdItemIdList is used. An empty list throws
			// IndexOutOfBoundsException here, inside the try, so it surfaces as a
			// CatalogException.
			String parentQuery = constructParentPriKeyQuery(lvo.linkRel, createdItemIdList);
			parentSt = conn.prepareStatement(parentQuery);
			parentRs = parentSt.executeQuery();

			if (parentRs != null) {
				HashMap<String, String> metaDataMap = getResultSetMetaDataMap(parentRs);
				// Each parent join column is sorted by its sequence number in the child. A number
				// above zero makes it a child key, added to both key maps; anything else is kept
				// as a plain value. Both maps are keyed by name, so a later row overwrites an
				// earlier one.
				while (parentRs.next()) {
					Iterator<String> mdIter = metaDataMap.keySet().iterator();
					while (mdIter.hasNext()) {
						String parentColName = mdIter.next();
						String parentValue = getResultSetValue(parentRs, parentColName, metaDataMap.get(parentColName));
						String fName = getJoinFmtAttrSystemName(lvo.linkRel, parentColName);
						int pkSeqNum = getPkSeqNum(fName, conn);
						if (pkSeqNum > 0) {
							newPriKeyValues.put(fName, parentValue);
							newPriKeyNames.put(new Long(pkSeqNum), fName);
						} else {
							nonPriKeyValues.put(fName, parentValue);
						}
					}
				}

				//Close parent resources
				if (parentRs != null)
					parentRs.close();
			}
			//Close parent resources
		    if (parentSt != null)
			    parentSt.close();

			//formulate the item where from primary keys
		    String itemWhere = constructItemPKeyWhere(newPriKeyNames, true);

		    // The count statement is handed on with one unbound "?" per key and no values bound
		    // here.
		    sql = "SELECT count(*) from B_SNAPSHOT_" + lvo.childRep.getMasterRepositoryId().intValue() + " WHERE " + itemWhere;

			String taxNode = null;

			String attrNameFName = null;
			String attrNamePKName = null;
			String attrValueFName = null;

			SyncInInfo syncInInfo = new SyncInInfo(newPriKeyValues,
					                               newPriKeyNames,
					                               nonPriKeyValues,
					                               repositoryFacade.getMasterDetail(lvo.childRep.getMasterRepositoryId(), bsession),
					                               lvo.childMro,
					                               lvo.childRep, 
					                               oldSyncInInfo.basicInd, 
					                               oldSyncInInfo.taxNodeColName,
					                               oldSyncInInfo.taxNodeValue, 
					                               oldSyncInInfo.mediaZipFileName, 
					                               attrNamePKName,
					                               attrNameFName, 
					                               attrValueFName,
					                               oldSyncInInfo.stateUpdateMsg, 
					                               oldSyncInInfo.transId, 
					                               oldSyncInInfo.msgId,
					                               oldSyncInInfo.itemSecurityList, 
					                               nonExtAttrColNames,
					                               oldSyncInInfo.mediaAttrList, 
					                               oldSyncInInfo.savedSetId,
					                               oldSyncInInfo.jobId, 
					                               oldSyncInInfo.needToRetrieveItemSecurityList,
					                               oldSyncInInfo.overrideLocking, 
					                               oldSyncInInfo.useAlternateKeys, 
					                               oldSyncInInfo.keepValuesInd,
					                               conn, session);

			HashMap<String, String> attrDefaultMap = initializeAttrDefaultValues(repObj.getRepositoryId(),
			                                                                     attrDefaultOverrideMap,
					                                                             syncInHistoryVO.getBjob().getJobId(),
					                                                             conn, bsession);

			Long itemId = doLinkedRepoUpdateOrInsert(sql, null, null, syncInInfo, useAlternateKeys, true,
					                                 allowEventHandler, attrDefaultMap, null, null, null, pltId, repObj.getRepositoryId());			

			// Linked views are only walked when the update or insert returned an item. The new
			// item id becomes the parent for that level.
			if (itemId != null) {
				ArrayList<Long> newCreatedItemIdList = new ArrayList<Long>();
				newCreatedItemIdList.add(new Long(itemId.longValue()));
				handleLinkedViewData(repObj, newCreatedItemIdList, pltId, syncInInfo.priKeyValues, linkedViewCols,
			                         linkedViewObjList, taxNode, syncInInfo, bsession, allowEventHandler, session, conn);
			} 
		} catch (Exception ex) {
			// Every failure is logged and written to the sync log, then rethrown as
			// CatalogException with the original as its cause.
			logger.log(Level.SEVERE, env.getMessageByLocale("catalog.syncIn.failed", bsession) + ex.getMessage());
			writeLog(Calendar.getInstance().getTime() + ": " + env.getMessageByLocale("catalog.syncIn.failed", bsession));
			Object[] vargs = {};
			throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", vargs, ex, bsession);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (st != null)
					st.close();
				// The parent result set and statement may already be closed in the try. Closing a
				// closed JDBC object again has no effect.
				if (parentRs != null)
					parentRs.close();
				if (parentSt != null)
					parentSt.close();
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
				Object[] vargs = {};
				throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", vargs, ex, bsession);
			}
		}

		logger.log(Level.INFO, "Exit ");
	}
	
	/**
	 * 
	 * @param rs
	 * @return
	 * @throws Exception
	 */
	private static HashMap<String, String> getResultSetMetaDataMap(ResultSet rs) throws Exception {
		HashMap<String, String> metaDataMap = new HashMap<String, String>();
		ResultSetMetaData md = rs.getMetaData();
		int numAttrs = md.getColumnCount();
		for (int i = 1; i <= numAttrs; i++) {
			// The map is keyed by column name, so two columns with the same name keep only the
			// type of the later one.
			String attrName = md.getColumnName(i);
			int dataType = md.getColumnType(i);
			String dataTypeStr = DataAccessHelper.constructDataType(dataType);
			metaDataMap.put(attrName, dataTypeStr);
		}
		return metaDataMap;
	}
	
	/**
	 * 
	 * @param rs
	 * @param colName
	 * @param dataType
	 * @return
	 * @throws Exception
	 */
	private static String getResultSetValue(ResultSet rs, String colName, String dataType) throws Exception {
		String value = "";
		if (dataType.equalsIgnoreCase("BIGINT")
				|| dataType.equalsIgnoreCase("DECIMAL")
				|| dataType.equalsIgnoreCase("INTEGER")
				|| dataType.equalsIgnoreCase("SMALLINT")) {
			// Numeric columns, DECIMAL included, are read with getInt, so a SQL NULL comes back as
			// "0". Other types keep null for SQL NULL.
			int val = rs.getInt(colName);
			value = new Integer(val).toString(); 
		} else {
			value = rs.getString(colName);
		}
		return value;
	}
	
	
	/**
	 * 
	 * @param linkRelationship
	 * @param parentMetaDataMap
	 * @return
	 * @throws Exception
	 */
	private static String constructParentPriKeyQuery(BlinkRelationship linkRelationship, HashMap<String, String> parentMetaDataMap) throws Exception {
		
		String query = "";
		
		boolean first = true;
		
		String parentPriKeySelect = "";
		
		//Construct query from join conditions
		Iterator<BlinkJoinCondition> joinIter = linkRelationship.getBlinkJoinConditions().iterator();
		while (joinIter.hasNext()) {
			BlinkJoinCondition ljc = joinIter.next();
			BformatAttr parentAttr = ljc.getBformatAttrByParentFormatAttrId();
			// Join conditions without a parent attribute add nothing. If none has one, the select
			// list is empty.
			if (parentAttr != null) {
				String parentFmtAttrId = parentAttr.getFormatAttrId().toString();
				if (first) {
					first = false;
				} else {
					parentPriKeySelect += ", ";
				}
				parentPriKeySelect += "F_" + parentFmtAttrId;
				// The parent key columns and their data types are put into the caller's
				// parentMetaDataMap, not a fresh one. The single "?" for ITEM_ID is bound by the
				// caller.
				parentMetaDataMap.put("F_" + parentFmtAttrId,  parentAttr.getDataType());
			 }
		}

		String parentSnapshot = "B_SNAPSHOT_" +
		linkRelationship.getBmasterRepository()
		.getMasterRepositoryId().intValue();
		
		query = "select " + parentPriKeySelect + " from " + parentSnapshot + 
		               " WHERE ITEM_ID = ?";
		return query;
	}
	
	/**
	 * 
	 * @param linkRelationship
	 * @param createdItemIdList
	 * @return
	 * @throws Exception
	 */
	private static String constructParentPriKeyQuery(BlinkRelationship linkRelationship, ArrayList<Long> createdItemIdList) throws Exception {
		
		String query = "";
		
		boolean first = true;
		
		String parentPriKeySelect = "";
		
		//Construct query from join conditions
		Iterator<BlinkJoinCondition> joinIter = linkRelationship.getBlinkJoinConditions().iterator();
		while (joinIter.hasNext()) {
			BlinkJoinCondition ljc = joinIter.next();
			BformatAttr parentAttr = ljc.getBformatAttrByParentFormatAttrId();
			if (parentAttr != null) {
				String parentFmtAttrId = parentAttr.getFormatAttrId().toString();
				if (first) {
					first = false;
				} else {
					parentPriKeySelect += ", ";
				}
				parentPriKeySelect += "F_" + parentFmtAttrId;
			} 
		}

		String parentSnapshot = "B_SNAPSHOT_" +
		linkRelationship.getBmasterRepository()
		.getMasterRepositoryId().intValue();
		
		query = "select " + parentPriKeySelect + " from " + parentSnapshot + 
		               " WHERE ITEM_ID = " + createdItemIdList.get(0); 
		return query;
	}

	/**
	 * 
	 * @param conn
	 * @param repObj
	 * @return
	 * @throws Exception
	 */
	private static ArrayList<String> initializeMediaAttrList(Connection conn, BmasterRepository repObj) throws Exception {

		ArrayList<String> mediaAttrList = new ArrayList<String>();

		String sql = "SELECT format_attr_id, data_type from B_FORMAT_ATTR WHERE PROFILE_ID = " + 
             "(SELECT PROFILE_ID from B_MASTER_REPOSITORY WHERE MASTER_REPOSITORY_ID = " + repObj.getMasterRepositoryId().intValue() + ")";

        PreparedStatement st = conn.prepareStatement(sql);

        ResultSet rs = st.executeQuery();

        String dataType = "";
        int attrId = 0;
        while (rs.next()) {
            attrId = rs.getInt(1);
            dataType = rs.getString(2);
            // The comparison is exact and case sensitive. Each match adds an entry such as "F_42"
            // for id 42.
            if (dataType.equals("MEDIA"))
                mediaAttrList.add("F_" + attrId);
	    }
        
        if (rs != null)
           rs.close();

        if (st !=null)
            st.close();

        return mediaAttrList;
	}

	private boolean isExtAttrValue(String viewCol, Connection conn) throws Exception {
		boolean retVal = false;
		logger.log(Level.INFO,"viewCol = " + viewCol );

		PreparedStatement st = null;
		ResultSet rs = null;

        try {
        	String faStr = EPIMUtility.getFormatAttrIdStrFromFName(viewCol);
        	String sql = "select special_function_ind from b_format_attr where format_attr_id = " + faStr;

        	st = conn.prepareStatement(sql);

        	rs = st.executeQuery();
        	
        	// Any returned row marked 14 makes the result true. No row at all leaves it false.
        	while (rs.next()) {
        		long sfi = rs.getLong(1);
        		// 14 marks an extended attribute value
        		if (sfi == 14L) {
        			retVal = true;
        		} 
        	}
        } catch (Exception ex) {
        	logger.log(Level.SEVERE, env.getMessageByLocale("catalog.syncIn.failed", bsession) + ex.getMessage());
            writeLog(Calendar.getInstance().getTime() + ": " + env.getMessageByLocale("catalog.syncIn.failed", bsession));
	    	Object[] vargs = {};
	    	throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", vargs, ex, bsession);        	
        } finally {
           try {
	            if (rs != null)
	               rs.close();
	            if (st !=null)
	               st.close();
           } catch (Exception ex) {	       
           logger.log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
	       Object[] vargs = {};
	       throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", vargs, ex, bsession);
        }
       }
       return retVal;
	}

	/**
	 * Deletes the items whose primary keys are no longer present in the view's temp table.
	 * @param viewVO1
	 * @param masterRep
	 * @param conn
	 * @param priKeyNames1
	 * @param priKeyValues
	 * @param logFileWriter1
	 * @param bsession1
	 * @param session
	 * @return number of deleted items
	 * @throws Exception
	 */
	protected int secondTimeSyncInHandleDeletedItem(Bview viewVO1, BmasterRepository masterRep, Connection conn,
			HashMap<Long, String> priKeyNames1, HashMap<String, String> priKeyValues, PrintWriter logFileWriter1,
			Bsession bsession1, Session session) throws Exception {

		int numDeletes = 0;

		// A count of zero in the view's temp table means these key values no longer come from the
		// view, so the matching item is deleted.
		String sql = "select count(*) from " + viewVO1.getFqname() + "_tmp WHERE ";

		String colName = "";
		boolean firstcol = true;

		Iterator<Long> priKeyIter = priKeyNames1.keySet().iterator();
		while (priKeyIter.hasNext()) {
			// numPriKeys is an instance field and is not reset here, so it keeps adding the key
			// count on every call.
			numPriKeys++;
			Long pkNum = priKeyIter.next();
			String pkVal = priKeyValues.get(priKeyNames1.get(pkNum));
			colName = priKeyNames1.get(pkNum);
			if (firstcol) {
				firstcol = false;
				// A null key value becomes "is null" and takes no parameter. For keys {1:"F_10",
				// 2:"F_12"} with F_12 null, this gives "F_10 = ? AND F_12 is null".
				if (pkVal == null)
					sql += colName + " is null ";
				else
					sql += colName + " = ?";
			} else {
				if (pkVal == null)
					sql += " AND " + colName + " is null ";
				else
					sql += " AND " + colName + " = ?";
			}
		}

		PreparedStatement st3 = conn.prepareStatement(sql);

		// This walks the same unchanged key set as the loop above, in the same order. Only
		// non-null values are bound, so pIndex matches the "?" positions.
		Iterator<Long> iterP = priKeyNames1.keySet().iterator();
		int pIndex = 0;
		while (iterP.hasNext()) {
			Long pKeyNum = iterP.next();
			String pKeyVal = priKeyValues.get(priKeyNames1.get(pKeyNum));
			// null values were written as "is null" and take no parameter
			if (pKeyVal != null) {
				pIndex++;
				st3.setString(pIndex, pKeyVal);
			}
		}

		ResultSet rs3 = st3.executeQuery();

		while (rs3.next()) {
			int deletedCount = rs3.getInt(1);
			if (deletedCount == 0) {
				logger.log(Level.FINE, "...found an Item that should be deleted");

				MasterRepositoryObject masterRepObj = new MasterRepositoryObject(masterRep);

				HashMap<Long, String> getItemPriKeysMap = new HashMap<Long, String>();
				Iterator<Long> iterPK = priKeyNames1.keySet().iterator();
				while (iterPK.hasNext()) {
					Long p = iterPK.next();
					// Keys that DataAccessHelper treats as a null sequence are left out of the
					// item lookup.
					if (!DataAccessHelper.isNullSequence(priKeyNames1.get(p), priKeyValues.get(priKeyNames1.get(p)))) {
						getItemPriKeysMap.put(p, priKeyValues.get(priKeyNames1.get(p)));
					}
				}

				// With every key left out there is nothing to look items up by. The item is kept
				// and only a log line is written.
				if (getItemPriKeysMap.size() == 0) {
					writeLog("Attempted to Delete Item but there are no primary keys to find item with; this can happen if View Mapping is from a repository with just one primary key being a Sequence attribute");
				} else {
					ArrayList<CustomRepositoryItem> itemList = repositoryDataFacade.getItems(getItemPriKeysMap,
							masterRepObj, false, null, null, bsession1);
					Iterator<CustomRepositoryItem> iter1 = itemList.iterator();
					// Every item that matches the remaining keys is deleted and counted, so one
					// missing row can remove several items.
					while (iter1.hasNext()) {
						CustomRepositoryItem item = iter1.next();
						repositoryItemFacade.deleteItem(item, bsession1);
						numDeletes++;
					}
				}
			}
		}

		if (rs3 != null)
			rs3.close();

		st3.close();

		return numDeletes;
	}

	/**
	 * 
	 * @param priKeyNames
	 * @param useAlternateKeys
	 * @return
	 * @throws Exception
	 */
	private static String constructItemPKeyWhere(HashMap<Long, String> priKeyNames, boolean useAlternateKeys)
			throws Exception {

		String itemWhere = "";
		boolean firstPKey = true;

		Iterator<Long> iter = priKeyNames.keySet().iterator();
		while (iter.hasNext()) {
			// Map keys are normally Long. A String key is parsed as a number, and a non-numeric
			// one throws NumberFormatException.
			Object pKey = iter.next();
			Long pKeyNum = null;
			if (pKey instanceof Long) {
				pKeyNum = (Long) pKey;
			} else {
				pKeyNum = new Long((String) pKey);
			}
			// For keys {1:"F_10", 2:"F_12"}, alternate keys give "F_10 = ?  AND F_12 = ? " and
			// otherwise "PK_COL_1 = ?  AND PK_COL_2 = ? ". An empty map gives "".
			if (firstPKey) {
				firstPKey = false;
				if (useAlternateKeys)
					itemWhere = (String) priKeyNames.get(pKeyNum) + " = ? ";
				else
					itemWhere = "PK_COL_" + pKeyNum.intValue() + " = ? ";
			} else {
				if (useAlternateKeys)
					itemWhere += " AND " + priKeyNames.get(pKeyNum) + " = ? ";
				else
					itemWhere += " AND PK_COL_" + pKeyNum.intValue() + " = ? ";
			}
		}

		return itemWhere;
	}
}
