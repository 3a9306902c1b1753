/*
 * Fetches the active work items through RestApiHelper and returns them in a TreeMap keyed by
 * workItemId. Each call logs in anew with the service account. The server settings are read once,
 * when the class initialises. A missing key leaves notDefined or notFound, and that text is passed
 * to the login call unchanged.
 */
package com.mitevan.services.util;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.microservice.RestApiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Look-ups of the services on the REST server at esms.baseUrl, made with the service account
 * esms.userName / esms.userPassword.
 */
public class EpimUtils {
	private static ServicesProperties servicesProperties = ServicesProperties.getInstance();
	private static String restServerUrl = servicesProperties.getConfig("esms.baseUrl", "notDefined");
	private static String restUserName = servicesProperties.getConfig("esms.userName", "notFound");
	private static String restUserPassword = servicesProperties.getConfig("esms.userPassword", "notFound");

	/**
	 * The active work items matching the given filters (null = any), keyed by work item id. The
	 * date bounds are texts in the format of the work items' dates.
	 */
	public static TreeMap<String, HashMap<String, String>> getActiveWorkItems(boolean setDefault, String workflowName,
			String taskName, String creationDateFrom, String creationDateTo, String activityName, String userLogin,
			String repositoryName, String internalRecordId, String updatedDateFrom, String updatedDateTo) throws Exception {
		HashMap<String, String> filters = new HashMap<String, String>();
		// setDefault is always sent, as "true" or "false". getWorkItems drops every other filter
		// whose value is null.
		filters.put("setDefault", String.valueOf(setDefault));
		filters.put("workflowName", workflowName);
		filters.put("taskName", taskName);
		filters.put("creationDateFrom", creationDateFrom);
		filters.put("creationDateTo", creationDateTo);
		filters.put("activityName", activityName);
		filters.put("userLogin", userLogin);
		filters.put("repositoryName", repositoryName);
		filters.put("internalRecordId", internalRecordId);
		filters.put("updatedDateFrom", updatedDateFrom);
		filters.put("updatedDateTo", updatedDateTo);

		StringBuffer errors = new StringBuffer();
		RestApiHelper restApiHelper = new RestApiHelper(restServerUrl, restUserName, restUserPassword);
		// errors only feeds the exception message. getWorkItems throws when the search fails, so
		// the code below runs only after a successful reply.
		ArrayList<HashMap<String, String>> workItems = restApiHelper.getWorkItems(filters, errors);

		TreeMap<String, HashMap<String, String>> activeWorkItems = new TreeMap<String, HashMap<String, String>>();
		for (HashMap<String, String> workItem : workItems)
			activeWorkItems.put(workItem.get("workItemId"), workItem);
		return activeWorkItems;
	}
}
