package com.mitevan.epim.shared.catalog;
import com.csvreader.CsvWriter;
import com.mitevan.epim.shared.catalog.util.PublishJobSettingObj;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BdesignElement;
import com.mitevan.epim.shared.model.BenablePubItemSeq;
import com.mitevan.epim.shared.model.BenablePubProduct;
import com.mitevan.epim.shared.model.BenablePubSection;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CatalogRepoInfo;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;

/**
 * Builds InDesign CSV publish output: resolves taxonomy context mappings,
 * collects element values, reads hierarchy values from the snapshot tables,
 * and walks enabled sections to process each product's main items.
 */
public class CatalogPublishIndesignCsv {
	protected static EnvironmentManager env = EnvironmentManager.getInstance();

	protected static EPIMLogger logger = logManager
			.getLogger("com.mitevan.epim.io");

	protected static RepositoryDataFacade rdf_ = RepositoryDataFacade
			.getInstance();	
	
	protected static ProfileFacade profilef_ = ProfileFacade
			.getInstance();	
	
	protected static PubUtil pubUtil = new PubUtil();
	
	private Bsession bsession = null;	
	
	/**
	 * Element type, then element name, to the value collected for the current record.
	 */
	protected HashMap<String, LinkedHashMap<String, PubOutputDataObj>> outputValueHash =
		new HashMap<String, LinkedHashMap<String, PubOutputDataObj>>();
	
	protected HashMap<Long, PubMappingDetailObj> pubMappingDetailObjHash =
		new HashMap<Long, PubMappingDetailObj>();
	
	private PrintWriter logFileWriter = null;
	
	private CsvWriter recordCsvLogWriter = null;
	
	private HashSet<Long> inputMainItemIdSet = new HashSet<Long>();
	
	/**
	 * Total milliseconds spent in successful element evaluations.
	 */
	private long vtlTime = 0L;
	
	private BpubContextMapping getContextMappingForRep (
			HashMap<String, BpubContextMapping> pubContextMappingHash,
			BpubContext pubContext, String taxonomyAttrValue) throws Exception, CatalogException {
		
		BpubContextMapping pubContextMapping = null;
		if (taxonomyAttrValue == null ||
			taxonomyAttrValue.trim().length() == 0) {
			// A blank value goes straight to the root mapping without a record row. This key
			// literal must match the one used in processMainItemRecordFromEnable exactly,
			// including its spacing.
			pubContextMapping = pubContextMappingHash.get("---Taxonomy Root ---");
			return pubContextMapping;
		}
		if (taxonomyAttrValue != null && taxonomyAttrValue.trim().length() != 0) {
			pubContextMapping = pubContextMappingHash.get(taxonomyAttrValue);
			if (pubContextMapping == null) {
				HashMap<String, BcodeSetDetail> codeSetDetailMap =
					profilef_.getCodeSetDetailMap(pubContext.getBcodeSetByTaxonomyCodeSetId().getCodeSetId(),
							false, bsession);
				ArrayList<BcodeSetDetail> parentCodeSetDetailList =
					profilef_.getParentHierarchyList(codeSetDetailMap, taxonomyAttrValue);
				if (parentCodeSetDetailList != null && parentCodeSetDetailList.size() != 0) {
					// Parents are tried from the last list entry to the first, and the first one
					// with a mapping wins.
					for (int i=parentCodeSetDetailList.size()-1; i >= 0; i--) {
						BcodeSetDetail codeSetDetail =
							parentCodeSetDetailList.get(i);
						pubContextMapping = pubContextMappingHash.get(codeSetDetail.getCode());
						if (pubContextMapping != null) {
							break;
						}
					}
				}
			}
		}
		// Falls back to the root mapping and records an informational row only when a root mapping
		// exists. Otherwise it returns null and writes no record.
		if (pubContextMapping == null) {
			pubContextMapping = pubContextMappingHash.get("---Taxonomy Root ---");
			if (pubContextMapping != null) {
				String errMsg = "No mapping defined for taxonomy node "
						+ taxonomyAttrValue + ". The root mapping is used.";
				pubUtil.writeRecordError(null, null,
						null, taxonomyAttrValue, taxonomyAttrValue,
						true,  errMsg, recordCsvLogWriter, bsession);
			}
		}
		
		return pubContextMapping;
	}	
	
