package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BrepositoryItemHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomItemId;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemRollback;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Facade over repository item history comparison and bulk value replacement. It opens its
 * Hibernate session from the factory field and closes it only if the session is local.
 */
public class RepositoryItemFacade extends BaseFacade {

	private SessionFactory factory = null;

	private static AdminFacade adminFacade = AdminFacade.getNewInstance();
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	
	/**
	 * Builds a side-by-side list of status fields and attribute values for two history records of
	 * one item, for use in a rollback view. Rows carry tab, group and attribute sequence numbers
	 * for display ordering.
	 */
	public ArrayList<RepositoryItemRollback> getRepositoryItemHistoryRollbackList(BrepositoryItemHistory firstItem, 
																				  BrepositoryItemHistory secondItem, 
																				  Bsession bsession) 
	throws CatalogException {
		Transaction trx = null;
		ArrayList<RepositoryItemRollback> resultList = new ArrayList<RepositoryItemRollback>();
		CustomHibernateSession chSession = null;
		
		getLogger().log(Level.FINE, "Enter");
		
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			
			// secondItem is dereferenced without a null check, so it is required. firstItem may be
			// null, which yields a one-sided comparison.
			getLogger().log(Level.FINE, "Enter - firstItemId: " + (firstItem==null ? null : firstItem.getRepositoryItemHistoryId()) + 
							              " secondItemId: " + secondItem.getRepositoryItemHistoryId());
			
			trx = session.beginTransaction();
			// After this block firstItem holds the later modification time. When both times are
			// null, the items are swapped only if the first history id is not negative. When
			// exactly one time is null, the order is kept.
			boolean switchItems = false;
			if (firstItem!=null) {
				if (firstItem.getModificationDatetime()!=null && secondItem.getModificationDatetime()!=null) {
					if (firstItem.getModificationDatetime().before(secondItem.getModificationDatetime())) {
						switchItems = true;
					}
				} else if (firstItem.getModificationDatetime()==null && secondItem.getModificationDatetime()==null) {
					if (firstItem.getRepositoryItemHistoryId().intValue() > -1) {
						switchItems = true;
					}
				}
				
				if (switchItems) {
					BrepositoryItemHistory tempItem = firstItem;
					firstItem = secondItem;
					secondItem = tempItem;
				}
			}
			
			String firstAttrData = null;
			if (firstItem!=null) {
				firstAttrData = retrieveAttrData(bsession, session, firstItem, null);
			} 
				
			String secondAttrData = retrieveAttrData(bsession, session, secondItem, null);
			
			
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			MasterDetailObject masterDetailObject = repositoryFacade.getMasterDetail(
							                               secondItem.getBmasterRepository().getMasterRepositoryId(), 
							                               bsession);
	        HashMap<Long, BformatAttr> faMap = masterDetailObject.getFormatAttrMap();
	        
	        
		    // Get attribute security list if this user is NOT a system user
	        HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
			// Security filtering applies only to non-system users, and only when there is a first
			// item. With a single history record every attribute is returned as editable.
			boolean isSystemUser    = DataAccessHelper.isSystemUser(bsession.getBuser());
			if (!isSystemUser && 
				secondItem.getBmasterRepository()!=null && 
				firstItem!=null) {
				SecurityFacade securityFacade = SecurityFacade.getNewInstance();
				attrSecurityMap = securityFacade.getAttrSecurityMap(firstItem.getBmasterRepository().getMasterRepositoryId(), 0, bsession); 
			}
			
			// Add "STATUS" attributes
			int sequence = 1;
			String statusTab = "States";
			String statusGroup = envMgr.getConfig("repo.editor.item.label.statusgroup", "Record States"); 
			
			// Status rows carry format-attribute id -1, are never editable, and use tab and group
			// sequence 9999 so they sort as their own block.
			resultList.add(new RepositoryItemRollback(statusTab, statusGroup, "Date", new Long(-1l), false,
			                                          getStringValue(firstItem==null ? null : firstItem.getModificationDatetime()),
			                                          getStringValue(secondItem.getModificationDatetime()),
			                                          sequence++, 9999, 9999, null));	
			resultList.add(new RepositoryItemRollback(statusTab, statusGroup, "Who", new Long(-1l), false,
			                                          getStringValue(firstItem==null ? null : firstItem.getUserLogin()),
			                                          getStringValue(secondItem.getUserLogin()),
			                                          sequence++, 9999, 9999, null));	
			resultList.add(new RepositoryItemRollback(statusTab, statusGroup, "recordState", new Long(-1l), false,
			                                          getStringValue(firstItem==null ? null : firstItem.getRecordState()),
			                                          getStringValue(secondItem.getRecordState()),
			                                          sequence++, 9999, 9999, null));	
			resultList.add(new RepositoryItemRollback(statusTab, statusGroup, "productionState", new Long(-1l), false,
			                                          getStringValue(firstItem==null ? null : firstItem.getProductionState()),
			                                          getStringValue(secondItem.getProductionState()),
			                                          sequence++, 9999, 9999, null));	
			resultList.add(new RepositoryItemRollback(statusTab, statusGroup, "workflowState", new Long(-1l), false,
			                                          getStringValue(firstItem==null ? null : firstItem.getWorkflowState()),
			                                          getStringValue(secondItem.getWorkflowState()),
			                                          sequence++, 9999, 9999, null));	
			resultList.add(new RepositoryItemRollback(statusTab, statusGroup, "messageId", new Long(-1l), false,
			                                          getStringValue(firstItem==null ? null : firstItem.getMessageId()),
			                                          getStringValue(secondItem.getMessageId()),
			                                          sequence++, 9999, 9999, null));	
			resultList.add(new RepositoryItemRollback(statusTab, statusGroup, "transactionId", new Long(-1l), false,
			                                          getStringValue(firstItem==null ? null : firstItem.getTransactionId()),
			                                          getStringValue(secondItem.getTransactionId()),
			                                          sequence++, 9999, 9999, null));	
			resultList.add(new RepositoryItemRollback(statusTab, statusGroup, "stateUpdateTime", new Long(-1l), false,
			                                          getStringValue(firstItem==null ? null : firstItem.getStateUpdateTime()),
			                                          getStringValue(secondItem.getStateUpdateTime()),
			                                          sequence++, 9999, 9999, null));	
			resultList.add(new RepositoryItemRollback(statusTab, statusGroup, "stateUpdateMsg", new Long(-1l), false,
			                                          getStringValue(firstItem==null ? null : firstItem.getStateUpdateMsg()),
			                                          getStringValue(secondItem.getStateUpdateMsg()),
			                                          sequence++, 9999, 9999, null));	
			resultList.add(new RepositoryItemRollback(statusTab, statusGroup, "externalSessionInfo", new Long(-1l), false,
			                                          getStringValue(firstItem==null ? null : firstItem.getExternalSessionInfo()),
			                                          getStringValue(secondItem.getExternalSessionInfo()),
			                                          sequence++, 9999, 9999, null));	
			
			// Ten status rows use sequences 1 to 10, so this is 11, and attribute rows sort after
			// them at 11 plus their format-attribute sequence.
			int numStatusCols = sequence;
				
			// One holder object supplies attribute data for both ItemData instances. firstItemData
			// is left null when the first item has no attribute data, and the first loop is then
			// skipped.
			BmasterRepositoryItem bmi = new BmasterRepositoryItem();
			bmi.setAttrData(firstAttrData);
			ItemData firstItemData = null;
			if (firstAttrData!=null) {
				firstItemData = new ItemData(bmi);
			}
			bmi.setAttrData(secondAttrData);
			ItemData secondItemData = new ItemData(bmi);
			
			// Rows for attributes with no name in the format map sort from 999 upward. The counter
			// is shared by both loops, so each such attribute gets its own number.
			int deletedSeqNum = 999;
			
			HashMap<String, String> foundFirstItemAttrs = new HashMap<String, String>();
			
			AdminFacade adminFacade = AdminFacade.getNewInstance();
			if (firstItemData!=null) {
				// Put first item into the output
				Document firstDoc = firstItemData.getDoc();
				java.util.List firstItemChildren = firstDoc.getContent();
				for (Object firstItemElement : firstItemChildren) {
					if (firstItemElement instanceof Element) {
						Element firstElem = (Element) firstItemElement;
						java.util.List firstItemAttrs = firstElem.getChildren();
						for (Object firstItemAttr1 : firstItemAttrs) {
							Element firstItemAttr = (Element) firstItemAttr1;
							String firstAttrName = firstItemAttr.getName();
							String firstAttrLanguageExt = EPIMUtility.getLanguageNameFromFName(firstAttrName);
							Blanguage bl = null;
							if (firstAttrLanguageExt!=null && firstAttrLanguageExt.trim().length() > 0) {
								bl = adminFacade.getLanguageByExtension(firstAttrLanguageExt, bsession);
							}
							// Every name from the first item is recorded here, even when security
							// hides it. The second loop then skips that name too, rather than
							// showing it as missing from the first item.
							foundFirstItemAttrs.put(firstAttrName, "");
							Long fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(firstAttrName);
							// A null map means every attribute is shown and editable. Otherwise
							// only attributes in the map are shown, and they are editable if the
							// user can write or can write as owner.
							if (attrSecurityMap == null || attrSecurityMap.containsKey(fmtAttrId)) {
								boolean canEdit = true;
								if (attrSecurityMap!=null) {
									AttrSecurityObject attrSecurityObject = (AttrSecurityObject)attrSecurityMap.get(fmtAttrId);
									canEdit = attrSecurityObject.getCanWrite();
									if (canEdit==false) {
										canEdit = attrSecurityObject.getCanOwnerWrite();
									} 
								}
									
								String firstAttrValue = getStringValue(firstItemAttr.getValue());
								String secondAttrValue = getStringValue(secondItemData.getElement(firstAttrName));
								String attrName = "";
								String attrTab  = "";
								String attrGroup = "";
								int tabSeq = 99;
								int groupseq = 99;
								BformatAttr faObj = faMap.get(fmtAttrId);
								if (faObj!=null) {
									attrName = faObj.getName();
									attrTab = faObj.getBattrGroup()==null || faObj.getBattrGroup().getBattrTab()==null ? "" : 
											  faObj.getBattrGroup().getBattrTab().getName();
									attrGroup = faObj.getBattrGroup()==null ? "" : faObj.getBattrGroup().getName();
									tabSeq    = faObj.getBattrGroup()==null || faObj.getBattrGroup().getBattrTab()==null ? 99 :
										        (faObj.getBattrGroup().getBattrTab().getSequenceNum()==null ? 99 : faObj.getBattrGroup().getBattrTab().getSequenceNum().intValue());
									groupseq  = faObj.getBattrGroup()==null ? 99 : 
										        (faObj.getBattrGroup().getSequenceNum()==null ? 99 : faObj.getBattrGroup().getSequenceNum().intValue());
								}
								
								int attrSeqNum = 0;
								if (faObj!=null && attrName!=null && !attrName.equals("")) {
									attrSeqNum = numStatusCols + getFmtAttrSeqNum(firstAttrName, session); 
								} else {
									attrName = "DELETED ATTR: " + firstAttrName;
									attrSeqNum = deletedSeqNum++;
								}
								resultList.add(new RepositoryItemRollback(attrTab, attrGroup, attrName, fmtAttrId, canEdit,
																		  firstAttrValue, secondAttrValue,
																		  attrSeqNum, tabSeq, groupseq, bl));	
							}
						}
					}
				}
			}
			
			// This pass adds only the attributes present in the second item but absent from the
			// first. Their first value is taken from the first item's data, or is null when there
			// is no first item.
			Document secondDoc = secondItemData.getDoc();
			java.util.List secondItemChildren = secondDoc.getContent();
			for (Object secondItemElement : secondItemChildren) {
				if (secondItemElement instanceof Element) {
					Element secondElem = (Element) secondItemElement;
					java.util.List secondItemAttrs = secondElem.getChildren();
					for (Object secondItemAttr1 : secondItemAttrs) {
						Element secondItemAttr = (Element) secondItemAttr1;
						String secondAttrName = secondItemAttr.getName();
						String secondAttrLanguageExt = EPIMUtility.getLanguageNameFromFName(secondAttrName);
						Blanguage bl = null;
						if (secondAttrLanguageExt!=null && secondAttrLanguageExt.trim().length() > 0) {
							bl = adminFacade.getLanguageByExtension(secondAttrLanguageExt, bsession);
						}
						if (!foundFirstItemAttrs.containsKey(secondAttrName)) {
							Long fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(secondAttrName);
							if (attrSecurityMap == null || attrSecurityMap.containsKey(fmtAttrId)) {
								boolean canEdit = true;
								if (attrSecurityMap!=null) {
									AttrSecurityObject attrSecurityObject = (AttrSecurityObject)attrSecurityMap.get(fmtAttrId);
									canEdit = attrSecurityObject.getCanWrite();
									if (canEdit==false) {
										canEdit = attrSecurityObject.getCanOwnerWrite();
									} 
								}
									
								String secondAttrValue = getStringValue(secondItemAttr.getValue());
								String firstAttrValue = getStringValue(firstItemData==null ? null : firstItemData.getElement(secondAttrName));
								String attrName = "";
								String attrTab  = "";
								String attrGroup = "";
								int tabSeq = 99;
								int groupseq = 99;
								BformatAttr faObj = (BformatAttr) faMap.get(fmtAttrId);
								if (faObj!=null) {
									attrName = faObj.getName();
									attrTab = faObj.getBattrGroup()==null || faObj.getBattrGroup().getBattrTab()==null ? "" : 
										      faObj.getBattrGroup().getBattrTab().getName();
									attrGroup = faObj.getBattrGroup()==null ? "" : faObj.getBattrGroup().getName();
									tabSeq    = faObj.getBattrGroup()==null || faObj.getBattrGroup().getBattrTab()==null ? 99 :
										        (faObj.getBattrGroup().getBattrTab().getSequenceNum()==null ? 99 : faObj.getBattrGroup().getBattrTab().getSequenceNum().intValue());
									groupseq  = faObj.getBattrGroup()==null ? 99 : 
										        (faObj.getBattrGroup().getSequenceNum()==null ? 99 : faObj.getBattrGroup().getSequenceNum().intValue());
								}
								int attrSeqNum = 0;
								if (faObj!=null && attrName!=null && attrName.length() > 0) {
									attrSeqNum = numStatusCols + getFmtAttrSeqNum(secondAttrName, session);
								} else {
									attrName = "DELETED ATTR: " + secondAttrName;
									attrSeqNum = deletedSeqNum++;
								}
								resultList.add(new RepositoryItemRollback(attrTab, attrGroup, attrName, fmtAttrId, canEdit,
																  firstAttrValue, secondAttrValue,
																  attrSeqNum, tabSeq, groupseq, bl));	
							}
						}
					}
				}
			}
			
			// The transaction is only read from here. It is committed to close it cleanly.
			trx.commit();
		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}	
			
