package com.mitevan.epim.restservice.controller.util;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

import com.mitevan.epim.restservice.controller.AdminController;
import com.mitevan.epim.restservice.controller.ItemController;
import com.mitevan.epim.restservice.model.AttrGroupDTO;
import com.mitevan.epim.restservice.model.AttrTabDTO;
import com.mitevan.epim.restservice.model.AttributeDTO;
import com.mitevan.epim.restservice.model.GroupDTO;
import com.mitevan.epim.restservice.model.GroupExtDTO;
import com.mitevan.epim.restservice.model.ItemDTO;
import com.mitevan.epim.restservice.model.ItemInfoDTO;
import com.mitevan.epim.restservice.model.RepoAttributeDTO;
import com.mitevan.epim.shared.model.BassocGroup;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.BbusKeyGroup;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BdynAssoc;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.webapps.webcm.repository.editor.delegate.UIFormatAttr;
import com.mitevan.epim.webapps.webcm.repository.editor.delegate.UIGroup;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import org.springframework.beans.BeanUtils;
import org.springframework.hateoas.Link;

/**
 * Static converters from shared model objects to REST DTOs. Every method returns null for null
 * input.
 */
public class ObjCopyUtil {

	public static AttrTabDTO copyObj(BattrTab srcObj, boolean includeDedail) throws Exception {
		if (srcObj == null) {
			return null;
		}

		AttrTabDTO newObj = new AttrTabDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setLangHashInDto(srcObj);

		// Without detail, or with no groups, attrGroupList is left unset rather than set to an
		// empty list.
		if (includeDedail && srcObj.getBattrGroups() != null) {
			ArrayList<AttrGroupDTO> objList = new ArrayList<>();
			newObj.setAttrGroupList(objList);
			for (BattrGroup bObj : srcObj.getBattrGroups()) {
				AttrGroupDTO obj = copyObj(bObj);
				objList.add(obj);
			}

			return newObj;
		} else {
			return newObj;
		}
	}

	public static AttrGroupDTO copyObj(BattrGroup srcObj) throws Exception {
		if (srcObj == null) {
			return null;
		}

		AttrGroupDTO newObj = new AttrGroupDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setLangHashInDto(srcObj);
		// Requires the group's tab to be set; a null tab throws NullPointerException.
		newObj.setAttrTabId(srcObj.getBattrTab().getAttrTabId());

		return newObj;
	}

	public static AttrGroupDTO copyObj(UIGroup srcObj, MasterDetailObject repoObj) throws Exception {
		if (srcObj == null) {
			return null;
		}

		AttrGroupDTO newObj = new AttrGroupDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		// Without an underlying group no language hash is set on the DTO.
		if (srcObj.getGroup() != null) {
			newObj.setLangHashInDto(srcObj.getGroup());
		}

		newObj.setAttrGroupId(srcObj.getId());
		newObj.setDescription(srcObj.getGroupDesc());
		newObj.setSequenceNum(srcObj.getSeqNum());

		// The guard checks getAttrList, but the list is built from getCurDisplayAttrList, in that
		// list's order.
		if (srcObj.getAttrList() != null && srcObj.getAttrList().size() != 0) {
			List<AttributeDTO> attrList = new ArrayList<>();
			for (UIFormatAttr attr : srcObj.getCurDisplayAttrList()) {
				// Attributes with no mapping in the repository hash come back as null and are
				// added as null list entries. repoObj must be non-null whenever the group has
				// attributes.
				BrepositoryFmtAttrMapping fmtAttrMapping = (BrepositoryFmtAttrMapping) repoObj
						.getBrepositoryFmtAttrMappingHash().get(attr.getBformatAttr().getFormatAttrId());
				attrList.add(copyObjToAttr(fmtAttrMapping));
			}
			newObj.setAttrList(attrList);
			return newObj;
		} else {
			return newObj;
		}
	}

