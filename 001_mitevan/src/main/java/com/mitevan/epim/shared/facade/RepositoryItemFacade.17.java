package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryItemHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.AuditObject;
import com.mitevan.epim.shared.model.extensions.CustomAuditObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.XMLUtils;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

public class RepositoryItemFacade extends BaseFacade {
	private SessionFactory factory;
	/**
	 * One shared manager serves every instance of this facade.
	 */
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	/**
	 * This list starts out null. getPrimaryKeyViewColNameList and getPrimaryKeyNameList iterate it
	 * without a null check, so it must be filled before either one runs.
	 */
	private ArrayList<BformatAttr> primaryKeyFormatAttrList = null;
	
	/**
	 * logic for adding a value to the map of data to be saved.
	 * @param isNewItem boolean
	 * @param needSequence boolean
	 * @param attrName String
	 * @param conn Connection
	 * @param returnMap HashMap<String, CustomFormatAttrValue>
	 * @param preSave PreSave
	 * @param existingItemMap HashMap<String, CustomFormatAttrValue>
	 * @param item CustomRepositoryItem
	 * @param allAttrNames ArrayList<String>
	 * @param session Session
	 * @throws Exception
	 */
	private void addValueToReturnMap(boolean isNewItem, boolean needSequence, String attrName, Connection conn,
			HashMap<String, CustomFormatAttrValue> returnMap, PreSave preSave, HashMap<String, CustomFormatAttrValue> existingItemMap,
			CustomRepositoryItem item, ArrayList<String> allAttrNames, Session session, Bsession bsession, List<Blanguage> languageExtList)
					throws Exception {
		// For a new item, only sequence attributes get an entry, and they get a null value. All
		// other attributes are left out of both maps.
		if (isNewItem) {
			// Because of short-circuit evaluation, isSequence is only consulted when needSequence
			// is true.
			if (needSequence && isSequence(attrName, conn)) {
				CustomFormatAttrValue fav = new CustomFormatAttrValue(attrName, null);
				returnMap.put(attrName, fav);
				preSave.addToItemMapToSave(attrName, fav);
			}
		} else {
			// The map loaded here is assigned to the parameter only. A caller that passed null
			// still holds null and gets a fresh load on each call.
			if (existingItemMap == null) {
				existingItemMap = fillInAttrDataRetrieveItem(item, allAttrNames, session, bsession, conn, languageExtList);
			}
			if (existingItemMap != null) {
				CustomFormatAttrValue fav = existingItemMap.get(attrName);
				// Attributes that are not in the stored item are left out, not added as empty
				// values.
				if (fav != null) {
					returnMap.put(attrName, fav);
					preSave.addToItemMapToSave(attrName, fav);
				}
			}
		}
	}
	
	/**
	 * Get the list of languages supported 
	 * @param bsession Bsession
	 * @return List<Blanguage>
	 * @throws Exception
	 */
	private static List<Blanguage> getSupportedLanguageList(Bsession bsession) throws Exception {
		AdminFacade adminFacade = AdminFacade.getNewInstance();
		List<Blanguage> retVal = adminFacade.getLanguageList(bsession);
		return retVal;
	}

