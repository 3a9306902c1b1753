package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.shared.util.ValidationStopException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import org.hibernate.Session;
import org.json.JSONArray;

/**
 * This class helps in validating the repository items. It has validations
 * for formatAttributes (based on their types), UPC validations and various
 * error side effects.
 */
public abstract class CatalogValidator implements BaseCatalogValidator {

	/**
	 * Pool table queried by item id when applyBulkRules is true.
	 */
	protected String bulkRuleTableName = null;
	/**
	 * When set, item statuses are inserted into this table instead of being updated directly.
	 */
	protected String statusTmpTableName = null;

	//static object shared by all validators so that job history updates are serialized
	private static final Object historyLock = new Object();
	
	// when set, snapshot validation rows are written through this statement; otherwise they are added one by one
	protected PreparedStatement snapshotValidationSt = null;

	protected static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	
	  protected static EnvironmentManager env = EnvironmentManager.getInstance();
	    
	  protected static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");
	
	/** store the status */
	protected long status = EPIMConstants.VALIDATION_JOB_RUNNING;	
	
	/** Invalid items */
	protected HashMap<Long, Long> invalidItems = new HashMap<Long, Long> ();
	
	protected long errors = 0;
	protected long attrErrors = 0;
	protected boolean isStatusFlagUpdatable = true;
	/**
	 * validation history value object
	 */
	protected BjobHistory validationHistoryVO = null;//b_job_history

protected  Bsession bsession = null;	
protected  MasterDetailObject masterDetailObject = null;
protected  Bprofile profile = null;
protected  BaseCatalog baseCatalog = null;
	
	protected HistoryFacade historyFacade = HistoryFacade.getInstance(); 
	protected JobsFacade jobsFacade = JobsFacade.getInstance();
	protected RepositoryDataFacade repDataFacade = RepositoryDataFacade.getInstance();
	protected RepositoryItemFacade repItemFacade = RepositoryItemFacade.getInstance();

	protected boolean applyBulkRules = false;    
    /**
     * Validation level used for items whose own level is null or 0.
     */
    protected static final int defValidationLevelInd = getDefValidationLevelInd();


	protected boolean UPC12Validation(String upc,  BformatAttr formatAttrObj,  CustomRepositoryItem itemData, Brule rule, HashMap<String, CustomFormatAttrValue> missingMap) throws ValidationStopException
	{
		boolean result = false;
		// A null or blank value counts as valid, since there is nothing to check.
		if (upc == null || upc.trim().length() == 0) {
			return true; // nothing to validation
		} else {
			// Hyphens are removed before padding, so "0-36000-29145-2" is checked as 036000291452.
			String code = StringUtils.replace(upc.trim(), "-", "").trim();
			//Need to pad to left it with zeros to 12 characters
			code = StringUtils.PadToLeft(code, 12, '0');
			if (code == null || code.length() <= 0) {
				return result; // nothing to validation
			}
			int errorCode = UPC12Validator(code);
			if (errorCode == 9) {
				// The message shows the value as entered, not the stripped and padded code. Every
				// UPC error is raised with severity 3.
				setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidCheckDigit", bsession), upc), rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
				result = false;
			}
			else if (errorCode == 12) {
				setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidPrefix", bsession), upc), rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
				result = false;
			}
			else	if (errorCode == 10) {
				setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.incorrectNumOfDigits", bsession), upc), rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
				result = false;
			}
			else 	if (errorCode == 11){
				setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidData", bsession), upc), rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
				result = false;
			}
			else  {
				result = true;
			}
		}
		return result;
	}


