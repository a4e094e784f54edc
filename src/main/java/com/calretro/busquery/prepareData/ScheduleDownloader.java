package com.calretro.busquery.prepareData;

import java.net.URLEncoder;

import org.json.JSONArray;

/**
 * One trip's timetable per route and direction from the app maker's server, for the travel
 * times between stops: [{"r":routeId,"d":goBack,"tz":hours,"s":[{"s":seq,"i":stopCode,"t":"HH:mm"}]}].
 */
public class ScheduleDownloader {

	/**
	 * The timetables of the routes, or null when the download or the JSON fails.
	 */
	public static JSONArray getBusSchedule2(String[] routeIds) {
		String url = HttpHelper.buildUrl(UrlPrefixProvider.getPrefix() + DbClient.getHostSegment() + "zz*getBusSchedule2" + DbClient.getPathSegment());
		// The route ids go as one comma-joined, URL-encoded routeid parameter, with a 3-second
		// timeout.
		String response = HttpHelper.download(url + "?routeid=" + URLEncoder.encode(String.join(",", routeIds)) + DbClient.getQueryExtra(), 3);
		try {
			// A null response from a failed download makes the constructor throw, so that case
			// also returns null.
			return new JSONArray(response);
		} catch (Exception ex) {
			return null;
		}
	}
}
