package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.ExportFileLayoutBasicDTO;
import com.mitevan.epim.restservice.model.ExportFileLayoutDTO;
import com.mitevan.epim.restservice.model.ExportStyleGroupDTO;
import com.mitevan.epim.restservice.model.ExportStyleMapDTO;
import com.mitevan.epim.restservice.model.ExportTemplateGroupDTO;
import com.mitevan.epim.restservice.model.LabelValueSimpleDTO;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextGroup;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BstyleMap;
import com.mitevan.epim.shared.model.BstyleMapGroup;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import org.apache.struts.util.LabelValueBean;

// Helpers for export templates: file layouts, output file types, template groups,
// style map groups and style maps.
public class TemplateUtil extends BaseUtil {
	
	private PubFacade pubf_     = PubFacade.getNewInstance();
	
	
	  public ArrayList<ExportFileLayoutDTO> getExportTemplateFileLayout(Long pubContextId, String sortBy, boolean sortAsc, Bsession bs) throws Exception {
		  	ArrayList<ExportFileLayoutDTO> objList = new ArrayList<ExportFileLayoutDTO>();
	        BpubContext bObj = pubf_.getPubContext(pubContextId, true, bs);

	        if (bObj == null) {
	            throw new ObjNotFoundException("Export Template", pubContextId);
	        }
	        
	        if(!templateHasFileLayout(bObj)){
	           throw new InvalidParamException("Template '" + bObj.getName() + "' does not have file layout");	            	
	        }

	        BpubContextMapRep mapRep = null;
	        if(bObj.getBpubContextMapReps()!=null && bObj.getBpubContextMapReps().size()==1){
	        	mapRep = (BpubContextMapRep)bObj.getBpubContextMapReps().iterator().next();

	        	if (mapRep != null ) {
		            mapRep.getBmasterRepository();
	        	}
	        }
	        
	        // type code 23 is the XML exchange export
	        boolean isExchangeXMLTYpe = false;
	        if(bObj.getTypeCode() != null && bObj.getTypeCode().intValue() == 23){
	        	isExchangeXMLTYpe = true;
	        }	        
	        boolean rootIsDamMaster = false;
	        // A DAM master root changes both the sort and the image labels, which then drop the
	        // priority.
	        if("DAM_MASTER".equals(mapRep.getBmasterRepository().getBprofile().getFormatTypeCode()))
	        	rootIsDamMaster = true;
	        else
	        	rootIsDamMaster = false;
	        
	        List<BpubXmlAttr> xmlAttrSet = pubf_.getAllPubXmlAttrListForPubMapRep(mapRep.getPubContextMapRepId(), bs);

	        // Returns null, not an empty list, when the map rep has no attributes.
	        if ((xmlAttrSet == null) || (xmlAttrSet.size() == 0)) {
	             return null;
	        }
	        
	        ArrayList<BpubXmlAttr> pubXmlAttrList = new ArrayList<BpubXmlAttr>(xmlAttrSet);
	        // Sorting has to come before the loop, because the fallback column positions are
	        // handed out in this order.
	        Collections.sort(pubXmlAttrList, new PubXmlAttrComparator(sortAsc, sortBy, rootIsDamMaster));
	        
	        
        	StringBuffer  newAliasBuf = null;
    		String        newAlias = "";
    		int preColPos = 0;
    		
	        for (BpubXmlAttr xmlAttr: pubXmlAttrList) {
	        	// An alias is built only when none is stored. A stored alias is kept as it is.
	        	if((xmlAttr.getColumnAlias() == null) || xmlAttr.getColumnAlias().equals("")){
	        		
    				newAliasBuf = new StringBuffer();
    				newAlias = "";   				
    				String source = "";
    				if (xmlAttr.getBpubCmRepLinkrel() != null) {
    					source = xmlAttr.getBpubCmRepLinkrel().getShortName();
    				}
    				else if (xmlAttr.getBpubContextMapRep() != null) {
    					source = xmlAttr.getBpubContextMapRep().getShortName();
    					// A map rep with no short name is labelled Root. A link relationship with
    					// no short name gets no source part at all.
    					if(source==null)
    						source = "Root";
    				}	 				
    				if(xmlAttr.getBformatAttr() != null){
    					newAliasBuf.append(xmlAttr.getBformatAttr().getName(bs.getLanguage()));
    					if(xmlAttr.getAttrTypeInd() != null){
    						if(xmlAttr.getAttrTypeInd().intValue() == 2){
        				    	newAliasBuf.append(" ");
    							newAliasBuf.append("owner");
    						}
    						if(xmlAttr.getAttrTypeInd().intValue() == 1){
        				    	newAliasBuf.append(" ");
    							newAliasBuf.append("description");
    						}
    					}

    					// An alias format of 2 appends "_source" and 1 prefixes "source_". With
    					// name Color and source Sku, that gives Color_Sku or Sku_Color. Any other
    					// value, or an empty or null source, leaves the name alone.
    					if(source != null && !source.equals("") && bObj.getAliasFormatInd() != null){
    						if (bObj.getAliasFormatInd().intValue() == 2) {
    							newAliasBuf.append("_");
    				        	newAliasBuf.append(source);
    						}
    						if (bObj.getAliasFormatInd().intValue() == 1) {
    				        	newAliasBuf.insert(0, source + "_");
    						}
    					}
    					newAlias = newAliasBuf.toString();
    					newAliasBuf = null;

    				}else if(xmlAttr.getItemStateColumn() !=null){
    					newAliasBuf.append(EPIMUtility.getItemStateDisplayName(xmlAttr.getItemStateColumn().intValue(), bs));
    					if(source != null && !source.equals("") && bObj.getAliasFormatInd() != null){
    						if (bObj.getAliasFormatInd().intValue() == 2) {
    				        	newAliasBuf.append("_");
    				        	newAliasBuf.append(source);
    						}
    						if (bObj.getAliasFormatInd().intValue() == 1) {
    				        	newAliasBuf.insert(0, source + "_");
    						}
    					}
    					newAlias = newAliasBuf.toString();
    					newAliasBuf = null;
    					
    				}else{
        				
    					// With no format attribute and no item state column, the attribute is
    					// taken to be an image column, and its alias comes from the image context.
    					LabelValueBean lvBean = getPubXmlAttrImage(xmlAttr, source, bObj.getAliasFormatInd(), rootIsDamMaster, true);
    					
    					newAlias = lvBean.getLabel();
    				}
    				// For the XML exchange type the generated alias is thrown away, so the DTO
    				// alias below stays empty. For other types it is set on the attribute, which
    				// the DTO then reads.
    				if(!isExchangeXMLTYpe)
    					xmlAttr.setColumnAlias(newAlias);
	        	}
	        	// Attributes without a stored position get a running counter that counts only
	        	// those attributes, in sorted order. For example, stored positions null, 5, null
	        	// give 1, 5, 2.
	        	Long colPos =  null;
	        	if(xmlAttr.getColumnPosition() != null)
	        		colPos =  xmlAttr.getColumnPosition();
	        	else
	        		colPos = Long.valueOf(++preColPos);
	        	
				String source = "";
    		    String shortName = null;

				if (xmlAttr.getBpubCmRepLinkrel() != null) {
				    		shortName = xmlAttr.getBpubCmRepLinkrel().getShortName();
							source = xmlAttr.getBpubCmRepLinkrel().getShortName() + " (" + xmlAttr.getBpubCmRepLinkrel().getBlinkRelationship().getName() + ")";
				}	

				else if (xmlAttr.getBpubContextMapRep() != null) {
					shortName =  xmlAttr.getBpubContextMapRep().getShortName();
					if(shortName == null)
						shortName = "";
					// A map rep with a null or empty short name is shown as "Root (repository
					// name)".
					if(!shortName.equals("")){
						source =  shortName + " (" + xmlAttr.getBpubContextMapRep().getBmasterRepository().getName(bs.getLanguage()) + ")";
					}
					else{
						source = "Root" + " (" +  xmlAttr.getBpubContextMapRep().getBmasterRepository().getName(bs.getLanguage()) + ")";
					}        			
				}			
				
				String curName = "";
				if(xmlAttr.getBformatAttr() != null){
					curName = xmlAttr.getBformatAttr().getName(bs.getLanguage());
					if(xmlAttr.getAttrTypeInd() != null){
						if(xmlAttr.getAttrTypeInd().intValue() == 2){
							curName += " owner";
						}
						else if(xmlAttr.getAttrTypeInd().intValue() == 1){
							curName += " description";
						}
					}
				}else if(xmlAttr.getItemStateColumn() !=null){
					curName += EPIMUtility.getItemStateDisplayName(xmlAttr.getItemStateColumn().intValue(), bs);
				}else{
					// Because checkShortName is false, the short name and the indicator passed
					// here are ignored, so the name never carries a source part.
					LabelValueBean imageLVBean = getPubXmlAttrImage(xmlAttr, shortName, xmlAttr.getAttrTypeInd(), rootIsDamMaster, false);
					curName = imageLVBean.getLabel();
				}
				
				ExportFileLayoutDTO fileLayout = new ExportFileLayoutDTO();
				fileLayout.setName(curName);
				fileLayout.setAlias(xmlAttr.getColumnAlias());
				fileLayout.setSource(source);
				fileLayout.setColPos(colPos);
				fileLayout.setTemplateAttrId(xmlAttr.getPubXmlAttrId());
				fileLayout.setAttributeId(xmlAttr.getBformatAttr() == null ? null: xmlAttr.getBformatAttr().getFormatAttrId());
				objList.add(fileLayout);
	        }
	        return objList;
	 }
	 /**
	  * Builds imageName_imageType_Image_priority, or imageName_Image_Caption_priority for column
	  * type 2. For example, Main, Thumb and priority 1 give Main_Thumb_Image_1. With no priority
	  * it is All, and under a DAM master root the priority is left off. The bean value is the
	  * attribute id, which must be non-null.
	  */
	 protected LabelValueBean getPubXmlAttrImage(BpubXmlAttr xmlAttr, String shortName, Long aliasFormatInd, boolean rootIsDamMaster, boolean checkShortName){
		 	StringBuffer imageLabelBuf = new StringBuffer();
			
	    	String imageName = xmlAttr.getImageContextName();
			String imagePriority = "All";
			if (xmlAttr.getImageContextPriority() != null)
				imagePriority = xmlAttr.getImageContextPriority().toString();

			imageLabelBuf.append(imageName);
			if(xmlAttr.getColumnType()!=null && xmlAttr.getColumnType().intValue() == 2){
				imageLabelBuf.append("_Image_Caption_");
			}else{
				String imageType = xmlAttr.getImageTypeName();
				if (imageType == null || imageType.equals("")) {
					imageType = "Unknown";       				
				}
				imageLabelBuf.append("_");
				imageLabelBuf.append(imageType);	
				imageLabelBuf.append("_Image_");
			}
			
			if(!rootIsDamMaster)
				imageLabelBuf.append(imagePriority);
			
			if(checkShortName){
				if(shortName != null && !shortName.equals("") && aliasFormatInd != null){
					if (aliasFormatInd.intValue() == 2) {
						imageLabelBuf.append("_");
			        	imageLabelBuf.append(shortName);
					}
					if (aliasFormatInd.intValue() == 1) {
			        	imageLabelBuf.insert(0, shortName + "_");
					}
				}
			}
			
			LabelValueBean imageLVBean = new LabelValueBean(imageLabelBuf.toString(),xmlAttr.getPubXmlAttrId().toString());
			return imageLVBean;

	 }
	 
		  
		private boolean templateHasFileLayout(BpubContext pubContext) {
  
     	// A file layout needs a type code, a group whose type is 0 or 1, and one of the type codes
     	// listed below.
     	if ((pubContext == null) || (pubContext.getTypeCode() == null))
           return false;
    	 
        if ((pubContext.getBpubContextGroup() == null) ||
        	 (pubContext.getBpubContextGroup().getGroupType()==null))
        	return false;
    	 
        // only group types 0 and 1 have a file layout
        if (pubContext.getBpubContextGroup().getGroupType().intValue() != 0
        		&& pubContext.getBpubContextGroup().getGroupType().intValue() != 1)
        	return false;

        // template type codes that have a file layout
        switch (pubContext.getTypeCode().intValue()) {
           case 1:
           case 2:
           case 3:
           case 4:
           case 5:
           case 11:
           case 12:
           case 13:
           case 22:
           case 23:
        	   return true;
      	   default:
           return false;
        }
     }

	  
	  public void updateExportTemplateFileLayout(Long pubContextId, ArrayList<ExportFileLayoutBasicDTO> newObjList, Bsession bs) throws Exception {
	        ArrayList<ExportFileLayoutBasicDTO> objList = new ArrayList<ExportFileLayoutBasicDTO>();
	        BpubContext bObj = pubf_.getPubContext(pubContextId, true, bs);

	        if (bObj == null) {
	            throw new ObjNotFoundException("Export Template", pubContextId);
	        }
	        if(!templateHasFileLayout(bObj)){
	           throw new InvalidParamException("Template '" + bObj.getName() + "' does not have file layout");	            	
	        }
	        
	        
	        // A null or empty list stores nothing.
	        if ((newObjList == null) || (newObjList.size() == 0)) {
	             return;
	        }
	        
	        // Attributes are looked up across the whole template, so an id from any of its map
	        // reps resolves.
	        HashMap<Long,BpubXmlAttr> xmlAttrHash = new HashMap<Long,BpubXmlAttr>();
	        
	        List<BpubXmlAttr> xmlAttrList =  pubf_.getAllPubXmlAttrListForPubConext(pubContextId, bs);
	        if(xmlAttrList != null){
	        	for(BpubXmlAttr xmlAttr: xmlAttrList){
	        		xmlAttrHash.put(xmlAttr.getPubXmlAttrId(), xmlAttr);
	        	}
	        }
	        BpubXmlAttr xmlAttr = null;
	        // Every DTO must carry an id that belongs to this template. A missing or unknown id
	        // throws before anything is stored, though attributes copied before it have already
	        // been changed in memory. When an id repeats, the later DTO's values are the ones
	        // kept.
	        for(ExportFileLayoutBasicDTO newObj: newObjList){
	        	if(newObj.getTemplateAttrId() ==  null){
				throw new InvalidParamException("Template attribute is null");
	        	}
	        	xmlAttr =  xmlAttrHash.get(newObj.getTemplateAttrId()); 
	        	if(xmlAttr == null)
				throw new ObjNotFoundException("Template attribute", newObj.getTemplateAttrId());
	        	
	        	DtoCopyUtil.copyObj(newObj, xmlAttr);
	        }
	        
	        // The whole attribute list is stored, including attributes the request did not touch.
	        pubf_.storePubContextXmlAttrList(bObj, xmlAttrList, bs);
	        return;
	    }
	  
