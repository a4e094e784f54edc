package com.calretro.busquery.dbinfo;

import com.calretro.busquery.util.FileUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The loaded city database. A city folder holds the headerless CSV files that
 * BusDataPreparer.toCsv writes (ids already carry the 3-letter city prefix, commas are removed
 * from values, a column whose name contains "name" is followed by its raw value as last column):
 * stoplocation: id,lon,name,lat,english[,rawName]
 * route: destination,departure,name,routeId,english,destinationen,departureen[,rawName]
 * stop: goBack,seqNo,routeId,stationId,stopLocationId
 */
public class ReadBusInfoDB {
	public static HashSet<String> allRouteIdList = new HashSet<String>();
	public static HashMap<String, StopLocation> stopLocationIdMap = new HashMap<String, StopLocation>();
	// stop id without city prefix -> stop id used by the schedule server (ctaL routes)
	public static HashMap<String, String> londonLaptIdStopId = new HashMap<String, String>();

	static HashMap<String, RouteInfo> routeInfoMap = new HashMap<String, RouteInfo>();
	// trip id without "." and "-" -> goBack
	static HashMap<String, String> tripDirectionMap = new HashMap<String, String>();

	public static void initialize(String dir, String lang) {
		ArrayList<String> dirs = new ArrayList<String>();
		dirs.add(dir);
		initialize(dirs, lang);
	}

	/**
	 * Loads the city folders, replacing what was loaded before. A language containing "en" picks
	 * the English names, any other the Chinese ones.
	 */
	public static void initialize(ArrayList<String> dirs, String lang) {
		// lang must not be null. "EN" and "en-GB" both select English.
		boolean english = lang.toLowerCase().contains("en");
		// Cleared first, so a reload with other folders leaves no routes behind.
		// londonLaptIdStopId and tripDirectionMap are not touched here.
		allRouteIdList.clear();
		stopLocationIdMap.clear();
		routeInfoMap.clear();
		ReadStopInfo.stopInfoMap.clear();
		for (String dir : dirs) {
			// A missing or broken file ends only the rest of that folder. Lines read before the
			// failure stay loaded, and the next folder is still read.
			try {
				for (String line : FileUtil.read(dir + "/stoplocation", "UTF-8").split("\n")) {
					if (line.isEmpty())
						continue;
					// Limit 6 keeps the raw name, the last column, in f[5] as one piece.
					String[] f = line.split(",", 6);
					StopLocation sl = new StopLocation();
					sl.lon = Double.parseDouble(f[1]);
					sl.lat = Double.parseDouble(f[3]);
					sl.nameEng = f[4];
					sl.name = english ? f[4] : f[2];
					// the raw column is missing when the name is empty
					sl.nameSrc = f.length > 5 ? f[5] : f[2];
					stopLocationIdMap.put(f[0], sl);
				}

				for (String line : FileUtil.read(dir + "/route", "UTF-8").split("\n")) {
					if (line.isEmpty())
						continue;
					// Limit 8 keeps the raw name, the last column, in one piece.
					String[] f = line.split(",", 8);
					RouteInfo ri = new RouteInfo();
					ri.routeId = f[3];
					// names may be "name@@color" (metro) or "name##operator" (english, Singapore)
					String[] nameColor = (english ? f[4] : f[2]).split("@@");
					ri.name = nameColor[0].split("##")[0];
					ri.color = nameColor.length > 1 ? nameColor[1] : "";
					// The operator always comes from the English column, whatever language is
					// loaded.
					ri.company = f[4].contains("##") ? f[4].substring(f[4].indexOf("##") + 2) : "";
					ri.destination = english ? f[5] : f[0];
					ri.departure = english ? f[6] : f[1];
					routeInfoMap.put(ri.routeId, ri);
					allRouteIdList.add(ri.routeId);
				}

				for (String line : FileUtil.read(dir + "/stop", "UTF-8").split("\n")) {
					if (line.isEmpty())
						continue;
					// No limit is needed because stop lines have no raw-name column.
					String[] f = line.split(",");
					StopInfo si = new StopInfo();
					si.goBack = f[0];
					si.sequenceNo = Integer.parseInt(f[1]);
					si.routeId = f[2];
					si.stopId = f[3];
					// metro stops carry "@@<run seconds>" after the location id
					si.stopLocationId = f[4].split("@@")[0];
					// The location must already be loaded from this or an earlier folder. An
					// unknown one throws here and ends the folder's stop file.
					StopLocation sl = stopLocationIdMap.get(si.stopLocationId);
					si.name = sl.name;
					si.nameEng = sl.nameEng;
					si.nameSrc = sl.nameSrc;
					si.lat = sl.lat;
					si.lon = sl.lon;
					ArrayList<StopInfo> stops = ReadStopInfo.stopInfoMap.get(si.routeId);
					if (stops == null) {
						stops = new ArrayList<StopInfo>();
						ReadStopInfo.stopInfoMap.put(si.routeId, stops);
					}
					stops.add(si);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// travel order: the metro writer interleaves the two directions, and return-direction
		// sequence numbers follow the outbound ones
		for (ArrayList<StopInfo> stops : ReadStopInfo.stopInfoMap.values())
			stops.sort(Comparator.comparingInt(si -> si.sequenceNo));
	}

	public static RouteInfo getRouteInfo(String routeId) {
		return routeInfoMap.get(routeId);
	}

	/**
	 * The ids of the routes with this name, or null if there is none.
	 */
	public static ArrayList getRouteId(String routeName) {
		// Exact, case-sensitive match on the name in the loaded language. Several routes may share
		// one name.
		ArrayList<String> list = new ArrayList<String>();
		for (RouteInfo ri : routeInfoMap.values()) {
			if (ri.name.equals(routeName))
				list.add(ri.routeId);
		}
		return list.isEmpty() ? null : list;
	}

	/**
	 * The direction ("0"/"1") of a trip, or null if it is not known.
	 */
	public static String getTripDirection(String tripId) {
		return tripDirectionMap.get(tripId);
	}

	public static void log(String msg) {
		System.out.println(msg);
	}
}
