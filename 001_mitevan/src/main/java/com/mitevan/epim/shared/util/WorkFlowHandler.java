/*
 * Turns a repository event into one or more work-item creation requests sent over HTTP to an
 * external workflow server. initiateRepositoryWorkFlow looks up the workflow settings for the
 * repository and checks the sync mode and an optional pluggable condition. It then gathers common
 * properties about the action and the initiating user, and sends one request per publish, pending
 * change, saved set, multi-selection or individual item. Each request's parameters combine those
 * common properties with configured additional parameters, whose bracketed tokens are resolved
 * against the current item by prepareAdditionalParameters, resolveValue, resolveNonXmlValue and
 * getReferencedAttrKeyLength. newWorkItem posts the form-encoded request and turns any reply that
 * does not report success into an exception. The only shared state is the static logger, the
 * environment manager and one date formatter used under a lock.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.WorkFlowFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Holds no instance fields; initiateRepositoryWorkFlow and every static helper work only on their
 * arguments and the static members below.
 */
public class WorkFlowHandler {
	private static final EPIMLogger appLogger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	private static final EnvironmentManager envMgr	       = EnvironmentManager.getInstance();
	/**
	 * Pattern for item dates in resolved parameters, read once when the class loads, with
	 * MM/dd/yyyy HH:mm:ss as the fallback; a later change to that message is not picked up by this
	 * class.
	 */
	private static String TIMESTAMP_FORMAT = envMgr.getMessageByLocale("epim.external.timestamp.format", null, "MM/dd/yyyy HH:mm:ss");
	/**
	 * One formatter shared by all threads; SimpleDateFormat keeps mutable state, so every use in
	 * resolveNonXmlValue formats inside synchronized on this object.
	 */
	private static SimpleDateFormat sd = new SimpleDateFormat(TIMESTAMP_FORMAT);
	
