package com.calretro.busquerysystemkee;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.GPSDistance;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShowDetailInfo {
	// a route with a stop farther than this (metres) from the given stop is an intercity route
	static final double MAX_INTERCITY_DISTANCE = 100000;
	/**
	 * One or two hour digits, a colon, then two minute digits. "7:05" and "17:05" both match.
	 */
	static final Pattern HHMM = Pattern.compile("\\d{1,2}:\\d\\d");

	/**
	 * The stops whose routes stay within MAX_INTERCITY_DISTANCE of them.
	 */
	public static ArrayList<StopInfo> filteroutMaxIntercityRoute(ArrayList<StopInfo> stopList) {
		// Keeps the input order. A stop is dropped if any stop of its route lies more than 100 km
		// away.
		ArrayList<StopInfo> result = new ArrayList<StopInfo>();
		for (StopInfo si : stopList) {
			boolean intercity = false;
			for (StopInfo stop : ReadStopInfo.getStopInfoByRouteId(si.routeId))
				intercity |= GPSDistance.GetDistance(si.lat(), si.log(), stop.lat(), stop.log()) > MAX_INTERCITY_DISTANCE;
			if (!intercity)
				result.add(si);
		}
		return result;
	}

	/**
	 * The first clock time "H:MM" in the text, "" when there is none.
	 */
	public static String findHHMM(String text) {
		// Null reads as text with no time.
		Matcher m = HHMM.matcher(text == null ? "" : text);
		return m.find() ? m.group() : "";
	}

	/**
	 * Minutes from the clock time fromHHMM until the next toHHMM (0 to 1439). Each text is read
	 * through findHHMM, so toHHMM may be the HTML that EstimateTimeInfo stores in
	 * StopInfo.platform for a timetable-only departure (-98), which holds its clock time.
	 */
	public static int diffHHMM(String fromHHMM, String toHHMM) {
		String[] from = findHHMM(fromHHMM).split(":");
		String[] to = findHHMM(toHHMM).split(":");
		// From 23:50 to 0:10 gives 10 - 1430 = -1420, and adding 1440 makes 20. Equal times give
		// 0.
		int diff = Integer.parseInt(to[0]) * 60 + Integer.parseInt(to[1]) - Integer.parseInt(from[0]) * 60 - Integer.parseInt(from[1]);
		return (diff + 1440) % 1440;
	}

	/**
	 * The end that the route's direction heads to: the destination outbound ("0"), the departure
	 * on the return; the route id when the route is not loaded. The flag is taken as callers pass
	 * it.
	 */
	public static String getRouteDestinationFinal(String routeId, String direction, boolean flag) {
		RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
		if (ri == null)
			return routeId;
		// Any direction other than "1" counts as outbound.
		return direction.equals("1") ? ri.departure : ri.destination;
	}

	/**
	 * Shows the text in the route's colour, when the city database gives one.
	 */
	public static void formatRouteColor(TextView tv, String routeId) {
		// The colour must be text that Color.parseColor accepts, such as "#RRGGBB". Other text
		// makes it throw.
		RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
		if (ri != null && ri.color != null && !ri.color.isEmpty())
			tv.setTextColor(Color.parseColor(ri.color));
	}

	/**
	 * Keeps the room of a banner (50dp high) for the ad in the layout when ads may show, none
	 * otherwise.
	 */
	public static void adjustLayoutHeightForAds(Activity activity, Context context, LinearLayout layout) {
		// 50dp becomes pixels by screen density: at density 2.0 that is 100 px. requestLayout
		// applies the new height.
		layout.getLayoutParams().height = Config.SHOWADS ? (int) (50 * context.getResources().getDisplayMetrics().density) : 0;
		layout.requestLayout();
	}
}
