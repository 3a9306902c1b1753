package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.ValidationJobSetting;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomValidationOptions;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.StringUtils;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import org.hibernate.Session;
import org.json.JSONObject;

public abstract class CatalogValidator implements BaseCatalogValidator {
	protected Long jobId;
	protected String encoding = "UTF-8";

	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogger logger  = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");

	protected PrintWriter logFileWriter;
	protected HashMap<Long, PrintWriter> correctionFileWriterMap = new HashMap<Long, PrintWriter>(); 
	protected long buildCorrectionFileTypeCode = 0; //0 - none; 1 - one correction file per attr; 2 - one correction file per repository
	protected long defReportValidationLevel = 1;
	/**
	 * 0 means each item's own level is used when filtering correction output.
	 */
	protected long reportValidationLevel = defReportValidationLevel;
	protected HashMap<String, String> reportValidationLevelIdToLebelMap = new HashMap<String, String>();
	protected HashMap<Long, PrintWriter> repoCorrectionJsonInfoFileWriterMap = new HashMap<Long, PrintWriter>(); 
	protected HashMap<Long, HashMap<String, String>>  repoErrorAttrNamesMap = new HashMap<Long, HashMap<String, String>>();
	
	protected static final String CRLF = System.getProperty("line.separator");
	protected long attrErrors = 0;
	protected StringBuffer errorMessages = new StringBuffer();
	
	protected BjobHistory validationHistoryVO;
	protected Bsession bsession;
	
	protected MasterDetailObject masterDetailObject;
	protected boolean doLogFileWrite = true; // enables writing the item's validation errors to the log
	protected static final int defValidationLevelInd = getDefValidationLevelInd();
	/**
	 * Read from configuration with a default of true. It gates only writeLog calls, not the CSV
	 * log or the correction files.
	 */
	protected boolean writeToLog = Boolean.parseBoolean(env.getConfig("validation.write.to.log", "true"));
	
