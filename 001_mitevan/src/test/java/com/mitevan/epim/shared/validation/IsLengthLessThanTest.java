/*
 * Each test calls IsLengthLessThan.validate with an attribute name, a value, null as the third
 * argument, a property map and a StringBuffer that collects the error text. The props helper puts
 * in only the settings that are not null, so a test can leave any setting out of the map entirely.
 */
package com.mitevan.epim.shared.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

/**
 * The length rule of the IsLengthLessThan callout, as the validator calls it with the rule's
 * properties.
 */
public class IsLengthLessThanTest {

    private static HashMap<String, String> props(String repeatable, String separator, String max) {
        HashMap<String, String> p = new HashMap<String, String>();
        if (repeatable != null) p.put("Is Repeatable", repeatable);
        if (separator != null) p.put("Repeatable Separator", separator);
        if (max != null) p.put("Maximum Length", max);
        return p;
    }

    @Test
    public void valueMustBeShorterThanTheMaximum() throws Exception {
        IsLengthLessThan rule = new IsLengthLessThan();
        StringBuffer err = new StringBuffer();
        // The maximum is exclusive: with 5, the four characters of abcd pass and the five of abcde
        // fail.
        assertTrue(rule.validate("Name", "abcd", null, props(null, null, "5"), err));
        assertFalse(rule.validate("Name", "abcde", null, props(null, null, "5"), err));
        assertEquals("Exceeded maximum length of 5", err.toString());
    }

    @Test
    public void eachPartOfARepeatableValueIsChecked() throws Exception {
        IsLengthLessThan rule = new IsLengthLessThan();
        StringBuffer err = new StringBuffer();
        assertTrue(rule.validate("Colors", "red|blue", null, props("yes", "|", "5"), err));
        // Split on the bar, red and blue are both under 5, but purple has 6 characters, so the
        // whole value fails with the same message.
        assertFalse(rule.validate("Colors", "red|purple", null, props("yes", "|", "5"), err));
        assertEquals("Exceeded maximum length of 5", err.toString());
    }

    @Test
    public void repeatableRuleWithoutSeparatorIsASetupError() throws Exception {
        StringBuffer err = new StringBuffer();
        // A blank separator with Is Repeatable set to true counts as a missing separator, so
        // validate returns false even though red is within the limit.
        assertFalse(new IsLengthLessThan().validate("Colors", "red", null, props("true", " ", "5"), err));
        assertTrue(err.toString().contains("missing separator"));
    }
}
