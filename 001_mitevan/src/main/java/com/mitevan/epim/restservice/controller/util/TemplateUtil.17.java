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
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import jxl.Workbook;

public class TemplateUtil extends BaseUtil {

	/**
	 * Import a Template into ePIM from an InputStream input. 
	 * @param uploadfile InputStream input
	 * @param importParam   template import parameters
	 * @param bs    Bsession object for the current session
	 * @return the imported template
	 * @throws Exception throw if error occurs
	 */
	public ExportTemplateDTO importExportTemplateInputStream(InputStream uploadfile, ExpTemplateImportParamDTO importParam, Bsession bs) throws Exception {

		// These maps are filled by the xls parse and passed together to storePubContext. Each
		// key's list holds that key's children.
		HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>> pubContextRepToLinkRelationsMap = new HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>>();
		HashMap<BpubCmRepLinkrel, List<BpubXmlAttr>> pubCmLinkRelToXmlAttrMap = new HashMap<BpubCmRepLinkrel, List<BpubXmlAttr>>();
		HashMap<BpubContextMapping, ArrayList<BpubMappingDetail>> pubContextMappingToMapDetailsMap = new HashMap<BpubContextMapping, ArrayList<BpubMappingDetail>>();

		BpubContext pubContextObjForImport = new BpubContext();

		//retrieve the group object
		try {
			// Any failure, including a group with no group type, is reported as an invalid group
			// id.
			BpubContextGroup group = PubFacade.getInstance().getPubContextGroup((new Long(importParam.getGroupId())),bs);
			importParam.setPubContextGroupType(group.getGroupType().toString());
			pubContextObjForImport.setBpubContextGroup(group);

		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception("Invalid template group id: " + importParam.getGroupId()+ " Exception: " +  ex.getMessage());
		}

		//template name exists., rename to <name>_Imported_<timestamp>
		String name = importParam.getName();
		// A blank or missing name becomes "Import_Template_" plus the current milliseconds. An
		// existing name gets "_Imported_" plus milliseconds appended.
		if (name != null && !name.equals("")) {
			try {

				BpubContext tmpPubContext = PubFacade.getInstance().getPubContext(name,true, bs);
				if (tmpPubContext != null) {
					name = name + "_Imported_" + String.valueOf(System.currentTimeMillis());
				}
			} catch (Exception ex) {
				getLogger().fine(ex.getMessage());
				name = name + "_Imported_" + String.valueOf(System.currentTimeMillis());
			}

		} else {
			name = "Import_Template_" + String.valueOf(System.currentTimeMillis());
		}
		pubContextObjForImport.setName(name);

		pubContextObjForImport.setDescription(importParam.getDesc());

		//retrieve the column map header
		ArrayList<String> delimitedHeaderNameList = new ArrayList<String>();
		HashMap<String, Long> delimitedHeaderNameToPosMap = new HashMap<String, Long>();
		int pubImportStartRow = 0;
		CsvReader pubImportCsvReader = null;
		ArrayList<String> firstRowDataListForPubContextMapRepInfo = new ArrayList<String>();
		Workbook pubContextImportXslWorkbook = null;
		StringBuffer pubImportMappingStartRowStringBuf = new StringBuffer();
		// Only xls input is parsed, and the file type match ignores case.
		if ( importParam.getFileType() != null && importParam.getFileType().equalsIgnoreCase("xls")) {
			StringBuffer pubImportStartRowNumBuf = new StringBuffer();
			pubContextImportXslWorkbook = this.parseXlsImportFileHeaderForPubContextInputStream(uploadfile, importParam, delimitedHeaderNameList, delimitedHeaderNameToPosMap, pubImportStartRowNumBuf);
			// An empty buffer means the header parse found no map rep block, so there is no start
			// row to parse.
			if (pubImportStartRowNumBuf.length() == 0) {
				throw new Exception(envMgr.getMessageByLocale("layoutmgr.error.noPubContextMapRepFound", bs, "No pub context map rep info found"));
			}
			pubImportStartRow = Integer.parseInt(pubImportStartRowNumBuf.toString());
			// get pub context map rep info
			pubImportStartRow = this.doImportPubContextMapRepInfoFromXlsFile(pubContextImportXslWorkbook,
						pubImportStartRow, importParam, delimitedHeaderNameList,
						delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, pubImportMappingStartRowStringBuf,
						pubContextRepToLinkRelationsMap, pubCmLinkRelToXmlAttrMap,  bs);
			
		}

		// Any file type other than xls, including null, leaves this map empty and ends the import
		// here.
		if (pubContextRepToLinkRelationsMap.size() <= 0) {
			throw new Exception(envMgr.getMessageByLocale("layoutmgr.error.noPubContextMapRepFound", bs, "No pub context map rep info found"));
		}

		// A start row of -1 skips the mapping import. The mapping map then stays empty, and the
		// template is stored with no mapping details.
		if (pubImportStartRow != -1 && importParam.getFileType() != null && importParam.getFileType().equalsIgnoreCase("xls")) {
			pubContextMappingToMapDetailsMap = this.doImportPubContextMappingInfoFromXlsFile(pubContextImportXslWorkbook, 
						pubImportStartRow, importParam, delimitedHeaderNameList, delimitedHeaderNameToPosMap, 
						pubImportMappingStartRowStringBuf,
						bs);
			
		}
									
		this.closePubContexdtImportInputStream( pubImportCsvReader,
				pubContextImportXslWorkbook);
		
		//set BpubContext fields

		BmasterRepository rootRepo = null;
		if (firstRowDataListForPubContextMapRepInfo != null && firstRowDataListForPubContextMapRepInfo.size() > 0) {
			
			// Only the first key of the map rep map is read here. HashMap gives no order, so with
			// more than one map rep the root repository and the taxonomy profile come from
			// whichever key iterates first.
			BpubContextMapRep pubContextMapRep  = pubContextRepToLinkRelationsMap.keySet().iterator().next();
			rootRepo = pubContextMapRep.getBmasterRepository();
			//taxonomyCodeSetName
			String taxonomyCodeSetName  = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "taxonomyCodeSetName");
			// The taxonomy format attr is resolved only when a taxonomy code set name is given.
			if (taxonomyCodeSetName != null && !taxonomyCodeSetName.equals("")) {

				String taxonomyFmtAttrName = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo,"taxonomyFmtAttrName");
				pubContextObjForImport.setBformatAttr(null);
				if(taxonomyFmtAttrName != null && !taxonomyFmtAttrName.equals("")) {
					BformatAttr formatAttr = null;
					try {
						// A failed lookup or a null result aborts the import. A missing code set,
						// by contrast, is only logged.
						formatAttr = FmtAttrManager.getInstance().getFormatAttrObjByName(pubContextMapRep.getBmasterRepository().getBprofile().getProfileId(), taxonomyFmtAttrName);
					} catch (Exception ex) {
						getLogger().severe(ex.getMessage());
						getLogger().severe(ex);
						throw new Exception(envMgr.getMessageByLocale("layoutmgr.error.noFmtAttrForTaxonomyFmtAttr1", bs, "Error retrieving the format attr for the taxonomyFmtAttrName ") + taxonomyFmtAttrName+ envMgr.getMessageByLocale("layoutmgr.error.part2Profile", bs, " and profile ") + pubContextMapRep.getBmasterRepository().getBprofile().getName());
					}
					if (formatAttr == null) {
						getLogger().severe("No format attr found for the taxonomyFmtAttrName " + taxonomyFmtAttrName + " and profile " + pubContextMapRep.getBmasterRepository().getBprofile().getName());
						
						throw new Exception(envMgr.getMessageByLocale("layoutmgr.error.noFmtAttrFoundForTaxFmtAttrName1", bs, "No format attr found for the taxonomyFmtAttrName ") + taxonomyFmtAttrName+ envMgr.getMessageByLocale("layoutmgr.error.part2Profile", bs, " and profile ") + pubContextMapRep.getBmasterRepository().getBprofile().getName());
					}
					// A new object carrying only the id is set, not the one found.
					pubContextObjForImport.setBformatAttr(new BformatAttr());
					pubContextObjForImport.getBformatAttr().setFormatAttrId(formatAttr.getFormatAttrId());
				}

				
				pubContextObjForImport.setBcodeSetByTaxonomyCodeSetId(null);
				BcodeSet codeSet = null;
				
				// A failed code set lookup is not fatal. The context still gets a BcodeSet, but
				// its id is null.
				try {
					codeSet = ProfileFacade.getInstance().getCodeSet(taxonomyCodeSetName,bs);
				} catch (Exception ex) {
					codeSet = null;
					getLogger().severe(ex.getMessage());
					getLogger().severe(ex);
				}
				pubContextObjForImport.setBcodeSetByTaxonomyCodeSetId(new BcodeSet());
				pubContextObjForImport.getBcodeSetByTaxonomyCodeSetId().setCodeSetId(codeSet==null? null: codeSet.getCodeSetId());

			}
			
