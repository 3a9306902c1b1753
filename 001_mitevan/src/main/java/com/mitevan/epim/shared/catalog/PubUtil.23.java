package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.PubExcel2007FormatRulesObj;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomPubXmlAttr;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ConditionalFormattingRule;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.PatternFormatting;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.SheetConditionalFormatting;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;

/**
 * Helpers that add validation lists, conditional formatting and the taxonomy lookup sheet to Excel
 * 2007 publication workbooks built with POI's streaming SXSSF classes.
 */
public class PubUtil {

    protected static EPIMLogger logger = logManager.getLogger( "com.mitevan.epim.io" );

    /**
     * Adds data validation to each data column: integer and decimal bounds, plus drop-down lists
     * built from code sets. The code lists are written to codeSetListSheet or to new sheets
     * created in wb. Where a taxonomy column exists, it also adds conditional formatting that
     * shades dynamic attribute cells by whether they apply to the row's taxonomy node.
     */
    public void doPublicationExcel2007CodeSetAndFormula( PubSpecObj pubSpecObj, SXSSFWorkbook wb, SXSSFSheet dataSheet, SXSSFSheet codeSetListSheet, ArrayList<CustomPubXmlAttr> customPubXmlAttrList, BformatAttr dynCtrlAttr, String dynCtrlAttrVal, PubExcel2007FormatRulesObj pubExcel2007FormatRulesObj, Bsession curSession ) {

        HashMap<Long, String> codeSetToFormulaMap = new HashMap<Long, String>();
        SXSSFSheet curCodeSetListSheet = codeSetListSheet;
        int lastRowNum = dataSheet.getLastRowNum(); 
        // A sheet with no rows beyond the header has nothing to validate, so the workbook is left
        // untouched.
        if ( lastRowNum <= 0 ) {
            return;
        }
        int maxCSCol = 0;
        long codeListSheetUniqNum = 0;
        boolean isNewSheet = false;
        String newSheetName = "";
        Long taxonomyColumn = null;
        HashMap<Long, BformatAttr> dynColumnMap = new HashMap<Long, BformatAttr>();
        int dynAttrColStartPos = -1;
        ArrayList<BformatAttr>  colAttrList = new ArrayList<BformatAttr>();
        BpubXmlAttr pubXmlAttr = null;
        int col = -1;
        CustomPubXmlAttr customPubXmlAttr = null;
        BformatAttr fmtAttr = null;
        Iterator customPubXmlAttrIter = customPubXmlAttrList.iterator();
        while ( customPubXmlAttrIter.hasNext() ) {
            customPubXmlAttr = (CustomPubXmlAttr)customPubXmlAttrIter.next();
            pubXmlAttr = customPubXmlAttr.getPubXmlAttr();
            fmtAttr = null;
            if ( pubXmlAttr != null ) {
                fmtAttr = pubXmlAttr.getBformatAttr();
            }
            // col advances before any skip, so it always equals the attribute's position in
            // customPubXmlAttrList and therefore its sheet column.
            col++;
            logger.fine( " Cur col = " + col );
            // Attributes with type indicator 1 and language-specific attributes get no validation
            // and no conditional formatting.
            if ( ( pubXmlAttr.getAttrTypeInd() != null && pubXmlAttr.getAttrTypeInd().intValue() == 1 ) || ( customPubXmlAttr.getLanguage() != null ) ) {
                continue;
            }
            if ( fmtAttr != null && fmtAttr.getFormatAttrId() != null && fmtAttr.getFormatAttrId().longValue() > 0 ) {
                // The dynamically associated attribute with special function 25 marks the taxonomy
                // column. If several attributes match, the last one wins.
                if ( fmtAttr.getBdynAssoc() != null && fmtAttr.getSpecialFunctionInd() != null && fmtAttr.getSpecialFunctionInd().longValue() == 25L ) {
                    taxonomyColumn = new Long( col );
                }
                // Non-static attributes are the dynamic columns that receive conditional
                // formatting after the loop.
                if ( fmtAttr.getStaticInd() == null || fmtAttr.getStaticInd().longValue() == 0 ) {
                    dynColumnMap.put( new Long( col ), fmtAttr );
                }
                if ( fmtAttr.getDataType().equalsIgnoreCase( "INTEGER" ) || fmtAttr.getDataType().equalsIgnoreCase( "BIGINT" ) || fmtAttr.getDataType().equalsIgnoreCase( "SMALLINT" ) ) {
                    // All three integer types share the bounds -32768 to 32767. Blank cells are
                    // allowed.
                    XSSFDataValidationConstraint numericConstraint = (XSSFDataValidationConstraint)dataSheet.getDataValidationHelper().createNumericConstraint( DataValidationConstraint.ValidationType.INTEGER, DataValidationConstraint.OperatorType.BETWEEN, "-32768", "32767" );
                    // Row 0 is the header, so validation starts at row 1 and the header is never
                    // checked.
                    CellRangeAddressList numericCellAddressList = new CellRangeAddressList( 1, lastRowNum, col, col );
                    logger.fine( " numericCellAddressList col = " + col );
                    XSSFDataValidation numericValidation = (XSSFDataValidation )dataSheet.getDataValidationHelper().createValidation( numericConstraint, numericCellAddressList );
                    numericValidation.setSuppressDropDownArrow( true );
                    numericValidation.setShowErrorBox( true );
                    numericValidation.setEmptyCellAllowed( true );
                    numericValidation.createErrorBox( "Invalid input.", " Please enter an integer number. " );
                    dataSheet.addValidationData( numericValidation );
                }
                if ( fmtAttr.getDataType().equalsIgnoreCase( "DECIMAL" ) ) {
                    // Decimals are bounded by the 32-bit int range, -2147483648 to 2147483647.
                    XSSFDataValidationConstraint numericConstraint = (XSSFDataValidationConstraint)dataSheet.getDataValidationHelper().createNumericConstraint( DataValidationConstraint.ValidationType.DECIMAL, DataValidationConstraint.OperatorType.BETWEEN, "-2147483648", "2147483647" );
                    CellRangeAddressList numericCellAddressList = new CellRangeAddressList( 1, lastRowNum, col, col );
                    logger.fine( " ATTR_DATA_TYPE_DECIMAL numericCellAddressList col = " + col );
                    XSSFDataValidation numericValidation = (XSSFDataValidation )dataSheet.getDataValidationHelper().createValidation( numericConstraint, numericCellAddressList );
                    numericValidation.setSuppressDropDownArrow( true );
                    numericValidation.setShowErrorBox( true );
                    numericValidation.setEmptyCellAllowed( true );
                    numericValidation.createErrorBox( "Invalid input.", " Please enter a decimal number. " );
                    dataSheet.addValidationData( numericValidation );
                }
                if ( fmtAttr.getBcodeSet() != null && fmtAttr.getBcodeSet().getCodeSetId() != null ) {
                    isNewSheet = false;
                    String formula = null;
                    // Columns that share a code set reuse the first list written for it, so each
                    // set is written to a list sheet only once.
                    if ( codeSetToFormulaMap.containsKey( fmtAttr.getBcodeSet().getCodeSetId() ) ) {
                        formula = (String)codeSetToFormulaMap.get( fmtAttr.getBcodeSet().getCodeSetId() );
                    }
                    else {
                        OrderedHashMap<String, BcodeSetDetail> validCodes = null;
                        try {
                            validCodes = ProfileFacade.getInstance().getCodeSetDetailMap( fmtAttr.getBcodeSet().getCodeSetId(), false, curSession );
                        }
                        catch ( CatalogException ce ) {
                        }
                        // If the lookup failed, validCodes is still null and the column gets no
                        // list validation. Nothing is cached either, so the next column with the
                        // same code set tries the lookup again.
                        if ( validCodes != null && validCodes.size() > 0 ) {
                            int s2RowNum = 0;
                            int s2Col = maxCSCol;
                            // Each new code set starts from the shared sheet; only large sets
                            // switch to a sheet of their own.
                            curCodeSetListSheet = codeSetListSheet;   
                            // Large code sets get a list sheet of their own
                            if ( validCodes.size() >= 100 ) {
                                // A dedicated sheet always starts at column A. It is named after
                                // the data column, and that name is unique because col never
                                // repeats.
                                s2Col = 0;
                                isNewSheet = true;
                                codeListSheetUniqNum = col;
                                newSheetName = new StringBuilder("List_POS_").append( Long.valueOf( codeListSheetUniqNum ).toString() ).toString();
                                curCodeSetListSheet = (SXSSFSheet) wb.createSheet( newSheetName );
                            }
                            String s2ColLetter = CellReference.convertNumToColString( s2Col );
                            Row s2CurRow = curCodeSetListSheet.getRow( s2RowNum );
                            if( s2CurRow == null ) {
                                s2CurRow = curCodeSetListSheet.createRow( s2RowNum );
                            }
                            Cell s2CurCell = s2CurRow.createCell( s2Col );
                            s2CurCell.setCellValue( fmtAttr.getName() );
                            s2CurCell.setCellStyle( pubExcel2007FormatRulesObj.arial10BoldFormat );
                            ArrayList<BcodeSetDetail> detailCodeList = validCodes.getOrderedValueList();
                            Iterator<BcodeSetDetail> codeIterator = detailCodeList.iterator();
                            BcodeSetDetail detail = null;
                            while( codeIterator.hasNext() ) {
                                detail = (BcodeSetDetail)codeIterator.next();
                                // Blank codes are left out of the list. For dynamically associated
                                // attributes, navigation elements are also left out and do not
                                // take up a row.
                                if( detail != null && detail.getCode() != null && !detail.getCode().equals("") ) {
                                    if( fmtAttr.getBdynAssoc() != null && detail.getNavigationElementInd() != null && detail.getNavigationElementInd().longValue() == 1 ) {
                                        continue;
                                    }
                                    s2RowNum++;
                                    s2CurRow = curCodeSetListSheet.getRow( s2RowNum );
                                    if( s2CurRow == null ) {
                                        s2CurRow = curCodeSetListSheet.createRow( s2RowNum );
                                    }
                                    s2CurCell = s2CurRow.createCell( s2Col );
                                    s2CurCell.setCellValue( CatalogExportEngine.formatExcel( detail.getCode() ) );
                                    s2CurCell.setCellStyle( pubExcel2007FormatRulesObj.arial10NormalFormat );
                                }
                            }
                            if( isNewSheet ) {
                                // The header sits in sheet row 0 and A1 rows are 1-based, so the
                                // codes occupy rows 2 through s2RowNum + 1. For example, three
                                // codes on the sheet made for column 7 give
                                // 'List_POS_7'!$A$2:$A$4.
                                formula = new StringBuilder("'").append( newSheetName ).append("'!$").append( s2ColLetter ).append("$2:$").append(s2ColLetter).append("$").append( (new Integer( s2RowNum + 1 ) ).toString() ).toString();
                                codeSetToFormulaMap.put( fmtAttr.getBcodeSet().getCodeSetId(), formula );
                            } else {
                                // The formula names the sheet 'Lists', so codeSetListSheet must
                                // carry that name for the list to resolve. Only columns placed on
                                // the shared sheet advance maxCSCol, and each such code set gets
                                // the next free column.
                                formula = new StringBuilder("'Lists'!$").append(s2ColLetter).append("$2:$").append(s2ColLetter).append("$").append( (new Integer(s2RowNum+1)).toString() ).toString();
                                codeSetToFormulaMap.put( fmtAttr.getBcodeSet().getCodeSetId(), formula );
                                maxCSCol++;
                            }
                        }
                    }
                    logger.fine( " col = " + col + " formula = " + formula + " lastRowNum = " + lastRowNum );
                    if ( formula != null && formula.length() > 0 && lastRowNum >= 1 ) {
                        try {
                            XSSFDataValidationConstraint dvConstraint = (XSSFDataValidationConstraint)dataSheet.getDataValidationHelper().createFormulaListConstraint( formula );
                            CellRangeAddressList addressList = new CellRangeAddressList( 1, lastRowNum, col, col );
                            logger.fine( " addressList col = " + col );
                            XSSFDataValidation dataValidation = (XSSFDataValidation) dataSheet.getDataValidationHelper().createValidation( dvConstraint, addressList );
                            dataValidation.setEmptyCellAllowed( true );
                            dataValidation.setShowPromptBox( true );
                            dataValidation.setSuppressDropDownArrow( true );
                            dataValidation.createErrorBox( "Invalid input !!", " Must match valid code set list " );
                            dataSheet.addValidationData( dataValidation );
                        }
                        catch ( Exception ex ) {
                            // A failure on one column is logged, and the loop goes on with the
                            // next column.
                            logger.severe( " XSSFDataValidationConstraint fmtAttr name = " + fmtAttr.getName() + " col = " + col + " Exception: " + ex.getMessage() );
                            logger.severe( ex );
                        }
                    }
                }
            }
            else {
                logger.fine( "Skip col = " + col );
            }
        }
        // Conditional formatting applies only when there is no dynamic control attribute, a
        // taxonomy column was found, and at least one dynamic column exists.
        if ( dynCtrlAttr == null && taxonomyColumn != null && taxonomyColumn.intValue() >= 0 && dynColumnMap.size() > 0 ) {
            SheetConditionalFormatting cf = dataSheet.getSheetConditionalFormatting();
            int minDynCol = 500000, maxDynCol = -1;
            String taxonomyColLetter = CellReference.convertNumToColString( taxonomyColumn.intValue() );
            logger.fine( " taxonomyColumn = " + taxonomyColumn + " taxonomyColLetter = " + taxonomyColLetter );
            for( Map.Entry<Long, BformatAttr> de : dynColumnMap.entrySet() ) {
                String dAttrColLetter = CellReference.convertNumToColString( de.getKey().intValue() );
                // Each row looks up "<its own taxonomy code>_<this column's header>" in column A
                // of CatalogAttrs, which is the key doPubExcel2007TaxonomyInfo writes. The
                // taxonomy column is absolute but its row is relative, while the header reference
                // stays fixed on row 1. A match means the attribute applies to that row's taxonomy
                // node.
                String cformula = new StringBuilder("IF(ISERROR(VLOOKUP($").append( taxonomyColLetter ).append("1&\"_\"&$").append( dAttrColLetter ).append("$1").append(",CatalogAttrs!$A:$C,3,FALSE)),FALSE,TRUE)").toString();
                ConditionalFormattingRule cfrole = cf.createConditionalFormattingRule( cformula );
                PatternFormatting fill_pattern = cfrole.createPatternFormatting();
                // Attributes with null indicator 1 get the stronger orange; all others get light
                // orange.
                if(de.getValue().getNullInd() != null && de.getValue().getNullInd().intValue() == 1){
                    fill_pattern.setFillBackgroundColor( IndexedColors.ORANGE.index );
                }else{
                    fill_pattern.setFillBackgroundColor( IndexedColors.LIGHT_ORANGE.index );
                }
                // This is the opposite test: cells whose attribute does not apply to the row's
                // taxonomy node are greyed out.
                String cformula2 = new StringBuilder("ISERROR(VLOOKUP($").append( taxonomyColLetter ).append("1&\"_\"&$").append( dAttrColLetter ).append("$1").append(",CatalogAttrs!$A:$C,3,FALSE))").toString();
                ConditionalFormattingRule cfrole2 = cf.createConditionalFormattingRule( cformula2 );
                PatternFormatting fill_pattern2 = cfrole2.createPatternFormatting();
                fill_pattern2.setFillBackgroundColor( IndexedColors.GREY_25_PERCENT.index );
                // A1 rows are 1-based, so lastRowNum + 1 is the last data row, and row 1 (the
                // header) is included. For example, lastRowNum 50 on column D gives D1:D51.
                CellRangeAddress[] my_data_range = { CellRangeAddress.valueOf( dAttrColLetter + "1:" + dAttrColLetter + String.valueOf( lastRowNum + 1) ) };
                cf.addConditionalFormatting( my_data_range, cfrole, cfrole2 );
                if (de.getKey().intValue() < minDynCol ) {
                    minDynCol = de.getKey().intValue();
                }
                if (de.getKey().intValue() > maxDynCol ) {
                    maxDynCol = de.getKey().intValue();
                }
            }
        }
        if ( dynCtrlAttr != null && dynCtrlAttrVal != null && !dynCtrlAttrVal.equals("") &&  taxonomyColumn != null && dynAttrColStartPos != -1 ) {
            SheetConditionalFormatting cf = dataSheet.getSheetConditionalFormatting();
            BformatAttr dynAttt = null;
            String taxonomyColLetter = CellReference.convertNumToColString( taxonomyColumn.intValue() );
            for( int i = dynAttrColStartPos; i < colAttrList.size();i++ ) {
                dynAttt = (BformatAttr)colAttrList.get( i );
                String dAttrColLetter = CellReference.convertNumToColString( i );
                String cformula = new StringBuilder("IF(ISERROR(VLOOKUP($").append( taxonomyColLetter ).append("1&\"_\"&$").append( dAttrColLetter ).append("$1").append(",CatalogAttrs!$A:$C,3,FALSE)),FALSE,TRUE)").toString();
                ConditionalFormattingRule cfrole = cf.createConditionalFormattingRule( cformula );
                PatternFormatting fill_pattern = cfrole.createPatternFormatting();
                if(dynAttt.getNullInd() != null && dynAttt.getNullInd().intValue() == 1){
                    fill_pattern.setFillBackgroundColor( IndexedColors.ORANGE.index );
                }else{
                    fill_pattern.setFillBackgroundColor( IndexedColors.LIGHT_ORANGE.index );
                }
                String cformula2 = new StringBuilder("ISERROR(VLOOKUP($").append( taxonomyColLetter ).append("1&\"_\"&$").append( dAttrColLetter ).append("$1").append(",CatalogAttrs!$A:$C,3,FALSE))").toString();
                ConditionalFormattingRule cfrole2 = cf.createConditionalFormattingRule( cformula2 );
                PatternFormatting fill_pattern2 = cfrole2.createPatternFormatting();
                fill_pattern2.setFillBackgroundColor( IndexedColors.GREY_25_PERCENT.index );
                CellRangeAddress[] my_data_range = { CellRangeAddress.valueOf( dAttrColLetter + "1:" + dAttrColLetter + String.valueOf( lastRowNum + 1) ) };
                cf.addConditionalFormatting( my_data_range, cfrole, cfrole2 );
            }
            String minDynColLetter = CellReference.convertNumToColString( dynAttrColStartPos );
            String maxDynColLetter = CellReference.convertNumToColString( colAttrList.size() - 1 );
            String cformula = new StringBuilder("COUNTBLANK($").append( taxonomyColLetter ).append( "1" ).append(")=1").toString();
            ConditionalFormattingRule cfrole = cf.createConditionalFormattingRule( cformula );
            PatternFormatting fill_pattern = cfrole.createPatternFormatting();
            fill_pattern.setFillBackgroundColor( IndexedColors.GREY_25_PERCENT.index );
            CellRangeAddress[] my_data_range = { CellRangeAddress.valueOf( minDynColLetter + "1:" + maxDynColLetter + String.valueOf( lastRowNum + 1) ) };
            cf.addConditionalFormatting( my_data_range, cfrole );
        }
    }

