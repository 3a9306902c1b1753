package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.RestServiceUtil;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.restservice.model.AttrTabDTO;
import com.mitevan.epim.restservice.model.AttributeDTO;
import com.mitevan.epim.restservice.model.ProfileBasicDTO;
import com.mitevan.epim.restservice.model.ProfileDTO;
import com.mitevan.epim.restservice.model.RuleDTO;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.facade.RuleFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomPropertyRuleObject;
import com.mitevan.epim.shared.model.extensions.CustomReturnObject;
import com.mitevan.epim.shared.model.extensions.CustomRuleObject;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.model.AttrGroupBasicDTO;
import com.mitevan.epim.restservice.model.AttrTabBasicDTO;
import com.mitevan.epim.restservice.model.ProfileMemberDTO;
import com.mitevan.epim.restservice.model.PropertyDTO;
import com.mitevan.epim.restservice.model.WrapperDTO;
import com.mitevan.epim.shared.model.BassocGroup;
import com.mitevan.epim.shared.model.Battr;
import com.mitevan.epim.shared.model.BbusKeyGroup;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.Bcondition;
import com.mitevan.epim.shared.model.BdynAssoc;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.util.DataCacheManager;
import java.util.Map;
import com.mitevan.epim.restservice.model.AssocGroupDTO;
import com.mitevan.epim.restservice.model.AttrGroupDTO;
import com.mitevan.epim.restservice.model.DynAssocAttrMapDTO;
import com.mitevan.epim.restservice.model.DynAssocDTO;
import com.mitevan.epim.restservice.model.DynCodeSetSubsetDTO;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BdynCodeSetSubset;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.StringUtils;
import java.util.Iterator;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.validation.CustomPreSaveValidationAction;
import com.mitevan.epim.shared.validation.CustomValidationAction;
import java.util.Collection;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.FileUtility;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import com.csvreader.CsvReader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Comparator;
import org.springframework.web.multipart.MultipartFile;
import com.mitevan.epim.shared.model.BcodeSetType;
import com.mitevan.epim.restservice.model.ItemSecurityFilterDTO;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.model.BitemSecFilterAttr;
import com.mitevan.epim.shared.model.BitemSecurityFilter;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ProfileUtil extends BaseUtil {

	/**
	 * Helper instance created per ProfileUtil; the shown methods do not read it.
	 */
	private RestServiceUtil restUtil = new RestServiceUtil();
	/**
	 * Facade handles are taken once per ProfileUtil. Some come from getInstance and some from
	 * getNewInstance, so whether an instance is shared with other callers depends on the facade.
	 */
	private SecurityFacade sf_ = SecurityFacade.getInstance();
	private ProfileFacade pf_ = ProfileFacade.getInstance();
	/**
	 * Used only for the per-user list of active tabs in getAttrTabList and
	 * getUserActiveAttrTabList.
	 */
	private AdminFacade af_ = AdminFacade.getNewInstance();
	private PropertyFacade propf_ = PropertyFacade.getNewInstance();
	private RuleFacade rulef_ = RuleFacade.getInstance();
    // database DA manager
    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	/**
	 * Static, so every ProfileUtil reads the same configuration and localized messages: export
	 * path, file encoding and validation error texts.
	 */
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	/**
	 * @param profileId
	 * @param userActiveOnly
	 * @param includeAttrGroup
	 * @param bs
	 * @return List of Tabs
	 */
	@SuppressWarnings("null")
	public List<AttrTabDTO> getAttrTabList(Long profileId, boolean userActiveOnly, boolean includeAttrGroup, Bsession bs) throws Exception {

		// The result starts empty and is returned unchanged when the profile has no tabs, so
		// callers get an empty list rather than null. A missing profile throws before any tab
		// lookup is made.
		List<AttrTabDTO> objList = new ArrayList<AttrTabDTO>();

		Bprofile oldObj = pf_.getProfile(profileId, false, bs);
		if (oldObj == null) {
			throw new ObjNotFoundException("Profile", profileId);
		}

		List<BattrTab> bObjList = null;
		// userActiveOnly picks the AdminFacade list of tabs active for the session user; otherwise
		// every tab of the profile is read from ProfileFacade.
		if (userActiveOnly) {
			bObjList = af_.getUserActiveTabList(profileId, bs);
		} else {
			bObjList = pf_.getAttrTabList(profileId, bs);
		}
		// Groups are loaded and attached only when the caller asked for them and at least one tab
		// exists, which saves the group query for empty profiles.
		if (includeAttrGroup && (!(bObjList == null || bObjList.size() == 0))) {
			HashMap<Long, Set<BattrGroup>> bObjHash = new HashMap<Long, Set<BattrGroup>>();
			List<BattrGroup> groupList = pf_.getAttrGroupList(profileId, bs);
			if (groupList != null) {
				for (BattrGroup obj : groupList) {
					// A group with no tab cannot be placed under any tab entry, so it is left out
					// of the result.
					if (obj.getBattrTab() == null) {
						continue;
					}
					// Buckets groups by owning tab id. Example: groups G1 and G2 on tab 5 and G3
					// on tab 7 give {5: {G1, G2}, 7: {G3}}. The set is raw-typed, but only
					// BattrGroup objects are added to it.
					Set attrGroupSet = bObjHash.get(obj.getBattrTab().getAttrTabId());
					if (attrGroupSet == null) {
						attrGroupSet = new HashSet();
						bObjHash.put(obj.getBattrTab().getAttrTabId(), attrGroupSet);
					}
					attrGroupSet.add(obj);
				}
			}
			for (BattrTab obj : bObjList) {
				// Each tab receives its own bucket; a tab without groups receives null, because
				// get finds no entry for its id.
				obj.setBattrGroups(bObjHash.get(obj.getAttrTabId()));
			}
		}

		// Checked after the grouping step so that the null and empty cases share one early return.
		if (bObjList == null || bObjList.size() == 0) {
			return objList;
		}

		for (BattrTab bObj : bObjList) {
			AttrTabDTO obj = ObjCopyUtil.copyObj(bObj, includeAttrGroup);
			objList.add(obj);
		}

		return objList;

	}

	/**
	 * @param attrId
	 * @param bs
	 * @return List of Attribute Dependencies
	 * @throws Exception
	 */
	public List<String> getAttrDependencies(Long attrId, Bsession bs) throws Exception {
		// The attribute is looked up by id alone, through the format attribute manager, without
		// any profile check.
		BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(attrId);
		if (formatAttr == null) {
			throw new ObjNotFoundException("Attribute", attrId);
		}

		// The facade wraps its answer in a CustomReturnObject; this method expects a list of
		// dependency descriptions in it and casts without checking.
		CustomReturnObject obj = pf_.checkAttrDependency(formatAttr, bs);

		return (List<String>) obj.getReturnObject();
	}

	/**
	 * @param profileId
	 * @param detail
	 * @param bs
	 * @return Profile DTO
	 * @throws Exception
	 */
	public ProfileDTO getProfileById(Long profileId, boolean detail, Bsession bs) throws Exception {
		// Uses the two-argument getProfile overload, unlike most methods here, which pass false as
		// a second argument.
		ProfileDTO obj = null;
		Bprofile bObj = pf_.getProfile(profileId, bs);
		if (bObj == null) {
			throw new ObjNotFoundException("Profile", profileId);
		}

		List<Bproperty> propList = null;

		// With detail, the profile's property definitions are read first and attached to the
		// profile so that copyObj can include them in the DTO.
		if (detail) {
			propList = propf_.getPropertyList(Bprofile.class.getSimpleName(), profileId, bs);

			bObj.setBproperties(new HashSet(propList));
		}

		if (bObj != null) {
			obj = ObjCopyUtil.copyObj(bObj, detail);
		}

		if (detail) {
			// Nested map from format attribute id to (property id to value). It is filled from
			// every property value whose object type is BformatAttr and which belongs to one of
			// the profile's properties.
			HashMap<Long, HashMap<Long, BpropertyValue>> formatAttrPropertyValuesMap = new HashMap<Long, HashMap<Long, BpropertyValue>>();

			if (propList.size() > 0) {

				List<BpropertyValue> formatAttrPropertyValueList = PropertyFacade.getInstance()
						.getPropertyValueList(propList, "BformatAttr", bs);
				if ((formatAttrPropertyValueList != null) && (formatAttrPropertyValueList.size() > 0)) {

					// Example: values (attr 10, prop 1), (attr 10, prop 2) and (attr 11, prop 1)
					// give {10: {1, 2}, 11: {1}}. A second value for the same pair replaces the
					// first.
					for (BpropertyValue propVal : formatAttrPropertyValueList) {
						Long formatAttrId = propVal.getObjectId();
						HashMap<Long, BpropertyValue> propValMap = formatAttrPropertyValuesMap.get(formatAttrId);
						if (propValMap == null) {
							propValMap = new HashMap<Long, BpropertyValue>();
							formatAttrPropertyValuesMap.put(formatAttrId, propValMap);
						}
						propValMap.put(propVal.getBproperty().getPropertyId(), propVal);
					}
				}

				// Each attribute DTO gets a name-to-value string map built from its entry in the
				// nested map. Attributes with no values keep whatever property map copyObj gave
				// them.
				if (obj.getAttrList() != null) {
					for (AttributeDTO attr : obj.getAttrList()) {
						HashMap valueHash = formatAttrPropertyValuesMap.get((attr.getAttributeId()));
						if (valueHash != null) {
							HashMap<String, String> valueMap = ObjCopyUtil.copyObj(valueHash.values());
							attr.setPropertyMap(valueMap);
						}
					}
				}
			}

			// Property rules are rules mapped to profile properties, read with both flags set;
			// each is copied with its mappings so the DTO shows which properties it targets.
			List<CustomPropertyRuleObject> rulePropList = propf_.getCustomPropertyRuleObjectList(
					Bprofile.class.getSimpleName(), profileId, true, true, bs);

			ArrayList<RuleDTO> ruleDtoList = new ArrayList<RuleDTO>();

			if (rulePropList != null) {
				for (CustomPropertyRuleObject customeRule : rulePropList) {
					Brule rule = customeRule.getRule();
					// The rule's mappings are taken from the helper object's mapping map and
					// placed on the Brule itself, because copyObj reads them from the rule.
					rule.setBruleMappings(new HashSet(customeRule.getPropertyRuleMappingMap().values()));

					RuleDTO ruleDto = ObjCopyUtil.copyObj(rule, true);
					ruleDtoList.add(ruleDto);
				}

				obj.setPropertyRuleList(ruleDtoList);
			}

			// Attribute rules are rebuilt the same way. Conditions, rule properties and format
			// attribute mappings live on the CustomRuleObject and are copied onto the Brule before
			// conversion.
			List<CustomRuleObject> objList = pf_.getCustomRuleObjectList(profileId, true, bs);
			if (objList != null) {
				List<RuleDTO> ruleList = new ArrayList<RuleDTO>();
				for (CustomRuleObject ruleObj : objList) {
					Brule rule = ruleObj.getBrule();
					rule.setBconditions(new HashSet(ruleObj.getRuleConditionList()));
					rule.setBproperties(new HashSet(ruleObj.getPropertyMap().values()));
					rule.setBruleMappings(new HashSet(ruleObj.getRuleFmtAttrMappingList()));
					RuleDTO newObj = ObjCopyUtil.copyObj(rule, detail);

					ruleList.add(newObj);
				}
				obj.setAttrRuleList(ruleList);

				return obj;
			}
		}

		return obj;
	}

	/**
	 * @param newObj
	 * @param bs
	 */
	public void createProfile(ProfileBasicDTO newObj, Bsession bs) throws Exception {
		// A null DTO is reported the same way as a missing name.
		if (newObj == null || newObj.getName() == null || newObj.getName().length() == 0) {
			throw new ObjRequiredException("Profile name");
		}

		// A blank format type code is replaced by a fixed default before the copy, so the stored
		// profile always has one.
		if (newObj.getFormatTypeCode() == null || newObj.getFormatTypeCode().length() == 0) {
			newObj.setFormatTypeCode("EPIM");
		}

		Bprofile bObj = new Bprofile();
		DtoCopyUtil.copyObj(newObj, bObj, bs);
		// The id is generated here rather than by the facade. storeProfile may still return a
		// different object, so its id is copied back to the DTO for the caller.
		bObj.setProfileId(EpimRestUtil.generateUniqueId());
		bObj = pf_.storeProfile(bObj, bs);
		newObj.setProfileId(bObj.getProfileId());

	}

	/**
	 * @param profileId
	 * @param newObj
	 * @param bs
	 */
	public void updateProfile(Long profileId, ProfileBasicDTO newObj, Bsession bs) throws Exception {
		// The profile must exist before the name check runs, so an unknown id reports not-found
		// even when the body is also invalid.
		Bprofile bObj = pf_.getProfile(profileId, false, bs);
		if (bObj == null) {
			throw new ObjNotFoundException("Profile", profileId);
		}

		if (newObj.getName() == null || newObj.getName().length() == 0) {
			throw new ObjRequiredException("Profile name");
		}

		if (newObj.getFormatTypeCode() == null || newObj.getFormatTypeCode().length() == 0) {
			newObj.setFormatTypeCode("EPIM");
		}

		DtoCopyUtil.copyObj(newObj, bObj, bs);
		// The id from the path wins over any id in the body, so a request cannot retarget another
		// profile.
		bObj.setProfileId(profileId);
		bObj = pf_.storeProfile(bObj, bs);
		newObj = ObjCopyUtil.copyObj(bObj, false);

	}

	/**
	 * @param profileId
	 * @param bs
	 */
	public void deleteProfile(Long profileId, Bsession bs) throws Exception {
		// Existence is checked first so that an unknown id gives a not-found error instead of
		// whatever the facade does.
		Bprofile oldObj = pf_.getProfile(profileId, false, bs);
		if (oldObj == null) {
			throw new ObjNotFoundException("Profile", profileId);
		}

		pf_.deleteProfile(profileId, bs);

	}


    public void updateProfileDetail(Long profileId, ProfileMemberDTO updateObj, Bsession bs) throws Exception {
		// Treats the request as the complete new content of the profile: attributes, profile
		// properties, property rules and attribute rules. Every rule is checked before anything is
		// stored, then storeDetailedProfile receives the added or changed attributes, the
		// attributes left out, the new and dropped rules, the rule mappings and the property
		// values in one call.
		if (updateObj == null) {
			throw new ObjRequiredException("ProfileAttrDTO");
		}

		if (updateObj.getAttrList() == null || updateObj.getAttrList().size() == 0) {
			throw new ObjRequiredException("Attr List");
		}		

		// Loaded with its format attributes, which are needed to find removed attributes and to
		// keep each existing attribute's Battr and uuid.
		Bprofile oldObj = pf_.getProfile(profileId, bs);
		if (oldObj == null) {
		    throw new ObjNotFoundException("Profile", profileId);
		}
		
		// Every attribute must name one of these groups, so a profile without groups cannot accept
		// any attribute.
		List<BattrGroup> attrGroupList = pf_.getAttrGroupList(profileId, bs);
		if (attrGroupList == null || attrGroupList.size() == 0) {
		    throw new ObjNotFoundException("Attribute group", "profile", profileId);
		}
		//get attribute groups
		HashMap<Long, BattrGroup> attrGroupHash = new HashMap<Long, BattrGroup>();
    	for(BattrGroup bObj : attrGroupList) {
    		attrGroupHash.put(bObj.getAttrGroupId(), bObj);
    	}

    	//get dynamic associations
    	List<BdynAssoc> dynAssocList = pf_.getDynAssocForProfileList(profileId, bs);    	
    	// Only dynamic associations of this profile are accepted for attributes; ids outside this
    	// map raise ObjNotFoundException.
    	HashMap<Long, BdynAssoc> dynAssocHash = new HashMap<Long, BdynAssoc>();
    	if (dynAssocList != null) {
	    	for(BdynAssoc bObj : dynAssocList) {
	    		dynAssocHash.put(bObj.getDynAssocId(), bObj);
	    	}
    	}
    	
    	// Loaded lazily by the first attribute that names an association group, and then reused
    	// for the rest of the list.
    	HashMap<Long, BassocGroup> assocGroupHash = null;
    	
		//setup attribute list
		List<BformatAttr> attrList = new ArrayList<BformatAttr>();
		Set<Long> newAttrIdSet = new HashSet<>();
	    // propertyKeyMap resolves attribute property-map keys by name; propertyIdMap checks rule
	    // conditions and mappings by id. profilePropertyAndValueMap holds every request property,
	    // with a null value list until some attribute gives it a value.
	    HashMap<String, Bproperty> propertyKeyMap = new HashMap<String, Bproperty>();
	    HashMap<Long, Bproperty> propertyIdMap = new HashMap<Long, Bproperty>();
	    HashMap<Bproperty, ArrayList<BpropertyValue>> profilePropertyAndValueMap = new HashMap<Bproperty, ArrayList<BpropertyValue>>();
		//setup format properties
	    if (updateObj.getPropertyList() != null) {
	    	for(PropertyDTO prop : updateObj.getPropertyList()) {
	    		Bproperty bObj = new Bproperty();
				DtoCopyUtil.copyObj(prop, bObj, "Bprofile", bs);
				// A property without an id receives a generated one, and propertyIdMap is keyed by
				// that DTO id, so rules in the same request can refer to the new property.
				if (prop.getPropertyId() == null) {
					prop.setPropertyId(EpimRestUtil.generateUniqueId());
				}
				propertyKeyMap.put(prop.getName(), bObj);
				propertyIdMap.put(prop.getPropertyId(), bObj);
				profilePropertyAndValueMap.put(bObj, null);
	    	}
	    }

	    // Each property rule becomes a CustomPropertyRuleObject with mapping type Bproperty. Its
	    // conditions and mappings may only refer to properties sent in this same request.
	    List<CustomPropertyRuleObject> customPropertyRuleObjectList = new ArrayList<>();
	    if (updateObj.getPropertyRuleList() != null) {
	    	for(RuleDTO rule : updateObj.getPropertyRuleList()) {
	    		CustomPropertyRuleObject customRuleObj = new CustomPropertyRuleObject();
	    		Brule bRuleObj = new Brule();
	    		DtoCopyUtil.copyObj(rule, bRuleObj, "Bprofile");
	    		bRuleObj.setMappingType("Bproperty");
	    		customRuleObj.setRule(bRuleObj);
	    		// Conditions copied from the DTO are checked against propertyIdMap. One unknown
	    		// object id rejects the whole request before anything is stored.
	    		if (bRuleObj.getBconditions() != null) {
		    		customRuleObj.setRuleConditionList(new ArrayList<>(bRuleObj.getBconditions()));
		    		for(Bcondition condition : customRuleObj.getRuleConditionList()) {
		    			 if(!propertyIdMap.keySet().contains(condition.getObjectId())){
		    				 throw new InvalidParamException("Object ID "+condition.getObjectId() +" is not a valid Property ID");
		    			 }
		    			// The condition id is set to -1 and its object type to Bproperty, so every
		    			// condition is written as a new row for a property.
		    			condition.setConditionId(-1l);
		    			condition.setObjectType("Bproperty");
		    		}
	    		}
	    		if (bRuleObj.getBruleMappings() != null) {
		    		customRuleObj.setPropertyRuleMappingList(new ArrayList<>(bRuleObj.getBruleMappings()));
		    		for(BruleMapping mapping : customRuleObj.getPropertyRuleMappingList()) {
		    			// Mapping ids are set to -1 in the same way. A null object id fails too,
		    			// because only ids present in propertyIdMap pass.
		    			mapping.setRuleMappingId(-1l);
		    			if(mapping.getObjectId() != null && propertyIdMap.containsKey(mapping.getObjectId())){
		    				continue;
		    			}else{
		    				throw new InvalidParamException("The object ID "+mapping.getObjectId()+" in rule mapping for rule '"+rule.getName()+"' is not a valid property ID");
		    			}
		    			
		    		}
	    		}
	    		customPropertyRuleObjectList.add(customRuleObj);
	    	}
	    }
		//the field sequence and primary key attribute should be managed for the profiles that are already used in repositories.
		boolean hasRepositoryDependancy = false;
		HashMap<Long, BformatAttr> pkAttrHash = new HashMap<Long, BformatAttr>();
		HashMap<Long, BformatAttr> oldAttrIdHash = new HashMap<Long, BformatAttr>();
		// For a profile in use, pkAttrHash maps each existing primary key sequence number to its
		// attribute and oldAttrIdHash maps attribute id to attribute; both feed the checks below.
		List<String> depenancyList = pf_.getProfileDependencyList(profileId, bs);
		if (depenancyList != null && depenancyList.size() > 0) {
			hasRepositoryDependancy = true;
			
			//initializing the pkAttrHash from oldObj
			if (oldObj.getBformatAttrs() != null) {
			    for(BformatAttr attr : oldObj.getBformatAttrs()) {
			        if (attr.getPkeySeqNum() != null) {
			        	pkAttrHash.put(attr.getPkeySeqNum(), attr);
			        }
			        oldAttrIdHash.put(attr.getFormatAttrId(), attr);
			    }
			}
		}
		else {
			hasRepositoryDependancy = false;
		}
				
		// Ids of attributes already handled in this request. validateAttributeDTO uses it to
		// reject a repeated id, and attribute rule mappings are later checked against it.
		HashSet<Long> formatAttrIdSet = new HashSet<>();
		if (updateObj.getAttrList() != null) {
			// Shared across the whole list so that two attributes in one request cannot end up
			// with the same restricted name.
			HashSet<String> restrictedNameSet = new HashSet<String>();
		    for(AttributeDTO newDto : updateObj.getAttrList()) {
		    	// Validation may change the DTO: it fills a generated id, a zero sequence number
		    	// and a derived restricted name where these are missing, and all of them flow into
		    	// the copy below.
		    	validateAttributeDTO(newDto, formatAttrIdSet, restrictedNameSet, bs);
		        
		        BformatAttr formatAttr = new BformatAttr();
		        DtoCopyUtil.copyObj(newDto, formatAttr, bs);
		        
		        //primary key sequence numbers are checked only when the profile is used in repositories.
		        if (hasRepositoryDependancy) {
		        	if (newDto.getPkeySeqNum() == null || newDto.getPkeySeqNum() == 0) {
		        		//an existing attribute that is a primary key cannot lose its pkeySeqNum.
		        		if (newDto.getAttributeId() != null && newDto.getAttributeId() > 0) {
		        			// An existing key attribute cannot be sent without a key number.
		        			// Example: old attribute A has key number 1 and the request sends A
		        			// with 0 or null, so the request is rejected.
		        			BformatAttr attr = oldAttrIdHash.get(newDto.getAttributeId());
		        			if (attr != null && attr.getPkeySeqNum() != null && attr.getPkeySeqNum() != 0) {
		        			    throw new InvalidParamException("Attribute '" + attr.getName() + "' can not be unchecked as primary key");
		        			}
		        		}
		        	}
		        	else {
		        		// Example: old A holds key 1. A new attribute sending 1 fails; another
		        		// existing attribute sending 1 fails; A sending 1 passes. Each accepted
		        		// number is recorded, so a later entry reusing a number taken in this
		        		// request is handled the same way.
		        		BformatAttr attr = pkAttrHash.get(newDto.getPkeySeqNum());
		        		if (attr != null) {
		        			//the sequence number is already taken; only the attribute holding it may keep it
		        			if (newDto.getAttributeId() == null || newDto.getAttributeId() <= 0) {
		        				throw new InvalidParamException("Primary sequence number " + newDto.getPkeySeqNum() + " alreay set for Attribute '" + attr.getName() + "'");
		        			}
		        			else if (newDto.getAttributeId().longValue() != attr.getFormatAttrId().longValue()) {
		        				throw new InvalidParamException("Primary sequence number " + newDto.getPkeySeqNum() + " cannot be changed for Attribute '" + newDto.getName() + "'");
		        			}
		        		}
		        		// The new attribute object now owns the number. The check above compares
		        		// against getFormatAttrId, so this entry is matched by id when a later
		        		// entry uses the same number.
		        		pkAttrHash.put(newDto.getPkeySeqNum(), formatAttr);
		        	}
		        }
		        
		        
				// update the bobj parameters
		        if (newDto.getAttrGroupId() == null) {
		        	// A group id is required for every attribute, whatever the repository state.
		        	throw new ObjRequiredException("Attribute group ID", "Attribute", newDto.getName());
		        }
	    	    		        	
		        // Only groups of this profile are found, so a group id from another profile fails
		        // here.
		        BattrGroup bObj = attrGroupHash.get(newDto.getAttrGroupId());
		        if (bObj == null) {
		            throw new ObjNotFoundException("Attribute group", newDto.getAttrGroupId());
		        }
	        	formatAttr.setBattrGroup(bObj);		    				    					    			

	        	if (newDto.getDynAssocId() != null) {
		        	// The association must belong to this profile; a null id simply leaves the
		        	// attribute without one.
		        	BdynAssoc bObj1 = dynAssocHash.get(newDto.getDynAssocId());
		    		if (bObj1 == null) {
				            throw new ObjNotFoundException("Dynamic association", newDto.getDynAssocId());
		    		}
	        		formatAttr.setBdynAssoc(bObj1);		    					        		
	        	}
	    	    		        	
		        if (newDto.getAssocGroupId() != null) {
		        	//get all association groups
		        	if (assocGroupHash == null) {
		            	assocGroupHash = new HashMap<Long, BassocGroup>();
		            	List<BassocGroup> assocGroupList = pf_.getAssocGroupList(bs);
		                if (assocGroupList != null) {
		                	for(BassocGroup bObj1 : assocGroupList) {
		                		assocGroupHash.put(bObj1.getAssocGroupId(), bObj1);
		                	}
		                }
		        	}
		        	
		        	//now find the one
		        	BassocGroup bObj1 = assocGroupHash.get(newDto.getAssocGroupId());
		        	if (bObj1 == null) {
			            throw new ObjNotFoundException("Association group", newDto.getAssocGroupId());
		        	}
		        	formatAttr.setBassocGroup(bObj1);
		        }
		        
		        if (newDto.getCodeSetId() != null) {
		            BcodeSet bObj1 = pf_.getCodeSet(newDto.getCodeSetId(), bs);
		            formatAttr.setBcodeSet(bObj1);
		        }
		        
		        if (newDto.getBusKeyGroupId() != null) {
		        	BbusKeyGroup bObj1 = pf_.getBusKeyGroup(newDto.getBusKeyGroupId(), bs);
		        	if (bObj1 == null) {
		        		throw new ObjNotFoundException("BusKeyGroup", newDto.getBusKeyGroupId());
		        	}
		        	formatAttr.setBbusKeyGroup(bObj1);		    					        		
		        }
		        
		        // an attribute of the profile keeps its attribute and uuid, which the copy leaves out
		        for (BformatAttr attr : oldObj.getBformatAttrs()) {
		        	if (attr.getFormatAttrId().equals(formatAttr.getFormatAttrId())) {
		        		formatAttr.setBattr(attr.getBattr());
		        		formatAttr.setUuid(attr.getUuid());
		        	}
		        }
		        // addNewBAttr gives the new attribute its own Battr with a negative time-based id
		        // and a name derived from the attribute name.
		        if (formatAttr.getBattr() == null) {
			        //create a new attribute when none is set
			        Battr bAttr = addNewBAttr(formatAttr, false);
			        formatAttr.setBattr(bAttr);
		        }		        
		        attrList.add(formatAttr);
		        
		        // Holds the DTO id that validateAttributeDTO filled in. It decides which old
		        // attributes count as deleted, and which ids attribute rule conditions may
		        // reference.
		        newAttrIdSet.add(newDto.getAttributeId());
		        
		        // Attribute property values are read only when the request defines properties;
		        // otherwise every attribute's property map is ignored. Each key must name a
		        // property sent in the request.
		        if (propertyKeyMap != null && propertyKeyMap.size() != 0 && newDto.getPropertyMap() != null) {
		        	
		        	for(Map.Entry<String, String> keyValue : newDto.getPropertyMap().entrySet()) {
		        		Bproperty prop = propertyKeyMap.get(keyValue.getKey());
		        		if(prop == null){
		        			throw new InvalidParamException("Property not found for property key '"+keyValue.getKey() + ";");
		        		}
		        		
		        		BpropertyValue value = new BpropertyValue();
		        		value.setBproperty(prop);
		        		value.setObjectType("BformatAttr");
		        		// Example: the map {"color": "red"} on attribute 42 becomes a BformatAttr
		        		// value for object 42 with text red, added to the list of the property
		        		// named color.
		        		value.setObjectId(formatAttr.getFormatAttrId());
		        		value.setPropertyValue(keyValue.getValue());
		        		
		        		// Values are grouped per property, so the store call receives each
		        		// property once, with all its attribute values.
		        		ArrayList<BpropertyValue> valueList = profilePropertyAndValueMap.get(prop);
		        		if (valueList == null) {
		        			valueList = new ArrayList<BpropertyValue>();		        			
		        			profilePropertyAndValueMap.put(prop, valueList);		        			
		        		}
		        		valueList.add(value);
		        	}
		        }

		        // Added after the attribute is fully checked, so a validation error leaves the set
		        // without this id.
		        formatAttrIdSet.add(formatAttr.getFormatAttrId());
		    }
		}

		// Any old attribute whose id is not in the request is deleted. In a profile used by
		// repositories, removing a key attribute is refused before anything is stored.
		List<BformatAttr> deletedFmtAttrList = new ArrayList<BformatAttr>();
        if (oldObj.getBformatAttrs() != null) {
            for(BformatAttr attr : oldObj.getBformatAttrs()) {
                if (!newAttrIdSet.contains(attr.getFormatAttrId())) {
                    //this attribute is in old object and not in the new object
                	if (hasRepositoryDependancy && attr.getPkeySeqNum() != null && attr.getPkeySeqNum() != 0) {
						throw new InvalidParamException("Attribute '" + attr.getName() + "' is a primary key and cannot be removed");
					}
                	
                	deletedFmtAttrList.add(attr);
                }
            }
        }

        //retrieve the old rule objects.
        HashMap<Long, Brule> oldRuleSet = new HashMap<Long, Brule>();
        // Old rules are read without detail, only to know which ids exist and to reuse their Brule
        // objects for updates.
        List<CustomRuleObject> oldRuleObjList = pf_.getCustomRuleObjectList(profileId, false, bs);
        if (oldRuleObjList != null) {
        	for(CustomRuleObject ruleObj : oldRuleObjList) {
        		oldRuleSet.put(ruleObj.getBrule().getRuleId(), ruleObj.getBrule());                          		
        	}
        }
        
		ArrayList<CustomRuleObject> newRuleList = new ArrayList<CustomRuleObject>();
		Set<Long> newRuleIdSet = new HashSet<Long>();
        if (updateObj.getAttrRuleList() != null) {
            // Rules in the request are checked in order; any failure aborts the whole update
            // before storage.
            for(RuleDTO newDto : updateObj.getAttrRuleList()) {
            	if (newDto.getName() == null || newDto.getName().length() == 0) {
            		throw new ObjRequiredException("Rule name");
            	}

            	// A rule without an id receives a generated one, and the update-or-create decision
            	// below is then taken on that value.
            	if (newDto.getRuleId() == null) {
            		newDto.setRuleId(EpimRestUtil.generateUniqueId());
            	}
            	
		        Brule rule = null;
            	// A positive id must name an existing rule of this profile, whose Brule is reused
            	// and overwritten; any other id creates a new Brule.
            	if (newDto.getRuleId() > 0) {
            		rule = oldRuleSet.get(newDto.getRuleId());
            		if (rule == null) {
	                    throw new ObjNotFoundException("Rule", newDto.getRuleId());
            		}
            	}
            	else {
		        	rule = new Brule();
            	}
            	// Copied with the Bprofile tag, and then the mapping type is fixed to BformatAttr
            	// so the rule is treated as an attribute rule.
            	DtoCopyUtil.copyObj(newDto, rule, "Bprofile");		        	
		        rule.setMappingType("BformatAttr");
		        CustomRuleObject customRuleObj = new CustomRuleObject();
		        customRuleObj.setBrule(rule);		        	
		        
		        // Conditions may only reference attributes present in this request, checked
		        // through newAttrIdSet, so a condition on an attribute being deleted is rejected.
		        if (rule.getBconditions() != null) {
		        	Set<Bcondition> bcondList = rule.getBconditions();
		        	//loop through the list to make sure they are within the list.
		        	for(Bcondition condition : bcondList) {
		        		// The set holds DTO ids, so a condition written with the id the client
		        		// sent matches even for an attribute that was new in this request.
		        		if (!newAttrIdSet.contains(condition.getObjectId())) {
	                        throw new InvalidParamException("Object ID " + condition.getObjectId() +  "in rule condition for rule '" + rule.getName() + "' is not a valid Attribute ID");
		        		}
		        		// Condition ids are set to -1 for every rule, updated or new, so
		        		// conditions are always written again as new rows.
		        		condition.setConditionId(-1l);
		        		condition.setObjectType("BformatAttr");
		        	}
			        customRuleObj.setRuleConditionList(new ArrayList<Bcondition>(rule.getBconditions()));
		        }

		        if (rule.getBproperties() != null) {
			        customRuleObj.setRulePropertyList(new ArrayList<Bproperty>(rule.getBproperties()));
		        }

		        if (rule.getBruleMappings() != null) {
		        	Set<BruleMapping> bruleMappingList = rule.getBruleMappings();
		        	//loop through the list to make sure they are within the list.
		        	for(BruleMapping mapping : bruleMappingList) {
		        		// Rule mappings are checked against formatAttrIdSet, which holds the
		        		// copied attributes' format ids, rather than the DTO id set used for
		        		// conditions.
		        		if (!formatAttrIdSet.contains(mapping.getObjectId())) {
		                    throw new ObjNotFoundException("Attribute", mapping.getObjectId(), "rule attribute mapping");
		        		}
		        	}
			        customRuleObj.setRuleFmtAttrMappingList(new ArrayList<BruleMapping>(rule.getBruleMappings()));
		        }
		        newRuleList.add(customRuleObj);
		        
            	newRuleIdSet.add(newDto.getRuleId());
            	
            }
        }
		
        List<CustomRuleObject> deletedRuleList = new ArrayList<CustomRuleObject>();
        //Old rule is not included in new rule list 
        for (Brule rule : oldRuleSet.values()) {
        	if (!newRuleIdSet.contains(rule.getRuleId())) {
        		CustomRuleObject ruleObj = new CustomRuleObject();
        		ruleObj.setBrule(rule);
        		deletedRuleList.add(ruleObj);
        	}        	
        }

		// Flattens the mappings of all kept and new rules into one list, which the store call
		// takes as a separate argument.
		List<BruleMapping> ruleFmtAttrMappingList = new ArrayList<BruleMapping>();
		if(newRuleList != null) {
		    for(CustomRuleObject ruleObj : newRuleList) {
	            if (ruleObj.getBrule().getBruleMappings() != null) {
	            	ruleFmtAttrMappingList.addAll(ruleObj.getBrule().getBruleMappings());
	            }
		    }
		}
		// The single call that writes everything. The null argument and the true flag are passed
		// through to the facade as they stand.
		pf_.storeDetailedProfile(oldObj, attrList, deletedFmtAttrList, newRuleList, deletedRuleList, ruleFmtAttrMappingList, profilePropertyAndValueMap, customPropertyRuleObjectList, null, true, bs);		
    }

    public void updateAttrTab(Long profileId, Long attrTabId, AttrTabBasicDTO newObj, Bsession bs) throws Exception {    	
		// A fresh tab object is filled from the DTO instead of the loaded one, so fields absent
		// from the DTO are not carried over from the stored tab.
		BattrTab bObj = new BattrTab();		

		//first, get the parent profile
		Bprofile profile = pf_.getProfile(profileId, bs);
		if (profile == null) {
		    throw new ObjNotFoundException("Profile", profileId);
		}
		
		//second, get the old attribute tab
		BattrTab oldObj = pf_.getAttrTab(attrTabId, bs);
		if (oldObj == null) {
		    throw new ObjNotFoundException("Attr tab", attrTabId);
		}
    	
		//check if this attribute tab is in the profile
		if (oldObj.getProfileId() == null || oldObj.getProfileId().longValue() != profileId.longValue()) {
		    throw new InvalidParamException("Attribute tab with ID "+attrTabId+" does not belong to profile with ID "+profileId);
		}

		if (newObj.getName() == null || newObj.getName().length() == 0) {
			throw new ObjRequiredException("Tab name");
		}		

		// The path ids are forced after the copy so the body cannot move the tab to another id or
		// profile.
		DtoCopyUtil.copyObj(newObj, bObj, bs);
		bObj.setAttrTabId(attrTabId);
		bObj.setProfileId(profileId);
		
		// Both cache entries are dropped after a successful store so the next read reloads the
		// profile and its tab list; if the store throws, the cache is left as it was.
		bObj = pf_.storeAttrTab(bObj, bs, false);
		
		//remove the profile in the cache
		DataCacheManager.removeProfile(profileId);
		DataCacheManager.removeAttrTabList(profileId);
    }

    public void deleteAttrTab(Long profileId, Long attrTabId, WrapperDTO wrapper, Bsession bs) throws Exception {
        
    	// The profile, the tab and ownership are checked in that order, so each failure reports
    	// the first missing link.
    	BattrTab bObj = new BattrTab();		

		//first, get the parent profile
		Bprofile profile = pf_.getProfile(profileId, bs);
		if (profile == null) {
		    throw new ObjNotFoundException("Profile", profileId);
		}
		
		//second, get the old attribute tab
		BattrTab oldObj = pf_.getAttrTab(attrTabId, bs);
		if (oldObj == null) {
		    throw new ObjNotFoundException("Attr tab", attrTabId);
		}
    	
		//third, check if this attribute tab is in the profile
		if (oldObj.getProfileId().longValue() != profileId.longValue()) {
		    throw new InvalidParamException("Attribute tab with ID "+attrTabId+" does not belong to profile with ID "+profileId);
		}
		
		// The facade returns the dependencies that stop deletion; a non-empty list means nothing
		// was deleted and the call fails with a generic exception.
		List<String> dependencyList = pf_.deleteAttrTab(oldObj, bs);		
		if (!dependencyList.isEmpty()) {
		    // dependencies remain, so the tab could not be deleted
			throw new Exception("Error deleting Attribute tab with ID "+attrTabId);
		}
		
		//remove the profile in the cache
		DataCacheManager.removeProfile(profileId);
		DataCacheManager.removeAttrTabList(profileId);
    }

    public void updateAttrGroup(Long profileId, Long attrTabId, Long attrGroupId, AttrGroupBasicDTO newObj, Bsession bs) throws Exception {    	
		// Checks run in a fixed order: profile, tab, tab ownership, group, group ownership, name.
		// Only when all pass is the group rebuilt from the DTO and stored.
		BattrGroup bObj = new BattrGroup();		

		//first, get the parent profile
		Bprofile profile = pf_.getProfile(profileId, bs);
		if (profile == null) {
		    throw new ObjNotFoundException("Profile", profileId);
		}

		//get the attr tab
		BattrTab attrTab = pf_.getAttrTab(attrTabId, bs);
		if (attrTab == null) {
		    throw new ObjNotFoundException("Attr tab", attrTabId);
		}

		//check if this attribute tab is in the profile
		if (attrTab.getProfileId() == null || attrTab.getProfileId().longValue() != profileId.longValue()) {
		    throw new InvalidParamException("Attribute tab with ID "+attrTabId+" does not belong to profile with ID "+profileId);
		}

		//second, get the old attribute group
		BattrGroup oldObj = pf_.getAttrGroup(attrGroupId, bs);
		if (oldObj == null) {
		    throw new ObjNotFoundException("Attr group", attrGroupId);
		}
    	
		//check if this attribute group is in the profile
		boolean groupInProfile = false;
		// Membership is found by scanning the profile's group list, not by reading an owner field
		// on the group.
		List<BattrGroup> profileGroupList = pf_.getAttrGroupList(profileId, bs);
		if (profileGroupList != null) {
			for (BattrGroup group : profileGroupList) {
				if (group.getAttrGroupId() != null && group.getAttrGroupId().longValue() == attrGroupId.longValue()) {
					groupInProfile = true;
					break;
				}
			}
		}
		if (!groupInProfile) {
		    throw new InvalidParamException("Attribute group with ID "+attrGroupId+" does not belong to profile with ID "+profileId);
		}

		if (newObj.getName() == null || newObj.getName().length() == 0) {
			throw new ObjRequiredException("Attribute group name");
		}		

		// Path ids, the loaded tab and the profile id are forced after the copy, so the body only
		// supplies the group's own fields.
		DtoCopyUtil.copyObj(newObj, bObj, bs);
		bObj.setAttrGroupId(attrGroupId);
		bObj.setBattrTab(attrTab);
		bObj.setProfileId(profileId);
		
		// Only the group list cache is cleared; the profile and tab caches are left as they are.
		bObj = pf_.storeAttrGroup(bObj, bs, false);
		
		//remove the attribute group list from the cache
		DataCacheManager.removeAttrGroupList(profileId);
    }

	public void deleteAttrGroup(Long profileId, Long attrTabId,
			Long attrGroupId, WrapperDTO wrapper, Bsession bs) throws Exception {
		// Unlike the update, ownership here is read from the profileId fields of the tab and the
		// group themselves.
		BattrGroup oldObj = new BattrGroup();
		Bprofile profile = pf_.getProfile(profileId, bs);
		if (profile == null)
			throw new ObjNotFoundException("Profile", profileId);

		BattrTab attrTab = pf_.getAttrTab(attrTabId, bs);
		if (attrTab == null)
			throw new ObjNotFoundException("Attr tab", attrTabId);
		else if (attrTab.getProfileId().longValue() != profileId.longValue())
			throw new InvalidParamException("Attribute tab with ID "
					+ attrTabId + " does not belong to profile with ID "
					+ profileId);

		BattrGroup attrGroup = pf_.getAttrGroup(attrGroupId, bs);
		if (attrGroup == null)
			throw new ObjNotFoundException("Attr group", attrGroupId);
		else if (attrGroup.getProfileId().longValue() != profileId.longValue())
			throw new InvalidParamException("Attribute group with ID "
					+ attrGroupId + " does not belong to profile with ID "
					+ profileId);

		// Non-empty dependencies mean the group was kept, and the call fails without clearing the
		// cache.
		List<String> dependencyList = pf_.deleteAttrGroup(attrGroup, bs);

		if (!dependencyList.isEmpty())
			throw new Exception("Error deleting Attribute group with ID "
					+ attrGroupId);

		DataCacheManager.removeAttrGroupList(profileId);
	}

	private Battr addNewBAttr(BformatAttr selformatAttrObj,
			boolean ignoreCaseFlag) throws Exception {
		// Builds an unsaved Battr for a format attribute, copying its description, data type, size
		// and code set and marking it as not seeded.
		Battr bAttr = new Battr();
		// The id is the negated current time in milliseconds, and the same number becomes a name
		// suffix. Example: attribute Color at time 123456 gets id -123456 and name Color_123456.
		long newId = System.currentTimeMillis();
		bAttr.setAttrId(new Long(-newId));

		String attrName = selformatAttrObj.getName() + "_"
				+ String.valueOf(newId);
		bAttr.setName(attrName);
		bAttr.setDescription(selformatAttrObj.getDescription());
		bAttr.setDataType(selformatAttrObj.getDataType());
		bAttr.setAttributeSize(selformatAttrObj.getAttributeSize());
		// Seeded indicator 0 marks the attribute as user-created.
		bAttr.setSeededInd(new Long(0));

		bAttr.setBcodeSet(selformatAttrObj.getBcodeSet());

		return bAttr;
	}

	public List<DynAssocDTO> getDynAssocListByProfileId(Long profileId,
			boolean detail, Bsession bs) throws Exception {
		// The detail flag is not read; every association is copied without detail. A null facade
		// list gives an empty result.
		List<DynAssocDTO> objList = new ArrayList<DynAssocDTO>();
		Bprofile oldObj = pf_.getProfile(profileId, bs);
		if (oldObj == null)
			throw new ObjNotFoundException("Profile", profileId);
		List<BdynAssoc> bObjList = pf_.getDynAssocForProfileList(profileId, bs);
		if (bObjList == null)
			return objList;
		else {
			for (BdynAssoc bObj : bObjList) {
				DynAssocDTO obj = ObjCopyUtil.copyObj(bObj, false);
				objList.add(obj);
			}
			return objList;
		}
	}

	public void createSimpleDynAssoc(Long profileId, DynAssocDTO newObj,
			Bsession bs) throws Exception {
		// A null DTO is reported like a missing name.
		if (newObj == null || newObj.getName() == null
				|| newObj.getName().length() == 0)
			throw new ObjRequiredException("Attribute group name");
		Bprofile profile = pf_.getProfile(profileId, bs);
		if (profile == null)
			throw new ObjNotFoundException("Profile", profileId);

		// A code set is required for a simple dynamic association.
		if (newObj.getCodeSetId() == null)
			throw new ObjRequiredException("Codeset ID", "DynAssocDTO");

		// The id is cleared so the store creates a new association, and the profile id is forced
		// from the path.
		newObj.setDynAssocId(null);
		newObj.setProfileId(profileId);
		BdynAssoc bObj = new BdynAssoc();
		DtoCopyUtil.copyObj(newObj, bObj, bs);
		// The generated id is written back to the caller's DTO.
		bObj = pf_.storeDynAssoc(bObj, bs);
		newObj.setDynAssocId(bObj.getDynAssocId());
	}

	public void createDynAssocAttrMappings(Long dynAssocId,
			ArrayList<DynAssocAttrMapDTO> dynAssocAttrList, Long controlAttrId,
			Bsession bs) throws Exception {

		// Turns the DTO entries into attribute maps and their code set subsets, stores them under
		// the association, and then makes controlAttrId the only attribute of the profile that
		// carries a dynamic association.
		BdynAssoc bDynAssoc = pf_.getDynAssoc(dynAssocId, bs);
		if (bDynAssoc == null) {
			throw new ObjRequiredException("dynAssocId is not a valid id");
		}

		// Add the bDynAssocAttrMap Attributes
		HashMap<BdynAssocAttrMap, ArrayList<BdynCodeSetSubset>> addbDynAssocAttrMap = new HashMap<BdynAssocAttrMap, ArrayList<BdynCodeSetSubset>>();

		for (int idx = 0; idx < dynAssocAttrList.size(); idx++) {
			DynAssocAttrMapDTO curAssoc = dynAssocAttrList.get(idx);
			curAssoc.setDynAssocAttrMapId(null);

			if (curAssoc.getAttributeId() == null
					|| curAssoc.getDynAssocAttrMapId() == null
					|| curAssoc.getCodeSetDetailCode() == null
					|| curAssoc.getDynAssocId() == null) {

				// Each accepted entry gets its own subset list, and the map from attribute map to
				// subsets is what storeDynAssoc receives.
				ArrayList<BdynCodeSetSubset> bDynCodeSubSetlist = new ArrayList<BdynCodeSetSubset>();
				BdynAssocAttrMap bdynAssocAttrMap = new BdynAssocAttrMap();

				DtoCopyUtil.copyObj(curAssoc, bdynAssocAttrMap, bs);

				Long bDynAssocId = new Long(-1);
				if (idx == 0) {
					bDynAssocId = new Long(-1);
				} else {
					// Temporary negative ids follow list position: index 0 gives -1, index 1 gives
					// -2, index 4 gives -5, so the new rows have distinct placeholder ids.
					bDynAssocId = new Long((idx * -1) - 1);
				}

				bdynAssocAttrMap.setDynAssocAttrMapId(bDynAssocId);

				if (curAssoc.getDynCodeSetSubsetsDTO() != null
						&& !curAssoc.getDynCodeSetSubsetsDTO().isEmpty()) {
					for (DynCodeSetSubsetDTO curCodeSetSubSet : curAssoc
							.getDynCodeSetSubsetsDTO()) {
						BdynCodeSetSubset bCodeSetSubSet = new BdynCodeSetSubset();
						DtoCopyUtil.copyObj(curCodeSetSubSet, bCodeSetSubSet,
								bs);
						bDynCodeSubSetlist.add(bCodeSetSubSet);
					}
				}
				// The key is the BdynAssocAttrMap object, so entries stay separate even when their
				// fields are equal.
				addbDynAssocAttrMap.put(bdynAssocAttrMap, bDynCodeSubSetlist);
			}
		}
		BdynAssoc success = null;
		// Nothing is stored when no entry was built; success then stays null and the attribute
		// reset below is skipped.
		if (!addbDynAssocAttrMap.isEmpty())
			success = pf_.storeDynAssoc(bDynAssoc, addbDynAssocAttrMap, bs);

		if (success != null) {

			// reset the granting attr back.
			ArrayList<BformatAttr> profileAttrs = (ArrayList<BformatAttr>) pf_
					.getFormatAttrList(bDynAssoc.getBprofile().getProfileId(),
							bs);

			// This starts as null, so without a match on controlAttrId no attribute is given the
			// association.
			BformatAttr ctrlAttr = null;
			// Walks every attribute of the owning profile; the cast assumes the facade returns an
			// ArrayList.
			for (BformatAttr bformatAttr : profileAttrs) {
				if (bformatAttr.getFormatAttrId().equals(controlAttrId))
					ctrlAttr = bformatAttr;

				// Any other attribute still carrying an association loses it and is stored at
				// once, one facade call per attribute.
				if (bformatAttr.getBdynAssoc() != null
						&& !bformatAttr.getFormatAttrId().equals(controlAttrId)) {
					bformatAttr.setBdynAssoc(null);
					pf_.storeSimpleFormatAttr(bformatAttr, bs);
				}

			}

			// When no attribute has controlAttrId, nothing receives the association. Otherwise a
			// null store result is reported as an error.
			if (ctrlAttr != null) {
				ctrlAttr.setBdynAssoc(success);
				BformatAttr isStored = pf_.storeSimpleFormatAttr(ctrlAttr, bs);
				if (isStored == null)
					throw new InvalidParamException(
							"error occured with storing control attr");
			}
		}

	}

	public void updateDynAssocAttrMappings(Long dynAssocId,
			ArrayList<DynAssocAttrMapDTO> dynAssocAttrList, Long controlAttrId,
			ArrayList<Long> deletedDynAssocAttrMapList, Bsession bs)
			throws Exception {
		// Works like createDynAssocAttrMappings, but also removes the attribute maps whose ids are
		// listed for deletion, and always calls the store even when nothing is added.
		BdynAssoc bDynAssoc = pf_.getDynAssoc(dynAssocId, bs);
		if (bDynAssoc == null) {
			throw new ObjRequiredException("dynAssocId is not a valid id");
		}

		// Add the bDynAssocAttrMap Attributes
		HashMap<BdynAssocAttrMap, ArrayList<BdynCodeSetSubset>> addbDynAssocAttrMap = new HashMap<BdynAssocAttrMap, ArrayList<BdynCodeSetSubset>>();
		ArrayList<BdynAssocAttrMap> bDeletedDynAssocAttrMapList = new ArrayList<BdynAssocAttrMap>();

		for (int idx = 0; idx < dynAssocAttrList.size(); idx++) {
			DynAssocAttrMapDTO curAssoc = dynAssocAttrList.get(idx);
			curAssoc.setDynAssocAttrMapId(null);

			if (curAssoc.getAttributeId() == null
					|| curAssoc.getDynAssocAttrMapId() == null
					|| curAssoc.getCodeSetDetailCode() == null
					|| curAssoc.getDynAssocId() == null) {

				ArrayList<BdynCodeSetSubset> bDynCodeSubSetlist = new ArrayList<BdynCodeSetSubset>();
				BdynAssocAttrMap bdynAssocAttrMap = new BdynAssocAttrMap();

				DtoCopyUtil.copyObj(curAssoc, bdynAssocAttrMap, bs);

				Long bDynAssocId = new Long(-1);
				if (idx == 0) {
					bDynAssocId = new Long(-1);
				} else {
					bDynAssocId = new Long((idx * -1) - 1);
				}

				bdynAssocAttrMap.setDynAssocAttrMapId(bDynAssocId);

				if (curAssoc.getDynCodeSetSubsetsDTO() != null
						&& !curAssoc.getDynCodeSetSubsetsDTO().isEmpty()) {
					for (DynCodeSetSubsetDTO curCodeSetSubSet : curAssoc
							.getDynCodeSetSubsetsDTO()) {
						BdynCodeSetSubset bCodeSetSubSet = new BdynCodeSetSubset();
						DtoCopyUtil.copyObj(curCodeSetSubSet, bCodeSetSubSet,
								bs);
						bDynCodeSubSetlist.add(bCodeSetSubSet);
					}
				}
				addbDynAssocAttrMap.put(bdynAssocAttrMap, bDynCodeSubSetlist);
			}
		}

		// Deletion ids are matched against the association's current attribute maps; ids not found
		// there are ignored.
		if (deletedDynAssocAttrMapList != null
				&& !deletedDynAssocAttrMapList.isEmpty()) {

			Set<BdynAssocAttrMap> bDynAttrMaps = bDynAssoc
					.getBdynAssocAttrMaps();
			bDeletedDynAssocAttrMapList = new ArrayList<BdynAssocAttrMap>();
			// Compares every stored map with every listed id using Long.equals, so a listed id
			// that is null never matches.
			for (BdynAssocAttrMap bdynAssocAttrMap : bDynAttrMaps) {
				for (int idx = 0; idx < deletedDynAssocAttrMapList.size(); idx++) {

					if (bdynAssocAttrMap.getDynAssocAttrMapId().equals(
							deletedDynAssocAttrMapList.get(idx)))
						bDeletedDynAssocAttrMapList.add(bdynAssocAttrMap);

				}
			}
		}

		// The facade reports a boolean here. Only on success is the control attribute reassigned,
		// and it receives the loaded association object itself.
		boolean success = pf_.storeDynAssoc(bDynAssoc, addbDynAssocAttrMap,
				bDeletedDynAssocAttrMapList, bs);
		if (success) {
			// reset the granting attr back.
			ArrayList<BformatAttr> profileAttrs = (ArrayList<BformatAttr>) pf_
					.getFormatAttrList(bDynAssoc.getBprofile().getProfileId(),
							bs);

			// This starts as null, so the check below fails when no attribute has controlAttrId.
			BformatAttr ctrlAttr = null;
			// Same reset pass as in creation: every other attribute with an association is cleared
			// and stored.
			for (BformatAttr bformatAttr : profileAttrs) {
				if (bformatAttr.getFormatAttrId().equals(controlAttrId))
					ctrlAttr = bformatAttr;

				if (bformatAttr.getBdynAssoc() != null
						&& !bformatAttr.getFormatAttrId().equals(controlAttrId)) {
					bformatAttr.setBdynAssoc(null);
					pf_.storeSimpleFormatAttr(bformatAttr, bs);
				}

			}

			// As in creation, the control attribute is linked only when it was found among the
			// profile's attributes.
			if (ctrlAttr != null) {
				ctrlAttr.setBdynAssoc(bDynAssoc);
				BformatAttr isStored = pf_.storeSimpleFormatAttr(ctrlAttr, bs);
				if (isStored == null)
					throw new InvalidParamException(
							"error occured with storing control attr");
			}
		}

	}

	public void createAttrGroup(Long profileId, Long attrTabId,
			AttrGroupBasicDTO newObj, Bsession bs) throws Exception {
		// A null DTO fails the same way as a blank name.
		if (newObj == null || newObj.getName() == null
				|| newObj.getName().length() == 0)
			throw new ObjRequiredException("Attribute group name");
		Bprofile profile = pf_.getProfile(profileId, bs);
		if (profile == null)
			throw new ObjNotFoundException("Profile", profileId);

		BattrTab attrTab = pf_.getAttrTab(attrTabId, bs);
		if (attrTab == null)
			throw new ObjNotFoundException("Attr tab", attrTabId);

		// The id is cleared so the store creates a new group, and the profile id comes from the
		// path.
		newObj.setAttrGroupId(null);
		newObj.setProfileId(profileId);
		BattrGroup attrGroup = new BattrGroup();
		DtoCopyUtil.copyObj(newObj, attrGroup, bs);
		// The loaded tab object is attached directly; the DTO's own tab fields are not used for
		// linking.
		attrGroup.setBattrTab(attrTab);
		BattrGroup bObj = pf_.storeAttrGroup(attrGroup, bs, false);
		newObj.setAttrGroupId(bObj.getAttrGroupId());
	}

	public void createAttrTab(Long profileId, AttrTabBasicDTO newObj,
			Bsession bs) throws Exception {
		// A null DTO and a blank name raise distinct messages.
		if (newObj == null)
			throw new ObjRequiredException("Attribute Tab");

		if (newObj.getName() == null || newObj.getName().length() == 0)
			throw new ObjRequiredException("Attribute Tab name");
		Bprofile profile = pf_.getProfile(profileId, bs);
		if (profile == null)
			throw new ObjNotFoundException("Profile", profileId);
		newObj.setProfileId(profileId);
		newObj.setAttrTabId(null);

		// Missing sequence numbers default to 1, and user-created tabs are always non-seeded.
		if (newObj.getSequenceNum() == null)
			newObj.setSequenceNum(1L);
		newObj.setSeededInd(0L);

		BattrTab battrTab = new BattrTab();
		DtoCopyUtil.copyObj(newObj, battrTab, bs);
		BattrTab bObj = pf_.storeAttrTab(battrTab, bs, false);
		if (bObj != null) {
			newObj.setAttrTabId(bObj.getAttrTabId());
		}
		return;
	}

	public List<AttrGroupDTO> getAttrGroupList(Long profileId, Long attrTabId,
			Bsession bs) throws Exception {
		// The tab must exist, but the result only holds groups that the profile uses and whose tab
		// id equals attrTabId.
		List<AttrGroupDTO> objList = new ArrayList<AttrGroupDTO>();
		Bprofile profile = pf_.getProfile(profileId, bs);
		if (profile == null)
			throw new ObjNotFoundException("Profile", profileId);

		BattrTab attrTab = pf_.getAttrTab(attrTabId, bs);
		if (attrTab == null)
			throw new ObjNotFoundException("Attr tab", attrTabId);

		// Uses the facade's list of groups used by the profile, so groups of other profiles on a
		// shared tab are not returned.
		List<BattrGroup> bObjList = pf_.getAttrGroupListUsedByProfile(
				profileId, bs);
		if (bObjList == null || bObjList.size() == 0)
			return objList;
		else {
			for (BattrGroup bObj : bObjList) {
				// Groups on other tabs are skipped by comparing primitive id values.
				if (bObj.getBattrTab().getAttrTabId().longValue() != attrTabId
						.longValue())
					continue;
				AttrGroupDTO obj = ObjCopyUtil.copyObj(bObj);
				objList.add(obj);
			}
			return objList;
		}
	}

	public List<String> getProfileDependencyList(Long profileId, Bsession bs)
			throws Exception {
		// The profile is checked first so an unknown id raises not-found rather than an empty
		// list.
		Bprofile oldObj = pf_.getProfile(profileId, false, bs);
		if (oldObj == null)
			throw new ObjNotFoundException("Profile", profileId);
		return pf_.getProfileDependencyList(profileId, bs);
	}

	public List<AttrTabDTO> getUserActiveAttrTabList(Long profileId,
			Bsession bs) throws Exception {
		// Unlike getAttrTabList, this returns null, not an empty list, when the user has no active
		// tabs.
		Bprofile oldObj = pf_.getProfile(profileId, false, bs);
		if (oldObj == null)
			throw new ObjNotFoundException("Profile", profileId);
		List<BattrTab> bObjList = af_.getUserActiveTabList(profileId, bs);
		List<AttrTabDTO> objList = null;
		if (bObjList == null || bObjList.size() == 0)
			return objList;
		else {
			objList = new ArrayList<AttrTabDTO>();
			for (BattrTab bObj : bObjList) {
				AttrTabDTO obj = ObjCopyUtil.copyObj(bObj, false);
				objList.add(obj);
			}
			return objList;
		}
	}

	public List<AssocGroupDTO> getAssocListByProfileId(Long profileId,
			Bsession bs) throws Exception {
		// A profile id returns that profile's association groups; a null id returns all
		// association groups. A null facade result gives an empty list in both cases.
		List<AssocGroupDTO> objList = new ArrayList<AssocGroupDTO>();

		List<BassocGroup> bObjList = new ArrayList<BassocGroup>();

		// The cached list for this profile is removed first, so the facade reads it fresh.
		if (profileId != null) {
			DataCacheManager.removeAssocGroupList(profileId);
			bObjList = pf_.getAssocGroupList(profileId, bs);
			if (bObjList == null)
				return objList;
			else {
				for (BassocGroup bObj : bObjList) {
					AssocGroupDTO obj = ObjCopyUtil.copyObj(bObj);
					objList.add(obj);
				}
				return objList;
			}
		}

		else {
			// The list of all groups is read without clearing any cache.
			bObjList = pf_.getAssocGroupList(bs);
			if (bObjList == null)
				return objList;
			else {
				for (BassocGroup bObj : bObjList) {
					AssocGroupDTO obj = ObjCopyUtil.copyObj(bObj);
					objList.add(obj);
				}
				return objList;
			}
		}
	}

	public void createAssocGroup(AssocGroupDTO newObj, Bsession bs)
			throws Exception {
		// No name check is made here; the DTO is copied as it is.
		BassocGroup storeObj = new BassocGroup();
		DtoCopyUtil.copyObj(newObj, storeObj, bs);
		// Groups created through this call are never seeded, so they stay editable and deletable.
		storeObj.setSeededInd(0L);
		BassocGroup bObj = pf_.storeAssocGroup(storeObj, bs);
		newObj.setAssocGroupId(bObj.getAssocGroupId());
	}

	public void deleteAssocGroupByID(long assocGroupId, Bsession bs)
			throws Exception {
		// The primitive id is boxed before lookup; a missing group is reported with the same id.
		BassocGroup bObj = pf_.getAssocGroup(new Long(assocGroupId), bs);

		if (bObj == null) {
			throw new ObjNotFoundException("Association group",
					Long.valueOf(assocGroupId));
		}

		// Seeded groups, indicator 1, cannot be deleted; null or any other value is allowed.
		if (bObj.getSeededInd() != null && bObj.getSeededInd() == 1) {
			throw new InvalidParamException("Association group " + bObj.getName() + " is a seeded group and cannot be modified.");
		}

		ArrayList<String> successList = (ArrayList<String>) pf_
				.deleteAssocGroup(bObj, bs);
	}

	public void upadateAssocGroup(AssocGroupDTO newObj, Bsession bs)
			throws Exception {

		// Only a null id is rejected here; other ids go to the lookup below.
		if (newObj.getAssocGroupId() == null)
			throw new InvalidParamException(
					"new association group should not be null or less than 0 ");

		BassocGroup bObj = pf_.getAssocGroup(newObj.getAssocGroupId(), bs);

		if (bObj == null) {
			throw new ObjNotFoundException("Association group",
					newObj.getAssocGroupId());
		}
		
		if (bObj.getSeededInd() != null && bObj.getSeededInd() == 1) {
			throw new InvalidParamException("Association group " + bObj.getName() + " is a seeded group and cannot be modified.");
		}
		
		// The DTO is copied onto the loaded object, so fields the copy does not set keep their
		// stored values.
		DtoCopyUtil.copyObj(newObj, bObj, bs);

		pf_.storeAssocGroup(bObj, bs);

	}

	public boolean deleteDynAssocGroup(long assoCGroupId, long profileId,
			Bsession bs) throws Exception {

		boolean isDeleted = false;
		// The profile itself is not loaded; ownership comes from the association's own profile
		// reference.
		BdynAssoc oldObj = pf_.getDynAssoc(new Long(assoCGroupId), bs);

		if (oldObj == null) {
			throw new InvalidParamException(
					"association group id does not exist");
		}

		// getProfileId returns a Long, which is unboxed and compared with the primitive argument
		// by value.
		if (oldObj.getBprofile().getProfileId() != profileId) {
			throw new InvalidParamException(
					"association group does not belong to profile id: "
							+ profileId);
		}

		// A false result from the facade becomes an exception, so a normal return always yields
		// true.
		isDeleted = pf_.deleteDynAssoc(new Long(assoCGroupId), bs);
		if (!isDeleted) {
			throw new InvalidParamException("unable to delete");
		}

		return isDeleted;
	}

	public void updateDynAssocGroup(long dynAssocId, DynAssocDTO newObj, Bsession bs) throws Exception {

		// No profile check is made here; only the association must exist.
		BdynAssoc bObj = pf_.getDynAssoc(dynAssocId, bs);
		if (bObj == null) {
			throw new InvalidParamException("association group id does not exist");
		}
		// The path id is placed on the DTO before copying, so the copy keeps the loaded object's
		// id.
		newObj.setDynAssocId(dynAssocId);
		DtoCopyUtil.copyObj(newObj, bObj, bs);
		bObj = pf_.storeDynAssoc(bObj, bs);
		if (bObj == null) {
			throw new InvalidParamException("error in storing");
		}

	}

	public DynAssocDTO getDynAssocById(Long dynAssocId, Long profileId, Bsession bs) throws Exception {
		DynAssocDTO rtnObj = null;
		// A missing association gives null rather than an exception; profileId is not used in the
		// lookup.
		BdynAssoc bObj = pf_.getDynAssoc(dynAssocId, bs);
		if (bObj != null) {
			// access the owning profile before copying
			bObj.getBprofile().getProfileId();
			rtnObj = ObjCopyUtil.copyObj(bObj, true);
		}

		return rtnObj;
	}

	public AssocGroupDTO getAssocGroupByName(String assocGroupName, Bsession bs) throws Exception {
		BassocGroup bObj = pf_.getAssocGroup(assocGroupName, bs);
		List<AssocGroupDTO> objList = new ArrayList<AssocGroupDTO>();
		AssocGroupDTO rtnObj = ObjCopyUtil.copyObj(bObj);
		objList.add(rtnObj);
		return rtnObj;
	}

	public AssocGroupDTO getAssocGroupById(Long groupId, Bsession bs) throws Exception {
		BassocGroup bObj = pf_.getAssocGroup(groupId, bs);
		List<AssocGroupDTO> objList = new ArrayList<AssocGroupDTO>();
		AssocGroupDTO rtnObj = ObjCopyUtil.copyObj(bObj);
		objList.add(rtnObj);
		return rtnObj;
	}

	public void createAttribute(Long profileId, AttributeDTO newObj, Bsession bs) throws Exception {
		// Creates one attribute on the profile with a fresh Battr. Validation runs with empty
		// sets, so it only checks this DTO against itself and the stored attribute it names.
		if (newObj == null) {
			throw new ObjRequiredException("Attribute");
		}
		Bprofile profile = pf_.getProfile(profileId, bs);
		if (profile == null) {
			throw new ObjNotFoundException("Profile", profileId);
		}

		// May fill the id, sequence number and restricted name on the DTO; a non-negative id must
		// already name a stored format attribute.
		validateAttributeDTO(newObj, new HashSet<Long>(), new HashSet<String>(), bs);

		BformatAttr bObj = new BformatAttr();
		DtoCopyUtil.copyObj(newObj, bObj, bs);
		// The id is cleared after the copy so the facade stores a new format attribute, whatever
		// id validation left on the DTO.
		bObj.setFormatAttrId(null);

		// The new attribute always gets its own new Battr.
		Battr bAttr = addNewBAttr(bObj, false);
		bObj.setBattr(bAttr);

		// The facade stores the attribute with its property values from the DTO map; the id it
		// assigns is then copied back to the DTO.
		pf_.storeNewOrUpdateProfileFormatAttr(profile, bObj, newObj.getPropertyMap(), bs);

		if (bObj != null) {
			newObj.setAttributeId(bObj.getFormatAttrId());
		}

	}

	// check duplicate format attribute name
	private boolean checkForDuplicateFormatAttrName(HashMap<Long, BformatAttr> formatAttrMap, Long formatAttrId,
			String name, boolean restricted, Bsession bs) {
		// Returns true when the name is free. A null id or name returns true at once without any
		// search.
		boolean result = true;
		// The attribute with the same id is skipped, so an attribute never collides with itself.
		if (formatAttrId == null || name == null) {
			return result;
		}
		Iterator<Long> iter = formatAttrMap.keySet().iterator();
		while (iter.hasNext()) {
			Long key = iter.next();
			if (key != null && !key.equals(formatAttrId)) {
				BformatAttr formatAttr = formatAttrMap.get(key);
				// In restricted mode only restricted names are compared; otherwise the plain name
				// and the name in the session language are both compared.
				if (restricted) {
					if (formatAttr.getRestrictedName() != null && formatAttr.getRestrictedName().equals(name)) {
						result = false;
						break;
					}
				} else {
					if ((formatAttr.getName() != null && formatAttr.getName().equals(name))
							|| (formatAttr.getName(bs.getLanguage()) != null
									&& formatAttr.getName(bs.getLanguage()).equals(name))) {

						result = false;
						break;
					}
				}
			}
		}
		return result;
	}

	public void updateAttribute(Long profileId, Long attrId, AttributeDTO newObj, Bsession bs) throws Exception {
		// The DTO is validated before the attribute is loaded, so a bad body is reported even for
		// an unknown attribute id.
		if (newObj == null) {
			throw new ObjRequiredException("Attribute");
		}
		Bprofile profile = pf_.getProfile(profileId, bs);
		if (profile == null) {
			throw new ObjNotFoundException("Profile", profileId);
		}

		validateAttributeDTO(newObj, new HashSet<Long>(), new HashSet<String>(), bs);

		// Loaded by id through the format attribute manager, then checked against the path
		// profile.
		BformatAttr bObj = fmtAttrManager.getFormatAttrObj(attrId);
		if (bObj == null) {
			throw new ObjNotFoundException("Attribute", attrId);
		}
		// An attribute with no profile, or another profile, is reported as not found under this
		// profile.
		if (bObj.getBprofile() == null || bObj.getBprofile().getProfileId().longValue() != profileId.longValue()) {
			throw new ObjNotFoundException("Attribute", attrId, "Profile", profileId);
		}
		// The body is copied onto the loaded attribute, so fields it does not set keep their
		// stored values.
		DtoCopyUtil.copyObj(newObj, bObj, bs);

		bObj.setFormatAttrId(attrId);

		pf_.storeNewOrUpdateProfileFormatAttr(profile, bObj, newObj.getPropertyMap(), bs);

		if (bObj != null) {
			newObj.setAttributeId(bObj.getFormatAttrId());
		}
	}

	private void validateAttributeDTO(AttributeDTO newDto, HashSet<Long> formatAttrIdSet,
			HashSet<String> restrictedNameSet, Bsession bs) throws Exception {
		// Checks one attribute DTO and fills defaults on it. The checks run in order: name, id,
		// data type and size, valid type, restricted name, repeatable and association rules.
		if (newDto.getName() == null || newDto.getName().length() == 0) {
			throw new ObjRequiredException("Attribute name");
		}
		// Missing ids get a generated id, which then goes through the checks below like a client
		// id.
		if (newDto.getAttributeId() == null)
			newDto.setAttributeId(EpimRestUtil.generateUniqueId());

		// Missing sequence numbers become 0.
		if (newDto.getSequenceNum() == null)
			newDto.setSequenceNum((long) 0.0);
		// A non-negative id must be unused within this request and must name a stored format
		// attribute. The set is read here but filled by the caller.
		if (newDto.getAttributeId() >= 0) {
			if (formatAttrIdSet.contains(newDto.getAttributeId())) {
				throw new InvalidParamException("Attribute ID " + newDto.getAttributeId() + " is used more than once");
			}
			BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(newDto.getAttributeId());
			if (formatAttr == null) {
				throw new ObjNotFoundException("Attribute", newDto.getAttributeId());
			}
		}
		// VARCHAR needs a size above 0. CURRENCY and DECIMAL need non-zero precision and scale
		// with precision at least scale: 10 and 2 passes, 2 and 10 fails, 10 and 0 fails. These
		// type names are compared ignoring case.
		if (newDto.getDataType() == null || newDto.getDataType().length() == 0) {
			throw new ObjRequiredException("Data type", "Attribute", newDto.getName());
		} else if ("VARCHAR".equalsIgnoreCase(newDto.getDataType())
				&& (newDto.getAttributeSize() == null || newDto.getAttributeSize().intValue() <= 0)) {
			throw new InvalidParamException("Attribute size is invalid in Attribute '" + newDto.getName() + "'");
		} else if (("CURRENCY".equalsIgnoreCase(newDto.getDataType())
				|| "DECIMAL".equalsIgnoreCase(newDto.getDataType()))
				&& ((newDto.getAttributePrecision().longValue() == 0l)
				|| (newDto.getAttributeScale().longValue() == 0l)
				|| (newDto.getAttributePrecision() < newDto.getAttributeScale()))) {
			throw new InvalidParamException(MessageHelper.formatMessage(
					envMgr.getMessageByLocale("error.profile.attr.scale.invalidAttr", bs),
					newDto.getName().toUpperCase(), newDto.getDataType()));
		} else {
			// Reached by every DTO that passed the checks above. Membership in the valid type set
			// is an exact-case lookup, unlike the comparisons above.
			HashSet<String> validAttrDataTypeSet = EPIMConstants.getValidAttrDataTypeSet();
			if (!validAttrDataTypeSet.contains(newDto.getDataType())) {
				throw new InvalidParamException(
						"Data type '" + newDto.getDataType() + "' is invalid in Attribute '" + newDto.getName() + "'");
			}
			// A blank restricted name is derived from the attribute name by StringUtils.
			if (newDto.getRestrictedName() == null || newDto.getRestrictedName().trim().length() == 0) {
				newDto.setRestrictedName(StringUtils.getRestrictedFormatAttrName(newDto.getName()));
			}
			if (newDto.getRestrictedName() == null || newDto.getRestrictedName().trim().length() == 0) {
				newDto.setRestrictedName(StringUtils.getRestrictedFormatAttrName(newDto.getName()));
			}
			// The name is recorded before its format is checked, so an invalid name still occupies
			// its place in the set until the exception ends the request.
			if (restrictedNameSet.contains(newDto.getRestrictedName())) {
				throw new InvalidParamException(
						envMgr.getMessageByLocale("error.profile.attr.duplicate.restricted.name",
								bs));
			}
			restrictedNameSet.add(newDto.getRestrictedName());
			// Restricted name rules come from StringUtils; a failure uses a localized message.
			if (!StringUtils.formatAttrRestrictedNameIsValid(newDto.getRestrictedName())) {
				throw new InvalidParamException(
						envMgr.getMessageByLocale("error.profile.attr.invalid.restricted.name",
								bs));
			}

			// A repeatable attribute cannot be indexed, and an attribute in a non-zero association
			// group must be repeatable.
			if (newDto.getRepeatableInd() != null && newDto.getRepeatableInd().longValue() == 1
					&& newDto.getIndexedInd() != null && newDto.getIndexedInd()) {
				throw new InvalidParamException(
						"Attribute '" + newDto.getName() + "' is a repetable attibute and can't be indexed.");
			} else if (newDto.getAssocGroupId() != null && newDto.getAssocGroupId().intValue() != 0
					&& (newDto.getRepeatableInd() == null || newDto.getRepeatableInd().longValue() == 0)) {
				throw new InvalidParamException("Attribute '" + newDto.getName()
						+ "' has to be a repetable attibute because it is in an association group.");
			}

		}
	}

	public List<AttributeDTO> getAttributeList(Long profileId, Bsession bs) throws Exception {
		// Returns null, not an empty list, when the manager has no attribute map for the profile.
		// Order follows the map's values.
		List<AttributeDTO> objList = new ArrayList<AttributeDTO>();

		Bprofile profile = pf_.getProfile(profileId, bs);
		if (profile == null) {
			throw new ObjNotFoundException("Profile", profileId);
		}

		// The map comes from the format attribute manager rather than from the profile loaded
		// above.
		HashMap<Long, BformatAttr> attrHash = fmtAttrManager.getFormatAttrIdMap(profileId);
		if (attrHash == null) {
			return null;
		}
		for (BformatAttr bObj : attrHash.values()) {
			AttributeDTO obj = ObjCopyUtil.copyObj(bObj);
			objList.add(obj);
		}
		return objList;
	}

	public List<AttributeDTO> getAttributeListWithSecurityOwner(Long profileId, Bsession bs) throws Exception {
		// Keeps only attributes whose code set has its owner-use indicator set to 1; attributes
		// without a code set are left out.
		List<AttributeDTO> objList = new ArrayList<AttributeDTO>();
		Bprofile profile = pf_.getProfile(profileId, bs);
		if (profile == null) {
			throw new ObjNotFoundException("Profile", profileId);
		}
		HashMap<Long, BformatAttr> attrHash = fmtAttrManager.getFormatAttrIdMap(profileId);
		if (attrHash == null) {
			return null;
		}
		for (BformatAttr bObj : attrHash.values()) {
			if (bObj.getBcodeSet() != null && bObj.getBcodeSet().getOwnerUseInd() != null
					&& bObj.getBcodeSet().getOwnerUseInd().longValue() == 1) {
				AttributeDTO obj = ObjCopyUtil.copyObj(bObj);
				objList.add(obj);
			}
		}
		return objList;
	}

	public AttributeDTO getAttributeById(Long profileId, Long attrId, boolean detail, Bsession bs) throws Exception {
		// Detail adds the attribute's property values as a name-to-value map, but only when the
		// profile defines at least one property.
		Bprofile profile = pf_.getProfile(profileId, bs);
		if (profile == null) {
			throw new ObjNotFoundException("Profile", profileId);
		}
		BformatAttr bObj = fmtAttrManager.getFormatAttrObj(attrId);
		if (bObj == null) {
			throw new ObjNotFoundException("Attribute", attrId);
		}
		if (bObj.getBprofile() == null || bObj.getBprofile().getProfileId().longValue() != profileId.longValue()) {
			throw new ObjNotFoundException("Attribute", attrId, "Profile", profileId);
		}
		AttributeDTO obj = ObjCopyUtil.copyObj(bObj);
		// The property definitions are used only to decide whether values are read; the values are
		// read directly for this attribute id.
		if (detail) {
			List<Bproperty> propList = propf_.getPropertyList("Bprofile", profileId, bs);
			HashMap<String, String> valueMap = new HashMap<String, String>();
			if (propList.size() > 0) {
				HashMap<Long, BpropertyValue> propValMap = new HashMap<Long, BpropertyValue>();
				// Values are keyed by property id, so a second value for the same property
				// replaces the first before conversion.
				List<BpropertyValue> formatAttrPropertyValueList = PropertyFacade.getInstance()
						.getPropertyValueList("BformatAttr", attrId, bs);
				if (formatAttrPropertyValueList != null && formatAttrPropertyValueList.size() > 0) {
					for (BpropertyValue propVal : formatAttrPropertyValueList) {
						propValMap.put(propVal.getBproperty().getPropertyId(), propVal);
					}
				}
				// copyObj turns the values into a string map, which replaces any property map the
				// DTO copy produced.
				valueMap = ObjCopyUtil.copyObj(propValMap.values());
				obj.setPropertyMap(valueMap);

			}
		}

		return obj;
	}

	public CustomReturnObject deleteAttribute(Long profileId, Long attrId, WrapperDTO wrapper, Bsession bs)
			throws Exception {
		// Profile, attribute and ownership checks match getAttributeById.
		Bprofile profile = pf_.getProfile(profileId, bs);
		if (profile == null) {
			throw new ObjNotFoundException("Profile", profileId);
		}
		BformatAttr bObj = fmtAttrManager.getFormatAttrObj(attrId);
		if (bObj == null) {
			throw new ObjNotFoundException("Attribute", attrId);
		}
		if (bObj.getBprofile() == null || bObj.getBprofile().getProfileId().longValue() != profileId.longValue()) {
			throw new ObjNotFoundException("Attribute", attrId, "Profile", profileId);
		}

		// The loaded profile object is attached before deletion; the facade's return object is
		// passed back as it is.
		bObj.setBprofile(profile);
		return pf_.deleteProfileFormatAttr(bObj, true, bs);
	}

	public CustomReturnObject finalizeProfile(Long profileId, Bsession bs) throws Exception {
		// Returns null when the manager has no attributes for the profile; otherwise returns the
		// facade's result from defining jobs for changed attributes.
		Bprofile profile = pf_.getProfile(profileId, bs);
		if (profile == null) {
			throw new ObjNotFoundException("Profile", profileId);
		}
		HashMap<Long, BformatAttr> attrHash = fmtAttrManager.getFormatAttrIdMap(profileId);
		if (attrHash == null) {
			return null;
		}
		for (BformatAttr bObj : attrHash.values()) {
			// key attributes are currently not checked here
			if (bObj.getPkeySeqNum() != null && bObj.getPkeySeqNum().longValue() != 0) {

			}
		}
		// The loop above has no effect on this call, which receives only the profile and session.
		return pf_.defineJobsForChangedProfileAttributes(profile, bs);
	}

	@SuppressWarnings("rawtypes")
	public void createProfileRule(Long profileId, RuleDTO newObj, Bsession bs) throws Exception {
		// Creates an attribute rule on the profile. Condition and mapping object ids must be
		// format attribute ids of the profile, and rule properties get temporary negative ids.
		if (newObj == null) {
			throw new ObjRequiredException("Rule");
		}
		if (newObj.getName() == null || newObj.getName().length() == 0) {
			throw new ObjRequiredException("Rule name");
		}
		Bprofile profile = pf_.getProfile(profileId, bs);
		if (profile == null) {
			throw new ObjNotFoundException("Profile", profileId);
		}
		// The null second argument selects the manager overload, whose keys serve as the set of
		// valid attribute ids.
		HashMap<Long, BformatAttr> formatAttrIdMap = fmtAttrManager.getFormatAttrIdMap(profileId, (Long) null);

		Brule rule = new Brule();
		// Copied with the BformatAttr tag; the mapping type is then fixed and the id cleared so
		// the store creates a new rule.
		DtoCopyUtil.copyObj(newObj, rule, "BformatAttr");
		rule.setMappingType("BformatAttr");
		rule.setRuleId(null);

		CustomRuleObject customRuleObj = new CustomRuleObject();
		customRuleObj.setBrule(rule);

		// Each condition's object id must be an attribute of the profile. Valid conditions get id
		// -1 and object type BformatAttr, so they are stored as new rows.
		if (rule.getBconditions() != null) {
			Iterator iterator = rule.getBconditions().iterator();
			while (iterator.hasNext()) {

				Bcondition condition = (Bcondition) iterator.next();
				if (!formatAttrIdMap.keySet().contains(condition.getObjectId())) {
					throw new InvalidParamException("Object ID " + condition.getObjectId()
							+ "in rule condition for rule '" + rule.getName() + "' is not a valid Attribute ID");
				}
				condition.setConditionId(-1l);
				condition.setObjectType("BformatAttr");
			}
			customRuleObj.setRuleConditionList(new ArrayList<Bcondition>(rule.getBconditions()));
		}

		if (newObj.getPropertyList() != null && newObj.getPropertyList().size() > 0) {
			// new properties get temporary negative ids
			int id = -1;
			ArrayList<Bproperty> propertyList = new ArrayList<Bproperty>();
			Iterator iterator = newObj.getPropertyList().iterator();
			while (iterator.hasNext()) {
				PropertyDTO prop = (PropertyDTO) iterator.next();
				Bproperty bProp = new Bproperty();
				DtoCopyUtil.copyObj(prop, bProp, "Brule", bs);
				// Ids count down from -1 in list order: three properties get -1, -2 and -3.
				bProp.setPropertyId((long) id--);
				propertyList.add(bProp);
			}
			customRuleObj.setRulePropertyList(propertyList);
		}
		// Mapping object ids must also be attributes of the profile; unlike conditions, mapping
		// ids are left as sent.
		if (rule.getBruleMappings() != null) {
			Iterator iterator = rule.getBruleMappings().iterator();
			while (iterator.hasNext()) {
				BruleMapping mapping = (BruleMapping) iterator.next();
				if (!formatAttrIdMap.keySet().contains(mapping.getObjectId())) {
					throw new ObjNotFoundException("Attribute", mapping.getObjectId(), "rule attribute mapping");
				}
			}
			customRuleObj.setRuleFmtAttrMappingList(new ArrayList<BruleMapping>(rule.getBruleMappings()));
		}
		// The facade assigns the rule id on the Brule held by customRuleObj, which is then copied
		// back to the DTO.
		pf_.addorUpdateProfileFormatAttrRule(profile, customRuleObj, bs);

		newObj.setRuleId(customRuleObj.getBrule().getRuleId());
	}

    /**
     * Updates a rule for profile
     *
     * @param profileId long id for profile, used to find rule
     * @param ruleId id of rule to update
     * @param newObj updated rule object
     * @param bs current session
     *
     * @throws Exception error
     */
    public void updateRule( Long profileId, Long ruleId, RuleDTO newObj, Bsession bs) throws Exception {
        // The rule must exist and be an attribute rule, mapping type BformatAttr in any case.
        // Conditions and properties are then rebuilt as new rows, as in createProfileRule.
        if (newObj == null)
            throw new ObjRequiredException("Rule");

        // check if we have a valid name
        if (newObj.getName() == null || newObj.getName().length() == 0)
            throw new ObjRequiredException("Rule name");

        // get profile object
        Bprofile profile = pf_.getProfile(profileId, bs);

        if (profile == null)
            throw new ObjNotFoundException("Profile", profileId);

        // try to search for existing rule using the rule id
        Brule rule = rulef_.getRule(ruleId, bs);

        if (rule == null)
            throw new ObjNotFoundException ("Rule", ruleId);

        // check if we have a profile type mapping
        if (!"BformatAttr".equalsIgnoreCase(rule.getMappingType()))
            throw new ObjNotFoundException ("Rule", ruleId, "Profile", profileId);

        // Same source of valid attribute ids as in createProfileRule.
        HashMap<Long, BformatAttr> formatAttrIdMap = fmtAttrManager.getFormatAttrIdMap(profileId, (Long) null);

        // The body is copied onto the loaded rule; the id is then forced back to the path value so
        // the copy cannot change it.
        DtoCopyUtil.copyObj(newObj, rule, "BformatAttr");

        rule.setMappingType("BformatAttr");

        // pre-pare to call data access
        rule.setRuleId(ruleId);

        // store in custom rule object
        CustomRuleObject customRuleObj = new CustomRuleObject ();
        customRuleObj.setBrule(rule);

        // validate the attribute ids of the conditions and mark them as new
        if (rule.getBconditions() != null) {
            for (Bcondition condition : rule.getBconditions()) {
                // check if attribute id is valid
                if (!formatAttrIdMap.keySet().contains(condition.getObjectId()))
                    throw new InvalidParamException ("Object ID " + condition.getObjectId() +
                                " in rule condition for rule '" + rule.getName() + "' is not a valid Attribute ID");

                // Each condition is marked new, so the facade writes the conditions again rather
                // than updating existing rows.
                condition.setConditionId(-1L);
                condition.setObjectType("BformatAttr");
            }

            customRuleObj.setRuleConditionList (new ArrayList(rule.getBconditions()));
        }

        // convert the DTO properties into new properties with temporary negative ids
        if (newObj.getPropertyList() != null && newObj.getPropertyList().size() > 0) {
            // Rule properties get temporary negative ids counting down from -1, as in rule
            // creation.
            int id = -1;
            ArrayList<Bproperty> propertyList = new ArrayList<Bproperty>();

            for (PropertyDTO prop : newObj.getPropertyList()){
                Bproperty bProp = new Bproperty();
                DtoCopyUtil.copyObj(prop, bProp,  "Brule", bs);
                bProp.setPropertyId((long)id--) ;

                propertyList.add(bProp);
            }

            customRuleObj.setRulePropertyList(propertyList);
        }

        // check that every rule mapping refers to an attribute of the profile
        if (rule.getBruleMappings() != null) {
            for (BruleMapping mapping : rule.getBruleMappings()) {
                // Mapping object ids must be attributes of the profile; one unknown id aborts
                // before the store.
                if (!formatAttrIdMap.keySet().contains(mapping.getObjectId()))
                    throw new ObjNotFoundException("Attribute", mapping.getObjectId(), "rule attribute mapping");
            }

            customRuleObj.setRuleFmtAttrMappingList (new ArrayList(rule.getBruleMappings()));

            // add a rule to profile
            pf_.addorUpdateProfileFormatAttrRule(profile, customRuleObj, bs);
        }
        else
            // add a rule to profile
            pf_.addorUpdateProfileFormatAttrRule(profile, customRuleObj, bs);

        // Also need to find and copy genereated ids back to the rule DTO object
        // ID is also updated by DAO call, so just use it directly
        newObj.setRuleId(customRuleObj.getBrule().getRuleId());
    }

    /**
     * Deletes a rule from profile
     *
     * @param profileId long id for profile, used to find rule
     * @param ruleId id of rule to delete
     * @param bs current session
     *
     * @throws Exception error
     */
    public void deleteRule( Long profileId, Long ruleId, Bsession bs) throws Exception {
        // get profile object
        Bprofile profile = pf_.getProfile(profileId, bs);

        // Only existence and mapping type are checked; the facade receives the profile and the
        // rule id.
        if (profile == null)
            throw new ObjNotFoundException("Profile", profileId);

        // try to search for existing rule using the rule id
        Brule bObj = rulef_.getRule(ruleId, bs);

        // A rule that is not an attribute rule is reported as not found under the profile.
        if (bObj == null)
            throw new ObjNotFoundException ("Rule", ruleId);

        // check if we have a profile type mapping
        if (!"BformatAttr".equalsIgnoreCase(bObj.getMappingType()))
            throw new ObjNotFoundException ("Rule", ruleId, "Profile", profileId);

        // remove a rule from profile
        pf_.deleteRule(profile, ruleId, bs);

    }

    /**
     * Finds and returns a rule under a profile
     *
     * @param profileId id of profile to return
     * @param ruleId id of rule to return
     * @param detail whether to include details
     * @param bs current session
     *
     * @return RuleDTO object found
     * @throws Exception error
     */
    public RuleDTO getProfileRuleById(Long profileId, Long ruleId, boolean detail, Bsession bs) throws Exception {
        // select profile first
        Bprofile profile = pf_.getProfile(profileId, bs);

        // The facade lookup is scoped to the profile, and the rule must also be an attribute rule.
        if (profile == null)
            throw new ObjNotFoundException("Profile", profileId);

        // try to search for existing rule using the rule id
        Brule bObj = rulef_.getRuleForProfile(ruleId, profileId, detail, bs);

        if (bObj == null)
            throw new ObjNotFoundException ("Rule", ruleId, "Profile", profileId);

         // check if we have a rule for profile format attribute type mapping
        if (!"BformatAttr".equalsIgnoreCase(bObj.getMappingType()))
            throw new ObjNotFoundException ("Rule", ruleId, "Profile", profileId);

        // copy to DTO object
        return ObjCopyUtil.copyObj(bObj, detail);
    }

    /**
     * Finds and returns a profile property given its profile id and property name
     *
     * @param profileId profile id, used to find property
     * @param propertyName unique property name to return
     * @param bs session
     *
     * @return PropertyDTO object found
     * @throws Exception when error occurs
     */
    public PropertyDTO getProfilePropertyByName(Long profileId, String propertyName, Bsession bs) throws Exception {

        // Looks up a property definition by name among the profile's properties.
        Bprofile profile = pf_.getProfile(profileId, bs);

        if (profile == null)
            throw new ObjNotFoundException("Profile", profileId);

        Bproperty bObj;

        // The property is matched by name, object type Bprofile and the profile id.
        bObj = propf_.getProperty(
                    propertyName,
                    "Bprofile",
                    profileId,
                    bs);

        if (bObj == null)
            throw new ObjNotFoundException ("Property", propertyName, "Bprofile", profileId);

        // copy to DTO object
        return ObjCopyUtil.copyObj(bObj);
    }

   /**
    * Creates a profile property
    *
    * @param profileId id of profile
    * @param newObj new object to be added
    * @param bs session
    *
    * @throws Exception when bad things happen
    */
   public void createProfileProperty(Long profileId, PropertyDTO newObj, Bsession bs) throws Exception {
        // Creates a property definition owned by the profile.
        if (newObj == null)
            throw new ObjRequiredException("Property");

        // check if we have a valid name
        if (newObj.getName() == null || newObj.getName().length() == 0)
            throw new ObjRequiredException("PropertyDTO name");

        // find profile
        Bprofile profile = pf_.getProfile(profileId, bs);

        if (profile == null)
            throw new ObjNotFoundException("Profile", profileId);

        Bproperty bObj = new Bproperty();

        // The id is cleared and owner type and id forced after the copy, so the body cannot choose
        // them.
        DtoCopyUtil.copyObj(newObj, bObj, "Bprofile", bs);
        bObj.setPropertyId(null);
        bObj.setObjectType("Bprofile");
        bObj.setObjectId(profileId);

        // The null old name marks the call as a create.
        pf_.storeProfileProperty(profile,null, bObj, bs);
    }

    /**
     * Updates a profile property
     *
     * @param profileId id of profile
     * @param propertyName name of property
     * @param newObj updated property object
     * @param bs session
     *
     * @throws Exception when bad things happen
     */
    public void updateProfileProperty(Long profileId, String propertyName, PropertyDTO newObj, Bsession bs) throws Exception {
        // The property must already exist under the name given in the path.
        if (newObj == null)
            throw new ObjRequiredException("Property");

        if (newObj.getName() == null || newObj.getName().length() == 0)
            throw new ObjRequiredException("PropertyDTO name");

        Bprofile profile = pf_.getProfile(profileId, bs);

        if (profile == null)
            throw new ObjNotFoundException("Profile", profileId);

        Bproperty bObj = propf_.getProperty(
                    propertyName,
                    "Bprofile",
                    profileId,
                    bs);

        if (bObj == null)
            throw new ObjNotFoundException ("Property", propertyName, "Bprofile", profileId);

        // The stored id is put on the DTO before copying, so the copy keeps the property's
        // identity.
        newObj.setPropertyId(bObj.getPropertyId());

        DtoCopyUtil.copyObj(newObj, bObj, "Bprofile", bs);
        bObj.setObjectType("Bprofile");
        bObj.setObjectId(profileId);

        // The path name goes to the facade as the current name, while bObj carries the name from
        // the body.
        pf_.storeProfileProperty(profile, propertyName, bObj, bs);
    }

    /**
     * Deletes a profile property
     *
     * @param profileId id of profile
     * @param propertyName name of property
     * @param bs session
     *
     * @throws Exception when bad things happen
     */
    public void deleteProfileProperty(Long profileId, String propertyName, Bsession bs) throws Exception {
        // The property is looked up only to give a not-found error; the facade deletes by name.
        Bprofile profile = pf_.getProfile(profileId, bs);

        if (profile == null)
            throw new ObjNotFoundException("Profile", profileId);

        Bproperty bObj = propf_.getProperty(
                    propertyName,
                    "Bprofile",
                    profileId,
                    bs);

        if (bObj == null)
            throw new ObjNotFoundException ("Property", propertyName, "Bprofile", profileId);

        // The facade receives the profile and the property name, not the loaded property object.
        pf_.deleteProfileProperty(profile, propertyName, bs);
    }

    /**
     * Order profile attribute list (re-arrange sequence number)
     *
     * @param profileId id of profile
     * @param attrIdList list if all attributes for the profile in new order
     * @param bs session
     *
     * @throws Exception when invalid Id or find error occurs
     */
    public void orderAttributeList( Long profileId, ArrayList<Long> attrIdList, Bsession bs ) throws Exception {
        // Assigns sequence numbers in list order, starting at 0, to attributes that must all
        // belong to the profile.
        Bprofile profile = pf_.getProfile(profileId, bs);

        if (profile == null)
            throw new ObjNotFoundException("Profile", profileId);

        // A null list does nothing, after the profile check.
        if (attrIdList == null)
            return;

        ArrayList<BformatAttr> fmtAttrList = new ArrayList<BformatAttr>();
        // Example: the list [30, 10, 20] gives attribute 30 number 0, 10 number 1 and 20 number 2.
        int sequenceNum = 0;

        // search for each object with its profile id
        for (Long attrId : attrIdList) {
            BformatAttr bObj = fmtAttrManager.getFormatAttrObj(attrId);

            if (bObj == null)
                throw new ObjNotFoundException("Attribute", attrId);

            if (bObj.getBprofile() == null || bObj.getBprofile().getProfileId().longValue() != profileId.longValue())
                throw new ObjNotFoundException("Attribute", attrId, "Profile", profileId);

            // Numbers are set on the loaded objects while the list is checked; an error in a later
            // id aborts before anything is stored.
            bObj.setSequenceNum((long)sequenceNum++);

            fmtAttrList.add( bObj );
        }

        // One facade call stores the new order for all listed attributes.
        pf_.reorderProfileFormatAttrList( profile, fmtAttrList, bs );
    }

    /**
     * Finds and returns a rule under a profile for a property
     *
     * @param profileId id of profile to return
     * @param ruleId id of rule to return
     * @param bs current session
     *
     * @return RuleDTO object found
     * @throws Exception error
     */
    public RuleDTO getPropertyRuleById(Long profileId, Long ruleId, Bsession bs) throws Exception {
        // select profile first
        Bprofile profile = pf_.getProfile(profileId, bs);

        // Looked up without detail, and the rule must be a property rule, mapping type Bproperty
        // in any case.
        if (profile == null)
            throw new ObjNotFoundException("Profile", profileId);

        // try to search for existing rule using the rule id
        Brule bObj = rulef_.getRuleForProfile(ruleId, profileId, false, bs);

        if (bObj == null)
            throw new ObjNotFoundException ("Rule", ruleId, "Profile", profileId);

         // check if we have a rule for property type mapping
        if (!"Bproperty".equalsIgnoreCase(bObj.getMappingType()))
            throw new ObjNotFoundException ("Rule", ruleId, "Profile", profileId);

        // copy to DTO object
        return ObjCopyUtil.copyObj(bObj, false);
    }

    /**
     * Returns all rules defined for profile.
     *
     *
     * @param profileId id of profile to return
     * @param bs current session
     *
     * @return RuleDTO list
     * @throws Exception error
     */
    public List<RuleDTO> getProfileRuleList( Long profileId, Bsession bs ) throws Exception {
        // Returns null when the facade returns null; otherwise every rule is copied with detail.
        List<RuleDTO> objList = new ArrayList<RuleDTO>();

        // select profile first
        Bprofile profile = pf_.getProfile(profileId, bs);

        if (profile == null)
            throw new ObjNotFoundException("Profile", profileId);

        // search for the rules of the profile, with their conditions
        Collection<Brule> bObjList = rulef_.getRuleListWithConditionByProfileId(profileId, bs);

        if (bObjList == null)
            return null;

         // now copy to DTO list
        for (Brule bObj:bObjList){
            // copy to DTO object
            RuleDTO obj= ObjCopyUtil.copyObj(bObj, true);
            objList.add(obj);
        }

        return objList;
    }

    public HashMap<String, String[]> getCallOutPropertyHash(String classPath, String type, Bsession bs) throws Exception {
        // Loads a custom action class by name and returns its property keys mapped to type arrays.
        // The type decides which interface the class must implement.
        HashMap<String, String []> propertyMap = new HashMap<String, String[]>();
        Collection <String> propertyList = null;
        OrderedHashMap <String, String []> propertyTypeMap = null;

        // Loaded without running static initialisers; an unknown class raises
        // ClassNotFoundException.
        Class<?> customClass = Class.forName(classPath, false, ProfileUtil.class.getClassLoader());

        // check the class against the interface expected for the type before creating an instance
        if (type.equalsIgnoreCase("Validation")) {
            // The class is instantiated only after the interface check, through its no-argument
            // constructor.
            if (CustomValidationAction.class.isAssignableFrom(customClass)) {
                CustomValidationAction customClassObj = (CustomValidationAction)customClass.newInstance();
                propertyList = customClassObj.getPropertyKeyList();
                propertyTypeMap = customClassObj.getPropertyKeyTypeMap();
            }
            else
                throw new InvalidParamException ("Class " + classPath + " does not implement interface CustomValidationAction");
        }
        else if (type.equalsIgnoreCase("Pre-save")){
            if (CustomPreSaveValidationAction.class.isAssignableFrom(customClass)) {
                CustomPreSaveValidationAction customClassObj = (CustomPreSaveValidationAction)customClass.newInstance();
                propertyList = customClassObj.getPropertyKeyList();
                propertyTypeMap = customClassObj.getPropertyKeyTypeMap();
            }
            else
                throw new InvalidParamException ("Class " + classPath + " does not implement interface CustomPreSaveValidationAction");
        }
        else
            throw new InvalidParamException ("Unknow type " + type);

        // Keys come from the key list; a key missing from the type map maps to null. A null key
        // list gives an empty map.
        if (propertyList != null) {
            // now convert the list to a hash map for easy validation processing
            for (String key : propertyList) {
                // Only keys in the key list are copied; extra entries in the type map are ignored.
                String [] prop = propertyTypeMap.get(key);
                propertyMap.put(key, prop);
            }

            return propertyMap;
        }
        else
            return propertyMap;
    }

	// builds the list of attributes required for the given profile type
	public ArrayList<AttributeDTO> getProfileTypeRequiredAttributes(String profileType, Bsession bs) throws Exception {
		// Returns template attribute DTOs for a profile type string. Matching is exact and
		// case-sensitive; an unknown type yields an empty list. The numeric indicators, code set
		// ids and association id are passed through as written.
		ArrayList<AttributeDTO> rtnList = new ArrayList<AttributeDTO>();
		// The type checks are separate if blocks, but since each tests equality with a different
		// literal, at most one of them adds attributes.
		if (profileType.equals("HIERARCHY_CATALOG")) {
			AttributeDTO idPkAttr  = new AttributeDTO();
			idPkAttr.setName("Id");
			idPkAttr.setDataType("BIGINT");
			idPkAttr.setNullInd(new Long(1));
			idPkAttr.setPkeySeqNum(new Long(1));
			idPkAttr.setSeqGenInd(new Long(1));
			rtnList.add(idPkAttr);
			
			AttributeDTO seqNumAttr  = new AttributeDTO();
			seqNumAttr.setName("SequenceNum");
			seqNumAttr.setDataType("INTEGER");
			seqNumAttr.setSpecialFunctionInd(1l);
			rtnList.add(seqNumAttr);
			
			AttributeDTO nodeValueAttr  = new AttributeDTO();
			nodeValueAttr.setName("NodeValue");
			nodeValueAttr.setDataType("VARCHAR");
			nodeValueAttr.setAttributeSize(2000l);
			nodeValueAttr.setSpecialFunctionInd(2l);
			nodeValueAttr.setNullInd(new Long(1));		
			rtnList.add(nodeValueAttr);
			
			AttributeDTO hierarchyNameAttr  = new AttributeDTO();
			hierarchyNameAttr.setName("Hierarchy Name");
			hierarchyNameAttr.setDataType("VARCHAR");
			hierarchyNameAttr.setAttributeSize(255l);
			hierarchyNameAttr.setSpecialFunctionInd(3l);
			hierarchyNameAttr.setNullInd(new Long(1));	
			rtnList.add(hierarchyNameAttr);
			
			AttributeDTO statusAttr  = new AttributeDTO();
			statusAttr.setName("Status");
			statusAttr.setDataType("VARCHAR");
			statusAttr.setAttributeSize(10l);
			statusAttr.setSpecialFunctionInd(4l);
			statusAttr.setCodeSetId(44l);
			rtnList.add(statusAttr);
			
			
			AttributeDTO productIdAttr  = new AttributeDTO();
			productIdAttr.setName("Product Id");
			productIdAttr.setDataType("VARCHAR");
			productIdAttr.setAttributeSize(100l);
			productIdAttr.setSpecialFunctionInd(6l);
			productIdAttr.setNullInd(new Long(1));	
			rtnList.add(productIdAttr);

			
			AttributeDTO parentIDAttr  = new AttributeDTO();
			parentIDAttr.setName("parentID");
			parentIDAttr.setDataType("VARCHAR");
			parentIDAttr.setAttributeSize(128l);
			parentIDAttr.setSpecialFunctionInd(64l);
			rtnList.add(parentIDAttr);
			
			AttributeDTO linkRelPathAttr  = new AttributeDTO();
			linkRelPathAttr.setName("LinkRelationshipPath");
			linkRelPathAttr.setDataType("VARCHAR");
			linkRelPathAttr.setAttributeSize(512l);
			linkRelPathAttr.setSpecialFunctionInd(65l);
			rtnList.add(linkRelPathAttr);			
			
		}
		
		// The two templates for this type carry key numbers 1 and 2.
		if (profileType.equals("CODE_SET_METADATA")) {
			AttributeDTO codeAttr  = new AttributeDTO();
			codeAttr.setName("Code");
			codeAttr.setDataType("VARCHAR");
			codeAttr.setAttributeSize(255l);
			codeAttr.setSpecialFunctionInd(66l);
			codeAttr.setNullInd(new Long(1));		
			codeAttr.setPkeySeqNum(new Long(1));	
			rtnList.add(codeAttr);
			
			AttributeDTO codeNameAttr  = new AttributeDTO();
			codeNameAttr.setName("Code Name");
			codeNameAttr.setDataType("VARCHAR");
			codeNameAttr.setAttributeSize(255l);
			codeNameAttr.setSpecialFunctionInd(73l);
			codeNameAttr.setPkeySeqNum(new Long(2));	

			rtnList.add(codeNameAttr);
			
	
		}
		
		// The Sequence template is the key attribute for this type, and its sequence generation
		// flag is set.
		if (profileType.equals("DAM_CONFIG")) {
			
			AttributeDTO keyAttr  = new AttributeDTO();
			keyAttr.setName("Key");
			keyAttr.setDataType("VARCHAR");
			keyAttr.setAttributeSize(100l);
			keyAttr.setSpecialFunctionInd(32l);
			rtnList.add(keyAttr);
			
			AttributeDTO valueAttr  = new AttributeDTO();
			valueAttr.setName("Value");
			valueAttr.setDataType("VARCHAR");
			valueAttr.setAttributeSize(200l);
			valueAttr.setSpecialFunctionInd(33l);
			rtnList.add(valueAttr);
			
			AttributeDTO configGroupAttr  = new AttributeDTO();
			configGroupAttr.setName("ConfigGroup");
			configGroupAttr.setDataType("VARCHAR");
			configGroupAttr.setAttributeSize(100l);
			configGroupAttr.setNullInd(new Long(1));
			configGroupAttr.setCodeSetId(new Long(58));
			rtnList.add(configGroupAttr);
			
			AttributeDTO sequenceAttr  = new AttributeDTO();
			sequenceAttr.setName("Sequence");
			sequenceAttr.setDataType("BIGINT");
			sequenceAttr.setNullInd(new Long(1));
			sequenceAttr.setPkeySeqNum(new Long(1));
			sequenceAttr.setSeqGenInd(new Long(1));
			rtnList.add(sequenceAttr);
			
		}
		
		// This type yields an empty list.
		if (profileType.equals("DAM_VARIANTS_SIZE")) {
		}
		
		if (profileType.equals("DAM_VARIANTS")) {
			
			AttributeDTO nameAttr  = new AttributeDTO();
			nameAttr.setName("Name");
			nameAttr.setDataType("VARCHAR");
			nameAttr.setAttributeSize(100l);
			nameAttr.setNullInd(new Long(1));
			nameAttr.setPkeySeqNum(new Long(1));
			nameAttr.setSpecialFunctionInd(5l);
			rtnList.add(nameAttr);
			
			AttributeDTO variantAttr  = new AttributeDTO();
			variantAttr.setName("Variant");
			variantAttr.setDataType("VARCHAR");
			variantAttr.setAttributeSize(50l);
			variantAttr.setNullInd(new Long(1));
			variantAttr.setSpecialFunctionInd(36l);
			variantAttr.setCodeSetId(new Long(53));
			rtnList.add(variantAttr);
			
			AttributeDTO outputPathAttr  = new AttributeDTO();
			outputPathAttr.setName("OutputPath");
			outputPathAttr.setDataType("VARCHAR");
			outputPathAttr.setAttributeSize(100l);
			outputPathAttr.setNullInd(new Long(1));
			outputPathAttr.setSpecialFunctionInd(37l);
			rtnList.add(outputPathAttr);
			
			AttributeDTO exportPathAttr  = new AttributeDTO();
			exportPathAttr.setName("ExportPath");
			exportPathAttr.setDataType("VARCHAR");
			exportPathAttr.setAttributeSize(100l);
			exportPathAttr.setSpecialFunctionInd(38l);
			rtnList.add(exportPathAttr);
			
			AttributeDTO imageTypeAttr  = new AttributeDTO();
			imageTypeAttr.setName("ImageType");
			imageTypeAttr.setDataType("VARCHAR");
			imageTypeAttr.setAttributeSize(100l);
			imageTypeAttr.setSpecialFunctionInd(40l);
			imageTypeAttr.setCodeSetId(new Long(51));
			rtnList.add(imageTypeAttr);
			


		}
		
		if (profileType.equals("DAM_MASTER")) {
			
			AttributeDTO seqNumberAttr  = new AttributeDTO();
			seqNumberAttr.setName("SeqNumber");
			seqNumberAttr.setDataType("INTEGER");
			seqNumberAttr.setSpecialFunctionInd(1l);
			rtnList.add(seqNumberAttr);
			
			AttributeDTO statusAttr  = new AttributeDTO();
			statusAttr.setName("Status");
			statusAttr.setDataType("VARCHAR");
			statusAttr.setAttributeSize(50l);
			statusAttr.setSpecialFunctionInd(4l);
			statusAttr.setCodeSetId(44l);
			rtnList.add(statusAttr);
			
			AttributeDTO skuIdAttr  = new AttributeDTO();
			skuIdAttr.setName("SKU ID");
			skuIdAttr.setDataType("VARCHAR");
			skuIdAttr.setAttributeSize(200l);
			skuIdAttr.setSpecialFunctionInd(5l);
			rtnList.add(skuIdAttr);
			
			AttributeDTO workFlowStatusAttr  = new AttributeDTO();
			workFlowStatusAttr.setName("WorkFlow Status");
			workFlowStatusAttr.setDataType("VARCHAR");
			workFlowStatusAttr.setAttributeSize(50l);
			workFlowStatusAttr.setSpecialFunctionInd(7l);
			workFlowStatusAttr.setCodeSetId(10002l);
			rtnList.add(workFlowStatusAttr);
			
			AttributeDTO IdAttr  = new AttributeDTO();
			IdAttr.setName("Id");
			IdAttr.setDataType("BIGINT");
			IdAttr.setSpecialFunctionInd(26l);
			IdAttr.setSeqGenInd(new Long(1));	
			IdAttr.setNullInd(new Long(1));
			rtnList.add(IdAttr);
			
			AttributeDTO damHierarchyAttr  = new AttributeDTO();
			damHierarchyAttr.setName("DamHierarchy");
			damHierarchyAttr.setDataType("VARCHAR");
			damHierarchyAttr.setAttributeSize(100l);
			damHierarchyAttr.setSpecialFunctionInd(31l);
			damHierarchyAttr.setCodeSetId(47l);
			rtnList.add(damHierarchyAttr);
			
			AttributeDTO filePathAttr  = new AttributeDTO();
			filePathAttr.setName("FilePath");
			filePathAttr.setDataType("VARCHAR");
			filePathAttr.setAttributeSize(2000l);
			filePathAttr.setSpecialFunctionInd(41l);
			rtnList.add(filePathAttr);
			
			AttributeDTO fileNameAttr  = new AttributeDTO();
			fileNameAttr.setName("FileName");
			fileNameAttr.setDataType("VARCHAR");
			fileNameAttr.setAttributeSize(512l);
			fileNameAttr.setSpecialFunctionInd(51l);
			rtnList.add(fileNameAttr);
			
			AttributeDTO mediaTypeAttr  = new AttributeDTO();
			mediaTypeAttr.setName("MediaType");
			mediaTypeAttr.setDataType("VARCHAR");
			mediaTypeAttr.setAttributeSize(50l);
			mediaTypeAttr.setSpecialFunctionInd(83l);
			mediaTypeAttr.setCodeSetId(49l);
			mediaTypeAttr.setDynAssocId(new Long(10000));
			rtnList.add(mediaTypeAttr);
			

			
	
		}
		
		if (profileType.equals("DAM_LINK")) {
			AttributeDTO repoNameAttr  = new AttributeDTO();
			repoNameAttr.setName("RepositoryName");
			repoNameAttr.setDataType("VARCHAR");
			repoNameAttr.setAttributeSize(100l);
			repoNameAttr.setSpecialFunctionInd(42l);
			repoNameAttr.setNullInd(new Long(1));
			rtnList.add(repoNameAttr);
			
			AttributeDTO pk1Attr  = new AttributeDTO();
			pk1Attr.setName("PK1");
			pk1Attr.setDataType("VARCHAR");
			pk1Attr.setAttributeSize(128l);
			pk1Attr.setSpecialFunctionInd(43l);
			rtnList.add(pk1Attr);
			
			AttributeDTO pk2Attr  = new AttributeDTO();
			pk2Attr.setName("PK2");
			pk2Attr.setDataType("VARCHAR");
			pk2Attr.setAttributeSize(128l);
			pk2Attr.setSpecialFunctionInd(44l);
			rtnList.add(pk2Attr);
			
			AttributeDTO pk3Attr  = new AttributeDTO();
			pk3Attr.setName("PK3");
			pk3Attr.setDataType("VARCHAR");
			pk3Attr.setAttributeSize(128l);
			pk3Attr.setSpecialFunctionInd(45l);
			rtnList.add(pk3Attr);
			
			AttributeDTO pk4Attr  = new AttributeDTO();
			pk4Attr.setName("PK4");
			pk4Attr.setDataType("VARCHAR");
			pk4Attr.setAttributeSize(128l);
			pk4Attr.setSpecialFunctionInd(46l);
			rtnList.add(pk4Attr);
			
			AttributeDTO pk5Attr  = new AttributeDTO();
			pk5Attr.setName("PK5");
			pk5Attr.setDataType("VARCHAR");
			pk5Attr.setAttributeSize(128l);
			pk5Attr.setSpecialFunctionInd(47l);
			rtnList.add(pk5Attr);
			
			AttributeDTO imageContextAttr  = new AttributeDTO();
			imageContextAttr.setName("Image Context");
			imageContextAttr.setDataType("VARCHAR");
			imageContextAttr.setAttributeSize(100l);
			imageContextAttr.setCodeSetId(43l);
			imageContextAttr.setSpecialFunctionInd(48l);
			imageContextAttr.setNullInd(new Long(1));
			rtnList.add(imageContextAttr);
			
			AttributeDTO imagePriorityAttr  = new AttributeDTO();
			imagePriorityAttr.setName("Image Priority");
			imagePriorityAttr.setDataType("INTEGER");
			imagePriorityAttr.setAttributeSize(100l);
			imagePriorityAttr.setSpecialFunctionInd(49l);
			imagePriorityAttr.setNullInd(new Long(1));
			rtnList.add(imagePriorityAttr);
			
			AttributeDTO fileNameAttr  = new AttributeDTO();
			fileNameAttr.setName("FileName");
			fileNameAttr.setDataType("VARCHAR");
			fileNameAttr.setAttributeSize(300l);
			fileNameAttr.setSpecialFunctionInd(50l);
			fileNameAttr.setNullInd(new Long(1));
			rtnList.add(fileNameAttr);
			
			AttributeDTO imageCaptionAttr  = new AttributeDTO();
			imageCaptionAttr.setName("Image Caption");
			imageCaptionAttr.setDataType("VARCHAR");
			imageCaptionAttr.setAttributeSize(100l);
			imageCaptionAttr.setSpecialFunctionInd(52l);
			rtnList.add(imageCaptionAttr);
			
			AttributeDTO repositoryIdAttr  = new AttributeDTO();
			repositoryIdAttr.setName("RepositoryId");
			repositoryIdAttr.setDataType("BIGINT");
			repositoryIdAttr.setSpecialFunctionInd(53l);
			rtnList.add(repositoryIdAttr);
			
			AttributeDTO idAttr  = new AttributeDTO();
			idAttr.setName("Id");
			idAttr.setDataType("BIGINT");
			idAttr.setNullInd(new Long (1));
			idAttr.setSeqGenInd(new Long (1));
			idAttr.setPkeySeqNum(new Long(1));
			rtnList.add(idAttr);
			

			
		}
		// The last type yields one DTO holding only key number 1.
		if (profileType.equals("EPIM")) {
			AttributeDTO epimAttr  = new AttributeDTO();
			epimAttr.setPkeySeqNum(new Long(1));				
			rtnList.add(epimAttr);		
		}
		
		
		// DTOs are freshly created on each call, so callers may modify them.
		return rtnList;
	}

	// init attribute using input parameters
	public AttributeDTO getInitAttr(String name, Long attrSize, String dataType, Long specialFunctionInd, Long nullInd, Long seqGenId, Long pkSeqNum, Long codeSetId) {
		// Sets only the arguments that are given; null values and empty strings leave the field at
		// its default.
		AttributeDTO initAttr  = new AttributeDTO();
		
		// An empty name or data type counts as absent, like null.
		if (name != null && !name.equals("")) {
			initAttr.setName(name);
		}
		
		if (attrSize != null) {
			initAttr.setAttributeSize(attrSize);
		}
		
		if (dataType != null && !dataType.equals("")) {
			initAttr.setDataType(dataType);
		}
		
		if (specialFunctionInd != null) {
			initAttr.setSpecialFunctionInd(specialFunctionInd);
		}
		
		if (nullInd != null) {
			initAttr.setNullInd(nullInd);
		}
		
		if (seqGenId != null) {
			initAttr.setSeqGenInd(seqGenId);
		}
		
		if (pkSeqNum != null) {
			initAttr.setPkeySeqNum(pkSeqNum);	
		}
		
		if (codeSetId != null) {
			initAttr.setCodeSetId(codeSetId);	
		}

		
		return initAttr;
	}

	public void validateProfile(Long profileId, Bsession bs) throws Exception {
		// Checks a stored profile's attributes. Key numbers must not repeat, there must be one to
		// five key attributes, at most one sequence-generated attribute and at most one security
		// owner, and the facade's required-attribute check must pass.
		Bprofile bObj = pf_.getProfile(profileId, false, bs);
		if (bObj == null) {
			throw new ObjNotFoundException("Profile", profileId);
		}
		else if (bObj.getName() == null || bObj.getName().length() == 0) {
			throw new ObjRequiredException("Profile name");
		}
		
		else {
			// Any non-null key number, zero included, is recorded, so two attributes with 0 count
			// as a repeat.
			HashMap<Long, BformatAttr> pkHash = new HashMap<Long, BformatAttr>();
			HashMap<Long, BformatAttr> profileFormatAttrMap = fmtAttrManager.getFormatAttrIdMap(profileId);
			int seqGenIndAttrCount = 0;
			int atrSecurityOwnerInd = 0;
			for (BformatAttr fmtAttr : profileFormatAttrMap.values()) {

				Long pkSeqNum = fmtAttr.getPkeySeqNum();
				// The first attribute with a number stays in the map and is named in the message
				// together with the second.
				if (pkSeqNum != null) {
					if (pkHash.containsKey(pkSeqNum)) {
						throw new Exception("Primary key sequence " + pkSeqNum.toString() + " is defined twice for attibute '" + fmtAttr.getName()  + "' and '" + pkHash.get(pkSeqNum).getName());
					}
					else {
						pkHash.put(pkSeqNum, fmtAttr);					
					}					
				}
				
				// Counts attributes whose sequence generation indicator is exactly 1.
				if (fmtAttr.getSeqGenInd() != null && fmtAttr.getSeqGenInd().longValue() == 1) {					
					seqGenIndAttrCount = seqGenIndAttrCount + 1;					
				}

				if (fmtAttr.getAttrSecurityOwnerInd() != null && fmtAttr.getAttrSecurityOwnerInd().longValue() == 1) {					
					atrSecurityOwnerInd++;					
				}

			}
			
			// Example: key numbers 1 and 2, one sequence-generated attribute and no owner pass on
			// to the facade check; six distinct key numbers fail the first test.
			if (pkHash.size() > 5 ) {
				throw new Exception(envMgr.getMessageByLocale("error.profile.primary.key.max", bs));
			}
			else if (pkHash.size() < 1){
				throw new Exception(envMgr.getMessageByLocale("error.profile.attr.pkey.required", bs));
			}
			else if (seqGenIndAttrCount > 1) {
				throw new Exception(envMgr.getMessageByLocale("error.profile.attr.seqGenInd.onlyOneAllowed", bs));
			}
			else if (atrSecurityOwnerInd > 1) {
				throw new Exception(envMgr.getMessageByLocale("error.profile.attr.security.owner.ind.onlyOneAllowed", bs));
			}
			else {
				// The facade returns error texts; an empty or null list means the profile is
				// valid.
				ArrayList<String> errMsg = pf_.verifyRequiredAttr(bObj, profileFormatAttrMap.values(), bs);
				if (errMsg == null || errMsg.size() == 0){
					return;
				}
				else {
					// Messages are joined with a trailing newline after each one into the thrown
					// exception's text.
					String errStr = "";
					for (String err : errMsg) {
						errStr = errStr + err + "\n";
					}
					throw new Exception(errStr);
				}
			}
		}
	}

    public String exportProfileAttr(Long profileId , Bsession bs) throws Exception
	{	
		// Writes the profile's attributes to a new CSV file and returns its full path. After a
		// fixed header come one row per format attribute and then one pseudo row per
		// link-relationship group.
		Bprofile bObj = pf_.getProfile(profileId,bs);
		if (bObj == null) {			
			throw new ObjNotFoundException("Profile",profileId);			
		}
		
		String filePath = "";
		String fileName = "";
		PrintWriter exportFileWriter = null;
		ArrayList<Bproperty> bObjPropertyList = null;
		// Property values keyed by attribute id text, then property id text, matching how
		// exportFmtAttrData reads them.
		HashMap<String, HashMap<String, BpropertyValue>> savedformatAttrPropertyValuesMap = new HashMap<String, HashMap<String, BpropertyValue>>();
		List<BformatAttr> savedformatAttrList = null;
		
		//fetch format attributes for profile
		savedformatAttrList = pf_.getFormatAttrList(new Long(profileId), bs);		
		
		//fetch profile property
		bObjPropertyList = (ArrayList)PropertyFacade.getInstance().getPropertyList("Bprofile", new Long(
				profileId), "sequenceNum", true, bs);

		//get FormatAttr Property values
		savedformatAttrPropertyValuesMap = new HashMap<String, HashMap<String, BpropertyValue>>();
		// Values are read only when the profile defines properties; the list is ordered by
		// sequence number and also fixes the property column order.
		if (bObjPropertyList != null && bObjPropertyList.size() > 0) {
		
		List<BpropertyValue> savedformatAttrPropertyValueList = PropertyFacade.getInstance().getPropertyValueList(bObjPropertyList , "BformatAttr", bs);		
		if (savedformatAttrPropertyValueList != null && savedformatAttrPropertyValueList.size() > 0) {
			Iterator<BpropertyValue> iterator= savedformatAttrPropertyValueList.iterator();
			BpropertyValue propVal = null;
			String formatAttrId = "";
			while (iterator.hasNext()) {
				propVal = iterator.next();
				// Example: value (attr 10, prop 3) goes under key "10" and then "3"; a second
				// value for the same pair replaces the first.
				formatAttrId = propVal.getObjectId().toString();
				
				HashMap<String,BpropertyValue> propValMap = savedformatAttrPropertyValuesMap.get(formatAttrId);
				if (propValMap == null) {
					propValMap = new HashMap<String, BpropertyValue>();
					savedformatAttrPropertyValuesMap.put(formatAttrId, propValMap);
				}
				
				propValMap.put(propVal.getBproperty().getPropertyId().toString(), propVal);
				
			}
		}
		}
		
		// Pseudo attributes stand for link-relationship groups so that a later import can create
		// those groups again.
		ArrayList<BformatAttr> linkAttrGroupFmtAttrList = new ArrayList<BformatAttr>();
			
		// A failure while loading groups is logged and the export goes on without pseudo rows.
		try{
			
			//get attribute group list
			List<BattrGroup> attrGroupList = pf_.getAttrGroupList(new Long(profileId), bs);
	
			if (attrGroupList != null && attrGroupList.size() > 0) {
				BattrGroup attrGroupObj = null;
				Iterator<BattrGroup> attrGroupMapIter = attrGroupList.iterator();
				while (attrGroupMapIter.hasNext()) {
					attrGroupObj = attrGroupMapIter.next();
					if (attrGroupObj.getGroupTypeCode() != null && attrGroupObj.getGroupTypeCode().length() > 0) {
						if (attrGroupObj.getGroupTypeCode().equalsIgnoreCase("LinkRelationship")){
							//create new fake format attr obj
							BformatAttr linkAttrGroupFmtAttr = new BformatAttr();
							// Named with the import key that processLine recognises, so such rows
							// only carry their group.
							linkAttrGroupFmtAttr.setName(EPIMConstants.IMPORT_EXPORT_LINK_ATTR_GROUP_KEY);
							// The -1 id finds no property values in the map above, so the property
							// columns of these rows stay blank.
							linkAttrGroupFmtAttr.setFormatAttrId(new Long(-1));
							linkAttrGroupFmtAttr.setBattrGroup(attrGroupObj);
							linkAttrGroupFmtAttrList.add(linkAttrGroupFmtAttr);
						}
					}
				}
			}			
		
		} catch(Exception ex) {
			getLogger().severe(ex);
		}

		
		// The encoding comes from configuration, defaulting to UTF-8.
		String encoding = envMgr.getConfig("profile.importExport.encoding" ,"UTF-8");
		 filePath = FileUtility.getValidPathString(envMgr.getConfig("export.output.path")); 
		 // The file name joins the profile name and the current time in milliseconds, so repeated
		 // exports do not overwrite each other.
		 fileName = filePath + bObj.getName() + "_" + System.currentTimeMillis() + ".csv";
		try {

			FileOutputStream out = new FileOutputStream(fileName);
			exportFileWriter = new java.io.PrintWriter ( new BufferedWriter( new OutputStreamWriter( out, encoding )), true );

		} catch (IOException ioe) {
			
			Object[] vargs = {fileName};
			// An open failure becomes a CatalogException that carries the file name.
			throw new CatalogException("profile.delegate", "catalog.error.initializingExportFile", vargs, ioe, bs);
		}
		
		// Comma delimiter and double-quote qualifier; the importer uses the same pair.
		String delimeter = ",";
		String textQualifier = "\"";
		
		/********************HEADER ROW**********************/		
		StringBuffer line = new StringBuffer();
		
		
		// Header order must match exportFmtAttrData and the importer's column positions: the fixed
		// columns up to Common Attribute, then Special Function Indicator, the three business key
		// columns, the named optional columns, Sequence, and the property columns.
		line.append(StringUtils.formatString2("Name" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Description" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Attribute Group" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Associated Group" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Code Set" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Dynamic Association" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Data Type" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Data Size" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Precision" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Scale" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Decimal Padding Indicator" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Default Value" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Is Required" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Is Primary Key" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Is Repeatable" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Repeat Separator" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Is Static" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Common Attribute" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Special Function Indicator" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("BusKeySeqNum" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("BusKeyDupsInd" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("BusKeyGroup" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("seqGenInd" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("restrictedName" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("validationLevelInd" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("multiLangSupportInd" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("customWidgetInd" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("customWidgetDetails" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("allLanguages" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("attrSecurityOwnerInd" , delimeter , textQualifier));
		line.append(delimeter + StringUtils.formatString2("Sequence" , delimeter , textQualifier));
		
		// One header column per profile property, in sequence order; the rows follow the same
		// list.
		if (bObjPropertyList != null && bObjPropertyList.size() > 0)
		{
			Iterator<Bproperty> iterator = bObjPropertyList.iterator();
			while (iterator.hasNext()) {
				Bproperty propObj = iterator.next();
				line.append(delimeter + StringUtils.formatString2(propObj.getPropertyName(), delimeter, textQualifier));
			}
		}		
		// The writer was created with automatic flushing, so each println is flushed.
		exportFileWriter.println(line);
		
		/********************ROWS********************/
		
		if (savedformatAttrList != null && savedformatAttrList.size() > 0) {
			// Real attributes are written first, in the facade's list order.
			Iterator<BformatAttr> iterator= savedformatAttrList.iterator();
			while (iterator.hasNext()) {
				BformatAttr savedFormatAttr = iterator.next();
				exportFmtAttrData(savedFormatAttr, bObjPropertyList, savedformatAttrPropertyValuesMap, delimeter, textQualifier, exportFileWriter);
			}
		}
		
		//export link fake format attr
		if (linkAttrGroupFmtAttrList != null && linkAttrGroupFmtAttrList.size() > 0) {
			// Pseudo rows come after all real attributes.
			Iterator<BformatAttr> iterator= linkAttrGroupFmtAttrList.iterator();
			while (iterator.hasNext()) {
				BformatAttr linkFormatAttr = iterator.next();
				exportFmtAttrData(linkFormatAttr, bObjPropertyList, savedformatAttrPropertyValuesMap, delimeter, textQualifier, exportFileWriter);
			}
		}
		
		// Closing also closes the underlying file stream.
		if (exportFileWriter != null) {
			exportFileWriter.close();              
		}
		
		return fileName;
	}

	private void exportFmtAttrData(BformatAttr savedFormatAttr, ArrayList<Bproperty> savedProfilePropertyList, HashMap<String, HashMap<String, BpropertyValue>> savedformatAttrPropertyValuesMap, String delimeter , String textQualifier, PrintWriter exportFileWriter)
	{
		// Writes one CSV row whose columns follow the header of exportProfileAttr. A null
		// attribute writes nothing.
		if (savedFormatAttr != null) {

			String val = "";
			StringBuffer line = new StringBuffer();
			
			// fixed attr
			line.append(StringUtils.formatString2(savedFormatAttr.getName() , delimeter , textQualifier));
			// Text values pass through formatString2 with the delimiter and qualifier, so embedded
			// commas are handled by the shared formatter.
			line.append(delimeter + StringUtils.formatString2(savedFormatAttr.getDescription(), delimeter , textQualifier));
			
			val = "";
			if (savedFormatAttr.getBattrGroup() != null)
			{
				// The group and its tab are packed into one delimited cell that importAttrGroup
				// can split again.
				val = exportAttrGroupToString(savedFormatAttr.getBattrGroup());
				getLogger().fine("export Attr Group/Tab String = " + val);
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));

				
			val = "";
			// Related objects are written by name, and an absent object gives an empty cell.
			if (savedFormatAttr.getBassocGroup() != null)
			{
				val = savedFormatAttr.getBassocGroup().getName();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));			

			val = "";
			if (savedFormatAttr.getBcodeSet() != null)
			{
				val = savedFormatAttr.getBcodeSet().getName();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));		

			val = "";
			if (savedFormatAttr.getBdynAssoc() != null)
			{
				val = savedFormatAttr.getBdynAssoc().getName();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));	
		
		
			line.append(delimeter + StringUtils.formatString2(savedFormatAttr.getDataType() , delimeter , textQualifier));	
			line.append(delimeter + StringUtils.formatString2(savedFormatAttr.getAttributeSize() , delimeter , textQualifier));	
			line.append(delimeter + StringUtils.formatString2(savedFormatAttr.getAttributePrecision() , delimeter , textQualifier));	
			line.append(delimeter + StringUtils.formatString2(savedFormatAttr.getAttributeScale(), delimeter , textQualifier));	
			line.append(delimeter + StringUtils.formatString2(savedFormatAttr.getDecimalPaddingInd(), delimeter , textQualifier));	
			line.append(delimeter + StringUtils.formatString2(savedFormatAttr.getColumnDefault(), delimeter , textQualifier));			
			line.append(delimeter + StringUtils.formatString2(savedFormatAttr.getNullInd(), delimeter , textQualifier));			
			line.append(delimeter + StringUtils.formatString2(savedFormatAttr.getPkeySeqNum(), delimeter , textQualifier));		
			line.append(delimeter + StringUtils.formatString2(savedFormatAttr.getRepeatableInd(), delimeter , textQualifier));	
			line.append(delimeter + StringUtils.formatString2(savedFormatAttr.getRepeatSeparator(), delimeter , textQualifier));	
			
			// static indicator: 0 when not static, 2 when static and dynamic, otherwise 1
			val = "1";			
			// The written value matches the importer's reading: 0 leaves the attribute non-static,
			// 2 sets the dynamic flag, anything else keeps it static.
			if(savedFormatAttr.getStaticInd() == null || savedFormatAttr.getStaticInd() == 0L)
			{
				val = "0";
			} else if (savedFormatAttr.getDynAttrInd() != null && savedFormatAttr.getDynAttrInd() == 1L ) {
				val = "2";
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));

			//bridge attr
			val = "";
			// The common attribute column carries the name of the linked Battr.
			if (savedFormatAttr.getBattr() != null)
			{
				val = savedFormatAttr.getBattr().getName();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));
						
			val = "";
			// Zero or negative indicators are written as blank.
			if (savedFormatAttr.getSpecialFunctionInd() != null && savedFormatAttr.getSpecialFunctionInd() > 0)
			{
				val = savedFormatAttr.getSpecialFunctionInd().toString();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));
			
			val = "";
			// Only a positive business key number is written; otherwise the cell is blank.
			if (savedFormatAttr.getBusKeySeqNum() != null && savedFormatAttr.getBusKeySeqNum() > 0)
			{
				val = savedFormatAttr.getBusKeySeqNum().toString();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));
			
			//no business key group
			if ( val.equals("")) {
				// Without a key number the duplicate indicator and key group are left blank, so
				// the row keeps the same width as the header.
				line.append(delimeter +  StringUtils.formatString2("" , delimeter , textQualifier));
				line.append(delimeter +  StringUtils.formatString2("" , delimeter , textQualifier));
			}
			else {
						
				//BusKeyDups ind
				val = "";
				if (savedFormatAttr.getBusKeyDupsInd() != null )
				{
					val = savedFormatAttr.getBusKeyDupsInd().toString();
				}
				line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));
				
				
				val = "";
				if (savedFormatAttr.getBbusKeyGroup() != null)
				{
					val = savedFormatAttr.getBbusKeyGroup().getName();
				}
				line.append(delimeter +  StringUtils.formatString2(val , delimeter , textQualifier));			
			}
			
		//Capability features attrs
			
			val = "0";
			// A missing indicator is written as 0 for seqGenInd, multiLangSupportInd and
			// attrSecurityOwnerInd, and as blank for the other optional columns.
			if (savedFormatAttr.getSeqGenInd() != null)
			{
				val = savedFormatAttr.getSeqGenInd().toString();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));		
			
			val = "";
			if (savedFormatAttr.getRestrictedName() != null)
			{
				val = savedFormatAttr.getRestrictedName();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));			
			
			val = "";
			if (savedFormatAttr.getValidationLevelInd() != null)
			{
				val = savedFormatAttr.getValidationLevelInd().toString();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));
			
			val = "0";
			if (savedFormatAttr.getMultiLangSupportInd() != null)
			{
				val = savedFormatAttr.getMultiLangSupportInd().toString();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));
			
			val = "";
			if (savedFormatAttr.getCustomWidgetInd() != null)
			{
				val = savedFormatAttr.getCustomWidgetInd().toString();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));		

			val = "";
			if (savedFormatAttr.getCustomWidgetDetails() != null)
			{
				val = savedFormatAttr.getCustomWidgetDetails();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));

			val = "";
			if (savedFormatAttr.getAllLanguages() != null)
			{
				val = savedFormatAttr.getAllLanguages();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));
			
			val = "0";
			if (savedFormatAttr.getAttrSecurityOwnerInd() != null)
			{
				val = savedFormatAttr.getAttrSecurityOwnerInd().toString();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));

			val = "";
			if (savedFormatAttr.getSequenceNum() != null)
			{
				val = savedFormatAttr.getSequenceNum().toString();
			}
			line.append(delimeter + StringUtils.formatString2(val , delimeter , textQualifier));		
			
			// profile prop for format attr	
			if (savedProfilePropertyList != null && savedProfilePropertyList.size() > 0)
			{
				//get prop val map for format attr
				HashMap<String, BpropertyValue> propValMap = savedformatAttrPropertyValuesMap.get(savedFormatAttr.getFormatAttrId().toString());
				
				// Property cells follow the header's property list, so each value lands under its
				// own column; a missing value gives a blank cell.
				Iterator<Bproperty> propIterator = savedProfilePropertyList.iterator();
				while (propIterator.hasNext()) {
					Bproperty propObj = propIterator.next();				
					
					//get the format attribute property value
					val = "";
					// The attribute's entry may be absent, as for pseudo rows; then every property
					// cell is blank.
					if (propValMap != null) {
						//get prop value
						BpropertyValue propval = propValMap.get(propObj.getPropertyId().toString());
						if (propval != null) {
							val = propval.getPropertyValue();
						}						
					}
					line.append(delimeter + StringUtils.formatString2(val, delimeter, textQualifier));
				}
			}
			// Each row is printed and flushed at once.
			exportFileWriter.println(line);
		}
	}

	public String exportAttrGroupToString(BattrGroup attrGroup) {
		// Packs a group and its tab into one string that starts with the delimiter. The fields are
		// group name, description, sequence, type, seeded and collapsed, then, when a tab exists,
		// tab name, description, sequence, seeded, type, group languages and tab languages, each
		// followed by the delimiter.
		if (attrGroup == null) {
			return "";
		}

		String val = "";
		StringBuffer strBuf = new StringBuffer();
		// The leading delimiter marks the packed form, which importAttrGroup detects with
		// startsWith.
		strBuf.append(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);

		strBuf.append(attrGroup.getName());
		strBuf.append(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);

		// Empty text is written as one space because StringTokenizer drops empty tokens, and an
		// empty field would shift the positions the importer reads.
		val = attrGroup.getDescription();
		if (val == null) {
			val = " ";
		} else if (val.equals("") || val.toString().equals("")) {
			val = " ";
		}
		strBuf.append(val);
		strBuf.append(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);

		if (attrGroup.getSequenceNum() != null) {
			strBuf.append(attrGroup.getSequenceNum().toString());
		} else {
			strBuf.append("0");
		}
		strBuf.append(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);

		val = attrGroup.getGroupTypeCode();
		if (val == null) {
			val = " ";
		} else if (val.equals("") || val.toString().equals("")) {
			val = " ";
		}
		strBuf.append(val);
		strBuf.append(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);

		if (attrGroup.getSeededInd() != null) {
			strBuf.append(attrGroup.getSeededInd().toString());
		} else {
			strBuf.append("0");
		}
		strBuf.append(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);

		if (attrGroup.getCollapsedInd() != null) {
			strBuf.append(attrGroup.getCollapsedInd().toString());
		} else {
			strBuf.append("0");
		}
		strBuf.append(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);

		// Without a tab the string stops after the collapsed field, and the group's language field
		// is not written.
		BattrTab attrTab = attrGroup.getBattrTab();
		if (attrTab != null) {
			strBuf.append(attrTab.getName());
			strBuf.append(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);

			val = attrTab.getDescription();
			if (val == null) {
				val = " ";
			} else if (val.equals("") || val.toString().equals("")) {
				val = " ";
			}
			strBuf.append(val);
			strBuf.append(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);

			if (attrTab.getSequenceNum() != null) {
				strBuf.append(attrTab.getSequenceNum().toString());
			} else {
				strBuf.append("0");
			}
			strBuf.append(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);

			if (attrTab.getSeededInd() != null) {
				strBuf.append(attrTab.getSeededInd().toString());
			} else {
				strBuf.append("0");
			}
			strBuf.append(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);

			val = attrTab.getTabTypeCode();
			if (val == null) {
				val = " ";
			} else if (val.equals("") || val.toString().equals("")) {
				val = " ";
			}
			strBuf.append(val);
			strBuf.append(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);

			// The importer turns a lone space in the two language fields back into an empty
			// string.
			val = attrGroup.getAllLanguages();
			if (val == null) {
				val = " ";
			} else if (val.equals("") || val.toString().equals("")) {
				val = " ";
			}
			strBuf.append(val);
			strBuf.append(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);

			val = attrTab.getAllLanguages();
			if (val == null) {
				val = " ";
			} else if (val.equals("") || val.toString().equals("")) {
				val = " ";
			}
			strBuf.append(val);
			strBuf.append(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);
		}

		// Example with delimiter D: group G of tab T gives DGD D2DVariantD0D0DTD D1D0D D D D.
		return strBuf.toString();
	}

	public List<AttributeDTO> importProfileAttr(Long profileId,
			String fileEncoding, MultipartFile multipartFile, Bsession bs)
			throws Exception {

		// Reads an uploaded CSV and builds or updates format attributes in memory. Groups, tabs,
		// association groups, code sets and key groups named in it are found by lower-case name or
		// created and stored. No format attribute is stored here; every attribute in the working
		// map is returned as a DTO.
		List<AttributeDTO> objList = new ArrayList<AttributeDTO>();

		// An empty upload is reported as a missing file.
		if (multipartFile.isEmpty()) {
			throw new ObjRequiredException("File name");
		}

		Bprofile bObj = pf_.getProfile(profileId, bs);
		if (bObj == null) {
			throw new ObjNotFoundException("Profile", profileId);
		}

		// Allowed data types come from the facade; processLine compares the type column against
		// this set exactly.
		List<String> attrDataTypeList = pf_.getFormatAttrDataTypeList(bs);
		HashSet<String> attrDataTypeSet = new HashSet<String>(attrDataTypeList);

		// Fetched once and passed down for rows whose seqGenInd is 1.
		Battr gtinAttrObj = pf_.getAttr(EPIMConstants.ATTR_GTIN, bs);

		// /////////// Existing data maintenance maps /////////////////////////////
		// Map used during import file processing to quickly determine whether an
		// Attribute exists or not
		HashMap<String, Long> existingAttrNameIDMap = new HashMap<String, Long>();
		HashMap<Long, BformatAttr> pkHash = new HashMap<Long, BformatAttr>();

		List<BformatAttr> fmtList = pf_.getFormatAttrList(profileId, bs);
		HashMap<Long, BformatAttr> formatAttrMap = new HashMap<Long, BformatAttr>();
		// formatAttrMap is the working set shared with processLine; imported rows update these
		// objects or are added next to them.
		for (BformatAttr fa : fmtList) {
			formatAttrMap.put(fa.getFormatAttrId(), fa);
		}
		if (formatAttrMap != null && formatAttrMap.size() > 0) {
			for (BformatAttr formatAttr : formatAttrMap.values()) {
				// use the lower case name as the key
				existingAttrNameIDMap.put(formatAttr.getName().toLowerCase(),
						formatAttr.getFormatAttrId());
				if (formatAttr.getPkeySeqNum() != null
						&& formatAttr.getPkeySeqNum().longValue() != 0) {
				}

				// Every existing attribute is put in the key map under its own key number, null or
				// 0 included, and a later attribute with the same number replaces an earlier one.
				pkHash.put(formatAttr.getPkeySeqNum(), formatAttr);
			}
		} else {
			formatAttrMap = new HashMap<Long, BformatAttr>();
		}

		/*
		 * Map to quickly determine if an Attribute Group exists and/or which
		 * Attribute Group an Attribute is being assigned to.
		 */
		HashMap<String, Long> existingAttrGroupNameIDMap = new HashMap<String, Long>();

		/*
		 * Map to quickly determine if an Attribute Tab exists and/or which
		 * Attribute Tab an Attribute Group is being assigned to.
		 */

		HashMap<String, BattrTab> existingAttrTabNameObjMap = new HashMap<String, BattrTab>();
		HashMap<String, BattrGroup> existingAttrGroupWithEmptyTabMap = new HashMap<String, BattrGroup>();

		// Attribute Groups by id; only untyped and Variant groups are taken here
		HashMap<Long, BattrGroup> attrGroupMap = new HashMap<Long, BattrGroup>();
		List<BattrGroup> attrGroupList = pf_.getAttrGroupList(profileId, bs);
		if (attrGroupList != null && attrGroupList.size() > 0) {
			for (BattrGroup attrGroup : attrGroupList) {
				// First pass: only untyped groups and Variant groups enter the lookup maps; other
				// typed groups stay out, except link groups, which the second pass adds.
				if (attrGroup.getGroupTypeCode() != null
						&& attrGroup.getGroupTypeCode().trim().length() != 0
						&& !attrGroup.getGroupTypeCode().equalsIgnoreCase(
								"Variant")) {
					continue;
				}

				attrGroupMap.put(attrGroup.getAttrGroupId(), attrGroup);
				// use the lower case name as the key
				existingAttrGroupNameIDMap.put(attrGroup.getName().toLowerCase(),
						attrGroup.getAttrGroupId());
				// A group's tab is registered by lower-case name; groups without a tab are
				// collected so they can be given the default tab.
				if (attrGroup.getBattrTab() != null) {
					existingAttrTabNameObjMap.put(attrGroup.getBattrTab().getName().toLowerCase(), attrGroup.getBattrTab());
				} else {
					existingAttrGroupWithEmptyTabMap.put(attrGroup.getName().toLowerCase(), attrGroup);
				}
			}
		}

		// Every tab of the profile is registered by lower-case name, replacing entries that came
		// from groups with the same name.
		List<BattrTab> attrTabList = pf_.getAttrTabList(profileId, bs);
		if (attrTabList != null && attrTabList.size() > 0) {
			for (BattrTab attrTab : attrTabList) {
				if (attrTab != null) {
					existingAttrTabNameObjMap.put(attrTab.getName().toLowerCase(), attrTab);
				}
			}
		}

		// Second pass: link-relationship groups enter the maps, so link pseudo rows from an export
		// find their existing group.
		if (attrGroupList != null && attrGroupList.size() > 0) {
			for (BattrGroup attrGroup : attrGroupList) {
				if (attrGroupMap != null
						&& (attrGroup.getGroupTypeCode() != null && attrGroup
								.getGroupTypeCode().length() > 0 && attrGroup
								.getGroupTypeCode().equalsIgnoreCase(
										"LinkRelationship"))) {
					attrGroupMap.put(attrGroup.getAttrGroupId(), attrGroup);
					// use the lower case name as the key
					existingAttrGroupNameIDMap.put(attrGroup.getName().toLowerCase(), attrGroup.getAttrGroupId());
					if (attrGroup.getBattrTab() != null) {
						existingAttrTabNameObjMap.put(attrGroup.getBattrTab().getName().toLowerCase(), attrGroup.getBattrTab());
						continue;
					} else {
						existingAttrGroupWithEmptyTabMap.put(attrGroup.getName().toLowerCase(), attrGroup);
					}

				}
			}
		}

		// The default tab is created and stored when absent. If storing fails, the error is logged
		// and the tab is not registered.
		BattrTab defAttrTab = existingAttrTabNameObjMap.get(EPIMConstants.DEF_ATTR_TAB_NAME.toLowerCase());
		if (defAttrTab == null) {
			defAttrTab = new BattrTab();
			defAttrTab.setName(EPIMConstants.DEF_ATTR_TAB_NAME);
			defAttrTab.setSeededInd(new Long(0));
			defAttrTab.setSequenceNum(new Long(1));
			defAttrTab.setProfileId(profileId);
			try {
				pf_.storeAttrTab(defAttrTab, bs, false);
				existingAttrTabNameObjMap.put(defAttrTab.getName().toLowerCase(), defAttrTab);
			} catch (Exception ex) {
				getLogger().severe(ex);
			}
		}

		// Groups without a tab get the default tab object in memory; that change is not stored
		// here.
		if (existingAttrGroupWithEmptyTabMap.size() > 0) {
			BattrGroup attrGroupObj = null;
			for (Iterator<BattrGroup> iterator = existingAttrGroupWithEmptyTabMap.values().iterator(); iterator.hasNext();) {
				attrGroupObj = iterator.next();
				attrGroupObj.setBattrTab(defAttrTab);
			}
		}

		/*
		 * Map to quickly determine which Business Key Group an Attribute is
		 * being assigned to
		 */
		HashMap<String, Long> existingBusKeyGroupNameIDMap = new HashMap<String, Long>();
		// Business Key Groups by id
		HashMap<Long, BbusKeyGroup> busKeyGroupMap = new HashMap<Long, BbusKeyGroup>();
		// Key groups, association groups and code sets are each loaded into a lower-case
		// name-to-id map and an id-to-object map; processLine extends both when it creates one.
		List<BbusKeyGroup> keyGroup = pf_.getBusKeyGroupList(bs);
		if (keyGroup != null && keyGroup.size() > 0) {
			for (BbusKeyGroup busKeyGroup : keyGroup) {
				existingBusKeyGroupNameIDMap.put(busKeyGroup.getName()
						.toLowerCase(), busKeyGroup.getBusKeyGroupId());
				busKeyGroupMap.put(busKeyGroup.getBusKeyGroupId(), busKeyGroup);
			}
		}

		/*
		 * Map to quickly determine which Association Group an Attribute is
		 * being assigned to
		 */
		HashMap<String, Long> existingAssocGroupNameIDMap = new HashMap<String, Long>();
		HashMap<Long, BassocGroup> assocGroupMap = new HashMap<Long, BassocGroup>();

		List<BassocGroup> assocGroupList = pf_.getAssocGroupList(bs);
		if (assocGroupList != null && assocGroupList.size() > 0) {
			for (BassocGroup assocGroup : assocGroupList) {
				existingAssocGroupNameIDMap.put(assocGroup.getName()
						.toLowerCase(), assocGroup.getAssocGroupId());
				assocGroupMap.put(assocGroup.getAssocGroupId(), assocGroup);
			}
		}

		/*
		 * Map to quickly determine which CodeSet an Attribute is being assigned
		 * to.
		 */
		HashMap<String, Long> existingCodeSetNameIDMap = new HashMap<String, Long>();
		HashMap<Long, BcodeSet> codeSetMap = new HashMap<Long, BcodeSet>();
		List<BcodeSet> codeSetList = pf_.getCodeSetList(bs);
		if (codeSetList != null && codeSetList.size() > 0) {
			for (BcodeSet cs : codeSetList) {
				existingCodeSetNameIDMap.put(cs.getName().toLowerCase(),
						cs.getCodeSetId());
				codeSetMap.put(cs.getCodeSetId(), cs);
			}
		}

		/*
		 * Map to quickly determine the relationship of a Common Attribute and a
		 * Format Attribute
		 */
		HashMap<String, Long> existingCommonAttributeNameIDMap = new HashMap<String, Long>();

		// /////////// Import Attribute File ///////////////////////////////
		Charset charset = null;
		// An unknown or malformed encoding name makes Charset.forName throw, which ends the import
		// before any row is read.
		charset = Charset.forName(fileEncoding);
		// Comma-separated input read with double quotes as the text qualifier, matching the
		// exporter.
		CsvReader csvReader = new CsvReader(multipartFile.getInputStream(),
				',', charset);
		String textQualifier = "" + '"';
		csvReader.setTextQualifier(textQualifier.charAt(0));
		csvReader.setUseTextQualifier(true);

		// The first record is the header; each later row is read by these header names.
		csvReader.readHeaders();
		String[] inputHeaders = csvReader.getHeaders();

		// /////////// Properties /////////////////////////////////////
		ArrayList<Bproperty> importFilePropetyList = new ArrayList<Bproperty>();
		boolean hasBusKeyColumn = false;
		boolean hasSpecialFunctionIndColumn = false;

		HashMap<String, Bproperty> propertyListMap = new HashMap<String, Bproperty>();
		// Profile properties keyed by lower-case name, so property headers match regardless of
		// case.
		List<Bproperty> profilePropertyList = propf_.getPropertyList(
				"Bprofile", new Long(profileId), "sequenceNum", true, bs);
		if (profilePropertyList != null && profilePropertyList.size() != 0) {
			for (Bproperty bProperty : profilePropertyList) {
				propertyListMap
						.put(bProperty.getPropertyName().toLowerCase(), bProperty);
			}
		}

		// Existing values are loaded so a reimport overwrites the value objects already attached
		// to an attribute instead of adding new ones.
		HashMap<Long, HashMap<Long, BpropertyValue>> formatAttrPropertyValuesMap = new HashMap<Long, HashMap<Long, BpropertyValue>>();
		if (profilePropertyList != null && profilePropertyList.size() > 0) {
			List<BpropertyValue> formatAttrPropertyValueList = propf_.getPropertyValueList(profilePropertyList, "BformatAttr", bs);
			
			if (formatAttrPropertyValueList != null
					&& formatAttrPropertyValueList.size() > 0) {
				for (BpropertyValue propVal : formatAttrPropertyValueList) {
					Long formatAttrId = propVal.getObjectId();
					HashMap<Long, BpropertyValue> propValMap = formatAttrPropertyValuesMap
							.get(formatAttrId);
					if (propValMap == null) {
						propValMap = new HashMap<Long, BpropertyValue>();
						formatAttrPropertyValuesMap.put(formatAttrId,
								propValMap);
					}
					propValMap.put(propVal.getBproperty().getPropertyId(),
							propVal);
				}
			}
		}

		// Property columns are those after the "Sequence" column, from column 19 on
		long seqNumIndex = -1L;
		// The scan starts at index 18, after the 18 fixed columns. It notes whether the special
		// function and business key columns are present and where Sequence is.
		if (inputHeaders.length >= 19) {
			for (int i = 18; i < (inputHeaders.length); i++) {
				String propertyName = inputHeaders[i];
				if (propertyName.equalsIgnoreCase("Special Function Indicator")) {
					hasSpecialFunctionIndColumn = true;
					continue;
				}
				// This header match is case-sensitive, unlike the Special Function Indicator and
				// Sequence matches.
				if (propertyName.equals("BusKeySeqNum")) {
					hasBusKeyColumn = true;
					continue;
				}
				if (propertyName.equalsIgnoreCase("Sequence")) {
					seqNumIndex = i;
					continue;
				}
				// Only headers after Sequence that name a profile property become property
				// columns; other headers are ignored. Example: Sequence, Color, Size with both
				// defined gives [Color, Size].
				if (seqNumIndex != -1L && i > seqNumIndex) {
					Bproperty bProperty = propertyListMap.get(propertyName.toLowerCase());
					if (bProperty != null) {
						importFilePropetyList.add(bProperty);
					}
				}
			}
		}

		// /////////// Attribute Group Mapping /////////////////////
		HashMap<String, Long> importAttrGroupStrIDMap = new HashMap<String, Long>();

		// Shared base for temporary ids: with base 1000, row 3 gets attribute id -1003.
		long systemTime = System.currentTimeMillis();
		long cnt = 0L;
		String firstColStr = null;
		// Each row is collected into a list in header order, so later code can read it by
		// position.
		while (csvReader.readRecord()) {
			cnt++;
			ArrayList<String> inputDataArray = new ArrayList<String>();
			
			getLogger().finest("Start cnt - " + cnt);

			// Cells are fetched by header name, one lookup per column.
			for (int i = 0; i < inputHeaders.length; i++) {
				String header = inputHeaders[i];
				String inputData = csvReader.get(header);
				getLogger().finest("row cnt - " + cnt + " name=" + header + " val=" + inputData);

				inputDataArray.add(inputData);
			}
			getLogger().finest("End cnt - " + cnt);

			if (inputDataArray.size() > 0) {
				firstColStr = inputDataArray.get(0);
				// Rows with a blank first cell are skipped, but cnt has already been counted, so
				// row numbers and temporary ids still include them.
				if (firstColStr == null || firstColStr.trim().equals("")) {
					// Skip rows without a value in the first column
				} else {
					this.processLine(profileId, cnt, systemTime, inputHeaders,
							inputDataArray, existingAttrNameIDMap,
							existingAttrGroupNameIDMap,
							importAttrGroupStrIDMap, existingAttrTabNameObjMap,
							existingAssocGroupNameIDMap,
							existingCodeSetNameIDMap,
							existingCommonAttributeNameIDMap,
							existingBusKeyGroupNameIDMap, hasBusKeyColumn,
							hasSpecialFunctionIndColumn, importFilePropetyList,
							attrGroupMap, formatAttrMap, codeSetMap,
							assocGroupMap, attrDataTypeSet, pkHash,
							busKeyGroupMap, gtinAttrObj,
							formatAttrPropertyValuesMap, bs);
				}
			}
		}

		// The reader is closed after the last row. An exception thrown during the rows leaves it
		// open.
		csvReader.close();

		// ////////////// Update Business Key Sequence Number ////////////
		ArrayList<Long> busKeySeqNumArrayList = new ArrayList<Long>();
		
		// Attributes with a positive business key number are sorted by it and renumbered from 1.
		// Example: 5, 2 and 9 become 2 to 1, 5 to 2 and 9 to 3.
		if (formatAttrMap != null) {
			BformatAttr fmtAttr = null;
			ArrayList<BformatAttr> busKeyFmtAttrObjList = new ArrayList<BformatAttr>();
			
			for (Iterator<BformatAttr> iterator = formatAttrMap.values().iterator(); iterator.hasNext();) {
				fmtAttr = iterator.next();
				if (fmtAttr.getBusKeySeqNum() != null
						&& fmtAttr.getBusKeySeqNum() > 0L) {
					busKeyFmtAttrObjList.add(fmtAttr);
				}
			}

			if (busKeyFmtAttrObjList.size() > 0) {
				// The comparator parses each number into an int and returns the difference.
				Collections.sort(busKeyFmtAttrObjList, new Comparator<Object>() {
					@Override
					public int compare(final Object o1, final Object o2) {
						int seq1 = Integer.parseInt(String.valueOf(((BformatAttr) o1).getBusKeySeqNum()));
						int seq2 = Integer.parseInt(String.valueOf(((BformatAttr) o2).getBusKeySeqNum()));
						return seq1 - seq2;
					}
				});
				
				BformatAttr busKeyFmtAttr = null;
				// Renumbering changes the objects held in formatAttrMap, so the returned DTOs
				// carry the new numbers.
				for (int i = 0; i < busKeyFmtAttrObjList.size(); i++) {
					busKeyFmtAttr = busKeyFmtAttrObjList.get(i);
					busKeyFmtAttr.setBusKeySeqNum(new Long(i + 1));
					busKeySeqNumArrayList.add(busKeyFmtAttr.getFormatAttrId());
				}
			}
		}

		OrderedHashMap<Long, BattrGroup> updatedAttrGroupMap = new OrderedHashMap<Long, BattrGroup>();
		HashMap<Long, BattrGroup> importLinkAttrGroupMap = new HashMap<Long, BattrGroup>();
		// Splits the group map into link-relationship groups, which are collected only when
		// profileId is negative, and all other groups.
		if (attrGroupMap != null && attrGroupMap.size() > 0) {
			for (BattrGroup bAttrGroupObject : attrGroupMap.values()) {
				if (bAttrGroupObject.getGroupTypeCode() != null
						&& bAttrGroupObject.getGroupTypeCode().length() > 0
						&& bAttrGroupObject.getGroupTypeCode().equalsIgnoreCase(
								"LinkRelationship")) {

					if (profileId != null && profileId < 0) {
						importLinkAttrGroupMap.put(bAttrGroupObject.getAttrGroupId(), bAttrGroupObject);
					}
				} else {
					updatedAttrGroupMap.put(bAttrGroupObject.getAttrGroupId(), bAttrGroupObject);
				}
			}
		}

		if (importLinkAttrGroupMap.size() > 0) {
			attrGroupMap.clear();
			attrGroupMap = updatedAttrGroupMap;
		}

		// Converts every entry of the working map, in HashMap order, including existing attributes
		// that no row touched.
		for (BformatAttr fmtAttr : formatAttrMap.values()) {
			AttributeDTO obj = ObjCopyUtil.copyObj(fmtAttr);
			objList.add(obj);
		}

		return objList;
	}

    private BformatAttr processLine(Long profileId, long cnt, long systemTime, String[] inputHeaders, ArrayList<String> inputDataArray,
            HashMap<String, Long> existingAttrNameIDMap, HashMap<String, Long> existingAttrGroupNameIDMap,
            HashMap<String, Long> importAttrGroupStrIDMap, HashMap<String, BattrTab> existingAttrTabNameObjMap,
            HashMap<String, Long> existingAssocGroupNameIDMap, HashMap<String, Long> existingCodeSetNameIDMap,
            HashMap<String, Long> existingCommonAttributeNameIDMap, HashMap<String, Long> existingBusKeyGroupNameIDMap,
            boolean hasBusKeyColumn, boolean hasSpecialFunctionIndColumn, ArrayList<Bproperty> importFilePropetyList,
            HashMap<Long, BattrGroup> attrGroupMap, HashMap<Long, BformatAttr> formatAttrMap,
            HashMap<Long, BcodeSet> codeSetMap, HashMap<Long, BassocGroup> assocGroupMap, HashSet<String> attrDataTypeSet,
            HashMap<Long, BformatAttr> pkHash, HashMap<Long, BbusKeyGroup> busKeyGroupMap, Battr gtinAttrObj, 
            HashMap<Long, HashMap<Long, BpropertyValue>> formatAttrPropertyValuesMap, Bsession bs) throws Exception {
        // Maps one CSV row onto a new or existing format attribute. Fixed columns are read by
        // index 0 to 17; later columns are read through a 1-based position counter whose start
        // depends on which optional columns the header has. The attribute ends up in formatAttrMap
        // under its id.
        BformatAttr importAttr = null;

        getLogger().fine("Expecting these columns in file: " + "Name,Description,Attribute Group,Associated Group,Code Set,Dynamic Association,Data Type,Data Size,Precision,Scale,Decimal Padding Indicator,Default Value,Is Required,Is Primary Key,Is Repeatable,Repeat Separator,Is Static,Common Attribute,BusKeySeqNum,BusKeyDupsInd,BusKeyGroup,Sequence");

        // Length and data type errors are thrown as checked Exceptions and abort the whole import;
        // only RuntimeExceptions are caught below.
        try {

            // Make sure there is data
            if (inputDataArray == null || inputDataArray.size() == 0) {
                return null;
            }
            String firstColStr = inputDataArray.get(0);
            if (firstColStr == null || firstColStr.trim().equals("")) {
                return null;
            }

            // remove leading and trailing spaces and strings from first col only (col name=name)
            String name = inputDataArray.get(0);
            if (name == null || name.length() == 0) {
                //No name for entry (blank)
                return null;
            }
            name = name.trim();
            if (name.length() == 0) {
                // Only spaces in string
                return null;
            }
            // Names over 255 characters are rejected after trimming.
            if (name.length() > 255) {
                String msg = "Error: Attribute name [" + name + "] is too long; max length allowed is 255.";
                getLogger().severe(msg);
                throw new Exception(msg);
            }
            // Line feeds are removed before the name is matched against existing attributes.
            name = StringUtils.stripStringLinefeed(name);

            // Names match existing attributes ignoring case, so reimporting a file updates those
            // attributes instead of creating copies.
            Long existingFormatAttrID = existingAttrNameIDMap.get(name.toLowerCase());
            if (existingFormatAttrID != null) {
                importAttr = formatAttrMap.get(existingFormatAttrID);
            }

            if (importAttr == null) {
                // New attributes get the negative temporary id built from the row number and the
                // import start time.
                Long newId = new Long(-(cnt + systemTime));
                importAttr = new BformatAttr();
                importAttr.setFormatAttrId(newId);
                importAttr.setName(name);
            }
            // The row number is the default sequence; a Sequence column read later replaces it.
            importAttr.setSequenceNum(new Long(cnt));

            //remove leading and trailing spaces and strings from description
            if (inputDataArray.size() >= 2) {
                String desc = inputDataArray.get(1);
                if (desc == null) {
                    desc = "";
                }
                desc = desc.trim();
                // Descriptions are trimmed and then cut to 512 characters rather than rejected.
                if (desc.length() > 512) {
                    desc = desc.substring(0, 512);
                }
                importAttr.setDescription(desc);
            }

            //remove leading and trailing spaces and strings from attr group name
            if (inputDataArray.size() >= 3) {
                String groupName = inputDataArray.get(2);
                if (groupName == null) {
                    groupName = "";
                }
                groupName = groupName.trim();
                if (groupName != null && groupName.length() > 0) {
                    groupName = StringUtils.stripStringLinefeed(groupName);
                    // Resolves or creates the group, whether it is given as a plain name or in the
                    // packed form written by the exporter.
                    importAttrGroup(groupName, profileId, importAttr, attrGroupMap, existingAttrGroupNameIDMap,
                            importAttrGroupStrIDMap, existingAttrTabNameObjMap, EPIMConstants.DEF_ATTR_TAB_NAME, bs);
                }

                // A link attribute group row is not processed any further.
                if (importAttr.getName() != null
                        && importAttr.getName().equalsIgnoreCase(EPIMConstants.IMPORT_EXPORT_LINK_ATTR_GROUP_KEY)) {
                    // A link pseudo row only serves to bring back its group; returning null here
                    // also keeps it out of formatAttrMap.
                    return null;
                }
            }

            //remove leading and trailing spaces and strings from dependent group name
            if (inputDataArray.size() >= 4) {
                // Assoc group name
                String assocGroupName = inputDataArray.get(3);
                if (assocGroupName == null) {
                    assocGroupName = "";
                }
                assocGroupName = assocGroupName.trim();
                if (assocGroupName != null && assocGroupName.length() > 0) {
                    assocGroupName = StringUtils.stripStringLinefeed(assocGroupName);
                    // The association group is cleared and resolved again only when the cell is
                    // non-blank; a blank cell keeps an existing attribute's group.
                    importAttr.setBassocGroup(null);
                    // Check for validity
                    Long existingAssocGroupID = existingAssocGroupNameIDMap.get(assocGroupName.toLowerCase());
                    if (existingAssocGroupID != null) {
                        BassocGroup bAssocGroup = assocGroupMap.get(existingAssocGroupID);
                        importAttr.setBassocGroup(bAssocGroup);
                    }
                    // An unknown name creates and stores a new association group. A creation
                    // failure is logged at the finest level and leaves the attribute without one.
                    if (importAttr.getBassocGroup() == null) {
                        try {
                            // Doesnt exist, create
                            BassocGroup bAssocGroup = new BassocGroup();
                            bAssocGroup.setName(assocGroupName);
                            bAssocGroup.setSeededInd(new Long(0));
                            bAssocGroup = pf_.storeAssocGroup(bAssocGroup, bs);
                            importAttr.setBassocGroup(bAssocGroup);
                            existingAssocGroupNameIDMap.put(bAssocGroup.getName().toLowerCase(),
                                    bAssocGroup.getAssocGroupId());
                            // Add it to lookup maps
                            assocGroupMap.put(bAssocGroup.getAssocGroupId(), bAssocGroup);
                        } catch (Exception e) {
                            getLogger().finest("Error in import creating association group:" + assocGroupName + ":" + e.getMessage());

                        }
                    }

                }
            }

            //remove leading and trailing spaces and strings from code set name
            if (inputDataArray.size() >= 5) {
                // Code set name
                String codeSetName = inputDataArray.get(4);
                if (codeSetName != null) {
                    codeSetName = codeSetName.trim();
                    codeSetName = StringUtils.stripStringLinefeed(codeSetName);
                }
                // Unlike the association group, the code set is always cleared, so a blank cell
                // removes an existing code set.
                importAttr.setBcodeSet(null);
                if (codeSetName != null && codeSetName.length() > 0) {
                    // Check for validity
                    Long existingCodeSetID = existingCodeSetNameIDMap.get(codeSetName.toLowerCase());
                    if (existingCodeSetID != null) {
                        BcodeSet bCodeSet = codeSetMap.get(existingCodeSetID);
                        importAttr.setBcodeSet(bCodeSet);
                    }
                    if (importAttr.getBcodeSet() == null) {
                        try {
                            // Doesnt exist, create
                            BcodeSet bCodeSet = new BcodeSet();
                            bCodeSet.setName(codeSetName);
                            bCodeSet.setNumLevels(new Long(0));
                            bCodeSet.setSeededInd(new Long(0));
                            // get default code set type
                            try {
                                // Errors while reading code set types are logged, and the code set
                                // is then stored without a type.
                                List<BcodeSetType> codeSetTypeList = pf_.getCodeSetTypeList(0, bs);
                                if (codeSetTypeList != null) {
                                    if (codeSetTypeList.size() > 1) {
                                        bCodeSet.setBcodeSetType(codeSetTypeList.get(0));
                                    }
                                }
                            } catch (Exception ex) {
                                getLogger().finest("Error in import getting code set types:" + ex.getMessage());
                            }
                            // Save
                            bCodeSet = pf_.storeCodeSet(bCodeSet, new HashMap(), new HashMap<String, String>(), bs);
                            // A newly stored code set is registered under its name so later rows
                            // reuse it instead of creating another.
                            importAttr.setBcodeSet(bCodeSet);
                            existingCodeSetNameIDMap.put(bCodeSet.getName().toLowerCase(), bCodeSet.getCodeSetId());
                            // Add it to lookup maps
                            codeSetMap.put(bCodeSet.getCodeSetId(), bCodeSet);
                        } catch (Exception e) {
                            getLogger().finest("Error in import creating code set:" + codeSetName + ":" + e.getMessage());
                        }
                    }
                }
            }

            if (inputDataArray.size() >= 6 && importAttr.getBcodeSet() != null && importAttr.getBcodeSet().getCodeSetId() != null) {

                String dynamicAssociationStr = inputDataArray.get(5);
                if (dynamicAssociationStr != null) {
                    dynamicAssociationStr = dynamicAssociationStr.trim();
                }
                if (dynamicAssociationStr != null) {
                    if (dynamicAssociationStr.length() > 0) {
                        // The dynamic association value is read but not applied.
                    }
                }
            }

            if (inputDataArray.size() >= 7) {

                // Remove leading and trailing spaces and strings from.
                String dt = inputDataArray.get(6);
                if (dt == null) {
                    dt = "";
                }
                dt = dt.trim();
                // Types over 32 characters or outside the allowed set abort the import with a
                // message naming the attribute.
                if (dt.length() > 32) {
                    String msg = "Error: Attribute data type [" + dt + "] is too long; max length allowed is 32.";
                    getLogger().severe(msg);
                    throw new Exception(msg);
                }
                if (!attrDataTypeSet.contains(dt)) {
                    String msg = "Error: Attribute data type [" + dt + "] is invalid for the attribute ["
                            + importAttr.getName() + "].";
                    getLogger().severe(msg);
                    throw new Exception(msg);
                }
                importAttr.setDataType(dt);
            }

            // Each numeric column is reset to 0 first; a blank or non-numeric cell then leaves 0,
            // even for an existing attribute that had another value.
            importAttr.setAttributeSize(new Long(0));
            if (inputDataArray.size() >= 8) {
                String attrSize = inputDataArray.get(7);
                if (attrSize != null) {
                    attrSize = attrSize.trim();
                }
                if (attrSize == null || attrSize.equals("")) {
                    importAttr.setAttributeSize(new Long(0));
                } else {
                    try {
                        importAttr.setAttributeSize(new Long(attrSize));
                    } catch (NumberFormatException e) {
                    }
                }
            }

            // A null cell makes the Long constructor throw NumberFormatException, which leaves the
            // default 0.
            importAttr.setAttributePrecision(new Long(0));
            if (inputDataArray.size() >= 9) {
                try {
                    String precision = inputDataArray.get(8);
                    if (precision != null) {
                        precision = precision.trim();
                    }
                    importAttr.setAttributePrecision(new Long(precision));
                } catch (NumberFormatException e) {
                }
            }

            importAttr.setAttributeScale(new Long(0));
            if (inputDataArray.size() >= 10) {
                try {
                    String attributeScale = inputDataArray.get(9);
                    if (attributeScale != null) {
                        attributeScale = attributeScale.trim();
                    }
                    importAttr.setAttributeScale(new Long(attributeScale));
                } catch (NumberFormatException e) {
                }
            }

            // Decimal padding indicator, parsed like the columns before it.
            importAttr.setDecimalPaddingInd(new Long(0));
            if (inputDataArray.size() >= 11) {
                try {
                    String attributeScale = inputDataArray.get(10);
                    if (attributeScale != null) {
                        attributeScale = attributeScale.trim();
                    }
                    importAttr.setDecimalPaddingInd(new Long(attributeScale));
                } catch (NumberFormatException e) {
                }
            }
            //Remove leading and trailing spaces and strings from default value
            if (inputDataArray.size() >= 12) {
                String dv = inputDataArray.get(11);
                if (dv == null) {
                    dv = "";
                }
                dv = dv.trim();
                // Default values over 255 characters abort the import.
                if (dv.length() > 255) {
                    String msg = "Error: Attribute default value [" + dv + "] is too long; max length allowed is 255.";
                    getLogger().severe(msg);
                    throw new Exception(msg);
                }
                importAttr.setColumnDefault(dv);
            }

            // Required when the first character, in upper case, is 1, Y or T: yes gives 1, no
            // gives 0.
            importAttr.setNullInd(new Long(0));
            if (inputDataArray.size() >= 13) {
                String isRequired = inputDataArray.get(12);
                if (isRequired != null) {
                    isRequired = isRequired.trim();
                }
                if (isRequired != null && isRequired.length() > 0) {
                    char c = isRequired.toUpperCase().charAt(0);
                    if (c == '1' || c == 'Y' || c == 'T') {
                        importAttr.setNullInd(new Long(1));
                    }
                }
            }

            // Only 1 to 5 count as key numbers; anything else, blank included, gives 0.
            importAttr.setPkeySeqNum(new Long(0));
            if (inputDataArray.size() >= 14) {
                String pkeySeqStr = inputDataArray.get(13);
                if (pkeySeqStr != null) {
                    pkeySeqStr = pkeySeqStr.trim();
                }
                boolean isPk = false;
                Long pkNum = null;
                try {
                    pkNum = Long.valueOf(pkeySeqStr);
                    if (pkNum >= 1L && pkNum <= 5L) {
                        isPk = true;
                    }
                } catch (Exception e) {
                }

                // Example: rows A and B both say 1. A is recorded in pkHash and B is not, yet both
                // attributes carry 1.
                if (isPk) {
                    BformatAttr pkAttr = pkHash.get(pkNum);
                    if (pkAttr == null) {
                        // not in hash yet
                        pkHash.put(pkNum, importAttr);
                        importAttr.setPkeySeqNum(pkNum);
                    } else {
                        // Duplicate pk sequence: only the first attribute is kept in the hash
                        importAttr.setPkeySeqNum(pkNum);
                    }
                } else {
                    importAttr.setPkeySeqNum(new Long(0));
                }
            }

            // Repeatable follows the same first-character rule as Required.
            importAttr.setRepeatableInd(new Long(0));
            if (inputDataArray.size() >= 15) {
                String isRepeatable = inputDataArray.get(14);
                if (isRepeatable != null) {
                    isRepeatable = isRepeatable.trim();
                }
                if (isRepeatable != null && isRepeatable.length() > 0) {
                    char c = isRepeatable.toUpperCase().charAt(0);
                    if (c == '1' || c == 'Y' || c == 'T') {
                        importAttr.setRepeatableInd(new Long(1));
                    }
                }
            }

            // The separator is kept only for repeatable attributes; otherwise it stays null.
            importAttr.setRepeatSeparator(null);
            if (inputDataArray.size() >= 16) {
                if (inputDataArray.size() >= 16 && importAttr.getRepeatableInd().longValue() == 1) {

                    String repeatSeparator = inputDataArray.get(15);
                    if (repeatSeparator != null) {
                        repeatSeparator = repeatSeparator.trim();
                    }
                    importAttr.setRepeatSeparator(repeatSeparator);
                }
            }

            // Defaults to static and not dynamic. A first character of 0, N or F clears static; 2
            // sets dynamic and keeps static.
            importAttr.setStaticInd(new Long(1));
            importAttr.setDynAttrInd(new Long(0));
            if (inputDataArray.size() >= 17) {
                String isStatic = inputDataArray.get(16);
                if (isStatic != null) {
                    isStatic = isStatic.trim();
                }
                if (isStatic != null && isStatic.length() > 0) {
                    char c = isStatic.toUpperCase().charAt(0);
                    if (c == '0' || c == 'N' || c == 'F') {
                        importAttr.setStaticInd(new Long(0));
                    } else if (c == '2') {
                        importAttr.setDynAttrInd(new Long(1));
                    }
                }
            }
            // Common Attribute
            String commonAttrStr = importAttr.getName();
            if (inputDataArray.size() >= 18) {
                // Name of common attribute(s):
                commonAttrStr = inputDataArray.get(17);
                if (commonAttrStr != null) {
                    commonAttrStr = commonAttrStr.trim();
                    commonAttrStr = StringUtils.stripStringLinefeed(commonAttrStr);
                }
                if (commonAttrStr == null || commonAttrStr.length() == 0) {
                    // Could be none, so default to attr name
                    commonAttrStr = importAttr.getName();
                }
            }
            // Attributes without a Battr get a new one; an existing attribute keeps its own.
            if (importAttr.getBattr() == null) {
                Battr battr = addNewBAttr(importAttr, true);
                importAttr.setBattr(battr);
            }

            // Index 18 holds the special function indicator only when the header had that column.
            if (hasSpecialFunctionIndColumn) {
                // Special function column follows the common attribute column
                if (inputDataArray.size() >= 19) {
                    String SpecialFunctionInd = inputDataArray.get(18);
                    if (SpecialFunctionInd != null) {
                        SpecialFunctionInd = SpecialFunctionInd.trim();
                    }
                    if (SpecialFunctionInd != null && SpecialFunctionInd.length() > 0) {
                        try {
                            importAttr.setSpecialFunctionInd(new Long(SpecialFunctionInd));
                        } catch (Exception e) {
                        }
                    }
                }
            }

            // curPos is 1-based, so cell curPos - 1 is read. Example: with the special function
            // column, the key number is read from index 19, its duplicate flag from 20 and the
            // group from 21.
            int curPos = 19;
            if (hasSpecialFunctionIndColumn) {
                curPos = 20;
            }
            // Bus key columns next if they exist
            if (hasBusKeyColumn) {

                // The key number is cleared and read again when the column exists; unparsable text
                // leaves it null.
                importAttr.setBusKeySeqNum(null);
                if (inputDataArray.size() >= curPos) {
                    String busKeySeq = inputDataArray.get(curPos - 1);
                    if (busKeySeq != null) {
                        busKeySeq = busKeySeq.trim();
                    }
                    if (busKeySeq != null && busKeySeq.length() > 0) {
                        try {
                            importAttr.setBusKeySeqNum(new Long(busKeySeq));
                        } catch (Exception e) {
                        }
                    }
                }
                curPos++;

                if (inputDataArray.size() >= curPos) {
                    String busKeyDupsInd = inputDataArray.get(curPos - 1);
                    if (busKeyDupsInd != null) {
                        busKeyDupsInd = busKeyDupsInd.trim();
                    }

                    // Default to null
                    importAttr.setBusKeyDupsInd(null);
                    // Needs sequence number
                    if (importAttr.getBusKeySeqNum() != null && importAttr.getBusKeySeqNum() > 0) {
                        if (busKeyDupsInd != null && busKeyDupsInd.length() > 0) {
                            try {
                                importAttr.setBusKeyDupsInd(new Long(busKeyDupsInd));
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                curPos++;

                if (inputDataArray.size() >= curPos) {
                    // Bus key group name
                    String busKeyGroupName = inputDataArray.get(curPos - 1);
                    if (busKeyGroupName != null) {
                        busKeyGroupName = busKeyGroupName.trim();
                    }
                    // Default to null
                    importAttr.setBbusKeyGroup(null);
                    // An unknown key group name creates and stores a new group and registers it
                    // for later rows; a failure is logged and leaves the attribute without one.
                    if (busKeyGroupName != null && !busKeyGroupName.equals("")) {
                        // Check for validity
                        Long existingBusKeyGroupID = existingBusKeyGroupNameIDMap.get(busKeyGroupName.toLowerCase());
                        if (existingBusKeyGroupID != null) {
                            BbusKeyGroup busKeyGroup = busKeyGroupMap.get(existingBusKeyGroupID);
                            importAttr.setBbusKeyGroup(busKeyGroup);
                        }
                        if (importAttr.getBbusKeyGroup() == null) {
                            // Create the missing group
                            try {
                                BbusKeyGroup newBusKeyGroup = new BbusKeyGroup();
                                newBusKeyGroup.setName(busKeyGroupName);
                                newBusKeyGroup = pf_.storeBusKeyGroup(newBusKeyGroup, bs);
                                importAttr.setBbusKeyGroup(newBusKeyGroup);
                                existingBusKeyGroupNameIDMap.put(newBusKeyGroup.getName().toLowerCase(),
                                        newBusKeyGroup.getBusKeyGroupId());
                                // Add it to lookup maps
                                busKeyGroupMap.put(newBusKeyGroup.getBusKeyGroupId(), newBusKeyGroup);
                            } catch (Exception e) {
                                getLogger().finest("Error in import creating attribute group:" + busKeyGroupName + ":" + e.getMessage());
                            }
                        }
                    }
                }
                // Next column
                curPos++;
            }

            // Each optional column is used only when the header at the current position has its
            // name, ignoring case; otherwise curPos stays and the next name is tried. This way
            // files that leave out some of these columns still line up.
            if (inputHeaders.length >= curPos) {
                if (inputHeaders[curPos - 1].equalsIgnoreCase("seqGenInd")) {
                    if (inputDataArray.size() >= curPos) {
                        String seqGenInd = inputDataArray.get(curPos - 1);
                        if (seqGenInd != null) {
                            seqGenInd = seqGenInd.trim();
                        }

                        if (seqGenInd != null && seqGenInd.length() > 0) {
                            try {
                                importAttr.setSeqGenInd(new Long(seqGenInd));
                                // A sequence-generated attribute is linked to the Battr named by
                                // ATTR_GTIN instead of its own.
                                if (importAttr.getSeqGenInd() == 1) {
                                    if (gtinAttrObj == null) {
                                        gtinAttrObj = pf_.getAttr(EPIMConstants.ATTR_GTIN, bs);
                                    }
                                    importAttr.setBattr(gtinAttrObj);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    curPos++;
                }
            }
            // The remaining named columns follow the exporter's order: restrictedName,
            // validationLevelInd, multiLangSupportInd, customWidgetInd, customWidgetDetails,
            // allLanguages and attrSecurityOwnerInd.
            if (inputHeaders.length >= curPos) {
                if (inputHeaders[curPos - 1].equalsIgnoreCase("restrictedName")) {
                    if (inputDataArray.size() >= curPos) {
                        // Restricted name.
                        String restrictedName = inputDataArray.get(curPos - 1);
                        if (restrictedName != null) {
                            restrictedName = restrictedName.trim();
                            restrictedName = StringUtils.stripStringLinefeed(restrictedName);
                        }
                        importAttr.setRestrictedName(restrictedName);
                    }
                    curPos++;
                }
            }
            if (inputHeaders.length >= curPos) {
                if (inputHeaders[curPos - 1].equalsIgnoreCase("validationLevelInd")) {
                    if (inputDataArray.size() >= curPos) {
                        String validationLevelInd = inputDataArray.get(curPos - 1);
                        if (validationLevelInd != null) {
                            validationLevelInd = validationLevelInd.trim();
                        }
                        if (validationLevelInd != null && validationLevelInd.length() > 0) {
                            try {
                                importAttr.setValidationLevelInd(new Long(validationLevelInd));
                            } catch (Exception e) {
                            }
                        }
                    }
                    curPos++;
                }
            }
            if (inputHeaders.length >= curPos) {
                if (inputHeaders[curPos - 1].equalsIgnoreCase("multiLangSupportInd")) {
                    if (inputDataArray.size() >= curPos) {
                        String multiLangSupportInd = inputDataArray.get(curPos - 1);
                        if (multiLangSupportInd != null) {
                            multiLangSupportInd = multiLangSupportInd.trim();
                        }
                        if (multiLangSupportInd != null && multiLangSupportInd.length() > 0) {
                            try {
                                importAttr.setMultiLangSupportInd(new Long(multiLangSupportInd));
                            } catch (Exception e) {
                            }
                        }
                    }
                    curPos++;
                }
            }

            if (inputHeaders.length >= curPos) {
                if (inputHeaders[curPos - 1].equalsIgnoreCase("customWidgetInd")) {
                    if (inputDataArray.size() >= curPos) {
                        String customWidgetInd = inputDataArray.get(curPos - 1);
                        if (customWidgetInd != null) {
                            customWidgetInd = customWidgetInd.trim();
                        }
                        if (customWidgetInd != null && customWidgetInd.length() > 0) {
                            try {
                                importAttr.setCustomWidgetInd(new Long(customWidgetInd));
                            } catch (Exception e) {
                            }
                        }
                    }
                    curPos++;
                }
            }
            if (inputHeaders.length >= curPos) {
                if (inputHeaders[curPos - 1].equalsIgnoreCase("customWidgetDetails")) {
                    if (inputDataArray.size() >= curPos) {
                        String customWidgetDetails = inputDataArray.get(curPos - 1);
                        if (customWidgetDetails != null) {
                            if (customWidgetDetails.length() > 0) {
                                try {
                                    // Attribute names in square brackets are rewritten to format
                                    // id references, resolved against the attributes known so far
                                    // in this import.
                                    importAttr.setCustomWidgetDetails(replaceAttrNameWithFName(customWidgetDetails, true, formatAttrMap, bs));
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    curPos++;
                }
            }
            if (inputHeaders.length >= curPos) {
                if (inputHeaders[curPos - 1].equalsIgnoreCase("allLanguages")) {
                    if (inputDataArray.size() >= curPos) {
                        String allLanguages = inputDataArray.get(curPos - 1);
                        if (allLanguages != null) {
                            if (allLanguages.length() > 0) {
                                try {
                                    importAttr.setAllLanguages(allLanguages);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    curPos++;
                }
            }
            if (inputHeaders.length >= curPos) {
                if (inputHeaders[curPos - 1].equalsIgnoreCase("attrSecurityOwnerInd")) {
                    // When the column is present the owner indicator defaults to 0, and unparsable
                    // text also gives 0.
                    importAttr.setAttrSecurityOwnerInd(new Long(0));
                    if (inputDataArray.size() >= curPos) {
                        String attrSecurityOwnerIndStr = inputDataArray.get(curPos - 1);
                        if (attrSecurityOwnerIndStr != null) {
                            if (attrSecurityOwnerIndStr.length() > 0) {
                                try {
                                    importAttr.setAttrSecurityOwnerInd(new Long(attrSecurityOwnerIndStr));
                                } catch (Exception e) {
                                    importAttr.setAttrSecurityOwnerInd(new Long(0));
                                }
                            }
                        }
                    }
                    curPos++;
                }
            }
            // The Sequence column is read by position without a header check and replaces the
            // row-number sequence.
            if (inputDataArray.size() >= curPos) {
                String sequenceNum = inputDataArray.get(curPos - 1);
                if (sequenceNum != null) {
                    sequenceNum = sequenceNum.trim();
                }
                if (sequenceNum != null && sequenceNum.length() > 0) {
                    try {
                        importAttr.setSequenceNum(new Long(sequenceNum));
                    } catch (Exception e) {
                    }
                }
                // Next column
                curPos++;
            }
            // Property values are read by position, starting at the column right after Sequence,
            // in the order of importFilePropetyList.
            if (inputDataArray.size() >= curPos) {
                // Check for extended properties
                if (importFilePropetyList != null && importFilePropetyList.size() > 0) {
                    HashMap<Long, BpropertyValue> propValueObjMap = formatAttrPropertyValuesMap
                            .get(importAttr.getFormatAttrId());
                    if (propValueObjMap == null) {
                        propValueObjMap = new HashMap<Long, BpropertyValue>();
                        formatAttrPropertyValuesMap.put(importAttr.getFormatAttrId(), propValueObjMap);
                    }
                    // The counter starts one before the first property cell and is advanced before
                    // each read. Example: curPos 31 starts it at 29, so the first property comes
                    // from index 30.
                    int currentToken = curPos - 2;
                    for (Iterator<Bproperty> iterator = importFilePropetyList.iterator(); iterator.hasNext();) {
                        Bproperty bProperty = iterator.next();
                        currentToken++;
                        if (inputDataArray.size() >= (currentToken + 1)) {
                            String propValue = inputDataArray.get(currentToken);
                            BpropertyValue bPropertyValueObj = propValueObjMap.get(bProperty.getPropertyId());
                            if (bPropertyValueObj == null) {
                                // Create New
                                bPropertyValueObj = new BpropertyValue();
                                // New values get a negative temporary id from row, base time and
                                // column. Example: base 1000, row 3, column 30 gives -1033.
                                bPropertyValueObj.setPropertyValueId(new Long(-(cnt + systemTime + currentToken)));
                                bPropertyValueObj.setBproperty(bProperty);
                                bPropertyValueObj.setObjectType("BformatAttr");
                                bPropertyValueObj.setObjectId(importAttr.getFormatAttrId());
                                propValueObjMap.put(bProperty.getPropertyId(), bPropertyValueObj);
                            }

                            // Only VARCHAR values keep their surrounding spaces
                            if (propValue != null) {
                                // Values of non-VARCHAR properties are trimmed; VARCHAR values
                                // keep their spaces.
                                if (!bProperty.getDataType().equalsIgnoreCase("VARCHAR")) {
                                    propValue = propValue.trim();  
                                }
                            }
                            bPropertyValueObj.setPropertyValue(propValue);
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            // The trace is printed and processing ends, but the attribute built so far is still
            // put into the working map below.
            e.printStackTrace();
        }
        // New attributes are added and existing ones put back under the same id, so later rows and
        // the final conversion see them.
        if (importAttr != null) {
            if (importAttr.getFormatAttrId() != null) {
                formatAttrMap.put(importAttr.getFormatAttrId(), importAttr);
            }
        }
        return importAttr;
    }

	private void importAttrGroup(final String importAttrGroupStr, final Long profileId,
			final BformatAttr importAttr,
			final HashMap<Long, BattrGroup> attrGroupMap1,
			final HashMap<String, Long> existingAttrGroupNameIDMap, final HashMap<String, Long> importAttrGroupStrIDMap,
			final HashMap<String, BattrTab> existingAttrTabNameObjMap, final String defAttrTabName,
			final Bsession bs) {
		// Resolves a group cell to a group for the attribute, creating and storing the group and
		// its tab when they are missing. Results are cached in importAttrGroupStrIDMap so repeated
		// cells reuse the same group.
		BattrGroup attrGroup = null; 

		if (importAttrGroupStr == null || importAttrGroupStr.equals(""))
			return;
		String importAttrGroupStrN = importAttrGroupStr.trim();
		if (importAttrGroupStrN.equals(""))
			return;
		// The attribute's group is cleared first; paths where nothing resolves leave it with no
		// group.
		importAttr.setBattrGroup(null);
		
		Long attrGroupID;
		// A cell already seen in this import reuses the cached group at once.
		attrGroupID = importAttrGroupStrIDMap.get(importAttrGroupStrN.toLowerCase());
		if (attrGroupID != null) {
			attrGroup = attrGroupMap1.get(attrGroupID);
			importAttr.setBattrGroup(attrGroup);
		}
		if (attrGroup != null)
			return;

		BattrTab attrTab = null;
		// Packed form from exportAttrGroupToString: fields are read by position, and empty tokens
		// are skipped by StringTokenizer, which is why the exporter writes a space in place of
		// empty text.
		if (importAttrGroupStrN.startsWith(EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM)) {
			boolean foundGroupFlag = false, foundTabFlag = false;
			// Delimited fields: group name, description, sequence, type, seeded, collapsed,
			// tab name, tab description, tab sequence, tab seeded, tab type, group languages, tab languages
			StringTokenizer st = new StringTokenizer(importAttrGroupStrN,
					EPIMConstants.ATTR_GROUP_TAB_FIELD_DELIM);
			String val = "";
			// pos counts the tokens read, so each branch below handles one field.
			for (int pos = 0; st.hasMoreTokens(); pos++) {
				val = st.nextToken();
				if (val == null)
					val = "";
				val = val.trim();
				// Position 0 is the group name. A group found by name is used as it is and parsing
				// stops, ignoring every later field.
				if (pos == 0) {
					if (val != null) {
						val = val.trim();
						val = StringUtils.stripStringLinefeed(val);
					}
					if (val == null)
						val = "Default Start Group";
					attrGroupID = existingAttrGroupNameIDMap.get(val.toLowerCase());
					if (attrGroupID != null) {
						attrGroup = attrGroupMap1.get(attrGroupID);
					}
					if(attrGroup == null) {
						foundGroupFlag = false;
						attrGroup = new BattrGroup();
						attrGroup.setProfileId(profileId);
						attrGroup.setName(val);
					} else {
						foundGroupFlag = true;
						break;
					}
					
				} else if (pos == 1 && attrGroup != null) {
					// Positions 1 to 5 fill a new group's description, sequence, type, seeded and
					// collapsed fields.
					attrGroup.setDescription(val);
				} else if (pos == 2 && attrGroup != null) {
					if (val != null && !val.equals("")) {
						try {
							attrGroup.setSequenceNum(new Long(val));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					// A missing or unparsable group sequence becomes 1.
					if (attrGroup.getSequenceNum() == null) 
						attrGroup.setSequenceNum(new Long(1));
				} else if (pos == 3 && attrGroup != null) {
					attrGroup.setGroupTypeCode(val);
				} else if (pos == 4 && attrGroup != null) {
					attrGroup.setSeededInd(new Long(0));
					if (val != null && !val.equals("")) {
						try {
							attrGroup.setSeededInd(new Long(val));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					if (attrGroup.getSeededInd() == null) 
						attrGroup.setSeededInd(new Long(0));
				} else if (pos == 5 && attrGroup != null) {
					attrGroup.setCollapsedInd(null);
					if (val != null && !val.equals("")) {
						try {
							attrGroup.setCollapsedInd(new Long(val));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} else if (pos == 6) {
					// Position 6 is the tab name, where blank means the default tab. Finding an
					// existing tab stops parsing, so the group's language field at position 11 is
					// then not read either.
					if (val != null) {
						val = val.trim();
						val = StringUtils.stripStringLinefeed(val);
					}
					if (val == null || val.equals("")) {
						val = defAttrTabName;
					}
					if (val == null)
						val = "";
					// Tabs are matched by lower-case name among the tabs known so far in this
					// import.
					attrTab = existingAttrTabNameObjMap.get(val.toLowerCase());
					if(attrTab == null) {
						attrTab = new BattrTab();
						attrTab.setProfileId(profileId);
						foundTabFlag = false;
						attrTab.setName(val);
					} else {
						foundTabFlag = true;
						break;
					}
				} else if (pos == 7 && attrTab != null) {
					attrTab.setDescription(val);
				} else if (pos == 8 && attrTab != null) {
					if (val != null && !val.equals("")) {
						try {
							attrTab.setSequenceNum(new Long(val));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} else if (pos == 9 && attrTab != null) {
					attrTab.setSeededInd(new Long(0));
					if (val != null && !val.equals("")) {
						try {
							attrTab.setSeededInd(new Long(val));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					if (attrTab.getSeededInd() == null) {
						attrTab.setSeededInd(new Long(0));
					}
				} else if (pos == 10 && attrTab != null) {
					attrTab.setTabTypeCode(val);
				} else if (pos == 11 && attrGroup != null) {
					// The exporter's placeholder space becomes an empty string again.
					if (val == null || val.equals(" "))
						val = "";
					attrGroup.setAllLanguages(val);
				} else if (pos == 12 && attrTab != null) {
					if (val == null || val.equals(" "))
						val = "";
					attrTab.setAllLanguages(val);
				}
			}

			// An existing group only needs to be assigned and cached.
			if (foundGroupFlag && attrGroup != null) {
				importAttr.setBattrGroup(attrGroup);
				importAttrGroupStrIDMap.put(importAttrGroupStrN, attrGroup.getAttrGroupId());
				return;
			}

			// A newly built tab gets the next free tab sequence number and is stored and
			// registered; a store failure is printed and the tab is not registered.
			if (!foundTabFlag && attrTab != null ) {
				attrTab.setSequenceNum(new Long(getNextAttrTabSeqNum(existingAttrTabNameObjMap)));
				attrTab.setProfileId(profileId);
				try {
					ProfileFacade.getInstance().storeAttrTab(attrTab, bs, false);
					existingAttrTabNameObjMap.put(attrTab.getName().toLowerCase(), attrTab);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			// The new group is linked to the tab found or built; a cell without a position 6
			// leaves attrTab null and the group without a tab. Only a successful store registers
			// the group.
			if(attrGroup != null) {
				attrGroup.setBattrTab(attrTab);
				try {
					ProfileFacade.getInstance().storeAttrGroup(attrGroup, bs, false);
					importAttr.setBattrGroup(attrGroup);
					existingAttrGroupNameIDMap.put(attrGroup.getName().toLowerCase(), attrGroup.getAttrGroupId());
					attrGroupMap1.put(attrGroup.getAttrGroupId(), attrGroup);
					importAttrGroupStrIDMap.put(importAttrGroupStrN, attrGroup.getAttrGroupId());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			return;
		}

		// Plain form: the whole cell is the group name, matched ignoring case.
		String name = importAttrGroupStrN;
		name = name.toLowerCase();
		attrGroupID = existingAttrGroupNameIDMap.get(name);
		if (attrGroupID != null) {
			attrGroup = attrGroupMap1.get(attrGroupID);
		}

		// An unknown name creates a group on the default tab, building and storing that tab first
		// when needed. The new group gets the next free group sequence number.
		if (attrGroup == null) {
			attrTab = existingAttrTabNameObjMap.get(defAttrTabName.toLowerCase());
			if (attrTab == null) {
				attrTab = new BattrTab();
				attrTab.setName(defAttrTabName);
				attrTab.setSeededInd(new Long(0));
				attrTab.setSequenceNum(new Long(getNextAttrTabSeqNum(existingAttrTabNameObjMap)));
				attrTab.setProfileId(profileId);
				try {
					ProfileFacade.getInstance().storeAttrTab(attrTab, bs, false);
					existingAttrTabNameObjMap.put(attrTab.getName().toLowerCase(), attrTab);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			attrGroup = new BattrGroup();
			attrGroup.setProfileId(profileId);
			attrGroup.setName(importAttrGroupStrN);
			attrGroup.setDescription("");
			attrGroup.setSeededInd(new Long(0));
			attrGroup.setSequenceNum(new Long(getNextAttrGroupSeqNum(attrGroupMap1)));
			attrGroup.setBattrTab(attrTab);
			try {
				ProfileFacade.getInstance().storeAttrGroup(attrGroup, bs, false);
			} catch (Exception e) {
				// A failed store is logged, but the unsaved group is still assigned and registered
				// below.
				getLogger().severe("Fail to store the importAttrGroupStr: " + importAttrGroupStrN + " and error is: " + e.getMessage());
				e.printStackTrace();
			}
		}

		// Registers the group under its name and under the cell text so later rows find it.
		importAttr.setBattrGroup(attrGroup);
		existingAttrGroupNameIDMap.put(attrGroup.getName().toLowerCase(), attrGroup.getAttrGroupId());
		importAttrGroupStrIDMap.put(importAttrGroupStrN.toLowerCase(), attrGroup.getAttrGroupId());
		attrGroupMap1.put(attrGroup.getAttrGroupId(), attrGroup);
	}

	private String replaceAttrNameWithFName(final String sourceStr, final boolean getF,
			final HashMap<Long, BformatAttr> formatAttrMap, final Bsession bs) {
		// Rewrites bracketed references in a text: with getF, [name] becomes [F_id]; otherwise
		// [F_id] becomes [name]. Tokens that do not resolve, or that raise errors, stay unchanged.
		String result = sourceStr;
		if (sourceStr == null || sourceStr.length() <= 0)
			return result;

		
		List<String> matchList = new ArrayList<String>();
		// The lazy group stops at the first closing bracket, so "[A] and [B]" yields A and B.
		Pattern p = Pattern.compile("\\[(.*?)\\]");
		Matcher m = p.matcher(sourceStr);
		while (m.find()) {
			matchList.add(m.group(1));
		}

		BformatAttr a = null;
		for (String str : matchList) {
			try {
				// Example: with Color at id -1003, "[Color] > 0" becomes "[F_-1003] > 0".
				if (getF) {
					a = getFormatAttrByName(str, formatAttrMap, bs);
					if (a != null)
						result = StringUtils.replace(result, "[" + str + "]", "[F_" + a.getFormatAttrId() + "]");
				} else // handle F_*** fname
				{
					// Drops the two-character prefix and looks the rest up as an id; a token
					// without a number after it throws, and that exception is ignored.
					a = formatAttrMap.get(Long.valueOf(str.substring(2)));
					if (a != null)
						result = StringUtils.replace(result, "[" + str + "]", "[" + a.getName() + "]");
				}
			} catch (Exception ex) {
			}
		}
		return result;
	}

	private BformatAttr getFormatAttrByName(final String name,
			final HashMap<Long, BformatAttr> formatAttrMap, final Bsession bs) {
		// Finds an attribute by name ignoring case: first in the given map, then among the item
		// state attributes. The first match in iteration order wins.
		BformatAttr result = null;
		if (name != null && name.length() > 0) {
			BformatAttr formatAttr = null;
			Long key = null;
			Iterator<Long> iter = formatAttrMap.keySet().iterator();
			while (iter.hasNext()) {
				key = iter.next();
				if (key == null)
					continue;
				formatAttr = formatAttrMap.get(key);
				if (formatAttr.getName() == null)
					continue;
				if (formatAttr.getName().equalsIgnoreCase(name)) {
					result = formatAttr;
					break;
				}
			}
		}

		// The item state attributes are fetched only when the profile map has no match.
		if (result == null) {
			LinkedHashMap<Long, BformatAttr> stateFormatAttrMap = getItemStateFormatAttrMap(bs);

			String eName = null;
			
			for (Map.Entry<Long, BformatAttr> e : stateFormatAttrMap.entrySet()) {
				if (e.getValue().getName() == null)
					continue;
				eName = e.getValue().getName();
				if (eName.equalsIgnoreCase(name)) {
					result = e.getValue();
					break;
				}
			}
		}
		return result;
	}

	public LinkedHashMap<Long, BformatAttr> getItemStateFormatAttrMap(final Bsession bs) {
		// The LinkedHashMap keeps the facade's list order, so name lookups through it find matches
		// in that order.
		LinkedHashMap<Long, BformatAttr> m = new LinkedHashMap<Long, BformatAttr>();
		ArrayList<BformatAttr> stateFormatAttrList = RepositoryDataFacade.getInstance().getItemStateFormatAttrList(bs);
		for (BformatAttr fa : stateFormatAttrList) {
			m.put(fa.getFormatAttrId(), fa);
		}
		return m;
	}

	private static int getNextAttrGroupSeqNum(final HashMap<Long, BattrGroup> attrGroupMap) {
		Iterator<BattrGroup> iterator = attrGroupMap.values().iterator();
		// Returns one more than the highest group sequence number, with 1 as the floor. Groups
		// without a number are numbered after that maximum. Example: 3, 7 and null give the null
		// group 8 and return 9; an empty map returns 2.
		int curSeqNum = 1;
		BattrGroup attrGroup = null;

		ArrayList<BattrGroup> invalidSeqNumAttrGroupList = new ArrayList<BattrGroup>();
		while (iterator.hasNext()) {
			attrGroup = iterator.next();
			if (attrGroup.getSequenceNum() != null) {
				if (attrGroup.getSequenceNum().intValue() > curSeqNum)
					curSeqNum = attrGroup.getSequenceNum().intValue();
			} else
				invalidSeqNumAttrGroupList.add(attrGroup);
		}
		// Filling in missing numbers changes those groups in memory only; nothing is stored here.
		if (invalidSeqNumAttrGroupList.size() > 0) {
			Iterator<BattrGroup> iter = invalidSeqNumAttrGroupList.iterator();
			while (iter.hasNext()) {
				attrGroup = iter.next();
				curSeqNum++;
				attrGroup.setSequenceNum(new Long(curSeqNum));
			}
		}
		// The returned number follows every number assigned above, so it never repeats one of
		// them.
		curSeqNum++;
		return curSeqNum;
	}

	private static int getNextAttrTabSeqNum(final HashMap<String, BattrTab> existingAttrTabNameObjMap) {
		Iterator<BattrTab> iterator = existingAttrTabNameObjMap.values().iterator();
		// Same rule as for groups, applied to tabs: example 2, 5 and null give the null tab 6 and
		// return 7.
		int curSeqNum = 1;
		BattrTab attrTab = null;

		ArrayList<BattrTab> invalidSeqNumAttrTabList = new ArrayList<BattrTab>();
		while (iterator.hasNext()) {
			attrTab = iterator.next();
			if (attrTab.getSequenceNum() != null) {
				if (attrTab.getSequenceNum().intValue() > curSeqNum)
					curSeqNum = attrTab.getSequenceNum().intValue();
			} else
				invalidSeqNumAttrTabList.add(attrTab);
		}
		if (invalidSeqNumAttrTabList.size() > 0) {
			Iterator<BattrTab> iter = invalidSeqNumAttrTabList.iterator();
			while (iter.hasNext()) {
				attrTab = iter.next();
				curSeqNum++;
				attrTab.setSequenceNum(new Long(curSeqNum));
			}
		}
		curSeqNum++;
		return curSeqNum;
	}

	public void setAttrTabOrder(final ArrayList<Long> attrTabIdList, long profileId, final Bsession bs)
			throws Exception {

		// Sets tab sequence numbers 1 to n in the order of the given ids and stores each tab. The
		// list must name every tab of the profile exactly once.
		List<BattrTab> bAttrTabList = pf_.getAttrTabList(profileId, "sequenceNum", bs, true);

		if (bAttrTabList == null || bAttrTabList.size() == 0)
			return;

		Map<Long, BattrTab> bTabMap = new HashMap<Long, BattrTab>();
		// Store in a map
		for (BattrTab battrTab : bAttrTabList) {
			bTabMap.put(battrTab.getAttrTabId(), battrTab);
		}

		HashSet attrIdSet = new HashSet();
		if (attrTabIdList != null)
			for (Long id : attrTabIdList) {
				attrIdSet.add(id);
			}
		// Counts distinct ids, so duplicates or a missing tab fail; for example [7, 7, 3] for
		// three tabs is rejected. A null list fails whenever tabs exist.
		if (attrIdSet.size() != bAttrTabList.size())
			throw new InvalidParamException("Full list of attibute tab IDs required");

		BattrTab curBTab;
		int i = 1;
		// An unknown id throws partway through, after earlier tabs in the list have already been
		// stored.
		for (Long id : attrTabIdList) {
			curBTab = bTabMap.get(id);
			if (curBTab == null) {
				throw new ObjNotFoundException("Attibute tab", id);
			}
			// Example: [7, 3, 5] gives tab 7 number 1, tab 3 number 2 and tab 5 number 3.
			curBTab.setSequenceNum(new Long(i++));
			pf_.storeAttrTab(curBTab, bs, false);
		}
	}

	public void setAttrGroupOrder(final ArrayList<Long> attrGroupIdList, long profileId, long attrTabId,
			final Bsession bs) throws Exception {

		// Same scheme for the groups of one tab in the profile: every group must be named once and
		// gets 1 to n in list order.
		List<BattrGroup> bAttrGroupList = pf_.getAttrGroupListUsedByProfileAndAttr(profileId, attrTabId, bs);

		if (bAttrGroupList == null || bAttrGroupList.size() == 0)
			return;

		Map<Long, BattrGroup> bTabMap = new HashMap<Long, BattrGroup>();
		// Store in a map
		for (BattrGroup battrGroup : bAttrGroupList) {
			bTabMap.put(battrGroup.getAttrGroupId(), battrGroup);
		}

		HashSet attrIdSet = new HashSet();
		if (attrGroupIdList != null)
			for (Long id : attrGroupIdList) {
				attrIdSet.add(id);
			}
		// Distinct-id count must equal the number of groups on the tab.
		if (attrIdSet.size() != bAttrGroupList.size())
			throw new InvalidParamException("Full list of attibute tab IDs required");

		BattrGroup curBTab;
		int i = 1;
		for (Long id : attrGroupIdList) {
			curBTab = bTabMap.get(id);
			if (curBTab == null) {
				throw new ObjNotFoundException("Attibute tab", id);
			}
			curBTab.setSequenceNum(new Long(i++));
			pf_.storeAttrGroup(curBTab, bs, false);
		}
	}

	public DynAssocDTO getDynAssocByName(String dynAssocName, Long profileId, Boolean detail, Bsession bs)
			throws Exception {
		// The association is found by name alone; profileId is not used. A missing association
		// gives null.
		DynAssocDTO rtnObj = null;
		BdynAssoc bObj = pf_.getDynAssoc(dynAssocName, bs);
			if(bObj != null) {
				bObj.getBprofile().getProfileId();
				rtnObj = ObjCopyUtil.copyObj(bObj, detail);
			}
		return rtnObj;
	}

	public List<ItemSecurityFilterDTO> getItemSecurityFilter(Long profileID, Long itemSecurityFilterId, Bsession bs)
			throws Exception {
		// Any facade error during lookup is reported as not found for the given filter id.
		List<ItemSecurityFilterDTO> itemSecurityFilterObj = new ArrayList<>();
		List<BitemSecurityFilter> bItemObj = new ArrayList<>();
			try {
				// Each filter's attributes are loaded separately and attached as a set when there
				// are any.
				bItemObj = sf_.getItemSecurityFilterListWithItemSecFilterId(profileID,itemSecurityFilterId, bs);
			} catch(Exception e) {
				throw new ObjNotFoundException("Item Security Filter", itemSecurityFilterId);
			}
			if(bItemObj != null) {
				for(BitemSecurityFilter bItemSecFilObj : bItemObj) {
					if(bItemSecFilObj.getItemSecurityFilterId() != null) {
						List<BitemSecFilterAttr> secFilterAttr = sf_.getItemSecFilterAttrList(bItemSecFilObj.getItemSecurityFilterId(), bs);
						// An empty attribute list leaves the filter's attribute set as the facade
						// returned it.
						if(secFilterAttr.size() != 0) {
							bItemSecFilObj.setBitemSecFilterAttrs(secFilterAttr.stream().collect(Collectors.toSet()));
						}
					}
					ItemSecurityFilterDTO itemObj = ObjCopyUtil.copyObj(bItemSecFilObj);
					itemSecurityFilterObj.add(itemObj);
				}
			
			return itemSecurityFilterObj;
		}
		return itemSecurityFilterObj;
		
	}

	public List<ItemSecurityFilterDTO> getItemSecurityFilterWithRepoID(Long profileID, Long repositoryID, Bsession bs)
			throws Exception {
		// Filters for the profile and repository are copied without detail; a lookup error is
		// reported as not found for the repository id.
		List<ItemSecurityFilterDTO> itemSecurityFilterObj = new ArrayList<>();
		List<BitemSecurityFilter> bItemObj = new ArrayList<>();
			try {
				bItemObj = sf_.getItemSecurityFilterListWithRepositoryId(profileID, repositoryID, bs);
			} catch(Exception e) {
				throw new ObjNotFoundException("Item Security Filter", repositoryID);
			}
			if(bItemObj != null) {
				for(BitemSecurityFilter bItemSecFilObj : bItemObj) {
					ItemSecurityFilterDTO itemObj = ObjCopyUtil.copyObj(bItemSecFilObj, false);
					itemSecurityFilterObj.add(itemObj);
				}
			
			return itemSecurityFilterObj;
		}
		return itemSecurityFilterObj;
		
	}

    public void createItemSecurityFilter(Long profileId, ItemSecurityFilterDTO newObj, Bsession bs) throws Exception {
        // Creates a filter on the profile. The name is required, the profile id comes from the
        // path and the id is cleared so the store creates a new row.
        if ((newObj == null) || (newObj.getName() == null) || (newObj.getName().length() == 0)) {
            throw new ObjRequiredException("Item Security filter name");
        }

        // get the profile: if it doesn't exist, throw an error
        Bprofile profile = pf_.getProfile(profileId, bs);
        if (profile == null) {
            throw new ObjNotFoundException("Profile", profileId);
        }

        // copy the attributes to a base object, on the profile of the path
        newObj.setProfileId(profileId);
        BitemSecurityFilter bFilter = new BitemSecurityFilter();
        // The filter's attributes come from the copied DTO and go to the store as a list.
        DtoCopyUtil.copyObj(newObj, bFilter, bs);

        // forcefully set the ID to null, to make sure it's a new create
        bFilter.setItemSecurityFilterId(null);

        // store the item security filter
        BitemSecurityFilter storedObj = sf_.storeItemSecurityFilter(bFilter,
                new ArrayList<>(bFilter.getBitemSecFilterAttrs()), bs);
        // A null store result is reported as an error; the stored id is not copied back to the
        // DTO.
        if (storedObj == null) {
            throw new InvalidParamException("could not store item security Filter");
        }
    }

    public void updateItemSecurityFilter(Long profileId, Long itemSecurityFilterId,
            ItemSecurityFilterDTO newObj, Bsession bs) throws Exception {
        // Same as create, except that the id is taken from the path so the existing filter is
        // replaced.
        if ((newObj == null) || (newObj.getName() == null) || (newObj.getName().length() == 0)) {
            throw new ObjRequiredException("Item Security filter name");
        }

        // get the profile: if it doesn't exist, throw an error
        Bprofile profile = pf_.getProfile(profileId, bs);
        if (profile == null) {
            throw new ObjNotFoundException("Profile", profileId);
        }

        // copy the attributes to a base object, on the profile of the path
        newObj.setProfileId(profileId);
        // Profile id from the path is put on the DTO before the copy.
        BitemSecurityFilter bFilter = new BitemSecurityFilter();
        DtoCopyUtil.copyObj(newObj, bFilter, bs);

        // forcefully set the ID from the input parameter
        bFilter.setItemSecurityFilterId(itemSecurityFilterId);

        // store the item security filter
        BitemSecurityFilter storedObj = sf_.storeItemSecurityFilter(bFilter,
                new ArrayList<>(bFilter.getBitemSecFilterAttrs()), bs);
        if (storedObj == null) {
            throw new InvalidParamException("could not store item security Filter");
        }
    }

    public void deleteItemSecurityFilter(Long profileId, Long itemSecurityFilterId, Bsession bs) throws Exception {
        // get the profile: if it doesn't exist, throw an error
        Bprofile profile = pf_.getProfile(profileId, bs);
        // The profile is checked before the filter id, so an unknown profile is reported first.
        if (profile == null) {
            throw new ObjNotFoundException("Profile", profileId);
        }

        // A null filter id is rejected with a not-found error.
        if (itemSecurityFilterId == null) {
            throw new ObjNotFoundException("itemSecurityFilterId", itemSecurityFilterId);
        }

        // delete the item security filter
        try {
            // Errors are printed and rethrown unchanged.
            sf_.deleteItemSecurityFilter(itemSecurityFilterId, bs);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * метод добавляет или удаляет связку profile <-> codeset
     *
     * @param profileId - id of profile
     * @param codeSetId - id of codeSet
     * @param addFlag - direction
     * @param bs - session
     * @return true if the profile was changed and stored
     * @throws Exception if the profile or code set is not found
     */
    public Boolean updateSimpleProfile(Long profileId, Long codeSetId, final boolean addFlag, Bsession bs)
            throws Exception {
        // The profile keeps its code set ids as one comma-separated string. Returns true only when
        // the string changed and the store succeeded; a store failure is logged and false is
        // returned.
        String tmpCodeSetId = "";
        StringTokenizer st = null;
        StringBuffer idBuf = null;
        boolean updateFlag = false;

        // get the profile: if it doesn't exist, throw an error
        Bprofile profile = ProfileFacade.getInstance().getProfile(profileId, bs);
        if (profile == null) {
            throw new ObjNotFoundException("profile ID", profileId);
        }

        // The code set must exist; the two flags are passed to the facade as they stand.
        BcodeSet bObj = pf_.getCodeSet(codeSetId, bs, true, false);
        if (bObj == null) {
            throw new ObjNotFoundException("CodeSet", codeSetId);
        }

        // Example list: "3,12" means code sets 3 and 12 are linked to the profile.
        String repoTaxonomyIdListStr = profile.getRepositoryTaxonomyIdList();
        String codeSetIdStr = codeSetId.toString();

        // Adding to a null list makes the list just this id; otherwise the id is appended when
        // missing, so "3,12" plus 1 gives "3,12,1" and plus 12 changes nothing.
        if (addFlag) {
            if (repoTaxonomyIdListStr == null) {
                updateFlag = true;
                profile.setRepositoryTaxonomyIdList(codeSetIdStr);
            }
            else {
                // match whole ids only, so that e.g. "1" is not found inside "12"
                if (("," + repoTaxonomyIdListStr + ",").indexOf("," + codeSetIdStr + ",") == -1) {
                    updateFlag = true;
                    profile.setRepositoryTaxonomyIdList(repoTaxonomyIdListStr + "," + codeSetId);
                }
            }
        }
        else {
            // Removal rebuilds the list from the tokens that differ exactly from the id: "3,12,1"
            // minus 1 gives "3,12".
            if (repoTaxonomyIdListStr == null || (repoTaxonomyIdListStr.indexOf(codeSetIdStr) == -1)) {
                // do nothing
            }
            else {
                // remove code from this profile
                updateFlag = true;

                // Tokens are split on commas, and the buffer adds a comma before every token after
                // the first.
                st = new StringTokenizer(repoTaxonomyIdListStr, ",");
                while (st.hasMoreTokens()) {
                    tmpCodeSetId = st.nextToken();

                    if (!tmpCodeSetId.equals(codeSetIdStr)) {
                        if (idBuf == null) {
                            idBuf = new StringBuffer();
                        }
                        else {
                            idBuf.append(",");
                        }

                        idBuf.append(tmpCodeSetId);
                    }
                }

                // Removing the only id leaves no tokens, so the list is set to null rather than an
                // empty string.
                if (idBuf == null) {
                    profile.setRepositoryTaxonomyIdList(null);
                }
                else {
                    profile.setRepositoryTaxonomyIdList(idBuf.toString());
                }
            }
        }

        // The profile is stored with a false flag only when its list changed.
        if (updateFlag) {
            try {
                ProfileFacade.getInstance().storeSimpleProfile(profile, Boolean.valueOf(false), bs);
                return true;
            }
            catch (Exception ex) {
                getLogger().severe(ex);
            }
        }

        return false;
    }
}
