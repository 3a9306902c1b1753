package com.mitevan.epim.restservice.controller;

import com.mitevan.epim.restservice.RestServiceUtil;
import com.mitevan.epim.restservice.controller.util.RepoUtil;
import com.mitevan.epim.restservice.model.LabelValueSimpleDTO;
import com.mitevan.epim.restservice.model.RepositoryGroupDTO;
import com.mitevan.epim.restservice.model.RepositorySequenceDTO;
import com.mitevan.epim.restservice.model.WrapperDTO;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bsession;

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
 * Every endpoint follows the same order. It resolves the caller's Bsession from the Spring
 * Security authentication, then delegates to RepoUtil with that session. A Spring controller is a
 * singleton by default, so the fields below are shared by all concurrent requests.
 */
@Api(tags = {"Repository API"})
@RestController
public class RepositoryController {
	
	// A single instance serves every request handled by this controller.
	private RestServiceUtil restUtil = new RestServiceUtil();
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
    // A single instance serves every request handled by this controller, so RepoUtil calls run
    // concurrently on it.
    private RepoUtil repoUtil = new RepoUtil();
    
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

        // The log line dereferences bs, its Buser and the boxed userId. If any of them is null,
        // the request fails here, before RepoUtil is called.
        logger.log(Level.FINE, "bsession userId: " + (bs.getBuser().getUserId()).longValue());
        
        // variantInd is a primitive boolean, and Spring binds false when the parameter is absent.
        // So a missing variantInd selects "0" and true selects "1". RepoUtil receives the code as
        // a String.
        String typeCode = "0";
        if (variantInd)
        	typeCode = "1";

        // codeSetDetail is null when the query parameter is absent. It is passed through
        // unchanged.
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

        // A missing snapshotJobType is rejected by Spring before this method runs because the
        // parameter is required. A missing dropSnapshotTableInd binds as false.
        Long obj = repoUtil.createSnapShotJob(repositoryId, snapshotJobType, dropSnapshotTableInd, bs);
        wrapper.setData(obj);

    	// The status inside the ResponseEntity is what the client receives, so this call answers
    	// 201 whatever the annotation on the method says.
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
    	// The raw WrapperDTO is what lets a String be stored below. The response data is the text
    	// "Success", not a RepositoryGroupDTO, even though the return type names one.
    	WrapperDTO wrapper = new WrapperDTO ();
    
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, "bsession userId: " + (bs.getBuser().getUserId()).longValue());

		// When this call completes without throwing, the response is "Success" with 201. No id or
		// created object is returned to the caller.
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
    
    	// The raw type lets the String result be stored even though the declared return type names
    	// RepositoryGroupDTO.
    	WrapperDTO wrapper = new WrapperDTO ();
    	
        // Get the Spring Security authentication token and resolve the Bsession from its session id.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, "bsession userId: " + (bs.getBuser().getUserId()).longValue());


        // A false result still returns HTTP 200. Callers must check the "Failure" or "Success"
        // text in the body to know whether anything was deleted.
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
    	// The raw type lets the String "Success" be stored as the data, whatever the declared
    	// generic type says.
    	WrapperDTO wrapper = new WrapperDTO ();
    	
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, "bsession userId: " + (bs.getBuser().getUserId()).longValue());

        // The group id comes from the path and is passed separately from the body, so RepoUtil
        // receives both the URL id and whatever the DTO holds.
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
    	// The raw type lets an ArrayList be stored as the data even though the declared return
    	// type names a single RepositorySequenceDTO.
    	WrapperDTO wrapper = new WrapperDTO ();
    	
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, "bsession userId: " + (bs.getBuser().getUserId()).longValue());

        // This cast requires getRepositorySequenceList to return an ArrayList or null. Any other
        // List implementation throws ClassCastException here, before anything is written to the
        // wrapper.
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
    	// The raw type lets the String "Success" be stored as the data despite the declared
    	// generic type.
    	WrapperDTO wrapper = new WrapperDTO ();
    
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, "bsession userId: " + (bs.getBuser().getUserId()).longValue());

		// When this call completes without throwing, the response is "Success" with 201. No id or
		// created object is returned to the caller.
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
    
    	// The raw type lets the String result be stored as the data despite the declared generic
    	// type.
    	WrapperDTO wrapper = new WrapperDTO ();
    	
        // Get the Spring Security authentication token and resolve the Bsession from its session id.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, "bsession userId: " + (bs.getBuser().getUserId()).longValue());

        // A false result still returns HTTP 200. Only the "Failure" or "Success" text in the body
        // tells the outcome.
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
    	// The raw type lets the String "Success" be stored as the data despite the declared
    	// generic type.
    	WrapperDTO wrapper = new WrapperDTO ();
    	
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, "bsession userId: " + (bs.getBuser().getUserId()).longValue());

        // Only the request body reaches the update, so the sequence that gets changed is the one
        // the DTO identifies. The {sequenceId} path segment is not bound to any parameter.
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

        // The map returned by RepoUtil is placed into the wrapper as is. Its keys and values are
        // exactly what getRepositoryProperty produced.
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

        // repoId is bound as a String and passed through unconverted. Any parsing into a number
        // happens inside RepoUtil.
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
    	// The ternary keeps the log line from unboxing a null id.
    	logger.log(Level.FINE, "Enter  repositoryId: " + ((repositoryId==null)? "NA": repositoryId.longValue()));
    	
    	// Timing starts before session validation, so the logged elapsed time covers validation as
    	// well as the lookup.
    	long start = System.currentTimeMillis();
    	
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);

        logger.log(Level.FINE, "bsession userId: " + (bs.getBuser().getUserId()).longValue());

        // page, pageSize and linkId are null when absent. This controller applies no default and
        // passes them to RepoUtil as they are.
        List<LabelValueSimpleDTO> obj = repoUtil.getAttrExistingValueList(repositoryId, attrId, linkId,page, pageSize, bs);
        
    	// This line is reached only when the lookup does not throw, so failed requests log an
    	// entry line without an exit line.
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
    	
    	// No data is ever set on this wrapper, so a successful sync returns an empty WrapperDTO
    	// with 200.
    	WrapperDTO<Void> wrapper = new WrapperDTO<Void> ();
    	logger.log(Level.FINE, "Enter  repositoryId: " + ((repositoryId==null)? "NA": repositoryId.longValue()));
    	
    	// Timing starts before session validation, so the logged elapsed time includes it.
    	long start = System.currentTimeMillis();
    	
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);

        logger.log(Level.FINE, "bsession userId: " + (bs.getBuser().getUserId()).longValue());
        
        // Each indicator is false when its query parameter is absent, and linkIdList is null when
        // absent. For example, a request with only snapShotInd=true passes true, false, false,
        // false, false, null.
        repoUtil.syncRepoToProduction(repositoryId, snapShotInd, indexInd, attrDefaultInd, calloutInd, summaryInd, linkIdList, bs);
    	// This line is reached only when the sync does not throw.
    	logger.log(Level.FINE, "Exit repositoryId: " + ((repositoryId==null)? "NA": repositoryId.longValue()) + ", elapsed time: " + (System.currentTimeMillis()-start));
    	
    	return new ResponseEntity<WrapperDTO<Void>>( wrapper, HttpStatus.OK );
    }
    
}
