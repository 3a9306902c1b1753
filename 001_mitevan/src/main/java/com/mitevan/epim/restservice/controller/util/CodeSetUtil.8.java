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
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.CellFormat;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class CodeSetUtil extends BaseUtil {

	private ProfileFacade pf_ = ProfileFacade.getInstance();
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	/**
	 * Orders code set details by parent code (case ignored), then by sequence number. Null parent
	 * codes count as "", so root entries sort first in ascending order.
	 */
	private class CodeSetDetailListParentCodeAndCodeSeqComparator implements
			Comparator<Object> {
		// Default Comparator is set to ascending order
		private boolean isSortOrderAscending = true;

		public CodeSetDetailListParentCodeAndCodeSeqComparator(
				boolean isAscending) {
			// When false, every result of compare is negated, including the sequence tie-break.
			isSortOrderAscending = isAscending;
		}

		/**
		 * Method to compare 2 BcodeSetDetail objects giving precedence to
		 * Parent Code. In addition it also includes the sequence number of the
		 * CodeSetDetail objects in the comparison in case the Parent Code
		 * comparison results in an equality.
		 */
		@Override
		public int compare(Object obj1, Object obj2) {
			// Starts at 1, so a failed cast or getter inside the try leaves obj1 ordered after
			// obj2. The only exception is a failure after the parent-code comparison, which keeps
			// that result.
			int retValue = 1;
			try {
				BcodeSetDetail codeSetDetail1 = (BcodeSetDetail) obj1;
				BcodeSetDetail codeSetDetail2 = (BcodeSetDetail) obj2;

				// Check the parent To be Ascending
				String pCode1 = codeSetDetail1.getParentCode();
				if (pCode1 == null) {
					pCode1 = "";
				}
				String pCode2 = codeSetDetail2.getParentCode();
				if (pCode2 == null) {
					pCode2 = "";
				}
				retValue = pCode1.compareToIgnoreCase(pCode2);
				// With equal parent codes the lower sequence number comes first. Example: 3 vs 5
				// gives -1, and 5 vs 3 gives 1. Equal sequence numbers give 1. A null sequence on
				// obj1 gives 1, and a null only on obj2 gives -1, so null sequences go last.
				if (retValue == 0) {
					// Same parent code is assumed to mean the same node; the
					// order then follows the sequence number. If that
					// assumption does not hold, the result is unpredictable.
					retValue = -1;
					if (codeSetDetail1.getSequenceNum() != null
							&& codeSetDetail2.getSequenceNum() != null) {
						if (codeSetDetail1.getSequenceNum() >= codeSetDetail2
								.getSequenceNum()) {
							retValue = 1;
						}
					} else if (codeSetDetail1.getSequenceNum() == null) {
						retValue = 1;
					}
				}
			} catch (Exception e) {
			}
			if (!isSortOrderAscending) {
				retValue = -retValue;
			}

			return retValue;

		}
	}

	/**
	 * Builds one delimited export row. The column order is code, description, [parent code, allow
	 * assignment], owner, user group, display sequence, status, languages, detail id. Next comes
	 * codeSetPropBuf, then the six detail-property columns. This order must match the header row.
	 */
	private static StringBuffer getExportLine(BcodeSet codeSet,
			BcodeSetDetail codeSetDetail,
			StringBuffer codeSetPropBuf, Bproperty propObj,
			BpropertyValue propValObj, String delimeter, String textQualifier,
			int displaySeqeunce, boolean hasCodeSetDetailPropertyFlag,
			HashMap<Long, String> languagesMap) {
		StringBuffer line = new StringBuffer();

		if (codeSetDetail != null) {
			line.append(StringUtils.formatString(codeSetDetail.getCode(),
					delimeter, textQualifier));
			line.append(delimeter
					+ StringUtils.formatString(codeSetDetail.getDescription(),
							delimeter, textQualifier));
			// Hierarchy indicator 1 or 3 adds two columns. The header and the empty-detail branch
			// use the same test, which keeps the columns aligned.
			if (codeSet.getBcodeSetType().getHierarchyInd() != null
					&& (codeSet.getBcodeSetType().getHierarchyInd().intValue() == 1 || codeSet
							.getBcodeSetType().getHierarchyInd().intValue() == 3)) {
				line.append(delimeter
						+ StringUtils.formatString(
								codeSetDetail.getParentCode(), delimeter,
								textQualifier));
				// Navigation element "1" exports 0 in the assignment column. Any other value,
				// including null, exports 1.
				if (codeSetDetail.getNavigationElementInd() != null
						&& codeSetDetail.getNavigationElementInd().equals("1")) {
					line.append(delimeter
							+ StringUtils.formatString("0", delimeter,
									textQualifier));
				} else {
					line.append(delimeter
							+ StringUtils.formatString("1", delimeter,
									textQualifier));
				}
			}
			line.append(delimeter
					+ StringUtils.formatString(codeSetDetail.getOwner(),
							delimeter, textQualifier));
			line.append(delimeter
					+ StringUtils.formatString(
							codeSetDetail.getUserGroupInd(), delimeter,
							textQualifier));

			line.append(delimeter
					+ StringUtils.formatString(displaySeqeunce, delimeter,
							textQualifier));
			// A null or 1 indicator means Active, 2 means Pending, and any other value means
			// Inactive.
			String actyiveIndStr = "Active";
			if (codeSetDetail.getIsActiveInd() != null
					&& codeSetDetail.getIsActiveInd().intValue() == 2) {
				actyiveIndStr = "Pending";
			} else if (codeSetDetail.getIsActiveInd() != null
					&& codeSetDetail.getIsActiveInd().intValue() != 1) {
				actyiveIndStr = "Inactive";
			}
			line.append(delimeter
					+ StringUtils.formatString(actyiveIndStr, delimeter,
							textQualifier));
			String allLanguages = codeSetDetail.getAllLanguages();
			if (allLanguages == null) {
				allLanguages = "";
			}
			line.append(delimeter
					+ StringUtils.formatString(allLanguages, delimeter,
							textQualifier));

			line.append(delimeter
					+ StringUtils.formatString(
							codeSetDetail.getCodeSetDetailId(), delimeter,
							textQualifier));
		} else {
			// No code set detail: emit empty columns
			line.append("");
			// Seven delimiters, plus two for hierarchies, give the same number of empty fields as
			// the detail branch writes.
			line.append(delimeter);

			if (codeSet.getBcodeSetType().getHierarchyInd() != null
					&& (codeSet.getBcodeSetType().getHierarchyInd().intValue() == 1 || codeSet
							.getBcodeSetType().getHierarchyInd().intValue() == 3)) {
				line.append(delimeter);
				line.append(delimeter);

			}
			line.append(delimeter);
			line.append(delimeter);
			line.append(delimeter);
			line.append(delimeter);
			line.append(delimeter);
			line.append(delimeter);

		}

		// Appended with no delimiter after the detail id, so the buffer has to carry its own
		// leading delimiters.
		if (codeSetPropBuf != null) {
			line.append(codeSetPropBuf.toString());
		}

		// When the flag is set, exactly six columns follow. Missing property or value objects
		// still write empty fields so later columns stay in place.
		if (hasCodeSetDetailPropertyFlag) {

			if (propObj != null) {
				line.append(delimeter
						+ StringUtils.formatString(propObj.getPropertyName(),
								delimeter, textQualifier));
				line.append(delimeter
						+ StringUtils.formatString(propObj.getDataType(),
								delimeter, textQualifier));
				line.append(delimeter
						+ StringUtils.formatString(propObj.getPropertySize(),
								delimeter, textQualifier));
			} else {
				line.append(delimeter);
				line.append(delimeter);
				line.append(delimeter);
			}
			if (propValObj != null) {
				line.append(delimeter
						+ StringUtils.formatString(
								propValObj.getPropertyValue(), delimeter,
								textQualifier));
			} else {
				line.append(delimeter);
			}
			if (propObj != null) {
				if (propObj.getBcodeSet() != null) {
					line.append(delimeter
							+ StringUtils.formatString(propObj.getBcodeSet()
									.getName(), delimeter, textQualifier));
				} else {
					line.append(delimeter);
				}

				line.append(delimeter
						+ StringUtils.formatString(
								propObj.getSequenceNum(), delimeter,
								textQualifier));
			} else {
				line.append(delimeter);
				line.append(delimeter);
			}
		}
		return line;
	}
	
	/**
	 * Writes the code set as an .xls file under export.output.path and returns only the file name,
	 * not the full path. Returns null when codeSetId is null or the code set has no details.
	 * Throws ObjRequiredException when the code set is not found.
	 */
	private String doExportFileExcel(Long codeSetId, Bsession curSession)
			throws Exception {

		String fileName = null;
		WritableWorkbook excelExportWriter = null;
		WritableSheet sheet = null;

		HashMap<Long, String> languagesMap = new HashMap<Long, String>();

		if (codeSetId == null) {
			return null;
		}
		try {
			BcodeSet codeSet = pf_.getCodeSet(codeSetId, curSession);
			if (codeSet == null) {
				getLogger().severe(
						"CodeSet " + codeSetId + " not found.");
				throw new ObjRequiredException("CodeSet " + codeSetId
						+ " not found.");
			}

			String defaultEncoding = envMgr.getConfig(
					"profile.importExport.encoding", "UTF-8");
			String filePath = FileUtility.getValidPathString(envMgr
					.getConfig("export.output.path"));
			String codeSetName = codeSet.getName();
			// Slashes become underscores so the name cannot add a directory level. The millisecond
			// timestamp separates repeated exports, e.g. "A/B" gives "A_B_<millis>.xls".
			fileName = codeSetName.replace('/', '_') + "_"
					+ System.currentTimeMillis() + ".xls";
			filePath = filePath + FileUtility.getValidPathString(fileName);

			try {
				WorkbookSettings settings = new WorkbookSettings();
				settings.setLocale(new Locale("en", "EN"));
				// The encoding comes from profile.importExport.encoding and defaults to UTF-8.
				settings.setEncoding(defaultEncoding);
				excelExportWriter = Workbook.createWorkbook(new File(filePath),
						settings);
				sheet = excelExportWriter.createSheet("Sheet1", 0);
			} catch (IOException ioe) {
				Object[] messageArgs = { filePath };
				throw new CatalogException("codeSet.delegate",
						"catalog.error.initializingExportFile", messageArgs,
						ioe, curSession);
			}

			// Covers a workbook or sheet that ends up null without an IOException.
			if (excelExportWriter == null || sheet == null) {
				Object[] messageArgs = { filePath };
				throw new CatalogException("codeSet.delegate",
						"catalog.error.initializingExportFile", messageArgs,
						curSession);
			}
			// Create a bold font
			WritableFont bold = new WritableFont(WritableFont.ARIAL, 10,
					WritableFont.BOLD);
			CellFormat cf = new WritableCellFormat(bold);

			// Row stays 0 for the whole header, so every row == 0 check below applies the bold
			// format.
			int row = 0;
			int col = 0;

			col = 0;
			sheet.addCell(new Label(col, row, StringUtils.formatString("Code")));
			if (row == 0) {
				WritableCell cell = sheet.getWritableCell(col, row);
				cell.setCellFormat(cf);
			}
			col++;
			sheet.addCell(new Label(col, row, StringUtils
					.formatString("Description")));
			if (row == 0) {
				WritableCell cell = sheet.getWritableCell(col, row);
				cell.setCellFormat(cf);
			}

			// check for the heirarchy and set the data.
			if (codeSet.getBcodeSetType().getHierarchyInd() != null
					&& (codeSet.getBcodeSetType().getHierarchyInd().intValue() == 1 || codeSet
							.getBcodeSetType().getHierarchyInd().intValue() == 3)) {
				col++;
				sheet.addCell(new Label(col, row, StringUtils
						.formatString("Parent Code")));
				if (row == 0) {
					WritableCell cell = sheet.getWritableCell(col, row);
					cell.setCellFormat(cf);
				}

				col++;
				sheet.addCell(new Label(col, row, StringUtils
						.formatString("Allow Assignmnet")));
				if (row == 0) {
					WritableCell cell = sheet.getWritableCell(col, row);
					cell.setCellFormat(cf);
				}
			}
			col++;
			sheet.addCell(new Label(col, row, StringUtils
					.formatString("Code Owner")));
			if (row == 0) {
				WritableCell cell = sheet.getWritableCell(col, row);
				cell.setCellFormat(cf);
			}

			col++;
			sheet.addCell(new Label(col, row, StringUtils
					.formatString("User Group IND")));
			if (row == 0) {
				WritableCell cell = sheet.getWritableCell(col, row);
				cell.setCellFormat(cf);
			}

			col++;
			sheet.addCell(new Label(col, row, StringUtils
					.formatString("Sequence")));
			if (row == 0) {
				WritableCell cell = sheet.getWritableCell(col, row);
				cell.setCellFormat(cf);
			}
			col++;
			sheet.addCell(new Label(col, row, StringUtils
					.formatString("Is Active")));
			if (row == 0) {
				WritableCell cell = sheet.getWritableCell(col, row);
				cell.setCellFormat(cf);
			}

			col++;
			sheet.addCell(new Label(col, row, StringUtils
					.formatString("ALL Languages")));
			if (row == 0) {
				WritableCell cell = sheet.getWritableCell(col, row);
				cell.setCellFormat(cf);
			}
			col++;
			sheet.addCell(new Label(col, row, StringUtils
					.formatString("Code Id")));
			if (row == 0) {
				WritableCell cell = sheet.getWritableCell(col, row);
				cell.setCellFormat(cf);
			}

			// Get all the code set detail for this code set
			List<BcodeSetDetail> codeSetDetailList = pf_.getCodeSetDetailList(
					codeSetId, curSession);

			// Returns before write(), so a header-only sheet is never written out. The finally
			// block still closes the workbook.
			if (codeSetDetailList == null || codeSetDetailList.size() == 0) {
				return null;

			}

			// Flag to check for the presence of a code set level property.
			boolean hasCodeSetLevelPropertyFlag = true;

			// Get all the code set level properties for this instance.
			boolean fromCacheFlag = true;
			ArrayList<Bproperty> codeSetPropertyList = new ArrayList<Bproperty>();
			HashMap<String, HashMap<String, BpropertyValue>> codeSetPropertyDetailCodeValuesMap = new HashMap<String, HashMap<String, BpropertyValue>>();
			ArrayList<CustomPropertyRuleObject> codeSetCustomPropertyRuleList = new ArrayList<CustomPropertyRuleObject>();
			// The three collections go in empty and are read afterwards as the loaded results.
			loadcodeSetPropertyAndRuleList(codeSet.getCodeSetId().toString(),
					fromCacheFlag, codeSetPropertyList,
					codeSetPropertyDetailCodeValuesMap,
					codeSetCustomPropertyRuleList, curSession);
			if (codeSetPropertyList != null && codeSetPropertyList.size() > 0) {

				Bproperty propObj = null;
				for (int i = 0; i < codeSetPropertyList.size(); i++) {

					propObj = (Bproperty) codeSetPropertyList.get(i);

					// One header column per code-set-level property, in list order. The value loop
					// below fills cells in the same order.
					col++;
					sheet.addCell(new Label(col, row, StringUtils
							.formatString(propObj.getPropertyName())));
					if (row == 0) {
						WritableCell cell = sheet.getWritableCell(col, row);
						cell.setCellFormat(cf);
					}
				}
			} else {
				hasCodeSetLevelPropertyFlag = false;
			}
			boolean hasCodeSetDetailPropertyFlag = PropertyFacade.getInstance()
					.containsCodeSetDetailProperty(codeSetId, curSession);

			if (hasCodeSetDetailPropertyFlag) {
				col++;
				sheet.addCell(new Label(col, row, StringUtils
						.formatString("Property Name")));
				if (row == 0) {
					WritableCell cell = sheet.getWritableCell(col, row);
					cell.setCellFormat(cf);
				}

				col++;
				sheet.addCell(new Label(col, row, StringUtils
						.formatString("Data Type")));
				if (row == 0) {
					WritableCell cell = sheet.getWritableCell(col, row);
					cell.setCellFormat(cf);
				}

				col++;
				sheet.addCell(new Label(col, row, StringUtils
						.formatString("Data Size")));
				if (row == 0) {
					WritableCell cell = sheet.getWritableCell(col, row);
					cell.setCellFormat(cf);
				}

				col++;
				sheet.addCell(new Label(col, row, StringUtils
						.formatString("Property Value")));
				if (row == 0) {
					WritableCell cell = sheet.getWritableCell(col, row);
					cell.setCellFormat(cf);
				}
				col++;
				sheet.addCell(new Label(col, row, StringUtils
						.formatString("Property CodeSet Name")));
				if (row == 0) {
					WritableCell cell = sheet.getWritableCell(col, row);
					cell.setCellFormat(cf);
				}
				col++;
				sheet.addCell(new Label(col, row, StringUtils
						.formatString("Display Order")));
				if (row == 0) {
					WritableCell cell = sheet.getWritableCell(col, row);
					cell.setCellFormat(cf);
				}
			}

			// Data rows start at row 1, under the header.
			row++;

			// Make the code set Detail list tree
			OrderedHashMap<String, BcodeSetDetail> curCodeSetDetailMap = new OrderedHashMap<String, BcodeSetDetail>();
			ArrayList<BcodeSetDetail> CodesetDetailTreeViewList = new ArrayList<BcodeSetDetail>();
			Iterator<BcodeSetDetail> curIter = codeSetDetailList.iterator();
			while (curIter.hasNext()) {
				BcodeSetDetail codeSetDetail = curIter.next();
				if (codeSetDetail != null) {
					// Null or empty codes become "!EMPTY!" and lose their parent, so they are
					// keyed by that code and sit at the root. This changes the detail objects
					// returned by the facade.
					if (codeSetDetail.getCode() == null
							|| codeSetDetail.getCode().equals("")) {
						codeSetDetail.setCode("!EMPTY!");
						codeSetDetail.setParentCode(null);
					}
					curCodeSetDetailMap.put(codeSetDetail.getCode(),
							codeSetDetail);
				}
			}

			long startTime = System.currentTimeMillis();
			// The tree list gives display order. The facade's list order is not used for output.
			CodesetDetailTreeViewList = getCodesetDetailTreeViewList2(curCodeSetDetailMap);
			getLogger().fine(
					" CodesetDetailTreeViewList size = "
							+ CodesetDetailTreeViewList.size() + " Ptime = "
							+ (System.currentTimeMillis() - startTime));

			startTime = System.currentTimeMillis();

			// Counts tree positions from 1. Every row written for one detail shares the same
			// value.
			int displaySeqeunce = 0;
			// Display the CodeSet Detail Tree list.
			// Note that code CodeSet Detail objects are not returned from Facade
			// in the order of the Code Set Tree but since it is added to
			// the Tree List in that order, iterating the Code Set Tree List
			// gets the data in the appropriate order for display.
			Iterator<BcodeSetDetail> iter = CodesetDetailTreeViewList.iterator();
			while (iter.hasNext()) {
				BcodeSetDetail codeSetDetail = iter.next();
				displaySeqeunce++;
				// check the code set property and set the value.
				ArrayList<String> csPropBuf = new ArrayList<String>();
				if (hasCodeSetLevelPropertyFlag) {
					// Values are looked up by detail id string and then by property id string.
					HashMap<String, BpropertyValue> curCodeSetPropertyValueMap = (HashMap<String, BpropertyValue>) codeSetPropertyDetailCodeValuesMap
							.get(codeSetDetail.getCodeSetDetailId().toString());

					// An empty map still gives each property its empty cell.
					if (curCodeSetPropertyValueMap == null) {
						curCodeSetPropertyValueMap = new HashMap<String, BpropertyValue>();
					}
					if (codeSetPropertyList != null
							&& codeSetPropertyList.size() > 0) {
						Bproperty csPpropObj = null;
						BpropertyValue csPropValObj = null;

						for (int i = 0; i < codeSetPropertyList.size(); i++) {
							csPpropObj = codeSetPropertyList.get(i);
							csPropValObj = (BpropertyValue) curCodeSetPropertyValueMap
									.get(csPpropObj.getPropertyId().toString());
							// An empty entry keeps the column when there is no value
							if (csPropValObj != null
									&& csPropValObj.getPropertyValue() != null) {
								csPropBuf.add(StringUtils.formatString(csPropValObj
										.getPropertyValue()));
							} else {
								csPropBuf.add("");
							}
						}
					}
				}

				if (hasCodeSetDetailPropertyFlag) {
					// Fetched once per detail, so the export makes two facade calls for every
					// detail that has properties.
					ArrayList<Bproperty> propertyObjList = (ArrayList<Bproperty>) PropertyFacade
							.getInstance().getPropertyList("BcodeSetDetail",
									codeSetDetail.getCodeSetDetailId(),
									curSession);
					if (propertyObjList != null && propertyObjList.size() > 0) {

						List<BpropertyValue> propertyValObjList = PropertyFacade
								.getInstance().getPropertyValueList(
										propertyObjList, "BcodeSetDetail",
										curSession);
						Bproperty propObj = null;

						ArrayList<BpropertyValue> propValList = new ArrayList<BpropertyValue>();
						for (int i = 0; i < propertyObjList.size(); i++) {
							propObj = (Bproperty) propertyObjList.get(i);
							if (propertyValObjList != null
									&& propertyValObjList.size() > 0) {

								// Each property writes one row per matching value, and a property
								// with no matching value writes none. Example: two properties with
								// three values matching the first give three rows. With no value
								// list at all, each property writes one row with an empty value. A
								// detail with no properties writes a single row.
								for (int j = 0; j < propertyValObjList.size(); j++) {
									BpropertyValue propValObj = (BpropertyValue) propertyValObjList
											.get(j);
									if (propValObj.getBproperty()
											.getPropertyId().longValue() == propObj
											.getPropertyId().longValue()) {
										propValList.add(propValObj);

										// Passes row and then increments it, so consecutive calls
										// fill consecutive rows.
										getExportLineExcel(codeSet, 
												codeSetDetail, csPropBuf,
												propObj, propValObj, row++,
												displaySeqeunce,
												hasCodeSetDetailPropertyFlag,
												languagesMap, sheet, curSession.getLanguage());
									}
								}
							} else {
								getExportLineExcel(codeSet, codeSetDetail,
										csPropBuf, propObj, null, row++,
										displaySeqeunce,
										hasCodeSetDetailPropertyFlag,
										languagesMap, sheet,curSession.getLanguage());
							}

						}
					} else {
						getExportLineExcel(codeSet, codeSetDetail, csPropBuf, null,
								null, row++, displaySeqeunce,
								hasCodeSetDetailPropertyFlag, languagesMap, sheet,curSession.getLanguage());
					}
				} else {
					getExportLineExcel(codeSet, codeSetDetail, csPropBuf, null, null,
							row++, displaySeqeunce,
							hasCodeSetDetailPropertyFlag, languagesMap, sheet,curSession.getLanguage());
				}
			}

			// Write the workbook; it is closed in the finally block
			if (excelExportWriter != null) {
				// Must run before close, or the sheet content is not saved.
				excelExportWriter.write();
			}
			getLogger().fine(
					" exportFile  Ptime = "
							+ (System.currentTimeMillis() - startTime));
		} catch (Exception e) {
			// Rethrown after printing, so callers still get the original exception. The finally
			// block closes the workbook either way.
			e.printStackTrace();
			throw e;
		} finally {
			if (excelExportWriter != null) {
				excelExportWriter.close();
			}
		}

		return fileName;

	}
	    
}
