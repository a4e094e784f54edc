package com.calretro.busquery.util;

/**
 * Settings of the TDX (MOTC) open-data API: the base URL comes from ApiEndpoints.
 */
public class ApiConfig {

	/**
	 * Nothing to load: the base URL is built when asked for.
	 */
	public static void initialize() {
	}

	public static String getBaseUrl() {
		return ApiEndpoints.getBaseUrl();
	}
}