	/**
	 * Builds a repository attribute DTO. The indicator flags come from the mapping, and the
	 * remaining fields come from its format attribute.
	 */
	public static RepoAttributeDTO copyObjToAttr(BrepositoryFmtAttrMapping srcObj) throws Exception {
		if (srcObj == null) {
			return null;
		}

		RepoAttributeDTO newObj = new RepoAttributeDTO();
		newObj.setSearchableInd(getBooleanValue(srcObj.getSearchableInd()));
		newObj.setDrillDownInd(getBooleanValue(srcObj.getDrillDownInd()));
		newObj.setIndexedInd(getBooleanValue(srcObj.getCreateIndexInd()));

		BformatAttr formatAttr = srcObj.getBformatAttr();

		// The mapping must carry a format attribute; Spring's copyProperties rejects a null source
		// with IllegalArgumentException.
		BeanUtils.copyProperties(formatAttr, newObj);
		newObj.setLangHashInDto(formatAttr);
		// This runs after copyProperties, so for code-set attributes it replaces whatever
		// multi-language flag was copied.
		if (formatAttr.getBcodeSet() != null) {
			newObj.setMultiLangSupportInd(0l);
		}

		// Type is resolved in order: 0 by default, 1 when staticInd is 0, and 2 when dynAttrInd is
		// 1. The dynamic check runs last, so staticInd 0 with dynAttrInd 1 gives 2.
		newObj.setAttrType(new Long(0));

		if (formatAttr.getStaticInd() != null && formatAttr.getStaticInd().equals(new Long(0))) {
			newObj.setAttrType(new Long(1));
		}

		if (formatAttr.getDynAttrInd() != null && formatAttr.getDynAttrInd().equals(new Long(1))) {
			newObj.setAttrType(new Long(2));
		}

		newObj.setAttributeId(formatAttr.getFormatAttrId());

		BcodeSet bCodeSet = formatAttr.getBcodeSet();
		if (bCodeSet != null) {
			newObj.setCodeSetId(bCodeSet.getCodeSetId());
		}

		BattrGroup bAttrGrp = formatAttr.getBattrGroup();
		if (bAttrGrp != null) {
			newObj.setAttrGroupId(bAttrGrp.getAttrGroupId());
		}

		BdynAssoc dynAssocObj = formatAttr.getBdynAssoc();
		if (dynAssocObj != null) {
			newObj.setDynAssocId(dynAssocObj.getDynAssocId());
		}

		BassocGroup bAssocGrp = formatAttr.getBassocGroup();
		if (bAssocGrp != null) {
			newObj.setAssocGroupId(bAssocGrp.getAssocGroupId());
		}

		BbusKeyGroup bBusGrp = formatAttr.getBbusKeyGroup();
		if (bBusGrp != null) {
			newObj.setBusKeyGroupId(bBusGrp.getBusKeyGroupId());
		}

		return newObj;
	}

	public static AttributeDTO copyObj(BformatAttr srcObj) throws Exception {
		if (srcObj == null) {
			return null;
		}

		AttributeDTO newObj = new AttributeDTO();

		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setLangHashInDto(srcObj);

		// Runs after copyProperties, so code-set attributes always end up with the flag at 0.
		if (srcObj.getBcodeSet() != null) {
			newObj.setMultiLangSupportInd(0l);
		}

		newObj.setAttributeId(srcObj.getFormatAttrId());

		// Same order as in copyObjToAttr: dynAttrInd 1 overrides staticInd 0.
		newObj.setAttrType(new Long(0));

		if (srcObj.getStaticInd() != null && srcObj.getStaticInd().equals(new Long(0))) {
			newObj.setAttrType(new Long(1));
		}

		if (srcObj.getDynAttrInd() != null && srcObj.getDynAttrInd().equals(new Long(1))) {
			newObj.setAttrType(new Long(2));
		}

		BattrGroup bag = srcObj.getBattrGroup();
		if (bag != null) {
			newObj.setAttrGroupId(bag.getAttrGroupId());
		}

		if (srcObj.getBcodeSet() != null) {
			newObj.setCodeSetId(srcObj.getBcodeSet().getCodeSetId());
		}

		if (srcObj.getBdynAssoc() != null) {
			newObj.setDynAssocId(srcObj.getBdynAssoc().getDynAssocId());
		}

		if (srcObj.getBassocGroup() != null) {
			newObj.setAssocGroupId(srcObj.getBassocGroup().getAssocGroupId());
		}

		if (srcObj.getBbusKeyGroup() != null) {
			newObj.setBusKeyGroupId(srcObj.getBbusKeyGroup().getBusKeyGroupId());
		}

		if (srcObj.getFormatAttrId() != null) {
			int decimalPlaces = srcObj.getFormatAttrId().intValue();
		}

		return newObj;

	}

