/*
 * Wraps a REST server's endpoints as blocking Java calls that return DTOs or throw
 * RemoteException. Each public method appends an endpoint path to BASE_URL, attaches a bearer
 * header from the caller's TokenDTO through getEntity, sends the request on a freshly built
 * template, and unwraps the data field of the WrapperDTO reply. A session starts with login, which
 * posts credentials to the token endpoint; the returned TokenDTO is then passed to every other
 * public call. Most calls catch EpimExpiredTokenException and, when the token holds a refresh
 * token, call refreshToken to rewrite that same TokenDTO in place and send the request once more.
 * BASE_URL is the only per-instance state the requests read; the logger and environment are shared
 * statics.
 */
package com.mitevan.epim.restservice;

import com.mitevan.epim.restservice.model.AttributeDTO;
import com.mitevan.epim.restservice.model.CodeSetDTO;
import com.mitevan.epim.restservice.model.GroupDTO;
import com.mitevan.epim.restservice.model.ItemDTO;
import com.mitevan.epim.restservice.model.ItemListDTO;
import com.mitevan.epim.restservice.model.ProjectionDTO;
import com.mitevan.epim.restservice.model.RepositoryDTO;
import com.mitevan.epim.restservice.model.SavedSetDTO;
import com.mitevan.epim.restservice.model.SearchCriteriaDTO;
import com.mitevan.epim.restservice.model.SearchParamDTO;
import com.mitevan.epim.restservice.model.SortCriteriaDTO;
import com.mitevan.epim.restservice.model.TokenDTO;
import com.mitevan.epim.restservice.model.WrapperDTO;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.net.URI;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class RestFacade {
	/**
	 * Spring fills this from client.id, defaulting to "epim-client", only when the container
	 * injects the object; the token requests take their client id from method parameters instead.
	 */
	@Value("${client.id:epim-client}")
	private String clientId;
	@Value("${signkey:SIGN_KEY_PLACEHOLDER}")
	private String signKey; 
    /**
     * One log manager and one logger named "com.mitevan.epim.facade" are shared by every instance;
     * failures are logged at severe level just before being rethrown as RemoteException.
     */
    protected static EPIMLogManager logManager =EPIMLogManager.getInstance();
    protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.facade");
    /**
     * Root that every endpoint path is appended to, for example ".../webcm/rest" plus
     * "/api/groups"; only the constructors assign it, so an instance talks to one server for its
     * whole life.
     */
    private String BASE_URL = null;
    /**
     * Shared environment singleton, read only by the no-argument constructor.
     */
    private static EnvironmentManager env = EnvironmentManager.getInstance();
    /**
     * default constructor, builds the base url from the "webapps.baseUrl" config
     */
    public RestFacade () {
    	// A missing or blank webapps.baseUrl falls back to a local server on port 8090; any other
    	// value gets the rest segment appended.
    	try {
			BASE_URL = env.getConfig("webapps.baseUrl");
			if(BASE_URL== null || BASE_URL.trim().length()==0) {
				BASE_URL="http://localhost:8090/webcm/rest";
			} else {
				if(BASE_URL.endsWith("/")) {
					BASE_URL +="/rest".substring(1);
				} else {
					BASE_URL +="/rest";
				}
			}
    	}catch (Exception ex) {
			// If getConfig throws, the trace is printed and construction finishes with BASE_URL
			// still null.
			ex.printStackTrace();
		}
    }
	public RestFacade (String baseUrl) {
    	// Taken as given with nothing appended, so it must already point at the rest root that the
    	// "/api/..." and "/oauth/token" paths follow.
    	BASE_URL = baseUrl;
    }
	public RestFacade (String host, String port) {
		// Scheme and context path are fixed; ("localhost", "8090") yields the same URL as the
		// default constructor's fallback.
		BASE_URL = "http://"+host+":"+port+"/webcm/rest";
	}
	/**
	 * give an option to Enter User name and password
	 * @return TokenDTO: return the token
	 * @exception RemoteException
	 */
	public TokenDTO login(String clientId, String clientSecret, String userName, String password, String languageExt, String allowexpire) throws RemoteException {
		// The null check changes nothing; a reply without a body gives null, and HTTP or transport
		// failures arrive as RemoteException from getOauthToken.
		TokenDTO token = getOauthToken (clientId, clientSecret, userName, password, languageExt,allowexpire);
		if (token == null)
			return null;
		return token;
	}
	public void logout (TokenDTO token) throws RemoteException {
		// GET with the bearer header only; the body is discarded and there is no
		// refresh-and-retry, so an expired token surfaces as RemoteException.
		String path = "/api/logout";
		URI targetUrl= UriComponentsBuilder.fromUriString(BASE_URL).path(path).build().toUri();
		EpimRestTemplate restTemplate = this.getEpimRestTemplate();
		try {
			HttpEntity<?> entity = getEntity(token);
            HttpEntity<Void> response = restTemplate.exchange(targetUrl,HttpMethod.GET, entity, Void.class);
			logger.fine("response.hasBody()="+response.hasBody());
		} catch(HttpStatusCodeException e) {
			logger.severe("Status Code: "+ e.getStatusCode());
			logger.severe(e.getMessage());
			throw new RemoteException(e.getMessage());
		} catch (Exception e) {
			logger.severe("Error: "+ e.getMessage());
			throw new RemoteException(e.getMessage());
		}
	}
	/**
	 * Refresh the given token in place
	 * @param token
	 * @throws RemoteException
	 */
	public void refreshToken (TokenDTO token) throws RemoteException{
		// A null token makes this a no-op, so callers get no error.
		if (token == null)
			return;
		// Any failure of the refresh call propagates as RemoteException; when called from a retry
		// branch it is thrown inside a catch clause, so it leaves the calling method directly
		// rather than through that method's later catch clauses.
		TokenDTO newToken= getOauthRefreshToken (token.getRefresh_token());
		// A reply without a body leaves the token unchanged, and the caller's retry then resends
		// the old access token.
		if (newToken == null)
			return;
		// Fields are copied into the caller's own object rather than returning a new one, so the
		// retrying method's next getEntity call, and any other holder of this TokenDTO, picks up
		// the new access token.
		token.setAccess_token(newToken.getAccess_token());
		token.setExpires_in(newToken.getExpires_in());
		token.setJti(newToken.getJti());
		token.setRefresh_token(newToken.getRefresh_token());
		token.setScope(newToken.getScope());
	}
	/**
	 * return Entity with header token
	 * 
	 * @param token
	 * @return
	 */
	private static HttpEntity<?> getEntity(TokenDTO token) throws RemoteException {
		// Set the Authorization header
		if (token == null)
			throw new RemoteException ("token is null");
		// A null token is rejected first; because callers invoke this inside their try blocks,
		// that exception reaches their generic catch and comes back out as RemoteException with
		// the message "token is null". Otherwise it asks for JSON and sends the access token as a
		// bearer credential.
		HttpHeaders headers = new HttpHeaders();
		headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
		headers.set("Authorization", "Bearer " + token.getAccess_token());
		// Create an entity with the headers
		return new HttpEntity<Object>(headers);
	}
	private static HttpEntity<?> getEntity(TokenDTO token, Object body) throws RemoteException {
		// Set the Authorization header
		if (token == null)
			throw new RemoteException ("token is null");
		// Same headers as the header-only overload, plus a body that the template serializes for
		// the POST and PATCH calls.
		HttpHeaders headers = new HttpHeaders();
		headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
		headers.set("Authorization", "Bearer " + token.getAccess_token());
		// Create an entity with the headers
		return new HttpEntity<Object>(body,headers);
	}
	/**
	 * return Entity with the given headers
	 * 
	 * @param headerHash, can be null
	 * @return
	 */
	private static HttpEntity<?> getEntity(HashMap<String, String> headerHash) throws RemoteException {
		// Used only for the token endpoint, where no bearer token exists yet; map entries are
		// copied verbatim after Accept is set, so a map key "Accept" would replace it, and a null
		// map leaves only Accept.
		HttpHeaders headers = new HttpHeaders();
		headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
		if (headerHash != null)
			headerHash.keySet().forEach(key ->{
				headers.set(key, headerHash.get(key));
			});
		// Create an entity with the headers
		return new HttpEntity<Object>(headers);
	}

	public RepositoryDTO []getRepoList(TokenDTO token) throws RemoteException {

		// Lists every repository the token may see.
		String path ="/api/repositories";
		RepositoryDTO objList[]= null; 
		URI targetUrl= UriComponentsBuilder.fromUriString(BASE_URL).path(path)
				.build().toUri();
		HttpEntity<WrapperDTO<RepositoryDTO []>> response= null;
		EpimRestTemplate restTemplate = this.getEpimRestTemplate();
		try {
			HttpEntity<?> entity = getEntity(token);
			response = restTemplate.exchange(targetUrl,HttpMethod.GET, entity, 
					new ParameterizedTypeReference<WrapperDTO<RepositoryDTO []>>() {});

			WrapperDTO<RepositoryDTO[]> wrapper = response.getBody();
			// A reply without a body leaves objList null, so callers must handle null as well as
			// an empty array.
			if(wrapper != null) 
				objList=wrapper.getData();
		}catch(HttpStatusCodeException e) {
			logger.severe("Status Code"+e.getStatusCode());
			logger.severe(e.getMessage());
			throw new RemoteException(e.getMessage());
		}catch (EpimExpiredTokenException ex) {
			//if token expired exception, try to refresh the token
			if (token.getRefresh_token() != null) {
				refreshToken(token);
				// Exactly one retry with the refreshed token; any failure in it, including a
				// second expiry, is logged and rethrown as RemoteException.
				try {
					HttpEntity<?> entity = getEntity(token);
					response = restTemplate.exchange(targetUrl,HttpMethod.GET, entity, 
							new ParameterizedTypeReference<WrapperDTO<RepositoryDTO []>>() {});

					WrapperDTO<RepositoryDTO []> wrapper = response.getBody();
					if(wrapper != null) 
						objList=wrapper.getData();
				}catch (Exception ex2) {
					logger.severe("Error: "+ ex2.getMessage());
					throw new RemoteException(ex2.getMessage());
				}
			}
		}catch (Exception e) {
			logger.severe("Error: "+ e.getMessage());
			throw new RemoteException(e.getMessage());
		}
		return objList;
	}
	/**
	 * Retrieve the Repository
	 * @param name
	 * @return
	 * @throws RemoteException
	 */
	public RepositoryDTO getRepositoryByName(TokenDTO token, String name) throws RemoteException {

		String path ="/api/repositories";
		RepositoryDTO obj=null; 
		URI targetUrl= UriComponentsBuilder.fromUriString(BASE_URL).path(path)
				.queryParam("name", name).build().toUri();
		HttpEntity<WrapperDTO<RepositoryDTO []>> response= null;
		EpimRestTemplate restTemplate = this.getEpimRestTemplate();
		try {
			HttpEntity<?> entity = getEntity(token);
			response = restTemplate.exchange(targetUrl,HttpMethod.GET, entity, 
					new ParameterizedTypeReference<WrapperDTO<RepositoryDTO []>>() {});
			RepositoryDTO[] objList= null;
			WrapperDTO<RepositoryDTO[]> wrapper = response.getBody();
			if(wrapper != null) 
				objList=wrapper.getData();
			// An empty or missing result is logged at info level and returned as null directly
			// from inside the try.
			if (objList == null || objList.length == 0) {
				logger.info("Get repo returns null for name: "+ name);
				return null;
			} else {
				// Only the first match is kept; further repositories with the same name are
				// ignored.
				obj=objList[0];
			}
		}catch(HttpStatusCodeException e) {
			logger.severe("Status Code"+e.getStatusCode());
			logger.severe(e.getMessage());
			throw new RemoteException(e.getMessage());
		}catch (EpimExpiredTokenException ex) {
			//if token expired exception, try to refresh the token
			if (token.getRefresh_token() != null) {
				refreshToken(token);	
				try {
					HttpEntity<?> entity = getEntity(token);
					response = restTemplate.exchange(targetUrl,HttpMethod.GET, entity, 
							new ParameterizedTypeReference<WrapperDTO<RepositoryDTO []>>() {});
					RepositoryDTO[] objList= null;
					WrapperDTO<RepositoryDTO[]> wrapper = response.getBody();
					if(wrapper != null) 
						objList=wrapper.getData();
					if (objList == null || objList.length == 0) {
						logger.info("Get repo returns null for name: "+ name);
						return null;
					} else {
						obj=objList[0];
					}
				}catch (Exception ex2) {
					logger.severe("Error: "+ ex2.getMessage());
					throw new RemoteException(ex2.getMessage());
				}

			}
		}catch (Exception e) {
			logger.severe("Error: "+ e.getMessage());
			throw new RemoteException(e.getMessage());
		}
		return obj;
	}
	/**
	 * 
	 * @param token
	 * @param id
	 * @return
	 * @throws RemoteException
	 */
	public RepositoryDTO getRepositoryById(TokenDTO token, long id) throws RemoteException {

		// The id is concatenated into the path, for example 42 gives "/api/repositories/42".
		String path ="/api/repositories/"+id;
		RepositoryDTO obj=null; 
		URI targetUrl= UriComponentsBuilder.fromUriString(BASE_URL).path(path)
				.build().toUri();
		HttpEntity<WrapperDTO<RepositoryDTO>> response= null;
		EpimRestTemplate restTemplate = this.getEpimRestTemplate();
		try {
			HttpEntity<?> entity = getEntity(token);
			response = restTemplate.exchange(targetUrl,HttpMethod.GET, entity, 
					new ParameterizedTypeReference<WrapperDTO<RepositoryDTO>>() {});
			WrapperDTO<RepositoryDTO> wrapper = response.getBody();
			if(wrapper != null) 
				obj=wrapper.getData();
			// The name is logged only when the server returned a repository.
			if (obj != null)
				logger.info("Get repo: "+ obj.getName());
		}catch(HttpStatusCodeException e) {
			logger.severe("Status Code"+e.getStatusCode());
			logger.severe(e.getMessage());
			throw new RemoteException(e.getMessage());
		}catch (EpimExpiredTokenException ex) {
			//if token expired exception, try to refresh the token
			if (token.getRefresh_token() != null) {
				refreshToken(token);	
				try {
					HttpEntity<?> entity = getEntity(token);
					response = restTemplate.exchange(targetUrl,HttpMethod.GET, entity, 
							new ParameterizedTypeReference<WrapperDTO<RepositoryDTO>>() {});
					WrapperDTO<RepositoryDTO> wrapper = response.getBody();
					if(wrapper != null) 
						obj=wrapper.getData();
					if (obj != null)
						logger.info("Get repo: "+ obj.getName());
				}catch (Exception ex2) {
					logger.severe("Error: "+ ex2.getMessage());
					throw new RemoteException(ex2.getMessage());
				}

			}
		}catch (Exception e) {
			logger.severe("Error: "+ e.getMessage());
			throw new RemoteException(e.getMessage());
		}
		return obj;
	}
	
	public AttributeDTO []getRepoAttrList(TokenDTO token, long repoId) throws RemoteException {

		// Attributes belong to one repository, for example repoId 7 gives
		// "/api/repositories/7/attributes".
		String path ="/api/repositories/"+repoId+"/attributes";
		AttributeDTO objList[]= null; 
		URI targetUrl= UriComponentsBuilder.fromUriString(BASE_URL).path(path)
				.build().toUri();
		HttpEntity<WrapperDTO<AttributeDTO []>> response= null;
		EpimRestTemplate restTemplate = this.getEpimRestTemplate();
		try {
			HttpEntity<?> entity = getEntity(token);
			response = restTemplate.exchange(targetUrl,HttpMethod.GET, entity, 
					new ParameterizedTypeReference<WrapperDTO<AttributeDTO []>>() {});

			WrapperDTO<AttributeDTO[]> wrapper = response.getBody();
			if(wrapper != null) 
				objList=wrapper.getData();
		}catch(HttpStatusCodeException e) {
			logger.severe("Status Code"+e.getStatusCode());
			logger.severe(e.getMessage());
			throw new RemoteException(e.getMessage());
		}catch (EpimExpiredTokenException ex) {
			//if token expired exception, try to refresh the token
			if (token.getRefresh_token() != null) {
				refreshToken(token);
				try {

					HttpEntity<?> entity = getEntity(token);
					response = restTemplate.exchange(targetUrl,HttpMethod.GET, entity, 
							new ParameterizedTypeReference<WrapperDTO<AttributeDTO []>>() {});

					WrapperDTO<AttributeDTO[]> wrapper = response.getBody();
					if(wrapper != null) 
						objList=wrapper.getData();
				}catch (Exception e) {
					logger.severe("Error: "+ e.getMessage());
					throw new RemoteException(e.getMessage());
				}
			}
		}catch (Exception e) {
			logger.severe("Error: "+ e.getMessage());
			throw new RemoteException(e.getMessage());
		}
		return objList;
	}
	/**
	 * Search items of a repository, optionally within a saved set, and return the result as xml.
	 * Only the repository, saved set and paging are sent to the server.
	 * @param searchConditions
	 * @param sortConditions
	 * @param isANDIndicator
	 * @param projections
	 * @param pageSize
	 * @return
	 * @throws RemoteException
	 */
	public String searchItemReturnXml(TokenDTO token, RepositoryDTO repository,
			SavedSetDTO savedSet, SearchCriteriaDTO searchConditions[], 
			SortCriteriaDTO sortConditions[], boolean isANDIndicator, 
			ProjectionDTO projections[], 
			int page, int pageSize) throws RemoteException {

		String path ="/api/xmlitems/search";
		String obj=null;
		SearchParamDTO searchConditionDTO= new SearchParamDTO();
		// The repository must be non-null: it is dereferenced before the try block, so a null
		// arrives as NullPointerException rather than RemoteException.
		searchConditionDTO.setRepositoryId(repository.getRepositoryId());
		// A saved set whose id is 0 is treated the same as no saved set, and the field is left
		// unset.
		if (savedSet != null && savedSet.getSavedSetId() != 0)
			searchConditionDTO.setSavedSetId(savedSet.getSavedSetId());

		// Paging values are widened from int to long for the DTO; they are passed through
		// unchecked.
		searchConditionDTO.setPage((long) page);
		searchConditionDTO.setPageSize((long) pageSize);

		URI targetUrl= UriComponentsBuilder.fromUriString(BASE_URL).path(path)
				.build().toUri();
		HttpEntity<WrapperDTO<String>> response= null;
		EpimRestTemplate restTemplate = this.getEpimRestTemplate();
		try {
			// The SearchParamDTO is posted as the JSON body; the same object is reused unchanged
			// if a retry is needed.
			HttpEntity<?> entity = getEntity(token, searchConditionDTO);
			response = restTemplate.exchange(targetUrl,HttpMethod.POST, entity, new ParameterizedTypeReference<WrapperDTO<String>>() {});
				
			WrapperDTO<String> wrapper = response.getBody();
			if(wrapper != null) 
				obj=wrapper.getData();
		}catch(HttpStatusCodeException e) {
			logger.severe("Status Code"+e.getStatusCode());
			logger.severe(e.getMessage());
			throw new RemoteException(e.getMessage());
		}catch (EpimExpiredTokenException ex) {
			//if token expired exception, try to refresh the token

			if (token.getRefresh_token() != null) {
				this.refreshToken(token);
				try {

					HttpEntity<?> entity = getEntity(token, searchConditionDTO);
					response = restTemplate.exchange(targetUrl,HttpMethod.POST, entity, new ParameterizedTypeReference<WrapperDTO<String>>() {});

					WrapperDTO<String> wrapper = response.getBody();
					if(wrapper != null) 
						obj=wrapper.getData();
				}catch (Exception e) {
					logger.severe("Error: "+ e.getMessage());
					throw new RemoteException(e.getMessage());
				}
			}
		}catch (Exception e) {
			// Unlike the list getters, this generic catch rethrows without logging.
			throw new RemoteException( e.getMessage());
		}
		return obj;
	}
	/**
	 * Search items of a repository, optionally within a saved set.
	 * Only the repository, saved set and paging are sent to the server.
	 * @param searchConditions
	 * @param sortConditions
	 * @param isANDIndicator
	 * @param projections
	 * @param pageSize
	 * @return
	 * @throws RemoteException if the repository is missing
	 */
	public ItemListDTO findItem(TokenDTO token, RepositoryDTO repository,
			SavedSetDTO savedSet, SearchCriteriaDTO searchConditions[], 
			SortCriteriaDTO sortConditions[], 	boolean isANDIndicator, 
			ProjectionDTO projections[], 
			int page, int pageSize, Boolean getCodeSetDesc)  throws RemoteException {

		String path ="/api/items/search";
		ItemListDTO obj=null;
		// Rejects a missing repository, or one with id 0, before any request is built.
		if (repository == null || repository.getRepositoryId() == 0)
			throw new RemoteException ("Repository is Null");
		SearchParamDTO searchConditionDTO= new SearchParamDTO();
		searchConditionDTO.setRepositoryId(repository.getRepositoryId());
		if (savedSet != null && savedSet.getSavedSetId() != 0)
			searchConditionDTO.setSavedSetId(savedSet.getSavedSetId());
		searchConditionDTO.setPage((long) page);
		searchConditionDTO.setPageSize((long) pageSize);

		URI targetUrl= UriComponentsBuilder.fromUriString(BASE_URL).path(path)
				.queryParam("getCodeSetDesc", getCodeSetDesc)
				.build().toUri();
		HttpEntity<WrapperDTO<ItemListDTO>> response= null;
		EpimRestTemplate restTemplate = this.getEpimRestTemplate();
		try {
			HttpEntity<?> entity = getEntity(token, searchConditionDTO);

			response = restTemplate.exchange(targetUrl,HttpMethod.POST, entity, 
					new ParameterizedTypeReference<WrapperDTO<ItemListDTO>>() {});

			// The ItemListDTO comes back inside the wrapper's data field; no body yields null.
			WrapperDTO<ItemListDTO> wrapper = response.getBody();
			if(wrapper != null) 
				obj=wrapper.getData();
		}catch (HttpStatusCodeException e) {
			logger.severe("Status Code"+e.getStatusCode());
			logger.severe(e.getMessage());
			throw new RemoteException(e.getMessage());
		}catch (EpimExpiredTokenException ex) {
			//if token expired exception, try to refresh the token
			if (token.getRefresh_token() != null) {
				this.refreshToken(token);
				try {
					HttpEntity<?> entity = getEntity(token, searchConditionDTO);
					response = restTemplate.exchange(targetUrl,HttpMethod.POST, entity, 
							new ParameterizedTypeReference<WrapperDTO<ItemListDTO>>() {});
					WrapperDTO<ItemListDTO> wrapper = response.getBody();
					if(wrapper != null) 
						obj=wrapper.getData();
				}catch (Exception e) {
					logger.severe("Error: "+ e.getMessage());
					throw new RemoteException(e.getMessage());
				}
			}
		}catch (Exception e) {
			throw new RemoteException( e.getMessage());
		}
		return obj;
	}
	
	/**
	 * Retrieve item
	 * @param id
	 * @return
	 * @throws RemoteException
	 */
	public ItemDTO getItemById(TokenDTO token, long id) throws RemoteException {

		// Fetches one item by id, for example 15 gives "/api/items/15".
		String path ="/api/items/"+id;
		ItemDTO obj=null; 
		URI targetUrl= UriComponentsBuilder.fromUriString(BASE_URL).path(path)
				.build().toUri();
		HttpEntity<WrapperDTO<ItemDTO>> response= null;
		EpimRestTemplate restTemplate = this.getEpimRestTemplate();
		try {
			HttpEntity<?> entity = getEntity(token);
			response = restTemplate.exchange(targetUrl,HttpMethod.GET, entity, 
					new ParameterizedTypeReference<WrapperDTO<ItemDTO>>() {});

			WrapperDTO<ItemDTO> wrapper = response.getBody();
			if(wrapper != null) 
				obj=wrapper.getData();
		}catch(HttpStatusCodeException e) {
			logger.severe("Status Code"+e.getStatusCode());
			logger.severe(e.getMessage());
			throw new RemoteException(e.getMessage());
		}catch (EpimExpiredTokenException ex) {
			//if token expired exception, try to refresh the token
			if (token.getRefresh_token() != null) {
				refreshToken(token);
				try {
					HttpEntity<?> entity = getEntity(token);
					response = restTemplate.exchange(targetUrl,HttpMethod.GET, entity, 
							new ParameterizedTypeReference<WrapperDTO<ItemDTO>>() {});
					WrapperDTO<ItemDTO> wrapper = response.getBody();
					if(wrapper != null) 
						obj=wrapper.getData();
				}catch (Exception e) {
					logger.severe("Error: "+ e.getMessage());
					throw new RemoteException(e.getMessage());
				}

			}
		}catch (Exception e) {
			// Failures other than HTTP status errors and expiry are rethrown without logging.
			throw new RemoteException( e.getMessage());
		}
		return obj;
	}
	/**
	 * Generic patch function to update an item.
	 * @param token
	 * @param itemId
	 * @param itemData, a hash of item field, value
	 * @throws RemoteException
	 */
	public void patchItem( TokenDTO token, Long itemId, HashMap itemData) throws RemoteException {
		// The Long id is concatenated as text, so a null id produces the path "/api/items/null".
		String path ="/api/items/"+itemId;
		URI targetUrl= UriComponentsBuilder.fromUriString(BASE_URL).path(path)
				.build().toUri();
		HttpEntity<WrapperDTO<Void>> response= null;
		EpimRestTemplate restTemplate = this.getEpimRestTemplate();

        // Apache http client request factory, needed for PATCH
        CloseableHttpClient httpClient = HttpClients.createDefault();
        // Each call gets its own template, so replacing the request factory here affects only this
        // request.
        restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory(httpClient));

		try {
			// The map of field names to values is serialized as the JSON body.
			HttpEntity<?> entity = getEntity(token, itemData);
			response = restTemplate.exchange(targetUrl,HttpMethod.PATCH, entity, 
					new ParameterizedTypeReference<WrapperDTO<Void>>() {});

			// Only whether a body arrived is logged; no data is returned to the caller.
			logger.fine("response.hasBody()="+response.hasBody());
		}catch(HttpStatusCodeException e) {
			logger.severe("Status Code"+e.getStatusCode());
			logger.severe(e.getMessage());
			throw new RemoteException(e.getMessage());
		}catch (EpimExpiredTokenException ex) {
			//if token expired exception, try to refresh the token
			if (token.getRefresh_token() != null) {
				refreshToken(token);
				try {
					HttpEntity<?> entity = getEntity(token, itemData);
					response = restTemplate.exchange(targetUrl,HttpMethod.PATCH, entity, 
							new ParameterizedTypeReference<WrapperDTO<Void>>() {});
				}catch (Exception e) {
					logger.severe("Error: "+ e.getMessage());
					throw new RemoteException(e.getMessage());
				}

			} else {
				// Here a missing refresh token raises RemoteException, unlike the getters, which
				// return null in that case.
				logger.severe("Error: "+ ex.getMessage());
				throw new RemoteException(ex.getMessage());
			}
		}catch (Exception e) {
			throw new RemoteException( e.getMessage());
		}
	}
	
	public CodeSetDTO []getCodeSetList(TokenDTO token) throws RemoteException {

		// Lists every code set the token may see; a missing body gives null.
		String path ="/api/codeSets";
		CodeSetDTO objList[]= null; 
		URI targetUrl= UriComponentsBuilder.fromUriString(BASE_URL).path(path)
				.build().toUri();
		HttpEntity<WrapperDTO<CodeSetDTO []>> response= null;
		EpimRestTemplate restTemplate = this.getEpimRestTemplate();
		try {
			HttpEntity<?> entity = getEntity(token);
			response = restTemplate.exchange(targetUrl,HttpMethod.GET, entity, 
					new ParameterizedTypeReference<WrapperDTO<CodeSetDTO []>>() {});

			WrapperDTO<CodeSetDTO[]> wrapper = response.getBody();
			if(wrapper != null) 
				objList=wrapper.getData();
		}catch(HttpStatusCodeException e) {
			logger.severe("Status Code"+e.getStatusCode());
			logger.severe(e.getMessage());
			throw new RemoteException(e.getMessage());
		}catch (EpimExpiredTokenException ex) {
			//if token expired exception, try to refresh the token
			if (token.getRefresh_token() != null) {
				refreshToken(token);
				try {

					HttpEntity<?> entity = getEntity(token);
					response = restTemplate.exchange(targetUrl,HttpMethod.GET, entity, 
							new ParameterizedTypeReference<WrapperDTO<CodeSetDTO []>>() {});

					WrapperDTO<CodeSetDTO[]> wrapper = response.getBody();
					if(wrapper != null) 
						objList=wrapper.getData();
				}catch (Exception e) {
					logger.severe("Error: "+ e.getMessage());
					throw new RemoteException(e.getMessage());
				}
			}
		}catch (Exception e) {
			logger.severe("Error: "+ e.getMessage());
			throw new RemoteException(e.getMessage());
		}
		return objList;
	}
	/**
	 * Retrieve the code set
	 * @param codeSetId
	 * @return
	 * @throws RemoteException
	 */
	public CodeSetDTO getCodeSet(TokenDTO token, long codeSetId) throws RemoteException {

		// The id is concatenated into the path, for example 3 gives "/api/codeSets/3".
		String path ="/api/codeSets/"+codeSetId;
		CodeSetDTO obj=null; 
		URI targetUrl= UriComponentsBuilder.fromUriString(BASE_URL).path(path)
				.build().toUri();
		HttpEntity<WrapperDTO<CodeSetDTO>> response= null;
		EpimRestTemplate restTemplate = this.getEpimRestTemplate();
		try {
			HttpEntity<?> entity = getEntity(token);
			response = restTemplate.exchange(targetUrl,HttpMethod.GET, entity, 
					new ParameterizedTypeReference<WrapperDTO<CodeSetDTO>>() {});
			WrapperDTO<CodeSetDTO> wrapper = response.getBody();
			if(wrapper != null) 
				obj=wrapper.getData();
		}catch(HttpStatusCodeException e) {
			logger.severe("Status Code"+e.getStatusCode());
			logger.severe(e.getMessage());
			throw new RemoteException(e.getMessage());
		}catch (EpimExpiredTokenException ex) {
			//if token expired exception, try to refresh the token
			if (token.getRefresh_token() != null) {
				refreshToken(token);	
				try {
					HttpEntity<?> entity = getEntity(token);
					response = restTemplate.exchange(targetUrl,HttpMethod.GET, entity, 
							new ParameterizedTypeReference<WrapperDTO<CodeSetDTO>>() {});
					WrapperDTO<CodeSetDTO> wrapper = response.getBody();
					if(wrapper != null) 
						obj=wrapper.getData();
				}catch (Exception ex2) {
					logger.severe("Error: "+ ex2.getMessage());
					throw new RemoteException(ex2.getMessage());
				}

			}
		}catch (Exception e) {
			logger.severe("Error: "+ e.getMessage());
			throw new RemoteException(e.getMessage());
		}
		return obj;
	}
	/**
	 * Get list of group
	 * @param token
	 * @return
	 * @throws RemoteException
	 */
	public GroupDTO []getGroupList(TokenDTO token) throws RemoteException {

		// Lists groups; the reply shape and retry rules match getRepoList.
		String path ="/api/groups";
		GroupDTO objList[]= null; 
		URI targetUrl= UriComponentsBuilder.fromUriString(BASE_URL).path(path)
				.build().toUri();
		HttpEntity<WrapperDTO<GroupDTO []>> response= null;
		EpimRestTemplate restTemplate = this.getEpimRestTemplate();
		try {
			HttpEntity<?> entity = getEntity(token);
			response = restTemplate.exchange(targetUrl,HttpMethod.GET, entity, 
					new ParameterizedTypeReference<WrapperDTO<GroupDTO []>>() {});
			WrapperDTO<GroupDTO[]> wrapper = response.getBody();
			if(wrapper != null) 
				objList=wrapper.getData();
		}catch(HttpStatusCodeException e) {
			logger.severe("Status Code"+e.getStatusCode());
			logger.severe(e.getMessage());
			throw new RemoteException(e.getMessage());
		}catch (EpimExpiredTokenException ex) {
			//if token expired exception, try to refresh the token
			if (token.getRefresh_token() != null) {
				refreshToken(token);
				try {
					HttpEntity<?> entity = getEntity(token);
					response = restTemplate.exchange(targetUrl,HttpMethod.GET, entity, 
							new ParameterizedTypeReference<WrapperDTO<GroupDTO []>>() {});

					WrapperDTO<GroupDTO[]> wrapper = response.getBody();
					if(wrapper != null) 
						objList=wrapper.getData();
				}catch (Exception ex2) {
					logger.severe("Error: "+ ex2.getMessage());
					throw new RemoteException(ex2.getMessage());
				}
			}
		}catch (Exception e) {
			logger.severe("Error: "+ e.getMessage());
			throw new RemoteException(e.getMessage());
		}
		return objList;
	}
	/**
	 * Get list of group for the java api
	 * @param token
	 * @return
	 * @throws RemoteException
	 */
	public GroupDTO []getGroupListForJavaApi(TokenDTO token) throws RemoteException {

		// Same handling as getGroupList but against the javaApi sub-path.
		String path ="/api/groups/javaApi";
		GroupDTO objList[]= null; 
		URI targetUrl= UriComponentsBuilder.fromUriString(BASE_URL).path(path)
				.build().toUri();
		HttpEntity<WrapperDTO<GroupDTO []>> response= null;
		EpimRestTemplate restTemplate = this.getEpimRestTemplate();
		try {
			HttpEntity<?> entity = getEntity(token);
			response = restTemplate.exchange(targetUrl,HttpMethod.GET, entity, 
					new ParameterizedTypeReference<WrapperDTO<GroupDTO []>>() {});
			WrapperDTO<GroupDTO[]> wrapper = response.getBody();
			if(wrapper != null) 
				objList=wrapper.getData();
		}catch(HttpStatusCodeException e) {
			logger.severe("Status Code"+e.getStatusCode());
			logger.severe(e.getMessage());
			throw new RemoteException(e.getMessage());
		}catch (EpimExpiredTokenException ex) {
			//if token expired exception, try to refresh the token
			if (token.getRefresh_token() != null) {
				refreshToken(token);
				try {
					HttpEntity<?> entity = getEntity(token);
					response = restTemplate.exchange(targetUrl,HttpMethod.GET, entity, 
							new ParameterizedTypeReference<WrapperDTO<GroupDTO []>>() {});

					WrapperDTO<GroupDTO[]> wrapper = response.getBody();
					if(wrapper != null) 
						objList=wrapper.getData();
				}catch (Exception ex2) {
					logger.severe("Error: "+ ex2.getMessage());
					throw new RemoteException(ex2.getMessage());
				}
			}
		}catch (Exception e) {
			logger.severe("Error: "+ e.getMessage());
			throw new RemoteException(e.getMessage());
		}
		return objList;
	}
	/**
	 * Retrieve Group
	 * @param token
	 * @param id
	 * @return
	 * @throws RemoteException
	 */
	public GroupDTO getGroupById(TokenDTO token, long id) throws RemoteException {

		// "/api/groups" and "/" are joined with the id, for example 9 gives "/api/groups/9".
		String path ="/api/groups"+"/"+id;
		GroupDTO obj=null; 
		URI targetUrl= UriComponentsBuilder.fromUriString(BASE_URL).path(path)
				.build().toUri();
		HttpEntity<WrapperDTO<GroupDTO>> response= null;
		EpimRestTemplate restTemplate = this.getEpimRestTemplate();
		try {
			HttpEntity<?> entity = getEntity(token);
			response = restTemplate.exchange(targetUrl,HttpMethod.GET, entity, 
					new ParameterizedTypeReference<WrapperDTO<GroupDTO>>() {});
			WrapperDTO<GroupDTO> wrapper = response.getBody();
			if(wrapper != null) 
				obj=wrapper.getData();
		}catch(HttpStatusCodeException e) {
			logger.severe("Status Code"+e.getStatusCode());
			logger.severe(e.getMessage());
			throw new RemoteException(e.getMessage());
		}catch (EpimExpiredTokenException ex) {
			//if token expired exception, try to refresh the token
			if (token.getRefresh_token() != null) {
				refreshToken(token);	
				try {
					HttpEntity<?> entity = getEntity(token);
					response = restTemplate.exchange(targetUrl,HttpMethod.GET, entity, 
							new ParameterizedTypeReference<WrapperDTO<GroupDTO>>() {});
					WrapperDTO<GroupDTO> wrapper = response.getBody();
					if(wrapper != null) 
						obj=wrapper.getData();
				}catch (Exception ex2) {
					logger.severe("Error: "+ ex2.getMessage());
					throw new RemoteException(ex2.getMessage());
				}
			}
		}catch (Exception e) {
			logger.severe("Error: "+ e.getMessage());
			throw new RemoteException(e.getMessage());
		}
		return obj;
	}


	/**
	 * Get oauth token
	 * @param clientId
	 * @param clientSecret
	 * @param password
	 * @return
	 * @throws RemoteException
	 */
	private TokenDTO getOauthToken (
			String clientId, String clientSecret,
			String userName, String password, String languageExt,String allowexpire) throws RemoteException{

		// Password grant: grant type, language and allowexpire travel as query parameters, while
		// the credentials travel in headers.
		String path ="/oauth/token";
		URI targetUrl= UriComponentsBuilder.fromUriString(BASE_URL).path(path)
				.queryParam("grant_type", "password")
				.queryParam("language", languageExt)
				.queryParam("allowexpire", allowexpire)
				.build().toUri();
		// The full token URL is logged at severe level on every login; it carries the query
		// parameters but not the credentials.
		logger.severe("*********** url:  "+ targetUrl );

		try {
			RestTemplate restTemplate = this.getRestTemplate();
			HashMap<String, String> headerHash=new HashMap<String, String>();
            // Client id and secret are joined with a colon and Base64-encoded for a Basic header,
            // for example "app" and "s" become "app:s" before encoding; getBytes uses the platform
            // default charset.
            String client = clientId + ":" + clientSecret;
            String encodeStr = Base64.getEncoder().encodeToString(client.getBytes());			
			headerHash.put("Authorization", "Basic "+encodeStr);
			// Username and password are sent as request headers rather than a form body.
			headerHash.put("username", userName);
			headerHash.put("password", password);		
			HttpEntity<?> entity = getEntity(headerHash);
			// The reply is bound straight to TokenDTO, not to a WrapperDTO like the API calls.
			HttpEntity<TokenDTO> response = restTemplate.exchange(targetUrl,HttpMethod.POST, entity, TokenDTO.class);
			TokenDTO token = response.getBody();
			if(token != null) {
				logger.info("Get token: received");
			}
			return token;
		}catch(HttpStatusCodeException e) {
			logger.severe("Status Code"+e.getStatusCode());
			logger.severe(e.getMessage());
			throw new RemoteException(e.getMessage());
		}catch (Exception e) {
			logger.severe("Error: "+ e.getMessage());
			throw new RemoteException(e.getMessage());
		}

	}
	private TokenDTO getOauthRefreshToken (String refreshToken) throws RemoteException{
		// Refresh grant: the refresh token is sent as a query parameter on the same token
		// endpoint.
		String path ="/oauth/token";
		URI targetUrl= UriComponentsBuilder.fromUriString(BASE_URL).path(path)
				.queryParam("grant_type", "refresh_token")
				.queryParam("refresh_token", refreshToken)
				.build().toUri();

		try {
			RestTemplate restTemplate = this.getRestTemplate();
			HashMap<String, String> headerHash=new HashMap<String, String>();
			// A fixed Basic header literal is used here, independent of the clientId field and of
			// the credentials given to login.
			headerHash.put("Authorization", "Basic ZXBpbS1jbGllbnQ6");

			HttpEntity<?> entity = getEntity(headerHash);
			HttpEntity<TokenDTO> response = restTemplate.exchange(targetUrl,HttpMethod.POST, entity, TokenDTO.class);
			TokenDTO token = response.getBody();
			if(token != null) {
				logger.info("Get token: received");
			}
			return token;
		}catch(HttpStatusCodeException e) {
			logger.severe("Status Code"+e.getStatusCode());
			logger.severe(e.getMessage());
			throw new RemoteException(e.getMessage());
		}catch (Exception e) {
			logger.severe("Error: "+ e.getMessage());
			throw new RemoteException(e.getMessage());
		}
	}
	/**
	 * A new template is built for each call and gets the RestResponseErrHandler; API calls use
	 * this type, and most of them catch EpimExpiredTokenException around its exchange.
	 */
	private EpimRestTemplate getEpimRestTemplate() {
		EpimRestTemplate restTemplate= new EpimRestTemplate();
		restTemplate.setErrorHandler(new RestResponseErrHandler());
		return restTemplate;
	}
	/**
	 * The token endpoint calls use a plain RestTemplate with the same error handler; being static,
	 * it reads no instance state.
	 */
	private static RestTemplate getRestTemplate() {
		RestTemplate restTemplate= new RestTemplate();
		restTemplate.setErrorHandler(new RestResponseErrHandler());
		return restTemplate;
	}
	/**
	 * Ask the server to clear its cache
	 * @param token
	 * @param type, the cache type passed to the server
	 * @throws RemoteException
	 */
	public void clearCache(TokenDTO token, String type) throws RemoteException {

		// The type is sent as a query parameter and passed through unchecked.
		String path ="/api/server/clearCache";
		URI targetUrl= UriComponentsBuilder.fromUriString(BASE_URL).path(path)
				.queryParam("type", type).build().toUri();
		EpimRestTemplate restTemplate = this.getEpimRestTemplate();
		try {
			HttpEntity<?> entity = getEntity(token);
			// The entity's bearer header goes with the POST; the Location URI that postForLocation
			// returns is discarded.
			restTemplate.postForLocation(targetUrl,entity);			
		}catch(HttpStatusCodeException e) {
			logger.severe("Status Code"+e.getStatusCode());
			logger.severe(e.getMessage());
			throw new RemoteException(e.getMessage());
		}catch (EpimExpiredTokenException ex) {
			//if token expired exception, try to refresh the token
			if (token.getRefresh_token() != null) {
				refreshToken(token);
				try {
					HttpEntity<?> entity = getEntity(token);
					restTemplate.postForLocation(targetUrl,entity);
				}catch (Exception e) {
					logger.severe("Error: "+ e.getMessage());
					throw new RemoteException(e.getMessage());
				}
			} else {
				// As in patchItem, having no refresh token is reported as RemoteException instead
				// of ending silently.
				logger.severe("Error: "+ ex.getMessage());
				throw new RemoteException(ex.getMessage());
			}
		}catch (Exception e) {
			logger.severe("Error: "+ e.getMessage());
			throw new RemoteException(e.getMessage());
		}		
	}

}
