/*
 * Checks ValidCharacters with letters, spaces and "-" allowed: "Red Shoe-X" passes and leaves no
 * message. With spaces turned off, "Red Shoe" fails and the message "Spaces not allowed;  " is
 * added.
 */
package com.mitevan.epim.shared.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

/**
 * The character rule of the ValidCharacters callout, as the validator calls it with the rule's
 * properties.
 */
public class ValidCharactersTest {

    @Test
    public void allowedSpaceIsNotCheckedAgainstTheSpecialCharacters() throws Exception {
        HashMap<String, String> p = new HashMap<String, String>();
        p.put("allowLetters(Y/N)", "Y");
        p.put("allowSpaces(Y/N)", "Y");
        p.put("specialCharactersList", "-");
        StringBuffer err = new StringBuffer();
        assertTrue(new ValidCharacters().validate("Name", "Red Shoe-X", null, p, err));
        assertEquals("", err.toString());
        // err is still empty from the passing call, so after the failing call it holds exactly
        // that one message.
        p.put("allowSpaces(Y/N)", "N");
        assertFalse(new ValidCharacters().validate("Name", "Red Shoe", null, p, err));
        assertEquals("Spaces not allowed;  ", err.toString());
    }
}
