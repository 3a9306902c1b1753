package com.mitevan.epim.shared.catalog;
import com.csvreader.CsvReader;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.BpublicationDetail;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.publish.AMQPPublishRPCClientCallout;
import com.mitevan.epim.shared.publish.CustomPublishAction;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.CustomCalloutQueueConfig;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.StringUtils;
import com.google.gson.Gson;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PubUtil {
	
	private static PubFacade pubf_= PubFacade.getInstance();
	private static JobsFacade jobsFacade = JobsFacade.getInstance();
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
	// Suffix appended to the primary key column names in the CSV file
	public static String PK_SUFIX = "_Value";	
	private static final Object historyLock = new Object();
	
	
	/**
	 * Synchronized so that lines written from concurrent threads reach the shared output one whole
	 * line at a time.
	 */
	private synchronized void outputDataLineToFile(ArrayList<String> outputList, BpubContext pubContext, PubOutput pubOutput) throws Exception {
		if (pubContext.getTypeCode().intValue() == 4 ) {
			outputDataLineToXls(outputList, pubOutput);
		} else if (pubContext.getTypeCode().intValue() == 5 ) {
			outputDataLineToXlsx(outputList, pubOutput);
		} else {
			outputDataLineToCsv(outputList, pubOutput);
		}
	}
	
	
	public void outputDataLineToFileAndTable(ArrayList<String> outputList, PubSpecObj pubSpecObj, BpubContext pubContext, PubOutput pubOutput, long recNum, PrintWriter logFileWriter) throws Exception {
		// For a non-job publish the lines are collected in the XML buffer instead of a file or
		// table.
		if (pubSpecObj.isJob() == false) {
			//not a job: the line is only added to the output string
			outputDataLineToString(pubOutput.getOutputColumnHeaderList(), outputList, pubOutput.getOutputBuf());
		} else {		
			if (pubContext.getCustomCalloutClass() == null) {
				if (pubSpecObj.isOutputToTable()) {
					outputDataLineToTable(outputList, pubOutput.getTableName(), recNum, logFileWriter);
				}
				if (pubSpecObj.isOutputToFile()) {
					outputDataLineToFile(outputList, pubContext, pubOutput);
				}
			} else {
				//Output to DB table only if there is a custome callout
				outputDataLineToTable(outputList, pubOutput.getTableName(), recNum, logFileWriter);
			}		
		}
	}
	
	/**
	 * Writes one <item> element with one <column> per header. It stops at the shorter of the two
	 * lists: three headers and two values give two columns. A null value becomes an empty column.
	 */
	public void outputDataLineToString(List<String> headerList, List<String> dataList, StringBuffer outputBuf) throws Exception {
    	
    	outputBuf.append("<item>");
    	for (int i = 0; i < headerList.size() && i < dataList.size(); i++) {
    		String data = dataList.get(i);
    		if (data == null) {
    			data = "";
    		} 
    		data = StringUtils.forXML(data);
    		outputBuf.append("<column name=\"" + StringUtils.forXML(headerList.get(i)) + "\">" + data + "</column>");
		}
		outputBuf.append("</item>");
	}
	
	private void outputDataLineToTable(List<String> outputList, String publishTableName, long recNum, PrintWriter logFileWriter) throws Exception {
		
		String valuesSql = "?";
		String sql = null;
		PreparedStatement st = null;
		int colNum = 1;
		
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			
			Connection conn = customConnection.getConnection();
			
			for(Iterator<String> iter = outputList.iterator(); iter.hasNext();) {
				String s = iter.next();
				if (valuesSql == null) {
					valuesSql = "?";
				} else {
					valuesSql += ", ?";
				}
			}
			// Placeholder count is one more than outputList.size(): the first "?" holds recNum and
			// each output value adds ", ?". For three values the SQL ends "VALUES (?, ?, ?, ?)",
			// so the table must have exactly that many columns in that order.
			sql = "INSERT INTO [" + this.getValidColumnName(publishTableName) + "] VALUES (" + valuesSql + ")";
			
			st = conn.prepareStatement(sql);
			// recNum always binds to the first column, and the output values follow from column 2
			// in list order.
			st.setLong(colNum, recNum);
			colNum ++;
			
			for (Iterator iter = outputList.iterator(); iter.hasNext();) {
				String value = (String)iter.next();
		
				if (value == null) {
					st.setNull(colNum, Types.VARCHAR);
				} else {
					st.setString(colNum, value);
				}
				colNum ++;
			}
			
			st.execute();
			conn.commit();
		} catch (Exception ex) {
			writeLog(logFileWriter, "Error insert to table: " +sql);
			logger.severe("Error insert to table: " +sql);
			throw ex;
		} finally {
			
			if (st != null) {
				st.close();
			}
			// Errors while releasing the connection are swallowed so that an insert failure
			// rethrown above is the one the caller sees.
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception ex) {} 
		}
	}
	
	
	/**
	 * Joins the non-blank keys 1 to 5 in key order with commas and skips blank or missing ones.
	 * For key1 "A", key2 blank and key3 "C" the result is "A,C". If all five are blank it returns
	 * null.
	 */
	private String getPrimaryStr(HashMap<Long, String> priKeysMap) {
		String retStr = null;
		String key1 = priKeysMap.get(new Long(1));
		String key2 = priKeysMap.get(new Long(2));
		String key3 = priKeysMap.get(new Long(3));
		String key4 = priKeysMap.get(new Long(4));
		String key5 = priKeysMap.get(new Long(5));
		
		if (key5 != null && key5.trim().length() != 0) {
			retStr = key5;
		}
		if (key4 != null && key4.trim().length() != 0) {
			if (retStr == null) {
				retStr = key4;
			} else {
				retStr = key4 + "," + retStr;
			}
		}
		
		if (key3 != null && key3.trim().length() != 0) {
			if (retStr == null) {
				retStr = key3;
			} else {
				retStr = key3 + "," + retStr;
			}
		}
		
		if (key2 != null && key2.trim().length() != 0) {
			if (retStr == null) {
				retStr = key2;
			} else {
				retStr = key2 + "," + retStr;
			}
		}
		
		if (key1 != null && key1.trim().length() != 0) {
			if (retStr == null) {
				retStr = key1;
			} else {
				retStr = key1 + "," + retStr;
			}
		}
		
		return retStr;
	}
	
	/**
	 * Reads the columns colPrefix + n + PK_SUFIX for n = 1..5; prefix "PK" gives "PK1_Value"
	 * through "PK5_Value". Returns null when the reader is null or all five values are null.
	 * Otherwise the map always holds all five keys, some possibly null.
	 */
	public HashMap<Long, String> getPrimaryKeyHash(CsvReader csvReader, String colPrefix) throws Exception {
		String pkName = null;
		HashMap<Long, String> priKeysMap = null;
		
		if (csvReader == null) {
			return null;
		}
		if (colPrefix != null) {
			pkName = colPrefix;
		} else {
			pkName = "";
		}
		
		String key1 = getPkValueFroFile(csvReader,  pkName + "1" + PK_SUFIX);
		String key2 = getPkValueFroFile(csvReader,  pkName + "2" + PK_SUFIX);
		String key3 = getPkValueFroFile(csvReader,  pkName + "3" + PK_SUFIX);
		String key4 = getPkValueFroFile(csvReader,  pkName + "4" + PK_SUFIX);
		String key5 = getPkValueFroFile(csvReader,  pkName + "5" + PK_SUFIX);
		
		if (key1 != null || key2 != null || key3 != null || key4 != null ||
			key5 != null) {
			priKeysMap = new HashMap<Long, String>();
			priKeysMap.put(new Long(1), key1);
			priKeysMap.put(new Long(2), key2);
			priKeysMap.put(new Long(3), key3);
			priKeysMap.put(new Long(4), key4);
			priKeysMap.put(new Long(5), key5);
		}

		return priKeysMap;
	}
	
	
	/**
	 * An empty cell is turned into null, so callers treat empty and absent key values the same
	 * way.
	 */
	public String getPkValueFroFile(CsvReader csvReader, String keyStr) throws Exception {
		
		String keyValue = csvReader.get(keyStr);
		if (keyValue != null && keyValue.length() == 0) {
			keyValue = null;
		}
		return keyValue;
	}
	
	
	/**
	 * Returns null when the item, its map or the attribute name is missing. Otherwise an attribute
	 * that is not found, or has no value, yields an empty string.
	 */
	public String getFmtAttrValue(PubSpecObj pubSpecObj, CustomRepositoryItem item,  BformatAttr fmtAttr, String FmtAttrFname) {
		String retStr = null;
		
		if (item == null ||  item.getItemMap() == null || FmtAttrFname == null || FmtAttrFname.length() == 0) {
			return null;
		}
		String fName = FmtAttrFname;
		//attributes with a code set don't get the language extension appended
		if (isOutputMultiLangAttr(pubSpecObj, fmtAttr) && fmtAttr.getBcodeSet() == null) {
			// Only the first language of the set is used, and the default language takes no
			// suffix. Attribute "Color" with extension "fr" is looked up as "Color_fr".
			Iterator<Blanguage> iter = pubSpecObj.getLanguageSet().iterator();
			Blanguage lang = iter.next();
			if (lang.getDefaultInd() != null && lang.getDefaultInd().intValue() == 1) {
			}  else {
				fName += "_" + lang.getExtension();
			}
		}
		HashMap<String, CustomFormatAttrValue> dataMap = item.getItemMap();
		CustomFormatAttrValue attrValue = dataMap.get(fName);
		
		if (attrValue != null && attrValue.getValue()!= null) {
			retStr = attrValue.getValue();
			if (retStr == null) {
				retStr = "";
			}
		} else {
			//fall back to the attribute name without language extension, or an empty string
			try {
				attrValue = dataMap.get(FmtAttrFname);
				if (attrValue == null) {
					retStr = "";
				}else {
					retStr = attrValue.getValue();
					if (retStr == null) {
						retStr = "";
					}
				}
			} catch (Exception ex) {
				
			}
		}
		return retStr;
	}
	
	
	/**
	 * The callout works on the rows already inserted into publishTableName. That is why, when a
	 * callout class is set, lines go only to the table. The file is then rebuilt from that table
	 * after the callout has run.
	 */
	public void doCustomCallout(PubSpecObj pubSpecObj, BpubContext pubContext,  String fullPathDirToZip, String publishTableName, Long jobId, PubOutput pubOutput,
			  PrintWriter logFileWriter, Bsession bsession) throws Exception {
		if (pubContext.getCustomCalloutClass() != null) {
			writeLog(logFileWriter, "Call custome callout " + pubContext.getCustomCalloutClass() + " - " + Calendar.getInstance().getTime());
			CustomPublishAction customAction  = getCustomCalloutClassInstance(pubSpecObj, pubContext, null, logFileWriter);

			if (customAction != null) {
				try {
					customAction.setJobId(jobId);
					customAction.processPublishedData(publishTableName);
				} catch (Exception ex) {
					throw new Exception("customAction.processPublishedData failed:" + ex.getMessage());
				}
			}
			
			//After customCallout, generate the CSV file for output
			if (pubSpecObj != null && pubSpecObj.isOutputToFile() ) {
				writeLog(logFileWriter, "Create CSV file after custome callout.");
				//customAction is null if the callout class could not be created
				Set<String> delColNames = customAction == null ?  new HashSet<String>() : customAction.getColumnNamesToBeRemovedFromCSVFile();
				createFileFromTable(pubSpecObj, pubContext, publishTableName, delColNames, fullPathDirToZip, pubOutput, logFileWriter, bsession);
			}
		}
		
	}
	
	
	public void doCustomPostPublishCallout(PubSpecObj pubSpecObj, BpubContext pubContext,  String fullPathDirToZip, String publishFileName, PrintWriter logFileWriter) throws Exception {
		
		if (pubContext.getCustomCalloutClass() != null) {
			
			//no post publish callout for output type 13
			if (pubContext.getTypeCode() != null && pubContext.getTypeCode().intValue() == 13 ) {
				return;
			}
			
			writeLog(logFileWriter, "Post publishing callout: " + pubContext.getCustomCalloutClass() + " - " + Calendar.getInstance().getTime());
			CustomPublishAction customAction  = getCustomCalloutClassInstance(pubSpecObj, pubContext, null, logFileWriter);

			if (customAction != null) {
				try {
					String fullFileName = publishFileName;
					
					//provide the post publish class the full name of the generated file, including extension
					if (pubContext.getTypeCode() != null && 
						(pubContext.getTypeCode().intValue() == 1 ||
						 pubContext.getTypeCode().intValue() == 23 ||
						 pubContext.getTypeCode().intValue() == 11 ||
						 pubContext.getTypeCode().intValue() == 12 ||
						 pubContext.getTypeCode().intValue() == 22)) {
						fullFileName += ".xml";
					} else {
						fullFileName += ".csv";
					}
					
					customAction.setLogWriter(logFileWriter);
					customAction.postPublish(fullPathDirToZip, fullFileName, pubSpecObj, pubContext);
				} catch (Exception ex) {
					throw new Exception("customAction.processPublishedData failed:" + ex.getMessage());
				}
			}
		}
		
	}
	
	
	/**
	 * Never throws for a bad configuration; any failure gives null, and callers skip the callout.
	 * The class must have a public no-argument constructor and implement CustomPublishAction. Each
	 * call creates a new instance.
	 */
	public static CustomPublishAction getCustomCalloutClassInstance(PubSpecObj pubSpecObj, BpubContext pubContext, BjobHistory publishHistoryVO,  PrintWriter logFileWriter) throws Exception {
		
		CustomPublishAction customAction  = null;
		if (pubContext.getCustomCalloutClass() == null || pubContext.getCustomCalloutClass().equals("")) {
			return null;
		}
		
		if (pubContext.getCustomCalloutClass().indexOf ("AMQPPublishRPCClientCallout") != -1) {
			// An AMQP callout with no JSON config is rejected before the class is loaded.
			if (pubContext.getCustomCalloutConfigJsonStr() == null || pubContext.getCustomCalloutConfigJsonStr().equals("")) {
				return null;
			}
		}
		logger.fine("getCustomCalloutClassInstance - Call custome callout " + pubContext.getCustomCalloutClass() + " CustomCalloutConfigJsonStr " + pubContext.getCustomCalloutConfigJsonStr());
		
		try {
			Class customClass = Class.forName(pubContext.getCustomCalloutClass());
			Object customClassObj = customClass.newInstance();
			customAction = (CustomPublishAction)customClassObj;
		} catch (Exception ex) {
			ex.printStackTrace();
			
			logger.severe("Custom processing class " + pubContext.getCustomCalloutClass() + " not found.");
			return null;
		}
		
		
		if (customAction != null) {
			customAction.setLogWriter(logFileWriter);
			if (publishHistoryVO != null && publishHistoryVO.getBjob() != null) {
				Long jobId =  publishHistoryVO.getBjob().getJobId();
				customAction.setJobId(jobId);
			}
			if (pubContext != null) {
				customAction.setPubContextId(pubContext.getPubContextId());
			}
			
			try {
				if (customAction instanceof  AMQPPublishRPCClientCallout) {
					//the AMQP callout is configured from the JSON queue config
					AMQPPublishRPCClientCallout curAMQPPublishRPCClientCallout = null;
					String configJsonStr = pubContext.getCustomCalloutConfigJsonStr();
					try {
						Gson gson = new Gson();
						try {
							CustomCalloutQueueConfig queueConfig = gson.fromJson(configJsonStr, CustomCalloutQueueConfig.class);
							
							// The AMQP callout needs a queue name, a queue type equal to
							// "pubTypeQueue" (case ignored), and at least one selected method; if
							// any is missing the callout is not used.
							if (queueConfig.getMsgQueueName() == null || queueConfig.getMsgQueueName().equals("")) {
								logger.severe("doJobCompleteNotification - Call custome callout " + pubContext.getCustomCalloutClass() + " CustomCalloutConfigJsonStr " + pubContext.getCustomCalloutConfigJsonStr() + " MsgQueueName is empty.");
								return null;
							}
							if (queueConfig.getMsgQueueType() == null || queueConfig.getMsgQueueType().equalsIgnoreCase("pubTypeQueue") == false) {
								logger.severe("doJobCompleteNotification - Call custome callout " + pubContext.getCustomCalloutClass() + " CustomCalloutConfigJsonStr " + pubContext.getCustomCalloutConfigJsonStr() + " invalid MsgQueueType " +  queueConfig.getMsgQueueType());
								return null;
							}
							if (queueConfig.getSelMethodList() == null || queueConfig.getSelMethodList().size() <= 0) {
								logger.severe("doJobCompleteNotification - Call custome callout " + pubContext.getCustomCalloutClass() + " CustomCalloutConfigJsonStr " + pubContext.getCustomCalloutConfigJsonStr() + " no MethodList specified. ");
								return null;
							}
							curAMQPPublishRPCClientCallout = (AMQPPublishRPCClientCallout) customAction;
							
							curAMQPPublishRPCClientCallout.initRpcCallSetting(queueConfig.getMsgQueueName(), queueConfig.getSelMethodList());
							return curAMQPPublishRPCClientCallout;
						} catch (Exception ex) {
							ex.printStackTrace();
							return null;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						return null;
					}
				} else {
					return customAction;
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				
				return null;
			}
			
		} else {
			return null;
		}
		
	}
	
	
	
	/**
	 * Failures are only logged and never rethrown, so a failing notification does not fail the
	 * publish job.
	 */
	public void doJobCompleteNotification(String fullPathDirToZip, String fileName, PubSpecObj pubSpecObj, BpubContext pubContext, 
				  BjobHistory publishHistoryVO,  PubTotal pubTotal, PrintWriter logFileWriter) throws Exception {
		try {
			writeLog(logFileWriter, "doJobCompleteNotification - Call custome callout " + pubContext.getCustomCalloutClass() + " CustomCalloutConfigJsonStr " + pubContext.getCustomCalloutConfigJsonStr());
			
			CustomPublishAction customAction  = getCustomCalloutClassInstance(pubSpecObj, pubContext, publishHistoryVO, logFileWriter);

			if (customAction != null) {
				writeLog(logFileWriter, "doJobCompleteNotification - before jobCompleteNotification  Call custome callout " + pubContext.getCustomCalloutClass() + " CustomCalloutConfigJsonStr " + pubContext.getCustomCalloutConfigJsonStr());
				boolean ret = customAction.jobCompleteNotification(fullPathDirToZip, fileName, pubSpecObj, pubContext, pubTotal);
				writeLog(logFileWriter, "doJobCompleteNotification - after jobCompleteNotification  Call custome callout " + pubContext.getCustomCalloutClass() + " CustomCalloutConfigJsonStr " + pubContext.getCustomCalloutConfigJsonStr()  + " ret: " + ret);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			writeLog(logFileWriter, "-- customAction.jobCompleteNotification failed: - " + ex.getMessage());
		}
	}
	
	/**
	 * Once an abort has been seen, the caller passes alreadyAbort and no further status query is
	 * made. Errors while checking are treated as "not aborted".
	 */
	public boolean jobAborted(BjobHistory publishHistoryVO, PrintWriter logFileWriter, boolean alreadyAbort, Bsession bsession) {
		if (alreadyAbort) {
			return alreadyAbort;
		}
		
		boolean abort = false;
        try {
			if (publishHistoryVO != null && publishHistoryVO.getBjob() != null && publishHistoryVO.getBjob().getJobId() != null) {
				abort = jobsFacade.checkAbortStatus(publishHistoryVO.getBjob().getJobId());
				if (abort) {
					writeLog(logFileWriter, "User abort publishing job.");
					// The abort attempt status is stored right away so the job history shows it
					// while the job is winding down.
					publishHistoryVO.setStatus(EPIMConstants.PUBLISH_OUTPUT_JOB_ABORT_ATTEMPT);
					updatePublishHistoryStatus(publishHistoryVO, null, null, bsession);
				}
			}
        } catch (Exception ex) {	
        }
        return abort;
	}

	
	/**
	 * Writes are serialized on a lock shared by all instances, so concurrent publishing threads
	 * store history one at a time. Nothing is stored without a job history id, and null counts
	 * leave the existing values unchanged.
	 */
	public void updatePublishHistoryStatus(BjobHistory publishHistoryVO, Long totalItem, Long processCount, Bsession bsession) throws CatalogException {
		try {
			synchronized(historyLock) {
				if (publishHistoryVO != null && publishHistoryVO.getJobHistoryId() != null) {
					if (totalItem != null) {
						publishHistoryVO.setTotalItems(totalItem);
					}
					if (processCount != null) {
						publishHistoryVO.setProcessingCount(processCount);
					}
					publishHistoryVO = CatalogPublishEngine.historyFacade.storeJobHistory(publishHistoryVO, bsession);
				}
			}
		} catch(CatalogException ex) {
			Object[] vargs = new Object[0];
			throw new CatalogException("catalog.publish", "catalog.error.publish.updatePublishHistoryStatus", vargs,ex, bsession);
		}
		return;
	}

	
	/**
	 * Each item id is recorded at most once per id set. If the set is null, nothing is stored.
	 */
	public void storePublicationDetail(Bpublication publication, Long repoId, String repoName, Long itemId, 
			                                      HashSet<Long> publicationDeatilItemIdSet, Long codeSetDetailId, String nodeValue, Bsession bsession) throws Exception {
		if (publication == null) {
			return;
		}
		if (publicationDeatilItemIdSet != null && publicationDeatilItemIdSet.contains(itemId) == false) {

			BpublicationDetail pubDetail = new BpublicationDetail();
			pubDetail.setBpublication(publication);
			pubDetail.setRepositoryId(repoId);
			pubDetail.setRepositoryName(repoName);
			pubDetail.setItemId(itemId);

			pubDetail.setNodeId(codeSetDetailId);
			pubDetail.setNodeValue(nodeValue);

			// The publication is stored first when it has no positive id, so the detail refers to
			// a stored publication.
			if (publication.getPublicationId() == null || publication.getPublicationId().intValue() <= 0) {
				pubf_.storePublication(publication, bsession);
			}
			pubf_.storePublicationDetail(pubDetail, bsession);

			publicationDeatilItemIdSet.add(itemId);
		}
	}
}
