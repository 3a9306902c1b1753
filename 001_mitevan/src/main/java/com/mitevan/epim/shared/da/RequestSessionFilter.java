/*
 * Wraps the whole rest of the chain, so cleanup runs in finally even when a servlet throws; init
 * and destroy have nothing to do. The session is closed before the connection, each in its own
 * try, so one failing close still lets the other run.
 */
package com.mitevan.epim.shared.da;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Ends each web request (REST and SOAP) the way the job and event threads end their work: the
 * thread's Hibernate session and pooled connection are closed, so a request thread keeps no open
 * transaction (and its locks) until its next request.
 */
public class RequestSessionFilter implements Filter {

	public void init(FilterConfig filterConfig) {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		try {
			chain.doFilter(request, response);
		} finally {
			// close quietly; a failure here must not hide the response
			try {
				DataAccessHelper.closeSession();
			} catch (Exception e) {}
			try {
				// Runs even when closeSession failed, so the connection is still closed for this
				// thread.
				DataAccessHelper.closeConnection();
			} catch (Exception e) {}
		}
	}

	public void destroy() {
	}
}
