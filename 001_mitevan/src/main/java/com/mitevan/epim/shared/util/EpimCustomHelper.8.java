package com.mitevan.epim.shared.util;

import com.csvreader.CsvReader;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.Bsession;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for custom code set imports. Each run logs through the shared facade logger.
 */
public class EpimCustomHelper {
	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");

	/**
	 *	Create code sets from CSV file then import details
	 *	Parameter:
	 *	@param	bsession the EPIM session
	 *	@param 	filePath the import csv file
	 *	@param	encoding the encoding of the csv file
	 *	@param	fileType the file type
	 *	@param	delimiter the delimiter
	 *	@param	textQualifier the textQualifier such as "
	 *	@param	addFlag true if user want to add detail
	 *	@param	updateFlag true if user want to update detail
	 *	@param	deleteFlag the delete flag passed on to updateCodeSet
	 *	@param	extraInfoMap extra import information
	 *	@param	errMsg the error message if having error
	 *	@return	true if successful
	 */
	@SuppressWarnings({ "unused", "rawtypes" })	
	private static boolean importMultiCodeSetsFromCsvFile(Bsession bsession, String filePath, 
			String encoding, String fileType, String delimiter, String textQualifier, 
			boolean addFlag, boolean updateFlag, boolean deleteFlag, HashMap extraInfoMap, StringBuffer errMsg) {
			BcodeSet codeSet = null;
						
			System.currentTimeMillis();
			// Holds the details already stored for the current code set, keyed by code. Rows are
			// matched against it to decide between add and update.
			OrderedHashMap<String, BcodeSetDetail> existDetailMap = new OrderedHashMap<String, BcodeSetDetail>();
			ArrayList<Bproperty> codeSetPropertyList = new ArrayList<Bproperty>();			
			HashMap<String, BpropertyValue> propValMap = null;
			// Maps a stored detail id (as a string) to that detail's stored property values, keyed
			// by property id string. It is rebuilt for each code set.
			HashMap<String, HashMap<String, BpropertyValue>> codeSetPropertyDetailCodeValuesMap = new HashMap<String, HashMap<String, BpropertyValue>>();
			HashMap<String, BcodeSetDetail> updatedDetailMap = new HashMap<String, BcodeSetDetail>();
			// Maps a code to the property values to save for it, keyed as "PROP_" plus the
			// property id.
			HashMap<String, HashMap<String, BpropertyValue>> propDetailMap = new HashMap<String, HashMap<String, BpropertyValue>>(); 
			
			boolean isHierarchy = false;
			String curDelimiter = delimiter;
			if(curDelimiter == null || curDelimiter.equals("")){
				curDelimiter = ",";
			}
			String curTextQualifier = textQualifier;
			if(curTextQualifier == null || curTextQualifier.equals("")){
				curTextQualifier = "\"";
			}
			CsvReader csvreader = null;		
			
			// Charset.forName throws on a null, malformed or unsupported name, so any of these
			// falls back to ISO-8859-1.
			Charset charset = null;
			try {
				charset = Charset.forName(encoding);
			}
			catch (Exception e) {
				charset = Charset.forName("ISO-8859-1");
			}
					
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(filePath);
			}
			catch (Exception ex) {
				ex.printStackTrace();
				errMsg.append(ex.getMessage());
				return false;
			}
			csvreader = new CsvReader(fis, charset);
		
