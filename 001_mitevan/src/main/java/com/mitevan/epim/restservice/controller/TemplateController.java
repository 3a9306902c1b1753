/*
 * Serves the REST endpoints for export templates (their mappings, node trees, file layouts,
 * previews and sample files), export template groups, export style maps and style map groups, and
 * import templates, handing the work to TemplateUtil. Each handler first reads the Spring Security
 * Authentication from the thread's SecurityContextHolder, turns it into a session id through
 * RestServiceUtil and validates that into a Bsession; only then does it call TemplateUtil or
 * PubFacade, usually passing the session along. Results are put into a WrapperDTO and returned in
 * a ResponseEntity. Create endpoints also add a HATEOAS self link and a Location header built from
 * the matching GET-by-id handler. File endpoints either stream an InputStreamResource back or
 * decode a Base64 request body into a stream, and several of them turn exceptions into wrapper
 * messages instead of letting them propagate.
 */
package com.mitevan.epim.restservice.controller;

import com.mitevan.epim.restservice.RestServiceUtil;
import com.mitevan.epim.restservice.controller.util.TemplateUtil;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.ExpTemplateImportParamDTO;
import com.mitevan.epim.restservice.model.ExportFileLayoutBasicDTO;
import com.mitevan.epim.restservice.model.ExportFileLayoutDTO;
import com.mitevan.epim.restservice.model.ExportStyleGroupDTO;
import com.mitevan.epim.restservice.model.ExportStyleMapDTO;
import com.mitevan.epim.restservice.model.ExportTemplateDTO;
import com.mitevan.epim.restservice.model.ExportTemplateGroupDTO;
import com.mitevan.epim.restservice.model.ExportTemplateMappingDTO;
import com.mitevan.epim.restservice.model.ExportTemplateNodeDTO;
import com.mitevan.epim.restservice.model.ExportTemplateWithSecurityDTO;
import com.mitevan.epim.restservice.model.ImportTemplateBasicDTO;
import com.mitevan.epim.restservice.model.ImportTemplateDTO;
import com.mitevan.epim.restservice.model.ImportTemplateNodeDTO;
import com.mitevan.epim.restservice.model.KeyValueDTO;
import com.mitevan.epim.restservice.model.LabelValueSimpleDTO;
import com.mitevan.epim.restservice.model.WrapperDTO;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextGroup;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.springframework.core.io.InputStreamResource;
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
 * The TemplateController class takes care of import and export related REST calls.
 */
@Api(tags = "Template API")
@ApiModel(value = "TemplateModel", description = "Sample model for the documentation")
@RestController
public class TemplateController {

