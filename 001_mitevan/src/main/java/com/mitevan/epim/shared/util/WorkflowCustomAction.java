/*
 * Runs an approval workflow over repository items: for each item it moves the "Overall Approval
 * Status" attribute and per-group status and comment attributes according to a JSON-defined state
 * machine. doWork parses the request parameters and loads items from either a saved set or an
 * explicit id list. Large saved sets are handed to a custom job instead of being processed inline.
 * Each item passes through processItemList into Response.changeState, which fills a results map of
 * attribute names to new values that are then written back to the item. The parsed workflow is
 * held in a static Response shared by all instances, and itemList collects per-item group statuses
 * that feed the email table.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.catalog.CustomActionEngine;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom action engine entry point; doWork is the only public operation, and the nested classes
 * model the workflow configuration deserialized from JSON.
 */
public class WorkflowCustomAction extends CustomActionEngine {

	/**
	 * Keys read from the workflow configuration and email JSON; several constructors below use
	 * these constants while others repeat the same literal keys.
	 */
	public static final String STATE_NAME = "stateName";
	public static final String OVERRIDING_GROUPS = "overridingGroups";
	public static final String PARALLEL_GROUPS = "parallelGroups";
	public static final String GROUP_NAME = "groupName";
	public static final String ACTIONS = "actions";
	public static final String ACTION_NAME = "actionName";
	public static final String NEW_STATE = "newState";
	public static final String EMAIL = "email";
	public static final String GROUPS = "groups";
	public static final String ALL_COMPLETE_TRANS = "allCompleteTransition";
	public static final String NEW_GROUP_STATUS = "newGroupStatus";
	public static final String NEW_STATUS = "newStatus";
	public static final String TEMPLATE_PATH = "templatePath";
	public static final String TO = "to";
	public static final String SUBJECT = "subject";
	public static final String TABLE_DATA = "tableData";
	public static final String NAME = "name";
	public static final String DISPLAY_NAME = "displayName";
	public static final String BACKGROUND_COLOR = "backgroundColor";
	public static final String FONT_COLOR = "fontColor";
	public static final String HEADER_COLOR = "headerColor";
	public static final String HEADER_FONT_COLOR = "headerFontColor";
	public static final String FONT_SIZE = "fontSize";

	/**
	 * Placeholder in the email template file that buildEmailBody replaces with the generated HTML
	 * table.
	 */
	public static final String TABLE_DATA_TARGET = "@tableData@";

	/**
	 * An action with this name merges group comments instead of changing the workflow state.
	 */
	private static final String ACTION_UPDATE_COMMENTS = "Update Comments";
	private static final String GROUP_STATUS_COMPLETE = "Completed";
	private static final String GROUP_STATUS_NO_ACTION = "No Action";
	private static final String OVERALL_STATUS = "Overall Approval Status";

	/**
	 * Suffixes appended to a group name to form item attribute names, so group "QA" reads and
	 * writes "QA Approval Status", "QA New Comment" and "QA Comment".
	 */
	private static final String groupStatusAttributeSuffix = " Approval Status";
	private static final String groupNewCommentAttributeSuffix = " New Comment";
	private static final String groupCommentAttributeSuffix = " Comment";

	private static SimpleDateFormat regularDF = new SimpleDateFormat(EnvironmentManager.getInstance().getMessageByLocale("epim.external.timestamp.format", null, "MM/dd/yyyy HH:mm:ss"));

	/**
	 * Per-item group statuses keyed by the item id as a string, then by status attribute name. It
	 * is created lazily in doWork and kept on the instance, so entries from earlier items and
	 * calls stay in it and appear in the email table.
	 */
	HashMap<String, HashMap<String, String>> itemList = null;

	/**
	 * Static, so one parsed workflow is shared by every instance until a request sets
	 * reloadStates.
	 */
	private static Response response = null;

	private HashMap<String, HashMap<String, Object>> emailData = new HashMap<String, HashMap<String, Object>>();

