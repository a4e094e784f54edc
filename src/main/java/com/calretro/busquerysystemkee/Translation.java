package com.calretro.busquerysystemkee;

import java.util.HashMap;

/**
 * Picks Chinese or English text; every text is written in both by the caller.
 */
public class Translation {
	// the English text of the Chinese texts passed alone
	static HashMap<String, String> english = new HashMap<String, String>();
	static {
		english.put("目前位置", "Current Location");
	}

	/**
	 * The English text for a language containing "en", the Chinese text for any other.
	 */
	public static String translation(String language, String zh, String en) {
		// Case-insensitive and anywhere in the value, so "en_US" or "EN" gives English. Null gives
		// Chinese.
		return (language != null && language.toLowerCase().contains("en")) ? en : zh;
	}

	/**
	 * The text in Config.language; a text with no known English stays Chinese.
	 */
	public static String translation(String zh) {
		// A text missing from the map is shown in Chinese even in English.
		return translation(Config.language, zh, english.getOrDefault(zh, zh));
	}
}
