/*
 * Tests SAMLParser on a Base64 message. main parses its own sample and prints the result map,
 * which is captured from System.out. A message that is not a SAML response comes back as not
 * valid, with an ErrorMsg key. A response built for the current time is valid only when its
 * audience is this server's webapps.baseUrl.
 */
package com.mitevan.epim.shared.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.junit.Test;

public class SAMLParserTest {

    @Test
    public void mainPrintsTheMapOfItsSampleResponse() {
        // Swaps System.out for a buffer and restores it in finally, even if main throws.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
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
        // parseXMLResponse takes the Base64 text of the XML, as the response helper builds it.
        String msg = Base64.getEncoder().encodeToString("<a>no response</a>".getBytes(StandardCharsets.UTF_8));
        HashMap<String, String> map = SAMLParser.parseXMLResponse(msg);
        assertEquals("false", map.get("isValid"));
        assertTrue(map.containsKey("ErrorMsg"));
    }

    @Test
    public void onlyAnAssertionForThisServerIsValid() {
        // The same unsigned response, with only the service provider URL changed: the configured
        // base URL is valid, and another URL is not.
        assertEquals("true", SAMLParser.parseXMLResponse(response(EnvironmentManager.getInstance().getConfig("webapps.baseUrl"))).get("isValid"));
        assertEquals("false", SAMLParser.parseXMLResponse(response("https://other-sp.example/app/")).get("isValid"));
    }

    /** An unsigned response (signatures are not checked in the test settings) for the service provider at spUrl. */
    private static String response(String spUrl) {
        // NotBefore is one minute before now and NotOnOrAfter five minutes after, so the date
        // checks pass when the test runs.
        DateTime now = new DateTime();
        String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
                + " ID=\"r1\" Version=\"2.0\" IssueInstant=\"" + now + "\"><samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/>"
                + "</samlp:Status><saml:Assertion ID=\"a1\" Version=\"2.0\" IssueInstant=\"" + now + "\"><saml:Issuer>https://secureauth.example</saml:Issuer>"
                + "<saml:Subject><saml:NameID>system</saml:NameID><saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\">"
                + "<saml:SubjectConfirmationData Recipient=\"" + spUrl + "sso\"/></saml:SubjectConfirmation></saml:Subject>"
                + "<saml:Conditions NotBefore=\"" + now.minusMinutes(1) + "\" NotOnOrAfter=\"" + now.plusMinutes(5) + "\"><saml:AudienceRestriction>"
                + "<saml:Audience>" + spUrl + "</saml:Audience></saml:AudienceRestriction></saml:Conditions></saml:Assertion></samlp:Response>";
        // Encodes the UTF-8 bytes of the XML.
        return Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
    }
}
