package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SummaryFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.SyncInResultObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

public class CatalogSyncInEngine {

	/**
	 * The name and value attributes stay null unless the relationship's sub type is "0".
	 */
	public class LinkViewObj {
		public BlinkRelationship linkRel = null;
		public BmasterRepository childRep = null;
		public MasterRepositoryObject childMro = null;
		public BformatAttr attrNameFmtAttr = null;
		public BformatAttr attrValueFmtAttr = null;
		
		public LinkViewObj (BlinkRelationship linkRel, BmasterRepository childRep, MasterRepositoryObject childMro, BformatAttr attrNameFmtAttr, BformatAttr attrValueFmtAttr ){
			this.linkRel = linkRel;
			this.childRep = childRep;
			this.childMro = childMro;
			this.attrNameFmtAttr = attrNameFmtAttr;
			this.attrValueFmtAttr = attrValueFmtAttr;
		}
	}

	protected static EPIMLogger logger = CatalogSyncInEngine.logManager.getLogger("com.mitevan.epim.io");
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance(); 
	protected static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
	protected static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();	

	protected static RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();

	
	/**
	 * Maps a primary key position (1-based) to its F_ field name. Result entries use positions 1
	 * to 5.
	 */
	protected HashMap<Long, String> priKeyNames = new HashMap<Long, String>();
	
	/**
	 * Maps each item's platform item id to its repository item id. Items without an item id are
	 * skipped, and a repeated platform id keeps the last item id.
	 */
	private void addToUpdatedItemList(HashMap<Long, Long> pltUpdatedItemIdMap, ArrayList<CustomRepositoryItem> createdItemList) {
		if (pltUpdatedItemIdMap == null || createdItemList == null) {
			return;
		} 
		
		Iterator<CustomRepositoryItem> iter = createdItemList.iterator();
		while (iter.hasNext()) {
			CustomRepositoryItem cri = iter.next();
			if (cri.getItemId() != null) {
				pltUpdatedItemIdMap.put(cri.getPltItemId(), cri.getItemId());
			}
		}
	}
	
	/**
	 * A repository with no entry in the map counts as not create-only.
	 */
	private Boolean getCreateOnlyValue(HashMap<Long, Boolean> createOnlyMap, Long repositoryId) {
		Boolean retVal = null;
		
		retVal = createOnlyMap.get(repositoryId);
		if (retVal == null) {
			retVal = new Boolean(false);
		}
		
		return retVal;
	}
	
	/**
	 * The options are written back after the flag is set, so the flag is stored for this job.
	 */
	private static void setShouldProduceErrorFile(Long jobId) throws Exception{
		ImportOptionsObj importOptions = SyncInJobSetting.getInstance().getImportOptions(jobId);
		importOptions.setShouldProduceExportOfErrors(true);
		SyncInJobSetting.getInstance().setImportOptions(jobId, importOptions);
	}
	
	/**
	 * Produces text like " A = 1; B = 2", in the map's iteration order, which HashMap does not
	 * define. A null map gives an empty string.
	 */
	private static String composeSummaryFieldsString(HashMap<String, SummaryFormatAttrValue> summaryFieldsMap) throws Exception{
		String summaryFieldsStr = "";
		boolean first = true;
		
		if (summaryFieldsMap == null) {
			return summaryFieldsStr;
		}
		Iterator<String> iter = summaryFieldsMap.keySet().iterator();
		
		while (iter.hasNext()) {
			if (first) {
				first = false;
			}else {
				summaryFieldsStr += ";";				
			}
			String key = iter.next();
			SummaryFormatAttrValue sfav = summaryFieldsMap.get(key);
			summaryFieldsStr += " " + sfav.getDisplayName() + " = " + sfav.getValue();	
		}
		return summaryFieldsStr;
	}
	
	
	/**
	 * Each item adds " Existing Item: <owner attr name> = <owner value>; <summary fields>". Every
	 * item must carry a value under the owner attribute's F_ key.
	 */
	private static String constructNotOwnerDetailsMsg(ArrayList<CustomRepositoryItem> itemList, MasterDetailObject mdo) throws Exception{
		String msg = "";
		
		if (itemList == null || itemList.size() <= 0) {
			return msg;
		}
		
		Iterator<CustomRepositoryItem> iter = itemList.iterator();
		while (iter.hasNext()) {
			CustomRepositoryItem item = iter.next();
			String ownerFmtAttrKey = "F_" + mdo.getOwnerFmtAttr().getFormatAttrId().intValue();
			String ownerFmtAttrName = mdo.getOwnerFmtAttr().getName();
			CustomFormatAttrValue cfav = (CustomFormatAttrValue) item.getItemMap().get(ownerFmtAttrKey);
			String ownerFmtAttrValue = cfav.getValue();
			String summaryFieldsStr = composeSummaryFieldsString(item.getSummaryFieldsMap());			
			msg += " Existing Item: " + ownerFmtAttrName + " = " + ownerFmtAttrValue + "; " + summaryFieldsStr;			
		}
		
		return msg;
	}
	