	/**
	 * Writes the item's validation messages to the log and the CSV log, logs normalization counts,
	 * and optionally updates status. It then appends reported errors to the correction files
	 * chosen by buildCorrectionFileTypeCode.
	 */
	private void handleItemError(CustomRepositoryItem itemData, long errCount,
			long changeCount, long dynChangeCount, boolean updateItemStatus, Session session, HashMap<String, CustomFormatAttrValue> missingMap) throws CatalogException {
		// write validation error to log file
		if ((doLogFileWrite) && (errorMessages.length() > 2)) {
			// Removes the first two characters of the shared buffer. The length check above skips
			// buffers holding nothing beyond those two.
			errorMessages.delete(0, 2);
			
			if (attrErrors > 0) {
				// item has critical errors
				if(writeToLog)
					writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.critical", bsession), getItemIdentifier(itemData)) + CRLF + errorMessages.toString());
			}
			else {
				// warning errors only
				if(writeToLog)
					writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.warning", bsession), getItemIdentifier(itemData)) + CRLF + errorMessages.toString());
			}
			
			// This local shadows the jobId field; the id comes from the history record.
			Long jobId = validationHistoryVO.getBjob().getJobId();
			CustomValidationOptions jobOptions = ValidationJobSetting.getInstance().getOptions(jobId);
			// Each CSV row is the item id, then the primary key values in key order, then the
			// quoted message.
			if((jobOptions != null) && (jobOptions.getOutputFileFormat() == 1)){//csv format
				PrintWriter csvLogFileWriter = ValidationJobSetting.getInstance().getCsvLogFileWriter(jobId);
				String thisLine = itemData.getItemId().toString();
				
				if(masterDetailObject.getPrimaryKeyList() != null && masterDetailObject.getPrimaryKeyList().length > 0){
					int numPriKeys = masterDetailObject.getPrimaryKeyList().length;
					for(int j = 0; j < numPriKeys; j++){
						// Primary keys are addressed 1-based, hence j+1.
						BformatAttr fa = masterDetailObject.getPrimaryKey(j+1);
						String fName = "F_" + fa.getFormatAttrId().longValue();
						CustomFormatAttrValue cfav = (CustomFormatAttrValue)itemData.getItemMap().get(fName);
		        		String cfavValue = "";
		        		if (cfav != null){
		        			cfavValue = cfav.getValue();
		        		}
						thisLine += "," + cfavValue;
					}/*end of for numPriKeys*/
				}
								
				try{
					// Removes one more leading character from errorMessages itself, after the log
					// text was already built. If this throws, the line is written without the
					// message column.
					String msg = escapeErrorMessages(errorMessages);
					thisLine += ",\"" + msg + "\"";
				}catch(Exception ex){
				}
				
				csvLogFileWriter.println(thisLine);
				csvLogFileWriter.flush();
			}/*end of if print csv logging file*/
		}
		
		if (changeCount > 0) {
			// item had normalized values
			if (itemData.getIsEditable()) {
				if(writeToLog)
					writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.info", bsession), getItemIdentifier(itemData)) + CRLF + "\t" + MessageHelper.formatMessage(env.getMessageByLocale("catalog.normalization.log", bsession), String.valueOf(changeCount)));
			}
			else {
				if(writeToLog)
					writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.info", bsession), getItemIdentifier(itemData)) + CRLF + "\t" + MessageHelper.formatMessage(env.getMessageByLocale("catalog.normalization.not.editable", bsession), String.valueOf(changeCount)));
			}
		}
		
		if (dynChangeCount > 0) {
			// item had dynamic validation normalized values
			if (itemData.getIsEditable()) {
				if(writeToLog)
					writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.info", bsession), getItemIdentifier(itemData)) + CRLF + "\t" + MessageHelper.formatMessage(env.getMessageByLocale("catalog.normalization.log", bsession), String.valueOf(dynChangeCount)));
			}
			else {
				if(writeToLog)
					writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.info", bsession), getItemIdentifier(itemData)) + CRLF + "\t" + MessageHelper.formatMessage(env.getMessageByLocale("catalog.normalization.not.editable", bsession), String.valueOf(dynChangeCount)));
			}
		}
		
		resetAssociationGroupErrrors(itemData);
		
		// update total error count in database
		if (updateItemStatus) {
			updateItemStatus(itemData, false, session);
		}
		
		//write error to correction file
		if((buildCorrectionFileTypeCode > 0) && (logFileWriter != null)){
			if(buildCorrectionFileTypeCode == 1){
				try{
					long curOutputLevel = reportValidationLevel;
					// Level 0 means using the item's own validation level, or
					// defReportValidationLevel when the item has none.
					if (curOutputLevel == 0){//0 - "The current one on the item" 
						if(itemData.getValidationLevelInd() != null){
							curOutputLevel = itemData.getValidationLevelInd();
						} else{
							curOutputLevel = defReportValidationLevel;
						}
					}
					
					String identfier = getItemIdentifierValuesCSV(itemData);
					for (Iterator<Long> iter = masterDetailObject.getFormatAttrMap().getKeyList()
			                .iterator(); iter.hasNext();) {
						Long formatAttrId = iter.next();
						BformatAttr formatAttrObj = (BformatAttr) masterDetailObject.getFormatAttrMap().get(formatAttrId);
						String attrName = formatAttrObj.getName();
						String itemDataKey = "F_" + formatAttrId.toString();
						CustomFormatAttrValue cfa = null;
						if(itemData.getItemMap().containsKey(itemDataKey)){
							cfa = (CustomFormatAttrValue)itemData.getItemMap().get(itemDataKey);
						}
						// The missing-values map is consulted only when the item map has no value
						// for the attribute.
						if((cfa == null) && ((missingMap != null) && missingMap.containsKey(itemDataKey))){
							cfa = (CustomFormatAttrValue)missingMap.get(itemDataKey);
						}
						if(cfa != null){
							
							//every error whose level is at or above curOutputLevel goes into the correction file
							boolean attrHasError = false;
							String errorMsg = "";
							String val = "";
							if((cfa != null) && (cfa.getErrorList() != null) && (cfa.getErrorList().size() > 0)){
								val = cfa.getValue();
								Long ruleLevel = null;
								String ruleLabel = "";
								for(int i = 0; i < cfa.getErrorList().size(); i++){
                                      // A missing or null rule level, or one at an index past the
                                      // end of the level list, is treated as level 5. It then
                                      // passes the filter below for any output level up to 5.
                                      try{
                                    	  ruleLevel = (Long)cfa.getErrorRuleLevelList().get(i);
                                    	  if(ruleLevel == null){
                                    		  ruleLevel = new Long(5);  
                                    	  }
                                      } catch(Exception ex){
                                    	  ruleLevel = new Long(5);
                                      }
                                    // For example, with curOutputLevel 3 and errors at levels 2
                                    // and 4, only the level 4 message is reported.
                                    if(ruleLevel >= curOutputLevel){
                                    	attrHasError = true;
                                    	ruleLabel = (String)reportValidationLevelIdToLebelMap.get(ruleLevel.toString());
                                    	if(ruleLabel == null || ruleLabel.equals("")){
                                    		ruleLabel = "Level_" + ruleLevel.toString();
                                    	}
	                                	// Messages are joined with "; ", and a trailing separator
	                                	// is left after the last one.
	                                	errorMsg += ruleLabel + " - " + (String)cfa.getErrorList().get(i) + "; ";
                                    } /*end of if display*/
								} /*end of for loop*/
							} /*end of if error*/
						  	if(attrHasError){
						  		//reuse the attribute's correction file writer or create it
						  		PrintWriter correctWriter = null;
						  	  try{
							  	// One writer per attribute is kept for the whole run. A null
							  	// writer is stored too, so that attribute is skipped for every
							  	// later item.
							  	if(correctionFileWriterMap.containsKey(formatAttrId)){
							  		correctWriter = (PrintWriter)correctionFileWriterMap.get(formatAttrId);
							  	} else{
							  		// The header is written only when the writer is first created
							  		// for this attribute.
							  		String headerRow = getItemIdentifierHeaderCSV(itemData) + "," + CatalogExportEngine.format(attrName) + ",Error Message";
							  		correctWriter = ValidationJobSetting.getInstance().getCorrectionWriter(validationHistoryVO.getBjob().getJobId(), formatAttrId, attrName, getOutputPath(), encoding, headerRow);
							  		correctionFileWriterMap.put(formatAttrId, correctWriter);
							  	}
							  	if(correctWriter != null){
							  		correctWriter.println(identfier + "," +  CatalogExportEngine.format(val) + "," + CatalogExportEngine.format(errorMsg));
							  	}
							  } catch(Exception ex){
							  	logger.severe("error writing to correction file", ex);
							  }
						  	}/*end of if has error*/
						}/*end of if cfa != null*/
					}/*end of for each attributes*/
				} catch(Exception ex){
					logger.severe("error processing corrections", ex);
				}
			} //if(buildCorrectionFileTypeCode == 1) ends
			else if(buildCorrectionFileTypeCode == 2){
				Long repoId = (masterDetailObject.getMasterRepository()).getRepositoryId();
				// The per-repository map of attribute names is fetched once and then reused for
				// every later item of that repository.
				HashMap<String, String> errorAttrNamesMap = (HashMap<String, String>)repoErrorAttrNamesMap.get(repoId);
				if(errorAttrNamesMap == null){
					errorAttrNamesMap = ValidationJobSetting.getInstance().getRepoErrorAttrNamesMap(validationHistoryVO.getBjob().getJobId(), repoId);
					repoErrorAttrNamesMap.put(repoId, errorAttrNamesMap);
				}
				
				try{
					String identfier = getItemIdentifierValuesCSV(itemData);
					long curOutputLevel = reportValidationLevel;//default is 1
					if (curOutputLevel == 0){//0 - "The current one on the item" 
						if(itemData.getValidationLevelInd() != null){
							curOutputLevel = itemData.getValidationLevelInd();
						} else{
							curOutputLevel = defReportValidationLevel;
						}
					}
					
					boolean attrHasError = false;
					boolean hasOutputErrorFlag = false;
		  			JSONObject itemAttrJsonObj = new JSONObject();
		  			StringBuffer itemErrorMsgBuf = new StringBuffer();
		  			StringBuffer errorMsgBuf = new StringBuffer();
					for (Iterator<Long> iter = masterDetailObject.getFormatAttrMap().getKeyList()
			                .iterator(); iter.hasNext();) {
						Long formatAttrId = iter.next();
						BformatAttr formatAttrObj = (BformatAttr) masterDetailObject.getFormatAttrMap().get(formatAttrId);
						String attrName = formatAttrObj.getName();
						String itemDataKey = "F_" + formatAttrId.toString();
						CustomFormatAttrValue cfa = null;
						if(itemData.getItemMap().containsKey(itemDataKey)){
							cfa = (CustomFormatAttrValue)itemData.getItemMap().get(itemDataKey);
						}
						if((cfa == null) && ((missingMap != null) && missingMap.containsKey(itemDataKey))){
							cfa = (CustomFormatAttrValue)missingMap.get(itemDataKey);
						}
						if(cfa != null){
							// A fresh buffer per attribute keeps messages from one attribute out
							// of the next.
							errorMsgBuf = new StringBuffer();
							
							//every error whose level is at or above curOutputLevel goes into the correction file
							attrHasError = false;
							String val = "";
							if((cfa.getErrorList() != null) && (cfa.getErrorList().size() > 0)){
								val = cfa.getValue();
								Long ruleLevel = null;
								String ruleLabel = "";
								for(int i = 0; i < cfa.getErrorList().size(); i++){
                                      try{
                                    	  ruleLevel = (Long)cfa.getErrorRuleLevelList().get(i);
                                    	  if(ruleLevel == null){
                                    		  ruleLevel = new Long(5);  
                                    	  }
                                      } catch(Exception ex){
                                    	  ruleLevel = new Long(5);
                                      }
                                      
                                    if(ruleLevel >= curOutputLevel){
                                    	attrHasError = true;
                                    	hasOutputErrorFlag = true;
                                    	ruleLabel = (String)reportValidationLevelIdToLebelMap.get(ruleLevel.toString());
                                    	if(ruleLabel == null || ruleLabel.equals("")){
                                    		ruleLabel = "Level_" + ruleLevel.toString();
                                    	}
                                    	errorMsgBuf.append(ruleLabel);
                                    	errorMsgBuf.append(" - ");
                                    	errorMsgBuf.append((String)cfa.getErrorList().get(i));
                                    	errorMsgBuf.append(CRLF);
                                    } /*end of if display*/
								} /*end of for loop*/
							} /*end of if cfa has error*/
						  	if(attrHasError){
						  		// Marks this attribute as having reported errors in this
						  		// repository.
						  		errorAttrNamesMap.put(attrName, "1");
						  		itemAttrJsonObj.put(attrName, val);
						  		itemErrorMsgBuf.append(attrName);
						  		itemErrorMsgBuf.append(CRLF);
						  		itemErrorMsgBuf.append(errorMsgBuf.toString());
						  		itemErrorMsgBuf.append(CRLF);
						  		errorMsgBuf = null;
						  	}/*end of if cfa has level error >= curOutputLevel*/
						}/*end of if cfa != null*/
					}/*end of for each attributes*/
					
				  	// At most one row per item, and only when some attribute had an error at or
				  	// above the output level.
				  	if(hasOutputErrorFlag){//only write to csv to an item that has at least one cfa that has level >= curOutputLevel
				  		//reuse the repository's correction file writer or create it
				  		PrintWriter correctWriter = null;
				  		
				  	  try{
					  	// A null writer is not stored here, so creating it is retried on the next
					  	// item that has errors.
					  	correctWriter = (PrintWriter)repoCorrectionJsonInfoFileWriterMap.get(repoId);
					  	if(correctWriter == null){
					  		String headerRow = getItemIdentifierHeaderCSV(itemData) + "," + CatalogExportEngine.format("Attr Val Json Str") + ",Error Message";
					  		correctWriter = ValidationJobSetting.getInstance().getSingleCorrectionFileWriter(validationHistoryVO.getBjob().getJobId(), repoId, getOutputPath(), encoding, headerRow);
					  		repoCorrectionJsonInfoFileWriterMap.put(repoId, correctWriter);
					  	}
					  	
					  	if(correctWriter != null){
					  		// Row layout: identifier, a JSON object of attribute name to value,
					  		// then a block of each attribute name followed by its messages.
					  		correctWriter.println(identfier + "," +  CatalogExportEngine.format(itemAttrJsonObj.toString()) + "," + CatalogExportEngine.format(itemErrorMsgBuf.toString()));
					  	}
					  } catch(Exception ex){
						  ex.printStackTrace();
						  logger.severe("error writing to correction file", ex);
					  }
				  } /*end if hasOutputErrorFlag ends*/
				} catch(Exception ex){
					ex.printStackTrace();
					logger.severe("error processing corrections", ex);
				}		
			} // else if(buildCorrectionFileTypeCode == 2) block ends	
		} //if((buildCorrectionFileTypeCode > 0) && (logFileWriter != null)) ends
	}
	
