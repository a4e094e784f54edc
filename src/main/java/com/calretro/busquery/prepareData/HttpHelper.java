package com.calretro.busquery.prepareData;

/**
 * Downloads from the app maker's server. The timeout is in seconds.
 */
public class HttpHelper {

	public static String buildUrl(String url) {
		return DbClient.expandUrl(url);
	}

	/**
	 * The body text, or null on failure.
	 */
	public static String download(String url, int timeout) {
		return downloadWithTimeout(url, timeout, 0);
	}

	/**
	 * As download, with extraWaitMs more time to read the reply.
	 */
	public static String downloadWithTimeout(String url, int timeout, int extraWaitMs) {
		// Seconds become milliseconds: timeout 3 with extraWaitMs 500 gives 3000 ms to connect and
		// 3500 ms to read.
		return DbClient.httpGet(url, timeout * 1000, timeout * 1000 + extraWaitMs);
	}
}
