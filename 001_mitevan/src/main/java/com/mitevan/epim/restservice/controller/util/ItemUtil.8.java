package com.mitevan.epim.restservice.controller.util;

import com.csvreader.CsvReader;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.restservice.model.FileMappingDTO;
import com.mitevan.epim.restservice.model.ItemImportMappingParamDTO;
import com.mitevan.epim.restservice.model.ItemImportParamDTO;
import com.mitevan.epim.shared.facade.DsnFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CustomReadXlsxFileHeaderRow;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jxl.Cell;
import jxl.Sheet;
import jxl.SheetSettings;
import jxl.Workbook;

/**
 * Helpers for item import that read the header of an uploaded DSN file and build or store the
 * column-to-attribute mapping for it.
 */
public class ItemUtil extends BaseUtil {

	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	
	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private DsnFacade df_ = DsnFacade.getInstance();
	private final static SimpleDateFormat fileNameDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS"); 

	private static String FILE_UPLOAD_DIR_PREFIX = "dsn_";


	/**
	 * Builds one mapping entry per source column, in file order. A column gets the id of the
	 * repository attribute with the exact same name, or a null attribute id when none matches.
	 * Column positions are 1-based.
	 */
	private ArrayList<FileMappingDTO> getImportMappingForImport(ItemImportMappingParamDTO itemImportMappingParam, BrmtDsn rmtDsn, Bsession bs) throws Exception {

		MasterRepositoryObject masterRepositoryObj = rf_.getMasterRepository(rmtDsn.getBmasterRepository().getRepositoryId(), bs);

		if (masterRepositoryObj == null)
			throw new ObjNotFoundException("Repository", rmtDsn.getBmasterRepository().getRepositoryId(), "DSN " + rmtDsn.getRmtDsnId());

		String fileName = rmtDsn.getFileName();
        if (fileName == null || fileName.length() == 0) {
        	String msg = envMgr.getMessageByLocale("setup.import.error.file.not.exist", bs, "file {0} does not exist or is a empty file");
        	throw new InvalidParamException(msg);
        }

        // With no upload base directory configured, the path falls back to the relative directory
        // "dsn_" plus the DSN id.
        String fileSaveDir = FILE_UPLOAD_DIR_PREFIX + rmtDsn.getRmtDsnId();
		String outputPath = envMgr.getConfig("dsn.file.base.directory.upload");

		if (outputPath == null || outputPath.length() == 0) {
			outputPath = fileSaveDir;
		}

        String fillFileName = outputPath + "/" + fileName;

        // A header row number that is not given means row 1.
        Long headerRowNum = null;
        if (itemImportMappingParam.getHeaderRowNum() != null) {
        	headerRowNum = itemImportMappingParam.getHeaderRowNum();
        } else {
        	headerRowNum = new Long(1L);
        }

        // derive the file type from the extension when none was given
        if (itemImportMappingParam.getFileType() == null
        		|| itemImportMappingParam.getFileType().trim().length() == 0) {
            // The extension match is case-sensitive. A name that matches none of these leaves the
            // type empty, and the file type check below then rejects it.
            if(fillFileName.endsWith(".xls")){
            	itemImportMappingParam.setFileType("EXCEL");
            }else if(fillFileName.endsWith(".xlsx")) {
            	itemImportMappingParam.setFileType("EXCEL2007");
            }else if(fillFileName.endsWith(".csv")){
            	itemImportMappingParam.setFileType("Delimited");
            }
        }

        OrderedHashMap<String, Long> columnNameMap = new OrderedHashMap<String, Long>();
    	if("EXCEL".equals(itemImportMappingParam.getFileType())){
    		File fileLoad = new File(fillFileName);
    		
    		// Opens the legacy .xls format. Reading starts from the first sheet that is not
    		// hidden.
    		Workbook w = Workbook.getWorkbook(fileLoad);
    		
    		// use the first sheet that is not hidden
    		int sheetIndex = 0;
    		Sheet s = w.getSheet(sheetIndex);
    		SheetSettings settings = s.getSettings();
    		while (settings.isHidden()) {
    			sheetIndex++;
    			s = w.getSheet(sheetIndex);
    			settings = s.getSettings();
    		}

    		Cell[] record = null;
    		boolean foundheaderrow = false;
    		// Stops at the first row that yields a header. If the header row lies beyond the last
    		// row, the map stays empty.
    		for (int row = 0; row < s.getRows(); row++) {
    			record = s.getRow(row);
    			if (record != null) {
    				for (int col = 0; col < record.length; col++) {
    					String val = record[col].getContents();
    					// A header row number of 0 means the file has no header. Columns are then
    					// named "Column 1", "Column 2", ..., counted from the cells of the first
    					// row.
    					if (row == 0 && (headerRowNum == null
    							|| headerRowNum.longValue() == 0)){ //if there's no header row, then create an empty header
    						columnNameMap.put("Column " + (col + 1),
    								new Long(col + 1));
    						foundheaderrow= true;
    					} else {
    						// The header row number is 1-based, so header row 3 is sheet row index
    						// 2. A blank header cell is named "Column n" after its position.
    						if (headerRowNum != null && headerRowNum.intValue() - 1  == row){
    							foundheaderrow = true;
    							if (val != null && val.length() > 0 ) {
    								columnNameMap.put(val, new Long(col + 1));
    							} else {
    								columnNameMap.put("Column " + (col + 1),
        									new Long(col + 1));
    							}
    						}
    					}
    				}
    			}
    			if (foundheaderrow)break;
    		}
    		w.close();
        } else if ("EXCEL2007".equals(itemImportMappingParam.getFileType())) {
        	File fileLoad = new File(fillFileName);
    		fileName = fileLoad.getAbsolutePath();
			// For .xlsx files, 0 or a negative header row is read as row 1. Unlike .xls, this
			// format has no "no header" case here.
			int headerRow = 1;
			if (headerRowNum != null) {
				headerRow = headerRowNum.intValue();
			}

			if (headerRow <= 0) {
				headerRow = 1;
			}

			ArrayList<String> headerRowNameList = new ArrayList<String>();
			CustomReadXlsxFileHeaderRow customReadXlsxFileHeaderRow = new CustomReadXlsxFileHeaderRow();
			customReadXlsxFileHeaderRow.getHeaderRowList(fileName, headerRow, headerRowNameList, columnNameMap);
        } else if ("Delimited".equals(itemImportMappingParam.getFileType())) {
        	// CSV headers are always taken from the first line, so any other row number is
        	// rejected.
        	if (headerRowNum != null && headerRowNum.longValue() != 1L) {
        		throw new InvalidParamException("Header row number has to be 1 for csv files");
        	}
        	
        	Charset charset = null;
    		try{
    		  // The file encoding comes from the "default.encoding" setting, with US-ASCII when it
    		  // is not set.
    		  charset = Charset.forName(EnvironmentManager.getInstance().getConfig("default.encoding","US-ASCII"));
    		} catch (UnsupportedCharsetException e) {
    			throw e;
    		}

        	InputStream inStream = null;
        	try {
        		try{

        			inStream = new FileInputStream(fillFileName);
        		} catch (Exception e) {
        			throw new Exception("Error opening file in DSN: " + fillFileName);
        		}

                String delimiter = itemImportMappingParam.getFieldDelimiter();
                // The delimiter must be a single character. When it is null or empty, a comma is
                // used.
                if (delimiter != null && delimiter.length() > 1) {
                	String msg = envMgr.getMessageByLocale("setup.import.error.field.delimiter.one.char", bs, "Field delimiter can not be more than one character.");
                	throw new InvalidParamException(msg);
                }

                char delim = ',';

                if (delimiter != null && delimiter.length() > 0) {
                	delim = delimiter.charAt(0);
                }
            	// Column numbers follow the header order. For example, headers "a,b" give a=1 and
            	// b=2.
            	CsvReader csvReader = new CsvReader(inStream, delim, charset);
            	csvReader.readHeaders();
            	String[] inputHeaders = csvReader.getHeaders();

            	for(int i = 0; i < inputHeaders.length; i++){
            		String inputData = inputHeaders[i];
            		columnNameMap.put(inputData, new Long(i + 1));
            	}
            	csvReader.close();

        	} catch (Exception e) {
        		throw e;
        	} finally {

        		// The stream is closed here whether or not reading the headers fails.
        		if (inStream != null)
        			inStream.close();
        	}

	    } else {
	    	throw new InvalidParamException("Invalid file type: " + itemImportMappingParam.getFileType());
	    }

    	ArrayList<FileMappingDTO> customFileLayoutMappingList = new ArrayList<FileMappingDTO>();

    	HashMap<String, BrepositoryFmtAttrMapping> rfaMap = new HashMap<String, BrepositoryFmtAttrMapping>();

		// Attributes are keyed by name. If two mappings share a name, the later one replaces the
		// earlier one.
		List<BrepositoryFmtAttrMapping> repositoryFmtAttrMappingList =
				getRepoFmtAttrMappingListFilteredByAttrSecurityMap(masterRepositoryObj,
				itemImportMappingParam.isCreateSavedSetOnlyInd(), bs);

		Iterator<BrepositoryFmtAttrMapping> faItr = repositoryFmtAttrMappingList.iterator();
		while (faItr.hasNext()) {
			BrepositoryFmtAttrMapping brfam = faItr.next();
			BformatAttr bfa = brfam.getBformatAttr();
			rfaMap.put(bfa.getName(), brfam);
		}

        Iterator<String> mapItr = columnNameMap.getKeyList().iterator();

    	// match each source column to an attribute of the same name
    	while (mapItr.hasNext()) {
        	String colName = mapItr.next();
        	Long colNum = columnNameMap.get(colName);

        	BrepositoryFmtAttrMapping rfa = rfaMap.get(colName);
        	FileMappingDTO fileMapping = new FileMappingDTO();
        	fileMapping.setSourceColName(colName);

        	if (rfa != null) {
    			fileMapping.setAttributeId(rfa.getBformatAttr().getFormatAttrId());
    			fileMapping.setColPosition(colNum);

        	} else {
	    		fileMapping.setAttributeId(null);
    			fileMapping.setColPosition(colNum);
        	}

        	customFileLayoutMappingList.add(fileMapping);
    	}

    	return customFileLayoutMappingList;
	}

