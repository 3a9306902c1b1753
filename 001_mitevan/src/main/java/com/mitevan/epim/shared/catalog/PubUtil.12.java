package com.mitevan.epim.shared.catalog;
import com.csvreader.CsvWriter;
import com.mitevan.epim.shared.catalog.util.PublishJobSettingObj;
import com.mitevan.epim.shared.facade.PendingRequestFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.webservice.EnableTreeNode;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Helper methods for publishing. The facade and environment handles are static and shared by all
 * instances.
 */
public class PubUtil
{
	private static SavedSetFacade saf_ = SavedSetFacade.getInstance();
	private static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance();
	private static UserPreferenceFacade upf_ = UserPreferenceFacade.getInstance();
	protected static PendingRequestFacade pendingRequestFacade = PendingRequestFacade.getInstance();

	private static EnvironmentManager env = EnvironmentManager.getInstance();
	/**
	 * This is public, static and not final, so any change affects every caller of getMainItem.
	 */
	public static int MAX_ITEM_NUM_TO_FETCH = 1000;


	/*
	 *  sets the accessory attr user preference on a repository node
	 * using only the attributes marked 'searchable'
	 */
	private void setAccessoryUserPref(PubRepLinkrelNode node) throws Exception{
		// A null node or a node without a linked repository is left untouched.
		if (node == null || node.getLinkedRepo() == null)
			return;
		MasterRepositoryObject repoObj = node.getLinkedRepo();

		HashSet<BuserPrefDisplayAttr> userPrefDisplayAttrSet = new HashSet<BuserPrefDisplayAttr>();
		if (repoObj.getRepositoryFmtAttrMappingList() != null && repoObj.getRepositoryFmtAttrMappingList().size() > 0){
			// seqNum advances only for searchable mappings, so sequence numbers run 1..n in list
			// order and ids run -1..-n. For example, searchable, not searchable, searchable gives
			// seq 1 and 2 with ids -1 and -2.
			int seqNum = 1;
			Iterator<BrepositoryFmtAttrMapping> iter = repoObj.getRepositoryFmtAttrMappingList().iterator();
			while (iter.hasNext()){
				BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
				BformatAttr formatAttr = fmtAttrMapping.getBformatAttr();
				// A null searchable indicator counts as not searchable. Mappings without a format
				// attribute are skipped.
				if (fmtAttrMapping.getSearchableInd()!=null && fmtAttrMapping.getSearchableInd().intValue() == 1 && formatAttr != null){
					BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
					upda.setBformatAttr(formatAttr);
					upda.setSeqNum(new Long(seqNum));
					upda.setUserPrefDisplayAttrId(new Long(seqNum * -1)); // dummy id
					userPrefDisplayAttrSet.add(upda);
					seqNum ++;
				}
			}
		}
		// An empty result clears any existing preference on the node rather than keeping it.
		if (userPrefDisplayAttrSet.size() != 0){
			BuserPreference userPref = new BuserPreference();
			userPref.setBuserPrefDisplayAttrs(userPrefDisplayAttrSet);
			node.setXmlAttrUserPreference(userPref);
		}
		else
			node.setXmlAttrUserPreference(null);
	}