	    /**
	     * Codes are output file type codes, and the list order is the display order. Groups 0 and
	     * 1 get the full list, 2 gets spreadsheet and CSV, 4 gets XML exchange, and 3 or any other
	     * value gets an empty list.
	     */
	    public List<LabelValueSimpleDTO> getExportTemplateOutputFileType(long pubContextGroupType) {
	        List<LabelValueSimpleDTO> rtnObj = new ArrayList<LabelValueSimpleDTO>();
	        if(pubContextGroupType == 0L || pubContextGroupType == 1L){
		        rtnObj.add(new LabelValueSimpleDTO(Long.valueOf(4L),"XLS"));
		        rtnObj.add(new LabelValueSimpleDTO(Long.valueOf(5L),"XLSX"));
		        rtnObj.add(new LabelValueSimpleDTO(Long.valueOf(3L),"CSV"));
		        rtnObj.add(new LabelValueSimpleDTO(Long.valueOf(0L),"InDesign CSV"));
		        rtnObj.add(new LabelValueSimpleDTO(Long.valueOf(2L),"Mapped CSV"));
		        rtnObj.add(new LabelValueSimpleDTO(Long.valueOf(1L),"XML"));
		        rtnObj.add(new LabelValueSimpleDTO(Long.valueOf(22L),"JSON"));
		        String isDigitalRiverEnabled = envMgr.getConfig("publish.digitalriver.xml.enabled", "false");
		        String isXMLCustomEnabled = envMgr.getConfig("publish.custom.xml.enabled", "false");
		        
		        // The flag counts only when it is exactly "true". When it is unset it defaults to
		        // "false".
		        if (isDigitalRiverEnabled.equals("true"))
		        	rtnObj.add(new LabelValueSimpleDTO(Long.valueOf(12L),"Digital River XML"));
		        if (isXMLCustomEnabled.equals("true"))
		        {
			        	rtnObj.add(new LabelValueSimpleDTO(Long.valueOf(13L),"Custom XML"));
		        }
	        }
	        else if(pubContextGroupType == 2L){
	        	rtnObj.add(new LabelValueSimpleDTO(Long.valueOf(4L),"XLS"));
	        	rtnObj.add(new LabelValueSimpleDTO(Long.valueOf(5L),"XLSX"));
		        rtnObj.add(new LabelValueSimpleDTO(Long.valueOf(3L),"CSV"));

	        }else if(pubContextGroupType == 3L){
	        	//No op
	        }
	        else if(pubContextGroupType == 4L)
	        {
	        	rtnObj.add(new LabelValueSimpleDTO(Long.valueOf(23L),"XML Exchange"));
	        }
	        
	        return rtnObj;
	    }
	    
