/*
 * Wraps the server's REST calls under /enable-api for repositories, items and work items. Each
 * call sends the JSON headers and ewtoken cookie built by headers(). Most methods don't throw:
 * they append a message to the caller's StringBuffer and return null, 0 or false. readItems and
 * getWorkItems throw on failure instead. Repository names are resolved to ids once per helper and
 * cached, itemsPath builds every item URL from that id, and toMap flattens JSON replies into
 * string maps.
 */
package com.mitevan.services.microservice;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the repository, item and work-item calls of the REST server at esms.baseUrl. Every
 * call sends the ewtoken cookie; failures are appended to the caller's errors.
 */
public class RestApiHelper {
	/**
	 * Prefix of every request path this helper sends.
	 */
	private static final String API = "/enable-api";

	private String baseUrl;
	private String ewToken;
	/**
	 * Maps repository names to ids after the first successful lookup. It is never cleared, so the
	 * helper keeps using an id for as long as it lives.
	 */
	private HashMap<String, Long> repositoryIds = new HashMap<String, Long>();

	/**
	 * Calls the server on behalf of the user of the given token.
	 */
	public RestApiHelper(String baseUrl, String ewToken) {
		this.baseUrl = baseUrl;
		this.ewToken = ewToken;
	}

	/**
	 * Logs in with the given account; the server answers with the ewtoken cookie.
	 */
	public RestApiHelper(String baseUrl, String userName, String password) throws IOException {
		this.baseUrl = baseUrl;
		JSONObject login = new JSONObject().put("userName", userName).put("password", password);
		Response response = new EntityEnclosingRequest(baseUrl, "POST", login, API + "/login", headers()).execute();
		// The token is read from the reply's header map under the key ewtoken; a reply without
		// that key leaves it null.
		this.ewToken = response.headers.get("ewtoken");
	}

	private HashMap<String, String> headers() {
		HashMap<String, String> headers = new HashMap<String, String>();
		// The cookie is the only credential sent. Accept and Content-Type name JSON even on GET
		// requests.
		headers.put("Cookie", "ewtoken=" + ewToken);
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");
		return headers;
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		// URLEncoder uses form encoding, where a space becomes +. Replacing + with %20 turns "My
		// Repo" into My%20Repo, and a literal + was already encoded as %2B, so it is unaffected.
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
	}

	/**
	 * Appends the failed call and the server's error to errors; true when the status is 2xx.
	 */
	private static boolean isOk(Response response, String call, StringBuffer errors) {
		// Only 200 to 299 count as success, so a failed call with status 0 is always reported.
		if (response.statusCode >= 200 && response.statusCode < 300)
			return true;
		// With status 404 and body {"error":"no such item"}, this appends "Update item 5 of R
		// failed with status 404: no such item." Each message ends with two spaces so messages can
		// follow one another.
		errors.append(call + " failed with status " + response.statusCode
				+ (response.body != null && response.body.has("error") ? ": " + response.body.getString("error") : "") + ".  ");
		return false;
	}

