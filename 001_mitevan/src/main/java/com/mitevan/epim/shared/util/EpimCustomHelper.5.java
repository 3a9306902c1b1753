package com.mitevan.epim.shared.util;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.webservice.CodeSetDetail;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.json.JSONObject;

public class EpimCustomHelper {

	private static final EnvironmentManager epimEnvMgr = EnvironmentManager.getInstance();

	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");

	private static SessionFactory factory = null;

	/**
	 * Looks up the code set by exact, case-sensitive name, taking the first match in the profile's
	 * list. Returns null when no code set has that name or the code is absent from it. Failures
	 * are logged and rethrown unchanged.
	 */
	public static BcodeSetDetail getCodeSetDetailByCode(String codeSetName, String code, Bsession bsession, Session session) throws Exception {
		ProfileFacade profileFacade = ProfileFacade.getNewInstance();
		BcodeSetDetail codeSetDetail = null;
		try {
			BcodeSet codeSet = null;
			List<BcodeSet> codeSetList = profileFacade.getCodeSetList(bsession);
			Iterator<BcodeSet> iter = codeSetList.iterator();
			while(iter.hasNext()){
				BcodeSet bcs = iter.next();
				if(bcs.getName().equals(codeSetName)){
					codeSet = bcs;
					break;
				}
			}
			if(codeSet != null){
				codeSetDetail = profileFacade.getCodeSetDetail(codeSet.getCodeSetId(), code, bsession);
			}
		} catch (Exception e) {
			logger.severe("EpimCustomHelper.getCodeSetDetailByCode failed: " + e.getMessage());
			e.printStackTrace();
			throw e;
		}
		return codeSetDetail;
	}
	
