package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.ICDNodeJoinCol;
import com.mitevan.epim.shared.catalog.util.ICDNodeObj;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.XMLUtils;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

public class CatalogSyncInEngine 
{	
	
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
	

	private static FmtAttrManager	fmtAttrManager	=	FmtAttrManager.getInstance();

	/**
	 * CLEAR_TEXT must stay declared before ALT_CLEAR_TEXT. Static fields initialise in textual
	 * order, and constructAltClearText reads CLEAR_TEXT directly, so it has to be set first.
	 */
	protected static String CLEAR_TEXT = env.getConfig("import.clear.text.string", "{clear}");

	// alternative clear text: the configured clear text with {} and [] swapped
	protected static String ALT_CLEAR_TEXT = constructAltClearText(CLEAR_TEXT);
	protected static RepositoryItemFacade repositoryItemFacade	= RepositoryItemFacade.getNewInstance();
	

	protected HashMap<Long, String> priKeyNames = new HashMap<Long, String>();
	protected HashMap<String, Long> syncOptionInds = new HashMap<String, Long>();
	



	/**
	 * Writes into itemMap itself and returns the same object. Every written attribute is also
	 * added to changedElements.
	 */
	private static HashMap<String, CustomFormatAttrValue> updateItemAttrValues(
			HashMap<String, CustomFormatAttrValue> itemMap, 
			HashMap<String, String> nonPriKeyValues, HashMap<String, Long> syncOptionInds,
			ArrayList<String> mediaAttrList, MasterDetailObject mdo,
			int keepValuesInd, HashMap<String, String> clearValues, HashMap<String, String> changedElements, ImportOptionsObj importOptions, Connection conn, Bsession userSession, HashMap<Long, AttrSecurityObject> attrSecurityMap, HashMap<String, Long> userGroupNameToIdMap, String taxAttrVal, OrderedHashMap<String, BcodeSetDetail> ownerFmtAttrCodeSetMap, HashMap<String, String> joinColFnames) throws Exception 
	{
		HashMap<String, CustomFormatAttrValue> returnMap = itemMap;
		boolean addValue = true;

		Iterator<String> iter = nonPriKeyValues.keySet().iterator();

		while (iter.hasNext()) 
		{
			String nonPriKeyName = (String)iter.next();

		
			addValue = true;

			// PLT_ITEM_ID is never written, whatever its case.
			if (!nonPriKeyName.equalsIgnoreCase("PLT_ITEM_ID")) 
			{
				String nonPriKeyValue = (String)nonPriKeyValues.get(nonPriKeyName);
				Long syncOptionInd = (Long)syncOptionInds.get(nonPriKeyName);

				logger.log(Level.INFO, " 5560 updateItemAttrValues - nonPriKeyName: " + nonPriKeyName +", nonPriKeyValue: "+ nonPriKeyValue +", syncOptionInd: "+ syncOptionInd);
				// A null sync option means the attribute is processed normally; 2 means merge.
				if (null != syncOptionInd && syncOptionInd <= 0 ) 
				{
					// a non-positive sync option leaves the attribute out of the map
					continue;
				}

				// The media conversion runs before the merge, so mergeRepeatableField sees the
				// converted value.
				if (isMediaAttr(nonPriKeyName, mediaAttrList)) 
				{
					nonPriKeyValue = convertMediaValue(nonPriKeyValue);
				}
				if (syncOptionInd != null && syncOptionInd.intValue() == 2) 
				{ 
					// Merge repeatable field with existing value ...
					nonPriKeyValue = mergeRepeatableField(nonPriKeyName, nonPriKeyValue, itemMap, mdo);
				}

				// if keepValuesInd = 1, empty values are only cleared when listed in clearValues;
				// other fields are only added/changed if they have a value
				if (nonPriKeyValue != null && !nonPriKeyValue.equals("") || keepValuesInd != 1) 
				{
					// Reached when the value is non-empty or keepValuesInd is not 1, because &&
					// binds tighter than || in the test above. The clear text takes precedence
					// over the null sequence check.
					if (nonPriKeyValue != null && isClearText(nonPriKeyValue)) 
					{
						// clear text string alone in a cell
						nonPriKeyValue = "";
					}
					else
					{
						// In case we had a NULL indicator value, handle it
						if( DataAccessHelper.isNullSequence(nonPriKeyName, nonPriKeyValue) )
						{
							// do not include attribute value in map
							addValue = false;
						}
					}
				}
				else 
				{
					// empty value: clear it only if the field is in the clear value list
					String clearValue = (String)clearValues.get(nonPriKeyName);
					// Only the presence of a non-null entry in clearValues matters, not its
					// content.
					if (clearValue == null)
					{
						addValue = false;  // do not include attribute value in map
					}
					else
					{
						nonPriKeyValue = "";
					}
				}

				// The order of these checks matters. valueIsDifferent treats everything as changed
				// once changedElements is non-empty, and the put into changedElements below feeds
				// that. Values dropped by addValue or permission never reach the change check.
				if (addValue && havePermission(userSession, attrSecurityMap, nonPriKeyName, userGroupNameToIdMap, taxAttrVal, ownerFmtAttrCodeSetMap, joinColFnames) && valueIsDifferent(nonPriKeyValue, nonPriKeyName, itemMap, importOptions, changedElements)) 
				{
					CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(nonPriKeyName, nonPriKeyValue);
					returnMap.put(nonPriKeyName, formatAttrValue);
					changedElements.put(nonPriKeyName, nonPriKeyValue);
				}
			}
		}
		return returnMap;
	}
	
	
	
