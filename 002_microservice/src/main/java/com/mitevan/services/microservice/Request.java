/*
 * Sends one HTTP call with Apache HttpClient and packs the outcome into a Response. execute runs a
 * fixed order: createHttpRequest builds the method object, each entry of the headers map is added,
 * and finalizeRequest lets a subclass attach a body. Only then is the call made, and the response
 * headers, status code and JSON body collected. This base class handles GET and DELETE without a
 * body; subclasses override the two hook methods and getHttpRequest. A new client is created for
 * each call and closed at its end.
 */
package com.mitevan.services.microservice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;

public class Request {
	
	
	String method = null;
	String qry = null;
	HashMap<String, String> headers = null;
	String baseURI = null;
	HttpRequestBase httpRequest = null;
	
	public HttpRequestBase getHttpRequest() {
		return httpRequest;
	}

	public void setHttpRequest(HttpRequestBase httpRequest) {
		this.httpRequest = httpRequest;
	}

	boolean debugEnabled = true;

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getQry() {
		return qry;
	}

	public void setQry(String qry) {
		this.qry = qry;
	}

	public HashMap<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(HashMap<String, String> headers) {
		this.headers = headers;
	}

	/**
	 * Logs the call on every construction, regardless of debugEnabled; only header names are
	 * printed.
	 */
	public Request(String baseURI, String method, String qry, HashMap<String, String> headers) 
	{
		System.out.println("Request: " +  " baseURI=" + baseURI + ", method=" + method + ", qry=" + qry + ", headers=" + (headers != null ? headers.keySet() : null));
		this.baseURI = baseURI;
		this.method = method;
		this.qry = qry;
		this.headers = headers;
	}

	public  boolean createHttpRequest() {
		boolean isCreated = false;
		// URI.create throws IllegalArgumentException for a malformed URI. When called from
		// execute, that exception is caught there and the call returns status 0.
		URI uri = URI.create(baseURI+getQry());
		switch (getMethod())
		{
		  case HttpGet.METHOD_NAME:
		    httpRequest = new HttpGet(uri);
		    isCreated = true;
		    break;
		  case HttpDelete.METHOD_NAME:
		    httpRequest = new HttpDelete(uri);
		    isCreated = true;
		    break;
		    
		 default:
		    	System.out.println("Request.createHttpRequest: unsupported method=" + getMethod());
		    	break;
		}
		return isCreated;
	}

	public  void finalizeRequest() {
		// default to do nothing.  For request types with an entity body, 
		// override this method to save the body.
	}

	@Override
	public String toString(){
		return "method=" + getMethod() + ", qry=" + getQry() +", headers=" + (getHeaders() != null ? getHeaders().keySet() : null);
	}

