/*
 * Exposes code sets, their folder types, detail nodes, properties, dynamic association mappings
 * and file import or export as JSON REST endpoints. Every handler runs the same steps in the same
 * order: it reads the Spring Security Authentication from the current thread, turns it into a
 * session id through restUtil, validates that id into a Bsession, and only then calls a facade or
 * CodeSetUtil with that Bsession. Results are copied into DTOs by ObjCopyUtil and placed in a
 * WrapperDTO, and some list lookups leave the wrapper's data unset when nothing is found. The two
 * create endpoints add a HATEOAS self link and a Location header that point back at the matching
 * get-by-id handler. Lookups by id throw ObjNotFoundException when the facade returns null.
 */
package com.mitevan.epim.restservice.controller;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

import com.mitevan.epim.restservice.RestServiceUtil;
import com.mitevan.epim.restservice.controller.util.CodeSetUtil;
import com.mitevan.epim.restservice.controller.util.ObjCopyUtil;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.CodeSetBasicDTO;
import com.mitevan.epim.restservice.model.CodeSetDTO;
import com.mitevan.epim.restservice.model.CodeSetDetailDTO;
import com.mitevan.epim.restservice.model.CodeSetTypeDTO;
import com.mitevan.epim.restservice.model.CodeSetTypeUpdateDTO;
import com.mitevan.epim.restservice.model.CodeSetUpdateDTO;
import com.mitevan.epim.restservice.model.DynAssocAttrMapDTO;
import com.mitevan.epim.restservice.model.PropertyDTO;
import com.mitevan.epim.restservice.model.RepositoryDTO;
import com.mitevan.epim.restservice.model.WrapperDTO;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BcodeSetType;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomCodeSetObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.springframework.web.multipart.MultipartFile;

/**
 * The Api tag puts every mapping below under one heading in the generated Swagger documentation.
 * RestController makes Spring write each returned body as the response content instead of
 * resolving a view.
 */
@Api(tags = "Codeset API")
@RestController
public class CodeSetController
{
	/**
	 * Every handler calls getSessionId and then validateSession(sessionId, null) on this helper,
	 * in that order. The resulting Bsession is the only session context passed to later facade and
	 * util calls.
	 */
	private RestServiceUtil restUtil = new RestServiceUtil();
	/**
	 * Used only by getCodeSetById, to turn creator and last-updater user ids into login names when
	 * the copied DTO lacks them.
	 */
	private AdminFacade af_ = AdminFacade.getNewInstance();
	/**
	 * Used directly for code set, code set type and detail lookups; the other work goes through
	 * codeSetUtil. Spring keeps a RestController as a singleton unless configured otherwise, so
	 * this field and the others are shared by concurrent requests.
	 */
	private ProfileFacade pf_ = ProfileFacade.getNewInstance();
	private PropertyFacade propf_ = PropertyFacade.getInstance();
	/**
	 * Static, so every instance writes to the same "com.mitevan.epim.io" category rather than
	 * one named after this class.
	 */
	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
	/**
	 * The Enter and Exit traces below are logged at Level.FINE, so they and their elapsed
	 * milliseconds appear only when this category is enabled at FINE or finer.
	 */
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
	/**
	 * Most endpoints hand their whole job to this helper. Around each call the controller adds
	 * only session validation, wrapping and, for creates, the link and header.
	 */
	private CodeSetUtil codeSetUtil = new CodeSetUtil();