	protected boolean UPC11Validation(String upc,  BformatAttr formatAttrObj,  CustomRepositoryItem itemData, Brule rule, HashMap<String, CustomFormatAttrValue> missingMap) throws ValidationStopException
	{		
		boolean result = false;
		if (upc == null || upc.trim().length() == 0) {
			return true; // nothing to validation
		} else {
			// Same flow as UPC12Validation, but the code is padded to 11 and has no check digit
			// test.
			String code = StringUtils.replace(upc.trim(), "-", "").trim();
			//Need to pad to left it with zeros to 11 characters
			code = StringUtils.PadToLeft(code, 11, '0');
			if (code == null || code.length() <= 0) {
				return result; // nothing to validation
			}
			int errorCode = UPC11Validator(code);
			if (errorCode == 9) {
				setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidCheckDigit", bsession), upc), rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
				result = false;
			}
			else if (errorCode == 12) {
				setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidPrefix", bsession), upc), rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
				result = false;
			}
			else	if (errorCode == 10) {
				setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.incorrectNumOfDigits", bsession), upc), rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
				result = false;
			}
			else 	if (errorCode == 11){
				setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidData", bsession), upc), rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
				result = false;
			}
			else  {
				result = true;
			}
		}
		return result;
	}

	/**
	 * -1 valid
	 * 10 incorrect length
	 * 11 invalid data
	 *@param code 
	 *
	 */
	public static int UPC11Validator(String code)
	{
        int result = -1;
        // Null or blank input returns -1, which callers treat as valid. Only digits and a length
        // of exactly 11 are checked, so 9 is never returned.
        if (code == null || code.trim().length()<=0){
        	return result;
        }
        if (StringUtils.isDigit(code)) {
            if ( code.length() == 11)
            {
                result = -1;          
            }
            else 	{   
    	    result = 10;
    	    }
        }	
        else    {   
		        result = 11;
		        }        
        return result;
	}

	
	protected boolean UPC8Validation(String upc,  BformatAttr formatAttrObj,  CustomRepositoryItem itemData, Brule rule, HashMap<String, CustomFormatAttrValue> missingMap) throws ValidationStopException
	{
		
		boolean result = false;
		if (upc == null || upc.trim().length() == 0) {
			return true; // nothing to validation
		} else {
			// Same flow as UPC12Validation, but the code is padded to 8 and has no check digit
			// test.
			String code = StringUtils.replace(upc.trim(), "-", "").trim();
			//Need to pad to left it with zeros to 8 characters
			code = StringUtils.PadToLeft(code, 8, '0');
			if (code == null || code.length() <= 0) {
				return result; // nothing to validation
			}
			int errorCode = UPC8Validator(code);
			if (errorCode == 9) {
				setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidCheckDigit", bsession), upc), rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
				result = false;
			}
			else if (errorCode == 12) {
				setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidPrefix", bsession), upc), rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
				result = false;
			}
			else	if (errorCode == 10) {
				setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.incorrectNumOfDigits", bsession), upc), rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
				result = false;
			}
			else 	if (errorCode == 11){
				setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidData", bsession), upc), rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
				result = false;
			}
			else  {
				result = true;
			}
		}
		return result;
	}


