package com.mitevan.epim.restservice.controller.util;

import com.csvreader.CsvReader;
import com.mitevan.epim.restservice.model.ExpTemplateImportParamDTO;
import com.mitevan.epim.restservice.model.ExportTemplateDTO;
import com.mitevan.epim.shared.catalog.CatalogPublishEngine;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BdesignElement;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextGroup;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BstyleMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import jxl.Workbook;
import org.springframework.web.multipart.MultipartFile;

public class TemplateUtil extends BaseUtil {

	/**
	 * Imports an export template from an uploaded CSV or XLS file: reads the header and mapping rows,
	 * resolves referenced objects and stores the resulting publishing context.
	 */
	public ExportTemplateDTO importExportTemplate(MultipartFile uploadfile, ExpTemplateImportParamDTO importParam, Bsession bs) throws Exception {
		// These maps are filled by the parsing helpers and then handed together to
		// storePubContext.
		HashMap <BpubContextMapRep,ArrayList<BpubCmRepLinkrel>> pubContextRepToLinkRelationsMap = new HashMap <BpubContextMapRep, ArrayList<BpubCmRepLinkrel>>();
		HashMap <BpubCmRepLinkrel, List<BpubXmlAttr>> pubCmLinkRelToXmlAttrMap = new HashMap <BpubCmRepLinkrel, List<BpubXmlAttr>>();
		HashMap <BpubContextMapping, ArrayList<BpubMappingDetail>> pubContextMappingToMapDetailsMap = new HashMap <BpubContextMapping, ArrayList<BpubMappingDetail>>();
		
		BpubContext pubContextObjForImport = new BpubContext();
		
    	//Set the Group 
		try{
			// Any failure here is reported as an invalid group id. That includes a missing group
			// or a null group type.
			BpubContextGroup group = PubFacade.getInstance().getPubContextGroup(new Long(importParam.getGroupId()), bs);
			importParam.setPubContextGroupType(group.getGroupType().toString());
			pubContextObjForImport.setBpubContextGroup(group);
		}catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception("Invalid template group id: " + importParam.getGroupId() + " Exception: " + ex.getMessage());
		}
		
		String name = importParam.getName();
        // A name that is already taken, or whose lookup throws, gets a millisecond suffix, as in
        // "Orders" becoming "Orders_Imported_<millis>". A null or empty name gets a generated
        // "Import_Template_<millis>" name instead.
        if ( name != null && !name.equals("")){
			try {
				BpubContext tmpPubContext = PubFacade.getInstance().getPubContext(name, true, bs);
				if (tmpPubContext != null){
					name = name + "_Imported_" + String.valueOf(System.currentTimeMillis());
				}
			} catch (Exception ex) {
				getLogger().fine(ex.getMessage());
				name = name + "_Imported_" + String.valueOf(System.currentTimeMillis());
			}
        }else{
        	name = "Import_Template_" + String.valueOf(System.currentTimeMillis());
        }

		
		pubContextObjForImport.setName(name);
		pubContextObjForImport.setDescription(importParam.getDesc());
		
