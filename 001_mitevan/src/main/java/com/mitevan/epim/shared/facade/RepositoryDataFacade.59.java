package com.mitevan.epim.shared.facade;

import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BcodeSetLevel;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomTextSearchSortObject;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.XMLUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Reads item data of master repositories into attribute value maps, and builds search configs from
 * filter hashes and hierarchy nodes.
 */
public class RepositoryDataFacade extends BaseFacade
{
	private static ProfileFacade pf_ = ProfileFacade.getNewInstance();
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

	private String textSearchMarkupStartTag = null;

	private String textSearchMarkupEndTag = null;


	/**
	 * getItemIdNotInList
	 *
	 *  @return
	 *    The ids of the given list that are not items of the repository, or null when the list is null or empty.
	 */
	public ArrayList<Long> getItemIdNotInList(Long repositoryId, List<Long> itemIdList, Bsession bs) throws Exception
	{
		ArrayList<Long> itemIds = new ArrayList<Long>();
		PreparedStatement prepSt = null;
		ResultSet rs = null;
		// A null or empty list gives null, while a list whose ids all exist gives an empty list,
		// so callers must tell the two apart.
		if (itemIdList == null || itemIdList.size() == 0)
		{
			return null;
		}
		CustomDbConnection customConnection = null;
		try
		{
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			// One VALUES row per id, minus the ids already present in the repository
			String queryStr = new String("SELECT * FROM (values (");
			String subQueryStr = "";
			boolean firstOne = true;
			for (Long listId : itemIdList)
			{
				if (firstOne)
				{
					queryStr = queryStr + "?";
					subQueryStr = "?";
					firstOne = false;
					continue;
				}
				queryStr = queryStr + "),(?";
				subQueryStr = subQueryStr + ",?";
			}
			// With three ids this gives "SELECT * FROM (values (?),(?),(?)) as T(ID) except select
			// item_id ... and item_id in (?,?,?)", which has seven placeholders. EXCEPT returns
			// distinct rows, so duplicate ids in the list come back once.
			queryStr = queryStr + ")) as T(ID) except select item_id from B_MASTER_REPOSITORY_ITEM where REPOSITORY_ID = ? and item_id in (" + subQueryStr + ")";

			prepSt = conn.prepareStatement(queryStr);
			// Binding must follow the placeholder order: every list id for the VALUES rows, then
			// the repository id, then every list id again for the IN list. Each element is
			// unboxed, so a null id throws NullPointerException.
			int bindPosition = 1;
			for (Long id : itemIdList)
			{
				prepSt.setLong(bindPosition++, id);
			}
			prepSt.setLong(bindPosition++, repositoryId);
			for (Long id : itemIdList)
			{
				prepSt.setLong(bindPosition++, id);
			}
			rs = prepSt.executeQuery();
			while (rs.next())
			{
				Long itemId = new Long(rs.getLong(1));
				itemIds.add(itemId);
			}
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			throw e;
		}
		finally
		{
			// If the connection fails to close, that error is ignored. If the result set or
			// statement fails to close, the error is logged and rethrown.
			try
			{
				if (rs != null)
				{
					rs.close();
				}
				if (prepSt != null)
				{
					prepSt.close();
				}
				try
				{
					if (customConnection != null)
					{
						customConnection.closeIfLocal();
					}
				}
				catch (Exception e)
				{
				}
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				throw e;
			}
		}
		getLogger().log(Level.FINE, "Exit");
		return itemIds;
	}

