package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.ArrayList;

public class Pd {
	// Hidden strings stay hidden: these hand their text on unchanged, and the token adds nothing.
	public static String getTK() {
		return "";
	}

	public static String getValue1(String text) {
		return text;
	}

	public static String getValue2(String text) {
		return text;
	}

	/**
	 * Agencies whose realtime feeds give a trip's times at the stops after the stop
	 * (BusScheduleEstimator's agencies).
	 */
	public static boolean isSupportGTFSRTTripTravelTime(String routeId) {
		// The supported agencies are decided by BusScheduleEstimator, not here.
		return BusScheduleEstimator.isActiveRoute(routeId);
	}

	/**
	 * The trips coming to the stop in its realtime estimate, "value@vehicle" each.
	 */
	public static ArrayList<String> getGTFSArrivalTimeList(StopInfo si) {
		return BusScheduleEstimator.parsePlatformEntries(si);
	}

	/**
	 * Los Angeles: the city "los" and the LA Metro bus feed "lab". Takes a city id or a route id.
	 */
	public static boolean isLOSGroupCity(String id) {
		// Matches by prefix, so both a city id and any route id starting with "los" or "lab"
		// count. The id must not be null.
		return id.startsWith("los") || id.startsWith("lab");
	}

	/**
	 * New York: "nyc" and "ny2", which read the same feeds. Takes a city id or a route id.
	 */
	public static boolean isNYCGroupCity(String id) {
		// Matches by prefix, like isLOSGroupCity.
		return id.startsWith("nyc") || id.startsWith("ny2");
	}
}
