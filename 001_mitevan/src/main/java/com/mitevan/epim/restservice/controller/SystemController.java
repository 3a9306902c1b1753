/*
 * Exposes the system-level REST endpoints: job listing, lookup, deletion and state changes,
 * transmission and encoding options, server and shared-configuration properties, cache clearing,
 * status checks, language create, read, update and delete, migration in and out, EPX tasks,
 * home-page reports, logged-in users and message bundles. Each handler starts the same way. It
 * reads the current Authentication, turns it into a session ID with RestServiceUtil and obtains a
 * Bsession from validateSession. It then calls SystemUtil, a facade or a copy utility, usually
 * passing that session along. Results are normally set on a WrapperDTO that becomes the body of a
 * ResponseEntity. Helper and facade objects live in instance fields shared by all requests, while
 * sessions and results stay local to each call.
 */
package com.mitevan.epim.restservice.controller;

import com.mitevan.epim.restservice.RestConstants;
import com.mitevan.epim.restservice.RestServiceUtil;
import com.mitevan.epim.restservice.controller.util.DtoCopyUtil;
import com.mitevan.epim.restservice.controller.util.ObjCopyUtil;
import com.mitevan.epim.restservice.controller.util.SystemUtil;
import com.mitevan.epim.restservice.model.EPXTaskDTO;
import com.mitevan.epim.restservice.model.JobDTO;
import com.mitevan.epim.restservice.model.JobHistoryDTO;
import com.mitevan.epim.restservice.model.LabelValueDTO;
import com.mitevan.epim.restservice.model.LanguageDTO;
import com.mitevan.epim.restservice.model.MigrateInLabelDTO;
import com.mitevan.epim.restservice.model.MigrateInObjDTO;
import com.mitevan.epim.restservice.model.MigrateOutLabelDTO;
import com.mitevan.epim.restservice.model.MigrateOutObjDTO;
import com.mitevan.epim.restservice.model.PagedArrayListDTO;
import com.mitevan.epim.restservice.model.ReportAttrFilterParamDTO;
import com.mitevan.epim.restservice.model.ReportLinkedContentParamDTO;
import com.mitevan.epim.restservice.model.ReportRepoStatusParamDTO;
import com.mitevan.epim.restservice.model.ServerPropertyDTO;
import com.mitevan.epim.restservice.model.SimpleListDTO;
import com.mitevan.epim.restservice.model.SystemStatusDTO;
import com.mitevan.epim.restservice.model.UserDTO;
import com.mitevan.epim.restservice.model.WrapperDTO;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.AMQPClientHelper;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.OrderedHashMap;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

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

@Api(tags = { "System API" })
@ApiModel(value = "SystemModel", description = "Sample model for the documentation")
@RestController
public class SystemController {

	// Supplies getSessionId, validateSession and getLogger to every handler. The same instance is
	// used by every request this controller serves.
	private RestServiceUtil restUtil = new RestServiceUtil();
	// Only getSystemBuildVersion reads from this EnvironmentManager, looking up the
	// "product.version" message.
	private EnvironmentManager envMgr = EnvironmentManager.getInstance();
	// The JobsFacade in jf_ is created once, with the controller; getJobById reads Bjob records
	// through it using the caller's session.
	private JobsFacade jf_ = JobsFacade.getNewInstance();
	private HistoryFacade hf_ = HistoryFacade.getNewInstance();
	// The AdminFacade in af_ backs the language handlers (get, list, store, delete), the group
	// lookups made while creating a language, and the logged-in user list.
	private AdminFacade af_ = AdminFacade.getNewInstance();
	
