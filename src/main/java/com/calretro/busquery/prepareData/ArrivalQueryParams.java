package com.calretro.busquery.prepareData;

/**
 * Parts added to an arrival query's URL.
 */
public class ArrivalQueryParams {

	/**
	 * The path suffix after the arrival service's name, before its query string: none.
	 */
	public static String getSuffix() {
		return "";
	}

	/**
	 * "HH:mm" some minutes later (earlier when negative). Hours past 23, as in "25:10", are taken
	 * and given on in the same way.
	 */
	public static String addMinutes(String time, int minutes) {
		String[] hm = time.split(":");
		int total = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]) + minutes;
		// Example: "23:50" plus 30 is 1430 + 30 = 1460 minutes, which gives "24:20".
		return String.format("%02d:%02d", total / 60, total % 60);
	}

	/**
	 * The path tail of the departure monitor, before its query string: the same suffix.
	 */
	public static String getParameters() {
		return getSuffix();
	}
}
