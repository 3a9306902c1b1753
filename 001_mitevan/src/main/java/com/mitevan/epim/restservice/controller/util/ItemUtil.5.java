package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.restservice.model.NamedEventDTO;
import com.mitevan.epim.restservice.model.NamedEventParamDTO;
import com.mitevan.epim.restservice.model.SearchParamDTO;
import com.mitevan.epim.restservice.model.SimpleHashListDTO;
import com.mitevan.epim.restservice.model.SimpleListDTO;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.PendingRequestFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.facade.WorkFlowFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomSnapshotValueList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.PendingRequestRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.PagedArrayList;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Facades are per-instance fields, apart from the shared environment and format attribute
 * managers.
 */
public class ItemUtil extends BaseUtil{
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	private SecurityFacade sf_ = SecurityFacade.getInstance();
	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
	private RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();
	private RepositoryItemFacade rif_ = RepositoryItemFacade.getNewInstance();
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	private PendingRequestFacade prf_ = PendingRequestFacade.getInstance();
	private WorkFlowFacade wf_ = WorkFlowFacade.getInstance();
	
	public void deleteItem(long itemId, Bsession bs) throws Exception{
		
		try{
			// Every failure, including the not-found case thrown inside this try, leaves the
			// method as InvalidParamException carrying the message. Callers never see
			// ObjNotFoundException from here.
			CustomRepositoryItem item = rdf_.getItem(new Long(itemId), (MasterRepositoryObject)null,bs);
			if(item == null) throw new ObjNotFoundException("Item", itemId);
			rif_.deleteItem(item,bs);
		}catch(CatalogException ce){
			getLogger().severe(ce.getNestedMessages());
			throw new InvalidParamException(ce.getNestedMessages());
		}
		catch(Exception e){
			getLogger().severe(e.getMessage());
			throw new InvalidParamException(e.getMessage());
		}
	}
	

	/**
	 * Ids go straight to the facade, with no existence check or exception translation as in
	 * deleteItem.
	 */
	public void deleteItemList(ArrayList<Long> itemIdList, Bsession bs) throws Exception{	
		rif_.deleteItemList(itemIdList,bs);
	}
	
