package com.calretro.busquery.prepareData;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Sends one request and gives the body as text.
 */
public class HttpRequestClient {

	/**
	 * The body text (UTF-8), or null on failure. With gunzip set, a gzip body is unpacked first.
	 */
	public String request(String url, String body, String method, Map<String, String> headers, boolean gunzip, int connectMs, int readMs, int tries) {
		byte[] bytes = DbClient.download(url, method, body, headers, connectMs, readMs, tries);
		if (bytes == null)
			return null;
		try {
			// 0x1f 0x8b are the gzip magic bytes, so a body without them is read as plain text
			// even when gunzip is set.
			if (gunzip && bytes.length > 1 && bytes[0] == (byte) 0x1f && bytes[1] == (byte) 0x8b)
				bytes = new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
			return new String(bytes, "UTF-8");
		} catch (Exception ex) {
			return null;
		}
	}
}
