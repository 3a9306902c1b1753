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
import com.mitevan.epim.restservice.controller.util.ObjCopyUtil;
import com.mitevan.epim.restservice.model.LinkRelationshipDTO;
import com.mitevan.epim.restservice.model.RepositoryGroupDTO;
import com.mitevan.epim.restservice.model.WorkFlowSettingDTO;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BrepositoryGroup;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;
import com.mitevan.epim.restservice.model.AttributeDTO;
import com.mitevan.epim.restservice.model.RepoAttributeDTO;
import com.mitevan.epim.restservice.model.RuleDTO;
import com.mitevan.epim.restservice.model.SavedSetDTO;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.restservice.model.ExportTemplateDTO;
import com.mitevan.epim.restservice.model.HierarchyValueDTO;
import com.mitevan.epim.restservice.model.ImportTemplateDTO;
import com.mitevan.epim.restservice.model.ItemListPermissionDTO;
import com.mitevan.epim.restservice.model.MainTableHeaderDTO;
import com.mitevan.epim.restservice.model.SavedSetUpdateDTO;
import com.mitevan.epim.restservice.model.LabelValueDTO;
import com.mitevan.epim.restservice.model.SearchConfigDTO;
import com.mitevan.epim.shared.model.BgroupUser;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import java.util.Set;
import java.util.TreeMap;
import com.mitevan.epim.restservice.controller.util.DtoCopyUtil;
import com.mitevan.epim.restservice.model.ReportParamDTO;
import com.mitevan.epim.restservice.model.SimpleListDTO;
import com.mitevan.epim.restservice.model.UserPreferenceDTO;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.restservice.model.AttrTabDTO;
import com.mitevan.epim.restservice.model.VariantsChildAttrMappingDTO;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BrepositoryFilter;
import java.util.HashMap;
import org.apache.struts.util.LabelValueBean;
import com.mitevan.epim.restservice.model.LabelValueSimpleDTO;
import com.mitevan.epim.restservice.model.RepositorySequenceDTO;
import com.mitevan.epim.restservice.model.ExportTemplateNodeDTO;
import com.mitevan.epim.restservice.model.ImportTemplateNodeDTO;
import com.mitevan.epim.restservice.model.PromotionPropertiesConfigDto;
import com.mitevan.epim.restservice.model.RepositoryFolderListDTO;
import com.mitevan.epim.restservice.model.TriggerPropertiesConfigDTO;
import com.mitevan.epim.shared.util.PagedArrayList;

@Api(tags="Repository API")
@RestController
public class RepositoryController {
	
	/**
	 * Turns the Spring Security Authentication into a session id and then validates that id into a
	 * Bsession. Handlers call getSessionId first because validateSession takes its result, and
	 * every later facade or helper call in a handler receives the Bsession that comes back.
	 */
	private RestServiceUtil restUtil = new RestServiceUtil();	
    private EnvironmentManager envMgr = EnvironmentManager.getInstance();
    // every request.
    private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
    /**
     * Link-relationship facade, used directly by the parent-link and child-link list handlers and
     * by the link update handler, which loads the existing link through it before handing it to
     * RepoUtil for the merge.
     */
    private RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();
    private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
    private AdminFacade af_ = AdminFacade.getNewInstance();
    /**
     * Saved-set facade, used for every saved-set read in this controller: the per-repository list,
     * the single lookup by ID, and the lookups that the update and item-link handlers do before
     * they change anything.
     */
    private SavedSetFacade saf_ = SavedSetFacade.getNewInstance();        
    /**
     * User-preference facade, used to list preferences for a repository, read one by ID, and, in
     * the update handler, to read the stored preference and then write it back with
     * storeUserPreference.
     */
    private UserPreferenceFacade upf_ = UserPreferenceFacade.getNewInstance();
    /**
     * Rule facade, used by the rule list and rule-by-ID handlers. Unlike most facades held here it
     * is obtained with getInstance rather than getNewInstance.
     */
    private RuleFacade rulef_ = RuleFacade.getInstance();
    private PendingRequestFacade prf_ = PendingRequestFacade.getInstance();
	/**
	 * The logger is static and registered under the "com.mitevan.epim.io" category, not this
	 * class's package. Log levels for that category are what turn the FINE messages below on or
	 * off.
	 */
	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
    protected static EPIMLogger logger = RepositoryController.logManager.getLogger("com.mitevan.epim.io");

    // concurrently on it.
    private RepoUtil repoUtil = new RepoUtil();
    /**
     * Item helper, called only by the saved-set update and item-link handlers; both load the saved
     * set through the saved-set facade first and hand the loaded object to this helper together
     * with the request body.
     */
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
		// The defaultValue here only feeds the generated docs. The bound name parameter is simply
		// null when the query string leaves it out, and that null is what reaches RepoUtil.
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
		// The null second argument is what every handler in this controller passes. The returned
		// Bsession carries the calling user and is handed on with the two filters, so the list is
		// built for this session.
		Bsession bs = restUtil.validateSession(sessionId, null);		

        // The message is concatenated before the logger checks whether FINE is enabled, and it
        // dereferences bs.getBuser().getUserId().longValue(), so this line depends on
        // validateSession returning a session that has a user with a non-null user ID.
        logger.log(Level.FINE,"Enter " + " name: " + name +  ", bsession userId: " + bs.getBuser().getUserId().longValue());
		// Both filters are optional and may arrive as null. How name and profileType combine, and
		// which one wins, is decided inside RepoUtil; this handler passes them on unchanged.
		List<RepositoryDTO> objList = repoUtil.getRepositoryList(name, profileType, bs); 
		wrapper.setData(objList);