	/*
	*  copy ImageContextXmlAttrHash to ImageContextTypeHash
	*/
	private HashMap<String, HashMap<String, ArrayList<BpubXmlAttr>>> getXmlAttrImageTypeHash(HashMap< String, ArrayList<BpubXmlAttr>> imageContextXmlAttrHash){
		HashMap< String, HashMap<String, ArrayList<BpubXmlAttr>>> imageContextTypeHash = new HashMap< String, HashMap<String, ArrayList<BpubXmlAttr>>>();
		// Null or empty input returns null, not an empty map. Every context gets an inner map,
		// even one with no column type 1 attributes. Attributes keep their input order within each
		// image type.
		if (imageContextXmlAttrHash != null && imageContextXmlAttrHash.size()!=0){
			Iterator<String> contextIter = imageContextXmlAttrHash.keySet().iterator();
			while (contextIter.hasNext()){
				String imageContext = contextIter.next();
				ArrayList<BpubXmlAttr> xmlAttrList = imageContextXmlAttrHash.get(imageContext);
				HashMap<String, ArrayList<BpubXmlAttr>> typeHash = new HashMap<String, ArrayList<BpubXmlAttr>>();
				imageContextTypeHash.put(imageContext, typeHash);

				Iterator<BpubXmlAttr> iter = xmlAttrList.iterator();
				while (iter.hasNext()){
					BpubXmlAttr xmlAttr = iter.next();
					if (xmlAttr.getColumnType().intValue() == 1){
						ArrayList<BpubXmlAttr> typeAttrList = typeHash.get(xmlAttr.getImageTypeName());
						if (typeAttrList == null){
							typeAttrList = new ArrayList<BpubXmlAttr>();
							typeHash.put(xmlAttr.getImageTypeName(), typeAttrList);
						}
						typeAttrList.add(xmlAttr);
					}
				}
			}
			return imageContextTypeHash;
		}
		return null;
	}
	/*
	*  copy ImageContextXmlAttrHash to ImageContextCaptionHash
	*/
	private HashMap<String, HashMap<String, BpubXmlAttr>> getXmlAttrImageCaptionHash(HashMap< String, ArrayList<BpubXmlAttr>> imageContextXmlAttrHash){
		HashMap< String, HashMap<String, BpubXmlAttr>> imageContextCaptionHash = new HashMap<String, HashMap<String, BpubXmlAttr>>();
		// Null or empty input returns null. Captions are column type 2, keyed by the string form
		// of their priority. A later caption with the same priority replaces the earlier one.
		if (imageContextXmlAttrHash != null && imageContextXmlAttrHash.size()!=0){
			Iterator<String> contextIter = imageContextXmlAttrHash.keySet().iterator();
			while (contextIter.hasNext()){
				String imageContext = contextIter.next();
				ArrayList<BpubXmlAttr> xmlAttrList = imageContextXmlAttrHash.get(imageContext);
				HashMap<String, BpubXmlAttr> priorityHash = new HashMap<String, BpubXmlAttr>();
				imageContextCaptionHash.put(imageContext, priorityHash);

				Iterator<BpubXmlAttr> iter = xmlAttrList.iterator();
				while (iter.hasNext()){
					BpubXmlAttr xmlAttr = iter.next();
					if (xmlAttr.getColumnType().intValue() == 2){
						// A caption without priority throws away any prioritised captions already
						// collected for this context and ends the scan, so captions after it are
						// ignored. It is stored alone under the key "-100".
						if (xmlAttr.getImageContextPriority() == null){// a caption without priority is used alone
							priorityHash.clear();
							priorityHash.put("-100", xmlAttr);
							break;
						}
						priorityHash.put(xmlAttr.getImageContextPriority().toString(), xmlAttr);
					}
				}

			}
			return imageContextCaptionHash;
		}
		return null;
	}

	public String getStagingProductionIndStr(Long userRepoTypeInd){
		// Null and any value other than 0, 1 or 2 give "Unknown".
		if (userRepoTypeInd == null)
			return "Unknown";
		switch(userRepoTypeInd.intValue()){
			case 0:
				return "Standalone";
			case 1:
				return "Staging";
			case 2:
				return "Production";
			default:
				return "Unknown";
		}
	}

	/*
	*   log each item of unpublishedItemIdSet against the deepest node of the link relationship chain
	*/
	public void checkUnpublishedItems(PubRepLinkrelNode rootNode, HashSet<Long> publishedItemIdSet, HashSet<Long> unpublishedItemIdSet, HashSet<Long> inputMainItemIdSet, Bsession bsession, PrintWriter logFileWriter, CsvWriter recordCsvLogWriter){
		if (rootNode == null)
			return;
		PubRepLinkrelNode curNode= rootNode;
		// Each unpublished item is logged against the root and the deepest node of the child
		// chain. A failure on one item is logged and does not stop the others.
		while (curNode.getChildNode() != null){
			curNode = curNode.getChildNode();
		}

		Iterator<Long> iter = unpublishedItemIdSet.iterator();
		while (iter.hasNext()){
			Long itemId = iter.next();
			try{
				logUnpublishedItem(itemId, rootNode, curNode, inputMainItemIdSet, recordCsvLogWriter, bsession);
			}
			catch (Exception ex){
				writeLog(logFileWriter, "logUnpublishedItem EXCEPTION: " + formatErrorMessage(ex));
			}
		}
	}

