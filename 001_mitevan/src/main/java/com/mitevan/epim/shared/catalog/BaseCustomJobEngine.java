/*
 * Declares the hooks of a custom job engine across three phases of a job run, job, batch and
 * finalize: each phase has an initialize method taking the job diagram id and two Bsession
 * objects, a do method for the work, and batch and finalize have end methods.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bsession;

public interface BaseCustomJobEngine {

	public void initializeJobStart(long jobDiagramId, BjobHistory bjobHistoryObj, Bsession bsession, Bsession  newSession);

	public void initializeBatchStart(long jobDiagramId, long batchId, Bsession bsession, Bsession  newSession);

	public void initializeFinalizeStart(long jobDiagramId, Bsession bsession, Bsession  newSession);

	public void finalizeEnd();
	
	public void batchEnd();
	
	public int doJob(String parameter, Bjob bJobObj, BjobHistory bJobHistoryObj) throws Exception;

	public boolean doJobBatch(String jobHistoryId, String batchNumber) throws Exception;

	public boolean doJobFinalize(String jobHistoryId, Bjob bJobObj, BjobHistory bJobHistoryObj) throws Exception;
}
