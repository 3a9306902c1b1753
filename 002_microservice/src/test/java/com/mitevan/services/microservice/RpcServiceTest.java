/*
 * Drives the ESMS request handler end to end. Each test publishes a JSON envelope (URI, EwToken,
 * Base64 body) to the ESMS queue, waits for the reply with the same correlation id on a private
 * queue, then checks StatusCode and the JSON inside Body. start() runs once and its order matters:
 * it registers users, repositories and process flows on the api server, logs micro_tester in for
 * the shared token, resets and seeds the micro_ rows in the database, opens the AMQP channel, and
 * only then starts RPC. The channel, the token and the REPO records are shared by all tests, so
 * records one test creates stay readable in the others, and each test filters by a Name of its
 * own.
 */
package com.mitevan.services.microservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.stubs.esmsapi.EsmsApiStub;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ESMS service as a client sees it: requests published to the queue ESMS with a reply-to queue,
 * answered by RPC through the real RabbitMQ on 127.0.0.1, the API server replacement (stubs/esms-api)
 * started here and the database esms (002_microservice/db/esms-db.sh).
 */
public class RpcServiceTest {
	/**
	 * Registered on the api in start() and used by the create/read/update/delete tests;
	 * unknownRepositoryIsNotFound relies on micro_None never being registered.
	 */
	private static final String REPO = "micro_Products";
	private static EsmsApiStub api;
	private static Connection connection;
	private static Channel channel;
	/**
	 * Session token of micro_tester, sent as EwToken by the two-argument call; tests of
	 * authorization pass another token to the three-argument form.
	 */
	private static String token;

	@BeforeClass
	public static void start() throws Exception {
		ServicesProperties props = ServicesProperties.getInstance();
		// The api server listens on the port of esms.baseUrl, so the RestApiHelper built from the
		// same setting in scheduledImportLaunchesJob reaches it.
		api = new EsmsApiStub(URI.create(props.getConfig("esms.baseUrl")).getPort());
		api.addUser(props.getConfig("esms.userName"), props.getConfig("esms.userPassword"), 1);
		// The ids 4242 and 4243 match the B_USER rows inserted below; only 4242 joins
		// micro_Readers, which is what separates micro_tester from micro_other in the sql
		// authorization tests.
		api.addUser("micro_tester", "micro_pw", 4242);
		api.addUser("micro_other", "micro_pw", 4243);
		api.addRepository(REPO);
		// The scheduled import test creates its definition in Scheduled Imports and reads the
		// launched job from Scheduled Import Jobs, so both must exist.
		api.addRepository("Scheduled Imports");
		api.addRepository("Scheduled Import Jobs");
		api.addProcessFlow("Scheduled Import Process");
		// micro_Approval is the flow the sendToWorkflow tests use; micro_None is deliberately left
		// out so that sendToUnknownWorkflowFails gets a 500.
		api.addProcessFlow("micro_Approval");
		api.start();
		// The login comes after api.start(); every later call made with the two-argument overload
		// carries this token.
		token = api.login("micro_tester", "micro_pw");

		// Try-with-resources closes the statement and the connection even if one of the updates
		// throws, which also aborts start() and so every test.
		try (java.sql.Connection db = DriverManager.getConnection(props.getConfig("epim.db.url"), props.getConfig("epim.db.userName"),
				props.getConfig("epim.db.userPassword")); Statement st = db.createStatement()) {
			// Deletes run before the inserts, and membership rows go before the users and groups
			// they point to, so a rerun starts from the same rows instead of failing on duplicate
			// ids 4242, 4243 or duplicate query and import names.
			st.executeUpdate("delete from B_GROUP_USER where USER_ID in (4242, 4243)");
			st.executeUpdate("delete from B_USER where USER_ID in (4242, 4243)");
			st.executeUpdate("delete from B_GROUP where GROUP_ID = 4242");
			st.executeUpdate("delete from SQL_Registry where Query_Name like 'micro_%'");
			st.executeUpdate("delete from \"Scheduled Imports\" where Import_Name like 'micro_%'");
			st.executeUpdate("insert into B_USER (USER_ID, LOGIN) values (4242, 'micro_tester'), (4243, 'micro_other')");
			st.executeUpdate("insert into B_GROUP (GROUP_ID, NAME) values (4242, 'micro_Readers')");
			st.executeUpdate("insert into B_GROUP_USER (GROUP_ID, USER_ID) values (4242, 4242)");
			// Three registered queries: micro_userByLogin takes the String parameter login,
			// micro_loginById takes the Long parameter id, and micro_open has an empty group and
			// no parameter, so it must be refused.
			st.executeUpdate("insert into SQL_Registry (Query_Name, SQL, Authorized_Group, Parameter_Name, Parameter_Type) values "
					+ "('micro_userByLogin', 'select USER_ID, LOGIN from B_USER where LOGIN = ?', 'micro_Readers', 'login', 'String'), "
					+ "('micro_loginById', 'select LOGIN from B_USER where USER_ID = ?', 'micro_Readers', 'id', 'Long'), "
					+ "('micro_open', 'select 1 as one', '', null, null)");
			// Only micro_PartsDaily names micro_Parts exactly in its ImportWidget tag;
			// scheduledImportListsImportsOfWidget expects micro_Other to be left out even though
			// micro_PartsX begins with micro_Parts.
			st.executeUpdate("insert into \"Scheduled Imports\" (Import_Name, Description) values "
					+ "('micro_PartsDaily', 'Parts feed ImportWidget=[micro_Parts]'), ('micro_Other', 'ImportWidget=[micro_PartsX]')");
		}

		ConnectionFactory factory = new ConnectionFactory();
		// Local broker with the RabbitMQ default guest account, which the broker accepts only from
		// localhost by default.
		factory.setHost("127.0.0.1");
		factory.setUsername("guest");
		factory.setPassword("guest");
		connection = factory.newConnection();
		channel = connection.createChannel();
		// Declared before RPC starts so that a publish to the default exchange has a queue to
		// route to; a message with no matching queue is dropped. Redeclaring an existing queue
		// with different durable, exclusive or auto-delete flags fails the channel.
		channel.queueDeclare("ESMS", true, false, false, null);
		// Runs last, once the data, the users and the queue exist; the tests can only start once
		// run() returns.
		RPC.getInstance().run();
	}

