/*
 * Keeps one shared RabbitMQ connection for the application and uses it for blocking JSON RPC calls
 * to named queues, for topic publishes to a main exchange and an export exchange, and for direct
 * sends to named queues. Every send path calls isAMQPConnectionReady first, which builds the
 * connection and its four channels on demand and marks them valid. When a send fails, the valid
 * flag is cleared and the send returns a retry code, so the public wrapper calls it once more and
 * that second call rebuilds the connection. A background thread started by the singleton's
 * constructor wakes once per idle interval and closes the connection if nothing was sent during
 * that interval, unless keep-alive is configured.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.RpcClient;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/*
 * Helper class for connecting to RabbitMQ. 
 * 
 */
public final class AMQPClientHelper implements Runnable {
	public static final String AUDIT_COMPONENT = "AMQPClientViaRPCHelper";
	/**
	 * OK means the message went out, SKIP means routing key or payload was empty, NO_CONNECTION
	 * means setup failed, and RETRY means the send threw and the connection was marked invalid so
	 * that the next attempt reconnects.
	 */
	public final static int PUBLISH_TOPIC_MSG_RETURN_CODE_OK = 0;
	public final static int PUBLISH_TOPIC_MSG_RETURN_CODE_SKIP = -1;
	public final static int PUBLISH_TOPIC_MSG_RETURN_CODE_NO_CONNECTION = -2;
	public final static int PUBLISH_TOPIC_MSG_RETURN_CODE_RETRY = -3;
	/**
	 * Prefixes for routing keys; the item and record prefixes below come from configuration with a
	 * "." appended, e.g. the default "epimitem" becomes "epimitem.".
	 */
	public final static String JOB_TOPIC_ROUTING_KEY_PREFIX = "epimjob.";
	public final static String METADATA_TOPIC_ROUTING_KEY_PREFIX = "epimmetadata.";
	public final static String ITEM_TOPIC_ROUTING_KEY_PREFIX =
		EnvironmentManager.getInstance().getConfig("amqp.itemTopicMsg.routingKeyPrefix", "epimitem") + ".";
	public final static String RECORD_TOPIC_ROUTING_KEY_PREFIX =
		EnvironmentManager.getInstance().getConfig("amqp.recordTopicMsg.routingKeyPrefix", "epimRecord") + ".";

	/**
	 * Topic exchange that receives all metadata, user, item, job and clear-cache publishes; it is
	 * declared during connection setup.
	 */
	private final static String EXCHANGE_NAME_FOR_TOPIC =
		EnvironmentManager.getInstance().getConfig("amqp.topicMessage.exchangeName", "enable2020");

	/**
	 * Separate topic exchange that receives only export payloads, declared on its own channel.
	 */
	private final static String EXCHANGE_NAME_FOR_TOPIC_EXPORT =
			EnvironmentManager.getInstance().getConfig("amqp.topicMessage.exchangeName.export", "enable2020.export");
	
	private static String amqprpcTimeoutStr = EnvironmentManager.getInstance().getConfig("amqp.rpc.timeout", "120");
	/**
	 * Configured in seconds and stored in milliseconds: the default "120" gives 1000 * 120 =
	 * 120000 ms for each RpcClient call.
	 */
	private static final int rpcTimeout = 1000 * Integer.parseInt(amqprpcTimeoutStr);
	
	private static String amqpConnectionMaxInactiveIntervalStr =
		EnvironmentManager.getInstance().getConfig("amqp.client.connection.maxInactiveInterval", "480");
	/**
	 * Configured in minutes: the default "480" gives 60000 * 480 = 28800000 ms, which is the sleep
	 * time of each idle-watch cycle in run.
	 */
	private final static int amqpConnectionMaxInactiveInterval =
		60000 * Integer.parseInt(amqpConnectionMaxInactiveIntervalStr);
	/**
	 * Only the exact lowercase string "true" keeps an idle connection open; "TRUE" or "yes" let
	 * run close it.
	 */
	private static String amqpConnectionKeepAliveStr =
		EnvironmentManager.getInstance().getConfig("amqp.client.connection.keepAlive", "true");

	private static EPIMLogger loggerWebApp_ = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");

	/**
	 * May be null; setup then uses "localhost". Its form is either a bare host or
	 * "user:password@host".
	 */
	static String amqpConnectionString = EnvironmentManager.getInstance().getConfig("amqp.connectionString");

