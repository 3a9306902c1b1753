/*
 * Wires ServerAuthenticationProvider as the only authentication provider of Spring Security. The
 * resulting manager is published as a bean under a fixed name, so the OAuth2 configurations can
 * inject it by that name instead of building their own.
 */
package com.mitevan.epim.restservice;

import com.mitevan.epim.restservice.oauth.service.ServerAuthenticationProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;

/**
 * Authenticates clients, users and tokens with ServerAuthenticationProvider, and exposes the
 * authentication manager as "authenticationManagerBean" for OAuth2ServerConfiguration (password
 * grant) and OAuth2ResourceServerConfiguration. The request rules are in
 * OAuth2ResourceServerConfiguration.
 */
@Configuration
@EnableWebSecurity
public class WebSecurityConfiguration extends WebSecurityConfigurerAdapter {

	@Autowired
	private ServerAuthenticationProvider serverAuthenticationProvider;

	@Override
	protected void configure(AuthenticationManagerBuilder auth) throws Exception {
		// Every authentication request, whether client, user password or token, is decided by this
		// one provider; no other provider is registered here.
		auth.authenticationProvider(serverAuthenticationProvider);
	}

	@Bean(name = "authenticationManagerBean")
	@Override
	public AuthenticationManager authenticationManagerBean() throws Exception {
		// Spring Security does not expose the manager built from
		// configure(AuthenticationManagerBuilder) as a bean by itself; overriding this method with
		// @Bean makes that manager injectable elsewhere.
		return super.authenticationManagerBean();
	}
}
