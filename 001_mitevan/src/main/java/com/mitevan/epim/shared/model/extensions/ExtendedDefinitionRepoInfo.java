/*
 * Reads the server properties of type ExtendedDefinitionRepoProperties and sorts them into maps:
 * property key to configured format attribute name, property key to stored property object, and
 * column keys. It then resolves the named master repository and matches those configured names to
 * its format attribute objects. Constructing with a session, or calling
 * initExtendedDefinitionRepoInfo, runs the load. loadExtendedDefinitionObjs runs at the end of a
 * load whenever a repository name property was seen. saveExtendedDefinitionInfo writes a new set
 * of properties, deletes previously loaded ones that were not resubmitted, and reloads from what
 * it wrote. The getters hand out the live maps, so callers share this object's state.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ExtendedDefinitionRepoInfo {
	
	private EPIMLogger logger =  EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	
	//	Property Keys
	public static String EXTENDED_DEF_REPO_NAME = "extDefRepoName";
	public static String EXTENDED_DEF_FMT_ATTR_TAXONOMY_NAME = "extDefFmtAttrTaxonomyName";
	public static String EXTENDED_DEF_FMT_ATTR_TAXONAMY_NODE = "extDefFmtAttrTaxonomyNode";
	public static String EXTENDED_DEF_FMT_ATTR_ATTRIBUTE_NAME = "extDefFmtAttrAttributeName";
	public static String EXTENDED_DEF_FMT_ATTR_SEQ_NUM = "extDefFmtAttrSeqNum";
	public static String EXTENDED_DEF_FMT_ATTR_ATTRIBUTE_TYPE = "extDefFmtAttrAttributeType";
	public static String EXTENDED_DEF_FMT_ATTR_ATTRIBUTE_CODE_SET = "extDefFmtAttrAttributeCodeSet";
	public static String EXTENDED_DEF_FMT_ATTR_ATTRIBUTE_LIMIT_VALUES = "extDefFmtAttrAttributeLimitValues";
	public static String EXTENDED_DEF_FMT_ATTR_ATTRIBUTE_REQUIRED = "extDefFmtAttrAttributeRequired";
	public static String EXTENDED_DEF_FMT_ATTR_UNITS_CODE_SET = "extDefFmtAttrUnitsCodeSet";
	public static String EXTENDED_DEF_FMT_ATTR_UNITS_LIMIT_VALUES = "extDefFmtAttrUnitsLimitValues";
	public static String EXTENDED_DEF_FMT_ATTR_IS_REPEATABLE = "extDefFmtAttrIsRepeatable";
	public static String EXTENDED_DEF_FMT_ATTR_REPEAT_SEPARATOR = "extDefFmtAttrRepeatSeparator";
	public static String EXTENDED_DEF_FMT_ATTR_DATA_REQUIRED = "extDefFmtAttrDataRequired";
	public static String EXTENDED_DEF_FMT_ATTR_DATA_SIZE = "extDefFmtAttrDataSize";
	public static String EXTENDED_DEF_FMT_ATTR_LEVEL = "extDefFmtAttrLevel";
	public static String EXTENDED_DEF_FMT_ATTR_GROUP = "extDefFmtAttrGroup";
	public static String EXTENDED_DEF_FMT_ATTR_GROUP_SORT = "extDefFmtAttrGroupSort";
	
	//	For recording the columns in which values come from
	public static String EXTENDED_DEF_FMT_ATTR_PREFIX = "extDefFmtAttr_";
	/**
	 * A property whose key starts with this prefix records a column, and the rest of its key is
	 * parsed as a number. For example, colName_3 with value v also puts extDefFmtAttr_3 mapped to
	 * v into the key-to-value map.
	 */
	public static String COL_NAME_PREFIX = "colName_";
	
	/**
	 * Every key in this list is seeded with an empty value at the start of each load. As a result,
	 * getters such as getTaxonomyFmtAttrName return an empty string rather than null when no
	 * property sets that key.
	 */
	public static String[] EXTENDED_DEF_FMT_ATTR_KEY_LIST = 
		{EXTENDED_DEF_FMT_ATTR_TAXONOMY_NAME, EXTENDED_DEF_FMT_ATTR_TAXONAMY_NODE, EXTENDED_DEF_FMT_ATTR_ATTRIBUTE_NAME,
			EXTENDED_DEF_FMT_ATTR_SEQ_NUM, EXTENDED_DEF_FMT_ATTR_ATTRIBUTE_TYPE, EXTENDED_DEF_FMT_ATTR_ATTRIBUTE_CODE_SET,
			EXTENDED_DEF_FMT_ATTR_ATTRIBUTE_LIMIT_VALUES, EXTENDED_DEF_FMT_ATTR_ATTRIBUTE_REQUIRED, EXTENDED_DEF_FMT_ATTR_UNITS_CODE_SET,
			EXTENDED_DEF_FMT_ATTR_UNITS_LIMIT_VALUES, EXTENDED_DEF_FMT_ATTR_IS_REPEATABLE, EXTENDED_DEF_FMT_ATTR_REPEAT_SEPARATOR,
			EXTENDED_DEF_FMT_ATTR_GROUP, EXTENDED_DEF_FMT_ATTR_GROUP_SORT, EXTENDED_DEF_FMT_ATTR_DATA_REQUIRED, 
			EXTENDED_DEF_FMT_ATTR_DATA_SIZE, EXTENDED_DEF_FMT_ATTR_LEVEL};
	
	/**
	 * Kept from the last init call and passed to every facade call; the no-argument constructor
	 * leaves it null until initExtendedDefinitionRepoInfo runs.
	 */
	private Bsession curSession = null;

	//	Key: property key
	private HashMap<String, String> extDefRepoInfoKeyToValMap = new HashMap<String, String>();
	
	//	Key: property key, Val: property object
	private HashMap<String, BserverProperty> extDefRepoInfoKeyToPropertyObjMap = new HashMap<String, BserverProperty>();

	/**
	 * Key: colName_ property key, Val: that property's value; the first load pass stores the key
	 * itself as a placeholder and the second pass overwrites it with the real value.
	 */
	private HashMap<String, String> colKeyToValMap = new HashMap<String, String>(); 
	
	/**
	 * Kept apart from the other maps; whether it is null decides whether repository objects are
	 * loaded and whether getRepoName and getRepoObj return null.
	 */
	private BserverProperty extRepoNamePropObj = null;
	
	/**
	 * Set by loadExtendedDefinitionObjs; stays null when the name is missing, one character or
	 * shorter, or not found.
	 */
	private MasterRepositoryObject extMasterRepoObj = null;
	
	//	Key: property key, Val: Format Attribute Object
	private HashMap<String, BformatAttr> extDefRepoInfoKeyToFmtAttrObjMap = new HashMap<String, BformatAttr>();
	
	//	Format attribute name to FmtAttr object map
	private HashMap<String, BformatAttr> extDefRepoFmtAttrNameToFmtAttrObjMap = new HashMap<String, BformatAttr>();

	/**
	 * Highest numeric suffix among the colName_ keys of the last load, 0 when there are none.
	 */
	private int greatestColKeySeqNum = 0;
	
	public ExtendedDefinitionRepoInfo ()
	{
	}
	
	public ExtendedDefinitionRepoInfo (Bsession inSession)
	{
		initExtendedDefinitionRepoInfo(inSession);
	}
	
	public void initExtendedDefinitionRepoInfo (Bsession inSession)
	{
		// Stored before loading because loadExtendedDefinitionObjs and saveExtendedDefinitionInfo
		// read the session from this field.
		curSession = inSession;
		try {
			// Any failure while fetching or loading is printed and swallowed, leaving whatever
			// state the load had reached.
			List<BserverProperty> properties = AdminFacade.getInstance().getServerPropertyList("ExtendedDefinitionRepoProperties", inSession);
			loadExtendedDefinitionRepoInfo(properties);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reports the value from the most recent load or save as a decimal string.
	 */
	public String getGreatestColKeySeqNum() {
		return String.valueOf(greatestColKeySeqNum);
	}
	
	/**
	 * Rebuilds the key maps in two passes: the first collects colName_ keys and their numeric
	 * suffixes, the second files every property by kind. A null or empty list leaves only the
	 * seeded entries and logs that no repository was identified.
	 */
	private void loadExtendedDefinitionRepoInfo(List<BserverProperty> inPropertyList) {
		
		// Clearing and reseeding first means a reload after a save drops entries left from the
		// previous state.
		greatestColKeySeqNum = 0;
		colKeyToValMap.clear();
		extDefRepoInfoKeyToValMap.clear();
		extDefRepoInfoKeyToPropertyObjMap.clear();
		for (int iFmtAttrKey = 0; iFmtAttrKey < EXTENDED_DEF_FMT_ATTR_KEY_LIST.length; iFmtAttrKey++) {
			extDefRepoInfoKeyToValMap.put(EXTENDED_DEF_FMT_ATTR_KEY_LIST[iFmtAttrKey], "");
		}
		
		//	Init the colum seq num
		if ((inPropertyList != null) && (inPropertyList.size() > 0)) {
			List<String> colSeqKeyList = new ArrayList<String>();
			String curPropertyName = "";
			String curPropertyVal = "";
			BserverProperty curProperty = null;
			Iterator<BserverProperty> propertyIter = inPropertyList.iterator();
			while (propertyIter.hasNext()) {
				
				curProperty = propertyIter.next();
				curPropertyName = curProperty.getPropertyKey();
				curPropertyVal = curProperty.getPropertyValue();
				if (true == curPropertyName.startsWith(COL_NAME_PREFIX)) {
					colKeyToValMap.put(curPropertyName, curPropertyName);
					// Keeps only the suffix, e.g. colName_12 becomes 12; replaceFirst reads the
					// prefix as a regular expression, which matches literally since it has no
					// special characters.
					curPropertyName = curPropertyName.replaceFirst(COL_NAME_PREFIX, "");
					colSeqKeyList.add(curPropertyName);
					
					//	Short cut
					extDefRepoInfoKeyToValMap.put(EXTENDED_DEF_FMT_ATTR_PREFIX + curPropertyName, curPropertyVal);
				}	//	if (true == curPropertyName.startsWith(COL_NAME_PREFIX))
			}
			// Finds the largest suffix, e.g. 3, 12 and 5 give 12. A suffix that is not an integer
			// throws, and the empty catch ends the scan, so only suffixes before it in list order
			// count.
			try {
				int curColSeqKey = 0;
				for (int iColSeqKey = 0; iColSeqKey < colSeqKeyList.size(); iColSeqKey++) {
					
					curPropertyName = colSeqKeyList.get(iColSeqKey);
					curColSeqKey = Integer.valueOf(curPropertyName);
					if (curColSeqKey > greatestColKeySeqNum) {
						greatestColKeySeqNum = curColSeqKey;
					}
				}	//	for (int iColSeqKey = 0; iColSeqKey < colSeqKeyList.size(); iColSeqKey++)
			}
			catch (Exception ex) {
			}
		}
		
		// Reset so that a reload without a repository name property skips
		// loadExtendedDefinitionObjs.
		extRepoNamePropObj = null;
		
		try {
			
			if ((inPropertyList != null) && (inPropertyList.size() > 0)) {
				
				Iterator<BserverProperty> propIter = inPropertyList.iterator();
				BserverProperty curProp = null;
				while (propIter.hasNext()) {
					
					curProp = propIter.next();
					// A key already present (a seeded key, an extDefFmtAttr_ shortcut or a repeat)
					// takes this property's value. The repository name property is held only in
					// its own field and enters neither map.
					if (null != extDefRepoInfoKeyToValMap.get(curProp.getPropertyKey())) {
						extDefRepoInfoKeyToValMap.put(curProp.getPropertyKey(), curProp.getPropertyValue());
						extDefRepoInfoKeyToPropertyObjMap.put(curProp.getPropertyKey(), curProp);
					} else if (EXTENDED_DEF_REPO_NAME.equals(curProp.getPropertyKey())) {
						extRepoNamePropObj = curProp;
					} else if (curProp.getPropertyKey().startsWith(COL_NAME_PREFIX)) {
						colKeyToValMap.put(curProp.getPropertyKey(), curProp.getPropertyValue());
						extDefRepoInfoKeyToPropertyObjMap.put(curProp.getPropertyKey(), curProp);
					}
					else {
						extDefRepoInfoKeyToValMap.put(curProp.getPropertyKey(), curProp.getPropertyValue());
						extDefRepoInfoKeyToPropertyObjMap.put(curProp.getPropertyKey(), curProp);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.severe(ex);
		}
		
		if (null != extRepoNamePropObj) {
			loadExtendedDefinitionObjs();
		} else {
			logger.severe("No extended definition repository identified.");
		}
	}
	
	/**
	 * Looks the repository up by name, then fetches the full MasterRepositoryObject by that
	 * repository's id. It indexes the repository's format attributes by name and maps each
	 * property key whose value names one of them to that attribute object.
	 */
	private void loadExtendedDefinitionObjs() {
		
		extMasterRepoObj = null;
		// Replaced rather than cleared, so a map handed out earlier by
		// getFmtAttrKeyToFmtAttrObjMap keeps its old contents.
		extDefRepoInfoKeyToFmtAttrObjMap = new HashMap<String, BformatAttr>();
		
		try {
			// Names of one character or less are skipped without a lookup or a log, leaving the
			// repository object null.
			if ((null != extRepoNamePropObj.getPropertyValue()) && (extRepoNamePropObj.getPropertyValue().length() > 1)) {

				BmasterRepository bmaterRepo = RepositoryFacade.getInstance().getMasterRepository(extRepoNamePropObj.getPropertyValue(), curSession);
				if (null != bmaterRepo) {
					extMasterRepoObj = RepositoryFacade.getInstance().getMasterRepository(bmaterRepo.getMasterRepositoryId(), curSession);
				}
				if (null != extMasterRepoObj) {
					
					//	Create a map
					Iterator<BrepositoryFmtAttrMapping> repoFmtAttrMappingIter = extMasterRepoObj.getRepositoryFmtAttrMappingList().iterator();
					BrepositoryFmtAttrMapping curRepoFmtAttrMap = null;
					// When two mappings share an attribute name the later one wins. This map is
					// only replaced here, so if the repository cannot be obtained it keeps the
					// contents of the last successful load.
					extDefRepoFmtAttrNameToFmtAttrObjMap = new HashMap<String, BformatAttr>();
					while (repoFmtAttrMappingIter.hasNext()) {
						curRepoFmtAttrMap = repoFmtAttrMappingIter.next();
						extDefRepoFmtAttrNameToFmtAttrObjMap.put(curRepoFmtAttrMap.getBformatAttr().getName(), curRepoFmtAttrMap.getBformatAttr());
					}
					
					
					if (null != extDefRepoInfoKeyToValMap) {
						
						Iterator<String> fmtAttrKeyIter = extDefRepoInfoKeyToValMap.keySet().iterator();
						String curFmtAttrKey = "";
						String curFmtAttrName = "";
						BformatAttr curFmtAttrObj = null;
						// For example, if extDefFmtAttrTaxonomyName has value Category and the
						// repository has an attribute named Category, that key maps to the
						// attribute. Keys whose value names no attribute get no entry, so getters
						// such as getTaxonomyFmtAttrObj return null for them.
						while(fmtAttrKeyIter.hasNext()) {
							
							curFmtAttrKey = fmtAttrKeyIter.next();
							curFmtAttrName = extDefRepoInfoKeyToValMap.get(curFmtAttrKey);
							
							curFmtAttrObj = extDefRepoFmtAttrNameToFmtAttrObjMap.get(curFmtAttrName);
							if (null != curFmtAttrObj) {
								extDefRepoInfoKeyToFmtAttrObjMap.put(curFmtAttrKey, curFmtAttrObj);
							}
						}	//	while(fmtAttrKeyIter.hasNext())
					}	//	if (null != extDefRepoInfoKeyToValMap)
				}	//	if (null != extMasterRepoObj)
				else {
					logger.severe("Fail to get the extended definition repository: " + extRepoNamePropObj.getPropertyValue());
				}
			}	//	if ((null != extRepoNamePropObj.getPropertyValue()) && (extRepoNamePropObj.getPropertyValue().length() > 1))
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.severe(ex);
		}
	}
	
	/**
	 * Null when the last load saw no repository name property.
	 */
	public String getRepoName() {
		
		if (null == extRepoNamePropObj) {
			return null;
		}
		return extRepoNamePropObj.getPropertyValue();
	}
	
	public String getTaxonomyFmtAttrName() {
		return extDefRepoInfoKeyToValMap.get(EXTENDED_DEF_FMT_ATTR_TAXONOMY_NAME);
	}
	
	public String getTaxonomyNodeFmtAttrName() {
		return extDefRepoInfoKeyToValMap.get(EXTENDED_DEF_FMT_ATTR_TAXONAMY_NODE);
	}
	
	public String getAttributeFmtAttrName() {
		return extDefRepoInfoKeyToValMap.get(EXTENDED_DEF_FMT_ATTR_ATTRIBUTE_NAME);		
	}
	
	public String getSeqNumFmtAttrName() {
		return extDefRepoInfoKeyToValMap.get(EXTENDED_DEF_FMT_ATTR_SEQ_NUM);
	}
	
	public String getFmtAttrNameByKey(String strFmtAttrKey) {
		return extDefRepoInfoKeyToValMap.get(strFmtAttrKey);
	}
	
	/**
	 * Returns the live map, including seeded keys, column shortcuts and any other keys; caller
	 * changes alter this object's state until the next load.
	 */
	public HashMap<String, String> getFmtAttrKeyToValMap() {
		return extDefRepoInfoKeyToValMap;
	}
	
	public HashMap<String, String> getColKeyToValMap() {
		return colKeyToValMap;
	}
	
	/**
	 * Writes the repository name, every column entry and every key-value entry as
	 * ExtendedDefinitionRepoProperties, reusing the ids of properties seen in the last load. Both
	 * input maps must be non-null, and a session must have been set by init.
	 */
	public void saveExtendedDefinitionInfo(String inRepoName, HashMap<String, String> inExtDefRepoInfoKeyToValMap, HashMap<String, String> inColKeyToNamMap) throws Exception {
		
		ArrayList<BserverProperty> propertyList = new ArrayList<BserverProperty>();
		
		if (null == extRepoNamePropObj) {
			extRepoNamePropObj = new BserverProperty();
		}
		extRepoNamePropObj.setPropertyKey(EXTENDED_DEF_REPO_NAME);
		extRepoNamePropObj.setPropertyValue(inRepoName);
		extRepoNamePropObj.setPropertyType("ExtendedDefinitionRepoProperties");
		propertyList.add(extRepoNamePropObj);
		
		// Starts as every previously loaded property. Each key resubmitted below is removed, and
		// whatever remains is passed to the store as the delete list.
		HashMap<String, BserverProperty> propObjToDelMap = new HashMap<String, BserverProperty>(extDefRepoInfoKeyToPropertyObjMap);
		propObjToDelMap.remove(EXTENDED_DEF_REPO_NAME);
		
		//	Key: prop name with "colName_"
		String propertyKey = "";
		//	Val: col key
		String propValue = "";
		BserverProperty oldProp = null;
		BserverProperty curProp = null;
		
		Iterator<String> propertyIter = inColKeyToNamMap.keySet().iterator();
		while (propertyIter.hasNext()) {
			propertyKey = propertyIter.next();
			propValue = inColKeyToNamMap.get(propertyKey);
			
			oldProp = extDefRepoInfoKeyToPropertyObjMap.get(propertyKey);
			propObjToDelMap.remove(propertyKey);
			
			curProp = new BserverProperty();
			// Copying the stored id ties the new object to the existing server property; keys not
			// seen in the last load get no id.
			if (null != oldProp) {
				curProp.setServerPropertyId(oldProp.getServerPropertyId());
			}
			curProp.setPropertyKey(propertyKey);
			curProp.setPropertyValue(propValue);
			curProp.setPropertyType("ExtendedDefinitionRepoProperties");
			propertyList.add(curProp);
		}
		
		propertyIter = inExtDefRepoInfoKeyToValMap.keySet().iterator();
		while (propertyIter.hasNext()) {
			propertyKey = propertyIter.next();
			propValue = inExtDefRepoInfoKeyToValMap.get(propertyKey);
			
			oldProp = extDefRepoInfoKeyToPropertyObjMap.get(propertyKey);
			propObjToDelMap.remove(propertyKey);
			
			curProp = new BserverProperty();
			// Same id reuse as for column entries, so a key in both input maps is added to the
			// list twice.
			if (null != oldProp) {
				curProp.setServerPropertyId(oldProp.getServerPropertyId());
			}
			curProp.setPropertyKey(propertyKey);
			curProp.setPropertyValue(propValue);
			curProp.setPropertyType("ExtendedDefinitionRepoProperties");
			propertyList.add(curProp);
		}
		
		AdminFacade.getInstance().storeServerPropertyList(propertyList, new ArrayList<BserverProperty>(propObjToDelMap.values()), curSession);
		// Reloads from the list just written rather than re-reading the server; since the name
		// property is now set, this also resolves the repository again.
		this.loadExtendedDefinitionRepoInfo(propertyList);
	}
	
	/**
	 * Null when there is no repository name property; otherwise the object loaded for that name,
	 * which is still null if the lookup failed.
	 */
	public MasterRepositoryObject getRepoObj() throws Exception {
		
		if (null == extRepoNamePropObj) {
			return null;
		}

		return extMasterRepoObj;
	}
	
	/**
	 * Holds only keys whose value matched an attribute name in the repository.
	 */
	public HashMap<String, BformatAttr> getFmtAttrKeyToFmtAttrObjMap() {
		return extDefRepoInfoKeyToFmtAttrObjMap;
	}
	
	public HashMap<String, BformatAttr> getAllFmtAttrNameToFmtAttrObjMap() {
		return extDefRepoFmtAttrNameToFmtAttrObjMap;
	}
	
	public BformatAttr getTaxonomyFmtAttrObj() {
		return extDefRepoInfoKeyToFmtAttrObjMap.get(EXTENDED_DEF_FMT_ATTR_TAXONOMY_NAME);
	}
	
	public BformatAttr getTaxonomyNodeFmtAttrObj() {
		return extDefRepoInfoKeyToFmtAttrObjMap.get(EXTENDED_DEF_FMT_ATTR_TAXONAMY_NODE);
	}
	
	public BformatAttr getAttributeNameFmtAttrObj() {
		return extDefRepoInfoKeyToFmtAttrObjMap.get(EXTENDED_DEF_FMT_ATTR_ATTRIBUTE_NAME);		
	}
	
	public BformatAttr getSeqNumFmtAttrObj() {
		return extDefRepoInfoKeyToFmtAttrObjMap.get(EXTENDED_DEF_FMT_ATTR_SEQ_NUM);
	}
	
	/**
	 * Null for an unknown key or for one whose value names no attribute in the repository.
	 */
	public BformatAttr getFmtAttrObjByKey(String strFmtAttrKey) {
		return extDefRepoInfoKeyToFmtAttrObjMap.get(strFmtAttrKey);
	}
}