	public String formatErrorMessage(CatalogException ex, Bsession bsession){
		String msg="";
		// Up to three message arguments are handled. With more than three, the result is an empty
		// string.
		if (ex.getMessageArgs() == null)
			msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), bsession), null);
		else if (ex.getMessageArgs().length == 1)
			msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), bsession), ex.getMessageArgs()[0]);
		else if (ex.getMessageArgs().length == 2)
				msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), bsession), ex.getMessageArgs()[0], ex.getMessageArgs()[1]);
		else if (ex.getMessageArgs().length == 3)
				msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), bsession), ex.getMessageArgs()[0], ex.getMessageArgs()[2]);
		return msg;
	}


	/**
	 * This returns null when the exception carries no message.
	 */
	public String formatErrorMessage(Exception ex){
		String msg= ex.getMessage();
		return msg;
	}

	public List<Long> getRootRepoItemIdSet(PublishJobSettingObj jobSettingObj, Long validationLevel, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, Bsession bsession) throws Exception{
		PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
		ArrayList<BsavedSet> savedSetList  = rootNode.getSavedSetListAsSavedSet();
		List<BtextSearchConfig> textSearchConfigList = rootNode.getTextSearchConfigList();

		// In all-items mode the root's saved sets and search configs are ignored. Only the
		// validation level config can still narrow the result.
		if (jobSettingObj.getPubSpecObj().isAllItems()) {
			textSearchConfigList = null;
			savedSetList = null;
		}
		else if ((savedSetList == null || savedSetList.size()==0) && (rootNode.getTextSearchConfigList() == null || rootNode.getTextSearchConfigList().size() == 0)) { // if savedSetID is not assigned to root node and text search config is not assigned to root, use child node as the filter
			if (rootNode.getChildNode() != null){
				savedSetList = rootNode.getChildNode().getSavedSetListAsSavedSet();
			}
			if (savedSetList != null && savedSetList.size() != 0){
				if (rootNode.getChildNode() != null) {  // create a search config using child node link to use
					BtextSearchConfig textSearchConfig = new BtextSearchConfig();
					BtextSearchConfigAttr searchConfigAttr = new BtextSearchConfigAttr();
					searchConfigAttr.setBlinkRelationship(rootNode.getChildNode().getLinkToUse());
					Set<BtextSearchConfigAttr> attrSet = new HashSet<BtextSearchConfigAttr>();
					attrSet.add(searchConfigAttr);
					textSearchConfig.setBtextSearchConfigAttrs(attrSet);
					textSearchConfigList = new ArrayList<BtextSearchConfig>();
					textSearchConfigList.add(textSearchConfig);
				}
			}
			else{
				BsavedSet rootSavedSet = createSavedSetForPubRoot(jobSettingObj, rootNode, bsession);
				if (rootSavedSet != null){
					savedSetList = new ArrayList<BsavedSet>();
					savedSetList.add(rootSavedSet);
					// The id is recorded on the node so that removeTempObjects deletes this saved
					// set after the run.
					rootNode.getTempSavedSetIdSet().add(rootSavedSet.getSavedSetId());
				}
			}
		}
 
 		// This is added after the filter is chosen, so the validation level also restricts the
 		// all-items case.
 		BtextSearchConfig textSearchConfig = createValidationLevelSearchConfig(validationLevel, rootNode.getLinkedRepo());
		if (textSearchConfig != null){
			if (textSearchConfigList == null)
				textSearchConfigList = new ArrayList<BtextSearchConfig>();
			textSearchConfigList.add(textSearchConfig);
		}
		
		ArrayList<BpendingRequest> pendingRequestList = null;

		CustomRepositoryItemList itemList = rdf_.getItemIdList(rootNode.getLinkedRepo(), null, textSearchConfigList, null, savedSetList, pendingRequestList, bsession);
		if (itemList == null)
			return null;
		return itemList.getItemsIdList();
	}

	/*
	*  get a list of item id that meets search config of root link relationship and saved set assigned to root node as well as validation level parameter
	*				Return: a set of item Id
	*/
	public HashSet<Long> getRootRepoItemIdSet(PubRepLinkrelNode rootNode, PubSpecObj pubSpecObj, Long validationLevel, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, Bsession bsession) throws Exception{
		ArrayList<BsavedSet> savedSetList  = rootNode.getSavedSetListAsSavedSet();
		List<BtextSearchConfig> textSearchConfigList = rootNode.getTextSearchConfigList();
		if (pubSpecObj.isAllItems()) {
			textSearchConfigList = null;
			savedSetList = null;
		}
		else if ((savedSetList == null || savedSetList.size()==0) && (rootNode.getTextSearchConfigList() == null || rootNode.getTextSearchConfigList().size() == 0)) { // if savedSetID not assigned to root, use child node link to use
			if (rootNode.getChildNode() != null){
				savedSetList = rootNode.getChildNode().getSavedSetListAsSavedSet();
			}
			if (savedSetList != null && savedSetList.size() != 0){
				BtextSearchConfig textSearchConfig = new BtextSearchConfig();
				BtextSearchConfigAttr searchConfigAttr = new BtextSearchConfigAttr();
				searchConfigAttr.setBlinkRelationship(rootNode.getChildNode().getLinkToUse());
				Set<BtextSearchConfigAttr> attrSet = new HashSet<BtextSearchConfigAttr>();
				attrSet.add(searchConfigAttr);
				textSearchConfig.setBtextSearchConfigAttrs(attrSet);
				textSearchConfigList = new ArrayList<BtextSearchConfig>();
				textSearchConfigList.add(textSearchConfig);
			}
			else{
				BsavedSet rootSavedSet = createSavedSetForPubRoot(rootNode, bsession);
				if (rootSavedSet != null){
					savedSetList = new ArrayList<BsavedSet>();
					savedSetList.add(rootSavedSet);
					rootNode.getTempSavedSetIdSet().add(rootSavedSet.getSavedSetId());
				}
			}
		}

		HashSet<Long> itemIdSet = new HashSet<Long>();
		
		//add  the validation level search config
		BtextSearchConfig textSearchConfig = createValidationLevelSearchConfig(validationLevel, rootNode.getLinkedRepo());
		if (textSearchConfig != null){
			if (textSearchConfigList == null)
				textSearchConfigList = new ArrayList<BtextSearchConfig>();
			textSearchConfigList.add(textSearchConfig);
		}
		CustomRepositoryItemList itemList = rdf_.getItemIdList(rootNode.getLinkedRepo(), null, textSearchConfigList, null, savedSetList, null, bsession);
		// getItems is checked as well, so a list object without items still yields an empty set.
		if (itemList != null && itemList.getItems() != null)
			itemIdSet.addAll(itemList.getItemsIdList());
		return itemIdSet;
	}

	public BtextSearchConfig createValidationLevelSearchConfig(Long level, MasterRepositoryObject repoObj){
		// A null level means no validation filter. A level outside 1 to 5 still returns a config,
		// but with no item state column set.
		if (level == null)
			return null;
		BtextSearchConfig textSearchConfig = new BtextSearchConfig();
		BtextSearchConfigAttr searchConfigAttr = new BtextSearchConfigAttr();
		switch(level.intValue()){
			case 1:
				searchConfigAttr.setItemStateColumn(-141L);
				break;
			case 2:
				searchConfigAttr.setItemStateColumn(-142L);
				break;
			case 3:
				searchConfigAttr.setItemStateColumn(-143L);
				break;
			case 4:
				searchConfigAttr.setItemStateColumn(-144L);
				break;
			case 5:
				searchConfigAttr.setItemStateColumn(-145L);
				break;
		}

		searchConfigAttr.setSearchTypeCode(10L);
		searchConfigAttr.setDefaultValue(String.valueOf(0));
		// The repository object must have a master repository, whose profile scopes the search.
		textSearchConfig.setBprofile(repoObj.getMasterRepository().getBprofile());
		textSearchConfig.setAndOrInd(0L);

		Set<BtextSearchConfigAttr> attrSet = new HashSet<BtextSearchConfigAttr>();
		attrSet.add(searchConfigAttr);
		textSearchConfig.setBtextSearchConfigAttrs(attrSet);
		return textSearchConfig;
	}

	/*
	*  Remove temp saved set for provided savedSetIdSet
	*/
	public void removeTempSavedSet(HashSet<Long> tmpSavedSetIdSet, Bsession bsession, PrintWriter logFileWriter){
		// A null set is ignored.
		if (tmpSavedSetIdSet == null)
			return;
		Iterator<Long> sIter = tmpSavedSetIdSet.iterator();
		while (sIter.hasNext()) {
			Long savedSetId = sIter.next();
			try{
				saf_.deleteSavedSet(savedSetId, bsession);
			}
			catch (Exception ex){
				// A "Not Found" failure means the saved set is already gone and is not logged. Any
				// other failure is logged, and the loop goes on with the next id.
				if (ex.getMessage() != null && ex.getMessage().startsWith("Not Found"))  // saved Set has been deleted
					continue;
				writeLog(logFileWriter, "Error deleting temp savedSet with Id " + savedSetId);
			}
		}
	}

	/*
	*  Remove temp objects created for a link relationship
	*/
	public void removeTempObjects(PubRepLinkrelNode pubRepLinkrelNode, Bsession bsession, PrintWriter logFileWriter){
		if (pubRepLinkrelNode == null)
			return;
		removeTempSavedSet(pubRepLinkrelNode.getTempSavedSetIdSet(), bsession, logFileWriter);
		// A failure to delete one user preference is logged and does not stop the rest.
		if (pubRepLinkrelNode.getTempUserPrefIdList() != null){
			Iterator<Long> iter = pubRepLinkrelNode.getTempUserPrefIdList().iterator();
			while (iter.hasNext()){
				Long userPrefId = iter.next();
				try{
					upf_.deleteUserPreference(userPrefId, bsession);   
				}
				catch (Exception e){
					writeLog(logFileWriter, "Error deleting temp user preference with Id " + userPrefId);
				}
			}
		}
	}

	/*
	*  get Full info on catalog item
	*/
	public CustomRepositoryItemList getMainItem(HashMap<Long, String> priKeysMap, MasterRepositoryObject repository, PublishJobSettingObj jobSettingObj, String taxonomyAttrValue, int sequenceNum, BuserPreference convertedUserPref, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash, PrintWriter logFileWriter, Bsession bsession) throws CatalogException, Exception { 
		// The taxonomy name stays null when there is no publish context or no taxonomy code set.
		String taxonomyName= null;
		BpubContext pubContext = jobSettingObj.getPubContext();
		if (pubContext != null && pubContext.getBcodeSetByTaxonomyCodeSetId() != null) {
			taxonomyName = pubContext.getBcodeSetByTaxonomyCodeSetId().getName();  
		}

		PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();

		Bprofile profile = rootNode.getLinkedRepo().getMasterRepository().getBprofile();
		BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);
	
		CustomRepositoryItemList mainItemList =null;
		// Without primary keys, items come from the taxonomy node, capped at
		// MAX_ITEM_NUM_TO_FETCH. With keys, the query is by key and the root saved sets, page 1,
		// up to 5000 items.
		if (priKeysMap == null || priKeysMap.size() == 0){
			// no primary keys given: get the items at the taxonomy node
				ArrayList<EnableTreeNode> enableTreeNodeList = rdf_.getEnableTreeItemsAtNodeList(repository, taxonomyName, taxonomyAttrValue,  null, 1L, 0L, MAX_ITEM_NUM_TO_FETCH, true, bsession);
				if (enableTreeNodeList == null || enableTreeNodeList.size() == 0)
					return null;
		
				PubRepLinkrelInfoObj obj = repLinkRelInfoHash.get(rootNode.getPubCmRepLinkrel().getShortName());
				
				ArrayList<Long> itemIdList = new ArrayList<Long>();
				Iterator<EnableTreeNode> iter = enableTreeNodeList.iterator();
				while (iter.hasNext()){
					EnableTreeNode node = iter.next();
					// Tree nodes with a null or empty EPIM id are skipped. A non-numeric id makes
					// Long.valueOf throw NumberFormatException.
					if (node.getEpimID() == null || node.getEpimID().length()==0)
					 	continue;
					Long itemId = Long.valueOf(node.getEpimID());
					itemIdList.add(itemId);
				}
				mainItemList = rdf_.getItemListByItemIdUsingParserWithRetry(rootNode.getLinkedRepo(), itemIdList, null, null, profile, convertedUserPref, true, baseCatalog, null, true, true, bsession);
		}
		else{
				mainItemList = rdf_.getItemList(rootNode.getLinkedRepo(), baseCatalog, convertedUserPref, true, null, null, priKeysMap, rootNode.getSavedSetListAsSavedSet(), null, jobSettingObj.getPubSpecObj().getPendingAsOfDate(), false, 1, 5000, bsession);
		}

		// Pending values and the sequence number are applied only when no pending-as-of date is
		// set. With a date, the list is returned exactly as fetched.
		if (jobSettingObj.getPubSpecObj().getPendingAsOfDate() == null && mainItemList != null) {
			pendingRequestFacade.applyPendingValueToItemList(mainItemList.getItemsCustomRepostoryItemList(), jobSettingObj.getPendingRequestJobObjSetId(), bsession);

			Iterator<CustomRepositoryItem> iter = mainItemList.getItemsCustomRepostoryItemList().iterator();
			while (iter.hasNext()){
				CustomRepositoryItem item = iter.next();
				item.setSequenceNum(String.valueOf(sequenceNum));
			}
			return mainItemList;
		}
		return mainItemList;
	}

	// set the item's sequence number from the node's sequence format attribute
	public void setItemSequence(CustomRepositoryItem item, PubRepLinkrelInfoObj repLinkrelInfoObj, PrintWriter logFileWriter, Bsession bsession){
		// A null info object returns without logging.
		if (repLinkrelInfoObj == null)
			return;
		// Without a sequence format attribute, a message is logged and the item's sequence number
		// is left unchanged. The profile name is given only if the linked repository and master
		// repository exist, and is otherwise empty.
		if (repLinkrelInfoObj.getLinkrelNode().getSequenceFormatAttr() == null){
			String name="";
			if (repLinkrelInfoObj.getLinkrelNode().getLinkedRepo() != null && repLinkrelInfoObj.getLinkrelNode().getLinkedRepo().getMasterRepository() != null)
				name = repLinkrelInfoObj.getLinkrelNode().getLinkedRepo().getMasterRepository().getBprofile().getName();
			writeLog(logFileWriter, MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.profile.attr.not.defined", bsession), "'Sequence Number Format Attribute'", name) + " on item " + item.getItemId());
			return;
		}
		// The attribute column name is "F_" followed by the format attribute id, so id 57 gives
		// "F_57".
		String attrFame = new StringBuilder("F_").append(repLinkrelInfoObj.getLinkrelNode().getSequenceFormatAttr().getFormatAttrId()).toString();
		String value = getFmtAttrValue(null, item, repLinkrelInfoObj.getLinkrelNode().getSequenceFormatAttr(), attrFame);
		item.setSequenceNum(value);
	}

}
