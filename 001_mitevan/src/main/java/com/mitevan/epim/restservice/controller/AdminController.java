/*
 * Exposes REST endpoints under /api for reading and changing groups, users, capabilities, home
 * configs, language lists, impersonation and session settings. Every handler follows the same
 * order: read the Spring Security Authentication from the current thread, turn it into a session
 * ID with RestServiceUtil, validate it into a Bsession, then pass that session to AdminFacade or
 * AdminUtil along with the request data. Facade results are shared model objects such as Buser,
 * Bgroup and BhomeConfig, which ObjCopyUtil turns into DTOs, while incoming DTOs go the other way
 * through DtoCopyUtil before being stored. Each response is a WrapperDTO whose data stays unset
 * when nothing is found. Create handlers add a HATEOAS self link and a Location header, both built
 * from the matching GET handler.
 */
package com.mitevan.epim.restservice.controller;

import com.mitevan.epim.restservice.RestServiceUtil;
import com.mitevan.epim.restservice.controller.util.AdminUtil;
import com.mitevan.epim.restservice.controller.util.DtoCopyUtil;
import com.mitevan.epim.restservice.controller.util.ObjCopyUtil;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.CapabilityDTO;
import com.mitevan.epim.restservice.model.GroupDTO;
import com.mitevan.epim.restservice.model.GroupExtDTO;
import com.mitevan.epim.restservice.model.HomeConfigDTO;
import com.mitevan.epim.restservice.model.SessionSettingDTO;
import com.mitevan.epim.restservice.model.UserDTO;
import com.mitevan.epim.restservice.model.UserLangDTO;
import com.mitevan.epim.restservice.model.UserNameDTO;
import com.mitevan.epim.restservice.model.WrapperDTO;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bcapability;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BgroupUser;
import com.mitevan.epim.shared.model.BhomeConfig;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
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

/*
* Group and user APIs. The AdminController class is responsible to manage the 
* group, user, capability and home config APIs and routing the call to the right call.
* Each of the api implement the @RequestMapping.
* RequestMapping describes the following:  value (url pattern), Method (GET,POST, ...), Produces (JSON/XML).
* @ApiOperation: SwaggerBuilder. 
* @throws - Exception  
*/

@Api(tags = "Group and user API")
@ApiModel(value="GroupModel", description = "Sample model for the documentation")
@RestController
public class AdminController {

	/**
	 * Spring creates a single controller bean by default, so these instance fields are shared by
	 * every request the controller serves. They hold no per-request data; the session and results
	 * live in local variables of each handler.
	 */
	private RestServiceUtil restUtil = new RestServiceUtil();
	/**
	 * Static, so one log manager and one logger serve all instances. Both are set once in the
	 * static initializer below, before any handler can run.
	 */
	protected static EPIMLogManager logManager;
	protected static EPIMLogger logger;
	private AdminUtil adminUtil = new AdminUtil();
	/**
	 * The facade is obtained once per controller and reused for every facade call below, always
	 * with the caller's session as the last argument.
	 */
	private AdminFacade adminFacade = AdminFacade.getNewInstance();

	static {
        // Runs once when the class is loaded, so the logger is ready for the FINE enter and exit
        // messages in the handlers; failures are instead logged at SEVERE through
        // restUtil.getLogger().
        logManager = EPIMLogManager.getInstance();
        logger  = logManager.getLogger("com.mitevan.epim.io"); 

	}

	/*
	 * A paged list of groups that the logged-in user has access to view.
	 * The page and pageSize request params select which set of groups is returned.
	 */
	@RequestMapping(value = "/api/groups", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get list of groups <div style=\"visibility: hidden; height: 0px; width: 0px;\">Services Ready</div>", notes = "Retrieve a paged list of groups.  The name parameter is optional: <ul><li>if not supplied all groups the caller has permission to view are returned.</li><li>if supplied then specified group is returned if exists and caller has permission to view.</li></ul><p/>")
	@ApiImplicitParams(value={
			@ApiImplicitParam(name="name",value="Group name. Use '%' or '*' at the end to search for more",required=false,dataType="string",paramType="query", defaultValue = "Acme"),
			@ApiImplicitParam(name="page",value="Page number. Default is 1",required=false, dataType="string",paramType="query",
				defaultValue = "1"),
			@ApiImplicitParam(name="pageSize",value="Rows per page.  Default is 10",required=false,dataType="string",paramType="query",
				defaultValue = "10"),
			@ApiImplicitParam(name="sort",value="Field to sort",required=false,dataType="string",paramType="query",
				defaultValue = "name")
		}
	)
	public ResponseEntity<WrapperDTO<List<GroupExtDTO>>> getGroupList(
		@RequestParam(value = "name", required = false) String name,
		@RequestParam(value = "page", required = false) Long page,
		@RequestParam(value = "pageSize", required = false) Long pageSize,
		@RequestParam(value = "sort", required = false) String sort 
	) throws Exception {

		// page, pageSize, name and sort are all optional and may arrive as null, so any defaults,
		// such as page 1 and 10 rows, must be applied inside AdminUtil.
		WrapperDTO<List<GroupExtDTO>> wrapper = new WrapperDTO<List<GroupExtDTO>>();

		// get the session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		// The same three steps open every handler. The Authentication comes from the thread-bound
		// security context, the session ID is derived from it, and validateSession yields the
		// Bsession that every later facade or util call receives.
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		List<GroupExtDTO> objList = null;	
		// Paging, name filtering and sorting are all delegated to AdminUtil with the session, so
		// this handler does no filtering of its own.
		objList = adminUtil.getPagedGroupList(page, pageSize, name, sort, bs);
		wrapper.setData(objList);

		return new ResponseEntity<WrapperDTO<List<GroupExtDTO>>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/groups/count", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get user group count", notes = "Get user group count")
	@ApiImplicitParams(value={
			@ApiImplicitParam(name="name",value="Group name. Use '%' or '*' at the end to search for more",required=false,dataType="string",paramType="query", defaultValue = "Acme")
		}
	)
	public ResponseEntity<WrapperDTO<Long>> getGroupListCount(
		@RequestParam(value = "name", required = false) String name
	) throws Exception {

		// The count is wrapped as a single Long in the wrapper's data field.
		WrapperDTO<Long> wrapper = new WrapperDTO<Long>();

		// get the session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// The count takes the same optional name filter as the paged list but no paging or sort,
		// so a client can pair the two calls to find the page count. For example, a count of 25
		// with pageSize 10 gives 3 pages.
		Long obj = adminUtil.getGroupListCount(name, bs);
		wrapper.setData(obj);

		return new ResponseEntity<WrapperDTO<Long>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/groups/{groupId}", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get user group by ID", notes = "Get user group by ID")
	@ApiImplicitParams(value={@ApiImplicitParam(name="groupId",value="Group ID",required=true,dataType="long",paramType="path")})
	public ResponseEntity<WrapperDTO<GroupExtDTO>> getGroupById(
		@PathVariable Long groupId
	) throws Exception {
		
		WrapperDTO<GroupExtDTO> wrapper = new WrapperDTO<GroupExtDTO>();
		try {
			// Entry and exit are logged at FINE, with the elapsed milliseconds measured from
			// start. A null groupId is printed as NA.
			logger.log(Level.FINE, "Enter  groupId: "+ (groupId==null?"NA":groupId));
			long start = System.currentTimeMillis();

			// get the session
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			String sessionId = restUtil.getSessionId(auth);
			Bsession bs = restUtil.validateSession(sessionId, null);

			// fetch the object from the database
			Bgroup bObj = adminFacade.getGroup(groupId, false, bs);

			// When the facade finds no group, the wrapper keeps no data and the response is still
			// 200 OK rather than a not-found status.
			if (bObj != null) {
				// copyExtObj produces the extended GroupExtDTO, the same type returned by the
				// paged group list.
				GroupExtDTO obj = ObjCopyUtil.copyExtObj(bObj);
				wrapper.setData(obj);
			}
			
			logger.log(Level.FINE, "Exit groupId: "+ (groupId==null?"NA":groupId)+", elapsed time: "+(System.currentTimeMillis()-start));
		} catch (Exception e) {
			// Any failure is logged at SEVERE with only its message, then rethrown unchanged, so
			// Spring's exception handling decides the HTTP response. The exit log line is skipped
			// in that case.
			restUtil.getLogger().severe(e.getMessage());
			throw e;
		}
		
		return new ResponseEntity<WrapperDTO<GroupExtDTO>>(wrapper, HttpStatus.OK);
	}

