/*
 * Submits a changed repository item to an external workflow server as a new work item, but only
 * when configured conditions hold. Both doWork overloads cast the item and pass it to
 * initiateWorkFlow. That method checks a JSON map of required attribute values, requires the diff
 * list to name one of a configured set of attributes, and builds the common request properties:
 * action, repository and initiating user. An optional condition class can veto the submission;
 * otherwise configured attribute values may be written back to the item and stored, and
 * newWorkItem posts the properties as a form and checks the XML reply. Extra parameters come from
 * templates with [name] placeholders, expanded by prepareAdditionalParameters, resolveValue and
 * resolveNonXmlValue, which share one static date formatter that is only used while locked.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.validation.ItemObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.hibernate.Session;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class WorkflowSubmit extends BaseExternalFunction {	
	/**
	 * Pattern for every date placeholder, read once at class load from the locale messages, with
	 * the given pattern as the fallback.
	 */
	private static String TIMESTAMP_FORMAT = EnvironmentManager.getInstance().getMessageByLocale("epim.external.timestamp.format", null, "MM/dd/yyyy HH:mm:ss");
	/**
	 * SimpleDateFormat keeps mutable state, so every use in resolveNonXmlValue locks on this
	 * shared instance.
	 */
	private static SimpleDateFormat sd = new SimpleDateFormat(TIMESTAMP_FORMAT);

	/**
	 * Reads an item attribute by display name: the name is first mapped to the field key used in
	 * the item map, then that entry's value is read. An unmapped name or a missing entry gives an
	 * empty string, so callers can compare with equals without null checks. Example: if "Status"
	 * maps to "F_12" and the item holds "Active" under "F_12", the result is "Active".
	 */
	private static String getItemDataAttrVal(CustomRepositoryItem itemData, String attrName, HashMap<String,String> attrNameToSysIdMap) throws Exception {
		String retVal = "";
		String attrFName = attrNameToSysIdMap.get(attrName);
		if(attrFName != null)	{
			CustomFormatAttrValue cfav = itemData.getItemMap().get(attrFName);
			if(cfav != null)
				retVal = cfav.getValue();
		}
		return retVal;
	}

	/**
	 * The item must be a CustomRepositoryItem or the cast throws ClassCastException; itemId is not
	 * used, because the id is taken from the item itself.
	 */
	@Override
	public void doWork(String repositoryName, long itemId, int action,
			ItemObject currentItem, List<RepositoryItemDiff> diffList) throws Exception {
		CustomRepositoryItem itemData = null;
		itemData = (CustomRepositoryItem)currentItem;
		initiateWorkFlow(repositoryName, itemData, action, diffList);
	}

	/**
	 * Same as the other overload; the session and connection passed in are not used, and all work
	 * goes through the facades with the item's own session.
	 */
	@Override
	public void doWork(String repositoryName, long itemId, int action,
			ItemObject currentItem, List<RepositoryItemDiff> diffList,
			Session session, Connection conn) throws Exception {
		CustomRepositoryItem itemData = null;
		itemData = (CustomRepositoryItem)currentItem;
		initiateWorkFlow(repositoryName, itemData, action, diffList);
	}

	/**
	 * Runs the whole submission for one item. Two gates come first: every pair in the condition
	 * JSON must equal the item's value, and at least one diff must name a listed attribute;
	 * failing either returns before the server is contacted. Exceptions from the lookups, the
	 * condition class, storing or the HTTP call all propagate to the caller.
	 */
	private void initiateWorkFlow(String repositoryName, CustomRepositoryItem itemData, int action, List<RepositoryItemDiff> diffList)throws Exception	{
		getLogger().log(Level.FINE, "Enter initiateWorkFlow");
		// The item's session is used for every facade call below and also supplies the initiating
		// user.
		Bsession bsession = itemData.getCurSession();
		BmasterRepository repo = RepositoryFacade.getInstance().getMasterRepository(repositoryName, bsession);
		MasterDetailObject repositoryMDO = RepositoryFacade.getInstance().getMasterDetail(repo.getMasterRepositoryId(), bsession);
		// Maps each attribute display name to its field key; used only to read the condition
		// attributes.
		HashMap<String,String> attrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(repo.getMasterRepositoryId());
    	/**
    	 * The condition that needs to be met for conditionJSON of conditionAttr : conditionValue
    	 */
    	String enabledJSONStr = EnvironmentManager.getInstance().getConfig("external.event.WorkflowSubmit.enabled.conditionJSON");
		// Each key is an attribute name and its value is the exact string the item must hold.
		// Example: {"Status":"Approved"} passes only when Status reads "Approved"; an unmapped or
		// missing attribute reads as empty and fails unless the expected value is also empty.
		JSONObject j = new JSONObject(enabledJSONStr);
		if(j != null && j.length() > 0)	{
			for (Iterator iterator = j.keySet().iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				String val = j.getString(key);
				String dataVal = getItemDataAttrVal(itemData, key, attrNameToSysIdMap);
				// The first mismatch ends the method; the comparison is exact and case-sensitive.
				if(!val.equals(dataVal)) return;
        	}
		}
		/** End Condition JSON */
		/** The list of attributes that when changed will activate the submission to workflow */
    	String attrListStr = EnvironmentManager.getInstance().getConfig("external.event.WorkflowSubmit.diff.contains.attributes");
		// The setting is a quoted, comma-separated list of attribute names; the set gives direct
		// lookups for each diff name.
		HashSet<String> attrListSet = new HashSet<String>(StringUtils.getListFromCSV(attrListStr, "\"", ","));
		boolean process = false;
		// Only a matching diff name counts; the old and new values in the diff are not examined.
		for(RepositoryItemDiff diff : diffList)	{
			if(attrListSet.contains(diff.getName()))	{
				process = true;
				break;
			}				
		}

		if(process) {
			// Starts with only the current item's id; the branches below use its size to choose
			// between one work item for all ids and one work item per id.
			ArrayList<Long> itemIdList = new ArrayList<Long>();
			itemIdList.add(itemData.getItemId());
			HashMap<String, String> workItemPropsToSubmit = new HashMap<String, String>();
			
			String propJSON = EnvironmentManager.getInstance().getConfig("external.event.WorkflowSubmit.propJSON");
			// The property JSON supplies the process, starting point, work item name, user,
			// condition class, update map, submission parameters and flags.
			WorkFlowSettingsConfigObj config = new WorkFlowSettingsConfigObj(propJSON);
			
			// Each getter is wrapped separately, so one failing setting keeps its default without
			// aborting the rest; the user falls back to admin when blank.
			String configEpxUsername = "admin";
			try	{
				configEpxUsername = config.getEpxUser();
				if(configEpxUsername == null || configEpxUsername.equals("")) configEpxUsername = "admin";
			}
			catch(Exception ex){ }
			String configEpxProcessName = "";
			try	{
				configEpxProcessName = config.getProcessName();
			}
			catch(Exception ex){ }
			String configEpxStartingPoint = "";
			try	{
				configEpxStartingPoint = config.getStartingPoint();
			}
			catch(Exception ex){ }
			String configEpxWorkitemName = "";
			try	{
				configEpxWorkitemName = config.getWorkItemName();
			}
			catch(Exception ex){ }
			// Update map: attribute key without the F_ prefix, mapped to the value written on the
			// item before submission. Submission map: parameter name, mapped to a template
			// resolved per item.
			LinkedHashMap<String, String> updateMap = config.getUpdateAttrMap();
			LinkedHashMap<String, String> additionalParamMap = config.getSubmissionMap();
			boolean needToCheckCondtionClass = false;
			boolean needToCheckWorkflowLocked = true;
			boolean needToUpdate = false;
			boolean needAddtionalInfo = false;
        	if(config.getConditionClass() != null && config.getConditionClass().length() > 0)	{
        		needToCheckCondtionClass = true;
        	}
        	//only allow update if action is not delete and multi-select is not allowed. 
        	if(updateMap != null && updateMap.size() > 0 && action != 3 && itemIdList != null)	{
        		// When several ids share one work item, no item is updated.
        		if(itemIdList.size() > 1 && config.isAllowMultiSelect())
        			needToUpdate = false;
        		else
        			needToUpdate = true;	
        	}
        	if(additionalParamMap != null && additionalParamMap.size() > 0)	{
        		needAddtionalInfo = true;
         	}
			Long repositoryId = repositoryMDO.getMasterRepository().getMasterRepositoryId();
			HashMap<String, String> commonPropertyMap = new HashMap<String, String>();
			commonPropertyMap.put("epimAction", getActionStr(action));
			commonPropertyMap.put("repositoryOperation", "itemRegularChange");
			commonPropertyMap.put("repositoryId", String.valueOf(repositoryId));
			commonPropertyMap.put("repositoryName", repositoryMDO.getMasterRepository().getName());
			commonPropertyMap.put("repositoryFriendlyName", repositoryMDO.getMasterRepository().getTabName());
			// itemIds here carries only the current item's id.
			commonPropertyMap.put("itemIds", itemData.getItemId() + "");
			/** Check Submitting USER */
			if(configEpxUsername == null)	{
				if(bsession != null && bsession.getBuser() != null)	{
					commonPropertyMap.put("initiatedUser", bsession.getBuser().getLogin());
					commonPropertyMap.put("initiatedUserId", String.valueOf(bsession.getBuser().getUserId()));
					if(bsession.getBuser().getEmail() != null)
						commonPropertyMap.put("initiatedUserEmailAddr", bsession.getBuser().getEmail());
				}
			}
			else if(bsession != null && bsession.getBuser() != null && bsession.getBuser().getLogin() != null && bsession.getBuser().getLogin().equals(configEpxUsername))	{
				commonPropertyMap.put("initiatedUser", bsession.getBuser().getLogin());
				commonPropertyMap.put("initiatedUserId", String.valueOf(bsession.getBuser().getUserId()));
				if(bsession.getBuser().getEmail() != null)
					commonPropertyMap.put("initiatedUserEmailAddr", bsession.getBuser().getEmail());
			}
			else	{
				// The configured login is looked up; if it is found, no initiating-user properties
				// are added and the work item is created under that login.
				Buser bUserSubmitted = AdminFacade.getInstance().getUser(configEpxUsername, bsession);
				if(bUserSubmitted == null)	{
					//the configured user does not exist: submit the workflow as the session user
					configEpxUsername = bsession.getBuser().getLogin();
					commonPropertyMap.put("initiatedUser", bsession.getBuser().getLogin());
					commonPropertyMap.put("initiatedUserId", String.valueOf(bsession.getBuser().getUserId()));
					if(bsession.getBuser().getEmail() != null)
						commonPropertyMap.put("initiatedUserEmailAddr", bsession.getBuser().getEmail());
				}
			}
    		// Copies extra work item properties into the common map, skipping the keys that steer
    		// the submission itself.
    		for(Map.Entry<String, String> e: workItemPropsToSubmit.entrySet())	{
    			if(e.getKey().equals("configEpxUsername") || e.getKey().equals("epxProcessName") 
    					|| e.getKey().equals("epxStartingPoint") || e.getKey().equals("epxWorkitemName") 
    					|| e.getKey().equals("epxOverideWorkflowLockedCheck"))
    				;
    			else
    				commonPropertyMap.put(e.getKey(), e.getValue());
    		}
    		boolean checkFromCondtionClass = true;
    		if(needToCheckCondtionClass)	{
    			// The class is loaded by name and built with its no-argument constructor; it must
    			// extend BaseWorkFlowConditionFunction, and a false result skips every submission.
    			Class externalConditionClassObj = Class.forName(config.getConditionClass());
    			Object externalConditionClass = externalConditionClassObj.newInstance();
    			checkFromCondtionClass = ((BaseWorkFlowConditionFunction)externalConditionClass).doCondition(repositoryMDO, null, itemIdList, "itemRegularChange", action, workItemPropsToSubmit, bsession);
    		}
    		if(checkFromCondtionClass)	{
    			OrderedHashMap<Long, String> userIdToLoginMap = new OrderedHashMap<Long, String>();
    			
    			// The catalog is used only to validate an item after it has been updated and
    			// stored.
    			BaseCatalog bc = CatalogFactory.getInstance().getCatalog(repositoryMDO.getBProfile(), bsession);
    			// The user id to login map is loaded only when submission parameters exist,
    			// because only the *ByLogin placeholders read it.
    			if(needAddtionalInfo) userIdToLoginMap = AdminFacade.getInstance().getUserLoginMap(bsession);	

    			if(itemIdList != null && itemIdList.size() > 0)	{
   					//if itemIdList.size() > 1 and multi-select is allowed, all item ids go into one work item.
    				//in that case, the epim item attributes are not updated.
       				if(itemIdList.size() > 1 && config.isAllowMultiSelect())	{
       					// Joins all ids with commas, so ids 5, 8 and 9 give "5,8,9", and sends one
       					// work item without item context.
       					HashMap<String, String> resolvedPropertyMap = new HashMap<String, String>();
       					String itemIdsStr = "";
       					for(Long itemId : itemIdList)	{
       						if(itemIdsStr.length() > 0) itemIdsStr += ",";
       						itemIdsStr += itemId;
       					}
       					resolvedPropertyMap.put("itemIds", itemIdsStr);
       					resolvedPropertyMap.put("savedSetId", "");
   						resolvedPropertyMap.putAll(commonPropertyMap);
   						// A null item makes F_ placeholders and item-field placeholders resolve to
   						// empty strings.
   						if(needAddtionalInfo) resolvedPropertyMap.putAll(prepareAdditionalParameters(null, repositoryId, repositoryMDO.getMasterRepository().getName(), additionalParamMap, "itemRegularChange", action, bsession, userIdToLoginMap));
   						getLogger().fine(" before doNewWorkItem : handler = " + repositoryMDO.getMasterRepository().getName() + " repositoryName = " + repositoryMDO.getMasterRepository().getName());
   						newWorkItem(config, resolvedPropertyMap, bsession, configEpxUsername, configEpxProcessName, configEpxStartingPoint, configEpxWorkitemName);
   						getLogger().fine(" after doNewWorkItem : handler = " + repositoryMDO.getMasterRepository().getName() + " repositoryName = " + repositoryMDO.getMasterRepository().getName());
       				}
       				else {	
       					//one work item per item
       					if(needAddtionalInfo) userIdToLoginMap = AdminFacade.getInstance().getUserLoginMap(bsession);
       					for(Long itemId : itemIdList)	{
       						boolean okToSend = true;
       						// The item is fetched again by id through the data facade; this
       						// fetched copy is what the lock check, the updates and the
       						// placeholders read.
       						CustomRepositoryItem curItem = RepositoryDataFacade.getInstance().getItem(itemId, repositoryId, bsession);
       						// An item in the locked workflow state is skipped without notice: no
       						// update, no work item and no error.
       						if(needToCheckWorkflowLocked && curItem.getWorkflowState() != null && curItem.getWorkflowState().longValue() == EPIMConstants.WORKFLOW_STATE_LOCKED)
       							okToSend = false;
       						if(okToSend)	{
       							HashMap<String, String> resolvedPropertyMap = new HashMap<String, String>();
       							resolvedPropertyMap.put("itemIds", String.valueOf(itemId));
       							resolvedPropertyMap.put("savedSetId", "");
       							resolvedPropertyMap.putAll(commonPropertyMap);
       							// Parameters are resolved before the update map is applied, so
       							// placeholders see the values as fetched, not the values written
       							// below.
       							if(needAddtionalInfo) resolvedPropertyMap.putAll(prepareAdditionalParameters(curItem, repositoryId, repositoryMDO.getMasterRepository().getName(), additionalParamMap, "itemRegularChange", action, bsession, userIdToLoginMap));
       							if(needToUpdate)	{
       								//set the configured update values on the item
       								if(updateMap != null && updateMap.size() > 0)	{
       				    				String attrSysId;
       				    				CustomFormatAttrValue cfav;
       				    				for(Map.Entry<String, String> e : updateMap.entrySet())	{
       				    					attrSysId = e.getKey();
       				    					if(attrSysId != null)	{
       				    						// Item map keys carry an F_ prefix and update map
       				    						// keys do not. Example: key 12 with value Pending
       				    						// sets F_12 to Pending, creating the entry if it is
       				    						// absent.
       				    						cfav = curItem.getItemMap().get("F_" + attrSysId);
       				    						if(cfav == null)	{
       				    							cfav = new CustomFormatAttrValue("F_" + attrSysId, e.getValue());
       				    						}
       				    						else	{
       				    							cfav.setValue(e.getValue());
       				    						}		       				    						
       				    						// The put is needed for a newly created value; for
       				    						// an existing one it stores the same object again.
       				    						curItem.getItemMap().put("F_" + attrSysId, cfav);
       				    					}
       				    				}
       								}		       				    					    			
       							}
       							if(needToUpdate) {
       								// The item is stored before the work item is created, so if
       								// storing throws, nothing is sent; validation runs only when
       								// the config flag is set.
       								RepositoryItemFacade.getInstance().storeItem(curItem, false, bsession);
       								if(config.isValidateInd())
       									bc.validateItem(curItem, repositoryMDO, true, false, true, bsession);
  
       							}
       							getLogger().fine(" before doNewWorkItem : handler = " + repositoryMDO.getMasterRepository().getName() + " repositoryName = " + repositoryMDO.getMasterRepository().getName() + " repositoryOperation = " + "itemRegularChange");
       							// A failure reply throws here and leaves the loop, so later ids
       							// are neither updated nor submitted.
       							newWorkItem(config, resolvedPropertyMap, bsession, configEpxUsername, configEpxProcessName, configEpxStartingPoint, configEpxWorkitemName);
       							getLogger().fine(" after doNewWorkItem : handler = " + repositoryMDO.getMasterRepository().getName() + " repositoryName = " + repositoryMDO.getMasterRepository().getName() + " repositoryOperation = " + "itemRegularChange");
       						}				    							    					
       					}	    			
       				}
    			}
    		}
		}
		getLogger().log(Level.FINE, "Leave initiateWorkFlow");
	}

	/**
	 * Posts one work item to the workflow server as a URL-encoded form and checks the reply. Empty
	 * user, process, starting point and name arguments fall back to the config values, and a user
	 * of system is sent as admin. Throws on any I/O error, on a non-empty reply without an epx
	 * element, on a status code other than 100, or on a reply that cannot be parsed.
	 */
	private void newWorkItem(WorkFlowSettingsConfigObj config, HashMap<String, String> resolvedPropertyMap, Bsession bsession,
    		String epxSubmittingUser, String epxProcessName, String epxStartingPoint, String epxWorkitemName) throws Exception {
        StringBuffer retBuf = new StringBuffer();
		// Default failure message, replaced by the server's statusMsg when the reply carries one.
		String statusMsg = "Error submittng new Work Item";
		try	{
			StringBuffer reqParameterStrBuf = new StringBuffer();
			String epxHost = EnvironmentManager.getInstance().getConfig("epx.server.host");
			String epxPort = EnvironmentManager.getInstance().getConfig("epx.server.port"); 
			// The port falls back to 80 when it is not configured.
			if(epxPort == null || epxPort.equals("")) epxPort = "80";
			String epxGId = EnvironmentManager.getInstance().getConfig("epx.server.gId");
			// Plain HTTP to a fixed path on the configured host and port.
			String epxUrl = "http://" + epxHost + ":" + epxPort + "/tm/apps/enable/directCreateWorkItem.jsp";
			reqParameterStrBuf.append("username");
			reqParameterStrBuf.append("=");
			if(epxSubmittingUser != null && !epxSubmittingUser.equals(""))	{
				if(epxSubmittingUser.equals("system"))
					epxSubmittingUser = "admin";
				reqParameterStrBuf.append(URLEncoder.encode(epxSubmittingUser, "UTF-8"));	
			}
			else {
				reqParameterStrBuf.append(URLEncoder.encode(config.getEpxUser().equals("system")?"admin":config.getEpxUser(), "UTF-8"));	
			}
			reqParameterStrBuf.append("&");
			reqParameterStrBuf.append("gId");
			reqParameterStrBuf.append("=");
			reqParameterStrBuf.append(URLEncoder.encode(epxGId, "UTF-8"));
			reqParameterStrBuf.append("&");
			reqParameterStrBuf.append("tm_flowname");
			reqParameterStrBuf.append("=");
			if(epxProcessName != null && !epxProcessName.equals(""))	{
				reqParameterStrBuf.append(URLEncoder.encode(epxProcessName, "UTF-8"));
			}
			else {
				reqParameterStrBuf.append(URLEncoder.encode(config.getProcessName(), "UTF-8"));
			}					
			reqParameterStrBuf.append("&");
			reqParameterStrBuf.append("tm_startingpoint");
			reqParameterStrBuf.append("=");
			if(epxStartingPoint != null && !epxStartingPoint.equals(""))	{
				reqParameterStrBuf.append(URLEncoder.encode(epxStartingPoint, "UTF-8"));
			}
			else	{
				reqParameterStrBuf.append(URLEncoder.encode(config.getStartingPoint(), "UTF-8"));
			}
			reqParameterStrBuf.append("&");
			reqParameterStrBuf.append("tm_workitemname");
			reqParameterStrBuf.append("=");
			if(epxWorkitemName != null && !epxWorkitemName.equals(""))	{
				reqParameterStrBuf.append(URLEncoder.encode(epxWorkitemName, "UTF-8"));
			}
			else {
				reqParameterStrBuf.append(URLEncoder.encode(config.getWorkItemName(), "UTF-8"));
			}
			String val = "";
			reqParameterStrBuf.append("&");
			reqParameterStrBuf.append("externalSessionInfo");
			reqParameterStrBuf.append("=");
			val = bsession.getExternalSessionInfo();
			if(val == null) val = "";
			// Start and end offsets of the encoded session info, recorded so the logged copy can
			// mask exactly that span.
			int sessionInfoStart = reqParameterStrBuf.length();
			reqParameterStrBuf.append(URLEncoder.encode(val, "UTF-8"));
			int sessionInfoEnd = reqParameterStrBuf.length();

			reqParameterStrBuf.append("&");
			reqParameterStrBuf.append("epimUserLoginId");
			reqParameterStrBuf.append("=");
			String epimUserLoginId = "";
			// The session user's login is sent separately from username, which may be the
			// configured user.
			if(bsession.getBuser() != null)	{
				epimUserLoginId = bsession.getBuser().getLogin();
				if(epimUserLoginId == null) epimUserLoginId = "";				
			}
			reqParameterStrBuf.append(URLEncoder.encode(epimUserLoginId, "UTF-8"));

			// Each resolved property becomes another key=value pair with both parts URL-encoded; a
			// null value is sent as the key and an equals sign with nothing after.
			if(resolvedPropertyMap != null && resolvedPropertyMap.size() > 0)	{
				for(Map.Entry<String, String> e : resolvedPropertyMap.entrySet())	{
					if(e != null)	{
						reqParameterStrBuf.append("&");
						reqParameterStrBuf.append(URLEncoder.encode(e.getKey(), "UTF-8"));
						reqParameterStrBuf.append("=");
						if(e.getValue() != null)
							reqParameterStrBuf.append(URLEncoder.encode(e.getValue(), "UTF-8"));
					}
				}
			}
			// the session info is masked in the log
			StringBuffer logParameterStrBuf = new StringBuffer(reqParameterStrBuf);
			// Masking uses the offsets taken while building the buffer, and it is done on the copy
			// so the real request keeps the value.
			logParameterStrBuf.replace(sessionInfoStart, sessionInfoEnd, "***");
			getLogger().fine("reqParameterStrBuf = " + logParameterStrBuf.toString());
			URL url = new URL(epxUrl);
			URLConnection con = url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// writeBytes keeps only the low byte of each char, which leaves the body intact here
			// because URLEncoder output and the literal keys are all ASCII.
			DataOutputStream dataOutputStream = new DataOutputStream(con.getOutputStream());
			dataOutputStream.writeBytes(reqParameterStrBuf.toString());
			dataOutputStream.flush();
			dataOutputStream.close();
			
			// The reply lines are joined without line breaks before parsing.
			InputStream in = con.getInputStream();
			BufferedReader bufReader = new BufferedReader(new InputStreamReader(in));
			String lineStr = bufReader.readLine();
			getLogger().fine("result lineStr = " + lineStr);
			while (lineStr != null) {
				retBuf.append(lineStr);
				lineStr = bufReader.readLine();
				getLogger().fine("result - lineStr = " + lineStr);
			}

			in.close();
    		getLogger().fine("retBuf = " + retBuf.toString());
		}
		catch(Exception ex)	{
			ex.printStackTrace();
			throw ex;
		}
		try	{
			if(retBuf != null && retBuf.length() > 0)	{
				// The reply is XML that org.json turns into nested objects, for example epx
				// containing createWorkItem containing statusCode 100. An empty reply is accepted
				// without any check.
				JSONObject xmlJSONObj = XML.toJSONObject(retBuf.toString());
				if(!xmlJSONObj.has("epx"))
					throw new Exception (statusMsg);	
				JSONObject epxO =  xmlJSONObj.getJSONObject("epx") ;
				// A reply that has epx but no createWorkItem is treated as success.
				if(!epxO.has("createWorkItem"))
					return;
				JSONObject createWorkItemO = epxO.getJSONObject("createWorkItem");
				// -9999 marks a missing or non-numeric code, which then fails the check against
				// 100.
				int statusCode = -9999;
				if(createWorkItemO.has("statusCode"))
					try	{ statusCode = createWorkItemO.getInt("statusCode"); }
        			catch (Exception ex) { statusCode = -9999; } 

				if(createWorkItemO.has("statusMsg"))
						statusMsg = createWorkItemO.getString("statusMsg");
				// Only 100 counts as success; the exception carries the server's message if one
				// was given, otherwise the default.
				if(statusCode != 100)
					throw new Exception (statusMsg);
			}		
		}
		catch(JSONException je)	{
			// Parse errors are wrapped in a plain Exception along with the status message.
			throw new Exception (statusMsg + " " + je.toString());
		}
    }

	/**
	 * Builds the per-item submission parameters from the template map. A template without [ is
	 * copied as it is, and a null template becomes the text "null" through StringBuffer.append;
	 * all others are expanded by resolveValue. Example: the template "[epimAction]-[F_7]" with
	 * action 1 and F_7 holding "Red" gives "update-Red". The result is a HashMap, so the template
	 * order is not kept.
	 */
	private HashMap<String, String> prepareAdditionalParameters(CustomRepositoryItem curItem, Long repositoryId, String repositoryName, LinkedHashMap<String, String> additionalParamMap, String repositoryOperation, int action, Bsession bsession, HashMap<Long, String> userIdToLoginMap)	{
  		HashMap<String, String> curAdditionalParamMap = new HashMap<String, String>();
  		//key : parameter name, value : resolved value in string format
  		String paramName;
  		String paramVar;
  		StringBuffer resolvedVal = null;
  		for(Map.Entry<String, String> e1: additionalParamMap.entrySet())	{
    			paramName = e1.getKey();
    			paramVar = e1.getValue();
    			resolvedVal = new StringBuffer();
    			if(paramVar == null || paramVar.equals("") || paramVar.indexOf("[") == (-1))	{
    				resolvedVal.append(paramVar);
    			}
    			else	{
					resolveValue(paramVar, resolvedVal, curItem, getActionStr(action), repositoryId, repositoryName, bsession, repositoryOperation, userIdToLoginMap);
    			}
    			curAdditionalParamMap.put(paramName, resolvedVal.toString());
  		}
  		return curAdditionalParamMap;
	}

	/**
	 * Scans the template one character at a time, copying plain text and replacing each [name]
	 * with a value. Names starting with F_ read the item's attribute map, a fixed set of names
	 * reads the arguments and session, and any other name goes to resolveNonXmlValue, which
	 * appends nothing for an unknown name. A [ with no closing ] is copied literally and scanning
	 * goes on after it. Always returns true.
	 */
	private boolean resolveValue(String definedString, StringBuffer resolvedVal, CustomRepositoryItem theItem, String action, Long repositoryId, String repositoryName, Bsession bsession, String repositoryOperation, HashMap<Long, String> userIdToLoginMap)	{
		if(definedString == null || definedString.equals(""))
			return true;
		else if(definedString.indexOf("[") == (-1))
		{
			resolvedVal.append(definedString);
			return true;
		}
			// Width of the opening and closing brackets, one character each, used to step past a
			// placeholder.
			int refTagLen = "[".length();

			String curAttrName = null;
			String curVal = "";
			int len = definedString.length() - 1;
			int keyLen = (-1);
			for(int pos = 0; pos <= len; pos ++){
				char curChar = definedString.charAt(pos);
				if(curChar == "[".charAt(0))	{
					// A [ as the last character cannot open a name, so it is copied and the scan
					// ends.
					if(pos == len)
					{
						resolvedVal.append(curChar);
						return true;
					}
					// Length of the text between this [ and the next ], or -1 when no name can be
					// read.
					keyLen = getReferencedAttrKeyLength(definedString, pos);
					getLogger().fine("  pos = " + pos + " referencedWivPropertyKeyLength = " + keyLen);
					if(keyLen == (-1))
					{
						resolvedVal.append(curChar);
					}
					else
					{
						curVal = "";
						// Example: in "ab[F_3]c" at pos 2 the key length is 3, so the name is
						// "F_3".
						curAttrName = definedString.substring(pos + refTagLen, pos + refTagLen + keyLen);
						getLogger().fine("curAttrName = " + curAttrName);
						// A missing item, a missing attribute or a null value all give an empty
						// string.
						if(curAttrName != null && curAttrName.startsWith("F_")) {													
							if(theItem != null && theItem.getItemId() != null && theItem.getItemMap() != null)
							{
								CustomFormatAttrValue curKvp  = theItem.getItemMap().get(curAttrName);
								if(curKvp != null)
									curVal = curKvp.getValue();
							}
							if(curVal == null) curVal = "";
							resolvedVal.append(curVal);							
						}
						else if (curAttrName != null)	{
							if(curAttrName.equals("epimAction"))
								resolvedVal.append(action);							
							else if(curAttrName.equals("epimRepoName") || curAttrName.equals("repositoryName"))								
								resolvedVal.append(repositoryName);
							else if(curAttrName.equals("initiatedUser"))	{
								if(bsession != null && bsession.getBuser() != null)
									resolvedVal.append(bsession.getBuser().getLogin());
							}
							else if(curAttrName.equals("initiatedUserId"))	{
								if(bsession != null && bsession.getBuser() != null)
									resolvedVal.append(String.valueOf(bsession.getBuser().getUserId()));
							}
							else if(curAttrName.equals("repositoryOperation"))
								resolvedVal.append(repositoryOperation);						
							else if(curAttrName.equals("repositoryId"))
								resolvedVal.append(repositoryId);
							else if(curAttrName.equals("epimItemActions"))	{
								// Appends the configured update text when the attribute timestamp
								// differs from the creation time, otherwise (including when either
								// is null) the configured new text; with no item, nothing is
								// added.
								resolvedVal.append("");							
								if(theItem != null && theItem.getItemId() != null)	{
		                            	// Check item last update datetime and creation date
		             					if((theItem.getAttrLastUpdateDatetime() != null) && (theItem.getCreationDatetime() != null) && (!theItem.getAttrLastUpdateDatetime().equals(theItem.getCreationDatetime())))	{
		             						// update
		             						resolvedVal.append(EnvironmentManager.getInstance().getConfig("integration.epim.item.action.update", "update"));
		             					}
		             					else {
		             						// new
		    	         					resolvedVal.append(EnvironmentManager.getInstance().getConfig("integration.epim.item.action.new", "new"));
		             					}
	             					}
	           				 	}
							else resolveNonXmlValue(curAttrName, resolvedVal, theItem, userIdToLoginMap);
						}
						// Moves past the name and its closing bracket, and the loop's own
						// increment adds the last step. Example: at pos 2 with key length 3, pos
						// becomes 2 + 1 + 3 + 1 - 1 = 6, the ], and scanning resumes at 7.
						pos += refTagLen + keyLen + refTagLen - 1; 
					}
				}
				else
				{
					resolvedVal.append(curChar);
				}
			}		
		return true;
	}
	
	/**
	 * Returns the distance from the character after pos to the next ], which is the name length.
	 * Returns -1 when value is empty, pos is out of range, fewer than two characters follow pos,
	 * or no ] follows. Examples: "[ab]" at pos 0 gives 2, "[]" gives -1 and "[]x" gives 0.
	 */
	private static int getReferencedAttrKeyLength(String value, int pos)   {
		if(value == null || value.equals("")) return (-1);
		if(pos >= value.length()) return (-1);
		int res = (-1);
		int refTagLen = "[".length();
		if(pos + refTagLen >= value.length()) return res;
		String subStr = value.substring(pos + refTagLen);
		if(subStr.length() <= refTagLen) return res;
		if(subStr.length() <= refTagLen) return res;
		int keyLen = (-1);
		int endTagIndex = subStr.indexOf("]");
		if(endTagIndex != (-1))
			keyLen = endTagIndex;
		
		res = keyLen;
		return res;   }
	
	/**
	 * Appends the value for one of the item's built-in fields; most names are accepted in both an
	 * upper-case column form and a camel-case form. With no item, or an item without an id, a
	 * known name still returns true but appends nothing. Returns false only for an unknown name,
	 * which also appends nothing.
	 */
	private static boolean resolveNonXmlValue(String definedString, StringBuffer resolvedVal, CustomRepositoryItem theItem, HashMap<Long, String> userIdToLoginMap)
	{
		String curVal = "";

		resolvedVal.append("");
		
		if((definedString.equals("itemId")) || (definedString.equals("ITEM_ID")))
		{
			if(theItem != null && theItem.getItemId() != null)
				resolvedVal.append(String.valueOf(theItem.getItemId()));
		}
		else if((definedString.equals("CREATION_DATETIME")) || (definedString.equals("creationDatetime")))
		{
			if(theItem != null && theItem.getItemId() != null)
			{
				curVal = "";
				if(theItem.getCreationDatetime() != null)
					synchronized(sd){ curVal = sd.format(theItem.getCreationDatetime()); }
				resolvedVal.append(curVal);
			}
		}
		else if((definedString.equals("CREATED_BY")) || (definedString.equals("createdBy")))
		{
			if(theItem != null && theItem.getItemId() != null)
			{
				// String form of the stored creator id.
				curVal = String.valueOf(theItem.getCreatedBy());
				resolvedVal.append(curVal);
			}
		}
		else if(definedString.equals("createdByLogin"))
		{
			if(theItem != null && theItem.getItemId() != null)
			{
				// The creator id is boxed to look up its login; an id missing from the map gives
				// an empty string, and initiateWorkFlow loads the map whenever parameters are
				// resolved.
				Long userId = new Long(theItem.getCreatedBy());
				if(userId != null)
				{
					curVal = userIdToLoginMap.get(userId);
					if(curVal == null) curVal = "";
				}
				resolvedVal.append(curVal);
			}
		}
		else if((definedString.equals("LAST_UPDATE_DATETIME")) || (definedString.equals("lastUpdateDatetime")))
		{
			if(theItem != null && theItem.getItemId() != null)
			{
				curVal = "";
				if(theItem.getLastUpdateDatetime() != null)
					synchronized(sd){ curVal = sd.format(theItem.getLastUpdateDatetime()); }
				resolvedVal.append(curVal);
			}
		}
		else if((definedString.equals("LAST_UPDATE_BY")) || (definedString.equals("lastUpdatedBy")))
		{
			if(theItem != null && theItem.getItemId() != null)
			{
				curVal = String.valueOf(theItem.getLastUpdateBy());
				resolvedVal.append(curVal);
			}
		}
		else if(definedString.equals("lastUpdatedByLogin"))
		{
			if(theItem != null && theItem.getItemId() != null)
			{
				Long userId = new Long(theItem.getLastUpdateBy());
				if(userId != null)
				{
					curVal = userIdToLoginMap.get(userId);
					if(curVal == null) curVal = "";
				}
				resolvedVal.append(curVal);
			}
		}
		else if((definedString.equals("ATTR_LAST_UPDATE_DATETIME")) || (definedString.equals("attrLastUpdateDatetime")))
		{
			if(theItem != null && theItem.getItemId() != null)
			{
				curVal = "";
				if(theItem.getAttrLastUpdateDatetime() != null)
					synchronized(sd){ curVal = sd.format(theItem.getAttrLastUpdateDatetime()); }
				resolvedVal.append(curVal);
			}
		}
		else if((definedString.equals("ATTR_LAST_UPDATE_BY")) || (definedString.equals("attrlastUpdatedBy")))
		{
			if(theItem != null && theItem.getItemId() != null)
			{
				curVal = String.valueOf(theItem.getAttrLastUpdateBy());
				resolvedVal.append(curVal);
			}
		}
		else if(definedString.equals("attrlastUpdatedByLogin"))
		{
			if(theItem != null && theItem.getItemId() != null)
			{
				Long userId = new Long(theItem.getAttrLastUpdateBy());
				if(userId != null)
				{
					curVal = userIdToLoginMap.get(userId);
					if(curVal == null) curVal = "";
				}
				resolvedVal.append(curVal);
			}
		}
		else if((definedString.equals("HAS_ERROR_IND")) || (definedString.equals("hasErrorInd")))
		{
			if(theItem != null && theItem.getItemId() != null)
			{
				// A null indicator gives an empty string, unlike IS_DUPLICATE below, which
				// defaults to 0.
				curVal = theItem.getHasErrorInd() == null ? "" : String.valueOf(theItem.getHasErrorInd());
				resolvedVal.append(curVal);
			}
		}
		else if((definedString.equals("HAS_ERROR_IND_1")) || (definedString.equals("hasErrorInd1")))
		{
			if(theItem != null && theItem.getItemId() != null)
			{
				curVal = theItem.getHasErrorInd1() == null ? "" : String.valueOf(theItem.getHasErrorInd1());
				resolvedVal.append(curVal);
			}
		}
		else if((definedString.equals("HAS_ERROR_IND_2")) || (definedString.equals("hasErrorInd2")))
		{
			if(theItem != null && theItem.getItemId() != null)
			{
				curVal = theItem.getHasErrorInd2() == null ? "" : String.valueOf(theItem.getHasErrorInd2());
				resolvedVal.append(curVal);
			}
		}
		else if((definedString.equals("HAS_ERROR_IND_3")) || (definedString.equals("hasErrorInd3")))
		{
			if(theItem != null && theItem.getItemId() != null)
			{
				curVal = theItem.getHasErrorInd3() == null ? "" : String.valueOf(theItem.getHasErrorInd3());
				resolvedVal.append(curVal);
			}
		}		
        else if((definedString.equals("HAS_ERROR_IND_4")) || (definedString.equals("hasErrorInd4")))
        {
                if(theItem != null && theItem.getItemId() != null)
                {
                        curVal = theItem.getHasErrorInd4() == null ? "" : String.valueOf(theItem.getHasErrorInd4());
                        resolvedVal.append(curVal);
                }
        }
        else if((definedString.equals("HAS_ERROR_IND_5")) || (definedString.equals("hasErrorInd5")))
        {
                if(theItem != null && theItem.getItemId() != null)
                {
                        curVal = theItem.getHasErrorInd5() == null ? "" : String.valueOf(theItem.getHasErrorInd5());
                        resolvedVal.append(curVal);
                }
        }
		else if((definedString.equals("RECORD_STATE")) || (definedString.equals("recordState")))
		{
			if(theItem != null && theItem.getItemId() != null)
			{
				// Prefers the state's text form, then its numeric value, then an empty string.
				curVal = theItem.getRecordStateString() == null? (theItem.getRecordState() == null?"":String.valueOf(theItem.getRecordState())): theItem.getRecordStateString();
				resolvedVal.append(curVal);
			}
		}
		else if((definedString.equals("WORKFLOW_STATE")) || (definedString.equals("workflowState")))
		{
			if(theItem != null && theItem.getItemId() != null)
			{
				curVal = theItem.getWorkflowStateString() == null? (theItem.getWorkflowState() == null?"":String.valueOf(theItem.getWorkflowState())): theItem.getWorkflowStateString();
				resolvedVal.append(curVal);
			}
		}
		else if((definedString.equals("PRODUCTION_STATE")) || (definedString.equals("productionState")))
		{
			if(theItem != null && theItem.getItemId() != null)
			{
				curVal = theItem.getProductionStateString() == null? (theItem.getProductionState() == null?"":String.valueOf(theItem.getProductionState())): theItem.getProductionStateString();
				resolvedVal.append(curVal);
			}
		}
		else if((definedString.equals("IS_DUPLICATE")) || (definedString.equals("isDuplicate")))
		{
			if(theItem != null && theItem.getItemId() != null)
			{
				// A null duplicate flag is sent as 0.
				curVal = theItem.getIsDuplicate() == null ? "0" : String.valueOf(theItem.getIsDuplicate());
				resolvedVal.append(curVal);
			}
		}
		else if((definedString.equals("MESSAGE_ID")) || (definedString.equals("messageId")))
		{
			if(theItem != null && theItem.getItemId() != null)
			{
				curVal = theItem.getStateUpdateMsg() == null ? "" : theItem.getStateUpdateMsg();
				resolvedVal.append(curVal);
			}
		}
		else if((definedString.equals("TRANSACTION_ID")) || (definedString.equals("transactionId")))
		{
			if(theItem != null && theItem.getItemId() != null)
			{
				curVal = theItem.getTransactionId() == null ? "" : theItem.getTransactionId();
				resolvedVal.append(curVal);
			}
		}
		else 
		{
			// Unknown names append nothing, and resolveValue ignores this result, so the
			// placeholder simply drops out of the text.
			return false;
		}
		return true;
	}
	
	/**
	 * Maps the numeric action code to the text sent as epimAction: 0 new, 1 update, 2 delist, 3
	 * delete, 4 publish; any other code, such as 7 or -1, is reported as update.
	 */
	private static String getActionStr(int action){
		String actionStr = "";
		if (action == 0)
			actionStr = "new";
		else if (action == 1)
			actionStr = "update";
		else if (action == 2)
			actionStr = "delist";
		else if (action == 3)
			actionStr = "delete";
		else if (action == 4)
			actionStr = "publish";
		else
			actionStr = "update";
		
		return actionStr;
	}   
}
