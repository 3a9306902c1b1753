/*
 * Authenticates requests for Spring Security by choosing a check from the type of the incoming
 * Authentication's details. WebAuthenticationDetails triggers a client id and secret check, a
 * LinkedHashMap triggers user sign-on, and OAuth2AuthenticationDetails triggers a bearer token
 * lookup. User sign-on reads headers and parameters from the injected request and asks the
 * authorization service for a numeric session id, whose string becomes the only granted authority.
 * Every success returns a UsernamePasswordAuthenticationToken, and every failure throws an
 * exception.
 */
package com.mitevan.epim.restservice.oauth.service;

import com.mitevan.epim.shared.crypto.TrustedAuth;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.axis.encoding.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.oauth2.common.exceptions.InvalidTokenException;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.authentication.OAuth2AuthenticationDetails;
import org.springframework.security.oauth2.provider.token.ResourceServerTokenServices;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.stereotype.Component;

@Component
public class ServerAuthenticationProvider implements AuthenticationProvider
{
	/**
	 * Names of the two request headers that, when both are present, send user sign-on through
	 * TrustedAuth.ValidateHeaders instead of the grant-type checks.
	 */
	public static String FinxSeriesIdentifier = "h1";
	public static String FinxEncryptionIdentifier = "h2";
	
	@Autowired
	AuthorizationService authenticationService;

	@Autowired
	AuthorizationService authorizationService;

	@Autowired
	HttpServletRequest httpServletRequest;

	/**
	 * Resolves an access token value into its stored OAuth2Authentication for the token path.
	 */
	@Autowired
	ResourceServerTokenServices resourceServerTokenServices;

