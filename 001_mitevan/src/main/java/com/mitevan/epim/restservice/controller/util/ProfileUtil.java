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

public class ProfileUtil extends BaseUtil {

	private RestServiceUtil restUtil = new RestServiceUtil();
	private SecurityFacade sf_ = SecurityFacade.getInstance();
	private ProfileFacade pf_ = ProfileFacade.getInstance();
	private AdminFacade af_ = AdminFacade.getNewInstance();
	private PropertyFacade propf_ = PropertyFacade.getNewInstance();
	private RuleFacade rulef_ = RuleFacade.getInstance();
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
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

		List<AttrTabDTO> objList = new ArrayList<AttrTabDTO>();

		// The profile is read only to turn an unknown id into ObjNotFoundException; the tab lists
		// below are fetched by id alone.
		Bprofile oldObj = pf_.getProfile(profileId, false, bs);
		if (oldObj == null) {
			throw new ObjNotFoundException("Profile", profileId);
		}

		List<BattrTab> bObjList = null;
		if (userActiveOnly) {
			bObjList = af_.getUserActiveTabList(profileId, bs);
		} else {
			bObjList = pf_.getAttrTabList(profileId, bs);
		}
		// Groups are loaded and attached only when asked for and at least one tab came back, so an
		// empty tab list costs no group query.
		if (includeAttrGroup && (!(bObjList == null || bObjList.size() == 0))) {
			HashMap<Long, Set<BattrGroup>> bObjHash = new HashMap<Long, Set<BattrGroup>>();
			List<BattrGroup> groupList = pf_.getAttrGroupList(profileId, bs);
			if (groupList != null) {
				for (BattrGroup obj : groupList) {
					// Groups with no tab cannot be placed under any tab and are dropped.
					if (obj.getBattrTab() == null) {
						continue;
					}
					Set attrGroupSet = bObjHash.get(obj.getBattrTab().getAttrTabId());
					if (attrGroupSet == null) {
						attrGroupSet = new HashSet();
						bObjHash.put(obj.getBattrTab().getAttrTabId(), attrGroupSet);
					}
					attrGroupSet.add(obj);
				}
			}
			for (BattrTab obj : bObjList) {
				// A tab with no groups gets null, not an empty set.
				obj.setBattrGroups(bObjHash.get(obj.getAttrTabId()));
			}
		}

		if (bObjList == null || bObjList.size() == 0) {
			return objList;
		}

		for (BattrTab bObj : bObjList) {
			// The same flag tells the copy whether to carry the groups attached above.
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
		BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(attrId);
		if (formatAttr == null) {
			throw new ObjNotFoundException("Attribute", attrId);
		}

		CustomReturnObject obj = pf_.checkAttrDependency(formatAttr, bs);

		// The return object is cast unchecked to a list of strings; a different payload fails only
		// when an element is read as a string.
		List<String> objList = (List<String>) obj.getReturnObject();
		return objList;
	}

