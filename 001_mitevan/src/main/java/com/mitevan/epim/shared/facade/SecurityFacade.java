package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.crypto.CryptoHelper;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BgroupUser;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class SecurityFacade extends BaseFacade {

	private SessionFactory factory;
	private String serverSSOPasswd = null;
	
	private static final String AUDIT_COMPONENT = "security.facade";

	private static SecurityFacade instance_ = new SecurityFacade();
	private static EnvironmentManager envMgr = 
							EnvironmentManager.getInstance();

	private static boolean licenseValid = false;
	private static final EPIMLogger logger = EPIMLogManager.getInstance().getLogger(
			"com.mitevan.epim.facade");
	

	
	/**
	 * 
	 * Private constructor to support singleton pattern
	 */
	private SecurityFacade() {
		try {
			factory = DataAccessManager.getFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
		serverSSOPasswd = null;
		
	}

	/**
	 * 
	 * Factory method to get the shared instance
	 */
	public static SecurityFacade getInstance() {
		return instance_;
	}
	
	public static SecurityFacade getNewInstance() {
		return new SecurityFacade();
	}

	public synchronized Bsession login(String loginId, 
			String password, boolean allowExpiration, boolean loginFromJob) 
			throws Exception {
		return login(loginId, password, allowExpiration, "", loginFromJob);
	}

	public synchronized Bsession login(String loginId, 
			String password, boolean allowExpiration, 
			String externalSessionInfo) 
			throws Exception {
		boolean loginFromJob = false;
		return login(loginId, password, allowExpiration, externalSessionInfo, loginFromJob);
	}

	
	
	
	

	public synchronized Bsession login(String loginId, 
					String password, boolean allowExpiration, 
					String externalSessionInfo, boolean loginFromJob) 
							throws Exception 
	{
		
		String langExt = null;
		return login(loginId, password, langExt, 
							allowExpiration, externalSessionInfo, loginFromJob);
	}
	
	public synchronized Bsession ssoLogin(String loginId, 
											String langExt, 
											boolean allowExpiration, 
											String externalSessionInfo) 
											throws Exception 
	{
		
		Bsession bsession = null;
		Transaction trx = null;
		
		
		
		licenseValid = true;
		CustomHibernateSession chSession = null;

		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			getLogger().log(Level.INFO,"Enter - loginId: " + loginId);

			Query query = session
					.createQuery("from Buser as buser where buser.login = :buser_loginId");
			query.setParameter("buser_loginId", loginId);

			List<?> fileResults = query.list();
			Buser buser = null;
			
			buser = (Buser) fileResults.get(0);
			getLogger().fine("user found");
	
			getLogger().log(Level.FINE,"line 208, just before buser null check");
			if (buser == null) {
				Object vargs[] = { loginId };
	
				throw new CatalogException(AUDIT_COMPONENT,
						"security.facade.error.login.no.user", vargs, bsession);
			}
	
			getLogger().log(Level.FINE,
					"line 214, just before InetAddress.getLocalHost().getHostAddress()");
	
			String host = InetAddress.getLocalHost()
					.getHostAddress();
	
			trx = session.beginTransaction();
	
			getLogger().log(Level.FINE,
					"line 219, just before bsession = new Bsession()");
			bsession = new Bsession();
			bsession.setBuser(buser);
			Date dt = new Date();
			getLogger().log(Level.FINE,
					"line 223, just before bsession.setLoginDatetime()");
			bsession.setLoginDatetime(new Timestamp(dt.getTime()));
			bsession.setRemoteHost(host);
			if (allowExpiration)
				bsession.setDisableExpirationInd(new Long(0));
			else
				bsession.setDisableExpirationInd(new Long(1));
			bsession.setExternalSessionInfo(externalSessionInfo);
	
			bsession.setSecurityContextValue(buser
					.getSecurityContextValue());
	
			// Set default user language
			if (langExt == null || langExt.trim().length() == 0) {
				Blanguage lang = envMgr.getDefLanguageObj();
				if (lang != null) {
					langExt = lang.getExtension();
				}
			}else {
				ArrayList<Blanguage> langList = 
					envMgr.getAllActiveLangObjList();
				boolean validLang = false;
				if (langList != null && langList.size() != 0) {
					for (Blanguage lang : langList) {
						if (lang.getExtension().equalsIgnoreCase(
									langExt)) {
							validLang = true;
							break;
						}
					}
				}
				if (!validLang) {
					Blanguage lang = envMgr.getDefLanguageObj();
					if (lang != null) {
						langExt = lang.getExtension();
					} else {
						langExt = null;
					}
				}
			}
			bsession.setLanguage(langExt);
	
			getLogger().log(Level.FINE,
					"line 276, just before session.save()");
			session.save(bsession);
	
			DataAccessHelper.commitHibernateTrx(trx);
			getLogger().log(Level.FINE,
					"line 279, just after trx.commit()");
		} catch (Exception e) {
			e.printStackTrace();
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			
	    	try{
	    		DataAccessHelper.handleSessionException(trx);
	    	}catch(Exception ee){
	    		getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
	    	}

			Object vargs[] = { loginId };
			throw new CatalogException(AUDIT_COMPONENT,
					"security.facade.error.login", vargs, e, bsession);
		}  
		finally {
    		//Close the security session. 
    		try{
    		    if (chSession != null)  
    		        chSession.closeIfLocal();  
    		}
    		catch(Exception e){
    			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());    		
    		}
    	}
		getLogger().log(Level.INFO,"Exit");
		return bsession;
	}	
	
	
	

	public synchronized Bsession login(String loginId, 
								String password, String langExt,
										boolean allowExpiration, 
										String externalSessionInfo, 
										boolean loginFromJob) 
										throws Exception 
	{
		
		Bsession bsession = null;
		Transaction trx = null;
		
		
		
		licenseValid = true;
		String ldapError = null;
		CustomHibernateSession chSession = null;

		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			getLogger().log(Level.INFO,"Enter - loginId: " + loginId);

			Query query = session
					.createQuery("from Buser as buser where buser.login = :buser_loginId");
			query.setParameter("buser_loginId", loginId);

			List<?> fileResults = query.list();
			Buser buser = null;
			
			StringBuffer ldap1Error = new StringBuffer();
			StringBuffer ldap2Error = new StringBuffer();
			
			if (fileResults != null && !fileResults.isEmpty()) {
				buser = (Buser) fileResults.get(0);
				getLogger().fine("user found");
				
				if (loginFromJob) {
					//don't need to check password
					getLogger().fine("for job no need to validate user");
				}
				else{
				
					if( (LdapFacade.getInstance().getLDAPEnabled() || LdapFacade.getInstance().getLDAPEnabled2() )&& (buser.getLdapInd() != null && buser.getLdapInd().longValue() == 1)  )
		    		{
		
					    StringBuffer authenticateError = new StringBuffer();
		    			boolean isValid= false;			
		    			if(LdapFacade.getInstance().getLDAPEnabled()){
		    				String username=loginId;
		    				getLogger().fine("ldap enabled user" + username);	    				
		    				
		    				if(LdapFacade.getInstance().getDefaultDomain()!=null && LdapFacade.getInstance().getDefaultDomain().length()>0 && loginId.lastIndexOf('\\')<0){
		    					String domainName = LdapFacade.getInstance().getDefaultDomain();
		    					if(domainName.startsWith("@")){
		    						username = loginId + LdapFacade.getInstance().getDefaultDomain();
		    					}else{
		    						username = LdapFacade.getInstance().getDefaultDomain() + "\\"+ loginId;
		    					}
		    				}
		    				getLogger().fine("authenticate ldap enabled user" + username);	    				
		    		    	String groupSync=envMgr.getConfig("security.ldap.groupSync");
		    				
		    				if(groupSync.equals("1")||groupSync.equals("true")||groupSync.equals("True")||groupSync.equals("T") || groupSync.contentEquals("t"))
		    				{
		    					session.clear();
		    					
		    					Buser luser= LdapFacade.getInstance().getUserInfoFromLdapServer(null,username,password,bsession,1,ldap1Error);
		    					
		    					if(luser!=null){
		    						getLogger().fine("found ldap user checking if user is in a valid group");			
		    						    						
		    						if(luser.getBgroupUsers()!=null && luser.getBgroupUsers().size()>0){
		    							ArrayList<Bgroup> groupList=new ArrayList<Bgroup>();
		    							Iterator<BgroupUser> iterator=luser.getBgroupUsers().iterator();
		    							while(iterator.hasNext())
		    							{
		    								BgroupUser bgu = iterator.next();
		    				    			
		    								if(bgu!=null && bgu.getBgroup()!=null){
		    									groupList.add(bgu.getBgroup());
		    									getLogger().fine("found to be in group"+bgu.getBgroup().getName());	
		    								}
		    							}	     
		    							getLogger().fine("adding user to epim");	
		    							Bsession sysSession = DataAccessHelper.getSystemUserSession();
		    							AdminFacade.getNewInstance().storeUser(buser, groupList, sysSession);
		    							isValid=true;	
		    						}
		    					}
		    				}
		    				else{
		    					
		    					isValid=LdapFacade.getInstance().authenticateLdapUser(username,password,1,authenticateError,bsession);
		    					if(authenticateError !=null && authenticateError.length()>0){
		    						ldap1Error.append(authenticateError);
		    					}
		    				}
		    			}
	
		    			if(!isValid && LdapFacade.getInstance().getLDAPEnabled2()){
		    				String username=loginId;
		    				getLogger().fine("ldap enabled user" + username);	    				
		    				
		    				if(LdapFacade.getInstance().getDefaultDomain2()!=null && LdapFacade.getInstance().getDefaultDomain2().length()>0 && loginId.lastIndexOf('\\')<0 ){
		    					String domainName = LdapFacade.getInstance().getDefaultDomain2();
		    					if(domainName.startsWith("@")){
		    						username = loginId + LdapFacade.getInstance().getDefaultDomain2();
		    					}else{
		    						username = LdapFacade.getInstance().getDefaultDomain2() + "\\"+ loginId;
		    					}
		    				}	
		    				getLogger().fine("authenticate ldap enabled user" + username);
		    		    	String groupSync=envMgr.getConfig("security.ldap.groupSync");
		    				
		    				if(groupSync.equals("1")||groupSync.equals("true")||groupSync.equals("True")||groupSync.equals("T") || groupSync.contentEquals("t") )
		    				{
		    					Buser luser= LdapFacade.getInstance().getUserInfoFromLdapServer(null,username,password,bsession,2,ldap2Error);
		    					
		    					if(luser!=null){
		    						getLogger().fine("found ldap user checking if user is in a valid group");			
		    								
		    						if(luser.getBgroupUsers()!=null && luser.getBgroupUsers().size()>0){
		    							ArrayList<Bgroup> groupList=new ArrayList<Bgroup>();
		    							Iterator<BgroupUser> iterator=luser.getBgroupUsers().iterator();
		    							while(iterator.hasNext())
		    							{
		    								BgroupUser bgu = (BgroupUser) iterator.next();
		    				    			
		    								if(bgu!=null && bgu.getBgroup()!=null){
		    									groupList.add(bgu.getBgroup());
		    									getLogger().fine("found to be in group"+bgu.getBgroup().getName());	
		    								}
		    							}	     
		    							getLogger().fine("adding user to epim");	
		    							Bsession sysSession = DataAccessHelper.getSystemUserSession();
		    							AdminFacade.getNewInstance().storeUser(buser, groupList, sysSession);
		    							isValid=true;	
		    						}
		    					}
		    				}
		    				else{
		    					
		    					isValid=LdapFacade.getInstance().authenticateLdapUser(username,password,2,authenticateError,bsession);
		    					if(authenticateError !=null && authenticateError.length()>0){
		    						ldap1Error.append(authenticateError);
		    					}
		    				}
		    			}
		    			
		    			if(!isValid){
		    				
		    				String errorKey = "security.facade.error.login.password";
		    				if(ldap2Error !=null && ldap2Error.length()>0){
		    					ldapError = ldap2Error.toString();
		    					errorKey = ldapError;
		    				}
		    				else if(ldap1Error !=null && ldap1Error.length()>0){
		    					ldapError = ldap1Error.toString();
		    					errorKey = ldapError;
		    				}
		    				else{
		    					ldapError = null;
		    				}
		    				
		    				Object vargs[] = { loginId };
		    				throw new CatalogException(AUDIT_COMPONENT,errorKey, vargs, bsession);			
		    			}	    		
		    			
		    		}
					else{
						
						String encryptedPassword =CryptoHelper.getInstance().encodeUsingSecretKey(password);
				
						if (!encryptedPassword.trim().equals(
								buser.getPswd().trim())) {
							
							Object vargs[] = { loginId };
				
							throw new CatalogException(AUDIT_COMPONENT,
									"security.facade.error.login.password", vargs, bsession);
						}
					}
				}
			} else {
				boolean ldapValidUser = false;
				try {
					getLogger().fine("Check if LDAP Enabled");
					if (LdapFacade.getInstance().getLDAPEnabled()) {
						getLogger().fine("LDAP is Enabled");
						String username = loginId;
						getLogger().fine("getDefaultDomain = " + LdapFacade.getInstance().getDefaultDomain());	
						if(LdapFacade.getInstance().getDefaultDomain()!=null && LdapFacade.getInstance().getDefaultDomain().length()>0 && loginId.lastIndexOf('\\')<0 ){
	    					String domainName = LdapFacade.getInstance().getDefaultDomain();
	    					if(domainName.startsWith("@")){
	    						username = loginId + LdapFacade.getInstance().getDefaultDomain();
	    					}else{
	    						username = LdapFacade.getInstance().getDefaultDomain() + "\\"+ loginId;
	    					}
						}
						getLogger().fine("ldap call with username = " + username);
						
						buser = LdapFacade.getInstance().getUserInfoFromLdapServer(null, username, password, bsession,
								1,ldap1Error);
						if (buser != null) {

							getLogger().fine("found ldap user checking if user is in a valid group");	
							buser.setLdapInd(new Long(1));
							buser.setLogin(loginId);

							if (buser.getBgroupUsers() != null && buser.getBgroupUsers().size() > 0) {
								ArrayList<Bgroup> groupList = new ArrayList<Bgroup>();
								Iterator<BgroupUser> iterator = buser.getBgroupUsers().iterator();
								while (iterator.hasNext()) {
									BgroupUser bgu = iterator.next();

									if (bgu != null && bgu.getBgroup() != null) {
										groupList.add(bgu.getBgroup());
										getLogger().fine("found to be in group" + bgu.getBgroup().getName());
									}
								}
								getLogger().fine("adding user to epim");
								Bsession sysSession = DataAccessHelper.getSystemUserSession();
								AdminFacade.getNewInstance().storeUser(buser, groupList, sysSession);
								ldapValidUser = true;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (!ldapValidUser && buser == null) {
					try {
						getLogger().fine("Check if LDAP Enabled 2");
						if (LdapFacade.getInstance().getLDAPEnabled2()) {
							getLogger().fine("LDAP is Enabled");
							String username = loginId;
							getLogger().fine("getDefaultDomain = " + LdapFacade.getInstance().getDefaultDomain2());	
							if(LdapFacade.getInstance().getDefaultDomain2()!=null && LdapFacade.getInstance().getDefaultDomain2().length()>0 && loginId.lastIndexOf('\\')<0){
		    					String domainName = LdapFacade.getInstance().getDefaultDomain2();
		    					if(domainName.startsWith("@")){
		    						username = loginId + LdapFacade.getInstance().getDefaultDomain2();
		    					}else{
		    						username = LdapFacade.getInstance().getDefaultDomain2() + "\\"+ loginId;
		    					}								
							}
							getLogger().fine("ldap call with username = " + username);
							
							buser = LdapFacade.getInstance().getUserInfoFromLdapServer(null, username, password, bsession,
									2,ldap2Error);

							if (buser != null) {
								
								getLogger().fine("found ldap user checking if user is in a valid group");	
								buser.setLdapInd(new Long(1));
								buser.setLogin(loginId);

								if (buser.getBgroupUsers() != null && buser.getBgroupUsers().size() > 0) {
									ArrayList<Bgroup> groupList = new ArrayList<Bgroup>();
									Iterator<BgroupUser> iterator = buser.getBgroupUsers().iterator();
									while (iterator.hasNext()) {
										BgroupUser bgu = iterator.next();

										if (bgu != null && bgu.getBgroup() != null) {
											groupList.add(bgu.getBgroup());
											getLogger().fine("found to be in group" + bgu.getBgroup().getName());
										}
									}
									getLogger().fine("adding user to epim");
									Bsession sysSession = DataAccessHelper.getSystemUserSession();
									AdminFacade.getNewInstance().storeUser(buser, groupList, sysSession);
									ldapValidUser = true;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				if (!ldapValidUser) {
					String errorKey = "security.facade.error.login.exist";
    				if(ldap2Error !=null && ldap2Error.length()>0){
    					ldapError = ldap2Error.toString();
    					errorKey = ldapError;
    				}
    				else if(ldap1Error !=null && ldap1Error.length()>0){
    					ldapError = ldap1Error.toString();
    					errorKey = ldapError;
    				}
    				else{
    					ldapError = null;
    				}
    				
					Object vargs[] = { loginId };
					throw new CatalogException(AUDIT_COMPONENT,errorKey, vargs, bsession);
				}
			}
			
	
			getLogger().log(Level.FINE,"line 306, just before buser null check");
			if (buser == null) {
				Object vargs[] = { loginId };
	
				throw new CatalogException(AUDIT_COMPONENT,
						"security.facade.error.login.password", vargs, bsession);
			}
	
			getLogger().log(Level.FINE,
					"line 314, just before InetAddress.getLocalHost().getHostAddress()");
	
			String host = InetAddress.getLocalHost()
					.getHostAddress();
	
			trx = session.beginTransaction();
	
			getLogger().log(Level.FINE,
					"line 319, just before bsession = new Bsession()");
			bsession = new Bsession();
			bsession.setBuser(buser);
			Date dt = new Date();
			getLogger().log(Level.FINE,
					"line 323, just before bsession.setLoginDatetime()");
			bsession.setLoginDatetime(new Timestamp(dt.getTime()));
			bsession.setRemoteHost(host);
			if (allowExpiration)
				bsession.setDisableExpirationInd(new Long(0));
			else
				bsession.setDisableExpirationInd(new Long(1));
			bsession.setExternalSessionInfo(externalSessionInfo);
	
			bsession.setSecurityContextValue(buser
					.getSecurityContextValue());
	
			// Set default user language
			if (langExt == null || langExt.trim().length() == 0) {
				Blanguage lang = envMgr.getDefLanguageObj();
				if (lang != null) {
					langExt = lang.getExtension();
				}
			}else {
				ArrayList<Blanguage> langList = 
					envMgr.getAllActiveLangObjList();
				boolean validLang = false;
				if (langList != null && langList.size() != 0) {
					for (Blanguage lang : langList) {
						if (lang.getExtension().equalsIgnoreCase(
									langExt)) {
							validLang = true;
							break;
						}
					}
				}
				if (!validLang) {
					Blanguage lang = envMgr.getDefLanguageObj();
					if (lang != null) {
						langExt = lang.getExtension();
					} else {
						langExt = null;
					}
				}
			}
			bsession.setLanguage(langExt);
	
			getLogger().log(Level.FINE,
					"line 339, just before session.save()");
			session.save(bsession);
	
			DataAccessHelper.commitHibernateTrx(trx);
			getLogger().log(Level.FINE,
					"line 342, just after trx.commit()");
		} catch (Exception e) {
			e.printStackTrace();
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			
	    	try{
	    		DataAccessHelper.handleSessionException(trx);
	    	}catch(Exception ee){
	    		getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
	    	}
	    	String errorKey = "security.facade.error.login";
	    	if(ldapError !=null && ldapError.length()>0){
				errorKey = ldapError;
			}

			Object vargs[] = { loginId };
			throw new CatalogException(AUDIT_COMPONENT,
					errorKey, vargs, e, bsession);
		}  
		finally {
    		//Close the security session. 
    		try{
    		    if (chSession != null)  
    		        chSession.closeIfLocal();  
    		}
    		catch(Exception e){
    			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());    		
    		}
    	}
		getLogger().log(Level.INFO,"Exit");
		return bsession;
	}	

}