	/**
	 * Failures inside the try block are printed and not rethrown, so a caller sees them only as
	 * status 0 and a null body. Any headers already captured are still returned.
	 */
	public Response execute() throws MalformedURLException, IOException, ProtocolException, RuntimeException
	{
		JSONObject responseBody = null; 
		HashMap<String, String> resHeaders = new HashMap<String, String>();
		int statusCode = 0;
		CloseableHttpClient httpClient = null;
		CloseableHttpResponse httpResponse = null;
		if (debugEnabled) System.out.println("Request.execute: " +  toString());
		
		try{

			if (debugEnabled) System.out.println("Request.execute: creating client");
			httpClient = HttpClients.createDefault();
			if (debugEnabled) System.out.println("Request.execute: httpClient=" + httpClient);
			// A false result, for an unsupported method, skips the call and yields status 0 with
			// empty headers.
			if(createHttpRequest()){
				if (debugEnabled) System.out.println("Request.execute: processing headers");

				// headers must not be null here: a null map throws inside the try and ends the
				// call before it is sent.
				for (Iterator<String> header = headers.keySet().iterator(); header.hasNext();){

					String key = header.next();
					String value = headers.get(key);
					if (debugEnabled) System.out.println("Request.execute: header key=" + key);
					getHttpRequest().addHeader(key, value);
				}

				if (debugEnabled) System.out.println("Request.execute: finalize request");
				// Runs after the headers are added and before execution, since the entity can only
				// be attached once the request object exists.
				finalizeRequest();

				if (debugEnabled) System.out.println("Request.execute: execute request");
				JSONObject myResponse = null;
				httpResponse = httpClient.execute(getHttpRequest());
				if (debugEnabled) System.out.println("Request.execute: response=" + httpResponse.toString());

				// capture the headers
				Header[] hdrs = httpResponse.getAllHeaders();
				if (hdrs != null){
					for (int i = 0; i < hdrs.length; i++){
						if (debugEnabled) System.out.println("Request.execute: header[" + i + "]=" + hdrs[i].toString());
						String headerName = hdrs[i].getName();
						String headerValue = hdrs[i].getValue();
						// if the key is Set-Cookie, then the value is likely to be cookie name=value.
						// need to parse apart the cookie name and save them in the map, e.g. JSESSIONID=DF6AEAD175AC5C7AB5B4EE12D80D6BA1
						if (headerName.equals("Set-Cookie")){
							int equalsIndex = headerValue.indexOf("=");
							// Splits on the first '='. For example, JSESSIONID=abc; Path=/ is
							// stored as key JSESSIONID with value abc; Path=/. A value with no
							// '=', a leading '=' or nothing after the '=' stays under the key
							// Set-Cookie.
							if (equalsIndex > 0 && (equalsIndex+1) < headerValue.length()){
								headerName = headerValue.substring(0, equalsIndex);
								headerValue = headerValue.substring(equalsIndex+1);
							}
						}
						// Later headers with the same name overwrite earlier ones in the map.
						resHeaders.put(headerName, headerValue);;
					}
				}


				// prepare to retrieve the response body if it is of a supported type
				StatusLine statusLine = httpResponse.getStatusLine();
				if (statusLine != null){
					if (debugEnabled) System.out.println("Request.execute: status code=" + statusLine.getStatusCode() + " = " + statusLine.toString());
					// Stays 0 when the response has no status line.
					statusCode = statusLine.getStatusCode();
				}
				if (debugEnabled) System.out.println("Request.execute: statusCode=" + statusCode);

				// retrieve the body
				HttpEntity entity = httpResponse.getEntity();

				if (entity != null) 
				{
					if (debugEnabled) System.out.println("Request.execute: getting response body");
					BufferedReader br = new BufferedReader(new InputStreamReader((entity.getContent())));
					StringBuffer resp = new StringBuffer();
					String output;
					// readLine drops line breaks, so a multi-line body is joined into one string;
					// this does not change how JSON parses.
					while ((output = br.readLine()) != null) {
						resp.append(output);
					}
					br.close();
					if (debugEnabled) System.out.println("Request.execute: response body=" + resp);
					//convert it to JSON
					// only support the application/json currently
					Header contentTypeHeader = httpResponse.getFirstHeader("Content-Type");
					String contentType = (contentTypeHeader != null) ? contentTypeHeader.getValue() : null;
					// Bodies of other content types are read but discarded, leaving responseBody
					// null. A JSON array or invalid JSON makes the constructor throw, and the
					// catch below absorbs it.
					if (contentType != null && contentType.indexOf("application/json") >= 0){
						responseBody = new JSONObject(resp.toString());
					}
				}

			}
			else{
				System.out.println("Request.execute: " + " Failed to create HTTP Client Request.");

			}
		}
		catch (Exception e){
			if (debugEnabled) System.out.println("Request.execute: unexpected error: " + e.getMessage());
			e.printStackTrace();
		}
		finally{
			// The response is closed before the client. Each close is guarded separately, so a
			// failure in one still lets the other run.
			try{
				if (httpResponse != null) httpResponse.close();
			}
			catch (IOException e){
				e.printStackTrace();
			}
			try{
				if (httpClient != null) httpClient.close();
			}
			catch (IOException e){
				e.printStackTrace();
			}
		}

		return new Response(responseBody, resHeaders, statusCode);
	}
}
