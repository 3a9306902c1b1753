package com.mitevan.epim.restservice.controller;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

import com.mitevan.epim.restservice.RestServiceUtil;
import com.mitevan.epim.restservice.controller.util.ObjCopyUtil;
import com.mitevan.epim.restservice.controller.util.RepoUtil;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.AttributeDTO;
import com.mitevan.epim.restservice.model.LinkRelationshipDTO;
import com.mitevan.epim.restservice.model.RepoAttributeDTO;
import com.mitevan.epim.restservice.model.RuleDTO;
import com.mitevan.epim.restservice.model.SavedSetDTO;
import com.mitevan.epim.restservice.model.WrapperDTO;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.RuleFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.mvc.ControllerLinkBuilder;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * This class handles REST calls for link relationships, repository attributes, rules and saved
 * sets. Every handler resolves the session from the Spring Security authentication and validates
 * it before touching data.
 */
@Api(tags = "Repository API")
@RestController
public class RepositoryController {
	/**
	 * These fields are instance fields of the controller, so every request handled by this
	 * instance shares them.
	 */
	private RestServiceUtil restUtil = new RestServiceUtil();
	private RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();
	private SavedSetFacade saf_ = SavedSetFacade.getNewInstance();
	private RuleFacade rulef_ = RuleFacade.getInstance();
	/**
	 * The logger is static and shared by all instances. Entry, exit and elapsed-time messages are
	 * logged at FINE only.
	 */
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
	private RepoUtil repoUtil = new RepoUtil();

	@RequestMapping(value = "/api/links/{linkId}", method = RequestMethod.GET, produces = { "application/json" })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get link relationship", notes = "Retrieve link relationship with specified ID.")
	@ApiImplicitParams({
			// detail is a primitive boolean bound with required=false, so an absent query
			// parameter binds as false, matching the documented default.
			@ApiImplicitParam(name = "linkId", value = "Link ID", required = true, dataType = "long", paramType = "path"),
			@ApiImplicitParam(name = "detail", value = "Include datails", required = false, dataType = "boolean", defaultValue = "false", paramType = "query") })
	public ResponseEntity<WrapperDTO<LinkRelationshipDTO>> getLinkRelationshipById(@PathVariable Long linkId,
			@RequestParam(value = "detail", required = false) boolean detail) throws Exception {

		WrapperDTO<LinkRelationshipDTO> wrapper = new WrapperDTO<LinkRelationshipDTO>();
		
		// linkId is reported as NA when null, so the log message itself never fails on a missing
		// ID.
		logger.log(Level.FINE,"Enter  linkId: " + (linkId == null? "NA" : linkId));
		long start = System.currentTimeMillis();

		// validate session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();		
		String sessionId = restUtil.getSessionId(auth);

		// The next line dereferences bs and its user without a null check. This call must either
		// return a session that has a user or throw.
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE,"bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// retrieve data		
		LinkRelationshipDTO obj =  repoUtil.getLinkRelationshipById(linkId, detail, bs);
		wrapper.setData(obj);
		// The elapsed time is in milliseconds, measured from just before session validation to
		// after the lookup.
		logger.log(Level.FINE,"Exit linkId: " + (linkId == null? "NA" : linkId) + ", elapsed time: "+ (System.currentTimeMillis() - start));

		return new ResponseEntity<WrapperDTO<LinkRelationshipDTO>>(wrapper, HttpStatus.OK);		
	}

