/*
 * Every handler follows one path. It reads the Authentication of the current request from the
 * thread-bound security context and takes the product session id from its first authority. It
 * turns that id into a Bsession, failing with BadCredentialsException before any work is done, and
 * calls ItemUtil (or, for one read, the pending request facade) with the session as the last
 * argument. The result is wrapped in a WrapperDTO whose data, and sometimes message, form the JSON
 * body. Create handlers reload the new item and return its URI both as a self link and as the
 * Location header.
 */
package com.mitevan.epim.restservice.controller;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

import com.mitevan.epim.restservice.RestConstants;
import com.mitevan.epim.restservice.RestServiceUtil;
import com.mitevan.epim.restservice.controller.util.ItemUtil;
import com.mitevan.epim.restservice.controller.util.ObjCopyUtil;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.FileMappingDTO;
import com.mitevan.epim.restservice.model.ImportStreamParamDTO;
import com.mitevan.epim.restservice.model.ItemDTO;
import com.mitevan.epim.restservice.model.ItemDiffDTO;
import com.mitevan.epim.restservice.model.ItemExchangeEvent;
import com.mitevan.epim.restservice.model.ItemExportParamDTO;
import com.mitevan.epim.restservice.model.ItemHistoryDTO;
import com.mitevan.epim.restservice.model.ItemImportMappingParamDTO;
import com.mitevan.epim.restservice.model.ItemImportParamDTO;
import com.mitevan.epim.restservice.model.ItemListDTO;
import com.mitevan.epim.restservice.model.ItemSearchParamDTO;
import com.mitevan.epim.restservice.model.ItemTmpltSearchResultDTO;
import com.mitevan.epim.restservice.model.KeyValueDTO;
import com.mitevan.epim.restservice.model.LabelValueDTO;
import com.mitevan.epim.restservice.model.LinkedItemListDTO;
import com.mitevan.epim.restservice.model.NamedEventDTO;
import com.mitevan.epim.restservice.model.NamedEventDetailParamDTO;
import com.mitevan.epim.restservice.model.NamedEventParamDTO;
import com.mitevan.epim.restservice.model.PagedArrayListDTO;
import com.mitevan.epim.restservice.model.SearchLinkedItemParamDTO;
import com.mitevan.epim.restservice.model.SearchParamDTO;
import com.mitevan.epim.restservice.model.SimpleHashListDTO;
import com.mitevan.epim.restservice.model.SimpleListDTO;
import com.mitevan.epim.restservice.model.UpdateAllParamDTO;
import com.mitevan.epim.restservice.model.ValidationParamDTO;
import com.mitevan.epim.restservice.model.WrapperDTO;
import com.mitevan.epim.shared.facade.PendingRequestFacade;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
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
 * Item API: items, their searches, imports, exports, validations, histories, links, variants,
 * workflow sends and named events. Each endpoint validates the session of the token and hands on
 * to ItemUtil.
 */
@Api(tags = { "Item API" })
@RestController
public class ItemController {

	// Spring keeps one instance of this controller for all requests, so these helper objects are
	// shared by concurrent calls rather than created per request.
	private RestServiceUtil restUtil = new RestServiceUtil();
	private ItemUtil itemUtil = new ItemUtil();
	// Used only by getNamedEventById; every other named event operation goes through itemUtil.
	private PendingRequestFacade prf_ = PendingRequestFacade.getNewInstance();

	// Template searches that run asynchronously go on in ItemExchangeListener.
	@Autowired
	private ApplicationEventPublisher publisher;

