package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * BusScheduleEstimator's jobs against the stand-in's getBusScheduleGFTS, getBusSchedule2 and
 * GTFS-realtime feed (EstimateStandIn).
 */
public class BusScheduleEstimatorTest {
	/**
	 * Shared by all tests; failedDownload renames a file in it and puts it back.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		EstimateStandIn.start(tmp.newFolder("data"));
		// Loaded once, since every test reads the hel1 stops.
		ReadBusInfoDB.initialize("citydb/bushelsinki", "en");
	}

	@AfterClass
	public static void stopServer() {
		EstimateStandIn.stop();
	}

	static StopInfo stop(int index) {
		return ReadStopInfo.getStopInfoByRouteId("hel1").get(index);
	}

	/**
	 * HH:mm that many minutes from when the data was written, in the format of the schedule file.
	 */
	static String clock(int minutes) {
		return EstimateStandIn.clock(minutes);
	}

	@Test
	public void routeEstimatesMixScheduleAndRealtime() {
		HashMap status = new HashMap();
		status.put("hel1", 0);
		status.put("hel2", 0);
		// the return direction's stop has no upcoming time, and the route is still done
		assertTrue(new BusScheduleEstimator().downloadAndProcessRoutes("hel1", status, new Object(), 3));
		// Only the route asked for is marked; hel2 stays 0.
		assertEquals(1, status.get("hel1"));
		assertEquals(0, status.get("hel2"));

		// first stop: timetable clock times of trips T2 and T3
		StopInfo first = stop(0);
		// -98 marks a stop shown by timetable clock times rather than seconds.
		assertEquals(-98, first.estimateTime);
		assertTrue(first.platform, first.platform.startsWith("<font color=\"#99ff99\">\u25cf <!--@T2@" + clock(10) + "@V7@--></font>"));
		// The vehicle comes before "<>" and the later trip's time after '@'; the first stop has no
		// vehicle.
		assertEquals("null<>xxx@" + clock(40), first.plateNum);
		// second stop: V7's realtime arrival replaces T2's timetable time and comes first
		StopInfo second = stop(1);
		// V7 is due at now plus 300 s; the lower bound leaves two minutes of run time.
		assertTrue("" + second.estimateTime, second.estimateTime > 180 && second.estimateTime <= 300);
		// The platform entry holds the realtime time in whole minutes, e.g. 290 s gives 4.
		assertTrue(second.platform, second.platform.contains("<!--@T2@" + second.estimateTime / 60 + "@V7@-->"));
		assertEquals("V7<>xxx@" + clock(45), second.plateNum);
		assertEquals(Arrays.asList(second.estimateTime / 60 + "@V7"), BusScheduleEstimator.parsePlatformEntries(second));
		// Index 3 is the return direction's stop, whose only time was 30 minutes ago.
		assertEquals(-99, stop(3).estimateTime);
	}

	@Test
	public void platformAndTravelTimeEstimates() {
		BusScheduleEstimator bse = new BusScheduleEstimator();
		bse.downloadAndProcessRoutes("hel1", null, null, 3);
		StopInfo second = stop(1);
		HashMap times = bse.getPlatformEstimatesAsync(second, 0);
		assertEquals(times.keySet().toString(), 1, times.size());
		int at1580 = (Integer) times.get("hel1580_0");
		assertTrue("" + at1580, at1580 > 120 && at1580 <= 300);
		assertEquals(0, bse.getPlatformEstimates(second, 1).size());
		// the same estimate, a minute less when the clock's minute turns between the two calls
		HashMap stopTimes = bse.getStopTimes("hel1", "T2");
		assertEquals(times.keySet(), stopTimes.keySet());
		int diff = at1580 - (Integer) stopTimes.get("hel1580_0");
		assertTrue("" + diff, diff == 0 || diff == 60);

		// V7: the realtime time at 1580, then 1581 by the timetable's 10 minutes between them
		HashMap route = bse.getRouteEstimatesAsync("hel1", "V7");
		int est = (Integer) route.get("hel1580_0");
		assertEquals(2, route.size());
		// The timetable has 15 and 25 minutes at 1580 and 1581, 10 minutes apart; e.g. est 290
		// gives (4 + 10) * 60 = 840.
		assertEquals((est / 60 + 10) * 60, route.get("hel1581_0"));
		// 1579 is the first stop of direction 0 and 1580 the only stop of direction 1.
		assertEquals("1579_1580", bse.getTerminalStopPair("hel1"));
	}

	@Test
	public void stopTimetable() throws Exception {
		// cta1's times are fixed strings, so they do not move with TZ.
		assertEquals("05:10,05:40", BusDataPreparerTest.run("", () -> BusScheduleEstimator.printSampleSchedule(new String[0])).trim());

		// two a line; the adjusted time in red
		String html = new BusScheduleEstimator().fetchScheduleHtml("hel1", "0", "hel1581", 3, 3, 1, clock(55) + "@");
		assertEquals("<font color=#ff0000><u><b>Scheduled Timetables</b></u></font><br><font color=#0000ff>" + clock(25)
				+ "</font><br><font color=#ff0000>" + clock(55) + "</font><br>", html);
		// without adjustment: past times dark blue, the next red
		html = new BusScheduleEstimator().fetchScheduleHtml("hel1", "1", "hel1580", 4, 3, 2, null);
		// Direction 1's only time, 30 minutes past, ends the list.
		assertTrue(html, html.endsWith("<br><font color=#0000aa>" + clock(-30) + "</font>"));
	}

	@Test
	public void failedDownload() {
		// The file answering getBusScheduleGFTS; without it both calls below fail.
		File f = new File(EstimateStandIn.data, "zz*getBusScheduleGFTS");
		f.renameTo(new File(f + ".off"));
		try {
			assertFalse(new BusScheduleEstimator().downloadAndProcessRoutes("hel1", null, null, 3));
			// A failed download gives an empty string, not an exception.
			assertEquals("", new BusScheduleEstimator().fetchScheduleHtml("hel1", "0", "hel1581", 3, 3, 1, null));
		} finally {
			new File(f + ".off").renameTo(f);
		}
	}
}