	private static String composeSourceString(Long jobId, HashMap<String, String> priKeyValues, HashMap<String, String> nonPriKeyValues, BimportConfigDetail icd, long pltId, Connection conn) throws Exception {
		HashMap<Long, String> colPositionToFNameMap = null;
		String sourceStr = "";

		if (icd != null) {
			sourceStr = SyncInResultObject.getSourceDataForRow(conn, jobId, pltId );
		}
		// Falls back to rebuilding the row from key values when no import config is given or the
		// stored source data is null or empty. The null map makes the callee load the job's own
		// position map.
		if ( sourceStr == null || sourceStr.length() == 0) {
			sourceStr = composeSourceString(jobId, priKeyValues, nonPriKeyValues, colPositionToFNameMap, icd);
		}
		return sourceStr;
	}

	
	private static String getMapValueAtPosition(HashMap<?, ?> colPositionToFNameMap, int i, BimportConfigDetail icd) throws Exception{
		String retValue = null;
		if (colPositionToFNameMap == null) {
			return retValue;
		}
		
		// the map keys may be either Long or String positions
		Iterator<?> iter1 = colPositionToFNameMap.keySet().iterator();
		// The key type is taken from the first key only, so every key in the map must share that
		// type.
		Object keyObj = iter1.next();
		if (keyObj instanceof Long) {
			retValue = (String) colPositionToFNameMap.get(new Long(i));
		} else if (keyObj instanceof String) {
			retValue = (String) colPositionToFNameMap.get(new String(i + ""));
		}
		if (retValue != null && retValue.length() > 0) {
			// A mapped name that is not already an F_ name is matched case-insensitively against
			// source column names and replaced by "F_" plus that column's format attribute id. If
			// several columns match, the last match wins.
			if (!retValue.startsWith("F_") && icd != null && icd.getBimportConfigColumns() != null) {
				Iterator<BimportConfigColumn> iter = icd.getBimportConfigColumns().iterator();
				while (iter.hasNext()) {
					BimportConfigColumn col = iter.next();
					if (col.getSourceColumnName() != null && col.getSourceColumnName().equalsIgnoreCase(retValue)) {
						retValue = "F_" + col.getBformatAttr().getFormatAttrId().intValue();
					}
				}
			}
		}
		
		return retValue;
	}
		
