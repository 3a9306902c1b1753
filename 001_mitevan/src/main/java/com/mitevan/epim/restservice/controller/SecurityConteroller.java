/*
 * Spring REST controller that serves security endpoints: attribute security filters and their
 * mappings per profile, object security maps, the logged-in user's security on one object,
 * attribute security for a repository, and group security for export templates. Every handler
 * starts the same way. It reads the current Authentication from SecurityContextHolder, turns it
 * into a session id with restUtil, and validates that id into a Bsession, which is then passed to
 * each SecurityUtil or PubFacade call. Results are put into a WrapperDTO and returned in a
 * ResponseEntity. Where the work returns a boolean, false becomes HTTP 400. The helper fields are
 * created once per controller instance, and no request data is kept in them between calls.
 */
package com.mitevan.epim.restservice.controller;

import com.mitevan.epim.restservice.RestServiceUtil;
import com.mitevan.epim.restservice.controller.util.ObjCopyUtil;
import com.mitevan.epim.restservice.controller.util.SecurityUtil;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.AttrSecurityFilterDTO;
import com.mitevan.epim.restservice.model.AttrSecurityFilterMappingDTO;
import com.mitevan.epim.restservice.model.AttrSecurityObjectDTO;
import com.mitevan.epim.restservice.model.AttributeSecurityFilterMappingWrapperDTO;
import com.mitevan.epim.restservice.model.GetGroupObjSecurityDTO;
import com.mitevan.epim.restservice.model.ObjSecDTO;
import com.mitevan.epim.restservice.model.ObjectSecurityObjectDTO;
import com.mitevan.epim.restservice.model.UpdateGroupObjSecurityDTO;
import com.mitevan.epim.restservice.model.WrapperDTO;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BobjSecurity;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.ObjectSecurityObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.HashMap;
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

@Api(tags = { "Security API" })
@RestController
public class SecurityConteroller {

	// Used by every handler to get the session id from the Authentication and validate it into a
	// Bsession.
	private RestServiceUtil restUtil = new RestServiceUtil();
	private SecurityFacade sf_ = SecurityFacade.getNewInstance();
	// Holds the actual security work; most handlers only bind parameters, call one method here,
	// and wrap what it returns.
	private SecurityUtil securityUtil = new SecurityUtil();
	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
	// Messages go to the "com.mitevan.epim.io" logger, so that logger's level controls output
	// from this class.
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
	// Loads export template pub contexts, so the group security endpoints can check that each
	// object id exists before reading or changing its security.
	private PubFacade pubf_ = PubFacade.getNewInstance();
	// Gives the localized text for the invalid permission bitmask message in the group security
	// update.
	private EnvironmentManager envMgr = EnvironmentManager.getInstance();

