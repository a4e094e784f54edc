package com.calretro.busquerysystemkee.recentinfo;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;

/**
 * The names routes are shown by.
 */
public class RecentCustomRouteAlias {
	/**
	 * The route's name in the loaded city database, or its id when it is not loaded.
	 */
	public static String routeName(String routeId) {
		// A route of a city that is not loaded shows its id.
		RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
		return ri == null ? routeId : ri.name;
	}
}