	private static String composeSourceString(Long jobId, HashMap<String, String> priKeyValues, HashMap<String, String> nonPriKeyValues, HashMap<Long, String> colPositionToFNameMap, BimportConfigDetail icd) throws Exception {
		String retValue = "";
		
		if (colPositionToFNameMap == null) {
			colPositionToFNameMap = SyncInJobSetting.getInstance().getColPositionToFNameMap(jobId);
		}
		
		if (colPositionToFNameMap != null) {
			int mapSize = colPositionToFNameMap.size();
			
			int highestPosition = findHighestPosition(colPositionToFNameMap);
			int numDone = 0;
			int i = 1;
			String	fName;
			// Positions run from 1 to the highest key, and a comma is added before every position
			// after the first, even where no name is mapped. For example, {1:F_10, 3:F_12} with
			// values a and c gives "a,,c". The loop stops early once every mapped name has been
			// written.
			while (numDone < mapSize && i <= highestPosition) {
				if (i > 1) {
					retValue += ",";
				}
				fName = getMapValueAtPosition(colPositionToFNameMap, i, icd);
				if (fName != null) {
					if (priKeyValues.containsKey(fName)) {
						retValue += priKeyValues.get(fName);
					} else {
						retValue += nonPriKeyValues.get(fName);
					}
					numDone++;
				} 
				i++;	
			}
		} 
		
		return retValue;
	}
		
	private static int findHighestPosition(HashMap<?, ?> colPositionToFNameMap) throws Exception{
		// The result is never below 1, even for an empty or null map. String keys must parse as
		// numbers, and keys of any other type count as 0.
		int retNum = 1;
		if (colPositionToFNameMap != null) {
			Iterator<?> iter = colPositionToFNameMap.keySet().iterator();
			while (iter.hasNext()) {
				Object keyObj = iter.next();
				int value = 0;
				if (keyObj instanceof Long) {
					value = ((Long)keyObj).intValue();
				} else if (keyObj instanceof String) {
					Long keyLong = new Long((String)keyObj);
					value = keyLong.intValue();
				}
				if (value > retNum) {
					retNum = value;
				}
			}
			return retNum;
		} 
		
		return retNum;
	}

	private static boolean isNullSequenceToBeGenerated(HashMap<Long,String> priKeyNames, MasterDetailObject mdo) throws Exception{
		boolean retValue = false;
		
		// True only for a single primary key stored at position 1 whose format attribute generates
		// a sequence.
		if (priKeyNames != null && priKeyNames.size() == 1) {
			String priKeyName = priKeyNames.get(new Long(1));
			
			BformatAttr fa = fmtAttrManager.getFormatAttrObj(EPIMUtility.getFormatAttrIdFromFName(priKeyName));
			if (EPIMUtility.isSeqGenFormatAttr(fa)) {
				retValue = true;
			}
		}
		
		return retValue;
	}
		
	/**
	 * Writes one result entry per item. A null list writes nothing.
	 */
	private static void makeSyncInResultEntry(Connection conn, ArrayList<CustomRepositoryItem> createdItemList, Long jobId, long pltId, String actionStr, String autoSeqColName, String status, String msg, String repoName, Long icdId, String taxNode, SyncInResultObject siro, HashMap<Long,String> priKeyNames1, HashMap<String, String> priKeyValues) throws Exception {
		if (createdItemList == null) {
			return;
		}
		Iterator<CustomRepositoryItem> it = createdItemList.iterator();
		while (it.hasNext()) {
			CustomRepositoryItem returnedItem = it.next();
			makeSyncInResultEntry(conn, returnedItem, jobId, pltId, actionStr, autoSeqColName, status, msg, repoName, icdId, taxNode, siro, priKeyNames1, priKeyValues);
		}		
	}
	
	/**
	 * Collects the item's value for each primary key name. Names the item lacks are left out
	 * instead of being stored as null.
	 */
	private static HashMap<String, String> setPriKeyValues(HashMap<Long,String> priKeyNames, CustomRepositoryItem item) throws Exception{
		HashMap<String, String> priKeyValues = new HashMap<String, String>();
		if (priKeyNames == null || item == null) {
			return priKeyValues;
		}
		
		Iterator<Long> priKeyIter = priKeyNames.keySet().iterator();
		while (priKeyIter.hasNext()) {
			Long colNum = priKeyIter.next();
			String colName = priKeyNames.get(colNum);
			HashMap<String, CustomFormatAttrValue> thisItemMap = item.getItemMap();
			CustomFormatAttrValue cfav = thisItemMap.get(colName);
			if (cfav != null) {
				priKeyValues.put(colName,cfav.getValue());
			}
		}
		return priKeyValues;
	}
	
