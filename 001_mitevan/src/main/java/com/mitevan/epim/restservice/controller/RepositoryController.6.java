package com.mitevan.epim.restservice.controller;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

import com.mitevan.epim.restservice.RestServiceUtil;
import com.mitevan.epim.restservice.controller.util.DtoCopyUtil;
import com.mitevan.epim.restservice.controller.util.ObjCopyUtil;
import com.mitevan.epim.restservice.controller.util.RepoUtil;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.LabelValueDTO;
import com.mitevan.epim.restservice.model.MainTableHeaderDTO;
import com.mitevan.epim.restservice.model.ReportParamDTO;
import com.mitevan.epim.restservice.model.SearchConfigDTO;
import com.mitevan.epim.restservice.model.SimpleListDTO;
import com.mitevan.epim.restservice.model.UserPreferenceDTO;
import com.mitevan.epim.restservice.model.WrapperDTO;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;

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
 * REST endpoints for repository search configs, user preferences and home-page reports. Every
 * handler resolves the session from the Spring Security authentication and validates it before any
 * data is read or written, then returns its payload inside a WrapperDTO.
 */
@Api(tags = {"Repository API"})
@RestController
public class RepositoryController { 
	// These helpers are created once per controller instance and shared by all requests it serves.
	private RestServiceUtil      restUtil = new RestServiceUtil();
	private RepositoryFacade         rf_  = RepositoryFacade.getNewInstance() ;
	private UserPreferenceFacade     upf_ = UserPreferenceFacade.getNewInstance();
	protected static EPIMLogger     logger = logManager.getLogger("com.mitevan.epim.io");
	private RepoUtil              repoUtil = new RepoUtil();
	      
