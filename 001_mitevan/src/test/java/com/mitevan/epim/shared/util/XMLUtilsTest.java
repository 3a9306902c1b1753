/*
 * Checks XMLUtils at two points: main, which prints its argument array, and parseString, which
 * escapes the five XML special characters but leaves some entities that are already escaped
 * unchanged.
 */
package com.mitevan.epim.shared.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class XMLUtilsTest {

    @Test
    public void mainPrintsTheEscapedStringOfItsArgumentArray() {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            XMLUtils.main(new String[] { "a<b" });
        } finally {
            System.setOut(old);
        }
        // Only the prefix is compared, because main prints the String array through its default
        // toString, and the hash part of that text changes between runs.
        assertTrue(buf.toString(), buf.toString().startsWith(" output == [Ljava.lang.String;@"));
    }

    @Test
    public void parseStringEscapesButKeepsEntitiesAlreadyEscaped() {
        assertEquals("a&amp;b&lt;c&gt;&quot;d&apos;", XMLUtils.parseString("a&b<c>\"d'"));
        // The named entities and the hex form &#x3C; stay as they are, but the decimal form &#60;
        // has its ampersand escaped to &amp;#60;.
        assertEquals("&lt; &amp; &#x3C; &amp;#60;", XMLUtils.parseString("&lt; &amp; &#x3C; &#60;"));
    }
}
