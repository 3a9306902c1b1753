/*
 * Approves every OAuth authorization request automatically, so users are never shown an approval
 * page. checkForPreApproval marks the request approved before any user interaction. isApproved
 * then reports true, which leaves updateAfterApproval and getUserApprovalRequest with nothing to
 * do.
 */
package com.mitevan.epim.restservice.oauth;

import java.util.Map;

import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.provider.AuthorizationRequest;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.approval.UserApprovalHandler;
import org.springframework.stereotype.Component;

/**
 * Class for processing User Approval.
 *
 */

@Component
public class CustomUserApprovalHandler implements UserApprovalHandler{

	private boolean useApprovalStore = false;
	private ClientDetailsService clientDetailsService;

	  public void setClientDetailsService(ClientDetailsService clientDetailsService) {
		    this.clientDetailsService = clientDetailsService;
	  }

	  public void setUseApprovalStore(boolean useApprovalStore) {
	    this.useApprovalStore = useApprovalStore;
	  }

	
	/**
	 * All tokens are approved.
	 */
	@Override
	public boolean isApproved(AuthorizationRequest authorizationRequest, Authentication userAuthentication) {
		// Returns true for every request and user, whatever the requested scopes or client.
		return true;
	}

	@Override
	public AuthorizationRequest checkForPreApproval(AuthorizationRequest authorizationRequest, Authentication userAuthentication) {
		// Setting the flag here means the endpoint treats the request as already approved and
		// issues the code or token straight away.
		boolean approved = true;
		authorizationRequest.setApproved(approved);
		return authorizationRequest;
	}

	@Override
	public AuthorizationRequest updateAfterApproval(AuthorizationRequest authorizationRequest,
			Authentication userAuthentication) {
		// shouldn't be called since all tokens are already approved.
		return authorizationRequest;
	}

	/**
	 * Returns null because no approval form is ever built when every request is pre-approved.
	 */
	@Override
	public Map<String, Object> getUserApprovalRequest(AuthorizationRequest authorizationRequest,
			Authentication userAuthentication) {
		// not used here for now.
		return null;
	}

}
