package com.mitevan.epim.shared.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Reads the header row of the first sheet of an XLSX file. Sibling of
 * CustomReadXlsxFileDataRowParamObj, which holds the state for reading the data rows.
 */
public class CustomReadXlsxFileHeaderRow {

	public CustomReadXlsxFileHeaderRow() {
	}

	/**
	 * Reads row headerRowNum (1 = first row) of the first sheet: each cell's text goes to
	 * headerRowNameList in column order and, with its 1-based column position, to
	 * columnNameToPosMap. Empty cells between named ones give empty names.
	 */
	public void getHeaderRowList(String fullFileName, long headerRowNum, ArrayList<String> headerRowNameList,
			HashMap<String, Long> columnNameToPosMap) throws Exception {
		InputStream in = new FileInputStream(fullFileName);
		XSSFWorkbook wb = null;
		try {
			wb = new XSSFWorkbook(in);
			Sheet sheet = wb.getSheetAt(0);
			Row row = sheet.getRow((int) (headerRowNum - 1));
			if (row == null) {
				return;
			}
			DataFormatter formatter = new DataFormatter();
			int last = row.getLastCellNum();
			for (int i = 0; i < last; i++) {
				Cell cell = row.getCell(i);
				String name = (cell == null) ? "" : formatter.formatCellValue(cell);
				headerRowNameList.add(name);
				columnNameToPosMap.put(name, Long.valueOf(i + 1));
			}
		} finally {
			if (wb != null) {
				wb.close();
			}
			in.close();
		}
	}
}
