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
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class CodeSetUtil extends BaseUtil {

    private ProfileFacade pf_ = ProfileFacade.getInstance();
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

    /**
     * Writes one data row of a code set export into a jxl sheet, starting at column 0. The cells
     * must follow the same column order as the header row: the code columns, then one cell per
     * code-set-level property, then the six detail-property cells when the flag is set.
     */
    private static void getExportLineExcel(BcodeSet codeSet, BcodeSetDetail codeSetDetail, ArrayList<String> codeSetPropBuf, Bproperty propObj, BpropertyValue propValObj, int row, int displaySeqeunce, boolean hasCodeSetDetailPropertyFlag, HashMap<Long, String> languagesMap, WritableSheet s1, String langExt) throws RowsExceededException, WriteException
    {
        int col = 0;

        if (codeSetDetail != null) {
            s1.addCell(new Label(col++, row, StringUtils.formatString(codeSetDetail.getCode())));

            s1.addCell(new Label(col++, row, StringUtils.formatString(codeSetDetail.getDescription(langExt))));

            // Hierarchy types 1 and 3 add the Parent Code and Allow Assignment columns. The header
            // adds them under the same condition, so these tests must change together.
            if ((codeSet.getBcodeSetType().getHierarchyInd() != null) && ((codeSet.getBcodeSetType().getHierarchyInd().intValue() == 1) || (codeSet.getBcodeSetType().getHierarchyInd().intValue() == 3))) {
                s1.addCell(new Label(col++, row, StringUtils.formatString(codeSetDetail.getParentCode())));

                // The value is inverted: a navigation element ("1") is exported as "0" for Allow
                // Assignment, and anything else, including null, is exported as "1".
                if ((codeSetDetail.getNavigationElementInd() != null) && codeSetDetail.getNavigationElementInd().equals("1")) {
                    s1.addCell(new Label(col++, row, StringUtils.formatString("0")));
                } else {
                    s1.addCell(new Label(col++, row, StringUtils.formatString("1")));
                }
            }

            s1.addCell(new Label(col++, row, StringUtils.formatString(codeSetDetail.getOwner())));
            s1.addCell(new Label(col++, row, StringUtils.formatString(codeSetDetail.getUserGroupInd())));
            s1.addCell(new Label(col++, row, StringUtils.formatString(displaySeqeunce)));

            String actyiveIndStr = "Active";
            // A null indicator counts as Active, 2 becomes Pending, and any other value besides 1
            // becomes Inactive.
            if ((codeSetDetail.getIsActiveInd() != null) && (codeSetDetail.getIsActiveInd().intValue() == 2)) {
                actyiveIndStr = "Pending";
            } else if ((codeSetDetail.getIsActiveInd() != null) && (codeSetDetail.getIsActiveInd().intValue() != 1)) {
                actyiveIndStr = "Inactive";
            }

            s1.addCell(new Label(col++, row, StringUtils.formatString(actyiveIndStr)));

            String allLanguages = codeSetDetail.getAllLanguages();

            if (null == allLanguages) {
                allLanguages = "";
            }

            s1.addCell(new Label(col++, row, StringUtils.formatString(allLanguages)));

            s1.addCell(new Label(col++, row, StringUtils.formatString(codeSetDetail.getCodeSetDetailId())));
        } else {
            s1.addCell(new Label(col++, row, ""));

            if ((codeSet.getBcodeSetType().getHierarchyInd() != null) && ((codeSet.getBcodeSetType().getHierarchyInd().intValue() == 1) || (codeSet.getBcodeSetType().getHierarchyInd().intValue() == 3))) {
                s1.addCell(new Label(col++, row, ""));

                s1.addCell(new Label(col++, row, ""));
            }

            s1.addCell(new Label(col++, row, ""));
            s1.addCell(new Label(col++, row, ""));
            s1.addCell(new Label(col++, row, ""));
            s1.addCell(new Label(col++, row, ""));
            s1.addCell(new Label(col++, row, ""));
            s1.addCell(new Label(col++, row, ""));
        }

        // These values are already formatted by the caller, one per code-set-level property and in
        // header order. Blank entries are written as empty cells so later columns stay aligned.
        if (codeSetPropBuf != null) {
            for (String str : codeSetPropBuf) {
                s1.addCell(new Label(col++, row, str));
            }
        }

        // These six cells (name, type, size, value, code set name, sequence) line up with the six
        // detail-property headers. Null objects still write blanks so the column count does not
        // change.
        if (hasCodeSetDetailPropertyFlag) {
            if (propObj != null) {
                s1.addCell(new Label(col++, row, StringUtils.formatString(propObj.getPropertyName())));

                s1.addCell(new Label(col++, row, StringUtils.formatString(propObj.getDataType())));

                s1.addCell(new Label(col++, row, StringUtils.formatString(propObj.getPropertySize())));
            } else {
                s1.addCell(new Label(col++, row, ""));

                s1.addCell(new Label(col++, row, ""));

                s1.addCell(new Label(col++, row, ""));
            }

            if (propValObj != null) {
                s1.addCell(new Label(col++, row, StringUtils.formatString(propValObj.getPropertyValue())));
            } else {
                s1.addCell(new Label(col++, row, ""));
            }

            if (propObj != null) {
                if (propObj.getBcodeSet() != null) {
                    s1.addCell(new Label(col++, row, StringUtils.formatString(propObj.getBcodeSet().getName())));
                } else {
                    s1.addCell(new Label(col++, row, ""));
                }

                s1.addCell(new Label(col++, row, StringUtils.formatString(propObj.getSequenceNum())));
            } else {
                s1.addCell(new Label(col++, row, ""));
                s1.addCell(new Label(col++, row, ""));
            }
        }
    }

    /**
     * Exports every detail of the code set to an .xlsx file and returns only the file name, not
     * the full path. Returns null, without writing a file, when the code set has no details.
     * Throws ObjRequiredException for a null id or an unknown code set.
     */
    private String doExportFileExcelXLSX(Long codeSetId, Bsession curSession) throws Exception {
        String fileName = null;
        SXSSFWorkbook excel2007ExportWriter = null;
        Sheet excel2007Sheet = null;
        Row excel2007Row = null;
        CellStyle excel2007BoldStyle = null;
        HashMap<Long, String> languagesMap = new HashMap<Long, String>();

        if (codeSetId == null) {
            getLogger().severe("CodeSet " + codeSetId + " is null.");
            throw new ObjRequiredException("CodeSet id is null");
        }

        try {
            BcodeSet codeSet = pf_.getCodeSet(codeSetId, curSession);

            if (codeSet == null) {
                getLogger().severe("CodeSet " + codeSetId + " not found.");
                throw new ObjRequiredException("CodeSet " + codeSetId + " not found.");
            }

            String exportEncoding = envMgr.getConfig("profile.importExport.encoding", "UTF-8");
            String filePath = FileUtility.getValidPathString(envMgr.getConfig("export.output.path"));

            String codeSetName = codeSet.getName();
            // Replacing '/' keeps the code set name from adding a directory level. The millisecond
            // suffix separates repeated exports, for example "Colors/Sizes" becomes
            // "Colors_Sizes_<millis>.xlsx".
            fileName = codeSetName.replace('/', '_') + "_" + System.currentTimeMillis() + ".xlsx";

            filePath = filePath + FileUtility.getValidPathString(fileName);

            File f = new File(filePath);

            // Failures here are only printed. The null check below turns them into a
            // CatalogException that names the target path.
            try {
                excel2007ExportWriter = new SXSSFWorkbook();
                excel2007ExportWriter.createSheet(codeSetName);

                excel2007Sheet = excel2007ExportWriter.getSheetAt(0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if ((excel2007ExportWriter == null) || (excel2007Sheet == null)) {
                Object[] vargs = {
                    filePath
                };
                throw new CatalogException("codeSet.delegate", "catalog.error.initializingExportFile", vargs, curSession);
            } else {
                excel2007BoldStyle = excel2007ExportWriter.createCellStyle();

                Font headerFont = excel2007ExportWriter.createFont();
                headerFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
                excel2007BoldStyle.setFont(headerFont);

                int row = 0;

                // Row 0 holds the headers, and data rows start at 1 because of the post-increment.
                excel2007Row = excel2007Sheet.createRow(row++);

                // col always points at the last cell written. Each new header increments it first,
                // so the header order must match the order in which each data row is filled.
                int col = 0;

                excel2007Row.createCell(col).setCellValue(StringUtils.formatString("Code")); //code
                excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);
                col++;
                excel2007Row.createCell(col).setCellValue(StringUtils.formatString("Description")); //Description
                excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);

                if ((codeSet.getBcodeSetType().getHierarchyInd() != null)
                        && ((codeSet.getBcodeSetType().getHierarchyInd().intValue() == 1) || (codeSet.getBcodeSetType().getHierarchyInd().intValue() == 3))) {
                    col++;
                    excel2007Row.createCell(col).setCellValue(StringUtils.formatString("Parent Code")); //Parent Code
                    excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);
                    col++;
                    excel2007Row.createCell(col).setCellValue(StringUtils.formatString("Allow Assignmnet")); //Allow Assignment
                    excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);
                }

                col++;
                excel2007Row.createCell(col).setCellValue(StringUtils.formatString("Code Owner")); //Owner
                excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);
                col++;
                excel2007Row.createCell(col).setCellValue(StringUtils.formatString("User Group IND")); //User Group IND
                excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);
                col++;
                excel2007Row.createCell(col).setCellValue(StringUtils.formatString("Sequence")); //Display Order
                excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);

                col++;
                excel2007Row.createCell(col).setCellValue(StringUtils.formatString("Is Active")); //Is Active
                excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);

                col++;
                excel2007Row.createCell(col).setCellValue(StringUtils.formatString("ALL Languages")); //ALL Languages
                excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);

                col++;
                excel2007Row.createCell(col).setCellValue(StringUtils.formatString("Code Id")); // Code Primary Id
                excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);

                List<BcodeSetDetail> codeSetDetailList = pf_.getCodeSetDetailList(codeSetId, curSession);

                // The header already built in memory is discarded here. The finally block still
                // closes the workbook.
                if ((codeSetDetailList == null) || (codeSetDetailList.size() == 0)) {
                    return null;
                } else {
                    // Starts true and is cleared only when the code set has no code-set-level
                    // properties. Value lookups are then skipped for every row.
                    boolean hasCodeSetLevelPropertyFlag = true;
                    boolean fromCacheFlag = true;
                    ArrayList<Bproperty> codeSetPropertyList = new ArrayList<Bproperty>();
                    HashMap<String, HashMap<String, BpropertyValue>> codeSetPropertyDetailCodeValuesMap = new HashMap<String, HashMap<String, BpropertyValue>>();
                    ArrayList<CustomPropertyRuleObject> codeSetCustomPropertyRuleList = new ArrayList<CustomPropertyRuleObject>();

                    // The three empty collections are passed in and read afterwards: the property
                    // list, the per-detail values and the rule list.
                    loadcodeSetPropertyAndRuleList(codeSet.getCodeSetId().toString(), fromCacheFlag, codeSetPropertyList, codeSetPropertyDetailCodeValuesMap, codeSetCustomPropertyRuleList, curSession);

                    // One header column per code-set-level property, in list order. csPropBuf is
                    // later filled in this same order for each row.
                    if ((codeSetPropertyList != null) && (codeSetPropertyList.size() > 0)) {
                        Bproperty propObj = null;
                        for (int i = 0; i < codeSetPropertyList.size(); i++) {
                            propObj = codeSetPropertyList.get(i);

                            col++;
                            excel2007Row.createCell(col).setCellValue(StringUtils.formatString(propObj.getPropertyName())); //codeset property Name
                            excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);
                        }
                    } else {
                        hasCodeSetLevelPropertyFlag = false;
                    }

                    // Detail-level properties add six fixed columns after the code-set property
                    // columns.
                    boolean hasCodeSetDetailPropertyFlag = PropertyFacade.getInstance().containsCodeSetDetailProperty(codeSetId, curSession);

                    if (hasCodeSetDetailPropertyFlag) {
                        col++;
                        excel2007Row.createCell(col).setCellValue(StringUtils.formatString("Property Name"));//Property Name
                        excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);
                        col++;
                        excel2007Row.createCell(col).setCellValue(StringUtils.formatString("Data Type"));//Data Type
                        excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);
                        col++;
                        excel2007Row.createCell(col).setCellValue(StringUtils.formatString("Data Size"));//Data Size
                        excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);
                        col++;
                        excel2007Row.createCell(col).setCellValue(StringUtils.formatString("Property Value"));//Property Value
                        excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);
                        col++;
                        excel2007Row.createCell(col).setCellValue(StringUtils.formatString("Property CodeSet Name"));//Property CodeSet Name
                        excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);
                        col++;
                        excel2007Row.createCell(col).setCellValue(StringUtils.formatString("Display Order"));//Display Order
                        excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);
                    }

                    OrderedHashMap<String, BcodeSetDetail> curCodeSetDetailMap = new OrderedHashMap<String, BcodeSetDetail>();
                    ArrayList<BcodeSetDetail> CodesetDetailTreeViewList = new ArrayList<BcodeSetDetail>();
                    Iterator<BcodeSetDetail> curIter = codeSetDetailList.iterator();

                    // Details are keyed by code. A null or empty code becomes "!EMPTY!", and its
                    // parent is dropped, so it is placed at the top level. Because the object
                    // itself is changed, the exported Code cell shows "!EMPTY!". Details that
                    // share a code also share one key.
                    while (curIter.hasNext()) {
                        BcodeSetDetail codeSetDetail = curIter.next();
                        if (codeSetDetail != null) {
                            if ((codeSetDetail.getCode() == null) || codeSetDetail.getCode().equals("")) {
                                codeSetDetail.setCode("!EMPTY!");
                                codeSetDetail.setParentCode(null);
                            }

                            curCodeSetDetailMap.put(codeSetDetail.getCode(), codeSetDetail);
                        }
                    }

                    long startTime = System.currentTimeMillis();
                    // The order of this list sets both the row order and the display sequence
                    // numbers.
                    CodesetDetailTreeViewList = getCodesetDetailTreeViewList2(curCodeSetDetailMap);
                    getLogger().fine(" CodesetDetailTreeViewList size = " + CodesetDetailTreeViewList.size() + " Ptime = " + (System.currentTimeMillis() - startTime));

                    startTime = System.currentTimeMillis();
                    int displaySeqeunce = 0;
                    Iterator<BcodeSetDetail> iter = CodesetDetailTreeViewList.iterator();

                    while (iter.hasNext()) {
                        BcodeSetDetail codeSetDetail = iter.next();

                        // Counts details, not rows, and starts at 1. Every row written for one
                        // detail carries the same number.
                        displaySeqeunce++;

                        ArrayList<String> csPropBuf = new ArrayList<String>();

                        if (hasCodeSetLevelPropertyFlag) {
                            // Values are looked up first by detail id, then by property id, both
                            // as strings. A missing map is treated as empty, so every cell is
                            // blank.
                            HashMap<String, BpropertyValue> curCodeSetPropertyValueMap = codeSetPropertyDetailCodeValuesMap.get(codeSetDetail.getCodeSetDetailId().toString());

                            if (curCodeSetPropertyValueMap == null) {
                                curCodeSetPropertyValueMap = new HashMap<String, BpropertyValue>();
                            }

                            if ((codeSetPropertyList != null) && (codeSetPropertyList.size() > 0)) {
                                Bproperty csPpropObj = null;
                                BpropertyValue csPropValObj = null;

                                for (int i = 0; i < codeSetPropertyList.size(); i++) {
                                    csPpropObj = codeSetPropertyList.get(i);

                                    // A property with no value, or a null value, still gets an
                                    // empty entry so later columns do not shift.
                                    csPropValObj = curCodeSetPropertyValueMap.get(csPpropObj.getPropertyId().toString());

                                    if ((csPropValObj != null) && (csPropValObj.getPropertyValue() != null)) {
                                        csPropBuf.add(StringUtils.formatString(csPropValObj.getPropertyValue()));
                                    } else {
                                        csPropBuf.add("");
                                    }
                                }
                            }
                        }

                        if (hasCodeSetDetailPropertyFlag) {
                            // Each detail gets one row per matching property value. For example, a
                            // detail whose value list holds two values for property A and one for
                            // B produces three rows, all with the same sequence. A property with
                            // no match in a non-empty value list gets no row. An empty value list
                            // gives one row per property with a blank value. A detail with no
                            // properties gets a single row.
                            ArrayList<Bproperty> propertyObjList = (ArrayList<Bproperty>) PropertyFacade.getInstance().getPropertyList("BcodeSetDetail", codeSetDetail.getCodeSetDetailId(), curSession);

                            if ((propertyObjList != null) && (propertyObjList.size() > 0)) {
                                List<BpropertyValue> propertyValObjList = PropertyFacade.getInstance().getPropertyValueList(propertyObjList, "BcodeSetDetail", curSession);

                                Bproperty propObj = null;
                                BpropertyValue propValObj = null;
                                ArrayList<BpropertyValue> propValList = new ArrayList<BpropertyValue>();

                                for (int i = 0; i < propertyObjList.size(); i++) {
                                    propObj = propertyObjList.get(i);

                                    if ((propertyValObjList != null) && (propertyValObjList.size() > 0)) {
                                        for (int j = 0; j < propertyValObjList.size(); j++) {
                                            propValObj = propertyValObjList.get(j);

                                            // Each property scans the whole value list, so the
                                            // cost grows as properties × values per detail.
                                            if (propValObj.getBproperty().getPropertyId().longValue() == propObj.getPropertyId().longValue()) {
                                                propValList.add(propValObj);
                                                getExportLineExcelXLSX(codeSet, codeSetDetail, csPropBuf, propObj, propValObj, excel2007Sheet.createRow(row++), displaySeqeunce, hasCodeSetDetailPropertyFlag, languagesMap, curSession.getLanguage());
                                            }
                                        }
                                    } else {
                                        getExportLineExcelXLSX(codeSet, codeSetDetail, csPropBuf, propObj, null, excel2007Sheet.createRow(row++), displaySeqeunce, hasCodeSetDetailPropertyFlag, languagesMap, curSession.getLanguage());
                                    }
                                }
                            } else {
                                getExportLineExcelXLSX(codeSet, codeSetDetail, csPropBuf, null, null, excel2007Sheet.createRow(row++), displaySeqeunce, hasCodeSetDetailPropertyFlag, languagesMap, curSession.getLanguage());
                            }
                        } else {
                            getExportLineExcelXLSX(codeSet, codeSetDetail, csPropBuf, null, null, excel2007Sheet.createRow(row++), displaySeqeunce, hasCodeSetDetailPropertyFlag, languagesMap, curSession.getLanguage());
                        }
                    }

                    if (excel2007ExportWriter != null) {
                        FileOutputStream out = null;

                        try {
                            out = new FileOutputStream(f);
                            excel2007ExportWriter.write(out);
                            out.close();
                        } catch (Exception ex) {
                        } finally {
                            if (out != null) {
                                out.close();
                            }
                        }

                        excel2007ExportWriter = null;
                    }

                    getLogger().fine(" exportFile  Ptime = " + (System.currentTimeMillis() - startTime));

                    return fileName;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            throw ex;
        } finally {
            // Runs on every exit path, including the empty-list return and any exception. Errors
            // from close are ignored so they do not replace the original exception.
            if (excel2007ExportWriter != null) {
                try {
                    excel2007ExportWriter.close();
                } catch (Exception ec) {
                }

            }
        }
    }
}
