/*
 * Checks the trusted sign-on round trip: headers from getTrustHeaders pass ValidateHeaders once,
 * fail when used a second time, and fail when one bit of the decoded h2 changes.
 */
package com.mitevan.epim.shared.crypto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import org.junit.Test;

/** Trusted sign-on headers: h2 is the AES-256 (Aes256) text of the token, keyed by the words that h1 names. */
public class TrustedAuthTest {

    @Test
    public void headersMadeByTrustedAuthValidate() {
        TrustedHeaders headers = new TrustedAuth().getTrustHeaders();
        assertTrue(TrustedAuth.ValidateHeaders(headers.h1, headers.h2));
    }

    @Test
    public void headersValidateOnce() {
        TrustedHeaders headers = new TrustedAuth().getTrustHeaders();
        // The first call uses up the headers, so its result is ignored and only the second call is
        // checked.
        TrustedAuth.ValidateHeaders(headers.h1, headers.h2);
        assertFalse(TrustedAuth.ValidateHeaders(headers.h1, headers.h2));
    }

    @Test
    public void alteredTokenDoesNotValidate() {
        TrustedHeaders headers = new TrustedAuth().getTrustHeaders();
        byte[] token = Base64.getDecoder().decode(headers.h2);
        // Flipping the low bit of the fifth-to-last decoded byte leaves h1 valid but changes h2.
        token[token.length - 5] ^= 0x01;
        assertFalse(TrustedAuth.ValidateHeaders(headers.h1, Base64.getEncoder().encodeToString(token)));
    }
}
