package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.controller.AdminController;
import com.mitevan.epim.restservice.controller.TemplateController;
import com.mitevan.epim.restservice.model.AssocGroupDTO;
import com.mitevan.epim.restservice.model.DynAssocAttrMapDTO;
import com.mitevan.epim.restservice.model.DynAssocDTO;
import com.mitevan.epim.restservice.model.ExportTemplateAttrDTO;
import com.mitevan.epim.restservice.model.ExportTemplateDTO;
import com.mitevan.epim.restservice.model.ExportTemplateMappingDTO;
import com.mitevan.epim.restservice.model.ExportTemplateMappingDetailDTO;
import com.mitevan.epim.restservice.model.ExportTemplateNodeDTO;
import com.mitevan.epim.restservice.model.ExportTemplateWithSecurityDTO;
import com.mitevan.epim.restservice.model.PromotionPropertiesConfigDto;
import com.mitevan.epim.restservice.model.RepositoryAttrMappingDTO;
import com.mitevan.epim.restservice.model.RepositorySequenceDTO;
import com.mitevan.epim.restservice.model.SummaryAttrDTO;
import com.mitevan.epim.restservice.model.WorkFlowSettingDTO;
import com.mitevan.epim.shared.model.BassocGroup;
import com.mitevan.epim.shared.model.BdynAssoc;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BsummaryAttr;
import com.mitevan.epim.shared.model.BtradingPartner;
import com.mitevan.epim.shared.util.PromotionConfigObj;
import com.mitevan.epim.shared.util.WorkFlowSettingsConfigObj;
import com.mitevan.epim.webapps.webcm.layoutmgr.delegate.CustomLinkrelObj;
import java.util.ArrayList;
import java.util.List;
import org.hibernate.collection.internal.PersistentSet;
import org.springframework.beans.BeanUtils;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.mvc.ControllerLinkBuilder;

/**
 * Static converters from persistence and configuration objects to REST DTOs. Every converter
 * returns null for a null source.
 */
public class ObjCopyUtil {

    public static DynAssocDTO copyObj(BdynAssoc srcObj, boolean includeDedail) throws Exception{
        if (srcObj == null)    {
            return null;
        }
        DynAssocDTO newObj = new DynAssocDTO();
        // copyProperties fills every property whose name and type match. The explicit setters
        // below run afterwards, so their values win.
        BeanUtils.copyProperties(srcObj, newObj);
        newObj.setLangHashInDto(srcObj);
        if (srcObj.getBcodeSet() != null)
        {
            newObj.setCodeSetId(srcObj.getBcodeSet().getCodeSetId());
        }
        if (srcObj.getBprofile() != null)
        {
            newObj.setProfileId(srcObj.getBprofile().getProfileId());
        }
        // The attribute maps are converted only when detail is requested and the set is non-empty.
        // Otherwise setBdynAssocAttrMaps is never called.
        if (includeDedail && (srcObj.getBdynAssocAttrMaps() != null) && (!srcObj.getBdynAssocAttrMaps().isEmpty())) {
          ArrayList<DynAssocAttrMapDTO> assocAttrMapList = new ArrayList<>();
          for (BdynAssocAttrMap curDynAssocMap : srcObj.getBdynAssocAttrMaps())
          {
            DynAssocAttrMapDTO tempObj = copyObj(curDynAssocMap);
            assocAttrMapList.add(tempObj);
          }
          newObj.setBdynAssocAttrMaps(assocAttrMapList);
        }
        return newObj;
    }

    public static RepositoryAttrMappingDTO copyObj(BrepositoryFmtAttrMapping srcObj) throws Exception{
        if (srcObj == null)    {
            return null;
        }
        RepositoryAttrMappingDTO newObj = new RepositoryAttrMappingDTO();

        BeanUtils.copyProperties(srcObj, newObj);
        newObj.setRepositoryAttrMappingId(srcObj.getRepositoryFmtAttrMapping());
        if (srcObj.getBformatAttr() != null)
        {
            newObj.setAttributeId(srcObj.getBformatAttr().getFormatAttrId());
        }
        // 2 = case-sensitive index, 1 = index, otherwise no index
        if (srcObj.getCreateIndexInd().longValue() == 2L) {
        	newObj.setCreateIndexInd(1L);
        	newObj.setCaseSensitiveInd(1L);
        } else if (srcObj.getCreateIndexInd().longValue() == 1L) {
        	newObj.setCreateIndexInd(1L);
        	newObj.setCaseSensitiveInd(0L);
        } else {
        	newObj.setCreateIndexInd(0L);
        	newObj.setCaseSensitiveInd(0L);
        }

        return newObj;
    }