	/*
	Drops the leading character and replaces double quotes with single quotes.
	*/
	private static String escapeErrorMessages(StringBuffer errorMessages) throws Exception{
		String msg = "";
		errorMessages.delete(0, 1);
		msg = errorMessages.toString();
		msg = StringUtils.replace(msg, "\"", "'");
		
		return msg;
	}
	
	private static void validationLevelAutoElevateAfterValidate(CustomRepositoryItem itemData) {
		Long validationLevelPostAction = itemData.getMasterDetailObject().getMasterRepository().getValidationLevelPostAction();//repository setting
		// Null or non-positive post action disables level adjustment entirely.
		if((validationLevelPostAction == null) || (validationLevelPostAction <= 0)){
			return;
		}
		
		Vector<Integer> validationRuleLevels = EPIMConstants.getValidationRuleLevels();
		if((validationRuleLevels == null) || (validationRuleLevels.size() <= 0)){
			logger.severe("EPIMConstants.getValidationRuleLevels is empty!");
			return;
		}
		    
		// The list is read as highest level at index 0 and lowest at the end.
		int lastIdx = validationRuleLevels.size() - 1;
		int lowestLevel = validationRuleLevels.get(lastIdx);
		int highestLevel = validationRuleLevels.get(0);
		                    
		Long curValidationLevelInd = itemData.getValidationLevelInd();
		// Null or 0 is treated as the lowest level for the shortcut below. The stored value is
		// checked again at the end.
		if(curValidationLevelInd == null || curValidationLevelInd == 0){
			curValidationLevelInd = new Long(lowestLevel);
		}
		                    
		// An item already at the highest level returns here without checking any error indicators,
		// so it is never lowered.
		if(curValidationLevelInd == highestLevel){
			return;
		}
		                    
		int curLevel = lowestLevel;
		long failedHighLevel = lowestLevel;
		boolean failedAllLevelsFlag = true;
		Long errorInd = null;
		// Walks from the lowest level upward and stops at the first failing level. For example,
		// with levels [3,2,1] and errors only at level 2, level 1 passes and level 2 fails, so
		// failedHighLevel ends as 1.
		for(int idx = lastIdx; idx >= 0; idx--){//from lowest to highest level
			curLevel = validationRuleLevels.get(idx);
			switch(curLevel){
		        case 1:{
		        	errorInd = itemData.getHasErrorInd1();
		        	break;
		        }
		        case 2:{
		        	errorInd = itemData.getHasErrorInd2();
		        	break;
		        }
		        case 3:{
		        	errorInd = itemData.getHasErrorInd3();
		        	break;
		        }
		        case 4:{
		        	errorInd = itemData.getHasErrorInd4();
		        	break;
		        }
		        case 5:{
		        	errorInd = itemData.getHasErrorInd5();
		        	break;
		        }
			}
			
			if(noError(errorInd, itemData)){//it is still passed
				failedHighLevel = curLevel;
				failedAllLevelsFlag = false;
			} else{
				break;
			}
        }
		                        
		if(itemData.getValidationLevelInd() == null || itemData.getValidationLevelInd() == 0){
			// If the very first (lowest) level already failed, failedHighLevel is still the lowest
			// level, so the configured default is used instead.
			if(failedAllLevelsFlag){
				itemData.setValidationLevelInd(new Long(defValidationLevelInd));//failed every level
			} else{
				itemData.setValidationLevelInd(new Long(failedHighLevel));//last level passed before the first failing one
			}
		} else{
			// When a level is already set, it is only ever lowered to the highest passing level,
			// never raised. An item with errors at its own level therefore drops.
			if(itemData.getValidationLevelInd() > failedHighLevel){
				itemData.setValidationLevelInd(new Long(failedHighLevel));
			}
		}
	}  
	
	private static boolean noError(Long errorInd, CustomRepositoryItem itemData) {
		boolean retValue = true;
		if((errorInd != null) && (errorInd > 0)){//means some error at this level
			retValue = false;
			Long validationLevelPostAction = itemData.getMasterDetailObject().getMasterRepository().getValidationLevelPostAction();
			// With post action 2, an indicator of exactly 1 still counts as passing. Any other
			// positive value is an error. Null or 0 always passes.
			if((validationLevelPostAction != null) && (validationLevelPostAction == 2) && (errorInd == 1)){//with post action 2, an indicator of 1 does not count as an error
				retValue = true;
			}
		}
		
		return retValue;
	}
}