	@Override
	public String doWork(String actionParameterJSON) throws Exception {
		logger.info("Starting custom action ");
		JSONObject returnJSON = new JSONObject();
		logger.info("Starting generic work flow action");
		logger.info(actionParameterJSON);
		JSONObject actionParameter = new JSONObject(actionParameterJSON);

		// Numeric parameters are accepted as JSON numbers or as numeric strings. A value that is
		// neither leaves the default in place.
		Long repositoryId = null;
		if (actionParameter.has("repositoryId")) {
			try {
				repositoryId = actionParameter.getLong("repositoryId");
			} catch (Exception e1) {
				try {
					repositoryId = Long.valueOf(actionParameter.getString("repositoryId"));
				} catch (Exception e) {
				}
			}
		}
		if (repositoryId == null) {
			throw new Exception("repostory id not defined");
		}

		Long savedSetId = null;
		if (actionParameter.has("savedSetId")) {
			try {
				savedSetId = actionParameter.getLong("savedSetId");
			} catch (Exception e) {
				try {
					savedSetId = Long.parseLong(actionParameter.getString("savedSetId"));
				} catch (Exception e2) {
				}
			}
		}

		ArrayList<Long> itemIdList = new ArrayList<Long>();

		// Accepts a JSON array of numbers or numeric strings, a single number, or a
		// comma-separated string. For example "12,34,x" yields [12, 34], and "x" is skipped
		// silently.
		if (actionParameter.has("itemIdList")) {
			try {
				JSONArray itemIdJsonArray = actionParameter.getJSONArray("itemIdList");
				for (int i = 0; i < itemIdJsonArray.length(); i++) {
					try {
						itemIdList.add(itemIdJsonArray.getLong(i));
					} catch (Exception e3) {
						try {
							itemIdList.add(Long.valueOf(itemIdJsonArray.getString(i)));
						} catch (Exception e) {

						}
					}

				}
			} catch (Exception e3) {
				try {

					itemIdList.add(actionParameter.getLong("itemIdList"));
				} catch (Exception e2) {
					try {
						String itemId = actionParameter.getString("itemIdList");
						List<String> parsedStr = StringUtils.parseString(itemId, ",", null);

						for (String s : parsedStr) {
							try {
								itemIdList.add(Long.valueOf(s));
							} catch (Exception e) {

							}
						}
					} catch (Exception e) {

					}
				}

			}
		}

		// Saved sets with at most this many rows are processed inline; larger ones become a job.
		// With the default of 0, any non-empty saved set is submitted as a job.
		int processSavedSetAsJobMax = 0;
		if (actionParameter.has("processSavedSetAsJobMax")) {
			try {
				processSavedSetAsJobMax = actionParameter.getInt("processSavedSetAsJobMax");
			} catch (Exception e) {
				try {
					processSavedSetAsJobMax = Integer.parseInt(actionParameter.getString("processSavedSetAsJobMax"));
				} catch (Exception e2) {
				}
			}
		}

		String customjobClasspath = null;
		if (actionParameter.has("customjobClasspath")) {
			customjobClasspath = actionParameter.getString("customjobClasspath");
		}

		String customJobSubType = null;
		if (actionParameter.has("customJobSubType")) {
			customJobSubType = actionParameter.getString("customJobSubType");
		}

		int customJobBlockingLevel = 0;
		if (actionParameter.has("customJobBlockingLevel")) {
			try {
				customJobBlockingLevel = actionParameter.getInt("customJobBlockingLevel");
			} catch (Exception e) {
				try {
					customJobBlockingLevel = Integer.parseInt(actionParameter.getString("customJobBlockingLevel"));
				} catch (Exception e2) {
				}
			}
		}

		String groupName = null;
		if (actionParameter.has("groupName")) {
			groupName = actionParameter.getString("groupName");
		}

		String status = null;
		if (actionParameter.has("status")) {
			status = actionParameter.getString("status");
		}

		String comment = null;
		if (actionParameter.has("comment")) {
			comment = actionParameter.getString("comment");
		}

		String emailSubjectNotice = null;
		if (actionParameter.has("emailSubjectNotice")) {
			emailSubjectNotice = actionParameter.getString("emailSubjectNotice");
		}

		boolean reloadStates = false; // Determines whether the workflow states are reloaded (for when the workflow is modified)

		if (actionParameter.has("reloadStates")) {
			reloadStates = actionParameter.getBoolean("reloadStates");
		}

		// Initialize the Response object
		if ((response == null && actionParameter.has("workflowStatusesJson")) || reloadStates) {
			initResponse(actionParameter.getString("workflowStatusesJson"));
		}

		if (itemList == null) {
			itemList = new HashMap<String, HashMap<String, String>>();
		}

		JSONObject darigoldEmailJson = null;
		String darigoldEmailJsonStr = null;

		// Optional email configuration JSON; a value that fails to parse leaves it null. It is
		// passed to processItemList, which does not read it.
		if (actionParameter.has("darigoldEmailJson")) {
			darigoldEmailJsonStr = actionParameter.getString("darigoldEmailJson");
			if (darigoldEmailJsonStr != null) {
				try {
					darigoldEmailJson = new JSONObject(darigoldEmailJsonStr);
				} catch (Exception e) {

				}
			}
		}

		logger.info("RepoID: " + repositoryId + " SavedSetID: " + savedSetId + " itemID: " + itemIdList + " groupName: " + groupName + " status: " + status);


		boolean isJob = false;

		try {
			// The master/detail object supplies the attribute-name to system-id map that every
			// later lookup relies on.
			MasterDetailObject mdo = RepositoryFacade.getInstance().getMasterDetail(repositoryId, systemSession);
			BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(mdo.getMasterRepository().getBprofile().getFormatTypeCode(), systemSession);
			logger.info("MasterDetailObject: " + mdo + " baseCatalog: " + baseCatalog);

			BuserPreference userPreference = null;
			HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
			long pCount = 0;
			// The saved-set path takes precedence, and the id list is ignored whenever savedSetId
			// is present.
			if (savedSetId != null) {
				BsavedSet savedSet = SavedSetFacade.getInstance().getSavedSet(savedSetId, systemSession);
				// Only rows 1 to 200 are fetched first; this page is used to learn the total row
				// count.
				int startRow = 1;
				int endRow = 200;

				CustomRepositoryItemList repoList = RepositoryDataFacade.getInstance().getItemList(mdo, userPreference, savedSet, null, false, null, null, true, startRow,
						endRow, systemSession);

				if (repoList != null)
					logger.info("Saved Set Record Count: " + repoList.getTotalRows());

				// A total of -1 means the count is unknown, and the fetched page size is then used
				// as the total. A null or zero total does nothing and returns "{}".
				if (repoList != null && (repoList.getTotalRows() != null && (repoList.getTotalRows() > 0 || (repoList.getTotalRows() == -1 && repoList.getItems().size() > 0)))) {
					long total = repoList.getTotalRows();
					if (total == -1) {
						total = repoList.getItems().size();
					}
					// With max 500 and a total of 350, the item is handled inline and rows 1 to
					// 350 are refetched because the first page held only 200. With a total of 600
					// it becomes a job.
					if (total <= processSavedSetAsJobMax) {

						if (repoList.getItems() != null && repoList.getItems().size() < total) {
							repoList = RepositoryDataFacade.getInstance().getItemList(mdo, userPreference, savedSet, null, false, null, null, true, startRow,
									(int) total, systemSession);
						}
						if (repoList.getItems() != null) {
							logger.info("Starting Workflow");
							pCount = processItemList(isJob, mdo, repoList, pCount, groupName, status, comment, darigoldEmailJson, response, itemList);
						}

						logger.info(new StringBuilder("retreived and updated ").append(pCount).append(" records").toString());
						returnJSON.put("count", pCount);
						returnJSON.put("statusMsg", "Complete");
					} else {
						// Job path: the original parameter JSON is passed unchanged to
						// makeCustomJob, and the started user's login is recorded as owner.
						isJob = true;
						if (customjobClasspath == null) {
							logger.info("Error job not submitted: customjobClasspath not defined for submitting saved set as job");
							throw new Exception("customjobClasspath not defined for submitting saved set as job");
						}
						if (customJobSubType == null) {
							customJobSubType = Class.class.getSimpleName();
						}

						Long jobId = JobsFacade.getInstance().makeCustomJob(customJobSubType, customjobClasspath, customJobBlockingLevel, actionParameterJSON, mdo.getMasterRepository(),
								actionStarterSession.getBuser().getLogin(), systemSession);

						logger.info("jobID : " + jobId);
						if (jobId != null) {
							returnJSON.put("jobId", jobId);
							returnJSON.put("count", total);
							returnJSON.put("statusMsg", "Job Submitted");
							logger.info("count: " + total);
							logger.info("Job Submitted");
						} else {
							returnJSON.put("statusMsg", "Error job not submitted");
							logger.info("Error job not submitted: jobId == null");
						}
					}
				}
			} else {
				// Id-list path; an empty list skips loading and still reports count 0 with
				// "Complete".
				CustomRepositoryItemList repoList = null;

				if (itemIdList != null && itemIdList.size() > 0) {
					repoList = RepositoryDataFacade.getInstance().getItemListByItemIdUsingParser(mdo, itemIdList, null, null, mdo.getMasterRepository().getBprofile(), userPreference, false,
							baseCatalog, attrSecurityMap, false, systemSession);

					if (repoList != null && repoList.getItems() != null) {
						logger.info("mdo: " + mdo + " repoList: " + repoList + " pCount: " + pCount + " groupName: " + groupName + " status: " + status + " comment: " + comment);
						pCount = processItemList(isJob, mdo, repoList, pCount, groupName, status, comment, darigoldEmailJson, response, itemList);
					}

				}
				logger.info(new StringBuilder("retreived and update ").append(pCount).append(" records").toString());
				returnJSON.put("count", pCount);
				returnJSON.put("statusMsg", "Complete");
				logger.info("Workflow complete");
			}

		} catch (Exception ex) {
			logger.severe(new StringBuilder("Error Thrown: ").append(ex.toString()).toString());
			logger.severe(ex);
		}

		return returnJSON.toString();
	}

