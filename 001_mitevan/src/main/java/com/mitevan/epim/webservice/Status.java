/*
 * Holds a status code string and a StatusMessage, and reads the message's integer status to tell
 * whether a sync job completed or ended in one of three failure states, using the job-state values
 * in EPIMConstants.
 */
package com.mitevan.epim.webservice;

import com.mitevan.epim.shared.util.EPIMConstants;

public class Status {
	private String StatusCode;
	private StatusMessage StatusMessage;
	/**
	 * @return the statusCode
	 */
	public String getStatusCode() {
		return StatusCode;
	}
	/**
	 * @param statusCode the statusCode to set
	 */
	public void setStatusCode(String statusCode) {
		StatusCode = statusCode;
	}
	/**
	 * @return the statusMessage
	 */
	public StatusMessage getStatusMessage() {
		return StatusMessage;
	}
	/**
	 * @param statusMessage the statusMessage to set
	 */
	public void setStatusMessage(StatusMessage statusMessage) {
		StatusMessage = statusMessage;
	}
	/**
	 * @return the isSyncInSucessful
	 */
	public boolean isSyncInSucessful() {
		// True only when the message and its status are both set and the status equals
		// SYNC_JOB_COMPLETED; a missing message or status gives false.
		if (StatusMessage != null && StatusMessage.getStatus() != null && StatusMessage.getStatus().intValue() == EPIMConstants.SYNC_JOB_COMPLETED.intValue()) {
			return true;
		}
		return false;
	}
	/**
	 * @return the isSyncInFailed
	 */
	public boolean isSyncInFailed() {
		// Abort attempt, aborted and error all count as failure, so a null message or status
		// counts as neither success nor failure.
		if (StatusMessage != null && StatusMessage.getStatus() != null && (StatusMessage.getStatus().intValue() == EPIMConstants.SYNC_JOB_ABORT_ATTEMPT.intValue() || 
				StatusMessage.getStatus().intValue() == EPIMConstants.SYNC_JOB_ABORTED.intValue() || 
				StatusMessage.getStatus().intValue() == EPIMConstants.SYNC_JOB_ERROR.intValue())) {
			return true;
		}
		return false;
	}
}
