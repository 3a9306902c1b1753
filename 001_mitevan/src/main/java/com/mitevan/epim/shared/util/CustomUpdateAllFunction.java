/*
 * Contract for a pluggable calculation. doInit does one-time setup for a session, and
 * doCalculation returns a map of string values for a master repository object, using
 * format-attribute lookups by id and name, the updated attribute id and the old row values.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;

import java.util.HashMap;

public interface CustomUpdateAllFunction {
	
	/**
	 * Only set up stuff like arrays once
	 * @param sess
	 */
	public boolean doInit(Bsession sess);

	public HashMap<String, String> doCalculation(MasterRepositoryObject mr,
			HashMap<Long, BformatAttr> formatAttrIdMap,
			HashMap<String, BformatAttr> formatAttrNameMap, Long updatedAttrId,
			String argsUpdated, HashMap<String, String> oldRowValues,
			Bsession sess) throws Exception;
	

}
