/*
 * Tests RestServiceUtil against one real session row: the class setup inserts it for user 1 before
 * any test and the class teardown deletes it, and each test then calls getSessionId or
 * validateSession directly. A refusal counts only when it is a BadCredentialsException; any other
 * exception ends the test as an error. The insert and the delete share the execute helper, which
 * commits when auto-commit is off and always releases the connection through closeIfLocal.
 */
package com.mitevan.epim.restservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * RestServiceUtil links a REST call to its product session: the session id is the token's only
 * authority, and validateSession accepts only an open session of the database (epim) whose user
 * matches. Test rows: session 990000101 of the system user (id 1).
 */
public class RestServiceUtilTest {

	/**
	 * The same fixed id is inserted and then deleted, so any row that already holds this id is
	 * removed by the teardown.
	 */
	private static final long SESSION_ID = 990000101L;
	private final RestServiceUtil restUtil = new RestServiceUtil();

	@BeforeClass
	public static void insertSession() throws Exception {
		// Clears a row left with this id by a run that stopped before @AfterClass, so the insert
		// always starts from a known state.
		deleteSession();
		execute("insert into b_session (session_id, user_id, login_datetime, remote_host, disable_expiration_ind) "
				+ "values (?, 1, now(), 'rest-test', 0)", SESSION_ID);
	}

	@AfterClass
	public static void deleteSession() throws Exception {
		execute("delete from b_session where session_id = ?", SESSION_ID);
	}

	/**
	 * Runs one update statement whose only placeholder is the session id, on a CustomDbConnection
	 * that is released in finally even when the statement fails.
	 */
	private static void execute(String sql, long id) throws Exception {
		CustomDbConnection customConnection = new CustomDbConnection();
		try {
			Connection conn = customConnection.getConnection();
			try (PreparedStatement st = conn.prepareStatement(sql)) {
				st.setLong(1, id);
				st.executeUpdate();
			}
			// Without this commit, on a connection with auto-commit off the inserted row would not
			// reach validateSession and the delete would not be applied.
			if (!conn.getAutoCommit())
				conn.commit();
		} finally {
			customConnection.closeIfLocal();
		}
	}

	@Test
	public void sessionIdIsTheTokensAuthority() {
		UsernamePasswordAuthenticationToken auth = new UsernamePasswordAuthenticationToken("rest", null,
				Collections.singletonList(new SimpleGrantedAuthority(String.valueOf(SESSION_ID))));
		assertEquals(String.valueOf(SESSION_ID), restUtil.getSessionId(auth));
		// A null authentication gives null rather than an exception.
		assertNull(restUtil.getSessionId(null));
	}

	@Test
	public void openSessionIsReturned() throws Exception {
		Bsession bs = restUtil.validateSession(String.valueOf(SESSION_ID), null);
		assertEquals(Long.valueOf(SESSION_ID), bs.getSessionId());
		assertEquals(Long.valueOf(1L), bs.getBuser().getUserId());
		// A null user id is accepted above; the matching id 1 must give the same session back.
		assertEquals(Long.valueOf(SESSION_ID), restUtil.validateSession(String.valueOf(SESSION_ID), 1L).getSessionId());
	}

	@Test
	public void unknownSessionIsRefused() throws Exception {
		// An unknown numeric id, text that is not a number, and null must all be refused the same
		// way.
		expectRefused("990000199", null);
		expectRefused("not-a-number", null);
		expectRefused(null, null);
	}

	@Test
	public void sessionOfAnotherUserIsRefused() throws Exception {
		expectRefused(String.valueOf(SESSION_ID), 2L);
	}

	/**
	 * fail throws an AssertionError, which the catch does not take, so a session that is accepted
	 * fails the test.
	 */
	private void expectRefused(String sessionId, Long userId) throws Exception {
		try {
			restUtil.validateSession(sessionId, userId);
			fail("session " + sessionId + " accepted");
		} catch (BadCredentialsException e) {
			// refused
		}
	}
}
