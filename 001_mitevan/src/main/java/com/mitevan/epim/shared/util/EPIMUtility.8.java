package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.catalog.PubRepLinkrelInfoObj;
import com.mitevan.epim.shared.catalog.PubRepLinkrelNode;
import com.mitevan.epim.shared.catalog.PubXmlUtil;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BimportConfigLink;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class EPIMUtility {
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	/**
	 * Converts the exchange template with the given id into an import config. On any failure it
	 * appends a reason to errBuf and returns null. When saveToServerFlag is false, the unsaved
	 * config with temporary negative ids is returned.
	 */
	public static BimportConfig convertExchangeImportCfg(String exchangePubContextId, StringBuffer errBuf, boolean saveToServerFlag, Bsession curSession)
	{
		BimportConfig exchangeImportCfg = null;
		if (exchangePubContextId != null && exchangePubContextId.equals("") == false) {
			boolean hasErr = false;
			//
			// We are going to find the exchange template, read it into a PubContext object
			// and process it into the importConfig structure where we set the sequence of IDs and UUIDs
			// but not the link IDs (we make a map of parent uuid and child links and fix the link IDs at the very end)
			//
			BpubContext exPubContext = null;
			try {
				// A non-numeric id throws here and is reported through the catch below.
				exPubContext = PubFacade.getInstance().getPubContext(new Long(exchangePubContextId), true, curSession);
				if (exPubContext == null) {
					errBuf.append(" No exchange template found by id " + exchangePubContextId);
					return null;
				} else {
					// 23 is the exchange template type
					if (exPubContext.getTypeCode()== null || exPubContext.getTypeCode().intValue() != 23) {
						errBuf.append(" Invalid exchange template type " + exPubContext.getTypeCode());
						return null;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				errBuf.append(" Error: " + ex.getMessage() + "  on exchange template id " + exchangePubContextId);
				return null;
			}
			try {
				// Temporary ids are negative and count down from minus the current time, so each
				// object built here gets its own id. For example, a start of -5000 gives the
				// config -5000, the root detail -5001 and the first root column -5002.
				long newId = -System.currentTimeMillis();
				BimportConfig exImportCfg = new BimportConfig();
				exImportCfg.setImportConfigId(new Long(newId));	
				newId--;
				exImportCfg.setTypeCode(new Long(7L));
				// The current time in the name keeps names apart across repeated conversions of
				// the same template.
				exImportCfg.setName("EXCHANGE_"+exPubContext.getName()+"_"+String.valueOf(System.currentTimeMillis())); 	
				exImportCfg.setDescription("Converted Exchange Template for Import");
				exImportCfg.setImportCalloutClasspath(exPubContext.getCustomCalloutClass());
				exImportCfg.setAliasFormatInd(exPubContext.getAliasFormatInd());
				exImportCfg.setAllLanguages(exPubContext.getAllLanguages());
				//
				// *** ROOT REPOSITORY - FIRST BpubContextMapRep *** //
				// 
				BpubContextMapRep pcmr = null;
				BpubContextMapRep rootPcmr = null;
				BmasterRepository rootRepo = null;
				if (exPubContext.getBpubContextMapReps() != null) {
					Iterator<BpubContextMapRep> it = exPubContext.getBpubContextMapReps().iterator();

					// Only the first map rep is used, and it must carry a repository id; otherwise
					// the template is rejected below.
					if (it.hasNext()) {  // Only the first BpubContextMapRep is used as the root
						pcmr = it.next();
						if (pcmr.getBmasterRepository() != null && pcmr.getBmasterRepository().getMasterRepositoryId() != null) {
							rootRepo = pcmr.getBmasterRepository();
							rootPcmr = pcmr;
						}
					}
				}
				if (rootRepo == null ) {
					errBuf.append(" No root repository found. Invalid exchange template.");
					return null;
				}

				MasterDetailObject rootRepoObj = RepositoryFacade.getInstance().getMasterDetail(rootRepo.getMasterRepositoryId(), curSession);
				HashMap<String, MasterRepositoryObject> pubLinkRelUuidToRepoObjMap = new HashMap<String, MasterRepositoryObject>();
				HashMap<String, Long> pubLinkRelUuidToOrderNumberMap = new HashMap<String, Long>();
				loadPubLinkRelUuidToRepoObjMap(exPubContext, rootRepoObj, pubLinkRelUuidToRepoObjMap, pubLinkRelUuidToOrderNumberMap, curSession); 

				ArrayList<BimportConfigDetail> icDetailList = new ArrayList<BimportConfigDetail>();

				// Start a new importConfigDetail for the root repository
				BimportConfigDetail	tmpExImportCfgRootRepoDetail = new BimportConfigDetail();
				tmpExImportCfgRootRepoDetail.setBmasterRepository(rootRepo);
				tmpExImportCfgRootRepoDetail.setStartRepositoryInd(new Long(1)); 
				tmpExImportCfgRootRepoDetail.setImportConfigDetailId(new Long(newId)); 
				tmpExImportCfgRootRepoDetail.setImportOrderNum(new Long(1));

				// Set AllDynamicAttrsInd when dynControlAttrList is not null and not empty
				tmpExImportCfgRootRepoDetail.setAllDynamicAttrsInd(new Long(0));
				// pcmr is the same object as rootPcmr here, because a null rootRepo has already
				// returned.
				if (pcmr.getDynControlAttrList() != null && pcmr.getDynControlAttrList().length() != 0)
					tmpExImportCfgRootRepoDetail.setAllDynamicAttrsInd(new Long(1));

				newId--;
				tmpExImportCfgRootRepoDetail.setUuid(pcmr.getUuid());
				// The root short name falls back to the repository name when it is null or empty.
				// Child details below take the linkrel short name as is.
				tmpExImportCfgRootRepoDetail.setShortName(rootPcmr.getShortName());
				if (tmpExImportCfgRootRepoDetail.getShortName() == null || tmpExImportCfgRootRepoDetail.getShortName().length() == 0)   // null or empty
					tmpExImportCfgRootRepoDetail.setShortName(rootRepo.getName());
				icDetailList.add(tmpExImportCfgRootRepoDetail);
				// Adding columns for tmpExImportCfgRootRepoDetail by pcmr.getBpubXmlAttrs();
				HashSet<BimportConfigColumn> mappedRootRepoIcColSet = new HashSet<BimportConfigColumn>();
				ArrayList<BimportConfigColumn> mappedIcColList = new ArrayList<BimportConfigColumn>();
				if (pcmr.getBpubXmlAttrs() != null && pcmr.getBpubXmlAttrs().size() > 0) {
					Iterator<BpubXmlAttr> iter = pcmr.getBpubXmlAttrs().iterator();
					BimportConfigColumn icColumn =null;
					BpubXmlAttr xmlAttr = null;
					while (iter.hasNext()) {
						xmlAttr = iter.next();
						// Keeps attributes that are not tied to a linkrel and have no item-state
						// column. An attribute whose type indicator is 1 or 2 is skipped only when
						// it also has a format attribute.
						if (xmlAttr != null && xmlAttr.getBpubCmRepLinkrel() == null && 
								(xmlAttr.getBformatAttr() == null || xmlAttr.getAttrTypeInd() == null || !(xmlAttr.getAttrTypeInd().intValue() == 2 || xmlAttr.getAttrTypeInd().intValue() == 1)) 
								&& xmlAttr.getItemStateColumn() == null) {
							icColumn = new BimportConfigColumn();
							icColumn.setImportConfigColumnId(new Long(newId));
							newId--;
							icColumn.setBimportConfigDetail(tmpExImportCfgRootRepoDetail);
							icColumn.setBformatAttr(xmlAttr.getBformatAttr());
							if (xmlAttr.getBformatAttr() != null && xmlAttr.getBformatAttr().getPkeySeqNum() != null)
								icColumn.setAlternatePkeyInd(xmlAttr.getBformatAttr().getPkeySeqNum());
							icColumn.setColumnAlias(xmlAttr.getColumnAlias());
							// The filter above admits only attributes without an item-state
							// column, so this is always null here.
							icColumn.setItemStateColumnId(xmlAttr.getItemStateColumn());
							icColumn.setSourceColumnName(xmlAttr.getColumnAlias());
							mappedIcColList.add(icColumn);
						}
					}
					mappedRootRepoIcColSet.addAll(mappedIcColList);
				}

				ensurePriKeysAreInColumnList(mappedRootRepoIcColSet, tmpExImportCfgRootRepoDetail, curSession);
				tmpExImportCfgRootRepoDetail.setBimportConfigColumns(mappedRootRepoIcColSet);

				// Maps used at the end to resolve each link's parent importCfgDetail id
				HashMap<Long, String> icLinkIdToParentIcDetailUuidMap = new HashMap<Long, String>();
				HashMap<String, Long> icDetailUuidToIcDetailIdMap = new HashMap<String, Long>();
				// The root detail is registered so that first-level links can find it as their
				// parent.
				icDetailUuidToIcDetailIdMap.put(tmpExImportCfgRootRepoDetail.getUuid(), tmpExImportCfgRootRepoDetail.getImportConfigDetailId());

				ArrayList<BimportConfigLink> allIcLinks = new ArrayList<BimportConfigLink>();
				if (pcmr.getBpubCmRepLinkrels() != null && pcmr.getBpubCmRepLinkrels().size() >0) {
					BimportConfigDetail icDetail = new BimportConfigDetail();

					BpubCmRepLinkrel pubLinkRel = null;
					Iterator<BpubCmRepLinkrel> pubCmLinkrelIter = pcmr.getBpubCmRepLinkrels().iterator();
					HashMap<String, BpubCmRepLinkrel> uuidToPubLinkRelMap = new HashMap<String, BpubCmRepLinkrel>();
					while (pubCmLinkrelIter.hasNext()) {
						pubLinkRel = pubCmLinkrelIter.next();
						uuidToPubLinkRelMap.put(pubLinkRel.getUuid(), pubLinkRel);
					}
					pubCmLinkrelIter = pcmr.getBpubCmRepLinkrels().iterator();
					MasterRepositoryObject curRepo = null;	
					while (pubCmLinkrelIter.hasNext()) {
						pubLinkRel = pubCmLinkrelIter.next();
						// A linkrel that the tree walk did not reach leaves curRepo null. The
						// exception that follows is caught below, and the whole conversion is
						// reported as failed.
						curRepo = pubLinkRelUuidToRepoObjMap.get(pubLinkRel.getUuid());
						icDetail = new BimportConfigDetail();

						icDetail.setImportConfigDetailId(new Long(newId));
						newId--;
						icDetail.setStartRepositoryInd(new Long(0));
						icDetail.setBmasterRepository(curRepo.getMasterRepository());
						icDetail.setUuid(pubLinkRel.getUuid());

						icDetail.setPrevUuid(pubLinkRel.getPrevUuid());
						// Order numbers come from the depth-first walk. The root detail always
						// takes 1, and children start at 2.
						icDetail.setImportOrderNum(pubLinkRelUuidToOrderNumberMap.get(pubLinkRel.getUuid()));

						// Set AllDynamicAttrsInd when dynControlAttrList is not null and not empty
						icDetail.setAllDynamicAttrsInd(new Long(0));
						icDetail.setShortName(pubLinkRel.getShortName());
						if (pubLinkRel.getDynControlAttrList() != null && pubLinkRel.getDynControlAttrList().length() != 0)
							icDetail.setAllDynamicAttrsInd(new Long(1));

						icDetailList.add(icDetail);

						icDetailUuidToIcDetailIdMap.put(icDetail.getUuid(), icDetail.getImportConfigDetailId());

						BimportConfigLink icLink = new BimportConfigLink();
						icLink.setImportConfigLinkId(new Long(newId));
						newId--;
						// The parent link id is filled in after all details exist, because a
						// linkrel's parent detail may be built later in iteration order. Here only
						// the parent uuid is recorded against the link id.
						icLinkIdToParentIcDetailUuidMap.put(icLink.getImportConfigLinkId(), icDetail.getPrevUuid());

						icLink.setBlinkRelationship(pubLinkRel.getBlinkRelationship()); 
						allIcLinks.add(icLink);

						HashSet<BimportConfigLink> icLinkSet = new HashSet<BimportConfigLink>();
						icLinkSet.add(icLink);
						// Each child detail owns exactly one link, which points back to its parent
						// detail.
						icDetail.setBimportConfigLinks(icLinkSet);

						// Adding columns for icDetail by pubLinkRel.getBpubXmlAttrs();
						mappedRootRepoIcColSet = new HashSet<BimportConfigColumn>();
						mappedIcColList = new ArrayList<BimportConfigColumn>();
						if (pubLinkRel.getBpubXmlAttrs() != null && pubLinkRel.getBpubXmlAttrs().size() > 0) {
							Iterator<BpubXmlAttr> iter = pubLinkRel.getBpubXmlAttrs().iterator();
							BimportConfigColumn icColumn =null;
							BpubXmlAttr xmlAttr = null;
							while (iter.hasNext()) {
								xmlAttr = iter.next();
								if (xmlAttr != null && 
										( xmlAttr.getBformatAttr() == null || xmlAttr.getAttrTypeInd() == null  || !(xmlAttr.getAttrTypeInd().intValue() == 2 || xmlAttr.getAttrTypeInd().intValue() == 1)) 
										&& xmlAttr.getItemStateColumn() == null) {
									icColumn = new BimportConfigColumn();
									icColumn.setImportConfigColumnId(new Long(newId));
									newId--;
									icColumn.setBimportConfigDetail(icDetail);
									icColumn.setBformatAttr(xmlAttr.getBformatAttr());
									if (xmlAttr.getBformatAttr() != null && xmlAttr.getBformatAttr().getPkeySeqNum() != null)
										icColumn.setAlternatePkeyInd(xmlAttr.getBformatAttr().getPkeySeqNum());
									icColumn.setColumnAlias(xmlAttr.getColumnAlias());
									icColumn.setItemStateColumnId(xmlAttr.getItemStateColumn());
									icColumn.setSourceColumnName(xmlAttr.getColumnAlias());
									mappedIcColList.add(icColumn);
								}
							}
							mappedRootRepoIcColSet.addAll(mappedIcColList);
						}
						ensurePriKeysAreInColumnList(mappedRootRepoIcColSet, icDetail, curSession);
						icDetail.setBimportConfigColumns(mappedRootRepoIcColSet);
					}
				}	
				//Set linkId to parentIcdId
				if (allIcLinks.size() > 0) {
					Iterator<BimportConfigLink> iterator = allIcLinks.iterator();
					BimportConfigLink icLink = null;
					String uuid = "";
					Long parentIcdId = null;
					while (iterator.hasNext()) {
						icLink = iterator.next();
						uuid = icLinkIdToParentIcDetailUuidMap.get(icLink.getImportConfigLinkId());
						// A parent uuid with no matching detail gives a null parent id. The root
						// detail's uuid was registered up front, so links whose parent is the root
						// resolve to its id.
						parentIcdId = icDetailUuidToIcDetailIdMap.get(uuid);
						icLink.setParentIcdId(parentIcdId);
					}
				}
				// The HashSet does not keep list order; import order is carried by each detail's
				// importOrderNum.
				exImportCfg.setBimportConfigDetails(new HashSet<BimportConfigDetail>(icDetailList));
				if (saveToServerFlag) {
					exchangeImportCfg = ImportConfigFacade.getInstance().storeImportConfig(exImportCfg, curSession);
				} else {
					exchangeImportCfg = exImportCfg;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} 
			// Any exception during conversion leaves the result null, so it falls through to this
			// failure report. A stored config must also come back with an id.
			if (hasErr || (exchangeImportCfg == null || exchangeImportCfg.getImportConfigId() == null)) {
				exchangeImportCfg = null;
				errBuf.append(" Fail to convert to ImportCfg using exchangePubContextId " + exchangePubContextId);
				return null;
			}
		} else {
			errBuf.append("Empty exchangePubContextId.");
		}
		return exchangeImportCfg;
	}

	/**
	 * Adds a column to colSet for every primary key of the detail's repository that no existing
	 * column maps. Added columns use the key's restricted name as both alias and source column.
	 */
	private static void ensurePriKeysAreInColumnList(HashSet<BimportConfigColumn> colSet,
			BimportConfigDetail importConfigDetail, Bsession bsession) throws Exception {

		ArrayList<BformatAttr> priKeysFound = new ArrayList<BformatAttr>();
		int numPriKeysInProfile = 0;

		// This method keeps its own countdown of temporary ids, separate from the caller's.
		long newId = -System.currentTimeMillis();

		// find primary keys in the master repositorys dimension table
		MasterDetailObject mdo = RepositoryFacade.getInstance().getMasterDetail(importConfigDetail.getBmasterRepository().getMasterRepositoryId(), bsession);
		numPriKeysInProfile = mdo.getPrimaryKeyList().length;

		ArrayList<BformatAttr> priKeysInProfile = new ArrayList<BformatAttr>();

		for (int i =0 ; i < mdo.getPrimaryKeyList().length; i++) {
			BformatAttr	thisFa = mdo.getPrimaryKeyList()[i];
			priKeysInProfile.add(thisFa);
		}

		if (colSet != null && colSet.size() > 0) {
			Iterator<BimportConfigColumn> iter = colSet.iterator();
			BimportConfigColumn icc = null;
			BformatAttr	iccFa = null;
			while (iter.hasNext()) {
				icc = iter.next();
				iccFa = icc.getBformatAttr();
				if (isAttrInList(priKeysInProfile, iccFa)) 
					priKeysFound.add(iccFa);
			}	
		}

		// add a column for every primary key not yet mapped
		if (priKeysFound.size() < numPriKeysInProfile) {
			BimportConfigColumn icColumn = null;
			Iterator<BformatAttr> iter = priKeysInProfile .iterator();
			BformatAttr thisFa = null;
			while (iter.hasNext()) {
				thisFa = iter.next();
				if (!isAttrInList(priKeysFound, thisFa)) {
					icColumn = new BimportConfigColumn();
					icColumn.setImportConfigColumnId(new Long(newId));
					newId--;
					icColumn.setBimportConfigDetail(importConfigDetail);
					icColumn.setBformatAttr(thisFa);
					icColumn.setAlternatePkeyInd(thisFa.getPkeySeqNum());
					icColumn.setColumnAlias(thisFa.getRestrictedName());
					icColumn.setSourceColumnName(thisFa.getRestrictedName());
					colSet.add(icColumn);
				}
			}		
		}

	}

	/**
	 * Matches by format attribute id value, not by object identity. Both fa and every list element
	 * must have non-null ids.
	 */
	private static boolean isAttrInList(ArrayList<BformatAttr> faList, BformatAttr fa) throws Exception {
		boolean found = false;

		if (faList != null && faList.size() > 0) {
			Iterator<BformatAttr> iter = faList.iterator();
			BformatAttr thisFa = null;
			while (!found && iter.hasNext()) {
				thisFa = iter.next();
				if (thisFa.getFormatAttrId().longValue() == fa.getFormatAttrId().longValue()) { 
					found = true;
				}
			}
		}
		return found;
	}

	/**
	 * Builds the linkrel tree for the template and fills both maps by uuid. Exceptions are printed
	 * and swallowed, which can leave the maps partly filled.
	 */
	private static void loadPubLinkRelUuidToRepoObjMap(BpubContext pubContext,
			MasterDetailObject rootRepoObj, HashMap<String, MasterRepositoryObject> pubLinkRelUuidToRepoObjMap, 
			HashMap<String, Long> pubLinkRelUuidToOrderNumberMap, Bsession curSession) {
		try {
			Long userRepoTypeInd = null;
			PubXmlUtil pubXmlUtil = new PubXmlUtil();
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = new HashMap<String, PubRepLinkrelInfoObj>();
			PubRepLinkrelNode rootNode = pubXmlUtil.setupPubRepLinkrelNodeInXml(pubContext, rootRepoObj, null, repLinkRelInfoHash, userRepoTypeInd, null, curSession, null);
			Long orderNum = new Long(1);
			// The running order number is kept in a map so that every recursive call reads and
			// advances the same counter; a Long argument is immutable and could not carry the
			// count back up.
			HashMap<String,Long> curOrderNumberMap = new HashMap<String,Long>();
			curOrderNumberMap.put("orderNum", orderNum);
			getPubLinkRelUuidToRepoObjMap(rootNode, rootRepoObj, pubLinkRelUuidToRepoObjMap, pubLinkRelUuidToOrderNumberMap, curOrderNumberMap);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	private static void getPubLinkRelUuidToRepoObjMap(PubRepLinkrelNode curNode, MasterRepositoryObject rootRepoObj, 
			HashMap<String, MasterRepositoryObject> pubLinkRelUuidToRepoObjMap, HashMap<String, Long> pubLinkRelUuidToOrderNumberMap,
			HashMap<String, Long> curOrderNumberMap) {
		try {
			MasterRepositoryObject curRepo = curNode.getLinkedRepo();

			// The root node has no linkrel of its own, so it is not put into the maps.
			if (!curNode.isRootNodeInd()) {
				pubLinkRelUuidToRepoObjMap.put(curNode.getPubCmRepLinkrel().getUuid(), curRepo);
				pubLinkRelUuidToOrderNumberMap.put(curNode.getPubCmRepLinkrel().getUuid(), curOrderNumberMap.get("orderNum"));
			}

			// walk the child nodes depth-first, numbering each one in visiting order
			ArrayList<PubRepLinkrelNode> nextLevelPubLinkRelList = curNode.getParentLinkNodeList();
			if (nextLevelPubLinkRelList != null && nextLevelPubLinkRelList.size() > 0) {
				Iterator<PubRepLinkrelNode> iterator = nextLevelPubLinkRelList.iterator();
				PubRepLinkrelNode childNode = null;
				Long curOrderNum = null; 
				while (iterator.hasNext()) {
					childNode = iterator.next();
					Long orderNum = curOrderNumberMap.get("orderNum");
					// The counter is advanced before descending, so numbering is depth-first in
					// visiting order: root 1, its first child 2, that child's first child 3, then
					// the root's second child 4.
					curOrderNum = new Long(orderNum.longValue()+1);
					curOrderNumberMap.put("orderNum", curOrderNum);
					getPubLinkRelUuidToRepoObjMap(childNode, rootRepoObj, pubLinkRelUuidToRepoObjMap, pubLinkRelUuidToOrderNumberMap, curOrderNumberMap);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Convenience method which loops through the format attributes associated with a master/dimenion 
	 * repository and returns a map for all format attributes and another map for primary keys
	 * by their unique id
	 * @param masterRepoObj
	 * @param pkformatAttrIdToObjMap
	 * @param formatAttrIdToObjectMap
	 */
	public static void getFormatAttrMaps(MasterRepositoryObject masterRepoObj, 
			HashMap<Long, BformatAttr> pkformatAttrIdToObjMap, HashMap<Long, BformatAttr> formatAttrIdToObjectMap) {

		if (masterRepoObj != null && masterRepoObj.getRepositoryFmtAttrMappingList() != null) {
			Iterator<BrepositoryFmtAttrMapping> iterator = masterRepoObj.getRepositoryFmtAttrMappingList().iterator();
			BrepositoryFmtAttrMapping mapping = null;
			BformatAttr fmtAttr = null;
			while (iterator.hasNext()) {
				mapping = iterator.next();
				fmtAttr = mapping.getBformatAttr();
				formatAttrIdToObjectMap.put(fmtAttr.getFormatAttrId(), fmtAttr);
				// if pk is "one" or greater
				if (fmtAttr.getPkeySeqNum() != null && fmtAttr.getPkeySeqNum().intValue() > 0)
					pkformatAttrIdToObjMap.put(fmtAttr.getFormatAttrId(), fmtAttr);
				formatAttrIdToObjectMap.put(fmtAttr.getFormatAttrId(), fmtAttr);	
			}
		}
	}


	/**
	 * The setting defaults to "true" when absent. It is compared ignoring case, so any value other
	 * than "true" means false.
	 */
	public static boolean needToCheckWorkflowForPGAapprovalRequiredInd() {
		String approvalRequiredIndCheckWorkflowStr = envMgr.getConfig("pendingRequest.approvalRequiredIndicator.needToCheckWorkflow", "true");
		if (approvalRequiredIndCheckWorkflowStr != null && approvalRequiredIndCheckWorkflowStr.equalsIgnoreCase("true")) 
			return true;
		return false;
	}

	public static int getPagingStartRow(Long pageNum, Long pageSize) throws Exception {
		int currentPage = 0;
		int rowsPerPage = 0;
		if (pageNum != null)
			currentPage = pageNum.intValue();
		if (pageSize != null)
			rowsPerPage = pageSize.intValue();
		// One-based first row of the page. For page 3 of 20 this gives 20 * 2 + 1 = 41. A null or
		// zero page gives 1, and a null or zero size also gives 1, since no default size applies
		// here.
		int startRow = (rowsPerPage * (currentPage > 0 ? (currentPage-1) : 0) + 1);
		return startRow;
	}

	public static int getPagingEndRow(Long pageNum, Long pageSize) throws Exception {
		int currentPage = 0;
		int rowsPerPage = 0;
		if (pageNum != null)
			currentPage = pageNum.intValue();
		if (pageSize != null)
			rowsPerPage = pageSize.intValue();
		if (rowsPerPage == 0)
			rowsPerPage = 50;
		if (currentPage == 0)
			currentPage = 1;

		// Last row of the page. For page 3 of 20 this gives 60. With null or zero inputs the
		// defaults of page 1 and size 50 give 50. A negative page is not adjusted.
		int endRow = currentPage * rowsPerPage;

		return endRow;
	}

}
