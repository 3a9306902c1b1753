/*
 * Sets up the authorization server that issues JWT access tokens signed with the signkey property.
 * The endpoints are wired with the converter and a JWT store, with AuthenticationImpl as the user
 * details service for refresh grants, and with the qualified authentication manager. That manager
 * is what makes the password grant available. Two in-memory clients are registered: an ordinary
 * client for user-facing grants and a trusted client limited to client_credentials. Each client
 * has its own token lifetime in seconds.
 */
package com.mitevan.epim.restservice.oauth;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;
import org.springframework.security.oauth2.provider.token.store.JwtTokenStore;

@Configuration
@ComponentScan
@EnableAuthorizationServer
public class OAuth2ServerConfiguration extends AuthorizationServerConfigurerAdapter {
	
	@Value("${client.id:epim-client}")
	private String clientId;

	/**
	 * The value is in seconds, so 1800 gives a token that lasts 30 minutes.
	 */
	@Value("${token.validity:1800}")
	private int tokenValidity;
	
	@Value("${trusted.client.id:epim-trusted-client}")
	private String trustedClientId;
	
	@Value("${trusted.client.token.validity:1800}")
	private int trustedClientTokenValidity;

	/**
	 * Read from the same property as the resource server's key, so tokens signed here verify
	 * there.
	 */
	@Value("${signkey:SIGNING_KEY_PLACEHOLDER}")
	private String signKey;

	@Autowired
	UserDetailsService userDetailsService;

	/**
	 * The qualifier selects the manager exposed as authenticationManagerBean. Password-grant
	 * credentials are checked through this manager.
	 */
	@Autowired
	@Qualifier("authenticationManagerBean")
	AuthenticationManager authenticationManager;
	
	@Bean
	public JwtAccessTokenConverter accessTokenConverter() {
		JwtAccessTokenConverter accessTokenConverter = new JwtAccessTokenConverter();
		accessTokenConverter.setSigningKey(signKey);
		return accessTokenConverter;
	}

	@Bean
	public TokenStore tokenStore() {
		return new JwtTokenStore(accessTokenConverter());
	}

	@Override
	public void configure(AuthorizationServerEndpointsConfigurer endpoints) throws Exception {
		// Without an authentication manager the password grant stays disabled. The user details
		// service is consulted when a refresh token is exchanged.
		endpoints.accessTokenConverter(accessTokenConverter())
				.tokenStore(tokenStore())
				.userDetailsService(userDetailsService)
				// Use the authentication manager to detect password flow.
				.authenticationManager(authenticationManager); 
	}

	/**
	 * Configures Client Details. Hard coded now.
	 * @param clients
	 */
	@Override
	public void configure(ClientDetailsServiceConfigurer clients) throws Exception {
		// The first client may use password, authorization_code, refresh_token and implicit
		// grants. The second may only use client_credentials. Both are granted the single scope
		// "all", and their lifetimes come from separate properties.
		clients.inMemory()
		.withClient(clientId)
		.authorizedGrantTypes("password", "authorization_code", "refresh_token", "implicit")
		.accessTokenValiditySeconds(tokenValidity)
		.scopes("all")
		.and()
		.withClient(trustedClientId)
		.authorizedGrantTypes("client_credentials")
		.scopes("all")
		.accessTokenValiditySeconds(trustedClientTokenValidity);
	}
}
