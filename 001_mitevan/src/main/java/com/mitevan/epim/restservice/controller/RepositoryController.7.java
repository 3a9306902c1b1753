package com.mitevan.epim.restservice.controller;

import com.mitevan.epim.restservice.RestServiceUtil;
import com.mitevan.epim.restservice.controller.util.DtoCopyUtil;
import com.mitevan.epim.restservice.controller.util.RepoUtil;
import com.mitevan.epim.restservice.model.AttrTabDTO;
import com.mitevan.epim.restservice.model.AttributeDTO;
import com.mitevan.epim.restservice.model.LabelValueDTO;
import com.mitevan.epim.restservice.model.LinkRelationshipDTO;
import com.mitevan.epim.restservice.model.UserPreferenceDTO;
import com.mitevan.epim.restservice.model.VariantsChildAttrMappingDTO;
import com.mitevan.epim.restservice.model.WrapperDTO;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BrepositoryFilter;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPreference;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.apache.struts.util.LabelValueBean;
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
 * Every endpoint follows one order: it takes the session ID from the Spring Security
 * authentication, validates it into a Bsession, then hands the work to RepoUtil or the preference
 * facade with that session.
 */
@RestController
@Api(tags = "Repository API")
public class RepositoryController {

	/**
	 * These are instance fields of a singleton Spring controller, so every concurrent request
	 * shares them.
	 */
	private RestServiceUtil restUtil = new RestServiceUtil();
	private UserPreferenceFacade upf_ = UserPreferenceFacade.getNewInstance();
	protected static EPIMLogger logger = RepositoryController.logManager.getLogger("com.mitevan.epim.io");
	private RepoUtil repoUtil = new RepoUtil();

	/*
	 * Search APIs
	 */
	@RequestMapping(value = "/api/searchConfigAttrs/searchOperators", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get search operators - change this call to GET: /searchConfigOperators", notes = "Retrieve search operators for item search.")
	@ApiImplicitParams({
		// searchType codes are: 0 attribute, 1 item state, 2 owner, 3 link.
		@ApiImplicitParam(name = "searchType", value = "Search type code: " +
				"\t0 - attibute, 1 - item state, 2 - Owner, 3 - link", required = true, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "attributeId", value = "Search config attribute ID", required = false, dataType = "long", paramType = "query")})
	public ResponseEntity<WrapperDTO<List<LabelValueDTO>>> getAttrSearchOpList(
			@RequestParam(value = "searchType", required = true) Long searchType,
			@RequestParam(value = "repositoryId", required = true) Long repositoryId,
			@RequestParam(value = "attributeId", required = false) Long attributeId) throws Exception {
		WrapperDTO<List<LabelValueDTO>> wrapper = new WrapperDTO<>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		// The session is validated before any repository data is read. Later lines assume the
		// result and its user are non-null.
		Bsession bs = restUtil.validateSession(sessionId, null);
		// The message string, including the user ID lookup, is built even when FINE is off, so a
		// session without a user ID fails here.
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		// This is the same lookup as /api/searchConfigOperators, but repositoryId is required and
		// no language is taken, so null is passed for the language.
		List<LabelValueDTO> objList = repoUtil.getSearchOpList(searchType,repositoryId, attributeId, null,bs);
		wrapper.setData(objList);
		
		return 	new ResponseEntity(wrapper, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/api/searchConfigOperators", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get search operators. To search on a linked repostiory, use the ID of the linked repository.", notes = "Retrieve search operators for item search.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "searchType", value = "Search type code: " +
				"\t0 - attibute, 1 - item state, 2 - Owner, 3 - link", required = true, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "attributeId", value = "Search config attribute ID", required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "languageId", value = "Language ID", required = false, dataType = "long", paramType = "query")})
	public ResponseEntity<WrapperDTO<List<LabelValueDTO>>> getSearchConfigOpList(
			@RequestParam(value = "searchType", required = true) Long searchType,
			@RequestParam(value = "repositoryId", required = false) Long repositoryId,
			@RequestParam(value = "attributeId", required = false) Long attributeId,
			@RequestParam(value = "languageId", required = false) Long languageId) throws Exception {
		WrapperDTO<List<LabelValueDTO>> wrapper = new WrapperDTO<>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());

