/*
 * Builds bike-station map points from a six-column station CSV and attaches live availability,
 * which is kept in the static stationStatusMap shared by every instance. parseBikeCsv first strips
 * an optional "FOLDER<dir>FOLDER" envelope to set the working folder, then calls downloadRealtime.
 * downloadRealtime limits each city to one fetch every two minutes and calls downloadMotcRealtime.
 * For enabled cities, downloadMotcRealtime tries the city open-data feeds through
 * downloadOpenDataRealtime. If the city is not enabled or a feed fails, it uses the MOTC
 * availability API or DbClient instead. Each source is turned into entries keyed by city code plus
 * station id, with values in the form "rentable@@returnable@@status". buildStationCsv and
 * exportAllStations write the station CSV that parseBikeCsv reads.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.ApiEndpoints;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class BikeInfoPreparer {	
	public static final String byteOrderMark = "\uFEFF";
	/**
	 * Fixes which cities downloadRealtime and exportAllStations visit, and in what order; a code
	 * missing from this array is never fetched by them.
	 */
	public static String[] cityCodes = {"tpe","ntp","tao","tch","tan","ksn","hsn","mia","chc","pin","kin","cyi","hsc"};
	private static final String userAgent = "Mozilla/5.0";
	/**
	 * Only cities in this list try the open-data feeds in downloadMotcRealtime; every other city
	 * goes straight to the MOTC or DbClient path.
	 */
	public static ArrayList enabledCities = new ArrayList(Arrays.asList("tpe","tao","tch","tan","ksn","pin","ntp"));
	public static HashMap stationStatusMap = new HashMap();
	/**
	 * Holds the time of the last successful fetch for each city. It is set only when
	 * downloadMotcRealtime returns true, so a failed city is retried on the next call.
	 */
	public static HashMap lastFetchTimes = new HashMap();
	public static boolean cacheCleared = false;
	/**
	 * When true, the MOTC fallback reads through DbClient.query instead of calling the HTTP API.
	 */
	public static boolean useRemoteHost = false;
	public boolean verbose = false;
	/**
	 * Holds the working directory for the New Taipei zip download. While it is empty the "ntp"
	 * feeds produce no content and report failure.
	 */
	public String folder = "";
	
	public static void setEnabledCities(String cities){
		try{
			// The list is replaced before parsing. If cities is null, the NullPointerException is
			// swallowed and the list stays empty. Parts are not trimmed, so "tpe, tao" stores "
			// tao".
			enabledCities = new ArrayList();
		
			String []arr = cities.split(",");
			for( int k=0 ; k < arr.length ; k++ ){
				enabledCities.add(arr[k]);
			}
		}catch(Exception ex){}
	}
	
	/**
	 * Manual test: downloads New Taipei realtime data and parses the local station list.
	 * @param args
	 */
	public static void runTestDownload(String args[]){
		BikeInfoPreparer p = new BikeInfoPreparer();
		p.verbose = true;
		p.folder = "tmp";
		ArrayList lastFetchCities = new ArrayList(Arrays.asList("ntp"));
		String content = "";
		p.downloadMotcRealtime("ntp");
		try {
			// Wraps the CSV in the envelope that parseBikeCsv expects: "FOLDERtmpFOLDER" plus the
			// file text is split back into the folder "tmp" and the CSV.
			content = "FOLDER"+p.folder+"FOLDER"+FileUtil.read("tmpTrafficData/motcbike.csv", "UTF-8");
			p.parseBikeCsv(content, true, lastFetchCities);
		} catch (Exception e) {}
	}
	
	/**
	 * Rows that do not split into exactly six fields are skipped. A JSONException returns null,
	 * but a NumberFormatException from an unparseable latitude or longitude is not caught here and
	 * propagates to the caller.
	 */
	public NearbyQueryInfo parseBikeCsv(String content, boolean doDownload, ArrayList lastFetchCities){
		NearbyQueryInfo nArr = null;
		ArrayList arr = new ArrayList();
		try{
			// The folder is reset on every call, so a call without an envelope does not reuse the
			// folder from an earlier call.
			folder = "";
			if( content.startsWith("FOLDER") ){
				// Trace: "FOLDERtmpFOLDERa,b" becomes "tmpFOLDERa,b" and then ["tmp","a,b"]. If
				// the second marker is missing, the array has one element, so the folder stays ""
				// and the content is left unchanged.
				String tmpAry[] = content.substring(6).split("FOLDER");
				if( tmpAry.length > 1 ){
					folder = tmpAry[0];
					content = tmpAry[1];
				}
			}				
			// The download runs after the folder is set, because the New Taipei open-data path
			// writes its zip into that folder.
			if( doDownload )
				downloadRealtime(lastFetchCities);
			
			String items[] = content.split("\n");
			String []fds;
			for( int k=0 ; k < items.length ; k++ ){
				fds = items[k].split(",");
				if( fds.length == 6 ){
					Double lat = Double.parseDouble(fds[2]);
					Double lng = Double.parseDouble(fds[3]);
					// The "bike:" prefix is added only to the returned id. The status lookup still
					// uses the raw fds[0], which matches the city-prefixed keys in
					// stationStatusMap.
					String stationId = "bike:"+fds[0];
					// Example: address "-", capacity 20 and status "3@@17@@1" give
					// "-@@20@@3@@17@@1". A station with no status keeps only the address and
					// capacity.
					String extStr = fds[5]+"@@"+fds[4];
					String name = fds[1];
					String dsc = (String)stationStatusMap.get(fds[0]);	
					if( dsc != null ){
						extStr += "@@" + dsc;						
					}					
					NearbyInfo info = new NearbyInfo(lat,lng,name,"",stationId,5.0,extStr);
					arr.add(info);
				}
			}			
		}catch(JSONException e){
			e.printStackTrace();
			return null;
		}
		
		nArr = new NearbyQueryInfo(null,arr);
		
		return nArr;
	}

	public void downloadRealtime(ArrayList lastFetchCities){
		try {
			// The shared map is cleared only on the first call for the lifetime of the class.
			// After that, stations missing from a new feed keep their previous values.
			if( cacheCleared == false ){
				stationStatusMap.clear();
				cacheCleared = true;
			}
			
			ReadBusInfoDB.log("Downloading RT Bike: " + lastFetchCities);

			// The loop walks cityCodes rather than lastFetchCities, so the request order is fixed
			// and any unknown code in the argument is ignored.
			for (int m = 0; m < cityCodes.length; m++) {				
				if (lastFetchCities.contains(cityCodes[m])) {
					Date lastTime = (Date) lastFetchTimes.get(cityCodes[m]);
					if (lastTime != null) {
						Date current = new Date();
						long diff = current.getTime() - lastTime.getTime();
						// The limit is 120000 ms. For example, a fetch made 90 seconds ago gives a
						// diff of 90000, so that city is skipped.
						if (diff < 1000 * 60 * 2) {
							if (verbose)
								System.out.println("Realtime Bike info is too short from last call : " + diff);
							continue;
						}
					}
					if (downloadMotcRealtime(cityCodes[m]))
						lastFetchTimes.put(cityCodes[m], new Date());
				}
			}
			
			if (verbose)
				System.out.println("Totally realtime bikeinfo: " + stationStatusMap.size());

		} catch (Exception e) { }
	}
	
	
	public String buildStationCsv(String cityCode) {
		StringBuilder builder = new StringBuilder();

		try {
			// Lists every station for the city from the MOTC station endpoint. A null response
			// returns "", and unparseable JSON leaves array null, which also yields "".
			String localCity = CityCodeMapper.toMotcCityName(cityCode);
			String url = ApiEndpoints.getBaseUrl() + "/Bike/Station/City/" + localCity + "?$top=100000&$format=JSON";
			HttpFetcher fetcher = new HttpFetcher();
			String content = fetcher.fetch(url, "", 1);

			if (content == null)
				return "";

			JSONArray array = null;
			try {
				array = new JSONArray(content);
			} catch (Exception ex) { }
			if (array != null) {
				System.out.println(localCity + "..." + array.length());
				
				HashSet usedLatLngs = new HashSet();
				for (int n = 0; n < array.length(); n++) {
					JSONObject item = array.getJSONObject(n);
					
					String stationId = cityCode + item.getString("StationID");
					double lat = item.getJSONObject("StationPosition").getDouble("PositionLat");
					double lng = item.getJSONObject("StationPosition").getDouble("PositionLon");
					String latLng = lat + "-" + lng;
					//自動校正相同經緯度的坐落
					if( usedLatLngs.contains(latLng) ){
						// Only one shift is applied. A third station at the same original point
						// therefore gets the same shifted position as the second. Because the
						// float literal is widened to double, the step is not exactly 0.0001.
						lng += 0.0001f;
						lat += 0.0001f;
						latLng = lat + "-" + lng;
					}					
					usedLatLngs.add(latLng);					
					
					String name = item.getJSONObject("StationName").getString("Zh_tw");
					String address = "";
					try{
						address = item.getJSONObject("StationAddress").getString("Zh_tw");
					}catch(Exception ex){}
					// Using "-" keeps the last field non-empty. String.split drops trailing empty
					// strings, so an empty address would leave five fields and parseBikeCsv would
					// skip the row.
					if( address.isEmpty() )
						address = "-";
					String capacity = item.get("BikesCapacity").toString();

					// Commas are removed from the name and address so every row splits into
					// exactly six fields: id, name, lat, lng, capacity, address.
					String row = stationId+","+name.replace(",","")+","+lat+","+lng+","+capacity+","+address.replace(",",""); 
					// A newline is added only between rows, so the result has no leading or
					// trailing newline.
					if (!builder.toString().isEmpty()) {
						builder.append("\n");
					}
					builder.append(row);
				}
			}

		} catch (Exception ex) { 	
			// The exception is printed, and the rows built before the failure are still returned.
			ex.printStackTrace();
		}

		return builder.toString();
	}	
	
	public void exportAllStations(String file){
		try{
			StringBuilder sb = new StringBuilder();
			for( int k=0 ; k < cityCodes.length ; k++ ){
				String cityCsv = buildStationCsv(cityCodes[k]);
				// A city that yields "" after earlier output leaves an empty line, such as
				// "a\n\nb". parseBikeCsv skips that line because it does not have six fields.
				if (!sb.toString().isEmpty()) {
					sb.append("\n");
				}				
				sb.append(cityCsv);
			}
			
			FileUtil.writeFile(file,sb.toString());
		}catch(Exception ex){}				
				
	}
	
	public boolean downloadOpenDataRealtime(String cityCode) {
		try {
			String url = "";

			// Each supported code is mapped to its feed URL. Any other code returns false before
			// anything is fetched.
			if (cityCode.equals("tpe2.0")) {
				url = UrlPrefixProvider.getPrefix(1) + "tcgbusfs.blob.core.windows.net/dotapp/youbike/v2/youbike_immediate.json";
			} else if (cityCode.equals("tpe")) {				
				url = UrlPrefixProvider.getPrefix(1) + "tcgbusfs.blob.core.windows.net/blobyoubike/YouBikeTP.gz";
			} else if (cityCode.equals("ntp")) {
				url = UrlPrefixProvider.getPrefix(1) + "data.ntpc.gov.tw/api/datasets/71CD1490-A2DF-4198-BEF1-318479775E8A/csv/zip";
			} else if (cityCode.equals("ntp2.0")) {
				url = UrlPrefixProvider.getPrefix(1) + "data.ntpc.gov.tw/api/datasets/010E5B15-3823-4B20-B401-B1CF000550C5/csv/zip";
			} else if (cityCode.equals("tao")) {
				url = UrlPrefixProvider.getPrefix(1) + "data.tycg.gov.tw/opendata/datalist/datasetMeta/download?id=5ca2bfc7-9ace-4719-88ae-4034b9a5a55c&rid=a1b4714b-3b75-4ff8-a8f2-cc377e4eaa0f";
			} else if (cityCode.equals("tch2.0")) {
				url = UrlPrefixProvider.getPrefix(1) + "datacenter.taichung.gov.tw/swagger/OpenData/9af00e84-473a-4f3d-99be-b875d8e86256";
			} else if (cityCode.equals("tch")) {
				url = UrlPrefixProvider.getPrefix(1) + "datacenter.taichung.gov.tw/swagger/OpenData/34c2aa94-7924-40cc-96aa-b8d090f0ab69";
			}else if (cityCode.equals("tan")) {
				url = UrlPrefixProvider.getPrefix(0) + "tbike-data.tainan.gov.tw/Service/StationStatus/csv";
			}else if (cityCode.equals("ksn")) {
				url = UrlPrefixProvider.getPrefix(0) + "od-oas.kcg.gov.tw/api/service/Get/b4dd9c40-9027-4125-8666-06bef1756092";
			}else if (cityCode.equals("pin")) {
				url = UrlPrefixProvider.getPrefix(1) + "pbike.pthg.gov.tw/xml/stationlist.aspx";
			}else {
				return false;
			}
			
			if( verbose )
				System.out.println("Download "+cityCode+" URL: " + url);
			
			ReadBusInfoDB.log("Download OD Realtime Bike: " + cityCode + " -> " + url);

			String content = null;
			if (cityCode.equals("tpe")) {
				HttpFetcher fetcher = new HttpFetcher();
				content = fetcher.fetch(url, "", 1);					
			} else if (cityCode.equals("ntp") || cityCode.equals("ntp2.0")) {
				// New Taipei data comes as a zip. It is downloaded into the folder, unpacked into
				// folder/tmp, read from the first listed file, and then the tmp directory is
				// deleted. If tmp is missing, listFiles returns null and the resulting exception
				// makes the method return false.
				if (!folder.isEmpty()) {
					File f = new File(folder);
					if( !f.exists() )
						f.mkdirs();
					String filePath = folder+ "/" +"ntpbike.zip";
					ZipUtil.download(url, filePath);
					String tmpDir = folder + "/" +"tmp";
					ZipUtil.unzip(filePath,tmpDir);
					f = new File(tmpDir);
					File []listOfFiles = f.listFiles();
					if( listOfFiles.length > 0 ){
						String tmpFile = listOfFiles[0].getAbsolutePath();
						content = FileUtil.read(tmpFile,"UTF-8");
					}	
					FileUtil.delete(tmpDir,true);
				}
			} else {
				HttpRequestClient httpClient = new HttpRequestClient();
				content = httpClient.request(url,	"",	"GET",null, false,1000,3000,1);				
			}

			if (content == null)
				return false;

			JSONArray array = null;
			if (cityCode.equals("tpe2.0")) {
				array = new JSONArray(content);
			} else if (cityCode.equals("ksn")) {
				JSONObject jsFile = new JSONObject(content);
				JSONObject data = jsFile.getJSONObject("data");
				array = data.getJSONArray("retVal");								
			} else if (cityCode.equals("tch2.0")||cityCode.equals("ksn")) {
				JSONObject jsFile = new JSONObject(content);
				array = jsFile.getJSONArray("retVal");				
			} else if (cityCode.equals("tpe") || cityCode.equals("tao") || cityCode.equals("tch")) {
				JSONObject jsFile = new JSONObject(content);
				JSONObject retVal = jsFile.getJSONObject("retVal");
				Iterator<String> keys = retVal.keys();
				array = new JSONArray();
				while (keys.hasNext()) {
					String key = keys.next();
					JSONObject obj = (JSONObject) retVal.get(key);
					array.put(obj);
				}
			} else if (cityCode.equals("tan") || cityCode.equals("ntp") ||cityCode.equals("ntp2.0")) { // csv format
				String[] lines = content.split("\n");
				String[] headerColumns = lines[0].split(",");

				HashMap colMap = new HashMap();

				if (cityCode.equals("ntp") || cityCode.equals("ntp2.0")) {
					for (int n = 0; n < headerColumns.length; n++) {
						headerColumns[n] = headerColumns[n].replace("\"", "");
						// Quotes are removed from the headers. The id column carries a byte-order
						// mark, so it is matched with contains and renamed to "sno"; the tot, sbi
						// and act columns are also kept.
						if (headerColumns[n].contains("\ufeffsno")|| headerColumns[n].equals("tot") || headerColumns[n].equals("sbi")|| headerColumns[n].equals("act")) {
							if( headerColumns[n].contains("sno")){
								headerColumns[n] = "sno";
							}
							colMap.put(headerColumns[n], n);
						}
					}
				} else {
					// The Tainan headers Id, Capacity and AvaliableBikeCount map to sno, tot and
					// sbi. There is no status column, so act later defaults to "1".
					for (int n = 0; n < headerColumns.length; n++) {
						if (headerColumns[n].contains("\ufeffId")) {
							colMap.put("sno", n);
						} else if (headerColumns[n].equals("Capacity")) {
							colMap.put("tot", n);
						} else if (headerColumns[n].equals("AvaliableBikeCount")) {
							colMap.put("sbi", n);
						}
					}
				}

				array = new JSONArray();
				for (int n = 1; n < lines.length; n++) {
					String[] datas;
					if (cityCode.equals("ntp") || cityCode.equals("ntp2.0")) {
						// New Taipei rows are quoted, so they are split on "\",\"". Example:
						// "\"500101001\",\"28\"" becomes ["\"500101001","28\""], and the quotes
						// are removed below. A row shorter than a mapped index throws, and the
						// whole download reports false.
						datas = lines[n].split("\",\"");
					} else {
						datas = lines[n].split(",");
					}
					JSONObject one = new JSONObject();
					Iterator<String> ix = colMap.keySet().iterator();
					while (ix.hasNext()) {
						String key = ix.next();
						
						int idx = (Integer) colMap.get(key);
						String val = datas[idx].replace("\"", "");
						datas[idx] = val;
						one.put(key, val);
					}
					if (!one.has("act"))
						one.put("act", "1");
					array.put(one);
				}
			} else if (cityCode.equals("pin")) { // xml
				// A feed with a single Station element converts to an object rather than an array,
				// so getJSONArray throws and the method returns false.
				JSONObject jsFormat = XML.toJSONObject(content);
				
				if( verbose )
					System.out.println(jsFormat);
				
				JSONObject jsStationData = jsFormat.getJSONObject("BIKEStationData");
				JSONObject jsStation = jsStationData.getJSONObject("BIKEStation");
				JSONArray jsStations = jsStation.getJSONArray("Station");
				array = new JSONArray();
				for( int n=0 ; n < jsStations.length() ; n++ ){
					JSONObject one = new JSONObject();					
					JSONObject sStation = jsStations.getJSONObject(n);
					String id = sStation.get("StationID").toString();
					String bikes = sStation.get("StationNums1").toString();
					String spaces = sStation.get("StationNums2").toString();
					// The total is bikes plus empty slots. For example, 7 + 13 = 20, so the later
					// subtraction gives back 13 return slots.
					int total = Integer.parseInt(bikes) + Integer.parseInt(spaces);					
					one.put("sno", id);
					one.put("tot", total);
					one.put("sbi", bikes);
					one.put("act", "1");
					array.put(one);
				}
			} else {
				return false;
			}

			if (array != null) {
				for (int n = 0; n < array.length(); n++) {
					JSONObject obj = array.getJSONObject(n);
					String stationId = obj.getString("sno");
					String status = obj.get("act").toString();
					String remain = obj.get("sbi").toString();
					String total = obj.get("tot").toString();

					String returnSlots;
					try {
						// Return slots are total minus available. For example, 30 - 12 gives "18";
						// a non-numeric value gives "0".
						returnSlots = (Integer.parseInt(total) - Integer.parseInt(remain)) + "";
					} catch (Exception ex) {
						returnSlots = "0";
					}

					// The key keeps only the first three characters, so the "tpe2.0" feed
					// overwrites "tpe" entries for the same station id. Example value:
					// "12@@18@@1".
					stationStatusMap.put(cityCode.substring(0, 3) + stationId, remain + "@@" + returnSlots + "@@" + status);
				}

				return true;
			}

		} catch (Exception ex) { }

		return false;
	}	
	
	public boolean downloadMotcRealtime(String cityCode) {
		try {
			// Both feeds must succeed to skip the MOTC path. Entries already written by a feed
			// that succeeded stay in the map even when the fallback runs.
			if( enabledCities.contains(cityCode)){
				boolean ans1 = downloadOpenDataRealtime(cityCode);
				boolean ans2 = true;
				if( cityCode.equals("tpe") || cityCode.equals("tch") || cityCode.equals("ntp") ){
					ans2 = downloadOpenDataRealtime(cityCode+"2.0");
				}
				
				if( ans1 == true && ans2 == true ){
					if( verbose )
						System.out.println("Download opendata realtime bike okay: " + cityCode);
					return true;
				}else{
					ReadBusInfoDB.log("Download OD Bike Failed: " + ans1 +"," + ans2);
				}
								
			}
			
			if( verbose )
				System.out.println("Downloading form MOTCBike " + cityCode);
			
			String localCity = CityCodeMapper.toMotcCityName(cityCode);
			String content = null;
			if( useRemoteHost ){
				try{
					ReadBusInfoDB.log("Download MOTC Bike from Host");
					content = DbClient.query("bike",cityCode); 
				}catch(Exception ex){
					// A failed remote query becomes an empty array, so the method returns true
					// with no entries, and the fetch time is still recorded.
					content = "[]";
				}
			}else{
				String url = ApiEndpoints.getBaseUrl() + "/Bike/Availability/City/" + localCity + "?$top=100000&$format=JSON";				
				HttpFetcher fetcher = new HttpFetcher();
				content = fetcher.fetch(url, "", 1);
			}
			
			if (content == null)
				return false;

			JSONArray array = null;
			try {
				array = new JSONArray(content);
			} catch (Exception ex) { }
			if (array != null) {
				for (int n = 0; n < array.length(); n++) {
					JSONObject item = array.getJSONObject(n);
					String stationId = item.getString("StationID");
					String status = item.get("ServiceStatus").toString();
					String AvailableRentBikes = item.get("AvailableRentBikes").toString();
					String AvailableReturnBikes = item.get("AvailableReturnBikes").toString();

					// The key is the full city code plus station id. The value has the same
					// rent@@return@@status order that the open-data path uses.
					stationStatusMap.put(cityCode + stationId, AvailableRentBikes + "@@" + AvailableReturnBikes + "@@"	+ status);
				}

				return true;
			}

		} catch (Exception ex) {
		}

		return false;
	}	
	
}