	/**
	 * Method fillInAttrDataRetrieveItem.
	 * @param item CustomRepositoryItem
	 * @param allAttrNames ArrayList<String>
	 * @param session Session
	 * @param bsession Bsession
	 * @param conn Connection
	 * @param languageExtList List<Blanguage>
	 * @return HashMap<String,CustomFormatAttrValue>
	 * @throws Exception
	 */
	private HashMap<String, CustomFormatAttrValue> fillInAttrDataRetrieveItem(CustomRepositoryItem item, ArrayList<String> allAttrNames, 
			Session session, Bsession bsession, Connection conn, List<Blanguage> languageExtList) throws Exception {
		// Returns null when the master item is not found. When it is found, every name in
		// allAttrNames gets an entry.
		HashMap<String, CustomFormatAttrValue> existingItemMap = null;
		getLogger().log(Level.INFO, "enter");
        ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
        SearchCriteria idCriterion = new SearchCriteria("itemId", "=", item.getItemId());
        searchCriteria.add(idCriterion);
		BmasterRepositoryItem mRepItem =  
		BmasterRepositoryItem.getItem(bsession, searchCriteria, true);
		if (mRepItem != null) {
			ItemData itemData = new ItemData(mRepItem);
			//convert XML into HashMap
			existingItemMap = new HashMap<String, CustomFormatAttrValue>();
			Iterator<String> allAttrIter = allAttrNames.iterator();
			while (allAttrIter.hasNext()) {
				String attrName = allAttrIter.next();
				// If the element lookup throws, the value stays "". If it returns null without
				// throwing, null is stored.
				String value = "";
				BformatAttr fa = fmtAttrManager.getFormatAttrObj(attrName);
				try {
					value = itemData.getElement(attrName);
				} catch (Exception e) {
					//do nothing, value not in XML
				}
				CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(attrName, value);
				existingItemMap.put(attrName, formatAttrValue);
				if (EPIMUtility.needToProcessLanguages(languageExtList, fa)) {
					String origAttrName = attrName;
					Iterator<Blanguage> languageIter = languageExtList.iterator();
					while (languageIter.hasNext()) {
						Blanguage lang = languageIter.next();
						String ext = lang.getExtension();
						// The base name is kept so each language suffix is added to it afresh,
						// e.g. "Color" with extension "fr" gives "Color_fr".
						attrName = origAttrName + "_" + ext;
						// Unlike the base lookup, an exception here is not caught and leaves the
						// method.
						value = itemData.getElement(attrName);
						// Only language variants that have a value are added.
						if (value != null) {
							CustomFormatAttrValue fav = new CustomFormatAttrValue(attrName, value);
							existingItemMap.put(attrName, fav);
						}
					}
				}
			}
		}
		getLogger().log(Level.INFO, "exit");		
		return existingItemMap;
	}
	
	/**
	 * Set the primary key "value" based on pkeyNum
	 * taken from the BmasterRepositoryItem
	 * @param value String
	 * @param mRepItem BmasterRepositoryItem
	 * @param pkeyNum int
	 * @return String
	 * @throws Exception
	 */
	private static String assignPkeyValue(String value, BmasterRepositoryItem mRepItem, int pkeyNum) throws Exception {
		// A pkeyNum outside 1 to 5 returns the value passed in, unchanged.
		String returnValue = value;
		if (pkeyNum == 1) {
			returnValue = mRepItem.getPkCol1();
		} else if (pkeyNum == 2) {
			returnValue = mRepItem.getPkCol2();
		} else if (pkeyNum == 3) {
			returnValue = mRepItem.getPkCol3();
		} else if (pkeyNum == 4) {
			returnValue = mRepItem.getPkCol4();
		} else if (pkeyNum == 5) {
			returnValue = mRepItem.getPkCol5();
		}
		return returnValue;
	}
	
	/**
	 * Check to see if primary key columns will not fit in DB table
	 * @param mRepItem BmasterRepositoryItem
	 * @return boolean
	 * @throws Exception
	 */
	private static boolean priKeyColLengthProblem(BmasterRepositoryItem mRepItem) throws Exception {
		boolean retVal = false;
		// The item fails if any single column is longer than its limit. Null columns are skipped.
		// E.g. a 33-character column 4 gives true, and so does a 121-character column 3.
		final int PK_COL_1_LEN = 128;
		final int PK_COL_2_LEN = 128;
		final int PK_COL_3_LEN = 120;
		final int PK_COL_4_LEN = 32;
		final int PK_COL_5_LEN = 32;
		if (mRepItem.getPkCol1() != null && mRepItem.getPkCol1().length() > PK_COL_1_LEN) {
			retVal = true;
		}
		if (mRepItem.getPkCol2() != null && mRepItem.getPkCol2().length() > PK_COL_2_LEN) {
			retVal = true;
		}
		if (mRepItem.getPkCol3() != null && mRepItem.getPkCol3().length() > PK_COL_3_LEN) {
			retVal = true;
		}
		if (mRepItem.getPkCol4() != null && mRepItem.getPkCol4().length() > PK_COL_4_LEN) {
			retVal = true;
		}
		if (mRepItem.getPkCol5() != null && mRepItem.getPkCol5().length() > PK_COL_5_LEN) {
			retVal = true;
		}
		return retVal;
	}
	
