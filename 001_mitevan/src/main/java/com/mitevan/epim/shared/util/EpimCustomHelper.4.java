package com.mitevan.epim.shared.util;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.webservice.KeyValuePair;
import com.mitevan.epim.webservice.SearchCondition;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Session;

public class EpimCustomHelper
{

	/** The epim env mgr. */
	private static final EnvironmentManager epimEnvMgr = EnvironmentManager.getInstance();

	/** The logger. */
	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");

	/** 
	 * Get system name for a specific attribute 
	 * 	
	 * @param   mro        MasterRepositoryObject
	 * @param   attrName   Attribute name
	 * @return  String  system name
	 */
	public static String systemName(MasterRepositoryObject mro, String attrName)
	{
		// A name that already starts with "F_" is returned as is, so callers may mix display names
		// and system names in one request. The check is case-sensitive, so "f_252" still goes
		// through the name lookup below.
		if (attrName.startsWith("F_"))
		{
			return attrName;
		}
		String fName = attrName;
		// ITEM_ID is never mapped. It is returned as given.
		if (!(attrName.equalsIgnoreCase("ITEM_ID")))
		{
			if ((mro.getRepositoryFmtAttrMappingList() != null) && (mro.getRepositoryFmtAttrMappingList().size() > 0))
			{
				Iterator<BrepositoryFmtAttrMapping> iter = mro.getRepositoryFmtAttrMappingList().iterator();
				while (iter.hasNext())
				{
					BrepositoryFmtAttrMapping fmtAttrMapping = (BrepositoryFmtAttrMapping) iter.next();
					BformatAttr bfa = fmtAttrMapping.getBformatAttr();
					if (bfa.getName() != null)
					{
						// Names match case-insensitively and the first matching mapping wins. For
						// example, a display name "size" mapped to format attribute 252 becomes
						// "F_252". A name with no match comes back unchanged.
						if (bfa.getName().equalsIgnoreCase(attrName))
						{
							fName = "F_" + bfa.getFormatAttrId().intValue();
							break;
						}
					}
				}
			}
		}
		return fName;
	}

	/**
	 * Checks specified attributes to determine whether the user has a privilege allowing the operation to be performed on the attribute based on the bitmask.
	 * @param repoId  the repository id
	 * @param savedSetRepositoryId the saved set repository id
	 * @param attrList attributes as names (listType 1), KeyValuePairs (listType 2) or SearchConditions (listType 3)
	 * @param listType kind of the entries in attrList
	 * @param bitMask bit to check for
	 * @param session Bsession object
	 * @throws Exception 
	 */
	public static void checkAttrPermissions(Long repoId, Long savedSetRepositoryId, List<?> attrList, int listType, int bitMask, Bsession session) throws Exception
	{
	    SecurityFacade sf_ = SecurityFacade.getNewInstance();
        
        // If user is super user, let go 
        if (DataAccessHelper.doesUserHaveAdminPrivilege(session.getBuser().getUserId().longValue())) 
        {
            return;
        }
	
	    AttrSecurityObject aso;
	    HashMap<Long, AttrSecurityObject> securityMap = null;
	    // When a saved set is given, its security map is used in place of the repository's own.
	    if (savedSetRepositoryId != null)
	    {
	        securityMap = sf_.getAttrSecurityMap(savedSetRepositoryId, 0, session);
	    }
	    else
	    {
	        securityMap = sf_.getAttrSecurityMap(repoId, 0, session);
	    }
	    Iterator<?> it = attrList.iterator();
	        
	    Long formatAttrId = null;
	    String attrName = null;

	    while (it.hasNext())
	    {
	        if (listType == 1)
	            attrName = (String) it.next();
	        else if (listType == 2)
	        {
	            KeyValuePair kvp = (KeyValuePair) it.next();
	            attrName = kvp.getKey();
	        }
	        else if (listType == 3)
	        {
	            SearchCondition sc = (SearchCondition) it.next();
	            attrName = sc.getAttributeName();
	        }
	        try
	        {
	            // Names must be in system form such as "F_252". Any name that cannot be turned
	            // into a format attribute id is reported as an invalid attribute.
	            formatAttrId = EPIMUtility.getFormatAttrIdFromFName(attrName);
	        }
	        catch (Exception e)
	        {
	            throw new RemoteException("ssb.item.create.invalid.attribute" + attrName);
	        }
	    	aso = securityMap.get(formatAttrId);
	        // An attribute missing from the security map counts as having no privilege. It is
	        // rejected with the same message as a failed bit check.
	        if (aso == null)
	        {
	            throw new RemoteException("ssb.item.create.invalid.attribute" + attrName);
	        }
	        // Every bit in bitMask must be set on the attribute. For example, with bitMask 2, a
	        // stored mask of 3 passes and a stored mask of 1 fails. The first failing attribute
	        // stops the loop.
	        if ((aso.getBitMask() & bitMask) != bitMask)
	            throw new RemoteException("ssb.item.create.invalid.attribute" + attrName);
	    }
	}