    public static AssocGroupDTO copyObj(BassocGroup srcObj) throws Exception{
        if (srcObj == null)    {
            return null;
        }
        AssocGroupDTO newObj = new AssocGroupDTO();

        BeanUtils.copyProperties(srcObj, newObj);
        newObj.setLangHashInDto(srcObj);

        //add hateoas link
        Link link = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(AdminController.class).getGroupById(srcObj.getAssocGroupId())).withSelfRel();
        // methodOn returns a proxy, so the getGroupById call above only records the invocation
        // used to build the self URL. The controller method does not run.
        newObj.add(link);

        return newObj;
    }

    public static SummaryAttrDTO copyObj(BsummaryAttr srcObj) throws Exception{
        if (srcObj == null)    {
            return null;
        }
        SummaryAttrDTO newObj = new SummaryAttrDTO();

        BeanUtils.copyProperties(srcObj, newObj);

        if (srcObj.getBformatAttr() != null)
        {
            newObj.setAttributeId(srcObj.getBformatAttr().getFormatAttrId());
        }
        if (srcObj.getBlinkRelationship() != null)
        {
            newObj.setLinkId(srcObj.getBlinkRelationship().getLinkRelationshipId());
        }
        return newObj;
    }

    public static WorkFlowSettingDTO copyObj(WorkFlowSettingsConfigObj srcObj) throws Exception {
        if (srcObj == null){
            return null;
        }

        WorkFlowSettingDTO newObj = new WorkFlowSettingDTO();
        BeanUtils.copyProperties(srcObj, newObj);

        return newObj;
    }

    public static PromotionPropertiesConfigDto copyObj(PromotionConfigObj srcObj) throws Exception {
        if (srcObj == null){
            return null;
        }

        PromotionPropertiesConfigDto newObj = new PromotionPropertiesConfigDto();
        BeanUtils.copyProperties(srcObj, newObj);

        return newObj;
    }

    public static ExportTemplateDTO copyObj(BpubContext srcObj) throws Exception{
        if (srcObj == null)    {
            return null;
        }
        ExportTemplateDTO newObj = new ExportTemplateDTO();
        BeanUtils.copyProperties(srcObj, newObj);

        newObj.setLangHashInDto(srcObj);
        newObj.setTemplateId(srcObj.getPubContextId());
        newObj.setAliasFormatCode(srcObj.getAliasFormatInd());
        newObj.setValidationLevel(srcObj.getValidationLevelInd());
        // Each related entity may be absent, and its id then becomes null rather than throwing.
        newObj.setCodeSetId(srcObj.getBcodeSetByTaxonomyCodeSetId() == null ? null : srcObj.getBcodeSetByTaxonomyCodeSetId().getCodeSetId());
        newObj.setIconRepoId(srcObj.getBmasterRepository() == null ? null : srcObj.getBmasterRepository().getRepositoryId());
        newObj.setTemplateGroupId(srcObj.getBpubContextGroup() == null ? null : srcObj.getBpubContextGroup().getPubContextGroupId());
        newObj.setStyleMapId(srcObj.getBstyleMap() == null ? null : srcObj.getBstyleMap().getStyleMapId());

        // Timestamps are converted to LocalDateTime. A null source leaves the DTO field unset.
        if (srcObj.getCreationDatetime() != null)    {
            newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());
        }
        if (srcObj.getLastUpdateDatetime() != null)    {
            newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());
        }
        // The repository id is taken only when exactly one map rep exists. With zero or several,
        // setRepositoryId is not called here.
        if (srcObj.getBpubContextMapReps() != null && srcObj.getBpubContextMapReps().size() == 1) {
            BpubContextMapRep mapRep = (BpubContextMapRep)srcObj.getBpubContextMapReps().iterator().next();
            if (mapRep != null && mapRep.getBmasterRepository() != null && mapRep.getBmasterRepository().getRepositoryId() != null){
                newObj.setRepositoryId(mapRep.getBmasterRepository().getRepositoryId());
            }
        }
        //add hateoas link
        Link link = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(TemplateController.class).getExportTemplateById(srcObj.getPubContextId(), false)).withSelfRel();
        // As in copyObj(BassocGroup), getExportTemplateById is only recorded on a proxy to derive
        // the self link, not executed.
        newObj.add(link);


        return newObj;
    }

    public static ExportTemplateWithSecurityDTO copyObjWithSecurity(BpubContext srcObj, boolean isSystemUser) throws Exception{
        if (srcObj == null)    {
            return null;
        }
        ExportTemplateWithSecurityDTO newObj = new ExportTemplateWithSecurityDTO();
        BeanUtils.copyProperties(srcObj, newObj);
        newObj.setLangHashInDto(srcObj);

        newObj.setTemplateId(srcObj.getPubContextId());
        newObj.setAliasFormatCode(srcObj.getAliasFormatInd());
        newObj.setValidationLevel(srcObj.getValidationLevelInd());
        newObj.setCodeSetId(srcObj.getBcodeSetByTaxonomyCodeSetId() == null ? null : srcObj.getBcodeSetByTaxonomyCodeSetId().getCodeSetId());
        newObj.setIconRepoId(srcObj.getBmasterRepository() == null ? null : srcObj.getBmasterRepository().getRepositoryId());
        newObj.setTemplateGroupId(srcObj.getBpubContextGroup() == null ? null : srcObj.getBpubContextGroup().getPubContextGroupId());
        newObj.setStyleMapId(srcObj.getBstyleMap() == null ? null : srcObj.getBstyleMap().getStyleMapId());
        // System users get read, edit and delete whatever permittedOperation holds.
        if (isSystemUser){
            newObj.setCanRead(true);
            newObj.setCanEdit(true);
            newObj.setCanDelete(true);
        } else {
            Integer bitmask = srcObj.getPermittedOperation();
            // Only bits 0x01 (read), 0x02 (edit) and 0x08 (delete) are consulted, and bit 0x04 is
            // ignored. For example 11 (0x0B) grants all three, 3 grants read and edit, and 8
            // grants delete only. A null mask calls no setter, so all three keep the DTO defaults.
            if (bitmask != null && (bitmask & 0x01) > 0)    {    // canRead Permission
                newObj.setCanRead(true);
            }
            if (bitmask != null && (bitmask & 0x02) > 0)    {    // canwrite Permission
                newObj.setCanEdit(true);
            }
            if (bitmask != null && (bitmask & 0x08) > 0)    {    // canDelete Permission
                newObj.setCanDelete(true);
            }
        }

        if (srcObj.getCreationDatetime() != null)    {
            newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());
        }
        if (srcObj.getLastUpdateDatetime() != null)    {
            newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());
        }
        // Same single-map-rep rule as copyObj(BpubContext): with zero or several map reps,
        // repositoryId is not set here.
        if (srcObj.getBpubContextMapReps() != null && srcObj.getBpubContextMapReps().size() == 1) {
            BpubContextMapRep mapRep = (BpubContextMapRep)srcObj.getBpubContextMapReps().iterator().next();
            if (mapRep != null && mapRep.getBmasterRepository() != null && mapRep.getBmasterRepository().getRepositoryId() != null){
                newObj.setRepositoryId(mapRep.getBmasterRepository().getRepositoryId());
            }
        }
        //add hateoas link
        Link link = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(TemplateController.class).getExportTemplateById(srcObj.getPubContextId(), false)).withSelfRel();
        newObj.add(link);

        return newObj;
    }

	public static ExportTemplateDTO copyObj(CustomLinkrelObj srcObj, boolean includeDedail) throws Exception{
        if (srcObj == null)    {
            return null;
        }
        ExportTemplateDTO newObj = new ExportTemplateDTO();
        BpubContext srcPubContext = srcObj.getPubContext();
        BeanUtils.copyProperties(srcPubContext, newObj);
        newObj.setTemplateId(srcPubContext.getPubContextId());
        newObj.setAliasFormatCode(srcPubContext.getAliasFormatInd());
        newObj.setValidationLevel(srcPubContext.getValidationLevelInd());
        newObj.setCodeSetId(srcPubContext.getBcodeSetByTaxonomyCodeSetId() == null ? null : srcPubContext.getBcodeSetByTaxonomyCodeSetId().getCodeSetId());
        newObj.setRepositoryId(srcPubContext.getBmasterRepository() == null ? null : srcPubContext.getBmasterRepository().getRepositoryId());
        newObj.setTemplateGroupId(srcPubContext.getBpubContextGroup() == null ? null : srcPubContext.getBpubContextGroup().getPubContextGroupId());
        newObj.setStyleMapId(srcPubContext.getBstyleMap() == null ? null : srcPubContext.getBstyleMap().getStyleMapId());
        if (srcPubContext.getCreationDatetime() != null)    {
            newObj.setCreationDatetime(srcPubContext.getCreationDatetime().toLocalDateTime());
        }
        if (srcPubContext.getLastUpdateDatetime() != null)    {
            newObj.setLastUpdateDatetime(srcPubContext.getLastUpdateDatetime().toLocalDateTime());
        }

        //add hateoas link
        Link link = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(TemplateController.class).getExportTemplateById(srcPubContext.getPubContextId(), false)).withSelfRel();
        newObj.add(link);


        if (!includeDedail)    {
            return newObj;
        }


        return newObj;
    }


	public static ExportTemplateNodeDTO copyObj(CustomLinkrelObj srcObj, boolean selectedOnly, Long tempId, Bsession bs) throws Exception{
        if (srcObj == null)    {
            return null;
        }
        ExportTemplateNodeDTO newObj = new ExportTemplateNodeDTO();

        // A root node takes its properties from the context's map rep and is always marked
        // selected, but only when there is exactly one map rep. Otherwise only the link and
        // repository fields below are filled.
        if (srcObj.isRoot())
        {
        	// root pub Context
            BpubContext srcPubContext = srcObj.getPubContext();
            BpubContextMapRep mapRep = null;
            if (srcPubContext != null && srcPubContext.getBpubContextMapReps() != null && srcPubContext.getBpubContextMapReps().size() == 1){
                mapRep = (BpubContextMapRep)srcPubContext.getBpubContextMapReps().iterator().next();
                if (mapRep != null) {
		            // Map rep properties with matching names and types are copied onto the node
		            // before the link and repository fields below are applied.
		            BeanUtils.copyProperties(mapRep, newObj);
		            newObj.setSelected(true);
                }
            }
            // Test the Hibernate PersistentSet before iterating so an attribute set that was never
            // loaded is not fetched here. An uninitialised set is skipped and templateAttrList
            // stays unset. A null set passes the instanceof test and is rejected by the last null
            // check.
            if (mapRep != null && (!(mapRep.getBpubXmlAttrs() instanceof PersistentSet)
        				|| ((PersistentSet)mapRep.getBpubXmlAttrs()).wasInitialized()) && mapRep.getBpubXmlAttrs() != null) {
	            ArrayList<ExportTemplateAttrDTO> objList = new ArrayList<>();
	            newObj.setTemplateAttrList(objList);
	            for (BpubXmlAttr bObj : mapRep.getBpubXmlAttrs()){
	                ExportTemplateAttrDTO tempAttr = copyObj(bObj);
	                objList.add(tempAttr);
	            }
            }
        } else {
        	// With selectedOnly, an unselected non-root node returns null. The callers below drop
        	// it, so its whole linked subtree is omitted too.
        	if (selectedOnly && !srcObj.isSelected())    {
        		return null;
        	}
        	if (srcObj.getLinkRel() != null)
        	{
	            BeanUtils.copyProperties(srcObj.getLinkRel(), newObj);
	            newObj.setSubTypeCode(srcObj.getLinkRel().getBlinkRelationship().getSubTypeCode());
        	}
            newObj.setSelected(srcObj.isSelected());
        }

        if (srcObj.getLinkRelationship() != null)
        {
        	newObj.setLinkId(srcObj.getLinkRelationship().getLinkRelationshipId());
        	newObj.setLinkName(srcObj.getLinkRelationship().getName());
        }
        if (srcObj.getCurNodeRepo() != null)
        {
        	// bs supplies the language for the repository name, so it must be non-null whenever a
        	// node has a current repository. That applies to every recursive call as well.
        	newObj.setRepoName(srcObj.getCurNodeRepo().getName(bs.getLanguage()));
        	newObj.setRepositoryId(srcObj.getCurNodeRepo().getRepositoryId());
        }

        // Same lazy-load guard as for the root map rep: a link relation whose attribute set is an
        // uninitialised PersistentSet gets no templateAttrList.
        if (srcObj.getLinkRel() != null && (!(srcObj.getLinkRel().getBpubXmlAttrs() instanceof PersistentSet)
				|| ((PersistentSet)srcObj.getLinkRel().getBpubXmlAttrs()).wasInitialized()) && srcObj.getLinkRel().getBpubXmlAttrs() != null) {
          ArrayList<ExportTemplateAttrDTO> objList = new ArrayList<>();
          newObj.setTemplateAttrList(objList);
          for (BpubXmlAttr bObj : srcObj.getLinkRel().getBpubXmlAttrs()){
              ExportTemplateAttrDTO tempAttr = copyObj(bObj);
              objList.add(tempAttr);
          }
      }

        // The linked list is always created, so a leaf node yields an empty list rather than null.
        newObj.setLinkedNodeList(new ArrayList<ExportTemplateNodeDTO>());
        // Linked nodes are converted recursively with the same selectedOnly and session.
        // Parent-side nodes are appended before child-side nodes, in each map's iteration order.
        if (srcObj.getParentNodeMap() != null)    {
	        for (CustomLinkrelObj linkedObj : srcObj.getParentNodeMap().values())
	        {
	            ExportTemplateNodeDTO obj = copyObj(linkedObj, selectedOnly, null, bs);
	            if (obj != null) {
	            	newObj.getLinkedNodeList().add(obj);
	            }
	        }
        }
        if (srcObj.getChildNodeMap() != null)    {
	        for (CustomLinkrelObj linkedObj : srcObj.getChildNodeMap().values())
	        {
	            ExportTemplateNodeDTO obj = copyObj(linkedObj, selectedOnly, null, bs);
	            if (obj != null) {
	            	newObj.getLinkedNodeList().add(obj);
	            }
	        }
        }
        return newObj;
    }

	public static ExportTemplateAttrDTO copyObj(BpubXmlAttr srcObj) throws Exception{
        if (srcObj == null)    {
            return null;
        }

        ExportTemplateAttrDTO newObj = new ExportTemplateAttrDTO();

        // set ImageContext, ImageType, and ImagePriority
        newObj.setImageContext(srcObj.getImageContextName());
        newObj.setImageType(srcObj.getImageTypeName());

        // If priority is unspecified and the image context is "main", populate it as All.
        String Image_Priority_ALL="All";
        // For example, priority 3 becomes "3". A null priority with context "Main" in any letter
        // case becomes "All", and a null priority with any other context leaves imagePriority
        // unset.
        if (srcObj.getImageContextPriority() == null && srcObj.getImageContextName() != null && srcObj.getImageContextName().equalsIgnoreCase("main")){
        	newObj.setImagePriority(Image_Priority_ALL);
        }else if (srcObj.getImageContextPriority() != null) {
        	newObj.setImagePriority(String.valueOf(srcObj.getImageContextPriority()));
        }

        newObj.setTemplateAttrId(srcObj.getPubXmlAttrId());
        // copyProperties runs after the image and id setters above. Any source property with a
        // matching name and type overwrites those values.
        BeanUtils.copyProperties(srcObj, newObj);
        // Without a format attribute, the item state column is reported as the attribute id.
        if (srcObj.getBformatAttr() == null){
        	newObj.setAttributeId(srcObj.getItemStateColumn());
        }else{
        	newObj.setAttributeId(srcObj.getBformatAttr().getFormatAttrId());
        }

        return newObj;
    }


    public static RepositorySequenceDTO copyObj(BtradingPartner srcObj) throws Exception{
        if (srcObj == null)    {
            return null;
        }
        RepositorySequenceDTO newObj = new RepositorySequenceDTO();

        BeanUtils.copyProperties(srcObj, newObj);

        return newObj;
    }

	public static ExportTemplateMappingDTO copyObj(BpubContextMapping srcObj, boolean detail) throws Exception{
        if (srcObj == null)    {
            return null;
        }
        ExportTemplateMappingDTO newObj = new ExportTemplateMappingDTO();

        BeanUtils.copyProperties(srcObj, newObj);
        newObj.setTemplateMappingId(srcObj.getPubContextMappingId());
        newObj.setCodeValue(srcObj.getCodeSetNodeValue());
        // copy the extended node value only when it is set
        if (srcObj.getExtendedNodeValue() != null && !srcObj.getExtendedNodeValue().isEmpty()) {
        	newObj.setExtendedNodeValue(srcObj.getExtendedNodeValue());
        }
        // Only the value 1 marks the mapping as default root. Null or any other value leaves
        // rootInd untouched.
        if (srcObj.getDefaultRootInd() != null && srcObj.getDefaultRootInd() == 1) {
        	newObj.setRootInd(true);
        }

        if(srcObj.getBstyleMap() != null) {
          	newObj.setStyleMapId(srcObj.getBstyleMap().getStyleMapId());
        }

        // With detail, mappingDetailList is always set, and it is empty when there are no details.
        // Without detail it is not set here.
        if (detail) {
            List<ExportTemplateMappingDetailDTO> objList = new ArrayList<>();
            newObj.setMappingDetailList(objList);
            if (srcObj.getBpubMappingDetails() != null){
	            for (BpubMappingDetail bObj : srcObj.getBpubMappingDetails())   {
	                ExportTemplateMappingDetailDTO obj = copyObj(bObj);
	                objList.add(obj);
	            }
	        }
        }

        return newObj;
    }


}
