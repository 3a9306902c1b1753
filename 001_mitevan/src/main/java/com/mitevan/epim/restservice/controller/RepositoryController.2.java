package com.mitevan.epim.restservice.controller;

import com.mitevan.epim.restservice.RestServiceUtil;
import com.mitevan.epim.restservice.controller.util.ObjCopyUtil;
import com.mitevan.epim.restservice.controller.util.RepoUtil;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.LinkRelationshipDTO;
import com.mitevan.epim.restservice.model.RepositoryDTO;
import com.mitevan.epim.restservice.model.RepositoryGroupDTO;
import com.mitevan.epim.restservice.model.WorkFlowSettingDTO;
import com.mitevan.epim.restservice.model.WrapperDTO;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BrepositoryGroup;
import com.mitevan.epim.shared.model.Bsession;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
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
 * REST endpoints for repositories, repository groups and link relationships. Every handler follows
 * the same order: resolve the session id from the current Spring Security authentication, validate
 * it into a Bsession, then delegate to a facade or RepoUtil and wrap the result in a WrapperDTO.
 */
@Api(tags = { "Repository API" })
@RestController
public class RepositoryController {
    // Spring creates one controller instance by default, so these fields are shared by every
    // concurrent request; each facade is obtained once, when the controller is built.
    private RestServiceUtil restUtil = new RestServiceUtil();

    private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();

    private RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();
    // Static, so one logger serves every instance under the same category name.
    protected static EPIMLogger logger = RepositoryController.logManager.getLogger("com.mitevan.epim.io");

    private RepoUtil repoUtil = new RepoUtil();

    @RequestMapping(value = "/api/repositories/{repositoryId}/workFlowSetting", method = RequestMethod.GET, produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Get summary attribute for a repository", notes = "Retrieve list of summary attributes." )
	@ApiImplicitParams({
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "path")
	})
	public ResponseEntity<WrapperDTO<WorkFlowSettingDTO>> getRepositoryWorkflowSetting(@PathVariable Long repositoryId) throws Exception {  
       	WrapperDTO<WorkFlowSettingDTO> wrapper = new WrapperDTO<WorkFlowSettingDTO>();
       	logger.log(Level.FINE, "Enter " + " repositoryId: " + (repositoryId == null? "NA" : repositoryId));
              // Wall-clock milliseconds. The exit log reports the difference, and a thrown
              // exception skips that log entirely.
              long start = System.currentTimeMillis();
        
    	   Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    	   String sessionId = restUtil.getSessionId(auth);
           // The session is dereferenced on the next line, so this code relies on validateSession
           // returning a session or throwing. Any exception from here on propagates out of the
           // handler through its throws clause.
           Bsession bs = restUtil.validateSession(sessionId, null);
           logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId());
          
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
           
           // The whole DTO is handed over in one call. Per the operation notes, the setting list
           // replaces the existing mappings instead of merging with them.
           repoUtil.updateRepositoryWorkflowSetting(repositoryId, newObj, bs);
           // Data is left null on purpose, so the 200 response carries no id even though the
           // wrapper is typed Long.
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

        // The facade's list is returned unchanged as data, whether it is empty or not.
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
        // No dependency check happens here. The operation notes direct callers to the dependencies
        // endpoint before deleting.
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
        // A non-empty name does a single lookup by name, so the result holds zero or one group. An
        // absent or empty name returns the full group list. The name is passed on exactly as
        // given, including any trailing '%' or '*'.
        if(name != null && name.length() != 0) {
            bObjList = new ArrayList<BrepositoryGroup>();
            BrepositoryGroup brg = rf_.getRepositoryGroupByName(name, bs, true);
            if(brg != null) {
                bObjList.add(brg);
            }
        } else {
            bObjList = rf_.getRepositoryGroupList(bs);
        }
        
        // Both branches feed the same conversion, so an unmatched name yields an empty list with
        // 200. getRepositoryGroupById raises not-found in the same case.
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
        
        List<BrepositoryGroup> bObjList = new ArrayList<BrepositoryGroup> ();
        // At most one group comes back. When none is found, the list stays empty and the check
        // below turns that into not-found.
        BrepositoryGroup brg = rf_.getRepositoryGroupById(repositoryGroupId, bs);
        if(brg != null) {
            bObjList.add(brg);
        }
        
        List<RepositoryGroupDTO> repoGroupList =  repoUtil.getRepositoryGroupList(bObjList, bs); 
        // A null or empty conversion result means the group was not found. That raises
        // ObjNotFoundException instead of returning 200 with empty data, and the exit log is
        // written only on the success path.
        if(repoGroupList != null && repoGroupList.size() != 0) {
            logger.log(Level.FINE, "Exit" + " repositoryGroupId: " + (repositoryGroupId == null? "NA" : repositoryGroupId) + ", elapsed time: " + (System.currentTimeMillis() - start));
            RepositoryGroupDTO obj = repoGroupList.get(0);
            wrapper.setData(obj);
            return new ResponseEntity<WrapperDTO<RepositoryGroupDTO>>(wrapper, HttpStatus.OK);
        } else {
            throw new ObjNotFoundException("Repository group", repositoryGroupId);
        }
    }  
    
    // checkViewFlag is a primitive boolean, so Spring binds false when the query parameter is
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
         
         // The group id and flag are handed over unchanged, and the list is returned as produced,
         // without further filtering here.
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
        
        List<BlinkRelationship> bObjList = rlf_.getParentLinkRelationshipList(repositoryId, true, bs);
        // When the facade returns null or an empty list, data is never set. The response then
        // carries a wrapper with no data, not an empty list.
        if(bObjList != null && bObjList.size() != 0) {
            List<LinkRelationshipDTO> objList = new ArrayList<LinkRelationshipDTO> (); 
            for(BlinkRelationship bObj : bObjList) {
                // Each business object becomes a new DTO, and the DTOs keep the facade's order.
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
        
        List<BlinkRelationship> bObjList = rlf_.getChildLinkRelationshipList(repositoryId, true, bs);
        // Same rule as the parent links: a null or empty result leaves data unset.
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
        logger.log(Level.FINE, "linkTypecode :" + linkTypeCode);
        
        // Both branches below always replace this list, so its initial empty value never reaches
        // the response.
        List<LinkRelationshipDTO> objList = new ArrayList<LinkRelationshipDTO> ();
        // Only the exact string "3" selects the overload that passes the link type code on. Null,
        // empty or any other value falls back to the unfiltered lookup, and the code is then
        // ignored.
        if((linkTypeCode != null) && (linkTypeCode.equalsIgnoreCase("3"))) {
        	objList = repoUtil.getRepositoryLinkRelationshipList(repositoryId, detail,linkTypeCode, bs);
        } else {
        objList = repoUtil.getRepositoryLinkRelationshipList(repositoryId, detail, bs);
        }
        
        wrapper.setData(objList);
        logger.log(Level.FINE, "Exit" + " repositoryId: " + (repositoryId == null? "NA" : repositoryId) + ", elapsed time: " + (System.currentTimeMillis() - start));
        return new ResponseEntity<WrapperDTO<LinkRelationshipDTO>>(wrapper, HttpStatus.OK);
    }
}
