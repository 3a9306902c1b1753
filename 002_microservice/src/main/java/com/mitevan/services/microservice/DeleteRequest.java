/*
 * Builds a DELETE request that carries a body. The inherited execute flow calls createHttpRequest
 * and then finalizeRequest, which sends only the itemIdList array from the JSON body rather than
 * the whole object.
 */
package com.mitevan.services.microservice;

import java.util.HashMap;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeleteRequest extends EntityEnclosingRequest{

	
	public DeleteRequest(String baseURI, String method, JSONObject body, String qry, HashMap<String, String> headers) {
		super(baseURI, method, body, qry, headers);
	}

	@Override
	public  boolean createHttpRequest() {
		if (debugEnabled) System.out.println("DeleteRequest.createHttpRequest: creating http request for method=" + getMethod());
		boolean isCreated = false;
		switch (getMethod())
		{
		  // The method is matched against the literal string, so it must be upper case; any other
		  // value returns false, and execute logs a failure and sends nothing.
		  case "DELETE":
		    httpRequest = new DeleteHttpPost(baseURI+getQry());
		    isCreated = true;
		    break;
		 default:
		    	if (debugEnabled) System.out.println("DeleteRequest.createHttpRequest: unsupported method=" + getMethod());
		    	break;
		}
		return isCreated;
	}
	
	@Override
	public  void finalizeRequest() {
		if (debugEnabled) System.out.println("DeleteRequest.finalizeRequest: finalizing request");
		if (getBody()!= null){
			JSONArray itemIdList = getBody().getJSONArray("itemIdList");
			if (itemIdList != null){
				StringEntity userEntity;
				try {
					// Unlike the parent class, no charset is passed here, so the array text uses
					// the library's default encoding.
					userEntity = new StringEntity(itemIdList.toString());
					this.httpRequest.setEntity(userEntity);
				} catch (Exception e) {
					System.out.println("DeleteRequest.createHttpRequest: failed to save the body in the request: " + e.getMessage());
					e.printStackTrace();
				}

			}
		}

	}

}
