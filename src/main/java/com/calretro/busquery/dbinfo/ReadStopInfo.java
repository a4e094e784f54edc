package com.calretro.busquery.dbinfo;

import com.calretro.busquery.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class ReadStopInfo {
	// routeId -> stops of both directions in sequence order, filled by ReadBusInfoDB.initialize
	static HashMap<String, ArrayList<StopInfo>> stopInfoMap = new HashMap<String, ArrayList<StopInfo>>();

	/**
	 * The route's stops of both directions in sequence order, with the latest stored estimates.
	 * The list is new, so callers may sort it; the StopInfo objects are shared.
	 */
	public static ArrayList<StopInfo> getStopInfoByRouteId(String routeId) {
		ArrayList<StopInfo> list = new ArrayList<StopInfo>();
		ArrayList<StopInfo> stops = stopInfoMap.get(routeId);
		if (stops != null)
			list.addAll(stops);
		// Refreshed on every call, so the estimates are those stored at call time. A route with no
		// stops gives an empty list.
		Util.refreshArrivalTime(list);
		return list;
	}
}
