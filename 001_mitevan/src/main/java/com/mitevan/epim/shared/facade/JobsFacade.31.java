package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobAbort;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmigrationObj;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.util.CatalogException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade for jobs and their history.
 */
public class JobsFacade extends BaseFacade {
	/**
	 * Every store method opens its Hibernate session from this factory.
	 */
	private SessionFactory factory;


	/**
	 * Store the job. 
	 * Also store the job history and synchronize with the job. 
	 * If the input job history is null, don't store the job history.  
	 * 
	 * @param job			The job
	 * @param jobHistory	The history to store (can be null)
	 * @param syncAbort		Whether to also store the job's abort indicator
	 * @param sess			Session containing user context/info
	 * @return				The stored job
	 * @throws CatalogException
	 */
	public Bjob storeJobAndSyncInHistory(Bjob job, 
			BjobHistory jobHistory, 
			boolean syncAbort,
			Bsession sess) 
		throws CatalogException {
		
		Transaction tx = null;
		
		// Stays null if creating the session fails, which is why finally checks it before closing.
		CustomHibernateSession chsess = null;
		try {
			// Get the component/session
			chsess = new CustomHibernateSession(factory);
			Session s = chsess.getSession();
			
			// Add security context to job
			addSecurityContextToAdditionalXmlData(job, sess);
			
			// The job record is stored before the transaction below begins, so the commit covers
			// only the history and abort saves made inside it. Among these store methods, only
			// this one adds the security context to the job first.
			storeJobRecord(job, s, sess);

			tx = s.beginTransaction();
			
			// Save/update the history
			if (jobHistory != null) {
				jobHistory.setBjob(job);
				
				// The app server context is filled in only when the caller left it unset, so a
				// value the caller supplied is kept.
				if (jobHistory.getAppserverJndi() == null) {
					jobHistory.setAppserverJndi(getEnvironmentMgr().getConfig("jboss.context.url"));
				}
				s.saveOrUpdate(jobHistory);	
			}
			
			//Store Abort Indicator
			if (syncAbort){
				// With syncAbort set, the job's abort record is saved in the same transaction as
				// the history.
				BjobAbort abortOfThisJob = job.getBjobAbort();
				s.saveOrUpdate(abortOfThisJob);
			}
			
			DataAccessHelper.commitHibernateTrx(tx);
	
		}
		catch (Exception ex) {
			try {
				// tx is still null here when the failure happens before beginTransaction, for
				// example while storing the job record.
				DataAccessHelper.handleSessionException(tx);
			}
			catch (Exception e1) {
				// A failure while handling the session is only logged, so the caller receives the
				// original exception wrapped in the CatalogException below.
				getLogger().severe("Session EXCEPTION:  " + e1.getMessage());
			}	

			// The job ID is null if the job was never stored, so the message then gets no
			// argument.
			if (job.getJobId() != null) {
				Object[] vargs = { job.getJobId().toString() };
				throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, ex, sess);
			}
			else {
				Object[] varg = {  };
				throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", varg, ex, sess);
			}	
		}
		finally {
			try {
				if (chsess != null) {
					chsess.closeIfLocal();
				}
			}
			catch (Exception e2) {
				// An exception thrown from this finally block replaces any CatalogException
				// already thrown by the catch block above.
				if (job.getJobId() != null) {
					Object[] vargs = { job.getJobId().toString() };
					throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, e2, sess);
				}
				else {
					Object[] varg = {  };
					throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", varg, e2, sess);
				}
			}
		}		

		return job;		
	}

	
	/**
	 * Store the migration job and its migration objects.
	 * Also store the job history.
	 * If the input job history is null, don't store the job history.
	 * 
	 * @param job
	 * @param jobHistory
	 * @param migrationObjectList
	 * @param sess
	 * @return
	 * @throws CatalogException
	 */
	public Bjob storeJobAndMigrationHistory(Bjob job, 
			BjobHistory jobHistory, 
			ArrayList<BmigrationObj> migrationObjectList, Bsession sess) 
	throws CatalogException {
		
			Transaction tx = null;
			
			CustomHibernateSession chsess = null;
			try {
				// Get the component/session
				chsess = new CustomHibernateSession(factory);
				Session s = chsess.getSession();
				
				storeJobRecord(job, s, sess);

				tx = s.beginTransaction();
				
				// Save/update the history
				if (jobHistory != null) {
					jobHistory.setBjob(job);
					
					// Only the migration store methods default a missing error count to 0.
					if (jobHistory.getNumErrors() == null) {
						jobHistory.setNumErrors(new Long(0));
					}
					
					if (jobHistory.getAppserverJndi() == null) {
						jobHistory.setAppserverJndi(getEnvironmentMgr().getConfig("jboss.context.url"));
					}
					s.saveOrUpdate(jobHistory);	
				}
				
				
				// migrationObjectList must not be null. An empty list saves no objects. Each
				// object is linked to the job before it is saved, and all of them commit together
				// with the history.
				Iterator<BmigrationObj> migrationObjectIterator = migrationObjectList.iterator();
				while (migrationObjectIterator.hasNext()) {
					BmigrationObj migrationObject = migrationObjectIterator.next();
					migrationObject.setBjob(job);
					s.saveOrUpdate(migrationObject);
				}
				
				DataAccessHelper.commitHibernateTrx(tx);
	
			}
			catch (Exception ex) {
				try {
					DataAccessHelper.handleSessionException(tx);
				}
				catch (Exception e1) {
					getLogger().severe("Session EXCEPTION:  " + e1.getMessage());
				}	
	
				if (job.getJobId() != null) {
					Object[] vargs = { job.getJobId().toString() };
					throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, ex, sess);
				}
				else {
					Object[] varg = {  };
					throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", varg, ex, sess);
				}	
			}
			finally {
				try {
					if (chsess != null) {
						chsess.closeIfLocal();
					}
				}
				catch (Exception e2) {
					if (job.getJobId() != null) {
						Object[] vargs = { job.getJobId().toString() };
						throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, e2, sess);
					}
					else {
						Object[] varg = {  };
						throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", varg, e2, sess);
					}
				}
			}		
			return job;		
	}

	/**
	 * Stores the migration job and its history without syncing the abort indicator, and without
	 * any migration objects.
	 */
	public Bjob storeJobAndMigrationHistory(Bjob job, 
			BjobHistory jobHistory, 
			Bsession sess) 
	throws CatalogException {
		return storeJobAndMigrationHistory(job, jobHistory, false, sess);
	}

	/**
	 * Store the migration job.
	 * Also store the job history. 
	 * If the input job history is null, don't store the job history.
	 * If the input tell us to store the Abort Indicator, do so. 
	 * @param job
	 * @param jobHistory
	 * @param syncAbort
	 * @param sess
	 * @return
	 * @throws CatalogException
	 */
	public Bjob storeJobAndMigrationHistory(Bjob job, 
				BjobHistory jobHistory,
				boolean syncAbort,
				Bsession sess) 
	throws CatalogException {
			
				Transaction tx = null;
				
				CustomHibernateSession chsess = null;
				try {
					// Get the component/session
					chsess = new CustomHibernateSession(factory);
					Session s = chsess.getSession();
					
					storeJobRecord(job, s, sess);
	
					tx = s.beginTransaction();
					
					// Save/update the history
					if (jobHistory != null) {
						jobHistory.setBjob(job);
						
						if (jobHistory.getNumErrors() == null) {
							jobHistory.setNumErrors(new Long(0));
						}
						
						if (jobHistory.getAppserverJndi() == null) {
							jobHistory.setAppserverJndi(getEnvironmentMgr().getConfig("jboss.context.url"));
						}
						s.saveOrUpdate(jobHistory);	
					}
					
					//Store Abort Indicator
					if (syncAbort){
						BjobAbort abortOfThisJob = job.getBjobAbort();
						s.saveOrUpdate(abortOfThisJob);
					}
					
					DataAccessHelper.commitHibernateTrx(tx);
		
				}
				catch (Exception ex) {
					try {
						DataAccessHelper.handleSessionException(tx);
					}
					catch (Exception e1) {
						getLogger().severe("Session EXCEPTION:  " + e1.getMessage());
					}	
		
					if (job.getJobId() != null) {
						Object[] vargs = { job.getJobId().toString() };
						throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, ex, sess);
					}
					else {
						Object[] varg = {  };
						throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", varg, ex, sess);
					}	
				}
				finally {
					try {
						if (chsess != null) {
							chsess.closeIfLocal();
						}
					}
					catch (Exception e2) {
						if (job.getJobId() != null) {
							Object[] vargs = { job.getJobId().toString() };
							throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, e2, sess);
						}
						else {
							Object[] varg = {  };
							throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", varg, e2, sess);
						}
					}
				}		
				return job;		
		}

	/**
	 * Stores the index job and its history without syncing the abort indicator.
	 */
	public Bjob storeJobAndTextIndexHistory(Bjob job, 
			BjobHistory jobHistory, 
			Bsession sess) 
	throws CatalogException {
		return storeJobAndTextIndexHistory(job, jobHistory, false, sess);
	}

	/**
	 * Store the index job.
	 * Also store the job history. 
	 * If the input job history is null, don't store the job history.
	 * If the input tell us to store the Abort Indicator, do so. 
	 * @param job
	 * @param jobHistory
	 * @param syncAbort
	 * @param sess
	 * @return
	 * @throws CatalogException
	 */
	public Bjob storeJobAndTextIndexHistory(Bjob job, 
				BjobHistory jobHistory,
				boolean syncAbort,
				Bsession sess) 
	throws CatalogException {
			
				Transaction tx = null;
				
				CustomHibernateSession chsess = null;
				try {
					// Get the component/session
					chsess = new CustomHibernateSession(factory);
					Session s = chsess.getSession();
					
					storeJobRecord(job, s, sess);
	
					tx = s.beginTransaction();
					
					// Save/update the history
					if (jobHistory != null) {
						jobHistory.setBjob(job);
						
						if (jobHistory.getAppserverJndi() == null) {
							jobHistory.setAppserverJndi(getEnvironmentMgr().getConfig("jboss.context.url"));
						}
						s.saveOrUpdate(jobHistory);	
					}
					
					//Store Abort Indicator
					if (syncAbort){
						BjobAbort abortOfThisJob = job.getBjobAbort();
						s.saveOrUpdate(abortOfThisJob);
					}
					
					DataAccessHelper.commitHibernateTrx(tx);
		
				}
				catch (Exception ex) {
					try {
						DataAccessHelper.handleSessionException(tx);
					}
					catch (Exception e1) {
						getLogger().severe("Session EXCEPTION:  " + e1.getMessage());
					}	
		
					if (job.getJobId() != null) {
						Object[] vargs = { job.getJobId().toString() };
						throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, ex, sess);
					}
					else {
						Object[] varg = {  };
						throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", varg, ex, sess);
					}	
				}
				finally {
					try {
						if (chsess != null) {
							chsess.closeIfLocal();
						}
					}
					catch (Exception e2) {
						if (job.getJobId() != null) {
							Object[] vargs = { job.getJobId().toString() };
							throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, e2, sess);
						}
						else {
							Object[] varg = {  };
							throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", varg, e2, sess);
						}
					}
				}		
				return job;		
		}

	
	/**
	 * Store the update all items job. 
	 * Also store the job history. 
	 * If the input job history is null, don't store the job history.  
	 * 
	 * @param job			The job
	 * @param jobHistory	The history to store (can be null)
	 * @param sess			Session containing user context/info
	 * @return				The stored job
	 * @throws CatalogException
	 */
	public Bjob storeJobAndUpdateAllItemsHistory(Bjob job, 
			BjobHistory jobHistory, 
			CustomRepositoryItem customRepItem,
			Long filterId,
			SearchCriteria addlWhereClause,
			Bsession sess) 
		throws CatalogException {

		// no text search config and no saved set
		BtextSearchConfig textSearchConfig = null;
		// Passes nulls for the text search config and the saved set to the fuller overload.
		BsavedSet actualSavedSet = null;
		return storeJobAndUpdateAllItemsHistory(job, jobHistory, customRepItem, filterId, 
				textSearchConfig, actualSavedSet, addlWhereClause, sess);		
	}
	
	
	/**
	 * Store the update all items job. 
	 * Also store the job history. 
	 * If the input job history is null, don't store the job history.  
	 * 
	 * @param job			The job
	 * @param jobHistory	The history to store (can be null)
	 * @param customRepItem	The custom repository item that represents all update fields   
	 * @param filterId		The filter ID of the filter used to get the "all" items
	 * @param textSearchConfig	The text search config used to get the items
	 * @param actualSavedSet	An actual saved set
	 * @param addlWhereClause	Additional where clause
	 * @param sess			Session containing user context/info
	 * @return				The stored job
	 * @throws CatalogException
	 */
	public Bjob storeJobAndUpdateAllItemsHistory(Bjob job, 
			BjobHistory jobHistory, 
			CustomRepositoryItem customRepItem,
			Long filterId,
			BtextSearchConfig textSearchConfig,
			BsavedSet actualSavedSet, 
			SearchCriteria addlWhereClause,				
			Bsession sess) 
		throws CatalogException {
		
		// no saved set used to add the items, and no send to workflow
		BsavedSet savedSetUsedToAddAllItems = null;
		// Passes no saved set for adding items and leaves the workflow flag unset.
		boolean sendToWorkFlow = false;
		return storeJobAndUpdateAllItemsHistory(job, jobHistory, customRepItem, filterId,
				textSearchConfig, actualSavedSet, addlWhereClause,
				savedSetUsedToAddAllItems, sendToWorkFlow, sess);
	}
		
		
	/**
	 * Store the update all items job. 
	 * Also store the job history. 
	 * If the input job history is null, don't store the job history.  
	 * 
	 * @param job			The job
	 * @param jobHistory	The history to store (can be null)
	 * @param customRepItem	The custom repository item that represents all update fields   
	 * @param filterId		The filter ID of the filter used to get the "all" items
	 * @param textSearchConfig	The text search config used to get the items 
	 * @param actualSavedSet	An actual saved set
	 * @param addlWhereClause	Additional where clause
	 * @param savedSetUsedToAddAllItems	The saved set used to add the items in "all items" mode (can be null)
	 * @param sendToWorkflow		Flag telling us to set the job parameter that sends the items in the "all" mode to workflow.  
	 * @param sess			Session containing user context/info
	 * @return				The stored job
	 * @throws CatalogException
	 */
	public Bjob storeJobAndUpdateAllItemsHistory(Bjob job, 
			BjobHistory jobHistory, 
			CustomRepositoryItem customRepItem,
			Long filterId,
			BtextSearchConfig textSearchConfig, 
			BsavedSet actualSavedSet, 
			SearchCriteria addlWhereClause, 
			BsavedSet savedSetUsedToAddAllItems,
			boolean sendToWorkflow, 
			Bsession sess) 
		throws CatalogException {
				
		Transaction tx = null;
		
		CustomHibernateSession chsess = null;

		// Holds the additional xml data of the job
		ItemData mItem = new ItemData();
		try {
			// Get the component/session
			chsess = new CustomHibernateSession(factory);
			Session s = chsess.getSession();
			
			String key;
			String value;
			
			// Entries come out of a HashMap, so their order in the additional xml data is not
			// fixed.
			HashMap<String, CustomFormatAttrValue> itemMap = customRepItem.getItemMap();
			if (itemMap != null) {
				Iterator<String> itemIter = itemMap.keySet().iterator();

				while (itemIter.hasNext()) {
					key = itemIter.next();
					CustomFormatAttrValue faValue = itemMap.get(key);
					value = faValue.getValue();
					mItem.addElement(key, value);
				}
			}

			//Set the hasErrorInd
			if (customRepItem.getHasErrorInd() != null){
				// Each state field is written only when it is set, so absent keys mean the value
				// was null.
				String errInd = customRepItem.getHasErrorInd().toString();
				mItem.addElement("hasErrorInd", errInd);
			}
			
			//Set the RecordState
			if (customRepItem.getRecordState() != null){
				String recordState = customRepItem.getRecordState().toString();
				mItem.addElement("recordState", recordState);
			}			

			//Set the messageId
			if (customRepItem.getMessageId() != null){
				String messageId = customRepItem.getMessageId();
				mItem.addElement("messageId", messageId);
			}			

			//Set the productionState
			if (customRepItem.getProductionState() != null){
				String productionState = customRepItem.getProductionState().toString();
				mItem.addElement("productionState", productionState);
			}			

			//Set the stateUpdateMsg
			if (customRepItem.getStateUpdateMsg() != null){
				String stateUpdateMsg = customRepItem.getStateUpdateMsg();
				mItem.addElement("stateUpdateMsg", stateUpdateMsg);
			}			

			//Set the stateUpdateTime
			if (customRepItem.getStateUpdateTime() != null){
				String stateUpdateTime = customRepItem.getStateUpdateTime().toString();
				mItem.addElement("stateUpdateTime", stateUpdateTime);
			}			

			//Set the workflowState
			if (customRepItem.getWorkflowState() != null){
				String workflowState = customRepItem.getWorkflowState().toString();
				mItem.addElement("workflowState", workflowState);
			}			

			//Set the syncAction
			if (customRepItem.getSyncAction() != null){
				String syncAction = customRepItem.getSyncAction().toString();
				mItem.addElement("syncAction", syncAction);
			}			

			//Set the transactionId
			if (customRepItem.getTransactionId() != null){
				String transactionId = customRepItem.getTransactionId();
				mItem.addElement("transactionId", transactionId);
			}			
			
			// Store the filter ID for the all items update
			if (filterId != null) {
				String filterIdStr = filterId.toString();
				mItem.addElement("_UI_FILTER_ID", filterIdStr);
			}
						
			// Store the text search config ID for the all items update
			if (textSearchConfig != null) {
				// A config with no ID yet is still recorded, with the ID "0".
				String textSearchConfigIdStr = "0";
				if (textSearchConfig.getTextSearchConfigId() != null) {
					textSearchConfigIdStr = textSearchConfig.getTextSearchConfigId().toString();
				}
				mItem.addElement("_UI_TXT_SEARCH_CONFIG", textSearchConfigIdStr);
				
				if (textSearchConfig.getBtextSearchConfigAttrs() != null) {
					Iterator<BtextSearchConfigAttr> iter = textSearchConfig.getBtextSearchConfigAttrs().iterator();
					String attrValuesStr = "";
					String textSearchConfigAttrIdStr = null;
					String linkRelationshipIdStr = null;
					String formatAttrIdStr = null;
					String itemStateColumnStr = null;
					String searchTypeCodeStr = null;
					int num = 0;
					while (iter.hasNext()) {
						BtextSearchConfigAttr tsca = iter.next();
						
						// If any of the attribute fields are null, default them
						textSearchConfigAttrIdStr = "0";
						linkRelationshipIdStr = "0";
						formatAttrIdStr = "0";
						itemStateColumnStr = "0";
						if (tsca.getTextSearchConfigAttrId() != null) {
							textSearchConfigAttrIdStr = tsca.getTextSearchConfigAttrId().toString();
						}
						// A link relationship ID or format attribute ID that is missing, zero or
						// negative is written as "0". For the item state column, any non-zero
						// value is kept, including negative ones.
						if (tsca.getBlinkRelationship() != null && tsca.getBlinkRelationship().getLinkRelationshipId() != null
								&& tsca.getBlinkRelationship().getLinkRelationshipId().intValue() > 0) {
							linkRelationshipIdStr = tsca.getBlinkRelationship().getLinkRelationshipId().toString();
						}
						if (tsca.getBformatAttr() != null && tsca.getBformatAttr().getFormatAttrId() != null
								&& tsca.getBformatAttr().getFormatAttrId().intValue() > 0) {
							formatAttrIdStr = tsca.getBformatAttr().getFormatAttrId().toString();
						}
						if (tsca.getItemStateColumn() != null && tsca.getItemStateColumn().intValue() != 0) {
							itemStateColumnStr = tsca.getItemStateColumn().toString();
						}
						// A missing search type is written as "-1" rather than "0".
						searchTypeCodeStr = "-1";
						if (tsca.getSearchTypeCode() != null) {
							searchTypeCodeStr = tsca.getSearchTypeCode().toString();
						}
						String searchValueTypeStr = "";
						if (tsca.getSearchValueType() != null) {
							// The value type is wrapped in _SVT_ markers and left out entirely
							// when it is null.
							searchValueTypeStr = "_SVT_" + tsca.getSearchValueType() + "_SVT_"; 
						}
						
						// Builds one attribute entry as id;link-format+state:[value
						// type]searchType,default. For example, attribute 5 with no link, format
						// attribute 12, state column 0, no value type, search type 3 and default
						// "abc" gives "5;0-12+0:3,abc". A null default value is appended as the
						// text "null".
						attrValuesStr = textSearchConfigAttrIdStr + ";" + linkRelationshipIdStr + "-" + formatAttrIdStr + "+"
							+ itemStateColumnStr + ":" + searchValueTypeStr + searchTypeCodeStr + "," + tsca.getDefaultValue();

						// For search type code 22, add the second value to the end of the string
						if (tsca.getSearchTypeCode() != null && tsca.getSearchTypeCode().intValue() == 22) {
							// Only search type 22 carries a second value, joined with "&". For
							// example, type 22 with defaults 10 and 20 ends in ":22,10&20".
							attrValuesStr += "&" + tsca.getDefaultValue2();
						}

						// Keys are numbered from 0 in the iteration order of the attribute
						// collection, one key per attribute.
						mItem.addElement("_UI_TXT_SEARCH_CONFIG_ATTR_VALUES_" + num, attrValuesStr);
						num++;						
					}
				}	
			}

			// Store the saved set ID for the all items update
			if (actualSavedSet != null && actualSavedSet.getSavedSetId() != null) {
				String savedSetIdStr = actualSavedSet.getSavedSetId().toString();
				mItem.addElement("_SAVED_SET_ID", savedSetIdStr);
			}
			
			// Store the saved set ID used to add all the items in "all" items mode
			if (savedSetUsedToAddAllItems != null && savedSetUsedToAddAllItems.getSavedSetId() != null) {
				String savedSetIdStr = savedSetUsedToAddAllItems.getSavedSetId().toString();
				mItem.addElement("_SAVED_SET_ID_FOR_ADD_ITEMS", savedSetIdStr);
			}
			
			// Set the indicator to send all items to Workflow
			if (sendToWorkflow == true) {
				mItem.addElement("_SEND_SAVED_SET_TO_WORKFLOW", "true");
			}			
			
			String additionalXmlData = null;
			// Any exception while building the text leaves the job's additional xml data set to
			// null. The job is then stored with that null value.
			try {
				additionalXmlData = mItem.getItemText();
			}
			catch (NullPointerException e) {
				// ignored; the additional xml data stays null
			}
			catch (Exception e) {
				// ignored; the additional xml data stays null
			}
			job.setAdditionalXmlData(additionalXmlData);
			
			// Store the master repository for the "all update" job
			BmasterRepository mr = new BmasterRepository();
			mr.setMasterRepositoryId(customRepItem.getRepositoryId());
			job.setBmasterRepository(mr);
			
			// The job is stored after its additional xml data and repository are set, so the
			// stored record includes both.
			storeJobRecord(job, s, sess);
			
			tx = s.beginTransaction();
			
			// Save/update the history
			if (jobHistory != null) {
				jobHistory.setBjob(job);
				
				if (jobHistory.getAppserverJndi() == null) {
					jobHistory.setAppserverJndi(getEnvironmentMgr().getConfig("jboss.context.url"));
				}
				s.saveOrUpdate(jobHistory);	
			}
			
			DataAccessHelper.commitHibernateTrx(tx);

		}
		catch (Exception ex) {
			try {
				DataAccessHelper.handleSessionException(tx);
			}
			catch (Exception e1) {
				getLogger().severe("Session EXCEPTION:  " + e1.getMessage());
			}	

			if (job.getJobId() != null) {
				Object[] vargs = { job.getJobId().toString() };
				throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, ex, sess);
			}
			else {
				Object[] varg = {  };
				throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", varg, ex, sess);
			}	
		}
		finally {
			try {
				if (chsess != null) {
					chsess.closeIfLocal();
				}
			}
			catch (Exception e2) {
				if (job.getJobId() != null) {
					Object[] vargs = { job.getJobId().toString() };
					throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, e2, sess);
				}
				else {
					Object[] varg = {  };
					throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", varg, e2, sess);
				}
			}
		}		
		return job;				
	}

	
}