	static String amqpSSLEnabledStr = EnvironmentManager.getInstance().getConfig("amqp.sslEnabled", "false");
	/**
	 * True when the first character is t, T, 1, y or Y, so "yes" and "1" enable SSL while "false",
	 * "0" or an empty string do not.
	 */
	static boolean amqpSSLEnabled = amqpSSLEnabledStr != null && !amqpSSLEnabledStr.isEmpty() && (amqpSSLEnabledStr.charAt(0) == 't'
		|| amqpSSLEnabledStr.charAt(0) == 'T' || amqpSSLEnabledStr.charAt(0) == '1' || amqpSSLEnabledStr.charAt(0) == 'y'
		|| amqpSSLEnabledStr.charAt(0) == 'Y');
	/**
	 * The SSL port, keystore types, keystore paths, passwords and TLS protocol name are read only
	 * when SSL is enabled during setup.
	 */
	static String amqpSSLPort = EnvironmentManager.getInstance().getConfig("amqp.rabbitSSLPort","");
	static String amqpTlsVersion = EnvironmentManager.getInstance().getConfig("amqp.tlsVersion", "");
	static String amqpClientPw = EnvironmentManager.getInstance().getConfig("amqp.clientPw", "");
	static String amqpClientCertType = EnvironmentManager.getInstance().getConfig("amqp.clienCertType", "");
	static String amqpClientCert = EnvironmentManager.getInstance().getConfig("amqp.clientCert", "");
	static String amqpServerPw = EnvironmentManager.getInstance().getConfig("amqp.serverPw", "");
	static String amqpserverCertType = EnvironmentManager.getInstance().getConfig("amqp.serverCertType", "");
	static String ampqserverCert = EnvironmentManager.getInstance().getConfig("amqp.serverCert", "");

	// indicate if need to publish topic messages for metadata changes.
	private boolean metadataTopicNotificationEnabled = false;
	// indicate if need to publish topic messages for job completion.
	private boolean jobTopicNotificationEnabled = false;

	/**
	 * True only after setup has created the connection and all channels. Any failed send or
	 * cleanup sets it back to false, which makes the next send reconnect.
	 */
	private boolean isQueueSessionConnectionValid_ = false;
	/**
	 * Time of the last send attempt, in epoch millis. run compares it with the start of its sleep
	 * to decide whether the connection was idle.
	 */
	private long lastSentTimeMillis = 0;

	// RabbitMQ connection:
	private Connection clientConnection = null;
	private Channel rpcChannel = null;
	/**
	 * One RpcClient per queue name, all on rpcChannel. It is emptied by cleanup because the
	 * clients become unusable once the channel closes.
	 */
	private HashMap<String, RpcClient> rpcClientMap = new HashMap<String, RpcClient>();
	private Channel exchangeTopicChannel = null;
	private Channel exportTopicChannel = null;
	private Channel exportDirectChannel = null;

	// -------------------------------------------------------------------------
	private static AMQPClientHelper instance_ = new AMQPClientHelper();

	// -------------------------------------------------------------------------
	// For singleton
	// -------------------------------------------------------------------------
	private AMQPClientHelper() {

		// Each notification flag turns on only when its trimmed config value equals "true" in any
		// case. Otherwise the matching publish methods return without sending.
		metadataTopicNotificationEnabled = false;
		String topicNotificationEnabledStr =
			EnvironmentManager.getInstance().getConfig("amqp.metadata.change.topicMessage.publish.enabled", "false");
		if (topicNotificationEnabledStr != null) {
			topicNotificationEnabledStr = topicNotificationEnabledStr.trim();
			if (topicNotificationEnabledStr.equalsIgnoreCase("true")) {
				metadataTopicNotificationEnabled = true;
				loggerWebApp_.log(Level.FINEST, "+++++++ userNotificationEnabled is enabled ");
			}
		}

		jobTopicNotificationEnabled = false;
		String jobTopicNotificationEnabledStr =
			EnvironmentManager.getInstance().getConfig("amqp.job.completion.topicMessage.publish.enabled", "false");
		if (jobTopicNotificationEnabledStr != null) {
			jobTopicNotificationEnabledStr = jobTopicNotificationEnabledStr.trim();
			if (jobTopicNotificationEnabledStr.equalsIgnoreCase("true")) {
				jobTopicNotificationEnabled = true;
				loggerWebApp_.log(Level.FINEST, "+++++++ jobTopicNotificationEnabled is enabled ");
			}
		}

		// Starts the idle watcher during construction of the singleton, so exactly one watcher
		// thread runs for the static instance.
		new Thread(this).start();

	}

