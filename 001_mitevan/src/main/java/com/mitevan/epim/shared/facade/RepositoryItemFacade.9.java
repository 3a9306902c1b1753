package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BrepositoryFilter;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class RepositoryItemFacade extends BaseFacade {
    private SessionFactory factory;
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	
	/**
	 * Update items with the filter applied.
	 * 
	 * @param updateAllHistoryVO
	 * @param masterRepositoryId
	 * @param masterRepositoryType
	 * @param changedValues
	 * @param jobId			may be null
	 * @return				true if update job was aborted
	 * @throws CatalogException
	 */
    public boolean updateItemsApplyToAll(
    		BjobHistory updateAllHistoryVO,
    		Long masterRepositoryId, int masterRepositoryType,
    		HashMap<String,String> changedValues,
    		Long jobId,
    		Long filterId, 
    		String additionalWhereClause,
    		int jobTypeCode,
            Bsession bsess
    )throws CatalogException {
		getLogger().log(Level.FINE, "updateItemsApplyToAll: started repositoryId=" + masterRepositoryId
				+ " repositoryType=" + masterRepositoryType
				+ " jobId=" + jobId + " jobTypeCode=" + jobTypeCode
				);
        Transaction trx = null;
        getLogger().log(Level.FINE, "Enter");
        String query = "SELECT ITEM_ID, " +
                "RECORD_STATE, " +
                "PRODUCTION_STATE, " +
                "WORKFLOW_STATE, " +
                "ITEM_ACTION_STATUS, " +
                "PUBLICATION_STATUS, " +
                "SUBSCRIBER_STATE, " +
                "RECIPIENT_STATE1, " +
                "RECIPIENT_STATE1, " +
                "DMD_ITEM_ACTION_STATUS, " +
                "DMD_PUBLICATION_STATUS, " +
                "DMD_SUBSCRIBER_STATE, " +
                "DMD_RECIPIENT_STATE1, " +
                "DMD_RECIPIENT_STATE1 " + 
                "FROM ";
		
		boolean abortFlag = false;
		String formatTypeCode = null;	
		BaseCatalog baseCatalog = null;
		
		HashMap<String,String> changedAttrValues = new HashMap<String,String>();
		ArrayList<Long> changedItemIdList = new ArrayList<Long>();
		HashMap<Long, Object> mediaMappingHash = new HashMap<Long, Object>();
		
        CustomHibernateSession chSession = null;

		getLogger().log(Level.FINE, "Enter");
         CustomDbConnection customConnection = null;
		try {
        	customConnection = new CustomDbConnection();
        	Connection conn = customConnection.getConnection();
                chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
            trx = session.beginTransaction();

			BmasterRepository bMasterRepository = null;
	        boolean isMaster = true; 
	        query = query + "B_MASTER_REPOSITORY_ITEM where repository_ID = ";
			getLogger().log(Level.FINE, "getting master repository: repositoryId=" + masterRepositoryId);
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			bMasterRepository = repositoryFacade.getMasterRepositoryLite(masterRepositoryId, bsess);
            isMaster = true;

			query = query + masterRepositoryId.intValue();
            
            getLogger().log(Level.FINE, "getting profile ");
            boolean repoTypeMaster = true;
            if (masterRepositoryType == 1) repoTypeMaster = false;

			RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
            Bprofile bProfile = repositoryDataFacade.getProfile(masterRepositoryId, repoTypeMaster, bsess);
            getLogger().log(Level.FINE, "profileId = " + bProfile.getProfileId());
            formatTypeCode = bProfile.getFormatTypeCode();
    		baseCatalog = CatalogFactory.getInstance().getCatalog(formatTypeCode, bsess);            
            BuserPreference userPreference = null;
	            
	        //get filter object from filter Id
	        
			if (filterId != null) {
				ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
				SearchCriteria mySearchCriteria = new SearchCriteria("userPreferenceId", "=", filterId);
				searchCriteria.add(mySearchCriteria);
				ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
				@SuppressWarnings("unchecked")
				List<BuserPreference> userPreferenceList = (List<BuserPreference>) DataAccessHelper.executeQuery(bsess, session, new BuserPreference(), searchCriteria, sortCriteria);
				if (userPreferenceList.size() == 1)	{
					userPreference = userPreferenceList.get(0);
	
					searchCriteria = new ArrayList<SearchCriteria>();
					mySearchCriteria = new SearchCriteria("buserPreference.userPreferenceId", "=", filterId);
					searchCriteria.add(mySearchCriteria);						
		
					// Add the list of repository filters to the user preference within a
					// Hibernate transaction.
					@SuppressWarnings("unchecked")
					List<BrepositoryFilter> repositoryFilterList = (List<BrepositoryFilter>) DataAccessHelper.executeQuery(bsess, session, new BrepositoryFilter(), searchCriteria, sortCriteria);
					if (repositoryFilterList.size() > 0) {
						Set<BrepositoryFilter> repositoryFilterSet = new HashSet<BrepositoryFilter>();
						repositoryFilterSet.addAll(repositoryFilterList);
						userPreference.setBrepositoryFilters(repositoryFilterSet);
					}
				}
			}		            
	            
            String whereClause = repositoryDataFacade.getWhereClauseForUpdateAll(userPreference, bProfile.getProfileId(), additionalWhereClause, new MasterRepositoryObject(bMasterRepository), bsess);

	        if (whereClause != null) {
				query = query + whereClause;
		    }
            
	        PreparedStatement st = null;
	    	ResultSet rs = null;
	        getLogger().log(Level.FINE, "execute query: " + query);
	        st = conn.prepareStatement(query);
	        
			rs = st.executeQuery();
			ArrayList<Long> itemIdList = new ArrayList<Long>();
			while (rs.next()) {
				CustomRepositoryItem item = new CustomRepositoryItem(isMaster);
				item.setItemId(new Long(rs.getLong("ITEM_ID")));
				item.setRecordState(new Long(rs.getLong("RECORD_STATE")));
				item.setProductionState(new Long(rs.getLong("PRODUCTION_STATE")));
				item.setWorkflowState(new Long(rs.getLong("WORKFLOW_STATE")));
				
				// ensure item editable state is accurate
				baseCatalog.setItemEditableState(item, bMasterRepository, fmtAttrManager.getFormatAttrIdMap(bProfile.getProfileId(),
						(Long)null));
				
				boolean addToList = false;
				
				switch (jobTypeCode) {
				case 5:   	addToList = item.getIsEditable(); break;
				case 6:		addToList = item.isDelistable(); break;
				case 7:		addToList = item.isDeletable(); break;
				case 9:	    addToList = item.isStateEditable(); break;
				case 29:	addToList = item.getIsEditable(); break;
				}
				
				if (addToList) {
					getLogger().log(Level.FINE, "adding item to list for update " + item.getItemId());
					itemIdList.add(item.getItemId());
				}
			}
			rs.close();
			st.close();
            
			
			getLogger().log(Level.FINE, "item count =" + itemIdList.size());
			HistoryFacade historyFacade = HistoryFacade.getNewInstance();
			updateAllHistoryVO.setTotalItems(new Long(itemIdList.size()));
			updateAllHistoryVO = historyFacade.storeJobHistory(updateAllHistoryVO, bsess);
				
			int rowsPerCommit = new Long(envMgr.getConfigProperty("dsn.syncData.rows.per.commit")).intValue();
			
			int totalRows = 0;
			int rowCount = 0;
			
			Iterator<Long> itemIdIter = itemIdList.iterator();
			while (itemIdIter.hasNext() && !abortFlag) {
				rowCount++;
				totalRows++;
				
				Long itemId = itemIdIter.next();
				ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
				SearchCriteria sCri1 = new SearchCriteria(
						   "itemId",
                           "=",
                           itemId
                   );
				searchCriteria.add(sCri1);
				
				
				if (jobTypeCode != 7) {

					BmasterRepositoryItem masterRepItem = null;
					ItemData itemData = null;
			        getLogger().log(Level.FINE, "getting master item details for " + itemId);
					masterRepItem = BmasterRepositoryItem.getItem(bsess, searchCriteria, true);
					itemData = new ItemData(masterRepItem);
					
					if (jobTypeCode == 6) {
				        getLogger().log(Level.FINE, "setting to delist for master item " + itemId);
				        masterRepItem.setRecordState(new Long(3L));
					} else {
				        getLogger().log(Level.FINE, "setting to updated values for master item " + itemId);
						if (changedValues != null) {
							Iterator<String> changedValuesIter = changedValues.keySet().iterator();
							while (changedValuesIter.hasNext()) {
								String changedKey = changedValuesIter.next();
								if (changedKey.startsWith("F_")) {
									
									try {
										String dataTypeStr = repositoryDataFacade.getAttrDataType(repositoryDataFacade.getFormatAttrIdByFname(changedKey), masterRepositoryId);
										if (dataTypeStr != null && dataTypeStr.equals("MEDIA"))
											mediaMappingHash.put(EPIMUtility.getFormatAttrIdFromFName(changedKey), changedValues.get(changedKey));
										else
											itemData.updateElement(changedKey, changedValues.get(changedKey));
									} catch (Exception e)
									{
										itemData.addElement(changedKey, changedValues.get(changedKey));
									}
									changedAttrValues.put(changedKey, changedValues.get(changedKey));
									changedItemIdList.add(itemId);
									continue;
								}
	
								if (changedKey.equalsIgnoreCase("hasErrorInd")) {
									masterRepItem.setHasErrorInd(new Long(changedValues.get(changedKey)));
								}
								if (changedKey.equalsIgnoreCase("recordState")) {
									masterRepItem.setRecordState(new Long(changedValues.get(changedKey)));
								}
								if (changedKey.equalsIgnoreCase("messageId")) {
									masterRepItem.setMessageId(changedValues.get(changedKey));
								}
								if (changedKey.equalsIgnoreCase("productionState")) {
									masterRepItem.setProductionState(new Long(changedValues.get(changedKey)));
								}
								if (changedKey.equalsIgnoreCase("stateUpdateMsg")) {
									masterRepItem.setStateUpdateMsg(changedValues.get(changedKey));
								}
								if (changedKey.equalsIgnoreCase("stateUpdateTime")) {
									masterRepItem.setStateUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));
								}
								if (changedKey.equalsIgnoreCase("workflowState")) {
									masterRepItem.setWorkflowState(new Long(changedValues.get(changedKey)));
								}
								if (changedKey.equalsIgnoreCase("syncAction")) {
									masterRepItem.setSyncAction(new Long(changedValues.get(changedKey)));
								}
								if (changedKey.equalsIgnoreCase("syncActionDelete")) {
									masterRepItem.setSyncActionDelete(new Long(changedValues.get(changedKey)));
								}
								if (changedKey.equalsIgnoreCase("transactionId")) {
									masterRepItem.setTransactionId(changedValues.get(changedKey));
								}
							}
						}
						masterRepItem.setAttrData(itemData.getItemText());
					}

			        if (isMaster) {
			        	//store item
			        	getLogger().log(Level.FINE, "saving master item " + itemId);
			        	masterRepItem.setLastUpdateBy(bsess.getBuser().getUserId());
						masterRepItem.setLastUpdateDatetime(new java.sql.Timestamp(System.currentTimeMillis()));						
			        	masterRepItem.saveOrUpdate(session, conn, bsess, mediaMappingHash);	
					}
				} else {
			        getLogger().log(Level.FINE, "deleting master item " + itemId);
			        BmasterRepositoryItem masterRepItem = new BmasterRepositoryItem();
			        masterRepItem.setItemId(itemId);
			        masterRepItem.setRepositoryId(masterRepositoryId);
			        masterRepItem.delete(conn, bsess);
			        
					// Also delete any customerRepositoryItem..
					if (itemId != null) {
						String qry = "delete from B_CUSTOMER_REPOSITORY_ITEM where MASTER_REP_ITEM_ID = " + itemId.longValue();
						PreparedStatement statement2 = conn.prepareStatement(qry);
						statement2.execute();
						statement2.close();
					}
				}

				
				
				if (rowCount == rowsPerCommit) {
					//get status
					getLogger().log(Level.FINE, "update job history");
					int status = getUpdateAllStatus(updateAllHistoryVO.getJobHistoryId(), session);
					if (status == EPIMConstants.UPDATE_ALL_JOB_ABORT_ATTEMPT.intValue()) {
						abortFlag = true;
					}
					
					updateAllHistoryVO.setProcessingCount(new Long(totalRows));
					updateAllHistoryVO = historyFacade.storeJobHistory(updateAllHistoryVO, bsess);
					rowCount = 0;	//reset
					
					trx.commit();
				}
			}
			
            updateAllHistoryVO.setNumUpdates(updateAllHistoryVO.getTotalItems());
            trx.commit();

            conn.commit();
        } catch (Exception e) {
		    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            try {
            		try {
            			DataAccessHelper.handleSessionException(trx);
                    } catch (Exception ee)
                    {
            			getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
                    }
            		if (customConnection.getConnection() != null)
                        customConnection.getConnection().rollback();
            } catch (Exception e1)
            {            	
            }
			Object[] vargs = {};
			throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeItem", vargs, e, bsess);
        } finally {
            try {
            	
            	if (chSession != null) chSession.closeIfLocal();
            	
            } catch (Exception e) {
        		getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    			Object[] vargs = {};
    			throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeItem", vargs, e, bsess);
            }
            try {
            	if (customConnection != null) customConnection.closeIfLocal();
            } catch (Exception e) {
            }
        }
        getLogger().log(Level.FINE, "Exit");

 		return abortFlag;
	}

	private static int getUpdateAllStatus(Long updateAllHistoryId, Session session) throws Exception {
			String sql = "";

			sql = "select status from B_JOB_HISTORY where JOB_HISTORY_ID = ?";
			CustomDbConnection customConnection = null;
			try {
	        	customConnection = new CustomDbConnection();
	        	Connection conn = customConnection.getConnection();
				PreparedStatement stmt = conn.prepareStatement(sql);
				stmt.setLong(1, updateAllHistoryId);
				ResultSet rs = stmt.executeQuery();
				int status;
				rs.next();
				status = rs.getInt(1);
				rs.close();
				stmt.close();
				return status;
			} catch (Exception e) {
				throw e;
			} finally {
				try {
					if (customConnection != null) customConnection.closeIfLocal();
				} catch (Exception e) {
				}
			}
	}	
}
