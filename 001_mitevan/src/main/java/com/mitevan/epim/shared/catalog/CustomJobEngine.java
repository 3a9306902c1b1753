/*
 * Provides the base for custom jobs that run in three phases: a job start, any number of batches,
 * and a finalize step. Each phase begins with its own initialize method, which stores the job id
 * and both sessions on the engine instance. Per-job state lives in the CustomJobSetting singleton,
 * keyed by jobId, rather than on the instance. Job start registers the log writer and an object
 * map there, and the log, counter, history, saved-object and abort helpers look them up by jobId.
 * finalizeEnd flushes and closes the log, then drops the entry.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.CustomJobSetting;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.MessageHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.logging.Level;

public abstract class CustomJobEngine implements BaseCustomJobEngine {
	/**
	 * Static, so every subclass and every job shares this one logger; it carries engine
	 * diagnostics, while writeLog goes to the per-job file.
	 */
	protected static EPIMLogger logger = EPIMLogManager.getInstance().getLogger(
			"com.mitevan.epim.io");
	protected static EnvironmentManager env = EnvironmentManager.getInstance();

	protected  Bsession systemSession = null;
	protected Bsession jobStarterSession = null;
	protected Long jobId = null;
	protected Long batchId = null;
	/**
	 * Read once per instance and used by createLogWriter; when the config key is absent the log
	 * file is written in WINDOWS-1251.
	 */
	protected String encoding = EnvironmentManager.getInstance().getConfig(
			"default.encoding", "WINDOWS-1251");

	/**
	 * Kept on the instance rather than in CustomJobSetting, so batch numbering restarts at 1 for
	 * each new engine object.
	 */
	private int totalBatches = 0;

	/**
	 * Opens the job's log file in truncate mode, named by the history's logfile, and registers it
	 * with a fresh object map. If opening throws CatalogException, the exception is dropped and a
	 * null writer is registered; writeLog, flushLog and closeLog each check for null.
	 */
	public final void initializeJobStart(long jobId,
			BjobHistory customJobHistory, Bsession systemSession,
			Bsession jobStarterSession) {
		this.jobId = jobId;
		this.systemSession = systemSession;
		this.jobStarterSession = jobStarterSession;

		// Batches of the same job reach this map through getSavedObject and
		// saveObjectAvailableToBatch, since both look it up by jobId.
		HashMap<String, Object> customObjectMap = new HashMap<String, Object>();
		PrintWriter logFileWriter = null;
		try {
			logFileWriter = createLogWriter(false, customJobHistory.getLogfile());
		} catch (CatalogException ex) {
		}
		CustomJobSetting.getInstance().setCustomJobSetting(this.jobId,customJobHistory,logFileWriter,customObjectMap);
	}

	/**
	 * Sets batchId but registers nothing, so logging and saved objects depend on the entry that
	 * initializeJobStart created for this jobId.
	 */
	public final void initializeBatchStart(long jobId, long batchId,Bsession systemSession, Bsession jobStarterSession) {
		this.jobId = jobId;
		this.batchId = batchId;
		this.systemSession = systemSession;
		this.jobStarterSession = jobStarterSession;
	}

	public final void initializeFinalizeStart(long jobId,
			Bsession systemSession, Bsession jobStarterSession) {
		this.jobId = jobId;
		this.systemSession = systemSession;
		this.jobStarterSession = jobStarterSession;
	}

	/**
	 * The flush and close must come before removeCustomJobSetting, because both look the writer up
	 * by jobId and would find nothing once the entry is gone.
	 */
	public final void finalizeEnd() {
		flushLog();
		closeLog();
		CustomJobSetting.getInstance().removeCustomJobSetting(jobId);

	}

	public final void batchEnd() {
		flushLog();
	}

	protected EPIMLogger getLogger() {
		return logger;
	}

	protected Bsession getSystemBsession() {
		return systemSession;
	}

	protected Bsession getJobStarterSession() {
		return jobStarterSession;
	}

	protected long getJobId() {
		return jobId;
	}

	/**
	 * The synchronized lock is this engine object, so it orders writes only among calls made
	 * through the same instance.
	 */
	protected synchronized void writeLog(String msg) {
		PrintWriter logFileWriter = CustomJobSetting.getInstance().getLogFileWriter(jobId);
		if (logFileWriter != null) {
			logFileWriter.println(msg);
		}
	}

	protected synchronized void flushLog() {
		PrintWriter logFileWriter = CustomJobSetting.getInstance().getLogFileWriter(jobId);
		if (logFileWriter != null) {
			logFileWriter.flush();
		}
	}

	/**
	 * Closes the writer but leaves it registered; finalizeEnd removes the entry afterwards.
	 */
	protected synchronized void closeLog() {
		PrintWriter logFileWriter =  CustomJobSetting.getInstance().getLogFileWriter(jobId);
		if (logFileWriter != null) {
			logFileWriter.close();
		}
	}

	/**
	 * Returns null when logFileName is null or empty. Otherwise it picks a directory, creates it,
	 * and opens the file there. For example, with custom.log.path unset, the path is the
	 * valid-path form of debug.directory followed by "custom/" and the file name.
	 */
	private PrintWriter createLogWriter(boolean append, String logFileName)
			throws CatalogException {
		logger.log(Level.INFO, "Enter");

		PrintWriter logFileWriter = null;

		if (logFileName != null && logFileName.length() > 0) {
			String logpath = env.getConfig("custom.log.path");
			if (logpath == null || logpath.length() == 0) {
				logpath = env.getConfig("debug.directory");
				logpath = FileUtility.getValidPathString(logpath) + "custom/";
			} else {
				logpath = FileUtility.getValidPathString(logpath);
			}

			File logpathFile = new File(logpath);
			// The mkdirs result is ignored; if the directory still cannot be used, the
			// FileOutputStream below throws and is rethrown as CatalogException.
			logpathFile.mkdirs();
			String logFileFullPath = logpath + logFileName;
			logger.log(Level.INFO, "LogFile path:" + logFileFullPath);
			try {
				FileOutputStream out = new FileOutputStream(logFileFullPath,
						append);
				try {
					// The true argument turns on autoflush, so each println that writeLog makes is
					// pushed through the BufferedWriter.
					logFileWriter = new PrintWriter(new BufferedWriter(
							new OutputStreamWriter(out, encoding)), true);

				} catch (UnsupportedEncodingException e) {
					logger.severe(MessageHelper.formatMessage(env
							.getMessageByLocale("catalog.error.unsupported.encoding", systemSession),
							encoding));
					// Falls back to the platform default charset on the same stream, so an unknown
					// encoding name still yields a working log file.
					logFileWriter = new PrintWriter(new BufferedWriter(
							new OutputStreamWriter(out)), true);
				}
			} catch (IOException ioe) {
				Object vargs[] = { logFileFullPath };
				throw new CatalogException("customjob",
						"catalog.error.setLogFile", vargs, ioe, systemSession);

			}
		}

		logger.log(Level.INFO, "Exit");

		return logFileWriter;
	}

	protected Object getSavedObject(String key) {
		return CustomJobSetting.getInstance().getCustomObject(jobId, key);
	}

	protected void saveObjectAvailableToBatch(String key, Object val) {
		CustomJobSetting.getInstance().setCustomObject(jobId, key, val);
	}

	protected void updateProcessingCount(long additionalProcessed) {
		CustomJobSetting.getInstance().updateProcessingCount(jobId,additionalProcessed);
	}

	protected void updateErrorCount(long additionalError) {
		CustomJobSetting.getInstance().updateErrorCount(jobId,additionalError);
	}

	/**
	 * Stores the new total, then persists the history right away; a CatalogException from either
	 * step is rewrapped under the export-history message key.
	 */
	protected void updateTotalCount(long total) throws CatalogException {
		try {
			CustomJobSetting.getInstance().updateTotalCount(jobId,total);
			CustomJobSetting.getInstance().flushHistory(jobId, systemSession);
		} catch (CatalogException ex) {
			Object vargs[] = {};
			throw new CatalogException("customjob",
					"catalog.error.export.updateExportHistoryStatus", vargs, ex,
					systemSession);
		}
	}

	protected void flushHistory() throws CatalogException {
		try {
			CustomJobSetting.getInstance().flushHistory(jobId, systemSession);
		} catch (CatalogException ex) {
			Object vargs[] = {};
			throw new CatalogException("customjob",
					"catalog.error.export.updateExportHistoryStatus", vargs, ex,
					systemSession);
		}
	}

	/**
	 * Returns false when the history, its job or the job id is missing, and also when any
	 * exception occurs. On an abort request it marks the status as EXPORT_JOB_ABORT_ATTEMPT and
	 * persists it before returning true.
	 */
	protected boolean checkAbortStatus() {
		logger.log(Level.FINE, "check abort status");
		boolean abort = false;
		try {
			BjobHistory customJobHistory = CustomJobSetting.getInstance().getCustomJobHistory(jobId);
			if (customJobHistory != null && customJobHistory.getBjob() != null && customJobHistory.getBjob().getJobId() != null) {
				abort = CatalogExportEngine.jobsFacade.checkAbortStatus(customJobHistory.getBjob().getJobId());
				if (abort) {
					CustomJobSetting.getInstance().updateStatus(jobId, EPIMConstants.EXPORT_JOB_ABORT_ATTEMPT);
					CustomJobSetting.getInstance().flushHistory(jobId, systemSession);
				}
			}
			logger.log(Level.FINE, "check abort status="	+ abort);
		} catch (Exception e) {
			// ignore this, no error
		}

		return abort;
	}

	/**
	 * The counter is incremented before the send, so the first batch goes out as number 1.
	 */
	protected void sendBatch(String batchJSONParameterString) throws Exception {
		totalBatches++;
		JobsFacade.getInstance().sendBatchMessage(jobId, 50,new Long(totalBatches), batchJSONParameterString,true, systemSession);

	}
}