	/**
	 * Allow/NotAllow nonXML field update
	 * @param nonXMLField name of the non-xml field
	 * @return whether the field may be updated
	 */
	public static boolean nonXMLFieldUpdateAllowed(String nonXMLField)
	{
		// The name is trimmed and uppercased before the whitelist test, so " record_state " is
		// allowed. A null name throws.
		String field = nonXMLField.trim().toUpperCase();
		// Only these four state columns may be set directly. Callers reject any other name that
		// lacks the "F_" prefix.
		if (field.equalsIgnoreCase("RECORD_STATE") ||
			field.equalsIgnoreCase("STATE_UPDATE_MSG") ||
			field.equalsIgnoreCase("PRODUCTION_STATE") ||
			field.equalsIgnoreCase("WORKFLOW_STATE"))
			return true;
		return false;
	}

	/** 
	 * Update a catalog item, using a key-value pair of repository attribute name and value
	 * 	
	 * @param   itemId   ItemId of item to be updated
	 * @param   item     Key-value pair of attribute name and value
	 * @param   bsession Bsession
	 * 
	 * @return  boolean whether the item is updated or not
	 */
	public static boolean updateItem(MasterRepositoryObject mro, long itemId, Hashtable<String, String> item, Bsession bsession, Session session, Connection conn)
	{
		return updateItemTriggerOption(mro, itemId, item, false, bsession, session, conn);
	}

	/** 
	 * Update a catalog item, using a key-value pair of repository attribute name and value
	 * 	
	 * @param   itemId   ItemId for item to be updated
	 * @param   item     Key-value pair of attribute name and value
	 * @param   bsession Bsession
	 * 
	 * @return  boolean whether the item is updated or not
	 */

