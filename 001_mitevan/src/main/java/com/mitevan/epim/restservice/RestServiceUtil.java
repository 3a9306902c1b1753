/*
 * Turns the Authentication of a REST call into a Bsession in two steps. getSessionId reads the
 * first granted authority as text, and validateSession parses that text, loads the login session
 * and optionally checks its owner. Callers pass the first result straight to the second, so a
 * missing authority ends as a BadCredentialsException from the parse step.
 */
package com.mitevan.epim.restservice;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.EPIMUtility;

import java.util.Collection;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * Links a REST call to its product session. The token issued by /oauth/token carries the product
 * session id as its only granted authority (see ServerAuthenticationProvider).
 */
public class RestServiceUtil {

	/**
	 * One static logger, shared by every RestServiceUtil instance and handed out by getLogger.
	 */
	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.webapp");

	public RestServiceUtil() {
	}

	/**
	 * @return the product session id held by the authentication, or null if it has none.
	 */
	public String getSessionId(Authentication auth) {
		if (auth == null)
			return null;
		Collection<? extends GrantedAuthority> authorities = auth.getAuthorities();
		if (authorities == null || authorities.isEmpty())
			return null;
		// Only the first authority in iteration order is read; any further authorities are
		// ignored.
		return authorities.iterator().next().getAuthority();
	}

	/**
	 * Returns the open session with the given id. A missing, unknown or logged-out session, or one
	 * that belongs to another user than userId (when given), is refused.
	 */
	public Bsession validateSession(String sessionId, Long userId) throws Exception {
		Long id;
		try {
			// Long.valueOf throws NumberFormatException for null as well as for text such as
			// "abc", so both end as BadCredentialsException; "42" gives 42.
			id = Long.valueOf(sessionId);
		} catch (NumberFormatException e) {
			throw new BadCredentialsException("Invalid session id: " + sessionId);
		}
		Bsession bs = EPIMUtility.getLoginSessionById(id);
		if (bs == null)
			throw new BadCredentialsException("Session does not exist, session id:" + sessionId);
		// A null userId skips the owner check entirely.
		if (userId != null && !userId.equals(bs.getBuser().getUserId()))
			throw new BadCredentialsException("Session does not match user profile, session id:" + sessionId);
		return bs;
	}

	public EPIMLogger getLogger() {
		return logger;
	}
}
