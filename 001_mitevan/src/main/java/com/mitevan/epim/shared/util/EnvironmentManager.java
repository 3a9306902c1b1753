/*
 * Loads and serves application configuration and localized messages through one shared instance,
 * created when the class loads. A configuration lookup checks a server property map loaded through
 * AdminFacade first, then the sharedConfig resource bundle. A message lookup picks a bundle from
 * an in-memory map keyed by locale or language extension, and falls back to the default language's
 * bundle. The constructor reads the config bundle before anything else, because event handler and
 * AMQP topic settings are parsed from it. Handler profiles, origin-application lists and
 * data-cache groups are parsed on demand from comma-separated property lists and cached in fields
 * until reLoadEnviroment resets them and runs the init steps again.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.naming.Context;

/**
 * This class manages the reading of environment and configuration properties.
 */
public class EnvironmentManager
{
	public static final String CONFIG_BUNDLE_NAME = "sharedConfig";
	public static final String MESSAGE_BUNDLE_NAME = "eMessages";
	/**
	 * Built during class initialization, so every property and bundle read in the constructor
	 * happens on first use of the class; failures in those steps are caught and logged or ignored
	 * rather than thrown.
	 */
	private static EnvironmentManager instance = new EnvironmentManager();
	/**
	 * Cache of values found through environment.lookup, keyed by lookup name; only non-null
	 * results are stored, and reLoadEnviroment replaces it with an empty table.
	 */
	private Hashtable<String, Object> entries;
	private Context environment;
	/**
	 * Shared config bundle used by getConfigProperty when a key is not in serverConfigPropMap; it
	 * is null if neither the classpath nor the external properties directory holds it.
	 */
	private ResourceBundle configBundle;
	/**
	 * Message bundles keyed first by the JVM default locale string (for example "en_US") and then
	 * by each active language's extension; a language without its own bundle is mapped to the
	 * default bundle.
	 */
	private HashMap<String, ResourceBundle> messageBundleHash;
	/**
	 * Key into messageBundleHash used when no locale is given; starts as the JVM default locale
	 * string and becomes the extension of the language flagged as default once the language list
	 * is loaded.
	 */
	private String langDefault = null;
	private ArrayList<Blanguage> allActiveLangObjList = new ArrayList<Blanguage>();
	private Blanguage defLanguageObj = null;

	/**
	 * Parsed from fromApp.list on first use; only a non-empty list counts as cached, so an absent
	 * or empty property is read again on every call.
	 */
	private ArrayList<String> fromAppList = new ArrayList<String>();
	/**
	 * All configured handler profiles by name; the four maps below are split from it by
	 * initEventHandlers according to isSyncEvent and the name amqp.
	 */
	private HashMap<String, EventHandlerProfile> eventHandlers;
	private HashMap<String, EventHandlerProfile> eventAsyncHandlers;
	private HashMap<String, EventHandlerProfile> eventSyncHandlers;
	private HashMap<String, EventhandlerProfileAMQP> eventAsyncHandlersAMQP;
	private HashMap<String, EventhandlerProfileAMQP> eventsyncHandlersAMQP;
	private HashMap<String, EventHandlerProfile> exportEventHandlers;
	private boolean allowEventHandler = false;
	/**
	 * Group name to comma-separated repository list, built once by getDataCacheRepositoriesToLoad
	 * and reset to null by reLoadEnviroment.
	 */
	private HashMap<String, String> dataCacheRepositoriesToLoadList = null;
	private boolean ampqItemTopicMsgEnabled = false;
	private HashMap<String, String> ampqItemStoreTopicMsgRepoNameMap;
	private boolean ampqItemStoreTopicMsgIncludeDataInd = false;
	private HashMap<String, String> ampqItemPromoteTopicMsgRepoNameMap;
	private boolean ampqItemPromoteTopicMsgIncludeDataInd = false;
	private int ampqItemPromoteTopicMsgBatchSize = 1;
	/**
	 * Property values loaded from the server through AdminFacade; when present they take
	 * precedence over configBundle for the same key. Null until initServerConfigProperties runs,
	 * so the constructor only sees the bundle.
	 */
	Map<String, BserverProperty> serverConfigPropMap;

	/**
	 * Step order matters: configBundle must be set before initEventHandlers and
	 * initAMQPItemTopicMsgConfig, since both read properties through getConfigProperty and would
	 * otherwise see no configuration.
	 */
	protected EnvironmentManager()
	{
		super();
		entries = new Hashtable<String, Object>();
		configBundle = safeGetBundle(CONFIG_BUNDLE_NAME, null);

		initEventHandlers();

		initDefMessageBundle();

		initAMQPItemTopicMsgConfig();
	}