	/**
	 * Keeps letters, digits, '#', '@' and '$' and turns every other character into one underscore,
	 * so the length is kept. For example, "Unit Price (USD)" becomes "Unit_Price__USD_". An empty
	 * input gives "".
	 */
	private static String getValidIndesignColumnName (String inStr) {
		String retStr = "";
		int length = inStr.length();
		
		for (int i=0; i<length; i++) {
			char chr = inStr.charAt(i);
			if (Character.isLetterOrDigit(chr) ||
				chr == '#' || 
				chr == '@' || 
				chr == '$'|| 
				chr == '#') {
				retStr += chr;				
			}
			else {
				retStr +=  "_";
			}
		}
		
		return retStr;
	}	

	private void getOutputValue (PubSpecObj pubSpecObj,
			BpubContextMapping pubContextMapping,
			boolean isAccessory, StringBuffer errMsgBuf,
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash)
			throws CatalogException, Exception {
		
		logger.log(Level.INFO, "Enter");
		if (pubContextMapping == null) {
			return;
		}
		Iterator<BpubMappingDetail> iter = pubContextMapping.getBpubMappingDetails().iterator();
		while (iter.hasNext()) {
			BpubMappingDetail mappingDetail = iter.next();
			String eleValue = null;
			
			try {
				long startTime = System.currentTimeMillis();
				eleValue =
					pubUtil.getElementValue(pubSpecObj, mappingDetail, false, isAccessory,
							errMsgBuf, repLinkRelInfoHash, pubMappingDetailObjHash, bsession);
				vtlTime += (System.currentTimeMillis() - startTime);
			}
			catch (Exception ex) {
				if (errMsgBuf != null) {
					if (errMsgBuf.length() != 0) {
						errMsgBuf.append(".  ");
					}
					errMsgBuf.append("ParseErrorException on: " +
							mappingDetail.getElementFormula() + ": "
							+ pubUtil.formatErrorMessage(ex));
				}
			}
			
			BdesignElement ele = mappingDetail.getBdesignElement();
			if (ele == null) {
				continue;
			}
			
			LinkedHashMap<String, PubOutputDataObj> eleHash = outputValueHash.get(ele.getElementType());
			// Only element names already registered in outputValueHash receive values. A
			// registered name holding null gets a new output object.
			if (eleHash == null ||
				!eleHash.containsKey(ele.getElementName())) {
				continue;
			}
			PubOutputDataObj outputDataObj = eleHash.get(ele.getElementName());
			if (outputDataObj == null) {
				outputDataObj = new PubOutputDataObj();
				eleHash.put(ele.getElementName(), outputDataObj);
			}
			outputDataObj.setMappingDetail(mappingDetail);
			outputDataObj.setEleValue(eleValue);
		}		
		logger.log(Level.INFO, "Exit");
	}
	