	/**
	 * Runs the workflow transition for every item in the list and writes the resulting attribute
	 * values back. The returned value is the incoming pCount plus the number of items visited,
	 * counted whether or not anything changed.
	 */
	private long processItemList(boolean isJob, MasterDetailObject mdo, CustomRepositoryItemList repoList, long pCount, String groupName, String status, String comment,
			JSONObject darigoldEmailJson, Response response, HashMap<String, HashMap<String, String>> itemList) throws Exception {
		BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(mdo.getMasterRepository().getBprofile(), systemSession);
		for (CustomRepositoryItem itemData : repoList.getItemsCustomRepostoryItemList()) {
			pCount++;

			itemData.setCurSession(systemSession);

			HashMap<String, String> updateAttributeList = new HashMap<String, String>();

			logger.info(new StringBuilder("Starting Batch #").append(pCount).toString());

			// Validation errors are logged and ignored; the item is still processed.
			try {
				logger.info("valdiate record");
				baseCatalog.validateItem(itemData, mdo, true, true, false, false, systemSession);
			} catch (Exception ex) {
				logger.info(new StringBuilder("valdiate record error ").append(ex.toString()).toString());
			}
			logger.info("call update attr record");

			String overallStart = null;

			// The item's current overall status is the state name looked up in the workflow. Items
			// without this attribute or value get no transition and an empty update.
			String overallStartSys = mdo.getAttrNameToSysIdMap().get(OVERALL_STATUS);
			if (overallStartSys != null) {
				CustomFormatAttrValue cfav = itemData.getItemMap().get(overallStartSys);
				if (cfav != null) {
					overallStart = cfav.getValue();
				}
			}

			Hashtable<String, String> results = new Hashtable<String, String>();

			if (overallStart != null) {
				response.changeState(isJob, mdo, itemData, groupName, overallStart, status, results, itemList, systemSession);
				// The results map is keyed by attribute display name; each key is translated to
				// its system id because the update call takes system names.
				for (String key : results.keySet()) {
					String fAttr = mdo.getAttrNameToSysIdMap().get(key);
					updateAttributeList.put(fAttr, results.get(key));
				}
			}

			logger.info("Email Data: " + emailData);
			logger.info("Update Attribute List Size: " + updateAttributeList.size());
			logger.info("Update Attribute List: " + updateAttributeList.toString());
			// Runs for every item, even when updateAttributeList is empty.
			itemData.updateItemDataByFormatAttrSystemNameHash(updateAttributeList, false);
		}
		return pCount;
	}

