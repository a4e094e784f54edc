package com.calretro.busquery.prepareData;

import java.util.HashMap;

public class TripDirectionLookup {

	/**
	 * The direction ("0"/"1") of each trip of a ','-separated list, from the maker's server.
	 */
	public static HashMap getTripDirection(String feedId, String tripIds) {
		HashMap directions = new HashMap();
		// Filled in place; the map is returned even when nothing was added.
		RealtimeFeedClient.fillTripDirections(directions, feedId, tripIds);
		return directions;
	}
}
