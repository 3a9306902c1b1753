package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.FileMappingDTO;
import com.mitevan.epim.restservice.model.ItemImportMappingParamDTO;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BimportConfigLink;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CustomReadXlsxFileHeaderRow;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.ImportCfgDelegate;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.TemplateCustomImportCfgObj;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

public class ItemUtil extends BaseUtil {
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();

	private AdminFacade af_ = AdminFacade.getInstance();

	private ImportConfigFacade icf_ = ImportConfigFacade.getInstance();

	/**
     * Builds the source file column mappings for an import config.
     * @param itemImportMappingParam
	 * @return ArrayList<FileMappingDTO> list of column mappings, or null for a non-file DSN
     */
	private ArrayList<FileMappingDTO> getImportMappingForImportConfig(
			ItemImportMappingParamDTO itemImportMappingParam, BrmtDsn rmtDsn, Bsession bs) throws Exception {
		BimportConfig importConfig = null;
		if (itemImportMappingParam.getTypeCode() == null) {
			itemImportMappingParam.setTypeCode(0L);
		}
		if (itemImportMappingParam.getTypeCode().intValue() == 0) {
			importConfig = icf_.getImportConfigWithRootRepoDetail(itemImportMappingParam.getImportConfigId(), bs);
		} else if (itemImportMappingParam.getTypeCode().intValue() == 200) {
			StringBuffer errBuf = new StringBuffer();
			boolean saveToServerFlag = false;
			try {
				importConfig = EPIMUtility
						.convertExchangeImportCfg(itemImportMappingParam.getImportConfigId().toString(),errBuf,saveToServerFlag,bs);
			} catch (Exception ex) {
				ex.printStackTrace();
			    getLogger().severe(ex);
				getLogger().severe(
					envMgr.getMessageByLocale("ssb.repository.invalid.exchangePubContext",bs) + 
					" exchangePubContextId: " + itemImportMappingParam.getImportConfigId().toString() +
					" errors: " + errBuf.toString() + "  exception: " + ex.getMessage());	
				throw new InvalidParamException(
					envMgr.getMessageByLocale("ssb.repository.invalid.exchangePubContext",bs) + 
					" exchangePubContextId: " + itemImportMappingParam.getImportConfigId().toString() +
					" errors: " + errBuf.toString() + "  exception: " + ex.getMessage());	
			}
			if (importConfig == null) {
				getLogger().severe(
						envMgr.getMessageByLocale("ssb.repository.invalid.exchangePubContext",bs) + 
						" exchangePubContextId: " + itemImportMappingParam.getImportConfigId().toString() +
						" errors: " + errBuf.toString());	
	 			throw new InvalidParamException(
						envMgr.getMessageByLocale("ssb.repository.invalid.exchangePubContext",bs) + 
						" exchangePubContextId: " + itemImportMappingParam.getImportConfigId().toString() +
						" errors: " + errBuf.toString());	
			}
		}else {
			throw new InvalidParamException("Invalid typeCode " + itemImportMappingParam.getTypeCode());
		}
		
		// now find the root repository of the import config.
		BimportConfigDetail importConfigDetail = (BimportConfigDetail)importConfig.getBimportConfigDetails().iterator().next();
		MasterRepositoryObject masterRepositoryObj = rf_.getMasterRepository(importConfigDetail.getBmasterRepository().getRepositoryId(), bs );
		
		if (masterRepositoryObj == null){
			throw new ObjNotFoundException("Repository",importConfigDetail.getBmasterRepository().getRepositoryId(),
					rmtDsn != null ? "DSN " + rmtDsn.getRmtDsnId() : "ItemImportMappingParamDTO") ;
		}
		
		Blanguage langObj = null;
		if (itemImportMappingParam.getLanguageId() != null) {
			langObj = af_.getLanguage(itemImportMappingParam.getLanguageId(), bs);
		}else {
			langObj = envMgr.getDefLanguageObj();
		}

	    if (langObj == null) {
	    		throw new ObjNotFoundException("Language",itemImportMappingParam.getLanguageId(), "ItemImportMappingParamDTO") ; 
	    }
			 
		String fileName = null;
		boolean loadFromJDBC = false;
		if (rmtDsn != null) {
			if ("File".equalsIgnoreCase(rmtDsn.getDsnTypeCode())) {
				fileName = rmtDsn.getFileName();
			}else {
				loadFromJDBC = true;
			}
		}else { 
			fileName = itemImportMappingParam.getSourceFileName();
		}
		// non-file DSNs have no file to map
		if (loadFromJDBC) {
			return null;
		}else {
		
			if (fileName == null || fileName.length() == 0) {
	    			String msg = envMgr.getMessageByLocale("setup.import.error.file.not.exist",bs,"file {0} does not exist or is a empty file");
	    			throw new InvalidParamException(msg) ;
			}

			String fillFileName = null;	
			if (rmtDsn != null) {
				String outputPath = envMgr.getConfig("dsn.file.base.directory.upload");
				if (outputPath == null || outputPath.length() == 0) {
					outputPath = "";
				}
				fillFileName = outputPath + "/" + fileName;		
			}else{
				fillFileName = itemImportMappingParam.getSourceFileName();
			}
			
			Long headerRowNum = null;
			if (itemImportMappingParam.getHeaderRowNum() != null){
				headerRowNum = itemImportMappingParam.getHeaderRowNum();
			}else{
				headerRowNum =  new Long(1L);
			}
			if (itemImportMappingParam.getFileType() == null || 
					itemImportMappingParam.getFileType().trim().length() == 0) {
				if (fillFileName.endsWith(".xls")) {
					itemImportMappingParam.setFileType("EXCEL");		
				}else if (fillFileName.endsWith(".xlsx")) {
					itemImportMappingParam.setFileType("EXCEL2007");
				}else if (fillFileName.endsWith(".csv")) {
					itemImportMappingParam.setFileType("Delimited");
				}else if (fillFileName.endsWith(".xml")) {
					itemImportMappingParam.setFileType("XML");
				}else if (fillFileName.endsWith(".zip")) {
					itemImportMappingParam.setFileType("Zip");
				}
			}
			if (itemImportMappingParam.getTypeCode().intValue() == 200) {
				if (!("Zip".equalsIgnoreCase(itemImportMappingParam.getFileType()))) {
					throw new InvalidParamException("Exchange tempplate only support zip files");
				}
			}
			
    			HashMap<String, String> duplicatedColNameMap = new HashMap<String, String>();

			HashMap<String, Long> fileColNameToPosMap = new HashMap<String, Long>();
	    		ArrayList<String> fileColNameList = new ArrayList<String>();
			OrderedHashMap<String, String>  mappedColumnName = new OrderedHashMap<String, String>();
					// populate the column position map based on column position
	    		// in the source file.
			if(("EXCEL").equals(itemImportMappingParam.getFileType())) {
	    			File fileLoad = new File(fillFileName);

	    			Workbook w = Workbook.getWorkbook(fileLoad);
	    			Sheet s = w.getSheet(0);
				Cell[] record = null;
				boolean foundheaderrow = false;
				HashMap<String, String> colNameTocolNameMap = new HashMap<String,String>();
				for (int row = 0; row < s.getRows(); row++) {
					record = s.getRow(row);	
					if (record != null) {
						for (int col = 0; col < record.length; col++) {
							String val = (String) record[col].getContents();	
							
							// generic column names if headerRowNum is null or 0
							if (row == 0 && (headerRowNum == null || headerRowNum.longValue() == 0L)) {
								fileColNameToPosMap.put("Column " + (col +1), new Long(col+1));
								fileColNameList.add("Column " + (col + 1));
								foundheaderrow = true;
							}else if (headerRowNum != null && (headerRowNum.intValue() - 1 )==row) {
								foundheaderrow = true;
								if (val != null && val.length() > 0) {
                                       if (colNameTocolNameMap.get(val) != null) {
                                                 colNameTocolNameMap.put(val,val);
                                                 duplicatedColNameMap.put(val,val);
                                        }else{
								          colNameTocolNameMap.put(val,val);
							        }
									fileColNameToPosMap.put(val, new Long(col + 1));
									fileColNameList.add(val);
								}else{
									fileColNameToPosMap.put("Column " + (col +1), new Long(col+1));
									fileColNameList.add("Column " + (col + 1));
								}
							}
						}
					}
					if (foundheaderrow) {
						break;
					}
				}
				w.close();
			}else if(("EXCEL2007").equals((itemImportMappingParam.getFileType()))){
				File fileLoad = new File(fillFileName);
				fileName = fileLoad.getAbsolutePath();
			
				CustomReadXlsxFileHeaderRow customReadXlsxFileHeaderRow = new CustomReadXlsxFileHeaderRow();	
				customReadXlsxFileHeaderRow.getHeaderRowList(fileName, headerRowNum == null?0L:headerRowNum.longValue(), fileColNameList, fileColNameToPosMap);	
		    		
		    }else if (("Delimited").equals(itemImportMappingParam.getFileType())){
					if (headerRowNum != null && headerRowNum.longValue() != 1) {
						throw new InvalidParamException("Header row number has to be 1 for csv files");
					}
					String userSpecifiedEncoding = "DEFAULT";
					if (itemImportMappingParam.getFileEncoding() != null && !itemImportMappingParam.getFileEncoding().equals("")) {
						userSpecifiedEncoding = itemImportMappingParam.getFileEncoding();
					}

					File fileLoad = new File(fillFileName);
					BufferedReader bufferedReader = new BufferedReader ( FileUtility.fileToReader (fileLoad, userSpecifiedEncoding ));
					String escapeTextQualifier = itemImportMappingParam.getTextQualifier();
					String sInputLine = getFileLine (bufferedReader, "");
					int row = 1;
					if (itemImportMappingParam.getHeaderRowNum() != null &&  itemImportMappingParam.getHeaderRowNum().longValue() >= 1) {
						int headerRow = itemImportMappingParam.getHeaderRowNum().intValue();
						for (; sInputLine != null && row < headerRow; row++){
							sInputLine = getFileLine(bufferedReader, "");
						}
					}
					if (itemImportMappingParam.getFieldDelimiter() != null && itemImportMappingParam.getFieldDelimiter().equalsIgnoreCase("other")) {
						processDelimitedHeaderLine(sInputLine, itemImportMappingParam.getFieldDelimiterType(), escapeTextQualifier, fileColNameToPosMap, fileColNameList, duplicatedColNameMap);
					}else{
						processDelimitedHeaderLine(sInputLine, itemImportMappingParam.getFieldDelimiter(), escapeTextQualifier, fileColNameToPosMap, fileColNameList, duplicatedColNameMap);
					}
					bufferedReader.close();
			}
			
			// if duplicated Column name found
			if (duplicatedColNameMap.size() > 0) {
				StringBuffer errMsgBuf = new StringBuffer();
				  if (duplicatedColNameMap.size() == 1){
					  errMsgBuf.append("The import file is invalid because the following column name has duplicate: <br/> ");
				  }else {
					  errMsgBuf.append("The import file is invalid because the following column names have duplicate: <br/> ");
				  }
	              Iterator<String> iterator = duplicatedColNameMap.keySet().iterator();
	              String name = "";
				while (iterator.hasNext()) {
				 		name = (String) iterator.next();
					errMsgBuf.append(name);
					errMsgBuf.append(", ");
	
				}
				throw new InvalidParamException(errMsgBuf.toString());
			}
	
			TemplateCustomImportCfgObj templateCustomImportCfgObj = 
					new TemplateCustomImportCfgObj(importConfig,bs);
	
			templateCustomImportCfgObj.setLanguageId(langObj.getLanguageId().toString());
	
			templateCustomImportCfgObj.importColumns(fileColNameToPosMap,false,ImportCfgDelegate.IMPORT_SYNC_IN_FORM_CODE,getLanguageListForLoginUser(bs));
	
			// column mapping list
			ArrayList<FileMappingDTO> customFileLayoutMappingList = new ArrayList<FileMappingDTO>();

			// sorted import config columns
			ArrayList<BimportConfigColumn> objList = (ArrayList<BimportConfigColumn>)templateCustomImportCfgObj.refreshSortedColumnObjList(null);
			
			for (BimportConfigColumn icColumn : objList) {
				FileMappingDTO mapping = new FileMappingDTO();
				mapping.setSourceColName(icColumn.getSourceColumnName());
				mapping.setColPosition(icColumn.getColumnPosition());
				mapping.setLanguageExt(icColumn.getLanguageExt());
				// link of a non-start repository detail
				if (icColumn.getBimportConfigDetail().getStartRepositoryInd() == null 
						|| icColumn.getBimportConfigDetail().getStartRepositoryInd() <= 0L) {
					if (icColumn.getBimportConfigDetail().getBimportConfigLinks() != null
							&& icColumn.getBimportConfigDetail().getBimportConfigLinks().size() > 0) {
						BimportConfigLink icLink = (BimportConfigLink)
							icColumn.getBimportConfigDetail().getBimportConfigLinks().iterator().next();
						if (icLink != null) {
							mapping.setLinkId(icLink.getBlinkRelationship().getLinkRelationshipId());
						}
					}
				}
				BmasterRepository repo = icColumn.getBimportConfigDetail().getBmasterRepository();
				mapping.setTargetRepoId(repo.getRepositoryId());
				if (icColumn.getBformatAttr() != null) {
					mapping.setAttributeId(icColumn.getBformatAttr().getFormatAttrId());
				}else if (icColumn.getItemStateColumnId() != null) {
					// item state column id is used as the attribute id
					mapping.setAttributeId(icColumn.getItemStateColumnId());
				}
				
				if (icColumn.getAlternatePkeyInd() != null && icColumn.getAlternatePkeyInd() > 0L) {
					mapping.setPkeyInd(icColumn.getAlternatePkeyInd());
				}
				mapping.setDefaultValue(icColumn.getDefaultValue());
				
				if (icColumn.getOverrideOptionInd() != null && icColumn.getOverrideOptionInd() > 0L) {
					mapping.setOverrideOptionInd(true);
				}
	
				customFileLayoutMappingList.add(mapping);
			}
			return customFileLayoutMappingList;
			
		}
	}

	
}
