package com.mitevan.epim.shared.util;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.ExtendedAttributeRepoInfo;
import com.mitevan.epim.shared.model.extensions.ExtendedDefinitionRepoInfo;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.webservice.SavedSet;
import com.mitevan.epim.webservice.SearchCondition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Helper class providing useful wrapped functionality
 * 
 */

public class EpimCustomHelper {
	private static final EnvironmentManager epimEnvMgr = EnvironmentManager.getInstance();
    private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
    
    /**
     * This method is used to search for items based on the list of conditions provided. This
     * method will search in the context of all items in the repository.
     * 
     * 
     * @param repoObj - a valid MasterRepositoryObject
     * @param searchConditions - the conditions to search on
     * @param projections - the attributes to be returned. null or size 0 means all attributes
     * @param isANDIndicator, true for the AND and false for the OR
     * @param singleSort the single sort data object - null if not required
     * @param curSession - a valid session.
     * @param startRow showing the offset of an item to search from 
     * @param endRow showing an item to last searched
     * @return - a CustomRepositoryItemList repository item list
     * @throws Exception 
     */

	public static CustomRepositoryItemList searchRepositoryItemList(MasterRepositoryObject repoObj,
			SearchCondition[] searchConditions, boolean isANDIndicator, String[] projections, 
			SortCriteria singleSort,
	    	Bsession curSession, int startRow, int endRow) throws Exception 
    {
        long timeStamp = System.currentTimeMillis();
        CustomRepositoryItemList crItemList = null;
        BtextSearchConfig custProdSpecTextSearchConfig = EPIMUtility.convertSearchConditionsToTextSearchConfig(searchConditions, isANDIndicator, repoObj, curSession);
        // Sort conditions are passed as null here, so ordering comes only from singleSort.
        BuserPreference custProdSpecUserPref = EPIMUtility.convertSortConditionsToUserPreference(null, projections, repoObj, curSession);
        // No total count is requested, and only the startRow to endRow window is fetched.
        boolean getTotalInd = false;
        crItemList =RepositoryDataFacade.getInstance().getItemList(repoObj, custProdSpecUserPref, null,custProdSpecTextSearchConfig, false, null,singleSort, getTotalInd, startRow, endRow, curSession);
        logger.fine("searchRepositoryItemList repoName = "+ repoObj.getMasterRepository().getName() + " PTime = "

        		+(System.currentTimeMillis()-timeStamp));		
		return crItemList;
    }

	    /**
	     * this method is used to add an item to the repository.
	     * The caller must supply a valid Java HashMap of the formatAttribute id 
	     *
	     * <p> this implementation will validate the incoming data and the repository based on
	     *  the format rules defined for the repository.
	     *
	     *   @param masterRepoObj a valid MasterRepositoryObject
	     *   @param itemFmtAttrSysIdToValMap - map with the attribute system id (f_<FormatAttrId>) 
	     *                   as the key and the string value as the value as the data
	     *   @param triggerExternalFunction a customer specific indicator
	     *   @param curSession a valid session in which to save the item.
	     *   @return CustomRepositoryItem - returning the newly created item
	     *   @throws Exception - if anything goes wrong.
	     */ 
		
