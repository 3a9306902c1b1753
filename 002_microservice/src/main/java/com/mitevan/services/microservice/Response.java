/*
 * Holds a reply's parsed JSON body, header map and status code. The fields are package-private, so
 * code in this package reads them directly, and toString prints all three.
 */
package com.mitevan.services.microservice;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Result of a Request: the JSON body (null when the reply had none or was not JSON), the reply
 * headers and the HTTP status code (0 when the call failed).
 */
public class Response {
	JSONObject body = null;
	HashMap<String, String> headers = null;
	int statusCode = 0;

	public Response(JSONObject body, HashMap<String, String> headers, int statusCode) {
		this.body = body;
		this.headers = headers;
		this.statusCode = statusCode;
	}

	@Override
	public String toString() {
		return "statusCode=" + statusCode + ", headers=" + headers + ", body=" + body;
	}
}
