/*
 * Runs the GenerateEncrypted and Decrypt command-line tools with their console output captured. It
 * checks that a value encoded by one decodes back through the other, that encoding a password is
 * repeatable, and that a wrong argument count prints the usage line. The run helper swaps
 * System.out and System.err for in-memory UTF-8 streams and restores them even when a tool throws.
 */
package com.mitevan.epim.shared.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Stored passwords: GenerateEncrypted prints the encoded form, Decrypt prints it decoded (key encryption.secret.key). */
public class CryptoHelperTest {

    /**
     * Returns {stdout, stderr}, each trimmed so that the line break ending the tool's print is
     * dropped. The swap is process-wide, so anything else printed during the call is captured too.
     */
    private static String[] run(boolean generate, String... args) throws Exception {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o, true, "UTF-8"));
        System.setErr(new PrintStream(e, true, "UTF-8"));
        try {
            if (generate) {
                GenerateEncrypted.main(args);
            } else {
                Decrypt.main(args);
            }
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // Decoding with the same UTF-8 the PrintStreams wrote keeps the ä of the test value
        // intact.
        return new String[] { o.toString("UTF-8").trim(), e.toString("UTF-8").trim() };
    }

    @Test
    public void valueOfGenerateEncryptedIsDecodedByDecrypt() throws Exception {
        // Index 0 is stdout; the value to decode is whatever follows the EncryptedString= prefix.
        String encoded = run(true, "crypto p\u00e4ss 1")[0];
        assertTrue(encoded, encoded.startsWith("EncryptedString="));
        String value = encoded.substring("EncryptedString=".length());
        assertNotEquals("crypto p\u00e4ss 1", value);
        assertEquals("DecryptedString=crypto p\u00e4ss 1", run(false, value)[0]);
    }

    @Test
    public void aPasswordAlwaysEncodesToTheSameStoredValue() throws Exception {
        // login compares the encoded password typed with the stored one
        CryptoHelper helper = CryptoHelper.getInstance();
        assertEquals(helper.encodeUsingSecretKey("crypto-secret"), helper.encodeUsingSecretKey("crypto-secret"));
        assertEquals(helper.encodeUsingSecretKey("crypto-secret"), CryptoHelper.encryptString("crypto-secret"));
    }

    @Test
    public void wrongArgumentsGetTheUsage() throws Exception {
        assertEquals("Usage: java GenerateEncrypted <stringToEncrypt>", run(true)[1]);
        assertEquals("Usage: java Decrypt <encryptedString>", run(false, "a", "b")[1]);
    }
}