		public static CustomRepositoryItem createItem (MasterRepositoryObject masterRepoObj,
				HashMap<String, String> itemFmtAttrSysIdToValMap, boolean triggerExternalFunction, Bsession curSession) throws Exception
		{
			// These checks throw before the try block, so the handler below does not log them.
			if (curSession == null)
				throw new  Exception("Session is null.");	
			if (masterRepoObj == null)
				throw new  Exception("masterRepoObj object is null.");	
			if (itemFmtAttrSysIdToValMap == null || itemFmtAttrSysIdToValMap.size()<=0)
				throw new  Exception("Item data map is null or empty.");		
			try
			{
				// Admin privilege skips both the repository add-item check and the attribute
				// permission check below.
				boolean hasAllPermissions = DataAccessHelper.doesUserHaveAdminPrivilege(
						curSession.getBuser().getUserId().longValue());
				if (!hasAllPermissions   
						&& !masterRepoObj.getMasterRepository().canAddItems())
				{
					logger.severe(epimEnvMgr.getMessageByLocale("repository.data.facade.error.storeItem.notCreatable",curSession) + " Repository:" +masterRepoObj.getMasterRepository().getName()); 
					throw new Exception(epimEnvMgr.getMessageByLocale("repository.data.facade.error.storeItem.notCreatable", curSession) + " Repository:" + masterRepoObj.getMasterRepository().getName());
				}
				ArrayList<String> xmlList = new ArrayList<String>();;
				HashMap<String, String> nonXMLMap = new HashMap<String, String>();
				boolean itemNeedUpdate = false;
				String key  = null;
				Iterator<String> itemDataKeyIterator = itemFmtAttrSysIdToValMap.keySet().iterator();	
				while (itemDataKeyIterator.hasNext())
				{
					key = itemDataKeyIterator.next();
					if (key == null || key.equals(""))
						continue;
					// Keys are trimmed and upper-cased, and the value lookups below use this form.
					// A value is carried through only when the caller already supplied its key
					// trimmed and in upper case, e.g. "F_12".
					key = key.trim().toUpperCase();
					if (key.startsWith("F_"))  // this is an XML key.
					{
						xmlList.add(key);
					}
					else
						nonXMLMap.put(key, itemFmtAttrSysIdToValMap.get(key));
				}
				// Only F_ keys count as item data. A map holding only other keys is rejected as
				// empty.
				if (xmlList.size()<=0)
					throw new Exception("Item data is null or empty.");
				else
				{
					itemNeedUpdate = true;
				}
				// Non-admin users need attribute-level permission for every supplied F_ key. This
				// is checked before defaults are merged or anything is stored.
				if ( !hasAllPermissions &&
						itemNeedUpdate)
					checkAttrPermissions(masterRepoObj, xmlList, 1, 
							2, curSession);

				// Seed the item with each mapped attribute's default, so attributes the caller
				// leaves out still get their default. Incoming values overwrite these next. A
				// mapping whose format attribute id is 12 yields key "F_12".
				HashMap<String, CustomFormatAttrValue>  itemMap =new HashMap<String, CustomFormatAttrValue>();
				List<BrepositoryFmtAttrMapping> list = masterRepoObj.getRepositoryFmtAttrMappingList();
				Iterator<BrepositoryFmtAttrMapping> it = list.iterator();
				HashMap<String, Long> formatAttrIds = new HashMap<String, Long>();
				BrepositoryFmtAttrMapping rfam = null;
				while (it.hasNext())
				{
					rfam = it.next();
					String defaultValue = rfam.getAttrDefault();
					key = "F_" + rfam.getBformatAttr().getFormatAttrId();
					if (defaultValue!= null)
					{
						CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(key, defaultValue);
						itemMap.put(key, formatAttrValue);
					}
					// Every mapped attribute is recorded here, including those without a default,
					// since this map is what validates incoming keys.
					formatAttrIds.put(key, rfam.getBformatAttr().getFormatAttrId());
				}
				// Overwrite the defaults with incoming values. .
				Iterator<String> it1 = xmlList.iterator();
				CustomFormatAttrValue formatAttrValue = null;
				while (it1.hasNext())
				{
					key = it1.next();
					// Every supplied F_ key must name an attribute mapped in this repository. One
					// unknown key aborts the whole create before anything is stored.
					if (!formatAttrIds.containsKey(key))
						throw new Exception("item.create.invalid.attribute id "+ key);
					formatAttrValue = new CustomFormatAttrValue(key, itemFmtAttrSysIdToValMap.get(key));
					itemMap.put(key, formatAttrValue);
				}
				// Load the item
				int gtinId = FmtAttrManager.getInstance().getFormatAttrIdForGTIN(
						masterRepoObj.getMasterRepository().getBprofile().getProfileId());
				// When the profile has a GTIN attribute (id not 0) and the item has no value for
				// it, an explicit null entry is added so the key is present in the stored item
				// map.
				if ( gtinId != 0 && 
						itemMap.get("F_" + gtinId) == null)
				{
					itemMap.put("F_" + gtinId, null);
				}
				BmasterRepositoryItem bmri = new BmasterRepositoryItem();
				bmri.setRepositoryId(masterRepoObj.getMasterRepository().getRepositoryId());
				bmri.setSyncAction(new Long (0));
				CustomRepositoryItem item = new CustomRepositoryItem (bmri);
				item.setProfileId(masterRepoObj.getMasterRepository().getBprofile().getProfileId());
				item.setItemMap(itemMap);
				CustomRepositoryItem newItem = RepositoryItemFacade.getInstance().storeItem(item, false, triggerExternalFunction, null, null ,false, curSession);
				return newItem;
			}
			catch (Exception ce)
			{
				// Every failure inside the try, including the validation exceptions above, is
				// logged and rethrown as a plain Exception carrying only the message. The original
				// type and stack trace are kept only in the log.
				logger.severe(ce.getMessage());
				logger.severe(ce);
				throw new Exception (ce.getMessage());
			}
			finally
			{
				logger.fine("Exit.");
			}	
		}
		