	public static boolean updateItemTriggerOption(MasterRepositoryObject mro,
			                      long itemId,
			                      Hashtable<String, String> item,   // attribute <name, value>
			                      boolean trigger,
			                      Bsession bsession,
			                      Session session,
			                      Connection conn)
	{
		RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
		RepositoryItemFacade rif_ = RepositoryItemFacade.getNewInstance();

		boolean itemUpdated = false;
		if (mro != null) {
			// Hashtable allows no null keys or values, so every slot in this array is filled with
			// non-null data.
			KeyValuePair[] kvp = new KeyValuePair[item.size()];
			int index = 0;
			for (Iterator<String> attr = item.keySet().iterator(); attr
					.hasNext();) {
				String attributeName = (String) attr.next();
				String key = systemName(mro, attributeName);
				String value = (String) item.get(attributeName);

				logger.info("EpimCustomHelper.updateItemTriggerOption: attribute("
								+ index
								+ ") name="
								+ attributeName
								+ " key="
								+ key
								+ " value=" + value);
				kvp[(index++)] = new KeyValuePair(key, value);

			}
			try
			{
				logger
						.info("EpimCustomHelper.updateItemTriggerOption: attempting to update item");
				ArrayList<KeyValuePair> xmlList = new ArrayList<KeyValuePair>();
				HashMap<String, String> nonXMLMap = new HashMap<String, String>();
				boolean itemNeedUpdate = false;
				try
				{
					for (int i = 0; i < kvp.length; ++i) {
						if (kvp[i].getKey() != null) {
							String key = kvp[i].getKey().trim()
									.toUpperCase();
							// The uppercased key is used only to classify the entry. The
							// KeyValuePair stored in xmlList keeps the key as produced by
							// systemName.
							if (key.startsWith("F_"))
								xmlList.add(kvp[i]);
							else if (nonXMLFieldUpdateAllowed(key))
								nonXMLMap.put(key, kvp[i].getValue());
							else {
								logger
										.severe("Non XML Attribute("
												+ key
												+ ") does not exist or update is not allowed.");
								throw new Exception(
										"Non XML Attribute("
												+ key
												+ ") does not exist or update is not allowed.");
							}
						}
					}

					// The item is stored only when at least one "F_" attribute is present.
					// State-only input leaves itemUpdated false.
					if (xmlList.size() > 0)
						itemNeedUpdate = true;
				}
				catch (Exception e)
				{
					// Validation errors are rewrapped so the outer RemoteException handler logs
					// them.
					throw new RemoteException(e.getMessage());
				}

				CustomRepositoryItem itemCri = null;
				BmasterRepository bmr = null;
				boolean hasAllPermissions = false;
				hasAllPermissions = DataAccessHelper
						.doesUserHaveAdminPrivilege(bsession.getBuser()
								.getUserId().longValue());
				bmr = mro.getMasterRepository();
				long profileId = bmr.getBprofile().getProfileId();

				// Permissions are checked before the item is loaded, using KeyValuePair entries
				// (listType 2) and bit 2.
				if (hasAllPermissions == false) {
					checkAttrPermissions(mro.getMasterRepository()
							.getRepositoryId(), null, xmlList, 2, 2, bsession);
				}

				// The current item is loaded first, so attributes not in the request keep their
				// stored values when it is saved.
				itemCri = rdf_.getItem(new Long(itemId), mro, false, bsession);
				if (itemCri == null) {
					logger.severe(epimEnvMgr.getMessageByLocale(
							"ssb.item.not.found", bsession)
							+ " item id:" + itemId);
					throw new Exception(epimEnvMgr.getMessageByLocale(
							"ssb.item.not.found", bsession)
							+ " item id:" + itemId);
				}
				// Items that are not editable are refused before any value is changed.
				if (!itemCri.getIsEditable()) {
					logger
							.severe(epimEnvMgr.getMessageByLocale(
									"ssb.item.not.allow.edit", bsession)
									+ " item id:" + itemId);
					throw new Exception(epimEnvMgr.getMessageByLocale(
							"ssb.item.not.allow.edit", bsession)
							+ " item id:" + itemId);
				}

				if (itemNeedUpdate) {
					HashMap<String, CustomFormatAttrValue> itemMap = itemCri
							.getItemMap();
					// Non-admin keys were already checked against the security map above, so they
					// are written directly.
					if (hasAllPermissions == false) {
						Iterator<KeyValuePair> it1 = xmlList.iterator();
						while (it1.hasNext()) {
							KeyValuePair kvPair = (KeyValuePair) it1.next();
							String key = kvPair.getKey();
							CustomFormatAttrValue cfav = new CustomFormatAttrValue(
									key, kvPair.getValue());
							itemMap.put(key, cfav);
						}
					} else {
						// Admins skipped the security check. Each key is instead validated against
						// the repository's mappings, so unknown attributes are still rejected.
						Iterator<KeyValuePair> it1 = xmlList.iterator();
						Long formatAttrId = null;
						while (it1.hasNext()) {
							KeyValuePair kvPair = (KeyValuePair) it1.next();
							String key = kvPair.getKey();
							try {
								formatAttrId = EPIMUtility
										.getFormatAttrIdFromFName(key);
							} catch (Exception e) {
								throw new Exception(
										epimEnvMgr.getMessageByLocale(
												"ssb.item.create.invalid.attribute",
												bsession) + " key:" + key);
							}
							if (mro.getBrepositoryFmtAttrMappingHash().get(
									formatAttrId) == null) {
								throw new Exception(
										epimEnvMgr.getMessageByLocale(
												"ssb.item.create.invalid.attribute",
												bsession) + " key:" + key);
							}
							CustomFormatAttrValue cfav = new CustomFormatAttrValue(
									key, kvPair.getValue());
							itemMap.put(key, cfav);
						}
					}
					itemCri.setProfileId(new Long(profileId));
					String mediaZipFileName = null;
					List<BitemSecurity> itemSecurityList = null;
					boolean needToRetrieveItemSecurityList = false;
					// The trigger flag is passed through. updateItem always passes false.
					rif_.storeItem(itemCri, false, trigger, mediaZipFileName,
							itemSecurityList, needToRetrieveItemSecurityList,
							bsession);
					itemUpdated = true;
				}

			} catch (RemoteException e) {
				logger.severe("EpimCustomHelper.updateItemTriggerOption: failed: "
								+ e.getMessage());
				e.printStackTrace();
			}
			catch (Exception r)
			{
				logger.severe("EpimCustomHelper.updateItemTriggerOption: failed: "
								+ r.getMessage());
				r.printStackTrace();
			}
		} else {
			// A null repository object gives false without touching the item.
			logger.severe("EpimCustomHelper.updateItemTriggerOption: repository  not found.");
		}
		return itemUpdated;
	}

