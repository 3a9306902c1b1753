/*
 * An unchecked exception whose message is the whole 401 response body. Because it is unchecked, it
 * escapes RestTemplate calls without being declared.
 */
package com.mitevan.epim.restservice;

/**
 * Thrown by RestResponseErrHandler when the server refuses the access token as invalid or
 * expired, so that RestFacade can refresh the token and retry once.
 */
public class EpimExpiredTokenException extends RuntimeException {

	public EpimExpiredTokenException(String message) {
		super(message);
	}
}
