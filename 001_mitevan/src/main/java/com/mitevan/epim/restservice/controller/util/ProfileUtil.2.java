package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.restservice.model.AttrGroupBasicDTO;
import com.mitevan.epim.restservice.model.AttrTabBasicDTO;
import com.mitevan.epim.restservice.model.AttributeDTO;
import com.mitevan.epim.restservice.model.ProfileMemberDTO;
import com.mitevan.epim.restservice.model.PropertyDTO;
import com.mitevan.epim.restservice.model.RuleDTO;
import com.mitevan.epim.restservice.model.WrapperDTO;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.model.BassocGroup;
import com.mitevan.epim.shared.model.Battr;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.BbusKeyGroup;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.Bcondition;
import com.mitevan.epim.shared.model.BdynAssoc;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomPropertyRuleObject;
import com.mitevan.epim.shared.model.extensions.CustomRuleObject;
import com.mitevan.epim.shared.util.DataCacheManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProfileUtil extends BaseUtil{
	
    private ProfileFacade pf_ = ProfileFacade.getInstance();

    
    /**
     * Replaces the profile's attributes, format properties, property rules and attribute rules
     * with those in updateObj. Old attributes and rules not named in the request are deleted, and
     * primary key rules apply only when the profile is used in repositories.
     */
    public void updateProfileDetail(Long profileId, ProfileMemberDTO updateObj, Bsession bs) throws Exception {
		if (updateObj == null) {
			throw new ObjRequiredException("ProfileAttrDTO");
		}

		// An empty list is rejected, so this update can never remove all attributes from a
		// profile.
		if (updateObj.getAttrList() == null || updateObj.getAttrList().size() == 0) {
			throw new ObjRequiredException("Attr List");
		}		

		Bprofile oldObj = pf_.getProfile(profileId, bs);
		if (oldObj == null) {
		    throw new ObjNotFoundException("Profile", profileId);
		}
		
		List<BattrGroup> attrGroupList = pf_.getAttrGroupList(profileId, bs);
		// Every attribute must name one of these groups, so a profile without groups cannot be
		// updated here.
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
    	HashMap<Long, BdynAssoc> dynAssocHash = new HashMap<Long, BdynAssoc>();
    	if (dynAssocList != null) {
	    	for(BdynAssoc bObj : dynAssocList) {
	    		dynAssocHash.put(bObj.getDynAssocId(), bObj);
	    	}
    	}
    	
    	HashMap<Long, BassocGroup> assocGroupHash = null;
    	
		//setup attribute list
		List<BformatAttr> attrList = new ArrayList<BformatAttr>();
		Set<Long> newAttrIdSet = new HashSet<>();
	    HashMap<String, Bproperty> propertyKeyMap = new HashMap<String, Bproperty>();
	    HashMap<Long, Bproperty> propertyIdMap = new HashMap<Long, Bproperty>();
	    HashMap<Bproperty, ArrayList<BpropertyValue>> profilePropertyAndValueMap = new HashMap<Bproperty, ArrayList<BpropertyValue>>();
		//setup format properties
	    if (updateObj.getPropertyList() != null) {
	    	for(PropertyDTO prop : updateObj.getPropertyList()) {
	    		Bproperty bObj = new Bproperty();
				DtoCopyUtil.copyObj(prop, bObj, "Bprofile", bs);
				if (prop.getPropertyId() == null) {
					prop.setPropertyId(EpimRestUtil.generateUniqueId());
				}
				// If two properties share a name, the later one wins the name lookup used for
				// attribute property maps.
				propertyKeyMap.put(prop.getName(), bObj);
				propertyIdMap.put(prop.getPropertyId(), bObj);
				// A null value list means the property has no values yet. The list is created on
				// first use further down.
				profilePropertyAndValueMap.put(bObj, null);
	    	}
	    }

	    List<CustomPropertyRuleObject> customPropertyRuleObjectList = new ArrayList<>();
	    if (updateObj.getPropertyRuleList() != null) {
	    	for(RuleDTO rule : updateObj.getPropertyRuleList()) {
	    		CustomPropertyRuleObject customRuleObj = new CustomPropertyRuleObject();
	    		Brule bRuleObj = new Brule();
	    		DtoCopyUtil.copyObj(rule, bRuleObj, "Bprofile");
	    		bRuleObj.setMappingType("Bproperty");
	    		customRuleObj.setRule(bRuleObj);
	    		if (bRuleObj.getBconditions() != null) {
		    		customRuleObj.setRuleConditionList(new ArrayList<>(bRuleObj.getBconditions()));
		    		for(Bcondition condition : customRuleObj.getRuleConditionList()) {
		    			 // Condition object IDs must be property IDs from this request, including
		    			 // IDs generated just above.
		    			 if(!propertyIdMap.keySet().contains(condition.getObjectId())){
		    				 throw new InvalidParamException("Object ID "+condition.getObjectId() +" is not a valid Property ID");
		    			 }
		    			condition.setConditionId(-1l);
		    			condition.setObjectType("Bproperty");
		    		}
	    		}
	    		if (bRuleObj.getBruleMappings() != null) {
		    		customRuleObj.setPropertyRuleMappingList(new ArrayList<>(bRuleObj.getBruleMappings()));
		    		for(BruleMapping mapping : customRuleObj.getPropertyRuleMappingList()) {
		    			mapping.setRuleMappingId(-1l);
		    			// A null object ID fails here too.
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
		// A non-empty dependency list means the profile is used in repositories. Only then are
		// pkAttrHash and oldAttrIdHash filled, and the checks that use them depend on that.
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
				
		HashSet<Long> formatAttrIdSet = new HashSet<>();
		if (updateObj.getAttrList() != null) {
			HashSet<String> restrictedNameSet = new HashSet<String>();
		    for(AttributeDTO newDto : updateObj.getAttrList()) {
		    	validateAttributeDTO(newDto, formatAttrIdSet, restrictedNameSet, bs);
		        
		        BformatAttr formatAttr = new BformatAttr();
		        DtoCopyUtil.copyObj(newDto, formatAttr, null);
		        
		        //primary key sequence numbers are checked only when the profile is used in repositories.
		        if (hasRepositoryDependancy) {
		        	// Zero counts as "not a primary key", the same as null.
		        	if (newDto.getPkeySeqNum() == null || newDto.getPkeySeqNum() == 0) {
		        		//an existing attribute that is a primary key cannot lose its pkeySeqNum.
		        		if (newDto.getAttributeId() != null && newDto.getAttributeId() > 0) {
		        			BformatAttr attr = oldAttrIdHash.get(newDto.getAttributeId());
		        			if (attr != null && attr.getPkeySeqNum() != null && attr.getPkeySeqNum() != 0) {
		        			    throw new InvalidParamException("Attribute '" + attr.getName() + "' can not be unchecked as primary key");
		        			}
		        		}
		        	}
		        	else {
		        		// pkAttrHash starts with the stored primary keys. A free number may be
		        		// taken by any attribute, but a taken number may be kept only by the
		        		// attribute that holds it.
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
		        		// Claims the number for this request. A later DTO asking for the same
		        		// number is then checked against this entry, so two attributes cannot
		        		// share a sequence number in one call.
		        		pkAttrHash.put(newDto.getPkeySeqNum(), formatAttr);
		        	}
		        }
		        
		        
				// update the bobj parameters
		        if (newDto.getAttrGroupId() == null) {
		        	throw new ObjRequiredException("Attribute group ID", "Attribute", newDto.getName());
		        }
	    	    		        	
		        BattrGroup bObj = attrGroupHash.get(newDto.getAttrGroupId());
		        if (bObj == null) {
		            throw new ObjNotFoundException("Attribute group", newDto.getAttrGroupId());
		        }
	        	formatAttr.setBattrGroup(bObj);		    				    					    			

	        	if (newDto.getDynAssocId() != null) {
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
		        
		        if (formatAttr.getBattr() == null) {
			        //create a new attribute when none is set
			        Battr bAttr = addNewBAttr(formatAttr, false);
			        formatAttr.setBattr(bAttr);
		        }		        
		        attrList.add(formatAttr);
		        
		        // Holds the attribute IDs sent by the caller, which is null for new attributes.
		        // The delete pass and the rule condition check both test against this set, not
		        // against formatAttrIdSet.
		        newAttrIdSet.add(newDto.getAttributeId());
		        
		        // If the request defines no properties, an attribute's property map is ignored
		        // rather than rejected.
		        if (propertyKeyMap != null && propertyKeyMap.size() != 0 && newDto.getPropertyMap() != null) {
		        	
		        	for(Map.Entry<String, String> keyValue : newDto.getPropertyMap().entrySet()) {
		        		Bproperty prop = propertyKeyMap.get(keyValue.getKey());
		        		if(prop == null){
		        			throw new InvalidParamException("Property not found for property key '"+keyValue.getKey() + ";");
		        		}
		        		
		        		BpropertyValue value = new BpropertyValue();
		        		value.setBproperty(prop);
		        		value.setObjectType("BformatAttr");
		        		value.setObjectId(formatAttr.getFormatAttrId());
		        		value.setPropertyValue(keyValue.getValue());
		        		
		        		ArrayList<BpropertyValue> valueList = profilePropertyAndValueMap.get(prop);
		        		if (valueList == null) {
		        			valueList = new ArrayList<BpropertyValue>();		        			
		        			profilePropertyAndValueMap.put(prop, valueList);		        			
		        		}
		        		valueList.add(value);
		        	}
		        }

		        // Added only after validateAttributeDTO has run for this DTO, so the validation
		        // sees the IDs of earlier attributes only. Rule mappings are checked against this
		        // set.
		        formatAttrIdSet.add(formatAttr.getFormatAttrId());
		    }
		}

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
        List<CustomRuleObject> oldRuleObjList = pf_.getCustomRuleObjectList(profileId, false, bs);
        if (oldRuleObjList != null) {
        	for(CustomRuleObject ruleObj : oldRuleObjList) {
        		oldRuleSet.put(ruleObj.getBrule().getRuleId(), ruleObj.getBrule());                          		
        	}
        }
        
		ArrayList<CustomRuleObject> newRuleList = new ArrayList<CustomRuleObject>();
		Set<Long> newRuleIdSet = new HashSet<Long>();
        if (updateObj.getAttrRuleList() != null) {
            for(RuleDTO newDto : updateObj.getAttrRuleList()) {
            	if (newDto.getName() == null || newDto.getName().length() == 0) {
            		throw new ObjRequiredException("Rule name");
            	}

            	// A null ID is replaced first, so the comparison below never unboxes null.
            	if (newDto.getRuleId() == null) {
            		newDto.setRuleId(EpimRestUtil.generateUniqueId());
            	}
            	
		        Brule rule = null;
            	// A positive ID must name an existing rule of this profile, and that loaded Brule
            	// is then overwritten in place. Zero or negative creates a new rule.
            	if (newDto.getRuleId() > 0) {
            		rule = oldRuleSet.get(newDto.getRuleId());
            		if (rule == null) {
	                    throw new ObjNotFoundException("Rule", newDto.getRuleId());
            		}
            	}
            	else {
		        	rule = new Brule();
            	}
            	DtoCopyUtil.copyObj(newDto, rule, "Bprofile");		        	
		        rule.setMappingType("BformatAttr");
		        CustomRuleObject customRuleObj = new CustomRuleObject();
		        customRuleObj.setBrule(rule);		        	
		        
		        if (rule.getBconditions() != null) {
		        	Set<Bcondition> bcondList = rule.getBconditions();
		        	//loop through the list to make sure they are within the list.
		        	for(Bcondition condition : bcondList) {
		        		// Conditions must reference attribute IDs sent in this request.
		        		if (!newAttrIdSet.contains(condition.getObjectId())) {
	                        throw new InvalidParamException("Object ID " + condition.getObjectId() +  "in rule condition for rule '" + rule.getName() + "' is not a valid Attribute ID");
		        		}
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
		        		// Mappings must reference format attribute IDs collected above.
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
        	// Old rules whose IDs are absent from the request are deleted.
        	if (!newRuleIdSet.contains(rule.getRuleId())) {
        		CustomRuleObject ruleObj = new CustomRuleObject();
        		ruleObj.setBrule(rule);
        		deletedRuleList.add(ruleObj);
        	}        	
        }

		List<BruleMapping> ruleFmtAttrMappingList = new ArrayList<BruleMapping>();
		if(newRuleList != null) {
		    for(CustomRuleObject ruleObj : newRuleList) {
	            // Gathers the mappings of all kept and new rules into one list for the store.
	            ruleFmtAttrMappingList.addAll(ruleObj.getBrule().getBruleMappings());
		    }
		}
		// Every check above runs before this single store call, so any exception thrown earlier
		// leaves nothing stored by this method. Attributes and rules missing from the request are
		// passed in the delete lists.
		pf_.storeDetailedProfile(oldObj, attrList, deletedFmtAttrList, newRuleList, deletedRuleList, ruleFmtAttrMappingList, profilePropertyAndValueMap, customPropertyRuleObjectList, null, true, bs);		
    }

    /**
     * Updates a tab only after checking that the profile exists, the tab exists and belongs to it,
     * and the new name is not empty.
     */
    public void updateAttrTab(Long profileId, Long attrTabId, AttrTabBasicDTO newObj, Bsession bs) throws Exception {    	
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

		// The path IDs overwrite whatever the body copied, so the body cannot move the tab to
		// another ID or profile.
		DtoCopyUtil.copyObj(newObj, bObj, bs);
		bObj.setAttrTabId(attrTabId);
		bObj.setProfileId(profileId);
		
		bObj = pf_.storeAttrTab(bObj, bs, false);
		
		//remove the profile in the cache
		DataCacheManager.removeProfile(profileId);
		DataCacheManager.removeAttrTabList(profileId);
    }

    public void deleteAttrTab(Long profileId, Long attrTabId, WrapperDTO wrapper, Bsession bs) throws Exception {
        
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
		
		// A non-empty list means dependencies remain and the tab was not deleted. The caches are
		// cleared only on success.
		List<String> dependencyList = pf_.deleteAttrTab(oldObj, bs);		
		if (!dependencyList.isEmpty()) {
		    // dependencies remain, so the tab could not be deleted
			throw new Exception("Error deleting Attribute tab with ID "+attrTabId);
		}
		
		//remove the profile in the cache
		DataCacheManager.removeProfile(profileId);
		DataCacheManager.removeAttrTabList(profileId);
    }

    /**
     * Checks that the profile, tab and group exist, that the tab and group belong to the profile,
     * and that a name is given, then stores the group.
     */
    public void updateAttrGroup(Long profileId, Long attrTabId, Long attrGroupId, AttrGroupBasicDTO newObj, Bsession bs) throws Exception {    	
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
		// The group must be found among this profile's groups. Existing in some other profile is
		// not enough.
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

		DtoCopyUtil.copyObj(newObj, bObj, bs);
		bObj.setAttrGroupId(attrGroupId);
		// The tab from the path is set on the stored group, along with the path IDs that replace
		// copied values.
		bObj.setBattrTab(attrTab);
		bObj.setProfileId(profileId);
		
		bObj = pf_.storeAttrGroup(bObj, bs, false);
		
		//remove the attribute group list from the cache
		DataCacheManager.removeAttrGroupList(profileId);
    }
}