	/**
	 * constructItemDataWithoutSecurity
	 *
	 * Builds the attribute value map of a master repository item without applying attribute security.
	 */
	public HashMap<String, CustomFormatAttrValue> constructItemDataWithoutSecurity(BmasterRepositoryItem bmri, HashSet<String> displayAttrIdSet, boolean doJavaMarkup, HashMap<String, String> textMarkupExactSearchHash, boolean hasEscapeChar, boolean readonly, boolean fromRestApi, MasterRepositoryObject repository, Bsession bsession) throws Exception
	{
		HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
		getLogger().log(Level.FINE, "Enter");
		RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();

		MasterDetailObject mdo = repositoryFacade.getMasterDetail(repository.getMasterRepository().getMasterRepositoryId(), bsession);

		List<BformatAttr> fmtAttrList = new ArrayList<BformatAttr>();

		// Load the item data XML to a document.
		ItemData itemXML = new ItemData(bmri);

		boolean isSysUser = DataAccessHelper.isSystemUser(bsession.getBuser());
		CustomRepositoryItem cri = new CustomRepositoryItem();
		cri.setIsMasterRepItem(true);
		
		HashMap<String, CustomFormatAttrValue> userData = new HashMap<String, CustomFormatAttrValue>();
		
		// Add the dynamic control attribute data to the itemMap.
		if (mdo.getDynamicControlAttr() != null)
		{
			String dynamicControlAttrFname = "F_" + mdo.getDynamicControlAttr().getFormatAttrId().intValue();
			Long formatAttrId = mdo.getDynamicControlAttr().getFormatAttrId();

			String controlValue = itemXML.getElement(dynamicControlAttrFname);
			controlValue = XMLUtils.substituteXmlSpecialChars(controlValue);
			CustomFormatAttrValue cfav = new CustomFormatAttrValue(dynamicControlAttrFname, controlValue);
			cfav.setIsStatic(true);
			itemMap.put(dynamicControlAttrFname, cfav);
		}
		cri.setItemMap(itemMap);
		
		Long fmtAttrId = null;
		
		RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getNewInstance();
		AdminFacade adminFacade = AdminFacade.getNewInstance();
		List<Blanguage> languageList = adminFacade.getLanguageList(bsession);

		if (bmri.getAttrData() != null && bmri.getAttrData().length() > 0)
		{
			
			// Process each attr in the attrData.
			Document doc = itemXML.getDoc();
			Element root = doc.getRootElement();

			List<Element> children = root.getChildren();
			Iterator<Element> iter = children.iterator();
			while (iter.hasNext())
			{
				Element el = iter.next();
				String name = el.getName();
				// A null display set means every element of the item XML is considered.
				if (displayAttrIdSet != null && !displayAttrIdSet.contains(name))
				{
					continue;
				}
				// In this first pass only static attributes that are known to the format attribute
				// manager reach the map. Non-static ones and unknown ids are dropped here.
				if (EPIMUtility.isSimpleFName(name) || EPIMUtility.isLanguageFName(name))
				{
					String value = itemXML.getElement(name);
					value = XMLUtils.substituteXmlSpecialChars(value);
					fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(name);

					// wrap the whole value in the markup start and end tags
					if (doJavaMarkup && textMarkupExactSearchHash != null)
					{
						String curText = textMarkupExactSearchHash.get(name);
						
						if (curText != null && curText.length() != 0)
						{
							value = textSearchMarkupStartTag + value + textSearchMarkupEndTag;						
						}
					}
					
					CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(name, value);

					BformatAttr fmtAttr = fmtAttrManager.getFormatAttrObj(fmtAttrId);
					if (fmtAttr != null)
					{
						// Only an indicator of exactly 0 makes the value non-static. A null
						// indicator counts as static.
						if (fmtAttr.getStaticInd() != null && fmtAttr.getStaticInd().intValue() == 0)
						{
							formatAttrValue.setIsStatic(false);
						}
						else
						{
							formatAttrValue.setIsStatic(true);
						}
	
						if (formatAttrValue.getIsStatic())
						{
							String fieldName = el.getName();

							// An attribute that is part of the primary key (sequence number above
							// 0) is never editable.
							if (getPrimaryKeySeqNum(fieldName) > 0)
							{
								formatAttrValue.setIsEditable(false);
							}

							itemMap.put(name, formatAttrValue);

						}
					}
				}
			}
		}
		// Always add these attributes
		fmtAttrList = repositoryItemFacade.getRepositoryBfmtAttrCRList(mdo, cri, false, bsession);
		
		if (fmtAttrList != null && fmtAttrList.size() > 0)
		{
			Iterator<BformatAttr> fmtAttrIter = fmtAttrList.iterator();
			
			while (fmtAttrIter.hasNext())
			{
				CustomFormatAttrValue alreadyInMapCfav = null;
				// Create CFAV for regular attribute
				BformatAttr fmtAttr = fmtAttrIter.next();
				fmtAttrId = fmtAttr.getFormatAttrId();
				String attrName = "F_" + fmtAttrId;
				alreadyInMapCfav = itemMap.get(attrName);
				// Entries from the first pass, including any marked-up values, are kept. The
				// attribute list only fills names that are still missing.
				if (alreadyInMapCfav == null)
				{
					String value = itemXML.getElement(attrName);
					value = XMLUtils.substituteXmlSpecialChars(value);
					CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(attrName, value, null, null, null, null);
				
					if (fmtAttr.getStaticInd() != null && fmtAttr.getStaticInd().intValue() == 0)
					{
						formatAttrValue.setIsStatic(false);
					}
					else
					{
						formatAttrValue.setIsStatic(true);
					}
				
					if (getPrimaryKeySeqNum(attrName) > 0)
					{
						formatAttrValue.setIsEditable(false);
					}
					itemMap.put(attrName, formatAttrValue);
					
					// For custom rule widgets also add the value stored under the rule key
					if(fmtAttr.getCustomWidgetInd() != null && fmtAttr.getCustomWidgetInd().intValue() == 351)
					{
						Brule rule = (Brule) repository.getCustomRuleAttrIdToRuleExtMap().get(""+fmtAttr.getFormatAttrId());
						if(rule != null)
						{
							Long ruleId = rule.getRuleId();
							String crKey = "F_" + fmtAttrId + "_CR" + ruleId.longValue();
							String crValue = itemXML.getElement(crKey);
							crValue = XMLUtils.substituteXmlSpecialChars(crValue);
							CustomFormatAttrValue crCfav = new CustomFormatAttrValue(crKey, crValue);
							crCfav.setIsStatic(formatAttrValue.getIsStatic());
							crCfav.setIsEditable(formatAttrValue.getIsEditable());
							itemMap.put(crKey, crCfav);
						}
					}
					alreadyInMapCfav = formatAttrValue;
				}
				// Add language specific values with same properties
				if (EPIMUtility.needToProcessLanguages(languageList, fmtAttr))
				{
					String origAttrName = attrName;
					boolean isStatic = false;
					// Here only an indicator of exactly 1 counts as static, so a null indicator
					// lets language values be added.
					if (fmtAttr.getStaticInd() != null && fmtAttr.getStaticInd().longValue() == 1L)
					{
						isStatic = true;
					}
					
					if (!isStatic)
					{
						Iterator<Blanguage> languageIter = languageList.iterator();
						while (languageIter.hasNext())
						{
							Blanguage lang = languageIter.next();
							boolean isDefaultLanguage = EPIMUtility.isDefaultLanguage(lang);
							// The default language's value is the plain "F_<id>" entry. Every
							// other language gets "F_<id>_<extension>". Each of these takes static
							// and editable from the base entry and replaces any entry already
							// stored under that name.
							if (!isDefaultLanguage)
							{
								String ext = lang.getExtension();
								attrName = origAttrName + "_" + ext;
								String value = itemXML.getElement(attrName);
								value = XMLUtils.substituteXmlSpecialChars(value);

								CustomFormatAttrValue langCfav = new CustomFormatAttrValue(attrName, value);
								langCfav.setIsStatic(alreadyInMapCfav.getIsStatic());
								langCfav.setIsEditable(alreadyInMapCfav.getIsEditable());
								itemMap.put(attrName, langCfav);
							}
						}
					}
				}
			}
		}

		getLogger().log(Level.FINE, "Exit");
		return itemMap;
	}	

