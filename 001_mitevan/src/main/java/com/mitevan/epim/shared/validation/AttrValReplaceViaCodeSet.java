/*
 * Rewrites an attribute value by swapping the codes of a named code set for their descriptions, or
 * the reverse. The action advertises two properties; the code set names offered for the first come
 * from a lookup made under a session opened by logging in as the "system" user. During validation
 * the chosen code set's detail map is walked in order, and each entry is applied to the running
 * value through a case-insensitive replace. The item is updated only when the final text differs
 * from the input, and any failure to find the code set or to replace returns false with a message
 * appended to errMsg.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.crypto.CryptoHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;

public class AttrValReplaceViaCodeSet extends BaseCustomValidationAction {

	private static String CODE_SET_NAME = "CodeSet Name";

	private static String REPLACE_TYPE_CODE = "ReplaceTypeCode";

	/**
	 * Values of the internal mode flag; the first is the default whenever ReplaceTypeCode is
	 * missing or not recognised.
	 */
	private static int REPLACE_CODE_WITH_DESC = 0;

	private static int REPLACE_DESC_CODE_WITH = 1;

	@Override
	public Collection<String> getPropertyKeyList() throws Exception {

		ArrayList<String> propertyList = new ArrayList();

		propertyList.add(CODE_SET_NAME);
		propertyList.add(REPLACE_TYPE_CODE);

		return propertyList;

	}

	@Override
	public OrderedHashMap<String, String[]> getPropertyKeyTypeMap()
			throws Exception {

		OrderedHashMap<String, String[]> propertyList = new OrderedHashMap();

		String codeSetList = "";

		// Joins the names with "|" and no trailing separator, e.g. sets A and B give "A|B"; an
		// empty list gives "".
		for (BcodeSet bcodeSet : this.getCodeSetList()) {
			if (codeSetList.length() > 0)
				codeSetList += "|";

			codeSetList += bcodeSet.getName();
		}

		propertyList.put(CODE_SET_NAME, new String[] { "2", codeSetList, "" });

		propertyList.put(REPLACE_TYPE_CODE, new String[] { "2",
				"Code|Description", "" });

		return propertyList;

	}

	public List<BcodeSet> getCodeSetList() {

		List<BcodeSet> codesetList = new ArrayList();

		try {

			// Exceptions are swallowed, so a failed lookup or system login leaves the empty list
			// and the code set property offers no choices.
			codesetList = ProfileFacade.getInstance().getCodeSetList(
					0,
					AttrValReplaceViaCodeSet
							.getSystemSession());

		} catch (Exception e) {
		}

		return codesetList;

	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean validate(String attrName, String attrValue,
			ItemObject itemData, HashMap<String, String> propertyHash,
			StringBuffer errMsg) throws Exception {

		String replacedAttrVal = attrValue;
		String code, desc;
		BcodeSet codeSet = null;
		BcodeSetDetail detail = null;

		getLogger().fine(
				"Enter with " + "attrName = " + attrName + ", " + "attrValue = "
						+ attrValue);

		// Nothing to do when the attribute name or value is null or empty.
		if (attrName == null || attrName.length() == 0)
			return true;
		else if (attrValue == null || attrValue.equals(""))
			return true;

		String codeSetName = propertyHash.get(CODE_SET_NAME);
		String replaceTypeCode = propertyHash.get(REPLACE_TYPE_CODE);

		// Only "1" or "Description" switch to description-to-code; any other value, including
		// "Code" or null, keeps code-to-description.
		int typeCode = REPLACE_CODE_WITH_DESC;

		if (replaceTypeCode != null
				&& (replaceTypeCode.equals("1") || replaceTypeCode
						.equals("Description")))
			typeCode = REPLACE_DESC_CODE_WITH;

		if (codeSetName != null && !codeSetName.equals("")) {

			try {

				// This lookup uses the action's bsession, not the system session; a null result
				// and an exception both end validation with false.
				if ((codeSet = ProfileFacade.getInstance().getCodeSet(
						codeSetName, bsession)) == null) {
					errMsg.append("No codeSet found for the name "
							+ codeSetName);
					getLogger().severe(
							"No codeSet found for the name " + codeSetName);
					return false;
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				getLogger().severe(
						"Invalid codeSet name " + codeSetName + " Error: "
								+ ex.getMessage());

				errMsg.append("Invalid codeSet name " + codeSetName
						+ " Error: " + ex.getMessage());

				return false;
			}

			try {

				// Loop through the codeSet detail (code, desc), replacing the code
				// with the desc, or each "|"-separated desc with the code.
				code = "";
				desc = "";
				detail = null;

				OrderedHashMap<String, BcodeSetDetail> codeSetDetailMap = ProfileFacade
						.getInstance().getCodeSetDetailMap(
								codeSet.getCodeSetId(), false, bsession);

				// A missing or empty detail map leaves the value untouched and counts as valid.
				if (codeSetDetailMap == null || codeSetDetailMap.size() <= 0)
					return true;

				for (Map.Entry<String, BcodeSetDetail> entry : codeSetDetailMap
						.entrySet()) {

					code = entry.getKey();
					detail = entry.getValue();

					if (detail == null)
						continue;

					desc = detail.getDescription();

					// Entries are applied one after another to the already replaced text, so a
					// description inserted by one entry can be matched by a later code.
					if (typeCode == REPLACE_CODE_WITH_DESC) {

						replacedAttrVal = replace(replacedAttrVal, code, desc);

					} else {

						// A description may hold several "|"-separated alternatives, each turned
						// into the same code; e.g. "cm|centimetre" maps both words back to the
						// code.
						String[] lookups = StringUtils.splitByWholeSeparator(
								desc, "|");
						for (String lookup : lookups) {
							replacedAttrVal = replace(replacedAttrVal, lookup,
									code);
						}

					}

				}

				// The comparison is exact, so a replacement that only changes letter case still
				// counts as a change and is written back.
				if (!replacedAttrVal.equals(attrValue)) {

					itemData.updateItemDataByFormatAttrName(attrName,
							replacedAttrVal, false);

				}

				return true;

			} catch (Exception ex) {

				ex.printStackTrace();
				getLogger().severe(
						"Fail to replace the attr value with codeSet "
								+ codeSetName + " Error: " + ex.getMessage());

				errMsg.append("Fail to replace the attr value with codeSet "
						+ codeSetName + " Error: " + ex.getMessage());

				return false;

			}

		} else {

			getLogger().severe("No codeSet name specifiled.");

			errMsg.append("No codeSet name specifiled.");

			return false;

		}

	}

	// Case-insensitive replace; when the replacement contains the search text,
	// occurrences that are already part of the replacement text are skipped.
	private String replace(String str, String find, String replace) {

		String rtrStr = str;
		String strL = str.toLowerCase();
		String findL = find.toLowerCase();
		String replaceL = replace.toLowerCase();
		
		// A positive index means the replacement contains the search text after some leading
		// characters, so a match in str may already sit inside replacement text and must be
		// checked.
		int replCheckStart = replaceL.indexOf(findL);

		String existStr;
		// Otherwise the else branch replaces every occurrence at once with a case-insensitive
		// regex, quoting both texts so special characters are taken literally.
		if (replCheckStart > 0) {

			String current = strL;
			int index;
			LinkedHashMap<Integer, Boolean> res = new LinkedHashMap<Integer, Boolean>();
			// The checked window spans replCheckStart characters before a match and replCheckEnd
			// from its start, together the replacement's length.
			int replCheckEnd = replaceL.length() - replCheckStart;
			int flagLen = findL.length();
			int base = 0;

			while (current.contains(findL)) {
				
				index = current.indexOf(findL);

				int idx = index + base;

				// current is the rest of strL after the previous match, so base turns its local
				// index back into a position in the whole string; scanning resumes after each
				// match, so matches never overlap.
				base = base + (index + flagLen);
				
				current = current.substring(current.indexOf(findL) + flagLen,
						current.length());
				
				boolean doReplace = false;
				
				// Example with find "cm" and replace "Xcm": replCheckStart is 1 and replCheckEnd
				// is 2; in "a cm Xcm" the match at 2 sees " cm" and is replaced, the match at 6
				// sees "xcm" and is skipped, giving "a Xcm Xcm".
				if(idx - replCheckStart >= 0) {
					
					if(idx + replCheckEnd <= strL.length()) {
						
						existStr = strL.substring(idx - replCheckStart,
								idx + replCheckEnd);

						if (existStr.equals(replaceL))
									doReplace = false;
						else
							doReplace =  true;

					} else
						doReplace = true;
								
				} else
					doReplace = true;
				
				// A match whose window runs off either end of the string cannot be an earlier
				// replacement, so it is marked for replacing.
				res.put(idx, doReplace);
			}

			String before, after;
			// Positions refer to the original string; shift them by the length
			// change of the replacements already made.
			int offset = 0;
			for (Map.Entry<Integer, Boolean> e : res.entrySet()) {

				// Positions arrive in ascending order, so offset holds the total length change of
				// every earlier replacement.
				if (e.getValue().booleanValue()) {
					
					before = rtrStr.substring(0, e.getKey() + offset);
					after = rtrStr.substring(e.getKey() + offset + find.length());
					rtrStr = before + replace + after;
					offset += replace.length() - find.length();
					
				}

			}

		} else
			rtrStr = str.replaceAll("(?i)" + Pattern.quote(find), Matcher.quoteReplacement(replace));

		return rtrStr;

	}

	/**
	 * Logs in as the user whose login is "system", decoding its stored password with the crypto
	 * helper's secret key; throws if no such user exists.
	 */
	private static Bsession getSystemSession() throws Exception {

		CustomHibernateSession chSession = null;

		try {

			chSession = new CustomHibernateSession(
					DataAccessManager.getFactory());

			Session session = chSession.getSession();

			Query query = session
					.createQuery("from Buser as u where u.login=:username");

			query.setParameter("username", "system");

			Buser user = null;

			List<Buser> userList = query.list();

			if (userList.isEmpty()) {
				throw new Exception("no system user found");
			}
			// If several users share the login, the first row returned is used.
			user = userList.get(0);

			CryptoHelper cryptoHelper = CryptoHelper.getInstance();
			return SecurityFacade.getInstance().login(
					user.getLogin(),
					cryptoHelper.decodeUsingSecretKey(user.getPswd()), true,
					true);
		} catch (Exception ex) {
			throw ex;
		} finally {
			// The Hibernate session is released whether or not the login succeeds, and an error
			// from closing it is rethrown.
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				throw e;
			}
		}

	}

}
