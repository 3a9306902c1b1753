/*
 * Parsing action that keeps only the first eight characters of a value. Null or empty input gives
 * an empty string, eight or fewer characters come back unchanged, and "ABCDEFGHIJ" gives
 * "ABCDEFGH".
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;

/**
 * Class for returning the first eight characters only
 */
public class FirstEightChars extends BaseCustomStringParsingAction {
	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");

	public FirstEightChars() {
	}

	@Override
	public String parse(String attrValue, StringBuffer errMsg) throws Exception {
		// The input is logged at fine level before any check, so a null value is logged as "null".
		logger.fine("Enter.  attrValue = " + attrValue);
		String retVal = null;
		
		if (attrValue == null || attrValue.length() == 0) {
			retVal = "";
		}
		else if (attrValue.length() <= 8) {
			retVal = attrValue;
		} else {
			retVal = attrValue.substring(0, 8);
		}
		
		return retVal;
	}

	public static void main(String[] args) {
	}
}