	private static void makeSyncInResultEntry(Connection conn, ArrayList<CustomRepositoryItem> createdItemList, Long jobId, long pltId, String actionStr, String autoSeqColName, String status, String msg, String repoName, Long icdId, String taxNode, SyncInResultObject siro, HashMap<Long,String> priKeyNames1, HashMap<String, String> priKeyValues, ArrayList<PreparedStatement> siroUpdatePKstList, PreparedStatement insertSt) throws Exception {
		if (createdItemList == null) {
			return;
		}
		Iterator<CustomRepositoryItem> it = createdItemList.iterator();
		while (it.hasNext()) {
			CustomRepositoryItem returnedItem = it.next();
			// priKeyValues is filled from the first item only, then reused for every later item
			// because it is no longer null. Each per-item call still refills null or "null" values
			// from its own item.
			if (priKeyValues == null) {
				priKeyValues = setPriKeyValues(priKeyNames1, returnedItem);
			}
			makeSyncInResultEntry(conn, returnedItem, jobId, pltId, actionStr, autoSeqColName, status, msg, repoName, icdId, taxNode, siro, priKeyNames1, priKeyValues, siroUpdatePKstList, insertSt);
		}		
	}
	
	private static void makeSyncInResultEntry(Connection conn, CustomRepositoryItem item, Long jobId, long pltId, String actionStr, String autoSeqColName, String status, String msg, String repoName, Long icdId, String taxNode, SyncInResultObject siro, HashMap<Long,String> priKeyNames1, HashMap<String, String> priKeyValues) throws Exception {
		String sourceData = null;
		Long parentItemId = null;

		String parentRepoName = SyncInJobSetting.getInstance().getParentRepoName(jobId);
		String parentItemAutoSequenceNum = null;
		if (parentRepoName != null) {
			parentItemId = siro.getParentItemId();
			parentItemAutoSequenceNum = siro.getParentItemAutoSequenceNum();
		}
		
		// The parent item details are read before this check, but a null item produces no result
		// entry.
		if (item == null) {
			return;
		}
					
		priKeyValues = updatePriKeyValuesMap(item, priKeyValues, autoSeqColName);

		String pk1 = null;
		String pk2 = null;
		String pk3 = null;
		String pk4 = null;
		String pk5 = null;
		// Only key positions 1 to 5 are recorded, and any higher position is ignored.
		if (priKeyNames1 != null) {
			Iterator<Long> iter = priKeyNames1.keySet().iterator();
			while (iter.hasNext()) {
				Long num = iter.next();
				String fName = priKeyNames1.get(num);
				String value = priKeyValues.get(fName);
				if (num.intValue() == 1) {
					pk1 = value;
				} else if (num.intValue() == 2) {
					pk2 = value;
				} else if (num.intValue() == 3) {
					pk3 = value;
				} else if (num.intValue() == 4) {
					pk4 = value;
				} else if (num.intValue() == 5) {
					pk5 = value;
				} 	
			}
		}
		
		// The auto-sequence column fills its primary key slot only when that slot is still null or
		// empty after the named keys are placed. The format attribute must exist for this column.
		if (autoSeqColName != null) {
			BformatAttr fa = FmtAttrManager.getInstance().getFormatAttrObj(autoSeqColName);
			if (fa.getPkeySeqNum() != null) {
				String value = priKeyValues.get(autoSeqColName);
				if (fa.getPkeySeqNum().intValue() == 1 && (pk1 == null || pk1.length() == 0)) {
					pk1 = value;
				} else if (fa.getPkeySeqNum().intValue() == 2 && (pk2 == null || pk2.length() == 0) ) {
					pk2 = value;
				} else if (fa.getPkeySeqNum().intValue() == 3 && (pk3 == null || pk3.length() == 0) ) {
					pk3 = value;
				} else if (fa.getPkeySeqNum().intValue() == 4 && (pk4 == null || pk4.length() == 0) ) {
					pk4 = value;
				} else if (fa.getPkeySeqNum().intValue() == 5 && (pk5 == null || pk5.length() == 0) ) {
					pk5 = value;
				} 
			}
		}
		
		EPIMUtility.addSyncInResultEntry(conn, jobId, pltId, actionStr, item.getItemId(), getAutoGeneratedValue(item, autoSeqColName), parentItemId, parentItemAutoSequenceNum, status, msg, sourceData, repoName, icdId, taxNode, pk1, pk2, pk3, pk4, pk5, false);
	}
	
