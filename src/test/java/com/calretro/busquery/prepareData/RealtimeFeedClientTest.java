package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.util.FileUtil;
import com.google.transit.realtime.GtfsRealtime.FeedEntity;
import com.google.transit.realtime.GtfsRealtime.FeedHeader;
import com.google.transit.realtime.GtfsRealtime.FeedMessage;
import com.google.transit.realtime.GtfsRealtime.Position;
import com.google.transit.realtime.GtfsRealtime.TripDescriptor;
import com.google.transit.realtime.GtfsRealtime.TripUpdate;
import com.google.transit.realtime.GtfsRealtime.TripUpdate.StopTimeEvent;
import com.google.transit.realtime.GtfsRealtime.TripUpdate.StopTimeUpdate;
import com.google.transit.realtime.GtfsRealtime.VehicleDescriptor;
import com.google.transit.realtime.GtfsRealtime.VehiclePosition;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.function.IntFunction;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubserver.StandIn;

/**
 * RealtimeFeedClient's jobs against the stand-in server, which serves GTFS-realtime feeds made
 * here (JSON for wel) and answers getGTFSTripDirection from GTFS files.
 */
public class RealtimeFeedClientTest {
	/**
	 * RealtimeFeedConsoleTest reuses this folder and creates and deletes it itself.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	@ClassRule
	public static StandIn standIn = new StandIn();
	/**
	 * Seconds since the epoch, fixed once; every feed timestamp and absolute arrival is an offset
	 * from it.
	 */
	static long now = System.currentTimeMillis() / 1000;
	// a zone where it is about noon, so that schedule times stay within the day
	static int zone;

	@BeforeClass
	public static void writeFeeds() throws Exception {
		// Hours to add to UTC to be in the 12 o'clock hour: at 15:xx UTC this gives -3, at 00:xx
		// it gives +12 and at 23:xx it gives -11, all valid GMT offsets.
		zone = 12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		RealtimeFeedClient.setDefaultTimeoutMs(500);
		// The client adds the agency to these paths, so the verbose test below reads
		// vehicleUpdateCachePath + "sde".
		RealtimeFeedClient.tripUpdateCachePath = tmp.getRoot() + "/tripUpdate.txt";
		RealtimeFeedClient.vehicleUpdateCachePath = tmp.getRoot() + "/vehicleUpdate.txt";

		// bos route 230: T1 with a bus at S1 in 10 min and S2 in 3 h, T3 cancelled, T9 on route 99
		write(path("bos", 0), feed(trip("T1", "230", 1, "L1", arrival("S1", 630), arrival("S2", 3 * 3600)),
				trip("T9", "99", 1, "L9", arrival("S1", 300)),
				FeedEntity.newBuilder().setId("T3").setTripUpdate(TripUpdate.newBuilder().setVehicle(VehicleDescriptor.newBuilder().setLabel("L3"))
						.setTrip(TripDescriptor.newBuilder().setTripId("T3").setRouteId("230").setDirectionId(0).setScheduleRelationship(TripDescriptor.ScheduleRelationship.CANCELED))).build()));
		// at S1 going 1; T5 without route and direction; T9 on another route
		write(path("bos", 1), feed(vehicle("T1", "230", 1, "L1", "S1"), vehicle("T5", "", -1, "L5", ""), vehicle("T9", "99", 0, "L9", "S3")));
		// Trip directions for route 230: T5 goes 0 and T1 goes 1. The vehicle test relies on this
		// for T5, whose feed entity has neither.
		gtfs("bos", "230,T5,0\n230,T1,1\n", "");

		// pra L960 (delays): P1 from A at +10 min, B +15, C +20; P2 back; P3 on another route
		gtfs("pra", "L960,P1,0\nL960,P2,1\nL961,P3,0\n",
				"P1," + at(10) + ",A,1\nP1," + at(15) + ",B,2\nP1," + at(20) + ",C,3\nP2," + at(10) + ",C,1\nP2," + at(30) + ",X,2\n");
		// P2 has an absolute arrival at X 600 s from now and no delay, which the test expects to
		// read as "10".
		TripUpdate.Builder p2 = TripUpdate.newBuilder().setTrip(TripDescriptor.newBuilder().setTripId("P2"))
				.addStopTimeUpdate(StopTimeUpdate.newBuilder().setStopId("X").setArrival(StopTimeEvent.newBuilder().setTime(now + 600)));
		// P1 is 120 s late from B on. P3 belongs to L961, so it drops out of every praL960 result.
		write(path("pra", 0), feed(trip("P1", "", -1, "V1", delay("B", 120)), trip("P3", "", -1, "V3", delay("A", 0)),
				FeedEntity.newBuilder().setId("P2").setTripUpdate(p2).build()));

		// wel route 1 (JSON): W1 from A at +10 min, B +15
		gtfs("wel", "1,W1,0\n", "W1," + at(10) + ",A,1\nW1," + at(15) + ",B,2\n");
		// JSON feed in which stop_time_update is a single object, not an array: W1 is 60 s late at
		// B, on vehicle 4001.
		write(path("wel", 0), ("{\"entity\":[{\"trip_update\":{\"trip\":{\"trip_id\":\"W1\"},\"vehicle\":{\"id\":\"4001\"},"
				+ "\"stop_time_update\":{\"stop_id\":\"B\",\"arrival\":{\"delay\":60}}}}]}").getBytes("UTF-8"));
		// W9 appears in no trips.txt row, so the vehicle list for wel1 keeps only W1.
		write(path("wel", 1), ("{\"entity\":[{\"vehicle\":{\"trip\":{\"trip_id\":\"W1\"},\"position\":{\"latitude\":-41.28,\"longitude\":174.77,\"bearing\":90.5},\"vehicle\":{\"id\":\"4001\"}}},"
				+ "{\"vehicle\":{\"trip\":{\"trip_id\":\"W9\"},\"position\":{\"latitude\":-41.2,\"longitude\":174.7,\"bearing\":0},\"vehicle\":{\"id\":\"4009\"}}}]}").getBytes("UTF-8"));
	}

