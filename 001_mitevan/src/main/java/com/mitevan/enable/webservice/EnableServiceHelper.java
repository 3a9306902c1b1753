package com.mitevan.enable.webservice;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.net.MalformedURLException;
import java.net.URL;

public class EnableServiceHelper {
	private static final EnvironmentManager epimEnvMgr = EnvironmentManager.getInstance();
	private static EPIMLogger logger = EPIMLogManager.getInstance()
    .getLogger("com.mitevan.epim.facade");
	
	public static String getEnableSecurityUrlString () {
		String enableSecurityUrlStr = "";
		try{
			String baseUrl = epimEnvMgr.getConfig("fromApp.enable.baseUrl");
			String wsdlPort = epimEnvMgr.getConfig("fromApp.enable.webservice.port", "547");
			String wsdlLoc = epimEnvMgr.getConfig("fromApp.enable.webservice.wsdlLocation", "EnableSecurityService.svc?wsdl");
			if(baseUrl.startsWith("http://") || baseUrl.startsWith("https://"))
				baseUrl = baseUrl.replaceFirst("^https?://", "");
			
			//replace the existing port with the web service port, or insert it after the host
			if(baseUrl.indexOf(":") > 0){
				// The port is replaced whether it is followed by a slash or ends the string,
				// so "host:8080" with no path also gets the web service port.
				baseUrl = baseUrl.replaceFirst(":[0-9]+(?=/|$)", ":" + wsdlPort);
			} 
			else {
				if (baseUrl.charAt(baseUrl.length() - 1)== '/' )
					baseUrl = baseUrl.substring(0, baseUrl.length()-1);
				
				// Without a port, "host/app" becomes "host:547/app" and a bare "host" becomes
				// "host:547/".
				int pos = baseUrl.indexOf("/");
				if(pos < 0)
					baseUrl += ":" + wsdlPort + "/";
				else
					baseUrl = baseUrl.replaceFirst("/", ":" + wsdlPort + "/");
			}
			baseUrl = "http://" + baseUrl;
			
			//concatenate...
			if (baseUrl.charAt(baseUrl.length() - 1)== '/' )
				enableSecurityUrlStr =  baseUrl + wsdlLoc;
			else
			  enableSecurityUrlStr =  baseUrl + "/" + wsdlLoc;
						
			logger.fine(" enableSecurityUrlStr= " + enableSecurityUrlStr);
			
		}catch(Exception ex){
			logger.severe(ex);
		}
		
		return enableSecurityUrlStr;
	}
	
	public static Long createEnableSessionId(Bsession curSession, String gId) throws Exception{
		Long sessionID = null;
		// An unparsable version keeps the default 7.0 below, which selects the local session id.
		String enableVersionStr = epimEnvMgr.getConfig("fromApp.enable.version", "7.0");
		//assign default version to 7.0 to avoid problem if there is a typo of typos 
	    double enableVersion = 7.0;
	    try{
	    	enableVersion = Double.parseDouble(enableVersionStr);
	    }catch(Exception e) {
	    }
	    
		//if version older than 7.0, need to use ESM to generate enableSessionId, otherwise, just use epim session id
		if(enableVersion < 7.0){
			String urlStr = getEnableSecurityUrlString();
			String userId = curSession.getBuser().getLogin();
			URL wsdlURL = null;
			
			try{	
				try {
					// An empty string from getEnableSecurityUrlString fails here as malformed.
					wsdlURL = new URL(urlStr);
								
				} catch (MalformedURLException e) {
					//Log it
					logger.severe("Invalid url: " + urlStr + " The exception message: " + e.getMessage());
					logger.severe(e);
					// This exception is caught by the outer handler below, so it is logged twice
					// and wrapped a second time.
					throw new Exception ("Invalid url: " + urlStr + " The exception message: " + e.getMessage());  
				} 
		      
				EnableSecurityService ess = new EnableSecurityService(wsdlURL);
				IEnableSecurityService port = ess.getBasicHttpBindingIEnableSecurityService();
				
				logger.fine("Before Invoking createSession...");
				//the 'system' user is sent to ESM as 'admin'
				if(userId.equals("system"))
					userId = "admin";
				
				sessionID =  port.createSession(userId, gId);
				logger.fine("After Invoking createSession sessionID=" + sessionID);
				
				// A null id is treated as failure, so this path only ever returns a non-null Long.
				if(sessionID == null) {
					//Log it
					logger.severe("Fail to get enable session id. The Url string is " + urlStr + " The userId is " + userId);
					throw new Exception ("Fail to get enable session id. The Url string is " + urlStr + " The userId is " + userId);  
				}
			          
		       
			}catch(Exception ex){
				//Log it
				logger.severe("Fail to get enable session id. The Url string is " + urlStr + " The userId is " + userId + " The exception message: " + ex.getMessage());
				logger.severe(ex);
				// Every failure, including the null check above, is rethrown as a plain Exception
				// whose message holds the URL and the user.
				throw new Exception ("Fail to get enable session id. The Url string is " + urlStr + " The userId is " + userId + " The exception message: " + ex.getMessage());  
	
			}
		} else //assume 7.0 or greater
			sessionID = curSession.getSessionId();
		return sessionID;
	}
	
	/**
	 * Does nothing when the configured version is 7.0 or higher or cannot be parsed. Otherwise any
	 * failure is rethrown with the id and the URL.
	 */
	public static void removeEnableSession(String enableSessionId) throws Exception {
		String enableVersionStr = epimEnvMgr.getConfig("fromApp.enable.version", "7.0");
		//assign default version to 7.0 to avoid problem if there is a typo of typos 
	    double enableVersion = 7.0;
	    try{
	    	enableVersion = Double.parseDouble(enableVersionStr);
	    }catch(Exception e) {
	    }
		//don't need to remove security session id if the version of Enable is 7.0 or above
		if(enableVersion < 7.0){
			String urlStr = getEnableSecurityUrlString();
			URL wsdlURL = null;

			try{	
	
				try {
					wsdlURL = new URL(urlStr);									
				} catch (MalformedURLException e) {
					logger.severe(e);
					throw new Exception ("Invalid url: " + urlStr + " The exception message: " + e.getMessage());  
				} 
			        
				EnableSecurityService ess = new EnableSecurityService(wsdlURL);
				IEnableSecurityService port = ess.getBasicHttpBindingIEnableSecurityService();
			
				logger.fine("Before Invoking removeSession...");
				port.removeSession(enableSessionId);
				logger.fine("After Invoking removeSession...");
		          
			}catch(Exception ex){
				logger.severe(ex);
				throw new Exception ("Fail to remove enable session. The id is : " + enableSessionId + " The Url string is " + urlStr +  
						" The exception message: " + ex.getMessage());  
	
			}
		}
	}
}
