/*
 * Bridges Spring Security to the SecurityFacade singleton. User checks and logins are passed to
 * the facade and reduced to a boolean or a session id, and any exception is turned into false or
 * null. Client checks compare against the configured ids and secret, and they throw
 * BadCredentialsException on failure instead of returning false. As a UserDetailsService it
 * rebuilds a user for the refresh-token grant from the authentication stored behind the current
 * request's refresh_token parameter. That means it only works while a servlet request is bound to
 * the thread.
 */
package com.mitevan.epim.restservice.oauth.service;

import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.Bsession;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.oauth2.common.OAuth2RefreshToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
public class AuthenticationImpl implements AuthorizationService, UserDetailsService {
	
	@Value("${client.id:epim-client}")
	private String clientId;

	@Value("${client.secret:CLIENT_SECRET_PLACEHOLDER}")
	private String clientSecret;

	@Value("${trusted.client.id:epim-trusted-client}")
	private String trustedClientId;
	

	/**
	 * Obtained once, when the bean is created, and shared by all calls.
	 */
	SecurityFacade sf_ = SecurityFacade.getInstance();

	@Autowired
	TokenStore tokenStore;

	/**
	 * Checks if provided user name and password is ok for login.
	 * @param username
	 * @param password
	 * @return
	 */
	public boolean isValidUser(String username, String password)
	{
		// Any exception from the facade yields false, so callers cannot tell a wrong password
		// apart from a facade failure.
		try
		{
			return sf_.isValidUser(username, password);
		}
		catch(Exception ex)
		{

		}
		return false;
	}

	/**
	 * Returns session id if user logged in successfully.
	 * @param username
	 * @param password
	 * @return
	 */
	public Long getUserSessionId(String username, String password,String language,
			boolean linkExpirationWithSession, String externalSessionInfo)
	{
		try
		{
			// A null session and a thrown exception both give null. ServerAuthenticationProvider
			// treats null as a failed login and otherwise stores the id as the user's only
			// authority.
			Bsession bsession = sf_.login(username, password,language,linkExpirationWithSession,externalSessionInfo,false);
			if(bsession == null)
				return null;
			return bsession.getSessionId();
		}
		catch(Exception ex)
		{

		}
		return null;
	}
	
	/**
	 * Returns session id if SSO user logged in successfully.
	 * @param username
	 * @param language
	 * @return
	 */
	public Long getSsoUserSessionId(String username, String language,boolean linkExpirationWithSession, String externalSessionInfo)
	{
		try
		{
			// Has the same null-on-failure contract as getUserSessionId, but sends no password.
			// The caller must already have established who the user is.
			Bsession bsession = sf_.ssoLogin(username,language,linkExpirationWithSession,externalSessionInfo);
			if(bsession == null)
				return null;
			return bsession.getSessionId();
		}
		catch(Exception ex)
		{

		}
		return null;
	}

	/**
	 * Validates the client and returns true if valid.
	 * @param clientId
	 * @param clientSecret
	 * @return
	 */
	@Override
	public boolean isValidClient(String clientId, String clientSecret)
	{
		// Both values are compared ignoring case, and only the client.id and client.secret pair is
		// accepted; the trusted client id does not pass here. On a mismatch the method throws, so
		// it never returns false.
		if(clientId.equalsIgnoreCase(this.clientId) && clientSecret.equalsIgnoreCase(this.clientSecret))
		{
			return true;
		}
		throw new BadCredentialsException("Client " + clientId + " does not have proper permission.");
	}

	/**
	 * This is where we can implement our ownn permissions in future. Currently just compare the client id.
	 * @param clientDetails
	 * @return
	 * @throws AuthenticationException
	 */
	public boolean checkPermission(String clientDetails) throws AuthenticationException
	{
		// Accepts "admin", client.id or trusted.client.id, ignoring case. Any other value throws,
		// so the method returns only true.
		if(!clientDetails.equalsIgnoreCase("admin") &&
				!clientDetails.equalsIgnoreCase(this.clientId) &&
				!clientDetails.equalsIgnoreCase(this.trustedClientId))
		{
			throw new BadCredentialsException("User " + clientDetails + " does not have proper permission.");
		}
		return true;
	}

	/**
	 * Loads user details from the refresh token of the current request.
	 */
	@Override
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
		// currentRequestAttributes throws IllegalStateException when no request is bound to the
		// thread, so this method must run inside request handling.
		HttpServletRequest req = ((ServletRequestAttributes)RequestContextHolder.currentRequestAttributes()).getRequest();
		String refreshToken = req.getParameter("refresh_token");
		OAuth2RefreshToken oauthRefreshToken = tokenStore.readRefreshToken(refreshToken);
		// The stored authorities hold the session id granted at login, so the refreshed token
		// keeps the same session. The username argument is used as both the name and the password
		// of the returned User.
		OAuth2Authentication authentication = tokenStore.readAuthenticationForRefreshToken(oauthRefreshToken);
		Collection<GrantedAuthority> grantedAuthorities = authentication.getAuthorities();
		return new User(username, username, grantedAuthorities );
	}
	
}
