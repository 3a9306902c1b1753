package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.controller.TemplateController;
import com.mitevan.epim.restservice.model.AttrSecurityFilterDTO;
import com.mitevan.epim.restservice.model.AttrSecurityFilterMappingDTO;
import com.mitevan.epim.restservice.model.AttributeDTO;
import com.mitevan.epim.restservice.model.DynAssocAttrMapDTO;
import com.mitevan.epim.restservice.model.DynCodeSetSubsetDTO;
import com.mitevan.epim.restservice.model.ExportTemplateGroupDTO;
import com.mitevan.epim.restservice.model.ExportTemplateMappingDetailDTO;
import com.mitevan.epim.restservice.model.ImportTemplateAttrDTO;
import com.mitevan.epim.restservice.model.ImportTemplateDTO;
import com.mitevan.epim.restservice.model.ImportTemplateNodeDTO;
import com.mitevan.epim.restservice.model.ItemSecurityFilterAttrDTO;
import com.mitevan.epim.restservice.model.ItemSecurityFilterDTO;
import com.mitevan.epim.restservice.model.ObjSecurityDTO;
import com.mitevan.epim.restservice.model.ObjectSecurityObjectDTO;
import com.mitevan.epim.restservice.model.UserDTO;
import com.mitevan.epim.restservice.model.UserLangDTO;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BattrSecurityFilter;
import com.mitevan.epim.shared.model.BattrSecurityFilterMapping;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BdynCodeSetSubset;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BimportConfigLink;
import com.mitevan.epim.shared.model.BitemSecFilterAttr;
import com.mitevan.epim.shared.model.BitemSecurityFilter;
import com.mitevan.epim.shared.model.BobjSecurity;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextGroup;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomLangObj;
import com.mitevan.epim.shared.model.extensions.ObjectSecurityObject;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.TemplateCustomLinkrelObj;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.hibernate.collection.internal.PersistentSet;
import org.springframework.beans.BeanUtils;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.mvc.ControllerLinkBuilder;

/**
 * Static converters from the shared persistence model to REST DTOs. Each one first copies
 * same-named properties with BeanUtils.copyProperties, then fills the fields whose names or types
 * differ. Most overloads return null for null input.
 */
public class ObjCopyUtil {

	public static ExportTemplateMappingDetailDTO copyObj(BpubMappingDetail srcObj) throws Exception {
		if (srcObj == null)
			return null;
		ExportTemplateMappingDetailDTO newObj = new ExportTemplateMappingDetailDTO();
		// The ids, names and flags below have different names on the DTO, so copyProperties skips
		// them and they are set by hand.
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setTemplateMappingDetailId(srcObj.getPubMappingDetailId());
		newObj.setDisplayName(srcObj.getElementDisplayName());
		newObj.setFormula(srcObj.getElementFormula());
		newObj.setNotNullInd(srcObj.getDataRequiredInd());
		if (srcObj.getBdesignElement() != null)
		{
			newObj.setDesignElementId(srcObj.getBdesignElement().getDesignElementId());
		}

		return newObj;

	}

	public static ExportTemplateGroupDTO copyObj(BpubContextGroup srcObj) throws Exception

	{
		if (srcObj == null)
			return null;
		ExportTemplateGroupDTO newObj = new ExportTemplateGroupDTO();

		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setLangHashInDto(srcObj);
		// copyProperties skips properties whose types are not assignable, so the timestamps are
		// converted here. A null timestamp leaves the DTO field unset.
		if (srcObj.getCreationDatetime() != null)
			newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());