	// Although mapped to PATCH, this handler stores a new BtextSearchConfig built from the request
	// body and the existing config. It answers 201 with a Location header pointing at the stored
	// record.
	@RequestMapping(value = "/api/searchConfigs", method = RequestMethod.PATCH, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Deprecated - Update search config for a specified repository", notes = "Use PATCH: /searchConfig/{searchConfigId} instead.")
	public ResponseEntity<WrapperDTO<SearchConfigDTO>> updateSearchConfigByRepoId( 
    	    @RequestParam(value = "repositoryId", required = true) Long repositoryId, 
    	    @ApiParam(name= "newSearchConfige" , value = "New search config") @RequestBody SearchConfigDTO newObj) throws Exception {
		WrapperDTO<SearchConfigDTO>  wrapper  = new WrapperDTO<>();
		// The session id comes from the current authentication, and the validated Bsession is
		// passed to every facade call below.
		Authentication auth      = SecurityContextHolder.getContext().getAuthentication() ;
        String         sessionId = restUtil.getSessionId(auth) ;
        Bsession           bs  = restUtil.validateSession(sessionId, null) ;
        
		logger.log(Level.FINE, "bsession userId: " +  bs.getBuser().getUserId());

		// The repository must resolve before anything is stored. A null result aborts with a plain
		// Exception.
		BmasterRepository repo = rf_.getMasterRepositoryLite(repositoryId, bs);
		if (repo == null)
			throw new Exception( "Repository not found for ID " + repositoryId);

		// The existing config is looked up by the ID inside the body, not by repositoryId. The two
		// are not checked against each other here.
		BtextSearchConfig oldObj = rf_.getTextSearchConfigById(newObj.getTextSearchConfigId(), true, bs );		

		if (oldObj == null)
			throw new Exception( "Advanced search not found for id " + newObj.getTextSearchConfigId());	
		
		// A fresh object is filled from newObj and oldObj, so oldObj itself is never passed to the
		// store call.
		BtextSearchConfig bObj   = new BtextSearchConfig();
			
		DtoCopyUtil.copyObj(newObj, bObj, oldObj, true, bs);

		// Set after the copy, so the repository from the query parameter wins over anything the
		// copy put there.
		bObj.setBmasterRepository( repo ); 
		// Each call gets a new UUID, so repeating the request yields records with distinct UUIDs.
		bObj.setUuid(DataAccessHelper.generateUUID());
		bObj = rf_.storeTextSearchConfig(bObj, bs );
		// The ID assigned by the store is written back into the DTO. The self link and Location
		// header below are built from it.
		newObj.setTextSearchConfigId( bObj.getTextSearchConfigId() );  

		// methodOn records the call to getSearchConfigById instead of running it. linkTo turns
		// that call into the URI of that endpoint for the given ID.
		ControllerLinkBuilder controllerLinkBuilder = 
                 linkTo(methodOn(RepositoryController.class).getSearchConfigById(newObj.getTextSearchConfigId()));
		
		Link              link        = controllerLinkBuilder.withSelfRel() ;

		// The body DTO may arrive with links from the client. Clearing them leaves only the one
		// self link in the response.
		newObj.removeLinks();
    	newObj.add(link);
      
    	HttpHeaders headers = new HttpHeaders();
		// The Location header carries the same URI as the self link.
		headers.setLocation(controllerLinkBuilder.toUri());
		
		wrapper.setData( newObj );	
		
		// The ResponseEntity status (201) is what the client sees, not the OK declared in
		// @ResponseStatus.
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
		// The link below uses the ID held in the DTO after this call, not the searchConfigId path
		// variable. Both must agree for the link to point at the updated record.
		repoUtil.updateSearchConfig(newObj, searchConfigId, bs);
		ControllerLinkBuilder controllerLinkBuilder = 
                 linkTo(methodOn(RepositoryController.class).getSearchConfigById(newObj.getTextSearchConfigId()));
		
		Link              link        = controllerLinkBuilder.withSelfRel() ;

		newObj.removeLinks();
    	newObj.add(link);
      
    	HttpHeaders headers = new HttpHeaders();
		headers.setLocation(controllerLinkBuilder.toUri());
		
		wrapper.setData( newObj );	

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
		
		// name and repositoryId are passed to the facade unchanged; any '%' or '*' handling
		// happens there.
		bObjList = upf_.getUserPreferenceList(name, repositoryId, bs);	
		
		// A null or empty list leaves the wrapper's data unset, so the client gets no data field
		// rather than an empty list.
		if (bObjList != null && bObjList.size() != 0) {
			List<UserPreferenceDTO>           objList = new ArrayList<>();
			UserPreferenceDTO obj     = null;
			for (BuserPreference bObj : bObjList) {	
				// detail decides how much of each preference is copied into its DTO.
				obj     = ObjCopyUtil.copyObj(bObj, detail);
				objList.add(obj );
			}		
			
			wrapper.setData(objList);
		}	
		
    	// The exit log with elapsed milliseconds is written only when no exception was thrown
    	// above.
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

		// Unlike the list endpoint, the copy here always asks for details (true).
		BuserPreference bObj = upf_.getUserPreference(userPreferenceId, bs);		
		UserPreferenceDTO obj  = ObjCopyUtil.copyObj(bObj, true);
		wrapper.setData(obj);	

		// A null result from the copy is reported as ObjNotFoundException. Setting the data first
		// has no effect on that path.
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

		// The second argument is always null from this endpoint, and codeSetDetail may be null
		// when the query parameter is absent.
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
		
		// On success the response is an empty wrapper with status 200.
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

		// A null body returns null instead of a ResponseEntity, so no wrapper is written.
		if (paramDTO == null)
			 return null;
		
		SimpleListDTO<String>  objList = null;
		// A null report type and an unsupported report type fail with the same message.
		if (paramDTO.getReportType() == null)
			 throw new Exception("Unknow report type");

		// Matching ignores case, so "filterreport" is handled the same as "FilterReport". This is
		// the only report type handled here.
		if (paramDTO.getReportType().equalsIgnoreCase("FilterReport")) {		
			// repositoryId comes from the path, while the remaining report parameters come from
			// the body.
			objList = repoUtil.getCustomSnapshotValueList(repositoryId, paramDTO, bs);
			wrapper.setData( objList );	
	    	logger.log(Level.FINE, "Exit repositoryId: " + (repositoryId == null? "NA": repositoryId) +  ", elapsed time: " + (System.currentTimeMillis() - start));			
			return new ResponseEntity<>(wrapper, HttpStatus.OK);
		}
		
		// Reached for any report type other than FilterReport.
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

		// reportType is passed through without checks, and the helper decides which types it
		// accepts.
		List<LabelValueDTO>  objList = repoUtil.getReportAttrList(repositoryId, reportType, bs);
		wrapper.setData( objList );		
				
		return new ResponseEntity<>(wrapper, HttpStatus.OK);
	}
}
