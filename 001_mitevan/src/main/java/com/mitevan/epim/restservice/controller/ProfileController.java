/*
 * Serves profile administration over HTTP: profiles, attribute tabs and groups, attributes, rules,
 * properties, dynamic and plain association groups, item security filters, attribute CSV import
 * and export, and hierarchy registration. Each handler follows the same path: it reads the current
 * Spring Security Authentication, turns it into a session id with restUtil, gets a Bsession from
 * validateSession, and passes that session with the path, query and body values to a ProfileUtil
 * method, or in a few places straight to ProfileFacade or RepoUtil. The result, a fixed status
 * text or nothing is placed in a WrapperDTO and returned inside a ResponseEntity. Handlers share
 * only the helper objects held in fields and keep no request state in them. Several create
 * handlers add a self link and a Location header that point at the matching GET handler, built
 * from ids read off the body object after the create call has run.
 */
package com.mitevan.epim.restservice.controller;

import com.mitevan.epim.restservice.RestServiceUtil;
import com.mitevan.epim.restservice.controller.util.ObjCopyUtil;
import com.mitevan.epim.restservice.controller.util.ProfileUtil;
import com.mitevan.epim.restservice.controller.util.RepoUtil;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.AssocGroupDTO;
import com.mitevan.epim.restservice.model.AttrGroupBasicDTO;
import com.mitevan.epim.restservice.model.AttrGroupDTO;
import com.mitevan.epim.restservice.model.AttrTabBasicDTO;
import com.mitevan.epim.restservice.model.AttrTabDTO;
import com.mitevan.epim.restservice.model.AttributeDTO;
import com.mitevan.epim.restservice.model.CodeSetDTO;
import com.mitevan.epim.restservice.model.DynAssocAttrMapDTO;
import com.mitevan.epim.restservice.model.DynAssocDTO;
import com.mitevan.epim.restservice.model.DynAssocWrapperDTO;
import com.mitevan.epim.restservice.model.ItemDTO;
import com.mitevan.epim.restservice.model.ItemSecurityFilterDTO;
import com.mitevan.epim.restservice.model.ProfileBasicDTO;
import com.mitevan.epim.restservice.model.ProfileDTO;
import com.mitevan.epim.restservice.model.ProfileMemberDTO;
import com.mitevan.epim.restservice.model.PropertyDTO;
import com.mitevan.epim.restservice.model.RepositoryDTO;
import com.mitevan.epim.restservice.model.RuleDTO;
import com.mitevan.epim.restservice.model.WrapperDTO;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bsession;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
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
 * Registers the class with Swagger under the 'Profile API' tag and as a REST controller, so the
 * WrapperDTO inside each returned ResponseEntity is written as the response body. Every mapping
 * below declares JSON as its produced media type, and each handler declares throws Exception, so
 * any failure from the session check or a util call propagates out of the handler unchanged rather
 * than being caught here.
 */
@Api(tags = "Profile API")
@RestController
public class ProfileController {

	/**
	 * Created once with the controller and reused by every handler. Each handler calls
	 * getSessionId and then validateSession on it before touching any data, and the second
	 * argument to validateSession is null in every handler of this class.
	 */
	private RestServiceUtil restUtil = new RestServiceUtil();
	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private AdminFacade af_ = AdminFacade.getNewInstance();
	/**
	 * Facade obtained through getNewInstance when the controller is built. Only getProfileList and
	 * getAttrTabById call it directly; every other profile operation goes through profileUtil.
	 */
	private ProfileFacade pf_ = ProfileFacade.getNewInstance();
	/**
	 * Carries the logic behind nearly every endpoint. Handlers pass it raw path ids, query values,
	 * the request DTO and the Bsession, then at most wrap its return value; order of arguments
	 * differs between its methods, so check each call when editing.
	 */
	private ProfileUtil profileUtil = new ProfileUtil();
	/**
	 * Used only by getRepositoriesList, to list the repositories for a profile id.
	 */
	private RepoUtil repoUtil = new RepoUtil();

	// ======================= Profile =====================================
	
	
	// Retrieve list of profiles
	@RequestMapping(value = "/api/profiles", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get profiles", notes =	"Retrieve list of profiles.  "
												+	"The name parameter is optional: "
												+	"<ul>"
												+	"<li>if not supplied all profiles the caller has permission to view are returned</li>"
												+	"<li>if supplied then specified profile is returned if exists and caller has permission to view</li>"
												+	"</ul><p/>"
			)
	@ApiImplicitParams(
			@ApiImplicitParam(		name = "name",
									value = "profile name. Use '%' or '*' at the end to search for more",
									required = false,
									dataType = "string",
									paramType = "query",
									defaultValue = ""
							)
	)	
	public ResponseEntity <WrapperDTO<List<CodeSetDTO>>> getProfileList( @RequestParam(value="name", required=false) String name ) throws Exception {
	
		// Raw WrapperDTO, so setData below accepts the list of ProfileDTO even though the declared
		// payload type names CodeSetDTO. Changing this to a typed wrapper means the declared
		// return type has to change with it.
		WrapperDTO wrapper = new WrapperDTO<List<CodeSetDTO>>();
	
		// Reads the Authentication that Spring Security bound to the current request thread.
		// restUtil derives the session id from it, and validateSession turns that id into the
		// Bsession that both facade calls below need, so these three lines must stay ahead of any
		// lookup.
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null); 
		
		List<Bprofile> bObjList = null;
		// A null or empty name selects the full list from pf_.getProfileList. Any other value,
		// including one ending in '%' or '*', is passed unchanged to pf_.getProfile, so this
		// branch yields a list of zero or one profile. Example: name=Parts with no match gives an
		// empty list, which leaves the wrapper data unset.
		if(name == null || name.length() ==0 )	{
			bObjList = pf_.getProfileList( bs );
		} else	{
			
			bObjList = new ArrayList<Bprofile>();
			Bprofile p = pf_.getProfile(name, bs);
			if(p != null)	bObjList.add( p );
		}
		
