/*
 * Builds metro and light-rail data for one system from a JSON rail API. exportLineData downloads
 * station, line-station, travel-time and line files and turns them into stop, stop-location and
 * route CSV files plus coordinate output. processSystem downloads timetables or headways, writes a
 * SQL delete/insert script, and can upload it by FTP after a console prompt. loadTravelTimes fills
 * the maps that getRunTime reads during buildStopList, and buildStopList fills the first/last stop
 * name maps that buildRouteJson reads, so these calls must run in that order on the same instance.
 * Most methods catch exceptions, print them and return partial or empty results.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.apiai.DBBusInfoToApiAi;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.FtpUploader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusDataPreparer {
	// UTF-8 BOM header
	public static final String BOM = "\uFEFF";
	/**
	 * When true, downloadWithRetry and loadTravelTimes print progress, and downloadFile copies the
	 * flag to the CoordinateFormatter it creates.
	 */
	public boolean debug = false;
	public boolean ready=false;
	//HashMap<lineId,HashMap<FromStation_ToStationId,int time>>
	public HashMap travelTimes=new HashMap();
	//HashMap<lineId,HashMap<FromStationId,ToStationId_RunTimePlusStopTime>>
	public HashMap nextStations=new HashMap();
	/**
	 * Keyed by LineID: buildStopList stores the Chinese name of each line's first station here,
	 * and buildRouteJson falls back to it for kmr, klr and tmr when a route record has no start
	 * name. The three maps below work the same way for last-station names and English names.
	 */
	HashMap firstStopNames=new HashMap();
	HashMap lastStopNames=new HashMap();
	HashMap firstStopEnNames=new HashMap();
	HashMap lastStopEnNames=new HashMap();

	public HashMap stopLocations;
	/**
	 * Searched by routeCodeIndex, which returns a 1-based position in exactly this order, so
	 * reordering the entries changes the numbers it returns.
	 */
	public String[] routeCodes={"C32","C33","C34","C35","C36","C37",
			"C1","C2","C3","C4","C5","C6","C7","C8","C9","C10",
			"C11","C12","C13","C14","C15","C16","C17","C18","C19","C20","C21A","C21","C22","C23","C24","C25","C26","C27","C28","C29","C30","C31"};

	/**
	 * Runs the timetable path for the klr sheet into directory tmp. ApiConfig and the database
	 * account are set first because processSystem builds URLs from ApiConfig.getBaseUrl and
	 * queries the database for old record counts.
	 */
	public static void main(String[] args) {
		BusDataPreparer bpreparer=new BusDataPreparer();
		ApiConfig.initialize();
		DatabaseQuery.setAccount("owner");
		bpreparer.debug=true;
		bpreparer.processSystem("tmp", "klr");
	}


	//download a file with retry
	public String downloadWithRetry(String url, int nTry) {
		// Makes up to nTry GET attempts with 3-second connect and read timeouts and returns the
		// body decoded as UTF-8, or null if every attempt failed; an nTry of zero or less returns
		// null without any request. A non-200 status, or any exception other than
		// MalformedURLException, counts as a failed attempt and is retried silently.
		String domResult=null;

		while (nTry > 0) {
			HttpURLConnection con = null;
			try {
				if (debug){
					System.out.println("[BUS] Downloading ...." + url);
				}
				con = (HttpURLConnection) new URL(url).openConnection();
				con.setRequestMethod("GET");
				con.setConnectTimeout(3000);
				con.setReadTimeout(3000);
				con.setRequestProperty("User-Agent", USER_AGENT);
				// getResponseCode sends the request; only a 200 body is read, and any other status
				// leaves domResult null so the loop tries again.
				int respCode =con.getResponseCode();

				if (respCode == HttpURLConnection.HTTP_OK) {
					try (InputStream response=con.getInputStream()) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buffer = new byte[8192];
						int cn = 1;
						// Bytes are collected first and decoded once, so a multi-byte UTF-8
						// character split across two buffer reads still decodes correctly.
						while ((cn = response.read(buffer)) > 0) {
							out.write(buffer, 0, cn);
						}
						byte[] bytes = out.toByteArray();
						domResult = new String(bytes, "UTF-8");
						out.close();
					}
				}else{
					if (debug){
						System.out.println("No file to download. Server replied HTTP code: " + respCode);
					}
				}
			} catch (MalformedURLException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {

			} finally {
				// Disconnecting in finally releases the connection after success and failure
				// alike.
				if (con != null)
					con.disconnect();
			}
			// A non-null body ends the loop at once; otherwise one attempt is used up, so nTry of
			// 1 gives exactly one request.
			if (domResult != null) {
				break;
			}
			nTry--;
			if (debug) {
				System.err.println("Retry downloading http, nTry=" + nTry);
			}
		}
		return domResult;
	}

	/**
	 * Prepends the http scheme, then turns the marker tokens xx*, aa+ and bb- into dots and yy*
	 * and zz* into slashes, in that order, so a suffix can be written with no literal dots or
	 * slashes.
	 */
	private String buildHttpUrl(String suffix){
		String url = "http" + "://" + suffix ;
		url=url.replace("xx*", ".");
		url=url.replace("yy*", "/");
		url=url.replace("aa+", ".");
		url=url.replace("bb-", ".");
		url=url.replace("zz*", "/");

		return url;
	}
	private String buildHttpsUrl(String suffix){
		// Same token substitution as buildHttpUrl, but the prefix comes from
		// UrlPrefixProvider.getPrefix(1); the frequency crawler builds its URLs here.
		String url = UrlPrefixProvider.getPrefix(1) + suffix ;
		url=url.replace("xx*", ".");
		url=url.replace("yy*", "/");
		url=url.replace("aa+", ".");
		url=url.replace("bb-", ".");
		url=url.replace("zz*", "/");
		return url;
	}

	private static final String USER_AGENT = "Mozilla/5.0";

	//escape a value for use inside a quoted sql string literal
	private static String escapeSqlString(String value){
		// Doubles every backslash and then every single quote, e.g. a\b'c becomes a\\b''c;
		// String.valueOf turns a null value into the text null.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Adds up hop times along the next-station chain in stationRunTimes (fromStationId to
	 * toStationId_time, as built by loadTravelTimes), going from the first id of from_to to the
	 * second. For example, {A: B_120, B: C_90} with A_C gives 210. Returns null when the chain
	 * ends, returns to a station already visited, or any parsing fails.
	 */
	public Integer findRunTime(String id,HashMap stationRunTimes){
		Integer runTime=0;
		try{
			String[] fromToStationId=id.split("_");
			String fromStationId=fromToStationId[0];
			String toStationId=fromToStationId[1];

			// If the start station has no outgoing entry, the pair is tried reversed, so C_A with
			// the map above also gives 210; only the start station is checked here, not whether
			// the target can be reached.
			if (stationRunTimes.get(fromStationId)==null){
				//reverse from/to
				fromStationId=fromToStationId[1];
				toStationId=fromToStationId[0];
			}
			//follow the next-station chain until the target station is reached
			HashSet visitedStationIds=new HashSet();
			while (true){
				String stationRunTimeStr=((String)stationRunTimes.get(fromStationId));
				if (stationRunTimeStr==null){
					return null;
				}
				String[] stationRunTimeArray=stationRunTimeStr.split("_");
				// The hop time is added before the target test, so the hop that arrives at
				// toStationId is counted.
				runTime+=Integer.parseInt(stationRunTimeArray[1]);
				if (stationRunTimeArray[0].equals(toStationId)){
					break;
				}
				visitedStationIds.add(fromStationId);
				fromStationId=stationRunTimeArray[0];
				// The visited set holds every station already left, so a cycle ends the walk with
				// null instead of looping forever.
				if (visitedStationIds.contains(fromStationId)){
					return null;
				}
			}
			return runTime;
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Moves hours 0 to 2 past 24 so that string comparison puts after-midnight times after 23:59.
	 * For example, 01:30 becomes 25:30 and 7:05 becomes 07:05. Text without exactly one colon is
	 * returned unchanged, and a non-numeric hour throws NumberFormatException.
	 */
	public String normalizeHour(String timeStr){
		String[] hourMinuteStr=timeStr.split(":");
		if (hourMinuteStr.length!=2){
			return timeStr;
		}
		int hour=Integer.parseInt(hourMinuteStr[0]);
		if (hour<=2){
			hour+=24;
		}
		return String.format("%02d", hour)+":"+hourMinuteStr[1];
	}

	/**
	 * Returns the text between each pair of double quotes, left to right with non-greedy matching,
	 * so "a","b" gives a and b; a line with no quotes gives an empty array.
	 */
	public String[] extractQuoted(String line){
		Pattern p = Pattern.compile("\"(.*?)\"");
		Matcher m= p.matcher(line);
		ArrayList linesArray=new ArrayList();
		while ( m.find() ) {
			linesArray.add(m.group(1)) ;
		}
		String[] lineSplit=new String[linesArray.size()];
		for (int i=0; i<lineSplit.length; i++){
			lineSplit[i]=(String)linesArray.get(i);
		}
		return lineSplit;
	}
	public ArrayList extractHeadways(String prefix,String line){
		Pattern p = Pattern.compile("(\\d+)");
		Matcher m= p.matcher(line);
		ArrayList headways=new ArrayList();
		while ( m.find() ) {
			headways.add(prefix+":"+m.group(1).trim()) ;
		}
		return headways;
	}

	//convert jsonObject attr to csv
	public String toCsv(String endStationId,JSONObject jo,String rootAttrName,ArrayList attrsName,boolean isGBKChar){
		// Writes one line per element of jo's rootAttrName array, with columns in attrsName order.
		// An empty name gives an empty column. A name containing "name" is remembered and, when
		// isGBKChar is set, filtered through DBBusInfoToApiAi.removeSpecialChar. A name containing
		// "id" gets endStationId prepended. Commas are removed from every column. A missing
		// attribute throws, and the output stops at whatever was written up to that point.
		StringBuilder csv=new StringBuilder();
		try{
			JSONArray ja=jo.getJSONArray(rootAttrName);
			if (ja.length()>0){
				JSONObject joAttrs=ja.getJSONObject(0);
				for (int r=0; r<ja.length(); r++){
					joAttrs=ja.getJSONObject(r);
					String stopName="";
					int col=0;
					for (int i=0; i<attrsName.size(); i++){
						if (col>0){
							csv.append(",");
						}
						col++;
						if (((String)attrsName.get(i)).isEmpty()){
							csv.append("");
							continue;
						}else{
							String colStr=joAttrs.get((String)attrsName.get(i)).toString();
							if (((String)attrsName.get(i)).toLowerCase().contains("name")){
								stopName=colStr;
								if (isGBKChar){
									colStr=DBBusInfoToApiAi.removeSpecialChar(colStr);
								}
							}
							// Matching is by substring of the lower-cased name, so routeId,
							// stationId and stopLocationId are all prefixed; endStationId klr with
							// routeId 1 gives klr1.
							if (((String)attrsName.get(i)).toLowerCase().contains("id")){
								colStr=endStationId+colStr;
							}
							colStr=colStr.replace(",", "");
							csv.append(colStr);
						}
					}
					// The name was captured before filtering and comma removal, so this extra
					// trailing column keeps the raw text.
					if (!stopName.isEmpty()){
						csv.append(","+stopName);
					}
					csv.append("\n");
	      		}
       		}
		}catch (JSONException e) {
			e.printStackTrace();
		}catch (Throwable t) {
			t.printStackTrace();
		}
		return csv.toString();
	}

	/**
	 * Compares baseName with each key after removing every parenthesised part, so key Main(North)
	 * matches Main. Returns the value of the first match in HashMap iteration order, which is
	 * unspecified when several keys share a base name, and null when none match.
	 */
	public String findByBaseName(HashMap hashMap,String baseName){
		Set entrySet = hashMap.keySet();

		Iterator it = entrySet.iterator();
		while(it.hasNext()){
			//get key
			String key = (String)it.next();
			String newStr=key.replaceAll("\\(.*?\\)","");
			if (newStr.equals(baseName)){
				return (String)hashMap.get(key);
			}
		}
		return null;
	}

	public JSONObject buildStopList(String rootDir,String localFileName,HashMap stopLocationsHash) {
		// Reads the StationOfLine file, a JSON array of lines each with an ordered Stations list,
		// and emits two records per station, goBack 0 and goBack 1, with coordinates from
		// stopLocationsHash. Stations missing there are logged and skipped. The array is put under
		// result only at the end, so a failure anywhere returns an object with no result key.
		JSONArray exportJa=new JSONArray();
		JSONObject finalJo=new JSONObject();
		stopLocations=new HashMap();
		try{
			File file = new File(localFileName);
			FileInputStream in = new FileInputStream(file);

			InputStreamReader inp=new InputStreamReader(in,"UTF-8");
			BufferedReader br = new BufferedReader(inp);
			// read the file content

			String line;
			StringBuilder jsonStr=new StringBuilder();

			while ((line = br .readLine()) != null) {

				// A byte order mark is removed only at the start of a line, which lets a UTF-8
				// file saved with a BOM still parse as JSON.
				if (line.startsWith(BOM)) {
					line=line.substring(1);
				}
				jsonStr.append(line);
			}
			br.close();
			inp.close();
			in.close();
			JSONArray ja=new JSONArray(jsonStr.toString());
			exportJa=new JSONArray();
			for (int i=0; i<ja.length(); i++){
				JSONObject jo=ja.getJSONObject(i);
				String lineId=jo.getString("LineID");
				JSONArray subJa= jo.getJSONArray("Stations");
				// The first and last Stations entries are the reference points for run times and
				// for the name maps; an empty Stations array throws and aborts the whole build.
				String firstStopId=subJa.getJSONObject(0).getString("StationID");
				String lastStopId=subJa.getJSONObject(subJa.length()-1).getString("StationID");
				//for each station
				for (int t=0; t<subJa.length(); t++){
					JSONObject stationJo=subJa.getJSONObject(t);
					String stopLocationId=stationJo.getString("StationID");
					JSONObject stationNameJo=stationJo.getJSONObject("StationName");
					String stationName=null;
					String stationEnName=null;
					// A missing Zh_tw or En name is tolerated here, and an absent English name
					// falls back to the Chinese one.
					try{
						stationName=stationNameJo.getString("Zh_tw");
					}catch (Exception e){}
					try{
						stationEnName=stationNameJo.getString("En");
					}catch (Exception e){}
					if (stationEnName==null || stationEnName.isEmpty()){
						stationEnName=stationName;
					}

					int hashSeqNo=stationJo.getInt("Sequence");
					String seqNoStr=""+hashSeqNo;
					//correct seqNo for dlr
					if (rootDir.equals("dlr") && stationName.contains("漁人碼頭")){
						seqNoStr=""+(hashSeqNo+2);
					}
					if (rootDir.equals("dlr") && stationName.contains("海洋大學")){
						seqNoStr=""+(hashSeqNo-2);
					}

					StationInfo stationInfo=(StationInfo) stopLocationsHash.get(stopLocationId);
					if (stationInfo==null){
						System.err.println("Can't find stopLocationId "+stopLocationId);
						continue;
					}
					String lat=stationInfo.lat;
					String lon=stationInfo.lon;

					// runTime is 0 at the first station, the time looked up from the first station
					// elsewhere, and -1 when getRunTime finds none. It travels as the suffix after
					// @@ in stopLocationId, e.g. S05@@300.
					int runTime=0;
					if (!stopLocationId.equals(firstStopId)){
						Integer runTimeInt=getRunTime(lineId,firstStopId+"_"+stopLocationId);
						if (runTimeInt!=null){
							runTime=runTimeInt;
						}
						else{
							runTime=-1;
						}
					}
					JSONObject formattedJo=new JSONObject();
					formattedJo.put("routeId",lineId);
					formattedJo.put("goBack","0");
					formattedJo.put("stationNameZh",stationName);
					formattedJo.put("stationEn",stationEnName);
					formattedJo.put("seqNo",seqNoStr);
					formattedJo.put("latitude",lat);
					formattedJo.put("longitude",lon);
					formattedJo.put("stationId",stopLocationId+"_"+"0");
					formattedJo.put("stopLocationId",stopLocationId+"@@"+runTime);
					exportJa.put(formattedJo);

					// For the return record the reference point is the last station, so the time
					// is measured from lastStopId to this station.
					runTime=0;
					if (!stopLocationId.equals(lastStopId)){
						Integer runTimeInt=getRunTime(lineId, lastStopId+"_"+stopLocationId);
						if (runTimeInt!=null){
							runTime=runTimeInt;
						}
						else{
							runTime=-1;
						}
					}

					//seqNo of the return direction
					seqNoStr=""+(subJa.length()*2-hashSeqNo+1);
					if (rootDir.equals("klr")){
						if (hashSeqNo==1){
							seqNoStr=""+(subJa.length()+1);
						}else{
							seqNoStr=""+(subJa.length()*2-hashSeqNo+2);
						}
					}
					// Mirrors the dlr outbound shift with -2 and +2 on the return numbers.
					if (rootDir.equals("dlr") && stationName.contains("漁人碼頭")){
						seqNoStr=""+(subJa.length()*2-hashSeqNo+1-2);
					}
					if (rootDir.equals("dlr") && stationName.contains("海洋大學")){
						seqNoStr=""+(subJa.length()*2-hashSeqNo+1+2);
					}

					formattedJo=new JSONObject();
					formattedJo.put("routeId",lineId);
					formattedJo.put("goBack","1");
					formattedJo.put("stationNameZh",stationName);
					formattedJo.put("stationEn",stationEnName);
					formattedJo.put("seqNo",seqNoStr);
					formattedJo.put("latitude",lat);
					formattedJo.put("longitude",lon);
					formattedJo.put("stationId",stopLocationId+"_"+"1");
					formattedJo.put("stopLocationId",stopLocationId+"@@"+runTime);
					exportJa.put(formattedJo);
					// Endpoint names are saved per line for buildRouteJson; a later line record
					// with the same LineID overwrites them.
					if (stopLocationId.equals(firstStopId)){
						firstStopNames.put(lineId,stationName);
						firstStopEnNames.put(lineId,stationEnName);
					}
					if (stopLocationId.equals(lastStopId)){
						lastStopNames.put(lineId,stationName);
						lastStopEnNames.put(lineId,stationEnName);
					}
 				}
			}
			finalJo.put("result", exportJa);
		}catch (Exception e){
			e.printStackTrace();
		}
		return finalJo;
	}

	public JSONObject buildStationJson(HashMap stationsHash){
		// Emits one object per station, ordered by AscendingOrderComparator over the station ids,
		// with fields id, english, name, lon and lat, all under result.
		JSONObject finalJo=new JSONObject();
		JSONArray jAttrs=new JSONArray();
		try{
			ArrayList stationsIds=new ArrayList();
			stationsIds.addAll(stationsHash.keySet());
			Collections.sort(stationsIds, new AscendingOrderComparator(this));

			Iterator iter=stationsIds.iterator();
			while (iter.hasNext()){
				String stationId=(String)iter.next();
				StationInfo stationInfo=(StationInfo)stationsHash.get(stationId);
				JSONObject jo=new JSONObject();


				jo.put("id",stationInfo.id);
				jo.put("english",stationInfo.english);
				jo.put("name",stationInfo.name);
				jo.put("lon",stationInfo.lon);
				jo.put("lat", stationInfo.lat);
				jAttrs.put(jo);
			}
			finalJo.put("result", jAttrs);
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return finalJo;
	}

	public Integer routeCodeIndex(String routeCode){
		// Returns the 1-based index of an exact, case-sensitive match, so C32 gives 1 and C1 gives
		// 7, or null when the code is absent.
		for (int i=0; i<routeCodes.length; i++){
			if (routeCode.equals(routeCodes[i])){
				return i+1;
			}
		}
		return null;
	}
	public Integer getRunTime(String lineId,String fromToStation){
		// First looks up the direct from_to pair in travelTimes, which holds the plain RunTime.
		// Only if that pair is absent does it walk the chain in nextStations, whose hop times
		// include StopTime. Returns null when the line has neither map or no path exists.
		HashMap lineTimetables=(HashMap)travelTimes.get(lineId);
		if (lineTimetables!=null){
			Integer runtime=(Integer)lineTimetables.get(fromToStation);
			if (runtime!=null){
				return runtime;
			}
		}

		lineTimetables=(HashMap)nextStations.get(lineId);
		if (lineTimetables!=null){
			return findRunTime(fromToStation, lineTimetables);
		}
		return null;
	}

	public String mapToLines(HashMap hash){
		// Writes one key,value line per entry in HashMap iteration order; keys and values must be
		// Strings or the cast throws.
		StringBuilder sb=new StringBuilder();
		for (Iterator keys=hash.keySet().iterator(); keys.hasNext();){
			String key=(String)keys.next();
			String value=(String)hash.get(key);
			sb.append(key+","+value+"\n");
		}
		return sb.toString();
	}
	//find relationship of mrt route code --> database route code
	public HashMap buildMrtRouteMap(){
		// Initialises ReadBusInfoDB for citydb/mrtTaipei and fills one map with two kinds of keys.
		// Each route id is keyed by its leading run of ASCII letters and digits, so ab12-x gives
		// ab12. Each stop location id is keyed by its part before the first hyphen minus the first
		// three characters, mapped to the whole id minus those characters, so xyzAB1-2 maps AB1 to
		// AB1-2. Later entries overwrite earlier ones with the same key.
		HashMap mrtRouteToRouteId=new HashMap();
		ReadBusInfoDB.initialize("citydb/mrtTaipei","Zh_tw");
		Iterator iterRouteIds=ReadBusInfoDB.allRouteIdList.iterator();
		while (iterRouteIds.hasNext()){
			String routeId=(String)iterRouteIds.next();
			String routeNameAlias=routeId.replaceAll("([a-zA-Z0-9]+).*","$1");
			mrtRouteToRouteId.put(routeNameAlias, routeId);
		}

		for (Iterator iter=ReadBusInfoDB.stopLocationIdMap.keySet().iterator(); iter.hasNext();){
			String stopLocationId=(String)(iter.next());
			String mrtStationId=stopLocationId.split("-")[0].substring(3);
			String dbStationId=stopLocationId.substring(3);
			mrtRouteToRouteId.put(mrtStationId,dbStationId);
		}
		return mrtRouteToRouteId;
	}

	public void loadStations(String localFileName,HashMap stationsHash){
		// Adds a StationInfo for each StationID not already in stationsHash, so the first record
		// for an id wins and entries passed in are kept. A missing position or name field throws
		// JSONException, which stops loading at that record.
		try {
			File file = new File(localFileName);
			FileInputStream in = new FileInputStream(file);

			InputStreamReader inp=new InputStreamReader(in,"UTF-8");
			BufferedReader br = new BufferedReader(inp);
			// read the file content

			String line;
			StringBuilder jsonStr=new StringBuilder();

			while ((line = br .readLine()) != null) {
				if (line.startsWith(BOM)) {
					line=line.substring(1);
				}
				jsonStr.append(line);
			}
			br.close();
			inp.close();
			in.close();

			JSONArray ja=new JSONArray(jsonStr.toString());
			for (int i=0; i<ja.length(); i++){
				JSONObject jo=ja.getJSONObject(i);
				//StationPosition/PositionLat
				String stationId=jo.getString("StationID");
				String stationLat=jo.getJSONObject("StationPosition").get("PositionLat").toString();
				String stationLon=jo.getJSONObject("StationPosition").get("PositionLon").toString();
				String stationName=jo.getJSONObject("StationName").getString("Zh_tw");
				String stationEnName=jo.getJSONObject("StationName").getString("En");
				StationInfo stationInfo=(StationInfo) stationsHash.get(stationId);
				if (stationInfo==null){
					stationInfo=new StationInfo(this,stationId,stationName,stationEnName,stationLat,stationLon);
					stationsHash.put(stationId,stationInfo);
				}
			}
    	}catch (JSONException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

	public JSONObject buildRouteJson(String rootDir,String localFileName){
		// Turns the Line or Route file into one record per distinct route id, with Chinese and
		// English names for the route and its two endpoints. The whole array is put under result
		// only at the end, so any uncaught failure returns an object with no result key.
		JSONArray exportJa=new JSONArray();
		JSONObject finalJo=new JSONObject();
		try {
			File file = new File(localFileName);
			FileInputStream in = new FileInputStream(file);

			InputStreamReader inp=new InputStreamReader(in,"UTF-8");
			BufferedReader br = new BufferedReader(inp);
			// read the file content
			String line;
			StringBuilder jsonStr=new StringBuilder();

			while ((line = br .readLine()) != null) {
				if (line.startsWith(BOM)) {
					line=line.substring(1);
				}
				jsonStr.append(line);
			}
			br.close();
			inp.close();
			in.close();

			JSONArray ja=new JSONArray(jsonStr.toString());
			exportJa=new JSONArray();
			HashSet routeIds=new HashSet();

			for (int i=0; i<ja.length(); i++){
				JSONObject jo=ja.getJSONObject(i);
				String startStationName="";
				try{
					startStationName=jo.getJSONObject("StartStationName").getString("Zh_tw");
				}catch (Exception e){}
				String endStationName="";
				try{
					endStationName=jo.getJSONObject("EndStationName").getString("Zh_tw");
				}catch (Exception e){}

				String startStationEnName="";
				try{
					startStationEnName=jo.getJSONObject("StartStationName").getString("En");
				}catch (Exception e){}
				String endStationEnName="";
				try{
					endStationEnName=jo.getJSONObject("EndStationName").getString("En");
				}catch (Exception e){}

				// A LineSectionName such as A – B has its en dash turned into a hyphen and is
				// split at the hyphen into start A and end B; any failure here, such as no hyphen,
				// may leave some earlier values in place.
				if (startStationName.isEmpty() || startStationEnName.isEmpty()){
					try{
						JSONObject lineSectionName=jo.getJSONObject("LineSectionName");
						String lineSectionNameZh=lineSectionName.getString("Zh_tw");
						String lineSectionNameEn=lineSectionName.getString("En");
						lineSectionNameZh=lineSectionNameZh.replace("–", "-");
						lineSectionNameEn=lineSectionNameEn.replace("–", "-");

						startStationName=lineSectionNameZh.split("-")[0].trim();
						endStationName=lineSectionNameZh.split("-")[1].trim();
						startStationEnName=lineSectionNameEn.split("-")[0].trim();
						endStationEnName=lineSectionNameEn.split("-")[1].trim();
					}catch (Exception e){};
				}

				if (startStationEnName==null || startStationEnName.isEmpty()){
					startStationEnName=startStationName;
				}
				if (endStationEnName==null || endStationEnName.isEmpty()){
					endStationEnName=endStationName;
				}
				String routeId="";
				try{
					routeId=jo.getString("RouteID");
				}catch (Exception e){}
				// For these systems LineID replaces RouteID, and a missing LineID throws and
				// aborts the whole build.
				if (rootDir.equals("alr") || rootDir.equals("kmr") || rootDir.equals("tmr") || rootDir.equals("tam") || rootDir.equals("dlr") || rootDir.equals("klr") || rootDir.equals("tcr")){
					routeId=jo.getString("LineID");
				}
				JSONObject routeNameJo=null;
				try{
					routeNameJo=jo.getJSONObject("RouteName");
				}catch (Exception e){}
				try{
					if (routeNameJo==null){
						routeNameJo=jo.getJSONObject("LineName");
					}
				}catch (Exception e){}
				// Duplicates are dropped only after their names are read, so the first record for
				// each id is the one that reaches the output.
				if (routeIds.contains(routeId)){
					continue;
				}else{
					routeIds.add(routeId);
				}
				String routeName="";
				String routeEnName="";
				if (routeNameJo!=null){
					// A route name object without Zh_tw throws here and ends the whole build.
					routeName=routeNameJo.getString("Zh_tw");
					try{
						routeEnName=routeNameJo.getString("En");
					}catch (Exception e){}
					if (routeEnName==null || routeEnName.isEmpty()){
						routeEnName=routeName;
					}
				}
				// Fixed names replace the API names for dlr, alr and klr, and they also select the
				// default colours below.
				if (rootDir.equals("dlr")){
					routeEnName="Danhai LRT";
					routeName="淡海輕軌";
				}
				if (rootDir.equals("alr")){
					routeEnName="Ankeng LRT";
					routeName="安坑輕軌";
				}
				if (rootDir.equals("klr")){
					routeEnName="Kaohsiung LRT";
					routeName="高雄輕軌";
				}

				// For these systems, empty endpoint names come from the maps buildStopList filled,
				// so buildStopList must run first on this instance; a line missing from those maps
				// yields null.
				if (rootDir.equals("kmr") || rootDir.equals("klr") || rootDir.equals("tmr")){
					if (startStationName.isEmpty()){
						startStationName=(String)firstStopNames.get(routeId);
					}
					if (endStationName.isEmpty()){
						endStationName=(String)lastStopNames.get(routeId);
					}
					if (startStationEnName.isEmpty()){
						startStationEnName=(String)firstStopEnNames.get(routeId);
					}
					if (endStationEnName.isEmpty()){
						endStationEnName=(String)lastStopEnNames.get(routeId);
					}
				}
				// A LineColor that is present is stored with an @@ prefix and appended to both
				// name and english, so name X with colour #123456 becomes X@@#123456. When it is
				// absent, a colour is chosen from the route name below, and names that match none
				// of them get no suffix.
				String lineColor="";
				try{
					lineColor=jo.getString("LineColor");
					lineColor="@@"+lineColor;
				}catch (Exception e){}
				//default line colors
				if (lineColor.isEmpty()){
					if (routeName.equals("安坑輕軌")){
						lineColor="@@#9E925E";
					}
					else if (routeName.equals("紅線")){
						lineColor="@@#e20b65";
					}
					else if (routeName.equals("橘線")){
						lineColor="@@#faa73f";
					}
					else if (routeName.contains("機場捷運線")){
						lineColor="@@#8246AF";
					}
					else if (routeName.equals("淡海輕軌")){
						lineColor="@@#4CFBDA";
					}
					else if (routeName.contains("北屯線")){
						lineColor="@@#8EC31C";
					}
					else if (routeName.contains("高雄輕軌")){
						lineColor="@@#7cbd52";
					}
				}

				// For kmr route R the Chinese endpoints are swapped and the English ones are not;
				// elsewhere only the English ones are swapped. Since departureen is written from
				// endStationEnName and destinationen from startStationEnName, the English fields
				// keep their original order except for kmr R, where both languages come out
				// reversed.
				if (rootDir.equals("kmr") && routeId.equals("R")){
					String tmp=endStationName;
					endStationName=startStationName;
					startStationName=tmp;
				}else{
					String tmp=endStationEnName;
					endStationEnName=startStationEnName;
					startStationEnName=tmp;
				}

				JSONObject formattedJo=new JSONObject();
				formattedJo.put("routeId",routeId);
				formattedJo.put("name",routeName+lineColor);
				formattedJo.put("departure",startStationName);
				formattedJo.put("destination",endStationName);
				formattedJo.put("english",routeEnName+lineColor);
				formattedJo.put("departureen",endStationEnName);
				formattedJo.put("destinationen",startStationEnName);
				exportJa.put(formattedJo);
			}
			finalJo.put("result", exportJa);
		}catch (Exception e){
			e.printStackTrace();
		}
		return finalJo;
	}

	public void crawlFrequencyPages(){
		try{
			// The suffix uses the token form that buildHttpsUrl expands, and only one download
			// attempt is made.
			String suffixUrl="wwwxx*ntmetroxx*comxx*twzz*contentzz*?parent_id=10679";
			String domContent=downloadWithRetry(buildHttpsUrl(suffixUrl),1);
			// domContent is null when the download fails. The resulting exception is printed by
			// the catch.
			int startTagPos=domContent.indexOf("content_10_1");
			// Works only on the text from the marker to the next closing div, and the links inside
			// it are followed; if either bound is missing, or the marker sits at position 0,
			// nothing is done.
			if (startTagPos>0){
				int endTagPos=domContent.indexOf("</div>",startTagPos);
				if (endTagPos>0){
					domContent=domContent.substring(startTagPos, endTagPos);
					domContent=domContent.replace("\r\n", "").replace("\n", "");
					Pattern p = Pattern.compile("<a href=\"(.*?)\".*?<\\/a>");
					Matcher m = p.matcher(domContent);

					//key: dayTag_direction
					HashMap sheetFreqMap=new HashMap();
					int i=0;
					// Each link fills sheetFreqMap through parseFrequencyPage, keyed
					// dayTag_direction, with a comma-separated hour:minute list per station.
					while (m.find()){
						String suffixUrl2=m.group(1);
						System.out.println(i+" "+ suffixUrl2);
						parseFrequencyPage("wwwxx*ntmetroxx*comxx*tw"+suffixUrl2, sheetFreqMap);
						i++;
					}



					Set entrySet = sheetFreqMap.keySet();
					Iterator it = entrySet.iterator();
					while(it.hasNext()){
						String key = (String)it.next() ;
						HashMap sheetFreq=(HashMap)sheetFreqMap.get(key);
						// Keys containing _0 order their stations as direction 0; all other keys
						// use direction 1.
						int direction=1;
						if (key.contains("_0")){
							direction=0;
						}


						Set curStationSet=sheetFreq.keySet();
						ArrayList allStations=new ArrayList();
						allStations.addAll(curStationSet);
						Collections.sort(allStations,new DirectionalOrderComparator(this,direction));

						int tripIndex=0;
						boolean finish=false;
						// Trip number tripIndex takes the first station's tripIndex-th time as the
						// reference. At each later station it takes the first time not earlier
						// than the reference, and that time becomes the new reference. Entries are
						// stationNo*time*station joined by @, e.g. 1*6:05*A@2*6:08*B. The whole
						// sheet ends as soon as any station has no time at index tripIndex.
						while (!finish){
							StringBuilder refTimes=new StringBuilder();
							String firstTimeInSta="";
							String refTimeInSta="";
							int stationNo=1;
							Iterator it2=allStations.iterator();
							while (it2.hasNext()){
								String station=(String)it2.next();
								String[] timeInSta=((String)sheetFreq.get(station)).split(",");
								if (tripIndex>=timeInSta.length){
									finish=true;
									break;
								}
								if (!refTimes.toString().isEmpty()){
									refTimes.append("@");
								}else{
									firstTimeInSta=timeInSta[tripIndex];
									refTimeInSta=firstTimeInSta;
								}
								//first time of this station not earlier than the reference time
								int tPos=0;
								while (tPos<timeInSta.length){
									if (timeInSta[tPos].compareTo(refTimeInSta)>=0){
										break;
									}
									tPos++;
								}
								// A station with no time at or after the reference is left out of
								// the trip but still advances stationNo.
								if (tPos<timeInSta.length){
									refTimes.append(stationNo+"*"+timeInSta[tPos]+"*"+station);
									refTimeInSta=timeInSta[tPos];
								}
								stationNo++;
							} //loop this station
							tripIndex++;
							if (!firstTimeInSta.isEmpty()){
								System.out.println(key + " "+firstTimeInSta+" "+refTimes.toString());
							}
						}//finish a sheet

					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public void parseFrequencyPage(String suffixUrl,HashMap sheetFreqMap){
		try{
			// A failed download returns null, and the resulting NullPointerException is printed by
			// the catch. Newlines are removed so the non-greedy patterns, whose dot does not match
			// line breaks, can span what were separate lines.
			String domContent=downloadWithRetry(buildHttpsUrl(suffixUrl),1).replace("\r\n", "").replace("\n", "");
			// The station name is the first h3 text up to its first space; without a match, the
			// page's tables are still parsed but nothing is stored.
			Matcher stationMatcher=Pattern.compile("<h3>(.*?) .*?<br").matcher(domContent);
			String station;
			if (stationMatcher.find()){
				station=stationMatcher.group(1);
			}else{
				station="";
			}
			Matcher tableMatcher=Pattern.compile("<table.*?class=\"table3_8\".*?>(.*?)<\\/table>").matcher(domContent);
			// dayTag starts empty, so the first table becomes 12345, the next 06, then 12345
			// again. When a header names neither destination, direction carries over from the
			// previous table.
			String dayTag="";
			int direction=0;
			while (tableMatcher.find()){
				//tables alternate between weekdays and holidays
				if (dayTag.equals("06") || !dayTag.equals("12345")){
					dayTag="12345";
				}else{
					dayTag="06";
				}
				ArrayList times=new ArrayList();
				String table=tableMatcher.group(1);
				// Direction is read from the first cell's text before its line break and checked
				// against two destination markers.
				Matcher headerMatcher=Pattern.compile("<td.*?>(.*?)<br").matcher(table);
				if (headerMatcher.find()){
					String header=headerMatcher.group(1);
					System.out.println(header);
					if (header.contains("往紅樹林")){
						direction=1;
					}
					if (header.contains("往崁頂")){
						direction=0;
					}
				}
				String rows=table.replace("\r\n", "").replace("\n", "");
				int endPos=0;
				// Scans each tr up to its closing tag and uses only the first two cells of a row:
				// the first, with tags stripped, as the hour prefix and the second as the minute
				// list for extractHeadways.
				while (true){
					int startPos=rows.indexOf("<tr",endPos);
					if (startPos<0){
						break;
					}
					endPos=rows.indexOf("</tr>",startPos);
					if (endPos<0){
						break;
					}
					String row=rows.substring(startPos,endPos);
					Matcher cellMatcher=Pattern.compile("<td.*?>(.*?)<\\/td>.*?<td.*?>(.*?)<\\/td>").matcher(row);
					if (cellMatcher.find()){
						times.addAll(extractHeadways(cellMatcher.group(1).replaceAll("<.*?>(.*?)<\\/.*?>", "$1"), cellMatcher.group(2)));
					}
				}
				StringBuilder timesStr=new StringBuilder();
				for (Iterator iter=times.iterator(); iter.hasNext();){
					String time=(String)iter.next();
					if (!timesStr.toString().isEmpty()){
						timesStr.append(",");
					}
					timesStr.append(time);
				}
				// A later table with the same dayTag, direction and station replaces the earlier
				// times for that station.
				if (!station.isEmpty()){
					String key=dayTag+"_"+direction;
					HashMap sheetFreq=(HashMap)sheetFreqMap.get(key);
					if (sheetFreq==null){
						HashMap newSheetFreq=new HashMap();
						newSheetFreq.put(station,timesStr.toString());
						sheetFreqMap.put(key,newSheetFreq);
						continue;
					}
					sheetFreq.put(station,timesStr.toString());
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public void exportLineData(String outDir,String rootDir,String outDirName){

		// Creates outDir and rootDir if needed, then returns early when MetroCityNames has no city
		// for outDirName; any city name containing Taipei is replaced by TRTC for the API paths.
		File outFile = new File(outDir);

		// if the directory does not exist, create it
		if (!outFile.exists()) {
			outFile.mkdirs();
		}
		File file=new File(rootDir);
		if (!file.exists()) {
			file.mkdirs();
		}

		String cityName = MetroCityNames.getCityName(outDirName);
		if (cityName.isEmpty()) {
			return;
		}
		if (cityName.contains("Taipei")){
			cityName="TRTC";
		}

		//travel times between stations
		if (!outDirName.equals("alr") && !outDirName.equals("dlr") && !outDirName.equals("tcr")) {
			String remoteFile = ApiConfig.getBaseUrl()
					+ "/Rail/Metro/S2STravelTime/" + cityName
					+ "?$top=100000&$format=JSON";
			String localFileName=outDir+"/EstimateTime"+outDirName+".json";
			downloadFile(remoteFile,localFileName);
			// Must run before buildStopList, which reads these maps through getRunTime.
			loadTravelTimes(localFileName);
		}

		String remoteFile = ApiConfig.getBaseUrl()
				+ "/Rail/Metro/Station/" + cityName
				+ "?$top=100000&$format=JSON";
		String localFileName=outDir+"/StopLocation"+outDirName+".json";
		downloadFile(remoteFile,localFileName);
		HashMap stationsHash=new HashMap();
		// stationsHash supplies coordinates to buildStopList and the contents of the stoplocation
		// CSV.
		loadStations(localFileName,stationsHash);

		JSONObject finalJStations=buildStationJson(stationsHash);

		//stations of each line
		remoteFile = ApiConfig.getBaseUrl()
				+ "/Rail/Metro/StationOfLine/" + cityName
				+ "?$top=100000&$format=JSON";
		localFileName=outDir+"/Stop"+outDirName+".json";
		downloadFile(remoteFile,localFileName);
		JSONObject finalJSStops=buildStopList(outDirName,localFileName,stationsHash);

		String remoteFile2=ApiConfig.getBaseUrl()
				+ "/Rail/Metro/Line/" + cityName
				+ "?$top=100000&$format=JSON";
		// These systems use the Route endpoint; if downloadFile reports failure, the Line endpoint
		// is fetched into the same local file.
		if (outDirName.equals("klr") || outDirName.equals("alr") || outDirName.equals("kmr") || outDirName.equals("dlr")) {
			remoteFile2 = ApiConfig.getBaseUrl()
					+ "/Rail/Metro/Route/" + cityName
					+ "?$top=100000&$format=JSON";
		}
		localFileName=outDir+"/Route"+outDirName+".json";
		if (!downloadFile(remoteFile2,localFileName)){
			//fall back to the Line api
			remoteFile2 = ApiConfig.getBaseUrl()
					+ "/Rail/Metro/Line/" + cityName
					+ "?$top=100000&$format=JSON";
			downloadFile(remoteFile2,localFileName);
		}

		ArrayList attrs=new ArrayList(Arrays.asList("goBack",
				"seqNo", "routeId", "stationId","stopLocationId"));
		// outDirName is the id prefix in toCsv, so an id column reads as, for example, klr
		// followed by the raw id.
		String csv=toCsv(outDirName,finalJSStops,"result",attrs,true);

		FileUtil.writeFile(rootDir+"/stop", csv);

		attrs=new ArrayList(Arrays.asList("id",
				"lon", "name", "lat","english"));
		csv=toCsv(outDirName,finalJStations,"result",attrs,true);
		FileUtil.writeFile(rootDir+"/stoplocation", csv);

		// localFileName still names the Route file here, and this runs after buildStopList so the
		// first/last stop name maps are already filled.
		JSONObject finalJRoutes=buildRouteJson(outDirName,localFileName);

		attrs=new ArrayList(Arrays.asList("destination",
				"departure", "name", "routeId","english","destinationen","departureen"));
		csv=toCsv(outDirName,finalJRoutes,"result",attrs,true);
		FileUtil.writeFile(rootDir+"/route", csv);
		new CoordinateFormatter().exportCoordinates(outDirName,rootDir,false);
		CoordinateFormatter.exportStopCoordinates(finalJSStops,finalJStations);
	}

	public void writeFrequencySql(String dirName,String sheetName,String outDirName,String localFileName){
		// write frequency sql file
		int newCnt=0;
		// Builds a script that deletes frequency3 rows whose routeid starts with sheetName and
		// inserts one row per headway period: route id, direction 0, day tag, start, end, and
		// minimum and maximum headway.
		try{
			HashMap mrtCodeLineId=new HashMap();
			if (sheetName.startsWith("tmr")){
				mrtCodeLineId=buildMrtRouteMap();
			}
			// Everything after the first three characters becomes a LineID filter, so tmrY filters
			// on LineID Y; a three-character sheetName fetches every line.
			String suffixCondition=sheetName.substring(3);
			if (!suffixCondition.isEmpty()){
				suffixCondition="&$filter="+URLEncoder.encode("LineID eq '"+suffixCondition+"'");
			}
			String remoteFile = ApiConfig.getBaseUrl()
					+ "/Rail/Metro/Frequency/"+ outDirName
					+ "?$top=100000&$format=JSON"+suffixCondition;
			String jsonFileName=dirName+"/MRTFrequency"+sheetName+".json";
			downloadFile(remoteFile,jsonFileName);
			String jsonStr=FileUtil.read(jsonFileName,"UTF-8");
			StringBuilder sql=new StringBuilder();
			sql.append("/*!40101 SET NAMES utf8 */;\n");
			//delete old records first
			sql.append("delete from frequency3 where routeid like '"+sheetName+"%';\n");

			JSONArray ja=new JSONArray(jsonStr);
			HashSet frequency=new HashSet();
			for (int i=0; i<ja.length(); i++){
				JSONObject jo=ja.getJSONObject(i);
				String lineStartDes=jo.getString("LineID");

				String holiTag="";
				String sday=jo.getJSONObject("ServiceDay").getString("ServiceTag");
				//假日 (holiday) -> 06, otherwise 12345
				if (sday.equals("假日")){
					holiTag="06";
				}else{
					holiTag="12345";
				}
				JSONArray freqJa=jo.getJSONArray("Headways");
				String lineDay=lineStartDes+":"+holiTag;
				// Only the first record for each LineID and day tag is used, and later records
				// with the same pair are skipped.
				if (frequency.contains(lineDay)){
					continue;
				}else{
					frequency.add(lineDay);
				}
				for (int t=0; t<freqJa.length(); t++){
					JSONObject freqJo=freqJa.getJSONObject(t);
					String periodBegin=freqJo.getString("StartTime");
					String periodEnd=freqJo.getString("EndTime");
					String minFreq=freqJo.get("MinHeadwayMins").toString();
					String maxFreq=freqJo.get("MaxHeadwayMins").toString();
					// The route id is the first three characters of sheetName plus the LineID, so
					// tmr with Y gives tmrY; for tmr sheets it is then looked up through
					// buildMrtRouteMap.
					String routeStartDes=sheetName.substring(0,3)+lineStartDes;
					if (sheetName.startsWith("tmr")){
						routeStartDes=(String)mrtCodeLineId.get(routeStartDes);
					}
					sql.append("insert into frequency3 values('"+escapeSqlString(routeStartDes)+"','"+"0"+"','"+escapeSqlString(holiTag)+"','"+escapeSqlString(periodBegin)+"','"+escapeSqlString(periodEnd)+"','"+escapeSqlString(minFreq)+"','"+escapeSqlString(maxFreq)+"');\n");
					newCnt++;
				}
			}
			FileUtil.writeFile(localFileName, sql.toString());
		}catch(Exception e){
			e.printStackTrace();
		}
		// The count is printed even after a failure and covers only the rows appended before it.
		System.out.println("New records: "+newCnt);
	}

	public void writeScheduleSql(String sheetName,HashMap linesStationRouteId,HashMap linesStationRouteNames, String localStationFileName,String localFileName) {
		// write schedule sql file
		int newCnt=0;
		int validCnt=0;
		try{
			HashMap mrtCodeLineId=new HashMap();
			if (sheetName.equals("tmr")){
				mrtCodeLineId=buildMrtRouteMap();
			}
			DatabaseQuery.query("select count(*) from schedule3 where routeid like '"+sheetName+"%'",-1);
			String jsonStr=FileUtil.read(localStationFileName,"UTF-8");

			StringBuilder sql=new StringBuilder();
			sql.append("/*!40101 SET NAMES utf8 */;\n");
			//delete old records first
			sql.append("delete from schedule3 where routeid like '"+sheetName+"%';\n");

			JSONArray ja=new JSONArray(jsonStr);
			HashSet routeIds=new HashSet();
			HashMap lineTimetables=new HashMap();
			for (int i=0; i<ja.length(); i++) {
				String arrivalTags="";
				JSONObject jo=ja.getJSONObject(i);
				String lineId=jo.getString("LineID");
				String routeId=jo.getString("RouteID");
				String direction=jo.get("Direction").toString();
				String stopLocationId=jo.getString("StationID");


				JSONArray stationTimes=jo.getJSONArray("Timetables");
				JSONObject serviceDays=jo.getJSONObject("ServiceDay");
				// Service days become a string of weekday indices with Sunday as 0, so Monday to
				// Friday gives 12345 and Saturday plus Sunday gives 06; a record that serves no
				// day is skipped.
				String[] daysOfWeek={"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
				for (int h=0; h<daysOfWeek.length; h++){
					if (serviceDays.getBoolean(daysOfWeek[h])) {
						arrivalTags+=h;
					}
				}
				if (arrivalTags.isEmpty()) {
					continue;
				}

				ArrayList allHoursMinutes=new ArrayList();
				for (int t=0; t<stationTimes.length(); t++){
					JSONObject stationTimeJo=stationTimes.getJSONObject(t);
					//HH:mm
					String arrivalTime=stationTimeJo.getString("ArrivalTime");

					// Each entry is stored as time@trainType, with - when TrainType is absent, and
					// times are normalized so after-midnight arrivals compare after evening ones.
					arrivalTime=normalizeHour(arrivalTime);
					String trainTypeStr="-";
					try{
						trainTypeStr=stationTimeJo.get("TrainType").toString();
					}catch (Exception e){
						System.err.println("Cant find trainType: "+arrivalTime);
					}
					allHoursMinutes.add(arrivalTime+"@"+trainTypeStr);
				}

				// Times are grouped per line, route, direction, day set and station, and records
				// with the same key are merged into one list.
				String lineRouteDir=lineId+"@"+routeId+"@"+direction+"@"+arrivalTags;

				ArrayList possibleHits=(ArrayList)lineTimetables.get(lineRouteDir+"@"+stopLocationId);
				if (possibleHits==null){
					ArrayList newTimes=new ArrayList();
					newTimes.addAll(allHoursMinutes);
					lineTimetables.put(lineRouteDir+"@"+stopLocationId,newTimes);
				}else{
					possibleHits.addAll(allHoursMinutes);
				}
				routeIds.add(lineRouteDir);
			}

			//sort the times of each station
			Set entrySet = lineTimetables.keySet();
			Iterator it = entrySet.iterator();
			while(it.hasNext()){
				String key = (String)it.next() ;
				ArrayList times= (ArrayList)lineTimetables.get(key);
				// Each station's list is sorted so the matching loop below can take the first
				// suitable time.
				Collections.sort(times,new NaturalOrderComparator(this));
			}

			ArrayList sortedRouteIds=new ArrayList();
			sortedRouteIds.addAll(routeIds);
			Collections.sort(sortedRouteIds,new LexicalOrderComparator(this));

			ArrayList schedules=new ArrayList();
			ArrayList schedulesExtraName=new ArrayList();
			for (Iterator iter=sortedRouteIds.iterator(); iter.hasNext();){
				String config =(String)(iter.next());
				String[] configElems=config.split("@");
				String lineId=configElems[0];
				String routeId=configElems[1];
				String direction=configElems[2];
				String arrivalTags=configElems[3];
				// Every timetable route and direction must have a station list, otherwise get(0)
				// throws and the whole script is abandoned.
				ArrayList fromStations=(ArrayList)linesStationRouteId.get(routeId+"@"+direction);
				HashMap possibleRouteTimes=new HashMap();
				String firstStationId=(String) fromStations.get(0);

				// Runs start only from times at the route's first station, and a route with no
				// timetable there is skipped.
				ArrayList possibleHits=(ArrayList)lineTimetables.get(config+"@"+firstStationId);
				if (possibleHits==null){
					continue;
				}
				String departureStation=(String) linesStationRouteNames.get(routeId+"@"+firstStationId);
				if (departureStation==null){
					System.err.println("Can't find deptdest: "+routeId+"@"+firstStationId);
					departureStation="";
				}
				System.out.println(config+" "+departureStation);
				//each train
				ArrayList clonePossibleHits=new ArrayList();
				clonePossibleHits.addAll(possibleHits);
				Iterator trainIter=clonePossibleHits.iterator();

				while (trainIter.hasNext()){
					String refTrain =(String)(trainIter.next());
					String refTime=refTrain.split("@")[0];
					String trainType=refTrain.split("@")[1];
					//check all stations of this train
					int stationNo=1;
					// Suppose first station A has 06:00@1 and 06:10@1, and next station B has
					// 06:03@1 and 06:13@1. Run 06:00 takes 06:00 at A and 06:03 at B, giving
					// 1*06:00*A@2*06:03*B. Run 06:10 then gets 06:10 and 06:13.
					for (int r=0; r<fromStations.size(); r++){
						String stopLocationId=(String) fromStations.get(r);
						Boolean firstStop=false;
						if (stopLocationId.equals(firstStationId)){
							firstStop=true;
						}
						ArrayList hitTrains=(ArrayList)lineTimetables.get(config+"@"+stopLocationId);
						if (hitTrains==null){
							// A station without a timetable is skipped but still takes a number,
							// so numbers follow the route's station order.
							stationNo++;
							continue;
						}
						String hitTimeStr=null;
						int hitTrainIndex=0;
						while (hitTrainIndex<hitTrains.size()){
							String checkTimeStr=((String)hitTrains.get(hitTrainIndex)).split("@")[0];
							String checkTypeStr=((String)hitTrains.get(hitTrainIndex)).split("@")[1];
							if (trainType.equals(checkTypeStr)){
								// Only times of the same train type count. At the first stop an
								// equal time matches, so a run finds its own entry; elsewhere the
								// time must be strictly later than at the previous stop.
								if ((firstStop && checkTimeStr.compareTo(refTime)>=0) || (!firstStop && checkTimeStr.compareTo(refTime)>0)){
									//single hit
									hitTimeStr=checkTimeStr;
									// A matched time is removed so no later run can claim it,
									// except for klr, where times stay and can be shared.
									if (!sheetName.equals("klr")){
										hitTrains.remove(hitTrainIndex);
									}
									break;
								}
							}
							hitTrainIndex++;
						}
						if (hitTimeStr!=null){
							// For tmr, a stop id is replaced by its short form from
							// buildMrtRouteMap when one exists.
							if (sheetName.equals("tmr")){
								String simpleName=(String)mrtCodeLineId.get(stopLocationId);
								if (simpleName!=null){
									stopLocationId=simpleName;
								}
							}

							String stopTimeStr=stationNo+"*"+hitTimeStr+"*"+stopLocationId;

							// Keyed by the first-station time@type string, so runs with identical
							// keys collapse into one entry.
							String prevStopTimeStr=(String)possibleRouteTimes.get(refTrain);
							if (prevStopTimeStr==null){
								possibleRouteTimes.put(refTrain,stopTimeStr);
								refTime=hitTimeStr;
							}else{
								refTime=hitTimeStr;
								possibleRouteTimes.put(refTrain, prevStopTimeStr+"@"+stopTimeStr);
							}
						}
						stationNo++;
					}

				}

				//merge candidate time to schedule
				Set entrySetRouteTime = possibleRouteTimes.keySet();
				ArrayList ordTrains=new ArrayList();
				ordTrains.addAll(entrySetRouteTime);
				Collections.sort(ordTrains,new StringOrderComparator(this));

				Iterator iterRouteTime=ordTrains.iterator();
				while(iterRouteTime.hasNext()){
					String refTime = (String)iterRouteTime.next();
					String stopTimeStr=(String)possibleRouteTimes.get(refTime);
					String refTimeStr=refTime.split("@")[0];
					// The stop count of a run is the number of @-joined stops it matched.
					int stationsCnt=stopTimeStr.split("@").length;
					validCnt++;
					String scheRoute=sheetName+lineId;
					String scheFrom="";
					if (sheetName.equals("tmr")){
						String simpleName=(String)mrtCodeLineId.get(scheRoute);
						if (simpleName!=null){
							scheRoute=simpleName;
						}
					}
					//get fromstopid/time
					if (!departureStation.isEmpty()){
						scheFrom="1_"+departureStation;
					}
					String scheRouteDir=scheRoute+"^"+direction+"^"+arrivalTags+"^"+refTimeStr;
					String scheCoupleTime=stopTimeStr;
					//same departure time: the train passing more stations keeps it, the other one moves one minute later
					if (schedulesExtraName.contains(scheRouteDir)){
						int pos=schedulesExtraName.indexOf(scheRouteDir);
						String prevSchedule=(String)schedules.get(pos);
						// Field 2 of a schedules entry (scheFrom^stops^count) is the earlier run's
						// stop count.
						int stationsS=Integer.parseInt(prevSchedule.split("\\^")[2]);
						String newDepartF=ArrivalQueryParams.addMinutes(refTimeStr,1);
						String newScheRouteDir=scheRoute+"^"+direction+"^"+arrivalTags+"^"+newDepartF;
						if (stationsCnt>stationsS){
							schedulesExtraName.set(pos, newScheRouteDir);
						}else{
							scheRouteDir=newScheRouteDir;
						}
					}
					schedulesExtraName.add(scheRouteDir);

					// Added at the same index as its key so the insert loop can pair the two lists
					// by position.
					schedules.add(scheFrom+"^"+scheCoupleTime+"^"+stationsCnt);
				}
			}

			Iterator iterSchedules=schedules.iterator();
			int i=0;
			while(iterSchedules.hasNext()){
				String timePriceCnt =(String)iterSchedules.next();
				String[] timePriceCntEles=timePriceCnt.split("\\^");

				String scheRouteDir=(String)schedulesExtraName.get(i);
				String[] scheRouteDirSplits=scheRouteDir.split("\\^");

				// Columns are route, direction, day set, departure time, 1_ plus the departure
				// name, the stop list, the constant 1, and the stop count twice.
				sql.append("insert into schedule3 values('"+escapeSqlString(scheRouteDirSplits[0])+"','"+escapeSqlString(scheRouteDirSplits[1])+"','"+escapeSqlString(scheRouteDirSplits[2])+"','"+escapeSqlString(scheRouteDirSplits[3])+"','"+escapeSqlString(timePriceCntEles[0])+"','"+escapeSqlString(timePriceCntEles[1])+"','1',"+Integer.parseInt(timePriceCntEles[2])+","+Integer.parseInt(timePriceCntEles[2])+");\n");

				newCnt++;
				i++;
			}


			FileUtil.writeFile(localFileName, sql.toString());
			System.out.println("Totally "+validCnt+" schedules");
		}catch(Exception e){
			e.printStackTrace();
		}
		System.out.println("New records: "+newCnt);
	}


	//download remoteFile into localFileName
	public boolean downloadFile(String remoteFile,String localFileName){

		// Delegates to CoordinateFormatter.download with this instance's debug flag;
		// exportLineData uses the returned flag to choose the fallback endpoint.
		CoordinateFormatter formatter=new CoordinateFormatter();
		formatter.debug=debug;
		return formatter.download(remoteFile, localFileName);
	}

	public void loadTravelTimes(String localFileName){
		// Both maps are cleared first, so they reflect only the file just read, and only the first
		// record for each LineID is used. travelTimes gets from_to mapped to RunTime. nextStations
		// gets from mapped to to_(RunTime+StopTime), so RunTime 120 and StopTime 30 from A to B
		// give A mapped to B_150. A missing StopTime counts as 0.
		travelTimes.clear();
		nextStations.clear();
		try {
			File file = new File(localFileName);
			FileInputStream in = new FileInputStream(file);

			InputStreamReader inp=new InputStreamReader(in,"UTF-8");
			BufferedReader br = new BufferedReader(inp);
			// read the file content

			String line;
			StringBuilder jsonStr=new StringBuilder();

			while ((line = br .readLine()) != null) {
				if (line.startsWith(BOM)) {
					line=line.substring(1);
				}
				jsonStr.append(line);
			}
			br.close();
			inp.close();
			in.close();

			JSONArray ja=new JSONArray(jsonStr.toString());
			HashSet lineIds=new HashSet();
			for (int i=0; i<ja.length(); i++){
				JSONObject jo=ja.getJSONObject(i);
				String lineId=jo.getString("LineID");
				if (lineIds.contains(lineId)){
					continue;
				}
				lineIds.add(lineId);
				JSONArray travelJa=jo.getJSONArray("TravelTimes");
				for (int t=0; t<travelJa.length(); t++){
					JSONObject travelJo=travelJa.getJSONObject(t);
					String fromStationId=travelJo.getString("FromStationID");
					String toStationId=travelJo.getString("ToStationID");
					int runTime=travelJo.getInt("RunTime");
					HashMap lineTravelTimes=(HashMap)travelTimes.get(lineId);
					if (lineTravelTimes==null){
						HashMap newTravelTimes=new HashMap();
						newTravelTimes.put(fromStationId+"_"+toStationId,runTime);
						travelTimes.put(lineId,newTravelTimes);
					}else{
						lineTravelTimes.put(fromStationId+"_"+toStationId,runTime);
					}
					int stopTime;
					try{
						stopTime=travelJo.getInt("StopTime");
					}catch (Exception e){
						stopTime=0;
					}
					HashMap lineNextStations=(HashMap)nextStations.get(lineId);
					if (lineNextStations==null){
						HashMap newNextStations=new HashMap();
						newNextStations.put(fromStationId,toStationId+"_"+(runTime+stopTime));
						nextStations.put(lineId,newNextStations);
					}else if (lineNextStations.get(fromStationId)==null){
						lineNextStations.put(fromStationId,toStationId+"_"+(runTime+stopTime));
					}
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (debug){
			System.out.println(travelTimes);
		}
	}

	public String countOldRecords(String routeCode,String tableName){
		// Counts rows whose routeid starts with routeCode and returns the first data value in the
		// second element of the query's result array; a result of any other shape throws
		// JSONException.
		String sql="select count(*) from "+tableName+" where routeid like '"+routeCode+"%'";
		System.out.println(sql);
		return DatabaseQuery.query(sql,-1).getJSONArray("result").getJSONObject(1).getJSONArray("data").getString(0);
	}

	public HashMap loadRouteStations(String routeCode,String inputFileName) {
		// Maps RouteID@Direction to its ordered StationID list; a later record with the same key
		// replaces the earlier list, and a parse failure leaves only the records read before it.
		HashMap lineStations=new HashMap();
		try {
			String jsonStr=FileUtil.read(inputFileName,"UTF-8");
			JSONArray ja=new JSONArray(jsonStr);
			for (int i=0; i<ja.length(); i++) {
				JSONObject jo=ja.getJSONObject(i);
				jo.getString("LineID");
				String routeId=jo.getString("RouteID");
				String direction=jo.get("Direction").toString();
				JSONArray stationJa=jo.getJSONArray("Stations");
				ArrayList stationsArray=new ArrayList();
				for (int v=0; v<stationJa.length(); v++){
					JSONObject stationJo=stationJa.getJSONObject(v);
					stationsArray.add(stationJo.getString("StationID"));
				}

				lineStations.put(routeId+"@"+direction,stationsArray);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return lineStations;
	}

	public HashMap loadRouteNames(String routeCode,String localFileName) {
		// Maps RouteID@StartStationID to startName-endName; writeScheduleSql looks this up with a
		// route and its first station id. Any failure is silently ignored, and the entries read so
		// far are returned.
		HashMap lineNames=new HashMap();
		try {
			String jsonStr=FileUtil.read(localFileName,"UTF-8");
			JSONArray ja=new JSONArray(jsonStr);
			for (int i=0; i<ja.length(); i++) {
				JSONObject jo=ja.getJSONObject(i);
				String stationId=jo.getString("StartStationID");
				String stationName=jo.getJSONObject("StartStationName").getString("Zh_tw");
				String endStationName=jo.getJSONObject("EndStationName").getString("Zh_tw");
				String routeId=jo.getString("RouteID");

				String lineName=stationName+"-"+endStationName;
				lineNames.put(routeId+"@"+stationId,lineName);
			}
		}catch(Exception e){}
		return lineNames;
	}
	public void processSystem(String dirName,String sheetName){
		// The first three characters of sheetName select the city. TaipeiMRT becomes TRTC and tmrY
		// is redirected to NTMC. tcr, tmrBR and tmrY take the frequency path; every other sheet
		// downloads StationOfRoute, Route and StationTimeTable files and runs writeScheduleSql.
		File outFile = new File(dirName);
		if (!outFile.exists()) {
			outFile.mkdirs();
		}
		boolean isFrequency=false;
		String cityName = MetroCityNames.getCityName(sheetName.substring(0, 3));
		if (cityName.isEmpty()) {
			return;
		}
		if (cityName.equals("TaipeiMRT")) {
			cityName="TRTC";
		}
		if (sheetName.equals("tmrY")){
			cityName="NTMC";
		}
		String localFileName="";
		// Each download is saved in dirName under a name built from sheetName and is read back
		// right after it is written.
		if (!sheetName.equals("tcr") && !sheetName.equals("tmrBR") && !sheetName.equals("tmrY")){
			String oldCnt=countOldRecords(sheetName,"schedule3");
			System.out.println("OldTable count: "+oldCnt);
			String remoteFileName = ApiConfig.getBaseUrl() + "/Rail/Metro/StationOfRoute/"+ cityName + "?$top=100000&$format=JSON";
			String localStationFileName = dirName + "/MRTStationOfRoute" + sheetName + ".json";
			downloadFile(remoteFileName, localStationFileName);
			HashMap linesStationRouteId = loadRouteStations(sheetName, localStationFileName);

			remoteFileName = ApiConfig.getBaseUrl() + "/Rail/Metro/Route/"+ cityName + "?$top=100000&$format=JSON";
			localStationFileName = dirName + "/MRTRoute" + sheetName + ".json";
			downloadFile(remoteFileName, localStationFileName);
			HashMap linesStationRouteNames = loadRouteNames(sheetName, localStationFileName);

			remoteFileName = ApiConfig.getBaseUrl() + "/Rail/Metro/StationTimeTable/"+ cityName + "?$top=100000&$format=JSON";
			localStationFileName = dirName + "/MRTTimetable" + sheetName + ".json";
			downloadFile(remoteFileName, localStationFileName);

			localFileName = dirName + "/" + sheetName + "timetable.sql";
			writeScheduleSql(sheetName, linesStationRouteId, linesStationRouteNames, localStationFileName, localFileName);

		}else{
			String oldCnt=countOldRecords(sheetName,"frequency3");
			System.out.println("OldTable count: "+oldCnt);
			localFileName = dirName + "/" + sheetName + "frequency.sql";
			writeFrequencySql(dirName,sheetName, cityName, localFileName);
			isFrequency=true;
		}
		System.out.println("Schedule file is write to "+localFileName);
		// Blocks on standard input; only an answer starting with a lowercase y uploads the
		// generated script.
		Scanner scanner=new Scanner(System.in);
		System.out.println("Upload schedule data to server?(y/n)");
	    String updateSql = scanner.nextLine();
	    if (updateSql.startsWith("y")){
			uploadDataFiles(localFileName,isFrequency);
		}
	}

	public static String uploadDataFiles(String localFileName,boolean isFrequency){
		// Uploads localFileName to every server from FtpUploader.getServers with up to four
		// attempts each, and an attempt succeeds only when upload returns 1. ServerSelector gets
		// all domains with a trailing slash and is switched to index d before that server's
		// upload. Returns one line per server that failed every attempt, or an empty string when
		// all succeed.
		JSONArray ja=FtpUploader.getServers();
		System.out.println(ja);
		String[] serverDomains=new String[ja.length()];
		for (int z=0; z<ja.length(); z++){
			JSONObject jo=ja.getJSONObject(z);
			serverDomains[z]=jo.getString("domain")+"/";
		}
		ServerSelector.setServers(serverDomains);

		String failDownloadServers="";
		for (int d=0; d<ja.length(); d++){
			ServerSelector.select(d);
			JSONObject ftpObj=ja.getJSONObject(d);
			String ftpServer=ftpObj.getString("ftpserver");
			String userName=ftpObj.getString("user");
			String password=ftpObj.getString("password");
			// Connection details are passed as one comma-joined string in server, user, password
			// order.
			String serverInfo=ftpServer+","+userName+","+password;
			System.out.println("Upload "+localFileName+" to server "+ftpServer);
			int nTry=4;
			boolean success=false;
			while (nTry>0){
				String response=FtpUploader.upload(serverInfo, localFileName, "/public_html/DownloadBusData");
				if (response.equals("1")){
					System.out.println("Upload "+localFileName+" to /public_html/DownloadBusData Successful.");
					success=true;
					break;
				}
				System.err.println("Upload "+localFileName+" to server "+d+" failed");
				nTry--;
				System.out.println("Retry: "+nTry);
			}
			if (!success){
				String failStr="Still can not ftp "+localFileName+" to server "+d;
				System.err.println(failStr);
				failDownloadServers+=failStr+"\n";
			}
		}
		File outFile=new File(localFileName);
		// Afterwards prints the import commands for the frequency or schedule table, naming only
		// the file's base name.
		if (isFrequency){
			System.out.println("You can use the following cmd to import frequency data to db (Ex server: bus-server.example )");
			System.out.println("cd ~/public_html/DownloadBusData");
			System.out.println("mysql -u'db_user' -pYOUR_PASSWORD bus_db < "+outFile.getName());
			System.out.println("perl restoredb.pl frequency3 frequency");
		}else{
			System.out.println("You can use the following cmd to import schedule data to db (Ex server: bus-server.example )");
			System.out.println("cd ~/public_html/DownloadBusData");
			System.out.println("mysql -u'db_user' -pYOUR_PASSWORD bus_db < "+outFile.getName());
			System.out.println("perl restoredb.pl schedule3 schedule");
		}
		return failDownloadServers;
	}
}
