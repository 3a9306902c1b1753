package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.restservice.model.ItemSearchDTO;
import com.mitevan.epim.restservice.model.LabelValueDTO;
import com.mitevan.epim.restservice.model.SavedSetDTO;
import com.mitevan.epim.restservice.model.SavedSetUpdateDTO;
import com.mitevan.epim.restservice.model.SearchConfigDTO;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.PendingRequestFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.TextSearchFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ItemUtil extends BaseUtil
{
	static private EnvironmentManager envMgr = EnvironmentManager.getInstance();
	private ProfileFacade pf_ = ProfileFacade.getInstance();
	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
	private RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance(); 
	private TextSearchFacade tsf_ = TextSearchFacade.getNewInstance();
	private SavedSetFacade saf_ = SavedSetFacade.getNewInstance();
	
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	private PendingRequestFacade prf_ = PendingRequestFacade.getInstance();
	
	private HashMap<String, String> getExtendedAttrHash(CustomRepositoryItem item, BlinkRelationship extLink, 
														String extendedRepAttrNameFname, 
														String extendedRepAttrValueFname, 
														Bsession bs) throws Exception
	{	
		HashMap<String, String> extendedHash = new HashMap<>();
		
		// Only linked children from the first 5000 are read, up to that limit.
		CustomRepositoryItemList extItemList  = rlf_.getLinkedChildItemList(item, extLink, null, false, null, null, null, 
														  null, false, 1, 5000, bs);
		if (extItemList != null && extItemList.getItems() != null)
		{
			Iterator<CustomRepositoryItem> extIter = extItemList.getItemsCustomRepostoryItemList().iterator();
			while(extIter.hasNext())
			{
				CustomRepositoryItem extItem = (CustomRepositoryItem) extIter.next();
			    HashMap<String,CustomFormatAttrValue> extDataMap = extItem.getItemMap();
			    // Children without a name attribute are skipped. A missing value attribute maps
			    // the name to null, and a repeated name keeps the value seen last.
			    CustomFormatAttrValue attrName = (CustomFormatAttrValue) extDataMap.get(extendedRepAttrNameFname);
			    if (attrName != null)
			    {
			    	CustomFormatAttrValue attrValue = (CustomFormatAttrValue) (extItem.getItemMap().get(extendedRepAttrValueFname));
			    	String extendedValue = null;
			    	if (attrValue != null)
			    		extendedValue = attrValue.getValue();
			    	extendedHash.put(attrName.getValue(), extendedValue);
			    }
			}
			return extendedHash;
		}

		// An empty map, never null, when there are no linked items.
		return extendedHash;		
	}
	
	public ArrayList<LabelValueDTO> getExportFileFormatList(Bsession bs) throws Exception
	{
		// Each label is localized with its English fallback. The numeric ids are passed through
		// unchanged, and the list order is the order shown to the caller.
		ArrayList<LabelValueDTO> objList = new ArrayList<LabelValueDTO>();
		objList.add(
				new LabelValueDTO(
						envMgr.getMessageByLocale("export.fileFormat.csv", bs, "CSV"),
						new Long(0),
						null));
		objList.add(
				new LabelValueDTO(
						envMgr.getMessageByLocale("export.fileFormat.excel2007", bs, "Excel 2007"),
						new Long(4),
						null));
		objList.add(
				new LabelValueDTO(
						envMgr.getMessageByLocale("export.fileFormat.excel2007.withFormat", bs, "Excel 2007 with Format"),
						new Long(8),
						null));

		objList.add(
				new LabelValueDTO(
						envMgr.getMessageByLocale("export.fileFormat.excel", bs, "Excel"),
						new Long(1),
						null));
		objList.add(
				new LabelValueDTO(
						envMgr.getMessageByLocale("export.fileFormat.json", bs, "JSON"),
						new Long(9),
						null));

		return objList;				
	}
	
	
	public HashMap<String, ArrayList<String>> getImageOptionHash(Bsession bs) throws Exception
	{
		ArrayList<String> imageTypeCodeList = rdf_.getImageTypeCodeList(bs);
		ArrayList<String> imageContextCodeList = rdf_.getImageContextCodeList(bs);
		HashMap<String, ArrayList<String>> optionMap = new HashMap<>();
		// Callers look the lists up by these two keys.
		optionMap.put("imageType", imageTypeCodeList);
		optionMap.put("imageContext", imageContextCodeList);
		return optionMap;
	}

	
	
	/**
	 * Build a repository item data map with all attributes, including static format attributes 
	 * and dynamic if its controlling attribute has its value set.
	 */
	@SuppressWarnings("unused")
	private void fillAllAttrInItem(CustomRepositoryItem item, Bsession bs) throws Exception
	{
		long time_bts = System.currentTimeMillis();
		
		HashSet<BformatAttr> mainCtrlFmtAttrSet  = new HashSet<>();
		HashSet<BformatAttr> otherCtrlFmtAttrSet  = new HashSet<>();
		HashSet<BformatAttr> dynFmtAttrSet  = new HashSet<>();
		HashSet<Long> keepDynAttrIdSet  = new HashSet<>();
		
	    MasterDetailObject masterDetailObject = item.getMasterDetailObject();		
		Iterator<Long> iter = masterDetailObject.getFormatAttrMap().getKeyList().iterator();
		while (iter.hasNext())
		{
			Long formatAttrId = (Long) iter.next();
			BformatAttr battr = (BformatAttr) masterDetailObject.getFormatAttrMap().get(formatAttrId);
			if (battr.getStaticInd() != null && battr.getStaticInd().longValue() == 0)
			{
				//Dynammic
				dynFmtAttrSet.add(battr);
				if (battr.getBdynAssoc() != null && battr.getBdynAssoc().getDynAssocId() != null)
					otherCtrlFmtAttrSet.add(battr);	
				continue;
			}

			//static
			String itemDataKey = new StringBuilder("F_").append(formatAttrId.toString()).toString();
			if (item.getItemMap().containsKey(itemDataKey) == false)
				item.getItemMap().put(itemDataKey, new CustomFormatAttrValue(itemDataKey, null));
			
			if (battr.getBdynAssoc() != null && battr.getBdynAssoc().getDynAssocId() != null)
				mainCtrlFmtAttrSet.add(battr);	
		}		

		//Validate dyn controlling values to see if we have to keep all dyn xxx value.
		boolean keepAllDynValue = false;
		if (mainCtrlFmtAttrSet != null && mainCtrlFmtAttrSet.size() != 0)
		{
			Iterator<BformatAttr> iter1 = mainCtrlFmtAttrSet.iterator();
			while(iter1.hasNext())
			{
				BformatAttr bAttr = (BformatAttr) iter1.next();

				
				String itemKey = new StringBuilder("F_").append(bAttr.getFormatAttrId().toString()).toString();;
				CustomFormatAttrValue ctrlValue = (CustomFormatAttrValue) item.getItemMap().get(itemKey);
				
				boolean ctrlOk = validateDynCtrlData(bAttr, ctrlValue, bs);
				if (ctrlOk == false)
				{
					keepAllDynValue = true;
					continue;
				}

				// this may change keepDynAttrIdSet status.
				rdf_.getDynCommonAttrForCtrlAttrValue(bAttr, ctrlValue, keepDynAttrIdSet, bs);
			}			
			
		}

		if (keepAllDynValue == false)
		{
			iter = masterDetailObject.getFormatAttrMap().getKeyList().iterator();
			while (iter.hasNext())
			{
				Long formatAttrId = (Long) iter.next();
				BformatAttr formatAttrObj = (BformatAttr) masterDetailObject.getFormatAttrMap().get(formatAttrId);
				String itemDataKey = new StringBuilder("F_").append(formatAttrId.toString()).toString();
				if (formatAttrObj.getStaticInd() != null && formatAttrObj.getStaticInd().intValue() != 0)
					continue;
				
				if (keepDynAttrIdSet.contains(formatAttrObj.getFormatAttrId()))
				{
					if (item.getItemMap().containsKey(itemDataKey) == false)
						item.getItemMap().put(itemDataKey, new CustomFormatAttrValue(itemDataKey, null));
				}
				else
				{
					item.getItemMap().remove(itemDataKey);
				}
			}
		}
		else
		{
			iter = masterDetailObject.getFormatAttrMap().getKeyList().iterator();
			while (iter.hasNext())
			{
				Long formatAttrId = (Long) iter.next();
				BformatAttr formatAttrObj = (BformatAttr) masterDetailObject.getFormatAttrMap().get(formatAttrId);
				String itemDataKey = new StringBuilder("F_").append(formatAttrId.toString()).toString();
				if (formatAttrObj.getStaticInd() != null && formatAttrObj.getStaticInd().intValue() != 0)
					continue;
				// In this branch, missing dynamic keys are added with a null map value, not with
				// an empty CustomFormatAttrValue.
				if (item.getItemMap().containsKey(itemDataKey) == false)
					item.getItemMap().put(itemDataKey, null);
			}			
		}
		
	}	

	private boolean validateDynCtrlData(BformatAttr ctrlAttr, CustomFormatAttrValue ctrlAttrValObj, Bsession bs) 
																								throws Exception
	{
		// The control value is valid only when it is non-empty, the attribute has a code set, and
		// the value resolves to a code in that set.
		if (ctrlAttrValObj == null)
			return false;
		
		String ctrlAttrVal = ctrlAttrValObj.getValue();
		if (ctrlAttrVal == null || ctrlAttrVal.equals(""))
			return false;
		
		BcodeSet codeSet = ctrlAttr.getBcodeSet();
		if (codeSet == null)
			return false;
				
		BcodeSetDetail detailObj = lookUpCodeSetDetail(codeSet.getCodeSetId(), ctrlAttrVal, bs);
		if (detailObj != null)
			return true;
		else
			return false;
	}
	
	private BcodeSetDetail lookUpCodeSetDetail(Long codeSetId, String ctrlAttrVal, Bsession bsession) throws Exception
	{
		BcodeSetDetail detailObj = pf_.getCodeSetDetail(codeSetId, ctrlAttrVal, bsession);
		if (detailObj == null)
		{
			// Fallback lookup: codes are compared case-insensitively, and if several match, the
			// last one in the list wins.
			List<BcodeSetDetail> csdList = ProfileFacade.getNewInstance().getCodeSetDetailList(codeSetId, bsession);
			if (csdList != null)
			{
				Iterator<BcodeSetDetail> iter = csdList.iterator();
				while(iter.hasNext())
				{
					BcodeSetDetail csd = (BcodeSetDetail) iter.next();
					if (csd.getCode() != null && csd.getCode().equalsIgnoreCase(ctrlAttrVal))
						detailObj = csd;
				}
				// After this fallback the method never returns null. A miss yields a placeholder
				// with id -999 that carries the raw value.
				if (detailObj == null)
				{
					detailObj = new BcodeSetDetail();
					detailObj.setCodeSetDetailId(new Long(-999));
					detailObj.setCode(ctrlAttrVal);
				}
				return detailObj;
			}			
			detailObj = new BcodeSetDetail();
			detailObj.setCodeSetDetailId(new Long(-999));
			detailObj.setCode(ctrlAttrVal);
		}
		else
		{
			// A cached detail with id -999 is a not-found marker, so it is reported as a miss.
			if (detailObj.getCodeSetDetailId().intValue() == -999)
				detailObj = null;
		}
		
		return detailObj;
	}
	
	public SavedSetDTO linkItemToSavedSet(BsavedSet savedSet, SavedSetUpdateDTO savedSetUpdateDTO, 
														Bsession bs) throws Exception
	{
		// With no update data, the saved set is only converted to a DTO and nothing is stored.
		if (savedSetUpdateDTO == null)
		{
			SavedSetDTO savedSetDTO = ObjCopyUtil.copyObj(savedSet, false);
			return savedSetDTO;
		}		
		
		if (savedSetUpdateDTO.getItemSearchDTO() != null)
		{
			Long repoId = ((ItemSearchDTO) savedSetUpdateDTO.getItemSearchDTO()).getRepositoryId();
			// A search needs its repository. The id is required here, but only positive ids cause
			// the saved set to be stored below.
			if (repoId == null)
				throw new ObjRequiredException("Repository","ItemSearchDTO");
		}			
		
		ArrayList<Long> repoIdList = new ArrayList<Long>();
		if (savedSetUpdateDTO.getItemSearchDTO() != null && savedSetUpdateDTO.getItemSearchDTO().getRepositoryId() != null && savedSetUpdateDTO.getItemSearchDTO().getRepositoryId().intValue() > 0)
		{
			repoIdList.add(savedSetUpdateDTO.getItemSearchDTO().getRepositoryId());
			savedSet = saf_.storeSavedSet(savedSet, repoIdList, false, false, bs);	
			savedSet.setSavedSetId(savedSet.getSavedSetId());
		}
		
		// The DTO is taken after the store but before items are added or removed, so it does not
		// reflect those changes.
		SavedSetDTO savedSetDTO = ObjCopyUtil.copyObj(savedSet, false);
		
		// Explicit adds run before removes, and both run before any items are added from the
		// search.
		if (savedSetUpdateDTO.getItemIdListToAdd() != null && savedSetUpdateDTO.getItemIdListToAdd().size() != 0)
		{
			saf_.addItemsToSavedSet(savedSetUpdateDTO.getItemIdListToAdd(), savedSet.getSavedSetId(), bs);
		}

		if (savedSetUpdateDTO.getItemIdListToRemove() != null && savedSetUpdateDTO.getItemIdListToRemove().size() != 0)
		{
			saf_.removeItemsFromSavedSet(savedSetUpdateDTO.getItemIdListToRemove(), savedSet.getSavedSetId(), bs);
		}
		
		if (savedSetUpdateDTO.getItemSearchDTO() == null)
			return savedSetDTO;
		
		ItemSearchDTO itemSearchDTO = savedSetUpdateDTO.getItemSearchDTO();
		Long repoId = itemSearchDTO.getRepositoryId();
		
		try			
		{	
			// The repository must exist before any search criteria are built, since new configs
			// are copied against it.
			MasterDetailObject masterRepositoryObj = rf_.getMasterDetail(repoId, bs); 
			if (masterRepositoryObj == null)
				throw new ObjNotFoundException("Repository",repoId);
			
			List<BsavedSet> savedSetList = null;
			// Only a positive saved-set id restricts the search to that set. A null or
			// non-positive id means no saved-set restriction.
			if (itemSearchDTO.getSavedSetId() != null && itemSearchDTO.getSavedSetId().intValue() > 0)
			{
				BsavedSet bSavedSet = saf_.getSavedSet(itemSearchDTO.getSavedSetId(), bs); 
				if (bSavedSet == null)
					throw new ObjNotFoundException("SavedSet",itemSearchDTO.getSavedSetId());

				savedSetList = new ArrayList<BsavedSet>();
				savedSetList.add(bSavedSet);
			}

			List<BpendingRequest> pendingRequestList = null;
			if (itemSearchDTO.getNamedEventIdList() != null && itemSearchDTO.getNamedEventIdList().size() != 0)
			{
				pendingRequestList = new ArrayList<BpendingRequest>();
				// Every named-event id must resolve. One unknown id aborts the whole request.
				Iterator<Long> iter = itemSearchDTO.getNamedEventIdList().iterator();
				while (iter.hasNext())
				{
					Long requestId = (Long) iter.next();
					BpendingRequest pr = prf_.getPendingRequestById(requestId, false, false, bs);
					if (pr == null)
						throw new ObjNotFoundException("Named event", requestId);
					
					pendingRequestList.add(pr);
				}
			}
			
			ArrayList<BtextSearchConfig> textSearchConfigList = new ArrayList<BtextSearchConfig>();
			
			if (itemSearchDTO.getSearchConfigList() != null)
			{
				for (SearchConfigDTO searchConfig : itemSearchDTO.getSearchConfigList())
				{
					// The request's repository overrides any repository given in each search
					// config.
					searchConfig.setRepositoryId(repoId);
					BtextSearchConfig textSearchConfig = null;
					// A null or zero id means a new config built from the DTO. Any other id must
					// refer to an existing config.
					if (searchConfig.getTextSearchConfigId() == null || searchConfig.getTextSearchConfigId().intValue() == 0)
					{
						textSearchConfig = new BtextSearchConfig();
						DtoCopyUtil.copyObj(searchConfig, textSearchConfig, masterRepositoryObj, true, bs);			
					}
					else
					{
						textSearchConfig = tsf_.getTextSearchConfigById(searchConfig.getTextSearchConfigId(), bs);
						if (textSearchConfig == null)
							throw new ObjNotFoundException("Text search config",searchConfig.getTextSearchConfigId());
					}
					textSearchConfigList.add(textSearchConfig);
				} 
			}
			
									
			if (itemSearchDTO.getFilterHash() != null)
			{
				// temporary negative ids for the generated filter configs
				long tempId = - System.currentTimeMillis();
				
				List<BtextSearchConfig> evFilterConfigList = new ArrayList<>();
				
				for (Long attrId : itemSearchDTO.getFilterHash().keySet())
				{
					BtextSearchConfig evfc = new BtextSearchConfig();
					evfc.setTextSearchConfigId(tempId--);
					evfc.setBmasterRepository(masterRepositoryObj.getMasterRepository());
					evfc.setAndOrInd(new Long(1));
					
					BtextSearchConfigAttr evAttr = new BtextSearchConfigAttr();
					HashSet<BtextSearchConfigAttr> evFilterSet = new HashSet<>();
					
					BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(attrId);
					if (formatAttr == null)
						throw new ObjNotFoundException("Attribute",attrId,"search parameter filter hash.");
					
					// A null value list throws inside the loop and leaves as
					// InvalidParamException. An empty list yields a config with no attributes.
					List<String> valueList = itemSearchDTO.getFilterHash().get(attrId);
					for (String v : valueList)
					{
						evAttr = new BtextSearchConfigAttr();
						evAttr.setBformatAttr(formatAttr);
						evAttr.setItemStateColumn(null);
						evAttr.setSearchTypeCode(10L);
						evAttr.setDefaultValue(v);						
						evAttr.setTextSearchConfigAttrId(tempId--);
						evAttr.setBtextSearchConfig(evfc);
						
						evFilterSet.add(evAttr);						
					}
					
					evfc.setBtextSearchConfigAttrs(evFilterSet);
					evFilterConfigList.add(evfc);
				}
				
				if (evFilterConfigList != null && evFilterConfigList.size() > 0)
				{
					for (BtextSearchConfig evfc : evFilterConfigList)
					{
						if (evfc.getBtextSearchConfigAttrs() != null)
						{
						    Set<BtextSearchConfigAttr> newSearchAttrSet = new HashSet<>();
						    // These ids restart at -1 for every config, so they are unique only
						    // within one config's attribute set. They replace the ids set from
						    // tempId for repeatable attributes.
						    int newId = -1;
							Iterator<BtextSearchConfigAttr> iter = evfc.getBtextSearchConfigAttrs().iterator();
							while (iter.hasNext())
							{
								BtextSearchConfigAttr textSearchConfigAttr = (BtextSearchConfigAttr) iter.next();

								// A repeatable attribute holds several values joined by its repeat
								// separator. One filter value becomes up to four criteria. With
								// value "red" and separator "|" they are "red" (10), "red|" (25),
								// "|red|" (16) and "|red" (26): the value alone, first, in the
								// middle, and last.
								if (textSearchConfigAttr.getBformatAttr().getRepeatableInd() != null && textSearchConfigAttr.getBformatAttr().getRepeatableInd().intValue() == 1)
								{
									BtextSearchConfigAttr newSearchConfigAttr = new BtextSearchConfigAttr();
									newSearchConfigAttr.setBformatAttr(textSearchConfigAttr.getBformatAttr());
									newSearchConfigAttr.setTextSearchConfigAttrId(new Long(newId--));
									
									newSearchConfigAttr.setDefaultValue(textSearchConfigAttr.getDefaultValue());
									newSearchConfigAttr.setSearchTypeCode(new Long(10L));
									newSearchAttrSet.add(newSearchConfigAttr);	
									
									// For an empty or null value, only the exact-match criterion
									// is added.
									if (textSearchConfigAttr.getDefaultValue() != null && textSearchConfigAttr.getDefaultValue().length() > 0)
									{
										newSearchConfigAttr = new BtextSearchConfigAttr();
										newSearchConfigAttr.setBformatAttr(textSearchConfigAttr.getBformatAttr());
										newSearchConfigAttr.setTextSearchConfigAttrId(new Long(newId--));
										//format sure string begin from beginning of the string, not from middle of string
										newSearchConfigAttr.setDefaultValue(textSearchConfigAttr.getDefaultValue() + textSearchConfigAttr.getBformatAttr().getRepeatSeparator());
										newSearchConfigAttr.setSearchTypeCode(new Long(25L));
										newSearchAttrSet.add(newSearchConfigAttr);					
										
										newSearchConfigAttr = new BtextSearchConfigAttr();
										newSearchConfigAttr.setBformatAttr(textSearchConfigAttr.getBformatAttr());
										newSearchConfigAttr.setTextSearchConfigAttrId(new Long(newId--));
										newSearchConfigAttr.setDefaultValue(textSearchConfigAttr.getBformatAttr().getRepeatSeparator() + textSearchConfigAttr.getDefaultValue() + textSearchConfigAttr.getBformatAttr().getRepeatSeparator());
										newSearchConfigAttr.setSearchTypeCode(new Long(16L));
										newSearchAttrSet.add(newSearchConfigAttr);
										
										//format sure string ends with endding of the string, not from middle of string
										newSearchConfigAttr = new BtextSearchConfigAttr();
										newSearchConfigAttr.setBformatAttr(textSearchConfigAttr.getBformatAttr());
										newSearchConfigAttr.setTextSearchConfigAttrId(new Long(newId--));
										newSearchConfigAttr.setDefaultValue(textSearchConfigAttr.getBformatAttr().getRepeatSeparator() + textSearchConfigAttr.getDefaultValue());
										newSearchConfigAttr.setSearchTypeCode(new Long(26L));
										newSearchAttrSet.add(newSearchConfigAttr);
									}
									
								}
								else
								{
									// Non-repeatable attributes keep their single exact-match
									// criterion as built above.
									newSearchAttrSet.add(textSearchConfigAttr);
								}

							}
	
							evfc.setBtextSearchConfigAttrs(newSearchAttrSet);
						}
						// Generated filter configs are appended after the caller's own search
						// configs.
						textSearchConfigList.add(evfc);
					}
				}
			}
			
			saf_.addItemsToSavedSetFromItemSearch(savedSet, 
					masterRepositoryObj, 
					textSearchConfigList, 
					savedSetList, 
					pendingRequestList, 
					true,
					bs);
			
			return savedSetDTO;
		}
		catch (CatalogException ce)
		{
			getLogger().severe(ce.getNestedMessages());
			throw new InvalidParamException(ce.getNestedMessages());
		}
	    catch (Exception e)
	    {
	    	getLogger().severe(e.getMessage());
			throw new InvalidParamException(e.getMessage());	    	
	    }
		finally 
		{
			getLogger().fine("Exit.");
		}	
	}
		
}
