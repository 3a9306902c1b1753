/*
 * Two checks of SAMLParser. The first runs main and reads the map it prints from a captured
 * System.out. The second calls parseXMLResponse directly with a message that holds no response.
 * Both check the string flags in the returned map: a successful status with a validity window that
 * has passed still leaves isValid at false.
 */
package com.mitevan.epim.shared.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;

import org.junit.Test;

public class SAMLParserTest {

    @Test
    public void mainPrintsTheMapOfItsSampleResponse() {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // An autoflush PrintStream puts each print into the buffer at once, and the finally block
        // puts the old stream back so a failing main cannot redirect the output of later tests.
        System.setOut(new PrintStream(buf, true));
        try {
            SAMLParser.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String out = buf.toString();
        assertTrue(out.contains("statusCode=urn:oasis:names:tc:SAML:2.0:status:Success"));
        assertTrue(out.contains("isStatusValid=true"));
        // the sample's validity window is long past, so the response as a whole is not valid
        assertTrue(out.contains("isDateValid=false"));
        assertTrue(out.contains("isValid=false"));
    }

    @Test
    public void aMessageThatIsNotASamlResponseIsNotValid() {
        // The XML is Base64 encoded before the call, so the test reaches the decoded document,
        // which is well formed but is no response; the map then holds isValid false and an
        // ErrorMsg entry.
        String msg = Base64.getEncoder().encodeToString("<a>no response</a>".getBytes(StandardCharsets.UTF_8));
        HashMap<String, String> map = SAMLParser.parseXMLResponse(msg);
        assertEquals("false", map.get("isValid"));
        assertTrue(map.containsKey("ErrorMsg"));
    }
}