			// The error carries the first history id, or an empty string when there is no first
			// item.
			Object[] vargs = { (firstItem==null) ? "" : firstItem.getRepositoryItemHistoryId(), 
					        };
			throw new com.mitevan.epim.shared.util.CatalogException("repositoryData.facade", "repository.facade.error.getRepositoryViewMappingList.master", vargs, e, bsession);
		} finally {
			try {
				if (chSession!=null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { (firstItem==null) ? "" : firstItem.getRepositoryItemHistoryId()};
				throw new com.mitevan.epim.shared.util.CatalogException("repositoryData.facade", "repository.facade.error.getRepositoryViewMappingList.master", vargs, e, bsession);
			} 
		}	
		
		getLogger().log(Level.FINE, "Exit");
		return (resultList);
	
	}
	
	
	
	/**
	 * For every item in the list, replaces current values of the given format attributes by
	 * looking them up in modifiedValueMap. Changed items are saved, snapshotted and committed one
	 * by one. Returns the number of items changed, and 0 when either the map or the attribute list
	 * is null or empty.
	 */
	public long replaceAllItemsByModifiedValues(ArrayList<Long> itemIdList, 
                                                HashMap<String, String> modifiedValueMap, 
                                                ArrayList<BformatAttr> formatAttrList, 
                                                Long repositoryId, 
                                                boolean triggerExternalFunction, 
                                                Bsession bsession) 
    throws com.mitevan.epim.shared.util.CatalogException {

        long updatedCount = 0l;
        if (modifiedValueMap == null || modifiedValueMap.size() <= 0) {
            getLogger().fine("updatedCount = " + updatedCount + " and modifiedValueMap size is 0.");
            return updatedCount;
        }
        
        if (formatAttrList == null || formatAttrList.size() <= 0) {
            getLogger().fine("updatedCount = " + updatedCount + " and formatAttrList size is 0.");
            return updatedCount;
        }
        
        Transaction trx = null;
        HashMap<Long, Object> mediaMappingHash = new HashMap<Long, Object>();
        CustomItemId cid = null;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        Connection conn = null;
        
        getLogger().log(Level.FINE, "Enter");
        try {
              
            chSession = new com.mitevan.epim.shared.model.extensions.CustomHibernateSession(factory);
            Session session = chSession.getSession();
            
            trx = session.beginTransaction();
            
            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();
            // On SQL Server this connection reads uncommitted data, so its reads see rows not yet
            // committed by other transactions.
            if (DataAccessHelper.isSQLServer) {
                conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            }
            // Auto-commit is off so that the save and snapshot for one item are committed together
            // at the per-item commit below.
            conn.setAutoCommit(false);
                   
            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
          
            MasterDetailObject mdo = repositoryFacade.getMasterDetail(repositoryId, 
                                                                      bsession);
            
            Iterator<Long> itemIdIter = itemIdList.iterator();
            boolean updateFlag = false;
            while (itemIdIter.hasNext()) {
                 // Reset for each item so that only items with at least one replaced value are
                 // saved, counted and snapshotted.
                 updateFlag = false;
                 Long itemId = (Long)itemIdIter.next();
                 ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
                 SearchCriteria sCri1 = new SearchCriteria("itemId", "=", itemId);
                 searchCriteria.add(sCri1);
                 BmasterRepositoryItem masterRepItem = null;
                 ItemData itemData = null;
                 getLogger().log(Level.FINE, "getting master item details for " + itemId);
                 masterRepItem = BmasterRepositoryItem.getItem(bsession, searchCriteria, true);
                 itemData = new ItemData(masterRepItem);
                 getLogger().log(Level.FINE, "setting to updated values for master item " + itemId);
                 
                 Iterator<BformatAttr> formatAttrIter = formatAttrList.iterator();
                 String newValue = "";
                 while (formatAttrIter.hasNext()) {
                     BformatAttr formatAttr = (BformatAttr)formatAttrIter.next();
                     // Attribute elements in item data are named "F_" followed by the
                     // format-attribute id, for example F_42.
                     String changedKey = "F_" + formatAttr.getFormatAttrId();
                     try {
                         String value = itemData.getElement(changedKey);
                         // The map is keyed by the attribute's current value, not by attribute
                         // name, so every listed attribute whose current value is a key gets that
                         // key's replacement value. Attributes whose value has no entry keep their
                         // value.
                         newValue = (String)modifiedValueMap.get(value); 
                         if (newValue != null) {
                             itemData.updateElement(changedKey, newValue);
                             updateFlag = true;
                         }
                     } catch (Exception ignore) {}
                 }
                 
                 if (updateFlag) {
                     updatedCount = updatedCount + 1l;
                     masterRepItem.setAttrData(itemData.getItemText());
                     getLogger().log(Level.FINE, "saving master item " + itemId);
                     //  Update the last-updated info
                     masterRepItem.setLastUpdateBy(bsession.getBuser().getUserId());
                     masterRepItem.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
                     cid = masterRepItem.saveOrUpdate(session, conn, bsession, mediaMappingHash);
                     
                     // SNAPSHOT
                     // Store current attribute data to the relational snapshot store
                     List<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList = repositoryFacade.getMasterRepoRelationalColumns(  
                             repositoryId, 
                             bsession);
                     List<BrepositoryFmtAttrMapping> snapshotKeyValueList = getSnapshotKeyValueList(mdo, 
                                                                                                    masterRepItem, 
                                                                                                    bsession);
                     // The snapshot is written from the attribute data just saved, so it matches
                     // the stored item.
                     storeSnapshotData(bsession, 
                                       itemId, 
                                       repositoryId, 
                                       snapshotFmtAttrMappingList, 
                                       masterRepItem.getAttrData(), 
                                       false, 
                                       snapshotKeyValueList);
                     // Each changed item is committed on the JDBC connection before the next item
                     // is read. If a later item fails, the rollback in the catch block only undoes
                     // that item's uncommitted work, and earlier items stay saved and counted.
                     conn.commit();
                     
                     // The external function runs only after the item is committed, and only when
                     // the save returned an id. Here 1 is passed as the create-or-update flag.
                     if (cid!=null && triggerExternalFunction) {
                         int createOrUpdate = 1;
                         MasterRepositoryObject masterRepObj = repositoryFacade.getMasterRepository(repositoryId, bsession);
                         invokeExternalFunction(masterRepObj, cid, createOrUpdate, null, bsession);
                     }
                 }
            }
            trx.commit();
            conn.commit();
        }catch(Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            try {
                try {
                    DataAccessHelper.handleSessionException(trx); 
                } catch (Exception ee) {
                    getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
                }
                // Rolls back only work not yet committed on the connection. Items already
                // committed in the loop remain saved.
                if (conn!=null)  conn.rollback();
            } catch (Exception ignore) {}
            
            Object[] vargs = { };
            throw new com.mitevan.epim.shared.util.CatalogException("repositoryData.facade", 
                                                "repository.data.facade.error.storeItem", vargs, e, bsession);
        } finally {
            // An exception thrown from this finally block replaces any CatalogException already
            // thrown from the catch block.
            try {
                if (chSession!=null) {
    				chSession.closeIfLocal();
                }
            } catch (Exception e) {
    			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    			Object[] vargs = { };
    	        throw new com.mitevan.epim.shared.util.CatalogException("repositoryData.facade", 
    				                "repository.data.facade.error.storeItem", vargs, e, bsession);
            } 
            
            try {
                if (customConnection!=null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception ignore) {}
            
        } 
        
        getLogger().log(Level.FINE, "Exit");

        return updatedCount;
    }

} // End class definition
