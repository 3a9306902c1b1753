package com.mitevan.epim.restservice.controller;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

import com.mitevan.epim.restservice.RestServiceUtil;
import com.mitevan.epim.restservice.controller.util.ItemUtil;
import com.mitevan.epim.restservice.controller.util.ObjCopyUtil;
import com.mitevan.epim.restservice.controller.util.RepoUtil;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.ExportTemplateDTO;
import com.mitevan.epim.restservice.model.HierarchyValueDTO;
import com.mitevan.epim.restservice.model.ImportTemplateDTO;
import com.mitevan.epim.restservice.model.ItemListPermissionDTO;
import com.mitevan.epim.restservice.model.MainTableHeaderDTO;
import com.mitevan.epim.restservice.model.SavedSetDTO;
import com.mitevan.epim.restservice.model.SavedSetUpdateDTO;
import com.mitevan.epim.restservice.model.WrapperDTO;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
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
 * This contains a bunch of endpoints in the
 * repository. The endpoint can be listed here instead of creating a server
 * sepearte class. The URL will be like this:
 * /api/repositories/{repositoryId}/mainTableHeaders
 */
@Api(tags = {"Repository API"})
@RestController
public class RepositoryController {

    // These helper fields belong to the controller instance, so every request handled by this
    // controller uses the same objects.
    private RestServiceUtil restUtil = new RestServiceUtil();
    private SavedSetFacade saf_ = SavedSetFacade.getNewInstance();

    // A single static logger shared by all endpoints. The FINE entries below record the session
    // user and, for some endpoints, entry, exit and elapsed time.
    protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
    
    private RepoUtil repoUtil = new RepoUtil();
    private ItemUtil itemUtil = new ItemUtil();


    /*================================ item list permission ================================================ */


    @RequestMapping(path = "/api/repositories/{repositoryId}/itemListPermission",
            method = RequestMethod.GET,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    @ApiOperation(value = "Get repository item listing page permission",
            notes = "Retrieve permission on item listing page for a repository with specified ID.  This can be used to enable/disable menu and buttons on listing page.")
    @ApiImplicitParams({
            // The Swagger annotations only describe the parameter in the generated docs. The
            // binding itself comes from @PathVariable and @RequestParam on the method signature.
            @ApiImplicitParam(name = "repositoryId",
                    value = "Repository ID", dataType = "long", paramType = "path", required = true)
    })
    public ResponseEntity<WrapperDTO<ItemListPermissionDTO>> getRepositoryItemListPermission(@PathVariable Long repositoryId,
                    @RequestParam(name = "", required = false) Long userPreferenceId
                    ) throws Exception {
        WrapperDTO<ItemListPermissionDTO> wrapper = new WrapperDTO<>();
        // Every endpoint first turns the Spring Security authentication into a session id and
        // validates it. The resulting Bsession is passed to every later facade or util call.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        // This log line reads the user through bs.getBuser().getUserId(), so it assumes the
        // validated session carries a user with an id.
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId().longValue()).toString());

