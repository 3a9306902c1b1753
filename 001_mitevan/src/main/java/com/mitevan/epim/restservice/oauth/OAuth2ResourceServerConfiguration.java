/*
 * Turns the application into an OAuth2 resource server that accepts JWT bearer tokens. Tokens are
 * verified with the same signing key that the authorization server uses. The converter, JWT store
 * and DefaultTokenServices beans form a chain: the services read tokens from the store, and the
 * store decodes them with the converter. ServerAuthenticationProvider uses the services bean to
 * check bearer tokens. The HTTP rules decide which paths need authentication: the OAuth paths use
 * HTTP Basic, the API paths need authentication, and the documentation and configuration paths
 * stay open.
 */
package com.mitevan.epim.restservice.oauth;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableResourceServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.ResourceServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configurers.ResourceServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.security.oauth2.provider.token.ResourceServerTokenServices;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;
import org.springframework.security.oauth2.provider.token.store.JwtTokenStore;

@Configuration
@EnableResourceServer
public class OAuth2ResourceServerConfiguration extends ResourceServerConfigurerAdapter {
	
	/**
	 * Must hold the same value as the authorization server's signkey, or signatures on the tokens
	 * it issues will not verify here.
	 */
	@Value("${signkey:SIGNING_KEY_PLACEHOLDER}")
	private String signKey;

	@Autowired
	AuthenticationManager authenticationManager;

	@Bean
	public JwtAccessTokenConverter accessTokenConverter() {
		JwtAccessTokenConverter accessTokenConverter = new JwtAccessTokenConverter();
		// A plain string key makes the converter sign and verify with a shared-secret MAC, so both
		// servers need the identical string.
		accessTokenConverter.setSigningKey(signKey);
		return accessTokenConverter;
	}

	@Bean
	public TokenStore tokenStore() {
		// A JwtTokenStore keeps nothing itself and reads tokens by decoding them through the
		// converter, so no token state is shared between requests.
		return new JwtTokenStore(accessTokenConverter());
	}
	
	@Bean
	public ResourceServerTokenServices resourceServerTokenServices() {
		// Wraps the JWT store so that loadAuthentication can turn a raw token value into an
		// OAuth2Authentication with its authorities.
		DefaultTokenServices defaultTokenServices = new DefaultTokenServices();
		defaultTokenServices.setTokenStore(tokenStore());
		return defaultTokenServices;
	}

	@Override
	public void configure(ResourceServerSecurityConfigurer resources) throws Exception {
		// Hands the injected manager to the resource server filter, so bearer tokens are
		// authenticated by that manager's providers rather than a built-in one.
		resources.authenticationManager(authenticationManager);
	}

	@Override
	public void configure(HttpSecurity http) throws Exception {

		// Rules are matched in the order they are declared. Anything under /rest/oauth/ needs
		// credentials and accepts HTTP Basic, which is how clients present their id and secret.
		// The API docs, documentation and configuration paths are open. Everything under
		// /rest/api/ needs an authenticated principal.
		http
		.authorizeRequests()	//Allow Authorization of the following
		.antMatchers("/rest/oauth/*")	// requests for "/oauth
		.authenticated()				// require authentication.
		.and()
		.httpBasic()
		.and()
		.authorizeRequests()
		.antMatchers("/rest/v2/api-docs")
		.permitAll()
		.antMatchers("/rest/documentation/**")
		.permitAll()
		.antMatchers("/rest/configuration/**")
		.permitAll()
		.antMatchers("/rest/api/**")
		.authenticated();
	}
	
}
