/*
 * Runs a RabbitMQ request/reply server. It connects to a broker using host and credentials from
 * the services properties and consumes queue "ESMS" with auto-acknowledge. Each message's JSON
 * envelope and base64 JSON body are decoded, the caller is reauthorized through a REST GET
 * carrying the message's EwToken, and the URI is dispatched to a built-in handler or to a class
 * named in configuration. The JSON result is published to the request's reply-to queue with the
 * same correlation id. run, send, setUpConnection and cleanup share one connection, one channel
 * and the isConnectionValid flag, so run must finish its connection loop before the consumer is
 * registered.
 */
package com.mitevan.services.microservice;

import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.services.common.ServicesProperties;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DeliverCallback;
import com.rabbitmq.client.Delivery;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable so it can be started on its own thread; run returns once the consumer is registered,
 * and from then on the client library calls the handler callback on its own threads for each
 * delivery.
 */
public class RPC implements Runnable {
	/**
	 * Lazily created instance handed out by getInstance.
	 */
	private static RPC rpc = null;

	private ConnectionFactory factory = null;
	private Connection connection = null;
	private Channel channel = null;
	private String QUEUE_NAME = "ESMS";
	/**
	 * Becomes true only after both the connection and the channel exist; cleanup clears it, and
	 * isConnectionReady and setUpConnection skip any work while it is true.
	 */
	private boolean isConnectionValid = false;

	private static ServicesProperties servicesProperties = ServicesProperties.getInstance();
	/**
	 * Only the exact string "true" turns debug output on; values such as "TRUE" or "yes" leave it
	 * off.
	 */
	private boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equals("true") ? true : false;
	/**
	 * Read once when the class loads; the fallback strings for host, user and password are passed
	 * to the connection factory unchanged if the keys are absent.
	 */
	private static String restServerUrl     = servicesProperties.getConfig("esms.baseUrl", "notDefined");
	private static String hostName          = servicesProperties.getConfig( "enable2020.serverName", "enable2020.serverName not defined" );
	private static String userName          = servicesProperties.getConfig( "enable2020.userName", "enable2020.userName not defined" );
	private static String userPassword      = servicesProperties.getConfig( "enable2020.userPassword", "enable2020.userPassword not defined" );
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	/**
	 * One connection attempt is made here; a failure only leaves isConnectionValid false, and run
	 * retries later.
	 */
	private RPC()  {
		// Create a connection to RabbitMQ Server
		setUpConnection();
	}

	public static RPC getInstance()
	{
		if( rpc == null )
			rpc = new RPC();

		return rpc;
	}

	@Override
	public void run()  {

		// Makes sure the shared instance exists, which triggers the first connection attempt if
		// none has happened yet.
		getInstance();

		try
		{
			// Grab the ESMS build number
			boolean connectionReady = false;
			boolean processQueue = true;
			try {
				if( debugEnabled ) System.out.println("RPC.run:  Retrieve ESMSBuild.properties...");

				Properties p = new Properties();
				// Looked up through the system class loader; if nothing is found, p stays empty
				// and the build value below is null.
				URL url = ClassLoader.getSystemResource( "com/mitevan/services/microservice/ESMSBuild.properties" );
				if( debugEnabled ) System.out.println("RPC.run:  url=" + url);
				if (url != null) {
					p.load(url.openStream());
				}
				// The build number is only used for debug output.
				String esmsBuild = (String)p.get("ESMS.build");
				if( debugEnabled ) System.out.println("RPC.run:  ESMS Build=" + esmsBuild);
			} catch (Exception e) {
				System.out.println("RPC.run:  Failed to retrieve the ESMSBuild.properties from the ESMS.jar file: " + e.getMessage());
				e.printStackTrace();
			}

			if( debugEnabled ) System.out.println("RPC.run:  Esbalishing connection & registering consumer...");

			// Establish connection to RabbitMQ Server
			while(! connectionReady ) {
				if( debugEnabled ) System.out.println("RPC.run:  calling isConnectionReady()...");
				connectionReady = isConnectionReady();
				if (! connectionReady ) {
					System.out.println("RPC.run:  Failed to get connection.");

					try {
						Thread.sleep(10000L);
					} catch( Throwable t ) {}
				}
			}

			if (connectionReady) {
				// Communicate with RabbitMQ Server
				if( debugEnabled ) System.out.println("RPC.run:  calling basicConsume...");
				try {
					// With auto-acknowledge set to true, the broker treats each message as handled
					// once it is delivered, so a message whose processing fails is not
					// redelivered. The cancel callback does nothing.
					channel.basicConsume(QUEUE_NAME, true, handler(), consumerTag -> { });
				} catch (Exception e) {
					System.out.println("RPC.run:  basicConsume failed: " + e.getMessage());
					e.printStackTrace();
					// After a failed registration the connection is torn down and run returns
					// without trying again.
					cleanup();
					connectionReady = false;
				}
			}
		}
		catch (ShutdownSignalException e) {
			System.out.println("RPC.run:  Failed to receive message.");
			e.printStackTrace();
		}
	}


