package com.mitevan.epim.restservice.controller;

import com.mitevan.epim.restservice.RestConstants;
import com.mitevan.epim.restservice.RestServiceUtil;
import com.mitevan.epim.restservice.controller.util.ItemUtil;
import com.mitevan.epim.restservice.controller.util.ObjCopyUtil;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.ItemDTO;
import com.mitevan.epim.restservice.model.NamedEventDTO;
import com.mitevan.epim.restservice.model.WrapperDTO;
import com.mitevan.epim.shared.facade.PendingRequestFacade;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.Bsession;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Item API. Holds the item reads the other parts link to (self links of items and named events);
 * the item logic is in ItemUtil.
 */
@Api(tags = { "Item API" })
@RestController
public class ItemController {

	private RestServiceUtil restUtil = new RestServiceUtil();
	private ItemUtil itemUtil = new ItemUtil();
	private PendingRequestFacade prf_ = PendingRequestFacade.getNewInstance();

	/**
	 * Retrieve an item by its ID. An item ID of 0 returns a new item filled with the repository's
	 * defaults (repositoryId is then required).
	 */
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + "/{itemId}", method = RequestMethod.GET,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get item by ID", notes = "Retrieve the item with the specified ID.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "itemId", value = "Item ID", required = true, dataType = "long", paramType = "path"),
		@ApiImplicitParam(name = "userPreferenceId", value = "User preference ID", required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "includeCategoryAttrs", value = "Include category attributes", required = false, dataType = "boolean", paramType = "query", defaultValue = "false"),
		@ApiImplicitParam(name = "validate", value = "Validate the item", required = false, dataType = "boolean", paramType = "query", defaultValue = "false"),
		@ApiImplicitParam(name = "forUI", value = "Format the values for the user interface", required = false, dataType = "boolean", paramType = "query", defaultValue = "false"),
		})
	public ResponseEntity<WrapperDTO<ItemDTO>> getItemById(
			@PathVariable Long itemId,
			@RequestParam(value = "userPreferenceId", required = false) Long userPreferenceId,
			@RequestParam(value = "repositoryId", required = false) Long repositoryId,
			@RequestParam(value = "includeCategoryAttrs", required = false) boolean includeCategoryAttrs,
			@RequestParam(value = "validate", required = false) boolean validate,
			@RequestParam(value = "forUI", required = false) boolean forUI) throws Exception {

		WrapperDTO<ItemDTO> wrapper = new WrapperDTO<ItemDTO>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		ItemDTO obj = itemUtil.getItemDtoById(itemId, userPreferenceId, repositoryId, includeCategoryAttrs, validate,
				forUI, wrapper, bs);
		if (obj == null)
			throw new ObjNotFoundException("Item", itemId);
		wrapper.setData(obj);
		return new ResponseEntity<WrapperDTO<ItemDTO>>(wrapper, HttpStatus.OK);
	}

	/**
	 * Retrieve a named event (pending request) by its ID, with its details when detail is true.
	 */
	@RequestMapping(value = RestConstants.ENDPOINT_NAMED_EVENTS + "/{namedEventId}", method = RequestMethod.GET,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get named event by ID", notes = "Retrieve the named event with the specified ID.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "namedEventId", value = "Named event ID", required = true, dataType = "long", paramType = "path"),
		@ApiImplicitParam(name = "detail", value = "Include details", required = false, dataType = "boolean", paramType = "query", defaultValue = "false"),
		})
	public ResponseEntity<WrapperDTO<NamedEventDTO>> getNamedEventById(
			@PathVariable Long namedEventId,
			@RequestParam(value = "detail", required = false) boolean detail) throws Exception {

		WrapperDTO<NamedEventDTO> wrapper = new WrapperDTO<NamedEventDTO>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		BpendingRequest bObj = prf_.getPendingRequestById(namedEventId, detail, detail, bs);
		if (bObj == null)
			throw new ObjNotFoundException("Named event", namedEventId);
		wrapper.setData(ObjCopyUtil.copyObj(bObj));
		return new ResponseEntity<WrapperDTO<NamedEventDTO>>(wrapper, HttpStatus.OK);
	}
}