	/*
	 * Retrieve users for the given group id.  Data I/O is in JSON format.
	 */
	@RequestMapping(value = "/api/groups/{groupId}/users", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get users by group ID", notes = "Get users by group ID")
	@ApiImplicitParams(value={@ApiImplicitParam(name="groupId",value="Group ID",required=true,dataType="integer",paramType="path")})
	public ResponseEntity<WrapperDTO<UserDTO>> getUsersByGroupId(
		@PathVariable Long groupId
	) throws Exception {
		
		// raw type: the data set is a list of users
		WrapperDTO wrapper = new WrapperDTO();
	
		try {
			// get the session
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			String sessionId = restUtil.getSessionId(auth);
			Bsession bs = restUtil.validateSession(sessionId, null);

			// fetch the object from the database
			Long id = groupId.longValue();
			// The facade returns the group's members as Buser entities. Each is converted with
			// copyObj(bObj, false), the same non-detailed form the user list endpoint uses.
			List<Buser> bObjList = adminFacade.getGroupUserList(id, bs);

			// A null or empty member list leaves the wrapper's data unset rather than setting an
			// empty list.
			if (bObjList != null && bObjList.size() != 0) {
				List<UserDTO> objList = new ArrayList<UserDTO>();	
				
				for (Buser bObj : bObjList) {
					UserDTO obj = ObjCopyUtil.copyObj(bObj, false);
					objList.add(obj);
				}
				wrapper.setData(objList);
			}
		} catch (Exception e) {
			// Same log-and-rethrow pattern as getGroupById, so no partial wrapper is returned on
			// failure.
			restUtil.getLogger().severe(e.getMessage());
			throw e;
		}
	
		return new ResponseEntity<WrapperDTO<UserDTO>>(wrapper, HttpStatus.OK);
	}

	/*
	 * Find single user by ID.
	 * Request parameter:
	 *         userId: 100
	 */
	@RequestMapping(value = "/api/users/{userId}", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get user by ID <div style=\"visibility: hidden; height: 0px; width: 0px;\">Services Ready</div>", notes = "Retrieve the user with specified ID.")
	@ApiImplicitParams(value={
			@ApiImplicitParam(name="userId",value="User ID",required=true,dataType="long",paramType="path"),
			@ApiImplicitParam(name="detail",value="Include datails",required=false,dataType="boolean",paramType="query",defaultValue = "false")
		}
	)
	public ResponseEntity<WrapperDTO<UserDTO>> getUserById(
		@PathVariable Long userId,
		@RequestParam(value = "detail", required = false) boolean detail		
	) throws Exception {
			
		WrapperDTO<UserDTO> wrapper = new WrapperDTO<UserDTO>();
		try {

			// The detail flag is used twice: once to ask the facade for the detailed user, and
			// again so copyObj copies the same level of detail into the DTO. When detail is
			// missing from the query, Spring binds the primitive boolean as false.
			logger.log(Level.FINE, "Enter  userId: "+ (userId==null?"NA":userId));
			long start = System.currentTimeMillis();

			// get the session
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			String sessionId = restUtil.getSessionId(auth);
			Bsession bs = restUtil.validateSession(sessionId, null);

			// fetch the object from the database
			Buser bObj = adminFacade.getUser(userId, detail, bs);

			// copy field values
			UserDTO obj = ObjCopyUtil.copyObj(bObj, detail);

			// The converted DTO is set as data on every successful call, with no null check like
			// the one in getGroupById.
			wrapper.setData(obj);
			
			logger.log(Level.FINE, "Exit userId: "+ (userId==null?"NA":userId)+", elapsed time: "+(System.currentTimeMillis()-start));
		} catch (Exception e) {
			restUtil.getLogger().severe(e.getMessage());
			throw e;
		}
		
		return new ResponseEntity<WrapperDTO<UserDTO>>(wrapper, HttpStatus.OK);
	}

	/*
	 * To create a user send a POST request with one parameter:  'user' body
	 */
	@RequestMapping(value = "/api/users", method = RequestMethod.POST, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Create a user", notes = "Create a new user.")
	public ResponseEntity<WrapperDTO<UserDTO>> createUser(
			@ApiParam(name = "user", value="New user value.")@RequestBody UserDTO user) throws Exception {

		// The session is validated before the body is used. The incoming DTO itself is passed to
		// AdminUtil.createUser and is echoed back in the response.
		WrapperDTO<UserDTO> wrapper = new WrapperDTO<UserDTO>();
		
		// get the session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		
			// The link is built after createUser and reads user.getUserId() from the DTO at that
			// point. The link and the Location header therefore carry whatever ID the DTO holds
			// once creation returns.
			adminUtil.createUser(user, bs);

			// build link and add to the object
			ControllerLinkBuilder controllerLinkBuilder = ControllerLinkBuilder.linkTo(
				ControllerLinkBuilder.methodOn(AdminController.class).getUserById(user.getUserId(), false)
			);
			// methodOn records the getUserById call on a proxy instead of running it, and linkTo
			// turns that into the URL /api/users/{userId}; withSelfRel labels it as the self link.
			Link link = controllerLinkBuilder.withSelfRel();
			// Links already on the incoming DTO are dropped first, so the response carries exactly
			// one self link.
			user.removeLinks();
			user.add(link);

			// build the location header for the response
			HttpHeaders headers = new HttpHeaders();
			// The same builder supplies the URI for the Location header, so the header and the
			// self link name the same resource.
			headers.setLocation(controllerLinkBuilder.toUri());

			wrapper.setData(user);
			// The ResponseEntity carries status CREATED and the Location header, with the DTO
			// wrapped as data.
			return new ResponseEntity<WrapperDTO<UserDTO>>(wrapper, headers, HttpStatus.CREATED);
	}
	
	@RequestMapping(value = "/api/users/{userId}", method = RequestMethod.PUT, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update user by ID <div style=\"visibility: hidden; height: 0px; width: 0px;\">Services Ready</div>", notes = "Update a user with specified ID.")
	public ResponseEntity<WrapperDTO<Void>> updateUser_put(
			@PathVariable Long userId,
			@ApiParam(name = "user", value="New user object")@RequestBody UserDTO user) throws Exception {
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();

		// get the session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// The body is checked only after session validation. A null body makes the handler return
		// null instead of a ResponseEntity, and AdminUtil is not called.
		if (user == null)
			return null;

		// PUT passes true as the third argument to updateUser, while PATCH passes false. This flag
		// is the only difference between the two handlers; how it treats fields missing from the
		// DTO is decided inside AdminUtil.
		adminUtil.updateUser(userId, user, true, bs);
		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/users/{userId}", method = RequestMethod.PATCH, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update user by ID <div style=\"visibility: hidden; height: 0px; width: 0px;\">Services Ready</div>", notes = "Update a user with specified ID.")
	public ResponseEntity<WrapperDTO<Void>> updateUser_patch(
			@PathVariable Long userId,
			@ApiParam(name = "user", value="New user object")@RequestBody UserDTO user) throws Exception {
		
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();

		// get the session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		if (user == null)
			return null;

		// Same flow as the PUT handler but with false as the third argument, so both verbs share
		// one AdminUtil method.
		adminUtil.updateUser(userId, user, false, bs);
		
		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/users/{userId}", method = RequestMethod.DELETE, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update user by ID", notes = "Update a user with specified ID.")
	public ResponseEntity<WrapperDTO<Void>> deleteUser(
			@PathVariable Long userId) throws Exception {
		
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();

		// get the session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// Deletion is delegated to the facade with only the path ID and the session. Nothing is
		// read first, so reporting a missing user is left to the facade; on success the wrapper is
		// returned empty.
		adminFacade.deleteUser(userId, bs);
		
		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/users/{userId}/groups", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get groups by user ID", notes = "Retrieve group list with specified user ID.")
	@ApiImplicitParams(value={@ApiImplicitParam(name="userId",value="User ID",required=true,dataType="long",paramType="path")})
	public ResponseEntity<WrapperDTO<GroupDTO>> getUserGroupsByUserId(
		@PathVariable Long userId
	) throws Exception {
		
		// objList starts as null and is replaced only for a non-empty result, so data is
		// explicitly set to null for a user with no groups.
		List<GroupDTO> objList = null;
		// raw type: the data set is a list of groups
		WrapperDTO wrapper = new WrapperDTO();

		try {
			// get the session
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			String sessionId = restUtil.getSessionId(auth);
			Bsession bs = restUtil.validateSession(sessionId, null);

			// fetch the object from the database
			List<Bgroup> bObjList = adminFacade.getUserGroupList(userId, bs);

			if (bObjList != null && bObjList.size() != 0) {
				objList = new ArrayList<GroupDTO>();	
				
				for (Bgroup bObj : bObjList) {
					// Each Bgroup becomes a plain GroupDTO through copyObj, not the extended
					// GroupExtDTO returned by the group endpoints.
					GroupDTO obj = ObjCopyUtil.copyObj(bObj);
					objList.add(obj);
				}
			}
			wrapper.setData(objList);
		} catch (Exception e) {
			restUtil.getLogger().severe(e.getMessage());
			throw e;
		}
		
		return new ResponseEntity<WrapperDTO<GroupDTO>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/users/{userId}/homeConfigs/default", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get home config by user ID", notes = "Retrieve home config of the user if it exists. Else return the home config of one of the group this user belongs to.")
	@ApiImplicitParams(value={
			@ApiImplicitParam(name="userId",value="Home config ID",required=true,dataType="long",paramType="path"),
			@ApiImplicitParam(name="uiVersion",value="UI version",required=false,dataType="string",paramType="query",defaultValue = "")
		}
	)
	public ResponseEntity<WrapperDTO<HomeConfigDTO>> getDefaultHomeConfigByUserId(
			@PathVariable Long userId,
			@RequestParam(value = "uiVersion", required = false) String uiVersion
			) throws Exception {
		
		HomeConfigDTO obj = null;
		WrapperDTO<HomeConfigDTO> wrapper = new WrapperDTO<HomeConfigDTO>();

		try {

			logger.log(Level.FINE, "Enter  userId: "+ (userId==null?"NA":userId));
			long start = System.currentTimeMillis();

			// get the session
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			String sessionId = restUtil.getSessionId(auth);
			Bsession bs = restUtil.validateSession(sessionId, null);

			// the user's own home config, else one of its groups'
			Buser user = adminFacade.getUser(userId, false, bs);
			// The user is loaded first because this getHomeConfig overload takes a Buser rather
			// than an ID. The second argument is passed as null, and uiVersion is forwarded as
			// received, possibly null.
			BhomeConfig bObj = adminFacade.getHomeConfig(user, null, bs, uiVersion);
			// copyObj(bObj, true) is the conversion used by every handler here that turns a single
			// BhomeConfig into a DTO itself.
			obj = ObjCopyUtil.copyObj(bObj, true);

			wrapper.setData(obj);
			
			logger.log(Level.FINE, "Exit userId: "+ (userId==null?"NA":userId)+", elapsed time: "+(System.currentTimeMillis()-start));
		} catch (Exception e) {
			restUtil.getLogger().severe(e.getMessage());
			throw e;
		}
		
		return new ResponseEntity<WrapperDTO<HomeConfigDTO>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/users/{userId}/homeConfigs", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get home config by ID", notes = "Retrieve home config by ID.")
	@ApiImplicitParams(value={
			@ApiImplicitParam(name="userId",value="Home config ID",required=true,dataType="long",paramType="path")
		}
	)
	public ResponseEntity<WrapperDTO<List<HomeConfigDTO>>> getHomeConfigListByUserId(
			@PathVariable Long userId) throws Exception {
		
		WrapperDTO<List<HomeConfigDTO>> wrapper = new WrapperDTO<List<HomeConfigDTO>>();

		try {

			logger.log(Level.FINE, "Enter  userId: "+ (userId==null?"NA":userId));
			long start = System.currentTimeMillis();

			// get the session
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			String sessionId = restUtil.getSessionId(auth);
			Bsession bs = restUtil.validateSession(sessionId, null);

			// The user named in the path is loaded first and handed to AdminUtil. The
			// /api/homeConfigs handler below builds the same kind of list for the session's own
			// user instead.
			Buser user = adminFacade.getUser(userId, false, bs);
			List<HomeConfigDTO> objList = adminUtil.getHomeConfigList(user, bs);
			wrapper.setData(objList);
			
			logger.log(Level.FINE, "Exit userId: "+ (userId==null?"NA":userId)+", elapsed time: "+(System.currentTimeMillis()-start));
		} catch (Exception e) {
			restUtil.getLogger().severe(e.getMessage());
			throw e;
		}
		
		return new ResponseEntity<WrapperDTO<List<HomeConfigDTO>>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/users", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get users <div style=\"visibility: hidden; height: 0px; width: 0px;\">Services Ready</div>", notes = "Retrieve list of users.")
	@ApiImplicitParams(value={
			@ApiImplicitParam(name="name",value="User name. Use '%' or '*' at the end to search for more",required=false,dataType="string",paramType="query", defaultValue = "system")
		}
	)
	public ResponseEntity<WrapperDTO<List<UserDTO>>> getUserList(
		@RequestParam(value = "name", required = false) String name
	) throws Exception {
		
		WrapperDTO<List<UserDTO>> wrapper = new WrapperDTO<List<UserDTO>>();

		// get the session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// a single user when a name is given, else all users
		List<Buser> bObjList = null;
		// A non-empty name switches from the full list to a single lookup through getUser(name,
		// bs), and an empty string is treated like no name. An unknown name leaves bObjList null,
		// so data stays unset.
		if (name != null && name.length() != 0) {
			Buser bObj = adminFacade.getUser(name, bs);
			if (bObj != null) {
				bObjList = new ArrayList<Buser>();
				bObjList.add(bObj);
			}
		}
		else
			bObjList = adminFacade.getUserList(bs);

		// Both branches meet here. A list with at least one user is converted with copyObj(bObj,
		// false); otherwise the wrapper holds no data.
		if (bObjList != null && bObjList.size() != 0) {
			List<UserDTO> objList = new ArrayList<UserDTO>();
			
			for (Buser bObj : bObjList) {
				UserDTO obj = ObjCopyUtil.copyObj(bObj, false);
				objList.add(obj);
			}
			wrapper.setData(objList);
		}

		return new ResponseEntity<WrapperDTO<List<UserDTO>>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/userNames", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get users", notes = "Retrieve list of user ID and user names.")
	public ResponseEntity<WrapperDTO<List<UserNameDTO>>> getUserNameList() throws Exception {
		
		WrapperDTO<List<UserNameDTO>> wrapper = new WrapperDTO<List<UserNameDTO>>();

		// get the session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// The ID and name pairs are assembled entirely in AdminUtil; the handler only wraps them.
		List<UserNameDTO> objList = adminUtil.getUserNameList(bs);
		wrapper.setData(objList);

		return new ResponseEntity<WrapperDTO<List<UserNameDTO>>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/groups/{groupId}", method = RequestMethod.PUT, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update user group by ID", notes = "Update a user group with specified ID.")
	public ResponseEntity<WrapperDTO<Void>> updateGroup_put(
			@PathVariable Long groupId,
			@ApiParam(name = "group", value="New group object")@RequestBody GroupDTO group) throws Exception {
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();

		// get the session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// A null body returns null after session validation, before the group is looked up.
		if (group == null)
			return null;

		// get the existing object
		Bgroup oldObj = adminFacade.getGroup(groupId, true, bs);
		// The group must already exist. A missing one raises a plain Exception that names the ID,
		// before anything is stored.
		if (oldObj == null)
			throw new Exception ("Group not found for ID " +groupId);

		// build a new object, keeping the creation data of the existing one
		Bgroup bObj = new Bgroup();
		// PUT replaces the group. A fresh Bgroup receives only what copyObj takes from the DTO,
		// plus the path ID and the stored creator and creation time, so other stored fields are
		// not carried over. setGroupId runs after copyObj, so an ID inside the body cannot
		// redirect the update to another group.
		DtoCopyUtil.copyObj(group, bObj, bs);
		bObj.setGroupId(groupId);
		bObj.setCreatedBy(oldObj.getCreatedBy());
		bObj.setCreationDatetime(oldObj.getCreationDatetime());

		// keep the existing group members
		List<Buser> userList = new ArrayList<Buser>();
		// Current members are read from the stored group and passed as the user list, so storing
		// the replacement keeps them. A null member set yields an empty list.
		Set<BgroupUser> groupUser = oldObj.getBgroupUsers();
		if (groupUser != null) {
			for (BgroupUser gu : groupUser) {
				userList.add(gu.getBuser());
			}
		}

		// Capabilities, hidden attribute tabs and languages are passed as null; how storeGroup
		// treats null for each is decided in the facade.
		List<Bcapability> capabilityList = null;
		HashMap<String, String> hiddenAttrTabIdToObjTypeNameMap = null;
		List<Blanguage> languageList = null;
		adminFacade.storeGroup(bObj, userList, capabilityList, hiddenAttrTabIdToObjTypeNameMap, languageList, bs);

		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/groups/{groupId}", method = RequestMethod.PATCH, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update user group by ID", notes = "Update a user group with specified ID.")
	public ResponseEntity<WrapperDTO<Void>> updateGroup_patch(
			@PathVariable Long groupId,
			@ApiParam(name = "group", value="New group object")@RequestBody GroupDTO group) throws Exception {
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();

		// get the session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// As with PUT, a null body returns null after the session has been validated.
		if (group == null)
			return null;

		// get the existing object and copy the passed fields onto it
		Bgroup bObj = adminFacade.getGroup(groupId, true, bs);
		if (bObj == null)
			throw new Exception ("Group not found for ID " +groupId);

		// PATCH copies the DTO onto the loaded group itself, so any field copyObj leaves untouched
		// keeps its stored value, unlike the PUT handler, which starts from a new Bgroup. The path
		// ID again overrides any ID copied from the body.
		DtoCopyUtil.copyObj(group, bObj, bs);
		bObj.setGroupId(groupId);

		// keep the existing group members
		List<Buser> userList = new ArrayList<Buser>();
		// Members are read after the copy, from the same object that is then stored.
		Set<BgroupUser> groupUser = bObj.getBgroupUsers();
		if (groupUser != null) {
			for (BgroupUser gu : groupUser) {
				userList.add(gu.getBuser());
			}
		}

		List<Bcapability> capabilityList = null;
		HashMap<String, String> hiddenAttrTabIdToObjTypeNameMap = null;
		List<Blanguage> languageList = null;
		adminFacade.storeGroup(bObj, userList, capabilityList, hiddenAttrTabIdToObjTypeNameMap, languageList, bs);

		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);
	}

	/*
	 * Retrieve list of system wide capabilities for the logged in user.
	 */
	@RequestMapping(value = "/api/capabilities", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get list of capabilities", notes = "Retrieve a hashmap of capabilities for the logged-in user.  An EPIM User belongs to 1 or more Groups, and Groups are assigned a set of Capabilities.  Each Capability assigned to the Group represents an available feature accessible from the client.  For example, in the returned list of Capabilities in the following figure you can see that the logged-in user's group can access Profiles, Publications, Sequences, etc.<p/> <img src=\"../images/swagger/swagger-100-capabilities2.gif\"  border=\"1\" width=\"800\" height=\"500\"> ")
	public ResponseEntity<WrapperDTO<HashMap>> getCapabilities(
	) throws Exception {
		WrapperDTO<HashMap>  wrapper = new WrapperDTO<HashMap>();
		try {
			

			logger.log(Level.FINE, "Enter  ");
			long start = System.currentTimeMillis();

			// get the session
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			String sessionId = restUtil.getSessionId(auth);
			Bsession bs = restUtil.validateSession(sessionId, null);

			// fetch the list from the database
			HashMap bObj = adminFacade.getCapabilityHashMap(bs);
			// The facade's map is passed through untyped. A null map leaves data unset, and the
			// response is still 200.
			if (bObj != null) {
				wrapper.setData(bObj);
			}
			logger.log(Level.FINE, "Exit  elapsed time: "+(System.currentTimeMillis()-start));
		} catch (Exception e) {
			restUtil.getLogger().severe(e.getMessage());
			throw e;
		}

		return new ResponseEntity<WrapperDTO<HashMap>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/groups", method = RequestMethod.POST, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Create a group", notes = "Create a new group.")
	public ResponseEntity<WrapperDTO<GroupDTO>> createGroup(
			@ApiParam(name = "group", value="New group value")@RequestBody GroupDTO group) throws Exception {
		
		WrapperDTO<GroupDTO> wrapper = new WrapperDTO<GroupDTO>();
		// get the session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		
		// copy updated object fields to dB, and store object in database
		Bgroup bObj = new Bgroup();
		DtoCopyUtil.copyObj(group, bObj, bs);
		// The ID is cleared after copying, so a body that carries an ID still reaches storeGroup
		// without one. All four extra arguments are passed as null.
		bObj.setGroupId(null);
		bObj = adminFacade.storeGroup(bObj, null, null, null, null, bs);
		
		// The new ID is taken from the object storeGroup returns, not the one passed in. It is
		// copied into the request DTO, which is echoed back and used to build the link.
		group.setGroupId(bObj.getGroupId());

		// build link and add to the object
		ControllerLinkBuilder controllerLinkBuilder = ControllerLinkBuilder.linkTo(
			ControllerLinkBuilder.methodOn(AdminController.class).getGroupById(group.getGroupId())
		);
		Link link = controllerLinkBuilder.withSelfRel();
		group.add(link);

		// build the location header for the response
		HttpHeaders headers = new HttpHeaders();
		// The Location header and the self link come from one builder that points at getGroupById
		// for the new ID.
		headers.setLocation(controllerLinkBuilder.toUri());

		wrapper.setData(group);
		return new ResponseEntity<WrapperDTO<GroupDTO>>(wrapper, headers, HttpStatus.CREATED);
	}

	@RequestMapping(value = "/api/groups/{groupId}", method = RequestMethod.DELETE, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Delete a group by ID", notes = "Delete a group with specified ID.")
	public ResponseEntity<WrapperDTO<Void>> deleteGroup(
			@PathVariable Long groupId) throws Exception {
		
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();

		// get the session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// Deletion is delegated to the facade with the path ID and the session; the response
		// wrapper stays empty.
		adminFacade.deleteGroup(groupId, bs);
		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/homeConfigs", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get login user's home configs", notes = "Retrieve list of login user's home configs. The first one in the list is the defaul.")
	public ResponseEntity<WrapperDTO<List<HomeConfigDTO>>> getHomeConfigList() throws Exception {
		
		WrapperDTO<List<HomeConfigDTO>> wrapper = new WrapperDTO<List<HomeConfigDTO>>();

		// This handler and the next one log entry and exit without a try/catch, so their failures
		// are not logged at SEVERE here.
		logger.log(Level.FINE, "Enter  ");
		long start = System.currentTimeMillis();

		// get the session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// bs.getBuser() supplies the logged-in user, so no ID comes from the request.
		List<HomeConfigDTO> objList = adminUtil.getHomeConfigList(bs.getBuser(), bs);
		wrapper.setData(objList);

		logger.log(Level.FINE, "Exit elapsed time: "+(System.currentTimeMillis()-start));
		return new ResponseEntity<WrapperDTO<List<HomeConfigDTO>>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/homeConfigs/default", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get login user's default home config", notes = "Retrieve default home config for login user.")
	@ApiImplicitParams(value={
			@ApiImplicitParam(name="uiVersion",value="UI version",required=false,dataType="string",paramType="query",defaultValue = "")
		}
	)
	public ResponseEntity<WrapperDTO<HomeConfigDTO>> getDefaultHomeConfig(
			@RequestParam(value = "uiVersion", required = false) String uiVersion		
			) throws Exception {
		
		WrapperDTO<HomeConfigDTO> wrapper = new WrapperDTO<HomeConfigDTO>();

		logger.log(Level.FINE, "Enter ");
		long start = System.currentTimeMillis();

		// get the session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// Same lookup as the per-user default endpoint, with the second argument null, but it uses
		// the session's user and needs no extra user query.
		BhomeConfig bObj = adminFacade.getHomeConfig(bs.getBuser(), null, bs, uiVersion);
		HomeConfigDTO obj = ObjCopyUtil.copyObj(bObj, true);
		
		wrapper.setData(obj);

		logger.log(Level.FINE, "Exit  elapsed time: "+(System.currentTimeMillis()-start));
		return new ResponseEntity<WrapperDTO<HomeConfigDTO>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/homeConfigs/{homeConfigID}", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get home config by ID", notes = "Retrieve home config by ID.")
	@ApiImplicitParams(value={
			@ApiImplicitParam(name="homeConfigID",value="Home config ID",required=true,dataType="long",paramType="path")
		}
	)
	public ResponseEntity<WrapperDTO<HomeConfigDTO>> getHomeConfigById(
			@PathVariable Long homeConfigID) throws Exception {
		WrapperDTO<HomeConfigDTO> wrapper = new WrapperDTO<HomeConfigDTO>();

		try {

			logger.log(Level.FINE, "Enter  homeConfigID: "+ (homeConfigID==null?"NA":homeConfigID));
			long start = System.currentTimeMillis();

			// get the session
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			String sessionId = restUtil.getSessionId(auth);
			Bsession bs = restUtil.validateSession(sessionId, null);

			// This getHomeConfig overload looks up by config ID. The PUT handler below uses it
			// too, to check that a config exists.
			BhomeConfig bObj = adminFacade.getHomeConfig(homeConfigID, bs);
			HomeConfigDTO obj = ObjCopyUtil.copyObj(bObj, true);

			wrapper.setData(obj);
			
			logger.log(Level.FINE, "Exit homeConfigID: "+ (homeConfigID==null?"NA":homeConfigID)+", elapsed time: "+(System.currentTimeMillis()-start));
		} catch (Exception e) {
			restUtil.getLogger().severe(e.getMessage());
			throw e;
		}
		
		return new ResponseEntity<WrapperDTO<HomeConfigDTO>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/homeConfigs", method = RequestMethod.POST, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Create home config", notes = "Create New home config. There is no patch API for home config.  POST and PUT home config are the same. Both will remove the old home config and create a new one for the user.")
	public ResponseEntity<WrapperDTO<HomeConfigDTO>> createHomeConfig(
			@ApiParam(name = "homeConfig", value="New home config value")@RequestBody HomeConfigDTO homeConfig) throws Exception {
		
		WrapperDTO<HomeConfigDTO> wrapper = new WrapperDTO<HomeConfigDTO>();
		// get the session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		
		// copy updated object fields to dB, and store object in database
		BhomeConfig bObj = new BhomeConfig();
		DtoCopyUtil.copyObj(homeConfig, bObj, bs);
		// The ID is cleared so the facade receives the config without one. The widgets set by
		// DtoCopyUtil are copied into a new ArrayList, so getBhomeWidgets must not return null,
		// because the ArrayList copy constructor throws NullPointerException on null.
		bObj.setHomeConfigId(null);
		bObj = adminFacade.storeHomeConfig(bObj, new ArrayList<>(bObj.getBhomeWidgets()), bs);
		
		// The stored object's ID is written back to the request DTO, which is then returned as
		// data and used in the link.
		homeConfig.setHomeConfigId(bObj.getHomeConfigId());

		// build link and add to the object
		ControllerLinkBuilder controllerLinkBuilder = ControllerLinkBuilder.linkTo(
			ControllerLinkBuilder.methodOn(AdminController.class).getHomeConfigById(bObj.getHomeConfigId())
		);
		Link link = controllerLinkBuilder.withSelfRel();
		// Old links are removed before the self link is added, as in createUser.
		homeConfig.removeLinks();
		homeConfig.add(link);

		// build the location header for the response
		HttpHeaders headers = new HttpHeaders();
		headers.setLocation(controllerLinkBuilder.toUri());

		wrapper.setData(homeConfig);
		// Returned with status CREATED, the Location header and the echoed DTO.
		return new ResponseEntity<WrapperDTO<HomeConfigDTO>>(wrapper, headers, HttpStatus.CREATED);
	}

	@RequestMapping(value = "/api/homeConfigs/{homeConfigID}", method = RequestMethod.PUT, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update home config by ID", notes = "Update a home config with specified ID. POST and PUT home config are the same. Both will remove the old home config and create a new one for the user.")
	public ResponseEntity<WrapperDTO<HomeConfigDTO>> updateHomeConfig(
			@PathVariable Long homeConfigID,
			@ApiParam(name = "homeConfig", value="Home config object") @RequestBody HomeConfigDTO homeConfig
			) throws Exception {
		WrapperDTO<HomeConfigDTO> wrapper = new WrapperDTO<HomeConfigDTO>();
		// get the session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		
		// A null body returns null after session validation, before any lookup.
		if (homeConfig == null)
			return null;

		// get the existing object
		BhomeConfig oldObj = adminFacade.getHomeConfig(homeConfigID, bs);
		// The existing config is loaded only to prove the ID exists. None of its fields are
		// reused, because a new BhomeConfig is built from the DTO and the path ID.
		if (oldObj == null)
			throw new Exception ("Home Config not found for ID " +homeConfigID);
		
		// copy updated object fields to dB, and store object in database
		BhomeConfig bObj = new BhomeConfig();
		DtoCopyUtil.copyObj(homeConfig, bObj, bs);
		bObj.setHomeConfigId(homeConfigID);
		// Same store call and widget-copy precondition as the POST handler, but the path ID is set
		// on the new object instead of being cleared.
		bObj = adminFacade.storeHomeConfig(bObj, new ArrayList<>(bObj.getBhomeWidgets()), bs);
		
		homeConfig.setHomeConfigId(bObj.getHomeConfigId());

		// build link and add to the object
		ControllerLinkBuilder controllerLinkBuilder = ControllerLinkBuilder.linkTo(
			ControllerLinkBuilder.methodOn(AdminController.class).getHomeConfigById(bObj.getHomeConfigId())
		);
		Link link = controllerLinkBuilder.withSelfRel();
		homeConfig.removeLinks();
		homeConfig.add(link);

		// build the location header for the response
		HttpHeaders headers = new HttpHeaders();
		headers.setLocation(controllerLinkBuilder.toUri());

		wrapper.setData(homeConfig);
		// This update answers with CREATED and a Location header, the same response shape as the
		// POST handler.
		return new ResponseEntity<WrapperDTO<HomeConfigDTO>>(wrapper, headers, HttpStatus.CREATED);
	}

	@RequestMapping(value = "/api/homeConfigs", method = RequestMethod.DELETE, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Delete home config", notes = "Delete home config by user ID or group ID.")
	@ApiImplicitParams(value={
			@ApiImplicitParam(name="userId",value="User ID",required=false,dataType="long",paramType="query"),
			@ApiImplicitParam(name="groupId",value="Group ID",required=false,dataType="long",paramType="query")
		}
	)
	public ResponseEntity<WrapperDTO<Void>> deleteHomeConfig(
			@RequestParam(value = "userId", required = false) Long userId,
			@RequestParam(value = "groupId", required = false) Long groupId			
			) throws Exception {
		
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();

		// get the session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// get the user and group objects
		Buser user = null;
		// A null or 0 ID counts as absent and skips the lookup. For example, userId=0 with
		// groupId=12 loads only the group and passes a null user to deleteHomeConfig.
		if (userId != null && userId.intValue() != 0)
			user = adminFacade.getUser(userId, false, bs);
		Bgroup group = null;
		// The same rule applies to the group. A lookup that finds nothing leaves that side null,
		// and the exception below is thrown only when neither was resolved, before anything is
		// deleted.
		if (groupId != null && groupId.intValue() != 0)
			group = adminFacade.getGroup(groupId, false, bs);
		
		// check error: both are null
		if (user == null && group == null)
			throw new Exception ("User Id and Group Id are both null");

		// delete
		adminFacade.deleteHomeConfig(user, group, bs);
		
		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/api/groups/{groupId}/capabilities", method = RequestMethod.PUT, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update capabilites by group id", notes = "Update capabilites of a group for the enable2020 ui through the group id")
	public ResponseEntity<WrapperDTO<CapabilityDTO>> updateGroupCapabilites(
			@PathVariable Long groupId,
			@ApiParam(name = "capabilitiesList", value="Selected capability list")@RequestBody List <CapabilityDTO> capabilitiesList) throws Exception {
		WrapperDTO<CapabilityDTO> wrapper = new WrapperDTO<CapabilityDTO>();

		// get the session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		
		// the group ID and list of capability should be not null
		if (groupId == null)
			return null;
		// Both null checks run after session validation. Either null returns null without calling
		// AdminUtil.
		if (capabilitiesList== null)
			return null;
		
		// The whole submitted list goes to AdminUtil in one call for the path group; the wrapper
		// comes back with no data.
		adminUtil.updateGroupCapabilites(groupId, capabilitiesList, bs);
		return new ResponseEntity<WrapperDTO<CapabilityDTO>>(wrapper, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/api/userLangs", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get login user's language list", notes = "Retrieve language list for login user. 'editInd' indicats if the user can edit in that language.")
	public ResponseEntity<WrapperDTO<UserLangDTO>> getLanguageListForLoginUser() throws Exception {
		
		// raw type: the data set is a list of languages
		WrapperDTO wrapper = new WrapperDTO();

		logger.log(Level.FINE, "Enter   ");
		long start = System.currentTimeMillis();

		// get the session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// The language list is built for the session's user by AdminUtil, and this handler only
		// wraps it and logs the elapsed time.
		List<UserLangDTO> objList = adminUtil.getLanguageListForLoginUser(bs);
		wrapper.setData(objList);

		logger.log(Level.FINE, "Exit , elapsed time: "+(System.currentTimeMillis()-start));
		return new ResponseEntity<WrapperDTO<UserLangDTO>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/users/{userId}/impersonatees", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get user list for impersonator", notes = "Retrieve a list of users that the user can impersonate to. If a user is in the admin group it means it has access to impersonate all users.")
	@ApiImplicitParams(value={
			@ApiImplicitParam(name="userId",value="User ID",required=true,dataType="long",paramType="path")
		}
	)
	public ResponseEntity<WrapperDTO<UserDTO>> getImpersonateeListByUserId(
		@PathVariable Long userId
	) throws Exception {
		
		// raw type: the data set is a list of users
		WrapperDTO wrapper = new WrapperDTO();

		// get the session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// The list is built from the path user ID, not from the session's user.
		List<UserDTO> objList = adminUtil.getImpersonateeListByUserId(userId, bs);
		wrapper.setData(objList);

		// The admin check passes the path ID to DataAccessHelper directly, without the session. It
		// only adds an explanatory message and does not change the list already set as data.
		boolean isAdminUser = DataAccessHelper.doesUserHaveAdminPrivilege(userId);

		if (isAdminUser == true)
			wrapper.setMessage("User is in Admin Group and has" +
				" access to impersonate all users.");


		return new ResponseEntity<WrapperDTO<UserDTO>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/users/impersonate", method = RequestMethod.POST, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Impersonate a user", notes = "Impersonate the user specified by user ID. If called on a second user while impersonating a user, the login user is switched to impersonate the second user.")
	@ApiImplicitParams(value={
			@ApiImplicitParam(name="userId",value="User ID of the user to impersonate to.",required=true,dataType="long",paramType="query")
		}
	)
	public ResponseEntity<WrapperDTO<List<GroupDTO>>> impersonateUser(
		@RequestParam(value = "userId", required = true) Long userId
	) throws Exception {
		
		// The wrapper is returned with no data; only the side effect on the session matters to the
		// caller.
		WrapperDTO<List<GroupDTO>> wrapper = new WrapperDTO<List<GroupDTO>>();

		// get the session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// AdminUtil changes the impersonation state through the current session, using the target
		// ID from the query.
		adminUtil.impersonateUser(userId, bs);

		return new ResponseEntity<WrapperDTO<List<GroupDTO>>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/users/stopImpersonate", method = RequestMethod.POST, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Stop impersonate a user", notes = "Stop impersonate another user.")
	public ResponseEntity<WrapperDTO<List<GroupDTO>>> impersonateReverse(
	) throws Exception {
		
		WrapperDTO<List<GroupDTO>> wrapper = new WrapperDTO<List<GroupDTO>>();

		// get the session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		
		// The session is the only input here, since no parameter names a user.
		adminUtil.impersonateReverse(bs);
		return new ResponseEntity<WrapperDTO<List<GroupDTO>>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/users/{userId}/groups", method = RequestMethod.PUT, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update groups for a user", notes = "Add/remove/reorder the groups for a user. A full group ID list is required.")
	public ResponseEntity<WrapperDTO<Void>> updateUserGroupOrder(
			@PathVariable Long userId,
			@ApiParam(name = "groupIdList", value="Group ID list")@RequestBody List <Long> groupIdList) throws Exception {
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();

		// get the session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		
		// The ID list is passed through as received, so the client's order reaches AdminUtil
		// unchanged.
		adminUtil.updateUserGroupOrder(userId, groupIdList, bs);
		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);
	}

	@RequestMapping(value = "/api/groups/{groupId}/homeConfigs", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get home config by group ID", notes = "Retrieve home config with specified group ID.")
	@ApiImplicitParams(value={
			@ApiImplicitParam(name="groupId",value="Group ID",required=true,dataType="long",paramType="path"),
			@ApiImplicitParam(name="uiVersion",value="UI version",required=false,dataType="string",paramType="query",defaultValue = "")
		}
	)
	public ResponseEntity<WrapperDTO<HomeConfigDTO>> getHomeConfigByGroupId(
		@PathVariable Long groupId,
		@RequestParam(value = "uiVersion", required = false) String uiVersion		

	) throws Exception {
		
		WrapperDTO<HomeConfigDTO> wrapper = new WrapperDTO<HomeConfigDTO>();
	
		try {
			logger.log(Level.FINE, "Enter  userId: "+ (groupId==null?"NA":groupId));
			long start = System.currentTimeMillis();

			// get the session
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			String sessionId = restUtil.getSessionId(auth);
			Bsession bs = restUtil.validateSession(sessionId, null);
			
			// The group's home config is resolved and converted to a DTO inside AdminUtil, unlike
			// the user-based endpoints, which call the facade and ObjCopyUtil here.
			HomeConfigDTO obj = adminUtil.getHomeConfigByGroupId(groupId, uiVersion, bs);
			wrapper.setData(obj);
			
			logger.log(Level.FINE, "Exit groupId: "+ (groupId==null?"NA":groupId)+", elapsed time: "+(System.currentTimeMillis()-start));
		} catch (Exception e) {
			restUtil.getLogger().severe(e.getMessage());
			throw e;
		}
	
		return new ResponseEntity<WrapperDTO<HomeConfigDTO>>(wrapper, HttpStatus.OK);
	}
	
	/*
	 * A POST rest call to update an array of user ID's to set Impersonation Allow
	 * Listed Status.
	 */

	@RequestMapping(value = "/api/users/updateImpersonatee", method = RequestMethod.POST, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update User's Impersonation Data", notes = "Update a User with Impersonate ID.")
	@ApiImplicitParams(value = { @ApiImplicitParam(name = "impersonateEnabled", value = "Impersonate Enabled",
			required = true, dataType = "long", paramType = "query") })
	public ResponseEntity<WrapperDTO<Void>> updateUserImpersonateInd(
			@RequestParam(value = "impersonateEnabled", required = true) Long impersonateEnabled,
			@ApiParam(name = "userId", value = "List of User ID's to be Impersonated.") @RequestBody List<Long> userId)
			throws Exception {
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();

		// get the session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// All IDs are checked before any update, so one unknown ID aborts the request with
		// ObjNotFoundException and leaves every user unchanged. For example, a body of [5, 9]
		// where user 9 does not exist fails before user 5 is touched.
		for (Long userImpID : userId) {
			// fetch the object from the database
			Buser bObjImpersonate = adminFacade.getUser(userImpID, false, bs);
			if (bObjImpersonate == null)
				throw new ObjNotFoundException("User ID", userImpID);
		}

		for (Long uID : userId) {

			// impersonateEnabled is a Long compared with int literals, so it is unboxed, and only
			// 0 and 1 lead to an update. Any other value updates no user, but the request still
			// returns 200 with the message set once per ID. For example, a value of 2 with [5, 7]
			// changes nothing.
			if (impersonateEnabled == 0 || impersonateEnabled == 1) {

				// This updateUser overload takes the Long flag as its second argument, unlike the
				// DTO-based overload used by the PUT and PATCH user handlers.
				adminUtil.updateUser(uID, impersonateEnabled, false, bs);
			}
			else
				wrapper.setMessage("Invalid Value for impersonateEnabled");
		}

		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/api/users/setting", method = RequestMethod.PATCH, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update current user settings", notes = "Any field not passed in will not be updated.")
	public ResponseEntity<WrapperDTO<Void>> updateCurrentSessionSetting(
			@ApiParam(name = "userSetting", value="User setting obj.")@RequestBody SessionSettingDTO sessionSetting) throws Exception {
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();

		// get the session
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);

		// A null body returns null after session validation, without calling AdminUtil.
		if (sessionSetting == null)
			return null;

		// Only the current session's settings are changed; no user ID is taken from the request.
		adminUtil.updateCurrentSessionSetting(sessionSetting, bs);
		
		return new ResponseEntity<WrapperDTO<Void>>(wrapper, HttpStatus.OK);
	}

}
