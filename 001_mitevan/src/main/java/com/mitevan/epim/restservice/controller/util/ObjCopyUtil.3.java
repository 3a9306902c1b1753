package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.controller.RepositoryController;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.restservice.model.ConditionDTO;
import com.mitevan.epim.restservice.model.LanguageDTO;
import com.mitevan.epim.restservice.model.LinkChildRepositoryDTO;
import com.mitevan.epim.restservice.model.LinkDisplayAttrDTO;
import com.mitevan.epim.restservice.model.LinkOperationDTO;
import com.mitevan.epim.restservice.model.PropertyDTO;
import com.mitevan.epim.restservice.model.RepositoryDTO;
import com.mitevan.epim.restservice.model.RepositoryGroupDTO;
import com.mitevan.epim.restservice.model.RuleDTO;
import com.mitevan.epim.restservice.model.RuleMappingDTO;
import com.mitevan.epim.restservice.model.SavedSetDTO;
import com.mitevan.epim.restservice.model.SearchConfigAttrDTO;
import com.mitevan.epim.restservice.model.SearchConfigDTO;
import com.mitevan.epim.restservice.model.UserPrefDisplayAttrDTO;
import com.mitevan.epim.restservice.model.UserPrefSortAttrDTO;
import com.mitevan.epim.restservice.model.UserPreferenceDTO;
import com.mitevan.epim.shared.model.Bcondition;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkDisplayAttr;
import com.mitevan.epim.shared.model.BlinkOperation;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BrepositoryGroup;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BsavedSetRepo;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BtradingPartner;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefSortAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.BeanUtils;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.mvc.ControllerLinkBuilder;

// Static helpers that convert repository, search, rule, condition, user preference and link
// entities into their DTO counterparts, adding self links and nested lists along the way.
public class ObjCopyUtil {

