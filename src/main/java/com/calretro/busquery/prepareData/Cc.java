package com.calretro.busquery.prepareData;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queries of the app maker's server.
 */
public class Cc {

	/**
	 * The fares and travel times from one station of a metro line to its other stations (on one
	 * route, when routeId is given): stop id -> records "kind_passenger_fare_minutes". The server
	 * answers {"fares":[{"stopid":..,"fare":..},...]}. Null when it can't be read.
	 */
	public static HashMap<String, ArrayList<String>> getMRTFare(String line, String srcStation, String routeId) {
		try {
			String json = DbClient.httpGet(UrlPrefixProvider.serverPrefix() + DbClient.servicePath() + "getMRTFare" + DbClient.serviceSuffix()
					+ "?line=" + URLEncoder.encode(line, "UTF-8") + "&src=" + URLEncoder.encode(srcStation, "UTF-8")
					+ "&routeid=" + URLEncoder.encode(routeId, "UTF-8") + DbClient.extraQueryParams(), 0, 0);
			JSONArray records = new JSONObject(json).getJSONArray("fares");
			HashMap<String, ArrayList<String>> fares = new HashMap<String, ArrayList<String>>();
			for (int i = 0; i < records.length(); i++) {
				JSONObject record = records.getJSONObject(i);
				String stopId = record.getString("stopid");
				if (!fares.containsKey(stopId))
					fares.put(stopId, new ArrayList<String>());
				fares.get(stopId).add(record.getString("fare"));
			}
			return fares;
		} catch (Exception e) {
			return null;
		}
	}
}