	@RequestMapping(value = "/api/codeSetTypes", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get codeset types", notes = "Retrieve list of data model folders based on the fallowing types<ul><li>0: Code set</li><li>1: Hierarchy</li><li>2: All Code set and sub types</li><li>3: Taxonomy</li></ul>Hierarchies and Taxonomies are different types of code sets structually which is why they are included in this api.")
	@ApiImplicitParams({ @ApiImplicitParam(name = "typeCode", value = "Codeset type code", required = true, dataType = "Integer", paramType = "query") })
	public ResponseEntity<WrapperDTO<List<CodeSetTypeDTO>>> getCodeSetTypeList(@RequestParam(value = "typeCode", required = false) Integer typeCode) throws Exception
	{
		WrapperDTO<List<CodeSetTypeDTO>> wrapper = new WrapperDTO<List<CodeSetTypeDTO>>();
		logger.log(Level.FINE, "Enter ");
		// The Authentication comes from the SecurityContextHolder of the handling thread. The
		// security filter chain must therefore have populated the context for this request before
		// the handler runs.
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		// Every handler in this class passes null as the second argument. The Bsession returned
		// here scopes the later lookup to the calling user.
		Bsession bs = restUtil.validateSession(sessionId, null);

		// codeSetUtil builds the DTO list itself. The wrapper's data is set to whatever it
		// returns, with no emptiness check.
		List<CodeSetTypeDTO> objList = codeSetUtil.getCodeSetTypeList(typeCode, bs);

		wrapper.setData(objList);
		return new ResponseEntity<WrapperDTO<List<CodeSetTypeDTO>>>(wrapper, HttpStatus.OK);

	}

	@RequestMapping(value = "/api/codeSets", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get list of code sets", notes = "Retrieve a list of code sets.  The <b>name</b> parameter is optional: <ul><li>if not supplied all codeSets the caller has permission to view are returned.</li><li>if supplied then specified code set is returned if it exists and caller has permission to view.</li></ul><p/><b>getDetails</b> is optional, default is false.<p/><b>getProperty</b> is optional, default is false.")
	@ApiImplicitParams({ @ApiImplicitParam(name = "name", value = "Code set name", required = false, dataType = "string", paramType = "query", defaultValue = "Classification"), @ApiImplicitParam(name = "getDetails", required = false, dataType = "boolean", paramType = "query", defaultValue = "false"), @ApiImplicitParam(name = "getProperty", required = false, dataType = "boolean", paramType = "query", defaultValue = "false") })
	public ResponseEntity<WrapperDTO<List<CodeSetBasicDTO>>> getCodeSetList(@RequestParam(value = "name", required = false) String name, @RequestParam(value = "getDetails", required = false) Boolean getDetails, @RequestParam(value = "getProperty", required = false) Boolean getProperty) throws Exception
	{
		WrapperDTO<List<CodeSetBasicDTO>> wrapper = new WrapperDTO<>();

		logger.log(Level.FINE, "Enter ");
		// start is taken once. The Exit log subtracts it, so the reported milliseconds cover the
		// whole request, including session validation and any per-row property lookups.
		long start = System.currentTimeMillis();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// Both flags are boxed Booleans bound from optional query parameters, so an absent
		// parameter is null. Defaulting them here stops the getDetails comparison and the if
		// (getProperty) test from unboxing null, which would throw NullPointerException.
		if (getDetails == null)
		{
			getDetails = false;
		}
		if (getProperty == null)
		{
			getProperty = false;
		}

		if (getDetails == false)
		{
			// name is passed exactly as received, whether null, empty or a value. The facade
			// decides what a missing name means. The detail path, by contrast, tests for null and
			// empty itself.
			List<CustomCodeSetObject> bObjList = pf_.getCodeSetListNoDetails(bs, name);
			List<CodeSetBasicDTO> objList = new ArrayList<CodeSetBasicDTO>();
			// isEmpty is called on the facade's result directly, so this path requires a list
			// rather than null. An empty list still reaches setData as an empty list, so this
			// branch answers with an empty array and not with unset data.
			if (!bObjList.isEmpty())
			{
				for (CustomCodeSetObject bObj : bObjList)
				{
					// copyObj is called in this class with four source types (CustomCodeSetObject,
					// BcodeSet, BcodeSetDetail, BcodeSetType), and each call yields its matching
					// DTO type. Here the result is a CodeSetBasicDTO.
					CodeSetBasicDTO codeSetBasicDTO = ObjCopyUtil.copyObj(bObj);

					if (getProperty)
					{
						// This makes one extra property lookup per code set, keyed by the row's
						// code set id. With getProperty=true and 50 visible code sets, the request
						// makes the single list query plus 50 getCodeSetPropertyList calls.
						codeSetBasicDTO.setPropertyList(codeSetUtil.getCodeSetPropertyList(bObj.getCodeSetId(), bs));
					}
					objList.add(codeSetBasicDTO);
				}

			}
			wrapper.setData(objList);
		}
		else
		{
			List<BcodeSet> bObjList = null;
			// An empty name is treated like a missing one. For example, name="" lists every code
			// set visible to the session, while name="Classification" makes a single getCodeSet
			// lookup by that name.
			if (name == null || name.length() == 0)
			{
				bObjList = pf_.getCodeSetList(bs);
			}
			else
			{
				bObjList = new ArrayList<BcodeSet>();
				BcodeSet cs = pf_.getCodeSet(name, bs);
				// A name that matches nothing leaves bObjList empty rather than throwing
				// ObjNotFoundException, so the request still ends with status 200.
				if (cs != null)
				{
					bObjList.add(cs);
				}
			}
			List<CodeSetBasicDTO> objList = null;
			// When the list is null or empty, objList stays null and setData is never called, so
			// the wrapper's data keeps its default. This differs from the no-details branch, which
			// always sets a list, possibly an empty one.
			if (bObjList != null && bObjList.size() != 0)
			{
				objList = new ArrayList<CodeSetBasicDTO>();

				for (BcodeSet bObj : bObjList)
				{
					// The return value is not used, so this call matters only for what it does to
					// bObj. It runs before copyObj so that whatever it loads is present when the
					// DTO is built; moving it after the copy would leave the DTO without it.
					codeSetUtil.getCodeSetProperties(bObj, bs);
					CodeSetBasicDTO obj = ObjCopyUtil.copyObj(bObj);
					objList.add(obj);
				}
				wrapper.setData(objList);
			}
		}
		logger.log(Level.FINE, "Exit " + " elapsed time: " + (System.currentTimeMillis() - start));
		return new ResponseEntity<WrapperDTO<List<CodeSetBasicDTO>>>(wrapper, HttpStatus.OK);

	}

	@RequestMapping(path = "/api/codeSetDetail/count", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get Map of codeset id and codeset details count", notes = "Retrieve a map of code set ids and code set detail count.  The code set ids are required <p/>")
	@ApiImplicitParams({ @ApiImplicitParam(name = "codeSetIds", value = "List<Long> of code set ids", required = true) })
	public ResponseEntity<Map<String, Long>> getCodeSetDetailsCount(@RequestBody List<Long> codeSetIds) throws Exception
	{
		WrapperDTO wrapper = new WrapperDTO();

		logger.log(Level.FINE, "getCodeSetDetailsCount Enter ");
		long start = System.currentTimeMillis();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// The whole id list goes to the facade in one call. The request body must be a bare JSON
		// array of numbers, such as [1, 2].
		Map<Long, Long> codeSetIdDetailCountMap = pf_.getCodeSetDetailsCount(bs, codeSetIds);
		wrapper.setData(codeSetIdDetailCountMap);
		logger.log(Level.FINE, "Exit " + " elapsed time: " + (System.currentTimeMillis() - start));
		return new ResponseEntity(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/codeSets/{codeSetId}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get code set by ID", notes = "Retrieve the code set with specified ID.")
	@ApiImplicitParams({ @ApiImplicitParam(name = "codeSetId", value = "Code set ID", required = true, dataType = "long", paramType = "path") })
	public ResponseEntity<WrapperDTO<CodeSetBasicDTO>> getCodeSetById(@PathVariable Long codeSetId) throws Exception
	{
		WrapperDTO<CodeSetBasicDTO> wrapper = new WrapperDTO<CodeSetBasicDTO>();
		// A path variable must be present for this mapping to match, so the NA fallback only
		// guards the log text against printing null.
		logger.log(Level.FINE, "Enter " + " codeSetId: " + (codeSetId == null ? "NA" : codeSetId));
		long start = System.currentTimeMillis();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		// A null return means no visible code set with this id, and it is turned into
		// ObjNotFoundException just below. Nothing after this line runs for a miss.
		BcodeSet bObj = pf_.getCodeSet(codeSetId, bs, true, false);
		if (bObj == null)
		{
			// The exception carries the entity label and the id. This method does not choose the
			// HTTP status that results from it.
			throw new ObjNotFoundException("CodeSet", codeSetId);
		}

		codeSetUtil.getCodeSetProperties(bObj, bs);
		CodeSetBasicDTO obj = ObjCopyUtil.copyObj(bObj);
		// A name is resolved only when the copied DTO has an id but no name. Each resolution is
		// one af_.getUser call with false as its second argument, and the returned user's login
		// becomes the name.
		if (obj.getCreatedByName() == null && obj.getCreatedBy() != null)
		{
			Buser csCreatedByUser = af_.getUser(obj.getCreatedBy(), false, bs);
			// getLogin is called on the lookup result directly, so this step requires getUser to
			// return a user for the stored id.
			obj.setCreatedByName(csCreatedByUser.getLogin());
		}
		if (obj.getLastUpdateByName() == null && obj.getLastUpdateBy() != null)
		{
			// When this check holds, the creator's name is reused without a second getUser call.
			// This is why the createdBy block must run first: it guarantees the creator's name is
			// filled before it is copied. Otherwise, including when createdBy is null, the updater
			// is looked up separately.
			if (obj.getCreatedBy() != null && obj.getCreatedBy() == obj.getLastUpdateBy())
			{
				obj.setLastUpdateByName(obj.getCreatedByName());
			}
			else
			{
				Buser csLastUPdatedByUser = af_.getUser(obj.getLastUpdateBy(), false, bs);
				obj.setLastUpdateByName(csLastUPdatedByUser.getLogin());
			}
		}
		wrapper.setData(obj);
		logger.log(Level.FINE, "Exit" + " codeSetId: " + (codeSetId == null ? "NA" : codeSetId) + ", elapsed time: " + (System.currentTimeMillis() - start));
		return new ResponseEntity<WrapperDTO<CodeSetBasicDTO>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/codeSets/{codeSetId}/dependencies", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get list of code set dependency for a specified code set ID", notes = "Retrieve code set dependency list for a specified code set ID.")
	@ApiImplicitParams({ @ApiImplicitParam(name = "codeSetId", value = "Code set ID", required = true, dataType = "long", paramType = "path") })
	public ResponseEntity<WrapperDTO<List<String>>> getCodeSetDependencyList(@PathVariable Long codeSetId) throws Exception
	{
		WrapperDTO<List<String>> wrapper = new WrapperDTO<List<String>>();

		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		List<String> objList = codeSetUtil.getCodeSetDependencyList(codeSetId, bs);

		wrapper.setData(objList);

		return new ResponseEntity<WrapperDTO<List<String>>>(wrapper, HttpStatus.OK);

	}

	@RequestMapping(value = "/api/codeSets", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Create code set", notes = "Valid 'pathCode' values are: <ul><li>0 - No path.</li><li>1 - Full path.</li><li>2 - Relative path.</li></ul>Default is codeSetType is 1 (Hierarchy).<p/>Default is pathCode is 2 (Relative path).<p/>For simple code set type, no need to pass 'numLevels' and 'codeSetLevelList'.  For other code set types if 'codeSetLevelList' is specified, 'numLevels' will be set to the number of levels in the list. If 'codeSetLevelList' is not specified, it will be created according to 'numLevels'.")
	public ResponseEntity<WrapperDTO<CodeSetDTO>> createCodeSet(@ApiParam(name = "newCodeSet", value = "New code set") @RequestBody CodeSetDTO newCodeSet) throws Exception
	{
		WrapperDTO<CodeSetDTO> wrapper = new WrapperDTO<CodeSetDTO>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// Clearing the id means codeSetUtil always receives null, whatever id the client put in
		// the body.
		newCodeSet.setCodeSetId(null);

		codeSetUtil.createCodeSet(newCodeSet, bs);
		// The link is built from the id read back from newCodeSet after creation, so it depends on
		// createCodeSet storing the new id in this same object. methodOn only records the call to
		// getCodeSetById in order to derive its URI; it does not run that handler.
		final ControllerLinkBuilder controllerLinkBuilder = linkTo(methodOn(CodeSetController.class).getCodeSetById(newCodeSet.getCodeSetId()));
		final Link link = controllerLinkBuilder.withSelfRel();

		// Links that arrived on the request object are dropped first, so the reply carries exactly
		// one self link.
		newCodeSet.removeLinks();

		newCodeSet.add(link);

		HttpHeaders headers = new HttpHeaders();
		// The Location header comes from the same builder as the self link, so both point at
		// /api/codeSets/{id} for the new id.
		headers.setLocation(controllerLinkBuilder.toUri());

		// remove the detail list from the result
		newCodeSet.setCodeSetDetailList(null);

		// remove the property list from the result
		newCodeSet.setPropertyList(null);

		// remove the code set level list from the result
		newCodeSet.setCodeSetLevelList(null);

		// After the three lists are cleared, the echoed object keeps only its scalar fields and
		// the self link, not the detail, property or level lists sent for creation.
		wrapper.setData(newCodeSet);
		// The status is 201 CREATED, and the ResponseEntity carries it together with the Location
		// header.
		return new ResponseEntity<WrapperDTO<CodeSetDTO>>(wrapper, headers, HttpStatus.CREATED);
	}

	@RequestMapping(value = "/api/codeSets/{codeSetId}", method = RequestMethod.PATCH, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update code set", notes = "If nothing to update in the main code set, do not pass 'codeSet' in the body.<p/>A job will be created for each repository with id in repositoryIdList to replaced the values if the code is changed or deleted. <p/><p/> Valid action code in 'codeSetDetailUpdateList' are: <ul><li><b>add</b>   (Need to pass full object in codeSetDetail.  Any missing field will be set  to null)</li><li><b>delete</b>   (Only need codeSetDetailId in codeSetDetail.)</li><li><b>edit</b>   (Need to pass full object in codeSetDetail.  Any missing field will be set  to null)</li><li><b>copy</b>   (Valid modes are Before, After and Over. Over is the default. Only need codeSetDetailId in codeSetDetail.)</li><li><b>move</b>   (Valid modes are Before, After and Over. Over is the default. Only need codeSetDetailId in codeSetDetail.)</li></ul><p/> Valid mode code in 'codeSetDetailUpdateList' are: <b>before</b>, <b>after</b> and <b>over</b>. Mode 'before' and 'after' wille put the new node in the same level as the destination node. Mode 'over' (similar as in UI drag something over a node) will put the new node in to destination node as a child of that node<p/>To copy a node from one codeset to another codeset, use '<b>copy</b>' action and specify the '<b>sourceCodeSetId</b>'.  Nodes can be copied from any number of codesets. <p/>Example:<p/><details><summary>To Add a code set detail:</summary>{<br>&nbsp &nbsp &nbsp &nbsp \"codeSetDetailUpdateList\": [<br>&nbsp &nbsp &nbsp &nbsp {<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"codeSetDetail\": {<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"codeSetId\": 10132,<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"codeSetDetailId\": 3624036,<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"code\": \"a1-api-2\",<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"description\": \"a1-api-2\",<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"allLanguages\": \"<Desc><fr/></Desc>\",<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"parentCode\": \"\",<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"propertyList\": [],<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"childCount\": null,<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"sequenceNum\": 1,<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"navElementInd\": null,<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"isActiveInd\": 1,<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"userGroupInd\": null,<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"owner\": null,<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"propertyMap\": {<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"codeset pro-1\": \"1122-33\"<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp }<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp },<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"action\": \"add\"<br>&nbsp &nbsp &nbsp &nbsp }<br>&nbsp &nbsp &nbsp &nbsp ],<br>&nbsp &nbsp &nbsp &nbsp \"repoIdList\": [10141]<br>&nbsp &nbsp &nbsp &nbsp }<br></details><p/><details><summary>To Copy a code set detail from the same codeset:</summary>{<br>&nbsp &nbsp &nbsp &nbsp \"codeSetDetailUpdateList\": [<br>&nbsp &nbsp &nbsp &nbsp {<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"codeSetDetail\": {<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"codeSetDetailId\": 10132<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp },<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"action\": \"copy\",<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"destinationCode\": \"code1.node1\"<br>&nbsp &nbsp &nbsp &nbsp }<br>&nbsp &nbsp &nbsp &nbsp ],<br>&nbsp &nbsp &nbsp &nbsp \"repoIdList\": [10141]<br>}<br></details><p/><details><summary>To Copy a code set detail from the different codeset:</summary>{<br>&nbsp &nbsp &nbsp &nbsp \"codeSetDetailUpdateList\": [<br>&nbsp &nbsp &nbsp &nbsp {<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"codeSetDetail\": {<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"codeSetDetailId\": 10132<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp },<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"action\": \"copy\",<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"sourceCodeSetId\": \"10642\",<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"destinationCode\": \"code1.node1\"<br>&nbsp &nbsp &nbsp &nbsp }<br>&nbsp &nbsp &nbsp &nbsp {<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"codeSetDetail\": {<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"codeSetDetailId\": 23852<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp },<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"action\": \"copy\",<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"sourceCodeSetId\": \"65757\",<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"destinationCode\": \"code2.node2\"<br>&nbsp &nbsp &nbsp &nbsp }<br>&nbsp &nbsp &nbsp &nbsp ],<br>&nbsp &nbsp &nbsp &nbsp \"repoIdList\": [10141]<br>}<br></details><p/><details><summary>To Move a code set detail:</summary>{<br>&nbsp &nbsp &nbsp &nbsp \"codeSetDetailUpdateList\": [<br>&nbsp &nbsp &nbsp &nbsp {<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"codeSetDetail\": {<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"codeSetDetailId\": 10132<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp },<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"action\": \"move\",<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"mode\": \"before\",<br>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp \"destinationCode\": \"a1-123.A11\"<br>&nbsp &nbsp &nbsp &nbsp }<br>&nbsp &nbsp &nbsp &nbsp ],<br>&nbsp &nbsp &nbsp &nbsp \"repoIdList\": [10141]<br>}<br></details>")
	public ResponseEntity<WrapperDTO<Void>> updateCodeSet_patch(@PathVariable Long codeSetId, @ApiParam(name = "codeSet", value = "New code set object") @RequestBody CodeSetUpdateDTO codeSetUpdate) throws Exception
	{
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		codeSetUtil.updateCodeSet(codeSetId, codeSetUpdate, bs);

		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/codeSets/{codeSetId}", method = RequestMethod.DELETE, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Delete CodeSet", notes = "Delete CodeSet using code set ID. Call /codesets/{codesetId}/dependencies to check dependencies before delete.")
	@ApiImplicitParams({ @ApiImplicitParam(name = "codeSetId", value = "CodeSet ID", required = true, dataType = "long", paramType = "path") })
	public ResponseEntity<WrapperDTO<Void>> deleteCodeSet(@PathVariable Long codeSetId) throws Exception
	{
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		codeSetUtil.deleteCodeSet(codeSetId, bs);

		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);

	}

	@RequestMapping(value = "/api/codeSets/{codeSetId}/codeSetDetails", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get list of code set details for a specified code set ID", notes = "fetchTypeCode values: <ul><li><b>0</b>   (default) Fetch one level only </li><li><b>1</b>   Return all code set details when the code set is Taxonomy or Hierarchy. This will override other parameters.</li></ul><p/>")
	@ApiImplicitParams({ @ApiImplicitParam(name = "codeSetId", value = "Code set ID", required = true, dataType = "long", paramType = "path"), @ApiImplicitParam(name = "parentCode", value = "Parent code.  If empty, the first level of detail codes are returned", required = false, dataType = "string", paramType = "query", defaultValue = ""), @ApiImplicitParam(name = "fetchTypeCode", value = "Fetch type code", required = false, dataType = "long", paramType = "query", defaultValue = ""), @ApiImplicitParam(name = "getChildCount", value = "Get chilld count flag", required = false, dataType = "boolean", paramType = "query", defaultValue = "false") })
	public ResponseEntity<WrapperDTO<List<CodeSetDetailDTO>>> getCodeSetDetailList(@PathVariable Long codeSetId, @RequestParam(value = "fetchTypeCode", required = false) Long fetchTypeCode, @RequestParam(value = "parentCode", required = false) String parentCode, @RequestParam(value = "getChildCount", required = false) boolean getChildCount, @RequestParam(value = "description", required = false) String description, @RequestParam(value = "code", required = false) String code) throws Exception
	{
		WrapperDTO<List<CodeSetDetailDTO>> wrapper = new WrapperDTO<List<CodeSetDetailDTO>>();
		logger.log(Level.FINE, "Enter " + " codeSetId: " + (codeSetId == null ? "NA" : codeSetId));
		long start = System.currentTimeMillis();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// The util's argument order differs from this handler's: parentCode comes before
		// getChildCount, and fetchTypeCode comes after both. Keep them aligned if either signature
		// changes.
		List<CodeSetDetailDTO> objList = codeSetUtil.getCodeSetDetailList(codeSetId, parentCode, getChildCount, fetchTypeCode, bs);

		logger.log(Level.FINE, "Exit" + " codeSetId: " + (codeSetId == null ? "NA" : codeSetId) + ", elapsed time: " + (System.currentTimeMillis() - start));

		wrapper.setData(objList);
		return new ResponseEntity<WrapperDTO<List<CodeSetDetailDTO>>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/codeSets/{codeSetId}/repositories", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get list of repositories that use this code set", notes = "Retrieve repository list for a specified code set ID.")
	@ApiImplicitParams({ @ApiImplicitParam(name = "codeSetId", value = "Code set ID", required = true, dataType = "long", paramType = "path") })
	public ResponseEntity<WrapperDTO<List<RepositoryDTO>>> getCodeSetRepositoryList(@PathVariable Long codeSetId) throws Exception
	{
		WrapperDTO<List<RepositoryDTO>> wrapper = new WrapperDTO<List<RepositoryDTO>>();
		logger.log(Level.FINE, "Enter " + " codeSetId: " + (codeSetId == null ? "NA" : codeSetId));
		long start = System.currentTimeMillis();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		List<RepositoryDTO> objList = codeSetUtil.getCodeSetRepoList(codeSetId, bs);

		logger.log(Level.FINE, "Exit" + " codeSetId: " + (codeSetId == null ? "NA" : codeSetId) + ", elapsed time: " + (System.currentTimeMillis() - start));

		wrapper.setData(objList);
		return new ResponseEntity<WrapperDTO<List<RepositoryDTO>>>(wrapper, HttpStatus.OK);

	}

	@RequestMapping(value = "/api/codeSetDetails/{codeSetDetailId}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get code set detail for a specified codeSetDetailID", notes = "Retrieve the code set detail for a specified codeSetDetailID")
	@ApiImplicitParams({ @ApiImplicitParam(name = "codeSetDetailId", value = "Code set detail ID", required = true, dataType = "long", paramType = "path") })
	public ResponseEntity<WrapperDTO<CodeSetDetailDTO>> getCodeSetDetailById(@PathVariable Long codeSetDetailId) throws Exception
	{
		WrapperDTO<CodeSetDetailDTO> wrapper = new WrapperDTO<CodeSetDetailDTO>();
		logger.log(Level.FINE, "Enter " + " codeSetDetailId: " + (codeSetDetailId == null ? "NA" : codeSetDetailId));
		long start = System.currentTimeMillis();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// A null result means no detail with this id for the session. The true argument is passed
		// through to the facade unchanged.
		BcodeSetDetail bObj = pf_.getCodeSetDetail(codeSetDetailId, true, bs);
		if (bObj != null)
		{
			CodeSetDetailDTO obj = ObjCopyUtil.copyObj(bObj);
			wrapper.setData(obj);
		}
		// The Exit line is logged before the not-found check, so a miss still records its elapsed
		// time before the exception is thrown.
		logger.log(Level.FINE, "Exit" + " codeSetDetailId: " + (codeSetDetailId == null ? "NA" : codeSetDetailId) + ", elapsed time: " + (System.currentTimeMillis() - start));
		if (bObj == null)
		{
			throw new ObjNotFoundException("CodeSet Detail", codeSetDetailId);
		}
		return new ResponseEntity<WrapperDTO<CodeSetDetailDTO>>(wrapper, HttpStatus.OK);

	}

	@RequestMapping(value = "/api/codeSetDetails", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Create code set detail for a specified code set ID", notes = "Create the code set detail for a specified code set ID. The default value for '<b>isActiveInd</b>' is 1.")
	public ResponseEntity<WrapperDTO<CodeSetDetailDTO>> createCodeSetDetail(@RequestParam(value = "codeSetId", required = true) Long codeSetId, @ApiParam(name = "newCodeSetDetail", value = "New code set details") @RequestBody CodeSetDetailDTO newCodeSetDetail) throws Exception
	{
		WrapperDTO<CodeSetDetailDTO> wrapper = new WrapperDTO<CodeSetDetailDTO>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		// The self link built next reads getCodeSetDetailId from the body object after this call.
		// createCodeSetDetail must therefore store the new detail's id in that object.
		codeSetUtil.createCodeSetDetail(codeSetId, newCodeSetDetail, bs);
		final ControllerLinkBuilder controllerLinkBuilder = linkTo(methodOn(CodeSetController.class).getCodeSetDetailById(newCodeSetDetail.getCodeSetDetailId()));
		final Link link = controllerLinkBuilder.withSelfRel();

		newCodeSetDetail.removeLinks();

		newCodeSetDetail.add(link);

		HttpHeaders headers = new HttpHeaders();
		// Location points at /api/codeSetDetails/{id} for the new detail, the same URI as the self
		// link.
		headers.setLocation(controllerLinkBuilder.toUri());

		wrapper.setData(newCodeSetDetail);
		return new ResponseEntity<WrapperDTO<CodeSetDetailDTO>>(wrapper, headers, HttpStatus.CREATED);
	}

	@RequestMapping(value = "/api/codeSetDetails/{codeSetDetailId}", method = RequestMethod.DELETE, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Delete CodeSet Detail", notes = "Delete CodeSet Detail using codeSetDetailId. A job will be created for each repository with id in repositoryIdList")
	@ApiImplicitParams({ @ApiImplicitParam(name = "clearCache", value = "Clear cache flag", required = false, dataType = "boolean", paramType = "query", defaultValue = "false") })
	public ResponseEntity<WrapperDTO<Void>> deleteCodeSetDetail(@PathVariable Long codeSetDetailId, @RequestParam(value = "repositoryIdList", required = false) ArrayList<Long> repositoryIdList, @RequestParam(value = "clearCache", required = false) boolean clearCache) throws Exception
	{
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		codeSetUtil.deleteCodeSetDetail(codeSetDetailId, repositoryIdList, clearCache, bs);

		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);

	}

	@RequestMapping(value = "/api/codeSetDetails/{codeSetDetailId}", method = RequestMethod.PUT, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update code set detail", notes = "Update code set detail with specified ID. A job will be created for each repository with id in repositoryIdList to replaced the values if the code is changed. This is NOT a good way to update code set.")
	public ResponseEntity<WrapperDTO<Void>> updateCodeSetDetail(@PathVariable Long codeSetDetailId, @RequestParam(value = "repositoryIdList", required = false) ArrayList<Long> repositoryIdList, @ApiParam(name = "codeSetDetail", value = "New code set detail object") @RequestBody CodeSetDetailDTO codeSetDetail) throws Exception
	{
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		codeSetUtil.updateCodeSetDetail(codeSetDetailId, codeSetDetail, repositoryIdList, bs);

		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/dynamicAssocs/{dynamicAssocId}/attrMappings", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get list of dynamic asocciation attribute mappings", notes = "Retrieve Get list of dynamic asocciation attribute mappings for a specified code set detail value. This is used to list the catagory attributes assigned to a code set node.")
	@ApiImplicitParams({ @ApiImplicitParam(name = "dynamicAssocId", value = "Dynamic association ID", required = true, dataType = "long", paramType = "path"), @ApiImplicitParam(name = "detailCode", value = "Code set detail code", required = false, dataType = "string", paramType = "query", defaultValue = "") })
	public ResponseEntity<WrapperDTO<List<DynAssocAttrMapDTO>>> getDynAssocAttrMapList(@PathVariable Long dynamicAssocId, @RequestParam(value = "detailCode", required = false) String detailCode) throws Exception
	{
		WrapperDTO<List<DynAssocAttrMapDTO>> wrapper = new WrapperDTO<List<DynAssocAttrMapDTO>>();
		logger.log(Level.FINE, "Enter " + " dynamicAssocId: " + (dynamicAssocId == null ? "NA" : dynamicAssocId));
		long start = System.currentTimeMillis();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		List<DynAssocAttrMapDTO> objList = codeSetUtil.getDynAssocAttrMapList(dynamicAssocId, detailCode, bs);

		logger.log(Level.FINE, "Exit" + " codeSetId: " + (dynamicAssocId == null ? "NA" : dynamicAssocId) + ", elapsed time: " + (System.currentTimeMillis() - start));

		wrapper.setData(objList);
		return new ResponseEntity<WrapperDTO<List<DynAssocAttrMapDTO>>>(wrapper, HttpStatus.OK);

	}

	@RequestMapping(value = "/api/codeSets/{codeSetId}/properties", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get list of code set properties for a specified code set ID", notes = "Retrieve code set property list for a specified code set ID.")
	@ApiImplicitParams({ @ApiImplicitParam(name = "codeSetId", value = "Code set ID", required = true, dataType = "long", paramType = "path") })
	public ResponseEntity<WrapperDTO<List<PropertyDTO>>> getCodeSetPropertyList(@PathVariable Long codeSetId) throws Exception
	{
		WrapperDTO<List<PropertyDTO>> wrapper = new WrapperDTO<List<PropertyDTO>>();
		logger.log(Level.FINE, "Enter " + " codeSetId: " + (codeSetId == null ? "NA" : codeSetId));
		long start = System.currentTimeMillis();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		List<PropertyDTO> objList = codeSetUtil.getCodeSetPropertyList(codeSetId, bs);

		wrapper.setData(objList);
		return new ResponseEntity<WrapperDTO<List<PropertyDTO>>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/codeSets/{codeSetId}/properties", method = RequestMethod.PUT, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update code set property", notes = "Update code set property by code set ID. A full list of the properties needs to be passed in. </p>The propertyIds in the PropertyDTO will be ignored. The name of the property will be used the to do the match. If a match is found, the origial property will be updated(the Id of which may or may not match the input Id for that property). </p>The codeSetId in the PropertyDTO will be ignored also.</p>Any property that's not in the list will be removed.")
	public ResponseEntity<WrapperDTO<Void>> updateCodeSetProperty(@PathVariable Long codeSetId, @ApiParam(name = "propertyList", value = "New code set property object") @RequestBody List<PropertyDTO> propertyList) throws Exception
	{
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		codeSetUtil.updateCodeSetPropertyList(codeSetId, propertyList, bs);

		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/codeSetDetails/{codeSetDetailId}/properties", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get list of code set detail properties for a specified code set detail ID", notes = "Retrieve code set detail property list for a specified code set detail ID.")
	@ApiImplicitParams({ @ApiImplicitParam(name = "codeSetDetailId", value = "code set detail ID", required = true, dataType = "long", paramType = "path") })
	public ResponseEntity<WrapperDTO<HashMap<String, String>>> getCodeSetDetailPropertyValueHash(@PathVariable Long codeSetDetailId) throws Exception
	{
		WrapperDTO<HashMap<String, String>> wrapper = new WrapperDTO<HashMap<String, String>>();
		long start = System.currentTimeMillis();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		HashMap<String, String> objList = codeSetUtil.getCodeSetDetailPropertyValueHash(codeSetDetailId, bs);

		wrapper.setData(objList);
		return new ResponseEntity<WrapperDTO<HashMap<String, String>>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/codeSetDetails/{codeSetDetailId}/properties", method = RequestMethod.PUT, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update code set detail property", notes = "Update code set detail property with specified value.")
	public ResponseEntity<WrapperDTO<Void>> updateCodeSetDetailPropertyValue(@PathVariable Long codeSetDetailId, @ApiParam(name = "propertyValueMap", value = "Key Value map where key is property name and value is property value.") @RequestBody HashMap<String, String> propertyValueMap) throws Exception
	{
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		codeSetUtil.updateCodeSetDetailPropertyValue(codeSetDetailId, propertyValueMap, bs);

		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/codeSetTypes/{codeSetTypeId}/codeSets", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get list of code sets by code set type ID", notes = "Retrieve a list of code sets in a code set type/code set folder with a specified ID.")
	@ApiImplicitParams({ @ApiImplicitParam(name = "codeSetTypeId", value = "Code set type ID", required = true, dataType = "long", paramType = "path") })
	public ResponseEntity<WrapperDTO<List<CodeSetBasicDTO>>> getCodeSetsByCodeSetTypeId(@PathVariable Long codeSetTypeId) throws Exception
	{
		WrapperDTO<List<CodeSetBasicDTO>> wrapper = new WrapperDTO<List<CodeSetBasicDTO>>();
		logger.log(Level.FINE, "Enter ");
		long start = System.currentTimeMillis();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		List<BcodeSet> bObjList = new ArrayList<BcodeSet>();

		// A null id falls back to every code set visible to the session. Through the path mapping
		// a value is always present, so only a direct Java call can reach this branch.
		if (codeSetTypeId == null)
		{
			bObjList = pf_.getCodeSetList(bs);

		}
		else
		{
			// The fresh list created here is immediately replaced by the facade's result; only the
			// facade's list is used.
			bObjList = new ArrayList<BcodeSet>();
			bObjList = pf_.getCodeSetList(codeSetTypeId, bs);
		}

		List<CodeSetBasicDTO> objList = null;
		// If the folder holds no code sets, or the facade returns null, objList stays null and the
		// request ends in ObjNotFoundException. For example, an existing type 7 with no sets
		// answers the same way as an id that matches no folder.
		if (bObjList != null && bObjList.size() != 0)
		{
			objList = new ArrayList<CodeSetBasicDTO>();

			for (BcodeSet bObj : bObjList)
			{
				// As in getCodeSetList, properties are loaded onto bObj before the copy, so they
				// appear in the DTO.
				codeSetUtil.getCodeSetProperties(bObj, bs);
				CodeSetBasicDTO obj = ObjCopyUtil.copyObj(bObj);
				objList.add(obj);
			}
			wrapper.setData(objList);
		}
		if (objList == null)
		{
			throw new ObjNotFoundException("CodeSetType", codeSetTypeId);
		}
		// This log line is reached only on success, because the not-found case has already thrown.
		logger.log(Level.FINE, "Exit " + " elapsed time: " + (System.currentTimeMillis() - start));
		return new ResponseEntity<WrapperDTO<List<CodeSetBasicDTO>>>(wrapper, HttpStatus.OK);

	}

	@RequestMapping(value = "/api/codeSetTypes/{codeSetTypeId}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get code set type by ID", notes = "Retrieve a folder with a specified ID for the fallowing<ul><li>Code set</li><li>Hierarchy</li><li>All Code set and sub types</li><li>Taxonomy</li></ul><p></p>")
	@ApiImplicitParams({ @ApiImplicitParam(name = "codeSetTypeId", value = "CodeSet Type ID", required = true, dataType = "long", paramType = "path") })
	public ResponseEntity<WrapperDTO<List<CodeSetBasicDTO>>> getCodeSetByCodeSetTypeId(@PathVariable Long codeSetTypeId) throws Exception
	{
		WrapperDTO wrapper = new WrapperDTO();
		logger.log(Level.FINE, "Enter " + " codeSetId: " + (codeSetTypeId == null ? "NA" : codeSetTypeId));
		long start = System.currentTimeMillis();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// A null from the facade means no folder with this id. Data is set only on a hit, and the
		// following null check throws for a miss.
		BcodeSetType bObj = pf_.getCodeSetType(codeSetTypeId, bs);
		if (bObj != null)
		{
			CodeSetTypeDTO obj = ObjCopyUtil.copyObj(bObj);
			wrapper.setData(obj);
		}
		if (bObj == null)
		{
			throw new ObjNotFoundException("CodeSetType", codeSetTypeId);
		}
		return new ResponseEntity<WrapperDTO<List<CodeSetBasicDTO>>>(wrapper, HttpStatus.OK);

	}

	@RequestMapping(value = "/api/codeSets/{codeSetId}/export", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Export code set by ID and file type", notes = "Export the code set with specified ID and file type.")
	@ApiImplicitParams({ @ApiImplicitParam(name = "codeSetId", value = "Code set ID", required = true, dataType = "long", paramType = "path"), @ApiImplicitParam(name = "exportFileType", value = "Export file type: CSV, XLSX, XLS", required = true, dataType = "string", paramType = "query", defaultValue = "CSV") })
	public ResponseEntity<WrapperDTO<String>> exportCodeSet(@PathVariable Long codeSetId, @RequestParam(value = "exportFileType", required = true) String exportType) throws Exception
	{

		WrapperDTO<String> wrapper = new WrapperDTO<String>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		String fileName = codeSetUtil.exportCodeSet(codeSetId, exportType, bs);

		wrapper.setData(fileName);
		return new ResponseEntity<WrapperDTO<String>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/codeSets/{codeSetId}/reportHier", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Hierarchical report code set by ID and file type", notes = "Hierarchical report the code set with specified ID and file type.")
	@ApiImplicitParams({ @ApiImplicitParam(name = "codeSetId", value = "Code set ID", required = true, dataType = "long", paramType = "path"), @ApiImplicitParam(name = "reportFileType", value = "Hierarchical report file type: XLSX, XLS", required = true, dataType = "string", paramType = "query", defaultValue = "ExcelXLSX") })
	public ResponseEntity<WrapperDTO<String>> reportHierCodeSet(@PathVariable Long codeSetId, @RequestParam(value = "reportFileType", required = true) String reportFileType) throws Exception
	{

		WrapperDTO<String> wrapper = new WrapperDTO<String>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		String fileName = codeSetUtil.reportHierCodeSet(codeSetId, reportFileType, bs);

		wrapper.setData(fileName);
		return new ResponseEntity<WrapperDTO<String>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/codeSets/{codeSetId}/reportHierCodes", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Hierarchical codes report code set by ID and file type", notes = "Hierarchical codes report code set with specified ID and file type.")
	@ApiImplicitParams({ @ApiImplicitParam(name = "codeSetId", value = "Code set ID", required = true, dataType = "long", paramType = "path"), @ApiImplicitParam(name = "reportFileType", value = "Hierarchical codes report file type: XLSX, XLS", required = true, dataType = "string", paramType = "query", defaultValue = "ExcelXLSX") })
	public ResponseEntity<WrapperDTO<String>> reportHierCodesCodeSet(@PathVariable Long codeSetId, @RequestParam(value = "reportFileType", required = true) String reportFileType) throws Exception
	{

		WrapperDTO<String> wrapper = new WrapperDTO<String>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		String fileName = codeSetUtil.reportHierCodesCodeSet(codeSetId, reportFileType, bs);

		wrapper.setData(fileName);
		return new ResponseEntity<WrapperDTO<String>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/codeSets/exportFileTypes", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get code set export file type list", notes = "Get code set export file type list")
	public ResponseEntity<WrapperDTO<List<String>>> getCodeSetExportFileTypeList() throws Exception
	{

		WrapperDTO<List<String>> wrapper = new WrapperDTO<List<String>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		List<String> objList = codeSetUtil.getCodeSetExportFileTypeList(bs);

		wrapper.setData(objList);

		return new ResponseEntity<WrapperDTO<List<String>>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/codeSetshierReportFileTypes", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get taxonomy or hierarchy code set hierarchical report file type list", notes = "Get taxonomy or hierarchy code set hierarchical report file type list")
	public ResponseEntity<WrapperDTO<List<String>>> getCodeSetHierReportFileTypeList() throws Exception
	{

		WrapperDTO<List<String>> wrapper = new WrapperDTO<List<String>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		List<String> objList = codeSetUtil.getCodeSetHierReportFileTypeList(bs);

		wrapper.setData(objList);

		return new ResponseEntity<WrapperDTO<List<String>>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/codeSets/hierCodesReportFileTypes", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get taxonomy or hierarchy code set hierarchical codes report file type list", notes = "Get taxonomy or hierarchy code set hierarchical codes report file type list")
	public ResponseEntity<WrapperDTO<List<String>>> getCodeSetHierCodesReportFileTypeList() throws Exception
	{

		WrapperDTO<List<String>> wrapper = new WrapperDTO<List<String>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		List<String> objList = codeSetUtil.getCodeSetHierCodesReportFileTypeList(bs);

		wrapper.setData(objList);

		return new ResponseEntity<WrapperDTO<List<String>>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/codeSets/{codeSetId}/import", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Import code set", notes = "Import code set by ID, with import options, and uploadFile.<p/>Values in itemImportParam:<p/><b>startLineType</b>:  Text or Number.  Default is Number. <p/><b>stopLineType</b>:  Text or Number.  Default is Number.")
	@ApiImplicitParams({ @ApiImplicitParam(name = "codeSetId", value = "Code set ID", required = true, dataType = "long", paramType = "path"),

			@ApiImplicitParam(name = "importType", value = "Import type: PIMLoad, Hierarchical, HierarchicalWithCodes", required = true, dataType = "string", paramType = "query", defaultValue = "PIMLoad"), @ApiImplicitParam(name = "fileType", value = "Import file type: CSV, XLSX, XLS", required = true, dataType = "string", paramType = "query", defaultValue = "csv"), @ApiImplicitParam(name = "delimiter", value = "When import file is csv format, field delimiter can be one of COMMA, PIPE, TAB, TILDA", required = true, dataType = "string", paramType = "query", defaultValue = "COMMA"), @ApiImplicitParam(name = "encoding", value = "Specify import file encoding", required = true, dataType = "string", paramType = "query", defaultValue = "utf-8"), @ApiImplicitParam(name = "addCodes", value = "Specify if new codes need to be added", required = true, dataType = "string", paramType = "query", defaultValue = "true"), @ApiImplicitParam(name = "updateCodes", value = "Specify if existing codes need to be updated", required = true, dataType = "string", paramType = "query", defaultValue = "true"), @ApiImplicitParam(name = "deleteCodes", value = "Specify if codes not in the file but in the system need to be deleted", required = true, dataType = "string", paramType = "query", defaultValue = "true") })
	public ResponseEntity<WrapperDTO<String>> importCodeSetFromFile(@PathVariable Long codeSetId, @RequestParam(value = "importType", required = true) String importType, @RequestParam(value = "fileType", required = true) String fileType, @RequestParam(value = "delimiter", required = true) String delimiter, @RequestParam(value = "encoding", required = true) String encoding, @RequestParam(value = "addCodes", required = true) boolean addCodes, @RequestParam(value = "updateCodes", required = true) boolean updateCodes, @RequestParam(value = "deleteCodes", required = true) boolean deleteCodes, @RequestParam("file") MultipartFile uploadfile) throws Exception

	{
		// An empty upload returns early with a plain string body and status 200, before the
		// session is validated. That reply has no WrapperDTO around it.
		if (uploadfile.isEmpty())
		{
			return new ResponseEntity("please select a file!", HttpStatus.OK);
		}

		WrapperDTO wrapper = new WrapperDTO();

		// handle authentication thru this
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		// The message string is built before log is called, so it is built even when FINE is off.
		// The Bsession must therefore carry a user with a non-null id, or this line throws before
		// the import starts.
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());

		// All import options and the file go to codeSetUtil in one call. The BcodeSet it returns
		// is copied into a CodeSetBasicDTO for the reply.
		BcodeSet bObj = codeSetUtil.importCodeSetFromFile(codeSetId, importType, fileType, delimiter, encoding, addCodes, updateCodes, deleteCodes, uploadfile, bs);

		CodeSetBasicDTO codeSetBasicDTO = ObjCopyUtil.copyObj(bObj);
		wrapper.setData(codeSetBasicDTO);

		// The raw wrapper holds the CodeSetBasicDTO, so the JSON follows that runtime object and
		// not the String type in the signature.
		return new ResponseEntity<WrapperDTO<String>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/codeSets/importTypes", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get code set import type list", notes = "Get code set import type list")
	public ResponseEntity<WrapperDTO<List<String>>> getImportTypeList() throws Exception
	{

		WrapperDTO<List<String>> wrapper = new WrapperDTO<List<String>>();

		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		List<String> objList = codeSetUtil.getImportTypeList(bs);

		wrapper.setData(objList);

		return new ResponseEntity<WrapperDTO<List<String>>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/codeSets/importFileTypes", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get code set import file format list", notes = "Get code set import file format list")
	public ResponseEntity<WrapperDTO<List<String>>> getImportFileFormatList() throws Exception
	{

		WrapperDTO<List<String>> wrapper = new WrapperDTO<List<String>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		List<String> objList = codeSetUtil.getImportFileFormatList(bs);

		wrapper.setData(objList);

		return new ResponseEntity<WrapperDTO<List<String>>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/codeSets/importFieldDelimiters", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get code set import file delimiter list", notes = "Get code set import file delimiter list")
	public ResponseEntity<WrapperDTO<List<String>>> getImportFieldDelimiterList() throws Exception
	{

		WrapperDTO<List<String>> wrapper = new WrapperDTO<List<String>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		List<String> objList = codeSetUtil.getImportFieldDelimiterList(bs);

		wrapper.setData(objList);

		return new ResponseEntity<WrapperDTO<List<String>>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/codeSets/importFileEncodings", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get code set import file encoding list", notes = "Get code set import file encoding list")
	public ResponseEntity<WrapperDTO<List<String>>> getImportFileEncodingList() throws Exception
	{

		WrapperDTO<List<String>> wrapper = new WrapperDTO<List<String>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		List<String> objList = codeSetUtil.getImportFileEncodingList(bs);

		wrapper.setData(objList);

		return new ResponseEntity<WrapperDTO<List<String>>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/dynamicAssocs/import", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get list of dynamic asocciation attribute mappings", notes = "Retrieve Get list of dynamic asocciation attribute mappings for a specified code set detail value. This is used to list the catagory attributes assigned to a code set node.")
	@ApiImplicitParams({ @ApiImplicitParam(name = "dynAssocName", value = "New dynamic association name", required = false, dataType = "string", paramType = "query", defaultValue = ""), @ApiImplicitParam(name = "description", value = "New dynamic association description", required = false, dataType = "string", paramType = "query", defaultValue = ""), @ApiImplicitParam(name = "codeSetId", value = "CodeSet Id", required = true, dataType = "long", paramType = "query", defaultValue = ""), @ApiImplicitParam(name = "profileId", value = "Profile Id", required = true, dataType = "long", paramType = "query", defaultValue = ""), @ApiImplicitParam(name = "inheritInd", value = "Inherit Indicator", required = true, dataType = "boolean", paramType = "query", defaultValue = ""), @ApiImplicitParam(name = "fileLayout", value = "Import file layout. Possible options: GPC, Default", required = true, dataType = "string", paramType = "query", defaultValue = ""), @ApiImplicitParam(name = "sourceFileName", value = "Import file name selected selected from server side", required = false, dataType = "string", paramType = "query", defaultValue = "") })
	public ResponseEntity<WrapperDTO<Long>> importDynAssoc(@RequestParam(value = "dynAssocName", required = true) String dynAssocName, @RequestParam(value = "description", required = false) String description, @RequestParam(value = "codeSetId", required = true) Long codeSetId, @RequestParam(value = "profileId", required = true) Long profileId, @RequestParam(value = "inheritInd", required = true) boolean inheritInd, @RequestParam(value = "fileLayout", required = true) String fileLayout, @RequestParam(value = "sourceFileName", required = false) String sourceFileName, @RequestParam("file") MultipartFile uploadfile) throws Exception
	{

		WrapperDTO<Long> wrapper = new WrapperDTO<Long>();
		// The message is concatenated from every request value before log is called, so it is
		// built even when FINE logging is disabled.
		logger.log(Level.FINE, "Enter " + " dynAssocName: " + dynAssocName + " codeSetId = " + codeSetId + " profileId = " + profileId + " inheritInd = " + inheritInd + " fileLayout = " + fileLayout);
		long start = System.currentTimeMillis();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		Long jobId = codeSetUtil.importDynAssoc(dynAssocName, description, codeSetId, profileId, inheritInd, fileLayout, sourceFileName, uploadfile, bs);

		logger.log(Level.FINE, "Exit" + " jobId: " + (jobId == null ? "NA" : jobId) + ", elapsed time: " + (System.currentTimeMillis() - start));

		wrapper.setData(jobId);
		return new ResponseEntity<WrapperDTO<Long>>(wrapper, HttpStatus.OK);

	}

	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get server side available file names of dynamic asocciation import files ", notes = "Get code set import file encoding list")
	@RequestMapping(value = "/api/dynamicAssocs/serverSideFileNames", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<WrapperDTO<List<String>>> getDynAssocImportServerSideFileNameList() throws java.lang.Exception
	{

		WrapperDTO<List<String>> wrapper = new WrapperDTO<List<String>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		List<String> objList = codeSetUtil.getDynAssocImportServeSideFileNameList(bs);

		wrapper.setData(objList);

		return new ResponseEntity<WrapperDTO<List<String>>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/getAllCodeSetTaxonomyHierarchy/{type}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get list of codeset,taxonomy,hierarchy", notes = "Retrieve list of codeset,taxonomy,hierarchy with a specified type for the following<ul><li>99.All Code set,Hierarchy,Taxonomy</li></ul><p></p>")
	@ApiImplicitParams({ @ApiImplicitParam(name = "type", value = "Get List By Type", required = true, dataType = "long", paramType = "path") })
	public ResponseEntity<WrapperDTO<List<CodeSetTypeUpdateDTO>>> getAllCodeSetTaxonomyHierarchy(@PathVariable Long type) throws Exception
	{
		WrapperDTO<List<CodeSetTypeUpdateDTO>> wrapper = new WrapperDTO<>();

		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		List<CodeSetTypeUpdateDTO> list = codeSetUtil.getAllCodeSetTaxonomyHierarchy(type, bs);

		wrapper.setData(list);

		return new ResponseEntity<WrapperDTO<List<CodeSetTypeUpdateDTO>>>(wrapper, HttpStatus.OK);

	}

}
