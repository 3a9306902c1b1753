/*
 * Decides, on each call to perform, whether to start a search-index population through the jobs
 * facade, running it at most once per configured interval. All state is static and shared by every
 * caller: a system session, an enabled flag and interval read from server properties, and the time
 * of the last run. Class initialization runs initEnv, which logs in and reads job.controller.type;
 * type 2 makes perform return at once. reloadElasticSearchProperties forces the server properties
 * to be read again.
 */
package com.mitevan.epim.shared.service;

import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.util.logging.Level;

/**
 * This class is the logic controller for elastic search population. 
 * It uses a configurable interval to see if elastic search population should be called.
 * It is not a scheduled job which is used to perform an update at a specific scheduled time.
 */
public class ElasticSearchController {
	
	/**
	 * This 30-minute value is also used when the interval property is absent, unparsable or under
	 * 6000 ms.
	 */
	private static long ELASTIC_SEARCH_POP_INTERVAL_DEFAULT = 1800000l; // default to 30 min
	private static long elasticSearchInterval = ELASTIC_SEARCH_POP_INTERVAL_DEFAULT;
	private static boolean elasticSearchEnabled = false;
	private static EPIMLogger ejbLogger = null;
	private static Bsession bsession = null;
	private static JobsFacade jobsFacade = null;
	/**
	 * Zero means no run yet, so the first enabled call to perform runs at once.
	 */
	private static long lastExcutionTime = 0;
	private static int controllerType = 0;	// keep this default
	/**
	 * Static fields initialize in textual order, so initEnv runs after the fields above are set,
	 * and initInfoLoaded below is set to false only afterwards; initEnv must not set it or the
	 * value would be overwritten.
	 */
	private static boolean initEnvFlag = initEnv();
	private static boolean initInfoLoaded = false;
	
	public static boolean initEnv() {
		ejbLogger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.ejb");
		ejbLogger.log(Level.FINE, "start");
		jobsFacade = JobsFacade.getInstance();
		String controllerTypeStr = EnvironmentManager.getInstance().getConfig("job.controller.type", String.valueOf(0));
		// A non-numeric setting throws NumberFormatException here, which during class
		// initialization makes the class fail to load.
		controllerType = Integer.valueOf(controllerTypeStr);
		ejbLogger.log(Level.FINE, "controllerType: "+controllerType);
		loadSysUser();
		return true;
	}
	
