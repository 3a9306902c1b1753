/*
 * An Apache HttpClient request that reports its method as DELETE and, being entity-enclosing,
 * accepts a body set on it.
 */
package com.mitevan.services.microservice;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * An HTTP DELETE that carries a body, which HttpDelete cannot.
 */
public class DeleteHttpPost extends HttpEntityEnclosingRequestBase {

	public DeleteHttpPost(String uri) {
		super();
		setURI(URI.create(uri));
	}

	@Override
	public String getMethod() {
		return "DELETE";
	}
}