		// repositoryId may be absent here. For a linked-repository search, the caller passes the
		// linked repository's ID, not the parent's.
		List<LabelValueDTO> objList = repoUtil.getSearchOpList(searchType,repositoryId, attributeId, languageId,bs);
		wrapper.setData(objList);
		
		return 	new ResponseEntity(wrapper, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/api/searchConfigAttrs", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get search attribues", notes = "Retrieve search attributes for item search. To search on a linked repostiory, use the ID of the linked repository. ")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "repositoryId",
		value = "Repository ID", required = false, dataType = "long", paramType = "query")})
	public ResponseEntity<WrapperDTO<List<AttributeDTO>>> getSearchAttrList(
			@RequestParam(value = "repositoryId", required = false) Long repositoryId) throws Exception {
		WrapperDTO<List<AttributeDTO>> wrapper = new WrapperDTO<>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);	
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		// repositoryId is optional and is passed on as null when absent.
		List<AttributeDTO> objList = repoUtil.getSearchAttrList(repositoryId,bs);
		wrapper.setData(objList);
		
		return 	new ResponseEntity(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/repositories/{repositoryId}/attrTabs", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get repository attribute tab list", notes = "Retrieve attribute tab list for a repository with specified ID.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "path"),
		@ApiImplicitParam(name = "userPreferenceId", value = "User preference ID", required = false, dataType = "long", paramType = "query")})
	public ResponseEntity<WrapperDTO<AttrTabDTO>> getRepositoryAttrTabList(@PathVariable Long repositoryId,
			@RequestParam(value = "", required = false) Long userPreferenceId) throws Exception {
		WrapperDTO wrapper = new WrapperDTO<>();
		// Attribute tab list
		ArrayList<AttrTabDTO> objList = null;
		// The "NA" fallback keeps the log line readable if the repository ID is null.
		logger.log(Level.FINE, "Enter  repositoryId: " + (repositoryId == null ? "NA" : repositoryId));
		// The start time is in wall-clock milliseconds and is used only for the elapsed time in
		// the exit log.
		long start = System.currentTimeMillis();

		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);	
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// Get the attribute tabs of the repository
		objList = repoUtil.getRepoAttrTabList(repositoryId, userPreferenceId, bs);
			
		// The raw wrapper takes the tab list directly, even though the declared response type
		// names a single AttrTabDTO.
		wrapper.setData(objList);

		logger.log(Level.FINE, "Exit repositoryId: " + (repositoryId == null ? "NA" : repositoryId) +
			", elapsed time: " + (System.currentTimeMillis() - start));
		return 	new ResponseEntity(wrapper, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/api/repositories/{repositoryId}/attrTabs/{attrTabId}", method = RequestMethod.POST, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get repository attribute tab by tab ID", notes = "Retrieve repository attribute tab with specified ID. If "
			+ "and only if 'itemId' is null, that the values from itemHashMap will be used.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID",
		required = true, dataType = "long", paramType = "path"),
		@ApiImplicitParam(name = "attrTabId", value = "Attribute tab ID",
		required = true, dataType = "long", paramType = "path"),
		@ApiImplicitParam(name = "itemId", value = "Item ID",
		required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "userPreferenceId", value = "User preference ID",
		required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "isMultiItems", value = "User preference ID",
		required = false, dataType = "boolean", paramType = "query", defaultValue = "false")})
	public ResponseEntity<WrapperDTO<AttrTabDTO>> getAttrTabByAttrTabId(@PathVariable Long repositoryId,
			@PathVariable Long attrTabId, @RequestParam(required = false) Long itemId,
			@RequestParam(required = false) Long userPreferenceId,
			@RequestParam(required = false) boolean isMultiItems, 
			@ApiParam(name = "itemValueHash", value = "Item values in a HashMap",
			required = false) @RequestBody HashMap<String, String> itemValueHash) throws Exception {
		// The item values in the body are passed through together with itemId. Which of the two is
		// used is decided by getItemAttrTab.
		WrapperDTO<AttrTabDTO> wrapper = new WrapperDTO<>();
		// Attribute tab
		AttrTabDTO obj = null;
		logger.log(Level.FINE, "Enter  repositoryId: " + (repositoryId == null ? "NA" : repositoryId));
		long start = System.currentTimeMillis();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId,  null); 	
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		// isMultiItems is a primitive, so when the query parameter is absent Spring binds false
		// rather than null, which matches the documented default.
		obj = repoUtil.getItemAttrTab(repositoryId, attrTabId, itemId, itemValueHash,
				userPreferenceId, isMultiItems, bs);
		// The elapsed time is measured before the wrapper is filled and covers only session
		// validation and the tab lookup.
		logger.log(Level.FINE, "Exit getAttrTabByAttrTabId repositoryId: " + (repositoryId == null ? "NA" : repositoryId) +
			", elapsed time: " + (System.currentTimeMillis() - start));
		wrapper.setData(obj);
		
		return 	new ResponseEntity(wrapper, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/api/userPreferences", method = RequestMethod.POST, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Create user preference for a specified repository", notes = "<b>linkAttrDispOrder</b> indicate how the column name is displayed if the column is a linked attribute:" +
			"<ul><li><b>0 or null</b> -  Link name:Attribute name</li><li><b>1</b> -  Attribute name:Link name</li><li><b>2</b> -  Attribute name</li></ul>")
	public ResponseEntity<WrapperDTO<UserPreferenceDTO>> createUserPreference(@RequestParam(value = "repositoryId", required = true) Long repositoryId,
			@ApiParam(name = "newUserPreference", value = "New user preference") @RequestBody UserPreferenceDTO newUserPreference) throws Exception {
	
		WrapperDTO<UserPreferenceDTO> wrapper = new WrapperDTO<>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);	
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
	
		// createUserPreference works on the DTO passed in, and that same DTO is returned as the
		// response body.
		repoUtil.createUserPreference(repositoryId, newUserPreference, bs);
		wrapper.setData(newUserPreference);
		
		// methodOn only records the call to getUserPreferenceById so the builder can derive its
		// mapped URI; that method is not run here. The ID is read after createUserPreference, so
		// that call must come first, and the link carries whatever ID the DTO holds at this point.
		ControllerLinkBuilder controllerLinkBuilder = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(RepositoryController.class).getUserPreferenceById(newUserPreference.getUserPreferenceId()));
		// This is a self link pointing at the preference's GET endpoint.
		Link link = controllerLinkBuilder.withSelfRel();
		// remove links if any, so that the returned object only contains the self link
		newUserPreference.removeLinks();
		newUserPreference.add(link);

		HttpHeaders headers = new HttpHeaders();
		// The Location header repeats the self link's URI. The status sent is the 201 given to
		// ResponseEntity, not the OK named in @ResponseStatus.
		headers.setLocation(controllerLinkBuilder.toUri());
		return new ResponseEntity<>(wrapper, headers, HttpStatus.CREATED);
	}
	
	@RequestMapping(value = "/api/userPreferences/{userPreferenceId}", method = RequestMethod.PUT, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update user preference", notes = "Update user preference.")
	public ResponseEntity<WrapperDTO<Void>> updateUserPreference(@PathVariable Long userPreferenceId,
			@ApiParam(name = "userPreference", value = "user preference ID") @RequestBody UserPreferenceDTO newObj) throws Exception {
		
		WrapperDTO wrapper = new WrapperDTO<>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());

		// A null body ends the call with no body and the status from @ResponseStatus, before any
		// lookup or store.
		if(newObj == null) return null;
		// GlobalInd is checked before the stored preference is loaded, so a request without it
		// never reaches the facade.
		if(newObj.getGlobalInd() == null) throw new Exception("GlobalInd in User Preference is required");

		BuserPreference bObj = upf_.getUserPreference(userPreferenceId, bs);
		// An unknown ID fails the request before anything is copied or stored.
		if(bObj == null) throw new Exception("User Preference not found for id "+userPreferenceId);
		// The body is copied onto the stored preference, not the other way round. The master
		// repository ID always comes from the stored record, so the request body cannot move a
		// preference to another repository.
		DtoCopyUtil.copyObj(newObj, bObj, bObj.getBmasterRepository().getMasterRepositoryId(), bs);
		// The path ID is set after the copy so that any ID carried in the body never decides which
		// record is stored.
		bObj.setUserPreferenceId(userPreferenceId);
		// Filters and linked groups are passed as empty lists. Display and sort attributes are
		// read from bObj after the copy, so they reflect the request body.
		ArrayList<BrepositoryFilter> repositoryFilterList = new ArrayList<BrepositoryFilter>();
		ArrayList<BattrGroup> linkedGroupList = new ArrayList<BattrGroup>();
        bObj = upf_.storeUserPreference(bObj, bObj.getBuserPrefDisplayAttrs(), bObj.getBuserPrefSortAttrs(), repositoryFilterList, linkedGroupList, bs);
		// The response echoes the request body with the path ID, not the object returned by
		// storeUserPreference.
		newObj.setUserPreferenceId(userPreferenceId);
		// This builds the same self link as on create, but returns 200 with no Location header,
		// since nothing new was created.
		ControllerLinkBuilder controllerLinkBuilder = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(RepositoryController.class).getUserPreferenceById(newObj.getUserPreferenceId()));
		Link link = controllerLinkBuilder.withSelfRel();
		newObj.removeLinks();
		newObj.add(link);
		wrapper.setData(newObj);
		return new ResponseEntity(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/repositories/{repositoryId}/variants/childAttrMappings", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get variant child attribute mapping for a repository", notes = "Retrieve list of variant child attribute mapping.")
	@ApiImplicitParams(
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID",
		required = true, dataType = "long", paramType = "path"))
	public ResponseEntity<WrapperDTO<List<VariantsChildAttrMappingDTO>>> getRepoVariantsChildAttrMappingList(@PathVariable Long repositoryId) throws Exception {

		WrapperDTO<List<VariantsChildAttrMappingDTO>> wrapper = new WrapperDTO<>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		// The mapping list is returned as given by RepoUtil, without any filtering here.
		List<VariantsChildAttrMappingDTO> objList = repoUtil.getRepoVariantsChildAttrMappingList(repositoryId, bs);
	
		wrapper.setData(objList);
		
		return 	new ResponseEntity(wrapper, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/api/repositories/{repositoryId}/variants/types", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get variant types for a repository", notes = "Retrieve list of variant types.")
	@ApiImplicitParams(
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID",
		required = true, dataType = "integer", paramType = "path"))		
	public ResponseEntity<WrapperDTO<List<LabelValueBean>>> getRepoVariantsTypeCodeList(@PathVariable Long repositoryId) throws Exception {
		WrapperDTO<List<LabelValueBean>> wrapper = new WrapperDTO<>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		// The variant type codes are returned as Struts label/value beans, not LabelValueDTO as in
		// the search endpoints.
		List<LabelValueBean> objList = repoUtil.getRepoVariantsTypeCodeList(repositoryId, bs);	
		wrapper.setData(objList);
		
		return 	new ResponseEntity(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/repositories/{repositoryId}/variants/links", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get variant links for a repository", notes = "Retrieve list of variant links.")
	@ApiImplicitParams(
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID",
		required = true, dataType = "integer", paramType = "path"))		
	public ResponseEntity<WrapperDTO<List<LinkRelationshipDTO>>> getRepoVariantsRelationshipList(@PathVariable Long repositoryId) throws Exception {
		WrapperDTO<List<LinkRelationshipDTO>> wrapper = new WrapperDTO<>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		List<LinkRelationshipDTO> objList = repoUtil.getRepoVariantsRelationshipList(repositoryId, bs);	
		wrapper.setData(objList);
		return 	new ResponseEntity(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/repositories/{repositoryId}/variants/childAttributes", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get variant child attributes for a repository", notes = "Retrieve list of variant child attributes.")
	@ApiImplicitParams(
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID",
		required = true, dataType = "integer", paramType = "path"))		
	public ResponseEntity<WrapperDTO<List<LabelValueBean>>> getRepoVariantsChildAttrList(@PathVariable Long repositoryId) throws Exception {
		WrapperDTO<List<LabelValueBean>> wrapper = new WrapperDTO<>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		List<LabelValueBean> objList = repoUtil.getVariantsChildAttrList(repositoryId, bs);	
		wrapper.setData(objList);
		return 	new ResponseEntity(wrapper, HttpStatus.OK);
	}
}