	/**
	 * -1 valid
	 * 10 incorrect length
	 * 11 invalid data
	 *@param code 
	 *
	 */
	public static int UPC8Validator(String code)
	{
        int result = -1;

        // Null or blank input returns -1, which callers treat as valid. Only digits and a length
        // of exactly 8 are checked, so 9 is never returned.
        if (code == null || code.trim().length()<=0){
        	return result;
        }
 
        
        if (StringUtils.isDigit(code)) {
            if ( code.length() == 8)
            {
                result = -1;          
            }
            else 	{   
    	    result = 10;
    	    }
        }	
        else    {   
		        result = 11;
		        }        
        return result;
	}

	
	/**
	 * -1 SUCCESS
	 * 10 incorrect length
	 * 11 invalid data
	 * 9 invalid check digit
	 *@param code 
	 *
	 */
	public static int UPC12Validator(String code)
	{
        int result = -1;

        // Null or blank input returns -1, which callers treat as valid.
        if (code == null || code.trim().length() <= 0) {
        	return result;
        }

        if (StringUtils.isDigit(code)) {
            if ( code.length() == 12) {
                // Each character becomes one digit keyed by its index as a string ("0" to "11"),
                // so the lookups below depend on the code being exactly 12 characters long.
                Hashtable<String,Integer> htCodes = new Hashtable<String,Integer>();
                int checkDigit = 0;
                char[] codes = code.toCharArray();
                for (int i = 0; i < codes.length;i++) {
                	htCodes.put(String.valueOf(i), new Integer(String.valueOf(codes[i])));
                }

        		// Weighted UPC-A check digit: digits at even positions (first, third, ...
        		// eleventh) are summed and tripled, the other five data digits are added, and the
        		// check digit brings the total up to a multiple of ten. For 036000291452, x =
        		// (0+6+0+2+1+5)*3 = 42, y = 3+0+0+9+4 = 16, the sum is 58, so the check digit is
        		// 10-8 = 2, which matches the last digit.
        		int x = htCodes.get("0").intValue() + htCodes.get("2").intValue() + htCodes.get("4").intValue()
        			   +htCodes.get("6").intValue() + htCodes.get("8").intValue() + htCodes.get("10").intValue();

        		x = x * 3;
        		
        		int y = htCodes.get("1").intValue() + htCodes.get("3").intValue() + htCodes.get("5").intValue()
        			   +htCodes.get("7").intValue() + htCodes.get("9").intValue();
        		                
        		int sumXY = x + y;
        		int remainder = sumXY % 10;
        		// A remainder of 0 must give check digit 0, not 10, so it is kept as is.
        		if (remainder > 0) {
        			checkDigit = 10 - remainder;
        		}
        		else {
        			checkDigit = remainder;
        		}
        		// the last digit is the provided check digit
        		if (htCodes.get("11").intValue() == checkDigit) {
        			result = -1;
        		}
        		else {
        			result = 9;
        		}
            }
            else 	{   
    	    result = 10;
    	    }
        }	
        else    {   
		        result = 11;
		        }        
        return result;
	}

	protected void updateValidationHistoryStatus(Session session, boolean fromSyncIn)
			throws CatalogException {
		try {
			//synchronize on the shared lock so that only one validator stores history at a time
			synchronized (historyLock) {
				// History is stored only once it has an id. The returned object replaces the
				// current one.
				if (validationHistoryVO != null && validationHistoryVO.getJobHistoryId() != null) {
					validationHistoryVO = historyFacade.storeJobHistory(validationHistoryVO, bsession);
				}
			}
		} catch (CatalogException ex) {
			Object[] vargs = new Object[0];
			throw new CatalogException("catalog.validator", "catalog.error.validation.updateValidationHistoryStatus", vargs, ex, bsession);
		}
    }
   
   /***************************************************************
    * This methods checks the status job abortion
    *
    **************************************************************/
   protected boolean checkAbortStatus(){
       logger.log(Level.FINE, "check abort status");

       boolean abort=false;
       try{  
           // The abort check uses the job id of the validation history. Without a history id, no
           // abort is ever reported.
           if (validationHistoryVO != null && validationHistoryVO.getJobHistoryId() != null)
           {
	           abort=jobsFacade.checkAbortStatus(validationHistoryVO.getBjob().getJobId());	
	           // The status is only marked as an abort attempt. Stopping the job is left to the
	           // caller, which acts on the returned flag.
	           if(abort){
	               status=EPIMConstants.VALIDATION_JOB_ABORT_ATTEMPT;                
	           }
           }   
           logger.log(Level.FINE, "check abort status="+abort);
       }catch(Exception e){
               
       }       
      // Any exception during the check leaves abort false, so the job carries on.
      return abort;
   } 