	/**
	 * Deserializes the workflow with Gson into states and groupList, then build converts each
	 * State's raw JSON group arrays into OGroups and PGroups.
	 */
	private synchronized void initResponse(String workflowStatusesJson) {
		// Initialize the Response object.
		Gson g = new Gson();
		response = g.fromJson(workflowStatusesJson, Response.class);
		// Once we deserialize it using GSON, build the Response object.
		response.build();
	}

	/**
	 * Root of the workflow configuration: the list of states, plus groupList, which names every
	 * group whose status is checked for all-complete transitions and comment merging.
	 */
	private class Response {

		private ArrayList<State> states;
		private String[] groupList;

		/**
		 * State.build fills the same State object and returns it, so reassigning the loop variable
		 * has no further effect.
		 */
		public void build() {
			for (State s : states) {
				s = s.build(s);
			}
		}

		/**
		 * Finds the state matching the item's current overall status and applies the action named
		 * by `action` for `groupName`. Overriding groups are tried first; parallel groups are used
		 * only when the group is not an overriding group. An unknown state or action changes
		 * nothing. New values go into results and itemList.
		 */
		public void changeState(boolean isJob, MasterDetailObject mdo, CustomRepositoryItem itemData, String groupName, String currentState, String action, Hashtable<String, String> results,
				HashMap<String, HashMap<String, String>> itemList, Bsession session) {

			State current = getState(currentState);
			HashMap<String, String> data = new HashMap<String, String>();

			if (current != null) {
				OGroups ogs = current.OverridingGroups;
				PGroups pgs = current.ParallelGroups;

				// "Update Comments" is matched before any group lookup, and it uses only the
				// overriding groups.
				if (action.equals(ACTION_UPDATE_COMMENTS)) {
					updateComments(mdo, itemData, ogs, groupName, action, results);
				} else {
					// Check to see if the command is in the Overridding Groups
					OGroup g = ogs != null ? ogs.getOGroup(groupName) : null;
					if (g != null) {
						Action a = g.getAction(action);
						if (a != null) {
							// Take the action we found and execute it.
							executeAction(isJob, groupName, a, results, data, itemData, itemList, session);
						}
					}

					else {
						// it wasnt overriding groups, check the parallel groups.
						Action a = pgs != null ? pgs.getAction(action) : null;
						if (a != null) {
							Groups groups = a.groups;
							for (Group group : groups.groups) {
								if (group.groupName.equals(groupName)) {
									results.put(group.groupName + groupStatusAttributeSuffix, group.newStatus);
									if (itemList.get(itemData.getItemId() + "") == null) {
										itemList.put(itemData.getItemId() + "", new HashMap<String, String>());
									}
									itemList.get(itemData.getItemId() + "").put(group.groupName + groupStatusAttributeSuffix, group.newStatus);
								}
							}

							// This reads the statuses stored on the item before the update, not
							// the values just put in results. With groupList ["A","B"] where both
							// stored statuses are "Completed", every group is set and the overall
							// state moves to a.newState. If either is pending, nothing changes. An
							// empty groupList never transitions.
							if (a.allCompleteTransition) {
								boolean allComplete = false;
								for (String group : groupList) {
									String groupStatus = null;

									String groupStatusSys = mdo.getAttrNameToSysIdMap().get(group + groupStatusAttributeSuffix);
									if (groupStatusSys != null) {
										CustomFormatAttrValue cfav = itemData.getItemMap().get(groupStatusSys);
										if (cfav != null) {
											groupStatus = cfav.getValue();
										}
									}

									if (GROUP_STATUS_COMPLETE.equals(groupStatus)) {
										allComplete = true;
									} else {
										allComplete = false;
										break;
									}
								}
								// Each group takes its status from newGroupStatus, or "No Action"
								// when the action defines none. A group missing from a defined
								// newGroupStatus keeps its value.
								if (allComplete) {
									for (String group : groupList) {
										if (a.newGroupStatus != null) {
											Group newStatusGroup = a.newGroupStatus.getGroup(group);
											if (newStatusGroup != null) {
												String newStatus = newStatusGroup.newStatus;
												results.put(group + groupStatusAttributeSuffix, newStatus);
												if (itemList.get(itemData.getItemId() + "") == null) {
													itemList.put(itemData.getItemId() + "", new HashMap<String, String>());
												}
												itemList.get(itemData.getItemId() + "").put(group + groupStatusAttributeSuffix, newStatus);
											}
										} else {
											results.put(group + groupStatusAttributeSuffix, GROUP_STATUS_NO_ACTION);
											if (itemList.get(itemData.getItemId() + "") == null) {
												itemList.put(itemData.getItemId() + "", new HashMap<String, String>());
											}
											itemList.get(itemData.getItemId() + "").put(group + groupStatusAttributeSuffix, GROUP_STATUS_NO_ACTION);
										}
									}
									results.put(OVERALL_STATUS, a.newState);
								}
							}

						}
					}
				}
			}
		}

