/*
 * Loads one or two directory-server configurations from the "LdapProperties" server properties,
 * then uses them to bind to a server over JNDI, check user credentials and read user records into
 * Buser objects. reloadLdapInfo must fill the per-server fields before getDirContext, createFilter
 * or the search methods can use them; the constructor calls it once, so the shared instance keeps
 * its values until it is called again. A search builds an AND filter with createFilter, binds with
 * getDirContext, and turns each result into a Buser with getUserFromSearchResult. That step links
 * the user to local Bgroup rows whose names match the directory's memberOf entries, using the map
 * from getAllGroups. The ldapServerNum argument picks the second configuration only when it equals
 * 2; any other value uses the first.
 */
package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BgroupUser;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Keeps all directory settings as instance fields, so the singleton from getInstance and each
 * object from getNewInstance hold their own copy, read when the object is built.
 */
public class LdapFacade extends BaseFacade {
	/**
	 * Hibernate factory used by getAllGroups; left null if DataAccessManager.getFactory throws in
	 * the constructor.
	 */
	private SessionFactory factory;
	
	private static final String AUDIT_COMPONENT = "ldap.facade";
	
	/**
	 * Built when the class loads, so the server properties are read at that moment and not again
	 * until reloadLdapInfo is called on it.
	 */
	private static LdapFacade instance = new LdapFacade();
	
	/**
	 * Directory attribute names used as criteria keys, as the default returning-attribute map and
	 * to fill Buser fields in getUserFromSearchResult.
	 */
	public final static String KEY_USER_ID = "uid";
	public final static String KEY_FIRST_NAME = "givenname";
	public final static String KEY_LAST_NAME = "sn";
	public final static String KEY_FULL_NAME = "cn";
	public final static String KEY_ORGANIZATION = "o";
	public final static String KEY_DEPARTMENT = "ou";
	public final static String KEY_DESCRIPTION = "description";
	public final static String KEY_EMPLOYEE_NUMBER = "employeenumber";
	public final static String KEY_BUSINESS_TITLE = "title";
	public final static String KEY_EMAIL_ADDRESS = "mail";
	public final static String KEY_PHONE_NUMBER = "telephonenumber";
	public final static String KEY_FAX_NUMBER = "facsimiletelephonenumber";
	public final static String KEY_MEMEBER_OF = "memberOf";
	public final static String KEY_SAM_ACCOUNT_NAME = "sAMAccountName";
	public final static String KEY_MAIL_NICKNAME = "mailNickname";
	public final static String KEY_COUNTRY_CODE = "countryCode";
	
	public final static String DEFAULT_NAME_CONTEXT = "Users";
	
	/**
	 * Values compared with LDAP_SERVER and LDAP_SERVER_2 in createFilter to pick the attribute
	 * name that holds the login.
	 */
	public final static int LDAP_MICROSOFT_AD = 0;
	public final static int LDAP_SUN_DIRECTORY_SERVER = 1;
	
	/**
	 * Settings for the first server, chosen when ldapServerNum is anything but 2; these initial
	 * values are the same defaults that reloadLdapInfo restores before it reads the properties.
	 */
	private int LDAP_IND = 0;
	private int LDAP_SERVER = 0;
	private String DEFAULT_USER_SEARCH_BASE = "";
	private int SEARCH_SCOPE = SearchControls.SUBTREE_SCOPE;
	private String LDAP_SERVER_HOST = "";
	private String LDAP_SERVER_PORT = "389";
	private String LDAP_SERVER_SEARCH_BASE = "";
	private String LDAP_DEFAULT_DOMAIN = "";
	private String LDAP_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
	
	/**
	 * Mirror of the first set for the second server, selected only when ldapServerNum is 2.
	 */
	private int LDAP_IND_2 = 0;
	private int LDAP_SERVER_2 = 0;
	private String DEFAULT_USER_SEARCH_BASE_2 = "";
	private int SEARCH_SCOPE_2 = SearchControls.SUBTREE_SCOPE;
	private String LDAP_SERVER_HOST_2 = "";
	private String LDAP_SERVER_PORT_2 = "389";
	private String LDAP_SERVER_SEARCH_BASE_2 = "";
	private String LDAP_DEFAULT_DOMAIN_2 = "";
	private String LDAP_CONTEXT_FACTORY_2 = "com.sun.jndi.ldap.LdapCtxFactory";
	
	/**
	 * Fixed list of attributes every search asks the server to return; it is also turned into an
	 * identity key map when a caller passes no returningAttribs.
	 */
	private static String[] userAttributes = { 
		KEY_USER_ID, 
		KEY_LAST_NAME, 
		KEY_FIRST_NAME, 
		KEY_FULL_NAME, 
		KEY_DEPARTMENT, 
		KEY_EMAIL_ADDRESS, 
		KEY_PHONE_NUMBER, 
		KEY_FAX_NUMBER, 
		KEY_DESCRIPTION, 
		KEY_BUSINESS_TITLE,
		KEY_SAM_ACCOUNT_NAME,
		KEY_MEMEBER_OF};
	
	/**
	 * Both steps swallow their exceptions, so construction always succeeds, even if that leaves a
	 * null factory or default settings.
	 */
	private LdapFacade(){
		try {
			factory = DataAccessManager.getFactory();
		}catch(Exception e){}
		
		try {
			reloadLdapInfo();
		}catch(Exception e){}
	}
	
	/**
	 * Returns the shared object whose settings were read when the class loaded.
	 */
	public static LdapFacade getInstance(){
		return instance;
	}

	/**
	 * Each call builds a new object, which reads the server properties again in its constructor.
	 */
	public static LdapFacade getNewInstance(){
		return new LdapFacade();
	}
	
