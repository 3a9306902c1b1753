/*
 * Connects the general catalog operations to an internal format. Sync-out requests go to an
 * EPIMInternalCatalogPublisher, and each validation request builds a fresh
 * EPIMInternalCatalogValidator for that one call, so no validator state carries over between
 * calls. Item validation either opens its own Hibernate session from the factory, closing it in a
 * finally block, or works inside a session the caller passes in. The remaining methods work out
 * item state codes locally: a new record state after edits, an overall state from the error,
 * duplicate, workflow and record flags, and localized label strings for those codes. Record-state
 * codes 0 to 3 (sync, new, change, deleted) mean the same thing in the state list and in the label
 * mapping.
 */
package com.mitevan.epim.shared.catalog.epimInternal;

import com.mitevan.epim.shared.catalog.BaseCatalogValidator;
import com.mitevan.epim.shared.catalog.Catalog;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.ChangedFormatAttrObject;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomValidationOptions;
import com.mitevan.epim.shared.model.extensions.ItemSnapshotObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.StatusCodeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * The Class EPIMInternalCatalog.
 */
public class EPIMInternalCatalog extends Catalog  {	
	
	/** The Constant FILE_EXTENSION. */
	public static final String FILE_EXTENSION = ".xml";
	
	/** The Constant FORMAT_VERSION. */
	public static final String FORMAT_VERSION = "EPIM 5.0";	
	
	
	/** The factory. */
	@SuppressWarnings("deprecation")
	private SessionFactory factory;