	/**
	 * This method updates the item table with the appropriate error indicator.
	 * Also, as part of this processing, we re-calculate the number of
	 * errors
	 *
	 * @param itemData     the data for the item currently being validated
	 * @param bulkErrorCount
	 * @param maxSeverityHash
	 * @param conn
	 * @param missingMap
	 * @exception CatalogException
	 */
	private void setItemErrorInd(CustomRepositoryItem itemData, long bulkErrorCount, LinkedHashMap<Long, Long> maxSeverityHash, java.sql.Connection conn, HashMap<String, CustomFormatAttrValue> missingMap) throws CatalogException {
			
		// This must run first because it fills missingMap and maxSeverityHash from the bulk rule
		// table, and the loop below reads maxSeverityHash. Its return value is not used here.
		handleBulkRuleErrors(itemData, conn, missingMap, maxSeverityHash); //puts errors into the missingMap
		
		int maxSeverity = 0;
		int itemSeverity = 0;
		// A null or 0 level on the item falls back to the class-wide default level.
		int itemValidationLevel = (itemData.getValidationLevelInd() != null && itemData.getValidationLevelInd().intValue() != 0 ? itemData.getValidationLevelInd().intValue() : defValidationLevelInd);
		boolean foundLevel = false;

		// maxSeverity is a running maximum in the insertion order of the LinkedHashMap, so each
		// level's indicator gets the highest severity of that level and every level seen before
		// it. For {1:2, 2:1, 3:4}, ind1=2, ind2=2 and ind3=4, and an item at level 2 gets
		// itemSeverity 2.
		Iterator<Long> iter = maxSeverityHash.keySet().iterator();
		Long level = null;
		Long severity = null;
		
		while (iter.hasNext()) {
			level = (Long)iter.next();
			severity = (Long)maxSeverityHash.get(level);
			maxSeverity = (maxSeverity > severity.intValue() ? maxSeverity : severity.intValue());
			
			if (itemValidationLevel == level.intValue()) {
				itemSeverity = maxSeverity;
				foundLevel = true;
			}
			
			int severityToSet = maxSeverity;
			
			switch (level.intValue()) {
			case 1:
				itemData.setHasErrorInd1(new Long(severityToSet));
				break;
			case 2:
				itemData.setHasErrorInd2(new Long(severityToSet));
				break;
			case 3:
				itemData.setHasErrorInd3(new Long(severityToSet));
				break;
			case 4:
				itemData.setHasErrorInd4(new Long(severityToSet));
				break;
			case 5:
				itemData.setHasErrorInd5(new Long(severityToSet));
				break;
			// Levels outside 1 to 5 still raise maxSeverity for later levels but set no indicator
			// of their own.
			default:
				break;
			}
		}
		
		// Only attrErrors is added to the error count, even when the condition is met through
		// bulkErrorCount alone. The item id serves as both key and value, so an item is counted
		// once however often it fails.
		if ((bulkErrorCount + attrErrors) > 0) {
			errors += attrErrors;
			invalidItems.put(itemData.getItemId(), itemData.getItemId());
		}
		
		// If the item's level has no entry in the map, the item severity is taken from the level 1
		// indicator, which may hold a value set before this call.
		if (!foundLevel) {
			if (itemData.getHasErrorInd1() != null) {
				itemSeverity = itemData.getHasErrorInd1().intValue();
			}
		}
		
		itemData.setHasErrorInd(new Long(itemSeverity));
		
		Long validationLevelPostAction = itemData.getMasterDetailObject().getMasterRepository().getValidationLevelPostAction();
		
		// Auto-elevation runs only when the master repository's post action is 1 or more.
		if (validationLevelPostAction != null && validationLevelPostAction.intValue() >= 1 ) {
			 validationLevelAutoElevateAfterValidate(itemData);
		 }
		
	}

