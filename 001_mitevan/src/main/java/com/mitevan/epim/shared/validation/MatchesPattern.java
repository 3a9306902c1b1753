package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.util.EnvironmentManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Passes when the whole value matches any configured regex. On failure it lists the user-facing
 * descriptions of the patterns, not the regexes.
 */
public class MatchesPattern extends BaseCustomValidationAction {

	private static final String REGEX_PATTERN = "regexPattern_";
	private static final String USER_PATTERN = "userPattern_";
	private static final int MAX_PATTERNS = 8;
	private static final EnvironmentManager appEnvMgr = EnvironmentManager.getInstance();
	private static boolean debugEnabled = appEnvMgr.getConfig("debug", "false").equalsIgnoreCase("true") ? true :
			false;

	private static Log log = LogFactory.getLog(MatchesPattern.class);

	public Collection<String> getPropertyKeyList() throws Exception {
		ArrayList<String> propertyList = new ArrayList<String>();

		// Working property set. Because we don't know how many combinations
		// of user pattern and regex there will be, we create up to eight here:
		for (int i = 0; i < MAX_PATTERNS; i++) {
			propertyList.add(USER_PATTERN + i);
			propertyList.add(REGEX_PATTERN + i);
		}

		return propertyList;
	}

	public boolean validate(String attrName, String attrValue, ItemObject itemData, HashMap<String, String>
			propertyHash, StringBuffer errMsg) throws Exception {
		long systemTime = System.currentTimeMillis();
		long elapsedTime = 0;
		boolean valid = true;
		int numPatterns = 0;
		String[] userPattern = new String[MAX_PATTERNS];
		String[] regexPattern = new String[MAX_PATTERNS];

		if (debugEnabled) {
			log.info("MatchesPattern.validate: attrName=" + attrName + " attrValue=" + attrValue + " " +
					"propertyHash=" + propertyHash);
		}

		if (attrValue == null || attrValue.length() == 0) {
			return true; // Can't validate the absence of data, so pass it
		}

		// Grab all the defined patterns (stop when you hit one that's blank).
		for (int i = 0; i < MAX_PATTERNS; i++) {
			userPattern[i] = propertyHash.get(USER_PATTERN + i);
			regexPattern[i] = propertyHash.get(REGEX_PATTERN + i);

			// A pair counts only if both halves are non-blank. The first incomplete pair ends the
			// scan, so if pair 2 is missing, pairs 3 to 7 are never read.
			if (userPattern[i] == null || userPattern[i].trim().length() <= 0 || regexPattern[i] == null||regexPattern[i].trim().length() <= 0) {
				break;
			}

			numPatterns++;
		}

		// Now, see if we can successfully pattern match the attrValue agains any
		// of the regexPatterns:
		boolean noMatch = true;

		for (int i = 0; i < numPatterns; i++) {
			if (debugEnabled) {
				log.info("MatchesPattern.validate: comparing " + attrValue + " to pattern: " + regexPattern[i]);
			}
			// String.matches needs the whole value to match, not a substring. A malformed regex
			// throws out of validate.
			if (attrValue.matches(regexPattern[i])) {
				noMatch = false;
				break;
			}
		}

		// With no complete pair configured, every non-empty value fails with an empty format list.
		if (noMatch) {
			errMsg.append("Value must match one of the following formats: ");
			for (int i = 0; i < numPatterns; i++) {
				errMsg.append(userPattern[i] + ";  ");
			}
			valid = false;
		}

		if (debugEnabled) {
			elapsedTime = System.currentTimeMillis() - systemTime;
			log.debug("MatchesPattern:" + attrName + " Total Elapsed Time: " + elapsedTime + "attrName=" +
					attrName + " attrValue=" + attrValue);
		}

		return valid;
	}

	public static void main(String args[]) {
	}
}