	/**
	 * Retrieve an item by its ID. An item ID of 0 returns a new item filled with the repository's
	 * defaults (repositoryId is then required).
	 */
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + "/{itemId}", method = RequestMethod.GET,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get item by ID", notes = "Retrieve the item with the specified ID.")
	@ApiImplicitParams({
		// The ApiImplicitParam entries only describe the API for Swagger. Their defaultValue
		// settings bind nothing; the real defaults come from the @RequestParam declarations of the
		// method.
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

		// Created before the lookup because it is handed to getItemDtoById as well as carrying the
		// item as data at the end.
		WrapperDTO<ItemDTO> wrapper = new WrapperDTO<ItemDTO>();
		// The security context is held per request thread, so this is the authentication of this
		// call's token. getSessionId returns null when it is absent, and validateSession then
		// rejects that.
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		// Passing null as userId skips the owner check, so any open session is accepted. A
		// missing, non-numeric or unknown session id ends the request here with
		// BadCredentialsException before any item is read.
		Bsession bs = restUtil.validateSession(sessionId, null);

		// A missing optional primitive boolean is bound by Spring as false, so
		// includeCategoryAttrs, validate and forUI are false when left out, while userPreferenceId
		// and repositoryId stay null.
		ItemDTO obj = itemUtil.getItemDtoById(itemId, userPreferenceId, repositoryId, includeCategoryAttrs, validate,
				forUI, wrapper, bs);
		// A null result becomes ObjNotFoundException carrying the type name and the requested id,
		// instead of a 200 with empty data.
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

		// The single detail flag is passed for both of the facade's boolean arguments, so a named
		// event is read either with all its details or with none.
		BpendingRequest bObj = prf_.getPendingRequestById(namedEventId, detail, detail, bs);
		if (bObj == null)
			throw new ObjNotFoundException("Named event", namedEventId);
		// The stored BpendingRequest is converted into the NamedEventDTO shape by ObjCopyUtil
		// before serialization; the facade object itself is never returned.
		wrapper.setData(ObjCopyUtil.copyObj(bObj));
		return new ResponseEntity<WrapperDTO<NamedEventDTO>>(wrapper, HttpStatus.OK);
	}

	/**
	 * Create an item in a repository. The body holds the attribute values keyed by field name
	 * ("F_<formatAttrId>", with a language extension where the attribute has one).
	 */
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.CREATED)
	@ApiOperation(value = "Create an item", notes = "Create an item in the repository from the attribute values of the body (keys F_<formatAttrId>).")
	@ApiImplicitParams({
		// performDupCheck is the only flag here whose @RequestParam default is true, so a client
		// must send false explicitly to skip the duplicate check. scanInvalidXmlInd,
		// triggerExternalFunction and sendToWorkflow are false when left out.
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "scanInvalidXmlInd", value = "Strip characters invalid in XML", required = false, dataType = "boolean", paramType = "query", defaultValue = "false"),
		@ApiImplicitParam(name = "triggerExternalFunction", value = "Trigger the external functions", required = false, dataType = "boolean", paramType = "query", defaultValue = "false"),
		@ApiImplicitParam(name = "sendToWorkflow", value = "Send the new item to the workflow", required = false, dataType = "boolean", paramType = "query", defaultValue = "false"),
		@ApiImplicitParam(name = "performDupCheck", value = "Check for a duplicate item", required = false, dataType = "boolean", paramType = "query", defaultValue = "true"),
		})
	public ResponseEntity<WrapperDTO<ItemDTO>> createItem(
			@RequestParam(value = "repositoryId", required = true) Long repositoryId,
			@RequestParam(value = "scanInvalidXmlInd", required = false) boolean scanInvalidXmlInd,
			@RequestParam(value = "triggerExternalFunction", required = false) boolean triggerExternalFunction,
			@RequestParam(value = "sendToWorkflow", required = false) boolean sendToWorkflow,
			@RequestParam(value = "performDupCheck", required = false, defaultValue = "true") boolean performDupCheck,
			@ApiParam(name = "itemData", value = "Attribute values of the item") @RequestBody HashMap<String, String> itemData) throws Exception {

		WrapperDTO<ItemDTO> wrapper = new WrapperDTO<ItemDTO>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// Collects messages from createItem that do not stop the request. When createItem returns
		// normally, these are reported in the wrapper message while the 201 still carries the
		// created item.
		ArrayList<String> errList = new ArrayList<String>();
		CustomRepositoryItem item = itemUtil.createItem(repositoryId, itemData, scanInvalidXmlInd, errList,
				triggerExternalFunction, sendToWorkflow, performDupCheck, bs);
		// The new item is read back by id rather than converted from the returned object, with
		// category attributes, validation and UI formatting all off. The body therefore shows the
		// stored state.
		ItemDTO obj = itemUtil.getItemDtoById(item.getItemId(), null, repositoryId, false, false, false, wrapper, bs);
		// The message is the list's toString, so two entries "a" and "b" give the text "[a, b]";
		// an empty list leaves the message unset.
		if (errList.size() > 0)
			wrapper.setMessage(errList.toString());

		// methodOn records a call on a proxy instead of running getItemById. linkTo turns that
		// recorded call into the URI of the item mapping, with the new item id in the {itemId}
		// path segment.
		ControllerLinkBuilder controllerLinkBuilder = linkTo(methodOn(ItemController.class).getItemById(
				item.getItemId(), null, repositoryId, false, false, false));
		Link link = controllerLinkBuilder.withSelfRel();
		obj.add(link);
		HttpHeaders headers = new HttpHeaders();
		// The same URI serves as the self link inside the body and as the Location header of the
		// 201 response, so both always point at the same item.
		headers.setLocation(controllerLinkBuilder.toUri());
		wrapper.setData(obj);
		return new ResponseEntity<WrapperDTO<ItemDTO>>(wrapper, headers, HttpStatus.CREATED);
	}

	/**
	 * Update an item with the attribute values of the body; attributes left out keep their values.
	 */
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + "/{itemId}", method = RequestMethod.PATCH,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update an item", notes = "Update the item with the attribute values of the body (keys F_<formatAttrId>).")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "itemId", value = "Item ID", required = true, dataType = "long", paramType = "path"),
		@ApiImplicitParam(name = "checkDate", value = "Refuse the update when the item changed after fetchDate", required = false, dataType = "boolean", paramType = "query", defaultValue = "false"),
		@ApiImplicitParam(name = "fetchDate", value = "Date the item was read", required = false, dataType = "string", paramType = "query"),
		@ApiImplicitParam(name = "scanInvalidXmlInd", value = "Strip characters invalid in XML", required = false, dataType = "boolean", paramType = "query", defaultValue = "false"),
		@ApiImplicitParam(name = "triggerExternalFunction", value = "Trigger the external functions", required = false, dataType = "boolean", paramType = "query", defaultValue = "false"),
		@ApiImplicitParam(name = "sendToWorkflow", value = "Send the item to the workflow", required = false, dataType = "boolean", paramType = "query", defaultValue = "false"),
		@ApiImplicitParam(name = "performPKColUpdate", value = "Update the primary key columns", required = false, dataType = "boolean", paramType = "query", defaultValue = "true"),
		@ApiImplicitParam(name = "performSequenceGen", value = "Generate the sequence values", required = false, dataType = "boolean", paramType = "query", defaultValue = "true"),
		})
	public ResponseEntity<WrapperDTO<Void>> updateItem(
			@PathVariable Long itemId,
			@RequestParam(value = "checkDate", required = false) boolean checkDate,
			@RequestParam(value = "fetchDate", required = false) String fetchDate,
			@RequestParam(value = "scanInvalidXmlInd", required = false) boolean scanInvalidXmlInd,
			@RequestParam(value = "triggerExternalFunction", required = false) boolean triggerExternalFunction,
			@RequestParam(value = "sendToWorkflow", required = false) boolean sendToWorkflow,
			@RequestParam(value = "performPKColUpdate", required = false, defaultValue = "true") boolean performPKColUpdate,
			@RequestParam(value = "performSequenceGen", required = false, defaultValue = "true") boolean performSequenceGen,
			@ApiParam(name = "itemData", value = "Attribute values to change") @RequestBody HashMap<String, String> itemData) throws Exception {

		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		ArrayList<String> errList = new ArrayList<String>();
		// fetchDate is passed on as raw text, so its parsing and its comparison with the item's
		// last change happen in updateItem. performPKColUpdate and performSequenceGen are true
		// when left out, unlike the other flags.
		itemUtil.updateItem(itemId, itemData, checkDate, fetchDate, scanInvalidXmlInd, errList, triggerExternalFunction,
				sendToWorkflow, performPKColUpdate, performSequenceGen, bs);
		// Only the collected messages come back; the data stays empty, so a client that needs the
		// new values must GET the item afterwards.
		if (errList.size() > 0)
			wrapper.setMessage(errList.toString());
		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);
	}

	// Deletes one item. The body is always an empty wrapper, and a failure reaches the client only
	// as an exception thrown by deleteItem.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + "/{itemId}", method = RequestMethod.DELETE,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Delete an item", notes = "Delete the item with the specified ID.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "itemId", value = "Item ID", required = true, dataType = "long", paramType = "path"),
		})
	public ResponseEntity<WrapperDTO<Void>> deleteItem(@PathVariable Long itemId) throws Exception {

		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		itemUtil.deleteItem(itemId, bs);
		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);
	}

	// Same path as the single delete but without the {itemId} segment, so the two DELETE mappings
	// never match the same URL; here the ids come from the query string.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS, method = RequestMethod.DELETE,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Delete items", notes = "Delete the items of the list.")
	@ApiImplicitParams({
		// itemIdList binds from one comma separated value such as itemIdList=1,2,3, or from
		// repeated itemIdList parameters, giving [1, 2, 3]. It is required, so leaving it out
		// fails with 400 before the method runs.
		@ApiImplicitParam(name = "itemIdList", value = "Item IDs, comma separated", required = true, dataType = "long", allowMultiple = true, paramType = "query"),
		})
	public ResponseEntity<WrapperDTO<Void>> deleteItemList(
			@RequestParam(value = "itemIdList", required = true) ArrayList<Long> itemIdList) throws Exception {

		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		itemUtil.deleteItemList(itemIdList, bs);
		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);
	}

	//=========================== Searches =============================================

	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS_SEARCH, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Search items", notes = "Search the items of a repository (saved set, search configurations, named events, sort and paging of the body).")
	@ApiImplicitParams({
		// getCodeSetDesc and forUI are primitive booleans, so both are false when the query string
		// leaves them out.
		@ApiImplicitParam(name = "getCodeSetDesc", value = "Return the descriptions of code set values", required = false, dataType = "boolean", paramType = "query", defaultValue = "false"),
		@ApiImplicitParam(name = "forUI", value = "Format the values for the user interface", required = false, dataType = "boolean", paramType = "query", defaultValue = "false"),
		})
	public ResponseEntity<WrapperDTO<ItemListDTO>> searchItem(
			@RequestParam(value = "getCodeSetDesc", required = false) boolean getCodeSetDesc,
			@RequestParam(value = "forUI", required = false) boolean forUI,
			@ApiParam(name = "searchParam", value = "Search parameters") @RequestBody SearchParamDTO searchParam) throws Exception {

		WrapperDTO<ItemListDTO> wrapper = new WrapperDTO<ItemListDTO>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// The query flag can only switch description lookup on. When it is false, the setting
		// already in the body's SearchParamDTO is kept, so a body that asks for descriptions still
		// gets them.
		if (getCodeSetDesc)
			searchParam.setGetCodeSetDescInd(true);
		// forUI is passed separately to searchItemInRepo and is never copied into the search
		// parameters.
		wrapper.setData(itemUtil.searchItemInRepo(searchParam, forUI, bs));
		return new ResponseEntity<WrapperDTO<ItemListDTO>>(wrapper, HttpStatus.OK);
	}

	// Runs the ordinary repository search and keeps only its total, so the filters, saved set and
	// named events in the body behave exactly as in searchItem.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS_COUNT, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Count items", notes = "Number of the items the search of the body finds.")
	public ResponseEntity<WrapperDTO<Long>> getItemCount(
			@ApiParam(name = "searchParam", value = "Search parameters") @RequestBody SearchParamDTO searchParam) throws Exception {

		WrapperDTO<Long> wrapper = new WrapperDTO<Long>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// Forced to 1 whatever the body sent, so this endpoint always requests the total count.
		searchParam.setGetTotalInd(1);
		ItemListDTO list = itemUtil.searchItemInRepo(searchParam, false, bs);
		// A null result list counts as 0. Otherwise the search total is returned, not the number
		// of rows on the returned page, so a search matching 250 items with page size 50 still
		// reports 250.
		wrapper.setData(list == null ? 0L : list.getSearchTotal());
		return new ResponseEntity<WrapperDTO<Long>>(wrapper, HttpStatus.OK);
	}

	// Same search as searchItem, but with forUI off and without the code set description override.
	// ObjectXmlConvertor turns the result object into XML text, and that text is sent as a JSON
	// string inside the wrapper.
	@RequestMapping(value = RestConstants.ENDPOINT_XML_ITEMS, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Search items, result as XML", notes = "Search the items of a repository; the data is the result list as XML.")
	public ResponseEntity<WrapperDTO<String>> searchItemReturnXml(
			@ApiParam(name = "searchParam", value = "Search parameters") @RequestBody SearchParamDTO searchParam) throws Exception {

		WrapperDTO<String> wrapper = new WrapperDTO<String>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(ObjectXmlConvertor.toXml(itemUtil.searchItemInRepo(searchParam, false, bs)));
		return new ResponseEntity<WrapperDTO<String>>(wrapper, HttpStatus.OK);
	}

	// Takes the same SearchParamDTO as searchItem. getItemFilters decides which attribute is
	// counted from the body, and the data maps each value found to the number of items that hold
	// it.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS_FILTERS, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get item filters", notes = "Values of the one filter attribute (attributeIdList) in the items the search finds, with their counts.")
	public ResponseEntity<WrapperDTO<SimpleHashListDTO<Long>>> getItemFilters(
			@ApiParam(name = "searchParam", value = "Search parameters") @RequestBody SearchParamDTO searchParam) throws Exception {

		WrapperDTO<SimpleHashListDTO<Long>> wrapper = new WrapperDTO<SimpleHashListDTO<Long>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.getItemFilters(searchParam, bs));
		return new ResponseEntity<WrapperDTO<SimpleHashListDTO<Long>>>(wrapper, HttpStatus.OK);
	}

	// The reply is built within the request. Only when ItemUtil has left further work for later is
	// that work handed off as an application event.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS_TEMPLATE_SEARCH, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Search items by exchange template", notes = "Publish the items found through an exchange template; an asynchronous search (sync false) goes on after the reply.")
	public ResponseEntity<WrapperDTO<ItemTmpltSearchResultDTO>> searchItemByTemplate(
			@ApiParam(name = "searchParam", value = "Template search parameters") @RequestBody ItemSearchParamDTO searchParam) throws Exception {

		WrapperDTO<ItemTmpltSearchResultDTO> wrapper = new WrapperDTO<ItemTmpltSearchResultDTO>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// The event's source is this controller. searchItemByTemplate fills the event in place
		// while producing the reply data.
		ItemExchangeEvent event = new ItemExchangeEvent(this);
		wrapper.setData(itemUtil.searchItemByTemplate(searchParam, event, bs));
		// pubSpecObj stays null for a search finished within the call, and no event is published
		// then. When it is set, the event is published only after the reply data has been
		// computed.
		if (event.getPubSpecObj() != null)
			publisher.publishEvent(event);
		return new ResponseEntity<WrapperDTO<ItemTmpltSearchResultDTO>>(wrapper, HttpStatus.OK);
	}

	// The data is a raw LinkedHashMap, so Jackson writes its keys in the order
	// getItemSearchTemplateMetadat inserted them. templateName is required and checked by Spring
	// before the method runs.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS_TEMPLATE_SEARCH + RestConstants.ENDPOINT_PATH_METADATA, method = RequestMethod.GET,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get template search metadata", notes = "Metadata of the exchange template named.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "templateName", value = "Exchange template name", required = true, dataType = "string", paramType = "query"),
		})
	public ResponseEntity<WrapperDTO<LinkedHashMap>> getItemSearchTemplateMetadata(
			@RequestParam(value = "templateName", required = true) String templateName) throws Exception {

		WrapperDTO<LinkedHashMap> wrapper = new WrapperDTO<LinkedHashMap>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.getItemSearchTemplateMetadat(templateName, bs));
		return new ResponseEntity<WrapperDTO<LinkedHashMap>>(wrapper, HttpStatus.OK);
	}

	// The whole body, parameters and data alike, is bound into one ImportStreamParamDTO in memory.
	// The data is the text result returned by importStream.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS_TEMPLATE_IMPORT_STREAM, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Import a stream through a template", notes = "Import the data of the body through an import template.")
	public ResponseEntity<WrapperDTO<String>> importStream(
			@ApiParam(name = "importStreamParam", value = "Import parameters and data") @RequestBody ImportStreamParamDTO importStreamParam) throws Exception {

		WrapperDTO<String> wrapper = new WrapperDTO<String>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.importStream(importStreamParam, bs));
		return new ResponseEntity<WrapperDTO<String>>(wrapper, HttpStatus.OK);
	}

	//=========================== Item data, history and diff =============================================

	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + RestConstants.ENDPOINT_PATH_ITEM_COMMON_DATA, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get common data of items", notes = "The attribute values the items of the list share.")
	@ApiImplicitParams({
		// repositoryId is required in the query, while the item ids come as a JSON array body such
		// as [10, 11]. The returned ItemDTO holds only what getItemCommonData finds shared by all
		// of them.
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "query"),
		})
	public ResponseEntity<WrapperDTO<ItemDTO>> getItemCommonData(
			@RequestParam(value = "repositoryId", required = true) Long repositoryId,
			@ApiParam(name = "itemIdList", value = "Item IDs") @RequestBody List<Long> itemIdList) throws Exception {

		WrapperDTO<ItemDTO> wrapper = new WrapperDTO<ItemDTO>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.getItemCommonData(repositoryId, itemIdList, bs));
		return new ResponseEntity<WrapperDTO<ItemDTO>>(wrapper, HttpStatus.OK);
	}

	// A plain GET keyed by the item id. attrFilter is optional and reaches getItemStageProd as
	// null when left out.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + "/{itemId}" + RestConstants.ENDPOINT_PATH_STAGE_PROD_ITEM, method = RequestMethod.GET,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get stage and production item", notes = "The staging and production values of the item.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "itemId", value = "Item ID", required = true, dataType = "long", paramType = "path"),
		@ApiImplicitParam(name = "attrFilter", value = "Attribute filter", required = false, dataType = "string", paramType = "query"),
		})
	public ResponseEntity<WrapperDTO<ItemDTO>> getItemStageProd(
			@PathVariable Long itemId,
			@RequestParam(value = "attrFilter", required = false) String attrFilter) throws Exception {

		WrapperDTO<ItemDTO> wrapper = new WrapperDTO<ItemDTO>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.getItemStageProd(itemId, attrFilter, bs));
		return new ResponseEntity<WrapperDTO<ItemDTO>>(wrapper, HttpStatus.OK);
	}

	// diffType is a Long here, while getItemDiff below takes an Integer; each matches the ItemUtil
	// method it feeds. Every filter and sortBy left out arrives as null and is interpreted by
	// getItemStageProdDiff.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + "/{itemId}" + RestConstants.ENDPOINT_PATH_ITEM_STAGE_PROD_DIFF, method = RequestMethod.GET,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get stage and production differences", notes = "The attributes whose staging and production values differ.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "itemId", value = "Item ID", required = true, dataType = "long", paramType = "path"),
		@ApiImplicitParam(name = "diffType", value = "Difference type", required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "categoryFilter", value = "Category filter", required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "groupFilter", value = "Group filter", required = false, dataType = "string", paramType = "query"),
		@ApiImplicitParam(name = "attrFilter", value = "Attribute filter", required = false, dataType = "string", paramType = "query"),
		@ApiImplicitParam(name = "sortBy", value = "Sort by", required = false, dataType = "string", paramType = "query"),
		})
	public ResponseEntity<WrapperDTO<ArrayList<ItemDiffDTO>>> getItemStageProdDiff(
			@PathVariable Long itemId,
			@RequestParam(value = "diffType", required = false) Long diffType,
			@RequestParam(value = "categoryFilter", required = false) Long categoryFilter,
			@RequestParam(value = "groupFilter", required = false) String groupFilter,
			@RequestParam(value = "attrFilter", required = false) String attrFilter,
			@RequestParam(value = "sortBy", required = false) String sortBy) throws Exception {

		WrapperDTO<ArrayList<ItemDiffDTO>> wrapper = new WrapperDTO<ArrayList<ItemDiffDTO>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.getItemStageProdDiff(itemId, diffType, categoryFilter, groupFilter, attrFilter, sortBy, bs));
		return new ResponseEntity<WrapperDTO<ArrayList<ItemDiffDTO>>>(wrapper, HttpStatus.OK);
	}

	// Each history entry is a plain map of strings, so the JSON shape of an entry depends entirely
	// on the keys getItemHistoryList puts into it.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + "/{itemId}" + RestConstants.ENDPOINT_PATH_ITEM_ITEM_HISTORY, method = RequestMethod.GET,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get item history", notes = "The stored versions of the item.")
	@ApiImplicitParams({
		// start and end are passed on as raw strings, so their format is checked downstream and
		// not here. attributeIdList accepts the same comma separated or repeated form as the other
		// id lists.
		@ApiImplicitParam(name = "itemId", value = "Item ID", required = true, dataType = "long", paramType = "path"),
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "start", value = "From date", required = false, dataType = "string", paramType = "query"),
		@ApiImplicitParam(name = "end", value = "To date", required = false, dataType = "string", paramType = "query"),
		@ApiImplicitParam(name = "userId", value = "User who changed the item", required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "attributeIdList", value = "Attribute IDs, comma separated", required = false, dataType = "long", allowMultiple = true, paramType = "query"),
		})
	public ResponseEntity<WrapperDTO<List<HashMap<String, String>>>> getItemHistoryList(
			@PathVariable Long itemId,
			@RequestParam(value = "repositoryId", required = false) Long repositoryId,
			@RequestParam(value = "start", required = false) String start,
			@RequestParam(value = "end", required = false) String end,
			@RequestParam(value = "userId", required = false) Long userId,
			@RequestParam(value = "attributeIdList", required = false) List<Long> attributeIdList) throws Exception {

		WrapperDTO<List<HashMap<String, String>>> wrapper = new WrapperDTO<List<HashMap<String, String>>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.getItemHistoryList(itemId, repositoryId, start, end, userId, attributeIdList, bs));
		return new ResponseEntity<WrapperDTO<List<HashMap<String, String>>>>(wrapper, HttpStatus.OK);
	}

	// Compares two stored versions picked by itemHistoryId1 and itemHistoryId2. Both are optional
	// and passed as null when absent, which leaves the choice of versions to getItemDiff.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + "/{itemId}" + RestConstants.ENDPOINT_PATH_ITEM_HISTORY_DIFF, method = RequestMethod.GET,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get item history differences", notes = "The attribute values that differ between two versions of the item.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "itemId", value = "Item ID", required = true, dataType = "long", paramType = "path"),
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "diffType", value = "Difference type", required = false, dataType = "int", paramType = "query"),
		@ApiImplicitParam(name = "groupFilter", value = "Group filter", required = false, dataType = "string", paramType = "query"),
		@ApiImplicitParam(name = "attrFilter", value = "Attribute filter", required = false, dataType = "string", paramType = "query"),
		@ApiImplicitParam(name = "itemHistoryId1", value = "First item history ID", required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "itemHistoryId2", value = "Second item history ID", required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "sortBy", value = "Sort by", required = false, dataType = "string", paramType = "query"),
		})
	public ResponseEntity<WrapperDTO<ArrayList<ItemDiffDTO>>> getItemDiff(
			@PathVariable Long itemId,
			@RequestParam(value = "repositoryId", required = false) Long repositoryId,
			@RequestParam(value = "diffType", required = false) Integer diffType,
			@RequestParam(value = "groupFilter", required = false) String groupFilter,
			@RequestParam(value = "attrFilter", required = false) String attrFilter,
			@RequestParam(value = "itemHistoryId1", required = false) Long itemHistoryId1,
			@RequestParam(value = "itemHistoryId2", required = false) Long itemHistoryId2,
			@RequestParam(value = "sortBy", required = false) String sortBy) throws Exception {

		WrapperDTO<ArrayList<ItemDiffDTO>> wrapper = new WrapperDTO<ArrayList<ItemDiffDTO>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.getItemDiff(itemId, repositoryId, diffType, groupFilter, attrFilter, itemHistoryId1,
				itemHistoryId2, sortBy, bs));
		return new ResponseEntity<WrapperDTO<ArrayList<ItemDiffDTO>>>(wrapper, HttpStatus.OK);
	}

	// Works on a whole repository, so the path has no item id. page and pageSize arrive as null
	// when absent, and sortAsc as false, so the sort is not ascending unless the client asks for
	// it.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + RestConstants.ENDPOINT_PATH_ITEM_AUDIT_HISTORY, method = RequestMethod.GET,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get item audit history", notes = "The changes made to the items of a repository.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "start", value = "From date", required = false, dataType = "string", paramType = "query"),
		@ApiImplicitParam(name = "end", value = "To date", required = false, dataType = "string", paramType = "query"),
		@ApiImplicitParam(name = "who", value = "User ID", required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "modifyAction", value = "Modify action", required = false, dataType = "string", paramType = "query"),
		@ApiImplicitParam(name = "page", value = "Page", required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "pageSize", value = "Page size", required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "formatAttrId", value = "Attribute ID", required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "operator", value = "Search operator", required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "searchValue", value = "Search value", required = false, dataType = "string", paramType = "query"),
		@ApiImplicitParam(name = "sortBy", value = "Sort by", required = false, dataType = "string", paramType = "query"),
		@ApiImplicitParam(name = "sortAsc", value = "Ascending", required = false, dataType = "boolean", paramType = "query", defaultValue = "false"),
		})
	public ResponseEntity<WrapperDTO<PagedArrayListDTO<ItemHistoryDTO>>> getItemAuditHistoryList(
			@RequestParam(value = "repositoryId", required = true) Long repositoryId,
			@RequestParam(value = "start", required = false) String start,
			@RequestParam(value = "end", required = false) String end,
			@RequestParam(value = "who", required = false) Long who,
			@RequestParam(value = "modifyAction", required = false) String modifyAction,
			@RequestParam(value = "page", required = false) Long page,
			@RequestParam(value = "pageSize", required = false) Long pageSize,
			@RequestParam(value = "formatAttrId", required = false) Long formatAttrId,
			@RequestParam(value = "operator", required = false) Long operator,
			@RequestParam(value = "searchValue", required = false) String searchValue,
			@RequestParam(value = "sortBy", required = false) String sortBy,
			@RequestParam(value = "sortAsc", required = false) boolean sortAsc) throws Exception {

		WrapperDTO<PagedArrayListDTO<ItemHistoryDTO>> wrapper = new WrapperDTO<PagedArrayListDTO<ItemHistoryDTO>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.getItemAuditHistoryList(repositoryId, start, end, who, modifyAction, page, pageSize,
				formatAttrId, operator, searchValue, sortBy, sortAsc, bs));
		return new ResponseEntity<WrapperDTO<PagedArrayListDTO<ItemHistoryDTO>>>(wrapper, HttpStatus.OK);
	}

	//=========================== Linked items =============================================

	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + "/{itemId}" + RestConstants.ENDPOINT_PATH_LINKED_ITEM, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get linked items of an item", notes = "The items of the linked repository the item links to.")
	@ApiImplicitParams({
		// A POST rather than a GET because the search settings of the linked items travel in the
		// body. validate is false when left out.
		@ApiImplicitParam(name = "itemId", value = "Item ID", required = true, dataType = "long", paramType = "path"),
		@ApiImplicitParam(name = "validate", value = "Validate the linked items", required = false, dataType = "boolean", paramType = "query", defaultValue = "false"),
		})
	public ResponseEntity<WrapperDTO<LinkedItemListDTO>> getItemLinkedItemList(
			@PathVariable Long itemId,
			@RequestParam(value = "validate", required = false) boolean validate,
			@ApiParam(name = "searchLinkedItemParam", value = "Search parameters") @RequestBody SearchLinkedItemParamDTO searchLinkedItemParam) throws Exception {

		WrapperDTO<LinkedItemListDTO> wrapper = new WrapperDTO<LinkedItemListDTO>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.getItemLinkedItemList(itemId, searchLinkedItemParam, validate, bs));
		return new ResponseEntity<WrapperDTO<LinkedItemListDTO>>(wrapper, HttpStatus.OK);
	}

	// Mirror of getItemLinkedItemList. Here repositoryId is required and names the repository that
	// is searched for items linking to this one.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + "/{itemId}" + RestConstants.ENDPOINT_PATH_LINKED_ITEMS, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get items linked to an item", notes = "The items of the repository that link to the item.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "itemId", value = "Item ID", required = true, dataType = "long", paramType = "path"),
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "validate", value = "Validate the linked items", required = false, dataType = "boolean", paramType = "query", defaultValue = "false"),
		})
	public ResponseEntity<WrapperDTO<LinkedItemListDTO>> getItemLinkedItemsList(
			@PathVariable Long itemId,
			@RequestParam(value = "repositoryId", required = true) Long repositoryId,
			@RequestParam(value = "validate", required = false) boolean validate,
			@ApiParam(name = "searchLinkedItemParam", value = "Search parameters") @RequestBody SearchLinkedItemParamDTO searchLinkedItemParam) throws Exception {

		WrapperDTO<LinkedItemListDTO> wrapper = new WrapperDTO<LinkedItemListDTO>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.getItemLinkedItemsList(itemId, repositoryId, searchLinkedItemParam, validate, bs));
		return new ResponseEntity<WrapperDTO<LinkedItemListDTO>>(wrapper, HttpStatus.OK);
	}

	// A PUT with the link chosen by linkId and the items to attach as a JSON array body, for
	// example [5, 6]. Only an empty wrapper is returned.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + "/{itemId}" + RestConstants.ENDPOINT_PATH_ADD_ITEM_TO_LINK, method = RequestMethod.PUT,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Add items to a link", notes = "Link the items of the list to the item through the link.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "itemId", value = "Item ID", required = true, dataType = "long", paramType = "path"),
		@ApiImplicitParam(name = "linkId", value = "Link ID", required = true, dataType = "long", paramType = "query"),
		})
	public ResponseEntity<WrapperDTO<Void>> addItemsToLink(
			@PathVariable Long itemId,
			@RequestParam(value = "linkId", required = true) Long linkId,
			@ApiParam(name = "linkItemIdList", value = "IDs of the items to link") @RequestBody List<Long> linkItemIdList) throws Exception {

		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		itemUtil.addItemsToLink(itemId, linkId, linkItemIdList, bs);
		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);
	}

	// Unlinks the listed items through linkId. The data is a map that removeItemsFromLink fills in
	// place.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + "/{itemId}" + RestConstants.ENDPOINT_PATH_REMOVE_ITEM_FROM_LINK, method = RequestMethod.PUT,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Remove items from a link", notes = "Unlink the items of the list from the item; the data is the attribute values cleared on the item.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "itemId", value = "Item ID", required = true, dataType = "long", paramType = "path"),
		@ApiImplicitParam(name = "linkId", value = "Link ID", required = true, dataType = "long", paramType = "query"),
		})
	public ResponseEntity<WrapperDTO<HashMap<String, String>>> removeItemsFromLink(
			@PathVariable Long itemId,
			@RequestParam(value = "linkId", required = true) Long linkId,
			@ApiParam(name = "linkItemIdList", value = "IDs of the items to unlink") @RequestBody List<Long> linkItemIdList) throws Exception {

		WrapperDTO<HashMap<String, String>> wrapper = new WrapperDTO<HashMap<String, String>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// Starts empty and is filled by removeItemsFromLink. It is returned as data even when
		// nothing was put into it.
		HashMap<String, String> itemValueHash = new HashMap<String, String>();
		itemUtil.removeItemsFromLink(itemId, linkId, linkItemIdList, itemValueHash, bs);
		wrapper.setData(itemValueHash);
		return new ResponseEntity<WrapperDTO<HashMap<String, String>>>(wrapper, HttpStatus.OK);
	}

	// The path starts with ENDPOINT__CREATE_LINKED_ITEM rather than ENDPOINT_ITEMS.
	// performDupCheck again defaults to true and the other flags to false.
	@RequestMapping(value = RestConstants.ENDPOINT__CREATE_LINKED_ITEM + "/{itemId}" + RestConstants.ENDPOINT_CREATE_LINKED_ITEM, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.CREATED)
	@ApiOperation(value = "Create a linked item", notes = "Create an item in the linked repository of the link and link it to the item.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "itemId", value = "Item ID", required = true, dataType = "long", paramType = "path"),
		@ApiImplicitParam(name = "linkId", value = "Link ID", required = true, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "scanInvalidXmlInd", value = "Strip characters invalid in XML", required = false, dataType = "boolean", paramType = "query", defaultValue = "false"),
		@ApiImplicitParam(name = "triggerExternalFunction", value = "Trigger the external functions", required = false, dataType = "boolean", paramType = "query", defaultValue = "false"),
		@ApiImplicitParam(name = "sendToWorkflow", value = "Send the new item to the workflow", required = false, dataType = "boolean", paramType = "query", defaultValue = "false"),
		@ApiImplicitParam(name = "performDupCheck", value = "Check for a duplicate item", required = false, dataType = "boolean", paramType = "query", defaultValue = "true"),
		})
	public ResponseEntity<WrapperDTO<ItemDTO>> createLinkedItem(
			@PathVariable Long itemId,
			@RequestParam(value = "linkId", required = true) Long linkId,
			@RequestParam(value = "scanInvalidXmlInd", required = false) boolean scanInvalidXmlInd,
			@RequestParam(value = "triggerExternalFunction", required = false) boolean triggerExternalFunction,
			@RequestParam(value = "sendToWorkflow", required = false) boolean sendToWorkflow,
			@RequestParam(value = "performDupCheck", required = false, defaultValue = "true") boolean performDupCheck,
			@ApiParam(name = "itemData", value = "Attribute values of the new item") @RequestBody HashMap<String, String> itemData) throws Exception {

		WrapperDTO<ItemDTO> wrapper = new WrapperDTO<ItemDTO>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		ArrayList<String> errList = new ArrayList<String>();
		// The request names only the parent item and the link, so the new item's repository is
		// taken from the created item. That repository is then used both to reload the item and to
		// build its self link.
		CustomRepositoryItem item = itemUtil.createLinkedItem(itemId, itemData, scanInvalidXmlInd, errList,
				triggerExternalFunction, sendToWorkflow, performDupCheck, linkId, bs);
		Long repositoryId = item.getRepositoryId();
		ItemDTO obj = itemUtil.getItemDtoById(item.getItemId(), null, repositoryId, false, false, false, wrapper, bs);
		// As in createItem, collected messages go into the wrapper message while the 201 still
		// carries the new item and its Location.
		if (errList.size() > 0)
			wrapper.setMessage(errList.toString());

		ControllerLinkBuilder controllerLinkBuilder = linkTo(methodOn(ItemController.class).getItemById(
				item.getItemId(), null, repositoryId, false, false, false));
		Link link = controllerLinkBuilder.withSelfRel();
		obj.add(link);
		HttpHeaders headers = new HttpHeaders();
		headers.setLocation(controllerLinkBuilder.toUri());
		wrapper.setData(obj);
		return new ResponseEntity<WrapperDTO<ItemDTO>>(wrapper, headers, HttpStatus.CREATED);
	}

	// Three ways of choosing items are accepted: itemIdList, searchConfigIdList and savedSetId.
	// All three are optional here, and moveItemToNode decides how they combine. targetNode and
	// sourceNode are likewise passed on as given, null when absent.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + RestConstants.ENDPOINT_PATH_MOVE_ITEM_TO_NODE, method = RequestMethod.PUT,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Move items to a node", notes = "Classify the items (list, search configurations or saved set) under a node of the code set; the data is the job ID.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "codeSetId", value = "Code set ID", required = true, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "targetNode", value = "Target node", required = false, dataType = "string", paramType = "query"),
		@ApiImplicitParam(name = "sourceNode", value = "Source node", required = false, dataType = "string", paramType = "query"),
		@ApiImplicitParam(name = "itemIdList", value = "Item IDs, comma separated", required = false, dataType = "long", allowMultiple = true, paramType = "query"),
		@ApiImplicitParam(name = "searchConfigIdList", value = "Search configuration IDs, comma separated", required = false, dataType = "long", allowMultiple = true, paramType = "query"),
		@ApiImplicitParam(name = "savedSetId", value = "Saved set ID", required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "operation", value = "Operation: 1 move, 2 copy, 3 remove", required = true, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "classificationType", value = "Classification type", required = false, dataType = "int", paramType = "query", defaultValue = "0"),
		})
	public ResponseEntity<WrapperDTO<Long>> moveItemToNode(
			@RequestParam(value = "repositoryId", required = true) Long repositoryId,
			@RequestParam(value = "codeSetId", required = true) Long codeSetId,
			@RequestParam(value = "targetNode", required = false) String targetNode,
			@RequestParam(value = "sourceNode", required = false) String sourceNode,
			@RequestParam(value = "itemIdList", required = false) List<Long> itemIdList,
			@RequestParam(value = "searchConfigIdList", required = false) List<Long> searchConfigIdList,
			@RequestParam(value = "savedSetId", required = false) Long savedSetId,
			@RequestParam(value = "operation", required = true) long operation,
			@RequestParam(value = "classificationType", required = false, defaultValue = "0") int classificationType) throws Exception {

		WrapperDTO<Long> wrapper = new WrapperDTO<Long>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// operation is a required primitive long, so a missing value fails binding with 400.
		// classificationType falls back to 0 through its defaultValue. The data is the id of the
		// job that moveItemToNode starts.
		wrapper.setData(itemUtil.moveItemToNode(repositoryId, codeSetId, targetNode, sourceNode, itemIdList,
				searchConfigIdList, savedSetId, operation, classificationType, bs));
		return new ResponseEntity<WrapperDTO<Long>>(wrapper, HttpStatus.OK);
	}

	//=========================== Import and export =============================================

	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + RestConstants.ENDPOINT_PATH_IMPORT_ITEM_LOAD_FILE, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Upload an item import file", notes = "Store the uploaded file for an item import into the repository; the data is the file ID that the mapping and the import name.")
	@ApiImplicitParams({
		// The upload arrives as a multipart request parsed by the StandardServletMultipartResolver
		// of RestMvcConfiguration. The "file" part is required by @RequestParam's default, so a
		// request without it fails before the method runs.
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "query"),
		})
	public ResponseEntity<WrapperDTO<Long>> loadFileForImportItem(
			@RequestParam(value = "repositoryId", required = true) Long repositoryId,
			@RequestParam("file") MultipartFile file) throws Exception {

		WrapperDTO<Long> wrapper = new WrapperDTO<Long>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.loadFileForImportItem(repositoryId, file, bs));
		return new ResponseEntity<WrapperDTO<Long>>(wrapper, HttpStatus.OK);
	}

	// The path is the import path plus the mappings suffix, so it stays apart from importItem's
	// bare import path although both are POSTs on the items endpoint.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + RestConstants.ENDPOINT_PATH_IMPORT + RestConstants.ENDPOINT_PATH_IMPORT_ITEM_MAPPINGS, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get the import mapping", notes = "The columns of the uploaded file mapped to the attributes of the repository.")
	public ResponseEntity<WrapperDTO<ArrayList<FileMappingDTO>>> getImportMapping(
			@ApiParam(name = "itemImportMappingParam", value = "Mapping parameters") @RequestBody ItemImportMappingParamDTO itemImportMappingParam) throws Exception {

		WrapperDTO<ArrayList<FileMappingDTO>> wrapper = new WrapperDTO<ArrayList<FileMappingDTO>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.getImportMapping(itemImportMappingParam, bs));
		return new ResponseEntity<WrapperDTO<ArrayList<FileMappingDTO>>>(wrapper, HttpStatus.OK);
	}

	// Returns as soon as importItem has created the job, so the job id in the data is all a client
	// gets to follow the import.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + RestConstants.ENDPOINT_PATH_IMPORT, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Import items", notes = "Start an import job of the uploaded file; the data is the job ID.")
	public ResponseEntity<WrapperDTO<Long>> importItem(
			@ApiParam(name = "itemImportParam", value = "Import parameters") @RequestBody ItemImportParamDTO itemImportParam) throws Exception {

		WrapperDTO<Long> wrapper = new WrapperDTO<Long>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.importItem(itemImportParam, bs));
		return new ResponseEntity<WrapperDTO<Long>>(wrapper, HttpStatus.OK);
	}

	// Like importItem, the reply carries only the new export job's id; the export itself is left
	// to that job.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + RestConstants.ENDPOINT_PATH_EXPORT, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Export items", notes = "Start an export job of the items; the data is the job ID.")
	public ResponseEntity<WrapperDTO<Long>> exportItems(
			@ApiParam(name = "itemExportParam", value = "Export parameters") @RequestBody ItemExportParamDTO itemExportParam) throws Exception {

		WrapperDTO<Long> wrapper = new WrapperDTO<Long>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.exportItems(itemExportParam, bs));
		return new ResponseEntity<WrapperDTO<Long>>(wrapper, HttpStatus.OK);
	}

	// Takes no parameters but still requires a valid session, because the Bsession is passed to
	// getExportFileFormatList.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + RestConstants.ENDPOINT_PATH_EXPORT_FILE_FORMATS, method = RequestMethod.GET,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get export file formats", notes = "The file formats of an item export.")
	public ResponseEntity<WrapperDTO<ArrayList<LabelValueDTO>>> getExportFileFormatList() throws Exception {

		WrapperDTO<ArrayList<LabelValueDTO>> wrapper = new WrapperDTO<ArrayList<LabelValueDTO>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.getExportFileFormatList(bs));
		return new ResponseEntity<WrapperDTO<ArrayList<LabelValueDTO>>>(wrapper, HttpStatus.OK);
	}

	// The data maps each option name to its list of allowed values, in the form getImageOptionHash
	// builds.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + RestConstants.ENDPOINT_PATH_EXPORT_ITEM_IMAGE_OPTIONS, method = RequestMethod.GET,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get export image options", notes = "The image options of an item export.")
	public ResponseEntity<WrapperDTO<HashMap<String, ArrayList<String>>>> getImageOptionHash() throws Exception {

		WrapperDTO<HashMap<String, ArrayList<String>>> wrapper = new WrapperDTO<HashMap<String, ArrayList<String>>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.getImageOptionHash(bs));
		return new ResponseEntity<WrapperDTO<HashMap<String, ArrayList<String>>>>(wrapper, HttpStatus.OK);
	}

	//=========================== Validation and bulk changes =============================================

	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + RestConstants.ENDPOINT_PATH_VALIDATE, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Validate items", notes = "Run the rules of the repository on the items of the list; the data is the items with their rule failures.")
	@ApiImplicitParams({
		// validateItems checks the listed items within the call and returns them. validateAllItem
		// below only starts a job and returns its id.
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "query"),
		})
	public ResponseEntity<WrapperDTO<ArrayList<ItemDTO>>> validateItems(
			@RequestParam(value = "repositoryId", required = true) Long repositoryId,
			@ApiParam(name = "itemIdList", value = "Item IDs") @RequestBody List<Long> itemIdList) throws Exception {

		WrapperDTO<ArrayList<ItemDTO>> wrapper = new WrapperDTO<ArrayList<ItemDTO>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.validateItems(repositoryId, itemIdList, bs));
		return new ResponseEntity<WrapperDTO<ArrayList<ItemDTO>>>(wrapper, HttpStatus.OK);
	}

	// repositoryId comes from the query and the validation options from the body. A missing body
	// or missing repositoryId fails binding before the method runs.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + RestConstants.ENDPOINT_PATH_ITEM_VALIDATE_ALL, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Validate all items", notes = "Start a validation job of the items of the repository; the data is the job ID.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "query"),
		})
	public ResponseEntity<WrapperDTO<Long>> validateAllItem(
			@RequestParam(value = "repositoryId", required = true) Long repositoryId,
			@ApiParam(name = "validationParam", value = "Validation parameters") @RequestBody ValidationParamDTO validationParam) throws Exception {

		WrapperDTO<Long> wrapper = new WrapperDTO<Long>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.validateAllItem(repositoryId, validationParam, bs));
		return new ResponseEntity<WrapperDTO<Long>>(wrapper, HttpStatus.OK);
	}

	// jobType is a required primitive int, so the one endpoint starts different kinds of job
	// depending on its value, all fed by the same UpdateAllParamDTO.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + RestConstants.ENDPOINT_PATH_ITEM_UPDATE_ALL, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update all items", notes = "Start a job of the job type that changes the items the parameters select; the data is the job ID.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "jobType", value = "Job type", required = true, dataType = "int", paramType = "query"),
		})
	public ResponseEntity<WrapperDTO<Long>> updateAllItem(
			@RequestParam(value = "repositoryId", required = true) Long repositoryId,
			@RequestParam(value = "jobType", required = true) int jobType,
			@ApiParam(name = "updateAllParam", value = "Update parameters") @RequestBody UpdateAllParamDTO updateAllParam) throws Exception {

		WrapperDTO<Long> wrapper = new WrapperDTO<Long>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.updateAllItem(repositoryId, jobType, updateAllParam, bs));
		return new ResponseEntity<WrapperDTO<Long>>(wrapper, HttpStatus.OK);
	}

	// action and option bind by enum constant name, for example action=REPLACE_ONLY. A name that
	// matches no constant fails conversion, and the method is never called.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + RestConstants.ENDPOINT_PATH_ITEM_SEARCH_REPLACE, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Find and replace", notes = "Start a job that replaces the value in the attributes of the items selected; the data is the job ID.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "searchValue", value = "Value searched", required = false, dataType = "string", paramType = "query"),
		@ApiImplicitParam(name = "replaceValue", value = "Replacement", required = false, dataType = "string", paramType = "query"),
		@ApiImplicitParam(name = "itemIdList", value = "Item IDs, comma separated", required = false, dataType = "long", allowMultiple = true, paramType = "query"),
		@ApiImplicitParam(name = "textSearchConfigId", value = "Search configuration ID", required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "savedSetId", value = "Saved set ID", required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "attrIdList", value = "Attribute IDs, comma separated", required = false, dataType = "long", allowMultiple = true, paramType = "query"),
		@ApiImplicitParam(name = "action", value = "Action", required = true, dataType = "string", paramType = "query", allowableValues = "SEARCH_AND_REPLACE, REPLACE_ONLY"),
		@ApiImplicitParam(name = "option", value = "Option", required = true, dataType = "string", paramType = "query", allowableValues = "SEARCH_REPLACE, REPLACE"),
		})
	public ResponseEntity<WrapperDTO<Long>> findAndReplace(
			@RequestParam(value = "repositoryId", required = true) Long repositoryId,
			@RequestParam(value = "searchValue", required = false) String searchValue,
			@RequestParam(value = "replaceValue", required = false) String replaceValue,
			@RequestParam(value = "itemIdList", required = false) List<Long> itemIdList,
			@RequestParam(value = "textSearchConfigId", required = false) Long textSearchConfigId,
			@RequestParam(value = "savedSetId", required = false) Long savedSetId,
			@RequestParam(value = "attrIdList", required = false) List<Long> attrIdList,
			@RequestParam(value = "action", required = true) RestConstants.SearchAndReplaceAction action,
			@RequestParam(value = "option", required = true) RestConstants.SearchAndReplaceOption option) throws Exception {

		WrapperDTO<Long> wrapper = new WrapperDTO<Long>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// Items can be chosen by id list, by one search configuration or by saved set. attrIdList
		// narrows the attributes searched, and findAndReplace decides what an absent list means.
		wrapper.setData(itemUtil.findAndReplace(repositoryId, searchValue, replaceValue, itemIdList, textSearchConfigId,
				savedSetId, attrIdList, action, option, bs));
		return new ResponseEntity<WrapperDTO<Long>>(wrapper, HttpStatus.OK);
	}

	// Unlike findAndReplace, this takes a list of search configurations (textSearchConfigIdList)
	// rather than a single id. validationLevel is required.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + RestConstants.ENDPOINT_PATH_ITEM_SET_VALIDATION_LEVEL, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Set the validation level", notes = "Start a job that sets the validation level of the items selected; the data is the job ID.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "validationLevel", value = "Validation level", required = true, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "itemIdList", value = "Item IDs, comma separated", required = false, dataType = "long", allowMultiple = true, paramType = "query"),
		@ApiImplicitParam(name = "textSearchConfigIdList", value = "Search configuration IDs, comma separated", required = false, dataType = "long", allowMultiple = true, paramType = "query"),
		@ApiImplicitParam(name = "savedSetId", value = "Saved set ID", required = false, dataType = "long", paramType = "query"),
		})
	public ResponseEntity<WrapperDTO<Long>> setValidationLevel(
			@RequestParam(value = "repositoryId", required = true) Long repositoryId,
			@RequestParam(value = "validationLevel", required = true) Long validationLevel,
			@RequestParam(value = "itemIdList", required = false) List<Long> itemIdList,
			@RequestParam(value = "textSearchConfigIdList", required = false) List<Long> textSearchConfigIdList,
			@RequestParam(value = "savedSetId", required = false) Long savedSetId) throws Exception {

		WrapperDTO<Long> wrapper = new WrapperDTO<Long>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.setValidationLevel(repositoryId, validationLevel, itemIdList, textSearchConfigIdList, savedSetId, bs));
		return new ResponseEntity<WrapperDTO<Long>>(wrapper, HttpStatus.OK);
	}

	// globalInd is a Boolean object, so leaving it out passes null rather than false, unlike the
	// primitive flags of the other endpoints. recordState, workFlowState and securityContext are
	// also null when absent.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + RestConstants.ENDPOINT_PATH_ITEM_SET_RECORD_STATE, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Set item states", notes = "Start a job that sets the record and workflow states of the items selected; the data is the job ID.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "recordState", value = "Record state", required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "workFlowState", value = "Workflow state", required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "globalInd", value = "Global indicator", required = false, dataType = "boolean", paramType = "query"),
		@ApiImplicitParam(name = "securityContext", value = "Security context", required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "statusText", value = "Status text", required = false, dataType = "string", paramType = "query"),
		@ApiImplicitParam(name = "itemIdList", value = "Item IDs, comma separated", required = false, dataType = "long", allowMultiple = true, paramType = "query"),
		@ApiImplicitParam(name = "textSearchConfigIdList", value = "Search configuration IDs, comma separated", required = false, dataType = "long", allowMultiple = true, paramType = "query"),
		@ApiImplicitParam(name = "savedSetId", value = "Saved set ID", required = false, dataType = "long", paramType = "query"),
		})
	public ResponseEntity<WrapperDTO<Long>> setItemStates(
			@RequestParam(value = "repositoryId", required = true) Long repositoryId,
			@RequestParam(value = "recordState", required = false) Long recordState,
			@RequestParam(value = "workFlowState", required = false) Long workFlowState,
			@RequestParam(value = "globalInd", required = false) Boolean globalInd,
			@RequestParam(value = "securityContext", required = false) Long securityContext,
			@RequestParam(value = "statusText", required = false) String statusText,
			@RequestParam(value = "itemIdList", required = false) List<Long> itemIdList,
			@RequestParam(value = "textSearchConfigIdList", required = false) List<Long> textSearchConfigIdList,
			@RequestParam(value = "savedSetId", required = false) Long savedSetId) throws Exception {

		WrapperDTO<Long> wrapper = new WrapperDTO<Long>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.setItemStates(repositoryId, recordState, workFlowState, globalInd, securityContext,
				statusText, itemIdList, textSearchConfigIdList, savedSetId, bs));
		return new ResponseEntity<WrapperDTO<Long>>(wrapper, HttpStatus.OK);
	}

	// itemIdList is declared as ArrayList here, as in the variants job and workflow send, while
	// other endpoints use List. The binding is the same comma separated or repeated form.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + RestConstants.ENDPOINT_PATH_PROMOTE, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Promote items", notes = "Start a promotion job of the items selected; the data is the job ID.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "itemIdList", value = "Item IDs, comma separated", required = false, dataType = "long", allowMultiple = true, paramType = "query"),
		@ApiImplicitParam(name = "textSearchConfigId", value = "Search configuration ID", required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "savedSetId", value = "Saved set ID", required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "promoteType", value = "Promote type", required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "validationType", value = "Validation type", required = false, dataType = "long", paramType = "query"),
		})
	public ResponseEntity<WrapperDTO<Long>> createPromoteJob(
			@RequestParam(value = "repositoryId", required = true) Long repositoryId,
			@RequestParam(value = "itemIdList", required = false) ArrayList<Long> itemIdList,
			@RequestParam(value = "textSearchConfigId", required = false) Long textSearchConfigId,
			@RequestParam(value = "savedSetId", required = false) Long savedSetId,
			@RequestParam(value = "promoteType", required = false) Long promoteType,
			@RequestParam(value = "validationType", required = false) Long validationType) throws Exception {

		WrapperDTO<Long> wrapper = new WrapperDTO<Long>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.createPromoteJob(repositoryId, itemIdList, textSearchConfigId, savedSetId, promoteType,
				validationType, bs));
		return new ResponseEntity<WrapperDTO<Long>>(wrapper, HttpStatus.OK);
	}

	//=========================== Variants =============================================

	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + "/{itemId}" + RestConstants.ENDPOINT_PATH_VARIANTS_GENERATE, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Generate the variants of an item", notes = "Generate the variant items of the item from its variant attributes.")
	@ApiImplicitParams({
		// Generates the variants of one stored item. Only an empty wrapper is returned, so a
		// client reads the results through other endpoints.
		@ApiImplicitParam(name = "itemId", value = "Item ID", required = true, dataType = "long", paramType = "path"),
		})
	public ResponseEntity<WrapperDTO<Void>> generateCustomVariants(@PathVariable Long itemId) throws Exception {

		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		itemUtil.generateCustomVariants(itemId, bs);
		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);
	}

	// Takes the parent's values from the body instead of reading the stored item. Note that
	// repositoryId is passed before itemId, the reverse of the request's path-then-query order.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + "/{itemId}" + RestConstants.ENDPOINT_PATH_VARIANTS_GENERATE_FROM_DATA, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Generate variants from data", notes = "Generate the variant items of the item from the parent values of the body.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "itemId", value = "Item ID", required = true, dataType = "long", paramType = "path"),
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "validateVariantItem", value = "Validate the variant items", required = false, dataType = "boolean", paramType = "query", defaultValue = "false"),
		})
	public ResponseEntity<WrapperDTO<String>> generateCustomVariantsFromData(
			@PathVariable Long itemId,
			@RequestParam(value = "repositoryId", required = true) Long repositoryId,
			@RequestParam(value = "validateVariantItem", required = false) boolean validateVariantItem,
			@ApiParam(name = "parentValueHash", value = "Values of the parent item") @RequestBody HashMap<String, String> parentValueHash) throws Exception {

		WrapperDTO<String> wrapper = new WrapperDTO<String>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.generateCustomVariantsFromData(repositoryId, itemId, parentValueHash, validateVariantItem, bs));
		return new ResponseEntity<WrapperDTO<String>>(wrapper, HttpStatus.OK);
	}

	// Same suffix as generateCustomVariants but without the {itemId} segment, so the two POSTs do
	// not clash. This one starts a job for many items and returns its id.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + RestConstants.ENDPOINT_PATH_VARIANTS_GENERATE, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Generate variants job", notes = "Start a job that generates the variants of the items selected; the data is the job ID.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "itemIdList", value = "Item IDs, comma separated", required = false, dataType = "long", allowMultiple = true, paramType = "query"),
		@ApiImplicitParam(name = "searchConfigId", value = "Search configuration ID", required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "savedSetId", value = "Saved set ID", required = false, dataType = "long", paramType = "query"),
		})
	public ResponseEntity<WrapperDTO<Long>> createGenerateVariantsJob(
			@RequestParam(value = "repositoryId", required = true) Long repositoryId,
			@RequestParam(value = "itemIdList", required = false) ArrayList<Long> itemIdList,
			@RequestParam(value = "searchConfigId", required = false) Long searchConfigId,
			@RequestParam(value = "savedSetId", required = false) Long savedSetId) throws Exception {

		WrapperDTO<Long> wrapper = new WrapperDTO<Long>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.createGenerateVariantsjob(repositoryId, itemIdList, searchConfigId, savedSetId, bs));
		return new ResponseEntity<WrapperDTO<Long>>(wrapper, HttpStatus.OK);
	}

	//=========================== Attribute values, security contexts, workflow =============================================

	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + RestConstants.ENDPOINT_PATH_ATTR_AVAILABLE_VALUE, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get available values of a dynamic attribute", notes = "The values the attribute may take in an item with the values of the body.")
	@ApiImplicitParams({
		// repositoryId is a required primitive long here, so a missing value is rejected with 400
		// before any conversion to a primitive is attempted.
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "attributeId", value = "Attribute ID", required = true, dataType = "long", paramType = "query"),
		})
	public ResponseEntity<WrapperDTO<List<String>>> getAvailableValuesForDynAttrInItem(
			@RequestParam(value = "repositoryId", required = true) long repositoryId,
			@RequestParam(value = "attributeId", required = true) Long attributeId,
			@ApiParam(name = "itemData", value = "Attribute values of the item") @RequestBody HashMap<String, String> itemData) throws Exception {

		WrapperDTO<List<String>> wrapper = new WrapperDTO<List<String>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.getAvailabelValusForDynAttrInItem(repositoryId, itemData, attributeId, bs));
		return new ResponseEntity<WrapperDTO<List<String>>>(wrapper, HttpStatus.OK);
	}

	// Same inputs as the previous endpoint. The result pairs each key with a label instead of
	// returning bare strings.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + RestConstants.ENDPOINT_PATH_ATTR_VALUE_OPTION, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get value options of an attribute", notes = "The value options (key and label) of the attribute in an item with the values of the body.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "attributeId", value = "Attribute ID", required = true, dataType = "long", paramType = "query"),
		})
	public ResponseEntity<WrapperDTO<List<KeyValueDTO>>> getAvailableValueOptionsForAttrInItem(
			@RequestParam(value = "repositoryId", required = true) long repositoryId,
			@RequestParam(value = "attributeId", required = true) Long attributeId,
			@ApiParam(name = "itemData", value = "Attribute values of the item") @RequestBody HashMap<String, String> itemData) throws Exception {

		WrapperDTO<List<KeyValueDTO>> wrapper = new WrapperDTO<List<KeyValueDTO>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.getAvailabelValueOptionsForAttrInItem(repositoryId, itemData, attributeId, bs));
		return new ResponseEntity<WrapperDTO<List<KeyValueDTO>>>(wrapper, HttpStatus.OK);
	}

	// A GET keyed by the item alone. The values come back as label and value pairs from
	// getSecurityContextValueListForItem.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + "/{itemId}" + RestConstants.ENDPOINT_PATH_SECURITE_CONTEXTS, method = RequestMethod.GET,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get security contexts of an item", notes = "The security context values the item may take.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "itemId", value = "Item ID", required = true, dataType = "long", paramType = "path"),
		})
	public ResponseEntity<WrapperDTO<ArrayList<LabelValueDTO>>> getSecurityContextValueListForItem(
			@PathVariable Long itemId) throws Exception {

		WrapperDTO<ArrayList<LabelValueDTO>> wrapper = new WrapperDTO<ArrayList<LabelValueDTO>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.getSecurityContextValueListForItem(itemId, bs));
		return new ResponseEntity<WrapperDTO<ArrayList<LabelValueDTO>>>(wrapper, HttpStatus.OK);
	}

	// The item list body is optional, so a request may name only a savedSetId. Without a body,
	// itemIdList reaches getWorkFlowProperties as null.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + RestConstants.ENDPOINT_PATH_SEND_WORKFLOW_PROPERTIES, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get workflow properties", notes = "The workflow submission properties of the items of the list or of the saved set.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "savedSetId", value = "Saved set ID", required = false, dataType = "long", paramType = "query"),
		})
	public ResponseEntity<WrapperDTO<Map<String, Object>>> getWorkFlowProperties(
			@RequestParam(value = "repositoryId", required = true) Long repositoryId,
			@RequestParam(value = "savedSetId", required = false) Long savedSetId,
			@ApiParam(name = "itemIdList", value = "Item IDs") @RequestBody(required = false) List<Long> itemIdList) throws Exception {

		WrapperDTO<Map<String, Object>> wrapper = new WrapperDTO<Map<String, Object>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// toMap turns the JSONObject into plain maps and lists that Jackson writes as ordinary
		// JSON. A null result is kept as null data.
		JSONObject obj = itemUtil.getWorkFlowProperties(repositoryId, itemIdList, savedSetId, bs);
		wrapper.setData(obj == null ? null : obj.toMap());
		return new ResponseEntity<WrapperDTO<Map<String, Object>>>(wrapper, HttpStatus.OK);
	}

	// The workflow properties body is optional; without one, an empty map rather than null is
	// passed on.
	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + RestConstants.ENDPOINT_PATH_SEND_TO_WORKFLOW, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Send items to the workflow", notes = "Send the items of the list or of the saved set to the workflow with the properties of the body.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "itemIdList", value = "Item IDs, comma separated", required = false, dataType = "long", allowMultiple = true, paramType = "query"),
		@ApiImplicitParam(name = "savedSetId", value = "Saved set ID", required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "workItemVersionId", value = "Work item version ID", required = false, dataType = "long", paramType = "query"),
		@ApiImplicitParam(name = "epxWorkitemName", value = "Work item name", required = false, dataType = "string", paramType = "query"),
		})
	public ResponseEntity<WrapperDTO<Boolean>> sendItemsToWorkFlow(
			@RequestParam(value = "repositoryId", required = true) Long repositoryId,
			@RequestParam(value = "itemIdList", required = false) ArrayList<Long> itemIdList,
			@RequestParam(value = "savedSetId", required = false) Long savedSetId,
			@RequestParam(value = "workItemVersionId", required = false) Long workItemVersionId,
			@RequestParam(value = "epxWorkitemName", required = false) String epxWorkitemName,
			@ApiParam(name = "workflowPropMap", value = "Workflow properties") @RequestBody(required = false) HashMap<String, String> workflowPropMap) throws Exception {

		WrapperDTO<Boolean> wrapper = new WrapperDTO<Boolean>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// An out parameter: sendItemsToWorkFlow adds entries to it. The wrapper message is set to
		// its JSON text only when it holds at least one key.
		JSONObject msgObj = new JSONObject();
		wrapper.setData(itemUtil.sendItemsToWorkFlow(repositoryId, itemIdList, savedSetId, workItemVersionId,
				workflowPropMap == null ? new HashMap<String, String>() : workflowPropMap, epxWorkitemName, msgObj, bs));
		if (msgObj.length() > 0)
			wrapper.setMessage(msgObj.toString());
		return new ResponseEntity<WrapperDTO<Boolean>>(wrapper, HttpStatus.OK);
	}

	//=========================== Named events =============================================

	@RequestMapping(value = RestConstants.ENDPOINT_ITEMS + "/{itemId}" + RestConstants.ENDPOINT_PATH_PENDING_REQUESTS, method = RequestMethod.GET,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get named events of an item", notes = "The named events that hold the item, filtered by the query parameters.")
	@ApiImplicitParams({
		// page and pageSize are not method parameters. Spring binds all query parameters onto the
		// NamedEventParamDTO properties by name, and the defaultValue entries here only document
		// the expected defaults.
		@ApiImplicitParam(name = "itemId", value = "Item ID", required = true, dataType = "long", paramType = "path"),
		@ApiImplicitParam(name = "page", value = "Page", required = false, dataType = "int", paramType = "query", defaultValue = "1"),
		@ApiImplicitParam(name = "pageSize", value = "Page size", required = false, dataType = "int", paramType = "query", defaultValue = "50"),
		})
	public ResponseEntity<WrapperDTO<SimpleListDTO<NamedEventDTO>>> getItemNamedEventList(
			@PathVariable Long itemId,
			NamedEventParamDTO namedEventParam) throws Exception {

		WrapperDTO<SimpleListDTO<NamedEventDTO>> wrapper = new WrapperDTO<SimpleListDTO<NamedEventDTO>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.getItemNamedEventList(itemId, namedEventParam, bs));
		return new ResponseEntity<WrapperDTO<SimpleListDTO<NamedEventDTO>>>(wrapper, HttpStatus.OK);
	}

	// Returns the same DTO object the client sent, after createNamedEvent has worked on it,
	// together with the headers createNamedEvent was given.
	@RequestMapping(value = RestConstants.ENDPOINT_NAMED_EVENTS, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.CREATED)
	@ApiOperation(value = "Create a named event", notes = "Create a named event (name and effective date required); its details are added with post /api/namedEvents/{namedEventId}/details.")
	public ResponseEntity<WrapperDTO<NamedEventDTO>> createNamedEvent(
			@ApiParam(name = "namedEvent", value = "New named event") @RequestBody NamedEventDTO namedEvent) throws Exception {

		WrapperDTO<NamedEventDTO> wrapper = new WrapperDTO<NamedEventDTO>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// Created empty and handed to createNamedEvent, so any header it sets, such as a Location,
		// reaches the 201 response; this method sets none itself.
		HttpHeaders headers = new HttpHeaders();
		itemUtil.createNamedEvent(namedEvent, headers, bs);
		wrapper.setData(namedEvent);
		return new ResponseEntity<WrapperDTO<NamedEventDTO>>(wrapper, headers, HttpStatus.CREATED);
	}

	@RequestMapping(value = RestConstants.ENDPOINT_NAMED_EVENTS + "/{namedEventId}" + RestConstants.ENDPOINT_PATH_DETAIL, method = RequestMethod.POST,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.CREATED)
	@ApiOperation(value = "Create named event details", notes = "Add the items of the body, with their attribute changes, to the named event; the data is the IDs of the new details.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "namedEventId", value = "Named event ID", required = true, dataType = "long", paramType = "path"),
		@ApiImplicitParam(name = "validate", value = "Validate the details", required = false, dataType = "boolean", paramType = "query", defaultValue = "false"),
		@ApiImplicitParam(name = "saveAndSend", value = "Send the details after saving", required = false, dataType = "boolean", paramType = "query", defaultValue = "false"),
		@ApiImplicitParam(name = "forcedSend", value = "Send even with validation errors", required = false, dataType = "boolean", paramType = "query", defaultValue = "false"),
		})
	public ResponseEntity<WrapperDTO<List<Long>>> createNamedEventDetailList(
			@PathVariable Long namedEventId,
			@RequestParam(value = "validate", required = false) boolean validate,
			@RequestParam(value = "saveAndSend", required = false) boolean saveAndSend,
			@RequestParam(value = "forcedSend", required = false) boolean forcedSend,
			@ApiParam(name = "namedEventDetailParam", value = "Items and attribute changes") @RequestBody NamedEventDetailParamDTO namedEventDetailParam) throws Exception {

		WrapperDTO<List<Long>> wrapper = new WrapperDTO<List<Long>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// The details are created first. The Location then points at the parent named event read
		// with detail=true, not at the new detail ids, which come back only as data.
		wrapper.setData(itemUtil.createNamedEventDetailList(namedEventId, namedEventDetailParam, validate, saveAndSend, forcedSend, bs));
		ControllerLinkBuilder controllerLinkBuilder = linkTo(methodOn(ItemController.class).getNamedEventById(namedEventId, true));
		HttpHeaders headers = new HttpHeaders();
		headers.setLocation(controllerLinkBuilder.toUri());
		return new ResponseEntity<WrapperDTO<List<Long>>>(wrapper, headers, HttpStatus.CREATED);
	}

	// A GET on the validate suffix under one detail; both the named event id and the detail id are
	// required path parts.
	@RequestMapping(value = RestConstants.ENDPOINT_NAMED_EVENTS + "/{namedEventId}" + RestConstants.ENDPOINT_PATH_DETAIL + "/{namedEventDetailId}" + RestConstants.ENDPOINT_PATH_VALIDATE, method = RequestMethod.GET,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Validate a named event detail", notes = "The item of the detail with the detail's changes, validated.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "namedEventId", value = "Named event ID", required = true, dataType = "long", paramType = "path"),
		@ApiImplicitParam(name = "namedEventDetailId", value = "Named event detail ID", required = true, dataType = "long", paramType = "path"),
		})
	public ResponseEntity<WrapperDTO<ItemDTO>> validateNamedEventDetail(
			@PathVariable Long namedEventId,
			@PathVariable Long namedEventDetailId) throws Exception {

		WrapperDTO<ItemDTO> wrapper = new WrapperDTO<ItemDTO>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		wrapper.setData(itemUtil.validateNamedEventDetail(namedEventId, namedEventDetailId, bs));
		return new ResponseEntity<WrapperDTO<ItemDTO>>(wrapper, HttpStatus.OK);
	}

	// The named event id is in the path and the detail ids in the query string. detailIdList is
	// required, so leaving it out fails with 400.
	@RequestMapping(value = RestConstants.ENDPOINT_NAMED_EVENTS + "/{namedEventId}" + RestConstants.ENDPOINT_PATH_DETAIL, method = RequestMethod.DELETE,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Delete named event details", notes = "Delete the details of the list from the named event.")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "namedEventId", value = "Named event ID", required = true, dataType = "long", paramType = "path"),
		@ApiImplicitParam(name = "detailIdList", value = "Named event detail IDs, comma separated", required = true, dataType = "long", allowMultiple = true, paramType = "query"),
		})
	public ResponseEntity<WrapperDTO<Void>> deleteNamedEventDetailList(
			@PathVariable Long namedEventId,
			@RequestParam(value = "detailIdList", required = true) ArrayList<Long> detailIdList) throws Exception {

		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		itemUtil.deleteNamedEventDetailList(namedEventId, detailIdList, bs);
		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);
	}
}
