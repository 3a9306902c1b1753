package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.crypto.CryptoHelper;
import com.mitevan.epim.shared.crypto.TrustedAuth;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.license.EPIMEncryptedCustomizationContent;
import com.mitevan.epim.shared.license.ProductKey;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BgroupUser;
import com.mitevan.epim.shared.model.Bserver;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.PrincipalCredential;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.LicenseException;

import java.io.ByteArrayInputStream;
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
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	private static boolean licenseValid = false;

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
    
}
