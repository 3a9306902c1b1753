/*
 * Base for workflow condition functions that supplies the shared facade logger and leaves
 * doCondition abstract, so each subclass supplies its own check.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseWorkFlowConditionFunction implements CustomWorkFlowConditionInterface {
	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade"); 
	
	public EPIMLogger getLogger() {
		return logger;
	}
	
	/**
	 * Receives the master-detail object and its id, the affected item ids, the transition name, a
	 * trigger type code and string condition parameters; it returns a boolean, and any exception
	 * propagates to the caller.
	 */
	public abstract boolean doCondition(MasterDetailObject masterDetailObj, 
			Long masterDetailObjId, ArrayList<Long> itemIdList, String transitionName,
			int triggeredByType, HashMap<String, String> conditionParams, Bsession bSession) throws Exception;
}