	/**
	 * Converts a repository. Timestamps become LocalDateTime, and the permission bitmask is
	 * expanded into can* flags.
	 */
	public static RepositoryDTO copyObj(BmasterRepository srcObj, boolean hasAllPermission ,String permissions, boolean useNativeType) throws Exception {
		
		if (srcObj == null) return null;
	
		RepositoryDTO newObj = new RepositoryDTO();
		// Bean copy runs first so the explicit setters below can overwrite same-named properties
		// whose values must come from the entity's own accessors or related objects.
		BeanUtils.copyProperties(srcObj, newObj);
	
	newObj.setLangHashInDto(srcObj);
	newObj.setRepositoryId(srcObj.getMasterRepositoryId());
	newObj.setAllowCatAttrSnapshotInd(srcObj.getIncludeSnapshotKvInd());
	newObj.setPermissions(permissions);
	// Null timestamps stay unset instead of failing on conversion.
	if (srcObj.getCreationDatetime() != null) {
		newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());
	}
	if (srcObj.getLastUpdateDatetime() != null) {
		newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());
	}
	if (srcObj.getSequenceNum() != null) {
		newObj.setSequenceNum(srcObj.getSequenceNum());
	}
	
	// set permission
	Integer bitmask = srcObj.getPermittedOperation();
	if (hasAllPermission) {
		// 0x7BFF has every bit tested below set (1, 2, 8, 0x10, 0x20, 0x40, 0x80 and 0x4000), so
		// full permission turns on every can* flag.
		bitmask = new Integer(31743); //0x7BFF
	}
	// A null permitted-operation value fails here on unboxing unless hasAllPermission replaced it.
	// Each flag below is only ever switched on, never off.
	if ((bitmask & 1) == 1) {
		newObj.setCanRead(true);
	}
	if ((bitmask & 2) == 2) {
		newObj.setCanEdit(true);
	}
	if ((bitmask & 8) == 8) {
		newObj.setCanDelete(true);
	}
	if ((bitmask & 0x10) == 0x10) {
		newObj.setCanSyncIn(true);
	}
	if ((bitmask & 0x20) == 0x20) {
		newObj.setCanView(true);
	}
	if ((bitmask & 0x40) == 0x40) {
		newObj.setCanAddItem(true);
	}	
	if ((bitmask & 0x80) == 0x80) {
		newObj.setCanDeleteItem(true);
	}		
	
	if ((bitmask & 0x4000) == 0x4000) {
		newObj.setCanEditMetaData(true);
	}	

	//link to parent object
	BrepositoryGroup brp = srcObj.getBrepositoryGroup();
	if (brp != null) {
		newObj.setRepositoryGroupId(brp.getRepositoryGroupId());
	}
	Bprofile bp = srcObj.getBprofile();
	if (bp != null) {
		newObj.setProfileId(bp.getProfileId());
	}

	BtradingPartner btp = srcObj.getBtradingPartnerByOwnerTradingPartnerId();
	if (btp != null) {
		newObj.setSequenceId(btp.getTradingPartnerId());
	}
	
	if (srcObj.getStagingProdPartnerRepoId() != null) {
		newObj.setStagingProdPartnerRepoId(srcObj.getStagingProdPartnerRepoId());
	}
	
	if (srcObj.getSecurityContextInd() != null ) {
		newObj.setSecurityContextInd(srcObj.getSecurityContextInd());
	}
	
	if (srcObj.getVariantsEnabledInd() != null ) {
		newObj.setVariantsEnabledInd(srcObj.getVariantsEnabledInd());
	}
		
	//Create self link
	Link link = ControllerLinkBuilder
			.linkTo(ControllerLinkBuilder.methodOn(RepositoryController.class).getRepositoryById(srcObj.getRepositoryId(), false))
			.withSelfRel();
	newObj.add(link);
		
	return (newObj);
}

	/**
	 * Converts a repository group and adds its self link.
	 */
	public static RepositoryGroupDTO copyObj(BrepositoryGroup srcObj, String permissions, boolean useNativeType) throws Exception {
		
		if (srcObj == null)
			return null;
	
		RepositoryGroupDTO newObj = new RepositoryGroupDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setLangHashInDto(srcObj);
		
		//Create self link
		Link link = ControllerLinkBuilder
				.linkTo(ControllerLinkBuilder.methodOn(RepositoryController.class).getRepositoryGroupById(srcObj.getRepositoryGroupId()))
				.withSelfRel();
		newObj.add(link);
			
    
    return newObj;
}	
	
	/**
	 * Converts a saved set with owner id, timestamps and the ids of its repositories. The detail
	 * flag only affects the self link.
	 */
	public static SavedSetDTO copyObj(BsavedSet srcObj, boolean includeDedail) throws Exception {
		
		if (srcObj == null)
			return null;
	
		SavedSetDTO newObj = new SavedSetDTO();
		BeanUtils.copyProperties(srcObj, newObj);

		 //link to parent object
		if (srcObj.getBuser() != null) {
			newObj.setUserId(srcObj.getBuser().getUserId());
		}
		
		if (srcObj.getCreationDatetime() != null) {
			newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());
		}
		
		if (srcObj.getLastUpdateDatetime() != null) {
			newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());
		}
		
		//Create self link
		Link link = ControllerLinkBuilder
				.linkTo(ControllerLinkBuilder.methodOn(RepositoryController.class).getSavedSetById(srcObj.getSavedSetId(), includeDedail))
				.withSelfRel();
		newObj.add(link);
		
		// also include saved set- repository relationship
		if (srcObj.getBsavedSetRepos() != null) {
			// The list is attached before it is filled. Because it is the same instance, every id
			// added afterwards appears in the DTO.
			ArrayList<Long> repoIdList = new ArrayList<Long>();
			newObj.setRepoIdList(repoIdList);
			for (BsavedSetRepo repo : srcObj.getBsavedSetRepos()) {
				// Every saved-set repository must have a master repository, or this throws
				// NullPointerException.
				repoIdList.add(repo.getBmasterRepository().getRepositoryId());
			}
		}

		return newObj;
	}

	/**
	 * Converts a search configuration. Filter and taxonomy entries are unpacked from their JSON
	 * default values, and only the remaining attributes are listed when detail is requested.
	 */
	public static SearchConfigDTO copyObj(BtextSearchConfig srcObj, boolean includeDedail) throws Exception {
		
		if (srcObj == null)
			return null;
	
		SearchConfigDTO newObj = new SearchConfigDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		
		//link to parent object
		if (srcObj.getBmasterRepository() != null) {
			newObj.setRepositoryId(srcObj.getBmasterRepository().getRepositoryId());
		}

		//process AndOrInd
		if (srcObj.getAndOrInd() != null && srcObj.getAndOrInd() == 0x01l) {
			newObj.setAndInd(false);
		} else {
			newObj.setAndInd(true);
		}
		
		if (srcObj.getCreationDatetime() != null) {
			newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());
		}
		
		if (srcObj.getLastUpdateDatetime() != null) {
			newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());
		}
		
		//link to parent object
		if (srcObj.getBuser() != null) {
			newObj.setUserId(srcObj.getBuser().getUserId());
		}
		
		// self link
		Link link = ControllerLinkBuilder.linkTo(
				ControllerLinkBuilder.methodOn(RepositoryController.class).getSearchConfigById(srcObj.getTextSearchConfigId())).withSelfRel();
		newObj.add(link);
		
		// set attributes only if details are included
		if (includeDedail) {
			// set filters
			if (srcObj.getBtextSearchConfigAttrs() != null) {
					
				ArrayList<SearchConfigAttrDTO> objList = new ArrayList<SearchConfigAttrDTO>();
				newObj.setSearchConfigAttrs(objList);
				
				Gson gson = new Gson();
				HashMap<Long, List<String>> filterHash = new HashMap<Long, List<String>>();
				newObj.setFilterHash(filterHash);

				for (BtextSearchConfigAttr bObj : srcObj.getBtextSearchConfigAttrs()) {
					
					// special processing for filters
					if (bObj.getSearchTypeCode() != null) {
						// Filter entries are folded into filterHash keyed by attribute id and are
						// not added to searchConfigAttrs.
						if ( bObj.getSearchTypeCode().intValue() == -901) { // filters
							if (bObj.getBformatAttr() == null) {
								// A filter entry without an attribute fails the whole conversion
								// rather than being skipped.
								throw new ObjRequiredException("Attribute", "BtextSearchConfigAttr for filter search");
							}
							Long attrId = bObj.getBformatAttr().getFormatAttrId();
							Type listType = new TypeToken<ArrayList<String>>(){}.getType();
							// A null default value makes Gson return null, so the attribute maps
							// to a null list. A repeated attribute id keeps the last entry's list.
							List<String> filterList = gson.fromJson(bObj.getDefaultValue(), listType);
							filterHash.put(attrId, filterList);
							continue;
						} else if ( bObj.getSearchTypeCode().intValue() == -902) {
							// taxonomy code set id is stored at default value
							
							ObjectMapper mapper = new ObjectMapper();
							// Jackson maps JSON integers that fit in an int to Integer; a larger
							// number becomes Long and the casts below then throw
							// ClassCastException.
							Map<String, ?> valueHash = mapper.readValue(bObj.getDefaultValue(), Map.class);
							Integer id = (Integer) valueHash.get("id");
							// A missing "id" or "ind" key throws NullPointerException on unboxing,
							// while "val" and "type" may be absent and pass through as null.
							newObj.setCodeSetId((long) id);
							newObj.setNodeValue((String) valueHash.get("val"));
							newObj.setNodeSearchCode((Integer) valueHash.get("type"));
							Integer ind = (Integer) valueHash.get("ind");
							newObj.setHierCatalogInd((long) ind);
							
							continue;
						}
					}
					
					SearchConfigAttrDTO obj = copyObj(bObj);
					objList.add(obj);
				}
			}
		}
	
		return newObj;
	}	

	public static LanguageDTO copyObj(Blanguage srcObj, boolean includeDedail) throws Exception {
		
		if (srcObj == null)
			return null;
	
		LanguageDTO newObj = new LanguageDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setLangHashInDto(srcObj);
	
		return newObj;
	}
	
	public static ConditionDTO copyObj(Bcondition srcObj) throws Exception {
		
		if (srcObj == null)
			return null;
	
		ConditionDTO newObj = new ConditionDTO();
		BeanUtils.copyProperties(srcObj, newObj);
	
		return newObj;
	}

	/**
	 * Converts a rule. Conditions, properties and mappings are included only with detail, and only
	 * when already loaded.
	 */
	public static RuleDTO copyObj(Brule srcObj, boolean includeDedail) throws Exception {
		
		if (srcObj == null)
			return null;
	
		RuleDTO newObj = new RuleDTO();
		BeanUtils.copyProperties(srcObj, newObj);

		if (includeDedail == true) {
			
			// set conditions
			if (srcObj.getBconditions() != null && (!(srcObj.getBconditions() instanceof org.hibernate.collection.internal.PersistentSet ) || 
						((org.hibernate.collection.internal.PersistentSet) srcObj.getBconditions()).wasInitialized()) ) {
				
				ArrayList<ConditionDTO> objList = new ArrayList<ConditionDTO>();
				newObj.setConditionList(objList);
					
				for (Bcondition bObj : srcObj.getBconditions()) {
					ConditionDTO obj = copyObj(bObj);
					objList.add(obj);
				}
			}

			// set properties
			if (srcObj.getBproperties() != null && (!(srcObj.getBproperties() instanceof org.hibernate.collection.internal.PersistentSet ) || 
					((org.hibernate.collection.internal.PersistentSet) srcObj.getBproperties()).wasInitialized()) ) {
				
				ArrayList<PropertyDTO> objList = new ArrayList<PropertyDTO>();
				newObj.setPropertyList(objList);
					
				for (Bproperty bObj : srcObj.getBproperties()) {
					PropertyDTO obj = copyObj(bObj);
					objList.add(obj);
				}
			
			}
			
			// set rule-attribute mapping
			if (srcObj.getBruleMappings() != null && (!(srcObj.getBruleMappings() instanceof org.hibernate.collection.internal.PersistentSet ) || 
					((org.hibernate.collection.internal.PersistentSet) srcObj.getBruleMappings()).wasInitialized()) ) {
			
				ArrayList<RuleMappingDTO> objList = new ArrayList<RuleMappingDTO>();
				newObj.setRuleMappingList(objList);
					
				for (BruleMapping bObj : srcObj.getBruleMappings()) {
					RuleMappingDTO obj = copyObj(bObj);
					objList.add(obj);
				}
			}
		}
	
		// self link
		Link link = ControllerLinkBuilder.linkTo(
				ControllerLinkBuilder.methodOn(RepositoryController.class).getRuleById(srcObj.getRuleId(), includeDedail)).withSelfRel();
		newObj.add(link);
		
		return newObj;
	}

	/**
	 * Converts one search attribute, resolving attribute, language and link ids from related
	 * objects.
	 */
	public static SearchConfigAttrDTO copyObj(BtextSearchConfigAttr srcObj) throws Exception {
		
		if (srcObj == null)
			return null;
	
		SearchConfigAttrDTO newObj = new SearchConfigAttrDTO();
		BeanUtils.copyProperties(srcObj, newObj);
	
		//link informatuon
		if (srcObj.getBformatAttr() != null) {
			newObj.setAttributeId(srcObj.getBformatAttr().getFormatAttrId());
		} else {	//non-klv columns in BItemState
			// With no format attribute, the item state column is used as the attribute id, so both
			// kinds of reference share one field.
			newObj.setAttributeId(srcObj.getItemStateColumn());
		}

		if (srcObj.getBlanguage() != null) {
			newObj.setLanguageId(srcObj.getBlanguage().getLanguageId());
		}
		
		if (srcObj.getBlinkRelationship() != null) {
			newObj.setLinkId(srcObj.getBlinkRelationship().getLinkRelationshipId());
		}
		
		if (srcObj.getBlinkRelationship() != null) {
			newObj.setLinkId(srcObj.getBlinkRelationship().getLinkRelationshipId());
		}
	
		return newObj;
	}

	/**
	 * Converts a user preference. Display and sort attribute lists are built only when detail is
	 * requested and the source collection is non-null.
	 */
	public static UserPreferenceDTO copyObj(BuserPreference srcObj, boolean includeDedail) throws Exception {
		
		if (srcObj == null)
			return null;
	
		UserPreferenceDTO newObj = new UserPreferenceDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setLangHashInDto(srcObj);
		newObj.setLinkAttrDispOrder(srcObj.getLinkedAttrDisplayInd());

		Link link = ControllerLinkBuilder
				.linkTo(ControllerLinkBuilder.methodOn(RepositoryController.class).getUserPreferenceById(srcObj.getUserPreferenceId()))
				.withSelfRel();
		newObj.add(link);
		// link info.
		if (srcObj.getBmasterRepository() != null) {
			newObj.setMasterRepositoryId(srcObj.getBmasterRepository().getMasterRepositoryId());
		}
		if (srcObj.getBuser() != null) {
			newObj.setUserId(srcObj.getBuser().getUserId());
		}
		if (srcObj.getCodesetDescriptionInd() != null) {
			newObj.setCodesetDescriptionInd(srcObj.getCodesetDescriptionInd());
		}
	
		// set UserPrefDisplayAttr
		if (includeDedail == true && srcObj.getBuserPrefDisplayAttrs() != null) {
			ArrayList<UserPrefDisplayAttrDTO> objList = new ArrayList<UserPrefDisplayAttrDTO>();
			newObj.setUserPrefDisplayAttrs(objList);
				
			for (BuserPrefDisplayAttr bObj : srcObj.getBuserPrefDisplayAttrs()) {
				UserPrefDisplayAttrDTO obj = copyObj(bObj);
				objList.add(obj);
			}
		}

		// set UserPrefSortAttr
		if (includeDedail == true && srcObj.getBuserPrefSortAttrs() != null) {
			ArrayList<UserPrefSortAttrDTO> objList = new ArrayList<UserPrefSortAttrDTO>();
			newObj.setUserPrefSortAttrs(objList);
				
			for (BuserPrefSortAttr bObj : srcObj.getBuserPrefSortAttrs()) {
				UserPrefSortAttrDTO obj = copyObj(bObj);
				objList.add(obj);
			}
		}
		return newObj;
	}

	public static UserPrefDisplayAttrDTO copyObj(BuserPrefDisplayAttr srcObj) throws Exception {
		
		if (srcObj == null)
			return null;
	
		UserPrefDisplayAttrDTO newObj = new UserPrefDisplayAttrDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		//source property renamed. accessors needs to be explicitly set.
	
		//link informatuon
		if (srcObj.getBlinkRelationship() != null) {
			newObj.setLinkId(srcObj.getBlinkRelationship().getLinkRelationshipId());
		}
		
		if (srcObj.getBformatAttr() != null) {
			newObj.setAttributeId(srcObj.getBformatAttr().getFormatAttrId());
		} else {	//non-klv columns in BItemState
			newObj.setAttributeId(srcObj.getItemStateColumn());
		}

		if (srcObj.getBlanguage() != null) {
			newObj.setLanguageId(srcObj.getBlanguage().getLanguageId());
		}
	
		return newObj;
	}


	public static UserPrefSortAttrDTO copyObj(BuserPrefSortAttr srcObj) throws Exception {
		
		if (srcObj == null)
			return null;
	
		UserPrefSortAttrDTO newObj = new UserPrefSortAttrDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		//source property renamed. accessors needs to be explicitly set.
	
		//link informatuon
		if (srcObj.getBformatAttr() != null) {
			newObj.setAttributeId(srcObj.getBformatAttr().getFormatAttrId());
		} else {	//non-klv columns in BItemState
			newObj.setAttributeId(srcObj.getItemStateColumn());
		}
			
		if (srcObj.getBlanguage() != null) {
			newObj.setLanguageId(srcObj.getBlanguage().getLanguageId());
		}
	
		return newObj;
	}	

	/**
	 * Converts a link child repository together with its display attributes and operations, which
	 * are always included.
	 */
	public static LinkChildRepositoryDTO copyObj(BlinkChildRepository srcObj) throws Exception {
		
		if (srcObj == null)
			return null;
	
		LinkChildRepositoryDTO newObj = new LinkChildRepositoryDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		
		//link info
		if (srcObj.getBmasterRepository() != null) {
			newObj.setRepositoryId(srcObj.getBmasterRepository().getMasterRepositoryId());
		}
		
		// set Display Attributes
		if (srcObj.getBlinkDisplayAttrs() != null) {
			// Unlike rule conversion, these collections are iterated with no initialization check,
			// so they must be loadable at this point.
			ArrayList<LinkDisplayAttrDTO> objList = new ArrayList<LinkDisplayAttrDTO>();
			newObj.setDisplayAttrList(objList);
				
			for (BlinkDisplayAttr bObj : srcObj.getBlinkDisplayAttrs()) {
				LinkDisplayAttrDTO obj = copyObj(bObj);
				objList.add(obj);
			}
		
		}
		
		// set linkOperation
		if (srcObj.getBlinkOperations() != null) {
			ArrayList<LinkOperationDTO> objList = new ArrayList<LinkOperationDTO>();
			newObj.setLinkOperationList(objList);
				
			for (BlinkOperation bObj : srcObj.getBlinkOperations()) {
				LinkOperationDTO obj = copyObj(bObj);
				objList.add(obj);
			}
		
		}
		
		//  Attr Group
		if (srcObj.getBattrGroup() != null) {
			newObj.setAttrGroupId(srcObj.getBattrGroup().getAttrGroupId());
		}

		return newObj;
	}	

	public static LinkOperationDTO copyObj(BlinkOperation srcObj) throws Exception {
		
		if (srcObj == null)
			return null;
	
		LinkOperationDTO newObj = new LinkOperationDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		
	
		return newObj;
	}	
	
	
	
}
