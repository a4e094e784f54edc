package com.calretro.busquery.prepareData;

/**
 * The scheme and host part put before the bare "host/path" of every outside URL.
 * Normally kind 0 is "http://" and kind 1 is "https://". The system property busquery.urlprefix,
 * read once when this class loads (e.g. http://127.0.0.1:PORT/ or https://127.0.0.1:PORT/),
 * replaces every prefix, so https://host/path becomes http://127.0.0.1:PORT/host/path.
 */
public class UrlPrefixProvider {

	/**
	 * Read once when the class loads, so setting the property later has no effect.
	 */
	static final String prefix = System.getProperty("busquery.urlprefix");

	/**
	 * Kind 0: http, kind 1: https. Any other kind is the app maker's server, whose address only
	 * the setting gives: without it the prefix is "".
	 */
	public static String getPrefix(int kind) {
		// The override wins for every kind, including the maker's server.
		if (prefix != null)
			return prefix;
		if (kind == 0)
			return "http://";
		if (kind == 1)
			return "https://";
		return "";
	}

	public static String getPrefix() {
		// -1 is neither 0 nor 1, so it selects the maker's server.
		return getPrefix(-1);
	}

	public static String serverPrefix() {
		return getPrefix();
	}

	public static String getUrlPrefix(int kind) {
		return getPrefix(kind);
	}

	public static String urlPrefix(int kind) {
		return getPrefix(kind);
	}
}