		/**
		 * Applies an overriding-group action: it sets the overall state, the acting group's
		 * status, and any extra group statuses the action lists, then processes the action's email
		 * if one is configured.
		 */
		private void executeAction(boolean isJob, String groupName, Action a, Hashtable<String, String> results, HashMap<String, String> data, CustomRepositoryItem itemData,
				HashMap<String, HashMap<String, String>> itemList, Bsession session) {

			logger.info("ItemList: " + itemList + " groupName" + groupStatusAttributeSuffix + " a.newState: " + a.newState);
			// Later puts for the same key win, so a `groups` entry naming the acting group
			// replaces a.newStatus.
			results.put(OVERALL_STATUS, a.newState);
			results.put(groupName + groupStatusAttributeSuffix, a.newStatus);

			if (itemList.get(itemData.getItemId() + "") == null) {
				itemList.put(itemData.getItemId() + "", new HashMap<String, String>());
			}
			itemList.get(itemData.getItemId() + "").put(groupName + groupStatusAttributeSuffix, a.newState);
			if (a.groups != null) {
				for (Group group : a.groups.groups) {
					results.put(group.groupName + groupStatusAttributeSuffix, group.newStatus);

					if (itemList.get(itemData.getItemId() + "") == null) {
						itemList.put(itemData.getItemId() + "", new HashMap<String, String>());
					}
					itemList.get(itemData.getItemId() + "").put(group.groupName + groupStatusAttributeSuffix, group.newStatus);
				}
			}

			if (a.email != null) {
				logger.info("Sending Emails to: " + a.email.to);
				logger.info("Calling process emails with: isJob: " + isJob + " a.email: " + a.email + " groupName: " + groupName + " itemList: " + itemList);
				processEmails(isJob, a.email, groupName, itemList, session);
			}

		}

		/**
		 * Handles an action's email: resolves the comma-separated recipient groups to user lists,
		 * then calls sendEmails. Errors are logged and an empty JSON object is returned. An empty
		 * `to` skips everything.
		 */
		public JsonObject processEmails(boolean isJob, Email email, String groupName, HashMap<String, HashMap<String, String>> itemList, Bsession session) {
			JsonObject returnJSON = new JsonObject();
			try {
				ArrayList<String> groupEmails = new ArrayList<String>();
				try {
					if (!email.to.equals("")) {
						// Get the to Group

						String[] groups = email.to.split(",");
						for (String group : groups) {
							List<Buser> users = AdminFacade.getInstance().getGroupUserList(group, session);
							for (Buser user : users) {
								groupEmails.add(user.getEmail());
							}
						}
						sendEmails(isJob, groupName, email, returnJSON, itemList, session);
					}
				} catch (CatalogException e) {
					logger.info("Failed to process emails: " + e.toString());
					logger.severe(e.toString());
					logger.severe(e);
				}
			} catch (Exception e) {
				logger.info("Caught in process emails");
				logger.severe(e.toString());
				logger.severe(e);
			}
			return returnJSON;
		}

		/**
		 * Resolves the recipient groups to distinct non-empty user email addresses, loads the
		 * template and builds the body. It records "emailSent" in returnJSON. Template read
		 * failures are caught as IOException and logged.
		 */
		private JsonObject sendEmails(boolean isJob, String groupName, Email email, JsonObject returnJSON, HashMap<String, HashMap<String, String>> itemList, Bsession session) {
			HashSet<String> groupEmails = new HashSet<String>();
			String to = "";
			String subject = "";
			String body = "";
			try {
				logger.info("sendEmails: groupName: " + groupName);
				boolean emailSent = false;

				if (itemList != null) {
					String[] toList = email.to.split(",");
					for (String group : toList) {

						List<Buser> users = AdminFacade.getInstance().getGroupUserList(group, session);
						for (Buser user : users) {
							if (user.getEmail() != null && user.getEmail().length() > 0) {
								if (!groupEmails.contains(user.getEmail())) {
									groupEmails.add(user.getEmail());
								}
							}
						}
					}
					// Each address is prefixed with a comma, so ["a@x","b@x"] gives ",a@x,b@x".
					for (String userEmail : groupEmails) {
						to += "," + userEmail;
					}

					subject = email.subject;

					byte[] encoded = Files.readAllBytes(Paths.get(email.templatePath));
					body = new String(encoded, StandardCharsets.UTF_8);

					// When tableData is configured, the body is rebuilt by buildEmailBody, which
					// reads the template again.
					if (email.tableData != null) {
						body = buildEmailBody(email, itemList);
					}

				}

				returnJSON.addProperty("emailSent", emailSent + "");
				if (emailSent) {
					logger.info("Email(s) sent");
				} else {
					logger.info("No email sent");
				}
			} catch (JSONException | CatalogException | IOException e) {
				logger.info("Caught in Send Emails");
				logger.severe(e.toString());
				logger.severe(e);
			}
			return returnJSON;
		}

