/*
 * Turns a downloaded schedule JSON array, merged with realtime estimates from RealtimeFeedClient,
 * into per-stop arrival entries stored through EstimateTimeInfo, and also renders one stop's
 * timetable as HTML or a comma list. downloadAndProcessRoutes fetches one array for an '@'-joined
 * group of routes and runs updateRouteEstimates per route. That method calls buildStopTimeMap,
 * which produces "times##trips" strings keyed by "stopId@sequenceNo", and formats them per stop.
 * Static helpers parse "HH:MM" strings, look up StopInfo records by prefix or by id and direction,
 * and check agency codes against AgencyList. The static timezoneOffsets map is written by
 * buildStopTimeMap and read by getStopTimes, which falls back to an offset of 1 until a route of
 * that agency has been built. The stopStatus and lock fields set by downloadAndProcessRoutes are
 * shared with markStopArrived.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusScheduleEstimator {

	/**
	 * The Unicode byte order mark character U+FEFF.
	 */
	public static final String BOM = "\uFEFF";

	private static final String USER_AGENT = "Mozilla/5.0";

	/**
	 * Hour offset from GMT per three-character agency prefix, written by buildStopTimeMap and read
	 * by getStopTimes; being static, it is shared by every instance.
	 */
	public static HashMap<String, Integer> timezoneOffsets = new HashMap<String, Integer>();

	/**
	 * When true, updateRouteEstimates appends the later departures of a stop after "<>" to the
	 * vehicle text it stores.
	 */
	public static boolean appendExtraInfo = true;

	/**
	 * Converts "HH:MM" to minutes since midnight, e.g. "07:45" gives 7 * 60 + 45 = 465; a string
	 * without exactly one colon yields the sentinel 99999999, and non-numeric parts throw
	 * NumberFormatException.
	 */
	public static int toMinutesOfDay(String a) {
		String[] tmp = a.split(":");
		if (tmp.length != 2)
			return 99999999;
		return Integer.parseInt(tmp[0]) * 60 + Integer.parseInt(tmp[1]);
	}

	/**
	 * Treats b as falling on the next day when a sorts after b as a string, e.g. "23:50" to
	 * "00:10" gives (10 + 1440) - 1430 = 20; the string comparison matches time order only for
	 * zero-padded hours.
	 */
	public static int minutesBetween(String a, String b) {
		int t1 = toMinutesOfDay(a);
		int t2 = toMinutesOfDay(b);
		if (a.compareTo(b) > 0) {
			t2 += 24 * 60;
		}
		return t2 - t1;
	}

	/**
	 * Returns the "t" value of the last schedule object, or 0 for an empty array; if an element
	 * lacks "t", the loop stops there and the last value read before it is returned.
	 */
	public static int getTimezoneOffset(JSONArray routeSchedules) {
		int tz = 0;
		try {
			JSONObject routeSchedule;
			for (int i = 0; i < routeSchedules.length(); i++) {
				routeSchedule = routeSchedules.getJSONObject(i);
				tz = routeSchedule.getInt("t");
			}
		} catch (Exception e) {
		}
		return tz;
	}

	/**
	 * Linear scan returning the first record whose stopId starts with prefix; a null list, no
	 * match or an exception during the scan all give null.
	 */
	public static StopInfo findStopByPrefix(ArrayList<StopInfo> stopInfo, String prefix) {
		if (stopInfo == null)
			return null;

		try {
			for (StopInfo si : stopInfo) {
				if (si.stopId.startsWith(prefix)) {
					return si;
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;		
	}		
	
	/**
	 * Compares stopId with the part of each record's id after its first three characters, cut at
	 * the first '_' and then at the first '@', and also requires the record's direction to equal
	 * goBack. For example, a record id "abc12_0" in direction "0" matches stopId "12" with goBack
	 * "0".
	 */
	public static StopInfo findStopByIdAndDirection(ArrayList<StopInfo> stopInfo, String stopId, String goBack) {
		if (stopInfo == null)
			return null;

		try {
			for (StopInfo si : stopInfo) {
				String[] stopId1 = si.stopId.substring(3).split("_");
				if (stopId1[0].equals(stopId) && goBack.equals(si.goBack)) {
					return si;
				}
				String[] stopId2 = si.stopId.substring(3).split("@");
				if (stopId2[0].equals(stopId) && goBack.equals(si.goBack)) {
					return si;
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	/**
	 * Records whose direction is active but differs from goBack are skipped, while records in
	 * directions absent from activeDirections are still considered. After the first three
	 * characters, ids starting "cta" must continue with the plate followed by '@', all others with
	 * the plate followed by '_'.
	 */
	private StopInfo matchStopInfo(ArrayList<StopInfo> stopInfoList, ArrayList<String> activeDirections, String goBack, String plateNum) {
		for (StopInfo si : stopInfoList) {
			if (activeDirections.contains(si.goBack) && !si.goBack.equals(goBack))
				continue;
			if (si.stopId.startsWith("cta")) {
				// cta stop ids separate the plate with '@'
				if (si.stopId.substring(3).startsWith(plateNum + "@")) {
					return si;
				}
				continue;
			}
			if (si.stopId.substring(3).startsWith(plateNum + "_")) {
				return si;
			}
		}
		return null;
	}

	/**
	 * Collects the second and third '@'-separated fields of each <!--@...@--> marker, joined by
	 * '@', skipping markers with fewer than three fields or whose second field contains ':'.
	 * updateRouteEstimates embeds markers of the form trip@minutes@platform, so a marker carrying
	 * a clock time instead of minutes is left out. Parsing errors return the entries found so far.
	 */
	public static ArrayList<String> parsePlatformEntries(StopInfo si) {
		ArrayList<String> result = new ArrayList<String>();
		try {
			if (si.platform == null)
				return result;

			// The non-greedy group ends at the first "@-->", so several markers in one string are
			// matched separately.
			Pattern p = Pattern.compile("<!--@(.*?)@-->");
			Matcher m = p.matcher(si.platform);

			while (m.find()) {
				String token = m.group(1);
				String[] fields = token.split("@");
				if (fields.length > 2 && !fields[1].contains(":")) {
					result.add(fields[1] + "@" + fields[2]);
				}
			}
		} catch (Exception e) {
			// ignore and return partial result
		}
		return result;
	}	

	/**
	 * Maps the second '#'-separated part of each "p" entry to the "d" value of its schedule for
	 * routeId; e.g. "5#T12" in direction 1 gives T12 -> "1". A missing "p" list or an entry
	 * without '#' stops only that schedule, while a missing "r" or "d" ends the whole scan with
	 * what was gathered.
	 */
	private static HashMap<String, String> buildDirectionMap(String routeId, JSONArray schedules) {
		HashMap<String, String> directionMap = new HashMap<>();
		try {
			for (int i = 0; i < schedules.length(); i++) {
				JSONObject schedule = schedules.getJSONObject(i);
				if (!schedule.getString("r").equals(routeId))
					continue;
				String direction = schedule.get("d").toString();
				try {
					JSONArray tripValueList = schedule.getJSONArray("p");
					for (int j = 0; j < tripValueList.length(); j++) {
						String platformFull = tripValueList.getString(j);
						String[] parts = platformFull.split("#");
						directionMap.put(parts[1], direction);
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
		return directionMap;
	}

	private static HashMap buildStopTimeMap(String routeId, ArrayList<StopInfo> siList, JSONArray json, HashMap<String, Integer> directionPriority, HashMap<String, Integer> directionHighestStopSeq, HashMap tripPlateId, HashMap tripPlatformId) {
		HashMap busScheduleMap = new HashMap();

		try {
			// The first three characters serve as the agency key and as the prefix of every full
			// stop id looked up below.
			String agency = routeId.substring(0, 3);
			int timezoneOffset = getTimezoneOffset(json);
			timezoneOffsets.put(agency, timezoneOffset);

			HashMap<String, String> directionMap = buildDirectionMap(routeId, json);

			// Outer keys are trip values; the lookups below treat inner keys as stop keys of the
			// form plate_direction, each mapped to a time.
			HashMap<String, HashMap<String, String>> stopScheduleList = RealtimeFeedClient.getRealtimeEstimates(routeId, tripPlateId, timezoneOffset, directionMap, tripPlatformId);

			// drop stop times of stops that a bus has already passed
			try {
				// Pruning runs only when the realtime call produced no trip-to-vehicle entries and
				// the agency is not "hel". For each vehicle with a known stop, it removes from
				// that trip's map every stop with a lower sequence number in the vehicle's
				// direction; a bus at sequence 7 in direction 0 drops that trip's stops 1 to 6 of
				// direction 0.
				if (tripPlateId == null || tripPlateId.size() == 0) {
					if (!agency.equals("hel")) {
						ArrayList<BusLocationInfo> busLocationList = RealtimeFeedClient.getVehiclePositions(routeId, tripPlatformId);
						if (busLocationList != null) {
							ArrayList<StopInfo> siList2 = ReadStopInfo.getStopInfoByRouteId(routeId);

							for (BusLocationInfo bli : busLocationList) {
								if (bli.stopId == null)
									continue;

								// The vehicle's stop id is used as a prefix of the full stop id,
								// so it matches whatever suffix the record carries.
								StopInfo si = findStopByPrefix(siList2, bli.stopId);
								if (si != null) {
									int busLocationSeq = si.sequenceNo;
									HashMap<String, String> stopTimeMap = stopScheduleList.get(bli.tripId);
									if (stopTimeMap == null)
										continue;

									ArrayList<String> removeTripValue = new ArrayList<String>();
									for (String tripValue : stopTimeMap.keySet()) {
										si = findStopByPrefix(siList2, agency + tripValue);
										if (si != null) {
											// A non-numeric direction throws here, and the catch
											// below then ends pruning for all remaining vehicles.
											if (si.sequenceNo < busLocationSeq && bli.direction == Integer.parseInt(si.goBack)) {
												removeTripValue.add(tripValue);
											}
										}
									}
									// Removal waits until the key iteration ends, since removing
									// from a HashMap while iterating its key set throws
									// ConcurrentModificationException.
									for (String rvalue : removeTripValue) {
										stopTimeMap.remove(rvalue);
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
			}

			// Each schedule object belongs to one route and direction; objects for other routes
			// are skipped.
			for (int i = 0; i < json.length(); i++) {
				JSONObject o = json.getJSONObject(i);
				String r = o.getString("r");
				if (!r.equals(routeId))
					continue;
				String d = o.getInt("d") + "";
				JSONArray s = o.getJSONArray("s");
				// Directions flagged this way get empty entries written in updateRouteEstimates
				// even when they have no upcoming times.
				if (o.getInt("l") == 1)
					directionPriority.put(d, 1);

				// When "hs" is missing, 1 is used; a value of 0 likewise makes
				// updateRouteEstimates write empty entries for stops without times.
				int hs = 1;
				try {
					hs = o.getInt("hs");
				} catch (Exception ex) {
				}

				directionHighestStopSeq.put(d, hs);

				// Maps the first '#' part to the second, so a time's numeric "p" index resolves to
				// a trip id; e.g. "3#T45" lets index 3 become T45. Indexes without an entry become
				// the string "null" below.
				HashMap<String, String> platformIdList = new HashMap<String, String>();
				try {
					JSONArray tripIdList = o.getJSONArray("p");
					for (int j = 0; j < tripIdList.length(); j++) {
						String platformFull = tripIdList.getString(j);
						String[] parts = platformFull.split("#");
						platformIdList.put(parts[0], parts[1]);
					}
				} catch (Exception e) {
				}

				ArrayList<StopSchedule> arrayList = new ArrayList<StopSchedule>();
				// Counts how many stop entries of this direction share a plate, so repeats map to
				// ids suffixed _2, _3 and so on.
				HashMap<String, Integer> duplicate = new HashMap<String, Integer>();
				try {
					// Each "s" element becomes a StopSchedule of its sequence, plate, and parallel
					// lists of times and trip ids that must stay the same length.
					for (int j = 0; j < s.length(); j++) {
						JSONObject bus = s.getJSONObject(j);
						int ss = bus.getInt("s");

						String platformNum = bus.getString("i");
						JSONArray t = bus.getJSONArray("t");

						ArrayList<String> tL = new ArrayList<String>();
						ArrayList<String> pL = new ArrayList<String>();
						JSONArray p = bus.getJSONArray("p");
						for (int f = 0; f < t.length(); f++) {
							tL.add(t.getString(f));
							String pT = platformIdList.get("" + p.getInt(f));
							if (pT == null)
								pT = "null";
							pL.add(pT);
						}
						arrayList.add(new StopSchedule(ss, platformNum, tL, pL));
					}
				} catch (Exception e) {
					// This break leaves the loop over schedules, so a malformed stop entry ends
					// processing of this and every later schedule while keeping the entries built
					// for earlier ones.
					break;
				}

				try {

					// First pass: a scheduled time whose trip has realtime data is removed when
					// that trip's map has a key starting with this plate and '_'. The index is
					// stepped back after each removal so the element that shifted into the slot is
					// examined next.
					for (int j = 0; j < arrayList.size(); j++) {
						StopSchedule o1 = arrayList.get(j);
						for (int i1 = 0; i1 < o1.times.size(); i1++) {
							String stop = o1.tripIds.get(i1);
							boolean found = stopScheduleList.containsKey(stop);
							if (found) {
								HashMap<String, String> table = stopScheduleList.get(stop);

								if (table.size() == 0) {
									o1.times.remove(i1);
									o1.tripIds.remove(i1);
									i1--;
								}
								// check o1.stopCode and table key
								for (String bN : table.keySet()) {
									if (bN.startsWith(o1.stopCode + "_")) {
										o1.times.remove(i1);
										o1.tripIds.remove(i1);
										i1--;
										break;
									}
								}
							}
						}
					}

					// Second pass: each realtime time whose key is exactly plate_direction is
					// inserted at the front of both lists, together with its trip; the sort below
					// puts all times back in order.
					for (int j = 0; j < arrayList.size(); j++) {
						StopSchedule o1 = arrayList.get(j);
						String stopName = o1.stopCode;
						Set<String> keySetStopScheduleList = stopScheduleList.keySet();
						for (String tripValue : keySetStopScheduleList) {
							HashMap<String, String> stopContent = stopScheduleList.get(tripValue);
							Set<String> keyStopContent = stopContent.keySet();
							for (String key : keyStopContent) {
								if (key.equals(stopName + "_" + d)) {
									String time = stopContent.get(key);
									o1.times.add(0, time);
									o1.tripIds.add(0, tripValue);
								}
							}
						}
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}

				for (int j = 0; j < arrayList.size(); j++) {
					StopSchedule o1 = arrayList.get(j);
					StringBuilder estTimeStr = new StringBuilder();
					StringBuilder platformStr = new StringBuilder();
					int stopSeq = o1.seq;
					String plate = o1.stopCode;
					ArrayList<String> sortedRet = new ArrayList<String>();
					// Joining each time with its trip id by "##" keeps the pairs together while
					// ScheduleTimeComparator orders them.
					for (int k = 0; k < o1.times.size(); k++) {
						sortedRet.add(o1.times.get(k) + "##" + o1.tripIds.get(k));
					}
					Collections.sort(sortedRet, new ScheduleTimeComparator());

					// get time
					String nowTimeH = "00";
					String nowTimeM = "00";
					int count = 0;
					DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

					// Builds a custom zone id from the feed's offset: 8 gives "GMT+08:00", -5
					// gives "GMT-05:00", and 0 takes the minus branch as "GMT-00:00".
					String gmtDate = "GMT";
					if (timezoneOffset > 0) {
						gmtDate += "+";
						gmtDate += String.format("%02d", timezoneOffset);
						gmtDate += ":00";
					} else {
						gmtDate += "-";
						gmtDate += String.format("%02d", -timezoneOffset);
						gmtDate += ":00";
					}

					TimeZone currentTimeZone;
					currentTimeZone = TimeZone.getTimeZone(gmtDate);
					dateFormat.setTimeZone(currentTimeZone);

					Date date = new Date();
					String currTimeStr = dateFormat.format(date);
					// Positions 11-13 and 11-16 of "yyyy-MM-dd HH:mm:ss" hold the hour and
					// "HH:mm", so nowTimeM holds the full clock time, not just minutes.
					nowTimeH = currTimeStr.substring(11, 13);
					nowTimeM = currTimeStr.substring(11, 16);

					// Only the first three sorted entries are examined, and count advances on
					// skipped ones too, so a skipped time leaves fewer than three in the result.
					while (true) {
						if (count >= sortedRet.size() || count >= 3)
							break;
						String ret = sortedRet.get(count);
						try {
							String[] retMisc = ret.split("##");
							String retTime = retMisc[0];
							String retplatform = retMisc[1];

							// Clock times less than two hours from now and earlier than now are
							// treated as gone; at 10:15, "09:50" (hour difference 1) is skipped
							// while "08:30" (difference 2) is kept. Values without ':' are not
							// checked.
							if (retTime.contains(":")) {
								String tmpHH = retTime.substring(0, 2);
								int diffH = Integer.parseInt(tmpHH) - Integer.parseInt(nowTimeH);
								if (diffH < 0) {
									diffH = -diffH;
								}
								// Plain string comparison orders correctly only because both
								// values are zero-padded "HH:MM".
								if (diffH < 2 && retTime.compareTo(nowTimeM) < 0) {
									count++;
									continue;
								}
							}

							// Times are comma-joined and trip ids "@@"-joined, in the same order,
							// for the "times##trips" value.
							if (!estTimeStr.toString().isEmpty()) {
								estTimeStr.append(",");
							}
							estTimeStr.append(retTime);
							if (!platformStr.toString().isEmpty()) {
								platformStr.append("@@");
							}
							platformStr.append(retplatform);
						} catch (Exception e) {

						}
						count++;
					}

					{
						// The first occurrence of a plate looks up agency + plate_d, the second
						// agency + plate_d_2, and so on; if that fails, the plate and direction
						// alone are matched, and an entry with no record is dropped.
						Integer cg = duplicate.get(plate);
						if (cg == null) {
							cg = 1;
						} else {
							cg = cg + 1;
						}
						duplicate.put(plate, cg);

						String splate = plate + "_" + d;
						if (cg > 1) {
							splate += "_" + cg;
						}

						StopInfo siB = findStopByPrefix(siList, agency + splate);
						try {
							if (siB == null) {
								siB = findStopByIdAndDirection(siList, plate, d);
							}
						} catch (Exception ex) {
						}
						if (siB == null) {
							continue;
						}

						// This key matches the lookup that updateRouteEstimates performs for each
						// stop record.
						String plateId = siB.stopId + "@" + siB.sequenceNo;
						busScheduleMap.put(plateId, estTimeStr.toString() + "##" + platformStr.toString());
					}
				}
			}
		} catch (Exception e) {
		}

		return busScheduleMap;
	}

	/**
	 * Maps each matched stopId to the minutes elapsed since its trip's base time, and adds a
	 * "timezone" entry holding the last "tz" seen (8 when none). The base time resets at sequence
	 * "1" or while still unset; base "07:00" and stop time "07:25" give 25. Each stopId is
	 * recorded once per schedule, but a later schedule overwrites it. A failure in the first pass
	 * returns an empty map; a failure in the second returns the partial map without "timezone".
	 */
	private HashMap buildStopTravelTimes(ArrayList<StopInfo> stopInfoList, JSONArray schedules) {
		HashMap travelTimes = new HashMap();
		if (schedules == null)
			return travelTimes;

		ArrayList<String> activeDirections = new ArrayList<String>();
		String baseTime = "";
		int timezoneOffset = 8;
		try {
			// First pass: collects the directions that have at least one stop entry, for
			// matchStopInfo to filter by.
			for (int i = 0; i < schedules.length(); i++) {
				JSONObject schedule = schedules.getJSONObject(i);
				String direction = schedule.get("d").toString();
				JSONArray stops = schedule.getJSONArray("s");
				if (stops != null && stops.length() > 0) {
					activeDirections.add(direction);
				}
			}
		} catch (Exception e) {
			return travelTimes;
		}

		try {
			for (int i = 0; i < schedules.length(); i++) {
				JSONObject schedule = schedules.getJSONObject(i);
				String direction = schedule.get("d").toString();
				JSONArray stops = schedule.getJSONArray("s");
				String scheduleRouteId = schedule.getString("r");
				if (schedule.has("tz")) {
					timezoneOffset = Integer.parseInt(schedule.get("tz").toString());
				}
				HashSet<String> visited = new HashSet<String>();
				for (int j = 0; j < stops.length(); j++) {
					JSONObject stop;
					String stopSeq;
					String plateNum;
					try {
						stop = stops.getJSONObject(j);
						stopSeq = stop.get("s").toString();
						plateNum = stop.getString("i");
					} catch (Exception e) {
						continue;
					}
					try {
						// Plates of routes whose id starts with "nyc" get "MTA_" prepended before
						// matching stop ids.
						if (scheduleRouteId.startsWith("nyc")) {
							plateNum = "MTA_" + plateNum;
						}
						String time = stop.getString("t");
						StopInfo si = matchStopInfo(stopInfoList, activeDirections, direction, plateNum);
						if (si != null && !visited.contains(si.stopId)) {
							visited.add(si.stopId);
							// travel time is measured from the first stop of the trip
							if (stopSeq.equals("1") || baseTime.isEmpty()) {
								baseTime = time;
							}
							if (!baseTime.isEmpty()) {
								// travelSeconds wraps past midnight, so this value is never
								// negative.
								int travelMinutes = travelSeconds(baseTime, time) / 60;
								travelTimes.put(si.stopId, travelMinutes);
							}
						}
					} catch (Exception e) {
					}
				}
				// Resetting per schedule lets the same stop be recorded again by a later schedule.
				visited.clear();
			}
		} catch (Exception e) {
			return travelTimes;
		}
		travelTimes.put("timezone", timezoneOffset);
		return travelTimes;
	}

	/**
	 * Prints the comma-separated scheduled times (displayColumns -1) for a fixed route, direction
	 * "0" and stop, with a timeout of 3.
	 */
	public static void printSampleSchedule(String[] argv) {
		BusScheduleEstimator bse = new BusScheduleEstimator();
		System.out.println(bse.fetchScheduleHtml("cta1", "0", "cta1579", 1, 3, -1, null));
	}

	/**
	 * Index form of findStopByPrefix; no match, a null list or an exception during the scan return
	 * null rather than -1.
	 */
	public static Integer indexOfStopByPrefix(ArrayList<StopInfo> stopInfo, String prefix) {
		if (stopInfo == null)
			return null;

		try {
			for (int i = 0; i < stopInfo.size(); i++) {
				if (stopInfo.get(i).stopId.startsWith(prefix)) {
					return i;
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	/**
	 * True only when the first three characters of routeId equal an AgencyList code whose disabled
	 * flag at the same index is false; a null or too-short id ends in the catch and gives false.
	 */
	public static boolean isActiveRoute(String routeId) {
		try {
			String agency = routeId.substring(0, 3);
			for (int i = 0; i < AgencyList.codes.length; i++) {
				if (AgencyList.codes[i].equals(agency) && !AgencyList.disabled[i])
					return true;
			}
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Uses only the first five characters of each value, so "HH:MM:SS" compares as "HH:MM"; a
	 * negative difference wraps by a day, e.g. "23:30" to "00:15" gives (15 - 1410 + 1440) * 60 =
	 * 2700. An unparseable time counts as midnight.
	 */
	private int travelSeconds(String time1, String time2) {
		int diff = 0;
		try {
			if (time1.length() > 5)
				time1 = time1.substring(0, 5);
			if (time2.length() > 5)
				time2 = time2.substring(0, 5);
			int h1 = parseMinutes(time1);
			int h2 = parseMinutes(time2);
			diff = h2 - h1;
			if (diff < 0) {
				diff += 1440;
			}
		} catch (Exception e) {
			return 0;
		}

		return diff * 60;
	}

	/**
	 * Like isActiveRoute, but ignores the disabled flags.
	 */
	public static boolean isSupportedRoute(String routeId) {
		try {
			String agency = routeId.substring(0, 3);
			for (int i = 0; i < AgencyList.codes.length; i++) {
				if (AgencyList.codes[i].equals(agency))
					return true;
			}
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Returns 0 for malformed input, where toMinutesOfDay returns a sentinel or throws.
	 */
	private int parseMinutes(String time) {
		try {
			String[] parts = time.split(":");
			if (parts.length == 2) {
				return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
			}
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Downloads the schedule JSON for one route, direction, stop and sequence and renders it with
	 * buildTimetableHtml, returning an empty string when the download or parsing fails.
	 * adjustEstTime may be "time@extra": the extra part is appended to the query, and the time
	 * part becomes the highlighted time, with an empty time part meaning none.
	 */
	public String fetchScheduleHtml(String routeId, String goBack, final String stopId, int seq, int timeout, int displayColumns, String adjustEstTime) {
		String stopId2 = stopId;
		String adjust = adjustEstTime;
		String encodedRouteId = URLEncoder.encode(routeId);
		// For routes starting "ctaL", the stop id after its three-character prefix is replaced
		// through ReadBusInfoDB.londonLaptIdStopId when an entry exists; the replaced id is used
		// both in the request and for matching.
		if (routeId.startsWith("ctaL")) {
			String tmp = ReadBusInfoDB.londonLaptIdStopId.get(stopId2.substring(3));
			if (tmp != null) {
				stopId2 = stopId2.substring(0, 3) + tmp;
			}
		}
		String encodedStopId = URLEncoder.encode(stopId2);

		Date cTime = new Date();
		String nowTimeH = "00";
		String nowTimeM = "00";
		nowTimeH = String.format("%02d", cTime.getHours());
		nowTimeM = String.format("%02d", cTime.getMinutes());
		// The ts parameter carries the JVM's local "HH:MM".
		String key = "&ts=" + nowTimeH + ":" + nowTimeM;

		String estInfo = "";
		if (adjust != null) {
			String[] part = adjust.split("@");
			if (part.length > 1)
				estInfo += part[1];
			adjust = part[0];
			if (adjust.isEmpty())
				adjust = null;
		}

		key += DbClient.getQueryExtra() + estInfo;

		String url = HttpHelper.buildUrl(UrlPrefixProvider.getPrefix() + DbClient.getHostSegment() + "zz*getBusScheduleGFTS" + DbClient.getPathSegment());
		String response = null;
		JSONArray json = null;

		url = url + "?routeid=" + encodedRouteId + "&stopid=" + encodedStopId + "&direction=" + goBack + "&stopseq=" + seq + "&version=3.0" + key;

		// A null response from the download, e.g. on timeout, yields an empty result.
		response = HttpHelper.download(url, timeout);
		if (response == null)
			return "";

		try {
			json = new JSONArray(response);
		} catch (Exception ex) {
		}
		if (json == null)
			return "";

		return buildTimetableHtml(routeId, goBack, stopId2, json, displayColumns, adjust);
	}

	/**
	 * Finds the "s" entries whose "i" equals the stop id without its first three characters,
	 * within schedules for routeId and, when goBack is set, that direction; the last match wins.
	 * With displayColumns -1 the times are returned comma-joined; otherwise as HTML with a header
	 * and a <br> after every displayColumns times. Any failure returns what was built so far.
	 */
	public String buildTimetableHtml(String routeId, String goBack, String stopId, JSONArray jsonArray, int displayColumns, String adjust) {
		String oHtml = "";
		String nowTimeH = "00";
		String nowTimeM = "00";
		try {
			Date cTime = new Date();
			nowTimeH = String.format("%02d", cTime.getHours());
			nowTimeM = String.format("%02d", cTime.getMinutes());

			// The current time is taken in the feed's offset; if that fails, the JVM's local time
			// set above is kept.
			int timezoneOffset = getTimezoneOffset(jsonArray);
			try {
				String gmtDate = "GMT";
				if (timezoneOffset > 0) {
					gmtDate += "+";
					gmtDate += String.format("%02d", timezoneOffset);
					gmtDate += ":00";
				} else {
					gmtDate += "-";
					gmtDate += String.format("%02d", -timezoneOffset);
					gmtDate += ":00";
				}
				Calendar c = Calendar.getInstance(TimeZone.getTimeZone(gmtDate));
				nowTimeH = String.format("%02d", c.get(Calendar.HOUR_OF_DAY));
				nowTimeM = String.format("%02d", c.get(Calendar.MINUTE));

			} catch (Exception ex) {
			}
			String plate = stopId.substring(3);

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				if (!jsonObj.getString("r").equals(routeId))
					continue;
				String direction = jsonObj.getInt("d") + "";
				if (goBack != null && !direction.equals(goBack))
					continue;
				JSONArray tripValueList = jsonObj.getJSONArray("s");
				for (int j = 0; j < tripValueList.length(); j++) {
					JSONObject tripValue = tripValueList.getJSONObject(j);
					String plate2 = tripValue.getString("i");
					if (plate2.equals(plate)) {
						JSONArray tL = tripValue.getJSONArray("t");

						boolean firstEst = true;
						int count = 0;
						String timetableHtml = "<font color=#ff0000><u><b>" + "Scheduled Timetables" + "</b></u></font><br>";
						StringBuilder t2 = new StringBuilder();
						for (int i1 = 0; i1 < tL.length(); i1++) {
							if (count > 0) {
								timetableHtml += "&emsp;";
							}
							String timeLabelHtml = "";
							String timeStr = tL.getString(i1);
							if (displayColumns == -1) {
								if (!t2.toString().isEmpty()) {
									t2.append(",");
								}
								t2.append(timeStr);
								continue;
							}
							// Without adjust, past times are dark blue, the first time not earlier
							// than now is red and later ones are blue; with adjust, only times
							// equal to it are red.
							if (adjust == null) {
								if (timeStr.compareTo(nowTimeH + ":" + nowTimeM) < 0) {
									timeLabelHtml = "<font color=#0000aa>" + timeStr + "</font>";
								} else {
									if (firstEst) {
										firstEst = false;
										timeLabelHtml = "<font color=#ff0000>" + timeStr + "</font>";
									} else {
										timeLabelHtml = "<font color=#0000ff>" + timeStr + "</font>";
									}
								}
							} else {
								if (adjust.equals(timeStr)) {
									timeLabelHtml = "<font color=#ff0000>" + timeStr + "</font>";
								} else {
									timeLabelHtml = "<font color=#0000ff>" + timeStr + "</font>";
								}
							}
							timetableHtml += timeLabelHtml;
							count++;
							if (count == displayColumns) {
								timetableHtml += "<br>";
								count = 0;
							}
						}
						if (displayColumns == -1) {
							oHtml = t2.toString();
						} else {
							oHtml = timetableHtml;
						}
					}
				}
			}
		} catch (Exception ex) {
		}
		return oHtml;
	}	

	/**
	 * Takes the first '@' field of the index-th marker in si.platform (zero-based) as the id and
	 * returns getStopTimes for it; an index past the last marker or any failure gives an empty
	 * map.
	 */
	public HashMap getPlatformEstimates(StopInfo si, int index) {
		HashMap result = new HashMap();
		try {
			Pattern p = Pattern.compile("<!--@(.*?)@-->");
			Matcher m = p.matcher(si.platform);

			String platId = "";
			int count = 0;
			while (m.find()) {
				if (count == index) {
					String token = m.group(1);
					String[] fields = token.split("@");
					platId = fields[0];
					break;
				}
				count++;
			}
			if (!platId.isEmpty()) {
				result = getStopTimes(si.routeId, platId);
			}

			return result;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Clears the stored estimates of routeId, then writes one entry per stop record, built from
	 * the buildStopTimeMap string: vehicle text, first value and an HTML list of all times. Stops
	 * with no upcoming times get an empty entry only when their direction has "hs" 0 or is in
	 * directionPriority. Afterwards the route's plate map is replaced by vehicle text per stop,
	 * carrying the last non-empty text forward to later stops that have times but no vehicles.
	 * Returns false after printing any exception.
	 */
	public boolean updateRouteEstimates(String agency, String routeId, JSONArray json) {
		try {
			ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(routeId);
			HashMap<String, Integer> directionPriority = new HashMap<String, Integer>();
			HashMap<String, Integer> directionHighestStopSeq = new HashMap<String, Integer>();

			Long ts = System.currentTimeMillis();

			HashMap tripPlateId = new HashMap();
			HashMap tripPlatformId = new HashMap();
			HashMap busScheduleMap = buildStopTimeMap(routeId, siList, json, directionPriority, directionHighestStopSeq, tripPlateId, tripPlatformId);

			Long ts2 = System.currentTimeMillis();
			if (debug)
				System.out.println("Total ParseBusScheduleInsied: " + (ts2 - ts));

			ts = System.currentTimeMillis();
			// By default, vehicles come from the trip-to-vehicle map filled during the realtime
			// call; when it is empty and the agency is not "hel", a stop-to-vehicle map is fetched
			// instead, but JSON-feed routes always use the former.
			HashMap stopVehicles = tripPlateId;
			if (!agency.equals("hel") && tripPlateId.size() == 0) {
				stopVehicles = RealtimeFeedClient.getVehicleStopMap(routeId, tripPlatformId);
			}

			if (RealtimeFeedClient.isJsonFeed(routeId)) {
				stopVehicles = tripPlateId;
			}

			ts2 = System.currentTimeMillis();

			if (debug)
				System.out.println("downloadGTFSRouteVehicle: " + (ts2 - ts));

			String orgEstiText = "";
			HashMap<String, String> estimates = new HashMap<String, String>();
			EstimateTimeInfo.clear(routeId);

			for (int i = 0; i < siList.size(); i++) {
				StopInfo si = siList.get(i);
				String retStr = (String) busScheduleMap.get(si.stopId + "@" + si.sequenceNo);
				// a stop without upcoming times ("##") counts as one without data
				if (retStr == null || retStr.startsWith("##")) {
					Integer highestStopSeq = directionHighestStopSeq.get(si.goBack);
					if (highestStopSeq != null && highestStopSeq == 0) {
						EstimateTimeInfo.insertSingaporeEstimateTime(routeId, si.stopId, "", "", "", -1, null);
					} else if (directionPriority.get(si.goBack) != null) {
						EstimateTimeInfo.insertSingaporeEstimateTime(routeId, si.stopId, "", "", "", -1, null);
					}
					continue;
				}

				String[] timeMisc = retStr.split("##");
				String timeStampStr = timeMisc[0];
				String[] vehicleMisc = timeMisc[1].split("@@");
				HashSet<String> vehicles = (HashSet<String>) stopVehicles.get(si.stopId);
				String vehiclesStr = "";
				// For stops other than the first, up to three vehicles are listed, newline-joined,
				// in HashSet iteration order; at the first stop, only the vehicle of the first
				// trip is added, and only when it is in that stop's set.
				if (si.sequenceNo != 1 && vehicles != null) {
					int count = 0;
					for (String vehicle : vehicles) {
						if (!vehiclesStr.isEmpty()) {
							vehiclesStr += "\n";
						}
						vehiclesStr += vehicle;
						count++;
						if (count == 3)
							break;
					}
				}
				String[] timeStamps = timeStampStr.split(",");
				String estimateFirstMinuteStr = "";
				int estimateFirstMinuteInt = -1;
				StringBuilder estTimeStr = new StringBuilder();
				String platePrintStr = "";
				for (int j = 0; j < timeStamps.length; j++) {
					String currPlate = vehicleMisc[j];
					if (si.sequenceNo == 1 && vehicles != null && j == 0) {
						try {
							String tripVehicle = (String) tripPlatformId.get(currPlate);
							if (!currPlate.equals("null") && (tripVehicle != null) && !tripVehicle.equals("null") && vehicles.contains(tripVehicle)) {
								vehiclesStr += tripVehicle;
							}
						} catch (Exception ex) {
						}
					}
					String timeStampVal = timeStamps[j];
					String estimateFirstMinuteStr2 = timeStampVal;
					int estimateFirstMinuteInt2 = -98;
					// Values without ':' are realtime minutes and become seconds, e.g. "4" gives
					// 240; non-numeric ones become -1 with empty text, while clock times keep -98
					// and their text.
					if (!timeStampVal.contains(":")) {
						try {
							estimateFirstMinuteInt2 = Integer.parseInt(timeStampVal) * 60;
							estimateFirstMinuteStr2 = "";
						} catch (Exception ex) {
							estimateFirstMinuteInt2 = -1;
							estimateFirstMinuteStr2 = "";
						}
					}

					String bigStart = "";
					String bigEnd = "";

					// The first time is shown enlarged and becomes the stored first value.
					if (j == 0) {
						bigStart = "<big><big>";
						bigEnd = "</big></big>";
						estimateFirstMinuteStr = estimateFirstMinuteStr2;
						estimateFirstMinuteInt = estimateFirstMinuteInt2;
					}

					if (!estTimeStr.toString().isEmpty()) {
						estTimeStr.append("<br>");
					}

					String platformId = "-";
					try {
						platformId = (String) tripPlatformId.get(currPlate);
					} catch (Exception ex) {
					}

					if (platformId == null || platformId.isEmpty())
						platformId = "-";

					// Embeds a hidden marker trip@minutes-or-text@platform, e.g. trip T9, 240
					// seconds and platform 2 give "<!--@T9@4@2@-->"; parsePlatformEntries and
					// getPlatformEstimates read these markers back.
					String tmpPlatStr = "<!--@" + currPlate + "@" + ((estimateFirstMinuteInt2 >= 0) ? ("" + estimateFirstMinuteInt2 / 60 + "") : estimateFirstMinuteStr2) + "@" + platformId + "@-->";
					// Later times build "xxx@value" pieces joined by "@@"; second and third values
					// 7 and "10:05" give "xxx@7@@xxx@10:05".
					if (j > 0) {
						if (!platePrintStr.isEmpty()) {
							platePrintStr += "@@";
						}
						platePrintStr += "xxx@";
					}
					// A negative value means a clock time or an unparsed value, shown as text;
					// otherwise minutes are rounded, e.g. 240 / 60.0 gives "4 min".
					if (estimateFirstMinuteInt2 < 0) {
						estTimeStr.append("<font color=\"#99ff99\">\u25cf " + tmpPlatStr + "</font>" + "<b><font color=\"#0000aa\">" + bigStart + estimateFirstMinuteStr2 + bigEnd + "</font></b>");
						if (j > 0) {
							platePrintStr += estimateFirstMinuteStr2;
						}
					} else {
						estTimeStr.append("<font color=\"#99ff99\">\u25cf " + tmpPlatStr + "</font>" + "<b><font color=\"#0000aa\">" + bigStart + Math.round(estimateFirstMinuteInt2 / 60.0) + bigEnd + " min</font></b>");
						if (j > 0) {
							platePrintStr += Math.round(estimateFirstMinuteInt2 / 60.0);
						}
					}

				}
				String estimateText = vehiclesStr;
				// The stored text becomes "vehicles<>later times", with "null" standing in for an
				// empty vehicle list.
				if (appendExtraInfo && !platePrintStr.isEmpty()) {
					String vehiclesPrefix = vehiclesStr;
					if (vehiclesPrefix.isEmpty())
						vehiclesPrefix = "null";
					estimateText = vehiclesPrefix + "<>" + platePrintStr;
				}
				EstimateTimeInfo.insertSingaporeEstimateTime(routeId, si.stopId, estimateText, estimateFirstMinuteStr, estimateFirstMinuteStr, estimateFirstMinuteInt, estTimeStr.toString());
				if (!vehiclesStr.isEmpty()) {
					estimates.put(si.stopId, vehiclesStr);
					if (debug)
						System.out.println(si.stopId + " " + vehiclesStr);
				} else if (!orgEstiText.isEmpty()) {
					estimates.put(si.stopId, orgEstiText);
					if (debug)
						System.out.println(si.stopId + " " + orgEstiText);
				}

				if (!vehiclesStr.isEmpty()) {
					orgEstiText = vehiclesStr;
				}
			}
			// The plate map is replaced only after every stop has been processed.
			EstimateTimeInfo.clearEstimatePlateNum(routeId);
			EstimateTimeInfo.setEstimatePlateNum(routeId, estimates);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * routeId may join several routes with '@'; all share the agency taken from its first three
	 * characters, and one request carries the ids comma-joined. The extra wait starts at 4000 ms
	 * and grows by 3000 per route, so two routes give 10000. Returns false when the download or
	 * parsing fails or any route update fails; the given stopStatus and lock replace the instance
	 * fields.
	 */
	public boolean downloadAndProcessRoutes(String routeId, HashMap stopStatus0, Object lock0, int timeout) {
		this.stopStatus = stopStatus0;
		this.lock = lock0;

		RealtimeFeedClient.verbose = debug;

		String agency = routeId.substring(0, 3);
		String[] routeList = routeId.split("@");

		String requestRouteId = "";
		String requestGoBack = "";
		int extraWaitMs = 4000;
		for (String rI : routeList) {
			if (!requestRouteId.isEmpty()) {
				requestRouteId += ",";
			}
			requestRouteId += rI;

			if (RealtimeFeedClient.isJsonFeed(rI)) {
				String direction = getTerminalStopPair(rI);
				if (!requestGoBack.isEmpty()) {
					requestGoBack += ",";
				}
				requestGoBack += direction;
			}

			extraWaitMs += 3000;
		}
		// From here routeId holds the encoded comma list; agency was derived before the
		// reassignment.
		routeId = URLEncoder.encode(requestRouteId);

		Date cTime = new Date();

		String nowTimeH = "00";
		String nowTimeM = "00";
		nowTimeH = String.format("%02d", cTime.getHours());
		nowTimeM = String.format("%02d", cTime.getMinutes());
		String key = "&ts=" + nowTimeH + ":" + nowTimeM;
		String zz = DbClient.getQueryExtra();
		String url = HttpHelper.buildUrl(UrlPrefixProvider.getPrefix() + DbClient.getHostSegment() + "zz*getBusScheduleGFTS" + DbClient.getPathSegment());
		String response = null;
		JSONArray json = null;

		url = url + "?routeid=" + routeId + "&version=3.0" + key + zz;
		response = HttpHelper.downloadWithTimeout(url, timeout, extraWaitMs);
		if (response == null)
			return false;
		// With debug on, the last request and response are kept for inspection.
		if (debug) {
			lastRequestUrl = url;
			lastResponse = response;
		}

		try {
			json = new JSONArray(response);
		} catch (Exception ex) {
		}
		if (json == null)
			return false;

		boolean success = true;

		for (String rI : routeList) {
			if (!updateRouteEstimates(agency, rI, json)) {
				success = false;
			}
		}

		// Only after all routes have been updated are their entries marked in stopStatus.
		if (stopStatus != null && lock != null) {
			for (String rI : routeList) {
				markStopArrived(rI);
			}
		}

		return success;
	}

	/**
	 * For each of directions "0" and "1", takes the id part (after three characters, before the
	 * first '_') of the record with the lowest sequence number and joins the two with '_'. A
	 * direction without records contributes "null", e.g. "12_null", and a failure returns null.
	 */
	public String getTerminalStopPair(String routeId) {
		try {
			ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(routeId);
			String goBack0 = null;
			String goBack1 = null;
			int index0 = 99999;
			int index1 = 99999;

			for (StopInfo si : siList) {
				if (si.goBack.equals("0")) {
					if (si.sequenceNo < index0) {
						index0 = si.sequenceNo;
						String[] misc = si.stopId.substring(3).split("_");
						goBack0 = misc[0];
					}
				} else if (si.goBack.equals("1")) {
					if (si.sequenceNo < index1) {
						index1 = si.sequenceNo;
						String[] misc = si.stopId.substring(3).split("_");
						goBack1 = misc[0];
					}
				}
			}

			return goBack0 + "_" + goBack1;
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Status per route id, shared with callers that pass their own map to
	 * downloadAndProcessRoutes; markStopArrived only updates keys already present.
	 */
	public HashMap stopStatus = new HashMap();
	/**
	 * Monitor guarding stopStatus; callers that pass the same object share the lock.
	 */
	public Object lock = new Object();

	/**
	 * Runs PlatformEstimatesTask on a new single-thread pool and blocks until it finishes, so the
	 * caller waits the full task time; null is returned if the task throws or the wait is
	 * interrupted.
	 */
	public HashMap getPlatformEstimatesAsync(final StopInfo si, int index) {
		ExecutorService es = Executors.newFixedThreadPool(1);
		Future valueFromInnerTask = es.submit(new PlatformEstimatesTask(this, si, index));
		HashMap result = null;
		try {
			result = (HashMap) valueFromInnerTask.get();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		es.shutdown();
		return result;
	}

	/**
	 * Refreshes estimates for routeId, then returns stopId to seconds until arrival for vehicle
	 * plateNum: known estimates first, then later stops in the same direction after the last
	 * estimated one, extrapolated from scheduled travel times. E.g. a last estimate of 300 s at
	 * travel time 10 and a next stop at 16 give (16 - 10) + 300 / 60 = 11 minutes, stored as 660.
	 * Returns what was gathered when no estimate or travel time is found, or on error.
	 */
	public HashMap estimateTravelTimes(String routeId, String plateNum) {
		String goBack = "";
		HashMap result = new HashMap();
		try {
			new DownloadEstimateTime().downloadArrivalTimeKernel(routeId, "", true);

			if (debug)
				EstimateTimeInfo.printEstimateTime();

			HashMap getPlateNumEstimateTime = EstimateTimeInfo.getPlateNumEstimateTime(routeId, plateNum);
			ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
			HashMap scheduleTravelTime = buildStopTravelTimes(stopInfoList, ScheduleDownloader.getBusSchedule2(new String[] { routeId }));
			if (debug)
				System.out.println(scheduleTravelTime);
			Integer lastTravelTime = null;
			int lastArrivalTime = 0;
			int lastIndex = -1;
			for (int i = 0; i < stopInfoList.size(); i++) {
				StopInfo si = stopInfoList.get(i);
				if (getPlateNumEstimateTime.containsKey(si.stopId)) {
					int estTime = (Integer) getPlateNumEstimateTime.get(si.stopId);
					lastArrivalTime = estTime;
					result.put(si.stopId, estTime);
					if (debug)
						System.out.println(si.sequenceNo + " " + si.stopId + " " + si.name() + " " + estTime / 60);
					lastTravelTime = (Integer) scheduleTravelTime.get(si.stopId);
					lastIndex = i;

					// The direction of the last estimated stop limits which later stops are
					// extrapolated.
					goBack = si.goBack;
				}
			}
			if (debug)
				System.out.println("LastTravelTime: " + lastTravelTime + " , lastArrivalTime: " + lastArrivalTime);
			if (lastIndex == -1)
				return result;
			if (lastTravelTime == null)
				return result; // failed to get estimation travel time...
			// use scheduleTravelTime to estimate rest of stops of this bus
			for (int i = lastIndex + 1; i < stopInfoList.size(); i++) {
				StopInfo si = stopInfoList.get(i);
				if (!si.goBack.equals(goBack))
					continue;
				Integer currTravelTime = (Integer) scheduleTravelTime.get(si.stopId);
				if (currTravelTime != null) {
					int est = currTravelTime.intValue() - lastTravelTime.intValue();
					int estArriveTime = est + lastArrivalTime / 60;
					result.put(si.stopId, estArriveTime * 60);
					if (debug)
						System.out.println("USETRAVELTIME:" + si.sequenceNo + " " + si.stopId + " " + si.name() + " " + estArriveTime);
				}
			}
		} catch (Exception ex) {
		}

		return result;

	}

	/**
	 * Same blocking single-thread pattern as getPlatformEstimatesAsync, with RouteEstimatesTask.
	 */
	public HashMap getRouteEstimatesAsync(final String routeId, String plateNum) {
		ExecutorService es = Executors.newFixedThreadPool(1);
		Future valueFromInnerTask = es.submit(new RouteEstimatesTask(this, routeId, plateNum));
		HashMap result = null;
		try {
			result = (HashMap) valueFromInnerTask.get();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		es.shutdown();
		return result;
	}

	/**
	 * Under the lock, sets status 1 only for keys already present; absent keys are not added.
	 */
	public void markStopArrived(String plate) {
		synchronized (lock) {
			Integer oldStatus = (Integer) stopStatus.get(plate);
			if (oldStatus != null) {
				stopStatus.put(plate, 1);
			}
		}
	}

	/**
	 * Fetches realtime estimates for the route and returns, for one trip or platform id, a map
	 * from agency plus stop key to seconds, e.g. "5" minutes gives 300. The offset comes from
	 * timezoneOffsets, defaulting to 1; non-numeric values are skipped and an unknown id gives an
	 * empty map.
	 */
	public HashMap getStopTimes(String routeId, String platformId) {
		HashMap busScheduleMap = new HashMap();

		try {
			String agency = routeId.substring(0, 3);
			Integer timezoneOffset = timezoneOffsets.get(agency);

			if (timezoneOffset == null)
				timezoneOffset = 1;

			HashMap routeVehicles = new HashMap();
			HashMap tripPlatformId = new HashMap();
			HashMap stopScheduleList = RealtimeFeedClient.getRealtimeEstimates(routeId, routeVehicles, timezoneOffset, null, tripPlatformId);

			HashMap<String, String> stopContent = (HashMap<String, String>) stopScheduleList.get(platformId);
			if (stopContent == null)
				return busScheduleMap;

			Set<String> keyStopContent = stopContent.keySet();
			for (String key : keyStopContent) {
				String minutes = stopContent.get(key);
				try {
					busScheduleMap.put(agency + key, Integer.parseInt(minutes) * 60);
				} catch (Exception e) {
				}
			}
		} catch (Exception ex) {

		}

		return busScheduleMap;
	}

	/**
	 * Turns on timing and stop printouts, keeps the last request and response, and is copied to
	 * RealtimeFeedClient.verbose.
	 */
	public boolean debug = false;
	public String pendingQuery = "";
	public String lastRequestUrl = "";
	public String lastResponse = "";
}
