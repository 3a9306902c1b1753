package com.mitevan.epim.restservice.controller;

import com.mitevan.epim.restservice.RestServiceUtil;
import com.mitevan.epim.restservice.controller.util.ObjCopyUtil;
import com.mitevan.epim.restservice.controller.util.RepoUtil;
import com.mitevan.epim.restservice.model.ExportTemplateNodeDTO;
import com.mitevan.epim.restservice.model.ImportTemplateNodeDTO;
import com.mitevan.epim.restservice.model.LabelValueSimpleDTO;
import com.mitevan.epim.restservice.model.PromotionPropertiesConfigDto;
import com.mitevan.epim.restservice.model.RepositoryAttrMappingDTO;
import com.mitevan.epim.restservice.model.RepositoryFolderListDTO;
import com.mitevan.epim.restservice.model.TriggerPropertiesConfigDTO;
import com.mitevan.epim.restservice.model.WrapperDTO;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BrepositoryGroup;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.PagedArrayList;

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
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints for repository-level settings. Every handler follows the same steps: it takes the
 * session id from the Spring Security context, validates it, delegates to RepoUtil or
 * RepositoryFacade, and wraps the result in a WrapperDTO with status 200. Errors are not caught
 * here; they leave each handler as thrown exceptions.
 */
@Api(tags = { "Repository API" })
@RestController
public class RepositoryController {

	// Spring creates one instance of a @RestController by default, so this helper and repoUtil are
	// shared by all concurrent requests and must not keep per-request state.
	private RestServiceUtil restUtil = new RestServiceUtil();

    // Uses the "com.mitevan.epim.io" category rather than this class's name, so the FINE
    // entries below follow that logger's level settings.
    protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
	private RepoUtil repoUtil = new RepoUtil();

    // Returns the label/value links for syncing this staging repository's definition to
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
        // repositoryId is logged as "NA" when absent, so the log line never prints "null".
        logger.log(Level.FINE, new StringBuilder("Enter  repositoryId: ")
                .append(repositoryId == null ? "NA" : repositoryId).toString());
        // The elapsed time is logged only on the normal exit path. If the util throws, the
        // exception propagates and no exit line is written.
        long start = System.currentTimeMillis();

