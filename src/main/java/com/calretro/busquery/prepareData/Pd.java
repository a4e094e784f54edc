package com.calretro.busquery.prepareData;

public class Pd {
	/**
	 * Los Angeles: the city "los" and the LA Metro bus feed "lab". Takes a city id or a route id.
	 */
	public static boolean isLOSGroupCity(String id) {
		return id.startsWith("los") || id.startsWith("lab");
	}

	/**
	 * New York: "nyc" and "ny2", which read the same feeds. Takes a city id or a route id.
	 */
	public static boolean isNYCGroupCity(String id) {
		return id.startsWith("nyc") || id.startsWith("ny2");
	}
}