	/** The Constant CATALOG_COMPONENT. */
	protected static final String CATALOG_COMPONENT = "catalog.epimInternal";
	
	
	
       
	/**
	 * A new publisher is built on each call. The history record and transmit flag are set on it
	 * before syncOut runs with the given type, and syncOut's boolean is returned as is.
	 */
	@Override
    public boolean syncOutMaster(BjobHistory syncOutHistoryVO, boolean transmitFile, MasterDetailObject masterDetailObject, ArrayList<Long> customerRepositories, Long syncoutType, Bsession bsession) throws CatalogException {      
        logger.log(Level.INFO, "Enter");
        EPIMInternalCatalogPublisher epimInternalPublisher = new EPIMInternalCatalogPublisher(masterDetailObject, bsession);
        epimInternalPublisher.setSyncOutHistoryVO(syncOutHistoryVO);
        epimInternalPublisher.setTransmitFile(transmitFile);        
        boolean result = epimInternalPublisher.syncOut(syncoutType);
        logger.log(Level.INFO, "Exit");
        return result;
    }		
	
	
	/**
	 * Runs the same steps as syncOutMaster with the same publisher constructor, so master and
	 * customer sync-out differ only in the MasterDetailObject the caller passes.
	 */
	@Override
	public boolean syncOutCustomer(BjobHistory syncOutHistoryVO, boolean transmitFile, MasterDetailObject masterDetailObject, Long syncoutType, Bsession bsession) throws CatalogException {      
		logger.log(Level.INFO, "Enter");
		EPIMInternalCatalogPublisher epimInternalPublisher = new EPIMInternalCatalogPublisher(masterDetailObject, bsession);
		epimInternalPublisher.setSyncOutHistoryVO(syncOutHistoryVO);
		epimInternalPublisher.setTransmitFile(transmitFile);        
		boolean result = epimInternalPublisher.syncOut(syncoutType);
		logger.log(Level.INFO, "Exit");
		return result;
	}	  
	
	
	/**
	 * Uses the three-argument validator constructor with a null saved-set name. The history record
	 * is attached before validate() is called, and validate()'s result is returned directly.
	 */
	@Override
	public boolean validateMaster(BjobHistory validationHistoryVO, MasterDetailObject masterDetailObject, Bsession bsession) throws CatalogException {      
		logger.log(Level.INFO, "Enter");
		String savedSetName = null;
		EPIMInternalCatalogValidator epimInternalValidator = new EPIMInternalCatalogValidator(masterDetailObject, savedSetName, bsession);
		epimInternalValidator.setValidationHistoryVO(validationHistoryVO);
		logger.log(Level.INFO, "Exit");
		return epimInternalValidator.validate();		
	}		
	
	
	/**
	 * Uses the session-only constructor and passes every job parameter to the validator call
	 * instead. "Exit" is logged before the delegation, so in the log it comes before the
	 * validation work itself.
	 */
	@Override
	public boolean validateMultiThreadJob(BjobHistory validationHistoryVO, int validationJobOption, 
												int validationJobType, MasterDetailObject masterDetailObject, String savedSetName, 
												Bsession bsession, boolean fromSyncIn, boolean doDynamicAttrCheck, boolean doCorrectionFileCheck) 
																																throws CatalogException {      
		logger.log(Level.INFO, "Enter");
		EPIMInternalCatalogValidator epimInternalValidator = new EPIMInternalCatalogValidator(bsession);
		logger.log(Level.INFO, "Exit");
		return epimInternalValidator.validateMultiThreadJob(validationHistoryVO, validationJobOption,
														validationJobType, masterDetailObject , savedSetName, fromSyncIn, 
														doDynamicAttrCheck,  doCorrectionFileCheck);		
	}  
	
	
	public boolean validateMultiThreadJob(BjobHistory validationHistoryVO, int validationJobOption, 
			int validationJobType, MasterDetailObject masterDetailObject, String savedSetName, 
			Bsession bsession, boolean fromSyncIn, boolean doDynamicAttrCheck, long doCorrectionFileTypeCode, long reportValidationLevel) 
																															throws CatalogException {      
		logger.log(Level.INFO, "Enter");
		EPIMInternalCatalogValidator epimInternalValidator = new EPIMInternalCatalogValidator(bsession);
		logger.log(Level.INFO, "Exit");
		return epimInternalValidator.validateMultiThreadJob(validationHistoryVO, validationJobOption,
												validationJobType, masterDetailObject , savedSetName, fromSyncIn, 
												doDynamicAttrCheck,  doCorrectionFileTypeCode, reportValidationLevel);		
	}
	
	
	/**
	 * Same delegation as the other job overloads, but the job settings arrive bundled in one
	 * options object.
	 */
	@Override
	public boolean validateMultiThreadJob(BjobHistory validationHistoryVO, CustomValidationOptions options, 
												MasterDetailObject masterDetailObject, Bsession bsession) throws CatalogException { 
		logger.log(Level.INFO, "Enter");
		EPIMInternalCatalogValidator epimInternalValidator = new EPIMInternalCatalogValidator(bsession);
		logger.log(Level.INFO, "Exit");
		return epimInternalValidator.validateMultiThreadJob(validationHistoryVO, options, masterDetailObject);		
	}
	
	
	/**
	 * Validates one batch of a job's items by id. Each call, like the finalize step below, gets
	 * its own validator, so any state linking batches to the finalize step must live outside this
	 * class.
	 */
	@Override
	public boolean validateMultiThreadBatch(Long jobId, Long batchId, ArrayList<Long> itemIdList, Bsession bsession) throws CatalogException {      
		logger.log(Level.INFO, "Enter");
		EPIMInternalCatalogValidator epimInternalValidator = new EPIMInternalCatalogValidator(bsession);
		logger.log(Level.INFO, "Exit");
		return epimInternalValidator.validateMultiThreadBatch(jobId, batchId, itemIdList);		
	}
	
	
	/**
	 * Runs the finishing step of a multi-thread job identified only by its id.
	 */
	@Override
	public boolean validateFinalizeMultiThread(Long jobId, Bsession bsession) throws CatalogException {      
		logger.log(Level.INFO, "Enter");
		EPIMInternalCatalogValidator epimInternalValidator = new EPIMInternalCatalogValidator(bsession);
		logger.log(Level.INFO, "Exit");
		return epimInternalValidator.validateFinalizeMultiThread(jobId);		
	}
	
	
	/**
	 * The session is given both to the validator's constructor and to the call itself.
	 */
	@Override
	public boolean validateExchangeTemplateJob(BjobHistory validationHistoryVO, BsavedSet savedSet, BimportConfig ic, Bsession bsession) throws CatalogException {      
		logger.log(Level.INFO, "Enter");
		EPIMInternalCatalogValidator epimInternalValidator = new EPIMInternalCatalogValidator(bsession);
		logger.log(Level.INFO, "Exit");
		return epimInternalValidator.validateExchangeTemplateJob(validationHistoryVO, savedSet, ic, bsession);		
	}	
	
	
	/**
	 * Same steps as validateMaster: null saved-set name, history attached, then validate().
	 */
	@Override
	public boolean validateCustomer(BjobHistory validationHistoryVO, MasterDetailObject masterDetailObject, Bsession bsession) throws CatalogException {      
		logger.log(Level.INFO, "Enter");
		String savedSetName = null;
		EPIMInternalCatalogValidator epimInternalValidator = new EPIMInternalCatalogValidator(masterDetailObject , savedSetName, bsession);
		epimInternalValidator.setValidationHistoryVO(validationHistoryVO);
		logger.log(Level.INFO, "Exit");
		return epimInternalValidator.validate();		
	}	
	
	
	
