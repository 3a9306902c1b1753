/*
 * Looks up remote stateless EJB objects through JNDI and caches each result so later calls reuse
 * it. One shared naming context is built lazily from the configured vendor, host:port, user name
 * and encoded password, and getRemoteStatelessBean looks beans up through it. getLogFileEjbHome
 * and getSlaveEJBRemote instead build a fresh context for a host:port that the caller supplies.
 * Results go into three Hashtables, keyed by JNDI name, by host:port, and by host:port plus "_"
 * plus JNDI name. clearCache empties all three and drops the shared context, so the next
 * getRemoteStatelessBean call rebuilds it.
 */
package com.mitevan.epim.shared.service;

import com.mitevan.epim.shared.crypto.CryptoHelper;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.WSBeanException;

import java.rmi.NoSuchObjectException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Central registry for component EJB remote objects. Uses the Singleton pattern.
 */
public class ServiceLocator 
{
    public static final String AUDIT_COMPONENT = "service.locator";

    /**
     * JNDI names in the JBoss EJB client form app/module/bean!remote-interface, passed as the
     * homeKey of getRemoteStatelessBean.
     */
    public static final String HOME_SERVER_SSB = "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote";
    public static final String HOME_REPOSITORY_SSB =
      "ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote";
    public static final String HOME_ITEM_SSB = "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote";
    public static final String HOME_ADMIN_SSB = "ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote";

    /**
     * Read once at class load, with "600000" passed as the fallback value, and copied into every
     * naming context as "invocation.timeout".
     */
    private static String invocationTimeout = EnvironmentManager.getInstance().
	getConfig("jboss.ejb.client.invocation.timeout.inMillis", "600000");

    /**
     * Static fields initialise in textual order, so invocationTimeout must stay above this line:
     * the constructor's readProperties reads it, and a null value would make Hashtable.put throw,
     * leaving the shared context unset. logger_ is still null while this constructor runs, so
     * construction must not log.
     */
    private static ServiceLocator instance_ = new ServiceLocator();

    private static EPIMLogger logger_ = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");

    /**
     * Cache for getRemoteStatelessBean, keyed by the exact JNDI name string.
     */
    private Hashtable<String,Object> remotes_ = new Hashtable<String, Object>();
    private Context jndiContext_;

    /**
     * Cache for getSlaveEJBRemote, keyed by trimmed host:port, then "_", then JNDI name.
     */
    private Hashtable<String,Object> slaveEjbRemotes_;
    /**
     * Cache for getLogFileEjbHome, keyed by trimmed host:port only, because the bean name there is
     * fixed.
     */
    private Hashtable<String,Object> logFileEjbRemotes_ = new Hashtable<String, Object>();

    /**
     * Factory method to return singleton instance.
     * @return service locator instance
     */
    public static ServiceLocator getInstance()
    {
        // Returns the eagerly built instance; the constructor is public, so other instances with
        // their own caches can also exist.
        return instance_;
    }

    /**
     * Constructor.
     */
    public ServiceLocator()
    {
        slaveEjbRemotes_ = new Hashtable<String, Object>();
        // Tries to build the shared context at once; if that fails, jndiContext_ stays null and
        // the next getRemoteStatelessBean call tries again.
        readProperties();
    }

    /**
     * Clear cache.
     */
    public synchronized void clearCache()
    {
        Iterator<?> homeIter = remotes_.values().iterator();
        while(homeIter.hasNext())
        {
            homeIter.next();
        }
        // Holds the same lock as readProperties, so a context being built is not cleared halfway.
        remotes_.clear();
        // Nulling the context makes the next readProperties call build a new one from current
        // configuration.
        jndiContext_ = null;

        homeIter = logFileEjbRemotes_.values().iterator();
        while(homeIter.hasNext())
        {
            homeIter.next();
        }
        logFileEjbRemotes_.clear();

        homeIter = slaveEjbRemotes_.values().iterator();
        while(homeIter.hasNext())
        {
            homeIter.next();
        }
        slaveEjbRemotes_.clear();
    }