	/**
	 * Reads the "LdapProperties" server properties as the system user and copies each known key
	 * into the matching field, with a "2" suffix on the key selecting the second server's field.
	 */
	@SuppressWarnings("unchecked")
	public void reloadLdapInfo() {
		
		Transaction trx = null;
		
		// Resets every field first, so a key deleted from the properties falls back to its default
		// rather than keeping an older value.
		LDAP_IND = 0;
		LDAP_SERVER = 0;
		DEFAULT_USER_SEARCH_BASE = "";
		SEARCH_SCOPE = SearchControls.SUBTREE_SCOPE;
		LDAP_SERVER_HOST = "";
		LDAP_SERVER_PORT = "389";
		LDAP_SERVER_SEARCH_BASE = "";
		LDAP_DEFAULT_DOMAIN = "";
		LDAP_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

		LDAP_IND_2 = 0;
		LDAP_SERVER_2 = 0;
		DEFAULT_USER_SEARCH_BASE_2 = "";
		SEARCH_SCOPE_2 = SearchControls.SUBTREE_SCOPE;
		LDAP_SERVER_HOST_2 = "";
		LDAP_SERVER_PORT_2 = "389";
		LDAP_SERVER_SEARCH_BASE_2 = "";
		LDAP_DEFAULT_DOMAIN_2 = "";
		LDAP_CONTEXT_FACTORY_2 = "com.sun.jndi.ldap.LdapCtxFactory";
		
		getLogger().log(Level.FINE, "Enter");

		try {			
			// Property values come back as strings; the numeric ones are parsed with
			// Integer.parseInt below.
			List<BserverProperty> ldapServerPropertyResults = AdminFacade.getNewInstance().getServerPropertyList("LdapProperties",DataAccessHelper.getSystemUserSession());

			// Keys the properties by their key, so if two properties share a key the later one in
			// the list is the one used.
			HashMap<String,BserverProperty> ldapServerPropertyHashMap = new HashMap<String,BserverProperty>();

			if ( ldapServerPropertyResults != null && !ldapServerPropertyResults.isEmpty() ) {
				for ( Iterator<BserverProperty> iterator = ldapServerPropertyResults.iterator(); iterator.hasNext(); ) {
					BserverProperty serverProperty = iterator.next();
					ldapServerPropertyHashMap.put(serverProperty.getPropertyKey(), serverProperty);
				}				
			}
	        
	        // The indicator is parsed when its value is not null; an empty or non-numeric value
	        // throws, and because the catch below wraps every assignment, all fields after that
	        // point keep their defaults.
	        if ( ldapServerPropertyHashMap.containsKey("LdapInd") ) {
	        	BserverProperty serverProperty = ldapServerPropertyHashMap.get("LdapInd");
				LDAP_IND = serverProperty.getPropertyValue() == null ?  0 : Integer.parseInt(serverProperty.getPropertyValue());				
			}

	        if ( ldapServerPropertyHashMap.containsKey("LdapInd2") ) {
	        	BserverProperty serverProperty = ldapServerPropertyHashMap.get("LdapInd2");
	        	LDAP_IND_2 = serverProperty.getPropertyValue() == null ?  0 : Integer.parseInt(serverProperty.getPropertyValue());				
			}
	        
	        // Provider and scope values are parsed only when they are non-empty, so an empty value
	        // keeps the default of 0 for the provider or subtree scope for the search.
	        if ( ldapServerPropertyHashMap.containsKey("LdapProvider") ) {
	        	BserverProperty serverProperty = ldapServerPropertyHashMap.get("LdapProvider");
	        	if ( serverProperty.getPropertyValue() != null && serverProperty.getPropertyValue().length() > 0 ){
					LDAP_SERVER = Integer.parseInt(serverProperty.getPropertyValue());
	        	}
			}

	        if ( ldapServerPropertyHashMap.containsKey("LdapProvider2") ) {
	        	BserverProperty serverProperty = ldapServerPropertyHashMap.get("LdapProvider2");
	        	if ( serverProperty.getPropertyValue() != null && serverProperty.getPropertyValue().length() > 0 ){
	        		LDAP_SERVER_2 = Integer.parseInt(serverProperty.getPropertyValue());
	        	}
	        }
	        
	        // String settings are copied as they are, so a null value stored under the key
	        // replaces the default with null.
	        if ( ldapServerPropertyHashMap.containsKey("LdapUserSearchBaseContext") ) {
	        	BserverProperty serverProperty = ldapServerPropertyHashMap.get("LdapUserSearchBaseContext");
	        	DEFAULT_USER_SEARCH_BASE = serverProperty.getPropertyValue();	        	
	        }

	        if ( ldapServerPropertyHashMap.containsKey("LdapUserSearchBaseContext2") ) {
	        	BserverProperty serverProperty = ldapServerPropertyHashMap.get("LdapUserSearchBaseContext2");
	        	DEFAULT_USER_SEARCH_BASE_2 = serverProperty.getPropertyValue();	        	
	        }
	        
			
	        if ( ldapServerPropertyHashMap.containsKey("LdapSearchScope") ) {
	        	BserverProperty serverProperty = ldapServerPropertyHashMap.get("LdapSearchScope");
	        	if ( serverProperty.getPropertyValue() != null && serverProperty.getPropertyValue().length() > 0 ){
	        		SEARCH_SCOPE = Integer.parseInt(serverProperty.getPropertyValue());
	        	}
			}

	        if ( ldapServerPropertyHashMap.containsKey("LdapSearchScope2") ) {
	        	BserverProperty serverProperty = ldapServerPropertyHashMap.get("LdapSearchScope2");
	        	if ( serverProperty.getPropertyValue() != null && serverProperty.getPropertyValue().length() > 0 ){
	        		SEARCH_SCOPE_2 = Integer.parseInt(serverProperty.getPropertyValue());
	        	}
			}
			
	        if ( ldapServerPropertyHashMap.containsKey("LdapHost") ) {
	        	BserverProperty serverProperty = ldapServerPropertyHashMap.get("LdapHost");
	        	LDAP_SERVER_HOST = serverProperty.getPropertyValue();	        	
	        }
	        
	        if ( ldapServerPropertyHashMap.containsKey("LdapHost2") ) {
	        	BserverProperty serverProperty = ldapServerPropertyHashMap.get("LdapHost2");
	        	LDAP_SERVER_HOST_2 = serverProperty.getPropertyValue();	        	
	        }
	        
	        if ( ldapServerPropertyHashMap.containsKey("LdapPort") ) {
	        	BserverProperty serverProperty = ldapServerPropertyHashMap.get("LdapPort");
	        	LDAP_SERVER_PORT = serverProperty.getPropertyValue();	        	
	        }

	        if ( ldapServerPropertyHashMap.containsKey("LdapPort2") ) {
	        	BserverProperty serverProperty = ldapServerPropertyHashMap.get("LdapPort2");
	        	LDAP_SERVER_PORT_2 = serverProperty.getPropertyValue();	        	
	        }
	        
	        if ( ldapServerPropertyHashMap.containsKey("LdapSearchBase") ) {
	        	BserverProperty serverProperty = ldapServerPropertyHashMap.get("LdapSearchBase");
	        	LDAP_SERVER_SEARCH_BASE = serverProperty.getPropertyValue();	        	
	        }

	        if ( ldapServerPropertyHashMap.containsKey("LdapSearchBase2") ) {
	        	BserverProperty serverProperty = ldapServerPropertyHashMap.get("LdapSearchBase2");
	        	LDAP_SERVER_SEARCH_BASE_2 = serverProperty.getPropertyValue();	        	
	        }
	        
	        if ( ldapServerPropertyHashMap.containsKey("LdapDefaultDomain") ) {
	        	BserverProperty serverProperty = ldapServerPropertyHashMap.get("LdapDefaultDomain");
	        	LDAP_DEFAULT_DOMAIN = serverProperty.getPropertyValue();	        	
	        }

	        if ( ldapServerPropertyHashMap.containsKey("LdapDefaultDomain2") ) {
	        	BserverProperty serverProperty = ldapServerPropertyHashMap.get("LdapDefaultDomain2");
	        	LDAP_DEFAULT_DOMAIN_2 = serverProperty.getPropertyValue();	        	
	        }
	        
	        if ( ldapServerPropertyHashMap.containsKey("LdapContextFactory") ) {
	        	BserverProperty serverProperty = ldapServerPropertyHashMap.get("LdapContextFactory");
	        	LDAP_CONTEXT_FACTORY = serverProperty.getPropertyValue();
			}

	        if ( ldapServerPropertyHashMap.containsKey("LdapContextFactory2") ) {
	        	BserverProperty serverProperty = ldapServerPropertyHashMap.get("LdapContextFactory2");
	        	LDAP_CONTEXT_FACTORY_2 = serverProperty.getPropertyValue();
	        }
	        
		} catch(Exception e) {
			// Any failure is logged and the fields keep whatever they were given before it; trx is
			// never assigned in this method, so it is null when handed to handleSessionException.
			getLogger().log(Level.SEVERE, "EXCEPTION: " +  e.getMessage());
			
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " +  ee.getMessage());
			}
		} 
		