	/**
	 * Turns the Authentication into a session id and validates it into a Bsession. Every handler
	 * in this controller calls it before doing any work, so a change here affects the whole API
	 * surface below.
	 */
	private RestServiceUtil restUtil = new RestServiceUtil();
	/**
	 * The log manager and logger are static, so every instance of the controller writes to the one
	 * logger named "com.mitevan.epim.io". Most handlers use it only for a FINE line with the user
	 * id, plus a few timing or file-size messages.
	 */
	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
	protected static EPIMLogger logger = logManager
			.getLogger("com.mitevan.epim.io");
	/**
	 * PubFacade is used directly in only two places: the image context lookup and the template
	 * move. In both it loads a pub context or a group so the handler can throw
	 * ObjNotFoundException itself before calling TemplateUtil.
	 */
	private PubFacade pubf_ = PubFacade.getNewInstance();
	/**
	 * Nearly every endpoint hands its parameters and the validated Bsession to this helper. All
	 * lookups, storage, file generation and import parsing happen there, and this class only
	 * adapts HTTP input and output.
	 */
	private TemplateUtil templateUtil = new TemplateUtil();
	/**
	 * Used only for locale-specific messages put into WrapperDTO.message, such as the import
	 * success text or the bad-extension text. Each lookup takes the current Bsession, so it can
	 * only be called after validation.
	 */
	private EnvironmentManager envMgr = EnvironmentManager.getInstance();
	/**
	 * generate export sample file from user preference
	 */
	@RequestMapping(value = "/api/templates/file/generate", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Generate export sample file from user preference", notes = "Valid fileExt values are: csv, xls, xlsx <br>"
			+ "File is located in the director that's defined by 'export.output.path' in sharedConfig.properties.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = false, dataType = "long", paramType = "query")
			})
	public ResponseEntity<WrapperDTO<List<String>>> generateSampleFileFromUserPref(
			@RequestParam(value = "repositoryId", required = false) Long repositoryId,
			@RequestParam(value = "userPrefId", required = false) Long userPrefId,
			@RequestParam(value = "importConfigId", required = false) Long importConfigId,
			@RequestParam(value = "taxonomyId", required = false) Long taxonomyId,
			@RequestParam(value = "taxanomyCodeList", required = false) List<String> taxanomyCodeList,
			@RequestParam(value = "fileExt", required = true) String fileExt,
			@RequestParam(value = "withXlsxFormat", required = false) boolean withXlsxFormat,
			@RequestParam(value = "encoding", required = false) String encoding,
			@RequestParam(value = "splitFile", required = false) boolean splitFile) throws Exception {
		// Builds sample export files from a stored user preference and returns a list of strings
		// from TemplateUtil. Per the operation notes, the files land in the configured export
		// output directory. No link or file content is returned, only that list.
		WrapperDTO<List<String>> wrapper = new WrapperDTO<List<String>>();
		
		// Same session prologue as every handler here: take the Authentication bound to the
		// current request thread by Spring Security, pull the session id out of it, then validate
		// it. If validation throws, the exception leaves the method before any template work
		// starts.
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		// The second argument to validateSession is null in every call in this controller. The
		// returned Bsession identifies the user and is passed to each later TemplateUtil call.
		Bsession bs = restUtil.validateSession(sessionId, null);
		
		// All optional ids and the code list go through unchanged, possibly null. Spring binds the
		// primitive flags withXlsxFormat and splitFile to false when they are absent, so the
		// helper never sees a missing flag. Only fileExt is mandatory.
		List<String> obj = templateUtil.generateSampleFileFromUserPref(repositoryId, userPrefId, importConfigId, taxonomyId, taxanomyCodeList, fileExt, withXlsxFormat, encoding, splitFile, bs);
		wrapper.setData(obj);
		
		// Responds 200 with the list in WrapperDTO.data. There is no error branch here, so an
		// exception from the helper propagates to Spring's exception handling.
		return new ResponseEntity<WrapperDTO<List<String>>>(wrapper, HttpStatus.OK);
	}

	/**
	 * Get export templates, optionally filtered by name and type code.
	 *
	 * @param name The name of the export template.
	 * @param typeCode The type code of the export template.
	 * @param detail True to get mapping details.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportTemplates", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get export template list", notes = "<b>typeCode</b>: null to return all types of templates.  If specified, only the following type codes are supported."
														+ "<ul><li>23 - Exchange</li></ul>")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "name", value = "Export template name", required = false, dataType = "string", paramType = "query", defaultValue = "Acme"),
			@ApiImplicitParam(name = "typeCode", value = "type code", required = false, dataType = "long", paramType = "query", defaultValue = ""),
			@ApiImplicitParam(name = "detail", value = "True to get mapping details. Default is false", required = false, dataType = "boolean", paramType = "query", defaultValue = "false")
			})
	public ResponseEntity<WrapperDTO<List<ExportTemplateDTO>>> getExportTemplateList(
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "typeCode", required = false) Long typeCode,
			@RequestParam(value = "detail", required = false) boolean detail) throws Exception {
		// Lists export templates. name and typeCode may be null and are passed through as they
		// are, so any filtering is done inside TemplateUtil. The detail flag defaults to false
		// when the query parameter is missing.
		WrapperDTO<List<ExportTemplateDTO>> wrapper = new WrapperDTO<List<ExportTemplateDTO>>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		// The message string is concatenated before Logger.log checks the level, so it is built on
		// every request even when FINE is disabled. It also dereferences the session's user and
		// user id, so both must be non-null here.
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// Per the operation notes, a null typeCode returns every template type and 23 selects
		// Exchange templates; the choice is made by the helper, not here.
		List<ExportTemplateDTO> objList = templateUtil.getExportTemplateList(name, typeCode, detail, bs);
		wrapper.setData(objList);
		
		return new ResponseEntity<WrapperDTO<List<ExportTemplateDTO>>>(wrapper, HttpStatus.OK);
	}
	
	/**
	 * Get export templates with security login information, optionally filtered by name.
	 *
	 * @param name The name of the export template.
	 * @param detail True to get mapping details.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportTemplatesWithSecurityLogin", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get export template list", notes = "<b>typeCode</b>: null to return all types of templates.  If specified, only the following type codes are supported."
			+ "<ul><li>23 - Exchange</li></ul>")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "name", value = "Export template name", required = false, dataType = "string", paramType = "query", defaultValue = "Acme"),
		@ApiImplicitParam(name = "detail", value = "True to get mapping details. Default is false", required = false, dataType = "boolean", paramType = "query", defaultValue = "false")
			})
			public ResponseEntity<WrapperDTO<List<ExportTemplateWithSecurityDTO>>> getExportTemplateListWithSecurityLogin(
					@RequestParam(value = "name", required = false) String name,
					@RequestParam(value = "detail", required = false) boolean detail) throws Exception {
				// Same flow as the plain list endpoint, but there is no typeCode filter and a
				// different helper method returns ExportTemplateWithSecurityDTO items. The caller
				// gets the same WrapperDTO envelope.
				WrapperDTO<List<ExportTemplateWithSecurityDTO>> wrapper = new WrapperDTO<List<ExportTemplateWithSecurityDTO>>();
				
				Authentication auth = SecurityContextHolder.getContext().getAuthentication();
				String sessionId = restUtil.getSessionId(auth);
				Bsession bs = restUtil.validateSession(sessionId, null);
				logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
				
				// The name filter and detail flag go to the helper unchanged. An absent detail
				// becomes false through Spring's primitive-boolean binding.
				List<ExportTemplateWithSecurityDTO> objList = templateUtil.getExportTemplateListWithSecurityLogin(name, detail, bs);
				wrapper.setData(objList);
				
				return new ResponseEntity<WrapperDTO<List<ExportTemplateWithSecurityDTO>>>(wrapper, HttpStatus.OK);
			}

	/**
	 * Get export template by id.
	 *
	 * @param templateId The id of the export template.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportTemplates/{templateId}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get export template by ID <div style=\"visibility: hidden; height: 0px; width: 0px;\">Services Ready</div>", notes = "Retrieve the export template with specified ID.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "templateId", value = "Export template ID", required = true, dataType = "long", paramType = "path"),
			@ApiImplicitParam(name = "detail", value = "True to get mapping details. Default is false", required = false, dataType = "boolean", paramType = "query", defaultValue = "false")
			})
	public ResponseEntity<WrapperDTO<ExportTemplateDTO>> getExportTemplateById(
			@PathVariable Long templateId,
			@RequestParam(value = "detail", required = false) boolean detail) throws Exception {
		// Loads one export template by id. createExportTemplate also points at this handler
		// through ControllerLinkBuilder.methodOn to build its Location URI, so changing this
		// mapping's path changes the links that handler returns.
		WrapperDTO<ExportTemplateDTO> wrapper = new WrapperDTO<ExportTemplateDTO>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// The detail query flag is accepted but is not passed on here; the helper gets only the id
		// and the session.
		ExportTemplateDTO obj = templateUtil.getExportTemplateById(templateId, bs);
		wrapper.setData(obj);
		
		return new ResponseEntity<WrapperDTO<ExportTemplateDTO>>(wrapper, HttpStatus.OK);
	}

	/**
	 * Delete export template by id.
	 *
	 * @param templateId The id of the export template.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportTemplates/{templateId}", method = RequestMethod.DELETE, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Delete export template by ID", notes = "Delete the export template with specified ID.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "templateId", value = "Export template ID", required = true, dataType = "long", paramType = "path")
			})
	public ResponseEntity<WrapperDTO<Void>> DeleteExportTemplateById(
			@PathVariable Long templateId) throws Exception {
		// The Void wrapper stays empty: a successful delete returns 200 with no data. A failure
		// only shows up as an exception from the helper.
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());

		// Removes the export template with this id using the caller's session. Nothing is
		// returned, so whether the id existed is decided inside the helper.
		templateUtil.DeleteExportTemplateById(templateId, bs);
		
		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);
	}

	/**
	 * Get export template nodes.
	 *
	 * @param templateId The id of the export template.
	 * @param selectedOnly True to get selected nodes only.  False to get all nodes.  Default to false.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportTemplates/{templateId}/nodes", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get export template nodes", notes = "Same as GET /api/exportTemplates/{templateId}/attributes</b>."
			+ "<p>Retrieve a full node tree. The nodes that's selected by user will have 'selected' set to TRUE.<p/>"
			+ "<p/>If 'selectedOnly' parameter is true, only selected nodes are returned.  Else all nodes will be return.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "templateId", value = "Export template ID", required = true, dataType = "long", paramType = "path"),
			@ApiImplicitParam(name = "selectedOnly", value = "Export template ID", required = false, dataType = "boolean", paramType = "query", defaultValue = "false")
			})
	public ResponseEntity<WrapperDTO<ExportTemplateNodeDTO>> getExportTemplateNodeTree(
			@PathVariable Long templateId,
			@RequestParam(value = "selectedOnly", required = false) boolean selectedOnly) throws Exception {
		// Returns the template's node tree. Per the notes, each node the user picked has selected
		// set to TRUE, and selectedOnly trims the tree to those nodes.
		WrapperDTO<ExportTemplateNodeDTO> wrapper = new WrapperDTO<ExportTemplateNodeDTO>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// selectedOnly defaults to false when absent, so callers get the full tree unless they ask
		// otherwise. The attributes endpoint further down offers the same view through a different
		// helper method.
		ExportTemplateNodeDTO obj = templateUtil.getExportTemplateNodeTree(templateId, selectedOnly, bs);
		wrapper.setData(obj);
		
		return new ResponseEntity<WrapperDTO<ExportTemplateNodeDTO>>(wrapper, HttpStatus.OK);		
	}

	/**
	 * Get export template file layout.
	 *
	 * @param templateId The id of the export template.
	 * @param sortBy Sort by.  Valid values are 'Name', 'Alias', and 'Source'.
	 * @param sortAsc True to sort asc, false to sort desc.  The default is true.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportTemplates/{templateId}/fileLayout", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get export template file layout", notes = "Retrieve file layout.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "templateId", value = "Export template ID", required = true, dataType = "long", paramType = "path"),
			@ApiImplicitParam(name = "sortBy", value = "Sort by. Values are: 'Name', 'Alias', 'Source'", required = false, dataType = "String", paramType = "query"),
			@ApiImplicitParam(name = "sortAsc", value = "Sort order. Deault is true", required = false, dataType = "boolean", paramType = "query", defaultValue = "true")
			})
	public ResponseEntity<WrapperDTO<ArrayList<ExportFileLayoutDTO>>> getExportTemplateFileLayout(
			@PathVariable Long templateId,
			@RequestParam(value = "sortBy", required = false) String sortBy,
			@RequestParam(value = "sortAsc", required = false, defaultValue = "true") boolean sortAsc) throws Exception {
		// Returns the column layout of an export file. sortBy may be null, leaving the order to
		// the helper. sortAsc has an explicit default of true, unlike the other boolean flags in
		// this class, which fall back to false.
		WrapperDTO<ArrayList<ExportFileLayoutDTO>> wrapper = new WrapperDTO<ArrayList<ExportFileLayoutDTO>>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());

		// Per the parameter notes, sortBy is expected to be 'Name', 'Alias' or 'Source'. It is not
		// checked here, so an unexpected value reaches the helper unchanged.
		ArrayList<ExportFileLayoutDTO> objList = templateUtil.getExportTemplateFileLayout(templateId, sortBy, sortAsc, bs);
		wrapper.setData(objList);
		
		return new ResponseEntity<WrapperDTO<ArrayList<ExportFileLayoutDTO>>>(wrapper, HttpStatus.OK);		
	}
	
	/**
	 * Get export template mapping list.
	 *
	 * @param templateId The id of the export template.
	 * @param codeValue The code value for the mapping.
	 * @param rootInd True to get mapping for root (code value will be ignored).  Default is false.
	 * @param detail True to get mapping details. Deault is false.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportTemplates/{templateId}/mappingSearch", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get export template mapping list", notes = "Retrieve mapping list for a code value.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "templateId", value = "Export template ID", required = true, dataType = "long", paramType = "path"),
			@ApiImplicitParam(name = "codeValue", value = "code value", required = false, dataType = "String", paramType = "query"),
			@ApiImplicitParam(name = "rootInd", value = "True to get mapping for root (code value will be ignored). Deault is false", required = false, dataType = "boolean", paramType = "query", defaultValue = "false"),
			@ApiImplicitParam(name = "detail", value = "True to get mapping details. Deault is false", required = false, dataType = "boolean", paramType = "query", defaultValue = "false")
			})
	public ResponseEntity<WrapperDTO<ArrayList<ExportTemplateMappingDTO>>> getExportTemplateMappingList(
			@PathVariable Long templateId,
			@RequestParam(value = "codeValue", required = false) String codeValue,
			@RequestParam(value = "rootInd", required = false, defaultValue = "false") boolean rootInd,
			@RequestParam(value = "detail", required = false, defaultValue = "false") boolean detail) throws Exception {
		// The mapping search is a POST even though it reads only query parameters. rootInd and
		// detail both default to false, and per the notes rootInd=true makes codeValue irrelevant.
		WrapperDTO<ArrayList<ExportTemplateMappingDTO>> wrapper = new WrapperDTO<ArrayList<ExportTemplateMappingDTO>>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());

		// codeValue, the root flag and the detail flag go to the helper together, which picks the
		// mapping set for the template.
		ArrayList<ExportTemplateMappingDTO> objList = templateUtil.getExportTemplateMappingList(templateId, codeValue, rootInd, detail, bs);
		wrapper.setData(objList);
		
		return new ResponseEntity<WrapperDTO<ArrayList<ExportTemplateMappingDTO>>>(wrapper, HttpStatus.OK);		
	}
	
	/*
	 * generate export sample file from ExportTemplate
	 */
	@RequestMapping(value = "/api/exportTemplates/{templateId}/sampleFile", method = RequestMethod.GET)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Generate export sample file from export template", notes = "This only supports Exchange XML template (type code 23).")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "templateId", value = "Export Template ID", required = true, dataType = "long", paramType = "path")
			})
	public ResponseEntity<InputStreamResource> generateSampleFileFromPubContext(
			@PathVariable Long templateId) throws Exception {
		// Streams a sample file built from an export template. Per the notes only Exchange XML
		// templates (type code 23) are supported, and that check is left to the helper.
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// The empty header object is passed into the helper before it is attached to the response.
		// Whatever content headers that call adds are sent with the stream.
		HttpHeaders headers = new HttpHeaders();
		InputStreamResource resource = templateUtil.generateSampleFileFromPubContext(templateId, headers, bs);
		
		// Returns the stream with those headers and 200. No WrapperDTO is used here, so errors
		// reach the client only through exception handling.
		return new ResponseEntity<InputStreamResource>(resource, headers, HttpStatus.OK);
	}

	/*
	 * create a new export templat
	 */
	@RequestMapping(value = "/api/exportTemplates", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Create export template", notes = "Use the fallowing api's to gather information needed in this api call to create an export template<br>"
			+ "<br><b>Export file types</b>"
			+ "<br>Template -> /api/{pubContextGroupType}/fileTypes <br>"
			+ "<br><b>File Alias Format Type </b>"
			+ "<br>Template -> /api/outputFileAliasFormatType <br>"
			+ "<br><b>CRUD calls on Export template groups/folders</b> "
			+ "<br>Template(CRUD) -> /api/exportTemplateGroups <br>"
			+ "<br><b>Image information for context, type, and priority</b>"
			+ "<br>Template -> /api/imageContextTypePriority <br>"
			+ "<br><b>File split</b> "
			+ "<br>Repository -> /api/splitFileControl <br>"
			+ "<br><b>Validation level</b>"
			+ "<br>System -> api/config/properties<br>"
			+ "<br><b>Advanced callout functions</b> "
			+ "<br>System -> api/config/properties"
			+ "<p/><p/>Valid typeCode for Export Template are:"
			+ "<ul><li>0 - InDesign CSV</li>"
			+ "<li>1 - XML</li>"
			+ "<li>3 - CSV</li>"
			+ "<li>4 - Excel 2003</li>"
			+ "<li>5 - Excel 2007</li>"
			+ "<li>11 - DemandWare XML</li>"
			+ "<li>12 - DigitalRiver XML</li>"
			+ "<li>13 - Custom XML</li>"
			+ "<li>22 - JSON</li>"
			+ "<li>23 - Exchange XML</li></ul>"
			+ "<p/>Valid taxonomyLocationInd for Export Template are (apply to 'InDesign CSV' and 'Mapped CSV' only):"
			+ "<ul><li>1 - Hierarchy (default)</li>"
			+ "<li>2 - Taxanomy or Restriced Hierarchy</li></ul>")
	public ResponseEntity<WrapperDTO<ExportTemplateDTO>> createExportTemplate(
			@ApiParam(name = "body", value = "Export template") @RequestBody ExportTemplateDTO templateParam) throws Exception {
		// Creates an export template from the JSON body and answers 201 Created with a self link
		// and Location header. The operation notes list the companion endpoints that supply file
		// types, alias formats, groups, image settings and split controls.
		WrapperDTO<ExportTemplateDTO> wrapper = new WrapperDTO<ExportTemplateDTO>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		
        // Call service to create the template
		templateUtil.createExportTemplate(templateParam, bs);

        // Set wrapper data
        wrapper.setData(templateParam);

        // Set the location header for the newly created resource
        ControllerLinkBuilder controllerLinkBuilder = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(TemplateController.class).getExportTemplateById(templateParam.getTemplateId(), false));

        // Build self link to include in resource
        org.springframework.hateoas.Link link = controllerLinkBuilder.withSelfRel();
        // The self link is added to the same DTO that was just set as the wrapper's data. It
        // reaches the response because the wrapper holds that DTO.
        templateParam.add(link);

        // A new header set, separate from the body, carries the Location pointing at the created
        // template.
        HttpHeaders headers = new HttpHeaders();
        // The URI comes from the recorded getExportTemplateById(newId, false) call. For a template
        // created with id 57, the Location path is /api/exportTemplates/57.
        headers.setLocation(controllerLinkBuilder.toUri());

        // The ResponseEntity carries 201 Created, not the 200 named in @ResponseStatus, and the
        // status on a returned ResponseEntity is the one Spring writes.
        return new ResponseEntity<WrapperDTO<ExportTemplateDTO>>(wrapper, headers, HttpStatus.CREATED);
	}

	/*
	 * Get export template mapping by id.
	 *
	 * @param templateId The id of the export template.
	 * @param mappingId The id of the export template mapping.
	 * @param detail True to get details.  Default is false.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportTemplates/{templateId}/mappings/{mappingId}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get export template mapping by ID", notes = "Retrieve the export template mapping with specified ID.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "templateId", value = "Export template ID", required = true, dataType = "long", paramType = "path"),
			@ApiImplicitParam(name = "mappingId", value = "Export template mapping ID", required = true, dataType = "long", paramType = "path"),
			@ApiImplicitParam(name = "detail", value = "True to get mapping details. Deault is false", required = false, dataType = "boolean", paramType = "query", defaultValue = "false")
			})
	public ResponseEntity<WrapperDTO<ExportTemplateMappingDTO>> getExportTemplateMappingById(
			@PathVariable Long templateId,
			@PathVariable Long mappingId,
			@RequestParam(value = "detail", required = false) boolean detail) throws Exception {
		// Loads one mapping of one template. Both ids come from the path, and detail defaults to
		// false when absent. The create and update mapping handlers use this method as their link
		// target.
		WrapperDTO<ExportTemplateMappingDTO> wrapper = new WrapperDTO<ExportTemplateMappingDTO>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());

		// The template id, mapping id and detail flag all go to the helper, so matching the
		// mapping to its template is done there.
		ExportTemplateMappingDTO obj = templateUtil.getExportTemplateMappingById(templateId, mappingId, detail, bs);
		wrapper.setData(obj);
		
		return new ResponseEntity<WrapperDTO<ExportTemplateMappingDTO>>(wrapper, HttpStatus.OK);
	}

	/**
	 * Delete export template mapping by id.
	 *
	 * @param templateId The id of the export template.
	 * @param mappingId the export template mapping Id
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportTemplates/{templateId}/mappings/{mappingId}", method = RequestMethod.DELETE, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Delete export template mapping by ID", notes = "Delete the export template mapping with specified ID.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "templateId", value = "Export template ID", required = true, dataType = "long", paramType = "path"),
			@ApiImplicitParam(name = "mappingId", value = "Export template mapping ID", required = true, dataType = "long", paramType = "path")
			})
	public ResponseEntity<WrapperDTO<Void>> deleteExportTemplateMappingById(
			@PathVariable Long templateId,
			@PathVariable Long mappingId) throws Exception {
		// Deletes one mapping of a template and returns an empty wrapper with 200. Success is not
		// reported beyond the absence of an exception.
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());

		// The template id and mapping id are passed together, so the helper sees which template
		// the mapping should belong to.
		templateUtil.deleteExportTemplateMappingById(templateId, mappingId, bs);
		
		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);		
	}

	/*
	 * create a new export templat mapping
	 */
	@RequestMapping(value = "/api/exportTemplates/{templateId}/mappings", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Create export template mapping", notes = "Create export template mapping.")
	public ResponseEntity<WrapperDTO<ExportTemplateMappingDTO>> createExportTemplateMapping(
			@PathVariable Long templateId,
			@ApiParam(name = "body", value = "Export template mapping") @RequestBody ExportTemplateMappingDTO templateMappingParam) throws Exception {
		// Creates a mapping under the path's template and answers 201 with a link to it. The
		// helper is expected to set templateMappingId on the body object, because the link below
		// reads that field.
		WrapperDTO<ExportTemplateMappingDTO> wrapper = new WrapperDTO<ExportTemplateMappingDTO>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		
        // Call service to create the mapping
		templateUtil.createExportTemplateMapping(templateId, templateMappingParam, bs);

        // Set wrapper data
        wrapper.setData(templateMappingParam);

        // Set the location header for the newly created resource
        ControllerLinkBuilder controllerLinkBuilder = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(TemplateController.class).getExportTemplateMappingById(templateId, templateMappingParam.getTemplateMappingId(), false));

        // Build self link to include in resource
        org.springframework.hateoas.Link link = controllerLinkBuilder.withSelfRel();
        // The self link built from the GET-mapping route is added to the body DTO that is returned
        // in the wrapper.
        templateMappingParam.add(link);

        // A new header set holds the Location for the created mapping.
        HttpHeaders headers = new HttpHeaders();
        // For template 12 and a new mapping id 34, the Location path is
        // /api/exportTemplates/12/mappings/34.
        headers.setLocation(controllerLinkBuilder.toUri());

        // Responds 201 Created, consistent with the other create handlers.
        return new ResponseEntity<WrapperDTO<ExportTemplateMappingDTO>>(wrapper, headers, HttpStatus.CREATED);
	}
	
	/**
	 * Update export template mapping.
	 *
	 * @param templateId The id of the export template.
	 * @param mappingId The id of the export template mapping.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportTemplates/{templateId}/mappings/{mappingId}", method = RequestMethod.PUT, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update export template mapping", notes = "Mapping detail list has to be a full list. Any mapping detail that's not in the list will be removed.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "templateId", value = "Export template ID", required = true, dataType = "long", paramType = "path"),
			@ApiImplicitParam(name = "mappingId", value = "Export template mapping ID", required = true, dataType = "long", paramType = "path")
			})
	public ResponseEntity<WrapperDTO<ExportTemplateMappingDTO>> updateExportTemplateMapping(
			@PathVariable Long templateId,
			@PathVariable Long mappingId,
			@ApiParam(name = "body", value = "Export template mapping") @RequestBody ExportTemplateMappingDTO templateMappingParam) throws Exception {
		// Replaces a mapping. Per the notes, the detail list in the body is treated as complete,
		// so any detail left out is removed. The response echoes the body with a self link.
		WrapperDTO<ExportTemplateMappingDTO> wrapper = new WrapperDTO<ExportTemplateMappingDTO>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// Both the path's mappingId and the body are passed, so which id wins is decided inside
		// the helper.
		templateUtil.updateExportTemplateMapping(templateId, mappingId, templateMappingParam, bs);
		
		// Set wrapper data
        wrapper.setData(templateMappingParam);

        // Set the location header for the updated resource
        ControllerLinkBuilder controllerLinkBuilder = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(TemplateController.class).getExportTemplateMappingById(templateId, templateMappingParam.getTemplateMappingId(), false));

        // Build self link to include in resource
        org.springframework.hateoas.Link link = controllerLinkBuilder.withSelfRel();
        // The self link is built from the body's templateMappingId, not from the path variable,
        // and is then added to the returned DTO.
        templateMappingParam.add(link);

        HttpHeaders headers = new HttpHeaders();
        headers.setLocation(controllerLinkBuilder.toUri());

        // This update handler answers 201 Created, like the create handlers, not 200.
        return new ResponseEntity<WrapperDTO<ExportTemplateMappingDTO>>(wrapper, headers, HttpStatus.CREATED);
	}	

	/**
	 * Update export template by id.
	 *
	 * @param templateId 	The id of the export Template.
	 * @param template 		New export template content.
	 * @return 				The status of the operation.
	 */
	@RequestMapping(value = "/api/exportTemplates/{templateId}", method = RequestMethod.PUT, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update export template by ID", notes = "Update a export template with specified ID.")
	public ResponseEntity<WrapperDTO<Void>> updateExportTemplate(
			@PathVariable Long templateId,
			@ApiParam(name = "template", value = "New export template object") @RequestBody ExportTemplateDTO template) throws Exception {
		// Updates an export template's basic fields from the body and returns an empty wrapper
		// with 200 when it succeeds.
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		// A null body returns null instead of a ResponseEntity. This happens after session
		// validation and before any update is attempted.
		if (template == null) {
			return null;
		}
		// The path id and the body go to the helper together; nothing from the update comes back
		// in the response.
		templateUtil.updateExportTemplate(templateId, template, bs);
		
		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);
	}
	
	/**
	 * Update export template node tree.
	 *
	 * @param templateId The id of the export Template.
	 * @param templateNode The export template node DTO.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportTemplates/{templateId}/nodes", method = RequestMethod.PUT, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update export template nodes", notes = "The node tree can be a full tree or with only the nodes that user selected. If the tree is a full tree, any node that is not set as 'selected' will be ignored.  'linkId' is required on each node. 'selected' will default to false if not specified."
			+ "<p/><b>splitFileInd</b> is used for CSV, XLS and XLSX files only. When it is set to 1, 'dynAssocId' will be set by the server. The input value for 'dynAssocId' will be ignored. The file will be split on the value of the attribute that has special function indicaor set to 'Taxonomy Node Link'."
			+ "<p/>If <b>columnPosition</b>' in TemplateAttrDTO is null, the column will be randomly assigned to the end of the list."
			+ "<p/><b>columnType</b> in TemplateAttrDTO is required.  Valid values are:"
			+ "<ul><li>0 - Attribute</li>"
			+ "<li>1 - Image</li>"
			+ "<li>2 - Image Caption</li>"
			+ "<li>3 - Item state</li></ul><p/>")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "templateId", value = "Export template ID", required = true, dataType = "long", paramType = "path"),
			})
	public ResponseEntity<WrapperDTO<Void>> updateExportTemplateNodeTree(
			@PathVariable Long templateId,
			@ApiParam(name = "templateNode", value = "New export template node object")	@RequestBody ExportTemplateNodeDTO templateNode) throws Exception {
		// Replaces the template's node selection. Per the notes, each node needs a linkId,
		// unselected nodes in a full tree are ignored, and with splitFileInd=1 the server assigns
		// dynAssocId.
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		// The whole tree is handed over in one call. Column placement, including a null
		// columnPosition going to the end of the list, is handled in the helper.
		templateUtil.updateExportTemplateNodeTree(templateId, templateNode, bs);
		
		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);		
	}
	
	/**
	 * Update export template file layout.
	 *
	 * @param templateId The id of the export Template.
	 * @param exportFileLayoutList The export template file layout list.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportTemplates/{templateId}/fileLayout", method = RequestMethod.PATCH, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update export template layout by ID", notes = "The list can be a partial list.  Any column that's not in the list will remain unchanged.  However each object in the list has to be a full object.  Any missing field will be chagned to null.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "templateId", value = "Export template ID", required = true, dataType = "long", paramType = "path")
			})
	public ResponseEntity<WrapperDTO<Void>> updateExportTemplateFileLayout(
			@PathVariable Long templateId,
			@ApiParam(name = "exportFileLayoutList", value = "New export template layout list") @RequestBody ArrayList<ExportFileLayoutBasicDTO> exportFileLayoutList) throws Exception {
		// PATCHes the file layout. Per the notes, the list may be partial, so columns not listed
		// stay unchanged, but each listed object replaces its column in full and any missing field
		// becomes null.
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		// The deserialized layout list goes straight to the helper, so an empty list reaches it as
		// such.
		templateUtil.updateExportTemplateFileLayout(templateId, exportFileLayoutList, bs);
		
		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);		
	}

	/**
	 * Get export template allowed file type list.
	 *
	 * @param pubContextGroupType The type of the export Template.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/{pubContextGroupType}/fileTypes", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get export template file types", notes = "Get a list of export template file types for the given export group type <br>"
			+ "The fallowing is a list of export group types"
			+ "<ul><li>0 - Export</li>"
			+ "<li>1 - Publication</li>"
			+ "<li>2 - Syndication</li>"
			+ "<li>3 - Validation</li>"
			+ "<li>4 - Exchange</li></ul>")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "pubContextGroupType", value = "Export template type", required = true, dataType = "long", paramType = "path")
			})
	public ResponseEntity<WrapperDTO<HashMap<String, String>>> getOutputFileType(
			@PathVariable Long pubContextGroupType) throws Exception {
		// Returns the allowed output file types for an export group type. Per the notes the group
		// types run from 0 (Export) to 4 (Exchange).
		WrapperDTO<HashMap<String, String>> wrapper = new WrapperDTO<HashMap<String, String>>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// The session is validated and logged but not passed on, so the map depends only on
		// pubContextGroupType.
		HashMap<String, String> rtnObj = templateUtil.getOutputFileTypes(pubContextGroupType);
		wrapper.setData(rtnObj);
		
		return new ResponseEntity<WrapperDTO<HashMap<String, String>>>(wrapper, HttpStatus.OK);	
	}

	/**
	 * Get export template allowed file type list.
	 *
	 * @param exportTemplateGroupType The type of the export Template.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportTemplates/{exportTemplateGroupType}/fileTypes", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get export template file types", notes = "Get a list of export template file types for the given export group type <br>"
			+ "The fallowing is a list of export group types"
			+ "<ul><li>0 - Export</li>"
			+ "<li>1 - Publication</li>"
			+ "<li>2 - Syndication</li>"
			+ "<li>3 - Validation</li>"
			+ "<li>4 - Exchange</li></ul>")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "exportTemplateGroupType", value = "Export template type", required = true, dataType = "long", paramType = "path")
			})
	public ResponseEntity<WrapperDTO<List<LabelValueSimpleDTO>>> getExportTemplateOutputFileType(
			@PathVariable Long exportTemplateGroupType) throws Exception {
		// Same lookup as the /api/{type}/fileTypes route but under /api/exportTemplates/...,
		// returning a list of label/value pairs instead of a map.
		WrapperDTO<List<LabelValueSimpleDTO>> wrapper = new WrapperDTO<List<LabelValueSimpleDTO>>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// As in the map version, only the group type is passed; the validated session is not used
		// by this call.
		List<LabelValueSimpleDTO> rtnObj = templateUtil.getExportTemplateOutputFileType(exportTemplateGroupType);
		wrapper.setData(rtnObj);
		
		return new ResponseEntity<WrapperDTO<List<LabelValueSimpleDTO>>>(wrapper, HttpStatus.OK);	
	}

	/**
	 * Get export template mapping test result.
	 *
	 * @param templateId The id of the export Template.
	 * @param vtlString The string for test.  It can be part or the whole content of vtl.
	 * @param attrValueMap The key value pair for test.  Key is the path for attribute including variant and locale.  Value is the attribute value.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportTemplates/{templateId}/preview", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get variable list for export template mapping preview", notes = "Get variable list for export template mapping preview.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "templateId", value = "Export Template ID", required = true, dataType = "long", paramType = "path"),
			@ApiImplicitParam(name = "vtlString", value = "VTL string", required = true, dataType = "String", paramType = "query")
			})
	public ResponseEntity<WrapperDTO<String>> getExportTemplateMappingPreview(
			@PathVariable Long templateId,
			@RequestParam(value = "vtlString", required = true) String vtlString,
			@ApiParam(name = "attrValueMap", value = "Attibute value hash map") @RequestBody HashMap<String, String> attrValueMap) throws Exception {
		// Evaluates a VTL snippet against sample values and returns the resulting string.
		// vtlString comes from the query, and the attribute-path-to-value map comes from the JSON
		// body.
		WrapperDTO<String> wrapper = new WrapperDTO<String>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());

		// Per the Javadoc, the map keys are attribute paths that include variant and locale, and
		// the values are test values. The template id goes along too, so the template's context
		// can take part in the result.
		String obj = templateUtil.getExportTemplateMappingPreview(templateId, vtlString, attrValueMap, bs);
		wrapper.setData(obj);
		
		return new ResponseEntity<WrapperDTO<String>>(wrapper, HttpStatus.OK);		
	}

	/**
	 * Get export template mapping test result varianble list.
	 *
	 * @param templateId The id of the export Template.
	 * @param vtl The VTL string for test.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportTemplates/{templateId}/previewVariables", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get variable list for export template mapping preview", notes = "Get variable list for export template mapping preview.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "templateId", value = "Export Template ID", required = true, dataType = "long", paramType = "path"),
			@ApiImplicitParam(name = "vtl", value = "VTL string", required = true, dataType = "String", paramType = "query")
			})
	public ResponseEntity<WrapperDTO<List<String>>> getExportTemplateMappingPreviewVariableList(
			@PathVariable Long templateId,
			@RequestParam(value = "vtl", required = true) String vtl) throws Exception {
		// Lists the variables a VTL string refers to, so a client can ask for test values before
		// calling the preview endpoint.
		WrapperDTO<List<String>> wrapper = new WrapperDTO<List<String>>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());

		// The template id, VTL text and session go to the helper, which returns variable names as
		// plain strings.
		List<String> objList = templateUtil.getExportTemplateMappingPreviewVariableList(templateId, vtl, bs);
		wrapper.setData(objList);
		
		return new ResponseEntity<WrapperDTO<List<String>>>(wrapper, HttpStatus.OK);		
	}
	/**
	 * Get export template groups, by id if one is given.
	 *
	 * @param pubContextGroupId The id of the export template group.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportTemplateGroups/{pubContextGroupId}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get export template group by Id", notes = "Get export template folder by export template folder id or pubContextGroupId ")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "pubContextGroupId", value = "Export template Id", required = false, dataType = "long", paramType = "path")
			})
	public ResponseEntity<WrapperDTO<ExportTemplateGroupDTO>> getExportTemplateGroupById(
			@PathVariable Long pubContextGroupId) throws Exception {
		// Raw WrapperDTO, so setData accepts the ArrayList the helper returns even though the
		// declared response type names a single group DTO.
		WrapperDTO wrapper = new WrapperDTO();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		
		ArrayList<ExportTemplateGroupDTO> rtnObj = new ArrayList<ExportTemplateGroupDTO>();
		// A null id selects the unfiltered group list. Otherwise the id-specific overload of
		// getPubContextGroupList is used, and it still returns a list.
		if (pubContextGroupId == null) {
			rtnObj = templateUtil.getPubContextGroupList(bs);
		}else{
			rtnObj = templateUtil.getPubContextGroupList(pubContextGroupId, bs);
		}
		wrapper.setData(rtnObj);
		
		// The JSON body carries a list in data whatever the generic signature says.
		return new ResponseEntity<WrapperDTO<ExportTemplateGroupDTO>>(wrapper, HttpStatus.OK);	
	}
	/**
	 * Get the list of export template groups.
	 *
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportTemplateGroups", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get export template group", notes = "Get a list of export template folders")
	public ResponseEntity<WrapperDTO<ExportTemplateGroupDTO>> getExportTemplateGroupsList() throws Exception {
		// Lists every export template group (folder) for the session. The raw wrapper again holds
		// a list under a single-DTO generic type.
		WrapperDTO wrapper = new WrapperDTO();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		
		ArrayList<ExportTemplateGroupDTO> rtnObj = new ArrayList<ExportTemplateGroupDTO>();
		
			// The empty list created above is always replaced by the helper's result.
			rtnObj = templateUtil.getPubContextGroupList(bs);
		
		wrapper.setData(rtnObj);
		
		return new ResponseEntity<WrapperDTO<ExportTemplateGroupDTO>>(wrapper, HttpStatus.OK);	
	}
	
	
	/**
	 * Get the list of export style groups.
	 *
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportStyleMapGroups", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get export style group", notes = "Get a list of export style folders")
	public ResponseEntity<WrapperDTO<ExportStyleGroupDTO>> getExportStyleGroupsList() throws Exception {
		// Lists export style map groups. It follows the same raw-wrapper, list-in-data pattern as
		// the template group list.
		WrapperDTO wrapper = new WrapperDTO();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		
		ArrayList<ExportStyleGroupDTO> rtnObj = new ArrayList<ExportStyleGroupDTO>();
		
		// Only the session is passed, so the list is scoped by whatever the helper derives from
		// the user.
		rtnObj = templateUtil.getStyleGroupList(bs);
		
		wrapper.setData(rtnObj);
		
		return new ResponseEntity<WrapperDTO<ExportStyleGroupDTO>>(wrapper, HttpStatus.OK);	
	}
	
	/**
	 * Create an export style group.
	 *
	 * @param styleMapGroupDto The new export style group.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportStyleMapGroups", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.CREATED)
	@ApiOperation(value = "Create export style group", notes = "Create export style group")
	public ResponseEntity<WrapperDTO<ExportStyleGroupDTO>> storeExportStyleMapGroup(
			@ApiParam(name = "StyleMapGroup", value = "New export style map object")
			@RequestBody ExportStyleGroupDTO styleMapGroupDto) throws Exception {
		// Creates a style map group and answers 201. The response does not echo the created group.
		WrapperDTO wrapper = new WrapperDTO();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// The body DTO goes to the helper as received; any validation of its fields happens there.
		templateUtil.storeStyleMapGroupBy(styleMapGroupDto, bs);
		
		// Data is set to an empty string, so a successful response carries neither the new group
		// nor its id.
		wrapper.setData("");
		
		// The ResponseEntity carries 201, matching the CREATED in @ResponseStatus on this handler.
		return new ResponseEntity<WrapperDTO<ExportStyleGroupDTO>>(wrapper, HttpStatus.CREATED);	
	}
	
	
	/**
	 * Update an export style group by id.
	 *
	 * @param styleMapGroupDto The export style group content.
	 * @param styleMapGroupId The id of the export style group.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportStyleMapGroups/{styleMapGroupId}", method = RequestMethod.PATCH, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Patch export style group by id", notes = "Patch export style group by id")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "styleMapGroupId", value = "Export template Id", required = true, dataType = "long", paramType = "path")
			})
	public ResponseEntity<WrapperDTO<ExportStyleGroupDTO>> updateExportStyleMapGroup(
			@ApiParam(name = "StyleMapGroup", value = "New export style map object")
			@RequestBody ExportStyleGroupDTO styleMapGroupDto,
					@PathVariable long styleMapGroupId) throws Exception {
		// PATCHes a style map group. The path id is a primitive long, so a non-numeric id fails
		// binding before this method runs.
		WrapperDTO wrapper = new WrapperDTO();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// The body and the path id are passed separately, leaving any mismatch between them to the
		// helper.
		templateUtil.updateStyleMapGroupBy(styleMapGroupDto, styleMapGroupId, bs);
		
		wrapper.setData("");
		
		return new ResponseEntity<WrapperDTO<ExportStyleGroupDTO>>(wrapper, HttpStatus.OK);	
	}
	
	/**
	 * Delete an export style group by id.
	 *
	 * @param styleMapGroupId The id of the export style group.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportStyleMapGroups/{styleMapGroupId}", method = RequestMethod.DELETE, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Delete export style group by id", notes = "Delete export style group by id")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "styleMapGroupId", value = "Export style Map group ID", required = true, dataType = "long", paramType = "path")
			})
	public ResponseEntity<WrapperDTO<ExportStyleGroupDTO>> deleteExportStyleMapGroup(
			@PathVariable long styleMapGroupId) throws Exception {
		// Deletes a style map group and returns whatever list of strings the helper produces as
		// data.
		WrapperDTO wrapper = new WrapperDTO();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// The returned ArrayList<String> is passed to the client unchanged under 200.
		ArrayList<String> rtnObj = templateUtil.deleteStyleMapGroupById(styleMapGroupId, bs);
		wrapper.setData(rtnObj);
		
		return new ResponseEntity<WrapperDTO<ExportStyleGroupDTO>>(wrapper, HttpStatus.OK);	
	}
	
	/**
	 * Get export style groups, by id if one is given.
	 *
	 * @param styleMapGroupId The id of the export style group.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportStyleMapGroups/{styleMapGroupId}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get export styleMap group by Id", notes = "Get export styleMap folder by export styleMap folder id or styleMapGroupId ")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "styleMapGroupId", value = "Export style Map Group Id", required = false, dataType = "long", paramType = "path")
			})
	public ResponseEntity<WrapperDTO<ExportStyleGroupDTO>> getExportStyleGroupById(
			@PathVariable Long styleMapGroupId) throws Exception {
		// Same pattern as the template-group lookup: a null id gives the full style group list,
		// any other id the id-specific overload.
		WrapperDTO wrapper = new WrapperDTO();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		
		ArrayList<ExportStyleGroupDTO> rtnObj = new ArrayList<ExportStyleGroupDTO>();
		// Both branches produce a list, so clients always receive an array in data, even for a
		// single id.
		if (styleMapGroupId == null) {
			rtnObj = templateUtil.getStyleGroupList(bs);
		}else{
			rtnObj = templateUtil.getStyleGroupList(styleMapGroupId, bs);
		}
		wrapper.setData(rtnObj);
		
		return new ResponseEntity<WrapperDTO<ExportStyleGroupDTO>>(wrapper, HttpStatus.OK);	
	}
	
	/**
	 * Get the list of export style maps.
	 *
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportStyleMap", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get export style map ", notes = "Get a list of export stylemap")
	public ResponseEntity<WrapperDTO<ExportStyleMapDTO>> getStyleMapList() throws Exception {
		// Lists export style maps for the session, returning the helper's list through a raw
		// wrapper.
		WrapperDTO wrapper = new WrapperDTO();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		
		ArrayList<ExportStyleMapDTO> rtnObj = new ArrayList<ExportStyleMapDTO>();
		
		// The placeholder list is replaced by the helper's result before it is wrapped.
		rtnObj = templateUtil.getStyleMapList(bs);
		wrapper.setData(rtnObj);
		
		return new ResponseEntity<WrapperDTO<ExportStyleMapDTO>>(wrapper, HttpStatus.OK);	
	}
	
	/**
	 * Get export style maps, by id if one is given.
	 *
	 * @param styleMapId The id of the export style map.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportStyleMap/{styleMapId}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get export styleMap by Id", notes = "Get export styleMap styleMapID ")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "styleMapId", value = "Export style Map Id", required = false, dataType = "long", paramType = "path")
			})
	public ResponseEntity<WrapperDTO<ExportStyleMapDTO>> getStyleMapById(
			@PathVariable Long styleMapId) throws Exception {
		// Loads style maps by id. A null id falls back to the full list, mirroring the group
		// lookups above.
		WrapperDTO wrapper = new WrapperDTO();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		
		ArrayList<ExportStyleMapDTO> rtnObj = new ArrayList<ExportStyleMapDTO>();
		// getStyleMapById returns a list, so the id branch also answers with an array.
		if (styleMapId == null) {
			rtnObj = templateUtil.getStyleMapList(bs);
		}else{
			rtnObj = templateUtil.getStyleMapById(styleMapId, bs);
		}
		wrapper.setData(rtnObj);
		
		return new ResponseEntity<WrapperDTO<ExportStyleMapDTO>>(wrapper, HttpStatus.OK);	
	}
	
	/**
	 * Create an export style map.
	 *
	 * @param styleMapDto The new export style map.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportStyleMap", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.CREATED)
	@ApiOperation(value = "Create export style map", notes = "Create export style map")
	public ResponseEntity<WrapperDTO<ExportStyleMapDTO>> storeExportStyleMap(
			@ApiParam(name = "StyleMap", value = "New export style map object")
			@RequestBody ExportStyleMapDTO styleMapDto) throws Exception {
		// Creates a style map and answers 201 with an empty-string body, like the style group
		// create handler.
		WrapperDTO wrapper = new WrapperDTO();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		// The body goes to the helper right after the FINE log, with no checks in this handler.
		templateUtil.storeStyleMapBy(styleMapDto, bs);
		
		// No id or object is returned, so clients must list style maps again to find the new one.
		wrapper.setData("");
		
		return new ResponseEntity<WrapperDTO<ExportStyleMapDTO>>(wrapper, HttpStatus.CREATED);	
	}
	
	/**
	 * Update an export style map by id.
	 *
	 * @param styleMapDto The export style map content.
	 * @param styleMapId The id of the Export StyleMap.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportStyleMap/{styleMapId}", method = RequestMethod.PATCH, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Patch export style map by id", notes = "Patch export style group by id")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "styleMapId", value = "Export style Map Id", required = true, dataType = "long", paramType = "path")
			})
	public ResponseEntity<WrapperDTO<ExportStyleMapDTO>> updateExportStyleMap(
			@ApiParam(name = "StyleMap", value = "Update export style map object")
			@RequestBody ExportStyleMapDTO styleMapDto,
					@PathVariable long styleMapId) throws Exception {
		// PATCHes a style map by its primitive long path id and answers 200 with empty-string
		// data.
		WrapperDTO wrapper = new WrapperDTO();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// The DTO and the path id are passed separately to the helper.
		templateUtil.updateStyleMapBy(styleMapDto, styleMapId, bs);
		
		wrapper.setData("");
		
		return new ResponseEntity<WrapperDTO<ExportStyleMapDTO>>(wrapper, HttpStatus.OK);	
	}
	
	/**
	 * Delete an export style map by id.
	 *
	 * @param styleMapId  The id of the Export StyleMap.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportStyleMap/{styleMapId}", method = RequestMethod.DELETE, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Delete export style map by id", notes = "Delete export style map by id")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "styleMapId", value = "Export style Map ID", required = true, dataType = "long", paramType = "path")
			})
	public ResponseEntity<WrapperDTO<ExportStyleMapDTO>> deleteExportStyleMap(
			@PathVariable long styleMapId) throws Exception {
		// Deletes a style map and returns the helper's list of strings as data.
		WrapperDTO wrapper = new WrapperDTO();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// The list result is passed through unchanged, with 200.
		ArrayList<String> rtnObj = templateUtil.deleteStyleMapById(styleMapId, bs);
		wrapper.setData(rtnObj);
		
		return new ResponseEntity<WrapperDTO<ExportStyleMapDTO>>(wrapper, HttpStatus.OK);	
	}
	
	/**
	 * Delete export template group by id.
	 *
	 * @param exportTemplateGroupId The id of the export template group.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportTemplateGroups/{exportTemplateGroupId}", method = RequestMethod.DELETE, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Delete export template group by id", notes = "Delete export template group by id")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "exportTemplateGroupId", value = "Export template group ID", required = true, dataType = "long", paramType = "path")
			})
	public ResponseEntity<WrapperDTO<ExportTemplateGroupDTO>> deleteExportTemplateGroup(
			@PathVariable long exportTemplateGroupId) throws Exception {
		// Deletes an export template group (folder) by its primitive long id and returns the
		// helper's list of strings.
		WrapperDTO wrapper = new WrapperDTO();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// The group id and session go to the helper; the contents of the returned list are decided
		// there.
		ArrayList<String> rtnObj = templateUtil.deletePubContextGroupById(exportTemplateGroupId, bs);
		wrapper.setData(rtnObj);
		
		return new ResponseEntity<WrapperDTO<ExportTemplateGroupDTO>>(wrapper, HttpStatus.OK);	
	}
	
	/** 
	 * Create a new export template group
	 * 
	 * @param pubGroupDto The new export template group.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportTemplateGroups", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.CREATED)
	@ApiOperation(value = "Create export template group", notes = "Create export template group")
	public ResponseEntity<WrapperDTO<ExportTemplateGroupDTO>> storeExportTemplateGroup(
	        @ApiParam(name = "profile", value = "New export template object")
			@RequestBody ExportTemplateGroupDTO pubGroupDto) throws Exception {
		// Creates an export template group and answers 201 with empty-string data.
		WrapperDTO wrapper = new WrapperDTO();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// The DTO is stored as received; no id is read back from it afterwards.
		templateUtil.storePubContextGroupBy(pubGroupDto, bs);
		
		// No created object or link is returned, unlike the export template create handler.
		wrapper.setData("");
		
		return new ResponseEntity<WrapperDTO<ExportTemplateGroupDTO>>(wrapper, HttpStatus.CREATED);	
	}
	
	/** 
	 * Update an export template group by id.
	 * 
	 * @param pubGroupDto The export template group content.
	 * @param exportTemplateGroupId The id of the export template group.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportTemplateGroups/{exportTemplateGroupId}", method = RequestMethod.PATCH, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Patch export template group by id", notes = "Patch export template group by id")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "exportTemplateGroupId", value = "Export template Id", required = true, dataType = "long", paramType = "path")
			})
	public ResponseEntity<WrapperDTO<ExportTemplateGroupDTO>> updateExportTemplateGroup(
            @ApiParam(name = "pubGroupDto", value = "New export template object")
			@RequestBody ExportTemplateGroupDTO pubGroupDto,
					@PathVariable long exportTemplateGroupId) throws Exception {
		// PATCHes an export template group and answers 200 with empty-string data.
		WrapperDTO wrapper = new WrapperDTO();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// The body and the path id go to the helper separately.
		templateUtil.updatePubContextGroupBy(pubGroupDto, exportTemplateGroupId, bs);
		
		wrapper.setData("");
		
		return new ResponseEntity<WrapperDTO<ExportTemplateGroupDTO>>(wrapper, HttpStatus.OK);	
	}
	
	/**
	 * Get export template file alias format types.
	 * 
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api//outputFileAliasFormatType", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get export template output file alias types", notes = "Get export template output file alias types."
			+ "The fallowing is a list of alias types which will be added to each template attribute"
			+ "<ul><li>Prefix</li>"
			+ "<li>Suffix</li>"
			+ "<li>None</li></ul>")
		
	
	public ResponseEntity<WrapperDTO<HashMap<String, Integer>>> getOutputFileAliasFormatType() throws Exception {
		// Returns the alias format types applied to template attribute names. Per the notes these
		// are Prefix, Suffix and None, mapped to integer codes.
		WrapperDTO<HashMap<String, Integer>> wrapper = new WrapperDTO<HashMap<String, Integer>>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());

        // The session is passed here, unlike the file-type lookups, so the map may depend on the
        // user.
        HashMap<String, Integer> obj = templateUtil.getFileAliasFormatType(bs);
		
		wrapper.setData(obj);
		
		return new ResponseEntity<WrapperDTO<HashMap<String, Integer>>>(wrapper, HttpStatus.OK);		
	}

	/**
	 * Get export template image context, type, and priority.
	 * 
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api//imageContextTypePriority", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get export template image context priority and type", notes = "Get export template image context priority and type. "
			+ "<br>Image Context, type and priority come from Damlink and DamVariant repository information")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "templateId", value = "Export Template ID", required = true, dataType = "String", paramType = "query")
	})
	
	
	public ResponseEntity<WrapperDTO<HashMap<String, Integer>>> getImageContextTypePriority(
			@RequestParam(value = "templateId", required = true) Long templateId)throws Exception {
			// Looks up image context, type and priority choices for a template. It first resolves
			// the template through PubFacade so a missing template yields a not-found error
			// instead of an empty result.
			WrapperDTO wrapper = new WrapperDTO();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());

		// The true flag is passed as PubFacade's second argument, along with the session.
		BpubContext bObj = pubf_.getPubContext(templateId, true, bs);
		// A missing pub context becomes ObjNotFoundException("Export Template", id) before any
		// image lookup runs.
		if (bObj == null) {
			throw new ObjNotFoundException("Export Template", templateId);
		}
		// Only the template's type code is used after the lookup; the rest of the pub context is
		// not read.
		Long pubTypeCode = bObj.getTypeCode();
		
		// String.valueOf on the Long gives "23" for type code 23, and the text "null" if the code
		// is null; that string keys the helper's image lookup.
		wrapper.setData(templateUtil.getImageContextTypePriority(String.valueOf(pubTypeCode), bs));
		
		return new ResponseEntity<WrapperDTO<HashMap<String, Integer>>>(wrapper, HttpStatus.OK);		
	}
	
	
	/**
	 * Get import template by id.
	 *
	 * @param templateId The id of the import template.
	 * @param detail 	 True to get details. Deault is false.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/importTemplates/{templateId}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get import template by ID", notes = "Retrieve the import template with specified ID.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "templateId", value = "Import template ID", required = true, dataType = "long", paramType = "path"),
			@ApiImplicitParam(name = "detail", value = "True to get mapping details. Deault is false", required = false, dataType = "boolean", paramType = "query", defaultValue = "false")
			})
	public ResponseEntity<WrapperDTO<ImportTemplateDTO>> getImportTemplateById(
			@PathVariable Long templateId,
			@RequestParam(value = "detail", required = false) boolean detail)  throws Exception {
		// Loads one import template by id. detail defaults to false when absent.
		// createImportTemplate uses this method as its link target.
		WrapperDTO<ImportTemplateDTO> wrapper = new WrapperDTO<ImportTemplateDTO>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// Unlike the export version, the detail flag is passed on to the helper here.
		ImportTemplateDTO obj = templateUtil.getImportTemplateById(templateId, detail, bs);
		wrapper.setData(obj);
		
		return new ResponseEntity<WrapperDTO<ImportTemplateDTO>>(wrapper, HttpStatus.OK);		
	}
	
	/**
	 * Get import template list.
	 *
	 * @param name 	NAME of the import template.
	 * @param detail 	 True to get details. Default is false.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/importTemplates", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get import template list", notes = "Retrieve the import template List.Default for detail is false.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "name", value = "Import template NAME", required = false, dataType = "string", paramType = "query", defaultValue = "Acme"),
			@ApiImplicitParam(name = "detail", value = "True to get mapping details. Deault is false", required = false, dataType = "boolean", paramType = "query", defaultValue = "false")
			})
	public ResponseEntity<WrapperDTO<List<ImportTemplateDTO>>> getImportTemplateList(
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "detail", required = false) boolean detail)  throws Exception {
		// Lists import templates, optionally filtered by name. detail defaults to false.
		WrapperDTO<List<ImportTemplateDTO>> wrapper = new WrapperDTO<List<ImportTemplateDTO>>();;
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// name may be null and goes to the helper unchanged, as does the detail flag.
		List<ImportTemplateDTO> obj = templateUtil.getImportTemplateList(name, detail, bs);
		wrapper.setData(obj);
		
		return new ResponseEntity<WrapperDTO<List<ImportTemplateDTO>>>(wrapper, HttpStatus.OK);	
	}
	
	/**
	 * Get import template nodes.
	 *
	 * @param templateId The id of the import template.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/importTemplates/{templateId}/nodes", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get import template nodes", notes = "Retrieve a full node tree. The nodes that's selected by user will have 'selected' set to TRUE.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "templateId", value = "Export template ID", required = true, dataType = "long", paramType = "path")
			})
	public ResponseEntity<WrapperDTO<ImportTemplateNodeDTO>> getImportTemplateNodeTree(
			@PathVariable Long templateId) throws Exception {
		// Returns the import template's full node tree, with the user's chosen nodes marked as
		// selected per the notes.
		WrapperDTO<ImportTemplateNodeDTO> wrapper = new WrapperDTO<ImportTemplateNodeDTO>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// Only the template id and session are passed; there is no selectedOnly option for import
		// trees.
		ImportTemplateNodeDTO obj = templateUtil.getImportTemplateNodeTree(templateId, bs);
		wrapper.setData(obj);
		
		return new ResponseEntity<WrapperDTO<ImportTemplateNodeDTO>>(wrapper, HttpStatus.OK);		
	}
	
	/*
	 * create a new import template
	 */
	@RequestMapping(value = "/api/importTemplates", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Create import template", notes = "Valid typeCode for Import Template are:"
			+ "<ul><li>0 - Standard</li>"
			+ "<li>5 - Clone</li>"
			+ "<li>6 - Cascade delete</li>"
			+ "<li>7 - XML Exchange</li>"
			+ "<li>99 - Category</li>"
			+ "<li>199 - Category Job</li>"
			+ "<li>23 - Exchange XML</li></ul>"
			+ "<p/>")
	public ResponseEntity<WrapperDTO<ImportTemplateBasicDTO>> createImportTemplate(
			@RequestParam(value = "repositoryId", required = true) Long repositoryId,
			@ApiParam(name = "body", value = "Import template") @RequestBody ImportTemplateBasicDTO templateParam) throws Exception {
		// Creates an import template for the required repositoryId and answers 201 with a self
		// link. Per the notes the valid type codes include 0 Standard, 5 Clone, 6 Cascade delete,
		// 7 XML Exchange, 23, 99 and 199.
		WrapperDTO<ImportTemplateBasicDTO> wrapper = new WrapperDTO<ImportTemplateBasicDTO>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		
        // Call service to create the template
		templateUtil.createImportTemplate(templateParam, repositoryId, bs);

        // Set wrapper data
        wrapper.setData(templateParam);

        // Set the location header for the newly created resource
        ControllerLinkBuilder controllerLinkBuilder = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(TemplateController.class).getImportTemplateById(templateParam.getTemplateId(), false));

        // Build self link to include in resource
        org.springframework.hateoas.Link link = controllerLinkBuilder.withSelfRel();
        // The self link is built from the GET-import-template route, using the templateId the
        // helper set on the body.
        templateParam.add(link);

        HttpHeaders headers = new HttpHeaders();
        // For a new import template id 8, the Location path is /api/importTemplates/8.
        headers.setLocation(controllerLinkBuilder.toUri());

        // Responds 201 Created, like the other create handlers.
        return new ResponseEntity<WrapperDTO<ImportTemplateBasicDTO>>(wrapper, headers, HttpStatus.CREATED);
	}
	
	/**
	 * Update import template by id.
	 *
	 * @param templateId The id of the Import Template.
	 * @param template New Import template content.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/importTemplates/{templateId}", method = RequestMethod.PUT, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update import template by ID", notes = "Update basic import template with specified ID.")
	public ResponseEntity<WrapperDTO<Void>> updateImportTemplate(
			@PathVariable Long templateId,
			@ApiParam(name = "template", value = "New import template object") @RequestBody ImportTemplateBasicDTO template) throws Exception {
		// Updates an import template's basic fields. Its structure matches the export update
		// handler, including the null-body early return.
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// A null body returns null instead of a ResponseEntity, after session validation has run.
		if (template == null) {
			return null;
		}
		
		// The path id and body go to the helper; an empty wrapper with 200 follows success.
		templateUtil.updateImportTemplate(templateId, template, bs);
		
		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);		
	}
	
	/**
	 * Update import template node tree.
	 *
	 * @param templateId The id of the Import Template.
	 * @param templateNode New import template node content.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/importTemplates/{templateId}/nodes", method = RequestMethod.PUT, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update import template nodes", notes = "The node tree can be a full tree or with only the nodes that user selected. If the tree is a full tree, any node that is not set as 'selected' will be ignored.  "
			+ "'linkId' is required on each node other than the rootnode. 'selected' will default to false if not specified.<p/><p/>On each node, one column has to have 'alternatePkeyInd' set to 1.  "
			+ "If there are more keys on that node, they need to be set to 2, 3 and so on.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "templateId", value = "import template ID", required = true, dataType = "long", paramType = "path")
			})
	public ResponseEntity<WrapperDTO<Void>> updateImportTemplateNodeTree(
			@PathVariable Long templateId,
			@ApiParam(name = "templateNode", value = "New import template node object")	@RequestBody ImportTemplateNodeDTO templateNode) throws Exception {
		// Replaces the import node tree. Per the notes, every non-root node needs a linkId, and
		// each node must have one column with alternatePkeyInd 1, with further keys numbered 2, 3
		// and so on.
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		
		// The wall-clock start time lets the FINE log report how long the tree update took.
		long startTime = System.currentTimeMillis();
		logger.log(Level.FINE, "Before updateImportTemplateNodeTree templateId = " + templateId);
		templateUtil.updateImportTemplateNodeTree(templateId, templateNode, bs);
		// Elapsed milliseconds: a start of 1000 and an end of 1250 logs perfTime = 250. If the
		// helper throws, this line never runs and no time is logged.
		logger.log(Level.FINE, "After updateImportTemplateNodeTree perfTime = " +( System.currentTimeMillis() - startTime ) + "  templateId = " +templateId);
		
		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);		
	}

	
	/**
	 * Delete Import template by id.
	 *
	 * @param templateId The id of the import template.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/importTemplates/{templateId}", method = RequestMethod.DELETE, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Delete import template by ID", notes = "Delete the import template with specified ID.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "templateId", value = "Import template ID", required = true, dataType = "long", paramType = "path")
			})
	public ResponseEntity<WrapperDTO<Void>> deleteImportTemplateById(
			@PathVariable Long templateId) throws Exception {
		// Deletes an import template and returns an empty wrapper with 200.
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());

		// The id and session go to the helper; nothing comes back.
		templateUtil.deleteImportTemplateById(templateId, bs);
		
		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);		
	}
	
	/**
	 * Export export-template.
	 *
	 * @param templateId The id of the export-template.
	 * @param fileName The export file name.
	 * @param fileType The export file type.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportTemplates/{templateId}/export", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Export Export-template", notes = "Export the Export-template with specified ID and file type.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "templateId", value = "Export-template ID", required = true, dataType = "long", paramType = "path"),
			@ApiImplicitParam(name = "fileName", value = "Export file name.", required = true, dataType = "string", paramType = "query"),
			@ApiImplicitParam(name = "fileType", value = "Export file type: CSV, xls, xml", required = true, dataType = "string", paramType = "query", defaultValue = "CSV")
			})
	public ResponseEntity<WrapperDTO<String>> exportExportTemplate(
			@PathVariable Long templateId,
			@RequestParam(value = "fileName", required = true) String fileName,
			@RequestParam(value = "fileType", required = true) String fileType)  throws Exception {
		// Writes an export template to a file named by the caller in the given type (CSV, xls or
		// xml per the notes) and returns the string the helper reports, used here as the full
		// name.
		WrapperDTO<String> wrapper = new WrapperDTO<String>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		// The helper receives the name and type unchanged; building the path and picking the
		// format happen there.
		String fullName = templateUtil.exportExportTemplate(templateId, fileName, fileType, bs);
		wrapper.setData(fullName);
		
		return new ResponseEntity<WrapperDTO<String>>(wrapper, HttpStatus.OK);	
	}
	
	/**
	 * Export export-template to an Excel stream.
	 *
	 * @param templateId The id of the export-template.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportTemplates/{templateId}/exportTemplateToOS", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE, "application/vnd.ms-excel" })
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Export Export-template to OutStream", notes = "Export the Export-template to OutStream with specified ID.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "templateId", value = "Export-template ID", required = true, dataType = "long", paramType = "path")
			})
	public ResponseEntity<?> exportExportTemplateToStream(
			@PathVariable Long templateId,
			HttpServletRequest request) throws Exception {

		// Streams an export template as an Excel file. ResponseEntity<?> lets the same method
		// return either the stream or a JSON error wrapper.
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		HttpHeaders headers = new HttpHeaders();
		// Stays null until the helper succeeds; the catch block returns before it would be used.
		InputStreamResource resource = null;
		
		// Only the helper call and the header setup are inside the try, so an exception from
		// session validation is not caught here.
		try {
			resource = templateUtil.exportExportTemplateToStream(templateId, bs);
			
			String contentType = "application/vnd.ms-excel";
			headers.setContentType(MediaType.parseMediaType(contentType));
			
			// The download name is the template id plus FILE_TYPE_XLS, so template 42 is offered
			// as 42 followed by a dot and that constant.
			headers.add(HttpHeaders.CONTENT_DISPOSITION, "inline; filename=\"" + templateId + "." + EPIMConstants.FILE_TYPE_XLS + "\"");
		
		} catch (Exception ex) {
		// On failure the exception message goes into a Void wrapper with status 500, so the client
		// receives JSON, not a spreadsheet.
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();
		
		wrapper.setMessage(ex.getMessage());
		wrapper.setData(null);
		wrapper.setStatus(500);
		
		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		// A successful stream is sent with 201 Created, not 200.
		return new ResponseEntity<InputStreamResource>(resource, headers, HttpStatus.CREATED);	
	}
	
	/**
	 * Export import-template as XML.
	 *
	 * @param templateId The id of the import-template.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/importTemplates/{templateId}/export", method = RequestMethod.POST, produces = "application/xml")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Export Import-template", notes = "Export the Import-template with specified ID.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "templateId", value = "Import-template ID", required = true, dataType = "long", paramType = "path")
			})
	public ResponseEntity<InputStreamResource> exportImportTemplate(
			@PathVariable Long templateId)  throws Exception {

		// Streams an import template as XML. It always answers 200 and has no catch block, so
		// helper exceptions propagate.
		WrapperDTO<InputStreamResource> wrapper = new WrapperDTO<InputStreamResource>();
		HttpHeaders headers = new HttpHeaders();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		String fileName = new String();
		Bsession bs = restUtil.validateSession(sessionId, null);
		// The helper returns the XML as an InputStreamResource; its description is used for the
		// file name below.
		InputStreamResource resource = templateUtil.exportImportTemplateToStream(templateId, bs);
		
        headers.setContentType(MediaType.APPLICATION_XML);
        // The Content-Disposition file name is whatever description the helper gave the
        // InputStreamResource, placed inside quotes.
        headers.set(HttpHeaders.CONTENT_DISPOSITION, "inline; filename=\"" + resource.getDescription() + "\"");

		// Returns the stream with the XML content type and 200.
		return new ResponseEntity<InputStreamResource>(resource, headers, HttpStatus.OK);	
	}
	
	/**
	 * Import export-template from an uploaded or server side file.
	 *
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportTemplates/import", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)	
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Import Export-template", notes = "Create a new export templete via importing from a local or server side csv/xls file for the given template name, description, group id, and optional file info.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "name", value = "New export template name", required = true, dataType = "String", paramType = "query"),
			@ApiImplicitParam(name = "desc", value = "New export template description", required = false, dataType = "String", paramType = "query"),
			@ApiImplicitParam(name = "groupId", value = "New export template group ID", required = true, dataType = "Long", paramType = "query"),
			@ApiImplicitParam(name = "sourceFileName", value = "The selected server side import file name if using server side file.", required = false, dataType = "String", paramType = "query"),
			@ApiImplicitParam(name = "fileType", value = "Specify if the import file is a csv or xls type file.", required = true, dataType = "String", paramType = "query", defaultValue= "csv"),
			@ApiImplicitParam(name = "fieldDelimiter", value = "Specify the csv file field delimiter. For the tab delimiter, it needs to be specified as TAB", required = false, dataType = "String", paramType = "query"),
			@ApiImplicitParam(name = "textQualifier", value = "Specify the csv file text qualifier.", required = false, dataType = "String", paramType = "query"),
			@ApiImplicitParam(name = "headerRowNum", value = "Specify the csv file header row num.", required = true, dataType = "Long", paramType = "query", defaultValue= "1"),
			@ApiImplicitParam(name = "startLineType", value = "Specify the csv file data start row type.", required = false, dataType = "String", paramType = "query"),
			@ApiImplicitParam(name = "startLineNum", value = "Specify the csv file data start row num.", required = false, dataType = "Long", paramType = "query"),
			@ApiImplicitParam(name = "startLineText", value = "Specify the csv file data start row text.", required = false, dataType = "String", paramType = "query"),
			@ApiImplicitParam(name = "stopLineType", value = "Specify the csv file data stop row type.", required = false, dataType = "String", paramType = "query"),
			@ApiImplicitParam(name = "stopLineNum", value = "Specify the csv file data stop row num.", required = false, dataType = "Long", paramType = "query"),
			@ApiImplicitParam(name = "stopLineText", value = "Specify the csv file data stop row text.", required = false, dataType = "String", paramType = "query")
	})
	public ResponseEntity<WrapperDTO<ExportTemplateDTO>> importExportTemplate(
			@RequestParam("file") MultipartFile uploadfile,
			@RequestParam(value = "name", required = true) String name,
			@RequestParam(value = "desc", required = false) String desc,
			@RequestParam(value = "groupId", required = true) String groupId,
			@RequestParam(value = "sourceFileName", required = false) String sourceFileName,
			@RequestParam(value = "fileType", required = true) String fileType,
			@RequestParam(value = "fieldDelimiter", required = false) String fieldDelimiter,
			@RequestParam(value = "textQualifier", required = false) String textQualifier,
			@RequestParam(value = "headerRowNum", required = true) Long headerRowNum,
			@RequestParam(value = "startLineType", required = false) String startLineType,
			@RequestParam(value = "startLineNum", required = false) Long startLineNum,
			@RequestParam(value = "startLineText", required = false) String startLineText,
			@RequestParam(value = "stopLineType", required = false) String stopLineType,
			@RequestParam(value = "stopLineNum", required = false) Long stopLineNum,
			@RequestParam(value = "stopLineText", required = false) String stopLineText) throws Exception {
		// Builds a new export template from a spreadsheet, either uploaded in the multipart "file"
		// part or picked on the server by sourceFileName. The parameter DTO is filled in here, and
		// the parsing is left to TemplateUtil.
		ExpTemplateImportParamDTO param = new ExpTemplateImportParamDTO();
		
		
		// A non-empty sourceFileName takes priority: the import reads a server-side file, and
		// source type "1" is recorded.
		if (sourceFileName != null && !sourceFileName.equals("")) {
			param.setFileSourceType("1"); 
		} else {
			// Without a server file name, the upload must be present and non-empty. This check
			// runs before the session is validated.
			if (uploadfile== null ||uploadfile.isEmpty()){
				// The rejection is sent as a plain string body with 200, not as a WrapperDTO, so
				// clients need to handle both shapes.
				return new ResponseEntity("please upload a file or select a file!", HttpStatus.OK);
			}
			// Source type "0" marks the uploaded part as the input.
			param.setFileSourceType("0");
		}
		
		// The wrapper is created here and shared by the bad-extension, failure and success
		// responses below.
		WrapperDTO<ExportTemplateDTO> wrapper = new WrapperDTO<ExportTemplateDTO>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		// Session validation happens only after the source check, so an empty upload is answered
		// without touching the session.
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// Fill the Parameters
		param.setName(name);
		// Every query value, including nulls for the CSV-only delimiter, qualifier and start/stop
		// settings, is copied into the parameter DTO unchanged.
		param.setDesc(desc);
		param.setGroupId(groupId);
		param.setSourceFileName(sourceFileName);
		param.setFileType(fileType);
		param.setFieldDelimiter(fieldDelimiter);
		param.setTextQualifier(textQualifier);
		param.setHeaderRowNum(headerRowNum);
		param.setStartLineType(startLineType);
		param.setStartLineNum(startLineNum);
		param.setStartLineText(startLineText);
		param.setStopLineType(stopLineType);
		param.setStopLineNum(stopLineNum);
		param.setStopLineText(stopLineText);
		
		// This default instance is replaced by the helper's result on success. It is never
		// returned empty, because the failure branch sets data to null.
		ExportTemplateDTO newExportTemplateDTO = new ExportTemplateDTO();

		// The name is taken from sourceFileName when it selects a server-side file, and from the
		// uploaded part otherwise. The extension check below applies to that name.
		String filename = (sourceFileName != null && !sourceFileName.equals("")) ? sourceFileName : uploadfile.getOriginalFilename();
		// The extension is everything after the last dot: "catalog.v2.xls" gives "xls". A name
		// with no dot gives lastIndexOf -1, so the whole name becomes the "extension".
		String fileExt = filename.substring(filename.lastIndexOf(".") + 1);
		logger.info("FileName (Import): " + filename + " and File Extension: " + fileExt);
		// Only names whose extension equals FILE_TYPE_XLS, ignoring case, go on. The fileType
		// query parameter plays no part in this check.
		if (!fileExt.equalsIgnoreCase(EPIMConstants.FILE_TYPE_XLS)) {
			wrapper.setMessage(this.envMgr.getMessageByLocale("layoutmgr.error.import.exportTemplate.fileExt", bs));
			return new ResponseEntity<WrapperDTO<ExportTemplateDTO>>(wrapper, HttpStatus.BAD_REQUEST);		
		}
		
		// The multipart file and the filled DTO both go to the helper. With a server-side source,
		// the uploaded part is still passed along.
		try {
			newExportTemplateDTO = templateUtil.importExportTemplate(uploadfile, param, bs);

		} catch (Exception e) {
			// Import failures become the exception's localized message with null data, still
			// answered with 200 and with no status set in the wrapper.
			wrapper.setMessage(e.getLocalizedMessage());
			wrapper.setData(null);
			
			return new ResponseEntity<WrapperDTO<ExportTemplateDTO>>(wrapper, HttpStatus.OK);
		}
		
		// On success the new template is returned with the localized
		// "template.imported.successfully" message.
		wrapper.setData(newExportTemplateDTO);
		wrapper.setMessage(this.envMgr.getMessageByLocale("template.imported.successfully", bs));
		return new ResponseEntity<WrapperDTO<ExportTemplateDTO>>(wrapper, HttpStatus.OK);		
	}
	
	/**
	 * Import export-template from a Base64 encoded xls file.
	 * 
	 * @param file The Base64 encoded file content.
	 * @param name	 New export template name
	 * @param desc 	 New export template description
	 * @param groupId New export template group ID
	 * @param fileType Specify the import file is a xls type file.
	 * @param headerRowNum Specify the file header row num. 
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportTemplates/binaryImport", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Import Export-template", notes = "Create a new export templete via importing from a local server side xls file for the given template name, description, group id, and optional file info.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "name", value = "New export template name", required = true, dataType = "String", paramType = "query"),
			@ApiImplicitParam(name = "desc", value = "New export template description", required = false, dataType = "String", paramType = "query"),
			@ApiImplicitParam(name = "groupId", value = "New export template group ID", required = true, dataType = "Long", paramType = "query"),
			@ApiImplicitParam(name = "fileType", value = "Specify the import file is a xls type file.", required = true, dataType = "String", paramType = "query", defaultValue= "xls"),
			@ApiImplicitParam(name = "headerRowNum", value = "Specify the csv file header row num.", required = true, dataType = "Long", paramType = "query", defaultValue= "1")
	})
	public ResponseEntity<WrapperDTO<ExportTemplateDTO>> importExportTemplateWithIS(
			@RequestBody String file,
			@RequestParam(value = "name", required = true) String name,
			@RequestParam(value = "desc", required = false) String desc,
			@RequestParam(value = "groupId", required = true) String groupId,
			@RequestParam(value = "fileType", required = true) String fileType,
			@RequestParam(value = "headerRowNum", required = true) Long headerRowNum) throws Exception {
		// Imports an export template from a Base64 text body instead of a multipart upload. The
		// result is always answered with HTTP 200, and WrapperDTO.status carries 500 on failure.
		ExpTemplateImportParamDTO param = new ExpTemplateImportParamDTO();
		InputStream uploadFile = null;
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// The body text is turned into bytes and Base64-decoded, so every 4 Base64 characters give
		// up to 3 bytes of file content.
		byte[] byteArray = Base64.decodeBase64(file.getBytes());
		WrapperDTO<ExportTemplateDTO> wrapper = new WrapperDTO<ExportTemplateDTO>();
		// An empty decoded payload is reported with the localized "file.size.zero" message and
		// wrapper status 500, without calling the importer.
		if (byteArray.length == 0) {
			wrapper.setMessage(this.envMgr.getMessageByLocale("file.size.zero", bs));
			wrapper.setData(null);
			wrapper.setStatus(500);
			
			return new ResponseEntity<WrapperDTO<ExportTemplateDTO>>(wrapper, HttpStatus.OK);
		} else {
			// Logs the decoded size with the template name and group id at FINE before the stream
			// is built.
			logger.log(Level.FINE, "The length of byteArray is - " + byteArray.length + " for name - " + name + " , and groupId - " + groupId);			
			// The decoded bytes are wrapped in an in-memory stream, so the whole file is held in
			// memory for the import.
			uploadFile = new ByteArrayInputStream(byteArray); 
			
			// Fill the Parameters
			param.setName(name);
			param.setDesc(desc);
			param.setGroupId(groupId);
			// The source type is fixed to "0" here, and only the name, description, group, file
			// type and header row are set. The CSV-specific fields stay unset.
			param.setFileSourceType("0");
			param.setFileType(fileType);
			param.setHeaderRowNum(headerRowNum);
			
			ExportTemplateDTO newExportTemplateDTO = new ExportTemplateDTO();

			// Parsing of the stream and creation of the template are both left to the helper.
			try {
				newExportTemplateDTO = templateUtil.importExportTemplateInputStream(uploadFile, param, bs);

			} catch (Exception e) {
				// Failures set the exception's localized message, null data and wrapper status
				// 500, while HTTP stays 200.
				wrapper.setMessage(e.getLocalizedMessage());
				wrapper.setData(null);
				wrapper.setStatus(500);
				
				return new ResponseEntity<WrapperDTO<ExportTemplateDTO>>(wrapper, HttpStatus.OK);
			}
			
			// On success the created template DTO and the localized success message are returned.
			wrapper.setData(newExportTemplateDTO);
			wrapper.setMessage(this.envMgr.getMessageByLocale("template.imported.successfully", bs));
			
			return new ResponseEntity<WrapperDTO<ExportTemplateDTO>>(wrapper, HttpStatus.OK);		
			}
	}
	
	/**
	 * Import import-template from a Base64 encoded xml file.
	 * 
	 * @param file The Base64 encoded file content.
	 * @param name 	NAME of the new import-template.
	 * @param desc 	Description of the new import-template.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/importTemplates/import", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Import Import-template", notes = "Import the Import-template with specified name, description and xml file.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "name", value = "New import template name.", required = true, dataType = "string", paramType = "query"),
			@ApiImplicitParam(name = "desc", value = "New import template description.", required = false, dataType = "string", paramType = "query")
	})
	public ResponseEntity<WrapperDTO<ImportTemplateBasicDTO>> importImportConfigTemplate(
			@RequestBody String file,
			@RequestParam(value = "name", required = true) String name,
			@RequestParam(value = "desc", required = false) String desc
			) throws Exception {
		// Imports an import template from a Base64 text body holding XML, creating it under the
		// given name and optional description. Outcomes are reported through the wrapper with HTTP
		// 200.
		WrapperDTO<ImportTemplateBasicDTO> wrapper = new WrapperDTO<ImportTemplateBasicDTO>();
		ImportTemplateBasicDTO importTemplateBasic = new ImportTemplateBasicDTO();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		InputStream uploadFile = null;
		// The full Base64 body is written to the FINE log, so large files produce large log
		// entries when that level is on.
		logger.log(Level.FINE, "File String :"+ file);
		logger.info("File Size : "+ file.length());
		// Decoding works as in the binary export import: body text to bytes, then Base64 to raw
		// file content.
		byte[] byteArray = Base64.decodeBase64(file.getBytes());
		// Zero decoded bytes yield the fixed message "File size is zero" and wrapper status 500.
		// This message is not localized, unlike the export-side equivalent.
		if (byteArray.length == 0) {
			wrapper.setMessage("File size is zero");
			wrapper.setData(null);
			wrapper.setStatus(500);
			return new ResponseEntity<WrapperDTO<ImportTemplateBasicDTO>>(wrapper, HttpStatus.OK);
		} else {
			// An in-memory stream over the decoded bytes is handed to the importer.
			uploadFile = new ByteArrayInputStream(byteArray); 
			
			try {
				// The name and description go to the helper together with the stream. The returned
				// basic DTO describes the created template.
				importTemplateBasic = templateUtil.importImportConfigTemplate(uploadFile, name, desc, bs);
			} catch (Exception e) {
				// Import errors put the localized exception message in the wrapper with status 500
				// and HTTP 200.
				wrapper.setMessage(e.getLocalizedMessage());
				wrapper.setData(null);
				wrapper.setStatus(500);
				return new ResponseEntity<WrapperDTO<ImportTemplateBasicDTO>>(wrapper, HttpStatus.OK);
			}
			
			wrapper.setData(importTemplateBasic);
			// Success uses a fixed English message instead of an EnvironmentManager lookup.
			wrapper.setMessage("Template is imported Successfully");

			return new ResponseEntity<WrapperDTO<ImportTemplateBasicDTO>>(wrapper, HttpStatus.OK);		
			}
	}
	
 
	/**
	 * get format attribute list for VTL mapping
	 * 
	 * @return The attribute list.
	 */
	@RequestMapping(value = "/api//vtlAttrList", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get attribute list for VTL builder", notes = "Get attribute list for VTL builder")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "repositoryId", value = "Repository ID", required = true, dataType = "long", paramType = "query")
			})		
	public ResponseEntity<WrapperDTO<HashMap<String, Integer>>> getFmtAttrListForVtlMapping(
			@RequestParam(value = "repositoryId", required = true) Long repositoryId) throws Exception {

		// Returns the attributes a VTL builder can insert for a repository. Despite the HashMap
		// generic, the raw wrapper carries a list of KeyValueDTO.
		WrapperDTO wrapper = new WrapperDTO();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());

		// The syndication flag is always false from this endpoint, so the helper returns the
		// non-syndication attribute list.
		boolean forSyndication = false;
		List<KeyValueDTO> objList = templateUtil.getFmtAttrListForVtlMapping(repositoryId, forSyndication, bs);
		
		wrapper.setData(objList);
		
		// The list is sent under 200 in the raw wrapper.
		return new ResponseEntity<WrapperDTO<HashMap<String, Integer>>>(wrapper, HttpStatus.OK);	
	}
	
	/**
	 * Get export export template attributes.
	 *
	 * @param templateId 	The id of the export-template.
	 * @param selectedOnly 	True to get selected nodes only.  False to get all nodes.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportTemplates/{templateId}/attributes", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get export template attributes", notes = "Retrieve a full node tree. The nodes that's selected by user will have 'selected' set to TRUE.<p/>"
			+ "<p/>If 'selectedOnly' parameter is true, only selected nodes are returned.  Else all nodes will be return.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "templateId", value = "Export template ID", required = true, dataType = "long", paramType = "path"),
			@ApiImplicitParam(name = "selectedOnly", value = "Export template ID", required = false, dataType = "boolean", paramType = "query", defaultValue = "false")
			})
	public ResponseEntity<WrapperDTO<ExportTemplateNodeDTO>> getExportTemplateAttributeNodeTree(
			@PathVariable Long templateId,
			@RequestParam(value = "selectedOnly", required = false) boolean selectedOnly) throws Exception {
		// Returns the export template's attribute node tree. Per the notes it is equivalent to the
		// /nodes view but is served by a separate helper method.
		WrapperDTO<ExportTemplateNodeDTO> wrapper = new WrapperDTO<ExportTemplateNodeDTO>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// selectedOnly defaults to false, so the full tree comes back unless the caller asks to
		// trim it.
		ExportTemplateNodeDTO obj = templateUtil.getExportTemplateAttributeNodeTree(templateId, selectedOnly, bs);
		wrapper.setData(obj);
		
		return new ResponseEntity<WrapperDTO<ExportTemplateNodeDTO>>(wrapper, HttpStatus.OK);		
	}
	/**
	 * Move the Export Template from 1 Folder to Another Folder
	 *
	 * @param templateId
	 * @param pubContextGroupId
	 */
	@ApiOperation(value = "Move the Export Template from 1 Folder to Another Folder.", notes ="Move the Export Template from 1 Folder to Another Folder")
	@ApiImplicitParams({
	@ApiImplicitParam(name = "templateId", value = "Export template ID", required = true, dataType = "long", paramType = "path"),
	@ApiImplicitParam(name = "pubContextGroupId", value = "Export Template Group ID", required = true, dataType = "long", paramType = "path")})
	@RequestMapping(value = "/api/moveExportTemplates/{templateId}/pubContextGroupId/{pubContextGroupId}", method = RequestMethod.PUT, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	public ResponseEntity<WrapperDTO<ExportTemplateMappingDTO>> moveExportTemplate(@PathVariable Long templateId,
			@PathVariable Long pubContextGroupId) throws Exception {
		// Moves an export template into another group (folder) and returns the helper's
		// ExportTemplateGroupDTO with a localized success message.
		WrapperDTO wrapper = new WrapperDTO();

		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		
		// The target group is loaded first so that a missing destination is rejected before any
		// move is attempted.
		BpubContextGroup bObj = pubf_.getPubContextGroup(pubContextGroupId, bs);
		// A missing group raises ObjNotFoundException("Export Template Group", id). Whether the
		// template itself exists is left to the helper.
		if (bObj == null) {
			throw new ObjNotFoundException("Export Template Group", pubContextGroupId);
		}
		// The template id and target group id go to movePubContext, which returns a group DTO for
		// the response.
		ExportTemplateGroupDTO obj = templateUtil.movePubContext(templateId, pubContextGroupId, bs);
		wrapper.setData(obj);
		// The message comes from the locale-specific
		// "returnMsg.exportTemplateWasMovedSuccessfully" key for the current session.
		wrapper.setMessage(this.envMgr.getMessageByLocale("returnMsg.exportTemplateWasMovedSuccessfully", bs));
		return new ResponseEntity<WrapperDTO<ExportTemplateMappingDTO>>(wrapper, HttpStatus.OK);
	}
	
	/**
	 * Export the import template mapping header as a CSV stream.
	 *
	 * @param importConfigId The id of the import template.
	 * @return The status of the operation.
	 */
	@RequestMapping(value = "/api/exportImportTemplatesMappings/{importConfigId}", method = RequestMethod.GET, produces = "application/csv")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Export Import Template Mapping to Outstream", notes = "Export the Import Template Mapping to Outstream with specified ID.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "importConfigId", value = "Export-template ID", required = true, dataType = "long", paramType = "path")
			})
	public ResponseEntity<?> exportImportTemplateMappingToStream(
			@PathVariable Long importConfigId,
			HttpServletRequest request) throws Exception {

		// Streams an import template's mapping header as CSV. Like the Excel export, it returns
		// either the stream or a JSON error wrapper.
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		HttpHeaders headers = new HttpHeaders();
		InputStreamResource resource = null;
		// A new empty list is handed to the helper along with the id and session.
		ArrayList<String> exportFileNameList = new ArrayList<String>();
		try {
			// The header file is produced as an InputStreamResource by the helper inside the try,
			// so its failures become the 500 wrapper below.
			resource = templateUtil.exportImportConfigTemplateHeaderFile(importConfigId, exportFileNameList, bs);
			
			String contentType = "application/csv";
			headers.setContentType(MediaType.parseMediaType(contentType));
			
			// The offered file name is the import config id plus FILE_TYPE_CSV, so config 15
			// downloads as 15 followed by a dot and that constant.
			headers.add(HttpHeaders.CONTENT_DISPOSITION, "inline; filename=\"" + importConfigId + "." + EPIMConstants.FILE_TYPE_CSV + "\"");
		
		} catch (Exception ex) {
		// On failure the exception message is returned in a Void wrapper with status 500 and HTTP
		// 500.
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();
		
		wrapper.setMessage(ex.getMessage());
		wrapper.setData(null);
		wrapper.setStatus(500);
		
		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		// A successful CSV stream is sent with 201 Created, matching the Excel stream endpoint.
		return new ResponseEntity<InputStreamResource>(resource, headers, HttpStatus.CREATED);	
	}


}
