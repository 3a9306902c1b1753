package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.restservice.model.AssocGroupDTO;
import com.mitevan.epim.restservice.model.AttributeDTO;
import com.mitevan.epim.restservice.model.DynAssocDTO;
import com.mitevan.epim.restservice.model.PropertyDTO;
import com.mitevan.epim.restservice.model.RuleDTO;
import com.mitevan.epim.restservice.model.WrapperDTO;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.model.BassocGroup;
import com.mitevan.epim.shared.model.Battr;
import com.mitevan.epim.shared.model.Bcondition;
import com.mitevan.epim.shared.model.BdynAssoc;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomReturnObject;
import com.mitevan.epim.shared.model.extensions.CustomRuleObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Bridges REST DTOs and the shared profile model; profile and association work goes through
 * ProfileFacade, and attribute lookups go through FmtAttrManager.
 */
public class ProfileUtil extends BaseUtil {

	private ProfileFacade pf_ = ProfileFacade.getInstance();

	private PropertyFacade propf_ = PropertyFacade.getNewInstance();

	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	public void updateDynAssocGroup(long dynAssocId, DynAssocDTO newObj, Bsession bs) throws Exception {

		BdynAssoc bObj = pf_.getDynAssoc(dynAssocId, bs);
		if (bObj == null) {
			throw new InvalidParamException("association group id does not exist");
		}
		// The path id overrides any id in the DTO before the copy.
		newObj.setDynAssocId(dynAssocId);
		DtoCopyUtil.copyObj(newObj, bObj, bs);
		bObj = pf_.storeDynAssoc(bObj, bs);
		// A null result from storing is treated as a failed store.
		if (bObj == null) {
			throw new InvalidParamException("error in storing");
		}

	}

	public DynAssocDTO getDynAssocById(Long dynAssocId, Long profileId, Bsession bs) throws Exception {
		DynAssocDTO rtnObj = null;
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
		if (newObj == null) {
			throw new ObjRequiredException("Attribute");
		}
		Bprofile profile = pf_.getProfile(profileId, bs);
		if (profile == null) {
			throw new ObjNotFoundException("Profile", profileId);
		}

		// These sets start empty, so the checks against them see only this one attribute. The
		// existence lookup by id still applies.
		validateAttributeDTO(newObj, new HashSet<Long>(), new HashSet<String>(), bs);

		BformatAttr bObj = new BformatAttr();
		DtoCopyUtil.copyObj(newObj, bObj, bs);
		// The id is cleared after the copy, so the record is stored without an id even if
		// validation generated one for the DTO.
		bObj.setFormatAttrId(null);

		Battr bAttr = addNewBAttr(bObj, false);
		bObj.setBattr(bAttr);

		pf_.storeNewOrUpdateProfileFormatAttr(profile, bObj, newObj.getPropertyMap(), bs);

		if (bObj != null) {
			// The id held after storing is written back, so the caller can return it.
			newObj.setAttributeId(bObj.getFormatAttrId());
		}

	}

