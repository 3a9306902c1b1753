/*
 * Deletes a list of records, given by internalRecordIds, from a named repository and returns a
 * response whose StatusCode follows HTTP codes and whose Body is a JSON string with message,
 * status and errors. The ids are parsed into a long array and a comma-joined string used in logs
 * and messages. RestApiHelper resolves the repository id before any delete, and its errors go into
 * the shared buffer returned to the caller. A successful delete returns no per-record result, only
 * the absence of a failure message.
 */
package com.mitevan.services.microservice;

import com.mitevan.services.common.ServicesProperties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Microservice for deleting records in a gateway repository.
 *
 */
public class RpcDelete extends RpcBase {

	/**
	 * Returned as StatusCode; the last assignment in processRequest decides the value.
	 */
	protected static final int STATUS_SUCCESS = 200;
	protected static final int STATUS_BAD_REQUEST = 400;
	protected static final int STATUS_REPOSITORY_NOT_FOUND = 404;
	protected static final int STATUS_FAILED_TO_DELETE = 500;

	private static ServicesProperties servicesProperties = ServicesProperties.getInstance();

	/**
	 * Only the exact configured value "true" enables the console tracing.
	 */
	private boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equals("true");

	private static String restServerUrl = servicesProperties.getConfig("esms.baseUrl", "notDefined");
	private static String hostName = servicesProperties.getConfig("enable2020.serverName", "enable2020.serverName not defined");
	private static String userName = servicesProperties.getConfig("enable2020.userName", "enable2020.userName not defined");
	private static String userPassword = servicesProperties.getConfig("enable2020.userPassword", "enable2020.userPassword not defined");
	
	protected RpcDelete() {
	}

	/**
	 * Process of request to delete one or more records from a specific repository
	 *
	 * @param body             request body from caller
	 * @param requestUserLogin Login id of calling user
	 * @param requestUserId    User id of calling user
	 * @param ewToken          Token used for the REST API calls
	 * @return JSONObject representing response to caller
	 */
	@Override
	public JSONObject processRequest(JSONObject body, String requestUserLogin, long requestUserId, String ewToken) {

		// Stays null on success, so org.json omits the message key from the body.
		String respMessage = null;
		String respStatus = "Success";
		String repositoryName = null;
		long[] ids = null;
		JSONObject response = null;
		JSONObject resp = new JSONObject();
		int status = STATUS_SUCCESS;
		StringBuffer errors = new StringBuffer();
		// Builds the ids text, e.g. [5, 7, 9] becomes "5,7,9", for logging and the failure
		// message.
		StringBuffer deleteIds = new StringBuffer();

		try {
			if (body != null) {
				if (body.has("repositoryName")) {
					repositoryName = body.getString("repositoryName");
				}
				// get the array of record IDs
				if (body.has("internalRecordIds")) {
					JSONArray internalRecordIds = body.getJSONArray("internalRecordIds");
					if (internalRecordIds != null) {
						// An empty array leaves ids with length 0, which the check below treats as
						// missing and answers with 400.
						ids = new long[internalRecordIds.length()];
						for (int i = 0; i < internalRecordIds.length(); i++) {
							// A value that cannot be read as a long throws here, and the outer
							// catch turns it into 500.
							ids[i] = internalRecordIds.getLong(i);
							if (i > 0) {
								deleteIds.append(",");
							}
							deleteIds.append("" + ids[i]);
						}
					}
				}
			} else {
				// A null body leaves both repositoryName and ids null, so the check below
				// overrides this with 400.
				respMessage = "body not defined";
				respStatus = "Failed";
			}
			if (debugEnabled) {
				System.out.println("RpcDelete.processRequest: requestUserLogin=" + requestUserLogin + "  repositoryName=" + repositoryName + "  deleteIds=" + deleteIds);
			}
			// Both a non-blank name and at least one id are required; either missing gives 400.
			if (repositoryName != null && repositoryName.trim().length() > 0 &&
					ids != null && ids.length > 0) {
				try {

					RestApiHelper restApiHelper = new RestApiHelper(restServerUrl, ewToken);
					// The repository must resolve to a positive id before deleteItems runs,
					// otherwise 404 with nothing deleted.
					Long repositoryId = restApiHelper.getRepositoryId(repositoryName, errors);
					if (repositoryId != null && repositoryId > 0) {
						boolean itemsDeleted = restApiHelper.deleteItems(repositoryName, ids, errors);
						if (debugEnabled) {
							System.out.println("RpcDelete.processRequest: itemsDeleted=" + itemsDeleted);
						}
						// Only a false result is reported, as 500 listing all requested ids.
						if (!itemsDeleted) {
							respMessage = "Records with IDs=" + deleteIds + " not deleted from repository: " + repositoryName;
							respStatus = "Failed";
							status = STATUS_FAILED_TO_DELETE;
						}
					} else {
						respMessage = "Repository " + repositoryName + " not found.";
						respStatus = "Failed";
						status = STATUS_REPOSITORY_NOT_FOUND;
					}
				} catch (Exception e) {
					System.out.println("RpcDelete.processRequest:  Unexpected error with record deletion: " + e.getMessage());
					e.printStackTrace();
					errors.append("Unexpected error with record deletion: " + e.getMessage());
					status = STATUS_FAILED_TO_DELETE;
					respMessage = "Unexpected error with record deletion: " + e.getMessage();
					respStatus = "Failed";
				}
			} else {
				status = STATUS_BAD_REQUEST;
				respMessage = "Request must specify repositoryName, and internalRecordIds";
				respStatus = "Failed";
				System.out.println("RpcDelete.processRequest: bad request - must specify repository name, and internalRecordIds ");
			}

		} catch (Exception e) {
			System.out.println("RpcDelete.processRequest:  Unexpected error with record delete: " + e.getMessage());
			e.printStackTrace();
			status = STATUS_FAILED_TO_DELETE;
			respMessage = "Unexpected error with delete: " + e.getMessage();
			respStatus = "Failed";
		}

		if (debugEnabled) {
			System.out.println("RpcDelete.processRequest:  respStatus=" + respStatus + "  respMessage=" + respMessage);
		}

		resp.put("message", respMessage);
		resp.put("status", respStatus);
		resp.put("errors", errors.toString());

		// the response body is passed as a JSON string
		response = new JSONObject();
		// Body is the serialized resp string rather than a nested object, so callers must parse it
		// again.
		response.put("StatusCode", status);
		response.put("Body", resp.toString());

		return response;
	}

}