	/**
	 * This method updates the item master table with the appropriate status
	 * modification fields etc.
	 *
	 * @param itemData     the data for the item currently being validated
	 * @param updateErrorIndOnly   whether to update the error indicators only, and leave the status fields unchanged.
	 * @param session      Current request session
	 * @exception CatalogException
	 */
	private void updateItemStatus(CustomRepositoryItem itemData, boolean updateErrorIndOnly, Session session) throws CatalogException {
		
		// Pending items are left untouched: no status update and no snapshot row.
		if (itemData.isPendingItem()) {
			return;
		}
				
		if (this.isStatusFlagUpdatable) {

			try {
				// Exactly one write path is taken: error indicators only, a direct status update,
				// or a row in the temporary status table when its name is set.
				if (updateErrorIndOnly) {
					repDataFacade.updateItemErrorInd(itemData, bsession);
				}
				else if (statusTmpTableName == null) {
					repItemFacade.updateItemStatus(itemData, profile, baseCatalog, bsession);
				}
				else {
					this.insertStatusToTmpTable(itemData);
				}
				String errorMsg = "";
				// This map is newly created and empty, so only values in the item's own map
				// contribute errors here.
				HashMap<String, CustomFormatAttrValue> missingMap = new HashMap<String, CustomFormatAttrValue>();
				boolean hasError = false;
				JSONArray attrErrorJSONArray = null;
				JSONArray itemErrorJSONArray = new JSONArray();
				String itemDataKey = "";
				CustomFormatAttrValue cfa = null;
				Long formatAttrId = -1l;

				//collect the attribute errors of every format attribute into one JSON array
				for (Iterator iter = masterDetailObject.getFormatAttrMap().getKeyList().iterator(); iter.hasNext();) {
					formatAttrId = (Long)iter.next();
					// The "F_" plus format attribute id key must match the key format used for the
					// item map, as in getCfav.
					itemDataKey = "F_" + formatAttrId.toString();
					cfa = null;
					//find the error message for the catalogItem, if it exists
					if (itemData.getItemMap().containsKey(itemDataKey)) {
						cfa = (CustomFormatAttrValue)itemData.getItemMap().get(itemDataKey);
					}
					if (cfa == null && missingMap != null && missingMap.containsKey(itemDataKey)) {
						cfa = (CustomFormatAttrValue)missingMap.get(itemDataKey);
					}
					if (cfa != null && cfa.getErrorList() != null && cfa.getErrorList().size() > 0) {
						attrErrorJSONArray = cfa.getAttributeErrorJSONArray();
						if (attrErrorJSONArray != null) {
							hasError = true;
							itemErrorJSONArray.put(attrErrorJSONArray);
						}
					}
				}
								
				if (hasError) {
					errorMsg = itemErrorJSONArray.toString();
					logger.log(Level.FINE, "item jsonarray error string: " + errorMsg);
				}
				
				// A snapshot row is written even when there are no errors, in which case its
				// message is the empty string.
				if (snapshotValidationSt != null) {
					repItemFacade.performSnapshotValidationExecute(itemData.getItemId(), errorMsg, snapshotValidationSt);
				}
				else {
					repItemFacade.performSnapshotValidationAdd(itemData.getItemId(), itemData.getRepositoryId(), errorMsg);					
				}

			} catch (CatalogException e) {
				Object[] vargs = new Object[1];
				vargs[0] = itemData.getItemId();
				throw new CatalogException("catalog.validator", "catalog.error.validate.updateItemStatus", vargs, e, bsession);
			} catch (Exception ex) {
				Object[] vargs = new Object[1];
				vargs[0] = itemData.getItemId();
				throw new CatalogException("catalog.validator", "catalog.error.validate.updateItemStatus", vargs, ex, bsession);
			}
		}
	}


	@Override
	public boolean isStatusFlagUpdatable() {
		return isStatusFlagUpdatable;
	}

	@Override
	public void setStatusFlagUpdatable(boolean isStatusFlagUpdatable) {
		this.isStatusFlagUpdatable = isStatusFlagUpdatable;
	}

