package com.mitevan.epim.restservice.controller.util;

import com.csvreader.CsvReader;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BcodeSetLevel;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomPropertyRuleObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.web.multipart.MultipartFile;

public class CodeSetUtil extends BaseUtil {
	private ProfileFacade pf_ = ProfileFacade.getInstance();
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	private BcodeSet saveObjFromImportHierarchyFormat(Long codeSetId, String fileLayout, String importFileFormatStr, String fieldDelimiter, String fileEncoding, boolean addCodes, boolean updateCodes, boolean deleteCodes, MultipartFile multipartFile, Bsession curSession) throws Exception {
		BcodeSet codeSetObject = pf_.getCodeSet(codeSetId, curSession, false, false);
		if (codeSetObject == null) {
			throw new Exception("Code set " + codeSetId + "not found");
		}
		ArrayList<BcodeSetLevel> codeSetLevelList = loadCodeSetLevelList(codeSetObject);
		String defaultEncoding = envMgr.getConfig("profile.importExport.encoding", "UTF-8");
		long startTime = System.currentTimeMillis();
		String filepath = EpimRestUtil.uploadFile(multipartFile);
		getLogger().fine("saveObjFromImportHierarchyFormat uploadFile - PTime = " + (System.currentTimeMillis() - startTime));
		startTime = System.currentTimeMillis();
		if (filepath == null) {
			throw new Exception("File name is null");
		}
		boolean hasCodes = false;
		//set flag only if code import file type
		if (fileLayout.equals("3")) { //set 3 for code and description to code prop set
			hasCodes = true;
		}
		boolean isHierarchy = false;
		//only handle hierarchical imports
		if (codeSetObject.getBcodeSetType().getHierarchyInd() != null) {
			 if (codeSetObject.getBcodeSetType().getHierarchyInd().intValue() == 1 ||
					 codeSetObject.getBcodeSetType().getHierarchyInd().intValue() == 3) {
				 isHierarchy = true;
			 }
		}
		if (!isHierarchy) {
			throw new Exception("Hierarchcial file type format not supported for code sets imports!");
		}
        boolean fromCacheFlag = true;
		ArrayList<Bproperty> codeSetPropertyList = new ArrayList<Bproperty>();
		HashMap<String, HashMap<String, BpropertyValue>> codeSetPropertyDetailCodeValuesMap = new HashMap<String, HashMap<String, BpropertyValue>>();
		ArrayList<CustomPropertyRuleObject> codeSetCustomPropertyRuleList = new ArrayList<CustomPropertyRuleObject>();
		loadcodeSetPropertyAndRuleList(codeSetId.toString(), fromCacheFlag, codeSetPropertyList, codeSetPropertyDetailCodeValuesMap, codeSetCustomPropertyRuleList, curSession);
		ArrayList<Bproperty> propList = codeSetPropertyList;
		HashMap<String, BcodeSetDetail> updatedDetailMap = new HashMap<String,BcodeSetDetail>();
		HashMap<String, BcodeSetDetail> removedDetailMap = new HashMap<String,BcodeSetDetail>();
		HashMap<String, HashMap<String, BpropertyValue>> propDetailMap = new HashMap<String, HashMap<String, BpropertyValue>>();
		//collect extensions of active non-default languages
		HashMap<String, String> allLanguagesMap = new HashMap<String, String>();
		List<Blanguage> languageList = AdminFacade.getNewInstance().getUserLanguageList(curSession.getBuser(), curSession);
		if (languageList != null && languageList.size() > 0) {
			Iterator<Blanguage> langIter = languageList.iterator();
			while (langIter.hasNext()) {
				Blanguage lang = (Blanguage) langIter.next();
				if (lang.getActiveInd() != null && lang.getActiveInd().intValue() == 1 &&
						(lang.getDefaultInd() == null || lang.getDefaultInd().intValue() == 0)) {
					String ext = lang.getExtension();
					allLanguagesMap.put(ext, ext);
				}
			}
		}
		//get existing code set detail map
		OrderedHashMap<String, BcodeSetDetail> existDetailMap = pf_.getCodeSetDetailMap(codeSetId, false, curSession);
		FileInputStream fis = null;
		try {
			int fileFormat = 0;
			String delimeter = fieldDelimiter;
			// An empty delimiter means comma, and the TAB constant means a tab character. Any
			// other value is used as given.
			if (fieldDelimiter == null || fieldDelimiter.equals("")) {
				delimeter = ",";
			} else if (fieldDelimiter.equalsIgnoreCase(EPIMConstants.CODE_SET_IMPORT_CSV_FILE_DELIMITER_TAB)) {
				delimeter = "\t";
			}
			String textQualifier = "";
			// A null or empty format falls back to CSV. The double-quote text qualifier applies
			// only to comma-separated files.
			if (importFileFormatStr == null || importFileFormatStr.equals("") || importFileFormatStr.equalsIgnoreCase(EPIMConstants.FILE_TYPE_CSV)) {
				fileFormat = 0;
				importFileFormatStr = "csv";
				if (delimeter.equals(",")) {
					textQualifier = "\"";
				}
			} else if (importFileFormatStr.equalsIgnoreCase(EPIMConstants.FILE_TYPE_XLS)) {
				fileFormat = 1;
			} else if (importFileFormatStr.equalsIgnoreCase(EPIMConstants.FILE_TYPE_XLSX)) {
				fileFormat = 4;
			} else  {
				throw new Exception("Invlaid file format: " + importFileFormatStr);
			}
			String encodingName = fileEncoding;
			//set encoding to default if not in list
	    	boolean found = false;
	    	// The encoding is matched case-insensitively against the known list and normalized to
	    	// the list's spelling. A name not in the list falls back to the configured default.
	    	for (int i=0; i < EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID.length; i++) {
	    		if (EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID[i].equalsIgnoreCase(encodingName)) {
	    			found = true;
	    			encodingName = EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID[i];
	    			break;
	    		}
	    	}
	    	if (!found) {
    			encodingName = defaultEncoding;
	    	}
	    	//now read in file and process data
			int curLevel = 1;
			int myCol = 0;
			//map of levelnum and column number in file for description
			//map of levelnum and column number in file for code, if applicable
			HashMap<Integer, Integer> headerLevelDescMap = new HashMap<Integer, Integer>();
			HashMap<Integer, Integer> headerLevelCodeMap = new HashMap<Integer, Integer>();
			// The encoding setting is used only for CSV. Workbooks are read by POI as they are.
			if (fileFormat == 1 || fileFormat == 4) {
				HSSFWorkbook hwb = null;
				HSSFSheet hsheet = null;
				XSSFWorkbook xwb = null;
				XSSFSheet xsheet = null;
				FormulaEvaluator evaluator = null;
				int rows = 0;
				// fileFormat 1 is .xls, read with HSSF; fileFormat 4 is .xlsx, read with XSSF.
				if (fileFormat == 1) {
					fis = new FileInputStream(filepath);
					hwb = new HSSFWorkbook(fis);
					hsheet = hwb.getSheetAt(0);
					evaluator = hwb.getCreationHelper().createFormulaEvaluator();
					rows = hsheet.getPhysicalNumberOfRows();
				} else {
					fis = new FileInputStream(filepath);
					xwb = new XSSFWorkbook(fis);
					xsheet = xwb.getSheetAt(0);
					evaluator = xwb.getCreationHelper().createFormulaEvaluator();
					rows = xsheet.getPhysicalNumberOfRows();
				}
				// This needs a header row plus at least one data row. Only the first sheet is
				// read.
				if (rows > 1) {
					int headerRowNum = 0;
					Row headerRow = null;
					if (fileFormat == 1) {
						if (hsheet != null) {
							headerRow = hsheet.getRow(headerRowNum);
						}
					} else {
						if (xsheet != null) {
							headerRow = xsheet.getRow(headerRowNum);
						}
					}
					if (headerRow == null) {
						throw new Exception("header row not found");
					}
					//get cells
					int cells = headerRow.getPhysicalNumberOfCells();
					for (int c = 0; c < cells; c++) {
						Cell cell = headerRow.getCell(c);
						String value = getCellValueExcel(evaluator, cell);
						if (value != null && value.length() > 0) {
							//has codes found pattern on even columns is code, pattern on odd is description
							if (hasCodes) {
								if (myCol % 2 == 0) {
									headerLevelCodeMap.put(new Integer(curLevel), new Integer(c));
								} else {
									headerLevelDescMap.put(new Integer(curLevel), new Integer(c));
									curLevel = curLevel + 1;
								}
							} else {
								headerLevelDescMap.put(new Integer(curLevel), new Integer(c));
								curLevel = curLevel + 1;
							}
							myCol = myCol + 1;
						}
					}
					if (isHierarchy) {
						boolean isFormatValid = false;
						if (hasCodes) {
							// The header must define exactly as many levels as the code set has.
							// An odd number of non-empty headers leaves one more code column than
							// description columns and is rejected.
							if (headerLevelCodeMap.size() > 0 && headerLevelCodeMap.size() == headerLevelDescMap.size() && headerLevelCodeMap.size() == codeSetLevelList.size()) { //format is valid
								isFormatValid = true;
							} else { //invalid
								isFormatValid = false;
								if (headerLevelCodeMap.size() != codeSetLevelList.size()) {
									throw new Exception("The file must have " + codeSetLevelList.size() + " levels defined");
								} else if (headerLevelCodeMap.size() > 0 && headerLevelCodeMap.size() != headerLevelDescMap.size()) {
									throw new Exception("The file must have matching code and description for each level.");
								}
							}
						} else {
							if (headerLevelDescMap.size() == codeSetLevelList.size()) { //format is valid
								isFormatValid = true;
							} else { //invalid
								throw new Exception("The file must have " + codeSetLevelList.size() + " levels defined");
							}
						}
						if (isFormatValid == false) {
							throw new Exception("File format is not valid.");
						}
					}
					//now read data
					HashSet<String> procecessed = new HashSet<String>();
					long sequenceCnt = 1;
					// New details get negative ids that count down from minus the current time. If
					// the clock reads 5000, the first new id is -5001 and the next is -5002, so
					// ids never repeat within this import.
					long newId = -System.currentTimeMillis();
					// Row 0 is the header, so data starts at row 1. Rows that POI returns as null
					// are skipped.
					for (int r = 1; r < rows; r++) {
						Row dataRow = null;
						if (fileFormat == 1) {
							if (hsheet != null) {
								dataRow = hsheet.getRow(r);
							}
						} else {
							if (xsheet != null) {
								dataRow = xsheet.getRow(r);
							}
						}
						if (dataRow != null) {
							boolean isValidRow = true;
							ArrayList<String> rowLevelDescMap = new ArrayList<String>();
							ArrayList<String> rowLevelCodeMap = new ArrayList<String>();
							// Levels are read left to right and stop at the first blank
							// description, so a row may give a shorter path. With 3 levels,
							// "Tools,Saws," yields a two-level path, and any cells after the blank
							// are ignored.
							for (int level = 1; level <= codeSetLevelList.size(); level++) {
								Integer colIdx = headerLevelDescMap.get(level);
								String description = getCellValueExcel(evaluator, dataRow.getCell(colIdx));
								//if description is null, no need to look for anything else in rest of row as invalid hierarchy
								if (description == null || description.equals("")) {
									break;
								}
								rowLevelDescMap.add(description);
								// Without code columns, the description is also the code before
								// any path prefixing.
								String code = description;
								if (hasCodes) {
									colIdx = headerLevelCodeMap.get(level);
									code = getCellValueExcel(evaluator, dataRow.getCell(colIdx));
								}
								//if path code is 1, it is hierarchical code dot notation
								if (codeSetObject.getPathCode().longValue() != 0) {
									// Path code 1 prefixes the trimmed parent code and then pads
									// with one ".0" for each level below this one, so level 2 of 3
									// ends in a single ".0". Path code 0 keeps the code as read.
									if (codeSetObject.getPathCode().longValue() == 1) {
										if (level != 1) {
											String prevCode = (String) rowLevelCodeMap.get(level - 2);
											if (prevCode != null) {
												prevCode = prevCode.substring(0, prevCode.length() - (2 * (codeSetLevelList.size() - level - 1)));
												//append code
												code = prevCode+"."+code;
												//now append 0
												for (int i = level; i < codeSetLevelList.size(); i++) {
													code = code + ".0";
												}
											}
										}
									} else if (codeSetObject.getPathCode().longValue() == 2 && level != 1) { //non hierarchical code
										String prevCode = (String) rowLevelCodeMap.get(level - 2);
										if (prevCode != null) {
											code = prevCode + "."+code; 
										}
									}
								}
								rowLevelCodeMap.add(code);
							}
							// A row whose first level is blank yields no path and is skipped.
							if (rowLevelDescMap.size() == 0 || rowLevelDescMap.size() != rowLevelCodeMap.size()) {
								isValidRow = false;
							}
							if (isValidRow) {
								for (int i = 0; i < rowLevelCodeMap.size(); i++) {
									String code = (String) rowLevelCodeMap.get(i);
									String description = (String) rowLevelDescMap.get(i);
									String parentCode = null;
									if (i != 0) {
										parentCode = (String) rowLevelCodeMap.get(i-1);
									}
									BcodeSetDetail detail = null;
									// Each code is matched and written only on its first
									// appearance in the file. When a later row repeats it, for
									// example as a parent, detail stays null, so the first row's
									// description, parent and sequence number stand.
									if (!procecessed.contains(code)) {
										detail = (BcodeSetDetail) existDetailMap.get(code);
										if (detail == null) {
											// Without addCodes, a code not already in the set is
											// skipped and nothing is written for it.
											if (addCodes) {
												isValidRow = true;
												detail = new BcodeSetDetail();
												newId = newId - 1;
												detail.setCodeSetDetailId(new Long(newId));
												detail.setCode(code);
												detail.setNavigationElementInd(new Long(0));
												detail.setIsActiveInd(new Long(1));
												updatedDetailMap.put(detail.getCode(), detail);
											} else {
												isValidRow = false;
											}
										} else {
											// An existing code found in the file always goes into
											// updatedDetailMap, which keeps it out of the delete
											// pass. Without updateCodes it is locked with reclock
											// 1, and its stored description and parent are left
											// alone because isValidRow is false.
											if (updateCodes) {
												isValidRow = true;
												detail.setReclock(null);
											} else {
												isValidRow = false;
												detail.setReclock(new Long(1));
											}
											updatedDetailMap.put(detail.getCode(), detail);
										}
										procecessed.add(code);
									}
									//no longer need to account for language import so save only base info
									if (isValidRow && detail != null) {
										if (description != null && description.length() > 0) {
											detail.setDescription(description);
										} else {
											detail.setDescription(code);
										}
										if (parentCode != null && parentCode.length() > 0) {
											detail.setParentCode(parentCode);
										} else {
											detail.setParentCode(null);
										}
										// Sequence numbers follow file order across all rows and
										// are given only to details written on their first
										// appearance.
										detail.setSequenceNum(sequenceCnt++);
										//save properties
										HashMap<String, BpropertyValue> propValMap = propDetailMap.get(code);
										if (propValMap == null) {
											propValMap = new HashMap<String, BpropertyValue>();
											// Property values are seeded once per code from those
											// cached under the detail id, keyed as "PROP_" plus
											// the property id.
											HashMap<String, BpropertyValue> propIdValMap = codeSetPropertyDetailCodeValuesMap.get(detail.getCodeSetDetailId().toString());
											if (propIdValMap != null) {
												Iterator<Map.Entry<String, BpropertyValue>> keyIter = propIdValMap.entrySet().iterator();
												while (keyIter.hasNext()) { 
													Map.Entry<String, BpropertyValue> e = (Map.Entry<String, BpropertyValue>) keyIter.next();
													propValMap.put("PROP_" + e.getKey(), (BpropertyValue) e.getValue());
												}
											}
											propDetailMap.put(code, propValMap);
										}
										BpropertyValue propValObj = null;
										if (propList != null) {
											Iterator<Bproperty> i1 = propList.iterator();
											//prepare current objects props
											while (i1.hasNext()) {
												Bproperty listProp = (Bproperty) i1.next();
												BpropertyValue existingPropVal = (BpropertyValue) propValMap.get("PROP_" + listProp.getPropertyId());
												if (existingPropVal != null) {
													propValObj = existingPropVal;
												} else {
													propValObj = null;
												}
												if (propValObj != null) {
													//set updated ones here from cached object
													propValMap.put("PROP_" + listProp.getPropertyId(), propValObj);
												}
											}
										}
										updatedDetailMap.put(detail.getCode(), detail);
									}
								}
							}
						}
					}
				} else {
					//no data
					throw new Exception("file has no data");
				}
			} else {
				CsvReader csvreader = null;
		    	Charset charset;
		    	
		    	try {
		    		// If the JVM does not know the charset name, reading falls back to ISO-8859-1.
		    		charset = Charset.forName(encodingName);
		    	} catch (Exception e) {
		    		charset = Charset.forName("ISO-8859-1");
		    	}
		    	
				fis = new FileInputStream(filepath);
		    	csvreader = new CsvReader(fis, charset);
		    	// Only a single-character delimiter or qualifier is passed on. Otherwise CsvReader
		    	// keeps its own default.
		    	if (delimeter != null && delimeter.length() == 1) {
		    		csvreader.setDelimiter(delimeter.charAt(0));
		    	}
		    	if (textQualifier != null && textQualifier.length() == 1) {
		    		csvreader.setTextQualifier(textQualifier.charAt(0));
		    	}
		    	
		    	// establish CVS header
		    	csvreader.readHeaders();
		    	//get headers
		    	String[] inputHeaders = csvreader.getHeaders();

				for (int c = 0; c < inputHeaders.length; c++) {
					String value = inputHeaders[c];
					if (value != null && value.length() > 0) {
						//has codes found pattern on even columns is code, pattern on odd is description
						if (hasCodes) {
							if (myCol % 2 == 0) {
								headerLevelCodeMap.put(new Integer(curLevel), new Integer(c));
							} else {
								headerLevelDescMap.put(new Integer(curLevel), new Integer(c));
								curLevel = curLevel + 1;
							}
						} else {
							headerLevelDescMap.put(new Integer(curLevel), new Integer(c));
							curLevel = curLevel + 1;
						}
						myCol = myCol + 1;
					}
				}
				if (isHierarchy) {
					boolean isFormatValid = false;
					if (hasCodes) {
						if (headerLevelCodeMap.size() > 0 && headerLevelCodeMap.size() == headerLevelDescMap.size() && headerLevelCodeMap.size() == codeSetLevelList.size()) { //format is valid
							isFormatValid = true;
						} else { //invalid
							isFormatValid = false;
							if (headerLevelCodeMap.size() != codeSetLevelList.size()) {
								throw new Exception("The file must have " + codeSetLevelList.size() + " levels defined");
							} else if (headerLevelCodeMap.size() > 0 && headerLevelCodeMap.size() != headerLevelDescMap.size()) {
								throw new Exception("The file must have matching code and description for each level.");
							}
						}
					} else {
						if (headerLevelDescMap.size() == codeSetLevelList.size()) { //format is valid
							isFormatValid = true;
						} else { //invalid
							throw new Exception("The file must have " + codeSetLevelList.size() + " levels defined");
						}
					}
					if (isFormatValid == false) {
						throw new Exception("File format is not valid.");
					}
				}
				long newId = -System.currentTimeMillis();
				HashSet<String> procecessed = new HashSet<String>();
				long sequenceCnt = 1;
				while (csvreader.readRecord()) {
					boolean isValidRow = true;
					//get the values for path 
					ArrayList<String> rowLevelDescMap = new ArrayList<String>();
					ArrayList<String> rowLevelCodeMap = new ArrayList<String>();
					for (int level = 1; level <= codeSetLevelList.size(); level++) {
						//get value in cell using header map
						//get description for level
						Integer colIdx = headerLevelDescMap.get(level);
						String description = null;
						// A level with no mapped column counts as blank and ends the path.
						if (colIdx != null) {
							description = csvreader.get(colIdx.intValue());
						}
						//if description is null, no need to look for anything else in rest of row as invalid hierarchy
						if (description == null || description.equals("")) {
							break;
						}
						rowLevelDescMap.add(description);
						String code = description;
						if (hasCodes) {
							//get code for level
							colIdx = headerLevelCodeMap.get(level);
							if (colIdx != null) {
								code = csvreader.get(colIdx.intValue());
							} else {
								code = null;
							}
						}
						//if path code is 1, it is hierarchical code dot notation
						if (codeSetObject.getPathCode().longValue() != 0) {
							if (codeSetObject.getPathCode().longValue() == 1) {
								if (level != 1) {
									String prevCode = (String) rowLevelCodeMap.get(level - 2);
									if (prevCode != null) {
										prevCode = prevCode.substring(0, prevCode.length() - (2 * (codeSetLevelList.size() - level - 1)));
										//append code
										code = prevCode+"."+code;
										//now append 0
										for (int i = level; i < codeSetLevelList.size(); i++) {
											code = code + ".0";
										}
									}
								}
							} else if (codeSetObject.getPathCode().longValue() == 2 && level != 1) { //non hierarchical code
								String prevCode = (String) rowLevelCodeMap.get(level - 2);
								if (prevCode != null) {
									code = prevCode + "."+code; 
								}
							}
						}
						rowLevelCodeMap.add(code);
					}
					if (rowLevelDescMap.size() == 0 || rowLevelDescMap.size() != rowLevelCodeMap.size()) {
						isValidRow = false;
					}
					if (isValidRow) {
						//now save info up tree
						for (int i = 0; i < rowLevelCodeMap.size(); i++) {
							String code = (String) rowLevelCodeMap.get(i);
							String description = (String) rowLevelDescMap.get(i);
							String parentCode = null;
							if (i != 0) {
								parentCode = (String) rowLevelCodeMap.get(i-1);
							}
							BcodeSetDetail detail = null;
							// As in the workbook branch, only the first appearance of a code is
							// matched and written.
							if (!procecessed.contains(code)) {
								detail = (BcodeSetDetail) existDetailMap.get(code);
								if (detail == null) {
									if (addCodes) {
										isValidRow = true;
										detail = new BcodeSetDetail();
										newId = newId - 1;
										detail.setCodeSetDetailId(new Long(newId));
										detail.setCode(code);
										detail.setNavigationElementInd(new Long(0));
										detail.setIsActiveInd(new Long(1));
										updatedDetailMap.put(detail.getCode(), detail);
									} else {
										isValidRow = false;
									}
								} else {
									if (updateCodes) {
										isValidRow = true;
										detail.setReclock(null);
									} else {
										isValidRow = false;
										detail.setReclock(new Long(1));
									}
									updatedDetailMap.put(detail.getCode(), detail);
								}
								procecessed.add(code);
							}
							//no longer need to account for language import so save only base info
							if (isValidRow && detail != null) {
								if (description != null && description.length() > 0) {
									detail.setDescription(description);
								} else {
									detail.setDescription(code);
								}
								if (parentCode != null && parentCode.length() > 0) {
									detail.setParentCode(parentCode);
								} else {
									detail.setParentCode(null);
								}
								detail.setSequenceNum(sequenceCnt++);
								//save properties
								HashMap<String, BpropertyValue> propValMap = propDetailMap.get(code);
								if (propValMap == null) {
									propValMap = new HashMap<String, BpropertyValue>();
									HashMap<String, BpropertyValue> propIdValMap = codeSetPropertyDetailCodeValuesMap.get(detail.getCodeSetDetailId().toString());
									if (propIdValMap != null) {
										Iterator<Map.Entry<String, BpropertyValue>> keyIter = propIdValMap.entrySet().iterator();
										while (keyIter.hasNext()) { 
											Map.Entry<String, BpropertyValue> e = (Map.Entry<String, BpropertyValue>) keyIter.next();
											propValMap.put("PROP_" + e.getKey(), (BpropertyValue) e.getValue());
										}
									}
									propDetailMap.put(code, propValMap);
								}
								BpropertyValue propValObj = null;
								if (propList != null) {
									Iterator<Bproperty> i1 = propList.iterator();
									//prepare current objects props
									while (i1.hasNext()) {
										Bproperty listProp = (Bproperty) i1.next();
										BpropertyValue existingPropVal = (BpropertyValue) propValMap.get("PROP_" + listProp.getPropertyId());
										if (existingPropVal != null) {
											propValObj = existingPropVal;
										} else {
											propValObj = null;
										}
										if (propValObj != null) {
											//set updated ones here from cached object
											propValMap.put("PROP_" + listProp.getPropertyId(), propValObj);
										}
									}
								}
								updatedDetailMap.put(detail.getCode(), detail);
							}
						}
					} 
				}
			}
			//now save updated data
			HashMap<BcodeSetDetail, ArrayList<ArrayList<?>>> detailMap = new HashMap<BcodeSetDetail, ArrayList<ArrayList<?>>>();
			HashMap<String, BcodeSetDetail> tobeSavedDetailCodeToObjMap = new HashMap<String, BcodeSetDetail>();
			HashMap<String, String> modCodes = new HashMap<String, String>();
			String code = "";
			BcodeSetDetail csd = null;
			// With deleteCodes, every existing code the file did not touch is marked for removal.
			// modCodes carries the "|D|E|L|" marker to storeCodeSet.
			if (deleteCodes) {
				Iterator<String> iterator = existDetailMap.keySet().iterator();  
				while (iterator.hasNext()) {  
					code = iterator.next();
					csd = existDetailMap.get(code);
					if (!updatedDetailMap.containsKey(code)) {
						//data to be removed
						removedDetailMap.put(code, csd);
						modCodes.put(code, "|D|E|L|");
					}
				}
			} else {
				ArrayList<ArrayList<?>> detailCodePropAndRuleInfoList = null;
				Iterator<String> iterator = existDetailMap.keySet().iterator();  
				while (iterator.hasNext()) {  
					code = iterator.next();
					csd = existDetailMap.get(code);
					// Without deleteCodes, untouched existing codes are still sent to
					// storeCodeSet, locked with reclock 1 and carrying their stored property
					// values.
					if (!updatedDetailMap.containsKey(code)) {
						//make sure unchanged detail gets locked
						csd.setReclock(new Long(1));
						//information to be persited
						detailCodePropAndRuleInfoList = new ArrayList<ArrayList<?>>();
						//add to map for persisting
						detailMap.put(csd, detailCodePropAndRuleInfoList);
						//add to map for prop value import to map
						tobeSavedDetailCodeToObjMap.put(code, csd);
						//update detail properties info
						HashMap<String, BpropertyValue> propValMap = propDetailMap.get(code);
						if (propValMap == null) {
							propValMap = new HashMap<String, BpropertyValue>();
							//prepare current objects props
							HashMap<String, BpropertyValue> propIdValMap = codeSetPropertyDetailCodeValuesMap.get(csd.getCodeSetDetailId().toString());
							if (propIdValMap != null) {
								Iterator<Map.Entry<String, BpropertyValue>> keyIter = propIdValMap.entrySet().iterator();
								while (keyIter.hasNext()) { 
									Map.Entry<String, BpropertyValue> e = (Map.Entry<String, BpropertyValue>) keyIter.next();
									propValMap.put("PROP_" + e.getKey(), (BpropertyValue) e.getValue());
								}
								propDetailMap.put(code, propValMap);
							}
						}
					}
				}
			}
			// Every detail the file touched is sent for saving, including existing codes that were
			// locked because updateCodes was off.
			Iterator<Map.Entry<String, BcodeSetDetail>> detailskeyIter = updatedDetailMap.entrySet().iterator();
			while (detailskeyIter.hasNext()) { 
				Map.Entry<String, BcodeSetDetail> e = (Map.Entry<String, BcodeSetDetail>) detailskeyIter.next();
				if (e.getValue() != null) {
					ArrayList<ArrayList<?>> detailCodePropAndRuleInfoList = new ArrayList<ArrayList<?>>();
					//add to map for persisting updates
					if (!removedDetailMap.containsKey(((BcodeSetDetail) e.getValue()).getCode())) {
						detailMap.put(((BcodeSetDetail) e.getValue()), detailCodePropAndRuleInfoList);
						//add to map for prop value import to map
						tobeSavedDetailCodeToObjMap.put(((BcodeSetDetail) e.getValue()).getCode(), (BcodeSetDetail) e.getValue());
					}
				}
			}
			//now prepare code set property values by detail id for persisting
			HashMap<String, ArrayList<BpropertyValue>> detailCodeIdToCodeSetPropertyValueListMap = new HashMap<String, ArrayList<BpropertyValue>>();
			ArrayList<BpropertyValue> propvalList = null;
			// Property value lists are keyed by the detail id as a string, and only for details
			// being saved. Codes marked for removal get none.
			Iterator<Map.Entry<String, HashMap<String, BpropertyValue>>> keyIter = propDetailMap.entrySet().iterator(); 
			while (keyIter.hasNext()) { 
				Map.Entry<String, HashMap<String, BpropertyValue>> e = (Map.Entry<String, HashMap<String, BpropertyValue>>) keyIter.next();
				//get detail by code
				csd = tobeSavedDetailCodeToObjMap.get(e.getKey());
				if (csd != null) {
					propvalList = new ArrayList<BpropertyValue>();
					if (e.getValue() != null) {
						Iterator<Map.Entry<String, BpropertyValue>> keyIter1 = ((HashMap<String, BpropertyValue>)e.getValue()).entrySet().iterator(); 
						while (keyIter1.hasNext()) { 
							Map.Entry<String, BpropertyValue> e1 = (Map.Entry<String, BpropertyValue>) keyIter1.next();
							propvalList.add((BpropertyValue)e1.getValue());
						}
					}
					detailCodeIdToCodeSetPropertyValueListMap.put(csd.getCodeSetDetailId().toString(), propvalList);
				}
			}
			boolean skipCodeSetPropertyInfoUpdateFlag = false;
			// All changes reach storeCodeSet in this one call, and the returned code set replaces
			// the one loaded at the start.
			codeSetObject = pf_.storeCodeSet(codeSetObject, codeSetLevelList, skipCodeSetPropertyInfoUpdateFlag, propList, null, detailCodeIdToCodeSetPropertyValueListMap, detailMap, modCodes, curSession);
			getLogger().fine("saveFromImport save data - PTime = " + (System.currentTimeMillis() - startTime));
			startTime = System.currentTimeMillis();
			loadCodeSetLevelList(codeSetObject);
			getLogger().fine("saveObjFromImportHierarchyFormat updateCodeSetCacheInEJB - PTime = " + (System.currentTimeMillis() - startTime));
		} catch (Exception e) {
			// Every failure inside the try, including the format and level messages above, reaches
			// the caller wrapped in a new Exception. Failures before the try are thrown unwrapped.
			throw new Exception(e);
		} finally {
			// This closes the input stream for both CSV and workbook reads, whether or not the
			// import succeeded.
			if (fis != null) {
				fis.close();
			}
		}
		//return code set
		return codeSetObject;
	}
}
