package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.shared.catalog.CatalogExportEngine;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.poi.ss.usermodel.ConditionalFormattingRule;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.PatternFormatting;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.SheetConditionalFormatting;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFFont;

public class TemplateUtil extends BaseUtil {

	/**
	 * Writes an import template workbook to theFile. It always creates a "Template" sheet with one
	 * header column per displayed attribute and 5000 pre-styled blank rows. When
	 * withXlsxFormatFlag is set it also adds numeric and code-list validations, a "Lists" sheet,
	 * "List_POS_n" sheets for large code sets, a "CatalogAttrs" lookup sheet and conditional
	 * coloring of dynamic-attribute columns. A null diaplayAttrIdList yields only an empty header
	 * row. Each attribute's getDataType() must be non-null, since it is compared with
	 * equalsIgnoreCase before anything else checks it.
	 */
	private void exportXLSX2007Header(boolean withXlsxFormatFlag, List<String> selCodes, boolean isPrefFlag, File theFile, String encodingName,
	ArrayList<String> diaplayAttrIdList, 
	HashMap<String, BformatAttr> repoAttrMap, 
	HashMap<String, OrderedHashMap<String, BcodeSetDetail>> ctrlDynAttrsCodeSetDetailMap, 
	HashMap<String, ArrayList<BformatAttr>> taxonomyNodeToDynAttrListMap, 
	boolean splitFileFlag,
	HashMap<Long, BimportConfigColumn> bImportColumnObj, 
	Bsession bs
	) throws Exception{
		
		// Create a Excel Workbook.  For XSSF, file extension is xlsx, HSSF is xls 
		SXSSFWorkbook workbook = new SXSSFWorkbook();
		Sheet mainSheet = workbook.createSheet("Template");
		SXSSFSheet codeSetListSheet = null;
		Sheet catalogAttrsSheet = null;
		
		XSSFFont arial10Bold = (XSSFFont) workbook.createFont();
		XSSFFont arial10BoldRequired = (XSSFFont) workbook.createFont();
		XSSFFont arial10Normal = (XSSFFont) workbook.createFont();
		XSSFFont arial10NormalRequired = (XSSFFont) workbook.createFont();

		arial10Bold.setFontHeightInPoints((short) 10);
		arial10Bold.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);

