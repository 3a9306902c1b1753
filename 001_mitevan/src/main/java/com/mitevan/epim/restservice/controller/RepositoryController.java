package com.mitevan.epim.restservice.controller;

import com.mitevan.epim.restservice.RestServiceUtil;
import com.mitevan.epim.restservice.controller.util.ItemUtil;
import com.mitevan.epim.restservice.controller.util.RepoUtil;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.RepositoryAttrMappingDTO;
import com.mitevan.epim.restservice.model.RepositoryDTO;
import com.mitevan.epim.restservice.model.RuleMappingDTO;
import com.mitevan.epim.restservice.model.SummaryAttrDTO;
import com.mitevan.epim.restservice.model.WrapperDTO;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.PendingRequestFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.RuleFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.EnvironmentManager;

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
import org.springframework.http.MediaType;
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
 * Every endpoint reads the session from the Spring Security context and validates it before
 * touching repository data. All results are wrapped in WrapperDTO, and messages travel in the
 * wrapper rather than as a bare body.
 */
@Api(tags="Repository API")
@RestController
public class RepositoryController {
	
	/**
	 * These helpers are instance fields of the controller, and Spring creates one controller bean
	 * by default. Each field is therefore shared by every concurrent request and must not hold
	 * per-request state.
	 */
	private RestServiceUtil restUtil = new RestServiceUtil();	
    private EnvironmentManager envMgr = EnvironmentManager.getInstance();
    private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
    private RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();
    private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
    private AdminFacade af_ = AdminFacade.getNewInstance();
    private SavedSetFacade saf_ = SavedSetFacade.getNewInstance();        
    private UserPreferenceFacade upf_ = UserPreferenceFacade.getNewInstance();
    private RuleFacade rulef_ = RuleFacade.getInstance();
    private PendingRequestFacade prf_ = PendingRequestFacade.getInstance();
	/**
	 * The logger is static and registered under the "com.mitevan.epim.io" category, not this
	 * class's package. Log levels for that category are what turn the FINE messages below on or
	 * off.
	 */
	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");

    private RepoUtil repoUtil = new RepoUtil();
    private ItemUtil itemUtil = new ItemUtil();
	

