/*
 * Fetches live departures for one route at one stop and turns up to three matching events into
 * HTML estimate rows stored through EstimateTimeInfo. It also downloads the traffic-camera list,
 * either as map items or written to a file. fetchEstimates is the entry point: routes whose
 * company is not bus-type go to BusScheduleEstimator, and the rest get a departure-monitor URL
 * passed to downloadAndStoreEstimates. Either way, the caller's pending-request entry is then
 * flagged under the caller's lock. API-key rotation, timeouts and a 30-second per-stop-location
 * response cache are static, so they are shared by every instance.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusEstimateDownloader {
	public static final String byteOrderMark = "\uFEFF";
	
	private static final String userAgent = "Mozilla/5.0";
	/**
	 * Keys for the camera and raw-departure requests; setApiKeys replaces them from a
	 * comma-separated list.
	 */
	public static String[] apiKeys = {"YOUR_API_KEY"};
	/**
	 * Keys used only for the departure download in downloadAndStoreEstimates.
	 */
	public static String[] backupApiKeys = {"YOUR_BACKUP_API_KEY"};
	
	/**
	 * When true, both key pickers cycle through their arrays in order instead of picking at
	 * random.
	 */
	public static boolean roundRobin = false;
	/**
	 * One counter shared by nextApiKey and nextBackupApiKey, so alternating calls advance the same
	 * position across both arrays.
	 */
	public static int roundRobinIndex = 0;
	public static int maxCount = 500;
	
	/**
	 * Time of the last successful download, keyed by stop location id; with cachedEvents it forms
	 * the 30-second cache.
	 */
	static HashMap lastDownloadTimes = new HashMap();
	/**
	 * Parsed stopEvents array per stop location id; an entry is written only together with a
	 * lastDownloadTimes entry.
	 */
	static HashMap cachedEvents = new HashMap();
	static boolean useCache = true;
	/**
	 * Set false when a download starts and true only when event processing completes; early
	 * returns leave it false.
	 */
	public boolean finished = false;
	public boolean verbose = false;
	
	/**
	 * Connect and read timeouts in milliseconds, applied only to the departure download
	 * connection.
	 */
	static int connectTimeout = 1000;
	static int readTimeout = 5000;
	
	String regionCode = "sin";
	HashMap routeLookup = new HashMap();
	HashMap stopLookup = new HashMap();
	HashMap tripLookup = new HashMap();
	HashMap directionLookup = new HashMap();
	public String statusText = "";
	
	/**
	 * Returns one entry of apiKeys; synchronized on the class so the shared round-robin counter is
	 * updated by one caller at a time.
	 */
	public static synchronized String nextApiKey()
	{
		try
		{
			// Randomly pick up one key
			double offset = apiKeys.length;
			// Math.random() is below 1, so the product truncates to an index from 0 to length-1;
			// an empty array makes the lookup throw.
			int newIndex = (int) (Math.random() * offset);
			if (newIndex >= offset)
				newIndex = 0;
			// Round robin overrides the random pick: with 3 keys and a counter of 2, key 2 is
			// returned and the counter wraps from 3 back to 0.
			if (roundRobin)
			{
				newIndex = roundRobinIndex % (int) offset;
				roundRobinIndex = newIndex + 1;
				if (roundRobinIndex == offset)
					roundRobinIndex = 0;
			}
			return apiKeys[newIndex];
		}finally
		{
		
		}
	}
	/**
	 * Values are in milliseconds and only affect later departure downloads.
	 */
	public static void setTimeouts(int connect, int read)
	{
		connectTimeout = connect;
		readTimeout = read;
	}
	/**
	 * A null argument throws inside the try and leaves the current keys unchanged; an empty string
	 * yields one empty key, because split never returns an empty array here.
	 */
	public static void setApiKeys(String key)
	{
		try
		{
			// Interior empty entries such as in "a,,b" are kept as empty keys, while trailing
			// empty entries are dropped by split.
			String[] parts = key.split(",");
			if (parts.length > 0)
			{
				apiKeys = new String[parts.length];
				for(int i=0;i<parts.length;i++)
				{
					apiKeys[i] = parts[i];
				}
			}
		}catch(Exception ex)
		{}
	}
	/**
	 * Manual run: prints time-zone debug output, loads the Sydney bus database, then fetches and
	 * prints estimates for one fixed route stop.
	 */
	public static void main(String[] args)
	{
		debugTimeZones();
		
		BusEstimateDownloader downloader = new BusEstimateDownloader();
		downloader.verbose = true;
	
		// Parse the file so these route ids could be initialized
		ReadBusInfoDB.initialize("citydb/bussydney","en");
		
		// Route stop ids are routeId, stopLocationId and stopId joined by "&", which is the form
		// fetchEstimates splits.
		String id = "syd61-80-sj2-1&syd2263148&syd2263148_0";
		HashMap pendingRequests = new HashMap();
		Object lock = new Object();
		downloader.fetchEstimates(id, pendingRequests, lock);
		
		EstimateTimeInfo.printEstimateTime();
	}
	/**
	 * Same selection as nextApiKey but over backupApiKeys, advancing the same roundRobinIndex.
	 */
	public static synchronized String nextBackupApiKey()
	{
		try
		{
			// Randomly pick up one key
			double offset = backupApiKeys.length;
			int newIndex = (int) (Math.random() * offset);
			if (newIndex >= offset)
				newIndex = 0;
			if (roundRobin)
			{
				newIndex = roundRobinIndex % (int) offset;
				roundRobinIndex = newIndex + 1;
				if (roundRobinIndex == offset)
					roundRobinIndex = 0;
			}
			return backupApiKeys[newIndex];
		}finally
		{
		
		}
	}
	public static void setBackupApiKeys(String key)
	{
		try
		{
			String[] parts = key.split(",");
			if (parts.length > 0)
			{
				backupApiKeys = new String[parts.length];
				for(int i=0;i<parts.length;i++)
				{
					backupApiKeys[i] = parts[i];
				}
			}
		}catch(Exception ex)
		{}
	}
	/**
	 * Returns whole seconds from now until a UTC timestamp such as "...T21:05:00Z". The result is
	 * negative for past times and 0 when parsing fails, so a bad string cannot be told apart from
	 * "due now".
	 */
	public static long secondsUntil(String utcTimeString)
	{
		long result = 0;
		try
		{
			// Get current timestamp
			Date dateNow = Calendar.getInstance().getTime();
			
			// Get timestamp in UTC
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			// The formatter treats the trailing Z as a literal, so the zone must be set here for
			// the text to be read as UTC.
			sdf.setTimeZone(TimeZone.getTimeZone("GMT/UTC"));
			
			Date arrivalUTC = sdf.parse(utcTimeString);
			
			// Integer division truncates toward zero: 1999 ms gives 1 second and -1999 ms gives
			// -1.
			long milliSecondsToGo = arrivalUTC.getTime() - dateNow.getTime();
			
			result = milliSecondsToGo / 1000;
			
		}catch(Exception ex)
		{}
		return result;
	}
	/**
	 * Diagnostic only: prints a fixed timestamp shifted by ten hours and reads the current month,
	 * day and hour in the Australia/Sydney zone; any exception is swallowed.
	 */
	public static void debugTimeZones()
	{
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			Date operationUTC = sdf.parse("2019-06-23T21:05:00Z");
			
			// No zone is set on this formatter, so the fixed string is parsed in the JVM default
			// zone before the ten-hour shift.
			long newTimeInMs = operationUTC.getTime();
			
			// Convert to Australia/Sydney time zone
			newTimeInMs += 10 * 3600 * 1000;
			
			Date opSydney = new Date(newTimeInMs);
			
			int month = opSydney.getMonth();
			int date = opSydney.getDate();
			
			System.out.println(opSydney.toString());
			
			// Enforce Australia/Sydney time zone
			Calendar dateNow = Calendar.getInstance();
			dateNow.setTimeZone(TimeZone.getTimeZone("Australia/Sydney"));
			
			int month2 = dateNow.get(Calendar.MONTH);
			
			int date2 = dateNow.get(Calendar.DATE);
			
			int h = dateNow.get(Calendar.HOUR_OF_DAY);
			
		}catch(Exception ex)
		{}
		
	}
	/**
	 * Converts a UTC timestamp to "HH:mm" and appends " MM/dd" when the departure falls on another
	 * day of the month than today; returns an empty string when parsing fails.
	 */
	public static String formatDepartureTime(String utcTimeString)
	{
		String result = "";
		try
		{
			Calendar calNow = Calendar.getInstance();
			
			// Get timestamp in UTC
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT/UTC"));
			
			Date dateNow = calNow.getTime();
			
			Date arrivalUTC = sdf.parse(utcTimeString);
			
			// The deprecated Date getters use the JVM default time zone, so the UTC instant is
			// shown as local clock time.
			result = String.format("%02d:%02d", arrivalUTC.getHours(), arrivalUTC.getMinutes());
			
			// Only the day of the month is compared, so a departure exactly one month ahead on the
			// same day number gets no date suffix.
			if (dateNow.getDate() != arrivalUTC.getDate())
			{
				result += " " + String.format("%02d/%02d", arrivalUTC.getMonth() + 1, arrivalUTC.getDate());
			}
		}catch(Exception ex)
		{}
		return result;
	}
	
	/**
	 * Manual run: fetches and prints estimates for every stop of one fixed route, building each id
	 * from the stop's location id and stop id; it expects ReadBusInfoDB to be initialized already.
	 */
	public static void printStopEstimates()
	{
		BusEstimateDownloader downloader = new BusEstimateDownloader();
		
		ArrayList list = ReadStopInfo.getStopInfoByRouteId("syd67-11-sj2-1");
		for(int i=0;i<list.size();i++)
		{
			StopInfo stopInfo = (StopInfo)list.get(i);
			
			String stopId = stopInfo.stopId;
			String id = "syd67-11-sj2-1" + "&" + stopInfo.stopLocationId + "&" + stopId;
			HashMap pendingRequests = new HashMap();
			Object lock = new Object();
			downloader.fetchEstimates(id, pendingRequests, lock);
			
			EstimateTimeInfo.printEstimateTime();
		}
	}
	/**
	 * Prints each distinct agency prefix found in the loaded route ids.
	 */
	public static void printRouteIds()
	{
		// Parse the file so these route ids could be initialized
		ReadBusInfoDB.initialize("citydb/bussydney","en");
		
		HashSet routeIds = ReadBusInfoDB.allRouteIdList;
		
		HashMap stopCache = new HashMap();
		HashSet ops = new HashSet();
		HashSet agencies = new HashSet();
		
		for(Iterator itr = routeIds.iterator();itr.hasNext();)
		{
			String routeId = (String) itr.next();
			
			// The agency is the text before the first dash, e.g. "syd61-80-sj2-1" gives "syd61".
			String[] parts = routeId.split("-");
			String agencyName = parts[0];
			agencies.add(agencyName);
		}
		
		for(Iterator itr = agencies.iterator();itr.hasNext();)
		{
			String agencyId = (String) itr.next();
			System.out.println(agencyId);
		}
	}
	/**
	 * Guesses a departure's direction from which end of the route its destination text resembles
	 * more. A closer match to the route's destination means "0" and anything else, ties included,
	 * means "1". The guess is compared with the suffix after "_" in lookFor.
	 */
	public boolean matchesDirection(RouteInfo route, String lookFor, String destination)
	{
		try
		{
			HashMap destCounts = Util.stringCount(route.destination.toLowerCase());
			HashMap departureCounts = Util.stringCount(route.departure.toLowerCase());
			
			HashMap transportCounts = Util.stringCount(destination.toLowerCase());
			
			double s1 = Util.stringSimilarity(destCounts, transportCounts);
			double s2 = Util.stringSimilarity(departureCounts, transportCounts);
			
			String pickGoBackFlag = s1 > s2 ? "0" : "1";
			// For a stop id like "syd2263148_0" this is "0"; an id without "_" throws, and the
			// catch then accepts the departure.
			String wantGoBackFlag = lookFor.split("_")[1];
			
			if (!wantGoBackFlag.equals(pickGoBackFlag))
				return false;
		}catch(Exception ex)
		{}
		// Reached on a match and on any exception, including a null route, so the method errs
		// toward accepting.
		return true;
	}
	/**
	 * Downloads departures for one stop location (or reuses cached ones), keeps those belonging to
	 * this route and direction, and stores up to three formatted rows. It returns true when no
	 * data is available too, after storing an empty estimate. It returns false on JSON errors
	 * during formatting and on any other exception, such as a route id with fewer than three dash
	 * parts.
	 */
	public boolean downloadAndStoreEstimates(String routeStopId, String fakeUrl, String realUrl, String routeDirection)
	{
		finished = false;
		
		boolean result = false;
		HttpsURLConnection con = null;
	
		try
		{
			ReadBusInfoDB.log("Download RouteIdStopId: " + routeStopId);
			
			JSONArray stopEvents = null;
			
			// routeStopId has the format
			// routeId + "&" + stopLocationId + "&" + stopId
			// such as syd61-80-sj2-1&syd2263148&syd2263148_0
			
			String[] idParts = routeStopId.split("&");
			String routeId = idParts[0];
			
			// Builds the fragment that departure transport ids must contain. For "syd61-80-sj2-1":
			// the "sj2" part is blanked, "80" is padded to "080" and the agency is "61", giving
			// ":61080:".
			String[] routeParts = routeId.split("-");
			
			if (routeParts[2].startsWith("sj"))
			{
				routeParts[2] = "";
			}
			
			try
			{
				routeParts[1] = String.format("%03d", Integer.parseInt(routeParts[1]));
			}catch(Exception ex) {}
			
			// Drops the three-letter region prefix. A one-digit agency is padded, so
			// "syd0-461-sj2-1" gives ":00461:".
			String agencyName = routeParts[0].substring(3);
			
			try
			{
				if (agencyName.length() == 1)
					agencyName = String.format("%02d", Integer.parseInt(agencyName));
			}catch(Exception ex) {}
			
			String goodPrefix = ":" + agencyName + routeParts[1] + ":" + routeParts[2];
			
			String stopLocationId = idParts[1];
			String stopId = idParts[2];
			
			String direction = "";
			try
			{
				// The direction is the stop id's suffix after "_"; it stays empty when there is
				// none.
				String[] parts = stopId.split("_");
				direction = parts[1];
			}catch(Exception ex) {}
			
			ArrayList stopsInfo = ReadStopInfo.getStopInfoByRouteId(routeId);
			String[] directions = {"0", "1"};
			
			int goodDirectionCount = 0;
			
			// Counts how many of the two directions have a stop at this stop location; only when
			// both do are departures filtered by direction below.
			for(int i=0;i<2;i++)
			{
				String wantGoBack = directions[i];
				
				for(int k=0;k<stopsInfo.size();k++)
				{
					StopInfo stopInfo = (StopInfo) stopsInfo.get(k);
	
					if (stopInfo.goBack.equals(wantGoBack) && stopInfo.stopLocationId.equals(stopLocationId))
					{
						goodDirectionCount ++;
						break;
					}
				}
			}
			
			boolean bothDirectionsExist = goodDirectionCount >= 2;
			
			boolean needDownload = true;
			
			// Cache for 30 seconds
			Date lastDownloadTime = (Date) lastDownloadTimes.get(stopLocationId);
			
			// Cache hits skip the network entirely; the cache is keyed by stop location only, so
			// different routes at the same location share one response and are separated by the
			// filters below.
			if (useCache)
			{
				if (lastDownloadTime != null)
				{
					long diff = new Date().getTime() - lastDownloadTime.getTime();
					
					if (diff < 30 * 1000)
					{
						ReadBusInfoDB.log("Use Cache: " + stopLocationId);
						
						stopEvents = (JSONArray) cachedEvents.get(stopLocationId);
						
						needDownload = false;
					}
				}
			}
			
			if (needDownload)
			{
				if (verbose)
					System.out.println("[BUS] Downloading ...." + realUrl);
				
				ReadBusInfoDB.log("Downloading..." + realUrl);
				
				con = (HttpsURLConnection) (new URL(realUrl)).openConnection();
	
				// optional default is GET
				con.setRequestMethod("GET");
				//add request header
		
			    con.setRequestProperty("accept", "application/json");
			    
			    // The departure request uses the backup key pool, unlike the camera and
			    // raw-departure requests.
			    String key = nextBackupApiKey();
			   
				con.setRequestProperty("Authorization","apikey " + key);
				
				// add request header
				con.setRequestProperty("User-Agent", userAgent);
		
				// Without these, getResponseCode could block on a slow server far longer than the
				// configured limits.
				con.setConnectTimeout(connectTimeout);
				con.setReadTimeout(readTimeout);
				
				int responseCode = con.getResponseCode();
				
				if (responseCode == 200)
				{
					InputStream is = con.getInputStream();
					
					InputStreamReader isReader = new InputStreamReader(is);
					
					BufferedReader bufferedReader = new BufferedReader(isReader);
					String line;
					StringBuilder sb = new StringBuilder();
		
					while((line = bufferedReader.readLine()) != null)
					{
						sb.append(line);
					}
					bufferedReader.close();
					isReader.close();
					is.close();
					
					if (verbose)
						System.out.println(sb.toString());
					
					ReadBusInfoDB.log(sb.toString());
					
					String json_response = sb.toString();
					
					try
					{
						JSONObject json_stop = new JSONObject(json_response);
						stopEvents = json_stop.getJSONArray("stopEvents");
					}catch(Exception ex)
					{
						try
						{
							// Retry without the lineType fields
							json_response = json_response.replaceAll(",?\"lineType\":\".*?\"", "");
							
							// Second attempt after removing every "lineType":"..." pair, with its
							// leading comma; the lazy match stops at the next quote. If this also
							// fails, the response is treated as no data.
							JSONObject json_stop = new JSONObject(json_response);
							stopEvents = json_stop.getJSONArray("stopEvents");
							
							try
							{
								if (verbose)
									System.out.println(json_response);
							}catch(Exception ex1)
							{}
						}catch(Exception ex1)
						{
							stopEvents = null;
						}
					}
					
					// Only parsed arrays are cached, so a failed download is retried on the next
					// call instead of being served from cache.
					if (stopEvents != null)
					{
						lastDownloadTimes.put(stopLocationId, new Date());
						cachedEvents.put(stopLocationId, stopEvents);
					}
				} else
				{
					if (verbose)
						System.out.println("No file to download. Server replied HTTP code: " + responseCode);
				}
				
				con.disconnect();
			}
			
			// No data found
			// Store an empty estimate so that the stop is still in the database
			if (stopEvents == null)
			{
				// Non-200 replies, parse failures and missing stopEvents all end here with an
				// empty row and a true result, but finished is not set.
				EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopId, null, null, null, -1, null);
				return true;
			}
			
			try
			{
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
				
				String routeName = "";
				// A null route leaves the name empty, so only events whose transport number is
				// also empty pass the next filter.
				if (routeInfo != null)
					routeName = routeInfo.name;
				
				StringBuilder estimateText = new StringBuilder();
				
				boolean hasEstimates = false;
				
				// Number of estimates listed so far (at most 3)
				int estimateCount = 0;
				
				int estimateMinutes = -1;
				String estimateDeparture = "";
				
				// Stops after three accepted departures; rejected events do not count toward the
				// limit.
				for(int i=0;i<stopEvents.length() && estimateCount < 3;i++)
				{
					JSONObject one = stopEvents.getJSONObject(i);
					
					JSONObject transportation = one.getJSONObject("transportation");
					
					String transportName = transportation.getString("number");
					
					// The first filter is by the route's short name; the second, the id prefix,
					// separates different routes that share a name.
					if (!transportName.equals(routeName))
						continue;
					
					String transportId = transportation.getString("id");
					
					if (verbose)
						System.out.println(goodPrefix + " <-> " + transportId);
					
					if (!transportId.contains(goodPrefix))
						continue;
					
					String dateString = "";
					String tripId = "";
					
					int minutesToGo = -3;
					
					// Get realtime trip ID
					try
					{
						// A missing RealtimeTripId leaves tripId empty, which disables the trip
						// suffix and makes the direction lookup use an empty id.
						tripId = one.getJSONObject("properties").getString("RealtimeTripId");
					}catch(Exception ex) {}
					
					boolean wrongBusInfo = false;
					
					if (verbose)
						System.out.println("TripId: " + tripId);
					
					JSONObject destination = transportation.getJSONObject("destination");
					String destName = destination.getString("name");
					
					// When the stop location serves only one direction, every name-and-prefix
					// match is accepted.
					if (bothDirectionsExist)
					{
						// A direction known for the trip wins; otherwise an empty destination is
						// accepted and a named destination falls back to text similarity.
						String defaultDirection = ReadBusInfoDB.getTripDirection(normalizeId(tripId));
						
						boolean canUse = false;
						
						if (defaultDirection != null)
						{
							canUse = defaultDirection.equals(direction);
						}else
						{
							if (destName.isEmpty())
								canUse = true;
							else
							{
								canUse = matchesDirection(routeInfo, stopId, destName);
							}
						}
						
						if (!canUse)
						{
							wrongBusInfo = true;
						}
					}
					
					if (wrongBusInfo)
					{
						continue;
					}
					
					// Insert the first row with empty estimate
					if (!hasEstimates)
					{
						hasEstimates = true;
						
						// Written once, just before the first accepted departure; if none is
						// accepted, only the final insert below is made.
						EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopId, null, null, null, -1, null);
					}
					
					try
					{
						// minutesToGo actually holds seconds, starting at -3. An unparseable
						// estimate makes secondsUntil return 0, which counts as running and
						// displays "<1 min".
						String str = one.getString("departureTimeEstimated");
						
						minutesToGo = (int) secondsUntil(str);
						
						dateString = formatDepartureTime(str);
					} catch(Exception ex)
					{
					}
					
					try
					{
						String str = one.getString("departureTimePlanned");
						
						// A negative value here, either a missing estimate (-3) or one already
						// past, is replaced by -98 and the planned time. If both times are missing
						// it stays -3 with no date, producing an empty row.
						if (minutesToGo < 0)
						{
							// If there is no estimate, use the timetable schedule
							// In this case, force minutesToGo to a special value
							minutesToGo = -98;
							
							dateString = formatDepartureTime(str);
						}
					}catch(Exception ex) {}
					
					String tripSuffix = "";
					try
					{
						// Trip ids containing a dash or empty ones get no ",Trip:" suffix.
						if (tripId.isEmpty() || tripId.contains("-") || tripId.contains("-"))
						{
							tripSuffix = "";
						} else
						{
							tripSuffix = ",Trip:" + tripId;
						}
					}catch(Exception ex)
					{
					}
					
					String tag1 = "";
					String tag2 = "";
					
					if (estimateCount == 0)
					{
						tag1 = "<big><big>";
					}
					
					if (estimateCount == 0)
					{
						tag2 = "</big></big>";
					}
					
					String oneRow = "";
					
					// out of service, sleep mode
					if (minutesToGo < 0)
					{
						// Planned-only rows are shown only when a time was formatted; the first
						// row gets the destination line and the enlarged tags, and later rows are
						// labelled next2, next3.
						if (!dateString.isEmpty())
						{
							String toText = "";
							
							if (estimateCount == 0)
							{
								toText = "To " + destName + "<br>";
							}
							
							if (estimateCount == 0)
								oneRow = toText + "" +
									"\u25CF <b><font color=\"#0000aa\">" + "Planned depart at: " + tag1 + dateString + tag2 + "</font></b>";
							else
								oneRow = toText + "" +
										"\u25CF next" + (estimateCount+1) + ": <b><font color=\"#0000aa\">" + "Planned depart at: " + dateString + "</font></b>";
						}
					}else // still running ...
					{
						String toText = "";
						
						if (estimateCount == 0)
						{
							toText = "To " + destName + "<br>";
						}
						
						// Up to 60 seconds shows "<1", without the nextN label even on later rows.
						// Longer waits are rounded minutes: 150 s gives Math.round(2.5) = 3 and 89
						// s gives 1.
						if (minutesToGo <= 60)
						{
							oneRow = toText + "" + "\u25CF <b><font color=\"#0000aa\">" + tag1 + "&lt;1" + tag2;
						}else if (estimateCount == 0)
						{
							oneRow = toText + "" + "\u25CF <b><font color=\"#0000aa\">" + tag1 +
									Math.round(minutesToGo / 60.0) +
									tag2;
						} else
						{
							oneRow = toText + "" + "\u25CF next" + (estimateCount+1) + ": <b><font color=\"#0000aa\">" +
									Math.round(minutesToGo / 60.0);
						}
						// Only running rows get the " min" unit and the bracketed departure time;
						// planned rows already carry their time.
						oneRow += " min</font></b>";
						
						String departText = "";
						
						if (!dateString.isEmpty())
						{
							departText = "" + " (" + "Depart at: " + dateString + ")";
						}
						
						oneRow += departText;
					} // still running ...
					
					// Add trip time after here
					oneRow += tripSuffix;
					
					// The first accepted row supplies the stored seconds value (or -3/-98) and
					// departure time; with no accepted rows these stay -1 and "".
					if (estimateCount == 0)
					{
						estimateMinutes = minutesToGo;
						estimateDeparture = dateString;
					}
					
					// <br>
					if (!estimateText.toString().isEmpty())
						estimateText.append("<br>");
					
					// Rows are joined with "<br>" only between them, so there is no leading or
					// trailing break.
					estimateText.append(oneRow);
					
					estimateCount++;
				}
				
				// Store the collected estimates for this stop
				EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopId, 
						"", estimateDeparture, estimateDeparture, estimateMinutes, estimateText.toString());
				
				// The summary row has been written with the first row's values and the joined HTML
				// text.
				result = true;
			}catch(JSONException ex)
			{
				// A missing JSON field aborts formatting, but finished is still set true below.
				result = false;
			}
			
			this.finished = true;
		}catch(Exception ex)
		{
			// Other exceptions, such as malformed ids or network errors, return false and leave
			// finished false.
			return false;
		}finally
		{
			if (con != null)
				con.disconnect();
		}
		return result;
	}
	/**
	 * Entry point: routeStopId must hold exactly three "&"-separated parts. The map and lock are
	 * kept for markRequested, which needs them set first. Returns false for a malformed id or a
	 * failed scheduled-route estimate; otherwise it returns the download result.
	 */
	public boolean fetchEstimates(String routeStopId, HashMap pendingRequests, Object lock)
	{
		this.pendingRequests = pendingRequests;
		this.lock = lock;
		
		boolean result = false;
		
		String[] parts = routeStopId.split("&");
		
		if (parts.length != 3)
			return false;
		
		String routeId = parts[0];
		String stopLocationId = parts[1];
		
		// Drops the three-character region prefix, so "syd2263148" is queried as "2263148".
		stopLocationId = stopLocationId.substring(3);
		
		String stopId = parts[2];
		
		// syd0-461-sj2-1
		String agencyId = routeId.substring(0,3);
		
		try
		{
			// A route without info throws here; the exception is swallowed and the route falls
			// through to the departure download.
			String companyId = ReadBusInfoDB.getRouteInfo(routeId).getCompanyName();
			companyId = companyId.split("#")[0];
			
			// Only routes whose company is "bus" in any case, or exactly one of the three listed
			// codes, use the live departure monitor; all others go to the schedule estimator.
			if (!companyId.toLowerCase().equals("bus") && !companyId.equals("700") && !companyId.equals("712") && !companyId.equals("714"))
			{
				BusScheduleEstimator estimator = new BusScheduleEstimator();
				
				estimator.debug = verbose;
				
				// The full routeStopId is marked after the estimator finishes, even when
				// processing fails.
				boolean processed = estimator.downloadAndProcessRoutes(routeId, pendingRequests, lock, 3);
				
				// the estimator marks the route id; the caller waits on this stop's id
				if (pendingRequests != null && lock != null)
					markRequested(routeStopId);
				
				if (!processed)
					return false;
				else
					return true;
			}
		}catch(Exception ex) {}
		
		String realUrl = "";
		
		String urlPrefix = UrlPrefixProvider.getPrefix(1);
		realUrl += urlPrefix + "api.transport.nsw.gov.au/v1/tp/departure_mon";
		
		String routeParameters = "";
		
		routeParameters += ArrivalQueryParams.getParameters();
		
		String outputParameters = 
				
				"outputFormat=rapidJSON" +
				"&coordOutputFormat=EPSG%3A4326" +
				"&mode=direct" +
				"&type_dm=stop" +
		"&name_dm=" + stopLocationId + "&departureMonitorMacro=true&TfNSWDM=true" +
				"&version=10.2.1.42";
		
		
			// The query parameters are appended after ArrivalQueryParams' text and before the "?",
			// so that text ends up directly after the API path.
			realUrl += routeParameters + "?" + outputParameters;
			
			
		
		// The agency id and stop id are passed as the last arguments, and the download builds its
		// own request from realUrl.
		boolean downloadRes = downloadAndStoreEstimates(routeStopId, agencyId, realUrl, stopId);
		
		// Marking happens whatever the download result, so a waiting caller is released after
		// failures too.
		if (pendingRequests != null && lock != null)
		{
			markRequested(routeStopId);
		}
		
		result = downloadRes;
		return result;
	}
	
	/**
	 * Per-instance copies of the caller's pending-request map and its lock, replaced on each
	 * fetchEstimates call.
	 */
	HashMap pendingRequests;
	Object lock;
	
	/**
	 * Sets the entry to 1 only when the key was registered beforehand, holding the caller's lock
	 * while it does; unknown ids are ignored.
	 */
	public void markRequested(String routeId)
	{
		synchronized(lock)
		{
			Integer flag = (Integer) pendingRequests.get(routeId);
			if (flag != null)
			{
				pendingRequests.put(routeId, 1);				
			}
		}
	}
	/**
	 * Downloads the live camera list and converts it to map items; returns null on a non-200
	 * reply, an I/O error or a parse failure.
	 */
	public NearbyQueryInfo fetchCameras()
	{
		String urlPrefix = UrlPrefixProvider.getPrefix(1);
		String url = urlPrefix + "api.transport.nsw.gov.au/v1/live/cameras";
		
		HttpURLConnection con = null;
		try
		{
			if (verbose)
				System.out.println("[BUS] Downloading ...." + url);
			
			con = (HttpURLConnection) (new URL(url)).openConnection();
		
			// optional default is GET
			con.setRequestMethod("GET");
			//add request header
	
		    con.setRequestProperty("accept", "application/json");

			con.setRequestProperty("Authorization","apikey " + nextApiKey());
			
			// add request header
			con.setRequestProperty("User-Agent", userAgent);
	
			int responseCode = con.getResponseCode();
			
			if (responseCode == 200)
			{
				InputStream is = con.getInputStream();
				
				InputStreamReader isReader = new InputStreamReader(is);
				
				BufferedReader bufferedReader = new BufferedReader(isReader);
				String line;
				StringBuilder sb = new StringBuilder();
	
				while((line = bufferedReader.readLine()) != null)
				{
					sb.append(line);
				}
				bufferedReader.close();
				isReader.close();
				is.close();
				con.disconnect();

				if (verbose)
					System.out.println(sb.toString());
				
				// The connection is disconnected here and again in finally.
				return parseCameras(sb.toString());
			} else
			{
			}
		} catch(MalformedURLException ex)
		{
			ex.printStackTrace();
		} catch(IOException ex)
		{
			ex.printStackTrace();
		} finally
		{
			if (con != null)
				con.disconnect();
		}
		
		return null;
	}
	// json_response is from fetchCameras
	public NearbyQueryInfo parseCameras(String json_response)
	{
		// Expects a feature collection. Any feature missing a field raises JSONException, so the
		// whole result becomes null rather than a partial list.
		ArrayList nearbyInfos = new ArrayList();
		
		try
		{
			JSONObject json_stop = new JSONObject(json_response);
			JSONArray stopEvents = json_stop.getJSONArray("features");
			
			for(int i=0;i<stopEvents.length();i++)
			{
				JSONObject one = stopEvents.getJSONObject(i);
				String id = one.getString("id");
				
				// Coordinates are in [longitude, latitude] order, so index 1 is latitude and index
				// 0 is longitude.
				double lat = one.getJSONObject("geometry").getJSONArray("coordinates").getDouble(1);
				double lng = one.getJSONObject("geometry").getJSONArray("coordinates").getDouble(0);
				
				// The icon is not a fetched URL but a "trafficcamera:" tag followed by the feature
				// id.
				String iconUrl = "trafficcamera:" + id;
				
				String contentUrl = one.getJSONObject("properties").getString("href");
				
				String driveMode = one.getJSONObject("properties").getString("view");
				
				String name = one.getJSONObject("properties").getString("title");
				
				NearbyInfo item = new NearbyInfo(lat, lng, name, contentUrl, iconUrl, 0.0, driveMode);
				
				nearbyInfos.add(item);
			}
			
			return new NearbyQueryInfo(null, nearbyInfos);
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		return null;
	}
	/**
	 * Downloads departures for one fixed stop and returns the raw body; it returns an empty string
	 * on a non-200 reply or an I/O error.
	 */
	public String fetchRawDepartures()
	{
		String url =
		UrlPrefixProvider.getPrefix(1)
		+ "api.transport.nsw.gov.au/v1/tp/departure_mon?"
		+ "outputFormat=rapidJSON&name_dm=2150107&type_dm=stop&mode=direct&coordOutputFormat=EPSG:4326&TfNSWDM=ue&departureMonitorMacro=true";
		
		HttpsURLConnection con = null;
		try
		{
			if (verbose)
				System.out.println("[BUS] Downloading ...." + url);
			
			con = (HttpsURLConnection) (new URL(url)).openConnection();
		
			// optional default is GET
			con.setRequestMethod("GET");
			//add request header
	
		    con.setRequestProperty("accept", "application/json");

			con.setRequestProperty("Authorization","apikey " + nextApiKey());
			
			// add request header
			con.setRequestProperty("User-Agent", userAgent);
	
			int responseCode = con.getResponseCode();
			
			if (responseCode == 200)
			{
				InputStream is = con.getInputStream();
				
				InputStreamReader isReader = new InputStreamReader(is);
				
				BufferedReader bufferedReader = new BufferedReader(isReader);
				String line;
				StringBuilder sb = new StringBuilder();
	
				while((line = bufferedReader.readLine()) != null)
				{
					sb.append(line);
				}
				bufferedReader.close();
				isReader.close();
				is.close();
				con.disconnect();

				if (verbose)
					System.out.println(sb.toString());
				
				return sb.toString();
			} else
			{
			}
		} catch(MalformedURLException ex)
		{
			ex.printStackTrace();
		} catch(IOException ex)
		{
			ex.printStackTrace();
		} finally
		{
			if (con != null)
				con.disconnect();
		}
		return "";
	}
	/**
	 * Writes one line per camera as "region:title,href,lat,lng", joined by newlines with no
	 * trailing newline. Nothing is written on a non-200 reply. JSONException is a RuntimeException
	 * in org.json, so parse errors are not caught here and reach the caller.
	 */
	public void exportCameras(String outputFile)
	{
		String urlPrefix = UrlPrefixProvider.getPrefix(1);
		String url = urlPrefix + "api.transport.nsw.gov.au/v1/live/cameras";
		
		HttpsURLConnection con = null;
		try
		{
			if (verbose)
				System.out.println("[BUS] Downloading ...." + url);
			
			con = (HttpsURLConnection) (new URL(url)).openConnection();
		
			// optional default is GET
			con.setRequestMethod("GET");
			//add request header
	
		    con.setRequestProperty("accept", "application/json");

			con.setRequestProperty("Authorization","apikey " + nextApiKey());
			
			// add request header
			con.setRequestProperty("User-Agent", userAgent);
	
			int responseCode = con.getResponseCode();
			
			if (responseCode == 200)
			{
				InputStream is = con.getInputStream();
				
				InputStreamReader isReader = new InputStreamReader(is);
				
				BufferedReader bufferedReader = new BufferedReader(isReader);
				String line;
				StringBuilder sb = new StringBuilder();
	
				while((line = bufferedReader.readLine()) != null)
				{
					sb.append(line);
				}
				bufferedReader.close();
				isReader.close();
				is.close();
				con.disconnect();

				if (verbose)
					System.out.println(sb.toString());
				
				String json_response = sb.toString();
				
				JSONObject json_stop = new JSONObject(json_response);
				JSONArray stopEvents2 = json_stop.getJSONArray("features");
				
				String output = "";
				
				for(int i=0;i<stopEvents2.length();i++)
				{
					JSONObject one = stopEvents2.getJSONObject(i);

					JSONArray coordinates = one.getJSONObject("geometry").getJSONArray("coordinates");
					double lng = coordinates.getDouble(0);
					
					double lat = coordinates.getDouble(1);
					
					String groupTitle = one.getJSONObject("properties").getString("title");
					String cameraTitle = one.getJSONObject("properties").getString("region");
					// Commas are taken out of both titles because the output line uses commas as
					// separators; the title's commas become spaces and the region's are removed.
					groupTitle = groupTitle.replace(",", " ");
					
					cameraTitle = cameraTitle.replace(",", "");
					
					
					String driveMode = one.getJSONObject("properties").getString("view");
					groupTitle = groupTitle.replace(",", "");
					
					String contentUrl = one.getJSONObject("properties").getString("href");
					
					String displayTitle = cameraTitle + ":" + groupTitle;
					
					// The href is written unchanged, so a comma inside it would add an extra field
					// to the line.
					String templine = displayTitle + "," + contentUrl + "," + lat + "," + lng;
					
					if (!output.isEmpty())
						output += "\n";
					
					output += templine;
				}
				
				FileUtil.writeFile(outputFile, output);
			} else
			{
			}
		} catch(MalformedURLException ex)
		{
			ex.printStackTrace();
		} catch(IOException ex)
		{
			ex.printStackTrace();
		} finally
		{
			if (con != null)
				con.disconnect();
		}
	}
	/**
	 * Strips dots and dashes so trip ids match the stored form, e.g. "1.2-3" becomes "123"; a null
	 * id throws.
	 */
	public String normalizeId(String id)
	{
		id = id.replace(".", "");
		id = id.replace("-", "");
		return id;
	}
}