			String extendedCodeSetName  = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "extendedCodeSetName");
			if (extendedCodeSetName != null && !extendedCodeSetName.equals("")) {

				pubContextObjForImport.setBcodeSetByExtendedCodeSetId(null);
				BcodeSet codeSet = null;
				
				try {
					codeSet = ProfileFacade.getInstance().getCodeSet(extendedCodeSetName,bs);
				} catch (Exception ex) {
					codeSet = null;
					getLogger().severe(ex.getMessage());
					getLogger().severe(ex);
				}
				pubContextObjForImport.setBcodeSetByExtendedCodeSetId(new BcodeSet());
				pubContextObjForImport.getBcodeSetByExtendedCodeSetId().setCodeSetId(codeSet==null? null: codeSet.getCodeSetId());

			}
			
			//iconRepositoryName
			String iconRepositoryName  = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap, firstRowDataListForPubContextMapRepInfo, "iconRepositoryName");
			// A failed lookup is logged and leaves the icon repository null.
			if (iconRepositoryName != null && !iconRepositoryName.equals("")) {

				pubContextObjForImport.setBmasterRepository(null);
				BmasterRepository masterRepository = null;
				
				try {
					masterRepository = RepositoryFacade.getInstance().getMasterRepository(iconRepositoryName, bs);
				} catch (Exception ex) {
					masterRepository = null;
					getLogger().severe(ex.getMessage());
					getLogger().severe(ex);
				}
				pubContextObjForImport.setBmasterRepository(masterRepository);
			}
			
			//customCalloutClass
			String customCalloutClass = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap,
					firstRowDataListForPubContextMapRepInfo, "customCalloutClass");
			// These values are copied as read, so a blank cell clears the field.
			pubContextObjForImport.setCustomCalloutClass(customCalloutClass);
			
			//customCalloutConfigJsonStr
			String customCalloutConfigJsonStr = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap,
					firstRowDataListForPubContextMapRepInfo, "customCalloutConfigJsonStr");
			pubContextObjForImport.setCustomCalloutConfigJsonStr(customCalloutConfigJsonStr);
			
			//typeCode
			Long typeCodeLong = new Long(0);
			// A blank or unparseable type code falls back to 0. For example, "abc" gives 0, which
			// also enables the publish engine below.
			try {
				String typeCode = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap,
						firstRowDataListForPubContextMapRepInfo, "pubTypeCode");
				if (typeCode == null || typeCode.equals("")) {
					typeCode = String.valueOf(0);
				}
				 typeCodeLong  = new Long(typeCode);
			} catch (Exception ex) {
				getLogger().severe(ex);
				typeCodeLong = new Long(0);
			}
			pubContextObjForImport.setTypeCode(typeCodeLong);
				
			//taxonomyLocationInd,  aliasFormatInd,
			Long taxonomyLocationInd = null;
			// Unlike the type code, a blank or unparseable indicator becomes null, not 0.
			try {
				String taxonomyLocationIndStr = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap,
						firstRowDataListForPubContextMapRepInfo, "taxonomyLocationInd");
				if (taxonomyLocationIndStr != null && !taxonomyLocationIndStr.equals("")) {
					taxonomyLocationInd  = new Long(taxonomyLocationIndStr);
				}
			} catch (Exception ex) {
				getLogger().severe(ex);
				taxonomyLocationInd = null;
			}
			pubContextObjForImport.setTaxonomyLocationInd(taxonomyLocationInd);
				
			Long aliasFormatInd = null;
			try {
				String aliasFormatIndStr = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap,
						firstRowDataListForPubContextMapRepInfo, "aliasFormatInd");
				if (aliasFormatIndStr != null && !aliasFormatIndStr.equals("")) {
					aliasFormatInd = new Long(aliasFormatIndStr);
				}
			} catch (Exception ex) {
				getLogger().severe(ex);
				aliasFormatInd = null;
			}
			pubContextObjForImport.setAliasFormatInd(aliasFormatInd);
			//delimiter,
			String delimiter = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap,
					firstRowDataListForPubContextMapRepInfo, "delimiter");
			pubContextObjForImport.setDelimiter(delimiter);
			
			//qualifier, 
			String qualifier = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap,
					firstRowDataListForPubContextMapRepInfo, "qualifier");
			pubContextObjForImport.setQualifier(qualifier);
			
			//validationLevelInd, 
			Long validationLevelInd = null;
			try {
				String validationLevelIndStr = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap,
						firstRowDataListForPubContextMapRepInfo, "validationLevelInd");
				if (validationLevelIndStr != null && !validationLevelIndStr.equals("")) {
					validationLevelInd = new Long(validationLevelIndStr);
				}
			} catch (Exception ex) {
				getLogger().severe(ex);
				validationLevelInd = null;
			}
			pubContextObjForImport.setValidationLevelInd(validationLevelInd);
			
			//previewStyleMapName
			try {
				pubContextObjForImport.setBstyleMap(null);
				String previewStyleMapName = this.getImportPubContextFieldVal( delimitedHeaderNameToPosMap,
						firstRowDataListForPubContextMapRepInfo, "previewStyleMapName");
				if (previewStyleMapName != null && !previewStyleMapName.equals("")) {
					
					BstyleMap previewStyleMap = PubFacade.getInstance().getStyleMap(previewStyleMapName, bs);
					if (previewStyleMap != null) {
						pubContextObjForImport.setBstyleMap(previewStyleMap);
					}
				}
			} catch (Exception ex) {
				getLogger().severe(ex);
				
				throw new Exception("Exception: " + ex.getMessage());
			}

		}
		
		
		try {

			CatalogPublishEngine pubEngine = null;
			// The publish engine is built only when the type code is null or 0, or the group type
			// is 2. Only the first map rep from the key set gets its link relations attached
			// before the engine is created; without an engine, element formulas are stored as
			// read.
			if (pubContextObjForImport.getTypeCode() == null || pubContextObjForImport.getTypeCode().intValue() == 0 ||
				2 == pubContextObjForImport.getBpubContextGroup().getGroupType().intValue())
			{
				pubContextObjForImport.setBpubContextMapReps(pubContextRepToLinkRelationsMap.keySet());
				if (pubContextRepToLinkRelationsMap.size() > 0) {
					BpubContextMapRep pubContextMapRep  = (BpubContextMapRep) pubContextObjForImport.getBpubContextMapReps().iterator().next();
					ArrayList<BpubCmRepLinkrel> linkrelList = pubContextRepToLinkRelationsMap.get(pubContextMapRep);
					pubContextMapRep.setBpubCmRepLinkrels(new HashSet<BpubCmRepLinkrel>(linkrelList));
					pubEngine = new CatalogPublishEngine(pubContextObjForImport, bs);
				}				
			}
			
			//resolve the element formulas and add empty details for design elements without a mapping
			Iterator<BpubContextMapping> pubContextMappingiterator = pubContextMappingToMapDetailsMap.keySet().iterator();
			while (pubContextMappingiterator.hasNext()) {
				BpubContextMapping pubContextMapping = pubContextMappingiterator.next();
				ArrayList<BpubMappingDetail> mappingDetailList = pubContextMappingToMapDetailsMap.get(pubContextMapping);
				// Mappings with no detail list are skipped. No blank details are added for them.
				if (mappingDetailList == null) {
					continue;
				}
				
				//design ele map
				HashMap<Long, BdesignElement> designElementMap = new HashMap<Long, BdesignElement>();
				if (pubContextMapping.getBstyleMap() != null
						&& pubContextMapping.getBstyleMap().getBdesignElements() != null) {

					BdesignElement deObj = null;
					Iterator<BdesignElement> iterator = pubContextMapping.getBstyleMap().getBdesignElements().iterator();
					while (iterator.hasNext()) {
						deObj = iterator.next();
						designElementMap.put(deObj.getDesignElementId(), deObj);
					}
				}				
				
				Iterator<BpubMappingDetail> iter = mappingDetailList.iterator();
				while (iter.hasNext()) {
					BpubMappingDetail pubMappingDetail = iter.next();
					pubMappingDetail.getElementFormula();
					String formula = pubMappingDetail.getElementFormula();
					
					if (pubEngine != null) {
						formula = pubEngine.getFnameFormula(pubMappingDetail.getElementFormula());
					}

					pubMappingDetail.setElementFormula(formula);
				
					// Each design element that already has a detail is removed from the map.
					// Whatever is left has no mapping in the file.
					designElementMap.remove(pubMappingDetail.getBdesignElement().getDesignElementId());
				}
				
				// Each unmapped design element gets a blank detail with empty strings, a null SQL
				// formula and indicators, and its own sequence number. The detail is added to the
				// list held in the map, so it is stored too.
				if (designElementMap.size() > 0) {
					String sqlFormula = null;
					Long formulaInd = null;
					Long dataReqInd = null;
					BdesignElement deObj = null;
					
					Iterator<BdesignElement> iterator = designElementMap.values().iterator();
					while (iterator.hasNext()) {
						deObj = iterator.next();
						
						BpubMappingDetail pmd = new BpubMappingDetail(deObj, pubContextMapping, "", "",
								null, sqlFormula, formulaInd, dataReqInd, deObj.getElementSeqNum());
						mappingDetailList.add(pmd);
					}
				
					
				}
			}

			PubFacade.getInstance().storePubContext(pubContextObjForImport, 
					pubContextRepToLinkRelationsMap, pubCmLinkRelToXmlAttrMap, pubContextMappingToMapDetailsMap,  
					true, bs);
			
			// The repository id is set only when the first data row was present, since rootRepo is
			// taken from that block.
			ExportTemplateDTO exportTemplateDTO = ObjCopyUtil.copyObj(pubContextObjForImport);
			if (rootRepo != null) {
				exportTemplateDTO.setRepositoryId(rootRepo.getRepositoryId());
			}
						
			return exportTemplateDTO;
			
		} catch (Exception ex) {

			// The same exception is rethrown after printing, so callers see the original type and
			// message.
			ex.printStackTrace();
			
			throw ex;
			
		}
		
		

	}


}