	private static HashMap<String, String> getHierarchyValue(PubSpecObj pubSpecObj, 
			CatalogRepoInfo catRepoInfo, BcodeSet pubHierarchy, CustomRepositoryItem item) throws Exception {
		
		HashMap<String, String> nodeValueHash = new HashMap<String, String>();
		// Null means the repo info is unusable or the item is missing. An empty map means the
		// query ran and found no rows.
		if (catRepoInfo == null || !catRepoInfo.isValid() ||
			item == null) {
			return null;
		}
		
		String query = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			rdf_.setDataBaseOptimizer(conn);
						
			// With the catalog repo, rows are matched by hierarchy name and the product's link
			// key. Otherwise they are matched directly by item id in the product snapshot table.
			if (catRepoInfo.isUseCatalogRepo()) {
			
				query =
					"SELECT "
							+ catRepoInfo.getNodeValueFname() + ","
							+ catRepoInfo.getSeqNumFname() + " from "
							+ catRepoInfo.getSnapShotTableName() + " where "
							+ catRepoInfo.getHierarchyNameFname() + " = ? and "	
							+ catRepoInfo.getIdFname() + " = ?";
	
				pst = conn.prepareStatement(query);
				pst.setString(1, pubHierarchy.getName());
				
				String prodKey = pubUtil.getFmtAttrValue(pubSpecObj, item, 
						catRepoInfo.getProdRepoLinkAttr(), 
						catRepoInfo.getProdRepoLinkAttrFname());

				pst.setString(2, prodKey);
			}
			else {
				query =
					"SELECT "
							+ catRepoInfo.getNodeValueFname() + ","
							+ catRepoInfo.getSeqNumFname() + " from "
							+ catRepoInfo.getProdRepoSnapShotTableName() + " where item_id = ?" ;
	
				pst = conn.prepareStatement(query);
				pst.setLong(1, item.getItemId());
			}
			rs = pst.executeQuery();

			while (rs.next()) {
				String nodeValue = rs.getString(1);
				String seqNum = rs.getString(2);
				// Maps node value to sequence number. A repeated node value keeps the last row
				// read.
				nodeValueHash.put(nodeValue, seqNum);
			}
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "query:" + query);
			logger.log(Level.SEVERE, "item id:" + item.getItemId());
			
