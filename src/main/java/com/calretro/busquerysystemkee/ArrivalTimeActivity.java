package com.calretro.busquerysystemkee;

/**
 * Holds the heading names; nothing here starts an arrival-time screen.
 */
public class ArrivalTimeActivity {
	static final String[] codes = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
	static final String[] namesZh = {"北", "東北", "東", "東南", "南", "西南", "西", "西北"};
	static final String[] namesEn = {"North", "Northeast", "East", "Southeast", "South", "Southwest", "West", "Northwest"};

	/**
	 * The heading name of a compass code such as "NE"; an unknown code is returned as it is.
	 */
	public static String getBearingName(String language, String bearingCode) {
		for (int i = 0; i < codes.length; i++) {
			// Case-insensitive, so "ne" matches "NE". The three arrays are parallel, index for
			// index.
			if (codes[i].equalsIgnoreCase(bearingCode))
				return Translation.translation(language, namesZh[i], namesEn[i]);
		}
		return bearingCode;
	}
}