	// DELETE endpoint that removes an attribute security filter together with its mappings. The
	// body carries the boolean result of deleteAttrSecurityFilterMappingList, so a caller sees
	// true with 200 or false with 400.
	@RequestMapping(value = { "/api/profiles/attrSecurityFilters/{id}" }, method = { RequestMethod.DELETE }, produces = { "application/json" })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Delete attr security filter by id", notes = "Delete attr security mappings filter and mappings by attribute security filter id.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "id", value = "Attribute security filter mapping id", required = true, dataType = "long", paramType = "path"),	
	})
	public ResponseEntity<WrapperDTO<Boolean>> deleteAttrSecurityFilterMappingLIstById(@PathVariable Long id) throws Exception {
		WrapperDTO<Boolean> wrapper = new WrapperDTO<Boolean>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		// The Bsession returned here goes into the util call below; if validation throws, the
		// handler stops before any delete is attempted.
		Bsession bs = restUtil.validateSession(sessionId,  null);
		HttpStatus rtnStatus = HttpStatus.OK;
		ArrayList<AttrSecurityFilterMappingDTO> rtnObjList = new ArrayList<AttrSecurityFilterMappingDTO>();
		boolean successFlag = securityUtil.deleteAttrSecurityFilterMappingList(id,bs);		

		// A false result sets the status to 400, but the body still holds the false flag rather
		// than an error message.
		if (successFlag == false) {
			rtnStatus = HttpStatus.BAD_REQUEST;
		}
		
		wrapper.setData(successFlag);

		return new ResponseEntity<WrapperDTO<Boolean>>(wrapper, rtnStatus);
	}
	
	// GET endpoint that lists the attribute security filters of one profile, as found by
	// getAttrSecurityFilterList for the validated session.
	@RequestMapping(value = { "/api/profiles/{profileId}/attrSecurityFilters" }, method = { RequestMethod.GET }, produces = { "application/json" })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get attr security mappings by id", notes = "Get attr security mappings by attribute security filter mapping id.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "profileId", value = "Attribute security filter mapping id", required = false, dataType = "long", paramType = "path"),	
	})
	public ResponseEntity<WrapperDTO<ArrayList<AttrSecurityFilterDTO>>> getAttrSecurityFilterByPorfileId(@PathVariable Long profileId) throws Exception {
		WrapperDTO<ArrayList<AttrSecurityFilterDTO>> wrapper = new WrapperDTO<ArrayList<AttrSecurityFilterDTO>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId,  null);
		ArrayList<AttrSecurityFilterDTO> rtnObjList = new ArrayList<AttrSecurityFilterDTO>();
		// When profileId is null, the freshly created empty list is returned with 200 instead of
		// an error.
		if (profileId != null) {
			rtnObjList = securityUtil.getAttrSecurityFilterList(profileId,bs);
		}
		wrapper.setData(rtnObjList);

		return new ResponseEntity<WrapperDTO<ArrayList<AttrSecurityFilterDTO>>>(wrapper, HttpStatus.OK);
	}
	
	// GET endpoint for the mappings of one attribute security filter within a profile. The trim
	// flag is passed straight to getAttrSecurityFilter.
	@RequestMapping(value = { "/api/profiles/{profileId}/attrSecurityFilters/{id}" }, method = { RequestMethod.GET }, produces = { "application/json" })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get attr security mappings by id", notes = "Get attr security mappings by attribute security filter mapping id.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "profileId", value = "Profile id", required = false, dataType = "long", paramType = "path"),
		@ApiImplicitParam(name = "id", value = "Attribute security filter mapping id", required = false, dataType = "long", paramType = "path"),
		@ApiImplicitParam(name = "trim", value = "Get item for UI.  Default is false.", required = false, dataType = "boolean", paramType = "query",  defaultValue = "false"),
	})
	public ResponseEntity<WrapperDTO<ArrayList<AttrSecurityFilterMappingDTO>>> getAttrSecurityFilterByMappingId(@PathVariable Long profileId,   @PathVariable Long id, @RequestParam(value="trim", required=false) boolean trim
			) throws Exception {
		WrapperDTO<ArrayList<AttrSecurityFilterMappingDTO>> wrapper = new WrapperDTO<ArrayList<AttrSecurityFilterMappingDTO>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId,  null);
		ArrayList<AttrSecurityFilterMappingDTO> rtnObjList = new ArrayList<AttrSecurityFilterMappingDTO>();
		// Only profileId is checked for null; id is passed through as is. A null profileId returns
		// an empty list with 200.
		if (profileId != null) {
			rtnObjList = securityUtil.getAttrSecurityFilter(id, profileId, trim,bs);
		}
		wrapper.setData(rtnObjList);

		return new ResponseEntity<WrapperDTO<ArrayList<AttrSecurityFilterMappingDTO>>>(wrapper, HttpStatus.OK);
	}
	
	// POST endpoint that creates a filter and its mappings from a single wrapper DTO, which holds
	// the filter and the list of mappings. The work is done by
	// createAttrSecurityFilterAndMappingList.
	@RequestMapping(value = { "/api/profiles/{profileId}/attrSecurityFilters//mappings" }, method = { RequestMethod.POST }, produces = { "application/json" })
	@ResponseStatus(HttpStatus.CREATED)
	@ApiOperation(value = "Create attr security filter and attr security filter mappings", 
	notes = "Create attr security filter and attr security filter mappings." + 
			" <br>Attribute security filter Mapping Wrapper DTO is used to hold attribute filter DTO and attribute filter maappings list DTO in one obj" +
			" <br>Attribute security filter DTO is used to hold the association of mappings." +
			" <br>Attribute security filter mapping DTO used used to hold each attribute and permissions the attribute has which is defined in the permission bitmask options." +
			"<br>Attribute security filter mapping DTO has a nested attribute DTO object, only the attribute id is needed the rest of the fields will be ignored." +
			" <br><br>Permission bitmaks options, to exclude attribute from list if you would like to have it not checked for read and edit access"
			+ "<ul><li>1: read</li><li>3: edit</li></ul>"
			+ "<br>")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "profileId", value = "Attribute security filter mapping id", required = true, dataType = "long", paramType = "path"),
	})
	public ResponseEntity<WrapperDTO<String>> createAttrSecurityFilterAndMapping(
			@PathVariable Long profileId,
			@ApiParam(name = "attrSecurityFilterDTO", value = "Wrapper that contains attribute filter DOT and Attribute filter mappings DTO") 
			@RequestBody AttributeSecurityFilterMappingWrapperDTO attributeSecurityFilterMappingWrapperDTO) throws Exception {
		
		// The raw WrapperDTO lets the Boolean success flag be stored even though the response is
		// typed WrapperDTO<String>.
		WrapperDTO wrapper = new WrapperDTO();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId,  null);
		HttpStatus httpStatus = HttpStatus.CREATED;
		// success starts as true. A null profileId therefore skips creation and still answers 201
		// with true.
		boolean success = true; 
		if (profileId != null) {
			success = securityUtil.createAttrSecurityFilterAndMappingList(profileId, attributeSecurityFilterMappingWrapperDTO,bs);
		}
		// A false result from the util changes the status from 201 to 400; the body holds false.
		if(success == false) {
			httpStatus = HttpStatus.BAD_REQUEST;
		}
		
		wrapper.setData(success);

		return new ResponseEntity<WrapperDTO<String>>(wrapper, httpStatus);
	}
	
	
	// PATCH endpoint that replaces a profile's filter mappings with the list in the body, through
	// updateAttrSecurityFilterAndMappingList. Per the API notes, mappings missing from the list
	// are removed and mapping ids change, so callers should fetch the mappings again afterwards.
	@RequestMapping(value = { "/api/profiles/{profileId}/attrSecurityFilters//mappings" }, method = { RequestMethod.PATCH }, produces = { "application/json" })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update attr security filter by profile id", 
	notes = "This is a PUT.  All mappings has to be passed in. Any mapping that is not in the list will be removed. Attribute security filter mapping IDs will be changed after the call.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "profileId", value = "Attribute security filter mapping id", required = true, dataType = "long", paramType = "path"),
	})
	public ResponseEntity<WrapperDTO<String>> updateAttrSecurityFilterByMappingId(
			@PathVariable Long profileId,
			@ApiParam(name = "attrSecurityFilterDTO", value = "Wrapper that contains attribute filter DOT and Attribute filter mappings DTO") 
			@RequestBody AttributeSecurityFilterMappingWrapperDTO attributeSecurityFilterMappingWrapperDTO) throws Exception {
		
		WrapperDTO wrapper = new WrapperDTO();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId,  null);
		HttpStatus httpStatus = HttpStatus.OK;
		// As in create, a null profileId skips the update and reports true with 200. Only a false
		// result from the util gives 400.
		boolean success = true; 
		if (profileId != null) {
			success = securityUtil.updateAttrSecurityFilterAndMappingList(profileId, attributeSecurityFilterMappingWrapperDTO,bs);
		}
		if(success == false) {
			httpStatus = HttpStatus.BAD_REQUEST;
		}
		
		wrapper.setData(success);

		return new ResponseEntity<WrapperDTO<String>>(wrapper, httpStatus);
	}

	// GET endpoint returning the security entries for one object, grouped in a map keyed by
	// string. objEntityName picks which kind of object objectId refers to; valid names are listed
	// in the API notes.
	@RequestMapping(value = { "/api/objSecurities" }, method = { RequestMethod.GET }, produces = { "application/json" })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get object security map", 
	notes = "This api will retrieve information for the fallowing list data model objects, this list is also the <br>valid list of entries for the objEntityName parameter"
			+ " <br><ul><li>User</li><li>Group</li><li>Data Sources</li><li>Sequence</li><li>Profile</li><li>Codeset</li><li>Hierarchy</li><li>Taxonomy</li><li>Transmission Option</li><li>Attribute Security Filter</li><li>Record Security Filter</li><li>File Definition</li><li>Repository</li><li>Repository Folder</li><li>Export Template</li></ul>")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "objectId", value = "Object Id", required = true, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "objEntityName", value = "Object entity name", required = true, dataType = "string", paramType = "query"),	
	})
	public ResponseEntity<WrapperDTO<HashMap<String, ArrayList<ObjectSecurityObjectDTO>>>> getObjectSecurity(@RequestParam(value="objEntityName", required =  true) String objEntityName,
			@RequestParam(value="objectId", required = true) Long objectId) throws Exception {
		WrapperDTO<HashMap<String, ArrayList<ObjectSecurityObjectDTO>>> wrapper = new WrapperDTO<HashMap<String, ArrayList<ObjectSecurityObjectDTO>>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId,  null);
		HashMap<String, ArrayList<ObjectSecurityObjectDTO>> securityMap = new HashMap<String, ArrayList<ObjectSecurityObjectDTO>>();
		// Both parameters are required by the binding, but if either is null the empty map is
		// returned with 200.
		if (objectId != null && objEntityName != null) {
			securityMap = securityUtil.getObjSecurity(objectId,objEntityName,bs);
		}
		wrapper.setData(securityMap);

		return new ResponseEntity<WrapperDTO<HashMap<String, ArrayList<ObjectSecurityObjectDTO>>>>(wrapper, HttpStatus.OK);
	}
	
	// PATCH endpoint that applies a list of object security changes through updateObjSecurity. The
	// body is a plain string: "Success" with 200 or "Failure" with 400.
	@RequestMapping(value = { "/api/objSecurities" }, method = { RequestMethod.PATCH }, produces = { "application/json" })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update object security mappings", 
	notes = "Update object security mappings")
	public ResponseEntity<WrapperDTO<String>> updateSecurityObjects(
			@ApiParam(name = "attrSecurityFilterDTO", value = "Wrapper that contains attribute filter DOT and Attribute filter mappings DTO") 
			@RequestBody ArrayList<ObjectSecurityObjectDTO> objSecurityList) throws Exception {
		
		WrapperDTO<String> wrapper = new WrapperDTO<String>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId,  null);
		HttpStatus rtnStatus = HttpStatus.OK;
		
		// An empty list skips the update and returns 200 with no data set in the wrapper, not
		// "Success".
		if(!objSecurityList.isEmpty()) {
			boolean  success = securityUtil.updateObjSecurity(objSecurityList, bs);
			if(!success) {
				rtnStatus = HttpStatus.BAD_REQUEST;
				wrapper.setData("Failure");
			}else {
				wrapper.setData("Success");
			}
		}

		return new ResponseEntity<WrapperDTO<String>>(wrapper, rtnStatus);
	}
	
	// GET endpoint returning the calling user's security on one object, found by objectType and
	// objectId. Unlike the other getters there is no null check, so both values go straight to
	// getUserObjectSecurity.
	@RequestMapping(value = { "/api/userObjSec" }, method = { RequestMethod.GET }, produces = { "application/json" })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get object security for login user", 
	notes = "This api will retrieve security for the fallowing objects. <br>"
			+ "Valid object types are: <br><ul><li>User</li><li>Group</li><li>Data Sources</li><li>Sequence</li><li>Profile</li><li>Codeset</li><li>Hierarchy</li><li>Taxonomy</li><li>Transmission Option</li><li>Attribute Security Filter</li><li>Record Security Filter</li><li>File Definition</li><li>Repository</li><li>Repository Folder</li><li>Export Template</li></ul>")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "objectId", value = "Object Id", required = true, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "objectType", value = "Object type", required = true, dataType = "string", paramType = "query"),	
	})
	public ResponseEntity<WrapperDTO<ObjSecDTO>> getUserObjectSecurity(@RequestParam(value="objectType", required =  true) String objectType,
			@RequestParam(value="objectId", required = true) Long objectId) throws Exception {
		WrapperDTO<ObjSecDTO> wrapper = new WrapperDTO<ObjSecDTO>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId,  null);
		ObjSecDTO obj = securityUtil.getUserObjectSecurity(objectId,objectType,bs);
		wrapper.setData(obj);

		return new ResponseEntity<WrapperDTO<ObjSecDTO>>(wrapper, HttpStatus.OK);
	}
	

	
	// GET endpoint for a repository's attribute security mappings, computed for the logged-in
	// user's session. The result is a map from a Long key to AttrSecurityObjectDTO, stored through
	// a raw WrapperDTO.
	@RequestMapping(value = { "/api/repositories/{repositoryId}/attrSecurityMappings" }, method = { RequestMethod.GET }, produces = { "application/json" })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get attr security mappings for repo", 
	notes = "Get attr security mappings for repo based on the logged in user bsession")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "repositoryId", value = "Object entity name", required = true, dataType = "long", paramType = "path"),	
	})
	public ResponseEntity<WrapperDTO<String>> getRepoAttrSecurity(@PathVariable long repositoryId) throws Exception {
		WrapperDTO wrapper = new WrapperDTO();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId,  null);
		HttpStatus rtnStatus = HttpStatus.OK;
		// For repository -- 0
		int repoType = 0;
		// The constant repoType tells getAttrSecurityFilterForRepo that repositoryId names a
		// repository.
		HashMap<Long, AttrSecurityObjectDTO> rtnObjList = securityUtil.getAttrSecurityFilterForRepo(repoType,repositoryId,bs);
		
		wrapper.setData(rtnObjList);

		return new ResponseEntity<WrapperDTO<String>>(wrapper, rtnStatus);
	}
	
	
	// GET endpoint for group security on an object. Only the type "BpubContext" (an export
	// template) is supported, and any other type throws InvalidParamException.
	@RequestMapping(value = { "/api/groupSecurity" }, method = { RequestMethod.GET }, produces = { "application/json" })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get Group Security for Object Type by ID <div style=\"visibility: hidden; height: 0px; width: 0px;\">Services Ready</div>", notes = "Retrieve the Group Security for Object Type with specified ID.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "objectId", value = "Object ID", required = true, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "objectType", value = "Object Type", required = true, dataType = "string", paramType = "query"),
		
	})
	public ResponseEntity<WrapperDTO<GetGroupObjSecurityDTO>> getGroupSecurityById(
			@RequestParam(value="objectType", required =  true) String objectType, 
			@RequestParam(value="objectId", required = true) Long objectId) throws Exception {
		WrapperDTO wrapper = new WrapperDTO();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId,  null);
		// The string concatenation and getUserId().longValue() run even when FINE logging is off,
		// so the session must have a user with a non-null id here.
		logger.log(Level.FINE,"bsession userId: "+ bs.getBuser().getUserId().longValue());
		
		BaseValueObject bObj = null;
		switch(objectType) {
			case "BpubContext":
				// The pub context has to exist; a null result throws ObjNotFoundException labelled
				// "Export Template" before any security lookup.
				bObj = pubf_.getPubContext(objectId, true, bs);
				if (bObj == null) {
					throw new ObjNotFoundException("Export Template", objectId);
				}
				// The context's name is passed with its type and id so the util can build the
				// group security list; that list is the response data.
				ArrayList<GetGroupObjSecurityDTO> groupSecurityList = securityUtil.getGroupSecurityById("BpubContext",objectId,bObj.getName(),bs);
				wrapper.setData(groupSecurityList);
				break;
			default:
				throw new InvalidParamException("object type is invalid: "+objectType);
		}
		return new ResponseEntity<WrapperDTO<GetGroupObjSecurityDTO>>(wrapper, HttpStatus.OK);
	}
	
	
	// POST endpoint that updates group security for export templates in two phases. First every
	// entry is checked: its objId must resolve to a pub context and its bitmask must be allowed.
	// Only then is updateGroupSecurityById called once for the whole list, so one bad entry stops
	// the request before anything changes.
	@RequestMapping(value = { "/api/updateGroupSecurity" }, method = { RequestMethod.POST }, produces = { "application/json" })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update Group Security by ID <div style=\"visibility: hidden; height: 0px; width: 0px;\">Services Ready</div>", notes = "Update the Group Security  with specified ID.")
	public ResponseEntity<WrapperDTO<UpdateGroupObjSecurityDTO>> updateGroupSecurityForExportTemplateById(
						@ApiParam(name = "updateSecurity", value = "New object")
						@RequestBody ArrayList<UpdateGroupObjSecurityDTO> updateGroupSecurityDTO) throws Exception {
		
		BaseValueObject bObj = null;
		WrapperDTO wrapper = new WrapperDTO();
		
		ArrayList<UpdateGroupObjSecurityDTO> finalUpdatedGroupSecurityDTO = new ArrayList<UpdateGroupObjSecurityDTO>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId,  null);
		logger.log(Level.FINE,"bsession userId: "+ bs.getBuser().getUserId().longValue());
		
		// check if ids and permission bitmasks are valid
		for(UpdateGroupObjSecurityDTO details : updateGroupSecurityDTO) {
			// Each entry is looked up separately. The first objId with no pub context throws
			// ObjNotFoundException, and the entries before it have not been updated yet.
			bObj = pubf_.getPubContext(details.getObjId(), true, bs);
			if (bObj == null) {
				throw new ObjNotFoundException("Export Template", details.getObjId());
			}
			// A null bitmask skips the check and is passed on to the update unchanged.
			if (details.getPermissionBitmask() != null) {
				long bitmask = details.getPermissionBitmask().longValue();
				// Only the five constants read, read-edit, read-delete, read-edit-delete and none
				// are accepted. Any other value, such as a combination not in this set, stops
				// validation.
				if (bitmask == EPIMConstants.PERMISSION_OPERATION_READ || bitmask == EPIMConstants.PERMISSION_OPERATION_READ_EDIT || bitmask == EPIMConstants.PERMISSION_OPERATION_READ_DELETE || bitmask== EPIMConstants.PERMISSION_OPERATION_READ_EDIT_DELETE|| bitmask == EPIMConstants.PERMISSION_OPERATION_NONE) {
					// An accepted bitmask moves on to the next entry, so each entry must pass
					// before the update call is reached.
					continue;
				} else {
					wrapper.setMessage(envMgr.getMessageByLocale("permission.bitmask.invalid", bs));
					// An invalid bitmask returns HTTP 400, with only a localized message and
					// no data.
					return new ResponseEntity<WrapperDTO<UpdateGroupObjSecurityDTO>>(wrapper, HttpStatus.BAD_REQUEST);
				}
			}
		}
		
		// This empty list is replaced right away by the list the update returns.
		ArrayList<ObjectSecurityObject> groupSecurityList = new ArrayList<ObjectSecurityObject>();
		// call update api
		groupSecurityList = securityUtil.updateGroupSecurityById("BpubContext",updateGroupSecurityDTO,bs);
		
		// Each returned ObjectSecurityObject has its BobjSecurity copied into an
		// UpdateGroupObjSecurityDTO. The response therefore shows the security as returned after
		// the update, not the values in the request.
		for (ObjectSecurityObject objectSecurityObjList : groupSecurityList) {
			BobjSecurity bObjSecurity = objectSecurityObjList.getObjSecurity();
			UpdateGroupObjSecurityDTO obj = ObjCopyUtil.copyUpdateGroupSecurityObj(bObjSecurity);
			finalUpdatedGroupSecurityDTO.add(obj);
		}
		
		// The data is the whole list of DTOs, even though the response is typed by a single
		// UpdateGroupObjSecurityDTO; the raw wrapper allows this.
		wrapper.setData(finalUpdatedGroupSecurityDTO);
		
		return new ResponseEntity<WrapperDTO<UpdateGroupObjSecurityDTO>>(wrapper, HttpStatus.OK);
	}
}