		private String buildEmailBody(Email email, HashMap<String, HashMap<String, String>> itemList) {
			String body = "";
			String table = "";
			ArrayList<TableAttribute> tableArray = null;

			boolean doBodyReplace = false;

			try {
				String emailTemplateFile;
				String formattedBody = null;
				// An empty fontSize defaults the header row to 12pt.
				String headerFontSize = !email.fontSize.equals("") ? email.fontSize : "12pt";
				table = "<table border='0' cellspacing='0' cellpadding='0' width='100%' style='width:100%;margin-left:-.15pt;border-collapse:collapse;'>";
				table += "<tr style='height:1.0pt; font-size:" + headerFontSize + "'>";
				if (email != null) {
					emailTemplateFile = email.templatePath;
					byte[] encoded = Files.readAllBytes(Paths.get(emailTemplateFile));
					formattedBody = new String(encoded, StandardCharsets.UTF_8);
					tableArray = email.tableData.attributes;

					for (TableAttribute attribute : tableArray) {
						String displayName = attribute.displayName;
						String headerColor = attribute.headerColor;
						String headerFontColor = attribute.headerFontColor;

						table += "<td nowrap='' valign='bottom' style='border:solid gray 1.0pt;background:" + headerColor + ";color:" + headerFontColor
								+ ";padding:0in 5.4pt 0in 5.4pt;height:1.0pt'>";
						table += "<p><b>&nbsp;" + displayName + "</b></p>";
						table += "</td>";
					}
				}
				table += "</tr>";
				// The table is substituted only when the template was read; doBodyReplace records
				// this for the loop below.
				if (formattedBody != null) {

					body += formattedBody + "<BR/>";
					doBodyReplace = true;
				}
			} catch (Exception ex) {
				logger.info("Body not Replaced Exception" + ex.toString());
				logger.severe(ex);
				doBodyReplace = false;
			}

			String record = "";
			String itemListMsg = "";
			for (Map.Entry<String, HashMap<String, String>> item : itemList.entrySet()) {
				if (doBodyReplace) {
					table += "<tr style='height:1.0pt'>";
					if (tableArray != null) {
						for (int i = 0; i < tableArray.size(); i++) {
							// Cells are looked up by the attribute's name, so a name such as "QA
							// Approval Status" must match a key in itemList. Missing keys print as
							// "null".
							String val = item.getValue().get(tableArray.get(i).name);
							String color = "white";
							String fontColor = "black";
							try {
								TableAttribute attr = tableArray.get(i);
								color = attr.backgroundColor;
								fontColor = attr.fontColor;
							} catch (Exception e) {
							}
							table += "<td valign='bottom' style='border-top:none;border-left:none;border-bottom:solid gray 1.0pt;border-right:solid gray 1.0pt;background:" + color
									+ ";color:" + fontColor + ";padding:0in 5.4pt 0in 5.4pt;height:1.0pt'>";
							table += "<p>&nbsp;" + val + "</p>";
							table += "</td>";
						}
					}
					table += "</tr>";
				} else {
					// `record` grows cumulatively, so entries e1 and e2 produce
					// "e1<BR/>e1,e2<BR/>".
					if (record.length() > 0) {
						record += ",";
					}
					record += item;

					itemListMsg += record + "<BR/>";
				}
			}

			if (doBodyReplace) {
				table += "</table>";
				body = StringUtils.replace(body, TABLE_DATA_TARGET, table);
			} else {
				body += itemListMsg;
			}
			logger.info("Email Body: " + body);

			body += "</body></head></html>";

			return body;
		}

		/**
		 * For "Update Comments" by an overriding group, every group in groupList that has a
		 * non-empty "<group> New Comment" gets it prepended to its "<group> Comment" history. The
		 * new-comment field is then cleared, and that group is added to the action's email
		 * recipients.
		 */
		private void updateComments(MasterDetailObject mdo, CustomRepositoryItem itemData, OGroups ogs, String groupName, String action, Hashtable<String, String> results) {

			OGroup og = ogs != null ? ogs.getOGroup(groupName) : null;
			if (og != null) {
				Action a = og.getAction(action);

				if (a != null) {

					for (String group : groupList) {
						String newComment = null;

						String newCommentSys = mdo.getAttrNameToSysIdMap().get(group + groupNewCommentAttributeSuffix);
						if (newCommentSys != null) {
							CustomFormatAttrValue cfav = itemData.getItemMap().get(newCommentSys);
							if (cfav != null) {
								newComment = cfav.getValue();
							}
						}

						String oldComment = null;

						String oldCommentSys = mdo.getAttrNameToSysIdMap().get(group + groupCommentAttributeSuffix);
						if (oldCommentSys != null) {
							CustomFormatAttrValue cfav = itemData.getItemMap().get(oldCommentSys);
							if (cfav != null) {
								oldComment = cfav.getValue();
							}
						}

						// Requires the action to have an email configured, since a.email is
						// dereferenced here.
						if (newComment != null && !newComment.equals("")) {
							newComment = formatComment(oldComment, newComment, groupName);

							results.put(group + groupCommentAttributeSuffix, newComment);
							results.put(group + groupNewCommentAttributeSuffix, "");
							Email email = a.email;
							String to = email.to;

							email.to = to + "," + group;

						}
					}
				}
			}
		}

		/**
		 * Prefixes a timestamp and group name and strips "<p>" from the result. For example, new
		 * "looks <p>good" from group "QA" becomes "<p>[timestamp] QA:looks good". The old comment
		 * follows after a newline, so the newest entry comes first.
		 */
		private String formatComment(String comment, String newComment, String currentGroup) {
			SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String timestamp = "[" + dtf.format(new Date(System.currentTimeMillis())) + "] ";
			String updatedComment = timestamp + currentGroup + ":" + newComment;
			logger.info("updatedComment: " + updatedComment);

			updatedComment = updatedComment.replaceAll("<p>", "");
			logger.info("updatedComment: " + updatedComment);
			updatedComment = "<p>" + updatedComment;

			if (comment != null) {
				logger.info("comment: " + comment);
				updatedComment += "\n" + comment;
			}
			logger.info("updatedComment: " + updatedComment);

			return updatedComment;

		}

		/**
		 * Exact, case-sensitive match on the state name; returns the first match, or null when
		 * none matches.
		 */
		public State getState(String stateName) {
			State s = null;
			for (State state : states) {
				if (state.getStateName().equals(stateName)) {
					s = state;
					break;
				}
			}

			return s;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();

			sb.append("[");
			for (State s : states) {
				sb.append(s.toString());
				sb.append(", ");
			}
			sb.delete(0, sb.lastIndexOf(","));
			sb.append("]");

			return sb.toString();
		}
	}

	/**
	 * One workflow state. Gson fills stateName and the raw JSON arrays; build then derives
	 * OverridingGroups and ParallelGroups, which changeState uses.
	 */
	private class State {
		private String stateName;
		private JsonObject[] overridingGroups;
		private JsonObject[] parallelGroups;
		private OGroups OverridingGroups;
		private PGroups ParallelGroups;

