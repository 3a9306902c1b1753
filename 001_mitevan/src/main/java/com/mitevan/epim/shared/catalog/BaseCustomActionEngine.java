package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.model.Bsession;

/**
 * doWork gets only a String, so the session reaches the engine only through initializeActionStart.
 */
public interface BaseCustomActionEngine {

	public void initializeActionStart(Bsession bsession);
	
    /**
     * Do user defined work.
     *
     * @param parameter the parameter for the user defined work
     *
     * @return details of what happened.
     */
    public String doWork(String parameter) throws Exception;
}
