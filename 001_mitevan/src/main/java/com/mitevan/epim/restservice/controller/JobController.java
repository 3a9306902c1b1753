/*
 * A REST controller tagged "Job API" for Swagger, holding a rest-service helper, a publish facade,
 * a template helper and a shared static logger. It declares no request-mapping methods, so it
 * serves no endpoints.
 */
package com.mitevan.epim.restservice.controller;

import com.mitevan.epim.restservice.RestServiceUtil;
import com.mitevan.epim.restservice.controller.util.TemplateUtil;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;

import org.springframework.web.bind.annotation.RestController;

@Api(tags = { "Job API"})
@ApiModel(value = "JobModel", description = "Sample model for the documentation")
@RestController
public class JobController {

	private RestServiceUtil restUtil = new RestServiceUtil();	
	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
	protected static EPIMLogger logger =  logManager.getLogger("com.mitevan.epim.io");
	
	// Each controller instance takes its own reference from the facade's getNewInstance factory
	// when it is constructed.
	private PubFacade pubf_ = PubFacade.getNewInstance();

	private TemplateUtil templateUtil = new TemplateUtil();
	
	
	
}