	/**
	 * 
	 * @param itemData
	 * @param fmtAttrId
	 * @return
	 * @throws Exception
	 */
	private static CustomFormatAttrValue getCfav(CustomRepositoryItem itemData, int fmtAttrId) throws Exception {
		CustomFormatAttrValue cfav = null;

		if (itemData != null && itemData.getItemMap() != null) {
			cfav = (CustomFormatAttrValue)itemData.getItemMap().get("F_" + fmtAttrId);
		}

		return cfav;
	}

	/**
	 * return the maximum severity from all Bulk rule errors
	 * also has the side effect that it updates the passed in missingMap
	 *
	 * @param itemData
	 * @param maxSeverityHash 
	 */
	private int handleBulkRuleErrors(CustomRepositoryItem itemData, java.sql.Connection conn, HashMap<String, CustomFormatAttrValue> missingMap, LinkedHashMap<Long, Long> maxSeverityHash) {
		PreparedStatement st = null;
		ResultSet rs = null;
		int maxSeverity = 0;
		
		if (applyBulkRules) {
			try {
				Long itemId = itemData.getItemId();
	
				// given a pool table name and item_id, bring back the rule that generated the error and which Format Attribute is related to the error
				String sql = "SELECT RULE_NAME, FMT_ATTR_ID, RULE_LEVEL, RULE_SEVERITY, ERROR_TEXT from " + bulkRuleTableName + " WHERE ITEM_ID = ?";
				st = conn.prepareStatement(sql);
	            st.setLong(1, itemId);            
	            
	            rs = st.executeQuery();
	            
	            String ruleName = null;
	            int fmtAttrId = 0;
	            int level = 0;
	            int severity = 0;
	            String errorText = null;
	            String fmtAttrName = null;
	            String ruleMessage = "";
	            String ruleMsg = null;
	            
	            while(rs.next()) {
	            	fmtAttrId = rs.getInt("FMT_ATTR_ID");
	            	
	            	// wasNull reflects the FMT_ATTR_ID just read, so rows with no format attribute
	            	// are skipped entirely.
	            	if (!rs.wasNull()) {
		            	ruleName = rs.getString("RULE_NAME");
	            		level = rs.getInt("RULE_LEVEL");
	            		severity = rs.getInt("RULE_SEVERITY");
	            		errorText = rs.getString("ERROR_TEXT");
	            		fmtAttrName = fmtAttrManager.getFormatAttrName(new Long(fmtAttrId));
	            		ruleMessage = "";
	            		
	            		// Level 0 uses the plain rule-failed message. Other levels put the level
	            		// text in front of the rule name. The stored ERROR_TEXT is appended in
	            		// both cases.
	            		if (level == 0) {
	            			ruleMessage = MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.rule.failed", bsession), ruleName) + errorText;
	            		}
	            		else {
	            			ruleMsg = env.getMessage("catalog.validation.error.rule.failed.level", "Failed Level {0} rule \"{1}\" :");
	            			ruleMessage = MessageHelper.formatMessage(ruleMsg, EPIMConstants.getValidationRuleLevelStr(level, bsession), ruleName) + errorText;
	            		}
		            	
		            	setError(fmtAttrName, getCfav(itemData, fmtAttrId), ruleMessage, new Long(level), severity, new Long(fmtAttrId), missingMap, itemData.getValidationLevelInd());
	            		
	            		// This is the maximum over all rows so far, so setMaxSeverity receives
	            		// that running value rather than the severity of this row.
	            		maxSeverity = (severity > maxSeverity ? severity : maxSeverity);
	            		
	            		setMaxSeverity(maxSeverityHash, (long) level, maxSeverity, 1);
	            		
	            	}
	            }
	         }
	         catch(Exception e){
	        	 //do nothing
	         } finally{
	            // Each close has its own try so that a failure closing the result set still closes
	            // the statement.
	            try {  if(rs!=null) rs.close(); } catch(Exception e) { }
	            try {  if(st!=null) st.close(); } catch(Exception e) { }
	         }
		}
	
        return maxSeverity;
	}
	
}
