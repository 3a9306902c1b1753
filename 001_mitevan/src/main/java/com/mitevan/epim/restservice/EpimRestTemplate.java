/*
 * Adds no behaviour to RestTemplate. Its constructor builds a template with RestTemplate's default
 * message converters and request factory.
 */
package com.mitevan.epim.restservice;

import org.springframework.web.client.RestTemplate;

/**
 * The RestTemplate RestFacade uses for the API calls; RestFacade gives it the
 * RestResponseErrHandler and, for PATCH, an Apache HttpClient request factory.
 */
public class EpimRestTemplate extends RestTemplate {

	public EpimRestTemplate() {
		super();
	}
}