	public SimpleListDTO<NamedEventDTO> getItemNamedEventList(Long itemId, NamedEventParamDTO pendingRequestParamDTO, Bsession bs) throws Exception{
		SimpleListDTO<NamedEventDTO>  simpleListDTO = new SimpleListDTO<>();
		// filter params
		if(pendingRequestParamDTO == null ||
				pendingRequestParamDTO.getRepositoryId() == null || pendingRequestParamDTO.getRepositoryId().intValue() <=0)
			throw new InvalidParamException("Repository ID in NamedEventParam is null or less then 0.");
		BformatAttr formatAttr ;
		OrderedHashMap<Long, BformatAttr> hm = new OrderedHashMap<Long, BformatAttr>();
		// Header attributes are keyed by format attribute id. A single unknown id fails the whole
		// request.
		if(pendingRequestParamDTO.getHeaderAttributeIdList() != null)
			for(Long attrId: pendingRequestParamDTO.getHeaderAttributeIdList()){
				formatAttr = fmtAttrManager.getFormatAttrObj(attrId);
				if(formatAttr == null) 
					throw new ObjNotFoundException("Attribute", attrId, "pending request parameter filter hash.");
				hm.put(formatAttr.getFormatAttrId(), formatAttr);
			}		
		Date effectiveFromDateTime = null;
		// A null or empty date string means no bound on that side. A malformed string fails with
		// the parser's exception.
		if(pendingRequestParamDTO.getEffectiveFromDate()!= null && pendingRequestParamDTO.getEffectiveFromDate().length()!=0)
			effectiveFromDateTime = ControllerUtil.getInputDateTimeFormat().parse(pendingRequestParamDTO.getEffectiveFromDate());
		Date effectiveToDateTime = null;
		if(pendingRequestParamDTO.getEffectiveToDate()!= null && pendingRequestParamDTO.getEffectiveToDate().length()!=0)
			effectiveToDateTime = ControllerUtil.getInputDateTimeFormat().parse(pendingRequestParamDTO.getEffectiveToDate());	
		Date expirationFromDateTime = null;
		if(pendingRequestParamDTO.getExpirationFromDate()!= null && pendingRequestParamDTO.getExpirationFromDate().length()!=0)
			expirationFromDateTime = ControllerUtil.getInputDateTimeFormat().parse(pendingRequestParamDTO.getExpirationFromDate());
		Date expirationToDateTime = null;
		if(pendingRequestParamDTO.getExpirationToDate()!= null && pendingRequestParamDTO.getExpirationToDate().length()!=0)
			expirationToDateTime = ControllerUtil.getInputDateTimeFormat().parse(pendingRequestParamDTO.getExpirationToDate());		
		Date lastUpdatedFromDateTime = null;
		if(pendingRequestParamDTO.getLastUpdatedFromDate()!= null && pendingRequestParamDTO.getLastUpdatedFromDate().length()!=0)
			lastUpdatedFromDateTime = ControllerUtil.getInputDateTimeFormat().parse(pendingRequestParamDTO.getLastUpdatedFromDate());	
		Date lastUpdatedToDateTime = null;
		if(pendingRequestParamDTO.getLastUpdatedToDate()!= null && pendingRequestParamDTO.getLastUpdatedToDate().length()!=0)
			lastUpdatedToDateTime = ControllerUtil.getInputDateTimeFormat().parse(pendingRequestParamDTO.getLastUpdatedToDate());		
		PagedArrayList<PendingRequestRepositoryObject> list 
			= prf_.getPagedPendingRequestRepositoryList(pendingRequestParamDTO.getRepositoryId(), 
				hm, pendingRequestParamDTO.getStatus(), pendingRequestParamDTO.getHasErrorInd(),
				effectiveFromDateTime, effectiveToDateTime, 
				expirationFromDateTime, expirationToDateTime,
				pendingRequestParamDTO.getWho(), 
				lastUpdatedFromDateTime, lastUpdatedToDateTime, 
				itemId,
				pendingRequestParamDTO.getAttributeId(), pendingRequestParamDTO.getSavedSetId(),
				pendingRequestParamDTO.getSearchAttributeId(),
				pendingRequestParamDTO.getSearchOper(), pendingRequestParamDTO.getSearchValue(),
				new Long(pendingRequestParamDTO.getPage()), new Long(pendingRequestParamDTO.getPageSize()),
				pendingRequestParamDTO.getSortBy(), pendingRequestParamDTO.isAscending(),  bs);
	
		// A null result from the facade gives null to the caller, not an empty list.
		if(list == null) return null;
		simpleListDTO.setTotalCount(list.getTotalRows());
		simpleListDTO.setReturnTotal(list.size());
		// Keys are the row positions "0", "1", … within this page. The LinkedHashMap keeps the
		// order returned by the backend.
		LinkedHashMap<String, NamedEventDTO> itemHash = new LinkedHashMap<>();
		int i = 0;
		for(PendingRequestRepositoryObject pendingRequestRepositoryObject: list){
			NamedEventDTO obj = ObjCopyUtil.copyObj(pendingRequestRepositoryObject);
			itemHash.put(String.valueOf(i++), obj);
		}
		simpleListDTO.setItemHash(itemHash);
		return simpleListDTO;
	}
	
