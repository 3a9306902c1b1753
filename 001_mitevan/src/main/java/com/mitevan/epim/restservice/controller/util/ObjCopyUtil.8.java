package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.controller.ItemController;
import com.mitevan.epim.restservice.model.BdesignElementDTO;
import com.mitevan.epim.restservice.model.ExportStyleGroupDTO;
import com.mitevan.epim.restservice.model.ExportStyleMapDTO;
import com.mitevan.epim.restservice.model.ExportTemplateAttrDTO;
import com.mitevan.epim.restservice.model.ExportTemplateGroupDTO;
import com.mitevan.epim.restservice.model.ExportTemplateNodeDTO;
import com.mitevan.epim.restservice.model.GetGroupObjSecurityDTO;
import com.mitevan.epim.restservice.model.ItemDTO;
import com.mitevan.epim.restservice.model.ItemSecurityFilterDTO;
import com.mitevan.epim.restservice.model.KeyValueDTO;
import com.mitevan.epim.restservice.model.LinkOperationDTO;
import com.mitevan.epim.restservice.model.LinkedItemListDTO;
import com.mitevan.epim.restservice.model.RepositoryFolderListDTO;
import com.mitevan.epim.restservice.model.TriggerPropertiesConfigDTO;
import com.mitevan.epim.restservice.model.UpdateGroupObjSecurityDTO;
import com.mitevan.epim.restservice.model.UserDTO;
import com.mitevan.epim.shared.model.BdesignElement;
import com.mitevan.epim.shared.model.BitemSecurityFilter;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkOperation;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BobjSecurity;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.BrepositoryGroup;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BstyleMap;
import com.mitevan.epim.shared.model.BstyleMapGroup;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.TriggerSettingsConfigObj;
import com.mitevan.epim.webapps.webcm.layoutmgr.delegate.CustomLinkrelObj;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.struts.util.LabelValueBean;
import org.hibernate.collection.internal.PersistentSet;
import org.springframework.beans.BeanUtils;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.mvc.ControllerLinkBuilder;

public class ObjCopyUtil {
	
	public static ItemSecurityFilterDTO copyObj(BitemSecurityFilter srcObj, Boolean AttrFlag) throws Exception{
		if(srcObj == null) return null;
		ItemSecurityFilterDTO newObj=new ItemSecurityFilterDTO();
		BeanUtils.copyProperties(srcObj,newObj);
		newObj.setProfileId(srcObj.getBprofile().getProfileId());
		newObj.setRepositoryId(srcObj.getRepositoryId());
		return newObj;
	}
	public static KeyValueDTO copyObj(LabelValueBean srcObj) throws Exception{
		if(srcObj == null) return null;
		KeyValueDTO newObj=new KeyValueDTO();
		BeanUtils.copyProperties(srcObj,newObj);
		// Both key and label are taken from the bean's label.
		newObj.setKey(srcObj.getLabel());
		newObj.setLabel(srcObj.getLabel());
		return newObj;
	}

