package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.AMQPClientHelper;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.RecordMsgDetailObj;
import com.mitevan.epim.shared.util.RecordMsgTopObj;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

public class CatalogSyncInEngine {
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogger logger = CatalogSyncInEngine.logManager.getLogger("com.mitevan.epim.io");
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

	/**
	 * Per-record state gathered while parsing a sync-in JSON record.
	 */
	private class JsonRecord {

		HashMap<String, String> parentRecIdMap = new HashMap<String, String>();
		Long adjustedRecId = null;
		long thisRecId = 0;
		Long thisItemId = null;
		HashMap<String, HashMap<String, String>> recordValues = null;
		CustomRepositoryItem thisCri = null;
		Long importStatus = null;
		String statusMsg = "";
		String senderUID = "";
	}

private class JSONHandler{

		private HashMap<String, Blanguage> languageExtMap = null;
		private HashMap<String, TableColumnInfo> linkRelTableMap = null;

		private String defaultLangExt = "en";
		private String currentAttrName = null;
		private String currentRecordTag = null;
		private String codeSetTag;
		
		private void parseAttrContents(JsonParser jsonParser, JsonRecord thisJsonRecord, String thisAttrName,
				Long profileId) throws Exception {

			String thisLangExt = defaultLangExt;
			String thisValue = "";

			logger.log(Level.FINE, "enter ");
			// The value map is created on first use so callers may pass a record without one.
			HashMap<String, HashMap<String, String>> thisRow = thisJsonRecord.recordValues;
			if (thisRow == null) {
				thisJsonRecord.recordValues = new HashMap<String, HashMap<String, String>>();
				thisRow = thisJsonRecord.recordValues;
			}
			boolean isCodeSetAttr = false;
			BformatAttr fa = fmtAttrManager.getFormatAttrObjByRestrictedName(profileId, thisAttrName);
			if (fa != null && fa.getBcodeSet() != null) {
				isCodeSetAttr = true;
			}
			
			JsonToken thisToken = nextToken(jsonParser);  
			// For a code-set attribute, unless the first field is the code-set tag, the leading
			// field and any array after it are skipped, so the loop below starts at the value
			// field.
			if(isCodeSetAttr && !jsonParser.getCurrentName().contentEquals(codeSetTag)) { 
				// this code only applies to catalogs where there is a codeset:
				// skip the leading code set structure
				logger.log(Level.FINE, "codeSetTag: " + thisAttrName);
				thisToken = nextToken(jsonParser);
				if(thisToken == JsonToken.START_ARRAY) {
					thisToken = nextToken(jsonParser);
					while(thisToken != JsonToken.END_ARRAY){
						thisToken = nextToken(jsonParser);
					}
				}
				thisToken = nextToken(jsonParser);
			}
			
			while (thisToken != JsonToken.END_OBJECT) {
				// Code-set attributes keep the default language extension because their field
				// names are not language codes.
				if (!isCodeSetAttr) {
					// lang ext is stored in the name of this element
					thisLangExt = jsonParser.getCurrentName();
				}
				thisToken = nextToken(jsonParser); // value token
																		// or start array token
				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) { 
					// single repeating attribute
					
					TableColumnInfo tci = linkRelTableMap.get(currentRecordTag); 
					String repeatSeparator = getRepeatSeparator(tci);
					// Repeated values are joined into one string, e.g. ["a","b","c"] with
					// separator "|" becomes "a|b|c".
					thisToken = nextToken(jsonParser); // first value of repeated attr
					thisValue = jsonParser.getText();
					while (nextToken(jsonParser) != JsonToken.END_ARRAY) {
						thisValue = thisValue + repeatSeparator + jsonParser.getText();
					}
				} else {
					thisValue = jsonParser.getText();
					logger.log(Level.FINE, "attr contents: " + thisValue);
				}
				
				logger.log(Level.FINE, "value: " + thisValue);
				// Values are filed under currentAttrName, not thisAttrName; thisAttrName is used
				// only for the format-attribute lookup above.
				addToRow(thisRow, currentAttrName, thisLangExt, thisValue);
				thisToken = nextToken(jsonParser);
				
				// For a code-set attribute the value is taken from the first field only: this skip
				// stops on END_OBJECT, which also ends the outer loop.
				if(isCodeSetAttr) { 
					// the codeset contains repeating arrays of objects, but we are
					// not interested in those here
					while (thisToken != JsonToken.END_OBJECT) {
						thisToken = nextToken(jsonParser);
					}
				}
			}
			logger.log(Level.FINE, "exit ");

		}

		/**
		 * Only a known language whose default indicator is exactly 1 counts as default.
		 */
		private boolean isDefaultLanguage(String currentLanguage) {
			boolean retVal = false;
			Blanguage lang = languageExtMap.get(currentLanguage);
			if (lang != null && lang.getDefaultInd() != null && lang.getDefaultInd().intValue() == 1) {
				retVal = true;
			}
			return retVal;
		}

