package com.calretro.busquery.prepareData;

/**
 * City codes of BikeInfoPreparer.cityCodes and their city names in the transport data API's paths.
 */
public class CityCodeMapper {

	static final String[][] names = {{"tpe", "Taipei"}, {"ntp", "NewTaipei"}, {"tao", "Taoyuan"}, {"tch", "Taichung"},
		{"tan", "Tainan"}, {"ksn", "Kaohsiung"}, {"hsn", "HsinchuCounty"}, {"mia", "MiaoliCounty"}, {"chc", "ChanghuaCounty"},
		{"pin", "PingtungCounty"}, {"kin", "KinmenCounty"}, {"cyi", "Chiayi"}, {"hsc", "Hsinchu"}};

	/**
	 * The API's city name of a code, or the code itself when it is not known.
	 */
	public static String toMotcCityName(String code) {
		// Codes are compared exactly and case-sensitively, so "TPE" is returned unchanged.
		for (int k = 0; k < names.length; k++) {
			if (names[k][0].equals(code))
				return names[k][1];
		}
		return code;
	}
}
