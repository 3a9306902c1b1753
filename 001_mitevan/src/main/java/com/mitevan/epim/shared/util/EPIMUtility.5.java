package com.mitevan.epim.shared.util;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Battr;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomBusinessKey;
import com.mitevan.epim.shared.model.extensions.CustomBusinessKeyEntry;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ItemStateInfo;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class EPIMUtility {
	private static final EPIMLogger logger = EPIMLogManager.getInstance().getLogger(
			"com.mitevan.epim.io");
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();


	/**
	 * Get ItemStateInfo from the id of an attr
	 * 
	 * @param value
	 *            - the id of the attribute
	 * @param bsession
	 *            - Bsession
	 * @return ItemStateInfo
	 */
	public static ItemStateInfo getItemStateInfo(int value, Bsession bsession) {
		// An id not listed below returns an ItemStateInfo with no name, type or size set.
		ItemStateInfo stateInfo = new ItemStateInfo();
		switch (value) {
		case -802: //Item owner
			stateInfo.setName("ITEM_OWNER");
			stateInfo.setType("INTEGER");
			break;
		// Ids -141 to -145 map to validation levels 1 to 5, for example -143 to level 3. Their
		// names are localized labels, not column names.
		case -145:
			stateInfo.setName(envMgr.getMessageByLocale(
					"textSearchConfigAttrSelect.item.has.error", null, "Has Error")
					+ " " + EPIMConstants.getValidationRuleLevelStr(5, bsession));
			stateInfo.setType("INTEGER");
			break;
		case -144:
			stateInfo.setName(envMgr.getMessageByLocale(
					"textSearchConfigAttrSelect.item.has.error", null, "Has Error")
					+ " " + EPIMConstants.getValidationRuleLevelStr(4, bsession));
			stateInfo.setType("INTEGER");
			break;
		case -143:
			stateInfo.setName(envMgr.getMessageByLocale(
					"textSearchConfigAttrSelect.item.has.error", null, "Has Error")
					+ " " + EPIMConstants.getValidationRuleLevelStr(3, bsession));
			stateInfo.setType("INTEGER");
			break;
		case -142:
			stateInfo.setName(envMgr.getMessageByLocale(
					"textSearchConfigAttrSelect.item.has.error", null, "Has Error")
					+ " " + EPIMConstants.getValidationRuleLevelStr(2, bsession));
			stateInfo.setType("INTEGER");
			break;
		case -141:
			stateInfo.setName(envMgr.getMessageByLocale(
					"textSearchConfigAttrSelect.item.has.error", null, "Has Error")
					+ " " + EPIMConstants.getValidationRuleLevelStr(1, bsession));
			stateInfo.setType("INTEGER");
			break;
		case -122:
			stateInfo.setName("STATE_UPDATE_TIME");
			stateInfo.setType("INTEGER");
			break;
		case -121:
			stateInfo.setName("STATE_UPDATE_MSG");
			stateInfo.setType("VARCHAR");
			stateInfo.setSize(512);
			break;
		case -120:
			stateInfo.setName("MODIFY_ACTION");
			stateInfo.setType("VARCHAR");
			stateInfo.setSize(32);
			break;
		case -119:
			stateInfo.setName("GLOBAL_IND");
			stateInfo.setType("INTEGER");
			break;
		case -118:
			stateInfo.setName("VALIDATION_LEVEL_IND");
			stateInfo.setType("INTEGER");
			break;
		case -117:
			stateInfo.setName("OVERALL_ERROR_IND");
			stateInfo.setType("INTEGER");
			break;
		case -116:
			stateInfo.setName("ATTR_LAST_UPDATE_BY");
			stateInfo.setType("INTEGER");
			break;
		case -115:
			stateInfo.setName("ATTR_LAST_UPDATE_DATETIME");
			stateInfo.setType("DATETIME");
			break;
		case -113:
			stateInfo.setName("WORKFLOW_STATE");
			stateInfo.setType("INTEGER");
			break;
		case -112:
			stateInfo.setName("PRODUCTION_STATE");
			stateInfo.setType("INTEGER");
			break;
		case -111:
			stateInfo.setName("RECORD_STATE");
			stateInfo.setType("INTEGER");
			break;
		case -109:
			stateInfo.setName("EXTERNAL_SESSION_INFO");
			stateInfo.setType("VARCHAR");
			stateInfo.setSize(512);
			break;
		case -108:
			stateInfo.setName("LAST_UPDATE_BY");
			stateInfo.setType("INTEGER");
			break;
		case -107:
			stateInfo.setName("CREATED_BY");
			stateInfo.setType("INTEGER");
			break;
		case -106:
			stateInfo.setName("ITEM_ID");
			stateInfo.setType("INTEGER");
			break;
		case -105:
			stateInfo.setName("LAST_UPDATE_DATETIME");
			stateInfo.setType("DATETIME");
			break;
		case -104:
			stateInfo.setName("CREATION_DATETIME");
			stateInfo.setType("DATETIME");
			break;
		case -103:
			stateInfo.setName("TRANSACTION_ID");
			stateInfo.setType("VARCHAR");
			stateInfo.setSize(200);
			break;
		case -102:
			stateInfo.setName("MESSAGE_ID");
			stateInfo.setType("VARCHAR");
			stateInfo.setSize(200);
			break;
		case -101:
			stateInfo.setName("IS_DUPLICATE");
			stateInfo.setType("INTEGER");
			break;
		case -100:
			stateInfo.setName("HAS_ERROR_IND");
			stateInfo.setType("INTEGER");
			break;
		default:
			break;
		}
		return stateInfo;
	}

	/**
	 * Validate the CustomBusinessKey object
	 * 
	 * @param masterRep
	 *            - masterRepositoryObject
	 * @param cbk
	 *            - the custom buseness key object
	 * @param bsession
	 *            - Bsession
	 * @param fmtAttrMgr
	 * @return boolean - true if the cbk is valid false if the cbk has invalid
	 *         attr ids
	 */
	public static boolean validateCustomBusinessKey(BmasterRepository masterRep,
			CustomBusinessKey cbk, Bsession bsession, FmtAttrManager fmtAttrMgr)
			throws Exception {
		boolean isValid = true;
		// A null key is invalid. Empty or null key maps leave isValid true.
		if(cbk == null){
			return false;
		}
		MasterRepositoryObject repository = RepositoryFacade.getInstance().getMasterRepository(
				masterRep.getMasterRepositoryId(), bsession);

		if (cbk.getIndependentKeysMap() != null
				&& cbk.getIndependentKeysMap().size() > 0) {
			Iterator<Long> iter = cbk.getIndependentKeysMap().keySet()
					.iterator();
			// The loop stops at the first format attr that is not a snapshot attr. Entries with no
			// format attr are skipped, not counted as invalid.
			while (iter.hasNext() && isValid) {
				Long indx = iter.next();
				CustomBusinessKeyEntry cbke = cbk.getIndependentKeysMap().get(
						indx);
				if (cbke != null && cbke.getFormatAttr() != null) {
					isValid = EPIMUtility.isSnapshotAttr(repository, cbke
							.getFormatAttr());
				}
			}
		}

		// This block is skipped when an independent key already failed, because isValid stays
		// false.
		if (cbk.getCombinedKeysMap() != null
				&& cbk.getCombinedKeysMap().size() > 0) {
			Iterator<String> iter = cbk.getCombinedKeysMap().keySet()
					.iterator();
			while (iter.hasNext() && isValid) {
				String groupName = iter.next();
				// Combined-key values must be ArrayList instances, since any other List type fails
				// this cast.
				ArrayList<CustomBusinessKeyEntry> groupList = (ArrayList<CustomBusinessKeyEntry>) cbk
						.getCombinedKeysMap().get(groupName);
				if (groupList != null && groupList.size() > 0) {
					Iterator<CustomBusinessKeyEntry> glIter = groupList
							.iterator();
					while (glIter.hasNext() && isValid) {
						CustomBusinessKeyEntry cbke = glIter.next();
						if (cbke != null && cbke.getFormatAttr() != null) {
							isValid = EPIMUtility.isSnapshotAttr(repository,
									cbke.getFormatAttr());
						}
					}
				}
			}
		}

		return isValid;
	}

	/**
	 * Remove the invalid xml control characters from the given string
	 * 
	 * @param s
	 *            - the string to scan
	 * @return the scrubbed string
	 */
	public static String scanForInvalidChars(String s) {
		// A null input gives null and an empty input gives "". Tab, line feed, carriage return,
		// 0x85 and everything from 0xA0 up are outside the ranges below and are kept.
		StringBuffer sb = new StringBuffer();
		if (s == null) {
			return null;
		}
		for (int i = 0; i < s.length(); i++) {
			char curChar = s.charAt(i);
			//keep only chars outside of the invalid xml control ranges
			if ((curChar < 0x01 || curChar > 0x08)
					&& (curChar < 0x0B || curChar > 0x0C)
					&& (curChar < 0x0E || curChar > 0x1F)
					&& (curChar < 0x7F || curChar > 0x84)
					&& (curChar < 0x86 || curChar > 0x9F)) {
				sb.append(curChar);
			}
		}
		return sb.toString();
	}

	/**
	 * Scan the given string for invalid control characters
	 * 
	 * @param s
	 *            - the string to scan
	 * @param scanHtmlControl
	 *            - set to true if invalid HTML control chars should be scrubbed
	 * @param scanXmlInvalid
	 *            - set to true if invalid XML chars should be flagged as invalid and reported back in the map
	 * @param invalidChars
	 *            - map of invalid chars as (position, invalid char) 
	 * @return the scrubbed string
	 */
	public static String scanForInvalidChars(String s, boolean scanHtmlControl,
			boolean scanXmlInvalid, HashMap<Long, String> invalidChars) {
		StringBuffer sb = new StringBuffer();
		if (s == null) {
			return null;
		}
		// A null map is swapped for a local one here, so the caller gets no report of what was
		// dropped. Pass a non-null map to read back the positions.
		if (invalidChars == null) {
			invalidChars = new HashMap<Long, String>();
		}
        // With both flags off, the input is returned as is: no scan, no escaping, no map entries.
        if(!scanXmlInvalid && !scanHtmlControl){
        	//no scan required, just return the incoming string
        	return s;
        }
        
		for (int i = 0; i < s.length(); i++) {
			char curChar = s.charAt(i);
			boolean invalidXmlFound = false;
			if(scanXmlInvalid){
				//check for invalid xml control chars
				if ((curChar >= 0x01 && curChar <= 0x08)
						|| (curChar >= 0x0B && curChar <= 0x0C)
						|| (curChar >= 0x0E && curChar <= 0x1F)
						|| (curChar >= 0x7F && curChar <= 0x84)
						|| (curChar >= 0x86 && curChar <= 0x9F)) {
					invalidChars.put(new Long(i), curChar+"");
					invalidXmlFound = true;
				}
			}
			
			// A char flagged as invalid XML is dropped from the output rather than escaped. When
			// scanXmlInvalid is false, control chars pass through, with HTML escaping applied if
			// asked.
			if (scanHtmlControl && !invalidXmlFound) {
					switch (curChar) {
					case '>':
						sb.append("&gt;");
						break;
					case '<':
						sb.append("&lt;");
						break;
					case '\'':
						sb.append("&apos;");
						break;
					case '\"':
						sb.append("&quot;");
						break;
					case '&':
						sb.append("&amp;");
						break;
					default:
						sb.append(curChar);
						break;
					}
			}else if(!invalidXmlFound){
		        sb.append(curChar);
			}
		}

		return sb.toString();
	}

	/**
	 * Get a list of the slave servers
	 * must all be lower case for linux installs
	 * @param bSession
	 * @return the slave server names
	 */
	public static java.util.LinkedHashSet<String> getJobContollerSlaveList(Bsession bSession) {
		// Names from job.controller.slave.list come first, then matching server properties. The
		// LinkedHashSet keeps that order. Duplicates are found case-insensitively through the
		// upper-case map, and the first spelling seen wins.
		java.util.LinkedHashSet<String> slaveList = new java.util.LinkedHashSet<String>();
		HashMap<String,String> slaveNameUpperCaseMap =  new HashMap<String,String>();
		String slaveNameUpperCase ="";
		
		try {

			String jobControlleMasterServerJndi = getMasterServer();
			/**
			 * First check the deploy props, then check the server properties
			*/
			String jobSlaveListStr = envMgr.getConfig("job.controller.slave.list");
			if(jobSlaveListStr != null && jobSlaveListStr.trim().length() > 0){
				java.util.StringTokenizer st = 
					new java.util.StringTokenizer(jobSlaveListStr, ",");
				String slaveName ="";
				// StringTokenizer never returns empty fields and does not trim. "a, b" therefore
				// yields "a" and " b", with the leading space kept in the slave name.
				while (st.hasMoreTokens()) {
					slaveName = st.nextToken();
					if(slaveName==null || slaveName.length()==0){
						logger.info("config Invalid slave name "+slaveName);
						continue;
					}
					
					logger.info("config slave name "+slaveName);
					slaveNameUpperCase=slaveName.toUpperCase();
					// The upper-case key is checked before adding, so "Node1" and "NODE1" from
					// either source count as one slave.
					if(slaveNameUpperCaseMap.get(slaveNameUpperCase)==null){
						slaveNameUpperCaseMap.put(slaveNameUpperCase,slaveNameUpperCase);
						// The case of the stored name depends on the install type: lower case on
						// Linux, upper case elsewhere.
						if(EPIMConstants.IS_LINUX_INSTALL){
							slaveList.add(slaveName.toLowerCase());
							logger.info("config added slave LowerCase name to slaveList "+slaveName.toLowerCase());
						}else{
							slaveList.add(slaveNameUpperCase);
							logger.info("config added slave UpperCase name to slaveList "+slaveNameUpperCase);
						}
					}else{
						logger.info("config slave name "+slaveName+" from server is already in the slaveList");
					}
				}
				
			}

			/*******************************************************************************/
			/******** check in the properties table if there are more slaves ***************/
			/*******************************************************************************/		
			List<BserverProperty> slavePropList = AdminFacade.getInstance()
			.getServerPropertyList("JBoss_Slave",bSession);
			
			for (BserverProperty bserverProperty : slavePropList) {
				
				/**
				 * the property value corresponds to the URL of the master set for the slave
				 * since we now have the URL use this to filter the valid slave list
				 */
				if(bserverProperty.getPropertyValue() != null && bserverProperty.getPropertyValue().length() > 0){
					// Only properties whose value matches the master server URL, ignoring case,
					// are used. A property with an empty value is skipped.
					if(!bserverProperty.getPropertyValue().equalsIgnoreCase(jobControlleMasterServerJndi)){
						continue;
					}else{
						String slave = bserverProperty.getPropertyKey();
						logger.info("ServerPropertyList slave name " + slave);
						// The key must be longer than six chars because the first six are cut off.
						// For example, an eight-char key gives a two-char slave name.
						if(slave==null || slave.length()<=6){
							logger.info("ServerPropertyList Invalid slave name "+ slave);
							
							continue;
						}

						slave = slave.substring(6);
						slaveNameUpperCase=slave.toUpperCase();
						if(slaveNameUpperCaseMap.get(slaveNameUpperCase)==null){
							slaveNameUpperCaseMap.put(slaveNameUpperCase,slaveNameUpperCase);
							if(EPIMConstants.IS_LINUX_INSTALL){
								slaveList.add(slave.toLowerCase());
								logger.info("ServerPropertyList added slave LowerCase name to slaveList "+slave.toLowerCase());
							}else{
								slaveList.add(slaveNameUpperCase);
								logger.info("ServerPropertyList added slave UpperCase name to slaveList "+slaveNameUpperCase);
							}
						}else{
							logger.info("ServerPropertyList slave name "+slave+" from server is already in the slaveList");
						}
					}	
				}else{
					continue;
				}
			}
			
		} catch (Exception e) {
			// Any failure is logged and the list built so far is returned. Config entries added
			// before the error remain, so the result can be partial but is never null.
			logger.severe(e);
		}

		return slaveList;
	}
	
	
	
	/**
	 * Get the master server url from the deploy props
	 * 
	 * @return the master server url
	 */
	public static String getMasterServer(){
		/*******************************************************************************
		 * First check the deploy props
		 **************************************/
		String masterStr;
		// Type 0 always uses jboss.context.url. Other types prefer job.controller.master and fall
		// back to jboss.context.url when it is blank. The result is null if neither is set.
		if (getJobContollerType() == 0) {
			masterStr = envMgr.getConfig("jboss.context.url");
		} else {
			masterStr = envMgr.getConfig("job.controller.master");
			if (masterStr == null || masterStr.trim().length() == 0) {
				//default back to the jboss.context url when
				//config job.controller.master does not exist
				masterStr = envMgr.getConfig("jboss.context.url");
			}
		}

		// On Linux the URL is lower-cased to match the lower-case slave handling. The slave filter
		// compares ignoring case anyway.
		if (EPIMConstants.IS_LINUX_INSTALL && masterStr != null) {
			masterStr = masterStr.toLowerCase();
		}

		return masterStr;
	}
	
	/**
	 * Get the job controller type configuration, default to 0
	 * 
	 * @return the job controller type
	 */
	public static int getJobContollerType() {
		// 0 is the independent controller
		int jobControllertype = 0;

		// <job.controller.type>0</job.controller.type>
		String jobControllerTypeStr = envMgr.getConfig(
				"job.controller.type",
				String.valueOf(0));

		// A missing setting defaults to "0". Text that is not a plain integer, including one with
		// surrounding spaces such as " 1", is logged and treated as 0.
		try {
			jobControllertype = Integer.valueOf(jobControllerTypeStr)
					.intValue();
		} catch (NumberFormatException e) {
			logger.severe("Error determining the job controller type setting to indpenendant. job.controller.type="
					+ jobControllerTypeStr);
		}
		return jobControllertype;
	}

	/**
	 * Get the string value of the state column
	 * 
	 * @param stateColId
	 *            - the id of the state column with a minus sign, ie pass in
	 *            -115 and not 115
	 * @param item
	 *  
	 * @param bsession
	 *            - Bsession value for localized labels
	 * @return String
	 */
	public static String getStateColValueFromItem(Long stateColId,
			CustomRepositoryItem item, Bsession bsession) {
		// Passing a null formatter means dates come back as the Date's own toString text.
		return getStateColValueFromItem(stateColId, item, null, bsession);
	}

	/**
	 * Get the string value of the state column
	 * 
	 * @param stateColId
	 *            - the id of the state column with a minus sign, ie pass in
	 *            -115 and not 115
	 * @param item
	 *           
	 * @param formatDate
	 *            the SimpleDateFormat formatter
	 * @param bsession
	 *            - Bsession value for localized labels
	 * @return String
	 */
	public static String getStateColValueFromItem(Long stateColId,
			CustomRepositoryItem item, SimpleDateFormat formatDate, Bsession bsession) {
		String retVal = "";

		if (stateColId != null) {
			int faId = stateColId.intValue();
			switch (faId) {

			case -145: //HAS_ERROR_IND5
				retVal = item.getHasErrorInd5() + "";
				break;
			case -144: //HAS_ERROR_IND4
				retVal = item.getHasErrorInd4() + "";
				break;
			case -143: //HAS_ERROR_IND3
				retVal = item.getHasErrorInd3() + "";
				break;
			case -142: //HAS_ERROR_IND2
				retVal = item.getHasErrorInd2() + "";
				break;
			case -141: //HAS_ERROR_IND1
				retVal = item.getHasErrorInd1() + "";
				break;
			// This returns the level's display string, not the number, unlike the other indicator
			// cases.
			case -118: //VALIDATION_LEVEL_IND
				if(item.getValidationLevelInd() != null){
					retVal = EPIMConstants.getValidationRuleLevelStr(item
							.getValidationLevelInd().intValue(), bsession);
				}
				break;
			case -117: //OVERALL_ERROR_IND
				retVal = item.getOverallErrorInd() + "";
				break;
			case -116: //ATTR_LAST_UPDATE_BY
				retVal = item.getAttrLastUpdateByLogin() + "";
				break;
			case -115: //ATTR_LAST_UPDATE_DATETIME
				// Without a formatter, a null date becomes "null" and is then turned into ""
				// below.
				if (formatDate != null) {
					retVal = formatDate.format(item
							.getAttrLastUpdateDatetime());
				} else {
					retVal = item.getAttrLastUpdateDatetime() + "";
				}
				break;
			case -113: //WORKFLOW_STATE
				retVal = item.getWorkflowState() + "";
				break;
			case -112: //PRODUCTION_STATE
				retVal = item.getProductionState() + "";
				break;
			case -111: //RECORD_STATE
				retVal = item.getRecordState() + "";
				break;
			case -109: //EXTERNAL_SESSION_INFO
				retVal = item.getExternalSessionInfo() + "";
				break;
			case -108: //LAST_UPDATE_BY
				retVal = item.getLastUpdateBy() + "";
				break;
			case -107: //CREATED_BY
				retVal = item.getCreatedBy() + "";
				break;
			case -106: //ITEM_ID
				retVal = item.getItemId() + "";
				break;
			case -105: //LAST_UPDATE_DATETIME
				if (formatDate != null) {
					retVal = formatDate.format(item.getLastUpdateDatetime());
				} else {
					retVal = item.getLastUpdateDatetime() + "";
				}
				break;
			case -104: //CREATION_DATETIME
				if (formatDate != null) {
					retVal = formatDate.format(item.getCreationDatetime());
				} else {
					retVal = item.getCreationDatetime() + "";
				}
				break;
			case -101: //IS_DUPLICATE
				retVal = item.getIsDuplicate() + "";
				break;
			case -100: //HAS_ERROR_IND
				retVal = item.getHasErrorInd() + "";
				break;

			default:
				break;
			}
		}
		// A null id, an id with no case here, such as -119 or -102, and a null field all give "".
		// A field whose text is literally "null" is also returned as "".
		if (retVal == null || "null".equals(retVal)) {
			retVal = "";
		}
		return retVal;
	}

	/**
	 * Get the label value of the state column
	 * 
	 * @param stateColId
	 *            - the id of the state column with a minus sign, ie pass in
	 *            -115 and not 115
	 * @param item
	 *        
	 * @param bsession
	 *            - Bsession value for localized labels
	 * @return String
	 */
	public static String getStateColLabelValueFromItem(Long stateColId,
			CustomRepositoryItem item, Bsession bsession) {
		String retVal = "";

		if (stateColId != null) {
			int faId = stateColId.intValue();
			switch (faId) {

			case -145: //HAS_ERROR_IND5
				// A null indicator is passed as 2 to getErrorLabelStr, so missing values still get
				// a label.
				retVal = EPIMConstants.getErrorLabelStr(item
						.getHasErrorInd5() == null ? 2 : item.getHasErrorInd5().intValue(), bsession);
				break;
			case -144: //HAS_ERROR_IND4
				retVal = EPIMConstants.getErrorLabelStr(item
						.getHasErrorInd4() == null ? 2 : item.getHasErrorInd4().intValue(), bsession);
				break;
			case -143: //HAS_ERROR_IND3
				retVal = EPIMConstants.getErrorLabelStr(item
						.getHasErrorInd3() == null ? 2 : item.getHasErrorInd3().intValue(), bsession);
				break;
			case -142: //HAS_ERROR_IND2
				retVal = EPIMConstants.getErrorLabelStr(item
						.getHasErrorInd2() == null ? 2 : item.getHasErrorInd2().intValue(), bsession);
				break;
			case -141: //HAS_ERROR_IND1
				retVal = EPIMConstants.getErrorLabelStr(item
						.getHasErrorInd1() == null ? 2 : item.getHasErrorInd1().intValue(), bsession);
				break;
			case -118: //VALIDATION_LEVEL_IND
				if(item.getValidationLevelInd() != null){
					retVal = EPIMConstants.getValidationRuleLevelStr(item
							.getValidationLevelInd().intValue(), bsession);
				}
				break;
			case -117: //OVERALL_ERROR_IND
				retVal = EPIMConstants.getErrorLabelStr(item
						.getOverallErrorInd() == null ? 2 : item.getOverallErrorInd().intValue(), bsession);				
				break;
			case -116: //ATTR_LAST_UPDATE_BY
				retVal = item.getAttrLastUpdateByLogin() + "";
				break;
			case -115: //ATTR_LAST_UPDATE_DATETIME
				// Dates here are never formatted, unlike in getStateColValueFromItem.
				retVal = item.getAttrLastUpdateDatetime() + "";
				break;
			case -113: //WORKFLOW_STATE
				retVal = item.getWorkflowStateString() + "";
				break;
			case -112: //PRODUCTION_STATE
				retVal = item.getProductionStateString() + "";
				break;
			case -111: //RECORD_STATE
				retVal = item.getRecordStateString() + "";
				break;
			case -109: //EXTERNAL_SESSION_INFO
				retVal = item.getExternalSessionInfo() + "";
				break;
			case -108: //LAST_UPDATE_BY
				retVal = item.getLastUpdateByLogin() + "";
				break;
			case -107: //CREATED_BY
				retVal = item.getCreatedByLogin() + "";
				break;
			case -106: //ITEM_ID
				retVal = item.getItemId() + "";
				break;
			case -105: //LAST_UPDATE_DATETIME
				retVal = item.getLastUpdateDatetime() + "";
				break;
			case -104: //CREATION_DATETIME
				retVal = item.getCreationDatetime() + "";
				break;
			case -101: //IS_DUPLICATE
				// Only a value of 1 shows as Yes. Null and any other value show as No.
				retVal = (item.getIsDuplicate() != null && item
						.getIsDuplicate().intValue() == 1) ? 
						envMgr.getMessageByLocale("yes.label", bsession, "Yes") 
						: envMgr.getMessageByLocale("no.label", bsession, "No");
				break;
			case -100: //HAS_ERROR_IND
				retVal = EPIMConstants.getErrorLabelStr(item
						.getHasErrorInd() == null ? 2 : item.getHasErrorInd().intValue(), bsession);
				break;

			default:
				break;
			}
		}
		if (retVal == null || "null".equals(retVal)) { // NOPMD
			retVal = "";
		}
		return retVal;
	}

	/**
	 * Check if the repository has a sequence number primary key attribute and
	 * return the format attribute that
	 * has the sequence set or null
	 * 
	 * @param masterRepObj
	 *            - the masterRepositoryObject to test
	 * @return BformatAttr - the format attr with the sequence or null
	 */
	public static BformatAttr thisRepositoryHasSequencePrimaryKey(
			MasterRepositoryObject masterRepObj) throws Exception {
		// Null is returned when the repository object is null, when AutoGtinInd is null or not
		// above 0, or when there is no mapping list.
		BformatAttr returnVal = null;

		// only when the repository has AutoGtinInd > 0
		if (masterRepObj != null
				&& masterRepObj.getMasterRepository().getAutoGtinInd() != null
				&& masterRepObj.getMasterRepository().getAutoGtinInd()
				.intValue() > 0
				&& masterRepObj.getRepositoryFmtAttrMappingList() != null) {
			boolean done = false;
			Iterator<BrepositoryFmtAttrMapping> iter = masterRepObj
					.getRepositoryFmtAttrMappingList().iterator();
			while (iter.hasNext() && !done) {
				BrepositoryFmtAttrMapping rfam = iter.next();
				// first primary key format attr with a sequence number > 0
				// whose attr id is 1
				if (rfam.getBformatAttr() != null
						&& rfam.getBformatAttr().getPkeySeqNum() != null
						&& rfam.getBformatAttr().getPkeySeqNum().intValue() > 0) {
					Battr attr = rfam.getBformatAttr().getBattr();
					// The first mapping with a positive pkey sequence and attr id 1 wins, and the
					// rest are not examined.
					if (attr != null && attr.getAttrId().intValue() == 1) {
						returnVal = rfam.getBformatAttr();
						done = true;
					}
				}
			}
		}
		return returnVal;
	}
	

}