	    /**
	     * This method is used to find the properties within template attributes
	     *<p>
	     * @param input -the string input
	     * @return - a ArrayList is return 
	     * 
	     */
	public static ArrayList<String> getTemplatePropertyList(String input) {
		// Returns null, not an empty list, when the input has no complete "${...}" property, so
		// callers must check for null.
		if (input == null || input.length() == 0) 
			return null;
		
		final String PROP_BEGIN = "${";
		final String PROP_END   = "}";
		
    	int startInd = input.indexOf(PROP_BEGIN);
    	if (startInd < 0)
			return null;
		
    	int endInd = input.indexOf(PROP_END, startInd);
    	if (endInd <0)
			return null;
		
    	String propName = input.substring(startInd+PROP_BEGIN.length(), endInd);
		
    	ArrayList<String> propertyList = new ArrayList<String>();
    	propertyList.add(propName);
    	// Recursing from the closing brace makes the next search start after this property.
    	// "a${x}b${y}" gives ["x","y"]. Nesting is not handled, so "${a${b}}" gives the single
    	// name "a${b".
    	ArrayList<String> list = getTemplatePropertyList(input.substring(endInd)); 
    	if (list!= null) propertyList.addAll(list);
    	return propertyList;
    }

	/**
	 * This method is used to replace unwanted XML character 
	 * <p>
	 * @param name string
	 * @return String
	 * 
	 */
	public static  String getValidPropertyName(String name) {

    	if (name == null || name.length()==0) return name;
    	StringBuffer newName = new StringBuffer();

    	int chkLength = name.length(); // max character to interrogate
    	// Only characters up to and including the second dot are sanitized, and the rest is copied
    	// unchanged. "a b.c d.e f" becomes "a_b.c_d.e f". With fewer than two dots, or a leading
    	// dot, the whole name is checked.
    	int sepInd = name.indexOf(".");
    	if (sepInd > 0) {
    		int sepInd2 = name.indexOf(".",sepInd+1);
    		if (sepInd2 > 0) chkLength = sepInd2 + 1; // including the second separator
    	}
    	for (int i=0;i<name.length();i++) {
    		char c = name.charAt(i);
    		// Each character maps to exactly one output character, so the length never changes.
    		// Letters and digits include non-ASCII ones, as Character defines them.
    		if (i < chkLength && (!Character.isDigit(c) && !Character.isLetter(c) && c!='-' && c!='_' && c!='.')) {
    			newName.append("_");
    		} else {
    			newName.append(c);
    		}
    	}
    	return newName.toString();
	}

	/**
	 * 
	 * This method is used to search for other string from the target String
	 * <p>
	 * @param target the string which to search from
	 * @param from string which to search
	 * @param to string which to replace with 
	 * @return String
	 */
    public static String replaceString(String target, String from, String to) {
        // A null target or search string throws NullPointerException here. With no match, the
        // target itself is returned.
        int start = target.indexOf(from);
        if (start == -1)
            return target;
        int lf = from.length();
        // an empty search string would never advance the loop
        if (lf == 0)
            return target;
        char[] targetChars = target.toCharArray();
        StringBuffer buffer = new StringBuffer();
        int copyFrom = 0;
        while (start != -1) {
            // Matches are replaced left to right without overlap, so replacing "aa" with "b" in
            // "aaa" gives "ba". A null replacement is appended as the text "null".
            buffer.append(targetChars, copyFrom, start - copyFrom);
            buffer.append(to);
            copyFrom = start + lf;
            start = target.indexOf(from, copyFrom);
        }
        buffer.append(targetChars, copyFrom, targetChars.length - copyFrom);
        return buffer.toString();
    }
	
	
	/**
	 * Get the extended attribute link relationship for a parent repo
	 * 
	 * <p>
	 * @param parentRepoId - id of the parent repository
	 * @param curSession - session object
	 * @return BlinkRelationship
	 * 
	 */
	