	// the file the stand-in serves for an agency's trip update (0) or vehicle (1) feed
	static File path(String agency, int type) throws Exception {
		// The configs are flat triples starting with the agency. The second field's part after the
		// first "@" is a URL, and only its path places the file under standIn.data. An agency with
		// no config returns null, and write then fails on it.
		String[] configs = type == 0 ? RealtimeFeedClient.tripUpdateConfigs : RealtimeFeedClient.vehicleConfigs;
		for (int i = 0; i < configs.length; i += 3)
			if (configs[i].equals(agency))
				return new File(standIn.data, new URI(configs[i + 1].split("@")[1]).getPath());
		return null;
	}

	static void write(File f, byte[] bytes) throws Exception {
		// Creates the folders for the path if needed.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
	}

	static void write(File f, FeedMessage feed) throws Exception {
		write(f, feed.toByteArray());
	}

	static void gtfs(String agency, String trips, String stopTimes) throws Exception {
		File dir = new File(standIn.data, "getGTFSTripDirection/" + agency);
		write(new File(dir, "trips.txt"), ("route_id,trip_id,direction_id\n" + trips).getBytes("UTF-8"));
		write(new File(dir, "stop_times.txt"), ("trip_id,arrival_time,stop_id,stop_sequence\n" + stopTimes).getBytes("UTF-8"));
	}