        logger.log(Level.FINE,"Exit " + " name: " + name);
		// Raw ResponseEntity constructor, so the generic type is not checked here; the body is the
		// wrapper holding the repository list and the status is 200.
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
		// When the detail query parameter is absent, Spring binds the primitive boolean as false,
		// so the lookup without detail attributes is what callers get unless they ask for more.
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
		// Out-parameter for RepoUtil, which can append text to this buffer while it builds the
		// DTO. Its contents become the wrapper message, so a repository can come back together
		// with a non-empty message.
		StringBuffer errorStr = new StringBuffer("");
		RepositoryDTO obj = repoUtil.getRepositoryById(repositoryId, detail, errorStr, bs);
		wrapper.setData(obj);
		wrapper.setMessage(errorStr.toString());
        // The not-found check comes after the wrapper is filled. On a null result the prepared
        // wrapper, including any text in errorStr, is dropped and ObjNotFoundException propagates
        // instead.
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
        // RepoUtil stores the repository and returns the created DTO. Its repository ID must be
        // set, because the self link built next reads it; a null returned object would fail on the
        // getRepositoryId call.
        RepositoryDTO obj = repoUtil.createRepository(newObj, bs);
        // Replace any links on the created object with a single self link
        ControllerLinkBuilder controllerLinkBuilder = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(RepositoryController.class).getRepositoryById(obj.getRepositoryId(), false));
        // methodOn records the call to getRepositoryById on a proxy instead of running it, and
        // linkTo turns that recorded mapping plus the new ID into an absolute URI, for example
        // /api/repositories/42 under the current request's host; withSelfRel labels it as the self
        // link.
        Link link = controllerLinkBuilder.withSelfRel();
        obj.removeLinks();
        obj.add(link);
        // The same URI goes into the Location header, so a client can follow either the header or
        // the self link in the body to read the new repository back.
        headers.setLocation(controllerLinkBuilder.toUri());
		wrapper.setData(obj);
		// The entity carries 201 Created together with the Location header, with the created DTO,
		// now holding only its self link, as the wrapper data.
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
                
        // The response carries newObj itself, so it shows the request body plus anything RepoUtil
        // wrote into that same object; the stored repository is not read back. The path ID and the
        // body are passed to RepoUtil separately.
        repoUtil.updateRepository(repositoryId, newObj, bs);            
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
        // repositoryId is a path variable and is normally set here; the NA fallback only keeps the
        // log line from printing null.
        logger.log(Level.FINE,"Enter "  + " repositoryId: " + (repositoryId == null ? "NA": repositoryId));
        // Start time in milliseconds for the elapsed figure in the Exit log. It is taken before
        // the session is validated, so the reported time includes validation.
        long start = System.currentTimeMillis();
		// Get user credential from session token
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);		
        logger.log(Level.FINE,"bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// The mapping list from RepoUtil is placed in the wrapper as it comes, with no empty check
		// in this handler.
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
		WrapperDTO<Long> wrapper = new WrapperDTO<Long>();
		// Get user credential from session token
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);		
        logger.log(Level.FINE,"bsession userId: " + bs.getBuser().getUserId().longValue());
		// RepoUtil returns a Long job ID that is sent back unchanged as the wrapper data; this
		// handler neither waits for nor inspects that job. The partial list in the body reaches
		// RepoUtil as the ArrayList Jackson built.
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
        long start = System.currentTimeMillis();
		// Get user credential from session token
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);		
        logger.log(Level.FINE,"bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// The rule mappings from RepoUtil go into the wrapper unchanged; unlike the rule and
		// saved-set list handlers further down, this handler does not leave the data unset when
		// the list is empty.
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
		// RepoUtil's update is the only work here. Its outcome is reported through exceptions, so
		// reaching the next line means the full replacement list was accepted.
		repoUtil.updateRepositoryRuleMapping(repositoryId, ruleMappingList, bs);
		// The explicit null leaves the WrapperDTO<Long> without data; success is signalled by
		// status 200 alone.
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
        long start = System.currentTimeMillis();
		// Get user credential from session token
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);		
        logger.log(Level.FINE,"bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// Summary attributes come straight from RepoUtil into the wrapper; the Exit log after it
		// reports elapsed milliseconds measured from before session validation.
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
		
		// The whole list is handed to RepoUtil together with the path ID, and nothing is returned
		// from it, so the wrapper data below is set to null.
		repoUtil.updateRepositorySummaryAttrList(repositoryId, summaryAttrList, bs);
		wrapper.setData(null);
		return new ResponseEntity(wrapper, HttpStatus.OK);
	}				


    @RequestMapping(value = "/api/repositories/{repositoryId}/workFlowSetting", method = RequestMethod.GET, produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Get summary attribute for a repository", notes = "Retrieve list of summary attributes." )
	@ApiImplicitParams({
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "path")
	})
	public ResponseEntity<WrapperDTO<WorkFlowSettingDTO>> getRepositoryWorkflowSetting(@PathVariable Long repositoryId) throws Exception {  
       	WrapperDTO<WorkFlowSettingDTO> wrapper = new WrapperDTO<WorkFlowSettingDTO>();
       	logger.log(Level.FINE, "Enter " + " repositoryId: " + (repositoryId == null? "NA" : repositoryId));
              long start = System.currentTimeMillis();
        
    	   Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    	   String sessionId = restUtil.getSessionId(auth);
           Bsession bs = restUtil.validateSession(sessionId, null);
           // Unlike most handlers, this log concatenates the Long user ID without calling
           // longValue(), so a null ID would print as null instead of throwing.
           logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId());
          
           // The workflow setting for the repository is a single DTO, not a list, and goes into
           // the wrapper as returned by RepoUtil.
           WorkFlowSettingDTO obj = repoUtil.getRepositoryWorkflowSetting(repositoryId, bs);
           wrapper.setData(obj);
           
           logger.log(Level.FINE, "Exit" + " repositoryId: " + (repositoryId == null? "NA" : repositoryId) + ", elapsed time: " + (System.currentTimeMillis() - start));
           return new ResponseEntity<WrapperDTO<WorkFlowSettingDTO>>(wrapper, HttpStatus.OK);   
       }

    @RequestMapping(value = "/api/repositories/{repositoryId}/workFlowSetting", method = RequestMethod.PUT, produces = "application/json")
    @ResponseStatus(HttpStatus.OK)  
    @ApiOperation(value = "Update repository summary attribute list", notes = "The list has to be a full list.  Any mapping that's not in the list will be removed. " )
   	public ResponseEntity<WrapperDTO<Long>> updateRepositoryWorkflowSetting(@PathVariable Long repositoryId, @ApiParam(name="savedSetUpdate", value = "New summary attribute list") @RequestBody WorkFlowSettingDTO newObj) throws Exception {  
          WrapperDTO<Long> wrapper = new WrapperDTO<Long>();

          Authentication auth = SecurityContextHolder.getContext().getAuthentication();             
           String sessionId = restUtil.getSessionId(auth);
           Bsession bs = restUtil.validateSession(sessionId, null);
           logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId());
           
           // The workflow setting body and the path ID go to RepoUtil; nothing comes back from the
           // call, so the wrapper data is set to null and 200 reports success.
           repoUtil.updateRepositoryWorkflowSetting(repositoryId, newObj, bs);
           wrapper.setData(null);  
          return new ResponseEntity<WrapperDTO<Long>>(wrapper, HttpStatus.OK); 
      }

   @RequestMapping(value = "/api/repositories/{repositoryId}/dependencies", method = RequestMethod.GET, produces = "application/json")
   @ResponseStatus(HttpStatus.OK)
   @ApiOperation(value = "Get list of repository dependency for a specified repository ID", notes = "Retrieve repository dependency list for a specified repository ID." )
   @ApiImplicitParams({
    @ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "path")
})
   public ResponseEntity<WrapperDTO<List<String>>> getRepositoryDependencyList(@PathVariable Long repositoryId) throws Exception {
        WrapperDTO<List<String>>  wrapper = new WrapperDTO<List<String>> () ;
        
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();             
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId());

        // Queried straight on the repository facade rather than through RepoUtil; each string
        // describes one dependency and the list is returned as is. The delete handler below never
        // calls this itself, so checking dependencies before a delete is left to the client.
        List<String> objList = rf_.getMasterReposDependencyList(repositoryId, bs);
        wrapper.setData(objList);
        return new ResponseEntity<WrapperDTO<List<String>>>(wrapper, HttpStatus.OK);
   }

    @RequestMapping(value = "/api/repositories/{repositoryId}", method = RequestMethod.DELETE, produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Delete repository", notes = "Delete repository using repository ID. Call /repositories/{repositoryId}/dependencies to check dependencies before delete." )
    @ApiImplicitParams({
      @ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "path")
    })
    public ResponseEntity<WrapperDTO<Void>> deleteRepository(@PathVariable Long repositoryId) throws Exception {
        WrapperDTO<Void> wrapper = new WrapperDTO<Void>() ;
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();             
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId());
        // The wrapper stays empty. A delete that completes is reported by status 200, and any
        // failure inside RepoUtil reaches the client as a thrown exception.
        repoUtil.deleteRepository(repositoryId, bs);
        return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);
     }

    @RequestMapping(value = "/api/repositoryGroups", method = RequestMethod.GET, produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Get repository groups", notes = "Repository Groups are simply a way to categorize and group Repositories (collections of data). They are essentially folders.<p/>"
            + "Example of results: <img src=\"../images/swagger/swagger-100-repoGroups3.gif\"  border=\"1\" width=\"800\" height=\"300\"> " )
    @ApiImplicitParams({
        @ApiImplicitParam(name = "name", value = "repository group name. Use '%' or '*' at the end to search for more", required = false, dataType = "string", paramType = "query", defaultValue = "")
    })
    public ResponseEntity<WrapperDTO<List<RepositoryGroupDTO>>> getRepositoryGroupList(@RequestParam(value = "name", required = false) String name ) throws Exception {
        WrapperDTO<List<RepositoryGroupDTO>> wrapper = new WrapperDTO<List<RepositoryGroupDTO>> () ;
        
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();             
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId());
        
        List<BrepositoryGroup> bObjList = null;
        // A non-empty name triggers a single lookup by name, so at most one group comes back, and
        // an empty list when none matches. Null or an empty string, as in name=, takes the else
        // branch and lists every group the facade returns.
        if(name != null && name.length() != 0) {
            bObjList = new ArrayList<BrepositoryGroup>();
            BrepositoryGroup brg = rf_.getRepositoryGroupByName(name, bs, true);
            if(brg != null) {
                bObjList.add(brg);
            }
        } else {
            bObjList = rf_.getRepositoryGroupList(bs);
        }
        
        // Both branches feed the same RepoUtil conversion, so a single-name result and the full
        // list come back in the same DTO shape.
        List<RepositoryGroupDTO> objList = repoUtil.getRepositoryGroupList(bObjList, bs);        
        wrapper.setData(objList);
        return new ResponseEntity<WrapperDTO<List<RepositoryGroupDTO>>>(wrapper, HttpStatus.OK);
     }

    @RequestMapping(value = "/api/repositoryGroups/{repositoryGroupId}", method = RequestMethod.GET, produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Get repository Group by ID", notes = "Retrieve the repository group with specified ID." )
    @ApiImplicitParams({
        @ApiImplicitParam(name = "repositoryGroupId", value = "Repository Group ID", required = true, dataType = "long", paramType = "path")
    })
    public ResponseEntity<WrapperDTO<RepositoryGroupDTO>> getRepositoryGroupById(@PathVariable Long repositoryGroupId) throws Exception {
        WrapperDTO<RepositoryGroupDTO> wrapper = new WrapperDTO<RepositoryGroupDTO> () ;
        
        logger.log(Level.FINE, "Enter " + " repositoryGroupId: " + (repositoryGroupId == null? "NA" : repositoryGroupId));
        long start = System.currentTimeMillis();
        
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();             
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId());
        
        // The single group is put in a list so that it can go through the same RepoUtil conversion
        // that the group list handler uses.
        List<BrepositoryGroup> bObjList = new ArrayList<BrepositoryGroup> ();
        BrepositoryGroup brg = rf_.getRepositoryGroupById(repositoryGroupId, bs);
        if(brg != null) {
            bObjList.add(brg);
        }
        
        List<RepositoryGroupDTO> repoGroupList =  repoUtil.getRepositoryGroupList(bObjList, bs); 
        // Not-found is decided after conversion: a null or empty converted list leads to
        // ObjNotFoundException, whether the facade found nothing or the conversion returned no
        // entry. The Exit log line is written only on the success path.
        if(repoGroupList != null && repoGroupList.size() != 0) {
            logger.log(Level.FINE, "Exit" + " repositoryGroupId: " + (repositoryGroupId == null? "NA" : repositoryGroupId) + ", elapsed time: " + (System.currentTimeMillis() - start));
            RepositoryGroupDTO obj = repoGroupList.get(0);
            wrapper.setData(obj);
            return new ResponseEntity<WrapperDTO<RepositoryGroupDTO>>(wrapper, HttpStatus.OK);
        } else {
            throw new ObjNotFoundException("Repository group", repositoryGroupId);
        }
    }  

    // absent. That matches the documented default.
    @RequestMapping(value = "/api/repositoryGroups/{repositoryGroupId}/repositories", method = RequestMethod.GET, produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Get repository list by Group ID", notes = "If checkViewFlag is set to true, only repositories with 'read' and 'view' permission will be returned. If it is set to false, all repositories with 'read' permission will be returned. Default is false."
        + "<p/> Field 'permissions' is Deprecated.  Use 'canRead', 'canEdit', 'canDelete', 'canView', 'canSyncIn', 'canAddItem', 'canDeleteItem' and 'canEditMetaData' instead."
        + "<p/>")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "repositoryGroupId", value = "Repository Group ID", required = true, dataType = "long", paramType = "path"),
        @ApiImplicitParam(name = "checkViewFlag", value = "Check for view flag.", required = false, dataType = "boolean", paramType = "query", defaultValue = "false")
    })
    public ResponseEntity<WrapperDTO<List<RepositoryDTO>>> getRepoListByGroupId(@PathVariable Long repositoryGroupId, 
        @RequestParam(value = "checkViewFlag", required = false) boolean checkViewFlag) throws Exception {
        WrapperDTO<List<RepositoryDTO>> wrapper = new WrapperDTO<List<RepositoryDTO>>();
        logger.log(Level.FINE, "Enter " + " repositoryGroupId: " + (repositoryGroupId == null? "NA" : repositoryGroupId));
        long start = System.currentTimeMillis();
        
         Authentication auth = SecurityContextHolder.getContext().getAuthentication();             
         String sessionId = restUtil.getSessionId(auth);
         Bsession bs = restUtil.validateSession(sessionId, null);
         logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId());
         
         // Calls the getRepositoryList overload keyed by group ID and checkViewFlag, not the name
         // and profileType variant used by the top-level repository list handler.
         List<RepositoryDTO> objList = repoUtil.getRepositoryList(repositoryGroupId, checkViewFlag, bs);
         
         wrapper.setData(objList);
         logger.log(Level.FINE, "Exit" + " repositoryGroupId: " + (repositoryGroupId == null? "NA" : repositoryGroupId) + ", elapsed time: " + (System.currentTimeMillis() - start));
         return new ResponseEntity<WrapperDTO<List<RepositoryDTO>>>(wrapper, HttpStatus.OK);   
     }

    @RequestMapping(value = "/api/repositories/{repositoryId}/parentLinks", method = RequestMethod.GET, produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Get parent link relationship", notes = "Retrieve list of parent link relationship." )
    @ApiImplicitParams({
     @ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "path")
    })
    public ResponseEntity<WrapperDTO<LinkRelationshipDTO>> getRepositoryParentLinkRelationshipList(@PathVariable Long repositoryId) throws Exception {
        // raw wrapper: the data set here is a list, not a single LinkRelationshipDTO
        WrapperDTO wrapper = new WrapperDTO<LinkRelationshipDTO>();
        logger.log(Level.FINE, "Enter " + " repositoryId: " + (repositoryId == null? "NA" : repositoryId));
        long start = System.currentTimeMillis();
        
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();             
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId());
        
        // Parent relationships for the repository come from the link facade; the boolean argument
        // is passed through as given.
        List<BlinkRelationship> bObjList = rlf_.getParentLinkRelationshipList(repositoryId, true, bs);
        // On a null or empty facade result the wrapper data is never set, so the client gets a
        // wrapper with no list rather than an empty one.
        if(bObjList != null && bObjList.size() != 0) {
            List<LinkRelationshipDTO> objList = new ArrayList<LinkRelationshipDTO> (); 
            for(BlinkRelationship bObj : bObjList) {
                // Each facade relationship becomes one DTO through ObjCopyUtil, in the order the
                // facade returned them.
                LinkRelationshipDTO obj = ObjCopyUtil.copyObj(bObj, null, true);
                objList.add(obj);    
            }
            
            wrapper.setData(objList);
        }
        logger.log(Level.FINE, "Exit" + " repositoryId: " + (repositoryId == null? "NA" : repositoryId) + ", elapsed time: " + (System.currentTimeMillis() - start));
        return new ResponseEntity<WrapperDTO<LinkRelationshipDTO>>(wrapper, HttpStatus.OK);
    }

    @RequestMapping(value = "/api/repositories/{repositoryId}/childLinks", method = RequestMethod.GET, produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Get child link relationship", notes = "Retrieve list of child link relationship." )
    @ApiImplicitParams({
     @ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "path")
    })
    public ResponseEntity<WrapperDTO<LinkRelationshipDTO>> getRepositoryChildLinkRelationshipList(@PathVariable Long repositoryId) throws Exception {
        // raw wrapper: the data set here is a list, not a single LinkRelationshipDTO
        WrapperDTO wrapper = new WrapperDTO<LinkRelationshipDTO>();
        logger.log(Level.FINE, "Enter " + " repositoryId: " + (repositoryId == null? "NA" : repositoryId));
        long start = System.currentTimeMillis();
        
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();             
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId());
        
        // Same shape as the parent handler, but asks the facade for child relationships.
        List<BlinkRelationship> bObjList = rlf_.getChildLinkRelationshipList(repositoryId, true, bs);
        // A null or empty child list again leaves the wrapper data unset, so callers must treat
        // missing data as no children.
        if(bObjList != null && bObjList.size() != 0) {
            List<LinkRelationshipDTO> objList = new ArrayList<LinkRelationshipDTO> (); 
            for(BlinkRelationship bObj : bObjList) {
                LinkRelationshipDTO obj = ObjCopyUtil.copyObj(bObj, null, true);
                objList.add(obj);    
            }
            
            wrapper.setData(objList);
        }
        logger.log(Level.FINE, "Exit" + " repositoryId: " + (repositoryId == null? "NA" : repositoryId) + ", elapsed time: " + (System.currentTimeMillis() - start));
        return new ResponseEntity<WrapperDTO<LinkRelationshipDTO>>(wrapper, HttpStatus.OK);
    }

    @RequestMapping(value = "/api/repositories/{repositoryId}/links", method = RequestMethod.GET, produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Get link relationship", notes = "Retrieve list of link relationship." )
    @ApiImplicitParams({
     @ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "path"),
     @ApiImplicitParam(name = "linkedRepo", value = "Include detail", required = false, dataType = "boolean", paramType = "query", defaultValue = "false"),
     @ApiImplicitParam(name = "linkTypeCode", value = "Link Type Code of link relationshp ,for Item Record security Filter it should be 3 in DB", required = false, dataType = "string", paramType = "query", defaultValue = "")
    })
    public ResponseEntity<WrapperDTO<LinkRelationshipDTO>> getRepositoryLinkRelationshipList(@PathVariable Long repositoryId, 
        @RequestParam(value = "detail", required = false) boolean detail,
        @RequestParam(value = "linkTypeCode", required = false) String linkTypeCode) throws Exception {
        // raw wrapper: the data set here is a list, not a single LinkRelationshipDTO
        WrapperDTO wrapper = new WrapperDTO<LinkRelationshipDTO>();
        logger.log(Level.FINE, "Enter " + " repositoryId: " + (repositoryId == null? "NA" : repositoryId));
        long start = System.currentTimeMillis();
        
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();             
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId());
        // linkTypeCode is logged before the branch so the path taken can be traced at FINE level.
        logger.log(Level.FINE, "linkTypecode :" + linkTypeCode);
        
        // This empty list is replaced in both branches below, so it never reaches the wrapper
        // itself.
        List<LinkRelationshipDTO> objList = new ArrayList<LinkRelationshipDTO> ();
        // Only the exact text 3 selects the overload that takes linkTypeCode; ignoring case makes
        // no difference for a digit. For example, 3 goes to the four-argument call, while 03, 4 or
        // an absent code go to the three-argument call, which receives no link type at all.
        if((linkTypeCode != null) && (linkTypeCode.equalsIgnoreCase("3"))) {
        	objList = repoUtil.getRepositoryLinkRelationshipList(repositoryId, detail,linkTypeCode, bs);
        } else {
        objList = repoUtil.getRepositoryLinkRelationshipList(repositoryId, detail, bs);
        }
        
        // The raw wrapper accepts the list even though the declared response type names a single
        // LinkRelationshipDTO.
        wrapper.setData(objList);
        logger.log(Level.FINE, "Exit" + " repositoryId: " + (repositoryId == null? "NA" : repositoryId) + ", elapsed time: " + (System.currentTimeMillis() - start));
        return new ResponseEntity<WrapperDTO<LinkRelationshipDTO>>(wrapper, HttpStatus.OK);
    }

	@RequestMapping(value = "/api/links/{linkId}", method = RequestMethod.GET, produces = { "application/json" })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get link relationship", notes = "Retrieve link relationship with specified ID.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "linkId", value = "Link ID", required = true, dataType = "long", paramType = "path"),
			@ApiImplicitParam(name = "detail", value = "Include datails", required = false, dataType = "boolean", defaultValue = "false", paramType = "query") })
	public ResponseEntity<WrapperDTO<LinkRelationshipDTO>> getLinkRelationshipById(@PathVariable Long linkId,
			@RequestParam(value = "detail", required = false) boolean detail) throws Exception {

		WrapperDTO<LinkRelationshipDTO> wrapper = new WrapperDTO<LinkRelationshipDTO>();
		
		logger.log(Level.FINE,"Enter  linkId: " + (linkId == null? "NA" : linkId));
		long start = System.currentTimeMillis();

		// validate session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();		
		String sessionId = restUtil.getSessionId(auth);

		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE,"bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// retrieve data		
		LinkRelationshipDTO obj =  repoUtil.getLinkRelationshipById(linkId, detail, bs);
		// A null result from RepoUtil is wrapped as empty data with status 200; unlike the
		// repository, rule and saved-set getters, this handler raises no ObjNotFoundException.
		wrapper.setData(obj);
		logger.log(Level.FINE,"Exit linkId: " + (linkId == null? "NA" : linkId) + ", elapsed time: "+ (System.currentTimeMillis() - start));

		return new ResponseEntity<WrapperDTO<LinkRelationshipDTO>>(wrapper, HttpStatus.OK);		
	}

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

		// The return value is not used: the handler relies on RepoUtil writing the new
		// linkRelationshipId into newObj, because the self link below reads it from that object.
		// Building the link before this call would use a null ID.
		repoUtil.createLinkRelationship(newObj, bs);
		// The data is set before the links are added, which still works because the wrapper holds
		// the same newObj reference that then receives the self link.
		wrapper.setData(newObj);
		// add URI header for the new link object
		ControllerLinkBuilder controllerLinkBuilder = linkTo(
				methodOn(RepositoryController.class).getLinkRelationshipById(newObj.getLinkRelationshipId(), false));
		Link link = controllerLinkBuilder.withSelfRel();
		newObj.removeLinks();
		newObj.add(link);
		HttpHeaders headers = new HttpHeaders();
		// The Location header carries the same /api/links/{id} URI as the self link, and the
		// entity below returns it with status 201.
		headers.setLocation(controllerLinkBuilder.toUri());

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

		// The existing link is loaded first. A missing one raises a plain Exception with the ID in
		// its message, not ObjNotFoundException, so it is reported differently from the not-found
		// cases of the getters.
		BlinkRelationship bObj = rlf_.getLinkRelationship(linkId, true, bs);
		if (bObj == null) {
			throw new Exception("Link not found for ID " + linkId);
		} else {
			// RepoUtil applies the body onto the loaded relationship and returns the resulting
			// DTO, which is what the response carries rather than the request body.
			LinkRelationshipDTO obj = repoUtil.updateLinkRelationship(bObj, newObj, bs);

			// add uri to the link
			ControllerLinkBuilder controllerLinkBuilder = linkTo(
					methodOn(RepositoryController.class).getLinkRelationshipById(bObj.getLinkRelationshipId(), false));
			// The self link is built from the loaded relationship's ID, which came from the path,
			// so an ID in the body cannot change where the link points.
			Link link = controllerLinkBuilder.withSelfRel();
			obj.removeLinks();
			obj.add(link);
			wrapper.setData(obj);
		}
		
		// Status 200 and no Location header, unlike the create handler.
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

		// Nothing is returned from RepoUtil; any failure of the delete reaches the client as an
		// exception, so a 200 with an empty wrapper means the delete went through.
		repoUtil.deleteLInkRelationship(linkId, bs);
		
		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);	
	}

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
		
		// Shares getRepoAttrList with the filter-attribute handler: here the client's relational
		// flag is passed and the last argument is false, while that handler forces both to true.
		// An absent relational parameter binds as false.
		List<RepoAttributeDTO> objList = repoUtil.getRepoAttrList(bs, repositoryId, relational, false);
		wrapper.setData(objList);
		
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
		
		// Uses the getRepoStateAttrList overload that takes the repository ID; the export-template
		// handler below calls one without it.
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
		// Calls the getRepoStateAttrList overload that takes only the session, so the list does
		// not depend on any repository; the start time taken above is not used by a log in this
		// handler.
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
		// Uses a separate RepoUtil method for import templates rather than the export overload, so
		// the import and export state-attribute lists come from different code.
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
		
		// Both flags are fixed to true here, while the attribute-list handler passes the
		// relational flag from the query and false.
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
		
		// List entries are always copied without detail; clients that need detail fetch a single
		// rule through the rule-by-ID handler, which lets them ask for it.
		boolean includeDetail = false;
		List<Brule> bObjList = rulef_.getRuleListByRepoIdAndType(repositoryId, bs);
		// A null or empty facade result leaves the wrapper data unset instead of returning an
		// empty list.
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
			@ApiImplicitParam(name = "ruleId", value = "Rule ID", required = true, dataType = "long", paramType = "path")})
	public ResponseEntity<WrapperDTO<RuleDTO>> getRuleById(@PathVariable Long ruleId,
			@RequestParam(value = "detail", required = false) boolean detail) throws Exception {

		WrapperDTO<RuleDTO> wrapper = new WrapperDTO<RuleDTO>();
		// validate session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();		
		String sessionId = restUtil.getSessionId(auth);

		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE,"bsession userId: " + bs.getBuser().getUserId().longValue());
		
		Brule bObj = rulef_.getRule(ruleId, bs);
		// The copy is made before the null check, and the check tests the copy, so a missing rule
		// is reported as ObjNotFoundException only when copyObj turns a null rule into a null DTO.
		// An absent detail parameter binds as false.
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

		// Saved sets in the list are summary copies; detail is only available from the
		// saved-set-by-ID handler.
		boolean includeDetail = false;
		List<BsavedSet> bObjList = saf_.getSavedSetList(repositoryId, bs);
		
		// As with the rule list, a null or empty facade result leaves the data unset.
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

    @RequestMapping(path = "/api/repositories/{repositoryId}/itemListPermission",
            method = RequestMethod.GET,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    @ApiOperation(value = "Get repository item listing page permission",
            notes = "Retrieve permission on item listing page for a repository with specified ID.  This can be used to enable/disable menu and buttons on listing page.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "repositoryId",
                    value = "Repository ID", dataType = "long", paramType = "path", required = true)
    })
    public ResponseEntity<WrapperDTO<ItemListPermissionDTO>> getRepositoryItemListPermission(@PathVariable Long repositoryId,
                    @RequestParam(name = "", required = false) Long userPreferenceId
                    ) throws Exception {
        WrapperDTO<ItemListPermissionDTO> wrapper = new WrapperDTO<>();
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId().longValue()).toString());

        // userPreferenceId is optional and reaches RepoUtil as null when not supplied. The
        // returned DTO holds the listing-page permissions for the repository as computed by
        // RepoUtil.
        ItemListPermissionDTO objList = repoUtil.getItemListPermission(repositoryId,userPreferenceId, bs);
        wrapper.setData(objList);
        return new ResponseEntity<WrapperDTO<ItemListPermissionDTO>>(wrapper, HttpStatus.OK);
    }

    @RequestMapping(value = "/api/savedSets/{savedSetId}",
            method = RequestMethod.GET,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    @ApiOperation(value = "Get saved set by ID",
            notes = "Retrieve the saved set with specified ID.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "savedSetId",
                    value = "Saved set ID", dataType = "long", paramType = "path", required = true)
    })
    public ResponseEntity<WrapperDTO<SavedSetDTO>> getSavedSetById(@PathVariable Long savedSetId,
            @RequestParam(name = "detail", required = false) boolean detail) throws Exception {
        WrapperDTO<SavedSetDTO> wrapper = new WrapperDTO<>();
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId().longValue()).toString());

        // The same detail flag controls both what the facade loads and what ObjCopyUtil copies, so
        // asking for detail costs a fuller load as well as a fuller copy.
        BsavedSet bObj = saf_.getSavedSet(savedSetId, detail, bs);
        SavedSetDTO obj = ObjCopyUtil.copyObj(bObj, detail);
        wrapper.setData(obj);

        // As with rules, the not-found test is made on the copied DTO, after the wrapper data is
        // already set.
        if (obj == null) {
            throw new ObjNotFoundException("Saved Set", savedSetId);
        }

        return new ResponseEntity<WrapperDTO<SavedSetDTO>>(wrapper, HttpStatus.OK);
    }

    // declares OK.
    @RequestMapping(value = "/api/savedSets",
            method = RequestMethod.POST,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    @ApiOperation(value = "Create saved set",
            notes = "Create a saved set. This creates a empty saveset only.  No item is included in it.")
    public ResponseEntity<WrapperDTO<SavedSetDTO>> createSavedSet(@ApiParam(name = "savedSet", value = "New saved set value") @RequestBody SavedSetDTO savedSet) throws Exception {

        WrapperDTO<SavedSetDTO> wrapper = new WrapperDTO<>();
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId().longValue()).toString());

        // RepoUtil creates the saved set and is relied on to write the generated savedSetId into
        // the same DTO, because the link below is built from it.
        repoUtil.createSavedSet(savedSet, bs);
        wrapper.setData(savedSet);

        // The link points at getSavedSetById with detail false, which gives /api/savedSets/{id}
        // without a detail query part.
        ControllerLinkBuilder controllerLinkBuilder = linkTo(methodOn(RepositoryController.class).getSavedSetById(savedSet.getSavedSetId(), false));
        Link link = controllerLinkBuilder.withSelfRel();
        savedSet.removeLinks();
        savedSet.add(link);

        HttpHeaders headers = new HttpHeaders();
        headers.setLocation(controllerLinkBuilder.toUri());

        // 201 Created with the Location header and the same DTO, now carrying only its self link,
        // as data.
        return new ResponseEntity<WrapperDTO<SavedSetDTO>>(wrapper, headers, HttpStatus.CREATED);
    }

    @RequestMapping(value = "/api/savedSets/{savedSetId}",
            method = RequestMethod.PUT,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    @ApiOperation(value = "Update saved set by ID",
            notes = "Update a saved set with specified ID. ")
 
    public ResponseEntity<WrapperDTO<SavedSetDTO>> updateSavedSet(@PathVariable Long savedSetId,
                    @ApiParam(name = "savedSetUpdate", value = "New saved set object") @RequestBody SavedSetDTO newObj) throws Exception { 

    WrapperDTO<SavedSetDTO> wrapper = new WrapperDTO<>();
    Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    String sessionId = restUtil.getSessionId(auth);
    Bsession bs = restUtil.validateSession(sessionId, null);
    logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId().longValue()).toString());
	    	
    // The saved set is loaded without detail before the update. A missing one raises a plain
    // Exception rather than ObjNotFoundException.
    BsavedSet bObj = saf_.getSavedSet(savedSetId, false, bs);
    if(bObj==null) {
    		throw new Exception("Saved set not found for ID " + savedSetId);
    }
	
    // ItemUtil, not RepoUtil, merges the body into the loaded saved set and returns the updated
    // DTO, which is what the response carries.
    SavedSetDTO obj = itemUtil.updateSavedSet(bObj, newObj, bs);
    
    // The self link is built from the loaded saved set's ID, which matches the path ID used for
    // the lookup, so an ID in the body cannot redirect it.
    ControllerLinkBuilder controllerLinkBuilder = linkTo(methodOn(RepositoryController.class).getSavedSetById(bObj.getSavedSetId(), false));
    Link link = controllerLinkBuilder.withSelfRel();
    obj.removeLinks();
    obj.add(link);
    wrapper.setData(obj);
    return new ResponseEntity<WrapperDTO<SavedSetDTO>>(wrapper, HttpStatus.OK);
    }

    @RequestMapping(value = "/api/savedSets/{savedSetId}/promote",
            method = RequestMethod.POST,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    @ApiOperation(value = "Promote saved set from staging to production repository",
            notes = "This can only be called from staging repository. Only the saved set is promoted, not the items in the saved set." +
                    "<br>Only the part of the saved set that's related to the specified repository will be promoted. "
                    + "The parts of the saved set that is unrelated to the specified repository will not be promoted.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "repositoryId", value = "Repository ID", dataType = "long", paramType = "query", required = true)
    })
    public ResponseEntity<WrapperDTO<SavedSetDTO>> promoteSavedSet(@PathVariable Long savedSetId,
                                                                   @RequestParam(name = "repositoryId", required = true) Long repositoryId) throws Exception {
        WrapperDTO<SavedSetDTO> wrapper = new WrapperDTO<>();
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId().longValue()).toString());

        // repositoryId is a required query parameter, so a request without it is rejected by
        // Spring before this method runs. The promoted saved set comes back from RepoUtil without
        // any self link added.
        SavedSetDTO obj = repoUtil.promoteSavedSet(savedSetId, repositoryId, bs);
        wrapper.setData(obj);
        return new ResponseEntity<WrapperDTO<SavedSetDTO>>(wrapper, HttpStatus.OK);
    }

    @RequestMapping(value = "/api/savedSets/{savedSetId}/linkItem",
            method = RequestMethod.POST,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    @ApiOperation(value = "Link/unlink items to saved set",
            notes = "Link or unlink items to a saved set with specified ID.  If items are linked to the saved set by using item id only, "
            		+ "and no item from that repository has being linked to the saved set before.  That repository ID has to be added by to the saved set by call update on that saved set.")
    public ResponseEntity<WrapperDTO<SavedSetDTO>> linkItemToSavedSet(@PathVariable Long savedSetId,
                    @ApiParam(name = "savedSetUpdate", value = "Update saved set object") @RequestBody SavedSetUpdateDTO savedSetUpdateDTO) throws Exception {
        WrapperDTO<SavedSetDTO> wrapper = new WrapperDTO<>();
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId().longValue()).toString());

        if (savedSetUpdateDTO == null)
            return null;

        // The saved set is loaded without detail first, and a missing one stops the request with a
        // plain Exception before any item is touched.
        BsavedSet bObj = saf_.getSavedSet(savedSetId, false, bs);
        if(bObj==null) {
        		throw new Exception("Saved set not found for ID " + savedSetId);
        }
    	
        // Linking or unlinking items is done by ItemUtil with the loaded saved set and the update
        // DTO; the DTO it returns then gets a fresh self link, as in the update handler.
        SavedSetDTO obj = itemUtil.linkItemToSavedSet(bObj, savedSetUpdateDTO, bs);
        
        ControllerLinkBuilder controllerLinkBuilder = linkTo(methodOn(RepositoryController.class).getSavedSetById(bObj.getSavedSetId(), false));
        Link link = controllerLinkBuilder.withSelfRel();
        obj.removeLinks();
        obj.add(link);
        wrapper.setData(obj);
        return new ResponseEntity<WrapperDTO<SavedSetDTO>>(wrapper, HttpStatus.OK);
    }

    @RequestMapping(value = "/api/savedSets/{savedSetId}",
            method = RequestMethod.DELETE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    @ApiOperation(value = "Delete saved set",
            notes = "Delete saved set with specified ID.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "savedSetId",
                    value = "Saved set ID", dataType = "long", paramType = "path", required = true)
    })
    public ResponseEntity<WrapperDTO<Void>> deleteSavedSet(@PathVariable Long savedSetId) throws Exception {

        WrapperDTO<Void> wrapper = new WrapperDTO<>();
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId().longValue()).toString());

        // RepoUtil does the delete; the wrapper stays empty and errors propagate as exceptions.
        repoUtil.deleteSavedSet(savedSetId, bs);
        return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);
    }

    @RequestMapping(value = "/api/repositories/{repositoryId}/mainTableHeaders",
            method = RequestMethod.GET,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    @ApiOperation(value = "Get main table heards list (no user preference) for repository",
            notes = "Retrieve main table heards (no user preference) for a repository with specified ID.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "repositoryId",
                    value = "Repository ID", dataType = "long", paramType = "path", required = true)
    })
    public ResponseEntity<WrapperDTO<List<MainTableHeaderDTO>>> getMainTableHeaderByRepoId(@PathVariable Long repositoryId
                    ) throws Exception {
        WrapperDTO<List<MainTableHeaderDTO>> wrapper = new WrapperDTO<>();
        logger.log(Level.FINE, new StringBuilder("Enter  repositoryId: ").append(repositoryId==null?"NA":repositoryId).toString());
        long start = System.currentTimeMillis();

        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId().longValue()).toString());

        // Same RepoUtil method as the user-preference header handler, called here with a null
        // preference ID and a null codeset detail so that only the repository ID drives the
        // headers; that handler passes the preference ID and a null repository ID instead.
        List<MainTableHeaderDTO> objList = repoUtil.getTableHeaderList(null, repositoryId, bs, null);
        logger.log(Level.FINE, new StringBuilder("Exit repositoryId: ").append(repositoryId==null?"NA":repositoryId).append(", elapsed time: ").append(System.currentTimeMillis()-start).toString());
        wrapper.setData(objList);
        return new ResponseEntity<WrapperDTO<List<MainTableHeaderDTO>>>(wrapper, HttpStatus.OK);
    }

    @RequestMapping(value = "/api/repositories/{repositoryId}/hierarchies",
            method = RequestMethod.GET,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    @ApiOperation(value = "Get repository hierarchy list",
            notes = "Retrieve hierarchy list for a repository with specified ID (for hierarchy tab in the listing page)."
            + " For 'Restricted Hierarchy' and 'Taxonomy' type, there is a value in the 'AttributeId' field.  For 'Hierarchy' type, the 'AttributeId' filed is null, indicating the value is stored in 'Hierarchy' repository. "
            + "<br><br>The type field returned represents if the  return object is <br>0:Restricted Hierarchy <br>1:Hierarchy <br>2:Taxonomy")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "repositoryId",
                    value = "Repository ID", dataType = "long", paramType = "path", required = true)
    })
    public ResponseEntity<WrapperDTO<List<HierarchyValueDTO>>> getRepositoryHierarchyList(@PathVariable Long repositoryId
    ) throws Exception {
        WrapperDTO<List<HierarchyValueDTO>> wrapper = new WrapperDTO<>();
        logger.log(Level.FINE, new StringBuilder("Enter  repositoryId: ").append(repositoryId==null?"NA":repositoryId).toString());
        long start = System.currentTimeMillis();

        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId().longValue()).toString());

        // The hierarchy list is built entirely by RepoUtil for the repository and returned
        // unchanged.
        List<HierarchyValueDTO> objList = repoUtil.getHierarchListByRepoId(repositoryId, bs);
        wrapper.setData(objList);
        logger.log(Level.FINE, new StringBuilder("Exit repositoryId: ").append(repositoryId==null?"NA":repositoryId).append(", elapsed time: ").append(System.currentTimeMillis()-start).toString());
        return new ResponseEntity<WrapperDTO<List<HierarchyValueDTO>>>(wrapper, HttpStatus.OK);
    }

    @RequestMapping(value = "/api/repositories/{repositoryId}/importConfigs",
            method = RequestMethod.GET,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    @ApiOperation(value = "Get repository import config list",
            notes = "Retrieve import config list for a repository with specified ID." +
                    "<p/><p/><b>includeExchangeTemplate</b>: default is false." +
                    "<p/><p/>In the return:" +
                    "<p/><b>typeCode</b>: 0 - import template.  200 - exchange template.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "repositoryId",
                    value = "Repository ID", dataType = "long", paramType = "path", required = true),
            @ApiImplicitParam(name = "includeExchangeTemplate",
                    value = "Include Exchange Template", dataType = "boolean", paramType = "query", required = false, defaultValue="false"),
            @ApiImplicitParam(name = "detail",
                    value = "Include datails", dataType = "boolean", paramType = "query", required = false, defaultValue="false")
    })
    public ResponseEntity<WrapperDTO<List<ImportTemplateDTO>>> getRepositoryImportConfigList(@PathVariable Long repositoryId,
                   @RequestParam(name="includeExchangeTemplate", required = false) boolean includeExchangeTemplate,
                   @RequestParam(name="detail", required = false) boolean detail
            
    ) throws Exception {
        WrapperDTO<List<ImportTemplateDTO>> wrapper = new WrapperDTO<>();
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId().longValue()).toString());

        // includeExchangeTemplate binds as false when absent and is passed on, so exchange
        // templates are left to RepoUtil to include or omit based on that flag.
        List<ImportTemplateDTO> objList = repoUtil.getImportTemplateList(repositoryId, includeExchangeTemplate, bs);
        wrapper.setData(objList);
        return new ResponseEntity<WrapperDTO<List<ImportTemplateDTO>>>(wrapper, HttpStatus.OK);
    }

    @RequestMapping(value = "/api/repositories/{repositoryId}/pubContexts",
            method = RequestMethod.GET,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    // TODO can this call be re-design, it's used for export template  GET: /repositories/{repositoryId}/exportTemplate
    @ApiOperation(value = "Get pub context for a repository -- change this call to GET: /repositories/{repositoryId}/exportTemplate",
            notes = "Retrieve list of pub cont"
            + "<br>&nbsp &nbsp &nbsp &nbsp  typeCode: 101 - validation")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "repositoryId",
                    value = "Repository ID", dataType = "long", paramType = "path", required = true),
            @ApiImplicitParam(name = "sortBy",
                    value = "Field to sort", dataType = "string", paramType = "query", required = false, defaultValue=""),
            @ApiImplicitParam(name = "typeCode",
                    value = "type code", dataType = "long", paramType = "query", required = false, defaultValue=""),
            @ApiImplicitParam(name = "detail",
                    value = "Include datails", dataType = "boolean", paramType = "query", required = false, defaultValue = "false")
    })
    public ResponseEntity<WrapperDTO<List<ExportTemplateDTO>>> getRepositoryExportTemplateList(@PathVariable Long repositoryId,
                                                                                                 @RequestParam(name="sortBy", required = false) String sortBy,
                                                                                                 @RequestParam(name="typeCode", required = false) Long typeCode,
                                                                                                 @RequestParam(name="detail", required = false) boolean detail
    ) throws Exception {
        WrapperDTO<List<ExportTemplateDTO>> wrapper = new WrapperDTO<>();
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId().longValue()).toString());

        // Same getPubContextList call as the exportTemplates handler. sortBy and typeCode reach
        // RepoUtil as null when absent, and detail binds as false.
        List<ExportTemplateDTO> objList = repoUtil.getPubContextList(repositoryId, sortBy, typeCode, detail, bs);
        wrapper.setData(objList);
        return new ResponseEntity<WrapperDTO<List<ExportTemplateDTO>>>(wrapper, HttpStatus.OK);
    }

    @RequestMapping(value = "/api/repositories/{repositoryId}/exportTemplates", method = { org.springframework.web.bind.annotation.RequestMethod.GET }, produces = {
            "application/json" })
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Get export templates for a repository", notes = "<b>typeCode</b>: null to return all types of templates.  If specified, only the following type codes are supported.<ul><li>101 - Validation</li><li>23 - Exchange</li></ul>")
    @ApiImplicitParams({ @io.swagger.annotations.ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "path"),@io.swagger.annotations.ApiImplicitParam(name = "sortBy", value = "Field to sort", required = false, dataType = "string", paramType = "query", defaultValue=""),
            @io.swagger.annotations.ApiImplicitParam(name = "typeCode", value = "type code", required = false, dataType = "long", paramType = "query", defaultValue=""),
            @io.swagger.annotations.ApiImplicitParam(name = "detail", value = "Include datails", required = false, dataType = "boolean", paramType = "query", defaultValue = "false")})
    public ResponseEntity<WrapperDTO<List<ExportTemplateDTO>>> getExportTemplateList(@PathVariable Long repositoryId,
            @RequestParam(value = "sortBy", required = false) String sortBy,
            @RequestParam(value = "typeCode", required = false) Long typeCode,
            @RequestParam(value = "detail", required = false) boolean detail) throws Exception {
        WrapperDTO wrapper = new WrapperDTO();
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = this.restUtil.getSessionId(auth);
        Bsession bs = this.restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder().append("bsession userId: ").append(bs.getBuser().getUserId().longValue()).toString());

        // Identical delegation to the pubContexts handler, so both URLs return the same list for
        // the same parameters.
        List<ExportTemplateDTO> objList = this.repoUtil.getPubContextList(repositoryId, sortBy, typeCode, detail, bs);
        wrapper.setData(objList);

        return new ResponseEntity(wrapper, HttpStatus.OK);
    }

    @RequestMapping(value = "/api/repositories/{repositoryId}/searchConfigs", method = { org.springframework.web.bind.annotation.RequestMethod.GET }, produces = {
            "application/json" })
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Get search configs for a repository", notes = "Retrieve list of search configs.")

    @ApiImplicitParams({ @io.swagger.annotations.ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "path"),@io.swagger.annotations.ApiImplicitParam(name = "name", value = "Repositorie name. Use '%' or '*' at the end to search for more", required = false, dataType = "string", paramType = "query", defaultValue=""),
            @io.swagger.annotations.ApiImplicitParam(name = "detail", value = "Include datails", required = false, dataType = "boolean", paramType = "query", defaultValue = "false") })
    public ResponseEntity<WrapperDTO<List<SearchConfigDTO>>> getSearchConfigList(@PathVariable Long repositoryId,
            @RequestParam(value = "name", required = false) String name,
            @RequestParam(value = "detail", required = false) boolean detail) throws Exception {
        WrapperDTO wrapper = new WrapperDTO();
        logger.log(Level.FINE, new StringBuilder().append("Enter  repositoryId: ").append(repositoryId == null ? "NA" : repositoryId.longValue()).toString());
        long start = System.currentTimeMillis();

        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = this.restUtil.getSessionId(auth);
        Bsession bs = this.restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder().append("bsession userId: ").append(bs.getBuser().getUserId().longValue()).toString());
        List<BtextSearchConfig> bObjList = null;
        // With a non-empty name only the single config of that name in this repository is fetched,
        // giving a list of zero or one; otherwise the facade returns the full list for the
        // repository.
        if ((name != null) && (name.length() != 0)) {
            bObjList = new ArrayList();
            BtextSearchConfig bObj = this.rf_.getTextSearchConfigByName(name, null, repositoryId, detail, bs);
            if (bObj != null)
                bObjList.add(bObj);
        } else {
            bObjList = this.rf_.getTextSearchConfigList(repositoryId, detail, bs);
        }

        // Data is set only when the facade returned at least one config. The visibility filter
        // below can still drop every entry, in which case an empty list is returned rather than
        // missing data.
        if ((bObjList != null) && (bObjList.size() != 0)) {
            List<SearchConfigDTO> objList = new ArrayList();

            Long userId = bs.getBuser().getUserId();
            // The same value 1 is compared against the user ID, against each group ID and against
            // each config's shared indicator below.
            Long sysUserId = Long.valueOf(1L);

            boolean isAdminGroup = false;
            // A user with no group memberships skips the loop and is treated as outside the admin
            // group.
            if ((bs.getBuser().getBgroupUsers() != null) && (!bs.getBuser().getBgroupUsers().isEmpty())) {
                Set bgUsers = bs.getBuser().getBgroupUsers();
            	for(Object gu : bgUsers){
                	BgroupUser bgroupUser = (BgroupUser)gu;
                    // The loop keeps running after a match, which does not change the result;
                    // getBgroup().getGroupId() is dereferenced without a null check on either
                    // part.
                    if (bgroupUser.getBgroup().getGroupId().equals(sysUserId))
                        isAdminGroup = true;
                }
            }

            // The system user and admin group members see every config; others only their own or shared ones
            if ((userId.equals(sysUserId)) || (isAdminGroup)) {
                // Unfiltered branch: every config from the facade is copied with the requested
                // detail.
                for(BtextSearchConfig bObj : bObjList){
                    SearchConfigDTO obj = ObjCopyUtil.copyObj(bObj, detail);
                    objList.add(obj);
                }
            } else {
                // Worked example for user 7 outside group 1: a config with createdBy 7 is kept;
                // createdBy 9 with sharedInd 1 is kept; createdBy 9 with sharedInd 0 is dropped; a
                // config whose createdBy or sharedInd is null is dropped before the ID checks,
                // even when createdBy is 7.
                for(BtextSearchConfig bObj : bObjList){
                    if ((bObj.getCreatedBy() != null) && (bObj.getSharedInd() != null) && ((bObj.getCreatedBy().equals(userId)) || (bObj.getSharedInd().equals(sysUserId)))) {
                        SearchConfigDTO obj = ObjCopyUtil.copyObj(bObj, detail);
                        objList.add(obj);
                    }
                }
            }
            wrapper.setData(objList);
        }

        logger.log(Level.FINE, new StringBuilder().append("Exit repositoryId: ").append(repositoryId == null ? "NA" : repositoryId.longValue()).append(", elapsed time: ")
                .append(System.currentTimeMillis() - start).toString());
        return new ResponseEntity(wrapper, HttpStatus.OK);
    }

    @RequestMapping(value = "/api/searchConfigs/{searchConfigId}", method = { org.springframework.web.bind.annotation.RequestMethod.GET }, produces = {
            "application/json" })
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Get search config by ID", notes = "Retrieve the search config with specified ID.")
    @ApiImplicitParams({@io.swagger.annotations.ApiImplicitParam(name = "searchConfigId", value = "Search config ID", required = true, dataType = "long", paramType = "path")})
    public ResponseEntity<WrapperDTO<SearchConfigDTO>> getSearchConfigById(@PathVariable Long searchConfigId) throws Exception {
        WrapperDTO wrapper = new WrapperDTO();
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = this.restUtil.getSessionId(auth);
        Bsession bs = this.restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder().append("bsession userId: ").append(bs.getBuser().getUserId().longValue()).toString());

        // The visibility check runs only when the config exists, and a hidden config gets the same
        // ObjNotFoundException as a missing one, so callers cannot tell the two cases apart.
        BtextSearchConfig bObj = this.rf_.getTextSearchConfigById(searchConfigId, bs);
        if ((bObj != null) && (!isSearchConfigVisible(bObj, bs))) {
            throw new ObjNotFoundException("Search config", searchConfigId);
        }
        // Single configs are always copied with detail, unlike the list handler where the client
        // chooses.
        SearchConfigDTO obj = ObjCopyUtil.copyObj(bObj, true);
        wrapper.setData(obj);
        if (obj == null) {
            throw new ObjNotFoundException("Search config", searchConfigId);
        }
        return new ResponseEntity(wrapper, HttpStatus.OK);
    }

    @RequestMapping(value = "/api/searchConfigs/types", method = { org.springframework.web.bind.annotation.RequestMethod.GET }, produces = {
            "application/json" })
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Get search config types", notes = "Retrieve the search config types.")

    @ApiImplicitParams({ @io.swagger.annotations.ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = false, dataType = "long", paramType = "query"),@io.swagger.annotations.ApiImplicitParam(name = "linkId", value = "Link ID", required = false, dataType = "long", paramType = "query", defaultValue=""),})
    public ResponseEntity<WrapperDTO<TreeMap>> getSearchConfigTypes(@RequestParam(value = "repositoryId", required = false) Long repositoryId,
                                                                                                      @RequestParam(value = "linkId", required = false) Long linkId) throws Exception {
        WrapperDTO wrapper = new WrapperDTO();
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = this.restUtil.getSessionId(auth);
        Bsession bs = this.restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder().append("bsession userId: ").append(bs.getBuser().getUserId().longValue()).toString());

        // Both IDs are optional and reach RepoUtil as null when absent; a null map from RepoUtil
        // leaves the wrapper data unset.
        TreeMap bObj = this.repoUtil.getSearchTypeList(repositoryId, linkId, bs);
        if (bObj != null) {
            wrapper.setData(bObj);
        }

        return new ResponseEntity(wrapper, HttpStatus.OK); 
    }

    // The system user and admin group members see every config; others only their own or shared ones
    private boolean isSearchConfigVisible(BtextSearchConfig bObj, Bsession bs) {
        // Holds the same rules as the inline filter in getSearchConfigList, so a change to who may
        // see a config has to be made in both places to keep the list and the single lookup
        // consistent.
        Long userId = bs.getBuser().getUserId();
        Long sysUserId = Long.valueOf(1L);
        if (userId.equals(sysUserId))
            return true;
        // Unlike the list handler there is no separate empty check; an empty group set just means
        // the loop does not run.
        if (bs.getBuser().getBgroupUsers() != null) {
            for (Object gu : bs.getBuser().getBgroupUsers()) {
                if (((BgroupUser) gu).getBgroup().getGroupId().equals(sysUserId))
                    return true;
            }
        }
        // Reached only for users who are neither user 1 nor in group 1; both fields must be
        // non-null, and then either the user created the config or its shared indicator equals 1.
        return (bObj.getCreatedBy() != null) && (bObj.getSharedInd() != null) && ((bObj.getCreatedBy().equals(userId)) || (bObj.getSharedInd().equals(sysUserId)));
    }

    @RequestMapping(value = "/api/searchConfigs/repositories", method = { org.springframework.web.bind.annotation.RequestMethod.GET }, produces = {
            "application/json" })
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Get search config repositories", notes = "Retrieve search config repositories for search condition editor. 'id1' is repository ID.  'id2' is link relationship ID.")
    public ResponseEntity<WrapperDTO<ArrayList<LabelValueDTO>>> getSearchConfigRepositories(@RequestParam(value = "name", required = true) Long repositoryId) throws Exception {
        WrapperDTO wrapper = new WrapperDTO();
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = this.restUtil.getSessionId(auth);
        Bsession bs = this.restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder().append("bsession userId: ").append(bs.getBuser().getUserId().longValue()).toString());

        // The repository ID arrives in the query parameter called name, as in ?name=42; a
        // non-numeric value fails type conversion before this method runs. A null list from
        // RepoUtil leaves the data unset.
        ArrayList<LabelValueDTO> bObj = this.repoUtil.getSearchConfigRepositorList(repositoryId, bs);
        if (bObj != null) {
            wrapper.setData(bObj);
        }

        return new ResponseEntity(wrapper, HttpStatus.OK);
    }

    @RequestMapping(value = "/api/searchConfigs", method = { org.springframework.web.bind.annotation.RequestMethod.POST }, produces = { "application/json" })
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Create search config for a specified repository", notes = "<ul><li><b>advancedInd</b>:         if user-supplied SQL is supplied in \"advancedSql\", set this to 1"
            + "<li><b>advancedSql</b>:         custom SQL for WHERE clause<br>" + "<li><b>andInd</b>:            used to join multiple search conditions, true = AND, false = OR</br>"
            + "<li><b>textSearchConfigId</b>:  Search Config ID" + "</li><li><b>searchConfigAttrs</b>:   list of Search Config Attrs; one for each attribute to search on: "
            + "<p>&nbsp &nbsp &nbsp &nbsp &bull; <b>defaultValue</b>:    value to search for<br>"
            + "&nbsp &nbsp &nbsp &nbsp &bull; <b>defaultValue2</b>:   2nd value to search on - for use with BETWEEN operator<br></li>"
            + "&nbsp &nbsp &nbsp &nbsp &bull; <b>attributeId</b>:    ID of the repository attribute (formatAttr) to search.  Use these values for \"State Fields\":<br>"
            + "&nbsp &nbsp &nbsp &nbsp &bull; <b>searchTypeCode</b>:  search operator; use these values to obtain valid operators for a specific attribute<br>"
            + "&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp "
            + "<table align=\"center\" border=\"2\">"
            + "<tr><th><b>Search Type Code</b></th><th><b>Operator</b></th><th><b>Description</b></th></tr>"
            + "<tr><td>10</td><td>=</td><td>Equal to (snapshot relational query)</td></tr>"
            + "<tr><td>11</td><td>&lt;&gt;</td><td>Not equal to (snapshot relational query)</td></tr>"
            + "<tr><td>12</td><td>&gt;</td><td>Greater than (snapshot relational query)</td></tr>"
            + "<tr><td>13</td><td>&gt;</td><td>Greater than or equal to (snapshot relational query)</td></tr>"
            + "<tr><td>14</td><td>&lt;</td><td>Less than (snapshot relational query)</td></tr>"
            + "<tr><td>15</td><td>&lt;</td><td>Less than or equal to (snapshot relational query)</td></tr>"
            + "<tr><td>16</td><td>like</td><td>Like (snapshot relational query)</td></tr>"
            + "<tr><td>17</td><td>Not like</td><td>not like (snapshot relational query)</td></tr>"
            + "<tr><td>18</td><td>is null</td><td>Is null (snapshot relational query)</td></tr>"
            + "<tr><td>19</td><td>is not null</td><td>Is not null (snapshot relational query)</td></tr>"
            + "<tr><td>20</td><td>in</td><td>In (snapshot relational query). Do not put '(' and ')' around search value.</td></tr>"
            + "<tr><td>21</td><td>not in</td><td>Not in (snapshot relational query).  Do not put '(' and ')' around search value.</td></tr>"
            + "<tr><td>22</td><td>between</td><td>Between (snapshot relational query)</td></tr>"
            + "<tr><td>23</td><td>is true</td><td>Is true (snapshot relational query for booleans)</td></tr>"
            + "<tr><td>24</td><td>is false</td><td>Is false (snapshot relational query for booleans)</td></tr>"
            + "<tr><td>25</td><td>begins with</td><td>Begins with (snapshot relational query)</td></tr>"
            + "<tr><td>26</td><td>ends with</td><td>Ends with (snapshot relational query)</td></tr>"
            + "<tr><td>0</td><td>contains</td><td>Text search contains</td></tr>"
            + "<tr><td>1</td><td>match</td><td>Text search exact match</td></tr>"
            + "<tr><td>-700</td><td>linked</td><td>In 'link search' only, Has linked items (Optioanl: <b>defaultValue</b> contains the number of records linked. <b>defaultValue2</b> contains the operator on <b>defaultValue</b>.  E.g. '<=' or '>=', default is '=') </td></tr>"
            + "<tr><td>-701</td><td>not linked</td><td>In 'link search' only, Has no linked items (Optioanl: <b>defaultValue</b> contains the number of records not linked. <b>defaultValue2</b> contains the operator on <b>defaultValue</b>.  E.g. '<=' or '>=', default is '=') </td></tr>"
            + "<tr><td>-800</td><td>login user</td><td>In 'Owner search' only, The codeset detail owner is the login user. The owner on the codeset detail has to be a user for this to match.</td></tr>"
            + "<tr><td>-801</td><td>login group</td><td>In 'Owner search' only, The codeset detail owner is the group in which login user belongs to. The owner on the codeset detail has to be a group for this to match.</td></tr>"
            + "<tr><td>-802</td><td>user</td><td>In 'Owner search' only, The codeset detail owner is the user in <b>defaultValue</b>. The owner on the codeset detail has to be a user for this to match. <b>defaultValue</b> is the <b>login</b> of the user.</td></tr>"
            + "<tr><td>-810</td><td>User</td><td>In 'CodeSet search'. If user pass the invalid Codeset value for search.</td></tr>"
            + "<tr><td>-901</td><td>Filter</td><td>One for each attribute. <b>defaultValue</b> is a json array: [\"Red\",\"Blue\"]</td></tr>"
            + "<tr><td>-902</td><td>Hierarch Node</td><td><b>defaultValue</b> is a json object: {\"id\":10684,\"val\":\"Lighting.ceiling\",\"type\":20,\"ind\":0}. </br>"
            + " &nbsp &nbsp &nbsp &nbsp id - codeset Id. </br>"
            + " &nbsp &nbsp &nbsp &nbsp val - code value. </br>"
            + " &nbsp &nbsp &nbsp &nbsp type - 10(default): node only, 20 - include parents, 25 - include children.</br>"
            + " &nbsp &nbsp &nbsp &nbsp ind - 0(default) : classification node within repository, aka Restricted Hierarchy.<br>"
            + "&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp 1 : classification node in linked \"Catalog\" repository<br>"
            + "</td></tr>" + "</table><p/><p/>" + "&nbsp &nbsp &nbsp &nbsp <table border=\"2\">"
            + "<tr><th><b>State Field</b></th><th><b>AttributeId Value &nbsp &nbsp &nbsp &nbsp</b></th><th><b>Search Type Code</b></th></tr>"
            + "<tr><td>search on ANY ATTRIBUTE</td><td>-1</td><td></td></tr>"
            + "<tr><td>HAS_ERROR_IND</td><td>-100</td><td>0 (no error), 1 (warning), 2 (unknown error), 3 (server error), 101 (any error), 102 (warning and server error)</td></tr>"
            + "<tr><td>IS_DUPLICATE</td><td>-101</td><td>23 (true), 24 (false)</td></tr>" + "<tr><td>MESSAGE_ID</td><td>-102</td><td></td></tr>"
            + "<tr><td>TRANSACTION_ID</td><td>-103</td><td></td></tr>" + "<tr><td>CREATION_DATETIME</td><td>-104</td><td></td></tr>"
            + "<tr><td>LAST_UPDATE_DATETIME</td><td>-105</td><td></td></tr>" + "<tr><td>ITEM_ID</td><td>-106</td><td></td></tr>"
            + "<tr><td>CREATED_BY</td><td>-107</td><td></td></tr>" + "<tr><td>LAST_UPDATE_BY</td><td>-108</td><td></td></tr>"
            + "<tr><td>EXTERNAL_SESSION_INFO</td><td>-109</td><td></td></tr>" + "<tr><td>RECORD_STATE</td><td>-111</td><td>50 (not in prod), 51 (in sync), 52 (changed), 53 (new)</td></tr>"
            + "<tr><td>PRODUCTION_STATE</td><td>-112</td><td></td></tr>" + "<tr><td>WORKFLOW_STATE</td><td>-113</td><td></td></tr>"
            + "<tr><td>ATTR_LAST_UPDATE_DATETIME</td><td>-115</td><td></td></tr>"
            + "<tr><td>ATTR_LAST_UPDATE_BY</td><td>-116</td><td></td></tr>"
            + "<tr><td>OVERALL_ERROR_IND</td><td>-117</td><td>0 (no error), 1 (warning), 2 (unknown error), 3 (server error), 101 (any error), 102 (warning and server error)</td></tr>"
            + "<tr><td>VALIDATION_LEVEL_IND</td><td>-118</td><td></td></tr>" + "<tr><td>GLOBAL_IND</td><td>-119</td><td>23 (true), 24 (false)</td></tr>"
            + "<tr><td>MODIFY_ACTION</td><td>-120</td><td></td></tr>" + "<tr><td>STATE_UPDATE_MSG</td><td>-121</td><td></td></tr>"
            + "<tr><td>STATE_UPDATE_TIME</td><td>-122</td><td></td></tr>" + "<tr><td>WORKFLOW_TASK</td><td>-123</td><td></td></tr>" + "</table><p/>"
            + "</ul>")
    public ResponseEntity<WrapperDTO<SearchConfigDTO>> createSearchConfig(@RequestParam(value = "repositoryId", required = true) Long repositoryId, @ApiParam(name="newSearchConfige", value="New search config") @RequestBody SearchConfigDTO searchConfige) throws Exception {
        WrapperDTO wrapper = new WrapperDTO();
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = this.restUtil.getSessionId(auth);
        Bsession bs = this.restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder().append("bsession userId: ").append(bs.getBuser().getUserId().longValue()).toString());

        // RepoUtil creates the config for the given repository and is relied on to set
        // textSearchConfigId on the same DTO, which the link below reads.
        this.repoUtil.createSearchConfig(repositoryId, searchConfige, bs);
        wrapper.setData(searchConfige);

        // The self link targets getSearchConfigById, so a later GET of this URI goes through that
        // handler's visibility check.
        ControllerLinkBuilder controllerLinkBuilder = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(RepositoryController.class).getSearchConfigById(searchConfige.getTextSearchConfigId()));
        Link link = controllerLinkBuilder.withSelfRel();
        searchConfige.removeLinks();
        searchConfige.add(link);

        HttpHeaders headers = new HttpHeaders();
        headers.setLocation(controllerLinkBuilder.toUri());

        // 201 Created with the Location header and the submitted DTO, carrying its new ID and self
        // link, as data.
        return new ResponseEntity(wrapper, headers, HttpStatus.CREATED);
    }

	// record.
	@RequestMapping(value = "/api/searchConfigs", method = RequestMethod.PATCH, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Deprecated - Update search config for a specified repository", notes = "Use PATCH: /searchConfig/{searchConfigId} instead.")
	public ResponseEntity<WrapperDTO<SearchConfigDTO>> updateSearchConfigByRepoId( 
    	    @RequestParam(value = "repositoryId", required = true) Long repositoryId, 
    	    @ApiParam(name= "newSearchConfige" , value = "New search config") @RequestBody SearchConfigDTO newObj) throws Exception {
		WrapperDTO<SearchConfigDTO>  wrapper  = new WrapperDTO<>();
		Authentication auth      = SecurityContextHolder.getContext().getAuthentication() ;
        String         sessionId = restUtil.getSessionId(auth) ;
        Bsession           bs  = restUtil.validateSession(sessionId, null) ;
        
		logger.log(Level.FINE, "bsession userId: " +  bs.getBuser().getUserId());

		// The repository is checked first with a lite lookup; a missing repository stops the
		// request with a plain Exception before the config is looked at.
		BmasterRepository repo = rf_.getMasterRepositoryLite(repositoryId, bs);
		if (repo == null)
			throw new Exception( "Repository not found for ID " + repositoryId);

		// The config to change is identified by textSearchConfigId in the body, loaded with
		// detail; the repositoryId query parameter only selects the repository.
		BtextSearchConfig oldObj = rf_.getTextSearchConfigById(newObj.getTextSearchConfigId(), true, bs );		

		if (oldObj == null)
			throw new Exception( "Advanced search not found for id " + newObj.getTextSearchConfigId());	
		
		// A fresh entity is built and filled from the body by DtoCopyUtil, with the stored config
		// passed alongside it and the true flag passed through as given.
		BtextSearchConfig bObj   = new BtextSearchConfig();
			
		DtoCopyUtil.copyObj(newObj, bObj, oldObj, true, bs);

		bObj.setBmasterRepository( repo ); 
		// The entity is attached to the looked-up repository and given a newly generated UUID on
		// every call, and only then stored.
		bObj.setUuid(DataAccessHelper.generateUUID());
		bObj = rf_.storeTextSearchConfig(bObj, bs );
		// The ID assigned by storeTextSearchConfig is copied back into the DTO, so the response
		// data and the Location header point at whatever record was stored.
		newObj.setTextSearchConfigId( bObj.getTextSearchConfigId() );  

		ControllerLinkBuilder controllerLinkBuilder = 
                 linkTo(methodOn(RepositoryController.class).getSearchConfigById(newObj.getTextSearchConfigId()));
		
		Link              link        = controllerLinkBuilder.withSelfRel() ;

		newObj.removeLinks();
    	newObj.add(link);
      
    	HttpHeaders headers = new HttpHeaders();
		headers.setLocation(controllerLinkBuilder.toUri());
		
		wrapper.setData( newObj );	
		
		// Returned with 201 Created and a Location header.
		return new ResponseEntity<WrapperDTO<SearchConfigDTO>>(wrapper, headers, HttpStatus.CREATED);
	}

	@RequestMapping(value = "/api/searchConfigs/{searchConfigId}", method = RequestMethod.PATCH, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Deprecated - Update search config for a specified repository", notes = "Use PATCH: /searchConfig/{searchConfigId} instead.")
	public ResponseEntity<WrapperDTO<SearchConfigDTO>> updateSearchConfig( 
    	    @PathVariable Long searchConfigId, 
    	    @ApiParam(name= "newSearchConfige" , value = "New search config") @RequestBody SearchConfigDTO newObj) throws Exception {
		
		WrapperDTO<SearchConfigDTO>  wrapper  = new WrapperDTO<>();
		Authentication auth      = SecurityContextHolder.getContext().getAuthentication() ;
        String         sessionId = restUtil.getSessionId(auth) ;
        Bsession           bs  = restUtil.validateSession(sessionId, null) ;
        
		logger.log(Level.FINE, "bsession userId: " +  bs.getBuser().getUserId());
		// The path ID and the body go to RepoUtil; the self link below is then built from
		// textSearchConfigId in the body, not from the path variable.
		repoUtil.updateSearchConfig(newObj, searchConfigId, bs);
		ControllerLinkBuilder controllerLinkBuilder = 
                 linkTo(methodOn(RepositoryController.class).getSearchConfigById(newObj.getTextSearchConfigId()));
		
		Link              link        = controllerLinkBuilder.withSelfRel() ;

		newObj.removeLinks();
    	newObj.add(link);
      
    	HttpHeaders headers = new HttpHeaders();
		headers.setLocation(controllerLinkBuilder.toUri());
		
		wrapper.setData( newObj );	

		// Returns 201 Created with a Location header, in the same shape as the create handler.
		return new ResponseEntity<WrapperDTO<SearchConfigDTO>>(wrapper, headers, HttpStatus.CREATED);
	}

	@RequestMapping(value = "/api/searchConfigs/{searchConfigId}", method = RequestMethod.DELETE, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Delete saved set", notes = "Delete saved set with specified ID.")
    @ApiImplicitParams({		
    		@ApiImplicitParam(name = "searchConfigId", value = "Saved set ID", required = true, dataType = "long", paramType = "path"),
    })
	public ResponseEntity<WrapperDTO<Void>> deleteSearchConfig( @PathVariable Long searchConfigId ) throws Exception {
		WrapperDTO<Void>           wrapper = new WrapperDTO<>();
		Authentication auth      = SecurityContextHolder.getContext().getAuthentication() ;
        String         sessionId = restUtil.getSessionId(auth) ;
        Bsession           bs  = restUtil.validateSession(sessionId, null) ;

		logger.log(Level.FINE, "bsession userId: " +  bs.getBuser().getUserId());
		
		// The delete goes through RepoUtil; the response is an empty wrapper with 200.
		repoUtil.deleteSearchConfig( searchConfigId, bs);
		
		return new ResponseEntity<>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/repositories/{repositoryId}/userPreferences", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Get user preferences for a repository", notes = "Retrieve list of user preferences.")
    @ApiImplicitParams({		
    		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "path"),
    		@ApiImplicitParam(name = "name", value = "Repositorie name. Use '%' or '*' at the end to search for more", required = false, dataType = "string", paramType = "query", defaultValue = ""),
            @ApiImplicitParam(name = "detail", value = "Include datails", required = false, dataType = "boolean", paramType = "query", defaultValue = "false"),
    })

	public ResponseEntity<WrapperDTO<List<UserPreferenceDTO>>> getUserPreferenceList( @PathVariable Long repositoryId, 
			@RequestParam(value = "name"   ,        required = false) String name,
			@RequestParam(value = "detail" ,        required = false) boolean detail) throws Exception {

		WrapperDTO<List<UserPreferenceDTO>> wrapper  = new WrapperDTO<>();	
		List<BuserPreference>               bObjList = null;
    	logger.log(Level.FINE, "Enter  repositoryId: " + (repositoryId == null? "NA": repositoryId));
    	long start = System.currentTimeMillis();
    	
		Authentication auth      = SecurityContextHolder.getContext().getAuthentication() ;
        String         sessionId = restUtil.getSessionId(auth) ;
        Bsession           bs  = restUtil.validateSession(sessionId, null) ;
		
		logger.log(Level.FINE, "bsession userId: " +  bs.getBuser().getUserId());
		
		// name may be null; it reaches the facade together with the repository ID, and the facade
		// decides how it filters.
		bObjList = upf_.getUserPreferenceList(name, repositoryId, bs);	
		
		if (bObjList != null && bObjList.size() != 0) {
			List<UserPreferenceDTO>           objList = new ArrayList<>();
			// One DTO variable is reused across iterations; each iteration's copy is added to the
			// list before the variable is reassigned.
			UserPreferenceDTO obj     = null;
			for (BuserPreference bObj : bObjList) {	
				obj     = ObjCopyUtil.copyObj(bObj, detail);
				objList.add(obj );
			}		
			
			// Data is set only for a non-empty result, so no preferences means no data rather than
			// an empty list.
			wrapper.setData(objList);
		}	
		
    	logger.log(Level.FINE, "Exit repositoryId: " + (repositoryId == null? "NA": repositoryId)+ ", elapsed time: " + (System.currentTimeMillis() - start));			
		return new ResponseEntity<>(wrapper, HttpStatus.OK );
	}

	@RequestMapping(value = "/api/userPreferences/{userPreferenceId}", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get user preference by ID", notes = "Retrieve the user preference with specified ID<p/> Retuen " +
                                                               "<b>UserPreferenceDTO</b><p/>" +
			                                                   "<details><summary>&nbsp;&nbsp; gridViewType:</summary>" +
		                                                          "<ul><li><b>0</b> -  Tabular grid</li>" +
		                                                               "<li><b>1</b> -  Card view</li>" +
		                                                               "<li><b>2</b> -  Gallary view</li></ul></details>" +
																   "</p>" +
			                                                   "<summary>&nbsp;&nbsp; linkAttrDispOrder:</summary>" +
			                                                       "<ul><li><b>0</b> -  Display name in the order of LINK NAME:ATTRIBUTE NAME (default)</li>" +
			                                                            "<li><b>1</b> -  Display name in the order of ATTRIBUTE NAME:LINK NAME</li></ul>")
    @ApiImplicitParams({		
    		@ApiImplicitParam(name = "userPreferenceId", value = "User preference ID", required = true, dataType = "long", paramType = "path"),
    })
	public ResponseEntity<WrapperDTO<UserPreferenceDTO>> getUserPreferenceById(@PathVariable Long userPreferenceId) throws Exception {
	
		WrapperDTO<UserPreferenceDTO>  wrapper = new WrapperDTO<>();
		Authentication auth      = SecurityContextHolder.getContext().getAuthentication() ;
        String         sessionId = restUtil.getSessionId(auth) ;
        Bsession           bs  = restUtil.validateSession(sessionId, null) ;

		// This handler writes no session log. The preference is copied with full detail.
		BuserPreference bObj = upf_.getUserPreference(userPreferenceId, bs);		
		UserPreferenceDTO obj  = ObjCopyUtil.copyObj(bObj, true);
		wrapper.setData(obj);	

		// Not-found is judged on the copied DTO, as in the other by-ID getters, after the wrapper
		// data is already set.
		if (obj == null)
			throw new ObjNotFoundException("User preference", userPreferenceId);
    	    		
		return new ResponseEntity<>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/userPreferences/{userPreferenceId}/mainTableHeaders", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get main table heards by user preference ID", 
		          notes = "Retrieve item listing table hearder with specified user preference ID. If Code Set Detail is applied, then Category Attributes will be returned , else they won't be.")
    @ApiImplicitParams({		
    		@ApiImplicitParam(name = "userPreferenceId", value = "User preference ID", required = true, dataType = "long", paramType = "path"),
    		@ApiImplicitParam(name = "codeSetDetail", value = "Codeset detail", required = false, dataType = "string", paramType = "query", defaultValue = ""),
    })
	public ResponseEntity<WrapperDTO<List<MainTableHeaderDTO>>> getMainTableHeaderByUserPrefId(@PathVariable Long userPreferenceId,
			                  @RequestParam(value = "codeSetDetail", required = false) String codeSetDetail) throws Exception {
	
		WrapperDTO<List<MainTableHeaderDTO>>  wrapper = new WrapperDTO<>();
    	logger.log(Level.FINE, "Enter  userPreferenceId: " + (userPreferenceId == null? "NA": userPreferenceId));
    	long start = System.currentTimeMillis();
		Authentication auth      = SecurityContextHolder.getContext().getAuthentication() ;
        String         sessionId = restUtil.getSessionId(auth) ;
        Bsession           bs  = restUtil.validateSession(sessionId, null) ;

		// Headers come from the preference ID plus the optional codeset detail, with a null
		// repository ID; getMainTableHeaderByRepoId makes the reverse call with only a repository
		// ID.
		List<MainTableHeaderDTO>  objList = repoUtil.getTableHeaderList(userPreferenceId, null, bs, codeSetDetail);

    	logger.log(Level.FINE, "Exit userPreferenceId: " +  (userPreferenceId == null? "NA": userPreferenceId) +  ", elapsed time: " + (System.currentTimeMillis() - start));			
		wrapper.setData(objList);	
    		
		return new ResponseEntity<>(wrapper, HttpStatus.OK);
	}	

	@RequestMapping(value = "/api/userPreferences/{userPreferenceId}", method = RequestMethod.DELETE, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Delete user preference", notes = "Delete user preference with specified ID.")
	public ResponseEntity<WrapperDTO<Void>> deleteUserPreference( @PathVariable Long userPreferenceId ) throws Exception {
		WrapperDTO<Void>           wrapper = new WrapperDTO<>();
		Authentication auth      = SecurityContextHolder.getContext().getAuthentication() ;
        String         sessionId = restUtil.getSessionId(auth) ;
        Bsession           bs  = restUtil.validateSession(sessionId, null) ;

		logger.log(Level.FINE, "bsession userId: " +  bs.getBuser().getUserId());
		
		// RepoUtil deletes the preference by ID; an empty wrapper with 200 is the result.
		repoUtil.deleteUserPreferenceById(userPreferenceId, bs);
		
		return new ResponseEntity<>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/repositories/{repositoryId}/reports", method = RequestMethod.POST, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Deprecated - Get report for a repository", notes = "Deprecated. Use system/report/.  Retrieve data for a report on Home page.</p>" +
                                                                       "Repot types are:<br>&nbsp &nbsp &nbsp &nbsp <b>FilterReport</b> <br>" +
	                                                                   "&nbsp &nbsp &nbsp &nbsp <b>ValidationLevelStatus</b> (Subtype: <b>ValidationLevelStatus</b>, <b>ErrorStatus</b>) <br>" +
                                                                       "</p>" +
                                                                       "</p>" +
                                                                       "Parameters used for each report type are:<br>&nbsp &nbsp &nbsp &nbsp FilterReport - <br>" +
                                                                       "&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp reportType<br>" +
                                                                       "&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp repositoryId<br>" +
                                                                       "&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp attibuteId<br>" +
                                                                       "&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp searchConfigId<br>" +
                                                                       "&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp savedSetId<br>" +
                                                                       "&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp languageId<br>" +
                                                                       "&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp page<br>" +
                                                                       "&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp pageSize<br>" +
                                                                       "</p>")
	public ResponseEntity<WrapperDTO<SimpleListDTO<String>>> getReports( @PathVariable Long repositoryId, 
		    @ApiParam(name= "body" , value = "Report parameter") @RequestBody ReportParamDTO paramDTO) throws Exception {
	
		WrapperDTO<SimpleListDTO<String>>  wrapper  = new WrapperDTO<>();
    	logger.log(Level.FINE, "Enter  repositoryId: " +  (repositoryId == null? "NA": repositoryId));
    	long start = System.currentTimeMillis();
    	
		Authentication auth      = SecurityContextHolder.getContext().getAuthentication() ;
        String         sessionId = restUtil.getSessionId(auth) ;
        Bsession           bs  = restUtil.validateSession(sessionId, null) ;
        
		logger.log(Level.FINE, "bsession userId: " +  bs.getBuser().getUserId());

		if (paramDTO == null)
			 return null;
		
		// Raw SimpleListDTO, filled only in the FilterReport branch.
		SimpleListDTO  objList = null;
		// A null report type is rejected before any lookup, with the same message as an
		// unrecognised type.
		if (paramDTO.getReportType() == null)
			 throw new Exception("Unknow report type");

		// Only FilterReport, matched without regard to case so filterreport also works, is served
		// here; every other value falls through to the throw at the end.
		if (paramDTO.getReportType().equalsIgnoreCase("FilterReport")) {		
			// The filter, paging and language fields all travel to RepoUtil inside paramDTO
			// together with the repository ID from the path.
			objList = repoUtil.getCustomSnapshotValueList(repositoryId, paramDTO, bs);
			wrapper.setData( objList );	
	    	logger.log(Level.FINE, "Exit repositoryId: " + (repositoryId == null? "NA": repositoryId) +  ", elapsed time: " + (System.currentTimeMillis() - start));			
			return new ResponseEntity<>(wrapper, HttpStatus.OK);
		}
		
		throw new Exception("Unknow report type");	
	}

	@RequestMapping(value = "/api/repositories/{repositoryId}/reports/attributes", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get filter attribute id and name list", 
	              notes = "Retrieve attribute id and name list for a report wedget with specified repository ID.  Id1 is the attribute id.  "+
	                      "Id2 is the link relationship id if attribute is from a linked repository. <br><br> " +
		                  "This is used to get the attribute list for wedget on home page.</p>" +
		                  "Repot types are:<br>&nbsp &nbsp &nbsp &nbsp FilterReport<br></p>" )
	@ApiImplicitParams( {@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "path"),
		@ApiImplicitParam(name = "reportType", value = "Report type.", required = true, dataType = "string", paramType = "query", defaultValue = ""),
    })
	public ResponseEntity<WrapperDTO<List<LabelValueDTO>>> getReportAttrList( @PathVariable Long repositoryId, @RequestParam(value = "reportType", required = true) String reportType) throws Exception {
	
		WrapperDTO<List<LabelValueDTO>>  wrapper  = new WrapperDTO<>();
	
		Authentication auth      = SecurityContextHolder.getContext().getAuthentication() ;
        String         sessionId = restUtil.getSessionId(auth) ;
        Bsession           bs  = restUtil.validateSession(sessionId, null) ;
    	
		logger.log(Level.FINE, "bsession userId: " +  bs.getBuser().getUserId());

		// reportType is required and passed to RepoUtil as text; the label-value list comes back
		// unchanged.
		List<LabelValueDTO>  objList = repoUtil.getReportAttrList(repositoryId, reportType, bs);
		wrapper.setData( objList );		
				
		return new ResponseEntity<>(wrapper, HttpStatus.OK);
	}

	/*
	 * Search APIs
	 */
	@RequestMapping(value = "/api/searchConfigAttrs/searchOperators", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get search operators - change this call to GET: /searchConfigOperators", notes = "Retrieve search operators for item search.")
	@ApiImplicitParams({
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
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		// Same RepoUtil call as the searchConfigOperators handler, but with the language ID fixed
		// to null; this path also requires repositoryId, which the other makes optional.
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

		// repositoryId, attributeId and languageId are all optional and reach RepoUtil as null
		// when absent; searchType is required.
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
		// A null repositoryId is passed on as is; the attribute list comes back from RepoUtil
		// unchanged.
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
		// Raw wrapper, because the data set below is a list of tabs while the declared response
		// type names a single AttrTabDTO.
		WrapperDTO wrapper = new WrapperDTO<>();
		// Attribute tab list
		ArrayList<AttrTabDTO> objList = null;
		logger.log(Level.FINE, "Enter  repositoryId: " + (repositoryId == null ? "NA" : repositoryId));
		long start = System.currentTimeMillis();

		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);	
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// Get the attribute tabs of the repository
		objList = repoUtil.getRepoAttrTabList(repositoryId, userPreferenceId, bs);
			
		// The tab list from RepoUtil, built for the repository and the optional preference, is
		// returned as is.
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
		WrapperDTO<AttrTabDTO> wrapper = new WrapperDTO<>();
		// Attribute tab
		AttrTabDTO obj = null;
		logger.log(Level.FINE, "Enter  repositoryId: " + (repositoryId == null ? "NA" : repositoryId));
		long start = System.currentTimeMillis();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId,  null); 	
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		// The mapping is POST so the item values can travel in the request body; itemId and
		// userPreferenceId come from the query and may be null, and isMultiItems binds as false
		// when absent.
		obj = repoUtil.getItemAttrTab(repositoryId, attrTabId, itemId, itemValueHash,
				userPreferenceId, isMultiItems, bs);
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
	
		// RepoUtil stores the preference for the repository and is relied on to set
		// userPreferenceId on the same DTO, from which the link below is built.
		repoUtil.createUserPreference(repositoryId, newUserPreference, bs);
		wrapper.setData(newUserPreference);
		
		ControllerLinkBuilder controllerLinkBuilder = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(RepositoryController.class).getUserPreferenceById(newUserPreference.getUserPreferenceId()));
		Link link = controllerLinkBuilder.withSelfRel();
		// remove links if any, so that the returned object only contains the self link
		newUserPreference.removeLinks();
		newUserPreference.add(link);

		HttpHeaders headers = new HttpHeaders();
		headers.setLocation(controllerLinkBuilder.toUri());
		// Returned with 201 Created and a Location pointing at /api/userPreferences/{id}.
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

		if(newObj == null) return null;
		// globalInd is required and checked before the stored preference is loaded, so a request
		// without it fails without touching storage.
		if(newObj.getGlobalInd() == null) throw new Exception("GlobalInd in User Preference is required");

		// The stored preference is loaded first; a missing one raises a plain Exception with the
		// ID in the message.
		BuserPreference bObj = upf_.getUserPreference(userPreferenceId, bs);
		if(bObj == null) throw new Exception("User Preference not found for id "+userPreferenceId);
		// The body is copied onto the stored entity, using the repository ID taken from that
		// stored preference rather than anything in the request.
		DtoCopyUtil.copyObj(newObj, bObj, bObj.getBmasterRepository().getMasterRepositoryId(), bs);
		// The path ID is written back after the copy, so the copy cannot change which record is
		// stored.
		bObj.setUserPreferenceId(userPreferenceId);
		// Empty filter and linked-group lists are passed to storeUserPreference, while the display
		// and sort attributes come from the entity after the copy.
		ArrayList<BrepositoryFilter> repositoryFilterList = new ArrayList<BrepositoryFilter>();
		ArrayList<BattrGroup> linkedGroupList = new ArrayList<BattrGroup>();
        bObj = upf_.storeUserPreference(bObj, bObj.getBuserPrefDisplayAttrs(), bObj.getBuserPrefSortAttrs(), repositoryFilterList, linkedGroupList, bs);
		// The DTO gets the path ID so its self link matches the stored record; the response echoes
		// the request body, not the stored entity.
		newObj.setUserPreferenceId(userPreferenceId);
		ControllerLinkBuilder controllerLinkBuilder = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(RepositoryController.class).getUserPreferenceById(newObj.getUserPreferenceId()));
		Link link = controllerLinkBuilder.withSelfRel();
		newObj.removeLinks();
		newObj.add(link);
		wrapper.setData(newObj);
		// Status 200 with no Location header.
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
		// The variant child-attribute mappings come from RepoUtil and are returned unchanged.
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
		// The variant type list is a list of LabelValueBean pairs straight from RepoUtil.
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
		// Variant link relationships are already DTOs when RepoUtil returns them, so no copy step
		// is needed here.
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
		// Variant child attributes, like the variant types, come back as LabelValueBean pairs from
		// RepoUtil.
		List<LabelValueBean> objList = repoUtil.getVariantsChildAttrList(repositoryId, bs);	
		wrapper.setData(objList);
		return 	new ResponseEntity(wrapper, HttpStatus.OK);
	}

    @RequestMapping(value = "/api/repositories/{repositoryId}/variants/parentAttributes", method = RequestMethod.GET, produces = "application/json" )
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Get variant parent attributes for a repository", notes = "Retrieve list of variant parent attributes.")
    @ApiImplicitParams({
        // These are from Swagger annotations. Above are the regular Java Spring annotations. Swagger annotations is ignored by the code.
        // However, it serves as documentation for developers to understand what the method expects.
		@ApiImplicitParam(name="repositoryId", value = "Repository ID", required = true, dataType = "integer", paramType = "path"),
		@ApiImplicitParam(name="codeSetDetail", value = "Codeset detail", required = false, dataType = "string", paramType = "query", defaultValue=""),
		@ApiImplicitParam(name="variantInd", value = "True for variant type.", required = false, dataType = "boolean", paramType = "query", defaultValue="false")
    })
    public ResponseEntity<WrapperDTO<List<LabelValueBean>>> getRepoVariantsParentAttrList(
    				@PathVariable Long repositoryId
    				, @RequestParam(value="variantInd", required=false) boolean variantInd
    				, @RequestParam(value="codeSetDetail", required=false) String codeSetDetail )
        	throws Exception {
    
    	WrapperDTO<List<LabelValueBean>> wrapper = new WrapperDTO<List<LabelValueBean>> ();
    	
        // Get the Spring Security authentication token and resolve the Bsession from its session id.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);

        logger.log(Level.FINE, "bsession userId: " + (bs.getBuser().getUserId()).longValue());
        
        // typeCode goes to RepoUtil as text: 0 by default and 1 when variantInd is true. For
        // example ?variantInd=true gives 1, while no parameter binds false and gives 0.
        String typeCode = "0";
        if (variantInd)
        	typeCode = "1";

        List<LabelValueBean> objList = repoUtil.getVariantsParentAttrList(repositoryId, typeCode, codeSetDetail, bs);
        wrapper.setData(objList);
    	return new ResponseEntity<WrapperDTO<List<LabelValueBean>>>( wrapper, HttpStatus.OK );
    }

    @RequestMapping(value = "/api/repositories/{repositoryId}/snapShot", method = RequestMethod.POST, produces = "application/json" )
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Create snapshot job", notes = "Create a snapshot job.")
    @ApiImplicitParams({
        // These are from Swagger annotations. Above are the regular Java Spring annotations. Swagger annotations is ignored by the code.
        // However, it serves as documentation for developers to understand what the method expects.
		@ApiImplicitParam(name="repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "path"),
		@ApiImplicitParam(name="snapshotJobType", value = "Snapshot job type", required = true, dataType = "long", paramType = "query", defaultValue=""),
		@ApiImplicitParam(name="dropSnapshotTableInd", value = "Drop snapshot table Ind", required = false, dataType = "boolean", paramType = "query", defaultValue="false")
    })
    public ResponseEntity<WrapperDTO<Long>> createSnapShotJob(
    				@PathVariable Long repositoryId
    				, @RequestParam(required=true) Long snapshotJobType
    				, @RequestParam(required=false) boolean dropSnapshotTableInd)
        			throws Exception {
    
    	WrapperDTO<Long> wrapper = new WrapperDTO<Long> ();
    	
        // Get the Spring Security authentication token and resolve the Bsession from its session id.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);

        // snapshotJobType is required and dropSnapshotTableInd binds as false when absent.
        // RepoUtil returns a job ID, sent back with status 201; this handler writes no session
        // log.
        Long obj = repoUtil.createSnapShotJob(repositoryId, snapshotJobType, dropSnapshotTableInd, bs);
        wrapper.setData(obj);

    	return new ResponseEntity<WrapperDTO<Long>>( wrapper, HttpStatus.CREATED );
    }

    @RequestMapping(value = "/api/repositoryGroups", method = RequestMethod.POST, produces = "application/json" )
    @ResponseStatus(HttpStatus.CREATED)
    @ApiOperation(value = "Create repository group", notes = "Create a repository group")
    public ResponseEntity<WrapperDTO<RepositoryGroupDTO>> createRepositoryGroup(
    		@ApiParam(name="repository group", value="Repository Group")
    		@RequestBody RepositoryGroupDTO newObj) //= JSON object sent by caller
    		throws Exception
    {
    	WrapperDTO wrapper = new WrapperDTO ();
    
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, "bsession userId: " + (bs.getBuser().getUserId()).longValue());

		// The raw wrapper carries the text Success rather than the created group, and that line is
		// only reached when RepoUtil returns without throwing.
		repoUtil.createRepositoryGorup(newObj, bs);
        wrapper.setData("Success");

    	return new ResponseEntity<WrapperDTO<RepositoryGroupDTO>>( wrapper, HttpStatus.CREATED );
    }

    @RequestMapping(value = "/api/repositoryGroups/{repoGroupId}", method = RequestMethod.DELETE, produces = "application/json" )
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Delete a repository group", notes = "Delete a repository group by repoGroupId")
    public ResponseEntity<WrapperDTO<RepositoryGroupDTO>> deleteRepositoryGroup(
    				@PathVariable Long repoGroupId)
        			throws Exception {
    
    	WrapperDTO wrapper = new WrapperDTO ();
    	
        // Get the Spring Security authentication token and resolve the Bsession from its session id.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, "bsession userId: " + (bs.getBuser().getUserId()).longValue());


        // A false result still returns 200, with Failure as the data, so clients have to read the
        // data to learn whether the group was deleted.
        boolean isDeleted = repoUtil.deleteRepositoryGorup(repoGroupId, bs);
        if (!isDeleted)
        	wrapper.setData("Failure");
        else
        	wrapper.setData("Success");
        
    	return new ResponseEntity<WrapperDTO<RepositoryGroupDTO>>( wrapper, HttpStatus.OK );
    }

    @RequestMapping(value = "/api/repositoryGroups/{repoGroupId}", method = RequestMethod.PATCH, produces = "application/json" )
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Update repository group", notes = "Update a repository group")
    public ResponseEntity<WrapperDTO<RepositoryGroupDTO>> updateRepositoryGroup(
    				@ApiParam(name="repository group", value="Repository Group") @RequestBody RepositoryGroupDTO obj, 
    				@PathVariable Long repoGroupId)				
    				throws Exception
    {
    	WrapperDTO wrapper = new WrapperDTO ();
    	
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, "bsession userId: " + (bs.getBuser().getUserId()).longValue());

        // The path ID is passed alongside the body; the response data is the text Success once
        // RepoUtil returns.
        repoUtil.updateRepositoryGorup(obj, repoGroupId, bs);
        wrapper.setData("Success");

    	return new ResponseEntity<WrapperDTO<RepositoryGroupDTO>>( wrapper, HttpStatus.OK);
    }	

    @RequestMapping(value = "/api/repositories/Sequence", method = RequestMethod.GET, produces = "application/json" )
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Get list of repository sequences", notes = "Return a list of repository sequences")
    public ResponseEntity<WrapperDTO<RepositorySequenceDTO>> getRepositorySequenceList()
    		throws Exception
    {
    	WrapperDTO wrapper = new WrapperDTO ();
    	
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, "bsession userId: " + (bs.getBuser().getUserId()).longValue());

        // The cast requires RepoUtil to return an ArrayList; any other List implementation would
        // fail here with a ClassCastException.
        ArrayList<RepositorySequenceDTO> rtnObj = (ArrayList<RepositorySequenceDTO>)repoUtil.getRepositorySequenceList(bs);
        wrapper.setData(rtnObj);

    	return new ResponseEntity<WrapperDTO<RepositorySequenceDTO>>( wrapper, HttpStatus.OK );
    }

    @RequestMapping(value = "/api/repositories/Sequence", method = RequestMethod.POST, produces = "application/json" )
    @ResponseStatus(HttpStatus.CREATED)
    @ApiOperation(value = "Create repository sequence", notes = "Create a sequence for a repository")
    public ResponseEntity<WrapperDTO<RepositorySequenceDTO>> createRepositorySequence(
    		@ApiParam(name="Sequence", value="Repository Sequence")
    		@RequestBody RepositorySequenceDTO obj) //= JSON object sent by caller
    		throws Exception
    {
    	WrapperDTO wrapper = new WrapperDTO ();
    
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, "bsession userId: " + (bs.getBuser().getUserId()).longValue());

		// The sequence body goes to RepoUtil; the raw wrapper then carries the text Success with
		// status 201.
		repoUtil.createRepositorySequence(obj, bs);
        wrapper.setData("Success");

    	return new ResponseEntity<WrapperDTO<RepositorySequenceDTO>>( wrapper, HttpStatus.CREATED );
    }

    @RequestMapping(value = "/api/repositories/Sequence/{sequenceId}", method = RequestMethod.DELETE, produces = "application/json" )
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Delete repository sequence by id", notes = "Delete repository sequence by id")
    public ResponseEntity<WrapperDTO<RepositorySequenceDTO>> deleteRepositorySequence(
    				@PathVariable Long sequenceId)
        			throws Exception {
    
    	WrapperDTO wrapper = new WrapperDTO ();
    	
        // Get the Spring Security authentication token and resolve the Bsession from its session id.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, "bsession userId: " + (bs.getBuser().getUserId()).longValue());

        // As with group deletes, a false result returns 200 with Failure as the data, so the
        // outcome is in the data, not the status.
        boolean isDeleted = repoUtil.deleteRepositorySequenceById(sequenceId, bs);
        if (!isDeleted)
        	wrapper.setData("Failure");
        else
        	wrapper.setData("Success");
        
    	return new ResponseEntity<WrapperDTO<RepositorySequenceDTO>>( wrapper, HttpStatus.OK );
    }

    @RequestMapping(value = "/api/repositories/Sequence/{sequenceId}", method = RequestMethod.PATCH, produces = "application/json" )
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Update repository sequence", notes = "Update a sequence for a repository")
    public ResponseEntity<WrapperDTO<RepositorySequenceDTO>> updateRepositorySequence(
    		@ApiParam(name="Sequence", value="Repository sequence id")
    		@RequestBody RepositorySequenceDTO obj)				
    		throws Exception
    {
    	WrapperDTO wrapper = new WrapperDTO ();
    	
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, "bsession userId: " + (bs.getBuser().getUserId()).longValue());

        // No path variable is bound, so the {sequenceId} segment is not read; the sequence to
        // update is identified by the body alone.
        repoUtil.updateRepositorySequence(obj, bs);
        wrapper.setData("Success");

    	return new ResponseEntity<WrapperDTO<RepositorySequenceDTO>>( wrapper, HttpStatus.OK);
    }

    @RequestMapping(value = "/api/repositoryTypes", method = RequestMethod.GET, produces = "application/json" )
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Get list of repository types", notes = "Return a list of repository types")
    public ResponseEntity<WrapperDTO<HashMap<String, Long>>> getRepositoryTypeList()    		
    		throws Exception
    {
    	WrapperDTO<HashMap<String, Long>> wrapper = new WrapperDTO<HashMap<String, Long>> ();
    	
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, "bsession userId: " + (bs.getBuser().getUserId()).longValue());

        // The map of repository types comes from RepoUtil and is returned unchanged.
        HashMap<String, Long> rtnObj = repoUtil.getRepositoryProperty(bs);
        wrapper.setData(rtnObj);

    	return new ResponseEntity<WrapperDTO<HashMap<String, Long>>>( wrapper, HttpStatus.OK );    	
    }

    @RequestMapping(value = "/api//splitFileControl", method = RequestMethod.GET, produces = "application/json" )
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Get export template splite file control details by repo id", 
    notes = "Get export template splite file control details by repo id.<br>Split file control allows you to see a list of repositories and taxonomy control attributes")
    @ApiImplicitParams({
        // These are from Swagger annotations. Above are the regular Java Spring annotations. Swagger annotations is ignored by the code.
        // However, it serves as documentation for developers to understand what the method expects.
		@ApiImplicitParam(name="repoId", value = "Repository Id", required = true, dataType = "String", paramType = "query")
    })
    
    public ResponseEntity<WrapperDTO<HashMap<String, HashMap<String, String>>>> getSplitFileControlValuesByRepoId (
    		@RequestParam(value="repoId", required=true) String repoId
    		)
        	throws Exception {
    
    	WrapperDTO<HashMap<String, HashMap<String, String>>> wrapper = new WrapperDTO<HashMap<String, HashMap<String, String>>> ();
    	
        // Get the Spring Security authentication token and resolve the Bsession from its session id.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, "bsession userId: " + (bs.getBuser().getUserId()).longValue());

        // repoId is taken as a String and passed through without numeric parsing; the nested map
        // from RepoUtil is returned as is.
        HashMap<String, HashMap<String, String>> obj = repoUtil.loadPubSplitFileControlPagebyRepoId(repoId, bs);
        wrapper.setData(obj);
    	return new ResponseEntity<WrapperDTO<HashMap<String, HashMap<String, String>>>>( wrapper, HttpStatus.OK );
    }

    @RequestMapping(value = "/api/repositories/{repositoryId}/attributes/{attrId}/values", method = RequestMethod.GET, produces = "application/json" )
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Get attribute existing values", notes = "Retrieve repository (or linked repository) attribute's existing values.")
    @ApiImplicitParams({
        // These are from Swagger annotations. Above are the regular Java Spring annotations. Swagger annotations is ignored by the code.
        // However, it serves as documentation for developers to understand what the method expects.
		@ApiImplicitParam(name="repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "path"),
		@ApiImplicitParam(name="attrId", value = "Attribute ID", required = true, dataType = "long", paramType = "path"),
		@ApiImplicitParam(name="linkId", value = "Link ID", required = false, dataType = "long", paramType = "query", defaultValue=""),
		@ApiImplicitParam(name="page", value = "Page number. Default is 1" , required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name="pageSize", value =  "Page size. Default is 50", required = false, dataType = "long", paramType = "query")
    })
    public ResponseEntity<WrapperDTO<List<LabelValueSimpleDTO>>> getAttrExistingValueList(
    				@PathVariable Long repositoryId
    				, @PathVariable Long attrId
    				, @RequestParam(required=false) Long linkId
    				, @RequestParam(value="page", required=false) Long page
    				, @RequestParam(value="pageSize", required=false) Long pageSize)				
    				
        			throws Exception {
    	
    	WrapperDTO<List<LabelValueSimpleDTO>> wrapper = new WrapperDTO<List<LabelValueSimpleDTO>> ();
    	logger.log(Level.FINE, "Enter  repositoryId: " + ((repositoryId==null)? "NA": repositoryId.longValue()));
    	
    	long start = System.currentTimeMillis();
    	
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);

        logger.log(Level.FINE, "bsession userId: " + (bs.getBuser().getUserId()).longValue());

        // page and pageSize reach RepoUtil as null when absent; no default is applied in this
        // handler, and linkId may be null too.
        List<LabelValueSimpleDTO> obj = repoUtil.getAttrExistingValueList(repositoryId, attrId, linkId,page, pageSize, bs);
        
    	logger.log(Level.FINE, "Exit repositoryId: " + ((repositoryId==null)? "NA": repositoryId.longValue()) + ", elapsed time: " + (System.currentTimeMillis()-start));
        
        wrapper.setData(obj);
    	return new ResponseEntity<WrapperDTO<List<LabelValueSimpleDTO>>>( wrapper, HttpStatus.OK );
    }

    @RequestMapping(value = "/api/repositories/{repositoryId}/syncToProd", method = RequestMethod.POST, produces = "application/json" )
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Sync a staging repository definition to production", notes = "This call is only valid on a staging repository.")
    @ApiImplicitParams({
        // These are from Swagger annotations. Above are the regular Java Spring annotations. Swagger annotations is ignored by the code.
        // However, it serves as documentation for developers to understand what the method expects.
		@ApiImplicitParam(name="repositoryId", value = "Repository ID", required = true, dataType = "integer", paramType = "path"),
		@ApiImplicitParam(name="snapShotInd", value = "Codeset detail", required = false, dataType = "boolean", paramType = "query", defaultValue=""),
		@ApiImplicitParam(name="indexInd", value = "Codeset detail", required = false, dataType = "boolean", paramType = "query", defaultValue=""),
		@ApiImplicitParam(name="attrDefaultInd", value = "Codeset detail", required = false, dataType = "boolean", paramType = "query", defaultValue=""),
		@ApiImplicitParam(name="calloutInd", value = "Codeset detail", required = false, dataType = "boolean", paramType = "query", defaultValue=""),
		@ApiImplicitParam(name="summaryInd", value = "Codeset detail", required = false, dataType = "boolean", paramType = "query", defaultValue=""),
		@ApiImplicitParam(name="linkIdList", value = "True for variant type.", required = false, dataType = "long", paramType = "query")
    })
    public ResponseEntity<WrapperDTO<Void>> syncRepoToProduction(
    				@PathVariable Long repositoryId
    				, @RequestParam(value="snapShotInd", required=false) boolean snapShotInd
    				, @RequestParam(value="indexInd", required=false) boolean indexInd
    				, @RequestParam(value="attrDefaultInd", required=false) boolean attrDefaultInd
    				, @RequestParam(value="calloutInd", required=false) boolean calloutInd
    				, @RequestParam(value="summaryInd", required=false) boolean summaryInd
    				, @RequestParam(value="linkIdList", required=false) List<Long> linkIdList)    				
        			
        			throws Exception {
    	
    	WrapperDTO<Void> wrapper = new WrapperDTO<Void> ();
    	logger.log(Level.FINE, "Enter  repositoryId: " + ((repositoryId==null)? "NA": repositoryId.longValue()));
    	
    	long start = System.currentTimeMillis();
    	
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);

        logger.log(Level.FINE, "bsession userId: " + (bs.getBuser().getUserId()).longValue());
        
        // The five flags bind as false when absent; linkIdList binds from repeated parameters or a
        // comma-separated value, so linkIdList=5,9 gives [5, 9], and is null when absent. The
        // wrapper stays empty.
        repoUtil.syncRepoToProduction(repositoryId, snapShotInd, indexInd, attrDefaultInd, calloutInd, summaryInd, linkIdList, bs);
    	logger.log(Level.FINE, "Exit repositoryId: " + ((repositoryId==null)? "NA": repositoryId.longValue()) + ", elapsed time: " + (System.currentTimeMillis()-start));
    	
    	return new ResponseEntity<WrapperDTO<Void>>( wrapper, HttpStatus.OK );
    }

    // production. The util decides the content; this handler only wraps it.
    @RequestMapping(value = "/api/repositories/{repositoryId}/syncToProdLinks", method = RequestMethod.GET,
            produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Get list of links for Sync repository definition", notes = "Get list of links for Sync staging repository definition to production.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "repositoryId", value = "Repository Id", required = true, dataType = "integer", paramType = "path")})
    public ResponseEntity<WrapperDTO<List<LabelValueSimpleDTO>>> getLinksForSyncRepoToProduction(
            @PathVariable Long repositoryId)
            throws Exception {
        WrapperDTO<List<LabelValueSimpleDTO>> wrapper = new WrapperDTO<>();
        logger.log(Level.FINE, new StringBuilder("Enter  repositoryId: ")
                .append(repositoryId == null ? "NA" : repositoryId).toString());
        long start = System.currentTimeMillis();

        //check the session
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId()).toString());

        //delegate to the repository util
        List<LabelValueSimpleDTO> objList = repoUtil.getLinksForSyncRepoToProduction(repositoryId, bs);

        wrapper.setData(objList);

        logger.log(Level.FINE, new StringBuilder("Exit repositoryId: ")
                .append(repositoryId == null ? "NA" : repositoryId)
                .append(", elapsed time: ").append(System.currentTimeMillis() - start).toString());

        // The link list from RepoUtil is wrapped with status 200 through a raw ResponseEntity.
        return new ResponseEntity(wrapper, HttpStatus.OK);

    }

    @RequestMapping(value = "/api/repositories/{repositoryId}/validationModel", method = RequestMethod.GET,
            produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Get validation model for a repository", notes = "Retrieve validation model for a repository")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "path")})
    public ResponseEntity<WrapperDTO<ImportTemplateNodeDTO>> getImportTemplateNodeTree(
            @PathVariable Long repositoryId) throws Exception {
        // Raw wrapper: RepoUtil returns an ExportTemplateNodeDTO, which the declared
        // ImportTemplateNodeDTO response type does not name.
        WrapperDTO wrapper = new WrapperDTO<>();

        //check the session
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId()).toString());

        //delegate to the repository util
        ExportTemplateNodeDTO obj = repoUtil.getRepoValidationModelNodeTree(repositoryId, bs);
        // The node tree for the repository's validation model is returned as RepoUtil built it.
        wrapper.setData(obj);
        return new ResponseEntity(wrapper, HttpStatus.OK);
    }

    // notes are applied there, not in this handler.
    @RequestMapping(value = "/api/repositories/{repositoryId}/validationModel", method = RequestMethod.PUT,
            produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Update validation model for a repository", notes = "The node tree can be a full tree or with only the nodes that user selected. If the tree is a full tree, any node that is not set as 'selected' will be ignored.  'linkId' is required on each node. 'selected' will default to false if not specified.<p/>ColumnType in TemplateAttrDTO is required.  Valid values are:<ul><li>0 - Attribute</li><li>1 - Image</li><li>2 - Image Caption</li><li>3 - Item state</li></ul><p/>")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "repositoryId", value = "Export template ID", required = true, dataType = "long", paramType = "path")})
    public ResponseEntity<WrapperDTO<Void>> updateExportTemplateNodeTree(
            @PathVariable Long repositoryId,
            @ApiParam(value = "New export template node object", name = "templateNode") @RequestBody ExportTemplateNodeDTO templateNode)
            throws Exception {
        WrapperDTO<Void> wrapper = new WrapperDTO<>();

        //check the session
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        // This handler writes no session log; the node tree and the repository ID go to RepoUtil
        // and the wrapper stays empty.
        Bsession bs = restUtil.validateSession(sessionId, null);
        //delegate to the repository util
        repoUtil.updateRepoValidationModelNodeTree(repositoryId, templateNode, bs);

        return new ResponseEntity(wrapper, HttpStatus.OK);
    }

    // wrapper is empty.
    @RequestMapping(value = "/api/repositories/{repositoryId}/validationModel", method = RequestMethod.DELETE,
            produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Delete validation model for a repository", notes = "Delete validation model for a repository")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "path")})
    public ResponseEntity<WrapperDTO<Void>> deleteRepoValidationModel(
            @PathVariable Long repositoryId) throws Exception {
        WrapperDTO<Void> wrapper = new WrapperDTO<>();

        //check the session
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId()).toString());

        //delegate to the repository util
        repoUtil.deleteRepoValidationModel(repositoryId, bs);

        // 200 with an empty wrapper once RepoUtil has deleted the validation model.
        return new ResponseEntity(wrapper, HttpStatus.OK);
    }

    @RequestMapping(value = "/api/repositories//attrPropValuesList", method = RequestMethod.GET, produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Get attribute properties possible list values", notes = "Get attribute properties possible list values, for right now this only includes calculation IND and calculation URL fields.")
    public ResponseEntity<WrapperDTO<List<RepositoryAttrMappingDTO>>> getRepositoryAttrPropValuesList()
            throws Exception {
        // Raw wrapper: the data set below is a list of file-name strings, not mapping DTOs.
        WrapperDTO wrapper = new WrapperDTO<>();

        long start = System.currentTimeMillis();

        //check the session
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId()).toString());

        //collect the calculation JSP file names
        ArrayList<String> jspFileNameList = new ArrayList<String>();

		// The freshly created list is passed in and the returned list replaces it, so whatever
		// RepoUtil returns is what the client sees.
		jspFileNameList = repoUtil.getCalculationJspList(jspFileNameList,null);


        //set the list to the DTO to be returned to the caller
       wrapper.setData(jspFileNameList);

        logger.log(Level.FINE,
                new StringBuilder("Exit getRepositoryAttrPropValuesList: ").append(", elapsed time: ")
                        .append(System.currentTimeMillis() - start).toString());

        return new ResponseEntity(wrapper, HttpStatus.OK);
    }

    // a DTO.
    @RequestMapping(value = "/api/repositories/{repositoryId}/promotion", method = RequestMethod.GET,
            produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Get promotion config from Json Properties column in masterRepository", notes = "Get promotion config from Json Properties column in masterRepository")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "path")})
    public ResponseEntity<WrapperDTO<PromotionPropertiesConfigDto>> getRepositoryJsonProperties(
            @PathVariable Long repositoryId) throws Exception {
        WrapperDTO<PromotionPropertiesConfigDto> wrapper = new WrapperDTO<>();
        long start = System.currentTimeMillis();

        //check the session
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId()).toString());
        //delegate to the repository util

        PromotionPropertiesConfigDto obj = repoUtil.getPromomtionConfigProperties(repositoryId, bs);
        // The promotion settings for the repository come back as one DTO from RepoUtil.
        wrapper.setData(obj);


        logger.log(Level.FINE,
                new StringBuilder("Exit repositoryId: ").append(repositoryId == null ? "NA" : repositoryId)
                        .append(", elapsed time: ").append(System.currentTimeMillis() - start).toString());

        return new ResponseEntity(wrapper, HttpStatus.OK);

    }

    // is always null.
    @RequestMapping(value = "/api/repositories/{repositoryId}/promotion", method = RequestMethod.PUT,
            produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "put promotion config into Json Properties column in masterRepository", notes = "put promotion config into Json Properties column in masterRepository")
    public ResponseEntity<WrapperDTO<Long>> updateRepositoryJsonProperties(
            @PathVariable Long repositoryId,
            @ApiParam(value = "put promotion config into Json Properties column in masterRepository", name = "jsonPropertiesPromotionJson") @RequestBody PromotionPropertiesConfigDto newObj)
            throws Exception {

        WrapperDTO<Long> wrapper = new WrapperDTO<>();

        //check the session
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId()).toString());
        // The promotion config body is handed to RepoUtil with the repository ID; nothing is
        // returned from it.
        repoUtil.updateRepositoryJsonProperties(repositoryId, newObj, bs);
        wrapper.setData(null);
        return new ResponseEntity(wrapper, HttpStatus.OK);
    }

    @RequestMapping(value = "/api/repositories/{repositoryId}/triggerProperties", method = RequestMethod.GET,
            produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Retreives the Trigger Properties for the selected Repository ID.", notes = "Retreives the Trigger Properties for the selected Repository ID.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "path")})
    public ResponseEntity<WrapperDTO<TriggerPropertiesConfigDTO>> getRepositoryTriggerJsonProperties(
            @PathVariable Long repositoryId) throws Exception {
        WrapperDTO<TriggerPropertiesConfigDTO> wrapper = new WrapperDTO<>();
        long start = System.currentTimeMillis();

        //check the session
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId()).toString());
        //delegate to the repository util
        TriggerPropertiesConfigDTO obj = repoUtil.getTriggerConfigProperties(repositoryId, bs);
        // The trigger settings come back as one DTO; the Exit log reports the elapsed
        // milliseconds.
        wrapper.setData(obj);
        logger.log(Level.FINE,
                new StringBuilder("Exit repositoryId: ").append(repositoryId == null ? "NA" : repositoryId)
                        .append(", elapsed time: ").append(System.currentTimeMillis() - start).toString());

        return new ResponseEntity(wrapper, HttpStatus.OK);
    }

    // message string to the caller.
    @RequestMapping(value = "/api/repositories/{repositoryId}/triggerProperties", method = RequestMethod.PUT,
            produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Updates the Trigger Properties for the selected Repository ID.", notes = "Updates the Trigger Properties for the selected Repository ID.")
    public ResponseEntity<WrapperDTO<Long>> updateRepositoryTriggerJsonProperties(
            @PathVariable Long repositoryId,
            @ApiParam(value = "Updates the Trigger Properties for the selected Repository ID.", name = "jsonPropertiesTriggerUpdate") @RequestBody TriggerPropertiesConfigDTO newObj)
            throws Exception {
        WrapperDTO<Long> wrapper = new WrapperDTO<>();

        //check the session
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId()).toString());
        //delegate to the repository util
        String message = repoUtil.updateRepositoryJsonTriggerProperties(repositoryId, newObj, bs);
        // The text returned by RepoUtil becomes the wrapper message, the only place the outcome of
        // the update is reported to the client.
        wrapper.setMessage(message);
        wrapper.setData(null);
        return new ResponseEntity(wrapper, HttpStatus.OK);
    }

    // each one is copied into a DTO.
    @RequestMapping(value = "/api/repositories/folders", method = RequestMethod.GET,
            produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Get list of Repository Folders", notes = "Return a list of Repository Folders")
    public ResponseEntity<WrapperDTO<RepositoryFolderListDTO>> getRepositoryFolderList()
            throws Exception {
        WrapperDTO wrapper = new WrapperDTO<>();

        // finalList is always set as data, so the client gets an empty list, not missing data,
        // when the facade returns null.
        List<RepositoryFolderListDTO> finalList = new ArrayList<RepositoryFolderListDTO>();

        //check the session
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId()).toString());
        //call facade

        PagedArrayList<BrepositoryGroup> reposFolderListDetailObj = new PagedArrayList<BrepositoryGroup>();
        // Uses RepositoryFacade.getInstance() here instead of the rf_ field, and this result
        // replaces the placeholder list created just above.
        reposFolderListDetailObj = RepositoryFacade.getInstance().getRepositoryFolderList(bs);
        // A null result skips the copy loop and sets an explanatory message instead.
        if (reposFolderListDetailObj != null) {
            for (BrepositoryGroup obj: reposFolderListDetailObj) {
                // Each group is copied into a folder DTO and added in the order the facade
                // returned them.
                RepositoryFolderListDTO reposFolderList = ObjCopyUtil.copyObj(obj);

                finalList.add(reposFolderList);
            }
        } else {
            wrapper.setMessage("There is no Repository Folder List");
        }
        wrapper.setData(finalList);


        return new ResponseEntity(wrapper, HttpStatus.OK);
    }
}
