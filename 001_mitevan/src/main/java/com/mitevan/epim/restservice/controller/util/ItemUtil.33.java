package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.ItemExportParamDTO;
import com.mitevan.epim.restservice.model.SearchParamDTO;
import com.mitevan.epim.restservice.model.UpdateAllParamDTO;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetLevel;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.CustomTextSearchSortObject;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * An Item Util Class
 * 
 */

public class ItemUtil extends BaseUtil {
	private ProfileFacade pf_ = ProfileFacade.getInstance();
	private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	
	/******************************************************************
	 * get export search parameter
	 * 
	 * @param searchParam
	 * @param repository
	 * @param bs
	 * @return
	 * @throws Exception
	 ******************************************************************/
	// retrieve list of search params using the filter hash and node
	private ArrayList<BtextSearchConfig> getSearchConfigFromFilterAndNode(Object searchParam,
			MasterDetailObject repository, Bsession bs) throws Exception {
		ArrayList<BtextSearchConfig> textSearchConfigList = new ArrayList<BtextSearchConfig>();

		HashMap<Long, List<String>> filterHash = null;
		Long codeSetId = null;
		String nodeValue = null;
		Long hierCatalogInd = null;
		int nodeSearchCode = 0;
		// The counter starts at a negative value from the clock and is decremented for each config
		// and attribute, so all ids made in one call are distinct and negative.
		long agid = - System.currentTimeMillis();
		
		if (searchParam instanceof ItemExportParamDTO) {
			filterHash = ((ItemExportParamDTO)searchParam).getFilterHash();
			codeSetId = ((ItemExportParamDTO)searchParam).getCodeSetId();
			nodeValue = ((ItemExportParamDTO)searchParam).getNodeValue();
			hierCatalogInd = ((ItemExportParamDTO)searchParam).getHierCatalogInd();
			nodeSearchCode = ((ItemExportParamDTO)searchParam).getNodeSearchCode();
		} else if (searchParam instanceof SearchParamDTO) {
			filterHash = ((SearchParamDTO)searchParam).getFilterHash();
			codeSetId = ((SearchParamDTO)searchParam).getCodeSetId();
			nodeValue = ((SearchParamDTO)searchParam).getNodeValue();
			hierCatalogInd = ((SearchParamDTO)searchParam).getHierCatalogInd();
			nodeSearchCode = ((SearchParamDTO)searchParam).getNodeSearchCode();
		} else if (searchParam instanceof UpdateAllParamDTO) {
			codeSetId = ((UpdateAllParamDTO)searchParam).getCodeSetId();
			nodeValue = ((UpdateAllParamDTO)searchParam).getNodeValue();
			hierCatalogInd = ((UpdateAllParamDTO)searchParam).getHierCatalogInd();
			nodeSearchCode = ((UpdateAllParamDTO)searchParam).getNodeSearchCode();		
		} else {
			// An unsupported parameter type yields an empty list, not an error.
			return textSearchConfigList;
		}
		// A missing node search code defaults to 10, so the node branch below accepts it.
		if (nodeSearchCode == 0) {
			nodeSearchCode = 10;
		}

		// processing filterHash
		if (filterHash != null) {
			List<BtextSearchConfig> evFilterConfigList = new ArrayList<BtextSearchConfig>();
			// Iterate through search attributes
			for (Long attrId : filterHash.keySet()) {
				List<String> valueList = filterHash.get(attrId);
				// Attributes with no values are skipped and produce no config.
				if (valueList == null || valueList.size() == 0)
					continue;
				// Populate search config
				BtextSearchConfig evfc = new BtextSearchConfig();
				evfc.setTextSearchConfigId(agid--);
				evfc.setBmasterRepository(repository.getMasterRepository());
				evfc.setAndOrInd(new Long(1)); // default set to AND
				// set search values
				BtextSearchConfigAttr evAttr = new BtextSearchConfigAttr();
				HashSet<BtextSearchConfigAttr> evFilterSet = new HashSet<BtextSearchConfigAttr>();
				BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(attrId);
				// An unknown attribute id fails the whole request.
				if (formatAttr == null)
					throw new ObjNotFoundException("Attribute", attrId, "search parameter filter hash");

				for (String v : valueList) {
					evAttr = new BtextSearchConfigAttr();
					evAttr.setBformatAttr(formatAttr);
					evAttr.setItemStateColumn(null);
					evAttr.setSearchTypeCode(10l); // Exact Search
					evAttr.setDefaultValue(v);
					evAttr.setTextSearchConfigAttrId(agid--);
					evAttr.setBtextSearchConfig(evfc);
					evFilterSet.add(evAttr);
				}
				evfc.setBtextSearchConfigAttrs(evFilterSet);
				evFilterConfigList.add(evfc);
			}

			// transform search params
			if (evFilterConfigList != null && evFilterConfigList.size() > 0) {
				for (BtextSearchConfig evfc : evFilterConfigList) {
					Set<BtextSearchConfigAttr> newSearchAttrSet;
					BtextSearchConfigAttr textSearchConfigAttr, newSearchConfigAttr;
					int newId = -1;
					if (evfc.getBtextSearchConfigAttrs() != null) {
						newSearchAttrSet = new HashSet<BtextSearchConfigAttr>();
						Iterator<BtextSearchConfigAttr> iter = evfc.getBtextSearchConfigAttrs().iterator();
						while (iter.hasNext()) {
							textSearchConfigAttr = iter.next();
							if (textSearchConfigAttr.getBformatAttr().getRepeatableInd() != null
									&& textSearchConfigAttr.getBformatAttr().getRepeatableInd() .intValue() == 1) {
								// search equal
								newSearchConfigAttr = new BtextSearchConfigAttr();
								newSearchConfigAttr.setBformatAttr(textSearchConfigAttr.getBformatAttr());
								// These ids restart at -1 for each config, so they are unique only
								// within one config's attribute set.
								newSearchConfigAttr.setTextSearchConfigAttrId(new Long(newId--));
								newSearchConfigAttr.setDefaultValue(textSearchConfigAttr.getDefaultValue());
								newSearchConfigAttr.setSearchTypeCode(new Long(10));
								newSearchAttrSet.add(newSearchConfigAttr);

								// value starts with search
								if (textSearchConfigAttr.getDefaultValue() != null
										&& textSearchConfigAttr.getDefaultValue().length() > 0) {
									newSearchConfigAttr = new BtextSearchConfigAttr();
									newSearchConfigAttr.setBformatAttr(textSearchConfigAttr.getBformatAttr());
									newSearchConfigAttr.setTextSearchConfigAttrId(new Long(newId--));
									// A repeatable attribute stores several values in one string
									// joined by its repeat separator. So one value also becomes
									// starts-with (25), contains (16) and ends-with (26) searches.
									// Example with value Red and separator |: Red, Red|, |Red| and
									// |Red.
									newSearchConfigAttr.setDefaultValue(textSearchConfigAttr.getDefaultValue()
											+ textSearchConfigAttr.getBformatAttr().getRepeatSeparator());
									newSearchConfigAttr.setSearchTypeCode(new Long(25));
									newSearchAttrSet.add(newSearchConfigAttr);

									// value contains search
									newSearchConfigAttr = new BtextSearchConfigAttr();
									newSearchConfigAttr.setBformatAttr(textSearchConfigAttr.getBformatAttr());
									newSearchConfigAttr.setTextSearchConfigAttrId(new Long(newId--));
									newSearchConfigAttr.setDefaultValue(textSearchConfigAttr.getBformatAttr()
											.getRepeatSeparator()
											+ textSearchConfigAttr.getDefaultValue()
											+ textSearchConfigAttr.getBformatAttr().getRepeatSeparator());
									newSearchConfigAttr.setSearchTypeCode(new Long(16));
									newSearchAttrSet.add(newSearchConfigAttr);

									// value ends with search
									newSearchConfigAttr = new BtextSearchConfigAttr();
									newSearchConfigAttr.setBformatAttr(textSearchConfigAttr.getBformatAttr());
									newSearchConfigAttr.setTextSearchConfigAttrId(new Long(newId--));
									newSearchConfigAttr.setDefaultValue(textSearchConfigAttr.getBformatAttr()
											.getRepeatSeparator() + textSearchConfigAttr.getDefaultValue());
									newSearchConfigAttr.setSearchTypeCode(new Long(26));
									newSearchAttrSet.add(newSearchConfigAttr);
								}
							} else {
								// A non-repeatable attribute keeps its single exact-match entry
								// and its original id.
								newSearchAttrSet.add(textSearchConfigAttr);
							}
						}
						evfc.setBtextSearchConfigAttrs(newSearchAttrSet);
					}
					textSearchConfigList.add(evfc);
				}
			}
		}

		// construct search config based on node
		if (codeSetId != null && codeSetId != 0) {
			if (nodeValue != null && nodeValue.trim().length() != 0) {
				BcodeSet codeSetObj = pf_
						.getCodeSet(codeSetId, bs, false, false);
				if (nodeSearchCode == 10 || nodeSearchCode == 25 || nodeSearchCode == 20) {
					String searchDetailCode = nodeValue;
					// truncate from node value from the left for equal parent hierarchy
					if (nodeSearchCode == 25) {
						if (codeSetObj.getPathCode() != null && codeSetObj.getPathCode().intValue() == 1) {
							BcodeSetLevel codeLevelObj = null;
							HashMap<String, String> levelNumToFillerMap = new HashMap<String, String>();
							Iterator<BcodeSetLevel> codeSetLevelIter = codeSetObj.getBcodeSetLevels().iterator();
							String fillerValue = "";
							int index = 0;
							Long levelNum = null;
							while (codeSetLevelIter.hasNext()) {
								codeLevelObj = codeSetLevelIter.next();
								levelNum = codeLevelObj.getLevelNum();
								if (levelNum == null)
									continue;
								levelNumToFillerMap.put(levelNum.toString(), codeLevelObj.getFillerValue());
							}
							// Levels are tried in ascending order from 2. The first level whose
							// "." plus filler appears in the node value decides the cut, even if a
							// later level's filler occurs further left. Example: level 2 filler 00
							// and node 10.00.00 give index 2 and search code 10.
							for (int i = 2; i <= codeSetObj.getBcodeSetLevels().size(); i++) {
								fillerValue = "." + levelNumToFillerMap.get(String.valueOf(i));
								// The index comes from nodeValue but is applied to
								// searchDetailCode. This holds only because both are still equal
								// at this point.
								index = nodeValue.indexOf(fillerValue);
								if (index != -1) {
									searchDetailCode = searchDetailCode.substring(0, index);
									break;
								}
							}
						}
					} else if (nodeSearchCode == 20) {
						// For search code 20 the node value is replaced by the list of parent
						// detail codes returned for the node.
						searchDetailCode = this.getHierarchyParentDetailCodeListString(codeSetObj.getCodeSetId(),
							searchDetailCode, true, true, bs);
					}

					CustomTextSearchSortObject ctsso = rdf_.getSearchConfigForItemsAtNodeList(repository,
							(hierCatalogInd!= null && hierCatalogInd.intValue() == 1 ? 1 : 0), codeSetObj.getName(),
							searchDetailCode, nodeSearchCode, null, bs);
					if (ctsso != null && ctsso.getTextSearchConfig() != null) {
						BtextSearchConfig textSearchConfig = ctsso.getTextSearchConfig();
						// A fresh id from the same counter keeps the node config distinct from the
						// filter configs.
						textSearchConfig.setTextSearchConfigId(agid--);
						textSearchConfigList.add(ctsso.getTextSearchConfig());
					}
				} else {
					// Only 10, 20 and 25 are accepted. Any other code fails once a code set and
					// node value are present.
					throw new InvalidParamException("Invalid nodeSearchCode value " + nodeSearchCode);
				}
			}
		}
		return textSearchConfigList;
	}

