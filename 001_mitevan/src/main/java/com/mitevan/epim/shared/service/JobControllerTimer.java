/*
 * A startup singleton that creates one interval timer when the bean is constructed; the container
 * then calls tick at that fixed period. Each tick initializes the job controller lazily and then
 * runs the job pass and the search-index pass. The two passes sit in separate try blocks catching
 * Throwable, so a failure in one is logged and the other still runs on the same tick, and the
 * timer keeps firing.
 */
package com.mitevan.epim.shared.service;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;

import java.util.Date;
import java.util.logging.Level;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

/**
 * Starts with the application and runs the job controller: initJobController once, then
 * JobController.perform and ElasticSearchController.perform on every tick. A tick is 6 seconds:
 * JobController counts its recheck intervals as ten passes per configured minute, and
 * ElasticSearchController takes 6 seconds as the shortest interval it can honour.
 */
@Singleton
@Startup
@TransactionManagement(TransactionManagementType.BEAN)
public class JobControllerTimer {

    /**
     * Shared by the first expiry and the repeat period, so the first tick also comes 6 seconds
     * after start.
     */
    static final long INTERVAL_MILLIS = 6000L;

    private static EPIMLogger ejbLogger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.ejb");

    @Resource
    private TimerService timerService;

    @PostConstruct
    public void start() {
        // The false in TimerConfig makes the timer non-persistent: it is not kept across restarts
        // and is created again each time the bean starts.
        timerService.createIntervalTimer(INTERVAL_MILLIS, INTERVAL_MILLIS, new TimerConfig("JobController", false));
    }

    @Timeout
    public void tick(Timer timer) {
        try {
            // Checked on every tick, so if initialization throws it is simply tried again 6
            // seconds later.
            if (!JobController.hasJobControllerInitialized()) {
                JobController.initJobController();
            }
            JobController.perform(new Date());
        } catch (Throwable e) {
            ejbLogger.log(Level.SEVERE, "JobController.perform failed: " + e.getMessage(), e);
        }
        try {
            ElasticSearchController.perform();
        } catch (Throwable e) {
            ejbLogger.log(Level.SEVERE, "ElasticSearchController.perform failed: " + e.getMessage(), e);
        }
    }
}
