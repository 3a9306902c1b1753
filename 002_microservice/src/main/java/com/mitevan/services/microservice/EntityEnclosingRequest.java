/*
 * Request variant for methods that send a body. createHttpRequest picks POST or PATCH from the
 * method string, and finalizeRequest serialises the JSON body into the entity; execute calls
 * finalizeRequest after adding headers. The URI is a plain concatenation of baseURI and the query
 * string, so the caller must supply any separator.
 */
package com.mitevan.services.microservice;

import java.util.HashMap;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class EntityEnclosingRequest extends Request{

	JSONObject body = null;
	/**
	 * Hides the field of the same name in Request. The getHttpRequest override below returns this
	 * field, which is how execute reaches the request built here.
	 */
	HttpEntityEnclosingRequestBase httpRequest = null;
	boolean debugEnabled = true;

	public  JSONObject getBody() {
		return body;
	}

	public  void setBody(JSONObject body) {
		this.body = body;
	}

	@Override
	public HttpRequestBase getHttpRequest() {
		return httpRequest;
	}

	public void setHttpRequest(HttpEntityEnclosingRequestBase httpRequest) {
		this.httpRequest = httpRequest;
	}

	public EntityEnclosingRequest(String baseURI, String method, JSONObject body, String qry, HashMap<String, String> headers) {
		super(baseURI, method, qry, headers);
		this.body = body;
	}

	@Override
	public  boolean createHttpRequest() {
		if (debugEnabled) System.out.println("EntityEnclosingRequest.createHttpRequest: creating http request for method=" + getMethod());
		boolean isCreated = false;
		// Only POST and PATCH are handled. GET or DELETE given to this class return false, because
		// this switch replaces the one in Request rather than extending it.
		switch (getMethod())
		{
		  case HttpPost.METHOD_NAME:
		    httpRequest = new HttpPost(baseURI+getQry());
		    isCreated = true;
		    break;
		  case HttpPatch.METHOD_NAME:
			    httpRequest = new HttpPatch(baseURI+getQry());
			    isCreated = true;
			    break;
		 default:
		    	if (debugEnabled) System.out.println("EntityEnclosingRequest.createHttpRequest: unsupported method=" + getMethod());
		    	break;
		}
		return isCreated;
	}
	
	@Override
	public  void finalizeRequest() {
		if (debugEnabled) System.out.println("EntityEnclosingRequest.finalizeRequest: finalizing request");
		if (getBody()!= null){
			StringEntity userEntity;
			try {
				// StringEntity labels the body text/plain, so a JSON content type has to
				// come from the headers map. A failure here is only logged, and the request is
				// then sent without a body.
				userEntity = new StringEntity(getBody().toString(), "UTF-8");
				this.httpRequest.setEntity(userEntity);
			} catch (Exception e) {
				System.out.println("EntityEnclosingRequest.createHttpRequest: failed to save the body in the request: " + e.getMessage());
				e.printStackTrace();
			}

		}

	}
	
	@Override
	public String toString(){
		// Only header names are printed, so header values stay out of the logs.
		return "method=" + getMethod() + ", qry=" + getQry() +", headers=" + (getHeaders() != null ? getHeaders().keySet() : null) + ", body=" + getBody(); 
	}

}