        // userPreferenceId is optional and is null when the query parameter is absent. The null is
        // passed through to repoUtil unchanged.
        ItemListPermissionDTO objList = repoUtil.getItemListPermission(repositoryId,userPreferenceId, bs);
        wrapper.setData(objList);
        return new ResponseEntity<WrapperDTO<ItemListPermissionDTO>>(wrapper, HttpStatus.OK);
    }


    /*================================ saved set ================================================ */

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
        // detail is a primitive boolean, so Spring binds a missing query parameter as false.
        WrapperDTO<SavedSetDTO> wrapper = new WrapperDTO<>();
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId().longValue()).toString());

        // detail is passed to both the facade read and the copy, so the same flag decides how much
        // is loaded and how much is copied into the DTO.
        BsavedSet bObj = saf_.getSavedSet(savedSetId, detail, bs);
        SavedSetDTO obj = ObjCopyUtil.copyObj(bObj, detail);
        wrapper.setData(obj);

        // The data is set on the wrapper before this check, but a null obj throws, so no wrapper
        // is ever returned for a missing saved set.
        if (obj == null) {
            throw new ObjNotFoundException("Saved Set", savedSetId);
        }

        return new ResponseEntity<WrapperDTO<SavedSetDTO>>(wrapper, HttpStatus.OK);
    }


    // This endpoint answers 201 Created with a Location header, even though the annotation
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

        // The self link and Location below are built from savedSet.getSavedSetId(). This only
        // yields a usable URI if createSavedSet fills the id into the DTO it was given.
        repoUtil.createSavedSet(savedSet, bs);
        wrapper.setData(savedSet);

        // methodOn records the call to getSavedSetById instead of running it. This produces the
        // URI /api/savedSets/{id} with detail=false, and no lookup happens here.
        ControllerLinkBuilder controllerLinkBuilder = linkTo(methodOn(RepositoryController.class).getSavedSetById(savedSet.getSavedSetId(), false));
        Link link = controllerLinkBuilder.withSelfRel();
        // Any links that came in with the request body are dropped, so the response carries
        // exactly one self link.
        savedSet.removeLinks();
        savedSet.add(link);

        HttpHeaders headers = new HttpHeaders();
        // The Location header uses the same URI as the self link.
        headers.setLocation(controllerLinkBuilder.toUri());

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

    // The stored saved set is looked up by the path id. The body's own id is not used for the
    // lookup.
    WrapperDTO<SavedSetDTO> wrapper = new WrapperDTO<>();
    Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    String sessionId = restUtil.getSessionId(auth);
    Bsession bs = restUtil.validateSession(sessionId, null);
    logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId().longValue()).toString());
	    	
    // The existence check runs before itemUtil.updateSavedSet, so an unknown id fails without
    // attempting an update.
    BsavedSet bObj = saf_.getSavedSet(savedSetId, false, bs);
    if(bObj==null) {
    		throw new Exception("Saved set not found for ID " + savedSetId);
    }
	
    // The DTO returned by the util is what gets sent, not newObj.
    SavedSetDTO obj = itemUtil.updateSavedSet(bObj, newObj, bs);
    
    // The self link uses the id of the stored object, i.e. the path id, with detail=false.
    ControllerLinkBuilder controllerLinkBuilder = linkTo(methodOn(RepositoryController.class).getSavedSetById(bObj.getSavedSetId(), false));
    Link link = controllerLinkBuilder.withSelfRel();
    // Existing links are replaced so the returned object has a single self link.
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
            // repositoryId is a required query parameter here, not part of the path. A request
            // without it is rejected during binding.
            @ApiImplicitParam(name = "repositoryId", value = "Repository ID", dataType = "long", paramType = "query", required = true)
    })
    public ResponseEntity<WrapperDTO<SavedSetDTO>> promoteSavedSet(@PathVariable Long savedSetId,
                                                                   @RequestParam(name = "repositoryId", required = true) Long repositoryId) throws Exception {
        // Only the saved set record is promoted. Per the operation notes, only the part related to
        // repositoryId is promoted.
        WrapperDTO<SavedSetDTO> wrapper = new WrapperDTO<>();
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId().longValue()).toString());

        // The response carries whatever repoUtil returns. No self link is added on this endpoint.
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
        // Session validation happens before the null-body check, so even that early return needs a
        // valid session.
        WrapperDTO<SavedSetDTO> wrapper = new WrapperDTO<>();
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId().longValue()).toString());

        // With a null update object the method returns null instead of a ResponseEntity, and the
        // saved set is never read.
        if (savedSetUpdateDTO == null)
            return null;

        // A missing saved set throws before any item is linked or unlinked.
        BsavedSet bObj = saf_.getSavedSet(savedSetId, false, bs);
        if(bObj==null) {
        		throw new Exception("Saved set not found for ID " + savedSetId);
        }
    	
        // Linking by item id alone does not add that item's repository to the saved set. The
        // operation notes say an update call is needed for that.
        SavedSetDTO obj = itemUtil.linkItemToSavedSet(bObj, savedSetUpdateDTO, bs);
        
        // The self link uses the stored saved set's id with detail=false, replacing any links on
        // the returned object.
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

        // The wrapper is returned empty. A successful delete is signalled only by the 200 status.
        WrapperDTO<Void> wrapper = new WrapperDTO<>();
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId().longValue()).toString());

        // Any failure in the delete surfaces as an exception from this call, and the empty wrapper
        // is then never returned.
        repoUtil.deleteSavedSet(savedSetId, bs);
        return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);
    }
    

    /*================================ main table header ================================================ */

    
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
        // A null repositoryId is logged as "NA" so the message can still be built.
        logger.log(Level.FINE, new StringBuilder("Enter  repositoryId: ").append(repositoryId==null?"NA":repositoryId).toString());
        // The elapsed time logged on exit starts before session validation, so it includes
        // validation as well as the header lookup.
        long start = System.currentTimeMillis();

        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId().longValue()).toString());

        // The first and fourth arguments are null. The operation notes describe this listing as
        // having no user preference.
        List<MainTableHeaderDTO> objList = repoUtil.getTableHeaderList(null, repositoryId, bs, null);
        logger.log(Level.FINE, new StringBuilder("Exit repositoryId: ").append(repositoryId==null?"NA":repositoryId).append(", elapsed time: ").append(System.currentTimeMillis()-start).toString());
        wrapper.setData(objList);
        return new ResponseEntity<WrapperDTO<List<MainTableHeaderDTO>>>(wrapper, HttpStatus.OK);
    }

    /*================================ repository hierarchy ================================================ */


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
        // This uses the same entry/exit timing pattern as the main table header endpoint, again
        // including session validation.
        WrapperDTO<List<HierarchyValueDTO>> wrapper = new WrapperDTO<>();
        logger.log(Level.FINE, new StringBuilder("Enter  repositoryId: ").append(repositoryId==null?"NA":repositoryId).toString());
        long start = System.currentTimeMillis();

        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId().longValue()).toString());

        // Per the operation notes, each entry's type is 0, 1 or 2 (restricted hierarchy,
        // hierarchy, taxonomy), and AttributeId is null for type 1.
        List<HierarchyValueDTO> objList = repoUtil.getHierarchListByRepoId(repositoryId, bs);
        wrapper.setData(objList);
        logger.log(Level.FINE, new StringBuilder("Exit repositoryId: ").append(repositoryId==null?"NA":repositoryId).append(", elapsed time: ").append(System.currentTimeMillis()-start).toString());
        return new ResponseEntity<WrapperDTO<List<HierarchyValueDTO>>>(wrapper, HttpStatus.OK);
    }


    /*================================ repository import config ================================================ */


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
        // includeExchangeTemplate and detail are primitive booleans, so a missing parameter binds
        // as false.
        WrapperDTO<List<ImportTemplateDTO>> wrapper = new WrapperDTO<>();
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId().longValue()).toString());

        // Only includeExchangeTemplate is forwarded. When it is false, the list holds import
        // templates only (typeCode 0 in the notes); exchange templates have typeCode 200.
        List<ImportTemplateDTO> objList = repoUtil.getImportTemplateList(repositoryId, includeExchangeTemplate, bs);
        wrapper.setData(objList);
        return new ResponseEntity<WrapperDTO<List<ImportTemplateDTO>>>(wrapper, HttpStatus.OK);
    }


    /*================================ repository export config ================================================ */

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
        // sortBy and typeCode are objects and stay null when omitted. detail binds as false when
        // omitted.
        WrapperDTO<List<ExportTemplateDTO>> wrapper = new WrapperDTO<>();
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId().longValue()).toString());

        // All three filters are forwarded unchanged, including nulls. The notes document typeCode
        // 101 as validation.
        List<ExportTemplateDTO> objList = repoUtil.getPubContextList(repositoryId, sortBy, typeCode, detail, bs);
        wrapper.setData(objList);
        return new ResponseEntity<WrapperDTO<List<ExportTemplateDTO>>>(wrapper, HttpStatus.OK);
    }


}
