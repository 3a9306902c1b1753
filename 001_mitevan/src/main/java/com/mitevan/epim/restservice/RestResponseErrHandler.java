/*
 * Replaces only the 401 branch of Spring's default error handling. A 401 whose body mentions the
 * token error is signalled with EpimExpiredTokenException so the caller can tell it apart; every
 * other status goes to the default handler.
 */
package com.mitevan.epim.restservice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Error handler of RestFacade's templates: a 401 whose body names an invalid (e.g. expired)
 * token becomes EpimExpiredTokenException; every other error is handled as by the default.
 */
public class RestResponseErrHandler extends DefaultResponseErrorHandler {

	@Override
	public void handleError(ClientHttpResponse response) throws IOException {
		if (response.getStatusCode() == HttpStatus.UNAUTHORIZED) {
			// The body stream can be read only once, so it is read here and the same bytes are
			// reused for both exceptions below.
			byte[] body = getResponseBody(response);
			String text = new String(body, StandardCharsets.UTF_8);
			if (text.contains("invalid_token")) {
				throw new EpimExpiredTokenException(text);
			}
			// Any other 401 is rebuilt here with the bytes already read, instead of being passed
			// to super.handleError, which would read the consumed body a second time.
			throw new HttpClientErrorException(response.getStatusCode(),
					response.getStatusText(), response.getHeaders(), body, StandardCharsets.UTF_8);
		}
		super.handleError(response);
	}
}