	/**
	 * Update/Create extended repo items in EPIM
	 * 
	 * @param repoName
	 * @param searchAttrName
	 * @param searchAttrVal
	 * @param extAttributeName
	 * @param attrNameToValMapList
	 * @throws Exception
	 */
	public static void updateExtendedRepoItems(String repoName, String searchAttrName, String searchAttrVal, String extAttributeName, ArrayList<HashMap<String, String>> attrNameToValMapList,
			Bsession curSession) throws Exception {
		long timeStamp = System.currentTimeMillis();
		// Input checks run before any repository access and are the only failures this method
		// reports to the caller.
		if (attrNameToValMapList == null || attrNameToValMapList.size() <= 0) {
			logger.severe("attrNameToValMapList is empty for the given name " + repoName);
			throw new Exception("attrNameToValMapList is empty for the given name " + repoName);
		}

		if (searchAttrName == null || searchAttrName.equals("")) {
			logger.severe("searchAttrName is empty for the given name " + repoName);
			throw new Exception("searchAttrName is empty for the given name " + repoName);
		}

		if (searchAttrVal == null || searchAttrVal.equals("")) {
			logger.severe("searchAttrVal is empty for the given attr name " + searchAttrName + " and repo name " + repoName);
			throw new Exception("searchAttrVal is empty for the given attr name " + searchAttrName + " and repo name " + repoName);
		}

		int newItemCount = 0;
		int updatedItemCount = 0;
		try {
			MasterRepositoryObject masterRepoObj = getMasterRepositoryObjectByName(repoName, curSession);
			if (masterRepoObj == null) {
				throw new Exception("No repository found for the given name " + repoName);
			}

			HashMap<String, String> allFormatAttrNameToSysIdMap = getFormatAttrNameToSysIdMap(masterRepoObj, null);
			HashMap<Long, BformatAttr> formatAttrMap = getFormatAttrMap(masterRepoObj);

			SortCriteria singleSort = null;
			ArrayList<String> projectionAttrNameList = null;
			HashMap<String, String> searchAttrNameToValMap = null;
			HashMap<String, String> attrNameToValMap = null;
			String attrName = "";

			searchAttrNameToValMap = new HashMap<String, String>();
			searchAttrNameToValMap.put(searchAttrName, searchAttrVal);

			boolean isANDIndicator = true;

			CustomRepositoryItemList crItemList = null;
			try {
				// Finds existing items by the single search attribute, with no projection or sort.
				crItemList = searchItemList(masterRepoObj, allFormatAttrNameToSysIdMap, searchAttrNameToValMap, projectionAttrNameList, isANDIndicator, singleSort, curSession);
			} catch (Exception ex) {
				logger.severe("searchItemList Exception " + ex.getMessage());
				logger.severe(ex);
				throw new Exception("Fail to perform the method searchItemList for the repo: " + repoName + " , the exception message: " + ex.getMessage());
			}

			CustomRepositoryItem crItemObj = null;
			boolean hasExistingItemsFlag = false;
			HashMap<String, CustomRepositoryItem> existingItemsAttrNameToItemObjMap = new HashMap<String, CustomRepositoryItem>();
			if (crItemList != null && crItemList.getItems() != null && crItemList.getItems().size() > 0) {
				hasExistingItemsFlag = true;
				for (int k = 0; k < crItemList.getItems().size(); k++) {
					crItemObj = (CustomRepositoryItem) crItemList.getItems().get(k);
					crItemObj.setCurSession(curSession);
					crItemObj.setFormatAttrHash(formatAttrMap);

					// Existing items are keyed by their value of extAttributeName. If two items
					// share a value, the later one in the search result wins and only it receives
					// updates.
					existingItemsAttrNameToItemObjMap.put(crItemObj.getDataByFormatAttrName(extAttributeName), crItemObj);
				}
			}

			String attrNameVal = "";
			for (int i = 0; i < attrNameToValMapList.size(); i++) {
				attrNameToValMap = (HashMap) attrNameToValMapList.get(i);
				attrNameVal = attrNameToValMap.get(extAttributeName);

				// Rows whose extension value matches an existing item update that item in place;
				// every other row, including one whose extension value is null with no item keyed
				// under null, creates a new item. The assignment inside the condition reuses
				// crItemObj for the matched item.
				if (hasExistingItemsFlag && (crItemObj = existingItemsAttrNameToItemObjMap.get(attrNameVal)) != null) {
					crItemObj.updateItemDataByFormatAttrHash(attrNameToValMap);
					updatedItemCount++;
				} else { // save as a new item

					// Counted before createItem runs, so a failed creation still counts as new.
					newItemCount++;
					logger.fine("save a new item for attrNameVal = " + attrNameVal);
					HashMap<String, String> itemFmtAttrSysIdToValMap = new HashMap<String, String>();
					for (Iterator iterator = attrNameToValMap.keySet().iterator(); iterator.hasNext();) {
						attrName = (String) iterator.next();
						// Input keys are attribute names but createItem expects format attribute
						// sys ids. A name not in the repository's format maps to a null key.
						itemFmtAttrSysIdToValMap.put((String) allFormatAttrNameToSysIdMap.get(attrName), attrNameToValMap.get(attrName));
						logger.fine(" new item attrName = " + attrName + " sysId = " + (String) allFormatAttrNameToSysIdMap.get(attrName) + " val = " + (String) attrNameToValMap.get(attrName));
					}
					boolean triggerExternalFunction = false;
					// A failed creation is logged and the loop goes on, so one bad row does not
					// stop the rest.
					try {
						createItem(masterRepoObj, itemFmtAttrSysIdToValMap, triggerExternalFunction, curSession);
					} catch (Exception ex) {
						logger.severe("createItem Exception " + ex.getMessage());
						logger.severe(ex);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// attrNameToValMapList is known non-empty here because of the first check.
		logger.fine("updateExtRepoItems " + " repoName = " + repoName + " total count = " + attrNameToValMapList.size() + " pTime = " + (System.currentTimeMillis() - timeStamp) + " newItemCount = "
				+ newItemCount + " updatedItemCount = " + updatedItemCount);

	}
	
	/**
	 * Returns null if any argument is null, unlike the item overload, which returns an empty map.
	 * Throws when no item exists for the id.
	 */
	public static HashMap<String, ArrayList<String>> validateItem(MasterRepositoryObject masterRepoObj, Long itemId, Bsession bsession, Session dbSession) throws Exception {
		CustomRepositoryItem item = null;
		if (masterRepoObj != null && bsession != null && dbSession != null && itemId != null) {
			item = RepositoryDataFacade.getNewInstance().getItem(new Long(itemId.longValue()), masterRepoObj, bsession);
			if (item == null) {
				logger.severe(epimEnvMgr.getMessageByLocale("ssb.item.not.found", bsession) + " item id:" + itemId);
				throw new Exception(epimEnvMgr.getMessageByLocale("ssb.item.not.found", bsession) + " item id:" + itemId);
			}
			return validateItem(masterRepoObj, item, bsession, dbSession);
		}
		return null;
	}
	
	/**
	 * Validate item.
	 * 
	 * @param masterRepoObj
	 * @param item
	 * @param bsession
	 * @param dbSession
	 * @throws Exception
	 */
	public static HashMap<String,ArrayList<String>> validateItem(MasterRepositoryObject masterRepoObj, CustomRepositoryItem item, Bsession bsession, Session dbSession) throws Exception {
		HashMap<String,ArrayList<String>> attrListMap = new HashMap<String,ArrayList<String>>();
		if (masterRepoObj != null && bsession != null && dbSession != null && item != null) {
			MasterDetailObject mdo = RepositoryFacade.getNewInstance().getMasterDetail(masterRepoObj.getMasterRepository().getMasterRepositoryId(), bsession);
			BaseCatalog bc = CatalogFactory.getInstance().getCatalog(mdo.getBProfile(), bsession);
			// validateItem records errors on the item itself; the loop below reads them back from
			// the item's attribute values.
			bc.validateItem(item, mdo, bsession);
			if(item != null && item.getHasErrorInd() != null && item.getHasErrorInd() > 0){
				HashMap<String, CustomFormatAttrValue> itemMap = item.getItemMap();
				Collection<CustomFormatAttrValue> attrList = itemMap.values();
				Iterator<CustomFormatAttrValue> iter = attrList.iterator();
				while(iter.hasNext()){
					CustomFormatAttrValue formatAttrValue = iter.next();					
					Vector<String> v = formatAttrValue.getErrorList();
					if(v != null && v.size() > 0){
						ArrayList<String> errorList = new ArrayList<String>();
						for(int i=0;i<v.size();i++){
							errorList.add((String)v.get(i));
						}	
						attrListMap.put(formatAttrValue.getName(), errorList);
					}
				}	
			}
		}
		return attrListMap;
	}	
	
	/**
	 * A failure while closing the old session is ignored, so a fresh session is still returned.
	 */
	public static Session resetDBSession(Session thisSession) throws Exception {
		if (thisSession != null) {
			try {
				thisSession.close();
			} catch (Exception e) {
			}
		}

		return DataAccessHelper.resetSession();
	}
	
	/*
	 * Retrieve hierarchy segment(s) of the given taxonomy node.
	 * 
	 */
	public static CodeSetDetail[] getHierarchySegment(Bsession bs,
			Session inSession, String taxonomyName, long nodeId)
			throws RemoteException {
		ProfileFacade profileFacade = ProfileFacade.getInstance();
		logger.fine("Enter with:");
		if (taxonomyName != null) {
			logger.fine("  taxonomyName: " + taxonomyName + ", nodeId: "
					+ nodeId);
		}
		ArrayList<CodeSetDetail> wsList = new ArrayList<CodeSetDetail>();
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory, inSession);
			Session session = chSession.getSession();
			if (taxonomyName == null || taxonomyName.length() < 1) {
				logger.fine("null taxonomyName.");
				logger.severe(epimEnvMgr.getMessageByLocale(
						"common.errors.emptyField.taxonomyName", bs)
						+ taxonomyName);
				throw new Exception(epimEnvMgr.getMessageByLocale(
						"common.errors.emptyField.taxonomyName", bs)
						+ taxonomyName);
			}
			String nodeValue = null;
			// A nodeId of zero or less leaves nodeValue null, which asks for the taxonomy's nodes
			// with no parent filter. A positive id must resolve or the call fails.
			if (nodeId > 0) {
				BcodeSetDetail parentCsd = profileFacade.getCodeSetDetail(
						new Long(nodeId), bs);
				if (parentCsd == null) {
					logger.fine("null parent codeSetDetail.");
					logger.severe(" invalid parent nodeId: " + nodeId);
					throw new Exception(" invalid parent nodeId: " + nodeId);
				}
				nodeValue = parentCsd.getCode();
			}
			BcodeSet taxonomy = profileFacade.getCodeSet(taxonomyName, bs);
			if (taxonomy != null) {
				List<BcodeSetDetail> codeSetDetails = profileFacade
						.getCodeSetDetailList(taxonomy.getCodeSetId(), nodeValue,
								bs, session);
				if (codeSetDetails == null) {
					logger.fine("return null.");
					// Null is returned both here and when no nodes are found, never an empty
					// array.
					return null;
				}
				logger.fine("total details: " + codeSetDetails.size());
				Iterator<BcodeSetDetail> it = codeSetDetails.iterator();
				while (it.hasNext()) {
					BcodeSetDetail csd = it.next();
					CodeSetDetail node = new CodeSetDetail();
					// Missing navigation indicator and sequence number default to 0 instead of
					// staying null.
					node.setNavElementInd(0L);
					if (csd.getNavigationElementInd() != null) {
						node.setNavElementInd(csd.getNavigationElementInd());
					}
					node.setCodeSetDetailId(csd.getCodeSetDetailId());
					node.setCode(csd.getCode());
					node.setDescription(csd.getDescription());
					node.setSequenceNum(0L);
					if (csd.getSequenceNum() != null) {
						node.setSequenceNum(csd.getSequenceNum());
					}
					if (csd.getParentCode() != null
							&& csd.getParentCode().length() > 0) {
						// The parent code is resolved through a lookup within the same code set,
						// one call per child that has a parent code.
						BcodeSetDetail parentCsd = profileFacade
								.getCodeSetDetail(csd.getBcodeSet()
										.getCodeSetId(), csd.getParentCode(),
										bs);
						// set parent code.
						node.setParentCode(parentCsd.getCode());
					}
					wsList.add(node);
				}
			}
			BcodeSetDetail codeSetDetail = null;
			Long nodeCodeSetDetailId = null;
			if (nodeValue != null && nodeValue.length() > 1 && taxonomy != null) {
				codeSetDetail = profileFacade.getCodeSetDetail(taxonomy
						.getCodeSetId(), nodeValue, bs);
				nodeCodeSetDetailId = codeSetDetail.getCodeSetDetailId();
				logger.finest("nodeCodeSetDetailId = " + nodeCodeSetDetailId);
			}
			if (wsList.size() <= 0) {
				return null;
			}
			return wsList.toArray(new CodeSetDetail[(int) wsList.size()]);
		} catch (CatalogException ce) {
			logger.severe(ce.getNestedMessages());
			throw new RemoteException(ce.getNestedMessages());
		} catch (Exception e) {
			logger.severe(e.getMessage());
			throw new RemoteException(e.getMessage());
		} finally {
			// closeIfLocal is called in finally so the session is released on every return and
			// exception path. A close failure must not hide the result or the original exception.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
			}
			logger.fine("Exit.");
		}
	}
	
	/**
	 * Import code into EPIM Code Set(s) 
	 */
	public static JSONObject importCustomCodesets(String epimSessionId, String userId, 
			String filePath, 
			String encoding,
			String fileType, //-- csv
			String delimeter,
			String textQualifier,
			String codeSetName,
			boolean addFlag, 
			boolean updateFlag, 
			boolean deleteFlag,
			HashMap extraInfoMap) throws Exception {
		JSONObject retJsonObj = new JSONObject();
		StringBuffer errBuf = new StringBuffer();
		// An invalid session id yields a FAIL result rather than an exception.
		Bsession bsession = validateEpimSession(epimSessionId, userId, errBuf);
		if(bsession == null) {
			retJsonObj.put("status", "FAIL");
			retJsonObj.put("errmsg", errBuf.toString());
			logger.severe(errBuf.toString());
			return retJsonObj;
		}
		
		return importCustomCodesets(bsession, filePath, encoding, fileType, delimeter, textQualifier, 
				codeSetName, addFlag, updateFlag, deleteFlag, extraInfoMap);
		
	}
	
	/**
	 * The result JSON always has "status" set to "OK" or "FAIL". It also has "okmsg" or "errmsg",
	 * plus "jobId" when a job was created. Only "csv" is accepted as fileType, in any case.
	 */
	public static JSONObject importCustomCodesets(Bsession bsession, 
			String filePath, 
			String encoding,
			String fileType, //-- csv
			String delimiter,
			String textQualifier,
			String codeSetName,			
			boolean addFlag, 
			boolean updateFlag, 
			boolean deleteFlag,
			HashMap extraInfoMap) throws Exception {
		
		JSONObject retJsonObj = new JSONObject();
		StringBuffer errBuf = new StringBuffer();

		if(bsession == null || bsession == null) {
			retJsonObj.put("status", "FAIL");
			retJsonObj.put("errmsg", "Invalid session");
			logger.severe("Invalid session");
			return retJsonObj;
		}
			if((fileType != null) && (fileType.equalsIgnoreCase("csv"))){
				// Only an empty encoding is rejected; a null encoding passes through to the
				// import.
				if(encoding != null && encoding.equals("")) {
					retJsonObj.put("status", "FAIL");
					retJsonObj.put("errmsg", "The encoding is not provided.");
					logger.severe("The encoding is not provided.");
					return retJsonObj;
				}			
				// Without a code set name, the file itself is expected to carry rows for several
				// code sets.
				if(codeSetName == null || codeSetName.equals("")){					
					try{
						StringBuffer errMsg = new StringBuffer();
						if(importMultiCodeSetsFromCsvFile(bsession, filePath, encoding, fileType, delimiter, textQualifier, 
								addFlag, updateFlag, deleteFlag, extraInfoMap, errMsg)){
							retJsonObj.put("status", "OK");
							retJsonObj.put("okmsg", "Multi-CodeSets Update success.");
						}else{
							retJsonObj.put("status", "FAIL");
							retJsonObj.put("errmsg", errMsg.toString());
							logger.severe("Fail to import the Multi-CodeSets from the file: "+filePath);
						}
					}catch(Exception ex){
						ex.printStackTrace();
						retJsonObj.put("status", "FAIL");
						retJsonObj.put("errmsg", "Fail to import the Multi-CodeSets from the file: "+filePath+" Error: "+ex.getMessage());
						logger.severe("Fail to import the Multi-CodeSets from the file: "+filePath+" Error: "+ex.getMessage());
						return retJsonObj;
					}
				}else{
					BcodeSet curCodeSet = null;					
					try{
						curCodeSet = ProfileFacade.getInstance().getCodeSet(codeSetName, bsession);
					}catch(Exception ex){
						logger.severe(ex);
						logger.severe("Fail to load the CodeSet: " + codeSetName +" Exception: "+ex.getMessage());
					}
					if(curCodeSet == null){
						retJsonObj.put("status", "FAIL");
						retJsonObj.put("errmsg", "Fail to load the CodeSet: " + codeSetName);
						logger.severe("Fail to load the CodeSet: " + codeSetName);
						return retJsonObj;
					}
					
					boolean asyncFlag = true;
					// extraInfoMap must not be null on this path. Import runs as a background job
					// unless "async" is exactly "0".
					String asyncStr = (String)extraInfoMap.get("async");					
					if(asyncStr != null && asyncStr.equals("0")){
						asyncFlag= false;
					}
					
					if(asyncFlag){
						logger.fine("CodeSet import will be performed as a job. ");
						Long jobId = null;
						try{												
							// The job is created under the admin session, not the caller's
							// session.
							jobId = JobsFacade.getInstance().createCodeSetImportJob(curCodeSet, 
									filePath, 
									encoding,
									delimiter,
									addFlag, 
									updateFlag, 
									deleteFlag,
									getAdminBsession());
							if(jobId != null){
								retJsonObj.put("status", "OK");
								retJsonObj.put("okmsg", "CodeSetImport Job is successfully created.");
								retJsonObj.put("jobId", jobId);
							}else{
								retJsonObj.put("status", "FAIL");
								retJsonObj.put("errmsg", "Fail to createCodeSetImport Job for CodeSet: "+codeSetName);
								logger.severe("Fail to createCodeSetImport Job for the CodeSet: "+codeSetName);
							}							
						}catch(Exception ex){
							ex.printStackTrace();
							retJsonObj.put("status", "FAIL");
							retJsonObj.put("errmsg", "Fail to createCodeSetImportJob for CodeSet: "+codeSetName+" Error: "+ex.getMessage());
							logger.severe("Fail to createCodeSetImportJob for the CodeSet: "+codeSetName +" Error: "+ex.getMessage());
						}
					}else{
						try{
							// The code set is loaded again by id before the synchronous import,
							// instead of reusing the instance found by name.
							curCodeSet = ProfileFacade.getInstance().getCodeSet(curCodeSet.getCodeSetId(), bsession,false, false);
							StringBuffer errMsg = new StringBuffer();
							if(importCodeSetFromCsvFile(bsession, 
									filePath, 
									encoding,
									fileType, //-- csv
									delimiter,
									textQualifier,
									curCodeSet,
									addFlag, 
									updateFlag,
									deleteFlag, 
									extraInfoMap, 
									errMsg)){	
								retJsonObj.put("status", "OK");
								retJsonObj.put("okmsg", "Update success.");
							}else{
								retJsonObj.put("status", "FAIL");
								retJsonObj.put("errmsg", errMsg.toString());
								logger.severe("Fail to import the CodeSet: " + codeSetName);
							}
						}catch(Exception ex){
							ex.printStackTrace();
							retJsonObj.put("status", "FAIL");
							retJsonObj.put("errmsg", ex.getMessage());
							logger.severe("Fail to import the CodeSet: " + codeSetName);
							return retJsonObj;
						}
					}
				}
			}else{
				retJsonObj.put("status", "FAIL");
				retJsonObj.put("errmsg", "Invalid file type: " + fileType);
				logger.severe("Invalid file type: " + fileType+" The supported file type: csv.");
			}
		
		return retJsonObj;
	}
}
