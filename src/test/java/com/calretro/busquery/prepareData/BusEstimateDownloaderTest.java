/*
 * Tests the Sydney live-departure downloader against a local HTTPS server that EstimateStandIn
 * starts once for the class and fills with canned TfNSW responses. Download calls write their
 * results into the StopInfo entries, which the tests read back through ReadStopInfo.
 * keysGoRoundInTurn changes BusEstimateDownloader's static key state (roundRobin, roundRobinIndex
 * and both key lists). That state is left in place after the test.
 */
package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.util.FileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * BusEstimateDownloader's jobs against the https stand-in of TfNSW (EstimateStandIn).
 */
public class BusEstimateDownloaderTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		// Besides starting the server, this writes the city files and the responses, and sets the
		// system properties that send downloads to the local server.
		EstimateStandIn.start(tmp.newFolder("data"));
	}

	@AfterClass
	public static void stopServer() {
		EstimateStandIn.stop();
	}

	static StopInfo stop(String routeId, int index) {
		return ReadStopInfo.getStopInfoByRouteId(routeId).get(index);
	}

	@Test
	public void mainDownloadsOneStopAndPrintsIt() throws Exception {
		String text = BusDataPreparerTest.run("", () -> BusEstimateDownloader.main(new String[0]));
		assertTrue(text, text.contains("syd61-80-sj2-1 syd2263148_0 "));
		// A positive estimate shows that main stored the estimate on the stop as well as printing
		// it.
		assertTrue(stop("syd61-80-sj2-1", 0).estimateTime > 0);
	}

	@Test
	public void liveDeparturesOfOneStopInItsDirection() throws Exception {
		ReadBusInfoDB.initialize("citydb/bussydney", "en");
		HashMap pending = new HashMap();
		// The id is route, stop code and direction-suffixed stop id, joined by '&'.
		String id = "syd61-80-sj2-1&syd2263148&syd2263148_0";
		// The value is 0 while pending; fetchEstimates sets it to 1 when done.
		pending.put(id, 0);
		assertTrue(new BusEstimateDownloader().fetchEstimates(id, pending, new Object()));
		assertEquals(1, pending.get(id));

		// the other direction's bus (3 min) and route 81 are left out: the first is the 7 min bus
		StopInfo si = stop("syd61-80-sj2-1", 0);
		// At 2263148 the canned departures are route 80 to Central at 3 min, route 81 at 4, and
		// route 80 to Town Hall at 7 and 20. Only the 7-minute bus matches, so the estimate is 420
		// s less the seconds since the data was written.
		assertTrue("" + si.estimateTime, si.estimateTime > 300 && si.estimateTime <= 420);
		// The minutes shown are the estimate rounded, e.g. 400 s gives round(6.67) = 7.
		assertTrue(si.platform, si.platform.startsWith("To Town Hall<br>\u25CF <b><font color=\"#0000aa\"><big><big>"
				+ Math.round(si.estimateTime / 60.0) + "</big></big> min</font></b> (Depart at: "));
		// Trip 1234 comes from the estimated event's RealtimeTripId. The 20-minute bus has no
		// estimated time, so it shows as planned.
		assertTrue(si.platform, si.platform.contains(",Trip:1234<br>\u25CF next2: <b><font color=\"#0000aa\">Planned depart at: "));

		// a failed download leaves the stop without estimate (-1)
		File f = new File(EstimateStandIn.data, EstimateStandIn.TFNSW + "tp/departure_mon");
		f.renameTo(new File(f + ".off"));
		try {
			// The call still reports true with no status map and no lock.
			assertTrue(new BusEstimateDownloader().fetchEstimates("syd61-80-sj2-1&syd2263149&syd2263149_0", null, null));
		} finally {
			// Restored in finally so later tests still get the departures.
			new File(f + ".off").renameTo(f);
		}
		assertEquals(-1, stop("syd61-80-sj2-1", 1).estimateTime);
		// An id without the '&' parts is refused.
		assertEquals(false, new BusEstimateDownloader().fetchEstimates("syd61-80-sj2-1", null, null));
	}

	@Test
	public void camerasAreParsedAndExported() throws Exception {
		BusEstimateDownloader d = new BusEstimateDownloader();
		// GeoJSON coordinates are [lng, lat], so [151.2, -33.88] becomes lat -33.88 and lng 151.2.
		NearbyInfo cam = d.fetchCameras().results.get(0);
		assertEquals(Arrays.asList(-33.88, 151.2, "Parramatta Rd, Camperdown", "https://cams.invalid/1701.jpg", "trafficcamera:1701", "North"),
				Arrays.asList(cam.lat, cam.lng, cam.name, cam.link, cam.id, cam.description));
		assertNull(d.parseCameras("{}"));

		File out = tmp.newFile("cameras.csv");
		d.exportCameras(out.getPath());
		// A line is region:title, link, lat, lng. The title's comma becomes a space, which leaves
		// two spaces in "Parramatta Rd  Camperdown".
		assertEquals("SYD_MET:Parramatta Rd  Camperdown,https://cams.invalid/1701.jpg,-33.88,151.2", FileUtil.read(out.getPath(), "UTF-8"));
	}

	@Test
	public void rawDeparturesOfTheFixedStop() throws Exception {
		// Of the six canned events, only the one at stop 2150107 is expected back.
		String body = new BusEstimateDownloader().fetchRawDepartures();
		assertEquals(body, 1, new JSONObject(body).getJSONArray("stopEvents").length());
		assertTrue(body, body.contains("\"id\":\"2150107\""));
	}

	@Test
	public void keysGoRoundInTurn() {
		BusEstimateDownloader.setApiKeys("a,b");
		BusEstimateDownloader.roundRobin = true;
		BusEstimateDownloader.roundRobinIndex = 0;
		// With the index at 0, the two keys alternate: a, b, a.
		assertEquals(Arrays.asList("a", "b", "a"), Arrays.asList(BusEstimateDownloader.nextApiKey(), BusEstimateDownloader.nextApiKey(), BusEstimateDownloader.nextApiKey()));
		// the turn shared with a shorter backup list
		assertEquals("YOUR_BACKUP_API_KEY", BusEstimateDownloader.nextBackupApiKey());
		BusEstimateDownloader.roundRobin = false;
		BusEstimateDownloader.setBackupApiKeys(null);
		// With round robin off and no backup list, the placeholder backup key is still returned.
		assertEquals("YOUR_BACKUP_API_KEY", BusEstimateDownloader.nextBackupApiKey());
	}
}