		List<ProfileDTO> objList = null;
		// Data is set only when at least one profile was found; for a null or empty source list
		// the wrapper goes back with its data never set and the status is still 200, so callers
		// cannot tell an empty search from an unknown name by status.
		if(bObjList != null && bObjList.size()!=0)	{
			
			objList = new ArrayList<ProfileDTO>();
			for(Bprofile bObj : bObjList)	{
				// Each Bprofile is copied to a ProfileDTO with the same false flag, one by one, so
				// the response keeps the order the facade returned.
				ProfileDTO obj = ObjCopyUtil.copyObj( bObj, false );
				objList.add( obj );
			}		
		
			wrapper.setData(objList);
		}
		return new ResponseEntity <WrapperDTO<List<CodeSetDTO>>>( wrapper, HttpStatus.OK );
		
	}
	
	// Get profile by ID
	@RequestMapping(value = "/api/profiles/{profileId}", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get profile by ID", notes =	"Retrieve the profile with specified ID."
			)
	@ApiImplicitParams(	{
							@ApiImplicitParam(	name = "profileId",
									value = "Profile ID",
									required = true,
									dataType = "long",
									paramType = "path"
								),
							@ApiImplicitParam(	name = "detail",
									value = "Include datails",
									required = false,
									dataType = "boolean",
									paramType = "query",
									defaultValue = "false"
								)
						}
	)	
	
	public ResponseEntity <WrapperDTO<ProfileDTO>> getProfileById( @PathVariable Long profileId, 
			@RequestParam(value="detail", required=false) boolean detail) throws Exception {
	
		WrapperDTO<ProfileDTO> wrapper = new WrapperDTO<ProfileDTO>();
		
		// Session lookup for the detail read; it must precede profileUtil.getProfileById because
		// that call takes the resulting Bsession.
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);    		
	
		// profileUtil builds the DTO, with or without details depending on the flag. detail is an
		// optional primitive boolean query parameter, which Spring binds as false when the request
		// leaves it out.
		ProfileDTO obj = profileUtil.getProfileById(profileId, detail,  bs);
		wrapper.setData(obj);
		// The null check runs after setData, but throwing discards the wrapper, so a missing
		// profile never reaches the caller as a 200 with null data. The ObjNotFoundException
		// carries the object type name and the requested id.
		if(obj == null)	{
			throw new ObjNotFoundException( "Profile", profileId );
		}
		
		return new ResponseEntity <WrapperDTO<ProfileDTO>>( wrapper, HttpStatus.OK );
		
	}
	
	// Get list of code set dependency for a specified profile ID
	@RequestMapping(value = "/api/profiles/{profileId}/dependencies", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get list of code set dependency for a specified profile ID", notes =	"Retrieve profile dependency list for a specified profile ID."
			)
	@ApiImplicitParams(
			@ApiImplicitParam(	name = "profileId",
					value = "Profile ID",
					required = true,
					dataType = "long",
					paramType = "path"
				)
	)	
	
	public ResponseEntity <WrapperDTO<List<String>>> getProfileDependencyList( @PathVariable Long profileId ) throws Exception {
	
		// Holds the dependency names as plain strings rather than DTOs.
		WrapperDTO<List<String>> wrapper = new WrapperDTO<List<String>>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);    		
	
		// Returns whatever dependency names profileUtil finds for the profile. The DELETE
		// operation notes point callers here first, but deleteProfile in this controller does not
		// call this method itself, so the check is left to the client or to
		// profileUtil.deleteProfile.
		List<String> objList = profileUtil.getProfileDependencyList(profileId, bs);
		wrapper.setData(objList);
		
		return new ResponseEntity <WrapperDTO<List<String>>>( wrapper, HttpStatus.OK );
		
	}
	
	// Delete profile
	@RequestMapping(value = "/api/profiles/{profileId}", method = RequestMethod.DELETE, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Delete profile", notes =	"Delete profile using profile ID."
													+ " Call /profiles/{profileId}/dependencies to check dependencies before delete."
			)
	@ApiImplicitParams(
			@ApiImplicitParam(	name = "profileId",
					value = "Profile ID",
					required = true,
					dataType = "long",
					paramType = "path"
				)
	)	
	
	public ResponseEntity <WrapperDTO<Void>> deleteProfile( @PathVariable Long profileId ) throws Exception {
	
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);    		
	
		// Deletion is delegated entirely; the wrapper stays empty and the status is 200 whenever
		// the call returns without throwing.
		profileUtil.deleteProfile(profileId, bs) ;
		
		return new ResponseEntity <WrapperDTO<Void>>( wrapper, HttpStatus.OK );
		
	}
	
	//=================== attrTab =====================================
	
	// Retrieve attrTab list by profile ID
	@RequestMapping(value = "/api/profiles/{profileId}/attrTabs", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get attrTabs by profile ID", notes =	"Retrieve attrTabs list with specified profile ID."
			)
	@ApiImplicitParams(	{
		@ApiImplicitParam(	name = "profileId",
								value = "Profile ID",
								required = true,
								dataType = "long",
								paramType = "path"
							),
		@ApiImplicitParam(	name = "userActiveOnly",
				value = "User Active tabs only",
				required = false,
				dataType = "boolean",
				paramType = "query",
				defaultValue = "false"
			),
		@ApiImplicitParam(	name = "includeAttrGroup",
				value = "Include attribute groups",
				required = false,
				dataType = "boolean",
				paramType = "query",
				defaultValue = "false"
			)
	
	}
)	
	
	public ResponseEntity <WrapperDTO<List<AttrTabDTO>>> getAttrTabList( @PathVariable Long profileId
																		, @RequestParam(value="userActiveOnly", required=false) boolean userActiveOnly
																		, @RequestParam(value="includeAttrGroup", required=false) boolean includeAttrGroup) throws Exception {
	
		// Wrapper for the tab list of one profile.
		WrapperDTO<List<AttrTabDTO>> wrapper = new WrapperDTO<List<AttrTabDTO>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null); 

		profileId =  Long.valueOf(profileId);
		// Both flags are optional query parameters that arrive as false when absent. They are
		// forwarded in the order userActiveOnly then includeAttrGroup, so swapping them while
		// editing would swap the two filters without any compile error, since both are boolean.
		List<AttrTabDTO> objList = profileUtil.getAttrTabList(profileId, userActiveOnly, includeAttrGroup, bs);
		wrapper.setData(objList);
		
		return new ResponseEntity <WrapperDTO<List<AttrTabDTO>>>( wrapper, HttpStatus.OK );
		
	}
	
	// Retrieve user attrTab list by profile ID
	@RequestMapping(value = "/api/profiles/{profileId}/userAttrTabs", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get user attrTabs by profile ID", notes =	"Retrieve user attrTabs list with specified profile ID"
			)
	@ApiImplicitParams(
			@ApiImplicitParam(	name = "profileId",
					value = "Profile ID",
					required = true,
					dataType = "long",
					paramType = "path"
				)
	)	
	public ResponseEntity <WrapperDTO<List<AttrTabDTO>>> getUserActiveAttrTabList( @PathVariable Long profileId ) throws Exception {

		// Separate route for the user-active subset of tabs.
		WrapperDTO<List<AttrTabDTO>> wrapper = new WrapperDTO<List<AttrTabDTO>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null); 

		// Calls its own util method instead of getAttrTabList with userActiveOnly set to true; if
		// the two routes must stay consistent, both util methods have to be changed together.
		List<AttrTabDTO> objList = profileUtil.getUserActiveAttrTabList(profileId, bs);
		wrapper.setData(objList);
		
		return new ResponseEntity <WrapperDTO<List<AttrTabDTO>>>( wrapper, HttpStatus.OK );
		
	}	

	// Get attrTab by ID
	@RequestMapping(value = "/api/profiles/{profileId}/attrTabs/{attrTabId}", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get profile by ID", notes =	"Retrieve the profile with specified ID."
			)
	@ApiImplicitParams(
			@ApiImplicitParam(	name = "profileId",
					value = "Profile ID",
					required = true,
					dataType = "long",
					paramType = "path"
				)
	)	
	
	public ResponseEntity <WrapperDTO<AttrTabDTO>> getAttrTabById( @PathVariable Long profileId, @PathVariable Long attrTabId) throws Exception {
	
		WrapperDTO<AttrTabDTO> wrapper = new WrapperDTO<AttrTabDTO>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);    		
	
		// The tab is fetched from the facade by attrTabId alone; the profileId path value is used
		// only when building the not-found message below.
		BattrTab bObj = pf_.getAttrTab(attrTabId, bs);
		
		if(bObj == null)	{
			// The exception names both the tab and the owning profile, e.g. tab 42 under profile
			// 7.
			throw new ObjNotFoundException( "Attribute tab", attrTabId, "Profile", profileId );
		}
		
		// Same copy helper and false flag as for profiles, here turning the BattrTab into an
		// AttrTabDTO.
		AttrTabDTO obj = ObjCopyUtil.copyObj( bObj, false );
		wrapper.setData( obj );
		
		return new ResponseEntity <WrapperDTO<AttrTabDTO>>( wrapper, HttpStatus.OK );
		
	}
	
	// Create attribute tab
	@RequestMapping(value = "/api/profiles/{profileId}/attrTabs", method = RequestMethod.POST, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Crate an attribute tab", notes =	"Create an attribute tab on a profile"
			)
	@ApiImplicitParams(
			@ApiImplicitParam(	name = "profileId",
					value = "Profile ID",
					required = true,
					dataType = "long",
					paramType = "path"
			)
	)
	
	public ResponseEntity <WrapperDTO<AttrTabDTO>> createAttrTab( @PathVariable long profileId,
														@ApiParam(	name = "body",
														value = "Option for import items.  A few default to TRUE. Most default to FALSE."
													)
													@RequestBody AttrTabBasicDTO attrTabParam)
												throws Exception {
		
		
		// Raw wrapper so the AttrTabBasicDTO request object can be returned as the data of a
		// response declared to hold AttrTabDTO.
		WrapperDTO wrapper = new WrapperDTO<AttrTabDTO>();
		HttpStatus status;
		HttpHeaders headers = null;
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);	
		
		
		// createAttrTab receives the path profileId and the body. The same body object is then set
		// as the response data, and the link below reads ids from it, so this call must come
		// first.
		profileUtil.createAttrTab(profileId, attrTabParam, bs);

		wrapper.setData(attrTabParam);
		// The response status is 201 CREATED, set here and passed to the ResponseEntity at the
		// end.
		status = HttpStatus.CREATED;
		
		//===== Set hyperlink 
		
		ControllerLinkBuilder controllerLinkBuilder = 	ControllerLinkBuilder.linkTo(
				ControllerLinkBuilder.methodOn(ProfileController.class).getAttrTabById( attrTabParam.getProfileId(),  attrTabParam.getAttrTabId() ) );
				// methodOn records a call to getAttrTabById on a proxy without running it, and
				// linkTo turns the recorded ids into that handler's URI. The ids come from
				// attrTabParam, not from the path, so with profile id 7 and tab id 42 on the body
				// the link path is /api/profiles/7/attrTabs/42. This one URI becomes both the self
				// link on the body and the Location header.
				Link link = controllerLinkBuilder.withSelfRel();
				attrTabParam.add(link);
				
				headers = new HttpHeaders();
				headers.setLocation(controllerLinkBuilder.toUri());
			
		// The response carries the body with its self link, the Location header and status 201.
		return new ResponseEntity <WrapperDTO<AttrTabDTO>>( wrapper, headers, status );
		
		
	}

	// Update attribute tab by id
	@RequestMapping(value = "/api/profiles/{profileId}/attrTabs/{attrTabId}", method = RequestMethod.PUT, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update attribute tab by ID", notes =	"Update attribute tab with tab id"
			)
	@ApiImplicitParams(
			{
				@ApiImplicitParam(	name = "attrTabId",
												value = "Profile ID",
												required = true,
												dataType = "long",
												paramType = "path"
											),
				@ApiImplicitParam(name = "profileId",
												value = "Attibute ID",
												required = true,
												dataType = "long",
												paramType = "path"
											)
				
		}
	)
	
	public ResponseEntity <WrapperDTO<List<AttrTabDTO>>> updateAttrTab_put( @PathVariable Long profileId,
														   @PathVariable Long attrTabId,
														   @ApiParam(name = "body", value = "New attibute tab object") @RequestBody AttrTabBasicDTO attrTabParam) throws Exception {
		
		
		// The update returns nothing, so this wrapper stays empty.
		WrapperDTO<List<AttrTabDTO>> wrapper = new WrapperDTO<List<AttrTabDTO>>();
		HttpStatus status;
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);
		
		// Both path ids and the body go to profileUtil.updateAttrTab in that order; status 200 is
		// reported once it returns.
		profileUtil.updateAttrTab(profileId, attrTabId, attrTabParam, bs);
		status = HttpStatus.OK;
		
		return new ResponseEntity <WrapperDTO<List<AttrTabDTO>>>( wrapper, status );
		
	}
	
	// Delete attribute tab by id
	@RequestMapping(value = "/api/profiles/{profileId}/attrTabs/{attrTabId}", method = RequestMethod.DELETE, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Delete attribute tab by id", notes =	"Delete an attribute tab by attribute tab id "
			)
	@ApiImplicitParams(
			{
					@ApiImplicitParam(	name = "attrTabId",
							value = "Attribute tab ID ",
							required = true,
							dataType = "long",
							paramType = "path"
						),
					@ApiImplicitParam(name = "profileId",
							value = "Profile ID",
							required = true,
							dataType = "long",
							paramType = "path"
						)
					
			}
		)
	
	public ResponseEntity <WrapperDTO<AttrTabDTO>> deleteAttrTab( @PathVariable Long attrTabId,
															@PathVariable Long profileId) throws Exception {
		
		
		// The status variable set here is not what goes back; the ResponseEntity below is built
		// with 200.
		WrapperDTO<AttrTabDTO> wrapper = new WrapperDTO<AttrTabDTO>();
		HttpStatus status = HttpStatus.EXPECTATION_FAILED;
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);	

		// The wrapper itself is handed to profileUtil.deleteAttrTab, so the response body holds
		// whatever that call puts into it. Path variables bind by name, so the handler's order
		// (tab, profile) and the util's order (profile, tab) do not have to match.
		profileUtil.deleteAttrTab(profileId, attrTabId, wrapper, bs);
		
		return new ResponseEntity <WrapperDTO<AttrTabDTO>>( wrapper, HttpStatus.OK );
		
	}
	
	
	//attrGroup CRUD
	
	// Create attribute group
		@RequestMapping(value = "/api/profiles/{profileId}/attrTabs/{attrTabId}/attrGroups", method = RequestMethod.POST, produces = {MediaType.APPLICATION_JSON_VALUE})
		@ResponseStatus(HttpStatus.OK)
		@ApiOperation(value = "Create attribute group", notes =	"Create attribute group"
				)
		
		public ResponseEntity <WrapperDTO<AttrGroupDTO>> createAttrGroup(@PathVariable Long profileId,
																	 @PathVariable Long attrTabId,
							@RequestBody AttrGroupBasicDTO attrGroupParam)
						throws Exception {
			
			
			// Raw wrapper so the request's AttrGroupBasicDTO can be returned as the data.
			WrapperDTO wrapper = new WrapperDTO<AttrGroupDTO>();
			HttpStatus status;
			
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			String sessionId = restUtil.getSessionId( auth );
			Bsession bs = restUtil.validateSession(sessionId, null);	

			/*	Process result	*/
			profileUtil.createAttrGroup(profileId, attrTabId, attrGroupParam, bs);
			
			// After createAttrGroup(profileId, attrTabId, body) returns, the body object is echoed
			// as data with 201; unlike the tab, profile, attribute, rule and property creates, no
			// self link or Location header is built here.
			wrapper.setData(attrGroupParam);
			status = HttpStatus.CREATED;
			
			return new ResponseEntity <WrapperDTO<AttrGroupDTO>>( wrapper, status );
			
		}
		
		  /**
		   * Lists the attribute groups of one tab under one profile; only the two path ids are
		   * read by the handler.
		   */
		  @RequestMapping( value = "/api/profiles/{profileId}/attrTabs/{attrTabId}/attrGroups", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE})
		  @ResponseStatus(HttpStatus.OK)
		  @ApiOperation(value = "Get attrTabs by profile ID", notes =	"Retrieve attrTabs list with specified profile ID.")
		  @ApiImplicitParams(	{ 
		    @ApiImplicitParam(name = "profileId",
		    					value = "Profile ID",
		    					required = true,
		    					dataType = "long",
		    					paramType = "path"
		    ),
		      
			@ApiImplicitParam(	name = "userActiveOnly",
								value = "User Active tabs only",
								required = false,
								dataType = "boolean",
								paramType = "query",
								defaultValue = "false"
			),
		    @ApiImplicitParam(name = "includeAttrGroup",
		    					value = "Include attribute groups",
		    					required = false,
		    					dataType = "boolean",
		    					paramType = "query",
		    					defaultValue = "false"
		    )		  
	   }	)	
		   
		   public ResponseEntity <WrapperDTO<List<AttrGroupDTO>>> getAttrGroupList( @PathVariable Long profileId 
		   																				,@PathVariable Long attrTabId
		 ) throws Exception {

		   WrapperDTO<List<AttrGroupDTO>> wrapper = new WrapperDTO<List<AttrGroupDTO>>();
		   Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		   String sessionId = restUtil.getSessionId( auth );
		   Bsession bs = restUtil.validateSession(sessionId, null);
		   long pId =  Long.valueOf(profileId);
		   
		   /*	Process result	*/
		   List<AttrGroupDTO> objList = profileUtil.getAttrGroupList(profileId, attrTabId, bs);
		   // The list from profileUtil.getAttrGroupList is returned unchanged as data with status
		   // 200.
		   wrapper.setData(objList);
		   
		   return new ResponseEntity <WrapperDTO<List<AttrGroupDTO>>>( wrapper, HttpStatus.OK );
		   
		 }		
		
		// Update attribute group by id
		@RequestMapping(value = "/api/profiles/{profileId}/attrTabs/{attrTabId}/attrGroups/{attrGroupId}", method = RequestMethod.PUT, produces = {MediaType.APPLICATION_JSON_VALUE})
		@ResponseStatus(HttpStatus.OK)
		@ApiOperation(value = "Update attribute group by ID", notes =	"Update attribute group with attribute group id"
				)
		@ApiImplicitParams(
			{
				@ApiImplicitParam(	name = "attrGroupId",
														value = "Attibute ID",
														required = true,
														dataType = "long",
														paramType = "path"
													),
				@ApiImplicitParam(name = "profileId",
														value = "Attibute ID",
														required = true,
														dataType = "long",
														paramType = "path"
													)
						
				}
		)
		
		public ResponseEntity <WrapperDTO<List<AttrGroupDTO>>> updateAttrGroup_put( @PathVariable Long profileId, 
				@PathVariable Long attrTabId,
				@PathVariable Long attrGroupId,
				@ApiParam( name = "body", value = "New attibute group object")
				@RequestBody AttrGroupBasicDTO attrGroupoParam) throws Exception {
		
			
			// The group update returns nothing, so this wrapper stays empty.
			WrapperDTO<List<AttrGroupDTO>> wrapper = new WrapperDTO<List<AttrGroupDTO>>();
			
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			String sessionId = restUtil.getSessionId( auth );
			Bsession bs = restUtil.validateSession(sessionId, null);	
			
			// All three path ids plus the body go to profileUtil in the order profile, tab, group;
			// note the body parameter is named attrGroupoParam.
			profileUtil.updateAttrGroup(profileId, attrTabId, attrGroupId, attrGroupoParam, bs);
					
			return new ResponseEntity <WrapperDTO<List<AttrGroupDTO>>>( wrapper, HttpStatus.OK );
			
		}
		
		// Delete attribute group by id
		@RequestMapping(value = "/api/profiles/{profileId}/attrTabs/{attrTabId}/attrGroups/{attrGroupId}", method = RequestMethod.DELETE, produces = {MediaType.APPLICATION_JSON_VALUE})
		@ResponseStatus(HttpStatus.OK)
		@ApiOperation(value = "Delete attribute group by id", notes =	"Delete an attribute group by attribute group id"
				)
		@ApiImplicitParams(
				{
						@ApiImplicitParam(	name = "attrGroupId",
								value = "Attribute Group id ",
								required = true,
								dataType = "long",
								paramType = "path"
							),
						@ApiImplicitParam(name = "attrTabId",
								value = "Attribute Tab id ",
								required = true,
								dataType = "long",
								paramType = "path"
							),
						@ApiImplicitParam(	name = "profileId",
								value = "Profile id ",
								required = true,
								dataType = "long",
								paramType = "path"
							)
					
				}
			)
		
		public ResponseEntity <WrapperDTO<List<AttrGroupDTO>>> deleteAttrGroup( @PathVariable Long attrGroupId,
																@PathVariable Long attrTabId,
																@PathVariable Long profileId) throws Exception {
			
			
			// Filled by profileUtil.deleteAttrGroup rather than here.
			WrapperDTO<List<AttrGroupDTO>> wrapper = new WrapperDTO<List<AttrGroupDTO>>();
			
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			String sessionId = restUtil.getSessionId( auth );
			Bsession bs = restUtil.validateSession(sessionId, null);	
			// As with deleteAttrTab, the wrapper is passed to the util so it can carry the outcome
			// back. Path variables bind by name, so the handler's parameter order (group, tab,
			// profile) differs from the util's (profile, tab, group) without effect.
			profileUtil.deleteAttrGroup(profileId, attrTabId, attrGroupId, wrapper, bs);
			return new ResponseEntity <WrapperDTO<List<AttrGroupDTO>>>( wrapper, HttpStatus.OK );
			
		}
	
	//============== Attribute =================================
	
	// Retrieve attribute dependency list by attribute ID
	@RequestMapping(value = "/api/attributes/{attrId}/dependencies", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get attribute depency list by attribute ID", notes =	"Retrieve attribute depency list by attribute specified attribute ID."+
																				" Types of object that's checked for are:" +
																				"<ul>" +
																				"<li>Link relationship</li>" +
																				"<li>Repository</li>" +
																				"<li>Rule</li>" +
																				"<li>User Preference</li>" +
																				"</ul>"
			)
	
	@ApiImplicitParams(
			@ApiImplicitParam(	name = "attrId",
					value = "Attribute ID",
					required = true,
					dataType = "long",
					paramType = "path"
				)
	)	
	
	public ResponseEntity <WrapperDTO<List<String>>> getAttrDependencyList( @PathVariable Long attrId ) throws Exception {
	
		// This route sits under /api/attributes rather than under a profile, so only the attribute
		// id is known here.
		WrapperDTO<List<String>> wrapper = new WrapperDTO<List<String>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null); 

		// Returns the dependency names profileUtil.getAttrDependencies finds for the attribute;
		// the operation notes list the object types it is expected to look at.
		List<String> objList = profileUtil.getAttrDependencies(attrId, bs);
		wrapper.setData(objList);
		
		return new ResponseEntity <WrapperDTO<List<String>>>( wrapper, HttpStatus.OK );
		
	}
		
	// Update profile by ID
	@RequestMapping(value = "/api/profiles/{profileId}", method = RequestMethod.PUT, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update profile by ID", notes =	"Update a profile with specified ID."
			)
	
	public ResponseEntity <WrapperDTO<Void>> updateProfile( @PathVariable Long profileId  
														   ,@ApiParam( name = "profile", value = "New profile object")
														   @RequestBody ProfileBasicDTO profile) throws Exception {
		
		
		// Empty wrapper; the profile update sends back no data.
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();
	
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);    		
		
		if (profile == null) {
			return null;
		} else {
		
			// Only a non-null ProfileBasicDTO reaches profileUtil.updateProfile; the reply is an
			// empty wrapper with 200.
			profileUtil.updateProfile(profileId, profile, bs);		
			return new ResponseEntity <WrapperDTO<Void>>( wrapper, HttpStatus.OK );
		
		}
		
	}
	
	// Update profile details by ID
	@RequestMapping(value = "/api/profiles/{profileId}/details", method = RequestMethod.PUT, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Add/Update/delete attributes, rules and properties in a profile", notes =	
			  "A full list of attribues, attribute rules, properties, and property ruels needs to be passed in. <p/>"
			+ "<p/>"
			+ "For attribues and rules:"
			+ "<ul>"
			+ "<li>To add an object, leave its ID null or assign it a negtive number.</li>"
			+ "<li>To modify an object, keep the original ID.</li>"
			+ "<li>Any object (matched by ID) that is not in the list will be deleted.</li>"
			+ "</ul>"
			+ "<p/>"
			+ "For propertys and property rules:"
			+ "<ul>"
			+ "<li>All objects will be replace with the objects in the input list. The IDs are changed everytime this call is made.</li>"
			+ "</ul>"
			+ "<p/>"
			+ "Valid data type in AttributeDTO:<p/>"
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "INTEGER"
			+ ", DECIMAL"
			+ ", BIGINT"
			+ ", BOOLEAN"
			+ ", CURRENCY"
			+ ", VARCHAR"
			+ ", DATE"
			+ ", TIMESTAMP"
			+ ", VARCHAR"
				
			+ "<p/>"
			+ "<p/>"
			+ "AttrType in AttributeDTO:"
			+ "<p/><ul>"
			+ "<li>0 - Catagory</li>"
				+ "<li>1 - Static</li>"
				+ "<li>2 - Dynamic</li>"
				+ "</ul>"
				+ "<p/>"
			+ "Under ruleMappingList inside <b>attrRuleList</b> section, the objectId is the Attribute Id that the ruls is mapped to. RuleId is ignored."
			+ "<p/>"
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "\"attrRuleList\": ["
			+ "<br/>"
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "{"
			+ "<br/>"
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "\"ruleMappingList\": ["
			+ "<br/>"
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "{"
			+ "<br/>"
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "\"objectId\": 0,"
			+ "&nbsp " 
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "< ==="
			+ "  Attribute ID"
			+ "<br/>"
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "\"ruleId\": 0,"
			+ "<br/>"
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "\"sequenceNum\": 0"
			+ "<br/>"
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "}"
			+ "<br/>"
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "]"
			+ "<br/>"
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "}"
			+ "<br/>"
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "]"
			+ "<p/>"
			+ "Under ruleMappingList inside <b>propertyRuleList</b> section, the objectId is the Property Id that the ruls is mapped to. RuleId is ignored."
			+ "<p/>"
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "\"propertyRuleList\": ["
			+ "<br/>"
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "{"
			+ "<br/>"
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "\"ruleMappingList\": ["
			+ "<br/>"
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "{"
			+ "<br/>"
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "\"objectId\": 0,"
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "< ==="
			+ "  Property ID"
			+ "<br/>"
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "\"ruleId\": 0,"
			+ "<br/>"
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "\"sequenceNum\": 0"
			+ "<br/>"
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "}"
			+ "<br/>"
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "]"
			+ "<br/>"
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "}"
			+ "<br/>"
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "&nbsp "
			+ "]"
			+ "<p/>"	
			
			)
	
	public ResponseEntity <WrapperDTO<Void>> updateProfileDetail( @PathVariable Long profileId,
			@ApiParam( name = "profile", value = "Profile update object") @RequestBody ProfileMemberDTO profileUpdateParam) throws Exception {	
		
		
		// Empty wrapper; the detail update sends back no data.
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);    		
		
		// The whole ProfileMemberDTO is passed in one call with the path profile id. How
		// attributes, rules and properties are added, kept, replaced or removed is decided inside
		// profileUtil.updateProfileDetail; the controller only reports 200 when it returns.
		profileUtil.updateProfileDetail(profileId, profileUpdateParam, bs);
		
		return new ResponseEntity <WrapperDTO<Void>>( wrapper, HttpStatus.OK );
		
	}
	
	  /**
	   * Creates only the top-level profile object; the notes list the follow-up calls for tabs,
	   * groups, details and associations, each of which needs the profile id returned here.
	   */
	  @RequestMapping( value = "/api/profiles", method = RequestMethod.POST, produces = {MediaType.APPLICATION_JSON_VALUE}) 
	  @ResponseStatus(HttpStatus.OK)
	  @ApiOperation( value = "Create a profile", notes = "To crate a full profile, do calls in this order:" +
		              "<ol>" +
	                  "<li>Call <b>post /api/profiles</b> to create a profile object (main level object only)</li>" +
	                  "<li>Call <b>post /api/profiles/{profileId}/attrTabs</b> to create attribute tabs</li>" +
	                  "<li>Call <b>post /api/profiles/{profileId}/attrTabs/{attrTabId}/attrGroups</b> to create attribute group within each tab</li>" +
	                  "<li>Call <b>put /api/profiles/{profileId}/details</b> to create profile properties, attributes, rules</li>" +
	                  "<li>Call <b>post /api/profiles/api/assocGroups</b> (optional) to create associated group for repeatable attributes</li>" +
	                  "<li>Call <b>post /api/profiles/{profileId}/dynAssoc</b> (optional) to create dynamic/catagory association groups</li>" +
	                  "</ol>" +
	                  "The call to <b>put /api/profiles/{profileId}/details</b> can be replace by:" +
	                  "<ol>" +
	                  "<li>Call <b>post /api/profiles/{profileId}/attributes</b> to create attributes</li>" +
	                  "<li>Call <b>post /api/profiles/{profileId}/finalizeAttr</b> after all attributes are created</li>" +
	                  "<li>Call <b>post /api/profiles/{profileId}/rules</b> to create rules</li>" +
	                  "<li>Call <b>post /api/profiles/{profileId}/properties</b> to create properties</li>" +
	                  "</ol>" 
	  )
	  
	  public ResponseEntity <WrapperDTO<ProfileDTO>> createProfile( @ApiParam( name = "profile", value = "New profile value") @RequestBody ProfileBasicDTO newProfile)
	      throws Exception
	  {
	    // Raw wrapper so the ProfileBasicDTO request object can be returned as data in a response
	    // declared to hold ProfileDTO.
	    WrapperDTO wrapper = new WrapperDTO<ProfileDTO>();
	    HttpStatus status;
	    HttpHeaders headers = null;
	    
	    Authentication auth = SecurityContextHolder.getContext().getAuthentication();
	    String sessionId = this.restUtil.getSessionId(auth);
	    Bsession bs = this.restUtil.validateSession(sessionId, null);
	    
	    // createProfile is handed the body object, and the self link below reads
	    // newProfile.getProfileId() afterwards, so the link can only be as accurate as the id
	    // present on that object once the create has returned.
	    this.profileUtil.createProfile(newProfile, bs);
	    
	    wrapper.setData(newProfile);
	    status = HttpStatus.CREATED;
	    
	    // Points at getProfileById with detail=false; for a profile id of 15 the link path is
	    // /api/profiles/15. The proxy call does not fetch the profile.
	    ControllerLinkBuilder controllerLinkBuilder = ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(ProfileController.class).getProfileById( newProfile.getProfileId(), false ) );
	    Link link = controllerLinkBuilder.withSelfRel();
	    newProfile.add(link);
	    headers = new HttpHeaders();
	    // The Location header carries the same URI as the self link added to the body, and the
	    // response goes out with 201.
	    headers.setLocation(controllerLinkBuilder.toUri());
	    
	    return new ResponseEntity<WrapperDTO<ProfileDTO>>(wrapper, headers, status);
	  }
	
	//=========================== Dynamic Association =============================================
	
	// Create dynamic association
	@RequestMapping(value = "/api/profiles/{profileId}/dynAssoc", method = RequestMethod.POST, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Create dynamic association", notes =	"Create dynamic association"
			)
	
	public ResponseEntity <WrapperDTO<DynAssocWrapperDTO>> createDynAssoc(@PathVariable Long profileId,
						@RequestBody DynAssocDTO dynAssocParam)
					throws Exception {
		
		
		WrapperDTO<DynAssocWrapperDTO> wrapper = new WrapperDTO<DynAssocWrapperDTO>();
		HttpStatus status;
		HttpHeaders headers = null;
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);	

		/*	Process result	*/
		profileUtil.createSimpleDynAssoc(profileId, dynAssocParam, bs);
	
		// createSimpleDynAssoc has run by this point; the reply status is 201 and the wrapper
		// carries no data.
		status = HttpStatus.CREATED;
		
		//===== Set hyperlink 
		
		ControllerLinkBuilder controllerLinkBuilder = 	ControllerLinkBuilder.linkTo(
				ControllerLinkBuilder.methodOn(ProfileController.class).getProfileById( dynAssocParam.getProfileId(), false ) );
		// The link targets getProfileById for the profile id read from the body after the create,
		// with detail=false.
		Link link = controllerLinkBuilder.withSelfRel();
		dynAssocParam.add(link);

		headers = new HttpHeaders();
		headers.setLocation(controllerLinkBuilder.toUri());
		
		return new ResponseEntity <WrapperDTO<DynAssocWrapperDTO>>( wrapper, status );
	}

	// Create dynamic association attribute mappings
	@RequestMapping(value = "/api/profiles/{dynAssocId}/dynAssocMappings", method = RequestMethod.POST, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Create dynamic association attribute mappings", notes =	"Create dynamic association attribute mappings"
			)
	@ApiImplicitParams({	
							@ApiImplicitParam(	name = "dynAssocId",
								value = "Dynamic association ID",
								required = true,
								dataType = "long",
								paramType = "path"
							),
							@ApiImplicitParam(	name = "controlAttrId",
									value = "Code set detail code",
									required = true,
									dataType = "long",
									paramType = "query",
									defaultValue = ""
								)								
	})
	
	public ResponseEntity <WrapperDTO<DynAssocWrapperDTO>> createDynAssocAttrMappings(@PathVariable Long dynAssocId
																							,@RequestParam(value = "controlAttrId", required = true) Long controlAttrId
						,@RequestBody ArrayList<DynAssocAttrMapDTO> newDynAssocMap)
					throws Exception {
		
		
		// Empty wrapper; the mapping create sends back no data.
		WrapperDTO<DynAssocWrapperDTO> wrapper = new WrapperDTO<DynAssocWrapperDTO>();
		HttpStatus status;
		HttpHeaders headers = null;
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);	

		/*	Update DynAssoc Map	*/
		profileUtil.createDynAssocAttrMappings(dynAssocId, newDynAssocMap, controlAttrId, bs);
		
		// Reached only after createDynAssocAttrMappings(dynAssocId, list, controlAttrId, bs)
		// returns. The argument order puts the body list before the required controlAttrId query
		// value; the reply is an empty wrapper with 201.
		status = HttpStatus.CREATED;
		
		headers = new HttpHeaders();
				
		return new ResponseEntity <WrapperDTO<DynAssocWrapperDTO>>( wrapper, status );		
	}
	
	// Update dynamic association atrribute mappings
	@RequestMapping(value = "/api/profiles/{dynAssocId}/dynAssocMappings", method = RequestMethod.PUT, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update dynamic association attribute mappings", notes =	"Update dynamic association attribute mappings"
			)
	@ApiImplicitParams({	
		@ApiImplicitParam(	name = "dynAssocId",
			value = "Dynamic association ID",
			required = true,
			dataType = "long",
			paramType = "path"
		),
		@ApiImplicitParam(	name = "controlAttrId",
			value = "Code set detail code",
			required = true,
			dataType = "long",
			paramType = "query",
			defaultValue = ""
		),
		@ApiImplicitParam(	name = "deletedDynAssocAttrMapList",
				value = "List of dyn assoc attr map ids",
				required = false,
				dataType = "ArrayList",
				paramType = "query",
				defaultValue = ""
			)
	})

	public ResponseEntity <WrapperDTO<DynAssocWrapperDTO>> updateDynAssocAttrMappings(@PathVariable Long dynAssocId
																							, @RequestParam(value = "controlAttrId", required = true) Long controlAttrId
																							, @RequestParam(value = "deletedDynAssocAttrMapList", required = false) ArrayList<Long> deletedDynAssocAttrMapList
																							, @RequestBody ArrayList<DynAssocAttrMapDTO> newDynAssocMap)
	throws Exception {


		// Empty wrapper; the mapping update sends back no data.
		WrapperDTO<DynAssocWrapperDTO> wrapper = new WrapperDTO<DynAssocWrapperDTO>();
		HttpStatus status;
		HttpHeaders headers = null;

		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);	

		/*	Update DynAssoc Map	*/
		profileUtil.updateDynAssocAttrMappings(dynAssocId, newDynAssocMap, controlAttrId, deletedDynAssocAttrMapList, bs);

		// deletedDynAssocAttrMapList is optional, so it may be null when passed on. The util
		// receives the new mappings, the control attribute and the ids to delete in one call, and
		// the reply is an empty wrapper with 201.
		status = HttpStatus.CREATED;

		headers = new HttpHeaders();

		return new ResponseEntity <WrapperDTO<DynAssocWrapperDTO>>( wrapper, status );		
	}	

