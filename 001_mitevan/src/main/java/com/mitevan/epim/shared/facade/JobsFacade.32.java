package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobAbort;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.util.CatalogException;
import java.util.List;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade that stores a Bjob together with its history row, and optionally its abort record, each
 * call in its own CustomHibernateSession.
 */
public class JobsFacade extends BaseFacade{
    private SessionFactory factory =null;


	/*
     * =======================================
     * JobHistory
     * =======================================
     */
	public Bjob storeJobAndUpdateAllItemsHistory(Bjob bjob,
			BjobHistory history,
			CustomRepositoryItem customRepItem, 
			Long filterId, 
			List<BtextSearchConfig> textSearchConfigList,
			com.mitevan.epim.shared.model.BsavedSet savedSet,
			com.mitevan.epim.shared.da.SearchCriteria additionalWhereClause,
			BsavedSet savedSetUsedToAddAllItems,
			boolean sendToWorkFlow,
			String workflowPropMapJSONStr,
			List<Long> namedEventIdList,
			Bsession bsession) throws CatalogException {

		// Builds an ItemData document describing the item, filter, text search settings, saved
		// sets and workflow flags, and stores its text as the job's additionalXmlData. It then
		// stores the job and its history. Any failure is rethrown as CatalogException, with the
		// job id as a message argument when one has been assigned.
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		ItemData mItem = new ItemData();
		
		try {
			
			// A new session is opened on each call, and the finally block always passes it to
			// closeIfLocal.
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			// create ItemData object
			// - add format attributes to ItemData
			java.util.HashMap<String, CustomFormatAttrValue> itemMap = customRepItem.getItemMap();
			if(itemMap != null) {
				java.util.Iterator<String> it = itemMap.keySet().iterator();
				while(it.hasNext()) {
					String colName = it.next();
					CustomFormatAttrValue formatAttrValue = itemMap.get(colName);
					String value = formatAttrValue.getValue();
					mItem.addElement(colName, value);
				}
			}
			
			// - add master repository metadata columns
			if(customRepItem.getHasErrorInd() != null) {
				mItem.addElement("hasErrorInd", customRepItem.getHasErrorInd().toString());
			}
			if(customRepItem.getRecordState() != null) {
				mItem.addElement("recordState", customRepItem.getRecordState().toString());
			}
			if(customRepItem.getMessageId() != null) {
				mItem.addElement("messageId", customRepItem.getMessageId());
			}
			if(customRepItem.getProductionState() != null) {
				mItem.addElement("productionState", customRepItem.getProductionState().toString());
			}
			if(customRepItem.getStateUpdateMsg() != null) {
				mItem.addElement("stateUpdateMsg", customRepItem.getStateUpdateMsg());
			}
			if(customRepItem.getStateUpdateTime() != null) {
				mItem.addElement("stateUpdateTime", customRepItem.getStateUpdateTime().toString());
			}
			if(customRepItem.getWorkflowState() != null) {
				mItem.addElement("workflowState", customRepItem.getWorkflowState().toString());
			}
			if(customRepItem.getSyncAction() != null) {
				mItem.addElement("syncAction", customRepItem.getSyncAction().toString());
			}
			if(customRepItem.getTransactionId() != null) {
				mItem.addElement("transactionId", customRepItem.getTransactionId());
			}
			if(customRepItem.getValidationLevelInd() != null) {
				mItem.addElement("validationLevelInd", customRepItem.getValidationLevelInd().toString());
			}
			// A createdBy of zero or less is treated as unset and is not written.
			if (customRepItem.getCreatedBy()>0) mItem.addElement("createdBy", customRepItem.getCreatedBy()+"");
            if(customRepItem.getSecurityContextValue() != null) {
                mItem.addElement("securityContextValue", customRepItem.getSecurityContextValue()+"");
            }
			
			
			// - add _UI_FILTER_ID element for the item
			if(filterId != null) {
				// Each element is added only when its source value is non-null, so absent values
				// leave no element rather than an empty one.
				mItem.addElement("_UI_FILTER_ID", filterId.toString());
			}
			
			// - add text search config elements
			if(textSearchConfigList != null) {
				// The config index starts at 1 because it is incremented before use. The attribute
				// index num starts at 0 for each config, giving keys such as
				// _UI_TXT_SEARCH_CONFIG_1 and _UI_TXT_SEARCH_CONFIG_ATTR_VALUES_1_0.
				int i = 0;
				java.util.Iterator<BtextSearchConfig> tsIter = textSearchConfigList.iterator();
				while(tsIter.hasNext()) {
					BtextSearchConfig textSearchConfig = tsIter.next();	
					i++;
					String textSearchConfigIdStr = "0";
					if(textSearchConfig.getTextSearchConfigId() != null) {
						textSearchConfigIdStr = textSearchConfig.getTextSearchConfigId().toString();
					}
					// Only an and/or indicator of exactly 1 yields "1"; null or any other value
					// yields "0".
					String textSearchConfigAndOrStr = "0";
					if(textSearchConfig.getAndOrInd() != null && 
							textSearchConfig.getAndOrInd().intValue() == 1) {
						textSearchConfigAndOrStr = "1";
					}
					
					// add the text search config element header values
					mItem.addElement("_UI_TXT_SEARCH_CONFIG_" + i, textSearchConfigIdStr);
					mItem.addElement("_UI_TXT_SEARCH_CONFIG_AND_OR_" + i, textSearchConfigAndOrStr);
					
					// add each of the text search config attribute elements
					if(textSearchConfig.getBtextSearchConfigAttrs() != null) {
						java.util.Iterator<BtextSearchConfigAttr> iter = textSearchConfig.getBtextSearchConfigAttrs().iterator();
						String attrValuesStr = "";
						int num = 0;
						while(iter.hasNext()) {
							BtextSearchConfigAttr tsca = iter.next();
							String textSearchConfigAttrIdStr = "0";
							String linkRelationshipIdStr = "0";
							String formatAttrIdStr = "0";
							String itemStateColumnStr = "0";
							// With no search value type, the segment after ":" starts directly
							// with the search type code.
							String searchValueTypeStr = "";
							if(tsca.getSearchValueType() != null) {
								searchValueTypeStr = "_SVT_" + tsca.getSearchValueType() + 
										"_SVT_";
							}
							if(tsca.getTextSearchConfigAttrId() != null) {
								textSearchConfigAttrIdStr = tsca.getTextSearchConfigAttrId().toString();
							}
							// Link relationship and format attribute ids are written only when
							// positive, otherwise "0". The item state column is written for any
							// non-zero value, negatives included.
							if(tsca.getBlinkRelationship() != null && tsca.getBlinkRelationship().getLinkRelationshipId() != null &&
									tsca.getBlinkRelationship().getLinkRelationshipId().intValue() > 0) {
								linkRelationshipIdStr = tsca.getBlinkRelationship().getLinkRelationshipId().toString();
							}
							if(tsca.getBformatAttr() != null && tsca.getBformatAttr().getFormatAttrId() != null &&
									tsca.getBformatAttr().getFormatAttrId().intValue() > 0) {
								formatAttrIdStr = tsca.getBformatAttr().getFormatAttrId().toString();
							}
							if(tsca.getItemStateColumn() != null && tsca.getItemStateColumn().intValue() != 0) {
								itemStateColumnStr = tsca.getItemStateColumn().toString();
							}
							String searchTypeCodeStr = "-1";
							if(tsca.getSearchTypeCode() != null) {
								searchTypeCodeStr = tsca.getSearchTypeCode().toString();
							}
							
							// Example: attr id 5, no link, format 12, item state 0, value type 2,
							// type code 3, default "abc" gives "5;0-12+0:_SVT_2_SVT_3,abc". A
							// missing type code gives "-1" in its place. A null default is
							// appended as the text "null" by string concatenation.
							attrValuesStr = textSearchConfigAttrIdStr + 
								";" + linkRelationshipIdStr + "-" + formatAttrIdStr + "+" + 
								itemStateColumnStr + ":" + searchValueTypeStr + searchTypeCodeStr + "," + 
								tsca.getDefaultValue();
							// search type 22 carries a second default value
							if(tsca.getSearchTypeCode() != null && 
									tsca.getSearchTypeCode().intValue() == 22){
								// Example: with type code 22 and second default "xyz", the value
								// above ends in ",abc&xyz".
								attrValuesStr += "&" + tsca.getDefaultValue2();	
							}
							// add the text search attribute values to the item
							mItem.addElement("_UI_TXT_SEARCH_CONFIG_ATTR_VALUES_" + i + "_" + num,
									attrValuesStr);
							num++;
						}
					}
				}
			}
			
			// - add saved set id if present
			if(savedSet != null && savedSet.getSavedSetId() != null) {
				mItem.addElement("_SAVED_SET_ID", savedSet.getSavedSetId().toString());
			}
			
			// - add the saved set id used to add items if present
			if(savedSetUsedToAddAllItems != null && savedSetUsedToAddAllItems.getSavedSetId() != null) {
				mItem.addElement("_SAVED_SET_ID_FOR_ADD_ITEMS", savedSetUsedToAddAllItems.getSavedSetId().toString());
			}
			
			// - add indicator to send an existing saved set to workflow
			if(sendToWorkFlow) {
				// The workflow property JSON is stored as given, including null, whenever
				// sendToWorkFlow is set.
				mItem.addElement("_SEND_SAVED_SET_TO_WORKFLOW", "true");
				mItem.addElement("_SEND_TO_WORKFLOW_PROPS", workflowPropMapJSONStr);
			}
			
			// - add pending_request ids
			if(namedEventIdList != null && !namedEventIdList.isEmpty()) {
				// One _PENDING_REQUEST_ID element is added per id, in list order.
				for(Long neId : namedEventIdList) {
					mItem.addElement("_PENDING_REQUEST_ID", neId.toString());
				}
			}
			
            // - add the named_event_ids 
            if(namedEventIdList != null && !namedEventIdList.isEmpty()) {
                for(Long neId : namedEventIdList) {
                    mItem.addElement("_PENDING_REQUEST_ID", neId.toString());
                }
            }

			// - retrieve the ds_item String to store as additionalXmlData on bjob
			String additionalXmlData = null;
			try {
				additionalXmlData = mItem.getItemText();
			}
			catch(NullPointerException npe) {
				 //ignore the exception - but additionalXmlData will be null
			}
			catch(Exception e) {
				 //ignore the exception - but additionalXmlData will be null
			}

			// store the xml produced by the ds_item dom as additionalXmlData on the Bjob
			// about to be persisted
			bjob.setAdditionalXmlData(additionalXmlData);
			

			// Set MasterRepository Id
			com.mitevan.epim.shared.model.BmasterRepository mr = new com.mitevan.epim.shared.model.BmasterRepository();
			// Only the repository id is set on this BmasterRepository, so the job refers to the
			// repository by id alone.
			mr.setMasterRepositoryId(customRepItem.getRepositoryId());
			bjob.setBmasterRepository(mr);

			
			// persist the Job with the populated additionalXmlData
			storeJobRecord(bjob, session, bsession);

	
			
			// The transaction is begun after storeJobRecord returns, so only the history save
			// falls inside it. The history is linked to bjob after the job has been stored.
			trx = session.beginTransaction();
			if (history!=null) {
				history.setBjob(bjob);
				
				if(history.getAppserverJndi() == null){
					// A history without an app server JNDI value gets the configured
					// "jboss.context.url".
					history.setAppserverJndi(this.getEnvironmentMgr().getConfig("jboss.context.url"));
				}
				
				session.saveOrUpdate(history);

			}

			DataAccessHelper.commitHibernateTrx(trx);

		} catch (Exception e) {
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}


			// The job id is included as a message argument only when the job already has one;
			// otherwise the argument array is empty.
			if (bjob.getJobId()!=null) {
				Object [] vargs = {bjob.getJobId().toString()};
				throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, e, bsession);
			} else {
				Object [] varg = {};
				throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", varg, e, bsession);
			}
		}
		
		
		finally {
            // If closing the session throws, a CatalogException is raised from here as well,
            // including on the success path.
            try {
                if ( chSession!=null ) {
					chSession.closeIfLocal();
                }
            }
            catch (Exception e) {

    			if (bjob.getJobId()!=null) {
    				Object [] vargs = {bjob.getJobId().toString()};
    				throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, e, bsession);
    			} else {
    				Object [] varg = {};
    				throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", varg, e, bsession);
    			}
            }
		}
		
		return bjob;

	}
	
	/**
	 * Same as the four-argument form without storing the abort record.
	 */
	public Bjob storeJobAndUpdateAllItemsHistory(Bjob bjob, 
			BjobHistory history,
			Bsession bsession) throws CatalogException {

		return storeJobAndUpdateAllItemsHistory(bjob, history, false, bsession);
	}

	/**
	 * Stores the job, then saves the history and, when storeAbortInd is set, the job's BjobAbort
	 * in one transaction.
	 */
	public Bjob storeJobAndUpdateAllItemsHistory(Bjob bjob, 
			BjobHistory history,
			boolean storeAbortInd,
			Bsession bsession) throws CatalogException {

		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			storeJobRecord(bjob, session, bsession);
	
			trx = session.beginTransaction();
			if (history!=null) {
				history.setBjob(bjob);
				if(history.getAppserverJndi() == null){
					history.setAppserverJndi(this.getEnvironmentMgr().getConfig("jboss.context.url"));
				}
				session.saveOrUpdate(history);
				
			}
			
			// The abort record is taken from bjob itself, so it must already be set on the job
			// when storeAbortInd is true.
			if (storeAbortInd) {
				BjobAbort jobAbort = bjob.getBjobAbort();
				session.saveOrUpdate(jobAbort);
			}

			DataAccessHelper.commitHibernateTrx(trx);

		} catch (Exception e) {
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}


			if (bjob.getJobId()!=null) {
				Object [] vargs = {bjob.getJobId().toString()};
				throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, e, bsession);
			} else {
				Object [] varg = {};
				throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", varg, e, bsession);
			}
		}
		finally {
			try {
				if ( chSession!=null ) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {

				if (bjob.getJobId()!=null) {
					Object [] vargs = {bjob.getJobId().toString()};
					throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, e, bsession);
				} else {
					Object [] varg = {};
					throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", varg, e, bsession);
				}
			}
		}

		return bjob;

	}
	
	/**
	 * Same as the four-argument form without storing the abort record.
	 */
	public Bjob storeJobAndJobHistory(Bjob bjob, 
			BjobHistory history,
			Bsession bsession) throws CatalogException {

		return storeJobAndJobHistory(bjob, history, false, bsession);
	}

	/**
	 * Like storeJobAndUpdateAllItemsHistory, but this variant also defaults a null error count on
	 * the history to 0 before saving.
	 */
	public Bjob storeJobAndJobHistory(Bjob bjob, 
			BjobHistory history,
			boolean storeAbortInd,
			Bsession bsession) throws CatalogException {

		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			storeJobRecord(bjob, session, bsession);
	
			trx = session.beginTransaction();
			if (history!=null) {
				history.setBjob(bjob);
				
				// A history with no error count is saved with 0 instead of null.
				if (history.getNumErrors()==null)
					history.setNumErrors(new Long (0));
					
				if(history.getAppserverJndi() == null){
					history.setAppserverJndi(this.getEnvironmentMgr().getConfig("jboss.context.url"));
				}
				session.saveOrUpdate(history);
			}
			
			if (storeAbortInd) {
				BjobAbort jobAbort = bjob.getBjobAbort();
				session.saveOrUpdate(jobAbort);
			}

			DataAccessHelper.commitHibernateTrx(trx);

		} catch (Exception e) {
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}


			if (bjob.getJobId()!=null) {
				Object [] vargs = {bjob.getJobId().toString()};
				throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, e, bsession);
			} else {
				Object [] varg = {};
				throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", varg, e, bsession);
			}
		}
		finally {
			try {
				if ( chSession!=null ) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {

				if (bjob.getJobId()!=null) {
					Object [] vargs = {bjob.getJobId().toString()};
					throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, e, bsession);
				} else {
					Object [] varg = {};
					throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", varg, e, bsession);
				}
			}
		}

		return bjob;

	}

	/**
	 * Same as the four-argument form without storing the abort record.
	 */
	public Bjob storeJobAndSyncOutHistory(Bjob bjob, 
			BjobHistory history,
			Bsession bsession) throws CatalogException {

		return storeJobAndSyncOutHistory(bjob, history, false, bsession);
	}

	/**
	 * Stores the job, then saves the history and, when storeAbortInd is set, the job's BjobAbort
	 * in one transaction.
	 */
	public Bjob storeJobAndSyncOutHistory(Bjob bjob, 
			BjobHistory history, 
			boolean storeAbortInd,
			Bsession bsession) throws CatalogException {

		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			storeJobRecord(bjob, session, bsession);
	
			trx = session.beginTransaction();
			if (history!=null) {
				history.setBjob(bjob);
				if(history.getAppserverJndi() == null){
					history.setAppserverJndi(this.getEnvironmentMgr().getConfig("jboss.context.url"));
				}
				session.saveOrUpdate(history);
				
			}
			
			if (storeAbortInd) {
				BjobAbort jobAbort = bjob.getBjobAbort();
				session.saveOrUpdate(jobAbort);
			}

			DataAccessHelper.commitHibernateTrx(trx);

		} catch (Exception e) {
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}


			if (bjob.getJobId()!=null) {
				Object [] vargs = {bjob.getJobId().toString()};
				throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, e, bsession);
			} else {
				Object [] varg = {};
				throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", varg, e, bsession);
			}
		}
		finally {
			try {
				if ( chSession!=null ) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {

				if (bjob.getJobId()!=null) {
					Object [] vargs = {bjob.getJobId().toString()};
					throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", vargs, e, bsession);
				} else {
					Object [] varg = {};
					throw new CatalogException("jobs.facade", "jobs.facade.error.storeJob", varg, e, bsession);
				}
			}
		}

		return bjob;

	}

	/**
	 * Delegates with storeAbortInd set to false.
	 */
	public Bjob storeJobAndExportHistory(Bjob bjob, 
			BjobHistory history,
			Bsession bsession) throws CatalogException {

		return storeJobAndExportHistory(bjob, history, false, bsession);

	}

}
