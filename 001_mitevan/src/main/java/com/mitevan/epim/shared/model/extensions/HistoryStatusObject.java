/*
 * Holds the validation and sync-in details of a job history record: two timestamps and two status
 * texts. The status setters take a numeric status code and an optional message id, and turn them
 * into display text through the static getStatus. getStatus switches on a job-type code to pick
 * the set of status constants for that family of jobs. It then matches the status code against
 * that set with an if/else chain, and looks most results up as message keys through the shared
 * EnvironmentManager. Because the text is resolved when the setter runs, the getters return that
 * stored text and do no further lookup.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.sql.Timestamp;

/**
 * A plain mutable holder with no synchronization. The dates are stored as given, while the status
 * fields only ever receive text built by getStatus, never a raw code.
 */
public class HistoryStatusObject {
	
	/**
	 * A single EnvironmentManager shared by every instance and by the static getStatus. It is
	 * fetched once, when the class is initialized, so getStatus can be called without creating an
	 * object.
	 */
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	
	/**
	 * The date fields start as null and stay null until their setters run. Callers reading them
	 * must handle null.
	 */
	private Timestamp validationDate = null;
	private Timestamp syncInDate = null;
	
	/**
	 * Each status field holds the text produced by getStatus, not the status number. Its getter
	 * returns null until the matching setter has been called at least once.
	 */
	private String validationStatus = null;
	private String syncInStatus = null;
	
	public void setValidationDate(Timestamp validationDate) {
		this.validationDate = validationDate;
	}

	public Timestamp getValidationDate() {
		return validationDate;
	}

	public void setSyncInDate(Timestamp syncInDate) {
		this.syncInDate = syncInDate;
	}

	public Timestamp getSyncInDate() {
		return syncInDate;
	}

	//return the description associated to the status number
	public String getSyncInStatus() {
		// Returns null if setSyncInStatus was never called, or "" if it was called with a code
		// that no branch of getStatus recognized.
		return syncInStatus;
	}

	//return the description associated to the status number
	public String getValidationStatus() {
		// The value here was fixed when setValidationStatus ran. A later change of locale in
		// EnvironmentManager does not update it until the setter is called again.
		return validationStatus;
	}
	
	/**
	 * Resolves the code right away and keeps only the resulting text, so the statusId and
	 * messageId are not kept on the object. Calling it again overwrites the earlier text.
	 */
	public void setValidationStatus(Long statusId, String messageId) {
		this.validationStatus = getStatus(EPIMConstants.JOB_TYPE_CODE_SYNC_IN, statusId, messageId);
	}
	
	/**
	 * Like setValidationStatus, it stores only the text from getStatus and replaces any value set
	 * before. The job-type constant passed in decides which group of status constants statusId is
	 * matched against.
	 */
	public void setSyncInStatus(Long statusId, String messageId) {
		this.syncInStatus = getStatus(EPIMConstants.JOB_TYPE_CODE_VALIDATION, statusId, messageId);
	}
	