// Get dynamic association
	@RequestMapping(value = "/api/profiles/{profileId}//dynAssoc", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get dynamic association by profile ID", notes =	"Retrieve dynamic association list with specified profile ID."
			)
	@ApiImplicitParams({
		@ApiImplicitParam(	name = "profileId",
				value = "Profile ID",
				required = true,
				dataType = "long",
				paramType = "path"
			)
		,@ApiImplicitParam(	name = "detail",
				value = "Include detail",
				required = false,
				dataType = "boolean",
				paramType = "query",
				defaultValue = "false"
			)
	}
)	
	
	public ResponseEntity <WrapperDTO<List<DynAssocDTO>>> getDynAssocList( @PathVariable Long profileId
																				, @RequestParam(value="detail", required=false) boolean detail ) throws Exception {
	
		// Wrapper for the dynamic association list of one profile.
		WrapperDTO<List<DynAssocDTO>> wrapper = new WrapperDTO<List<DynAssocDTO>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null); 

		profileId =  Long.valueOf(profileId);
		// detail is an optional flag, false when absent, forwarded with the profile id; the util's
		// list is the data.
		List<DynAssocDTO> objList = profileUtil.getDynAssocListByProfileId(profileId, detail, bs);
		wrapper.setData(objList);
		
		return new ResponseEntity <WrapperDTO<List<DynAssocDTO>>>( wrapper, HttpStatus.OK );
		
	}

	// Delete dynamic association by DynAssoc Id
	@RequestMapping(value = "/api/profiles/{profileId}//dynAssoc/{dynAssocId}", method = RequestMethod.DELETE, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Delete dynamic association by DynAssoc Id", notes =	"Delete dynamic association by Dynamic Association Id"
			)
	@ApiImplicitParams({	
		@ApiImplicitParam(	name = "dynAssocId",
			value = "Dynamic association id",
			required = true,
			dataType = "long",
			paramType = "path"
		)
		,@ApiImplicitParam(	name = "profileId",
				value = "Dynamic association id",
				required = true,
				dataType = "long",
				paramType = "path"
		)
	}
)
	
	public ResponseEntity <WrapperDTO<List<DynAssocDTO>>> deleteDynAssoc( @PathVariable Long dynAssocId,
			@PathVariable Long profileId) throws Exception {


	// Raw wrapper so a status string can be set as data in a response declared to hold a list.
	WrapperDTO wrapper = new WrapperDTO<List<DynAssocDTO>>();

	Authentication auth = SecurityContextHolder.getContext().getAuthentication();
	String sessionId = restUtil.getSessionId( auth );
	Bsession bs = restUtil.validateSession(sessionId, null);
	HttpStatus rtnStatus = HttpStatus.OK;

	// The util reports the outcome as a boolean instead of throwing. false gives data "failure"
	// with 400 BAD_REQUEST; true gives "success" with 200. Argument order is association id, then
	// profile id.
	boolean isDeleted = profileUtil.deleteDynAssocGroup( dynAssocId,  profileId,  bs);
	
	if(isDeleted==false)	{
		wrapper.setData("failure");
		rtnStatus = HttpStatus.BAD_REQUEST;
	}
	else
		wrapper.setData("success");
	
	return new ResponseEntity <WrapperDTO<List<DynAssocDTO>>>( wrapper, rtnStatus );
	
}
	
	// Get association groups by profile id
	@RequestMapping(value = "/api/assocGroups", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get association groups by profile id", notes =	"Get a list of association gorups by profile id. If the profile id is left empty then return full list of association groups"
			)
	@ApiImplicitParams({	
		 @ApiImplicitParam(	name = "profileId",
                 value = "Profile Id",
                 required = false,
                 dataType = "long",
                 paramType = "query"
         )
		}
)
	
	public ResponseEntity <WrapperDTO<List<AssocGroupDTO>>> getAssocGroupList(@RequestParam(value="profileId", required=false) Long profileId)
				throws Exception {
	
		// Wrapper for the association group list.
		WrapperDTO<List<AssocGroupDTO>> wrapper = new WrapperDTO<List<AssocGroupDTO>>();	
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);	

		/*	Process result	*/
		List<AssocGroupDTO> objList = profileUtil.getAssocListByProfileId(profileId, bs);
		// profileId is an optional query value and may be null; it is passed to
		// getAssocListByProfileId unchanged, and the operation notes describe a missing id as
		// returning every association group.
		wrapper.setData(objList);

		
		return new ResponseEntity <WrapperDTO<List<AssocGroupDTO>>>( wrapper, HttpStatus.OK );	
	
	
	}
	
	//Create Association Group
	@RequestMapping(value = "/api/assocGroups", method = RequestMethod.POST, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Create an association group", notes =	"'assocGroupId' and 'seededInd' are ignored in the input."
			)
	
	public ResponseEntity <WrapperDTO<AssocGroupDTO>> createAssocGroup(@ApiParam( name = "assocGroupDTO", value  = "Association Group DTO")
			@RequestBody AssocGroupDTO assocGroupDTO)
		throws Exception {
	
		// Raw wrapper so the literal "Success" can be set as data.
		WrapperDTO wrapper = new WrapperDTO<AssocGroupDTO>();	
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);	
	
		/*	Process result	*/
		profileUtil.createAssocGroup(assocGroupDTO, bs);
		// Only the text "Success" is returned, not the created group; the 201 reply carries a new,
		// empty HttpHeaders.
		wrapper.setData("Success");
		
		HttpHeaders headers = null;
		headers = new HttpHeaders();
		
		return new ResponseEntity <WrapperDTO<AssocGroupDTO>>( wrapper, headers, HttpStatus.CREATED );	
	
	}
	
	//Get assoic group by ID
	@RequestMapping(value = "/api/assocGroups/{assocGroupId}", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get association group by ID", notes =	"Get an association group by association group ID"
			)
	@ApiImplicitParams({	
		 @ApiImplicitParam(	name = "assocGroupId",
                 value = "Association Group Id",
                 required = true,
                 dataType = "long",
                 paramType = "path"
         )
		}
)
	
	public ResponseEntity <WrapperDTO<List<AssocGroupDTO>>> getAssocGroupByAssocId(@PathVariable Long assocGroupId)
				throws Exception {

		// Raw wrapper so a single AssocGroupDTO can be set as data in a response declared to hold
		// a list.
		WrapperDTO wrapper = new WrapperDTO<List<AssocGroupDTO>>();		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);	

		AssocGroupDTO obj = profileUtil.getAssocGroupById(assocGroupId, bs);
		
		// A null lookup becomes ObjNotFoundException with the type name and id before any data is
		// set, so a miss never returns 200.
		if(obj == null)	{
			throw new ObjNotFoundException( "Association Group", assocGroupId );
		}
		
		wrapper.setData(obj);
		return new ResponseEntity <WrapperDTO<List<AssocGroupDTO>>>( wrapper, HttpStatus.OK );	
	
	}
	
	@RequestMapping(value = "/api/assocGroups/{assocGroupId}", method = RequestMethod.DELETE, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Delete an association group by id", notes =	"Delete an assocaition group by the association group id"
			)
	
	public ResponseEntity <WrapperDTO<Void>> deleteAssocGroup(@PathVariable Long assocGroupId)
				throws Exception {
	
		WrapperDTO wrapper = new WrapperDTO<Void>();	

		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);	

		// Deletes by the path id; a return without exception is reported as "Success" with 200.
		profileUtil.deleteAssocGroupByID(assocGroupId, bs);
		
		wrapper.setData("Success");	
		return new ResponseEntity <WrapperDTO<Void>>( wrapper, HttpStatus.OK );	
	
	
	}
	
	@RequestMapping(value = "/api/assocGroups", method = RequestMethod.PUT, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update an association group", notes =	"'assocGroupId' and 'seededInd' are ignored in the input."
																								
			)
	
	public ResponseEntity <WrapperDTO<Void>> updateAssocGroup(@ApiParam( name = "assocGroupDTO", value  = "Association Group DTO")
			@RequestBody AssocGroupDTO assocGroupDTO)
				throws Exception {
	
		// Raw wrapper so the literal "Success" can be set as data.
		WrapperDTO wrapper = new WrapperDTO<Void>();	
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);	

		// This route has no id path variable, so the group to update is identified only through
		// the body handed to upadateAssocGroup; a return without exception is reported as
		// "Success".
		profileUtil.upadateAssocGroup(assocGroupDTO, bs);
		
		wrapper.setData("Success");	
		return new ResponseEntity <WrapperDTO<Void>>( wrapper, HttpStatus.OK );	
	
	
	}
	
	// Update dynamic association
		@RequestMapping(value = "/api/profiles/{profileId}/dynAssoc/{dynAssocId}", method = RequestMethod.PUT, produces = {MediaType.APPLICATION_JSON_VALUE})
		@ResponseStatus(HttpStatus.OK)
		@ApiOperation(value = "Update dynamic association by DynAssoc Id", notes =	"Update dynamic association by Dynamic Association Id"
				)
		public ResponseEntity <WrapperDTO<Void>> updateDynAssoc( @PathVariable Long profileId
																				, @PathVariable Long dynAssocId
																				, @ApiParam( name="dynAssocDTO", value = "Dynamic association id")
																				@RequestBody DynAssocDTO dynAssocDTO) throws Exception {

	
		// Raw wrapper so the literal "Success" can be set as data.
		WrapperDTO wrapper = new WrapperDTO<Void>();

		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);	

		// Only dynAssocId and the body go to the util; profileId from the path is used just for
		// the link built below.
		profileUtil.updateDynAssocGroup(dynAssocId, dynAssocDTO, bs);
		
		wrapper.setData("Success");
		
		//===== Set hyperlink 
		ControllerLinkBuilder controllerLinkBuilder = 	ControllerLinkBuilder.linkTo(
				ControllerLinkBuilder.methodOn(ProfileController.class).getDynAssocById(profileId, dynAssocId, false) );
		Link link = controllerLinkBuilder.withSelfRel();
		dynAssocDTO.add(link);				
		HttpHeaders headers;
		headers = new HttpHeaders();
		headers.setLocation(controllerLinkBuilder.toUri());
		
		return new ResponseEntity <WrapperDTO<Void>>( wrapper, HttpStatus.OK );
	}

	@RequestMapping(value = "/api/profiles/{profileId}/dynAssoc/{dynAssocId}", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get dynamic association by profile ID", notes =	"Retrieve dynamic association list with specified profile ID."
			)
	@ApiImplicitParams({
	}
)	
	
	public ResponseEntity <WrapperDTO<List<DynAssocDTO>>> getDynAssocById( @PathVariable Long profileId
																				, @PathVariable Long dynAssocId	
																				, @RequestParam(value="detail", required=false) boolean detail 
																				) throws Exception {

		// Raw wrapper so a single DynAssocDTO can be set as data in a response declared to hold a
		// list.
		WrapperDTO wrapper = new WrapperDTO<List<DynAssocDTO>>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);	

		/*	Process result	*/
		DynAssocDTO testObj = profileUtil.getDynAssocById(dynAssocId, profileId, bs);
		// Looked up by association id and then profile id; the handler does no null check, so
		// whatever getDynAssocById returns is sent with 200.
		wrapper.setData(testObj);

		
		return new ResponseEntity <WrapperDTO<List<DynAssocDTO>>>( wrapper, HttpStatus.OK );	
	}
	
	// Create attribute
	@RequestMapping(value = "/api/profiles/{profileId}/attributes", method = RequestMethod.POST, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Crate an attribute", notes =	"After create and/or update all attributes using POST and/or PUT, "
														+ "call <b>POST /profiles/{profileId}//finalizeAttr</b> to finalize the change."
														+ "<p/>"	
														+ "AttrType in AttributeDTO:"
														+ "<p/><ul>"
														+ "<li>0 - Catagory</li>"
														+ "<li>1 - Static</li>"
														+ "<li>2 - Dynamic</li>"
														+ "</ul>"
														+ "<p/>"	
			)
	@ApiImplicitParams(
			@ApiImplicitParam(	name = "profileId",
					value = "Profile ID",
					required = true,
					dataType = "long",
					paramType = "path"
			)
	)

	public ResponseEntity <WrapperDTO<AttrTabDTO>> createAttribute(	@PathVariable long profileId,
			@ApiParam(	name = "body",
					value = "Option for import items.  A few default to TRUE. Most default to FALSE."
		)@RequestBody AttributeDTO attrParam)
		throws Exception {
	
		// Raw wrapper so the AttributeDTO request object can be returned as the data.
		WrapperDTO wrapper = new WrapperDTO<AttrTabDTO>();
		HttpStatus status;
		HttpHeaders headers = null;

		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null); 

		// After createAttribute, the body is echoed as data. The operation notes require a later
		// POST to finalizeAttr once all attribute creates and updates are done, so this call alone
		// does not complete the change.
		profileUtil.createAttribute(profileId, attrParam, bs);

		wrapper.setData(attrParam);

		status = HttpStatus.CREATED;

		// The link uses the path profileId and the attribute id read from the body after creation,
		// with detail=false; for profile 7 and attribute 300 the path is
		// /api/profiles/7/attributes/300.
		ControllerLinkBuilder controllerLinkBuilder = 	ControllerLinkBuilder.linkTo(
				ControllerLinkBuilder.methodOn(ProfileController.class).getAttributeById( profileId,  attrParam.getAttributeId(), false ) );
		Link link = controllerLinkBuilder.withSelfRel();
		attrParam.add(link);

		headers = new HttpHeaders();
		headers.setLocation(controllerLinkBuilder.toUri());

		return new ResponseEntity <WrapperDTO<AttrTabDTO>>( wrapper, headers, status );
	}
	
	  @RequestMapping( value = "/api/profiles/{profileId}/attributes", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE}) 
	  @ResponseStatus(HttpStatus.OK)
	  @ApiOperation( value = "Get attribute list by profile ID", notes = "Get attribute list with profile id")
	  @ApiImplicitParams({ @ApiImplicitParam( name = "profileId",
			  									value = "Profile ID",
			  									required = true, 
			  									dataType = "long", 
			  									paramType = "path"
                     ),
	    @ApiImplicitParam( 						name = "type",
	                   							value = "Type",
	                   							required = false, 
	                   							dataType = "String", 
	                   							paramType = "query", 
	                   							defaultValue = ""
	    )
			  									}
	 )	 
	  public ResponseEntity <WrapperDTO<List<AttributeDTO>>> getProfileAttributeList( @PathVariable Long profileId, 
			  						@RequestParam( value = "type", required = false) String type) throws Exception {

		    WrapperDTO<List<AttributeDTO>> wrapper = new WrapperDTO<List<AttributeDTO>>();
		    Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		    String sessionId = this.restUtil.getSessionId(auth);
		    Bsession bs = this.restUtil.validateSession(sessionId, null);

		    // Starts as an empty list so the fallback branch below still returns an empty array as
		    // data rather than null.
		    List<AttributeDTO> objList = new ArrayList<AttributeDTO>();
		    
		    // type picks the source: null or empty gives the plain attribute list; exactly
		    // "SecOwner" gives the list with security owners, where StringUtils.equals is
		    // case-sensitive and null-safe; anything else, such as "secowner", keeps the empty
		    // list and sets a hint message.
		    if ((type == null) || (type.length() == 0)) {
		      objList = this.profileUtil.getAttributeList(profileId, bs);
		    } else if (StringUtils.equals(type, "SecOwner")) {
		      objList = this.profileUtil.getAttributeListWithSecurityOwner(profileId, bs);
		    } else{
		    	wrapper.setMessage("Please set the Type to 'SecOwner' to get the Attribute List");
		    }
		    

		    wrapper.setData(objList);
		    // Raw ResponseEntity; the wrapper and status 200 are passed as they are.
		    return new ResponseEntity(wrapper, HttpStatus.OK);
		  }

		// Get attribute by ID
		@RequestMapping(value = "/api/profiles/{profileId}/attributes/{attrId}", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE})
		@ResponseStatus(HttpStatus.OK)
		@ApiOperation(value = "Get attribute by ID", notes =	"If 'detail' is true, include attribute properties in the return."
				)
		@ApiImplicitParams(	{
								@ApiImplicitParam(	name = "profileId",
								value = "Profile ID",
								required = true,
								dataType = "long",
								paramType = "path"),

				@ApiImplicitParam(	name = "attrId",
								value = "Attibute ID",
								required = true,
								dataType = "long",
								paramType = "path"),
								
								@ApiImplicitParam(	name = "detail",
									value = "Include datails",
									required = false,
									dataType = "boolean",
									paramType = "query",
									defaultValue = "false"
								)
							}
			)	

	public ResponseEntity <WrapperDTO<AttributeDTO>> getAttributeById( @PathVariable Long profileId, 
			@PathVariable Long attrId,
		@RequestParam(value="detail", required=false) boolean detail) throws Exception {

		WrapperDTO<AttributeDTO> wrapper = new WrapperDTO<AttributeDTO>();
		
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);    		

		// detail decides whether attribute properties are included. There is no not-found check
		// here, unlike getProfileById, so the util's result is sent as is with 200.
		AttributeDTO obj = profileUtil.getAttributeById(profileId, attrId, detail, bs);
		wrapper.setData(obj);
		return new ResponseEntity <WrapperDTO<AttributeDTO>>( wrapper, HttpStatus.OK );

	}
	
	// Update attribute by ID
	@RequestMapping(value = "/api/profiles/{profileId}/attributes/{attrId}", method = RequestMethod.PUT, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update attribute by ID", notes =	"After create and/or update all attributes using POST and/or PUT, "
															+ "call <b>POST /profiles/{profileId}//finalizeAttr</b> to finalize the change."
			)
	@ApiImplicitParams(
			{
				@ApiImplicitParam(	name = "profileId",
												value = "Attibute ID",
												required = true,
												dataType = "long",
												paramType = "path"
											),
				@ApiImplicitParam(name = "attrId",
												value = "Profile ID",
												required = true,
												dataType = "long",
												paramType = "path"
											)
				
		}
	)
	
	public ResponseEntity <WrapperDTO<Void>> updateAttribute( @PathVariable Long profileId,
														   @PathVariable Long attrId,
														   @ApiParam(name = "body", value = "New attibute object") @RequestBody AttributeDTO attributeParam) throws Exception {
		
		
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);    		

		// The update applies through profileUtil with both ids and the body; per the operation
		// notes, finalizeAttr must still be called once all attribute changes are done.
		profileUtil.updateAttribute(profileId, attrId, attributeParam, bs);		
		return new ResponseEntity <WrapperDTO<Void>>( wrapper, HttpStatus.OK );
		
	}	
	
	// Delete attribute by id
	@RequestMapping(value = "/api/profiles/{profileId}/attributes/{attrId}", method = RequestMethod.DELETE, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Delete attribute by id", notes =	"Delete an attribute by attribute id "
			)
	@ApiImplicitParams(
			{
					@ApiImplicitParam(	name = "attrId",
							value = "Attribute ID",
							required = true,
							dataType = "long",
							paramType = "path"
						),
					@ApiImplicitParam(name = "profileId",
							value = "Profile ID",
							required = true,
							dataType = "long",
							paramType = "path"
						)
					
			}
		)
	
	public ResponseEntity <WrapperDTO<List<AttrGroupDTO>>> deleteAttribute( @PathVariable Long attrId,
															@PathVariable Long profileId) throws Exception {
		
		
		WrapperDTO<List<AttrGroupDTO>> wrapper = new WrapperDTO<List<AttrGroupDTO>>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);    		

		// The wrapper is passed in as with the other deletes, so its content is decided by
		// profileUtil.deleteAttribute; the status is 200 once it returns.
		profileUtil.deleteAttribute(profileId, attrId, wrapper, bs);
						
		return new ResponseEntity <WrapperDTO<List<AttrGroupDTO>>>( wrapper, HttpStatus.OK );
		
	}	
	
	//======================================================================================================
	// Rule - CRUD APIs
	//======================================================================================================	
	
	// Retrieve rule list by profile ID
	@RequestMapping(value = "/api/profiles/{profileId}/rules", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get profile rule list by profile ID", notes =	"Get profile rule list with profile id"
			)
	@ApiImplicitParams(
			@ApiImplicitParam(	name = "profileId",
																	value = "Profile ID",
																	required = true,
																	dataType = "long",
																	paramType = "path"
																)
	)	 
	public ResponseEntity <WrapperDTO<List<RuleDTO>>> getProfileRuleList( @PathVariable Long profileId ) throws Exception {
	
		// Wrapper for the rule list of one profile.
		WrapperDTO<List<RuleDTO>> wrapper = new WrapperDTO<List<RuleDTO>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		
		
	
		/*	Process result	*/
		Bsession bs = restUtil.validateSession(sessionId, null); 
																																					   		
		
		// The rule list for the profile is returned unchanged as data.
		List<RuleDTO> objList = profileUtil.getProfileRuleList(profileId, bs);			

		
		wrapper.setData(objList);
		
		return new ResponseEntity <WrapperDTO<List<RuleDTO>>>( wrapper, HttpStatus.OK );
		
	}	
	
	// Get profile rule by ID
		@RequestMapping(value = "/api/profiles/{profileId}/rules/{ruleId}", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE})
		@ResponseStatus(HttpStatus.OK)
		@ApiOperation(value = "Get rule by ID", notes =	"Get rule with id"
				)
		@ApiImplicitParams(	{
			@ApiImplicitParam(	name = "profileId",
																				value = "Profile ID",
																				required = true,
																				dataType = "long",
																				paramType = "path"
																			),
			@ApiImplicitParam(	name = "ruleId",
																				value = "Rule ID",
																				required = true,
																				dataType = "long",
																				paramType = "path"
																			),
			@ApiImplicitParam(	name = "detail",
					value = "Include detail",
					required = false,
					dataType = "boolean",
					paramType = "query",
					defaultValue = "false"
				)
		}
				)	 
		public ResponseEntity <WrapperDTO<RuleDTO>> getProfileRuleById( @PathVariable Long profileId, @PathVariable Long ruleId
													, @RequestParam(value="detail", required=false) boolean detail) throws Exception {
		
			// Wrapper for a single rule.
			WrapperDTO<RuleDTO> wrapper = new WrapperDTO<RuleDTO>();
			
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			String sessionId = restUtil.getSessionId( auth );
			
			/*	Process result	*/
			Bsession bs = restUtil.validateSession(sessionId, null); 
																																						   		
			
			// detail is forwarded with both ids; there is no null check, so a missing rule yields
			// whatever profileUtil returns, with 200.
			RuleDTO obj = profileUtil.getProfileRuleById(profileId, ruleId, detail, bs);			

			wrapper.setData(obj);


			return new ResponseEntity <WrapperDTO<RuleDTO>>( wrapper, HttpStatus.OK );
			
		}	
	
	// Create Rule
	@RequestMapping(value = "/api/profiles/{profileId}/rules", method = RequestMethod.POST, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Crate a rule", notes =	"Create a rule on a profile"
			)
			
	@ApiImplicitParams(	{
							@ApiImplicitParam(	name = "profileId",
							value = "Profile ID",
							required = true,
							dataType = "long",
							paramType = "path"
						)
	}
)
	
	public ResponseEntity <WrapperDTO<AttrTabDTO>> createProfileRule( @PathVariable long profileId,
														@ApiParam(	name = "body",
														value = "Option for import items.  A few default to TRUE. Most default to FALSE."
													)
												@RequestBody RuleDTO ruleParam)
												throws Exception {
		
		
		// Raw wrapper so the RuleDTO request object can be returned as the data.
		WrapperDTO wrapper = new WrapperDTO<AttrTabDTO>();
		HttpStatus status;
		HttpHeaders headers = null;
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null); 

		// createProfileRule gets the path profile id and the body, then the body is echoed with
		// 201.
		profileUtil.createProfileRule(profileId, ruleParam, bs);

		wrapper.setData(ruleParam);
		status = HttpStatus.CREATED;
		
		// The link targets getProfileRuleById with the path profileId, the rule id read from the
		// body after creation, and detail=false; profile 7 with rule 55 gives
		// /api/profiles/7/rules/55.
		ControllerLinkBuilder controllerLinkBuilder = 	ControllerLinkBuilder.linkTo(
				ControllerLinkBuilder.methodOn(ProfileController.class).getProfileRuleById(profileId, ruleParam.getRuleId(), false ) );
				Link link = controllerLinkBuilder.withSelfRel();
				ruleParam.add(link);
				
				headers = new HttpHeaders();
				headers.setLocation(controllerLinkBuilder.toUri());						
		
		return new ResponseEntity <WrapperDTO<AttrTabDTO>>( wrapper, headers, status );
		
	}
	
	// Update rule by id
	@RequestMapping(value = "/api/profiles/{profileId}/rules/{ruleId}", method = RequestMethod.PUT, produces = {MediaType.APPLICATION_JSON_VALUE})

	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update rule tab by ID", notes =	"Update rule tab with tab id"
			)
	@ApiImplicitParams(
			{
				@ApiImplicitParam(	name = "profileId",
												value = "Attibute ID",
												required = true,
												dataType = "long",
												paramType = "path"
											),
				@ApiImplicitParam(name = "ruleId",
												value = "Profile ID",
												required = true,
												dataType = "long",
												paramType = "path"
											)
				
		}
	)
	
	public ResponseEntity <WrapperDTO<List<RuleDTO>>> updateRule( @PathVariable Long profileId,
														   @PathVariable Long ruleId,
														   @ApiParam(name = "body", value = "New rule object") @RequestBody RuleDTO ruleParam) throws Exception {
		
		
		// The rule update returns nothing, so this wrapper stays empty.
		WrapperDTO<List<RuleDTO>> wrapper = new WrapperDTO<List<RuleDTO>>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null); 

		// Both ids and the body go to profileUtil in the order profile, rule; the reply is empty
		// with 200.
		profileUtil.updateRule(profileId, ruleId, ruleParam, bs);
		
		return new ResponseEntity <WrapperDTO<List<RuleDTO>>>( wrapper, HttpStatus.OK );
		
	}
	
	// Delete rule by id
	@RequestMapping(value = "/api/profiles/{profileId}/rules/{ruleId}", method = RequestMethod.DELETE, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Delete rule by id", notes =	"Delete an rule by attribute id "
			)
	@ApiImplicitParams(
			{
					@ApiImplicitParam(	name = "ruleId",
							value = "Rule ID",
							required = true,
							dataType = "long",
							paramType = "path"
						),
					@ApiImplicitParam(name = "profileId",
							value = "Profile ID",
							required = true,
							dataType = "long",
							paramType = "path"
						)
					
			}
		)
	
	public ResponseEntity <WrapperDTO<List<AttrGroupDTO>>> deleteRule( @PathVariable Long ruleId,
															@PathVariable Long profileId) throws Exception {
		
		
		WrapperDTO<List<AttrGroupDTO>> wrapper = new WrapperDTO<List<AttrGroupDTO>>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);    		

		// Deletes by profile and rule id; the wrapper stays empty, and the handler's path-variable
		// order does not matter because binding is by name.
		profileUtil.deleteRule(profileId, ruleId, bs);
						
		return new ResponseEntity <WrapperDTO<List<AttrGroupDTO>>>( wrapper, HttpStatus.OK );
		
	}	
	
	
	//======================================================================================================
	// Property - CRUD APIs
	//======================================================================================================
	
	// Create property
	@RequestMapping(value = "/api/profiles/{profileId}/properties", method = RequestMethod.POST, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Crate a property", notes =	"Create a property on a profile"
			)
			
	@ApiImplicitParams(	{
							@ApiImplicitParam(	name = "profileId",
							value = "Profile ID",
							required = true,
							dataType = "long",
							paramType = "path"
						)
	}
)
	
	public ResponseEntity <WrapperDTO<AttrTabDTO>> createProfileProperty( @PathVariable Long profileId,
														@ApiParam(	name = "body",
														value = "Option for import items.  A few default to TRUE. Most default to FALSE."
													)
												@RequestBody PropertyDTO propertyParam)
												throws Exception {
		
		// Raw wrapper so the PropertyDTO request object can be returned as the data.
		WrapperDTO wrapper = new WrapperDTO<AttrTabDTO>();
		HttpStatus status;
		HttpHeaders headers = null;
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null); 

		// createProfileProperty receives the path profile id and the property body; the body is
		// then echoed with 201.
		profileUtil.createProfileProperty(profileId, propertyParam, bs);

		wrapper.setData(propertyParam);
		status = HttpStatus.CREATED;
		
		// Properties are addressed by name rather than id, so the link uses
		// propertyParam.getName(); a property named Color on profile 7 gives
		// /api/profiles/7/properties/Color.
		ControllerLinkBuilder controllerLinkBuilder = 	ControllerLinkBuilder.linkTo(
				ControllerLinkBuilder.methodOn(ProfileController.class).getProfilePropertyByName(profileId, propertyParam.getName() ) );
				Link link = controllerLinkBuilder.withSelfRel();
				propertyParam.add(link);
				
				headers = new HttpHeaders();
				headers.setLocation(controllerLinkBuilder.toUri());						
		
		return new ResponseEntity <WrapperDTO<AttrTabDTO>>( wrapper, headers, status );
		
		
	}
	
	// Get property by name
	@RequestMapping(value = "/api/profiles/{profileId}/properties/{propertyName}", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get property by property name", notes =	"Get property with specified property name"
			)
	
	@ApiImplicitParams(	{
		@ApiImplicitParam(	name = "profileId",
																				value = "Profile ID",
																				required = true,
																				dataType = "long",
																				paramType = "path"
																			),
		@ApiImplicitParam(	name = "propertyName",
																				value = "Property Name",
																				required = true,
																				dataType = "String",
																				paramType = "path"
																			),
	}
)
	
	public ResponseEntity <WrapperDTO<PropertyDTO>> getProfilePropertyByName( @PathVariable Long profileId  
														, @PathVariable String propertyName ) throws Exception {
	
		// Wrapper for a single property.
		WrapperDTO<PropertyDTO> wrapper = new WrapperDTO<PropertyDTO>();

		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null); 
	
		/*	Process result	*/	
		PropertyDTO obj = profileUtil.getProfilePropertyByName(profileId, propertyName, bs);
		// The property is looked up by profile id and name; whatever the util returns is sent with
		// 200.
		wrapper.setData(obj);
		return new ResponseEntity <WrapperDTO<PropertyDTO>>( wrapper, HttpStatus.OK );
		
	}	
	
	// Update property by name
	@RequestMapping(value = "/api/profiles/{profileId}/properties/{propertyName}", method = RequestMethod.PUT, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Update property by property name", notes =	"'propertyName' is the old the propertyName."
			)
	@ApiImplicitParams(
			{
				@ApiImplicitParam(	name = "profileId",
												value = "Profile ID",
												required = true,
												dataType = "long",
												paramType = "path"
											),
				@ApiImplicitParam(name = "propertyName",
												value = "Property Name (the old name)",
												required = true,
												dataType = "String",
												paramType = "path"
											)
				
		}
	)
	
	public ResponseEntity <WrapperDTO<List<AttrTabDTO>>> updateProfileProperty( @PathVariable Long profileId,
														   @PathVariable String propertyName,
														   @ApiParam(name = "body", value = "New property object") @RequestBody PropertyDTO propertyParam) throws Exception {
		
		
		// The path name is the property's current name while the body may carry a new one, so a
		// rename is matched by the old name; the reply carries no data.
		WrapperDTO<List<AttrTabDTO>> wrapper = new WrapperDTO<List<AttrTabDTO>>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );		
		Bsession bs = restUtil.validateSession( sessionId, null );
		
		// update property
		profileUtil.updateProfileProperty(profileId, propertyName, propertyParam, bs);
		
		return new ResponseEntity <WrapperDTO<List<AttrTabDTO>>>( wrapper, HttpStatus.OK );
		
	}	
	
	// Delete property by name
	@RequestMapping(value = "/api/profiles/{profileId}/properties/{propertyName}", method = RequestMethod.DELETE, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Delete property by name", notes =	"Delete an property by property name"
			)
	@ApiImplicitParams(
			{
					@ApiImplicitParam(	name = "propertyId",
							value = "Profile ID",
							required = true,
							dataType = "long",
							paramType = "path"
						),
					@ApiImplicitParam(name = "name",
							value = "Property Name",
							required = true,
							dataType = "String",
							paramType = "path"
						)
					
			}
		)
	
	public ResponseEntity <WrapperDTO<List<AttrGroupDTO>>> deleteProfileProperty( @PathVariable Long profileId,
															@PathVariable String propertyName) throws Exception {
		
		
		WrapperDTO<List<AttrGroupDTO>> wrapper = new WrapperDTO<List<AttrGroupDTO>>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);    		

		// Deletes by property name within the profile; the reply is empty with 200.
		profileUtil.deleteProfileProperty(profileId, propertyName, bs);
						
		return new ResponseEntity <WrapperDTO<List<AttrGroupDTO>>>( wrapper, HttpStatus.OK );
		
	}	
	
	@RequestMapping(value = "/api/profiles/{profileId}/orderAttr", method = RequestMethod.PATCH, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Order attributes", notes =	"Order attributes in profile.  The list can be partial.  Any attibute that's not in the list will have its order unchanged."
			)
	public ResponseEntity <WrapperDTO<Long>> orderAttributeList( @PathVariable Long profileId,
			@ApiParam(	name = "attrIdList", value = "Attribute ID list in the correct order.") @RequestBody ArrayList<Long> attrIdList) throws Exception {
	
		WrapperDTO<Long> wrapper = new WrapperDTO<Long>();
	
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);    
		
		// The id list is passed in the order received; per the operation notes the list may be
		// partial and ids left out keep their current order.
		profileUtil.orderAttributeList(profileId, attrIdList, bs);
		
		return new ResponseEntity <WrapperDTO<Long>>( wrapper, HttpStatus.OK );
	
	}
	
	@RequestMapping(value = "/api/profiles/{profileId}/finalizeAttr", method = RequestMethod.POST, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Finalize changes on profile attributes", notes =	"After create and/or update all attributes using POST and/or PUT, "
																										+ "call this eondpoint to finalize the change."
																										+ "<p/>"
																										+ "<p/>"
																										+ "If  <b>PUT /api/profiles{profileId}//details</b> is used to create/update attribues, do <b>NOT</b> call this endpoint."
																										+ "<p/>"
																										+ "<p/>"
																										+ ""
			)
	public ResponseEntity <WrapperDTO<Void>> finalizeProfile( @PathVariable Long profileId ) throws Exception {
	
		WrapperDTO<Void> wrapper = new WrapperDTO<Void>();
	
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);    
		
		// Applies pending attribute changes made through the attribute POST and PUT endpoints; the
		// notes say not to call it after using PUT /details.
		profileUtil.finalizeProfile(profileId, bs);
		
		return new ResponseEntity <WrapperDTO<Void>>( wrapper, HttpStatus.OK );
	
	}
	
	// Get call-out property hash, validation profile
		@RequestMapping(value = "/api/callOutProperties", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE})
		@ResponseStatus(HttpStatus.OK)
		@ApiOperation(value = "Get call-out properties", notes =	"Property list is defined by getPropertyKeyList() in the call out.  Property values are dfined by getPropertyKeyTypeMap()<p/>"
																+ "<p/>"
																+ "Valid call-out types are: "
																+ "<ul>"
																+ "<li>Validation</li>"
																+ "<li>Pre-save</li>"
																+ "</ul>"
				)
		@ApiImplicitParams(	{
			@ApiImplicitParam(	name = "classPath",
							value = "Call-out path",
							required = true,
							dataType = "String",
							paramType = "query"
					),
			@ApiImplicitParam(	name = "type",
					value = "Call-out type",
					required = true,
					dataType = "String",
					paramType = "query"
			)
		}
		)
		
		public ResponseEntity <WrapperDTO<HashMap<String, String[]>>> getCallOutPropertyHash(	@RequestParam(value = "classPath", required = true) String classPath
																					,	@RequestParam(value = "type", required = true) String type) throws Exception {
		
			WrapperDTO<HashMap<String, String[]>> wrapper = new WrapperDTO<HashMap<String, String[]>>();
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			String sessionId = restUtil.getSessionId( auth );
	
			/*	Process result	*/
			Bsession bs = restUtil.validateSession(sessionId, null); 
			
			// classPath and type are both required query strings passed straight to the util; the
			// raw HashMap result is returned as the data.
			HashMap obj = profileUtil.getCallOutPropertyHash(classPath, type, bs);
			wrapper.setData(obj);
			return new ResponseEntity <WrapperDTO<HashMap<String, String[]>	>>( wrapper, HttpStatus.OK );
			
		}	
	