	/**
	 * Returns true immediately when the flag is set; otherwise it makes exactly one
	 * setUpConnection attempt.
	 */
	private boolean isConnectionReady () {
		if (isConnectionValid) return true;

		return setUpConnection();
    }
    /**
     * Closing the connection also closes its channel; close errors are only printed, and the
     * references and flag are reset either way.
     */
    private void cleanup()
    {
		if(connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		isConnectionValid = false;
		connection = null;
		channel = null;
    }
	/**
	 * Synchronized so the run thread and delivery threads calling send cannot open two connections
	 * at once; the flag is checked again inside the lock.
	 */
	private synchronized boolean setUpConnection() {
		if( debugEnabled ) System.out.println("RPC.setUpConnection:  isConnectionValid=" + isConnectionValid );

		if( isConnectionValid ) return true;

		if( connection != null ) {
            if( debugEnabled ) System.out.println("RPC.setUpConnection:  cleaning up previous connection.");
            cleanup();
        }

		try {
			if( debugEnabled ) System.out.println("RPC.setUpConnection:  creating new connection and channel...");

			// A fresh local factory is built on every attempt from the static host and credential
			// values.
			ConnectionFactory factory = new ConnectionFactory();
			factory.setHost(hostName);
			factory.setUsername(userName);
			factory.setPassword(userPassword);
			try {
			    connection = factory.newConnection();
			    channel = connection.createChannel();
			    // Set only after both steps succeed; if createChannel fails, the connection just
			    // opened is closed by cleanup in the catch block.
			    isConnectionValid = true;
			} catch( Exception e ) {
				System.out.println("RPC.setUpConnection:  Failed to get connection and create channel: " + e.getMessage());
				e.printStackTrace();
				isConnectionValid = false;
			    cleanup();
			    return false;
			}
		} catch( Exception ex ) {
		    cleanup();
		    return false;
		}

		if( debugEnabled ) System.out.println("RPC.setUpConnection:  final isConnectionValid=" + isConnectionValid );
		return true;
	}

	/**
	 * Replies go to the default exchange "" with the request's reply-to name as the routing key,
	 * so the broker delivers straight to that queue. The request's correlation id is copied so the
	 * client can match reply to request.
	 */
	public void send(Delivery recieved, String message) throws IOException, TimeoutException, ShutdownSignalException {
		String queueName = recieved.getProperties().getReplyTo();
		String correlationId = recieved.getProperties().getCorrelationId();

		if( debugEnabled ) System.out.println("RPC.send:  QueueName = " + queueName + " correlationId = " + correlationId);

		HashMap<String,Object> headers = new HashMap<String,Object>();
		// The content type is sent both as a custom header and as the standard AMQP contentType
		// property.
		headers.put( "content-type", "application/json" );

		if (isConnectionReady()) {
				channel.basicPublish("", queueName,
					new AMQP.BasicProperties.Builder().correlationId(correlationId)
					.contentType("application/json").headers(headers).build(), 
					message.getBytes("UTF-8"));
		} else {
			// Waits 10 seconds between attempts until isConnectionReady reports a connection, then sends.
			while (! isConnectionReady()) {
				try {
					Thread.sleep(10000L);
				} catch( InterruptedException e ) {}
			}
			send(recieved, message);
		}
	}

	private DeliverCallback handler() {
		// Each delivery yields exactly one reply built in response: a JSON error with a StatusCode
		// and a Body holding a JSON string, or the result from the endpoint handler.
		DeliverCallback deliverCallback = (consumerTag,  delivery) -> {
			delivery.getEnvelope();
			delivery.getProperties();
			JSONObject message = null;
			JSONObject body 		= null;
			JSONObject response = null;
			HashMap<String,String> headers = new HashMap<String,String>();
			boolean isJsonBodyValid = true;
			StringBuffer errors = new StringBuffer();

			try {
				// The body bytes are decoded with the platform default charset.
				message = new JSONObject(new String(delivery.getBody()));
			} catch( JSONException e ) {
				System.out.println("RPC.handler:  message is not valid JSON: " + e.getMessage());
				e.printStackTrace();

				// For invalid JSON, message stays null, so reauthorization and dispatch are
				// skipped and this 404 reply is sent.
				response = new JSONObject();
				response.put( "StatusCode" , 404 );
				response.put( "Body" , new JSONObject()
						.put( "Error" , "message is not valid JSON:" + e.getMessage() )
						.toString() );
			}

			String url = null;

			if( debugEnabled && message != null ) System.out.println("RPC.handler: Received message '" + message.toString(2) + "'");

			if( message != null) {
				// When Body is missing or empty, body stays null and the handler is called with a
				// null body; for example {"URI":"/services/api/read","EwToken":"t"} reaches
				// RpcRead with body null.
				String temp = message.has("Body") ? message.get("Body").toString() : "";
				if ( temp.compareTo("") != 0 ) {
					try {
						// Malformed base64 and body text that is not JSON are both caught below,
						// and both produce a 404 reply.
						byte[] byteArray = Base64.getDecoder().decode(message.get("Body").toString().getBytes());
						body = new JSONObject(new String(byteArray));
						if( debugEnabled ) System.out.println("RPC.handler: body '" + body.toString() + "'");
					} catch( Exception e ) {
						// errors is also handed to RpcBase.getProcessClass, which can add to it.
						errors.append("RPC.handler:  error retrieving JSON body: " + e.getMessage());
						e.printStackTrace();

						response = new JSONObject();
						response.put( "StatusCode" , 404 );
						response.put( "Body" , new JSONObject()
								.put( "Error" , "message is not valid JSON:" + e.getMessage() )
								.toString() );

						isJsonBodyValid = false;
					}
				}

				if( isJsonBodyValid ) {
					if( debugEnabled ) System.out.println("RPC.handler:  job properties " + delivery.getProperties());

					// Get machine level authorization
					try {
						// get throws if EwToken is absent, and the cast fails if it is not a
						// string; both land in the outer catch and give a 404 reply.
						String ewToken = (String)message.get( "EwToken" );

						if( debugEnabled ) System.out.println("RPC.handler:  ewToken=" + (ewToken != null ? "****" : null));
						
						// Reauthorize using ewToken from message
						headers.put( "Cookie", "ewtoken=" + ewToken);
						headers.put( "Accept", "application/json");
						if( debugEnabled ) System.out.println("RPC.handler:  creating request with headers=" + headers.keySet() );

						Request reauthRequest = new Request( restServerUrl, "GET", "/enable-api/reauth", headers );
						if( debugEnabled ) System.out.println("RPC.handler: reauthRequest=" + reauthRequest);

						Response reauthResponse = reauthRequest.execute();
						if( debugEnabled ) System.out.println("RPC.handler: reauthResponse=" + reauthResponse);

						// Determine what user to execute the request as
						JSONObject reauthBody;
						JSONObject token;
						JSONObject payload;
						String requestUserLogin = null;
						long requestUserId = 0;
						// The expected reauth body has the shape
						// {"token":{"payload":{"LOGIN":...,"USER_ID":...}}}. A missing key throws
						// into the outer catch (404). A null response or body leaves the login
						// null, which leads to the 401 reply below.
						if( reauthResponse != null ) {
							reauthBody = reauthResponse.body;
							if( reauthBody != null ) {
								if( debugEnabled ) System.out.println("RPC.handler: reauthBody=" + reauthBody);

								token = reauthBody.getJSONObject( "token" );
								if( debugEnabled ) System.out.println("RPC.handler: token=" + token);

								payload = token.getJSONObject( "payload" );
								if( debugEnabled ) System.out.println("RPC.handler: payload=" + payload);

								requestUserLogin = payload.getString( "LOGIN" );
								requestUserId = payload.getLong( "USER_ID" );
							}
						}
						if( debugEnabled ) System.out.println("RPC.handler: requestUserLogin=" + requestUserLogin);
						if( debugEnabled ) System.out.println("RPC.handler: requestUserId=" + requestUserId);

						// A missing URI throws into the outer catch and gives a 404 reply.
						String endpoint = message.get("URI").toString();
						if( debugEnabled ) System.out.println( "RPC.handler:  -----------------------------------------------------" );
						if( debugEnabled ) System.out.println( "RPC.handler:  endpoint " + endpoint);
						if( debugEnabled ) System.out.println( "RPC.handler:  -----------------------------------------------------" );

						// Create class for processing the request for the endpoint
						if( requestUserLogin == null ) {
							System.out.println("RPC.handler:  reauthorization did not identify a user for endpoint " + endpoint);

							response = new JSONObject();
							response.put( "StatusCode" , 401 );
							response.put( "Body" , new JSONObject()
									.put( "Error" , "Unable to authorize request for endpoint " + endpoint + "." )
									.toString() );
						}
						else switch( endpoint ) {
							case "/services/api/download":
								{
										RpcDownload rpcDownload = new RpcDownload();
										response = rpcDownload.processRequest( body, requestUserLogin, requestUserId, ewToken );
										break;
								}
							case "/services/api/getProcessingArguments": 
								{
									RpcGetProcessFileArguments rpcGetProcessFileArguments = new RpcGetProcessFileArguments();
									response = rpcGetProcessFileArguments.processRequest( body, requestUserLogin, requestUserId, ewToken );
									break; 
								}
							case "/services/api/sql":
								{
									RpcSql rpcSql = new RpcSql();
									response = rpcSql.processRequest( body, requestUserLogin, requestUserId, ewToken );
									break;
								}
							case "/services/api/scheduledImport":
								{
									RpcScheduledImport rpcSchedhuledImport = new RpcScheduledImport();
									response = rpcSchedhuledImport.processRequest( body, requestUserLogin, requestUserId, ewToken );
									break;
								}
							case "/services/api/sendToWorkflow":
								{
									RpcSendToWorkflow rpcSendToWorkflow = new RpcSendToWorkflow();
									response = rpcSendToWorkflow.processRequest( body, requestUserLogin, requestUserId, ewToken );
									break;
								}
							case "/services/api/create":
								{
									RpcCreate rpcCreate = new RpcCreate();
									response = rpcCreate.processRequest( body, requestUserLogin, requestUserId, ewToken );
									break;
								}
							case "/services/api/read":
								{
									RpcRead rpcRead = new RpcRead();
									response = rpcRead.processRequest( body, requestUserLogin, requestUserId, ewToken );
									break;
								}
							case "/services/api/update":
								{
									RpcUpdate rpcUpdate = new RpcUpdate();
									response = rpcUpdate.processRequest( body, requestUserLogin, requestUserId, ewToken );
									break;
								}
							case "/services/api/delete":
								{
									RpcDelete rpcDelete = new RpcDelete();
									response = rpcDelete.processRequest( body, requestUserLogin, requestUserId, ewToken );
									break;
								}
							case "/services/api/viewActiveWorkItems":
								{
									RpcViewActiveWorkItems rpcViewActiveWorkItems = new RpcViewActiveWorkItems();
									response = rpcViewActiveWorkItems.processRequest( body, requestUserLogin, requestUserId, ewToken );
									break;
								}

							// Unknown URIs are looked up under the key "ESMS." + URI; for example
							// "/services/api/custom" reads "ESMS./services/api/custom", and the
							// value is a class path resolved through RpcBase.getProcessClass.
							default:
								if( debugEnabled ) System.out.println( "RPC.handler:  not a pre-defined endpoint - checking for registered endpoints" );

								// See if this endpoint is handled by an external class registered in the services properties
								String endpointClassPath = servicesProperties.getConfig("ESMS." + endpoint);
								if( debugEnabled ) System.out.println( "RPC.handler:  endpoint classpath=" + endpointClassPath );

								// A null value means no class is registered and leads to the 404
								// "Not found" reply in the else branch.
								if( endpointClassPath != null )
								{
									RpcBase endpointClass = RpcBase.getProcessClass( endpointClassPath, errors );
									if( debugEnabled ) System.out.println( "RPC.handler:  endpoint class=" + endpointClass );
									if( endpointClass != null )
									{
									    try {
                                            response = endpointClass.processRequest( body, requestUserLogin, requestUserId, ewToken );
                                        } catch( Exception e ) {
                                            response = new JSONObject();
                                            response.put( "StatusCode", 404 );
                                            response.put( "Body", new JSONObject()
                                                    .put( "Error", "API Endpoint class " + endpointClassPath + " failed to execute for endpoint " + endpoint + ": " + e.getMessage() )
                                                    .toString() );

                                            System.out.println( "API Endpoint class " + endpointClassPath + " failed to execute for endpoint " + endpoint + ": " + e.getMessage() );

                                            e.printStackTrace();
                                        }
									}
									else
									{
										response = new JSONObject();
										response.put( "StatusCode" , 404 );
										response.put( "Body" , new JSONObject()
												.put( "Error" , "API Endpoint class " + endpointClassPath + " Not found for endpoint " + endpoint + "." )
												.toString() );
									}
								}
								else
								{
									response = new JSONObject();
									response.put( "StatusCode" , 404 );
									response.put( "Body" , new JSONObject()
											.put( "Error" , "API Endpoint " + endpoint + " Not found." )
											.toString() );
								}

								break;
							}
					} catch( Exception e ) {
						System.out.println("RPC.handler:  unexpected error during processing of endpoint: " + e.getMessage());
						e.printStackTrace();

						response = new JSONObject();
						response.put( "StatusCode" , 404 );
						response.put( "Body" , new JSONObject()
								.put( "Error" , "Unexpected error during processing of endpoint:" + e.getMessage() )
								.toString() );
					}
				}
			}

			try {
				// format response message and send it back to client
				String limitedResponse = response.toString();
				if( limitedResponse != null ) {
					// Truncation to 50000 characters applies only to the debug output; the full
					// response is what gets sent.
					if( limitedResponse.length() > 50000 ) limitedResponse = limitedResponse.substring(0, 50000);
				}
				if( debugEnabled ) System.out.println("RPC.handler:  final limitedResponse=" + limitedResponse);

				// Only TimeoutException is caught here; an IOException from send propagates out of
				// the callback to the client library.
				send(delivery, response.toString());
			} catch (TimeoutException e) {
				e.printStackTrace();
			}
		};
	    
	    return deliverCallback;
	}
}
