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

/**
 * Code set import helper: one uploaded CSV, XLS or XLSX file is parsed into code set details and
 * property values, then handed to ProfileFacade.storeCodeSet in a single call.
 */
public class CodeSetUtil extends BaseUtil{

	private ProfileFacade pf_ = ProfileFacade.getInstance();
	
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	
	/**
	 * Imports the uploaded file into the given code set and returns the object returned by
	 * storeCodeSet. addCodes allows codes not yet in the set, updateCodes lets the file overwrite
	 * existing codes, and deleteCodes removes existing codes that are absent from the file. Any
	 * failure is rethrown wrapped in a plain Exception.
	 */
	private BcodeSet saveObjFromImport(Long codeSetId, String importFileFormatStr, String fieldDelimiter, String fileEncoding, boolean addCodes, boolean updateCodes,
			boolean deleteCodes, MultipartFile multipartFile, Bsession curSession) throws Exception {
		
		BcodeSet codeSetObject = pf_.getCodeSet(codeSetId, curSession, false, false);

		
		if (codeSetObject==null) {
			throw new Exception("Code set "+codeSetId+ "not found");
		}
		
		
		String defaultEncoding = envMgr.getConfig("profile.importExport.encoding", "UTF-8");
		long startTime = System.currentTimeMillis();
		
		String filepath = EpimRestUtil.uploadFile(multipartFile);
				
		getLogger().fine("saveObjFromImport uploadFile - PTime = "+(System.currentTimeMillis()-startTime));
		startTime = System.currentTimeMillis();
		
		if(filepath==null){
			throw new Exception("File name is null");
		}
		boolean isHierarchy = false;
		// Hierarchy indicator 1 or 3 makes the import require Code, Parent Code and Description
		// columns.
		if(codeSetObject.getBcodeSetType().getHierarchyInd()!=null&&(codeSetObject.getBcodeSetType().getHierarchyInd().intValue()==1||codeSetObject.getBcodeSetType().getHierarchyInd().intValue()==3))
			isHierarchy = true;
		
		boolean fromCacheFlag = true;
		ArrayList<Bproperty> codeSetPropertyList = new ArrayList<Bproperty>();
		HashMap<String, HashMap<String, BpropertyValue>> codeSetPropertyDetailCodeValuesMap = new HashMap<String, HashMap<String, BpropertyValue>>();
		ArrayList<CustomPropertyRuleObject> codeSetCustomPropertyRuleList = new ArrayList<CustomPropertyRuleObject>();
		loadcodeSetPropertyAndRuleList(codeSetId.toString(), fromCacheFlag, codeSetPropertyList, codeSetPropertyDetailCodeValuesMap,
				codeSetCustomPropertyRuleList, curSession);
		
		ArrayList<Bproperty> propList=codeSetPropertyList;
		
		HashMap<String, BcodeSetDetail>  updatedDetailMap = new HashMap<String, BcodeSetDetail>();
		HashMap<String, BcodeSetDetail>  removedDetailMap = new HashMap<String, BcodeSetDetail>();
		
		HashMap<String, HashMap<String, BpropertyValue>>  propDetailMap = new HashMap<String, HashMap<String, BpropertyValue>> ();
		HashMap<String, String>  allLanguagesMap = new HashMap<String, String>();
		String ext="";
		//get active language list
		List<Blanguage> languageList = AdminFacade.getNewInstance().getUserLanguageList(curSession.getBuser(), curSession);
		if(languageList!=null&&languageList.size()>0){
			Iterator<Blanguage> langIter = languageList.iterator();
			while(langIter.hasNext()){
				Blanguage lang=langIter.next();
				if(lang.getActiveInd()!=null&&lang.getActiveInd().intValue()==1&&(lang.getDefaultInd()==null||lang.getDefaultInd().intValue()==0)){
					ext = lang.getExtension();
					allLanguagesMap.put(ext, ext);
				}
				
			}
		}
		
		//code set details
		OrderedHashMap<String, BcodeSetDetail> existDetailMap=pf_.getCodeSetDetailMap(codeSetId, false, curSession);
		
		FileInputStream fis =null;
		try {
			
			//file format
			int fileFormat = 0;
			
			// A null or empty delimiter means comma, and the TAB constant means a tab character.
			// Any other value is passed through, but the reader only applies it if it is a single
			// character.
			String delimeter = fieldDelimiter;
			
			if(fieldDelimiter!=null&&!fieldDelimiter.equals("")){
				if(fieldDelimiter.equalsIgnoreCase(EPIMConstants.CODE_SET_IMPORT_CSV_FILE_DELIMITER_TAB)){
					delimeter = "\t";
				}
			} else {
				delimeter=",";
			}
			
			String textQualifier="";
			// A missing format defaults to CSV. The double-quote text qualifier is used only with
			// a comma delimiter.
			if(importFileFormatStr==null||importFileFormatStr.equals("") || importFileFormatStr.equalsIgnoreCase(EPIMConstants.FILE_TYPE_CSV))
			{
				fileFormat= 0;
				importFileFormatStr = EPIMConstants.FILE_TYPE_CSV;
				if(delimeter.equals(",")){
					textQualifier="\"";
				}
			}
			else if(importFileFormatStr.equalsIgnoreCase(EPIMConstants.FILE_TYPE_XLS)){
				fileFormat=1;	
			} else if(importFileFormatStr.equalsIgnoreCase(EPIMConstants.FILE_TYPE_XLSX)){
				fileFormat=4;	
			} else {
				throw new Exception("Invlaid file format: "+importFileFormatStr);
			}
			
			
			// The requested encoding is matched case-insensitively against the known list and
			// replaced by its listed spelling. If it is not listed, the configured default is
			// used, falling back to UTF-8.
			String encodingName  =  fileEncoding;
			boolean found = false;
			for(int i=0; i<EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID.length; i++){
				if(EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID[i].equalsIgnoreCase(encodingName)){
					found = true;
					encodingName  =  EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID[i];
					break;
				}
			}
			
			if(!found){
				encodingName =  defaultEncoding;
			}
			
			int rows = 0;
			int row=0;
			if(fileFormat==0){
				CsvReader csvreader=null;
				
				// A name the JVM does not accept falls back to ISO-8859-1 instead of failing the
				// import.
				Charset charset ;
				try{
					charset=Charset.forName(encodingName);
				} catch (Exception e) {
					charset=Charset.forName("ISO-8859-1") ;
				}
				
				fis = new FileInputStream(filepath);
				csvreader = new CsvReader(fis,charset);
				if(delimeter!=null&&delimeter.length()==1){
					csvreader.setDelimiter(delimeter.charAt(0));
				}
				if(textQualifier!=null&&textQualifier.length()==1){
					csvreader.setTextQualifier(textQualifier.charAt(0));
				}
				
				
				csvreader.readHeaders();
				String inputHeaders[] = csvreader.getHeaders();
				
				HashMap<String, Integer> headerRowMap = new HashMap<String, Integer>();
						
				// Headers are matched case-insensitively and stored under the fixed key names, so
				// the lookups below do not depend on the file's casing. Other headers map to a
				// property only when they equal its name; if a header repeats, the later column
				// wins.
				for(int i=0; i<inputHeaders.length; i++){
					
					if(inputHeaders[i]==null){
						continue;
					}
							
					if(inputHeaders[i].equalsIgnoreCase("Code")){
						headerRowMap.put("Code", new Integer(i));
					} else if(inputHeaders[i].equalsIgnoreCase("Description")){
						headerRowMap.put("Description", new Integer(i));
					} else if(inputHeaders[i].equalsIgnoreCase("Parent Code")){
						headerRowMap.put("Parent Code", new Integer(i));
					} else if(inputHeaders[i].equalsIgnoreCase("Is_Nav Ind")){
						headerRowMap.put("Is_Nav Ind", new Integer(i));
					} else if(inputHeaders[i].equalsIgnoreCase("Allow Assignmnet")){
						headerRowMap.put("Allow Assignmnet", new Integer(i));
					} else if(inputHeaders[i].equalsIgnoreCase("Code Owner")){
						headerRowMap.put("Code Owner", new Integer(i));
					} else if(inputHeaders[i].equalsIgnoreCase("User Group IND")){
						headerRowMap.put("User Group IND", new Integer(i));
					} else if(inputHeaders[i].equalsIgnoreCase("Is Active")){
						headerRowMap.put("Is Active", new Integer(i));
					} else if(inputHeaders[i].equalsIgnoreCase("ALL Languages")){
						headerRowMap.put("ALL Languages", new Integer(i));
					} else if(inputHeaders[i].equalsIgnoreCase("Sequence")){
						headerRowMap.put("Sequence", new Integer(i));
					} else if(propList!=null){
							for(Bproperty bproperty : propList){
								if(inputHeaders[i].equalsIgnoreCase(bproperty.getPropertyName())){
									headerRowMap.put(bproperty.getPropertyName(), new Integer(i));
									break;
								}
							}	
					}
					
				}
				
				// Hierarchical sets reject a file without the three columns. For flat sets a
				// missing Code column is mapped to the first column.
				if(isHierarchy){ //hierarchy
					boolean isFormatValid = false;
					if(headerRowMap.containsKey("Code")&&headerRowMap.containsKey("Parent Code")&& headerRowMap.containsKey("Description")){
						isFormatValid = true;
					} 
					
					if(!isFormatValid){
						throw new Exception("File format is not valid, need at least code, description and parent code");
					}
				} else if(!headerRowMap.containsKey("Code")){
					//no code column: take the first column as code
					headerRowMap.put("Code", new Integer(0));
				}
				
				boolean isValidRow = true;
				// New details get temporary negative ids. They are pre-decremented so each is
				// distinct within this import: a start of -5000 gives -5001, then -5002.
				long newId =-System.currentTimeMillis(); 
				while (csvreader.readRecord()){
				
					isValidRow = true;
					
					String code = csvreader.get("Code");
					String description = null;
					if(headerRowMap.containsKey("Description")){
						description = csvreader.get("Description");
					}				
					
					// Rows with neither a code nor a description are skipped and do not advance
					// the row counter.
					if(((code==null||code.length()==0)&&(description==null||description.length()==0))){
						isValidRow = false;
					}
					
					if(isValidRow){
					
						// This counts every row with a code or description, including rows skipped
						// by the add and update flags. The count is the default sequence number:
						// the third such row gets 3.
						row++;
						
						// For a code repeated in the file, an existing detail is updated again and
						// the last row wins. A new code gets a second detail with a fresh id that
						// replaces the first in updatedDetailMap, while its property values keep
						// collecting in the one map keyed by code.
						BcodeSetDetail detail =existDetailMap.get(code);
						if(detail==null){
							if(addCodes){
								isValidRow=true;
								detail = new BcodeSetDetail();
								detail.setCodeSetDetailId(--newId);

								detail.setCode(code);
								updatedDetailMap.put(detail.getCode(), detail);
							} else {
								isValidRow=false;
							}
							
						} else {
							// An existing code always goes into updatedDetailMap, which keeps it
							// out of the delete set built at 744. With updateCodes off it gets
							// reclock 1, as untouched codes do at 756, and no field is taken from
							// the file.
							if(updateCodes){
								isValidRow=true;
								detail.setReclock(null);
							} else {
								isValidRow=false;
								detail.setReclock(new Long(1));
							}

							updatedDetailMap.put(detail.getCode(), detail);
						}
						
						if(isValidRow&&detail!=null){
							// An empty description falls back to the code.
							if(description!=null&&description.length()>0){
								detail.setDescription(description);
							} else {
								detail.setDescription(code);
							}
							
							// The CSV value is taken as read, so an empty cell gives an empty
							// parent code. The Excel branch turns an empty cell into null.
							if(headerRowMap.containsKey("Parent Code")){
								detail.setParentCode(csvreader.get("Parent Code"));
							} else {
								detail.setParentCode(null);
							}
							
							// A blank or absent cell keeps the stored value; new details start at
							// 0. Any non-blank value not in the true list becomes 0.
							Long navInd = detail.getNavigationElementInd()==null?new Long(0):detail.getNavigationElementInd();

							if(headerRowMap.containsKey("Is_Nav Ind")){
								String nav =csvreader.get("Is_Nav Ind");
								if(nav!=null&&nav.trim().length()>0){
									if(nav.equalsIgnoreCase("1")||nav.equalsIgnoreCase("true")||nav.equalsIgnoreCase("yes")||nav.equalsIgnoreCase("t")||nav.equalsIgnoreCase("y")){
										navInd = new Long(1);
									} else if(nav.equalsIgnoreCase("0")||nav.equalsIgnoreCase("false")||nav.equalsIgnoreCase("no")||nav.equalsIgnoreCase("f")||nav.equalsIgnoreCase("n")){
										navInd = new Long(0);
									} else {
										navInd = new Long(0);
									}
								}
							}
							
							// This runs after Is_Nav Ind and inverts it: a true value gives navInd
							// 0, a false value gives 1, anything else 0. When both columns are
							// present, a non-blank Allow Assignmnet cell overrides Is_Nav Ind.
							if(headerRowMap.containsKey("Allow Assignmnet")){
								String nav =csvreader.get("Allow Assignmnet");
								if(nav!=null&&nav.trim().length()>0){
									if(nav.equals("1")||nav.equalsIgnoreCase("true")||nav.equalsIgnoreCase("yes")||nav.equalsIgnoreCase("t")||nav.equalsIgnoreCase("y")){
										navInd = new Long(0);
									} else if(nav.equalsIgnoreCase("0")||nav.equalsIgnoreCase("false")||nav.equalsIgnoreCase("no")||nav.equalsIgnoreCase("f")||nav.equalsIgnoreCase("n")){
										navInd = new Long(1);
									} else {
										navInd = new Long(0);
									}
								}
							}
							
							detail.setNavigationElementInd(navInd);
							
							String owner = detail.getOwner();
							// When the column is present, a blank cell clears the owner. When it
							// is absent, the stored owner is kept.
							if(headerRowMap.containsKey("Code Owner")){
								owner =csvreader.get("Code Owner");
								if(owner!=null&&owner.trim().length()>0){
									detail.setOwner(owner);
								} else {
									detail.setOwner(null);
								}
							} else {
								detail.setOwner(owner);
							}
							
							// The values user or 0 give 0, group or 1 give 1, any other non-blank
							// value gives 0, and a blank cell keeps the stored value.
							Long userOrGroup = detail.getUserGroupInd();
							if(headerRowMap.containsKey("User Group IND")){
								String gn =csvreader.get("User Group IND");
								if(gn!=null&&gn.trim().length()>0){
									if(gn.equalsIgnoreCase("user")||gn.equalsIgnoreCase("0")){
										userOrGroup = new Long(0);
									} else if(gn.equalsIgnoreCase("group")||gn.equalsIgnoreCase("1")){
										userOrGroup = new Long(1);
									} else {
										userOrGroup = new Long(0);
									}
								}
							}
							
							// A detail with an owner never keeps a null user/group indicator; it
							// becomes 0. Without an owner the value may stay null.
							if(detail.getOwner()!=null){
								detail.setUserGroupInd(userOrGroup==null?new Long(0):userOrGroup);
							}else{
								detail.setUserGroupInd(userOrGroup);
							}
		
							// New details default to active (1). The values 0, 1 and 2 come from
							// the listed words, and any unrecognised non-blank value gives 1.
							Long isActive = detail.getIsActiveInd()==null?new Long(1):detail.getIsActiveInd();
							
							if(headerRowMap.containsKey("Is Active")){
								String act =csvreader.get("Is Active");
								if(act!=null&&act.trim().length()>0){
									if(act.equalsIgnoreCase("1")||act.equalsIgnoreCase("true")||act.equalsIgnoreCase("yes")||act.equalsIgnoreCase("t")||act.equalsIgnoreCase("y")||act.equalsIgnoreCase("active")){
										isActive = new Long(1);
									} else if(act.equalsIgnoreCase("0")||act.equalsIgnoreCase("false")||act.equalsIgnoreCase("no")||act.equalsIgnoreCase("f")||act.equalsIgnoreCase("n")||act.equalsIgnoreCase("inactive")){
										isActive = new Long(0);
									} else if(act.equalsIgnoreCase("2")||act.equalsIgnoreCase("pending")){
										isActive = new Long(2);
									} else {
										isActive = new Long(1);
									}
								}
							}
							detail.setIsActiveInd(isActive);
							
							String allLanguages = null;
							
							if(headerRowMap.containsKey("ALL Languages")){
								allLanguages =csvreader.get("ALL Languages");
							}
							
							// In CSV, a blank or absent cell keeps the stored languages value.
							if(allLanguages!=null&&!allLanguages.equals("")){
								detail.setAllLanguages(	allLanguages);
							}
							
							// A missing or non-numeric Sequence cell falls back to the row
							// counter. Long rejects null and padded text with
							// NumberFormatException.
							Long seqNum = new Long(row);
							if(headerRowMap.containsKey("Sequence")){
								try{
									seqNum=new Long(csvreader.get("Sequence"));
								} catch (NumberFormatException e) {
									seqNum = new Long(row);
								}
							}
							detail.setSequenceNum(seqNum);
							
							
							// Property values are grouped by code. Stored values are found by
							// detail id and rekeyed with the PROP_ prefix so they match the
							// lookups below; file columns then overwrite only the properties they
							// carry.
							HashMap<String, BpropertyValue>  propValMap = propDetailMap.get(code);
							if(propValMap==null){
								propValMap = new HashMap<String, BpropertyValue>();
								HashMap<String, BpropertyValue> propIdValMap = codeSetPropertyDetailCodeValuesMap.get(detail.getCodeSetDetailId().toString());
								if(propIdValMap!=null){
									for(Map.Entry<String, BpropertyValue> e:propIdValMap.entrySet()){
										propValMap.put("PROP_"+e.getKey(), e.getValue());
									}
								}
								
								propDetailMap.put(code, propValMap);
							}
							if(propList!=null){
								for(Bproperty bproperty : propList){
									if(headerRowMap.containsKey(bproperty.getPropertyName())){
										String propVal =csvreader.get(bproperty.getPropertyName());
										BpropertyValue propValObj = propValMap.get("PROP_"+bproperty.getPropertyId());
										if(propValObj==null){
											 propValObj = new BpropertyValue(bproperty, "BcodeSetDetail", detail.getCodeSetDetailId(), propVal);
										}
										
										propValObj.setPropertyValue(propVal);
										propValMap.put("PROP_"+bproperty.getPropertyId(), propValObj);
									}
								}	
							}
							
							updatedDetailMap.put(detail.getCode(), detail);
						}
					}
				}
			} else {
				Row headerRow;
				Cell cell;
				HSSFWorkbook hwb =null;
				HSSFSheet hsheet =null;
				XSSFWorkbook xwb =null;
				XSSFSheet xsheet =null;
				FormulaEvaluator excelEvaluator=null;

				
				// Format 1 is XLS; every other non-CSV format reaching here is XLSX. Only the
				// first sheet is read.
				if(fileFormat==1){
					//xls
					fis = new FileInputStream(filepath);
					hwb = new HSSFWorkbook(fis);
					hsheet = hwb.getSheetAt(0);
					excelEvaluator = hwb.getCreationHelper().createFormulaEvaluator();
					rows = hsheet.getPhysicalNumberOfRows();
				} else {
					//xlsx
					fis = new FileInputStream(filepath);
					xwb = new XSSFWorkbook(fis);
					xsheet = xwb.getSheetAt(0);
					excelEvaluator = xwb.getCreationHelper().createFormulaEvaluator();
					rows = xsheet.getPhysicalNumberOfRows();
				}
				 // At least two physical rows are needed: the header in row 0 plus data.
				 if (rows > 1) {
					headerRow=null;
					if(fileFormat==1){
						if(hsheet!=null){
							headerRow= hsheet.getRow(0);
						}
					} else {
						if(xsheet!=null){
							headerRow= xsheet.getRow(0);
						}
					}
					
					
					if(headerRow==null){
						throw new Exception("header row not found");
					}
					
					HashMap<String, Integer> headerRowMap = new HashMap<String, Integer>();
					
					int cells = headerRow.getPhysicalNumberOfCells();
						
					// Blank header cells are skipped; the rest follow the same matching rules as
					// the CSV headers.
					for(int c=0;c<cells;c++){
						cell = headerRow.getCell(c);
						String value = getCellValueExcel(excelEvaluator, cell);
						
						if (value ==null||value.trim().length()==0){
							continue;
						}
								
						if(value.equalsIgnoreCase("Code")){
							headerRowMap.put("Code", new Integer(c));
						} else if(value.equalsIgnoreCase("Description")){
							headerRowMap.put("Description", new Integer(c));
						} else if(value.equalsIgnoreCase("Parent Code")){
							headerRowMap.put("Parent Code", new Integer(c));
						} else if(value.equalsIgnoreCase("Is_Nav Ind")){
							headerRowMap.put("Is_Nav Ind", new Integer(c));
						} else if(value.equalsIgnoreCase("Allow Assignmnet")){
							headerRowMap.put("Allow Assignmnet", new Integer(c));
						} else if(value.equalsIgnoreCase("Code Owner")){
							headerRowMap.put("Code Owner", new Integer(c));
						} else if(value.equalsIgnoreCase("User Group IND")){
							headerRowMap.put("User Group IND", new Integer(c));
						} else if(value.equalsIgnoreCase("Is Active")){
							headerRowMap.put("Is Active", new Integer(c));
						} else if(value.equalsIgnoreCase("ALL Languages")){
							headerRowMap.put("ALL Languages", new Integer(c));
						} else if(value.equalsIgnoreCase("Sequence")){
							headerRowMap.put("Sequence", new Integer(c));
						} else if(propList!=null){
								for(Bproperty bproperty : propList){
									if(value.equalsIgnoreCase(bproperty.getPropertyName())){
										headerRowMap.put(bproperty.getPropertyName(), new Integer(c));
										break;
									}
								}	
						}
					}
					// headerRow is reused below to hold each data row.
					headerRow = null;
					
					if(isHierarchy){ //hierarchy
						boolean isFormatValid = false;
						if(headerRowMap.containsKey("Code")&&headerRowMap.containsKey("Parent Code")&& headerRowMap.containsKey("Description")){
							isFormatValid = true;
						} 
						if(!isFormatValid){
							throw new Exception("File format is not valid, need at least code, description and parent code");
						}
					} else if(!headerRowMap.containsKey("Code")){
						//no code column: take the first column as code
						headerRowMap.put("Code",new Integer(0));
					}
					
					boolean isValidRow = true;
					long newId =-System.currentTimeMillis();
					
					// Data starts at row 1, and missing rows are skipped without advancing the row
					// counter.
					for(int r=1;r<rows;r++){

						headerRow=null;
						if(fileFormat==1){
							if(hsheet!=null){
								headerRow= hsheet.getRow(r);
							}
						} else {
							if(xsheet!=null){
								headerRow= xsheet.getRow(r);
							}
						}
						
						
						if(headerRow==null){							
							continue;
						}
						
						isValidRow = true;
						
						// The Code key always exists here: it comes from the header or defaults to
						// column 0.
						String code = getCellValueExcel(excelEvaluator, headerRow.getCell( headerRowMap.get("Code").intValue()));
						String description = null;
						if(headerRowMap.containsKey("Description")){
							description = getCellValueExcel(excelEvaluator, headerRow.getCell( headerRowMap.get("Description").intValue()));
						}				
						
						if(((code==null||code.length()==0)&&(description==null||description.length()==0))){
							isValidRow = false;
						}
						
						if(!isValidRow){
							continue;
						}
						
						row++;
						
						BcodeSetDetail detail =existDetailMap.get(code);
						if(detail==null){
							if(addCodes){
								isValidRow=true;
								detail = new BcodeSetDetail();
								detail.setCodeSetDetailId(--newId);

								detail.setCode(code);
								updatedDetailMap.put(detail.getCode(), detail);
							} else {
								isValidRow=false;
							}
							
						} else {
							if(updateCodes){
								isValidRow=true;
								detail.setReclock(null);
							} else {
								isValidRow=false;
								detail.setReclock(new Long(1));
							}

							updatedDetailMap.put(detail.getCode(), detail);
						}
						
						if(isValidRow&&detail!=null){
							if(description!=null&&description.length()>0){
								detail.setDescription(description);
							} else {
								detail.setDescription(code);
							}
							
							if(headerRowMap.containsKey("Parent Code")){
								String parentCode = getCellValueExcel(excelEvaluator, headerRow.getCell( headerRowMap.get("Parent Code").intValue()));
								// An empty parent cell is stored as null.
								if(parentCode!=null&&parentCode.length()>0){
									detail.setParentCode(parentCode);
								} else {
									detail.setParentCode(null);
								}
							} else {
								detail.setParentCode(null);
							}
							
							Long navInd = detail.getNavigationElementInd()==null?new Long(0):detail.getNavigationElementInd();

							if(headerRowMap.containsKey("Is_Nav Ind")){
								String nav = getCellValueExcel(excelEvaluator, headerRow.getCell( headerRowMap.get("Is_Nav Ind").intValue()));
										
								if(nav!=null&&nav.trim().length()>0){
									if(nav.equalsIgnoreCase("1")||nav.equalsIgnoreCase("true")||nav.equalsIgnoreCase("yes")||nav.equalsIgnoreCase("t")||nav.equalsIgnoreCase("y")){
										navInd = new Long(1);
									} else if(nav.equalsIgnoreCase("0")||nav.equalsIgnoreCase("false")||nav.equalsIgnoreCase("no")||nav.equalsIgnoreCase("f")||nav.equalsIgnoreCase("n")){
										navInd = new Long(0);
									} else {
										navInd = new Long(0);
									}
								}
							}
							
							// Same inverted override of Is_Nav Ind as in the CSV branch.
							if(headerRowMap.containsKey("Allow Assignmnet")){
								String nav =getCellValueExcel(excelEvaluator, headerRow.getCell( headerRowMap.get("Allow Assignmnet").intValue()));
										
								if(nav!=null&&nav.trim().length()>0){
									if(nav.equals("1")||nav.equalsIgnoreCase("true")||nav.equalsIgnoreCase("yes")||nav.equalsIgnoreCase("t")||nav.equalsIgnoreCase("y")){
										navInd = new Long(0);
									} else if(nav.equalsIgnoreCase("0")||nav.equalsIgnoreCase("false")||nav.equalsIgnoreCase("no")||nav.equalsIgnoreCase("f")||nav.equalsIgnoreCase("n")){
										navInd = new Long(1);
									} else {
										navInd = new Long(0);
									}
								}
							}
							
							detail.setNavigationElementInd(navInd);
							
							String owner = detail.getOwner();
							if(headerRowMap.containsKey("Code Owner")){
								owner =getCellValueExcel(excelEvaluator, headerRow.getCell( headerRowMap.get("Code Owner").intValue()));
								if(owner!=null&&owner.trim().length()>0){
									detail.setOwner(owner);
								} else {
									detail.setOwner(null);
								}
							} else {
								detail.setOwner(owner);
							}
							
							Long userOrGroup = detail.getUserGroupInd();
							if(headerRowMap.containsKey("User Group IND")){
								String gn =getCellValueExcel(excelEvaluator, headerRow.getCell( headerRowMap.get("User Group IND").intValue()));
								if(gn!=null&&gn.trim().length()>0){
									if(gn.equalsIgnoreCase("user")||gn.equalsIgnoreCase("0")){
										userOrGroup = new Long(0);
									} else if(gn.equalsIgnoreCase("group")||gn.equalsIgnoreCase("1")){
										userOrGroup = new Long(1);
									} else {
										userOrGroup = new Long(0);
									}
								}
							}
							
							if(detail.getOwner()!=null){
								detail.setUserGroupInd(userOrGroup==null?new Long(0):userOrGroup);
							}else{
								detail.setUserGroupInd(userOrGroup);
							}
	
							Long isActive = detail.getIsActiveInd()==null?new Long(1):detail.getIsActiveInd();
							
							if(headerRowMap.containsKey("Is Active")){
								String act = getCellValueExcel(excelEvaluator, headerRow.getCell( headerRowMap.get("Is Active").intValue()));
										
								if(act!=null&&act.trim().length()>0){
									if(act.equalsIgnoreCase("1")||act.equalsIgnoreCase("true")||act.equalsIgnoreCase("yes")||act.equalsIgnoreCase("t")||act.equalsIgnoreCase("y")||act.equalsIgnoreCase("active")){
										isActive = new Long(1);
									} else if(act.equalsIgnoreCase("0")||act.equalsIgnoreCase("false")||act.equalsIgnoreCase("no")||act.equalsIgnoreCase("f")||act.equalsIgnoreCase("n")||act.equalsIgnoreCase("inactive")){
										isActive = new Long(0);
									} else if(act.equalsIgnoreCase("2")||act.equalsIgnoreCase("pending")){
										isActive = new Long(2);
									} else {
										isActive = new Long(1);
									}
								}
							}
							detail.setIsActiveInd(isActive);
							
							// In Excel, an absent column keeps the stored value, and a null from
							// either source is stored as an empty string.
							String allLanguages = detail.getAllLanguages();
							if(headerRowMap.containsKey("ALL Languages")){
								allLanguages =getCellValueExcel(excelEvaluator, headerRow.getCell( headerRowMap.get("ALL Languages").intValue()));
							}
							if(allLanguages==null){
								allLanguages="";
							}
							detail.setAllLanguages(	allLanguages);
							
							Long seqNum = new Long(row);
							if(headerRowMap.containsKey("Sequence")){
								try{
									seqNum=new Long(getCellValueExcel(excelEvaluator, headerRow.getCell( headerRowMap.get("Sequence").intValue())));
								} catch (NumberFormatException e) {
									seqNum = new Long(row);
								}
							}
							detail.setSequenceNum(seqNum);
							
							
							HashMap<String, BpropertyValue>  propValMap = propDetailMap.get(code);
							if(propValMap==null){
								propValMap = new HashMap<String, BpropertyValue>();
								HashMap<String, BpropertyValue> propIdValMap = codeSetPropertyDetailCodeValuesMap.get(detail.getCodeSetDetailId().toString());
								if(propIdValMap!=null){
									for(Map.Entry<String, BpropertyValue> e:propIdValMap.entrySet()){
										propValMap.put("PROP_"+e.getKey(), e.getValue());
									}
								}

								propDetailMap.put(code, propValMap);
							}
							if(propList!=null){
								for(Bproperty bproperty : propList){
									if(headerRowMap.containsKey(bproperty.getPropertyName())){
										String propVal =getCellValueExcel(excelEvaluator, headerRow.getCell( headerRowMap.get(bproperty.getPropertyName()).intValue()));
										BpropertyValue propValObj = propValMap.get("PROP_"+bproperty.getPropertyId());
										if(propValObj==null){
											 propValObj = new BpropertyValue(bproperty, "BcodeSetDetail", detail.getCodeSetDetailId(), propVal);
										}
										
										propValObj.setPropertyValue(propVal);
										propValMap.put("PROP_"+bproperty.getPropertyId(), propValObj);
									}
								}	
							}
							
							updatedDetailMap.put(detail.getCode(), detail);
						}
					
					}
				} else {
					throw new Exception("file has no data");
				}
			}

			HashMap<BcodeSetDetail, ArrayList<ArrayList<?>>>  detailMap = new HashMap<BcodeSetDetail, ArrayList<ArrayList<?>>>();
			HashMap<String, BcodeSetDetail> tobeSavedDetailCodeToObjMap = new HashMap<String, BcodeSetDetail>();
			HashMap<String, String> modCodes=new HashMap<String, String>();
			String code="";
			BcodeSetDetail csd=null;
			// With deleteCodes, every existing code not seen in the file is marked for removal
			// through modCodes and is not saved again.
			if(deleteCodes){
				for (Iterator<String> iterator = existDetailMap.keySet().iterator(); iterator.hasNext();) {
					code=(String)iterator.next();
					csd=existDetailMap.get(code);
					if(!updatedDetailMap.containsKey(code)){
						removedDetailMap.put(code, csd);
						modCodes.put(code, "|D|E|L|");
					}
				}
			} else {
				// Without deleteCodes, existing codes missing from the file are still saved,
				// unchanged with reclock 1, along with their stored property values.
				ArrayList<ArrayList<?>> detailCodePropAndRuleInfoList = null;
	
				for (Iterator<String> iterator = existDetailMap.keySet().iterator(); iterator.hasNext();) {
					code=iterator.next();
					csd=existDetailMap.get(code);
					if(!updatedDetailMap.containsKey(code)){
						csd.setReclock(new Long(1));
						detailCodePropAndRuleInfoList= new ArrayList<ArrayList<?>>();
						detailMap.put(csd, detailCodePropAndRuleInfoList);
	
						tobeSavedDetailCodeToObjMap.put(code, csd);
						HashMap<String, BpropertyValue>  propValMap = propDetailMap.get(code);
						if(propValMap==null){
							propValMap = new HashMap<String, BpropertyValue>();
							HashMap<String, BpropertyValue> propIdValMap = codeSetPropertyDetailCodeValuesMap.get(csd.getCodeSetDetailId().toString());
							if(propIdValMap!=null){
								for(Map.Entry<String, BpropertyValue> e:propIdValMap.entrySet()){
									propValMap.put("PROP_"+e.getKey(), e.getValue());
								}
								propDetailMap.put(code, propValMap);
	
							}
						}
					}
				}
			}
			// Adds every imported or kept detail to the save set, except those marked for removal.
			for (Map.Entry<String, BcodeSetDetail> e : updatedDetailMap.entrySet()){
				if(e.getValue()==null){
					continue;
				}
				ArrayList<ArrayList<?>> detailCodePropAndRuleInfoList = new ArrayList<ArrayList<?>>();
				//check if will be removed
				if(removedDetailMap.containsKey(e.getValue().getCode())){
					continue;
				}
				detailMap.put(e.getValue(), detailCodePropAndRuleInfoList);
				tobeSavedDetailCodeToObjMap.put(e.getValue().getCode(), e.getValue());
			}
			
			// Property value lists are keyed by the detail id as a string. New details use their
			// temporary negative id here.
			HashMap<String, ArrayList<BpropertyValue>> detailCodeIdToCodeSetPropertyValueListMap = new HashMap<String, ArrayList<BpropertyValue>>();
			
			for (Map.Entry<String, HashMap<String, BpropertyValue>> e : propDetailMap.entrySet()){
				csd = tobeSavedDetailCodeToObjMap.get(e.getKey());
				if(csd!=null){
					ArrayList<BpropertyValue> propvalList = new ArrayList<BpropertyValue>();
					if(e.getValue()!=null){
						for (Map.Entry<String, BpropertyValue> e1 : e.getValue().entrySet()){
							propvalList.add(e1.getValue());
						}
					}
					detailCodeIdToCodeSetPropertyValueListMap.put(csd.getCodeSetDetailId().toString(), propvalList);
				}
			}
			
			ArrayList<BcodeSetLevel> codeSetLevelList = loadCodeSetLevelList(codeSetObject);
			
			
			boolean skipCodeSetPropertyInfoUpdateFlag=false;
			// All kept, changed, new and removed codes go to the facade in one call, together with
			// the property list and the per-detail value lists.
			codeSetObject=pf_.storeCodeSet(codeSetObject, codeSetLevelList,
					skipCodeSetPropertyInfoUpdateFlag, propList, null, detailCodeIdToCodeSetPropertyValueListMap, detailMap, modCodes, curSession);
			
			getLogger().fine("saveFromImport save data - PTime = "+(System.currentTimeMillis()-startTime));
			startTime = System.currentTimeMillis();
		} catch (Exception e) {
			// Every failure, including the validation errors above, reaches the caller wrapped
			// with the original as its cause.
			throw new Exception(e);
		}finally  {
			// The stream opened for any format is closed here on both success and failure.
			if(fis!= null){
				fis.close();
				fis=null;
			}
		}

	
		return codeSetObject;
	}

}