    /**
     * Writes the CatalogAttrs lookup table. It has a header row, then one row per taxonomy code
     * and dynamic attribute, in the map's key order. Column A holds "<code>_<attribute name>", the
     * key the conditional formatting formulas search for. A null or empty map yields only the
     * header. Any exception is printed and swallowed, which leaves the rows written so far.
     */
    public void doPubExcel2007TaxonomyInfo( SXSSFSheet catlogAttrsSheet, BformatAttr fmtAttr, OrderedHashMap<String, ArrayList<BformatAttr>> taxonomyNodeToDynAttrListMap, PubExcel2007FormatRulesObj pubExcel2007FormatRulesObj, Bsession curSession ) {
        
        try {
            int s3Row = 0, s3ComdCol = 0, s3TaxCodeCol = 1, s3DynAttrCol = 2;
            Row s3row = catlogAttrsSheet.getRow( s3Row );
            if( s3row == null ) {
                s3row = catlogAttrsSheet.createRow( s3Row );
            }
            Cell s3ComdColCell = s3row.createCell( s3ComdCol );
            s3ComdColCell.setCellValue( "Comd" );
            s3ComdColCell.setCellStyle( pubExcel2007FormatRulesObj.arial10BoldFormat );
            Cell s3TaxCodeColCell = s3row.createCell( s3TaxCodeCol );
            s3TaxCodeColCell.setCellValue( fmtAttr.getName() );
            s3TaxCodeColCell.setCellStyle( pubExcel2007FormatRulesObj.arial10BoldFormat );
            Cell s3DynAttrcolCell = s3row.createCell( s3DynAttrCol );
            s3DynAttrcolCell.setCellValue( "Catlog Attrs" );
            s3DynAttrcolCell.setCellStyle( pubExcel2007FormatRulesObj.arial10BoldFormat );
            String taxonomyCode = "";
            ArrayList<BformatAttr> dynAttrList = null;
            BformatAttr dynFmtAttr = null;
            String comdColStr = "";

            if(taxonomyNodeToDynAttrListMap != null && taxonomyNodeToDynAttrListMap.size() > 0){
                Iterator<String> iterator = taxonomyNodeToDynAttrListMap.getKeyList().iterator();
                while (iterator.hasNext()) {
                    taxonomyCode = (String) iterator.next();
                    dynAttrList = (ArrayList<BformatAttr>)taxonomyNodeToDynAttrListMap.get(taxonomyCode);
                    if( dynAttrList != null && dynAttrList.size() > 0 ){
                        for( int j=0; j < dynAttrList.size(); j++ ){
                            dynFmtAttr = (BformatAttr)dynAttrList.get( j );
                            comdColStr = taxonomyCode + "_" + dynFmtAttr.getName();
                            s3Row++;
                            s3row = catlogAttrsSheet.getRow( s3Row );
                            if( s3row == null ){
                                s3row = catlogAttrsSheet.createRow( s3Row );
                            }
                            s3ComdColCell = s3row.createCell( s3ComdCol );
                            s3ComdColCell.setCellValue( comdColStr );
                            s3ComdColCell.setCellStyle( pubExcel2007FormatRulesObj.arial10NormalFormat );
                            s3TaxCodeColCell = s3row.createCell( s3TaxCodeCol );
                            s3TaxCodeColCell.setCellValue( taxonomyCode );
                            s3TaxCodeColCell.setCellStyle( pubExcel2007FormatRulesObj.arial10NormalFormat );
                            s3DynAttrcolCell = s3row.createCell( s3DynAttrCol );
                            s3DynAttrcolCell.setCellValue( dynFmtAttr.getName() );
                            s3DynAttrcolCell.setCellStyle( pubExcel2007FormatRulesObj.arial10NormalFormat );
                        }
                    }
                }
            }
        }
        catch ( Exception ex ) {
            ex.printStackTrace();
        }

    }