	/******************************************************************
	 * Processes a delimited header (column) line
	 * 
	 * @param sInputLine
	 * @param delimiter
	 * @param escapeTextQualifier
	 ******************************************************************/
	private static void processDelimitedHeaderLine(String sInputLine,
			String delimiter, String escapeTextQualifier,
			HashMap<String, Long> columnNameMap,
			ArrayList<String> columnNameList,
			HashMap<String, String> duplicatedColNameMap) {
		HashMap<String, String> colNameToColNameMap = new HashMap<String, String>();
		// A null or empty qualifier falls back to a double quote.
		if (escapeTextQualifier == null || escapeTextQualifier.equals("")) {
			escapeTextQualifier = "\"";
		}

		StringBuffer headerNameListStrBuf = null;
		int col = 0;
		String token = "";
		String lastToken = "";
		boolean validToken = true;
		// With returnDelims true each delimiter comes back as its own token. The equals test
		// against delimiter therefore matches only a one-character delimiter.
		StringTokenizer st = new StringTokenizer(sInputLine, delimiter, true);
		while (st.hasMoreTokens()) {
			String value = "";
			lastToken = token;
			token = st.nextToken();
			validToken = true;

			if (token.equals(delimiter)) {
				// if we found 2 delimiters in a row == null token
				if (lastToken.equals("") || lastToken.equals(delimiter)) {
					value = null;
				} else {
					validToken = false;
				}
			} else if (token.trim().indexOf(escapeTextQualifier) >= 0) {
				try {
					// This may consume further tokens from st when a quoted name contains the
					// delimiter. If it throws, the column is still added, with the name "".
					value = removeEscapeChars(token, escapeTextQualifier,
							delimiter, st);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				value = token;
			}

			if (validToken == true) {
				columnNameList.add(value);
				// For a repeated name this map keeps the index of the last occurrence, and the
				// name is recorded in duplicatedColNameMap.
				columnNameMap.put(value, new Long(col));

				if (colNameToColNameMap.get(value) == null) {
					colNameToColNameMap.put(value, value);
				} else {
					// this array contains the duplicated column names
					duplicatedColNameMap.put(value, value);
				}

				if (headerNameListStrBuf == null) {
					headerNameListStrBuf = new StringBuffer();
				} else {
					headerNameListStrBuf.append(",");
				}
				headerNameListStrBuf.append(value);

				// Counts only accepted columns, never separator tokens.
				col++;
			}
		}
	}

	/******************************************************************
	 * Removes Extra, Escape Characters
	 * 
	 * @param token
	 * @param escapeTextQualifier
	 * @param delimiter
	 * @param st
	 * @throws Exception
	 ******************************************************************/
	private static String removeEscapeChars(String token,
			String escapeTextQualifier, String delimiter, StringTokenizer st)
			throws Exception {
		String retString = token;
		boolean moreTokens = false;

		// count extra escapes in tokens
		int numBeginningEscapes = numberOfBeginningEscapeTxtQuals(token,
				escapeTextQualifier);
		int numEndingEscapes = numberOfEndingEscapeTxtQuals(token,
				escapeTextQualifier);

		// first token in removal of text qualifiers
		if (token.length() > 1 && token.trim().endsWith(escapeTextQualifier)) {
			// token only
			if ((numBeginningEscapes == 1 || numBeginningEscapes == 3)
					&& numEndingEscapes == 2) {
				// The token ends in a doubled qualifier after a single or triple opening one, so
				// the closing quote is escaped and the field continues into the next tokens. Only
				// the opening qualifier is dropped here.
				retString = token.substring(1, token.length());
				moreTokens = true;
			} else {
				moreTokens = false;
			}
		} else {
			// if we have a token that has an even number of quotes or 0
			if (numBeginningEscapes == 0 || numBeginningEscapes == 2) {
				retString = token.substring(0, token.length());
				moreTokens = false;
			} else if (numBeginningEscapes == 1 || numBeginningEscapes == 3) {
				// An odd number of opening qualifiers starts a quoted field that holds a
				// delimiter. Example with comma and double quote: tokens "a, "," and b" give "a
				// here, then "a," and finally "a,b" in the loop below. Runs of more than three
				// opening qualifiers match no branch and leave the token unchanged and complete.
				retString = token.substring(
						token.indexOf(escapeTextQualifier) + 1, token.length());
				moreTokens = true;
			}
		}

		// start of token in removal of text qualifiers
		while (st.hasMoreTokens() && moreTokens == true) {
			token = st.nextToken();
			int numEndEscapes = numberOfEndingEscapeTxtQuals(token,
					escapeTextQualifier);

			if (token.trim().endsWith(escapeTextQualifier)) {
				if (numEndEscapes != 2) {
					moreTokens = false;
				}

				// append token without escape chars to string
				retString += token.substring(0,
						token.lastIndexOf(escapeTextQualifier));
			} else {
				retString += token;
			}
		}

		// remove any escaped escapes
		String escString = removeEscapedTextQualifiers(retString,
				escapeTextQualifier);

		return escString;
	}

	/******************************************************************
	 * Removes Escaped Text Qualifiers
	 * 
	 * @param token
	 * @param escapeTextQualifier
	 * @throws Exception
	 ******************************************************************/
	private static String removeEscapedTextQualifiers(String token,
			String escapeTextQualifier) throws Exception {
		if (token.length() > 1) {
			Character firstChar = new Character(token.charAt(0));
			Character lastChar = new Character(token.charAt(token.length() - 1));

			if (firstChar.toString().equals(escapeTextQualifier)
					&& lastChar.toString().equals(escapeTextQualifier)) {
				// Outer qualifiers are stripped only when both the first and the last character
				// are qualifiers.
				token = token.substring(1, token.length() - 1);
			}
		}

		boolean escapeAlreadyFound = false;
		String escString = "";

		for (int index = 0; index < token.length(); index++) {
			char chr = token.charAt(index);
			Character c = new Character(chr);

			// In each run of qualifiers every second one is dropped. Example: He said ""hi""
			// becomes He said "hi", and a run of three keeps two. Only a one-character qualifier
			// can ever match.
			if (c.toString().equals(escapeTextQualifier)) {
				if (escapeAlreadyFound == true) {
					escapeAlreadyFound = false;
				} else {
					escString += c.toString();
					escapeAlreadyFound = true;
				}
			} else {
				escString += c.toString();
				escapeAlreadyFound = false;
			}
		}

		return escString;
	}

	/******************************************************************
	 * Number of escaped text qualifiers at the end
	 * 
	 * @param token
	 * @param escapeTextQualifier
	 * @throws Exception
	 ******************************************************************/
	private static int numberOfEndingEscapeTxtQuals(String token,
			String escapeTextQualifier) throws Exception {
		int     index = token.length() - 1;
		boolean done = false;
		int     quoteCount = 0;

		// Stops before index 0, so a token made only of qualifiers counts one less than its
		// length.
		for (; index > 0 && done == false; index--) {
			char chr = token.charAt(index);
			Character c = new Character(chr);

			if (c.toString().equals(escapeTextQualifier)) {
				quoteCount++;
			} else {
				done = true;
			}
		}

		return quoteCount;
	}

	/******************************************************************
	 * Number of escaped text qualifiers at the beginning
	 * 
	 * @param token
	 * @param escapeTextQualifier
	 * @throws Exception
	 ******************************************************************/
	private static int numberOfBeginningEscapeTxtQuals(String token,
			String escapeTextQualifier) throws Exception {
		boolean done = false;
		int     quoteCount = 0;

		for (int index = 0; index < token.length() && done == false; index++) {
			char chr = token.charAt(index);
			Character c = new Character(chr);

			if (c.toString().equals(escapeTextQualifier)) {
				quoteCount++;
			} else {
				done = true;
			}
		}

		return quoteCount;
	}

	/******************************************************************
	 * Getting TextSearchConfigList of equal search for Each Filter
	 * Conditions
	 * 
	 * @param filterHash
	 * @param repository
	 * @throws Exception
	 ******************************************************************/
	private List<BtextSearchConfig> getTextSearchForFilter(
			HashMap<Long, List<String>> filterHash,
			MasterDetailObject repository) throws Exception {

		// control test for filterHash
		List<BtextSearchConfig> textSearchConfigList = new ArrayList<BtextSearchConfig>();
		// A null or empty filter hash returns an empty list.
		if (filterHash == null || filterHash.size() == 0) {
			return textSearchConfigList;
		}

		long agid = -System.currentTimeMillis();
		List<BtextSearchConfig> evFilterConfigList = new ArrayList<BtextSearchConfig>();
		// Iterate through search attributes
		for (Long attrId : filterHash.keySet()) {
			// Populate search config
			BtextSearchConfig evfc = new BtextSearchConfig();
			evfc.setTextSearchConfigId(agid--);
			evfc.setBmasterRepository(repository.getMasterRepository());
			evfc.setAndOrInd(new Long(1)); // default set to AND
			// set search values
			BtextSearchConfigAttr evAttr = new BtextSearchConfigAttr();
			HashSet<BtextSearchConfigAttr> evFilterSet = new HashSet<BtextSearchConfigAttr>();
			BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(attrId);
			if (formatAttr == null) {
				throw new ObjNotFoundException("Attribute", attrId, "search parameter filter hash");
			}

			// Unlike the filter handling above, an empty value list is not skipped. It yields a
			// config with an empty attribute set.
			List<String> valueList = filterHash.get(attrId);
			for (String v : valueList) {
				evAttr = new BtextSearchConfigAttr();
				evAttr.setBformatAttr(formatAttr);
				evAttr.setItemStateColumn(null);
				evAttr.setSearchTypeCode(10l); // Exact Search
				evAttr.setDefaultValue(v);
				evAttr.setTextSearchConfigAttrId(agid--);
				evAttr.setBtextSearchConfig(evfc);
				evFilterSet.add(evAttr);
			}
			evfc.setBtextSearchConfigAttrs(evFilterSet);
			evFilterConfigList.add(evfc);
		}

		// control test for evFilterConfigList
		if (evFilterConfigList == null || evFilterConfigList.size() <= 0) {
			return textSearchConfigList;
		}

		Set<BtextSearchConfigAttr> newSearchAttrSet;
		BtextSearchConfigAttr textSearchConfigAttr, newSearchConfigAttr;

		// create TextSearchConfig obj for each filter
		for (BtextSearchConfig evfc : evFilterConfigList) {
			if (evfc.getBtextSearchConfigAttrs() != null) {

				// construct hashset for text search config attributes
				newSearchAttrSet = new HashSet<BtextSearchConfigAttr>();
				// As above, the attribute ids of expanded configs restart at -1 per config.
				int newId = -1;
				Iterator<BtextSearchConfigAttr> iter = evfc.getBtextSearchConfigAttrs().iterator();
				while (iter.hasNext()) {
					textSearchConfigAttr = iter.next();

					if (textSearchConfigAttr.getBformatAttr().getRepeatableInd() != null
							&& textSearchConfigAttr.getBformatAttr().getRepeatableInd() .intValue() == 1) {
						// search equal
						newSearchConfigAttr = new BtextSearchConfigAttr();
						newSearchConfigAttr.setBformatAttr(textSearchConfigAttr.getBformatAttr());
						newSearchConfigAttr.setTextSearchConfigAttrId(new Long(newId--));
						newSearchConfigAttr.setDefaultValue(textSearchConfigAttr.getDefaultValue());
						newSearchConfigAttr.setSearchTypeCode(new Long(10));
						newSearchAttrSet.add(newSearchConfigAttr);

						// value starts with search
						if (textSearchConfigAttr.getDefaultValue() != null
								&& textSearchConfigAttr.getDefaultValue().length() > 0) {

							newSearchConfigAttr = new BtextSearchConfigAttr();
							newSearchConfigAttr.setBformatAttr(textSearchConfigAttr.getBformatAttr());
							newSearchConfigAttr.setTextSearchConfigAttrId(new Long(newId--));
							newSearchConfigAttr.setDefaultValue(textSearchConfigAttr.getDefaultValue()
												+ textSearchConfigAttr.getBformatAttr().getRepeatSeparator());
							newSearchConfigAttr.setSearchTypeCode(new Long(25));
							newSearchAttrSet.add(newSearchConfigAttr);

							// value contains search
							newSearchConfigAttr = new BtextSearchConfigAttr();
							newSearchConfigAttr.setBformatAttr(textSearchConfigAttr.getBformatAttr());
							newSearchConfigAttr.setTextSearchConfigAttrId(new Long(newId--));
							newSearchConfigAttr.setDefaultValue(textSearchConfigAttr.getBformatAttr()
												.getRepeatSeparator()
												+ textSearchConfigAttr.getDefaultValue()
												+ textSearchConfigAttr.getBformatAttr().getRepeatSeparator());
							newSearchConfigAttr.setSearchTypeCode(new Long(16));
							newSearchAttrSet.add(newSearchConfigAttr);

							// value ends with search
							newSearchConfigAttr = new BtextSearchConfigAttr();
							newSearchConfigAttr.setBformatAttr(textSearchConfigAttr.getBformatAttr());
							newSearchConfigAttr.setTextSearchConfigAttrId(new Long(newId--));
							newSearchConfigAttr.setDefaultValue(textSearchConfigAttr.getBformatAttr()
												.getRepeatSeparator() + textSearchConfigAttr.getDefaultValue());
							newSearchConfigAttr.setSearchTypeCode(new Long(26));
							newSearchAttrSet.add(newSearchConfigAttr);
						}
					} else {
						newSearchAttrSet.add(textSearchConfigAttr);
					}
				}
				evfc.setBtextSearchConfigAttrs(newSearchAttrSet);
			}
			textSearchConfigList.add(evfc);
		}
		return textSearchConfigList;
	}
}
