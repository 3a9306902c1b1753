/*
 * Base for custom actions. initializeActionStart, which subclasses can't override, records the
 * session of the user who started the action and logs in as the system user. Subclasses then read
 * both sessions through the protected getters.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;

/**
 * @description Custom action engine to perform custom action
 */
public abstract class CustomActionEngine implements BaseCustomActionEngine{
	protected static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	
	protected Bsession systemSession = null;
	protected Bsession actionStarterSession = null;
	/**
	 * Read from configuration when the object is created, with "WINDOWS-1251" as the fallback.
	 */
	protected String encoding = EnvironmentManager.getInstance().getConfig("default.encoding", "WINDOWS-1251");
	
	
	
	@Override
	public final void initializeActionStart(Bsession actionStarterSession){
		this.actionStarterSession = actionStarterSession;
		try {
			// A failed system login is logged but not rethrown, which leaves systemSession null
			// for the subclass.
			this.systemSession =  EPIMUtility.loginAsSystem();
		} catch (Exception ex) {
			this.getLogger().severe("Error get login session.");
			this.getLogger().severe(ex);
		}
	}
	
	protected EPIMLogger getLogger(){
		return CustomActionEngine.logger;
	}
	
	protected Bsession getSystemBsession(){
		return this.systemSession;
	}
	
	protected Bsession getActionStarterSession(){
		return this.actionStarterSession;
	}
	
}
