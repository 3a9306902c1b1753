package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.DVConstraint;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFConditionalFormattingRule;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPatternFormatting;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFSheetConditionalFormatting;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;

/**
 * Builds blank import templates: an XLS workbook or a one-line CSV header, with one column per
 * displayed attribute.
 */
public class TemplateUtil extends BaseUtil {
	
	
	/**
	 * Writes an XLS template to theFile. The "Template" sheet holds one header cell per displayed
	 * attribute and 5000 styled, validated data rows. A "Lists" sheet is added only for code-set
	 * dropdowns, and a "CatalogAttrs" sheet only for a dynamically associated attribute. Throws if
	 * theFile cannot be written.
	 */
	private void exportXLSHeader(List<String> selCodes, Boolean isPrefFlag, File theFile, String encodingName,
    		ArrayList<String> diaplayAttrIdList, HashMap<String, BformatAttr> repoAttrMap,
			HashMap<String, OrderedHashMap<String, BcodeSetDetail>> ctrlDynAttrsCodeSetDetailMap, HashMap<String, ArrayList<BformatAttr>> taxonomyNodeToDynAttrListMap,
			boolean splitFileFlag, HashMap<Long,BimportConfigColumn>bImportColumnObj,
			Bsession bs) throws Exception
	{
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet templateSheet = workbook.createSheet("Template");
		HSSFSheet listsSheet = null;
		HSSFSheet catalogSheet = null;

		HSSFFont arial10Bold = workbook.createFont();
		HSSFFont arial10BoldRequired = workbook.createFont();
		HSSFFont arial10Normal = workbook.createFont();
		HSSFFont arial10NormalRequired = workbook.createFont();

		arial10Bold.setFontHeightInPoints((short)10);
		arial10Bold.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);

