/*
 * Checks the city database loaders against folders written in the CSV layout the data jobs
 * produce. ReadBusInfoDB.initialize takes one or more city folders and a language and fills static
 * state; ReadStopInfo, the ReadBusInfoDB lookups and Util's transfer search all read from that
 * state afterwards. Each test therefore writes fresh folders and calls initialize before any
 * lookup, and a later initialize replaces what an earlier one loaded. The second test stores live
 * estimates through EstimateTimeInfo and checks that Util.refreshArrivalTime copies them into
 * deserialized copies of a route's stops, then resets them after a clear.
 */
package com.calretro.busquery.dbinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CityDbTest {
	/**
	 * A new folder per test method, deleted afterwards, so one test's city folders never reach
	 * another test's initialize.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// A metro folder as BusDataPreparer.exportLineData writes it through toCsv: ids prefixed
	// "tmr", stops of both directions interleaved, "@@runSeconds" after the location id,
	// "@@color" after route names, the raw name (commas kept) appended as last column.
	String metroFolder() throws Exception {
		File dir = tmp.newFolder("mrtTaipei");
		// Columns are id, longitude, name, latitude, English name, raw name; the raw name is
		// everything after the fifth comma, which is how BL14 keeps "忠孝,新生" whole.
		FileUtil.writeFile(dir + "/stoplocation",
				"tmrBL12,121.517000,台北車站,25.047800,Taipei Main Station,台北車站\n"
				+ "tmrBL13,121.530000,善導寺,25.044700,Shandao Temple,善導寺\n"
				+ "tmrBL14,121.544000,忠孝新生,25.042100,Zhongxiao Xinsheng,忠孝,新生\n");
		// Read back below as destination, departure, name@@color, route id, English name@@color,
		// English destination, English departure, raw name; under Zh_tw the first three give
		// RouteInfo's destination, departure, name and color.
		FileUtil.writeFile(dir + "/route",
				"頂埔,南港展覽館,板南線@@#0070BD,tmrBL,Bannan Line@@#0070BD,Dingpu,Nangang Exhibition Center,板南線@@#0070BD\n");
		// Columns are direction, sequence number, route id, stop id, location id@@seconds; rows
		// are deliberately out of order so the loader's sort by direction and then sequence is
		// what the travel-order assert checks.
		FileUtil.writeFile(dir + "/stop",
				"0,1,tmrBL,tmrBL12_0,tmrBL12@@0\n"
				+ "1,6,tmrBL,tmrBL12_1,tmrBL12@@240\n"
				+ "0,2,tmrBL,tmrBL13_0,tmrBL13@@120\n"
				+ "1,5,tmrBL,tmrBL13_1,tmrBL13@@120\n"
				+ "0,3,tmrBL,tmrBL14_0,tmrBL14@@240\n"
				+ "1,4,tmrBL,tmrBL14_1,tmrBL14@@0\n");
		return dir.getPath();
	}

	// A Singapore folder as BusDataFetcher's results go through toCsv: stop ids carry a visit
	// counter, return-direction sequence numbers follow the outbound ones, english is
	// "route##operator".
	String singaporeFolder() throws Exception {
		File dir = tmp.newFolder("bussingapore");
		FileUtil.writeFile(dir + "/stoplocation",
				"sin75009,103.949000,Tampines Int,1.354000,Tampines Int,Tampines Int\n"
				+ "sin76059,103.944000,Opp Tampines Ctrl 1,1.352000,Opp Tampines Ctrl 1,Opp Tampines Ctrl 1\n"
				+ "sin76069,103.940000,Blk 201,1.350000,Blk 201,Blk 201\n");
		// The English column "route##operator" splits into the operator returned by getCompanyName
		// and the route number that getRouteId looks up.
		FileUtil.writeFile(dir + "/route",
				"Blk 201,Tampines Int,10,sin10,10##SBST,Blk 201,Tampines Int,10\n");
		// The _0_1 and _1_1 suffixes keep stop ids distinct where one location is served in both
		// directions, as sin76069 is at sequence 3 and 4.
		FileUtil.writeFile(dir + "/stop",
				"0,1,sin10,sin75009_0_1,sin75009\n"
				+ "0,2,sin10,sin76059_0_1,sin76059\n"
				+ "0,3,sin10,sin76069_0_1,sin76069\n"
				+ "1,4,sin10,sin76069_1_1,sin76069\n"
				+ "1,5,sin10,sin75009_1_1,sin75009\n");
		return dir.getPath();
	}

	/**
	 * Joins direction and stop id as "goBack:stopId", so a single list comparison checks order and
	 * direction together.
	 */
	static ArrayList<String> stopIds(ArrayList<StopInfo> stops) {
		ArrayList<String> ids = new ArrayList<String>();
		for (StopInfo si : stops)
			ids.add(si.goBack + ":" + si.stopId);
		return ids;
	}

	@Test
	public void cityFoldersAreLoadedAndLookedUpLikeTheJobsDo() throws Exception {
		// Kept in a variable because TemporaryFolder.newFolder throws if the folder already
		// exists, so metroFolder can run only once per test.
		String metro = metroFolder();
		// Both folders in one call: the route set is the union of the two cities.
		ReadBusInfoDB.initialize(new ArrayList<String>(Arrays.asList(metro, singaporeFolder())), "Zh_tw");

		assertEquals(new HashSet<String>(Arrays.asList("tmrBL", "sin10")), ReadBusInfoDB.allRouteIdList);

		// travel order per direction, outbound first
		ArrayList<StopInfo> bl = ReadStopInfo.getStopInfoByRouteId("tmrBL");
		// Outbound stops by sequence 1 to 3, then the return stops 4 to 6, which walk BL14 back to
		// BL12.
		assertEquals(Arrays.asList("0:tmrBL12_0", "0:tmrBL13_0", "0:tmrBL14_0", "1:tmrBL14_1", "1:tmrBL13_1", "1:tmrBL12_1"), stopIds(bl));
		StopInfo first = bl.get(0);
		assertEquals("tmrBL12", first.stopLocationId);
		assertEquals("台北車站", first.name());
		assertEquals(25.0478, first.lat(), 1e-9);
		assertEquals(121.517, first.log(), 1e-9);
		// -99 marks a stop with no stored estimate; clear restores the same value further down.
		assertEquals(-99, first.estimateTime);
		// nameSrc is the raw last column, commas included.
		assertEquals("忠孝,新生", bl.get(2).nameSrc());
		assertEquals(Arrays.asList("0:sin75009_0_1", "0:sin76059_0_1", "0:sin76069_0_1", "1:sin76069_1_1", "1:sin75009_1_1"),
				stopIds(ReadStopInfo.getStopInfoByRouteId("sin10")));
		// An unknown route gives an empty list, not null.
		assertTrue(ReadStopInfo.getStopInfoByRouteId("nope").isEmpty());

		RouteInfo route = ReadBusInfoDB.getRouteInfo("tmrBL");
		assertEquals("板南線", route.name);
		assertEquals("#0070BD", route.color);
		assertEquals("頂埔", route.destination);
		assertEquals("南港展覽館", route.departure);
		assertEquals("SBST", ReadBusInfoDB.getRouteInfo("sin10").getCompanyName());
		// getRouteId maps a route number to every route id carrying it, here just sin10.
		assertEquals(Arrays.asList("sin10"), ReadBusInfoDB.getRouteId("10"));
		assertNull(ReadBusInfoDB.getRouteInfo("nope"));
		assertEquals("Blk 201", ReadBusInfoDB.stopLocationIdMap.get("sin76069").name);

		// transfer stops within 250 m of Taipei Main Station: both directions there, nothing else
		assertEquals(Arrays.asList("0:tmrBL12_0", "1:tmrBL12_1"), stopIds(Util.getTransferStopInfo(25.0479, 121.5171, 250.0)));

		// English, and a second initialize replaces the first
		ReadBusInfoDB.initialize(metro, "En_us");
		// Loading only the metro folder with En_us leaves only tmrBL; the transfer search above
		// kept both BL12 directions but not BL13, which lies about 1.3 km east of the query point.
		assertEquals(new HashSet<String>(Arrays.asList("tmrBL")), ReadBusInfoDB.allRouteIdList);
		assertEquals("Bannan Line", ReadBusInfoDB.getRouteInfo("tmrBL").name);
		assertEquals("Dingpu", ReadBusInfoDB.getRouteInfo("tmrBL").destination);
		assertEquals("Taipei Main Station", ReadStopInfo.getStopInfoByRouteId("tmrBL").get(0).name());
		// nameSrc stays the raw column whatever the language; only name() follows it.
		assertEquals("台北車站", ReadStopInfo.getStopInfoByRouteId("tmrBL").get(0).nameSrc());
	}

	@Test
	public void storedEstimateIsReadBackIntoStopInfo() throws Exception {
		ReadBusInfoDB.initialize(singaporeFolder(), "Zh_tw");
		String html = "<font color=\"#99ff99\">\u25cf <!--@trip1@5@P1@--></font><b>5 min</b>";
		// Stores 300 seconds, a vehicle string and the html for sin76059_0_1 of route sin10; the
		// asserts below read them back as estimateTime, plateNum and platform.
		EstimateTimeInfo.insertSingaporeEstimateTime("sin10", "sin76059_0_1", "0SD0@1.35,103.94", "12:05", "12:05", 300, html);

		// a copy, as an Intent extra gives it, is matched by routeId and stopId
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The object-stream round trip yields StopInfo objects distinct from the loader's, so
		// refreshArrivalTime has to look estimates up instead of sharing instances.
		new ObjectOutputStream(bytes).writeObject(ReadStopInfo.getStopInfoByRouteId("sin10"));
		ArrayList<StopInfo> stops = (ArrayList<StopInfo>) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		Util.refreshArrivalTime(stops);
		// Index 1 is sin76059_0_1, the second outbound stop.
		StopInfo si = stops.get(1);
		assertEquals(300, si.estimateTime);
		assertEquals("0SD0@1.35,103.94", si.plateNum);
		assertEquals(html, si.platform);
		// Stops with nothing stored stay at -99.
		assertEquals(-99, stops.get(0).estimateTime);
		// the route list the fetcher reads is filled too
		assertEquals(300, ReadStopInfo.getStopInfoByRouteId("sin10").get(1).estimateTime);

		HashMap<String, String> vehicles = new HashMap<String, String>();
		// A stop's value lists several vehicles separated by newlines; each one then finds that
		// stop's estimate.
		vehicles.put("sin76059_0_1", "busA\nbusB");
		EstimateTimeInfo.setEstimatePlateNum("sin10", vehicles);
		assertEquals(Integer.valueOf(300), EstimateTimeInfo.getPlateNumEstimateTime("sin10", "busB").get("sin76059_0_1"));
		// An unknown vehicle gives an empty map, not null.
		assertTrue(EstimateTimeInfo.getPlateNumEstimateTime("sin10", "busC").isEmpty());

		// cleared route: back to no data
		EstimateTimeInfo.clear("sin10");
		// Refreshing after clear overwrites the copy, so the earlier 300 and html do not survive.
		Util.refreshArrivalTime(stops);
		assertEquals(-99, si.estimateTime);
		assertNull(si.platform);
	}
}