			throw ex;
		}
		finally {
			if (rs != null) {
				rs.close();
			}
			if (pst != null) {
				pst.close();
			}
			// Errors while closing the connection are ignored so they cannot replace an exception
			// already thrown from the try block.
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}						
			}
			catch (Exception e) {}
		}

		return nodeValueHash;
	}
	
	private HashMap<String, String> getHierarchyValue(
		CatalogRepoInfo catRepoInfo, BcodeSet taxonomy,
		Collection<Long> itemIdSet) throws Exception {
		
		HashMap<String, String> nodeValueHash = new HashMap<String, String>();
		// Each batch binds at most 1990 ids plus the hierarchy name, so 1991 parameters per
		// statement. For 5000 ids the recursion runs batches of 1990, 1990 and 1020.
		int maxParamSize = 1990;
		if (catRepoInfo == null || !catRepoInfo.isValid() ||
			itemIdSet == null || itemIdSet.size() == 0) {
			// Returns null, not an empty map, for an invalid repo info or an empty id set. Callers
			// must tell these apart from "no rows".
			return null;
		}
		
		// split large id sets into batches to limit the bind parameters of the "in" clause
		if (itemIdSet.size() > maxParamSize) {
			HashSet<Long> subIdSet = new HashSet<Long>();
			Iterator<Long> iter = itemIdSet.iterator();
			while (iter.hasNext()) {
				Long itemId = iter.next();
				// A full batch is queried before the current id is added, so the id starts the
				// next batch. Each recursive call is below the threshold and goes straight to the
				// query.
				if (subIdSet.size() >= maxParamSize) {
					HashMap<String, String> subNodeValueHash =
						getHierarchyValue(catRepoInfo, taxonomy, subIdSet);
					if (subNodeValueHash != null) {
						// Batches are merged with putAll, so when two batches return the same node
						// value, the later batch's sequence number wins.
						nodeValueHash.putAll(subNodeValueHash);
						subIdSet = new HashSet<Long>();
					}
				}
				subIdSet.add(itemId);
			}
			HashMap<String, String> subNodeValueHash =
				getHierarchyValue(catRepoInfo, taxonomy, subIdSet);
			if (subNodeValueHash != null) {
				nodeValueHash.putAll(subNodeValueHash);
				subIdSet = new HashSet<Long>();
			}
			return nodeValueHash;
		}
			
		String query = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			rdf_.setDataBaseOptimizer(conn);
			
			String idStr = null;
			Iterator<Long> iter = itemIdSet.iterator();
			while (iter.hasNext()) {
				Long l = iter.next();
				// Builds one "?" per id, such as "?,?,?" for three ids. Binding below walks the
				// same set in the same order, so placeholders and values line up.
				if (idStr == null) {
					idStr = "?";
				}
				else {
					idStr += ",?";
				}
			}
			
			query =
				"SELECT "
						+ catRepoInfo.getNodeValueFname() + ","
						+ catRepoInfo.getSeqNumFname() + " from "
						+ catRepoInfo.getSnapShotTableName() + " where "
						+ catRepoInfo.getHierarchyNameFname() + " = ? and "	
						+ catRepoInfo.getIdFname() + " in ("
						+ "select " + catRepoInfo.getProdRepoLinkAttrFname() +
						" from " + catRepoInfo.getProdRepoSnapShotTableName() + " where " +
						"item_id in (" + idStr + "))";

			pst = conn.prepareStatement(query);
			pst.setString(1, taxonomy.getName());
			
			// Index 1 holds the taxonomy name, so item ids bind from index 2 onward.
			int count = 2;
			iter = itemIdSet.iterator();
			while (iter.hasNext()) {
				Long id = iter.next();
				pst.setLong(count++, id.longValue());
			}
			rs = pst.executeQuery();

			while (rs.next()) {
				String nodeValue = rs.getString(1);
				String seqNum = rs.getString(2);
				nodeValueHash.put(nodeValue, seqNum);
			}
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "query:" + query);
			throw ex;
		}
		finally {
			if (rs != null) {
				rs.close();
			}
			if (pst != null) {
				pst.close();
			}
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}						
			}
			catch (Exception e) {}
		}
		
		return nodeValueHash;
	}	

	private void traverseEnableSection
		(BenablePubSection section, 
			List<String> printHierList,
			int maxCodeLevel,
			HashMap<Long, List<BenablePubSection>> subSectionHash, 
			HashMap<Long, List<BenablePubProduct>> prodHash, 
			HashMap<Long, List<BenablePubItemSeq>> enableItemHash,
			PublishJobSettingObj jobSettingObj,
			BformatAttr taxonomyNodeAttr,
			HashSet<Long> publicationDeatilItemIdSet, 
			String fullPathDirToZip, String publishFileName,
			Long userRepoTypeInd, BjobHistory publishHistoryVO,
			PubTotal pubTotal, StringBuffer outputBuf,
			BuserPreference convertedUserPref,
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
			HashMap<String, BpubContextMapping> taxonomyAttrValueHash) 
					throws Exception {
		// The path grows by one (sequence, name) pair per level.
		printHierList.add(section.getSequenceNo().toString());
		printHierList.add(section.getName());
		List<BenablePubProduct> prodList = prodHash.get(section.getId());		
		if (prodList != null)  {
			ArrayList<String> inputDataArray = new ArrayList<String>(printHierList);
			// Pads the row to maxCodeLevel (sequence, name) pairs so the section id always lands
			// in the same column. At depth 2 with maxCodeLevel 4, two blank pairs are added, the
			// section id goes to index 8, and the product sequence to index 9. A section deeper
			// than maxCodeLevel gets no padding.
			int size = inputDataArray.size() / 2;
			while (size++ < maxCodeLevel) {
				inputDataArray.add("");
				inputDataArray.add("");
			}
			inputDataArray.add(section.getId().toString());
			inputDataArray.add("");
			// The last slot is overwritten for each product. Every product in the section shares
			// this one list instance.
			int prodSortInd = inputDataArray.size() - 1;
			
			for (BenablePubProduct enableProd : prodList) {
				inputDataArray.set(prodSortInd, enableProd.getSequenceNo().toString());
				try {
					processMainItemRecordFromEnable (jobSettingObj, enableProd,
						taxonomyNodeAttr, publicationDeatilItemIdSet, fullPathDirToZip, publishFileName,
						userRepoTypeInd, publishHistoryVO, pubTotal, outputBuf, convertedUserPref, repLinkRelInfoHash, 
						inputDataArray, taxonomyAttrValueHash);
				}
				catch (CatalogException ce) {
					// Only CatalogException adds to the error count. Any other Throwable is logged
					// only. Either way the loop moves on to the next product.
					pubTotal.incrementErrorCount();					
					String errMsg = "Error: " + ce.getNestedMessages();
					pubUtil.writeLog(logFileWriter, errMsg);						
				}
				catch (Throwable ex) {
					String errMsg = "Error: " + ex.getMessage();
					pubUtil.writeLog(logFileWriter, errMsg);
					pubUtil.writeLog(logFileWriter, ex);
				}
			}
		}
		
		List<BenablePubSection> secList = subSectionHash.get(section.getId());
		if (secList != null) {
			Iterator<BenablePubSection> iter = secList.iterator();
			while (iter.hasNext()) {
				BenablePubSection subSec = iter.next();
				// Each subsection gets its own copy so sibling sections do not see each other's
				// path entries.
				ArrayList<String> newArray = new ArrayList<String>(printHierList);
				traverseEnableSection
					(subSec, newArray, maxCodeLevel, subSectionHash, prodHash, enableItemHash,
						jobSettingObj, taxonomyNodeAttr,
						publicationDeatilItemIdSet, fullPathDirToZip, publishFileName,
						userRepoTypeInd, publishHistoryVO, pubTotal, outputBuf, convertedUserPref, repLinkRelInfoHash,
						taxonomyAttrValueHash);
			}
		}
	}	
	
	private void processMainItemRecordFromEnable
			(PublishJobSettingObj jobSettingObj,
				BenablePubProduct enableProd,
				BformatAttr taxonomyNodeAttr,
				HashSet<Long> publicationDeatilItemIdSet, 
				String fullPathDirToZip, String publishFileName,
				Long userRepoTypeInd, BjobHistory publishHistoryVO,
				PubTotal pubTotal,  StringBuffer outputBuf, 
				BuserPreference convertedUserPref,
				HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
				ArrayList<String> inputDataArray,
				HashMap<String, BpubContextMapping> taxonomyAttrValueHash) throws Exception {
		PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		BpubContext pubContext = jobSettingObj.getPubContext();
		
		// Clears values left from the previous product before this product's items are evaluated.
		clearOutputRecordHash();
		
		CustomRepositoryItemList mainItemList = null;
		MasterRepositoryObject masterRepositoryObj = rootNode.getLinkedRepo();
		
		HashMap<Long, String> priKeysMap = new HashMap<Long, String>();
		priKeysMap.put(1L, enableProd.getPK1());
		priKeysMap.put(2L, enableProd.getPK2());
		priKeysMap.put(3L, enableProd.getPK3());
		priKeysMap.put(4L, enableProd.getPK4());
		priKeysMap.put(5L, enableProd.getPK5());
		
		// Starts as null, so every main item looks up its own taxonomy value below.
		String taxonomyAttrValue = null;
		mainItemList =
			pubUtil.getMainItem(priKeysMap, masterRepositoryObj,
				jobSettingObj, taxonomyAttrValue, enableProd.getSequenceNo().intValue(),
				convertedUserPref, repLinkRelInfoHash, logFileWriter, bsession);

		if (mainItemList == null ||
			mainItemList.getItemsCustomRepostoryItemList() == null ||
			mainItemList.getItemsCustomRepostoryItemList().size() == 0) {			
			
			// PK1 is always quoted. The later keys are appended unquoted and only when non-empty.
			String keyStr = "'" + enableProd.getPK1() + "'";
			if (enableProd.getPK2() != null &&
				enableProd.getPK2().length() != 0) {
				keyStr += ", " + enableProd.getPK2();
			}
			if (enableProd.getPK3() != null &&
				enableProd.getPK3().length() != 0) {
				keyStr += ", " + enableProd.getPK3();
			}
			if (enableProd.getPK4() != null &&
				enableProd.getPK4().length() != 0) {
				keyStr += ", " + enableProd.getPK4();
			}
			if (enableProd.getPK5() != null &&
				enableProd.getPK5().length() != 0) {
				keyStr += ", " + enableProd.getPK5();
			}			
						
			String errMsg =
					MessageHelper.formatMessage(
						env.getMessageByLocale("catalog.publish.record.not.found", bsession),
						keyStr);
			pubUtil.writeLog(logFileWriter, errMsg);		
										
			return;
		}
		
		boolean foundTaxonomy = true;
		if (taxonomyAttrValue == null ||
			taxonomyAttrValue.length() == 0) {
			foundTaxonomy = false;
		}
		Iterator<CustomRepositoryItem> iter =
			mainItemList.getItemsCustomRepostoryItemList().iterator();
		while (iter.hasNext()) {
			CustomRepositoryItem mainItem =
				iter.next();
			// Every main item found is counted and remembered, including items later reported for
			// a missing mapping.
			pubTotal.setItemTotal(pubTotal.getItemTotal() + 1L);
			
			inputMainItemIdSet.add(mainItem.getItemId());				
			
			if (!foundTaxonomy) {			
				Long itemId = mainItem.getItemId();
				taxonomyAttrValue =
					pubUtil.getTaxonomyAttrValueForItem(masterRepositoryObj, 
						pubContext, itemId,
						taxonomyNodeAttr, mainItem, pubSpecObj, logFileWriter, bsession);
			}
			
			String taxonomyKey = taxonomyAttrValue;
			if (taxonomyAttrValue == null ||
				taxonomyAttrValue.trim().length() == 0) {
				taxonomyKey = "---Taxonomy Root ---";
				
				String errMsg = "Info: Item does not have taxonomy value.  Using mapping on taxonomy root.";
				pubUtil.writeRecordError(mainItem, null, rootNode,
					taxonomyAttrValue, taxonomyAttrValue, true, errMsg, recordCsvLogWriter, bsession);
			}
			
			BpubContextMapping pubContextMapping =
				taxonomyAttrValueHash.get(taxonomyKey);
			// A missing mapping counts as an error, yet the item is still passed on with a null
			// mapping.
			if (pubContextMapping == null) {
				
				if (taxonomyKey != null && taxonomyKey.equals("---Taxonomy Root ---")) {
					pubTotal.incrementErrorCount();
					String errMsg = "Error: Context mapping for taxonomy root is not defined on item ";
					pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyKey, 
							taxonomyAttrValue, 
							false, errMsg, recordCsvLogWriter, bsession);
				}
				else {
					pubTotal.incrementErrorCount();
					String errMsg = "Error: Context mapping for taxonomy "
							+ taxonomyAttrValue + " is not defined on item ";
					pubUtil.writeRecordError(mainItem, null, rootNode, taxonomyKey, 
							taxonomyAttrValue, 
							false, errMsg, recordCsvLogWriter, bsession);
				}
				processMainItem(mainItem, null, taxonomyKey, pubContextMapping,
						inputDataArray,	// fill in with section prod info				
						null, jobSettingObj, publicationDeatilItemIdSet, null,  null, 
						fullPathDirToZip, publishFileName, userRepoTypeInd, publishHistoryVO, pubTotal,
						repLinkRelInfoHash);
				continue;
			}

			processMainItem(mainItem, null, taxonomyKey, pubContextMapping, inputDataArray,	// fill in with section prod info				
				null, jobSettingObj, publicationDeatilItemIdSet, null,  null, 
				fullPathDirToZip, publishFileName, userRepoTypeInd, publishHistoryVO, pubTotal,
				repLinkRelInfoHash);
		}
	}
}
