package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.StringUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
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
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.web.multipart.MultipartFile;

public class CodeSetUtil extends BaseUtil {
	private ProfileFacade	pf_	= ProfileFacade.getInstance();
	private static EnvironmentManager	envMgr	= EnvironmentManager.getInstance();

	/*
	 * Write one code set detail line into the given xlsx row
	 */
	private static void getExportLineExcelXLSX(BcodeSet codeSet,BcodeSetDetail codeSetDetail, ArrayList<String> codeSetPropBuf,Bproperty propObj, BpropertyValue propValObj,Row excel2007Row,int displaySeqeunce, boolean hasCodeSetDetailPropertyFlag, HashMap<Long, String> languagesMap, String langExt)
		throws RowsExceededException, WriteException {

		int col=0;
		
		if (codeSetDetail != null) {
			excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(codeSetDetail.getCode()));
			excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(codeSetDetail.getDescription(langExt)));
			
			// Hierarchy indicators 1 and 3 add two columns: the parent code and a flag written as
			// the inverse of the navigation element indicator ("1" gives "0", anything else gives
			// "1").
			if (codeSet.getBcodeSetType().getHierarchyInd() != null && (codeSet.getBcodeSetType().getHierarchyInd().intValue() == 1 || codeSet.getBcodeSetType().getHierarchyInd().intValue() == 3)) {
				excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(codeSetDetail.getParentCode()));	
				if (codeSetDetail.getNavigationElementInd() != null && codeSetDetail.getNavigationElementInd().equals("1")){
					excel2007Row.createCell(col++).setCellValue(StringUtils.formatString("0"));
				} else {
					excel2007Row.createCell(col++).setCellValue(StringUtils.formatString("1"));
				}
			}
			
			excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(codeSetDetail.getOwner()));
			excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(codeSetDetail.getUserGroupInd()));
			excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(displaySeqeunce));
			
			String actyiveIndStr = "Active";
			// An indicator of 2 is Pending. Null or 1 is Active, and any other value is Inactive.
			if (codeSetDetail.getIsActiveInd() != null && codeSetDetail.getIsActiveInd().intValue() == 2) {
				actyiveIndStr = "Pending";
			} else if (codeSetDetail.getIsActiveInd() != null && codeSetDetail.getIsActiveInd().intValue() != 1) {
				actyiveIndStr = "Inactive";
			}
			excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(actyiveIndStr));
			String allLanguages = codeSetDetail.getAllLanguages();
			if (allLanguages == null) {
				allLanguages = "";
			}
			excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(allLanguages));
			excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(codeSetDetail.getCodeSetDetailId()));
		} else {
			// Complete empty row
			excel2007Row.createCell(col++).setCellValue("");
			// The blank branch writes the same number of cells as the filled branch (8, or 10 with
			// hierarchy), so later columns stay aligned.
			if (codeSet.getBcodeSetType().getHierarchyInd() != null && (codeSet.getBcodeSetType().getHierarchyInd().intValue() == 1 || codeSet.getBcodeSetType().getHierarchyInd().intValue() == 3)) {
				excel2007Row.createCell(col++).setCellValue("");
				excel2007Row.createCell(col++).setCellValue("");
			}
			excel2007Row.createCell(col++).setCellValue("");
			excel2007Row.createCell(col++).setCellValue("");
			excel2007Row.createCell(col++).setCellValue("");
			excel2007Row.createCell(col++).setCellValue("");
			excel2007Row.createCell(col++).setCellValue("");
			excel2007Row.createCell(col++).setCellValue("");
			excel2007Row.createCell(col++).setCellValue("");
		}

		// Output code set prop buff if exists
		if (codeSetPropBuf != null) {
			for(String str : codeSetPropBuf) {
				excel2007Row.createCell(col++).setCellValue(str);
			}
		}


		
		// The detail property block is always six cells when enabled, with blanks filling any
		// missing object, so rows line up with each other.
		if(hasCodeSetDetailPropertyFlag) {
			// Output code set detail property if exists
			if (propObj != null) {
				excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(propObj.getPropertyName()));
				excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(propObj.getDataType()));
				excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(propObj.getPropertySize()));
			} else {
				// output blanks
				excel2007Row.createCell(col++).setCellValue("");
				excel2007Row.createCell(col++).setCellValue("");
				excel2007Row.createCell(col++).setCellValue("");
				
			}
			
			if (propValObj != null) {
				excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(propValObj.getPropertyValue()));
			} else {
				excel2007Row.createCell(col++).setCellValue("");
			}
			
			if (propObj != null) {
				if (propObj.getBcodeSet() != null) {
					excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(propObj.getBcodeSet().getName()));
				} else {
					excel2007Row.createCell(col++).setCellValue("");
				}
				excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(propObj.getSequenceNum()));
			} else {

				excel2007Row.createCell(col++).setCellValue("");
				excel2007Row.createCell(col++).setCellValue("");
			}
		}
		

	}

	public ArrayList<String> getCodeSetExportFileTypeList(Bsession bs) throws Exception {
		// The constant array is copied into a new list, so callers can change the result without
		// touching the array.
		ArrayList<String> codeSetExportFileTypeList = new ArrayList<String>();
		for (int i = 0; i < EPIMConstants.CODE_SET_EXPORT_FILE_TYPE_LIST.length; i ++){
			codeSetExportFileTypeList.add(EPIMConstants.CODE_SET_EXPORT_FILE_TYPE_LIST[i]);
		}

		return codeSetExportFileTypeList;
	}

	public ArrayList<String> getCodeSetHierReportFileTypeList(Bsession bs) throws Exception {
		ArrayList<String> CodeSetHierReportFileTypeList = new ArrayList<String>();
		for (int i = 0; i < EPIMConstants.CODE_SET_HIER_REPORT_FILE_TYPE_LIST.length; i ++){
			CodeSetHierReportFileTypeList.add(EPIMConstants.CODE_SET_HIER_REPORT_FILE_TYPE_LIST[i]);
		}

		return CodeSetHierReportFileTypeList;
	}

	
	public ArrayList<String> getCodeSetHierCodesReportFileTypeList(Bsession bs) throws Exception {
		ArrayList<String> CodeSetHierCodesReportFileTypeList = new ArrayList<String>();
		for (int i = 0; i < EPIMConstants.CODE_SET_HIER_CODES_REPORT_FILE_TYPE_LIST.length; i ++){
			CodeSetHierCodesReportFileTypeList.add(EPIMConstants.CODE_SET_HIER_CODES_REPORT_FILE_TYPE_LIST[i]);
		}

		return CodeSetHierCodesReportFileTypeList;
	}
	/**
	 * exportSpecialType 1 writes only the name columns, any other value writes codes and names.
	 * Return the name of the file created if no error
	 */
	private String doExportSpecial(Long codeSetId, int exportSpecialType, int exportFormat, final Bsession curSession) throws Exception {
		String fileName  = null;
		WritableWorkbook excelExportWriter = null;
		WritableSheet s1 = null;
		WritableFont bold = null;
		CellFormat cf = null;

		SXSSFWorkbook  excel2007ExportWriter = null;
		Sheet  excel2007Sheet = null;
		Row excel2007Row = null;
		CellStyle  excel2007BoldStyle = null;

		if (codeSetId == null) {
			throw new Exception ("No CodeSetId specified.");
		}

		try {
			BcodeSet codeSet = pf_.getCodeSet(codeSetId, curSession, false, false);
			if (codeSet == null) {
				throw new Exception("Code set "+ codeSetId + "not found");
			}
			// A hierarchy indicator of null or 0 is rejected; this report needs levels to lay out.
			if (codeSet.getBcodeSetType().getHierarchyInd() == null || codeSet.getBcodeSetType().getHierarchyInd() == 0) {
				throw new Exception("The hierarchical report is only available for the hierarchy or taxonamy codeset.");
			}

			String codeSetName = codeSet.getName();
			boolean isDelimted = false;
			String codeDelim = "";
			
			// Leaf trimming applies only when the path code is 1 or 2.
			if (codeSet.getPathCode() != null && (codeSet.getPathCode() == 1 || codeSet.getPathCode() == 2)) {
				isDelimted = true;
				codeDelim = codeSet.getDelimiter();
			}
			
			ArrayList<ArrayList<String>> codeSetResultList = pf_.getCodeSetListSpecialFormat(codeSetName, curSession);

			// An empty result aborts before any file is created.
			if (codeSetResultList == null || codeSetResultList.size() == 0) {
				throw new Exception("CodeSetListSpecialFormat for codeSetId " + codeSetId + " not found");
			}

			/*
			 * Setup writer and sheet
			 */

			String filePath = FileUtility.getValidPathString(envMgr.getConfig("export.output.path"));
			// The '/' in the code set name is replaced so the name stays a single path segment,
			// and the millisecond timestamp keeps repeated exports from sharing a name. Only the
			// bare file name is returned, not the directory.
			fileName = codeSetName.replace('/', '_') + "_" + System.currentTimeMillis() +"_report" + ((exportFormat == 2)? ".xlsx" : ".xls");
			filePath = filePath + FileUtility.getValidPathString(fileName);
			File f = new File(filePath); 

			if (exportFormat == 2) {
				try {
					excel2007ExportWriter = new SXSSFWorkbook();
					excel2007ExportWriter.createSheet(codeSetName);
					excel2007Sheet = (Sheet) excel2007ExportWriter.getSheetAt(0);
				} catch(Exception e1) {
					e1.printStackTrace();
				}

				// Creation errors are only printed above. A missing workbook or sheet is reported
				// here instead.
				if (excel2007ExportWriter == null || excel2007Sheet == null ) {
					throw new Exception("codeSet Report"
						+ " fail to initialize xlsx Writer or Sheet for path: " + filePath);
				}
				excel2007BoldStyle= excel2007ExportWriter.createCellStyle();
				Font headerFont = excel2007ExportWriter.createFont();
				headerFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
				excel2007BoldStyle.setFont(headerFont);
			} else {
				try {
					String defaultEncoding = envMgr.getConfig("profile.importExport.encoding", "UTF-8");
					WorkbookSettings ws = new WorkbookSettings();
					// Encoding comes from configuration and falls back to UTF-8.
					ws.setLocale(new Locale("en", "EN"));
					ws.setEncoding(defaultEncoding);
					excelExportWriter = Workbook.createWorkbook(new File(filePath), ws);
					s1 = excelExportWriter.createSheet("Sheet1", 0);
				} catch(IOException ioe) {
					ioe.printStackTrace();
					throw new Exception("codeSet Report"
						+ " fail to initialize xls Writer or Sheet for path: " + filePath + " the error: " + ioe.getMessage());
				}

				if (excelExportWriter == null || s1 == null ) {
					throw new Exception("codeSet Report"
						+ " fail to initialize xls Writer or Sheet for path: " + filePath);
				}

				bold = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
				cf =  new WritableCellFormat (bold);
			}


			int row = 0;
			if (excel2007Sheet != null) {
				excel2007Row = excel2007Sheet.createRow(row);
			}

			// Write out results
			ArrayList<String> prevColList = null;
			int prevLevelDefined = 0;
			for(ArrayList<String> colList: codeSetResultList) {
				/*
				 * Starting with 0 as the first level, loop through until not defined. 
				 * find the level and number of column for the set
				 */
				
				boolean doPrintPrev = false;
				
				int levelDefined = 0;
				
				for (int i = 0; i < colList.size(); i++) {
					// levelDefined is assigned before the null check. It ends as the index just
					// before the first null: [a, b, null] gives 1, and [null] gives -1. With no
					// null at all it ends at size - 2, so a fully filled list of 3 also gives 1.
					levelDefined = i - 1;
					if (colList.get(i) == null) {
						break;
					}
				}
				
				if (prevColList != null) {
					// A row is written only after the next row is read. If the next row repeats
					// the previous row's first prevLevelDefined + 1 values, the previous row is
					// dropped, so each path is written once. A size change, or a level of 0 or
					// below, always writes it.
					if (colList.size() != prevColList.size() || prevLevelDefined <= 0) {
						doPrintPrev = true;
					} else {
						int i = 0;
						boolean isRowSame = true;
						for (i = 0; i <= prevLevelDefined; i ++) {
							if (colList.get(i) != null){
								if (prevColList.get(i) == null) {
									isRowSame = false;
									break;
								} else if (!colList.get(i).equals(prevColList.get(i))) {
									isRowSame = false;
									break;
								}
							} else {
								if (prevColList.get(i) != null){
									isRowSame = false;
									break;
								}
							}
						}
						if (isRowSame) {
							doPrintPrev = false;
						} else {
							doPrintPrev = true;
						}
					}
				}

				if (doPrintPrev && prevColList != null) {

					// Write it out after figuring row is different than prev row
					int col = 0;
					int dataCol = 0;
					for(String colVal: prevColList){
						// dataCol counts from 1. Values come in groups of three per level: the
						// code at 1, 4, 7, the name at 2, 5, 8, and the third value of each group
						// is never written. The checks stop at 29, so at most 10 levels are
						// output.
						dataCol++;
						/*
						 * Pick the columns to print
						 */
						boolean doColPrint = false;
						boolean isCode = false;
						if (exportSpecialType == 1) {
							// Names only
							if (dataCol == 2 || dataCol == 5 || dataCol == 8 || 
								dataCol == 11 || dataCol == 14 || dataCol == 17 || 
								dataCol == 20 || dataCol == 23 || dataCol == 26 || dataCol == 29
								) {
								doColPrint = true;
							}
						}  else {
							// name with code
							if (dataCol == 2 || dataCol == 5 || dataCol == 8 || 
								dataCol == 11 || dataCol == 14 || dataCol == 17 || 
								dataCol == 20 || dataCol == 23 || dataCol == 26 || dataCol == 29
								) {
								doColPrint = true;
							}
							if (dataCol == 1 || dataCol == 4 || dataCol == 7 || 
								dataCol == 10 || dataCol == 13 || dataCol == 16 || 
								dataCol == 19 || dataCol == 22 || dataCol == 25 || dataCol == 28
								) {
								doColPrint = true;
								isCode = true;
							}
						}
						
						if (doColPrint) {
							// Output
							if (colVal == null){
								colVal = "";
							} 

							// Keep only the part of a delimited code after the last delimiter
							if (isCode && isDelimted) {
								int li = colVal.lastIndexOf(codeDelim);
								// Only the text after the last delimiter is kept, so "A/B/C" with
								// "/" becomes "C". A delimiter at index 0 leaves the value
								// unchanged, and a trailing delimiter gives an empty cell.
								if (li > 0) {
									if ((li+1) == colVal.length()){
										colVal = "";
									} else {
										colVal = colVal.substring(li+1);
									}
								}
							}

							if (s1 != null){
								s1.addCell(new Label(col, row, colVal));
								// Whichever row is written first becomes the bold header, in both
								// formats.
								if (row == 0){
									// set bold
									WritableCell cell = s1.getWritableCell(col, row);
									cell.setCellFormat(cf );
								} 
							}


							// This is the poi code if the format is xlsx
							if (excel2007Sheet != null && excel2007Row != null) {
								excel2007Row.createCell(col).setCellValue(colVal);
								if (row == 0) {
									excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);
								}
							}

							col++;

						}
					}
					row++;

					if (excel2007Sheet != null) {
						// A new row is created ahead of the next write, so the sheet always has
						// one row waiting.
						excel2007Row = excel2007Sheet.createRow(row);
					}

				} // done printing previous
				prevColList = colList;
				prevLevelDefined = levelDefined;
			}

			// The last row read never has a successor to compare with, so it is always written.
			if (prevColList != null){
					// Print final row
				int col = 0;
				int dataCol = 0;

				for(String colVal: prevColList){
					dataCol++;
					/*
					 * Pick the columns to print
					 */
					boolean doColPrint = false;

					if (exportSpecialType == 1) {
						// Names only
						if (dataCol == 2 || dataCol == 5 || dataCol == 8 || 
							dataCol == 11 || dataCol == 14 || dataCol == 17 || 
							dataCol == 20 || dataCol == 23 || dataCol == 26 || dataCol == 29
							) {
							doColPrint = true;
						}
					}  else {
						// Write codes/name
						if (dataCol == 1 || dataCol == 4 || dataCol == 7 || 
							dataCol == 10 || dataCol == 13 || dataCol == 16 || 
							dataCol == 19 || dataCol == 22 || dataCol == 25 || dataCol == 28 || 
							dataCol == 2 || dataCol == 5 || dataCol == 8 || 
							dataCol == 11 || dataCol == 14 || dataCol == 17 || 
							dataCol == 20 || dataCol == 23 || dataCol == 26 || dataCol == 29
							) {
							doColPrint = true;
						}
					}
					
					if (doColPrint) {
						// Output
						if (colVal == null){
							colVal = "";
						} 
						if (s1 != null){
							s1.addCell(new Label(col, row, colVal));
							if (row == 0){
								// set bold
								WritableCell cell = s1.getWritableCell(col, row);
								cell.setCellFormat(cf );
							} 
						}


						// This is the poi code if the format is xlsx
						if (excel2007Sheet != null && excel2007Row != null) {
							excel2007Row.createCell(col).setCellValue(colVal);
							if (row == 0) {
								excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);
							}
						}

						col++;

					}
				}
				row++;
			}


			if (excelExportWriter != null) {
				excelExportWriter.write();
			}

			// Flush the excel2007ExportWriter
			if (excel2007ExportWriter != null) {
				// Errors while writing the xlsx are dropped, so the file name is still returned
				// even if the file was never written.
				FileOutputStream out = null;
				try {

					out = new FileOutputStream(f);
					excel2007ExportWriter.write(out);

					out.close();
				} catch(Exception e) {
					// Write errors are ignored
				} finally {
					if (out != null) {
						out.close();
					}
				}
				excel2007ExportWriter = null;
			}


		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Both workbooks are closed on every path, including after an exception is rethrown.
			if (excelExportWriter != null) {
				excelExportWriter.close();
			}
			if (excel2007ExportWriter != null) {
				try {
					excel2007ExportWriter.close();
				} catch(Exception e) {}
			}
		}

		return fileName;
	}


	public BcodeSet importCodeSetFromFile(Long codeSetId, String importType, String fileFormat, String fieldDelimiter
		, String fileEncoding, boolean addCodes, boolean updateCodes
		, boolean deleteCodes
		, MultipartFile multipartFile
		, Bsession bs) throws Exception {
		// A null or empty import type is rejected before any lookup.
		if (importType == null || importType.equals("")) {
			throw new Exception ("Import type is not specified.");
		}
		BcodeSet codeSet = null;

		/*
		 * Need to figure out the import method based on the import type
		 */
		if (importType.equalsIgnoreCase(EPIMConstants.CODE_SET_IMPORT_TYPE_PIM_LOAD)) {
			// Regular code set load
			codeSet = saveObjFromImport(codeSetId, fileFormat, fieldDelimiter, fileEncoding
				, addCodes, updateCodes, deleteCodes, multipartFile, bs);

		} else if ( importType.equalsIgnoreCase(EPIMConstants.CODE_SET_IMPORT_TYPE_PIM_HIER) 
			||  importType.equalsIgnoreCase(EPIMConstants.CODE_SET_IMPORT_TYPE_PIM_HIER_WITH_CODES) ) {
			// Hierarchical format with full set of columns for level or only codes
			String fileLayout = "2";
			// Layout "2" is the full set of columns per level, and "3" is codes only. Import types
			// are matched ignoring case.
			if (importType.equalsIgnoreCase(EPIMConstants.CODE_SET_IMPORT_TYPE_PIM_HIER_WITH_CODES)) {
				fileLayout = "3";
			}
			codeSet = saveObjFromImportHierarchyFormat(codeSetId, fileLayout, fileFormat, fieldDelimiter, fileEncoding, addCodes, updateCodes
				, deleteCodes, multipartFile, bs);

		} else {
			throw new Exception ("Invalid import type: " + importType);
		}

		return codeSet;
	}


}