	/**
	 * The allowed values for generalDisplayList and sortOrder are listed only in this API
	 * description. Nothing in this method checks them.
	 */
	@RequestMapping(value = "/api/links", method = RequestMethod.POST, produces = { "application/json" })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Create link relationship", notes = "Create link relationship between repositories." + "<p>"
			+ "Available values for 'generalDisplayList' are:<br>" + "<ul>" + "<li>UserPref</li>"
			+ "<li>Search</li>" + "<li>Import</li>" + "<li>Export</li>" + "<li>Report</li>" + "</ul>" + "<p/>"
			+ "Available values for 'sortOrder' are:<br>" + "<ul>" + "<li>1 - Ascending</li>"
			+ "<li>2 - Descending</li>")
	public ResponseEntity<WrapperDTO<LinkRelationshipDTO>> createLinkRelationship(
			@ApiParam(name = "link", value = "New link relationship value") @RequestBody LinkRelationshipDTO newObj) throws Exception {

		
		WrapperDTO<LinkRelationshipDTO> wrapper = new WrapperDTO<LinkRelationshipDTO>();
		
		// validate session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();		
		String sessionId = restUtil.getSessionId(auth);

		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE,"bsession userId: " + bs.getBuser().getUserId().longValue());

		// This must run before the self link is built below, because that link is made from
		// newObj.getLinkRelationshipId(). Creation has to leave the new ID on newObj.
		repoUtil.createLinkRelationship(newObj, bs);
		// The wrapper is given newObj before its links are replaced below. The response includes
		// the new self link only if the wrapper keeps this same object.
		wrapper.setData(newObj);
		// add URI header for the new link object
		ControllerLinkBuilder controllerLinkBuilder = linkTo(
				methodOn(RepositoryController.class).getLinkRelationshipById(newObj.getLinkRelationshipId(), false));
		Link link = controllerLinkBuilder.withSelfRel();
		// Clears any links the client sent in the request body, so the response carries only the
		// self link added next.
		newObj.removeLinks();
		newObj.add(link);
		HttpHeaders headers = new HttpHeaders();
		// The Location header uses the same URI as the self link, so both always point to the same
		// resource.
		headers.setLocation(controllerLinkBuilder.toUri());

		// The ResponseEntity status takes precedence over @ResponseStatus(OK), so a successful
		// create answers 201, not 200.
		return new ResponseEntity<WrapperDTO<LinkRelationshipDTO>>(wrapper, headers, HttpStatus.CREATED);	
	}

	@RequestMapping(value = "/api/links/{linkId}", method = RequestMethod.PUT, produces = { "application/json" })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update link relationship by ID", notes = "Update a link relationship with specified ID. ")
	public ResponseEntity<WrapperDTO<LinkRelationshipDTO>> updateLInkRelationship(@PathVariable Long linkId,
			@ApiParam(name = "newLink", value = "New link relationship object") @RequestBody LinkRelationshipDTO newObj) throws Exception {
		
		WrapperDTO<LinkRelationshipDTO> wrapper = new WrapperDTO<LinkRelationshipDTO>();
		
		// validate session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();		
		String sessionId = restUtil.getSessionId(auth);

		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE,"bsession userId: " + bs.getBuser().getUserId().longValue());

		BlinkRelationship bObj = rlf_.getLinkRelationship(linkId, true, bs);
		// An unknown linkId ends the update with a plain Exception, not the ObjNotFoundException
		// that getRuleById uses.
		if (bObj == null) {
			throw new Exception("Link not found for ID " + linkId);
		} else {
			LinkRelationshipDTO obj = repoUtil.updateLinkRelationship(bObj, newObj, bs);

			// add uri to the link
			ControllerLinkBuilder controllerLinkBuilder = linkTo(
					methodOn(RepositoryController.class).getLinkRelationshipById(bObj.getLinkRelationshipId(), false));
			Link link = controllerLinkBuilder.withSelfRel();
			obj.removeLinks();
			obj.add(link);
			wrapper.setData(obj);
		}
		
		return new ResponseEntity<WrapperDTO<LinkRelationshipDTO>>(wrapper, HttpStatus.OK);	
	}

	@RequestMapping(value = "/api/links/{linkId}", method = RequestMethod.DELETE, produces = { "application/json" })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Delete link relationship", notes = "Delete link relationship using link relationship ID.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "linkId", value = "Link relationship ID", required = true, dataType = "long", paramType = "path") })
	public ResponseEntity<WrapperDTO<Void>> deleteLInkRelationship(@PathVariable Long linkId) throws Exception {

		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();
		
		// validate session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();		
		String sessionId = restUtil.getSessionId(auth);

		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE,"bsession userId: " + bs.getBuser().getUserId().longValue());

		// Nothing is looked up here before the call, so any check that the link exists happens
		// inside deleteLInkRelationship.
		repoUtil.deleteLInkRelationship(linkId, bs);
		
		// A successful delete returns status 200 with an empty wrapper.
		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);	
	}

	/**
	 * The hidden div in the summary does not show in the rendered Swagger page but stays part of
	 * the operation text.
	 */
	@RequestMapping(value = "/api/repositories/{repositoryId}/attributes", method = RequestMethod.GET, produces = { "application/json" })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get repository attribute list <div style=\"visibility: hidden; height: 0px; width: 0px;\">Services Ready</div>", notes = "Retrieve attribute list for a repository with specified ID.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "path"),
			@ApiImplicitParam(name = "relational", value = "Relational indecator", required = false, dataType = "boolean", defaultValue = "false", paramType = "query")})
	public ResponseEntity<WrapperDTO<List<RepoAttributeDTO>>> getRepositoryAttrList(@PathVariable Long repositoryId,
			@RequestParam(value = "relational", required = false) boolean relational) throws Exception {

		WrapperDTO<List<RepoAttributeDTO>> wrapper = new WrapperDTO<List<RepoAttributeDTO>>();

		logger.log(Level.FINE,"Enter  repositoryId: " + (repositoryId == null? "NA" : repositoryId));
		long start = System.currentTimeMillis();

		// validate session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();		
		String sessionId = restUtil.getSessionId(auth);

		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE,"bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// The last argument is false, which separates this call from the filter list request in
		// getRepositoryFilterAttrList.
		List<RepoAttributeDTO> objList = repoUtil.getRepoAttrList(bs, repositoryId, relational, false);
		wrapper.setData(objList);
		
		// The elapsed time is in milliseconds and covers session validation and the attribute
		// lookup.
		logger.log(Level.FINE,"Exit repositoryId: " + (repositoryId == null? "NA" : repositoryId) + ", elapsed time: "+ (System.currentTimeMillis() - start));

		return new ResponseEntity<WrapperDTO<List<RepoAttributeDTO>>>(wrapper, HttpStatus.OK);	
	}
	
	
	@RequestMapping(value = "/api/repositories/{repositoryId}/stateAttributes", method = RequestMethod.GET, produces = { "application/json" })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get repository state attribute list", notes = "Retrieve state attribute list for a repository with specified ID.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "path")})
	public ResponseEntity<WrapperDTO<List<AttributeDTO>>> getRepositoryStateAttrList(@PathVariable Long repositoryId) throws Exception {
	
		WrapperDTO<List<AttributeDTO>> wrapper = new WrapperDTO<List<AttributeDTO>>();

		logger.log(Level.FINE,"Enter  repositoryId: " + (repositoryId == null? "NA" : repositoryId));
		long start = System.currentTimeMillis();

		// validate session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();		
		String sessionId = restUtil.getSessionId(auth);

		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE,"bsession userId: " + bs.getBuser().getUserId().longValue());
		
		List<AttributeDTO> objList = repoUtil.getRepoStateAttrList(bs, repositoryId);
		wrapper.setData(objList);
		
		logger.log(Level.FINE,"Exit repositoryId: " + (repositoryId == null? "NA" : repositoryId) + ", elapsed time: "+ (System.currentTimeMillis() - start));

		return new ResponseEntity<WrapperDTO<List<AttributeDTO>>>(wrapper, HttpStatus.OK);	
	}
	
	@RequestMapping(value = "/api/repositories/stateAttributes/exportTemplate", method = RequestMethod.GET, produces = { "application/json" })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get repository state attribute list", notes = "Retrieve state attribute list")
	public ResponseEntity<WrapperDTO<List<AttributeDTO>>> getRepositoryStateAttrListForExportTemplate() throws Exception {
	
		WrapperDTO<List<AttributeDTO>> wrapper = new WrapperDTO<List<AttributeDTO>>();

		long start = System.currentTimeMillis();

		// validate session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();		
		String sessionId = restUtil.getSessionId(auth);

		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE,"bsession userId: " + bs.getBuser().getUserId().longValue());
		// This overload takes no repository ID, so the list is not limited to one repository.
		List<AttributeDTO> objList = repoUtil.getRepoStateAttrList(bs);
		wrapper.setData(objList);
		
		return new ResponseEntity<WrapperDTO<List<AttributeDTO>>>(wrapper, HttpStatus.OK);	
	}
	
	
	
	@RequestMapping(value = "/api/repositories/stateAttributes/importTemplate", method = RequestMethod.GET, produces = { "application/json" })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get repository state attribute list", notes = "Retrieve state attribute list")
	public ResponseEntity<WrapperDTO<List<AttributeDTO>>> getRepositoryStateAttrListForImportTemplate() throws Exception {
	
		WrapperDTO<List<AttributeDTO>> wrapper = new WrapperDTO<List<AttributeDTO>>();

		long start = System.currentTimeMillis();

		// validate session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();		
		String sessionId = restUtil.getSessionId(auth);

		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE,"bsession userId: " + bs.getBuser().getUserId().longValue());
		// The import template uses its own lookup rather than the export template's
		// getRepoStateAttrList(bs).
		List<AttributeDTO> objList = repoUtil.getRepoStateAttrListForImportTemplate(bs);
		wrapper.setData(objList);
		
		return new ResponseEntity<WrapperDTO<List<AttributeDTO>>>(wrapper, HttpStatus.OK);	
	}
	

	
	@RequestMapping(value = "/api/repositories/{repositoryId}/filterAttrs", method = RequestMethod.GET, produces = { "application/json" })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get repository attribute list", notes = "Retrieve attribute list for a repository with specified ID. This is used to get the filter list under \'Filter\' in the search tab on item listing page.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "path")})
	public ResponseEntity<WrapperDTO<List<RepoAttributeDTO>>> getRepositoryFilterAttrList(@PathVariable Long repositoryId) throws Exception {

		WrapperDTO<List<RepoAttributeDTO>> wrapper = new WrapperDTO<List<RepoAttributeDTO>>();

		// validate session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();		
		String sessionId = restUtil.getSessionId(auth);

		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE,"bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// The filter list always passes true for relational, whatever the caller wants. The last
		// flag, true here and false in getRepositoryAttrList, is what separates it from the plain
		// attribute list.
		List<RepoAttributeDTO> objList = repoUtil.getRepoAttrList(bs, repositoryId, true, true);
		wrapper.setData(objList);
		
		return new ResponseEntity<WrapperDTO<List<RepoAttributeDTO>>>(wrapper, HttpStatus.OK);	
	}
	
	@RequestMapping(value = "/api/repositories/{repositoryId}/rules", method = RequestMethod.GET, produces = { "application/json" })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get repository rule list", notes = "Retrieve rule list for a repository with specified ID.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "path")})
	public ResponseEntity<WrapperDTO<List<RuleDTO>>> getRepositoryRuleList(@PathVariable Long repositoryId) throws Exception {

		WrapperDTO<List<RuleDTO>> wrapper = new WrapperDTO<List<RuleDTO>>();
		logger.log(Level.FINE,"Enter  repositoryId: " + (repositoryId == null? "NA" : repositoryId));
		long start = System.currentTimeMillis();

		// validate session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();		
		String sessionId = restUtil.getSessionId(auth);

		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE,"bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// List entries are always copied without detail. Only getRuleById honours a caller's
		// detail flag.
		boolean includeDetail = false;
		List<Brule> bObjList = rulef_.getRuleListByRepoIdAndType(repositoryId, bs);
		// A null or empty rule list leaves the wrapper data unset, so the client gets no list
		// rather than an empty one.
		if (bObjList != null && bObjList.size() != 0) {
			List<RuleDTO> objList = new ArrayList<RuleDTO>();
			for (Brule bObj : bObjList) {
				RuleDTO obj = ObjCopyUtil.copyObj(bObj, includeDetail);
				objList.add(obj);
			}
			wrapper.setData(objList);
		}
		logger.log(Level.FINE,"Exit repositoryId: " + (repositoryId == null? "NA" : repositoryId) + ", elapsed time: "+ (System.currentTimeMillis() - start));

		return new ResponseEntity<WrapperDTO<List<RuleDTO>>>(wrapper, HttpStatus.OK);	
	}

	@RequestMapping(value = "/api/rules/{ruleId}", method = RequestMethod.GET, produces = { "application/json" })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get rule", notes = "Retrieve rule with specified ID.")
	@ApiImplicitParams({
			// detail is not listed in these implicit params, but it is still bound from the query
			// string and is false when absent.
			@ApiImplicitParam(name = "ruleId", value = "Rule ID", required = true, dataType = "long", paramType = "path")})
	public ResponseEntity<WrapperDTO<RuleDTO>> getRuleById(@PathVariable Long ruleId,
			@RequestParam(value = "detail", required = false) boolean detail) throws Exception {

		WrapperDTO<RuleDTO> wrapper = new WrapperDTO<RuleDTO>();
		// validate session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();		
		String sessionId = restUtil.getSessionId(auth);

		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE,"bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// A missing rule is detected through the copy, not through bObj. ObjNotFoundException is
		// thrown only if copyObj returns null for a null rule. The data set on the wrapper just
		// before is discarded when the exception is thrown.
		Brule bObj = rulef_.getRule(ruleId, bs);
		RuleDTO obj = ObjCopyUtil.copyObj(bObj, detail);
		wrapper.setData(obj);
		if (obj == null) {
			throw new ObjNotFoundException("Rule", ruleId);
		}
		
		return new ResponseEntity<WrapperDTO<RuleDTO>>(wrapper, HttpStatus.OK);	
	}

	@RequestMapping(value = "/api/repositories/{repositoryId}/savedSets", method = RequestMethod.GET, produces = {"application/json"})
	@ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Get repository saved set list", notes = "Retrieve saved set list for a repository with specified ID.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "path")})
	public ResponseEntity<WrapperDTO<List<SavedSetDTO>>> getRepositorySavedSetList(@PathVariable Long repositoryId) throws Exception {

		WrapperDTO<List<SavedSetDTO>> wrapper = new WrapperDTO<List<SavedSetDTO>>();
		logger.log(Level.FINE,"Enter  repositoryId: " + (repositoryId == null? "NA" : repositoryId));
		long start = System.currentTimeMillis();

		// validate session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();		
		String sessionId = restUtil.getSessionId(auth);

		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());

		// Saved sets in the list are always copied without detail.
		boolean includeDetail = false;
		List<BsavedSet> bObjList = saf_.getSavedSetList(repositoryId, bs);
		
		// As with rules, a null or empty result leaves the wrapper data unset instead of holding
		// an empty list.
		if (bObjList != null && bObjList.size() != 0) {
			List<SavedSetDTO> objList = new ArrayList<>();
			for (BsavedSet bObj : bObjList) {
				SavedSetDTO obj = ObjCopyUtil.copyObj(bObj, includeDetail);
				objList.add(obj);
			}
			wrapper.setData(objList);
		}
		logger.log(Level.FINE, "Exit repositoryId: " + (repositoryId == null? "NA" : repositoryId) + ", elapsed time: " + (System.currentTimeMillis() - start));

		return new ResponseEntity<WrapperDTO<List<SavedSetDTO>>>(wrapper, HttpStatus.OK);
    }
	
}
