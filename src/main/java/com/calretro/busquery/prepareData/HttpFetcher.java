package com.calretro.busquery.prepareData;

/**
 * GET of a text or gzip file.
 */
public class HttpFetcher {

	/**
	 * The body text, unpacked when it is gzip, or null on failure.
	 */
	public String fetch(String url, String body, int tries) {
		// Passes no headers and 0 for both the connect and the read time; tries is handed on as
		// given.
		return new HttpRequestClient().request(url, body, "GET", null, true, 0, 0, tries);
	}
}