	/**
	 * getTextSearchForFilter
	 *
	 * Builds one text search config per attribute of the filter hash.
	 */
	private List<BtextSearchConfig> getTextSearchForFilter(HashMap<Long, List<String>> filterHash, MasterRepositoryObject repository) throws Exception
	{
		List<BtextSearchConfig> textSearchConfigList = new ArrayList<BtextSearchConfig>();
		// Create the ES filter search config from the "filter" hash
		if (filterHash == null || filterHash.size() == 0)
		{
			return textSearchConfigList;
		}

		// Temporary ids are negative and count down from the current time. Each config and
		// attribute built in this loop therefore gets a distinct id in this call.
		long agid = -System.currentTimeMillis();
		List<BtextSearchConfig> evFilterConfigList = new ArrayList<BtextSearchConfig>();
		for (Long attrId : filterHash.keySet())
		{
			// Create a new evFilterConfig with one attribute in the list of attributes: attrId = key
			BtextSearchConfig evfc = new BtextSearchConfig();
			evfc.setTextSearchConfigId(agid--);

			evfc.setBmasterRepository(repository.getMasterRepository());
			evfc.setAndOrInd(new Long(1));

			BtextSearchConfigAttr evAttr = new BtextSearchConfigAttr();
			HashSet<BtextSearchConfigAttr> evFilterSet = new HashSet<BtextSearchConfigAttr>();

			BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(attrId);
			if (formatAttr == null)
			{
				throw new ObjNotFoundException("Attribute", attrId, "search parameter filter hash");
			}

			// Now create an entry in the evAttr for this attribute and corresponding value(s) - note that the multi-values
			// for an attribute need to be "or-ed"
			List<String> valueList = filterHash.get(attrId);
			// Every value becomes its own attribute entry with search type 10, under an and/or
			// indicator of 1. A null value list for a key throws NullPointerException.
			for (String v: valueList)
			{
				// Create a new evAttr for this attribute with initial values, no searchTypeHash or facetedSearchHash
				evAttr = new BtextSearchConfigAttr();
				evAttr.setBformatAttr(formatAttr);
				evAttr.setItemStateColumn(null);
				evAttr.setSearchTypeCode(10L);
				evAttr.setDefaultValue(v);
				evAttr.setTextSearchConfigAttrId(agid--);
				evAttr.setBtextSearchConfig(evfc);
				evFilterSet.add(evAttr);
			}
			evfc.setBtextSearchConfigAttrs(evFilterSet);

			evFilterConfigList.add(evfc);
		}

		if (evFilterConfigList == null || evFilterConfigList.size() <= 0)
		{
			return textSearchConfigList;
		}
		for (BtextSearchConfig evfc: evFilterConfigList)
		{
			if (evfc.getBtextSearchConfigAttrs() != null)
			{
				Set<BtextSearchConfigAttr> newSearchAttrSet = new HashSet<BtextSearchConfigAttr>();
				// These ids restart at -1 for every config.
				int newId = -1;
				Iterator<BtextSearchConfigAttr> iter = evfc.getBtextSearchConfigAttrs().iterator();
				while (iter.hasNext())
				{
					BtextSearchConfigAttr textSearchConfigAttr = iter.next();

					// A repeatable attribute's value is replaced by four variants, so it matches
					// wherever the value sits in the stored list. With separator ";" and value
					// "red" these are "red" (10), "red;" (25), ";red;" (16) and ";red" (26).
					// Non-repeatable entries are kept as they are.
					if (textSearchConfigAttr.getBformatAttr().getRepeatableInd() != null && textSearchConfigAttr.getBformatAttr().getRepeatableInd().intValue() == 1)
					{
						// the value itself
						BtextSearchConfigAttr newSearchConfigAttr  = new BtextSearchConfigAttr();
						newSearchConfigAttr.setBformatAttr(textSearchConfigAttr.getBformatAttr());
						newSearchConfigAttr.setTextSearchConfigAttrId(new Long(newId--));
						newSearchConfigAttr.setDefaultValue(textSearchConfigAttr.getDefaultValue());
						newSearchConfigAttr.setSearchTypeCode(new Long(10L));
						newSearchAttrSet.add(newSearchConfigAttr);

						// value followed by the separator
						newSearchConfigAttr  = new BtextSearchConfigAttr();
						newSearchConfigAttr.setBformatAttr(textSearchConfigAttr.getBformatAttr());
						newSearchConfigAttr.setTextSearchConfigAttrId(new Long(newId--));
						newSearchConfigAttr.setDefaultValue(textSearchConfigAttr.getDefaultValue() + textSearchConfigAttr.getBformatAttr().getRepeatSeparator());
						newSearchConfigAttr.setSearchTypeCode(new Long(25L));
						newSearchAttrSet.add(newSearchConfigAttr);

						// value enclosed in separators
						newSearchConfigAttr  = new BtextSearchConfigAttr();
						newSearchConfigAttr.setBformatAttr(textSearchConfigAttr.getBformatAttr());
						newSearchConfigAttr.setTextSearchConfigAttrId(new Long(newId--));
						newSearchConfigAttr.setDefaultValue(textSearchConfigAttr.getBformatAttr().getRepeatSeparator() + textSearchConfigAttr.getDefaultValue() + textSearchConfigAttr.getBformatAttr().getRepeatSeparator());
						newSearchConfigAttr.setSearchTypeCode(new Long(16L));
						newSearchAttrSet.add(newSearchConfigAttr);

						// separator followed by the value
						newSearchConfigAttr  = new BtextSearchConfigAttr();
						newSearchConfigAttr.setBformatAttr(textSearchConfigAttr.getBformatAttr());
						newSearchConfigAttr.setTextSearchConfigAttrId(new Long(newId--));
						newSearchConfigAttr.setDefaultValue(textSearchConfigAttr.getBformatAttr().getRepeatSeparator() + textSearchConfigAttr.getDefaultValue());
						newSearchConfigAttr.setSearchTypeCode(new Long(26L));
						newSearchAttrSet.add(newSearchConfigAttr);


					} else
					{
						newSearchAttrSet.add(textSearchConfigAttr);
					}
				}
				evfc.setBtextSearchConfigAttrs(newSearchAttrSet);
			} 
			textSearchConfigList.add(evfc);
		}
		return textSearchConfigList;
	}

