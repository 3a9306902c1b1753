/*
 * Each test fills a property map with numbered pairs: userPattern_i is the format shown to the
 * user, and regexPattern_i is the expression the value must match. On failure the error text lists
 * the user patterns of every pair that was read.
 */
package com.mitevan.epim.shared.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

/**
 * The pattern rule of the MatchesPattern callout: the value must match one of the configured
 * pairs, read in order until the first incomplete pair.
 */
public class MatchesPatternTest {

    @Test
    public void valueMatchingAnyConfiguredPatternPasses() throws Exception {
        HashMap<String, String> p = new HashMap<String, String>();
        p.put("userPattern_0", "999");
        p.put("regexPattern_0", "[0-9]{3}");
        p.put("userPattern_1", "AA-9");
        p.put("regexPattern_1", "[A-Z]{2}-[0-9]");
        StringBuffer err = new StringBuffer();
        assertTrue(new MatchesPattern().validate("Code", "AB-7", null, p, err));
        // AB-77 matches neither [0-9]{3} nor [A-Z]{2}-[0-9], so the message lists 999 and AA-9,
        // each followed by a semicolon and two blanks.
        assertFalse(new MatchesPattern().validate("Code", "AB-77", null, p, err));
        assertEquals("Value must match one of the following formats: 999;  AA-9;  ", err.toString());
    }

    @Test
    public void patternsAfterAnIncompletePairAreNotRead() throws Exception {
        HashMap<String, String> p = new HashMap<String, String>();
        p.put("userPattern_0", "999");
        p.put("regexPattern_0", "[0-9]{3}");
        p.put("userPattern_1", "AA-9");
        p.put("userPattern_2", "AA");
        p.put("regexPattern_2", "[A-Z]{2}");
        StringBuffer err = new StringBuffer();
        // Pair 1 has no regexPattern_1, so pair 2 is never read: AB would match [A-Z]{2}, yet it
        // fails, and only 999 is listed.
        assertFalse(new MatchesPattern().validate("Code", "AB", null, p, err));
        assertEquals("Value must match one of the following formats: 999;  ", err.toString());
    }
}