	public static ExportTemplateNodeDTO copyObj(CustomLinkrelObj srcObj, boolean selectedOnly, Long notUsed, boolean newApi, Bsession bs) throws Exception{
		if (srcObj == null) return null;
		ExportTemplateNodeDTO newObj = new ExportTemplateNodeDTO();
		if (srcObj.isRoot()) {
			BpubContext srcPubContext = srcObj.getPubContext();
			BpubContextMapRep mapRep = null;
			// A map rep is used only when the context has exactly one. With zero or several, the
			// root gets no copied properties and stays unselected.
			if (srcPubContext != null && srcPubContext.getBpubContextMapReps() != null && srcPubContext.getBpubContextMapReps().size() == 1) {
				mapRep = srcPubContext.getBpubContextMapReps().iterator().next();
				if(mapRep != null) {
					BeanUtils.copyProperties(mapRep, newObj);
					newObj.setSelected(true);
					
				}
			}
			// The PersistentSet check keeps an uninitialized lazy Hibernate collection from being
			// loaded here. Such sets are skipped and templateAttrList stays unset. A null set
			// passes the instanceof test and is then stopped by the last null check.
			if (mapRep != null && (!(mapRep.getBpubXmlAttrs() instanceof PersistentSet) || ((PersistentSet) mapRep.getBpubXmlAttrs()).wasInitialized()) && mapRep.getBpubXmlAttrs() != null) {
				ArrayList<ExportTemplateAttrDTO> objList = new ArrayList<ExportTemplateAttrDTO>();
				newObj.setTemplateAttrList(objList);
				for(BpubXmlAttr bObj : mapRep.getBpubXmlAttrs()){
					// For the root node, only attributes with no link relationship are kept.
					// Linked attributes belong to the non-root nodes.
					if(bObj.getBpubCmRepLinkrel() == null){
						ExportTemplateAttrDTO tempAttr = ObjCopyUtil.copyObj(bObj);
						objList.add(tempAttr);
					}
				}
			}
		} else {
			// With selectedOnly, an unselected non-root node returns null, and the loops below
			// leave it out of linkedNodeList. The root is never pruned.
			if(selectedOnly && !srcObj.isSelected()) return null;
			if(srcObj.getLinkRel()!=null) BeanUtils.copyProperties(srcObj.getLinkRel(),newObj);
			newObj.setSelected(srcObj.isSelected());
		}
		
		// Link and repository fields are set after the bean copy, so these values win over
		// same-named copied properties.
		if(srcObj.getLinkRelationship()!=null){
			newObj.setLinkId(srcObj.getLinkRelationship().getLinkRelationshipId());
			newObj.setLinkName(srcObj.getLinkRelationship().getName());
		}
		if(srcObj.getCurNodeRepo() !=null){
			newObj.setRepoName(srcObj.getCurNodeRepo().getName());
			newObj.setRepositoryId(srcObj.getCurNodeRepo().getRepositoryId());
		}
		
		// Uses the same lazy-load guard as the root branch. Unlike the root, every attribute of
		// the link relationship is copied, including ones tied to a link.
		if(srcObj.getLinkRel()!=null && (!(srcObj.getLinkRel().getBpubXmlAttrs() instanceof PersistentSet) || ((PersistentSet) srcObj.getLinkRel().getBpubXmlAttrs()).wasInitialized()) && srcObj.getLinkRel().getBpubXmlAttrs() !=null) {
			ArrayList<ExportTemplateAttrDTO> objList = new ArrayList<ExportTemplateAttrDTO>();
			newObj.setTemplateAttrList(objList);
			for (BpubXmlAttr bObj : srcObj.getLinkRel().getBpubXmlAttrs()){
				ExportTemplateAttrDTO tempAttr = ObjCopyUtil.copyObj(bObj);
				objList.add(tempAttr);
				}
		}
		
		// linkedNodeList is always non-null. Parent nodes are added before child nodes, each in
		// the iteration order of its map.
		newObj.setLinkedNodeList(new ArrayList<ExportTemplateNodeDTO>());
		if (srcObj.getParentNodeMap()!=null){
			for(CustomLinkrelObj linkedObj : srcObj.getParentNodeMap().values()) {
				ExportTemplateNodeDTO obj = copyObj(linkedObj, selectedOnly, null, bs);
				if (obj!=null){
					newObj.getLinkedNodeList().add(obj);
				}
			}	
			
		}
		if (srcObj.getChildNodeMap()!=null){
			for(CustomLinkrelObj linkedObj : srcObj.getChildNodeMap().values()) {
				ExportTemplateNodeDTO obj = copyObj(linkedObj, selectedOnly, null, bs);
				if (obj!=null){
					newObj.getLinkedNodeList().add(obj);
				}
			}
			
		}

		return newObj;
	}
	
