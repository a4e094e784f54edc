/*
 * Fetches live bus arrivals, static stop, route and service tables, and nearby-place lists from a
 * transport data API and an open-data portal, and turns them into JSON, text lines and HTML
 * snippets. Static data flows from refreshAllData's downloads through buildStopsResult, which
 * fills instance maps of stop names and coordinates. buildRoutesResult and buildStopSequences then
 * read those maps, so all three must run on one instance in that order; loadSchedules feeds
 * loadBusSchedules and buildTimeSlots in the same way. Live arrivals go from queryArrival to
 * getBusArrival, which reuses a class-wide per-stop response cache for 5000 ms and stores text and
 * plate codes through EstimateTimeInfo; buildPlateNumberMap parses those plate codes back from
 * StopInfo records. Every API request takes its key from nextAccountKey, and the base URL, keys,
 * language and debug output are static settings shared by all instances.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.ZipUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusDataFetcher {
	/**
	 * Keyed by the stop location id from the query, e.g. "sin80009", with the Date of the last
	 * arrival fetch as value; read together with cachedResponses under the class lock in
	 * getBusArrival.
	 */
	static HashMap lastFetchTimes = new HashMap();
	/**
	 * Raw arrival response per stop location id. It may be null when the last fetch failed, and a
	 * null cached within 5000 ms makes getBusArrival return null without fetching again.
	 */
	static HashMap cachedResponses = new HashMap();
	/**
	 * When true, requests, retries, raw responses and parsed KML blocks are printed to standard
	 * output; refreshAllData and the test helpers switch it on.
	 */
	public static boolean debugEnabled = false;
	/**
	 * Root that every endpoint path is appended to, e.g. baseUrl+"/ltaodataservice/BusStops";
	 * setBaseUrl replaces it.
	 */
	public static String baseUrl = UrlPrefixProvider.getPrefix(0)+"datamall2.mytransport.sg";
	/**
	 * Sent as the AccountKey header on each API request through nextAccountKey; setAccountKeys
	 * replaces the whole array.
	 */
	public static String[] accountKeys = new String[] { "YOUR_ACCOUNT_KEY" };
	/**
	 * Next round-robin position, used only while rotateKeys is true and advanced under the class
	 * lock.
	 */
	public static int keyIndex = 0;
	/**
	 * Records per page in downloadPagedData; a page shorter than this ends the paging.
	 */
	public static int pageSize = 500;
	private static final String USER_AGENT = "Mozilla/5.0";
	/**
	 * Chooses the label words in arrival text: any value containing "en", ignoring case, gives
	 * "To" and "min", and anything else gives the Chinese labels.
	 */
	public static String language = "";
	
	/**
	 * Returns the key for the next request. By default the index is random in [0, length). With
	 * rotateKeys the keys are taken in turn, e.g. with three keys successive calls use index 0, 1,
	 * 2, 0. The choice runs under the class lock because keyIndex is shared by all threads.
	 */
	public static String nextAccountKey()
	{
		synchronized (BusDataFetcher.class) {
			double d = accountKeys.length;
			int idx = (int)(Math.random() * d);
			if (idx >= d)
				idx = 0;
			// round-robin over the keys instead of a random pick
			if (rotateKeys)
			{
				idx = keyIndex;
				keyIndex ++;
				// keyIndex wraps to 0 after the last key, so it always stays a valid index for the
				// next call.
				if (keyIndex == d)
					keyIndex = 0;
			}
			
			return accountKeys[idx];
		}
	}
	
	/**
	 * Turns round-robin key selection on; testAccountKeys sets it so the keys are tried one after
	 * another.
	 */
	public static boolean rotateKeys = false;
	
	/**
	 * Makes up to maxCount GET attempts and returns the first body read from a 200 reply, or null
	 * when every attempt fails or maxCount is zero or less. Any exception or non-200 status counts
	 * as a failed attempt and is swallowed. Each attempt asks nextAccountKey again, so with
	 * rotation on, a retry uses the next key.
	 */
	public static String fetchHttpsWithRetry(String destUrl, int maxCount)
	{
		String result = null;
		for (int retry = 0; retry < maxCount; retry ++)
		{
			HttpsURLConnection con = null;
			try
			{
				if (debugEnabled)
					System.out.println("[BUS] Downloading ...."+destUrl);
				URL url = new URL(destUrl);
		        con = (HttpsURLConnection) url.openConnection();
				con.setRequestMethod("GET");
				con.setRequestProperty("accept", "application/json");
				con.setRequestProperty("AccountKey", nextAccountKey());
				// add request header
				con.setRequestProperty("User-Agent", USER_AGENT);
				int responseCode = con.getResponseCode();
	
				if (responseCode == 200)
				{
					InputStream is = con.getInputStream();
				    InputStreamReader isr = new InputStreamReader(
				    		is);
				    BufferedReader reader = new BufferedReader(isr);
				    StringBuilder sb = new StringBuilder();
				    // readLine strips line breaks, so a multi-line body comes back joined into one
				    // line; JSON parsing is unaffected.
				    for (;;)
				    {
				    	String ln = reader.readLine();
				    	if (ln == null)
				    		break;
				    	sb.append(ln);
				    }
					reader.close();
					isr.close();
					is.close();
					result = sb.toString();
				}
			}
			catch(Exception ex)
			{
			}
			finally
			{
				// Disconnecting in finally releases the connection even when reading threw.
				if (con != null)
					con.disconnect();
			}
			
			// Stops at the first success so later attempts never replace a result.
			if (result != null)
				break;
			
			if (debugEnabled)
				System.out.println("Retry: "+(retry+1));
		}
		
		return result;
	}
	
	public static String fetchWithRetry(String destUrl, int maxCount)
	{
		if (destUrl.toLowerCase().startsWith("https"))
			return fetchHttpsWithRetry(destUrl, maxCount);
		
		String result = null;
		for (int retry = 0; retry < maxCount; retry ++)
		{
			HttpURLConnection con = null;
			try
			{
				if (debugEnabled)
					System.out.println("[BUS] Downloading ...."+destUrl);
				URL url = new URL(destUrl);
		        con = (HttpURLConnection) url.openConnection();
				con.setRequestMethod("GET");
				con.setRequestProperty("accept", "application/json");
				con.setRequestProperty("AccountKey", nextAccountKey());
				// add request header
				con.setRequestProperty("User-Agent", USER_AGENT);
				int responseCode = con.getResponseCode();
	
				if (responseCode == 200)
				{
					InputStream is = con.getInputStream();
				    InputStreamReader isr = new InputStreamReader(
				    		is);
				    BufferedReader reader = new BufferedReader(
				    		isr);
				    StringBuilder sb = new StringBuilder();
				    for (;;)
				    {
				    	String ln = reader.readLine();
				    	if (ln == null)
				    		break;
				    	sb.append(ln);
				    }
					reader.close();
					isr.close();
					is.close();
					result = sb.toString();
				}
			}
			catch(Exception ex)
			{
			}
			finally
			{
				if (con != null)
					con.disconnect();
			}
			
			if (result != null)
				break;
			
			if (debugEnabled)
				System.out.println("Retry: "+(retry+1));
		}
		
		return result;
	}
	
	public static void setBaseUrl(String url)
	{
		baseUrl = url;
	}
	
	public static void setLanguage(String lang)
	{
		language = lang;
	}
	
	/**
	 * Splits a comma-separated list into the key array, e.g. "k1,k2" gives two keys; spaces around
	 * commas stay part of the keys. A string that splits into nothing, such as ",,", leaves the
	 * old keys in place, so nextAccountKey never indexes an empty array. A null argument throws
	 * inside the try and is ignored.
	 */
	public static void setAccountKeys(String accKey)
	{
		try
		{
			String[] keys = accKey.split(",");
			if (keys.length > 0)
			{
				accountKeys = new String[keys.length];
				for (int i = 0; i < keys.length; i++)
					accountKeys[i] = keys[i];
			}
		}
		catch(Exception ex)
		{
			
		}
	}
	
	public BusDataFetcher()
	{
	}
	
	/**
	 * Caller-owned cache map and its lock, kept from the last queryArrival call so markCacheUsed
	 * can reach them.
	 */
	HashMap cache;
	Object cacheLock;
	
	/**
	 * Takes a query "routeId&stopLocationId&stopId", e.g. "sin11&sin80009&sin80009_0_1", and
	 * returns the arrival HTML from getBusArrival. Any other number of parts gives null at once.
	 * The first three characters of the route id become the prefix for stored estimates, and the
	 * stop id becomes the service key. After the lookup, the caller's cache entry for this query
	 * is marked as used.
	 */
	public String queryArrival(String query, HashMap cache, Object cacheLock)
	{
		this.cache = cache;
		this.cacheLock = cacheLock;
		String[] values = query.split("&");
		if (values.length != 3)
			return null;
		String routeId = values[0];
		String service = values[2];
		String prefix = routeId.substring(0, 3);
		String rs = getBusArrival(query, prefix, service);
		
		// Callers may pass no cache or no lock; marking is then skipped rather than synchronizing
		// on null in markCacheUsed.
		if (this.cache != null && this.cacheLock != null)
			markCacheUsed(query);
		return rs;
	}
	
	/**
	 * Adds 24 to the hour of a four-character HHMM time, e.g. "0030" becomes "2430", so a last bus
	 * after midnight sorts after the first bus. Strings of other lengths come back unchanged.
	 * loadBusSchedules calls it when a last time compares lower than the first.
	 */
	public String normalizeHour(String s)
	{
		if (s.length() != 4)
			return s;
		String hr = s.substring(0, 2);
		int hour = Integer.parseInt(hr);
		hour += 24;
		hr = String.format("%02d", hour);
		return hr+""+s.substring(2);
	}
	
	/**
	 * Reads the downloaded route-stop array and writes one JSON object per stop visit under
	 * "result". It needs stopNames and the coordinate maps that buildStopsResult fills, so it must
	 * run after that method. Rows whose stop code or coordinates are unknown are printed and
	 * skipped. Display names come from buildingNames by lowercase English name, falling back to
	 * the English name.
	 */
	public void buildStopSequences(String filename, JSONObject root)
	{
		try
		{
			String jsonString = FileUtil.read(filename, "UTF-8");
			JSONArray array = new JSONArray(jsonString);
			HashMap seqCount = new HashMap();
			JSONArray routes = new JSONArray();
			
			HashMap maxSeqs = new HashMap();
			for (int i = 0; i < array.length(); i ++){
				JSONObject jobj = array.getJSONObject(i);
				String route = jobj.getString("ServiceNo");
				String bus_stopcode = jobj.getString("BusStopCode");
				String stopName = (String) stopNames.get(bus_stopcode);
				if (stopName == null)
				{
					System.out.println("Invlaue stop :"+route +" "+bus_stopcode);
					continue;
				}
				
				String nameZh = (String) buildingNames.get(stopName.toLowerCase());
				if (nameZh == null)
					nameZh = stopName;
				int seqNo = jobj.getInt("StopSequence");
				// API directions 1 and 2 become goBack 0 and 1.
				int goBack = jobj.getInt("Direction") - 1;
				
				Double lat = (Double) stopLatitudes.get(bus_stopcode);
				Double lon = (Double) stopLongitudes.get(bus_stopcode);
				
				if (lat == null || lon == null)
				{
					System.out.println("Invlaue lat/log :"+route +" "+bus_stopcode);
					continue;
				}
				double latitude = lat;
				double longitude = lon;
				
				JSONObject obj = new JSONObject();
				obj.put("goBack", goBack);
				obj.put("seqNo", seqNo);
				obj.put("routeId", route);
				obj.put("stationNameZh", nameZh);
				// Counts how often this route passes the same stop in the same direction, so a
				// route that calls twice gets distinct ids, e.g. "80009_0_1" and then "80009_0_2".
				Integer cnt = (Integer) seqCount.get(route+bus_stopcode+goBack);
				if (cnt == null)
					cnt = 0;
				cnt = cnt + 1;
				seqCount.put(route+bus_stopcode+goBack, cnt);
				
				obj.put("stationId", bus_stopcode+"_"+goBack+"_"+cnt);
				obj.put("longitude", CoordinateFormatter.format(longitude));
				obj.put("latitude", CoordinateFormatter.format(latitude));
				obj.put("stopLocationId", bus_stopcode);
				obj.put("stationEn", stopName);
				
				routes.put(obj);
				
				// Tracks the highest sequence number per route across both directions; the second
				// loop uses it to shift the return direction.
				Integer val = (Integer) maxSeqs.get(route);
				if (val == null)
					val = seqNo;
				else
				{
					if (seqNo > val)
							val = seqNo;
				}
				
				maxSeqs.put(route, val);
			}
			
			// return-direction stops are numbered after the last outbound sequence
			for (int i = 0; i < routes.length(); i ++)
			{
				JSONObject ele = routes.getJSONObject(i);
				int goBack = ele.getInt("goBack");
				int seqNo = ele.getInt("seqNo");
				Integer max = (Integer) maxSeqs.get(ele.getString("routeId"));
				if (max == null)
					continue;
				// With a route maximum of 30, a return stop at sequence 5 becomes 35, so the two
				// directions never share a number.
				if (goBack != 0)
					ele.put("seqNo", (seqNo+max));
			}

			// If an I/O or JSON error occurs first, the caller's root is left without "result".
			root.put("result", routes);
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
		catch(JSONException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Overwrites the caller's cache value for the query with 1, but only when an entry already
	 * exists, so no new entries are created. The update runs under the lock the caller passed to
	 * queryArrival.
	 */
	public void markCacheUsed(String query)
	{
		synchronized(cacheLock)
		{
			if (cache.get(query) != null)
				cache.put(query, 1);
		}
	}
	
	/**
	 * Returns one line "sin<code>,<road>" per stop that has a road name, sorted with
	 * KeyNameComparator and joined by newlines. The text is empty while stopRoadNames is empty,
	 * and any exception yields the lines built so far.
	 */
	public String getStopNameList()
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			ArrayList<String> keyset = new ArrayList<String>();
			keyset.addAll(stopRoadNames.keySet());
			Collections.sort(keyset, new KeyNameComparator(this));
			for (String key : keyset)
			{
				String name = (String) stopRoadNames.get(key);
				// The newline goes only between lines, so the text has no trailing separator.
				if (!sb.toString().isEmpty())
					sb.append("\n");
				sb.append(stopPrefix+key+","+name);
			}
		}catch(Exception ex){}
		
		return sb.toString();
	}
	
	/**
	 * Downloads the static tables into outdir and builds the stop, route and stop-sequence JSON
	 * into the three roots. Returns true only when all three reach the build step. The
	 * building-name download is optional: its names are loaded only if finished is true
	 * afterwards. finished must be true after each of the three API downloads, otherwise the
	 * method returns false and no root is filled. Stops are built first because the other two
	 * builders read the maps that step fills.
	 */
	public boolean refreshAllData(String outdir, JSONObject stopRoot, JSONObject seqRoot, JSONObject routeRoot)
	{
		debugEnabled = true;
		String stopFile = outdir+"/Stop"+stopPrefix+".json";
		String routeFile = outdir+"/RouteService"+stopPrefix+".json";
		String busFile = outdir+"/Route"+stopPrefix+".json";
		String chineseNameFile = outdir+"/ChineseName"+stopPrefix+".json";
		String chineseNameUrl = UrlPrefixProvider.getPrefix(1)+"data.gov.sg/api/action/datastore_search?resource_id=e597c192-92a4-4436-b4c0-6c4b2980db59&limit=30000";
		
		// Cleared before the download, so names from an earlier run are not kept when loading is
		// skipped.
		buildingNames.clear();
		downloadInBackground(chineseNameUrl, chineseNameFile, null);
		if (finished)
			loadBuildingNames(chineseNameFile);
		
		downloadInBackground(baseUrl+"/ltaodataservice/BusStops", stopFile, "value");
		if (!finished)
			return false;

		downloadInBackground(baseUrl+"/ltaodataservice/BusRoutes", busFile, "value");
		if (!finished)
			return false;
		
		downloadInBackground(baseUrl+"/ltaodataservice/BusServices", routeFile, "value");
		if (!finished)
			return false;
		
		buildStopsResult(stopFile, stopRoot);
		buildRoutesResult(routeFile, routeRoot);
		buildStopSequences(busFile, seqRoot);
		return true;
	}
	
	/**
	 * Writes one entry per distinct service number under "result". Only the first row of each
	 * service is used, so the other direction's ends are ignored. Departure and destination are
	 * the stopNames descriptions of the origin and destination codes, which buildStopsResult must
	 * have loaded. "english" is the service number plus "##" and the operator when one is given,
	 * e.g. "11##XYZ".
	 */
	public void buildRoutesResult(String filename, JSONObject root)
	{
		try
		{
			String jsonString = FileUtil.read(filename, "UTF-8");
			JSONArray array = new JSONArray(jsonString);
			JSONArray routes = new JSONArray();
			HashSet set =new HashSet();
			for (int i = 0; i < array.length(); i ++){
				JSONObject jobj = array.getJSONObject(i);
				String route = jobj.getString("ServiceNo");
				if (set.contains(route))
					continue;
				set.add(route);
				String provider = "";
				try
				{
					provider = jobj.getString("Operator");
				}catch(Exception ex){}
				
				if (!provider.isEmpty())
				{
					provider = "##"+provider;
				}
				
				// A missing end blanks both names.
				String desZh = (String) stopNames.get(jobj.getString("DestinationCode"));
				String depZh = (String) stopNames.get(jobj.getString("OriginCode"));
				
				if (desZh == null || depZh == null)
				{
					System.out.println("Invalid route destination or departure"+route);
					depZh = "";
					desZh = "";
				}
				
				JSONObject obj = new JSONObject();
				obj.put("routeId", route);
				obj.put("name", route);
				obj.put("departure", depZh);
				obj.put("destination", desZh);
				obj.put("english", route+provider);
				obj.put("departureen", depZh);
				obj.put("destinationen", desZh);
				routes.put(obj);
			}
			root.put("result", routes);
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
		catch(JSONException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Starts a ScheduleDownloadThread for the URL, file and JSON key and waits for it with join,
	 * so the call blocks until that thread ends. The return value is always false; callers read
	 * finished instead.
	 */
	public boolean downloadInBackground(String destUrl, String saveFile, String key)
	{
		ScheduleDownloadThread thread = new ScheduleDownloadThread(this, destUrl, saveFile, key);
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Fetches the traffic camera list with three attempts and converts it with
	 * parseTrafficCameras. Any exception from fetching or parsing leaves the result null.
	 */
	public NearbyQueryInfo getTrafficCameras()
	{
		String url = baseUrl+"/ltaodataservice/Traffic-Imagesv2";
		NearbyQueryInfo qinfo = null;
		try
		{
			String response = fetchWithRetry(url, 3);
			qinfo = parseTrafficCameras(response);
		}catch(Exception ex){}
		return qinfo;
	}

	/**
	 * Returns bicycle parking near a point as lines "id,description,lat,lon,rackCount,rackType".
	 * Ids are "sin1", "sin2" and so on by position. Commas are removed from the free-text fields
	 * so each line keeps six fields. dist is sent only when given. A parse error partway through
	 * returns the lines built so far.
	 */
	public static String getBicycleParkings(double lat, double lon, Double dist)
	{
		String url = baseUrl+"/ltaodataservice/BicycleParkingv2?Lat="+lat+"&Long="+lon;
		if (dist != null)
			url += "&Dist="+dist;
		StringBuilder sb = new StringBuilder();
		try
		{
			String response = fetchWithRetry(url, 3);
			// null when the fetch failed, so that writeBicycleParkings can tell it from no racks
			if (response == null)
				return null;
			JSONObject jobj = new JSONObject(response);
			JSONArray array = jobj.getJSONArray("value");
			System.out.println("Sg Bike No: "+array.length());
			for (int i = 0; i < array.length(); i ++){
				jobj = array.getJSONObject(i);
				String stopId = "sin"+(i+1);
				double flat = jobj.getDouble("Latitude");
				double flong = jobj.getDouble("Longitude");
				String desc = jobj.getString("Description");
				String rackType = jobj.getString("RackType");
				// Reading through get and toString accepts the count whether the JSON holds it as
				// a number or a string.
				String rackCount = jobj.get("RackCount").toString();
				String line = stopId+","+desc.replace(",", "")+","+flat+","+flong+","+rackCount+","+rackType.replace(",", "");
				if (!sb.toString().isEmpty())
					sb.append("\n");
				sb.append(line);
			}
		}
		catch(Exception ex)
		{
		}
		
		return sb.toString();
	}
	
	/**
	 * Writes the bicycle parking around one fixed point, within distance 2.0, to outfile. Returns
	 * false when the fetch failed or writing threw, and true otherwise, even when no racks were
	 * found.
	 */
	public static boolean writeBicycleParkings(String outfile)
	{
		try
		{
			String text = getBicycleParkings(1.3613050646154738, 103.76454955418998, 2.0);
			if (text == null)
				return false;
			FileUtil.writeFile(outfile, text);
		}
		catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Issues one arrival query per configured key with rotation on, printing an error for each
	 * null result. Retries inside a query also draw keys, so queries match keys one to one only
	 * while first attempts succeed.
	 */
	public static void testAccountKeys() {
		BusDataFetcher fetcher = new BusDataFetcher();
		debugEnabled = true;
		rotateKeys = true;
		for (int i = 0; i < accountKeys.length; i ++)
		{
			System.out.println("Try "+i);
			String ret = fetcher.queryArrival("sin11&sin80009&sin80009_0_1", new HashMap(), new Object());
			if (ret == null)
				System.err.println("Error: "+i);
		}
	}

	/**
	 * Loads the route database, then queries arrivals at every stop of every route, printing the
	 * estimates after each query and clearing the route's estimates before the next route. A new
	 * fetcher is made per stop, but the arrival cache is static, so stops sharing a location
	 * within 5000 ms reuse one response.
	 */
	public static void exportAllRouteStops() {
		String path="tmp";
		File f=new File(path);
		if(!f.exists())
			f.mkdirs();
		ArrayList<String> dbList = new ArrayList<String>();
		dbList.add("citydb/bussingapore");
		ReadBusInfoDB.initialize(dbList, "Zh_tw");
		ArrayList<String> fail = new ArrayList<String>();
		for (String routeId : (HashSet<String>) ReadBusInfoDB.allRouteIdList)
		{
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
			System.out.println(routeInfo.name+" "+routeId);
			ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeId);
			String query = routeId;
			for (StopInfo si : stops)
			{
				BusDataFetcher fetcher = new BusDataFetcher();
				debugEnabled = true;
				query = routeInfo.routeId+"&"+si.stopLocationId+"&"+si.stopId;
				fetcher.queryArrival(query, new HashMap(), new Object());
				EstimateTimeInfo.printEstimateTime();
			}
			EstimateTimeInfo.clear(routeId);
		}
		System.out.println("Falied Route: "+fail);
	}

	/**
	 * Queries every stop of route "sin10" once, prints the estimates and the plate map built from
	 * them, then runs 300 further queries printing each result, and finally fetches traffic
	 * cameras.
	 */
	public static void runSampleQueries(String[] args) {
		ReadBusInfoDB.initialize("citydb/bussingapore", "Zh_tw");
		HashSet hset = ReadBusInfoDB.allRouteIdList;
		BusDataFetcher fetcher = new BusDataFetcher();
		
		debugEnabled = true;
		ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId("sin10");
		for (StopInfo si : stops)
		{
			String query = si.routeId+"&"+si.stopLocationId+"&"+si.stopId;
			fetcher.queryArrival(query, new HashMap(), new Object());
		}
		
		EstimateTimeInfo.printEstimateTime();
		
		HashMap plateMap = BusDataFetcher.buildPlateNumberMap("sin10");
		System.out.println(plateMap);
		for (int i = 0; i< 300; i ++)
		{
			String ret = fetcher.queryArrival("sin10", new HashMap(), new Object());
			System.out.println(ret);
			EstimateTimeInfo.printEstimateTime();
			if (ret == null)
				System.err.println("Error");
		}
		
		new BusDataFetcher();
		debugEnabled = true;
		fetcher.getTrafficCameras();
	}

	/**
	 * Prints all time zone ids sorted with TimeZoneComparator, then parses a fixed timestamp as
	 * Singapore time and prints its offset next to the offset of the current date.
	 */
	public static void printTimeZones() {
		ArrayList zoneList = new ArrayList();
		String[] tzs = TimeZone.getAvailableIDs();
		for (int i = 0; i < tzs.length; i ++)
		{
			zoneList.add(tzs[i]);
		}
		
		Collections.sort(zoneList, new TimeZoneComparator());
		System.out.println(zoneList);
		String sdateString = "2016-04-05T10:41:03Z";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Singapore"));
		try
        {
            Date d1 = sdf.parse(sdateString);
            Date d2 = new Date();
            System.out.println("D1TimeZoneOffset:"+d1.getTimezoneOffset() +", d2="+d2.getTimezoneOffset());
            long diffInSeconds = (d1.getTime() - d2.getTime())/1000;
        }
		catch(Exception ex){}
	}
	
	/**
	 * Maps stop id to a one-element set holding the plate code of the first bus that getBusArrival
	 * recorded there. A direction is skipped entirely if any of its stops has estimate -99. Within
	 * a direction, stops are taken in StopSequenceComparator order and negative estimates are
	 * ignored. A stop is kept only when its plate text has a location part and its estimate is
	 * below that of the previous stop with a non-negative estimate. Any exception returns what was
	 * gathered so far.
	 */
	public static HashMap buildPlateNumberMap(String routeId)
	{
		HashMap map = new HashMap();
		try
		{
			ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeId);
			Collections.sort(stops, new StopSequenceComparator());
			String[] gobacks = new String[] {"0", "1"};
            for (int i = 0; i < gobacks.length; i ++)
            {
            	String goBack = gobacks[i];
            	boolean missing = false;
                for (int j = 0; j < stops.size(); j ++)
                {
            		if (stops.get(j).goBack.equals(goBack) && stops.get(j).estimateTime == -99)
            		{
            			missing = true;
            			break;
            		}
            	}
            	if (missing)
            		continue;
				// Starts high so the first stop with an estimate below 100000 passes the
				// comparison.
				int last = 100000;
				for (int j = 0; j < stops.size(); j ++)
                {
            		StopInfo si = stops.get(j);
            		if (!si.goBack.equals(goBack))
            			continue;
            		if (si.estimateTime < 0)
            			continue;
            		
                    String text = si.plateNum;
                    if(text != null && !text.isEmpty())
                    {
                        String[] lists = text.split("<>");
                        String plateNumbers = lists[0];
                        String[] plates = plateNumbers.split("@");
                        
                        if (plates.length > 1 && si.estimateTime < last)
                        {
                        	HashSet values = new HashSet();
                        	values.add(plates[0]);
                        	map.put(si.stopId, values);
                        }
                    }
                    
                    // last is updated even when no plate was kept, so each stop is compared with
                    // the nearest earlier stop that had an estimate.
                    last = si.estimateTime;
                }
            	
            }
		}catch(Exception ex)
		{
		}
		return map;
	}

	/**
	 * Fetches taxi stands with three attempts and converts them with parseTaxiStands; a failure
	 * anywhere leaves null.
	 */
	public NearbyQueryInfo getTaxiStands()
	{
		String url = baseUrl+"/ltaodataservice/TaxiStands";
		NearbyQueryInfo qinfo = null;
		try
		{
			String response = fetchWithRetry(url, 3);
			qinfo = parseTaxiStands(response);
		}catch(Exception ex){}
		return qinfo;
	}
	
	/**
	 * Fetches car park availability with three attempts and converts it with parseCarParks; a
	 * failure anywhere, including a non-numeric location, leaves null.
	 */
	public NearbyQueryInfo getCarParks()
	{
		String url = baseUrl+"/ltaodataservice/CarParkAvailabilityv2";
		NearbyQueryInfo qinfo = null;
		try
		{
			String response = fetchWithRetry(url, 3);
			qinfo = parseCarParks(response);
		}catch(Exception ex){}
		return qinfo;
	}
	
	/**
	 * Returns the incident messages located closer than dist to (slat, slon), as measured by
	 * GPSDistance.GetDistance, joined by seven spaces. A failed fetch or bad JSON ends the loop
	 * and returns whatever was collected, often nothing.
	 */
	public String getTrafficIncidents(double slat, double slon, double dist)
	{
		StringBuilder sb = new StringBuilder();
		String url = baseUrl+"/ltaodataservice/TrafficIncidents";

		try
		{
			String response = fetchWithRetry(url, 3);
			JSONObject json = new JSONObject(response);
			JSONArray jobjs = json.getJSONArray("value");
			for (int i = 0; i < jobjs.length(); i ++)
			{
				JSONObject jobj = jobjs.getJSONObject(i);
				double lat = jobj.getDouble("Latitude");
				double lng = jobj.getDouble("Longitude");
				String msg = jobj.getString("Message");
				// Strips a leading counter in parentheses, e.g. "(2/5)Accident on ..." becomes
				// "Accident on ...".
				msg = msg.replaceAll("^\\(\\d+\\/\\d+\\)", "");

				double diff = GPSDistance.GetDistance(slat, slon, lat, lng);
				if (diff < dist)
				{
					if (!sb.toString().isEmpty())
						sb.append("       ");
					sb.append(msg);
				}
			}
		}
		catch(Exception ex){}
		
		return sb.toString();
	}

	/**
	 * Downloads the speed camera zip into outdir, unzips it, parses the KML with
	 * parseSpeedCameras, then deletes the downloaded and extracted files. Returns null when the
	 * download or unzip reports failure or anything throws.
	 */
	public NearbyQueryInfo fetchSpeedCameras(String outdir)
	{
		NearbyQueryInfo qinfo = null;
		try
		{
			File f = new File(outdir);
			if (!f.exists())
				f.mkdirs();
			String filename = outdir+"/camera.zip";
			boolean ok = ZipUtil.download(UrlPrefixProvider.getPrefix(1)+"geo.data.gov.sg/spf-dtrls/2016/12/30/kml/spf-dtrls.zip", filename);
			if (!ok)
				return null;

			String cameraDir = outdir+"/camera";
			ok = ZipUtil.unzip(filename, cameraDir);
			if (!ok)
				return null;
			
			String kmlFile = cameraDir+"/SPF_DTRLS.kml";
			qinfo = parseSpeedCameras(kmlFile);
			
			// the zip and its files go first, so the folder is empty unless it held more
			FileUtil.delete(cameraDir, true);
			new File(filename).delete();
			f = new File(outdir);
			if (f.exists())
				f.delete();
		}
		catch(Exception ex){}
		return qinfo;
	}
	
	/**
	 * Converts the camera JSON into NearbyInfo entries named "Camera<id>" with id
	 * "trafficcamera:<id>", passing the image link and a capture-time text. A JSON error prints
	 * and returns null rather than a partial list.
	 */
	public NearbyQueryInfo parseTrafficCameras(String jsonText)
	{
		ArrayList<NearbyInfo> locations = new ArrayList<NearbyInfo>();
		try
		{
			JSONObject json = new JSONObject(jsonText);
			JSONArray jobjs = json.getJSONArray("value");
			for (int i = 0; i < jobjs.length(); i ++)
			{
				JSONObject jobj = jobjs.getJSONObject(i);
				String cameraId = jobj.getString("CameraID");
				String stationName = "Camera"+cameraId;
				double latitude = jobj.getDouble("Latitude");
				double longitude = jobj.getDouble("Longitude");
				String id = "trafficcamera:"+cameraId;
				String imgLink = jobj.getString("ImageLink");
				String shortDesc = "";
				String[] parts = imgLink.split("/");
				if(parts.length > 1)
				{
					String fileName = parts[parts.length - 1];
					// the image file name carries the capture time
					if (fileName.length() > 26)
					{
						// Characters 10 to 21 of the file name are reformatted as NNNN/NN/NN
						// NN:NN; names of 26 characters or fewer leave the text empty.
						shortDesc = fileName.substring(10, 14)+"/"+fileName.substring(14, 16)+"/"+fileName.substring(16, 18)
								+" "+fileName.substring(18, 20)+":"+fileName.substring(20, 22);
					}
				}
				
				NearbyInfo ninfo = new NearbyInfo(latitude, longitude, stationName, imgLink, id, 0.0, shortDesc);
				locations.add(ninfo);
			}
		}
		catch(JSONException ex)
		{
			ex.printStackTrace();
			return null;
		}
		
		return new NearbyQueryInfo(null, locations);
	}
	
	/**
	 * Converts taxi stand JSON into NearbyInfo entries with the stand name and id
	 * "TAXISTAND:<code>". TaxiCode is read with toString, so both numeric and string codes work. A
	 * JSON error gives null.
	 */
	public NearbyQueryInfo parseTaxiStands(String jsonText)
	{
		ArrayList<NearbyInfo> locations = new ArrayList<NearbyInfo>();
		try
		{
			JSONObject json = new JSONObject(jsonText);
			JSONArray jobjs = json.getJSONArray("value");
			for (int i = 0; i < jobjs.length(); i ++)
			{
				JSONObject jobj = jobjs.getJSONObject(i);
				String taxiCode = jobj.get("TaxiCode").toString();
				String stationName = jobj.getString("Name");
				double latitude = jobj.getDouble("Latitude");
				double longitude = jobj.getDouble("Longitude");
				String id = "TAXISTAND:"+taxiCode;

				NearbyInfo ninfo = new NearbyInfo(latitude, longitude, stationName, "", id, 0.0, "");
				locations.add(ninfo);
			}
		}
		catch(JSONException ex)
		{
			ex.printStackTrace();
			return null;
		}
		
		return new NearbyQueryInfo(null, locations);
	}
	
	/**
	 * Converts car park JSON into NearbyInfo entries named "Area - Development", with id
	 * "parkinglot:<id>" and text "Lots: n". Location holds latitude and longitude separated by a
	 * space, and entries without two parts are skipped. A part that is not a number throws
	 * NumberFormatException, which is not caught here and reaches getCarParks's general handler.
	 */
	public NearbyQueryInfo parseCarParks(String jsonText)
	{
		ArrayList<NearbyInfo> locations = new ArrayList<NearbyInfo>();
		try
		{
			JSONObject json = new JSONObject(jsonText);
			JSONArray jobjs = json.getJSONArray("value");
			for (int i = 0; i < jobjs.length(); i ++)
			{
				JSONObject jobj = jobjs.getJSONObject(i);
				String carParkId = jobj.get("CarParkID").toString();
				String stationName = jobj.getString("Area") + " - " + jobj.getString("Development");
				String location = jobj.getString("Location");
				String[] lalo = location.split(" ");
				if (lalo.length < 2) 
					continue;
				double latitude = Double.parseDouble(lalo[0]);
				double longitude = Double.parseDouble(lalo[1]);
				String id = "parkinglot:"+carParkId;
				String amount = "Lots: " + jobj.get("AvailableLots").toString();

				NearbyInfo ninfo = new NearbyInfo(latitude, longitude, stationName, "", id, 0.0, amount);
				locations.add(ninfo);
			}
		}
		catch(JSONException ex)
		{
			ex.printStackTrace();
			return null;
		}
		
		return new NearbyQueryInfo(null, locations);
	}

	/**
	 * Reads the KML file into one string and finds each Placemark block with its id. Within a
	 * block it looks for the NAME, ADDRESSSTREETNAME, LATITUDE and LONGITUDE table cells in that
	 * order, skipping blocks that do not match. Entries get id "speedcamera:<placemark id>" with
	 * the street name as text. A missing or unreadable file gives null.
	 */
	public NearbyQueryInfo parseSpeedCameras(String kmlFile)
	{
		ArrayList<NearbyInfo> locations = new ArrayList<NearbyInfo>();
		try
		{
			FileInputStream is = new FileInputStream(kmlFile);
		    InputStreamReader isr = new InputStreamReader(
		    		is);
		    BufferedReader reader = new BufferedReader(
		    		isr);
		    StringBuilder sb = new StringBuilder();
		    for (;;)
		    {
		    	String ln = reader.readLine();
		    	if (ln == null)
		    		break;
		    	sb.append(ln);
		    }
			reader.close();
			isr.close();
			is.close();
			String text = sb.toString();
			Pattern pat = Pattern.compile("<Placemark id=\"(.*?)\">(.*?)<\\/Placemark>");	
			Pattern pat2 = Pattern.compile("<td>NAME<\\/td><td>(.*?)<\\/td>.*?<td>ADDRESSSTREETNAME<\\/td><td>(.*?)<\\/td>.*?<td>LATITUDE<\\/td><td>(.*?)<\\/td>.*?<td>LONGITUDE<\\/td><td>(.*?)<\\/td>.*?<td>DESCRIPTION<\\/td><td>(.*?)<\\/td>");	
			// The patterns use '.', which does not cross line breaks by default, so they need the
			// text on a single line.
			Matcher matcher = pat.matcher(text.replace("\n",""));

			while(matcher.find())
			{
				String id = matcher.group(1);
				String block = matcher.group(2);
				id = "speedcamera:"+id;
				if (debugEnabled)
					System.out.println(block);
				
				Matcher matcher2 = pat2.matcher(block);
				if (!matcher2.find())
					continue;
				double latitude = Double.parseDouble(matcher2.group(3));
				double longitude = Double.parseDouble(matcher2.group(4));
				String name = matcher2.group(1);
				String address = matcher2.group(2);
				NearbyInfo ninfo = new NearbyInfo(latitude, longitude, name, "", id, 0.0, address);
				locations.add(ninfo);
			}
		}
		catch(FileNotFoundException ex)
		{
			ex.printStackTrace();
			return null;
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			return null;
		}
		
		return new NearbyQueryInfo(null, locations);
	}
	
	public static final String BYTE_ORDER_MARK = "\uFEFF";
	
	/**
	 * Fetches arrivals for one stop and builds the HTML for one service, returning "" on any
	 * exception. A stop id such as "sin80009_0_1" gives direction "0" and visit "1". The route's
	 * first and last stops in that direction give the origin and destination codes, with their
	 * first three characters removed. For the matching service, up to three buses with the right
	 * visit number become text and plate codes, stored through EstimateTimeInfo under prefix plus
	 * service number and the service key.
	 */
	public String getBusArrival(String query, String prefix, String service)
	{
		// finished stays false unless the whole response is processed, so a completed parse can be
		// told apart from an exception or a null response.
		finished = false;
		String result = "";
		try
		{
			String[] values = query.split("&");
			String stationId;
			String reqServiceNo;
			String origin;
			String destination;
			String visitNo = "1";
			if (values.length == 3)
			{
				String routeId = values[0];
				String stopLocationId = values[1];
				String stopId = values[2];
				// Drops the three-character prefix, e.g. "sin11" gives "11", to match ServiceNo in
				// the response.
				String serviceNo = routeId.substring(3);
				String[] rvals = stopId.split("_");
				
				if (rvals.length == 3)
					visitNo = rvals[2];
				
				// Records a -1 estimate with no plate, time or text for this stop before fetching.
				EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopId, null, null, null, -1, null);
				
				String goBack = stopId.split("_")[1];
				
				ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeId);
				Iterator<StopInfo> iter = stops.iterator();
				// bus stop code of the first stop in this direction
				origin = "";
				while(iter.hasNext())
				{
					StopInfo si = iter.next();
					if (si.goBack.equals(goBack))
					{
						origin = si.stopId.split("_")[0].substring(3);
						break;
					}
				}
				
				// bus stop code of the last stop in this direction
				iter = stops.iterator();
				destination = "";
				while(iter.hasNext())
				{
					StopInfo si = iter.next();
					if (si.goBack.equals(goBack))
					{
						destination = si.stopId;
					}
				}
				// After the loop, destination holds the last matching stop id; the split and
				// substring reduce "sin80009_0_1" to "80009".
				destination = destination.split("_")[0].substring(3);

				stationId = stopLocationId;
				reqServiceNo = serviceNo;
			}
			else
			{
				destination = "";
				// stationId has fewer than three characters here, so building the request URL
				// below throws and the method returns the empty result.
				stationId = "";
				reqServiceNo = "";
				origin = "";
			}
			
			boolean cachedResult = false;
			String response = null;
			// Arrival responses are shared across instances per stop for 5000 ms, so several
			// services queried at the same stop make one request. The static maps are read and
			// written under the class lock, as several threads query at once.
			synchronized (BusDataFetcher.class)
			{
				Date tm = (Date) lastFetchTimes.get(stationId);
				// E.g. a second service queried 2 s after the first at stop "sin80009" reads the
				// stored body instead of making a request.
				if (tm != null && (new Date().getTime() - tm.getTime() < 5000))
				{
					ReadBusInfoDB.log("Use Cache: "+stationId);
					response = (String)cachedResponses.get(stationId);
					if (debugEnabled)
						System.out.println("***UseCache");
					cachedResult = true;
				}
			}
			
			if (!cachedResult)
			{
				// stationId.substring(3) removes the prefix to form the stop code, e.g. "sin80009"
				// gives BusStopCode=80009.
				String arrivalBusUrl = baseUrl+"/ltaodataservice/BusArrivalv2"+ArrivalQueryParams.getSuffix()+"?BusStopCode="+stationId.substring(3);
				response = fetchWithRetry(arrivalBusUrl, 3);
				synchronized (BusDataFetcher.class)
				{
					lastFetchTimes.put(stationId, new Date());
					cachedResponses.put(stationId, response);
				}
			}

			if(debugEnabled)
				System.out.println(response);
			
			// Every query is logged with its response, null ones included.
			ReadBusInfoDB.log(query+" "+service+"\n"+response);
			
			if (response == null)
				return null;
				
			JSONObject json;
			json = new JSONObject(response);
			JSONArray arrArrays = json.getJSONArray("Services");
			for (int i = 0; i < arrArrays.length(); i ++)
			{
				JSONObject jobj = arrArrays.getJSONObject(i);
				// Only the service in the query is used; other services at the same stop are
				// skipped.
				String bus_number = jobj.getString("ServiceNo");
				if (!bus_number.equals(reqServiceNo))
					continue;

				JSONArray buses = new JSONArray();
				JSONObject nbus1 = null;
				try
				{
					nbus1 = jobj.getJSONObject("NextBus");
				}
				catch(Exception ex)
				{}
				
				// If NextBus is missing or not an object, nbus1 stays null and only NextBus2 and
				// NextBus3 are considered.
				if (nbus1 != null)
				{
					// skip the service when the next bus runs on neither end of this route
					try
					{
						if (!nbus1.getString("OriginCode").equals(origin) && !nbus1.getString("DestinationCode").equals(destination))
							continue;
					}
					catch(Exception ex){}
					buses.put(nbus1);
				}

				JSONObject nbus2 = null;
				try
				{
					nbus2 = jobj.getJSONObject("NextBus2");
				}
				catch(Exception ex){}
				if (nbus2 != null)
					buses.put(nbus2);
				
				JSONObject nbus3 = null;
				try
				{
					nbus3 = jobj.getJSONObject("NextBus3");
				}catch(Exception ex){}
				if (nbus3 != null)
					buses.put(nbus3);
				
				int selectedEta = -1;
				String time = "";
				String plateNum1 = "";
				String plateNum2 = "";
				int count = 0;
				
				// count counts only buses with the matching visit number; k can run ahead of it
				// because buses on other visits are skipped.
				for (int k = 0; k < buses.length(); k++)
				{
					JSONObject jbus = buses.getJSONObject(k);
					String desc = "";
					String type = "SD";
					
					try {
						// Coordinates go into desc as "lat,lon", or stay empty when either is 0.0
						// or cannot be read; Type keeps "SD" when absent.
						double lat = Double.parseDouble(jbus.get("Latitude").toString());
						double lon = Double.parseDouble(jbus.get("Longitude").toString());
						if (lat == 0.0 || lon == 0.0)
							desc = "";
						else
							desc = lat+","+lon;
						try
						{
							type = jbus.getString("Type");
						}
						catch(Exception ex){}
					}catch(Exception ex){
					}

					// A bus on another visit is skipped without advancing count, so the enlarged
					// first slot goes to the first bus on this visit.
					String visit = jbus.get("VisitNumber").toString();
					if(!visit.equals(visitNo))
					{
						continue;
					}
					String timeIso = jbus.getString("EstimatedArrival");
					
					// offset is seconds until arrival: 0 if already due, -1 if the time could not
					// be parsed. A value of -1 hides the minutes text below.
					int offset = secondsUntil(timeIso);
					String arrivalTime = formatArrivalTime(timeIso);
		
					String classAttribute = "";
					String classAttribute2 = "";
					if (count == 0)
						classAttribute = "<big><big>";
					if (count == 0)
						classAttribute2 = "</big></big>";
					
					String load = "";
					String feature = "";
					int loadLevel = 0;
					int wheelChairType = 0;
					String plateNum = null;
					String destinationName = "";
					try
					{
						load = jbus.getString("Load");
						// Load "SDA" maps to level 1, "LSD" to 2 and anything else to 0; the level
						// picks the dot colour further down.
						loadLevel = load.equals("SDA") ? 1 : load.equals("LSD") ? 2 : 0;
						try
						{
							feature = jbus.getString("Feature");
							wheelChairType = feature.equals("WAB") ? 1 : 0;
							// The plate code joins level, type and wheelchair flag, e.g. "SDA",
							// "DD" and "WAB" give "1DD1"; it stays null if Load or Feature is
							// missing.
							plateNum = loadLevel+""+type+wheelChairType;
							try
							{
								StopLocation sl = (StopLocation) ReadBusInfoDB.stopLocationIdMap.get("sin"+jbus.getString("DestinationCode"));
								if (sl != null)
									destinationName = sl.name;
							}
							catch(Exception ex){}
						}
						catch(Exception ex)
						{
							// Without Feature, the colour falls back to the level-0 colour.
							loadLevel = 0;
						}
					}
					catch(Exception ex){}
					
					String wheelChair;
					if (wheelChairType == 1)
						wheelChair = "&#9855;";
					else
						wheelChair = "";
					
					String typeTag = "";
					if (!type.isEmpty())
						typeTag = "<font color=\"#4C9AFB\">("+type+")</font>";
					
					String toText = "";
					String minText = "";
					if (language.toLowerCase().contains("en"))
					{
						toText = "To";
						minText = "min";
					}
					else
					{
						minText = "分";
						toText = "往";
					}
					
					if (count == 0)
					{
						if (!desc.isEmpty() && plateNum != null)
							plateNum += "@"+desc;
						String color = "#99ff99";
						if (loadLevel == 1)
							color = "#ffc200";
						else if (loadLevel == 2)
							color = "#dc1000";
						
						if (!destinationName.isEmpty())
							result += toText+" <b>" + destinationName + "</b><br>";
						
						// Minutes are rounded half up, e.g. 150 seconds shows 3 and 89 seconds
						// shows 1.
						if (offset >= 0)
							result += "<font color=\""+color+"\">●</font> <font color=\"#0000ff\"><b>"+classAttribute
									+ Math.round(offset / 60.0) + classAttribute2+"</b>"+" "+minText+"</font>"+wheelChair+typeTag;
						
						// The first bus supplies the recorded ETA, plate and clock time even when
						// offset is -1.
						selectedEta = offset;
						plateNum1 = plateNum;
						time = arrivalTime;
					}
					else if (!load.isEmpty() && !feature.isEmpty())
					{
						// Later buses are shown only when both Load and Feature are present. Each
						// adds "SG" plus level, flag, "@" and minutes to plateNum2, with entries
						// joined by "@@".
						String color = "#99ff99";
						if (loadLevel == 1)
							color = "#ffc200";
						else if (loadLevel == 2)
							color = "#dc1000";
						
						if (offset >= 0)
						{
							if (!result.isEmpty())
								result += "<br>";
							
							result += "<font color=\""+color+"\">●</font> <font color=\"#0000ff\"><b>"
									+ Math.round(offset / 60.0) + "</b>"+" "+minText+"</font>"+wheelChair+typeTag;
						}
					
						if (!plateNum2.isEmpty())
							plateNum2 += "@@";
						plateNum2 += "SG"+loadLevel+wheelChairType+"@"+Math.round(offset/60.0);
					}
					
					// count rises for every bus on the right visit, whether shown or not, so at
					// most three are handled.
					count ++;
					if (count >= 3)
						break;
				}
				
				String localPlate = plateNum1;
				if (!plateNum2.isEmpty())
				{
					localPlate = (localPlate == null ? "" : localPlate)+"<>"+plateNum2;
				}
				// Stored under prefix plus ServiceNo, e.g. "sin"+"11", with the query's stop id;
				// selectedEta stays -1 when no bus on this visit was found.
				EstimateTimeInfo.insertSingaporeEstimateTime(prefix+bus_number, service, localPlate, time, time, selectedEta, result);
			}
	
			this.finished = true;
		}
		catch(Exception ex)
		{
		}
		return result;
	}
	
	/**
	 * Put in front of stop codes in getStopNameList and used in the download file names, e.g.
	 * "Stopsin.json".
	 */
	String stopPrefix = "sin";

	/**
	 * Stop code to English description, filled by buildStopsResult and read by the route and
	 * sequence builders.
	 */
	HashMap stopNames = new HashMap();
	/**
	 * Stop code to road name, only for stops that have a non-empty one.
	 */
	HashMap stopRoadNames = new HashMap();
	/**
	 * Stop coordinates by stop code, boxed as Double, which buildStopSequences casts back.
	 */
	HashMap stopLatitudes = new HashMap();
	HashMap stopLongitudes = new HashMap();
	/**
	 * Lowercase English building name to Chinese name, loaded by loadBuildingNames and used as the
	 * display name when a stop description matches.
	 */
	HashMap buildingNames  = new HashMap();
	
	/**
	 * Last URL passed to downloadPagedData.
	 */
	public String busServiceInfoUrl = "";
	
	/**
	 * Fills stopNames, stopRoadNames and the coordinate maps used by later builders. Commas are
	 * removed because names end up in comma-separated output.
	 */
	public void buildStopsResult(String filename, JSONObject root)
	{
		try
		{
			stopNames.clear();
			stopRoadNames.clear();
			stopLatitudes.clear();
			stopLongitudes.clear();
			String jsonString = FileUtil.read(filename, "UTF-8");
			JSONArray array = new JSONArray(jsonString);
			JSONArray stops = new JSONArray();
			for (int i = 0; i < array.length(); i ++){
				JSONObject jobj = array.getJSONObject(i);
				String description = jobj.getString("Description").replace(",", "");
				String road = "";
				try
				{
					road = jobj.getString("RoadName");
				}catch(Exception ex){}
				String roadName = road.replace(",", "");
				double lat = jobj.getDouble("Latitude");
				double lon = jobj.getDouble("Longitude");
				String stopId = jobj.getString("BusStopCode");
				// The description is lowercased to match the lowercase keys from
				// loadBuildingNames, so the lookup ignores case.
				String nameZh = (String) buildingNames.get(description.toLowerCase());
				if (nameZh == null)
					nameZh = description;
				// The looked-up Chinese name can contain commas too, so they are stripped after
				// the lookup.
				nameZh = nameZh.replace(",", "");
				
				JSONObject obj = new JSONObject();
				obj.put("id", stopId);
				obj.put("lon", CoordinateFormatter.format(lon));
				obj.put("lat", CoordinateFormatter.format(lat));
				obj.put("name", nameZh);
				obj.put("english", description);
				stopNames.put(stopId, description);
				if (!roadName.isEmpty())
					stopRoadNames.put(stopId, roadName);
				stopLatitudes.put(stopId, lat);
				stopLongitudes.put(stopId, lon);
				stops.put(obj);
			}
			root.put("result", stops);
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
		catch(JSONException ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Status flag that refreshAllData and loadSchedules read after each download; getBusArrival
	 * clears it at the start and sets it once a response is fully parsed.
	 */
	public boolean finished = false;
	
	/**
	 * Downloads the routes and services tables into destDir and returns the map from
	 * loadBusSchedules, or null when finished is false after either download.
	 */
	public HashMap loadSchedules(String destDir)
	{
		String routeFile = destDir+"/RouteService"+stopPrefix+".json";
		String busFile = destDir+"/Route"+stopPrefix+".json";
		downloadInBackground(baseUrl+"/ltaodataservice/BusRoutes", busFile, "value");
		if (!finished)
			return null;
		downloadInBackground(baseUrl+"/ltaodataservice/BusServices", routeFile, "value");
		if (!finished)
			return null;
		return loadBusSchedules(routeFile, busFile);
	}
	
	/**
	 * Downloads destUrl into saveFile. With a tag, it requests pages with $skip at 0, 500, 1000
	 * and so on (pageSize), collects the array under tag from each, and writes all items as one
	 * array after the first page shorter than pageSize. E.g. 1234 records take three pages, and
	 * exactly 1000 need a third, empty page. Without a tag, one body is written as is. Returns
	 * true after writing; a non-200 reply or any I/O or JSON error returns false, and earlier
	 * pages are not written.
	 */
	public boolean downloadPagedData(String destUrl, String saveFile, String tag)
	{
		busServiceInfoUrl = destUrl;
		boolean ok = false;
		HttpURLConnection con = null;
		try
		{
			JSONArray items = new JSONArray();
			int skipped = 0;
			for (;;)
			{
				String pageUrl;
				if (tag != null)
				{
					// An existing query string gets "&$skip"; otherwise "?$skip" starts one.
					if (destUrl.contains("?"))
						pageUrl = destUrl+"&$skip="+skipped;
					else
						pageUrl = destUrl+"?$skip="+skipped;
				}
				else
					pageUrl = destUrl;
				
				if (debugEnabled)
					System.out.println("[BUS] Downloading ...."+pageUrl);
				URL url = new URL(pageUrl);
				con = (HttpURLConnection) url.openConnection();
				con.setRequestMethod("GET");
				con.setRequestProperty("accept", "application/json");
				con.setRequestProperty("AccountKey", nextAccountKey());
				con.setRequestProperty("User-Agent", USER_AGENT);
				int responseCode = con.getResponseCode();
				
				if (responseCode == 200)
				{
					InputStream is = con.getInputStream();
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader reader = new BufferedReader(isr);
					StringBuilder sb = new StringBuilder();
					for (;;)
					{
						String ln = reader.readLine();
						if (ln == null)
							break;
						sb.append(ln);
					}
					reader.close();
					isr.close();
					is.close();
					
					boolean lastPage;
					if (tag != null)
					{
						JSONArray page = new JSONObject(sb.toString()).getJSONArray(tag);
						// a short page means there is nothing left to skip to
						lastPage = page.length() < pageSize;
						for (int i = 0; i < page.length(); i ++)
							items.put(page.get(i));
					}
					else
					{
						FileUtil.writeFile(saveFile, sb.toString());
						lastPage = true;
					}
					
					if (debugEnabled)
						System.out.println("File downloaded to "+saveFile);
					// skipped advances even without a tag, but lastPage is then true and the loop
					// ends.
					skipped += pageSize;
					con.disconnect();
					if (lastPage)
					{
						if (tag != null)
							FileUtil.writeFile(saveFile, items.toString());
						return true;
					}
					continue;
				}
				
				if (debugEnabled)
					System.err.println("No file to download. Server replied HTTP code: "+responseCode);
				con.disconnect();
				break;
			}
		}
		catch(MalformedURLException ex)
		{
			ex.printStackTrace();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
		catch(JSONException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (con != null)
				con.disconnect();
		}
		return ok;
	}
	
	/**
	 * Builds the schedule map from the services file (filename) and the routes file (busFile).
	 * Keys "SCHSTART@route@dir@days" list "seq*HH:MM*stopCode" for each stop's first bus. Keys
	 * "route@dir@days" hold frequency slots from buildTimeSlots, built only at sequence 1. Days
	 * are "12345" from the WD fields, "6" from SAT and "0" from SUN. On an I/O or JSON error, what
	 * was built so far is returned.
	 */
	public HashMap loadBusSchedules(String filename, String busFile)
	{
		HashMap serviceFreq = new HashMap();
		HashMap map = new HashMap();
		try
		{
			String jsonString = FileUtil.read(filename, "UTF-8");
			JSONArray array = new JSONArray(jsonString);
			HashSet routeSet = new HashSet();
			for (int i = 0; i < array.length(); i ++){
				JSONObject jobj = array.getJSONObject(i);
				String route = jobj.getString("ServiceNo");
				routeSet.add(route);
				
				// Directions 1 and 2 become "0" and "1", matching the keys built from the routes
				// file.
				String goBack = ""+(jobj.getInt("Direction") - 1);
				String am_peak = jobj.getString("AM_Peak_Freq");
				String am_offpeak = jobj.getString("AM_Offpeak_Freq");
				// A missing peak frequency takes the off-peak value and vice versa, e.g. an
				// off-peak "10-15" fills both; when both are empty they stay so.
				if (am_peak.isEmpty() && !am_offpeak.isEmpty())
					am_peak = am_offpeak;
				else if (!am_peak.isEmpty() && am_offpeak.isEmpty())
					am_offpeak = am_peak;
				
				String pm_peak = jobj.getString("PM_Peak_Freq");
				String pm_offpeak = jobj.getString("PM_Offpeak_Freq");
				
				if (pm_peak.isEmpty() && !pm_offpeak.isEmpty())
					pm_peak = pm_offpeak;
				else if (!pm_peak.isEmpty() && pm_offpeak.isEmpty())
					pm_offpeak = pm_peak;
				
				// E.g. "08-10@10-15@08-12@12-15", which buildTimeSlots splits back into four parts
				// in the order of its slot windows.
				String str = am_peak+"@"+am_offpeak+"@"+pm_peak+"@"+pm_offpeak;
				serviceFreq.put(route+"@"+goBack, str);
			}

			filename = busFile;
			jsonString = FileUtil.read(filename, "UTF-8");
			array = new JSONArray(jsonString);
			for (int i = 0; i < array.length(); i ++){
				JSONObject jobj = array.getJSONObject(i);
				String route = jobj.getString("ServiceNo");
				
				String goBack = ""+(jobj.getInt("Direction") - 1);
				int seq = jobj.getInt("StopSequence");
				String wd_first_bus = "";
				try
				{
					wd_first_bus = jobj.getString("WD_FirstBus");
				}catch(Exception ex){}
                
				String wd_last_bus = "";
				try
				{
					wd_last_bus = jobj.getString("WD_LastBus");
				}catch(Exception ex){}
                
				// Times are HHMM strings, so compareTo orders them; a last bus earlier than the
				// first, e.g. "0030" against "0530", crosses midnight and becomes "2430".
				if (wd_last_bus.compareTo(wd_first_bus) < 0)
					wd_last_bus = normalizeHour(wd_last_bus);

				String sat_first_bus = "";
				try
				{
					sat_first_bus = jobj.getString("SAT_FirstBus");
				}catch(Exception ex){}
				String sat_last_bus = "";
				try
				{
					sat_last_bus = jobj.getString("SAT_LastBus");
				}catch(Exception ex){}
                
				if (sat_last_bus.compareTo(sat_first_bus) < 0)
					sat_last_bus = normalizeHour(sat_last_bus);

				String sun_first_bus = "";
				try
				{
					sun_first_bus = jobj.getString("SUN_FirstBus");
				}catch(Exception ex){}
				String sun_last_bus = "";
				try
				{
					sun_last_bus = jobj.getString("SUN_LastBus");
				}catch(Exception ex){}
				if (sun_last_bus.compareTo(sun_first_bus) < 0)
					sun_last_bus = normalizeHour(sun_last_bus);

				String stopCode = jobj.getString("BusStopCode");
				
				String svcGoBack = route + "@" + goBack;
				
				// Every stop with a four-character first-bus time adds an entry, in file row order
				// rather than sequence order.
				addScheduleEntry(map, "SCHSTART@"+route+"@"+goBack+"@"+"12345", 
						seq, wd_first_bus, stopCode);
				
				addScheduleEntry(map, "SCHSTART@"+route+"@"+goBack+"@"+"0", 
						seq, sun_first_bus, stopCode);
				
				addScheduleEntry(map, "SCHSTART@"+route+"@"+goBack+"@"+"6", 
						seq, sat_first_bus, stopCode);

				String key = "";
				ArrayList freqList;
				// Frequency slots come from the first stop's first and last times only.
				if (seq != 1)
					continue;

				key = route+"@"+goBack;

				String freq = (String)serviceFreq.get(key);
				if (freq == null)
					continue;
				
				freqList = buildTimeSlots(wd_first_bus, wd_last_bus, freq);
				if (freqList != null && freqList.size() > 0) {
					map.put(svcGoBack+"@12345", freqList);
				}

				freqList = buildTimeSlots(sat_first_bus, sat_last_bus, freq);
				if (freqList != null && freqList.size() > 0) {
					map.put(svcGoBack+"@6", freqList);
				}
				
				freqList = buildTimeSlots(sun_first_bus, sun_last_bus, freq);
				if (freqList != null && freqList.size() > 0) {
					map.put(svcGoBack+"@0", freqList);
				}
			}
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
		catch(JSONException ex)
		{
			ex.printStackTrace();
		}
		
		return map;
	}
	
	public ArrayList buildTimeSlots(String first_bus, String last_bus,
			String pattern) {
		first_bus = toClockTime(first_bus);
		last_bus = toClockTime(last_bus);
		if (first_bus.isEmpty() || last_bus.isEmpty())
			return null;
		
		// AM peak, AM off-peak, PM peak, PM off-peak
		String[] slotStarts = new String[4];
		slotStarts[0] = "06:30";
		slotStarts[1] = "08:31";
		slotStarts[2] = "17:00";
		slotStarts[3] = "19:01";
		
		String[] slotEnds = new String[4];
		slotEnds[0] = "08:30";
		slotEnds[1] = "16:59";
		slotEnds[2] = "19:00";
		slotEnds[3] = "24:00";
		
		// The -1 limit keeps trailing empty parts, so a pattern ending in "@" still yields four
		// entries.
		String[] freqList = pattern.split("@", -1);
		ArrayList<String> slots = new ArrayList<String>();
		int startSlot = 0;
		// startSlot ends as the first window ending at or after the first bus, the one it runs in,
		// or 4 if there is none; the loop below starts there.
		for (startSlot = 0; startSlot < 4; startSlot++)
		{
			if (first_bus.compareTo(slotEnds[startSlot]) > 0)
				continue;
			break;
		}
		
		int endSlot = -1;
		
		// endSlot ends as the last window starting at or before the last bus, or -1 when the last
		// bus is before 06:30, in which case no slot is produced.
		for (endSlot = 3; endSlot >= 0; endSlot--)
		{
			if (last_bus.compareTo(slotStarts[endSlot]) < 0)
				continue;
			break;
		}
		
		for (int i = startSlot; i <= endSlot; i ++)
		{
			String startTime = slotStarts[i];
			String endTime = slotEnds[i];
			if (i == startSlot)
				startTime = first_bus;
			
			if (i == endSlot)
				endTime = last_bus;
			
			// A single number such as "10" gives equal min and max, an empty one no slot. A
			// non-numeric part throws NumberFormatException, which the caller's IOException and
			// JSONException handlers do not catch.
			String[] freqRange = freqList[i].split("-");
			int fstart = -1;
			int fend = -1;
			if (!freqRange[0].trim().isEmpty())
			{
				if (freqRange.length > 1)
				{
					fstart = Integer.parseInt(freqRange[0].trim());
					fend = Integer.parseInt(freqRange[1].trim());
				}
				else
				{
					fstart = Integer.parseInt(freqRange[0].trim());
					fend = Integer.parseInt(freqRange[0].trim());
				}
			}
			
			if (fstart == -1 || fend == -1 || startTime.isEmpty() || endTime.isEmpty())
				continue;

			String slot = startTime+"@"+endTime+"@"+fstart+"@"+fend;
			slots.add(slot);
		}
		
		return slots;
	}

	/**
	 * Inserts a colon into a four-character HHMM time, e.g. "0630" becomes "06:30"; other lengths
	 * are returned unchanged, so "06:30" passes through.
	 */
	public String toClockTime(String string) {
		if (string.length() != 4)
			return string;
		string = string.substring(0, 2)+":"+string.substring(2, 4);
		return string;
	}

	/**
	 * Appends "seq*HH:MM*stopId" to the list under key, creating the list on first use. Times that
	 * are not exactly four characters, missing ones included, are skipped. E.g. sequence 3, "0545"
	 * and stop "80009" give "3*05:45*80009".
	 */
	public void addScheduleEntry(HashMap map, String key, int seq,
			String first_bus, String stopId) {
		if (first_bus.length() != 4)
			return;
		String time = toClockTime(first_bus);
		String val = seq+"*"+time+"*"+stopId;
		ArrayList values = (ArrayList) map.get(key);
		if (values == null)
		{
			ArrayList newValues = new ArrayList();
			newValues.add(val);
			map.put(key, newValues);
		}
		else
			values.add(val);
	}

	/**
	 * Returns the seconds from now until an ISO arrival time read as Singapore local
	 * time; anything after the seconds field (offset, fraction) is cut off. A time in the past
	 * gives 0, and a short or unparsable string gives -1.
	 */
	public int secondsUntil(String str)
	{
		int num = -1;
		if (str.length() <= 19)
		{
			return num;
		}

		// Keeps "yyyy-MM-ddTHH:mm:ss" and adds a literal Z, which the pattern matches only as
		// text; the time zone set below decides how the time is read.
		String str2 = str.substring(0, 19) + "Z";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Singapore"));
        
        try {
            Date dd = simpleDateFormat.parse(str2);
            Date localTime = new Date();
            long dv = dd.getTime()-localTime.getTime();
            dv /= 1000;
            // Negative differences become 0, so a bus that is already due shows 0 seconds.
            num = (int) (dv < 0 ? 0 : dv);
        } catch (Exception e2) {
        }

		return num;
	}
	
	/**
	 * Returns "HH:mm" from characters 11–12 and 14–15 of an ISO time, with hours of 24 or more
	 * wrapped back by 24. An empty string gives empty output; a string that is too short throws,
	 * which getBusArrival's handler catches.
	 */
	public String formatArrivalTime(String str)
	{
		String time = "";
		if (!str.isEmpty())
        {
            int hour = Integer.parseInt(str.substring(11, 13));
            if (hour >= 24)
            	hour = hour-24;
            
            int min = Integer.parseInt(str.substring(14, 16));
            String sHour = String.format("%02d", hour);
            String sMin = String.format("%02d", min);
            time = sHour+":"+sMin;
        }
		return time;
	}

	/**
	 * Loads building names from the portal's "result.records" array, keyed by lowercase
	 * "bldg_name" with "building_chinese_name" as the value. Later records with the same name
	 * overwrite earlier ones. A missing file or bad JSON prints the error and keeps what was
	 * loaded.
	 */
	public void loadBuildingNames(String filename)
	{
		try
		{
			String jsonString = FileUtil.read(filename, "UTF-8");
			JSONObject root = new JSONObject(jsonString);
			JSONArray array = root.getJSONObject("result").getJSONArray("records");
			for (int i = 0; i < array.length(); i ++){
				JSONObject jobj = array.getJSONObject(i);
				String englishName = jobj.getString("bldg_name");
				String chineseName = jobj.getString("building_chinese_name");
				buildingNames.put(englishName.toLowerCase(), chineseName);
			}
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
		catch(JSONException ex)
		{
			ex.printStackTrace();
		}
	}
}