		/**
		 * The table's repeatable-column map is checked first, then the format attribute's
		 * separator; a failed lookup is logged and gives null.
		 */
		private String getRepeatSeparator(TableColumnInfo tci) {
			String retValue = null;
			if (tci.getRepeatableColNames() != null) {
				retValue = (String) tci.getRepeatableColNames().get(currentAttrName);
			}
			if (retValue == null) {
				// last try
				BformatAttr fAttr = null;
				try {
					fAttr = fmtAttrManager.getFormatAttrObjByRestrictedName(tci.getProfileId(), currentAttrName);
				} catch (Exception e) {
					logger.log(Level.SEVERE, e.getMessage());
				}
				if (fAttr != null) {
					retValue = fAttr.getRepeatSeparator();
				}
			}
			return retValue;
		}

		private void addToRow(HashMap<String, HashMap<String, String>> recordValues, String attrName, String langExt,
				String value) {
			logger.log(Level.FINE, "enter: " + attrName + ":" + langExt + ":" + value);
			HashMap<String, String> attrLangValueMap = recordValues.get(attrName);
			if (attrLangValueMap == null) {
				attrLangValueMap = new HashMap<String, String>();
				recordValues.put(attrName, attrLangValueMap);
			}
			// A later value for the same attribute and language replaces the earlier one.
			attrLangValueMap.put(langExt, value);
		}

	}
	/**
	 * Publishes the synced-in records as AMQP item topic messages, split into
	 * batches of at most batchSize records.
	 */
	private void publishSyncInItemTopicMsg(int action, BmasterRepository repo, int batchSize,
			ArrayList<RecordMsgDetailObj> recordMsgDetailObjList, Bsession bsession) throws Exception {
		if (!env.isAmpqItemTopicMsgEnabled()) {
			return;
		}

		// A null or empty list publishes nothing.
		if (recordMsgDetailObjList == null || recordMsgDetailObjList.size() <= 0) {
			return;
		}
		String repoName = repo.getName();
		// An "allrepositories" entry enables every repository; otherwise this repository's name
		// must map to a non-null value.
		if (env.getAmpqItemStoreTopicMsgRepoNameMap().get("allrepositories") != null
				|| env.getAmpqItemStoreTopicMsgRepoNameMap().get(repoName) != null) {
			logger.info("Before SyncIn AMQP Item Topic Message for" + repoName + " recordMsgDetailObjList size = "
					+ recordMsgDetailObjList.size());
		} else {
			return;
		}
		try {
			// Batches use inclusive end indexes, e.g. 250 records with batchSize 100 go out as
			// 0-99, 100-199 and 200-249 in three messages.
			if (recordMsgDetailObjList.size() > batchSize) {
				int startIndex = 0;
				int endIndex = batchSize - 1;
				int totalRecords = recordMsgDetailObjList.size();
				if (endIndex > (totalRecords - 1)) {
					endIndex = totalRecords - 1;
				}
				while (startIndex < totalRecords) {
					try {
						// The routing key is the prefix, repository id, a dot and the action, e.g.
						// repository 42 with action 1 gives prefix + "42.1".
						String routingKey = AMQPClientHelper.ITEM_TOPIC_ROUTING_KEY_PREFIX
								+ repo.getRepositoryId().toString() + "." + String.valueOf(action);
						RecordMsgTopObj messageObj = new RecordMsgTopObj(repoName, repo.getRepositoryId().toString(),
								String.valueOf(action));
						for (int i = startIndex; i <= endIndex; i++) {
							messageObj.getItemList().add(recordMsgDetailObjList.get(i));
						}
						Gson gson = new Gson();
						String jsonStrMsg = gson.toJson(messageObj);
						logger.info("SyncIn -- publishItemTopicMessage  for" + repoName + " routingKey = " + routingKey
								+ " message = " + jsonStrMsg);
						AMQPClientHelper.getInstance().publishItemTopicMessage(routingKey, jsonStrMsg);
					} catch (Exception e) {
					}
					// advance even when a batch fails, so a failed publish cannot repeat forever
					startIndex = endIndex + 1;
					endIndex = endIndex + batchSize;
					if (endIndex > (totalRecords - 1)) {
						endIndex = totalRecords - 1;
					}
				}
			} else {
				// Lists no larger than batchSize go out whole in a single message.
				String routingKey = AMQPClientHelper.ITEM_TOPIC_ROUTING_KEY_PREFIX
						+ repo.getRepositoryId().toString() + "." + String.valueOf(action);
				RecordMsgTopObj messageObj = new RecordMsgTopObj(repoName, repo.getRepositoryId().toString(),
						String.valueOf(action));
				messageObj.setItemList(recordMsgDetailObjList);
				Gson gson = new Gson();
				String jsonStrMsg = gson.toJson(messageObj);
				logger.info("SyncIn -- publishItemTopicMessage  for" + repoName + " routingKey = " + routingKey
						+ " message = " + jsonStrMsg);
				AMQPClientHelper.getInstance().publishItemTopicMessage(routingKey, jsonStrMsg);
			}

		} catch (Exception amqpException) {
			logger.severe(amqpException);
		}
	}

	
}
