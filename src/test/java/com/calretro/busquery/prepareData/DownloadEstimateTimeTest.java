package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.Util;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DownloadEstimateTime's queue hands each stop to its city's downloader: Singapore, Sydney (live
 * and by schedule) and a GTFS agency, against the stand-in (EstimateStandIn, DataMall's arrivals).
 */
public class DownloadEstimateTimeTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		EstimateStandIn.start(tmp.newFolder("data"));
		// This must come after start, which wrote this file with only the two Sydney stops.
		FileUtil.writeFile("citydb/bussydney/stoplocation", "syd2263148,151.2,Central Stn,-33.88,Central Stn,Central Stn\n"
				+ "syd2263149,151.21,Town Hall,-33.87,Town Hall,Town Hall\nsin80009,103.85,Bugis Stn,1.3,Bugis Stn,Bugis Stn\n");
		// The Singapore route is appended to the Sydney database, so the downloader is picked by
		// the route id's prefix and not by the folder.
		FileUtil.writeFile("citydb/bussydney/route", FileUtil.read("citydb/bussydney/route", "UTF-8")
				+ "Bugis Stn,Bugis Stn,10,sin10,10##SBST,Bugis Stn,Bugis Stn,10\n");
		// This is stop sin80009 in direction 0 of route sin10, with id sin80009_0_1.
		FileUtil.writeFile("citydb/bussydney/stop", FileUtil.read("citydb/bussydney/stop", "UTF-8") + "0,1,sin10,sin80009_0_1,sin80009\n");
		// The pattern xxx writes the offset as +08:00, so the arrival is 4 minutes ahead in any
		// time zone.
		String eta = ZonedDateTime.now(ZoneId.of("Asia/Singapore")).plusMinutes(4).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
		EstimateStandIn.write("datamall2.mytransport.sg/ltaodataservice/BusArrivalv2", "{\"Services\":[{\"BusStopCode\":\"80009\",\"ServiceNo\":\"10\","
				+ "\"NextBus\":{\"OriginCode\":\"80009\",\"DestinationCode\":\"80009\",\"EstimatedArrival\":\"" + eta + "\",\"VisitNumber\":\"1\","
				+ "\"Latitude\":\"1.3\",\"Longitude\":\"103.85\",\"Load\":\"SEA\",\"Feature\":\"\",\"Type\":\"SD\"}}]}");
		// Both databases are loaded only now, after every file above is written.
		ReadBusInfoDB.initialize(new ArrayList<String>(Arrays.asList("citydb/bussydney", "citydb/bushelsinki")), "en");
	}

	@AfterClass
	public static void stopServer() {
		EstimateStandIn.stop();
	}

	@Test
	public void queueDownloadsEachCityWithItsDownloader() throws Exception {
		ArrayList<StopInfo> stops = new ArrayList<StopInfo>();
		for (String routeId : new String[] { "sin10", "syd61-80-sj2-1", "syd7-F1-sj2-1", "hel1" })
			stops.add(ReadStopInfo.getStopInfoByRouteId(routeId).get(0));
		DownloadEstimateTime dt = new DownloadEstimateTime();
		dt.addRouteIdToQueue(stops, DownloadEstimateTime.composeNearbyStopFavoriteStop(false, false));
		// The wait is at most 600 × 100 ms = 60 s, ending early once every status has left 0.
		for (int i = 0; i < 600 && dt.downloadStatus.containsValue(0); i++)
			Thread.sleep(100);

		// per stop in Singapore and Sydney, per route for GTFS agencies; each one marked done
		HashMap done = new HashMap();
		// Singapore and Sydney are keyed per stop (route&stop&stop id), while the GTFS agency hel1
		// is keyed by route alone.
		for (String id : new String[] { "sin10&sin80009&sin80009_0_1", "syd61-80-sj2-1&syd2263148&syd2263148_0", "syd7-F1-sj2-1&syd2263148&syd2263148_0", "hel1" })
			done.put(id, 1);
		assertEquals(done, dt.downloadStatus);
		Util.refreshArrivalTime(stops);
		// The DataMall arrival is 4 min ahead: 240 s less the time spent waiting.
		assertTrue("" + stops.get(0).estimateTime, stops.get(0).estimateTime > 120 && stops.get(0).estimateTime <= 240);
		// This is the same 7-minute route 80 bus to Town Hall as in BusEstimateDownloaderTest.
		assertTrue("" + stops.get(1).estimateTime, stops.get(1).estimateTime > 300 && stops.get(1).estimateTime <= 420);
		// the ferry has no live departures: its timetable gives the time
		assertEquals(-98, stops.get(2).estimateTime);
		// The 23:59 time comes from the ferry's getBusScheduleGFTS entry.
		assertTrue(stops.get(2).platform, stops.get(2).platform.contains("23:59"));
		assertEquals(-98, stops.get(3).estimateTime);

		// A route prefix that no city uses gets no downloader and returns false.
		assertFalse(dt.downloadArrivalTimeKernel("xyz1&xyz1&xyz1_0", "", true));
	}
}