	/**
	 * Start of an overload chain that fills in defaults, here setting bulkRuleValidation to true.
	 * A call with three arguments ends with bulk rules on, the dynamic-attribute check on, dynamic
	 * cleanup on and the overall-error update off.
	 */
	@Override
	public boolean validateItem(CustomRepositoryItem item, MasterDetailObject masterDetailObject, Bsession bsession) throws CatalogException {       
		return this.validateItem(item, masterDetailObject, true, bsession);
	}
	
	
	/**
	 * Adds the defaults dynamicCleanup true and updateOverAllErrInd false.
	 */
	@Override
	public boolean validateItem(CustomRepositoryItem item, MasterDetailObject masterDetailObject, boolean bulkRuleValidation , Bsession bsession) throws CatalogException {    
		boolean dynamicCleanup = true;
		return this.validateItem(item, masterDetailObject, bulkRuleValidation, dynamicCleanup, false, bsession);		
	}
	
	
	
	/**
	 * Adds doCheckDynamicAttr true. It goes before dynamicCleanup in the next call's argument
	 * order, which is easy to swap by mistake.
	 */
	@Override
	public boolean validateItem(CustomRepositoryItem item, MasterDetailObject masterDetailObject, boolean bulkRuleValidation, 
																						boolean dynamicCleanup, boolean updateOverAllErrInd, Bsession bsession) throws CatalogException {  
		boolean doCheckDynamicAttr = true;
		return this.validateItem(item, masterDetailObject, bulkRuleValidation , doCheckDynamicAttr,  dynamicCleanup, updateOverAllErrInd, bsession); 		
	}
	
	
	/**
	 * Opens its own session for the validation and closes it in the finally block, so callers with
	 * no session can validate a single item.
	 */
	@Override
	public boolean validateItem(CustomRepositoryItem item, MasterDetailObject masterDetailObject, boolean bulkRuleValidation, 
												boolean doCheckDynamicAttr , boolean dynamicCleanup, boolean updateOverAllErrInd, Bsession bsession ) throws CatalogException {
		boolean returnValue = false;	
	    CustomHibernateSession chSession = null;		
		try {
			// Overwrites the instance field on each call. validateFormatItemDataType writes the
			// same field.
			factory = DataAccessManager.getFactory();
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();		
			logger.log(Level.INFO, "Enter");
			String savedSetName = null;		
			EPIMInternalCatalogValidator epimInternalValidator = new EPIMInternalCatalogValidator(masterDetailObject, savedSetName, bsession);			
			// validateItemData returns a count, and any positive value counts as failure: a count
			// of 0 gives true and a count of 3 gives false.
			if (epimInternalValidator.validateItemData(item, bulkRuleValidation, session, false, doCheckDynamicAttr, dynamicCleanup, updateOverAllErrInd) > 0L) {
				logger.log(Level.INFO, "Exit");
				returnValue = false;
			} else {
				logger.log(Level.INFO, "Exit");
				returnValue = true;
			}
		} catch (Exception e) {
			// Every exception, including ones from validateItemData, becomes a CatalogException.
			// The component constant fills both key arguments, with no message arguments.
			Object[] vargs = new Object[0];
			throw new CatalogException(CATALOG_COMPONENT, CATALOG_COMPONENT, vargs, e, bsession);
		} finally {
			// Errors while closing are swallowed, so they never replace the result or an exception
			// already being thrown.
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception exc) {
				//   do nothing here
			}
		}		
		return returnValue;  
	}
		
	/**
	 * Works inside the caller's session and never closes it. Unlike the overload above, validator
	 * exceptions are not wrapped here and reach the caller as thrown. The same rule applies: a
	 * positive count means false.
	 */
	@Override
	public boolean validateItem(CustomRepositoryItem item, MasterDetailObject masterDetailObject, Bsession bsession, Session session) throws CatalogException {       
		logger.log(Level.INFO, "Enter");
		String savedSetName = null;
		EPIMInternalCatalogValidator epimInternalValidator = new EPIMInternalCatalogValidator(masterDetailObject , savedSetName, bsession);
		if (epimInternalValidator.validateItemData(item, session, false) > 0L) {
			logger.log(Level.INFO, "Exit");
			return false;
		}
		logger.log(Level.INFO, "Exit");
		return true;
	}
	
	
	/**
	 * Builds a session-only validator and returns the snapshot it produces for the item and
	 * mapping list.
	 */
	@Override
	public ItemSnapshotObj validateItemDataType(CustomRepositoryItem item, List<BrepositoryFmtAttrMapping> formatAttrMappingList, Bsession bsession, Session session) throws CatalogException { 
		logger.log(Level.INFO, "Enter");       
		EPIMInternalCatalogValidator epimInternalValidator = new EPIMInternalCatalogValidator(bsession);
		ItemSnapshotObj returnObj =  epimInternalValidator.validateItemDataType(item , formatAttrMappingList);
		logger.log(Level.INFO, "Exit");
		return returnObj;		
	}
	
	
	/**
	 * Opens and closes its own session the same way the full validateItem does, and wraps failures
	 * the same way.
	 */
	@Override
	public CustomRepositoryItem validateFormatItemDataType(CustomRepositoryItem  itemData, MasterDetailObject masterDetailObject, Bsession bsession) throws CatalogException {
		CustomRepositoryItem returnObj = itemData;
		logger.log(Level.INFO, "Enter");
		CustomHibernateSession chSession = null;
		try {			
			factory = DataAccessManager.getFactory();	
			chSession = new CustomHibernateSession(factory);
			// Called before the validator is built. The returned Session itself is not kept.
			chSession.getSession();
			String savedSetName = null;
			EPIMInternalCatalogValidator epimInternalValidator = new EPIMInternalCatalogValidator(masterDetailObject, savedSetName, bsession);
			// On success the validator's returned item replaces the input reference. On failure
			// the exception is rethrown wrapped, so the input is never returned.
			returnObj =  epimInternalValidator.validateFormatItemDataType(itemData);			
		} catch (Exception e) {
			Object[] vargs = new Object[0];
			throw new CatalogException(CATALOG_COMPONENT, CATALOG_COMPONENT, vargs, e, bsession);
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception exc) {	

				//   do nothing here
			}
		}	
		return returnObj;
	}
	
	
	/**
	 * Returns a validator with no history record attached and a null saved-set name. The caller
	 * must set up whatever else it needs.
	 */
	@Override
	public BaseCatalogValidator getValidator(MasterDetailObject masterDetailObject, Bsession bsession) throws CatalogException {
		String savedSetName = null;
		return new EPIMInternalCatalogValidator(masterDetailObject ,savedSetName ,  bsession); 
	}
	
	
	
	/**
	 * Passes changedMediaAttr as false, so only the changed-attribute list can move the state.
	 */
	@Override
	public Long determineNewItemState(Long oldRecordState, ArrayList<ChangedFormatAttrObject> listOfChangedAttrs, boolean isMaster) throws CatalogException {  
		return this.determineNewItemState(oldRecordState, listOfChangedAttrs, false, isMaster);		
	}
	
	
	
	/**
	 * Null or 1 gives 1. Otherwise a non-empty change list or a media change gives 2. Any other
	 * case keeps the old value. For example, old 0 with one changed attribute gives 2, old 3 with
	 * an empty list and no media change stays 3, and old 1 stays 1 even with changes.
	 */
	@Override
	public Long determineNewItemState(Long oldRecordState, ArrayList<ChangedFormatAttrObject> listOfChangedAttrs, boolean changedMediaAttr, boolean isMaster) throws CatalogException {
		Long returnItemState = oldRecordState;
		// A missing old state is treated the same as a new one.
		if (oldRecordState == null || oldRecordState.intValue() == 1) {
			returnItemState = new Long(1);			
		} else {
			if ((listOfChangedAttrs != null && listOfChangedAttrs.size() > 0)|| changedMediaAttr) 
				returnItemState = new Long(2);						
		}
		return returnItemState;
	}
	
	
	
	/**
	 * Returns 3 for errors or duplicates, 2 when the workflow state is 1, 0 when the record state
	 * is 0, and 1 otherwise. item must be non-null, and bMasterRepository is not read.
	 */
	@Override
	public int determineOverallState(CustomRepositoryItem item, BmasterRepository bMasterRepository)  {
		logger.log(Level.INFO,"Enter");
		// Because && binds tighter than ||, the condition is (error indicator is 1 or 3) or
		// (duplicate is 1). A duplicate gives 3 even when the error indicator is null, and an
		// error indicator of 2 on its own does not.
		if (item.getHasErrorInd() != null &&
												((item.getHasErrorInd().longValue() == 1) 
														|| (item.getHasErrorInd().longValue() == 3) )
															||
															(item.getIsDuplicate() != null && item.getIsDuplicate().longValue() == 1))
		{
			logger.log(Level.INFO,"Exit");
			return 3;
		} else {
			Long recordState	= item.getRecordState();
			Long workState		= item.getWorkflowState();

			// The workflow check comes before the record check, so an item with workflow 1 and
			// record state 0 gives 2, not 0.
			if (workState != null && workState.equals(new Long(1))) {				
				logger.log(Level.INFO,"Exit");
				return 2;
			} else if (recordState != null && recordState.equals(new Long(0))) {
				logger.log(Level.INFO,"Exit");
				return 0;
			}
		}
		logger.log(Level.INFO,"Exit");
		return 1;
	}
	
	
	/**
	 * Returns true without reading any argument. Only "Exit" is logged.
	 */
	@Override
	public boolean setItemResponse(ArrayList<StatusCodeUtil> listOfResponseObject, BmasterRepository bmasterRepository, String fromGln, Bsession bsession) throws CatalogException {
		boolean result = true;
		logger.log(Level.INFO,"Exit");
		return result;
	}
	

	
	/**
	 * Only record state 3 changes anything, setting the item as not delistable. In every other
	 * state the delistable flag keeps its current value. The repository and attribute map are not
	 * read.
	 */
	@Override
	public void setItemEditableState(CustomRepositoryItem item, BmasterRepository bmasterRepository, Map<Long, BformatAttr> formatAttrHash) {
		logger.log(Level.INFO,"Enter");
		Long recordState = item.getRecordState();			
		if (recordState != null && recordState.equals(new Long(3))) {				
			item.setDelistable(false);		
		}	
	}
		
	/**
	 * Each entry pairs a localized label in brackets with a "code:code" string. The codes 1, 0, 2
	 * and 3 match the record-state numbers that setStatusStrings maps to the same message keys.
	 */
	@Override
	public ArrayList<String[]> getStateManagementList(boolean isMaster, Bsession bsession) {
		ArrayList<String[]> resultList = new ArrayList<String[]>();
		resultList.add(new String[] {"[" + env.getMessageByLocale("item.status.item.action.default.new",  bsession)+ "]", String.valueOf("1:1")});		   
		resultList.add(new String[] {"[" + env.getMessageByLocale("item.status.item.action.default.sync",  bsession)+ "]", String.valueOf("0:0")});		    
		resultList.add(new String[] {"[" + env.getMessageByLocale("item.status.item.action.default.change",  bsession)+ "]", String.valueOf("2:2")});		  
		resultList.add(new String[] {"[" + env.getMessageByLocale("item.status.item.action.default.deleted",  bsession)+ "]", String.valueOf("3:3")});
		return resultList;
	}
	
	
	/**
	 * Three independent chains map the record, production and workflow states to localized
	 * strings. A null or unlisted value leaves that string as it was.
	 */
	@Override
	public void setStatusStrings(CustomRepositoryItem item, Bsession bsession) {
		/* setup language descriptors for status */
		try {			
			// Record states 2, 0, 1 and 3 use the same keys as getStateManagementList.
			if (item.getRecordState() != null && item.getRecordState().intValue() == 2) {	
				item.setRecordStateString(new String(env.getMessageByLocale("item.status.item.action.default.change", bsession)));			  
			} else if (item.getRecordState() != null && item.getRecordState().intValue() == 0) {	
				item.setRecordStateString(new String(env.getMessageByLocale("item.status.item.action.default.sync", bsession)));			
			} else if (item.getRecordState() != null && item.getRecordState().intValue() == 1) {					
				item.setRecordStateString(new String(env.getMessageByLocale("item.status.item.action.default.new", bsession)));
			} else if (item.getRecordState() != null && item.getRecordState().intValue() == 3) {					
				item.setRecordStateString(new String(env.getMessageByLocale("item.status.item.action.default.deleted", bsession)));
			}		
			// Production states 0 to 4 each have their own message key.
			if (item.getProductionState() != null && item.getProductionState().intValue() == 0) {				
				item.setProductionStateString(new String(env.getMessageByLocale("item.status.production.state.staging", bsession)));
			} else if (item.getProductionState() != null && item.getProductionState().intValue() == 1) {					
				item.setProductionStateString(new String(env.getMessageByLocale("item.status.production.state.pending", bsession)));
			} else if (item.getProductionState() != null && item.getProductionState().intValue() == 2) {					
				item.setProductionStateString(new String(env.getMessageByLocale("item.status.production.state.approved", bsession)));
			} else if (item.getProductionState() != null && item.getProductionState().intValue() == 3) {					
				item.setProductionStateString(new String(env.getMessageByLocale("item.status.production.state.rejected", bsession)));
			} else if (item.getProductionState() != null && item.getProductionState().intValue() == 4) {					
				item.setProductionStateString(new String(env.getMessageByLocale("item.status.production.state.archived", bsession)));
			}		
			// Only workflow states 0 and 1 get a label. This matches determineOverallState, which
			// checks workflow state 1.
			if (item.getWorkflowState() != null && item.getWorkflowState().intValue() == 0) {		
				item.setWorkflowStateString(new String(env.getMessageByLocale("item.status.workflow.state.unlocked", bsession)));						
			} else if (item.getWorkflowState() != null && item.getWorkflowState().intValue() == 1) {						
				item.setWorkflowStateString(new String(env.getMessageByLocale("item.status.workflow.state.locked", bsession)));							
			}
		} catch (Exception e) {		
			/* failures while setting status strings are ignored */
		}
	}



	
		
}
