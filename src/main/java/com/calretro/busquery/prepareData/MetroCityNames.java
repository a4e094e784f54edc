package com.calretro.busquery.prepareData;

/**
 * The transport data API's names of the metro systems.
 */
public class MetroCityNames {
	/**
	 * codes and names are parallel arrays: the name at index i belongs to the code at index i, so
	 * they must change together.
	 */
	static final String[] codes = {"tmr", "kmr", "klr", "tam", "dlr", "alr", "tcr"};
	static final String[] names = {"TaipeiMRT", "KRTC", "KLRT", "TYMC", "NTDLRT", "NTALRT", "TMRT"};

	/**
	 * The operator name of a system code, as the API's paths take it (Taipei's is "TaipeiMRT", which
	 * the callers turn into TRTC), or "" for an unknown code.
	 */
	public static String getCityName(String code) {
		for (int i = 0; i < codes.length; i++) {
			if (codes[i].equals(code))
				return names[i];
		}
		return "";
	}
}
