/*
 * Publishes notification objects to three JMS queues (jobs, batch, event) on a remote application
 * server, from one process-wide instance. The first send looks up the connection factory and the
 * three destinations over remote JNDI and opens one started connection per queue. Each public send
 * then loops: it picks a queue from the msgTo string, sends on a fresh session, and sleeps and
 * repeats as long as RetryInfo asks for another attempt. A failed send on the shared connections
 * closes all three and clears the validity flag, so the next pass rebuilds them. Callers may
 * instead pass their own connection and session, made by getNewJMSConnectionCustomObj, and must
 * release it with closeNewJMSConnectionCustomObj.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.crypto.CryptoHelper;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;

import java.util.Hashtable;
import java.util.logging.Level;

import javax.annotation.Resource;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

public final class JMSClientHelper {
	public static final String	AUDIT_COMPONENT	= "JMSClientHelper";
	private static EPIMLogger loggerWebApp_ = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");

	/**
	 * Created eagerly when the class loads and reached only through getInstance, since the
	 * constructor is private.
	 */
	private static JMSClientHelper instance_ = new JMSClientHelper();

	/**
	 * Shared by setup and all senders: set to true only after all three connections have started,
	 * and set to false by any failed setup or failed shared-connection send, which forces a
	 * rebuild on the next readiness check.
	 */
	private boolean isQueueSessionConnectionValid_ = false;

	/**
	 * Any injected value is overwritten by the JNDI lookup in setupQueueSessionConnection, which
	 * is the factory that every connection in this class is made from.
	 */
	@Resource(mappedName = "java:/ConnectionFactory")
	private ConnectionFactory connectionFactory;

	/**
	 * One connection per queue; after cleanup these still refer to closed connections, because
	 * cleanup closes them without setting the fields to null.
	 */
	private Connection eventConnection = null;
	private Connection jobsConnection = null;
	private Connection batchConnection = null;

	private Destination eventQueueDestination = null;
	private Destination jobsQueueDestination = null;
	private Destination batchQueueDestination = null;

	// Set up all the default values
	private static final String DEFAULT_CONNECTION_FACTORY = "jms/RemoteConnectionFactory";
	private static final String EVENT_QUEUE_DESTINATION = "jms/queue/EPIMEventQueue";
	private static final String JOBS_QUEUE_DESTINATION = "jms/queue/EPIMJobsQueue";
	private static final String BATCH_QUEUE_DESTINATION = "jms/queue/EPIMBatchQueue";
	private static final String INITIAL_CONTEXT_FACTORY = "org.jboss.naming.remote.client.InitialContextFactory";

	/**
	 * Kept after setup so getNewJMSConnectionCustomObj can open connections with the same
	 * credentials.
	 */
	private String serverUserName = "";
	private String serverpw = "";

	private JMSClientHelper() {

	}

	/**
	 * The flag is read without the lock as a quick path; only when it is false does the caller
	 * enter the synchronized setup, which checks the flag again.
	 */
	private boolean isJMSInitialContextReady() {
		if (isQueueSessionConnectionValid_) {
			return true;
		} else {
			return setupQueueSessionConnection();
		}
	}

	/**
	 * Synchronized so that concurrent callers build the connections only once: a caller that
	 * waited for the lock finds the flag already true and returns at once.
	 */
	private synchronized boolean setupQueueSessionConnection() {
		// setup JMS QueueSession and QueueConnection;
		loggerWebApp_.fine("Start .......");
		String PROVIDER_URL;

		if (isQueueSessionConnectionValid_) {
			loggerWebApp_.fine("jms connections are already set!");
			return true;
		} else {
			// Old connections left by a failed pass are closed before new ones replace them;
			// closing a connection that is already closed has no effect under JMS.
			if (null != eventConnection) {
				cleanup();
			}
		}
		try {
			// The vendor value is a prefix for every later key; for a vendor value v the URL comes
			// from v.context.url and the user from v.context.username.
			String vendor_ = EnvironmentManager.getInstance()
					.getConfigProperty("appserver.vendor");
			String hostPortStr = EnvironmentManager.getInstance()
					.getConfigProperty(vendor_ + ".context.url");

			serverUserName = EnvironmentManager.getInstance()
					.getConfigProperty(vendor_ + ".context.username");
			// Setting creds

			String encryptedServerpw = EnvironmentManager.getInstance()
					.getConfigProperty(vendor_ + ".context.pw");

			// A stored password is decoded only when it is non-null and non-empty; otherwise
			// serverpw keeps whatever it held before.
			if (encryptedServerpw != null && !encryptedServerpw.equals("")) {
				serverpw = CryptoHelper.getInstance().decodeUsingSecretKey(
						encryptedServerpw);
			}

			PROVIDER_URL = "http-remoting://" + hostPortStr;
			loggerWebApp_.fine("PROVIDER_URL = " + PROVIDER_URL);

			// Setting all context information

			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, INITIAL_CONTEXT_FACTORY);
			// A java.naming.provider.url system property, when set, takes priority over the URL
			// built from configuration.
			env.put(javax.naming.Context.PROVIDER_URL,
					System.getProperty(Context.PROVIDER_URL, PROVIDER_URL));
			env.put(Context.SECURITY_PRINCIPAL, serverUserName);
			env.put(Context.SECURITY_CREDENTIALS, serverpw);
			// The timeout defaults to "10000" when the key is absent, null or empty, and is
			// trimmed, so " 5000 " is sent as "5000".
			String clientConnectTimeoutStr = EnvironmentManager
					.getInstance()
					.getConfig(vendor_ + ".naming.client.connect.timeout",
							"10000");
			if (null == clientConnectTimeoutStr || clientConnectTimeoutStr.equals("")) {
				clientConnectTimeoutStr = "10000";
			}
			
			clientConnectTimeoutStr = clientConnectTimeoutStr.trim();
			
			loggerWebApp_.fine("jboss.naming.client.connect.timeout clientConnectTimeoutStr "
					+ clientConnectTimeoutStr);
			
			env.put("jboss.naming.client.connect.timeout",
					clientConnectTimeoutStr);
			InitialContext context = new InitialContext(env);

			// A connection.factory system property can replace the default JNDI name of the
			// factory.
			String connectionFactoryString = System.getProperty(
					"connection.factory", DEFAULT_CONNECTION_FACTORY);
			loggerWebApp_.fine("Attempting to acquire connection factory \""
					+ connectionFactoryString + "\"");
			// The lookups run in order: factory, then jobs, event and batch destinations. Any
			// failure jumps to the catch block before a connection is opened.
			connectionFactory = (ConnectionFactory) context
					.lookup(connectionFactoryString);
			loggerWebApp_.fine("Attempting to acquire destination \""
					+ JOBS_QUEUE_DESTINATION + "\"");
			jobsQueueDestination = (Destination) context
					.lookup(JOBS_QUEUE_DESTINATION);
			loggerWebApp_.fine("Found destination \""
					+ JOBS_QUEUE_DESTINATION + "\" in JNDI");

			loggerWebApp_.fine("Attempting to acquire destination \""
					+ EVENT_QUEUE_DESTINATION + "\"");
			eventQueueDestination = (Destination) context
					.lookup(EVENT_QUEUE_DESTINATION);
			loggerWebApp_.fine("Found destination \""
					+ EVENT_QUEUE_DESTINATION + "\" in JNDI");
			loggerWebApp_.fine("Attempting to acquire destination \""
					+ BATCH_QUEUE_DESTINATION + "\"");
			batchQueueDestination = (Destination) context
					.lookup(BATCH_QUEUE_DESTINATION);
			loggerWebApp_.fine("Found destination \""
					+ BATCH_QUEUE_DESTINATION + "\" in JNDI");

			// One started connection per queue
			eventConnection = connectionFactory.createConnection(
					serverUserName, serverpw);
			// Connections are started here so that the later sends only need to create a session
			// on them.
			eventConnection.start();

			jobsConnection = connectionFactory.createConnection(serverUserName,
					serverpw);
			jobsConnection.start();

			batchConnection = connectionFactory.createConnection(
					serverUserName, serverpw);
			batchConnection.start();

			// Set only after all three connections have started, so a true flag means every queue
			// has a started connection.
			isQueueSessionConnectionValid_ = true;
			loggerWebApp_.fine("End .......");
		} catch (Exception ex) {
			// Any failure, from configuration, lookup or connect, ends here. cleanup closes
			// whatever connections this pass already opened, and the method returns false.
			isQueueSessionConnectionValid_ = false;
			loggerWebApp_.severe(ex);
			loggerWebApp_.log(Level.SEVERE, "context.lookup failed.");
			if (loggerWebApp_.isLoggable(Level.FINEST)) {
				loggerWebApp_.log(Level.FINEST, "context.lookup failed.", ex);
			}
			cleanup();
		}
		return isQueueSessionConnectionValid_;

	}

	/**
	 * Each close is attempted on its own, so a failure closing one connection is logged and does
	 * not stop the others from closing.
	 */
	private void cleanup() {
		if (null != eventConnection) {
			try {
				eventConnection.close();
			} catch (JMSException e) {
				loggerWebApp_.severe(e);
			}
		}
		if (null != jobsConnection) {
			try {
				jobsConnection.close();
			} catch (JMSException e) {
				loggerWebApp_.severe(e);
			}
		}
		if (null != batchConnection) {
			try {
				batchConnection.close();
			} catch (JMSException e) {
				loggerWebApp_.severe(e);
			}
		}
	}

	
	
	/**
	 * for all the Notification Message Objects, it will be sent by calling this method
	 * depending on the msgTo, the message will be forwarded to the appropriate job queue
	 */
	public boolean sendObjectMessageToQueue(String msgTo,
			Object objectMessage) throws Exception {
		// Only "queue/EPIMJobs", "queue/EPIMBatch" and "queue/EPIMEvent" are accepted; any other
		// msgTo is logged and returns false without a retry.
		loggerWebApp_.log(Level.FINEST, "Start ...........");
		// The first check returns false at once if the connections cannot be built, so the loop
		// below never runs on a failed setup.
		if (!isJMSInitialContextReady()) {
			loggerWebApp_.severe("isJMSInitialContextReady is false.");
			return false;
		}

		RetryInfo retryInfo = new RetryInfo(loggerWebApp_);
		boolean ret = false;
		// Each pass clears retryInfo first and then sends. The sender returns true, returns false
		// when retryInfo wants another try, or rethrows when it does not, which leaves this loop.
		// Whether the loop runs again depends only on retryInfo.isLastRetry().
		do {
			retryInfo.clear();
			// Rebuilds the shared connections if a failed pass closed them.
			isJMSInitialContextReady();
			if (msgTo.equals("queue/EPIMJobs")) {
				ret = sendObjectMessageToJobsQueue(objectMessage,retryInfo);
			} else if (msgTo.equals("queue/EPIMBatch")) {
				ret = sendObjectMessageToBatchQueue(objectMessage,retryInfo);
			}  else if (msgTo.equals("queue/EPIMEvent")) {
				ret = sendObjectMessageToEventQueue(objectMessage,retryInfo);
			} else {
				loggerWebApp_ .log(Level.SEVERE,"the msg is from an unkown source: msgTo = "+msgTo,
						new Exception("Unknown Source Error"));
				return false;
			}
			if (!retryInfo.isLastRetry()) {
				if(loggerWebApp_.isLoggable(Level.FINEST)) {
					loggerWebApp_.log(Level.FINEST, "sleep and retry ...........");
				}
				// Sleeps only when another pass follows, so the final attempt returns without
				// delay.
				Thread.sleep(retryInfo.getInterval());
			}
		}while (!retryInfo.isLastRetry());
		loggerWebApp_.log(Level.FINEST, "End ...........");
		return ret;
	}

	/**
	 * Synchronized on the same instance as setup and the other senders, so only one
	 * shared-connection send or rebuild runs at a time across all three queues.
	 */
	private synchronized boolean sendObjectMessageToJobsQueue(
			Object objectMessage, RetryInfo retryInfo) throws Exception {
		loggerWebApp_.log(Level.FINEST, "Start ...........");
		Session session = null;
		try {
			// A new non-transacted, auto-acknowledged session per message over the long-lived jobs
			// connection; it is closed in the finally block whether the send works or fails.
			session = jobsConnection.createSession(false,
					Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(jobsQueueDestination);
			ObjectMessage objMessage = session.createObjectMessage();
			// An object of any other type than NotificationMessageObj fails this cast with a
			// ClassCastException, which is handled like a send failure, including closing the
			// shared connections.
			objMessage
				.setObject((com.mitevan.epim.shared.message.NotificationMessageObj) objectMessage);
			loggerWebApp_
					.log(Level.FINEST,
							"Before Send a message to destination JMS_QUEUE_NAME_JOBS");
			producer.send(objMessage);
			loggerWebApp_
					.log(Level.FINEST,
							"After Send a message to destination JMS_QUEUE_NAME_JOBS");
			loggerWebApp_.log(Level.FINEST, "End ...........");
		} catch (Exception ex) {
			loggerWebApp_.severe(ex);
			// All three shared connections are closed, not only the jobs one, and the flag is
			// cleared so the next readiness check rebuilds them all.
			isQueueSessionConnectionValid_ = false;
			cleanup();

			if (!retryInfo.isRetryNeeded(ex, "sendObjectMessageToQueue")) {
				// throw the exception
				loggerWebApp_.log(
						Level.SEVERE,
						"End of Retry -- JMS Exception - : "
								+ ex);

				// The original exception is rethrown when no retry is wanted, so it reaches the
				// caller of sendObjectMessageToQueue.
				throw ex;
			} else {
				return false;
			}
		} finally {
			if (null != session) {
				try {
					session.close();
				} catch (JMSException e) {
					loggerWebApp_.severe(e);
				}
			}
		}
		return true;
	}

	/**
	 * Works like the jobs sender, but on the batch connection and destination.
	 */
	private synchronized boolean sendObjectMessageToBatchQueue(
			Object objectMessage, RetryInfo retryInfo) throws Exception {
		loggerWebApp_.log(Level.FINEST, "Start ...........");
		Session session = null;
		try {
			session = batchConnection.createSession(false,
					Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(batchQueueDestination);
			ObjectMessage objMessage = session.createObjectMessage();
			objMessage
				.setObject((com.mitevan.epim.shared.message.NotificationMessageObj) objectMessage);
			loggerWebApp_
					.log(Level.FINEST,
							"1 Before Send a message to destination JMS_QUEUE_NAME_BATCH  ");
			producer.send(objMessage);
			loggerWebApp_
					.log(Level.FINEST,
							"After Send a message to destination JMS_QUEUE_NAME_BATCH ");
			loggerWebApp_.log(Level.FINEST, "End ...........");
		} catch (Exception ex) {
			loggerWebApp_.severe(ex);
			isQueueSessionConnectionValid_ = false;
			cleanup();
			if (!retryInfo.isRetryNeeded(ex, "sendObjectMessageToQueue")) {
				// throw the exception
				loggerWebApp_.log(
						Level.SEVERE,
						"End of Retry -- JMS Exception - : "
								+ ex);

				throw ex;
			} else {
				return false;
			}
		} finally {
			if (null != session) {
				try {
					session.close();
				} catch (JMSException e) {
					loggerWebApp_.severe(e);
				}
			}
		}
		return true;
	}
	/**
	 * Works like the jobs sender, but on the event connection and destination.
	 */
	private synchronized boolean sendObjectMessageToEventQueue(
			Object objectMessage, RetryInfo retryInfo) throws Exception {
		loggerWebApp_.log(Level.FINEST, "Start ...........");
		Session session = null;
		try {
			session = eventConnection.createSession(false,
					Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(eventQueueDestination);
			ObjectMessage objMessage = session.createObjectMessage();
			objMessage
				.setObject((com.mitevan.epim.shared.message.NotificationMessageObj) objectMessage);
			loggerWebApp_
					.log(Level.FINEST,
							"1 Before Send a message to destination JMS_QUEUE_NAME_EVENT");
			producer.send(objMessage);
			loggerWebApp_
					.log(Level.FINEST,
							"After Send a message to destination JMS_QUEUE_NAME_EVENT");
			loggerWebApp_.log(Level.FINEST, "End ...........");
		} catch (Exception ex) {
			loggerWebApp_.severe(ex);
			isQueueSessionConnectionValid_ = false;
			cleanup();
			if (!retryInfo.isRetryNeeded(ex, "sendObjectMessageToQueue")) {
				// throw the exception
				loggerWebApp_.log(
						Level.SEVERE,
						"End of Retry -- JMS Exception - : "
								+ ex);

				throw ex;
			} else {
				return false;
			}
		} finally {
			if (null != session) {
				try {
					session.close();
				} catch (JMSException e) {
					loggerWebApp_.severe(e);
				}
			}
		}
		return true;
	}
	/**
	 * Opens a separate started connection and one session, using the factory and credentials set
	 * by setup, so setup must have succeeded first. Any failure is logged and null is returned, so
	 * callers must check for null.
	 */
	public synchronized JMSConnectionCustomObj getNewJMSConnectionCustomObj() {
		JMSConnectionCustomObj jmsCustomObj = null;
		Connection newConnection = null;
		try {
			newConnection = connectionFactory.createConnection(serverUserName,
					serverpw);
			newConnection.start();
			Session session = newConnection.createSession(false,
					Session.AUTO_ACKNOWLEDGE);
			jmsCustomObj = new JMSConnectionCustomObj(newConnection, session);
		} catch (Exception ex) {
			loggerWebApp_.severe(ex);
		}
		return jmsCustomObj;
	}
	/**
	 * Sends on the caller's session. On failure it neither clears the shared flag nor closes any
	 * connection, so a retry reuses the same caller's session, and the batch destination still
	 * comes from the shared lookup.
	 */
	private boolean sendObjectMessageToBatchQueueViaJmsCustomObj(
			Object objectMessage, RetryInfo retryInfo,
			JMSConnectionCustomObj jmsCustomObj) throws Exception {
		loggerWebApp_.log(Level.FINEST, "Start ...........");
		try {
			MessageProducer producer = jmsCustomObj.getJmsSession()
					.createProducer(batchQueueDestination);
			ObjectMessage objMessage = jmsCustomObj.getJmsSession()
					.createObjectMessage();
			objMessage
					.setObject((com.mitevan.epim.shared.message.NotificationMessageObj) objectMessage);
			loggerWebApp_
					.log(Level.FINEST,
							"1 Before Send a message to destination JMS_QUEUE_NAME_BATCH  ");
			producer.send(objMessage);
			loggerWebApp_
					.log(Level.FINEST,
							"After Send a message to destination JMS_QUEUE_NAME_BATCH ");
			return true;
		} catch (Exception ex) {
			loggerWebApp_.severe(ex);
			if (!retryInfo.isRetryNeeded(ex,
					"sendObjectMessageToBatchQueueViaJmsCustomObj")) {
				// throw the exception
				loggerWebApp_.log(Level.SEVERE,
						"End of Retry -- JMS Exception - : " + ex);
				throw ex;
			} else {
				return false;
			}
		}
	}

	/**
	 * Same as the batch variant, but for the jobs destination.
	 */
	private boolean sendObjectMessageToJobsQueueViaJmsCustomObj(
			Object objectMessage, RetryInfo retryInfo,
			JMSConnectionCustomObj jmsCustomObj) throws Exception {
		loggerWebApp_.log(Level.FINEST, "Start ...........");
		try {
			
			MessageProducer producer = jmsCustomObj.getJmsSession()
					.createProducer(jobsQueueDestination);
			ObjectMessage objMessage = jmsCustomObj.getJmsSession()
					.createObjectMessage();
			objMessage
					.setObject((com.mitevan.epim.shared.message.NotificationMessageObj) objectMessage);
			loggerWebApp_
					.log(Level.FINEST,
							"1 Before Send a message to destination JMS_QUEUE_NAME_JOBS  ");
			producer.send(objMessage);
			loggerWebApp_
					.log(Level.FINEST,
							"After Send a message to destination JMS_QUEUE_NAME_JOBS ");
			return true;
		} catch (Exception ex) {
			loggerWebApp_.severe(ex);
			if (!retryInfo.isRetryNeeded(ex,
					"sendObjectMessageToJobsQueueViaJmsCustomObj")) {
				// throw the exception
				loggerWebApp_.log(Level.SEVERE,
						"End of Retry -- JMS Exception - : " + ex);
				throw ex;
			} else {
				return false;
			}
		}
	}
	/**
	 * Same as the batch variant, but for the event destination.
	 */
	private boolean sendObjectMessageToEventQueueViaJmsCustomObj(
			Object objectMessage, RetryInfo retryInfo,
			JMSConnectionCustomObj jmsCustomObj) throws Exception {
		loggerWebApp_.log(Level.FINEST, "Start ...........");
		try {
			
			MessageProducer producer = jmsCustomObj.getJmsSession()
					.createProducer(eventQueueDestination);
			ObjectMessage objMessage = jmsCustomObj.getJmsSession()
					.createObjectMessage();
			objMessage
					.setObject((com.mitevan.epim.shared.message.NotificationMessageObj) objectMessage);
			loggerWebApp_
					.log(Level.FINEST,
							"1 Before Send a message to destination JMS_QUEUE_NAME_EVENT  ");
			producer.send(objMessage);
			loggerWebApp_
					.log(Level.FINEST,
							"After Send a message to destination JMS_QUEUE_NAME_EVENT ");
			return true;
		} catch (Exception ex) {
			loggerWebApp_.severe(ex);
			if (!retryInfo.isRetryNeeded(ex,
					"sendObjectMessageToEventQueueViaJmsCustomObj")) {
				// throw the exception
				loggerWebApp_.log(Level.SEVERE,
						"End of Retry -- JMS Exception - : " + ex);
				throw ex;
			} else {
				return false;
			}
		}
	}
	/**
	 * Same loop as the two-argument version. A non-null jmsCustomObj sends through the caller's
	 * session; null falls back to the shared per-queue connections. The readiness check still runs
	 * in both cases, because the destinations come from the shared lookup.
	 */
	public boolean sendObjectMessageToQueue(String msgTo,
			Object objectMessage, JMSConnectionCustomObj jmsCustomObj)
			throws Exception {
		loggerWebApp_.log(Level.FINEST, "Start ...........");
		if ((!isJMSInitialContextReady())) {
			loggerWebApp_.severe("isJMSInitialContextReady is false.");
			return false;
		}

		RetryInfo retryInfo = new RetryInfo(loggerWebApp_);
		boolean ret = false;

		do {
			retryInfo.clear();
			// Rebuilds the shared connections if a failed pass closed them.
			isJMSInitialContextReady();

			if (msgTo.equals("queue/EPIMJobs")) {
				if (null != jmsCustomObj) {
					ret = sendObjectMessageToJobsQueueViaJmsCustomObj(
							objectMessage, retryInfo, jmsCustomObj);
				} else {
					ret = sendObjectMessageToJobsQueue(objectMessage, retryInfo);
				}
			} else if (msgTo.equals("queue/EPIMBatch")) {
				if (null != jmsCustomObj) {
					ret = sendObjectMessageToBatchQueueViaJmsCustomObj(
							objectMessage, retryInfo, jmsCustomObj);
				} else {
					ret = sendObjectMessageToBatchQueue(objectMessage, retryInfo);
				}
			} else if (msgTo.equals("queue/EPIMEvent")) {
				if (null != jmsCustomObj) {
					ret = sendObjectMessageToEventQueueViaJmsCustomObj(
							objectMessage, retryInfo, jmsCustomObj);
				} else {
					ret = sendObjectMessageToEventQueue(objectMessage, retryInfo);
				}
			}else {
				loggerWebApp_.log(
						Level.SEVERE,
						"the msg is from an unkown source: msgTo = "
								+ msgTo,
						new Exception("Unknown Source Error"));
				return false;
			}
			if (!retryInfo.isLastRetry()) {
				if(loggerWebApp_.isLoggable(Level.FINEST)) {
					loggerWebApp_.log(Level.FINEST, "sleep and retry " +
							"...........");
				}
				Thread.sleep(retryInfo.getInterval());
			}
		} while (!retryInfo.isLastRetry());
		loggerWebApp_.log(Level.FINEST, "End ...........");
		return ret;
	}
	/**
	 * Closes the session before its connection. Each close failure is only logged, so the
	 * connection close is still tried after a failed session close. A null argument does nothing.
	 */
	public synchronized void closeNewJMSConnectionCustomObj(
			JMSConnectionCustomObj jmsCustomObj) {

		{
			if (null == jmsCustomObj)
				return;
			if (null != jmsCustomObj.getJmsSession()) {
				try {
					jmsCustomObj.getJmsSession().close();
				} catch (Exception ex) {
					loggerWebApp_.severe(ex);
				}
			}
			if (null != jmsCustomObj.getJmsConnection()) {
				try {
					jmsCustomObj.getJmsConnection().close();
				} catch (Exception ex) {
					loggerWebApp_.severe(ex);
				}
			}
		}
	}
	/**
	 * Always returns the same instance, created when the class loads.
	 */
	public static JMSClientHelper getInstance() {
		return instance_;
	}
}