	public  CustomRepositoryItem createItem(Long repositoryId,  HashMap<String, String> itemData, boolean scanInvalidXmlInd,
			ArrayList errList, boolean triggerExternalFunction, boolean sendToWorkflow, boolean performDupCheck,  Bsession bs) 
			throws Exception {
		MasterDetailObject mro = rf_.getMasterDetail(repositoryId, bs);
		if(mro == null) throw new ObjNotFoundException("Repository", repositoryId);
		// Admins skip both the repository add check and the per-attribute permission check below.
		boolean hasAllPermissions = DataAccessHelper.doesUserHaveAdminPrivilege(bs.getBuser().getUserId().longValue());
		if(!(hasAllPermissions || mro.getMasterRepository().canAddItems())) 
				throw new InvalidParamException(envMgr.getMessageByLocale("repository.data.facade.error.storeItem.notCreatable", bs)+" Repository:"+mro.getMasterRepository().getName());
		
		HashMap<String,String> itemXMLMap = new HashMap<String,String>();  // hold the xml attributes
		HashMap<String,String> nonXMLMap = new HashMap<String,String>();   // hold the non-xml attributes
		boolean statusNeedUpdate = false;
		HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
		Set<Long> fmtAttrIdSet = mro.getBrepositoryFmtAttrMappingHash().keySet();
		
		for(String key: itemData.keySet()){// split the input into xml and non-xml attributes
			String value = itemData.get(key);
			if(key.startsWith("F_")|| key.startsWith("f_")){
				itemXMLMap.put(key, value);
				Long formatAttrId = null;
				try{
					// Strips the prefix, then cuts at the first underscore, so "F_123_x" becomes
					// "123" and "F_123" stays "123". Anything non-numeric left over is rejected
					// below.
					String idStr = key.replace("F_", "");
					int idx = idStr.indexOf('_');
					if(idx >0){
						idStr = idStr.substring(0, idx);
					}
					formatAttrId = Long.valueOf(idStr);
				}catch(Exception e){
					throw new InvalidParamException("Format Attribute Id "+key+" is invalid");
				}
				// The id must be mapped to this repository; ids from other repositories are
				// rejected before any data is stored.
				if(!fmtAttrIdSet.contains(formatAttrId)) throw new InvalidParamException("Invalid attribute name "+key);
				CustomFormatAttrValue cfav = new CustomFormatAttrValue(key, value);
				itemMap.put(key, cfav);
			}else{ // non-xml attrs
				if(!nonXMLFieldUpdateAllowed(key)){
					throw new InvalidParamException("Non XML Attribute("+key+") does not exist or update is not allowed.");
				}
				nonXMLMap.put(key, value);	
			}		
		}
		// Any non-XML field marks the status for update, even if none of the status fields are
		// set.
		if(nonXMLMap.size()>0) statusNeedUpdate =true;
		// check permissions
		if(!hasAllPermissions)
			checkAttrPermissions(mro, null, itemXMLMap, 2, null, null, itemMap, false, (Bsession)bs);
		List<BrepositoryFmtAttrMapping> list = mro.getRepositoryFmtAttrMappingList();
		list.iterator();
		Set<String> formatAttrIds = mro.getFmtAttrFnameSet();
		// Second pass: every XML key must match a repository field name once its language
		// extension is trimmed. Entries put in the first loop are replaced by fresh value objects.
		for(Map.Entry<String,String> itemEntry : itemXMLMap.entrySet()  ){
			String key = itemEntry.getKey();
			if(!formatAttrIds.contains(EPIMUtility.trimLanguageExtFromFName(key))) throw new InvalidParamException(envMgr.getMessageByLocale("ssb.item.create.invalid.attribute", bs)+" attribute: "+key);
			CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(key, itemEntry.getValue());
			itemMap.put(key, formatAttrValue);
		}
		// add the repository's default overrides
		if(mro.getDefaultOverrideMap() != null){
			itemMap.putAll(mro.getDefaultOverrideMap());
		}
		// For a nonzero GTIN attribute id such as 57, the key "F_57" is always present in the map,
		// with a null value when the caller sent none.
		int gtinId= fmtAttrManager.getFormatAttrIdForGTIN(mro.getMasterRepository().getBprofile().getProfileId());
		if(gtinId != 0 && itemMap.get("F_"+gtinId) == null){
			itemMap.put("F_"+gtinId, null);
		}
		// Default states for a new item; createItemSetStatus may override them from the non-XML
		// input.
		BmasterRepositoryItem bmri = new BmasterRepositoryItem();
		bmri.setRepositoryId(new Long(repositoryId));				
		bmri.setSyncAction(new Long(0));
		bmri.setRecordState(new Long(1));
		bmri.setProductionState(new Long(0));
		bmri.setWorkflowState(new Long(0));
		bmri.setLastUpdateBy(bs.getBuser().getUserId());
		bmri = createItemSetStatus(statusNeedUpdate, nonXMLMap, bmri);			
		CustomRepositoryItem item = new CustomRepositoryItem(bmri);
		item.setProfileId(mro.getMasterRepository().getBprofile().getProfileId());
		item.setItemMap(itemMap);	
		item.setPerformDuplicateItemCheck(performDupCheck);
		if(scanInvalidXmlInd){
			// Only keys the caller sent are scanned, and the value read is the caller's raw input.
			// The cleaned value is written into whatever entry itemMap now holds for that key.
			for(String key:itemXMLMap.keySet()){
				if(!itemMap.containsKey(key)) continue;
				HashMap<Long, String> invalidChars = new HashMap<Long, String>();
				String value = itemData.get(key);
				String valNew = EPIMUtility.scanForInvalidChars(value, false, true, invalidChars);
				if(invalidChars != null && invalidChars.size() > 0){
					// The caller owns errList; stripping is reported there instead of failing the
					// create.
					errList.add("Attribute "+key+" has invalid characters - they have been stripped.  oldValue["+value+"]  newValue["+valNew+"].");
					CustomFormatAttrValue cfav = itemMap.get(key);
					cfav.setValue(valNew);
				}
			}
		}
		// The workflow starts only after storeItem returns, with the single new item id and an
		// empty property map.
		CustomRepositoryItem newItem = rif_.storeItem(item, triggerExternalFunction, (Bsession)bs);
		if(sendToWorkflow){
			ArrayList<Long> itemIdList = new ArrayList<Long>();
			itemIdList.add(newItem.getItemId());
			HashMap<String,String> propertyMap = new HashMap<String, String>();
			wf_.initiateRepositoryWorkFlowForItemRegularChange(mro, itemIdList, 0, propertyMap, (Bsession)bs);
		}
		return newItem;
	}
	