	/**
	 * Static, so it can format any job's status without an instance. The job type picks a case
	 * group. A null jobStatus in any group gives the "job.status.undefined" message. Otherwise the
	 * first matching branch sets the text, and an unmatched code leaves the initial "". messageId
	 * is read in only one branch, the import-config step of the sync-in group, and is ignored
	 * everywhere else.
	 */
	public static String getStatus(int jobType, Long jobStatus, String messageId) {
		// Starts as "" so the method returns an empty string, not null, when the job type is known
		// but the status code matches no branch in that group.
		String status = "";
		// A switch on a primitive int needs every case label to be a compile-time constant, and no
		// two labels may share a value, or the class will not compile. Several job types are
		// stacked on one body where they share a status set.
		switch (jobType) {
			// Publish jobs use their own PUBLISH_JOB_* codes. Four of them (transmitting, pending
			// response, response received, critical and non-critical failure) return fixed English
			// strings rather than message keys, so those texts do not follow the locale.
			case EPIMConstants.JOB_TYPE_CODE_SYNC_OUT:
				// Each group checks for null before calling longValue, which would throw a
				// NullPointerException on a null Long.
				if (jobStatus == null)
					status = envMgr.getMessageByLocale("job.status.undefined", null);
				else {
					// The comparison unboxes both sides with longValue. Using == on two Long
					// objects would compare references, and distinct boxed instances with equal
					// values would then fail to match. The chain stops at the first match, so if
					// two constants in a group ever share a value, the earlier branch decides the
					// text.
					if (jobStatus.longValue() == EPIMConstants.PUBLISH_JOB_PROCESSING.longValue())
						status = envMgr.getMessageByLocale("job.status.running", null);
					else if (jobStatus.longValue() == EPIMConstants.PUBLISH_JOB_ABORTING.longValue())
						status = envMgr.getMessageByLocale("job.status.abort.attempt", null);
					else if (jobStatus.longValue() == EPIMConstants.PUBLISH_JOB_ABORT_ATTEMPT.longValue())
						status = envMgr.getMessageByLocale("job.status.abort.attempt", null);
					else if (jobStatus.longValue() == EPIMConstants.PUBLISH_JOB_TRANSMITTING.longValue())
						status = "Transmitting";
					else if (jobStatus.longValue() == EPIMConstants.PUBLISH_JOB_PENDING_RESPONSE.longValue())
						status = "Pending Response";
					else if (jobStatus.longValue() == EPIMConstants.PUBLISH_JOB_QUEUE.longValue())
						status = envMgr.getMessageByLocale("job.status.queued", null);
					else if (jobStatus.longValue() == EPIMConstants.PUBLISH_JOB_COMPLETE.longValue())
						status = envMgr.getMessageByLocale("job.status.complete", null);
					else if (jobStatus.longValue() == EPIMConstants.PUBLISH_JOB_RESPONSE_RECEIVED.longValue())
						status = "Response Received";
					else if (jobStatus.longValue() == EPIMConstants.PUBLISH_JOB_ERROR.longValue())
						status = envMgr.getMessageByLocale("job.status.error", null);
					else if (jobStatus.longValue() == EPIMConstants.PUBLISH_JOB_CRITICAL_FAILURE.longValue())
						status = "Critical Failure";
					else if (jobStatus.longValue() == EPIMConstants.PUBLISH_JOB_NON_CRITICAL_FAILURE.longValue())
						status = "Non Critical Failure";
					else if (jobStatus.longValue() == EPIMConstants.PUBLISH_JOB_ABORT.longValue())
						status = envMgr.getMessageByLocale("job.status.aborted", null);
				}
				// Every group ends in break. Without it, control would fall into the next case's
				// body and overwrite status with that group's mapping.
				break;
			// These four job types share the SYNC_JOB_* status set. Every intermediate step is
			// shown as the running message, " - ", and a step message. For example, if the bundle
			// gives "Running" and "Media Sync", SYNC_JOB_MEDIA_SYNC yields "Running - Media Sync".
			case EPIMConstants.JOB_TYPE_CODE_SYNC_IN:
			case EPIMConstants.JOB_TYPE_CODE_SYNC_IN_SQLSVR:
			case EPIMConstants.JOB_TYPE_CODE_SYNC_IN_BUNDLE:
			case EPIMConstants.JOB_TYPE_CODE_IMPORT_STREAM:
				if (jobStatus == null)
					status = envMgr.getMessageByLocale("job.status.undefined", null);
				else {
					// Running and abort-attempt come first, then the step-specific codes, then
					// queue, completed, error and aborted. Keep new step codes inside this chain
					// so they are tested before the method falls through with "".
					if (jobStatus.longValue() == EPIMConstants.SYNC_JOB_RUNNING.longValue())
						status = envMgr.getMessageByLocale("job.status.running", null);
					else if (jobStatus.longValue() == EPIMConstants.SYNC_JOB_ABORT_ATTEMPT.longValue())
						status = envMgr.getMessageByLocale("job.status.abort.attempt", null);
					else if (jobStatus.longValue() == EPIMConstants.SYNC_JOB_READ_RMT_DATA.longValue())
						status = envMgr.getMessageByLocale("job.status.running", null) + " - " + envMgr.getMessageByLocale("job.status.history.reading.remote", null);
					else if (jobStatus.longValue() == EPIMConstants.SYNC_JOB_MEDIA_SYNC.longValue())
						status = envMgr.getMessageByLocale("job.status.running", null) + " - " + envMgr.getMessageByLocale("job.status.history.media.sync", null);
					else if (jobStatus.longValue() == EPIMConstants.SYNC_JOB_LINK_SYNC.longValue())
						status = envMgr.getMessageByLocale("job.status.running", null) + " - " + envMgr.getMessageByLocale("job.status.history.link.sync", null);
					else if (jobStatus.longValue() == EPIMConstants.SYNC_JOB_SNAPSHOT_SYNC.longValue())
						status = envMgr.getMessageByLocale("job.status.running", null) + " - " + envMgr.getMessageByLocale("job.status.history.build.snapshot", null);
					else if (jobStatus.longValue() == EPIMConstants.SYNC_JOB_VALIDATION_SYNC.longValue())
						status = envMgr.getMessageByLocale("job.status.running", null) + " - " + envMgr.getMessageByLocale("job.status.history.validation.sync", null);
					else if (jobStatus.longValue() == EPIMConstants.SYNC_JOB_POST_PLT_CALLOUT_RUNNING.longValue())
						status = envMgr.getMessageByLocale("job.status.running", null) + " - " + envMgr.getMessageByLocale("job.status.history.import.config.postPlt", null);
					else if (jobStatus.longValue() == EPIMConstants.SYNC_JOB_IMPORT_CONFIG_RUNNING.longValue()) {
						// The import-config step is the only branch that appends the caller's
						// messageId. It is added after a single space, so a messageId of "ABC"
						// gives the running/step text followed by " ABC".
						status = envMgr.getMessageByLocale("job.status.running", null) + " - " + envMgr.getMessageByLocale("job.status.history.import.config.sync", null);
						// If messageId is null, nothing is appended, which avoids the literal text
						// "null" that string concatenation would otherwise add.
						if (messageId != null)
							status += " " + messageId;
					}
					else if (jobStatus.longValue() == EPIMConstants.SYNC_JOB_QUEUE.longValue())
						status = envMgr.getMessageByLocale("job.status.queued", null);
					else if (jobStatus.longValue() == EPIMConstants.SYNC_JOB_COMPLETED.longValue())
						status = envMgr.getMessageByLocale("job.status.complete", null);
					else if (jobStatus.longValue() == EPIMConstants.SYNC_JOB_ERROR.longValue())
						status = envMgr.getMessageByLocale("job.status.error", null);
					else if (jobStatus.longValue() == EPIMConstants.SYNC_JOB_ABORTED.longValue())
						status = envMgr.getMessageByLocale("job.status.aborted", null);
				}
				break;
			// Validation and exchange-template validation share the VALIDATION_JOB_* set. Unlike
			// the sync-in group, their step codes return only the step message, with no running
			// prefix.
			case EPIMConstants.JOB_TYPE_CODE_VALIDATION:	
			case EPIMConstants.JOB_TYPE_CODE_VALIDATE_EXCHANGE_TEMPLATE:
				// The null check gives "job.status.undefined" for both validation job types.
				if (jobStatus == null)
					status = envMgr.getMessageByLocale("job.status.undefined", null);
				else {
					if (jobStatus.longValue() == EPIMConstants.VALIDATION_JOB_RUNNING.longValue())
						status = envMgr.getMessageByLocale("job.status.running", null);
					else if (jobStatus.longValue() == EPIMConstants.VALIDATION_JOB_ABORT_ATTEMPT.longValue())
						status = envMgr.getMessageByLocale("job.status.abort.attempt", null);
					else if (jobStatus.longValue() == EPIMConstants.VALIDATION_JOB_IMPORT_CONFIG_RUNNING.longValue())
						status = envMgr.getMessageByLocale("job.status.history.validation.sync", null);
					else if (jobStatus.longValue() == EPIMConstants.VALIDATION_JOB_BULK_RULES_RUNNING.longValue())
						status = envMgr.getMessageByLocale("job.status.history.validation.bulk", null);
					else if (jobStatus.longValue() == EPIMConstants.VALIDATION_JOB_REPO_PROMOTE_RUNNING.longValue())
						status = envMgr.getMessageByLocale("job.status.history.validation.promotion", null);
					else if (jobStatus.longValue() == EPIMConstants.VALIDATION_JOB_UPDATE_ALL_RUNNING.longValue())
						status = envMgr.getMessageByLocale("job.status.history.validation.updateAll", null);
					else if (jobStatus.longValue() == EPIMConstants.VALIDATION_JOB_QUEUE.longValue())
						status = envMgr.getMessageByLocale("job.status.queued", null);
					else if (jobStatus.longValue() == EPIMConstants.VALIDATION_JOB_COMPLETED.longValue())
						status = envMgr.getMessageByLocale("job.status.complete", null);
					else if (jobStatus.longValue() == EPIMConstants.VALIDATION_JOB_ERROR.longValue())
						status = envMgr.getMessageByLocale("job.status.error", null);
					else if (jobStatus.longValue() == EPIMConstants.VALIDATION_JOB_ABORTED.longValue())
						status = envMgr.getMessageByLocale("job.status.aborted", null);
				}
				break;
	
			// Six bulk job types share the UPDATE_ALL_JOB_* set, which has only the six basic
			// states. Any step code falls through to "".
			case EPIMConstants.JOB_TYPE_CODE_UPDATE_ALL:	
			case EPIMConstants.JOB_TYPE_CODE_DELIST_ALL:	
			case EPIMConstants.JOB_TYPE_CODE_DELETE_ALL:	
			case EPIMConstants.JOB_TYPE_CODE_TRX_MANAGE_ALL:	
			case EPIMConstants.JOB_TYPE_CODE_STATE_MANAGE_ALL:	
			case EPIMConstants.JOB_TYPE_CODE_UPDATE_BY_API:	
				if (jobStatus == null)
					status = envMgr.getMessageByLocale("job.status.undefined", null);
				else {
					// Running and abort attempt are checked before queue and the terminal states,
					// the same order used by most groups here.
					if (jobStatus.longValue() == EPIMConstants.UPDATE_ALL_JOB_RUNNING.longValue())
						status = envMgr.getMessageByLocale("job.status.running", null);
					else if (jobStatus.longValue() == EPIMConstants.UPDATE_ALL_JOB_ABORT_ATTEMPT.longValue())
						status = envMgr.getMessageByLocale("job.status.abort.attempt", null);
					else if (jobStatus.longValue() == EPIMConstants.UPDATE_ALL_JOB_QUEUE.longValue())
						status = envMgr.getMessageByLocale("job.status.queued", null);
					else if (jobStatus.longValue() == EPIMConstants.UPDATE_ALL_JOB_COMPLETED.longValue())
						status = envMgr.getMessageByLocale("job.status.complete", null);
					else if (jobStatus.longValue() == EPIMConstants.UPDATE_ALL_JOB_ERROR.longValue())
						status = envMgr.getMessageByLocale("job.status.error", null);
					else if (jobStatus.longValue() == EPIMConstants.UPDATE_ALL_JOB_ABORTED.longValue())
						status = envMgr.getMessageByLocale("job.status.aborted", null);
				}
				break;
		// Dynamic-association import is the only group besides migration and publish output that
		// also maps a complete-with-errors code, to "job.status.complete.errors".
		case EPIMConstants.JOB_TYPE_CODE_IMPORT_DYNASSOC: 
		    // A null status again gives the undefined message before any constant comparison.
		    if (jobStatus == null)
			    status = envMgr.getMessageByLocale("job.status.undefined", null);
		    else {
			    if (jobStatus.longValue() == EPIMConstants.IMPORT_DYNASSOC_JOB_RUNNING.longValue())
				    status = envMgr.getMessageByLocale("job.status.running", null);
			    else if (jobStatus.longValue() == EPIMConstants.IMPORT_DYNASSOC_JOB_ABORT_ATTEMPT.longValue())
				    status = envMgr.getMessageByLocale("job.status.abort.attempt", null);
			    else if (jobStatus.longValue() == EPIMConstants.IMPORT_DYNASSOC_JOB_COMPLETE_ERRORS.longValue())
				    status = envMgr.getMessageByLocale("job.status.complete.errors", null);
			    else if (jobStatus.longValue() == EPIMConstants.IMPORT_DYNASSOC_JOB_QUEUE.longValue())
			        status = envMgr.getMessageByLocale("job.status.queued", null);
			    else if (jobStatus.longValue() == EPIMConstants.IMPORT_DYNASSOC_JOB_COMPLETED.longValue())
				    status = envMgr.getMessageByLocale("job.status.complete", null);
			    else if (jobStatus.longValue() == EPIMConstants.IMPORT_DYNASSOC_JOB_ERROR.longValue())
				    status = envMgr.getMessageByLocale("job.status.error", null);
			    else if (jobStatus.longValue() == EPIMConstants.IMPORT_DYNASSOC_JOB_ABORTED.longValue())
				    status = envMgr.getMessageByLocale("job.status.aborted", null);
			}
		    break;
			// Rebuild-index and drop-index jobs share the TEXT_INDEX_JOB_* set of six basic
			// states.
			case EPIMConstants.JOB_TYPE_CODE_REBUILD_INDEX:	
			case EPIMConstants.JOB_TYPE_CODE_DROP_INDEX:	
				if (jobStatus == null)
					status = envMgr.getMessageByLocale("job.status.undefined", null);
				else {
					if (jobStatus.longValue() == EPIMConstants.TEXT_INDEX_JOB_RUNNING.longValue())
						status = envMgr.getMessageByLocale("job.status.running", null);
					else if (jobStatus.longValue() == EPIMConstants.TEXT_INDEX_JOB_ABORT_ATTEMPT.longValue())
						status = envMgr.getMessageByLocale("job.status.abort.attempt", null);
					else if (jobStatus.longValue() == EPIMConstants.TEXT_INDEX_JOB_QUEUE.longValue())
						status = envMgr.getMessageByLocale("job.status.queued", null);
					else if (jobStatus.longValue() == EPIMConstants.TEXT_INDEX_JOB_COMPLETED.longValue())
						status = envMgr.getMessageByLocale("job.status.complete", null);
					else if (jobStatus.longValue() == EPIMConstants.TEXT_INDEX_JOB_ERROR.longValue())
						status = envMgr.getMessageByLocale("job.status.error", null);
					else if (jobStatus.longValue() == EPIMConstants.TEXT_INDEX_JOB_ABORTED.longValue())
						status = envMgr.getMessageByLocale("job.status.aborted", null);
				}
				break;
			// Withdraw jobs have their own WITHDRAW_JOB_* constants but map them to the same six
			// message keys as the other basic groups.
			case EPIMConstants.JOB_TYPE_CODE_WITHDRAW:
				if (jobStatus == null)
					status = envMgr.getMessageByLocale("job.status.undefined", null);
				else {
					if (jobStatus.longValue() == EPIMConstants.WITHDRAW_JOB_RUNNING.longValue())
						status = envMgr.getMessageByLocale("job.status.running", null);
					else if (jobStatus.longValue() == EPIMConstants.WITHDRAW_JOB_ABORT_ATTEMPT.longValue())
						status = envMgr.getMessageByLocale("job.status.abort.attempt", null);
					else if (jobStatus.longValue() == EPIMConstants.WITHDRAW_JOB_QUEUE.longValue())
						status = envMgr.getMessageByLocale("job.status.queued", null);
					else if (jobStatus.longValue() == EPIMConstants.WITHDRAW_JOB_COMPLETED.longValue())
						status = envMgr.getMessageByLocale("job.status.complete", null);
					else if (jobStatus.longValue() == EPIMConstants.WITHDRAW_JOB_ERROR.longValue())
						status = envMgr.getMessageByLocale("job.status.error", null);
					else if (jobStatus.longValue() == EPIMConstants.WITHDRAW_JOB_ABORTED.longValue())
						status = envMgr.getMessageByLocale("job.status.aborted", null);
				}
				break;
			// Cleanup jobs follow the same six-state pattern, using CLEANUP_JOB_* constants.
			case EPIMConstants.JOB_TYPE_CODE_CLEANUP:
				if (jobStatus == null)
					status = envMgr.getMessageByLocale("job.status.undefined", null);
				else {
					if (jobStatus.longValue() == EPIMConstants.CLEANUP_JOB_RUNNING.longValue())
						status = envMgr.getMessageByLocale("job.status.running", null);
					else if (jobStatus.longValue() == EPIMConstants.CLEANUP_JOB_ABORT_ATTEMPT.longValue())
						status = envMgr.getMessageByLocale("job.status.abort.attempt", null);
					else if (jobStatus.longValue() == EPIMConstants.CLEANUP_JOB_QUEUE.longValue())
						status = envMgr.getMessageByLocale("job.status.queued", null);
					else if (jobStatus.longValue() == EPIMConstants.CLEANUP_JOB_COMPLETED.longValue())
						status = envMgr.getMessageByLocale("job.status.complete", null);
					else if (jobStatus.longValue() == EPIMConstants.CLEANUP_JOB_ERROR.longValue())
						status = envMgr.getMessageByLocale("job.status.error", null);
					else if (jobStatus.longValue() == EPIMConstants.CLEANUP_JOB_ABORTED.longValue())
						status = envMgr.getMessageByLocale("job.status.aborted", null);
				}
				break;
			// The three migration job types share MIGRATION_JOB_*, including a
			// complete-with-errors state that maps to "job.status.complete.errors".
			case EPIMConstants.JOB_TYPE_CODE_MIGRATION_IN:
			case EPIMConstants.JOB_TYPE_CODE_MIGRATION_OUT:
			case EPIMConstants.JOB_TYPE_CODE_MIGRATION_IN_USERS:
				if (jobStatus == null)
					status = envMgr.getMessageByLocale("job.status.undefined", null);
				else {
					if (jobStatus.longValue() == EPIMConstants.MIGRATION_JOB_RUNNING.longValue())
						status = envMgr.getMessageByLocale("job.status.running", null);
					else if (jobStatus.longValue() == EPIMConstants.MIGRATION_JOB_ABORT_ATTEMPT.longValue())
						status = envMgr.getMessageByLocale("job.status.abort.attempt", null);
					else if (jobStatus.longValue() == EPIMConstants.MIGRATION_JOB_COMPLETE_ERRORS.longValue())
						status = envMgr.getMessageByLocale("job.status.complete.errors", null);
					else if (jobStatus.longValue() == EPIMConstants.MIGRATION_JOB_QUEUE.longValue())
						status = envMgr.getMessageByLocale("job.status.queued", null);
					else if (jobStatus.longValue() == EPIMConstants.MIGRATION_JOB_COMPLETED.longValue())
						status = envMgr.getMessageByLocale("job.status.complete", null);
					else if (jobStatus.longValue() == EPIMConstants.MIGRATION_JOB_ERROR.longValue())
						status = envMgr.getMessageByLocale("job.status.error", null);
					else if (jobStatus.longValue() == EPIMConstants.MIGRATION_JOB_ABORTED.longValue())
						status = envMgr.getMessageByLocale("job.status.aborted", null);
				}
				break;
			// Export and export-bundle jobs share the EXPORT_JOB_* set of six basic states.
			case EPIMConstants.JOB_TYPE_CODE_EXPORT:
			case EPIMConstants.JOB_TYPE_CODE_EXPORT_BUNDLE:
				if (jobStatus == null)
					status = envMgr.getMessageByLocale("job.status.undefined", null);
				else {
					if (jobStatus.longValue() == EPIMConstants.EXPORT_JOB_RUNNING.longValue())
						status = envMgr.getMessageByLocale("job.status.running", null);
					else if (jobStatus.longValue() == EPIMConstants.EXPORT_JOB_ABORT_ATTEMPT.longValue())
						status = envMgr.getMessageByLocale("job.status.abort.attempt", null);
					else if (jobStatus.longValue() == EPIMConstants.EXPORT_JOB_QUEUE.longValue())
						status = envMgr.getMessageByLocale("job.status.queued", null);
					else if (jobStatus.longValue() == EPIMConstants.EXPORT_JOB_COMPLETED.longValue())
						status = envMgr.getMessageByLocale("job.status.complete", null);
					else if (jobStatus.longValue() == EPIMConstants.EXPORT_JOB_ERROR.longValue())
						status = envMgr.getMessageByLocale("job.status.error", null);
					else if (jobStatus.longValue() == EPIMConstants.EXPORT_JOB_ABORTED.longValue())
						status = envMgr.getMessageByLocale("job.status.aborted", null);
				}
				break;
			// Snapshot and batch snapshot jobs share SNAPSHOT_JOB_*. This group maps six states in
			// the same order as the other basic groups.
			case EPIMConstants.JOB_TYPE_CODE_SNAPSHOT:
			case EPIMConstants.JOB_TYPE_CODE_SNAPSHOT_BATCH:
				if (jobStatus == null)
					status = envMgr.getMessageByLocale("job.status.undefined", null);
	    		else {
	    			if (jobStatus.longValue() == EPIMConstants.SNAPSHOT_JOB_RUNNING.longValue())
	    				status = envMgr.getMessageByLocale("job.status.running", null);
	    			else if (jobStatus.longValue() == EPIMConstants.SNAPSHOT_JOB_ABORT_ATTEMPT.longValue())
	    				status = envMgr.getMessageByLocale("job.status.abort.attempt", null);
	    			else if (jobStatus.longValue() == EPIMConstants.SNAPSHOT_JOB_QUEUE.longValue())
	    				status = envMgr.getMessageByLocale("job.status.queued", null);
	    			else if (jobStatus.longValue() == EPIMConstants.SNAPSHOT_JOB_COMPLETED.longValue())
	    				status = envMgr.getMessageByLocale("job.status.complete", null);
	    			else if (jobStatus.longValue() == EPIMConstants.SNAPSHOT_JOB_ERROR.longValue())
	    				status = envMgr.getMessageByLocale("job.status.error", null);
	    			else if (jobStatus.longValue() == EPIMConstants.SNAPSHOT_JOB_ABORTED.longValue())
	    				status = envMgr.getMessageByLocale("job.status.aborted", null);
	    		}
				break;
			// Media batch jobs use MEDIA_JOB_* with the standard six states.
			case EPIMConstants.JOB_TYPE_CODE_MEDIA_BATCH:
				if (jobStatus == null)
					status = envMgr.getMessageByLocale("job.status.undefined", null);
				else {
					if (jobStatus.longValue() == EPIMConstants.MEDIA_JOB_RUNNING.longValue())
						status = envMgr.getMessageByLocale("job.status.running", null);
					else if (jobStatus.longValue() == EPIMConstants.MEDIA_JOB_ABORT_ATTEMPT.longValue())
						status = envMgr.getMessageByLocale("job.status.abort.attempt", null);
					else if (jobStatus.longValue() == EPIMConstants.MEDIA_JOB_QUEUE.longValue())
						status = envMgr.getMessageByLocale("job.status.queued", null);
					else if (jobStatus.longValue() == EPIMConstants.MEDIA_JOB_COMPLETED.longValue())
						status = envMgr.getMessageByLocale("job.status.complete", null);
					else if (jobStatus.longValue() == EPIMConstants.MEDIA_JOB_ERROR.longValue())
						status = envMgr.getMessageByLocale("job.status.error", null);
					else if (jobStatus.longValue() == EPIMConstants.MEDIA_JOB_ABORTED.longValue())
						status = envMgr.getMessageByLocale("job.status.aborted", null);
				}
				break;
			// Pending-request export maps exactly the same PENDING_REQUEST_JOB_* chain as the
			// import/run group below. A change to one chain must be copied to the other to keep
			// their texts the same.
			case EPIMConstants.JOB_TYPE_CODE_PENDING_REQUEST_EXPORT:
				if (jobStatus == null)
					status = envMgr.getMessageByLocale("job.status.undefined", null);
				else {
					// The read, import and report-error step codes return their step message
					// alone, without a running prefix.
					if (jobStatus.longValue() == EPIMConstants.PENDING_REQUEST_JOB_RUNNING.longValue())
						status = envMgr.getMessageByLocale("job.status.running", null);
					else if (jobStatus.longValue() == EPIMConstants.PENDING_REQUEST_JOB_ABORT_ATTEMPT.longValue())
						status = envMgr.getMessageByLocale("job.status.abort.attempt", null);
					else if (jobStatus.longValue() == EPIMConstants.PENDING_REQUEST_JOB_READ_DATA.longValue())
						status = envMgr.getMessageByLocale("job.status.history.reading.remote", null);
					else if (jobStatus.longValue() == EPIMConstants.PENDING_REQUEST_JOB_IMPORT_DATA.longValue())
						status = envMgr.getMessageByLocale("job.status.history.import.pending.data", null);
					else if (jobStatus.longValue() == EPIMConstants.PENDING_REQUEST_JOB_REPORT_ERRORS.longValue())
						status = envMgr.getMessageByLocale("job.status.history.report.pending.error", null);
					else if (jobStatus.longValue() == EPIMConstants.PENDING_REQUEST_JOB_QUEUE.longValue())
						status = envMgr.getMessageByLocale("job.status.queued", null);
					else if (jobStatus.longValue() == EPIMConstants.PENDING_REQUEST_JOB_COMPLETED.longValue())
						status = envMgr.getMessageByLocale("job.status.complete", null);
					else if (jobStatus.longValue() == EPIMConstants.PENDING_REQUEST_JOB_ERROR.longValue())
						status = envMgr.getMessageByLocale("job.status.error", null);
					else if (jobStatus.longValue() == EPIMConstants.PENDING_REQUEST_JOB_ABORTED.longValue())
						status = envMgr.getMessageByLocale("job.status.aborted", null);
				}
				break;
			// Pending-request import and run share this body, which repeats the export group's
			// mapping line for line.
			case EPIMConstants.JOB_TYPE_CODE_PENDING_REQUEST_IMPORT:
			case EPIMConstants.JOB_TYPE_CODE_PENDING_REQUEST_RUN:
				if (jobStatus == null)
					status = envMgr.getMessageByLocale("job.status.undefined", null);
				else {
					if (jobStatus.longValue() == EPIMConstants.PENDING_REQUEST_JOB_RUNNING.longValue())
						status = envMgr.getMessageByLocale("job.status.running", null);
					else if (jobStatus.longValue() == EPIMConstants.PENDING_REQUEST_JOB_ABORT_ATTEMPT.longValue())
						status = envMgr.getMessageByLocale("job.status.abort.attempt", null);
					else if (jobStatus.longValue() == EPIMConstants.PENDING_REQUEST_JOB_READ_DATA.longValue())
						status = envMgr.getMessageByLocale("job.status.history.reading.remote", null);
					else if (jobStatus.longValue() == EPIMConstants.PENDING_REQUEST_JOB_IMPORT_DATA.longValue())
						status = envMgr.getMessageByLocale("job.status.history.import.pending.data", null);
					else if (jobStatus.longValue() == EPIMConstants.PENDING_REQUEST_JOB_REPORT_ERRORS.longValue())
						status = envMgr.getMessageByLocale("job.status.history.report.pending.error", null);
					else if (jobStatus.longValue() == EPIMConstants.PENDING_REQUEST_JOB_QUEUE.longValue())
						status = envMgr.getMessageByLocale("job.status.queued", null);
					else if (jobStatus.longValue() == EPIMConstants.PENDING_REQUEST_JOB_COMPLETED.longValue())
						status = envMgr.getMessageByLocale("job.status.complete", null);
					else if (jobStatus.longValue() == EPIMConstants.PENDING_REQUEST_JOB_ERROR.longValue())
						status = envMgr.getMessageByLocale("job.status.error", null);
					else if (jobStatus.longValue() == EPIMConstants.PENDING_REQUEST_JOB_ABORTED.longValue())
						status = envMgr.getMessageByLocale("job.status.aborted", null);
				}
				break;
			// Link batch and link import jobs share LINK_IMPORT_JOB_* with the six basic states.
			case EPIMConstants.JOB_TYPE_CODE_LINK_BATCH:	
			case EPIMConstants.JOB_TYPE_CODE_LINK_IMPORT:	
				if (jobStatus == null)
					status = envMgr.getMessageByLocale("job.status.undefined", null);
				else {
					if (jobStatus.longValue() == EPIMConstants.LINK_IMPORT_JOB_RUNNING.longValue())
						status = envMgr.getMessageByLocale("job.status.running", null);
					else if (jobStatus.longValue() == EPIMConstants.LINK_IMPORT_JOB_ABORT_ATTEMPT.longValue())
						status = envMgr.getMessageByLocale("job.status.abort.attempt", null);
					else if (jobStatus.longValue() == EPIMConstants.LINK_IMPORT_JOB_QUEUE.longValue())
						status = envMgr.getMessageByLocale("job.status.queued", null);
					else if (jobStatus.longValue() == EPIMConstants.LINK_IMPORT_JOB_COMPLETED.longValue())
						status = envMgr.getMessageByLocale("job.status.complete", null);
					else if (jobStatus.longValue() == EPIMConstants.LINK_IMPORT_JOB_ERROR.longValue())
						status = envMgr.getMessageByLocale("job.status.error", null);
					else if (jobStatus.longValue() == EPIMConstants.LINK_IMPORT_JOB_ABORTED.longValue())
						status = envMgr.getMessageByLocale("job.status.aborted", null);
				}
				break;
			// Replace-all and replace-by-API jobs share REPLACE_ALL_JOB_*. This group is kept
			// apart from the update-all group, although the message keys are the same.
			case EPIMConstants.JOB_TYPE_CODE_REPLACE_ALL:	
			case EPIMConstants.JOB_TYPE_CODE_REPLACE_BY_API:	
				if (jobStatus == null)
					status = envMgr.getMessageByLocale("job.status.undefined", null);
				else {
					if (jobStatus.longValue() == EPIMConstants.REPLACE_ALL_JOB_RUNNING.longValue())
						status = envMgr.getMessageByLocale("job.status.running", null);
					else if (jobStatus.longValue() == EPIMConstants.REPLACE_ALL_JOB_ABORT_ATTEMPT.longValue())
						status = envMgr.getMessageByLocale("job.status.abort.attempt", null);
					else if (jobStatus.longValue() == EPIMConstants.REPLACE_ALL_JOB_QUEUE.longValue())
						status = envMgr.getMessageByLocale("job.status.queued", null);
					else if (jobStatus.longValue() == EPIMConstants.REPLACE_ALL_JOB_COMPLETED.longValue())
						status = envMgr.getMessageByLocale("job.status.complete", null);
					else if (jobStatus.longValue() == EPIMConstants.REPLACE_ALL_JOB_ERROR.longValue())
						status = envMgr.getMessageByLocale("job.status.error", null);
					else if (jobStatus.longValue() == EPIMConstants.REPLACE_ALL_JOB_ABORTED.longValue())
						status = envMgr.getMessageByLocale("job.status.aborted", null);
				}
				break;
			// These four bulk staging/production jobs have no status set of their own. They reuse
			// the general JOB_HISTORY_STATUS_* constants, the same ones the default branch uses.
			case EPIMConstants.JOB_TYPE_CODE_COPYTOPRODUCTION_ALL:
			case EPIMConstants.JOB_TYPE_CODE_REVERTFROMPRODUCTION_ALL:
			case EPIMConstants.JOB_TYPE_CODE_MOVETOARCHIVE_ALL:
			case EPIMConstants.JOB_TYPE_CODE_RESTORETOSTAGING_ALL:
				if (jobStatus == null)
					status = envMgr.getMessageByLocale("job.status.undefined", null);
				else {
					// This group uses the general job history codes (JOB_HISTORY_STATUS_*): 0
					// queued, 1 running, 2 complete, 3 error, 4 aborted and 5 abort attempt. Any
					// other value leaves the result as "".
					if (jobStatus.longValue() == EPIMConstants.JOB_HISTORY_STATUS_RUNNING.longValue())
						status = envMgr.getMessageByLocale("job.status.running", null);
					else if (jobStatus.longValue() == EPIMConstants.JOB_HISTORY_STATUS_ABORT_ATTEMPT.longValue())
						status = envMgr.getMessageByLocale("job.status.abort.attempt", null);
					else if (jobStatus.longValue() == EPIMConstants.JOB_HISTORY_STATUS_QUEUE.longValue())
						status = envMgr.getMessageByLocale("job.status.queued", null);
					else if (jobStatus.longValue() == EPIMConstants.JOB_HISTORY_STATUS_COMPLETED.longValue())
						status = envMgr.getMessageByLocale("job.status.complete", null);
					else if (jobStatus.longValue() == EPIMConstants.JOB_HISTORY_STATUS_ERROR.longValue())
						status = envMgr.getMessageByLocale("job.status.error", null);
					else if (jobStatus.longValue() == EPIMConstants.JOB_HISTORY_STATUS_ABORTED.longValue())
						status = envMgr.getMessageByLocale("job.status.aborted", null);
				}
				break;
			// Copy-data jobs map their remote-read, media, link and snapshot steps to the same
			// step messages as sync-in, but return them without the "running - " prefix that the
			// sync-in group adds.
			case EPIMConstants.JOB_TYPE_CODE_COPY_DATA:	
				if (jobStatus == null)
					status = envMgr.getMessageByLocale("job.status.undefined", null);
				else {
					if (jobStatus.longValue() == EPIMConstants.COPY_DATA_JOB_RUNNING.longValue())
						status = envMgr.getMessageByLocale("job.status.running", null);
					else if (jobStatus.longValue() == EPIMConstants.COPY_DATA_JOB_ABORT_ATTEMPT.longValue())
						status = envMgr.getMessageByLocale("job.status.abort.attempt", null);
					else if (jobStatus.longValue() == EPIMConstants.COPY_DATA_JOB_READ_RMT_DATA.longValue())
						status = envMgr.getMessageByLocale("job.status.history.reading.remote", null);
					else if (jobStatus.longValue() == EPIMConstants.COPY_DATA_JOB_MEDIA_SYNC.longValue())
						status = envMgr.getMessageByLocale("job.status.history.media.sync", null);
					else if (jobStatus.longValue() == EPIMConstants.COPY_DATA_JOB_LINK_SYNC.longValue())
						status = envMgr.getMessageByLocale("job.status.history.link.sync", null);
					else if (jobStatus.longValue() == EPIMConstants.COPY_DATA_JOB_SNAPSHOT_SYNC.longValue())
						status = envMgr.getMessageByLocale("job.status.history.build.snapshot", null);
					else if (jobStatus.longValue() == EPIMConstants.COPY_DATA_JOB_QUEUE.longValue())
						status = envMgr.getMessageByLocale("job.status.queued", null);
					else if (jobStatus.longValue() == EPIMConstants.COPY_DATA_JOB_COMPLETED.longValue())
						status = envMgr.getMessageByLocale("job.status.complete", null);
					else if (jobStatus.longValue() == EPIMConstants.COPY_DATA_JOB_ERROR.longValue())
						status = envMgr.getMessageByLocale("job.status.error", null);
					else if (jobStatus.longValue() == EPIMConstants.COPY_DATA_JOB_ABORTED.longValue())
						status = envMgr.getMessageByLocale("job.status.aborted", null);
				}
				break;
			// Publish-output jobs mix their own PUBLISH_OUTPUT_JOB_* constants with the publish
			// group's PUBLISH_JOB_COMPLETE_ERRORS for the complete-with-errors text.
			case EPIMConstants.JOB_TYPE_CODE_PUBLISH_OUTPUT:
				if (jobStatus == null)
					status = envMgr.getMessageByLocale("job.status.undefined", null);
				else {
					// As in every group, the running check comes first, so a code equal to both a
					// running and a later constant would show as running.
					if (jobStatus.longValue() == EPIMConstants.PUBLISH_OUTPUT_JOB_RUNNING.longValue())
						status = envMgr.getMessageByLocale("job.status.running", null);
					else if (jobStatus.longValue() == EPIMConstants.PUBLISH_OUTPUT_JOB_ABORT_ATTEMPT.longValue())
						status = envMgr.getMessageByLocale("job.status.abort.attempt", null);
					else if (jobStatus.longValue() == EPIMConstants.PUBLISH_JOB_COMPLETE_ERRORS.longValue())
						status = envMgr.getMessageByLocale("job.status.complete.errors", null);
					else if (jobStatus.longValue() == EPIMConstants.PUBLISH_OUTPUT_JOB_QUEUE.longValue())
						status = envMgr.getMessageByLocale("job.status.queued", null);
					else if (jobStatus.longValue() == EPIMConstants.PUBLISH_OUTPUT_JOB_COMPLETED.longValue())
						status = envMgr.getMessageByLocale("job.status.complete", null);
					else if (jobStatus.longValue() == EPIMConstants.PUBLISH_OUTPUT_JOB_ERROR.longValue())
						status = envMgr.getMessageByLocale("job.status.error", null);
					else if (jobStatus.longValue() == EPIMConstants.PUBLISH_OUTPUT_JOB_ABORTED.longValue())
						status = envMgr.getMessageByLocale("job.status.aborted", null);
				}
				break;
			// Repository promotion shows its four internal phases (saved set, validation,
			// promoting items, snapshot) as fixed English strings, and looks up message keys only
			// for the basic states.
			case EPIMConstants.JOB_TYPE_CODE_REPO_PROMOTE:	
				if (jobStatus == null)
					status = envMgr.getMessageByLocale("job.status.undefined", null);
				else {
					if (jobStatus.longValue() == EPIMConstants.REPO_PROMOTE_JOB_RUNNING.longValue())
						status = envMgr.getMessageByLocale("job.status.running", null);
					else if (jobStatus.longValue() == EPIMConstants.REPO_PROMOTE_JOB_ABORT_ATTEMPT.longValue())
						status = envMgr.getMessageByLocale("job.status.abort.attempt", null);
					else if (jobStatus.longValue() == EPIMConstants.REPO_PROMOTE_JOB_CREATE_SAVED_SET.longValue())
						status = "Promotion Creating Saved Set";
					else if (jobStatus.longValue() == EPIMConstants.REPO_PROMOTE_JOB_VALIDATION.longValue())
						status = "Promotion Validating";
					else if (jobStatus.longValue() == EPIMConstants.REPO_PROMOTE_JOB_PROMOTE_ITEMS.longValue())
						status = "Promoting";
					else if (jobStatus.longValue() == EPIMConstants.REPO_PROMOTE_JOB_SNAPSHOT.longValue())
						status = "Promotion Building Snapshot";
					else if (jobStatus.longValue() == EPIMConstants.REPO_PROMOTE_JOB_QUEUE.longValue())
						status = envMgr.getMessageByLocale("job.status.queued", null);
					else if (jobStatus.longValue() == EPIMConstants.REPO_PROMOTE_JOB_COMPLETED.longValue())
						status = envMgr.getMessageByLocale("job.status.complete", null);
					else if (jobStatus.longValue() == EPIMConstants.REPO_PROMOTE_JOB_ERROR.longValue())
						status = envMgr.getMessageByLocale("job.status.error", null);
					else if (jobStatus.longValue() == EPIMConstants.REPO_PROMOTE_JOB_ABORTED.longValue())
						status = envMgr.getMessageByLocale("job.status.aborted", null);
				}
				// Ends the promotion group so that control does not continue into the default
				// mapping.
				break;
			// Any job type without its own case lands here and uses the same mapping as
			// types 31 to 34. This includes negative numbers and types above 38. So an unknown job
			// type still produces text for codes 0 to 5 instead of failing.
			default:
				// Even an unrecognized job type with a null status returns the undefined message
				// rather than "".
				if (jobStatus == null)
					status = envMgr.getMessageByLocale("job.status.undefined", null);
				else {
					if (jobStatus.longValue() == EPIMConstants.JOB_HISTORY_STATUS_RUNNING.longValue())
						status = envMgr.getMessageByLocale("job.status.running", null);
					else if (jobStatus.longValue() == EPIMConstants.JOB_HISTORY_STATUS_ABORT_ATTEMPT.longValue())
						status = envMgr.getMessageByLocale("job.status.abort.attempt", null);
					else if (jobStatus.longValue() == EPIMConstants.JOB_HISTORY_STATUS_QUEUE.longValue())
						status = envMgr.getMessageByLocale("job.status.queued", null);
					else if (jobStatus.longValue() == EPIMConstants.JOB_HISTORY_STATUS_COMPLETED.longValue())
						status = envMgr.getMessageByLocale("job.status.complete", null);
					else if (jobStatus.longValue() == EPIMConstants.JOB_HISTORY_STATUS_ERROR.longValue())
						status = envMgr.getMessageByLocale("job.status.error", null);
					else if (jobStatus.longValue() == EPIMConstants.JOB_HISTORY_STATUS_ABORTED.longValue())
						status = envMgr.getMessageByLocale("job.status.aborted", null);
				}
				break;
				
		}
		// The result is "" only when a non-null code matched nothing in its group. A null code
		// always goes through the "job.status.undefined" lookup instead.
		return status;		
	}
	
}
