package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.restservice.model.PropertyDTO;
import com.mitevan.epim.restservice.model.RuleDTO;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.facade.RuleFacade;
import com.mitevan.epim.shared.model.Bcondition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomRuleObject;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.validation.CustomPreSaveValidationAction;
import com.mitevan.epim.shared.validation.CustomValidationAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Utility methods that manage profile rules, profile properties, format
 * attribute ordering and the lookup of custom validation property keys.
 */
public class ProfileUtil extends BaseUtil
{
    // facada utility objects
    private ProfileFacade pf_ = ProfileFacade.getInstance();
    private PropertyFacade propf_ = PropertyFacade.getNewInstance();
    private RuleFacade rulef_ = RuleFacade.getInstance();

    // database DA manager
    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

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
        // The name is checked before any lookup, so a bad request fails without reading the
        // profile or rule.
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

        // Keyed by format attribute id of this profile; the condition and mapping object ids below
        // must be keys here, so a rule cannot point at another profile's attributes.
        HashMap<Long, BformatAttr> formatAttrIdMap = fmtAttrManager.getFormatAttrIdMap(profileId, null);

        DtoCopyUtil.copyObj(newObj, rule, "BformatAttr");

        // The copy above may carry a mapping type from the DTO, so it is set back here; the type
        // check earlier ran on the stored rule, not on the DTO.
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