	public static BlinkRelationship getRepoExtendedLinkRelationship(Long parentRepoId, Bsession curSession) 
	{
		try 
		{
			BlinkRelationship linkRelation  = null;
			List<BlinkRelationship> linkList = null;
			linkList = RepositoryLinkFacade.getInstance().getParentLinkRelationshipList(parentRepoId,true, curSession);
			// Return the first matching one if more than one definition relation present.
			if (linkList != null && linkList.size() > 0)
			{
				for (int i=0;i< linkList.size(); i++)
				{
					linkRelation = linkList.get(i);
					// Only a relationship with subtype code "0" qualifies, and the first in list
					// order wins. Any lookup failure is logged and answered with null, the same as
					// finding none.
					if (linkRelation.getSubTypeCode()!= null  && linkRelation.getSubTypeCode().equals("0")) return linkRelation;
				}
			}
		} 
		catch(Exception ex) 
		{
			logger.severe("No extended link relationship found for the repoId: " + parentRepoId);
			logger.severe(ex );
			return null;
		}
		logger.fine("No extended link relationship found for the repoId: " + parentRepoId);
	    return null;
	}


	
	/**
	 * 
	 * This method is used to copy the Ext fmt attribute data to the basic definition extendable fmt attributes(def attr), if the basic definition extendable 
	 * fmt attributes are empty will copy else will not be copied to the basic definition extendable fmt attributes.
	 * <p>
	 * @param extDefRepoInfo basic definition extendable fmt attributes mappings from the repo
	 * @param extAttrRepoInfo extendable fmt attributes mappings from the repo
	 * @param curExtDefRowDataMap basic definition extendable fmt attributes data from the repo
	 * @param curExtAttrRowDataMap extendable fmt attributes data from the repo
	 * 
	 */
	private static void mergeExtDefAndExtAttrData(ExtendedDefinitionRepoInfo extDefRepoInfo, ExtendedAttributeRepoInfo extAttrRepoInfo, HashMap<String,String> curExtDefRowDataMap, HashMap<String,String> curExtAttrRowDataMap) 
	{
		// Nothing happens unless both rows hold data and their attribute-name values are equal and
		// non-empty. Otherwise the definition row is left as it is.
		if (curExtDefRowDataMap != null && curExtDefRowDataMap.size() > 0 && curExtAttrRowDataMap != null && curExtAttrRowDataMap.size() > 0) 
		{
			String extDefVal = "";
			String extAttrVal = "";

			extDefVal = curExtDefRowDataMap.get(extDefRepoInfo.getFmtAttrNameByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_ATTRIBUTE_NAME));
			extAttrVal = curExtAttrRowDataMap.get(extAttrRepoInfo.getFmtAttrNameByKey(ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_ATTRIBUTE_NAME));
			if (extDefVal == null || extDefVal.equals("") || extAttrVal == null || extAttrVal.equals("") || !extDefVal.equals(extAttrVal)) 
			{
				return;
			} 
			else 
			{
				// Pairs each definition field name with its counterpart field name in the
				// attribute row.
				HashMap<String,String> extDefToExtAttrNameMap = new HashMap<String,String>();
				extDefToExtAttrNameMap.put(extDefRepoInfo.getFmtAttrNameByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_SEQ_NUM), extAttrRepoInfo.getFmtAttrNameByKey(ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_SEQ_NUM)); 
				extDefToExtAttrNameMap.put(extDefRepoInfo.getFmtAttrNameByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_ATTRIBUTE_TYPE), extAttrRepoInfo.getFmtAttrNameByKey(ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_ATTRIBUTE_TYPE)); 
				extDefToExtAttrNameMap.put(extDefRepoInfo.getFmtAttrNameByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_ATTRIBUTE_CODE_SET), extAttrRepoInfo.getFmtAttrNameByKey(ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_ATTRIBUTE_CODE_SET)); 
				extDefToExtAttrNameMap.put(extDefRepoInfo.getFmtAttrNameByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_ATTRIBUTE_LIMIT_VALUES), extAttrRepoInfo.getFmtAttrNameByKey(ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_ATTRIBUTE_LIMIT_VALUES)); 
				extDefToExtAttrNameMap.put(extDefRepoInfo.getFmtAttrNameByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_UNITS_CODE_SET), extAttrRepoInfo.getFmtAttrNameByKey(ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_UNITS_CODE_SET)); 
				extDefToExtAttrNameMap.put(extDefRepoInfo.getFmtAttrNameByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_UNITS_LIMIT_VALUES), extAttrRepoInfo.getFmtAttrNameByKey(ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_UNITS_LIMIT_VALUES)); 
				extDefToExtAttrNameMap.put(extDefRepoInfo.getFmtAttrNameByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_IS_REPEATABLE), extAttrRepoInfo.getFmtAttrNameByKey(ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_IS_REPEATABLE)); 
				extDefToExtAttrNameMap.put(extDefRepoInfo.getFmtAttrNameByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_REPEAT_SEPARATOR), extAttrRepoInfo.getFmtAttrNameByKey(ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_REPEAT_SEPARATOR)); 
				extDefToExtAttrNameMap.put(extDefRepoInfo.getFmtAttrNameByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_GROUP), extAttrRepoInfo.getFmtAttrNameByKey(ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_GROUP)); 
				extDefToExtAttrNameMap.put(extDefRepoInfo.getFmtAttrNameByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_GROUP_SORT), extAttrRepoInfo.getFmtAttrNameByKey(ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_GROUP_SORT)); 
				extDefToExtAttrNameMap.put(extDefRepoInfo.getFmtAttrNameByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_ATTRIBUTE_REQUIRED), extAttrRepoInfo.getFmtAttrNameByKey(ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_ATTRIBUTE_REQUIRED)); 
				extDefToExtAttrNameMap.put(extDefRepoInfo.getFmtAttrNameByKey(ExtendedDefinitionRepoInfo.EXTENDED_DEF_FMT_ATTR_DATA_SIZE), extAttrRepoInfo.getFmtAttrNameByKey(ExtendedAttributeRepoInfo.EXTENDED_ATTR_FMT_ATTR_DATA_SIZE));
				
				String extDefName = "";
				String extAttrName = "";
				Iterator<String> it = extDefToExtAttrNameMap.keySet().iterator();
				while(it.hasNext()) 
				{
					extDefName = it.next();
					extAttrName = extDefToExtAttrNameMap.get(extDefName);
					extDefVal= curExtDefRowDataMap.get(extDefName);
					extAttrVal = curExtAttrRowDataMap.get(extAttrName);
					// Only blank definition fields are filled, and the definition row map is
					// changed in place. An existing value is never overwritten, while a missing
					// attribute value is copied as null.
					if (extDefVal == null || extDefVal.equals("")) 
					{
						curExtDefRowDataMap.put(extDefName, extAttrVal);
					}
				} //end while
			} //end if
		}
		return;
	}

    /**
	 * Returns the item count.  
	 * 
	 * @param repositoryName
	 *            a repositoryObject
	 * @param savedSet
	 *            saved set of the repository item
	 * @param searchConditions
	 *            search condition of the attributes 
	 * @param isANDIndicator
	 *            condition indicator of the search 
	 * @param bsession            		
	 *            current session 
     * @return int / the item count.    
     * @throws Exception
 	 * */
	
	public static int getItemCount(String repositoryName, SavedSet savedSet, SearchCondition[] searchConditions,boolean isANDIndicator,Bsession bsession ) throws Exception
	{
		int itemCount = 0;
		try
		{
			// savedSet is required here and dereferenced directly. A saved set id that does not
			// resolve is reported as an invalid saved set.
			BsavedSet bSavedSet = SavedSetFacade.getNewInstance().getSavedSet(new Long(savedSet.getSavedSetId()), bsession);
			if (bSavedSet == null)	{
				logger.severe(epimEnvMgr.getMessageByLocale("epim.helper.invalidSavedSet", bsession)+ " " +savedSet.getSavedSetId());
				throw new Exception(epimEnvMgr.getMessageByLocale("epim.helper.invalidSavedSet", bsession) + " " + savedSet.getSavedSetId());
			}
						
			// The repository is looked up by name for its id, then reloaded by id to get the
			// MasterRepositoryObject the search conversion takes.
			BmasterRepository masterRep = RepositoryFacade.getNewInstance().getMasterRepository(repositoryName,bsession);
			MasterRepositoryObject masterRepositoryObj =  RepositoryFacade.getNewInstance().getMasterRepository(masterRep.getMasterRepositoryId(),bsession);
			
			BtextSearchConfig textSearchConfig =  EPIMUtility.convertSearchConditionsToTextSearchConfig(searchConditions, isANDIndicator, masterRepositoryObj, bsession);
			itemCount = RepositoryDataFacade.getNewInstance().getTotalCount(masterRepositoryObj, bSavedSet, textSearchConfig, bsession);

		}
		catch (CatalogException ce)
		{
			logger.severe(ce.getNestedMessages());
			throw new Exception(ce.getNestedMessages());
		}
		catch (Exception e)
		{
			logger.severe(e.getMessage());
			throw e;
		}
		finally
		{
			logger.fine("Exit.");
		}
		return itemCount;
	}
	
	/**
	 * Returns the final list of item id.
	 * 
	 * @param repositoryName
	 * @param savedSet
	 * @param searchConditions 
	 * @param isANDIndicator
	 * @param bsession
     * @return ArrayList<Long> - the item id list.
 	 * */
	
	
	public static ArrayList<Long> getItemIdList(String repositoryName, SavedSet savedSet, SearchCondition[] searchConditions,boolean isANDIndicator,Bsession bsession )
            throws Exception {
		
		try
		{
			BsavedSet bSavedSet = null;
			
			// Unlike getItemCount, savedSet is optional here. When it is null, no saved set is
			// passed to the where clause or the id query.
			if(savedSet != null)
			{
				bSavedSet = SavedSetFacade.getNewInstance().getSavedSet(new Long(savedSet.getSavedSetId()), bsession);
				if (bSavedSet == null)	{
					logger.severe(epimEnvMgr.getMessageByLocale("epim.helper.invalidSavedSet", bsession)+ " " +savedSet.getSavedSetId());
					throw new Exception(epimEnvMgr.getMessageByLocale("epim.helper.invalidSavedSet", bsession) + " " + savedSet.getSavedSetId());
				}
			}
			
			BmasterRepository masterRep = RepositoryFacade.getNewInstance().getMasterRepository(repositoryName,bsession);
			MasterRepositoryObject masterRepositoryObj =  RepositoryFacade.getNewInstance().getMasterRepository(masterRep.getMasterRepositoryId(),bsession);
			
			BtextSearchConfig textSearchConfig =  EPIMUtility.convertSearchConditionsToTextSearchConfig(searchConditions, isANDIndicator, masterRepositoryObj, bsession);
			
			int repositoryType = 0;  ArrayList<SearchCriteria> searchCriteria = null; String startWhereClause = null;
			 /** search clause for text search. */
			String textSearchWhereClause = RepositoryDataFacade.getNewInstance().getWhereClauseForTextSearch(masterRep.getBprofile()
					.getProfileId(), repositoryType,
					masterRep.getMasterRepositoryId(),textSearchConfig, bSavedSet);
            // The row window is fixed at 1 to 1000, so at most that range of ids is requested no
            // matter how many items match. Filtering comes only from the text search where clause
            // and the saved set.
            CustomRepositoryItemList itemList = RepositoryDataFacade.getNewInstance().getItemIdList(
					masterRepositoryObj, null, searchCriteria, startWhereClause,bSavedSet,null, textSearchWhereClause,
					1, 1000, bsession);
			if(itemList == null){
				return null;
			} else {
			    return itemList.getItemsIdList();
            }
		}
		catch (CatalogException ce)
		{
			logger.severe(ce.getNestedMessages());
			throw new Exception(ce.getNestedMessages());
		}
		catch (Exception e)
		{
			logger.severe(e.getMessage());
			throw e;
		}
		finally
		{
			logger.fine("Exit.");
		}
		
	}
	

}