    /**
     * Builds the JNDI naming context if it has not been created yet.
     */
    private synchronized void readProperties()
    {
        try
        {
            // The early return makes repeated calls cheap, and the synchronized modifier keeps two
            // threads from building two contexts.
            if(jndiContext_ != null)
                    return;

            Hashtable<String,String> jndiProperties = new Hashtable<String,String>();

            jndiProperties.put("java.naming.factory.url.pkgs", "org.jboss.ejb.client.naming");

            String vendor_ = EnvironmentManager.getInstance().getConfigProperty("appserver.vendor");
            // With vendor "jboss", the key read is "jboss.context.url", and its value must be
            // "host:port". With no colon, index 1 below throws; with no value, split throws.
            // Either exception is caught at the end and leaves the context null.
            String hostPortStr = EnvironmentManager.getInstance().getConfigProperty(vendor_+".context.url");
            String[] hostPortStrArr = hostPortStr.split(":");

            String serverUserName = EnvironmentManager.getInstance().getConfigProperty(vendor_+".context.username");
            // User name and password are added only when non-empty, so a blank setting sends no
            // credential at all.
            if (serverUserName != null && !serverUserName.equals(""))
            {
                jndiProperties.put("remote.connection.default.username", serverUserName);
            }
            String serverpw = EnvironmentManager.getInstance().getConfigProperty(vendor_+".context.pw");
            if (serverpw != null && !serverpw.equals(""))
            {
                // The stored setting is decoded through CryptoHelper before it is handed to the
                // EJB client.
                String decryptedPwd = com.mitevan.epim.shared.crypto.CryptoHelper.getInstance().decodeUsingSecretKey(serverpw);
                jndiProperties.put("remote.connection.default.password", decryptedPwd);            }

            String jbossHost = hostPortStrArr[0];
            String jbossPort = hostPortStrArr[1];

            // A scoped context takes its connection settings from these properties rather than
            // from a global client configuration, so each context owns its own connection.
            jndiProperties.put("org.jboss.ejb.client.scoped.context", "true");
            jndiProperties.put("remote.connectionprovider.create.options.org.xnio.Options.SSL_ENABLED", "false");
            jndiProperties.put("remote.connection.default.connect.options.org.xnio.Options.SASL_POLICY_NOANONYMOUS", "false");
            jndiProperties.put("remote.connections", "default");
            jndiProperties.put("remote.connection.default.host", jbossHost);
            jndiProperties.put("remote.connection.default.port", jbossPort);    

            jndiProperties.put("invocation.timeout", invocationTimeout);

	        System.err.println("2 invocationTimeout = " + invocationTimeout);

            // Assigned only after every property is in place, so any earlier failure leaves the
            // field null and open to a retry.
            jndiContext_ = new InitialContext(jndiProperties);
        }
        catch (Exception e)
        {
            // Errors are swallowed here; the caller sees them later as a lookup on a null context,
            // which getRemoteStatelessBean turns into a WSBeanException.
            e.printStackTrace();
        }
    }

    /**
     * Factory method that returns the remote stateless bean for a given JNDI name.
     *
     * @param homeKey name of EJB
     * @return remote object
     * @throws com.mitevan.epim.shared.util.WSBeanException
     */
    public Object getRemoteStatelessBean(String homeKey) throws WSBeanException
    {
        try
        {
            // A cache hit returns without any naming call, and without taking the lock.
            Object remoteObj = remotes_.get(homeKey);
            if (remoteObj == null)
            {
                String homeJndi = homeKey;
                // Ensures the shared context exists; if it still cannot be built, the lookup below
                // throws and the outer catch wraps it.
                readProperties();


                boolean forceRebind = false;
                try
                {
                    remoteObj = jndiContext_.lookup(homeJndi);
                } 
                catch(javax.naming.CommunicationException ce)
                {
                    // A CommunicationException whose root cause is NoSuchObjectException goes to
                    // the rebind-and-retry path below; any other communication failure is rethrown
                    // into the outer catch.
                    if(ce.getRootCause() instanceof java.rmi.NoSuchObjectException)
                        forceRebind = true;
                    else
                        throw ce;
                }
                // Reached when the first lookup returned null or hit the NoSuchObjectException
                // case. A failed rebind is logged only at FINEST, and the second lookup's result
                // is what gets cached.
                if(remoteObj == null || forceRebind)
                {
                    try{
                        jndiContext_.rebind(homeJndi, new Object());
                    }
                    catch(Exception ex)
                    {
                    	if(logger_.isLoggable(Level.FINEST))
                    	{
                    		logger_.log(Level.FINEST, "rebind jndiName= " + homeJndi, ex);
                    	}
                    }
                    remoteObj = jndiContext_.lookup(homeJndi);
                }
                // Hashtable rejects null values, so if the retry lookup also returned null, this
                // put throws and the caller gets a WSBeanException rather than a cached null.
                remotes_.put(homeKey, remoteObj);
            }
            return remoteObj;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            String[] vargs =
              {
                      homeKey,
                      e.getMessage()
              };
            // The message arguments are the JNDI name and the cause message; no session is
            // attached here.
            throw new WSBeanException("ejb service locator", "ejb.service.home", vargs, null);
        }
    }

