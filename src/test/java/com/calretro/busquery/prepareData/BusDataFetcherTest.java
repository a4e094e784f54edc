/*
 * Drives BusDataFetcher's Singapore jobs against the StandIn server, which answers each request
 * with the JSON file written under standIn.data at its host and path. Covered are live arrivals
 * turned into html and stored estimates, the full download that builds stop, sequence and route
 * JSON, schedule and frequency slots, map layers, and the console drivers. The city folder
 * citydb/bussingapore is written in the working directory before the class runs and deleted
 * afterwards, because ReadBusInfoDB.initialize and the console drivers read it from there. Several
 * tests overwrite the same response files, so each one writes what it needs before calling the
 * fetcher.
 */
package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubserver.StandIn;

/**
 * BusDataFetcher's jobs against the stand-in server, which answers the DataMall, data.gov.sg and
 * geo.data.gov.sg paths from files the tests write.
 */
public class BusDataFetcherTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	@ClassRule
	public static StandIn standIn = new StandIn();
	/**
	 * Path prefix of the transport data service's endpoints, followed by names such as
	 * BusArrivalv2 or BusStops.
	 */
	static final String DATAMALL = "datamall2.mytransport.sg/ltaodataservice/";

	@BeforeClass
	public static void writeCityFolder() {
		// the console drivers read this folder from the working directory
		writeCity("citydb/bussingapore");
	}

	@AfterClass
	public static void deleteCityFolder() {
		FileUtil.delete("citydb", true);
	}

	static void write(String path, String text) throws Exception {
		File f = new File(standIn.data, path);
		f.getParentFile().mkdirs();
		FileUtil.writeFile(f.getPath(), text);
	}

	// route sin10: stops 80009, 80019, 80029 outbound and back, as toCsv writes them
	public static void writeCity(String dir) {
		// Creates the folder first so writeFile can place the three files in it.
		new File(dir).mkdirs();
		FileUtil.writeFile(dir + "/stoplocation", "sin80009,103.850000,Bugis Stn,1.300000,Bugis Stn,Bugis Stn\n"
				+ "sin80019,103.851000,Opp Raffles Hosp,1.301000,Opp Raffles Hosp,Opp Raffles Hosp\n"
				+ "sin80029,103.852000,Lavender Stn,1.302000,Lavender Stn,Lavender Stn\n");
		// Route number 10, operator after "##"; destination Lavender Stn comes first and departure
		// Bugis Stn second.
		FileUtil.writeFile(dir + "/route", "Lavender Stn,Bugis Stn,10,sin10,10##SBST,Lavender Stn,Bugis Stn,10\n");
		FileUtil.writeFile(dir + "/stop", "0,1,sin10,sin80009_0_1,sin80009\n0,2,sin10,sin80019_0_1,sin80019\n"
				+ "0,3,sin10,sin80029_0_1,sin80029\n1,4,sin10,sin80029_1_1,sin80029\n1,5,sin10,sin80019_1_1,sin80019\n"
				+ "1,6,sin10,sin80009_1_1,sin80009\n");
	}

	/**
	 * The arrival time is now in Singapore time plus inSeconds, written with its UTC offset, so
	 * the minutes shown depend only on inSeconds: 60 s shows as 1 min and 770 s as 13 min.
	 */
	static JSONObject bus(int inSeconds, String load) {
		String eta = ZonedDateTime.now(ZoneId.of("Asia/Singapore")).plusSeconds(inSeconds)
				.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
		return new JSONObject().put("OriginCode", "80009").put("DestinationCode", "80029").put("EstimatedArrival", eta)
				.put("VisitNumber", "1").put("Latitude", "1.3005").put("Longitude", "103.8505").put("Load", load)
				.put("Feature", "WAB").put("Type", "DD");
	}

	/**
	 * Each stop gets two buses, the first with load SEA and the second with SDA, which the html
	 * shows in amber.
	 */
	static JSONObject service(String stop, int first, int second) {
		return new JSONObject().put("BusStopCode", stop).put("ServiceNo", "10").put("NextBus", bus(first, "SEA"))
				.put("NextBus2", bus(second, "SDA"));
	}

	@Test
	public void liveArrivalIsShownStoredAndMapsTheBuses() throws Exception {
		ReadBusInfoDB.initialize("citydb/bussingapore", "Zh_tw");
		// First buses due in 60, 300 and 120 seconds at the three outbound stops.
		JSONArray services = new JSONArray().put(service("80009", 60, 770)).put(service("80019", 300, 900)).put(service("80029", 120, 800));
		write(DATAMALL + "BusArrivalv2", new JSONObject().put("Services", services).toString());

		BusDataFetcher fetcher = new BusDataFetcher();
		// The language is static; En_us produces the "To <b>...</b>" heading checked below.
		BusDataFetcher.setLanguage("En_us");
		// The query id is route&location&stop; the last two arguments may also be null, as the
		// next calls show.
		String html = fetcher.queryArrival("sin10&sin80009&sin80009_0_1", new HashMap(), new Object());
		assertTrue(html, html.startsWith("To <b>Lavender Stn</b><br>"));
		assertTrue(html, html.contains("<big><big>1</big></big></b> min</font>&#9855;<font color=\"#4C9AFB\">(DD)</font>"));
		// the second bus, standing room only, in amber
		assertTrue(html, html.contains("<font color=\"#ffc200\">●</font> <font color=\"#0000ff\"><b>13</b> min"));
		// The other two stops are queried too so every outbound stop has an estimate stored, which
		// buildPlateNumberMap needs.
		fetcher.queryArrival("sin10&sin80019&sin80019_0_1", null, null);
		fetcher.queryArrival("sin10&sin80029&sin80029_0_1", null, null);

		StopInfo first = ReadStopInfo.getStopInfoByRouteId("sin10").get(0);
		// The stored 60 seconds is counted down from the arrival time, so it reads somewhat below
		// 60 by the time it is checked.
		assertTrue("" + first.estimateTime, first.estimateTime > 50 && first.estimateTime <= 60);
		// stored minutes of the second bus agree with the 13 min shown
		assertEquals("0DD1@1.3005,103.8505<>SG11@13", first.plateNum);
		// a bus is where the estimate drops: at the first stop and again before the last
		HashMap plates = BusDataFetcher.buildPlateNumberMap("sin10");
		assertEquals(new HashSet<String>(Arrays.asList("sin80009_0_1", "sin80029_0_1")), plates.keySet());
		assertEquals(new HashSet<String>(Arrays.asList("0DD1")), plates.get("sin80009_0_1"));

		// a query id of another form, and a failed fetch, give null
		assertNull(fetcher.queryArrival("sin10", null, null));
		String base = BusDataFetcher.baseUrl;
		// A base URL under which no file exists makes the fetch fail; the finally block restores
		// it so later calls reach the server again.
		BusDataFetcher.setBaseUrl(base + "/missing");
		try {
			assertNull(fetcher.queryArrival("sin10&sin80039&sin80039_0_1", null, null));
		} finally {
			BusDataFetcher.setBaseUrl(base);
		}
	}

	// 501 stops, so the list comes in two pages; route 10 runs 80009-80019-80029 and back
	static void writeDataSet() throws Exception {
		JSONArray stops = new JSONArray();
		// 498 filler stops plus the three on route 10 make the 501 in Stopsin.json.
		for (int i = 0; i < 498; i++)
			stops.put(new JSONObject().put("BusStopCode", "" + (10000 + i)).put("Description", "Stop " + i)
					.put("Latitude", 1.2 + i / 10000.0).put("Longitude", 103.7));
		String[] codes = { "80009", "80019", "80029" };
		String[] names = { "Bugis Stn", "Opp Raffles Hosp", "Lavender Stn" };
		JSONArray routes = new JSONArray();
		for (int i = 0; i < 3; i++) {
			// Road names carry a comma, which getStopNameList drops.
			stops.put(new JSONObject().put("BusStopCode", codes[i]).put("Description", names[i]).put("RoadName", "Rd, " + i)
					.put("Latitude", 1.3 + i / 1000.0).put("Longitude", 103.85 + i / 1000.0));
			// Direction 1 runs 80009 to 80029 and direction 2 the reverse; only direction 1 has
			// Saturday times, and neither has Sunday times.
			routes.put(new JSONObject().put("ServiceNo", "10").put("Direction", 1).put("StopSequence", i + 1).put("BusStopCode", codes[i])
					.put("WD_FirstBus", "0530").put("WD_LastBus", "0015").put("SAT_FirstBus", "0600").put("SAT_LastBus", "2300"));
			routes.put(new JSONObject().put("ServiceNo", "10").put("Direction", 2).put("StopSequence", i + 1).put("BusStopCode", codes[2 - i])
					.put("WD_FirstBus", "0545").put("WD_LastBus", "2330"));
		}
		JSONArray services = new JSONArray();
		// PM_Peak_Freq is left empty to exercise the fallback to the off-peak value.
		for (int d = 1; d <= 2; d++)
			services.put(new JSONObject().put("ServiceNo", "10").put("Direction", d).put("Operator", "SBST")
					.put("OriginCode", d == 1 ? "80009" : "80029").put("DestinationCode", d == 1 ? "80029" : "80009")
					.put("AM_Peak_Freq", "5-8").put("AM_Offpeak_Freq", "10").put("PM_Peak_Freq", "").put("PM_Offpeak_Freq", "12-15"));
		write(DATAMALL + "BusStops", new JSONObject().put("value", stops).toString());
		write(DATAMALL + "BusRoutes", new JSONObject().put("value", routes).toString());
		write(DATAMALL + "BusServices", new JSONObject().put("value", services).toString());
		// The building lookup pairs the upper-case "BUGIS STN" with a Chinese name, which becomes
		// Bugis Stn's name while the Description stays its English name.
		write("data.gov.sg/api/action/datastore_search", new JSONObject().put("result", new JSONObject().put("records",
				new JSONArray().put(new JSONObject().put("bldg_name", "BUGIS STN").put("building_chinese_name", "武吉士地铁站")))).toString());
	}

	@Test
	public void singaporeDataSetIsDownloadedAndBuilt() throws Exception {
		writeDataSet();
		File out = tmp.newFolder("out");
		JSONObject stopRoot = new JSONObject(), seqRoot = new JSONObject(), routeRoot = new JSONObject();
		BusDataFetcher fetcher = new BusDataFetcher();
		// True when every list downloads; the three roots are filled and Stopsin.json is written
		// to the given folder.
		assertTrue(fetcher.refreshAllData(out.getPath(), stopRoot, seqRoot, routeRoot));

		assertEquals(501, new JSONArray(FileUtil.read(out + "/Stopsin.json", "UTF-8")).length());
		// Index 498 is 80009, the first stop after the fillers; coordinates come out with six
		// decimals.
		JSONObject bugis = stopRoot.getJSONArray("result").getJSONObject(498);
		assertEquals("80009,103.850000,武吉士地铁站,1.300000,Bugis Stn", bugis.getString("id") + "," + bugis.getString("lon") + ","
				+ bugis.getString("name") + "," + bugis.getString("lat") + "," + bugis.getString("english"));
		JSONObject route = routeRoot.getJSONArray("result").getJSONObject(0);
		// English is "route##operator"; departure and destination are direction 1's origin and
		// destination.
		assertEquals("10##SBST Bugis Stn Lavender Stn", route.getString("english") + " " + route.getString("departure") + " " + route.getString("destination"));
		ArrayList<String> seqs = new ArrayList<String>();
		for (Object o : seqRoot.getJSONArray("result"))
			seqs.add(((JSONObject) o).getInt("seqNo") + ":" + ((JSONObject) o).getString("stationId"));
		// Sequence entries follow the order of BusRoutes, outbound and return alternating; return
		// numbers continue after outbound as 4 to 6, and stop ids gain _direction_visit.
		assertEquals(Arrays.asList("1:80009_0_1", "4:80029_1_1", "2:80019_0_1", "5:80019_1_1", "3:80029_0_1", "6:80009_1_1"), seqs);
		// The three route stops with their road names, the comma removed.
		assertEquals("sin80009,Rd 0\nsin80019,Rd 1\nsin80029,Rd 2", fetcher.getStopNameList());

		// a list that fails to download fails the whole refresh
		new File(standIn.data, DATAMALL + "BusServices").renameTo(new File(standIn.data, DATAMALL + "BusServices.off"));
		try {
			assertFalse(new BusDataFetcher().refreshAllData(tmp.newFolder("out2").getPath(), new JSONObject(), new JSONObject(), new JSONObject()));
		} finally {
			new File(standIn.data, DATAMALL + "BusServices.off").renameTo(new File(standIn.data, DATAMALL + "BusServices"));
		}
	}

	@Test
	public void schedulesGiveFirstBusesAndFrequencySlots() throws Exception {
		writeDataSet();
		// The map holds first-bus lists under SCHSTART@route@direction@days and frequency windows
		// under route@direction@days.
		HashMap map = new BusDataFetcher().loadSchedules(tmp.newFolder("sch").getPath());
		// Each entry is sequence*first bus*stop code, taken from WD_FirstBus.
		assertEquals(Arrays.asList("1*05:30*80009", "2*05:30*80019", "3*05:30*80029"), map.get("SCHSTART@10@0@12345"));
		// a last bus after midnight runs into hour 24; an empty PM peak takes the off-peak value
		assertEquals(Arrays.asList("05:30@08:30@5@8", "08:31@16:59@10@10", "17:00@19:00@12@15", "19:01@24:15@12@15"), map.get("10@0@12345"));
		// Saturday, key 6, uses SAT_FirstBus 0600 and SAT_LastBus 2300; with no Sunday times there
		// is no key ending in 0.
		assertEquals(Arrays.asList("06:00@08:30@5@8", "08:31@16:59@10@10", "17:00@19:00@12@15", "19:01@23:00@12@15"), map.get("10@0@6"));
		assertNull(map.get("10@0@0"));
		BusDataFetcher fetcher = new BusDataFetcher();
		// a first bus after 08:30 starts the window it runs in
		assertEquals(Arrays.asList("09:00@16:59@10@10", "17:00@19:00@12@15", "19:01@23:00@12@15"), fetcher.buildTimeSlots("0900", "2300", "5-8@10@12-15@12-15"));
		// empty peak and off-peak frequencies give no window there
		assertEquals(Arrays.asList("17:00@19:00@6@6", "19:01@23:00@12@12"), fetcher.buildTimeSlots("0545", "2300", "@@6@12"));
		// Both PM frequencies empty, so neither PM window appears.
		assertEquals(Arrays.asList("05:45@08:30@5@5", "08:31@16:59@10@10"), fetcher.buildTimeSlots("0545", "2300", "5@10@@"));
	}

	@Test
	public void mapLayersAndNoticesAreParsed() throws Exception {
		write(DATAMALL + "Traffic-Imagesv2", "{\"value\":[{\"CameraID\":\"1701\",\"Latitude\":1.3,\"Longitude\":103.8,"
				+ "\"ImageLink\":\"http://images/1701_12345202612131045_00000.jpg\"}]}");
		write(DATAMALL + "TaxiStands", "{\"value\":[{\"TaxiCode\":\"A01\",\"Name\":\"Orchard\",\"Latitude\":1.30,\"Longitude\":103.83}]}");
		// The second car park has an empty Location and is left out; Location holds latitude and
		// longitude separated by a space.
		write(DATAMALL + "CarParkAvailabilityv2", "{\"value\":[{\"CarParkID\":1,\"Area\":\"Marina\",\"Development\":\"Suntec\","
				+ "\"Location\":\"1.29 103.85\",\"AvailableLots\":42},{\"CarParkID\":2,\"Area\":\"X\",\"Development\":\"Y\",\"Location\":\"\",\"AvailableLots\":1}]}");
		// The third incident is about 16 km north of the query point used below.
		write(DATAMALL + "TrafficIncidents", "{\"value\":[{\"Latitude\":1.300,\"Longitude\":103.850,\"Message\":\"(13/12)10:40 Accident on PIE\"},"
				+ "{\"Latitude\":1.301,\"Longitude\":103.851,\"Message\":\"Roadworks on Bugis St\"},{\"Latitude\":1.45,\"Longitude\":103.8,\"Message\":\"Far away\"}]}");
		write(DATAMALL + "BicycleParkingv2", "{\"value\":[{\"Latitude\":1.36,\"Longitude\":103.76,\"Description\":\"Blk 1, Bukit\","
				+ "\"RackType\":\"Yellow Box\",\"RackCount\":10}]}");
		File zip = new File(standIn.data, "geo.data.gov.sg/spf-dtrls/2016/12/30/kml/spf-dtrls.zip");
		zip.getParentFile().mkdirs();
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		zos.putNextEntry(new ZipEntry("SPF_DTRLS.kml"));
		// The second placemark has only a name and no coordinates, so it yields no camera.
		zos.write(("<Placemark id=\"kml_1\">\n<td>NAME</td><td>Camera 1</td>\n<td>ADDRESSSTREETNAME</td><td>Bukit Timah Rd</td>"
				+ "<td>LATITUDE</td><td>1.33</td><td>LONGITUDE</td><td>103.80</td><td>DESCRIPTION</td><td>Red light</td></Placemark>"
				+ "<Placemark id=\"kml_2\"><td>NAME</td><td>incomplete</td></Placemark>").getBytes("UTF-8"));
		zos.close();

		BusDataFetcher fetcher = new BusDataFetcher();
		NearbyQueryInfo q = fetcher.getTrafficCameras();
		// The timestamp digits in the image file name become the description as year/month/day
		// hour:minute.
		assertEquals("trafficcamera:1701 2026/12/13 10:45 http://images/1701_12345202612131045_00000.jpg",
				q.results.get(0).id + " " + q.results.get(0).description + " " + q.results.get(0).link);
		assertEquals("TAXISTAND:A01 Orchard", fetcher.getTaxiStands().results.get(0).id + " " + fetcher.getTaxiStands().results.get(0).name);
		q = fetcher.getCarParks();
		assertEquals(1, q.results.size());
		assertEquals("parkinglot:1 Marina - Suntec Lots: 42", q.results.get(0).id + " " + q.results.get(0).name + " " + q.results.get(0).description);
		q = fetcher.fetchSpeedCameras(tmp.getRoot() + "/cam");
		assertEquals(1, q.results.size());
		assertEquals("speedcamera:kml_1 Camera 1 Bukit Timah Rd 1.33", q.results.get(0).id + " " + q.results.get(0).name + " "
				+ q.results.get(0).description + " " + q.results.get(0).lat);
		// Only the two incidents within 1000 of the point are joined, and the "(13/12)" prefix is
		// removed from the first message.
		assertEquals("10:40 Accident on PIE       Roadworks on Bugis St", fetcher.getTrafficIncidents(1.3, 103.85, 1000));

		File out = new File(tmp.getRoot(), "bike.csv");
		assertTrue(BusDataFetcher.writeBicycleParkings(out.getPath()));
		// Columns are id, description with its comma removed, latitude, longitude, rack count and
		// rack type.
		assertEquals("sin1,Blk 1 Bukit,1.36,103.76,10,Yellow Box", FileUtil.read(out.getPath(), "UTF-8"));
		// a failed fetch fails and keeps the file
		new File(standIn.data, DATAMALL + "BicycleParkingv2").delete();
		assertFalse(BusDataFetcher.writeBicycleParkings(out.getPath()));
		assertEquals("sin1,Blk 1 Bukit,1.36,103.76,10,Yellow Box", FileUtil.read(out.getPath(), "UTF-8"));
	}

	@Test
	public void consoleDriversRunOnTheCityFolder() throws Exception {
		// Only stop 80019 has arrivals, which is the stop the sample-query output is checked for.
		write(DATAMALL + "BusArrivalv2", new JSONObject().put("Services", new JSONArray().put(service("80019", 300, 900))).toString());
		// Uses BusDataPreparerTest.run to capture what the drivers print.
		String text = BusDataPreparerTest.run("", () -> {
			BusDataFetcher.runSampleQueries(new String[0]);
			BusDataFetcher.exportAllRouteStops();
			BusDataFetcher.printTimeZones();
			BusDataFetcher.testAccountKeys();
		});
		assertTrue(text.contains("sin10 sin80019_0_1 "));
		assertTrue(text.contains("10 sin10"));
		// testAccountKeys prints "Try 0" and no "Error: 0" when the first key works against the
		// server.
		assertTrue(text.contains("Try 0") && !text.contains("Error: 0"));
		assertTrue(text.contains(new TreeSet<String>(Arrays.asList(TimeZone.getAvailableIDs())).toString()));
		// each route's estimates are cleared after it is printed
		assertEquals(-99, ReadStopInfo.getStopInfoByRouteId("sin10").get(1).estimateTime);
	}
}