// ====================== Profile type validation ===================================================
	
	// Get a list of required attributes for a profile type
	@RequestMapping(value = "/api/profiles/{profileType}/profileTypeDependencies", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get a list of required attributes for profile type", notes =	"Retrieve a list of required attributes and attribute properties for a given profile type."
			+ "<br>Example: Hierarchy Catalog profile type requires the fallowing attributes <br><br>Sequence Number, Node Value, Hierarchy Name, Status, Product ID, Parent Id, Link Relationship Path along with special function indicators for each"
			+ "<br>Profile Type List: <br><br>"
					+ "<ul><li>EPIM</li>"
					+ "<li>DAM_LINK</li>"
					+ "<li>DAM_MASTER</li>"
					+ "<li>DAM_VARIANTS</li>"
					+ "<li>DAM_VARIANTS_SIZE</li>"
					+ "<li>DAM_CONFIG</li>"
					+ "<li>HIERARCHY_CATALOG</li>"
					+ "<li>CODE_SET_METADATA</li></ul>"
				
	)
	
	@ApiImplicitParams(
			@ApiImplicitParam(	name = "profileType",
					value = "Profile Type",
					required = true,
					dataType = "string",
					paramType = "path"
				)
	)	
	
	public ResponseEntity <WrapperDTO<List<AttributeDTO>>> getProfileTypeDependencyList( @PathVariable String profileType ) throws Exception {
	
		WrapperDTO<List<AttributeDTO>> wrapper = new WrapperDTO<List<AttributeDTO>>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);    
		
		//default return status
		HttpStatus rtnStatus = HttpStatus.OK;	
		
		/*	Process result	*/
		List<AttributeDTO> objList = profileUtil.getProfileTypeRequiredAttributes(profileType, bs);
		
		// An empty required-attribute list is reported with 502 BAD_GATEWAY, while the empty list
		// is still returned as data; any non-empty list gives 200.
		if(objList.isEmpty()){
			rtnStatus = HttpStatus.BAD_GATEWAY;
		}
		
		wrapper.setData(objList);
		
		return new ResponseEntity <WrapperDTO<List<AttributeDTO>>>( wrapper, rtnStatus );
		
	}	
	
	@RequestMapping(value = "/api/profiles/{profileId}/validate", method = RequestMethod.POST, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Validate profile", notes =	"Check profile for required attributes."
			)
	@ApiImplicitParams(
			@ApiImplicitParam(	name = "profileId",
					value = "Profile ID",
					required = true,
					dataType = "long",
					paramType = "path"
					)
			)
	public ResponseEntity <WrapperDTO<ArrayList<ItemDTO>>> validateProfle( @PathVariable Long profileId ) throws Exception {
	
		WrapperDTO<ArrayList<ItemDTO>> wrapper = new WrapperDTO<ArrayList<ItemDTO>>();
	
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);    
		
		// The result of validateProfile is not returned and the data is set to null, so the reply
		// only tells the caller that the call completed without an exception.
		profileUtil.validateProfile(profileId, bs);
		wrapper.setData(null);
		return new ResponseEntity <WrapperDTO<ArrayList<ItemDTO>>>( wrapper, HttpStatus.OK );
	
	}
		
	@RequestMapping(value = "/api/profiles/{profileId}/exportAttrList", method = RequestMethod.POST, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Export attribute list", notes =	"Export attribute list to CSV file.  File encoding is defined by 'profile.importExport.encoding' in sharedConfig.properties.  Default is UTF-8."
			)
	@ApiImplicitParams(
			@ApiImplicitParam(	name = "profileId",
					value = "Profile ID",
					required = true,
					dataType = "long",
					paramType = "path"
				)
	)
	
	public ResponseEntity <WrapperDTO<String>> exportProfileAttr( @PathVariable Long profileId) throws Exception {
	
		WrapperDTO<String> wrapper = new WrapperDTO<String>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);    		
	
		// The util writes the export and returns a file name, which is the only data in the reply.
		String fileName = profileUtil.exportProfileAttr(profileId, bs);
		wrapper.setData(fileName);
		return new ResponseEntity <WrapperDTO<String>>( wrapper, HttpStatus.OK );

	}
	
	@RequestMapping(value = "/api/profiles/{profileId}/importAttrList", method = RequestMethod.POST, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Import attribute list", notes =	"Import attribute list to CSV file.  Default file encoding is defined by 'profile.importExport.encoding' in sharedConfig.properties.  Default is UTF-8."
			)
	@ApiImplicitParams(	{
		@ApiImplicitParam(	name = "profileId",
				value = "Profile ID",
				required = true,
				dataType = "long",
				paramType = "path"
			),
		@ApiImplicitParam(	name = "encoding",
				value = "Import file encoding",
				required = true,
				dataType = "string",
				paramType = "query",
				defaultValue = "utf-8"
			)
			
	}
)
	
	public ResponseEntity <WrapperDTO<List<AttributeDTO>>> importProfileAttr( @PathVariable Long profileId,
			@RequestParam(value = "encoding", required = true) String encoding, @RequestParam("file") MultipartFile uploadfile) throws Exception {
	
		
		WrapperDTO<List<AttributeDTO>> wrapper = new WrapperDTO<List<AttributeDTO>>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);    		

		// encoding is a required query value and the upload comes from the multipart part named
		// file; the attributes the util returns are sent back as data.
		List<AttributeDTO> objList = profileUtil.importProfileAttr(profileId,  encoding, uploadfile, bs);
		wrapper.setData(objList);
		return new ResponseEntity <WrapperDTO<List<AttributeDTO>>>( wrapper, HttpStatus.OK );
	
	}
	
	@RequestMapping(value = "/api/profiles/{profileId}/attrTabs", method = RequestMethod.PUT, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Reorder attribute tabs", notes =	"Reorder attribute tabs by sending in a full list of attribute tab id's"
			)
	@ApiImplicitParams(	{
			@ApiImplicitParam(	name = "profileId",
					value = "Profile ID",
					required = true,
					dataType = "long",
					paramType = "path"
				)
		}
	)
	
	public ResponseEntity <WrapperDTO<String>> orderAttrTabs( @PathVariable Long profileId,
											@RequestBody ArrayList<Long> attrTabIdList ) throws Exception {
	
		WrapperDTO<String> wrapper = new WrapperDTO<String>();
	
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null); 
		
		// setAttrTabOrder takes the id list first and the profile id second, the reverse of most
		// util calls here; the operation notes expect the full list of tab ids.
		profileUtil.setAttrTabOrder(attrTabIdList, profileId, bs);
		
		return new ResponseEntity <WrapperDTO<String>>( wrapper, HttpStatus.OK );
	
	}
	
	@RequestMapping(value = "/api/profiles/{profileId}/attrTabs/{attrTabId}/attrGroups", method = RequestMethod.PUT, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Reorder attribute groups", notes =	"Reorder attribute groups by sending in a full list of attribute group id's"
			)
	@ApiImplicitParams(	{
		@ApiImplicitParam(	name = "profileId",
				value = "Profile ID",
				required = true,
				dataType = "long",
				paramType = "path"
			)
		,
		@ApiImplicitParam(	name = "attrTabId",
				value = "Attr ID",
				required = true,
				dataType = "long",
				paramType = "path"
			)
	}
)
	
	public ResponseEntity <WrapperDTO<String>> orderAttrGroups( @PathVariable Long profileId, 
																@PathVariable Long attrTabId,
											@RequestBody ArrayList<Long> attrGroupIdList ) throws Exception {
	
		WrapperDTO<String> wrapper = new WrapperDTO<String>();
	
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null); 
		
		// Argument order is list, profile id, tab id; the notes expect the full list of group ids
		// for that tab.
		profileUtil.setAttrGroupOrder(attrGroupIdList, profileId, attrTabId ,bs);
		
		return new ResponseEntity <WrapperDTO<String>>( wrapper, HttpStatus.OK );
	
	}
	
	// Get dynamic association by name
	@RequestMapping(value = "/api/profiles/{profileId}/dynCatAssoc/{dynAssocName}", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get dynamic association by profile ID", notes =	"Retrieve dynamic association list with specified profile ID."
			)
	@ApiImplicitParams({
	}
)	
	
	public ResponseEntity <WrapperDTO<List<DynAssocDTO>>> getDynAssocByName( @PathVariable Long profileId
																				, @PathVariable String dynAssocName	
																				, @RequestParam(value="detail", required=false) boolean detail 
																				) throws Exception {

		// Raw wrapper so a single DynAssocDTO can be set as data in a response declared to hold a
		// list.
		WrapperDTO wrapper = new WrapperDTO<List<DynAssocDTO>>();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);	

		/*	Process result	*/
		DynAssocDTO testObj = profileUtil.getDynAssocByName(dynAssocName, profileId, detail, bs);
		// Looked up by name within the profile, with detail forwarded; argument order is name,
		// profile id, detail, session.
		wrapper.setData(testObj);

		
		return new ResponseEntity <WrapperDTO<List<DynAssocDTO>>>( wrapper, HttpStatus.OK );	
	}	
	
	// Get item security list by profileId and reference profile ID
	@RequestMapping(value = "/api/profiles/{profileId}/itemSecurityFilters/{itemSecurityFilterId}/attrGroups", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get item security filter by profile ID and Item Security ID", notes =	"Get item security filter by profile ID and Item Security ID"
			)
	@ApiImplicitParams({	
		@ApiImplicitParam(	name = "profileId",
			value = "Profile ID",
			required = true,
			dataType = "long",
			paramType = "path"
		),
		@ApiImplicitParam(	name = "itemSecurityFilterId",
			value = "Item security filter ID",
			required = true,
			dataType = "long",
			paramType = "path"
		)
	}
)
	
	public ResponseEntity <WrapperDTO<List<ItemSecurityFilterDTO>>> getItemSecurityFilter( @PathVariable Long profileId  
																				, @PathVariable Long itemSecurityFilterId) throws Exception {
	
		WrapperDTO<List<ItemSecurityFilterDTO>> wrapper = new WrapperDTO<List<ItemSecurityFilterDTO>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null); 

		profileId =  Long.valueOf(profileId);
		// Both path ids go to getItemSecurityFilter in the order profile, filter; its list is the
		// data.
		List<ItemSecurityFilterDTO> objList = profileUtil.getItemSecurityFilter(profileId, itemSecurityFilterId, bs);
		wrapper.setData(objList);
		
		return new ResponseEntity <WrapperDTO<List<ItemSecurityFilterDTO>>>( wrapper, HttpStatus.OK );
		
	}	
	
	// Get item security list by profileId and repository ID
	@RequestMapping(value = "/api/profiles/{profileId}/itemSecurityFilters", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get item security filter by profile ID and repository ID", notes =	"Get item security filter by profile ID and repository ID"
			)
	@ApiImplicitParams({	
		@ApiImplicitParam(	name = "profileId",
			value = "Profile ID",
			required = true,
			dataType = "long",
			paramType = "path"
		)
	}
)
	
	public ResponseEntity <WrapperDTO<List<ItemSecurityFilterDTO>>> getItemSecurityFilterWithRepositoryId( @PathVariable Long profileId  
		, @RequestParam(value = "", required = false) Long repositoryId) throws Exception {

		WrapperDTO<List<ItemSecurityFilterDTO>> wrapper = new WrapperDTO<List<ItemSecurityFilterDTO>>();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null); 

		profileId =  Long.valueOf(profileId);
		// repositoryId is optional, so it may be null when passed on with the profile id.
		List<ItemSecurityFilterDTO> objList = profileUtil.getItemSecurityFilterWithRepoID(profileId, repositoryId, bs);
		wrapper.setData(objList);
		
		return new ResponseEntity <WrapperDTO<List<ItemSecurityFilterDTO>>>( wrapper, HttpStatus.OK );
		
	}	
	
	// Creating an item security filter for a profile id
	@RequestMapping(value = "/api/profiles/{profileId}/itemSecurityFilters", method = RequestMethod.POST, produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Create item security filte", notes =	"Create a post item security filter for a profile Id"
			)
	@ApiImplicitParams(
			@ApiImplicitParam(	name = "profileId",
					value = "Profile ID",
					required = true,
					dataType = "long",
					paramType = "path"
				)
	)
	
	public ResponseEntity <WrapperDTO<String>> createItemSecurityFilter(@PathVariable Long profileId,
			@RequestBody ItemSecurityFilterDTO itemSecurityFilterParam)
					throws Exception {
		
		
		WrapperDTO<String> wrapper = new WrapperDTO<String>();
		HttpStatus status;
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String sessionId = restUtil.getSessionId( auth );
		Bsession bs = restUtil.validateSession(sessionId, null);	
		
		
		// Only a fixed message is returned on success, with 201; the created filter is not echoed
		// as data.
		profileUtil.createItemSecurityFilter(profileId, itemSecurityFilterParam, bs);

		wrapper.setMessage("Data posted successfully");
		status = HttpStatus.CREATED;
		return new ResponseEntity <WrapperDTO<String>>( wrapper, status );
		
		
	}
	
	// Update item security filter
		@RequestMapping(value = "/api/profiles/{profileId}/itemSecurityFilters/{itemSecurityFilterId}", method = RequestMethod.PUT, produces = {MediaType.APPLICATION_JSON_VALUE})
		@ResponseStatus(HttpStatus.OK)
		@ApiOperation(value = "Update item security filter", notes =	"upadte item security filter for a profile Id"
				)
		@ApiImplicitParams({	
			@ApiImplicitParam(	name = "profileId",
				value = "Profile ID",
				required = true,
				dataType = "long",
				paramType = "path"
			)
			,
			@ApiImplicitParam(	name = "itemSecurityFilterId",
				value = "Item security filter ID",
				required = true,
				dataType = "long",
				paramType = "path"
			)
		}
	)
		
		public ResponseEntity <WrapperDTO<String>> updateItemSecurityFilter(@PathVariable Long profileId	
									, @PathVariable Long itemSecurityFilterId
									, @RequestBody ItemSecurityFilterDTO itemSecurityFilterParam)
						throws Exception {
			
			
			WrapperDTO<String> wrapper = new WrapperDTO<String>();
			HttpStatus status;
			
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			String sessionId = restUtil.getSessionId( auth );
			Bsession bs = restUtil.validateSession(sessionId, null);	

			// Updates by profile and filter id with the body; success is reported as a fixed
			// message with 200.
			profileUtil.updateItemSecurityFilter(profileId,itemSecurityFilterId, itemSecurityFilterParam, bs);

			wrapper.setMessage("Data updated successfully");
			status = HttpStatus.OK;
			return new ResponseEntity <WrapperDTO<String>>( wrapper, status );
			
			
		}
		
		// Deleting an item security filter with a certain profile id and item security Id
		@RequestMapping(value = "/api/profiles/{profileId}/itemSecurityFilters/{itemSecurityFilterId}", method = RequestMethod.DELETE, produces = {MediaType.APPLICATION_JSON_VALUE})
		@ResponseStatus(HttpStatus.OK)
		@ApiOperation(value = "delete item security filter with profile Id and item security Id", notes =	"delete item security filter with profile Id and item security Id"
				)
		@ApiImplicitParams({	
			@ApiImplicitParam(	name = "profileId",
				value = "Profile ID",
				required = true,
				dataType = "long",
				paramType = "path"
			)
			,
			@ApiImplicitParam(	name = "itemSecurityFilterId",
				value = "Item security filter ID",
				required = true,
				dataType = "long",
				paramType = "path"
			)
		}
	)
		
		public ResponseEntity <WrapperDTO<String>> deleteItemSecurityFilter(@PathVariable Long profileId	
									, @PathVariable Long itemSecurityFilterId)
						throws Exception {
			
			
			WrapperDTO<String> wrapper = new WrapperDTO<String>();
			HttpStatus status;
			
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			String sessionId = restUtil.getSessionId( auth );
			Bsession bs = restUtil.validateSession(sessionId, null);	

			// Deletes by profile and filter id; success is reported as a fixed message with 200.
			profileUtil.deleteItemSecurityFilter(profileId,itemSecurityFilterId, bs);

			wrapper.setMessage("Data deleted successfully");
			status = HttpStatus.OK;
			return new ResponseEntity <WrapperDTO<String>>( wrapper, status );
			
			
		}	
		
		// Get repositories by profile id
		@RequestMapping(value = "/api/profiles/{profileId}/repositories", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE})
		@ResponseStatus(HttpStatus.OK)
		@ApiOperation(value = "Get repositories by profile ID", notes =	"Get repositories by profile ID"
		)
		@ApiImplicitParams({	
			@ApiImplicitParam(	name = "profileId",
			value = "Profile ID",
			required = true,
			dataType = "long",
			paramType = "path"
			)
		}
		)
		
		public ResponseEntity <WrapperDTO<List<RepositoryDTO>>> getRepositoriesList( @PathVariable Long profileId ) throws Exception {
		
			WrapperDTO<List<RepositoryDTO>> wrapper = new WrapperDTO<List<RepositoryDTO>>();
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			String sessionId = restUtil.getSessionId( auth );
			Bsession bs = restUtil.validateSession(sessionId, null); 

			profileId =  Long.valueOf(profileId);
			// The only handler that uses repoUtil; it lists the repositories for the profile id.
			List<RepositoryDTO> objList = repoUtil.getRepositoryList(profileId, bs);
			wrapper.setData(objList);
			
			return new ResponseEntity <WrapperDTO<List<RepositoryDTO>>>( wrapper, HttpStatus.OK );
			
		}	
		
			// Register hierarchy to profile
			@RequestMapping(value = "/api/profiles/{profileId}/registerHierarchy", method = RequestMethod.PATCH, produces = {MediaType.APPLICATION_JSON_VALUE})
			@ResponseStatus(HttpStatus.OK)
			@ApiOperation(value = "Register hierarchy/Codeset to profile", notes =	"Register hierarchy/Codeset to profile.  This call does NOT clear cache."
			)
			@ApiImplicitParams({	
			@ApiImplicitParam(	name = "profileId",
			value = "Profile id",
			required = true,
			dataType = "long",
			paramType = "path"
			),
			@ApiImplicitParam(	name = "codeSetId",
			value = "Codeset id",
			required = true,
			dataType = "long",
			paramType = "query",
			defaultValue = ""
			)
			}
			)
			
		
			public ResponseEntity <WrapperDTO<List<String>>> registerHierarchyByProfileId( @PathVariable Long profileId,
					@RequestParam(value = "codeSetId", required = true) Long codeSetId ) throws Exception {
			
				WrapperDTO<List<String>> wrapper = new WrapperDTO<List<String>>();
				long hierarchyRegisterStartTime = System.currentTimeMillis();
				
				Authentication auth = SecurityContextHolder.getContext().getAuthentication();
				String sessionId = restUtil.getSessionId( auth );
				Bsession bs = restUtil.validateSession(sessionId, null); 

				// The boolean true registers codeSetId with the profile; the unregister handler
				// calls the same method with false. Per the operation notes no cache is cleared,
				// and the reply carries no data.
				profileUtil.updateSimpleProfile(profileId, codeSetId, true, bs);
				
				return new ResponseEntity <WrapperDTO<List<String>>>( wrapper, HttpStatus.OK );
			
			}
			
			// Un register hierarchy to profile
			@RequestMapping(value = "/api/profiles/{profileId}/unRegisterHierarchy", method = RequestMethod.PATCH, produces = {MediaType.APPLICATION_JSON_VALUE})
			@ResponseStatus(HttpStatus.OK)
			@ApiOperation(value = "Unregister hierarchy/Codeset to profile", notes =	"Unregister hierarchy/Codeset to profile. This call does NOT clear cache."
			)
			@ApiImplicitParams({	
			@ApiImplicitParam(	name = "profileId",
			value = "Profile id",
			required = true,
			dataType = "long",
			paramType = "path"
			),
			@ApiImplicitParam(	name = "codeSetId",
			value = "Codeset id",
			required = true,
			dataType = "long",
			paramType = "query",
			defaultValue = ""
			)
			}
			)
			
		
			public ResponseEntity <WrapperDTO<List<String>>> unRegisterHierarchyByProfileId( @PathVariable Long profileId,
					@RequestParam(value = "codeSetId", required = true) Long codeSetId ) throws Exception {
			
				WrapperDTO<List<String>> wrapper = new WrapperDTO<List<String>>();
				long hierarchyRegisterStartTime = System.currentTimeMillis();
				
				Authentication auth = SecurityContextHolder.getContext().getAuthentication();
				String sessionId = restUtil.getSessionId( auth );
				Bsession bs = restUtil.validateSession(sessionId, null); 

				System.out.println("Controller :" + codeSetId + " ProfileID: " + profileId);

				// Same call as registration but with false, which is the only thing that
				// distinguishes unregistering; the reply carries no data.
				profileUtil.updateSimpleProfile(profileId, codeSetId, false, bs);
				
				return new ResponseEntity <WrapperDTO<List<String>>>( wrapper, HttpStatus.OK );
			
			}		
			
	
	
}
