/*
 * Converts weights between units identified by short code strings, using grams as the common step.
 * convertToGrams scales a value up from its source unit, each convertTo method divides that gram
 * figure by its target unit's factor, and convertWeight picks the convertTo method from the target
 * code. A source code that convertToGrams does not know gives 0 grams, so every conversion from it
 * yields 0. The class keeps no state.
 */
package com.mitevan.epim.shared.catalog.util;

public final class UnitConverter {
	/**
	 * This factor equals 2000 times POUND_TO_GRAMS, so 1 unit of code "26" converts to exactly
	 * 2000 "LB".
	 */
	public static final double ACTUAL_TON_TO_GRAMS =   907184.74;   
	public static final double KILOGRAM_TO_GRAMS =   1000;   
	public static final double MICROGRAM_TO_GRAMS =   0.000001;   
	public static final double MILLIGRAM_TO_GRAMS =   0.001;   
	public static final double METRIC_TON_TO_GRAMS =   1000 * 1000;   
	public static final double OUNCE_TO_GRAMS =   28.3495231;   
	public static final double POUND_TO_GRAMS =   453.59237;   

	/**
	 * Code matching is exact and case sensitive, so "kg" or a null unit matches no branch and the
	 * result is 0. A negative or zero netWt is multiplied through unchanged.
	 */
	public static double convertToGrams(double netWt, String weightUnit) {
		double convertedWeight = 0;

		if ("26".equals(weightUnit)) { // Actual Ton
			convertedWeight = ACTUAL_TON_TO_GRAMS * netWt;
		}
		else if ("KG".equals(weightUnit)) { // Kilogram
			convertedWeight = KILOGRAM_TO_GRAMS * netWt;
		}
		else if ("LB".equals(weightUnit)) { // Pound
			convertedWeight = POUND_TO_GRAMS * netWt;
		}
		else if ("MC".equals(weightUnit)) { // Microgram
			convertedWeight = MICROGRAM_TO_GRAMS * netWt;
		}
		else if ("ME".equals(weightUnit)) { // Milligram
			convertedWeight = MILLIGRAM_TO_GRAMS * netWt;
		}
		else if ("MP".equals(weightUnit)) { // Metric Ton
			convertedWeight = METRIC_TON_TO_GRAMS * netWt;
		}
		else if ("OZ".equals(weightUnit)) { // Ounce
			convertedWeight = OUNCE_TO_GRAMS * netWt;
		}
		else if ("GR".equals(weightUnit)) { // GRAM
			convertedWeight = netWt;
		}

		return(convertedWeight);
	}

	/**
	 * Every convertTo method below follows this form: grams from convertToGrams divided by the
	 * target factor. For 2 "LB" to kilograms, 2 times 453.59237 gives 907.18474 grams, and
	 * dividing by 1000 gives 0.90718474.
	 */
	public static double convertToActualTons(double netWt, String weightUnit) {
		double convertedWeight = 0;

		convertedWeight = convertToGrams(netWt, weightUnit) / ACTUAL_TON_TO_GRAMS;

		return(convertedWeight);
	}

	public static double convertToKilograms(double netWt, String weightUnit) {
		double convertedWeight = 0;

		convertedWeight = convertToGrams(netWt, weightUnit) / KILOGRAM_TO_GRAMS;

		return(convertedWeight);
	}

	/**
	 * Dividing by the small gram factor scales up: 1 "GR" becomes 1 / 0.000001, that is 1,000,000
	 * micrograms.
	 */
	public static double convertToMicrograms(double netWt, String weightUnit) {
		double convertedWeight = 0;

		convertedWeight = convertToGrams(netWt, weightUnit) / MICROGRAM_TO_GRAMS;

		return(convertedWeight);
	}

	public static double convertToMilligrams(double netWt, String weightUnit) {
		double convertedWeight = 0;

		convertedWeight = convertToGrams(netWt, weightUnit) / MILLIGRAM_TO_GRAMS;

		return(convertedWeight);
	}

	public static double convertToPounds(double netWt, String weightUnit) {
		double convertedWeight = 0;

		convertedWeight = convertToGrams(netWt, weightUnit) / POUND_TO_GRAMS;

		return(convertedWeight);
	}

	public static double convertToOunces(double netWt, String weightUnit) {
		double convertedWeight = 0;

		convertedWeight = convertToGrams(netWt, weightUnit) / OUNCE_TO_GRAMS;

		return(convertedWeight);
	}

	public static double convertToMetricTons(double netWt, String weightUnit) {
		double convertedWeight = 0;

		convertedWeight = convertToGrams(netWt, weightUnit) / METRIC_TON_TO_GRAMS;

		return(convertedWeight);
	}


	/**
	 * If targetWeightUnit matches no branch, the result is 0 and no converter is called.
	 */
	public static double convertWeight(String sourceWeightUnit, double netWt, String targetWeightUnit) {
		// The argument order here is source unit, value, target unit, while each convertTo method
		// takes the value first, then the source unit. An unknown source unit also gives 0,
		// through convertToGrams, even when the target matches.
		double convertedWeight = 0;

		if ("26".equals(targetWeightUnit)) { // Actual Ton
			convertedWeight = convertToActualTons(netWt, sourceWeightUnit);
		}
		else if ("GR".equals(targetWeightUnit)) { // Gram
			convertedWeight = convertToGrams(netWt, sourceWeightUnit);
		}
		else if ("KG".equals(targetWeightUnit)) { // Kilogram
			convertedWeight = convertToKilograms(netWt, sourceWeightUnit);
		}
		else if ("LB".equals(targetWeightUnit)) { // Pound
			convertedWeight = convertToPounds(netWt, sourceWeightUnit);
		}
		else if ("MP".equals(targetWeightUnit)) { // Metric Ton
			convertedWeight = convertToMetricTons(netWt, sourceWeightUnit);
		}
		else if ("MC".equals(targetWeightUnit)) { // Microgram
			convertedWeight = convertToMicrograms(netWt, sourceWeightUnit);
		}
		else if ("ME".equals(targetWeightUnit)) { // Milligram
			convertedWeight = convertToMilligrams(netWt, sourceWeightUnit);
		}
		else if ("OZ".equals(targetWeightUnit)) { // Ounce
			convertedWeight = convertToOunces(netWt, sourceWeightUnit);
		}

		return(convertedWeight);
	}
}