	/**
	 * Parses the AMQP item topic settings, first resetting every field to its disabled default so
	 * a reload never keeps values from a property that was since removed.
	 */
	private void initAMQPItemTopicMsgConfig()
	{
		this.ampqItemTopicMsgEnabled = false;
		this.ampqItemStoreTopicMsgRepoNameMap = new HashMap<String, String>();
		this.ampqItemStoreTopicMsgIncludeDataInd = false;
		this.ampqItemPromoteTopicMsgRepoNameMap = new HashMap<String, String>();
		this.ampqItemPromoteTopicMsgIncludeDataInd = false;
		this.ampqItemPromoteTopicMsgBatchSize = 1;

		try
		{
			// Only the exact text true in any case enables the feature; a missing key yields null
			// and leaves everything disabled.
			String ampqItemTopicMsgEnabledStr = this.getConfigProperty("amqp.itemTopicMsg.enabled", false);
			if (ampqItemTopicMsgEnabledStr != null && ampqItemTopicMsgEnabledStr.equalsIgnoreCase("true"))
			{
				this.ampqItemTopicMsgEnabled = true;

				// Initialize Store Records repository list
				String ampqItemTopicMsgIncludeDataIndStr = this.getConfigProperty("amqp.itemTopicMsg.storeRecords.includeDataInd", false);
				if (ampqItemTopicMsgIncludeDataIndStr != null && ampqItemTopicMsgIncludeDataIndStr.equalsIgnoreCase("true"))
				{
					this.ampqItemStoreTopicMsgIncludeDataInd = true;
				}
				// A list such as "RepoA, RepoB" becomes the map {RepoA=RepoA, RepoB=RepoB}; each
				// name is trimmed, empty segments between consecutive commas are skipped by
				// StringTokenizer, and repeated names collapse into one entry.
				String ampqItemTopicMsgRepoNameListStr = this.getConfigProperty("amqp.itemTopicMsg.storeRecords.repository.list", false);
				if (ampqItemTopicMsgRepoNameListStr != null && !ampqItemTopicMsgRepoNameListStr.equals(""))
				{
					String curRepoName = "";
					StringTokenizer st = new StringTokenizer(ampqItemTopicMsgRepoNameListStr, ",");
					while (st.hasMoreTokens())
					{
						curRepoName = st.nextToken();
						curRepoName = curRepoName.trim();
						this.ampqItemStoreTopicMsgRepoNameMap.put(curRepoName, curRepoName);
					}
				}

				// Initialize Promote Records repository list
				ampqItemTopicMsgIncludeDataIndStr = this.getConfigProperty("amqp.itemTopicMsg.promoteRecords.includeDataInd",
						false);
				if (ampqItemTopicMsgIncludeDataIndStr != null && ampqItemTopicMsgIncludeDataIndStr.equalsIgnoreCase("true"))
				{
					this.ampqItemPromoteTopicMsgIncludeDataInd = true;
				}
				ampqItemTopicMsgRepoNameListStr = this.getConfigProperty("amqp.itemTopicMsg.promoteRecords.repository.list",
						false);
				if (ampqItemTopicMsgRepoNameListStr != null && !ampqItemTopicMsgRepoNameListStr.equals(""))
				{
					String curRepoName = "";
					StringTokenizer st = new StringTokenizer(ampqItemTopicMsgRepoNameListStr, ",");
					while (st.hasMoreTokens())
					{
						curRepoName = st.nextToken();
						curRepoName = curRepoName.trim();
						this.ampqItemPromoteTopicMsgRepoNameMap.put(curRepoName, curRepoName);
					}
				}

				// Promote Records message batch size
				String ampqItemPromoteTopicMsgBatchSizeStr = this
						.getConfigProperty("amqp.itemTopicMsg.promoteRecords.msgBatchSize", false);
				if (ampqItemPromoteTopicMsgBatchSizeStr != null)
				{
					try
					{
						// Surrounding blanks are allowed, so " 50 " gives 50; a non-numeric value
						// such as "abc" falls back to 1, and zero or negative numbers are accepted
						// as parsed.
						this.ampqItemPromoteTopicMsgBatchSize = Integer.parseInt(ampqItemPromoteTopicMsgBatchSizeStr.trim());
					}
					catch (Exception e)
					{
						this.ampqItemPromoteTopicMsgBatchSize = 1;
					}
				}

				// System level check
				if (this.ampqItemStoreTopicMsgRepoNameMap.size() == 0 && this.ampqItemPromoteTopicMsgRepoNameMap.size() == 0)
				{
					this.ampqItemTopicMsgEnabled = false;
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Splits the handler profiles into sync and async maps, and for each side also copies handlers
	 * named amqp (any case) into EventhandlerProfileAMQP objects. If getEventHandlerProfiles
	 * returns null, because handlers are not allowed or no list is configured, the split maps keep
	 * their earlier values, which are null after construction or a reload.
	 */
	private void initEventHandlers()
	{
		try
		{
			// Called here for its side effect of filling the eventHandlers field; it also returns
			// the cached map when one is already built.
			eventHandlers = this.getEventHandlerProfiles();
			if (eventHandlers != null)
			{
				/* Any Sync Event */
				// split eventSyncHandlers and eventAsyncHandlers
				// For Event Sync Handlers
				HashMap<String, EventHandlerProfile> eventSyncHandlerProfileMap = new HashMap<String, EventHandlerProfile>();
				EventHandlerProfile ehProfile = null;

				// For AMQP event type sync handlers
				HashMap<String, EventhandlerProfileAMQP> eventSyncHandlerProfileMapAmqp = new HashMap<String, EventhandlerProfileAMQP>();
				EventhandlerProfileAMQP ehProfileAmqp = new EventhandlerProfileAMQP();
				String ehName = "";
				Iterator<String> eventHandlerNameIterator = eventHandlers.keySet().iterator();
				while (eventHandlerNameIterator.hasNext())
				{
					ehName = eventHandlerNameIterator.next();
					ehProfile = eventHandlers.get(ehName);
					// A profile lands in the sync map only when isSyncEvent is true; the second
					// pass below takes the complement, so every non-null profile ends up in
					// exactly one of the two maps.
					if (ehProfile != null && ehProfile.isSyncEvent())
					{
						eventSyncHandlerProfileMap.put(ehName, ehProfile);
					}

					// For AMQP event type sync handlers
					if (ehProfile != null && ehProfile.isSyncEvent() && ehProfile.getName().equalsIgnoreCase("amqp"))
					{
						ehProfileAmqp.setEventSyncInd(ehProfile.getEventSyncInd());
						ehProfileAmqp.setEventTypeCode(ehProfile.getEventTypeCode());
						ehProfileAmqp.setHandlerClassName(ehProfile.getHandlerClassName());
						ehProfileAmqp.setName(ehProfile.getName());
						ehProfileAmqp.setTargetRepository(ehProfile.getTargetRepository());
						ehProfileAmqp.setTriggerEnabled(ehProfile.isTriggerEnabled());
						ehProfileAmqp.setPassInDBSessionInd(ehProfile.isPassInDBSessionInd());
						eventSyncHandlerProfileMapAmqp.put(ehName, ehProfileAmqp);
					}

				}
				eventSyncHandlers = eventSyncHandlerProfileMap;
				eventsyncHandlersAMQP = eventSyncHandlerProfileMapAmqp;

				/* Any Async Event */

				// For Event Async Handlers
				HashMap<String, EventHandlerProfile> eventAsyncHandlerProfileMap = new HashMap<String, EventHandlerProfile>();
				ehProfile = null;
				// AMQP handler profiles copied for the async map
				HashMap<String, EventhandlerProfileAMQP> eventASyncHandlerProfileMapAmqp = new HashMap<String, EventhandlerProfileAMQP>();
				ehProfileAmqp = new EventhandlerProfileAMQP();
				ehName = "";
				eventHandlerNameIterator = eventHandlers.keySet().iterator();
				while (eventHandlerNameIterator.hasNext())
				{
					ehName = eventHandlerNameIterator.next();
					ehProfile = eventHandlers.get(ehName);
					if (ehProfile != null && ehProfile.isSyncEvent() == false)
					{
						eventAsyncHandlerProfileMap.put(ehName, ehProfile);
					}

					if (ehProfile != null && ehProfile.isSyncEvent() == false && ehProfile.getName().equalsIgnoreCase("amqp"))
					{
						ehProfileAmqp.setEventSyncInd(ehProfile.getEventSyncInd());
						ehProfileAmqp.setEventTypeCode(ehProfile.getEventTypeCode());
						ehProfileAmqp.setHandlerClassName(ehProfile.getHandlerClassName());
						ehProfileAmqp.setName(ehProfile.getName());
						ehProfileAmqp.setTargetRepository(ehProfile.getTargetRepository());
						ehProfileAmqp.setTriggerEnabled(ehProfile.isTriggerEnabled());
						ehProfileAmqp.setPassInDBSessionInd(ehProfile.isPassInDBSessionInd());
						eventASyncHandlerProfileMapAmqp.put(ehName, ehProfileAmqp);
					}
				}
				eventAsyncHandlers = eventAsyncHandlerProfileMap;
				eventAsyncHandlersAMQP = eventASyncHandlerProfileMapAmqp;
			}
		}
		catch (Exception e)
		{
			System.err.println("EnvironmentManager::initEventHandlers: " + e.getMessage());
		}
	}

	/**
	 * Seeds messageBundleHash with a single entry for the JVM default locale;
	 * initLangMessageBundle relies on the map holding exactly one entry to reuse this bundle as
	 * its fallback.
	 */
	private void initDefMessageBundle()
	{
		messageBundleHash = new HashMap<String, ResourceBundle>();
		ResourceBundle resourceBundle = null;
		try
		{

			resourceBundle = safeGetBundle(MESSAGE_BUNDLE_NAME, null);

			if (resourceBundle != null)
			{
				// Locale.toString returns an empty string for a locale with no language or
				// country, which is why the SYS_DEFAULT key is substituted below.
				langDefault = Locale.getDefault().toString(); // Default Locale
				if ((langDefault == null) || (langDefault.equals("")))
				{
					langDefault = "SYS_DEFAULT"; // if could not get default
													// language
					System.err.println("langDefault = " + langDefault);
				}
				messageBundleHash.put(langDefault, resourceBundle);

			}
			else
			{
				System.err.println("initDefMessageBundle - resourceBundle is null ");
			}

		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Builds the active language list and registers a bundle per language extension, loading the
	 * languages from the database through AdminFacade. It must run after initDefMessageBundle,
	 * which provides the default-locale bundle reused for languages whose own bundle cannot be
	 * found.
	 */
	public void initLangMessageBundle()
	{
		allActiveLangObjList = new ArrayList<Blanguage>();
		defLanguageObj = null;
		try
		{
			ResourceBundle defResourceBundle = null;
			// Reuse is only possible while the map still holds just the default entry; once
			// language bundles are added, a later call loads the default bundle again through
			// safeGetBundle.
			if ((messageBundleHash != null) && (messageBundleHash.size() == 1)) // Existing default locale bundle
			{
				defResourceBundle = messageBundleHash.values().iterator().next();
			}
			if (defResourceBundle == null)
			{
				defResourceBundle = safeGetBundle(MESSAGE_BUNDLE_NAME, null);
			}
			if (defResourceBundle == null)
			{
				System.err.println("defResourceBundle is null ");
			}
			List<Blanguage> langObjList = AdminFacade.getNewInstance().loadLanguageList("sequenceNum", true);
			if (langObjList != null)
			{
				Iterator<Blanguage> langIter = langObjList.iterator();
				Blanguage langObj = null;
				while (langIter.hasNext())
				{
					langObj = langIter.next();
					// A language counts as active only when activeInd is exactly 1; a null or any
					// other value skips it, so it gets no bundle and is not listed.
					if (langObj.getActiveInd() == null || langObj.getActiveInd().longValue() != 1L)
					{
						continue; // Only active languages
					}
					allActiveLangObjList.add(langObj);
					// The extension is appended to the bundle name, so extension fr looks up the
					// bundle named eMessages_fr.
					ResourceBundle resourceBundle = safeGetBundle(MESSAGE_BUNDLE_NAME, langObj.getExtension());
					messageBundleHash.put(langObj.getExtension(), resourceBundle);

					if (resourceBundle == null)
					{
						messageBundleHash.put(langObj.getExtension(), defResourceBundle);
					}

					System.err.println("Info: Loaded message resourceBundle for extension: " + langObj.getExtension());

					// If several languages carry defaultInd 1, the last one in the loaded list
					// wins; if none does, langDefault keeps the JVM locale key and getMessage
					// stays on the initial bundle.
					if (langObj.getDefaultInd() != null && langObj.getDefaultInd().longValue() == 1L)
					{
						defLanguageObj = langObj;
						langDefault = defLanguageObj.getExtension();
						System.err.println("Info: default language extension: " + langDefault);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Loads a resource bundle from the classpath, then from the directory named by the
	 * application.properties.location system property, returning null instead of throwing when
	 * both fail. With a locale string the base name itself gets the suffix: resource eMessages and
	 * localeStr de become the bundle name eMessages_de.
	 */
	private ResourceBundle safeGetBundle(String resource, String localeStr)
	{
		ResourceBundle rb = null;

		try
		{
			if ((localeStr == null) || (localeStr.trim().length() == 0))
			{
				// A blank locale string uses the normal JVM-default-locale lookup on the
				// unmodified base name.
				rb = ResourceBundle.getBundle(resource, Locale.getDefault());
			}
			else
			{
				// The parameter is reassigned here, so the fallback branch below also searches for
				// the suffixed name, for example eMessages_de with Locale("de").
				resource = resource + "_" + localeStr;
				rb = ResourceBundle.getBundle(resource);
			}
			return rb;
		}
		catch (RuntimeException e)
		{
			// If the properties file is not in the classpath, we have to
			// load properties from a file location.
			try
			{
				Locale l = Locale.getDefault();
				if ((localeStr != null) && (localeStr.trim().length() != 0))
				{
					l = new Locale(localeStr);
				}

				// Create a new class loader with the directory
				String propertyFileLocation = System.getProperty("application.properties.location");
				// With the system property unset, new File(null) throws NullPointerException,
				// which the catch below turns into a null result.
				File file = new File(propertyFileLocation);

				URL[] urls =
				{ file.toURI().toURL() };
				// Each call creates a fresh URLClassLoader over the directory, so the directory is
				// only read when the classpath lookup fails.
				ClassLoader loader = new URLClassLoader(urls);

				// Load the properties using the class loader
				rb = ResourceBundle.getBundle(resource, l, loader);
				return rb;
			}
			catch (Exception e1)
			{
				System.err.println("EnvironmentManager::safeGetBundle: resource not found:" + resource + ", langDefault"
						+ langDefault);

				return null;
			}
		}
	}

	/**
	 * Returns the single shared instance; the protected constructor still lets subclasses create
	 * their own.
	 */
	public static EnvironmentManager getInstance()
	{
		return instance;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Accessor methods for configuration properties
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public String getConfig(String key, String defaultValue)
	{
		String s = getConfig(key);
		return (s == null || s.length() == 0) ? defaultValue : s;
	}

	/**
	 * Never throws: a missing key or an unloaded config bundle both come back as null.
	 */
	public String getConfig(String key)
	{
		try
		{
			return getConfigProperty(key, false);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Throwing variant: a key absent from both sources raises the bundle's
	 * MissingResourceException, and a null configBundle raises NullPointerException.
	 */
	public String getConfigProperty(String key) throws Exception
	{
		return getConfigProperty(key, true);
	}

	// Checks the server config properties first, then the shared property resource bundle
	private String getConfigProperty(String key, boolean throwException) throws Exception
	{
		String msg = null;
		BserverProperty serverProperty = null;
		try
		{
			// A key present in the server map wins even if its stored value is null; the bundle is
			// only consulted when the key is not in the map at all.
			if (this.serverConfigPropMap != null && this.serverConfigPropMap.containsKey(key))
			{
				serverProperty = this.serverConfigPropMap.get(key);
				msg = serverProperty.getPropertyValue();
			}
			else
			{
				msg = configBundle.getString(key);
			}
			return msg;
		}
		catch (Exception e)
		{
			if (throwException)
			{
				throw e;
			}
			else
			{
				return null;
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Accessor methods for message properties
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public String getMessage(String key, String defaultValue)
	{
		String s = getMessage(key);
		return (s == null || s.length() == 0) ? defaultValue : s;
	}

	public String getMessage(String key)
	{
		try
		{
			return getMessageProperty(key, null, false);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Tries the session's language first and then the default language; a null session or a
	 * session without a language goes straight to the default bundle.
	 */
	public String getMessageByLocale(String key, Bsession bsession)
	{
		try
		{
			String localeStr = null;
			if (bsession != null)
			{
				localeStr = bsession.getLanguage();
			}
			String msg = getMessageProperty(key, localeStr, false);

			if (msg != null)
			{
				return msg;
			}
			return getMessageProperty(key, null, false); // Try with default
															// locale
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public String getMessageByLocale(String key, Bsession bsession, String defaultValue)
	{
		String s = getMessageByLocale(key, bsession);
		return (s == null || s.length() == 0) ? defaultValue : s;
	}

	/**
	 * The fallback text is the runtime class name, a colon and the key, for example
	 * "com.mitevan.epim.shared.util.EnvironmentManager: item.saved", so a missing message still
	 * produces visible output. MessageFormat then fills {0}, {1} and so on from messageArgs, and
	 * treats single quotes in the pattern as quoting characters.
	 */
	public String getMessageByLocale(String key, Bsession bsession, String[] messageArgs)
	{
		MessageFormat form = null;

		if (key != null)
		{
			form = new MessageFormat(getMessageByLocale(key, bsession, getClass().getName() + ": " + key));
			return (form.format(messageArgs));
		}

		return null;
	}

	/**
	 * Falls back to the default language bundle whenever the first lookup fails, whether because
	 * no bundle is registered for localeStr (a null from the map is dereferenced) or because the
	 * key is missing from that bundle.
	 */
	private String getMessageProperty(String key, String localeStr, boolean throwException) throws Exception
	{
		String msg = null;

		try
		{
			if (localeStr == null)
			{
				// A missing default bundle makes this throw too, and the catch below then fails
				// again the same way, ending in null or a rethrow.
				msg = messageBundleHash.get(langDefault).getString(key);
			}
			else
			{
				msg = messageBundleHash.get(localeStr).getString(key);
			}
			return msg;
		}
		catch (Exception e)
		{
			try
			{
				msg = messageBundleHash.get(langDefault).getString(key);
				return msg;
			}
			catch (Exception e1)
			{
				if (throwException)
				{
					throw e1;
				}
				else
				{
					return null;
				}
			}

		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Miscellaneous Accessor methods
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public Object getEnvironmentEntry(String envKey) throws Exception
	{
		Object o = entries.get(envKey);
		if (o == null)
		{
			o = environment.lookup(envKey);
			if (o != null)
			{
				entries.put(envKey, o);
			}

		}
		return o;
	}

	/**
	 * Builds the key from the numeric code, so typeCode 3 reads
	 * subscription.criteria.type.code.3.shortText; a missing entry gives null rather than the
	 * empty string, because getMessageProperty is called in its non-throwing mode.
	 */
	public String getSubscriptionCriteriaTypeCodeShortText(int typeCode)
	{
		try
		{
			return getMessageProperty("subscription.criteria.type.code." + typeCode + ".shortText", null, false);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	public String getSubscriptionCriteriaTypeCodeLongText(int typeCode)
	{
		try
		{
			return getMessageProperty("subscription.criteria.type.code." + typeCode + ".longText", null, false);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * For stateCode A the key is subscription.state.code.A.desc; as with the methods above, a
	 * missing message yields null.
	 */
	public String getSubscriptionStateDescription(String stateCode)
	{
		try
		{
			return getMessageProperty("subscription.state.code." + stateCode + ".desc", null, false);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	public boolean enableCustomerRepository()
	{
		return false;
	}

	/**
	 * Returns the cached list itself, so callers that change it change what isValidFromApp checks.
	 * Tokens are not trimmed, so "appA, appB" stores " appB" with its leading blank.
	 */
	public ArrayList<String> getFromAppList()
	{
		if ((fromAppList != null) && (fromAppList.size() > 0))
		{
			return fromAppList;
		}
		else
		{
			fromAppList = new ArrayList<String>();
			String fromAppListStr = getConfig("fromApp.list");
			if ((fromAppListStr == null) || (fromAppListStr.equals("")))
			{
			}
			else
			{
				StringTokenizer st = new StringTokenizer(fromAppListStr, ",");
				while (st.hasMoreTokens())
				{
					fromAppList.add(st.nextToken());
				}
			}
			return fromAppList;
		}
	}

	/**
	 * Matching is exact and case-sensitive against the tokens from fromApp.list; null, empty or
	 * unlisted names give false.
	 */
	public boolean isValidFromApp(String fromApp)
	{
		if ((fromApp == null) || (fromApp.equals("")))
		{
			return false;
		}
		ArrayList<String> curFromAppList = getFromAppList();
		for (int i = 0; i < curFromAppList.size(); i++)
		{
			if (fromApp.equals(curFromAppList.get(i)))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Parses the external handler definitions once and caches them. For each name in
	 * external.event.handlers it reads the properties external.event.NAME.type, .classname,
	 * .target.repository, .sync and .passInDBSessionInd. Returns null when handlers are disabled
	 * by allow.external.event.handler.
	 */
	public HashMap<String, EventHandlerProfile> getEventHandlerProfiles()
	{
		if (!isAllowEventHandler())
		{
			return null;
		}
		if (eventHandlers != null)
		{
			return eventHandlers;
		}
		else
		{
			// The map is stored before the list is read, so when external.event.handlers is absent
			// this call returns null but the next call returns the cached empty map.
			eventHandlers = new HashMap<String, EventHandlerProfile>();
			// Load configuration from property file
			String eventHandlerList = null;
			try
			{
				eventHandlerList = getConfigProperty("external.event.handlers", false);
			}
			catch (Exception e)
			{
			}
			if (eventHandlerList == null)
			{
				return null;
			}

			StringTokenizer st = new StringTokenizer(eventHandlerList, ",");
			while (st.hasMoreTokens())
			{
				try
				{
					String eventHandlerName = st.nextToken(); // Receiving
																// system name
					long type = Long.parseLong(getConfigProperty("external.event." + eventHandlerName + ".type", false));
					String className = getConfigProperty("external.event." + eventHandlerName + ".classname", false);
					String targetRepository = getConfigProperty("external.event." + eventHandlerName
							+ ".target.repository", false);
					String eventSyncInd = getConfigProperty("external.event." + eventHandlerName + ".sync", false);

					// Set passInDBSessionInd from config properties
					String passInDBSessionIndStr = getConfigProperty("external.event." + eventHandlerName
							+ ".passInDBSessionInd", false);

					EventHandlerProfile profile = new EventHandlerProfile(eventHandlerName, new Long(type), className,
							targetRepository, eventSyncInd, passInDBSessionIndStr);
					eventHandlers.put(eventHandlerName, profile);
				}
				catch (Exception e)
				{
					System.err.print("Incorrect event handler definition: " + e.getMessage());
				}

			}
		}

		return eventHandlers;
	}

	/* Async */
	public HashMap<String, EventHandlerProfile> getEventAsyncHandlerProfile()
	{
		return eventAsyncHandlers;
	}

	/* Sync */
	public HashMap<String, EventHandlerProfile> getEventSyncHandlerProfile()
	{
		return eventSyncHandlers;
	}

	public HashMap<String, EventhandlerProfileAMQP> getEventAsyncHandlersAMQP()
	{
		return eventAsyncHandlersAMQP;
	}

	public void setEventAsyncHandlersAMQP(HashMap<String, EventhandlerProfileAMQP> eventAsyncHandlersAMQP)
	{
		this.eventAsyncHandlersAMQP = eventAsyncHandlersAMQP;
	}

	public HashMap<String, EventhandlerProfileAMQP> getEventsyncHandlersAMQP()
	{
		return eventsyncHandlersAMQP;
	}

	public void setEventsyncHandlersAMQP(HashMap<String, EventhandlerProfileAMQP> eventsyncHandlersAMQP)
	{
		this.eventsyncHandlersAMQP = eventsyncHandlersAMQP;
	}

	/**
	 * Forces the lazy load first so a lookup works even before initEventHandlers has built the
	 * map; returns null when handlers are disabled or the name is unknown.
	 */
	public EventHandlerProfile getEventHandlerProfile(String eventHandlerName)
	{
		Object eventHandlerProfile = null;
		getEventHandlerProfiles();
		if (eventHandlers != null)
		{
			eventHandlerProfile = eventHandlers.get(eventHandlerName);
		}
		return (EventHandlerProfile) eventHandlerProfile;
	}

	/**
	 * @return the allowEventHandler
	 */
	public boolean isAllowEventHandler()
	{
		try
		{
			String flag = getConfigProperty("allow.external.event.handler", true);
			if (flag.equalsIgnoreCase("true"))
			{
				allowEventHandler = true;
			}
		}
		catch (Exception e2)
		{
			System.err.print("allow.external.event.handler is required.");
		}

		return allowEventHandler;
	}

	/**
	 * A non-null profile always allows the trigger; otherwise the global event handler flag decides.
	 * 
	 * @param eventHandlerProfile
	 *            - event handler profile to check
	 * @return the allowEventHandlerForRepo
	 */
	public boolean isAllowEventHandlerForRepo(EventHandlerProfile eventHandlerProfile)
	{
		boolean allowRepoEventTrigger = false;
		try
		{
			if (allowRepoEventTrigger == false && eventHandlerProfile != null)
			{
				allowRepoEventTrigger = true;
			}
			else
			{
				String flag = getConfigProperty("allow.external.event.handler", true);
				if (flag.equalsIgnoreCase("true"))
				{
					allowRepoEventTrigger = true;
				}
			}
		}
		catch (Exception e2)
		{
			System.err.print("allow.external.event.handler is required.");
		}

		return allowRepoEventTrigger;
	}

	/**
	 * Same lazy pattern as getEventHandlerProfiles but reading export.external.event.* keys, with
	 * no type or sync setting and passInDBSessionInd fixed to false; it does not depend on the
	 * allow flag.
	 */
	public HashMap<String, EventHandlerProfile> getExportEventHandlers()
	{
		if (exportEventHandlers != null)
		{
			return exportEventHandlers;
		}
		else
		{
			exportEventHandlers = new HashMap<String, EventHandlerProfile>();
			// Load configuration from property file
			String exportEventHandlerList = null;
			try
			{
				exportEventHandlerList = getConfigProperty("export.external.event.handlers", false);
			}
			catch (Exception e)
			{
			}
			// The empty map is already cached at this point, so a later call returns it rather
			// than null.
			if (exportEventHandlerList == null)
			{
				return null;

			}
			StringTokenizer st = new StringTokenizer(exportEventHandlerList, ",");
			while (st.hasMoreTokens())
			{
				try
				{
					String exportEventHandlerName = st.nextToken(); // Receiving
																	// system
																	// name
					String className = getConfigProperty(
							"export.external.event." + exportEventHandlerName + ".classname", false);
					String targetRepository = getConfigProperty(
							"export.external.event." + exportEventHandlerName + ".target.repository", false);

					String passInDBSessionIndStr = "false";

					// No event type code and no eventSyncInd for export handlers
					EventHandlerProfile profile = new EventHandlerProfile(exportEventHandlerName, null, className,
							targetRepository, null, passInDBSessionIndStr);
					exportEventHandlers.put(exportEventHandlerName, profile);
				}
				catch (Exception e)
				{
					System.err.print("Incorrect export event handler definition: " + e.getMessage());
				}

			}
		}

		return exportEventHandlers;
	}

	/**
	 * Builds group name to repository list from data.cache.load.repositories.groups, then merges
	 * data.cache.load.repositories into the Administrator entry. For example, groups
	 * "Sales,Administrator", data.cache.load.repositories.Administrator = "R3" and
	 * data.cache.load.repositories = "S1" give {Sales=..., Administrator="S1,R3"}.
	 */
	public HashMap<String, String> getDataCacheRepositoriesToLoad()
	{
		if (dataCacheRepositoriesToLoadList != null)
		{
			return dataCacheRepositoriesToLoadList;
		}

		dataCacheRepositoriesToLoadList = new HashMap<String, String>();
		String dataCacheList = null;
		try
		{
			dataCacheList = getConfigProperty("data.cache.load.repositories.groups", false);
		}
		catch (Exception e)
		{
		}

		// Second property lists the repositories cached for the Administrator group
		String systemDataCacheList = null;
		try
		{
			systemDataCacheList = getConfigProperty("data.cache.load.repositories", false);
		}
		catch (Exception e)
		{
		}

		// Both properties missing returns null, yet the empty map created above stays cached and
		// is returned on later calls.
		if (dataCacheList == null && systemDataCacheList == null)
		{
			return null;
		}
		if (dataCacheList != null)
		{
			StringTokenizer st = new StringTokenizer(dataCacheList, ",");
			while (st.hasMoreTokens())
			{
				try
				{
					String groupName = st.nextToken();
					// Uses the throwing lookup, so a group named in the list without its own
					// property is reported on stderr and left out of the map.
					String repoList = getConfigProperty("data." + "cache.load.repositories." + groupName);
					if (repoList != null)
					{
						dataCacheRepositoriesToLoadList.put(groupName, repoList);
					}
				}
				catch (Exception e)
				{
					System.err.print("Incorrect dataCacheRepositoriesToLoad definition: " + e.getMessage());
				}
			}
		}
		// Merge the Administrator-only list with the group list
		if (systemDataCacheList != null)
		{
			String groupName = "Administrator";
			String existingList = dataCacheRepositoriesToLoadList.get(groupName);
			if (existingList != null)
			{
				// The system list is placed first and the group's own list appended after a comma;
				// no duplicates are removed.
				systemDataCacheList = systemDataCacheList + "," + existingList;
			}
			dataCacheRepositoriesToLoadList.put(groupName, systemDataCacheList);
		}
		return dataCacheRepositoriesToLoadList;
	}

	// Finds the promotion configuration id for the given source repository
	public String getRepoPromoteItemsConfigId(String repoName, BmasterRepository masterRepo) throws Exception
	{
		if (repoName == null || repoName.equals(""))
		{
			return null;
		}

		if (masterRepo == null)
		{
			return null;
		}

		PromotionConfigObj promObj = new PromotionConfigObj(); // Repository
																// promotion
																// settings
																// object

		// Check JSON Properties, get promotion setting
		if (masterRepo.getJsonProperties() == null)
		{
			// Passing "" as the default means getConfig never returns null here; the trimmed check
			// below catches lists made only of blanks.
			String repoPromoteConfigListStr = getConfig("repo.promote.config.list", "");
			if (repoPromoteConfigListStr == null || repoPromoteConfigListStr.equals(""))
			{
				return null;
			}
			repoPromoteConfigListStr = repoPromoteConfigListStr.trim();
			if (repoPromoteConfigListStr.equals(""))
			{
				return null;
			}

			StringTokenizer st = new StringTokenizer(repoPromoteConfigListStr, ",");
			String config = "";
			String srcRepoName = "";
			while (st.hasMoreTokens())
			{
				config = st.nextToken(); // Exact promotion configuration
				// Each token names a config block, so token P1 reads
				// repo.promote.config.P1.srcRepo.name; the first block whose source repository
				// equals repoName is returned.
				srcRepoName = getConfig("repo.promote.config." + config + ".srcRepo.name", ""); // Name of source
																								// repository for this
																								// config
				if (repoName.equals(srcRepoName)) // Checking this given source
													// repository corresponds to
													// the actual promotion
													// config
				{
					return config;
				}
			}
			return null; // No promotion configuration required on given
							// repository
		}
		// JSON Property
		else
		{
			// Need to read JSON and get correct configuration mapping
			// for source repository
			JsonPropertiesReader.readPromotionJsonProperty(masterRepo.getJsonProperties(), promObj);
			// The caller's repoName is discarded from here on; only the repository name stored in
			// the JSON decides the match.
			repoName = promObj.getRepositoryName();
			promObj = null;
			if (repoName != null)
			{

				// Get the list of possible promotion configurations defined in
				// the system
				String repoPromoteConfigListStr = getConfig("repo.promote.config.list", "");
				if (repoPromoteConfigListStr == null || repoPromoteConfigListStr.equals(""))
				{
					return null;
				}
				repoPromoteConfigListStr = repoPromoteConfigListStr.trim();
				if (repoPromoteConfigListStr.equals(""))
				{
					return null;
				}

				StringTokenizer st = new StringTokenizer(repoPromoteConfigListStr, ",");
				String config = "";
				String srcRepoName = "";
				while (st.hasMoreTokens())
				{
					config = st.nextToken(); // Exact promotion configuration
					srcRepoName = getConfig("repo.promote.config." + config + ".srcRepo.name", ""); // Name of source
																									// repository for
																									// this config

					if (repoName.equalsIgnoreCase(srcRepoName))
					{
						EPIMLogger.getLogger(
								"Promotion configuration settings defined in the shared properties for source repository"
										+ config);
						return config;
					}

				}

				// Promotion mapping settings not defined in shared property
				// file; the repository name read from the database is returned
				EPIMLogger.getLogger(
						"No promotion configuration settings defined for the the source repository. repoName is fetched from database - "
								+ repoName);
				// With no matching config block, the JSON repository name is returned in place of
				// a config id, so callers can receive either kind of value from this method.
				return repoName;

			}
		}
		return null; // No promotion configuration required on given repository
	}

	/**
	 * Reads the job controller concurrency from the shared properties.
	 * 
	 * @return the configured concurrency, or 0 if not set or invalid
	 */
	public int getJobConcurrencySetting()
	{
		int retVal = 0;

		String settingStr = null;
		try
		{
			settingStr = getConfigProperty("job.controller.concurrency", false);
		}
		catch (Exception e)
		{
		}
		if (settingStr != null)
		{
			try
			{
				int setting = Integer.valueOf(settingStr.trim());
				retVal = setting;
			}
			catch (Exception e)
			{
				System.err.print("Incorrect job.controller.concurrency setting: " + settingStr);
			}
		}

		return retVal;
	}

	// Get status and attr to update use shared config properties - for
	// repository updates
	// (srcRepoStatusNameValMap with name val for status field in source
	// repository)
	public void loadRepoPromoteUpdateStatusAttrInfoHashMap(String repoPromoteConfig, String curStagRepoName,
			HashMap<String, String> srcRepoStatusNameValMap, HashMap<String, String> targetRepoStatusNameValMap,
			HashMap<String, String> otherStagAttrsToUpdateNameValMap,
			HashMap<String, String> otherProdAttrsToUpdateNameValMap,
                                    BmasterRepository masterRepo)
	{
                    // Promotion settings from the repository JSON properties
	if (masterRepo.getJsonProperties() != null) {
            PromotionConfigObj promObj = new PromotionConfigObj();
            try {
            	// Read JSON Property and populate promotion settings object
		JsonPropertiesReader.readPromotionJsonProperty(masterRepo.getJsonProperties(), promObj);
		//Load Stagging/Source Status List
		if (!promObj.getSrcUpdateStatus().isEmpty()) {
                    srcRepoStatusNameValMap.putAll(promObj.getSrcUpdateStatus());
                }
		srcRepoStatusNameValMap.forEach((k, v) -> System.out.println("Load Source Status from DB :   " + k + " : " + v));
		
		//Load target Status List
		if (!promObj.getTargetUpdateStatus().isEmpty()) {
		    targetRepoStatusNameValMap.putAll(promObj.getTargetUpdateStatus());
                }
		targetRepoStatusNameValMap.forEach((k, v) -> System.out.println("Load target Status from DB :    " + k + " :  " + v));
		
		//Load Staging/Source Attributes to update list
		if (!promObj.getSrcUpdateAttr().isEmpty()) {
                    otherStagAttrsToUpdateNameValMap.putAll(promObj.getSrcUpdateAttr());
                }
		otherStagAttrsToUpdateNameValMap.forEach((k, v) -> System.out.println("Load Staging/Source Attributes from DB :     " + k + " : " + v));
		//Load Production/Target Attributes to update list
		if (!promObj.getTargetUpdateAttr().isEmpty()) {
		    otherProdAttrsToUpdateNameValMap.putAll(promObj.getTargetUpdateAttr());
                }
		otherProdAttrsToUpdateNameValMap.forEach((k, v) -> System.out.println("Load Production/Target Attributes from DB :     " + k + " : " + v));
            } catch (Exception e) {
                // Any failure while reading the JSON is printed and the method returns with
                // whatever entries were copied before the failure.
                e.printStackTrace();
            }
	} else {
            String srcRepoUpdateStatusListStr = getConfig("repo.promote.config." + repoPromoteConfig + ".srcRepo.updateStatus.list");
            String key = "", name = "", val = "";
            if (srcRepoUpdateStatusListStr != null && !srcRepoUpdateStatusListStr.equals("")) {
                StringTokenizer st = new StringTokenizer(srcRepoUpdateStatusListStr, ",");
                while (st.hasMoreTokens()) {
                    key = st.nextToken();
                    // A key S1 in the status list reads ...srcRepo.updateStatus.S1.name and
                    // ...value; an entry with either part empty or missing is skipped.
                    name = getConfig("repo.promote.config." + repoPromoteConfig + ".srcRepo.updateStatus." + key + ".name", "");
                    val = getConfig("repo.promote.config." + repoPromoteConfig + ".srcRepo.updateStatus." + key + ".value", "");
                    if (!name.equals("") && !val.equals("")) {
                        srcRepoStatusNameValMap.put(name, val);
                    }
                }
            }
            String targetRepoUpdateStatusListStr = getConfig("repo.promote.config." + repoPromoteConfig + ".targetRepo.updateStatus.list");
            if (targetRepoUpdateStatusListStr != null && !targetRepoUpdateStatusListStr.equals("")) {
                StringTokenizer st = new StringTokenizer(targetRepoUpdateStatusListStr, ",");
                while (st.hasMoreTokens()) {
                    key = st.nextToken();
                    name = getConfig("repo.promote.config." + repoPromoteConfig + ".targetRepo.updateStatus." + key + ".name", "");
                    val = getConfig("repo.promote.config." + repoPromoteConfig + ".targetRepo.updateStatus." + key + ".value", "");
                    if (!name.equals("") && !val.equals("")) {
                        targetRepoStatusNameValMap.put(name, val);
                    }
                }
            }

            //Update other attributes values
            String rootRepoName = getConfig("repo.promote.config." + repoPromoteConfig + ".srcRepo.name");
            // Status maps are filled for any repository, but attribute updates apply only when the
            // current repository is the config's source repository, compared exactly and
            // case-sensitively.
            if (!rootRepoName.equals(curStagRepoName)) {
                return; // Not staging repository, cannot update other attributes
            }

            String srcRepoUpdateAttrListStr = getConfig("repo.promote.config." + repoPromoteConfig + ".srcRepo.updateAttr.list");
            if (srcRepoUpdateAttrListStr != null && !srcRepoUpdateAttrListStr.equals("")) {
                StringTokenizer st = new StringTokenizer(srcRepoUpdateAttrListStr, ",");
                while (st.hasMoreTokens()) {
                    key = st.nextToken();
                    name = getConfig("repo.promote.config." + repoPromoteConfig + ".srcRepo.updateAttr." + key + ".name", "");
                    val = getConfig("repo.promote.config." + repoPromoteConfig + ".srcRepo.updateAttr." + key + ".value", "");
                    if (!name.equals("") && !val.equals("")) {
                        // The marker [clear] in any case becomes an empty value, meaning the
                        // attribute is set to empty; a plain empty value is instead skipped by the
                        // check above.
                        if (val.equalsIgnoreCase("[clear]")) {
                            val = "";
                        }
                        otherStagAttrsToUpdateNameValMap.put(name, val);
                    }
                }
            }
            String targetRepoUpdateAttrListStr = getConfig("repo.promote.config." + repoPromoteConfig + ".targetRepo.updateAttr.list");
            if (targetRepoUpdateAttrListStr != null && !targetRepoUpdateAttrListStr.equals("")) {
                StringTokenizer st = new StringTokenizer(targetRepoUpdateAttrListStr, ",");
                while (st.hasMoreTokens()) {
                    key = st.nextToken();
                    name = getConfig("repo.promote.config." + repoPromoteConfig + ".targetRepo.updateAttr." + key + ".name", "");
                    val = getConfig("repo.promote.config." + repoPromoteConfig + ".targetRepo.updateAttr." + key + ".value", "");
                    if (!name.equals("") && !val.equals("")) {
                        if (val.equalsIgnoreCase("[clear]")) {
                            val = "";
                        }
                        otherProdAttrsToUpdateNameValMap.put(name, val);
                    }
                }
            }
        }
    }

	/**
	 * Looks in the configuration first and only falls back to the localized messages when the key
	 * is absent there.
	 */
	public String getPropFromConfigThanFromMessages(String key, Bsession bsession)
	{
		return getPropFromConfigThanFromMessages(key, bsession, null);
	}

	public String getPropFromConfigThanFromMessages(String key, Bsession bsession, String defaultValue)
	{
		String msg = null;
		try
		{
			// A key present in configuration with an empty value is returned as empty; only a null
			// result moves on to the message bundles.
			msg = getConfigProperty(key, false);
			if (msg == null)
			{
				msg = getMessageByLocale(key, bsession, defaultValue);
			}
			return msg;
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * Detects the server only by the jboss.server.base.dir system property being set to a
	 * non-empty value.
	 */
	public boolean isJboss()
	{
		boolean isJBossFlag = false;
		String jbossServerBaseDir = System.getProperty("jboss.server.base.dir");
		if (jbossServerBaseDir != null && ! jbossServerBaseDir.equals("")){
			isJBossFlag = true;
		}
		return isJBossFlag;
	}

	public ArrayList<Blanguage> getAllActiveLangObjList()
	{
		return allActiveLangObjList;
	}

	public void setAllActiveLangObjList(ArrayList<Blanguage> allActiveLangObjList)
	{
		this.allActiveLangObjList = allActiveLangObjList;
	}

	/**
	 * Re-reads the language list and registers a bundle per active language, like
	 * initLangMessageBundle, but without resetting defLanguageObj first. Bundles of languages no
	 * longer active stay in messageBundleHash; only the list is replaced.
	 */
	public void refreshLangInfoCache()
	{
		try
		{
			// The current default language's own bundle becomes the fallback for languages without
			// a bundle, falling back to the JVM-default-locale bundle if that fails.
			ResourceBundle defResourceBundle = safeGetBundle(MESSAGE_BUNDLE_NAME, langDefault);
			if (defResourceBundle == null)
			{
				defResourceBundle = safeGetBundle(MESSAGE_BUNDLE_NAME, null);
			}
			if (defResourceBundle == null)
			{
				System.err.println("refreshAllActiveLangObjList defResourceBundle is null ");
			}

			ArrayList<Blanguage> curAllActiveLangObjList = new ArrayList<Blanguage>();
			List<Blanguage> langObjList = AdminFacade.getNewInstance().loadLanguageList("sequenceNum", true);
			if (langObjList != null)
			{
				Iterator<Blanguage> langIter = langObjList.iterator();
				Blanguage langObj = null;
				while (langIter.hasNext())
				{
					langObj = langIter.next();
					if (langObj.getActiveInd() == null || langObj.getActiveInd().longValue() != 1L)
					{
						continue; // Only active languages
					}
					curAllActiveLangObjList.add(langObj);
					ResourceBundle resourceBundle = safeGetBundle(MESSAGE_BUNDLE_NAME, langObj.getExtension());
					messageBundleHash.put(langObj.getExtension(), resourceBundle);

					if (resourceBundle == null)
					{
						messageBundleHash.put(langObj.getExtension(), defResourceBundle);
					}

					System.err.println("Info: refresh Loaded message resourceBundle for extension: " + langObj.getExtension());

					if (langObj.getDefaultInd() != null && langObj.getDefaultInd().longValue() == 1L)
					{
						defLanguageObj = langObj;
						langDefault = defLanguageObj.getExtension();
						System.err.println("Info: refresh default language extension: " + langDefault);
					}
				}
			}
			if (allActiveLangObjList != null)
			{
				// The old list object is emptied before being replaced, so a caller still holding
				// the list from getAllActiveLangObjList sees it become empty.
				allActiveLangObjList.clear();
			}
			allActiveLangObjList = curAllActiveLangObjList;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public Blanguage getDefLanguageObj()
	{
		return defLanguageObj;
	}

	/**
	 * Only the exact lowercase text true maps to "1"; a missing or empty property also gives "1"
	 * through the default, while TRUE or any other value gives "0".
	 */
	public String getMultiLangInd()
	{
		String multiLangStr = this.getConfig("allowRegionalLogin", "true");
		if (multiLangStr.equals("true"))
		{
			return "1";
		}
		else
		{
			return "0";
		}
	}

	/**
	 * Returns whatever is registered for the extension, or null if none; unlike the message
	 * lookups, it does not fall back to the default bundle.
	 */
	public ResourceBundle getResourceBundle(String langExt)
	{
		return messageBundleHash.get(langExt);
	}

	/**
	 * Clears the cached bundles and settings and loads them again.
	 */
	public synchronized void reLoadEnviroment()
	{
		ResourceBundle.clearCache();

		// RELOAD Config & resource bundles
		messageBundleHash = new HashMap<String, ResourceBundle>();
		langDefault = null;
		allActiveLangObjList = new ArrayList<Blanguage>();
		defLanguageObj = null;
		fromAppList = new ArrayList<String>();
		eventHandlers = null;
		eventAsyncHandlers = null;
		eventSyncHandlers = null;
		exportEventHandlers = null;
		eventsyncHandlersAMQP = null;
		eventAsyncHandlersAMQP = null;
		allowEventHandler = false;
		dataCacheRepositoriesToLoadList = null;
		entries = new Hashtable<String, Object>();
		configBundle = safeGetBundle(CONFIG_BUNDLE_NAME, null);
		initEventHandlers();
		initDefMessageBundle();
		initServerConfigProperties();
		initLangMessageBundle();
		initAMQPItemTopicMsgConfig();
	}

	/**
	 * Lists the keys of the config bundle, including keys it inherits from parent bundles; keys
	 * that exist only in serverConfigPropMap are not included.
	 */
	public List<String> getKeys()
	{

		return Collections.list(configBundle.getKeys());
	}

	/**
	 * @return the ampqItemTopicMsgEnabled
	 */
	public boolean isAmpqItemTopicMsgEnabled()
	{
		return ampqItemTopicMsgEnabled;
	}

	/**
	 * @return the ampqItemStoreTopicMsgRepoNameMap
	 */
	public HashMap<String, String> getAmpqItemStoreTopicMsgRepoNameMap()
	{
		return ampqItemStoreTopicMsgRepoNameMap;
	}

	/**
	 * @return the ampqItemStoreTopicMsgIncludeDataInd
	 */
	public boolean isAmpqItemStoreTopicMsgIncludeDataInd()
	{
		return ampqItemStoreTopicMsgIncludeDataInd;
	}

	/**
	 * @return the ampqItemPromoteTopicMsgRepoNameMap
	 */
	public HashMap<String, String> getAmpqItemPromoteTopicMsgRepoNameMap()
	{
		return ampqItemPromoteTopicMsgRepoNameMap;
	}

	/**
	 * @return the ampqItemPromoteTopicMsgIncludeDataInd
	 */
	public boolean isAmpqItemPromoteTopicMsgIncludeDataInd()
	{
		return ampqItemPromoteTopicMsgIncludeDataInd;
	}

	/**
	 * Parsed by initAMQPItemTopicMsgConfig; it is 1 unless a parseable msgBatchSize was configured
	 * while the feature was enabled.
	 */
	public int getAmpqItemPromoteTopicMsgBatchSize()
	{
		return ampqItemPromoteTopicMsgBatchSize;
	}

	/**
	 * Format of the language description column in code set import/export.
	 * 
	 * @return the format code, "XML" by default
	 */
	public String getCodeSetImportExportLangInfoFormatCode()
	{
		return getConfig("codeSet.importExport.detail.langDescription.fileColumn.format", "XML");
	}

	/**
	 * Language description from XML
	 * 
	 * @return true/false
	 */
	public boolean isCodeSetImportExportLangInfoXMLFormat()
	{
		String langInfoFormatCode = getConfig("codeSet.importExport.detail.langDescription.fileColumn.format", "XML");
		if (langInfoFormatCode.equalsIgnoreCase("XML"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Finds a handler profile targeting the repository, searching sync handlers first and skipping
	 * those named amqp, then async handlers where amqp-named ones are not skipped. Matching is
	 * exact on target repository, and since HashMap order is unspecified, the profile returned
	 * among several matches is not fixed.
	 */
	public EventHandlerProfile getEventhandlerValues(String repoName)
	{
		EventHandlerProfile eh = null;

		if (repoName == null || repoName.equals(""))
		{
			return eh;
		}

		if (this.eventSyncHandlers != null && this.eventSyncHandlers.size() > 0)
		{
			for (Map.Entry<String, EventHandlerProfile> entry : this.eventSyncHandlers.entrySet())
			{
				eh = entry.getValue();
				if (eh != null && eh.getName() != null)
				{
					if (eh.getName().equalsIgnoreCase("amqp"))
					{
						continue;
					}
					if (eh.getTargetRepository() != null && eh.getTargetRepository().equals(repoName))
					{
						return eh;
					}
				}

			}
		}
		if (this.eventAsyncHandlers != null)
		{
			for (Map.Entry<String, EventHandlerProfile> entry : this.eventAsyncHandlers.entrySet())
			{
				eh = entry.getValue();
				if (eh != null && eh.getTargetRepository() != null && eh.getTargetRepository().equals(repoName))
				{
					return eh;
				}
			}
		}
		return null;

	}

	/**
	 * Matches a target repository of allrepositories in any case, an exact name, or any target
	 * containing repoName as a substring. For repoName Items, the targets "Products,Items" and
	 * "ItemsArchive" both match. Sync AMQP handlers are searched before async ones.
	 */
	public EventhandlerProfileAMQP getEventhandlerAMQPValues(String repoName)
	{
		EventhandlerProfileAMQP eh = null;

		if (repoName == null || repoName.equals(""))
		{
			return eh;
		}

		if (this.eventsyncHandlersAMQP != null)
		{

			for (Map.Entry<String, EventhandlerProfileAMQP> entry : this.eventsyncHandlersAMQP.entrySet())
			{
				eh = entry.getValue();
				if (eh != null && eh.getTargetRepository() != null
						&& (eh.getTargetRepository().equalsIgnoreCase("allrepositories")
								|| eh.getTargetRepository().equals(repoName) || eh.getTargetRepository().indexOf(repoName) != -1))
				{
					return eh;
				}
			}
		}
		if (this.eventAsyncHandlersAMQP != null)
		{

			for (Map.Entry<String, EventhandlerProfileAMQP> entry : this.eventAsyncHandlersAMQP.entrySet())
			{
				eh = entry.getValue();
				if (eh != null && eh.getTargetRepository() != null
						&& (eh.getTargetRepository().equalsIgnoreCase("allrepositories")
								|| eh.getTargetRepository().equals(repoName) || eh.getTargetRepository().indexOf(repoName) != -1))
				{
					return eh;
				}
			}
		}
		return null;

	}

	/**
	 * After this runs, getConfigProperty consults the loaded map before the config bundle; if
	 * loading fails, the previous map stays in use.
	 */
	public void initServerConfigProperties()
	{
		try
		{
			serverConfigPropMap = AdminFacade.getNewInstance().loadServerConfigPropertyMap();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}

	/**
	 * An empty or null locale returns the default language bundle; an unknown non-empty locale
	 * returns null rather than falling back, since a HashMap lookup yields null instead of
	 * throwing.
	 */
	public ResourceBundle getMessagesByLanguage(String localeStr, boolean throwException) throws Exception
	{
		try
		{
			if (localeStr == null || localeStr.equals(""))
			{
				ResourceBundle bundle = messageBundleHash.get(langDefault);
				return messageBundleHash.get(langDefault);
			}
			else
			{
				return messageBundleHash.get(localeStr);
			}

		}
		catch (Exception e)
		{
			try
			{
				return messageBundleHash.get(langDefault);
			}
			catch (Exception e1)
			{
				if (throwException)
				{
					throw e1;
				}
				else
				{
					return null;
				}
			}
		}

	}

}
