package com.calretro.busquery.dbinfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The arrival estimates stored by the downloaders, per route and stop id. Util.refreshArrivalTime
 * copies them into StopInfo objects.
 */
public class EstimateTimeInfo {
	/**
	 * One stop's stored estimate. Fields are kept as given and nothing is checked.
	 */
	static class Estimate {
		String plateNum;
		String arrivalTime;
		String departTime;
		int estimateTime;
		String html;
	}

	// routeId -> stopId -> estimate
	static HashMap<String, HashMap<String, Estimate>> estimates = new HashMap<String, HashMap<String, Estimate>>();
	// routeId -> stopId -> vehicles at or heading to the stop, joined by "\n"
	static HashMap<String, HashMap<String, String>> plateNums = new HashMap<String, HashMap<String, String>>();

	/**
	 * Stores one stop's estimate: estimateTime in seconds or a negative status code, the
	 * arrival/departure clock times, the vehicle text and the HTML shown for the stop.
	 */
	public static synchronized void insertSingaporeEstimateTime(String routeId, String stopId, String plateNum, String arrivalTime, String departTime, int estimateTime, String html) {
		Estimate e = new Estimate();
		e.plateNum = plateNum;
		e.arrivalTime = arrivalTime;
		e.departTime = departTime;
		e.estimateTime = estimateTime;
		e.html = html;
		// The route's map is created on its first estimate, and a later insert for the same stop
		// replaces the earlier one.
		HashMap<String, Estimate> stops = estimates.get(routeId);
		if (stops == null) {
			stops = new HashMap<String, Estimate>();
			estimates.put(routeId, stops);
		}
		stops.put(stopId, e);
	}

	/**
	 * Drops only the estimates. The vehicle lists in plateNums stay until clearEstimatePlateNum.
	 */
	public static synchronized void clear(String routeId) {
		estimates.remove(routeId);
	}

	/**
	 * Copies the stored estimate of the stop into it; a stop with none gets -99 (no data). The
	 * HTML goes to platform, where its "<!--@trip@value@platform@-->" markers are read back.
	 */
	public static synchronized void refreshStopInfo(StopInfo si) {
		Estimate e = null;
		HashMap<String, Estimate> stops = estimates.get(si.routeId);
		if (stops != null)
			e = stops.get(si.stopId);
		if (e == null) {
			si.estimateTime = -99;
			si.plateNum = null;
			si.platform = null;
			return;
		}
		si.estimateTime = e.estimateTime;
		si.plateNum = e.plateNum;
		si.platform = e.html;
	}

	public static synchronized void clearEstimatePlateNum(String routeId) {
		plateNums.remove(routeId);
	}

	/**
	 * Stores this map itself and replaces any earlier one of the route. Its values are stopId ->
	 * vehicles joined by "\n".
	 */
	public static synchronized void setEstimatePlateNum(String routeId, HashMap<String, String> stopVehicles) {
		plateNums.put(routeId, stopVehicles);
	}

	/**
	 * stopId -> stored estimate (seconds) for the stops of the route where the vehicle is listed;
	 * stops whose estimate is a status code (negative) are left out.
	 */
	public static synchronized HashMap<String, Integer> getPlateNumEstimateTime(String routeId, String plateNum) {
		HashMap<String, Integer> result = new HashMap<String, Integer>();
		HashMap<String, String> stopVehicles = plateNums.get(routeId);
		HashMap<String, Estimate> stops = estimates.get(routeId);
		if (stopVehicles == null || stops == null)
			return result;
		for (String stopId : stopVehicles.keySet()) {
			Estimate e = stops.get(stopId);
			// The match is on whole lines, so "12" does not match a line "123". Stops without an
			// estimate, or with a status code, are skipped.
			if (e != null && e.estimateTime >= 0 && Arrays.asList(stopVehicles.get(stopId).split("\n")).contains(plateNum))
				result.put(stopId, e.estimateTime);
		}
		return result;
	}

	/**
	 * Not synchronized because it reads only the given list. The first stop with the id wins, and
	 * a null list or no match gives null.
	 */
	public static StopInfo findStopInfoByStopId(ArrayList stopInfos, String stopId) {
		if (stopInfos == null)
			return null;
		for (Object o : stopInfos) {
			StopInfo si = (StopInfo) o;
			if (si.stopId.equals(stopId))
				return si;
		}
		return null;
	}

	/**
	 * Debug output: one line per stored stop estimate, written to standard output.
	 */
	public static synchronized void printEstimateTime() {
		for (String routeId : estimates.keySet()) {
			HashMap<String, Estimate> stops = estimates.get(routeId);
			for (String stopId : stops.keySet()) {
				Estimate e = stops.get(stopId);
				System.out.println(routeId + " " + stopId + " " + e.estimateTime + " " + e.arrivalTime + " " + e.departTime + " " + e.plateNum + " " + e.html);
			}
		}
	}
}