	/**
	 * @param profileId
	 * @param detail
	 * @param bs
	 * @return Profile DTO
	 * @throws Exception
	 */
	public ProfileDTO getProfileById(Long profileId, boolean detail, Bsession bs) throws Exception {
		ProfileDTO obj = null;
		Bprofile bObj = pf_.getProfile(profileId, bs);
		if (bObj == null) {
			throw new ObjNotFoundException("Profile", profileId);
		}

		List<Bproperty> propList = null;

		if (detail) {
			propList = propf_.getPropertyList(Bprofile.class.getSimpleName(), profileId, bs);

			bObj.setBproperties(new HashSet(propList));
		}

		if (bObj != null) {
			obj = ObjCopyUtil.copyObj(bObj, detail);
		}

		if (detail) {
			HashMap<Long, HashMap<Long, BpropertyValue>> formatAttrPropertyValuesMap = new HashMap<Long, HashMap<Long, BpropertyValue>>();

			if (propList.size() > 0) {

				List<BpropertyValue> formatAttrPropertyValueList = PropertyFacade.getInstance()
						.getPropertyValueList(propList, "BformatAttr", bs);
				if ((formatAttrPropertyValueList != null) && (formatAttrPropertyValueList.size() > 0)) {

					for (BpropertyValue propVal : formatAttrPropertyValueList) {
						// Values are grouped by the object they belong to, then keyed by property
						// id, so a later value for the same pair replaces the earlier one.
						Long formatAttrId = propVal.getObjectId();
						HashMap<Long, BpropertyValue> propValMap = formatAttrPropertyValuesMap.get(formatAttrId);
						if (propValMap == null) {
							propValMap = new HashMap<Long, BpropertyValue>();
							formatAttrPropertyValuesMap.put(formatAttrId, propValMap);
						}
						propValMap.put(propVal.getBproperty().getPropertyId(), propVal);
					}
				}

				if (obj.getAttrList() != null) {
					for (AttributeDTO attr : obj.getAttrList()) {
						// Attribute ids are matched against the object ids of the BformatAttr
						// values loaded above.
						HashMap valueHash = formatAttrPropertyValuesMap.get((attr.getAttributeId()));
						if (valueHash != null) {
							HashMap<String, String> valueMap = ObjCopyUtil.copyObj(valueHash.values());
							attr.setPropertyMap(valueMap);
						}
					}
				}
			}

			List<CustomPropertyRuleObject> rulePropList = propf_.getCustomPropertyRuleObjectList(
					Bprofile.class.getSimpleName(), profileId, true, true, bs);

			ArrayList<RuleDTO> ruleDtoList = new ArrayList<RuleDTO>();

			if (rulePropList != null) {
				for (CustomPropertyRuleObject customeRule : rulePropList) {
					Brule rule = customeRule.getRule();
					// Mappings are set on the rule before copying so the DTO includes them.
					rule.setBruleMappings(new HashSet(customeRule.getPropertyRuleMappingMap().values()));

					RuleDTO ruleDto = (RuleDTO) ObjCopyUtil.copyObj(rule, true);
					ruleDtoList.add(ruleDto);
				}

				// When the lookup returns null, the property rule list keeps whatever the copy
				// produced.
				obj.setPropertyRuleList(ruleDtoList);
			}

			List<CustomRuleObject> objList = pf_.getCustomRuleObjectList(profileId, true, bs);
			if (objList != null) {
				List<RuleDTO> ruleList = new ArrayList<RuleDTO>();
				for (CustomRuleObject ruleObj : objList) {
					Brule rule = ruleObj.getBrule();
					rule.setBconditions(new HashSet(ruleObj.getRuleConditionList()));
					rule.setBproperties(new HashSet(ruleObj.getPropertyMap().values()));
					rule.setBruleMappings(new HashSet(ruleObj.getRuleFmtAttrMappingList()));
					// The detail flag is always true here, since this block runs only in detail
					// mode.
					RuleDTO newObj = (RuleDTO) ObjCopyUtil.copyObj(rule, detail);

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
		if (newObj == null || newObj.getName() == null || newObj.getName().length() == 0) {
			throw new ObjRequiredException("Profile name");
		}

		if (newObj.getFormatTypeCode() == null || newObj.getFormatTypeCode().length() == 0) {
			// A missing or empty format type defaults to "EPIM", both here and on update.
			newObj.setFormatTypeCode("EPIM");
		}

		Bprofile bObj = new Bprofile();
		DtoCopyUtil.copyObj(newObj, bObj, bs);
		// The id is set after the DTO copy, so a generated id always wins over any id the caller
		// sent.
		bObj.setProfileId(EpimRestUtil.generateUniqueId());
		bObj = pf_.storeProfile(bObj, bs);
		// The id of the stored profile is written back so the caller can read it from its own DTO.
		newObj.setProfileId(bObj.getProfileId());

	}

	/**
	 * @param profileId
	 * @param newObj
	 * @param bs
	 */
	public void updateProfile(Long profileId, ProfileBasicDTO newObj, Bsession bs) throws Exception {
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
		// The id from the argument overrides whatever the DTO copy put there, so the stored row
		// stays the one that was looked up.
		bObj.setProfileId(profileId);
		bObj = pf_.storeProfile(bObj, bs);
		newObj = ObjCopyUtil.copyObj(bObj, false);

	}

	/**
	 * @param profileId
	 * @param bs
	 */
	public void deleteProfile(Long profileId, Bsession bs) throws Exception {
		// A lookup comes first so an unknown id raises ObjNotFoundException instead of reaching
		// the delete.
		Bprofile oldObj = pf_.getProfile(profileId, false, bs);
		if (oldObj == null) {
			throw new ObjNotFoundException("Profile", profileId);
		}

		pf_.deleteProfile(profileId, bs);

	}

}