	/**
	 * Construct the primary key string
	 * from the BmasterRepositoryItem primary key columns
	 * @param mRepItem BmasterRepositoryItem
	 * @return String
	 * @throws Exception
	 */
	private static String getPrimaryKeyString(BmasterRepositoryItem mRepItem) throws Exception {
		// Non-null columns 1 to 4 are escaped and joined with ", ". E.g. "A", null, "B" gives "A,
		// B". If all are null, the result is "".
		String value = "";
		boolean first = true;
		if (mRepItem.getPkCol1() != null) {
			value = XMLUtils.substituteXmlSpecialChars(mRepItem.getPkCol1());
			first = false;
		}
		if (mRepItem.getPkCol2() != null) {
			if (!first) {
				value += ", ";
			}
			value += XMLUtils.substituteXmlSpecialChars(mRepItem.getPkCol2());
			if (first) { first = false; }
		}
		if (mRepItem.getPkCol3() != null) {
			if (!first) {
				value += ", ";
			}
			value += XMLUtils.substituteXmlSpecialChars(mRepItem.getPkCol3());
			if (first) { first = false; }
		}
		if (mRepItem.getPkCol4() != null) {
			if (!first) {
				value += ", ";
			}
			value += XMLUtils.substituteXmlSpecialChars(mRepItem.getPkCol4());
			if (first) { first = false; }
		}
		return value;
	}
	
    /**
     * Construct a String that uniquely identifies the item.
     * This is done by using the primary key attribute name and values.
     * Example: <Primary Key 1 Name>: <Primary Key 1 Value>, <Primary Key 2 Name>: <Primary Key 2 Value>
     * @param item CustomRepositoryItem
     * @return String
     */
    private static String constructItemIdentifierString(CustomRepositoryItem item) {
    	// Only map entries whose primary key sequence number is above 0 are included. They appear
    	// in the key set's iteration order, not in key sequence order.
    	String returnValue = "";
    	try {
	    	Iterator<String> itemIter = item.getItemMap().keySet().iterator();
	    	boolean firstKey = true;
	    	RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
	    	while (itemIter.hasNext()) {
	    		String colName = itemIter.next();
				String separator = "";
				int pKeySeqNum = repositoryDataFacade.getPrimaryKeySeqNum(colName);
				if (pKeySeqNum > 0) {
					if (firstKey) {
						firstKey = false;
					} else {
						separator = ", ";
					}
					returnValue += separator + repositoryDataFacade.getAttrName(colName) + ": " + ((CustomFormatAttrValue) item.
							getItemMap().get(colName)).getValue();
				}
	    	}
            return returnValue;
    	} catch (Exception e) {}
    	return returnValue;
    }
    
	// get primary key view column names for profile
	/**
	 * Method getPrimaryKeyViewColNameList.
	 * @param profileId int
	 * @return ArrayList<String>
	 * @throws Exception
	 */
	private ArrayList<String> getPrimaryKeyViewColNameList(int profileId) throws Exception {
		ArrayList<String> returnList = new ArrayList<String>();
		getLogger().log(Level.FINE, "Enter - profileId: " + profileId);
		Iterator<BformatAttr> it = primaryKeyFormatAttrList.iterator();
		while (it.hasNext()) {
			BformatAttr fAttr = it.next();
			if (fAttr.getBprofile().getProfileId().intValue() == profileId) {
				// View column names are "F_" plus the format attribute id, e.g. id 42 gives
				// "F_42".
				returnList.add("F_" + fAttr.getFormatAttrId().intValue());
			}
		}
		getLogger().log(Level.FINE, "Exit");
		return returnList;
	}
	