                // Every condition gets the same id of -1, and its object type is forced to the
                // format attribute type whatever the DTO held.
                condition.setConditionId(-1L);
                condition.setObjectType("BformatAttr");
            }

            // A null condition list leaves the custom object without one; an empty list still sets
            // an empty list.
            customRuleObj.setRuleConditionList (new ArrayList(rule.getBconditions()));
        }

        // convert the DTO properties into new properties with temporary negative ids
        if (newObj.getPropertyList() != null && newObj.getPropertyList().size() > 0) {
            // Temporary ids count down from -1, so three DTO properties get -1, -2 and -3 and stay
            // distinct from each other and from stored positive ids.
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
                // All conditions and mappings are checked before the single store call below, so
                // one bad object id throws and nothing reaches the profile facade.
                if (!formatAttrIdMap.keySet().contains(mapping.getObjectId()))
                    throw new ObjNotFoundException("Attribute", mapping.getObjectId(), "rule attribute mapping");
            }

            // Both branches make the same store call; without mappings no mapping list is set on
            // the custom object.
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

        if (profile == null)
            throw new ObjNotFoundException("Profile", profileId);

        // try to search for existing rule using the rule id
        Brule bObj = rulef_.getRule(ruleId, bs);

        // A rule of another mapping type is reported as not found under the profile, the same as a
        // missing rule.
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

        if (profile == null)
            throw new ObjNotFoundException("Profile", profileId);

        // try to search for existing rule using the rule id
        Brule bObj = rulef_.getRuleForProfile(ruleId, profileId, detail, bs);

        // The lookup is scoped to the profile, so a rule of another profile comes back null.
        if (bObj == null)
            throw new ObjNotFoundException ("Rule", ruleId, "Profile", profileId);

         // check if we have a rule for profile format attribute type mapping
        if (!"BformatAttr".equalsIgnoreCase(bObj.getMappingType()))
            throw new ObjNotFoundException ("Rule", ruleId, "Profile", profileId);

        // copy to DTO object
        RuleDTO obj= ObjCopyUtil.copyObj(bObj, detail);

        return obj;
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

        Bprofile profile = pf_.getProfile(profileId, bs);

        if (profile == null)
            throw new ObjNotFoundException("Profile", profileId);

        Bproperty bObj;

        // Properties are looked up by name, owner type and owner id, so the same name under
        // another owner is not found.
        bObj = propf_.getProperty(
                    propertyName,
                    "Bprofile",
                    profileId,
                    bs);

        if (bObj == null)
            throw new ObjNotFoundException ("Property", propertyName, "Bprofile", profileId);

        // copy to DTO object
        PropertyDTO obj= ObjCopyUtil.copyObj(bObj);

        return obj;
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

        DtoCopyUtil.copyObj(newObj, bObj, "Bprofile", bs);
        // The id is cleared so the DTO cannot supply one, and owner type and id are forced to this
        // profile.
        bObj.setPropertyId(null);
        bObj.setObjectType("Bprofile");
        bObj.setObjectId(profileId);

        // A null old name is passed because there is no existing property.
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

        // The stored id goes onto the DTO first, so any id the copy takes from the DTO matches the
        // stored property.
        newObj.setPropertyId(bObj.getPropertyId());

        DtoCopyUtil.copyObj(newObj, bObj, "Bprofile", bs);
        bObj.setObjectType("Bprofile");
        bObj.setObjectId(profileId);

        // The name from the request is passed alongside the object, whose name comes from the DTO
        // and may differ.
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
        Bprofile profile = pf_.getProfile(profileId, bs);

        if (profile == null)
            throw new ObjNotFoundException("Profile", profileId);

        // A null list returns after the profile check without reordering; an empty list still
        // calls the reorder with no attributes.
        if (attrIdList == null)
            return;

        ArrayList<BformatAttr> fmtAttrList = new ArrayList<BformatAttr>();
        // Sequence numbers start at 0 in list order: ids 7, 3, 9 get 0, 1 and 2.
        int sequenceNum = 0;

        // search for each object with its profile id
        for (Long attrId : attrIdList) {
            BformatAttr bObj = fmtAttrManager.getFormatAttrObj(attrId);

            if (bObj == null)
                throw new ObjNotFoundException("Attribute", attrId);

            // Each attribute must belong to this profile; every id is checked before the reorder
            // call, so one bad id stores nothing.
            if (bObj.getBprofile() == null || bObj.getBprofile().getProfileId().longValue() != profileId.longValue())
                throw new ObjNotFoundException("Attribute", attrId, "Profile", profileId);

            bObj.setSequenceNum((long)sequenceNum++);

            fmtAttrList.add( bObj );
        }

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
        RuleDTO obj= ObjCopyUtil.copyObj(bObj, false);

        return obj;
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
        List<RuleDTO> objList = new ArrayList<RuleDTO>();

        // select profile first
        Bprofile profile = pf_.getProfile(profileId, bs);

        if (profile == null)
            throw new ObjNotFoundException("Profile", profileId);

        // search for the rules of the profile, with their conditions
        Collection<Brule> bObjList = rulef_.getRuleListWithConditionByProfileId(profileId, bs);

        // A null collection returns null rather than an empty list; an empty collection returns an
        // empty list.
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

    /**
     * Loads the custom action class named by classPath and returns each property key it declares
     * mapped to its type entry. The type must be Validation or Pre-save, in any case; a null type
     * throws on the first comparison.
     */
    public HashMap<String, String[]> getCallOutPropertyHash(String classPath, String type, Bsession bs) throws Exception {
        HashMap<String, String []> propertyMap = new HashMap<String, String[]>();
        Collection <String> propertyList = null;
        OrderedHashMap <String, String []> propertyTypeMap = null;

        // The class is loaded with initialize set to false, so its static initializers do not run
        // unless the interface check passes and an instance is created.
        Class<?> customClass = Class.forName(classPath, false, ProfileUtil.class.getClassLoader());

        // check the class against the interface expected for the type before creating an instance
        if (type.equalsIgnoreCase("Validation")) {
            if (CustomValidationAction.class.isAssignableFrom(customClass)) {
                // The class needs an accessible no-argument constructor for this call.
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

        // A class that returns no key list yields an empty map, not null.
        if (propertyList != null) {
            // now convert the list to a hash map for easy validation processing
            for (String key : propertyList) {
                // A key with no entry in the type map is stored with a null value; a key listed
                // twice keeps one entry.
                String [] prop = propertyTypeMap.get(key);
                propertyMap.put(key, prop);
            }

            return propertyMap;
        }
        else
            return propertyMap;
    }
}
