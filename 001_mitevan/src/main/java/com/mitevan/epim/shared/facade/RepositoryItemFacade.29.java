package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AutoGtinData;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomProductSequenceObject;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class RepositoryItemFacade extends BaseFacade { 
	private SessionFactory factory;
	private static RepositoryLinkFacade rlf = RepositoryLinkFacade.getNewInstance();
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	
	/**
	 * Saves a copy of originalItem as a new master repository item, then copies each linked child
	 * so that it joins to the copy. A null originalItem is returned as is.
	 */
	public CustomRepositoryItem copyItemAndLinkedItems(CustomRepositoryItem originalItem, ArrayList<HashMap<String,Object>> linkRelationshipMap,
			String parentAttrToChangeStr, String parentAppendValue,
			HashMap<String, String> parentAttrsToUpdate,
			String childAppendValue, Bsession bsession) throws CatalogException {

		MasterDetailObject mdo = null;
		String msgId = envMgr.getConfig("dsn.syncData.defaultMsgId");
		String transId = envMgr.getConfig("dsn.syncData.defaultTransId");
		String stateUpdateMsg = envMgr.getConfig("dsn.syncData.defaultStateUpdateMsg");
		CustomRepositoryItem copiedItem = new CustomRepositoryItem();

		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try {
		    chSession = new CustomHibernateSession(factory);
		    Session session = chSession.getSession();

			if (originalItem != null) {
				RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
				//get the masterDetailObject
				mdo = repositoryFacade.getMasterDetail(originalItem.getRepositoryId(), bsession);
				copiedItem.setMasterDetailObject(mdo);
				copiedItem.setItemId(null);

				// get the bProfile
				Bprofile bProfile = null;
				if (originalItem.getMasterDetailObject() != null) {
					bProfile = originalItem.getMasterDetailObject().getBProfile();
				}
				
				RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
				if (bProfile == null) {
					bProfile = repositoryDataFacade.getProfile(originalItem.getRepositoryId(),
							originalItem.getIsMasterRepItem(), bsession);
				}
				AutoGtinData autoGtinData = new AutoGtinData(bProfile.getFormatTypeCode(),
						originalItem.getRepositoryId().intValue(), originalItem.getItemMap(), session, bsession); 
				if (autoGtinData.getAutoGtinInd() != 0) {
					// copy the attribute map from the original item
					ProfileFacade profileFacade = ProfileFacade.getNewInstance();
					BformatAttr parentAttrToChange = profileFacade
						.getFormatAttr(parentAttrToChangeStr, mdo.getBProfile().getProfileId(), bsession);
					// the code below uses a new HashMap, not the one in originalItem
					HashMap<String,CustomFormatAttrValue> copyItemMap = new HashMap<String,CustomFormatAttrValue>();
					HashMap<String,CustomFormatAttrValue> origItemMap = originalItem.getItemMap();
					String parentAutoGenColName = "";
            	
					for (String colName : origItemMap.keySet()) {
						// need to check for sequence attribute and autogen numbering
						Long fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(colName);
						BformatAttr fa = fmtAttrManager.getFormatAttrObj(fmtAttrId);
						// A sequence-generated column is copied as null so that storeItem assigns
						// a new number. The last such column seen is remembered as the parent key
						// column.
						if (EPIMUtility.isSeqGenFormatAttr(fa)) {
							// sequence generated
							parentAutoGenColName = colName;
							CustomFormatAttrValue newCfav = new CustomFormatAttrValue(colName, null);
							copyItemMap.put(colName, newCfav);
						} else if (fmtAttrId.intValue() == parentAttrToChange.getFormatAttrId().intValue()) {
							CustomFormatAttrValue cfav = origItemMap.get(colName);
							String val = cfav.getValue();
							if (val == null || val.equalsIgnoreCase("null")) val = "";
							CustomFormatAttrValue newCfav = new CustomFormatAttrValue(colName, val + " " + parentAppendValue);
							copyItemMap.put(colName, newCfav);
						} else {
							String origValue = origItemMap.get(colName).getValue();
							CustomFormatAttrValue newCfav = new CustomFormatAttrValue(colName, origValue);
							copyItemMap.put(colName, newCfav);
						}
					}
					// Explicit updates run after the copy loop, so they override copied values.
					// "{today}" becomes the current date in input format, and names that cannot be
					// resolved are skipped.
					if (parentAttrsToUpdate.size() > 0) {
						Iterator i = parentAttrsToUpdate.entrySet().iterator();
						while(i.hasNext()) {
							@SuppressWarnings("unchecked")
							Map.Entry<String,String> entry = (Map.Entry<String,String>)i.next();
							String colName = entry.getKey();
							try {
								BformatAttr attrToChange = profileFacade.getFormatAttr(colName, mdo.getBProfile().getProfileId(), bsession);
								if (attrToChange != null) {
									// Item map keys are "F_" followed by the format attribute id,
									// for example "F_42".
									String colFName = "F_" + attrToChange.getFormatAttrId();
									String value = entry.getValue();
									if (value != null && value.equals("{today}")) {
										value = DateUtility.convertToInputDateFormat(new Timestamp(System.currentTimeMillis()));
									}
									
									CustomFormatAttrValue newCfav = new CustomFormatAttrValue(colFName, value);
									copyItemMap.put(colFName, newCfav);
								}
							} catch (Exception e) {
								// ignore attributes that cannot be resolved
							}
						}
					}
					copiedItem.setItemMap(copyItemMap);

					// The copy always goes into the same repository as the original, as a master
					// item with fresh state fields.
					copiedItem.setIsMasterRepItem(true); //the copied item is a master repository item

					// populate the fields
					copiedItem.setHasErrorInd(Long.valueOf(0));
					copiedItem.setSecurityContextValue(originalItem.getSecurityContextValue());
					copiedItem.setIsDuplicate(Long.valueOf(0)); //New item is not a duplicate
					copiedItem.setRecordState(Long.valueOf(1));
					copiedItem.setMessageId(msgId);
					copiedItem.setProductionState(Long.valueOf(0));
					copiedItem.setRepositoryId(originalItem.getRepositoryId());
					copiedItem.setStateUpdateMsg(stateUpdateMsg);
					copiedItem.setStateUpdateTime(new java.sql.Timestamp(System
							.currentTimeMillis()));
					copiedItem.setWorkflowState(Long.valueOf(0));
					copiedItem.setSyncAction(Long.valueOf(0)); 
					copiedItem.setTransactionId(transId);
					long start = System.currentTimeMillis();
					boolean allowEventHandler = false;
					String mediaZipFileName = null;
					ArrayList<BitemSecurity> itemSecurityList = new ArrayList<BitemSecurity>();
					boolean needToRetrieveItemSecurityList = false;
					copiedItem = storeItem(copiedItem, false, allowEventHandler, 
							mediaZipFileName, itemSecurityList, needToRetrieveItemSecurityList, bsession, false);
            	
					getLogger().log(Level.FINE, "storeItem time:" + (System.currentTimeMillis() - start));

					// get the autogen number
					CustomFormatAttrValue parentCfav = copiedItem.getItemMap().get(parentAutoGenColName);
					String parentAutoGenValue = parentCfav.getValue();

					// if there is linked repositories -- copy them as well
					// put the new item into their map

					RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
					// Each entry holds "linkRelationship", "childAttrCopy" and
					// "childAttrsToUpdate".
					Iterator iterator = linkRelationshipMap.iterator();
					while (iterator.hasNext()) {
						HashMap<String,Object> hashMap = (HashMap<String,Object>)iterator.next();
						BlinkRelationship linkRelationship = (BlinkRelationship) hashMap.get("linkRelationship");
						String childAttrToChangeStr = (String) hashMap.get("childAttrCopy");
						HashMap<String, String> childAttrsToUpdate = (HashMap<String, String>)hashMap.get("childAttrsToUpdate");

						if (linkRelationship != null) {
							String childJoinColName = "";
                        	// need to find the column number where they are joined together
							Iterator<BlinkJoinCondition> e = linkRelationship.getBlinkJoinConditions().iterator();
							boolean found = false;
							while (e.hasNext() && !found) {
								BlinkJoinCondition ljc = e.next();
									
								BformatAttr parentAttr = ljc.getBformatAttrByParentFormatAttrId();
								if (parentAttr == null) {
									continue;
								}
								String parentFmtAttrId = parentAttr.getFormatAttrId().toString();
								if (parentFmtAttrId.equals(EPIMUtility.getFormatAttrIdStrFromFName(parentAutoGenColName))) {
									found = true;
									childJoinColName = "F_"
										+ ljc.getBformatAttrByChildFormatAttrId().getFormatAttrId().intValue();
								}
							}

							// get the children items
							BuserPreference childUserPreference = null;
							boolean includeAllDynamicAttr = true;
							BtextSearchConfig textSearchConfig = null;
							boolean doTextMarkUp = false;
							SearchCriteria singleFilter = null;
							SortCriteria singleSort = null;
							boolean getTotalInd = false;
							// Only rows 1 to 10000 of the linked children are fetched, so at most
							// 10000 children are copied per link.
							int startRow = 1;
							int endRow = 10000;
							CustomRepositoryItemList criList = repositoryLinkFacade
							.getLinkedChildItemList(originalItem, linkRelationship, childUserPreference,
									includeAllDynamicAttr, textSearchConfig, doTextMarkUp,
									singleFilter, singleSort, getTotalInd, startRow, endRow, bsession);
               		
							if (criList != null) {
								if (criList.getItems() != null) {
									//now append the value to the children item, and also change the child attr value
                        			// and change pointer to the master
									MasterDetailObject childMdo = null;
									Iterator<CustomRepositoryItem> childItemIter = 
										criList.getItemsCustomRepostoryItemList().iterator();
									while(childItemIter.hasNext()) {
										CustomRepositoryItem cri = childItemIter.next();
										// The master detail is looked up once, from the first
										// child, and reused for every other child of this link.
										if (childMdo == null) {
											childMdo = repositoryFacade.getMasterDetail(cri.getRepositoryId(), 
																					    bsession);
										}
										if (childMdo == null) {
											// no detail information throw an exception													
											throw new Exception("childMdo is not defined");
										}
										if (cri.getMasterDetailObject() == null) {
											cri.setMasterDetailObject(childMdo);
										}

										// Clearing the item id makes the child get stored as a new
										// item, as with the parent copy, instead of overwriting
										// the original child.
										cri.setPerformPKColUpdate(false);
										cri.setItemId(null);
										HashMap<String,CustomFormatAttrValue> changedValuesMap = new HashMap<String,CustomFormatAttrValue>();
										// first check for sequence #
										HashMap<String,CustomFormatAttrValue> childItemMap = cri.getItemMap();
										for (String colName : childItemMap.keySet()) {
											// need to check for sequence attribute and autogen numbering
											Long fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(colName);
											BformatAttr fa = fmtAttrManager.getFormatAttrObj(fmtAttrId);
											if (EPIMUtility.isSeqGenFormatAttr(fa)) {
												// sequence generated
												CustomFormatAttrValue cfav = cri.getItemMap().get(colName);
												// The child's own map entry is changed in place; the
												// value is cleared so that a new sequence number is
												// generated.
												cfav.setValue(null);
												changedValuesMap.put(colName, cfav);
											} 
										}
										// append the child value to the child attribute to change
										BformatAttr childAttrToChange = null;
										// Appends a space and childAppendValue, in the same way as
										// for the parent. If the child has no value for that
										// attribute, the result is just childAppendValue with no
										// leading space.
										if (childAttrToChangeStr != null && 
												childAttrToChangeStr.length() > 0) {
											childAttrToChange = profileFacade.getFormatAttr(
			                        	  							childAttrToChangeStr, 
			                        	  							childMdo.getBProfile().getProfileId(), 
			                        	  							bsession);
										}
										if (childAttrToChange != null) {
											// found the attribute
											String colName = "F_" + 
								  				childAttrToChange.getFormatAttrId().intValue();
											CustomFormatAttrValue cfav = cri.getItemMap().get(colName);
											if (cfav != null) {
												String val = cfav.getValue();
												if (val == null || val.equalsIgnoreCase("null")) val = "";
												cfav.setValue(new StringBuilder().append(val).append(" ").append(childAppendValue).toString());
											} else {
												// attribute was not mapped.
												cfav = new CustomFormatAttrValue(colName, childAppendValue);
											}
											changedValuesMap.put(colName, cfav);
										}
										// The join column is set to the parent copy's generated
										// value, which links this child copy to the new parent.
										CustomFormatAttrValue cfav = cri.getItemMap().get(childJoinColName);
										if (cfav != null) {
											cfav.setValue(parentAutoGenValue);
										} else {
											cfav = new CustomFormatAttrValue(childJoinColName, parentAutoGenValue);
										}
										changedValuesMap.put(childJoinColName, cfav);
										// update the new attributes
										if (childAttrsToUpdate != null && childAttrsToUpdate.size() > 0) {
											Iterator i = childAttrsToUpdate.entrySet().iterator();
											while(i.hasNext()) {
							    				@SuppressWarnings("unchecked")
												Map.Entry<String,String> entry = (Map.Entry<String,String>)i.next();
							    				String childColName = entry.getKey();
							    				BformatAttr childAttr = profileFacade
							    										.getFormatAttr(
							    													childColName, 		
							    													childMdo.getBProfile().getProfileId(),
							    													bsession);
							    				String value = entry.getValue();
                       		    		
							    				if (value != null && value.equals("{today}")) {
							    					value = DateUtility.convertToInputDateFormat(new Timestamp(System.currentTimeMillis()));
							    				}
                       		    	
							    				String colName = "F_" + 
							    									childAttr.getFormatAttrId().intValue();
							    				cfav = cri.getItemMap().get(colName);
							    				if (cfav != null) {
							    					cfav.setValue(value);
							    				} else {
							    					cfav = new CustomFormatAttrValue(colName, value);
							    				}
							    				changedValuesMap.put(colName, cfav);
							    			}
							    		}
										// set the change values
										for (String colName : changedValuesMap.keySet()) {
											cfav = changedValuesMap.get(colName);
											cri.getItemMap().put(colName, cfav);
										}
										cri = storeItem(cri, false, allowEventHandler, 
												mediaZipFileName, itemSecurityList, needToRetrieveItemSecurityList, bsession, false);
										// The logged time is measured from before the parent
										// store, so it is cumulative.
										getLogger().log(Level.FINE, "storeItem time:" + (System.currentTimeMillis() - start));
									}
								}
							}

						}
					}
				} else {
					Object[] vargs = {"This item does not have auto-generated sequence for a primary key"};
					throw new CatalogException("repositoryData.facade", "copyItemAndLinkedItems", vargs, null);
				}
			} else {
				return originalItem;
			}
		} catch (Exception e) {
			e.printStackTrace();
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		} finally {
			
	    	// Errors while closing the session are ignored so that they cannot mask the result.
	    	try {
	    		if (chSession != null) {
	    			chSession.closeIfLocal();
	    		}
	    				    		
	    	} catch (Exception ignore) { /* don't care */ }

		}
		getLogger().log(Level.FINE, "Exit");
		return copiedItem;
		
	} 
	
	// stores the sequence number of each given item in the sort attribute of the link's child repository
	public void storeItemSequence(
            Bsession bsession,
            MasterRepositoryObject mro,
            BlinkRelationship lr,
            List<CustomProductSequenceObject> customProductSequenceList) throws CatalogException {
		String key;
		String errMsg = "";
		CustomDbConnection customConnection = null;
		try {
			getLogger().log(Level.FINE, "Enter");
			
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();	
			BformatAttr sequenceNumFA = null;
			MasterRepositoryObject lrMro = null;
			
			// the master repository is fetched with the system user session
			Bsession sysSession = DataAccessHelper.getSystemUserSession();
			// The link relationship is read again by id, and only its first child repository is
			// used.
			lr = this.rlf.getLinkRelationship(lr.getLinkRelationshipId(), bsession);
			
			BlinkChildRepository childLinkRep = 
				(BlinkChildRepository) lr.getBlinkChildRepositories().iterator().next();
			Long mrId = childLinkRep.getBmasterRepository().getMasterRepositoryId();
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			lrMro = repositoryFacade.getMasterRepository(mrId, sysSession);
			// The child repository's sort attribute is checked before any item is touched.
			sequenceNumFA = childLinkRep.getBformatAttrBySortFormatAttrId();
			checkForNullOrNotSnapshot(sequenceNumFA, lrMro, "Sequence");
			// iterate through all input items and store item sequence
			Iterator<CustomProductSequenceObject> iter = customProductSequenceList.iterator();
			while (iter.hasNext()) {
	    		CustomProductSequenceObject cpso = iter.next();
				CustomRepositoryItem thisCri = cpso.getCustomRepositoryItem();
				long sequenceNum = cpso.getSequenceNum();
				try {
					
	    			boolean updateItem = false;
	    			String oldValue = "";
	    			key = "F_" + sequenceNumFA.getFormatAttrId().intValue();
	    			CustomFormatAttrValue cfaValue = (CustomFormatAttrValue) thisCri.getItemMap().get(key);
	    			String newValue =  new StringBuilder().append(sequenceNum).toString();
	    			// An item is updated only when it has no value yet or a different value.
	    			// oldValue stays "" when there was none. For example, stored "3" with sequence
	    			// 5 gives new "5" and old "3".
	    			if (cfaValue == null) {
	    				updateItem = true;
	    			} else if (!newValue.equals(cfaValue.getValue())) {
	    				updateItem = true;
	    				oldValue = cfaValue.getValue();
	    			}
	    			
	    			if (updateItem) 	{
	    				CallableStatement cs = conn
	    				.prepareCall("{call epim_update_one_item_str_replace(?,?,?,?,?,?,?,?)}");
	    				cs.setString(1, new StringBuilder().append(thisCri.getItemId().intValue()).toString());
	    				cs.setString(2, key);
	    				cs.setString(3, new StringBuilder().append(newValue).toString());
	    				cs.setString(4, new StringBuilder().append(oldValue).toString());
	    				cs.setInt(5, 0);
	    				cs.setString(6, new StringBuilder().append(thisCri.getRepositoryId().intValue()).toString());
	    				cs.setInt(7, 1);
	    				cs.setInt(8, 1);
	    				cs.execute();
	    			}
	    			// Each item is committed on its own, so items already updated stay committed
	    			// if a later one fails. Per-item errors are only collected in errMsg.
	    			conn.commit();
				} catch (Exception ex) {
            		errMsg += ex.getMessage();
				}
			}

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = {};
  			// Failures outside the per-item loop are wrapped in a CatalogException, so the caller
  			// sees them, unlike per-item errors.
  			throw new CatalogException("repositoryData.facade", "getTaxonomyNodeValueForItem", vargs, e, bsession);

		} finally {
	    	try {
	    		if (customConnection != null) {
	    			customConnection.closeIfLocal();
	    		}
	    	} catch (Exception ignore) { /* don't care */ }
		}
		
	} 
}
