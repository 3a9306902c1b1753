/*
 * Receives each jobs-queue message and hands its NotificationMessageObj to the shared
 * JobMessageDispatcher instance. The dispatcher starts a job phase, cleans up after a restart or
 * finalizes a batch job by type code. Several beans may run at once, so different jobs proceed in
 * parallel; the dispatcher itself filters duplicate messages for one job.
 */
package com.mitevan.epim.shared.service;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.message.NotificationMessageObj;

import java.util.logging.Level;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

/**
 * Consumer of jms/queue/EPIMJobsQueue: hands each NotificationMessageObj to JobMessageDispatcher.
 * The phases open and commit their own Hibernate and JDBC transactions, so the bean manages its
 * transactions itself and a long job is not cut by the container's transaction timeout.
 */
@MessageDriven(name = "EPIMJobsQueueListener", activationConfig = {
        @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue"),
        @ActivationConfigProperty(propertyName = "destinationLookup", propertyValue = "java:/jms/queue/EPIMJobsQueue"),
        @ActivationConfigProperty(propertyName = "acknowledgeMode", propertyValue = "Auto-acknowledge") })
@TransactionManagement(TransactionManagementType.BEAN)
public class EPIMJobsQueueListener implements MessageListener {

    private static EPIMLogger ejbLogger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.ejb");

    public void onMessage(Message message) {
        try {
            // Throws ClassCastException, which is only logged, if the message is not an
            // ObjectMessage or its payload is another type.
            NotificationMessageObj obj = (NotificationMessageObj) ((ObjectMessage) message).getObject();
            JobMessageDispatcher.getInstance().onJobsMessage(obj);
        } catch (Exception e) {
            // Each dispatcher phase catches and logs its own exceptions, so this mostly catches
            // unpacking errors. The message is acknowledged either way.
            ejbLogger.log(Level.SEVERE, "EPIMJobsQueue message failed: " + e.getMessage(), e);
        }
    }
}
