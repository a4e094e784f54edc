package com.calretro.busquery.util;

import com.calretro.busquery.prepareData.UrlPrefixProvider;

/**
 * Base URL of the TDX (MOTC) public transport open-data API, with no trailing "/".
 */
public class ApiEndpoints {

	public static String getBaseUrl() {
		// Kind 1 is https, unless busquery.urlprefix replaces every prefix.
		return UrlPrefixProvider.getPrefix(1) + "tdx.transportdata.tw/api/basic/v2";
	}
}
