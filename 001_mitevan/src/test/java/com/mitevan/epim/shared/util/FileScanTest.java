package com.mitevan.epim.shared.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/** Runs FileScan on the data file named in the test fileScan.properties: a tab, a bell and an accented letter. */
public class FileScanTest {

    private final File dir = new File("target/filescan-test");

    @Before
    public void writeDataFile() throws Exception {
        dir.mkdirs();
        new File(dir, "newdata.txt").delete();
        Files.write(new File(dir, "data.txt").toPath(), "name\tprice\nbell\u0007 here\ncaf\u00e9\n".getBytes(StandardCharsets.UTF_8));
    }

    private static String run(String mode) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            FileScan.main(new String[] { mode });
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    @Test
    public void cleanDropsTheBellAndKeepsTabAndAccent() throws Exception {
        String out = run("clean");
        assertTrue(out, out.contains("Total of characters replaced: 1"));
        String cleaned = new String(Files.readAllBytes(new File(dir, "newdata.txt").toPath()), StandardCharsets.UTF_8);
        assertEquals("name\tprice\nbell here\ncaf\u00e9\n", cleaned);
    }

    @Test
    public void reportCountsControlAndNonAsciiCharactersWithPositions() {
        String out = run("report");
        assertTrue(out, out.contains("Total lines:  3"));
        assertTrue(out, out.contains("Invalid character: 0x7 [2,5]"));
        assertTrue(out, out.contains("Total number of non-ASCII characters: 1"));
        assertTrue(out, out.contains("(0xe9) [3,4]"));
    }

    @Test
    public void otherModeIsRefused() {
        assertTrue(run("scan").contains("Wrong argument passed in."));
        assertFalse(new File(dir, "newdata.txt").exists());
    }
}