	    /**
	     * Same codes as getExportTemplateOutputFileType, keyed by their string form, plus PREVIEW
	     * and the DemandWare option. The insertion order is the display order.
	     */
	    public LinkedHashMap<String,String> getOutputFileTypes(long pubContextGroupType) {
	        LinkedHashMap<String,String> rtnObj = new LinkedHashMap<String,String>();
	        if(pubContextGroupType == 0L || pubContextGroupType == 1L){
		        rtnObj.put(String.valueOf(4),"XLS");
		        rtnObj.put(String.valueOf(5),"XLSX");
		        rtnObj.put(String.valueOf(3),"CSV");
		        rtnObj.put(String.valueOf(0),"InDesign CSV");
		        rtnObj.put(String.valueOf(2),"Mapped CSV");
		        rtnObj.put(String.valueOf(1),"XML");
		        rtnObj.put(String.valueOf(22),"JSON");
		        rtnObj.put(String.valueOf(21),"PREVIEW");
		        // These lookups pass no default. Only the exact string "true" turns an option on.
		        String isDemandWareEnabled = envMgr.getConfig("publish.demandware.xml.enabled");
		        String isDigitalRiverEnabled = envMgr.getConfig("publish.digitalriver.xml.enabled");
		        String isXMLCustomEnabled = envMgr.getConfig("publish.custom.xml.enabled");     

		        if (isDemandWareEnabled.equals("true"))
		        	rtnObj.put(String.valueOf(11),"DemandWare XML");
		        if (isDigitalRiverEnabled.equals("true"))
		        	rtnObj.put(String.valueOf(12),"Digital River XML");
		        if (isXMLCustomEnabled.equals("true"))
		        {
			        	rtnObj.put(String.valueOf(13),"Custom XML");
		        }
	        }
	        else if(pubContextGroupType == 2L){
	        	rtnObj.put(String.valueOf(4),"XLS");
	        	rtnObj.put(String.valueOf(5),"XLSX");
		        rtnObj.put(String.valueOf(3),"CSV");

	        }else if(pubContextGroupType == 3L){
	        	//No op
	        }
	        else if(pubContextGroupType == 4L)
	        {
	        	rtnObj.put(String.valueOf(23),"XML Exchange");
	        }
	        
	        return rtnObj;
	    }
	    
	  
	  /**
	   * Returns a one-element list. A null id throws InvalidParamException and an unknown one
	   * throws ObjNotFoundException.
	   */
	  public  ArrayList<ExportTemplateGroupDTO> getPubContextGroupList(Long pubContextGroupId, Bsession bs) throws Exception {
		  	ArrayList<BpubContextGroup> bpubGroupList = new ArrayList<BpubContextGroup>();
	        ArrayList<ExportTemplateGroupDTO> rtnObj = new ArrayList<ExportTemplateGroupDTO>();
	        if(pubContextGroupId != null){
	        	BpubContextGroup bObj = pubf_.getPubContextGroup(pubContextGroupId,bs);
	        	if(bObj == null)
	        		throw new ObjNotFoundException("Export Template Group", pubContextGroupId);
	        	rtnObj.add(ObjCopyUtil.copyObj(bObj));
	        	
	        }
	        else
	        	throw new InvalidParamException("pubContextGroupId "+pubContextGroupId+" is invalid");
	        return rtnObj;
	    }
	  
	  
	  public  ArrayList<ExportTemplateGroupDTO> getPubContextGroupList(Bsession bs) throws Exception {
		  	ArrayList<BpubContextGroup> bpubGroupList = new ArrayList<BpubContextGroup>();
	        ArrayList<ExportTemplateGroupDTO> rtnObj = new ArrayList<ExportTemplateGroupDTO>();
	        // The cast assumes the facade returns an ArrayList, otherwise ClassCastException.
	        bpubGroupList = (ArrayList<BpubContextGroup>)pubf_.getPubContextGroupList(bs);
	        
	        // Groups with a null type are skipped along with type 3.
	        for(BpubContextGroup curbpubContextGroup : bpubGroupList){
	        	
	        	// group type 3 is left out of the list
	        	if (curbpubContextGroup.getGroupType() != null)
	                if (curbpubContextGroup.getGroupType().longValue() != 3L){
	                rtnObj.add(ObjCopyUtil.copyObj(curbpubContextGroup));
	        	}
	        	
	        }
	        return rtnObj;
	    }
	   
	  

	  
	  public  ArrayList<ExportStyleGroupDTO> getStyleGroupList(Bsession bs) throws Exception {
	        
		  	ArrayList<BstyleMapGroup> bstyleMapGroupList = new ArrayList<BstyleMapGroup>();
	        ArrayList<ExportStyleGroupDTO> rtnObj = new ArrayList<ExportStyleGroupDTO>();
	        bstyleMapGroupList = (ArrayList<BstyleMapGroup>)pubf_.getStyleMapGroupList(bs);
	        
	        for(BstyleMapGroup curbStyleMapGroup : bstyleMapGroupList){
	        	
	        	rtnObj.add(ObjCopyUtil.copyObj(curbStyleMapGroup));
	        	
	        }
	        return rtnObj;
	    }
	  