	/**
	 * This create item interface which create item given a MasterRepositoryObject and a Hashtable<String,String> attr,value pairs.
	 * The Hashtable is converted into an array of KeyValuePair in order to create item in Data Facade
	 * It expect the input Hashtable value is in the certain format, for example
	 *       the attribute name or system name F_id (e.g. F_252) as key,
	 *       the value should be the data value to be put into repository (such as "XXL" for size) as value
	 * @param MasterRepositoryObject mro
	 * @param Hashtable<String,String> item
	 * @param Bsession bsession
	 * @param Session  session
	 * @param Connection conn
	 * @return itemId, which stays -1
	 */
    public static long createItem(MasterRepositoryObject mro,
        Hashtable<String, String> item, // attr <name, value>
        Bsession bsession, Session session, Connection conn) {
        RepositoryItemFacade rif_ = RepositoryItemFacade.getNewInstance();
        long itemId = -1;
        logger.info("EpimCustomHelper.createItem("
            + mro.getMasterRepository().getName());
        String repName = mro.getMasterRepository().getName();
        KeyValuePair[] kvp = new KeyValuePair[item.size()];
        int index = 0;
        for (Enumeration<String> attr = item.keys(); attr.hasMoreElements();) {
            String attributeName = (String) attr.nextElement();
            String key = systemName(mro, attributeName);
            String value = (String) item.get(attributeName);

            logger.info("EpimCustomHelper.createItem: attribute(" + index
                + ") name=" + attributeName + " key=" + key + " value=" + value);
            kvp[(index++)] = new KeyValuePair(key, value);
        }
        try {
            logger.severe("EpimCustomHelper.createItem: attempting to create item");
            boolean hasAllPermissions = false;
            hasAllPermissions = DataAccessHelper
                .doesUserHaveAdminPrivilege(bsession.getBuser().getUserId().longValue());
            // Creation needs admin privilege or a repository that allows adding items.
            if ((hasAllPermissions == true) || (mro.getMasterRepository().canAddItems())) {
                ArrayList<KeyValuePair> xmlList =
                    new ArrayList<KeyValuePair>();
                HashMap<String, String> nonXMLMap = new HashMap<String, String>();
                boolean itemNeedUpdate = false;
                boolean statusNeedUpdate = false;
                try {
                    for (int i = 0; i < kvp.length; ++i) {
                        if (kvp[i].getKey() != null) {
                            String key = kvp[i].getKey().trim().toUpperCase();
                            if (key.startsWith("F_")) {
                                xmlList.add(kvp[i]);
                            } else if (nonXMLFieldUpdateAllowed(key)) {
                                nonXMLMap.put(key, kvp[i].getValue());
                            } else {
                                logger.severe("Non XML Attribute(" + key
                                    + ") does not exist or update is not allowed.");
                                throw new Exception("Non XML Attribute("
                                    + key
                                    + ") does not exist or update is not allowed.");
                            }
                        }
                    }
                    // State fields are applied only together with at least one "F_" attribute.
                    // Input with state fields alone ends at the "Item data is null or empty"
                    // exception.
                    if (xmlList.size() > 0) {
                        itemNeedUpdate = true;
                        if (nonXMLMap.size() > 0)
                            statusNeedUpdate = true;
                    }
                    
                    // Permissions are checked with KeyValuePair entries (listType 2) and bit 2.
                    if ((hasAllPermissions == false) && (itemNeedUpdate == true))
                    {
                        checkAttrPermissions(mro.getMasterRepository().getMasterRepositoryId(), null, xmlList, 2, 2, bsession);
                    }

                    if (itemNeedUpdate) {
                        HashMap<String, CustomFormatAttrValue> itemMap =
                            new HashMap<String, CustomFormatAttrValue>(); // <fmtAttrIdName, CustomFormatAttrValue>

                        // Repository defaults are put into itemMap first, so values supplied by
                        // the caller replace them at the put below.
                        List<BrepositoryFmtAttrMapping> list =
                            mro.getRepositoryFmtAttrMappingList();

                        Iterator<BrepositoryFmtAttrMapping> it = list.iterator();
                        HashMap<String, Long> formatAttrIds =
                            new HashMap<String, Long>();
                        while (it.hasNext()) {
                            BrepositoryFmtAttrMapping rfam = it.next();
                            String defaultValue = rfam.getAttrDefault();
                            String key =
                                "F_" + rfam.getBformatAttr().getFormatAttrId();
                            if (defaultValue != null) {
                                CustomFormatAttrValue formatAttrValue =
                                    new CustomFormatAttrValue(key, defaultValue);
                                itemMap.put(key, formatAttrValue);
                            }
                            // Every mapped attribute is recorded, even one with no default, so
                            // this map is the full set of attributes the repository accepts.
                            formatAttrIds.put(key, rfam.getBformatAttr()
                                .getFormatAttrId());
                        }

                        Iterator<KeyValuePair> it1 = xmlList.iterator();
                        while (it1.hasNext()) {
                            KeyValuePair kvPair = (KeyValuePair) it1.next();
                            String key = kvPair.getKey();
                            // Keys are compared exactly against "F_" plus the id. A key such as
                            // "f_252" passes the uppercased prefix test above but is rejected
                            // here.
                            if (!formatAttrIds.containsKey(key)) {
                                throw new Exception(epimEnvMgr.getMessageByLocale(
                                    "ssb.item.create.invalid.attribute", bsession)
                                    + key, null);
                            }
                            CustomFormatAttrValue formatAttrValue =
                                new CustomFormatAttrValue(key, kvPair.getValue());
                            itemMap.put(key, formatAttrValue);
                        }

                        // A returned id of 0 means the profile has no GTIN attribute. Otherwise
                        // the GTIN key is always present in itemMap, with a null value when not
                        // supplied.
                        int gtinId =
                            FmtAttrManager.getInstance().getFormatAttrIdForGTIN(
                                mro.getMasterRepository().getBprofile()
                                    .getProfileId());
                        if ((gtinId != 0)
                            && (itemMap.get("F_" + gtinId) == null)) {
                            itemMap.put("F_" + gtinId, null);
                        }

                        // These are the state defaults for a new item. Supplied RECORD_STATE,
                        // PRODUCTION_STATE and WORKFLOW_STATE values override them.
                        BmasterRepositoryItem bmri = new BmasterRepositoryItem();
                        bmri.setRepositoryId(mro.getMasterRepository()
                            .getMasterRepositoryId());
                        bmri.setSyncAction(new Long(0L));
                        bmri.setRecordState(new Long(1L));
                        bmri.setProductionState(new Long(0L));
                        bmri.setWorkflowState(new Long(0L));
                        if (statusNeedUpdate) {
                            String actionStatus =
                                (String) nonXMLMap
                                    .get("RECORD_STATE");
                            // State values must parse as longs. A non-numeric value throws
                            // NumberFormatException, which the catch below turns into a
                            // RemoteException.
                            if (actionStatus != null)
                                bmri.setRecordState(new Long(Long
                                    .parseLong(actionStatus)));
                            String publicationStatus =
                                (String) nonXMLMap
                                    .get("PRODUCTION_STATE");
                            if (publicationStatus != null)
                                bmri.setProductionState(new Long(Long
                                    .parseLong(publicationStatus)));
                            String subscriberState =
                                (String) nonXMLMap
                                    .get("WORKFLOW_STATE");
                            if (subscriberState != null)
                                bmri.setWorkflowState(new Long(Long
                                    .parseLong(subscriberState)));
                        }
                        CustomRepositoryItem itemCri =
                            new CustomRepositoryItem(bmri);
                        itemCri.setProfileId(mro.getMasterRepository()
                            .getBprofile().getProfileId());
                        itemCri.setItemMap(itemMap);

                        String mediaZipFileName = null;
                        List<BitemSecurity> itemSecurityList = null;
                        boolean needToRetrieveItemSecurityList = false;
                        CustomRepositoryItem newItem =
                            rif_.storeItem(
                                itemCri,
                                false,
                                epimEnvMgr.isAllowEventHandlerForRepo(mro
                                    .getEventHandlerProfile()), mediaZipFileName,
                                itemSecurityList, needToRetrieveItemSecurityList,
                                bsession);
                        if (newItem != null) {
                            logger.severe("EpimCustomHelper.createItem: created item id="
                                + newItem.getItemId());
                        }
                    } else {
                        throw new RemoteException("Item data is null or empty.");
                    }
                } catch (CatalogException ce) {
                    logger.severe(ce.getNestedMessages());
                    throw new RemoteException(ce.getNestedMessages());
                } catch (Exception e) {
                    logger.severe(e.getMessage());
                    throw new RemoteException(e.getMessage());
                }
            } else {
                logger.severe(epimEnvMgr
                    .getMessageByLocale(
                        "repository.data.facade.error.storeItem.notCreatable",
                        bsession)
                    + " Repository:" + repName);
                throw new Exception(
                    epimEnvMgr
                        .getMessageByLocale(
                            "repository.data.facade.error.storeItem.notCreatable",
                            bsession) + " Repository:" + repName);
            }
        } catch (Exception r) {
            logger.severe("EpimCustomHelper.update: createItem failed: "
                + r.getMessage());
            r.printStackTrace();
        }
        return itemId;
    }

