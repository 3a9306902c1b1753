/*
 * Checks a text file for control and non-ASCII characters, and either reports where they occur or
 * writes a copy with them replaced. main picks the mode from its first argument after setUp has
 * read a resource bundle named fileScan into static fields: the input path, an optional list of
 * extra hex codes to remove, the replacement text and the output path. validateOnly reads only the
 * input path and prints a list of positions for each character code. cleansing also uses the
 * remove list and the replacement text to rebuild each line into the output file. Because the
 * state is static, setUp has to run before either mode.
 */
package com.mitevan.epim.shared.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

public class FileScan {
    private static final String propertyFileName = "fileScan";
    private static final String dataFileNameProp = "dataFileFullName";
    private static final String removeListProp = "removeList";
    private static final String replaceWithProp = "replaceWith";
    // if replaceWith is not given, then use NULL as default.
    private static final String newDataFileNameProp = "newDataFileName";

    /**
     * Used as a set: each code from removeList is stored as both key and value, and cleansing only
     * tests get(...) != null. Only setUp fills it, and it never clears it, so calling setUp again
     * adds to the earlier entries.
     */
    private static HashMap<Integer, Integer> removeMap = new HashMap<Integer, Integer>();
    /**
     * When null, matched characters are dropped from the output rather than replaced. Any non-null
     * value, even one several characters long, is inserted once for each matched character.
     */
    private static String replaceWith = null;
    private static String fileName = null;
    private static String newFileName = null;

    public FileScan() {
    }

    /**
     * setUp runs before the mode check, so the configuration is printed even for an unknown mode.
     * Mode names match without regard to case.
     */
    public static void main(String[] args) {
        if (args.length < 1) {
            System.out.println("Missing argument: use report or clean");
            return;
        }

        setUp();
        if (args[0].equalsIgnoreCase("clean")) {
            cleansing();
        } else if (args[0].equalsIgnoreCase("report")) {
            validateOnly();
        } else {
            System.out.println("Wrong argument passed in.");
        }

    }

    /**
     * Reads the bundle for the default locale. dataFileFullName is required: if getString finds no
     * such key, or the path is not an existing regular file, the outer catch prints the message
     * and returns, leaving the later fields as they were.
     */
    public static void setUp() {
        ResourceBundle configBundle = null;
        try {
            configBundle = ResourceBundle.getBundle(propertyFileName, Locale.getDefault());
            System.out.println("Reading configuration settings...\n");
            // obligatory
            fileName = configBundle.getString(dataFileNameProp);
            if (!isValidFile(fileName)) {
                throw new Exception(dataFileNameProp + " does not exist.");
            }
            System.out.println(dataFileNameProp + " " + fileName);

            String removeListStr = null;

            // This inner catch stops a missing removeList from ending the setup; the remove list
            // then stays empty.
            try {
                removeListStr = configBundle.getString(removeListProp);
            } catch (Exception e) {
                System.out.println(removeListProp + " property is missing, use default.");
            }

            if (removeListStr != null && removeListStr.length() > 0) {
                String[] result = removeListStr.split(",");
                System.out.print("remove list:");
                for (int x = 0; x < result.length; x++) {
                    String trim = result[x].trim();
                    // An entry shorter than three characters cannot hold the two-character prefix
                    // plus a hex digit, so it is skipped. A bad hex digit in a longer entry makes
                    // getInt throw, which ends setUp through the outer catch before replaceWith
                    // and newFileName are read.
                    if (trim.length() < 3) {
                        System.out.print("Invalid format:" + trim);
                        continue;
                    } else {
                        Integer value = getInt(trim);
                        removeMap.put(value, value);
                        System.out.println(" " + trim);
                    }
                }
                System.out.println();
            }
            try {
                replaceWith = configBundle.getString(replaceWithProp);
                System.out.println(replaceWithProp + ":" + replaceWith);
            } catch (Exception e) {
                System.out.println(replaceWithProp + " is missing, will use NULL.");
            }

            try {
                newFileName = configBundle.getString(newDataFileNameProp);
                System.out.println("Replacement file: " + newFileName);
            } catch (Exception e) {
                System.out.println(newDataFileNameProp + " is missing, use default.");
                File file = new File(fileName);
                // The default output goes next to the input, with "new" in front of its name; for
                // example /data/items.txt gives /data/newitems.txt.
                newFileName = file.getParent() + File.separator + "new" + file.getName();
                System.out.println("Replacement file: " + newFileName);
            }

            System.out.println("\nFinish reading properties.\n");
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return;
        }

    }

    /**
     * Receives a String and looks for a file with that name
     *
     * @param fullPathFileName String file name and path
     * @return boolean
     */
    public static boolean isValidFile(String fullPathFileName) {
        // Returns true only for a path that exists and is a regular file, so a directory gives
        // false. A null path throws IllegalArgumentException instead of returning false.
        boolean isValidFile = false;

        if (fullPathFileName == null) {
            throw new IllegalArgumentException("Supplied path is null");
        }

        File file = new File(fullPathFileName);
        if (file.exists() && file.isFile()) {
            isValidFile = true;
        }

        return isValidFile;
    }