    /**
     * Checks the import parameters, fills a new file definition and stores it together with the
     * file layout mapping. Any parameter that fails a check throws an InvalidParamException.
     */
    private BfileDefinition saveFileDefinition(ItemImportParamDTO itemImportParam, MasterRepositoryObject repository, BrmtDsn rmtDsn, Bsession bs) throws Exception {

		BfileDefinition fileDefinition = new BfileDefinition();

		if (itemImportParam == null)
			throw new ObjRequiredException("Item import parameter");

		MasterRepositoryObject masterRepositoryObj = rf_.getMasterRepository(rmtDsn.getBmasterRepository().getMasterRepositoryId(), bs);

		if (masterRepositoryObj == null)
			throw new ObjNotFoundException("Repository", rmtDsn.getBmasterRepository().getMasterRepositoryId(), "remove DSN " + rmtDsn.getRmtDsnId());

		if (itemImportParam.getFileMappingList() == null
				|| itemImportParam.getFileMappingList().length == 0) {
			throw new InvalidParamException("At least one attribute has to be mapped for import.");
		}

		// temporary negative id for a new file definition
		fileDefinition.setFileDefinitionId(new Long(-System.currentTimeMillis()));
		// When the mapping is to be saved, the definition is kept after sync (0). Otherwise it is
		// flagged for deletion after sync (1).
		if (itemImportParam.isSaveMappingInd()) {
			fileDefinition.setDeleteAfterSyncInd(new Long(0L));
		} else {
			fileDefinition.setDeleteAfterSyncInd(new Long(1L));
		}

        String fileName = rmtDsn.getFileName();
        if (fileName == null || fileName.length() == 0) {
        	String msg = envMgr.getMessageByLocale("setup.import.error.file.not.exist", bs, "file {0} does not exist or is a empty file");
        	throw new InvalidParamException(msg);
        }

       // .xml and .zip are rejected without regard to case. The type detection below is
       // case-sensitive, and any type other than the two Excel ones is stored as Delimited.
       if (fileName.toLowerCase().endsWith(".xml")  || fileName.toLowerCase().endsWith(".zip")) {
        	String msg = MessageHelper.formatMessage(envMgr.getMessageByLocale("setup.import.error.incorrect.file.type", bs, "File {0} has incorrect extension."), fileName);
        	throw new InvalidParamException(msg);
        }

        if (itemImportParam.getFileDefinitionName() != null && itemImportParam.getFileDefinitionName().length() != 0) {
        	fileDefinition.setName(itemImportParam.getFileDefinitionName());
        } else {
        	// Without a given name, the definition is named "FileDef_" plus a 17-digit timestamp
        	// down to milliseconds.
        	fileDefinition.setName("FileDef_" + fileNameDateFormat.format(new Date()));
        }

        if (itemImportParam.getFileType() == null
        		|| itemImportParam.getFileType().trim().length() == 0) {
            if(rmtDsn.getFileName().endsWith(".xls")){
            	itemImportParam.setFileType("EXCEL");
            }
            else if(rmtDsn.getFileName().endsWith(".xlsx")) {
            	itemImportParam.setFileType("EXCEL2007");
            }else if(rmtDsn.getFileName().endsWith(".csv")){
            	itemImportParam.setFileType("Delimited");
            }
        }
        if("EXCEL".equals(itemImportParam.getFileType())){
        	fileDefinition.setFormatTypeCode("EXCEL");
        }else if("EXCEL2007".equals(itemImportParam.getFileType())){
        	fileDefinition.setFormatTypeCode("EXCEL2007");
        }else{
        	fileDefinition.setFormatTypeCode("Delimited");
        }
        int headerRowNum = 0;
        int startLineNum = 0;
        int stopLineNum = 0;
        // A null or 0 header row stores no header row. headerRowNum then stays 0, so any start
        // line of 1 or more passes the check below.
        if (itemImportParam.getHeaderRowNum() != null && itemImportParam.getHeaderRowNum().intValue() != 0) {
        	if ("Delimited".equalsIgnoreCase(fileDefinition.getFormatTypeCode()) &&
        			itemImportParam.getHeaderRowNum().longValue() != 1L) {
        		throw new InvalidParamException("Header row number has to be 1 for csv files");
        	}
			fileDefinition.setFirstRowHeaderInd(itemImportParam.getHeaderRowNum());
			headerRowNum = itemImportParam.getHeaderRowNum().intValue();
		} else {
			fileDefinition.setFirstRowHeaderInd(null);
		}

        String startLineType = itemImportParam.getStartLineType();
        String stopLineType = itemImportParam.getStopLineType();

        // The start type is compared without regard to case, while the stop types "Text" and
        // "Number" below are case-sensitive. A text marker and a row number are never stored
        // together. A missing text is stored as an empty marker.
        if ("Text".equalsIgnoreCase(startLineType)) {
        	if (itemImportParam.getStartLineText() != null) {
        		fileDefinition.setBeginRowMarker(itemImportParam.getStartLineText());
        	} else {
        		fileDefinition.setBeginRowMarker("");
        	}
			fileDefinition.setStartRow(null);
        } else {
			if (itemImportParam.getStartLineNum() != null) {
				fileDefinition.setStartRow(itemImportParam.getStartLineNum());
				startLineNum = itemImportParam.getStartLineNum().intValue();
				if (startLineNum <= 0) {
					String msg = envMgr.getMessageByLocale("setup.import.error.start.line.less.than.one", bs, "Start line number has to be greater than or equal to 1");
					throw new InvalidParamException(msg);
				}
				// The start line must come after the header. For example, with header row 1 the
				// start line must be at least 2.
				if (headerRowNum >= startLineNum) {
					String msg = envMgr.getMessageByLocale("setup.import.error.start.line.num.small", bs, "Start line number has to be greater than header line number");
					throw new InvalidParamException(msg);
				}
			} else {
				fileDefinition.setStartRow(null);
			}
			fileDefinition.setBeginRowMarker(null);
        }

        if ("Text".equals(stopLineType)) {
            if (itemImportParam.getStopLineText() != null) {
                fileDefinition.setEndRowMarker(itemImportParam.getStopLineText());
            } else {
                fileDefinition.setEndRowMarker("");
            }

            fileDefinition.setStopRow(null);
        } else if ("Number".equals(stopLineType)) {
        	if (itemImportParam.getStopLineNum() != null) {
    			fileDefinition.setStopRow(itemImportParam.getStopLineNum().longValue());
    			stopLineNum = itemImportParam.getStopLineNum().intValue();
    			// This check applies only when a start line number was given. For example, start 5
    			// with stop 5 is rejected.
    			if (startLineNum != 0 && startLineNum >= stopLineNum ) {
    				String msg = envMgr.getMessageByLocale("setup.import.error.stop.line.num.small", bs, "Stop line number has to be greater than start line number");
    				throw new InvalidParamException(msg);

    			}
    		} else {
    			fileDefinition.setStopRow(null);
    		}

            fileDefinition.setEndRowMarker(null);
        } else {
        	fileDefinition.setStopRow(null);
        	fileDefinition.setEndRowMarker(null);
        }

        if (itemImportParam.isIgnoreWSpaceInd()) {
            fileDefinition.setIgnoreWhiteSpaceInd(Long.valueOf("1"));
        } else {
            fileDefinition.setIgnoreWhiteSpaceInd(Long.valueOf("0"));
        }



		// "other" is the one longer value allowed. It means the actual delimiter character is
		// carried in the field delimiter type.
		if (itemImportParam.getFieldDelimiter() != null
				&& itemImportParam.getFieldDelimiter().length() > 1
				&& !itemImportParam.getFieldDelimiter().equalsIgnoreCase("other")) {
			throw new InvalidParamException("Field delimiter can only be one character.");
		}

		if (itemImportParam.getFieldDelimiter() != null
				&& itemImportParam.getFieldDelimiter().equalsIgnoreCase("other")) {
			fileDefinition.setFieldDelimiter(itemImportParam.getFieldDelimiterType());
		} else {

			fileDefinition.setFieldDelimiter(itemImportParam.getFieldDelimiter());
		}
			fileDefinition.setRecordDelimiter(null);
			fileDefinition.setTextQualifier(itemImportParam.getTextQualifier());

			String fieldDelimiterType = itemImportParam.getFieldDelimiterType();

			// A Tab or Comma delimiter type overrides any delimiter set above.
			if ("Tab".equals(fieldDelimiterType)) {
				fileDefinition.setFieldDelimiter(String.valueOf('\t'));
			} else if ("Comma".equals(fieldDelimiterType)) {
				fileDefinition.setFieldDelimiter(String.valueOf(','));
			} else if (itemImportParam.getFieldDelimiter() != null && itemImportParam.getFieldDelimiter().length() != 0) {
				if (itemImportParam.getFieldDelimiter() != null && itemImportParam.getFieldDelimiter().equalsIgnoreCase("other")) {
					fileDefinition.setFieldDelimiter(itemImportParam.getFieldDelimiterType());
				}
			} else {
				fieldDelimiterType = "Comma";
			}
	        fileDefinition.setRecordDelimiter(EPIMConstants.DEFAULT_ROW_DELIMITER + "");

	        List fileLayoutMappingList = null;

        // The layout mapping is built from the parameters and the passed repository, then stored
        // in the same call as the definition.
        fileLayoutMappingList = updateFileLayoutMapping(itemImportParam, repository, bs);
        fileDefinition = df_.storeFileDefinition(fileDefinition, fileLayoutMappingList, bs);
        return fileDefinition;
    }

