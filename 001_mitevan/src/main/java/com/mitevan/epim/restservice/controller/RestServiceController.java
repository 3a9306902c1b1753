/*
 * A REST controller tagged "Service API" for Swagger, holding a rest-service helper and a security
 * facade from getInstance, but mapping no request handlers.
 */
package com.mitevan.epim.restservice.controller;

import com.mitevan.epim.restservice.RestServiceUtil;
import com.mitevan.epim.shared.facade.SecurityFacade;

import io.swagger.annotations.Api;

import org.springframework.web.bind.annotation.RestController;

@Api(tags = { "Service API"})
@RestController
public class RestServiceController {

	private RestServiceUtil restUtil = new RestServiceUtil();
	private SecurityFacade sf_ = SecurityFacade.getInstance();
	
	
}
