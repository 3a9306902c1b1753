package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomPropertyRuleObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.StringUtils;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CodeSetUtil extends BaseUtil {
	
	private ProfileFacade pf_ = ProfileFacade.getInstance();;
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	/**
	 * Writes the code set to a CSV file under the configured export path and returns the bare file
	 * name, or null when the id is null or the set has no details. The header is built in the same
	 * column order that each row uses, so the two must change together.
	 */
	private String doExportFileCsv(Long codeSetId, Bsession curSession) throws Exception {
		String fileName = null;
		PrintWriter exportFileWriter = null;
		HashMap<Long, String> languagesMap = new HashMap<Long, String>();
		if (codeSetId == null)
			return null;
		try {
			BcodeSet codeSet = pf_.getCodeSet(codeSetId, curSession);
			if (codeSet == null) {
				getLogger().severe("CodeSet " + codeSetId + " not found.");
				throw new ObjRequiredException("CodeSet " + codeSetId + " not found.");
			}
			String defaultEncoding = envMgr.getConfig("profile.importExport.encoding", "UTF-8");
			String filePath = FileUtility.getValidPathString(envMgr.getConfig("export.output.path"));
			String codeSetName = codeSet.getName();
			// Slashes become underscores so the name cannot add a directory level, and the
			// millisecond time keeps repeated exports apart, e.g. "Sizes/EU" gives
			// "Sizes_EU_<millis>.csv".
			fileName = codeSetName.replace('/', '_') + "_" + System.currentTimeMillis() + ".csv";
			filePath += FileUtility.getValidPathString(fileName);
			try {
				FileOutputStream out = new FileOutputStream(filePath);
				// Autoflush is on, so each println reaches the file as it is written.
				exportFileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, defaultEncoding)), true);
			} catch (IOException ioe) {
				Object vargs[] = new Object[1];
				vargs[0] = filePath;
				throw new CatalogException("codeSetUtil", "catalog.error.initializingExportFile", vargs, ioe, curSession);
			}
			String delimeter = ",";
			String textQualifier = "\"";
			StringBuffer line = new StringBuffer();
			line.append(StringUtils.formatString("Code", delimeter, textQualifier));
			line.append(delimeter + StringUtils.formatString("Description", delimeter, textQualifier));
			// The parent code and assignment columns appear only when the hierarchy indicator is 1
			// or 3; a null indicator leaves them out.
			if (codeSet.getBcodeSetType().getHierarchyInd() != null
				&& (codeSet.getBcodeSetType().getHierarchyInd() == 1 || codeSet.getBcodeSetType().getHierarchyInd() == 3)) {
				line.append(delimeter + StringUtils.formatString("Parent Code", delimeter, textQualifier));
				line.append(delimeter + StringUtils.formatString("Allow Assignmnet", delimeter, textQualifier));
			}
			line.append(delimeter + StringUtils.formatString("Code Owner", delimeter, textQualifier));
			line.append(delimeter + StringUtils.formatString("User Group IND", delimeter, textQualifier));
			line.append(delimeter + StringUtils.formatString("Sequence", delimeter, textQualifier));
			line.append(delimeter + StringUtils.formatString("Is Active", delimeter, textQualifier));
			line.append(delimeter + StringUtils.formatString("ALL Languages", delimeter, textQualifier));
			line.append(delimeter + StringUtils.formatString("Code Id", delimeter, textQualifier));

			// Create codeSet Property list and map to each detail obj
			List<BcodeSetDetail> codeSetDetailList = pf_.getCodeSetDetailList(codeSetId, curSession);
			// By this point the file has already been created. Returning here leaves it empty, and
			// the finally block still closes it.
			if (codeSetDetailList == null || codeSetDetailList.size() == 0)
				return null;
			boolean hasCodeSetLevelPropertyFlag = true;
			boolean fromCacheFlag = true;

			ArrayList<Bproperty> codeSetPropertyList = new ArrayList<Bproperty>();
			HashMap<String, HashMap<String, BpropertyValue>> codeSetPropertyDetailCodeValuesMap = new HashMap<String, HashMap<String, BpropertyValue>>();
			ArrayList<CustomPropertyRuleObject> codeSetCustomPropertyRuleList = new ArrayList<CustomPropertyRuleObject>(); // not used for codeset export
			// The two lists are filled in place, and the value map is keyed by detail id and then
			// by property id. If loading fails, the property list stays empty and no code-set
			// property columns are written.
			loadcodeSetPropertyAndRuleList(codeSet.getCodeSetId().toString(), fromCacheFlag, codeSetPropertyList,
				codeSetPropertyDetailCodeValuesMap, codeSetCustomPropertyRuleList, curSession);
			if (codeSetPropertyList != null && codeSetPropertyList.size() > 0) {
				Bproperty propObj = null;
				for (int i = 0; i < codeSetPropertyList.size(); i++) {
					propObj = codeSetPropertyList.get(i);
					line.append(delimeter + StringUtils.formatString(propObj.getPropertyName(), delimeter, textQualifier));
				}
			} else
				hasCodeSetLevelPropertyFlag = false;
			
			// check if any codeSet detail has property column name objs
			boolean hasCodeSetDetailPropertyFlag = PropertyFacade.getInstance()
				.containsCodeSetDetailProperty(codeSetId, curSession);
			if (hasCodeSetDetailPropertyFlag) {
				line.append(delimeter + StringUtils.formatString("Property Name", delimeter, textQualifier));
				line.append(delimeter + StringUtils.formatString("Data Type", delimeter, textQualifier));
				line.append(delimeter + StringUtils.formatString("Data Size", delimeter, textQualifier));
				line.append(delimeter + StringUtils.formatString("Property Value", delimeter, textQualifier));
				line.append(delimeter + StringUtils.formatString("Property CodeSet Name", delimeter, textQualifier));
				line.append(delimeter + StringUtils.formatString("Display Order", delimeter, textQualifier));
			}
			// The header is written only after the property lists are loaded, because their column
			// names are part of it.
			exportFileWriter.println(line);

			OrderedHashMap<String, BcodeSetDetail> curCodeSetDetailMap = new OrderedHashMap<String, BcodeSetDetail>();
			ArrayList<BcodeSetDetail> CodesetDetailTreeViewList = new ArrayList<BcodeSetDetail>();
			// Check for empty ones right away
			Iterator<BcodeSetDetail> curIter = codeSetDetailList.iterator();
			while (curIter.hasNext()) {
				BcodeSetDetail codeSetDetail = curIter.next();
				// check if the code is EMPTY, if so then it put !EMPTY! instead and
				// not null
				if (codeSetDetail != null) {
					// An empty code is given a placeholder so that it gets a map key and is not
					// skipped by the tree walk. Clearing its parent code makes it a top-level
					// entry.
					if (codeSetDetail.getCode() == null || codeSetDetail.getCode().equals("")) {
						codeSetDetail.setCode("!EMPTY!");
						// if code is empty, parentcode should be empty too
						codeSetDetail.setParentCode(null);
					}
					curCodeSetDetailMap.put(codeSetDetail.getCode(), codeSetDetail);
				}
			}
			long startTime = System.currentTimeMillis();
			CodesetDetailTreeViewList = getCodesetDetailTreeViewList2(curCodeSetDetailMap);
			getLogger().fine(
				" CodesetDetailTreeViewList size = " + CodesetDetailTreeViewList.size() + " Ptime = "
					+ (System.currentTimeMillis() - startTime));

			// ** main export loop
			startTime = System.currentTimeMillis();
			// Counts details, not lines, so every row written for one detail carries the same
			// display sequence.
			int displaySeqeunce = 0;
			Iterator<BcodeSetDetail> iter = CodesetDetailTreeViewList.iterator();
			while (iter.hasNext()) {
				BcodeSetDetail codeSetDetail = iter.next();
				displaySeqeunce += 1;
				// Built once per detail and reused on each of that detail's rows. A missing value
				// gives an empty quoted cell so that the later columns stay aligned.
				StringBuffer csPropBuf = new StringBuffer();
				if (hasCodeSetLevelPropertyFlag == true) {
					HashMap<String, BpropertyValue> curCodeSetPropertyValueMap = (HashMap<String, BpropertyValue>) codeSetPropertyDetailCodeValuesMap
						.get(codeSetDetail.getCodeSetDetailId().toString());
					if (curCodeSetPropertyValueMap == null)
						curCodeSetPropertyValueMap = new HashMap<String, BpropertyValue>();
					if (codeSetPropertyList != null && codeSetPropertyList.size() > 0) {
						Bproperty csPpropObj = null;
						BpropertyValue csPropValObj = null;
						for (int i = 0; i < codeSetPropertyList.size(); i++) {
							csPpropObj = codeSetPropertyList.get(i);
							csPropValObj = (BpropertyValue) curCodeSetPropertyValueMap.get(csPpropObj.getPropertyId().toString());
							if (csPropValObj != null && csPropValObj.getPropertyValue() != null)
								csPropBuf.append(delimeter + StringUtils.formatString(csPropValObj.getPropertyValue(), delimeter, textQualifier));
							else
								csPropBuf.append(delimeter + StringUtils.formatString("", delimeter, textQualifier));
						}
					}
				}
				// With per-detail properties, a detail gives one row per matching property value.
				// If no values exist at all, it gives one row per property. If it has no
				// properties, it gives a single row.
				if (hasCodeSetDetailPropertyFlag == true) {
					// load and populate property
					ArrayList<Bproperty> propertyObjList = (ArrayList) PropertyFacade.getInstance().getPropertyList("BcodeSetDetail",	codeSetDetail.getCodeSetDetailId(), curSession);
					if (propertyObjList != null && propertyObjList.size() > 0) {
						List<BpropertyValue> propertyValObjList = PropertyFacade.getInstance().getPropertyValueList(propertyObjList,
								"BcodeSetDetail", curSession);
						Bproperty propObj = null;
						ArrayList<BpropertyValue> propValList = new ArrayList<BpropertyValue>();
						for (int i = 0; i < propertyObjList.size(); i++) {
							propObj = (Bproperty) propertyObjList.get(i);
							if (propertyValObjList != null && propertyValObjList.size() > 0) {
								for (int j = 0; j < propertyValObjList.size(); j++) {
									BpropertyValue propValObj = (BpropertyValue) propertyValObjList.get(j);
									// When values exist, a property with no matching value
									// produces no row.
									if (propValObj.getBproperty().getPropertyId().longValue() == propObj.getPropertyId().longValue()) {
										propValList.add(propValObj);
										line = getExportLine(codeSet, codeSetDetail, csPropBuf, propObj, propValObj, delimeter, textQualifier, displaySeqeunce, hasCodeSetDetailPropertyFlag, languagesMap);
										exportFileWriter.println(line);
									}
								}
							} else {
								line = getExportLine(codeSet, codeSetDetail, csPropBuf, propObj, null, delimeter, textQualifier, displaySeqeunce, hasCodeSetDetailPropertyFlag, languagesMap);
								exportFileWriter.println(line);
							}
						}
					} else {
						line = getExportLine(codeSet, codeSetDetail, csPropBuf, null, null, delimeter, textQualifier, displaySeqeunce, hasCodeSetDetailPropertyFlag, languagesMap);
						exportFileWriter.println(line);
					}
				} else {
					line = getExportLine(codeSet, codeSetDetail, csPropBuf, null, null, delimeter, textQualifier, displaySeqeunce,	hasCodeSetDetailPropertyFlag, languagesMap);
					exportFileWriter.println(line);
				}
			}
			getLogger().fine(" exportFile  Ptime = " + (System.currentTimeMillis() - startTime));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (exportFileWriter != null)
				exportFileWriter.close();
		}
		return fileName;
	}
	
	/**
	 * Loads the code-set-level properties, ordered by sequenceNum, and their custom rules into the
	 * caller's lists, then indexes the detail values of those properties. Failures are printed and
	 * swallowed, so the caller may get empty results.
	 */
	private void loadcodeSetPropertyAndRuleList(String codeSetId, boolean fromCacheFlag, ArrayList<Bproperty> codeSetPropertyList, HashMap<String, HashMap<String, BpropertyValue>> codeSetPropertyDetailCodeValuesMap, ArrayList<CustomPropertyRuleObject> codeSetCustomPropertyRuleList, Bsession curSession) {
		try {
			ArrayList<Bproperty> loadedPropertyList = (ArrayList) PropertyFacade.getInstance().getPropertyList(
					"BcodeSet", new Long(codeSetId),
					"sequenceNum", true, fromCacheFlag, curSession);
			// fill the caller's lists so the loaded values reach it
			if (codeSetPropertyList == null) {
				codeSetPropertyList = loadedPropertyList;
			} else if (loadedPropertyList != null) {
				codeSetPropertyList.clear();
				codeSetPropertyList.addAll(loadedPropertyList);
			}
			ArrayList<CustomPropertyRuleObject> loadedRuleList = PropertyFacade.getInstance().getCustomPropertyRuleObjectList("BcodeSet", new Long(codeSetId),
					true, true, curSession);
			if (codeSetCustomPropertyRuleList == null) {
				codeSetCustomPropertyRuleList = loadedRuleList;
			} else if (loadedRuleList != null) {
				codeSetCustomPropertyRuleList.clear();
				codeSetCustomPropertyRuleList.addAll(loadedRuleList);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (codeSetPropertyList == null)
			codeSetPropertyList = new ArrayList<Bproperty>();
		if (codeSetCustomPropertyRuleList == null) {
			codeSetCustomPropertyRuleList = new ArrayList<CustomPropertyRuleObject>();
		}

		// Values are only looked up when there is at least one property, so an empty list skips
		// that lookup.
		if (codeSetPropertyList.size() > 0) {
			HashMap<String, BpropertyValue> propValMap = null;
			try {
				List<BpropertyValue> codeSetDetailPropertyValueList = PropertyFacade.getInstance().getPropertyValueList(
						codeSetPropertyList, "BcodeSetDetail", curSession);
				if (codeSetDetailPropertyValueList != null && codeSetDetailPropertyValueList.size() > 0) {
					Iterator<BpropertyValue> iterator = codeSetDetailPropertyValueList.iterator();
					BpropertyValue propVal = null;
					String codeSetDetailId = "";
					while (iterator.hasNext()) {
						propVal = iterator.next();
						codeSetDetailId = propVal.getObjectId().toString();
						propValMap = codeSetPropertyDetailCodeValuesMap.get(codeSetDetailId);
						if (propValMap == null) {
							propValMap = new HashMap<String, BpropertyValue>();
							codeSetPropertyDetailCodeValuesMap.put(codeSetDetailId, propValMap);
						}
						// If the same detail has a second value for the same property, it replaces
						// the first.
						propValMap.put(propVal.getBproperty().getPropertyId().toString(), propVal);
					}
				}
			} catch (Exception ex1) {
				ex1.printStackTrace();
			}
		}
	}

	/**
	 * Orders the details depth first: each parent comes before its children, and siblings keep the
	 * sorted order. Only details that are reachable from a top-level entry (one with no parent
	 * code) are included.
	 */
	private ArrayList<BcodeSetDetail> getCodesetDetailTreeViewList2(OrderedHashMap<String, BcodeSetDetail> curCodeSetDetailMap) {
		ArrayList<BcodeSetDetail> treeList = new ArrayList<BcodeSetDetail>();
		HashMap<String, ArrayList<BcodeSetDetail>> codeToChildListMap = new HashMap<String, ArrayList<BcodeSetDetail>>();

		ArrayList<BcodeSetDetail> codeList = new ArrayList();
		long startTime0 = System.currentTimeMillis();
		if (curCodeSetDetailMap != null && curCodeSetDetailMap.size() > 0)
			codeList.addAll(curCodeSetDetailMap.values());

		// This sort fixes sibling order, because children are appended to their parent's list in
		// sorted order.
		Collections.sort(codeList, new CodeSetDetailListParentCodeAndCodeSeqComparator(true));

		getLogger().fine("codeList sort pTime = " + (System.currentTimeMillis() - startTime0));
		startTime0 = System.currentTimeMillis();

		// The list is grouped by parent code; details with a null or empty parent become roots.
		String pCode = "";
		BcodeSetDetail detail = null;
		ArrayList<BcodeSetDetail> cList = null;
		ArrayList<BcodeSetDetail> topChildList = new ArrayList<BcodeSetDetail>();
		for (Iterator<BcodeSetDetail> iterator = codeList.iterator(); iterator.hasNext();) {
			detail = iterator.next();
			pCode = detail.getParentCode();
			if (pCode == null || pCode.equals("")) {
				topChildList.add(detail);
			} else {
				cList = codeToChildListMap.get(pCode);
				if (cList == null) {
					cList = new ArrayList<BcodeSetDetail>();
					codeToChildListMap.put(pCode, cList);
				}
				cList.add(detail);
			}
		}
		getLogger().fine(
				"codeToChildListMap topChildList size = " + topChildList.size() + " sort pTime = "
						+ (System.currentTimeMillis() - startTime0));
		startTime0 = System.currentTimeMillis();

		// The nesting walks ten levels below the roots. Children of the tenth level are added as a
		// block, without null or empty-code checks, and their own children are not visited.
		ArrayList<BcodeSetDetail> childList = topChildList;
		if (childList != null && childList.size() > 0) {
			for (int i = 0; i < childList.size(); i++) {
				detail = childList.get(i);
				if (detail == null)
					continue;

				pCode = detail.getCode();
				// A detail with a null or empty code is dropped together with its whole subtree,
				// since its children cannot be found by code.
				if (pCode == null || pCode.equals(""))
					continue;

				treeList.add(detail);
				ArrayList<BcodeSetDetail> childList1 = codeToChildListMap.get(pCode);

				if (childList1 != null && childList1.size() > 0) {
					for (int i1 = 0; i1 < childList1.size(); i1++) {
						detail = childList1.get(i1);
						if (detail == null)
							continue;

						pCode = detail.getCode();
						if (pCode == null || pCode.equals(""))
							continue;

						treeList.add(detail);
						ArrayList<BcodeSetDetail> childList2 = codeToChildListMap.get(pCode);

						if (childList2 != null && childList2.size() > 0) {
							for (int i2 = 0; i2 < childList2.size(); i2++) {
								detail = childList2.get(i2);
								if (detail == null)
									continue;

								pCode = detail.getCode();
								if (pCode == null || pCode.equals(""))
									continue;

								treeList.add(detail);
								ArrayList<BcodeSetDetail> childList3 = codeToChildListMap.get(pCode);
								if (childList3 != null && childList3.size() > 0) {
									for (int i3 = 0; i3 < childList3.size(); i3++) {
										detail = childList3.get(i3);
										if (detail == null)
											continue;

										pCode = detail.getCode();
										if (pCode == null || pCode.equals(""))
											continue;

										treeList.add(detail);
										ArrayList<BcodeSetDetail> childList4 = codeToChildListMap.get(pCode);
										if (childList4 != null && childList4.size() > 0) {
											for (int i4 = 0; i4 < childList4.size(); i4++) {
												detail = childList4.get(i4);
												if (detail == null)
													continue;

												pCode = detail.getCode();
												if (pCode == null || pCode.equals(""))
													continue;

												treeList.add(detail);
												ArrayList<BcodeSetDetail> childList5 = codeToChildListMap.get(pCode);
												if (childList5 != null && childList5.size() > 0) {
													for (int i5 = 0; i5 < childList5.size(); i5++) {
														detail = childList5.get(i5);
														if (detail == null)
															continue;

														pCode = detail.getCode();
														if (pCode == null || pCode.equals(""))
															continue;

														treeList.add(detail);
														ArrayList<BcodeSetDetail> childList6 = codeToChildListMap
																.get(pCode);
														if (childList6 != null && childList6.size() > 0) {
															for (int i6 = 0; i6 < childList6.size(); i6++) {
																detail = childList6.get(i6);
																if (detail == null)
																	continue;

																pCode = detail.getCode();
																if (pCode == null || pCode.equals(""))
																	continue;

																treeList.add(detail);
																ArrayList<BcodeSetDetail> childList7 = codeToChildListMap
																		.get(pCode);
																if (childList7 != null && childList7.size() > 0) {
																	for (int i7 = 0; i7 < childList7.size(); i7++) {
																		detail = childList7.get(i7);
																		if (detail == null)
																			continue;

																		pCode = detail.getCode();
																		if (pCode == null || pCode.equals(""))
																			continue;

																		treeList.add(detail);
																		ArrayList<BcodeSetDetail> childList8 = codeToChildListMap
																				.get(pCode);
																		if (childList8 != null && childList8.size() > 0) {
																			for (int i8 = 0; i8 < childList8.size(); i8++) {
																				detail = childList8.get(i8);
																				if (detail == null)
																					continue;

																				pCode = detail.getCode();
																				if (pCode == null || pCode.equals(""))
																					continue;

																				treeList.add(detail);
																				ArrayList<BcodeSetDetail> childList9 = codeToChildListMap
																						.get(pCode);
																				if (childList9 != null
																						&& childList9.size() > 0) {
																					for (int i9 = 0; i9 < childList9
																							.size(); i9++) {
																						detail = childList9.get(i9);
																						if (detail == null)
																							continue;

																						pCode = detail.getCode();
																						if (pCode == null
																								|| pCode.equals(""))
																							continue;

																						treeList.add(detail);
																						ArrayList<BcodeSetDetail> childList10 = codeToChildListMap
																								.get(pCode);
																						if (childList10 != null
																								&& childList10.size() > 0) {
																							treeList.addAll(childList10);
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			getLogger().fine(
					"#### curCodeSetDetailMap size = "
							+ ((curCodeSetDetailMap == null) ? 0 : curCodeSetDetailMap.size()) + " treeList size = "
							+ treeList.size());
			return treeList;
		}
		return treeList;
	}

}