	/**
	 * getSearchConfigForHierarchy
	 *
	 * Builds the search config for the items at a hierarchy node.
	 */
	private CustomTextSearchSortObject getSearchConfigForHierarchy(Long codeSetId, String nodeValue, int nodeSearchCode, Long hierCatalogInd, MasterRepositoryObject repository, BuserPreference userPref, Bsession bs) throws Exception
	{
		// A missing or zero code set id, or a blank node value, means there is no hierarchy
		// search, so null is returned.
		if (codeSetId == null || codeSetId.longValue() == 0 || nodeValue == null || nodeValue.trim().length() == 0)
		{
			return null;
		}
		BcodeSetLevel codeLevelObj = null;
		HashMap<String, String> levelNumToFillerMap = new HashMap<String, String>();
		Long levelNum = null;

		BcodeSet codeSetObj = pf_.getCodeSet(codeSetId, bs, false, false);

		// 0 means the default code 10. Only 10, 25 and 20 are accepted.
		if (nodeSearchCode == 0)
		{
			nodeSearchCode = 10;
		}
		else
		{
			if (nodeSearchCode != 10 && nodeSearchCode != 25 && nodeSearchCode != 20)
			{
				throw new InvalidParamException("Invalid nodeSearchCode value " + nodeSearchCode);
			}
		}

		// If the node value is scoped by a filler, we need to cut off the fillers and depend on scoped search
		String searchDetailCode = nodeValue;
		
		if (nodeSearchCode == 25)
		{
			if (codeSetObj.getPathCode() != null && codeSetObj.getPathCode().intValue() == 1)
			{
				Iterator<BcodeSetLevel> codeSetLevelIter = codeSetObj.getBcodeSetLevels().iterator();
				while (codeSetLevelIter.hasNext())
				{
					codeLevelObj = codeSetLevelIter.next();
					levelNum = codeLevelObj.getLevelNum();
					// Levels without a level number get no filler entry.
					if (levelNum == null)
					{
						continue;
					}
					levelNumToFillerMap.put(levelNum.toString(), codeLevelObj.getFillerValue());

				}
				// do not go over the root level - just cut the right fillers
				String fillerValue = "";
				int index = 0;
				// The search starts at level 2, so the root level is never cut. The first level
				// whose "." + filler occurs in the node value cuts the code just before it. For
				// example, with level 2 filler "00", "A.00.00" becomes "A".
				for (int i = 2; i <= codeSetObj.getBcodeSetLevels().size(); i++)
				{
					fillerValue = "." + levelNumToFillerMap.get(String.valueOf(i));
					index = nodeValue.indexOf(fillerValue);
					if (index != -1)
					{
						searchDetailCode = searchDetailCode.substring(0, index);
						break;
					}
				}
			}
		} 
		else if (nodeSearchCode == 20)
		{
			// For code 20 the detail code becomes a quoted, comma separated list of the node's
			// parents plus the node itself, ready for an SQL IN list.
			String parentString = getHierarchyParentDetailCodeListString(codeSetObj.getCodeSetId(), searchDetailCode, true, true, bs);
			searchDetailCode = parentString;
		}

		// Any hierarchy catalog indicator other than 1, including null, is passed as 0.
		CustomTextSearchSortObject ctsso = getSearchConfigForItemsAtNodeList(repository, hierCatalogInd != null && hierCatalogInd.intValue() == 1 ? 1 : 0, codeSetObj.getName(), searchDetailCode, nodeSearchCode, userPref, bs);
		return ctsso;
	}