    /**
     * Returns the attribute mappings offered for import. In saved-set-only mode, only mappings
     * with searchable indicator 1 are returned, and attribute security is not consulted.
     * Otherwise, when the security map is empty, every mapping is returned.
     */
    private ArrayList<BrepositoryFmtAttrMapping> getRepoFmtAttrMappingListFilteredByAttrSecurityMap(MasterRepositoryObject masterRepoObj, boolean savedSetOnly, Bsession bs) {
    	ArrayList<BrepositoryFmtAttrMapping> retList = new ArrayList<BrepositoryFmtAttrMapping>();
    	try
    	{

	    		BrepositoryFmtAttrMapping mapping = null;

	    		AttrSecurityObject attrSecurityObject = null;

	    		HashMap<Long, AttrSecurityObject> attrSecurityMap =
	    				SecurityFacade.getInstance().getAttrSecurityMap(masterRepoObj.getMasterRepository().getRepositoryId(), 0, bs);

	    		if(attrSecurityMap != null && attrSecurityMap.size() > 0) {

		    		List<BrepositoryFmtAttrMapping> curList = masterRepoObj.getRepositoryFmtAttrMappingList();
		    		Iterator<BrepositoryFmtAttrMapping> iterator = curList.iterator();
		    		while(iterator.hasNext()){

		    			 mapping = iterator.next();

		    			if (savedSetOnly) {
		    				if (mapping.getSearchableInd() != null && mapping.getSearchableInd().longValue() == 1L)
		    					retList.add(mapping);
		    				continue;
		    			}

		    			// An attribute with no security entry is included. One with an entry is
		    			// included only if it can be read, written or owner-written.
		    			attrSecurityObject = attrSecurityMap.get(mapping.getBformatAttr().getFormatAttrId());

		    			if(attrSecurityObject == null) {
		    				retList.add(mapping);
		    			}
		    			if(attrSecurityObject != null && (attrSecurityObject.getCanWrite() || attrSecurityObject.getCanOwnerWrite())){
		    				retList.add(mapping);
		    			}
		    			else if(attrSecurityObject != null && attrSecurityObject.getCanRead()) {
		    				retList.add(mapping);
		    			}
		    		}
		    		return retList;
	    		}
	    		else{
	    			List<BrepositoryFmtAttrMapping> curList = masterRepoObj.getRepositoryFmtAttrMappingList();
		    		Iterator<BrepositoryFmtAttrMapping> iterator = curList.iterator();
		    		while(iterator.hasNext()){

		    			 mapping = iterator.next();

		    			if (savedSetOnly) {
		    				if (mapping.getSearchableInd() != null && mapping.getSearchableInd().longValue() == 1L)
		    					retList.add(mapping);
		    				continue;
		    			}

		    			retList.add(mapping);
	    			}
		    		return retList;
	    		}
    	}
    	catch(Exception ex)
    	{
    		// On any exception the error is printed and the mappings collected so far are
    		// returned. The result may be partial or empty.
    		ex.printStackTrace();
    	}
    	return retList;
    }

}