	/**
	 * Allowed by default. The owner-write flag is checked before canWrite. With a non-empty
	 * security map, an attribute missing from it is denied, while an empty or null map allows
	 * everything.
	 */
	private static boolean havePermission ( Bsession userSession, HashMap<Long, AttrSecurityObject> attrSecurityMap, String fName, HashMap<String, Long> userGroupNameToIdMap, String taxAttrVal, OrderedHashMap<String, BcodeSetDetail> ownerFmtAttrCodeSetMap, HashMap<String, String> joinColFnames)  throws Exception
	{
		boolean retVal = true;

		
		// system user skips permission checking
		if ( ! DataAccessHelper.isSystemUser( userSession.getBuser() ))
		{
			// join attributes are always writable
			if ( joinColFnames!=null  &&  joinColFnames.containsKey( fName) )
			{
				retVal = true;
			}
			else if ( null != attrSecurityMap  &&  attrSecurityMap.size() > 0 )
			{
				// The security map is keyed by format attribute id, not by field name.
				Long formatAttrId = EPIMUtility.getFormatAttrIdFromFName( fName );
				
				
				AttrSecurityObject attrSecurityObj = attrSecurityMap.get(formatAttrId);
	
				// owner-write attributes are writable only if the user matches the item's tax owner
				if ( attrSecurityObj!= null &&  attrSecurityObj.getCanOwnerWrite() )
				{
					// The reassignment is local, so a caller's empty map stays empty and the
					// lookup repeats on each call. The map must not be null.
					if ( userGroupNameToIdMap.size() ==0 )
						userGroupNameToIdMap = getUserGroupNameToIdMap( userSession );
					
					boolean isOwner = repositoryItemFacade.isCurItemTaxOwnerMatchUserId( taxAttrVal, ownerFmtAttrCodeSetMap, userGroupNameToIdMap, userSession  );
					if ( ! isOwner )
						retVal = false;  //  skip writing to the db for this attr
				}
				else if ( attrSecurityObj!= null &&  ! attrSecurityObj.getCanWrite() ) 
				{
					retVal = false;  //  skip writing to the db for this attr	
				}
				else if (  attrSecurityMap != null && attrSecurityObj == null )  
				{
					retVal = false;  //  skip writing to the db for this attr	
				}
			}
		}
		return retVal;
	}

