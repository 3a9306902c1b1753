package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.ValidationStopException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public abstract class CatalogValidator implements BaseCatalogValidator {
	
	protected String bulkRuleTableName = null;
	
	protected Long jobId;
	
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");
	
	protected StringBuffer errorMessages = new StringBuffer();
	
	protected Bsession bsession;
    protected MasterDetailObject masterDetailObject;
    private List<Brule> bulkRuleList = new ArrayList<Brule>();
    
    protected boolean applyBulkRules = false;
    private SessionFactory factory;
	
	public CustomRepositoryItem validateFormatItemDataType(CustomRepositoryItem itemData)
			throws CatalogException {

		Long formatAttrId = null;
		BformatAttr formatAttrObj = null;

		long errorCounter = 0;
		
		HashMap<Long, Object> formatAttrValueMap = new HashMap<Long, Object>();
		
		errorMessages = new StringBuffer();
				
		logger.log(Level.INFO, "Validating item:" + itemData.getItemId());
		itemData.clearErrors();
        itemData.setCurSession(bsession);
        HashMap<String,CustomFormatAttrValue>  missingMap = new HashMap<String,CustomFormatAttrValue>();
        
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        Session session = null;
		try {
			customConnection =  new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			factory = DataAccessManager.getFactory();
			chSession = new CustomHibernateSession(factory);
			session = chSession.getSession();
			itemData.setCurSession(bsession);
			
			ArrayList<Long> repeatAttrValErrCountList = new ArrayList<Long>();
			
			for (Iterator<Long> iter = masterDetailObject.getFormatAttrMap().getKeyList().iterator(); iter.hasNext();) {
				formatAttrId = (Long) iter.next();
				formatAttrObj = (BformatAttr) masterDetailObject.getFormatAttrMap().get(formatAttrId);
				try {
					logger.log(Level.INFO, "Validating attribute :" + formatAttrObj.getName());
					// Item values are keyed by "F_" plus the format attribute id, e.g. id 42 gives
					// "F_42".
					String itemDataKey = "F_" + formatAttrObj.getFormatAttrId().toString();
					if (itemData.getItemMap().containsKey(itemDataKey)) {
						CustomFormatAttrValue cfa = (CustomFormatAttrValue) itemData.getItemMap().get(itemDataKey);
						if (cfa != null) {
																					
							if (formatAttrObj.getRepeatableInd() != null && formatAttrObj.getRepeatableInd().longValue() == 1) {
								try {
									logger.log(Level.INFO, "\t repatable attribute "+ cfa.getValue());
									// The list is reused for every repeatable attribute, so it
									// must be cleared or earlier failures would be counted again.
									repeatAttrValErrCountList.clear();
									Vector<Object> valList = validateRepeatableAttrData(cfa, formatAttrObj, session, conn, missingMap, repeatAttrValErrCountList) ;
									formatAttrValueMap.put(formatAttrObj.getFormatAttrId(), valList);
									// A repeatable attribute adds at most one to the count,
									// however many of its values failed.
									if (repeatAttrValErrCountList != null
											&& repeatAttrValErrCountList.size() > 0) {
										errorCounter++;

									}
								} catch (CatalogException e) {
									errorCounter++;
								}

							} else {
								logger.log(Level.INFO, "\t attribute "+ cfa.getValue());
								try {
									Object valObject = validateAttrData(-1L, cfa.getValue(), formatAttrObj, cfa, true, session, conn, missingMap);
									formatAttrValueMap.put(formatAttrObj.getFormatAttrId(), valObject);
															
								} catch (CatalogException e) {
									errorCounter++;
									// A failed attribute still gets a key, mapped to null.
									formatAttrValueMap.put(formatAttrObj.getFormatAttrId(), null);
								}
							}
						}
					}else{
						// Attributes absent from the item are mapped to null, so every format
						// attribute ends up with an entry.
						formatAttrValueMap.put(formatAttrObj.getFormatAttrId(), null);
					}
				} catch (Exception e) {
					errorCounter++;
					logger.log(Level.INFO, "Error Validating attribute :" + formatAttrObj.getName(), e);
					String itemDataKey = "F_" + formatAttrObj.getFormatAttrId().toString();
					if (itemData.getItemMap().containsKey(itemDataKey)) {
						CustomFormatAttrValue cfa = (CustomFormatAttrValue) itemData.getItemMap().get(itemDataKey);
						if (cfa != null) {
							 Object [] eArray =new Object [] {cfa.getValue(),e.toString()};
					         setError(formatAttrObj.getName(), cfa , 
					        		 MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.unknown", bsession), eArray)
			                        , null, 3, formatAttrObj.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
			            }
					}
				}
			}
		}  catch(ValidationStopException e) {
			errorCounter++;
			
		} catch (Exception e) {
			errorCounter++;
			

		} catch (Throwable e) {
			
			// Errors that are not Exceptions are rethrown; the finally block still reports and
			// closes before they leave.
			throw e;
		}finally {
			
			// This runs even after a failure, so the item's errors are always handled, with every
			// caught failure counted in errorCounter.
			handleItemError(itemData, errorCounter, 0, 0, false, session, missingMap );
			
			// Closing failures are ignored so the validated item is still returned.
			try{
				if (chSession != null){
					chSession.closeIfLocal();
				}					
			} catch (Exception e) {}
			try{
				if (customConnection != null){
					customConnection.closeIfLocal();
				}					
			} catch (Exception e) {}
		}
		logger.log(Level.INFO, "Exit");
		return itemData;
	}
	
	/*
	 * Returns true if any bulk rules were passed in.
	 */
	private boolean determineIfApplyBulkRules() {
		boolean hasRules = false;
		// For now, just determine if bulk rules were passed in
		if (this.bulkRuleList != null) {
			if (this.bulkRuleList.size() > 0) {
				hasRules = true;
			}
		}
		return hasRules;
	}
	
	
	@Override
	public long  validateItemData(CustomRepositoryItem itemData, Session session, boolean calledFromJob) throws CatalogException {
		// Defaults for this overload: bulk rules requested, dynamic cleanup on, and the overall
		// error indicator not updated.
		boolean dynamicCleanup = true;
		boolean updateOverAllErrInd = false;
		return validateItemData(itemData, true, session, calledFromJob, dynamicCleanup ,updateOverAllErrInd);
	}
	
	public long validateItemData(CustomRepositoryItem itemData, boolean bulkRuleValidation, Session session, boolean calledFromJob, boolean dynamicCleanup, boolean updateOverAllErrInd) throws CatalogException {
		// The dynamic attribute check follows the cleanup flag.
		boolean doCheckDynamicAttr = dynamicCleanup;
		return validateItemData(itemData, bulkRuleValidation, session, calledFromJob, doCheckDynamicAttr, dynamicCleanup ,updateOverAllErrInd);
	}
	public long validateItemData(CustomRepositoryItem itemData, boolean bulkRuleValidation, Session session, boolean calledFromJob, boolean doCheckDynamicAttr, boolean dynamicCleanup, boolean updateOverAllErrInd) throws CatalogException {
		
		// Determine if we should apply bulk rules for this item.
		boolean useBulkRules = true;
		// Bulk rules run only when requested and at least one bulk rule is present.
		if (bulkRuleValidation == false) {
			useBulkRules = false;
		} else {
			// it was requested that we apply bulk rules, so determine if
			// it is appropriate to apply them for this data set
			useBulkRules = determineIfApplyBulkRules();
		}
		
		CustomDbConnection customConnection = null;
		long validationResult;
		try {
			customConnection =  new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			if (useBulkRules) {
				try {
					applyBulkRules = true;
					createBulkTable(session, conn, null);
					BsavedSet bulkRuleSavedSet = null;
					// This local hides the jobId field, so bulk validation receives null, not
					// this.jobId.
					Long jobId = null;
					doBulkRuleValidation(bulkRuleSavedSet, itemData.getItemId(), jobId, 1, session);		
				}  catch (CatalogException ce) {
					throw ce;
				} catch (Exception e) {
					logger.severe(e.getMessage());
					Object [] vargs = new Object [0];
					 throw new CatalogException("catalog.validator","catalog.validation.error", vargs, e, this.bsession);
				}
			}
			// Item validation runs after the bulk table is created and the bulk rules are applied.
			validationResult =  validateItemData(2, doCheckDynamicAttr, dynamicCleanup, itemData, session, calledFromJob, updateOverAllErrInd);
		} catch (CatalogException e){
			throw e;
		}finally{
			// The bulk table is dropped only if it was created for this call. Cleanup errors are
			// swallowed so they cannot replace the result or the original exception.
			try {
				clearClassHashMap();
				if (useBulkRules) {
					dropTable(bulkRuleTableName);
				}
			} catch (Exception e) {}
			try{
				if (customConnection != null){
					customConnection.closeIfLocal();
				}					
			} catch (Exception e) {}
		}
		return validationResult;
	}	
	
	/**
	 * Records the highest severity seen at the given level, if that level is tracked
	 * in the map (a null level is treated as level 5).
	 */
	private static void setMaxSeverity(LinkedHashMap<Long, Long> levelSeverityHash, Long level, int thisSeverity, int errorCount) {

		if (level == null)
			level = new Long(5);
		Long originalSeverity = levelSeverityHash.get(level);
		// Only levels already present as keys are tracked; others are ignored.
		if (originalSeverity == null)
			return; // we don't care about other levels
	
		// Severity only rises, and only when errors exist. With {5:0}, severity 3 and two errors
		// give {5:3}; a later severity 1 leaves 3.
		if (errorCount > 0 && (originalSeverity == null || thisSeverity > originalSeverity.intValue())) {
			levelSeverityHash.put(level, new Long(thisSeverity));
		}
	}

	/**
	 * Returns true if we have recorded an error (or warning) at the level passed in.
	 */
	private static boolean hasErrorAtLevel(LinkedHashMap<Long, Long> levelSeverityHash, int level) {

		boolean retValue = false;

		Long severity = (Long) levelSeverityHash.get(new Long(level));
		// A stored severity of 0 counts as no error.
		if (severity != null && severity.intValue() > 0) {
			retValue = true;
		}
		return retValue;
	}

	/**
	 * Returns true if the given format attribute id is one of the keys of the map passed in.
	 */
	private static boolean attrIdInUserList(OrderedHashMap<Long, ?> fmtAttrMapToUse, Long rfamFmtAttrId) {
		boolean found = false;
		// A null or empty map never contains the id.
		if (fmtAttrMapToUse != null && fmtAttrMapToUse.size() > 0) {
			Iterator<Long> iter = fmtAttrMapToUse.keySet().iterator();
			while (!found && iter.hasNext()) {
				Long thisFA = iter.next();
				if (rfamFmtAttrId.intValue() == thisFA.intValue()) {
					found = true;
				}
			}
		}
		return found;
	}

}