	// -------------------------------------------------------------------------
	public static AMQPClientHelper getInstance() {
		return instance_;
	}

	// -------------------------------------------------------------------------
	// override Runnable run method.
	// close the RabbitMQ connection when there is no amqp message traffic,
	// unless keep-alive is configured.
	// -------------------------------------------------------------------------
	public void run() {
		// The loop never ends. Each cycle covers one full idle interval, and a connection is
		// closed only after a whole interval passes with no send.
		long startWatchMillis = System.currentTimeMillis();
		while (true) {
			startWatchMillis = System.currentTimeMillis();
			try {
				// An interrupt ends the sleep early and is ignored, so the idle check then runs on
				// a shortened interval.
				Thread.sleep(amqpConnectionMaxInactiveInterval);
			} catch (Exception ex) {
			}

			// Example: if the watch starts at 1000 and the last send was at 900, nothing was sent
			// while sleeping, so an open connection counts as idle. A send at 1500 would skip this
			// cycle.
			if (lastSentTimeMillis < startWatchMillis && isQueueSessionConnectionValid_) {
				if (amqpConnectionKeepAliveStr != null && amqpConnectionKeepAliveStr.equals("true")) {
					loggerWebApp_.fine("amqp connection has no activity for amqpConnectionMaxInactiveInterval: "
						+ amqpConnectionMaxInactiveInterval + " and lastSentTimeMillis was " + lastSentTimeMillis
						+ " keep the connection alive!");
				} else {
					loggerWebApp_.fine("amqp connection has no activity for amqpConnectionMaxInactiveInterval: "
						+ amqpConnectionMaxInactiveInterval + " and lastSentTimeMillis was " + lastSentTimeMillis
						+ " try to close the connection!");
					cleanup();
				}
			}
		}

	} // end of run

	// -------------------------------------------------------------------------
	// a central place does all the checking
	private boolean isAMQPConnectionReady() {
		// This fast path takes no lock. Only when the flag is false does the call go into the
		// synchronized setup, which checks the flag again.
		if (isQueueSessionConnectionValid_) {
			return true;
		}
		return setupQueueSessionConnection();
	}