	// check duplicate format attribute name
	private boolean checkForDuplicateFormatAttrName(HashMap<Long, BformatAttr> formatAttrMap, Long formatAttrId,
			String name, boolean restricted, Bsession bs) {
		// Returns true when no other attribute uses the name, and a null id or name counts as
		// unique. The entry with the same id is skipped, so an attribute never clashes with
		// itself. Unrestricted names are compared against both the default name and the
		// session-language name.
		boolean result = true;
		if (formatAttrId == null || name == null) {
			return result;
		}
		Iterator<Long> iter = formatAttrMap.keySet().iterator();
		while (iter.hasNext()) {
			Long key = iter.next();
			if (key != null && !key.equals(formatAttrId)) {
				BformatAttr formatAttr = formatAttrMap.get(key);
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
		if (newObj == null) {
			throw new ObjRequiredException("Attribute");
		}
		Bprofile profile = pf_.getProfile(profileId, bs);
		if (profile == null) {
			throw new ObjNotFoundException("Profile", profileId);
		}

		validateAttributeDTO(newObj, new HashSet<Long>(), new HashSet<String>(), bs);

		BformatAttr bObj = fmtAttrManager.getFormatAttrObj(attrId);
		if (bObj == null) {
			throw new ObjNotFoundException("Attribute", attrId);
		}
		// An attribute that exists but belongs to another profile is rejected as not found within
		// this profile.
		if (bObj.getBprofile() == null || bObj.getBprofile().getProfileId().longValue() != profileId.longValue()) {
			throw new ObjNotFoundException("Attribute", attrId, "Profile", profileId);
		}
		DtoCopyUtil.copyObj(newObj, bObj, bs);

		// The path id is set after the copy, so the id carried by the DTO does not decide which
		// record is stored.
		bObj.setFormatAttrId(attrId);

		pf_.storeNewOrUpdateProfileFormatAttr(profile, bObj, newObj.getPropertyMap(), bs);

		if (bObj != null) {
			newObj.setAttributeId(bObj.getFormatAttrId());
		}
	}

	private void validateAttributeDTO(AttributeDTO newDto, HashSet<Long> formatAttrIdSet,
			HashSet<String> restrictedNameSet, Bsession bs) throws Exception {
		if (newDto.getName() == null || newDto.getName().length() == 0) {
			throw new ObjRequiredException("Attribute name");
		}
		if (newDto.getAttributeId() == null)
			newDto.setAttributeId(EpimRestUtil.generateUniqueId());

		// Casting 0.0 to long gives 0, so a missing sequence number becomes 0.
		if (newDto.getSequenceNum() == null)
			newDto.setSequenceNum((long) 0.0);
		// Non-negative ids must name an existing attribute, and negative ids skip this lookup.
		// Nothing is added to formatAttrIdSet here, so the repeat check depends only on what the
		// caller put in the set.
		if (newDto.getAttributeId() >= 0) {
			if (formatAttrIdSet.contains(newDto.getAttributeId())) {
				throw new InvalidParamException("Attribute ID " + newDto.getAttributeId() + " is used more than once");
			}
			BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(newDto.getAttributeId());
			if (formatAttr == null) {
				throw new ObjNotFoundException("Attribute", newDto.getAttributeId());
			}
		}
		// Only attributes that pass the type-specific branches reach the else block. For example,
		// DECIMAL with precision 10 and scale 2 passes, but precision 2 and scale 4 fails. Types
		// are matched ignoring case here, but the set lookup below is exact.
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
			HashSet<String> validAttrDataTypeSet = EPIMConstants.getValidAttrDataTypeSet();
			// The set lookup is case-sensitive, so a type must match a set entry exactly, even
			// when it passed the case-insensitive checks above.
			if (!validAttrDataTypeSet.contains(newDto.getDataType())) {
				throw new InvalidParamException(
						"Data type '" + newDto.getDataType() + "' is invalid in Attribute '" + newDto.getName() + "'");
			}
			// A blank restricted name is derived from the display name.
			if (newDto.getRestrictedName() == null || newDto.getRestrictedName().trim().length() == 0) {
				newDto.setRestrictedName(StringUtils.getRestrictedFormatAttrName(newDto.getName()));
			}
			if (newDto.getRestrictedName() == null || newDto.getRestrictedName().trim().length() == 0) {
				newDto.setRestrictedName(StringUtils.getRestrictedFormatAttrName(newDto.getName()));
			}
			// The contains check runs before the add, so a restricted name repeated among calls
			// that share this set is rejected on its second use.
			if (restrictedNameSet.contains(newDto.getRestrictedName())) {
				throw new InvalidParamException(
						envMgr.getMessageByLocale("error.profile.attr.duplicate.restricted.name",
								bs));
			}
			restrictedNameSet.add(newDto.getRestrictedName());
			// The name is recorded in the set before its format is checked, so a rejected name
			// still occupies the set.
			if (!StringUtils.formatAttrRestrictedNameIsValid(newDto.getRestrictedName())) {
				throw new InvalidParamException(
						envMgr.getMessageByLocale("error.profile.attr.invalid.restricted.name",
								bs));
			}

			// A repeatable attribute (indicator 1) cannot be indexed. An attribute in a nonzero
			// association group must be repeatable.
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
		List<AttributeDTO> objList = new ArrayList<AttributeDTO>();

		Bprofile profile = pf_.getProfile(profileId, bs);
		if (profile == null) {
			throw new ObjNotFoundException("Profile", profileId);
		}

		// A null map returns null rather than an empty list. A profile with no attributes yields
		// an empty list, so callers must handle both.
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
			// Only attributes whose code set has an owner-use indicator of 1 are returned.
			// Attributes without a code set are skipped.
			if (bObj.getBcodeSet() != null && bObj.getBcodeSet().getOwnerUseInd() != null
					&& bObj.getBcodeSet().getOwnerUseInd().longValue() == 1) {
				AttributeDTO obj = ObjCopyUtil.copyObj(bObj);
				objList.add(obj);
			}
		}
		return objList;
	}

	public AttributeDTO getAttributeById(Long profileId, Long attrId, boolean detail, Bsession bs) throws Exception {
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
		if (detail) {
			List<Bproperty> propList = propf_.getPropertyList("Bprofile", profileId, bs);
			HashMap<String, String> valueMap = new HashMap<String, String>();
			// The property map is replaced only when the profile defines properties; otherwise it
			// stays as copied from the attribute.
			if (propList.size() > 0) {
				HashMap<Long, BpropertyValue> propValMap = new HashMap<Long, BpropertyValue>();
				List<BpropertyValue> formatAttrPropertyValueList = PropertyFacade.getInstance()
						.getPropertyValueList("BformatAttr", attrId, bs);
				if (formatAttrPropertyValueList != null && formatAttrPropertyValueList.size() > 0) {
					for (BpropertyValue propVal : formatAttrPropertyValueList) {
						// Values are keyed by property id, so a later value for the same property
						// replaces an earlier one.
						propValMap.put(propVal.getBproperty().getPropertyId(), propVal);
					}
				}
				valueMap = ObjCopyUtil.copyObj(propValMap.values());
				obj.setPropertyMap(valueMap);

			}
		}

		return obj;
	}

	public CustomReturnObject deleteAttribute(Long profileId, Long attrId, WrapperDTO wrapper, Bsession bs)
			throws Exception {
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

		// The loaded profile is attached before deletion, so the facade works with this instance.
		bObj.setBprofile(profile);
		CustomReturnObject retObj = pf_.deleteProfileFormatAttr(bObj, true, bs);
		return retObj;
	}

	public CustomReturnObject finalizeProfile(Long profileId, Bsession bs) throws Exception {
		Bprofile profile = pf_.getProfile(profileId, bs);
		if (profile == null) {
			throw new ObjNotFoundException("Profile", profileId);
		}
		HashMap<Long, BformatAttr> attrHash = fmtAttrManager.getFormatAttrIdMap(profileId);
		if (attrHash == null) {
			// As with the lists, a missing attribute map yields null instead of a return object.
			return null;
		}
		for (BformatAttr bObj : attrHash.values()) {
			// key attributes are currently not checked here
			if (bObj.getPkeySeqNum() != null && bObj.getPkeySeqNum().longValue() != 0) {

			}
		}
		CustomReturnObject retObj = pf_.defineJobsForChangedProfileAttributes(profile, bs);
		return retObj;
	}

	// rule

	@SuppressWarnings("rawtypes")
	public void createProfileRule(Long profileId, RuleDTO newObj, Bsession bs) throws Exception {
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
		// The attribute ids of this profile are used to check every rule condition and mapping
		// below.
		HashMap<Long, BformatAttr> formatAttrIdMap = fmtAttrManager.getFormatAttrIdMap(profileId, (Long) null);

		Brule rule = new Brule();
		DtoCopyUtil.copyObj(newObj, rule, "BformatAttr");
		rule.setMappingType("BformatAttr");
		rule.setRuleId(null);

		CustomRuleObject customRuleObj = new CustomRuleObject();
		customRuleObj.setBrule(rule);

		if (rule.getBconditions() != null) {
			Iterator iterator = rule.getBconditions().iterator();
			while (iterator.hasNext()) {

				Bcondition condition = (Bcondition) iterator.next();
				// Each condition must refer to an attribute of this profile. It then gets id -1,
				// and its object type is forced to BformatAttr.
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
				// With three properties, the ids are -1, -2 and -3.
				bProp.setPropertyId((long) id--);
				propertyList.add(bProp);
			}
			customRuleObj.setRulePropertyList(propertyList);
		}
		if (rule.getBruleMappings() != null) {
			Iterator iterator = rule.getBruleMappings().iterator();
			while (iterator.hasNext()) {
				BruleMapping mapping = (BruleMapping) iterator.next();
				// An unknown mapping id raises not-found, whereas an unknown condition id raises
				// invalid-param.
				if (!formatAttrIdMap.keySet().contains(mapping.getObjectId())) {
					throw new ObjNotFoundException("Attribute", mapping.getObjectId(), "rule attribute mapping");
				}
			}
			customRuleObj.setRuleFmtAttrMappingList(new ArrayList<BruleMapping>(rule.getBruleMappings()));
		}
		pf_.addorUpdateProfileFormatAttrRule(profile, customRuleObj, bs);

		// The rule id is read back from the wrapper object after storing.
		newObj.setRuleId(customRuleObj.getBrule().getRuleId());
	}

}
