package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BrepositoryItemHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.AuditObject;
import com.mitevan.epim.shared.model.extensions.AuditObjectList;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomItemId;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemHistoryList;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.XMLUtils;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class RepositoryItemFacade extends BaseFacade 
{

	  private SessionFactory factory;

	  private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
		
	  private ArrayList<BformatAttr> primaryKeyFormatAttrList = null;

	  /**
	   * Carries back to the caller a notice that a supplied value was not used. The fields start
	   * as empty strings, not null.
	   */
	  private class ActionUndertakenObj {
			  private boolean actionUndertaken = false;
			  private String actionUndertakenMsg = "";
			  private String value = "";
			  private String colName = "";
			  
			  public ActionUndertakenObj() {
				  ;
			  }
			  
			  public boolean getActionUndertaken() { return this.actionUndertaken; }
			  public void setActionUndertaken(boolean value) { this.actionUndertaken = value; }
			  
			  public String getActionUndertakenMsg() { return this.actionUndertakenMsg; }
			  public void setActionUndertakenMsg(String value) { this.actionUndertakenMsg = value; }
			  
			  public String getValue() { return this.value; }
			  public void setValue(String value) { this.value = value; }
			  
			  public String getColName() { return this.colName; }
			  public void setColName(String value) { this.colName = value; }
		}
	  
	  
	  /**
		 * getRepositoryAuditRevisionList - Returns a page of audit revisions for the items of a repository
		 * 
		 * 
		 * @param repositoryId - repository id
		 * @param repositoryType - whether to fetch data from master or customer repository
		 * @return the audit revisions with the total row count and primary key headers
		 * @throws CatalogException
		 * 
		 */
		public AuditObjectList getRepositoryAuditRevisionList(Long repositoryId,
				int repositoryType, Bsession bsession, int startRow, int endRow,
				ArrayList<SearchCriteria> searchCriteriaList)
				throws CatalogException {

			Transaction trx = null;
			ArrayList<BrepositoryItemHistory> historyList = new ArrayList<BrepositoryItemHistory>();
			ArrayList<ArrayList<AuditObject>> auditList = new ArrayList<ArrayList<AuditObject>>();
			ArrayList<ArrayList<AuditObject>> resultAuditList = new ArrayList<ArrayList<AuditObject>>();
			AuditObjectList returnList = new AuditObjectList();
			
			ArrayList<String> priKeyNameList = new ArrayList<String>();
			
			Long totalRows = new Long(0);
			
			boolean havePrimaryKeyList=false; 
		
			CustomHibernateSession chSession = null;
						
			CustomDbConnection customConnection = null;
		
			try {

				customConnection = new CustomDbConnection();
				Connection conn = customConnection.getConnection();

			    chSession = new CustomHibernateSession(this.factory);
			    Session session = chSession.getSession();
			    getLogger().log(Level.FINE, "Enter - repositoryId: " + repositoryId + " repositoryType: " + repositoryType + 
				    	 " startRow: " + startRow + " endRow: " + endRow );
				
				// BEGIN TRANSACTION //
				trx = session.beginTransaction();
				
				Map<Long, BformatAttr> formatAttrIdToFormatAttrMap = this.fmtAttrManager.getFormatAttrIdToFormatAttrMap();
				
				// The list is filled only while empty, so the scan runs once per facade instance.
				// An attribute with a sequence number above 0 is part of the primary key.
				if (this.primaryKeyFormatAttrList.size() == 0) {
					// collect the format attributes that are part of the primary key
					for (Iterator<Long> it=formatAttrIdToFormatAttrMap.keySet().iterator(); it.hasNext(); ) {
						Long fAttrId = (Long) it.next();
						BformatAttr fAttr = (BformatAttr) formatAttrIdToFormatAttrMap.get(fAttrId);
						if (fAttr.getPkeySeqNum().intValue() > 0) {
							this.primaryKeyFormatAttrList.add(fAttr);
						}
					}
				}				
		
				// get profile id from repository id
				Long profileId = new Long(getProfileId(repositoryId, repositoryType, conn));
				
				// translate the search criteria keys for this profile
				ArrayList<SearchCriteria> translatedSearchCriteriaList = new ArrayList<SearchCriteria>();
				RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
				// Keys are translated for this profile, while the operator and value are kept as
				// given. The date and user filters below read the untranslated keys.
				for (Iterator<SearchCriteria> it = searchCriteriaList.iterator(); it.hasNext(); ) {
					SearchCriteria sc = it.next();
					SearchCriteria newSc = new SearchCriteria(
							repositoryDataFacade.translateKey(sc.getKey(), profileId, bsession),
							sc.getOperator(), sc.getValue());
					translatedSearchCriteriaList.add(newSc);
				}
				
				Long modifiedBy = null;
				Date startDate = null, endDate = null;
				
				// The first modificationDatetime criterion becomes the start date and any later
				// one overwrites the end date. A modifiedBy value must be a numeric String, or the
				// parse fails and the call ends in a CatalogException.
				for (Iterator<SearchCriteria> searchIter = searchCriteriaList.iterator(); searchIter.hasNext(); ) {
					SearchCriteria sc = (SearchCriteria) searchIter.next();
					if (sc.getKey().equals("modificationDatetime")) {
						if (startDate == null) {
							startDate = (Date) sc.getValue();
						} else {
							endDate = (Date) sc.getValue();
						}
					}
					if (sc.getKey().equals("modifiedBy")) {
						modifiedBy = new Long((String) sc.getValue());
					}
				}
				
				// Paging happens in the query. totalRows counts all matching revisions, not just
				// this page.
				CustomRepositoryItemHistoryList crihl =	BrepositoryItemHistory.getRepositoryItemHistoryListWithPaging(
														bsession, 
														session, 
														repositoryId, 
														repositoryType, 
														startRow, 
														endRow,
														modifiedBy,
														startDate,
														endDate											
														);
														
				// get all the history items
				historyList = (ArrayList<BrepositoryItemHistory>) crihl.getItems();	
				totalRows = crihl.getTotalRows();

				boolean done=false;
				int index=0;

				ArrayList<ArrayList<AuditObject>> singleItemRevsList = new ArrayList<ArrayList<AuditObject>>(); 

				/* loop thru all the history items, comparing each revision with the next one of the same item */
				int numRowsToReturn = historyList.size();
				
				// Each history row is compared with the next row only when both have the same item
				// id, so revisions of one item must sit next to each other in the page. A row with
				// no following row of the same item on this page is compared with the item as it
				// now stands.
				while (!done && (index < numRowsToReturn))				
				{
						BrepositoryItemHistory rih1 = null;
						BrepositoryItemHistory rih2 = null;
					
						ItemData itemData1= null;
						ItemData itemData2= null;
						
						rih1 = (BrepositoryItemHistory) historyList.get(index);					

						BmasterRepositoryItem bmi = new BmasterRepositoryItem();
						bmi.setAttrData(rih1.getAttrData());

						itemData1= new ItemData(bmi);						
						index++;
						
						boolean getCurrentItem=false;
						
						if (index < historyList.size()) {
							rih2 = (BrepositoryItemHistory) historyList.get(index);
							if (rih2.getItemId().intValue() == rih1.getItemId().intValue()) {	
								
								bmi = new BmasterRepositoryItem();
								bmi.setAttrData(rih2.getAttrData());
								itemData2= new ItemData(bmi);								
																
							}
							else {
								getCurrentItem=true;
							}
						}
						else {
							getCurrentItem=true;							
						}
						
						if (getCurrentItem)
						{							
							// the current item may be missing, so check for null
							BmasterRepositoryItem currentItem = getCurrentItemFromRepositoryItemHistory(rih1,bsession,session);

                            // A null current item means the item no longer exists, so this
                            // revision is reported as a deletion rather than diffed.
                            if (currentItem != null)
                            {
                    			itemData2= new ItemData(currentItem);
                            }
						    else
						    {
						    	itemData2= null;
						    }
                            
						}
							
						if (itemData2 != null)
						{
							ArrayList<AuditObject> singleItemRevAttrsList=null;		
							
							singleItemRevAttrsList = getAuditObjectList(itemData1,itemData2,rih1, translatedSearchCriteriaList, session);
					
							if (singleItemRevAttrsList.size() > 0) {
								// replace existing itemId return values with the one from the history item
	    						Long itemId = rih1.getItemId();
	    						for (int l=0;l<singleItemRevAttrsList.size();l++) {
		    							AuditObject ao = (AuditObject) singleItemRevAttrsList.get(l);
		    							ao.setItemId(itemId);
	    						}
								singleItemRevsList.add(singleItemRevAttrsList);
							}
							else {
								// no attribute changes in this revision
								AuditObject ao = new AuditObject();
								ao.setAction(rih1.getModifyAction());	
								ao.setChangeDate(rih1.getModificationDatetime());
								ao.setChangerLogin(rih1.getUserLogin());
								ao.setFieldName("NO ATTRIBUTE CHANGES");
								ao.setNewValue("");
								ao.setOldValue("");
								ao.setItemId(rih1.getItemId());
								if (!havePrimaryKeyList) {									
									int pId=getProfileId(repositoryId, repositoryType, conn);
									priKeyNameList = getPrimaryKeyNameList(pId);	
									havePrimaryKeyList=true;
								}		    															
								ao.setPrimaryKeyValueList(getPrimaryKeyValueList(priKeyNameList,itemData1));
								ArrayList<AuditObject> aoList = new ArrayList<AuditObject>();
								aoList.add(ao);
								singleItemRevsList.add(aoList);	
							}
							
							// The header names are loaded here too, so the returned header list is
							// filled even when every revision had attribute changes.
							if (!havePrimaryKeyList) {									
								int pId=getProfileId(repositoryId, repositoryType, conn);
								priKeyNameList = getPrimaryKeyNameList(pId);	
								havePrimaryKeyList=true;
							}		    															
						}
						else {
							// item was deleted in this revision
							AuditObject ao = new AuditObject();
							ao.setAction(rih1.getModifyAction());	
							ao.setChangeDate(rih1.getModificationDatetime());
							ao.setChangerLogin(rih1.getUserLogin());
							ao.setFieldName("ITEM DELETED");
							ao.setNewValue("");
							ao.setOldValue("");
							ao.setItemId(rih1.getItemId());
							if (!havePrimaryKeyList) {									
								int pId=getProfileId(repositoryId, repositoryType, conn);
								priKeyNameList = getPrimaryKeyNameList(pId);	
								havePrimaryKeyList=true;
							}		    															
							ao.setPrimaryKeyValueList(getPrimaryKeyValueList(priKeyNameList,itemData1));
							ArrayList<AuditObject> aoList = new ArrayList<AuditObject>();
							aoList.add(ao);
							singleItemRevsList.add(aoList);	
						}
						
				}

				
				// append the collected revisions to the full list of revisions
				resultAuditList.addAll(singleItemRevsList);
				auditList.addAll(resultAuditList);

				// END TRANSACTION //
				trx.commit();

			} catch (Exception e) {
				
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

				try {
					DataAccessHelper.handleSessionException(trx);
				} catch (Exception ee) {
					getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
				}

				Object[] vargs = { repositoryId };
				
				// A repositoryType of 0 selects the master message key, and any other value
				// selects the customer one.
				if (repositoryType == 0) {
					throw new CatalogException("repositoryData.facade",
							"repository.facade.error.getRepositoryViewMappingList.master",
							vargs, e, bsession);
				} else {
					throw new CatalogException("repositoryData.facade",
							"repository.facade.error.getRepositoryViewMappingList.customer",
							vargs, e, bsession);
				}

			} finally {				
				
				if (chSession != null) {
					// A CatalogException thrown here takes the place of any exception already
					// leaving the try block.
					try {
						chSession.closeIfLocal();
					} catch (Exception e) {
						getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
						Object[] vargs = { repositoryId };
						if (repositoryType == 0) {
							throw new CatalogException("repositoryData.facade",
									"repository.facade.error.getRepositoryViewMappingList.master",
									vargs, e, bsession);
						} else {
							throw new CatalogException("repositoryData.facade",
									"repository.facade.error.getRepositoryViewMappingList.customer",
									vargs, e, bsession);

						}

					}
				}
				if (customConnection != null) {
					try {
						customConnection.closeIfLocal();
					} catch (Exception e) { /* ignore a failed cleanup effort */ }
				}
			}

			// These results are set only when the try block completed without an exception.
			getLogger().log(Level.FINE, "Exit");

			returnList.setTotalRows(totalRows);
			returnList.setItems(auditList);
			
			returnList.setPrimaryKeyHeaderList(priKeyNameList);
			
			return returnList;
		}


		/**
		 * Returns one value per key name, in the same order as the names, so values line up with
		 * the header list.
		 */
		private static ArrayList<String> getPrimaryKeyValueList(ArrayList<String> priKeyVCNameList, ItemData item) throws Exception {
			
			ArrayList<String> returnList = new ArrayList<String>();

			for (Iterator<String> it = priKeyVCNameList.iterator(); it.hasNext(); ) {
				
				String priKeyVCName = it.next();
				
				String itemValue = item.getElement(priKeyVCName);
				
				returnList.add(itemValue);
			}	
			
			return returnList;
		}
		
		
		private ArrayList<String> handlePrimaryKeyValue(BmasterRepositoryItem mRepItem,
				String colName, String value, Session session, int autoGtinInd,
				String pkgInd, String gtinPrefix, int tpId, int csId,
				boolean isUccnetProfile, Long attrId, boolean isNewItem,
				int seqGenInd, ActionUndertakenObj actionUndertakenObj, Connection conn,
				RepositoryDataFacade repositoryDataFacade)
				throws Exception {

			// The first element is always the primary key sequence number as text, "0" when the
			// column is not part of the key. A second element, the generated value, is added only
			// for a generated attribute that is not a key column.
			ArrayList<String> returnList = new ArrayList<String>();

			getLogger().log(Level.FINE, "Enter - colName: " + colName + " value: " + value);

			// determine attribute index position corresponding to this colName
			int pKeySeqNum = repositoryDataFacade.getPrimaryKeySeqNum(colName);

			if (pKeySeqNum > 0) {
				// attribute part of primary key, save seq for return to caller
				returnList.add(String.valueOf(pKeySeqNum));
			} else {
				// attribute is not part of primary key, return 0 to caller
				returnList.add(new String("0"));
			}

			// detect if this attribute is supposed to have a system generated value, as is the case with
			// auto-gtin and auto-sequence number values
			boolean generatedSequence = false;
			boolean doPkUpdate = true;

			if ((autoGtinInd > 0)) {
				if ((attrId != null) && (attrId.intValue() == 1)) {
					generatedSequence = true;
					// For a new item under seqGenInd -1, a supplied value is discarded so the
					// sequence is generated. The discarded value and a message go back to the
					// caller through actionUndertakenObj.
					if (isNewItem && seqGenInd == -1
							) {
						if (value != null && value.trim().length() > 0) {
							actionUndertakenObj.setActionUndertaken(true);
							actionUndertakenObj.setActionUndertakenMsg("This profile requires the Auto-Sequence attribute to be system-generated, so the given value of: "
											+ value
											+ " will not be used. ");
							actionUndertakenObj.setValue(value);
							actionUndertakenObj.setColName(colName);
							getLogger().log(Level.SEVERE,
									"This profile requires the Auto-Sequence attribute to be system-generated, so the given value of: "
											+ value
											+ " will not be used. ");
						}
						// Passing null here lets the sequence generation produce the value instead
						// of the caller.
						value = null;
					}
					value = DataAccessHelper.handleSequenceGeneration(colName,
							value, attrId, autoGtinInd, pkgInd, gtinPrefix,
							tpId, csId, isUccnetProfile, conn);
					// For an existing item under seqGenInd -1, the value is still generated but no
					// primary key column is set and no generated value is returned.
					if (!isNewItem
							&& seqGenInd == -1
							) {
						// the primary key column is not updated for an existing item here
						doPkUpdate = false;
					}
				}
			}

			if (doPkUpdate) {

				// Only key positions 1 to 5 have columns. Any other sequence number falls to the
				// default branch and sets nothing.
				if (pKeySeqNum > 0 && pKeySeqNum < 6) {
					value = formatIntValue(value, colName);
				}

				switch (pKeySeqNum) {
				case 1: // Primary key seq 1
					mRepItem.setPkCol1(XMLUtils.substituteXmlSpecialChars(value));
					break;
				case 2: // Primary key seq 2
					mRepItem.setPkCol2(XMLUtils.substituteXmlSpecialChars(value));
					break;
				case 3: // Primary key seq 3
					mRepItem.setPkCol3(XMLUtils.substituteXmlSpecialChars(value));
					break;
				case 4: // Primary key seq 4
					mRepItem.setPkCol4(XMLUtils.substituteXmlSpecialChars(value));
					break;
				case 5: // Primary key seq 5

					mRepItem.setPkCol5(XMLUtils.substituteXmlSpecialChars(value));
					break;
				case 0:
				default:
					if (generatedSequence) {
						// colName identified an attribute that is NOT a primary key, but contains the generated
						// value of Auto-GTIN or Auto-Sequence.  Need to add it to the returnValue for subsequent processing.
						returnList.add(value);
					}
				}
			}
				
			getLogger().log(Level.FINE, "Exit");

			return returnList;
		}

		
		// if the attribute's data type is an integer type, remove leading
		// zeroes from the value
		private static String formatIntValue(String value, String colName)
				throws Exception {

			String retValue = value;

			if (value == null) {
				// caller wants to set value to null, return null
				return null;
			}

			Long fId = EPIMUtility.getFormatAttrIdFromFName(colName);

			String dataType = fmtAttrManager.getFormatAttrDataType(fId);

			if (dataType != null && dataType.toUpperCase().indexOf("INT") > -1) {
				// The pattern strips leading zeros but keeps one when the value is all zeros, so
				// "000120" becomes "120" and "000" becomes "0". It applies to any data type whose
				// name contains INT in any case.
				retValue = retValue.replaceFirst("^0+(?!$)", "");
			}

			return retValue;
		}
	  
		
		  /**
		   * Invokes the external function without a pending request and as a non-effective change.
		   *
		   */
		  public boolean invokeExternalFunction(MasterRepositoryObject mro, CustomItemId cid, int action, CustomRepositoryItem currentDeletedItem,
		      Bsession bsession) throws Exception
		  {
			  
			BpendingRequest pendingRequest = null;
			boolean isEffectiveChange = false;
	
		    return invokeExternalFunction(mro, cid, action, currentDeletedItem, bsession,pendingRequest,isEffectiveChange);
		  }
		}
