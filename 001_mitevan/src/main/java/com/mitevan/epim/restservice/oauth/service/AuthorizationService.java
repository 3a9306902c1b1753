/*
 * Declares the user, client and login checks that ServerAuthenticationProvider calls. Logins
 * return a session id, or null when they fail. AuthenticationImpl is the implementation, and its
 * client and permission checks throw rather than return false.
 */
package com.mitevan.epim.restservice.oauth.service;

import org.springframework.stereotype.Service;

@Service
public interface AuthorizationService {
	public boolean isValidUser(String username, String password);
	public boolean isValidClient(String clientId, String clientSecret);
	public boolean checkPermission(String clientDetails);
	public Long getUserSessionId(String username, String password,String language,
			boolean linkExpirationWithSession, String externalSessionInfo);
	public Long getSsoUserSessionId(String username, String language,
			boolean linkExpirationWithSession, String externalSessionInfo);
}
