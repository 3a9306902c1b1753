/*
 * Checks how an EpimRestTemplate with a RestResponseErrHandler maps error replies, without a
 * network. MockRestServiceServer is bound to the template, and each test queues one expected
 * request with a canned reply, calls getForObject, then checks either the returned body or the
 * type and content of the exception thrown.
 */
package com.mitevan.epim.restservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withServerError;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import org.junit.Before;
import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;

/**
 * The RestTemplate RestFacade uses for API calls (EpimRestTemplate with RestResponseErrHandler):
 * an expired/invalid token must surface as EpimExpiredTokenException (RestFacade then refreshes
 * the token), any other error as the usual status exception.
 */
public class RestResponseErrHandlerTest {

	/**
	 * requestTo matches this exact string. The mock server answers in place of a real connection,
	 * so nothing needs to listen on this host and port.
	 */
	private static final String URL = "http://127.0.0.1:8090/webcm/rest/api/repositories";

	private EpimRestTemplate restTemplate;
	private MockRestServiceServer server;

	@Before
	public void setUp() {
		// A fresh template and handler per test, so expectations queued in one test never leak
		// into another.
		restTemplate = new EpimRestTemplate();
		restTemplate.setErrorHandler(new RestResponseErrHandler());
		// The mock is created from the finished template and answers every request that template
		// makes.
		server = MockRestServiceServer.createServer(restTemplate);
	}

	@Test
	public void okResponseIsReturned() {
		server.expect(requestTo(URL)).andRespond(withSuccess("{\"status\":200}", MediaType.APPLICATION_JSON));
		assertEquals("{\"status\":200}", restTemplate.getForObject(URL, String.class));
		// Fails if the queued request was never sent. The error tests skip this and rely on the
		// thrown exception instead.
		server.verify();
	}

	@Test
	public void expiredTokenThrowsEpimExpiredTokenException() {
		// A 401 whose body says invalid_token. Only the message is checked, so the handler must
		// carry the error_description text into it.
		server.expect(requestTo(URL)).andRespond(withStatus(HttpStatus.UNAUTHORIZED).contentType(MediaType.APPLICATION_JSON)
				.body("{\"error\":\"invalid_token\",\"error_description\":\"Access token expired: abc\"}"));
		try {
			restTemplate.getForObject(URL, String.class);
			// Reached only if no exception was thrown. An exception of another type skips the
			// catch and errors the test.
			fail("expected EpimExpiredTokenException");
		} catch (EpimExpiredTokenException e) {
			assertEquals(true, e.getMessage().contains("Access token expired"));
		}
	}

	@Test
	public void otherUnauthorizedThrowsClientError() {
		// Same 401 status but a different error code, so the status alone must not select the
		// expired-token exception.
		server.expect(requestTo(URL)).andRespond(withStatus(HttpStatus.UNAUTHORIZED).contentType(MediaType.APPLICATION_JSON)
				.body("{\"error\":\"unauthorized\",\"error_description\":\"Full authentication is required\"}"));
		try {
			restTemplate.getForObject(URL, String.class);
			fail("expected HttpClientErrorException");
		} catch (HttpClientErrorException e) {
			assertEquals(HttpStatus.UNAUTHORIZED, e.getStatusCode());
			assertEquals(true, e.getResponseBodyAsString().contains("Full authentication"));
		}
	}

	@Test
	public void serverErrorThrowsServerError() {
		// A 500 with no body must still come out as Spring's server error exception.
		server.expect(requestTo(URL)).andRespond(withServerError());
		try {
			restTemplate.getForObject(URL, String.class);
			fail("expected HttpServerErrorException");
		} catch (HttpServerErrorException e) {
			assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, e.getStatusCode());
		}
	}
}
