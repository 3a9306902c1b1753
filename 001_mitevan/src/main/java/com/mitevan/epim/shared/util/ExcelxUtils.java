package com.mitevan.epim.shared.util;

import java.sql.Date;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;

/**
 * Holds only static helpers, so it cannot be instantiated.
 */
public class ExcelxUtils {
	private ExcelxUtils() {

	}

	/**
	 * Check whether a cell is in a special Date format
	 * 
	 * @param cell
	 * @return
	 */
	public static boolean isXSSFCellDateType(XSSFCell cell) {
		if (cell == null)
			return false;
		// Only numeric cells can carry a date format; string, blank and formula cells return
		// false.
		if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
			if (DateUtil.isCellDateFormatted(cell)) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	/**
	 * Determine the XSSFCell's cell type then return the proper value.
	 * @param cell
	 * @return
	 */
	public static Object getCellObject(XSSFCell cell) {
		if (cell == null) {
			return null;
		}
		Object aObj = null;
		int cType = cell.getCellType();
		switch (cType) {
		case Cell.CELL_TYPE_BLANK: {
			aObj = null;
		}
			break;

		case Cell.CELL_TYPE_ERROR: {
			aObj = null;
		}
			break;

		case Cell.CELL_TYPE_STRING: {
			aObj = cell.getStringCellValue();
		}
			break;

		// Returns the formula text, not its computed result.
		case Cell.CELL_TYPE_FORMULA: {
			aObj = cell.getCellFormula();
		}
			break;

		case Cell.CELL_TYPE_NUMERIC: {
			if (DateUtil.isCellDateFormatted(cell)) {
				// Wraps the date's epoch milliseconds in a java.sql.Date.
				long timestamp = cell.getDateCellValue().getTime();
				Date s = new Date(timestamp);
				aObj = s;
			} else {
				// cell.getRawValue() returns a String representation of the
				// underlying value
				String rawValue = cell.getRawValue();
				try {
					// A raw value with a decimal point or an exponent comes back as a Double;
					// anything else is parsed as an Integer, or a Long when it exceeds the int
					// range. "12" gives 12, "12.5" gives 12.5, "1E+20" gives 1.0E20.
					if (rawValue.indexOf(".") != -1 || rawValue.toUpperCase().indexOf("E") != -1) {
						aObj = cell.getNumericCellValue();
					} else {
						long longValue = Long.parseLong(rawValue);
						aObj = (longValue == (int) longValue) ? (Object) Integer.valueOf((int) longValue)
								: (Object) Long.valueOf(longValue);
					}
				} catch (Exception ex) {
					System.err.println("ExcelxUtils.getCellObject rawValue = " + rawValue + "exception: " + ex.getMessage());
					ex.printStackTrace();
					return null;
				}
			}
		}
			break;

		case Cell.CELL_TYPE_BOOLEAN: {
			aObj = cell.getBooleanCellValue();
		}
			break;

		default:
			aObj = null;
		}

		return aObj;

	}

	/**
	 * Returns null for a null, blank or error cell. Dates print in java.sql.Date's yyyy-mm-dd
	 * form.
	 */
	public static String getCellRawDataStringValue(XSSFCell cell) {
		if (cell == null) {
			return null;
		}

		Object o = getCellObject(cell);
		if (o == null) {
			return null;
		}

		return o.toString();

	}

	/**
	 * Unlike the other helpers here, this one expects a non-null cell.
	 */
	public static boolean hasError(XSSFCell cell) {
		return (cell.getCellType() == Cell.CELL_TYPE_ERROR ? true : false);
	}

}