	/**
	 * Reads CLEAR_TEXT rather than its argument. Every brace is swapped, not just the outer ones:
	 * "{clear}" gives "[clear]" and "[clear]" gives "{clear}". A text starting with neither
	 * bracket comes back unchanged, so both clear texts are then equal.
	 */
	private static String constructAltClearText(String value)
	{
		// swap curly braces for square brackets, or square brackets for curly braces
		String altClearText = CLEAR_TEXT;
		if ( altClearText.startsWith("{") )
		{
			altClearText = altClearText.replaceAll("\\{", "\\[");
			altClearText = altClearText.replaceAll("\\}", "\\]");
		}
		else if ( altClearText.startsWith("[") )
		{
			altClearText = altClearText.replaceAll("\\[", "\\{");
			altClearText = altClearText.replaceAll("\\]", "\\}");
		}
		return altClearText;
	}
	
	
	private static boolean isClearText(String value) 
	{
		boolean retValue = false;
		// Only a whole-cell match counts, ignoring case: "{CLEAR}" and "[Clear]" match, but "
		// {clear}" or "x{clear}" do not. The value must not be null.
		if (value.equalsIgnoreCase(CLEAR_TEXT) ||
			value.equalsIgnoreCase(ALT_CLEAR_TEXT) ) 
			{
				retValue = true;
			}
		return retValue;
	}

	private static boolean isEmpty(String value) 
	{
		boolean retValue = false;
		if (null == value || value.trim().length() == 0) 
		{
			retValue = true;
		}
		return retValue;
	}
	private static boolean valueIsDifferent(String nonPriKeyValue, String nonPriKeyName, HashMap<String, CustomFormatAttrValue> itemMap, ImportOptionsObj importOptions, HashMap<String, String> changedElements) throws Exception 
	{
		boolean retValue = false;

		if (!importOptions.getCheckForChangedDataBeforeUpdate()) 
		{
			// no change check requested, always set value
			retValue = true;
		}
		else if (changedElements.size() > 0) 
		{ // If changed value details already set, ok to change
			retValue = true;
		}
		else 
		{
			String faValue = "";

			// determine existing value for this format attribute (on item)
			CustomFormatAttrValue formatAttrValue = (CustomFormatAttrValue) itemMap.get(nonPriKeyName);

			// Only the incoming value is XML-escaped before the comparison; the stored value is
			// compared as stored. Whitespace-only values count as empty on both sides.
			if (formatAttrValue == null) 
			{
				// Item doesn't currently have a value for this attribute.
				if (isEmpty(nonPriKeyValue))
				{
					// no new value and none present on item, so no change
					retValue = false;
				}
				else
				{
					// Attribute has new value
					retValue = true;
				}
			}
			else 
			{
				// Item has value for attribute. see if it's the same as new value
				faValue = formatAttrValue.getValue();

				// BEFORE we look, replace any embedded XML special chars in the value
				nonPriKeyValue = XMLUtils.substituteXmlSpecialChars(nonPriKeyValue);
			
				// values are compared trimmed
				if (isEmpty(faValue) && isEmpty(nonPriKeyValue))
				{
					// neither value present, no change
					retValue = false;
				}
				else if (isEmpty(faValue) && !isEmpty(nonPriKeyValue))
				{
					// no existing value, but a new value: changed
					retValue = true;
				}
				else if (!isEmpty(faValue) && isEmpty(nonPriKeyValue))
				{
					// existing value, but no new value: changed
					retValue = true;
				}
				else if (! faValue.trim().equals(nonPriKeyValue.trim()) )
				{
					// different values: changed
					retValue = true;
				}
			}
		}
		return retValue;
	}
	
	/**
	 * Unlike the other overload, this one has no clear value list, permission check or change
	 * check. An empty value with keepValuesInd 1 is always skipped.
	 */
	private static HashMap<String, CustomFormatAttrValue> updateItemAttrValues(
			HashMap<String, CustomFormatAttrValue> itemMap, 
			HashMap<String, String> nonPriKeyValues,
			ArrayList<String> nonExtPriKeyNames, String extAttrColName, 
			HashMap<String, Long> syncOptionInds,
			ArrayList<String> mediaAttrList, MasterDetailObject mdo,
			int keepValuesInd, Connection conn) throws Exception 