	/**
	 * Retrieves all repositories.  Can filter by name
	 * @return a list of repository objects
	 */		
	@RequestMapping(value="/api/repositories", method = RequestMethod.GET,
			produces={MediaType.APPLICATION_JSON_VALUE		})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value="Get repositories <div style=\"visibility: hidden; height: 0px; width: 0px;\">Services Ready</div>", 
				  notes="Retrieve list of repositories.  Repositories are basically collections of data.  Some repositories will contain collections of images, "+
						"some contain specific types of customer data, some contain relationships among the customer data.  Each repository has a link to the repositoryGroup it belongs to.  "+
						"Each repository also has a link to the underlying Profile that describes its content."+
				  		"<p/> Field 'permissions' is Deprecated.  Use 'canRead', 'canEdit', 'canDelete', 'canView', "+
				  		"'canSyncIn', 'canAddItem', 'canDeleteItem' and 'canEditMetaData' instead."+
				  		"<p/>"+
                        "If profileType is provided, all other parameters are disregarded.<br>" +
                        "&nbsp &nbsp &nbsp &nbsp  profileType: <br>" +
                        "&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp " +  "EPIM" +"<br>" +
                        "&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp " +  "ICON" +"<br>" +
                        "&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp " +  "DAM_LINK" +"<br>" +
                        "&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp " +  "DAM_MASTER" +"<br>" +
                        "&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp " +  "DAM_VARIANTS" +"<br>" +
                        "&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp " +  "DAM_VARIANTS_SIZE" +"<br>" +				  		
                        "&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp " +  "DAM_CONFIG" +"<br>" +				                          
                        "&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp " +  "ENABLE_READY" +"<br>" +
                        "&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp " +  "EXTENDED_DEF" +"<br>" +
                        "&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp " +  "EXTENDED_ATTR" +"<br>" +
                        "&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp " +  "EXTENDED_DATA" +"<br>" +
                        "&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp " +  "HIERARCHY_CATALOG" +"<br>" +
                        "&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp " +  "PUBLISH_PLAN" +"<br>" +
                        "&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp " +  "CODE_SET_METADATA" +"<br>"
				    )	
	@ApiImplicitParams({
		// According to the operation notes, a non-empty profileType makes the name filter
		// irrelevant. Both values are passed through unchanged, and repoUtil decides which one
		// applies.
		@ApiImplicitParam(name = "name", value = "repository name", required = false, dataType = "string", paramType = "query", defaultValue=""),
		@ApiImplicitParam(name = "profileType", value = "repository profile type", required = false, dataType = "string", paramType = "query", defaultValue=""),
		})	
	public ResponseEntity<WrapperDTO<List<RepositoryDTO>>> getRepositoryList(
			@RequestParam(value = "name", required = false) String name,
            @RequestParam(value = "profileType", required = false) String profileType
			) throws Exception {
		
		WrapperDTO<List<RepositoryDTO> > wrapper = new WrapperDTO<List<RepositoryDTO>>();
		// Get user credential from session token
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		// Every later call depends on bs, and the FINE log line dereferences
		// bs.getBuser().getUserId() straight away.
		Bsession bs = restUtil.validateSession(sessionId, null);		

        // The message string is concatenated before the call, so it costs work even when FINE
        // logging is off.
        logger.log(Level.FINE,"Enter " + " name: " + name +  ", bsession userId: " + bs.getBuser().getUserId().longValue());
		List<RepositoryDTO> objList = repoUtil.getRepositoryList(name, profileType, bs); 
		wrapper.setData(objList);

        logger.log(Level.FINE,"Exit " + " name: " + name);
		// The status passed to the ResponseEntity is what reaches the client, together with the
		// wrapper.
		return new ResponseEntity(wrapper,HttpStatus.OK);
	}        
	
	/**
	 * Retrieve a repository by its unique ID
	 * @param repositoryId repository Id
	 * @param detail Determines whether response include all detail attributes .  Set this to true will slow down performance. 
	 * @return repository object
	 */	
	@RequestMapping(value="/api/repositories/{repositoryId}", 
			    method = RequestMethod.GET,
			    produces={MediaType.APPLICATION_JSON_VALUE		})
    @ResponseStatus(HttpStatus.OK)
	@ApiOperation(value="Get repository by ID",
				  notes="Retrieve the repository with specified ID."+ 
						"<p/> Field 'permissions' is Deprecated.  Use 'canRead', 'canEdit', 'canDelete', 'canView', "+
						"'canSyncIn', 'canAddItem', 'canDeleteItem' and 'canEditMetaData' instead."+
						"<p/>"
				)	
	@ApiImplicitParams({
		// The detail parameter is a primitive boolean with required=false. When the query
		// parameter is omitted, Spring binds false, so the cheaper summary form is the default.
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "path"),
		@ApiImplicitParam(name = "detail", value = "Include datails", required = false, dataType = "boolean", paramType = "query", defaultValue="false"),
		})	
	public ResponseEntity<WrapperDTO<RepositoryDTO>> getRepositoryById(
			@PathVariable Long repositoryId
			, @RequestParam(value = "detail", required = false) boolean detail
			) throws Exception {

		WrapperDTO<RepositoryDTO> wrapper = new WrapperDTO<RepositoryDTO>();
		// Get user credential from session token
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);		
		// repoUtil writes any problem text into errorStr; it starts empty so that a clean lookup
		// yields an empty message.
		StringBuffer errorStr = new StringBuffer("");
		RepositoryDTO obj = repoUtil.getRepositoryById(repositoryId, detail, errorStr, bs);
		wrapper.setData(obj);
		// The message only reaches the client when obj is non-null. A null result throws instead,
		// and this wrapper is discarded.
		wrapper.setMessage(errorStr.toString());
        // A missing or unreadable repository becomes ObjNotFoundException rather than a 200 with
        // null data.
        if (obj == null)
            throw new ObjNotFoundException("Repository", repositoryId);

		return new ResponseEntity(wrapper,HttpStatus.OK);
	}	

	/**
	 * Create a repository. This creates main object only.
	 * <p/>To crate a full repository, do:
	 * <ol>
	 * <li>Call <b>post /api/repositories</b> to create a repository object (main level object only)
	 * <li>Call <b>patch /api/repositories/{repositoryId}/attrMappings</b> (optional) to map attributes
	 * <li>Call <b>put /api/repositories/{repositoryId}/ruleMappings</b> (optional) to map rules  
	 * <li>Call <b>put /api/repositories/{repositoryId}/summaryAttrs</b> (optional) to create summary attibutes     
	 * <li>Call <b>put /api/repositories/{repositoryId}/workFlowSetting</b> (optional) to create workflow setting
	 * <li>Call <b>put /api/repositories/{repositoryId}/validationModel</b> (optional) to create validation model
	 * </ol>
	 * @param newObj New repository object (only main level object) 
	 * @return repository object
	 */	
	@RequestMapping(value="/api/repositories", 
			    method = RequestMethod.POST,
			    produces={MediaType.APPLICATION_JSON_VALUE		})
    @ResponseStatus(HttpStatus.OK)
	@ApiOperation(value="Create repository",
			      notes="Create a repository. This creates main repository object only." +
					    "To crate a full repository, do:<ol>" +
					      "<li>Call <b>post /api/repositories</b> to create a repository object (main level object only)</li>" +
					      "<li>Call <b>patch /api/repositories/{repositoryId}/attrMappings</b> (optional) to map attributes</li>" +
					      "<li>Call <b>put /api/repositories/{repositoryId}/ruleMappings</b> (optional) to map rules</li>" +  
					      "<li>Call <b>put /api/repositories/{repositoryId}/summaryAttrs</b> (optional) to create summary attibutes</li>" +     
					      "<li>Call <b>put /api/repositories/{repositoryId}/workFlowSetting</b> (optional) to create workflow setting</li>" +
					      "<li>Call <b>put /api/repositories/{repositoryId}/validationModel</b> (optional) to create validation model</li>" +
					    "</ol>"	
			     )	

	public ResponseEntity<WrapperDTO<RepositoryDTO>> createRepository(
			@ApiParam(name="Repository", value="New repository value") 
			@RequestBody RepositoryDTO newObj
			) throws Exception {
		
		WrapperDTO<RepositoryDTO> wrapper = new WrapperDTO<RepositoryDTO>();
		// Get user credential from session token
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);		
        logger.log(Level.FINE,"bsession userId: " + bs.getBuser().getUserId().longValue());

		// Send back header
        HttpHeaders headers = new HttpHeaders();
        // Create the main repository object only. Attribute, rule and summary mappings are set
        // later through their own endpoints, so the new object has none of those yet.
        RepositoryDTO obj = repoUtil.createRepository(newObj, bs);
        // Replace any links on the created object with a single self link
        ControllerLinkBuilder controllerLinkBuilder = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(RepositoryController.class).getRepositoryById(obj.getRepositoryId(), false));
        Link link = controllerLinkBuilder.withSelfRel();
        // Existing links are cleared first so that the returned object carries exactly one link,
        // its self link.
        obj.removeLinks();
        obj.add(link);
        // The Location header and the self link come from the same builder, so both point to the
        // same URI. For example, a new id of 42 gives .../api/repositories/42 in both.
        headers.setLocation(controllerLinkBuilder.toUri());
		wrapper.setData(obj);
		// The response is 201 CREATED rather than the 200 declared on the method, because the
		// status given to the ResponseEntity is the one the client sees.
		return new ResponseEntity(wrapper, headers, HttpStatus.CREATED);
	}		

	/**
	 * Update a repository. This update the repository object only.  If you want to update other sub objects of a repository, use specific API calls.
	 * @param repositoryId repository Id
	 * @param newObj new repository object
	 * @return wrapper including the modified object
	 */	
	@RequestMapping(value="/api/repositories/{repositoryId}", 
		 method = RequestMethod.PUT,
		 produces={MediaType.APPLICATION_JSON_VALUE		})
    @ResponseStatus(HttpStatus.OK)
	@ApiOperation(value="Update repository by ID",
	  			  notes="Update a repository with specified ID. "
			)	
	public ResponseEntity<WrapperDTO<RepositoryDTO>> updateRepository(
			@PathVariable Long repositoryId,
			@ApiParam(name="Repository", value="New repository object") 
			@RequestBody RepositoryDTO newObj
			) throws Exception {
		
		WrapperDTO<RepositoryDTO> wrapper = new WrapperDTO<RepositoryDTO>();
		// Get user credential from session token
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);		
        logger.log(Level.FINE,"bsession userId: " + bs.getBuser().getUserId().longValue());
                
        // Only the main repository object is updated; sub-objects such as mappings are left as
        // they are.
        repoUtil.updateRepository(repositoryId, newObj, bs);            
		// The response echoes the request body exactly as received. It is not re-read after the
		// update, so any values set on the server side are absent from it.
		wrapper.setData(newObj);
		return new ResponseEntity(wrapper, HttpStatus.OK);
	}	
		
	/**
	 * Retrieves all attribute mappings of a repository.
	 * @param repositoryId Repository ID (mandatory) 
	 * @return an list of RepositoryAttrMappingDTO objects
	 */
	@RequestMapping(value="/api/repositories/{repositoryId}/attrMappings", method = RequestMethod.GET,
			produces={MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value="Get attribute mappings for a repository", 
	              notes="Retrieve list of attribute mappings."		    
			)	
	@ApiImplicitParams({
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "path"),
		})		
	public ResponseEntity<WrapperDTO<List<RepositoryAttrMappingDTO>>> getRepositoryAttrMappingList(
			@PathVariable Long  repositoryId
			) throws Exception {
		
		WrapperDTO<List<RepositoryAttrMappingDTO> > wrapper = new WrapperDTO<List<RepositoryAttrMappingDTO>>();
        logger.log(Level.FINE,"Enter "  + " repositoryId: " + (repositoryId == null ? "NA": repositoryId));
        // Timing starts before session validation, so the elapsed milliseconds in the exit log
        // include authentication as well as the fetch. For example, starting at 1000 and ending at
        // 1350 logs 350.
        long start = System.currentTimeMillis();
		// Get user credential from session token
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);		
        logger.log(Level.FINE,"bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// The list is returned exactly as repoUtil builds it; no filtering or sorting happens in
		// this controller.
		List<RepositoryAttrMappingDTO> objList = repoUtil.getRepositoryAttrMappingList(repositoryId, bs);
		wrapper.setData(objList);

		logger.log(Level.FINE,"Exit " + " repositoryId: " + (repositoryId == null ? "NA": repositoryId) + ", elapsed time: " + (System.currentTimeMillis() - start));		
		return new ResponseEntity(wrapper, HttpStatus.OK);
	}	

	/**
	 * Update repository attribute mappings
	 * The list can be partial.  Mappings that's not in the list will remain unchanged. Each object in the list 
	 * needs to be a full object. 
	 * @param repositoryId Repository ID 
	 * @return job ID
	 */	
	@RequestMapping(value="/api/repositories/{repositoryId}/attrMappings", method = RequestMethod.PATCH, produces={MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
    @ApiOperation(
            value="Update repository attribute mappings",
            notes="The list can be partial. Mappings that's not in the list will remain unchanged. "+
                    "Each object in the list needs to be a full object."
            )
    public ResponseEntity<WrapperDTO<Long>> updateRepositoryAttrMapping(
			@PathVariable Long repositoryId,
			@ApiParam(name="attrMappingList", value="New attribute mapping list") @RequestBody ArrayList<RepositoryAttrMappingDTO> attrMappingList
			) throws Exception {
		// The wrapper carries the Long returned by repoUtil, which this method documents as a job
		// ID, rather than the updated mappings.
		WrapperDTO<Long> wrapper = new WrapperDTO<Long>();
		// Get user credential from session token
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);		
        logger.log(Level.FINE,"bsession userId: " + bs.getBuser().getUserId().longValue());
		// The list may be partial: mappings left out stay as they are, but each entry sent must be
		// a complete object.
		Long jobId = repoUtil.updateRepositoryAttrMapping(repositoryId, attrMappingList, bs);
		wrapper.setData(jobId);
		return new ResponseEntity(wrapper, HttpStatus.OK);
	}		
	
	/**
	 * Retrieves all rule mappings of a repository.
	 * @param repositoryId Repository ID (mandatory) 
	 * @return an list of RuleMappingDTO objects
	 */
	@RequestMapping(value="/api/repositories/{repositoryId}/ruleMappings", method = RequestMethod.GET,
			produces={MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value="Get rule mappings for a repository", 
	              notes="Retrieve list of rule mappings."		    
			)	
	@ApiImplicitParams({
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "path"),
		})		
	public ResponseEntity<WrapperDTO<List<RuleMappingDTO>>> getRepositoryRuleMappingList(
			@PathVariable Long  repositoryId) throws Exception {
		
		WrapperDTO<List<RuleMappingDTO> > wrapper = new WrapperDTO<List<RuleMappingDTO>>();
        logger.log(Level.FINE,"Enter "  + " repositoryId: " + (repositoryId == null ? "NA": repositoryId));
        // Same timing as the attribute mapping list: session validation counts towards the logged
        // elapsed time.
        long start = System.currentTimeMillis();
		// Get user credential from session token
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);		
        logger.log(Level.FINE,"bsession userId: " + bs.getBuser().getUserId().longValue());
		
		List<RuleMappingDTO> objList = repoUtil.getRepositoryRuleMappingList(repositoryId, bs);
		wrapper.setData(objList);
		logger.log(Level.FINE,"Exit " + " repositoryId: " + (repositoryId == null ? "NA": repositoryId) + ", elapsed time: " + (System.currentTimeMillis() - start));		
		return new ResponseEntity(wrapper, HttpStatus.OK);
	}	

	/**
	 * Update repository rule mappings
	 * The list has to be a full list.  Any mapping that's not in the list will be removed. 
	 * @param repositoryId Repository ID 
	 * @return wrapper without data
	 */	
	@RequestMapping(value="/api/repositories/{repositoryId}/ruleMappings", method = RequestMethod.PUT, produces={MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
    @ApiOperation(
        value="Update repository rule mappings",
        notes="The list has to be a full list.  Any mapping that's not in the list will be removed. "
        )
    public ResponseEntity<WrapperDTO<Long>> updateRepositoryRuleMapping(
			@PathVariable Long repositoryId,
			@ApiParam(name="savedSetUpdate", value="New attribute mapping list") @RequestBody ArrayList<RuleMappingDTO> ruleMappingList
			) throws Exception {		
	    
		WrapperDTO<Long> wrapper = new WrapperDTO<Long>();
		// Get user credential from session token
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);		
        logger.log(Level.FINE,"bsession userId: " + bs.getBuser().getUserId().longValue());	
		// The list replaces all rule mappings of the repository. Any mapping left out is removed,
		// and an empty list removes them all.
		repoUtil.updateRepositoryRuleMapping(repositoryId, ruleMappingList, bs);
		// The data field is explicitly null; success is shown only by the 200 status.
		wrapper.setData(null);
		return new ResponseEntity(wrapper, HttpStatus.OK);
	}	
	
	/**
	 * Retrieves all summary attributes of a repository.
	 * @param repositoryId Repository ID (mandatory) 
	 * @return an list of SummaryAttrDTO objects
	 */
	@RequestMapping(value="/api/repositories/{repositoryId}/summaryAttrs", method = RequestMethod.GET,
			produces={MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value="Get summary attribute for a repository", 
	              notes="Retrieve list of summary attributes."		    
			)	
	@ApiImplicitParams({
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "path"),
		})		
	public ResponseEntity<WrapperDTO<List<SummaryAttrDTO>>> getRepositorySummaryAttrList(
			@PathVariable Long  repositoryId) throws Exception {
		
		WrapperDTO<List<SummaryAttrDTO> > wrapper = new WrapperDTO<List<SummaryAttrDTO>>();
        logger.log(Level.FINE,"Enter " + " repositoryId: " + (repositoryId == null ? "NA": repositoryId));
        // Timing starts before session validation, so it is included in the logged elapsed time.
        long start = System.currentTimeMillis();
		// Get user credential from session token
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);		
        logger.log(Level.FINE,"bsession userId: " + bs.getBuser().getUserId().longValue());
		
		List<SummaryAttrDTO> objList = repoUtil.getRepositorySummaryAttrList(repositoryId, bs);
		wrapper.setData(objList);
		logger.log(Level.FINE,"Exit " + " repositoryId: " + (repositoryId == null ? "NA": repositoryId) + ", elapsed time: " + (System.currentTimeMillis() - start));
		
		return new ResponseEntity(wrapper, HttpStatus.OK);
	}	

	/**
	 * Update repository summary attribute list
	 * The list has to be a full list.  Any mapping that's not in the list will be removed. 
	 * @param repositoryId Repository ID 
	 * @return wrapper without data
	 */	
	@RequestMapping(value="/api/repositories/{repositoryId}/summaryAttrs", method = RequestMethod.PUT, produces={MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
    @ApiOperation(value="Update repository summary attribute list", notes="The list has to be a full list.  Any mapping that's not in the list will be removed. ")
    public ResponseEntity<WrapperDTO<Long>> updateRepositorySummaryAttrList(
			@PathVariable Long repositoryId,
			@ApiParam(name="savedSetUpdate", value="New summary attribute list") @RequestBody ArrayList<SummaryAttrDTO> summaryAttrList
			) throws Exception {
		
		WrapperDTO<Long> wrapper = new WrapperDTO<Long>();
		// Get user credential from session token
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);		
        logger.log(Level.FINE,"bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// The list replaces the whole summary attribute list. Entries left out are removed, and an
		// empty list clears it.
		repoUtil.updateRepositorySummaryAttrList(repositoryId, summaryAttrList, bs);
		// No data is returned, so clients must call GET summaryAttrs to see the stored result.
		wrapper.setData(null);
		return new ResponseEntity(wrapper, HttpStatus.OK);
	}				

}