		ArrayList <String> delimitedHeaderNameList = new ArrayList <String>();
		HashMap <String, Long> delimitedHeaderNameToPosMap = new HashMap <String, Long>();
		int pubImportStartRow =0;
		CsvReader pubImportCsvReader = null;
		ArrayList <String> firstRowDataListForPubContextMapRepInfo = new ArrayList <String>();
		Workbook pubContextImportXslWorkbook = null;
		StringBuffer pubImportMappingStartRowStringBuf = new StringBuffer();
		if (importParam.getFileType() != null && importParam.getFileType().equalsIgnoreCase("csv")){
			//Parse Delimited import input file header
			StringBuffer pubImportStartRowNumBuf= new StringBuffer();
			pubImportCsvReader = parseDelimitedImportFileHeaderForPubContext(uploadfile,importParam, delimitedHeaderNameList,
	    		delimitedHeaderNameToPosMap,pubImportStartRowNumBuf);
			// For CSV there is no empty check, so an empty start-row buffer makes parseInt throw a
			// NumberFormatException.
			pubImportStartRow = Integer.parseInt(pubImportStartRowNumBuf.toString());
			pubImportStartRow = doImportPubContextMapRepInfoFromCsvFile(pubImportCsvReader, pubImportStartRow, importParam,delimitedHeaderNameList,
				delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo,pubImportMappingStartRowStringBuf,pubContextRepToLinkRelationsMap,
				pubCmLinkRelToXmlAttrMap,bs);
		}else 	if (importParam.getFileType() != null &&  importParam.getFileType().equalsIgnoreCase("xls")){
			//Parse XLS import input file header
			StringBuffer pubImportStartRowNumBuf= new StringBuffer();
			pubContextImportXslWorkbook = parseXlsImportFileHeaderForPubContext(uploadfile,importParam, delimitedHeaderNameList,
		    		delimitedHeaderNameToPosMap,pubImportStartRowNumBuf);
			// This check runs before parseInt so that an XLS file with no map rep section fails
			// with the localized message instead of a NumberFormatException.
			if (pubImportStartRowNumBuf.length()==0){
				throw new Exception(envMgr.getMessageByLocale("layoutmgr.error.noPubContextMapRepFound",bs,"No pub context map rep info found"));
			}
			
			pubImportStartRow=Integer.parseInt(pubImportStartRowNumBuf.toString());
			pubImportStartRow = doImportPubContextMapRepInfoFromXlsFile(pubContextImportXslWorkbook, pubImportStartRow, importParam,delimitedHeaderNameList,
					delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo,pubImportMappingStartRowStringBuf,pubContextRepToLinkRelationsMap,
					pubCmLinkRelToXmlAttrMap,bs);
		}

		// Any file type other than csv or xls parses nothing. It ends here with the same error as
		// a file that has no map rep rows.
		if (pubContextRepToLinkRelationsMap.size() <=0){
			throw new Exception(envMgr.getMessageByLocale("layoutmgr.error.noPubContextMapRepFound",bs,"No pub context map rep info found"));
		}
		
		// A start row of -1 means the file has no mapping section. The mapping map then stays
		// empty and no mapping details are stored.
		if (pubImportStartRow!= -1){// Import Mapping section section
			//Parse Mapping Info section
			if ((importParam.getFileType() != null) && importParam.getFileType().equalsIgnoreCase("csv")){
				pubContextMappingToMapDetailsMap = doImportPubContextMappingInfoFromCsvFile(pubImportCsvReader, pubImportStartRow,importParam,delimitedHeaderNameList,
					delimitedHeaderNameToPosMap,pubImportMappingStartRowStringBuf, bs);
			}else{
				pubContextMappingToMapDetailsMap = doImportPubContextMappingInfoFromXlsFile(pubContextImportXslWorkbook, pubImportStartRow,importParam,delimitedHeaderNameList,
					delimitedHeaderNameToPosMap,pubImportMappingStartRowStringBuf,bs);
			}
		}

