package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.PubExcel2007FormatRulesObj;
import com.mitevan.epim.shared.util.EnvironmentManager;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFFont;

/**
 * Builds the shared fonts and cell styles used when writing streaming Excel 2007 workbooks.
 */
public class PubUtil
{
	/**
	 * Fetched once when the class loads; the date and timestamp settings are still read on each
	 * call to initExcel2007FormatRulesObj.
	 */
	private static EnvironmentManager env = EnvironmentManager.getInstance();

	/**
	 * Creates new fonts and styles in wb on every call and overwrites the fields of
	 * excelFormatRulesObj. Call it once per workbook and share the result, because repeated calls
	 * grow the workbook's style table, which Excel caps. Both arguments must be non-null.
	 */
	public void initExcel2007FormatRulesObj(SXSSFWorkbook wb, PubExcel2007FormatRulesObj excelFormatRulesObj)
	{
		// create fonts
		excelFormatRulesObj.arial10Bold = (XSSFFont) wb.createFont();
		// Each font is a separate object even where its settings match another, so changing a
		// required font leaves styles built on the plain fonts untouched.
		excelFormatRulesObj.arial10BoldRequired = (XSSFFont) wb.createFont();
		excelFormatRulesObj.arial10Normal = (XSSFFont) wb.createFont();
		excelFormatRulesObj.arial10NormalRequired = (XSSFFont) wb.createFont();

		// set font attributes
		excelFormatRulesObj.arial10Bold.setFontHeightInPoints((short) 10);
		// The bold and bold-required fonts get identical size and weight; only the fill on the
		// required styles tells their cells apart.
		excelFormatRulesObj.arial10Bold.setBoldweight(Font.BOLDWEIGHT_BOLD);
		excelFormatRulesObj.arial10BoldRequired.setFontHeightInPoints((short) 10);
		excelFormatRulesObj.arial10BoldRequired.setBoldweight(Font.BOLDWEIGHT_BOLD);
		excelFormatRulesObj.arial10Normal.setFontHeightInPoints((short) 10);
		excelFormatRulesObj.arial10Normal.setBoldweight(Font.BOLDWEIGHT_NORMAL);
		excelFormatRulesObj.arial10NormalRequired.setFontHeightInPoints((short) 10);
		excelFormatRulesObj.arial10NormalRequired.setBoldweight(Font.BOLDWEIGHT_NORMAL);

		// create cell styles
		excelFormatRulesObj.arial10BoldFormat = (XSSFCellStyle) wb.createCellStyle();
		excelFormatRulesObj.arial10BoldFormatRequired = (XSSFCellStyle) wb.createCellStyle();
		excelFormatRulesObj.arial10NormalFormat = (XSSFCellStyle) wb.createCellStyle();
		excelFormatRulesObj.arial10NormalFormatRequired = (XSSFCellStyle) wb.createCellStyle();

		// set cell styles attributes

		// arial 10 bold text
		excelFormatRulesObj.arial10BoldFormat.setFont(excelFormatRulesObj.arial10Bold);
		excelFormatRulesObj.arial10BoldFormat.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		// All styles centre text vertically. Bold styles also centre horizontally, while the
		// normal, date and timestamp styles align left.
		excelFormatRulesObj.arial10BoldFormat.setAlignment(CellStyle.ALIGN_CENTER);
		// Every style here uses border style 1 (thin) with colour index 55 on all four sides.
		// Change them together to keep borders uniform across the sheet.
		excelFormatRulesObj.arial10BoldFormat.setBorderBottom((short) 1);
		excelFormatRulesObj.arial10BoldFormat.setBottomBorderColor((short) 55);
		excelFormatRulesObj.arial10BoldFormat.setBorderLeft((short) 1);
		excelFormatRulesObj.arial10BoldFormat.setLeftBorderColor((short) 55);
		excelFormatRulesObj.arial10BoldFormat.setBorderRight((short) 1);
		excelFormatRulesObj.arial10BoldFormat.setRightBorderColor((short) 55);
		excelFormatRulesObj.arial10BoldFormat.setBorderTop((short) 1);
		excelFormatRulesObj.arial10BoldFormat.setTopBorderColor((short) 55);

		// arial 10 bold text - required field
		excelFormatRulesObj.arial10BoldFormatRequired.setFont(excelFormatRulesObj.arial10BoldRequired);
		// The fill colour set next only shows because the pattern is SOLID_FOREGROUND; without a
		// pattern the cell stays unfilled.
		excelFormatRulesObj.arial10BoldFormatRequired.setFillPattern(CellStyle.SOLID_FOREGROUND);
		// Indexed colour 45 is the fill that marks required fields. All four required styles use
		// it, and the non-required styles have no fill.
		excelFormatRulesObj.arial10BoldFormatRequired.setFillForegroundColor((short) 45);
		excelFormatRulesObj.arial10BoldFormatRequired.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		excelFormatRulesObj.arial10BoldFormatRequired.setAlignment(CellStyle.ALIGN_CENTER);
		excelFormatRulesObj.arial10BoldFormatRequired.setBorderBottom((short) 1);
		excelFormatRulesObj.arial10BoldFormatRequired.setBottomBorderColor((short) 55);
		excelFormatRulesObj.arial10BoldFormatRequired.setBorderLeft((short) 1);
		excelFormatRulesObj.arial10BoldFormatRequired.setLeftBorderColor((short) 55);
		excelFormatRulesObj.arial10BoldFormatRequired.setBorderRight((short) 1);
		excelFormatRulesObj.arial10BoldFormatRequired.setRightBorderColor((short) 55);
		excelFormatRulesObj.arial10BoldFormatRequired.setBorderTop((short) 1);
		excelFormatRulesObj.arial10BoldFormatRequired.setTopBorderColor((short) 55);

		// arial 10 normal text
		excelFormatRulesObj.arial10NormalFormat.setFont(excelFormatRulesObj.arial10Normal);
		excelFormatRulesObj.arial10NormalFormat.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		excelFormatRulesObj.arial10NormalFormat.setAlignment(CellStyle.ALIGN_LEFT);
		excelFormatRulesObj.arial10NormalFormat.setBorderBottom((short) 1);
		excelFormatRulesObj.arial10NormalFormat.setBottomBorderColor((short) 55);
		excelFormatRulesObj.arial10NormalFormat.setBorderLeft((short) 1);
		excelFormatRulesObj.arial10NormalFormat.setLeftBorderColor((short) 55);
		excelFormatRulesObj.arial10NormalFormat.setBorderRight((short) 1);
		excelFormatRulesObj.arial10NormalFormat.setRightBorderColor((short) 55);
		excelFormatRulesObj.arial10NormalFormat.setBorderTop((short) 1);
		excelFormatRulesObj.arial10NormalFormat.setTopBorderColor((short) 55);

		// arial 10 normal text - required field
		excelFormatRulesObj.arial10NormalFormatRequired.setFont(excelFormatRulesObj.arial10NormalRequired);
		excelFormatRulesObj.arial10NormalFormatRequired.setFillPattern(CellStyle.SOLID_FOREGROUND);
		excelFormatRulesObj.arial10NormalFormatRequired.setFillForegroundColor((short) 45);
		excelFormatRulesObj.arial10NormalFormatRequired.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		excelFormatRulesObj.arial10NormalFormatRequired.setAlignment(CellStyle.ALIGN_LEFT);
		excelFormatRulesObj.arial10NormalFormatRequired.setBorderBottom((short) 1);
		excelFormatRulesObj.arial10NormalFormatRequired.setBottomBorderColor((short) 55);
		excelFormatRulesObj.arial10NormalFormatRequired.setBorderLeft((short) 1);
		excelFormatRulesObj.arial10NormalFormatRequired.setLeftBorderColor((short) 55);
		excelFormatRulesObj.arial10NormalFormatRequired.setBorderRight((short) 1);
		excelFormatRulesObj.arial10NormalFormatRequired.setRightBorderColor((short) 55);
		excelFormatRulesObj.arial10NormalFormatRequired.setBorderTop((short) 1);
		excelFormatRulesObj.arial10NormalFormatRequired.setTopBorderColor((short) 55);

		/*
		 * Var: dateFormatStr
		 * Desc:
		 * The date format used for exports to external systems
		 */
		String dateFormatStr = env.getConfig("epim.external.date.format", "MM/dd/yyyy");

		/*
		 * Var: timestampFormatStr
		 * Desc:
		 * The timestamp format used for exports to external systems
		 */
		String timestampFormatStr = env.getConfig("epim.external.timestamp.format", "MM/dd/yyyy HH:mm:ss");

		/*
		 * Var: dataFormat
		 * Desc:
		 * The data format object used to create data format
		 * shorts
		 */
		XSSFDataFormat dataFormat = (XSSFDataFormat) wb.createDataFormat();

		/*
		 * Var: dateFormatShort
		 * Desc:
		 * The date format short is a numeric code that
		 * represents a date format value in Excel
		 */
		short dateFormatShort = dataFormat.getFormat(dateFormatStr);

		/*
		 * Var: timestampFormatShort
		 * Desc:
		 * The timestamp format short is a numeric code that
		 * represents a timestamp format value in Excel
		 */
		short timestampFormatShort = dataFormat.getFormat(timestampFormatStr);

		/*
		 * Create Date Cell Styles
		 */

		// create the date cell normal style
		excelFormatRulesObj.dateCellNormalStyle = (XSSFCellStyle) wb.createCellStyle();
		// set the date format
		excelFormatRulesObj.dateCellNormalStyle.setDataFormat(dateFormatShort);
		// use the normal font
		excelFormatRulesObj.dateCellNormalStyle.setFont(excelFormatRulesObj.arial10Normal);
		// set cell alignment
		excelFormatRulesObj.dateCellNormalStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		// Apart from the date data format, this style matches arial10NormalFormat. The format
		// index comes from epim.external.date.format, falling back to MM/dd/yyyy, and
		// dateCellNormalRequiredStyle shares it.
		excelFormatRulesObj.dateCellNormalStyle.setAlignment(CellStyle.ALIGN_LEFT);
		// set borders
		excelFormatRulesObj.dateCellNormalStyle.setBorderBottom((short) 1);
		excelFormatRulesObj.dateCellNormalStyle.setBottomBorderColor((short) 55);
		excelFormatRulesObj.dateCellNormalStyle.setBorderLeft((short) 1);
		excelFormatRulesObj.dateCellNormalStyle.setLeftBorderColor((short) 55);
		excelFormatRulesObj.dateCellNormalStyle.setBorderRight((short) 1);
		excelFormatRulesObj.dateCellNormalStyle.setRightBorderColor((short) 55);
		excelFormatRulesObj.dateCellNormalStyle.setBorderTop((short) 1);
		excelFormatRulesObj.dateCellNormalStyle.setTopBorderColor((short) 55);

		// create the date cell normal required style
		excelFormatRulesObj.dateCellNormalRequiredStyle = (XSSFCellStyle) wb.createCellStyle();
		// set the date format
		excelFormatRulesObj.dateCellNormalRequiredStyle.setDataFormat(dateFormatShort);
		// use the normal required font
		excelFormatRulesObj.dateCellNormalRequiredStyle.setFont(excelFormatRulesObj.arial10NormalRequired);
		// set the cell fill pattern for the background
		excelFormatRulesObj.dateCellNormalRequiredStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
		// Same as dateCellNormalStyle plus the required-field fill, matching
		// arial10NormalFormatRequired.
		excelFormatRulesObj.dateCellNormalRequiredStyle.setFillForegroundColor((short) 45);
		// set cell alignment
		excelFormatRulesObj.dateCellNormalRequiredStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		excelFormatRulesObj.dateCellNormalRequiredStyle.setAlignment(CellStyle.ALIGN_LEFT);
		// set borders
		excelFormatRulesObj.dateCellNormalRequiredStyle.setBorderBottom((short) 1);
		excelFormatRulesObj.dateCellNormalRequiredStyle.setBottomBorderColor((short) 55);
		excelFormatRulesObj.dateCellNormalRequiredStyle.setBorderLeft((short) 1);
		excelFormatRulesObj.dateCellNormalRequiredStyle.setLeftBorderColor((short) 55);
		excelFormatRulesObj.dateCellNormalRequiredStyle.setBorderRight((short) 1);
		excelFormatRulesObj.dateCellNormalRequiredStyle.setRightBorderColor((short) 55);
		excelFormatRulesObj.dateCellNormalRequiredStyle.setBorderTop((short) 1);
		excelFormatRulesObj.dateCellNormalRequiredStyle.setTopBorderColor((short) 55);

		/*
		 * Create timestamp cell styles
		 */

		// create the timestamp cell normal style
		excelFormatRulesObj.timestampCellNormalStyle = (XSSFCellStyle) wb.createCellStyle();
		// set the timestamp format
		excelFormatRulesObj.timestampCellNormalStyle.setDataFormat(timestampFormatShort);
		// use the normal font
		excelFormatRulesObj.timestampCellNormalStyle.setFont(excelFormatRulesObj.arial10Normal);
		// set cell alignment
		excelFormatRulesObj.timestampCellNormalStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		// Matches dateCellNormalStyle except for the data format, which is read from
		// epim.external.timestamp.format with MM/dd/yyyy HH:mm:ss as the default.
		excelFormatRulesObj.timestampCellNormalStyle.setAlignment(CellStyle.ALIGN_LEFT);
		// set borders
		excelFormatRulesObj.timestampCellNormalStyle.setBorderBottom((short) 1);
		excelFormatRulesObj.timestampCellNormalStyle.setBottomBorderColor((short) 55);
		excelFormatRulesObj.timestampCellNormalStyle.setBorderLeft((short) 1);
		excelFormatRulesObj.timestampCellNormalStyle.setLeftBorderColor((short) 55);
		excelFormatRulesObj.timestampCellNormalStyle.setBorderRight((short) 1);
		excelFormatRulesObj.timestampCellNormalStyle.setRightBorderColor((short) 55);
		excelFormatRulesObj.timestampCellNormalStyle.setBorderTop((short) 1);
		excelFormatRulesObj.timestampCellNormalStyle.setTopBorderColor((short) 55);

		// create the timestamp cell normal required style
		excelFormatRulesObj.timestampCellNormalRequiredStyle = (XSSFCellStyle) wb.createCellStyle();
		// set the timestamp format
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setDataFormat(timestampFormatShort);
		// use the normal required font
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setFont(excelFormatRulesObj.arial10NormalRequired);
		// set the cell fill pattern for the background
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
		// Uses the same fill as the other required styles, so required timestamp cells look like
		// other required cells.
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setFillForegroundColor((short) 45);
		// set cell alignment
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setAlignment(CellStyle.ALIGN_LEFT);
		// set borders
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setBorderBottom((short) 1);
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setBottomBorderColor((short) 55);
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setBorderLeft((short) 1);
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setLeftBorderColor((short) 55);
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setBorderRight((short) 1);
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setRightBorderColor((short) 55);
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setBorderTop((short) 1);
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setTopBorderColor((short) 55);
	}
}
