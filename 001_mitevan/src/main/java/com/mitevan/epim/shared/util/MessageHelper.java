package com.mitevan.epim.shared.util;

import java.text.MessageFormat;

public class MessageHelper {

	/**
	 * Formats the message using the MessageFormat
	 * 
	 * @param msg
	 *            - to be formatted
	 * @param objs
	 *            - variable parameter Objects will toString'ed
	 * 
	 * @return formated string
	 */
	public static String formatMessage(String msg, Object... objs) {

		String result = null;
		// A null pattern returns null. Arguments are passed as strings, so 1234 prints as "1234"
		// without locale grouping, and null arguments print as empty text.
		if (msg != null) {

			if (objs == null || objs.length == 0) {
				result = MessageFormat.format(msg, (Object[]) null);
			} else {
				String[] vars = new String[objs.length];
				int varIndex = 0;
				for (Object obj : objs) {
					if (obj != null) {
						vars[varIndex] = obj.toString();
					} else {
						vars[varIndex] = "";
					}
					varIndex++;
				}

				result = MessageFormat.format(msg, vars);
			}
		}
		return result;
	}
}