		// The reader and the workbook are not used after this point. They are closed before the
		// remaining lookups, which can throw.
		closePubContexdtImportInputStream(pubImportCsvReader,pubContextImportXslWorkbook);
		BmasterRepository rootRepo = null;
		// Context-level settings come from the first map rep row only. Without that row they keep
		// their defaults and no repository id is set on the result.
		if (firstRowDataListForPubContextMapRepInfo != null && firstRowDataListForPubContextMapRepInfo.size() > 0){
			//Populate export template object from firstRowDataListForPubContextMapRepInfo
			BpubContextMapRep pubContextMapRep = pubContextRepToLinkRelationsMap.keySet().iterator().next();
	    	rootRepo = pubContextMapRep.getBmasterRepository();
			// Taxonomy CodeSet
			String taxonomyCodeSetName = getImportPubContextFieldVal(delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "taxonomyCodeSetName");
			if(taxonomyCodeSetName!=null&&!taxonomyCodeSetName.equals("")){
				//Taxonomy Format Attr
				String taxonomyFmtAttrName = getImportPubContextFieldVal(delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "taxonomyFmtAttrName");
				// The format attr is cleared first, so an empty taxonomyFmtAttrName leaves the
				// context with none.
				pubContextObjForImport.setBformatAttr(null);
				if(taxonomyFmtAttrName!=null&&!taxonomyFmtAttrName.equals("")){
					BformatAttr formatAttr = null;
					try{
						// A format attr that cannot be found or loaded is fatal. Code sets and the
						// icon repository are more lenient: a failed lookup for them is only
						// logged.
						formatAttr = FmtAttrManager.getInstance().getFormatAttrObjByName((pubContextMapRep.getBmasterRepository().getBprofile().getProfileId()), taxonomyFmtAttrName);
					} catch (Exception ex){
						getLogger().severe(ex.getMessage());
						getLogger().severe(ex);
						throw new Exception(envMgr.getMessageByLocale("layoutmgr.error.noFmtAttrForTaxonomyFmtAttr1", bs, "Error retrieving the format attr for the taxonomyFmtAttrName ") + taxonomyFmtAttrName + envMgr.getMessageByLocale("layoutmgr.error.part2Profile",bs," and profile ") + pubContextMapRep.getBmasterRepository().getBprofile().getName());
					}
					if(formatAttr==null){
						getLogger().severe("No format attr found for the taxonomyFmtAttrName " + taxonomyFmtAttrName + " and profile " + pubContextMapRep.getBmasterRepository().getBprofile().getName());
						throw new Exception(envMgr.getMessageByLocale("layoutmgr.error.noFmtAttrFoundForTaxFmtAttrName1", bs, "No format attr found for the taxonomyFmtAttrName ") + taxonomyFmtAttrName + envMgr.getMessageByLocale("layoutmgr.error.part2Profile", bs, " and profile ")+ pubContextMapRep.getBmasterRepository().getBprofile().getName());
					}
					// Only the id is copied into a fresh BformatAttr, so the context refers to the
					// format attr by id alone.
					pubContextObjForImport.setBformatAttr(new BformatAttr());
					pubContextObjForImport.getBformatAttr().setFormatAttrId(formatAttr.getFormatAttrId());
				}

				//Taxonomy CodeSet
				pubContextObjForImport.setBcodeSetByTaxonomyCodeSetId(null);
				BcodeSet codeSet = null;
				try{
					codeSet = ProfileFacade.getInstance().getCodeSet(taxonomyCodeSetName, bs);
				}catch(Exception ex){
					codeSet = null;
					getLogger().severe(ex.getMessage());
					getLogger().severe(ex);
				}
				// Even when the lookup failed, a BcodeSet with a null id is attached rather than
				// null.
				pubContextObjForImport.setBcodeSetByTaxonomyCodeSetId(new BcodeSet());
				pubContextObjForImport.getBcodeSetByTaxonomyCodeSetId().setCodeSetId(codeSet == null ? null : codeSet.getCodeSetId());
			}
			// EXT CodeSet
			String extendedCodeSetName = getImportPubContextFieldVal(delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "extendedCodeSetName");
			if(extendedCodeSetName!=null&&!extendedCodeSetName.equals("")){
				//EXT CodeSet
				pubContextObjForImport.setBcodeSetByExtendedCodeSetId(null);
				BcodeSet codeSet = null;
				try{
					codeSet = ProfileFacade.getInstance().getCodeSet(extendedCodeSetName, bs);
				}catch(Exception ex){
					codeSet = null;
					getLogger().severe(ex.getMessage());
					getLogger().severe(ex);
				}
				pubContextObjForImport.setBcodeSetByExtendedCodeSetId(new BcodeSet());
				pubContextObjForImport.getBcodeSetByExtendedCodeSetId().setCodeSetId(codeSet == null ? null : codeSet.getCodeSetId());
			}
			
			//Icon repository name
			String iconRepositoryName= getImportPubContextFieldVal(delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "iconRepositoryName");
			// An unknown repository name or a failed lookup leaves the icon repository null.
			// Neither case raises an error.
			if(iconRepositoryName!=null&&!iconRepositoryName.equals("")){
	    		pubContextObjForImport.setBmasterRepository(null);
		    	BmasterRepository masterRepository = null;
		    	try{
		    		masterRepository = RepositoryFacade.getInstance().getMasterRepository(iconRepositoryName, bs);
		    	}catch(Exception ex){
		    		masterRepository = null;
		    		getLogger().severe(ex.getMessage());
					getLogger().severe(ex);

		    	}
		    	pubContextObjForImport.setBmasterRepository(masterRepository);
			}
			
			// Custom Callout Class
			String customCalloutClass=getImportPubContextFieldVal(delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "customCalloutClass");
			// These fields are copied as read, even when empty or null.
			pubContextObjForImport.setCustomCalloutClass(customCalloutClass);
		
			// Custom Callout Config
			String customCalloutConfigJsonStr=getImportPubContextFieldVal(delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "customCalloutConfigJsonStr");
			pubContextObjForImport.setCustomCalloutConfigJsonStr(customCalloutConfigJsonStr);
			

			// pub type code
			Long typeCodeLong= new Long(0);
			try{
				String typeCode=getImportPubContextFieldVal(delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "pubTypeCode");
				if (typeCode ==null||typeCode.equals("")){
					typeCode=String.valueOf(0);
				}
				typeCodeLong=new Long(typeCode);
			}catch(Exception ex){
				getLogger().severe(ex);
				typeCodeLong = new Long(0);
			}
			pubContextObjForImport.setTypeCode(typeCodeLong);
			
			
			//Taxonomy LocationInd
			Long taxonomyLocationInd = null;
			// Empty or non-numeric values leave this indicator null. The same applies to
			// aliasFormatInd and validationLevelInd.
			try{
				String taxonomyLocationIndStr= getImportPubContextFieldVal(delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "taxonomyLocationInd");
				if (taxonomyLocationIndStr!=null &&  ! taxonomyLocationIndStr.equals("")){
					taxonomyLocationInd = new Long(taxonomyLocationIndStr);
				}
			}catch(Exception ex){
				getLogger().severe(ex);
				taxonomyLocationInd = null;
			}
			pubContextObjForImport.setTaxonomyLocationInd(taxonomyLocationInd);
			
			//Alias Format Ind
			Long aliasFormatInd = null;
			try{
				String aliasFormatIndStr= getImportPubContextFieldVal(delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "aliasFormatInd");
				if (aliasFormatIndStr!=null&&  !aliasFormatIndStr.equals("")){
					aliasFormatInd = new Long(aliasFormatIndStr);
				}
			}catch(Exception ex){
				getLogger().severe(ex);
				aliasFormatInd = null;
			}
			pubContextObjForImport.setAliasFormatInd(aliasFormatInd);
			
			//Delimiter
			String delimiter= getImportPubContextFieldVal(delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "delimiter");
			pubContextObjForImport.setDelimiter(delimiter);
			
			//Qualifier
			String qualifier=getImportPubContextFieldVal(delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "qualifier");
			pubContextObjForImport.setQualifier(qualifier);
			
			// ValidationLevelInd
			Long validationLevelInd = null;
			try{
				String validationLevelIndStr= getImportPubContextFieldVal(delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "validationLevelInd");
				if (validationLevelIndStr!=null &&  ! validationLevelIndStr.equals("")){
					validationLevelInd = new Long(validationLevelIndStr);
				}
			}catch(Exception ex){
				getLogger().severe(ex);
				validationLevelInd = null;
			}
			pubContextObjForImport.setValidationLevelInd(validationLevelInd);
			
			// A style map name that is not found leaves the style map null. Any exception during
			// the lookup, however, aborts the whole import.
			try{
				pubContextObjForImport.setBstyleMap(null);
				String previewStyleMapName= getImportPubContextFieldVal(delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "previewStyleMapName");	
				if (previewStyleMapName!=null&&  !previewStyleMapName.equals("")){
		    		BstyleMap previewStyleMap = PubFacade.getInstance().getStyleMap(previewStyleMapName, bs);
					if(previewStyleMap!=null){
						pubContextObjForImport.setBstyleMap(previewStyleMap);
					}
				}
			}catch(Exception ex){
				getLogger().severe(ex);
				throw new Exception("Exception: " + ex.getMessage());
			}
		}
		