	/** 
	 * Get old value from the list of differences
	 * 	
	 * @param   attrName   Attribute name
	 * @param   diffList   List of RepositoryItemDiff
	 * 
	 * @return  String  old value
	 */
	public static String getOldValue(String attrName, List<RepositoryItemDiff> diffList)
	{
		String    oldVal = null;
		RepositoryItemDiff repoItemDiff = null;
		if (diffList != null) 
		{
			for (int i = 0; i < diffList.size(); i++)
			{
				repoItemDiff = (RepositoryItemDiff) diffList.get(i);
				// The first diff whose name matches case-insensitively is used. A null result can
				// mean no match, a null list, or a stored null old value.
				if (attrName.equalsIgnoreCase(repoItemDiff.getName())) 
				{ 
					oldVal = repoItemDiff.getOldValue(); 
					logger.info("Old value: " + oldVal);
					break;
				}

			}
		}
		return oldVal;
	}

	/**
	 * Returns if attribute changes
	 * 
	 * @param attrName Attribute name
	 * @param diffList List of RepositoryItemDiff
	 * 
	 * @return boolean   whether the old and new value of the attribute are different
	 */
	public static boolean attrChanged(String attrName, List<RepositoryItemDiff> diffList)
	{
		String    oldVal = null, newVal = null;
		RepositoryItemDiff repoItemDiff = null;
		boolean changed = false;
			
		for (int i = 0; i < diffList.size(); i++)
		{
			repoItemDiff = (RepositoryItemDiff) diffList.get(i);
			if (attrName.equalsIgnoreCase(repoItemDiff.getName())) 
			{ 
				oldVal = repoItemDiff.getOldValue(); 
				newVal = repoItemDiff.getNewValue(); 
				logger.info("Old value: " + oldVal);
				logger.info("New value: " + newVal);
				// Null and non-null count as a change, two nulls do not, and non-null values are
				// compared case-sensitively. An attribute with no diff entry counts as unchanged.
				if (((newVal == null) && (oldVal != null)) || 
					((newVal != null) && (oldVal == null)) ||
					((newVal != null) && (oldVal != null) && !newVal.equals(oldVal)))
				{
					changed = true;
				}
				break;
			}
		}
		return changed;
	}