    /**
     * Returns the remote admin bean of the given application server, cached per host:port.
     *
     * @param appServerURL host:port of the application server
     * @param bsession session passed to a thrown exception
     * @return remote object
     * @throws com.mitevan.epim.shared.util.WSBeanException
     */
    public Object getLogFileEjbHome(String appServerURL, Bsession bsession) throws WSBeanException
    {
        String homeKey = null;
        try
        {
            Object remoteObj = null;
            // Trimming makes " host:port " and "host:port" share one cache entry. A null URL
            // throws inside the try, so the WSBeanException then carries a null key.
            homeKey = appServerURL.trim();
            remoteObj = logFileEjbRemotes_.get(homeKey);
            if(remoteObj == null)
            {
                // Always the admin bean, the same name as HOME_ADMIN_SSB, whichever server is
                // asked.
                String homeJndi = "ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote";

                // Retrieve user name and password for JNDI
                String vendor_ = EnvironmentManager.getInstance().getConfigProperty("appserver.vendor");

                // Credentials come from the same vendor settings as the shared context, so every
                // remote server is contacted with the same user name and password.
                String serverUserName = EnvironmentManager.getInstance().getConfigProperty(vendor_+".context.username");
                String serverpw = EnvironmentManager.getInstance().getConfigProperty(vendor_+".context.pw");

                // The URL must contain a colon; without one, reading the port throws and the call
                // ends in a WSBeanException.
                String[] hostPortAttr = homeKey.split(":");
                String jbossHost = hostPortAttr[0];        
                String jbossPort = hostPortAttr[1];

                Hashtable<String,String> jndiProperties = new Hashtable<String,String>();

                jndiProperties.put(Context.URL_PKG_PREFIXES, "org.jboss.ejb.client.naming");

                jndiProperties.put("org.jboss.ejb.client.scoped.context", "true");
                jndiProperties.put("remote.connectionprovider.create.options.org.xnio.Options.SSL_ENABLED", "false");
                jndiProperties.put("remote.connection.default.connect.options.org.xnio.Options.SASL_POLICY_NOANONYMOUS", "false");
                jndiProperties.put("remote.connections", "default");
                jndiProperties.put("remote.connection.default.host", jbossHost );
                jndiProperties.put("remote.connection.default.port", jbossPort);

                if (serverUserName != null && ! serverUserName.equals(""))
                {
                    jndiProperties.put("remote.connection.default.username", serverUserName);
                }

                if (serverpw != null && !serverpw.equals(""))
                {
                    String decryptedPwd = com.mitevan.epim.shared.crypto.CryptoHelper.getInstance().decodeUsingSecretKey(serverpw);
                    jndiProperties.put("remote.connection.default.password", decryptedPwd);
                }

                jndiProperties.put("invocation.timeout", invocationTimeout);

		System.err.println("3 invocationTimeout = " + invocationTimeout);

                // A new context for each uncached host; only the looked-up object is kept, and the
                // context itself is not stored.
                Context jndiContextForLogFiles = new InitialContext(jndiProperties);

                remoteObj = jndiContextForLogFiles.lookup(homeJndi);

                if(remoteObj == null)
                {
                    try{
                        jndiContextForLogFiles.rebind(homeJndi, new Object());
                    }
                    catch(Exception ex)
                    {
                    	if(logger_.isLoggable(Level.FINEST))
                    	{
                    		logger_.log(Level.FINEST, "rebind jndiName= " + homeJndi, ex);
                    	}
                    }
                    remoteObj = jndiContextForLogFiles.lookup(homeJndi);
                }
                // As in getRemoteStatelessBean, a null result from both lookups makes this put
                // throw instead of caching null.
                logFileEjbRemotes_.put(homeKey, remoteObj);
            }
            return remoteObj;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            String[] vargs =
            {
              homeKey,
              e.getMessage()
            };
            throw new WSBeanException("ejb service locator", "ejb.service.home", vargs, bsession);
        }
    }
    