	  /**
	   * Returns a one-element list. A null id throws InvalidParamException and an unknown one
	   * throws ObjNotFoundException.
	   */
	  public  ArrayList<ExportStyleGroupDTO> getStyleGroupList(Long styleMapGroupId, Bsession bs) throws Exception {
		  	ArrayList<BstyleMapGroup> bstyleMapGroupList = new ArrayList<BstyleMapGroup>();
	        ArrayList<ExportStyleGroupDTO> rtnObj = new ArrayList<ExportStyleGroupDTO>();
	        if(styleMapGroupId != null){
	        	BstyleMapGroup bObj = pubf_.getStyleMapGroup(styleMapGroupId,bs);
	        	if(bObj == null)
	        		throw new ObjNotFoundException("Export Style Map Group", styleMapGroupId);
	        	rtnObj.add(ObjCopyUtil.copyObj(bObj));
	        	
	        }
	        else
	        	throw new InvalidParamException("styleMapGroupId "+styleMapGroupId+" is invalid");
	        
	        return rtnObj;
	    }
	  
	  /**
	   * Always stores a new group. A null result from the store throws InvalidParamException.
	   */
	  public void storeStyleMapGroupBy(ExportStyleGroupDTO styleMapGroup, Bsession bs) throws Exception{

				  //Convert the ExportStyleGroupDTO object to a BstyleMapGroup object
				  BstyleMapGroup styleGroup = new BstyleMapGroup();				  
				  DtoCopyUtil.copyObj(styleMapGroup, styleGroup,bs);
				  
				  //Clear the id so a new group is stored even if the request carried one
				  styleGroup.setStyleMapGroupId(null);
				  
				  BstyleMapGroup storedObj = pubf_.storeStyleMapGroup(styleGroup, bs);
				  if(storedObj== null)
					  throw new InvalidParamException("could not store StyleMapGroup");

	  }
	  