	private static HashMap<String, String> toMap(JSONObject json) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			// JSON null becomes Java null rather than the text null. Numbers, booleans and nested
			// values become their toString text, so 42 becomes "42".
			map.put(key, json.isNull(key) ? null : json.get(key).toString());
		}
		return map;
	}

	/**
	 * Id of the named repository, or null when the server has none of that name.
	 */
	public Long getRepositoryId(String repositoryName, StringBuffer errors) {
		// Only found ids are cached, so a name that wasn't found is asked for again on the next
		// call.
		if (repositoryIds.containsKey(repositoryName))
			return repositoryIds.get(repositoryName);
		try {
			Response response = new Request(baseUrl, "GET", API + "/repositories?name=" + encode(repositoryName), headers()).execute();
			if (isOk(response, "Repository lookup " + repositoryName, errors) && response.body != null) {
				JSONArray repositories = response.body.getJSONArray("repositories");
				for (int i = 0; i < repositories.length(); i++) {
					JSONObject repository = repositories.getJSONObject(i);
					// The loop needs an exact, case-sensitive match because the reply may list
					// repositories other than the one named.
					if (repositoryName.equals(repository.getString("name"))) {
						repositoryIds.put(repositoryName, repository.getLong("id"));
						return repository.getLong("id");
					}
				}
				// Reached only on a 2xx reply with a body but no exact match; a non-2xx reply was
				// already recorded by isOk. A 2xx reply without a body adds no message.
				errors.append("Repository " + repositoryName + " not found.  ");
			}
		} catch (Exception e) {
			errors.append("Repository lookup " + repositoryName + " failed: " + e.getMessage() + "  ");
		}
		return null;
	}

	/**
	 * Id of the named repository, or 0 when it is not found.
	 */
	public long getRepositoryInfo(String repositoryName, StringBuffer errors) {
		Long id = getRepositoryId(repositoryName, errors);
		// Turns a missing id into 0 so callers get a primitive; the reason is already in errors.
		return id == null ? 0 : id;
	}

	private String itemsPath(String repositoryName, StringBuffer errors) {
		Long id = getRepositoryId(repositoryName, errors);
		// A null path means the lookup failed and was recorded, and the callers then skip the
		// request.
		return id == null ? null : API + "/repositories/" + id + "/items";
	}

	/**
	 * Creates an item with the given attributes; its id, or 0 when it was not created.
	 */
	public long createItem(String repositoryName, HashMap<String, String> attributes, StringBuffer errors) {
		try {
			String path = itemsPath(repositoryName, errors);
			if (path != null) {
				// The attributes map becomes a nested object, for example
				// {"attributes":{"Code":"A1"}}.
				JSONObject body = new JSONObject().put("attributes", new JSONObject(attributes));
				Response response = new EntityEnclosingRequest(baseUrl, "POST", body, path, headers()).execute();
				// A 2xx reply without a body falls through to return 0 without adding a message.
				if (isOk(response, "Create item in " + repositoryName, errors) && response.body != null)
					return response.body.getLong("id");
			}
		} catch (Exception e) {
			errors.append("Create item in " + repositoryName + " failed: " + e.getMessage() + "  ");
		}
		return 0;
	}

	/**
	 * One page of the items matching the conditions (each with key, operator, value1 and value2),
	 * joined by andOr; each item holds its internalRecordId and the attributes of projectionList
	 * (all of them when null). Throws when the search fails.
	 */
	public ArrayList<HashMap<String, String>> readItems(String repositoryName, int pageSize, int page,
			ArrayList<HashMap<String, String>> conditions, HashSet<String> projectionList, String andOr, StringBuffer errors) throws Exception {
		String path = itemsPath(repositoryName, errors);
		if (path == null)
			throw new Exception("Repository " + repositoryName + " not found.");

		// For example, {"pageSize":10,"page":1,"andOr":"AND","conditions":[...]}. projectionList
		// is omitted when null, so all attributes are asked for.
		JSONObject body = new JSONObject().put("pageSize", pageSize).put("page", page).put("andOr", andOr);
		JSONArray conditionList = new JSONArray();
		for (HashMap<String, String> condition : conditions)
			conditionList.put(new JSONObject(condition));
		body.put("conditions", conditionList);
		if (projectionList != null)
			body.put("projectionList", new JSONArray(projectionList));

		Response response = new EntityEnclosingRequest(baseUrl, "POST", body, path + "/search", headers()).execute();
		// The failure goes both into errors, through isOk, and into the exception. A 2xx reply
		// without a body throws without adding to errors.
		if (!isOk(response, "Read items of " + repositoryName, errors) || response.body == null)
			throw new Exception("Read items of " + repositoryName + " failed with status " + response.statusCode);

		ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
		JSONArray found = response.body.getJSONArray("items");
		for (int i = 0; i < found.length(); i++)
			items.add(toMap(found.getJSONObject(i)));
		return items;
	}

	/**
	 * Sets the given attributes on the item; false when it was not updated.
	 */
	public boolean updateItem(String repositoryName, long itemId, HashMap<String, String> attributes, StringBuffer errors) {
		try {
			String path = itemsPath(repositoryName, errors);
			if (path != null) {
				JSONObject body = new JSONObject().put("attributes", new JSONObject(attributes));
				// The update goes to the item's own path, items/{itemId}, with only the given
				// attributes in the body.
				Response response = new EntityEnclosingRequest(baseUrl, "PATCH", body, path + "/" + itemId, headers()).execute();
				return isOk(response, "Update item " + itemId + " of " + repositoryName, errors);
			}
		} catch (Exception e) {
			errors.append("Update item " + itemId + " of " + repositoryName + " failed: " + e.getMessage() + "  ");
		}
		return false;
	}

	/**
	 * Deletes the items; false when they were not deleted.
	 */
	public boolean deleteItems(String repositoryName, long[] ids, StringBuffer errors) {
		try {
			String path = itemsPath(repositoryName, errors);
			if (path != null) {
				// The ids travel in the body, not the URL; ids {3, 7} give {"itemIdList":[3,7]}.
				JSONObject body = new JSONObject().put("itemIdList", new JSONArray(ids));
				Response response = new DeleteRequest(baseUrl, "DELETE", body, path, headers()).execute();
				return isOk(response, "Delete items of " + repositoryName, errors);
			}
		} catch (Exception e) {
			errors.append("Delete items of " + repositoryName + " failed: " + e.getMessage() + "  ");
		}
		return false;
	}

	/**
	 * The first item whose attributes equal all values of keyMap, or null when there is none.
	 */
	public HashMap<String, String> getItemByKey(String repositoryName, HashMap<String, String> keyMap,
			HashSet<String> projectionList, StringBuffer errors) {
		try {
			ArrayList<HashMap<String, String>> conditions = new ArrayList<HashMap<String, String>>();
			// Each key becomes an equality condition on value1, and the conditions are joined with
			// AND. {"Code":"A1"} gives key Code, operator =, value1 A1. An empty keyMap sends no
			// conditions.
			for (String key : keyMap.keySet()) {
				HashMap<String, String> condition = new HashMap<String, String>();
				condition.put("key", key);
				condition.put("operator", "=");
				condition.put("value1", keyMap.get(key));
				conditions.add(condition);
			}
			// Page size 1 and page 1 fetch only the first match, with no check that the key values
			// are unique.
			ArrayList<HashMap<String, String>> items = readItems(repositoryName, 1, 1, conditions, projectionList, "AND", errors);
			if (items.size() > 0)
				return items.get(0);
			// A search that finds nothing also appends a message, besides returning null.
			errors.append("No item of " + repositoryName + " with " + keyMap + ".  ");
		} catch (Exception e) {
			errors.append("Get item of " + repositoryName + " failed: " + e.getMessage() + "  ");
		}
		return null;
	}

	/**
	 * The item with the given id, or null when there is none.
	 */
	public HashMap getItemById(String repositoryName, long itemId, HashSet<String> projectionList, StringBuffer errors) {
		try {
			String path = itemsPath(repositoryName, errors);
			if (path != null) {
				String qry = path + "/" + itemId;
				if (projectionList != null) {
					StringBuilder names = new StringBuilder();
					for (String name : projectionList)
						names.append(names.length() > 0 ? "," : "").append(name);
					qry += "?projectionList=" + encode(names.toString());
				}
				Response response = new Request(baseUrl, "GET", qry, headers()).execute();
				if (isOk(response, "Get item " + itemId + " of " + repositoryName, errors) && response.body != null)
					return toMap(response.body.getJSONObject("item"));
			}
		} catch (Exception e) {
			errors.append("Get item " + itemId + " of " + repositoryName + " failed: " + e.getMessage() + "  ");
		}
		return null;
	}

	/**
	 * Starts a work item at the activity of the process flow; false when it was not started.
	 */
	public boolean newWorkItem(String userLogin, String processFlowName, String activityName, String workItemName,
			HashMap<String, String> properties, StringBuffer errors) {
		try {
			// properties becomes a nested JSON object beside the flow, activity and work item
			// names.
			JSONObject body = new JSONObject().put("userLogin", userLogin).put("processFlowName", processFlowName)
					.put("activityName", activityName).put("workItemName", workItemName)
					.put("properties", new JSONObject(properties));
			Response response = new EntityEnclosingRequest(baseUrl, "POST", body, API + "/workItems", headers()).execute();
			return isOk(response, "New work item in " + processFlowName, errors);
		} catch (Exception e) {
			errors.append("New work item in " + processFlowName + " failed: " + e.getMessage() + "  ");
		}
		return false;
	}

	/**
	 * The active work items that match the non-null filters, each as its attribute map.
	 */
	public ArrayList<HashMap<String, String>> getWorkItems(HashMap<String, String> filters, StringBuffer errors) throws Exception {
		StringBuilder qry = new StringBuilder(API + "/workItems");
		for (String name : filters.keySet()) {
			// Null filter values are left out. The first value present gets ? and the rest &, in
			// HashMap order, for example ?setDefault=true&userLogin=u1.
			if (filters.get(name) != null)
				qry.append(qry.indexOf("?") < 0 ? "?" : "&").append(encode(name)).append("=").append(encode(filters.get(name)));
		}
		Response response = new Request(baseUrl, "GET", qry.toString(), headers()).execute();
		if (!isOk(response, "Active work items", errors) || response.body == null)
			throw new Exception("Active work items failed with status " + response.statusCode + ": " + errors);

		ArrayList<HashMap<String, String>> workItems = new ArrayList<HashMap<String, String>>();
		JSONArray found = response.body.getJSONArray("workItems");
		for (int i = 0; i < found.length(); i++)
			workItems.add(toMap(found.getJSONObject(i)));
		return workItems;
	}
}
