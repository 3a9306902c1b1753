package com.mitevan.epim.restservice.controller;

import com.mitevan.epim.restservice.RestServiceUtil;
import com.mitevan.epim.restservice.controller.util.ObjCopyUtil;
import com.mitevan.epim.restservice.controller.util.RepoUtil;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.ExportTemplateDTO;
import com.mitevan.epim.restservice.model.LabelValueDTO;
import com.mitevan.epim.restservice.model.SearchConfigDTO;
import com.mitevan.epim.restservice.model.WrapperDTO;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BgroupUser;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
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
 * REST endpoints for a repository's export templates and its search configs. Every handler first
 * resolves the caller's session from the Spring Security context, and all data calls run under
 * that session.
 */
@Api(tags = { "Repository API" })
@RestController
public class RepositoryController {
    private RestServiceUtil restUtil = new RestServiceUtil();
    // Spring builds one controller instance per context by default, so these helpers are shared by
    // every request.
    private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
    protected static EPIMLogger logger = RepositoryController.logManager.getLogger("com.mitevan.epim.io");
    private RepoUtil repoUtil = new RepoUtil();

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
        // The session is used without a null check below, so every handler relies on
        // validateSession returning a session with a user.
        Bsession bs = this.restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder().append("bsession userId: ").append(bs.getBuser().getUserId().longValue()).toString());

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
        // The id is logged as "NA" when null, which keeps the log line from throwing.
        logger.log(Level.FINE, new StringBuilder().append("Enter  repositoryId: ").append(repositoryId == null ? "NA" : repositoryId.longValue()).toString());
        // Start time for the elapsed time written in the exit log line.
        long start = System.currentTimeMillis();

        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String sessionId = this.restUtil.getSessionId(auth);
        Bsession bs = this.restUtil.validateSession(sessionId, null);
        logger.log(Level.FINE, new StringBuilder().append("bsession userId: ").append(bs.getBuser().getUserId().longValue()).toString());
        List<BtextSearchConfig> bObjList = null;
        // A non-empty name switches to a single lookup by name, so the list then holds zero or one
        // config. An empty string is treated like no name.
        if ((name != null) && (name.length() != 0)) {
            bObjList = new ArrayList();
            BtextSearchConfig bObj = this.rf_.getTextSearchConfigByName(name, null, repositoryId, detail, bs);
            if (bObj != null)
                bObjList.add(bObj);
        } else {
            bObjList = this.rf_.getTextSearchConfigList(repositoryId, detail, bs);
        }

        // A null or empty result leaves the wrapper's data unset, and the response is still 200.
        if ((bObjList != null) && (bObjList.size() != 0)) {
            List<SearchConfigDTO> objList = new ArrayList();

            Long userId = bs.getBuser().getUserId();
            // The same value 1 is compared with the user id, with each group id and with the
            // shared indicator.
            Long sysUserId = Long.valueOf(1L);

            boolean isAdminGroup = false;
            // Membership in any group whose id is 1 grants full visibility. The loop keeps going
            // after a match, but the flag is never reset.
            if ((bs.getBuser().getBgroupUsers() != null) && (!bs.getBuser().getBgroupUsers().isEmpty())) {
                Set bgUsers = bs.getBuser().getBgroupUsers();
            	for(Object gu : bgUsers){
                	BgroupUser bgroupUser = (BgroupUser)gu;
                    if (bgroupUser.getBgroup().getGroupId().equals(sysUserId))
                        isAdminGroup = true;
                }
            }

            // The system user and admin group members see every config; others only their own or shared ones
            if ((userId.equals(sysUserId)) || (isAdminGroup)) {
                for(BtextSearchConfig bObj : bObjList){
                    SearchConfigDTO obj = ObjCopyUtil.copyObj(bObj, detail);
                    objList.add(obj);
                }
            } else {
                // Non-admins see only configs they created or ones whose shared indicator is 1.
                for(BtextSearchConfig bObj : bObjList){
                    // A config with a null creator or a null shared indicator is hidden from
                    // non-admins, even from the user who created it. This must stay in step with
                    // isSearchConfigVisible.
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

        BtextSearchConfig bObj = this.rf_.getTextSearchConfigById(searchConfigId, bs);
        // The visibility check runs only on a found config. A hidden config gets the same
        // not-found error as a missing one, so a caller cannot tell that it exists.
        if ((bObj != null) && (!isSearchConfigVisible(bObj, bs))) {
            throw new ObjNotFoundException("Search config", searchConfigId);
        }
        // The single-config endpoint always copies with full detail.
        SearchConfigDTO obj = ObjCopyUtil.copyObj(bObj, true);
        wrapper.setData(obj);
        // The wrapper's data was set before this check, but the exception discards the response,
        // so a null copy never returns a body.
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

        // A null map leaves the data unset, and the response is still 200. Both parameters are
        // optional and are passed through as they are, nulls included.
        TreeMap bObj = this.repoUtil.getSearchTypeList(repositoryId, linkId, bs);
        if (bObj != null) {
            wrapper.setData(bObj);
        }

        return new ResponseEntity(wrapper, HttpStatus.OK); 
    }

    // The system user and admin group members see every config; others only their own or shared ones
    private boolean isSearchConfigVisible(BtextSearchConfig bObj, Bsession bs) {
        Long userId = bs.getBuser().getUserId();
        Long sysUserId = Long.valueOf(1L);
        if (userId.equals(sysUserId))
            return true;
        // A null group set skips the admin check and falls through to the owner or shared test.
        if (bs.getBuser().getBgroupUsers() != null) {
            for (Object gu : bs.getBuser().getBgroupUsers()) {
                if (((BgroupUser) gu).getBgroup().getGroupId().equals(sysUserId))
                    return true;
            }
        }
        // Either null field hides the config, even from its creator.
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

        // A null list leaves the data unset, and the response is still 200.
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

        // The create works on the DTO from the request body. The id read below is whatever value
        // createSearchConfig leaves on it.
        this.repoUtil.createSearchConfig(repositoryId, searchConfige, bs);
        // The wrapper holds the same DTO instance, so the link added below appears in the response
        // body.
        wrapper.setData(searchConfige);

        // methodOn records the call instead of running a request. The link is built from the
        // config id read after the create step.
        ControllerLinkBuilder controllerLinkBuilder = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(RepositoryController.class).getUserPreferenceById(searchConfige.getTextSearchConfigId()));
        Link link = controllerLinkBuilder.withSelfRel();
        // Any links that came in with the request body are cleared, so the response carries
        // exactly one self link.
        searchConfige.removeLinks();
        searchConfige.add(link);

        HttpHeaders headers = new HttpHeaders();
        // The Location header uses the same URI as the self link.
        headers.setLocation(controllerLinkBuilder.toUri());

        // The status passed to ResponseEntity is what the client gets, so this returns 201 despite
        // the OK in the annotation.
        return new ResponseEntity(wrapper, headers, HttpStatus.CREATED);
    }
}
