package com.mitevan.services.microservice;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p><strong>File:</strong> RpcScheduledImport.java</p>
 * <strong>Description:</strong>
 * <p>
 *     This class supports a variety of requests related to Scheduled Imports as defined by the parameters in the request
 *     body.  The request body will be a JSONObject with the following parameters:
 *     <ul>
 *         <li>importWidget - selects all Scheduled Imports registered for the Import Widget</li>
 *         <li>importName - name of a Scheduled Import to be launched - not used if importWidget is specified</li>
 *         <li>fileName - name of file to be imported - only used if importName is included in the request.</li>
 *         <li>description - optional description written to the Scheduled Import Jobs record</li>
 *     </ul>
 * </p>
 * <strong>Configuration:</strong>
 * <p>
 *     RpcScheduledImport
 *     <ul>
 *         <li>epim.db.driver - driver to connect to epim database</li>
 *         <li>epim.db.url - URL to connect to epim database</li>
 *         <li>epim.db.userName - user id for epim db connection</li>
 *         <li>epim.db.userPassword - password for epim db connection</li>
 *         <li>esms.baseUrl - REST server url to call to launch imports</li>
 *         <li>esms.userName - user id for REST calls</li>
 *         <li>esms.userPassword - password for REST calls</li>
 *         <li>enable2020.serverName - name of SQL server for epim</li>
 *         <li>enable2020.userName - user name to gain access to tables in epim database</li>
 *         <li>enable2020.userPassword - password to gain access to tables in epim database</li>
 *     </ul>
 * </p>
 * <strong>Execution:</strong>
 * <p>
 *     The request will be dispatched to the processRequest method.  If importWidget is present, all other values
 *     are ignored.  If importWidget is not present, the importName field is checked; if importName is present,
 *     a fileName field must also be present.
 * </p>
 * <p>
 *     Given an importWidget, the system will search against the Scheduled Imports table, looking for the importWidget
 *     as specified under the Description field for the Scheduled Import(s).  The names of all matches will be returned
 *     in the imports field of the response body.
 * </p>
 * <p>
 *     Given an importName and fileName, the Scheduled Imports record is looked up, a record is written to the
 *     Scheduled Import Jobs table with the fileName set as the file for import, and a new work item is launched in the
 *     'Scheduled Import Process' work view.  If the work item cannot be launched, the job's status is set to 'New'
 *     so that it can be picked up later.  A "200" (Success) is returned if the job was launched or queued, otherwise
 *     a "500" (Failure) is returned with the collected errors.
 * </p>
 * <p>
 *     A request without importWidget or importName/fileName returns a "400" (Bad Request).
 * </p>
 */
public class RpcScheduledImport extends RpcBase
{