	// local time in the zone, minutes from now, as GTFS writes it
	static String at(int minutes) {
		SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("GMT" + (zone < 0 ? "" : "+") + zone));
		// Drops the seconds from now before adding the minutes. For example, at 10:07:42 UTC with
		// zone -10, at(10) gives "00:17:00", which is still the same day because the local time
		// starts within the noon hour.
		return f.format(new Date((now - now % 60 + minutes * 60) * 1000));
	}

	static FeedMessage feed(FeedEntity... entities) {
		// The header timestamp is now, the base for delay-only updates.
		return FeedMessage.newBuilder().setHeader(FeedHeader.newBuilder().setGtfsRealtimeVersion("2.0").setTimestamp(now))
				.addAllEntity(Arrays.asList(entities)).build();
	}

	static StopTimeUpdate arrival(String stop, int inSeconds) {
		// Absolute arrival; 630 s is expected to read as "10" minutes.
		return StopTimeUpdate.newBuilder().setStopId(stop).setArrival(StopTimeEvent.newBuilder().setTime(now + inSeconds)).build();
	}

	static StopTimeUpdate delay(String stop, int seconds) {
		// Delay only, with no arrival time, so the client has to start from the GTFS schedule.
		return StopTimeUpdate.newBuilder().setStopId(stop).setArrival(StopTimeEvent.newBuilder().setDelay(seconds)).build();
	}

	static FeedEntity trip(String id, String route, int direction, String label, StopTimeUpdate... updates) {
		TripDescriptor.Builder trip = TripDescriptor.newBuilder().setTripId(id).setRouteId(route);
		// A negative direction leaves directionId unset, as in the feeds that lack it.
		if (direction >= 0)
			trip.setDirectionId(direction);
		return FeedEntity.newBuilder().setId(id).setTripUpdate(TripUpdate.newBuilder().setTrip(trip)
				.setVehicle(VehicleDescriptor.newBuilder().setLabel(label)).addAllStopTimeUpdate(Arrays.asList(updates))).build();
	}

	static FeedEntity vehicle(String tripId, String route, int direction, String label, String stop) {
		TripDescriptor.Builder trip = TripDescriptor.newBuilder().setTripId(tripId).setRouteId(route);
		if (direction >= 0)
			trip.setDirectionId(direction);
		// The entity id is the label. The float latitude is compared after rounding to two places,
		// and bearing 90 and speed 5 are expected back as "90" and "5.0".
		return FeedEntity.newBuilder().setId(label).setVehicle(VehiclePosition.newBuilder().setTrip(trip).setStopId(stop)
				.setPosition(Position.newBuilder().setLatitude(42.35f).setLongitude(-71.06f).setBearing(90).setSpeed(5))
				.setVehicle(VehicleDescriptor.newBuilder().setLabel(label))).build();
	}

	static HashMap map(Object... keyValues) {
		HashMap m = new HashMap();
		// Keys and values alternate; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keyValues.length; i += 2)
			m.put(keyValues[i], keyValues[i + 1]);
		return m;
	}

	@Test
	public void estimatesOfARouteFromTripUpdates() {
		HashMap stops = new HashMap();
		HashMap vehicles = new HashMap();
		// The route key is agency plus route id; -4 is the hour offset used to print far arrivals.
		HashMap estimates = RealtimeFeedClient.getRealtimeEstimates("bos230", stops, -4, null, vehicles);

		SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
		hhmm.setTimeZone(TimeZone.getTimeZone("GMT-4"));
		// Keys are stop_direction. S1, 630 s away, gives minutes, while S2, three hours away, is
		// shown as a GMT-4 clock time; T9 is on route 99 and gets nothing.
		assertEquals(map("S1_1", "10", "S2_1", hhmm.format(new Date((now + 3 * 3600) * 1000))), estimates.get("T1"));
		// The cancelled T3 is still a key, with an empty map.
		assertEquals(new HashSet(Arrays.asList("T1", "T3")), estimates.keySet());
		assertEquals(map("bosS1_1", new HashSet(Arrays.asList("L1"))), stops);
		assertEquals(map("T1", "L1"), vehicles);
	}

	@Test
	public void cancelledTripHasNoEstimates() {
		assertEquals(new HashMap(), RealtimeFeedClient.getRealtimeEstimates("bos230", new HashMap(), -4, null, null).get("T3"));
	}

	// minutes since the schedule was written
	static int passed() {
		// Whole minutes between the floored now and the present.
		return (int) (System.currentTimeMillis() / 60000 - now / 60);
	}

	// the minutes passed as a call read them: one more than before it when the clock's minute
	// turned during the call
	static int passed(int before, HashMap estimates, IntFunction<HashMap> expected) {
		int after = passed();
		// Uses the later count only if it makes the expectation match, so a minute that turns
		// during the call cannot fail the test.
		return expected.apply(after).equals(estimates) ? after : before;
	}

	@Test
	public void delayOnlyUpdatesMoveTheScheduleFromTheirStopOn() {
		HashMap stops = new HashMap();
		HashMap vehicles = new HashMap();
		// usedelay: B 2 min late, so B and C come 2 min later; P2 has an arrival time only, and no timestamp of its own
		IntFunction<HashMap> expected = passed -> map("P1", map("B_0", "" + (17 - passed), "C_0", "" + (22 - passed)), "P2", map("X_1", "10"));
		int before = passed();
		HashMap estimates = RealtimeFeedClient.getRealtimeEstimates("praL960", stops, zone, null, vehicles);
		assertEquals(expected.apply(passed(before, estimates, expected)), estimates);
		assertEquals(map("praB_0", new HashSet(Arrays.asList("V1"))), stops);
		assertEquals(map("P1", "V1"), vehicles);

		// JSON: B 1 min late
		stops.clear();
		vehicles.clear();
		// B at +15 plus 60 s gives 16 minus the minutes passed.
		expected = passed -> map("W1", map("B_0", "" + (16 - passed)));
		before = passed();
		estimates = RealtimeFeedClient.getRealtimeEstimates("wel1", stops, zone, null, vehicles);
		assertEquals(expected.apply(passed(before, estimates, expected)), estimates);
		assertEquals(map("welB_0", new HashSet(Arrays.asList("4001"))), stops);
		assertEquals(map("W1", "4001"), vehicles);
	}

	@Test
	public void missingFeedGivesNothing() {
		// No twc feed was ever written, so each entry point gives an empty or null result.
		assertTrue(RealtimeFeedClient.getRealtimeEstimates("twc5", new HashMap(), -5, null, null).isEmpty());
		assertTrue(RealtimeFeedClient.getVehiclePositions("twc5", new HashMap()).isEmpty());
		assertNull(new RealtimeFeedClient().loadFeedMessage("twc5", 0));
	}

	@Test
	public void vehiclePositionsOfARoute() {
		HashMap trips = new HashMap();
		// T1 and T5 are returned; T9 is on route 99.
		ArrayList<BusLocationInfo> list = RealtimeFeedClient.getVehiclePositions("bos230", trips);
		assertEquals(2, list.size());
		BusLocationInfo at = list.get(0);
		// The stop id gains the agency prefix and the direction suffix.
		assertEquals(Arrays.asList("L1", "T1", 1, "bos230", "bosS1_1", 42.35, "90", "5.0"),
				Arrays.asList(at.vehicleNo, at.tripId, at.direction, at.routeId, at.stopId, Math.round(at.lat * 100) / 100.0, at.degree, at.speed));
		// no route id or direction in the feed: both from the trip's direction on the server
		BusLocationInfo free = list.get(1);
		// T5's empty stop id becomes null.
		assertEquals(Arrays.asList("T5", 0, "bos230", null), Arrays.asList(free.tripId, free.direction, free.routeId, free.stopId));
		assertEquals(map("T1", "L1", "T5", "L5"), trips);

		assertEquals(map("bosS1_1", new HashSet(Arrays.asList("L1"))), RealtimeFeedClient.getVehicleStopMap("bos230", null));
		assertEquals(2, RealtimeFeedClient.getVehicleList("bos230").size());
		// every route of the agency
		assertEquals(3, RealtimeFeedClient.getVehicleList("bos").size());

		trips.clear();
		// Reads the wel JSON feed; W9 has no trip on route 1.
		list = RealtimeFeedClient.getBusLocations("wel1", trips);
		assertEquals(1, list.size());
		assertEquals(Arrays.asList("4001", "W1", 0, "wel1", "90"), Arrays.asList(list.get(0).vehicleNo, list.get(0).tripId, list.get(0).direction, list.get(0).routeId, list.get(0).degree));
		assertEquals(map("W1", "4001"), trips);
	}

	@Test
	public void feedsDownloadInTheBackgroundAndOnDemand() throws Exception {
		write(path("yrt", 0), feed(trip("Y1", "7", 0, "Y", arrival("S", 60))));
		RealtimeFeedClient client = new RealtimeFeedClient();
		// Starts a background download. getTripUpdateFeed then waits up to 5000 ms for the yrt
		// feed.
		client.startDownload("yrt7", 0);
		assertEquals("Y1", RealtimeFeedClient.getTripUpdateFeed("yrt", 5000).getEntity(0).getId());
		assertFalse(RealtimeFeedClient.downloadThreadTerminated);
		// stop() ends the thread and sets the static downloadThreadTerminated flag.
		client.stop();
		assertTrue(RealtimeFeedClient.downloadThreadTerminated);
		assertTrue(client.dataReady);

		// the fallback of a config with "-1" timeouts
		write(path("sde", 1), feed(vehicle("D1", "1", 0, "D", "S")));
		assertEquals("D", client.loadFeedMessage("sde1", 1).getEntity(0).getId());
		assertNull(client.loadFeedMessage("bos1", 1));
		// The wel JSON feeds hold 2 vehicle entities and 1 trip update entity.
		assertEquals(2, RealtimeFeedClient.getVehicleJson("wel", 500).getJSONArray("entity").length());
		assertEquals(1, RealtimeFeedClient.getTripUpdateJson("wel", 500).getJSONArray("entity").length());

		// verbose loads keep a text copy; offline mode reads such a copy
		RealtimeFeedClient.verbose = true;
		client.loadVehicleFeed("sde1");
		RealtimeFeedClient.verbose = false;
		String copy = RealtimeFeedClient.vehicleUpdateCachePath + "sde";
		// The copy is the feed in protobuf text format.
		assertTrue(FileUtil.read(copy, "UTF-8").contains("label: \"D\""));
		FileUtil.writeFile(copy, feed(vehicle("E1", "1", 0, "E", "S")).toString());
		RealtimeFeedClient.offlineMode = true;
		try {
			assertEquals("E", RealtimeFeedClient.getVehicleFeed("sde", 500).getEntity(0).getId());
		} finally {
			// offlineMode is static, so it is reset here for the other tests.
			RealtimeFeedClient.offlineMode = false;
		}
	}

	@Test
	public void tripDirectionsAndStopTimesFromTheServer() {
		// P3 is on L961 and is not listed.
		assertEquals(map("P1", "0", "P2", "1"), RealtimeFeedClient.getTripDirections("praL960"));
		HashMap directions = new HashMap();
		RealtimeFeedClient.fillTripDirections(directions, "praL960", "P2,P1");
		assertEquals(map("P1", "0", "P2", "1"), directions);
		// an unknown trip: the answer doesn't fit, nothing is kept
		directions.clear();
		// One unknown id makes the whole answer rejected.
		RealtimeFeedClient.fillTripDirections(directions, "praL960", "P2,P3");
		assertTrue(directions.isEmpty());
		assertEquals(map("P1", "0"), TripDirectionLookup.getTripDirection("praL960", "P1"));

		// The repeated P1 yields a single key. Each value is the direction, then seq*HH:mm*stop
		// entries joined by "@".
		HashMap times = RealtimeFeedClient.fetchTripStopTimes("praL960", new ArrayList(Arrays.asList("P2", "P1", "P1")));
		assertEquals(map("P1", "0,1*" + at(10).substring(0, 5) + "*A@2*" + at(15).substring(0, 5) + "*B@3*" + at(20).substring(0, 5) + "*C",
				"P2", "1,1*" + at(10).substring(0, 5) + "*C@2*" + at(30).substring(0, 5) + "*X"), times);
	}

	@Test
	public void settingsRedirectFeedsAndPickKeys() {
		// The URL field of the last triple in tripUpdateConfigs.
		String url = RealtimeFeedClient.tripUpdateConfigs[RealtimeFeedClient.tripUpdateConfigs.length - 2];
		// mmi's trip updates from bos's feed, its vehicles unchanged
		RealtimeFeedClient.overrideFeedConfig("mmi@@@2@" + UrlPrefixProvider.urlPrefix(1) + "cdn.mbta.com/realtime/TripUpdates.pb@GET@@-4@@@null");
		// T1 comes from bos's feed, now read under mmi.
		assertTrue(RealtimeFeedClient.getRealtimeEstimates("mmi230", new HashMap(), -4, null, null).containsKey("T1"));

		// "bad" has no colon and is not stored; K1 becomes ny2's key and is appended to its URL as
		// key=.
		RealtimeFeedClient.setApiKeyList("ny2:K1@K1,bad");
		assertEquals(UrlPrefixProvider.urlPrefix(1) + "gtfsrt.prod.obanyc.com/tripUpdates?key=K1", RealtimeFeedClient.appendApiKey("ny2", url.substring(2)));
		RealtimeFeedClient.loadApiKeys("xyz:K2");
		assertEquals("K2", RealtimeFeedClient.apiKeys.get("xyz"));
		assertNull(RealtimeFeedClient.apiKeys.get("bad"));
	}
}