	/**
	 * A failed login leaves bsession null; perform and reloadElasticSearchProperties retry it
	 * before reading properties.
	 */
	private static synchronized void loadSysUser() {
		try {
			bsession = EPIMUtility.loginAsSystem();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Skips the work unless nothing is loaded yet or a reload is forced. Clearing initInfoLoaded
	 * first means an exception leaves it false, so the next perform tries again. The interval
	 * property is in seconds: "600" gives 600000 ms, while "5" gives 5000 ms, which is under 6000
	 * and falls back to 1800000. A missing value makes parseLong throw, which also falls back.
	 * When search is disabled the interval keeps its previous value.
	 */
	private static synchronized void loadElasticSearchProperties(boolean reload) {
		if (!initInfoLoaded || (reload == true)) {
			initInfoLoaded = false;
			try {				
				// check if ELASTIC_SEARCH_ENABLED is on DB, If not, then it still the default value: false
				elasticSearchEnabled = false;
				
				String propertyKey = "ELASTIC_SEARCH_ENABLED";
				propertyKey = propertyKey.toUpperCase();
				BserverProperty elasticSearchEnabledProp = AdminFacade.getInstance().getServerProperty(propertyKey, bsession);
				if (elasticSearchEnabledProp != null && elasticSearchEnabledProp.getPropertyValue() != null) {
					if (elasticSearchEnabledProp.getPropertyValue().equalsIgnoreCase("true")) {
						elasticSearchEnabled = true;
					}
				}

				if (elasticSearchEnabled) {
					// check if ELASTIC_SEARCH_POPULATION_INTERVAL is on DB, If not, initialize it with default
					propertyKey = "ELASTIC_SEARCH_POPULATION_INTERVAL";
					propertyKey = propertyKey.toUpperCase();
					BserverProperty elasticSearchIntervalProp = AdminFacade.getInstance().getServerProperty(propertyKey, bsession);
					if (elasticSearchIntervalProp == null) {
						elasticSearchInterval = ELASTIC_SEARCH_POP_INTERVAL_DEFAULT;
					} else {
						String itervalStr = elasticSearchIntervalProp.getPropertyValue();
						try {
							long intTmp = Long.parseLong(itervalStr);
							elasticSearchInterval = intTmp*1000; // ms
							System.err.println("elasticSearchInterval = "+elasticSearchInterval);
						} catch (Exception ex) {
							ex.printStackTrace();
							elasticSearchInterval = ELASTIC_SEARCH_POP_INTERVAL_DEFAULT;
						}
						
						if (elasticSearchInterval < 6000L) {
							elasticSearchInterval = ELASTIC_SEARCH_POP_INTERVAL_DEFAULT;
						}
					}
				}
				
				initInfoLoaded = true;
			} catch (Exception ex) {
				ejbLogger.severe(ex);
			}
		}
	}
	
	public static void perform() {
		// Fast exit once properties are loaded and search is disabled, before any locking.
		if (initInfoLoaded && elasticSearchEnabled == false) {
			return;
		}
		
		// Controller type 2 stops the controller even when search is enabled.
		if (controllerType == 2) {
			// do nothing.
			return;
		}
		if (bsession == null) {
			loadSysUser();
		}
		
		if (initInfoLoaded == false) {
			loadElasticSearchProperties(false);
		}
		
		if (elasticSearchEnabled == false) {
			ejbLogger.log(Level.FINE, "ElasticSearchController is not enbaled!");
			return;
		}
		
		boolean doIt = false;
		long rightNow = System.currentTimeMillis();
		ejbLogger.log(Level.FINE, "ElasticSearchController is called at: "+String.valueOf(rightNow));
		if (lastExcutionTime == 0L) {
			doIt = true;
		} else {
			long timeDiff = rightNow - lastExcutionTime;
			ejbLogger.log(Level.FINE, "timeDiff is "+timeDiff);
			// With an interval of 600000 and a last run at time T, a call at T+599999 is skipped
			// and one at T+600000 runs.
			if (timeDiff >= elasticSearchInterval) {
				doIt = true;
			}
		}
		
		if (doIt == false) {
			return;
		}

		// The run time is stored before the population starts, so a population that fails or
		// throws is not retried until a full interval has passed.
		lastExcutionTime = rightNow;
		ejbLogger.log(Level.FINE, "ElasticSearchController is excuted at: "+String.valueOf(rightNow));
		long timeStamp = System.currentTimeMillis();
		
		try {
			// A false result or an exception is only logged; nothing here retries it.
			boolean ret = jobsFacade.doSearchPopulation(bsession);
			if (ret == true) {
				ejbLogger.log(Level.FINE, "ElasticSearchController doSearchPopulation pTime =  "+(System.currentTimeMillis()-timeStamp));
			} else {
				ejbLogger.severe("ElasticSearchController fail to doSearchPopulation pTime =  "+(System.currentTimeMillis()-timeStamp));
			}
		} catch (Exception ex) {
			ejbLogger.severe("ElasticSearchController fail to doSearchPopulation pTime =  "+(System.currentTimeMillis()-timeStamp));
			ejbLogger.severe(ex);
			ex.printStackTrace();
		}		
	}
	/**
	 * Forces the properties to be read again; the last run time is kept, so a new interval counts
	 * from the previous run.
	 */
	public static void reloadElasticSearchProperties() {
		System.err.println(" -- reloadElasticSearchProperties");
		if (bsession == null) {
			loadSysUser();
		}
		
		loadElasticSearchProperties(true);
		System.err.println(" ++ reloadElasticSearchProperties");
	}
}
