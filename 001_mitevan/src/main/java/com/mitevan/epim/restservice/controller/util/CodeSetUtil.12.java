package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetLevel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaEvaluator;

public class CodeSetUtil extends BaseUtil {

	/**
	 * Returns a new list that is never null and is empty when the code set or its levels are
	 * missing. The list holds the code set's own level objects.
	 */
	private ArrayList<BcodeSetLevel> loadCodeSetLevelList(BcodeSet codeSet) {
		ArrayList<BcodeSetLevel> codeSetLevelList = new ArrayList<BcodeSetLevel>();
		if (codeSet != null) {
			if (codeSet.getBcodeSetLevels() != null) {
				if (codeSet.getBcodeSetLevels().size() > 0) {
					codeSetLevelList.addAll(codeSet.getBcodeSetLevels());
				}
			}
		}
		if (codeSetLevelList.size() == 1) {
			// a single level without a number becomes level 1
			BcodeSetLevel curcodeSetLevel = codeSetLevelList.get(0);
			// Only a lone level is numbered here, and the change is made on the shared level
			// object. With several levels, unnumbered ones are left as they are.
			if (curcodeSetLevel.getLevelNum() == null) {
				curcodeSetLevel.setLevelNum(1L);
			}
		}
		Collections.sort(codeSetLevelList,new CodeSetLevelListLevelNumComparator(true));
		return codeSetLevelList;
	}
	
	private class CodeSetLevelListLevelNumComparator implements Comparator<Object> { 
		  private boolean isSortOrderAscending = true;
		  public CodeSetLevelListLevelNumComparator(boolean isAscending) { 
			  this.isSortOrderAscending = isAscending;
		  }
		  @Override
		  public int compare(Object obj1, Object obj2) {
			    // Stays 1 when only the first level lacks a number, so numbered levels sort before
			    // unnumbered ones.
			    int retValue = 1;
			    try { 
			    	BcodeSetLevel codeSetLevel1 = (BcodeSetLevel)obj1;
			    	BcodeSetLevel codeSetLevel2 = (BcodeSetLevel)obj2;
			    	// check for null values
			    	if (codeSetLevel1.getLevelNum() != null && codeSetLevel2.getLevelNum() != null) { 
			    		// lets compare
				    	if (codeSetLevel1.getLevelNum().longValue() == codeSetLevel2.getLevelNum().longValue()) {
				    		retValue = 0;
				    	} else if (codeSetLevel1.getLevelNum() < codeSetLevel2.getLevelNum()) {
				    		retValue = -1;
				    	}
			    	} else { // if 2 is null then -1 
			    		if (codeSetLevel2.getLevelNum() == null) {
			    			retValue = -1;
			    		}
			    	}	
			    } catch (Exception e) {
			    }		      
			    // A descending sort negates every result, so unnumbered levels come first.
			    if (!isSortOrderAscending) {
			      retValue = -retValue;
			    }
			    return retValue;
		  }
	}	
	
	private static String getCellValueExcel(FormulaEvaluator evaluator, Cell cell) {
		String value = null;
		// A missing cell gives null, while blank and error cells give "".
		if (cell == null) { return value; }
		switch (cell.getCellType()) {
			case Cell.CELL_TYPE_BOOLEAN:
				value = String.valueOf(cell.getBooleanCellValue());
				break;
			case Cell.CELL_TYPE_BLANK:
				value = "";
				break;
			case Cell.CELL_TYPE_ERROR:
				value = "";
				break;
			case Cell.CELL_TYPE_FORMULA:
				CellValue cellValue = evaluator.evaluate(cell);
				switch (cellValue.getCellType()) {
					case Cell.CELL_TYPE_BOOLEAN:
						value = String.valueOf(cellValue.getBooleanValue());
						break;
					case Cell.CELL_TYPE_ERROR:
						value = "";
						break;
					case Cell.CELL_TYPE_NUMERIC:
						// This changes the cell's type in the workbook itself, not just the value
						// read here.
						cell.setCellType(Cell.CELL_TYPE_STRING);
						value = cell.getStringCellValue();
						break;
					case Cell.CELL_TYPE_STRING:
						
						value = String.valueOf(cellValue.getStringValue());
						
						break;
					case Cell.CELL_TYPE_FORMULA:
						value = "";
						break;
					case Cell.CELL_TYPE_BLANK:
						value = "";
						break;
					default:
						break;
				}
	            break;
			case Cell.CELL_TYPE_NUMERIC:
				cell.setCellType(Cell.CELL_TYPE_STRING);
				value = cell.getStringCellValue();
				break;
			case Cell.CELL_TYPE_STRING:
				value = cell.getStringCellValue();
				break;
			default:
				break;
		}
		return value;
	}
	
}
