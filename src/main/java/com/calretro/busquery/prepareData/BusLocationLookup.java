package com.calretro.busquery.prepareData;

import java.util.ArrayList;

/**
 * Live bus positions.
 */
public class BusLocationLookup {
	/**
	 * The route's buses from its realtime vehicle feed (RealtimeFeedClient.getVehicleList).
	 */
	public static ArrayList<BusLocationInfo> getBusLocation(String routeId) {
		// The feed client's list is returned as it is.
		return RealtimeFeedClient.getVehicleList(routeId);
	}
}