	// Static, so one logger serves every instance. It logs under the "com.mitevan.epim.io"
	// name, not this class's package.
	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
	// Most handlers delegate their real work to this SystemUtil instance after validating the
	// session. getEpxWorkflowList is the exception: it calls the static SystemUtil.getEpxTaskList
	// instead.
	private SystemUtil systemUtil = new SystemUtil();


	
	// Returns one page of job history with all filters optional. Missing Long and String filters
	// arrive as null and are forwarded that way. Missing abortInd and sortAsc arrive as false,
	// because Spring maps an absent primitive boolean to false. No paging defaults are applied
	// here, unlike getPagedSharedConfigList, and startDate and endDate are forwarded as unparsed
	// strings.
	@ApiOperation(value = "Get Job Listing", notes = "Retrieve job listing. The 'AdditionalXmlData' field is converted to JSON string for 'custome' job type. It is XML string in all other job types."
			+"<details><summary>&nbsp;&nbsp; Job type code:</summary>"
			+"<ul>"
			+"<li><b>SYNC_IN</b>: 1</li>"
			+"<li><b>SYNC_OUT</b>:2</li>"
			+"<li><b>VALIDATION</b>: 3</li>"
			+"<li><b>MIGRATION_IN\t</b>: 4</li>"
			+"<li><b>UPDATE_ALL</b>: 5</li>"
			+"<li><b>DELIST_ALL</b>: 6</li>"
			+"<li><b>DELETE_ALL</b>: 7</li>"
			+"<li><b>TRX_MANAGE_ALL</b>: 8</li>"
			+"<li><b>STATE_MANAGE_ALL</b>: 9</li>"
			+"<li><b>UPDATE_BY_API   </b>: 10</li>"
			+"<li><b>MIGRATION_OUT</b>: 11</li>"
			+"<li><b>EXPORT</b>: 12</li>"
			+"<li><b>REBUILD_INDEX</b>: 13</li>"
			+"<li><b>DROP_INDEX</b>: 14</li>"
			+"<li><b>WITHDRAW</b>: 15</li>"
			+"<li><b>CLEANUP</b>: 16</li>"
			+"<li><b>IMPORT_DYNASSOC</b>: 17</li>"
			+"<li><b>SNAPSHOT</b>: 18</li>"
			+"<li><b>MIGRATION_IN_USERS</b>: 19</li>"
			+"<li><b>SYNC_IN_SQLSVR</b>: 20</li>"
			+"<li><b>EXPORT_BUNDLE</b>: 21</li>"
			+"<li><b>SYNC_IN_BUNDLE</b>: 22</li>"
			+"<li><b>SNAPSHOT_BATCH</b>: 23</li>"
			+"<li><b>MEDIA_BATCH</b>: 24</li>"
			+"<li><b>PENDING_REQUEST_EXPORT</b>: 25</li>"
			+"<li><b>PENDING_REQUEST_IMPORT</b>: 26</li>"
			+"<li><b>PENDING_REQUEST_RUN</b>: 27</li>"
			+"<li><b>LINK_BATCH</b>: 28</li>"
			+"<li><b>REPLACE_ALL</b>: 29</li>"
			+"<li><b>REPLACE_BY_API</b>: 30</li>"
			+"<li><b>COPYTOPRODUCTION_ALL</b>: 31</li>"
			+"<li><b>REVERTFROMPRODUCTION_ALL</b>: 32</li>"
			+"<li><b>MOVETOARCHIVE_ALL</b>: 33</li>"
			+"<li><b>RESTORETOSTAGING_ALL</b>: 34</li>"
			+"<li><b>COPY_DATA</b>: 35</li>"
			+"<li><b>LINK_IMPORT</b>: 36</li>"
			+"<li><b>PUBLISH_OUTPUT</b>: 37</li>"
			+"<li><b>REPO_PROMOTE</b>: 38</li>"
			+"<li><b>SAVED_SET_IMPORT</b>: 39</li>"
			+"<li><b>CREATE_CODE_SET_FROM_REPO</b>: 40</li>"
			+"<li><b>CLONE</b>: 41</li>"
			+"<li><b>TAXONOMY_NODE_SEQUENCE</b>: 42</li>"
			+"<li><b>GENERATE_VARIANTS</b>: 43</li>"
			+"<li><b>DELETE_IMAGES</b>: 44</li>"
			+"<li><b>REPORT_VARIANTS</b>: 45</li>"
			+"<li><b>COPY_HIERARCHY</b>: 46</li>"
			+"<li><b>MULTI_LANG_IMPORT</b>: 47</li>"
			+"<li><b>CODE_SET_IMPORT</b>: 48</li>"
			+"<li><b>CUSTOM</b>: 50</li>"
			+"</ul>"
			+"</details>"
			)
	@RequestMapping(value = "/api/jobs", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiImplicitParams({
		// These annotations only describe the parameters to Swagger. Binding comes from the
		// @RequestParam annotations on the signature, so a rename must be made in both places to
		// keep the documentation and the behavior in step.
		@ApiImplicitParam(name = "repositoryId", value = "Repository ID.", required = false, dataType = "Long", paramType = "query"),
	    @ApiImplicitParam(name = "jobType", value = "Job types.", required = false, dataType = "Long", paramType = "query"),
	    @ApiImplicitParam(name = "statusList", value = "Status list.", required = false, dataType = "ArrayList<Long>", paramType = "query"),
	    @ApiImplicitParam(name = "who", value = "ID of User who created the job.", required = false, dataType = "Long", paramType = "query"),
	    @ApiImplicitParam(name = "abortInd", value = "Abort indicator.", required = false, dataType = "boolean", paramType = "query"),
	    @ApiImplicitParam(name = "sortBy", value = "Sort by.", required = false, dataType = "String", paramType = "query"),
	    @ApiImplicitParam(name = "sortAsc", value = "Job list sort order.", required = false, dataType = "boolean", paramType = "query"),
	    @ApiImplicitParam(name = "startDate", value = "Start date in format that's defined by 'InputDateFormat' in server properties. Default is 'MM/dd/yyyy', e.g. 10/31/2017.", required = false, dataType = "String", paramType = "query"),
	    @ApiImplicitParam(name = "endDate", value = "Start date in format that's defined by 'InputDateFormat' in server properties. Default is 'MM/dd/yyyy', e.g. 10/31/2017.", required = false, dataType = "String", paramType = "query"),
	    @ApiImplicitParam(name = "page", value = "Page number.", required = false, dataType = "Long", paramType = "query"),
	    @ApiImplicitParam(name = "pageSize", value = "Page size.", required = false, dataType = "Long", paramType = "query")
	})
	public ResponseEntity<WrapperDTO<PagedArrayListDTO<JobHistoryDTO>>> getJobs(			
			@RequestParam(value = "repositoryId", required = false) Long repositoryId, 
			@RequestParam(value = "jobType", required = false) Long jobType, 
			@RequestParam(value = "statusList", required = false) ArrayList<Long> statusList,
			@RequestParam(value = "who", required = false) Long who,
			@RequestParam(value = "abortInd", required = false) boolean abortInd,
			@RequestParam(value = "sortBy", required = false) String sortBy,
			@RequestParam(value = "sortAsc", required = false) boolean sortAsc, 
			@RequestParam(value = "startDate", required = false) String startDate,
			@RequestParam(value = "endDate", required = false) String endDate,
		    @RequestParam(value = "page", required = false) Long page,
		    @RequestParam(value = "pageSize", required = false) Long pageSize) throws Exception {
		WrapperDTO<PagedArrayListDTO<JobHistoryDTO>> wrapper = new WrapperDTO<PagedArrayListDTO<JobHistoryDTO>>();
		
		// SecurityContextHolder returns the security context bound to the current thread, so these
		// three steps must run on the request thread. The Bsession they produce is passed to the
		// downstream calls, and every handler in this class opens with the same sequence.
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId= restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// getJobList takes its arguments in a different order from the request parameters:
		// statusList comes first, repositoryId third, and paging comes before sorting. Arguments
		// match by position, not by name, so swapping two Long arguments such as jobType and
		// repositoryId would still compile and silently filter on the wrong field.
		PagedArrayListDTO<JobHistoryDTO> objList = systemUtil.getJobList(statusList, jobType, repositoryId, startDate, endDate, who, abortInd, page, pageSize, sortBy, sortAsc, bs);
		wrapper.setData(objList);
		
		return new ResponseEntity<WrapperDTO<PagedArrayListDTO<JobHistoryDTO>>>(wrapper, HttpStatus.OK);
	}

	
	// Fetches one job through jf_ and converts the Bjob into a JobDTO with ObjCopyUtil. The
	// try/catch only adds logging: any exception from session validation, lookup or copying is
	// logged by its message at SEVERE and rethrown unchanged, so the caller's error handling still
	// sees the original exception type.
	@ApiOperation(value = "Get job by ID "
            + "<div style=\"visibility: hidden; height: 0px; width: 0px;\">Services Ready</div>", notes = "Retrieve the job with specified ID.")
	@RequestMapping(value = "/api/jobs/{jobId}", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiImplicitParams({
	    @ApiImplicitParam(name = "jobId", value = "Job ID", required = true, dataType = "long", paramType = "path")	
	})
	public ResponseEntity<WrapperDTO<JobDTO>> getJobById(@PathVariable Long jobId) throws Exception {

	    WrapperDTO<JobDTO> wrapper = new WrapperDTO<JobDTO>();
		try{
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			String sessionId= restUtil.getSessionId(auth);
			Bsession bs = restUtil.validateSession(sessionId, null);
							
			// The path variable is passed through as is, with no null or range check at this
			// level.
			Bjob bObj = jf_.getJob(jobId, bs);
			JobDTO obj = ObjCopyUtil.copyObj(bObj);
			wrapper.setData(obj);
		}
		catch (Exception e) {
			restUtil.getLogger().severe(e.getMessage());
			throw e;
		}
		
		return new ResponseEntity<WrapperDTO<JobDTO>>(wrapper, HttpStatus.OK);
	}

	// The body is a JSON array of job IDs, forwarded with the session to deleteJobList. When that
	// call returns without throwing, an empty wrapper goes back with status 200. How empty lists
	// or unknown IDs are treated is decided by SystemUtil, not here.
	@ApiOperation(value = "Delete Jobs", notes = "Delete job listing.")
	@RequestMapping(value = "/api/jobs", method = RequestMethod.DELETE, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	public ResponseEntity<WrapperDTO<Void>> deleteJobs(
			@ApiParam(name = "jobIdList", value = "Job ID list.") @RequestBody List<Long> jobIdList
			) throws Exception {
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();

		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId= restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		
		systemUtil.deleteJobList(jobIdList, bs);
		
		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);
	}
	
	// Handles every RestConstants.JobAction value, not only ABORT. Spring converts the action
	// query string to the enum by constant name, so "ABORT" binds but "abort" does not. An unknown
	// name fails binding before the method body runs.
	@ApiOperation(value = "Patch Jobs", notes = "Patch job listing. Use 'ABORT' when stop a job. "
			+ " Use 'END' when there is something wrong with the job status and it needs to be cleared.")
	@RequestMapping(value = "/api/jobs", method = RequestMethod.PATCH, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	
	@ApiImplicitParams({
	    @ApiImplicitParam(name = "action", value = "Action. Values are: RESTART, END, ABORT.", required = true, dataType = "long", paramType = "query")	
	})
	public ResponseEntity<WrapperDTO<Void>> abortJobs(@RequestParam(value = "action", required = true) RestConstants.JobAction action,
			@ApiParam(name = "jobIdList", value = "Job ID list.") @RequestBody List<Long> jobIdList
			) throws Exception {
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();

		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId= restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		
		// The action and the whole ID list go to patchJobList together with the session. The
		// controller does no check of its own on the list or on whether the action fits each job's
		// current state.
		systemUtil.patchJobList(jobIdList, action, bs);
		
		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);
	}
	
	// jobId comes from the path and transmissionId from the query, and both are required. The two
	// IDs are handed to transmissionFile together with the session.
	@ApiOperation(value = "Transmit file", notes = "Transmit file that's generated from job.")
	@RequestMapping(value = "/api/jobs/{jobId}/transmitFile", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiImplicitParams({
	    @ApiImplicitParam(name = "jobId", value = "Job ID", required = true, dataType = "long", paramType = "path"),
	    @ApiImplicitParam(name = "transmissionId", value = "Transmission ID", required = true, dataType = "long", paramType = "query")		
	})
	public ResponseEntity<WrapperDTO<Long>> transmitFile(@PathVariable Long jobId,
			@RequestParam(value = "transmissionId", required = true) Long transmissionId
			) throws Exception {

	    WrapperDTO<Long> wrapper = new WrapperDTO<Long>();
	    try{
	    	Authentication auth = SecurityContextHolder.getContext().getAuthentication();
	    	String sessionId= restUtil.getSessionId(auth);
	    	Bsession bs = restUtil.validateSession(sessionId, null);

	    	systemUtil.transmissionFile(jobId, transmissionId, bs);
	    	// 1L is a fixed marker, not a count or an ID. It is set only after transmissionFile
	    	// returns normally, so a body holding 1 means the call completed. Any failure is
	    	// logged at SEVERE and rethrown before this point.
	    	wrapper.setData(1L);
	    }
	    catch (Exception e) {
	    	restUtil.getLogger().severe(e.getMessage());
	    	throw e;
	    }
	    
	    return new ResponseEntity<WrapperDTO<Long>>(wrapper, HttpStatus.OK);
	}

	// Returns the transmission options as label/value pairs for the current session. The list from
	// SystemUtil is placed in the wrapper unchanged.
	@ApiOperation(value = "Get list of transmissions", notes = "Get list of transmission options")
	@RequestMapping(value = "/api/transmissions", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	public ResponseEntity<WrapperDTO<List<LabelValueDTO>>> getTransmissionList() throws Exception {

	    WrapperDTO<List<LabelValueDTO>> wrapper = new WrapperDTO<List<LabelValueDTO>>();
	    
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId= restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		
  	    List<LabelValueDTO> objList = systemUtil.getTransmissionOptionList(bs);
		wrapper.setData(objList);
		
		return new ResponseEntity<WrapperDTO<List<LabelValueDTO>>>(wrapper, HttpStatus.OK);
	}

	// Returns the file encoding names as plain strings, passed through unchanged from SystemUtil.
	@ApiOperation(value = "Get list of file encodings", notes = "Get list of file encoding options")
	@RequestMapping(value = "/api/fileEncodings", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	public ResponseEntity<WrapperDTO<List<String>>> getFileEncodingList() throws Exception {

	    WrapperDTO<List<String>> wrapper = new WrapperDTO<List<String>>();
	    
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId= restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		
  	    List<String> objList = systemUtil.getFileEncodingList(bs);
		wrapper.setData(objList);
		
		return new ResponseEntity<WrapperDTO<List<String>>>(wrapper, HttpStatus.OK);
	}

	
	// type is required, so a request without it is rejected by Spring before this method runs. Any
	// value is forwarded verbatim to getServerPropertyList; the controller does not restrict it to
	// the three documented names.
	@ApiOperation(value = "Get list of server properties", notes = "Get server property list")
	@RequestMapping(value = "/api/server/properties", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiImplicitParams({
	    @ApiImplicitParam(name = "type", value = "Property type. Options are: ServerProperties, JobTypeProperties, SlaveActiveTimeProperties", required = true, dataType = "String", paramType = "query")	
	})
	public ResponseEntity<WrapperDTO<List<ServerPropertyDTO>>> getServerPropertyList(@RequestParam(value = "type", required = true) 
	String type) throws Exception {

	   
		WrapperDTO<List<ServerPropertyDTO>> wrapper = new WrapperDTO<List<ServerPropertyDTO>>();
	    logger.log(Level.FINE, "Enter " + " type: " + type);
	         // Elapsed time is the difference of two currentTimeMillis readings. For example, a
	         // start of 1000 and an end of 1250 logs 250 ms. There is no finally block, so if
	         // anything in between throws, the exit line is never logged.
	         long start = System.currentTimeMillis();

	    
	    
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId= restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		
  	    List<ServerPropertyDTO> objList = systemUtil.getServerPropertyList(type, bs);
		wrapper.setData(objList);
		logger.log(Level.FINE, "Exit" + " type: " + type + ", elapsed time: " + (System.currentTimeMillis() - start));
		return new ResponseEntity<WrapperDTO<List<ServerPropertyDTO>>>(wrapper, HttpStatus.OK);
	}

	@ApiOperation(value = "Get list of config properties", notes = "Get config properties that's defined in sharedConfig.properties file."
			+ "<br><br>If configName has one value and contains a * at the end then a wild card list of keys that match will be returned."
			+ "<br><br>if configName is empty then all the properties will be returned."
			+ "<br><br>")
	@RequestMapping(value = "/api/config/properties", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiImplicitParams({
	    @ApiImplicitParam(name = "configName", value = "Property type (kyes in sharedConfig.properties file)", required = false, dataType = "ArrayList<String>", paramType = "query")	
	})
	public ResponseEntity<WrapperDTO<HashMap<String, String>>> getConfigPropertyList(@RequestParam(value = "configName", required = false) 
	ArrayList<String> configName) throws Exception {

	   
		WrapperDTO<HashMap<String, String>> wrapper = new WrapperDTO<HashMap<String, String>>();
	    logger.log(Level.FINE, "Enter " + " ");
	         long start = System.currentTimeMillis();


	    
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId= restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		
		HashMap<String, String> objList = new HashMap<String, String>();
		
		// The first element decides the branch. A null list, an empty list, or an empty first
		// string all go to the else, so a request with "configName=" and no value returns every
		// property. Only the first element is inspected; later elements matter only in the
		// exact-name branch.
		if (configName != null && !configName.isEmpty() && !configName.get(0).equals("")) {
			if( configName != null && !configName.isEmpty() ){
				// A trailing * selects prefix mode, and the prefix is cut at the first *, not the
				// last. "mail.*" gives "mail.", while "a*b*" gives "a", so characters after an
				// inner * are dropped. Elements after the first are ignored in this branch, and
				// the session is not passed.
				if(configName.get(0).endsWith("*")) {
					String wldStr = configName.get(0).substring(0, configName.get(0).indexOf("*"));
					objList = systemUtil.getConfigPropertyKeysWtihWildCard(wldStr );
				}
				else {
					// Without a trailing *, the whole list, including elements after the first, is
					// looked up with the session. An inner * such as "a*b" reaches
					// getConfigPropertyMap literally.
					objList = systemUtil.getConfigPropertyMap(configName, bs);
				}
			}
		}
		else {
			// The full key listing is fetched without the session, just as the wildcard branch is.
			objList = systemUtil.getConfigPropertyKeys();
		}

		wrapper.setData(objList);
		logger.log(Level.FINE, "Exit " + " elapsed time: " + (System.currentTimeMillis() - start));
		return new ResponseEntity<WrapperDTO<HashMap<String, String>>>(wrapper, HttpStatus.OK);
	}
	
	// Clears the web cache, the EJB cache, or both, chosen by the type query parameter. The
	// session is validated before any cache is touched. Entry and exit are logged at FINE with the
	// elapsed milliseconds.
	@ApiOperation(value = "Clear server cache", notes = "Clear server cache."
															+ "<p/>Options for type are: All, Web, EJB (in any case)."
			)
	@RequestMapping(value = "/api/server/clearCache", method = RequestMethod.POST, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiImplicitParams({
	    @ApiImplicitParam(name = "type", value = "Cache type. Options are: All, Web, EJB.", required = true, dataType = "String", paramType = "query")	
	})
	public ResponseEntity<WrapperDTO<Void>> clearSeverCache(@RequestParam(value = "type", required = true) String type
			) throws Exception {

		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();
	    logger.log(Level.FINE, "Enter "  + " type: " + type);
	         long start = System.currentTimeMillis();


		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId= restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		
		// Matching is case-insensitive, so "ALL", "Web" and "ejb" are all accepted. For all, the
		// web cache is cleared first, then the EJB cache, and only after both succeed is a
		// clear-cache message published over AMQP. If either local clear throws, the later steps
		// are skipped and the exception propagates.
		if(type.equalsIgnoreCase("all")) {
			systemUtil.clearWebCache(bs);
			systemUtil.clearEjbCache(bs);
			// A publish failure is logged at SEVERE and swallowed. Both local caches have already
			// been cleared by then, so the request still returns 200 even when the message was not
			// sent.
			try {
				AMQPClientHelper.getInstance().publishClearCacheTopicMessage(bs, " From Rest API.");
			}
			catch(Exception ex) {
				logger.severe(ex);
			}
		}
		else if (type.equalsIgnoreCase("web")) {
			systemUtil.clearWebCache(bs);
		}
		else if (type.equalsIgnoreCase("ejb")) {
			systemUtil.clearEjbCache(bs);
		}
		else {
			// Any other value, including an empty string, ends the request with an exception; by
			// then the session has been validated but no cache has been cleared.
			throw new Exception("Cache type '" + type + "' is unknown.");
		}
		
	    logger.log(Level.FINE, "Exit"  + " type: " + type + ", elapsed time: " + (System.currentTimeMillis() - start));

		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);
	}
	
	// systemCheckList comes from repeatable query parameters, and epxInfo comes from the JSON
	// body. A @RequestBody is required by default in Spring, so callers with no EPX keys must
	// still send an object such as {}. Both values go to getSystemStatusList unchanged, and this
	// handler fills in no defaults for missing epxInfo keys.
	@ApiOperation(value = "Check system status", notes = "Get list of system status."
															+ "<br><br>Options for Satus type are: "
															+ "<ul>"
															+ "<li><b>EPIM_TOMCAT</b></li>"
															+ "<li><b>EPIM_DATABASE</b></li>"
															+ "<li><b>EPIM_JBOSS_CONTROLLER</b></li>"
															+ "<li><b>EPIM_JBOSS_WORKER</b></li>"
															+ "<li><b>EPIM_JOB_MONITOR</b></li>"
															+ "<li><b>EPIM_TOMCAT_FILE_SYSTEM</b></li>"
															+ "<li><b>EPIM_JBOSS_CONTROLLER_FILE_SYSTEM</b></li>"
															+ "<li><b>EPX_TOMCAT</b></li>"
															+ "<li><b>EPX_JBOSS</b></li>"
															+ "<li><b>EPX_BIC_MANAGER</b></li>"
															+ "<li><b>EPX_FILE_SYSTEM</b></li>"
															+ "<li><b>ENABLE_WEB</b></li>"
															+ "</ul>"
															+ "Keys for expInfo are: "
															+ "<ul>"
															+ "<li><b>epxUserName</b> - default is 'admin'</li>"
															+ "<li><b>epxPassword</b> - default is 'admin'</li>"
															+ "<li><b>epxProcessFlowName</b> - default is 'Ping-Enable'</li>"
															+ "<li><b>epxProcessFlowStartActivity</b> - default is 'Start'</li>"
															+ "<li><b>epxProcessFlowEndActivity</b> - default is 'End'</li>"
															+ "</ul><p/>"
															+ "<b>epxUserName</b> and <b>epxPassword</b> are used to check <b>EPX_JBOSS</b> and <b>EPX_BIC_MANAGER</b>."
															+ "<br/><b>epxProcessFlowName</b>, <b>epxProcessFlowStartActivity</b> and <b>epxProcessFlowEndActivity</b> are used to check <b>EPX_BIC_MANAGER</b>"
			)
	@RequestMapping(value = "/api/system/check", method = RequestMethod.POST, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiImplicitParams({
	    @ApiImplicitParam(name = "systemCheckList", value = "Satus type", required = true, dataType = "String", allowMultiple = true, paramType = "query"),
	})
	public ResponseEntity<WrapperDTO<List<SystemStatusDTO>>> getSystemStatusList(@RequestParam(value = "systemCheckList", required = true) List<String> systemCheckList,
			@ApiParam(name = "epxInfo", value = "EPX parameter hash map") @RequestBody Map<String, String> epxInfo
			) throws Exception {

	    WrapperDTO<List<SystemStatusDTO>> wrapper = new WrapperDTO<List<SystemStatusDTO>>();
	    
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId= restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

  	    List<SystemStatusDTO> objList = systemUtil.getSystemStatusList(systemCheckList, epxInfo, bs);
		wrapper.setData(objList);
		
		return new ResponseEntity<WrapperDTO<List<SystemStatusDTO>>>(wrapper, HttpStatus.OK);
	}
	
	// Unlike getJobById, the record comes from SystemUtil and is already a JobHistoryDTO, so there
	// is no copy step. Errors are logged by their message at SEVERE and rethrown.
	@ApiOperation(value = "Get job by ID", notes = "Retrieve the job with specified ID.")
	@RequestMapping(value = "/api/jobs/{jobId}/history", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiImplicitParams({
	    @ApiImplicitParam(name = "jobId", value = "Job ID", required = true, dataType = "long", paramType = "path")	
	})
	public ResponseEntity<WrapperDTO<JobHistoryDTO>> getJobHistoryByJobId(@PathVariable Long jobId) throws Exception {

	    WrapperDTO<JobHistoryDTO> wrapper = new WrapperDTO<JobHistoryDTO>();
		try {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			String sessionId= restUtil.getSessionId(auth);
			Bsession bs = restUtil.validateSession(sessionId, null);
			JobHistoryDTO obj = systemUtil.getJobHistoryByJobId(jobId, bs);
			wrapper.setData(obj);
		}
		catch (Exception e) {
			restUtil.getLogger().severe(e.getMessage());
			throw e;
		}
		
		return new ResponseEntity<WrapperDTO<JobHistoryDTO>>(wrapper, HttpStatus.OK);
	}
	
	// Returns the "product.version" message from EnvironmentManager. The session is resolved
	// first, so the version is returned only after the same validation step as the other handlers,
	// even though the lookup does not use the session.
	@ApiOperation(value = "Clear server cache", notes = "Clear server cache.")
	@RequestMapping(value = "/api/sysem/build/version", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	public ResponseEntity<WrapperDTO<String>> getSystemBuildVersion() throws Exception {

	    WrapperDTO<String> wrapper = new WrapperDTO<String>();
	    try {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			String sessionId= restUtil.getSessionId(auth);
			Bsession bs = restUtil.validateSession(sessionId, null);
			
			String obj = envMgr.getMessage("product.version");
			wrapper.setData(obj);
		}
		catch (Exception e) {
			restUtil.getLogger().severe(e.getMessage());
			throw e;
		}
		
		return new ResponseEntity<WrapperDTO<String>>(wrapper, HttpStatus.OK);
	}


	// Builds a Blanguage from the request DTO, resolves the requested groups, stores both through
	// af_, and returns the DTO with its new ID. The raw WrapperDTO lets a single LanguageDTO be
	// set as data even though the declared type names a list.
	@ApiOperation(value = "Create a Language", notes = "Create a Language and assign groups")
	@RequestMapping(value = "/api/languages", method = RequestMethod.POST, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	public ResponseEntity<WrapperDTO<List<LanguageDTO>>> createLanguage(
			@ApiParam(name="body",value="New language value") @RequestBody LanguageDTO LanguageParam
			) throws Exception {
		 
		WrapperDTO wrapper = new WrapperDTO<>();
		
		logger.log(Level.FINE, "Enter  "  );
		long start = System.currentTimeMillis();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId= restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		
		if ( LanguageParam == null ) {
			return null;
		}
		Blanguage bObj = new Blanguage();
		// The copy runs before the ID is cleared, so a languageId sent by the client cannot carry
		// over into the object being stored. Swapping these two lines would let the copy put it
		// back.
		DtoCopyUtil.copyObj(LanguageParam, bObj, bs);
		bObj.setLanguageId(null);
		List<Bgroup> bgroups = new ArrayList<Bgroup>();
		if (LanguageParam.getBgroupIds() != null) {
			// Each group ID is resolved to a Bgroup before anything is stored, so one failing
			// lookup aborts the request with no language created. Duplicate IDs are looked up and
			// added twice, since no de-duplication happens here. A null ID list leaves the group
			// list empty.
			for (Long groupId : LanguageParam.getBgroupIds() ) {
				bgroups.add(af_.getGroup(groupId, false, bs));
			}
		}

		// storeLanguage returns the stored object, and only its ID is copied back onto the request
		// DTO. The client therefore gets its own submitted fields plus the new ID, not a fresh
		// read of the stored record.
		bObj = af_.storeLanguage(bObj, bgroups, bs);
		LanguageParam.setLanguageId(bObj.getLanguageId());
		wrapper.setData(LanguageParam);

		logger.log(Level.FINE, "Exit " +" elapsed time: " + (System.currentTimeMillis() - start));

		// Spring sends the ResponseEntity's status, 201, which takes precedence over the 200
		// declared by @ResponseStatus.
		return new ResponseEntity<WrapperDTO<List<LanguageDTO>>>(wrapper, HttpStatus.CREATED);
	}


	
	// Forwards the path ID, the body DTO and a true flag to SystemUtil.updateLanguage along with
	// the session. An empty wrapper is returned with status 201, taken from the ResponseEntity.
	@ApiOperation(value = "Update Language by ID", notes = "Update a Language by ID")
	@RequestMapping(value = "/api/languages/{languageId}", method = RequestMethod.PUT, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiImplicitParams({
	    @ApiImplicitParam(name = "languageId", value = "Language ID", required = true, dataType = "long", paramType = "path")	
	})
	public ResponseEntity<WrapperDTO<List<Void>>> updateLanguage_put(@PathVariable Long languageId,
			@ApiParam(name="body",value="New language value") @RequestBody LanguageDTO LanguageParam) throws Exception {
		 
		WrapperDTO<List<Void>> wrapper = new WrapperDTO<List<Void>>();
		
		logger.log(Level.FINE, "Enter  "  );
		long start = System.currentTimeMillis();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId= restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		systemUtil.updateLanguage( languageId, LanguageParam, true, bs);
		
		logger.log(Level.FINE, "Exit " +" elapsed time: " + (System.currentTimeMillis() - start));

		return new ResponseEntity<WrapperDTO<List<Void>>>(wrapper, HttpStatus.CREATED);
	}

	// Both outcomes of af_.deleteLanguage return status 201. Only the data text differs:
	// "Success", or a failure message. A client must read the data, not the status, to learn
	// whether the language was removed.
	@ApiOperation(value = "Delete a Language by ID", notes = "Delete a Language by ID")
	@RequestMapping(value = "/api/languages/{languageId}", method = RequestMethod.DELETE, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiImplicitParams({
	    @ApiImplicitParam(name = "languageId", value = "Language ID", required = true, dataType = "long", paramType = "path")	
	})
	public ResponseEntity<WrapperDTO<List<Void>>> deleteLanguage(@PathVariable Long languageId) throws Exception {
		 
		WrapperDTO wrapper = new WrapperDTO<>();
		
		logger.log(Level.FINE, "Enter  "  );
		long start = System.currentTimeMillis();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId= restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		boolean success = af_.deleteLanguage(languageId, bs);
		String rtnMsg = "";
		if (success) {
			rtnMsg = "Success";
			wrapper.setData(rtnMsg);
		}else{
			rtnMsg = "Unable to delete langauge";
			wrapper.setData(rtnMsg);
		}
		logger.log(Level.FINE, "Exit " +" elapsed time: " + (System.currentTimeMillis() - start));

		return new ResponseEntity<WrapperDTO<List<Void>>>(wrapper, HttpStatus.CREATED);
	}
	
	// sortBy may be null and is passed to getLanguageList as is, while a missing detail arrives as
	// false. When the facade returns null or an empty list, data is left unset rather than set to
	// an empty list.
	@ApiOperation(value = "Get list of languages in the system", notes = "Retrieve list of languages. The list include all active and inactive languages.")
	@RequestMapping(value = "/api/languages", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiImplicitParams({
	    @ApiImplicitParam(name = "sortBy", value = "Field to sort", required = false, dataType = "string", paramType = "query", defaultValue = ""),		
	    @ApiImplicitParam(name = "detail", value = "Include datails", required = false, dataType = "boolean", paramType = "query", defaultValue = "false")
	})
	public ResponseEntity<WrapperDTO<List<LanguageDTO>>> getLanguageList(		
			@RequestParam(value = "sortBy", required = false) String sortBy,
			@RequestParam(value = "detail", required = false) boolean detail) throws Exception {

		WrapperDTO<List<LanguageDTO>> wrapper = new WrapperDTO<List<LanguageDTO>>();
	    logger.log(Level.FINE, "Enter  "  );
	    long start = System.currentTimeMillis();

		 
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId= restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		
		List<Blanguage> bObjList = null;
		bObjList = af_.getLanguageList(bs, sortBy);
		
		if (bObjList != null && bObjList.size() != 0) {
			List<LanguageDTO> objList = new ArrayList<LanguageDTO>();
			for(Blanguage bObj : bObjList) {
				// Each Blanguage is copied with the caller's detail flag, keeping the order the
				// facade returned.
				LanguageDTO obj = ObjCopyUtil.copyObj(bObj, detail);
				objList.add(obj);
			}
			wrapper.setData(objList);
		}
		logger.log(Level.FINE, "Exit " +" elapsed time: " + (System.currentTimeMillis() - start));

		return new ResponseEntity<WrapperDTO<List<LanguageDTO>>>(wrapper, HttpStatus.OK);
	}
	
	// Looks up one language through af_ and always copies it with detail set to true. A missing
	// language (null from the facade) leaves data unset and still returns 200. A null ID is logged
	// as "NA".
	@ApiOperation(value = "Get language by ID", notes = "Get language by ID")
	@RequestMapping(value = "/api/languages/{languageId}", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	
	@ApiImplicitParams({
	    @ApiImplicitParam(name = "languageId", value = "Language ID", required = true, dataType = "long", paramType = "path")	
	})	
	public ResponseEntity<WrapperDTO<LanguageDTO>> getLanguageById(@PathVariable Long languageId
			) throws Exception {

	    WrapperDTO<LanguageDTO> wrapper = new WrapperDTO<LanguageDTO>();
		try {
			logger.log(Level.FINE, "Enter " + " languageId: " + (languageId == null ? "NA" : languageId));
			long start = System.currentTimeMillis();
			   
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			String sessionId= restUtil.getSessionId(auth);
			Bsession bs = restUtil.validateSession(sessionId, null);
			Blanguage bObj = af_.getLanguage(languageId, bs);

			if(bObj != null) {
				LanguageDTO obj = ObjCopyUtil.copyObj(bObj, true);
				wrapper.setData(obj);
			}
			logger.log(Level.FINE, "Exit" + " languageId: " + (languageId == null ? "NA" : languageId) +", elapsed time: " + (System.currentTimeMillis() - start));
		}
		catch (Exception e) {
			restUtil.getLogger().severe(e.getMessage());
			throw e;
		}
		
		return new ResponseEntity<WrapperDTO<LanguageDTO>>(wrapper, HttpStatus.OK);
	}


	// Returns the migrate-out candidates grouped by object type. The LinkedHashMap keeps the
	// insertion order chosen by SystemUtil, and Jackson serializes it in that order. Its keys are
	// the object-type names that the migrateOut body expects.
	@ApiOperation(value = "Get migrate out objects", notes = "Get migrate out objects.")
	@RequestMapping(value = "/api/migrateOutObjs", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	public ResponseEntity<WrapperDTO<LinkedHashMap<String, List<MigrateOutLabelDTO>>>> getMigrateOutObjectMap() throws Exception {

	    WrapperDTO<LinkedHashMap<String, List<MigrateOutLabelDTO>>> wrapper = new WrapperDTO<LinkedHashMap<String, List<MigrateOutLabelDTO>>>();
	    

		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId= restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

  	    LinkedHashMap<String, List<MigrateOutLabelDTO>> obj = systemUtil.getMigrateOutObjectMap(bs);
  	    

		wrapper.setData(obj);
		
		return new ResponseEntity<WrapperDTO<LinkedHashMap<String, List<MigrateOutLabelDTO>>>>(wrapper, HttpStatus.OK);
	}
	
	// Starts a migrate-out job. zipFileName is required, and the spec file is optional.
	@ApiOperation(value = "Migrate out", notes = "Create a Migrate out job.  The job ID will be returnd.  If migrationObjMap is empty, nothing will be returned."
			+ "<br/><br/>Call <b>get /api/migrateOutObjs</b> to get hash map of objects that's valiable.  "
			+ "Only pass in the objects that's need to be migrated out. "
			+ "<br/><br/>The body contains a HashMap of the objects to be migrated out. "
			+ "The key is object type.  Valid object types are: "
			+ "<ul>"
			+ "<li><b>Users</b></li>"
			+ "<li><b>Groups</b></li>"
			+ "<li><b>Data Source</b></li>"
			+ "<li><b>Sequences</b></li>"
			+ "<li><b>Profiles</b></li>"
			+ "<li><b>Association Groups</b></li>"
			+ "<li><b>Code Sets</b></li>"
			+ "<li><b>Taxonomies</b></li>"
			+ "<li><b>Hierarchies</b></li>"
			+ "<li><b>Transmission Options</b></li>"
			+ "<li><b>Attribute Security Filters</b></li>"
			+ "<li><b>Record Security Filters</b></li>"
			+ "<li><b>File Definitions</b></li>"
			+ "<li><b>Repositories</b></li>"
			+ "<li><b>Repository Folders</b></li>"
			+ "<li><b>Export Templates</b></li>"
			+ "<li><b>Export Template Folders</b></li>"
			+ "<li><b>Style Maps</b></li>"
			+ "<li><b>Style Map Folders</b></li>"
			+ "<li><b>Home Configs</b></li>"
			+ "<li><b>Import Templates</b></li>"
			
			
			+ "</ul>"
			+ "<b>MigrateOutObjDTO</b> is in the format of:"
			+ "<br/>{"
			+ "<br/>&nbsp &nbsp &nbsp &nbsp \"id\": 10045,"
			+ "<br/>&nbsp &nbsp &nbsp &nbsp \"groupInd\": false,"
			+ "<br/>\"},\""
			+ "<br/><br/><b>groupInd</b> is only used for object type  'Code Sets', 'Taxonomies', and 'Hierarchies'. If it is true, "
			+ "the object is a group type of that object."
			+ "<br/>")
	@RequestMapping(value = "/api/migrateOut", method = RequestMethod.POST, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiImplicitParams({
	    // The spec file's query name is specFileType, while the Java parameter is specFileName.
	    // Clients must send specFileType.
	    @ApiImplicitParam(name = "zipFileName", value = "Zip file name", required = true, dataType = "string", paramType = "query"),
	    @ApiImplicitParam(name = "specFileType", value = "Migration Specification File Name", required = false, dataType = "string", paramType = "query")
	})
	public ResponseEntity<WrapperDTO<Long>> migrateOut(			
			@RequestParam(value = "zipFileName", required = true) String zipFileName,
			@RequestParam(value = "specFileType", required = false) String specFileName,
			@ApiParam(name="body",value="Migration object map in the format of HashMap&lt;String, List&lt;MigrateOutObjDTO&gt;&gt;.") @RequestBody HashMap<String, List<MigrateOutObjDTO>> migrateObjMap
			) throws Exception {
		WrapperDTO<Long> wrapper = new WrapperDTO<Long>();

		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId= restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		
  	    // The Long from migrateOut goes into the wrapper unchanged, so a null result gives null
  	    // data with status 200.
  	    Long obj = systemUtil.migrateOut(migrateObjMap, zipFileName, specFileName, bs);
		wrapper.setData(obj);
		
		return new ResponseEntity<WrapperDTO<Long>>(wrapper, HttpStatus.OK);
	}
	
	// Lists the zip files available for migrate-in, for the current session. The name returned
	// here is the zipFileName later sent to getMigrateInObjectMap and migrateIn.
	@ApiOperation(value = "Get migrate in zip files", notes = "Get migrate in zip files.")
	@RequestMapping(value = "/api/migrateInZipFiles", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	public ResponseEntity<WrapperDTO<List<String>>> getMigrationInZipFileList() throws Exception {

	    WrapperDTO<List<String>> wrapper = new WrapperDTO<List<String>>();

		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId= restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		
  	    List<String> objList = systemUtil.getMigrationInZipFileList(bs);
		wrapper.setData(objList);
		
		return new ResponseEntity<WrapperDTO<List<String>>>(wrapper, HttpStatus.OK);
	}
	
	// Lists the migration specification files available for migrate-in, as plain names from
	// SystemUtil.
	@ApiOperation(value = "Get migrate in MSFs", notes = "Get migrate in specification files.")
	@RequestMapping(value = "/api/migrateInMsfFiles", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	public ResponseEntity<WrapperDTO<List<String>>> getMigrationInMsfFileList() throws Exception {

	    WrapperDTO<List<String>> wrapper = new WrapperDTO<List<String>>();
	    

		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId= restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		
  	    List<String> objList = systemUtil.getMigrationInMsfFileList(bs);
		wrapper.setData(objList);
		
		return new ResponseEntity<WrapperDTO<List<String>>>(wrapper, HttpStatus.OK);
	}
	
	// Reads the objects contained in a migrate-in zip. The spec file is sent here as mfsFileName,
	// but migrateIn expects it as specFileType. The same file name must therefore be passed under
	// different query names to the two endpoints.
	@ApiOperation(value = "Get migrate in objects", notes = "Get migrate in objects from zip file.")
	@RequestMapping(value = "/api/migrateInObjs", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiImplicitParams({
	    @ApiImplicitParam(name = "zipFileName", value = "Zip file name", required = true, dataType = "String", paramType = "query"),
	    @ApiImplicitParam(name = "mfsFileName", value = "Migration Specification File Name", required = false, dataType = "String", paramType = "query"),
	})
	public ResponseEntity<WrapperDTO<LinkedHashMap<String, List<MigrateInLabelDTO>>>> getMigrateInObjectMap(
			@RequestParam(value = "zipFileName", required = true) String zipFileName,
			@RequestParam(value = "mfsFileName", required = false) String mfsFileName
			) throws Exception {

	    WrapperDTO<LinkedHashMap<String, List<MigrateInLabelDTO>>> wrapper = new WrapperDTO<LinkedHashMap<String, List<MigrateInLabelDTO>>>();
	    

		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId= restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

  	    LinkedHashMap<String, List<MigrateInLabelDTO>> obj = systemUtil.getMigrateInObjectMap(zipFileName, mfsFileName, bs);
		wrapper.setData(obj);
		
		return new ResponseEntity<WrapperDTO<LinkedHashMap<String, List<MigrateInLabelDTO>>>>(wrapper, HttpStatus.OK);
	}

	// Starts a migrate-in job from a zip and a spec file, and both query parameters are required
	// here. specFileType binds to specFileName. The body map, the two names and the session are
	// handed to SystemUtil.migrateIn, whose Long result is returned as data.
	@ApiOperation(value = "Migrate in", notes = "Create a Migrate in job.  The job ID will be returnd.  If migrationObjMap is empty, nothing will be returned."
			+ "<br/><br/>Call <b>get /api/migrateInObjs</b> to get hash map of objects that's valiable.  Pass in the objects that's "
			+ "need to be migrated in with includeFlag = 1."
			+ "<br/>Pass in the same <b>zipFileName</b> and <b>specFileType</b> to this call and to <b>get /api/migrateInObjs</b>."
			+ "<br/><br/>The body contains a HashMap of the objects to be migrated in. "
			+ "The key is object type.  Valid object types are: "
			+ "<ul>"
			+ "<li><b>Users</b></li>"
			+ "<li><b>Groups</b></li>"
			+ "<li><b>Data Source</b></li>"
			+ "<li><b>Sequences</b></li>"
			+ "<li><b>Profiles</b></li>"
			+ "<li><b>Association Groups</b></li>"
			+ "<li><b>Code Sets</b></li>"
			+ "<li><b>Taxonomies</b></li>"
			+ "<li><b>Hierarchies</b></li>"
			+ "<li><b>Transmission Options</b></li>"
			+ "<li><b>Attribute Security Filters</b></li>"
			+ "<li><b>Record Security Filters</b></li>"
			+ "<li><b>File Definitions</b></li>"
			+ "<li><b>Repositories</b></li>"
			+ "<li><b>Repository Folders</b></li>"
			+ "<li><b>Export Templates</b></li>"
			+ "<li><b>Export Template Folders</b></li>"
			+ "<li><b>Style Maps</b></li>"
			+ "<li><b>Style Map Folders</b></li>"
			+ "<li><b>Home Configs</b></li>"
			+ "<li><b>Import Templates</b></li>"
			
			+ "</ul>"
			+ "<b>MigrateInObjDTO</b> is in the format of:"
			+ "<br/>{"
			+ "<br/>&nbsp &nbsp &nbsp &nbsp \"id\": 10045,"
			+ "<br/>&nbsp &nbsp &nbsp &nbsp \"groupInd\": false,"
			+ "<br/>&nbsp &nbsp &nbsp &nbsp \"includeFlag\": 1,"
			+ "<br/>&nbsp &nbsp &nbsp &nbsp \"conflictResFlag\": null"
			+ "<br/>}"
			+ "<br/><br/><b>groupInd</b> - only used for object type  'Code Sets', 'Taxonomies', and 'Hierarchies'. If it is true, "
			+ "the object is a group type of that object."
			+ "<br/><b>includeFlag</b> - Need to be set to 1 for that object to be migrated in."
			+ "<br/><b>conflictResFlag</b> - If it is set to 1, the current object will be overwritten by the migrated in object. "
			)
	@RequestMapping(value = "/api/migrateIn", method = RequestMethod.POST, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiImplicitParams({
	    @ApiImplicitParam(name = "zipFileName", value = "Zip file name", required = true, dataType = "string", paramType = "query"),
	    @ApiImplicitParam(name = "specFileType", value = "Migration Specification File Name", required = true, dataType = "string", paramType = "query")
	})
	public ResponseEntity<WrapperDTO<Long>> migrateIn(			
			@RequestParam(value = "zipFileName", required = true) String zipFileName,
			@RequestParam(value = "specFileType", required = true) String specFileName,
			@ApiParam(name="body",value="Migration object map in the format of HashMap&lt;String, List&lt;MigrateInObjDTO&gt;&gt;") @RequestBody HashMap<String, List<MigrateInObjDTO>> migrateObjMap
			
			) throws Exception {
		WrapperDTO<Long> wrapper = new WrapperDTO<Long>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId= restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		
  	    Long obj = systemUtil.migrateIn(migrateObjMap, zipFileName, specFileName, bs);
		wrapper.setData(obj);
		
		return new ResponseEntity<WrapperDTO<Long>>(wrapper, HttpStatus.OK);
	}

	
	 // Returns the EPX tasks from the static SystemUtil.getEpxTaskList, which receives no session.
	 // Because the ResponseEntity is raw, the WrapperDTO is what gets sent as the body, even
	 // though the signature names the bare map type.
	 @ApiOperation(value = "Get epx workflow list", notes = "Get epx workflow list")
	 @RequestMapping(value = "/api/epxTasks", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
	 @ResponseStatus(HttpStatus.OK)
	 public ResponseEntity<OrderedHashMap<String, EPXTaskDTO>> getEpxWorkflowList( ) throws Exception {
		 WrapperDTO<OrderedHashMap<String, EPXTaskDTO>> wrapper = new WrapperDTO<OrderedHashMap<String, EPXTaskDTO>>();
		 try{
			 logger.log(Level.FINE, "Enter " + " Get EPX workflow list: ");
			 long start = System.currentTimeMillis();
			 
			 Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			 String sessionId= restUtil.getSessionId(auth);
			 Bsession bs = restUtil.validateSession(sessionId, null);
			
			 OrderedHashMap<String, EPXTaskDTO> rtnObj = SystemUtil.getEpxTaskList();
			 wrapper.setData(rtnObj);
		 }
		 catch(Exception e) {
			 restUtil.getLogger().severe(e.getMessage());
			 throw e;
		 }
		 
		 return new ResponseEntity(wrapper, HttpStatus.OK);
	 }

	 // Passes the session first and the path taskId second to createWorkItem, and returns the
	 // resulting string inside a WrapperDTO. As in getEpxWorkflowList, the raw ResponseEntity
	 // carries the wrapper, not a bare String. Failures are logged at SEVERE and rethrown.
	 @ApiOperation(value = "Start epx system workflow", notes = "Start epx system workflow that was configured in the shared config property file")
	 @RequestMapping(value = "/api/epxTasks/{taskId}/start", method = RequestMethod.POST, produces = { MediaType.APPLICATION_JSON_VALUE })
	 @ResponseStatus(HttpStatus.OK)
	 @ApiImplicitParams({
		    @ApiImplicitParam(name = "taskId", value = "User ID of the user to impersonate to.", required = true, dataType = "String", paramType = "path")	
	 })
	 public ResponseEntity<String> startEpxTask(@PathVariable String taskId
	 ) throws Exception {
		 WrapperDTO<String> wrapper = new WrapperDTO<String>();
		 try{
			 logger.log(Level.FINE, "Enter " + " Get EPX workflow list: ");
			 long start = System.currentTimeMillis();
			 
			 Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			 String sessionId= restUtil.getSessionId(auth);
			 Bsession bs = restUtil.validateSession(sessionId, null);

			 String rtnObj = systemUtil.createWorkItem(bs, taskId);
			 wrapper.setData(rtnObj);
		 }
		 catch(Exception e) {
			 restUtil.getLogger().severe(e.getMessage());
			 throw e;
		 }
		 
		 return new ResponseEntity(wrapper, HttpStatus.OK);
	 }
		
	// Takes the report parameters from a JSON body, which is why this read is a POST. It returns a
	// map from each name to rows of string cells, built by SystemUtil for the session.
	@ApiOperation(value = "Get report data for repository status", notes = "Retrieve data for a report on Home page.</p>"
            + "Repot types are: <b>ValidationLevelStatus</b>, <b>ErrorStatus</b>, <b>NoStatus </b> <br>")
	@RequestMapping(value = "/api/system/report/repoStatus", method = RequestMethod.POST, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	public ResponseEntity<WrapperDTO<OrderedHashMap<String, ArrayList<ArrayList<String>>>>> getReportForRepositoryStatus(
			@ApiParam(name="body",value="Report parameter") @RequestBody ReportRepoStatusParamDTO paramDTO
			) throws Exception {
		
		WrapperDTO<OrderedHashMap<String, ArrayList<ArrayList<String>>>> wrapper = new WrapperDTO<OrderedHashMap<String, ArrayList<ArrayList<String>>>>();
		
		logger.log(Level.FINE, "Enter : " );
		long start = System.currentTimeMillis();

		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId= restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		
		// String concatenation runs before the logger checks the level, so
		// bs.getBuser().getUserId() is evaluated on every request, even when FINE is disabled. The
		// same holds for the matching lines in the other report and list handlers.
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId());
		
		OrderedHashMap<String, ArrayList<ArrayList<String>>> obj = systemUtil.getReportForRepositoryStatus(paramDTO, bs);
		wrapper.setData(obj);
		
  	    logger.log(Level.FINE, "Exit, elapsed time: " + (System.currentTimeMillis() - start));
		
		return new ResponseEntity<WrapperDTO<OrderedHashMap<String, ArrayList<ArrayList<String>>>>>(wrapper, HttpStatus.OK);
	}

	// Returns the linked-content report as rows of string cells, built from the body parameters
	// and the session.
	@ApiOperation(value = "Get report data for repository linked content", notes = "Retrieve data for a report on Home page.")
	@RequestMapping(value = "/api/system/report/linkedContent", method = RequestMethod.POST, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	public ResponseEntity<WrapperDTO<ArrayList<ArrayList<String>>>> getReportForLinkedContent(
			@ApiParam(name="body",value="Report parameter") @RequestBody ReportLinkedContentParamDTO paramDTO
			) throws Exception {
		
		WrapperDTO<ArrayList<ArrayList<String>>> wrapper = new WrapperDTO<ArrayList<ArrayList<String>>>();
		
		logger.log(Level.FINE, "Enter : " );
		long start = System.currentTimeMillis();

		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId= restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId());
		
		ArrayList<ArrayList<String>> objList = systemUtil.getReportForLinkedContent(paramDTO, bs);
		wrapper.setData(objList);
		
  	    logger.log(Level.FINE, "Exit, elapsed time: " + (System.currentTimeMillis() - start));
		
		return new ResponseEntity<WrapperDTO<ArrayList<ArrayList<String>>>>(wrapper, HttpStatus.OK);
	}
	
	// Returns the attribute-filter report. The raw SimpleListDTO from SystemUtil is placed in the
	// wrapper without an element type check.
	@ApiOperation(value = "Get report data for repository attribute filter", notes = "Retrieve data for a report on Home page.")
	@RequestMapping(value = "/api/system/report/attrFilter", method = RequestMethod.POST, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	public ResponseEntity<WrapperDTO<SimpleListDTO<String>>> getReports(
			@ApiParam(name="body",value="Report parameter") @RequestBody ReportAttrFilterParamDTO paramDTO
			) throws Exception {
		
		WrapperDTO<SimpleListDTO<String>> wrapper = new WrapperDTO<SimpleListDTO<String>>();
		
		logger.log(Level.FINE, "Enter : " );
		long start = System.currentTimeMillis();

		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId= restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId());
		
		SimpleListDTO objList = systemUtil.getReportForAttrFilter(paramDTO, bs);
		wrapper.setData(objList);
		
  	    logger.log(Level.FINE, "Exit, elapsed time: " + (System.currentTimeMillis() - start));
		
		return new ResponseEntity<WrapperDTO<SimpleListDTO<String>>>(wrapper, HttpStatus.OK);
	}
	
	
	
	
	// Returns one page of shared configuration entries, optionally filtered by a key pattern. page
	// and pageSize default to 0 when absent, which the check below turns into the real defaults.
	// The raw WrapperDTO carries a single PagedArrayListDTO, although the declared type names a
	// list.
	@ApiOperation(value = "Get list of shared configurations "
            + "<div style=\"visibility: hidden; height: 0px; width: 0px;\">Services Ready</div>", notes = "Retrieve a paged list of shared configurations.  The name parameter is optional: "
    		+ "<ul><li>if not supplied all shared configurations that the caller has permission to view are returned.</li><li>if supplied then shared configurations 'propertyKey' are matched with the name(with wildcards), and then matched data is returned</li></ul><p/>"
    		)
	@RequestMapping(value = "/api/sharedConfigurations", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ApiImplicitParams({
	    @ApiImplicitParam(name = "configName", value = "Shared Configuration Key. Use '%' or '*' at the end to search for more", required = false, dataType = "string", paramType = "query", defaultValue = "Acme"),
	    @ApiImplicitParam(name = "page", value = "Page number. Default is 1", required = false, dataType = "string", paramType = "query", defaultValue = "1"),
	    @ApiImplicitParam(name = "pageSize", value = "Rows per page.  Default is 10", required = false, dataType = "string", paramType = "query", defaultValue = "10")
	    
	})
	public ResponseEntity<WrapperDTO<List<PagedArrayListDTO<ServerPropertyDTO>>>> getPagedSharedConfigList(	
			@RequestParam(value = "configName", required = false) String configName,
			@RequestParam(value = "page", required = false, defaultValue = "0") long page,
			@RequestParam(value = "pageSize", required = false, defaultValue = "0") long pageSize) throws Exception {	
		long start = System.currentTimeMillis();
		WrapperDTO wrapper = new WrapperDTO<>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId= restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId());
		
		// A zero in either value resets both. For example, page=3 with pageSize omitted becomes
		// page 1, size 10, and the requested page 3 is discarded. A page=2 with pageSize=25 passes
		// through unchanged.
		if(page == 0 || pageSize == 0 ) {
			page = 1;
			pageSize = 10;
		}
		if(configName != null) {
			// Converts the key to a SQL-style LIKE pattern. "mail*" becomes "mail%", and "a*b*"
			// becomes "a%b%". A value without * gets a trailing %, so "mail" matches as a prefix,
			// and "ab%" becomes "ab%%". A null name stays null, and no filter is applied.
			configName = configName.contains("*") ? configName.replace("*", "%") : configName+"%";
		} 				
		// Arguments are in the order page, pageSize, name pattern, session.
		PagedArrayListDTO<ServerPropertyDTO> objList = systemUtil.getPagedSharedConfigList(page, pageSize, configName, bs);
		
		wrapper.setData(objList);
		logger.log(Level.FINE, "Exit method getPagedSharedConfigList, elapsed time: " + (System.currentTimeMillis() - start));
		
		return new ResponseEntity<WrapperDTO<List<PagedArrayListDTO<ServerPropertyDTO>>>>(wrapper, HttpStatus.OK);
	}
	
	// Fetches, through af_, the Bsession records that the notes describe as the past day's logins,
	// and converts each one into a UserDTO. Any filtering by time or permission is left to the
	// facade.
	@ApiOperation(value = "Get list of logged in users in last 24 hours", notes = "Retrieves list of logged in users in past 24 hours based on user permissions")
	@RequestMapping(value = "/api/loggedInUsers", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	
	public ResponseEntity<WrapperDTO<List<UserDTO>>> getLoggedInUsersList() throws Exception {	
		long start = System.currentTimeMillis();
		WrapperDTO<List<UserDTO>> wrapper = new WrapperDTO<List<UserDTO>>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId= restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(Level.FINE, "bsession userId: " + bs.getBuser().getUserId());
				
		List<Bsession> loggedInUserList = af_.getLoggedInUserList(bs);
		List<UserDTO> userList = new ArrayList<UserDTO>();
		// The enhanced for loop needs a non-null list from the facade. Each session is copied in
		// order, so the response keeps the facade's ordering.
		for (Bsession sessionObj : loggedInUserList) {
			UserDTO userDto = ObjCopyUtil.copyObj(sessionObj);
			userList.add(userDto);
		}
		
		wrapper.setData(userList);
		logger.log(Level.FINE, "Exit method getLoggedInUsersList, elapsed time: " + (System.currentTimeMillis() - start));
		
		return new ResponseEntity<WrapperDTO<List<UserDTO>>>(wrapper, HttpStatus.OK);
	}
	
	// Returns message labels as a key/value map. languageId is optional, and a null is forwarded
	// unchanged to getLanguagesMessages, which picks the language.
	@ApiOperation(value = "Get messages property list", notes = "Retrieve a list of labels and properties from the emessages based off language."
			+ " Default behavior is to return default language propertiesis to return default language properties")
	@RequestMapping(value = "/api/messages", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	
	@ApiImplicitParams({
	    @ApiImplicitParam(name = "languageId", value = "Language Id", required = false, dataType = "Long", paramType = "query")	
	})
	public ResponseEntity<WrapperDTO<HashMap<String, String>>> getLanguageMessages(
			@RequestParam(value = "languageId", required = false) Long languageId
			) throws Exception {

	    WrapperDTO<HashMap<String, String>> wrapper = new WrapperDTO<HashMap<String, String>>();
	    logger.log(Level.FINE, "Enter " + " ");
		long start = System.currentTimeMillis();


	    
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId= restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		
		HashMap<String, String> objList = new HashMap<String, String>();
		objList = systemUtil.getLanguagesMessages(languageId, bs);
		
		wrapper.setData(objList);
		logger.log(Level.FINE, "Exit " + " elapsed time: " + (System.currentTimeMillis() - start));
		
		return new ResponseEntity<WrapperDTO<HashMap<String, String>>>(wrapper, HttpStatus.OK);
	}
}
