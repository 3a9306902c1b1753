package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.controller.AdminController;
import com.mitevan.epim.restservice.controller.ItemController;
import com.mitevan.epim.restservice.model.CodeSetTypeDTO;
import com.mitevan.epim.restservice.model.CustomRepositoryRowDTO;
import com.mitevan.epim.restservice.model.DynAssocAttrMapDTO;
import com.mitevan.epim.restservice.model.HomeConfigDTO;
import com.mitevan.epim.restservice.model.HomeWidgetDTO;
import com.mitevan.epim.restservice.model.HomeWidgetPropertyDTO;
import com.mitevan.epim.restservice.model.ItemDTO;
import com.mitevan.epim.restservice.model.ItemHistoryDTO;
import com.mitevan.epim.restservice.model.JobHistoryDTO;
import com.mitevan.epim.restservice.model.MainTableHeaderDTO;
import com.mitevan.epim.restservice.model.PagedArrayListDTO;
import com.mitevan.epim.restservice.model.VariantsChildAttrMappingDTO;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.model.BcodeSetType;
import com.mitevan.epim.shared.model.BdynCodeSetSubset;
import com.mitevan.epim.shared.model.BhomeConfig;
import com.mitevan.epim.shared.model.BhomeWidget;
import com.mitevan.epim.shared.model.BhomeWidgetProperty;
import com.mitevan.epim.shared.model.BrepositoryItemHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BvariantsChildAttrMapping;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryRow;
import com.mitevan.epim.shared.model.extensions.JobHistoryObject;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MainTableHeader;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import com.mitevan.epim.shared.util.PagedArrayList;
import com.mitevan.epim.shared.util.XMLUtils;
import com.mitevan.epim.webapps.webcm.config.delegate.CustomDynAssocAttrMapObj;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.JDOMParseException;
import org.jdom2.input.SAXBuilder;
import org.springframework.beans.BeanUtils;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.mvc.ControllerLinkBuilder;

public class ObjCopyUtil {

	
	/**
	 * Builds the header DTO and derives attrKey from the ids. A non-positive attribute id becomes
	 * the key as text, for example "0". A linked attribute becomes the link alias prefix, then the
	 * link id, "F_" and the attribute id: link 7 with attribute 42 gives the prefix followed by
	 * "7F_42". Any other attribute uses its F-name.
	 */
	public static MainTableHeaderDTO copyObj(MainTableHeader srcObj, Long linkAttrDispOrder, boolean appendDesc) throws Exception{
		if(null == srcObj)
			return null;
		
		MainTableHeaderDTO newObj = new MainTableHeaderDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		// A missing format attribute or link becomes 0, and the key logic below reads 0 as "no
		// attribute" or "no link".
		newObj.setAttrId(srcObj.getBformatAttr() ==  null ? 0 : srcObj.getBformatAttr().getFormatAttrId());
		newObj.setLinkId(srcObj.getLinkRelationship() == null ? 0 : srcObj.getLinkRelationship().getLinkRelationshipId());
		String attrKey = "";
		
		if(newObj.getAttrId() <= 0) {
			attrKey = newObj.getAttrId().toString();
			
		}else {
			if(newObj.getLinkId() != 0) {
				attrKey = EPIMConstants.TABLE_ALIAS_LINK_SUB_QUERY + newObj.getLinkId() + "F_" + newObj.getAttrId();
			}else {
				attrKey += srcObj.getAttrFname();
			}
			
			// "_DESC" is added only for a positive attribute id whose format attribute has a code
			// set, and only when appendDesc is true.
			if(appendDesc && srcObj.getBformatAttr() != null && srcObj.getBformatAttr().getBcodeSet() != null) {
				attrKey += "_DESC";
			}
		}
		
		newObj.setAttrKey(attrKey);
		
		
		if(srcObj.getLinkRelationship() != null) {
			// Null or 0 puts the link name first ("Link:Attr"). 1 puts it last ("Attr:Link"). Any
			// other value keeps the copied display name.
			if(null  == linkAttrDispOrder || linkAttrDispOrder == 0) {
				newObj.setDisplayName(srcObj.getLinkRelationship().getName() + ":" + newObj.getDisplayName());
				
			}else if(linkAttrDispOrder == 1) {
				newObj.setDisplayName(newObj.getDisplayName() + ":" + srcObj.getLinkRelationship().getName());
			}else {
				newObj.setDisplayName(newObj.getDisplayName());
			}
		}
		
		return newObj;
	}
	
