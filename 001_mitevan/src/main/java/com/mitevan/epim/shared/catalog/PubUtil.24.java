package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.PublishJobSettingObj;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BsavedSetRepo;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SearchOption;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PubUtil {
	private static SavedSetFacade saf_ = SavedSetFacade.getInstance();
	private static RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance();
	private static EnvironmentManager env = EnvironmentManager.getInstance();

	public PubRepLinkrelNode getRootNodeFromCache(BpubContext pubContext, PubSpecObj pubSpecObj, boolean getRootItemInd, Long userRepoTypeInd, Bsession bsession, PrintWriter logFileWriter) throws Exception {
		PubRepLinkrelNode rootNode = getRootNodeFromCache(pubContext, pubSpecObj, bsession, logFileWriter);
		if (pubSpecObj != null) {
			ExportSpecObj exportSpecObj = pubSpecObj.getExpSpecObj();
			Set<String> nodeNameSet = null;
			if (getRootItemInd) {
				nodeNameSet = exportSpecObj.getSearchHashKeySet();
			} else {
				nodeNameSet = exportSpecObj.getFilterHashKeySet();
			}
			if (nodeNameSet != null) {
				List<BsavedSet> savedSetList = new ArrayList<BsavedSet>();
				List<BtextSearchConfig> searchList = new ArrayList<BtextSearchConfig>();
				// 1 = staging, 2 = production
				int savedSetType = 1;
				// Any value other than "Production", compared case-insensitively, counts as
				// staging (1).
				if ("Production".equalsIgnoreCase(pubSpecObj.getSavedSetType())) {
					savedSetType = 2;
				}
				boolean saveSetTypeOk = true;
				// A null or 0 user repository type accepts either saved set type. Any other value
				// must equal the saved set type, or the saved sets get converted.
				if (userRepoTypeInd != null && userRepoTypeInd.intValue() != 0) {
					saveSetTypeOk = (userRepoTypeInd.intValue() == savedSetType);
				}
				for (Iterator<String> nodeIter = nodeNameSet.iterator(); nodeIter.hasNext();) {
					String nodeName = (String)nodeIter.next();
					if (getRootItemInd) {
						savedSetList = exportSpecObj.getSearchSavedSetList(nodeName);
						if (!saveSetTypeOk) {
							savedSetList = getStagingProductionSavedSet(savedSetList, pubSpecObj, userRepoTypeInd, bsession, logFileWriter);
						}
						searchList = exportSpecObj.getSearchSearchList(nodeName);
					} else {
						savedSetList = exportSpecObj.getFilterSavedSetList(nodeName);
						if (!saveSetTypeOk) {
							savedSetList = getStagingProductionSavedSet(savedSetList, pubSpecObj, userRepoTypeInd, bsession, logFileWriter);
						}
						searchList = exportSpecObj.getFilterSearchList(nodeName);
					}
					
					//
					// Find node on tree that matches the shortname
					//
					PubRepLinkrelNode node = null;
					// A null or empty node key puts the criteria on the root node.
					if (nodeName == null || nodeName.length() == 0) {
						node = rootNode;
					} else {
						node = getNodeOnTree(rootNode, nodeName);
					}
					// An unknown short name aborts the whole call instead of skipping that node.
					if (node == null) {
						String errMsg = MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.error.shortName", bsession), nodeName);
						throw new Exception(errMsg);
					}
					// This replaces the node's lists rather than adding to them.
					node.setSavedSetList(savedSetList);
					node.setTextSearchConfigList(searchList);
				}
			}
		}
		// Unmatched branches are pruned only when building the root item search. The filter tree
		// keeps every node.
		if (getRootItemInd) {
			trimNodeTree(rootNode);
		}
		return rootNode;
	}

	/**
	 * If exporting production items, we have to convert the savedset to the appropriate production savedset
	 */
	private List<BsavedSet> getStagingProductionSavedSet (List<BsavedSet> savedSetList, PubSpecObj pubSpecObj, Long userRepoTypeInd, Bsession bsession, PrintWriter logFileWriter) throws Exception {
		int savedSetType = 1;
		if ("Production".equalsIgnoreCase(pubSpecObj.getSavedSetType())) {
			savedSetType = 2;
		}
		// The mismatch test is repeated here so that a matching type returns the given list
		// untouched.
		boolean saveSetTypeOk = true;
		if (userRepoTypeInd != null && userRepoTypeInd.intValue() != 0) {
			saveSetTypeOk = (userRepoTypeInd.intValue() == savedSetType);
		}
		if (saveSetTypeOk) {
			return savedSetList;
		}

		// If the save set reprsents a staging repository, get the appropriate production savedset
		int intRepoTypeInd = savedSetType;
		// Conversion is only reached with a non-null, non-zero user type, so that value is what
		// the procedure receives.
		if (userRepoTypeInd != null) {
			intRepoTypeInd = userRepoTypeInd.intValue();
		}
		ArrayList<BsavedSet> prodSavedSetList = new ArrayList<BsavedSet>();
		for (Iterator<BsavedSet> ssIter = savedSetList.iterator(); ssIter.hasNext(); ) {
			BsavedSet stagingSavedSet = (BsavedSet)ssIter.next();
			// Saved sets with no repository entry are left out of the returned list.
			if(stagingSavedSet.getBsavedSetRepos() != null && stagingSavedSet.getBsavedSetRepos().size() != 0 ){
			    Iterator<BsavedSetRepo> ssrIter = stagingSavedSet.getBsavedSetRepos().iterator();
			    // Only the first repository of the saved set decides whether it is converted.
			    BsavedSetRepo savedSetRepo = (BsavedSetRepo)ssrIter.next();
			    MasterRepositoryObject stagingRepo = rf_.getMasterRepository(savedSetRepo.getBmasterRepository().getMasterRepositoryId(), bsession);
			    Long stagingProductionInd = stagingRepo.getMasterRepository().getStagingProductionInd();
			    // Conversion needs both the staging indicator 1 and a partner repository id.
			    // Otherwise the saved set is kept as it is.
			    if (stagingProductionInd != null && stagingProductionInd.intValue() == 1 && stagingRepo.getMasterRepository().getStagingProdPartnerRepoId() != null) {
				
				/** Staging repo. Get the linked production repo */
				MasterRepositoryObject prodRepoObj = rf_.getMasterRepository(stagingRepo.getMasterRepository().getStagingProdPartnerRepoId(), bsession);
				if (prodRepoObj == null) {
					throw new Exception ("No production repository found for staging repository " + savedSetRepo.getBmasterRepository().getName() + " in saved set " + stagingSavedSet.getName());
				}
				CallableStatement cstmt = null;
				CustomDbConnection customConnection = null;
				try {
					customConnection = new CustomDbConnection();
					Connection conn = customConnection.getConnection();
	
					//
					// First, create a temporary production savedset from the staging savedset
					//
					writeLog(logFileWriter, "Create savedset '" + stagingSavedSet.getName() + "' in repository '" + prodRepoObj.getMasterRepository().getName() + "'");
					cstmt = conn.prepareCall("{call epim_create_saved_set_from_saved_set(?,?,?,?)}");
					cstmt.setInt(1, stagingSavedSet.getSavedSetId().intValue());
					cstmt.setInt(2, intRepoTypeInd);
					cstmt.registerOutParameter(3, java.sql.Types.BIGINT);
					cstmt.registerOutParameter(4, java.sql.Types.VARCHAR);
					cstmt.execute();
					// This commits the created saved set before it is loaded through saf_.
					conn.commit();
	
					// getLong gives 0 for SQL NULL. A 0 id means nothing was created, and that
					// saved set then adds nothing to the result.
					Long productionSavedSetId = new Long(cstmt.getLong(3));
					if (productionSavedSetId != null && productionSavedSetId.intValue() != 0) {
						BsavedSet obj = saf_.getSavedSet(productionSavedSetId, bsession);
						prodSavedSetList.add(obj);
						// The id is recorded as a temporary saved set on the spec.
						pubSpecObj.getTempSavedSetIdSet().add(productionSavedSetId);
					}
					String errMsg = cstmt.getString(4);
					// Procedure messages are only logged as warnings. They never stop the
					// conversion.
					if (errMsg != null && errMsg.length() != 0) {
						writeLog(logFileWriter, "Warning: " + errMsg);
					}
				} catch (Exception ex) {
					throw ex;
				} finally {
					// Close failures are ignored so they cannot replace an exception from the
					// call.
					if (cstmt != null) {
						try { cstmt.close(); } catch (Exception ex) {}
					}
					try {
						if (customConnection != null) customConnection.closeIfLocal();
					} catch (Exception ex) {}
				}
			    }else {
				prodSavedSetList.add(stagingSavedSet);
			    }
			}
		}
		return prodSavedSetList;
	}

	/**
	 * This keeps only the children that have criteria somewhere below them. The node itself is
	 * kept even when empty. It always returns null.
	 */
	private PubRepLinkrelNode trimNodeTree(PubRepLinkrelNode node) {
		if (node == null) return null;
		if (node.getParentLinkNodeList() == null) {
			return null;
		}
		ArrayList parentLinkNodeList = new ArrayList();
		for (Iterator iter = node.getParentLinkNodeList().iterator(); iter.hasNext();) {
			PubRepLinkrelNode child = (PubRepLinkrelNode)iter.next();
			if (hasValueoOnNode(child)) {
				trimNodeTree(child);
				parentLinkNodeList.add(child);
			}
		}
		node.setParentLinkNodeList(parentLinkNodeList);
		return null;
	}

	/**
	 * Does this node or it's descendents have a saved set or text search config assigned?
	 */
	private boolean hasValueoOnNode(PubRepLinkrelNode node) {
		if (node.getSavedSetList() != null && node.getSavedSetList().size() > 0) return true;
		if (node.getTextSearchConfigList() != null && node.getTextSearchConfigList().size() > 0) return true;
		if (node.getParentLinkNodeList() != null) {
			for (Iterator iter = node.getParentLinkNodeList().iterator(); iter.hasNext();) {
				PubRepLinkrelNode child = (PubRepLinkrelNode)iter.next();
				if (hasValueoOnNode(child)) return true;
			}
		}
		return false;
	}

	/**
	 * Find the specified short name
	 */
	public PubRepLinkrelNode getNodeOnTree(PubRepLinkrelNode node, String shortName) {
		// The search is depth-first and case-insensitive. The first match in child order wins.
		if (node == null || shortName == null) return null;
		if (shortName.equalsIgnoreCase(node.getPubCmRepLinkrel().getShortName())) {
			return node;
		}
		if (node.getParentLinkNodeList() != null) {
			for (Iterator iter = node.getParentLinkNodeList().iterator(); iter.hasNext();) {
				PubRepLinkrelNode child = (PubRepLinkrelNode)iter.next();
				PubRepLinkrelNode foundNode = getNodeOnTree(child, shortName);
				if (foundNode != null) {
					return foundNode;
				}
			}
		}
		return null;
	}

	/**
	 * Get the export node tree template from cache, building and caching it when missing,
	 * and return a copy of it.
	 */
	private PubRepLinkrelNode getRootNodeFromCache(BpubContext pubContext, PubSpecObj pubSpecObj, Bsession bsession, PrintWriter logFileWriter) throws Exception {
		HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = new HashMap<String, PubRepLinkrelInfoObj>();
		Long userRepoTypeInd = null;
		if (pubSpecObj != null) {
			userRepoTypeInd = pubSpecObj.getUserRepoTypeInd();
		}
		if (userRepoTypeInd == null) {
			userRepoTypeInd = 0L;
		}
		// The cache key is user id, publication context id and repository type, with null already
		// turned into 0. Null and 0 therefore share one cached tree.
		PubRepLinkrelNode rootNode = (PubRepLinkrelNode)DataCacheManager.getExportRootNode(bsession.getBuser().getUserId(), pubContext.getPubContextId(), userRepoTypeInd, bsession);
		if (rootNode == null) {
			// Only the first repository mapped to the context is used as the root. A context with
			// no mapping fails here.
			BpubContextMapRep pubContextMapRep = ((BpubContextMapRep)pubContext.getBpubContextMapReps().iterator().next());
			MasterDetailObject rootRepoObj = rf_.getMasterDetail(pubContextMapRep.getBmasterRepository().getRepositoryId(), bsession);
			rootNode = getRootNode(pubContext, null, pubSpecObj, rootRepoObj, null, userRepoTypeInd, repLinkRelInfoHash, bsession, logFileWriter);
			if (rootNode != null) {
				DataCacheManager.putExportRootNode(bsession.getBuser().getUserId(), pubContext.getPubContextId(), userRepoTypeInd, rootNode);
				DataCacheManager.putExportLinkRelInfoHash(bsession.getBuser().getUserId(), pubContext.getPubContextId(), userRepoTypeInd, repLinkRelInfoHash);
			}
		}
		// The caller sets saved sets and text searches on nodes of the returned tree and trims it,
		// so it works on the tree from copyRootNode rather than the instance held in the cache.
		PubRepLinkrelNode copyRoot = rootNode.copyRootNode();
		return copyRoot;
	}

    /**
     * Get the ids of the root repository items to export, either from the explicit root item id list
     * or by searching the root repository.
     */
    public CustomRepositoryItemList getRootRepoItemIdSetForExchange (PublishJobSettingObj jobSettingObj, Long validationLevel, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, Bsession bsession) throws Exception {
	BpubContext pubContext = jobSettingObj.getPubContext();
	PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
	Long userRepoTypeInd = pubSpecObj.getUserRepoTypeInd();

	ExportSpecObj exportSpecObj = pubSpecObj.getExpSpecObj();
	BuserPreference userPref = null;
	ArrayList<BsavedSet> savedSetList = null;
	List<BtextSearchConfig> textSearchConfigList = null;

	// An explicit root item id list skips the search, paging and validation level entirely. The
	// total equals the list size.
	if(pubSpecObj.getRootItemIdList() != null && pubSpecObj.getRootItemIdList().size() != 0) {
	    	CustomRepositoryItemList itemList = new CustomRepositoryItemList();
		itemList.setItemsIdList(pubSpecObj.getRootItemIdList());
		itemList.setTotalRows(new Long(pubSpecObj.getRootItemIdList().size()));
		return itemList;
	}
	// This clears the search hash on the spec object itself, so the root gets no search criteria
	// from it.
	if(jobSettingObj.getPubSpecObj().isAllItems()){
	    exportSpecObj.setSearchHash(null);
	}

	PubRepLinkrelNode rootNode = getRootNodeFromCache(pubContext, pubSpecObj, true, userRepoTypeInd, bsession, null);

	savedSetList = rootNode.getSavedSetListAsSavedSet();
	textSearchConfigList = rootNode.getTextSearchConfigList();
	/** create user preference */
	userPref = convertExportTemplateToUserPref(rootNode, false, validationLevel, pubSpecObj.getLanguageSet(), false, true, false, bsession);
	
	// The validation-level search is added next to the root's own text searches. A list is created
	// when the root has none.
	BtextSearchConfig textSearchConfig = this.createValidationLevelSearchConfig(validationLevel, rootNode.getLinkedRepo());
	if (textSearchConfig != null) {
		if (textSearchConfigList == null) {
			textSearchConfigList = new ArrayList<BtextSearchConfig>();
		}
		textSearchConfigList.add(textSearchConfig);
	}

	ArrayList<BpendingRequest> pendingRequestList = null;
	BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(rootNode.getLinkedRepo().getBProfile().getFormatTypeCode(), bsession);
	// Rows are taken for the spec's page and page size only.
	int start = EPIMUtility.getPagingStartRow(exportSpecObj.getPage(), exportSpecObj.getPageSize());
	int end = EPIMUtility.getPagingEndRow(exportSpecObj.getPage(), exportSpecObj.getPageSize());
	SearchOption searchOption = new SearchOption();
	// Only item ids are fetched, not item data.
	searchOption.setItemIdOnly(true);
	CustomRepositoryItemList itemList = rdf_.getUserItemList(rootNode.getLinkedRepo(), baseCatalog, rootNode.getLinkedRepo().getBProfile().getProfileId(), userPref, false, savedSetList, pendingRequestList, textSearchConfigList, null, null, false, null, null, 1, start, end, null, searchOption, bsession, false);
	return itemList;    	    
	
    }

}