	// -------------------------------------------------------------------------
	private synchronized boolean setupQueueSessionConnection() {
		loggerWebApp_.fine("Start .......");
		// Checked again inside the lock so that callers which queued up behind a successful setup
		// do not open a second connection.
		if (isQueueSessionConnectionValid_) {
			loggerWebApp_.fine("amqp connections are already set!");
			return true;
		}

		// A connection left over from an earlier failure is fully closed first, so its channels
		// and RPC clients are not leaked when the fields are replaced.
		if (clientConnection != null) {
			loggerWebApp_.severe("PERF INFO - amqp cleanup!");
			cleanup();
		}

		loggerWebApp_.severe("PERF INFO - Start amqp connections setup!");

		try {
			ConnectionFactory cfconnFactory = new ConnectionFactory();

			// The null default is written to this class's field, while the split below reads
			// AMQPHelper's connection string and AMQPHelper's SSL flag.
			if (amqpConnectionString == null) {
				amqpConnectionString = "localhost";
			}
			// Example: "u:p@broker1" splits into host "broker1", user "u" and password "p".
			// "u@broker1" sets only the user. "broker1" with no "@" is used as the host as it
			// stands.
			String[] splits = AMQPHelper.amqpConnectionString.split("@");
			if (splits.length > 1) {
				cfconnFactory.setHost(splits[1]);
				String[] userPassSplit = splits[0].split(":");
				if (userPassSplit.length > 1) {
					cfconnFactory.setUsername(userPassSplit[0]);
					cfconnFactory.setPassword(userPassSplit[1]);
				} else {
					cfconnFactory.setUsername(splits[0]);
				}
			} else {
				cfconnFactory.setHost(amqpConnectionString);
			}

			// Builds a client keystore for key managers and a server keystore for trust managers,
			// then installs an SSLContext of the configured protocol on the factory. A missing
			// file or bad type throws into the outer catch, which returns false.
			if (AMQPHelper.amqpSSLEnabled) {
				char[] keyPassphrase = amqpClientPw.toCharArray();
				KeyStore ks = KeyStore.getInstance(amqpClientCertType);
				// The SSL port replaces the factory's default port. An empty or non-numeric value
				// throws NumberFormatException, and setup fails.
				cfconnFactory.setPort(Integer.parseInt(amqpSSLPort));
				ks.load(new FileInputStream(amqpClientCert), keyPassphrase);

				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, keyPassphrase);

				char[] trustPassphrase = amqpServerPw.toCharArray();
				KeyStore tks = KeyStore.getInstance(amqpserverCertType);
				tks.load(new FileInputStream(ampqserverCert), trustPassphrase);

				// The trust managers use the SunX509 algorithm by name, while the key managers use
				// the platform default algorithm.
				TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
				tmf.init(tks);

				SSLContext c = SSLContext.getInstance(amqpTlsVersion);
				c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

				cfconnFactory.useSslProtocol(c);
			}

			try {
				// One connection carries four channels, one for each use: RPC calls, main topic
				// publishes, export topic publishes and direct queue sends.
				clientConnection = cfconnFactory.newConnection();
				rpcChannel = clientConnection.createChannel();
				exchangeTopicChannel = clientConnection.createChannel();
				exportTopicChannel = clientConnection.createChannel();
				exportDirectChannel = clientConnection.createChannel();
				
				// Both exchanges are declared non-durable and auto-delete, with no wait for the
				// broker's reply, so a failed declare shows up only on later channel use.
				boolean durable = false;
				boolean autoDelete = true;
				boolean internal = false;
				HashMap<String, Object> arguments = null;
				exchangeTopicChannel.exchangeDeclareNoWait(EXCHANGE_NAME_FOR_TOPIC, "topic", durable, autoDelete,
					internal, arguments);
				exportTopicChannel.exchangeDeclareNoWait(EXCHANGE_NAME_FOR_TOPIC_EXPORT, "topic", durable, autoDelete,
						internal, arguments);

				// Set only after every channel is created, so a partly built connection never
				// counts as valid.
				isQueueSessionConnectionValid_ = true;
			} catch (Exception ex) {
				loggerWebApp_.severe("newConnection failed.");
				ex.printStackTrace();
				loggerWebApp_.severe(ex);
				isQueueSessionConnectionValid_ = false;
				return false;
			}

			loggerWebApp_.fine("End .......isQueueSessionConnectionValid_ = " + isQueueSessionConnectionValid_);
			return true;
		} catch (Exception ex) {
			isQueueSessionConnectionValid_ = false;
			loggerWebApp_.severe(ex);
			loggerWebApp_.log(Level.SEVERE, "context.lookup failed.");
			if (loggerWebApp_.isLoggable(Level.FINEST)) {
				loggerWebApp_.log(Level.FINEST, "context.lookup failed.", ex);
			}
			return false;
		}
	}

	// -------------------------------------------------------------------------
	// reset all the connection related fields to null here
	// -------------------------------------------------------------------------
	private void cleanup() {
		loggerWebApp_.severe("Start cleanup.......");
		// The flag is cleared before anything is closed, so a send that checks it during cleanup
		// goes to setup instead of using channels that are being closed.
		isQueueSessionConnectionValid_ = false;
		
		// RPC clients are closed before their shared channel, and all channels before the
		// connection. Each close has its own catch, so one failure does not leave the later
		// resources open.
		if (rpcClientMap != null && rpcClientMap.size() > 0) {
			RpcClient client = null;
			Iterator<RpcClient> iter = rpcClientMap.values().iterator();
			while(iter.hasNext()) {
				try {
					client = iter.next();
					client.close();
				} catch (Exception ex) {
					loggerWebApp_.severe(ex);
				}
				client = null;
			}
			rpcClientMap.clear();
		}
		if (rpcChannel != null) {
			try {
				rpcChannel.close();
			} catch (Exception ee) {
				loggerWebApp_.severe(ee);
			}
			rpcChannel = null;
		}
		if (exchangeTopicChannel != null) {
			try {
				exchangeTopicChannel.close();
			} catch (Exception ee) {
				loggerWebApp_.severe(ee);
			}
			exchangeTopicChannel = null;
		}
		if (exportTopicChannel != null) {
			try {
				exportTopicChannel.close();
			} catch (Exception ee) {
				loggerWebApp_.severe(ee);
			}
			exportTopicChannel = null;
		}
		if (exportDirectChannel != null) {
			try {
				exportDirectChannel.close();
			} catch (Exception ee) {
				loggerWebApp_.severe(ee);
			}
			exportDirectChannel = null;
		}
		// The connection is closed last and nulled, which is why setup can later test
		// clientConnection for leftovers.
		if (clientConnection != null) {
			try {
				clientConnection.close();
			} catch (Exception ee) {
				loggerWebApp_.severe(ee);
			}
			clientConnection = null;
		}
		loggerWebApp_.severe("END cleanup.......");
	}

	// -------------------------------------------------------------------------
	// RabbitMQ call of the RPC method via json message string on the queue with
	// queueName.
	// -------------------------------------------------------------------------
	public String callRPCMethodViaJsonMessageToQueue(String queueName, String jsonStringMessage) throws Exception {
		loggerWebApp_.log(Level.FINEST, "Start ...........");
		try {
			StringBuffer retBuf = new StringBuffer();
			// Only a RETRY result gets a second attempt, with a fresh buffer, because the failed
			// attempt cleared the valid flag and the next one reconnects. A NO_CONNECTION result
			// is not retried.
			int ret =  callRPCMethodViaJsonMessageToPubQueue(queueName, jsonStringMessage, retBuf);
			if (ret == PUBLISH_TOPIC_MSG_RETURN_CODE_RETRY) {
				retBuf = new StringBuffer();
				ret =  callRPCMethodViaJsonMessageToPubQueue(queueName, jsonStringMessage, retBuf);			
			}
			// Returns an empty string when both attempts fail or no connection could be set up.
			// null is returned only if an exception escapes the inner call.
			return retBuf.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			loggerWebApp_.log(Level.FINEST, "End ...........");
			return null;
		}
	}

	// -------------------------------------------------------------------------
	// synchronized over all calls, since the rpcClientMap and the rpc channel
	// are shared.
	// -------------------------------------------------------------------------
	private synchronized int callRPCMethodViaJsonMessageToPubQueue(String queueName, String jsonStrMessage, StringBuffer retBuf)
		throws Exception {
		loggerWebApp_.log(Level.FINEST, "Start ...........");
		try {
			if (!isAMQPConnectionReady()) {
				loggerWebApp_.severe("isAMQPConnectionReady is false.");
				return PUBLISH_TOPIC_MSG_RETURN_CODE_NO_CONNECTION;
			}
			// Each queue gets its RpcClient created on first use and then reused. The empty
			// exchange name sends requests through the default exchange straight to the queue with
			// that name.
			RpcClient client = rpcClientMap.get(queueName);
			if (client == null) {
				client = new RpcClient(rpcChannel, "", queueName, rpcTimeout);
				rpcClientMap.put(queueName, client);
			}
			// Recorded before the call so that a long RPC still counts as activity for the idle
			// watcher.
			lastSentTimeMillis = System.currentTimeMillis();

			// Blocks until the reply arrives or rpcTimeout passes. A timeout throws and is turned
			// into RETRY below.
			String retJsonStrMsg = client.stringCall(jsonStrMessage);
			retBuf.append(retJsonStrMsg);
			return PUBLISH_TOPIC_MSG_RETURN_CODE_OK;
		} catch (Exception ex) {
			loggerWebApp_.severe(ex);
			// Marks the connection invalid so the caller's retry rebuilds it. The cached RpcClient
			// is closed and removed only during that rebuild, in cleanup.
			isQueueSessionConnectionValid_ = false;
			return PUBLISH_TOPIC_MSG_RETURN_CODE_RETRY;
		}
	}

	// publish user object change as topic message
	public void publishUserTopicMessage(Buser buser, String actionType) {
		// Users without an id are skipped, since the id forms both the last routing key segment
		// and the payload.
		if (buser == null || buser.getUserId() == null) {
			return;
		}
		// An empty or null action defaults to "update", which becomes part of the routing key.
		if (actionType == null || actionType.equals("")) {
			actionType = "update"; // default action
		}

		// The user change is still validated above but is dropped here when metadata notifications
		// are turned off in configuration.
		if (!this.metadataTopicNotificationEnabled) {
			loggerWebApp_.log(Level.FINE, "+++++++ metadataTopicNotificationEnabled is disabled ");
			return;
		}
		loggerWebApp_.log(Level.FINE, "+++++++ metadataTopicNotificationEnabled is enabled ");

		// Example: entity "Category", action "update" and id 42 give
		// "epimmetadata.Category.update.42", so subscribers can bind on patterns such as
		// "epimmetadata.*.update.#".
		String routingKey = METADATA_TOPIC_ROUTING_KEY_PREFIX + buser.getEntityName() + "." + actionType + "." + buser.getUserId().toString();
		// The JSON payload is built by string concatenation with no escaping, e.g. {"userId":"42",
		// "actionType":"update"}.
		String message = "{\"userId\":\"" + buser.getUserId().toString() + "\", \"actionType\":\"" + actionType + "\"}";
		try {
			int ret = publishTopicMessage(routingKey, message.getBytes("UTF-8"));
			loggerWebApp_.log(Level.FINE, "+++++++ publishTopicMessage routingKey: " + routingKey + " ret: " + ret);
			// Retries once only after a RETRY result; SKIP and NO_CONNECTION end the attempt.
			if (ret == PUBLISH_TOPIC_MSG_RETURN_CODE_RETRY) {
				ret = publishTopicMessage(routingKey, message.getBytes("UTF-8"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// publish vo object change as topic message
	public void publishMetadataObjTopicMessage(BaseValueObject vo, String actionType) {
		// Objects with a primary key of zero or less are skipped, since the key value appears in
		// both the routing key and the payload.
		if (vo == null || vo.getPrimaryKeyValue() <= 0) {
			return;
		}
		if (actionType == null || actionType.equals("")) {
			actionType = "update"; // default action
		}

		if (!this.metadataTopicNotificationEnabled) {
			loggerWebApp_.log(Level.FINE, "+++++++ metadataTopicNotificationEnabled is disabled ");
			return;
		}
		loggerWebApp_.log(Level.FINE, "+++++++ metadataTopicNotificationEnabled is enabled ");

		// Same key pattern as for users, with the object's entity name and key value, e.g.
		// "epimmetadata.Category.delete.7".
		String routingKey = METADATA_TOPIC_ROUTING_KEY_PREFIX + vo.getEntityName() + "." + actionType + "."
			+ String.valueOf(vo.getPrimaryKeyValue());
		// The JSON field name is the object's primary key name, e.g. {"categoryId":"7",
		// "actionType":"delete"}.
		String message = "{\"" + vo.getPrimaryKeyName() + "\":\"" + String.valueOf(vo.getPrimaryKeyValue()) + "\", \"actionType\":\"" + actionType + "\"}";
		try {
			int ret = publishTopicMessage(routingKey, message.getBytes("UTF-8"));
			loggerWebApp_.log(Level.FINE, "+++++++ publishTopicMessage routingKey: " + routingKey + "message = " + message + " ret: " + ret);
			if (ret == PUBLISH_TOPIC_MSG_RETURN_CODE_RETRY) {
				ret = publishTopicMessage(routingKey, message.getBytes("UTF-8"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Publishes a caller-built routing key and message to the main topic exchange with no
	 * notification flag check; empty inputs are skipped silently.
	 */
	public void publishItemTopicMessage(String routingKey, String message) {
		if (routingKey == null || routingKey.equals("")) {
			return;
		}
		if (message == null || message.equals("")) {
			return;
		}

		try {
			int ret = publishTopicMessage(routingKey, message.getBytes("UTF-8"));
			loggerWebApp_.log(Level.FINE, "+++++++ publishTopicMessage routingKey: " + routingKey + " ret: " + ret);
			if (ret == PUBLISH_TOPIC_MSG_RETURN_CODE_RETRY) {
				ret = publishTopicMessage(routingKey, message.getBytes("UTF-8"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Sends the stream's bytes to the export topic exchange rather than the main one. Empty
	 * streams are skipped.
	 */
	public void publishExportTopicMessage(String routingKey, ByteArrayOutputStream stream) {
		if (routingKey == null || routingKey.equals("")) {
			return;
		}
		if (stream == null || stream.size() == 0) {
			return;
		}

		try {
			// The stream is copied to a byte array again for the retry, so the caller's stream is
			// only read.
			int ret = publishExportTopicMessage(routingKey, stream.toByteArray());
			loggerWebApp_.log(Level.FINE, "+++++++ publishTopicMessage routingKey: " + routingKey + " ret: " + ret);
			if (ret == PUBLISH_TOPIC_MSG_RETURN_CODE_RETRY) {
				ret = publishExportTopicMessage(routingKey, stream.toByteArray());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Sends the stream's bytes straight to the named queue, optionally tagged with a correlation
	 * id, and retries once after a RETRY result.
	 */
	public void sendExportQueueMessage(String queueName, String correlationId, ByteArrayOutputStream stream) {
		if (queueName == null || queueName.equals("")) {
			return;
		}
		if (stream == null || stream.size() == 0) {
			return;
		}

		try {
			int ret = sendExportQueueMessage(queueName, correlationId, stream.toByteArray());
			loggerWebApp_.log(Level.FINE, "+++++++ publishTopicMessage routingKey: " + queueName + " ret: " + ret);
			if (ret == PUBLISH_TOPIC_MSG_RETURN_CODE_RETRY) {
				ret = sendExportQueueMessage(queueName, correlationId, stream.toByteArray());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Checked first, so job messages are dropped before any validation when job notifications are
	 * off in configuration.
	 */
	public void publishJobTopicMessage(String routingKey, String message) {
		if (!this.jobTopicNotificationEnabled) {
			return;
		}

		if (routingKey == null || routingKey.equals("")) {
			return;
		}
		if (message == null || message.equals("")) {
			return;
		}

		try {
			int ret = publishTopicMessage(routingKey, message.getBytes("UTF-8"));
			loggerWebApp_.log(Level.FINE, "+++++++ publishTopicMessage routingKey: " + routingKey + " ret: " + ret);
			if (ret == PUBLISH_TOPIC_MSG_RETURN_CODE_RETRY) {
				// probably the previous connection was not in good status, create a new and try again.
				ret = publishTopicMessage(routingKey, message.getBytes("UTF-8"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// publish topic message that follows pattern: routingKey.message
	private synchronized int publishTopicMessage(String routingKey, byte[] message) {
		// The empty-string check on the byte array never matches, so only a null message returns
		// SKIP.
		if (routingKey == null || routingKey.equals("")) {
			return PUBLISH_TOPIC_MSG_RETURN_CODE_SKIP;
		}
		if (message == null || message.equals("")) {
			return PUBLISH_TOPIC_MSG_RETURN_CODE_SKIP;
		}

		// Runs while holding this object's lock, so a reconnect that it triggers does not race
		// with other sends.
		if (!isAMQPConnectionReady()) {
			loggerWebApp_.severe("isAMQPConnectionReady is false.");
			return PUBLISH_TOPIC_MSG_RETURN_CODE_NO_CONNECTION;
		}
		try {
			// RabbitMq route to queues according to binding key and routing key.
			lastSentTimeMillis = System.currentTimeMillis();
			
			// publish to the epim exchange
			exchangeTopicChannel.basicPublish(EXCHANGE_NAME_FOR_TOPIC, routingKey, null, message);
			// basicPublish gets null properties and no mandatory flag, so OK means only that the
			// client accepted the message, not that any queue was bound to receive it.
			return PUBLISH_TOPIC_MSG_RETURN_CODE_OK;
		} catch (Exception ex) {
			ex.printStackTrace();
			loggerWebApp_.severe(ex);
			// Any publish failure invalidates the connection and returns RETRY, which the public
			// wrappers answer with one more attempt.
			isQueueSessionConnectionValid_ = false;
			return PUBLISH_TOPIC_MSG_RETURN_CODE_RETRY;
		}
	}
	
	// publish topic message that follows pattern: routingKey.message
		private synchronized int publishExportTopicMessage(String routingKey, byte[] message) {
			// Same checks and failure handling as publishTopicMessage, but it uses
			// exportTopicChannel and the export exchange.
			if (routingKey == null || routingKey.equals("")) {
				return PUBLISH_TOPIC_MSG_RETURN_CODE_SKIP;
			}
			if (message == null || message.equals("")) {
				return PUBLISH_TOPIC_MSG_RETURN_CODE_SKIP;
			}

			if (!isAMQPConnectionReady()) {
				loggerWebApp_.severe("isAMQPConnectionReady is false.");
				return PUBLISH_TOPIC_MSG_RETURN_CODE_NO_CONNECTION;
			}
			try {
				// RabbitMq route to queues according to binding key and routing key.
				lastSentTimeMillis = System.currentTimeMillis();
				
				// publish to the export exchange
				exportTopicChannel.basicPublish(EXCHANGE_NAME_FOR_TOPIC_EXPORT, routingKey, null, message);
				// OK means the client accepted the publish; whether a queue matched the routing
				// key is not reported.
				return PUBLISH_TOPIC_MSG_RETURN_CODE_OK;
			} catch (Exception ex) {
				ex.printStackTrace();
				loggerWebApp_.severe(ex);
				isQueueSessionConnectionValid_ = false;
				return PUBLISH_TOPIC_MSG_RETURN_CODE_RETRY;
			}
		}
	
	// send the message directly to the named queue via the default exchange
		private synchronized int sendExportQueueMessage(String queueName, String correlationId, byte[] message) {
			if (queueName == null || queueName.equals("")) {
				return PUBLISH_TOPIC_MSG_RETURN_CODE_SKIP;
			}
			if (message == null || message.equals("")) {
				return PUBLISH_TOPIC_MSG_RETURN_CODE_SKIP;
			}

			if (!isAMQPConnectionReady()) {
				loggerWebApp_.severe("isAMQPConnectionReady is false.");
				return PUBLISH_TOPIC_MSG_RETURN_CODE_NO_CONNECTION;
			}
			try {
				lastSentTimeMillis = System.currentTimeMillis();
				
				// Properties are created only for a non-empty correlation id; otherwise the
				// message goes out without properties.
				AMQP.BasicProperties amqpProperties = null;
				if(correlationId != null && correlationId.length() != 0) {
					amqpProperties = new AMQP.BasicProperties.Builder().correlationId(correlationId).build();
				}
				// The empty exchange name is the broker's default exchange, which routes on the
				// routing key, so the message lands in the queue named queueName.
				exportDirectChannel.basicPublish("", queueName, amqpProperties, message);
				System.out.println(" [x] Sent '" + message + "'");
				return PUBLISH_TOPIC_MSG_RETURN_CODE_OK;
			} catch (Exception ex) {
				ex.printStackTrace();
				loggerWebApp_.severe(ex);
				isQueueSessionConnectionValid_ = false;
				return PUBLISH_TOPIC_MSG_RETURN_CODE_RETRY;
			}
		}	

	// ---------------------------------------------------------------------------

	public boolean isJobTopicNotificationEnabled() {
		return this.jobTopicNotificationEnabled;
	}

	public boolean isMetadataTopicNotificationEnabled() {
		return this.metadataTopicNotificationEnabled;
	}
	
	/**
	 * Sends a clear-cache notice to the main topic exchange, but only when metadata notifications
	 * are enabled.
	 */
	public void publishClearCacheTopicMessage(Bsession bsession, String msg) {
		if (bsession == null) {
			return;
		}
		
		if (!this.metadataTopicNotificationEnabled) {
			loggerWebApp_.log(Level.FINE, "+++++++ metadataTopicNotificationEnabled is disabled ");
			return;
		}
		loggerWebApp_.log(Level.FINE, "+++++++ metadataTopicNotificationEnabled is enabled ");

		// A fixed routing key, "epimmetadata.clearcache", so every subscriber bound to it receives
		// every clear-cache notice.
		String routingKey = METADATA_TOPIC_ROUTING_KEY_PREFIX + "clearcache";
		String clearCacheMsg = "Clear Cache " + msg;
		// The current epoch millis are sent as a string so receivers can order or time the
		// request.
		String clearCacheTime = String.valueOf(System.currentTimeMillis());
		String userLogin = "Unknown";
		if (bsession != null && bsession.getBuser() != null) {
			userLogin = bsession.getBuser().getLogin();
		}
		// Example: user login "admin" and msg "all" give {"userLogin":"admin",
		// "timeMillis":"<millis>", "msg":"Clear Cache all"}. A session with no user reports
		// "Unknown".
		String message = "{\"userLogin\":\"" + userLogin + "\", \"timeMillis\":\"" + clearCacheTime + "\", \"msg\":\""
			+ clearCacheMsg + "\"}";
		try {
			int ret = publishTopicMessage(routingKey, message.getBytes("UTF-8"));
			loggerWebApp_.log(Level.FINE, "+++++++ publishClearCacheTopicMessage routingKey: " + routingKey + " ret: " + ret);
			if (ret == PUBLISH_TOPIC_MSG_RETURN_CODE_RETRY) {
				ret = publishTopicMessage(routingKey, message.getBytes("UTF-8"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