	public static LinkedItemListDTO copyObj(BlinkRelationship lr, boolean isParent) throws Exception {
		LinkedItemListDTO newObj = new LinkedItemListDTO();
		if (lr == null) return null;
		if(isParent){
			// With no operations, the DTO is returned with linkOperationList unset rather than
			// empty.
			if(lr.getBlinkOperations()==null) return newObj;
			newObj.setLinkOperationList(new ArrayList<LinkOperationDTO>());
			for(BlinkOperation operator : lr.getBlinkOperations()){
				if(operator.getOperationInd()!=null){
					// Operations with a null or zero operationInd are left out.
					if(operator.getOperationInd()==0) continue;
					LinkOperationDTO opDto = new LinkOperationDTO();
					opDto.setOperationName(operator.getOperationName());
					opDto.setOperationInd(operator.getOperationInd());
					newObj.getLinkOperationList().add(opDto);
				}
			}
		}
		else{
			Iterator<BlinkChildRepository> iter =lr.getBlinkChildRepositories().iterator();
			// Only the first child repository the iterator returns is read. An empty set makes
			// next() throw NoSuchElementException.
			BlinkChildRepository linkChildRepository = iter.next();
			if(linkChildRepository.getBlinkOperations()==null) return newObj;
			newObj.setLinkOperationList(new ArrayList<LinkOperationDTO>());
			for(BlinkOperation operator : linkChildRepository.getBlinkOperations()){
				if(operator.getOperationInd()!=null){
					if(operator.getOperationInd()==0) continue;
					LinkOperationDTO opDto = new LinkOperationDTO();
					opDto.setOperationName(operator.getOperationName());
					opDto.setOperationInd(operator.getOperationInd());
					newObj.getLinkOperationList().add(opDto);
				}
			}
		}
		return newObj;
	}
	
	public static ItemDTO copyObj(CustomRepositoryItem srcObj, Set<String> fmtAttrFnameSet, 
			boolean forUI, boolean isSystemUser, String attrFilterStr) throws Exception {
		if (srcObj==null) return null;
		ItemDTO newObj = new ItemDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		// methodOn records the call on a proxy to build the self link. getItemById is not actually
		// executed here.
		Link link = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(ItemController.class).getItemById(srcObj.getItemId(), null, srcObj.getRepositoryId(), false, false, false)).withSelfRel();
		newObj.add(link);
		HashMap<String, String> itemDataHash = new HashMap<String, String>();
		// An attrFilterStr starting with "F_" names one attribute. Only that attribute is
		// returned, and only if its value is non-null.
		if (attrFilterStr != null && attrFilterStr.length() > 0 && attrFilterStr.startsWith("F_")){
			CustomFormatAttrValue attrValue = (CustomFormatAttrValue) srcObj.getItemMap().get(attrFilterStr);
			if (attrValue != null && attrValue.getValue() != null) {	// do not include null values
				itemDataHash.put(attrValue.getName() , attrValue.getValue());
			}
		}
		else if (srcObj.getItemMap() != null) {
			List<KeyValueDTO> tList = new ArrayList<KeyValueDTO>();
			newObj.setItemDataMap(new LinkedHashMap<>());
			
			for (CustomFormatAttrValue attrValue : srcObj.getItemMap().values()) {
				// A null fmtAttrFnameSet means no name filter, so every attribute is considered.
				if (attrValue != null && (fmtAttrFnameSet == null || fmtAttrFnameSet.contains(attrValue.getName()))) {
					// For the UI, null values are kept so the attribute still appears as a key.
					// Other callers get only non-null values.
					if (forUI) {
						itemDataHash.put(attrValue.getName() , attrValue.getValue());
					}
					else {
						if (attrValue.getValue() != null) {	// do not include null values
							itemDataHash.put(attrValue.getName() , attrValue.getValue());
						}					
					}
				}
			}
		}