	{
		HashMap<String, CustomFormatAttrValue> returnMap = itemMap;
		boolean addValue = true;

		Iterator<String> iter = nonPriKeyValues.keySet().iterator();
		while (iter.hasNext()) {
			String nonPriKeyName = (String)iter.next();

			// selects for non-priKey and extAttr only
			if (nonExtPriKeyNames.contains(nonPriKeyName)	||
				nonPriKeyName.equals(extAttrColName))
			{
				addValue = true;

				if (!nonPriKeyName.equalsIgnoreCase("PLT_ITEM_ID")) 
				{
					String nonPriKeyValue = (String)nonPriKeyValues.get(nonPriKeyName);		

					// The extension suffix is removed before the sync option lookup, so options
					// must be keyed by the truncated name.
					nonPriKeyName = truncateExtAttrExtension( nonPriKeyName);

					Long syncOptionInd = (Long)syncOptionInds.get(nonPriKeyName);
					if (syncOptionInd != null && syncOptionInd <= 0) 
					{ 
						continue;
					}

					if (isMediaAttr(nonPriKeyName, mediaAttrList)) 
					{
						nonPriKeyValue = convertMediaValue(nonPriKeyValue);
					}
					if (syncOptionInd != null && syncOptionInd.intValue() == 2) 
					{ // Merge repeatable field with existing value ...
						nonPriKeyValue = mergeRepeatableField(nonPriKeyName, nonPriKeyValue, itemMap, mdo);
					}

					// if keepValuesInd = 1, fields are only added/changed if they have a value
					if (nonPriKeyValue != null && !nonPriKeyValue.equals("") || keepValuesInd != 1) 
					{
						if (nonPriKeyValue != null && isClearText(nonPriKeyValue)) 
						{
							// clear text string alone in a cell
							nonPriKeyValue = "";
						}
						else
						{
							// In case we had a NULL indicator value, handle it
							if( DataAccessHelper.isNullSequence(nonPriKeyName, nonPriKeyValue) )
							{
								// do not include attribute value in map
								addValue = false;
							}
						}
					}
					else 
					{
						addValue = false;  // do not include attribute value in map
					}

					if (addValue) 
					{
						// make sure column names inserted into collection are transformed to format attribute names.
						CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(composeBasicFmtAttrSysName(nonPriKeyName), nonPriKeyValue);
						// Different extension columns of one attribute collapse onto the same key,
						// and the one iterated last wins.
						returnMap.put(composeBasicFmtAttrSysName(nonPriKeyName), formatAttrValue);
					}
				}
			}
		}
		return returnMap;
	}

	/**
	 * Takes an extension attr name such as F_21_EXT_ATTR18 
	 * @param name
	 * @return F_21
	 * @throws Exception
	 */
	private static String composeBasicFmtAttrSysName(String name) throws Exception 
	{
		// "F_21_EXT_ATTR18" becomes "21_EXT_ATTR18", the underscore is at 2, and the result is
		// "F_21". "F_21" has no further underscore and is returned unchanged. The first two
		// characters are not checked, and a name shorter than two characters throws.
		String returnVal = name;

		String tmp = name.substring(2);
		int underscorePos = tmp.indexOf("_");

		if (underscorePos > 0) 
		{
			returnVal = "F_" + tmp.substring(0, underscorePos);
		}
		return returnVal;
	}

	/**
	 * Sets the primary key values on the item, using default values and job overrides.
	 * 
	 * @param itemMap
	 * @param priKeyNames
	 * @param priKeyValues
	 * @return
	 * @throws Exception
	 */
	private static HashMap<String, CustomFormatAttrValue> setPriKeyValues(HashMap<String, CustomFormatAttrValue> itemMap, HashMap<Long, String> priKeyNames, HashMap<String, String> priKeyValues, HashMap<String, String> attrDefaultMap, HashMap<String, String> attrDefaultOverrideMap) throws Exception 
	{
		HashMap<String, CustomFormatAttrValue> returnMap = itemMap;

		Iterator<Long> iter = priKeyNames.keySet().iterator();
		while (iter.hasNext()) {
			Long priKeyNum = (Long)iter.next();
			String priKeyName = (String)priKeyNames.get(priKeyNum);
			String priKeyValue = (String)priKeyValues.get(priKeyName);
			if (priKeyValue == null) 
			{  
				priKeyValue = getAttrDefaultValue(priKeyName, attrDefaultMap);
			}
			// check to see if the job has an override on this value.
			if (attrDefaultOverrideMap.containsKey(priKeyName)) 
			{
				// A job override replaces even a value supplied in priKeyValues, and the default
				// is consulted only when none was supplied.
				priKeyValue = (String)attrDefaultOverrideMap.get(priKeyName);
			}
			CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(priKeyName, priKeyValue);

			returnMap.put(priKeyName, formatAttrValue);
		}
		return returnMap;
	}