		if (srcObj.getLastUpdateDatetime() != null)
			newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());

		return newObj;
	}

	public static ImportTemplateDTO copyObj(BimportConfig srcObj, boolean includeDedail) throws Exception {
		if (srcObj == null)
			return null;

		ImportTemplateDTO newObj = new ImportTemplateDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setLangHashInDto(srcObj);
		newObj.setTemplateId(srcObj.getImportConfigId());
		newObj.setFileDefinitionId(srcObj.getBfileDefinition() == null ? null : srcObj.getBfileDefinition().getFileDefinitionId());
		newObj.setValidationInd(srcObj.getImportValidationInd());
		newObj.setValidationClasspath(srcObj.getCustomValidationClasspath());
		newObj.setCalloutClasspath(srcObj.getImportCalloutClasspath());
		newObj.setReplaceRepoInd(srcObj.getRepositoryReplacementInd());

		if (srcObj.getCreationDatetime() != null)
			newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());

		if (srcObj.getLastUpdateDatetime() != null)
			newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());

		if (srcObj.getBfileDefinition() != null)
			newObj.setFileDefinitionId(srcObj.getBfileDefinition().getFileDefinitionId());

		// only read the details when Hibernate has already loaded them
		if (srcObj.getBimportConfigDetails() != null && (!(srcObj.getBimportConfigDetails() instanceof PersistentSet) || ((PersistentSet) srcObj.getBimportConfigDetails()).wasInitialized())) {

			Iterator<BimportConfigDetail> iterator = srcObj.getBimportConfigDetails().iterator();
			if (iterator.hasNext()) {
				BimportConfigDetail bObj = iterator.next();

				if (bObj.getStartRepositoryInd() != null && bObj.getStartRepositoryInd().intValue() == 1)
					;
				newObj.setRepositoryId(bObj.getBmasterRepository().getRepositoryId());
			}
		}

		// This loop does not check the PersistentSet the way the block above does, so reaching it
		// with details not yet loaded makes Hibernate load them, which needs an open session.
		if (includeDedail && srcObj.getBimportConfigDetails() != null) {
			ArrayList<ImportTemplateNodeDTO> objList = new ArrayList<>();
			newObj.setTemplateNodeList(objList);
			for (BimportConfigDetail bObj : srcObj.getBimportConfigDetails()) {
				ImportTemplateNodeDTO obj = copyObj(bObj);

				objList.add(obj);

			}
		}

		// methodOn records the call on a proxy to build the URI; the controller method is not run
		// here.
		Link link = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(TemplateController.class).getImportTemplateById(srcObj.getImportConfigId(), false)).withSelfRel();
		newObj.add(link);
		return newObj;
	}

	public static ImportTemplateDTO copyObj(BpubContext srcObj, boolean includeDedail) throws Exception {
		if (srcObj == null)
			return null;

		ImportTemplateDTO newObj = new ImportTemplateDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setLangHashInDto(srcObj);
		newObj.setTemplateId(srcObj.getPubContextId());
		// Only templates built from a BpubContext get type code 200.
		newObj.setTypeCode(200L);

		if (srcObj.getCreationDatetime() != null)
			newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());

		if (srcObj.getLastUpdateDatetime() != null)
			newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());

		// The repository is taken only when there is exactly one map rep; with zero or several,
		// repositoryId stays as copyProperties left it.
		if (srcObj.getBpubContextMapReps() != null && srcObj.getBpubContextMapReps().size() == 1) {
			Iterator<BpubContextMapRep> iterator = srcObj.getBpubContextMapReps().iterator();
			BpubContextMapRep mapRep = iterator.next();
			if (mapRep != null)
				newObj.setRepositoryId(mapRep.getBmasterRepository().getRepositoryId());

		}

		// Pub contexts get a self link to the same endpoint as import configs, built with the pub
		// context id.
		Link link = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(TemplateController.class).getImportTemplateById(srcObj.getPubContextId(), false)).withSelfRel();
		newObj.add(link);
		return newObj;
	}

	/**
	 * Expects a non-null detail; unlike most overloads here it has no null-to-null return.
	 */
	public static ImportTemplateNodeDTO copyObj(BimportConfigDetail srcObj) throws Exception {

		ImportTemplateNodeDTO newObj = new ImportTemplateNodeDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		// Nodes built from stored details are always marked selected.
		newObj.setSelected(true);

		// Only the first link the set yields supplies the link id and short name.
		if (srcObj.getBimportConfigLinks() != null && srcObj.getBimportConfigLinks().size() != 0) {
			BimportConfigLink bLink = srcObj.getBimportConfigLinks().iterator().next();
			newObj.setLinkId(bLink.getBlinkRelationship().getLinkRelationshipId());
			newObj.setShortName(bLink.getShortName());
		}

		// With no columns, templateAttrList is left null rather than set to an empty list.
		if (srcObj.getBimportConfigColumns() != null && srcObj.getBimportConfigColumns().size() != 0) {
			ArrayList<ImportTemplateAttrDTO> objList = new ArrayList<>();
			newObj.setTemplateAttrList(objList);
			for (BimportConfigColumn bObj : srcObj.getBimportConfigColumns()) {
				ImportTemplateAttrDTO obj = copyObj(bObj);

				newObj.getTemplateAttrList().add(obj);

			}
		}

		return newObj;

	}

	/**
	 * Copies recursively through both the parent and child maps, so it ends only if those links
	 * form no cycle.
	 */
	public static ImportTemplateNodeDTO copyObj(TemplateCustomLinkrelObj srcObj) throws Exception {
		if (srcObj == null)
			return null;

		ImportTemplateNodeDTO newObj = new ImportTemplateNodeDTO();

		if (srcObj.getLinkRel() != null) {
			// The detail is copied after the link relation, so where both have a property with the
			// same name, the detail's value wins.
			BeanUtils.copyProperties(srcObj.getLinkRel(), newObj);
			if (srcObj.getLinkRel().getBimportConfigDetail() != null)
				BeanUtils.copyProperties(srcObj.getLinkRel().getBimportConfigDetail(), newObj);
		}
		// Set after copyProperties so the wrapper's selection state is what the DTO carries.
		newObj.setSelected(srcObj.isSelected());
		if (srcObj.getLinkRelationship() != null) {
			newObj.setLinkId(srcObj.getLinkRelationship().getLinkRelationshipId());
			newObj.setLinkName(srcObj.getLinkRelationship().getName());
		}

		if (srcObj.getCurNodeRepo() != null) {
			newObj.setRepoName(srcObj.getCurNodeRepo().getName());
			newObj.setRepositoryId(srcObj.getCurNodeRepo().getRepositoryId());
		}

		// Unlike the BimportConfigDetail overload, an empty but non-null column set still yields
		// an empty list here, not null.
		if (srcObj.getLinkRel() != null && srcObj.getLinkRel().getBimportConfigDetail() != null && srcObj.getLinkRel().getBimportConfigDetail().getBimportConfigColumns() != null) {
			ArrayList<ImportTemplateAttrDTO> objList = new ArrayList<>();
			newObj.setTemplateAttrList(objList);
			for (BimportConfigColumn bObj : srcObj.getLinkRel().getBimportConfigDetail().getBimportConfigColumns()) {
				ImportTemplateAttrDTO tempAttr = copyObj(bObj);

				objList.add(tempAttr);

			}
		}
		// The linked node list is always non-null: parents are added first, then children.
		newObj.setLinkedNodeList(new ArrayList<>());
		if (srcObj.getParentNodeMap() != null) {
			for (TemplateCustomLinkrelObj linkedObj : srcObj.getParentNodeMap().values()) {
				ImportTemplateNodeDTO obj = copyObj(linkedObj);
				newObj.getLinkedNodeList().add(obj);

			}

		}
		if (srcObj.getChildNodeMap() != null) {

			for (TemplateCustomLinkrelObj linkedObj : srcObj.getChildNodeMap().values()) {
				ImportTemplateNodeDTO obj = copyObj(linkedObj);
				newObj.getLinkedNodeList().add(obj);

			}

		}

		return newObj;
	}

	public static ImportTemplateAttrDTO copyObj(BimportConfigColumn srcObj) throws Exception {
		if (srcObj == null)
			return null;

		ImportTemplateAttrDTO newObj = new ImportTemplateAttrDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setImportTemplateAttrId(srcObj.getImportConfigColumnId());
		// Without a format attribute, the attribute id falls back to the item state column id.
		if (srcObj.getBformatAttr() == null)

			newObj.setAttributeId(srcObj.getItemStateColumnId());
		else
			newObj.setAttributeId(srcObj.getBformatAttr().getFormatAttrId());

		return newObj;
	}

	public static AttrSecurityFilterMappingDTO copyObj(BattrSecurityFilterMapping srcObj, boolean trim) throws Exception {
		if (srcObj == null)
			return null;
		AttrSecurityFilterMappingDTO newObj = new AttrSecurityFilterMappingDTO();
		BeanUtils.copyProperties(srcObj, newObj);

		// When trim is false, the full attribute DTO is embedded; when it is true, only its id is.
		// The trim branch needs getBformatAttr to be non-null.
		if (!trim) {
			AttributeDTO newObjAttrDto = new AttributeDTO();
			newObjAttrDto = copyObj(srcObj.getBformatAttr());
			newObj.setFormatAttrDTO(newObjAttrDto);
		} else {
			newObj.setFormatAttrId(srcObj.getBformatAttr().getFormatAttrId());
		}

		if (newObj != null) {
			// getPermissionBitmask must be non-null. Only the exact values 1 (read) and 3 (read
			// and write) set flags, so for example 2 leaves both flags as copyProperties left
			// them.
			int permissionBitmask = newObj.getPermissionBitmask().intValue();
			switch (permissionBitmask) {
				case 1:
					newObj.setReadInd(true);
					break;
				case 3:
					newObj.setReadInd(true);
					newObj.setWriteInd(true);
					break;
				default:
					break;
			}
		}
		return newObj;
	}

	public static AttrSecurityFilterDTO copyObj(BattrSecurityFilter srcObj) throws Exception {
		if (srcObj == null)
			return null;
		AttrSecurityFilterDTO newObj = new AttrSecurityFilterDTO();
		new AttributeDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		return newObj;
	}

	public static UserLangDTO copyObj(CustomLangObj srcObj) throws Exception {
		if (srcObj == null)
			return null;
		UserLangDTO newObj = new UserLangDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setEditInd(srcObj.getUserLangInd());
		newObj.setLanguage(copyObj(srcObj.getLanguage(), false));

		return newObj;
	}

	public static DynAssocAttrMapDTO copyObj(BdynAssocAttrMap srcObj) throws Exception
	{
		if (srcObj == null)
			return null;
		DynAssocAttrMapDTO newObj = new DynAssocAttrMapDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		// The attribute id and name are set only when a format attribute exists.
		if(srcObj.getBformatAttr()!=null)
			{
				newObj.setAttributeId(srcObj.getBformatAttr().getFormatAttrId());
				newObj.setAttributeName(srcObj.getBformatAttr().getName());
			}
		// The subset list stays null when the source has no subsets.
		if(srcObj.getBdynCodeSetSubsets()!=null && !srcObj.getBdynCodeSetSubsets().isEmpty())
		{
			ArrayList<DynCodeSetSubsetDTO> dynCodeSubSetList = new ArrayList<>();
			for(BdynCodeSetSubset curDynCodeSetSubSet : srcObj.getBdynCodeSetSubsets())
			{
				dynCodeSubSetList.add(copyObj(curDynCodeSetSubSet));
			}
			newObj.setDynCodeSetSubsetsDTO(dynCodeSubSetList);
		}
		return newObj;
	}

	public static DynCodeSetSubsetDTO copyObj(BdynCodeSetSubset srcObj) throws Exception
	{
		if (srcObj == null)
			return null;
		DynCodeSetSubsetDTO newObj = new DynCodeSetSubsetDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		return newObj;
	}

	public static ObjectSecurityObjectDTO copyObj(ObjectSecurityObject srcObj) throws Exception
	{
		if(srcObj==null)
			return null;
		ObjectSecurityObjectDTO newObj = new ObjectSecurityObjectDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setObjSecurity(copyObj(srcObj.getObjSecurity()));
		if(srcObj.getSelectedAttrSecurityFilterId() != null)
		newObj.setSelectedAttrSecurityFilterId(srcObj.getSelectedAttrSecurityFilterId());
		if(srcObj.getSelectedItemSecurityFilterId()!= null)
		newObj.setSelectedItemSecurityFilterId(srcObj.getSelectedItemSecurityFilterId());
		// The filter lists stay null when the source lists are null or empty.
		if(srcObj.getAttrSecurityFilterList()!= null && !srcObj.getAttrSecurityFilterList().isEmpty())
		{
			ArrayList<AttrSecurityFilterDTO> attrSecListDTO = new ArrayList<>();
			for (BattrSecurityFilter curSecurity:srcObj.getAttrSecurityFilterList())
			{
				attrSecListDTO.add(copyObj(curSecurity));
			}
			newObj.setAttrSecurityFilterList(attrSecListDTO);
		}
		if(srcObj.getItemSecurityFilterList()!= null && !srcObj.getItemSecurityFilterList().isEmpty())
		{
			ArrayList<ItemSecurityFilterDTO> itemSecListDTO = new ArrayList<>();
			for (BitemSecurityFilter itemSecurity:srcObj.getItemSecurityFilterList())
			{
				itemSecListDTO.add(copyObj(itemSecurity));
			}
			newObj.setItemSecurityFilterList(itemSecListDTO);
		}
		return newObj;
	}
	public static ObjSecurityDTO copyObj(BobjSecurity srcObj) throws Exception
	{
		if(srcObj == null)
			return null;
		ObjSecurityDTO newObj = new ObjSecurityDTO();
		BeanUtils.copyProperties(srcObj,newObj);
		// If both a group and a user are present, only the group is copied.
		if (srcObj.getBgroup()!=null)
			newObj.setBgroup(copyObj(srcObj.getBgroup()));
		else if(srcObj.getBuser()!= null)
			newObj.setBuser(copyObj(srcObj.getBuser()));
		return newObj;
	}
	public static UserDTO copyObj(Buser srcObj) throws Exception
	{
		if(srcObj == null)
			return null;
		UserDTO newObj = new UserDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		return newObj;
	}

	public static ItemSecurityFilterDTO copyObj(BitemSecurityFilter srcObj) throws Exception
	{
		if(srcObj == null)
			return null;
		ItemSecurityFilterDTO newObj = new ItemSecurityFilterDTO();
		List<ItemSecurityFilterAttrDTO> attrDto = new ArrayList<ItemSecurityFilterAttrDTO>();
		BeanUtils.copyProperties(srcObj,newObj);
		// getBprofile must be non-null.
		newObj.setProfileId(srcObj.getBprofile().getProfileId());
		newObj.setRepositoryId(srcObj.getRepositoryId());
		// getBitemSecFilterAttrs must be non-null; an empty set gives an empty list.
		if(srcObj.getBitemSecFilterAttrs().size()!=0)
		{
			EPIMLogger.getLogger("Size :"+srcObj.getBitemSecFilterAttrs().size());
			for (BitemSecFilterAttr bItem : srcObj.getBitemSecFilterAttrs()) {
				ItemSecurityFilterAttrDTO itemAttrDto =  new ItemSecurityFilterAttrDTO();

				itemAttrDto.setItemSecFilterId(bItem.getItemSecFilterAttrId());
				itemAttrDto.setItemSecFilterAttrId(String.valueOf(bItem.getItemSecFilterAttrId()));
				itemAttrDto.setDynamicInd(bItem.getDynamicInd());
				itemAttrDto.setSequenceNum(bItem.getSequenceNum());
				itemAttrDto.setItemStateColumn(bItem.getItemStateColumn());
				itemAttrDto.setValue(bItem.getValue());
				itemAttrDto.setValue2(bItem.getValue2());
				itemAttrDto.setLinkRelationshipId(bItem.getLinkRelationshipId());
				itemAttrDto.setSearchTypeCode(bItem.getSearchTypeCode());

				// A missing format attribute and a format attribute id of 0 both end up as 0.
				if (bItem.getBformatAttr() != null && bItem.getBformatAttr().getFormatAttrId()!=0l) {
					itemAttrDto.setBformatAttrId(bItem.getBformatAttr().getFormatAttrId());
				}else {
					itemAttrDto.setBformatAttrId(0l);
				}

				attrDto.add(itemAttrDto);
			}
		}

		// The attribute list is always set and is never null.
		newObj.setBitemSecFilterAttrs(attrDto);
		return newObj;
	}

}