	private void checkAttrPermissions(MasterDetailObject mro, Long savedSetRepositoryId, HashMap<String, String> attrHash, 
			int bitMask,  HashMap<Long, BmasterRepository> oldLinkedRepoHash, Bsession bs) throws Exception{
		// Admins bypass all attribute checks.
		if(DataAccessHelper.doesUserHaveAdminPrivilege(bs.getBuser().getUserId().longValue())) return;	
		HashMap<Long, AttrSecurityObject> securityMap = getSecurityMap(null, mro, bs);
		Long formatAttrId = null;
		Long linkRelationshipId = null;
		for(String attrName: attrHash.keySet()){
			linkRelationshipId = null;
			// Language extensions are trimmed so each variant is checked against its base
			// attribute's permission.
			attrName = EPIMUtility.trimLanguageExtFromFName(attrName);
			try{
				if(attrName != null) 
					formatAttrId = EPIMUtility.getFormatAttrIdFromFName(attrName.trim());
			}catch(Exception e){
				String msg = MessageHelper.formatMessage(envMgr.getMessageByLocale( "ssb.item.create.invalid.attribute", bs), attrName);
				throw new InvalidParamException(msg);
			}
			AttrSecurityObject aso = null;
			if(linkRelationshipId == null){	
				aso = securityMap.get(formatAttrId);	 
			}else{
				boolean getDetails = true;
				BlinkRelationship lr = rlf_.getLinkRelationship(linkRelationshipId,getDetails, bs);			
				if(lr == null){
					String msg = MessageHelper.formatMessage(envMgr.getMessageByLocale("ssb.item.create.invalid.attribute", bs),attrName);
					throw new InvalidParamException(msg);
				}
				BmasterRepository mr = getChildRep(linkRelationshipId, oldLinkedRepoHash, bs);
				Long linkedRepoId = mr.getMasterRepositoryId();
				sf_.getAttrSecurityMap(linkedRepoId, 0, bs, null);
				aso = securityMap.get(formatAttrId);
			}
			// Every bit in bitMask must be set on the attribute's mask, not just one. With bitMask
			// 2, a mask of 3 passes and a mask of 1 fails. A missing security entry also fails.
			if(aso == null ||  !((aso.getBitMask() & bitMask) == bitMask)){
				String msg = MessageHelper.formatMessage(envMgr.getMessageByLocale("ssb.item.create.invalid.attribute", bs),attrName);
				throw new InvalidParamException(msg);
			}	
		}		
	}
		
	/**
	 * Modifies and returns the same item object that was passed in.
	 */
	private static BmasterRepositoryItem createItemSetStatus(boolean statusNeedUpdate, HashMap<String, String> nonXMLMap, 
			BmasterRepositoryItem thisBmri){
		BmasterRepositoryItem bmri = thisBmri;
		if(statusNeedUpdate){
			String actionStatus = nonXMLMap.get(-111);
			if(actionStatus != null){
				bmri.setRecordState(new Long(Long.parseLong(actionStatus)));
			}
			String publicationStatus = nonXMLMap.get(-112);
			if(publicationStatus != null){
				bmri.setProductionState(new Long(Long.parseLong(publicationStatus)));
			}
			String subscriberState = nonXMLMap.get(-113);
			if(subscriberState != null){
				bmri.setWorkflowState(new Long(Long.parseLong(subscriberState)));
			}	
		}
		return bmri;
	}
	