		getLogger().log(Level.INFO,"Exit");		
	}
	
	/**
	 * Returns an open context bound as userName, or an anonymous context when userName is empty,
	 * or null when the connection or bind fails; on a failure it may append a message key to
	 * dirError.
	 */
	private DirContext getDirContext(String userName, String password, int ldapServerNum, StringBuffer dirError, Bsession bsession){
		String ldapUrl = "";
		
		if(ldapServerNum == 2){
			if(this.LDAP_SERVER_HOST_2 != null && this.LDAP_SERVER_HOST_2.startsWith("ldap://")){
				ldapUrl = this.LDAP_SERVER_HOST_2 + ":" + this.LDAP_SERVER_PORT_2 + "/" + this.LDAP_SERVER_SEARCH_BASE_2;
			} else if(this.LDAP_SERVER_HOST_2 != null && this.LDAP_SERVER_HOST_2.startsWith("ldaps://")){
				ldapUrl = this.LDAP_SERVER_HOST_2 + ":" + this.LDAP_SERVER_PORT_2 + "/" + this.LDAP_SERVER_SEARCH_BASE_2;
			} else {
				ldapUrl = "ldap://" + this.LDAP_SERVER_HOST_2 + ":" + this.LDAP_SERVER_PORT_2 + "/" + this.LDAP_SERVER_SEARCH_BASE_2;
			}
		} else {
			if(this.LDAP_SERVER_HOST != null && this.LDAP_SERVER_HOST.startsWith("ldap://")){
				ldapUrl = this.LDAP_SERVER_HOST + ":" + this.LDAP_SERVER_PORT + "/" + this.LDAP_SERVER_SEARCH_BASE;
			} else if(this.LDAP_SERVER_HOST != null && this.LDAP_SERVER_HOST.startsWith("ldaps://")){
				ldapUrl = this.LDAP_SERVER_HOST + ":" + this.LDAP_SERVER_PORT + "/" + this.LDAP_SERVER_SEARCH_BASE;
			} else {
				ldapUrl = "ldap://" + this.LDAP_SERVER_HOST + ":" + this.LDAP_SERVER_PORT + "/" + this.LDAP_SERVER_SEARCH_BASE;
			}			
		}
		
		getLogger().fine("getDirContext ldapUrl = " + ldapUrl);
		getLogger().fine("getDirContext userName = " + userName);
		getLogger().fine("getDirContext password = ******");
		
		// JNDI environment holding the factory class, the provider URL and, for a named bind,
		// simple authentication.
		Hashtable<String, String> env = new Hashtable<String, String>();

		if(ldapServerNum == 2){
			env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CONTEXT_FACTORY_2);
		} else {
			env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CONTEXT_FACTORY);
		}

		env.put(Context.PROVIDER_URL, ldapUrl);

		// Without a user name no credentials are set, so the context is opened with an anonymous
		// bind.
		if (userName != null && userName.length() > 0) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, userName);
			env.put(Context.SECURITY_CREDENTIALS, password);
		}

		DirContext dirCtx = null;
		try {
			// Creating the InitialDirContext performs the connection and the bind, so a bad
			// password shows up here as a NamingException.
			dirCtx = new InitialDirContext(env);
		} catch (NamingException e) {
			getLogger().severe("Unable to connect to Directory Server.", e);

			// The error is read from the exception text, since the code in this block is carried
			// only in that string.
			String msg = e.toString();
			// javax.naming.NamingException: [LDAP: error code 49 -
			// 80090308: LdapErr: DSID-0C09041B, comment: AcceptSecurityContext error, data 775, v1db1
			// javax.naming.NamingException: [LDAP: error code 49 -
			// 80090308: LdapErr: DSID-0C090325, comment: AcceptSecurityContext error, data 530,
			// v1db1
			if (msg.indexOf("[LDAP: error code 49 -") > 0) {
				// The offset 43 is the length of the searched prefix text, so idx + 43 points at
				// the first character of the data code and idxEnd at the comma after it.
				int idx = msg.indexOf("comment: AcceptSecurityContext error, data ");
				// When the prefix is absent idx is -1 and this search starts at position 42; the
				// idx >= 0 test below makes sure that result is not used.
				int idxEnd = msg.indexOf(",", idx + 43);

				// Only Active Directory messages carry the data code
				if (idx >= 0 && idxEnd >= 0) {
					// For the first message quoted above this yields "775", which is then looked
					// up under the message key "ldap.facade.error.code.49.775".
					String hexCode = msg.substring(idx + 43, idxEnd);
					if (hexCode != null && hexCode.length() > 0) {

						// Check to see if we have a defined error code
						String hexMsg = this.getEnvironmentMgr().getMessageByLocale("ldap.facade.error.code.49."+hexCode,bsession);

						if (hexMsg != null && hexMsg.length() > 0) {

							// We have a defined error, return it up
							dirError.append("ldap.facade.error.code.49.");
							// The key is added only when the environment manager has a message for
							// it in the session's locale; otherwise dirError is left as the caller
							// passed it.
							dirError.append(hexCode);

						} else {

							// We don't have a defined error, return empty
							// stringbuffer
							dirError = new StringBuffer();
						}

					}
				}
			}

		}

		// Callers own the returned context and must close it; a null result means the connection
		// or bind failed.
		return dirCtx;
		
	}
	
	/**
	 * Returns true only when a bind with these credentials succeeds on the chosen server;
	 * authenticateError may receive a message key from getDirContext.
	 */
	public boolean authenticateLdapUser(String userName, String password, int ldapServerNum, StringBuffer authenticateError, Bsession bsession) {
		getLogger().fine("authenticateLdapUser: user" + userName);
		
		// A simple bind without a name or password is an anonymous or unauthenticated bind
		if (userName == null || userName.length() == 0 || password == null || password.length() == 0) {
			return false;
		}
		
		// Empty credentials are rejected before this point, so this call always makes a named
		// simple bind and never an anonymous one.
		DirContext dirCtx = getDirContext(userName, password, ldapServerNum, authenticateError, bsession);
		
		// The context is used only to prove that the bind worked, so it is closed right away and a
		// failure to close still counts as success.
		if (dirCtx != null) {
			
			try {
				dirCtx.close();
			} catch (NamingException e) {
				getLogger().severe("Successfully logged in directory server but unable to close directory context.", e);
			}
			
			return true;
			
		} else {
			
			return false;
			
		}
				
	
	}
	
	/**
	 * Creates a user object and populates the attributes from the 
	 * search result.
	 * 
	 * @param attributes
	 * @return
	 */
	private Buser getUserFromSearchResult(Attributes attributes, HashMap<String,Bgroup> allgroupsMap) {
	
		// Starts with an empty Buser, so each field the directory does not return stays unset.
		Buser newUser = new Buser();

		getLogger().fine("getUserFromSearchResult ");
		
		try {
			
			Attribute attribute = null;
			
			// The login comes from uid when that attribute is present and from sAMAccountName
			// otherwise, so the same code serves both kinds of server.
			if ((attribute = attributes.get(KEY_USER_ID)) != null) {
				newUser.setLogin( (String) attribute.get());
			} else if ((attribute = attributes.get(KEY_SAM_ACCOUNT_NAME)) != null) {
				newUser.setLogin( (String) attribute.get());
			}
			
			getLogger().fine("getUserFromSearchResult Login=" + newUser.getLogin());

			if ((attribute = attributes.get(KEY_FIRST_NAME)) != null) {
				newUser.setFirstName( (String) attribute.get());
			}
			
			getLogger().fine("getUserFromSearchResult Login=" + newUser.getFirstName());
			
			if ((attribute = attributes.get(KEY_LAST_NAME)) != null) {
				newUser.setLastName( (String) attribute.get());
			}
			
			getLogger().fine("getUserFromSearchResult Login=" + newUser.getLastName());

			if ((attribute = attributes.get(KEY_FULL_NAME)) != null) {
				newUser.setName( (String) attribute.get());
			}

			// Each optional attribute has its own try block, so a bad value in one of them does
			// not stop the others from being read.
			try {
				if ((attribute = attributes.get(KEY_DEPARTMENT)) != null) {
					newUser.setDepartment( (String) attribute.get());
				}
			} catch (Exception e) {
				
			}

			try {
				if ((attribute = attributes.get(KEY_DESCRIPTION)) != null) {
					newUser.setDescription( (String) attribute.get());
				}
			} catch (Exception e) {
			}
			
			
			try {
				if ((attribute = attributes.get(KEY_BUSINESS_TITLE)) != null) {
					newUser.setBusinessTitle( (String) attribute.get());
				}
			} catch (Exception e) {
				
			}

			// Every user built here gets the same fixed password marker instead of a real
			// password.
			newUser.setPswd("LDAP_User");

			// Email, phone and fax may hold several values; blank ones are skipped and the first
			// non-blank one is used.
			try {
				if ((attribute = attributes.get(KEY_EMAIL_ADDRESS)) != null) {
					
					// There could be multiple values, we just want one (the first non-null one)
					for(NamingEnumeration e = attribute.getAll();e.hasMore();) {
						String emailAddy = (String)e.next();
						if(emailAddy != null && emailAddy.trim().length() > 0) {
							newUser.setEmail(emailAddy);
							break;
						}
					}
				}
			} catch (Exception e) {
				
			}

			getLogger().fine("getUserFromSearchResult Email=" + newUser.getEmail());
			
			try {
				if ((attribute = attributes.get(KEY_PHONE_NUMBER)) != null) {

					// i counts the non-blank numbers kept so far: the first goes to work, the
					// second to cell and the third to home, and the loop then stops, so any
					// further values are ignored.
					int i = 0;
					
					// There could be multiple values, we just want one. (the first is assigned to "work", the second is assigned to cell, and the third to home
					for(NamingEnumeration e = attribute.getAll();e.hasMore();) {
						String phoneNumber = (String)e.next();
						if(phoneNumber != null && phoneNumber.trim().length() > 0) {
							if(i == 0) {
								newUser.setWorkPhone(phoneNumber);
								i++;
							} else if(i == 1) {
								newUser.setCellPhone(phoneNumber);
								i++;
							} else if(i == 2) {
								newUser.setHomePhone(phoneNumber);
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				
			}

			
			
			try {
				if ((attribute = attributes.get(KEY_FAX_NUMBER)) != null) {
					
					// There could be multiple values, we just want one. 
					for(NamingEnumeration e = attribute.getAll();e.hasMore();) {
						String phoneNumber = (String)e.next();
						if(phoneNumber != null && phoneNumber.trim().length() > 0) {
							newUser.setFax(phoneNumber);
							break;
						}
					}
					
				}
			} catch (Exception e) {
				
			}
			
			// Collects links only to groups that already exist locally; directory groups with no
			// matching Bgroup name are dropped.
			ArrayList<BgroupUser> userGroupList = new ArrayList<BgroupUser>(); 
			
			try{
				attribute = attributes.get(LdapFacade.KEY_MEMEBER_OF);
				
				
				if(attribute != null) {
					
					// Ids start at minus the current time in milliseconds and go down by one per
					// match, so a time of 1000 gives ids -1000, -1001 and so on, all different
					// within one call.
					long count = -1 * (System.currentTimeMillis());
					
					for(NamingEnumeration e = attribute.getAll();e.hasMore();) {
						String group = (String)e.next();
						
						if(group != null && group.trim().length() > 0) {
							
							// Takes the first comma-separated part of the entry, so
							// "CN=Sales,OU=Groups" yields "CN=Sales" and then the name "Sales".
							String[] groupArr = group.split(",");
							String groupName = groupArr[0];
							
							// Only an upper-case "CN=" prefix is recognised; any other first part
							// is skipped.
							if(groupName.startsWith("CN=")) {
								groupName = groupName.substring(3).trim();
							
								if(groupName != null && groupName.length() > 0) {
									
									getLogger().fine("getUserFromSearchResult LDAP Group=" + groupName);
									
									// The match is an exact, case-sensitive lookup against the
									// names from getAllGroups.
									if(allgroupsMap.containsKey(groupName)) {
										
										BgroupUser gu = new BgroupUser();
													
										gu.setGroupUserId(new Long(count--));
										gu.setBuser(newUser);
										gu.setBgroup(allgroupsMap.get(groupName));
										userGroupList.add(gu);
										
										getLogger().fine("getUserFromSearchResult matched EPIM Group=" + groupName);
										
									}
								}
							}
						}
					}

				}
				
			} catch (Exception e) {}
			
				// The set is assigned only when the earlier attribute reads did not throw; a
				// NamingException from the login or name reads jumps to the outer catch and leaves
				// the user's group set unassigned.
				HashSet<BgroupUser> cguSet = new HashSet<BgroupUser>();
				cguSet.addAll(userGroupList);
	
			newUser.setBgroupUsers(cguSet);
			
		} catch (NamingException e) {
			getLogger().severe("Error retrieving user attributes", e);
		}

		return newUser;

	}
		

	/**
	 * Returns the users that match filterCriteria, keyed by login, after binding as accountDn; it
	 * throws a CatalogException when it cannot connect or bind.
	 */
	public HashMap<String, Buser> getUserListFromLdapServer(Collection<SearchCriteria> filterCriteria, HashMap<String, String> returningAttribs, String accountDn, String accountPswd, Bsession bsession, int ldapServerNum) throws CatalogException {
		
		HashMap<String, Buser> userMap = new HashMap<String,Buser>();
		
		// With no mapping given, each criteria key is used as the attribute name itself.
		if ( returningAttribs == null || returningAttribs.size() <= 0 ) {
			
			returningAttribs = new HashMap<String, String>();
			for ( int i=0; i < userAttributes.length; i++ ) {
				returningAttribs.put(userAttributes[i], userAttributes[i]);
			}
			
		}
		
		// Create the filter
		String filter = this.createFilter(filterCriteria, returningAttribs, ldapServerNum);
		
		// Now build the SearchControls
		SearchControls searchControls = new SearchControls();
		
		// The scope is passed straight to SearchControls, so the stored integer must be one of the
		// JNDI scope constants.
		if(ldapServerNum == 2) {
			searchControls.setSearchScope(SEARCH_SCOPE_2);		
		} else {
			searchControls.setSearchScope(SEARCH_SCOPE);
		}
		
		// Always asks for the fixed userAttributes list; returningAttribs only changes how
		// criteria keys become attribute names in the filter.
		searchControls.setReturningAttributes(userAttributes);

		StringBuffer dirError = new StringBuffer();
		// Binds with the caller's account, so the results are limited by what that account may
		// read.
		DirContext dirCtx = getDirContext(accountDn, accountPswd, ldapServerNum, dirError, bsession);
		// Loads the groups once per search and shares the map among all results.
		HashMap<String,Bgroup> groupMap = getAllGroups();
		
		
		if (dirCtx != null) {

			try {
				
				// Perform search on the configured search base
				if(ldapServerNum == 2){
					// Here the stored search base is used as it is, without the toDC conversion
					// that getUserInfoFromLdapServer applies.
					NamingEnumeration<SearchResult> ne = dirCtx.search(DEFAULT_USER_SEARCH_BASE_2, filter, searchControls);														
					while (ne.hasMore()) {
						// Get the search result
						SearchResult sr = ne.next();
						
						// Create the new user from the search result attrubutes
						Buser newUser = getUserFromSearchResult(sr.getAttributes(),groupMap);
						
						// Add if not null and not empty
						if ( newUser.getLogin() != null && newUser.getLogin().trim().length() > 0 ) {
							// Users with a blank login are skipped, and a later result with the
							// same login replaces the earlier one.
							userMap.put(newUser.getLogin(), newUser);
						}
					}
					
				} else {
					
					NamingEnumeration<SearchResult> ne = dirCtx.search(DEFAULT_USER_SEARCH_BASE, filter, searchControls);
					while (ne.hasMore()) {
						// Get the search result
						SearchResult sr = ne.next();
						
						// Create the new user from the search result attrubutes
						Buser newUser = getUserFromSearchResult(sr.getAttributes(),groupMap);
						
						// Add if not null and not empty
						if ( newUser.getLogin() != null && newUser.getLogin().trim().length() > 0 ) {
							userMap.put(newUser.getLogin(), newUser);
						}
					}
				}

			} catch (NamingException ne) {
				// A failure partway through is logged and the users gathered so far are still
				// returned.
				getLogger().severe("Error getting users from directory server.", ne);
				ne.printStackTrace();
			} finally {
				try {
					if (dirCtx != null) {
						dirCtx.close();
					}
				} catch (Exception e) { }
			}
		} else {
			// Uses the specific key from getDirContext when one was set, otherwise the generic
			// connection error key.
			String errKey = "ldap.facade.error.connecting.to.server";
			if ( dirError != null && dirError.length() > 0 ) {
				// Replace with the specific error key
				errKey = dirError.toString();
			}
			throw new CatalogException(AUDIT_COMPONENT, errKey, new Object[] {}, bsession);
		}
		
		return userMap;
		
	}
	
	/**
	 * Same as the method below, but any directory error text is discarded, so a null return gives
	 * the caller no reason.
	 */
	public Buser getUserInfoFromLdapServer(HashMap<String, String> returningAttribs, String accountDn, String accountPswd, Bsession bsession, int ldapServerNum) throws CatalogException {
		return getUserInfoFromLdapServer(returningAttribs, accountDn, accountPswd, bsession, ldapServerNum, new StringBuffer());
	}

	/**
	 * Looks up the directory entry of the account that binds, and returns null instead of throwing
	 * when getDirContext reported a specific error, which it copies into ldapError.
	 */
	public Buser getUserInfoFromLdapServer(HashMap<String, String> returningAttribs, String accountDn, String accountPswd, Bsession bsession, int ldapServerNum, StringBuffer ldapError) throws CatalogException {
		
		Buser returnUser = new Buser();
		
		getLogger().fine("getUserInfoFromLdapServer ( " + accountDn +  ")");
		
		if ( returningAttribs == null || returningAttribs.size() <= 0 ) {
			
			returningAttribs = new HashMap<String, String>();
			for ( int i=0; i < userAttributes.length; i++ ) {
				returningAttribs.put(userAttributes[i], userAttributes[i]);
			}
			
		}
		
		
		ArrayList<SearchCriteria> filterCriteria = new ArrayList<SearchCriteria>();
		
		// Strip the account name to get the user name
		String username = accountDn.substring(accountDn.lastIndexOf('\\')+1);
		
		getLogger().fine("getUserInfoFromLdapServer username = " + username);
		
		// The user name is the part after the last backslash, so "DOM\jsmith" gives "jsmith" and a
		// name with no backslash is kept whole; it is escaped because createFilter adds values
		// unchanged.
		SearchCriteria sc = new SearchCriteria(LdapFacade.KEY_USER_ID,escapeFilterValue(username));
		filterCriteria.add(sc);
		
		// Create the filter
		String filter = this.createFilter(filterCriteria, returningAttribs, ldapServerNum);
		
		// Now build the SearchControls
		SearchControls searchControls = new SearchControls();
		
		// The single uid criterion means createFilter builds a filter such as
		// "(&(sAMAccountName=jsmith))" when the provider is 0.
		if(ldapServerNum == 2) {
			getLogger().fine("getUserInfoFromLdapServer 2 SEARCH_SCOPE=" + SEARCH_SCOPE_2);
			searchControls.setSearchScope(SEARCH_SCOPE_2);
		} else {
			getLogger().fine("getUserInfoFromLdapServer SEARCH_SCOPE=" + SEARCH_SCOPE);
			searchControls.setSearchScope(SEARCH_SCOPE);
		}
		
		getLogger().fine("getUserInfoFromLdapServer userAttributes=" + userAttributes);
		// The fixed attribute list is requested, as in getUserListFromLdapServer.
		searchControls.setReturningAttributes(userAttributes);

		StringBuffer dirError = new StringBuffer();
		// The account both binds and is the entry searched for, so the lookup also checks the
		// password.
		DirContext dirCtx = getDirContext(accountDn, accountPswd, ldapServerNum, dirError, bsession);
		HashMap<String,Bgroup> groupMap = getAllGroups();
		
		if (dirCtx != null) {

			try {
				
				// Perform search on the configured search base
				if(ldapServerNum == 2){
					getLogger().fine("getUserInfoFromLdapServer 2 DEFAULT_USER_SEARCH_BASE=" + DEFAULT_USER_SEARCH_BASE_2);
					// The search base goes through toDC, so a dotted value such as "a.b" becomes
					// "a,b" before it is used as a name.
					NamingEnumeration<SearchResult> ne = dirCtx.search(toDC(DEFAULT_USER_SEARCH_BASE_2), filter, searchControls);														
					// Stops at the first result with a non-blank login; if none has one, the Buser
					// from the last result is returned, or the empty one when nothing matched.
					while (ne.hasMore()) {

						// Get the search result
						SearchResult sr = ne.next();
						
						// Create the new user from the search result attrubutes
						returnUser = getUserFromSearchResult(sr.getAttributes(),groupMap);
						
						// Add if not null and not empty
						if ( returnUser != null && returnUser.getLogin() != null && returnUser.getLogin().trim().length() > 0 ) {
							// Already set
							break;
						}
						
					}
				} else {
					getLogger().fine("getUserInfoFromLdapServer DEFAULT_USER_SEARCH_BASE=" + DEFAULT_USER_SEARCH_BASE);
					NamingEnumeration<SearchResult> ne = dirCtx.search(toDC(DEFAULT_USER_SEARCH_BASE), filter, searchControls);
					while (ne.hasMore()) {
						// Get the search result
						SearchResult sr = ne.next();
						
						// Create the new user from the search result attrubutes
						returnUser = getUserFromSearchResult(sr.getAttributes(),groupMap);
						
						// Add if not null and not empty
						if ( returnUser != null && returnUser.getLogin() != null && returnUser.getLogin().trim().length() > 0 ) {
							// Already set
							break;
						}
						
					}					
				}

			} catch (NamingException ne) {
				getLogger().severe("Error getting user from directory server.", ne);
				ne.printStackTrace();
			} finally {
				try {
					if (dirCtx != null) {
						dirCtx.close();
					}
				} catch (Exception e) { }
			}
		} else {
			
			// Check the error return
			if ( dirError != null && dirError.length() > 0 ) {
				// A specific bind error is handed back through ldapError with a null result, not
				// as an exception.
				ldapError.append(dirError);
				return null;
			}

			// Reached when the bind failed without a specific error key.
			throw new CatalogException(AUDIT_COMPONENT, "ldap.facade.error.connecting.to.server", new Object[] {}, bsession);
		}
		
		// If the search threw, this is whatever user had been built before the failure, possibly
		// the empty Buser.
		return returnUser;
		
	}
	
	/**
	 * Escapes the characters that have a special meaning in an LDAP search filter value.
	 */
	private static String escapeFilterValue(String value) {
		// Each of the five special characters is replaced by a backslash and its two-digit hex
		// code, so "a*b" becomes "a\2ab"; every other character is kept.
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\5c"); break;
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Create the LDAP Search Filter From the search list.
	 * 
	 * @param filterCriteria
	 * @param attributes
	 * @param ldapServerNum
	 * @return
	 */
	public String createFilter(Collection<SearchCriteria> filterCriteria, HashMap<String, String> attributes, int ldapServerNum) {
		
		// Result to pass back
		StringBuffer sbFilter = new StringBuffer();
		
		// The master filter is an & operation
		sbFilter.append("(&");
		
		// Criteria that share a key are grouped, so each key gives one parenthesised clause inside
		// the outer AND; keys come out in HashMap order, which does not change the meaning of an
		// AND.
		HashMap<String, ArrayList<SearchCriteria>> groups = convertCriteriaToHashMap(filterCriteria);
		ArrayList<SearchCriteria> groupList = null;
		
		// Loop through the key groups of the table
		 for( Iterator<String> i = groups.keySet().iterator(); i.hasNext(); ){
		
			 sbFilter.append("(");

			 String groupKey = i.next();
			 
			 groupList = groups.get(groupKey);
			 
			 // A key with several criteria becomes an AND or an OR of its parts; for example two
			 // "ou" criteria with values a and b and getGroupSameKeys false give
			 // "(|(ou=a)(ou=b))".
			 if(groupList.size() != 1) {

				 // Multiple are the same
				 if(((groupList.get(0)).getGroupSameKeys())){
					 // The choice of AND or OR is read from the first criterion of the group only.
					 sbFilter.append("&");
				 } else {
					 sbFilter.append("|");
				 } 
				 
				 for( Iterator<SearchCriteria> j = groupList.iterator(); j.hasNext(); ){
			
					 sbFilter.append("(");
						 
					 SearchCriteria searchElement = j.next();
					 
					 // Maps the criteria key to an attribute name through the given map, falling
					 // back to the key itself; this branch never swaps uid for sAMAccountName.
					 Object key = (Object)attributes.get(searchElement.getKey());
					 if( key == null ) key = searchElement.getKey();
									
					 sbFilter.append(key.toString());
					 sbFilter.append(searchElement.getOperator());
					 sbFilter.append(searchElement.getValue());
										
					 sbFilter.append(")");
									 
				 }
			 } else {
				 	// A key with one criterion becomes a single key, operator, value clause, with
				 	// the operator and value inserted exactly as SearchCriteria returns them.
				 	SearchCriteria searchElement = groupList.get(0);
				 
					Object key = (Object)attributes.get(searchElement.getKey());
					if( key == null ) key = searchElement.getKey();
	
					// Special case - Active Directory does not use the attribute uid
					// but uses sAMAccountName
					if ( LdapFacade.KEY_USER_ID.equals(key.toString()) ) {
						
						// When the mapped name is uid, provider 0 writes sAMAccountName and
						// provider 1 writes uid, following the provider setting of the selected
						// server.
						if(ldapServerNum == 2){
							if ( LDAP_SERVER_2 == LdapFacade.LDAP_MICROSOFT_AD ) {
								sbFilter.append(LdapFacade.KEY_SAM_ACCOUNT_NAME);
							}
							else if ( LDAP_SERVER_2 == LdapFacade.LDAP_SUN_DIRECTORY_SERVER ) {
								sbFilter.append(LdapFacade.KEY_USER_ID);
							}
						} else {						
							if ( LDAP_SERVER == LdapFacade.LDAP_MICROSOFT_AD ) {
								sbFilter.append(LdapFacade.KEY_SAM_ACCOUNT_NAME);
							}
							else if ( LDAP_SERVER == LdapFacade.LDAP_SUN_DIRECTORY_SERVER ) {
								sbFilter.append(LdapFacade.KEY_USER_ID);
							}
						}
					} else {
					
						sbFilter.append(key.toString());
					}
					
					sbFilter.append(searchElement.getOperator());
					sbFilter.append(searchElement.getValue());
						 
			 }
			 
			 // Closes the clause opened for this key, so a single uid criterion on provider 1
			 // gives "(uid=value)".
			 sbFilter.append(")");
			 
		 }

		 // End the master AND clause
		
		sbFilter.append(")");
		
		// With no criteria the result is "(&)", since only the outer AND is written.
		return sbFilter.toString();
	}
	
	
	/**
	 * Converts a Collection of SearchCriteria objects into a HashMap with a key 
	 * and value = ArrayList of SearchCriteria.  All SearchCriteria that have
	 * the same key will be grouped into the ArrayList.  This will be used to
	 * construct the search filter.
	 * 
	 * @param filterCriteria
	 * @return
	 */
	private static HashMap<String, ArrayList<SearchCriteria>> convertCriteriaToHashMap(Collection<SearchCriteria> filterCriteria) {
	
		// Each list keeps the criteria in the order the collection gives them, which is the order
		// used for the OR or AND parts in createFilter.
		HashMap<String, ArrayList<SearchCriteria>> groups = new HashMap<String, ArrayList<SearchCriteria>>();
		
		Iterator<SearchCriteria> iter = filterCriteria.iterator();
		ArrayList<SearchCriteria> groupList = null;
		
		while(iter.hasNext()) {
			
			SearchCriteria searchElement = iter.next();
		
			// A null key is also a valid HashMap key here, so all criteria with a null key end up
			// in one group.
			ArrayList<SearchCriteria> keyGroup = groups.get(searchElement.getKey());
			
			if(keyGroup != null) {
				groupList = keyGroup;
				groupList.add(searchElement);
			} else {
				groupList = new ArrayList<SearchCriteria>();
				groupList.add(searchElement);
				groups.put(searchElement.getKey(), groupList);
			}
		}
		
		return groups;
		
	}

	
	/**
	 * True only when the stored indicator is exactly 1; any other number, including the default 0,
	 * means disabled.
	 */
	public boolean getLDAPEnabled(){
		if ( LDAP_IND == 1 ) return true;
		else return false;
	}
	
	public boolean getLDAPEnabled2(){
		if ( LDAP_IND_2 == 1 ) return true;
		else return false;
	}
	
	/**
	 * Returns the stored domain string, which may be empty or null depending on the properties.
	 */
	public String getDefaultDomain(){
		return LDAP_DEFAULT_DOMAIN;		
	}
	
	public String getDefaultDomain2(){
		return LDAP_DEFAULT_DOMAIN_2;		
	}
	
	/**
	 * Splits a dotted name on periods and joins the parts with commas, skipping empty parts, so
	 * "a..b." becomes "a,b".
	 */
	private static String toDC(String domainName) {
		StringBuilder buf = new StringBuilder();
		for (String token : domainName.split("\\.")) {
			if(token.length()==0)   continue;	// defensive check
			if(buf.length()>0)  buf.append(",");
			buf.append(token);
		}
		return buf.toString();
	}
	
	/**
	 * Returns all groups keyed by group name.
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String,Bgroup> getAllGroups() {
				
		HashMap<String,Bgroup> groupMap = new HashMap<String,Bgroup>();

		CustomHibernateSession chSession = null;

		getLogger().log(Level.FINE,"Enter");

		try {
			// Opens a session through the wrapper on the shared factory; closeIfLocal in the
			// finally block ends it.
			chSession = new CustomHibernateSession(factory);		
			Session session = chSession.getSession();
			
			// Loads every Bgroup row, so the cost of this call grows with the number of groups.
			Query query = session.createQuery("from Bgroup");
			List groupResults = query.list();
			if(groupResults != null) {
				for(Iterator iterator = groupResults.iterator(); iterator.hasNext();) {
					Bgroup groupObj = (Bgroup)iterator.next();
					// Keyed by group name, so if two groups share a name the later one in the
					// query result wins.
					groupMap.put(groupObj.getName(), groupObj);
				}
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " +  e.getMessage());
		} finally {
			// Wrap up the top level session
			try {
				// Runs on both success and failure, so the session is released even when the query
				// throws.
				if ( chSession != null ) chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " +  e.getMessage());
			}
		} 

		getLogger().log(Level.FINE,"Exit");
	
		// On a failure the map is returned partly filled or empty, so users are then built with
		// fewer or no group links.
		return groupMap;
	}
}