		newObj.setItemDataMap(itemDataHash);
		return newObj;
	}
	
	public static TriggerPropertiesConfigDTO copyObj(TriggerSettingsConfigObj bObj) {
		if (bObj == null) return null;
		TriggerPropertiesConfigDTO newObj = new TriggerPropertiesConfigDTO();
		BeanUtils.copyProperties(bObj, newObj);
		return newObj;
	}
	
	public static ExportStyleGroupDTO copyObj(BstyleMapGroup srcObj) throws Exception {
		if (srcObj==null) return null;
		
		ExportStyleGroupDTO newObj = new ExportStyleGroupDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		
		// The timestamps are converted by hand because BeanUtils copies only properties whose
		// types are assignable.
		if (srcObj.getCreationDatetime()!=null) newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());
		if (srcObj.getLastUpdateDatetime()!=null) newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());
		
		return newObj;
	}
	
	public static ExportStyleMapDTO copyObj(BstyleMap srcObj) throws Exception{ 
		if (srcObj == null) return null;
		ExportStyleMapDTO newObj = new ExportStyleMapDTO();
		List<BdesignElementDTO> bdesignObj = new ArrayList<BdesignElementDTO>();
		
		BeanUtils.copyProperties(srcObj, newObj);
		
		// A missing style map group id is sent as 0 instead of null.
		if(srcObj.getBstyleMapGroup().getStyleMapGroupId()!=null)
			newObj.setBstyleMapGroupId(srcObj.getBstyleMapGroup().getStyleMapGroupId());
		else 
			newObj.setBstyleMapGroupId(0L);
		// Design elements are copied field by field. The style map id is set only when the owning
		// map is present and its id is nonzero.
		if(srcObj.getBdesignElements().size() != 0) {
			for(BdesignElement bde: srcObj.getBdesignElements())
			{
				BdesignElementDTO bdesignElementDTO = new BdesignElementDTO();
				if(bde.getBstyleMap()!=null && bde.getBstyleMap().getStyleMapId()!=0)
					bdesignElementDTO.setBstyleMapId(bde.getBstyleMap().getStyleMapId());
				bdesignElementDTO.setDesignElementId(bde.getDesignElementId());
				bdesignElementDTO.setElementDescription(bde.getElementDescription());
				bdesignElementDTO.setElementName(bde.getElementName());
				bdesignElementDTO.setElementSeqNum(bde.getElementSeqNum());
				bdesignElementDTO.setElementType(bde.getElementType());
				bdesignElementDTO.setMaxIconCount(bde.getMaxIconCount());
				bdesignElementDTO.setMaxRepeatCount(bde.getMaxRepeatCount());
				bdesignElementDTO.setRemoveFromOutputInd(bde.getRemoveFromOutputInd());
				bdesignObj.add(bdesignElementDTO);
			}
		}
		newObj.setBdesignElements(bdesignObj);
		if (srcObj.getCreationDatetime()!=null) newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());
		if (srcObj.getLastUpdateDatetime()!=null) newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());
		return newObj;
	}
	
	public static RepositoryFolderListDTO copyObj(BrepositoryGroup srcObj) {
		if (srcObj==null) return null;
		RepositoryFolderListDTO newObj = new RepositoryFolderListDTO();
		BeanUtils.copyProperties(srcObj,newObj);
		// The folder's group id goes into the DTO's repositoryId field.
		newObj.setRepositoryId(srcObj.getRepositoryGroupId());
		newObj.setName(srcObj.getName());
		newObj.setDescription(srcObj.getDescription());
		newObj.setCreatedBy(srcObj.getCreatedBy());
		newObj.setCreationDatetime(srcObj.getCreationDatetime().toLocalDateTime());
		newObj.setLastUpdateBy(srcObj.getLastUpdateBy());
		newObj.setLastUpdateDatetime(srcObj.getLastUpdateDatetime().toLocalDateTime());
		newObj.setLangHashInDto(srcObj);
		return newObj;
	}
	
	public static UserDTO copyObj(Bsession srcObj){
		// Returns null when either the session or its user is missing.
		if (srcObj != null && srcObj.getBuser()!=null){
			UserDTO newObj=new UserDTO();
			newObj.setLogin(srcObj.getBuser().getLogin());
			newObj.setLoginTime(srcObj.getLoginDatetime());
			newObj.setFirstName(srcObj.getBuser().getFirstName());
			newObj.setLastName(srcObj.getBuser().getLastName());
			newObj.setUserId(srcObj.getBuser().getUserId());
			return newObj;
		}
		else 
			return null;
	}
	
	public static ExportTemplateGroupDTO copyObjToFolder(BpubContext srcObj) throws Exception{
		if(srcObj == null) return null;
		ExportTemplateGroupDTO newObj=new ExportTemplateGroupDTO();
		BeanUtils.copyProperties(srcObj,newObj);
		// The folder fields come from the context group and replace same-named values copied from
		// the context at the line above. A null group field leaves the copied value in place.
		newObj.setLangHashInDto(srcObj.getBpubContextGroup());
		
		if(srcObj.getBpubContextGroup().getPubContextGroupId() != null)
			newObj.setPubContextGroupId(srcObj.getBpubContextGroup().getPubContextGroupId());
		if(srcObj.getBpubContextGroup().getName() != null)
			newObj.setName(srcObj.getBpubContextGroup().getName());
		if(srcObj.getBpubContextGroup().getDescription() != null)
			newObj.setDescription(srcObj.getBpubContextGroup().getDescription());
		if(srcObj.getBpubContextGroup().getGroupType() != null)
			newObj.setGroupType(srcObj.getBpubContextGroup().getGroupType());
		if(srcObj.getBpubContextGroup().getSequenceNum() != null)
			newObj.setSequenceNum(srcObj.getBpubContextGroup().getSequenceNum());
		if(srcObj.getBpubContextGroup().getCreationDatetime() != null)
			newObj.setCreationDatetime(srcObj.getBpubContextGroup().getCreationDatetime().toLocalDateTime());
		if(srcObj.getBpubContextGroup().getLastUpdateDatetime() != null)
			newObj.setLastUpdateDatetime(srcObj.getBpubContextGroup().getLastUpdateDatetime().toLocalDateTime());
		if(srcObj.getBpubContextGroup().getCreatedBy() != null)
			newObj.setCreatedBy(srcObj.getBpubContextGroup().getCreatedBy());
		if(srcObj.getBpubContextGroup().getLastUpdateBy() != null)
			newObj.setLastUpdateBy(srcObj.getBpubContextGroup().getLastUpdateBy());
		if(srcObj.getBpubContextGroup().getUuid() != null)
			newObj.setUuid(srcObj.getBpubContextGroup().getUuid());
		
		return newObj;
	}
	/**
	 * Copies the shared properties, then adds whichever principal owns the security entry.
	 */
	public static GetGroupObjSecurityDTO copyGroupSecurityObj(BobjSecurity srcObj) throws Exception{
		if(srcObj == null) return null;
		GetGroupObjSecurityDTO newObj = new GetGroupObjSecurityDTO();
		BeanUtils.copyProperties(srcObj,newObj);
		// A group id takes priority. The user id is set only when no group is attached.
		if(srcObj.getBgroup() != null) newObj.setGroupId(srcObj.getBgroup().getGroupId());
		else if( srcObj.getBuser() != null) newObj.setUserId(srcObj.getBuser().getUserId());
		
		return newObj;
	}
	public static UpdateGroupObjSecurityDTO copyUpdateGroupSecurityObj(BobjSecurity srcObj) {
		if(srcObj == null) return null;
		UpdateGroupObjSecurityDTO newObj = new UpdateGroupObjSecurityDTO();
		BeanUtils.copyProperties(srcObj,newObj);
		// Only a group id is added here. A user owner is not carried over.
		if(srcObj.getBgroup() != null) newObj.setGroupId(srcObj.getBgroup().getGroupId());
		
		return newObj;
	}
	
}
