package com.calretro.busquery.prepareData;

import java.util.Locale;

/**
 * Writes coordinates in one fixed form.
 */
public class CoordinateFormatter {

	/**
	 * A latitude or longitude with six decimals (about 0.1 m), whatever the default locale.
	 */
	public static String format(double value) {
		return String.format(Locale.US, "%.6f", value);
	}
}