	/**
	 * Get list of AuditObject based on repositoryItemHistory argument.
	 * @param item1 ItemData
	 * @param item2 ItemData
	 * @param rih BrepositoryItemHistory
	 * @param searchCriList ArrayList<SearchCriteria>
	 * @param session Session
	 * @return ArrayList<AuditObject>
	 * @throws Exception
	 */
	private ArrayList<AuditObject> getAuditObjectList(ItemData item1, ItemData item2, BrepositoryItemHistory rih,
			ArrayList<SearchCriteria> searchCriList, Session session) throws Exception {
		ArrayList<AuditObject> resultAuditList = new ArrayList<AuditObject>();
		getLogger().log(Level.FINE, "Enter");
		// Loop through item1 document.
	    Document doc1 = item1.getDoc();
	    // Only attributes present in both documents can produce an audit entry. One found only in
	    // item2, or missing from item2, adds nothing.
	    boolean havePrimaryKeyList = false;
	    ArrayList<String> priKeyViewColNameList = null;	
	    RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
	    List<Content> item1Children = doc1.getContent();
	    
//		The following code loop over the top level in the XML document.
// 		Iterate on all of the elements.	    
		Iterator<Content> item1Iter = item1Children.iterator();
		while (item1Iter.hasNext()) { 
		    Content item1Element = item1Iter.next();
		    // Only children of top-level elements are checked. Non-element content such as text or
		    // comments is skipped.
		    if (item1Element instanceof Element) {
			    Element elem = (Element)item1Element;
			    List<Element> item1Attrs = elem.getChildren();
			    Iterator<Element> eItr = item1Attrs.iterator();
				while (eItr.hasNext()) {
					Element attr = eItr.next();
					
					getLogger().log(Level.FINE, "item1Child..." + attr.getName() + " VALUE: " + attr.getValue());
					getLogger().log(Level.FINE, "item2.getElement: " + item2.getElement(attr.getName()));
					// Found attribute from first document.
					
					// Get value from first document.
					String item1Value = XMLUtils.substituteXmlSpecialChars(attr.getValue());
					
			   		// Get value from second document. 
			   		// Use same attribute name.
			   		String item2Value = item2.getElement(attr.getName());
			   		if (item2Value != null) {
			   			item2Value = XMLUtils.substituteXmlSpecialChars(item2Value);
				   		// Both sides are escaped before they are compared, so the stored old and
				   		// new values are the escaped forms.
				   		if (item1Value.equals(item2Value)) {
					   		// values are same, continue processing
				   		} else {
					   		// values are different, not the same.
					   		// Values are in item1 and item2 documents.
					   		// Create new AuditObject
					   		AuditObject ao = new AuditObject();
				 	  		ao.setAction(rih.getModifyAction());
				 	  		ao.setChangeDate(rih.getModificationDatetime());
							ao.setChangerLogin(rih.getUserLogin());
				 	  		ao.setFieldName(repositoryDataFacade.getAttrName(attr.getName()));
				 	  		ao.setNewValue(item2Value);
				 	  		ao.setOldValue(item1Value);
				 	  		
				 	  		// The primary key column list is worked out once, from the profile of
				 	  		// the first attribute that differs. Every later difference in this
				 	  		// document reuses that list.
				 	  		if (!havePrimaryKeyList) {
								int profileId = getAttrProfileId(attr.getName(), session);
							 	priKeyViewColNameList = getPrimaryKeyViewColNameList(profileId);
							 	havePrimaryKeyList = true;
				 	  		}
					 		ao.setPrimaryKeyValueList(getPrimaryKeyValueList(priKeyViewColNameList, item2));
					 		
				 	  		resultAuditList.add(ao);
				   		}
			   		} else {
			   			// Attribute deleted.
			   			item2Value = "ATTRIBUTE DELETED";
			   		}
				}
		    }
		}
		getLogger().log(Level.FINE, "Exit");
		return resultAuditList;
	}
	
	/**
	 * Method getAttrProfileId.
	 * @param colName String
	 * @param session Session
	 * @return int
	 * @throws Exception
	 */
	private int getAttrProfileId(String colName, Session session) throws Exception {
		// Profile 1 is used when the column is not known to the format attribute manager.
		int returnId = 1;
		getLogger().log(Level.FINE, "Enter - colName: " + colName);
		BformatAttr fmtAttr = fmtAttrManager.getFormatAttrObj(colName);
		if (fmtAttr != null) {
			returnId = fmtAttr.getBprofile().getProfileId().intValue();
		}
		getLogger().log(Level.FINE, "Exit");
		return returnId;
	}
	
