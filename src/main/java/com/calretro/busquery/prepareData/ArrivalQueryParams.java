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
	 * "HH:mm" moved by the given minutes; hours may run past 23, as in GTFS schedules.
	 */
	public static String addMinutes(String hhmm, int minutes) {
		String[] parts = hhmm.split(":");
		int total = Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]) + minutes;
		return String.format("%02d:%02d", total / 60, total % 60);
	}

	/**
	 * The path tail of the departure monitor, before its query string: the same suffix.
	 */
	public static String getParameters() {
		return getSuffix();
	}
}