		/**
		 * A missing or empty state name becomes "", which can match an overall status of "".
		 */
		public State build(State s) {
			// Set the state name
			if (s.stateName != null && !s.stateName.equals("")) {
				this.stateName = s.stateName;
			} else {
				this.stateName = "";
			}

			// Set the overriding groups
			if (s.overridingGroups != null) {
				this.OverridingGroups = new OGroups(s.overridingGroups);
			} else {
				this.OverridingGroups = null;
			}

			if (s.parallelGroups != null) {
				this.ParallelGroups = new PGroups(s.parallelGroups);
			} else {
				this.ParallelGroups = null;
			}

			return this;
		}

		public String getStateName() {
			return this.stateName;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();

			sb.append("[State Name: " + stateName + ", ");
			sb.append("Overriding Groups: " + OverridingGroups.toString() + ", ");
			sb.append("Parallel Groups: " + ParallelGroups.toString() + "]");

			return sb.toString();
		}

	}

	/**
	 * A list of groups, each with a target status, built from a JSON array; getGroup returns the
	 * first with a matching name, or null.
	 */
	private class Groups {
		ArrayList<Group> groups;

		public Groups(JsonArray j) {
			groups = new ArrayList<Group>();
			for (JsonElement group : j) {
				groups.add(new Group(group.getAsJsonObject()));
			}
		}

		public Group getGroup(String groupName) {
			Group g = null;
			for (Group group : groups) {
				if (group.groupName.equals(groupName)) {
					g = group;
					break;
				}
			}
			return g;
		}
	}

	/**
	 * A missing groupName or newStatus becomes "", never null.
	 */
	private class Group {
		String groupName;
		String newStatus;

		public Group(JsonObject g) {
			if (g.has("groupName")) {
				this.groupName = g.get("groupName").getAsString();
			} else {
				this.groupName = "";
			}

			if (g.has("newStatus")) {
				this.newStatus = g.get("newStatus").getAsString();
			} else {
				this.newStatus = "";
			}
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();

			sb.append("[Group Name: " + groupName + ", ");
			sb.append("New Status: " + newStatus + "]");

			return sb.toString();
		}
	}

	/**
	 * Email settings for an action. Missing fields default to "", except tableData, which stays
	 * null when absent.
	 */
	private class Email {
		String templatePath;
		String to;
		String subject;
		String fontSize;
		TableData tableData;

		public Email(JsonObject j) {
			templatePath = "";
			to = "";
			subject = "";
			fontSize = "";
			tableData = null;

			if (j.has("templatePath")) {
				templatePath = j.get("templatePath").getAsString();
			}

			if (j.has(TO)) {
				to = j.get(TO).getAsString();
			}

			if (j.has(SUBJECT)) {
				subject = j.get(SUBJECT).getAsString();
			}

			if (j.has(TABLE_DATA)) {
				tableData = new TableData(j.get(TABLE_DATA).getAsJsonArray());
			}

			if (j.has(FONT_SIZE)) {
				fontSize = j.get(FONT_SIZE).getAsString();
			}

		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("[Template path: " + templatePath + ", ");
			sb.append("To:" + to + ", ");
			sb.append("Subject: " + subject + ", ");
			sb.append("Font Size: " + fontSize + "]");

			return sb.toString();
		}
	}

	/**
	 * Column definitions for the email table; JSON null entries are skipped.
	 */
	private class TableData {
		ArrayList<TableAttribute> attributes;

		public TableData(JsonArray tableData) {
			attributes = new ArrayList<TableAttribute>();
			for (JsonElement element : tableData) {
				if (!element.isJsonNull()) {
					attributes.add(new TableAttribute(element.getAsJsonObject()));
				}
			}
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			for (TableAttribute attribute : attributes) {
				sb.append(attribute.toString() + ",");
			}
			sb.delete(0, sb.lastIndexOf(","));
			sb.append("]");

			return sb.toString();
		}
	}

	/**
	 * One table column: `name` is the itemList key to show and displayName is the header text.
	 * Absent or null fields remain null and print as "null" in the HTML.
	 */
	private class TableAttribute {
		String name;
		String displayName;
		String backgroundColor;
		String fontColor;
		String headerColor;
		String headerFontColor;
		String fontSize;

		public TableAttribute(JsonObject attribute) {
			if (attribute.has(NAME) && !attribute.get(NAME).isJsonNull()) {
				name = attribute.get(NAME).getAsString();
			}

			if (attribute.has(DISPLAY_NAME) && !attribute.get(DISPLAY_NAME).isJsonNull()) {
				displayName = attribute.get(DISPLAY_NAME).getAsString();
			}
			if (attribute.has(BACKGROUND_COLOR) && !attribute.get(BACKGROUND_COLOR).isJsonNull()) {
				backgroundColor = attribute.get(BACKGROUND_COLOR).getAsString();
			}

			if (attribute.has(FONT_COLOR) && !attribute.get(FONT_COLOR).isJsonNull()) {
				fontColor = attribute.get(FONT_COLOR).getAsString();
			}
			if (attribute.has(HEADER_COLOR) && !attribute.get(HEADER_COLOR).isJsonNull()) {
				headerColor = attribute.get(HEADER_COLOR).getAsString();
			}

			if (attribute.has(HEADER_FONT_COLOR) && !attribute.get(HEADER_FONT_COLOR).isJsonNull()) {
				headerFontColor = attribute.get(HEADER_FONT_COLOR).getAsString();
			}

			if (attribute.has(FONT_SIZE) && !attribute.get(FONT_SIZE).isJsonNull()) {
				fontSize = attribute.get(FONT_SIZE).getAsString();
			}
		}

