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
}