	/**
	 * Get primary key attribute names for profile
	 * @param profileId
	 * @return ArrayList<String>
	 * @throws Exception 
	 */
	private ArrayList<String> getPrimaryKeyNameList(int profileId) throws Exception {
		ArrayList<String> returnList = new ArrayList<String>();
		getLogger().log(Level.FINE, "Enter - profileId: " + profileId);
		Iterator<BformatAttr> it = primaryKeyFormatAttrList.iterator();
		while (it.hasNext()) {
			BformatAttr fAttr = it.next();
			if (fAttr.getBprofile().getProfileId().intValue() == profileId) {
				returnList.add(fAttr.getName());
			}
		}
		getLogger().log(Level.FINE, "Exit");
		return returnList;
	}
	
	/**
	 * Method getRepositoryAuditRevisionListForAPI.
	 * @param repositoryId Long
	 * @param itemId Long
	 * @param repositoryType int
	 * @param userPreference BuserPreference
	 * @param startDate Date
	 * @param endDate Date
	 * @param bsession Bsession
	 * @return CustomAuditObject
	 * @throws CatalogException
	 */
	public CustomAuditObject getRepositoryAuditRevisionListForAPI (Long repositoryId, Long itemId, int repositoryType, 
			BuserPreference userPreference, Date startDate, Date endDate, Bsession bsession) throws CatalogException {
		Transaction trx = null;
		ArrayList<BrepositoryItemHistory> historyList = new ArrayList<BrepositoryItemHistory>();
		ArrayList<AuditObject> auditList = new ArrayList<AuditObject>();
		CustomRepositoryItem repItem1 = null;
		CustomRepositoryItem repItem2 = null;
		CustomAuditObject returnObj = null;
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		getLogger().log(Level.FINE, "Enter");
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.FINE, "Enter - repositoryId: " + repositoryId + " repositoryType: " +
					repositoryType + " startDate: " + startDate + " endDate: " + endDate);
			trx = session.beginTransaction();
			
			// The profile id decides the catalog and the attribute id map used for every item
			// built below.
			Long profileId = new Long(getProfileId(repositoryId, repositoryType, conn));
			ItemData itemData1 = null;
			ItemData itemData2 = null;
			BmasterRepositoryItem bmi = new BmasterRepositoryItem();
			boolean isMasterItem = true;
			Long customerRepId = null; 
			// Repository type 1 is handled as a customer repository, with the repository id as
			// customer id. Every other type is handled as master.
			if (repositoryType == 1) {
				isMasterItem = false;
				customerRepId = repositoryId;
			}
			RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
			String formatTypeCode = repositoryDataFacade.getProfileFormatTypeCode(profileId, bsession);
			BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(formatTypeCode, bsession);
			HashMap<Long, AttrSecurityObject> attrSecurityMap = new HashMap<Long, AttrSecurityObject>();