    /**
     * Returns the remote bean of a slave server, cached per host:port and JNDI name.
     *
     * @param slaveServerURL host:port of the slave server
     * @param ejbKey JNDI name of the bean
     * @param bsession session passed to a thrown exception
     * @return remote object
     * @throws com.mitevan.epim.shared.util.WSBeanException
     */
    public Object getSlaveEJBRemote(String slaveServerURL, String ejbKey, Bsession bsession) throws WSBeanException
    {
        String homeKey = null;
        
        try
        {
            Object remoteObj = null;
            homeKey = slaveServerURL.trim();
            // The composite key caches different beans on one server, and one bean on different
            // servers, separately; for example
            // "host:port_ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote".
            String slaveEjbUniqKey = homeKey + "_" + ejbKey;
            remoteObj = slaveEjbRemotes_.get(slaveEjbUniqKey);
            if(remoteObj == null)
            {
                String homeJndi = ejbKey;

                // Retrieve user name and password for JNDI
                String vendor_ = EnvironmentManager.getInstance().getConfigProperty("appserver.vendor");

                String serverUserName = EnvironmentManager.getInstance().getConfigProperty(vendor_+".context.username");
                String serverpw = EnvironmentManager.getInstance().getConfigProperty(vendor_+".context.pw");

                String[] hostPortAttr = homeKey.split(":");
                String jbossHost = hostPortAttr[0];        
                String jbossPort = hostPortAttr[1];

                Hashtable<String,String> jndiProperties = new Hashtable<String,String>();

                jndiProperties.put(Context.URL_PKG_PREFIXES, "org.jboss.ejb.client.naming");

                jndiProperties.put("org.jboss.ejb.client.scoped.context", "true");
                jndiProperties.put("remote.connectionprovider.create.options.org.xnio.Options.SSL_ENABLED", "false");
                jndiProperties.put("remote.connection.default.connect.options.org.xnio.Options.SASL_POLICY_NOANONYMOUS", "false");
                jndiProperties.put("remote.connections", "default");
                jndiProperties.put("remote.connection.default.host", jbossHost );
                jndiProperties.put("remote.connection.default.port", jbossPort);  

                if (serverUserName != null && ! serverUserName.equals(""))
                {
                    jndiProperties.put("remote.connection.default.username", serverUserName);
                }

                if (serverpw != null && !serverpw.equals(""))
                {
                    String decryptedPwd = com.mitevan.epim.shared.crypto.CryptoHelper.getInstance().decodeUsingSecretKey(serverpw);
                    jndiProperties.put("remote.connection.default.password", decryptedPwd);
                }  

                jndiProperties.put("invocation.timeout", invocationTimeout);

		System.err.println("1 invocationTimeout = " + invocationTimeout);


                // Built per uncached key with the same properties as getLogFileEjbHome, but the
                // lookup uses the caller's JNDI name.
                Context jndiContextForSalveEJB = new InitialContext(jndiProperties);

                remoteObj = jndiContextForSalveEJB.lookup(homeJndi);

                if(remoteObj == null)
                {
                    try{
                        jndiContextForSalveEJB.rebind(homeJndi, new Object());
                    }
                    catch(Exception ex)
                    {
                    	if(logger_.isLoggable(Level.FINEST))
                    	{
                    		logger_.log(Level.FINEST, "rebind jndiName= " + homeJndi, ex);
                    	}
                    }
                    remoteObj = jndiContextForSalveEJB.lookup(homeJndi);
                }
                // Entries stay until clearCache runs; no path here replaces an entry that has gone
                // stale.
                slaveEjbRemotes_.put(slaveEjbUniqKey, remoteObj);
            }
            return remoteObj;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            String[] vargs =
            {
              slaveServerURL+"_"+ejbKey,
              e.getMessage()
            };
            throw new WSBeanException("ejb service locator", "ejb.service.home", vargs, bsession);
        }
    }
}
