/*
 * Publishes store-item actions as small JSON messages to a RabbitMQ queue over one lazily opened
 * connection and channel held by a single shared instance. Settings are read once from
 * EnvironmentManager into static fields when the class loads. sendStoreItemAction filters on the
 * repository's staging/production indicator and passes work to the synchronized
 * sendStoreItemActionOrClose, which opens the connection through setUpConnChannel when needed,
 * publishes and records lastSend. A thread started by the constructor runs run(), which can close
 * an idle connection through that same synchronized method, so a close cannot interleave with a
 * publish.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Implements Runnable so the constructor can pass this instance to a new Thread that watches for
 * inactivity.
 */
public class AMQPHelper implements Runnable {
	
	// format: [user[:password]@]host
	static String amqpConnectionString =EnvironmentManager.getInstance().getConfig("amqp.connectionString"); 
	/**
	 * Both this and amqpConnectionString may be null; setUserPwHost substitutes "enableStoreItem"
	 * and "localhost" before the first connection.
	 */
	static String amqpQueueName = EnvironmentManager.getInstance().getConfig("amqp.queueName");
	/**
	 * Both ignore settings are compared with "true" in sendStoreItemAction, and null counts as
	 * true, so production and archive repositories are skipped unless a setting holds some other
	 * text.
	 */
	static String ignoreProduction = EnvironmentManager.getInstance().getConfig("amqp.ignoreProduction");
	static String ignoreArchive = EnvironmentManager.getInstance().getConfig("amqp.ignoreArchive");
	
	
	private static String amqpConnectionMaxInactiveIntervalStr = EnvironmentManager.getInstance().getConfig("amqp.client.connection.maxInactiveInterval", "480");
	/**
	 * Configured in minutes and converted to milliseconds: the default 480 gives 60000 * 480 =
	 * 28,800,000 ms, or eight hours; values above 35791 overflow int.
	 */
	private final static int amqpConnectionMaxInactiveInterval = 60000 * Integer.parseInt(amqpConnectionMaxInactiveIntervalStr);
	/**
	 * Only the text "true", in any letter case, keeps run() from closing an idle connection; the
	 * default is "true".
	 */
	private static String amqpConnectionKeepAliveStr = EnvironmentManager.getInstance().getConfig("amqp.client.connection.keepAlive", "true");
	
	
	
	static String amqpSSLEnabledStr = EnvironmentManager.getInstance().getConfig("amqp.sslEnabled", "false");
	/**
	 * Only the first character is examined, so "true", "T", "1" and "yes" enable SSL, while
	 * "false", "no" and "0" do not.
	 */
	static boolean amqpSSLEnabled = amqpSSLEnabledStr!=null && (amqpSSLEnabledStr.charAt(0)=='t' || amqpSSLEnabledStr.charAt(0)=='T' || amqpSSLEnabledStr.charAt(0)=='1' || amqpSSLEnabledStr.charAt(0)=='y' || amqpSSLEnabledStr.charAt(0)=='Y');
	/**
	 * Parsed as the port only on the SSL path; non-SSL connections keep the factory's own default
	 * port.
	 */
	static String amqpSSLPort = EnvironmentManager.getInstance().getConfig("amqp.rabbitSSLPort", ""); 
	static String amqpTlsVersion= EnvironmentManager.getInstance().getConfig("amqp.tlsVersion", ""); 
	/**
	 * This setting and the next two describe the client keystore, and the three after them
	 * describe the trust store; setUpConnChannel loads them only when SSL is on.
	 */
	static String amqpClientPw = EnvironmentManager.getInstance().getConfig("amqp.clientPw", "");
	static String amqpClientCertType = EnvironmentManager.getInstance().getConfig("amqp.clienCertType", "");
	static String amqpClientCert = EnvironmentManager.getInstance().getConfig("amqp.clientCert", "");
	static String amqpServerPw = EnvironmentManager.getInstance().getConfig("amqp.serverPw", "");
	static String amqpserverCertType = EnvironmentManager.getInstance().getConfig("amqp.serverCertType", "");
	static String ampqserverCert = EnvironmentManager.getInstance().getConfig("amqp.serverCert", "");
	private static EPIMLogger loggerWebApp_ = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	/**
	 * One factory is shared by every connection attempt; setUserPwHost and the SSL branch set
	 * host, credentials, port and SSL context on it before each newConnection.
	 */
	static ConnectionFactory factory = new ConnectionFactory();
	private Connection connection = null;
	private Channel channel = null;
	private boolean isOpen = false;
	/**
	 * -1 means nothing has been sent yet; run() treats that as activity, so a connection is not
	 * closed before its first use.
	 */
	private long lastSend = -1; 
	