	/**
	 * Reads the primary key values from the result set; the column names may be
	 * mapped to PLT column names of a view.
	 * 
	 * @param priKeyNames
	 * @param priKeyValues
	 * @param rs
	 * @param autoGenColName
	 * @param jobId
	 * @param attrDefaultOverrideMap
	 * @return
	 * @throws Exception
	 */
	private static HashMap<String, String> setPriKeyValues(
			HashMap<Long, String> priKeyNames, HashMap<String, String> priKeyValues, 
			ResultSet rs, 
			String autoGenColName, 
			Long jobId,long pltId,
			Connection conn, ArrayList<ParentValueInfo> parentPviList, HashMap<String, 
			String> attrDefaultOverrideMap, BimportConfigDetail icd, ImportOptionsObj importOpts ) throws Exception 
	{
		HashMap<String, String> returnMap = priKeyValues;
		ParentValueInfo pvi = null;
		Iterator<Long> priKeyIter = priKeyNames.keySet().iterator();
		while (priKeyIter.hasNext())
		{
			Long colNum = (Long)priKeyIter.next();
			String colName = (String)priKeyNames.get(colNum); // may be for example PLT_F_1234
			String colNameForRS = colName;
			
			
			// with a PLT view, look up the mapped PLT column name
			if ( importOpts.getViewPltTableName() != null && importOpts.getViewPltTableName().length() > 0  )
			{
					colNameForRS = (String) importOpts.getFNameToPltColNameMap().get( colName  );
			}
			String langCol = colName;
			
			// Any exception in this block, including from handleValueAlterations, goes to the
			// catch below.
			try
			{
				
		
	
				String value = rs.getString(colNameForRS);
	
				logger.log(Level.INFO, colName + "[" + value + "]");
	
				// Order: alterations first, then the job override, then the default, and the
				// default only if the value is still null or empty.
				value = handleValueAlterations( value, colName, autoGenColName, jobId, pltId, parentPviList, conn );
	
				if (attrDefaultOverrideMap != null && attrDefaultOverrideMap.containsKey(colName)) 
				{
					value = (String)attrDefaultOverrideMap.get(colName);
				}
	
	
				if ( value == null || value.length()==0)
				{
					value = findDefaultValue( SyncInJobSetting.getInstance().getAttrDefaultMap( jobId ), colName);
				}
				
				logger.log(Level.INFO, " after handleValueAlterations: " + colName + "[" + value + "]");
	
				
				boolean isDefaultLang = SyncInJobSetting.getInstance().getIsDefaultLanguage( jobId );
				if (isDefaultLang ) 
				{
					// Values are stored XML-escaped.
					returnMap.put( langCol, XMLUtils.substituteXmlSpecialChars(value) );
				} 
				else 
				{
					// non-default import language: use the language-specific column name
					langCol = handleMultiLanguage( colName, jobId  );
					returnMap.put( langCol, XMLUtils.substituteXmlSpecialChars(value));
					
					handleDefaultLangValue( jobId, returnMap, langCol, colName,XMLUtils.substituteXmlSpecialChars(value));
	
				}
			}
			catch  ( Exception e)
			{
				// With both parentPviList and icd set, the exception is swallowed even when no
				// parent value is found, and nothing is stored for the column.
				if ( parentPviList != null  &&  icd != null )
				{
					// take the value from the parent linked through the join column
						HashMap<Long, ICDNodeObj> icdOrderMap = SyncInJobSetting.getInstance().getIcdOrderMap(jobId);
	
						// thisNode must be found, or the catch itself throws.
						ICDNodeObj thisNode = findIcdInOrderMap( icd,  icdOrderMap);
						if (thisNode.getJoinColsMap() != null)
						{					
							Long thisJCparentLinkRelId = findParentLinkRelForChildJoinCol ( colName,  thisNode  );
							if ( thisJCparentLinkRelId != null )
							{
								boolean found = false;
								Iterator<ParentValueInfo> iter = parentPviList.iterator();
								while ( ! found && iter.hasNext( )  )
								{
									pvi = iter.next();				
									if    (  pvi.getLinkRelId().intValue() == thisJCparentLinkRelId.intValue() )
									{
										found = true;
										String parentFname = getParentFName ( pvi , colName);
										// The parent value is stored without XML escaping, under
										// langCol as it stood when the exception occurred.
										returnMap.put( langCol, (String)pvi.getLRParentValues().get( parentFname ) );
									}				
								}
							}		
						}				
						
				}
				else 
				{	
						// use the job's default value for the field, if one is defined
						String val = findDefaultValue( SyncInJobSetting.getInstance().getAttrDefaultMap( jobId ), colName);
						if ( val != null )
						{
							// The default is stored under the plain column name and unescaped;
							// without a default the original exception propagates.
							returnMap.put( colName, val );
						}
						else
							throw e;
				}
			}
		}
		return returnMap;
	}