	@AfterClass
	public static void stop() throws Exception {
		// The null checks matter because JUnit 4 still runs @AfterClass when @BeforeClass throws
		// part way, leaving connection or api unset.
		if (connection != null)
			connection.close();
		if (api != null)
			api.stop();
	}

	/** Publishes the request to ESMS and waits for the reply on a queue of its own. */
	private static JSONObject call(String uri, JSONObject body, String ewToken) throws Exception {
		// The no-argument declare creates a server-named, exclusive, auto-delete queue, so each
		// call gets its own reply queue.
		String replyQueue = channel.queueDeclare().getQueue();
		String correlationId = UUID.randomUUID().toString();
		BlockingQueue<String> replies = new ArrayBlockingQueue<String>(1);
		// autoAck is true, so deliveries are acknowledged as they arrive and nothing is left
		// unacked when the consumer is cancelled.
		String tag = channel.basicConsume(replyQueue, true, (consumerTag, delivery) -> {
			if (correlationId.equals(delivery.getProperties().getCorrelationId()))
				replies.offer(new String(delivery.getBody(), StandardCharsets.UTF_8));
		}, consumerTag -> { });
		JSONObject message = new JSONObject().put("URI", uri).put("EwToken", ewToken)
				.put("Body", body == null ? "" : Base64.getEncoder().encodeToString(body.toString().getBytes(StandardCharsets.UTF_8)));
		channel.basicPublish("", "ESMS", new AMQP.BasicProperties.Builder().replyTo(replyQueue).correlationId(correlationId).build(),
				message.toString().getBytes(StandardCharsets.UTF_8));
		String reply = replies.poll(30, TimeUnit.SECONDS);
		// Cancelling the only consumer deletes the auto-delete queue, so calls do not pile up
		// reply queues.
		channel.basicCancel(tag);
		assertTrue("no reply for " + uri, reply != null);
		return new JSONObject(reply);
	}

	private static JSONObject call(String uri, JSONObject body) throws Exception {
		return call(uri, body, token);
	}

	/**
	 * Unlike the request Body, which is Base64, the reply Body is read as plain JSON text.
	 */
	private static JSONObject body(JSONObject reply) {
		return new JSONObject(reply.getString("Body"));
	}

	/**
	 * Fails with the whole reply as the message if the status is not 200; otherwise returns the
	 * new record's internalRecordId from the body.
	 */
	private static long create(String name, String color) throws Exception {
		JSONObject reply = call("/services/api/create", new JSONObject().put("repositoryName", REPO)
				.put("attributes", new JSONObject().put("Name", name).put("Color", color)));
		assertEquals(reply.toString(), 200, reply.getInt("StatusCode"));
		return body(reply).getLong("internalRecordId");
	}