	private static void makeSyncInResultEntry(Connection conn, CustomRepositoryItem item, Long jobId, long pltId, String actionStr, String autoSeqColName, String status, String msg, String repoName, Long icdId, String taxNode, SyncInResultObject siro, HashMap<Long,String> priKeyNames1, HashMap<String, String> priKeyValues, ArrayList<PreparedStatement> siroUpdatePKstList, PreparedStatement insertSt) throws Exception {
		String sourceData = null;
		Long parentItemId = null;
		
		String parentRepoName = SyncInJobSetting.getInstance().getParentRepoName(jobId);
		
		String parentItemAutoSequenceNum = null;
		if (parentRepoName != null) {
			parentItemId = siro.getParentItemId();
			parentItemAutoSequenceNum = siro.getParentItemAutoSequenceNum();
		}
		
		if (item == null) {
			return;
		}
		
		priKeyValues = updatePriKeyValuesMap(item, priKeyValues, autoSeqColName);

		String pk1 = null;
		String pk2 = null;
		String pk3 = null;
		String pk4 = null;
		String pk5 = null;
		if (priKeyNames1 != null) {
			Iterator<Long> iter = priKeyNames1.keySet().iterator();
			while (iter.hasNext()) {
				Long num = iter.next();
				String fName = priKeyNames1.get(num);
				String value = priKeyValues.get(fName);
				if (num.intValue() == 1) {
					pk1 = value;
				} else if (num.intValue() == 2) {
					pk2 = value;
				} else if (num.intValue() == 3) {
					pk3 = value;
				} else if (num.intValue() == 4) {
					pk4 = value;
				} else if (num.intValue() == 5) {
					pk5 = value;
				} 	
			}
		}
		
		if (autoSeqColName != null) {
			BformatAttr fa = FmtAttrManager.getInstance().getFormatAttrObj(autoSeqColName);
			if (fa.getPkeySeqNum() != null) {
				String value = priKeyValues.get(autoSeqColName);
				if (fa.getPkeySeqNum().intValue() == 1 && (pk1 == null || pk1.length() == 0)) {
					pk1 = value;
				} else if (fa.getPkeySeqNum().intValue() == 2 && (pk2 == null || pk2.length() == 0) ) {
					pk2 = value;
				} else if (fa.getPkeySeqNum().intValue() == 3 && (pk3 == null || pk3.length() == 0) ) {
					pk3 = value;
				} else if (fa.getPkeySeqNum().intValue() == 4 && (pk4 == null || pk4.length() == 0) ) {
					pk4 = value;
				} else if (fa.getPkeySeqNum().intValue() == 5 && (pk5 == null || pk5.length() == 0) ) {
					pk5 = value;
				} 
			}
		}
		
		// Same steps as the variant without statements, except that the caller's prepared
		// statements are passed through to addSyncInResultEntry.
		EPIMUtility.addSyncInResultEntry(conn, jobId, pltId, actionStr, item.getItemId(), getAutoGeneratedValue(item, autoSeqColName), parentItemId, parentItemAutoSequenceNum, status, msg, sourceData, repoName, icdId, taxNode, pk1, pk2, pk3, pk4, pk5, false, siroUpdatePKstList, insertSt);
	}
	
