/*
 * Launches a workflow work item for an RPC request. It reads flow, activity and property values
 * from a JSON body and passes them, with the caller's token, to RestApiHelper.newWorkItem.
 * processRequest requires a process flow name and an activity name. It records an HTTP-style
 * status code and a Success or Failed text, and gathers error text in a buffer that the helper can
 * also write into. The reply is a JSON object whose StatusCode holds the status and whose Body
 * holds a serialized object with message and status fields. Configuration values are read once
 * into static fields when the class is initialized.
 */
package com.mitevan.services.microservice;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQueryPool;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RpcSendToWorkflow extends RpcBase {

    protected static ServicesProperties servicesProperties = ServicesProperties.getInstance();
    protected static String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
    protected static String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
    protected static String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
    protected static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");
    /**
     * Built once at class load from the epim.db settings; any setting missing from configuration
     * arrives as the literal text notFound.
     */
    protected static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);
    /**
     * Base address handed to each RestApiHelper; it falls back to the text notDefined when
     * esms.baseUrl is not configured.
     */
    private static String restServerUrl = servicesProperties.getConfig("esms.baseUrl", "notDefined");
    private static String hostName = servicesProperties.getConfig("enable2020.serverName", "enable2020.serverName not defined");
    private static String userName = servicesProperties.getConfig("enable2020.userName", "enable2020.userName not defined");
    private static String userPassword = servicesProperties.getConfig("enable2020.userPassword", "enable2020.userPassword not defined");

	/**
	 * Values placed under StatusCode in the reply built at the end of processRequest.
	 */
	protected static final int STATUS_SUCCESS = 200;
	protected static final int STATUS_BAD_REQUEST = 400;
	protected static final int STATUS_IMPORT_NOT_FOUND = 404;
	protected static final int STATUS_FAILED_TO_LAUNCH = 500;

    private static final String SCHEDULED_IMPORTS = "Scheduled Imports";
    private static final String SCHEDULED_IMPORT_JOBS = "Scheduled Import Jobs";

    protected RpcSendToWorkflow() {
	}
    
    @Override
    public JSONObject processRequest(JSONObject body, String requestUserLogin, long requestUserId, String ewToken) {
        JSONObject response;  
        JSONObject resp;
        String respMessage = null;
        String respStatus = "Success";
        String userLogin = null;
        String processFlowName = null;
        String activityName = null;
        String workItemName = null;
        String repositoryName = null;
        long internalRecordId = 0;
        // Holds the optional properties object as string pairs, passed unchanged to the work item
        // launch; it stays empty when the body has none.
        HashMap<String, String> properties = new HashMap<String, String>();

        
        response = null;
		JSONArray error = new JSONArray();
		JSONArray warning = new JSONArray();
		resp = new JSONObject();
		// Holds 0 only until a branch runs; every path below assigns 200, 400 or 500 before the
		// reply is built.
		int status = 0;
        // Passed to newWorkItem, which may append its own messages here; its text becomes the
        // reply message only when no other message was set.
        StringBuffer errors = new StringBuffer();

		
        try {
        	
        	// If body null, flag an error
        	if(body == null) {
        		// With no body the flow and activity names stay null, so the check below also
        		// fails and sets status 400.
        		respMessage = "body not defined";
        		respStatus = "Failed";
        	} else  {
        		
                // Every field is optional at this stage; absent keys leave the defaults, which are
                // null strings and a record id of 0.
                if (body.has("userLogin")) {
                	userLogin = body.getString("userLogin");
                }
        		if(body.has("processFlowName")) {
        			processFlowName = body.getString("processFlowName");
        		}
        		if(body.has("activityName")) {
        			activityName = body.getString("activityName");
        		}
        		if(body.has("workItemName")) {
        			workItemName = body.getString("workItemName");
        		}
        		if(body.has("repositoryName")) {
        			repositoryName = body.getString("repositoryName");
        		}	
        		if(body.has("internalRecordId")) {
        			internalRecordId = body.getLong("internalRecordId");
        		}
        		if(body.has("properties")) {
        			JSONObject props = body.getJSONObject("properties");
            		Iterator<String> keys = props.keys();
            		while(keys.hasNext()) {
            			String key = keys.next();
            			// If getString throws for a value, the outer handler reports the request
            			// with status 500.
            			String value = props.getString(key);
            			properties.put(key, value);	// save the property name and value, to be used with the work item launch
            		}
        		}
        	}
    		if (debugEnabled) System.out.println("RpcSendToWorkflow.processRequest: requestUserLogin=" + requestUserLogin + "  userLogin=" + userLogin+ 
    				"  processFlowName=" + processFlowName + "  activityName=" + activityName + "  workItemName=" + workItemName + "  repositoryName=" + repositoryName +
    				"  internalRecordId=" + internalRecordId + "  properties=" + properties);
        	// Only the flow and activity names are required, and blank text counts as missing;
        	// userLogin and workItemName may be null. For example, an activityName of three spaces
        	// gives status 400.
        	if(processFlowName != null && processFlowName.trim().length() > 0 && activityName != null && activityName.trim().length() > 0) {
        		try {	
                    // A new helper is created for each request so that it carries this caller's
                    // ewToken to the REST server.
                    RestApiHelper restApiHelper = new RestApiHelper(restServerUrl, ewToken);
                    
                    // Launch the work item.
                    if (debugEnabled) System.out.println("RpcSendToWorkflow.processRequest: launch Work Item...");
                    if(restApiHelper.newWorkItem(userLogin, processFlowName, activityName, workItemName, properties, errors)) {
                    	if (debugEnabled) System.out.println("RpcSendToWorkflow.processRequest: work item launched");
                    	// The work item was launched.  Save its status.
                    	status = STATUS_SUCCESS;
                    	respMessage = "Work item sent successfully.";
                    	if (debugEnabled) System.out.println("RpcSendToWorkflow.processRequest: work item sent successfully");
                    }  else {
                    	// A false return leaves respMessage null, so the text collected in errors
                    	// becomes the reply message at the end.
                    	status = STATUS_FAILED_TO_LAUNCH;
                    	errors.append("Failed to launch work item:  " + errors + "  ");
                    	respStatus = "Failed";
                    }
        		} catch (Exception e) {
        			// Exceptions from the helper are recorded in errors rather than respMessage,
        			// so the final step returns that buffer text.
        			System.out.println("RpcSendToWorkflow.processRequest:  Unexpected error with Send to Workflow: " + e.getMessage());
        			e.printStackTrace();
        			errors.append("Unexpected error with sending to workflow: " + e.getMessage());
        			status = STATUS_FAILED_TO_LAUNCH;
        			respStatus = "Failed";
        		}
        	} else {
        		status = STATUS_BAD_REQUEST;
        		errors.append("Request must include processFlowName (" + processFlowName + ") and activityName (" + activityName + ")  ");
        		respStatus = "Failed";
        	}
        } catch (Exception e) {
        	// Catches failures while reading the body; respMessage is set directly here, so any
        	// text already in errors is not returned.
        	System.out.println("RpcSendToWorkflow.processRequest:  Unexpected error with Send to Workflow processing: " + e.getMessage());
        	e.printStackTrace();
        	status = STATUS_FAILED_TO_LAUNCH;
        	respMessage = "Unexpected error with send to workflow processing: " + e.getMessage();
        	respStatus = "Failed";
        }
		
	
        // Success sets its own message, while launch and validation failures leave it null, so the
        // buffer fills in; if both are empty the message stays null.
        if (respMessage == null && errors.length() > 0) respMessage = errors.toString();
        if (debugEnabled) System.out.println("RpcSendToWorkflow.processRequest:  respStatus=" + respStatus + "  respMessage=" + respMessage);
        resp.put("message", respMessage);
		resp.put("status", respStatus);	
		
        response = new JSONObject();
		response.put("StatusCode", status);
		// Body is stored as a JSON string rather than a nested object, so callers must parse it
		// again.
		response.put("Body", resp.toString());
		

        return response;
    }

}