	protected static ServicesProperties servicesProperties = ServicesProperties.getInstance();
	protected static String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
	protected static String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
	protected static String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
	protected static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");
	/**
	 * The pool and all settings below are read once, at class load. Missing keys yield the
	 * placeholder defaults, which are passed on unchecked.
	 */
	protected static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);

	private static String restServerUrl = servicesProperties.getConfig("esms.baseUrl", "notDefined");
	private static String hostName = servicesProperties.getConfig("enable2020.serverName",
			"enable2020.serverName not defined");
	private static String userName = servicesProperties.getConfig("enable2020.userName",
			"enable2020.userName not defined");
	private static String userPassword = servicesProperties.getConfig("enable2020.userPassword",
			"enable2020.userPassword not defined");

	protected static String restUserName = servicesProperties.getConfig("esms.userName", "notFound");
	protected static String restUserPassword = servicesProperties.getConfig("esms.userPassword", "notFound");

	protected static final int STATUS_SUCCESS = 200;
	protected static final int STATUS_BAD_REQUEST = 400;
	protected static final int STATUS_IMPORT_NOT_FOUND = 404;
	protected static final int STATUS_FAILED_TO_LAUNCH = 500;

	private static final String SCHEDULED_IMPORTS = "Scheduled Imports";
	private static final String SCHEDULED_IMPORT_JOBS = "Scheduled Import Jobs";

	/**
	 * Constructor - protected to prevent incorrect instantiation.
	 */
	protected RpcScheduledImport () {}

	/**
	 * Executes the specific RPC function.
	 * @param body      				Body of the request sent on this RPC call, containing a JSONObject of name/value pairs
	 * @param requestUserLogin 			Login credential for the user initiating the RPC call
	 * @param requestUserId 			Id of the user making the request (from jwt token auth)
	 * @param ewToken 					Enable jwt token from authenticated request
	 * @return JSONObject containing StatusCode and the response Body as a string
	 */
	@Override
	public JSONObject processRequest(
			JSONObject body,
			String requestUserLogin,
			long requestUserId,
			String ewToken)
	{
		String respMessage = null;
		String respStatus = "Success";

		String importWidget = null;
		String importName = null;
		String fileName = null;
		String description = null;

		JSONObject response = null;

		JSONArray imports = new JSONArray();
		JSONArray jobTypes = new JSONArray();
		JSONObject resp = new JSONObject();
		// Every branch below sets this, and so does the outer catch (500), so 0 is never returned.
		int status = 0;
		long scheduledImportsRepoId = 0;
		long scheduledImportJobsRepoId = 0;
		// One buffer is shared by every helper call, so the "errors" field can hold messages from
		// several steps in the order they happened.
		StringBuffer errors = new StringBuffer();
		try
		{
			// See what body contains and act appropriately
			if (body != null)
			{
				if (body.has("importWidget"))
				{
					importWidget = body.getString("importWidget");
				}

				if (body.has("importName"))
				{
					importName = body.getString("importName");
				}

				if (body.has("fileName"))
				{
					fileName = body.getString("fileName");
				}

				if (body.has("description"))
				{
					description = body.getString("description");
				}
			}
			else
			{
				// All fields stay null, so the flow reaches the final else branch. That branch
				// replaces this message and returns 400.
				respMessage = "body not defined";
				respStatus = "Failed";
			}

			if (debugEnabled)
			{
				System.out.println("RpcScheduledImport.processRequest: requestUserLogin=" + requestUserLogin + "  importWidget="
						+ importWidget + "  importName=" + importName +
						"  fileName=" + fileName + "  description=" + description);
			}

			// A non-blank importWidget takes precedence over every other field. The import path
			// below needs a non-blank importName and a non-null fileName. An empty fileName still
			// passes that check.
			if (importWidget != null && importWidget.trim().length() > 0)
			{
				// Handle this one here and get out - the rest assumes that importName is present
				DBQuery dbQuery = dbQueryPool.getQuery();
				DBResultSet results = null;

				// The JSONArray is filled with the names of the matching Scheduled Imports
				resp.put("imports", imports);

				// Finds "ImportWidget=[<value>]" anywhere in Description. "[[]" matches a literal
				// "[", and the closing "]" is literal because it is outside a bracket class. For
				// example, "Parts" matches a Description containing "ImportWidget=[Parts]" but not
				// "ImportWidget=[PartsX]".
				dbQuery.setSql("select s.Import_Name from [" + SCHEDULED_IMPORTS + "] s " +
						"where s.Description like '%ImportWidget=[[]" + escapeLikeLiteral(importWidget) + "]%' ORDER BY s.Import_Name");
				if (debugEnabled)
					System.out.println("RpcScheduledImport.processRequest: get registered query SQL=" + dbQuery.getSql());
				try
				{
					results = dbQuery.executeQuery();
					if (results != null) 
					{
						while (results.next()) 
						{
							imports.put(results.getString(0));
						}
					}
					
					status = STATUS_SUCCESS;
					respMessage = "Matching imports returned";
				} catch (Exception e) 
				{
					System.out.println("RpcScheduledImport.processRequest:  Failed to retrieve query using sql=" + 
										dbQuery.getSql() + ": " + e.getMessage());
					e.printStackTrace();
					dbQuery.close();

					status = STATUS_BAD_REQUEST;
					errors.append("Failed to retrieve Scheduled Imports using sql=" + dbQuery.getSql() + 
									": " + e.getMessage() + "  ");
					respStatus = "Failed";
				}

				// The query is handed back to the pool on both the success and the failure branch
				// above.
				dbQueryPool.freeQuery(dbQuery);
			}
			else if ((importName != null && importName.trim().length() > 0) && fileName != null)
			{
				// Do import work
				if (debugEnabled)
				{
					System.out.println("RpcScheduledImport.processRequest: launching import for: importName=" + importName + "  description=" + description);
				}

				boolean jobLaunched = false;

				try
				{
					// Retrieve the Scheduled Imports and Scheduled Import Jobs repo ids
					RestApiHelper restApiHelper = new RestApiHelper(restServerUrl, restUserName, restUserPassword);
					scheduledImportsRepoId = restApiHelper.getRepositoryInfo(SCHEDULED_IMPORTS, errors);
					if (debugEnabled)
					{
						System.out.println("RpcScheduledImport.processRequest: scheduledImportsRepoId=" + scheduledImportsRepoId);
					}

					scheduledImportJobsRepoId = restApiHelper.getRepositoryInfo(SCHEDULED_IMPORT_JOBS, errors);
					if (debugEnabled)
					{
						System.out.println("RpcScheduledImport.processRequest: scheduledImportJobsRepoId=" + scheduledImportJobsRepoId);
					}

					HashMap<String,String> keyMap = new HashMap<>();
					keyMap.put("Import Name", importName);

					// The Scheduled Imports record is copied into the new job record. The puts
					// below override the file name, the description (only when one was supplied),
					// the manager and the status.
					HashMap<String,String> item = restApiHelper.getItemByKey (SCHEDULED_IMPORTS, keyMap, null, errors);
					if (debugEnabled)
					{
						System.out.println("RpcScheduledImport.processRequest: item=" + item);
					}
					if (item != null)
					{
						item.put("Import File Name", fileName);
						if (description != null)
						{
							item.put("Description", description);
						}
						// Building job item to be launched for import
						item.put("Manager Login", requestUserLogin);
						item.put("Import Status", "Processing");

						// Only an id greater than zero counts as created. Anything else ends in
						// the 500 path with the helper's errors.
						long newItemId = restApiHelper.createItem(SCHEDULED_IMPORT_JOBS, item, errors);
						if (debugEnabled)
						{
							System.out.println("RpcScheduledImport.processRequest: newItemId=" + newItemId);
						}
						if (newItemId > 0)
						{
							// Now have to get the Job Number so it can be passed to WV
							HashSet<String> projectionList = new HashSet<>();
							projectionList.add("Import Job");

							// Only "Import Job" is fetched. Its value is read back from the
							// created record so the work item refers to that job.
							HashMap newItem = restApiHelper.getItemById (SCHEDULED_IMPORT_JOBS, newItemId, projectionList, errors);
							if (debugEnabled)
							{
								System.out.println("RpcScheduledImport.processRequest: newItem=" + newItem);
							}
							if (newItem != null)
							{
								String jobNumber = (String) newItem.get("Import Job");

								HashMap wip = new HashMap();
								wip.put("Import Job", jobNumber);
								wip.put("Import Name", importName);

								if (debugEnabled)
								{
									System.out.println("RpcScheduledImport.processRequest: launch Work Item wip=" + wip);
								}
								if (restApiHelper.newWorkItem(null, "Scheduled Import Process", "Start", null, wip, errors))
								{
									if (debugEnabled)
									{
										System.out.println("RpcScheduledImport.processRequest: work item launched for job");
									}
									jobLaunched = true;
								}
								else
								{
									// Work item could not be launched - set the job status to New so it is picked up later
									HashMap<String,String> updates = new HashMap<>();
									// Fallback when the work item cannot start: the job record
									// stays in place and is marked New to be picked up later. That
									// still counts as launched, so the caller gets 200.
									updates.put("Import Status", "New");
									if (restApiHelper.updateItem(SCHEDULED_IMPORT_JOBS, newItemId, updates, errors))
									{
										if (debugEnabled)
										{
											System.out.println("RpcScheduledImport.processRequest: import job status updated to New for pickup");
										}
										jobLaunched = true;
									}
									else
									{
										System.out.println("RpcScheduledImport.processRequest: Failed to update job status for pickup - job will not run.");
										errors.append("Job not properly configured in Scheduled Import Jobs");
									}
								}
							}
							else
							{
								System.out.println("RpcScheduledImport.processRequest: Failed to retrieve Scheduled Import Jobs record.");
								errors.append("Failed to retrieve Scheduled Import Jobs record.");
							}
						}
						else
						{
							System.out.println("RpcScheduledImport.processRequest: Scheduled Import Jobs record not created.");
							errors.append("Scheduled Import Jobs record not created.");
						}
					}
					else
					{
						System.out.println("RpcScheduledImport.processRequest: Scheduled Imports record " + importName + " not found.");
						errors.append("Scheduled Imports record " + importName + " not found.");
					}
				}
				catch (Exception e)
				{
					System.out.println("RpcScheduledImport.processRequest:  Unexpected error with Scheduled Import launch: " + e.getMessage());
					e.printStackTrace();
					errors.append("Unexpected error with Scheduled Import launch: " + e.getMessage());
				}

				// jobLaunched stays false on every failure in the block above, including a caught
				// exception. All of those return 500 with the collected errors.
				if (jobLaunched)
				{
					status = STATUS_SUCCESS;
					respMessage = "Scheduled Import launched successfully.";
					if (debugEnabled)
					{
						System.out.println("RpcScheduledImport.processRequest: job launched successfully");
					}
				}
				else
				{
					status = STATUS_FAILED_TO_LAUNCH;
					respMessage = "Failed to launch Scheduled Import: " + errors.toString();
					respStatus = "Failed";
					System.out.println("RpcScheduledImport.processRequest: failed to launch job: " + errors);
				}
			}
			else
			{
				// Request does not contain sufficient information to proceed
				status = STATUS_BAD_REQUEST;
				respMessage = "Request must specify importWidget or importName and fileName";
				respStatus = "Failed";
				System.out.println("RpcScheduledImport.processRequest: bad request - missing importWidget or importName/fileName");
			}
		}
		catch (Exception e)
		{
			System.out.println("RpcScheduledImport.processRequest:  Unexpected error with Scheduled Import processing: " + e.getMessage());
			e.printStackTrace();
			status = STATUS_FAILED_TO_LAUNCH;
			respMessage = "Unexpected error with download: " + e.getMessage();
			respStatus = "Failed";
		}

		if (debugEnabled)
		{
			System.out.println("RpcScheduledImport.processRequest:  respStatus=" + respStatus + "  respMessage=" + respMessage);
		}

		// "imports" is only present for the importWidget path. The HTTP-style code goes in
		// StatusCode, and this object is sent serialized as the Body string, e.g.
		// {"imports":[...],"message":...,"status":"Success","errors":""}.
		resp.put("message", respMessage);
		resp.put("status", respStatus);
		resp.put("errors", errors.toString());

		response = new JSONObject();
		response.put("StatusCode", status);
		// Everything is grouped into the body string
		response.put("Body", resp.toString());

		return response;
	}

	/**
	 * Escapes a value so that it matches literally inside a quoted LIKE pattern.
	 * @param value		value to be matched literally
	 * @return escaped value
	 */
	private static String escapeLikeLiteral(String value)
	{
		// Order matters: "[" must be escaped first, or the brackets added for "%" and "_" would be
		// escaped again ("_" would end up as "[[]_]" instead of "[_]"). Inside LIKE, "[%]", "[_]"
		// and "[[]" each match that single character literally. The doubled quote keeps the value
		// inside the SQL string literal. Example: "50%_a[b'" becomes "50[%][_]a[[]b''".
		return value.replace("[", "[[]")
				.replace("%", "[%]")
				.replace("_", "[_]")
				.replace("'", "''");
	}

}
