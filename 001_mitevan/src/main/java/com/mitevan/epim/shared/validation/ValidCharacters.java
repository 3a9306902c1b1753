/*
 * Checks that an attribute value contains only the character kinds its rule properties allow:
 * letters (optionally upper case only), digits, spaces and an explicit list of special characters.
 * validate classifies each character and sets one flag per kind of violation. It then appends one
 * message per raised flag to errMsg and returns false if any flag was raised.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.util.EnvironmentManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The purpose is to validate an attribute value based on the character in the set of input.
 * 
 * 
 */
public class ValidCharacters extends BaseCustomValidationAction {
	/**
	 * These key strings, bracketed hints included, are the exact names looked up in propertyHash.
	 */
	private static final String UPPER_CASE_ONLY = "upperCaseOnly(Y/N)";
	private static final String ALLOW_LETTERS = "allowLetters(Y/N)";
	private static final String SPECIAL_CHARACTERS = "specialCharactersList";
	private static final String ALLOW_DIGITS = "allowDigits(Y/N)";
	private static final String ALLOW_SPACES = "allowSpaces(Y/N)";
	private static final EnvironmentManager appEnvMgr = EnvironmentManager.getInstance();
	/**
	 * Read once when the class loads; later changes to the config do not affect it.
	 */
	private static boolean debugEnabled = appEnvMgr.getConfig("debug", "false").equalsIgnoreCase("true");
	private static Log log = LogFactory.getLog(ValidCharacters.class);

	/**
	 * Gets the property key list.
	 *
	 * @return the property key list
	 * @throws Exception the exception
	 */
	@Override
	public Collection<String> getPropertyKeyList() throws Exception {
		ArrayList<String> propertyList = new ArrayList<String>();
		propertyList.add(ALLOW_LETTERS);
		propertyList.add(UPPER_CASE_ONLY);
		propertyList.add(SPECIAL_CHARACTERS);
		propertyList.add(ALLOW_DIGITS);
		propertyList.add(ALLOW_SPACES);
		return propertyList;
	}

	/**
	 * This method will validate the character set.
	 * @param attrValue the value of attribute
	 * @param itemData the item data
	 * @param propertyHash  the config associated with this validation action, a property name value pair 
	 * @param errMsg - the error message if there are any field-specific validation errors
	 * @return boolean - whether the value is valid or not
	 * @throws Exception the exception
	 */
	@Override
	public boolean validate(String attrName,String attrValue, ItemObject itemData,HashMap<String, String> propertyHash, StringBuffer errMsg) throws Exception {
		// The start time is used only for the elapsed-time debug log.
		long systemTime = System.currentTimeMillis();
		long elapsedTime = 0;
		boolean valid = true;
		if (debugEnabled) {
			log.debug("ValidCharacters.validate: attrName="+attrName+" attrValue=" + attrValue + " propertyHash=" + propertyHash); 
		}
		// A null or empty value is valid without the properties being read.
		if ((attrValue != null) && (attrValue.length() != 0)) {
			String allowLettersFlag = propertyHash.get(ALLOW_LETTERS);
			boolean allowLetters = false;
			// Each Y/N flag is on only for "Y" in any case; a missing key or any other text leaves
			// it off, so by default letters, digits and spaces are all rejected.
			if (allowLettersFlag != null) {
				if (allowLettersFlag.equalsIgnoreCase("Y")) {
					allowLetters = true;
				}
			}
			String upperCaseOnlyFlag = propertyHash.get(UPPER_CASE_ONLY);
			boolean upperCaseOnly = false;
			if (upperCaseOnlyFlag != null) {
				if (upperCaseOnlyFlag.equalsIgnoreCase("Y")) {
					upperCaseOnly = true;
				}
			}
			String specialCharacters = propertyHash.get(SPECIAL_CHARACTERS);
			// A missing special-character list means no special character is allowed.
			if (specialCharacters == null) {
				specialCharacters = "";
			}
			String allowDigitsFlag = propertyHash.get(ALLOW_DIGITS);
			boolean allowDigits = false;
			if (allowDigitsFlag != null) {
				if (allowDigitsFlag.equalsIgnoreCase("Y")) {
					allowDigits = true;
				}
			}
			String allowSpacesFlag = propertyHash.get(ALLOW_SPACES);
			boolean allowSpaces = false;
			if (allowSpacesFlag != null) {
				if (allowSpacesFlag.equalsIgnoreCase("Y")) {
					allowSpaces = true;
				}
			}
			boolean hasLetterError = false;
			boolean hasLowerCaseError = false;
			boolean hasDigitsError = false;
			boolean hasInvalidSpecialCharactersError = false;
			boolean hasSpacesError = false;
			char c;
			// Each character is tested in the order digit, letter, space, special list, and the
			// first match decides, so listing a digit or space in specialCharacters does not
			// permit it. With letters and digits allowed and "-" listed, "AB-1" passes but "AB 1"
			// raises the spaces error.
			for (int i = 0; i < attrValue.length(); i++) {
				c = attrValue.charAt(i);
				if (Character.isDigit(c)) {
					if (allowDigits == false) {
						hasDigitsError = true;
					}
					continue;
				} 
				if (Character.isLetter(c)) {
					if (allowLetters) {
						// The upper-case rule applies only when letters are allowed; with letters
						// off, a lowercase letter raises only the letter error.
						if (Character.isLowerCase(c)) {
							if (upperCaseOnly) {
								hasLowerCaseError = true;
							}
						}
					} else {
						hasLetterError = true;
					}
					continue;
				}
				if (c == ' ') {
					if (allowSpaces == false) {
						hasSpacesError = true;
					}
					continue;
				}
				if (specialCharacters.indexOf(c) >= 0) {
					continue;
				}
				hasInvalidSpecialCharactersError = true;
			}
			// Each raised flag adds its own message at most once, in this fixed order, so one
			// value can report several problems.
			if (hasLetterError) {
				errMsg.append("Letters not allowed;  ");
				valid = false;
			}
			if (hasLowerCaseError) {
				errMsg.append("Lower case not allowed;  ");
				valid = false;
			}
			if (hasDigitsError) {
				errMsg.append("Digits not allowed;  ");
				valid = false;
			}
			if (hasInvalidSpecialCharactersError) {
				errMsg.append("Special character must be one of: [" + specialCharacters + "];  ");
				valid = false;
			}
			if (hasSpacesError) {
				errMsg.append("Spaces not allowed;  ");
				valid = false;
			}
			// Timing is measured and logged only in debug mode.
			if (debugEnabled) {
				elapsedTime = System.currentTimeMillis() - systemTime;
				log.debug("ValidCharacters:" + attrName + " Total Elapsed Time: " + elapsedTime+"attrName="+attrName+" attrValue=" + attrValue); 
			}
		}
		return valid;
	}

	public static void main(String[] args) {
	}

}
