/*
 * Loads the server properties of type "ExtendedAttributeRepoProperties" and turns them into
 * settings for an extended-attribute repository: which repository to use, which of its format
 * attributes fills each fixed role, and numbered "colName_" column entries.
 * initExtendedAttributeRepoInfo fetches the list through AdminFacade and hands it to
 * loadExtendedDefinitionRepoInfo, which fills the key maps and, when a repository-name property
 * exists, calls loadExtendedDefinitionObjs to resolve the configured names to BformatAttr objects
 * of that repository. saveExtendedAttributeInfo stores a new property set and reloads from it.
 * After the no-argument constructor every map stays empty until initExtendedAttributeRepoInfo is
 * called.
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

public class ExtendedAttributeRepoInfo {
	private EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");

	public static String EXTENDED_ATTR_REPO_NAME = "extAttrRepoName";
	public static String EXTENDED_ATTR_FMT_ATTR_ATTRIBUTE_NAME = "extAttrFmtAttrAttributeName";
	public static String EXTENDED_ATTR_FMT_ATTR_SEQ_NUM = "extAttrFmtAttrSeqNum";
	public static String EXTENDED_ATTR_FMT_ATTR_ATTRIBUTE_TYPE = "extAttrFmtAttrAttributeType";
	public static String EXTENDED_ATTR_FMT_ATTR_ATTRIBUTE_CODE_SET = "extAttrFmtAttrAttributeCodeSet";
	public static String EXTENDED_ATTR_FMT_ATTR_ATTRIBUTE_LIMIT_VALUES = "extAttrFmtAttrAttributeLimitValues";
	public static String EXTENDED_ATTR_FMT_ATTR_ATTRIBUTE_REQUIRED = "extAttrFmtAttrAttributeRequired";
	public static String EXTENDED_ATTR_FMT_ATTR_UNITS_CODE_SET = "extAttrFmtAttrUnitsCodeSet";
	public static String EXTENDED_ATTR_FMT_ATTR_UNITS_LIMIT_VALUES = "extAttrFmtAttrUnitsLimitValues";
	public static String EXTENDED_ATTR_FMT_ATTR_IS_REPEATABLE = "extAttrFmtAttrIsRepeatable";
	public static String EXTENDED_ATTR_FMT_ATTR_REPEAT_SEPARATOR = "extAttrFmtAttrRepeatSeparator";
	public static String EXTENDED_ATTR_FMT_ATTR_DATA_SIZE = "extAttrFmtAttrDataSize";
	public static String EXTENDED_ATTR_FMT_ATTR_GROUP = "extAttrFmtAttrGroup";
	public static String EXTENDED_ATTR_FMT_ATTR_GROUP_SORT = "extAttrFmtAttrGroupSort";

	
	public static String EXTENDED_ATTR_FMT_ATTR_PREFIX = "extAttrFmtAttr_";
	public static String COL_NAME_PREFIX = "colName_";
	
	/**
	 * Fixed role keys; each load seeds every one of them with "", so a role always has an entry
	 * even when no property sets it.
	 */
	public static String[] EXTENDED_ATTR_FMT_ATTR_KEY_LIST = new String[]
												{
												EXTENDED_ATTR_FMT_ATTR_ATTRIBUTE_NAME,
												EXTENDED_ATTR_FMT_ATTR_SEQ_NUM,
												EXTENDED_ATTR_FMT_ATTR_ATTRIBUTE_TYPE,
												EXTENDED_ATTR_FMT_ATTR_ATTRIBUTE_CODE_SET,
												EXTENDED_ATTR_FMT_ATTR_ATTRIBUTE_LIMIT_VALUES,
												EXTENDED_ATTR_FMT_ATTR_ATTRIBUTE_REQUIRED,
												EXTENDED_ATTR_FMT_ATTR_UNITS_CODE_SET,
												EXTENDED_ATTR_FMT_ATTR_UNITS_LIMIT_VALUES,
												EXTENDED_ATTR_FMT_ATTR_IS_REPEATABLE,
												EXTENDED_ATTR_FMT_ATTR_REPEAT_SEPARATOR,
												EXTENDED_ATTR_FMT_ATTR_GROUP,
												EXTENDED_ATTR_FMT_ATTR_GROUP_SORT,
												EXTENDED_ATTR_FMT_ATTR_DATA_SIZE,
												
												};
	
	private Bsession curSession = null;
	/**
	 * Maps role keys, and "extAttrFmtAttr_" keys derived from column properties, to the format
	 * attribute name configured for them.
	 */
	private HashMap<String, String> extAttrRepoInfoKeyToValMap = new HashMap<String, String>();
	/**
	 * Keeps the loaded property objects by key so a save can reuse their server ids and delete the
	 * ones not submitted again.
	 */
	private HashMap<String, BserverProperty> extAttrRepoInfoKeyToPropertyObjMap = new HashMap<String, BserverProperty>();
	
	/**
	 * After a load, maps each "colName_" key to its property value; the first pass stores key to
	 * key and the second pass overwrites it with the value.
	 */
	private HashMap<String, String> colKeyToValMap = new HashMap<String, String>();

	private BserverProperty extRepoNamePropObj = null;
	private MasterRepositoryObject extMasterRepoObj = null;
	private HashMap<String, BformatAttr> extAttrRepoInfoKeyToFmtAttrObjMap = new HashMap<String, BformatAttr>();
	private HashMap<String, BformatAttr> extAttrRepoFmtAttrNameToFmtAttrObjMap = new HashMap<String, BformatAttr>();
	/**
	 * Largest numeric suffix among the "colName_" keys, or 0 when there are none.
	 */
	private int greatestColKeySeqNum = 0;
	
	public ExtendedAttributeRepoInfo()
	{
	}
	
	public ExtendedAttributeRepoInfo(Bsession curSession)
	{
		initExtendedAttributeRepoInfo(curSession);
	}
	
	public void initExtendedAttributeRepoInfo(Bsession curSession)
	{
		this.curSession = curSession;
		// If fetching the properties throws, the exception is printed and the maps keep their
		// earlier contents.
		try
		{
			List<BserverProperty> propertyList = AdminFacade.getInstance().getServerPropertyList("ExtendedAttributeRepoProperties",curSession);
			loadExtendedDefinitionRepoInfo(propertyList);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returned as text, for example "12" after loading colName_3 and colName_12, or "0" when no
	 * numeric column key was loaded.
	 */
	public String getGreatestColKeySeqNum() {
		return String.valueOf(greatestColKeySeqNum);
	}
	
	private void loadExtendedDefinitionRepoInfo(List<BserverProperty> propertyList)
	{
		greatestColKeySeqNum = 0;
		colKeyToValMap.clear();
		extAttrRepoInfoKeyToValMap.clear();
		extAttrRepoInfoKeyToPropertyObjMap.clear();
		for (int i = 0; i < EXTENDED_ATTR_FMT_ATTR_KEY_LIST.length; i++)
		{
			extAttrRepoInfoKeyToValMap.put(EXTENDED_ATTR_FMT_ATTR_KEY_LIST[i], "");
		}
		
		if (propertyList != null && propertyList.size() > 0)
		{
			List<String> keyList = new ArrayList<String>();
			String key = "";
			String val = "";
			BserverProperty prop = null;
			for (Iterator<BserverProperty> iterator = propertyList.iterator(); iterator.hasNext();)
			{
				prop = iterator.next();
				key = prop.getPropertyKey();
				val = prop.getPropertyValue();
				// First pass: a property colName_3=Size records colName_3, the suffix "3" and
				// extAttrFmtAttr_3 mapped to Size.
				if (key.startsWith(COL_NAME_PREFIX))
				{
					colKeyToValMap.put(key, key);
					key = key.replaceFirst(COL_NAME_PREFIX, "");
					keyList.add(key);
					extAttrRepoInfoKeyToValMap.put((EXTENDED_ATTR_FMT_ATTR_PREFIX + key), val);
				}
			}
			
			// A suffix that is not an integer throws and silently ends the scan, so the order
			// colName_3, colName_x, colName_12 gives 3, not 12.
			try
			{
				int keyNum = 0;
				for (int i = 0; i < keyList.size(); i++)
				{
					key = keyList.get(i);
					keyNum = Integer.valueOf(key).intValue();
					if (keyNum > this.greatestColKeySeqNum)
						this.greatestColKeySeqNum = keyNum;
				}
			}
			catch(Exception e)
			{
				
			}
		}
		extRepoNamePropObj = null;
		
		try
		{
			if (propertyList != null && propertyList.size() > 0)
			{
				BserverProperty prop = null;
				for (Iterator<BserverProperty> iterator = propertyList.iterator(); iterator.hasNext();)
				{
					prop = iterator.next();
					// Role keys already exist thanks to the seeding, so a property with a role key
					// is taken here before the name and column checks.
					if (this.extAttrRepoInfoKeyToValMap.get(prop.getPropertyKey()) != null)
					{
						this.extAttrRepoInfoKeyToValMap.put(prop.getPropertyKey(), prop.getPropertyValue());
						this.extAttrRepoInfoKeyToPropertyObjMap.put(prop.getPropertyKey(), prop);
					}
					else if (EXTENDED_ATTR_REPO_NAME.equals(prop.getPropertyKey()))
					{
						extRepoNamePropObj = prop;
					}
					else if (prop.getPropertyKey().startsWith(COL_NAME_PREFIX))
					{
						this.colKeyToValMap.put(prop.getPropertyKey(), prop.getPropertyValue());
						this.extAttrRepoInfoKeyToPropertyObjMap.put(prop.getPropertyKey(), prop);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			logger.severe(ex);
		}
		// Without a repository-name property the BformatAttr maps are not rebuilt and keep what an
		// earlier load put in them.
		if (extRepoNamePropObj != null)
		{
			loadExtendedDefinitionObjs();
		}
		else
		{
			logger.severe("No extended definition repository identified.");
		}
	}
	
	private void loadExtendedDefinitionObjs()
	{
		extMasterRepoObj = null;
		extAttrRepoInfoKeyToFmtAttrObjMap = new HashMap<String, BformatAttr>();
		try
		{
			// Looks the repository up by name, then fetches it again by its id to get the
			// MasterRepositoryObject whose format attribute mappings are read below.
			BmasterRepository materRepo = RepositoryFacade.getInstance().getMasterRepository(extRepoNamePropObj.getPropertyValue(), this.curSession);
			if (materRepo != null)
			{
				extMasterRepoObj =  RepositoryFacade.getInstance().getMasterRepository(materRepo.getMasterRepositoryId(), curSession);
			}
			// Returning here leaves the role-to-attribute map empty, because it was replaced
			// before the lookup.
			if (extMasterRepoObj == null)
			{
				logger.severe("Fail to get the extended definition repository: " + extRepoNamePropObj.getPropertyValue());
				return;
			}
			
			BrepositoryFmtAttrMapping mappingObj = null;
			extAttrRepoFmtAttrNameToFmtAttrObjMap = new HashMap<String, BformatAttr>();
			for (Iterator<BrepositoryFmtAttrMapping> iterator = extMasterRepoObj.getRepositoryFmtAttrMappingList().iterator(); iterator.hasNext();)
			{
				mappingObj = iterator.next();
				extAttrRepoFmtAttrNameToFmtAttrObjMap.put(mappingObj.getBformatAttr().getName(), mappingObj.getBformatAttr());
			}
				
			String key = "";
			String fmtAttrName = "";
			BformatAttr fmtAttr = null;
			if (extAttrRepoInfoKeyToValMap != null)
			{
				// Matches each key's configured name against the repository's attributes; a key
				// whose name is "" or unknown gets no entry, so getFmtAttrObjByKey returns null
				// for it.
				for (Iterator<String> keyIterator = extAttrRepoInfoKeyToValMap.keySet().iterator(); keyIterator.hasNext();)
				{
					key = keyIterator.next();
					fmtAttrName = extAttrRepoInfoKeyToValMap.get(key);
					fmtAttr = extAttrRepoFmtAttrNameToFmtAttrObjMap.get(fmtAttrName);
					if (fmtAttr != null)
					{
						extAttrRepoInfoKeyToFmtAttrObjMap.put(key, fmtAttr);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			logger.severe(ex);
		}
	}
	
	public String getRepoName()
	{
		if (this.extRepoNamePropObj == null)
			return null;
		return this.extRepoNamePropObj.getPropertyValue();
	}
	
	public String getAttributeFmtAttrName()
	{
		return this.extAttrRepoInfoKeyToValMap.get(EXTENDED_ATTR_FMT_ATTR_ATTRIBUTE_NAME);
	}
	
	public String getSeqNumFmtAttrName()
	{
		return this.extAttrRepoInfoKeyToValMap.get(EXTENDED_ATTR_FMT_ATTR_SEQ_NUM);
	}
	
	public String getFmtAttrNameByKey(String key)
	{
		return this.extAttrRepoInfoKeyToValMap.get(key);
	}
	
	/**
	 * Returns the live map; a later load clears and refills this same instance, while the two
	 * BformatAttr maps are replaced by new instances, so references a caller holds to those go
	 * stale.
	 */
	public HashMap<String, String> getFmtAttrKeyToValMap()
	{
		return this.extAttrRepoInfoKeyToValMap;
	}
	
	public HashMap<String, String> getColKeyToValMap()
	{
		return this.colKeyToValMap;
	}
	
	/**
	 * Builds the full list to store: the repository-name property first, then one property per
	 * column entry and one per role entry, each carrying the server id of the loaded property with
	 * the same key. Loaded keys that are not submitted again stay in removedMap and go to the
	 * store as deletions. The reload afterwards reads the submitted list, not fresh data from the
	 * server, and a store failure propagates before it.
	 */
	public void saveExtendedAttributeInfo(String extRepoName, HashMap<String, String> curextAttrRepoInfoKeyToValMap, HashMap<String, String> colKeyToNamMap) throws Exception
	{
		ArrayList<BserverProperty> propertyList = new ArrayList<BserverProperty>();
		if (this.extRepoNamePropObj == null)
			this.extRepoNamePropObj = new BserverProperty();
		this.extRepoNamePropObj.setPropertyKey(EXTENDED_ATTR_REPO_NAME);
		this.extRepoNamePropObj.setPropertyValue(extRepoName);
		this.extRepoNamePropObj.setPropertyType("ExtendedAttributeRepoProperties");
		propertyList.add(this.extRepoNamePropObj);
		
		HashMap<String, BserverProperty> removedMap = new HashMap<String, BserverProperty>(this.extAttrRepoInfoKeyToPropertyObjMap);
		removedMap.remove(EXTENDED_ATTR_REPO_NAME);
		
		String key = "";
		String val = "";
		BserverProperty oldPropObj = null;
		BserverProperty curProp = null;
		if (colKeyToNamMap != null)
		{
			for (Iterator<String> iterator = colKeyToNamMap.keySet().iterator(); iterator.hasNext();)
			{
				key = iterator.next();
				val = colKeyToNamMap.get(key);
				oldPropObj = this.extAttrRepoInfoKeyToPropertyObjMap.get(key);
				removedMap.remove(key);
				
				curProp = new BserverProperty();
				if (oldPropObj != null)
					curProp.setServerPropertyId(oldPropObj.getServerPropertyId());
				curProp.setPropertyKey(key);
				curProp.setPropertyValue(val);
				curProp.setPropertyType("ExtendedAttributeRepoProperties");
				propertyList.add(curProp);
			}
		}
		
		if (curextAttrRepoInfoKeyToValMap != null)
		{
			for (Iterator<String> iterator = curextAttrRepoInfoKeyToValMap.keySet().iterator(); iterator.hasNext();)
			{
				key = iterator.next();
				val = curextAttrRepoInfoKeyToValMap.get(key);
				oldPropObj = this.extAttrRepoInfoKeyToPropertyObjMap.get(key);
				removedMap.remove(key);
				
				curProp = new BserverProperty();
				if (oldPropObj != null)
					curProp.setServerPropertyId(oldPropObj.getServerPropertyId());
				curProp.setPropertyKey(key);
				curProp.setPropertyValue(val);
				curProp.setPropertyType("ExtendedAttributeRepoProperties");
				propertyList.add(curProp);
			}
		}
		AdminFacade.getInstance().storeServerPropertyList(propertyList, new ArrayList<BserverProperty>(removedMap.values()), this.curSession);
		loadExtendedDefinitionRepoInfo(propertyList);
	}
	
	/**
	 * The check matters because a load without a name property leaves the repository object from
	 * an earlier load in place.
	 */
	public MasterRepositoryObject getRepoObj() throws Exception
	{
		if (this.extRepoNamePropObj == null)
			return null;
		return this.extMasterRepoObj;
	}
	
	public HashMap<String, BformatAttr> getFmtAttrKeyToFmtAttrObjMap()
	{
		return this.extAttrRepoInfoKeyToFmtAttrObjMap;
	}
	
	public HashMap<String, BformatAttr> getAllFmtAttrNameToFmtAttrObjMap()
	{
		return this.extAttrRepoFmtAttrNameToFmtAttrObjMap;
	}
	
	public BformatAttr getAttributeNameFmtAttrObj()
	{
		return this.extAttrRepoInfoKeyToFmtAttrObjMap.get(EXTENDED_ATTR_FMT_ATTR_ATTRIBUTE_NAME);
	}
	
	public BformatAttr getSeqNumFmtAttrObj()
	{
		return this.extAttrRepoInfoKeyToFmtAttrObjMap.get(EXTENDED_ATTR_FMT_ATTR_SEQ_NUM);
	}
	
	public BformatAttr getFmtAttrObjByKey(String key)
	{
		return this.extAttrRepoInfoKeyToFmtAttrObjMap.get(key);
	}
	
	public BformatAttr getAttributeGroupObj()
	{
		return this.extAttrRepoInfoKeyToFmtAttrObjMap.get(EXTENDED_ATTR_FMT_ATTR_GROUP);
	}
}