	/**
	 * A single equality condition on Name; returns the items array, which is empty when nothing
	 * matches.
	 */
	private static JSONArray readByName(String name) throws Exception {
		JSONObject reply = call("/services/api/read", new JSONObject().put("repositoryName", REPO)
				.put("conditions", new JSONArray().put(new JSONObject().put("key", "Name").put("operator", "=").put("value1", name))));
		assertEquals(reply.toString(), 200, reply.getInt("StatusCode"));
		return body(reply).getJSONArray("items");
	}

	@Test
	public void createAddsRecord() throws Exception {
		JSONObject reply = call("/services/api/create", new JSONObject().put("repositoryName", REPO)
				.put("attributes", new JSONObject().put("Name", "micro_bolt").put("Color", "grey")));
		assertEquals(200, reply.getInt("StatusCode"));
		JSONObject body = body(reply);
		assertEquals("Success", body.getString("status"));
		// Compared as strings because create returns the id as a number while read items carry it
		// as a string; org.json's getString would throw on a numeric value.
		assertEquals(String.valueOf(body.getLong("internalRecordId")), readByName("micro_bolt").getJSONObject(0).getString("internalRecordId"));
	}

	@Test
	public void readReturnsMatchingItemsWithProjection() throws Exception {
		create("micro_nut", "red");
		create("micro_nut", "blue");
		create("micro_screw", "red");
		// like micro_n% matches both micro_nut records and Color = red narrows them to one; with
		// OR, micro_nut blue and micro_screw red would match as well. The projection keeps only
		// Color, so Name must be absent from the item.
		JSONObject reply = call("/services/api/read", new JSONObject().put("repositoryName", REPO).put("andOr", "AND")
				.put("conditions", new JSONArray()
						.put(new JSONObject().put("key", "Name").put("operator", "like").put("value1", "micro_n%"))
						.put(new JSONObject().put("key", "Color").put("operator", "=").put("value1", "red")))
				.put("projectionList", new JSONArray().put("Color")));
		assertEquals(200, reply.getInt("StatusCode"));
		JSONObject body = body(reply);
		assertEquals(1, body.getInt("numItems"));
		JSONObject item = body.getJSONArray("items").getJSONObject(0);
		assertEquals("red", item.getString("Color"));
		assertTrue(!item.has("Name"));
	}

	@Test
	public void updateChangesRecord() throws Exception {
		long id = create("micro_washer", "black");
		JSONObject reply = call("/services/api/update", new JSONObject().put("repositoryName", REPO).put("internalRecordId", id)
				.put("attributes", new JSONObject().put("Color", "white")));
		assertEquals(200, reply.getInt("StatusCode"));
		assertEquals("white", readByName("micro_washer").getJSONObject(0).getString("Color"));
	}

	@Test
	public void updateOfMissingRecordFails() throws Exception {
		// The test takes 987654321 to be an id never created; a missing record is expected as a
		// 500 whose message names the id and the repository.
		JSONObject reply = call("/services/api/update", new JSONObject().put("repositoryName", REPO).put("internalRecordId", 987654321L)
				.put("attributes", new JSONObject().put("Color", "white")));
		assertEquals(500, reply.getInt("StatusCode"));
		assertEquals("Record with ID=987654321 not updated in repository: " + REPO, body(reply).getString("message"));
	}

	@Test
	public void deleteRemovesRecords() throws Exception {
		long a = create("micro_pin", "a");
		long b = create("micro_pin", "b");
		JSONObject reply = call("/services/api/delete", new JSONObject().put("repositoryName", REPO)
				.put("internalRecordIds", new JSONArray().put(a).put(b)));
		assertEquals(200, reply.getInt("StatusCode"));
		// Both ids were passed in one request; zero items left proves neither record survived.
		assertEquals(0, readByName("micro_pin").length());
	}

	@Test
	public void unknownRepositoryIsNotFound() throws Exception {
		JSONObject reply = call("/services/api/create", new JSONObject().put("repositoryName", "micro_None")
				.put("attributes", new JSONObject().put("Name", "x")));
		assertEquals(404, reply.getInt("StatusCode"));
		assertEquals("Repository micro_None not found.", body(reply).getString("message"));
	}

	@Test
	public void requestWithoutRepositoryIsBad() throws Exception {
		// A missing repositoryName is expected as a 400 even though internalRecordIds is present.
		JSONObject reply = call("/services/api/delete", new JSONObject().put("internalRecordIds", new JSONArray().put(1)));
		assertEquals(400, reply.getInt("StatusCode"));
		assertEquals("Request must specify repositoryName, and internalRecordIds", body(reply).getString("message"));
	}