    public static void validateOnly() {
        System.out.println("Reading file and validating ...");

        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(fileName));
            String line = null;
            long lineCount = 0;
            long invalidCount = 0;
            long nonDispCount = 0;
            HashMap<Integer, String> invalidChars = new HashMap<Integer, String>();
            HashMap<Integer, String> nonDispChars = new HashMap<Integer, String>();
            // readLine removes line terminators, so LF and CR never reach the checks. NUL, tab and
            // 0x85 are left out of the control-character ranges on purpose.
            while ((line = in.readLine()) != null) {
                lineCount++;
                for (int i = 0; i < line.length(); i++) {
                    char curChar = line.charAt(i);
                    // control characters, except NUL, tab, LF, CR and 0x85
                    if ((curChar >= 1 && curChar <= 8) || (curChar >= 11 && curChar <= 12)
                            || (curChar >= 14 && curChar <= 31) || (curChar >= 127 && curChar <= 132)
                            || (curChar >= 134 && curChar <= 159)) {
                        invalidCount++;
                        String posList = invalidChars.get(new Integer(curChar));
                        if (posList == null) {
                            posList = "[" + lineCount + "," + (i + 1) + "]";
                            invalidChars.put(new Integer(curChar), posList);
                        } else {
                            invalidChars.put(new Integer(curChar),
                                    posList + "[" + lineCount + "," + (i + 1) + "]");
                        }
                    } else if (curChar > 127) {
                        // Only characters above 127 that the first test did not catch end up here,
                        // which means 0x85 and everything from 0xA0 up. The remove list is not
                        // checked in this mode.
                        nonDispCount++;
                        String posList = nonDispChars.get(new Integer(curChar));
                        if (posList == null) {
                            posList = "[" + lineCount + "," + (i + 1) + "]";
                            nonDispChars.put(new Integer(curChar), posList);
                        } else {
                            nonDispChars.put(new Integer(curChar),
                                    posList + "[" + lineCount + "," + (i + 1) + "]");
                        }
                    }
                }
            }
            System.out.println("\nTotal lines:  " + lineCount);
            System.out.println("Total number of invalid characters: " + invalidCount);

            // The codes come from a HashMap, so they are printed in no fixed order.
            Iterator<Integer> it = invalidChars.keySet().iterator();
            Integer invalidChar = null;
            while (it.hasNext()) {
                invalidChar = it.next();
                System.out.print("\tInvalid character: 0x"
                        + Integer.toHexString(invalidChar.intValue()));
                System.out.println(" " + invalidChars.get(invalidChar));
            }

            System.out.println("Total number of non-ASCII characters: " + nonDispCount);
            it = nonDispChars.keySet().iterator();
            Integer nonDispChar = null;
            while (it.hasNext()) {
                nonDispChar = it.next();
                // Prints the character itself, its decimal code and its hex code, for example
                // "é(233) (0xe9)".
                System.out.print("\tNon-ASCII character: "
                        + (char) nonDispChar.intValue() + "(" + nonDispChar.intValue() + ")"
                        + " (0x" + Integer.toHexString(nonDispChar.intValue()) + ")");
                System.out.println(" " + nonDispChars.get(nonDispChar));
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }

    }

    public static void cleansing() {
        System.out.println("Reading file and cleansing ...");

        BufferedReader in = null;
        BufferedWriter out = null;
        try {
            in = new BufferedReader(new FileReader(fileName));
            // FileWriter overwrites any existing output file.
            out = new BufferedWriter(new FileWriter(newFileName));

            String line = null;
            long lineCount = 0;
            long replaceCount = 0;

            while ((line = in.readLine()) != null) {
                lineCount++;
                StringBuffer newStr = new StringBuffer();
                for (int i = 0; i < line.length(); i++) {
                    char curChar = line.charAt(i);
                    // control characters, except NUL, tab, LF, CR and 0x85, plus the configured remove list
                    if ((curChar >= 1 && curChar <= 8) || (curChar >= 11 && curChar <= 12)
                            || (curChar >= 14 && curChar <= 31) || (curChar >= 127 && curChar <= 132)
                            || (curChar >= 134 && curChar <= 159)
                            || removeMap.get(new Integer(curChar)) != null) {
                        // replaceCount counts every matched character, even when replaceWith is
                        // null and nothing is written in its place.
                        if (replaceWith != null) {
                            newStr.append(replaceWith);
                        }
                        replaceCount++;
                    } else {
                        newStr.append(line.charAt(i));
                    }
                }
                // Every output line ends in "\n" whatever terminator the input used. CRLF input
                // therefore comes out with LF, and a last line with no terminator gets one.
                newStr.append("\n");
                out.write(newStr.toString());
            }
            System.out.println("Total of lines read: " + lineCount);
            System.out.println("Total of characters replaced: " + replaceCount);

        } catch (Exception e) {
            System.out.println(e.getMessage());
            return;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            // Closing the BufferedWriter flushes its buffer; without this the end of the output
            // could be lost.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }

    }

    // convert a hex string to Integer, in the format of 0xXX
    private static Integer getInt(String str) throws Exception {
        // Drops the first two characters without checking them, taking them as the 0x prefix, then
        // adds up base-16 digits: "0xA0" becomes "A0", which gives 10*16+0 = 160. Lowercase digits
        // work because the string is uppercased first; any other character throws.
        String trim = str.trim().toUpperCase();
        trim = trim.substring(2);
        int value = 0;
        int len = trim.length();
        for (int i = 0; i < len; i++) {
            int aChar = trim.charAt(i);
            if (aChar >= 48 && aChar <= 57) {
                value = value * 16 + (aChar - 48);
            } else if (aChar >= 65 && aChar <= 70) {
                value = value * 16 + (aChar - 65 + 10);
            } else {
                throw new Exception("Invalid hex code: " + str);
            }
        }

        return new Integer(value);
    }

}
