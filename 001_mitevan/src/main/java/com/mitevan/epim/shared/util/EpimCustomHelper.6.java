package com.mitevan.epim.shared.util;

import com.csvreader.CsvReader;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetAutoCreate;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BcodeSetLevel;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.Bsession;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EpimCustomHelper {

	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger(
			"com.mitevan.epim.facade");

	/**
	 * Imports code set details from a delimited file into codeSet. addFlag, updateFlag and
	 * deleteFlag govern new, existing and absent codes. Returns false and appends to errMsg on
	 * failure.
	 */
	private static boolean importCodeSetFromCsvFile(Bsession bsession,
			String filePath, String encoding, String fileType,
			String delimiter, String textQualifier, BcodeSet codeSet,
			boolean addFlag, boolean updateFlag, boolean deleteFlag, HashMap extraInfoMap, StringBuffer errMsg) {

		long startTime = System.currentTimeMillis();

		// A failure to load existing details aborts the import, and a null result is treated as an
		// empty code set.
		OrderedHashMap<String, BcodeSetDetail> existDetailMap = new OrderedHashMap<String, BcodeSetDetail>();
		try {
			existDetailMap = ProfileFacade.getInstance().getCodeSetDetailMap(
					codeSet.getCodeSetId(), false, bsession);
		} catch (Exception ex) {
			ex.printStackTrace();
			errMsg.append(ex.getMessage());
			return false;
		}
		if (existDetailMap == null)
			existDetailMap = new OrderedHashMap<String, BcodeSetDetail>();

		// get All property for the codeSet
		ArrayList<Bproperty> codeSetPropertyList = null;
		// A failure to load properties is only printed, and the import goes on with no property
		// columns.
		try {
			codeSetPropertyList = (ArrayList<Bproperty>) PropertyFacade.getInstance()
					.getPropertyList("BcodeSet", codeSet.getCodeSetId(), "sequenceNum", true, true, bsession);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (codeSetPropertyList == null)
			codeSetPropertyList = new ArrayList<Bproperty>();

		// get All existing code set detail property values
		HashMap<String, HashMap<String, BpropertyValue>> codeSetPropertyDetailCodeValuesMap = new HashMap<String, HashMap<String, BpropertyValue>>();
		// Stored property values are grouped by detail id, then by property id, both as strings.
		if (codeSetPropertyList.size() > 0) {
			HashMap<String, BpropertyValue> propValMap = null;
			try {
				List<BpropertyValue> codeSetDetailPropertyValueList = PropertyFacade
						.getInstance().getPropertyValueList(
								codeSetPropertyList, "BcodeSetDetail",bsession);

				if (codeSetDetailPropertyValueList != null
						&& codeSetDetailPropertyValueList.size() > 0) {
					BpropertyValue propVal = null;
					String codeSetDetailId = "";
					for (Iterator iterator = codeSetDetailPropertyValueList.iterator(); iterator
							.hasNext();) {
						propVal = (BpropertyValue) iterator.next();
						codeSetDetailId = propVal.getObjectId().toString();
						propValMap = codeSetPropertyDetailCodeValuesMap
								.get(codeSetDetailId);
						if (propValMap == null) {
							propValMap = new HashMap<String, BpropertyValue>();
							codeSetPropertyDetailCodeValuesMap.put(
									codeSetDetailId, propValMap);
						}
						propValMap.put(propVal.getBproperty().getPropertyId()
								.toString(), propVal);
					}

				}
			} catch (Exception ex1) {
				ex1.printStackTrace();
			}

		}

		HashMap<String, BcodeSetDetail> updatedDetailMap = new HashMap<String, BcodeSetDetail>();
		HashMap<String, BcodeSetDetail> removedDetailMap = new HashMap<String, BcodeSetDetail>();
		HashMap<String, HashMap<String, BpropertyValue>> propDetailMap = new HashMap<String, HashMap<String, BpropertyValue>>();

		// A null or zero hierarchy indicator means a flat code set. This decides the required
		// columns and whether levels and auto-creates are loaded.
		boolean isHierarchy = true;
		if (codeSet.getBcodeSetType().getHierarchyInd() == null
				|| codeSet.getBcodeSetType().getHierarchyInd().longValue() == 0)
			isHierarchy = false;

		String curDelimeter = delimiter;
		if (curDelimeter == null || curDelimeter.equals(""))
			curDelimeter = ",";

		String curTextQualifier = textQualifier;
		if (curTextQualifier == null || curTextQualifier.equals(""))
			curTextQualifier = "\"";

		CsvReader csvreader = null;
		Charset charset = null;		
		try
		{
			// A null or unknown encoding falls back to ISO-8859-1 instead of failing.
			charset = Charset.forName(encoding);
		}catch(Exception e) {
			charset = Charset.forName("ISO-8859-1");
		}	
		FileInputStream fis = null;
		
		try {
			fis = new FileInputStream(filePath);
			
		} catch (Exception ex) {
			ex.printStackTrace();
			errMsg.append(ex.getMessage());
			return false;
		}
		csvreader = new CsvReader(fis, charset);
		// A delimiter longer than one character is ignored, leaving the reader's default.
		if (curDelimeter != null && curDelimeter.length() == 1)
			csvreader.setDelimiter(curDelimeter.charAt(0));
		if (textQualifier != null && textQualifier.length() == 1)
			csvreader.setTextQualifier(textQualifier.charAt(0));

		String[] inputHeaders = null;
		try {
			csvreader.readHeaders();
			inputHeaders = csvreader.getHeaders();
		} catch (Exception ex) {
			ex.printStackTrace();
			errMsg.append(ex.getMessage());
			return false;
		}

		// process header info
		HashMap<String, Integer> headerRowMap = new HashMap<String, Integer>();

		String colName = "";
		// Header names match case-insensitively and are stored under a fixed spelling. Property
		// columns are stored under the property's own name, and the first matching property wins.
		for (int i = 0; i < inputHeaders.length; i++) {
			colName = inputHeaders[i];
			System.err.println("colName = " + colName);
			if (colName == null)
				continue;

			if (colName.equalsIgnoreCase("Code")) {
				headerRowMap.put("Code", new Integer(i));
			} else if (colName.equalsIgnoreCase("Description")) {
				headerRowMap.put("Description", new Integer(i));
			} else if (colName.equalsIgnoreCase("Parent Code")) {
				headerRowMap.put("Parent Code", new Integer(i));
			} else if (colName.equalsIgnoreCase("Is_Nav Ind")) {
				headerRowMap.put("Is_Nav Ind", new Integer(i));
			} else if (colName.equalsIgnoreCase("isNavInd")) {
				headerRowMap.put("isNavInd", new Integer(i));
			} else if (colName.equalsIgnoreCase("Allow Assignmnet")) {
				headerRowMap.put("Allow Assignmnet", new Integer(i));
			} else if (colName.equalsIgnoreCase("Code Owner")) {
				headerRowMap.put("Code Owner", new Integer(i));
			} else if (colName.equalsIgnoreCase("User Group IND")) {
				headerRowMap.put("User Group IND", new Integer(i));
			} else if (colName.equalsIgnoreCase("Is Active")) {
				headerRowMap.put("Is Active", new Integer(i));
			} else if (colName.equalsIgnoreCase("ALL Languages")) {
				headerRowMap.put("ALL Languages", new Integer(i));
			} else if (colName.equalsIgnoreCase("Sequence")) {
				headerRowMap.put("Sequence", new Integer(i));
			} else if (codeSetPropertyList != null
					&& codeSetPropertyList.size() > 0) {

				for (Iterator iterator = codeSetPropertyList.iterator(); iterator
						.hasNext();) {
					Bproperty bproperty = (Bproperty) iterator.next();
					if (colName.equalsIgnoreCase(bproperty.getPropertyName())) {

						headerRowMap.put(bproperty.getPropertyName(),
								new Integer(i));
						break;
					}

				}

			}

		}

		// Hierarchical code sets also require Parent Code. Otherwise only Code and Description are
		// required.
		boolean isFormatValid = false;
		// check whether the format meet the basic requirement
		if (isHierarchy) {
			if (headerRowMap.containsKey("Code")
					&& headerRowMap.containsKey("Parent Code")
					&& headerRowMap.containsKey("Description"))
				isFormatValid = true;
			if (!isFormatValid) {

				errMsg
						.append("File format is not valid, need at least code, description and parent code");
				logger
						.severe("File format is not valid, need at least code, description and parent code");
				csvreader.close();
				return false;
			}
		} else {
			if (headerRowMap.containsKey("Code")
					&& headerRowMap.containsKey("Description"))
				isFormatValid = true;
			if (!isFormatValid) {

				errMsg
						.append("File format is not valid, the code and description are required.");
				logger
						.severe("File format is not valid, the code and description are required.");
				csvreader.close();
				return false;
			}

		}

		// format is valid, process all data

		HashMap<String, BpropertyValue> propValMap = null;

		// New details get negative ids counting down from minus the current time, so they stay
		// distinct from each other within one import. With a clock of 5000 the first new detail
		// gets -5001 and the next -5002. These ids also key the property value lists passed to
		// storeCodeSet.
		long newId = -System.currentTimeMillis();
		long row = 0;
		while (true) {
			try {

				if (csvreader.readRecord())
					row += 1;
				else
					break;

				boolean isValidRow = true;
				String code = csvreader.get("Code");

				String description = null;

				if (headerRowMap.containsKey("Description"))
					description = csvreader.get("Description");

				// A row missing both code and description is reported in errMsg but does not stop
				// the import. A row with only a description still goes on.
				if((code==null ||code.length()==0) && (description==null || description.length()==0)){
					errMsg.append("The row " + row + " is invalid becuase it has no code and description.");
					logger.severe("The row " + row + " is invalid becuase it has no code and description.");
					continue;
				}
				BcodeSetDetail detail = existDetailMap.get(code);
				if (detail == null) {
					if (addFlag) {
						isValidRow = true;
						detail = new BcodeSetDetail();

						detail.setCodeSetDetailId(newId -= 1);
						detail.setCode(code);

						updatedDetailMap.put(detail.getCode(), detail);
					} else {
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
					// An existing detail is recorded even when updates are off, so the delete pass
					// below does not remove it. With reclock 1 it is kept as it was.
					updatedDetailMap.put(detail.getCode(), detail);

				}

				// Rows are skipped here for new codes when adding is off, and for existing codes
				// when updating is off.
				if (!isValidRow || detail == null)
					continue;

				// process for sequence, parentCode, navigation flag, allow
				// assignment, code owner, user group IND, Is active, all
				// languages...

				// set description
				if (description != null && description.length() > 0) {
					detail.setDescription(description);
				} else {
					detail.setDescription(code);
				}

				// set parent code
				if(headerRowMap.containsKey("Parent Code"))
				  detail.setParentCode(csvreader.get("Parent Code"));
				else
					detail.setParentCode(null);

				// set navInd
				String nav = "";
				// An existing navigation flag is kept when the column is absent or blank. A new
				// detail starts at 0, and unrecognised text also gives 0.
				Long navInd = (detail.getNavigationElementInd() == null) ? new Long(
						0)
						: detail.getNavigationElementInd();

				// When both columns are present, "Is_Nav Ind" takes priority over "isNavInd".
				if (headerRowMap.containsKey("Is_Nav Ind")) {
					nav = csvreader.get("Is_Nav Ind");
				}else if(headerRowMap.containsKey("isNavInd")){
					nav = csvreader.get("isNavInd");
				}

				if (nav != null && nav.trim().length() > 0) {
					if (nav.equalsIgnoreCase("1") || nav.equalsIgnoreCase("true")
							|| nav.equalsIgnoreCase("yes") || nav.equalsIgnoreCase("t")||nav.equalsIgnoreCase("y")) {
						navInd = new Long(1);
					} else if (nav.equalsIgnoreCase("0") || nav.equalsIgnoreCase("false")
							|| nav.equalsIgnoreCase("no") || nav.equalsIgnoreCase("f")||nav.equalsIgnoreCase("n")) {
						navInd = new Long(0);
					} else {
						navInd = new Long(0);
					}

				}

				// set AllowAssignment; allowing assignment clears the navigation flag
				if (headerRowMap.containsKey("Allow Assignmnet")) {
					nav = csvreader.get("Allow Assignmnet");

					if (nav != null && nav.trim().length() > 0) {
						if (nav.equalsIgnoreCase("1") || nav.equalsIgnoreCase("true")
								|| nav.equalsIgnoreCase("yes") || nav.equalsIgnoreCase("t")||nav.equalsIgnoreCase("y")) {
							navInd = new Long(0);
						} else if (nav.equalsIgnoreCase("0") || nav.equalsIgnoreCase("false")
								|| nav.equalsIgnoreCase("no") || nav.equalsIgnoreCase("f")||nav.equalsIgnoreCase("n")) {
							navInd = new Long(1);
						} else {
							navInd = new Long(0);
						}

					}

				}
				
				detail.setNavigationElementInd(navInd);


				// If the Code Owner column is present and blank, the owner is cleared. If the
				// column is absent, the existing owner is kept.
				String owner = detail.getOwner();

				if (headerRowMap.containsKey("Code Owner")) {
					owner = csvreader.get("Code Owner");

					if (owner != null && owner.trim().length() > 0) {
						detail.setOwner(owner);
					} else {
						detail.setOwner(null);
					}

				} else {
					detail.setOwner(owner);
				}

				// "user" or "0" gives 0 and "group" or "1" gives 1. Other text gives 0, and a
				// blank or absent column keeps the existing value.
				Long userOrGroup = detail.getUserGroupInd();

				if (headerRowMap.containsKey("User Group IND")) {
					String gn = csvreader.get("User Group IND");
					if (gn != null && gn.trim().length() > 0) {
						if (gn.equalsIgnoreCase("user") || gn.equalsIgnoreCase("0")) {
							userOrGroup = new Long(0);
						} else if (gn.equalsIgnoreCase("group") || gn.equalsIgnoreCase("1")) {
							userOrGroup = new Long(1);
						} else {
							userOrGroup = new Long(0);
						}
					}
				}

				// An owned detail never gets a null indicator; it defaults to 0. Without an owner
				// the value passes through and may be null.
				if (detail.getOwner() != null) {
					detail
							.setUserGroupInd((userOrGroup == null) ? new Long(
									0) : userOrGroup);

				} else {
					detail.setUserGroupInd(userOrGroup);
				}

				// New details default to active, and unrecognised text also means active, unlike
				// the navigation flag.
				Long isActive = (detail.getIsActiveInd() == null) ? new Long(1)
						: detail.getIsActiveInd();

				if (headerRowMap.containsKey("Is Active")) {
					String act = csvreader.get("Is Active");
					if (act != null && act.trim().length() > 0) {
						if (act.equalsIgnoreCase("1") || act.equalsIgnoreCase("true")
								|| act.equalsIgnoreCase("yes") || act.equalsIgnoreCase("t")||act.equalsIgnoreCase("y")) {
							isActive = new Long(1);
						} else if (act.equalsIgnoreCase("0") || act.equalsIgnoreCase("false")
								|| act.equalsIgnoreCase("no") || act.equalsIgnoreCase("f")||act.equalsIgnoreCase("n")) {
							isActive = new Long(0);
						} else {
							isActive = new Long(1);
						}
					}
				}
				detail.setIsActiveInd(isActive);

				String allLanguages = null;
				if (headerRowMap.containsKey("ALL Languages"))
					allLanguages = csvreader.get("ALL Languages");
				// A blank ALL Languages value leaves the detail's existing value as it was.
				if (allLanguages != null && !allLanguages.equals("")) {

					detail.setAllLanguages(allLanguages);
				}

				// set detail sequence
				Long seqNum = new Long(row);

				if (headerRowMap.containsKey("Sequence")) {
					try {
						seqNum = new Long(csvreader.get("Sequence"));
					} catch (NumberFormatException e) {
						seqNum = new Long(row);
					}

				}
                detail.setSequenceNum(seqNum);
				// Property values are grouped by code and seeded once from the stored values,
				// keyed by "PROP_" plus the property id. A new detail's negative id finds no
				// stored values.
				propValMap = propDetailMap.get(code);
				if (propValMap == null) {
					propValMap = new HashMap<String, BpropertyValue>();

					HashMap<String, BpropertyValue> propIdValMap = codeSetPropertyDetailCodeValuesMap
							.get(detail.getCodeSetDetailId().toString());
					if (propIdValMap != null) {
						for (Map.Entry<String, BpropertyValue> e : propIdValMap
								.entrySet()) {
							propValMap.put("PROP_" + e.getKey(), e.getValue());
						}
					}
					
					propDetailMap.put(code, propValMap);
				}

				// set property valMap

				if (codeSetPropertyList != null) {

					// Only properties with a matching column are touched. An existing value object
					// is reused and given the new text; otherwise one is created for this detail's
					// id.
					for (Object obj : codeSetPropertyList) {
						Bproperty bproperty = (Bproperty) obj;

						if (headerRowMap
								.containsKey(bproperty.getPropertyName())) {
							String propVal = csvreader.get(bproperty
									.getPropertyName());
							BpropertyValue propValObj = propValMap.get("PROP_"+ bproperty.getPropertyId());
							
							if (propValObj == null) 
								propValObj = new BpropertyValue(bproperty,
										"BcodeSetDetail",
										detail.getCodeSetDetailId(), propVal);
							
							propValObj.setPropertyValue(propVal);
							propValMap.put("PROP_"+ bproperty.getPropertyId(), propValObj);
						}

					}

				}
				// A later row with the same code replaces the earlier entry for that code.
				updatedDetailMap.put(detail.getCode(), detail);

			} catch (Exception ex) {
				ex.printStackTrace();
				errMsg.append(ex.getMessage());
				csvreader.close();
				return false;

			}

		}

		csvreader.close();
		
		
		//store the changed code set info
		
		HashMap<BcodeSetDetail, ArrayList<ArrayList<?>>> detailMap = new HashMap<BcodeSetDetail, ArrayList<ArrayList<?>>>();
		HashMap<String, BcodeSetDetail> tobeSavedDetailCodeToObjMap = new HashMap<String, BcodeSetDetail>();
		HashMap<String, String> modCodes = new HashMap<String, String>();
		
		String code = "";
		BcodeSetDetail csd = null;
		// With deleteFlag, every existing code absent from the file is marked for removal in
		// modCodes. Such details are left out of detailMap.
		if(deleteFlag){
			
			for (Iterator<String> itr = existDetailMap.keySet().iterator(); itr
			.hasNext();) {
			code = (String) itr.next();
		
			csd = existDetailMap.get(code);
			
			if (!updatedDetailMap.containsKey(code)){
				// The objects which are not being selected will be deleted
				removedDetailMap.put(code, csd);
				modCodes.put(code, "|D|E|L|");
			}
			}
			
		}else{
			
			ArrayList<ArrayList<?>> detailCodePropAndRuleInfoList = null;
			
			for (Iterator<String> itr = existDetailMap.keySet().iterator(); itr
					.hasNext();) {
				code = (String) itr.next();
			
				csd = existDetailMap.get(code);
				
				// Without deleteFlag, existing codes absent from the file are still passed to
				// storeCodeSet, with reclock 1 and their stored property values, so they are kept
				// unchanged.
				if (!updatedDetailMap.containsKey(code)){
					// The objects which are not being selected are kept unchanged
					csd.setReclock(new Long(1));
					detailCodePropAndRuleInfoList = new ArrayList<ArrayList<?>>();
					detailMap.put(csd, detailCodePropAndRuleInfoList);
					tobeSavedDetailCodeToObjMap.put(code, csd);
					propValMap = propDetailMap.get(code);
	
					if (propValMap == null) {
						propValMap = new HashMap<String, BpropertyValue>();
	
						HashMap<String, BpropertyValue> propIdValMap = codeSetPropertyDetailCodeValuesMap.get(csd.getCodeSetDetailId().toString());
						
						if (propIdValMap != null) {
							for (Map.Entry<String, BpropertyValue> e : propIdValMap
									.entrySet()) {
								propValMap.put("PROP_" + e.getKey(), e.getValue());
							}
							propDetailMap.put(code, propValMap);
						}
					}
				}
			}
		}
		
		
		ArrayList<ArrayList<?>> detailCodePropAndRuleInfoList = null;
		//Store the the updated codeSetDetails
		for(Map.Entry<String, BcodeSetDetail> e: updatedDetailMap.entrySet()){
			
			if(e.getValue()!=null){
				detailCodePropAndRuleInfoList = new ArrayList<ArrayList<?>>();
				if (removedDetailMap.containsKey(e.getValue().getCode()))
					continue;
				detailMap.put(e.getValue(), detailCodePropAndRuleInfoList);
			    tobeSavedDetailCodeToObjMap.put(e.getValue().getCode(),e.getValue() );
			}
		}
		
		
		HashMap<String, ArrayList<BpropertyValue>> detailCodeIdToCodeSetPropertyValueListMap = new HashMap<String, ArrayList<BpropertyValue>>();
		
		
		
		ArrayList<BpropertyValue> propvalList = null;
		// Property value lists are keyed by detail id and built only for details being saved, so
		// removed details send no property values.
		for(Map.Entry<String, HashMap<String, BpropertyValue>> e: propDetailMap.entrySet()){
			
		   csd = tobeSavedDetailCodeToObjMap.get(e.getKey());
			
		   if(csd!=null){
			   propvalList = new ArrayList<BpropertyValue>();
			   if(e.getValue()!=null){
			    
			   for(Map.Entry<String, BpropertyValue> e1: e.getValue().entrySet()){
				       propvalList.add(e1.getValue());
			   }
			   }
			   detailCodeIdToCodeSetPropertyValueListMap.put(csd.getCodeSetDetailId().toString(), propvalList); 
		   }	   
		}
		
		try {	
			
			// For a flat code set, an empty level list and an empty auto-create set are stored.
			ArrayList<BcodeSetLevel> codeSetLevelList = new ArrayList<BcodeSetLevel>();
			HashSet<BcodeSetAutoCreate> hs = new HashSet<BcodeSetAutoCreate>();
			if (isHierarchy) {
				
				codeSetLevelList = loadCodeSetLevelList(codeSet);
				List<BcodeSetAutoCreate> codeSetAutoCreateList = ProfileFacade.getInstance().getCodeSetAutoCreateList(codeSet, bsession);
				hs.addAll(codeSetAutoCreateList);
			}
			codeSet.setBcodeSetAutoCreates(hs);
	
			boolean skipCodeSetPropertyInfoUpdateFlag = true;
			
			codeSet = ProfileFacade.getInstance().storeCodeSet(codeSet, codeSetLevelList, skipCodeSetPropertyInfoUpdateFlag, 
					codeSetPropertyList, null, detailCodeIdToCodeSetPropertyValueListMap, detailMap, modCodes, bsession);
		
			long curTime = System.currentTimeMillis();
			logger.fine("custom codeSet import codeSet name = " + codeSet.getName() + " Ptime= " + (curTime - startTime));
		}
		catch (Exception ex) {
			ex.printStackTrace();
			errMsg.append(ex.getMessage());
			return false;
		}
		
		return true;


	}

	/**
	 * Copies the code set's levels, gives a lone level with no number the level number 1, and
	 * sorts them by level number.
	 */
	private static ArrayList<BcodeSetLevel> loadCodeSetLevelList(BcodeSet codeSet) {

		ArrayList<BcodeSetLevel> codeSetLevelList = new ArrayList<BcodeSetLevel>();
		if ((codeSet != null) && (codeSet.getBcodeSetLevels() != null) && (codeSet.getBcodeSetLevels().size() > 0)) {
			codeSetLevelList.addAll(codeSet.getBcodeSetLevels());
		}

		if (codeSetLevelList.size() == 1) {
			// for the single level, set the level number by default to 1
			BcodeSetLevel curcodeSetLevel = codeSetLevelList.get(0);
			if (curcodeSetLevel.getLevelNum() == null)
				curcodeSetLevel.setLevelNum(new Long(1));
		}
		Collections.sort(codeSetLevelList,  new CodeSetLevelListLevelNumComparator(true));

		return codeSetLevelList;
	}

}