	/**
	 * TODO: allowExpiration is being hard coded to false. We may need to make it configurable in future if needed.
	 */
	public Authentication authenticate(Authentication authentication) throws AuthenticationException
	{
		// result stays false when no branch matches, so an unsupported details type falls through
		// to the final exception.
		boolean result = false;
		Collection<GrantedAuthority> grantedAuthorities = new ArrayList<GrantedAuthority>();
		// The header wins over the parameter; a missing or empty header falls back to the
		// parameter, which may still be null.
		String username = httpServletRequest.getHeader("username");
		if(username == null || username.equals(""))
			username = httpServletRequest.getParameter("username");
		// When set, the returned principal is built from the local username instead of
		// authentication.getPrincipal(); the header-pair, ADFS and password branches set it.
		boolean handledUserPwdinHeader = false;
	
		
		//check FinX
		String pstrInputText = httpServletRequest.getHeader(FinxSeriesIdentifier);
		String pstrDecrytionString = httpServletRequest.getHeader(FinxEncryptionIdentifier);

		// authenticate a trusted client.
		if (authentication.getDetails() instanceof WebAuthenticationDetails)
		{
			Object user = authentication.getPrincipal();
			Object password = authentication.getCredentials();
			// A null credential is passed on as null rather than as the string "null".
			result = authenticationService.isValidClient(user.toString(), password == null ? null : password.toString() );
		}
		// authenticate user
		else if (authentication.getDetails() instanceof LinkedHashMap)
		{	
			// If either header is missing, the grant-type branch below runs instead.
			if (pstrInputText != null && pstrDecrytionString != null)
			{
				boolean valid = TrustedAuth.ValidateHeaders(pstrInputText, pstrDecrytionString);

				if (!valid)
				{
					throw new BadCredentialsException("Bad Credentials.");
				}	

				Object user = username;
				// A username absent from both header and parameter is rejected before any session
				// lookup.
				if (user == null)
					throw new BadCredentialsException("Bad Credentials.");
				handledUserPwdinHeader = true;

				String language = httpServletRequest.getParameter("language");
				// Unlike the grant-type branch, this path always requests a session with
				// expiration allowed.
				boolean allowExpiration = Boolean.TRUE;
				String externalSessionInfo = httpServletRequest.getParameter("externalSessionInfo");
				Long sessionId = authenticationService.getSsoUserSessionId(user.toString(),language, allowExpiration,externalSessionInfo);

		
				// A null session id means the service refused the user, and this path fails at
				// once.
				result = sessionId != null;

				// Set Granted Authorities from session id for now.
				if(!result)
				{
					throw new BadCredentialsException("Bad Credentials.");
				}
				grantedAuthorities.add(new SimpleGrantedAuthority(sessionId.toString()));			
			}
			else
			{
				// A missing or empty grant_type defaults to password; any other grant type matches
				// neither branch below and ends in the final exception.
				String grantType = httpServletRequest.getParameter("grant_type");
				if(grantType == null || grantType.equals(""))
					grantType="password";
				
				String language = httpServletRequest.getParameter("language");
				// currently not used.
				boolean allowExpiration = Boolean.TRUE;
				String allowexpire = httpServletRequest.getParameter("allowexpire");
				String externalSessionInfo = httpServletRequest.getParameter("externalSessionInfo");
				String adfsSsoStr = httpServletRequest.getHeader("adfsSso");

				// TODO: allowExpiration is being hard coded to false. We may need to make it configurable in future if needed.
				allowExpiration = false;
				// For example, "TRUE" or "1" gives true, while "yes" or a missing value leaves it
				// false.
				if(externalSessionInfo != null && (externalSessionInfo.equalsIgnoreCase("true") || externalSessionInfo.equals("1")))
					allowExpiration = true;
				
				// Get ADFS_SSO info
				if(grantType != null && grantType.equalsIgnoreCase("password") && adfsSsoStr != null)
				{
					handledUserPwdinHeader = true;					

					String secureauthEnabledStr = EnvironmentManager.getInstance().getConfig("fromApp.secureAuth.trustedSignOn","false");				
					boolean secureauthEnabled = false;
					// Accepts true, T, yes, y or 1 in any case; the default "false" disables
					// trusted sign-on.
					if(secureauthEnabledStr.equalsIgnoreCase("true") || secureauthEnabledStr.equalsIgnoreCase("T") || secureauthEnabledStr.equalsIgnoreCase("yes") 
							|| secureauthEnabledStr.equalsIgnoreCase("y") || secureauthEnabledStr.equalsIgnoreCase("1"))
						secureauthEnabled = true;
					
					boolean isADFSSSOFlag = false;
					String idpTypeStr = EnvironmentManager.getInstance().getConfig("fromApp.secureAuth.idp.type","0");
					if(idpTypeStr.equals("3"))
						isADFSSSOFlag = true;

					// The ADFS header is rejected unless trusted sign-on is enabled and the idp
					// type is configured as "3".
					if(!secureauthEnabled || !isADFSSSOFlag)
					{
						throw new BadCredentialsException("Bad User Credentials.");
					}
					
					String host = httpServletRequest.getServerName();

					String adfsSsoUser = "";
					String adfsSsoCurMilis = "";
					String adfsSsoWebGoProxyHostName = "";
					String adfsSsoClienttzoffset = "";

					String val = null;
					try
					{
						// URL-decode, then Base64-decode the header value
						val = URLDecoder.decode(adfsSsoStr, "UTF-8");
						byte[] valbyteArr = Base64.decode(val);
						// The String constructor decodes the bytes with the platform default
						// charset.
						val = new String(valbyteArr);
					}
					catch(UnsupportedEncodingException ex)
					{
						throw new BadCredentialsException("Bad User Credentials.");
					}
					
					// LITERAL makes "||" a two-character separator instead of a regex alternation.
					// split drops trailing empty fields, so a value whose last field is empty
					// yields fewer than six parts and is rejected.
					Pattern p = Pattern.compile("||", Pattern.LITERAL);
					String[] valArr = p.split(val);
					if(valArr.length != 6)
					{
						throw new BadCredentialsException("Bad User Credentials.");
					}
					adfsSsoUser = valArr[0];		//userid			
					adfsSsoCurMilis = valArr[1];	//This is the Time in Milis
			       
					long adfsSsoCurMilisLong = Long.parseLong(adfsSsoCurMilis);
					// A timestamp 90000 ms old gives 90000, above 60000, and is rejected; one
					// 30000 ms ahead gives -30000 and passes. A non-numeric field throws
					// NumberFormatException out of this method.
					long timeDiff = System.currentTimeMillis() - adfsSsoCurMilisLong;
					// check if the time difference, either way, is greater than 1 minute
					if(Math.abs(timeDiff) > (1*60*1000))
					{
						throw new BadCredentialsException("Bad User Credentials.");
					}
					
					adfsSsoClienttzoffset = valArr[3];
					String clientTZoffset = adfsSsoClienttzoffset;
					// For example, "-330" becomes "330", and the division below gives 5 by integer
					// division. A non-numeric offset is rejected.
					if(clientTZoffset != null && clientTZoffset.startsWith("-"))
					{
						clientTZoffset = clientTZoffset.substring(1);	
					}
					// comvert the client timezon offset to minutes
					if(clientTZoffset != null && !clientTZoffset.equals(""))
					{
						try
						{
							long clientTZoffsetLong = Long.parseLong(clientTZoffset);
							clientTZoffsetLong = clientTZoffsetLong/(60);
							clientTZoffset = String.valueOf(clientTZoffsetLong);
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
							throw new BadCredentialsException("Bad User Credentials.");
						}
					}
					
					adfsSsoWebGoProxyHostName = valArr[5];
					if(adfsSsoUser == null || adfsSsoUser.equals(""))
					{
						throw new BadCredentialsException("Bad User Credentials.");
					}
					String webappsBaseUrl = EnvironmentManager.getInstance().getConfig("webapps.baseUrl");
					String hostStr = webappsBaseUrl.substring(webappsBaseUrl.indexOf("://")+3);
					if(hostStr.indexOf("/") != -1)
					{
						hostStr = hostStr.substring(0,hostStr.indexOf("/"));
					}
					
					if(hostStr.indexOf(":") != -1)
					{
						hostStr = hostStr.substring(0,hostStr.indexOf(":"));
					}
					// The sixth field only has to contain that host, ignoring case, and does not
					// have to equal it.
					if(adfsSsoWebGoProxyHostName.toUpperCase().indexOf(hostStr.toUpperCase())==-1)
					{
						throw new BadCredentialsException("Bad User Credentials.");
					}
					
					
					Object user = authentication.getPrincipal();
					Object password = authentication.getCredentials();
					// The principal returned below names the decoded user, not any username header
					// or parameter.
					username = adfsSsoUser;
					
					Long sessionId = authenticationService.getSsoUserSessionId(adfsSsoUser,language, allowExpiration,externalSessionInfo);
	
					// Unlike the header-pair path, a null session id here only leaves result
					// false, and the final exception reports the failure.
					result = sessionId != null;
					// Set Granted Authorities from session id for now.
					if(result)
					{
						grantedAuthorities.add(new SimpleGrantedAuthority(sessionId.toString()));
					}
					
				}
				else if(grantType != null && grantType.equalsIgnoreCase("password"))
				{
					// The password is read like the username: header first, then the parameter.
					String userPwd = httpServletRequest.getHeader("password");
					if(userPwd == null || userPwd.equals(""))
						userPwd = httpServletRequest.getParameter("password");
					
					handledUserPwdinHeader = true;
					// username is passed as read from the request and may be null or empty here.
					Long sessionId = authenticationService.getUserSessionId(username,userPwd,language, allowExpiration,externalSessionInfo);
					result = sessionId != null;
					// Set Granted Authorities from session id for now.
					if(result)
					{
						grantedAuthorities.add(new SimpleGrantedAuthority(sessionId.toString()));
					}
				}
			}			
		}
		// validate OAuth token
		else if(authentication.getDetails() instanceof OAuth2AuthenticationDetails)
		{
			OAuth2AuthenticationDetails details = (OAuth2AuthenticationDetails)authentication.getDetails();

			try
			{
				// On success, the token's own authorities replace the empty list. Both exception
				// types are rethrown unchanged, so the caller sees the token error rather than
				// BadCredentialsException.
				OAuth2Authentication auth = resourceServerTokenServices.loadAuthentication(details.getTokenValue());
				grantedAuthorities = auth.getAuthorities();
				result = true;
			}
			catch(AuthenticationException authExc)
			{
				throw authExc;
			}
			catch(InvalidTokenException invTokenExc)
			{
				throw invTokenExc;
			}
		}
		// convert to Spring's principal.
		if(!handledUserPwdinHeader)
		{
			// In the client and token paths, the incoming principal's string fills both the User
			// name and its password field.
			UserDetails userDetails = new User(authentication.getPrincipal().toString(), 
					authentication.getPrincipal().toString(), grantedAuthorities );
			if(result)
			{
				return new UsernamePasswordAuthenticationToken(userDetails,
						authentication.getCredentials(), grantedAuthorities);
			}
		}
		else
		{
			// The password field of User is filled with the username, and the token keeps the
			// incoming credentials.
			UserDetails userDetails = new User(username, 
					username, grantedAuthorities );
			if(result)
			{
				return new UsernamePasswordAuthenticationToken(userDetails,
						authentication.getCredentials(), grantedAuthorities);
			}
		}
		// Reached whenever result is false in any path, including unmatched details types and
		// unhandled grant types.
		throw new BadCredentialsException("Bad User Credentials.");
	}

	public boolean supports(Class<?> authentication)
	{
		// Accepting every Authentication class means any type reaching this provider is processed;
		// unknown details types end in the final exception.
		return true;
	}
}