	/**
	 * Appends the selected import language to the column name of a multi-language
	 * format attribute that has no code set.
	 */
	private static String handleMultiLanguage(  String colName, Long jobId  ) throws Exception 
	{
		String retValue = colName;
		String language = SyncInJobSetting.getInstance().getMultiLanguageSelection( jobId  );
		if ( language != null  &&  language.trim().length() > 0 )
		{
			// "F_1234" with selection "EN" gives "F_1234_EN". This applies only when the
			// multi-language indicator is 1 and there is no code set. The selection is appended
			// untrimmed.
			BformatAttr fa = fmtAttrManager.getFormatAttrObj( EPIMUtility.getFormatAttrIdFromFName(colName) );
			if ( fa != null  &&  fa.getMultiLangSupportInd() !=null  &&  fa.getMultiLangSupportInd().intValue() == 1)
			{
				if ( fa.getBcodeSet() == null  ||  fa.getBcodeSet().getCodeSetId() == null )
					retValue += "_" + language;
			}
		}
		return retValue;
	}
	

	/**
	 * Returns the parent field name that the join columns map to the given child field name.
	 * @param pvi
	 * @param colName
	 * @return
	 * @throws Exception
	 */
	private static String getParentFName ( ParentValueInfo pvi, String colName)  throws Exception
	{
		// Returns "" rather than null when no join column matches.
		String retValue = "";
		boolean found = false;
		if (  pvi != null  && colName != null    && pvi.getLRJoinColFnames() != null )
		{						
			Iterator<String> iter = pvi.getLRJoinColFnames().keySet().iterator();
			while (  ! found &&  iter.hasNext() )
			{
				String childFname = iter.next();
				String parentFname = (String) pvi.getLRJoinColFnames().get( childFname );
				
				if ( childFname.equals( colName ))
				{
					found = true;
					retValue = parentFname;
				}				
			}
		}
		return retValue;
	}
	
	
	/**
	 * Given colName (child field) find the corresponding parent link relationship and return its id.
	 */
	private static Long findParentLinkRelForChildJoinCol( String colName, ICDNodeObj thisNode ) throws Exception
	{
		// The first match wins across parent repositories in map iteration order. The match is
		// exact and case-sensitive.
		boolean found = false;
		Long retValue = null;
		
		if ( thisNode.getJoinColsMap() != null) 
		{
			Iterator<Long> iter = thisNode.getJoinColsMap().keySet().iterator();
				while ( ! found && iter.hasNext() )
				{
					Long parentRepoId = iter.next();
					ArrayList<ICDNodeJoinCol> jcList = (ArrayList<ICDNodeJoinCol>)thisNode.getJoinColsMap().get( parentRepoId  );
					if ( jcList != null )
					{
						Iterator<ICDNodeJoinCol> jcIter = jcList.iterator();
							while ( ! found && jcIter.hasNext() )
							{
								ICDNodeJoinCol jc = jcIter.next();
								if ( jc.getChildJoinColFname().equals( colName ) )
								{
									found = true;
									retValue = jc.getLinkRelId();
								}
							}
					}
				}
		}

		return retValue;
	}
	