		arial10BoldRequired.setFontHeightInPoints((short) 10);
		arial10BoldRequired.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);

		arial10Normal.setFontHeightInPoints((short) 10);
		arial10Normal.setBoldweight(XSSFFont.BOLDWEIGHT_NORMAL);
		
		arial10NormalRequired.setFontHeightInPoints((short) 10);
		arial10NormalRequired.setBoldweight(XSSFFont.BOLDWEIGHT_NORMAL); 

		
		// Styles are built once and shared by every cell. A workbook holds a limited number of
		// cell styles, so creating one per cell across 5000 rows would exceed it. The Required
		// variants differ from the others only by the solid fill that marks mandatory attributes.
		XSSFCellStyle arial10BoldFormat = (XSSFCellStyle) workbook.createCellStyle();
		XSSFCellStyle arial10BoldFormatRequired = (XSSFCellStyle) workbook.createCellStyle();
		XSSFCellStyle arial10NormalFormat = (XSSFCellStyle) workbook.createCellStyle();
		XSSFCellStyle arial10NormalFormatRequired = (XSSFCellStyle) workbook.createCellStyle();
		
		arial10BoldFormat.setFont(arial10Bold);
		arial10BoldFormat.setVerticalAlignment(XSSFCellStyle.VERTICAL_CENTER);
		arial10BoldFormat.setAlignment(XSSFCellStyle.ALIGN_CENTER);

		arial10BoldFormat.setBorderBottom(XSSFCellStyle.BORDER_THIN);
		arial10BoldFormat.setBottomBorderColor((short) 55);
		arial10BoldFormat.setBorderLeft(XSSFCellStyle.BORDER_THIN);
		arial10BoldFormat.setLeftBorderColor((short) 55);
		arial10BoldFormat.setBorderRight(XSSFCellStyle.BORDER_THIN);
		arial10BoldFormat.setRightBorderColor((short) 55);
		arial10BoldFormat.setBorderTop(XSSFCellStyle.BORDER_THIN);
		arial10BoldFormat.setTopBorderColor((short) 55);		
		
		arial10BoldFormatRequired.setFont(arial10BoldRequired);
		arial10BoldFormatRequired.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
		arial10BoldFormatRequired.setFillForegroundColor((short) 45);
		arial10BoldFormatRequired.setVerticalAlignment(XSSFCellStyle.VERTICAL_CENTER);
		arial10BoldFormatRequired.setAlignment(XSSFCellStyle.ALIGN_CENTER);

		arial10BoldFormatRequired.setBorderBottom(XSSFCellStyle.BORDER_THIN);
		arial10BoldFormatRequired.setBottomBorderColor((short) 55);
		arial10BoldFormatRequired.setBorderLeft(XSSFCellStyle.BORDER_THIN);
		arial10BoldFormatRequired.setLeftBorderColor((short) 55);
		arial10BoldFormatRequired.setBorderRight(XSSFCellStyle.BORDER_THIN);
		arial10BoldFormatRequired.setRightBorderColor((short) 55);
		arial10BoldFormatRequired.setBorderTop(XSSFCellStyle.BORDER_THIN);
		arial10BoldFormatRequired.setTopBorderColor((short) 55);
		
		
		arial10NormalFormat.setFont(arial10Normal);
		arial10NormalFormat.setVerticalAlignment(XSSFCellStyle.VERTICAL_CENTER);
		arial10NormalFormat.setAlignment(XSSFCellStyle.ALIGN_LEFT);
		arial10NormalFormat.setBorderBottom(XSSFCellStyle.BORDER_THIN);
		arial10NormalFormat.setBottomBorderColor((short) 55);
		arial10NormalFormat.setBorderLeft(XSSFCellStyle.BORDER_THIN);
		arial10NormalFormat.setLeftBorderColor((short) 55);
		arial10NormalFormat.setBorderRight(XSSFCellStyle.BORDER_THIN);
		arial10NormalFormat.setRightBorderColor((short) 55);
		arial10NormalFormat.setBorderTop(XSSFCellStyle.BORDER_THIN);
		arial10NormalFormat.setTopBorderColor((short) 55);		

		arial10NormalFormatRequired.setFont(arial10NormalRequired);
		arial10NormalFormatRequired.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
		arial10NormalFormatRequired.setFillForegroundColor((short) 45);
		arial10NormalFormatRequired.setVerticalAlignment(XSSFCellStyle.VERTICAL_CENTER);
		arial10NormalFormatRequired.setAlignment(XSSFCellStyle.ALIGN_LEFT);
		arial10NormalFormatRequired.setBorderBottom(XSSFCellStyle.BORDER_THIN);
		arial10NormalFormatRequired.setBottomBorderColor((short) 55);
		arial10NormalFormatRequired.setBorderLeft(XSSFCellStyle.BORDER_THIN);
		arial10NormalFormatRequired.setLeftBorderColor((short) 55);
		arial10NormalFormatRequired.setBorderRight(XSSFCellStyle.BORDER_THIN);
		arial10NormalFormatRequired.setRightBorderColor((short) 55);
		arial10NormalFormatRequired.setBorderTop(XSSFCellStyle.BORDER_THIN);
		arial10NormalFormatRequired.setTopBorderColor((short) 55);
		
		
		// Date and timestamp display patterns come from configuration, with these defaults.
		// getFormat registers the pattern in the workbook and returns its index for the styles
		// below.
		String dateFormatStr = envMgr.getConfig("epim.external.date.format", "MM/dd/yyyy");
		String timestampFormatStr = envMgr.getConfig("epim.external.timestamp.format", "MM/dd/yyyy HH:mm:ss");
		XSSFDataFormat dataFormat = (XSSFDataFormat)workbook.createDataFormat();
		short dateFormatShort = dataFormat.getFormat(dateFormatStr);
		short timestampFormatShort = dataFormat.getFormat(timestampFormatStr);
		
		XSSFCellStyle dateCellNormalStyle = (XSSFCellStyle) workbook.createCellStyle();
		dateCellNormalStyle.setDataFormat(dateFormatShort);
		dateCellNormalStyle.setFont(arial10Normal);
		dateCellNormalStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_CENTER);
		dateCellNormalStyle.setAlignment(XSSFCellStyle.ALIGN_LEFT);
		dateCellNormalStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
		dateCellNormalStyle.setBottomBorderColor((short) 55);
		dateCellNormalStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
		dateCellNormalStyle.setLeftBorderColor((short) 55);
		dateCellNormalStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
		dateCellNormalStyle.setRightBorderColor((short) 55);
		dateCellNormalStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
		dateCellNormalStyle.setTopBorderColor((short) 55);

		XSSFCellStyle dateCellNormalRequiredStyle = (XSSFCellStyle) workbook.createCellStyle();
		dateCellNormalRequiredStyle.setDataFormat(dateFormatShort);
		dateCellNormalRequiredStyle.setFont(arial10NormalRequired);
		dateCellNormalRequiredStyle.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
		dateCellNormalRequiredStyle.setFillForegroundColor((short) 45); 
		dateCellNormalRequiredStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_CENTER);
		dateCellNormalRequiredStyle.setAlignment(XSSFCellStyle.ALIGN_LEFT);
		dateCellNormalRequiredStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
		dateCellNormalRequiredStyle.setBottomBorderColor((short) 55);
		dateCellNormalRequiredStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
		dateCellNormalRequiredStyle.setLeftBorderColor((short) 55);
		dateCellNormalRequiredStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
		dateCellNormalRequiredStyle.setRightBorderColor((short) 55);
		dateCellNormalRequiredStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
		dateCellNormalRequiredStyle.setTopBorderColor((short) 55);

		
		XSSFCellStyle timestampCellNormalStyle = (XSSFCellStyle) workbook.createCellStyle();
		timestampCellNormalStyle.setDataFormat(timestampFormatShort);
		timestampCellNormalStyle.setFont(arial10Normal);
		timestampCellNormalStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_CENTER);
		timestampCellNormalStyle.setAlignment(XSSFCellStyle.ALIGN_LEFT);
		timestampCellNormalStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
		timestampCellNormalStyle.setBottomBorderColor((short) 55);
		timestampCellNormalStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
		timestampCellNormalStyle.setLeftBorderColor((short) 55);
		timestampCellNormalStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
		timestampCellNormalStyle.setRightBorderColor((short) 55);
		timestampCellNormalStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
		timestampCellNormalStyle.setTopBorderColor((short) 55);

		XSSFCellStyle timestampCellNormalRequiredStyle = (XSSFCellStyle) workbook.createCellStyle();
		timestampCellNormalRequiredStyle.setDataFormat(timestampFormatShort);
		timestampCellNormalRequiredStyle.setFont(arial10NormalRequired);
		timestampCellNormalRequiredStyle.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
		timestampCellNormalRequiredStyle.setFillForegroundColor((short) 45); 
		timestampCellNormalRequiredStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_CENTER);
		timestampCellNormalRequiredStyle.setAlignment(XSSFCellStyle.ALIGN_LEFT);
		timestampCellNormalRequiredStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
		timestampCellNormalRequiredStyle.setBottomBorderColor((short) 55);
		timestampCellNormalRequiredStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
		timestampCellNormalRequiredStyle.setLeftBorderColor((short) 55);
		timestampCellNormalRequiredStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);
		timestampCellNormalRequiredStyle.setRightBorderColor((short) 55);
		timestampCellNormalRequiredStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
		timestampCellNormalRequiredStyle.setTopBorderColor((short) 55);

	
		SheetConditionalFormatting condFormatting = mainSheet.getSheetConditionalFormatting(); 
		Long taxonomyColumn = null;
		HashMap<Long, BformatAttr> dynColumnMap = new HashMap<Long, BformatAttr>();
	
		// mainCol counts only kept columns, not list positions: attributes that are missing, have
		// no positive id, or are MEDIA get no column. The header, sample-row and validation loops
		// apply the same filter, so a column index means the same attribute in all three. Changing
		// the filter in one loop shifts the others.
		int mainRowIdx = 0;
		int mainCol = 0;
		SXSSFRow headerRow = (SXSSFRow)mainSheet.createRow(mainRowIdx);
		HashMap<Long, String> codeSet = new HashMap<Long, String>();
		int maxCSCol = 0;
		if(null != diaplayAttrIdList){

			BformatAttr fmtAttr = null;
			String fmtAttrId = "";
			SXSSFCell hCell = null;
			for(int i=0;i<diaplayAttrIdList.size();i++){
				fmtAttrId = diaplayAttrIdList.get(i);
				fmtAttr = repoAttrMap.get(fmtAttrId);
				String srcAttrName = null;
				System.out.println("bImportColumnObj Test :"+ bImportColumnObj);
				
				// If several import columns map to this attribute, the last one iterated supplies
				// the header text. fmtAttrId must parse as a long and every import column must
				// carry a format attribute, or this loop throws.
				if(bImportColumnObj != null && !bImportColumnObj.isEmpty()){
				for (Map.Entry<Long, BimportConfigColumn> entry : bImportColumnObj.entrySet()) {
					if(entry.getValue().getBformatAttr().getFormatAttrId().equals(Long.valueOf(fmtAttrId))){
						srcAttrName = entry.getValue().getSourceColumnName();
					}
					
				}
				}
				if (fmtAttr != null && 
						fmtAttr.getFormatAttrId() != null && 
						fmtAttr.getFormatAttrId().longValue() > 0 && 
						!fmtAttr.getDataType().equalsIgnoreCase("MEDIA"))
				{
					// Records the column of an attribute with a dynamic association. The
					// validation loop may overwrite it, and the last such column wins.
					if (fmtAttr.getBdynAssoc() != null) {
						taxonomyColumn = new Long(mainCol);
					}
					//track dynamic attributes for template coloring
					if(fmtAttr.getStaticInd() == null || 
							fmtAttr.getStaticInd().longValue() == 0) {
						dynColumnMap.put(new Long(mainCol), fmtAttr);
					}
					hCell = (SXSSFCell)headerRow.createCell(mainCol);
					
					if(srcAttrName != null && !srcAttrName.isEmpty()){
					hCell.setCellValue(srcAttrName);
					}else{
						hCell.setCellValue(fmtAttr.getName());
					}
					
					// NullInd 1 marks a required attribute, whose header gets the filled style.
					if (fmtAttr.getNullInd() != null && 
							fmtAttr.getNullInd().longValue() == 1) {
						hCell.setCellStyle(arial10BoldFormatRequired);
					}
					else {
						hCell.setCellStyle(arial10BoldFormat);
					}
					mainCol++;
				}
			}
			
			//write sample records			
			int dataRowIdx = 1;
			SXSSFRow dataRow = null;
			SXSSFCell dCell = null;
			
			// Creates data rows 1 to 5000 (zero-based), the same rows covered by every validation
			// range below, so styled cells and validated cells line up.
			while (dataRowIdx < 5001) {
				dataRow = (SXSSFRow)mainSheet.createRow(dataRowIdx);						
				mainCol = 0;
				for(int j=0;j<diaplayAttrIdList.size();j++){
					fmtAttrId = diaplayAttrIdList.get(j);
					fmtAttr = repoAttrMap.get(fmtAttrId);
					if (fmtAttr != null && 
							fmtAttr.getFormatAttrId() != null && 
							fmtAttr.getFormatAttrId().longValue() > 0 && 
							!fmtAttr.getDataType().equalsIgnoreCase("MEDIA")) {
						dCell = (SXSSFCell)dataRow.createCell(mainCol);
						mainCol++;
						if (fmtAttr.getNullInd() != null && 
								fmtAttr.getNullInd().longValue() == 1) {
							
							if(fmtAttr.getDataType().equalsIgnoreCase("DATE")){
								dCell.setCellStyle(dateCellNormalRequiredStyle);
							}
						else if(fmtAttr.getDataType().equalsIgnoreCase("TIMESTAMP")){
							dCell.setCellStyle(timestampCellNormalRequiredStyle);
						}
						else{
								dCell.setCellStyle(arial10NormalFormatRequired);
						}
						}
						else {
							if(fmtAttr.getDataType().equalsIgnoreCase("DATE")){
								dCell.setCellStyle(dateCellNormalStyle);
							}
						else if(fmtAttr.getDataType().equalsIgnoreCase("TIMESTAMP")){
							dCell.setCellStyle(timestampCellNormalStyle);
						}
						else{
								dCell.setCellStyle(arial10NormalFormat);
						}
						}
						
					}
				}//all major columns
				dataRowIdx++;
			}
			
			
			if (withXlsxFormatFlag) {
				//write code set lists and column validations
				String formula = "";
				long codeListSheetUniqNum = 0;
				XSSFDataValidation dataValidation = null;
				XSSFDataValidationConstraint dvConstraint = null;
				CellRangeAddressList addressList = null;
				boolean isNewSheet = false;
				String newSheetName = "";
				// Starts at -1 because it is incremented before use, so the first kept attribute
				// lands on column 0, as in the header loop.
				mainCol = -1;
				HashMap<Long, String> codeSetToFormulaMap = new HashMap<Long, String>();
				// The name "Lists" is written into the list formulas below, so renaming the sheet
				// means changing them too.
				codeSetListSheet = (SXSSFSheet)workbook.createSheet("Lists");
	
				int listRowNum = 0;
				int listCol = 0;
				SXSSFSheet curCodeSetListSheet = (SXSSFSheet) codeSetListSheet;
				for(int j=0;j<diaplayAttrIdList.size();j++){
					fmtAttrId = diaplayAttrIdList.get(j);
					fmtAttr = repoAttrMap.get(fmtAttrId);
					if (fmtAttr != null && 
							fmtAttr.getFormatAttrId() != null && 
							fmtAttr.getFormatAttrId().longValue() > 0 && 
							!fmtAttr.getDataType().equalsIgnoreCase("MEDIA")) {
						mainCol++;
						
						//validation for integer
						if(fmtAttr.getDataType().equalsIgnoreCase("INTEGER")||
								fmtAttr.getDataType().equalsIgnoreCase("BIGINT") ||
								fmtAttr.getDataType().equalsIgnoreCase("SMALLINT")
								){
						// Integer-like types share one whole-number range check. Blank cells stay
						// allowed so optional rows can be left empty.
						dvConstraint = (XSSFDataValidationConstraint) mainSheet.getDataValidationHelper()
								.createNumericConstraint(DataValidationConstraint.ValidationType.INTEGER,
										DataValidationConstraint.OperatorType.BETWEEN, "-32768", "32767");
						addressList = new CellRangeAddressList(1, 5000, mainCol, mainCol);
						
						dataValidation = (XSSFDataValidation) mainSheet.getDataValidationHelper().createValidation(dvConstraint, addressList);
						dataValidation.setSuppressDropDownArrow(true);
						dataValidation.setShowErrorBox(true);
						dataValidation.setEmptyCellAllowed(true);
						dataValidation.createErrorBox("Invalid input.", " Please enter an integer number. ");
						
						mainSheet.addValidationData(dataValidation);
						}
						
						//validation for decimal
						if(fmtAttr.getDataType().equalsIgnoreCase("DECIMAL")){
						dvConstraint = (XSSFDataValidationConstraint) mainSheet.getDataValidationHelper()
								.createNumericConstraint(DataValidationConstraint.ValidationType.DECIMAL,
										DataValidationConstraint.OperatorType.BETWEEN, "-2147483648", "2147483647");
						addressList = new CellRangeAddressList(1, 5000, mainCol, mainCol);
						
						dataValidation = (XSSFDataValidation) mainSheet.getDataValidationHelper().createValidation(dvConstraint, addressList);
						dataValidation.setSuppressDropDownArrow(true);
						dataValidation.setShowErrorBox(true);
						dataValidation.setEmptyCellAllowed(true);
						dataValidation.createErrorBox("Invalid input.", " Please enter a decimal number. ");
						
						mainSheet.addValidationData(dataValidation);
						}
						
						if (fmtAttr.getBdynAssoc() != null && 
								taxonomyNodeToDynAttrListMap != null &&
								taxonomyNodeToDynAttrListMap.size() > 0) {
							// Only set here when taxonomy mappings exist. With an empty or null
							// map, the value recorded by the header loop is kept.
							taxonomyColumn = new Long(mainCol);
							//found a taxonomy column so create the catalog attrs sheet
							if (catalogAttrsSheet == null) {
								catalogAttrsSheet = (Sheet)workbook.createSheet("CatalogAttrs");
							}
							// The row counter restarts at 0 for each taxonomy column. A second
							// taxonomy column therefore rewrites the same CatalogAttrs rows rather
							// than appending after them.
							int catalogRowNum = 0;
							int catalogComdCol = 0;
							int catalogTaxCodeCol = 1;
							int catalogDynAttrCol = 2;
							// Reuses an existing row instead of creating it again, so cells
							// already written to that row are kept.
							SXSSFRow catalogRow = (SXSSFRow)catalogAttrsSheet.getRow(catalogRowNum);
							if (catalogRow == null) {
								catalogRow = (SXSSFRow)catalogAttrsSheet.createRow(catalogRowNum);
							}
							SXSSFCell catalogComdCell = (SXSSFCell)catalogRow.createCell(catalogComdCol);
							catalogComdCell.setCellValue("Comd");
							catalogComdCell.setCellStyle(arial10BoldFormat);
							
							SXSSFCell catalogTaxCodeCell = (SXSSFCell)catalogRow.createCell(catalogTaxCodeCol);
							catalogTaxCodeCell.setCellValue(fmtAttr.getName());
							catalogTaxCodeCell.setCellStyle(arial10BoldFormat);
							
							SXSSFCell catalogDynAttrCell = (SXSSFCell)catalogRow.createCell(catalogDynAttrCol);
							catalogDynAttrCell.setCellValue("Catlog Attrs");
							catalogDynAttrCell.setCellStyle(arial10BoldFormat);
							
							if (catalogAttrsSheet != null) {
								ArrayList<BformatAttr> dynAttrList = null;
								BformatAttr dynFmtAttr = null;
								String comdColStr = "";
								if (selCodes!= null &&
										selCodes.size() > 0) {
									for (String taxonomyCode : selCodes) {
										dynAttrList = taxonomyNodeToDynAttrListMap.get(taxonomyCode);
										if (dynAttrList != null && dynAttrList.size() > 0) {
											for (int m = 0; m < dynAttrList.size(); m++) {
												dynFmtAttr = dynAttrList.get(m);
												// The key is taxonomyCode + "_" + attribute name, so
												// code "A1" with attribute "Color" gives "A1_Color".
												// The conditional formulas build the same key from
												// the row's taxonomy cell and the column header,
												// then VLOOKUP it in column A of this sheet.
												comdColStr = taxonomyCode + "_" + dynFmtAttr.getName();
												//write comd
												catalogRowNum++;
												catalogRow = (SXSSFRow)catalogAttrsSheet.getRow(catalogRowNum);
												if (catalogRow == null) {
													catalogRow = (SXSSFRow)catalogAttrsSheet.createRow(catalogRowNum);
												}
												catalogComdCell = (SXSSFCell)catalogRow.createCell(catalogComdCol);
												catalogComdCell.setCellValue(comdColStr);
												catalogComdCell.setCellStyle(arial10NormalFormat);
												//write taxonomy code
												catalogTaxCodeCell = (SXSSFCell)catalogRow.createCell(catalogTaxCodeCol);
												catalogTaxCodeCell.setCellValue(taxonomyCode);
												catalogTaxCodeCell.setCellStyle(arial10NormalFormat);
												//write dyn attr name
												catalogDynAttrCell = (SXSSFCell)catalogRow.createCell(catalogDynAttrCol);
												catalogDynAttrCell.setCellValue(dynFmtAttr.getName());
												catalogDynAttrCell.setCellStyle(arial10NormalFormat);
											}//all dyn attrs
										}
									}//all selected categories
								}
							}//catalog attrs sheet
						}
						
						if(fmtAttr.getBcodeSet() != null && fmtAttr.getBcodeSet().getCodeSetId() != null) {
							
							isNewSheet = false;
							
							formula = null;
							if (codeSet.containsKey(fmtAttr.getBcodeSet().getCodeSetId())) {
								formula = (String)codeSet.get(fmtAttr.getBcodeSet().getCodeSetId());
							}
							else {
								//create list data
								OrderedHashMap<String, BcodeSetDetail> validCodes = null;
								// A CatalogException leaves validCodes null, so the column gets no
								// list validation and the export continues.
								try {
									validCodes = ProfileFacade.getInstance().getCodeSetDetailMap(fmtAttr.getBcodeSet().getCodeSetId(), false, bs);
								}
								catch (CatalogException e) {
								}
								if (validCodes != null && validCodes.size() > 0) {
									listRowNum = 0;
									listCol = maxCSCol;
									curCodeSetListSheet = (SXSSFSheet) codeSetListSheet;
									// Code sets of 100 or more codes get a sheet of their own,
									// named from the main column index; each column is visited
									// once, so the name is unique. Smaller sets share "Lists", one
									// column each, with maxCSCol advancing after each.
									if (validCodes.size() >= 100) {
										//large code sets get their own list sheet
										listCol = 0;
										isNewSheet = true;
										codeListSheetUniqNum = mainCol;
										newSheetName = "List_POS_" + String.valueOf(codeListSheetUniqNum);
										
										curCodeSetListSheet = (SXSSFSheet) workbook.createSheet(newSheetName);
									}
									String listColLetter = CellReference.convertNumToColString(listCol);
									//write header
									SXSSFRow listCurRow = (SXSSFRow) curCodeSetListSheet.getRow(listRowNum);
									if (listCurRow == null) {
										listCurRow = (SXSSFRow) curCodeSetListSheet.createRow(listRowNum);
									}
									SXSSFCell listCurCell = (SXSSFCell) listCurRow.createCell(listCol);
									listCurCell.setCellValue(fmtAttr.getName());
									listCurCell.setCellStyle(arial10BoldFormat);
									
									//write codes
									ArrayList<BcodeSetDetail> detailCodeList = validCodes.getOrderedValueList();
									Iterator<BcodeSetDetail> codeIterator = detailCodeList.iterator();
									BcodeSetDetail detail = null;
									while (codeIterator.hasNext()) {
										detail = (BcodeSetDetail) codeIterator.next();
										if (detail != null &&  
												detail.getCode() != null && 
												!detail.getCode().equals("")) {
											// For the taxonomy column, codes flagged as navigation
											// elements are left out of the list and cannot be
											// picked from the drop-down. Null or empty codes are
											// always skipped.
											if (fmtAttr.getBdynAssoc() != null &&
													(detail.getNavigationElementInd() != null &&
													detail.getNavigationElementInd().longValue() == 1)) {
												continue;
											}
											else {
												listRowNum++;
												listCurRow = (SXSSFRow) curCodeSetListSheet.getRow(listRowNum);
												if (listCurRow == null) {
													listCurRow = (SXSSFRow) curCodeSetListSheet.createRow(listRowNum);
												}
												listCurCell = (SXSSFCell) listCurRow.createCell(listCol);
												listCurCell.setCellValue(CatalogExportEngine.formatExcel(detail.getCode()));
												listCurCell.setCellStyle(arial10NormalFormat);
											}
										}
									}
									if (isNewSheet) {
										// listRowNum is the zero-based index of the last code row,
										// so +1 gives the 1-based last row. For example, three
										// codes in column A give $A$2:$A$4. If every code was
										// skipped, the range runs from row 2 to row 1.
										formula = "'" + newSheetName + "'!$" + listColLetter + "$2:$" + listColLetter + "$" + (listRowNum + 1);
										codeSetToFormulaMap.put(fmtAttr.getBcodeSet().getCodeSetId(), formula);
									}
									else {
										formula = "'Lists'!$" + listColLetter + "$2:$" + listColLetter + "$" + (listRowNum + 1);
										codeSetToFormulaMap.put(fmtAttr.getBcodeSet().getCodeSetId(), formula);
										// Only shared-sheet lists consume a Lists column;
										// own-sheet lists always use column A of their sheet.
										maxCSCol++;
									}
								}

							}
							//create list validation					
							if (formula != null && formula.length() > 0) {
								// A failure building the list validation is logged with the
								// attribute name and column, and the export continues without it.
								try {
									dvConstraint = (XSSFDataValidationConstraint) mainSheet.getDataValidationHelper()
											.createFormulaListConstraint(formula);
									addressList = new CellRangeAddressList(1, 5000, mainCol, mainCol);
									dataValidation = (XSSFDataValidation) mainSheet.getDataValidationHelper().createValidation(dvConstraint, addressList);
									dataValidation.setEmptyCellAllowed(true);
									dataValidation.setShowPromptBox(true);
									dataValidation.setSuppressDropDownArrow(true);
									dataValidation.createErrorBox("Invalid input !!", " Must match valid code set list ");
						
									mainSheet.addValidationData(dataValidation);
								}
								catch(Exception ex) {
									getLogger().severe(" fmtAttr name = " + fmtAttr.getName() + " s1Col = " + mainCol);
									getLogger().severe(ex);
								}
							}
						}
					}
				}//all major columns
				
				//Add Formatting
				if (!splitFileFlag && catalogAttrsSheet != null && taxonomyColumn != null && taxonomyColumn.longValue() >= 0 && dynColumnMap.size() > 0) {
					// Coloring is added only for an unsplit file that has a CatalogAttrs sheet, a
					// taxonomy column and at least one dynamic column, because the formulas
					// reference both CatalogAttrs and the taxonomy column.
					String taxonomyColLetter = CellReference.convertNumToColString(taxonomyColumn.intValue());
					String dAttrColLetter = "";
					String cformula = "";
					condFormatting = mainSheet.getSheetConditionalFormatting();
					int minDynCol = 500000;
					int maxDynCol = -1;
					for (Map.Entry<Long, BformatAttr> de : dynColumnMap.entrySet()) {
						dAttrColLetter = CellReference.convertNumToColString(de.getKey().intValue());
						// $X1 is row-relative and $Y$1 is fixed, so each row looks up its own
						// taxonomy value joined with the column's header. A hit colors the cell
						// orange, or light orange when the attribute is optional. A miss colors it
						// grey through the second rule.
						cformula = "IF(ISERROR(VLOOKUP($" + taxonomyColLetter + "1&\"_\"&$" + dAttrColLetter + "$1,CatalogAttrs!$A:$C,3,FALSE)),FALSE,TRUE)"; //formula for condition1
						ConditionalFormattingRule cfRule = condFormatting.createConditionalFormattingRule(cformula);
						PatternFormatting fillPattern = cfRule.createPatternFormatting();
						if (de.getValue().getNullInd() != null && de.getValue().getNullInd().intValue() == 1) {
							fillPattern.setFillBackgroundColor(IndexedColors.ORANGE.index);
						}
						else {
							fillPattern.setFillBackgroundColor(IndexedColors.LIGHT_ORANGE.index);
						}
						
						cformula = "ISERROR(VLOOKUP($" + taxonomyColLetter + "1&\"_\"&$" + dAttrColLetter + "$1,CatalogAttrs!$A:$C,3,FALSE))"; //formula for condition2
						ConditionalFormattingRule cfRule2 = condFormatting.createConditionalFormattingRule(cformula);
						PatternFormatting fillPattern2 = cfRule2.createPatternFormatting();
						fillPattern2.setFillBackgroundColor(IndexedColors.GREY_25_PERCENT.index);		
						
						// The range starts at row 1, so the header row is colored by the same
						// rules as the data rows.
						CellRangeAddress[] dataRange = new CellRangeAddress[] { CellRangeAddress.valueOf(dAttrColLetter + "1:" + dAttrColLetter + String.valueOf(5001)) };
						condFormatting.addConditionalFormatting(dataRange, cfRule, cfRule2);
						if (de.getKey().intValue() < minDynCol) {
							minDynCol = de.getKey().intValue();
						}
						if (de.getKey().intValue() > maxDynCol) {
							maxDynCol = de.getKey().intValue();
						}
					}
					
					if (minDynCol > maxDynCol) {
						minDynCol = maxDynCol;
					}
					String minDynColLetter = CellReference.convertNumToColString(minDynCol);
					String maxDynColLetter = CellReference.convertNumToColString(maxDynCol);
					// Greys the whole span from the leftmost to the rightmost dynamic column in
					// any row whose taxonomy cell is blank. The span also covers any static
					// columns lying between them.
					cformula = "COUNTBLANK($" + taxonomyColLetter + "1)=1";
					ConditionalFormattingRule cfRule = condFormatting.createConditionalFormattingRule(cformula);
					PatternFormatting fillPattern = cfRule.createPatternFormatting();
					fillPattern.setFillBackgroundColor(IndexedColors.GREY_25_PERCENT.index);
					CellRangeAddress[] dataRange = new CellRangeAddress[] {
						      CellRangeAddress.valueOf(minDynColLetter + "1:" + maxDynColLetter + "5001")
						    };
					condFormatting.addConditionalFormatting(dataRange, cfRule);
				}

			}//with xlsx format
		}
		
		//freezepanes
		mainSheet.createFreezePane(0, 1);

		//freezepanes
		if (codeSetListSheet != null) {
			// Like the main sheet, the Lists and CatalogAttrs sheets freeze their first row so the
			// header stays in view. List_POS_n sheets get no freeze pane.
			codeSetListSheet.createFreezePane(0, 1);
		}

		//freezepanes
		if (catalogAttrsSheet != null) {
			catalogAttrsSheet.createFreezePane(0, 1);
		}
		
		//Write the workbook in file system
		FileOutputStream out = new FileOutputStream(theFile);
		workbook.write(out);
		out.close();
		
		
		// SXSSF keeps flushed rows in temporary files, which are removed once the workbook is
		// written. A failure here does not fail the export, because the file is already complete.
		try{
			//delete temporary xlsx files
			deleteSXSSFTempFiles(workbook);
		}catch(Exception e){
			
		}
	}
	
	
}