			// Only a one-character delimiter reaches the reader. A longer value is ignored and the
			// reader keeps its own default.
			if(curDelimiter != null && curDelimiter.length() == 1){
				csvreader.setDelimiter(curDelimiter.charAt(0));
			}
			if (textQualifier != null && textQualifier.length() == 1) {
				csvreader.setTextQualifier(textQualifier.charAt(0));
			}
			String[] inputHeaders = null;
			try{
				csvreader.readHeaders();
				inputHeaders = csvreader.getHeaders();
			}
			catch(Exception ex){
				ex.printStackTrace();
				errMsg.append(ex.getMessage());
				try {
					if (csvreader != null) {
						csvreader.close();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
			
			boolean hasCodeSetNameFlag = false; 
			HashMap<String, Integer> headerRowMap = new HashMap<String, Integer>();
			String colName = "";
			// The fixed column names are matched case-insensitively and stored under one spelling,
			// so later containsKey checks use that spelling. Any other header is stored exactly as
			// written and later matched against property names.
			for(int i=0; i<inputHeaders.length; i++){
				colName = inputHeaders[i];
				if(colName == null){
					continue;
				} 
				else if (colName.equalsIgnoreCase("CodeSetName")) {
					headerRowMap.put("CodeSetName", new Integer(i));
					hasCodeSetNameFlag = true;
				}
				else if (colName.equalsIgnoreCase("Code")) {
					headerRowMap.put("Code", new Integer(i));
				}
				else if (colName.equalsIgnoreCase("Description")) {
					headerRowMap.put("Description", new Integer(i));
				}
				else if (colName.equalsIgnoreCase("Parent Code")) {
					// A "Parent Code" column alone switches the whole file to hierarchy mode,
					// which also requires Code and Description.
					isHierarchy = true;
					headerRowMap.put("Parent Code", new Integer(i));
				}
				else if (colName.equalsIgnoreCase("Is_Nav Ind")) {
					headerRowMap.put("Is_Nav Ind", new Integer(i));
				}
				else if (colName.equalsIgnoreCase("isNavInd")) {
					headerRowMap.put("isNavInd", new Integer(i));
				}
				else if (colName.equalsIgnoreCase("Allow Assignmnet")) {
					headerRowMap.put("Allow Assignmnet", new Integer(i));
				}
				else if (colName.equalsIgnoreCase("Code Owner")) {
					headerRowMap.put("Code Owner", new Integer(i));
				}
				else if (colName.equalsIgnoreCase("User Group IND")) {
					headerRowMap.put("User Group IND", new Integer(i));
				}
				else if (colName.equalsIgnoreCase("Is Active")) {
					headerRowMap.put("Is Active", new Integer(i));
				}
				else if (colName.equalsIgnoreCase("ALL Languages")) {
					headerRowMap.put("ALL Languages", new Integer(i));
				}
				else if (colName.equalsIgnoreCase("Sequence")) {
					headerRowMap.put("Sequence", new Integer(i));
				}
				else{
					headerRowMap.put(colName, new Integer(i));
				}
			}
			if(!hasCodeSetNameFlag){
				errMsg.append("File format is not valid, need the column: CodeSetName");
				logger.severe("File format is not valid, need the column: CodeSetName");
				csvreader.close();
				return false;
			}					
			if(isHierarchy) {
				boolean isFormatValid = false;
				if(headerRowMap.containsKey("Code") && 
						headerRowMap.containsKey("Parent Code") && 
							headerRowMap.containsKey("Description")){
					isFormatValid = true;
				}

				if(!isFormatValid){
					errMsg.append("File format is not valid, need at least code, description and parent code");
					logger.severe("File format is not valid, need at least code, description and parent code");					
					csvreader.close();
					return false;
				}
			}
			else {
				boolean isFormatValid = false;						
				if(headerRowMap.containsKey("Code") && 
						headerRowMap.containsKey("Description")){
					isFormatValid = true;
				}
				if(!isFormatValid){
					errMsg.append("File format is not valid, need at least code, description");
					logger.severe("File format is not valid, need at least code, description");					
					csvreader.close();
					return false;
				}
			}
			
			// Ids for new code sets and new details share this one counter. They start at the
			// negated current time and count down, so they stay negative and distinct within the
			// run. For example, at 1700000000000 ms the first new object gets -1700000000000 and
			// the next gets -1700000000001.
			long newId = -System.currentTimeMillis();
			long row = 0;
			
			String nav = "";
			Long navInd = null;
			String code = "";
			String description = "";
			String codeSetName = "";
			String curCodeSetName = "";
			boolean needLoadNextCodeSetFlag = false;
			boolean needSaveCurCodeSetFalg = false;
			BcodeSetDetail detail = null;
			boolean isValidRow = true;
			
			String owner = "";
			Long userOrGroup = null;
			Long isActive = null;
			String allLanguages = "";
			Long seqNum = null;
			
			try{						
				while(csvreader.readRecord()){
					// Counts data records from 1, excluding the header. Skipped rows are counted
					// too, so messages and default sequence numbers follow the file's record
					// order.
					row++;
					isValidRow = true;
					codeSetName = csvreader.get("CodeSetName");
					if(codeSetName == null || codeSetName.equals("")){
						continue;
					}
	
					// Rows for a code set are expected to be contiguous. The previous set is saved
					// only when the name changes, and the last set is saved after the loop. A name
					// that reappears later is loaded and saved a second time.
					if(curCodeSetName.equals("")){
						curCodeSetName = codeSetName;
						needSaveCurCodeSetFalg = false;
						needLoadNextCodeSetFlag = true;
					} else if(codeSetName.equals(curCodeSetName)){
							needSaveCurCodeSetFalg = false;
							needLoadNextCodeSetFlag = false;
						}
						else{
							curCodeSetName = codeSetName;
							needSaveCurCodeSetFalg = true;
							needLoadNextCodeSetFlag = true;
						}
			
						if (needSaveCurCodeSetFalg) 
						{
							// A failed save is only printed. The import goes on with the next code
							// set and still returns true.
							try{
								updateCodeSet(codeSet, codeSetPropertyList, 
										existDetailMap, updatedDetailMap,					
										codeSetPropertyDetailCodeValuesMap, propDetailMap,
										deleteFlag, errMsg, bsession);										
							}
							catch(Exception ex){
								ex.printStackTrace();
							}
						}
										
						// Clearing here keeps details and property values of the previous set from
						// leaking into the next one.
						if (needLoadNextCodeSetFlag){
							codeSet = null;		
							codeSetPropertyList.clear();
							existDetailMap.clear();
							updatedDetailMap.clear();
							codeSetPropertyDetailCodeValuesMap.clear();
							propDetailMap.clear();
							
							//call facade to get codeset
							try{	
								// A lookup failure aborts the import. Code sets saved before this
								// point stay saved.
								codeSet = ProfileFacade.getInstance().getCodeSet(curCodeSetName, bsession);
							}
							catch(Exception ex){
								codeSet = null;
								ex.printStackTrace();
								errMsg.append(ex.getMessage());
								csvreader.close();
								return false;
							}
							
							if (codeSet == null) {
								codeSet = new BcodeSet();
								codeSet.setName(curCodeSetName);
								codeSet.setDescription("Created by custom import at " + new Date().toString());
								codeSet.setCodeSetId(new Long(newId));
								newId--;
								// New hierarchical code sets get a path code of 1 and "." as their
								// delimiter.
								if(headerRowMap.containsKey("Parent Code")){
									codeSet.setPathCode(new Long(1));
									codeSet.setDelimiter(".");
								}
								logger.fine("curCodeSetName = " + curCodeSetName + " Created by custom import at " 
											+ new Date().toString());
							}
							else {
								//call facade to get all codeset details if have
								codeSet = ProfileFacade.getInstance().getCodeSet(codeSet.getCodeSetId(), bsession, false, false);
								try{	
									existDetailMap =  ProfileFacade.getInstance().getCodeSetDetailMap(
											codeSet.getCodeSetId(),false, bsession);
								}
								catch(Exception ex){
									ex.printStackTrace();
									errMsg.append(ex.getMessage());
									csvreader.close();
									return false;
								}
								// A null result is replaced with an empty map so the per-row
								// lookup by code still works.
								if (existDetailMap == null) {
									existDetailMap = new OrderedHashMap<String, BcodeSetDetail>();
								}
								// A failure here is not fatal. The set is then handled as having
								// no properties.
								try {
									codeSetPropertyList = (ArrayList<Bproperty>)PropertyFacade.getInstance().getPropertyList(
											"BcodeSet", codeSet.getCodeSetId(), "sequenceNum", true, true, bsession);
								}
								catch (Exception ex) {
									ex.printStackTrace();
								}
								if (codeSetPropertyList == null) {
									codeSetPropertyList = new ArrayList<Bproperty>();
								}
								if (codeSetPropertyList.size() > 0) {
									propValMap = null;																			
									try {
										List<BpropertyValue> codeSetDetailPropertyValueList = PropertyFacade.getInstance().getPropertyValueList(
												codeSetPropertyList, "BcodeSetDetail", bsession);
										if ((codeSetDetailPropertyValueList != null) && (codeSetDetailPropertyValueList.size() > 0)) {
											Iterator<BpropertyValue> iterator = codeSetDetailPropertyValueList.iterator();
											BpropertyValue propVal = null;
											String codeSetDetailId = "";
											while (iterator.hasNext()) {
												propVal = (BpropertyValue)iterator.next();
												codeSetDetailId = propVal.getObjectId().toString();
												propValMap = codeSetPropertyDetailCodeValuesMap.get(codeSetDetailId);
												if (propValMap == null) {
													propValMap = new HashMap<String, BpropertyValue>();
													codeSetPropertyDetailCodeValuesMap.put(codeSetDetailId, propValMap);
												}
												propValMap.put(propVal.getBproperty().getPropertyId().toString(), propVal);
											}
										}
									}									
									catch (Exception ex1) {
										ex1.printStackTrace();
									}
								}
							}
						}
						
						code = csvreader.get("Code");
						description = null;
						
						if (headerRowMap.containsKey("Description")) {
							description = csvreader.get("Description");
						}
						// A row with only a description passes this check and is handled with an
						// empty code.
						if ((code == null || code.length() == 0) &&
								(description == null || description.length() == 0)) {
							errMsg.append("The row " + row + " is invalid becuase it has no code and description.");
							logger.severe("The row " + row + " is invalid becuase it has no code and description.");
							continue;
						}
						// An unknown code is added only when addFlag is set. A known code is
						// always put in the update map. Without updateFlag it gets reclock 1 and
						// none of its fields change.
						detail = existDetailMap.get(code);
						if (detail == null) {
							if(addFlag){
								isValidRow = true;
								detail = new BcodeSetDetail();
								detail.setCodeSetDetailId(newId -= 1);
								detail.setCode(code);
								updatedDetailMap.put(detail.getCode(), detail);
							} else{
								isValidRow = false;
							}						
						} else {
							if (updateFlag) {
								isValidRow = true;
								detail.setReclock(null);
							} else {
								isValidRow = false;
								detail.setReclock(new Long(1));
							}
							updatedDetailMap.put(detail.getCode(), detail);
						}						
						if(isValidRow && detail != null){
							// When the description is empty, the code is used as the description.
							if (description != null && description.length() > 0) {
								detail.setDescription(description);
							}
							else{
								detail.setDescription(code);
							}							
							
							if (headerRowMap.containsKey("Parent Code")) {								
								detail.setParentCode(csvreader.get("Parent Code"));
							}
							else{
								detail.setParentCode(null);
							}
								
							// Starts from the stored value, or 0 for a new detail. An empty cell
							// leaves it unchanged. When both nav columns exist, "Is_Nav Ind" wins,
							// and an unrecognised value gives 0.
							navInd = detail.getNavigationElementInd()==null ? new Long(0) : detail.getNavigationElementInd();
							nav = "";
							if(headerRowMap.containsKey("Is_Nav Ind")){
								 nav = csvreader.get("Is_Nav Ind");
							}
							else if(headerRowMap.containsKey("isNavInd")){
								 nav = csvreader.get("isNavInd");
							}
	
							if(nav != null && nav.trim().length() > 0){
								if(nav.equalsIgnoreCase("1") || 
										nav.equalsIgnoreCase("true") || 
											nav.equalsIgnoreCase("yes") ||
											nav.equalsIgnoreCase("t") ||
											nav.equalsIgnoreCase("y")){
									navInd = new Long(1);										
								}
								else if(nav.equalsIgnoreCase("0") || 
											nav.equalsIgnoreCase("false") ||
												nav.equalsIgnoreCase("no") ||
												nav.equalsIgnoreCase("f") ||
												nav.equalsIgnoreCase("n")){
										navInd = new Long(0);
								} else { 
									navInd = new Long(0);
								}
							}
	
							// When present, this column overrides the nav value with the opposite
							// meaning: yes gives 0, no gives 1, and anything unrecognised gives 0.
							if (headerRowMap.containsKey("Allow Assignmnet")) {
								nav = csvreader.get("Allow Assignmnet");
								
								if(nav != null && nav.trim().length() > 0){
									if(nav.equalsIgnoreCase("1") || 
											nav.equalsIgnoreCase("true") || 
												nav.equalsIgnoreCase("yes") ||
												nav.equalsIgnoreCase("t") ||
												nav.equalsIgnoreCase("y")){
										navInd = new Long(0);										
									} else if(nav.equalsIgnoreCase("0") || 
												nav.equalsIgnoreCase("false") ||
													nav.equalsIgnoreCase("no") ||
													nav.equalsIgnoreCase("f") ||
													nav.equalsIgnoreCase("n")){
											navInd = new Long(1);
									} else { 
										navInd = new Long(0);
									}
								}
							}
							
							detail.setNavigationElementInd(navInd);
														
							// A blank "Code Owner" cell clears the owner. Without the column, the
							// stored owner is kept.
							owner = detail.getOwner();
							if (headerRowMap.containsKey("Code Owner")) {
								owner = csvreader.get("Code Owner");
								if (owner != null && owner.trim().length()  > 0) {
									detail.setOwner(owner);
								}
								else {
									detail.setOwner(null);
								}
							}									
							else {
								detail.setOwner(owner);
							}
							
							userOrGroup = detail.getUserGroupInd();
							if (headerRowMap.containsKey("User Group IND")) {
								String gn = csvreader.get("User Group IND");
								if (gn != null && gn.trim().length() > 0) {
									if(gn.equalsIgnoreCase("User") || gn.equalsIgnoreCase("0")){
										userOrGroup = new Long(0);
									} else if(gn.equalsIgnoreCase("Group") || gn.equalsIgnoreCase("1")){
											userOrGroup = new Long(1);
										}
										else{
											userOrGroup = new Long(0);
									}
								}
							}
							
							// An owned detail always gets a user/group flag, defaulting to 0. An
							// unrecognised cell value also gives 0.
							if (detail.getOwner() != null) {
								detail.setUserGroupInd(userOrGroup==null ? new Long(0) : userOrGroup);
							}
							else {
								detail.setUserGroupInd(userOrGroup);
							}
							
							// Defaults to active (1) for new details. An unrecognised value also
							// means active.
							isActive = detail.getIsActiveInd()==null ? new Long(1) : detail.getIsActiveInd();
							if (headerRowMap.containsKey("Is Active")) {
								String act = csvreader.get("Is Active");
								if(act != null && act.trim().length() > 0){
									if(act.equalsIgnoreCase("1") || 
											act.equalsIgnoreCase("true") || 
												act.equalsIgnoreCase("yes") ||
												act.equalsIgnoreCase("t") ||
												act.equalsIgnoreCase("y")){
										isActive = new Long(1);										
									}
									else if(act.equalsIgnoreCase("0") || 
												act.equalsIgnoreCase("false") ||
													act.equalsIgnoreCase("no") ||
													act.equalsIgnoreCase("f") ||
													act.equalsIgnoreCase("n")){
											isActive = new Long(0);
									} else { 
										isActive = new Long(1);
									}
								}
							}
							
							detail.setIsActiveInd(isActive);
														
							allLanguages = null;
							if (headerRowMap.containsKey("ALL Languages")) {
								allLanguages = csvreader.get("ALL Languages");
							}
							// An empty cell leaves the stored language value as it is.
							if (allLanguages != null && !allLanguages.equals("")) {
								detail.setAllLanguages(allLanguages);
							}
											
							// The sequence defaults to the row number. An empty or non-numeric
							// "Sequence" cell makes new Long throw NumberFormatException, which
							// falls back to the row number.
							seqNum = new Long(row);
							if (headerRowMap.containsKey("Sequence")) {
								try{
									seqNum = new Long(csvreader.get("Sequence"));
								}
								catch(NumberFormatException e){
									seqNum = new Long(row);
								}
							}
							detail.setSequenceNum(seqNum);
							
							// The first row for a code seeds its map from the stored values,
							// re-keyed from the bare property id to "PROP_" plus id. A repeated
							// code in the same set reuses and overwrites that map.
							propValMap = (HashMap<String, BpropertyValue>)propDetailMap.get(code);
							if (propValMap == null) {
								propValMap = new HashMap<String, BpropertyValue>();
								HashMap<String, BpropertyValue> propIdValMap = 
									codeSetPropertyDetailCodeValuesMap.get(detail.getCodeSetDetailId().toString());
								if (propIdValMap != null) {
									Iterator<Map.Entry<String, BpropertyValue>> itr = propIdValMap.entrySet().iterator();
									while (itr.hasNext()) {
										Map.Entry<String, BpropertyValue> e = itr.next();	
										propValMap.put("PROP_" + e.getKey(), e.getValue());
									}
								}
								propDetailMap.put(code, propValMap);
							}
							
							if ((codeSetPropertyList != null) &&
								   (codeSetPropertyList.size() > 0)) {
								for (Bproperty bproperty : codeSetPropertyList) {
									// Property columns are matched by the exact header text
									// against the property name. An existing value object is
									// reused so its identity is kept on save.
									if (headerRowMap.containsKey(bproperty.getPropertyName())) {
										String propVal = csvreader.get(bproperty.getPropertyName());
										BpropertyValue propValObj = propValMap.get("PROP_" + bproperty.getPropertyId());
										if (propValObj == null) {
											propValObj = new BpropertyValue(bproperty, "BcodeSetDetail", 
																		   detail.getCodeSetDetailId(), propVal);
										}
										propValObj.setPropertyValue(propVal);
										propValMap.put("PROP_" + bproperty.getPropertyId(), propValObj);										
									}
								}
							}							
							updatedDetailMap.put(detail.getCode(), detail);
						}
					}		
				// Saves the last code set read. If no row had a code set name, codeSet is still
				// null here.
				try{
					updateCodeSet(codeSet, codeSetPropertyList, 
								  existDetailMap, updatedDetailMap,					
								  codeSetPropertyDetailCodeValuesMap, propDetailMap,
								  deleteFlag, errMsg, bsession);					
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			
				csvreader.close();
			}		
			catch(Exception ex){
				ex.printStackTrace();
				errMsg.append(ex.getMessage());
				csvreader.close();
				return false;
			}
	
			try {
				if (csvreader != null) {
					csvreader.close();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// Returns true even when rows were rejected or a save failed, so errMsg may still hold
			// messages.
			return true;
		}
}
