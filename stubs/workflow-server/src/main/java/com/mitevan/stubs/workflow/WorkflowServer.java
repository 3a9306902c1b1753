/*
 * Stand-in for the outside workflow server (epx.server.host:epx.server.port), which is not part of this repository.
 * Serves, on 127.0.0.1, the form posts the server sends:
 *  - epx.server.login.url (/tm/apps/enable/epxLogin.jsp): username, gId -> <sessionid>, <statusCode> 100, <statusMsg>
 *  - /tm/apps/enable/directCreateWorkItem.jsp (WorkFlowHandler): username, gId, tm_flowname, tm_startingpoint,
 *    tm_workitemname and the item properties -> <epx><createWorkItem><statusCode>100</statusCode>...
 *  - epx.server.create.task.url (/tm/html/tm.edss, AdminUtil.createWorkItem): sessionid and the tm_ fields -> JSON
 *  - epx.server.box.url (/tm/html/tmbox.tbs): sessionid, tm_action getActivityListForWorkItem, workItemIdList -> JSON
 *    wivActivityList of the work items
 * Work items and sessions are kept in memory; an unknown session id gets {"epxSessionError":true}.
 * Usage: java -cp "stubs/workflow-server/target/classes:<org.json jar>" com.mitevan.stubs.workflow.WorkflowServer [port]
 */
package com.mitevan.stubs.workflow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WorkflowServer {

	private final HttpServer server;
	private final Map<String, String> sessions = new HashMap<>();             // session id -> user name
	private final Map<Long, Map<String, String>> workItems = new LinkedHashMap<>();
	private long nextId = 1;

	public WorkflowServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/tm/apps/enable/epxLogin.jsp", ex -> reply(ex, "text/xml", logon(form(ex))));
		server.createContext("/tm/apps/enable/directCreateWorkItem.jsp", ex -> reply(ex, "text/xml", directCreate(form(ex))));
		server.createContext("/tm/html/tm.edss", ex -> reply(ex, "application/json", createTask(form(ex))));
		server.createContext("/tm/html/tmbox.tbs", ex -> reply(ex, "application/json", box(form(ex))));
	}

	public static void main(String[] args) throws IOException {
		WorkflowServer s = new WorkflowServer(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
		s.server.start();
		System.out.println("WorkflowServer: listening on 127.0.0.1:" + s.server.getAddress().getPort());
	}

	private synchronized String logon(Map<String, String> f) {
		String user = f.get("username");
		if (isEmpty(user) || isEmpty(f.get("gId"))) {
			return "<epx><logon><sessionid></sessionid><statusCode>101</statusCode><statusMsg>username and gId are required</statusMsg></logon></epx>";
		}
		String id = UUID.randomUUID().toString();
		sessions.put(id, user);
		return "<epx><logon><sessionid>" + id + "</sessionid><statusCode>100</statusCode><statusMsg>logged on</statusMsg></logon></epx>";
	}

	/** a new work item of the fields, or the reason why none is made */
	private synchronized Object newWorkItem(Map<String, String> f) {
		for (String key : new String[] {"tm_flowname", "tm_startingpoint", "tm_workitemname"}) {
			if (isEmpty(f.get(key))) {
				return key + " is required";
			}
		}
		long id = nextId++;
		Map<String, String> wi = new LinkedHashMap<>(f);
		wi.remove("sessionid");
		wi.put("workItemId", String.valueOf(id));
		workItems.put(id, wi);
		System.out.println("work item " + id + ": " + wi);
		return id;
	}

	private String directCreate(Map<String, String> f) {
		Object r = isEmpty(f.get("username")) || isEmpty(f.get("gId")) ? "username and gId are required" : newWorkItem(f);
		if (r instanceof Long) {
			return "<epx><createWorkItem><statusCode>100</statusCode><statusMsg>work item created</statusMsg><workItemId>" + r
					+ "</workItemId></createWorkItem></epx>";
		}
		return "<epx><createWorkItem><statusCode>101</statusCode><statusMsg>" + r + "</statusMsg></createWorkItem></epx>";
	}

	private String createTask(Map<String, String> f) {
		synchronized (this) {
			if (!sessions.containsKey(f.get("sessionid"))) {
				return new JSONObject().put("epxSessionError", true).toString();
			}
			f.put("username", sessions.get(f.get("sessionid")));
		}
		Object r = newWorkItem(f);
		JSONObject o = new JSONObject().put("epxSessionError", false);
		if (r instanceof Long) {
			return o.put("statusCode", 100).put("workItemId", r).toString();
		}
		return o.put("statusCode", 101).put("statusMsg", r).toString();
	}

	/**
	 * tm_action getActivityListForWorkItem: the work items of workItemIdList (all of them when the list is empty or
	 * holds only -1); other actions (starting points, send) get an empty list: the stand-in holds no process definitions
	 */
	private synchronized String box(Map<String, String> f) {
		if (!sessions.containsKey(f.get("sessionid"))) {
			return new JSONObject().put("epxSessionError", true).toString();
		}
		if (!"getActivityListForWorkItem".equals(f.get("tm_action"))) {
			return new JSONObject().put("epxSessionError", false).put("wivActivityList", new JSONArray()).toString();
		}
		JSONArray ids = new JSONArray(isEmpty(f.get("workItemIdList")) ? "[]" : f.get("workItemIdList"));
		Set<Long> wanted = new HashSet<>();
		for (int i = 0; i < ids.length(); i++) {
			wanted.add(ids.getLong(i));
		}
		wanted.remove(-1L);
		JSONArray list = new JSONArray();
		for (Map.Entry<Long, Map<String, String>> e : workItems.entrySet()) {
			if (wanted.isEmpty() || wanted.contains(e.getKey())) {
				Map<String, String> wi = e.getValue();
				list.put(new JSONObject(wi).put("workItemVersionId", e.getKey()).put("flowName", wi.get("tm_flowname"))
						.put("activityTaskStatus", "active").put("activityTaskRole", wi.get("username"))
						.put("activityTaskInstructions", wi.get("tm_startingpoint")));
			}
		}
		return new JSONObject().put("epxSessionError", false).put("wivActivityList", list).toString();
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
		}
		String body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
		if (ex.getRequestURI().getRawQuery() != null) {
			body = ex.getRequestURI().getRawQuery() + "&" + body;
		}
		Map<String, String> f = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				f.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return f;
	}

	private static void reply(HttpExchange ex, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