	/**
	 * getHierarchyParentDetailCodeListString
	 *
	 *  @return
	 *    Returns a comma separated list of the parent codes. Each code appears either as is or, for SQL, escaped within single quotes.
	 */
	private String getHierarchyParentDetailCodeListString(Long codeSetId, String curCode, boolean includeCurCode, boolean isForSQLOpINFlag, Bsession bs)
	{
		StringBuffer parentDetailCodeListBuf = new StringBuffer();
		BcodeSetDetail curCodeObj = null;
		OrderedHashMap<String, BcodeSetDetail> curCodeSetDetailMap = null;
		ArrayList<BcodeSetDetail> parentDetailCodeList = new ArrayList<BcodeSetDetail>();

		try
		{
			curCodeSetDetailMap = pf_.getCodeSetDetailMap(codeSetId, false, bs);

			curCodeObj = curCodeSetDetailMap.get(curCode);
			if (curCodeObj != null)
			{
				// If the current code is not in the code set, no parents are listed. Only the
				// current code can then appear.
				parentDetailCodeList = getHierarchyParentDetailCodeList(codeSetId, curCodeObj.getParentCode(), curCodeSetDetailMap);
				String code = "";	
				if (parentDetailCodeList != null && parentDetailCodeList.size() > 0)
				{
					for (int i=0; i<parentDetailCodeList.size();i++)
					{
						curCodeObj = parentDetailCodeList.get(i);
						code = curCodeObj.getCode();
						
						if(i != 0)
						{
							parentDetailCodeListBuf.append(",");
						}

						// In SQL mode each code is escaped and quoted. For example, parents "A"
						// and "A.1" with current code "A.1.2" give "'A','A.1','A.1.2'".
						if(isForSQLOpINFlag)
						{
							parentDetailCodeListBuf.append("'");
							parentDetailCodeListBuf.append(getEscapedStringForSqlValue(code));
							parentDetailCodeListBuf.append("'");
						}
						else
						{
							parentDetailCodeListBuf.append(code);
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		if(includeCurCode)
		//then add the current node code
		{
			// The comma before the current code is added only when at least one parent was listed,
			// which keeps the list free of a leading comma.
			if(parentDetailCodeList != null && parentDetailCodeList.size()>0)
			{
				parentDetailCodeListBuf.append(",");
			}
			if (isForSQLOpINFlag)
			{
				parentDetailCodeListBuf.append("'");
				parentDetailCodeListBuf.append(getEscapedStringForSqlValue(curCode));
				parentDetailCodeListBuf.append("'");
			}
			else
			{
				parentDetailCodeListBuf.append(curCode);
			}
		}
		return parentDetailCodeListBuf.toString();
	}
}
