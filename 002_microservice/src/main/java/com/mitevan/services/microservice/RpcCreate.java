/*
 * Creates one record in a named repository from a JSON request and returns a response object whose
 * StatusCode follows HTTP codes and whose Body is a JSON string with message, status and errors.
 * The body's repositoryName and string-valued attributes are read first, then RestApiHelper
 * resolves the repository id and only then creates the item. Failures from either helper call are
 * appended to the shared errors buffer, which is returned to the caller as text.
 */
package com.mitevan.services.microservice;

import com.mitevan.services.common.ServicesProperties;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Microservice for creating a record in a gateway repository.
 *
 */
public class RpcCreate extends RpcBase {

	/**
	 * Returned as StatusCode; only one of these is set per request, and the last assignment wins.
	 */
	protected static final int STATUS_SUCCESS = 200;
	protected static final int STATUS_BAD_REQUEST = 400;
	protected static final int STATUS_REPOSITORY_NOT_FOUND = 404;
	protected static final int STATUS_FAILED_TO_CREATE = 500;

	private static ServicesProperties servicesProperties = ServicesProperties.getInstance();

	/**
	 * Only the exact configured value "true" turns on the console tracing below.
	 */
	private boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equals("true");

	/**
	 * Falls back to the literal "notDefined" when the key is missing, and that value is still
	 * passed to RestApiHelper.
	 */
	private static String restServerUrl = servicesProperties.getConfig("esms.baseUrl", "notDefined");
	private static String hostName = servicesProperties.getConfig("enable2020.serverName", "enable2020.serverName not defined");
	private static String userName = servicesProperties.getConfig("enable2020.userName", "enable2020.userName not defined");
	private static String userPassword = servicesProperties.getConfig("enable2020.userPassword", "enable2020.userPassword not defined");
	
	protected RpcCreate() {
	}

	/**
	 * Process of request to create a record in a specific repository
	 *
	 * @param body             request body from caller
	 * @param requestUserLogin Login id of calling user
	 * @param requestUserId    User id of calling user
	 * @param ewToken          Token used for the REST API calls
	 * @return JSONObject representing response to caller
	 */
	@Override
	public JSONObject processRequest(JSONObject body, String requestUserLogin, long requestUserId, String ewToken) {

		// Left null on success; org.json's put removes a key for a null value, so a successful
		// response carries no message entry.
		String respMessage = null;
		String respStatus = "Success";
		String repositoryName = null;
		JSONObject response = null;
		JSONObject resp = new JSONObject();
		int status = STATUS_SUCCESS; // assume success
		StringBuffer errors = new StringBuffer();
		HashMap<String, String> attributeMap = new HashMap<String, String>();

		try {

			// A null body records Failed here, but repositoryName stays null, so the check below
			// replaces this with 400 and the bad-request message.
			if (body != null) {
				if (body.has("repositoryName")) {
					repositoryName = body.getString("repositoryName");
				}
				// get attributes, which are specified by a JSONObject
				if (body.has("attributes")) {
					JSONObject attributes = body.getJSONObject("attributes");
					Iterator<String> attr = attributes.keys();
					while (attr.hasNext()) {
						String attributeName = attr.next();
						String attributeValue = attributes.getString(attributeName);
						attributeMap.put(attributeName, attributeValue);
					}
				}

			} else {
				respMessage = "body not defined";
				respStatus = "Failed";
			}

			if (debugEnabled) {
				System.out.println("RpcCreate.processRequest: requestUserLogin=" + requestUserLogin + "  repositoryName=" + repositoryName +
						"  attributes=" + attributeMap);
			}

			// A blank name such as "   " counts as missing and gives 400; an absent or empty
			// attributes object is not checked, so creation is attempted with an empty map.
			if (repositoryName != null && repositoryName.trim().length() > 0) {
				try {

					RestApiHelper restApiHelper = new RestApiHelper(restServerUrl, ewToken);
					// The lookup must succeed with a positive id before createItem runs, so an
					// unknown repository yields 404 and no create attempt.
					Long repositoryId = restApiHelper.getRepositoryId(repositoryName, errors);
					if (repositoryId != null && repositoryId > 0) {
						long newItemId = restApiHelper.createItem(repositoryName, attributeMap, errors);
						if (debugEnabled) {
							System.out.println("RpcCreate.processRequest: newItemId=" + newItemId);
						}
						// A non-positive id is treated as a failed create and yields 500 with no
						// internalRecordId.
						if (newItemId > 0) {
							resp.put("internalRecordId", newItemId);
						} else {
							respMessage = "New record not created in repository: " + repositoryName;
							respStatus = "Failed";
							status = STATUS_FAILED_TO_CREATE;
						}
					} else {
						respMessage = "Repository " + repositoryName + " not found.";
						respStatus = "Failed";
						status = STATUS_REPOSITORY_NOT_FOUND;
					}
				} catch (Exception e) {
					System.out.println("RpcCreate.processRequest:  Unexpected error with record creation: " + e.getMessage());
					e.printStackTrace();
					errors.append("Unexpected error with Scheduled Import launch: " + e.getMessage());
					status = STATUS_FAILED_TO_CREATE;
					respMessage = "Unexpected error with create: " + e.getMessage();
					respStatus = "Failed";
				}
			} else {
				status = STATUS_BAD_REQUEST;
				respMessage = "Request must specify repositoryName and attributes";
				respStatus = "Failed";
				System.out.println("RpcCreate.processRequest: bad request - missing repository name ");
			}

		} catch (Exception e) {
			System.out.println("RpcCreate.processRequest:  Unexpected error with record creation: " + e.getMessage());
			e.printStackTrace();
			status = STATUS_FAILED_TO_CREATE;
			respMessage = "Unexpected error with create: " + e.getMessage();
			respStatus = "Failed";
		}

		if (debugEnabled) {
			System.out.println("RpcCreate.processRequest:  respStatus=" + respStatus + "  respMessage=" + respMessage);
		}

		resp.put("message", respMessage);
		resp.put("status", respStatus);
		resp.put("errors", errors.toString());

		// the response body is passed as a JSON string
		response = new JSONObject();
		response.put("StatusCode", status);
		response.put("Body", resp.toString());

		return response;
	}

}
