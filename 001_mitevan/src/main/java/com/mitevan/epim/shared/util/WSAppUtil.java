package com.mitevan.epim.shared.util;

import com.mitevan.epim.webservice.Attribute;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.Server;
import com.mitevan.epim.webservice.Session;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class WSAppUtil {
	
	EnvironmentManager envMgr = EnvironmentManager.getInstance();

	/**
	 * Utitlity method - Splits the delimitedFormatAttrsStr (comma delimited
	 * if no delimiter given) and adds the attribute names and their system
	 * names to the given lists. If the given str is null or empty, the lists
	 * are left unchanged.
	 * 
	 * @param wsSession
	 * @param wsServerBinding
	 * @param repository
	 * @param attributeArray
	 * @param delimitedFormatAttrsStr
	 * @param delimiter
	 * @param formatAttrNameList
	 * @param formatAttrSysIdList
	 * @throws Exception
	 */
	public static void getRepoFormatAttrNameAndSysIdList(
			Session wsSession, Server wsServerBinding, Repository repository,
			Attribute[] attributeArray, String delimitedFormatAttrsStr,
			String delimiter, ArrayList<String> formatAttrNameList,
			ArrayList<String> formatAttrSysIdList)
			throws Exception {

		// For a null or empty string, both lists are left untouched.
		if (delimitedFormatAttrsStr == null
				|| delimitedFormatAttrsStr.equals("")) {

			return;
		}

		String curDelimiter = delimiter;

		if (curDelimiter == null || curDelimiter.equals("")) {

			curDelimiter = ",";
		}

		// Every character of the delimiter is a separator, empty tokens are skipped, and tokens
		// are not trimmed. For example, "a,, b" gives "a" and " b".
		StringTokenizer st = new StringTokenizer(delimitedFormatAttrsStr,
				curDelimiter);

		// Parse the delimited attribute names
		String attrName = "";
		String attrSysId = "";

		while (st.hasMoreTokens()) {
			attrName = st.nextToken();
			// Both lists are appended in step, so index i in one matches index i in the other.
			formatAttrNameList.add(attrName);

			attrSysId = WSAppUtil.getAttrSystemName(attrName,
					attributeArray);
			formatAttrSysIdList.add(attrSysId);
		}
	}

	/**
	 * This is a utility function to get the system name of a format attribute
	 * by its name (case insensitive). Returns the given name if no attribute
	 * matches.
	 * 
	 * @param formatAttributeName
	 * @param formatAttributeArray
	 * @return
	 */
	public static String getAttrSystemName(String formatAttributeName,
			Attribute[] formatAttributeArray) {

		// Falls back to the given name when nothing matches. The first case-insensitive match
		// wins, and a null array throws.
		String systemName = formatAttributeName;

		for (int i = 0; i < formatAttributeArray.length; i++) {

			if (formatAttributeArray[i].getName().equalsIgnoreCase(
					formatAttributeName)) {
				systemName = formatAttributeArray[i].getSystemName();
				break;
			}
		}

		return systemName;
	}

	
}