	public void initiateRepositoryWorkFlow(MasterDetailObject repositoryMDO, Long savedSetId, ArrayList<Long> itemIdList,String repositoryOperation,int action, HashMap<String, String> workItemPropsToSubmit, boolean eventSyncInd, Bsession bsession) throws Exception
	{

        // Settings are chosen from the master repository plus the caller's properties; a null
        // result means nothing is configured, and the call aborts before any other work.
        WorkFlowSettingsConfigObj config = WorkFlowFacade.getInstance().getWorkflowHandlerObj(repositoryMDO.getMasterRepository(), workItemPropsToSubmit, bsession);

		if(config==null){
			throw new Exception("No valid workflow configured for the given repository: " + repositoryMDO.getMasterRepository().getName() + " repositoryOperation = " + repositoryOperation);
		}

		// This check runs after the configuration lookup, so an unconfigured repository still
		// fails for these operations, while a configured one returns here with nothing submitted.
		if (repositoryOperation != null && 
			(repositoryOperation.equals("itemPendingChange") || repositoryOperation.equals("publish"))) {
			return;
		}
		
		     
		// Control keys read from the caller's properties; they steer the request line built in
		// newWorkItem and are removed from the properties forwarded to the work item.
		String epxSubmittingUser = null;
    	String epxProcessName = null;
    	String epxStartingPoint = null;
    	String epxWorkitemName = null;
    	boolean overideWorkflowLockedCheck =  false;
    	
        if(workItemPropsToSubmit!=null){
        	epxSubmittingUser = workItemPropsToSubmit.get("epxSubmittingUser");
        	epxProcessName = workItemPropsToSubmit.get("epxProcessName");
        	epxStartingPoint = workItemPropsToSubmit.get("epxStartingPoint");
        	epxWorkitemName = workItemPropsToSubmit.get("epxWorkitemName");
        	String overideWorkflowLockedCheckStr = workItemPropsToSubmit.get("epxOverideWorkflowLockedCheck");
        	// Only the exact string 1 turns off the lock check; any other value, such as true,
        	// leaves it on.
        	if (overideWorkflowLockedCheckStr != null && overideWorkflowLockedCheckStr.equals("1")){
        		overideWorkflowLockedCheck =  true;
        	}
           
        }

        // updateMap pairs attribute system ids with values to write into each item; the submission
        // map pairs parameter names with a constant or a bracket pattern.
        LinkedHashMap<String,String> updateMap = config.getUpdateAttrMap();
        LinkedHashMap<String,String> additionalParamMap = config.getSubmissionMap();

		// if eventSyncInd is not what the handler expects, reject the request.
		if((eventSyncInd==true && config.isSync()==false) || (eventSyncInd==false && config.isSync()==true)){			
			appLogger.severe("Skip the handler: " + repositoryMDO.getMasterRepository().getName() + ", because different eventSyncInd = " + String.valueOf(eventSyncInd) + " and config.eventSyncInd = " + String.valueOf(config.isSync()));
			
            Object[] vargs = {repositoryMDO.getMasterRepository().getName(), repositoryOperation, String.valueOf(eventSyncInd), String.valueOf(config.isSync())};
            throw new CatalogException("WorkFlowHandler", "workflow.facade.error.initiate.invalidEventSyncInd", vargs, bsession);
		}
		
		
		
		boolean needToCheckCondtionClass = false;
		boolean needToCheckWorkflowLocked = true;
		if (overideWorkflowLockedCheck){
			needToCheckWorkflowLocked = false;
		}
		
		
		//
		// If the settings have a valid condition class name, get the class object and prepare to check it.
		//
			
		boolean needToUpdate = false;

		boolean needAddtionalInfo = false;
		
		// A null or empty class name means no condition, so the check result below keeps its
		// default of true.
		if(config.getConditionClass()!=null && config.getConditionClass().length()>0){
			needToCheckCondtionClass = true;
		}
		
		
		// check to see if there is a need to update the object
		if(updateMap!=null && updateMap.size()>0 && repositoryOperation.equals("itemRegularChange") && action!=3 && itemIdList!=null){
			
			if(itemIdList.size()>1 && config.isAllowMultiSelect()){
				needToUpdate = false;
			}
			else{
				needToUpdate = true;
			}
		}

		if(additionalParamMap!=null && additionalParamMap.size()>0 ){
			needAddtionalInfo = true;
		}	
				
		Long repositoryId = repositoryMDO.getMasterRepository().getMasterRepositoryId();
		HashMap<String, String> commonPropertyMap = new HashMap<String, String>();			
		// These properties go with every request; the action code is translated by getActionStr,
		// e.g. 2 becomes delist.
		commonPropertyMap.put("epimAction", getActionStr(action));
		commonPropertyMap.put("repositoryOperation", repositoryOperation);
		commonPropertyMap.put("repositoryId", String.valueOf(repositoryId));
		commonPropertyMap.put("repositoryName",repositoryMDO.getMasterRepository().getName());
		commonPropertyMap.put("repositoryFriendlyName",repositoryMDO.getMasterRepository().getTabName());

		// When the named submitter is the session's own login, the session user fills the
		// initiatedUser fields without a lookup.
		if(epxSubmittingUser!=null && bsession!=null && bsession.getBuser()!=null && bsession.getBuser().getLogin()!=null && bsession.getBuser().getLogin().equals(epxSubmittingUser)){
			commonPropertyMap.put("initiatedUser", bsession.getBuser().getLogin());
			commonPropertyMap.put("initiatedUserId", String.valueOf( bsession.getBuser().getUserId()));
			if(bsession.getBuser().getEmail()!=null){
				commonPropertyMap.put("initiatedUserEmailAddr", bsession.getBuser().getEmail());
			}
		}
		else if(epxSubmittingUser!=null){
			// Otherwise the named login is looked up; when it is found, that user's stored login
			// replaces the caller's text and is later sent as the username parameter.
			Buser bUserSubmitted = AdminFacade.getInstance().getUser(epxSubmittingUser, bsession);
			if(bUserSubmitted!=null){
				epxSubmittingUser = bUserSubmitted.getLogin();
				commonPropertyMap.put("initiatedUser", bUserSubmitted.getLogin());
				commonPropertyMap.put("initiatedUserId", String.valueOf( bUserSubmitted.getUserId()));
				if(bUserSubmitted.getEmail()!=null){
					commonPropertyMap.put("initiatedUserEmailAddr", bUserSubmitted.getEmail());
				}
			}
			else{
				// For an unknown submitter, clearing the name makes newWorkItem fall back to the
				// configured user, and no initiatedUser fields are sent.
				epxSubmittingUser = null;
			}
		}
		else if(bsession!=null && bsession.getBuser()!=null ){
			commonPropertyMap.put("initiatedUser", bsession.getBuser().getLogin());
			commonPropertyMap.put("initiatedUserId", String.valueOf( bsession.getBuser().getUserId()));
			if(bsession.getBuser().getEmail()!=null){
				commonPropertyMap.put("initiatedUserEmailAddr", bsession.getBuser().getEmail());
			}				
		}


        if(workItemPropsToSubmit!=null){
        for(Map.Entry<String, String> e : workItemPropsToSubmit.entrySet()){

        	// Every other caller property is forwarded. These puts come after the computed ones,
        	// so a caller key such as repositoryName replaces the computed value.
        	if(!e.getKey().equals("epxSubmittingUser") 
        		&& !e.getKey().equals("epxProcessName")  
	    		&& !e.getKey().equals("epxStartingPoint")
	    		&& !e.getKey().equals("epxWorkitemName")
	    		&& !e.getKey().equals("epxOverideWorkflowLockedCheck")			
	    	){
        		
        		commonPropertyMap.put(e.getKey(), e.getValue());
        	}
        }	
        }
				
		
		boolean checkFromCondtionClass = true;
        if(needToCheckCondtionClass){
        	// The class is loaded by name and built with its no-argument constructor on every
        	// call, and it must be a BaseWorkFlowConditionFunction or the cast throws. A false
        	// result ends the call with nothing sent.
        	Class<?> externalConditionClassObj = Class.forName(config.getConditionClass());
			Object externalConditionClass = externalConditionClassObj.newInstance();
			checkFromCondtionClass = ((BaseWorkFlowConditionFunction)externalConditionClass).doCondition(repositoryMDO,savedSetId, itemIdList, repositoryOperation, action,workItemPropsToSubmit, bsession);		
	
        } 
        //we need to continue to check whether need to submit this create new work item request or not.
		if(checkFromCondtionClass){

			// Stays empty unless additional parameters are configured; in that case it maps user
			// ids to logins for the login tokens resolved later.
			OrderedHashMap<Long, String> userIdToLoginMap = new OrderedHashMap<Long, String>();

            // Catalog for the repository's profile; it is used only to validate updated items on
            // the per-item path.
            BaseCatalog bc = CatalogFactory.getInstance().getCatalog(repositoryMDO.getBProfile(), bsession);            				
			
			if(needAddtionalInfo){
				userIdToLoginMap = AdminFacade.getInstance().getUserLoginMap(bsession);
			}
			
			// Publish requests name no item or saved set, so additional parameters are resolved
			// with a null item and every item-based token comes out empty.
			if (repositoryOperation.equals("publish")){
				HashMap<String, String> resolvedPropertyMap = new HashMap<String, String>();
				// put some default value even we do not have any savedSetId
    	        resolvedPropertyMap.put("savedSetId", "");
    	        resolvedPropertyMap.put("itemIds","");
    	        resolvedPropertyMap.putAll(commonPropertyMap);
				if(needAddtionalInfo){  	        	
	    			resolvedPropertyMap.putAll(prepareAdditionalParameters(null,repositoryId,repositoryMDO.getMasterRepository().getName(), additionalParamMap, repositoryOperation,action, bsession, userIdToLoginMap));
		        }

				appLogger.fine(" before doNewWorkItem : handler = " + repositoryMDO.getMasterRepository().getName() + " repositoryName = " + repositoryMDO.getMasterRepository().getName() + " repositoryOperation = " + repositoryOperation);

	            newWorkItem(config, resolvedPropertyMap, bsession, epxSubmittingUser,epxProcessName,epxStartingPoint,epxWorkitemName);
				
				appLogger.fine(" after doNewWorkItem : handler = " + repositoryMDO.getMasterRepository().getName() + " repositoryName = " + repositoryMDO.getMasterRepository().getName() + " repositoryOperation = " + repositoryOperation);

			}
			else if (repositoryOperation.equals("itemPendingChange")){
				// Built the same way as a publish request, with empty savedSetId and itemIds and
				// no item for token resolution.
				HashMap<String, String> resolvedPropertyMap = new HashMap<String, String>();
				// put some default value even we do not have any savedSetId
    	        resolvedPropertyMap.put("savedSetId", "");
    	        resolvedPropertyMap.put("itemIds","");
    	        resolvedPropertyMap.putAll(commonPropertyMap);
				if(needAddtionalInfo){  	        	
	    			resolvedPropertyMap.putAll(prepareAdditionalParameters(null,repositoryId,repositoryMDO.getMasterRepository().getName(), additionalParamMap, repositoryOperation,action, bsession, userIdToLoginMap));
		        }
				
					
				appLogger.fine(" before doNewWorkItem : handler = " + repositoryMDO.getMasterRepository().getName() + " repositoryName = " + repositoryMDO.getMasterRepository().getName() + " repositoryOperation = " + repositoryOperation);
	            newWorkItem(config, resolvedPropertyMap, bsession, epxSubmittingUser,epxProcessName,epxStartingPoint,epxWorkitemName);
				
				appLogger.fine(" after doNewWorkItem : handler = " + repositoryMDO.getMasterRepository().getName() + " repositoryName = " + repositoryMDO.getMasterRepository().getName() + " repositoryOperation = " + repositoryOperation);
			}
			else if(savedSetId!=null){
	
		        // The set's name is read right away, so savedSetId must refer to a set that
		        // getSavedSet returns.
		        BsavedSet ss = SavedSetFacade.getInstance().getSavedSet(savedSetId, bsession);
		        HashMap<String, String> resolvedPropertyMap = new HashMap<String, String>();
	    	        resolvedPropertyMap.put("savedSetId",savedSetId+"");
	    	        resolvedPropertyMap.put("savedSetName", ss.getName());
	    	        resolvedPropertyMap.put("itemIds","");
	    	        resolvedPropertyMap.putAll(commonPropertyMap);
			
			    if(needAddtionalInfo){  	        	
		    			resolvedPropertyMap.putAll(prepareAdditionalParameters(null,repositoryId,repositoryMDO.getMasterRepository().getName(), additionalParamMap, repositoryOperation,action, bsession, userIdToLoginMap));
			    }
			    

				appLogger.fine(" before doNewWorkItem : handler = " + repositoryMDO.getMasterRepository().getName() + " repositoryName = " + repositoryMDO.getMasterRepository().getName() + " repositoryOperation = " + repositoryOperation);					
			    newWorkItem(config, resolvedPropertyMap, bsession, epxSubmittingUser,epxProcessName,epxStartingPoint,epxWorkitemName);
				appLogger.fine(" after doNewWorkItem : handler = " + repositoryMDO.getMasterRepository().getName() + " repositoryName = " + repositoryMDO.getMasterRepository().getName() + " repositoryOperation = " + repositoryOperation);					
		
			}
			else if(itemIdList!=null && itemIdList.size()>0){
				
				// if select more than one items and allow multiselection, we send one request for all items selected
				if(itemIdList.size()>1 && config.isAllowMultiSelect()){
					
	    	        	HashMap<String, String> resolvedPropertyMap = new HashMap<String, String>();					

	    	        	String itemIdsStr =  "";
	    	        	
	    	        	// Joins the ids with commas and no spaces, e.g. ids 5, 7 and 9 give 5,7,9.
	    	        	for(Long itemId : itemIdList){
	    	        		if(itemIdsStr.length()>0){
	    	        			itemIdsStr += ",";
	    	        		}
	    	        		itemIdsStr += itemId;    	        		
	    	        	}
	    	        	
	    	        	resolvedPropertyMap.put("itemIds", itemIdsStr);
	    	        	// put some default value even we do not have any savedSetId
	        	        resolvedPropertyMap.put("savedSetId", "");
	        	        resolvedPropertyMap.putAll(commonPropertyMap);
	    				if(needAddtionalInfo){  	        	
	        	        	resolvedPropertyMap.putAll(prepareAdditionalParameters(null,repositoryId,repositoryMDO.getMasterRepository().getName(), additionalParamMap, repositoryOperation,action, bsession, userIdToLoginMap));
	    		        }

						
						appLogger.fine(" before doNewWorkItem : handler = " + repositoryMDO.getMasterRepository().getName() + " repositoryName = " + repositoryMDO.getMasterRepository().getName() + " repositoryOperation = " + repositoryOperation);
	    		        newWorkItem(config, resolvedPropertyMap, bsession, epxSubmittingUser,epxProcessName,epxStartingPoint,epxWorkitemName);
						appLogger.fine(" after doNewWorkItem : handler = " + repositoryMDO.getMasterRepository().getName() + " repositoryName = " + repositoryMDO.getMasterRepository().getName() + " repositoryOperation = " + repositoryOperation);
	    		        
	    		        return;					
				}

				// check to see whether need to add the property to items.
				if(needAddtionalInfo){
					userIdToLoginMap = AdminFacade.getInstance().getUserLoginMap(bsession);
				}
					
	        	// Handles the remaining cases, one request per item: a single id, or several ids
	        	// when multi-select is off.
	        	for(Long itemId : itemIdList){
	        		
	        		boolean okToSend = true;	        		
	        		// The loaded item is dereferenced at once, so every id must exist in this
	        		// repository.
	        		CustomRepositoryItem curItem = RepositoryDataFacade.getInstance().getItem(itemId, repositoryId, bsession);
	        		// before send the request, we have to check whether the items is locked by other workflow or not, if yes, then we can not send the request.
	
	        		if(needToCheckWorkflowLocked && (curItem.getWorkflowState()!=null && curItem.getWorkflowState().longValue()==EPIMConstants.WORKFLOW_STATE_LOCKED)){
	        			okToSend = false;
	        		}	        		
	        		
	        		if(okToSend){

	        			HashMap<String, String> resolvedPropertyMap = new HashMap<String, String>();					            
	        	        resolvedPropertyMap.put("itemIds", String.valueOf(itemId));
	        	        resolvedPropertyMap.put("savedSetId", "");
	        	        resolvedPropertyMap.putAll(commonPropertyMap);
	    				if(needAddtionalInfo){  	        	
	        	        	// Additional parameters are resolved from the item before the update
	        	        	// below, so bracket tokens see the values from before the update.
	        	        	resolvedPropertyMap.putAll(prepareAdditionalParameters(curItem, repositoryId,repositoryMDO.getMasterRepository().getName(),additionalParamMap, repositoryOperation,action, bsession, userIdToLoginMap));
	    		        }	    				
	    				
	    				// If this is a "regular change" case, then we need to update the item property.
	    				if(needToUpdate){

							// Each key is an attribute system id kept in the item map under F_
							// plus that id, and missing entries are created; e.g. key 12 with
							// value A stores F_12 = A.
							for(Map.Entry<String, String> e : updateMap.entrySet()){
								String attrSysId = e.getKey();
				
								if(attrSysId!=null){
									CustomFormatAttrValue cfav = curItem.getItemMap().get("F_" + attrSysId);
									
									if(cfav==null){
										cfav = new CustomFormatAttrValue("F_" + attrSysId, e.getValue());
									}
									else{
										cfav.setValue(e.getValue());
									}
									
									curItem.getItemMap().put("F_" + attrSysId, cfav);
								}
							}
	    				}

						// The updated item is stored with events off before validation and before
						// the request is sent; validation runs only when the handler asks for it,
						// and only after such a store.
						if(needToUpdate){
							// store the updated item data first.
							RepositoryItemFacade.getInstance().storeItem(curItem,false, bsession);//doEvent set to false			    	
						}

						if(needToUpdate && config.isValidateInd()){
							bc.validateItem(curItem, repositoryMDO, true, false, true/*doEvent*/, bsession);
						}

					
						appLogger.fine(" before doNewWorkItem : handler = " + repositoryMDO.getMasterRepository().getName() + " repositoryName = " + repositoryMDO.getMasterRepository().getName() + " repositoryOperation = " + repositoryOperation);	        			
	        			newWorkItem(config, resolvedPropertyMap, bsession, epxSubmittingUser,epxProcessName,epxStartingPoint,epxWorkitemName);					
						appLogger.fine(" after doNewWorkItem : handler = " + repositoryMDO.getMasterRepository().getName() + " repositoryName = " + repositoryMDO.getMasterRepository().getName() + " repositoryOperation = " + repositoryOperation);
	        		}
	        		
	        	}
			}
    

		}		
		
	}	

	
	/**
	 * Maps action codes 0 to 4 to new, update, delist, delete and publish; any other code, e.g. 7,
	 * becomes update.
	 */
	private static String getActionStr(int action){
		
		String actionStr = "";
		
		if(action==0){
			actionStr = "new";
		}
		else if (action==1){
			actionStr = "update";
		}
		else if (action==2){
			actionStr = "delist";
		}		
		else if (action==3){
			actionStr = "delete";
		}
		else if (action==4){
			actionStr = "publish";
		}
		else{
			// for item pending change or other action, regard it as update.
			actionStr = "update";
		}
		
		return actionStr;
	}
	

