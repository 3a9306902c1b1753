/*
 * Updates one record in a named repository through RestApiHelper, using attribute values taken
 * from the JSON request body. processRequest reads repositoryName, internalRecordId and an
 * attributes object, and rejects the request unless all three are usable. It then looks up the
 * repository id and calls updateItem with the caller's token. Each outcome sets an HTTP-style
 * status code, a Success or Failed text and a message, and the error buffer the helper writes into
 * is returned with them. The reply wraps these as a serialized JSON string under Body, next to
 * StatusCode.
 */
package com.mitevan.services.microservice;

import com.mitevan.services.common.ServicesProperties;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 *  Request the update of a record in the specified repository.
 */
public class RpcUpdate extends RpcBase {
	/**
	 * Values for StatusCode; 404 is used when the repository lookup yields no usable id.
	 */
	protected static final int STATUS_SUCCESS = 200;
	protected static final int STATUS_BAD_REQUEST = 400;
	protected static final int STATUS_REPOSITORY_NOT_FOUND = 404;
	protected static final int STATUS_FAILED_TO_UPDATE = 500;

	private static ServicesProperties servicesProperties = ServicesProperties.getInstance();
    /**
     * Only the exact text true turns on debug output; any other value, including True, leaves it
     * off.
     */
    private boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equals("true");
    /**
     * Base address for each RestApiHelper; it holds the text notDefined when esms.baseUrl is
     * missing.
     */
    private static String restServerUrl = servicesProperties.getConfig("esms.baseUrl", "notDefined");
    private static String hostName = servicesProperties.getConfig("enable2020.serverName", "enable2020.serverName not defined");
    private static String userName = servicesProperties.getConfig("enable2020.userName", "enable2020.userName not defined");
    private static String userPassword = servicesProperties.getConfig("enable2020.userPassword", "enable2020.userPassword not defined");

    protected RpcUpdate() {
	}
    
    @Override
    public JSONObject processRequest(JSONObject body, String requestUserLogin, long requestUserId, String ewToken) {
        JSONObject response;  
        JSONObject resp;
        String respMessage = null;
        String respStatus = "Success";
        String repositoryName = null;
        long internalRecordId = 0;
		int status;
	    StringBuffer errors;
        
        response = null;
		resp = new JSONObject();
		// Starts at success, and only the failure branches below change it, so an updated record
		// keeps 200.
		status = STATUS_SUCCESS;
		errors = new StringBuffer();
		// Attribute values copied as strings; an empty attributes object leaves this empty and
		// fails the check below.
		HashMap<String, String> attributeMap = new HashMap<String, String>();
		JSONObject attributes;
        

		
        try {
        	
        	// If body null, flag an error
        	if(body == null) {
        		respMessage = "body not defined";
        		respStatus = "Failed";
        	} else {
        		if(body.has("repositoryName")) {
        			repositoryName = body.getString("repositoryName");
        		}		
        		if(body.has("internalRecordId")) {
        			// An absent id stays 0, which the validation below treats as missing.
        			internalRecordId = body.getLong("internalRecordId");
        		}		
        		if(body.has("attributes")) {
        			attributes = body.getJSONObject("attributes");
            		Iterator<String> attr = attributes.keys();
            		while(attr.hasNext()) {
            			String attributeName = attr.next();
            			String attributeValue = attributes.getString(attributeName);
            			attributeMap.put(attributeName, attributeValue);	// save the attribute name and value
            		}
        		}
        	}
    		if (debugEnabled) System.out.println("RpcUpdate.processRequest: requestUserLogin=" + requestUserLogin + "  repositoryName=" + repositoryName + "  internalRecordId=" + internalRecordId +
    				"  attributes=" + attributeMap);
        	// All three are required: a blank name, an id of 0 or less, or no attributes gives
        	// 400. For example, id -5 with two attributes still fails.
        	if(repositoryName != null && repositoryName.trim().length() > 0 && internalRecordId > 0 && attributeMap.size() > 0) {
        		try {	
                    RestApiHelper restApiHelper = new RestApiHelper(restServerUrl, ewToken);

                    // Make sure the repository exists.
                	Long repositoryId = restApiHelper.getRepositoryId(repositoryName, errors);
                	// The update is tried only when getRepositoryId returned a positive id; null
                	// or 0 is reported as repository not found with status 404.
                	if(repositoryId != null && repositoryId > 0) {
                		// errors is passed in so updateItem can add detail, which reaches the
                		// caller in the errors field even when the status is 500.
                		boolean itemUpdated = restApiHelper.updateItem(repositoryName, internalRecordId, attributeMap, errors);
                		if(debugEnabled) System.out.println("RpcUpdate.processRequest: itemUpdated=" + itemUpdated);
                		if(itemUpdated) {
                			// updated ok.
                		} else {
                			// There was an error updating the record.
            				respMessage = "Record with ID=" + internalRecordId + " not updated in repository: " + repositoryName;
                			respStatus = "Failed";
            				status = STATUS_FAILED_TO_UPDATE;
                		}
                	}  else {
                		// The repository was not found.
        				respMessage = "Repository " + repositoryName + " not found.";
            			respStatus = "Failed";
        				status = STATUS_REPOSITORY_NOT_FOUND;
                	}
        		} catch (Exception e) {
        			// An exception from the lookup or the update sets 500 and puts its message
        			// both in errors and in respMessage.
        			System.out.println("RpcUpdate.processRequest:  Unexpected error with record creation: " + e.getMessage());
        			e.printStackTrace();
        			errors.append("Unexpected error with Scheduled Import launch: " + e.getMessage());
        			status = STATUS_FAILED_TO_UPDATE;
        			respMessage = "Unexpected error with update: " + e.getMessage();
        			respStatus = "Failed";
        		}
        	} else {
        		// required request fields are missing
        		status = STATUS_BAD_REQUEST;
        		respMessage = "Request must specify repositoryName, internalRecordId, and attributes";
        		respStatus = "Failed";
        		System.out.println("RpcUpdate.processRequest: bad request - must specify repository name, internalRecordId, and attributes ");
        	}
        } catch (Exception e) {
        	// Reached by failures while reading the body, such as an internalRecordId that getLong
        	// cannot read as a number.
        	System.out.println("RpcUpdate.processRequest:  Unexpected error with record update: " + e.getMessage());
        	e.printStackTrace();
        	status = STATUS_FAILED_TO_UPDATE;
        	respMessage = "Unexpected error with update: " + e.getMessage();
        	respStatus = "Failed";
        }
		
	
        if (debugEnabled) System.out.println("RpcUpdate.processRequest:  respStatus=" + respStatus + "  respMessage=" + respMessage);
        resp.put("message", respMessage);
		resp.put("status", respStatus);	
		// The buffer is always returned, empty when nothing was appended, so helper messages are
		// visible even when respMessage is set.
		resp.put("errors", errors.toString());


        response = new JSONObject();
		response.put("StatusCode", status);
		// Body is a JSON string rather than a nested object, so callers must parse it a second
		// time.
		response.put("Body", resp.toString());		
        return response;
    }

}
