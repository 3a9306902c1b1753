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
import com.mitevan.epim.shared.crypto.TrustedAuth;
import com.mitevan.epim.shared.license.EPIMEncryptedCustomizationContent;
import com.mitevan.epim.shared.license.ProductKey;
import com.mitevan.epim.shared.model.Bserver;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.extensions.PrincipalCredential;
import com.mitevan.epim.shared.util.LicenseException;
import java.io.ByteArrayInputStream;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BattrSecurity;
import com.mitevan.epim.shared.model.BattrSecurityFilter;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.BitemSecurityFilter;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BobjSecurity;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.ObjectSecurityObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BrepositoryGroup;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.BstyleMap;
import com.mitevan.epim.shared.model.BtradingPartner;
import com.mitevan.epim.shared.model.BtransmissionOption;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.RepositoryComparator;
import java.util.Collections;
import com.mitevan.epim.shared.model.BattrSecurityFilterMapping;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BitemSecFilterAttr;
import com.mitevan.epim.shared.model.extensions.CustomItemSecurityFilterObject;
import java.util.HashSet;
import java.util.Set;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.util.StringUtils;
import java.lang.reflect.Method;
import java.util.StringTokenizer;
import com.mitevan.epim.shared.util.PagedArrayList;
import javax.sql.DataSource;
import com.mitevan.epim.restservice.model.UpdateGroupObjSecurityDTO;

public class SecurityFacade extends BaseFacade {

    private SessionFactory factory = null;
	private String serverSSOPasswd = null;
	
	private static final String AUDIT_COMPONENT = "security.facade";

    /**
     * Shared by all instances. It supplies the configurable indicator and delimiters used when
     * resolving dynamic filter values.
     */
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	private static boolean licenseValid = false;
	private static final EPIMLogger logger = EPIMLogManager.getInstance().getLogger(
			"com.mitevan.epim.facade");
	// Built after envMgr and logger: its constructor may start the data layer, whose log sweep logs in.
	private static SecurityFacade instance_ = new SecurityFacade();
	

	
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


	/**
	 * Trusted login is not supported here.
	 * 
	 * @param trustedAuth
	 *            ignored
	 * @return always null
	 */
    public synchronized Bsession trustedLogin(TrustedAuth trustedAuth) {
        return null;
    }

