package com.calretro.busquery.util;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class Util {

	/**
	 * Copies the estimates stored in EstimateTimeInfo into the stops, matched by routeId and
	 * stopId.
	 */
	public static void refreshArrivalTime(ArrayList<StopInfo> stopInfos) {
		for (StopInfo si : stopInfos)
			EstimateTimeInfo.refreshStopInfo(si);
	}

	/**
	 * The stops of every loaded route within radius metres of the point.
	 */
	public static ArrayList<StopInfo> getTransferStopInfo(double lat, double lng, double radius) {
		ArrayList<StopInfo> result = new ArrayList<StopInfo>();
		for (String routeId : ReadBusInfoDB.allRouteIdList) {
			for (StopInfo si : ReadStopInfo.getStopInfoByRouteId(routeId)) {
				// The radius is inclusive. A stop served by two routes is added once for each
				// route.
				if (GPSDistance.GetDistance(lat, lng, si.lat(), si.log()) <= radius)
					result.add(si);
			}
		}
		return result;
	}

	/**
	 * Counts the words (runs of letters or digits) of the text.
	 */
	public static HashMap<String, Integer> stringCount(String text) {
		HashMap<String, Integer> counts = new HashMap<String, Integer>();
		// Splits on runs of anything but letters and digits, keeping case: "Bus 5, bus 5" gives
		// {Bus:1, bus:1, 5:2}.
		for (String word : text.split("[^\\p{L}\\p{N}]+")) {
			// A text that starts with a separator yields an empty first piece, which is skipped
			// here.
			if (!word.isEmpty())
				counts.merge(word, 1, Integer::sum);
		}
		return counts;
	}

	/**
	 * Cosine similarity of two word counts: 1 for the same words, 0 for none in common.
	 */
	public static double stringSimilarity(HashMap<String, Integer> counts1, HashMap<String, Integer> counts2) {
		double dot = 0, norm1 = 0, norm2 = 0;
		for (String word : counts1.keySet()) {
			norm1 += counts1.get(word) * counts1.get(word);
			if (counts2.containsKey(word))
				dot += counts1.get(word) * counts2.get(word);
		}
		for (int count : counts2.values())
			norm2 += count * count;
		// An empty count map gives 0 instead of dividing by zero.
		if (norm1 == 0 || norm2 == 0)
			return 0;
		// Example: {a:1, b:1} against {a:1} gives 1 / √(2·1) ≈ 0.707.
		return dot / Math.sqrt(norm1 * norm2);
	}
}
