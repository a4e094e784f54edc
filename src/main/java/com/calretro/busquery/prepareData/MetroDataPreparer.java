/*
 * Builds Taipei metro stop, station and line JSON records from several web APIs. exportStations
 * downloads station coordinates for two metro systems through a worker thread and merges them into
 * one map from ID to "lat,lon". It then fetches the line menu, which parseLines turns into a map
 * from a color-table entry to that line's stations. buildRoutes walks the lines in sorted order
 * and calls getTravelTimes for each line's two end stations. It looks up or fetches each station's
 * coordinates and fills the three roots the caller supplies. The downloadOk field carries each
 * download's outcome from the worker thread back to the caller, so each check of it must come
 * after the join.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.ApiEndpoints;
import com.calretro.busquery.util.FileUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetroDataPreparer {
	private final static String userAgent = "Mozilla/5.0"; 

	public static final String byteOrderMark = ((char)0xfeff) + "";
	public String outputDir = "tmp";
	public boolean verbose = false;
	public boolean downloadOk = false;

	/**
	 * Runs an export with verbose logging into new, empty roots; the results stay in those roots
	 * and are not written out here, and the local outputDir hides the field of the same name.
	 */
	public static void main(String args[]){
		MetroDataPreparer exporter = new MetroDataPreparer();
		exporter.verbose = true;
		String outputDir = "tmp";
		exporter.exportStations(outputDir, new JSONObject(), new JSONObject(), new JSONObject());
	}

	/**
	 * Returns the first entry that contains postfix as a substring, or null if none does.
	 * parseLines passes a line's LineName here and uses the whole returned entry as that line's
	 * key.
	 */
	public String lineColor(String postfix) {
	    String[] colorMap = {"BL 板南線@@#398AFC", "BR 文湖線@@#CC9900", "G 松山新店線@@#009900", "O 中和新蘆線@@#FFCC66", "R 淡水信義線@@#FD5B56", "Y 環狀線@@#ffdb00"};
		for(int i=0; i < colorMap.length; i++){
		    if(colorMap[i].contains(postfix)){
		    	return colorMap[i];
		    }
		}
		
		return null;
	}

	/**
	 * Maps "label stationName" to travel minutes from the given station to every stop on lineCode.
	 */
	public HashMap getTravelTimes(String lineCode, String stationID){
		HashMap travelTimeMap = new HashMap();
		
		try{
			// stationID has the form "label-SID"; only the SID part is sent to the API.
			String pureStation = stationID.split("-")[1];

			String baseUrl = UrlPrefixProvider.getUrlPrefix(1);
			String url = baseUrl + "web.metro.taipei/apis/metrostationapi/ticketroutetimesinglestationinfo";
			String requestJson = "{\"StartSID\":\"" + pureStation + "\",\"Lang\":\"tw\"}";
			// The raw response is saved under tmp/ and named by the full stationID, whatever
			// outputDir is used elsewhere.
			String fileName = "tmp/" + stationID + ".info";
			
			String page = DbClient.request(url, "post", requestJson, null, 1);
			FileUtil.writeFile(fileName, page);

			JSONArray container = new JSONArray(page);

			for(int i=0; i < container.length(); i++){
				JSONObject station = container.getJSONObject(i);
				
				String startStationName = station.getString("StartStationName");
				String endStationName = station.getString("EndStationName");
				String endLine = station.getString("EndLine");
				// One label string may hold several space-separated labels; each label gets its
				// own key with the same travel time.
				String[] endStopLabels = station.getString("EndStationLabel").split(" ");
				
				for(int j=0; j < endStopLabels.length; j++){
					String label = endStopLabels[j];
					// toString accepts a number or a string, but buildRoutes later applies
					// Integer.parseInt, so a non-integer value fails there.
					String timeMin = station.get("TravelTime").toString();

					// Only destinations on lineCode are kept, so keys match the "code name" values
					// parseLines stores for that line; a later pair with the same key overwrites
					// an earlier one.
					if(endLine.equals(lineCode))
						travelTimeMap.put(label + " " + endStationName, timeMin);
				}
			}
			
		}catch(Exception e){
			// Any failure for one station aborts the whole buildRoutes run.
			throw new RuntimeException(e);
		}
		
		return travelTimeMap;
	}

	public void exportStations(String outputDir,  JSONObject stopRoot, JSONObject stationRoot, JSONObject lineRoot){
		try{
			//Map all stop localtion.

			String urlPrefix = ApiEndpoints.getBaseUrl();
			String urlTRTC = urlPrefix + "/Rail/Metro/Station/TRTC?$top=30000&$format=JSON";  //原 台北捷運
			String stopLocationtmr = outputDir + "/stopLocationtmr.json";
			// Success is read from downloadOk, which the worker thread sets before join returns.
			downloadFileInThread(urlTRTC, stopLocationtmr, "GET");
			if(!downloadOk) throw new IOException("Download failed: " + urlTRTC);
			String json = FileUtil.read(stopLocationtmr, "UTF-8");
			
			HashMap stationLocations = new HashMap();
			parseStationLocations(stationLocations, json);

			String urlTRTCy = ApiEndpoints.getBaseUrl() + "/Rail/Metro/Station/NTMC?$top=30000&$format=JSON"; //原 新北捷運

			String stopLocationtmry = outputDir + "/stopLocationtmry.json";
			downloadFileInThread(urlTRTCy, stopLocationtmry, "GET");
			if(!downloadOk) throw new IOException("Download failed: " + urlTRTCy);
			String json2 = FileUtil.read(stopLocationtmry, "UTF-8");
			
			// Both systems share one map, so a StationID present in both keeps the second file's
			// coordinates.
			parseStationLocations(stationLocations, json2);
			
			String filePath = outputDir + "/StopTPEMRT.json";

			String url =  UrlPrefixProvider.getUrlPrefix(1) + "web.metro.taipei/apis/metrostationapi/menuline";
			String requestJson = "{\"LineID\":\"0\",\"Lang\":\"tw\"}";

			// The line menu is used straight from the response and is not saved to a file.
			String json3 = DbClient.request(url, "post", requestJson, null, 1);
			
			HashMap tripMap = parseLines(json3);

			buildRoutes(tripMap, stationLocations, url, filePath, "GET", stopRoot, stationRoot, lineRoot);
			
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Stores each StationID as "lat,lon" text; a repeated ID replaces the earlier entry, and a
	 * missing key makes the JSON library throw.
	 */
	public void parseStationLocations(HashMap stationLocations, String jsonContent){
		JSONArray array = new JSONArray(jsonContent);

		for (int i = 0; i < array.length(); i++) {
			JSONObject station = array.getJSONObject(i);
			String stationID  = station.getString("StationID");
			
			JSONObject position = station.getJSONObject("StationPosition");
			String lat = position.get("PositionLat").toString();
			String lon = position.get("PositionLon").toString();
			stationLocations.put(stationID, lat+","+lon);
		}
	}

	/**
	 * For each line, emits two stop records per station (goBack 0 and 1), one station record, and
	 * one line record; results are written to stopRoot, stationRoot and lineRoot only if no
	 * exception occurs first, and an exception is passed on.
	 */
	public void buildRoutes(HashMap tripMap, HashMap stations, String url, String metroStopPath, String method, JSONObject stopRoot, JSONObject stationRoot, JSONObject lineRoot) {

		JSONArray metroStations = new JSONArray();
		JSONArray metroStops = new JSONArray();
		JSONArray metroLines = new JSONArray();
		
		try {			
			ArrayList keyList = new ArrayList();
			keyList.addAll( tripMap.keySet() );
			// This sort fixes the order of lines in all three output arrays.
			Collections.sort(keyList, new RouteNameComparator(this) );
			Iterator iter = keyList.iterator();

			while( iter.hasNext() ){
				String label = (String) iter.next();
				HashMap stationMap = (HashMap) tripMap.get(label);

				ArrayList stationLabels = new ArrayList();
				stationLabels.addAll(stationMap.keySet());
				// Index 0 and the last index are taken as the line's two ends, so seqNo, departure
				// and destination all depend on this order.
				Collections.sort(stationLabels, new StationIdComparator(this) );
				
				String lineCode = label.split(" ")[0];
				// For a key "BL name@@#398AFC", lineCode is "BL" and routeId is "BLname".
				String routeId = label.replace(" ", "").replaceAll("@@.*", "");
				// travelTimeEndMap holds times measured from the first sorted station and feeds
				// the goBack 0 stops; travelTimeStartMap measures from the last station and feeds
				// goBack 1.
				HashMap travelTimeEndMap = getTravelTimes(lineCode, (String)stationLabels.get(0));
				
				if(verbose)
					System.out.println(travelTimeEndMap);
				
				HashMap travelTimeStartMap = getTravelTimes(lineCode, (String)stationLabels.get(stationLabels.size()-1));
				if(verbose)
					System.out.println(travelTimeStartMap);
				String endStopName = "";
				String startStopName = "";
				
				for(int i=0; i < stationLabels.size(); i++){
					String stationLabel = (String)stationLabels.get(i);
					// Labels have the form "code-SID"; the code part is the key into the merged
					// location map.
					String stationId = stationLabel.split("-")[0];
					String stationLatLon = (String) stations.get(stationId);
					
					
					
					String lat = null;
					String lon = null;
					
					System.out.println("Downloading stop latlog: " + stationLabel);
					// Stations missing from both downloaded files get their coordinates from the
					// stationdetail API, and the response is saved under tmp/.
					if(stationLatLon == null){
						String baseUrl = UrlPrefixProvider.getUrlPrefix(1);
						String subUrl = "web.metro.taipei/apis/metrostationapi/stationdetail";
						String requestJson = "{\"SID\":\"" + stationLabel.split("-")[1] + "\",\"Lang\":\"tw\"}";
						String fileName = "tmp/" + stationLabel + ".detail";
						
						String page = DbClient.request(baseUrl + subUrl, "post", requestJson, null, 1);
						FileUtil.writeFile(fileName, page);

						JSONObject container = new JSONObject(page);
						JSONObject stationInfo = container.getJSONObject("stationInfo");
						
						JSONObject latlon = stationInfo.getJSONObject("StationCoordinates");
						lat = latlon.getString("Latitude");
						lon = latlon.getString("Longitude");
					}else{
						lat = stationLatLon.split(",")[0];
						lon = stationLatLon.split(",")[1];
					}
					
					System.out.println("Got latlog: " + lat + " " + lon);

					
					String stopName = (String)stationMap.get(stationLabel);
					
					if(i==0) startStopName = stopName;
					if(i==stationLabels.size()-1) endStopName = stopName;
					
					JSONObject goStop = new JSONObject();
					goStop.put("routeId", routeId);
					goStop.put("goBack", 0);
					goStop.put("stationNameZh", stopName);
					// stopName has the same "code name" form as the getTravelTimes keys; a stop
					// with no entry gets 0 seconds below.
					String timeMin0 = (String) travelTimeEndMap.get(stopName);

					if(timeMin0 == null)
						goStop.put("stationEn", stopName);
					else
						goStop.put("stationEn", stopName);

				    goStop.put("seqNo", i);
					goStop.put("latitude",lat);
					goStop.put("longitude", lon);
					// stopLocationId below packs the label and seconds after "@@", so 5 minutes
					// gives "label@@300".
					goStop.put("stationId", stationLabel + "_" + "0");
					
					// travel time is given in minutes, stored in seconds
					if(timeMin0 != null)
						goStop.put("stopLocationId", stationLabel + "@@" + Integer.parseInt(timeMin0)*60);
					else
				    	goStop.put("stopLocationId", stationLabel + "@@" + "0" );

					metroStops.put(goStop);
					JSONObject backStop = new JSONObject();
					backStop.put("routeId", routeId);
					backStop.put("goBack", 1);
					backStop.put("stationNameZh", stopName);
					backStop.put("stationEn", stopName);
				    // With 10 stations, i=0 gets 19 and i=9 gets 10, so the return stops run 10 to
				    // 19 in reverse order after the outbound stops 0 to 9.
				    backStop.put("seqNo", (stationLabels.size() * 2) - i - 1);
					backStop.put("latitude",lat);
					backStop.put("longitude", lon);
					String timeMin1 = (String) travelTimeStartMap.get(stopName);

					backStop.put("stationEn", stopName);
					backStop.put("stationId", stationLabel + "_" + "1");
					if(timeMin1 != null)
						backStop.put("stopLocationId", stationLabel + "@@" + Integer.parseInt(timeMin1)*60);
					else
				    	backStop.put("stopLocationId", stationLabel + "@@" + "0" );
					metroStops.put(backStop);
					
					// One station record is added for each line a station is on, so a station on
					// two lines appears twice.
					JSONObject station = new JSONObject();
					station.put("id", stationLabel);
					station.put("english", stopName);
					station.put("name", stopName);
					station.put("lon", lon);
					station.put("lat", lat);
					metroStations.put(station);
				}

				JSONObject line = new JSONObject();
				line.put("routeId", routeId);
				line.put("name", label);
				line.put("departure", startStopName);
				line.put("destination", endStopName);
				line.put("english", label);
				line.put("departureen", startStopName);
				line.put("destinationen", endStopName);
				metroLines.put(line);
			}


			
			// Each put replaces any existing "result" value in the caller's roots.
			stopRoot.put("result", metroStops);
			stationRoot.put("result", metroStations);
			lineRoot.put("result", metroLines);
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}
	
	/**
	 * Returns true only when the server answers 200 and the body has been copied; other codes and
	 * I/O errors give false, and the connection is disconnected in every case.
	 */
	public boolean downloadFile(String url, String filePath, String method){
		boolean ok = false;
		HttpURLConnection conn = null;

		try {
			if(verbose)
				System.out.println("[BUS] Downloading ...." + url);
			
			URL userUrl = new URL(url);
			conn = (HttpURLConnection) userUrl.openConnection();
			
			conn.setRequestMethod(method);
			conn.setRequestProperty("User-Agent", userAgent);

			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) { // responseCode == 200
				// Both streams are closed before ok is set, so a write error leaves ok false.
				try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(filePath)) {
					int read = 0;
					byte[] bytes = new byte[1024 * 8];
					while ((read = is.read(bytes)) > 0) {
						fos.write(bytes, 0, read);
					}
				}

				ok = true;
				if(verbose)
					System.out.println("File downloaded to " + filePath);

			}else{
				if(verbose)
					System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}

		return ok;
	}
	
	/**
	 * Maps each color-table entry to a map from "code-SID" to "code name". Lines whose LineName
	 * matches no entry are skipped, and a parse error is printed, after which the lines gathered
	 * so far are returned.
	 */
	public HashMap parseLines(String jsonContent) {
		HashMap tripMap = new HashMap();

		try {
			JSONArray array = new JSONArray(jsonContent);

			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				String color = obj.getString("LineName");
				String routeColor = lineColor(color);
				
				if(routeColor ==null ){
					System.err.println("Cant find routeColor");
					continue;
				}
				
				JSONArray lines = obj.getJSONArray("LineStations");
				HashMap subTripMap = new HashMap();
				
				for(int j=0; j < lines.length(); j++){
					JSONObject line = lines.getJSONObject(j);
					String sid = line.getString("SID");
					String stationCode = line.getString("StationLabel");
					String stationName = line.getString("StationName");
					// This key form lets getTravelTimes take the SID after "-" and buildRoutes
					// take the code before it.
					subTripMap.put( stationCode + "-" + sid, stationCode + " " + stationName);
				}
				
				// Two lines that match the same entry overwrite each other here.
				tripMap.put(routeColor, subTripMap);
				if(verbose)
					System.out.println(routeColor + "\n" + subTripMap);
			}



		} catch (Exception e) {
			e.printStackTrace();
		}

		return tripMap;
	}

	/**
	 * Blocks until the thread finishes, so the download is in effect synchronous; its outcome is
	 * in downloadOk and not in the return value.
	 */
	public boolean downloadFileInThread(String url, String filePath, String method) {
		MetroDownloadThread thread = new MetroDownloadThread(this, url, filePath, method);

		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return false;
	}
}