	// Send the WorkItem request to the Workflow server with appropriate attributes.
    private static void newWorkItem(WorkFlowSettingsConfigObj config, HashMap<String, String> resolvedPropertyMap, Bsession bsession, String epxSubmittingUser, String epxProcessName,String epxStartingPoint,String epxWorkitemName) throws Exception {
		// Builds an x-www-form-urlencoded body, POSTs it to the directCreateWorkItem page on the
		// configured host, and throws unless the XML reply reports status 100 or has no
		// createWorkItem element.
		String statusMsg = "";
        // -9999 marks a missing or unreadable status code; it can never equal the success code
        // 100.
        int statusCode = -9999;
        StringBuffer retBuf = new StringBuffer();

        try {

			
			StringBuffer reqParameterStrBuf = new StringBuffer();
			String epxHost = envMgr.getConfig("epx.server.host");
			
			String epxPort = envMgr.getConfig("epx.server.port");
			// A missing or empty port falls back to 80, the default port for plain HTTP.
			if(epxPort==null || epxPort.equals("")){
				epxPort = "80";
			}				
			
			//the following builds the url which is used to create a work item.
			//example: http://localhost/tm/apps/enable/directCreateWorkItem.jsp?username=[USERNAME]&gId=[GROUPNAME]&tm_flowname=[PRONAME]&tm_startingpoint=[STARTINGPOINTNAME]&tm_workitemname=[WORKITEMNAME]
			
			String epxGId = envMgr.getConfig("epx.server.gId");
			String epxUrl = "http://" + epxHost + ":" + epxPort + "/tm/apps/enable/directCreateWorkItem.jsp";			             
    
			reqParameterStrBuf.append("username");
			reqParameterStrBuf.append("=");
			// A non-empty caller-supplied submitter takes precedence over the configured user; the
			// name system is sent as admin in both cases.
			if (epxSubmittingUser!=null && !epxSubmittingUser.equals("")){
				if(epxSubmittingUser.equals("system")){
					epxSubmittingUser = "admin";
				}
				
				reqParameterStrBuf.append(URLEncoder.encode(epxSubmittingUser, "UTF-8"));
    		}
    		else{
    			reqParameterStrBuf.append(URLEncoder.encode(config.getEpxUser().equals("system")?"admin":config.getEpxUser(), "UTF-8"));
    		}
    		
    		reqParameterStrBuf.append("&");
    		
			
			reqParameterStrBuf.append("gId");
			reqParameterStrBuf.append("=");
			reqParameterStrBuf.append(URLEncoder.encode(epxGId, "UTF-8"));
			reqParameterStrBuf.append("&");

			reqParameterStrBuf.append("tm_flowname");
			reqParameterStrBuf.append("=");
			// Process name, starting point and work item name each use the caller's value when it
			// is non-empty, and the handler's setting otherwise.
			if(epxProcessName!=null && !epxProcessName.equals("")){
				reqParameterStrBuf.append(URLEncoder.encode(epxProcessName, "UTF-8"));
    		}
    		else{
    			reqParameterStrBuf.append(URLEncoder.encode(config.getProcessName(), "UTF-8"));
    		}
			reqParameterStrBuf.append("&");
			
			reqParameterStrBuf.append("tm_startingpoint");
			reqParameterStrBuf.append("=");
			if(epxStartingPoint!=null && !epxStartingPoint.equals("")){
				reqParameterStrBuf.append(URLEncoder.encode(epxStartingPoint, "UTF-8"));
	    	}
	    	else{
	    		reqParameterStrBuf.append(URLEncoder.encode(config.getStartingPoint(), "UTF-8"));   			
	    	}
			reqParameterStrBuf.append("&");
			
			reqParameterStrBuf.append("tm_workitemname");
			reqParameterStrBuf.append("=");
			if(epxWorkitemName!=null && !epxWorkitemName.equals("")){
				reqParameterStrBuf.append(URLEncoder.encode(epxWorkitemName, "UTF-8"));
	    	}
	    	else{
	    		reqParameterStrBuf.append(URLEncoder.encode(config.getWorkItemName(), "UTF-8"));   			
	    	}					


			String val = "";
			reqParameterStrBuf.append("&");
			reqParameterStrBuf.append("externalSessionInfo");
			reqParameterStrBuf.append("=");
			// bsession is dereferenced here, so it must be non-null; a missing session value is
			// sent as an empty parameter, so the key is always present.
			val = bsession.getExternalSessionInfo();					
			if(val==null) val="";
			
			reqParameterStrBuf.append(URLEncoder.encode(val, "UTF-8"));

			reqParameterStrBuf.append("&");
			reqParameterStrBuf.append("epimUserLoginId");
			reqParameterStrBuf.append("=");
			String epimUserLoginId = "";
			if(bsession.getBuser()!=null){
				epimUserLoginId = bsession.getBuser().getLogin();
			 	if(epimUserLoginId==null) epimUserLoginId="";
			}
			
			reqParameterStrBuf.append(URLEncoder.encode(epimUserLoginId, "UTF-8"));


			// Each resolved property follows as another key=value pair with both parts encoded; a
			// null value leaves key= with nothing after it. Pair order follows HashMap iteration,
			// not the order of insertion.
			if(resolvedPropertyMap!=null && resolvedPropertyMap.size()>0){

				for (Map.Entry<String,String> e : resolvedPropertyMap.entrySet()){

					if(e!=null){
						reqParameterStrBuf.append("&");		    			
		    			reqParameterStrBuf.append(URLEncoder.encode(e.getKey(), "UTF-8"));
		    			reqParameterStrBuf.append("=");
		    			
		    			if(e.getValue()!=null){
		    				reqParameterStrBuf.append(URLEncoder.encode(e.getValue(), "UTF-8"));
		    			}
					}
				}
			}
			
			appLogger.fine("reqParameterStrBuf = " + reqParameterStrBuf.toString());	
						
			URL url = new URL(epxUrl);
            URLConnection con = url.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

            DataOutputStream dataOutputStream = new DataOutputStream(con.getOutputStream());
            // writeBytes keeps only the low byte of each char, which is enough because every part
            // of the body is ASCII once URL-encoded.
            dataOutputStream.writeBytes(reqParameterStrBuf.toString());

            dataOutputStream.flush();
            dataOutputStream.close();

            InputStream in = con.getInputStream();
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(in));

            // Reply lines are joined without separators, so the XML is parsed as one string.
            String lineStr = bufReader.readLine();

			appLogger.fine("result lineStr = " + lineStr);
            while (lineStr != null) {
                retBuf.append(lineStr);
                lineStr = bufReader.readLine();
    			appLogger.fine("result - lineStr = " + lineStr);					                
            }

            in.close();
            
			appLogger.fine("retBuf = " + retBuf.toString());				            
            
            // Default message for replies that fail the checks below without supplying their own
            // statusMsg.
            statusMsg = "Error submittng new Work Item";
        } catch (Exception ex) {
           // Connection and I/O failures are printed and rethrown unchanged, before any reply
           // parsing.
           ex.printStackTrace();
           throw ex;
        }        
 

