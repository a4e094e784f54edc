package com.calretro.busquery.dbinfo;

/**
 * A physical stop location, one line of the city's stoplocation file.
 */
public class StopLocation {
	// name in the loaded language
	public String name;

	/**
	 * The English name, kept whatever language is loaded.
	 */
	String nameEng;
	String nameSrc;
	double lat;
	double lon;
}