		try{
			CatalogPublishEngine pubEngine = null;
	    	// The publish engine is built only when the type code is null or 0, or the group type
	    	// is 2. In every other case the engine stays null and the mapping formulas below are
	    	// stored exactly as imported.
	    	if (pubContextObjForImport.getTypeCode()==null ||pubContextObjForImport.getTypeCode().intValue() ==0 || 2 == pubContextObjForImport.getBpubContextGroup().getGroupType().intValue() ){
	    			pubContextObjForImport.setBpubContextMapReps(pubContextRepToLinkRelationsMap.keySet());
	        		if (pubContextRepToLinkRelationsMap.size() >0){
	        			// Only the first map rep gets its link relations attached for the engine.
	        			// The size check is always true here, because an empty map already threw
	        			// above.
	        			BpubContextMapRep pubContextMapRep = pubContextObjForImport.getBpubContextMapReps().iterator().next();
	        			ArrayList <BpubCmRepLinkrel> linkrelList = pubContextRepToLinkRelationsMap.get(pubContextMapRep) ;
	        			pubContextMapRep.setBpubCmRepLinkrels(new HashSet <BpubCmRepLinkrel>(linkrelList));
	    				pubEngine = new CatalogPublishEngine(pubContextObjForImport, bs);
	        		}
	    	}
	    	Iterator <BpubContextMapping> pubContextMappingiterator = pubContextMappingToMapDetailsMap.keySet().iterator();
	    	while(pubContextMappingiterator.hasNext()){
	    		BpubContextMapping pubContextMapping = pubContextMappingiterator.next();
	    		ArrayList <BpubMappingDetail> mappingDetailList = pubContextMappingToMapDetailsMap.get(pubContextMapping);
	    		if (mappingDetailList == null){
	    			continue;
	    		}
	    		// Design elements of this mapping's style map, keyed by id. The loop below removes
	    		// each id that an imported detail already covers.
	    		HashMap <Long, BdesignElement> designElementMap = new HashMap <Long, BdesignElement>();
	    		if (pubContextMapping.getBstyleMap() != null && pubContextMapping.getBstyleMap().getBdesignElements() != null){
	    			BdesignElement deObj = null;
	    			for (Iterator <BdesignElement> iterator = pubContextMapping.getBstyleMap().getBdesignElements().iterator(); iterator.hasNext();){
	    				deObj = (BdesignElement)iterator.next();
	    				designElementMap.put(deObj.getDesignElementId(), deObj);
	    			}
	    		}
	    		
	    		Iterator <BpubMappingDetail> iter =  mappingDetailList.iterator();
	    		while (iter.hasNext()){
	    			BpubMappingDetail pubMappingDetail = iter.next();
	    			pubMappingDetail.getElementFormula();
	    			String formula = pubMappingDetail.getElementFormula();
	    			if (pubEngine!=null){
	    				formula = pubEngine.getFnameFormula(pubMappingDetail.getElementFormula());
	    			}
	    			pubMappingDetail.setElementFormula(formula);
	    			// Every mapping detail must carry a design element, or this line throws a
	    			// NullPointerException.
	    			designElementMap.remove(pubMappingDetail.getBdesignElement().getDesignElementId());
	    		}
	    		// Any design element of the style map that no imported detail referenced is added
	    		// as a blank detail. The result is that each element of the style map ends up with
	    		// exactly one mapping detail.
	    		if (designElementMap.size() >0){
	    			//add the not included design elements to mapping details
	    			String sqlFormula = null;
	    			Long formulaInd = null;
	    			Long dataReqInd = null;
	    			BdesignElement deObj = null;
	    			for (Iterator <BdesignElement> iterator = designElementMap.values().iterator(); iterator.hasNext();){
	    				deObj = (BdesignElement)iterator.next();
		    			BpubMappingDetail pmd = new BpubMappingDetail (deObj, pubContextMapping,"","", null, sqlFormula,formulaInd,dataReqInd, deObj.getElementSeqNum());
		    			mappingDetailList.add(pmd);
	    			}
	    		}
	    	}
			// The context, its reps, link relations, XML attributes and mapping details are all
			// stored in a single call.
			PubFacade.getInstance().storePubContext(pubContextObjForImport,pubContextRepToLinkRelationsMap,
	    			pubCmLinkRelToXmlAttrMap,
	    			pubContextMappingToMapDetailsMap,true, bs);
			// The DTO is copied after the store. The repository id comes from the first map rep's
			// repository.
			ExportTemplateDTO exportTemplateDTO = ObjCopyUtil.copyObj(pubContextObjForImport);
			if (rootRepo != null)
				exportTemplateDTO.setRepositoryId(rootRepo.getRepositoryId());
			return exportTemplateDTO;
		} catch (Exception ex){
			// The exception is rethrown unchanged after printing, so callers see the original type
			// and message.
			ex.printStackTrace();
			throw ex;
		}
	}




	
}
