/*
 * Serves a read request by pulling the repository name, paging, AND/OR mode, conditions and an
 * optional projection list out of the JSON body. It checks that the repository exists through
 * RestApiHelper using the caller's token, reads the matching items and copies each returned
 * attribute map into a JSON object. Every outcome, success or failure, ends in the same wrapper: a
 * StatusCode plus a Body that holds the inner response serialized as a string. Connection settings
 * come from the shared ServicesProperties instance when the class loads.
 */
package com.mitevan.services.microservice;

import com.mitevan.services.common.ServicesProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RpcRead extends RpcBase {
	/**
	 * These codes go into StatusCode: 400 for a missing repository name or for a failure inside
	 * the REST block, 404 when no positive repository id is found, and 500 for anything thrown
	 * outside that block, such as a malformed body field.
	 */
	protected static final int STATUS_SUCCESS  = 200;
	protected static final int STATUS_BAD_REQUEST = 400;
	protected static final int STATUS_REPOSITORY_NOT_FOUND = 404;
	protected static final int STATUS_FAILED_TO_UPDATE = 500;
	
	private static ServicesProperties servicesProperties = ServicesProperties.getInstance();
	/**
	 * Logging is on only when the configured value is exactly "true"; a missing key falls back to
	 * "false".
	 */
	private boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equals("true") ? true : false;
	/**
	 * This is the base URL handed to RestApiHelper; if the key is absent, the literal "notDefined"
	 * is passed through.
	 */
	private static String restServerUrl = servicesProperties.getConfig("esms.baseUrl", "notDefined");
	private static String hostName = servicesProperties.getConfig("enable2020.serverName", "enable2020.serverName not defined");
	private static String userName = servicesProperties.getConfig("enable2020.userName", "enable2020.userName not defined");
	private static String userPassword = servicesProperties.getConfig("enable2020.userPassword", "enable2020.userPassword not defined"); 
	
	protected RpcRead() {
	}

	/*
	 * Read items from the specified repository that match the given criteria.
	 */
	@Override
	public JSONObject processRequest(JSONObject body, String requestUserLogin, long requestUserId, String ewToken) {
		String respMessage = null;
		String respStatus = "Success";
		String repositoryName = null;
		// If the body omits these fields, the read asks for page 1 of up to 1000 items, with
		// conditions joined by AND.
		int pageSize = 1000;
		String andOr = "AND";
		int page = 1;
		JSONObject response = null;
		JSONObject resp = new JSONObject();
		JSONArray items = new JSONArray();
		int status = STATUS_SUCCESS;
		StringBuffer errors = new StringBuffer();
		HashMap<String, String> itemAttributes = new HashMap<String, String>();
		ArrayList<HashMap<String,String>> conditions = new ArrayList<HashMap<String,String>>();
		// This stays null when the body has no projectionList, and that null reaches readItems; an
		// empty JSON array gives an empty set instead.
		HashSet<String> projectionList = null;
	
		try {
			if (body != null) {
				// get basic parameters
				if (body.has("repositoryName"))
					repositoryName = body.getString("repositoryName");
				// getInt throws on a non-numeric value, and the outer catch turns that into a 500.
				if (body.has("pageSize"))
					pageSize = body.getInt("pageSize");
				if (body.has("page"))
					page = body.getInt("page");
				if (body.has("andOr"))
					andOr = body.getString("andOr");
				// parse out conditions
				if (body.has("conditions")) {
					JSONArray cond = body.getJSONArray("conditions");
					for (int i=0; i<cond.length(); i++) {
						// Each condition map is added to the list before it is filled, so an entry
						// with none of the four keys still appears as an empty map; keys that are
						// missing are left out rather than set to empty strings.
						HashMap<String,String> condMap = new HashMap<String,String>();
						conditions.add(condMap);
						JSONObject jcond = cond.getJSONObject(i);
						if (jcond.has("key"))
							condMap.put("key", jcond.getString("key"));
						if (jcond.has("operator"))
							condMap.put("operator", jcond.getString("operator"));
						if (jcond.has("value1"))
							condMap.put("value1", jcond.getString("value1"));
						if (jcond.has("value2"))
							condMap.put("value2", jcond.getString("value2"));
					}
				}
				
				// parse the projection list
				if (body.has("projectionList")) {
					JSONArray proj = body.getJSONArray("projectionList");
					projectionList = new HashSet<String>();
					for (int i=0; i<proj.length(); i++) {
						projectionList.add(proj.getString(i));
					}
				}
			} else {
				// With no body, repositoryName stays null, so the check below takes the 400 branch
				// and overwrites this message.
				respMessage = "body not defined";
				respStatus = "Failed";
			}
			if (debugEnabled)
				System.out.println("RpcRead.processRequest: requestUserLogin="+requestUserLogin+"  repositoryName="+repositoryName+"  pageSize="+pageSize+"  page="+page+"  andOr="+andOr+"  conditions="+conditions+"  projectionList="+projectionList);
		
			//=============================================================================
			// Perform the read using REST API
			//=============================================================================
			//
			if (repositoryName != null && repositoryName.trim().length() > 0) {
				try {
					// start REST API connection
					RestApiHelper restApiHelper = new RestApiHelper(restServerUrl, ewToken);
					
					// locate the repository
					Long repositoryId = restApiHelper.getRepositoryId(repositoryName, errors);
					if (repositoryId != null && repositoryId > 0) {
						//=============================================================================
						// Execute the read operation
						//=============================================================================
						//
						if (debugEnabled)
							System.out.println("RpcRead.processRequest: calling readItems...");
						// readItems gets the repository name; the id is used only to confirm that
						// the repository exists.
						ArrayList<HashMap<String,String>> itemsList = restApiHelper.readItems(repositoryName, pageSize, page, conditions, projectionList, andOr, errors);
						
						//=============================================================================
						// Build the response
						//=============================================================================
						//
						if (debugEnabled)
							System.out.println("RpcRead.processRequest: items="+items);
						// Each attribute value is copied as a string, and the attribute order
						// follows HashMap iteration, so it is not fixed.
						for (int i=0; i<itemsList.size(); i++) {
							JSONObject item = new JSONObject();
							items.put(item);
							Iterator<String> attr = itemsList.get(i).keySet().iterator();
							while (attr.hasNext()) {
								String name = attr.next();
								String value = itemsList.get(i).get(name);
								item.put(name, value);
							}
						}
						
					} else {
						respMessage = "Repository "+repositoryName+" not found.";
						respStatus = "Failed";
						status = STATUS_REPOSITORY_NOT_FOUND;  // repository not found
					}
				} catch (Exception e) {
					// If this fires partway through the copy loop, the items already added stay in
					// the response, and numItems counts them.
					System.out.println("RpcRead.processRequest:  Unexpected error with record creation: "+e.getMessage());
					e.printStackTrace();
					errors.append("Unexpected error with read: "+e.getMessage());
					status = STATUS_BAD_REQUEST;  // bad request
					respMessage = "Read operation failed";
					respStatus = "Failed";
				}
				
			} else {
				status = STATUS_BAD_REQUEST;  // bad request
				respMessage = "Request must specify repositoryName";
				respStatus = "Failed";
				System.out.println("RpcRead.processRequest: bad request - must specify repository name ");
			}
		} catch (Exception e) {
			System.out.println("RpcRead.processRequest:  Unexpected error with read: "+e.getMessage());
			e.printStackTrace();
			status = STATUS_FAILED_TO_UPDATE;  // failed to update
			respMessage = "Unexpected error with update: "+e.getMessage();
			respStatus = "Failed";
		}
	
		if (debugEnabled)
			System.out.println("RpcRead.processRequest:  respStatus="+respStatus+"  respMessage="+respMessage);

		// assemble the response body 
		// NOTE: The body object should always have a status field and may have a message field
		resp.put("message", respMessage);
		resp.put("status", respStatus);
		resp.put("errors", errors.toString());
		resp.put("numItems", items.length());
		resp.put("items", items);
		
		// assemble the response
		// NOTE: the response object should always have a StatusCode and Body field 
		response = new JSONObject();
		response.put("StatusCode", status);
		// Body is a string, not a nested object, so callers must parse it a second time.
		response.put("Body", resp.toString());
		
		return(response);
	}
}