	/**
	 * Static fields initialize in textual order, so this must stay below the logger and factory,
	 * which the constructor and its thread rely on.
	 */
	private static AMQPHelper instance_ = new AMQPHelper();
	
	private AMQPHelper() {
		loggerWebApp_.severe("INFO -- Constructing Singleton AMQPHelper ....... " + System.currentTimeMillis());
		new Thread(this).start();
	}
	
	public static AMQPHelper getInstance() {
		return instance_;
	}
	
	public void run() {
		
		loggerWebApp_.info("INFO --  Singleton AMQPHelper Starting RUN...........");
		// Each pass covers one sleep interval; the loop ends only through the break below or by
		// isOpen being false when the condition is checked.
		while (isOpen) {
			long startWatchMillis = System.currentTimeMillis();
			loggerWebApp_.info("INFO --  Singleton AMQPHelper startWatchMillis = " + startWatchMillis  );
			try {
				// An interrupted sleep is printed and ignored, which just ends that interval
				// early.
				Thread.sleep(amqpConnectionMaxInactiveInterval);
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			loggerWebApp_.info("INFO --  Singleton AMQPHelper isOpen = \" + isOpen + \" amqpConnectionMaxInactiveInterval = \" + amqpConnectionMaxInactiveInterval + \" wait tiem = \" + (System.currentTimeMillis()-startWatchMillis) + \" lastSend = " 
					+ lastSend + " startWatchMillis = " + startWatchMillis 
					+ " t diff = " + (lastSend - startWatchMillis));
			// stop watching once the connection has been idle for a whole interval, unless keep-alive is on
			if (amqpConnectionKeepAliveStr.equalsIgnoreCase("true") || lastSend == -1 || lastSend >= startWatchMillis) {
				continue;
			}
			loggerWebApp_.severe("INFO --  Singleton AMQPHelper RUN break!!!!!!!");
			break;
		}
		
		// Reached after the break with the connection still open; closing goes through the
		// synchronized send method, so it waits for any publish already in progress.
		if (isOpen) {
			loggerWebApp_.info("INFO --  Singleton AMQPHelper connection is opne and try to close");
			try {
				sendStoreItemActionOrClose(true, 0, null, null);
				loggerWebApp_.info("INFO --  Singleton AMQPHelper connection is closed");
			} catch (Exception ex) {
				ex.printStackTrace();
			} 
		}
	}
	
	/**
	 * Does nothing while a channel exists. On any failure it prints the stack trace and calls
	 * close(), so callers learn of failure only by isOpen staying false.
	 */
	private synchronized void  setUpConnChannel() {
		try {
			if (channel == null) {
				
				if (amqpSSLEnabled) {

					// Host and credentials are applied on both branches; only the SSL branch also
					// sets the port and the SSL context.
					setUserPwHost();
					char[] keyPassphrase =amqpClientPw.toCharArray();
					KeyStore ks = KeyStore.getInstance(amqpClientCertType);
					factory.setPort(Integer.parseInt(amqpSSLPort));
					// The client keystore is read from the configured file path, and the same
					// password unlocks its private key in kmf.init.
					ks.load(new FileInputStream(amqpClientCert), keyPassphrase);

					KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					kmf.init(ks, keyPassphrase);

					char[] trustPassphrase = amqpServerPw.toCharArray();
					KeyStore tks = KeyStore.getInstance(amqpserverCertType);
					tks.load(new FileInputStream(ampqserverCert), trustPassphrase);

					// Server certificates are checked against the trust store through the SunX509
					// trust manager algorithm.
					TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
					tmf.init(tks);

					// amqpTlsVersion is used as the SSLContext protocol name; passing null as the
					// random source makes init use the default SecureRandom.
					SSLContext c = SSLContext.getInstance(amqpTlsVersion);
					c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
					factory.useSslProtocol(c);
				} else {
					setUserPwHost();
					
				}
				
			
				connection = factory.newConnection();
				channel = connection.createChannel();
				// Declares the queue durable, non-exclusive and not auto-deleted; redeclaring an
				// existing queue with the same settings leaves it unchanged.
				channel.queueDeclare(amqpQueueName, true, false, false, null);
				// isOpen turns true only after the connection, the channel and the queue
				// declaration all succeed.
				isOpen = true;
				
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
			close();
		} 

	}

	/**
	 * Examples: "user:pw@host1" sets host host1, username user and password pw; "user@host1" sets
	 * only host and username; "host1" sets only the host.
	 */
	private  static void setUserPwHost() {
		if (amqpConnectionString == null) {
			amqpConnectionString = "localhost";
		}
		if (amqpQueueName == null) {
			amqpQueueName = "enableStoreItem";
		}
		
		// Only the first two '@'-separated parts are used, so any text after a second '@' is
		// ignored.
		String[] splits = amqpConnectionString.split("@");
		if (splits.length > 1) {
			factory.setHost(splits[1]);
			
			String[] userPassSplit = splits[0].split(":");
			if (userPassSplit.length > 1) {
				factory.setUsername(userPassSplit[0]);
				factory.setPassword(userPassSplit[1]);
			} else {
				factory.setUsername(splits[0]);
			}
			
		} else {
			factory.setHost(amqpConnectionString);
		}
	}
	
	/**
	 * Errors while closing are swallowed; the finally block clears the fields regardless, so a
	 * half-closed connection is not reused and the next send reconnects.
	 */
	private void close() {
		EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade").info(
				"AMQPHelper closing connection due to inactivity.");
			try {
			if (channel != null) {
				channel.close();
			}
			if (connection != null) {
				connection.close();
			}
			} catch (Exception e) {
				// no-op
			} finally {
				connection = null;
				channel = null;
				isOpen = false;
			}

	}
	
	/**
	 * Nothing is sent when the repository's staging/production indicator is null. Indicator 2
	 * (production) is skipped when ignoreProduction is unset or "true", indicator 3 (archive) when
	 * ignoreArchive is. Publish errors are logged here and not rethrown.
	 */
	public void sendStoreItemAction(int storeItemAction, BmasterRepository repository, Long itemId) 
			throws IOException, TimeoutException, NoSuchAlgorithmException, KeyStoreException, CertificateException, UnrecoverableKeyException, KeyManagementException {
		if(repository.getStagingProductionInd()==null){
			return;
		}
		// The indicator is unboxed for these == comparisons, which is why the null check above
		// must come first.
		if (repository.getStagingProductionInd() == 2 && (ignoreProduction == null || "true".equals(ignoreProduction))) {
			return;
		}
		if (repository.getStagingProductionInd() == 3 && (ignoreArchive == null || "true".equals(ignoreArchive))) {
			return;
		}
		
		try {
			// Exceptions from the send, including those from null ids, are logged at severe and
			// not propagated to the caller.
			sendStoreItemActionOrClose(false, storeItemAction, repository.getMasterRepositoryId(), itemId);
			loggerWebApp_.finest("After sendStoreItemActionOrClose storeItemAction = " + storeItemAction + " repoId = " + repository.getMasterRepositoryId() 
			+ " itemId = " + itemId);
		} catch (Exception e) {
			loggerWebApp_.severe(e.getMessage());
		}
		}
	/**
	 * Synchronized on this instance together with setUpConnChannel, so publishes, reconnects and
	 * the watcher's close run one at a time. With close set to true the other arguments are
	 * ignored.
	 */
	private synchronized void sendStoreItemActionOrClose(boolean close, int storeItemAction, Long repositoryId, Long itemId) 
		throws IOException, TimeoutException, NoSuchAlgorithmException, KeyStoreException, CertificateException, UnrecoverableKeyException, KeyManagementException {
		if (close) {
			close();
			return;
		}
		
		// Example: action 1, repository 5 and item 42 give { "a":1,"r":5,"i":42}; a null id throws
		// here, before any connection work.
		String messageStr = "{ \"a\":"+storeItemAction+",\"r\":"+repositoryId.toString()+",\"i\":"+itemId.toString()+"}";
		
		
		try {
			if (!isOpen) {
				setUpConnChannel();
				// Failed setup is seen only through isOpen; the finally block still updates
				// lastSend on this early return.
				if (!isOpen) {
					System.err.println("setUpConnChannel failed.");
					return;
				}
				
			}
				
			// The empty exchange name selects the default exchange, which routes by queue name;
			// getBytes uses the platform default charset.
			channel.basicPublish("", amqpQueueName, null, messageStr.getBytes()); 
		} catch (Exception ex) {
			// reconnect once and retry the publish
			ex.printStackTrace();
			// Reconnects once and retries; if the second publish also fails, its exception
			// propagates to the caller.
			close();
			setUpConnChannel();
			if (isOpen)
				channel.basicPublish("", amqpQueueName, null, messageStr.getBytes()); 
		} finally {
			// Updated even when the publish failed or setup was abandoned, so run() counts any
			// attempt as activity.
			lastSend = System.currentTimeMillis();
		}
	}
	
}