    /**
     * Fills taxonomyNodeToDynAttrListMap with, for each code of dynCtrlAttr's dynamic association,
     * the format attributes resolved from its system ids. The codes come from a HashMap, so their
     * order is unspecified, and an existing entry for the same code is replaced.
     */
    private static void updateTaxonamyNodeToDynAttrListMap(BformatAttr dynCtrlAttr, OrderedHashMap<String, ArrayList<BformatAttr>> taxonomyNodeToDynAttrListMap, Bsession curSession) {
        try {
            HashMap<String, ArrayList<String>> codeToDynAttrSysIdListMap = DataCacheManager.getDynamicAssocMap(dynCtrlAttr.getBprofile().getProfileId(), dynCtrlAttr, curSession);
            if (codeToDynAttrSysIdListMap != null && codeToDynAttrSysIdListMap.size() > 0) {
                HashMap<Long, BformatAttr> fmtAttrMap = FmtAttrManager.getInstance().getFormatAttrIdMap(dynCtrlAttr.getBprofile().getProfileId(), curSession);
                Iterator<String> codeIter = codeToDynAttrSysIdListMap.keySet().iterator();
                ArrayList<String> dynAttrSysIdList = null;
                String code = "", dynAttrSysId = "";
                BformatAttr fmtAttr = null;
                ArrayList<BformatAttr> curCodeDynAttrList = null;
                while (codeIter.hasNext()) {
                    code = (String) codeIter.next();
                    dynAttrSysIdList = (ArrayList) codeToDynAttrSysIdListMap.get( code );
                    // Codes with no system ids get no entry. A code whose ids all fail to resolve
                    // still gets an empty list.
                    if (dynAttrSysIdList != null && dynAttrSysIdList.size() > 0 ){
                        curCodeDynAttrList = new ArrayList<BformatAttr>();
                        Iterator<String> dynAttrSysIdIter = dynAttrSysIdList.iterator();
                        while (dynAttrSysIdIter.hasNext()) {
                            dynAttrSysId = (String) dynAttrSysIdIter.next();
                            // The numeric format attribute id follows a two-character prefix
                            fmtAttr = (BformatAttr) fmtAttrMap.get(new Long(dynAttrSysId.substring(2)));
                            // Ids with no matching format attribute are dropped without notice.
                            if (fmtAttr != null) {
                                curCodeDynAttrList.add(fmtAttr);
                            }
                        }
                        taxonomyNodeToDynAttrListMap.put(code, curCodeDynAttrList);
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception, such as a non-numeric id suffix, ends the whole pass; codes handled
            // before it stay in the map.
            ex.printStackTrace();
        }
        return;
    }

}
