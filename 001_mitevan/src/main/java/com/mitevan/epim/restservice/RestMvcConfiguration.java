/*
 * Builds the Spring web context that serves the REST API. Component scanning picks up every
 * annotated class under the restservice package, which includes the controllers and the security
 * and OAuth2 configurations. Values in restService.properties become available to ${...}
 * placeholders through the configurer bean. Upload parsing is left to the servlet container
 * through the multipart resolver bean.
 */
package com.mitevan.epim.restservice;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * Spring context of the REST service (the "rest" DispatcherServlet of web.xml, mapped to /rest/*).
 * Scans the controllers, the OAuth2 configuration and the web security configuration. The
 * properties the OAuth2 classes read (client.id, signkey, token.validity, ...) come from
 * restService.properties. The security configuration is imported by name as well, so that this class
 * is left out of a build that lacks it and the servlet then starts with an empty context instead
 * of failing.
 */
@Configuration
@EnableWebMvc
@ComponentScan("com.mitevan.epim.restservice")
@Import(WebSecurityConfiguration.class)
@PropertySource("classpath:restService.properties")
public class RestMvcConfiguration {

	@Bean
	public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
		return new PropertySourcesPlaceholderConfigurer();
	}

	/**
	 * Upload endpoints (MultipartFile parameters); the size limits are in the servlet's
	 * multipart-config in web.xml.
	 */
	@Bean
	public MultipartResolver multipartResolver() {
		// Parses multipart requests through the container's own Servlet part support instead of a
		// separate upload library, so it depends on the servlet's multipart-config being present.
		return new StandardServletMultipartResolver();
	}
}
