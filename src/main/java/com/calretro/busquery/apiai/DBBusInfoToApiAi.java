package com.calretro.busquery.apiai;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * Bus data names made fit for text that must stay within GBK.
 */
public class DBBusInfoToApiAi {

	/**
	 * The text without the characters that GBK cannot encode (e.g. a byte order mark or an emoji).
	 */
	public static String removeSpecialChar(String text) {
		CharsetEncoder gbk = Charset.forName("GBK").newEncoder();
		StringBuilder sb = new StringBuilder();
		// Checks each UTF-16 char on its own, so both halves of an emoji's surrogate pair fail and
		// are dropped.
		for (char c : text.toCharArray()) {
			if (gbk.canEncode(c))
				sb.append(c);
		}
		return sb.toString();
	}
}