		arial10BoldRequired.setFontHeightInPoints((short)10);
		arial10BoldRequired.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);

		arial10Normal.setFontHeightInPoints((short)10);
		arial10Normal.setBoldweight(HSSFFont.BOLDWEIGHT_NORMAL);

		arial10NormalRequired.setFontHeightInPoints((short)10);
		arial10NormalRequired.setBoldweight(HSSFFont.BOLDWEIGHT_NORMAL);

		HSSFCellStyle arial10BoldFormat = workbook.createCellStyle();
		HSSFCellStyle arial10BoldFormatRequired = workbook.createCellStyle();
		HSSFCellStyle arial10NormalFormat = workbook.createCellStyle();
		HSSFCellStyle arial10NormalFormatRequired = workbook.createCellStyle();

		arial10BoldFormat.setFont(arial10Bold);		
		arial10BoldFormat.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);		
		arial10BoldFormat.setAlignment(HSSFCellStyle.ALIGN_CENTER);		
		arial10BoldFormat.setBorderBottom(HSSFCellStyle.BORDER_THIN);		
		arial10BoldFormat.setBottomBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		arial10BoldFormat.setBorderLeft(HSSFCellStyle.BORDER_THIN);
		arial10BoldFormat.setLeftBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		arial10BoldFormat.setBorderRight(HSSFCellStyle.BORDER_THIN);
		arial10BoldFormat.setRightBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		arial10BoldFormat.setBorderTop(HSSFCellStyle.BORDER_THIN);
		arial10BoldFormat.setTopBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		

		arial10BoldFormatRequired.setFont(arial10BoldRequired);		
		arial10BoldFormatRequired.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);		
		arial10BoldFormatRequired.setFillForegroundColor((short) 45);		
		arial10BoldFormatRequired.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);		
		arial10BoldFormatRequired.setAlignment(HSSFCellStyle.ALIGN_CENTER);		
		arial10BoldFormatRequired.setBorderBottom(HSSFCellStyle.BORDER_THIN);		
		arial10BoldFormatRequired.setBottomBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		arial10BoldFormatRequired.setBorderLeft(HSSFCellStyle.BORDER_THIN);		
		arial10BoldFormatRequired.setLeftBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		arial10BoldFormatRequired.setBorderRight(HSSFCellStyle.BORDER_THIN);		
		arial10BoldFormatRequired.setRightBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		arial10BoldFormatRequired.setBorderTop(HSSFCellStyle.BORDER_THIN);		
		arial10BoldFormatRequired.setTopBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		

		arial10NormalFormat.setFont(arial10Normal);		
		arial10NormalFormat.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);		
		arial10NormalFormat.setAlignment(HSSFCellStyle.ALIGN_LEFT);		
		arial10NormalFormat.setBorderBottom(HSSFCellStyle.BORDER_THIN);		
		arial10NormalFormat.setBottomBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		arial10NormalFormat.setBorderLeft(HSSFCellStyle.BORDER_THIN);
		arial10NormalFormat.setLeftBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		arial10NormalFormat.setBorderRight(HSSFCellStyle.BORDER_THIN);
		arial10NormalFormat.setRightBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		arial10NormalFormat.setBorderTop(HSSFCellStyle.BORDER_THIN);
		arial10NormalFormat.setTopBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		

		arial10NormalFormatRequired.setFont(arial10NormalRequired);		
		arial10NormalFormatRequired.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);		
		arial10NormalFormatRequired.setFillForegroundColor((short) 45);		
		arial10NormalFormatRequired.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);		
		arial10NormalFormatRequired.setAlignment(HSSFCellStyle.ALIGN_LEFT);		
		arial10NormalFormatRequired.setBorderBottom(HSSFCellStyle.BORDER_THIN);		
		arial10NormalFormatRequired.setBottomBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		arial10NormalFormatRequired.setBorderLeft(HSSFCellStyle.BORDER_THIN);		
		arial10NormalFormatRequired.setLeftBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		arial10NormalFormatRequired.setBorderRight(HSSFCellStyle.BORDER_THIN);		
		arial10NormalFormatRequired.setRightBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		arial10NormalFormatRequired.setBorderTop(HSSFCellStyle.BORDER_THIN);		
		arial10NormalFormatRequired.setTopBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		
        // These config patterns become Excel number formats for DATE and TIMESTAMP cells.
        String dateFormatStr = envMgr.getConfig("epim.external.date.format", "MM/dd/yyyy");
        String timestampFormatStr = envMgr.getConfig("epim.external.timestamp.format", "MM/dd/yyyy HH:mm:ss");
        HSSFDataFormat dataFormat = workbook.createDataFormat();
		short dateFormatShort = dataFormat.getFormat(dateFormatStr);
		short timestampFormatShort = dataFormat.getFormat(timestampFormatStr);
		HSSFCellStyle dateCellNormalStyle = workbook.createCellStyle();		
		dateCellNormalStyle.setDataFormat(dateFormatShort);
		dateCellNormalStyle.setFont(arial10Normal);
		dateCellNormalStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);		
		dateCellNormalStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);		
		dateCellNormalStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);		
		dateCellNormalStyle.setBottomBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		dateCellNormalStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
		dateCellNormalStyle.setLeftBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		dateCellNormalStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
		dateCellNormalStyle.setRightBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		dateCellNormalStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
		dateCellNormalStyle.setTopBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		HSSFCellStyle dateCellNormalRequiredStyle = workbook.createCellStyle();		
		dateCellNormalRequiredStyle.setDataFormat(dateFormatShort);
		dateCellNormalRequiredStyle.setFont(arial10NormalRequired);		
		dateCellNormalRequiredStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);		
		dateCellNormalRequiredStyle.setFillForegroundColor((short) 45);		
		dateCellNormalRequiredStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);		
		dateCellNormalRequiredStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);		
		dateCellNormalRequiredStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);		
		dateCellNormalRequiredStyle.setBottomBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		dateCellNormalRequiredStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);		
		dateCellNormalRequiredStyle.setLeftBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		dateCellNormalRequiredStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);		
		dateCellNormalRequiredStyle.setRightBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		dateCellNormalRequiredStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);		
		dateCellNormalRequiredStyle.setTopBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		HSSFCellStyle timestampCellNormalStyle = workbook.createCellStyle();		
		timestampCellNormalStyle.setDataFormat(timestampFormatShort);
		timestampCellNormalStyle.setFont(arial10Normal);		
		timestampCellNormalStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);		
		timestampCellNormalStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);		
		timestampCellNormalStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);		
		timestampCellNormalStyle.setBottomBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		timestampCellNormalStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
		timestampCellNormalStyle.setLeftBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		timestampCellNormalStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
		timestampCellNormalStyle.setRightBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		timestampCellNormalStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
		timestampCellNormalStyle.setTopBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		HSSFCellStyle timestampCellNormalRequiredStyle = workbook.createCellStyle();		
		timestampCellNormalRequiredStyle.setDataFormat(timestampFormatShort);
		timestampCellNormalRequiredStyle.setFont(arial10NormalRequired);		
		timestampCellNormalRequiredStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);		
		timestampCellNormalRequiredStyle.setFillForegroundColor((short) 45);		
		timestampCellNormalRequiredStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);		
		timestampCellNormalRequiredStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);		
		timestampCellNormalRequiredStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);		
		timestampCellNormalRequiredStyle.setBottomBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		timestampCellNormalRequiredStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);		
		timestampCellNormalRequiredStyle.setLeftBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		timestampCellNormalRequiredStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);		
		timestampCellNormalRequiredStyle.setRightBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		timestampCellNormalRequiredStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);		
		timestampCellNormalRequiredStyle.setTopBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());		
		
        int templateRowIdx = 0;
        int templateCol = 0;
        
		HSSFRow header_row = templateSheet.createRow(templateRowIdx);

		HSSFSheetConditionalFormatting condFormatting = templateSheet.getSheetConditionalFormatting();
		// -1 means no taxonomy column was found. It blocks the shading step.
		int taxonomyColumn = -1;
		HashMap<Integer, BformatAttr> dynColumnMap = new HashMap<Integer, BformatAttr>();
		HashMap<Long, String> codeSet = new HashMap<Long, String>();
		// Next free column on the Lists sheet.
		int maxCSCol = 0;
		
		if (diaplayAttrIdList != null) {
			String fmtAttrId = "";
			BformatAttr fmtAttr = null;
			for (int i = 0; i < diaplayAttrIdList.size(); i++) {
		    	fmtAttrId = diaplayAttrIdList.get(i);
				fmtAttr = (BformatAttr) repoAttrMap.get(fmtAttrId);
				String srcAttrName = null;
				
				if(bImportColumnObj != null && ! bImportColumnObj.isEmpty()){
					for (Map.Entry<Long, BimportConfigColumn> entry : bImportColumnObj.entrySet()){
						// Long.valueOf throws NumberFormatException on a non-numeric id, but only
						// when import columns are given. With no break, the last match in map
						// iteration order wins.
						if(entry.getValue().getBformatAttr().getFormatAttrId().equals(Long.valueOf(fmtAttrId))){
							srcAttrName = entry.getValue().getSourceColumnName();
						}
					}
				}
				
				// Skip MEDIA attributes
                if (fmtAttr != null && (fmtAttr.getFormatAttrId().intValue() > 0) && !fmtAttr.getDataType().equalsIgnoreCase("MEDIA")) {
                	HSSFCell header_cell = header_row.createCell(templateCol);
                	// A source column name from the import configuration replaces the attribute
                	// name as header.
                	if(srcAttrName != null && ! srcAttrName.isEmpty()){
                		header_cell.setCellValue(srcAttrName);
                	} else {
                		header_cell.setCellValue(fmtAttr.getName());
                	}
                	
                	// nullInd 1 marks a required attribute, shown with the filled style.
                	if (fmtAttr.getNullInd() != null && fmtAttr.getNullInd().longValue() == 1) {
                		// Required
                    	header_cell.setCellStyle(arial10BoldFormatRequired);
                	}
                	else {
           		    	header_cell.setCellStyle(arial10BoldFormat);
                	}
                	
       		    	// Rows 1..5000 (0-based) are the data area. The validations use the same
       		    	// range, and the conditional formatting uses A1 rows 1..5001. Change all of
       		    	// them together.
       		    	for (int jRowIdx = 1; jRowIdx < 5001; jRowIdx++) {
	            		// Reuse a row created while handling an earlier column. Calling createRow
	            		// on an existing index replaces that row and drops the cells already
	            		// placed in it.
	            		HSSFRow jRow = templateSheet.getRow(jRowIdx);
	            		if (jRow == null) {
	            			jRow = templateSheet.createRow(jRowIdx);
	            		}

	            		HSSFCell jCol = jRow.getCell(templateCol);
	            		if (jCol == null) {
	            			jCol = jRow.createCell(templateCol);
	            		}

	            		if (fmtAttr.getNullInd() != null && fmtAttr.getNullInd().longValue() == 1) {
	        		    	if (fmtAttr.getDataType().equalsIgnoreCase("DATE")) {
		        		    	jCol.setCellStyle(dateCellNormalRequiredStyle);
	        		    	}
	        		    	else if (fmtAttr.getDataType().equalsIgnoreCase("TIMESTAMP")) {
		        		    	jCol.setCellStyle(timestampCellNormalRequiredStyle);
	        		    	}
	        		    	else {
		        		    	jCol.setCellStyle(arial10NormalFormatRequired);
	        		    	}
	            		}
	            		else {
	        		    	if (fmtAttr.getDataType().equalsIgnoreCase("DATE")) {
		        		    	jCol.setCellStyle(dateCellNormalStyle);
	        		    	}
	        		    	else if (fmtAttr.getDataType().equalsIgnoreCase("TIMESTAMP")) {
		        		    	jCol.setCellStyle(timestampCellNormalStyle);
	        		    	}
	        		    	else {
		        		    	jCol.setCellStyle(arial10NormalFormat);
	        		    	}
	            		}
           		    }
                	
                	if (fmtAttr.getDataType().equalsIgnoreCase("INTEGER") || 
        		    	fmtAttr.getDataType().equalsIgnoreCase("BIGINT") || 
        		    	fmtAttr.getDataType().equalsIgnoreCase("SMALLINT")) {
                		
    		    	    // All three integer types share these bounds, so values outside
    		    	    // -32768..32767 are rejected for each of them. Empty cells are allowed.
    		    	    DVConstraint numericDVConstraint =
    		    	        DVConstraint.createNumericConstraint(DVConstraint.ValidationType.INTEGER,
    		    	            DVConstraint.OperatorType.BETWEEN, "-32768", "32767");

    		    	    CellRangeAddressList numericCellAddressList =
    		    	        new CellRangeAddressList(1, 5000, templateCol, templateCol);

    		    	    HSSFDataValidation numericDataValidation =
    		    	        new HSSFDataValidation(numericCellAddressList,
    		    	            numericDVConstraint);

    		    	    numericDataValidation.setEmptyCellAllowed(true);
    		    	    numericDataValidation.setSuppressDropDownArrow(true);
    		    	    numericDataValidation.createErrorBox("Invalid input.", " Please enter an integer number. ");
    		    	    templateSheet.addValidationData(numericDataValidation);
                		
                	}
                	
                	if (fmtAttr.getDataType().equalsIgnoreCase("DECIMAL")) {
                		
    		    	    // Decimal input is bounded by the 32-bit int range.
    		    	    DVConstraint numericDVConstraint =
    		    	        DVConstraint.createNumericConstraint(DVConstraint.ValidationType.DECIMAL,
    		    	            DVConstraint.OperatorType.BETWEEN, "-2147483648", "2147483647");

    		    	    CellRangeAddressList numericCellAddressList =
    		    	        new CellRangeAddressList(1, 5000, templateCol, templateCol);

    		    	    HSSFDataValidation numericDataValidation =
    		    	        new HSSFDataValidation(numericCellAddressList,
    		    	            numericDVConstraint);

    		    	    numericDataValidation.setEmptyCellAllowed(true);
    		    	    numericDataValidation.setSuppressDropDownArrow(true);
    		    	    numericDataValidation.createErrorBox("Invalid input.", " Please enter a decimal number. ");
    		    	    templateSheet.addValidationData(numericDataValidation);
                	}

                	// Marks the taxonomy column. If several attributes qualify, the last one wins.
                	// CatalogAttrs is rewritten from row 0 each time.
                	if (fmtAttr.getBdynAssoc() != null && taxonomyNodeToDynAttrListMap != null && taxonomyNodeToDynAttrListMap.size() > 0) {
	                	taxonomyColumn = templateCol;
				    	if (catalogSheet == null) {
				    		catalogSheet = workbook.createSheet("CatalogAttrs");			    
				    	}

				    	int catalogRowIdx = 0;
		                int catalogComdCol = 0;
		                int catalogTaxCodeCol = 1;
		                int catalogDynAttrCol = 2;

		        		HSSFRow catalogRow = catalogSheet.getRow(catalogRowIdx);
	            		if (catalogRow == null) {
	            			catalogRow = catalogSheet.createRow(catalogRowIdx);
	            		}

	            		HSSFCell catalogComdCell = catalogRow.createCell(catalogComdCol);
	            		catalogComdCell.setCellValue("Comd");
	            		catalogComdCell.setCellStyle(arial10BoldFormat);
	            		
	                	HSSFCell catalogTaxCodeCell = catalogRow.createCell(catalogTaxCodeCol);
	            		catalogTaxCodeCell.setCellValue(fmtAttr.getName());
	            		catalogTaxCodeCell.setCellStyle(arial10BoldFormat);

	                	HSSFCell catalogDynAttrCell = catalogRow.createCell(catalogDynAttrCol);
			    		catalogDynAttrCell.setCellValue("Catlog Attrs");
	            		catalogDynAttrCell.setCellStyle(arial10BoldFormat);
			    		
				    	ArrayList<BformatAttr> dynAttrList = null;
				    	BformatAttr dynFmtAttr = null;
				    	String comdColStr = "";
				    	// With no selected codes, CatalogAttrs holds only its header row.
				    	if (selCodes != null && selCodes.size() > 0) {
							for (String taxonomyCode : selCodes) {
								dynAttrList = taxonomyNodeToDynAttrListMap.get(taxonomyCode);
								if (dynAttrList != null && dynAttrList.size() > 0) {
									for (int j = 0; j < dynAttrList.size(); j++) {
										dynFmtAttr = (BformatAttr) dynAttrList.get(j);
										// This key must match the VLOOKUP key built below:
										// taxonomy code, "_", attribute name, e.g. "T100_Color".
										// The lookup uses the header cell's text, so a header
										// replaced by a source column name will not match.
										comdColStr = taxonomyCode + "_" + dynFmtAttr.getName();

										catalogRowIdx++;
						        		catalogRow = catalogSheet.getRow(catalogRowIdx);
					            		if (catalogRow == null) {
					            			catalogRow = catalogSheet.createRow(catalogRowIdx);
					            		}

					            		catalogComdCell = catalogRow.createCell(catalogComdCol);
					            		catalogComdCell.setCellValue(comdColStr);
					            		catalogComdCell.setCellStyle(arial10NormalFormat);

					                	catalogTaxCodeCell = catalogRow.createCell(catalogTaxCodeCol);
					            		catalogTaxCodeCell.setCellValue(taxonomyCode);
					            		catalogTaxCodeCell.setCellStyle(arial10NormalFormat);

					                	catalogDynAttrCell = catalogRow.createCell(catalogDynAttrCol);
					            		catalogDynAttrCell.setCellValue(dynFmtAttr.getName());
					            		catalogDynAttrCell.setCellStyle(arial10NormalFormat);
										
									}
								}
							}
                    	}
                	}
                	
                	if (fmtAttr.getBcodeSet() != null && fmtAttr.getBcodeSet().getCodeSetId() != null) {
                        if (listsSheet == null) {
                    		listsSheet = workbook.createSheet("Lists");			    
                        }
    	        	    String formula = null;
					    	
    	        	    // Attributes sharing a code set reuse one Lists column through this
    	        	    // formula cache.
    	        	    if (codeSet.containsKey(fmtAttr.getBcodeSet().getCodeSetId())) {
					    	formula = (String)codeSet.get(fmtAttr.getBcodeSet().getCodeSetId());
					    }
    	        	    else { 
    	        	    	// A preloaded list, keyed by format attribute id, takes precedence.
    	        	    	// The fetch is only a fallback, and a CatalogException leaves the
    	        	    	// attribute without a dropdown.
    	        	    	OrderedHashMap<String, BcodeSetDetail> validCodes = ctrlDynAttrsCodeSetDetailMap.get(fmtAttr.getFormatAttrId().toString());
    	        	    	if (validCodes == null) {
	        	    			try{
	        	    				validCodes = ProfileFacade.getInstance().getCodeSetDetailMap(fmtAttr.getBcodeSet().getCodeSetId(), false, bs);
	        	    			} catch(CatalogException e){
	        	    			}
        	    			}
        	    	    		if (validCodes != null && validCodes.size() > 0) {
        	    				int listsRowIdx = 0;
        	    				int listsCol = maxCSCol;
        	    				String listsColLetter = CellReference.convertNumToColString(listsCol);
        	    				
        	    				HSSFRow listsRow = listsSheet.getRow(listsRowIdx);
        	    				if (listsRow == null) {
        	    					listsRow = listsSheet.createRow(listsRowIdx);
        	    				}
        	    				
        	    				HSSFCell listsCell = listsRow.createCell(listsCol);
        	    				listsCell.setCellValue(fmtAttr.getName());
        	    				listsCell.setCellStyle(arial10BoldFormat);
        	    				
								// A dynamically associated attribute lists the selected taxonomy
								// codes rather than the code set values. The code set only has to
								// be non-empty.
								if (fmtAttr.getBdynAssoc() == null) {
	        	    				for (Map.Entry<String, BcodeSetDetail> entry : validCodes.entrySet()) {
	        	    					listsRowIdx++;
	        	    					listsRow = listsSheet.getRow(listsRowIdx);
	        	    					if (listsRow == null) {
	        	    						listsRow = listsSheet.createRow(listsRowIdx);
	        	    					}
	        	    					
	        	    					listsCell = listsRow.createCell(listsCol);
	        	    					listsCell.setCellValue(entry.getKey());
	        	    					listsCell.setCellStyle(arial10NormalFormat);
	        	    				}								
								}
								else {
									if (selCodes != null && selCodes.size() > 0) {
										for (String taxonomyCode : selCodes) {
        	    					listsRowIdx++;
        	    					listsRow = listsSheet.getRow(listsRowIdx);
        	    					if (listsRow == null) {
        	    						listsRow = listsSheet.createRow(listsRowIdx);
        	    					}
        	    					
        	    					listsCell = listsRow.createCell(listsCol);
        	    					listsCell.setCellValue(taxonomyCode);
        	    					listsCell.setCellStyle(arial10NormalFormat);
										}
	                    	}
								}
	    	    				
								// Values start under the header. Example: Lists column A with 3
								// values gives listsRowIdx 3 and "'Lists'!$A$2:$A$4".
								formula = "'Lists'!$" + listsColLetter + "$2:$" + listsColLetter + "$" + (listsRowIdx + 1);
								codeSet.put(fmtAttr.getBcodeSet().getCodeSetId(),formula);
								// Advanced only when a column was written, so maxCSCol is both the
								// next free Lists column and the count to autosize.
								maxCSCol++;
        	    			}
    	        	    }
					    
    	        	    if (formula != null && formula.length() > 0) {
			    		    DVConstraint dvConstraint = DVConstraint.createFormulaListConstraint(formula);	    		 
			    		    CellRangeAddressList addressList = new CellRangeAddressList(1, 5000, templateCol, templateCol);

			    		    HSSFDataValidation dataValidation = new HSSFDataValidation(addressList, dvConstraint);	    		    
			    		    dataValidation.setEmptyCellAllowed(true);
			    		    dataValidation.setShowPromptBox(true);
			    		    // false shows the in-cell dropdown arrow for the list. The numeric
			    		    // validations pass true to hide it.
			    		    dataValidation.setSuppressDropDownArrow(false);
			    		    dataValidation.createErrorBox("Invalid input !!", " Must match valid code set list ");

			    		    templateSheet.addValidationData(dataValidation);
			        	}
    	        	}

                	// staticInd 0 marks a column whose applicability depends on the row's taxonomy
                	// code. Those columns get conditional shading below.
                	if (fmtAttr.getStaticInd() != null && fmtAttr.getStaticInd().longValue() == 0) {
                		dynColumnMap.put(new Integer(templateCol), fmtAttr);
                	}
                	
                	templateCol++;
                }
			}
		}
		
		// Shading needs a single-file export, a CatalogAttrs sheet, a taxonomy column and at least
		// one dynamic column.
		if (!splitFileFlag && catalogSheet != null && taxonomyColumn >= 0 && dynColumnMap.size() > 0) {
			String taxonomyColLetter = CellReference.convertNumToColString(taxonomyColumn);
			// Sentinel above any column index, replaced by the first entry.
			int minDynCol = 500000;
			int maxDynCol = -1;
			// HashMap order is unspecified. Only per-column rules and the min/max are derived, so
			// order does not matter.
			for (Map.Entry<Integer, BformatAttr> dynEntry : dynColumnMap.entrySet()) {
				HSSFRow jRow = templateSheet.getRow(0);
           		if (jRow == null) {
           			jRow = templateSheet.createRow(0);
           		}
           		HSSFCell jCol = jRow.getCell(dynEntry.getKey().intValue());
           		if (jCol == null) {
           			jCol = jRow.createCell(dynEntry.getKey().intValue());
           		}
           		// Replaces the styles set earlier for this column, including the required fill and
           		// the date/timestamp number formats, so only the conditional shading colors it.
           		jCol.setCellStyle(arial10BoldFormat);

        		for (int jRowIdx = 1; jRowIdx < 5001; jRowIdx++) {
       				jRow = templateSheet.getRow(jRowIdx);
              		if (jRow == null) {
              			jRow = templateSheet.createRow(jRowIdx);
              		}
              		jCol = jRow.getCell(dynEntry.getKey().intValue());
              		if (jCol == null) {
              			jCol = jRow.createCell(dynEntry.getKey().intValue());
              		}
            		jCol.setCellStyle(arial10NormalFormat);
           	    }
				String dAttrColLetter = CellReference.convertNumToColString(dynEntry.getKey().intValue());

				// For each data row, look up "<taxonomy cell>_<this column's header>" in
				// CatalogAttrs column A. The taxonomy reference has no row anchor, so it moves
				// with the row, while $1 pins the header row. Example: with taxonomy in B and this
				// column in E, row 7 tests B7&"_"&E$1. A hit means the attribute applies to that
				// taxonomy code, so the cell is shaded orange; a miss shades it grey.
				String cformula = "IF(ISERROR(VLOOKUP($" + taxonomyColLetter + "1&\"_\"&$" + dAttrColLetter + "$1,CatalogAttrs!$A:$C,3,FALSE)),FALSE,TRUE)";
				HSSFConditionalFormattingRule cfrole = condFormatting.createConditionalFormattingRule(cformula);
				
				HSSFPatternFormatting fillPattern = cfrole.createPatternFormatting();
				if (dynEntry.getValue().getNullInd() != null && dynEntry.getValue().getNullInd().intValue() == 1) {
					fillPattern.setFillBackgroundColor(IndexedColors.ORANGE.index);
				}
				else {
					fillPattern.setFillBackgroundColor(IndexedColors.LIGHT_ORANGE.index);
				}

				// Complement of the rule above: a miss greys the cell.
				String cformula2 = "ISERROR(VLOOKUP($" + taxonomyColLetter + "1&\"_\"&$" + dAttrColLetter + "$1,CatalogAttrs!$A:$C,3,FALSE))";
				HSSFConditionalFormattingRule cfrole2 = condFormatting.createConditionalFormattingRule(cformula2);
				
				HSSFPatternFormatting fillPattern2 = cfrole2.createPatternFormatting();
				fillPattern2.setFillBackgroundColor(IndexedColors.GREY_25_PERCENT.index);
				
			    // The range starts at A1 row 1, so the header cell is shaded too.
			    CellRangeAddress[] dataRange = {CellRangeAddress.valueOf(dAttrColLetter + "1:" + dAttrColLetter + "5001")};
				condFormatting.addConditionalFormatting(dataRange, cfrole, cfrole2);

				if (dynEntry.getKey().intValue() < minDynCol) {
					minDynCol = dynEntry.getKey().intValue();
				}
				if (dynEntry.getKey().intValue() > maxDynCol) {
					maxDynCol = dynEntry.getKey().intValue();
				}
			}
			
			if (minDynCol > maxDynCol) {
				minDynCol = maxDynCol;
			}
			String minDynColLetter = CellReference.convertNumToColString(minDynCol);
			String maxDynColLetter = CellReference.convertNumToColString(maxDynCol);
			
			// A blank taxonomy cell greys the whole block from the first to the last dynamic
			// column. That includes any static columns lying between them.
			String cformula = "COUNTBLANK($" + taxonomyColLetter + "1)=1";
			HSSFConditionalFormattingRule cfrole = condFormatting.createConditionalFormattingRule(cformula);
			
			HSSFPatternFormatting fillPattern = cfrole.createPatternFormatting();
			fillPattern.setFillBackgroundColor(IndexedColors.GREY_25_PERCENT.index);
            
		    CellRangeAddress[] dataRange = {CellRangeAddress.valueOf(minDynColLetter + "1:" + maxDynColLetter + "5001")};
			condFormatting.addConditionalFormatting(dataRange, cfrole);
		}
		
		// Autosize after all cells exist, since it measures content present at call time.
		for (int i = 0; i < templateCol; i++) {
			templateSheet.autoSizeColumn(i);
		}
		// Keeps the header row visible while scrolling.
		templateSheet.createFreezePane(0, 1);

		if (listsSheet != null) {
			for (int i = 0; i < maxCSCol; i++) {
				listsSheet.autoSizeColumn(i);
			}
			listsSheet.createFreezePane(0, 1);
		}

		if (catalogSheet != null) {
			// CatalogAttrs always has exactly three columns: key, taxonomy code and attribute
			// name.
			for (int i = 0; i < 3; i++) {
				catalogSheet.autoSizeColumn(i);
			}
			catalogSheet.createFreezePane(0, 1);
		}

        FileOutputStream out = new FileOutputStream(theFile);
        workbook.write(out);
        out.close();
		if(workbook != null){
			try{
				// A failure while closing the workbook is ignored, because the file has already
				// been written.
				workbook.close();
			}catch(Exception err){}
		}
		
	}
	
    /**
     * Writes only the CSV header line to theFile, as built by addAttrsToHeader.
     */
    private void exportCSVHeader(boolean isPrefFlag, File theFile, String encoding,
     		ArrayList<String> diaplayAttrIdList, HashMap<String, BformatAttr> repoAttrMap,
			Bsession bs)
     throws Exception {
        FileOutputStream out = new FileOutputStream(theFile);
        PrintWriter exportFileWriter = null;
        try {
        	// The true argument turns on autoflush for println calls. The explicit flush below
        	// covers print.
        	exportFileWriter = new PrintWriter(new BufferedWriter(createOSW(out, encoding)), true);
        }
        catch (UnsupportedEncodingException e) {
        	getLogger().severe(MessageHelper.formatMessage(envMgr.getMessageByLocale("catalog.error.unsupported.encoding", bs), encoding));
        	exportFileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")), true);
        }

        StringBuffer sb = new StringBuffer();
        sb = addAttrsToHeader(isPrefFlag, sb, diaplayAttrIdList, repoAttrMap);
        exportFileWriter.print(sb.toString());
        exportFileWriter.flush();
        exportFileWriter.close();
    }
	
}
