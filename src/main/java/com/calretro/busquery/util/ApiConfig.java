package com.calretro.busquery.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Settings of the data tools; the base URL of the TDX (MOTC) open-data API comes from ApiEndpoints.
 */
public class ApiConfig {

	static Properties settings;

	/**
	 * Loads the data tools' settings, busquery.properties on the class path. The base URL is built
	 * when asked for.
	 */
	public static void initialize() {
		settings = new Properties();
		// If the resource is missing, in is null and the reader throws. The error is printed and
		// the settings stay empty.
		try (InputStream in = ApiConfig.class.getResourceAsStream("/busquery.properties")) {
			settings.load(new InputStreamReader(in, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A setting: the system property busquery.<key>, else the key in the settings file.
	 */
	public static String getSetting(String key) {
		if (settings == null)
			initialize();
		// A system property wins over the file; a key found in neither gives null.
		return System.getProperty("busquery." + key, settings.getProperty(key));
	}

	public static String getBaseUrl() {
		return ApiEndpoints.getBaseUrl();
	}
}
