package com.calretro.busquery.prepareData;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Client of the app maker's server, and the one place where an HTTP request is made.
 * The hidden path pieces of the maker's server are not known: the segments are empty and
 * expandUrl hands its text on unchanged, so only the visible service name stays in the URL.
 */
public class DbClient {

	public static String servicePath() {
		return "";
	}

	public static String getHostSegment() {
		return servicePath();
	}

	public static String serviceSuffix() {
		return "";
	}

	public static String getPathSegment() {
		return serviceSuffix();
	}

	public static String extraQueryParams() {
		return "";
	}

	public static String getQueryExtra() {
		return extraQueryParams();
	}

	public static String expandUrl(String url) {
		return url;
	}

	/**
	 * GET; the body text, or null on failure.
	 */
	public static String httpGet(String url, int connectMs, int readMs) {
		// One try, no request body.
		return new HttpRequestClient().request(url, "", "GET", null, false, connectMs, readMs, 1);
	}

	/**
	 * The body text, or null on failure. The method may be lower case ("post").
	 */
	public static String request(String url, String method, String body, Map<String, String> headers, int tries) {
		// Timeouts of 0: waits without limit.
		return new HttpRequestClient().request(url, body, method, headers, false, 0, 0, tries);
	}

	/**
	 * Asks the maker's server for one kind of data ("bike") of one city.
	 */
	public static String query(String kind, String city) {
		// With the empty segments this is the server prefix + kind + "?city=" + city.
		return httpGet(UrlPrefixProvider.serverPrefix() + servicePath() + kind + serviceSuffix() + "?city=" + city + extraQueryParams(), 0, 0);
	}

	/**
	 * Fetches the feed of a config "type@url@method@..." again; the raw bytes, or null.
	 */
	public static byte[] downloadFeedBytes(String agency, String config, int connectMs, int readMs, String type) {
		// Only the url (items[1]) and method (items[2]) are used, and agency and type are not
		// read. A config with fewer than three parts throws.
		String[] items = config.split("@");
		return download(items[1], items[2], "", null, connectMs, readMs, 1);
	}

	/**
	 * The body of the first 200 reply in up to tries attempts, or null. A timeout of 0 waits
	 * without limit.
	 */
	public static byte[] download(String url, String method, String body, Map<String, String> headers, int connectMs, int readMs, int tries) {
		// tries of 0 or less makes no request and returns null.
		for (int i = 0; i < tries; i++) {
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
				// Upper-cased because HttpURLConnection accepts only upper-case method names.
				con.setRequestMethod(method.toUpperCase());
				con.setRequestProperty("User-Agent", "Mozilla/5.0");
				if (headers != null)
					for (Map.Entry<String, String> h : headers.entrySet())
						con.setRequestProperty(h.getKey(), h.getValue());
				con.setConnectTimeout(connectMs);
				con.setReadTimeout(readMs);
				// An empty body sends none. body must not be null.
				if (!body.isEmpty()) {
					con.setRequestProperty("Content-Type", "application/json");
					con.setDoOutput(true);
					OutputStream os = con.getOutputStream();
					os.write(body.getBytes("UTF-8"));
					os.close();
				}
				// Any other status, or any exception, counts as a failed try and is not logged.
				// The loop tries again.
				if (con.getResponseCode() == 200) {
					InputStream is = con.getInputStream();
					byte[] bytes = is.readAllBytes();
					is.close();
					con.disconnect();
					return bytes;
				}
				con.disconnect();
			} catch (Exception ex) {
			}
		}
		return null;
	}
}
