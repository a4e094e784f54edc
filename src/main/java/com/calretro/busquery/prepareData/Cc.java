package com.calretro.busquery.prepareData;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's requests to the maker's server. Its hidden strings stay hidden: dec hands its text on
 * unchanged, as DbClient.expandUrl does.
 */
public class Cc {
	// seconds
	static final int TIMEOUT = 10;

	public static String getSvr() {
		return UrlPrefixProvider.serverPrefix();
	}

	public static String dec(String url) {
		return DbClient.expandUrl(url);
	}

	/**
	 * GET; the body text, or "" on failure.
	 */
	public static String downloadHostMonsterInfo(String url) {
		// A failed download becomes "". JSON parsing of it then throws, and the callers' catch
		// handles it.
		String body = HttpHelper.download(url, TIMEOUT);
		return body == null ? "" : body;
	}

	/**
	 * A GTFS stop's timetable, four times a row; "" on failure.
	 */
	public static String getGTFSStopSchedule(String routeId, String goBack, String stopLocationId, int seqNo) {
		// Uses the shared 10-second timeout.
		return new BusScheduleEstimator().fetchScheduleHtml(routeId, goBack, stopLocationId, seqNo, TIMEOUT, 4, null);
	}

	/**
	 * The stop's own timetable from the getBusStopSchedule service (a list whose first record's "t"
	 * holds the "HH:MM" times): a "Timetables" heading, then one font item a time, four a row, past
	 * times in grey; "" when there is none.
	 */
	public static String getSingleStopSchedule(String routeId, String stopId, int seqNo, String pName) {
		String url = dec(getSvr() + "zz*getBusStopSchedule?routeid=" + URLEncoder.encode(routeId) + "&stopid="
				+ URLEncoder.encode(stopId) + "&seq=" + seqNo + "&pname=" + pName);
		try {
			// Only the first record's list is read. An empty or non-JSON reply throws and gives
			// "".
			JSONArray times = new JSONArray(downloadHostMonsterInfo(url)).getJSONObject(0).getJSONArray("t");
			Date now = new Date();
			// Local clock time, zero-padded, so the plain string compare below orders times
			// correctly, e.g. "09:05" < "10:00".
			String nowHHMM = String.format("%02d:%02d", now.getHours(), now.getMinutes());
			StringBuilder sb = new StringBuilder("<font color=#ff0000><u><b>Timetables</b></u></font><br>");
			for (int i = 0; i < times.length(); i++) {
				String t = times.getString(i);
				// A break before every fourth time and a wide space before the others. Times
				// earlier than now are grey.
				sb.append(i == 0 ? "" : i % 4 == 0 ? "<br>" : "&emsp;").append("<font color=#").append(t.compareTo(nowHHMM) < 0 ? "888888" : "0000ff").append(">").append(t).append("</font>");
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The fares and travel times from one station of a metro line to its other stations (on one
	 * route, when routeId is given), from the getMRTFare service (a list of records with "stopid"
	 * and "fare"): stop id -> records "kind_passenger_fare_minutes"; null on failure.
	 */
	public static HashMap<String, ArrayList<String>> getMRTFare(String line, String srcStation, String routeId) {
		String url = dec(getSvr() + "getMRTFare?line=" + URLEncoder.encode(line) + "&src=" + URLEncoder.encode(srcStation)
				+ "&routeid=" + URLEncoder.encode(routeId));
		try {
			JSONArray records = new JSONArray(downloadHostMonsterInfo(url));
			HashMap<String, ArrayList<String>> fares = new HashMap<String, ArrayList<String>>();
			for (int i = 0; i < records.length(); i++) {
				JSONObject record = records.getJSONObject(i);
				String stopId = record.getString("stopid");
				// All records of one stop go in one list, in reply order.
				if (!fares.containsKey(stopId))
					fares.put(stopId, new ArrayList<String>());
				fares.get(stopId).add(record.getString("fare"));
			}
			return fares;
		} catch (Exception e) {
			// null rather than an empty map, so a failure can be told apart from a station with no
			// fares.
			return null;
		}
	}
}
