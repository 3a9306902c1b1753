package com.mitevan.epim.shared.publish;

import com.mitevan.epim.shared.catalog.PubSpecObj;
import com.mitevan.epim.shared.catalog.PubTotal;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Set;

/**
 * This is the base for all CustomACTION classes. 
 *
 * This abstract class contains the common callout methods as well as
 * the job monitor for flow control.
 * 
 */
public abstract class BaseCustomPublishAction implements CustomPublishAction {
	
	/**
	 * Static, so one facade and one logger are shared by every action instance.
	 */
	private static JobsFacade jobsFacade = JobsFacade.getInstance();
	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");
	/**
	 * Null until setLogWriter is called, and both writeLog methods do nothing while it is null.
	 */
	private PrintWriter logFileWriter = null;
	//
	// Generic fields set by the caller through the setters
	//
	protected Long jobId = null;
	protected Long pubContextId = null;
	
	
	public BaseCustomPublishAction() {
		
	}

	public EPIMLogger getLogger() 
	{
		return logger;
	}
	
	@Override
	public void setLogWriter(PrintWriter logFileWriter)
	{
		this.logFileWriter = logFileWriter;
	}
	
	public Long getJobId() {
		return jobId;
	}
	@Override
	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public Long getPubContextId() {
		return pubContextId;
	}
	@Override
	public void setPubContextId(Long pubContextId) {
		this.pubContextId = pubContextId;
	}

	// Indicate the status of a job.
	public boolean jobAborted() {
		// False when no job id is set or when the status check throws, so a failed check never
		// aborts the job.
		boolean abort = false;
		try {
			if (jobId != null)
				abort = jobsFacade.checkAbortStatus(jobId);
		} catch (Exception e) {
			// don't care
		}
		return abort;
	}
	
	/**
	 * Synchronized on the instance, so concurrent calls on the same action write whole lines one
	 * at a time.
	 */
	protected synchronized void writeLog(String msg)
	{
		if (logFileWriter != null)
	    {
	      this.logFileWriter.println(msg);
	    }
	}
	  
	protected synchronized void writeLog(Throwable aThrowable)
	{
		if (this.logFileWriter != null)
	    {
	       // The whole stack trace is written as one message.
	       String msg = EPIMUtility.getStackTrace(aThrowable);
	  
	       this.logFileWriter.println(msg);
	    }
	}

	
	/**
	 * @param tableName
	 * 
	 * This interface method is called with the database table name 
	 * holding the generated content.
	 */
	@Override
	public long processPublishedData(String tableName) throws CatalogException {
		// Do nothing, just a place holder, subclasses may 
		// override this method
		return 0;
	}


	/**
	 * @param fileWriter
	 * 
	 * This interface method is passed an opened file writer to be used to
	 * write the filtered data.
	 * 
	 * @throws CatalogException
	 */
	@Override
	public long processPublishedData(Writer fileWriter)
			throws CatalogException {
		// Do nothing, just a place holder, subclasses may 
		// override this method 
		return 0;
	}


	/**
	 * @param outputBuf
	 * 
	 * This interface is used to pass in a string buffer to be written to.
	 * 
	 * @throws CatalogException
	 */
	@Override
	public long processPublishedData(StringBuffer outputBuf)
			throws CatalogException {
		// Do nothing, just a place holder, subclasses may 
		// override this method
		return 0;
	}


	/**
	 * 
	 * This method allows the implementing class to decide which columns of data to exclude from the CSV file.
	 * 
	 */
	@Override
	public Set<String> getColumnNamesToBeRemovedFromCSVFile() {
		// Do nothing, just a place holder, subclasses may 
		// override this method
		return null;
	}
	
	/*
	 * 
	 * This method provides an opportunity to perform additional operations
	 * after publishing is complete.
	 * 
	 */	
	@Override
	public long postPublish(String fullPathDirToZip,String fileName,PubSpecObj pubSpecObj, BpubContext pubContext) throws Exception {
		// The default reports 0 and does nothing after publishing.
		return 0;
	}

	
	/*
	 * 
	 * This method provides an opportunity to notify about the completed job.
	 * 
	 */	
	@Override
	public boolean jobCompleteNotification(String fullPathDirToZip,String fileName,PubSpecObj pubSpecObj, 
			BpubContext pubContext, PubTotal pubTotal) throws Exception {
		// The default reports success, while the AMQP subclass returns false when the method is
		// not configured.
		return true;
	}
	
}