		@Override
		public String toString() {
			return "[Name: " + name + ", " + DISPLAY_NAME + ": " + displayName + ", " + BACKGROUND_COLOR + ": " + backgroundColor + ", " + FONT_COLOR + ": " + fontColor + ", "
					+ HEADER_COLOR + ": " + headerColor + ", " + HEADER_FONT_COLOR + ": " + headerFontColor + ", " + FONT_SIZE + ": " + fontSize + "]";
		}

	}

	/**
	 * A workflow action matched by actionName. newStatus and newState default to "". email, groups
	 * and newGroupStatus stay null when absent, and allCompleteTransition defaults to false.
	 */
	private class Action {
		String actionName;
		String newStatus;
		String newState;
		Email email;
		Groups groups;
		Groups newGroupStatus;
		boolean allCompleteTransition;

		public Action(JsonObject j) {
			if (j.has("actionName") && !j.get("actionName").isJsonNull()) {
				this.actionName = j.get("actionName").getAsString();
			} else {
				this.actionName = "";
			}

			if (j.has(NEW_STATUS) && !j.get(NEW_STATUS).isJsonNull()) {
				this.newStatus = j.get(NEW_STATUS).getAsString();
			} else {
				this.newStatus = "";
			}

			if (j.has("newState") && !j.get("newState").isJsonNull()) {
				this.newState = j.get("newState").getAsString();
			} else {
				this.newState = "";
			}

			// Unlike the other fields, an explicit JSON null here is not filtered out before
			// getAsBoolean.
			if (j.has(ALL_COMPLETE_TRANS) && j.get(ALL_COMPLETE_TRANS) != null) {
				this.allCompleteTransition = j.get(ALL_COMPLETE_TRANS).getAsBoolean();
			} else {
				this.allCompleteTransition = false;
			}

			if (j.has(EMAIL) && !j.get(EMAIL).isJsonNull()) {
				this.email = new Email(j.get(EMAIL).getAsJsonObject());
			} else {
				this.email = null;
			}
			if (j.has(GROUPS) && j.get(GROUPS) != null) {
				this.groups = new Groups(j.get(GROUPS).getAsJsonArray());
			} else {
				this.groups = null;
			}
			if (j.has(NEW_GROUP_STATUS) && !j.get(NEW_GROUP_STATUS).isJsonNull()) {
				this.newGroupStatus = new Groups(j.get(NEW_GROUP_STATUS).getAsJsonArray());
			} else {
				this.newGroupStatus = null;
			}
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();

			sb.append("[Action Name: " + actionName + ", ");
			sb.append("New Status: " + newStatus + ", ");
			sb.append("New State: " + newState + ", ");
			if (email != null) {
				sb.append("Email: \n" + email.toString() + "]");
			} else {
				sb.append("Email: null]");
			}

			return sb.toString();
		}

	}

	/**
	 * Groups that override the parallel flow, looked up by name in changeState and updateComments.
	 */
	private class OGroups {
		ArrayList<OGroup> groups;

		public OGroups(JsonObject[] j) {
			groups = new ArrayList<OGroup>();
			for (JsonObject g : j) {
				groups.add(new OGroup(g.getAsJsonObject()));
			}
		}

		public OGroup getOGroup(String groupName) {
			OGroup g = null;
			for (OGroup group : groups) {
				if (group.groupName.equals(groupName)) {
					g = group;
					break;
				}
			}
			return g;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			for (OGroup g : groups) {
				sb.append(g.toString());
			}

			return sb.toString();
		}
	}

	/**
	 * A named group with its actions, parsed from the "actions" array.
	 */
	private class OGroup {
		String groupName;
		JsonArray actions;
		ArrayList<Action> actionArray = new ArrayList<Action>();

		public OGroup(JsonObject j) {
			if (j.has(GROUP_NAME)) {
				this.groupName = j.get(GROUP_NAME).getAsString();
			} else {
				this.groupName = "";
			}

			if (j.has(ACTIONS) && j.get(ACTIONS) != null) {
				actions = j.get(ACTIONS).getAsJsonArray();
			}

			for (JsonElement actionElement : actions) {
				if (actionElement != null) {
					actionArray.add(new Action(actionElement.getAsJsonObject()));
				}
			}
		}

		public Action getAction(String actionName) {
			Action action = null;
			for (Action a : actionArray) {
				if (a.actionName.equals(actionName)) {
					action = a;
					break;
				}
			}
			return action;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();

			sb.append("[Group Name: " + groupName + ", ");
			for (Action a : actionArray) {
				sb.append(a.toString());
			}
			sb.append("]");

			return sb.toString();
		}
	}

	/**
	 * Actions shared by all parallel groups; the acting group is selected inside each action's
	 * `groups` list.
	 */
	private class PGroups {
		ArrayList<Action> actionArray = new ArrayList<Action>();

		public PGroups(JsonObject[] j) {
			// Only the first element's "actions" array is read; any further elements are ignored.
			JsonElement actionElement = j[0].get(ACTIONS);
			JsonArray actions = actionElement.getAsJsonArray();
			for (JsonElement action : actions) {
				if (action != null) {
					actionArray.add(new Action(action.getAsJsonObject()));
				}
			}
		}

		public Action getAction(String actionName) {
			Action action = null;
			for (Action a : actionArray) {
				if (a.actionName.equals(actionName)) {
					action = a;
					break;
				}
			}
			return action;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();

			for (Action a : actionArray) {
				sb.append(a.toString());
			}

			return sb.toString();
		}
	}
}