	  /**
	   * Loads the existing group for this id, copies the DTO fields onto it and stores it. A
	   * missing group throws InvalidParamException rather than ObjNotFoundException.
	   */
	  public void updateStyleMapGroupBy(ExportStyleGroupDTO styleMapGroup, long styleMapId, Bsession bs) throws Exception{

				  BstyleMapGroup bStyleMapGroup = new BstyleMapGroup();
				  
				  bStyleMapGroup = pubf_.getStyleMapGroup(Long.valueOf(styleMapId),bs);
				  
		          if (bStyleMapGroup == null)
		        	  throw new InvalidParamException("StyleMapGroup does not exist for id "+styleMapId);
		          
		          DtoCopyUtil.copyObj(styleMapGroup, bStyleMapGroup,bs);
		          
				  
				  BstyleMapGroup storedObj = pubf_.storeStyleMapGroup(bStyleMapGroup, bs);
				  if(storedObj== null)
					  throw new InvalidParamException("could not store StyleMapGroup");

	  }
	  
	  
	  /**
	   * Returns the list the facade's delete gives back. An unknown id throws
	   * InvalidParamException.
	   */
	  public ArrayList<String> deleteStyleMapGroupById(long styleMapGroupId, Bsession bs) throws Exception{
				  
				  BstyleMapGroup bStyleMapGroup = pubf_.getStyleMapGroup(Long.valueOf(styleMapGroupId),bs);
				  ArrayList<String> rtnObj = new ArrayList<String>();
		          if (bStyleMapGroup != null)
		          {
					  rtnObj = (ArrayList<String>)pubf_.deleteStyleMapGroup(bStyleMapGroup,bs);
					  return rtnObj;
		          }
				  else
					  throw new InvalidParamException("Could not delete export styleMap group");
						

	  }
	  
	  
	  /**
	   * The false flag is passed to the facade as it stands, and each map is copied to a DTO in
	   * the order returned.
	   */
	  public  ArrayList<ExportStyleMapDTO> getStyleMapList(Bsession bs) throws Exception {
	        
		  	ArrayList<BstyleMap> bstyleMapList = new ArrayList<BstyleMap>();
	        ArrayList<ExportStyleMapDTO> rtnObj = new ArrayList<ExportStyleMapDTO>();
	        bstyleMapList = (ArrayList<BstyleMap>)pubf_.getStyleMapList(false, bs);
	        
	        for(BstyleMap curbStyleMap : bstyleMapList){
	        	
	        	rtnObj.add(ObjCopyUtil.copyObj(curbStyleMap));
	        	
	        }
	        return rtnObj;
	    }
}
