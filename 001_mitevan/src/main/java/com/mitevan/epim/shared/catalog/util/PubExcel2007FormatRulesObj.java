/*
 * Holds the fonts and cell styles for writing an Excel 2007 workbook as public fields that start
 * null; callers fill them and read them directly, without accessors.
 */
package com.mitevan.epim.shared.catalog.util;

import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;

public class PubExcel2007FormatRulesObj {

    /**
     * Each font and style comes as a plain field and a Required twin, and each field is set
     * separately.
     */
    public XSSFFont arial10Bold = null;
    public XSSFFont arial10BoldRequired = null;
    public XSSFFont arial10Normal = null;
    public XSSFFont arial10NormalRequired = null;
    
    public XSSFCellStyle arial10BoldFormat = null;
    public XSSFCellStyle arial10BoldFormatRequired = null;
    public XSSFCellStyle arial10NormalFormat = null;
    public XSSFCellStyle arial10NormalFormatRequired = null;
    public XSSFCellStyle dateCellNormalStyle = null;
    public XSSFCellStyle dateCellNormalRequiredStyle = null;
    public XSSFCellStyle timestampCellNormalStyle = null;
    public XSSFCellStyle timestampCellNormalRequiredStyle = null;
    
    
}