			// System users skip attribute security and keep an empty security map.
			boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());
			if (!isSystemUser) {
	  			SecurityFacade securityFacade = SecurityFacade.getNewInstance();
	  			attrSecurityMap = securityFacade.getAttrSecurityMap(repositoryId, 0, bsession);
			}
	  		ProfileFacade profileFacade = ProfileFacade.getNewInstance();
		  	HashMap<Long, String> curProfileFmtAttrIdHashMap = profileFacade.getProfileFmtAttrIdHashMap(profileId, bsession);
	  		
			String userLogin = null;		
			historyList = BrepositoryItemHistory.getRepositoryItemHistoryListByDate(bsession, session,
					repositoryId, repositoryType, itemId, startDate, endDate, userLogin);
			// With no history the method returns null straight away. The transaction it began is
			// never committed, but finally still closes the session and connection.
			if (historyList == null || historyList.size() == 0) {
				return returnObj;
			} else if (historyList != null && historyList.size() >= 2) {
				bmi.setAttrData(historyList.get(0).getAttrData());
				itemData1 = new ItemData(bmi);
				repItem1 = constructCustomRepositoryItem(
						baseCatalog, profileId, 
						userPreference, curProfileFmtAttrIdHashMap,
						historyList.get(0), bsession, 
						isMasterItem, attrSecurityMap, 
						customerRepId, session);
				
				bmi = new BmasterRepositoryItem();
				bmi.setAttrData(historyList.get(historyList.size()-1).getAttrData());
				itemData2 = new ItemData(bmi);
				repItem2 = constructCustomRepositoryItem(
						baseCatalog, profileId, 
						userPreference, curProfileFmtAttrIdHashMap,
						historyList.get(historyList.size()-1), bsession, 
						isMasterItem, attrSecurityMap, 
						customerRepId, session);
			} else if (historyList != null && historyList.size() == 1) {
				bmi.setAttrData(historyList.get(0).getAttrData());
				itemData1 = new ItemData(bmi);
				repItem1 = constructCustomRepositoryItem(
						baseCatalog, profileId, 
						userPreference, curProfileFmtAttrIdHashMap,
						historyList.get(0), bsession, 
						isMasterItem, attrSecurityMap, 
						customerRepId, session);
		  		// refresh rep item from database
				BmasterRepositoryItem currentItem = 
						getCurrentItemFromRepositoryItemHistory(historyList.get(0), bsession, session);
				if (currentItem != null) {
					itemData2 = new ItemData(currentItem);
					repItem2 = constructCustomRepositoryItem(
							baseCatalog, profileId, 
							userPreference, curProfileFmtAttrIdHashMap,
							currentItem, bsession, 
							isMasterItem, attrSecurityMap, 
							customerRepId, session);
				}
			}
			// itemData2 is null only on the single-entry path when no current item exists.
			if (itemData2 != null) {
				// Every audit object takes its action, date and login from historyList.get(0),
				// even when the values compared come from the last entry.
				auditList = getAuditObjectList(
						itemData1, 
						itemData2, 
						historyList.get(0),
						null, session);
				if (auditList.size() > 0) {
					// Set the item ID.
					for (int l=0; l<auditList.size(); l++) {
						AuditObject ao = auditList.get(l);
						ao.setItemId(itemId);
					}
				}
			} else {
				// item has been deleted from the DB 
				AuditObject ao = new AuditObject();
 	  			ao.setAction(historyList.get(0).getModifyAction());
 	  			ao.setChangeDate(historyList.get(0).getModificationDatetime());
 	  			ao.setChangerLogin(historyList.get(0).getUserLogin());
 	  			ao.setFieldName("ITEM DELETED");
 	  			ao.setNewValue("");
 	  			ao.setOldValue("");
 	  			ao.setItemId(itemId);
 	  			auditList.add(ao);
			}
			trx.commit();
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				// A failure during rollback handling is only logged, so the original exception
				// still becomes the CatalogException below.
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			Object[] vargs = {
					repositoryId
			};
			// Only type 0 gets the master message; every other type gets the customer message.
			if (repositoryType == 0) {
				throw new CatalogException("repositoryData.facade",
	   				"repository.facade.error.getRepositoryViewMappingList.master", vargs, e, bsession);
			} else {
				throw new CatalogException("repositoryData.facade",
		   				"repository.facade.error.getRepositoryViewMappingList.customer", vargs, e, bsession);
			}
		} finally {
			// A failure while closing the session throws from inside finally. That replaces any
			// exception already on its way out of the try block, and also replaces the normal
			// return.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) { 
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {
						repositoryId
				};
				if (repositoryType == 0) {
					throw new CatalogException("repositoryData.facade",
		   				"repository.facade.error.getRepositoryViewMappingList.master", vargs, e, bsession);
				} else {
					throw new CatalogException("repositoryData.facade",
			   				"repository.facade.error.getRepositoryViewMappingList.customer", vargs, e, bsession);
				}
			}
			// Errors while closing the connection are ignored so they cannot hide the result or an
			// earlier exception.
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
			}
		}
		getLogger().log(Level.FINE, "Exit");
		// This runs only on the normal path. repItem2 is null when the item was reported deleted,
		// and repItem1 and repItem2 can refer to the same history entry only in the single-entry
		// case.
		returnObj = new CustomAuditObject(repItem1, 
				repItem2, auditList);
		return returnObj;
	}
	
}
