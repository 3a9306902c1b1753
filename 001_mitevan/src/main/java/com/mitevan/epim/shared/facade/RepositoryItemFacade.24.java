package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryItemHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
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
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	
    /**
     * Builds the rows comparing an item being edited (userItem) with its stored copy, sorted for
     * display. Ten record-state rows come first, then one row per attribute found in either copy.
     * For a non-system user, attributes missing from the security map are left out.
     */
    public List<RepositoryItemDiff> getRepositoryItemDiffList(CustomRepositoryItem userItem, Bsession bsession) throws CatalogException {

    	Transaction trx = null;
    	List<RepositoryItemDiff> resultList = new ArrayList<RepositoryItemDiff>();
    	
    	CustomHibernateSession chSession = null;
    	CustomDbConnection customConnection = null;

    	getLogger().log(Level.FINE, "Enter");

    	try {
		    customConnection = new CustomDbConnection();
		    Connection conn = customConnection.getConnection();
		    
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			getLogger().log(Level.FINE, "Enter - userItemId: " + userItem.getItemId());
			
			trx = session.beginTransaction();
			
			RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
			BmasterRepositoryItem savedItem = repositoryDataFacade.getItem(userItem.getItemId(), bsession);
			
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			MasterDetailObject masterDetailObject = repositoryFacade.getMasterDetail(savedItem.getRepositoryId(), bsession);
			HashMap<Long, BformatAttr> faMap = masterDetailObject.getFormatAttrMap();

			HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
			boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());
			if (!isSystemUser) {
				SecurityFacade securityFacade = SecurityFacade.getNewInstance();
				attrSecurityMap = securityFacade.getAttrSecurityMap(userItem.getRepositoryId(), 0, bsession);
			}
			
			int sequence = 1;
			String statusTab = "States";
			// The group label is configurable; "Record States" is used when the key is absent.
			String statusGroup = envMgr.getConfig("repo.editor.item.label.statusgroup", "Record States");
			
			// Status rows use 9999 for tab and group sequence. Their order comes only from
			// sequence 1 to 10.
			resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "Date", 
					getStringValue(userItem.getLastUpdateDatetime()), 
					getStringValue(savedItem.getLastUpdateDatetime()), sequence++, 9999, 9999));
			
			resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "Who", 
					getStringValue(userItem.getLastUpdateByLogin()), 
					getStringValue(savedItem.getLastUpdateByLogin()), sequence++, 9999, 9999));
			
			resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "recordState", 
					getStringValue(userItem.getRecordState()), 
					getStringValue(savedItem.getRecordState()), sequence++, 9999, 9999));
			
			resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "productionState", 
					getStringValue(userItem.getProductionState()), 
					getStringValue(savedItem.getProductionState()), sequence++, 9999, 9999));
			
			resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "workflowState", 
					getStringValue(userItem.getWorkflowState()), 
					getStringValue(savedItem.getWorkflowState()), sequence++, 9999, 9999));
			
			resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "messageId", 
					getStringValue(userItem.getMessageId()), 
					getStringValue(savedItem.getMessageId()), sequence++, 9999, 9999));
			
			resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "transactionId", 
					getStringValue(userItem.getTransactionId()), 
					getStringValue(savedItem.getTransactionId()), sequence++, 9999, 9999));
			
			resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "stateUpdateTime", 
					getStringValue(userItem.getStateUpdateTime()), 
					getStringValue(savedItem.getStateUpdateTime()), sequence++, 9999, 9999));
			
			resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "stateUpdateMsg", 
					getStringValue(userItem.getStateUpdateMsg()), 
					getStringValue(savedItem.getStateUpdateMsg()), sequence++, 9999, 9999));
			
			resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "externalSessionInfo", 
					getStringValue(userItem.getExternalSessionInfo()), 
					getStringValue(savedItem.getExternalSessionInfo()), sequence++, 9999, 9999));
			
			// sequence is 11 here: it started at 1 and was incremented once per status row.
			// Attribute rows use 11 plus their format sequence, so they sort after the status rows
			// as long as that sequence is not negative.
			int numStatusCols = sequence; 
			
			BmasterRepositoryItem bmi = new BmasterRepositoryItem();
			// bmi is reused, so userItemData has to be built before setAttrData is called again
			// for the saved item. Moving line 130 above line 128 would make both sides read the
			// saved data.
			bmi.setAttrData(retrieveAttrData(bsession, session, userItem));
			ItemData userItemData = new ItemData(bmi);
			
			bmi.setAttrData(retrieveAttrData(bsession, session, savedItem, conn));
			ItemData savedItemData = new ItemData(bmi);
			
			// Attributes with no format definition or a blank name get 999, 1000, … in the order
			// met across both loops. They land after live attributes only while 11 plus the format
			// sequence stays below 999.
			int deletedSeqNum = 999;
			
			Document firstDoc = userItemData.getDoc();
			List<Content> firstItemChildren = firstDoc.getContent();
			// Records every attribute name seen in the user copy, including ones hidden by
			// security, so the second loop never emits the same name twice.
			HashMap<String, String> foundFirstItemAttrs = new HashMap<String, String>();
			for (Content firstItemElement : firstItemChildren) {
				if (firstItemElement instanceof Element) {
					Element firstElem = (Element) firstItemElement;
					List<Element> firstItemAttrs = firstElem.getChildren();
					for (Element firstItemAttr : firstItemAttrs) {
						String firstAttrName = firstItemAttr.getName();
						foundFirstItemAttrs.put(firstAttrName, "");
						// Element names are expected as "F_<id>", e.g. "F_123" gives 123. Any
						// other name throws NumberFormatException, which the catch below turns
						// into a CatalogException.
						Long fmtAttrId = new Long(firstAttrName.replaceFirst("F_", ""));
						// attrSecurityMap stays null for system users, so they see every
						// attribute.
						if (attrSecurityMap != null && !attrSecurityMap.containsKey(fmtAttrId))
							continue;
						String firstAttrValue = getStringValue(firstItemAttr.getValue());
						// An attribute missing from the saved copy compares against "".
						String secondAttrValue = getStringValue(savedItemData.getElement(firstAttrName));
						String attrName = "";
						String attrTab = "";
						String attrGroup = "";
						int tabSeq = 99;
						int groupseq = 99;
						BformatAttr faObj = faMap.get(fmtAttrId);
						// Without a group or tab, names fall back to "" and sequences to 99.
						if(faObj != null) {
							attrName = faObj.getName();
							attrTab = faObj.getBattrGroup()!=null && faObj.getBattrGroup().getBattrTab()!=null ? faObj.getBattrGroup().getBattrTab().getName() : "";
							attrGroup = faObj.getBattrGroup()!=null ? faObj.getBattrGroup().getName() : "";
							tabSeq = faObj.getBattrGroup()!=null && faObj.getBattrGroup().getBattrTab()!=null && faObj.getBattrGroup().getBattrTab().getSequenceNum()!=null ? faObj.getBattrGroup().getBattrTab().getSequenceNum().intValue() : 99;
							groupseq = faObj.getBattrGroup()!=null && faObj.getBattrGroup().getSequenceNum()!=null ? faObj.getBattrGroup().getSequenceNum().intValue() : 99;
						}
						
						int attrSeqNum = 0;
						if(faObj!=null && attrName!=null && !attrName.equals("")) {
							// The sequence comes from fmtAttrManager by column name, not from
							// faMap, so both must know the attribute.
							attrSeqNum = numStatusCols + getFmtAttrSeqNum(firstAttrName, session);
						} else {
							attrName = "DELETED ATTR: "+firstAttrName;
							attrSeqNum = deletedSeqNum++;
						}
						
						resultList.add(new RepositoryItemDiff(attrTab, attrGroup, attrName, firstAttrValue, secondAttrValue, attrSeqNum, tabSeq, groupseq));
					}
				}
			}

			Document secondDoc = savedItemData.getDoc();
			List<Content> secondItemChildren = secondDoc.getContent();
			for (Content secondItemElement : secondItemChildren) {
				if (secondItemElement instanceof Element) {
					Element secondElem = (Element) secondItemElement;
					List<Element> secondItemAttrs = secondElem.getChildren();
					for (Element secondItemAttr : secondItemAttrs) {
						String secondAttrName = secondItemAttr.getName();
						// Only attributes present in the saved copy alone are handled here. Their
						// user-side value is normally "".
						if (!foundFirstItemAttrs.containsKey(secondAttrName)) {
							Long fmtAttrId = new Long(secondAttrName.replaceFirst("F_", ""));
							if (attrSecurityMap != null && !attrSecurityMap.containsKey(fmtAttrId))
								continue;
							String secondAttrValue = getStringValue(secondItemAttr.getValue());
							String firstAttrValue = getStringValue(userItemData.getElement(secondAttrName));
							String attrName = "";
							String attrTab = "";
							String attrGroup = "";
							int tabSeq = 99;
							int groupseq = 99;
							BformatAttr faObj = faMap.get(fmtAttrId);
							if(faObj != null) {
								attrName = faObj.getName();
								attrTab = faObj.getBattrGroup()!=null && faObj.getBattrGroup().getBattrTab()!=null ? faObj.getBattrGroup().getBattrTab().getName() : "";
								attrGroup = faObj.getBattrGroup()!=null ? faObj.getBattrGroup().getName() : "";
								tabSeq = faObj.getBattrGroup()!=null && faObj.getBattrGroup().getBattrTab()!=null && faObj.getBattrGroup().getBattrTab().getSequenceNum()!=null ? faObj.getBattrGroup().getBattrTab().getSequenceNum().intValue() : 99;
								groupseq = faObj.getBattrGroup()!=null && faObj.getBattrGroup().getSequenceNum()!=null ? faObj.getBattrGroup().getSequenceNum().intValue() : 99;
							}
							
							int attrSeqNum = 0;
							if(faObj!=null && attrName!=null && !attrName.equals("")) {
								attrSeqNum = numStatusCols + getFmtAttrSeqNum(secondAttrName, session);
							} else {
								attrName = "DELETED ATTR: "+secondAttrName;
								attrSeqNum = deletedSeqNum++;
							}

							resultList.add(new RepositoryItemDiff(attrTab, attrGroup, attrName, firstAttrValue, secondAttrValue, attrSeqNum, tabSeq, groupseq));
						}
					}
				}
			}

			// Sorts by sequence number only; tabSeq and groupseq do not affect the order.
			// Collections.sort is stable, so equal numbers keep insertion order: status rows, then
			// user-copy attributes, then saved-only attributes.
			Collections.sort(resultList, new Comparator<RepositoryItemDiff>() {
				public int compare(RepositoryItemDiff diff1, RepositoryItemDiff diff2) {
					if (diff1.getSequenceNum() < diff2.getSequenceNum()) {
						return -1;
					} else if (diff1.getSequenceNum() == diff2.getSequenceNum()) {
						return 0;
					} else {
						return 1;
					}
				}
			});
			
			// Only reads happen inside this transaction; the commit just ends it.
			trx.commit();
			
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			}catch(Exception ee) {
				getLogger().severe("Session EXCEPTION:  "+ee.getMessage());
			}
			
			Object[] vargs = { userItem.getItemId() };
			throw new CatalogException("repositoryData.facade", "repository.facade.error.getRepositoryViewMappingList.master",
					vargs, e, bsession);
		} finally {
			// A CatalogException thrown here replaces any exception already leaving the try block.
			// Failures closing the connection are ignored.
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { userItem.getItemId() };
				throw new CatalogException("repositoryData.facade", "repository.facade.error.getRepositoryViewMappingList.master",
						vargs, e, bsession);
			}
			
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception e) {
			}
		}

		getLogger().log(Level.FINE, "Exit");
		
		return resultList;
	}

	/**
	 * History attribute data is taken from the history row when its id is positive. Otherwise it
	 * is read from the master item, but only if a master repository is set; else the result is
	 * null.
	 */
	private static String retrieveAttrData(Bsession bsession, Session session, BrepositoryItemHistory item, Connection conn) throws Exception {
		String attrData = null;
		//first check if the attrData is saved in B_REPOSITORY_ITEM_HISTORY
		if (item.getRepositoryItemHistoryId() != null && item.getRepositoryItemHistoryId().intValue() > 0 )
			attrData = BrepositoryItemHistory.getRepositoryItemHistoryAttrData(bsession, session, item.getRepositoryItemHistoryId());
		else {
			ArrayList<SearchCriteria> searchCriList = new ArrayList<SearchCriteria>();
			if(item.getBmasterRepository()!=null) {
				SearchCriteria sc = new SearchCriteria("itemId", item.getItemId());
				searchCriList.add(sc);
				attrData = BmasterRepositoryItem.getItemAttrData(bsession, session, searchCriList, conn);
			}
		}

		return attrData;
	}

	/**
	 * Reads through the given connection, unlike the CustomRepositoryItem overload, which uses the
	 * session only.
	 */
	private static String retrieveAttrData(Bsession bsession, Session session, BmasterRepositoryItem item, Connection conn) throws Exception {
		String attrData = null;
		ArrayList<SearchCriteria> searchCriList = new ArrayList<SearchCriteria>();
		SearchCriteria sc = new SearchCriteria("itemId", item.getItemId());
		searchCriList.add(sc);
		attrData = BmasterRepositoryItem.getItemAttrData(bsession, session, searchCriList, conn);
		return attrData;
	}

	private static String retrieveAttrData(Bsession bsession, Session session, CustomRepositoryItem item) throws Exception {
		String attrData = null;
		ArrayList<SearchCriteria> searchCriList = new ArrayList<SearchCriteria>();
		SearchCriteria sc = new SearchCriteria("itemId", item.getItemId());
		searchCriList.add(sc);
		attrData = BmasterRepositoryItem.getItemAttrData(bsession, session, searchCriList);
		return attrData;
	}

	/**
	 * repositoryType 0 means a master repository id. Any other value is treated as a customer
	 * repository id and resolved to its master repository first. The NOLOCK hint is added only on
	 * SQL Server and only to B_MASTER_REPOSITORY.
	 */
	private static int getProfileId(Long repositoryId, int repositoryType, Connection conn) throws Exception {
		String sql = "";
		String withNoLock = "";
		if(DataAccessHelper.isSQLServer) { withNoLock = "WITH (NOLOCK)"; }
		if(repositoryType==0) {
			//this is master repository
			sql = "select PROFILE_ID from B_MASTER_REPOSITORY "+withNoLock+" where MASTER_REPOSITORY_ID = " + repositoryId.intValue();
		} else {
			//this is customer repository
			sql = "select PROFILE_ID from B_MASTER_REPOSITORY "+withNoLock+" where MASTER_REPOSITORY_ID = " +
					"(select MASTER_REPOSITORY_ID from B_CUSTOMER_REPOSITORY where CUSTOMER_REPOSITORY_ID = " + repositoryId.intValue() +")";
		}

		PreparedStatement stmt = conn.prepareStatement(sql);
		ResultSet rs = stmt.executeQuery();
		rs.next();
		int profileId = rs.getInt(1);

		rs.close();
		stmt.close();

		return profileId;
	}

	/**
	 * Returns null when the history row has no master repository id.
	 */
	private static BmasterRepositoryItem getCurrentItemFromRepositoryItemHistory(BrepositoryItemHistory history, Bsession bsession, Session session) throws Exception {
		BmasterRepositoryItem currentItem = null;
		ArrayList<SearchCriteria> searchCriteria= new ArrayList<SearchCriteria>();
		if (history.getBmasterRepository() != null && history.getBmasterRepository().getMasterRepositoryId() != null) {
			//master repo item
			SearchCriteria sCri = new SearchCriteria("itemId", "=", history.getItemId());
			searchCriteria.add(sCri);
			
			currentItem = BmasterRepositoryItem.getItem(bsession, searchCriteria, true);
		}
		
		return currentItem;
	}
	
	/**
	 * A null date gives "", so a missing value compares equal to an empty one.
	 */
	private static String getStringValue(Date value) {
		String returnValue = "";
		
		if (value != null) {
			returnValue = value.toString();
		}
		
		return returnValue;
	}
	
	/**
	 * Null gives "".
	 */
	private static String getStringValue(String value) {
		String returnValue = "";
		
		if (value != null) {
			returnValue = value;
		}
		
		return returnValue;
	}
	
	/**
	 * Null gives "".
	 */
	private static String getStringValue(Long value) {
		String returnValue = "";
		
		if (value != null) {
			returnValue = value.toString();
		}
		
		return returnValue;
	}
	
    private String getFmtAttrName(String colName, Session session) throws Exception {
        String returnName = null;

        getLogger().log(Level.FINE, "Enter - colName: " + colName);

        returnName = fmtAttrManager.getFormatAttrName(colName);

        getLogger().log(Level.FINE, "Exit");
        return returnName;
    }
    
    private BformatAttr getFormatAttrObj(String colName, Session session) throws Exception {
        BformatAttr returnName = null;

        getLogger().log(Level.FINE, "Enter - colName: " + colName);

        returnName = fmtAttrManager.getFormatAttrObj(colName);

        getLogger().log(Level.FINE, "Exit");
        return returnName;
    }
    
    private String getFmtAttrDataType(String colName, Session session) throws Exception {
        String returnValue = null;

        getLogger().log(Level.FINE, "Enter - colName: " + colName);

        returnValue = fmtAttrManager.getFormatAttrDataType(colName);

        getLogger().log(Level.FINE, "Exit");
        return returnValue;
    }
    
    
    /**
     * Returns "" without querying when userId is 0 or negative, and also when no user row matches.
     */
    private String retrieveUserLogin(int userId, Session session) throws Exception {
        String login = "";
        getLogger().log(Level.FINE, "Enter - userId: " + userId);
        CustomDbConnection customConnection = null;

        if (userId > 0) {
            try {
                String qry = "select login from b_user where user_id = " + userId;

			    customConnection = new CustomDbConnection();
			    Connection conn = customConnection.getConnection();
			    
				PreparedStatement stmt = conn.prepareStatement(qry);
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					login = rs.getString(1);
				}
				
				if (rs != null)
					rs.close();
				
				stmt.close();
				
            } catch(Exception e) {
				getLogger().log(Level.SEVERE, e.getMessage());
				throw e;
            } finally {
    		    try {
                    if (customConnection != null)
    		    	    customConnection.closeIfLocal();
    		    } catch (Exception e) {
    		    }
            }
        }

        getLogger().log(Level.FINE, "Exit");
        return login;
    }
    
    /**
     * Returns 0 when the format attribute has no sequence number.
     */
    private int getFmtAttrSeqNum(String colName, Session session) throws Exception {
        int returnValue = 0;

        getLogger().log(Level.FINE, "Enter - colName: " + colName);
        BformatAttr fmtAttr = fmtAttrManager.getFormatAttrObj(colName);
        if(fmtAttr == null) {
        	getLogger().severe(" fmtAttrManager.getFormatAttrObj(colName) - Fail to find the formatAttr object for colName = "+colName);
        }
        if (fmtAttr.getSequenceNum() != null) {
            returnValue = fmtAttr.getSequenceNum().intValue();
        }

        getLogger().log(Level.FINE, "Exit:"+"returnValue="+returnValue+" for colName = "+colName+" attr name = "+fmtAttr.getName());
        return returnValue;
    }

    /**
     * Looks in DataCacheManager first. When no row matches, "NOT AVAILABLE" is cached too, so the
     * query is not repeated for that id. If several rows match, the last one wins.
     */
    private static String getUserLogin(Long userId, Connection conn) throws Exception {
    	String login = "NOT AVAILABLE";
    	String cachedLogin = DataCacheManager.getUserLogin(userId);
    	if(cachedLogin == null) {
    		PreparedStatement st = conn.prepareStatement("select login from B_USER where user_Id = ?");
    		st.setLong(1, userId);
    		ResultSet rs = st.executeQuery();
    		while(rs.next()) {
    			login = rs.getString(1);
    		}
    		
    		if (rs != null)
    			rs.close();
    		st.close();
    		DataCacheManager.putUserLogin(userId, login);
    		return login;
    	} else {
    		login = cachedLogin;
    		return login;
    	}
    }
    
    /**
     * Rebuilds a master item from a history row and passes it to the overload taking a
     * BmasterRepositoryItem. itemHistory must have a master repository set, and the isMasterItem
     * argument is always overridden to true.
     */
    private CustomRepositoryItem constructCustomRepositoryItem(BaseCatalog baseCatalog, Long profileId, 
    		BuserPreference userPref, HashMap<Long, String> curProfileFmtAttrIdHashMap, BrepositoryItemHistory itemHistory, 
    		Bsession bsession, boolean isMasterItem, HashMap<Long, AttrSecurityObject> attrSecurityMap, Long customerRepId, Session session) throws Exception {
        BmasterRepositoryItem mRepItem = new BmasterRepositoryItem();
        mRepItem.setRepositoryId(itemHistory.getBmasterRepository().getMasterRepositoryId());
        isMasterItem = true;
        mRepItem.setItemId(itemHistory.getItemId());
        mRepItem.setAttrData(itemHistory.getAttrData());
        mRepItem.setLastUpdateBy(itemHistory.getModifiedBy());
        mRepItem.setLastUpdateDatetime(itemHistory.getModificationDatetime());
        
        return constructCustomRepositoryItem(baseCatalog, profileId, userPref, curProfileFmtAttrIdHashMap, mRepItem, bsession, 
        		isMasterItem, attrSecurityMap, customerRepId, session);
    }
	
}