	public SimpleHashListDTO<Long> getItemFilters(SearchParamDTO searchParamDTO,Bsession bs) throws Exception{
		SimpleHashListDTO<Long>  simpleListDTO = new SimpleHashListDTO<>();
		BformatAttr fa ;
		if(searchParamDTO.getRepositoryId() == null) throw new ObjRequiredException("Repository Id");
		if(searchParamDTO.getAttributeIdList() == null || searchParamDTO.getAttributeIdList().size()==0)
			throw new ObjRequiredException("Attribute Id");
		// Exactly one filter attribute is accepted; its values and counts are what get returned.
		if(searchParamDTO.getAttributeIdList().size() > 1)
			throw new InvalidParamException("Only one filter attribute is allowed.");
		Long attrId = (Long) searchParamDTO.getAttributeIdList().iterator().next();
		fa =fmtAttrManager.getFormatAttrObj(attrId);
		if(fa == null) 
			throw new ObjNotFoundException("Attribute", attrId, "attributeIdList");
		MasterDetailObject repository = rf_.getMasterDetail(searchParamDTO.getRepositoryId(), bs);
		if(repository == null) throw new ObjNotFoundException("Repository", searchParamDTO.getRepositoryId());
		// Page and page size are optional, but when given they must be at least 1 before the start
		// and end rows are computed.
		if(searchParamDTO.getPage() != null){
			if(searchParamDTO.getPage().intValue() <=0) 
				throw new InvalidParamException("Page number has to be greater than 0");
		}
		if(searchParamDTO.getPageSize() != null){
			if(searchParamDTO.getPageSize().intValue() <=0) 
				throw new InvalidParamException("Page size has to be greater than 0");
		}
		if(searchParamDTO.getPage() != null && searchParamDTO.getPage().intValue()<=0) throw new InvalidParamException("Page number has to be greater than 0");
		if(searchParamDTO.getPageSize() != null && searchParamDTO.getPageSize().intValue()<=0) throw new InvalidParamException("Page size has to be greater than 0");
		int start = EPIMUtility.getPagingStartRow(searchParamDTO.getPage(),searchParamDTO.getPageSize());
		int end = EPIMUtility.getPagingEndRow(searchParamDTO.getPage(),searchParamDTO.getPageSize());
		Long savedSetId = searchParamDTO.getSavedSetId();
		BsavedSet savedSet = getSavedSetInRepo(savedSetId, repository, bs);
		List<BtextSearchConfig> textSearchConfigList =  getTextSearchConfigListFromSearchParam(searchParamDTO, repository, bs);
		List<BpendingRequest> pendingRequestList = null;
		if(searchParamDTO.getNamedEventIdList()!=null && searchParamDTO.getNamedEventIdList().size()!=0){
			pendingRequestList = new ArrayList<BpendingRequest>();
			// Each named event id must exist, or the whole filter request fails.
			for(Long requestId:searchParamDTO.getNamedEventIdList()){
				BpendingRequest pr = prf_.getPendingRequestById(requestId,false,false, bs);
				if(pr == null) throw new ObjNotFoundException("Named event", requestId);
				pendingRequestList.add(pr);
			}
		}
		Blanguage selectedLanguage = null;
		CustomSnapshotValueList valList = this.rdf_.getSnapshotValueListForFilter(repository.getMasterRepository(),
				fa, start, end, textSearchConfigList, savedSet, pendingRequestList, (Bsession) bs, false, selectedLanguage);
		simpleListDTO.setTotalCount(valList.getTotalCount());
		// The return total counts only the values on this page, while the total count covers all
		// of them.
		simpleListDTO.setReturnTotal(valList.getAttributeValues().size());
		LinkedHashMap<String, Long> attrValueHash = new LinkedHashMap<>();
		TreeMap<String, Long> valueHash = valList.getAttributeValues();
		// The TreeMap iterates in sorted key order, and the LinkedHashMap keeps that order in the
		// response.
		valueHash.keySet().stream().forEach(key -> attrValueHash.put(key, valueHash.get(key)));
		simpleListDTO.setItemHash(attrValueHash);
		simpleListDTO.setDescHash(valList.getCodeDescHash());
		return simpleListDTO;
	}
	
}
