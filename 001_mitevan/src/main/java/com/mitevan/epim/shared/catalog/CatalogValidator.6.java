package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.ValidationJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.MessageHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.lang3.time.FastDateFormat;
import org.hibernate.Session;

public abstract class CatalogValidator implements BaseCatalogValidator {

	
	protected String bulkRuleTableName = null;
	
	protected static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");
	/**
	 * Contains information about the current validation job to run.
	 */
	protected BjobHistory validationHistoryVO;

	protected Bsession bsession;
	
	protected MasterDetailObject masterDetailObject;
	
	
	protected RepositoryFacade repFacade = RepositoryFacade.getInstance();
	
	/**
	 * List used to consolidate all bulk rules
	 */
	private List<Brule> bulkRuleList = new ArrayList<Brule>();
	
	protected FastDateFormat loggerDF = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");
	
	private long batchIdSaved = -1;
	
	/**
	 * Returns true only when the facade check has marked the attribute as retrieved and has set a
	 * non-null controlling attribute.
	 */
	private boolean repoHasDynamicAttrController(MasterDetailObject mdo, Bsession bsession, org.hibernate.Session session) throws Exception {
		boolean retVal = false;
		repFacade.checkForDynamicAttrControl(mdo, bsession, session);
		if (mdo.getDynamicControlAttrRetrieved() && mdo.getDynamicControlAttr() != null)
			retVal = true;
		return retVal;
	}
	