	@Test
	public void sqlRunsRegisteredQueryWithParameter() throws Exception {
		JSONObject reply = call("/services/api/sql", new JSONObject().put("queryName", "micro_userByLogin").put("login", "micro_other"));
		assertEquals(200, reply.getInt("StatusCode"));
		JSONObject body = body(reply);
		assertEquals("Success", body.getString("status"));
		// The column names are expected in lower case although the registered SQL writes them in
		// upper case, and values come back as strings, as in "4243".
		assertEquals(new JSONArray().put("user_id").put("login").toString(), body.getJSONArray("columns").toString());
		JSONArray rows = body.getJSONArray("rows");
		assertEquals(1, rows.length());
		assertEquals("4243", rows.getJSONObject(0).getString("user_id"));
	}

	@Test
	public void sqlBindsNumericParameter() throws Exception {
		// id is sent as the JSON number 4243 to match the Long parameter type registered for
		// micro_loginById.
		JSONObject body = body(call("/services/api/sql", new JSONObject().put("queryName", "micro_loginById").put("id", 4243)));
		assertEquals(body.toString(), "Success", body.getString("status"));
		assertEquals("micro_other", body.getJSONArray("rows").getJSONObject(0).getString("login"));
	}

	@Test
	public void sqlRefusesUserOutsideAuthorizedGroups() throws Exception {
		JSONObject reply = call("/services/api/sql", new JSONObject().put("queryName", "micro_userByLogin").put("login", "x"),
				api.login("micro_other", "micro_pw"));
		assertEquals("User micro_other not authorized to execute query micro_userByLogin.", body(reply).getString("message"));
	}

	@Test
	public void sqlRefusesQueryWithoutGroups() throws Exception {
		JSONObject reply = call("/services/api/sql", new JSONObject().put("queryName", "micro_open"));
		// micro_open has an empty Authorized_Group, so no group can authorize it; the message
		// names the caller, micro_tester.
		assertEquals("No Groups including User micro_tester are authorized to execute query micro_open.", body(reply).getString("message"));
	}

