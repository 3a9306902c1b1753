package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.logger.EPIMLogger;

import java.util.logging.Level;

/**
 * This class will check the latest SQL/DB exception to decide the retry  or not
 * Now current design is for one statement or one transaction, the retry 
 * info would start from zero with current configuration.
 *
 */
public class DBRetryInfo {

	/**
	 * Stored in milliseconds while the configuration gives seconds, so the default "5" becomes
	 * 5000.
	 */
	private int retryInterval_; //unit: ms
	private int retryCount_;
	private int retryCurrent_;
	private boolean stopRetry_;
	private EPIMLogger logger_;
	
	/**
	 * Construct with logger only
	 * @param logger
	 */
	public DBRetryInfo(EPIMLogger logger) {
		// A non-numeric setting makes Integer.parseInt throw NumberFormatException from the
		// constructor.
		String retryTime = EnvironmentManager.getInstance().getConfig("db.retry.interval", "5");
		this.retryInterval_ = Integer.parseInt(retryTime) * 1000; //from s to ms
		retryTime = EnvironmentManager.getInstance().getConfig("db.retry.count", "10");
		this.retryCount_ = Integer.parseInt(retryTime);
		this.retryCurrent_ = 0;
		// Starting with the stop flag set makes isLastRetry true until isRetryNeeded has accepted
		// a retry.
		this.stopRetry_ = true;
		this.logger_ = logger;
		if (logger_.isLoggable(Level.FINEST)) {
			this.logger_.log(Level.FINEST, " db.retryInterval_ = "+this.retryInterval_+ " db.retryCount_ = "+this.retryCount_);
		}
	}
	
	/**
	 * This will customize retry interval
	 * @param logger
	 * @param interval - second
	 */
	public DBRetryInfo(EPIMLogger logger, int interval) {
		// interval is in seconds, so 3 gives 3000 ms.
		this.retryInterval_ = interval * 1000; //from s to ms
		String retryTime = EnvironmentManager.getInstance().getConfig("db.retry.count", "10");
		this.retryCount_ = Integer.parseInt(retryTime);
		this.retryCurrent_ = 0;
		this.stopRetry_ = true;
		this.logger_ = logger;
		if (logger_.isLoggable(Level.FINEST)) {
			this.logger_.log(Level.FINEST, " db.retryInterval_ = "+this.retryInterval_+ " db.retryCount_ = "+this.retryCount_);
		}
	}
	
	public int getInterval() {
		return this.retryInterval_;
	}
	
	/**
	 * Only the stop flag is reset. retryCurrent_ keeps counting, so later calls share the same
	 * retry budget.
	 */
	public void clear() {
		this.stopRetry_ = true;
	}
	
	public boolean isLastRetry() {
		if (this.stopRetry_) {
			return true;
		}
		if (this.retryCount_ == this.retryCurrent_ - 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Check it is necessary to retry or not, or the exception was triggered by 
	 * errors rather than limitation(Database or DB connectivity)
	 * @param ex
	 * @return
	 */
	public boolean isRetryNeeded(Exception ex,String methodName) {
		boolean result = false;
		try {
			//check current count first
			if (this.retryCount_ == this.retryCurrent_) {
				return false;
			}
			else {
				// The counter advances on every call that passes the limit check, even when the
				// message matches no retryable pattern.
				this.retryCurrent_++;
				// A null exception or a null message is never retried.
				if (ex != null  && ex.getMessage() != null) {
					//check deadlock error
					if (ex.getMessage().toLowerCase().indexOf("deadlock") != -1 ||
						ex.getMessage().toLowerCase().indexOf("rerun the transaction") != -1	
						)
					{
						result = true;
						this.stopRetry_ = false;
						logger_.severe(new StringBuilder(String.valueOf(methodName)).append(" -- DB deadlocked, going to the retry ").append(this.retryCurrent_).append(" of total ").append(this.retryCount_).toString());
					}
					//check sql/ora device connective exception
					else if (ex.getMessage().toLowerCase().indexOf("unable to get information from sql server") != -1 ||
						     ex.getMessage().toLowerCase().indexOf("cannot open connection") != -1
						)
					{
						result = true;
						this.stopRetry_ = false;				
						logger_.severe(new StringBuilder(String.valueOf(methodName)).append(" -- Unable to connect to SQL Server, going to the retry ").append(this.retryCurrent_).append(" of total ").append(this.retryCount_).toString());
					}
					else if (ex.getMessage().toLowerCase().indexOf("connection reset") != -1 ||
						     ex.getMessage().toLowerCase().indexOf("connection object is closed") != -1
							) {
						result = true;
						this.stopRetry_ = false;
						logger_.severe(new StringBuilder(String.valueOf(methodName)).append(" -- Connection reset, going to the retry ").append(this.retryCurrent_).append(" of total ").append(this.retryCount_).toString());
					}
					//check the nested exception of a catalog exception
					else if (ex instanceof CatalogException) {
						CatalogException ce = (CatalogException)ex;
						String nestedErrorMsg = "";
						if (ce.getNestedException() != null) {
							nestedErrorMsg = ce.getNestedException().toString().toLowerCase();
						}
						if (nestedErrorMsg.indexOf("connection reset") != -1 ||
							nestedErrorMsg.indexOf("connection object is closed") != -1 ||
							nestedErrorMsg.indexOf("read timed out") != -1
							) {
								result = true;
								this.stopRetry_ = false;
								logger_.severe(new StringBuilder(String.valueOf(methodName)).append(" -- Connection reset, going to the retry ").append(this.retryCurrent_).append(" of total ").append(this.retryCount_).toString());
						}
					}
				}
			}
		}
		catch(Exception e) {
			//in case mis handling, return false
			result = false;
			logger_.log(Level.SEVERE, e.getMessage());
		}
		if (!result) {
			if (logger_.isLoggable(Level.FINEST)) {
				logger_.log(Level.FINEST, new StringBuilder(String.valueOf(methodName)).append(" -- Stop the retry ").append(this.retryCurrent_).append(" , and total=").append(this.retryCount_).toString());
			}
			// Setting the stop flag makes isLastRetry report true after a refused retry.
			this.stopRetry_ = true;
		}
		return result;
	}
}