	/**
	 * Returns new value
	 * 
	 * @param attrName    Attribte name
	 * @param diffList    List of RepositoryItemDiff
	 * 
	 * @return  String  updated value of the attribute
	 */
	public static String getNewValue(String attrName, List<RepositoryItemDiff> diffList)
	{
		String    newVal = null;
		RepositoryItemDiff repoItemDiff = null;
		if (diffList != null) 
		{
			for (int i = 0; i < diffList.size(); i++)
			{
				repoItemDiff = (RepositoryItemDiff) diffList.get(i);
				// The first case-insensitive match is used. A null result can mean no match, a
				// null list, or a null new value.
				if (attrName.equalsIgnoreCase(repoItemDiff.getName())) 
				{ 
					newVal = repoItemDiff.getNewValue(); 
					logger.info("New value: " + newVal);
					break;
				}

			}
		}
		return newVal;
	}

	/**
	 * Returns value from HashMap itemMap, which is key-value pair of attribute system name and its value
	 * 
	 * @param   mro MasterRepositoryObject
	 * @param   itemMap HashMap<String, CustomFormatAttrValue> itemMap
	 * @param   attrDisplayName attribute name
	 * 
	 * @return  String  value of the attribute, or an empty string if none
	 */
	public static String getItemMapValue(MasterRepositoryObject mro, HashMap<String, CustomFormatAttrValue> itemMap, String attrDisplayName)
	{
		String    returnValue = "";
		String systemName = systemName(mro, attrDisplayName);
		// ITEM_ID, a null map, or an attribute with no entry all give an empty string rather than
		// null.
		if (!attrDisplayName.equalsIgnoreCase("ITEM_ID") && (itemMap != null))
		{
			CustomFormatAttrValue cfav = (CustomFormatAttrValue)itemMap.get(systemName);
			if (cfav != null) returnValue = cfav.getValue();
		}
		return returnValue;
	}

}
