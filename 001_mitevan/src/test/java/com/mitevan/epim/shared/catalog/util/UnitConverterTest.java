/*
 * Checks unit conversions by unit code, including codes that are not recognised.
 */
package com.mitevan.epim.shared.catalog.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnitConverterTest {

    @Test
    public void convertsThroughGramsByUnitCode() {
        // 2 LB is 907.18474 g, which divided by 1000 gives 0.90718474 kg.
        assertEquals(0.90718474, UnitConverter.convertToKilograms(2, "LB"), 1e-9);
        assertEquals(2000.0, UnitConverter.convertToGrams(2, "KG"), 1e-9);
    }

    @Test
    public void unknownOrLowerCaseUnitGivesZero() {
        // Codes are case-sensitive: lowercase or null gives zero instead of throwing.
        assertEquals(0.0, UnitConverter.convertToGrams(5, "kg"), 0.0);
        assertEquals(0.0, UnitConverter.convertToGrams(5, null), 0.0);
    }
}