        //check the session
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        // The next line reads bs.getBuser().getUserId() with no null check, so this call must
        // either return a session that has a user or throw.
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId()).toString());

        //delegate to the repository util
        List<LabelValueSimpleDTO> objList = repoUtil.getLinksForSyncRepoToProduction(repositoryId, bs);

        wrapper.setData(objList);

        logger.log(Level.FINE, new StringBuilder("Exit repositoryId: ")
                .append(repositoryId == null ? "NA" : repositoryId)
                .append(", elapsed time: ").append(System.currentTimeMillis() - start).toString());

        return new ResponseEntity(wrapper, HttpStatus.OK);

    }

    // Returns the repository's validation model as a node tree built by the util.
    @RequestMapping(value = "/api/repositories/{repositoryId}/validationModel", method = RequestMethod.GET,
            produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Get validation model for a repository", notes = "Retrieve validation model for a repository")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "path")})
    public ResponseEntity<WrapperDTO<ImportTemplateNodeDTO>> getImportTemplateNodeTree(
            @PathVariable Long repositoryId) throws Exception {
        WrapperDTO wrapper = new WrapperDTO<>();

        //check the session
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId()).toString());

        //delegate to the repository util
        ExportTemplateNodeDTO obj = repoUtil.getRepoValidationModelNodeTree(repositoryId, bs);
        wrapper.setData(obj);
        return new ResponseEntity(wrapper, HttpStatus.OK);
    }

    // Hands the caller's node tree to the util unchanged. The selection and linkId rules in the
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
        Bsession bs = restUtil.validateSession(sessionId, null);
        //delegate to the repository util
        repoUtil.updateRepoValidationModelNodeTree(repositoryId, templateNode, bs);

        // The wrapper carries no data, so success is signalled only by the 200 status. A failed
        // update surfaces as an exception from the util.
        return new ResponseEntity(wrapper, HttpStatus.OK);
    }

    // Removes the validation model for the given repository through the util. On success the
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

        return new ResponseEntity(wrapper, HttpStatus.OK);
    }

    // Takes no repository id, so the returned list is the same for every repository.
    @RequestMapping(value = "/api/repositories//attrPropValuesList", method = RequestMethod.GET, produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Get attribute properties possible list values", notes = "Get attribute properties possible list values, for right now this only includes calculation IND and calculation URL fields.")
    public ResponseEntity<WrapperDTO<List<RepositoryAttrMappingDTO>>> getRepositoryAttrPropValuesList()
            throws Exception {
        WrapperDTO wrapper = new WrapperDTO<>();

        long start = System.currentTimeMillis();

        //check the session
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId()).toString());

        //collect the calculation JSP file names
        ArrayList<String> jspFileNameList = new ArrayList<String>();

		// The value returned by the util replaces the local list, so whatever it returns is what
		// gets sent. The null second argument means the list is not tied to any repository.
		jspFileNameList = repoUtil.getCalculationJspList(jspFileNameList,null);


        //set the list to the DTO to be returned to the caller
       wrapper.setData(jspFileNameList);

        logger.log(Level.FINE,
                new StringBuilder("Exit getRepositoryAttrPropValuesList: ").append(", elapsed time: ")
                        .append(System.currentTimeMillis() - start).toString());

        return new ResponseEntity(wrapper, HttpStatus.OK);
    }

    // Reads the promotion settings stored in the repository's JSON properties and returns them as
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
        wrapper.setData(obj);


        logger.log(Level.FINE,
                new StringBuilder("Exit repositoryId: ").append(repositoryId == null ? "NA" : repositoryId)
                        .append(", elapsed time: ").append(System.currentTimeMillis() - start).toString());

        return new ResponseEntity(wrapper, HttpStatus.OK);

    }


    // Stores the given promotion settings in the repository's JSON properties. The response data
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
        repoUtil.updateRepositoryJsonProperties(repositoryId, newObj, bs);
        // Data is left explicitly null, so the caller gets only the status and an empty envelope.
        wrapper.setData(null);
        return new ResponseEntity(wrapper, HttpStatus.OK);
    }

    // Reads the trigger settings stored in the repository's JSON properties.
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
        wrapper.setData(obj);
        logger.log(Level.FINE,
                new StringBuilder("Exit repositoryId: ").append(repositoryId == null ? "NA" : repositoryId)
                        .append(", elapsed time: ").append(System.currentTimeMillis() - start).toString());

        return new ResponseEntity(wrapper, HttpStatus.OK);
    }

    // Stores the given trigger settings. Unlike the promotion update, this returns the util's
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
        // The util's message is the only feedback the caller receives; data is always null.
        wrapper.setMessage(message);
        wrapper.setData(null);
        return new ResponseEntity(wrapper, HttpStatus.OK);
    }

    // Lists the repository folders visible to the session. The facade supplies the groups, and
    // each one is copied into a DTO.
    @RequestMapping(value = "/api/repositories/folders", method = RequestMethod.GET,
            produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "Get list of Repository Folders", notes = "Return a list of Repository Folders")
    public ResponseEntity<WrapperDTO<RepositoryFolderListDTO>> getRepositoryFolderList()
            throws Exception {
        WrapperDTO wrapper = new WrapperDTO<>();

        List<RepositoryFolderListDTO> finalList = new ArrayList<RepositoryFolderListDTO>();

        //check the session
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = restUtil.getSessionId(auth);
        Bsession bs = restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder("bsession userId: ").append(bs.getBuser().getUserId()).toString());
        //call facade

        PagedArrayList<BrepositoryGroup> reposFolderListDetailObj = new PagedArrayList<BrepositoryGroup>();
        // This replaces the empty list built above. A null result is handled below; an empty
        // result just produces an empty list.
        reposFolderListDetailObj = RepositoryFacade.getInstance().getRepositoryFolderList(bs);
        if (reposFolderListDetailObj != null) {
            for (BrepositoryGroup obj: reposFolderListDetailObj) {
                // Produces one DTO per group, in the order the facade returned them.
                RepositoryFolderListDTO reposFolderList = ObjCopyUtil.copyObj(obj);

                finalList.add(reposFolderList);
            }
        } else {
            // The message is set only when the facade returns null. A non-null but empty result
            // goes back with no message.
            wrapper.setMessage("There is no Repository Folder List");
        }
        // Data is always a list, never null, even when the facade returned null.
        wrapper.setData(finalList);


        return new ResponseEntity(wrapper, HttpStatus.OK);
    }
}
