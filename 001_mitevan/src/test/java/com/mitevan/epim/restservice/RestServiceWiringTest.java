/*
 * Starts the REST web context once per class from RestMvcConfiguration on a mock servlet context,
 * and puts a request-context filter and a proxy to the context's springSecurityFilterChain bean in
 * front of MockMvc. Every request passes through rest(), which sets the context and servlet paths
 * so that mapping sees only the part after /rest. Tests first get a bearer token with the OAuth2
 * password grant through login and token, then send it on reads and on one create. Refusals are
 * checked by status code and error body, and the context is closed once all tests have run.
 */
package com.mitevan.epim.restservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.Base64;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.model.BcodeSetType;
import com.mitevan.epim.shared.model.Bsession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.filter.RequestContextFilter;

/**
 * The REST service as web.xml wires it (DispatcherServlet on /rest/* with RestMvcConfiguration,
 * springSecurityFilterChain, request context) against the database epim: token for the seeded
 * user system/system, reads and a create with it, refusals without token or with bad credentials.
 * On Java 9+ the JVM needs --add-opens java.base/java.lang=ALL-UNNAMED (Spring 4 CGLIB).
 */
public class RestServiceWiringTest {

	/**
	 * HTTP Basic header carrying the OAuth client id and secret that the token endpoint checks
	 * before the user's password.
	 */
	private static final String CLIENT = "Basic " + Base64.getEncoder().encodeToString("epim-client:epim-client".getBytes());

	private static AnnotationConfigWebApplicationContext ctx;
	private static MockMvc mvc;

	@BeforeClass
	public static void startContext() {
		ctx = new AnnotationConfigWebApplicationContext();
		ctx.setServletContext(new MockServletContext());
		ctx.register(RestMvcConfiguration.class);
		// refresh must run before the first request, because the security filter proxy takes its
		// delegate bean from this context.
		ctx.refresh();
		// addFilters applies the filters in the given order, so the request context is bound
		// before the security chain runs.
		mvc = MockMvcBuilders.webAppContextSetup(ctx)
				.addFilters(new RequestContextFilter(), new DelegatingFilterProxy("springSecurityFilterChain", ctx))
				.build();
	}

	@AfterClass
	public static void stopContext() {
		ctx.close();
	}

	private static MockHttpServletRequestBuilder rest(MockHttpServletRequestBuilder builder) {
		// MockMvc needs the request URI to begin with context path plus servlet path;
		// "/webcm/rest/api/groups" then reaches the controllers as "/api/groups".
		return builder.contextPath("/webcm").servletPath("/rest");
	}

	private static MockHttpServletResponse perform(MockHttpServletRequestBuilder builder) throws Exception {
		return mvc.perform(builder).andReturn().getResponse();
	}

	private static MockHttpServletResponse login(String client, String user, String password) throws Exception {
		// grant_type goes as a request parameter, while the user name and password go as plain
		// headers next to the client's Basic header.
		return perform(rest(post("/webcm/rest/oauth/token")).param("grant_type", "password")
				.header("Authorization", client).header("username", user).header("password", password));
	}

	@Test
	public void passwordLoginGivesToken() throws Exception {
		token();
	}

	private static String token() throws Exception {
		MockHttpServletResponse response = login(CLIENT, "system", "system");
		// The response body is used as the assertion message, so a failure shows the server's
		// answer.
		assertEquals(response.getContentAsString(), 200, response.getStatus());
		String body = response.getContentAsString();
		assertTrue(body, body.contains("\"access_token\""));
		// Keeps only the captured token value, e.g. {"access_token":"abc","token_type":"bearer"}
		// becomes "abc".
		return body.replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1");
	}

	private static MockHttpServletResponse read(String path, String token) throws Exception {
		return perform(rest(get("/webcm/rest" + path)).header("Authorization", "Bearer " + token));
	}

	@Test
	public void passwordLoginGivesTokenThatReadsTheLanguages() throws Exception {
		MockHttpServletResponse response = read("/api/languages", token());
		assertEquals(response.getContentAsString(), 200, response.getStatus());
		assertTrue(response.getContentAsString(), response.getContentAsString().contains("\"extension\":\"en_US\""));
	}

	@Test
	public void eachControllerAnswersARead() throws Exception {
		String token = token();
		// One GET per controller with a single token; /api/users/1 reads the system user and the
		// server properties need a type parameter.
		for (String path : new String[] { "/api/repositories", "/api/codeSets", "/api/groups", "/api/users/1",
				"/api/profiles", "/api/exportTemplates", "/api/server/properties?type=System" }) {
			MockHttpServletResponse response = read(path, token);
			assertEquals(path + ": " + response.getContentAsString(), 200, response.getStatus());
		}
	}

	/** The id of a flat code set type for the test's code sets (stored on first use). */
	private static Long codeSetTypeId() throws Exception {
		// The type is read and, if needed, stored through the facades with the system user
		// session, not over REST, and it is never deleted, so later runs reuse it.
		Bsession bs = DataAccessHelper.getSystemUserSession();
		BcodeSetType type = ProfileFacade.getInstance().getCodeSetType("REST_test_type", bs);
		if (type == null) {
			type = ProfileFacade.getInstance().storeCodeSetType(new BcodeSetType("REST_test_type", "REST test", 0L, 0L, null, null, null), bs);
		}
		return type.getCodeSetTypeId();
	}

	@Test
	public void createdCodeSetIsReadBack() throws Exception {
		String token = token();
		// The code sets created here are not deleted, so the timestamp keeps each run's name
		// unique and the read-back finds this run's row.
		String name = "REST_test_" + System.currentTimeMillis();
		MockHttpServletResponse created = perform(rest(post("/webcm/rest/api/codeSets"))
				.header("Authorization", "Bearer " + token).contentType(MediaType.APPLICATION_JSON)
				.content("{\"name\":\"" + name + "\",\"description\":\"REST test\",\"codeSetTypeId\":" + codeSetTypeId()
						+ ",\"pathCode\":0}"));
		// Either 200 or 201 counts as a successful create.
		assertTrue(created.getContentAsString(), created.getStatus() == 200 || created.getStatus() == 201);

		MockHttpServletResponse read = read("/api/codeSets?name=" + name, token);
		assertEquals(200, read.getStatus());
		assertTrue(read.getContentAsString(), read.getContentAsString().contains(name));
	}

	@Test
	public void requestWithoutTokenIsRefused() throws Exception {
		// A request with no Authorization header and one with a bearer value that is not a token
		// must both be refused with 401.
		MockHttpServletResponse response = perform(rest(get("/webcm/rest/api/repositories")));
		assertEquals(401, response.getStatus());
		response = read("/api/repositories", "not-a-token");
		assertEquals(401, response.getStatus());
	}

	@Test
	public void wrongPasswordGetsInvalidGrant() throws Exception {
		// A bad user password is a failed grant: 400 with invalid_grant and the service's own
		// message, not 401.
		MockHttpServletResponse response = login(CLIENT, "system", "wrong-password");
		assertEquals(400, response.getStatus());
		assertTrue(response.getContentAsString(), response.getContentAsString().contains("\"error\":\"invalid_grant\""));
		assertTrue(response.getContentAsString(), response.getContentAsString().contains("Bad User Credentials."));
	}

	@Test
	public void wrongClientSecretIsRefused() throws Exception {
		String badClient = "Basic " + Base64.getEncoder().encodeToString("epim-client:wrong".getBytes());
		// A wrong client secret fails client authentication and gives 401, unlike the 400 of a
		// wrong user password.
		assertEquals(401, login(badClient, "system", "system").getStatus());
	}
}