	@Test
	public void downloadLinksExistingFile() throws Exception {
		// mkdirs makes sure the export directory exists; Files.write then creates or truncates
		// micro_export.txt, so reruns leave the same file behind.
		File dir = new File(EnvironmentManager.getInstance().getConfig("export.output.path"));
		dir.mkdirs();
		Files.write(new File(dir, "micro_export.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
		JSONObject reply = call("/services/api/download", new JSONObject().put("fileType", "exportFile").put("fileName", "micro_export.txt"));
		assertEquals(200, reply.getInt("StatusCode"));
		JSONObject body = body(reply);
		assertEquals("Success", body.getString("status"));
		// The serverJndi value between fileName and fileType is not checked, only the start and
		// end of the link.
		assertTrue(body.getString("url"), body.getString("url").startsWith("/webcm/DisplayFile.mvs?fileName=micro_export.txt&serverJndi="));
		assertTrue(body.getString("url").endsWith("&fileType=exportFile"));
	}

	@Test
	public void downloadOfMissingFileFails() throws Exception {
		JSONObject body = body(call("/services/api/download", new JSONObject().put("fileType", "exportFile").put("fileName", "micro_none.txt")));
		assertEquals("Failed", body.getString("status"));
		// A missing file is not an exception: the body reports Failed with the placeholder url #.
		assertEquals("#", body.getString("url"));
	}

	@Test
	public void downloadRefusesPathOutsideDirectory() throws Exception {
		JSONObject body = body(call("/services/api/download", new JSONObject().put("fileType", "exportFile").put("fileName", "../etc/passwd")));
		// A name that climbs out of the directory is refused by message before any lookup, so the
		// test needs no such file.
		assertEquals("fileName not valid=../etc/passwd", body.getString("message"));
	}

	@Test
	public void scheduledImportListsImportsOfWidget() throws Exception {
		JSONObject reply = call("/services/api/scheduledImport", new JSONObject().put("importWidget", "micro_Parts"));
		assertEquals(200, reply.getInt("StatusCode"));
		assertEquals(new JSONArray().put("micro_PartsDaily").toString(), body(reply).getJSONArray("imports").toString());
	}

	@Test
	public void scheduledImportLaunchesJob() throws Exception {
		// createItem appends its error text to this buffer, and the test expects a positive id
		// back.
		StringBuffer errors = new StringBuffer();
		// Goes straight to the api server, not through the queue, to create the import definition
		// micro_Prices that the launch request names.
		RestApiHelper helper = new RestApiHelper(ServicesProperties.getInstance().getConfig("esms.baseUrl"), token);
		java.util.HashMap<String, String> definition = new java.util.HashMap<String, String>();
		definition.put("Import Name", "micro_Prices");
		definition.put("Import Template", "Prices");
		assertTrue(helper.createItem("Scheduled Imports", definition, errors) > 0);

		JSONObject reply = call("/services/api/scheduledImport", new JSONObject().put("importName", "micro_Prices").put("fileName", "prices.csv"));
		assertEquals(reply.toString(), 200, reply.getInt("StatusCode"));
		assertEquals("Scheduled Import launched successfully.", body(reply).getString("message"));

		// Reads the job that the launch wrote: the test expects the file name from the request,
		// the status Processing, and the login of the token's user as manager.
		JSONObject job = call("/services/api/read", new JSONObject().put("repositoryName", "Scheduled Import Jobs")
				.put("conditions", new JSONArray().put(new JSONObject().put("key", "Import Name").put("operator", "=").put("value1", "micro_Prices"))));
		JSONObject record = body(job).getJSONArray("items").getJSONObject(0);
		assertEquals("prices.csv", record.getString("Import File Name"));
		assertEquals("Processing", record.getString("Import Status"));
		assertEquals("micro_tester", record.getString("Manager Login"));
	}

	@Test
	public void sendToWorkflowStartsWorkItemShownAsActive() throws Exception {
		// The Note property is expected to come back as a field of the active work item.
		JSONObject reply = call("/services/api/sendToWorkflow", new JSONObject().put("processFlowName", "micro_Approval")
				.put("activityName", "Review").put("workItemName", "micro_wi1").put("properties", new JSONObject().put("Note", "urgent")));
		assertEquals(200, reply.getInt("StatusCode"));
		assertEquals("Work item sent successfully.", body(reply).getString("message"));

		JSONObject view = body(call("/services/api/viewActiveWorkItems", new JSONObject().put("taskName", "micro_wi1")));
		assertEquals("Success", view.getString("status"));
		JSONArray workItems = view.getJSONArray("workItems");
		assertEquals(1, workItems.length());
		assertEquals("micro_Approval", workItems.getJSONObject(0).getString("workflowName"));
		assertEquals("urgent", workItems.getJSONObject(0).getString("Note"));
	}

	@Test
	public void sendToUnknownWorkflowFails() throws Exception {
		JSONObject reply = call("/services/api/sendToWorkflow", new JSONObject().put("processFlowName", "micro_None").put("activityName", "Start"));
		assertEquals(500, reply.getInt("StatusCode"));
		assertEquals("Failed", body(reply).getString("status"));
	}

	@Test
	public void viewActiveWorkItemsLimitsRows() throws Exception {
		// Three work items at activity micro_Limit; their replies are not checked. maxRowsStr is
		// sent as the string "2" and must cap the list at two.
		for (int i = 0; i < 3; i++)
			call("/services/api/sendToWorkflow", new JSONObject().put("processFlowName", "micro_Approval").put("activityName", "micro_Limit"));
		JSONObject view = body(call("/services/api/viewActiveWorkItems", new JSONObject().put("activityName", "micro_Limit").put("maxRowsStr", "2")));
		assertEquals(2, view.getJSONArray("workItems").length());
	}

	@Test
	public void getProcessingArgumentsDescribesClass() throws Exception {
		// The service is given the full class name of MicroTestProcessFile and is expected to
		// report its description and its argument pairs.
		JSONObject reply = call("/services/api/getProcessingArguments",
				new JSONObject().put("processingClassName", MicroTestProcessFile.class.getName()));
		assertEquals(200, reply.getInt("StatusCode"));
		JSONObject body = body(reply);
		assertEquals("Copies the input file", body.getString("description"));
		assertEquals("inputFile", body.getJSONArray("args").getJSONObject(0).getString("arg"));
		assertEquals("file to copy", body.getJSONArray("args").getJSONObject(0).getString("description"));
	}

	@Test
	public void unknownUriIsNotFound() throws Exception {
		JSONObject reply = call("/services/api/micro_nothing", new JSONObject());
		assertEquals(404, reply.getInt("StatusCode"));
		// Routing and authorization failures put their text under Error, not under message as the
		// handler errors do.
		assertEquals("API Endpoint /services/api/micro_nothing Not found.", body(reply).getString("Error"));
	}

	@Test
	public void invalidTokenIsUnauthorized() throws Exception {
		// An unknown EwToken is expected to be refused with a 401 before the read is attempted.
		JSONObject reply = call("/services/api/read", new JSONObject().put("repositoryName", REPO), "micro_invalid");
		assertEquals(401, reply.getInt("StatusCode"));
		assertEquals("Unable to authorize request for endpoint /services/api/read.", body(reply).getString("Error"));
	}
}