	public synchronized boolean isValidUser(String loginId, String password)
			throws Exception {
		Bsession bsession = null;
		Transaction trx = null;
		licenseValid = true;
		CustomHibernateSession chSession = null;
		try {			
			chSession = new CustomHibernateSession(factory);
			Session session;
			session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - loginId: " + loginId);
			Query query = session.createQuery("from Buser as buser where "
					+ "buser.login = :buser_loginId");
			query.setParameter("buser_loginId", loginId);
			List fileResults = query.list();
            Buser buser = null;
			StringBuffer authenticateError = new StringBuffer();
			if (fileResults == null || fileResults.isEmpty()) {
                boolean ldapValidUser = false;
				//log the user into the system which is in LDAP
				try{
					getLogger().fine("Check if LDAP Enabled");
					if (LdapFacade.getInstance().getLDAPEnabled()){
						getLogger().fine("LDAP is Enabled");
						String username = loginId;
						getLogger().fine("getDefaultDomain = "+LdapFacade.getInstance().getDefaultDomain());
						if ((LdapFacade.getInstance().getDefaultDomain() != null) && (LdapFacade.getInstance().getDefaultDomain().length() > 0) && (loginId.lastIndexOf('\\') < 0)){
							String domainName = LdapFacade.getInstance().getDefaultDomain();
							if (domainName.startsWith("@"))
								username = loginId + LdapFacade.getInstance().getDefaultDomain();
							else
								username = LdapFacade.getInstance().getDefaultDomain() + "\\" + loginId;
						}
						getLogger().fine("ldap call with username = "+username);
						buser = LdapFacade.getInstance().getUserInfoFromLdapServer(null, username, password, bsession, 1);
						if (buser != null) {							
							getLogger().fine("found ldap user checking if user is in a valid group");
							
							buser.setLdapInd(new Long(1L));
							buser.setLogin(loginId);
							
							if (buser.getBgroupUsers() != null && buser.getBgroupUsers().size() > 0){
								ArrayList<Bgroup> groupList = new ArrayList<Bgroup>();
								Iterator<BgroupUser> iterator = buser.getBgroupUsers().iterator();
								BgroupUser bgu;
								while (iterator.hasNext()) {
									bgu = iterator.next();
									if (bgu != null && bgu.getBgroup() != null){
										groupList.add(bgu.getBgroup());
										getLogger().fine("found to be in group"+bgu.getBgroup().getName());
									}
								}
								getLogger().fine("adding user to epim");
								ldapValidUser = true;
							}
						}
					}					
				}
				catch(Exception e){
					e.printStackTrace();
				}				
				//if the first LDAP server did not find the user, try the second one
				if (ldapValidUser == false && buser == null){
					try{
						getLogger().fine("Check if LDAP Enabled 2");
						if (LdapFacade.getInstance().getLDAPEnabled2()){
							getLogger().fine("LDAP is Enabled");
							String username = loginId;
							getLogger().fine("getDefaultDomain = "+LdapFacade.getInstance().getDefaultDomain2());
							if ((LdapFacade.getInstance().getDefaultDomain2() != null) && (LdapFacade.getInstance().getDefaultDomain2().length() > 0) && (loginId.lastIndexOf('\\') < 0)){
								String domainName = LdapFacade.getInstance().getDefaultDomain2();
								if (domainName.startsWith("@"))
									username = loginId + LdapFacade.getInstance().getDefaultDomain2();
								else
									username = LdapFacade.getInstance().getDefaultDomain2() + "\\" + loginId;
							}
							getLogger().fine("ldap call with username = "+username);
							buser = LdapFacade.getInstance().getUserInfoFromLdapServer(null, username, password, bsession, 2);
							if (buser != null) {
								getLogger().fine("found ldap user checking if user is in a valid group");
								
								buser.setLdapInd(new Long(1L));
								buser.setLogin(loginId);
								
								if (buser.getBgroupUsers() != null && buser.getBgroupUsers().size() > 0){
									ArrayList<Bgroup> groupList = new ArrayList<Bgroup>();
									Iterator<BgroupUser> iterator = buser.getBgroupUsers().iterator();
									BgroupUser bgu;
									while (iterator.hasNext()) {
										bgu = iterator.next();
										if (bgu != null && bgu.getBgroup() != null){
											groupList.add(bgu.getBgroup());
											getLogger().fine("found to be in group"+bgu.getBgroup().getName());
										}
									}
									getLogger().fine("adding user to epim");
									ldapValidUser = true;
								}
							}
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
				
				if (ldapValidUser == false){
					Object[] vargs = { loginId };
					throw new CatalogException("security.facade",
							"security.facade.error.login.exist", vargs,
							bsession);
				}
            }
			else {
                buser = (Buser) fileResults.get(0);
                getLogger().fine("user found");
				if (!(LdapFacade.getInstance().getLDAPEnabled()||LdapFacade.getInstance().getLDAPEnabled2()) || buser.getLdapInd()==null || buser.getLdapInd().longValue()!=1L){
					getLogger().fine("not ldap, regular login");
					String encryptedPassword = CryptoHelper.getInstance().encodeUsingSecretKey(password);
					if (!encryptedPassword.trim().equals(buser.getPswd().trim())){
						Object[] vargs = { loginId };
						throw new CatalogException("security.facade",
								"security.facade.error.login.password", vargs,
								bsession);
					}
				}else{
					boolean isValid = false;
					if (LdapFacade.getInstance().getLDAPEnabled()){
						String username = loginId;
						getLogger().fine("ldap enabled user" + username);
						if ((LdapFacade.getInstance().getDefaultDomain() != null) && (LdapFacade.getInstance().getDefaultDomain().length() > 0) && (loginId.lastIndexOf('\\') < 0)){
							String domainName = LdapFacade.getInstance().getDefaultDomain();
							if (domainName.startsWith("@"))
								username = loginId + LdapFacade.getInstance().getDefaultDomain();
							else
								username = LdapFacade.getInstance().getDefaultDomain() + "\\" + loginId;
						}
						getLogger().fine("authenticate ldap enabled user" + username);
						isValid = LdapFacade.getInstance().authenticateLdapUser(username, password, 1, authenticateError, bsession);
					}
					if (!isValid && LdapFacade.getInstance().getLDAPEnabled2()){
						String username = loginId;
						getLogger().fine("ldap enabled user" + username);
						if ((LdapFacade.getInstance().getDefaultDomain2() != null) && (LdapFacade.getInstance().getDefaultDomain2().length() > 0) && (loginId.lastIndexOf('\\') < 0)){
							String domainName = LdapFacade.getInstance().getDefaultDomain2();
							if (domainName.startsWith("@"))
								username = loginId + LdapFacade.getInstance().getDefaultDomain2();
							else
								username = LdapFacade.getInstance().getDefaultDomain2() + "\\" + loginId;
						}
						getLogger().fine("authenticate ldap enabled user" + username);
						isValid = LdapFacade.getInstance().authenticateLdapUser(username, password, 2, authenticateError, bsession);
					}
					if (!isValid){
						Object[] vargs = { loginId };
						throw new CatalogException("security.facade",
								"security.facade.error.login.password", vargs,
								bsession);
					}
				}
			}
            if (buser == null) {
                Object[] vargs = { loginId };
                throw new CatalogException("security.facade", "security.facade.error.login.password"
                        , vargs, bsession);
            }
			
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  "+ee.getMessage());
				// ignore
			}
			Object[] vargs = { loginId };
			throw new CatalogException("security.facade",
					"security.facade.error.login", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return true;
	}

    public synchronized Bsession login(PrincipalCredential principalCredential, boolean allowExpiration) throws Exception {
        Bsession bsession = null;
        Transaction trx = null;
        String externalSessionInfo = principalCredential != null ? principalCredential.getExternalSessionInfo() : null;
    	String fromApp = "";
    	
    	if (principalCredential != null) {
    		fromApp = principalCredential.getFromApp();
    	}

    	//Validate fromApp
		if (!envMgr.isValidFromApp(fromApp))
		{
			getLogger().severe(envMgr.getMessageByLocale("security.facade.error.trustedSignOn.invalidFromApp", bsession));
			Object[] vargs = { fromApp };
			throw new CatalogException("security.facade","security.facade.error.trustedSignOn.invalidFromApp", vargs, bsession);
		}

	    //check trustedSignOn flag 
    	String isEnableTrustedSignOnAllowedStr = envMgr.getConfig("fromApp."+fromApp+".trustedSignOn","false");
	    if ( isEnableTrustedSignOnAllowedStr == null || !isEnableTrustedSignOnAllowedStr.equals("true")){
			getLogger().severe(envMgr.getMessageByLocale("security.facade.error.trustedSignOn.disabled", bsession));
			Object[] vargs = {};
			throw new CatalogException("security.facade","security.facade.error.trustedSignOn.disabled", vargs, bsession);
	    }


	    //check gId eProperty
		String gIdPropStr = EnvironmentManager.getInstance().getConfig("fromApp."+fromApp+".gId","");
		if (gIdPropStr == null || gIdPropStr.equals("")){
			getLogger().severe(envMgr.getMessageByLocale("security.facade.error.trustedSignOn.gId.property.notSet", bsession));
			Object[] vargs = {};
			throw new CatalogException("security.facade","security.facade.error.trustedSignOn.gId.property.notSet", vargs, bsession);
		}
		
		//check gIdRespPassword
		if (principalCredential == null || 
			principalCredential.getPassword() == null ||
			principalCredential.getPassword().equals("")){
			getLogger().severe(envMgr.getMessageByLocale("security.facade.error.trustedSignOn.gId.input.notSet", bsession));
			Object[] vargs = {};
			throw new CatalogException("security.facade","security.facade.error.trustedSignOn.gId.input.notSet", vargs, bsession);
		}

		//check matching gId eProperty and gIdRespPassword
	    if (!principalCredential.getPassword().equals(gIdPropStr)){
			getLogger().severe(envMgr.getMessageByLocale("security.facade.error.trustedSignOn.gId.mismatch", bsession));
			Object[] vargs = {};
			throw new CatalogException("security.facade","security.facade.error.trustedSignOn.gId.mismatch", vargs, bsession);
	    }
	    
	    if (principalCredential == null ||
	            principalCredential.getCertificate() == null){
			getLogger().severe(envMgr.getMessageByLocale("security.facade.error.trustedSignOn.noPrincipalCredential", bsession));
			Object[] vargs = {""};
			throw new CatalogException("security.facade","security.facade.error.trustedSignOn.noPrincipalCredential", vargs, bsession);
		}	    
	    
	    //check user login id	    
	    String loginId = principalCredential.getName(); 
	    if (loginId == null || loginId.equals("")) {
			getLogger().severe(envMgr.getMessageByLocale("security.facade.error.trustedSignOn.noLoginId", bsession));
			Object[] vargs = {""};
			throw new CatalogException("security.facade","security.facade.error.trustedSignOn.noLoginId", vargs, bsession);
	    }
	    
	    //check serverSSOPasswd
	    byte[] cert = principalCredential.getCertificate();
	    String passwd = new String(cert);
	    String encPwd = null;
	    try{
	        
            // decrypt passwd
            passwd = CryptoHelper.getInstance().decodeUsingSecretKey(passwd);
    	    
    	    //re-encrypt for comparison with the server SSO certificate
    	    encPwd = CryptoHelper.encryptString(passwd);
	    }catch(Exception ex){
			getLogger().severe(envMgr.getMessageByLocale("security.facade.error.trustedSignOn.invalidCertificate", bsession));
			getLogger().severe(ex);
			String[] vargs = {};
			throw new CatalogException("security.facade","security.facade.error.trustedSignOn.invalidCertificate", vargs, bsession);
	    }
	    if (serverSSOPasswd == null || serverSSOPasswd.equals("")){
	            //retrieve server SSO certificate and save it to facade
    	        CustomHibernateSession chSession = null;
    	        try {			
    	            chSession = new CustomHibernateSession(factory);
    	            chSession.getSession();
    				
    				BserverProperty serverSSOResult = AdminFacade.getInstance().getServerProperty("S_SSO_CERTIFICATE", bsession);
					if (serverSSOResult == null)
					{
                		getLogger().severe(envMgr.getMessageByLocale("security.facade.error.trustedSignOn.noSSOServerSertificate", bsession));
                		String[] vargs = { principalCredential.getName() };
    					throw new CatalogException("security.facade","security.facade.error.trustedSignOn.noSSOServerSertificate", vargs, bsession);
					}					
					
					BserverProperty serverProperty = serverSSOResult;
					
					this.serverSSOPasswd = serverProperty.getPropertyValue();
					
    	        }catch(Exception e){
        			getLogger().severe(envMgr.getMessageByLocale("security.facade.error.trustedSignOn.invalidSSOServerSertificate", bsession));
        			getLogger().severe(e);
        			this.serverSSOPasswd = null;
        			String[] vargs = {};
        			throw new CatalogException("security.facade","security.facade.error.trustedSignOn.invalidSSOServerSertificate", vargs, e, bsession);
    	        }finally {        	        
        			try {
        				if (chSession != null) chSession.closeIfLocal();
        			}
        			catch (Exception e) {         				
        				throw e;
        			}
    	        }
    	    }
    	    
    	    if (this.serverSSOPasswd == null ||
    	       (this.serverSSOPasswd != null &&
    	          this.serverSSOPasswd.equals(""))){
                getLogger().severe(envMgr.getMessageByLocale("security.facade.error.trustedSignOn.noSSOServerSertificate", bsession));
                String[] vargs = { principalCredential.getName() };
				throw new CatalogException("security.facade","security.facade.error.trustedSignOn.noSSOServerSertificate", vargs, bsession);
    	    }    	        	   

        if (this.serverSSOPasswd != null &&
            !encPwd.equals(this.serverSSOPasswd)){
            getLogger().severe(envMgr.getMessageByLocale("security.facade.error.trustedSignOn.notAuthorized", bsession));
            String[] vargs = { principalCredential.getName() };
            throw new CatalogException("security.facade","security.facade.error.trustedSignOn.notAuthorized", vargs, bsession);
        }
        
        //check license key expiration and validation
        if (!licenseValid)
        {
        	try {
	        	Bserver server = this.getServer(bsession);
	            if (server == null){
	    			Object[] vargs = {};
	    			throw new LicenseException("security.facade","error.license.key.invalid", vargs, bsession);
	            }
	            if (server.getLicenseKey() == null) {
	    			Object[] vargs = {};
	    			throw new LicenseException("security.facade","error.license.key.invalid", vargs, bsession);
	            }
	            ByteArrayInputStream inputStream = new ByteArrayInputStream(server.getLicenseKey());
	            ProductKey pk = EPIMEncryptedCustomizationContent.getInstance(inputStream).getProductKey();
	            if (!pk.isValid()) {
	    			Object[] vargs = {};
	    			throw new LicenseException("security.facade","error.license.key.invalid", vargs, bsession);
	            }
	
	            if (pk.isExpired()) {
	    			Object[] vargs = {};
	    			throw new LicenseException("security.facade","error.license.key.expired", vargs, bsession);
	            }
        	} 
        	catch (Exception e) {
    				// the LicenseKey is invalid
    			Object[] vargs = {};
    			throw new LicenseException("security.facade", "error.license.key.invalid", vargs, e, bsession);
        	} 
        }
        licenseValid = true;

        //login to ep
        CustomHibernateSession chSession = null;
        try {			
        	
        	chSession = new CustomHibernateSession(factory);
            Session session;
            session = chSession.getSession();
            getLogger().log(Level.INFO, "Enter - loginId: " + loginId);
            Query query = session.createQuery("from Buser as buser where "
                    + "buser.login = :buser_loginId");
            query.setParameter("buser_loginId", loginId);
            List fileResults = query.list();
            if (fileResults.isEmpty()) {
                Object[] vargs = { loginId };
                throw new CatalogException("security.facade",
                        "security.facade.error.login.exist", vargs,
                        bsession);
            }
			
            Buser buser = (Buser) fileResults.get(0);
            String host = InetAddress.getLocalHost().getHostAddress();
            bsession = new Bsession();
            bsession.setBuser(buser);
            Date dt = new Date();
            bsession.setLoginDatetime(new Timestamp(dt.getTime()));
            bsession.setRemoteHost(host);
            if (allowExpiration) {
                bsession.setDisableExpirationInd(new Long(0L));
            } else {
                bsession.setDisableExpirationInd(new Long(1L));
            }
            bsession.setExternalSessionInfo(externalSessionInfo);
            bsession.setSecurityContextValue(buser.getSecurityContextValue());
            trx = session.beginTransaction();
            session.save(bsession);
            
            DataAccessHelper.commitHibernateTrx(trx);
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
            	getLogger().severe("Session EXCEPTION:  "+ee.getMessage());
                // ignore
            }
            Object[] vargs = { loginId };
            throw new CatalogException("security.facade",
                    "security.facade.error.login", vargs, e, bsession);
        } finally {
			try {
				if (chSession != null) chSession.closeIfLocal();
			}
			catch (Exception e) { 
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                // a failure while closing the session is a system problem - throw CatalogException
                Object[] vargs = { loginId };
                throw new CatalogException("security.facade",
                        "security.facade.error.login", vargs, e, bsession);
			}
        }
        getLogger().log(Level.INFO, "Exit");
        return bsession;
    }

	/**
	 * Stamps the session's logout time and commits. Any failure is thrown as a CatalogException,
	 * so the method only ever returns true.
	 */
	public boolean logout(Bsession bsession) throws CatalogException{

		boolean returnValue = false;
		Transaction trx = null;
		// Starts empty so the error argument has a value even when a failure comes before the
		// login is read.
		String userName = new String();
		CustomHibernateSession chSession = null;

		try{
			chSession = new CustomHibernateSession(factory);
			Session session  = chSession.getSession();

			getLogger().log(Level.INFO, "Enter");

			trx = session.beginTransaction();

			userName = bsession.getBuser().getLogin();
			getLogger().log(Level.INFO, "userName: " + userName);

			// update bsession with logout datetime
			Date dt = new Date();
			bsession.setLogoutDatetime(new Timestamp(dt.getTime()));

			session.update(bsession);

			DataAccessHelper.commitHibernateTrx(trx);


			returnValue = true;

		} catch (Exception e){
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee){
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			Object [] vargs = new Object[1];
			vargs[0] = userName;

			throw new CatalogException("security.facade",
					"security.facade.error.logout", vargs, e, bsession);

		} finally{

			try
			{
				if ( chSession != null) {
					// A failure while closing is also rethrown as a CatalogException with the
					// logout message key and the user name.
					chSession.closeIfLocal();
				}
			} catch (Exception e)
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object [] vargs = new Object[1];
				vargs[0] = userName;

				throw new CatalogException("security.facade",
						"security.facade.error.logout", vargs, e,bsession);
			}

		}

		getLogger().log(Level.INFO, "Exit");

		return returnValue;
	}

	/**
	 * Userm type 0 selects a user; any other value selects a group. Besides the id match, the
	 * criteria test the user and group columns for null.
	 */
	public List<BobjSecurity> getObjectSecurityForUserOrGroup(int userOrGroupId, int userType, Bsession bsession) throws Exception {

		List<BobjSecurity> objSecurityList = new ArrayList<BobjSecurity>();
		CustomHibernateSession chSession = null;

		try {
			chSession = new CustomHibernateSession(factory);
			Session session  = chSession.getSession();

			getLogger().log(Level.INFO, "Enter - userOrGroupId: " + userOrGroupId + " userType: " + userType);

			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();

			// user type 0 is a user, anything else a group
			if (userType == 0) {

				SearchCriteria mySearchCriteria = new SearchCriteria("buser.userId", "=", new Long(userOrGroupId));
				searchCriteria.add(mySearchCriteria);

				mySearchCriteria = new SearchCriteria("buser.userId", " IS NULL", null);
				mySearchCriteria.setGroupSameKeys(false);
				searchCriteria.add(mySearchCriteria);

				mySearchCriteria = new SearchCriteria("bgroup.groupId", " IS NULL", null);
				searchCriteria.add(mySearchCriteria);

			} else {

				SearchCriteria mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", new Long(userOrGroupId));
				searchCriteria.add(mySearchCriteria);

				mySearchCriteria = new SearchCriteria("bgroup.groupId", " IS NULL", null);
				mySearchCriteria.setGroupSameKeys(false);
				searchCriteria.add(mySearchCriteria);

				mySearchCriteria = new SearchCriteria("buser.userId", " IS NULL", null);
				searchCriteria.add(mySearchCriteria);
			}
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

			// An empty sort list leaves the row order to the query.
			objSecurityList = (List<BobjSecurity>)DataAccessHelper.executeQuery(
					bsession, session, new BobjSecurity(), searchCriteria, sortCriteria);

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

			Object [] vargs = new Object[1];
			vargs[0] = new Long(userOrGroupId);

			throw new CatalogException("security.facade",
					"security.facade.error.getObjectSecurityForUserOrGroup", vargs, e, bsession);
		} finally {
			try {
				if ( chSession != null) {
					// A failure while closing is rethrown with the same message key and id as a
					// query failure.
					chSession.closeIfLocal();
				}

			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

				Object [] vargs = new Object[1];
				vargs[0] = new Long(userOrGroupId);

				throw new CatalogException("security.facade",
						"security.facade.error.getObjectSecurityForUserOrGroup", vargs, e, bsession);
			}
		}

		getLogger().log(Level.INFO, "Exit");

		return objSecurityList;
	}

	/**
	 * Builds a table name from an entity name. The first letter is followed by an underscore, and
	 * an underscore goes before each later capital, all upper case. "BcodeSet" gives "B_CODE_SET".
	 * Characters that are neither upper nor lower case, such as digits, are dropped. Empty input
	 * gives "".
	 */
	private static String getSQLEntityName(String entityName) {

		String retString = "";

		for (int index = 0; index < entityName.length(); index++) {
			char chr = entityName.charAt(index);

			Character c = new Character(chr);

			if (index == 0) {
				retString += c.toString().toUpperCase() + "_";

			} else if (Character.isLowerCase(chr)) {
				retString += c.toString().toUpperCase();

			} else if (Character.isUpperCase(chr)) {
				retString += "_" + c.toString().toUpperCase();
			}
		}

		return retString;
	}

	/**
	 * Builds the id column name from an entity name, skipping its first character. "BcodeSet"
	 * gives "CODE_SET_ID". A one-character name gives "_ID". Other characters are dropped as in
	 * getSQLEntityName.
	 */
	private static String getSQLEntityIdColName(String entityName) {

		String retString = "";

		for (int index = 1; index < entityName.length(); index++) {
			char chr = entityName.charAt(index);

			Character c = new Character(chr);

			if (index == 0) {
				retString += c.toString().toUpperCase();

			} else if (Character.isLowerCase(chr)) {
				retString += c.toString().toUpperCase();

			} else if (Character.isUpperCase(chr)) {
				retString += "_" + c.toString().toUpperCase();
			}
		}

		retString += "_ID";

		return retString;
	}

	/**
	 * Tells whether the session's user is the CREATED_BY of the object's row. Only the first row
	 * is read. No row, or an error while the query runs, gives false.
	 */
	private boolean callerOwnsObject(Bsession bsession, String objName, Long objId) throws Exception {

		ResultSet rs = null;
		CustomDbConnection customConnection = null;

		boolean retValue = false;

		PreparedStatement st = null;
		try {

			getLogger().log(Level.INFO, "Enter");

			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			// hierarchies and taxonomies are stored as code sets
			if (objName.equalsIgnoreCase("Hierarchy") || objName.equalsIgnoreCase("Taxonomy") ){
				objName = "BcodeSet";
			}

			String sql = "select CREATED_BY from " + getSQLEntityName(objName) +
			" where " + getSQLEntityIdColName(objName) +
			" = " + objId;
			st = conn.prepareStatement(sql);

			try{
				rs = st.executeQuery();    // might throw exception
				if (rs.next()){
					int createdBy =  rs.getInt(1);
					// Both sides are compared as int values.
					if (createdBy == bsession.getBuser().getUserId().intValue()) {
						retValue = true;
					}
				}
			} catch (Exception e) {

			}

			getLogger().log(Level.INFO, "Exit");
			conn.commit();

		} catch (Exception e)
		{
			getLogger().log(Level.SEVERE, "Exception: getSecurityForObject: " + e.getMessage());
			throw e;
		}
		finally {
			if( rs!=null){
				try{
					rs.close();
				}catch(Exception e){}
			}
			if( st != null ){
				try{
					st.close();
				}catch(Exception e){}
			}
			try {
				if ( customConnection != null) {
					customConnection.closeIfLocal();
				}
			}catch (Exception e) {
			}
		}
		return retValue;
	}

	/**
	 * Returns permission entries for one object, one per user and one per group, under the keys
	 * "Buser" and "Bgroup". For objName "Buser" or "Bgroup" the map stays empty. An entry is
	 * enabled when that user or group can edit, or when the caller created the object.
	 */
	public HashMap<String, ArrayList<ObjectSecurityObject>> getSecurityForObject(String objName, Long objId, String objDisplayName, Bsession bsession) throws Exception {

		HashMap<String, ArrayList<ObjectSecurityObject>> securityMap = new HashMap<String, ArrayList<ObjectSecurityObject>>();

		CustomHibernateSession chSession = null;

		try{
			chSession = new CustomHibernateSession(factory);
			Session session  = chSession.getSession();

			getLogger().log(Level.INFO, "Enter - objName: "+ objName + " objId: " + objId + " objDisplayName: " + objDisplayName);

			if (!objName.equals("Buser") && !objName.equals("Bgroup")) {

				/* security filters only apply to repositories */
				List<BattrSecurityFilter> attrSecurityFilterList = null;
				List<BitemSecurityFilter> itemSecurityFilterList = null;

				// Filter lists are looked up only for master repositories. For any other object
				// both stay null on every entry.
				if (objName.equals("BmasterRepository")) {
					BmasterRepository master = RepositoryFacade.getInstance().getMasterRepositoryLite(objId, bsession);
					attrSecurityFilterList = getAttrSecurityFilterList(master.getBprofile().getProfileId(),null, bsession);
					itemSecurityFilterList = getItemSecurityFilterList(master.getBprofile().getProfileId(),master.getRepositoryId(), bsession);
				}

				String qryName = objName;
				/* hierarchy and taxonomy security is queried under BcodeSet */
				if (objName.equals("Hierarchy") || objName.equals("Taxonomy") ){
					qryName = "BcodeSet";
				}


				// Computed once for the caller. When true, it enables the entries of all users and
				// groups whatever their own canEdit returns.
				boolean callerOwnsObject = this.callerOwnsObject(bsession, objName, objId);

				//
				// Do for each user
				//

				ArrayList<ObjectSecurityObject> userSecurityList = new ArrayList<ObjectSecurityObject>();

				List<Buser> userList = AdminFacade.getNewInstance().getUserList(bsession);
				for (Iterator<Buser> iterator = userList.iterator(); iterator.hasNext();) {
					Buser user = iterator.next();

					ObjectSecurityObject securityObject = new ObjectSecurityObject();
					if (user.canEdit() || callerOwnsObject == true) {

						securityObject.setEnabled(true);

					}

					securityObject.setAttrSecurityFilterList(attrSecurityFilterList);
					securityObject.setItemSecurityFilterList(itemSecurityFilterList);

					BobjSecurity objSecurity = new BobjSecurity();


					ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
					ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

					SearchCriteria mySearchCriteria = new SearchCriteria("buser.userId", "=", user.getUserId());
					searchCriteria.add(mySearchCriteria);

					mySearchCriteria = new SearchCriteria("buser.userId", " IS NULL", null);
					mySearchCriteria.setGroupSameKeys(false);
					searchCriteria.add(mySearchCriteria);

					mySearchCriteria = new SearchCriteria("bgroup.groupId", " IS NULL", null);
					searchCriteria.add(mySearchCriteria);



					mySearchCriteria = new SearchCriteria("objId", "=", objId);
					searchCriteria.add(mySearchCriteria);

					mySearchCriteria = new SearchCriteria("objName", "=", qryName);
					searchCriteria.add(mySearchCriteria);    				List<BobjSecurity> objSecurityList = (List<BobjSecurity>)DataAccessHelper.executeQuery(    																														  bsession, session, new BobjSecurity(), searchCriteria, sortCriteria);

					ArrayList<SearchCriteria> gsearchCriteria = new ArrayList<SearchCriteria>();
					ArrayList<SortCriteria> gsortCriteria = new ArrayList<SortCriteria>();

					SearchCriteria gmySearchCriteria = new SearchCriteria("buser.userId", " IS NULL", null);
					gsearchCriteria.add(gmySearchCriteria);

					gmySearchCriteria = new SearchCriteria("bgroup.groupId", " IS NULL", null);
					gsearchCriteria.add(gmySearchCriteria);

					// Global rows have no user, no group and no object id. They apply to every
					// object stored under the same name.
					gmySearchCriteria = new SearchCriteria("objId", " IS NULL", null);
					gsearchCriteria.add(gmySearchCriteria);

					gmySearchCriteria = new SearchCriteria("objName", "=", qryName);
					gsearchCriteria.add(gmySearchCriteria);

					List<BobjSecurity> globalSecurityList = (List<BobjSecurity>)DataAccessHelper.executeQuery(    																									  bsession, session, new BobjSecurity(), gsearchCriteria, gsortCriteria);

					// A row is used only when exactly one matches. With no match or several
					// matches, the user gets a new unsaved entry with a zero bitmask.
					if (objSecurityList.size() == 1) {

						objSecurity = objSecurityList.get(0);

					} else {

						objSecurity.setBuser(user);
						objSecurity.setObjId(objId);
						objSecurity.setObjDisplayName(objDisplayName);
						objSecurity.setObjName(objName);
						// New entries carry objName rather than qryName, and zero permissions
						// until the global bits are added.
						objSecurity.setPermissionBitmask(new Long(0));

					}

					/* auto-add global permissions */

					if ((globalSecurityList !=null) && (globalSecurityList.size() > 0)) {

						int globalPrivs = 0;

						for (Iterator<BobjSecurity> it = globalSecurityList.iterator(); it.hasNext();  ) {

							BobjSecurity bos = it.next();
							globalPrivs |= bos.getPermissionBitmask().intValue();
						}

						// Global bits are ORed in, so they can only add permissions. For example,
						// an object mask of 4 with global rows of 1 and 2 gives 7. intValue keeps
						// only the low 32 bits of each mask.
						Long newPermissions = new Long (objSecurity.getPermissionBitmask().intValue() | globalPrivs);
						objSecurity.setPermissionBitmask(newPermissions);
					}

					/* Disable security if this is a globally set privilege */
					if ((objSecurity.getBgroup() == null) && (objSecurity.getBuser() == null)){
						// evict detaches this row from the Hibernate session, so attaching the
						// user to it here for display is not written back to the shared global row
						// when the session flushes.
						session.evict(objSecurity);
						objSecurity.setBuser(user);
						securityObject.setEnabled(false);
					}

					securityObject.setObjSecurity(objSecurity);

					//
					// get existing attribute security object
					//


					BattrSecurity attrSecurity = getAttrSecurity(user.getUserId(), 0, objId, 0, bsession);
					if (attrSecurity!=null) {
						securityObject.setSelectedAttrSecurityFilterId(attrSecurity.getBattrSecurityFilter().getAttrSecurityFilterId());
					}

					// get existing item security object

					BitemSecurity itemSecurity = getItemSecurity(user.getUserId(), 0, objId, 0, bsession);
					if (itemSecurity!=null) {
						securityObject.setSelectedItemSecurityFilterId(itemSecurity.getBitemSecurityFilter().getItemSecurityFilterId());
					}

					// Users with id 1 or below are still processed but are never added to the
					// returned list.
					if (user.getUserId().intValue() > 1) {
						userSecurityList.add(securityObject);
					}
				}

				securityMap.put("Buser", userSecurityList);

				//
				// Do for each group
				//

				ArrayList<ObjectSecurityObject> groupSecurityList = new ArrayList<ObjectSecurityObject>();


				List<Bgroup> groupList = AdminFacade.getNewInstance().getGroupList(bsession);
				for (Iterator<Bgroup> iterator = groupList.iterator(); iterator.hasNext();) {
					Bgroup group = iterator.next();

					ObjectSecurityObject securityObject = new ObjectSecurityObject();
					if (group.canEdit() || callerOwnsObject == true) {
					securityObject.setEnabled(true);
					}

					securityObject.setAttrSecurityFilterList(attrSecurityFilterList);
					securityObject.setItemSecurityFilterList(itemSecurityFilterList);

					BobjSecurity objSecurity = new BobjSecurity();

					ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
					ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

					SearchCriteria mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", group.getGroupId());
					searchCriteria.add(mySearchCriteria);

					mySearchCriteria = new SearchCriteria("bgroup.groupId", " IS NULL", null);
					mySearchCriteria.setGroupSameKeys(false);
					searchCriteria.add(mySearchCriteria);

					mySearchCriteria = new SearchCriteria("buser.userId", " IS NULL", null);
					searchCriteria.add(mySearchCriteria);


					mySearchCriteria = new SearchCriteria("objId", "=", objId);
					searchCriteria.add(mySearchCriteria);

					mySearchCriteria = new SearchCriteria("objName", "=", qryName);
					searchCriteria.add(mySearchCriteria);
					List<BobjSecurity> objSecurityList = (List<BobjSecurity>)DataAccessHelper.executeQuery(
							  bsession, session, new BobjSecurity(), searchCriteria, sortCriteria);

							ArrayList<SearchCriteria> gsearchCriteria = new ArrayList<SearchCriteria>();
							ArrayList<SortCriteria> gsortCriteria = new ArrayList<SortCriteria>();

							SearchCriteria gmySearchCriteria = new SearchCriteria("buser.userId", " IS NULL", null);
							gsearchCriteria.add(gmySearchCriteria);

							gmySearchCriteria = new SearchCriteria("bgroup.groupId", " IS NULL", null);
							gsearchCriteria.add(gmySearchCriteria);

							gmySearchCriteria = new SearchCriteria("objId", " IS NULL", null);
							gsearchCriteria.add(gmySearchCriteria);

							gmySearchCriteria = new SearchCriteria("objName", "=", qryName);
							gsearchCriteria.add(gmySearchCriteria);
							List<BobjSecurity> globalSecurityList = (List<BobjSecurity>)DataAccessHelper.executeQuery(    												  bsession, session, new BobjSecurity(), gsearchCriteria, gsortCriteria);

							// A row is used only when exactly one matches. With no match or
							// several matches, the group gets a new unsaved entry with a zero
							// bitmask.
							if (objSecurityList.size() == 1) {

								objSecurity = objSecurityList.get(0);

							} else {

								objSecurity.setBgroup(group);
								objSecurity.setObjId(objId);
								objSecurity.setObjDisplayName(objDisplayName);
								objSecurity.setObjName(objName);
								objSecurity.setPermissionBitmask(new Long(0));

							}


							/* auto-add global permissions */


							if ((globalSecurityList !=null) && (globalSecurityList.size() > 0)) {

								int globalPrivs = 0;

								for (Iterator<BobjSecurity> it = globalSecurityList.iterator(); it.hasNext();  ) {

									BobjSecurity bos = it.next();
									globalPrivs |= bos.getPermissionBitmask().intValue();
								}
								Long newPermissions = new Long (objSecurity.getPermissionBitmask().intValue() | globalPrivs);
								objSecurity.setPermissionBitmask(newPermissions);
							}

							/* Disable security if this is a globally set privilege */
							if ((objSecurity.getBgroup() == null) && (objSecurity.getBuser() == null)){
								// evict detaches this row from the session, so attaching the group
								// here is not written back to the shared global row on flush.
								session.evict(objSecurity);
								objSecurity.setBgroup(group);
								securityObject.setEnabled(false);
							}

							securityObject.setObjSecurity(objSecurity);

							/* get existing attribute security object */


							BattrSecurity attrSecurity = getAttrSecurity(group.getGroupId(), 1, objId, 0, bsession);
							if (attrSecurity!=null) {
								securityObject.setSelectedAttrSecurityFilterId(attrSecurity.getBattrSecurityFilter().getAttrSecurityFilterId());
							}

							/* get existing item security object */


							BitemSecurity itemSecurity = getItemSecurity(group.getGroupId(), 1, objId, 0, bsession);
							if (itemSecurity!=null) {
								securityObject.setSelectedItemSecurityFilterId(itemSecurity.getBitemSecurityFilter().getItemSecurityFilterId());
							}

							// Groups with id 1 or below are still processed but are never added to
							// the returned list.
							if (group.getGroupId().intValue() > 1) {
								groupSecurityList.add(securityObject);
							}
				}

				securityMap.put("Bgroup", groupSecurityList);

				getLogger().log(Level.INFO, "Exit");
			}

		} catch (Exception e){
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

			Object [] vargs = new Object[2];
			vargs[0] = objName;
			vargs[1] = objId;

			throw new CatalogException("security.facade",
					"security.facade.error.getSecurityForObject", vargs, e, bsession);

		} finally{

			try{
				if (chSession != null) {
					// A failure while closing is rethrown with the same message key, object name
					// and id as a query failure.
					chSession.closeIfLocal();
				}
			}catch (Exception e){
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object [] vargs = new Object[2];
				vargs[0] = objName;
				vargs[1] = objId;

				throw new CatalogException("security.facade",
						"security.facade.error.getSecurityForObject", vargs, e, bsession);
			}
		}

		return securityMap;
	}

    /**
     * Get security for a user or group
     * @param objName: Buser or Bgroup 
     * @param objId: the user/group id
     * @param bsession
     * @return HashMap key: Buser,Bgroup etc value: ArrayList<ObjectSecurityObject>
     * @throws Exception
     */
    public HashMap<String,ArrayList<ObjectSecurityObject>> getSecurityForUserOrGroup(String objName, Long objId, Bsession bsession) throws Exception {
        // Keys are "Type_TYPE" for each securable type, plus "Buser", "Bgroup", "BrmtDsn",
        // "BtradingPartner", "Bprofile", "BcodeSet", "Taxonomy", "Hierarchy",
        // "BtransmissionOption", "BattrSecurityFilter", "BitemSecurityFilter", "BfileDefinition",
        // "BrepositoryGroup", "BstyleMap", "BpubContext" and "BmasterRepository". The map is empty
        // when objName is neither "Buser" nor "Bgroup".
        HashMap<String,ArrayList<ObjectSecurityObject>> securityMap = new HashMap<String,ArrayList<ObjectSecurityObject>>();
        
        CustomHibernateSession chSession = null;
        try
        {
            chSession = new CustomHibernateSession(factory);
            // Runs before any lookup below. The returned session is not used here, and finally
            // releases it only through closeIfLocal.
            chSession.getSession();
            getLogger().log(Level.INFO, "Enter" + " - objName: " + objName + " objId: " + objId);
            
            // Any other name returns an empty map without writing the "Exit" log line. The session
            // opened above is still closed in finally. A null objName throws here and is rethrown
            // as a CatalogException.
            if(!objName.equals("Buser") && !objName.equals("Bgroup"))
                return securityMap;

            boolean isUser = true;
            if(objName.equals("Bgroup"))
                isUser = false;

            // get the existing object security for this user or group
            List<BobjSecurity> existingSecurityList = new ArrayList<BobjSecurity>();
            
            Buser buser  = null;
            Bgroup bgroup = null;
            boolean isSystem = false;
            
            // This flag depends on the caller's session, not on the target. It only affects
            // whether type rows are editable.
            boolean currentSystem = this.isSystemUser(bsession);
            if(isUser) {
                // the user with id 1 is the system user
                existingSecurityList = getObjectSecurityForUserOrGroup(objId.intValue(), 0, bsession);
                buser = AdminFacade.getInstance().getUser(objId, false, bsession);
                // If getUser returns null, this throws and the caller gets a CatalogException.
                if(buser.getUserId().intValue() == 1)
                    isSystem = true;
            }
            else {
                // the group with id 1 is the system group
                existingSecurityList = getObjectSecurityForUserOrGroup(objId.intValue(), 1, bsession);
                bgroup = AdminFacade.getInstance().getGroup(objId, false, bsession);
                if(bgroup.getGroupId().intValue() == 1)
                    isSystem = true;
            }
            
            //iterator through the list and setup a map for easy access
            
            HashMap<String, BobjSecurity> existingSecurityMap = new HashMap<String, BobjSecurity>();
            HashMap<String, BobjSecurity> globalObjPrivsMap = new HashMap<String, BobjSecurity>();

            // Splits the loaded entries into global ones, which have no user, group or object, and
            // all others. Each list below resolves an object against the target's own entry first
            // and the global one second.
            for(Iterator<BobjSecurity> iter = existingSecurityList.iterator(); iter.hasNext();) {
                BobjSecurity objSecurity = iter.next();
                
                // entries without user, group and object apply globally; their bitmasks are merged
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null 
                        && objSecurity.getObjId() == null)
                {
                    // objId is always null in this branch, so the key is always "Type:null". This
                    // matches the fallback lookups below, such as "Buser:null".
                    String nameToUse = objSecurity.getObjName() + ":" + objSecurity.getObjId();
                    BobjSecurity alreadyOne = globalObjPrivsMap.get(nameToUse);
                    if(alreadyOne != null) {
                        // Both masks go through intValue(), so only the low 32 bits survive the
                        // OR. For example, 5 | 10 gives 15 on the later entry, which then replaces
                        // the earlier one in the map. With three or more global entries for a
                        // type, the last one carries the union of all of them.
                        Long newPermissionBitmask = new Long(alreadyOne.getPermissionBitmask().intValue() | objSecurity.getPermissionBitmask().intValue());
                        objSecurity.setPermissionBitmask(newPermissionBitmask);
                    }
                    globalObjPrivsMap.put(nameToUse, objSecurity);
                        
                }
                else
                    existingSecurityMap.put(new String(objSecurity.getObjName() + ":" + objSecurity.getObjId()), objSecurity);

            }

            for(int i=0; i<EPIMConstants.SECURABLE_ENTITY_LIST.length; i++){
                // type security for which user can be assigned privileges
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                                        
                String typeName = EPIMConstants.SECURABLE_ENTITY_LIST[i];
                String key = typeName + ":" + "null";
                ArrayList<ObjectSecurityObject> securityList = new ArrayList<ObjectSecurityObject>();
                // Only the target's own type-level entry is consulted here. The global map is not
                // used as a fallback for type rows, so a missing entry starts at 0.
                BobjSecurity objSecurity = existingSecurityMap.get(key);
                if(objSecurity == null) {
                    // type level security, not tied to a specific object
                    objSecurity = new BobjSecurity();
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjName(typeName);
                    objSecurity.setPermissionBitmask(new Long(0));
                }
                // Type rows can be edited only when the session belongs to the system user, and
                // never when the target itself is the system user or group. Per-object rows below
                // use each object's canEdit() instead.
                if(currentSystem && !isSystem)
                    securityObject.setEnabled(true);
                if(isSystem) {
                    // can't change the security of system and above objects
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                securityList.add(securityObject);
                // Each type gets a list with exactly one element, under the key "Type_TYPE", so it
                // cannot collide with the per-type list keys added below.
                securityMap.put(typeName + "_TYPE", securityList);
            }

            // generate an obj security object for each obj if doesn't exist in table
            ArrayList<ObjectSecurityObject> userSecurityList = new ArrayList<ObjectSecurityObject>();

            List<Buser> userList = AdminFacade.getInstance().getUserList(bsession);
            for(Iterator<Buser> iter = userList.iterator(); iter.hasNext();) {
                Buser user = iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                // Per-object rows are editable when the object allows editing, unless the target
                // is the system user or group.
                if(user.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                // Must use the same "Type:id" format as the keys built from the loaded entries,
                // for example "Buser:42".
                String key = new String("Buser:" + user.getUserId());

                BobjSecurity objSecurity = existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    // Fallback order is the target's own entry for this object, then the merged
                    // global mask for the type, then 0.
                    Long privs = new Long(0);
                    objSecurity = globalObjPrivsMap.get(new String("Buser:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    // Built only for the returned map; nothing in this method saves it.
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    // Exactly one of buser and bgroup is non-null, so the new entry belongs to the
                    // target user or group.
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(user.getUserId());
                    objSecurity.setObjDisplayName(user.getLogin());
                    objSecurity.setObjName("Buser");
                }
                // A new entry always has the target user or group set, so this only disables
                // entries loaded with neither a user nor a group. Those are global entries for one
                // object, which cannot be edited from the target's view.
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null) {
                    securityObject.setEnabled(false);
                }
                // This runs after the lookup, so for the system target the fixed mask also
                // overwrites entries that were loaded from storage.
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                // The entry is built for every user, but only users with an id above 1 are listed.
                // This keeps the system user, id 1, out of the list.
                if(user.getUserId().intValue() > 1)
                    userSecurityList.add(securityObject);
            }
            securityMap.put("Buser", userSecurityList);

            ArrayList<ObjectSecurityObject> bgroupSecurityList = new ArrayList<ObjectSecurityObject>();

            List<Bgroup> groupList = AdminFacade.getInstance().getGroupList(bsession);
            for(Iterator<Bgroup> iter = groupList.iterator(); iter.hasNext();) {
                Bgroup group = iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                if(group.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                String key = new String("Bgroup:" + group.getGroupId());

                BobjSecurity objSecurity = existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    Long privs = new Long(0);
                    objSecurity = globalObjPrivsMap.get(new String("Bgroup:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(group.getGroupId());
                    objSecurity.setObjDisplayName(group.getName());
                    objSecurity.setObjName("Bgroup");
                }
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                    securityObject.setEnabled(false);
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                // As with users, the system group with id 1, and any lower id, is built but not
                // listed.
                if(group.getGroupId().intValue() > 1)
                    bgroupSecurityList.add(securityObject);
            }
            securityMap.put("Bgroup", bgroupSecurityList);

            
            ArrayList<ObjectSecurityObject> dsnSecurityList = new ArrayList<ObjectSecurityObject>();

            List<BrmtDsn> dsnList = DsnFacade.getInstance().getDsnList(bsession);
            for(Iterator<BrmtDsn> iter = dsnList.iterator(); iter.hasNext();) {
                BrmtDsn dsn = iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                if(dsn.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                String key = new String("BrmtDsn:" + dsn.getRmtDsnId());

                BobjSecurity objSecurity = existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    Long privs = new Long(0);
                    objSecurity = globalObjPrivsMap.get(new String("BrmtDsn:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(dsn.getRmtDsnId());
                    objSecurity.setObjDisplayName(dsn.getName());
                    objSecurity.setObjName("BrmtDsn");
                }
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                    securityObject.setEnabled(false);
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                // Unlike users and groups, every data source is listed, with no id filter. The
                // same holds for all the lists below.
                dsnSecurityList.add(securityObject);
            }
            securityMap.put("BrmtDsn", dsnSecurityList);

            
            ArrayList<ObjectSecurityObject> tpSecurityList = new ArrayList<ObjectSecurityObject>();

            List<BtradingPartner> tpList = TradingPartnerFacade.getInstance().getTradingPartnerList(bsession);
            for(Iterator<BtradingPartner> iter = tpList.iterator(); iter.hasNext();) {
                BtradingPartner tradingPartner = iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                if(tradingPartner.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                String key = new String("BtradingPartner:" + tradingPartner.getTradingPartnerId());

                BobjSecurity objSecurity = existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    Long privs = new Long(0);
                    objSecurity = globalObjPrivsMap.get(new String("BtradingPartner:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(tradingPartner.getTradingPartnerId());
                    objSecurity.setObjDisplayName(tradingPartner.getName());
                    objSecurity.setObjName("BtradingPartner");
                }
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                    securityObject.setEnabled(false);
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                tpSecurityList.add(securityObject);
            }
            securityMap.put("BtradingPartner", tpSecurityList);

            
            ArrayList<ObjectSecurityObject> profileSecurityList = new ArrayList<ObjectSecurityObject>();

            List<Bprofile> profileList = ProfileFacade.getInstance().getProfileList(bsession);
            for(Iterator<Bprofile> iter = profileList.iterator(); iter.hasNext();) {
                Bprofile profile = iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                if(profile.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                String key = new String("Bprofile:" + profile.getProfileId());

                BobjSecurity objSecurity = existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    Long privs = new Long(0);
                    objSecurity = globalObjPrivsMap.get(new String("Bprofile:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(profile.getProfileId());
                    objSecurity.setObjDisplayName(profile.getName());
                    objSecurity.setObjName("Bprofile");
                }
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                    securityObject.setEnabled(false);
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                profileSecurityList.add(securityObject);
            }
            securityMap.put("Bprofile", profileSecurityList);

            
            ArrayList<ObjectSecurityObject> codeSetSecurityList = new ArrayList<ObjectSecurityObject>();

            List<BcodeSet> codeSetList = ProfileFacade.getInstance().getCodeSetList(0, bsession);
            for(Iterator<BcodeSet> iter = codeSetList.iterator(); iter.hasNext();) {
                BcodeSet codeSet = iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                if(codeSet.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                String key = new String("BcodeSet:" + codeSet.getCodeSetId());

                BobjSecurity objSecurity = existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    Long privs = new Long(0);
                    objSecurity = globalObjPrivsMap.get(new String("BcodeSet:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(codeSet.getCodeSetId());
                    objSecurity.setObjDisplayName(codeSet.getName());
                    objSecurity.setObjName("BcodeSet");
                }
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                    securityObject.setEnabled(false);
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                codeSetSecurityList.add(securityObject);
            }
            securityMap.put("BcodeSet", codeSetSecurityList);

            ArrayList<ObjectSecurityObject> taxonomySecurityList = new ArrayList<ObjectSecurityObject>();

            // Taxonomies use the same "BcodeSet:" keys and the same "BcodeSet:null" fallback as
            // plain code sets. A code set returned by more than one of these lists shows the same
            // stored entry in each list.
            List<BcodeSet> taxonomyList = ProfileFacade.getInstance().getCodeSetList(3, bsession);
            for(Iterator<BcodeSet> iter = taxonomyList.iterator(); iter.hasNext();) {
                BcodeSet taxonomy = iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                if(taxonomy.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                String key = new String("BcodeSet:" + taxonomy.getCodeSetId());

                BobjSecurity objSecurity = existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    Long privs = new Long(0);
                    objSecurity = globalObjPrivsMap.get(new String("BcodeSet:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(taxonomy.getCodeSetId());
                    objSecurity.setObjDisplayName(taxonomy.getName());
                    objSecurity.setObjName("BcodeSet");
                }
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                    securityObject.setEnabled(false);
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                taxonomySecurityList.add(securityObject);
            }
            // Stored under "Taxonomy" rather than a class name. The same applies to "Hierarchy"
            // below.
            securityMap.put("Taxonomy", taxonomySecurityList);

            ArrayList<ObjectSecurityObject> hierarchySecurityList = new ArrayList<ObjectSecurityObject>();

            List<BcodeSet> hierarchyList = ProfileFacade.getInstance().getCodeSetList(1, bsession);
            for(Iterator<BcodeSet> iter = hierarchyList.iterator(); iter.hasNext();) {
                BcodeSet hierarchy = iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                if(hierarchy.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                String key = new String("BcodeSet:" + hierarchy.getCodeSetId());

                BobjSecurity objSecurity = existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    Long privs = new Long(0);
                    objSecurity = globalObjPrivsMap.get(new String("BcodeSet:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(hierarchy.getCodeSetId());
                    objSecurity.setObjDisplayName(hierarchy.getName());
                    objSecurity.setObjName("BcodeSet");
                }
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                    securityObject.setEnabled(false);
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                hierarchySecurityList.add(securityObject);
            }
            securityMap.put("Hierarchy", hierarchySecurityList);

            ArrayList<ObjectSecurityObject> transmissionOptionSecurityList = new ArrayList<ObjectSecurityObject>();

            List<BtransmissionOption> transmissionOptionList = TransmissionOptionFacade.getInstance().getTransmissionOptionList(bsession);
            for(Iterator<BtransmissionOption> iter = transmissionOptionList.iterator(); iter.hasNext();) {
                BtransmissionOption transmissionOption = iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                if(transmissionOption.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                String key = new String("BtransmissionOption:" + transmissionOption.getTransmissionOptionId());

                BobjSecurity objSecurity = existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    Long privs = new Long(0);
                    objSecurity = globalObjPrivsMap.get(new String("BtransmissionOption:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(transmissionOption.getTransmissionOptionId());
                    objSecurity.setObjDisplayName(transmissionOption.getName());
                    objSecurity.setObjName("BtransmissionOption");
                }
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                    securityObject.setEnabled(false);
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                transmissionOptionSecurityList.add(securityObject);
            }
            securityMap.put("BtransmissionOption", transmissionOptionSecurityList);

            ArrayList<ObjectSecurityObject> attrSecurityFilterSecurityList = new ArrayList<ObjectSecurityObject>();
            
            // Unlike the per-master call below, this list is fetched with a fixed first argument.
            List<BattrSecurityFilter> attrSecurityFilterList = getAttrSecurityFilterList(1, bsession);
            for(Iterator<BattrSecurityFilter> iter = attrSecurityFilterList.iterator(); iter.hasNext();) {
                BattrSecurityFilter attrSecurityFilter = iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                if(attrSecurityFilter.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                String key = new String("BattrSecurityFilter:" + attrSecurityFilter.getAttrSecurityFilterId());

                BobjSecurity objSecurity = existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    Long privs = new Long(0);
                    objSecurity = globalObjPrivsMap.get(new String("BattrSecurityFilter:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(attrSecurityFilter.getAttrSecurityFilterId());
                    objSecurity.setObjDisplayName(attrSecurityFilter.getName());
                    objSecurity.setObjName("BattrSecurityFilter");
                }
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                    securityObject.setEnabled(false);
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                attrSecurityFilterSecurityList.add(securityObject);
            }
            securityMap.put("BattrSecurityFilter", attrSecurityFilterSecurityList);

            ArrayList<ObjectSecurityObject> itemSecurityFilterSecurityList = new ArrayList<ObjectSecurityObject>();
            
            List<BitemSecurityFilter> itemSecurityFilterList = getItemSecurityFilterList(bsession);
            for(Iterator<BitemSecurityFilter> iter = itemSecurityFilterList.iterator(); iter.hasNext();) {
                BitemSecurityFilter itemSecurityFilter = iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                if(itemSecurityFilter.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                String key = new String("BitemSecurityFilter:" + itemSecurityFilter.getItemSecurityFilterId());

                BobjSecurity objSecurity = existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    Long privs = new Long(0);
                    objSecurity = globalObjPrivsMap.get(new String("BitemSecurityFilter:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(itemSecurityFilter.getItemSecurityFilterId());
                    objSecurity.setObjDisplayName(itemSecurityFilter.getName());
                    objSecurity.setObjName("BitemSecurityFilter");
                }
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                    securityObject.setEnabled(false);
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                itemSecurityFilterSecurityList.add(securityObject);
            }
            securityMap.put("BitemSecurityFilter", itemSecurityFilterSecurityList);

            ArrayList<ObjectSecurityObject> fileDefSecurityList = new ArrayList<ObjectSecurityObject>();

            List<BfileDefinition> fileDefList = DsnFacade.getInstance().getFileDefinitionList(bsession);
            for(Iterator<BfileDefinition> iter = fileDefList.iterator(); iter.hasNext();) {
                BfileDefinition fileDef = iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                if(fileDef.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                String key = new String("BfileDefinition:" + fileDef.getFileDefinitionId());

                BobjSecurity objSecurity = existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    Long privs = new Long(0);
                    objSecurity = globalObjPrivsMap.get(new String("BfileDefinition:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(fileDef.getFileDefinitionId());
                    objSecurity.setObjDisplayName(fileDef.getName());
                    objSecurity.setObjName("BfileDefinition");
                }
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                    securityObject.setEnabled(false);
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                fileDefSecurityList.add(securityObject);
            }
            securityMap.put("BfileDefinition", fileDefSecurityList);

            ArrayList<ObjectSecurityObject> repoGroupSecurityList = new ArrayList<ObjectSecurityObject>();

            List<BrepositoryGroup> repoGroupList = RepositoryFacade.getInstance().getRepositoryGroupList(bsession);
            for(Iterator<BrepositoryGroup> iter = repoGroupList.iterator(); iter.hasNext();) {
                BrepositoryGroup repoGroup = iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                if(repoGroup.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                String key = new String("BrepositoryGroup:" + repoGroup.getRepositoryGroupId());

                BobjSecurity objSecurity = existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    Long privs = new Long(0);
                    objSecurity = globalObjPrivsMap.get(new String("BrepositoryGroup:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(repoGroup.getRepositoryGroupId());
                    objSecurity.setObjDisplayName(repoGroup.getName());
                    objSecurity.setObjName("BrepositoryGroup");
                }
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                    securityObject.setEnabled(false);
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                repoGroupSecurityList.add(securityObject);
            }
            securityMap.put("BrepositoryGroup", repoGroupSecurityList);

            ArrayList<ObjectSecurityObject> styleMapSecurityList = new ArrayList<ObjectSecurityObject>();

            List<BstyleMap> styleMapList = PubFacade.getInstance().getStyleMapList(true, bsession);
            for(Iterator<BstyleMap> iter = styleMapList.iterator(); iter.hasNext();) {
                BstyleMap styleMap = iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                if(styleMap.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                String key = new String("BstyleMap:" + styleMap.getStyleMapId());

                BobjSecurity objSecurity = existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    Long privs = new Long(0);
                    objSecurity = globalObjPrivsMap.get(new String("BstyleMap:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(styleMap.getStyleMapId());
                    objSecurity.setObjDisplayName(styleMap.getName());
                    objSecurity.setObjName("BstyleMap");
                }
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                    securityObject.setEnabled(false);
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                styleMapSecurityList.add(securityObject);
            }
            securityMap.put("BstyleMap", styleMapSecurityList);

            ArrayList<ObjectSecurityObject> pubContextSecurityList = new ArrayList<ObjectSecurityObject>();

            List<BpubContext> pubContextList = PubFacade.getInstance().getPubContextList(true, bsession);
            for(Iterator<BpubContext> iter = pubContextList.iterator(); iter.hasNext();) {
                BpubContext pubContext = iter.next();
                ObjectSecurityObject securityObject = new ObjectSecurityObject();
                if(pubContext.canEdit() && !isSystem)
                    securityObject.setEnabled(true);
                String key = new String("BpubContext:" + pubContext.getPubContextId());

                BobjSecurity objSecurity = existingSecurityMap.get(key);
                if(objSecurity == null) { 
                    Long privs = new Long(0);
                    objSecurity = globalObjPrivsMap.get(new String("BpubContext:null"));
                    if(objSecurity != null)
                        privs = objSecurity.getPermissionBitmask();
                    objSecurity = new BobjSecurity();
                    objSecurity.setPermissionBitmask(privs);
                    objSecurity.setBuser(buser);
                    objSecurity.setBgroup(bgroup);
                    objSecurity.setObjId(pubContext.getPubContextId());
                    objSecurity.setObjDisplayName(pubContext.getName());
                    objSecurity.setObjName("BpubContext");
                }
                if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                    securityObject.setEnabled(false);
                if(isSystem) {
                    objSecurity.setPermissionBitmask(new Long(31743L));
                }
                securityObject.setObjSecurity(objSecurity);
                pubContextSecurityList.add(securityObject);
            }
            securityMap.put("BpubContext", pubContextSecurityList);

            // BmasterRepositoryList
            ArrayList<ObjectSecurityObject> masterSecurityList = new ArrayList<ObjectSecurityObject>();

            // Only this list is checked for null. A null result leaves "BmasterRepository" mapped
            // to an empty list.
            List<BmasterRepository> masterList = RepositoryFacade.getInstance().getMasterRepositoryList(bsession);
            if(masterList != null) {
                // Sorts the list returned by the facade in place.
                Collections.sort(masterList, new RepositoryComparator(1));
                
                for(Iterator<BmasterRepository> iter = masterList.iterator(); iter.hasNext();) {
                    BmasterRepository master = iter.next();
                    ObjectSecurityObject securityObject = new ObjectSecurityObject();
                    if(master.canEdit() && !isSystem)
                        securityObject.setEnabled(true);
                    String key = new String("BmasterRepository:" + master.getMasterRepositoryId());

                    BobjSecurity objSecurity = existingSecurityMap.get(key);
                    // Filter selections are read for every master, whether or not an object
                    // security entry exists. When a security record is found, its filter is
                    // assumed to be non-null.
                    if(isUser) {
                        BattrSecurity attrSecurity = this.getAttrSecurity(objId, 0, master.getMasterRepositoryId(), 0, bsession);
                        if(attrSecurity != null)
                            securityObject.setSelectedAttrSecurityFilterId(attrSecurity.getBattrSecurityFilter().getAttrSecurityFilterId());

                        BitemSecurity itemSecurity = this.getItemSecurity(objId, 0, master.getMasterRepositoryId(), 0, bsession);
                        if(itemSecurity != null)
                            securityObject.setSelectedItemSecurityFilterId(itemSecurity.getBitemSecurityFilter().getItemSecurityFilterId());
                    }
                    else {
                        BattrSecurity attrSecurity = this.getAttrSecurity(objId, 1, master.getMasterRepositoryId(), 0, bsession);
                        if(attrSecurity != null)
                            securityObject.setSelectedAttrSecurityFilterId(attrSecurity.getBattrSecurityFilter().getAttrSecurityFilterId());

                        BitemSecurity itemSecurity = this.getItemSecurity(objId, 1, master.getMasterRepositoryId(), 0, bsession);
                        if(itemSecurity != null)
                            securityObject.setSelectedItemSecurityFilterId(itemSecurity.getBitemSecurityFilter().getItemSecurityFilterId());
                    }

                    if(objSecurity == null) { 
                        Long privs = new Long(0);
                        objSecurity = globalObjPrivsMap.get(new String("BmasterRepository:null"));
                        if(objSecurity != null)
                            privs = objSecurity.getPermissionBitmask();
                        objSecurity = new BobjSecurity();
                        objSecurity.setPermissionBitmask(privs);
                        objSecurity.setBuser(buser);
                        objSecurity.setBgroup(bgroup);
                        objSecurity.setObjId(master.getMasterRepositoryId());
                        objSecurity.setObjDisplayName(master.getName());
                        objSecurity.setObjName("BmasterRepository");
                    }
                    if(objSecurity.getBgroup() == null && objSecurity.getBuser() == null)
                        securityObject.setEnabled(false);
                    if(isSystem) {
                        objSecurity.setPermissionBitmask(new Long(31743L));
                    }
                    securityObject.setObjSecurity(objSecurity);
                    // The candidate filters come from the master's profile. Item filters are also
                    // narrowed by the master's repository id, so getBprofile() must not be null
                    // for any master.
                    List<BattrSecurityFilter> attrFilterForMasterList = this.getAttrSecurityFilterList(master.getBprofile().getProfileId(), null, bsession) ;
                    securityObject.setAttrSecurityFilterList(attrFilterForMasterList);
                    
                    List<BitemSecurityFilter> itemFilterForMasterList = this.getItemSecurityFilterList(master.getBprofile().getProfileId(), master.getRepositoryId(), bsession) ;
                    securityObject.setItemSecurityFilterList(itemFilterForMasterList);
                    
                    masterSecurityList.add(securityObject);
                }
            }
            securityMap.put("BmasterRepository", masterSecurityList);
        }
        catch(Exception e)
        {
            // Only the message is logged. The full cause travels inside the CatalogException, with
            // objName and objId as arguments.
            getLogger().log(Level.SEVERE,
                    "EXCEPTION: " + e.getMessage());
            Object[] arguments = { objName, objId };

            throw new CatalogException("security.facade",
                    "security.facade.error.getSecurityForUserOrGroup", arguments,
                    e, bsession);
        }
        finally
        {
            // If closing fails, the CatalogException thrown here replaces any exception already
            // leaving the try block, so the original cause is lost.
            try
            {
                if(chSession != null)
                    chSession.closeIfLocal();
            }
            catch(Exception e)
            {
                getLogger().log(Level.SEVERE,
                        "EXCEPTION: " + e.getMessage());
                Object[] arguments = { objName, objId };

                throw new CatalogException("security.facade",
                        "security.facade.error.getSecurityForUserOrGroup", arguments,
                        e, bsession);
            }
        }
        // Reached only on the normal path, not after the early return for an unsupported objName.
        getLogger().log(Level.INFO, "Exit");
        return securityMap;
    }

	/**
	 * Always clears the cache before saving.
	 */
	public BobjSecurity storeObjectSecurityForUserOrGroup(BobjSecurity bobjSecurity, Bsession bsession) throws Exception {
		boolean clearCache = true;
		return storeObjectSecurityForUserOrGroup(bobjSecurity, clearCache, bsession);
	}

	/**
	 * Saves or updates one object security record. An id that does not exist in the database is
	 * dropped, so the record is inserted instead of updating a row that is not there. A failure is
	 * rolled back through handleSessionException, and anything that is not already a
	 * CatalogException is wrapped with the object name.
	 */
	public BobjSecurity storeObjectSecurityForUserOrGroup(BobjSecurity bobjSecurity, boolean clearCache, Bsession bsession) throws Exception
	{
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try
		{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter");	
			// The cache is cleared before the transaction starts, so it is cleared even when the
			// save later fails.
			if ( clearCache )
				DataCacheManager.clearCache(bsession);
			
			//Now save the bobjSecurity
			//  Have to do a bit of work since this may had been assigned from a client
			trx = session.beginTransaction();
			//Assure that acutally exists  (first method parameter expects a hibernate object)
			if ( ( bobjSecurity.getObjSecurityId() != null ) && ( DataAccessHelper.objectExists(bobjSecurity,
					                                                                            "objSecurityId",
					                                                                            bobjSecurity.getObjSecurityId(),
					                                                                            bsession,
					                                                                            session) == false ) ) //This should not be
				bobjSecurity.setObjSecurityId(null);   //If it looks like it is from the client

			// saveOrUpdate inserts when the id is null and updates otherwise, which is why a stale
			// id was cleared above.
			session.saveOrUpdate(bobjSecurity);
			//Commit (note that this also assigns the ID)
			DataAccessHelper.commitHibernateTrx(trx);		
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());

			//Handle errors
			try
			{
				DataAccessHelper.handleSessionException(trx);
			}
			catch (Exception ee)
			{
				getLogger().severe(new StringBuilder().append("Session EXCEPTION:  ").append(ee.getMessage()).toString());				
			}
			
			// A CatalogException is rethrown as it is so its own message key survives; anything
			// else is wrapped.
			if ( e instanceof CatalogException )
				throw (CatalogException) e;
			else
			{
				Object[] vargs = { bobjSecurity.getObjName() };
				throw new CatalogException( "security.facade", "security.facade.error.storeObjectSecurityForUserOrGroup", vargs, e, bsession);
			}
		}
		finally
		{
			// An exception thrown while closing replaces any exception already propagating from
			// the catch block.
			try
			{
				if ( chSession != null )
					chSession.closeIfLocal();
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = { bobjSecurity.getObjName() };
				throw new CatalogException( "security.facade", "security.facade.error.storeObjectSecurityForUserOrGroup", vargs, e, bsession);
			}		
		}	
		// Reached only on success; failures leave without this log line.
		getLogger().log(Level.INFO, "Exit");
		return bobjSecurity;
	}

	/**
	 * Retrieves the access rights of the current user, directly and through
	 * the user's groups, to the format attributes of a repository.
	 * 
	 * @param repositoryId
	 *            id of the repository
	 * @param repositoryType
	 *            type of the repository
	 * @param repositoryFmtAttrMappingList
	 *            format attribute mappings of the repository
	 * @param bsession
	 *            bsession to be used for executing this method
	 * @return map of format attribute id to permission bitmask
	 * @throws CatalogException
	 */
	public HashMap<Long, Integer> getFormatAttrAccess(Long repositoryId,
			                                          int repositoryType,
			                                          List<BrepositoryFmtAttrMapping> repositoryFmtAttrMappingList,
			                                          Bsession bsession) throws CatalogException
	{
		// Maps format attribute id to the combined permission bitmask of the current user and all
		// of the user's groups for this repository.
		HashMap<Long, Integer> formatAttrAccess = new HashMap<Long, Integer>();
			
		CustomHibernateSession chSession = null;
		
		try 
		{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, new StringBuilder().append("Enter - repositoryId: ").append(repositoryId)
			                              				   .append(" repositoryType: ").append(repositoryType).toString());
			
			final Buser currentUser = bsession.getBuser();		    
			java.util.ArrayList<SearchCriteria> baseSearchCriteria = new java.util.ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repositoryId);
			baseSearchCriteria.add(mySearchCriteria);
			// The copy keeps baseSearchCriteria holding only the repository condition, so it can
			// be reused for every group.
			java.util.ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>(baseSearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			//Build the assignedFilterIdList
			List<Long> assignedFilterIdList = new ArrayList<Long>();			
			
			mySearchCriteria = new SearchCriteria("buser.userId", "=", currentUser.getUserId());
			searchCriteria.add(mySearchCriteria);
			List<BattrSecurity> attrSecurityList = DataAccessHelper.executeQuery(bsession, session, new BattrSecurity(), searchCriteria, sortCriteria );
			Iterator<BattrSecurity> attrSecurityIterator = attrSecurityList.iterator();
			while ( attrSecurityIterator.hasNext() )
			{
			    BattrSecurity attrSecurity = attrSecurityIterator.next();
			    // The same filter id can be added more than once, once directly and once per
			    // group; duplicates inside the IN list do not change the result.
			    assignedFilterIdList.add(attrSecurity.getBattrSecurityFilter().getAttrSecurityFilterId());
			}

			//Now for the groups
	        List<Bgroup> userGroupList =  AdminFacade.getInstance().getUserGroupList(currentUser.getUserId(), bsession, session);
	         // For each of the groups
	        Iterator<Bgroup> userGroupIterator = userGroupList.iterator();
	        while ( userGroupIterator.hasNext() )
	        {
	            Bgroup group = userGroupIterator.next();
				// Each group starts again from the repository condition, so group id conditions
				// from earlier groups do not pile up.
				searchCriteria = new ArrayList<SearchCriteria>(baseSearchCriteria);
				mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", group.getGroupId());					
				searchCriteria.add(mySearchCriteria);
				attrSecurityList = DataAccessHelper.executeQuery(bsession, session, new BattrSecurity(), searchCriteria, sortCriteria );
				 attrSecurityIterator = attrSecurityList.iterator();
				while ( attrSecurityIterator.hasNext() )
				{
				    BattrSecurity attrSecurity = attrSecurityIterator.next();
				    assignedFilterIdList.add(attrSecurity.getBattrSecurityFilter().getAttrSecurityFilterId());
				}
	        }	
			
			// Build list of assigned filter ids as a String
			
			String assignedFilterString = "";
			// Builds the HQL list suffix, e.g. ids 3 and 7 give " IN ( 3, 7 )". It stays empty
			// when the user and the user's groups have no filters, which skips the query below.
			boolean firstId = true;
			Iterator<Long> assignedFilterIdIterator = assignedFilterIdList.iterator();
			while ( assignedFilterIdIterator.hasNext() )
			{
				Long assignedFilterId = assignedFilterIdIterator.next();
				if ( firstId == false )
					assignedFilterString = assignedFilterString + ", " + assignedFilterId; 
				else
					assignedFilterString = new StringBuilder().append(" IN ( ").append(assignedFilterId).toString();
				firstId = false;
			}
			if ( assignedFilterString.length() > 0 )
				assignedFilterString = assignedFilterString + " )";

			//Now we know all the filters, get the filter map
			// Iterate through the repository's format attr list
			Iterator<BrepositoryFmtAttrMapping> repositoryFmtAttrMappingIterator = repositoryFmtAttrMappingList.iterator();
			while ( repositoryFmtAttrMappingIterator.hasNext() )
			{
				// Every mapping gets an entry, 0 when nothing grants access; a later mapping with
				// the same format attribute id overwrites the earlier one.
				BrepositoryFmtAttrMapping mapping = repositoryFmtAttrMappingIterator.next();
				//start base permission set
				Integer privilegeBitmask = new Integer(0);
				// With no assigned filters, every attribute keeps the bitmask 0.
				if ( assignedFilterString.length() > 0 )
				{
					//Get the actual attrSecurityFilterMapping for this bsession/mapping pair
					StringBuffer sql = new StringBuffer("from ");
					sql.append("BattrSecurityFilterMapping as asfm ");
					sql.append("WHERE ");
					sql.append("asfm.bformatAttr");
					sql.append(".");
					sql.append("formatAttrId");
					sql.append(" = ");
					sql.append(":asfm_formatAttrId" );
					sql.append(" AND ");
					sql.append("asfm.battrSecurityFilter.attrSecurityFilterId");
					sql.append(assignedFilterString);
					// The filter ids are inlined into the query text; only the format attribute id
					// is bound as a parameter.
					Query query = session.createQuery(sql.toString());
					query.setParameter("asfm_formatAttrId", mapping.getBformatAttr().getFormatAttrId());
					List<BattrSecurityFilterMapping> attrSecurityFilterMappingList = query.list();
					// If there is access
					Iterator<BattrSecurityFilterMapping> attrSecurityFilterMappingIterator = attrSecurityFilterMappingList.iterator();
					while ( attrSecurityFilterMappingIterator.hasNext() )
					{
						BattrSecurityFilterMapping attrSecurityFilterMapping = attrSecurityFilterMappingIterator.next();
						// Bitmasks are ORed, e.g. 1 and 4 give 5. A further filter can only add
						// permissions, never remove them.
						privilegeBitmask = new Integer(attrSecurityFilterMapping.getPermissionBitmask().intValue() | privilegeBitmask.intValue());
					}
				}
				//Add this to the map
				formatAttrAccess.put(mapping.getBformatAttr().getFormatAttrId(), privilegeBitmask);
			}
		}
		catch (Exception e)
		{
			// Every failure is wrapped here, a CatalogException included, with the repository id
			// as the message argument.
			getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
			Object[] vargs = { repositoryId };
			throw new CatalogException( "security.facade", "security.facade.error.getFormatAttrAccess", vargs, e, bsession);
		}
		finally
		{
			try 
			{
				if ( chSession != null )
					chSession.closeIfLocal();
			} 
			catch (Exception e) 
			{
				getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = { repositoryId };
				throw new CatalogException( "security.facade", "security.facade.error.getFormatAttrAccess", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return formatAttrAccess;
	}

	/**
	 * Always clears the cache after a successful commit.
	 */
	public BattrSecurity storeAttrSecurity(BattrSecurity battrSecurity, Bsession bsession) throws Exception {
		boolean clearCache = true;
		return storeAttrSecurity(battrSecurity, clearCache, bsession);
	}

	/**
	 * Same flow as the object security store, but the cache is cleared only after a successful
	 * commit, so a failed save leaves the cache as it was.
	 */
	public BattrSecurity storeAttrSecurity(BattrSecurity battrSecurity, boolean clearCache, Bsession bsession) throws Exception
	{
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try
		{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter");	
			//Now save the battrSecurity
			//  Have to do a bit of work since this may had been assigned from a client
			trx = session.beginTransaction();
			//Assure that acutally exists  (first method parameter expects a hibernate object)
			if ( ( battrSecurity.getAttrSecurityId() != null ) && (DataAccessHelper.objectExists(battrSecurity,
					                                                                            "attrSecurityId",
					                                                                            battrSecurity.getAttrSecurityId(),
					                                                                            bsession,
					                                                                            session) == false ) ) //This should not be
				battrSecurity.setAttrSecurityId(null);   //If it looks like it is from the client

			session.saveOrUpdate(battrSecurity);
			//Commit (note that this also assigns the ID)
			DataAccessHelper.commitHibernateTrx(trx);
			
			//Clear the cache when required
			if ( clearCache )
				DataCacheManager.clearCache(bsession);
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());

			//Handle errors
			try
			{
				DataAccessHelper.handleSessionException(trx);
			}
			catch (Exception ee)
			{
				getLogger().severe(new StringBuilder().append("Session EXCEPTION:  ").append(ee.getMessage()).toString());				
			}
			
			if ( e instanceof CatalogException )
				throw (CatalogException) e;
			else
			{
				// No message arguments are passed for this error key.
				Object[] vargs = { };
				throw new CatalogException( "security.facade", "security.facade.error.storeAttrSecurity", vargs, e, bsession);				
			}
		}
		finally
		{
			try
			{
				if ( chSession != null )
					chSession.closeIfLocal();
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = { };
				throw new CatalogException( "security.facade", "security.facade.error.storeAttrSecurity", vargs, e, bsession);
			}		
		}	
		getLogger().log(Level.INFO, "Exit");
		return battrSecurity;
	}

	/**
	 * Same flow as the other store methods; this one never clears the cache.
	 */
	public BitemSecurity storeItemSecurity(BitemSecurity bitemSecurity, Bsession bsession) throws Exception
	{
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try
		{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter");	

			//Now save the bitemSecurity
			//  Have to do a bit of work since this may had been assigned from a client
			trx = session.beginTransaction();
			//Assure that acutally exists  (first method parameter expects a hibernate object)
			if ( ( bitemSecurity.getItemSecurityId() != null && (DataAccessHelper.objectExists(bitemSecurity,
					                                                                            "itemSecurityId",
					                                                                            bitemSecurity.getItemSecurityId(),
					                                                                            bsession,
					                                                                            session) == false ) ) ) //This should not be
				bitemSecurity.setItemSecurityId(null);   //If it looks like it is from the client

			session.saveOrUpdate(bitemSecurity);
			//Commit (note that this also assigns the ID)
			DataAccessHelper.commitHibernateTrx(trx);
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());

			//Handle errors
			try
			{
				DataAccessHelper.handleSessionException(trx);
			}
			catch (Exception ee)
			{
				getLogger().severe(new StringBuilder().append("Session EXCEPTION:  ").append(ee.getMessage()).toString());				
			}
			
			if ( e instanceof CatalogException )
				throw (CatalogException) e;
			else
			{
				Object[] vargs = { };
				throw new CatalogException( "security.facade", "security.facade.error.storeItemSecurity", vargs, e, bsession);				
			}
		}
		finally
		{
			try
			{
				if ( chSession != null )
					chSession.closeIfLocal();
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = { };
				throw new CatalogException( "security.facade", "security.facade.error.storeItemSecurity", vargs, e, bsession);
			}		
		}	
		getLogger().log(Level.INFO, "Exit");
		return bitemSecurity;
	}

	/**
	 * Saves each enabled and changed entry in its own transaction. Entries committed before a
	 * failure stay committed, and the same list is returned with their change flags cleared. The
	 * cache is cleared once, up front, whether or not anything is saved.
	 */
	public ArrayList<ObjectSecurityObject> storeObjSecurity(ArrayList<ObjectSecurityObject> objSecurityList, Bsession bsession) throws Exception
	{
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try
		{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter");	
			DataCacheManager.clearCache(bsession); 
			Iterator<ObjectSecurityObject> objSecurityIterator = objSecurityList.iterator();
			while ( objSecurityIterator.hasNext() )
			{
				ObjectSecurityObject securityObj = objSecurityIterator.next();	
				//Is it necessary to save this record?? And has this permission changed
				if ( securityObj.getEnabled() && securityObj.getHasChanged() )
				{
					// The flag is cleared before anything is saved, so the caller's list shows
					// this entry as unchanged even if the save below throws.
					securityObj.setHasChanged(false);  //Reset this var
					final BobjSecurity objSecurity = securityObj.getObjSecurity();

					//Copy the bobjSecurity
					final BobjSecurity thisObjSecurity = new BobjSecurity();
					thisObjSecurity.setBgroup(objSecurity.getBgroup());
					thisObjSecurity.setBuser(objSecurity.getBuser());
					thisObjSecurity.setObjId(objSecurity.getObjId());
					thisObjSecurity.setObjDisplayName(objSecurity.getObjDisplayName());
					thisObjSecurity.setObjName(objSecurity.getObjName());
					thisObjSecurity.setPermissionBitmask(objSecurity.getPermissionBitmask());					
					//Make sure this existing id is carried over (or else new records get inserted)
					if ( objSecurity.getObjSecurityId() != null )
						thisObjSecurity.setObjSecurityId(new Long(objSecurity.getObjSecurityId().intValue()));

					//For the Hierarchy & Taxonomy, save it as BcodeSet unless the permission is 4
					if ( objSecurity.getObjName().equalsIgnoreCase("Hierarchy") && ((objSecurity.getPermissionBitmask()!=null) && ( objSecurity.getPermissionBitmask().intValue() != 4))  ) 
						thisObjSecurity.setObjName("BcodeSet");
					if ( objSecurity.getObjName().equalsIgnoreCase("Taxonomy") && ((objSecurity.getPermissionBitmask()!=null) && ( objSecurity.getPermissionBitmask().intValue() != 4))  ) 
						thisObjSecurity.setObjName("BcodeSet");
					// A bitmask above 0 saves the record. Zero or less deletes an existing record,
					// and a new record with no id is then simply not written.
					if ( objSecurity.getPermissionBitmask().intValue() > 0 )
					{
						//Update our object
						trx = session.beginTransaction();
						session.saveOrUpdate(thisObjSecurity);
						DataAccessHelper.commitHibernateTrx(trx);
					}
					else //No permission so lets delete Object
					{
						//Delete any records with this if it exists.
						if ( objSecurity.getObjSecurityId() != null ) 
						{
							trx = session.beginTransaction();
							// Removes the existing row by its id; nothing is deleted when the
							// record was never stored.
							DataAccessHelper.sessionDelete(session, "from BobjSecurity os where os.objSecurityId", "id", objSecurity.getObjSecurityId());
							DataAccessHelper.commitHibernateTrx(trx);
						}
					}
					
					//For repositories, also replace the attribute and item security filter assignments
					if ( objSecurity.getObjName().equals("BmasterRepository") )
					{
						// A user takes precedence: when both a user and a group are set, only the
						// user's filter assignments are replaced.
						final Buser user = objSecurity.getBuser();
						final Bgroup group = objSecurity.getBgroup();
						final Long objId = objSecurity.getObjId();
						final Long selectedAttrSecurityFilterId = securityObj.getSelectedAttrSecurityFilterId();
						final Long selectedItemSecurityFilterId = securityObj.getSelectedItemSecurityFilterId();
						
						if ( user != null )
						{
							//First delete all attr's for this user with this repository
							trx = session.beginTransaction();
							// The deletes and the new filter assignments share one transaction, so
							// the old assignments go away only when the replacements commit
							// together with them.
							DataAccessHelper.sessionDelete(session, "from BattrSecurity bas where bas.buser.userId = " + user.getUserId() + 
									                      " AND bas." + "bmasterRepository" + "." + "masterRepositoryId", "id", objId);
							//Now for the selected (if any)
							if ( selectedAttrSecurityFilterId != null )
							{
								// Only the ids are set on the new filter and repository objects;
								// they act purely as references for the foreign keys.
								final BattrSecurity attrSecurity = new BattrSecurity();
								final BattrSecurityFilter filter = new BattrSecurityFilter();
								filter.setAttrSecurityFilterId(selectedAttrSecurityFilterId);
								attrSecurity.setBattrSecurityFilter(filter);
								final BmasterRepository master = new BmasterRepository();
								master.setMasterRepositoryId(objId);
								attrSecurity.setBmasterRepository(master);
								attrSecurity.setBuser(user);
								session.saveOrUpdate(attrSecurity);
							}
							//First delete all items for this user with this repository
							DataAccessHelper.sessionDelete(session, "from BitemSecurity bis where bis.buser.userId = " + user.getUserId() + 
									                                " AND bis." + "bmasterRepository" + "." + "masterRepositoryId", "id", objId);
							//Now for the selected (if any)
							if ( selectedItemSecurityFilterId != null )
							{
								final BitemSecurity itemSecurity = new BitemSecurity();
								final BitemSecurityFilter filter = new BitemSecurityFilter();
								filter.setItemSecurityFilterId(selectedItemSecurityFilterId);
								itemSecurity.setBitemSecurityFilter(filter);
								final BmasterRepository master = new BmasterRepository();
								master.setMasterRepositoryId(objId);
								itemSecurity.setBmasterRepository(master);
								itemSecurity.setBuser(user);
								//Now save the itemFilter (if any)
								session.saveOrUpdate(itemSecurity);
							}
							//Commit the deletes and the new assignments
							DataAccessHelper.commitHibernateTrx(trx);
						}
						else if ( group != null ) 
						{
							//First delete all attr's for this group with this repository
							trx = session.beginTransaction();
							DataAccessHelper.sessionDelete(session, "from BattrSecurity bas where bas.bgroup.groupId = " + group.getGroupId() +
									                                " AND bas." + "bmasterRepository" + "." + "masterRepositoryId" + " = " + objId);
							//Now for the selected (if any)
							if ( selectedAttrSecurityFilterId != null) 
							{
								final BattrSecurity attrSecurity = new BattrSecurity();
								final BattrSecurityFilter filter = new BattrSecurityFilter();
								filter.setAttrSecurityFilterId(selectedAttrSecurityFilterId);
								attrSecurity.setBattrSecurityFilter(filter);
								final BmasterRepository master = new BmasterRepository();
								master.setMasterRepositoryId(objId);
								attrSecurity.setBmasterRepository(master);
								attrSecurity.setBgroup(group);
								//Now save the attr (if any)
								session.saveOrUpdate(attrSecurity);
							}
							//First delete all items for this groups with this repository
							DataAccessHelper.sessionDelete(session, "from BitemSecurity bis where bis.bgroup.groupId = " + group.getGroupId() + 
									 		                                " AND bis." + "bmasterRepository" + "." + "masterRepositoryId" + " = " + objId);
							//Now for the selected (if any)
							if ( selectedItemSecurityFilterId != null ) 
							{
								final BitemSecurity itemSecurity = new BitemSecurity();
								final BitemSecurityFilter filter = new BitemSecurityFilter();
								filter.setItemSecurityFilterId(selectedItemSecurityFilterId);
								itemSecurity.setBitemSecurityFilter(filter);
								final BmasterRepository master = new BmasterRepository();
								master.setMasterRepositoryId(objId);
								itemSecurity.setBmasterRepository(master);
								itemSecurity.setBgroup(group);
								//Now save the item (if any)
								session.saveOrUpdate(itemSecurity);
							}

							//Commit the deletes and the new assignments
							DataAccessHelper.commitHibernateTrx(trx);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());

			//Handle errors
			try
			{
				// Only the most recently begun transaction is passed here; transactions already
				// committed for earlier entries are not undone.
				DataAccessHelper.handleSessionException(trx);
			}
			catch (Exception ee)
			{
				getLogger().severe(new StringBuilder().append("Session EXCEPTION:  ").append(ee.getMessage()).toString());				
			}
			
			if ( e instanceof CatalogException )
				throw (CatalogException) e;
			else
			{
				Object[] vargs = { };
				throw new CatalogException( "security.facade", "security.facade.error.storeAttrSecurity", vargs, e, bsession);				
			}
		}
		finally
		{
			try
			{
				if ( chSession != null )
					chSession.closeIfLocal();
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = { };
				throw new CatalogException( "security.facade", "security.facade.error.storeAttrSecurity", vargs, e, bsession);
			}		
		}	
		getLogger().log(Level.INFO, "Exit");
		return objSecurityList;
	}

    /**
     * Deletes the attribute security row with the same id as the given object. The return value is
     * always true, and failures are reported by exception instead.
     */
    public boolean deleteAttrSecurity(BattrSecurity battrSecurity, Bsession bsession) throws Exception {
		Transaction trx = null;
		boolean returnValue = true;
        CustomHibernateSession chSession = null;
		
		try {
        		chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter");
			trx = session.beginTransaction(); 
			DataAccessHelper.sessionDelete(session, "from BattrSecurity bas where bas.attrSecurityId", "id", battrSecurity.getAttrSecurityId());
			DataAccessHelper.commitHibernateTrx(trx);
			// The cache is cleared only after a successful commit. A failed delete leaves the
			// cache as it was.
			DataCacheManager.clearCache(bsession);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				// trx is still null here if the failure happened before beginTransaction.
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			Object[] vargs = {battrSecurity.getAttrSecurityId()};
			throw new CatalogException("security.facade", "security.facade.error.deleteAttrSecurity", vargs, e, bsession);
		} finally {
			try {
	        		if(chSession != null) { chSession.closeIfLocal(); }
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = new Object[0];
				throw new CatalogException("security.facade", "security.facade.error.deleteAttrSecurity", vargs, e, bsession);				
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return returnValue;
    }

    /**
     * Same as the overload above, but takes the id directly.
     */
    public boolean deleteAttrSecurity(Long attrSecurityId, Bsession bsession) throws Exception {
		Transaction trx = null;
		boolean returnValue = true;
        CustomHibernateSession chSession = null;
		
		try {
        		chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - attrSecurityId: " + attrSecurityId);
			trx = session.beginTransaction(); 
			DataAccessHelper.sessionDelete(session, "from BattrSecurity bas where bas.attrSecurityId", "id", attrSecurityId);
			DataAccessHelper.commitHibernateTrx(trx);
			DataCacheManager.clearCache(bsession);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			Object[] vargs = {attrSecurityId};
			throw new CatalogException("security.facade", "security.facade.error.deleteAttrSecurity", vargs, e, bsession);
		} finally {
			try {
	        		if(chSession != null) { chSession.closeIfLocal(); }	
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				// A failure while closing the session is reported without the id.
				Object[] vargs = new Object[0];
				throw new CatalogException("security.facade", "security.facade.error.deleteAttrSecurity", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return returnValue;
    }

    /**
     * Returns the single Bserver row. Zero rows or more than one row both give null.
     */
    public Bserver getServer(Bsession bsession) throws CatalogException {
	Bserver server = null;
        CustomHibernateSession chSession = null;
	try {
        		chSession = new CustomHibernateSession(factory);
		Session session = chSession.getSession();
		getLogger().log(Level.INFO, "Enter");
		
		Query query = session.createQuery("from Bserver as bserver");
		List<?> fileResults = query.list();
		if(fileResults.size() == 1) {
			server = (Bserver)fileResults.get(0);
		}
	} catch(Exception e) {
		getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		Object[] vargs = new Object[0];
		throw new CatalogException("security.facade", "security.facade.error.getServer", vargs, e, bsession);
	} finally {
		try {
        			if(chSession != null) { chSession.closeIfLocal(); }
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = new Object[0];
			throw new CatalogException("security.facade", "security.facade.error.getServer", vargs, e, bsession);
		}
	}
	getLogger().log(Level.INFO, "Exit");
	return server;
    											
    }

	/**
	 * Inserts or updates the server and returns the same instance, so after an insert it carries
	 * the id that Hibernate assigned.
	 */
	public Bserver storeServer(Bserver bserver, Bsession bsession) throws CatalogException{
		Transaction trx = null;
        CustomHibernateSession chSession = null;
		try {
        		chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter");
			trx = session.beginTransaction(); 
			if(bserver.getServerId() != null) {
				// A stale id is cleared so that saveOrUpdate inserts a new row instead of updating
				// one that does not exist.
				if(!DataAccessHelper.objectExists(bserver, "serverId", bserver.getServerId(), bsession,  session)) {
					//In the event the object does not exist, set the object Id to null.
					bserver.setServerId(null);
				}
			}
			session.saveOrUpdate(bserver);
			DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			// The error message uses the server name, not the id.
			Object[] vargs = {bserver.getName()};
			throw new CatalogException("security.facade", "security.facade.error.storeServer", vargs, e, bsession);
		} finally {
	        	try {
	        		if(chSession != null) { chSession.closeIfLocal(); }	
	        	} catch (Exception e) {
	        		getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	 			Object[] vargs = {bserver.getName()};		
	 			throw new CatalogException("security.facade", "security.facade.error.storeServer", vargs, e, bsession);
	        	}
	        }
	getLogger().log(Level.INFO, "Exit");
	return bserver;
	
	}

    /**
     * Stores the filter and replaces its mappings in one transaction. A new filter needs the
     * create privilege for "BattrSecurityFilter" and gets its creator and creation time stamped
     * here. Every store updates the last-update fields.
     */
    public BattrSecurityFilter storeAttrSecurityFilter(BattrSecurityFilter attrSecurityFilter, List<BattrSecurityFilterMapping> attrSecurityFilterMappingList, Bsession bsession) throws Exception {
		Transaction trx = null;
        CustomHibernateSession chSession = null;
		try {
        		chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - attrSecurityFilter: " + attrSecurityFilter.getName());
			// The cache is cleared both before the transaction and after the commit. The second
			// clear drops any entries loaded while the store was running.
			DataCacheManager.clearCache(bsession);
			trx = session.beginTransaction(); 
			// Seeded filters can be stored only under a name starting with "CUSTOM_"; any other
			// seeded name is rejected before anything is written. A null seeded indicator throws
			// here and is reported as the generic storeAttrSecurityFilter error.
			if(!attrSecurityFilter.getName().startsWith("CUSTOM_") && attrSecurityFilter.getSeededInd().intValue() == 1) {
				Object[] vargs = {attrSecurityFilter.getName()};		
				throw new CatalogException("security.facade", "security.facade.error.storeAttrSecurityFilter.seeded", vargs, bsession);
			}
			// The name check applies only to new filters. Renames of existing filters are checked
			// in the else branch by comparing ids.
			if(attrSecurityFilter.getAttrSecurityFilterId() == null && DataAccessHelper.objectExists(attrSecurityFilter, "name", attrSecurityFilter.getName(), bsession, session)) {
				Object[] vargs = {attrSecurityFilter.getName()};		
				throw new CatalogException("security.facade", "security.facade.error.storeAttrSecurityFilter.duplicate", vargs, bsession);
			}
			if(attrSecurityFilter.getAttrSecurityFilterId() == null) {
				// Only new filters are checked against the create privilege.
				boolean canCreate = SecurityFacade.getInstance().canCreateObject("BattrSecurityFilter", bsession);
				if(!canCreate) {
					Object[] vargs = {getEnvironmentMgr().getMessageByLocale("facade.privilege.action.create", bsession), attrSecurityFilter.getName()};
					throw new CatalogException("security.facade", "facade.privilege.error", vargs, bsession);
				}

				//Stamp the created by and date
				attrSecurityFilter.setCreatedBy(bsession.getBuser().getUserId());
				attrSecurityFilter.setCreationDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
			}
			else {
				// Existing filters can be changed only if the stored name starts with "CUSTOM_" or
				// the stored filter's canEdit() allows it. An id with no stored filter needs the
				// create privilege. Otherwise the privilege error is thrown.
				BattrSecurityFilter storedFilter = loadStoredFilter(new BattrSecurityFilter(), "attrSecurityFilterId", attrSecurityFilter.getAttrSecurityFilterId(), bsession, session);
				boolean permitted = storedFilter != null
						? (storedFilter.getName().startsWith("CUSTOM_") || storedFilter.canEdit())
						: SecurityFacade.getInstance().canCreateObject("BattrSecurityFilter", bsession);
				if(permitted) {
					//Ensure duplicate names aren't created
					BattrSecurityFilter duplicate = getAttrSecurityFilter(attrSecurityFilter.getName(), bsession);
					// A rename is allowed only if no other filter already uses the name. A match
					// with the same id is the filter itself.
					if(duplicate != null && duplicate.getAttrSecurityFilterId().intValue() != attrSecurityFilter.getAttrSecurityFilterId().intValue()) {
						Object[] vargs = {attrSecurityFilter.getName()};		
						throw new CatalogException("security.facade", "security.facade.error.storeAttrSecurityFilter.duplicate", vargs, bsession);
					}
				} else {
					Object[] vargs = {getEnvironmentMgr().getMessageByLocale(storedFilter != null ? "facade.privilege.action.edit" : "facade.privilege.action.create", bsession), attrSecurityFilter.getName()};
					throw new CatalogException("security.facade", "facade.privilege.error", vargs, bsession);
				}
				
				// If the caller's id has no row, the id is cleared so that saveOrUpdate inserts a
				// new filter instead of updating a missing one. The created-by stamp from the
				// new-filter branch is not applied on this path.
				if(attrSecurityFilter.getAttrSecurityFilterId() != null) {
					if(!DataAccessHelper.objectExists(attrSecurityFilter, "attrSecurityFilterId", attrSecurityFilter.getAttrSecurityFilterId(), bsession, session)) {
						//In the event the object does not exist, set the object Id to null.
						attrSecurityFilter.setAttrSecurityFilterId(null);
					}
				}
			}
	
			attrSecurityFilter.setLastUpdateBy(bsession.getBuser().getUserId());
			attrSecurityFilter.setLastUpdateDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
			session.saveOrUpdate(attrSecurityFilter);
			// Runs after saveOrUpdate so that a newly inserted filter already has its id. All
			// existing mappings are removed and then replaced by the given list, so an empty list
			// leaves the filter with no mappings and a null list fails the whole transaction.
			DataAccessHelper.sessionDelete(session, "from BattrSecurityFilterMapping asfm where asfm.battrSecurityFilter.attrSecurityFilterId", "id", attrSecurityFilter.getAttrSecurityFilterId());
			
			Iterator<BattrSecurityFilterMapping> attrSecurityFilterMappingIterator = attrSecurityFilterMappingList.iterator();
			while(attrSecurityFilterMappingIterator.hasNext()) {
				BattrSecurityFilterMapping attrSecurityFilterMapping = attrSecurityFilterMappingIterator.next();
				attrSecurityFilterMapping.setBattrSecurityFilter(attrSecurityFilter);
				session.saveOrUpdate(attrSecurityFilterMapping);
			}
			DataAccessHelper.commitHibernateTrx(trx);
			DataCacheManager.clearCache(bsession);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			// CatalogExceptions raised by the seeded, duplicate and privilege checks are rethrown
			// as they are, so the caller keeps their specific message keys. Any other failure is
			// wrapped in the generic key.
			if(e instanceof CatalogException) {
                throw (CatalogException)e;
			} else {
				Object[] vargs = {attrSecurityFilter.getName()};		
				throw new CatalogException("security.facade", "security.facade.error.storeAttrSecurityFilter", vargs, e, bsession);
			}
		} finally {
			// An exception thrown from this finally block replaces any exception already
			// propagating from the try or catch block.
			try {
	        		if(chSession != null) { chSession.closeIfLocal(); }			
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {attrSecurityFilter.getName()};		
				throw new CatalogException("security.facade", "security.facade.error.storeAttrSecurityFilter", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return attrSecurityFilter;
    }

    /**
     * Returns null unless exactly one filter matches the id.
     */
    public BitemSecurityFilter getItemSecurityFilter(Long itemSecurityFilterId, Bsession bsession) throws Exception {
		BitemSecurityFilter itemSecurityFilter = null;
        CustomHibernateSession chSession = null;
		try {
        		chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - itemSecurityFilterId: " + itemSecurityFilterId);
			
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("itemSecurityFilterId", "=", itemSecurityFilterId);
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			List<BitemSecurityFilter> filterList = DataAccessHelper.executeQuery(bsession, session, new BitemSecurityFilter(), searchCriteria, sortCriteria);
			if (filterList.size() == 1) {
				itemSecurityFilter = filterList.get(0);
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = {itemSecurityFilterId};		
			throw new CatalogException("security.facade", "security.facade.error.getItemSecurityFilter", vargs, e, bsession);
		} finally {
			try {
	        		if(chSession != null) { chSession.closeIfLocal(); }			
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {itemSecurityFilterId};		
				throw new CatalogException("security.facade", "security.facade.error.getItemSecurityFilter", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return itemSecurityFilter;
    }

    /**
     * Returns null unless exactly one filter has this name. Duplicate names give null rather than
     * either match.
     */
    public BitemSecurityFilter getItemSecurityFilter(String itemSecurityFilterName, Bsession bsession) throws Exception {
		BitemSecurityFilter itemSecurityFilter = null;
		CustomHibernateSession chSession = null;
		try {
        		chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - itemSecurityFilterName: " + itemSecurityFilterName);
			
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("name", "=", itemSecurityFilterName);
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			List<BitemSecurityFilter> filterList = DataAccessHelper.executeQuery(bsession, session, new BitemSecurityFilter(), searchCriteria, sortCriteria);
			if (filterList.size() == 1) {
				itemSecurityFilter = filterList.get(0);
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = {itemSecurityFilterName};
			throw new CatalogException("security.facade", "security.facade.error.getItemSecurityFilter", vargs, e, bsession);
		} finally {
			try {
	        		if(chSession != null) { chSession.closeIfLocal(); }			
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {itemSecurityFilterName};
				throw new CatalogException("security.facade", "security.facade.error.getItemSecurityFilter", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return itemSecurityFilter;
    }

    //Retrieve the item security filter and its attribute list
    public CustomItemSecurityFilterObject getCustomItemSecurityFilterById(Long itemSecurityFilterId, Bsession bsession) throws CatalogException {
        CustomItemSecurityFilterObject retObject = null;
        CustomHibernateSession chSession = null;
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().finest("Enter - itemSecurityFilterId = " + itemSecurityFilterId);
           
            //Get item security filter
            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria idSearchCriteria = new SearchCriteria("itemSecurityFilterId", "=", itemSecurityFilterId);
            searchCriteriaList.add(idSearchCriteria);
           
            ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();

            List<BitemSecurityFilter> itemSecurityFilterList = DataAccessHelper.executeQuery(bsession, session, new BitemSecurityFilter(), searchCriteriaList, sortCriteriaList);
            // Unlike getItemSecurityFilter, a missing or ambiguous filter is an error here, not a
            // null result.
            if(itemSecurityFilterList == null || itemSecurityFilterList.size() != 1) {
                Object[] vargs =  {itemSecurityFilterId};
                throw new CatalogException("security.facade", "repository.facade.error.getItemSecurityFilter", vargs, bsession);
            }
           
            BitemSecurityFilter itemSecurityFilter = itemSecurityFilterList.get(0);
           
            // The filter's own attribute set is replaced with an empty one. The sorted attribute
            // list is returned separately in CustomItemSecurityFilterObject.
            itemSecurityFilter.setBitemSecFilterAttrs(new HashSet<BitemSecFilterAttr>());
           
            //Get attribute list
            searchCriteriaList = new ArrayList<SearchCriteria>();
            idSearchCriteria = new SearchCriteria("bitemSecurityFilter.itemSecurityFilterId", "=", itemSecurityFilterId);
            searchCriteriaList.add(idSearchCriteria);
           
            sortCriteriaList = new ArrayList<SortCriteria>();
            // Attributes are returned in ascending sequenceNum order.
            SortCriteria seqSort = new SortCriteria("sequenceNum");
            seqSort.setAscending();
            sortCriteriaList.add(seqSort);
            List<BitemSecFilterAttr> itemSecFilterAttrList = DataAccessHelper.executeQuery(bsession, session, new BitemSecFilterAttr(), searchCriteriaList, sortCriteriaList);
           
            //Attributes without a format attribute but with an item state column get a placeholder format attribute
            if(itemSecFilterAttrList != null) {
                Iterator<BitemSecFilterAttr> iterator = itemSecFilterAttrList.iterator();
                while(iterator.hasNext()) {
					BitemSecFilterAttr filterAttr = iterator.next();
                    if(filterAttr.getBformatAttr() == null && filterAttr.getItemStateColumn() != null) {
                        BformatAttr theFormatAttr = new BformatAttr();
                        // The placeholder takes the state column value as its id. Only -107, -108
                        // and -109 get a localized name, with the given English text as fallback.
                        // Any other state column still gets a placeholder, but with no id and no
                        // name.
                        if(filterAttr.getItemStateColumn().intValue() == -107) {
                        		theFormatAttr.setFormatAttrId(new Long(-107));
                        		theFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.creation.by", bsession, "Created By") + " - " + envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.state.suffix", bsession, "State Field"));
                        }
                        else if(filterAttr.getItemStateColumn().intValue() == -108) {
                        		theFormatAttr.setFormatAttrId(new Long(-108));
                        		theFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.last.update.by", bsession, "Last Update By") + " - " + envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.state.suffix", bsession, "State Field"));
                        }
                        else if(filterAttr.getItemStateColumn().intValue() == -109) {
                        		theFormatAttr.setFormatAttrId(new Long(-109));
                        		theFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.external.session.info", bsession, "External Session Info") + " - " + envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.state.suffix", bsession, "State Field"));
                        }
                        filterAttr.setBformatAttr(theFormatAttr);
                    }
                    
                }	
            }
           
            retObject = new CustomItemSecurityFilterObject(itemSecurityFilter, itemSecFilterAttrList);
        }
        catch (Exception e) {
            getLogger().severe("EXCEPTION: "  + e.getMessage());
            getLogger().severe(e);
            // The not-found CatalogException raised above passes through unchanged instead of
            // being wrapped.
            if(e instanceof CatalogException) {
                throw (CatalogException)e;
            } else {
       			Object[] vargs = {itemSecurityFilterId};		
       			throw new CatalogException("security.facade", "security.facade.error.getItemSecurityFilter", vargs, e, bsession);            	
            }
        } finally {
            try {
	        		if(chSession != null) { chSession.closeIfLocal(); }	
            }
            catch (Exception e) {
            		getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            		Object[] vargs = {itemSecurityFilterId};	
                throw new CatalogException("security.facade", "security.facade.error.getItemSecurityFilter", vargs, e, bsession);
            }
        }
        getLogger().finest("Exit");
        return retObject;	
    }

	/*
	 * Returns all item security filters, sorted ascending by name.
	 * 
	 * @param bsession The currently authenticated Bsession object.
	 * 
	 * @return The results that were found or an empty Arraylist.
	 * 
	 * @throws Exception
	 */
	public List<BitemSecurityFilter> getItemSecurityFilterList(Bsession bsession) throws Exception {
		// Stays empty unless the query succeeds; on failure an exception is thrown, so no partial
		// list is returned.
		List<BitemSecurityFilter> filterList = new ArrayList<BitemSecurityFilter>();

		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			getLogger().log(Level.INFO, "Enter");
			// Without search criteria, every item security filter is returned.
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			SortCriteria nameSort = new SortCriteria("name");
			nameSort.setAscending();
			sortCriteria.add(nameSort);
			filterList = DataAccessHelper.executeQuery(bsession, session, new BitemSecurityFilter(),
					searchCriteria, sortCriteria);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object vargs[] = {};
			throw new CatalogException("security.facade",
					"security.facade.error.getItemSecurityFilterList", vargs,
					e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = {};
				throw new CatalogException("security.facade",
						"security.facade.error.getItemSecurityFilterList", vargs,
						e, bsession);
			}
		}

		getLogger().log(Level.INFO, "Exit");
		return filterList;
	}

	/*
	 * Creates or updates an itemSecurityFilter. The filter attributes are taken from the filter
	 * itself; all attributes currently stored for the filter are replaced by them.
	 * 
	 * @param itemSecurityFilter The BitemSecurityFilter security filter that should be saved.
	 * 
	 * @param itemSecFilterAttrList Not used.
	 * 
	 * @param bsession The currently authenticated Bsession object.
	 * 
	 * @return The object that was saved.
	 * 
	 * @throws Exception
	 */
	public BitemSecurityFilter storeItemSecurityFilter(
			BitemSecurityFilter itemSecurityFilter, List<BitemSecFilterAttr> itemSecFilterAttrList,
			Bsession bsession) throws Exception {
		// Creates or updates a filter in one transaction. A new filter (null or negative id) must
		// have a unique name and create rights. An existing filter must be editable and may not
		// take another filter's name. Its attribute rows are replaced in full by the set on the
		// filter, and an empty or null set leaves none.
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(
					Level.INFO,
					"Enter - itemSecurityFilter: "
							+ itemSecurityFilter.getName());

			trx = session.beginTransaction();

			// A negative id is treated as unsaved, so the filter goes through the create path and
			// its name and create rights are checked.
			if (itemSecurityFilter.getItemSecurityFilterId() != null
					&& itemSecurityFilter.getItemSecurityFilterId() < 0) {
				itemSecurityFilter.setItemSecurityFilterId(null);
			}

			// If this is a new filter, ensure that no filter with the same name exists
			if (itemSecurityFilter.getItemSecurityFilterId() == null
					&& DataAccessHelper.objectExists(itemSecurityFilter, "name",
							itemSecurityFilter.getName(), bsession, session)) {
				Object vargs[] = { itemSecurityFilter.getName() };
				throw new CatalogException("security.facade",
						"security.facade.error.storeItemSecurityFilter.duplicate", vargs,
						bsession);
			}
			
			// and that the caller has permissions to create the filter
			if (itemSecurityFilter.getItemSecurityFilterId() == null) {
				
				boolean canCreate = SecurityFacade.getInstance().canCreateObject("BitemSecurityFilter", bsession);
				
				if (!canCreate) {
					Object vargs[] = { getEnvironmentMgr().getMessageByLocale(
						"facade.privilege.action.create", bsession), itemSecurityFilter.getName() };
					throw new CatalogException("security.facade",
							"facade.privilege.error", vargs, bsession);	
				}
				
				// and set Audit information
				itemSecurityFilter.setCreatedBy(bsession.getBuser().getUserId());
				itemSecurityFilter.setCreationDatetime(new Timestamp(System.currentTimeMillis()));
				
			} else {
				BitemSecurityFilter storedFilter = loadStoredFilter(new BitemSecurityFilter(), "itemSecurityFilterId",
						itemSecurityFilter.getItemSecurityFilterId(), bsession, session);
				// An id that matches no stored filter is handled as a create, so create rights are
				// required instead of edit rights.
				boolean permitted = storedFilter != null
						? storedFilter.canEdit()
						: SecurityFacade.getInstance().canCreateObject("BitemSecurityFilter", bsession);
				if (!permitted) {
					Object vargs[] = { getEnvironmentMgr().getMessageByLocale(
							storedFilter != null ? "facade.privilege.action.edit"
									: "facade.privilege.action.create", bsession),
							itemSecurityFilter.getName() };
					throw new CatalogException("security.facade",
							"facade.privilege.error", vargs, bsession);
				}
				// On update, another filter already holding this name but with a different id
				// blocks the rename.
				BitemSecurityFilter duplicate = getItemSecurityFilter(itemSecurityFilter.getName(), bsession);
				if (duplicate != null && duplicate.getItemSecurityFilterId().intValue() != 
										itemSecurityFilter.getItemSecurityFilterId().intValue()) {
					Object vargs[] = { itemSecurityFilter.getName() };
					throw new CatalogException("security.facade",
							"security.facade.error.storeItemSecurityFilter.duplicate", vargs,
							bsession);					
				}
				
				// The id is always non-null in this branch; an id with no stored row is cleared so
				// the filter is inserted instead of updated.
				if (itemSecurityFilter.getItemSecurityFilterId() != null
						&& !DataAccessHelper.objectExists(itemSecurityFilter,
								"itemSecurityFilterId",
								itemSecurityFilter.getItemSecurityFilterId(),
								bsession, session)) {
					// if the id doesn't exist, then clear it. This way it will be added
					// instead of updating
					itemSecurityFilter.setItemSecurityFilterId(null);
				}
			}
			
			// The attribute set is taken off the filter before the save and written back only
			// after the stored rows are replaced, so saving the filter never touches the old
			// attribute rows.
			Set<BitemSecFilterAttr> filterAttrsHashSet = itemSecurityFilter.getBitemSecFilterAttrs();
			
			// We'll always make this empty before saving
			itemSecurityFilter.setBitemSecFilterAttrs(null);

			// Timestamp the last update
			itemSecurityFilter.setLastUpdateBy(bsession.getBuser().getUserId());
			Timestamp curTimestamp = new Timestamp(System.currentTimeMillis());
			itemSecurityFilter.setLastUpdateDatetime(curTimestamp);
			
			// This also covers ids cleared just above, which skipped the creation audit in the
			// create branch; new filters get the same timestamp for creation and last update.
			if (itemSecurityFilter.getItemSecurityFilterId() == null
					|| itemSecurityFilter.getItemSecurityFilterId() < 0) {

				itemSecurityFilter.setItemSecurityFilterId(null);

				itemSecurityFilter.setCreatedBy(bsession.getBuser().getUserId());
				itemSecurityFilter.setCreationDatetime(curTimestamp);
			}
			session.saveOrUpdate(itemSecurityFilter);
			
			// Remove all current attributes 
			DataAccessHelper.sessionDelete(session, "from BitemSecFilterAttr isfm where isfm.bitemSecurityFilter.itemSecurityFilterId", "id", itemSecurityFilter.getItemSecurityFilterId());
			// Flushing here sends the filter save and the attribute delete to the database before
			// any replacement attribute is inserted.
			session.flush();
			
			// and now add them back
			if (filterAttrsHashSet != null && filterAttrsHashSet.size() > 0) {
				Iterator<BitemSecFilterAttr> filterAttrsIterator = filterAttrsHashSet.iterator();
				BitemSecFilterAttr filterAttr = null;
				
				// each attribute is inserted as new and linked to the saved filter
				BitemSecurityFilter curFKfilter = new BitemSecurityFilter();
				// The attributes reference a bare filter that carries only the saved id, which may
				// be newly generated if the filter was inserted.
				curFKfilter.setItemSecurityFilterId(itemSecurityFilter.getItemSecurityFilterId());

				while (filterAttrsIterator.hasNext()){
					filterAttr = filterAttrsIterator.next();
					// Every attribute is inserted as a new row, because all earlier rows for this
					// filter were just deleted; a kept id would point at a deleted row.
					filterAttr.setItemSecFilterAttrId(null);
					filterAttr.setBitemSecurityFilter(curFKfilter);
					
					// An attribute with a non-zero item state column keeps no format attribute, so
					// it never refers to both.
					if(filterAttr.getItemStateColumn() != null && filterAttr.getItemStateColumn()!= 0){
						filterAttr.setBformatAttr(null);
					}
					
					// Null is normalised to 0, so no null synonym indicator is stored.
					if (filterAttr.getSynonymInd() == null || filterAttr.getSynonymInd() == 0){
						filterAttr.setSynonymInd(new Long(0));	
					}
					// Null is normalised to 0 in the same way for the search type code.
					if (filterAttr.getSearchTypeCode() == null || filterAttr.getSearchTypeCode()== 0){
						filterAttr.setSearchTypeCode(new Long(0));	
					}					
					
					session.saveOrUpdate(filterAttr);
				}
				
				// Refresh our parent object
				itemSecurityFilter.setBitemSecFilterAttrs(filterAttrsHashSet);
			}

			DataAccessHelper.commitHibernateTrx(trx);

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			// Duplicate-name and privilege errors are rethrown unchanged so their own messages
			// reach the caller; any other failure is wrapped with the filter name.
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				Object vargs[] = { itemSecurityFilter.getName() };
				throw new CatalogException("security.facade",
						"security.facade.error.storeItemSecurityFilter", vargs,
						e, bsession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				// A CatalogException thrown from this finally block replaces whatever exception
				// the try or catch was already throwing.
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = { itemSecurityFilter.getName() };
				throw new CatalogException("security.facade",
						"security.facade.error.storeItemSecurityFilter", vargs,
						e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");

		// Return the current object
		return itemSecurityFilter;
	}

	/*
	 * Delete the passed in Itemsecurityfilter.
	 * 
	 * @param BitemSecurityFilter The itemSecurityFilter to delete.
	 * 
	 * @param bsession The currently authenticated Bsession object.
	 * 
	 * @return true if delete was successful; failures throw a CatalogException.
	 * 
	 * @throws Exception
	 */
	public boolean deleteItemSecurityFilter(BitemSecurityFilter bitemSecurityFilter,
			Bsession bsession) throws Exception {
		// Deletes the filter and its attribute rows in one transaction, but only if the filter is
		// still stored and canDelete allows it. Only the id of the passed object is used for the
		// deletes.
		Transaction trx = null;
		boolean returnValue = true;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO,
							"Enter - bitemSecurityFilter: "
									+ bitemSecurityFilter.getName());

			trx = session.beginTransaction();
			
			BitemSecurityFilter storedFilter = loadStoredFilter(new BitemSecurityFilter(), "itemSecurityFilterId",
					bitemSecurityFilter.getItemSecurityFilterId(), bsession, session);
			// A filter that no longer exists is reported as a missing delete privilege rather than
			// as not found.
			if (storedFilter == null || !storedFilter.canDelete()) {
				Object vargs[] = { getEnvironmentMgr().getMessageByLocale(
					"facade.privilege.action.delete", bsession), bitemSecurityFilter.getName() };
				throw new CatalogException("security.facade",
					"facade.privilege.error", vargs, bsession);				
			}

			// Delete the security filter attributes with the given itemSecurityFilterId
			DataAccessHelper.sessionDelete(session, "from BitemSecFilterAttr isfa where isfa.bitemSecurityFilter.itemSecurityFilterId", "id", bitemSecurityFilter.getItemSecurityFilterId());
			// Delete the security filter with the given id
			DataAccessHelper.sessionDelete(session, "from BitemSecurityFilter isf where isf.itemSecurityFilterId", "id", bitemSecurityFilter.getItemSecurityFilterId());
			
			DataAccessHelper.commitHibernateTrx(trx);

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			Object vargs[] = { bitemSecurityFilter.getName() };
			throw new CatalogException("security.facade",
					"security.facade.error.deleteItemSecurityFilter", vargs, e,
					bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = {};
				throw new CatalogException("security.facade",
						"security.facade.error.deleteItemSecurityFilter", vargs,
						e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return returnValue;
	}

	/*
	 * Delete the Itemsecurityfilter with the given itemsecurityFilterId.
	 * 
	 * @param itemsecurityFilterId The id of the item security filter you want to delete.
	 * 
	 * @param bsession The currently authenticated Bsession object.
	 * 
	 * @return true if delete was successful; failures throw a CatalogException.
	 * 
	 * @throws Exception
	 */
	public boolean deleteItemSecurityFilter(Long itemSecurityFilterId,
			Bsession bsession) throws Exception {
		// Deletes by id. The permission check runs outside the transaction, and the deletes run
		// inside it.
		Transaction trx = null;
		boolean returnValue = true;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO,
							"Enter - itemSecurityFilterId: "
									+ itemSecurityFilterId);
		
			// first ensure that we have access to delete
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("itemSecurityFilterId", "=", itemSecurityFilterId);
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
					
			BitemSecurityFilter bitemSecurityFilter = null;	
			List<BitemSecurityFilter> filterList = DataAccessHelper.executeQuery(bsession, session, new BitemSecurityFilter(), searchCriteria, sortCriteria);
			// Only exactly one match counts; zero or several matches leave the filter null and end
			// in the privilege error with an empty name.
			if (filterList.size() == 1) {
				bitemSecurityFilter = filterList.get(0);				
			}
		
			if (bitemSecurityFilter == null || !bitemSecurityFilter.canDelete()) {
				Object vargs[] = { getEnvironmentMgr().getMessageByLocale(
					"facade.privilege.action.delete", bsession), (bitemSecurityFilter == null 
							? "" : bitemSecurityFilter.getName()) };
				throw new CatalogException("security.facade",
					"facade.privilege.error", vargs, bsession);				
			}
				
				// Detach the loaded filter from the session before deleting
				session.evict(bitemSecurityFilter);				
			session.flush();
			
			// If anything fails before this point, trx is still null when it is handed to
			// handleSessionException.
			trx = session.beginTransaction();
			
			// Delete the security filter attributes with the given itemSecurityFilterId
			DataAccessHelper.sessionDelete(session, "from BitemSecFilterAttr isfa where isfa.bitemSecurityFilter.itemSecurityFilterId", "id", itemSecurityFilterId);
			// Delete the security filter with the given id
			DataAccessHelper.sessionDelete(session, "from BitemSecurityFilter isf where isf.itemSecurityFilterId", "id", itemSecurityFilterId);
			
			DataAccessHelper.commitHibernateTrx(trx);

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			Object vargs[] = {itemSecurityFilterId };
			throw new CatalogException("security.facade",
					"security.facade.error.deleteItemSecurityFilter", vargs, e,
					bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = {};
				throw new CatalogException("security.facade",
						"security.facade.error.deleteItemSecurityFilter", vargs,
						e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return returnValue;
	}

	/*
	* Generates and returns a list of objects that are currently dependent on the provided 
	* item security filter id.
	* 
	* @param itemSecurityFilterId item security filter id to check for dependencies
	* @param bsession The currently authenticated Bsession object.
	* @throws CatalogException for all exceptions
	* @return dependencyList a List of descriptions of the dependent item securities or an empty List
	*/
	public ArrayList<String> getItemSecurityFilterDependencyList(Long itemSecurityFilterId, Bsession bsession) throws CatalogException {
		// Lists one description per item security that uses the filter; no match gives an empty
		// list.
		ArrayList<String> dependencyList = new ArrayList<String>();
		
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO,
							"Enter - itemSecurityFilterId: "
									+ itemSecurityFilterId);

			ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = new SearchCriteria("bitemSecurityFilter.itemSecurityFilterId", "=", itemSecurityFilterId);
			searchList.add(searchCriteria);
			
			ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();
			List<BitemSecurity> itemSecurityList = DataAccessHelper.executeQuery(bsession, session, new BitemSecurity(), searchList, sortList);
			
			Iterator<BitemSecurity> iter = itemSecurityList.iterator();
			
			// "Item Security" is passed together with the key as the text used when no localized
			// message is found.
			String objType = getEnvironmentMgr().getMessageByLocale("obj.dependency.item.security", bsession, "Item Security");
			
			while(iter.hasNext()){
				BitemSecurity obj = iter.next();
				String repositoryName = "";
					
				repositoryName = "Master Repository " + obj.getBmasterRepository().getName();
					
				// Example: item security id 12 in repository "Main" gives "12 (Item Security for:
				// Master Repository Main )".
				dependencyList.add(obj.getItemSecurityId() + " (" + objType + " for: " + repositoryName + " )");
			}
			
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object vargs[] = { itemSecurityFilterId };
			throw new CatalogException("security.facade",
					"security.facade.error.getItemSecurityFilterDependencyList", vargs,
					e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = { itemSecurityFilterId };
				throw new CatalogException("security.facade",
						"security.facade.error.getItemSecurityFilterDependencyList", vargs,
						e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return dependencyList;
	}

	/*
	* Generates and returns a list of repositories that are currently dependent on the provided 
	* item security filter id.
	* 
	* @param itemSecurityFilterId item security filter id to check for dependencies
	* @param bsession The currently authenticated Bsession object.
	* @throws CatalogException for all exceptions
	* @return dependentRepoList a List of BmasterRepository objects or an empty List
	*/
	public ArrayList<BmasterRepository> getItemSecurityFilterDependentRepositoryList(Long itemSecurityFilterId, Bsession bsession) throws CatalogException {
		// One entry per item security using the filter, so the same repository appears once for
		// each item security that references it.
		ArrayList<BmasterRepository> dependentRepoList = new ArrayList<BmasterRepository>();
		
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO,
							"Enter - itemSecurityFilterId: "
									+ itemSecurityFilterId);

			ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = new SearchCriteria("bitemSecurityFilter.itemSecurityFilterId", "=", itemSecurityFilterId);
			searchList.add(searchCriteria);
			
			ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();
			List<BitemSecurity> itemSecurityList = DataAccessHelper.executeQuery(bsession, session, new BitemSecurity(), searchList, sortList);
			
			Iterator<BitemSecurity> iter = itemSecurityList.iterator();
			
			while(iter.hasNext()){
				BitemSecurity obj = iter.next();
				dependentRepoList.add(obj.getBmasterRepository());
			}
			
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object vargs[] = { itemSecurityFilterId };
			// Failures use the same message key as getItemSecurityFilterDependencyList.
			throw new CatalogException("security.facade",
					"security.facade.error.getItemSecurityFilterDependencyList", vargs,
					e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = { itemSecurityFilterId };
				throw new CatalogException("security.facade",
						"security.facade.error.getItemSecurityFilterDependencyList", vargs,
						e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return dependentRepoList;
	}

	/*
	 * Returns a list of AttrSecurityFilter sorted by name, restricted by filter type.
	 * 
	 * @param filterType 1 for custom (not seeded) filters, 0 for seeded filters, any other value
	 * for all filters.
	 * 
	 * @param bsession The currently authenticated Bsession object.
	 * 
	 * @return The results that were found or an empty Arraylist.
	 * 
	 * @throws Exception
	 */
	public List<BattrSecurityFilter> getAttrSecurityFilterList(int filterType, 
		Bsession bsession) throws Exception {
		List<BattrSecurityFilter> filterList = new ArrayList<BattrSecurityFilter>();

		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - filterType: " + filterType);
			
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();	
			// filterType 1 selects seededInd 0 (custom), 0 selects seededInd 1 (seeded), and any
			// other value adds no criterion.
			if (filterType == 1) {
				// custom filters - not seeded
				SearchCriteria mySearchCriteria = 
					new SearchCriteria("seededInd", "=",new Long(0));		
				searchCriteria.add(mySearchCriteria);					
			} else if (filterType == 0) {
				// seeded filters
				SearchCriteria mySearchCriteria = 
					new SearchCriteria("seededInd", "=",new Long(1));		
				searchCriteria.add(mySearchCriteria);	
			} // ignore all else ... meaning get all.
			
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			SortCriteria sortCri = new SortCriteria("name");
			sortCriteria.add(sortCri);

			filterList = DataAccessHelper.
				executeQuery(bsession, session, 
					new BattrSecurityFilter(), searchCriteria, sortCriteria);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object vargs[] = {};
			throw new CatalogException("security.facade",
					"security.facade.error.getAttrSecurityFilterList", vargs, e,
					bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = {};
				throw new CatalogException("security.facade",
						"security.facade.error.getAttrSecurityFilterList", vargs, e,
						bsession);
			}
		}

		getLogger().log(Level.INFO, "Exit");
		return filterList;
	}

	/**
	 * The stored filter of filterType's entity whose idName is filterId. Returns null for a null id
	 * and for any query result other than exactly one row; the returned object is detached from
	 * the session.
	 */
	private <T extends BaseValueObject> T loadStoredFilter(T filterType, String idName, Long filterId,
			Bsession bsession, Session session) throws Exception {
		if (filterId == null) {
			return null;
		}
		ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
		searchCriteria.add(new SearchCriteria(idName, "=", filterId));
		ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
		List<T> filterList = DataAccessHelper.executeQuery(bsession, session,
				filterType, searchCriteria, sortCriteria);
		T storedFilter = null;
		if (filterList.size() == 1) {
			storedFilter = filterList.get(0);
			// Evicting the loaded copy lets the caller's own instance with the same id be passed
			// to saveOrUpdate later in this session; with both attached, Hibernate would reject
			// the second as a non-unique object.
			session.evict(storedFilter);
		}
		return storedFilter;
	}

	public List<BattrSecurity> getAttrSecurityList(Long userId, int userType, Bsession bsession) throws Exception {
		List<BattrSecurity> attrSecurityList = new ArrayList();
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, new StringBuilder("Enter - userId: ").append(userId).append(" userType: ").append(userType).toString());
			ArrayList<SearchCriteria> searchCriteria = new ArrayList();
			SearchCriteria mySearchCriteria = null;
			// A userType of 0 means userId is a user id. Any other value makes it a group id.
			if (userType == 0) {
				mySearchCriteria = new SearchCriteria("buser.userId", "=", userId);
				searchCriteria.add(mySearchCriteria);
			} else {
				mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", userId);
				searchCriteria.add(mySearchCriteria);
			}
			ArrayList<SortCriteria> sortCriteria = new ArrayList();
			// The initial empty list is replaced by whatever the query returns.
			attrSecurityList = DataAccessHelper.executeQuery(bsession, session, new BattrSecurity(), searchCriteria, sortCriteria);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			// The first message argument names the entity type that matches the branch taken
			// above.
			if (userType == 0) {
				Object[] vargs = {"Buser", userId};
				throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityList", vargs, e, bsession);
			}
			Object[] vargs = {"Bgroup", userId};
			throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityList", vargs, e,
					bsession);
		} finally {
			// If closing fails after the query has already failed, this exception replaces the one
			// thrown from the catch block, because Java lets a throw in finally win.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				if (userType == 0) {
					Object[] vargs = {"Buser", userId};
					throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityList", vargs, e, bsession);
				}
				Object[] vargs = {"Bgroup", userId};
				throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityList", vargs, e,
						bsession);
			}
		}
		// "Exit" is logged only on the success path.
		getLogger().log(Level.INFO, "Exit");
		return attrSecurityList;
	}

	public List<BitemSecurity> getItemSecurityList(Long userId, int userType, Bsession bsession) throws Exception {
		List<BitemSecurity> itemSecurityList = new ArrayList();
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, new StringBuilder("Enter - userId: ").append(userId).append(" userType: ").append(userType).toString());

			ArrayList<SearchCriteria> searchCriteria = new ArrayList();
			SearchCriteria mySearchCriteria = null;
			if (userType == 0) {
				mySearchCriteria = new SearchCriteria("buser.userId", "=", userId);
				searchCriteria.add(mySearchCriteria);
			} else {
				mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", userId);
				searchCriteria.add(mySearchCriteria);
			}
			ArrayList<SortCriteria> sortCriteria = new ArrayList();
			// As above, userType selects whether the id is matched against users (0) or groups
			// (any other value).
			itemSecurityList = DataAccessHelper.executeQuery(bsession, session, new BitemSecurity(), searchCriteria,
					sortCriteria);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			if (userType == 0) {
				Object[] vargs = {"Buser", userId};
				throw new CatalogException("security.facade", "security.facade.error.getItemSecurityList", vargs, e,
						bsession);
			}
			Object[] vargs = {"Bgroup", userId};
			throw new CatalogException("security.facade", "security.facade.error.getItemSecurityList", vargs, e,
					bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				if (userType == 0) {
					Object[] vargs = {"Buser", userId};
					throw new CatalogException("security.facade", "security.facade.error.getItemSecurityList", vargs, e,
							bsession);
				}
				Object[] vargs = {"Bgroup", userId};
				throw new CatalogException("security.facade", "security.facade.error.getItemSecurityList", vargs, e,
						bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return itemSecurityList;
	}

	public List<BitemSecurity> getItemSecurityListForUserSession(Long repositoryId, int repositoryType,
			Bsession bsession) throws Exception {
		List<BitemSecurity> itemSecurityList = new ArrayList();
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, new StringBuilder("Enter - repositoryId: ").append(repositoryId).append(" repositoryType: ").append(repositoryType).toString());
			// This delegates to the Session overload. A CatalogException raised there is caught
			// below and wrapped again.
			itemSecurityList = getItemSecurityListForUserSession(repositoryId, repositoryType, bsession, session);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			// The message arguments carry the session user's id, not the repository id.
			Object[] vargs = {"Buser", bsession.getBuser().getUserId()};
			throw new CatalogException("security.facade", "security.facade.error.getItemSecurityList", vargs, e,
					bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = {"Buser", bsession.getBuser().getUserId()};
				throw new CatalogException("security.facade", "security.facade.error.getItemSecurityList", vargs, e,
						bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return itemSecurityList;
	}

	/**
	 * This overload neither opens nor closes the session; the caller owns it. It lets a caller run
	 * this lookup inside a session already in use.
	 */
	public List<BitemSecurity> getItemSecurityListForUserSession(Long repositoryId, int repositoryType,
			Bsession bsession, Session session) throws Exception {
		List<BitemSecurity> itemSecurityList = new ArrayList();
		try {
			getLogger().log(Level.INFO, new StringBuilder("Enter - repositoryId: ").append(repositoryId).append(" repositoryType: ").append(repositoryType).toString());
			// The system user gets an empty list before any query runs.
			if (DataAccessHelper.isSystemUser(bsession.getBuser())) {
				return itemSecurityList;
			}
			ArrayList<SearchCriteria> searchCriteria = new ArrayList();
			ArrayList<SortCriteria> sortCriteria = new ArrayList();
			SearchCriteria mySearchCriteria = new SearchCriteria("buser.userId", "=", bsession.getBuser().getUserId());
			searchCriteria.add(mySearchCriteria);
			SearchCriteria repositorySearchCriteria = null;

			repositorySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repositoryId);
			searchCriteria.add(repositorySearchCriteria);
			itemSecurityList = DataAccessHelper.executeQuery(bsession, session, new BitemSecurity(), searchCriteria,
					sortCriteria);
			// Group rows are consulted only when the user has no direct rows for this repository.
			// If even one direct row exists, group rows are never added. The null check covers
			// executeQuery handing back no list at all.
			if ((itemSecurityList == null) || (itemSecurityList.size() == 0)) {
				// This is a new list so group results can be appended even when the direct query
				// returned null.
				itemSecurityList = new ArrayList();
				List<Bgroup> userGroupList = AdminFacade.getInstance().getUserGroupList(
						bsession.getBuser().getUserId(), bsession, session);
				if (userGroupList != null) {
					Iterator<Bgroup> ugIter = userGroupList.iterator();
					while (ugIter.hasNext()) {
						Bgroup group = ugIter.next();
						// Each group needs a fresh criteria list. Reusing the old one would keep
						// earlier group ids next to the current one.
						searchCriteria = new ArrayList();

						mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", group.getGroupId());
						searchCriteria.add(mySearchCriteria);

						// The same repository criterion is added for every group, so each group
						// query is limited to the requested repository. Rows from all groups are
						// concatenated and duplicates are kept.
						searchCriteria.add(repositorySearchCriteria);
						itemSecurityList.addAll(DataAccessHelper.executeQuery(bsession, session, new BitemSecurity(),
								searchCriteria, sortCriteria));
					}
				}
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			Object[] vargs = {"Buser", bsession.getBuser().getUserId()};
			throw new CatalogException("security.facade", "security.facade.error.getItemSecurityList", vargs, e,
					bsession);
		}
		getLogger().log(Level.INFO, "Exit");
		return itemSecurityList;
	}

	public List<BattrSecurityFilter> getAttrSecurityFilterList(Long profileId, Long customFormatId, Bsession bsession)
			throws Exception {
		List<BattrSecurityFilter> filterList = new ArrayList();
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, new StringBuilder("Enter - profileId: ").append(profileId)
					.append(" customFormatId: ").append(customFormatId).toString());
			ArrayList<SearchCriteria> searchCriteria = new ArrayList();
			ArrayList<SortCriteria> sortCriteria = new ArrayList();
			// A null profileId skips the query and returns an empty list.
			if (profileId != null) {
				SearchCriteria mySearchCriteria = new SearchCriteria("profileId", "=", profileId);
				searchCriteria.add(mySearchCriteria);
				// Results are sorted by name, in SortCriteria's default direction.
				SortCriteria sortCri = new SortCriteria("name");
				sortCriteria.add(sortCri);
				List<BattrSecurityFilter> matchesFormatIdList = DataAccessHelper.executeQuery(bsession, session,
						new BattrSecurityFilter(), searchCriteria, sortCriteria);
				filterList.addAll(matchesFormatIdList);
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			// This error message takes no arguments.
			Object[] vargs = new Object[0];
			throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityFilterList", vargs, e,
					bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = new Object[0];
				throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityFilterList", vargs,
						e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return filterList;
	}

	/**
	 * This builds two result sets for one profile. Filters not bound to any repository come first,
	 * then filters bound to repositoryId. Each part is sorted by name on its own, so the combined
	 * list is not sorted as a whole.
	 */
	public List<BitemSecurityFilter> getItemSecurityFilterList(Long profileId, Long repositoryId, Bsession bsession)
			throws Exception {
		List<BitemSecurityFilter> filterList = new ArrayList();
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, new StringBuilder("Enter - profileId: ").append(profileId).toString());
			ArrayList<SearchCriteria> searchCriteria = new ArrayList();
			ArrayList<SortCriteria> sortCriteria = new ArrayList();
			SortCriteria nameSort = new SortCriteria("name");
			nameSort.setAscending();
			sortCriteria.add(nameSort);
			// A null profileId skips both queries and returns an empty list.
			if (profileId != null) {
				SearchCriteria mySearchCriteria = new SearchCriteria("bprofile.profileId", "=", profileId);
				searchCriteria.add(mySearchCriteria);
				// This is the first query: filters of the profile that have no repository set.
				SearchCriteria repoSearchCriteria = new SearchCriteria("repositoryId", " IS NULL", null);
				searchCriteria.add(repoSearchCriteria);
				List<BitemSecurityFilter> matchesProfileIdList = DataAccessHelper.executeQuery(bsession, session,
						new BitemSecurityFilter(), searchCriteria, sortCriteria);
				filterList.addAll(matchesProfileIdList);
				// The criteria list is rebuilt so the "IS NULL" repository condition from the
				// first query is not combined with the equality condition below.
				searchCriteria = new ArrayList();
				mySearchCriteria = new SearchCriteria("bprofile.profileId", "=", profileId);
				searchCriteria.add(mySearchCriteria);
				// This is the second query: filters of the profile bound to the given repository.
				repoSearchCriteria = new SearchCriteria("repositoryId", "=", repositoryId);
				searchCriteria.add(repoSearchCriteria);
				List<BitemSecurityFilter> matchesProfileRepoIdsList = DataAccessHelper.executeQuery(bsession, session,
						new BitemSecurityFilter(), searchCriteria, sortCriteria);
				filterList.addAll(matchesProfileRepoIdsList);
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			Object[] vargs = new Object[0];
			throw new CatalogException("security.facade", "security.facade.error.getItemSecurityFilterList", vargs, e,
					bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = new Object[0];
				throw new CatalogException("security.facade", "security.facade.error.getItemSecurityFilterList", vargs,
						e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return filterList;
	}

	/**
	 * Unlike the overload above, this returns every filter of the profile whatever its repository,
	 * sorted ascending by name.
	 */
	public List<BitemSecurityFilter> getItemSecurityFilterList(Long profileId, Bsession bsession) throws Exception {
		List<BitemSecurityFilter> filterList = new ArrayList();
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, new StringBuilder("Enter - profileId: ").append(profileId).toString());
			ArrayList<SearchCriteria> searchCriteria = new ArrayList();
			ArrayList<SortCriteria> sortCriteria = new ArrayList();
			SortCriteria nameSort = new SortCriteria("name");
			nameSort.setAscending();
			sortCriteria.add(nameSort);
			if (profileId != null) {
				SearchCriteria mySearchCriteria = new SearchCriteria("bprofile.profileId", "=", profileId);
				searchCriteria.add(mySearchCriteria);
				List<BitemSecurityFilter> matchesProfileIdList = DataAccessHelper.executeQuery(bsession, session,
						new BitemSecurityFilter(), searchCriteria, sortCriteria);
				filterList.addAll(matchesProfileIdList);
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			Object[] vargs = new Object[0];
			throw new CatalogException("security.facade", "security.facade.error.getItemSecurityFilterList", vargs, e,
					bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = new Object[0];
				throw new CatalogException("security.facade", "security.facade.error.getItemSecurityFilterList", vargs,
						e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return filterList;
	}

	public BattrSecurityFilter getAttrSecurityFilter(Long attrSecurityFilterId, Bsession bsession) throws Exception {
		BattrSecurityFilter attrSecurityFilter = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, new StringBuilder("Enter - attrSecurityFilterId: ").append(attrSecurityFilterId).toString());
			ArrayList<SearchCriteria> searchCriteria = new ArrayList();
			SearchCriteria mySearchCriteria = new SearchCriteria("attrSecurityFilterId", "=", attrSecurityFilterId);
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList();
			List<BattrSecurityFilter> filterList = DataAccessHelper.executeQuery(bsession, session,
					new BattrSecurityFilter(), searchCriteria, sortCriteria);
			// Only an exact single match is returned. Zero matches, or more than one, yields null
			// rather than an exception.
			if (filterList.size() == 1) {
				attrSecurityFilter = filterList.get(0);
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			Object[] vargs = {attrSecurityFilterId};
			throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityFilter", vargs, e,
					bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = {attrSecurityFilterId};
				throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityFilter", vargs, e,
						bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return attrSecurityFilter;
	}

	/**
	 * This looks up a filter by name. If two filters share a name, null is returned, as it is when
	 * no filter matches.
	 */
	public BattrSecurityFilter getAttrSecurityFilter(String attrSecurityFilterName, Bsession bsession) throws Exception {
		BattrSecurityFilter attrSecurityFilter = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, new StringBuilder("Enter - attrSecurityFilterName: ").append(attrSecurityFilterName).toString());
			ArrayList<SearchCriteria> searchCriteria = new ArrayList();
			SearchCriteria mySearchCriteria = new SearchCriteria("name", "=", attrSecurityFilterName);
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList();
			List<BattrSecurityFilter> filterList = DataAccessHelper.executeQuery(bsession, session,
					new BattrSecurityFilter(), searchCriteria, sortCriteria);
			// Same exactly-one rule as the id lookup: no match or duplicate names give null.
			if (filterList.size() == 1) {
				attrSecurityFilter = filterList.get(0);
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			Object[] vargs = {attrSecurityFilterName};
			throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityFilter", vargs, e,
					bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = {attrSecurityFilterName};
				throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityFilter", vargs, e,
						bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return attrSecurityFilter;
	}

	/**
	 * This has no sort criteria, so row order is whatever DataAccessHelper.executeQuery returns.
	 */
	public List<BattrSecurityFilterMapping> getAttrSecurityFilterMappingList(Long attrSecurityFilterId,
			Bsession bsession) throws Exception {
		List<BattrSecurityFilterMapping> filterMappingList = new ArrayList();
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, new StringBuilder("Enter - attrSecurityFilterId: ").append(attrSecurityFilterId).toString());
			ArrayList<SearchCriteria> searchCriteria = new ArrayList();
			ArrayList<SortCriteria> sortCriteria = new ArrayList();
			SearchCriteria mySearchCriteria = new SearchCriteria("battrSecurityFilter.attrSecurityFilterId", "=",
					attrSecurityFilterId);
			searchCriteria.add(mySearchCriteria);
			filterMappingList = DataAccessHelper.executeQuery(bsession, session, new BattrSecurityFilterMapping(),
					searchCriteria, sortCriteria);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			Object[] vargs = {attrSecurityFilterId};
			throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityFilterMappingList",
					vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = {attrSecurityFilterId};
				throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityFilterMappingList",
						vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return filterMappingList;
	}

	/**
	 * Gets the item security filter attributes
	 * 
	 * @param itemSecurityFilterId
	 *            Long id for BitemSecurityFilter
	 * @return List<?> of BitemSecFilterAttr objects;
	 */
	public List<BitemSecFilterAttr> getItemSecFilterAttrList(Long itemSecurityFilterId, Bsession bsession) throws Exception {
		List<BitemSecFilterAttr> filterAttrList = new ArrayList<BitemSecFilterAttr>();
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - itemSecurityFilterId: " + itemSecurityFilterId);
			filterAttrList = this.getItemSecFilterAttrList(itemSecurityFilterId, bsession, session);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs =  {itemSecurityFilterId};
			// The filter id is passed as the message argument for the error key.
			throw new CatalogException("security.facade", "security.facade.error.getItemSecFilterAttrList", vargs, e, bsession);
		} finally {
			// If closing fails, the CatalogException thrown here replaces any exception already
			// leaving the try block, because an exception thrown in finally replaces the pending
			// one.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs =  {itemSecurityFilterId};
				throw new CatalogException("security.facade", "security.facade.error.getItemSecFilterAttrList", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return filterAttrList;
	}

	/**
	 * Gets the item security filter attributes
	 * 
	 * @param itemSecurityFilterId
	 *            Long id for BitemSecurityFilter
	 * @param session
	 *            a Session that may be used
	 * @return List<?> of BitemSecFilterAttr objects;
	 */
	public List<BitemSecFilterAttr> getItemSecFilterAttrList(Long itemSecurityFilterId, Bsession bsession, Session session) throws Exception {
		List<BitemSecFilterAttr> filterAttrList = new ArrayList<BitemSecFilterAttr>();

		try {
			getLogger().log(Level.INFO, "Enter - itemSecurityFilterId: " + itemSecurityFilterId);
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("bitemSecurityFilter.itemSecurityFilterId", "=", itemSecurityFilterId);
			searchCriteria.add(mySearchCriteria);
			filterAttrList = DataAccessHelper.executeQuery(bsession, session, new BitemSecFilterAttr(), searchCriteria, sortCriteria);
			if (filterAttrList != null) {
				Iterator<BitemSecFilterAttr> iterator = filterAttrList.iterator();
				while (iterator.hasNext()) {
					BitemSecFilterAttr filterAttr = iterator.next();
					// item state columns (-107 created by, -108 last update by, -109 external session info) get a pseudo format attribute
					if (filterAttr.getBformatAttr() == null && filterAttr.getItemStateColumn() != null) {
						BformatAttr theFormatAttr = new BformatAttr();
						if (filterAttr.getItemStateColumn().intValue() == -107) {
							// The pseudo attribute's id is the item state column value itself.
							theFormatAttr.setFormatAttrId(new Long(-107L));
							theFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.creation.by", bsession, "Created By") + " - " + envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.state.suffix", bsession, "State Field"));
						} else if (filterAttr.getItemStateColumn().intValue() == -108) {
							theFormatAttr.setFormatAttrId(new Long(-108L));
							theFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.last.update.by", bsession, "Last Update By") + " - " + envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.state.suffix", bsession, "State Field"));
						} else if (filterAttr.getItemStateColumn().intValue() == -109) {
							theFormatAttr.setFormatAttrId(new Long(-109L));
							theFormatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.external.session.info", bsession, "External Session Info") + " - " + envMgr.getMessageByLocale("textSearchConfigAttrSelect.item.state.suffix", bsession, "State Field"));
						}
						filterAttr.setBformatAttr(theFormatAttr);
					}
				}
			}

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs =  {itemSecurityFilterId};
			// Any failure, including from the pseudo-attribute naming, is rethrown as a
			// CatalogException carrying the filter id.
			throw new CatalogException("security.facade", "security.facade.error.getItemSecFilterAttrList", vargs, e, bsession);
		}
		getLogger().log(Level.INFO, "Exit");
		return filterAttrList;
	}

	/**
	 * Gets the attribute security information.
	 * 
	 * @param repositoryId
	 *            - Long ID for BmasterRepository
	 * @return A hashmap with the format attributes as the key and the
	 *         AttrSecurityObject object as the value
	 */
	public HashMap<Long, AttrSecurityObject> getAttrSecurityMap(Long repositoryId, int repositoryType, Bsession bsession) throws Exception {
		Buser user = bsession.getBuser();
		// The cache is keyed by user id, repository id and whether repositoryType is 0; a null
		// result is a miss, and a hit returns before any session is opened or Enter is logged.
		HashMap<Long, AttrSecurityObject> attrSecurityMap = DataCacheManager.getAttrSecurityMap(user.getUserId(), repositoryId, repositoryType == 0);
		if (attrSecurityMap != null)
			return attrSecurityMap;
		attrSecurityMap = new HashMap<Long, AttrSecurityObject>();
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - repositoryId: " + repositoryId + " repositoryType: " + repositoryType);
			// Delegates to the overload that builds the map and stores it in the cache.
			attrSecurityMap = this.getAttrSecurityMap(repositoryId, repositoryType, bsession, session);

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs =  {repositoryId};
			throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityMap", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs =  {repositoryId};
				throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityMap", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return attrSecurityMap;
	}

	public List<BattrSecurityFilterMapping> getRepoAttrSecurityFilterMappingList(Long repositoryId, Bsession bsession) throws Exception {
		List<BattrSecurityFilterMapping> returnList = new ArrayList<BattrSecurityFilterMapping>();
		Buser user = bsession.getBuser();
		CustomHibernateSession chSession = null;
		try {
			getLogger().log(Level.INFO, "Enter - repositoryId: " +  repositoryId);
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();			
			// A system user gets no mappings; the session opened above is still released in the
			// finally block, because returning from inside try runs it.
			if (DataAccessHelper.isSystemUser(user)) {
				return returnList;
			}

			List<BattrSecurityFilter> asfList = getRepoAttrSecurityFilterList(repositoryId, bsession);
			// With no filters for this user and repository, no mapping query is run and the
			// returned list is empty.
			if (asfList.size() > 0) {
				ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
				ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
				Iterator<BattrSecurityFilter> attrSecurityIterator = asfList.iterator();
				while (attrSecurityIterator.hasNext()) {

					BattrSecurityFilter asf = attrSecurityIterator.next();
					// One criterion is added per filter; all of them go into a single list that is
					// passed to executeQuery together.
					SearchCriteria mySearchCriteria = new SearchCriteria("battrSecurityFilter.attrSecurityFilterId", "=", asf.getAttrSecurityFilterId());
					searchCriteria.add(mySearchCriteria);
				}
				List<BattrSecurityFilterMapping>aList =  DataAccessHelper.executeQuery(bsession, session, new BattrSecurityFilterMapping(), searchCriteria, sortCriteria);
				if (aList.size() > 0) {
					returnList.addAll(aList);
				}
			}


		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs =  {repositoryId};
			throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityMap", vargs, e, bsession);
		} finally {
			// Failures while closing are ignored here, so a result or exception from the try block
			// is not replaced by them.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return returnList;
	}

	// repository
	public List<BattrSecurityFilter> getRepoAttrSecurityFilterList(Long repositoryId, Bsession bsession) throws Exception {
		List<BattrSecurityFilter> returnList = new ArrayList<BattrSecurityFilter>();
		Buser user = bsession.getBuser();
		CustomHibernateSession chSession = null;
		try {
			getLogger().log(Level.INFO, "Enter - repositoryId: " +  repositoryId);
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			
			Long searchUserId = user.getUserId();
						
			// A system user gets no filters, and the query below is not built.
			if (DataAccessHelper.isSystemUser(user)) {
				return returnList;
			}

			StringBuffer sql = new StringBuffer();
			String from = "from ";
			String sql_bmasterRepository = "bmasterRepository";
			String sql_group = "bgroup";
			String sql_user = "buser";
			String sql_id = "masterRepositoryId";
			String sql_join = ".";
			String sql_alias = "bas";
			String sql_where = "WHERE ";
			sql.append(from);
			sql.append("BattrSecurity as ");
			sql.append(sql_alias);
			sql.append(" ");
			sql.append(sql_where);
			// The parentheses group the user and group alternatives, so the repository condition
			// below applies to each of them, as in "( bas.buser.userId = 5 OR bas.bgroup.groupId =
			// 12 ) AND bas.bmasterRepository.masterRepositoryId = :bas_repositoryId".
			sql.append("( ");
			sql.append(sql_alias);
			sql.append(sql_join);
			sql.append(sql_user);
			sql.append(sql_join);
			sql.append("userId");
			sql.append(" = ");
			sql.append(searchUserId);

			String idParamName = "bas_repositoryId";
			// The group list is read in the same Hibernate session as the query it feeds.
			List<Bgroup> userGroupList = AdminFacade.getNewInstance().getUserGroupList(user.getUserId(), bsession, session);
			if (userGroupList.size() > 0) {
				Iterator<Bgroup> userGroupIterator = userGroupList.iterator();
				while (userGroupIterator.hasNext()) {
					Bgroup group = userGroupIterator.next();
					sql.append(" OR ");
					sql.append(sql_alias);
					sql.append(sql_join);
					sql.append(sql_group);
					sql.append(sql_join);
					sql.append("groupId");
					sql.append(" = ");
					sql.append(group.getGroupId());
				}
			}
			sql.append(" ) ");
			sql.append("AND ");
			sql.append(sql_alias);
			sql.append(sql_join);
			sql.append(sql_bmasterRepository);
			sql.append(sql_join);
			sql.append(sql_id);
			sql.append(" = :");
			sql.append(idParamName);
			Query query = session.createQuery(sql.toString());

			query.setParameter(idParamName, repositoryId);
			List<BattrSecurity> attrSecurityList = query.list();
			if (attrSecurityList.size() > 0) {
				Iterator<BattrSecurity> attrSecurityIterator = attrSecurityList.iterator();
				while (attrSecurityIterator.hasNext()) {

					BattrSecurity attrSecurity = attrSecurityIterator.next();
					// One entry is added per matching BattrSecurity row, so a filter assigned both
					// to the user and to one of the user's groups appears more than once; the OR
					// merge in getAttrSecurityMap absorbs such repeats.
					returnList.add(attrSecurity.getBattrSecurityFilter());
				}
			}


		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs =  {repositoryId};
			throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityMap", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return returnList;
	}

	/**
	 * Gets the attribute security information.
	 * 
	 * @param repositoryId
	 *            - Long ID for BmasterRepository
	 * @param sessionToUse
	 *            a Session that may be used
	 * @return A hashmap with the format attributes as the key and the
	 *         AttrSecurityObject object as the value
	 */
	public HashMap<Long, AttrSecurityObject> getAttrSecurityMap(Long repositoryId, int repositoryType, Bsession bsession, Session sessionToUse)
			throws Exception {
		Buser user = bsession.getBuser();
		// Cache lookup as in the other overload; this check also covers callers that enter through
		// this overload directly.
		HashMap<Long, AttrSecurityObject> attrSecurityMap = DataCacheManager.getAttrSecurityMap(user.getUserId(), repositoryId, repositoryType == 0);
		if (attrSecurityMap != null)
			return attrSecurityMap;
		attrSecurityMap = new HashMap<Long, AttrSecurityObject>();
		CustomHibernateSession chSession = null;
		try {
			getLogger().log(Level.INFO, "Enter - repositoryId: " +  repositoryId);
			chSession = new CustomHibernateSession(factory);
			
			

			// A system user gets an empty map, which means no attribute entries at all; the
			// finally block still runs for this early return.
			if (DataAccessHelper.isSystemUser(user)) {
				return new HashMap<Long, AttrSecurityObject>();
			}

			List<BattrSecurityFilterMapping> asfmList = getRepoAttrSecurityFilterMappingList(repositoryId, bsession);
			
			
			HashMap<Long, Integer> tempHashMap = new HashMap<Long, Integer>();
			
			if (asfmList.size() > 0) {
				Iterator<BattrSecurityFilterMapping> attrSecurityFilterMappingIterator = asfmList.iterator();
				while (attrSecurityFilterMappingIterator.hasNext()) {

					BattrSecurityFilterMapping attrSecurityFilterMapping = attrSecurityFilterMappingIterator.next();
					
					Long formatAttrId = attrSecurityFilterMapping.getBformatAttr().getFormatAttrId();
					int mappingBitmask = attrSecurityFilterMapping.getPermissionBitmask().intValue();
					
					// Mappings from every filter that reaches the user, directly or through a
					// group, are OR-combined per format attribute, so rights only add up; for
					// example, a read mapping (1) and a write mapping (2) on the same attribute
					// give 3.
					if (!tempHashMap.containsKey(formatAttrId)) {
						tempHashMap.put(formatAttrId, new Integer (mappingBitmask));
					} else {
						Integer bitmask = tempHashMap.get(formatAttrId);
						Integer newBitmask = new Integer(bitmask.intValue() | mappingBitmask);
						tempHashMap.put(formatAttrId, newBitmask);
					}
										
				}
			}
			
			Set<Long> tempKeySet = tempHashMap.keySet();
			Iterator<Long> tempKeyIterator = tempKeySet.iterator();
			
			while (tempKeyIterator.hasNext()) {
				
				Long key = tempKeyIterator.next();
				
				AttrSecurityObject attrSecurityObject = new AttrSecurityObject();
				
				Integer bitmask = tempHashMap.get(key);
				
				// bit 2 = write, bit 0x2000 = owner write, bit 1 = read
				if ((bitmask & 2) > 0) {
					attrSecurityObject.setCanWrite(true);
				}
				
				if((bitmask & 0x2000) > 0) {
					attrSecurityObject.setCanOwnerWrite(true);
				}
				
				if((bitmask & 1) > 0) {
					attrSecurityObject.setCanRead(true);
				}
				
				// Every attribute that has a mapping gets an entry, even when its bitmask has none
				// of bits 1, 2 or 0x2000 and so no setter is called.
				attrSecurityMap.put(key, attrSecurityObject);
				
			}	
						
			// Only a fully built map is cached; the system-user branch returns earlier, so its
			// empty map is never cached.
			DataCacheManager.putAttrSecurityMap(user.getUserId(), repositoryId, repositoryType == 0, attrSecurityMap);

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs =  {repositoryId};
			throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityMap", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return attrSecurityMap;
	}

	/**
	 * Calculates the attribute security information for the session's user,
	 * limited by the repository's own read and edit rights.
	 * 
	 * @param repositoryId
	 *            - Long ID for BmasterRepository
	 * @return A hashmap with the format attributes as the key and the
	 *         AttrSecurityObject object as the value
	 */
	public HashMap<Long, AttrSecurityObject> calculateAttrSecurityMap(Long repositoryId, int repositoryType,
			Bsession bsession) throws Exception {

		// Unlike getAttrSecurityMap, this method neither reads nor fills the DataCacheManager
		// cache and has no system-user shortcut, so it always queries.
		HashMap<Long, AttrSecurityObject> attrSecurityMap = new HashMap<Long, AttrSecurityObject>();
		
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - repositoryId: " + repositoryId + " repositoryType: " + repositoryType);
			
			
			boolean repCanWrite = false;
			boolean repCanRead = false;
			
			BmasterRepository masterRep = null;
			// The repository's own edit and read rights are read once here and cap every attribute
			// permission computed below.
			masterRep = RepositoryFacade.getInstance().getMasterRepositoryLite(repositoryId, bsession);
			repCanWrite = masterRep.canEdit();
			repCanRead = masterRep.canRead();

			

			StringBuffer sql = new StringBuffer();
			String from = "from ";
			String sql_bmasterRepository = "bmasterRepository";
			String sql_group = "bgroup";
			String sql_user = "buser";
			String sql_id = "masterRepositoryId";
			String sql_join = ".";
			String sql_alias = "bas";
			String sql_where = "WHERE ";
			sql.append(from);
			sql.append("BattrSecurity as ");
			sql.append(sql_alias);
			sql.append(" ");
			sql.append(sql_where);
			// Same grouping as in getRepoAttrSecurityFilterList: the user and group alternatives
			// sit inside the parentheses, so the repository restriction binds to all of them.
			sql.append("( ");
			sql.append(sql_alias);
			sql.append(sql_join);
			sql.append(sql_user);
			sql.append(sql_join);
			sql.append("userId");
			sql.append(" = ");
			Buser user = bsession.getBuser();
			sql.append(user.getUserId());

			String idParamName = "bas_repositoryId";
			List<Bgroup> userGroupList = AdminFacade.getNewInstance().getUserGroupList(user.getUserId(), bsession, session);
			if (userGroupList.size() > 0) {
				Iterator<Bgroup> userGroupIterator = userGroupList.iterator();
				while (userGroupIterator.hasNext()) {
					Bgroup group = userGroupIterator.next();
					sql.append(" OR ");
					sql.append(sql_alias);
					sql.append(sql_join);
					sql.append(sql_group);
					sql.append(sql_join);
					sql.append("groupId");
					sql.append(" = ");
					sql.append(group.getGroupId());
				}
			}
			sql.append(" ) ");
			sql.append("AND ");
			sql.append(sql_alias);
			sql.append(sql_join);
			sql.append(sql_bmasterRepository);
			sql.append(sql_join);
			sql.append(sql_id);
			sql.append(" = :");
			sql.append(idParamName);
			Query query = session.createQuery(sql.toString());

			query.setParameter(idParamName, repositoryId);
			
			HashMap<Long, Integer> tempHashMap = new HashMap<Long, Integer>();
			
			List<BattrSecurity> attrSecurityList = query.list();
			// No BattrSecurity rows means no mapping query, so the map comes back empty.
			if (attrSecurityList.size() > 0) {
				
				
				ArrayList<SearchCriteria>searchCriteria = new ArrayList<SearchCriteria>();
				ArrayList<SortCriteria>sortCriteria = new ArrayList<SortCriteria>();
				
				Iterator<BattrSecurity> attrSecurityIterator = attrSecurityList.iterator();
				while (attrSecurityIterator.hasNext()) {

					BattrSecurity attrSecurity = attrSecurityIterator.next();
					
					// One criterion per BattrSecurity row, collected into a single list for the
					// mapping query below.
					SearchCriteria mySearchCriteria = new SearchCriteria("battrSecurityFilter.attrSecurityFilterId","=",attrSecurity.getBattrSecurityFilter().getAttrSecurityFilterId());
					searchCriteria.add(mySearchCriteria);
					
				}
				
				List<BattrSecurityFilterMapping> attrSecurityFilterMappingList = 
					DataAccessHelper.executeQuery(bsession, session, new BattrSecurityFilterMapping(), searchCriteria, sortCriteria);
					
				Iterator<BattrSecurityFilterMapping> attrSecurityFilterMappingIterator = attrSecurityFilterMappingList.iterator();
				while (attrSecurityFilterMappingIterator.hasNext()) {
					
					BattrSecurityFilterMapping attrSecurityFilterMapping = attrSecurityFilterMappingIterator.next();
					
					Long formatAttrId = attrSecurityFilterMapping.getBformatAttr().getFormatAttrId();
					int mappingBitmask = attrSecurityFilterMapping.getPermissionBitmask().intValue();
					
					// Bitmasks are OR-combined per format attribute, so any filter granting a bit
					// grants it; for example, 0x2000 and 1 merge to 0x2001.
					if (!tempHashMap.containsKey(formatAttrId)) {
						tempHashMap.put(formatAttrId, new Integer (mappingBitmask));
					} else {
						Integer bitmask = tempHashMap.get(formatAttrId);
						Integer newBitmask = new Integer(bitmask.intValue() | mappingBitmask);
						tempHashMap.put(formatAttrId, newBitmask);
					}
										
				}	
			}
			
			
			Set<Long> tempKeySet = tempHashMap.keySet();
			Iterator<Long> tempKeyIterator = tempKeySet.iterator();
			
			while (tempKeyIterator.hasNext()) {
				
				Long key = tempKeyIterator.next();
				
				AttrSecurityObject attrSecurityObject = new AttrSecurityObject();
				
				Integer bitmask = tempHashMap.get(key);
				
				// bit 2 = write, bit 0x2000 = owner write, bit 1 = read
				if ((bitmask.intValue() & 2) > 0 && repCanWrite && repCanRead) {
					attrSecurityObject.setCanWrite(true);
				}
				
				if((bitmask.intValue() & 0x2000) > 0 && repCanWrite && repCanRead) {
					attrSecurityObject.setCanOwnerWrite(true);
				}
				
				if((bitmask.intValue() & 1) > 0 && repCanRead) {
					attrSecurityObject.setCanRead(true);
				}
				
				// An attribute with a mapping is always put in the map, even when the repository
				// rights clear every flag, so a key being present does not by itself grant access.
				attrSecurityMap.put(key, attrSecurityObject);
				
			}	

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs =  {repositoryId};
			throw new CatalogException("security.facade", "security.facade.error.calculateAttrSecurityMap", vargs, e, bsession);
		} finally {
			// As in getItemSecFilterAttrList, an exception thrown while closing replaces any
			// exception already in flight.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs =  {repositoryId};
				throw new CatalogException("security.facade", "security.facade.error.calculateAttrSecurityMap", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return attrSecurityMap;
	}

  /**
   * Deletes the filter and its mappings. Returns true on success; every failure is thrown as a
   * CatalogException, so false is never returned.
   */
  public boolean deleteAttrSecurityFilter(BattrSecurityFilter battrSecurityFilter, Bsession bsession) throws Exception
  {
    Transaction trx = null;
    boolean returnValue = true;
    CustomHibernateSession chSession = null;
    try {
      // Get hibernate session
      chSession = new CustomHibernateSession(factory);
      org.hibernate.Session session = chSession.getSession();
    	
      getLogger().log(Level.INFO, "Enter - battrSecurityFilter: " + battrSecurityFilter.getName());
      // The cache is cleared before the checks as well as after commit.
      com.mitevan.epim.shared.util.DataCacheManager.clearCache(bsession);

      // Both deletes run in this one transaction, mappings before the filter, so no mapping row
      // still points at the filter when it is removed.
      trx = session.beginTransaction();

      // Filters whose stored name starts with "CUSTOM_" skip both the canDelete privilege check and
      // the seeded check below.
      BattrSecurityFilter storedFilter = loadStoredFilter(new BattrSecurityFilter(), "attrSecurityFilterId", battrSecurityFilter.getAttrSecurityFilterId(), bsession, session);
      if(storedFilter == null || (!storedFilter.getName().startsWith("CUSTOM_") && !storedFilter.canDelete())) {
      	Object[] vargs = new Object[2];
      	vargs[0] = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete", bsession);
      	vargs[1] = battrSecurityFilter.getName();
      	throw new CatalogException("security.facade","facade.privilege.error", vargs, bsession); 
      }

      // Check for the seeded indicator
      if(!storedFilter.getName().startsWith("CUSTOM_") && storedFilter.getSeededInd().intValue() == 1) {
      	Object[] vargs = new Object[1];
      	vargs[0] = battrSecurityFilter.getName();
      	throw new CatalogException("security.facade","security.facade.error.deleteAttrSecurityFilter.seeded", vargs, bsession); 
      }
      
      // Delete attribute security filter mappings
      DataAccessHelper.sessionDelete(session, "from BattrSecurityFilterMapping asfm where asfm.battrSecurityFilter.attrSecurityFilterId", "id", battrSecurityFilter.getAttrSecurityFilterId());

      // Delete attribute security filter      
      DataAccessHelper.sessionDelete(session, "from BattrSecurityFilter asf where asf.attrSecurityFilterId", "id", battrSecurityFilter.getAttrSecurityFilterId());
      
      DataAccessHelper.commitHibernateTrx(trx);
      // The cache is cleared again after commit so entries loaded while the delete ran do not keep
      // the removed filter.
      com.mitevan.epim.shared.util.DataCacheManager.clearCache(bsession);
      
    } catch(Exception e) {
    	// The privilege and seeded CatalogExceptions thrown above also land here and are
    	// rewrapped, with the original as cause, under the general delete error key.
    	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	try {
    		// Failures while handling the transaction are only logged, so the exception rethrown
    		// below is always the one from the delete.
    		DataAccessHelper.handleSessionException(trx);
    	} catch (Exception ee) {
    		getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
    	}
    	Object[] vargs = new Object[1];
    	vargs[0] = battrSecurityFilter.getName();
    	throw new CatalogException("security.facade", "security.facade.error.deleteAttrSecurityFilter", vargs, e, bsession);          	
      } finally {
      	// An exception thrown from this finally block replaces any exception already propagating
      	// from the try or catch.
      	try {
      		if(chSession != null)
      		{
      			chSession.closeIfLocal();
      		}
        } catch (Exception e) {
        	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        	Object[] vargs = new Object[0];
        	throw new CatalogException("security.facade", "security.facade.error.deleteAttrSecurityFilter", vargs, e, bsession);          	
        }
      }    
    getLogger().log(Level.INFO, "Exit"); 
    return returnValue;
  }

  /**
   * Looks the filter up by id first, then applies the same CUSTOM_, privilege and seeded rules as
   * the overload taking the filter object.
   */
  public boolean deleteAttrSecurityFilter(Long attrSecurityFilterId, Bsession bsession) throws Exception
  {
    Transaction trx = null;
    boolean returnValue = true;
    CustomHibernateSession chSession = null;
    try {
      // Get hibernate session
      chSession = new CustomHibernateSession(factory);
      org.hibernate.Session session = chSession.getSession();
    	
      getLogger().log(Level.INFO, "Enter - attrSecurityFilterId: " + attrSecurityFilterId);
      com.mitevan.epim.shared.util.DataCacheManager.clearCache(bsession);

      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
      SearchCriteria mySearchCriteria = new SearchCriteria("attrSecurityFilterId", "=", attrSecurityFilterId);
      searchCriteria.add(mySearchCriteria);

      ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>(); 

      BattrSecurityFilter battrSecurityFilter = null;
      // An empty sort list leaves the query unordered; only the single-match case is used below.
      List<BattrSecurityFilter> filterList = DataAccessHelper.executeQuery(bsession, session, new BattrSecurityFilter(), searchCriteria, sortCriteria);
      if(filterList.size() == 1) {
        battrSecurityFilter = filterList.get(0);
      }

      // A null filter means the id matched no row or more than one row; either way it is reported
      // as a privilege error with an empty name.
      if(battrSecurityFilter == null || (!battrSecurityFilter.getName().startsWith("CUSTOM_") && !battrSecurityFilter.canDelete())) {
      	Object[] vargs = new Object[2];
      	vargs[0] = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete", bsession);
      	vargs[1] = (battrSecurityFilter == null)?"":battrSecurityFilter.getName();
      	throw new CatalogException("security.facade","facade.privilege.error", vargs, bsession); 
      }

      // Check for the seeded indicator
      if(!battrSecurityFilter.getName().startsWith("CUSTOM_") && battrSecurityFilter.getSeededInd().intValue() == 1) {
      	Object[] vargs = new Object[1];
      	vargs[0] = battrSecurityFilter.getName();
      	throw new CatalogException("security.facade","security.facade.error.deleteAttrSecurityFilter.seeded", vargs, bsession); 
      }
      
      // The filter was loaded only to check it, so it is detached and pending changes are flushed
      // before the bulk deletes run, leaving the session with no managed copy of the row being
      // removed.
      session.evict(battrSecurityFilter);
      session.flush();
      
      // The transaction starts only after every check has passed, so a rejected delete never opens
      // one.
      trx = session.beginTransaction();
      
      // Delete attribute security filter mappings
      DataAccessHelper.sessionDelete(session, "from BattrSecurityFilterMapping asfm where asfm.battrSecurityFilter.attrSecurityFilterId", "id", attrSecurityFilterId);

      // Delete attribute security filter
      DataAccessHelper.sessionDelete(session, "from BattrSecurityFilter asf where asf.attrSecurityFilterId", "id", attrSecurityFilterId);
      
      DataAccessHelper.commitHibernateTrx(trx);
      com.mitevan.epim.shared.util.DataCacheManager.clearCache(bsession);
      
    } catch(Exception e) {
    	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	try {
    		// trx is still null when the failure comes before beginTransaction, which includes
    		// every check and the lookup in this overload.
    		DataAccessHelper.handleSessionException(trx);
    	} catch (Exception ee) {
    		getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
    	}
    	Object[] vargs = new Object[1];
    	vargs[0] = attrSecurityFilterId;
    	throw new CatalogException("security.facade", "security.facade.error.deleteAttrSecurityFilter", vargs, e, bsession);          	
      } finally {
      	try {
      		if(chSession != null)
      		{
      			chSession.closeIfLocal();
      		}
        } catch (Exception e) {
        	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        	Object[] vargs = new Object[0];
        	throw new CatalogException("security.facade", "security.facade.error.deleteAttrSecurityFilter", vargs, e, bsession);          	
        }
      }    
    getLogger().log(Level.INFO, "Exit"); 
    return returnValue;
  }

  /**
   * Lists each attribute security row that uses the filter as its repository name plus a suffix,
   * e.g. "Parts ( Repository )". An empty list means nothing references the filter.
   */
  public ArrayList<String> getAttrSecurityFilterDependencyList(Long attrSecurityFilterId, Bsession bsession) throws CatalogException 
	{
    ArrayList<String> dependencyList = new ArrayList<String>();

    CustomHibernateSession chSession = null;
    try {
    	// Get hibernate session
    	chSession = new CustomHibernateSession(factory);
    	org.hibernate.Session session = chSession.getSession();
        getLogger().log(Level.INFO, "Enter - attrSecurityFilterId: " + attrSecurityFilterId);
        ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
        SearchCriteria searchCriteria = new SearchCriteria("battrSecurityFilter.attrSecurityFilterId", "=", attrSecurityFilterId);
        searchList.add(searchCriteria);
        ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>(); 
        List<BattrSecurity> attrSecurityList = DataAccessHelper.executeQuery(bsession, session, new BattrSecurity(), searchList, sortList);
        Iterator<BattrSecurity> iter = attrSecurityList.iterator();
        while (iter.hasNext()) {
    	    BattrSecurity obj = iter.next();
    	    dependencyList.add(obj.getBmasterRepository().getName() + " ( Repository )");
    	}
    } catch (Exception e) {
    	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	Object[] vargs = new Object[1];
    	vargs[0] = attrSecurityFilterId;
    	throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityFilterDependencyList", vargs, e, bsession);          	
    } finally {
    	try {
      		if(chSession != null)
      		{
      			chSession.closeIfLocal();
      		}
        } catch (Exception e) {
        	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        	Object[] vargs = new Object[1];
        	vargs[0] = attrSecurityFilterId;
        	throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityFilterDependencyList", vargs, e, bsession);          	
        }
    }
    getLogger().log(Level.INFO, "Exit"); 
    return dependencyList;
  }

  /**
   * Returns the item security row for one user (userType 0) or group (userType 1). Any other
   * userType adds no user or group condition, and any repType other than 0 ignores repId. Returns
   * null unless exactly one row matches.
   */
  public BitemSecurity getItemSecurity(Long userOrGroupId, int userType, 
		  										 Long repId, int repType, Bsession bsession) throws Exception {
	  
	  BitemSecurity itemSecurity = null;
	  CustomHibernateSession chSession = null;
	    try {
	    	// Get hibernate session
	    	chSession = new CustomHibernateSession(factory);
	    	org.hibernate.Session session = chSession.getSession();
	    	
	        getLogger().log(Level.INFO, "Enter - userOrGroupId: " + userOrGroupId + " userType: " + userType + " repId: " + repId + " repType: " + repType);
	        ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
	        ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
	        // userType 0 filters by user, 1 by group
	        if(userType == 0) {
	        	SearchCriteria mySearchCriteria = new SearchCriteria("buser.userId", "=", userOrGroupId);
	        	searchCriteria.add(mySearchCriteria);
	        } else if (userType == 1) {
	        	SearchCriteria mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", userOrGroupId);
	        	searchCriteria.add(mySearchCriteria);
	        }
	        // repType 0 filters by master repository
	        if(repType == 0) {
	        	SearchCriteria mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repId);
	        	searchCriteria.add(mySearchCriteria);
	        }
	        List<BitemSecurity> itemSecurityList = DataAccessHelper.executeQuery(bsession, session, new BitemSecurity(), searchCriteria, sortCriteria);
	        if(itemSecurityList.size() == 1) {
	        	itemSecurity = itemSecurityList.get(0);
	        }
	    } catch (Exception e) {
	    	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	    	Object[] vargs = new Object[0];
	    	throw new CatalogException("security.facade", "security.facade.error.getItemSecurity", vargs, e, bsession);          	
	    } finally {
	    	try {
	      		if(chSession != null)
	      		{
	      			chSession.closeIfLocal();
	      		}
	        } catch (Exception e) {
	        	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	        	Object[] vargs = new Object[0];
	        	throw new CatalogException("security.facade", "security.facade.error.getItemSecurity", vargs, e, bsession);          	
	        }
	    }
	    getLogger().log(Level.INFO, "Exit"); 
	    return itemSecurity;
  }

  /**
   * Same selection rules as getItemSecurity, applied to attribute security rows: null unless
   * exactly one row matches.
   */
  public BattrSecurity getAttrSecurity(Long userOrGroupId, int userType, 
		  										 Long repId, int repType, Bsession bsession) throws Exception {
	  
	  BattrSecurity attrSecurity = null;
	  CustomHibernateSession chSession = null;
	    try {
	    	// Get hibernate session
	    	chSession = new CustomHibernateSession(factory);
	    	org.hibernate.Session session = chSession.getSession();
	    	
	        getLogger().log(Level.INFO, "Enter - userOrGroupId: " + userOrGroupId + " userType: " + userType + " repId: " + repId + " repType: " + repType);
	        ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
	        ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
	        // userType 0 filters by user, 1 by group
	        if(userType == 0) {
	        	SearchCriteria mySearchCriteria = new SearchCriteria("buser.userId", "=", userOrGroupId);
	        	searchCriteria.add(mySearchCriteria);
	        } else if (userType == 1) {
	        	SearchCriteria mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", userOrGroupId);
	        	searchCriteria.add(mySearchCriteria);
	        }
	        // repType 0 filters by master repository
	        if(repType == 0) {
	        	SearchCriteria mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repId);
	        	searchCriteria.add(mySearchCriteria);
	        }
	        List<BattrSecurity> attrSecurityList = DataAccessHelper.executeQuery(bsession, session, new BattrSecurity(), searchCriteria, sortCriteria);
	        if(attrSecurityList.size() == 1) {
	        	attrSecurity = attrSecurityList.get(0);
	        }
	    } catch (Exception e) {
	    	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	    	Object[] vargs = new Object[0];
	    	throw new CatalogException("security.facade", "security.facade.error.getAttrSecurity", vargs, e, bsession);          	
	    } finally {
	    	try {
	      		if(chSession != null)
	      		{
	      			chSession.closeIfLocal();
	      		}
	        } catch (Exception e) {
	        	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	        	Object[] vargs = new Object[0];
	        	throw new CatalogException("security.facade", "security.facade.error.getAttrSecurity", vargs, e, bsession);          	
	        }
	    }
	    getLogger().log(Level.INFO, "Exit"); 
	    return attrSecurity;
  }

  /**
   * Looks up the default attribute security filter for the profile of the given master repository.
   * Errors are reported under the getAttrSecurity message key.
   */
  public Long getDefaultAttrSecurityFilterId(Long repId, Bsession bsession) throws Exception {
	  
	  Long attrSecurityFilterId = null;
	  CustomHibernateSession chSession = null;
	    try {
	        chSession = new CustomHibernateSession(factory);
	        org.hibernate.Session session = chSession.getSession();
	    	
	        getLogger().log(Level.INFO, "Enter - repId: " + repId);
	        MasterRepositoryObject mro = RepositoryFacade.getNewInstance().getMasterDetail(repId, bsession);
	        Long profileId = mro.getMasterRepository().getBprofile().getProfileId();
	        // In LIKE every underscore matches any single character, so for profileId 42 the
	        // pattern "%_42__DEFAULT" matches any name ending in one character, "42", two more
	        // characters and "DEFAULT". intValue() drops the fractional part of nothing here but
	        // keeps the digits as plain decimal text.
	        String asfName = "%_" + profileId.intValue() + "_" + "_DEFAULT";
	        ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
	        ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
        	SearchCriteria mySearchCriteria = new SearchCriteria("name", " LIKE ", asfName);
        	searchCriteria.add(mySearchCriteria);
	        List<BattrSecurityFilter> attrSecurityFilterList = DataAccessHelper.executeQuery(bsession, session, new BattrSecurityFilter(), searchCriteria, sortCriteria);
	        // A filter id is returned only when exactly one name matches; zero matches or several
	        // matches both leave the result null.
	        if(attrSecurityFilterList.size() == 1) {
	        	BattrSecurityFilter asf = attrSecurityFilterList.get(0);
	        	attrSecurityFilterId = asf.getAttrSecurityFilterId();
	        }
	    } catch (Exception e) {
	    	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	    	Object[] vargs = new Object[0];
	    	throw new CatalogException("security.facade", "security.facade.error.getAttrSecurity", vargs, e, bsession);          	
	    } finally {
	    	try {
	      		if(chSession != null)
	      		{
	      			chSession.closeIfLocal();
	      		}
	        } catch (Exception e) {
	        	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	        	Object[] vargs = new Object[0];
	        	throw new CatalogException("security.facade", "security.facade.error.getAttrSecurity", vargs, e, bsession);          	
	        }
	    }
	    getLogger().log(Level.INFO, "Exit"); 
	    return attrSecurityFilterId;
  }

  /**
   * The filter id condition is always applied; the repository condition only when repType is 0.
   * Returns null unless exactly one row matches.
   */
  public BattrSecurity getAttrSecurity(Long attrSecurityFilterId, 
		  										 Long repId, int repType, Bsession bsession) throws Exception {
	  
	  BattrSecurity attrSecurity = null;
	  CustomHibernateSession chSession = null;
	    try {
	    	// Get hibernate session
	    	chSession = new CustomHibernateSession(factory);
	    	org.hibernate.Session session = chSession.getSession();
	    	
	        getLogger().log(Level.INFO, "Enter - attrSecurityFilterId: " + attrSecurityFilterId + " repId: " + repId + " repType: " + repType);
	        ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
	        ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
	        // repType 0 filters by master repository
	        if(repType == 0) {
	        	SearchCriteria mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repId);
	        	searchCriteria.add(mySearchCriteria);
	        }
        	SearchCriteria mySearchCriteria = new SearchCriteria("battrSecurityFilter.attrSecurityFilterId", "=", attrSecurityFilterId);
        	searchCriteria.add(mySearchCriteria);
	        List<BattrSecurity> attrSecurityList = DataAccessHelper.executeQuery(bsession, session, new BattrSecurity(), searchCriteria, sortCriteria);
	        if(attrSecurityList.size() == 1) {
	        	attrSecurity = attrSecurityList.get(0);
	        }
	    } catch (Exception e) {
	    	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	    	Object[] vargs = new Object[0];
	    	throw new CatalogException("security.facade", "security.facade.error.getAttrSecurity", vargs, e, bsession);          	
	    } finally {
	    	try {
	      		if(chSession != null)
	      		{
	      			chSession.closeIfLocal();
	      		}
	        } catch (Exception e) {
	        	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	        	Object[] vargs = new Object[0];
	        	throw new CatalogException("security.facade", "security.facade.error.getAttrSecurity", vargs, e, bsession);          	
	        }
	    }
	    getLogger().log(Level.INFO, "Exit"); 
	    return attrSecurity;
  }

  public boolean isSystemUser(Bsession bsession) throws Exception {
	  
	  boolean systemUser = false;
	  CustomHibernateSession chSession = null;
	    try {
	    	// Get hibernate session
	    	chSession = new CustomHibernateSession(factory);
	    	org.hibernate.Session session = chSession.getSession();
	        getLogger().log(Level.INFO, "Enter - " + bsession.getBuser().getLogin());
	        Buser user = bsession.getBuser();
	        // User id 1 counts as a system user without a group lookup; any other user counts only
	        // when a member of group id 1.
	        if(user.getUserId().intValue() != 1) {
	            // The open session is passed on so the group lookup runs in the same Hibernate
	            // session.
	            List<Bgroup> userGroupList = AdminFacade.getNewInstance().getUserGroupList(user.getUserId(), bsession, session);
	            Iterator<Bgroup> userGroupIterator = userGroupList.iterator();
	            while(userGroupIterator.hasNext()) {
	            	Bgroup group = userGroupIterator.next();
	            	if(group.getGroupId().intValue() == 1) {
	            		systemUser = true;
	            		break;
	            	}
	            }
	        } else {
	        	systemUser = true;
	        }

	    } catch (Exception e) {
	    	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	    	Object[] vargs = new Object[0];
	    	throw new CatalogException("security.facade", "security.facade.error.isSystemUser", vargs, e, bsession);          	
	    } finally {
	    	try {
	      		if(chSession != null)
	      		{
	      			chSession.closeIfLocal();
	      		}
	        } catch (Exception e) {
	        	getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	        	Object[] vargs = new Object[0];
	        	throw new CatalogException("security.facade", "security.facade.error.isSystemUser", vargs, e, bsession);          	
	        }
	    }
	    getLogger().log(Level.INFO, "Exit"); 
	    return systemUser;
}

     /**
    ===============================================================================
    Method Name:	canCreateObject
    Description:	Checks whether the buser is authorized to create new instances of
    the specified BaseObject class or not. Needs to look for an instance of
    the overall or class level object ids.
    Parameters:		objName - The name of the class
    bsession - represents the buser.  Needs to have at least an non null
    userId to proceed with the query.
    ===============================================================================
     */
    public boolean canCreateObject(String objName, Bsession bsession)
            throws Exception {
        boolean canCreate = false;
        CustomHibernateSession chSession = null;
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO, "Enter - objName: " + objName);

            /* system users may always create; otherwise check the
             * object security of the user and the user's groups. */
            if (!this.isSystemUser(bsession)) {
                StringBuffer sql = new StringBuffer("from ");
                sql.append("BobjSecurity as os ");
                // bsession must carry a non-null Buser here; a failure is reported as a
                // CatalogException.
                Buser user = bsession.getBuser();
                sql.append("WHERE ");
                sql.append("( ");
                // All identity conditions sit inside one pair of parentheses so the objId and
                // objName conditions below apply to the user and every group alike. Ids are
                // appended as numbers; only the object name is bound as a parameter.
                sql.append("os" + "." + "buser" + "." + "userId" + " = ");
                sql.append(user.getUserId());

                List<Bgroup> userGroupList = AdminFacade.getNewInstance().
                getUserGroupList(user.getUserId(), bsession, session);
                // With no groups the clause matches the user's own rows only.
                if (userGroupList.size() > 0) {
                    Iterator<Bgroup> userGroupIterator = userGroupList.iterator();
                    while (userGroupIterator.hasNext()) {
                        Bgroup group = userGroupIterator.next();
                        sql.append(" OR ");
                        sql.append("os" + "." + "bgroup" + "." + "groupId" + " = ");
                        sql.append(group.getGroupId());
                    }
                }
                sql.append(" ) ");

                sql.append("AND ");
                // Only class-level rows count (no objId), so a grant on a single instance never
                // allows creating new ones.
                sql.append("os" + "." + "objId" + " is null ");
                sql.append("AND ");
                sql.append("os" + "." + "objName" + " = :os_objName");

                Query query = session.createQuery(sql.toString());
                query.setParameter("os_objName", objName);
                List<BobjSecurity> objSecurityList =
                        query.list();

                Iterator<BobjSecurity> objSecurityIterator =
                        objSecurityList.iterator();
                // Permissions from the user and all groups are ORed, so one grant from any of them
                // is enough. Example: a user row of 1 and a group row of 4 give 5, and 5 & 4 is
                // nonzero. No rows leave 0, which denies.
                Integer bitmask = new Integer(0);
                while (objSecurityIterator.hasNext()) {
                    BobjSecurity objSecurity = objSecurityIterator.next();
                    bitmask = new Integer(bitmask.intValue() | objSecurity.
                            getPermissionBitmask().intValue());
                }


                /* check if the permission bitmask contains the create
                 * flag value (4) */
                if ((bitmask.intValue() & 4) > 0) {
                    canCreate = true;
                }
            } else {
                canCreate = true;
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object vargs[] = {objName};
            throw new CatalogException(
                    "security.facade",
                    "security.facade.error.canCreateObject",
                    vargs, e, bsession);
        } finally {
            // An exception thrown from this finally block replaces any exception already
            // propagating from the try block.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = {objName};
                throw new CatalogException(
                        "security.facade",
                        "security.facade.error.canCreateObject",
                        vargs, e, bsession);
            }
        }
        // Reached only on success; the Exit entry is not logged when an exception is thrown.
        getLogger().log(Level.INFO, "Exit");
        return canCreate;
    }

    /**
     * Returns the given user's permission bitmask for an object when
     * privileges are resolved through SQL, otherwise null.
     * 
     * @param vo BaseValueObject The object to check access permissions 
     * against.
     * @param bsession 		The requester
     * @param session 		The Hibernate session to use
     * @return Integer The user's permission bitmask, or null.
     */
    public Integer getObjectSecurity(BaseValueObject vo, Bsession bsession, Session session) throws Exception {
        // Ask the SQL routine for the user's permission bitmask.
        if (DataAccessHelper.usePrivilegesSQL(bsession, vo)) {
            Buser user = bsession.getBuser();
            return DataAccessHelper.operationForUser(session, user, vo);
        }
        // No permission bitmask is available here.
        else {
            return null;
        }
    }

    /**
     * Returns the given user's permission bitmask for an object when
     * privileges are resolved through SQL, otherwise null. Opens its own
     * Hibernate session.
     * 
     * @param vo BaseValueObject The object to check access permissions 
     * against.
     * @param bsession 		The requester
     * @return Integer The user's permission bitmask, or null.
     */
    public Integer getObjectSecurity(BaseValueObject vo, Bsession bsession)
            throws CatalogException {
        Integer objectSecurity = null;
        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            // A null result means privileges are not resolved through SQL for this object.
            objectSecurity = getObjectSecurity(vo, bsession, session);
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object vargs[] = {};
            throw new CatalogException(
                    "security.facade",
                    "security.facade.error.getObjSecurity",
                    vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = {};
                throw new CatalogException(
                        "security.facade",
                        "security.facade.error.getObjSecurity",
                        vargs, e, bsession);
            }
        }
        return objectSecurity;
    }

    /**
     * ==========================================================================
    Method Name:	getAttrValueForItemSecurityFilter
    Description:	To determine what value is valid for a format attribute based
    on the values identified in the ItemSecurityFilter's.
    ==========================================================================
     */
    public String getAttrValueForItemSecurityFilter(Long repositoryId,
            Long formatAttrId, Bsession bsession)
            throws Exception {
        String attrValue = null;
        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            ArrayList<SearchCriteria> searchCriteria =
                    new ArrayList<SearchCriteria>();
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            // User-level rows are looked up first, limited to the requested repository.
            SearchCriteria mySearchCriteria =
                    new SearchCriteria("buser.userId",
                    "=", bsession.getBuser().getUserId());
            searchCriteria.add(mySearchCriteria);
            SearchCriteria repositorySearchCriteria =
                    new SearchCriteria("bmasterRepository.masterRepositoryId",
                    "=", repositoryId);
            searchCriteria.add(repositorySearchCriteria);

            List<BitemSecurity> itemSecurityList =
                    DataAccessHelper.executeQuery(bsession, session,
                    new BitemSecurity(), searchCriteria, sortCriteria);
            // Group rows are consulted only when the user has no rows of its own for this
            // repository. User rows are never merged with group rows.
            if (itemSecurityList == null || itemSecurityList.size() == 0) {
                itemSecurityList = new ArrayList<BitemSecurity>();
                List<Bgroup> userGroupList =
                        AdminFacade.getInstance().getUserGroupList(bsession.getBuser().getUserId(), bsession, session);
                if (userGroupList != null) {
                    Iterator<Bgroup> ugIter = userGroupList.iterator();
                    while (ugIter.hasNext()) {
                        Bgroup group = ugIter.next();
                        searchCriteria = new ArrayList<SearchCriteria>();
                        mySearchCriteria =
                                new SearchCriteria("bgroup.groupId",
                                "=", group.getGroupId());
                        searchCriteria.add(mySearchCriteria);
                        // The repository criterion built above is reused for every group query.
                        searchCriteria.add(repositorySearchCriteria);
                        itemSecurityList.addAll(DataAccessHelper.executeQuery(bsession,
                                session, new BitemSecurity(), searchCriteria,
                                sortCriteria));
                    }
                }
            }
            if (itemSecurityList != null && itemSecurityList.size() > 0) {
                Iterator<BitemSecurity> iter = itemSecurityList.iterator();
                while (iter.hasNext()) {
                    BitemSecurity itemSecurity = iter.next();
                    BitemSecurityFilter itemSecurityFilter =
                            itemSecurity.getBitemSecurityFilter();
                    searchCriteria = new ArrayList<SearchCriteria>();
                    // Filter attributes are narrowed to both this security's filter and the
                    // requested format attribute.
                    mySearchCriteria = new SearchCriteria("bitemSecurityFilter.itemSecurityFilterId",
                            "=",
                            itemSecurityFilter.getItemSecurityFilterId());
                    searchCriteria.add(mySearchCriteria);
                    mySearchCriteria =
                            new SearchCriteria("bformatAttr.formatAttrId",
                            "=", formatAttrId);
                    searchCriteria.add(mySearchCriteria);
                    List<BitemSecFilterAttr> itemSecFilterAttrList =
                            DataAccessHelper.executeQuery(bsession, session,
                            new BitemSecFilterAttr(),
                            searchCriteria,
                            sortCriteria);
                    if (itemSecFilterAttrList != null &&
                            itemSecFilterAttrList.size() > 0) {
                        // Filter values are looked up under "F_" plus the format attribute id,
                        // e.g. id 12 gives "F_12".
                        String fAttrName = "F_" + formatAttrId.intValue();
                        // Each matching item security overwrites the previous result, so the last
                        // one in list order wins. Null is returned when none has a row for this
                        // format attribute.
                        attrValue =
                                RepositoryItemFacade.getItemSecFilterValidValue(fAttrName,
                                itemSecFilterAttrList,
                                bsession, session);
                    }
                }
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object vargs[] =
                {
                    "Buser", bsession.getBuser().getUserId(),
                    formatAttrId
                };
            throw new CatalogException(
                    "security.facade",
                    "security.facade.error.getAttrValueForItemSecurityFilter",
                    vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = {repositoryId};
                throw new CatalogException(
                        "security.facade",
                        "security.facade.error.getAttrSecurityMap",
                        vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return attrValue;
    }

    /**
     * ==========================================================================
    Method Name:	getItemSecurityForRepositoryUser
    Description:	To get the item security objects for the specified repository.
    ==========================================================================
     */
    public List<BitemSecurity> getItemSecurityForRepositoryUser(Long repositoryId,
            Bsession bsession)
            throws Exception {
        // Passes no session of the caller's own.
        return getItemSecurityForRepositoryUser(repositoryId, bsession, null);
    }

    /**
     * ==========================================================================
    Method Name:	getItemSecurityForRepositoryUser
    Description:	To get the item security objects for the specified repository.
    ==========================================================================
     */
    @SuppressWarnings("unchecked")
    public List<BitemSecurity> getItemSecurityForRepositoryUser(Long repositoryId,
            Bsession bsession, Session sessionToUse)
            throws Exception {
        List<BitemSecurity> itemSecurityList = null;
        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");
        try {
            // The caller's session, when given, is handed to CustomHibernateSession. closeIfLocal
            // in the finally block is the only close attempted here.
            chSession = new CustomHibernateSession(factory, sessionToUse);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO, "Enter - masterRepositoryId: " +
                    repositoryId);


            /* system users get no item security (null); others get the
             * cached or queried item security of the user or its groups. */
            if (!DataAccessHelper.isSystemUser(bsession.getBuser(), bsession)) {
                itemSecurityList =
                        DataCacheManager.getItemSecurityMap(bsession.getBuser().getUserId(),
                        repositoryId);
                // An empty cached list counts as a miss, so users without item security are
                // queried again on every call.
                if (itemSecurityList == null ||
                        itemSecurityList.size() == 0) {
                    ArrayList<SearchCriteria> searchCriteria =
                            new ArrayList<SearchCriteria>();
                    ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
                    SearchCriteria mySearchCriteria =
                            new SearchCriteria("buser.userId",
                            "=",
                            bsession.getBuser().getUserId());
                    searchCriteria.add(mySearchCriteria);
                    SearchCriteria repositorySearchCriteria =
                            new SearchCriteria("bmasterRepository.masterRepositoryId",
                            "=", repositoryId);
                    searchCriteria.add(repositorySearchCriteria);

                    itemSecurityList =
                            DataAccessHelper.executeQuery(bsession, session,
                            new BitemSecurity(), searchCriteria, sortCriteria);
                    if (itemSecurityList == null ||
                            itemSecurityList.size() == 0) {
                        itemSecurityList = new ArrayList<BitemSecurity>();
                        List<Bgroup> userGroupList =
                                AdminFacade.getInstance().getUserGroupList(bsession.getBuser().getUserId(), bsession, session);
                        if (userGroupList != null) {
                            Iterator<Bgroup> ugIter = userGroupList.iterator();
                            while (ugIter.hasNext()) {
                                Bgroup group = ugIter.next();
                                searchCriteria =
                                        new ArrayList<SearchCriteria>();
                                mySearchCriteria =
                                        new SearchCriteria("bgroup.groupId",
                                        "=",
                                        group.getGroupId());
                                searchCriteria.add(mySearchCriteria);
                                searchCriteria.add(repositorySearchCriteria);
                                itemSecurityList.addAll(DataAccessHelper.executeQuery(bsession,
                                        session, new BitemSecurity(),
                                        searchCriteria, sortCriteria));
                            }
                        }
                    }
                    // The cache gets its own list object, and a null query result is cached as an
                    // empty list.
                    List<BitemSecurity> isList = new ArrayList<BitemSecurity>();
                    if (itemSecurityList != null) {
                        isList.addAll(itemSecurityList);
                    }
                    DataCacheManager.putItemSecurityMap(bsession.getBuser().
                            getUserId(),
                            repositoryId,
                            isList);
                }
            } else {
                // Returning here still runs the finally block but skips the Exit log entry.
                return itemSecurityList;
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object vargs[] =
                {
                    "Buser", bsession.getBuser().getUserId(),
                    repositoryId
                };
            throw new CatalogException(
                    "security.facade",
                    "security.facade.error.getAttrValueForItemSecurityFilter",
                    vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = {repositoryId};
                throw new CatalogException(
                        "security.facade",
                        "security.facade.error.getAttrSecurityMap",
                        vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return itemSecurityList;
    }

    /**
     * ==========================================================================
    Method Name:	getDynamicItemSecurityFilterAttrValue
    Description:	Return the dynamic value of the ItemSecurityFilterAttr, which
    references the attribute value of the object identified in the
    value of the ItemSecurityFilterAttr
    ==========================================================================
     */
    public String getDynamicItemSecurityFilterAttrValue(String attrValue,
            Bsession bsession,
            Session session)
            throws Exception {
        Object value = attrValue;
        Bgroup exampleGroup = new Bgroup();
        try {
            getLogger().log(Level.INFO, "Enter - attrValue: " +
                    attrValue);
            // Expected form is [%]Class.method[%], e.g. "%Buser.getLogin%" calls getLogin() on the
            // session's user. Without a dot after the first character, the input is returned
            // unchanged. A null attrValue fails here and is reported as a wrapped
            // CatalogException.
            int dotPos = attrValue.indexOf(".");
            if (dotPos > 0) {
                String objectName = attrValue.substring(0, attrValue.
                        indexOf("."));
                // Only a leading "%" on the class part and a trailing "%" on the method part are
                // stripped. The class is resolved only within the shared model package.
                if (objectName.startsWith("%")) {
                    objectName = objectName.substring(1);
                }
                objectName =
                        "com.mitevan.epim.shared.model." + objectName;
                Class<?> objectClass = Class.forName(objectName);
                String attrName = attrValue.substring(attrValue.indexOf(".") + 1,
                        attrValue.length());
                if (attrName.endsWith("%")) {
                    attrName = attrName.substring(0, attrName.length() - 1);
                }

                /* Allow for passing in a sub session info parameter for session objects.
                 * This allows for getting specific values from the session info string. */
                String subName = "";
                // The sub name is split off only when the target class is the session class.
                // Example with the default ":" indicator: the attribute part "name:dept" becomes
                // method "name" and sub name "dept".
                if (objectClass.isInstance(bsession)) {
                    String subNameIndicator = envMgr.getConfig(
                            "dynamicItemSecurityFilterVariables.externalSessionInfo.key.indicator",
                            ":");
                    if (attrName.indexOf(subNameIndicator) != -1) {
                        subName = attrName.substring(attrName.indexOf(subNameIndicator) + 1, attrName.length());
                        attrName = attrName.substring(0, attrName.indexOf(subNameIndicator));
                    }
                }

                Class[] types = new Class[]{}; // Using zero args here.
                // The attribute part is a method name, not a property name: it must name a public
                // method taking no arguments, or the NoSuchMethodException is wrapped under the
                // generic key below.
                Method method = objectClass.getMethod(attrName, types);
                // The target is chosen by class in this order: the user, then a group of the user,
                // then the session itself. Any other class is rejected as invalid.
                if (objectClass.isInstance(bsession.getBuser())) {
                    value = method.invoke(bsession.getBuser());
                } else if (objectClass.isInstance(exampleGroup)) {

                    /* since the client can't possibly know what the groups that 
                     * the user is assigned to are, get the correct group for this
                     * dynamic item security filter and get the attribute value
                     * off of that.  There should only be one group for this
                     * item security filter. */

                    List<Bgroup> groupList =
                            AdminFacade.getNewInstance().getUserGroupList(bsession.getBuser().getUserId(), bsession, session);
                    // A user without groups cannot resolve a group attribute, so this fails rather
                    // than returning the raw value.
                    if (groupList == null || groupList.size() == 0) {
                        Object vargs[] =
                            {
                                attrValue,
                                bsession.getBuser().getLogin()
                            };
                        throw new CatalogException(
                                "security.facade",
                                "security.facade.error.getDynamicItemSecurityFilterAttrValue.noGroupsForUser",
                                vargs, null);
                    }
                    // Only the first group of the user is used. With several groups the choice is
                    // logged as severe, but the call still succeeds.
                    Bgroup group = groupList.get(0);
                    if (groupList.size() > 1) {
                        String vargs[] =
                            {
                                attrValue,
                                bsession.getBuser().getLogin(),
                                group.getName()
                            };
                        String msg =
                                StringUtils.composeMessage(envMgr.getMessageByLocale("security.facade.error.getDynamicItemSecurityFilterAttrValue.multipleGroupsForUser",
                                bsession), vargs);
                        getLogger().severe(msg);
                    }
                    value = method.invoke(group);
                } else if (objectClass.isInstance(bsession)) {
                    value = method.invoke(bsession);
                    if (value != null &&
                            !value.equals("") &&
                            subName != null &&
                            !subName.equals("")) {

                        // Get the key value pair.
                        String key = "";
                        String val = "";

                        // Get delimiters from config file
                        String groupDelimiter = envMgr.getConfig(
                                "dynamicItemSecurityFilterVariables.externalSessionInfo.subInfo.group.delimiter", "||");
                        String keyValDelimiter = envMgr.getConfig(
                                "dynamicItemSecurityFilterVariables.externalSessionInfo.subInfo.keyVal.delimiter", ",");

                        // Inital parse of external session info string.
                        StringTokenizer st1 = new StringTokenizer(value.toString(), groupDelimiter);

                        // Loop over parsed key val pairs.
                        while (st1.hasMoreTokens()) {
                            // A failure on one token is printed and the scan moves on to the next
                            // token.
                            try {
                                String keyValStr = st1.nextToken();
                                if (keyValStr != null && !keyValStr.equals("")) {
                                    if (keyValStr.indexOf(keyValDelimiter) != -1) {
                                        // Only the first key/value delimiter splits a token, so a
                                        // value may itself contain that delimiter; tokens without
                                        // any delimiter are ignored.
                                        key = keyValStr.substring(0, keyValStr.indexOf(keyValDelimiter));
                                        key = key.trim();
                                        val = keyValStr.substring(keyValStr.indexOf(keyValDelimiter) + 1, keyValStr.length());
                                        val = val.trim();

                                        // Found requested key set return val.
                                        if (key.equalsIgnoreCase(subName)) {
                                            value = val;
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    Object vargs[] =
                        {
                            attrValue
                        };
                    throw new CatalogException(
                            "security.facade",
                            "security.facade.error.getDynamicItemSecurityFilterAttrValue.invalid",
                            vargs, null);
                }
            }
        } catch (Exception e) {
            // CatalogExceptions raised above pass through unchanged so their specific message keys
            // are kept. Anything else is wrapped under the generic key.
            if (e instanceof CatalogException) {
                throw e;
            }
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object vargs[] =
                {
                    attrValue
                };
            throw new CatalogException(
                    "security.facade",
                    "security.facade.error.getDynamicItemSecurityFilterAttrValue",
                    vargs, e, bsession);
        }
        getLogger().log(Level.INFO, "Exit");
        String returnStr = null;
        // A method returning null gives a null result; any other value is returned as its
        // toString().
        if (value != null) {
            returnStr = value.toString();
        }
        return returnStr;
    }

    /**
     * ==========================================================================
    Method Name:	getItemSecurityFilterAttrValue
    Description:	Return the value of the ItemSecurityFilterAttr
    ==========================================================================
     */
    public String getItemSecurityFilterAttrValue(BitemSecFilterAttr itemSecFilterAttr,
            Bsession bsession)
            throws Exception {
        String retValue = null;
        CustomHibernateSession chSession = null;
        try {
            // The session is opened before the dynamic check because dynamic resolution may query
            // the user's groups through it.
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            // itemSecFilterAttr and its format attribute must be non-null, since both are read for
            // logging before the value is examined.
            getLogger().log(Level.INFO, "Enter - masterRepositoryId: " +
                    itemSecFilterAttr.getBformatAttr().getFormatAttrId());
            // The stored value is returned as-is unless the dynamic indicator is exactly 1. A null
            // indicator also means static.
            retValue = itemSecFilterAttr.getValue();
            if (itemSecFilterAttr.getDynamicInd() != null && itemSecFilterAttr.
                    getDynamicInd().intValue() == 1) {
                retValue = getDynamicItemSecurityFilterAttrValue(retValue, bsession,
                        session);
            }


        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object vargs[] =
                {
                    "Buser", bsession.getBuser().getUserId(),
                    itemSecFilterAttr.getBformatAttr().getFormatAttrId()
                };
            throw new CatalogException(
                    "security.facade",
                    "security.facade.error.getAttrValueForItemSecurityFilter",
                    vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] =
                    {
                        itemSecFilterAttr.getBformatAttr().getFormatAttrId()
                    };
                throw new CatalogException(
                        "security.facade",
                        "security.facade.error.getAttrSecurityMap",
                        vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return retValue;
    }

    /**
     * Returns true when the session's user may use every code set referenced by the format
     * attributes of the given profile. Names of code sets the user cannot use are appended to
     * errorStrBuf, separated by ", ".
     */
    public boolean hasAccessToAllCodeSetsInProfile(Long profileId, StringBuffer errorStrBuf, Bsession bsession) throws Exception {

        boolean returnPermission = false;

        // System users skip the query entirely, so errorStrBuf is left untouched for them.
        if (DataAccessHelper.isSystemUser(bsession.getBuser(), bsession)) {
            returnPermission = true;
        } else {

            DataSource ds = null;
            Connection con = null;

            try {

                ds = DataAccessManager.getDataSource();
                con = ds.getConnection();
                // Selects the profile's code sets that have no b_obj_security row granting the
                // checked bit. A grant counts when it is open to everyone (group_id and user_id
                // both null), given to this user, or given to a group the user belongs to. Every
                // row returned is a denied code set.
                String sql = "select fa.code_set_id, cs.name from b_format_attr fa, b_code_set cs where (fa.code_set_id=cs.code_set_id) " +
                        " and (profile_id=? and fa.code_set_id is not null) " +
                        " and (fa.code_set_id not in (select obj_id from b_obj_security where obj_name=? " +
                        " and ((group_id is  null and user_id is  null) " +
                        " or (user_id=? or group_id in (select group_id from b_group_user where user_id = ?))) and (permission_bitmask & ? )>0 ) )";

                PreparedStatement st = con.prepareStatement(sql);
                st.setLong(1, profileId);
                st.setString(2, "BcodeSet");
                // The user id is bound twice: once for the direct grant and once for the group
                // membership subquery.
                st.setLong(3, bsession.getBuser().getUserId());
                st.setLong(4, bsession.getBuser().getUserId());
                // Only bit value 1 of permission_bitmask is tested.
                st.setInt(5, 1);

                ResultSet rs;
                int count = 0;
                rs = st.executeQuery();
                if (rs != null) {
                    while (rs.next()) {
                        // The id column is read but not used; only the name goes into the message.
                        rs.getLong(1);
                        count++;
                        String csName = rs.getString(2);
                        // The separator is also added when the caller passed a non-empty buffer,
                        // so names are appended after any existing text, e.g. "X" becomes "X, A,
                        // B".
                        if (errorStrBuf.length() > 0) {
                            errorStrBuf.append(", ");
                        }
                        errorStrBuf.append(csName);
                    }
                    rs.close();
                } else {
                    returnPermission = true;
                }

                // Permission is granted only when no denied code set was found, so a profile with
                // no code sets passes.
                if (count == 0) {
                    returnPermission = true;
                }

                if (rs != null) {
                    rs.close();
                }

                if (st != null) {
                    st.close();
                }

            } catch (Exception e) {
                throw e;
            } finally {
                try {
                    if (con != null) con.close();
                } catch (Exception e) {
                }
            }

        }

        return returnPermission;
    }

    //Call an internal facade method to determine if the current user has a particular level of permission on an object in that domain
    public boolean havePermission(int permission, Long objId, String objName, Bsession bsession) throws Exception {
        return DataAccessHelper.havePermission(permission, objId, objName, bsession);
    }

    /**
     * Counts the matching filters, sizes the page, fetches the ids for the requested row window,
     * then loads the objects and fills in missing login names. When the count is zero, an empty
     * list with its page settings is returned.
     */
    public PagedArrayList<BattrSecurityFilter> getPagedAttrSecurityFilterList(Long currentPage, Long rowsPerPage, String sortBy, boolean sortAsc, Bsession bsession, Long profileId, String nameFilter) throws Exception {

        PagedArrayList<BattrSecurityFilter> attrFilterList = new PagedArrayList<BattrSecurityFilter>();
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();

            getLogger().log(Level.INFO, "Enter");

            long count = 0;
            String countQuery = "SELECT COUNT(*) AS cnt FROM B_ATTR_SECURITY_FILTER obj";
            // Seeded rows (SEEDED_IND = 1) are never listed. The trailing space lets each
            // following condition start with AND.
            countQuery += " WHERE SEEDED_IND<>1 ";

            if (profileId != null) {
                // profileId is concatenated as a long value, so only digits reach the SQL.
                countQuery += "AND PROFILE_ID=" + profileId.longValue();
            }

            // The permission clause is appended without bound values. Parameter numbering below
            // assumes it adds no placeholders.
            String permissionClause = DataAccessHelper.getSQLPermissionClause(new BattrSecurityFilter(), "obj", "ATTR_SECURITY_FILTER_ID", true, bsession);

            // The filter is treated as a name prefix. One trailing % or * is dropped and % is
            // appended, so "abc*" and "abc" both become "abc%", while "ab**" becomes "ab*%".
            if (nameFilter != null && nameFilter.trim().length() > 0 && !nameFilter.trim().equals(" ")) {
                if (nameFilter.endsWith("%") || nameFilter.endsWith("*")) {
                    nameFilter = nameFilter.substring(0, nameFilter.length() - 1);
                }
                nameFilter = nameFilter + "%";

                countQuery += " AND obj.NAME " + DataAccessHelper.getLikeSQL(bsession) + " ?";
            }

            if (permissionClause != null && permissionClause.length() > 0) {
                countQuery += " AND " + permissionClause;
            }

            getLogger().log(Level.INFO, "countQuery=" + countQuery);

            int parameterIndex = 1;
            st = conn.prepareStatement(countQuery);

            // This condition must stay identical to the one that added the LIKE clause; otherwise
            // the placeholder count and the bound values disagree.
            if (nameFilter != null && nameFilter.trim().length() > 0 && !nameFilter.trim().equals(" ")) {
                st.setString(parameterIndex++, nameFilter);
            }

            rs = st.executeQuery();
            if (rs != null) {
                // COUNT(*) yields one row; a null value is treated as zero.
                while (rs.next()) {
                    count = rs.getLong(1);
                    if (rs.wasNull()) {
                        count = 0;
                    }
                }
                rs.close();
            }

            st.close();

            conn.commit();

            // A null page defaults to 1 and a null page size to 0. The start and end rows bound
            // below come from these page settings.
            attrFilterList.setPages(count, (currentPage == null) ? 1 : currentPage.longValue(), (rowsPerPage == null) ? 0 : rowsPerPage.longValue());

            if (count > 0) {
                // Rows are numbered by the chosen sort inside the CTE, and only the window between
                // the start and end rows (inclusive) is returned.
                String query = "with PagedResult as ( SELECT obj.ATTR_SECURITY_FILTER_ID," + " row_number() over (order by ";
                // the sort column is put into the SQL directly, so only plain column names are accepted
                if (sortBy != null && sortBy.trim().length() > 0 && sortBy.matches("[A-Za-z0-9_]+")) {
                    query += "obj." + sortBy;
                    if (sortAsc) {
                        query += " ASC";
                    } else {
                        query += " DESC";
                    }
                } else {
                    // The fallback sort is NAME ascending; sortAsc has no effect here.
                    query += "obj.NAME ASC";
                }
                query += " ) as RowNumber FROM B_ATTR_SECURITY_FILTER obj";

                // These filters must match the count query so the page window lines up with the
                // total used for paging.
                query += " WHERE SEEDED_IND<>1 ";

                if (profileId != null) {
                    query += "AND PROFILE_ID=" + profileId.longValue();
                }

                if (nameFilter != null && nameFilter.trim().length() > 0 && !nameFilter.trim().equals(" ")) {
                    query += " AND obj.NAME " + DataAccessHelper.getLikeSQL(bsession) + " ?";
                }

                if (permissionClause != null && permissionClause.length() > 0) {
                    query += " AND " + permissionClause;
                }

                query += ") select * from PagedResult where ";


                query += "RowNumber between ? and ? ";

                getLogger().log(Level.INFO, "query=" + query);

                parameterIndex = 1;
                st = conn.prepareStatement(query);

                // With a name filter the window bounds are parameters 2 and 3, otherwise 1 and 2.
                if (nameFilter != null && nameFilter.trim().length() > 0 && !nameFilter.trim().equals(" ")) {
                    st.setString(parameterIndex++, nameFilter);
                }

                st.setLong(parameterIndex++, attrFilterList.getStartRow());
                st.setLong(parameterIndex++, attrFilterList.getEndRow());

                ArrayList<Long> idList = null;
                rs = st.executeQuery();
                if (rs != null) {
                    long longVal = 0;
                    idList = new ArrayList<Long>();
                    while (rs.next()) {
                        longVal = rs.getLong(1);
                        // Rows with a null id are skipped.
                        if (!rs.wasNull()) {
                            idList.add(new Long(longVal));
                        }
                    }
                    rs.close();
                }

                st.close();

                conn.commit();

                // The page is built by walking idList, so the order comes from the id query, not
                // from the HashMap.
                if (idList != null && idList.size() > 0) {
                    HashMap<Long, BattrSecurityFilter> attrFilterMap = this.getAttrSecurityFilterListLite(bsession, idList);
                    for (Long attrSecurityFilterId : idList) {
                        BattrSecurityFilter attrSecurityFilter = attrFilterMap.get(attrSecurityFilterId);
                        if (attrSecurityFilter != null) {

                            // Login names are looked up only when missing, using the same
                            // connection before it is released in finally.
                            if (attrSecurityFilter.getCreatedByLogin() == null && attrSecurityFilter.getCreatedBy() != null) {
                                attrSecurityFilter.setCreatedByLogin(AdminFacade.getInstance().getUserLogin(attrSecurityFilter.getCreatedBy(), conn));
                            }

                            if (attrSecurityFilter.getLastUpdateByLogin() == null && attrSecurityFilter.getLastUpdateBy() != null) {
                                attrSecurityFilter.setLastUpdateByLogin(AdminFacade.getInstance().getUserLogin(attrSecurityFilter.getLastUpdateBy(), conn));
                            }
                            // Ids that the lite load did not return are skipped, so a page can
                            // hold fewer rows than its window.
                            attrFilterList.add(attrFilterMap.get(attrSecurityFilterId));
                        }
                    }
                }
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            // Any failure is logged and rethrown as a CatalogException with this message key.
            throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityList", new Object[]{}, e, bsession);
        } finally {
            if (rs != null)
                try {
                    rs.close();
                } catch (Exception e) {
                }

            if (st != null)
                try {
                    st.close();
                } catch (Exception e) {
                }
            try {
                if (customConnection != null) {
                    // Close errors are ignored so they do not hide the result or the original
                    // exception.
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
            }
        }

        getLogger().log(Level.INFO, "Exit");

        return attrFilterList;
    }

    /**
     * Loads the filters whose ids are in listOfIds with a single IN criterion and returns them
     * keyed by id. A query failure is only logged, and the map filled so far is returned. Only a
     * failure while closing the session is thrown.
     */
    public HashMap<Long, BattrSecurityFilter> getAttrSecurityFilterListLite(Bsession bsession, ArrayList<Long> listOfIds) throws CatalogException {
        HashMap<Long, BattrSecurityFilter> returnMap = new HashMap<Long, BattrSecurityFilter>();
        CustomHibernateSession chSession = null;
        List<BattrSecurityFilter> attrFilterList = new ArrayList<BattrSecurityFilter>();

        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            getLogger().log(Level.FINE, "Enter");

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("attrSecurityFilterId", " IN ", listOfIds);
            searchCriteria.add(mySearchCriteria);

            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

            attrFilterList = DataAccessHelper.executeQuery(bsession, session, new BattrSecurityFilter(), searchCriteria, sortCriteria);
            // A null or empty result leaves the map empty.
            if (attrFilterList != null && attrFilterList.size() > 0) {
                for (BattrSecurityFilter attrSecurityFilter : attrFilterList) {
                    returnMap.put(attrSecurityFilter.getAttrSecurityFilterId(), attrSecurityFilter);
                }
            }

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                throw new CatalogException("security.facade", "security.facade.error.getAttrSecurityList", new Object[]{}, e, bsession);
            }
        }

        getLogger().log(Level.FINE, "Exit");
        return returnMap;
    }

    /**
     * Works the same way as the attribute filter list, but over B_ITEM_SECURITY_FILTER and without
     * the seeded-row exclusion.
     */
    public PagedArrayList<BitemSecurityFilter> getPagedItemSecurityFilterList(Long currentPage, Long rowsPerPage, String sortBy, boolean sortAsc, Bsession bsession, Long profileId, String nameFilter) throws Exception {

        PagedArrayList<BitemSecurityFilter> itemFilterList = new PagedArrayList<BitemSecurityFilter>();
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();

            getLogger().log(Level.INFO, "Enter");

            long count = 0;
            String countQuery = "SELECT COUNT(*) AS cnt FROM B_ITEM_SECURITY_FILTER obj";
            // This condition holds for every stored row. It gives the later AND clauses a WHERE to
            // attach to.
            countQuery += " WHERE ITEM_SECURITY_FILTER_ID IS NOT NULL ";

            if (profileId != null) {
                countQuery += "AND PROFILE_ID=" + profileId.longValue();
            }

            String permissionClause = DataAccessHelper.getSQLPermissionClause(new BitemSecurityFilter(), "obj", "ITEM_SECURITY_FILTER_ID", true, bsession);

            // One trailing % or * is replaced by %, making the filter a prefix match.
            if (nameFilter != null && nameFilter.trim().length() > 0 && !nameFilter.trim().equals(" ")) {
                if (nameFilter.endsWith("%") || nameFilter.endsWith("*")) {
                    nameFilter = nameFilter.substring(0, nameFilter.length() - 1);
                }
                nameFilter = nameFilter + "%";

                countQuery += " AND obj.NAME " + DataAccessHelper.getLikeSQL(bsession) + " ?";
            }

            if (permissionClause != null && permissionClause.length() > 0) {
                countQuery += " AND " + permissionClause;
            }

            getLogger().log(Level.INFO, "countQuery=" + countQuery);

            int parameterIndex = 1;
            st = conn.prepareStatement(countQuery);

            // Bound only under the same condition that added the LIKE clause.
            if (nameFilter != null && nameFilter.trim().length() > 0 && !nameFilter.trim().equals(" ")) {
                st.setString(parameterIndex++, nameFilter);
            }

            rs = st.executeQuery();
            if (rs != null) {
                while (rs.next()) {
                    count = rs.getLong(1);
                    if (rs.wasNull()) {
                        count = 0;
                    }
                }
                rs.close();
            }

            st.close();

            conn.commit();

            // A null page defaults to 1 and a null page size to 0.
            itemFilterList.setPages(count, (currentPage == null) ? 1 : currentPage.longValue(), (rowsPerPage == null) ? 0 : rowsPerPage.longValue());

            if (count > 0) {
                String query = "with PagedResult as ( SELECT obj.ITEM_SECURITY_FILTER_ID," + " row_number() over (order by ";
                // the sort column is put into the SQL directly, so only plain column names are accepted
                if (sortBy != null && sortBy.trim().length() > 0 && sortBy.matches("[A-Za-z0-9_]+")) {
                    query += "obj." + sortBy;
                    if (sortAsc) {
                        query += " ASC";
                    } else {
                        query += " DESC";
                    }
                } else {
                    query += "obj.NAME ASC";
                }
                query += " ) as RowNumber FROM B_ITEM_SECURITY_FILTER obj";

                // These filters must match the count query so the row window agrees with the
                // total.
                query += " WHERE ITEM_SECURITY_FILTER_ID IS NOT NULL ";

                if (profileId != null) {
                    query += "AND PROFILE_ID=" + profileId.longValue();
                }

                if (nameFilter != null && nameFilter.trim().length() > 0 && !nameFilter.trim().equals(" ")) {
                    query += " AND obj.NAME " + DataAccessHelper.getLikeSQL(bsession) + " ?";
                }

                if (permissionClause != null && permissionClause.length() > 0) {
                    query += " AND " + permissionClause;
                }

                query += ") select * from PagedResult where ";


                query += "RowNumber between ? and ? ";

                getLogger().log(Level.INFO, "query=" + query);

                parameterIndex = 1;
                st = conn.prepareStatement(query);

                if (nameFilter != null && nameFilter.trim().length() > 0 && !nameFilter.trim().equals(" ")) {
                    st.setString(parameterIndex++, nameFilter);
                }

                // The window bounds follow the optional name parameter.
                st.setLong(parameterIndex++, itemFilterList.getStartRow());
                st.setLong(parameterIndex++, itemFilterList.getEndRow());

                ArrayList<Long> idList = null;
                rs = st.executeQuery();
                if (rs != null) {
                    long longVal = 0;
                    idList = new ArrayList<Long>();
                    while (rs.next()) {
                        longVal = rs.getLong(1);
                        if (!rs.wasNull()) {
                            idList.add(new Long(longVal));
                        }
                    }
                    rs.close();
                }

                st.close();

                conn.commit();

                // The page order follows idList. Ids missing from the loaded map are skipped.
                if (idList != null && idList.size() > 0) {
                    HashMap<Long, BitemSecurityFilter> itemFilterMap = this.getItemSecurityFilterListLite(bsession, idList);
                    for (Long attrSecurityFilterId : idList) {
                        BitemSecurityFilter itemSecurityFilter = itemFilterMap.get(attrSecurityFilterId);
                        if (itemSecurityFilter != null) {

                            if (itemSecurityFilter.getCreatedByLogin() == null && itemSecurityFilter.getCreatedBy() != null) {
                                itemSecurityFilter.setCreatedByLogin(AdminFacade.getInstance().getUserLogin(itemSecurityFilter.getCreatedBy(), conn));
                            }

                            if (itemSecurityFilter.getLastUpdateByLogin() == null && itemSecurityFilter.getLastUpdateBy() != null) {
                                itemSecurityFilter.setLastUpdateByLogin(AdminFacade.getInstance().getUserLogin(itemSecurityFilter.getLastUpdateBy(), conn));
                            }
                            itemFilterList.add(itemFilterMap.get(attrSecurityFilterId));
                        }
                    }
                }
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            // Failures are rethrown as a CatalogException with the item filter message key.
            throw new CatalogException("security.facade", "security.facade.error.getItemSecurityFilter", new Object[]{}, e, bsession);
        } finally {
            if (rs != null)
                try {
                    rs.close();
                } catch (Exception e) {
                }

            if (st != null)
                try {
                    st.close();
                } catch (Exception e) {
                }
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
            }
        }

        getLogger().log(Level.INFO, "Exit");

        return itemFilterList;
    }

    /**
     * Loads filters by id into a map keyed by filter id. Ids with no filter are absent, and a
     * repeated id appears once.
     */
    public HashMap<Long, BitemSecurityFilter> getItemSecurityFilterListLite(Bsession bsession, ArrayList<Long> listOfIds) throws CatalogException {
        // get all the Filters that match
        HashMap<Long, BitemSecurityFilter> returnMap = new HashMap<Long, BitemSecurityFilter>();


        List<BitemSecurityFilter> itemFilterList = new ArrayList<BitemSecurityFilter>();
        CustomHibernateSession chSession = null;
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.FINE, "Enter");

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = null;
            // add a search criteria for the listOfIds parameter.
            mySearchCriteria = new SearchCriteria("itemSecurityFilterId", " IN ", listOfIds);
            searchCriteria.add(mySearchCriteria);

            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

            itemFilterList = DataAccessHelper.executeQuery(bsession,
                    session,
                    new BitemSecurityFilter(),
                    searchCriteria,
                    sortCriteria);
            // A null or empty result leaves the map empty.
            if (itemFilterList != null && itemFilterList.size() > 0) {
                for (BitemSecurityFilter itemSecurityFilter : itemFilterList) {
                    returnMap.put(itemSecurityFilter.getItemSecurityFilterId(), itemSecurityFilter);
                }
            }
        } catch (Exception e) {
            // query failures are logged only; whatever was collected is returned
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        } finally {
            // A failure while closing is not swallowed: it throws CatalogException even when the
            // query part already failed and was only logged.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = new Object[0];
                throw new CatalogException("security.facade",
                        "security.facade.error.getItemSecurityFilter",
                        vargs,
                        e,
                        bsession);
            }
        }
        getLogger().log(Level.FINE, "Exit");
        return returnMap;

    }

    /**
     * Returns one entry per attribute row with this link relationship id. A filter tied to several
     * matching rows appears several times, since nothing removes duplicates.
     */
    public ArrayList<BitemSecurityFilter> getItemSecurityFilterListByLinkRelationship(Long linkRelationshipId, Bsession bsession) throws CatalogException {

        ArrayList<BitemSecurityFilter> itemSecurityFilterList = new ArrayList<BitemSecurityFilter>();
        CustomHibernateSession chSession = null;
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO, "Enter - linkRelationshipId: " + linkRelationshipId);

                /*
                  Pull the filter attributes from the database by linkRelationshipId

                 */

            ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("linkRelationshipId", "=", linkRelationshipId);
            searchList.add(searchCriteria);
            ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();

            List<BitemSecFilterAttr> itemSecurityList = (List<BitemSecFilterAttr>) DataAccessHelper.executeQuery(bsession,
                    session,
                    new BitemSecFilterAttr(),
                    searchList,
                    sortList);
            Iterator<BitemSecFilterAttr> iter = itemSecurityList.iterator();
            while (iter.hasNext()) {
                BitemSecFilterAttr obj = iter.next();
                itemSecurityFilterList.add(obj.getBitemSecurityFilter());

            }

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object vargs[] = {linkRelationshipId};
            throw new CatalogException("security.facade",
                    "security.facade.error.getItemSecurityFilterListByLinkRelationship",
                    vargs,
                    e,
                    bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = { linkRelationshipId };
                // An exception thrown from finally replaces the one already thrown from the catch
                // block, so the query error then survives only as a log line.
                throw new CatalogException("security.facade",
                        "security.facade.error.getItemSecurityFilterListByLinkRelationship",
                        vargs,
                        e,
                        bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");

        return itemSecurityFilterList;
    }

    /**
     * Inserts or updates the session row in its own transaction and returns the same object that
     * was passed in.
     */
    public Bsession storeSession(Bsession bsession) throws CatalogException {
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO, "Enter");
            /* start a Hibernate transaction */
            trx = session.beginTransaction();
            session.saveOrUpdate(bsession);
            DataAccessHelper.commitHibernateTrx(trx);

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            // On failure the transaction goes to handleSessionException. An error there is only
            // logged, so the original exception is the one wrapped and thrown.
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            Object vargs[] = {bsession.getSessionId()};
            throw new CatalogException("security.facade",
                    "security.facade.error.storeSession",
                    vargs,
                    e,
                    bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = {bsession.getSessionId()};
                throw new CatalogException("security.facade",
                        "security.facade.error.storeSession",
                        vargs,
                        e,
                        bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return bsession;

    }

    /**
     * Returns filters sorted by name. A null profileId or itemSecurityFilterId drops that
     * condition, so with both null every filter is returned.
     */
    public List<BitemSecurityFilter> getItemSecurityFilterListWithItemSecFilterId(Long profileId, Long itemSecurityFilterId, Bsession bsession) throws Exception {
        List<BitemSecurityFilter> filterList = new ArrayList<BitemSecurityFilter>();
        CustomHibernateSession chSession = null;
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO, "Enter - profileId: " + profileId);

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            SortCriteria nameSort = new SortCriteria("name");
            nameSort.setAscending();
            sortCriteria.add(nameSort);

            SearchCriteria mySearchCriteria = null;
            if (profileId != null) {
                mySearchCriteria = new SearchCriteria("bprofile.profileId", "=", profileId);
                searchCriteria.add(mySearchCriteria);
            }
            if (itemSecurityFilterId != null) {
                mySearchCriteria = new SearchCriteria("itemSecurityFilterId", "=", itemSecurityFilterId);
                searchCriteria.add(mySearchCriteria);
            }
            List<BitemSecurityFilter> matchesProfileIdList = DataAccessHelper.executeQuery(bsession,
                    session,
                    new BitemSecurityFilter(),
                    searchCriteria,
                    sortCriteria);

            matchesProfileIdList.forEach(filter -> System.out.println(filter));
            filterList.addAll(matchesProfileIdList);
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object vargs[] = new Object[0];
            throw new CatalogException("security.facade",
                    "security.facade.error.getItemSecurityFilterList",
                    vargs,
                    e,
                    bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = new Object[0];
                throw new CatalogException("security.facade",
                        "security.facade.error.getItemSecurityFilterList",
                        vargs,
                        e,
                        bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return filterList;
    }

    /**
     * Same as the previous method, with repositoryId in place of the filter id.
     */
    public List<BitemSecurityFilter> getItemSecurityFilterListWithRepositoryId(Long profileId, Long repositoryId, Bsession bsession) throws Exception {
        List<BitemSecurityFilter> filterList = new ArrayList<BitemSecurityFilter>();
        CustomHibernateSession chSession = null;
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO, "Enter - profileId: " + profileId);

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            SortCriteria nameSort = new SortCriteria("name");
            nameSort.setAscending();
            sortCriteria.add(nameSort);

            SearchCriteria mySearchCriteria = null;
            if (profileId != null) {
                mySearchCriteria = new SearchCriteria("bprofile.profileId", "=", profileId);
                searchCriteria.add(mySearchCriteria);
            }
            if (repositoryId != null) {
                mySearchCriteria = new SearchCriteria("repositoryId", "=", repositoryId);
                searchCriteria.add(mySearchCriteria);
            }
            List<BitemSecurityFilter> matchesProfileIdList = DataAccessHelper.executeQuery(bsession,
                    session,
                    new BitemSecurityFilter(),
                    searchCriteria,
                    sortCriteria);

            filterList.addAll(matchesProfileIdList);
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object vargs[] = new Object[0];
            throw new CatalogException("security.facade",
                    "security.facade.error.getItemSecurityFilterList",
                    vargs,
                    e,
                    bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = new Object[0];
                throw new CatalogException("security.facade",
                        "security.facade.error.getItemSecurityFilterList",
                        vargs,
                        e,
                        bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return filterList;
    }

    /**
     * Returns one entry per group, in the order of the group list. The entry is the group's stored
     * row for the object if exactly one matches, otherwise a new row holding only the group.
     * Unlike the update method, no group id is skipped.
     */
    public ArrayList<BobjSecurity> getGroupSecurityForExportTemplateById(String objName, Long objId, String objDisplayName, Bsession bsession)
            throws Exception {

        ArrayList<BobjSecurity> finalObjSecurityList = new ArrayList<BobjSecurity>();
        CustomHibernateSession chSession = null;
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            logger.log(Level.INFO, "Enter - objName: " + objName + " objId: " + objId + " objDisplayName: " + objDisplayName);
            /*
             * get the list of groups so that you can use it to build the list
             */
            List<Bgroup> groupList = AdminFacade.getNewInstance().getGroupList(bsession);
            Iterator<Bgroup> groupIterator = groupList.iterator();
            while (groupIterator.hasNext()) {
                Bgroup group = groupIterator.next();
                BobjSecurity objSecurity = new BobjSecurity();
                ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
                ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
                SearchCriteria mySearchCriteria = null;
                // security row of this group for the given object
                mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", group.getGroupId());
                searchCriteria.add(mySearchCriteria);

                // As in the update method, this lets a row without a group match as well; here
                // such a row is returned as found.
                mySearchCriteria = new SearchCriteria("bgroup.groupId", " IS NULL", null);
                mySearchCriteria.setGroupSameKeys(false);
                searchCriteria.add(mySearchCriteria);

                mySearchCriteria = new SearchCriteria("buser.userId", " IS NULL", null);
                searchCriteria.add(mySearchCriteria);

                mySearchCriteria = new SearchCriteria("objId", "=", objId);
                searchCriteria.add(mySearchCriteria);

                mySearchCriteria = new SearchCriteria("objName", "=", objName);
                searchCriteria.add(mySearchCriteria);

                List<BobjSecurity> objSecurityList = (List<BobjSecurity>) DataAccessHelper.executeQuery(bsession,
                        session,
                        new BobjSecurity(),
                        searchCriteria,
                        sortCriteria);
                // Zero or several matches give a placeholder that carries only the group, with no
                // object id or bitmask set.
                if (objSecurityList.size() == 1) {
                    objSecurity = objSecurityList.get(0);
                } else {
                    objSecurity.setBgroup(group);
                }
                finalObjSecurityList.add(objSecurity);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object vargs[] = {objName, objId};
            throw new CatalogException("security.facade",
                    "pub.facade.error.getGroupSecurityForExportTemplateById",
                    vargs,
                    e,
                    bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = {objName, objId};
                throw new CatalogException("security.facade",
                        "pub.facade.error.getGroupSecurityForExportTemplateById",
                        vargs,
                        e,
                        bsession);
            }
        }
        logger.log(Level.INFO, "Exit");
        return finalObjSecurityList;

    }

    /**
     * For each requested group and object, loads the group's stored security row, merges in the
     * global rows for the object type and applies the requested bitmask. Only entries whose
     * bitmask differs are returned, each with hasChanged true. This method calls no save or commit
     * itself.
     */
    public ArrayList<ObjectSecurityObject> getUpdateGroupSecurity(String objName, ArrayList<UpdateGroupObjSecurityDTO> updateGroupSecurityDTO, Bsession bsession)
            throws CatalogException {

        CustomHibernateSession chSession = null;
        ArrayList<ObjectSecurityObject> groupSecurityList = new ArrayList<ObjectSecurityObject>();
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            // The group list is loaded once and scanned again for every DTO.
            List<Bgroup> groupList = AdminFacade.getNewInstance().getGroupList(bsession);
            Long oldPermissionBitmask = null;
            Long newPermissionBitmask = null;

            String qryName = objName;

            for (UpdateGroupObjSecurityDTO gpSecurityDTO: updateGroupSecurityDTO) {
            	
            	// Worked out once per DTO, since it depends on the object and not on the group.
            	boolean callerOwnsObject = this.callerOwnsObject(bsession, objName, gpSecurityDTO.getObjId());
                Iterator<Bgroup> iterator = groupList.iterator();
                while (iterator.hasNext()) {
                    Bgroup gpList = iterator.next();
                    // Only groups with an id above 1 are considered. A DTO whose group id matches
                    // none of them adds nothing to the result.
                    if (gpList.getGroupId().intValue() == gpSecurityDTO.getGroupId()
                            .intValue() && gpList.getGroupId().intValue() > 1) { 
                        ObjectSecurityObject securityObject = new ObjectSecurityObject();
                        // Enabled when the group can edit or the caller owns the object; the evict
                        // step below can turn it off again.
                        if (gpList.canEdit() || callerOwnsObject) {
                        	securityObject.setEnabled(true);
                        }
                        BobjSecurity objSecurity = new BobjSecurity();
                        ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
                        ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
                        SearchCriteria mySearchCriteria = null;
                        // security row of this group for the given object
                        mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", gpList.getGroupId());
                        searchCriteria.add(mySearchCriteria);

                        // This second criterion on the same key, with same-key grouping turned
                        // off, lets the query also match a row that has no group; the check after
                        // the global merge deals with such a row.
                        mySearchCriteria = new SearchCriteria("bgroup.groupId", " IS NULL", null);
                        mySearchCriteria.setGroupSameKeys(false);
                        searchCriteria.add(mySearchCriteria);

                        mySearchCriteria = new SearchCriteria("buser.userId", " IS NULL", null);
                        searchCriteria.add(mySearchCriteria);

                        mySearchCriteria = new SearchCriteria("objId", "=", gpSecurityDTO.getObjId());
                        searchCriteria.add(mySearchCriteria);

                        mySearchCriteria = new SearchCriteria("objName", "=", qryName);
                        searchCriteria.add(mySearchCriteria);

                        List<BobjSecurity> objSecurityList = (List<BobjSecurity>) DataAccessHelper.executeQuery(bsession,
                                session,
                                new BobjSecurity(),
                                searchCriteria,
                                sortCriteria);
                        // global rows: no user, no group, no object id
                        ArrayList<SearchCriteria> gsearchCriteria = new ArrayList<SearchCriteria>();
                        ArrayList<SortCriteria> gsortCriteria = new ArrayList<SortCriteria>();
                        SearchCriteria gmySearchCriteria = null;
                        gmySearchCriteria = new SearchCriteria("buser.userId", " IS NULL", null);
                        gsearchCriteria.add(gmySearchCriteria);

                        gmySearchCriteria = new SearchCriteria("bgroup.groupId", " IS NULL", null);
                        gsearchCriteria.add(gmySearchCriteria);

                        gmySearchCriteria = new SearchCriteria("objId", " IS NULL", null);
                        gsearchCriteria.add(gmySearchCriteria);

                        gmySearchCriteria = new SearchCriteria("objName", "=", qryName);
                        gsearchCriteria.add(gmySearchCriteria);

                        List<BobjSecurity> globalSecurityList = (List<BobjSecurity>) DataAccessHelper.executeQuery(bsession,
                                session,
                                new BobjSecurity(),
                                gsearchCriteria,
                                gsortCriteria);
                        // Only an exact single match is reused. Zero or several matches give a new
                        // row for this group and object with bitmask 0.
                        if (objSecurityList.size() == 1) {
                            objSecurity = objSecurityList.get(0);
                        } else {
                            // no stored row: build a new one for this group and object
                            objSecurity.setBgroup(gpList);
                            objSecurity.setObjId(gpSecurityDTO.getObjId());
                            objSecurity
                                    .setObjDisplayName(gpSecurityDTO.getObjDisplayName());
                            objSecurity.setObjName(objName);
                            objSecurity.setPermissionBitmask(new Long(0));
                        }
                        // Global rows for this object type are ORed into the group's bitmask.
                        // Example: stored 4 with global rows 1 and 2 gives 4 | 1 | 2 = 7. With no
                        // global rows the bitmask stays as stored.
                        if (globalSecurityList != null && globalSecurityList.size() > 0) {
                            int globalPrivs = 0;
                            Iterator<BobjSecurity> globalSecurityIterator = globalSecurityList.iterator();
                            while (globalSecurityIterator.hasNext()) {
                                BobjSecurity bos = globalSecurityIterator.next();
                                globalPrivs = globalPrivs | bos.getPermissionBitmask().intValue();
                            }
                            Long newPermissions = new Long(objSecurity.getPermissionBitmask().intValue()
                                    | globalPrivs);
                            objSecurity.setPermissionBitmask(newPermissions);
                        }
                        // A row found with neither a group nor a user can only come from the IS
                        // NULL criterion on the group key. It is detached before its group is set,
                        // so that change and the bitmask change below are not tracked against that
                        // stored row, and the entry is returned disabled.
                        if (objSecurity.getBgroup() == null && objSecurity.getBuser() == null) {
                            session.evict(objSecurity);
                            objSecurity.setBgroup(gpList);
                            securityObject.setEnabled(false);

                        }
                        securityObject.setObjSecurity(objSecurity);
                        if(objSecurity != null) {
                            oldPermissionBitmask = objSecurity.getPermissionBitmask();
							// A row without a bitmask counts as 0.
							if (oldPermissionBitmask == null) {
								oldPermissionBitmask = new Long(0);
							}
							// A null bitmask in the DTO fails at the comparison, and the whole
							// call ends in CatalogException.
							newPermissionBitmask = gpSecurityDTO.getPermissionBitmask();
							securityObject.setHasChanged(false);
							// The old value already includes the global bits merged in above, so
							// the request is compared with the merged value. Example: stored 4 and
							// global rows 1 and 2 make old 7; a request of 7 is reported
							// unchanged, while a request of 4 is applied and returned.
							if (oldPermissionBitmask.intValue() != newPermissionBitmask
									.longValue()) {
								objSecurity.setPermissionBitmask(new Long(newPermissionBitmask.longValue()));
								securityObject.setHasChanged(true);
								groupSecurityList.add(securityObject);
							}
						}
                    }
                }
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object vargs[] = {objName};
            throw new CatalogException("security.facade",
                    "security.facade.error.getSecurityForGroup",
                    vargs,
                    e,
                    bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object vargs[] = {objName};
                throw new CatalogException("security.facade",
                        "security.facade.error.getSecurityForGroup",
                        vargs,
                        e,
                        bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return groupSecurityList;
    }
}
