/*
 * Decides whether a failed call should be retried and counts the attempts. Each isRetryNeeded call
 * uses up one attempt. It returns true only while attempts remain and the exception, or its direct
 * cause, is a naming CommunicationException, NoSuchObjectException, SocketException or
 * ConnectException. The stopRetry_ flag is shared with isLastRetry and clear. clear only sets that
 * flag and leaves the attempt counter alone, so one instance permits three retries over its whole
 * life.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.logger.EPIMLogger;

import java.net.ConnectException;
import java.net.SocketException;
import java.rmi.NoSuchObjectException;
import java.util.logging.Level;

import javax.naming.CommunicationException;

/**
 * For retry mechanism
 */
public class RetryInfo {

    /**
     * Milliseconds, handed out by getInterval. This class never sleeps itself, so the caller does
     * the waiting.
     */
    private int retryInterval_ = 3000; //3 seconds; retry intervals
    private int retryCount_ = 3; //number of retry
    private int retryCurrent_ = 0;
    private boolean stopRetry_ = true;

    private EPIMLogger logger_;

    public RetryInfo(EPIMLogger logger) {
        logger_ = logger;
        if (logger_.isLoggable(Level.FINEST)) {
            logger_.log(Level.FINEST, " retryInterval_ = " +
                    retryInterval_ + " retryCount_ = " + retryCount_);
        }
    }

    public int getInterval() {
        return retryInterval_;
    }

    public void clear() {
        stopRetry_ = true;
    }

    /**
     * if current retry is the last one.
     *
     * @return true if no further retry is going on
     */
    public boolean isLastRetry() {
        // Returns true whenever stopRetry_ is set, which is before any retry, after clear, or
        // after isRetryNeeded declined.
        if (!stopRetry_ && (retryCount_ != (retryCurrent_ - 1)))
            return false;
        return true; //we've got retry error, but no retry
    }

    public boolean isRetryNeeded(Exception ex,
                                 String methodName) {
        try {
            // At the limit this returns without touching stopRetry_, so a flag left false by the
            // previous retry stays false.
            if (retryCount_ == retryCurrent_)
                return false; //no more retry to make
            // The counter grows even when the exception is not retryable. Example: three
            // SocketExceptions return true at counts 1, 2 and 3, and a fourth call returns false.
            retryCurrent_ += 1;

            if (ex != null) {
                if (isServerDownOrRestarted(ex)) {
                    stopRetry_ = false;
                    logger_.severe(methodName + " -- Going to the retry " + retryCurrent_ +
                         " of total " + retryCount_);
                    return true;
                }

            }
        } catch (Exception e) {
            // Any failure during the check is logged at FINEST and falls through to the stop path
            // below.
            logger_.log(Level.FINEST, e.getMessage());
        }

        if (logger_.isLoggable(Level.FINEST)) {
            logger_.log(Level.FINEST, methodName + " -- Stop the retry " + retryCurrent_ +
                    " , and total=" + retryCount_
            );
        }

        // Reached for a null exception, a non-server exception, or a failure in the check.
        stopRetry_ = true;
        return false;
    }

    //check if the server from which the client is seeking service is down or restarted
    private boolean isServerDownOrRestarted(Exception ex) {
        if (ex == null)
            return false;

        if ((ex instanceof javax.naming.CommunicationException)
                || (ex instanceof java.rmi.NoSuchObjectException)
                || (ex instanceof java.net.SocketException)
                || (ex instanceof java.net.ConnectException)) {
            logger_.severe("- Server Exception: " + ex.getMessage());
            return true;
        }

        // Looks only one cause level deep. If the cause is not an Exception, the cast throws, and
        // isRetryNeeded catches that.
        Exception ex1 = (Exception) ex.getCause();
        if (ex1 == null)
            return false;
        if ((ex1 instanceof java.net.SocketException)
                || (ex1 instanceof java.net.ConnectException)
                || (ex1 instanceof javax.naming.CommunicationException)
                || (ex1 instanceof java.rmi.NoSuchObjectException)) {
            logger_.severe("-- Server Exception: " + ex1.getMessage());
        } else {
            return false;
        }
        return true;
    }
}