	public static GroupDTO copyObj(Bgroup srcObj) throws Exception {
		if (srcObj == null) {
			return null;
		}

		GroupDTO newObj = new GroupDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setLangHashInDto(srcObj);

		if (srcObj.getCreationDatetime() != null) {
			// Set explicitly because copyProperties skips properties whose types are not
			// assignable, such as a Timestamp source and a LocalDateTime target.
			newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());
		}

		if (srcObj.getLastUpdateDatetime() != null) {
			newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());
		}

		// methodOn records the controller call on a proxy to build the self link; no request is
		// made.
		Link link = linkTo(methodOn(AdminController.class).getGroupById(srcObj.getGroupId())).withSelfRel();
		newObj.add(link);

		return newObj;
	}

	public static GroupExtDTO copyExtObj(Bgroup srcObj) throws Exception {
		if (srcObj == null) {
			return null;
		}

		GroupExtDTO newObj = new GroupExtDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setLangHashInDto(srcObj);

		// Permission flags are set explicitly after the bulk copy.
		newObj.setCanRead(srcObj.getCanRead());
		newObj.setCanEdit(srcObj.getCanEdit());
		newObj.setCanDelete(srcObj.getCanDelete());

		if (srcObj.getCreationDatetime() != null) {
			newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());
		}

		if (srcObj.getLastUpdateDatetime() != null) {
			newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());
		}

		Link link = linkTo(methodOn(AdminController.class).getGroupById(srcObj.getGroupId())).withSelfRel();
		newObj.add(link);

		return newObj;
	}

	/**
	 * Builds the item DTO. Record-level entries go into the data map first, then attribute values
	 * in item map order. In UI mode a second pass adds per-attribute info and fills in values for
	 * every item map key.
	 */
	public static ItemDTO copyObj(CustomRepositoryItem srcObj, Set<String> fmtAttrFnameSet, boolean forUI,
			boolean isSystemUser) throws Exception {
		if (srcObj == null) {
			return null;
		}

		ItemDTO newObj = new ItemDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setHasError(srcObj.getHasErrorInd());
		newObj.setGlobalInd((long) srcObj.getGlobalInd());

		if (srcObj.getCreationDatetime() != null) {
			newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());
		}

		if (srcObj.getLastUpdateDatetime() != null) {
			newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());
		}

		if (srcObj.getAttrLastUpdateDatetime() != null) {
			newObj.setAttrLastUpdateDatetime(srcObj.getAttrLastUpdateDatetime().toLocalDateTime());
		}

		if (srcObj.getStateUpdateTime() != null) {
			newObj.setStateUpdateTime(srcObj.getStateUpdateTime().toLocalDateTime());
		}

		Link link = null;
		// Only items with a non-zero id get a self link.
		if (srcObj.getItemId() != null && srcObj.getItemId().intValue() != 0) {
			link = linkTo(
					methodOn(ItemController.class).getItemById(srcObj.getItemId(), null, srcObj.getRepositoryId(), false, false, false))
							.withSelfRel();
			newObj.add(link);
		}

		// Record-level fields are added only when their id is requested in fmtAttrFnameSet
		LinkedHashMap<String, String> itemDataHash = new LinkedHashMap<>();//it needs to be ordered for consistence
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-100))) {
			itemDataHash.put(String.valueOf(-100),
					srcObj.getHasErrorInd() == null ? null : srcObj.getHasErrorInd().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-101))) {
			itemDataHash.put(String.valueOf(-101),
					srcObj.getIsDuplicate() == null ? null : srcObj.getIsDuplicate().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-102))) {
			itemDataHash.put(String.valueOf(-102), srcObj.getMessageId());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-103))) {
			itemDataHash.put(String.valueOf(-103), srcObj.getTransactionId());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-104))) {
			itemDataHash.put(String.valueOf(-104),
					srcObj.getCreationDatetime() == null ? null : srcObj.getCreationDatetime().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-105))) {
			itemDataHash.put(String.valueOf(-105),
					srcObj.getLastUpdateDatetime() == null ? null : srcObj.getLastUpdateDatetime().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-107))) {
			// String.valueOf turns a null creator into the text "null", not a null value as the
			// other entries here give.
			itemDataHash.put(String.valueOf(-107), String.valueOf(srcObj.getCreatedBy()));
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-108))) {
			itemDataHash.put(String.valueOf(-108), String.valueOf(srcObj.getLastUpdateBy()));
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-109))) {
			itemDataHash.put(String.valueOf(-109), srcObj.getExternalSessionInfo());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-111))) {
			itemDataHash.put(String.valueOf(-111),
					srcObj.getRecordState() == null ? null : srcObj.getRecordState().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-112))) {
			itemDataHash.put(String.valueOf(-112),
					srcObj.getProductionState() == null ? null : srcObj.getProductionState().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-113))) {
			itemDataHash.put(String.valueOf(-113),
					srcObj.getWorkflowState() == null ? null : srcObj.getWorkflowState().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-115))) {
			itemDataHash.put(String.valueOf(-115),
					srcObj.getAttrLastUpdateDatetime() == null ? null : srcObj.getAttrLastUpdateDatetime().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-116))) {
			// Same as above: a null updater is stored as the text "null".
			itemDataHash.put(String.valueOf(-116), String.valueOf(srcObj.getAttrLastUpdateBy()));
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-117))) {
			itemDataHash.put(String.valueOf(-117),
					srcObj.getOverallErrorInd() == null ? null : srcObj.getOverallErrorInd().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-118))) {
			itemDataHash.put(String.valueOf(-118),
					srcObj.getValidationLevelInd() == null ? null : srcObj.getValidationLevelInd().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-120))) {
			itemDataHash.put(String.valueOf(-120), srcObj.getModifyAction());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-121))) {
			itemDataHash.put(String.valueOf(-121), srcObj.getStateUpdateMsg());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-122))) {
			itemDataHash.put(String.valueOf(-122),
					srcObj.getStateUpdateTime() == null ? null : srcObj.getStateUpdateTime().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-141))) {
			itemDataHash.put(String.valueOf(-141),
					srcObj.getHasErrorInd1() == null ? null : srcObj.getHasErrorInd1().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-142))) {
			itemDataHash.put(String.valueOf(-142),
					srcObj.getHasErrorInd2() == null ? null : srcObj.getHasErrorInd2().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-143))) {
			itemDataHash.put(String.valueOf(-143),
					srcObj.getHasErrorInd3() == null ? null : srcObj.getHasErrorInd3().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-144))) {
			itemDataHash.put(String.valueOf(-144),
					srcObj.getHasErrorInd4() == null ? null : srcObj.getHasErrorInd4().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-145))) {
			itemDataHash.put(String.valueOf(-145),
					srcObj.getHasErrorInd5() == null ? null : srcObj.getHasErrorInd5().toString());
		}
		if (fmtAttrFnameSet != null && fmtAttrFnameSet.contains(String.valueOf(-151))) {
			itemDataHash.put(String.valueOf(-151),
					srcObj.getSecurityContextValue() == null ? null : srcObj.getSecurityContextValue().toString());
		}

		// decide which attributes we want to include into the dto object
		if (srcObj.getItemMap() != null) {
			List<ItemInfoDTO> infoList = new ArrayList<>();//with info
			newObj.setItemDataMap(new LinkedHashMap());

			for (CustomFormatAttrValue attrValue : srcObj.getItemMap().values()) {
				// A null name set means no filter, so every non-null attribute value is included.
				if (attrValue != null && (fmtAttrFnameSet == null || fmtAttrFnameSet.contains(attrValue.getName()))) {
					// UI output keeps null values so every requested field is present; API output
					// drops them.
					if (forUI) {
						itemDataHash.put(attrValue.getName(), attrValue.getValue());
					} else {
						if (attrValue.getValue() != null) {
							itemDataHash.put(attrValue.getName(), attrValue.getValue());
						}

					}
				}
			}
		}

		newObj.setItemDataMap(itemDataHash);

		// This pass covers every item map key, including keys the name set filtered out above, and
		// writes over earlier values. A null entry is stored as an empty string.
		if (forUI && srcObj.getItemMap() != null) {
			newObj.setItemInfoMap(new LinkedHashMap());
			for(String attrKey: srcObj.getItemMap().keySet()) {
				CustomFormatAttrValue obj=srcObj.getItemMap().get(attrKey);
				ItemInfoDTO itemInfo=copyObj(obj, isSystemUser);
				newObj.getItemInfoMap().put(attrKey, itemInfo);
				
				newObj.getItemDataMap().put(attrKey, obj==null ? "" : obj.getValue());
			}
		}


		return newObj;
	}

}