	private static String findDefaultValue(HashMap<String, String> attrDefaultMap, String colName) throws Exception
	{
	
		String defaultValue = null;
		boolean defaultFound = false;
	
		if ( attrDefaultMap != null  && attrDefaultMap.size()>0 )
		{
			Iterator<String> it = attrDefaultMap.keySet().iterator();
			while ( it.hasNext() && ! defaultFound )
			{
				String fName = it.next();
				// The match ignores case; if keys differ only in case, iteration order decides
				// which one is used. Returns null when absent.
				if ( fName.equalsIgnoreCase( colName  ))
				{
					defaultValue = attrDefaultMap.get( fName );
					defaultFound = true;  // only the first match is used
				}
			}
		}
		return defaultValue;
	}

	
	private static boolean shouldLookUpParentValue(String colName, ArrayList<ParentValueInfo> parentPviList)	
	{
		boolean retVal = false;
		
		logger.log(Level.INFO, " enter " + colName);

		if ( parentPviList != null  && parentPviList.size() > 0 )
		{
			Iterator<ParentValueInfo> iter = parentPviList.iterator();		
			boolean done = false;
			while ( ! done && iter.hasNext() )
			{
				// The first parent info whose join columns contain colName decides, matching
				// exactly.
				ParentValueInfo pvi = iter.next();  // one for an existing parent link rel
			
				if ( pvi != null  &&  pvi.getLRJoinColFnames() != null )
				{
					Iterator<String> iter2 = pvi.getLRJoinColFnames().keySet().iterator();
					while ( iter2.hasNext() && ! done )
					{
						String childJoinFname = iter2.next();
		
						if (  childJoinFname.equals( colName  ))
						{
							// the column is a child join column, so its value comes from the parent
							done = true;	
							retVal = true;					}
					}
				}
			}
		}


		logger.log(Level.INFO, " exit " + colName);

		return retVal;
	}
	
	private static String lookUpParentValue(String colName, ArrayList<ParentValueInfo> parentPviList)
	{
		String retVal = null;
	
		logger.log(Level.INFO, " enter " + colName);
	
		if ( parentPviList != null )
		{
			Iterator<ParentValueInfo> iterP = parentPviList.iterator();		
			boolean done = false;
			while ( ! done && iterP.hasNext() )
			{
				ParentValueInfo pvi = iterP.next(); 
	
				if ( pvi.getLRJoinColFnames()  != null )
				{
					Iterator<String> iter = pvi.getLRJoinColFnames().keySet().iterator();
					while ( iter.hasNext() && ! done )
					{
						String childJoinFname = iter.next();
						String parentJoinFname = (String) pvi.getLRJoinColFnames().get( childJoinFname );
							
						if (  childJoinFname.equals( colName  )  )
						{
							// The search stops at the first match even if that parent has no
							// values, returning null.
							done = true;
										
							if ( pvi.getLRParentValues() != null )
							{
								retVal = (String) pvi.getLRParentValues().get( parentJoinFname );
							}								
						}
					}
				}
			}
		}
	
	
		logger.log(Level.INFO, " exit " + colName);
	
		return retVal;
	}
	
	/**
	 * Adjusts a value read for a column: a NULL auto sequence value becomes null, clear text
	 * becomes empty, and an empty child join column takes the value of its parent.
	 * 
	 * @param value
	 * @param colName
	 * @param autoSeqColName
	 * @param jobId
	 * @param pltId
	 * @param parentPviList
	 * @throws Exception 
	 */
	private static String handleValueAlterations(String value, String colName, String autoSeqColName, Long jobId, long pltId, 
			ArrayList<ParentValueInfo> parentPviList, Connection conn ) throws Exception 
	{
		String returnValue = value;

		// Any value starting with "NULL", such as "NULL" or "NULL_5", is nulled only for the auto
		// sequence column. This runs before the empty check so the parent lookup can fill it.
		if (returnValue != null && returnValue.startsWith("NULL") && colName.equals(autoSeqColName)) 
		{
			returnValue = null;
		}

		if ( returnValue == null  ||  returnValue.trim().length()==0 )  
		{
			if ( shouldLookUpParentValue( colName, parentPviList ) )
			{
				returnValue = lookUpParentValue( colName, parentPviList );
				if( returnValue == null  ||  returnValue.trim().length()==0 )
				{
					// disable temp table cleanup for this job
					SyncInJobSetting.getInstance().setCleanupTempTables(jobId, false);
					logger.log(Level.SEVERE, "PARENT ID not found - pltId: " + pltId );

				}
				logger.log(Level.FINE, pltId + "  PLT; parentPriKeyValueMap: " + colName + " returnVal: " + returnValue );
			    
			}
		}
		else if ( returnValue != null && isClearText( returnValue ) )
		{
			// clear text string alone in a cell
			returnValue = "";
		}	
		
		return returnValue;
	}
	
}