		try{
			// An empty reply is accepted without error.
			if (retBuf!=null && retBuf.length()>0){
				
				// The XML reply is converted to JSON. A missing epx root throws; an epx root with
				// no createWorkItem child returns as if it succeeded.
				JSONObject xmlJSONObj = XML.toJSONObject(retBuf.toString());
			    if(!xmlJSONObj.has("epx")){
			      throw new Exception(statusMsg);
			    }
	
			    JSONObject epxO = xmlJSONObj.getJSONObject("epx");
	
			    if(!epxO.has("createWorkItem")){
			      return;
			    }
	
			    JSONObject createWorkItemO = epxO.getJSONObject("createWorkItem");
	
			    statusCode = -9999;
  			    if(createWorkItemO.has("statusCode")){
			      try {
			        statusCode = createWorkItemO.getInt("statusCode");
			      } catch(Exception e){}
			    }
	
			    if(createWorkItemO.has("statusMsg")){
			      statusMsg = createWorkItemO.getString("statusMsg");
			    }
	
			    // Only status 100 counts as success; a reply of 200, or a non-numeric code left at
			    // -9999, throws with the reply's statusMsg or the default message.
			    if(statusCode != 100){
			      throw new Exception(statusMsg);
			    }
			}
		
		} catch(JSONException je){
		     // Malformed XML or a wrongly typed element surfaces as a plain Exception carrying the
		     // status message and the parse error.
		     throw new Exception(statusMsg+" "+je.toString());
		}		

	}

	// property value , either a constant value, or a pattern, may be supplied for processing additional parameters as well.
	private static HashMap<String, String> prepareAdditionalParameters(CustomRepositoryItem curItem, Long repositoryId, String repositoryName, LinkedHashMap<String, String> additionalParamMap, String repositoryOperation,int action,Bsession bsession ,HashMap<Long, String> userIdToLoginMap ) {

		// Resolves each configured parameter: values containing [ go through resolveValue, and
		// anything else is copied as it is. For example, Item [itemId] in [repositoryName] becomes
		// Item 42 in Parts for item 42 of repository Parts. A null value is appended by
		// StringBuffer as the text null.
		HashMap<String, String> curAdditionalParamMap = new HashMap<String, String>();

		StringBuffer resolvedVal = null;
		
		for (Map.Entry<String, String> e1 : additionalParamMap.entrySet()) {
				String paramName = e1.getKey();
				String paramVar = e1.getValue();

				// A fresh buffer for each parameter keeps values from running into one another.
				resolvedVal = new StringBuffer();
				
				if(paramVar!=null && !paramVar.equals("") && paramVar.indexOf("[")!=-1){
					
					resolveValue(paramVar, resolvedVal, curItem, getActionStr(action), repositoryId, repositoryName, bsession, repositoryOperation, userIdToLoginMap);
				}
				else{
					resolvedVal.append(paramVar);
				}
				curAdditionalParamMap.put(paramName, resolvedVal.toString());

		}	
		
		return curAdditionalParamMap;
	}

	
	/**
	 * Appends the value of one built-in item-field token. It returns true when the name is
	 * recognised, even if nothing was appended, and false, with nothing appended, for unknown
	 * names. Most tokens accept an upper-snake and a camel-case spelling, but the login tokens
	 * have only one. Item tokens need a non-null item with an id, so they resolve to empty for a
	 * null item. Dates use the shared formatter under its lock, and state tokens use the display
	 * string first, then the number, then empty.
	 */
	private static boolean resolveNonXmlValue(String definedString, StringBuffer resolvedVal, CustomRepositoryItem theItem, HashMap<Long, String> userIdToLoginMap)  {

		String curVal = "";
		resolvedVal.append("");
		if(definedString.equals("itemId") || definedString.equals("ITEM_ID")){
			
    		if(theItem!=null && theItem.getItemId()!=null){
    			resolvedVal.append(String.valueOf(theItem.getItemId()));
    		}
    		
    		return true;
    	}
    	else if(definedString.equals("CREATION_DATETIME") || definedString.equals("creationDatetime")){
    		
    		if(theItem!=null && theItem.getItemId()!=null){
				curVal = "";
				if(theItem.getCreationDatetime()!=null){
					synchronized(WorkFlowHandler.sd){ curVal = WorkFlowHandler.sd.format(theItem.getCreationDatetime()); }
				}
				resolvedVal.append(curVal);
    		}
    		
    		return true;
    	}
         
    	else if(definedString.equals("CREATED_BY") || definedString.equals("createdBy")){

    		if(theItem!=null && theItem.getItemId()!=null){
        		curVal = String.valueOf(theItem.getCreatedBy());
        		resolvedVal.append(curVal);
        	}

    		return true;
    	}

    	else if(definedString.equals("createdByLogin")){

    		if(theItem!=null && theItem.getItemId()!=null){
				Long userId = new Long(theItem.getCreatedBy());		    		
				if(userId!=null){
					// The creator's id is looked up in the id-to-login map, and an id that is
					// absent yields an empty login instead of null.
					curVal = userIdToLoginMap.get(userId);
					if(curVal==null) curVal="";
				}
			
	    		resolvedVal.append(curVal);
    		}
    		
    		return true;
    	}

    	else if(definedString.equals("LAST_UPDATE_DATETIME") || definedString.equals("lastUpdateDatetime")){

    		if(theItem!=null && theItem.getItemId()!=null){
				curVal = "";
				if(theItem.getLastUpdateDatetime()!=null){
					synchronized(WorkFlowHandler.sd){ curVal = WorkFlowHandler.sd.format(theItem.getLastUpdateDatetime()); }
				}
				
				resolvedVal.append(curVal);			
    		}

    		return true;    		
    	}
    	
    	else if(definedString.equals("LAST_UPDATE_BY") || definedString.equals("lastUpdatedBy")){
    		
    		if(theItem!=null && theItem.getItemId()!=null){
        		curVal = String.valueOf(theItem.getLastUpdateBy());
        		resolvedVal.append(curVal);
        	}

    		return true;    		
    	}  
    	
    	else if(definedString.equals("lastUpdatedByLogin")){

    		if(theItem!=null && theItem.getItemId()!=null){
				Long userId = new Long(theItem.getLastUpdateBy());		    		
				if(userId!=null){
					curVal = userIdToLoginMap.get(userId);
					if(curVal==null) curVal="";
				}
			
	    		resolvedVal.append(curVal);
    		}
    		
    		return true;
    		
    	}

    	else if(definedString.equals("ATTR_LAST_UPDATE_DATETIME") || definedString.equals("attrLastUpdateDatetime")){
    		
    		if(theItem!=null && theItem.getItemId()!=null){
				curVal = "";
				if(theItem.getAttrLastUpdateDatetime()!=null){
					synchronized(WorkFlowHandler.sd){ curVal = WorkFlowHandler.sd.format(theItem.getAttrLastUpdateDatetime()); }
				}
				resolvedVal.append(curVal);
    		}

    		return true;    		
    	}

    	else if(definedString.equals("ATTR_LAST_UPDATE_BY") || definedString.equals("attrlastUpdatedBy")){

    		if(theItem!=null && theItem.getItemId()!=null){
        		curVal = String.valueOf(theItem.getAttrLastUpdateBy());
        		resolvedVal.append(curVal);
    		}

    		return true;    		
    	} 
    	
    	else if(definedString.equals("attrlastUpdatedByLogin")){

    		if(theItem!=null && theItem.getItemId()!=null){
				Long userId = new Long(theItem.getAttrLastUpdateBy());		    		
				if(userId!=null){
					curVal = userIdToLoginMap.get(userId);
					if(curVal==null) curVal="";
				}
			
	    		resolvedVal.append(curVal);
    		}
    		
    		return true;
    		
    	}
    	
    	else if(definedString.equals("HAS_ERROR_IND") || definedString.equals("hasErrorInd")){
    		
    		if(theItem!=null && theItem.getItemId()!=null){
	    		curVal = theItem.getHasErrorInd()==null?"":String.valueOf(theItem.getHasErrorInd());
	    		resolvedVal.append(curVal);    		
    		}

    		return true;
    	}

    	else if(definedString.equals("HAS_ERROR_IND_1") || definedString.equals("hasErrorInd1")){
    		
    		if(theItem!=null && theItem.getItemId()!=null){
    			curVal = theItem.getHasErrorInd1()==null?"":String.valueOf(theItem.getHasErrorInd1());
    			resolvedVal.append(curVal);    		
    		}

    		return true;    		
    	}

    	else if(definedString.equals("HAS_ERROR_IND_2") || definedString.equals("hasErrorInd2")){
    		
    		if(theItem!=null && theItem.getItemId()!=null){
    			curVal = theItem.getHasErrorInd2()==null?"":String.valueOf(theItem.getHasErrorInd2());
    			resolvedVal.append(curVal);    		
    		}

    		return true;    		
    	}

    	else if(definedString.equals("HAS_ERROR_IND_3") || definedString.equals("hasErrorInd3")){
    		
    		if(theItem!=null && theItem.getItemId()!=null){
    			curVal = theItem.getHasErrorInd3()==null?"":String.valueOf(theItem.getHasErrorInd3());
    			resolvedVal.append(curVal);    		
    		}
    		return true;    		
    	}
    	
    	else if(definedString.equals("HAS_ERROR_IND_4") || definedString.equals("hasErrorInd4")){
    		
    		if(theItem!=null && theItem.getItemId()!=null){
    			curVal = theItem.getHasErrorInd4()==null?"":String.valueOf(theItem.getHasErrorInd4());
    			resolvedVal.append(curVal);    		
    		}

    		return true;    		
    	}

    	else if(definedString.equals("HAS_ERROR_IND_5") || definedString.equals("hasErrorInd5")){
    		
    		if(theItem!=null && theItem.getItemId()!=null){
    			curVal = theItem.getHasErrorInd5()==null?"":String.valueOf(theItem.getHasErrorInd5());
    			resolvedVal.append(curVal);    		
    		}

    		return true;    		
    	}
    	
    	else if(definedString.equals("RECORD_STATE") || definedString.equals("recordState")){
    		
    		if(theItem!=null && theItem.getItemId()!=null){
    			
    			curVal = theItem.getRecordStateString()==null?(theItem.getRecordState()==null?"":String.valueOf(theItem.getRecordState())):theItem.getRecordStateString();
    			
    			resolvedVal.append(curVal);
    		}

    		return true;    		
    	}
    	
    	else if(definedString.equals("WORKFLOW_STATE") || definedString.equals("workflowState")){
    		
    		if(theItem!=null && theItem.getItemId()!=null){
    			curVal = theItem.getWorkflowStateString() ==null?(theItem.getWorkflowState()==null?"":String.valueOf(theItem.getWorkflowState())):theItem.getWorkflowStateString();
    			resolvedVal.append(curVal);
    		}
    		
    		return true;    		
    	}   
    	
    	else if(definedString.equals("PRODUCTION_STATE") || definedString.equals("productionState")){

    		
    		if(theItem!=null && theItem.getItemId()!=null){
    			curVal = theItem.getProductionStateString() ==null?(theItem.getProductionState()==null?"":String.valueOf( theItem.getProductionState())):theItem.getProductionStateString() ;
    			resolvedVal.append(curVal);
    		}

    		
    		return true;    		
    	}  

    	else if(definedString.equals("IS_DUPLICATE") || definedString.equals("isDuplicate")){
     		
    		if(theItem!=null && theItem.getItemId()!=null){
    			// Unlike the other fields, a missing duplicate flag is sent as 0 rather than left
    			// empty.
    			curVal = theItem.getIsDuplicate()==null?"0":String.valueOf(theItem.getIsDuplicate());
    			resolvedVal.append(curVal);
    		}
    		
    		return true;    		
    	}
    	else if(definedString.equals("MESSAGE_ID") || definedString.equals("messageId")){

    		if(theItem!=null && theItem.getItemId()!=null){
        		curVal = theItem.getStateUpdateMsg()==null?"":theItem.getStateUpdateMsg();
        		resolvedVal.append(curVal);
    		}

    		return true;    		
    	}  
    	
    	else if(definedString.equals("TRANSACTION_ID") || definedString.equals("transactionId")){
    		
    		if(theItem!=null && theItem.getItemId()!=null){
        		curVal = theItem.getTransactionId()==null?"":theItem.getTransactionId();
        		resolvedVal.append(curVal);
    		}

    		return true;    		
    	}  				    	
    	

		// Reached only for names that no branch above recognises.
		return false;	
		

	}


	/**
	 * Copies definedString into resolvedVal and replaces each [name] token. F_ names read the
	 * item's custom attribute map, and a few names read the call arguments or the session.
	 * epimItemActions compares item dates, and every other name goes to resolveNonXmlValue, whose
	 * unknown names add nothing. Always returns true; callers ignore the result.
	 */
	private static boolean resolveValue(String definedString, StringBuffer resolvedVal, CustomRepositoryItem theItem,  String action,Long repositoryId,String repositoryName,Bsession bsession ,String repositoryOperation,  HashMap<Long,String> userIdToLoginMap) {

		if (definedString == null || definedString.equals("")) {
			return true;
		}

		if(definedString.indexOf("[")==-1){
			resolvedVal.append(definedString);
			return true;
		}
		
		String refTag = "[";
		int refTagLen = refTag.length();

		String curAttrName = null;
		String curVal = "";
		int keyLen = -1;
		char curChar = ' ';
		// len holds the last valid index, not the length, so the loop bound is inclusive.
		int len = definedString.length()-1;
		
		for(int pos = 0; pos <= len; pos++) {
		
			curChar = definedString.charAt(pos);

			if(curChar == refTag.charAt(0)) {

				if(pos == len) {
					// if no char beyond the current ref char, then nothing to resolve
						resolvedVal.append(curChar);
						return true;
				}

				// -1 if cannot resolve, otherwise length of ref key
				keyLen = getReferencedAttrKeyLength(definedString, pos);
				appLogger.fine("  pos = " + pos + " referencedWivPropertyKeyLength = " + keyLen);
				// keyLen is -1 when the [ has no later ] or only one character after it, so a[b is
				// kept as a[b and scanning continues one character at a time.
				if(keyLen == -1) {
					// Cannot resolve so just add the reference start token and move on
					resolvedVal.append(curChar);
				} else {
					// Resolve the attribute and append value
					curVal = "";
					// The key runs from just after the [ up to the first ], so a second [ becomes
					// part of it, e.g. [a[b] gives key a[b. After resolving, pos jumps to the
					// closing ], e.g. for [F_X] at pos 0, keyLen 3 moves pos to 4, and the loop
					// resumes after it.
					curAttrName = definedString.substring((pos + refTagLen), (pos + refTagLen + keyLen));
					appLogger.fine("curAttrName = " + curAttrName);
					
					//Resolve custom attribute value
					if(curAttrName != null && curAttrName.startsWith("F_")) {

						// A custom attribute needs an item with an id and a map; otherwise, or
						// when the attribute is absent or its value is null, the token becomes
						// empty.
						if(theItem != null && theItem.getItemId() != null && theItem.getItemMap()!=null) {
							CustomFormatAttrValue curKvp = theItem.getItemMap().get(curAttrName);
							if(curKvp != null) {
								curVal = curKvp.getValue();
							}
						}
						
						if(curVal == null){ 
							curVal = "";
							
						}
						
						resolvedVal.append(curVal);

					} else if(curAttrName != null ) {
						//Resolve non-custom attribute value
						if(curAttrName.equals("epimAction")) {
							
							resolvedVal.append(action);
							
						} else if(curAttrName.equals("epimRepoName") || curAttrName.equals("repositoryName")) {
							
							resolvedVal.append(repositoryName);
							
						} else if(curAttrName.equals("initiatedUser")) {
							
							// initiatedUser and initiatedUserId are taken here from the session
							// user, not from the submitting user resolved into the common
							// properties, and add nothing when the session has no user.
							if(bsession!= null && bsession.getBuser()!=null){
								resolvedVal.append(bsession.getBuser().getLogin());
							}
	
						} else if(curAttrName.equals("initiatedUserId")) {
							
							if(bsession!= null && bsession.getBuser()!=null){
								resolvedVal.append(String.valueOf(bsession.getBuser().getUserId()));
							}
	
						} else if(curAttrName.equals("repositoryOperation")) {
							
							resolvedVal.append(repositoryOperation);
								
						} else if (curAttrName.equals("repositoryId")) {
							
							resolvedVal.append(String.valueOf(repositoryId));
							
						} else if (curAttrName.equals("epimItemActions")) {

							resolvedVal.append("");
				    		if (theItem != null && theItem.getItemId() != null) {
				    			// An item whose attribute update time differs from its creation
				    			// time is reported as an update, otherwise as new, and either date
				    			// being null also counts as new. Both words come from
				    			// configuration, with update and new as the defaults.
				    			if((theItem.getAttrLastUpdateDatetime()!=null && theItem.getCreationDatetime()!=null && !theItem.getAttrLastUpdateDatetime().equals(theItem.getCreationDatetime()))){
				    				resolvedVal.append(envMgr.getConfig("integration.epim.item.action.update", "update"));
				    			}
				    			else{
				    				resolvedVal.append(envMgr.getConfig("integration.epim.item.action.new", "new"));
				    			}
				    		}

						} else {
							// Its return value is ignored, so an unrecognised name simply resolves
							// to nothing.
							WorkFlowHandler.resolveNonXmlValue(curAttrName, resolvedVal, theItem, userIdToLoginMap);
						}
						
					}
					// skip past the resolved key and its end tag
					pos = pos + refTagLen + keyLen + refTagLen - 1;
				}
			} else {
				resolvedVal.append(curChar);
			}
		}

		return true;
	}

	/**
	 * @param value
	 * @param pos position of the reference start tag
	 * @return the length of the referenced attribute key, -1 if key cannot be found
	 */
	private static int getReferencedAttrKeyLength(String value, int pos) {
		// Returns how far the first ] lies past the [ at pos, which is the key length. It returns
		// -1 when pos is out of range, fewer than two characters follow the [, or no ] follows.
		// For [] alone the result is -1, but for []x it is 0; resolveValue then looks up an empty
		// name, which adds nothing, so []x yields x.
		if(value == null || value.equals("") || pos >= value.length()) {
			return -1;
		}
		
		String refTag = "[";
		int refTagLen = refTag.length();
		
		if((pos + refTagLen) >= value.length()) {
			return -1;
		}
		
		String subStr = value.substring((pos + refTagLen));
		
		if(subStr.length() <= refTagLen) {
			return -1;
		}

		if(subStr.length() <= refTagLen) {
			return -1;
		}
		
		String endTag = "]";
		int keyLen = -1;
		int endTagIndex = subStr.indexOf(endTag);

		// end tag found so determine the length of the key
		if(endTagIndex != -1) {
			// The index within subStr equals the key length because subStr starts right after the
			// [, e.g. itemId]y gives 6.
			keyLen = endTagIndex;
		}
		
		return keyLen;
	}
	
}