	/**
	 * Creates bulk validation query and insert it into a given set of records into a bulk rule error output table.
	 *
	 * @param bulkRuleSavedSet A selection set of Items to validate
	 * @param itemId    Item record id to validate. 
	 * @param jobId BJOB.JOB_ID of this validation job
	 * @param validateAtLevel validation level
	 * @param session hibernate session
	 * 
	 */
	private void doBulkRuleValidation(BsavedSet bulkRuleSavedSet, Long itemId, Long jobId, int validateAtLevel, Session session) 
		throws Exception, CatalogException {

		// The overall timing from start to finish
		long startTime = System.currentTimeMillis();
		
		if (bulkRuleSavedSet != null)
			logger.fine("doBulkRuleValidation savedSet:" + bulkRuleSavedSet.getName());
		else
			logger.fine("doBulkRuleValidation savedSet:null");
		
		if (itemId != null)
			logger.fine("doBulkRuleValidation itemId:" + itemId);
		else
			logger.fine("doBulkRuleValidation itemId:null");
		
		if (jobId != null)
			logger.fine("doBulkRuleValidation jobId:" + jobId);
		else
			logger.fine("doBulkRuleValidation jobId:null");
		
		logger.fine("doBulkRuleValidation validateAtLevel:" + validateAtLevel);
		
		// Returns before any connection is opened, so no overall timing is logged for an empty
		// rule list.
		if ((bulkRuleList == null) || (bulkRuleList.size() <= 0)){
			// nothing needs to be done if there are no bulk rules to run
			return;
		}

		// build the INSERT statement
		String insertSql = getBulkRuleTableInsertStmt(this.bulkRuleTableName);
		
		CustomDbConnection customConnection=null;
		
		try {
			// Bulk rules run on their own connection
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			
			Iterator<Brule> ruleIter = bulkRuleList.iterator();
			
			while (ruleIter.hasNext()) {
				Brule rule = ruleIter.next();
				
				if (rule == null)
					continue;

				Long fmtAttrId = null;
				String listOfValues = "";
				if (rule.getBruleMappings() != null) {
					Iterator<BruleMapping> iter = rule.getBruleMappings().iterator();
					// There could be multiple mappings of "BformatAttr"
					while (iter.hasNext()) {
						BruleMapping ruleMapping = iter.next();
						if (ruleMapping != null) {
							if (ruleMapping.getObjectType().equalsIgnoreCase("BformatAttr")) {
								fmtAttrId = ruleMapping.getObjectId();
								if (listOfValues.length() > 0)
									listOfValues += ",";
								// Builds the VALUES rows, for example mappings 7 and 9 give
								// "(7),(9)". Each error row of the rule is then written once per
								// mapped format attribute.
								listOfValues += "(" + fmtAttrId.longValue() + ")";
							}
						}
					} // end while
				}
				// Rules with no BformatAttr mapping are skipped, because the VALUES list would be
				// empty.
				if (listOfValues.length() == 0)
					continue;

				String queryText = null;
				// The timing of a specific bulk rule
				long bulkqueryStartTime = System.currentTimeMillis();
				try {
					logger.fine("doBulkRuleValidation: Start processing bulk rule:" + rule.getName());
					writeLog(MessageHelper.formatMessage("{0}: Processing bulk rule: {1} ",
							loggerDF.format(Calendar.getInstance().getTime()), rule.getName()));
					
					// wrap the rule's query with the additional output columns
					queryText = insertSql + " select xtx.";
					String addQuotes = "";
					if (DataAccessHelper.isPostgreSQL) 
						addQuotes = "\"";
					// Placeholder order is rule name, the faId column from the VALUES list, then
					// level and severity. The setString/setLong indexes 1 to 3 below must follow
					// this order.
					queryText = queryText + addQuotes + "InternalRecordId" + addQuotes + ", ?, faId, ?, ?, xtx.ErrorMessage ";
					queryText = queryText + " from (";
					
					String outerQuery1 = "";
					String outerQuery2 = "";
					String innerQuery = rule.getBulkRuleText();
					// Quoting is applied whatever the database, not only for PostgreSQL.
					innerQuery = addQuotesToInternalRecordId(innerQuery);
					// Any occurrence of "where" in the rule text, in any case and anywhere (a
					// subquery included), makes the item filter below get appended with " and".
					boolean hasWhere = innerQuery.toLowerCase().contains("where"); // if there is where clause, then append "and condition"
					if (bulkRuleSavedSet != null) {
						outerQuery1 = "Select mySSO23.* from (";
						// Limits rule results to items in the saved set by joining the wrapped
						// rule output on ITEM_ID.
						outerQuery2 = ") as mySSO23 INNER JOIN B_SAVED_SET_ITEM as ssi54 ON mySSO23." + addQuotes + "InternalRecordId" + addQuotes +
							" = ssi54.ITEM_ID AND ssi54.SAVED_SET_ID=" + bulkRuleSavedSet.getSavedSetId() + " ";
					}
					// update itemId if such parameter is used.
					if (itemId != null) {
						if (hasWhere) {
							// The item filter is appended to the very end of the rule text, so it
							// only narrows the outermost statement when that statement ends in its
							// WHERE clause.
							innerQuery = innerQuery + " and " + addQuotes + "InternalRecordId" + addQuotes + "=" + itemId;
						}
						else {
							innerQuery = innerQuery + " where " + addQuotes + "InternalRecordId" + addQuotes + "=" + itemId;
						}
					}
					queryText = queryText + outerQuery1 + innerQuery + outerQuery2;
					queryText = queryText + " ) xtx";

					// one output row per mapped format attribute
					queryText = queryText + ", (values " + listOfValues + ") v(faId)";
					logger.fine("doBulkRuleValidation: query:" + queryText);
					logger.fine("doBulkRuleValidation: ruleName:" + rule.getName());
					// Only the last BformatAttr mapping is logged here. The query itself uses
					// every id in listOfValues.
					logger.fine("doBulkRuleValidation: fmtAttrId:" + fmtAttrId);
					logger.fine("doBulkRuleValidation: severityInd:" + rule.getSeverityInd());
					
					PreparedStatement st = conn.prepareStatement(queryText);

					// The first argument should be rule name
					st.setString(1, rule.getName());
					
					// The second argument should be rule validation level
					if (rule.getValidationLevelInd() == null)
						st.setNull(2, java.sql.Types.BIGINT);
					else
						st.setLong(2, rule.getValidationLevelInd());
					
					// The third argument should be rule severity
					if (rule.getSeverityInd() == null)
						st.setNull(3, java.sql.Types.BIGINT);
					else
						st.setLong(3, rule.getSeverityInd());
					
					st.execute();
					
					// Each rule commits on its own. When a later rule fails, only that rule is
					// rolled back, and rows from earlier rules stay in the output table.
					conn.commit();
					// clean up code and return results
					st.close();
					logger.fine("doBulkRuleValidation:End processing bulk rule:" + rule.getName());
				}
				catch (Exception e1) {
					logger.log(Level.SEVERE, "Error bulk rule " + rule.getName() + ": " + e1.getMessage());
					logger.log(Level.SEVERE, "Bulk rule query: " + queryText);
					// Rollback current execution
					try {
						conn.rollback();
					} 
					catch (Exception ee) {
						logger.severe(ee.getMessage());
					}
					// The outer catch wraps this in a CatalogException, so a single failing rule
					// stops all remaining rules.
					throw new Exception("Bulk rule " + rule.getName() + " execution failed:" + e1.getMessage());					   
				}
				finally {
					// log the timing of this bulk rule
					writeLog(MessageHelper.formatMessage("{0}: Completed bulk rule: {1} in {2} ms. ",
							loggerDF.format(Calendar.getInstance().getTime()), rule.getName(), String.valueOf(System.currentTimeMillis()-bulkqueryStartTime)));

					// batchIdSaved is logged as -1 while it has not been set.
					logger.info(MessageHelper.formatMessage("{0}: bulkqueryTime for batch {1} and id {2} in {3}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved), 
							rule.getName(), String.valueOf(System.currentTimeMillis()-bulkqueryStartTime)));
				}
				
				// Check if in the middle of each bulk rule, must the execution be aborted
				if (checkAbortStatus()) {
					try {
						ValidationJobSetting.getInstance().abort(jobId);
					} catch (Exception e) {
						logger.severe(e.getMessage());
					}
					// Abort is checked only after a rule has committed. The remaining rules are
					// skipped, and the finally block still closes the connection and logs the
					// total time.
					return;
				}
			} // End rule iterate
		} catch (Exception eee) {
			logger.log(Level.INFO,"Error executing bulk rules: " + eee.getMessage());

			Object[] vargs = new Object[0];
			throw new CatalogException("catalog.validator", "catalog.validation.error", vargs, eee, bsession);
		} finally {
			try {
				if (customConnection != null){
					// Close failures are swallowed so they cannot hide an exception thrown from
					// the try block.
					customConnection.closeIfLocal();
				}
			} catch (Exception ee) {
				// errors on closing the connection are ignored
			}
			
			// The overall execution
			writeLog(MessageHelper.formatMessage("{0}: Completed all bulk rule processing in {1} ms. ",
				loggerDF.format(Calendar.getInstance().getTime()),String.valueOf(System.currentTimeMillis()-startTime)));
			
			logger.info(MessageHelper.formatMessage("{0}:doBulkRuleValidation for batch {1} in {2}ms",
				loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved), String.valueOf(System.currentTimeMillis()-startTime)));
		}
	}
	
	private String addQuotesToInternalRecordId(String inputStr) {
		String retValue = inputStr;
		int firstPos = inputStr.indexOf("InternalRecordId");
		// Only the first occurrence is checked. At position 0 nothing changes. If the first
		// occurrence is already quoted, later unquoted ones stay as they are. Otherwise every
		// occurrence gets quoted, so "select InternalRecordId" becomes "select
		// \"InternalRecordId\"".
		if (firstPos > 0) {
			// Now we need to check if there is a quote " before InternalRecordId
			// if the quote is not there, then there is a need to add quote
			String subStr = inputStr.substring(firstPos-1, firstPos);
			if (!subStr.startsWith("\"")) {
				// Not quoted yet
				retValue = retValue.replace("InternalRecordId", "\"InternalRecordId\"");
			}
		}
		return retValue;
	}
	
	/**
	 * Retrieves (and caches) the code set info of the repository.
	 *  
	 * @throws Exception
	 */
	private void preLoadCodeSetDetails(Session session) throws Exception{
		// Uses -1 in log lines when there is no job or job id.
		long loggingJobId =  (((validationHistoryVO != null && validationHistoryVO.getBjob() != null) && validationHistoryVO.getBjob().getJobId() != null) ? validationHistoryVO.getBjob().getJobId() : -1L); 
		long timingEvent1 = System.currentTimeMillis();
		logger.log(Level.INFO, loggingJobId+ "- Start inside preLoadCodeSetDetails method");
			Iterator<BrepositoryFmtAttrMapping> fmtAttrMappingIterator = masterDetailObject.getRepositoryFmtAttrMappingList().iterator();
			logger.log(Level.INFO, loggingJobId +"- looping through " + masterDetailObject.getRepositoryFmtAttrMappingList().size() + "attrributes");
			BrepositoryFmtAttrMapping mapping = null;
			while(fmtAttrMappingIterator.hasNext()){
				mapping = fmtAttrMappingIterator.next();
				// Attributes without a code set, or whose code set has no id, are not preloaded.
				if (mapping.getBformatAttr().getBcodeSet() != null && mapping.getBformatAttr().getBcodeSet().getCodeSetId() != null){
					long timingEvent3 = System.currentTimeMillis();
					logger.log(Level.INFO, loggingJobId +"- Start getCodeset from cache for " + mapping.getBformatAttr().getBcodeSet().getName());
					// The returned map is not used. The call is made so the code set details are
					// loaded into the cache before validation.
					ProfileFacade.getInstance().getCodeSetDetailMap(mapping.getBformatAttr().getBcodeSet().getCodeSetId(), false, bsession);
					long timingEvent4 = System.currentTimeMillis();
					logger.log(Level.INFO, loggingJobId +"- finish getCodeset from cache for " + (mapping.getBformatAttr().getBcodeSet().getName()) + " in "+ (timingEvent4-timingEvent3) +"ms.");
				}
			}
		long timingEvent2 = System.currentTimeMillis();
		logger.log(Level.INFO, loggingJobId + "- finish inside preLoadCodeSetDetails method "+ (timingEvent2-timingEvent1) + "ms.");
	}	
}