	private static HashMap<String, String> updatePriKeyValuesMap(CustomRepositoryItem item, HashMap<String, String> priKeyValues, String autoSeqColName)
																																										throws Exception {
		//if any value is missing (null) take it from the item.		
		HashMap<String, String> updatedValues = new HashMap<String, String>();
		if (priKeyValues != null) {
			Iterator<String> iter = priKeyValues.keySet().iterator();
			while (iter.hasNext()) {
				String fName = iter.next();
				String value = priKeyValues.get(fName);
				if (value == null || value.equalsIgnoreCase("null")) {
					CustomFormatAttrValue cfav = (CustomFormatAttrValue) item.getItemMap().get(fName);
					if (cfav != null) {
						value = cfav.getValue();
					}
				}
				updatedValues.put(fName, value);
			}
		}
		
		//get the autoGenNumValue
		if (autoSeqColName != null) {
			CustomFormatAttrValue formatAttrValue = (CustomFormatAttrValue) item.getItemMap().get(autoSeqColName);
			updatedValues.put(autoSeqColName, formatAttrValue.getValue());
		}
		return updatedValues;
	}
	
	private ArrayList<LinkViewObj> setupLinkedViewObjList(
			HashMap<Long, ArrayList<BviewColumn>> linkedViewCols, Bsession bsession)
			throws Exception {

		ArrayList<LinkViewObj> returnList = new ArrayList<LinkViewObj>();

		logger.log(Level.INFO, "Enter");

		// A null or empty map yields an empty list. Otherwise there is one entry per link
		// relationship, in HashMap key order.
		if (linkedViewCols != null && linkedViewCols.size() > 0) {
			Iterator<Long> iter = linkedViewCols.keySet().iterator();
			while (iter.hasNext()) {
				Long linkRelationshipId = iter.next();

				BlinkRelationship linkRelationship = repositoryLinkFacade
						.getLinkRelationship(linkRelationshipId, true, bsession);
				// first get the link child repository
				Iterator<?> baIter = linkRelationship.getBlinkChildRepositories()
						.iterator();
				// Only the first child repository of the relationship is used.
				BlinkChildRepository linkChildRepository = (BlinkChildRepository) baIter
						.next();
				BmasterRepository childRep = linkChildRepository
						.getBmasterRepository();

				MasterRepositoryObject childMro = repositoryFacade
						.getMasterRepository(childRep.getRepositoryId(), bsession);

				//check for subTypeCode on the linked relationship
				BformatAttr attrNameFmtAttr = null;
				BformatAttr attrValueFmtAttr = null;
				// sub type "0" links via attribute name / attribute value pairs
				if (linkRelationship.getSubTypeCode() != null && 
						linkRelationship.getSubTypeCode().equals("0")) {
					// special function 13: attribute name attribute
					attrNameFmtAttr = repositoryDataFacade
							.findSpecialFunctionFmtAttr(childMro, 13L);
					if (attrNameFmtAttr == null) {
						String str = "No attribute has been defined as the Attribte Name attribute for Repository: "
								+ childMro.getMasterRepository().getName();
						logger.log(Level.SEVERE, str);
						Object[] vargs = { str };
						throw new CatalogException("catalog.syncIn",
								"catalog.error.syncIn", vargs, bsession);
					}
		
					// special function 14: attribute value attribute
					attrValueFmtAttr = repositoryDataFacade
							.findSpecialFunctionFmtAttr(childMro, 14L);
					if (attrValueFmtAttr == null) {
						String str = "No attribute has been defined as the Attribte Value attribute for Repository: "
								+ childMro.getMasterRepository().getName();
						logger.log(Level.SEVERE, str);
						Object[] vargs = { str };
						throw new CatalogException("catalog.syncIn",
								"catalog.error.syncIn", vargs, bsession);
					}
				}

				LinkViewObj lvo = new LinkViewObj(linkRelationship, childRep,
						childMro, attrNameFmtAttr, attrValueFmtAttr);

				returnList.add(lvo);
			}
		}

		logger.log(Level.INFO, "Exit ");
		return returnList;
	}

}