	/**
	 * The item data map is a LinkedHashMap, so its keys keep the order of getItemList.
	 */
	public static CustomRepositoryRowDTO copyObj(CustomRepositoryRow srcObj, Set<String> fmtAttrFnameSet) throws Exception{
		if(null == srcObj)
			return null;
		
		CustomRepositoryRowDTO newObj = new CustomRepositoryRowDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setItemId(srcObj.getRow() ==  null ? null : srcObj.getRow().getItemId());
		newObj.setMapItemId(srcObj.getLinkedParentItemId());
		
		ItemDTO newItem = copyObj(srcObj.getRow(), fmtAttrFnameSet, false, false);
		newObj.setItem(newItem);
		
		if(srcObj.getItemList() != null) {
			List<String> valueList = new ArrayList<>();
			newObj.setItemDataMap(new LinkedHashMap());
			for(CustomFormatAttrValue item : srcObj.getItemList()) {
				// Values that start with an HTML input tag are replaced by the converted item's
				// value under the same name, so the map carries the data, not the markup.
				if(item.getValueNotTrimmed().startsWith("<input type=")) {
					newObj.getItemDataMap().put(item.getName(), (String) newItem.getItemDataMap().get(item.getName()));
				} else {
					newObj.getItemDataMap().put(item.getName(), item.getValueNotTrimmed());
				}
			}
		}
		
		 // The self link needs getRow() to be non-null, because it reads the row's item id and
		 // repository id.
		 Link link = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(ItemController.class).getItemById(srcObj.getRow().getItemId(), null, srcObj.getRow().getRepositoryId(), false,false,false)).withSelfRel();
		 newObj.add(link);
		return newObj;
	}
	
	/**
	 * Widgets and their properties are converted only when includeDedail is true. Otherwise only
	 * the copied fields, the owner and the self link are set.
	 */
	public static HomeConfigDTO copyObj(BhomeConfig srcObj, boolean includeDedail) throws Exception{
		if(null == srcObj)
			return null;
		
		HomeConfigDTO newObj = new HomeConfigDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		
		// A user owner wins over a group. The group is used only when no user is set. A user's
		// display name is "First Last".
		if(srcObj.getBuser() != null) {
			newObj.setDisplayName(srcObj.getBuser().getFirstName() + " " + srcObj.getBuser().getLastName());
			newObj.setUserId(srcObj.getBuser().getUserId());
			
		} else if(srcObj.getBgroup() != null) {
			newObj.setDisplayName(srcObj.getBgroup().getName());
			newObj.setGroupId(srcObj.getBgroup().getGroupId());
			
		}
		
		Link link = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(AdminController.class).getHomeConfigById(srcObj.getHomeConfigId())).withSelfRel();
		newObj.add(link);
		
		if(includeDedail) {
			if(srcObj.getBhomeWidgets() != null) {
				ArrayList<HomeWidgetDTO> objList = new ArrayList();
				newObj.setHomeWidgets(objList);
				for(BhomeWidget child : srcObj.getBhomeWidgets()) {
					HomeWidgetDTO obj = copyObj(child);
					objList.add(obj);
				}	
			}

		}

		return newObj;
	}
	
	public static HomeWidgetDTO copyObj(BhomeWidget srcObj) throws Exception{
		if(null == srcObj)
			return null;
		
		HomeWidgetDTO newObj = new HomeWidgetDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setLangHashInDto(srcObj);
				
		if(srcObj.getBhomeWidgetProperties() != null) {
			ArrayList<HomeWidgetPropertyDTO> objList = new ArrayList();
			newObj.setHomeWidgetProperties(objList);
			for(BhomeWidgetProperty child : srcObj.getBhomeWidgetProperties() ) {
				HomeWidgetPropertyDTO obj = copyObj(child);
				objList.add(obj);
			}
			
		}
		return newObj;
	}
	
	public static HomeWidgetPropertyDTO copyObj(BhomeWidgetProperty srcObj) throws Exception{
		if(null == srcObj)
			return null;
		
		HomeWidgetPropertyDTO newObj = new HomeWidgetPropertyDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		return newObj;
	}
	
	/**
	 * A null or empty source gives null, not an empty page.
	 */
	public static PagedArrayListDTO<JobHistoryDTO> copyObj(PagedArrayList<JobHistoryObject> srcObj, Bsession bsession) throws Exception{
		if(null == srcObj|| srcObj.size() == 0)
			return null;
		
		PagedArrayListDTO newObj = new PagedArrayListDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		ArrayList<JobHistoryDTO> objList = new ArrayList<>();
		newObj.setObjList(objList);
		
		
		// If the privilege lookup throws, the trace is printed and the caller is treated as a
		// non-admin.
		boolean isSystemUser = false; 
		try {
			isSystemUser  = DataAccessHelper.doesUserHaveAdminPrivilege(bsession.getBuser().getUserId());
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
		for(JobHistoryObject obj : srcObj) {
			JobHistoryDTO newDto = copyObj(obj);
			// Non-admins keep file names and extra XML only for their own jobs. Jobs with no user
			// id count as someone else's, so their fields are blanked.
			if( (obj.getUserId() == null || obj.getUserId().longValue() != bsession.getBuser().getUserId().longValue())
					&& !isSystemUser) {
				newDto.setLogfile("");
				newDto.setErrorFileName("");
				newDto.setFilename("");
				newDto.setAdditionalXmlData("");
			}
			objList.add(newDto);
		}
		return newObj;
	}
	
	/**
	 * As with job history, a null or empty source gives null.
	 */
	public static PagedArrayListDTO<ItemHistoryDTO> copyObjForItemHistory(PagedArrayList<BrepositoryItemHistory> srcObj, Bsession bs) throws Exception{
		if(null == srcObj|| srcObj.size() == 0)
			return null;
		
		PagedArrayListDTO newObj = new PagedArrayListDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		ArrayList<ItemHistoryDTO> objList = new ArrayList<>();
		newObj.setObjList(objList);
		
		for(BrepositoryItemHistory obj : srcObj) {
			ItemHistoryDTO newDto = copyObj(obj, bs);
			objList.add(newDto);
		}
		return newObj;
	}
	
	public static JobHistoryDTO copyObj(JobHistoryObject srcObj) throws Exception{
		if(null == srcObj)
			return null;
		
		JobHistoryDTO newObj = new JobHistoryDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		
		// Counters, times and file types are set only when a job type code is present. The code is
		// parsed to Long, so a non-numeric code throws NumberFormatException.
		if(srcObj.getJobTypeCode() != null) {
			Long jtc = new Long(srcObj.getJobTypeCode());
			String jtLabel = (String) EPIMConstants.getJobTypeCodeToNameMap().get(srcObj.getJobTypeCode());
			
			newObj.setJobTypeCode(jtc);
			if(srcObj.getJobdate() != null)
				newObj.setJobTime(srcObj.getJobdate().toLocalDateTime());
			
			newObj.setJobTypeLabel(jtLabel);
			newObj.setErrorFileName(srcObj.getErrorFileStr());
			
			if(srcObj.getStartTime() != null) {
				newObj.setStartTime(srcObj.getStartTime().toLocalDateTime());
			}
			if(srcObj.getNextExecutionTime() != null) {
				newObj.setNextExecutionTime(srcObj.getNextExecutionTime().toLocalDateTime());
			}
			
			if(srcObj.getJobdate() != null) {
				newObj.setJobTime(srcObj.getJobdate().toLocalDateTime());;
			}
			
			// Null counters become 0, so the DTO always carries numbers for jobs that have a type
			// code.
			if(srcObj.getNumAttrErrors() == null)
				newObj.setNumAttrErrors(0L);
			if(srcObj.getNumAttrUpdates() == null)
				newObj.setNumAttrUpdates(0L);
			if(srcObj.getNumDeletes() == null)
				newObj.setNumDeletes(0L);
			if(srcObj.getNumErrors() == null)
				newObj.setNumErrors(0L);
			if(srcObj.getNumInserts() == null)
				newObj.setNumInserts(0L);
			if(srcObj.getNumItemErrors() == null)
				newObj.setNumItemErrors(0L);
			if(srcObj.getNumItemUpdates() == null)
				newObj.setNumItemUpdates(0L);
			if(srcObj.getNumUpdates() == null)
				newObj.setNumUpdates(0L);
			
			String errorFileStr = srcObj.getErrorFileStr();
			String logFileStr = srcObj.getLogfileStr();
			
			newObj.setLogFileType(srcObj.getLogFileType());
			newObj.setOutputFileType(srcObj.getOutputFileType());
			newObj.setErrFileType(srcObj.getErrorFileType());
			//for publish logs
			if( (errorFileStr == null || errorFileStr.length() == 0)
					&& newObj.getLogFileType() != null && newObj.getLogFileType().equalsIgnoreCase("publishLog")) {
				errorFileStr = logFileStr.replace(".log", "_log.csv");
				String errorFileType = "publishLogError";
				newObj.setErrFileType(errorFileType);
			}
		}
		
		// Jobs of type code "50" have their additional XML turned into an object and written out
		// as JSON. This replaces the raw XML copied above.
		if(String.valueOf(50).equals(srcObj.getJobTypeCode())) {
			JobXmlObj jobXmlObj = (JobXmlObj)ObjectXmlConvertor.toObject(srcObj.getAdditionalXmlData());
			
			ObjectMapper mapper = new ObjectMapper();
			String jsonString = mapper.writeValueAsString(jobXmlObj);
			newObj.setAdditionalXmlData(jsonString);
			
		}
		
		return newObj;
	}
	
	/**
	 * Dates become LocalDateTime. The attribute XML is parsed into itemDataMap, filtered by the
	 * caller's attribute security.
	 */
	public static ItemHistoryDTO copyObj(BrepositoryItemHistory srcObj, Bsession bs) throws Exception{
		if(null == srcObj)
			return null;
		
		ItemHistoryDTO newObj = new ItemHistoryDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		
		if(srcObj.getStateUpdateTime() != null) {
			newObj.setStateUpdateTime(srcObj.getStateUpdateTime().toLocalDateTime());
		}
		
		if(srcObj.getModificationDatetime() != null) {
			newObj.setModificationDatetime(srcObj.getModificationDatetime().toLocalDateTime());
		}
		
		if(srcObj.getEntryDatetime() != null) {
			newObj.setEntryDatetime(srcObj.getEntryDatetime().toLocalDateTime());;
		}
		
		// Empty or null attribute data returns early, and itemDataMap is left as the bean copy set
		// it.
		if(null == srcObj.getAttrData() || srcObj.getAttrData().length() == 0) {
			return newObj;
		}
		
		newObj.setItemDataMap(new HashMap<>());
		Document mdoc = null;
		try {
			SAXBuilder builder = new SAXBuilder();
			// external entities are not resolved
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			mdoc  =  builder.build(new StringReader(srcObj.getAttrData()));
		}catch(JDOMParseException e) {
			try {
				String attrDataStr =  DataAccessHelper.removeIllegalXmlChars(srcObj.getAttrData());
				srcObj.setAttrData(attrDataStr);
				
				SAXBuilder builder = new SAXBuilder();
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				mdoc  =  builder.build(new StringReader(srcObj.getAttrData()));
				
			}catch(Exception e1) {
				EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io").severe(
		    			"Error converting item history '" + srcObj.getAttrData() + "' to hash map." + e1.getMessage());
		    	
				throw e1;
			}
		}catch(Exception e) {
			EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io").severe(
	    			"Error converting item history '" + srcObj.getAttrData() + "' to hash map." + e.getMessage());
			throw e;
		}
		
		List<Content> children = mdoc.getContent();
		
		//Get the relevant attributes based on security.
		 HashMap<Long, AttrSecurityObject> attrSecurityMap = new HashMap<Long, AttrSecurityObject>();
		 // System users see every attribute. Everyone else sees only attributes found in the
		 // security map for this master repository.
		 boolean isSystemUser   = DataAccessHelper.isSystemUser(bs.getBuser());
	        if(!isSystemUser){
	            SecurityFacade securityFacade = SecurityFacade.getNewInstance();
	            attrSecurityMap = securityFacade.getAttrSecurityMap((srcObj.getBmasterRepository().getMasterRepositoryId()), 0 , bs);
	        }

	        for (Content theElement : children) {
	        	if (theElement instanceof Element) {
	        		Element elem = (Element) theElement;
	        		List<Element>elemAttrs = elem.getChildren();
	        		for(Element attr : elemAttrs) {
	        			String attrName = attr.getName();
		        		
	        			// Only simple and language F-names are kept. Other child elements are
	        			// skipped.
	        			if(!EPIMUtility.isSimpleFName(attrName) && !EPIMUtility.isLanguageFName(attrName)) {
	        				continue;
	        			}
		        		
	        			Element root = mdoc.getRootElement();
	        			String value = root.getChildText(attrName);
	        			String attrValue = XMLUtils.substituteXmlSpecialChars(value);
	        			
	        			Long formatAttrId = EPIMUtility.getFormatAttrIdFromFName(attrName);
	        			AttrSecurityObject attrSecurityObj = attrSecurityMap.get(formatAttrId);
	        			// Non-system users do not see attributes that have no security entry.
	        			if(!isSystemUser && attrSecurityObj == null){
	        				continue;
	        			}

	        			newObj.getItemDataMap().put(attrName, attrValue);
	        		}
	        	}
	        }
		
		return newObj;
	}
	public static VariantsChildAttrMappingDTO copyObj(BvariantsChildAttrMapping srcObj) throws Exception{
		if(null == srcObj)
			return null;
		
		VariantsChildAttrMappingDTO newObj = new VariantsChildAttrMappingDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		// The source must have a format attribute, since its id is read without a check.
		newObj.setAttributeId(srcObj.getBformatAttr().getFormatAttrId());
		
		return newObj;
	}
	
	
	public static DynAssocAttrMapDTO copyObj(CustomDynAssocAttrMapObj srcObj) throws Exception{
		if(null == srcObj)
			return null;
		
		DynAssocAttrMapDTO newObj = new DynAssocAttrMapDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		
		//For set values of Dynamic Association AttributeMap
		if(srcObj.getDynAssocAttrMapObj() != null){
			if(srcObj.getDynAssocAttrMapObj().getDynAssocAttrMapId() != null){
				newObj.setDynAssocAttrMapId(srcObj.getDynAssocAttrMapObj().getDynAssocAttrMapId());
			}
			if(srcObj.getDynAssocAttrMapObj().getBdynAssoc() != null){
				newObj.setCodeSetDetailCode(srcObj.getDynAssocAttrMapObj().getCodeSetDetailCode());
				newObj.setDynAssocId(srcObj.getDynAssocAttrMapObj().getBdynAssoc().getDynAssocId());
			}
			if(srcObj.getDynAssocAttrMapObj().getBformatAttr() != null){
				newObj.setAttributeId(srcObj.getDynAssocAttrMapObj().getBformatAttr().getFormatAttrId());
			}
			if(srcObj.getDynAssocAttrMapObj().getBformatAttr() != null){
				newObj.setAttributeName(srcObj.getDynAssocAttrMapObj().getBformatAttr().getName());
			}
		}
		//For populating the sub-codeset list in Dynamic Association AttributeMap
		if(srcObj.getSubsetCodeSetValsHashMap() == null  || srcObj.getSubsetCodeSetValsHashMap().size() == 0){
			return newObj;
		}
		List dynSubCodesetList = new ArrayList();
		// The list follows the map's value iteration order.
		for(BdynCodeSetSubset subSet : srcObj.getSubsetCodeSetValsHashMap().values()){
			dynSubCodesetList.add(subSet.getCodeSetDetailCode());
		}
		newObj.setDynSubCodesetList(dynSubCodesetList);
		
		return newObj;
	}
	
	
	/**
	 * There is no null check here, so callers must pass a non-null code set type.
	 */
	public static CodeSetTypeDTO copyObj(BcodeSetType srcObj){
		CodeSetTypeDTO newObj = new CodeSetTypeDTO();
		BeanUtils.copyProperties(srcObj, newObj);
		newObj.setLangHashInDto(srcObj);
		return newObj;
	}
}
