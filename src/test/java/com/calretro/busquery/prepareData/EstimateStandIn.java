/*
 * Serves the data of the estimate tests from a local HTTPS server over a temporary folder. start
 * must run before any test: it launches StandInServer, sets the system properties that route the
 * downloaders' requests to it, writes the city databases into the working directory, and writes
 * each response body under a path that mirrors its real host. Times are written relative to the
 * moment of writing, so estimates lie a few minutes ahead when the tests read them. The schedules
 * use a time zone chosen to put their clock near noon. stop shuts the server and removes the
 * citydb folder.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.FileUtil;
import com.google.transit.realtime.GtfsRealtime.FeedEntity;
import com.google.transit.realtime.GtfsRealtime.FeedHeader;
import com.google.transit.realtime.GtfsRealtime.FeedMessage;
import com.google.transit.realtime.GtfsRealtime.TripDescriptor;
import com.google.transit.realtime.GtfsRealtime.TripUpdate;
import com.google.transit.realtime.GtfsRealtime.TripUpdate.StopTimeEvent;
import com.google.transit.realtime.GtfsRealtime.TripUpdate.StopTimeUpdate;
import com.google.transit.realtime.GtfsRealtime.VehicleDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpServer;

import stubserver.StandInServer;

/**
 * The https stand-in with the data of the estimate tests: Sydney route 80 (live, TfNSW) and ferry
 * F1 (schedule), Helsinki route hel1 (schedule with a GTFS-realtime trip update, whose vehicle V7
 * is due at stop 1580 in 5 min) and cta1 (printSampleSchedule's stop).
 */
class EstimateStandIn {
	/**
	 * Tests rename files in this folder to make a download fail.
	 */
	static File data;
	static HttpServer server;
	/**
	 * This path prefix, under data, mirrors the TfNSW request paths.
	 */
	static final String TFNSW = "api.transport.nsw.gov.au/v1/";
	// hours added to UTC so that the schedules' clock reads about noon: no time runs past midnight
	static final int TZ = 12 - LocalTime.now(ZoneOffset.UTC).getHour();
	// the schedules' clock when the data was written
	static final LocalTime NOW = LocalTime.now(ZoneOffset.ofHours(TZ));

	/**
	 * Port 0 lets the server take a free port, which is read back for the URL prefix.
	 */
	static void start(File folder) throws Exception {
		data = folder;
		server = StandInServer.start(data, 0, true);
		// This points the default SSL trust store at a .p12 file named after the data folder, with
		// password changeit.
		System.setProperty("javax.net.ssl.trustStore", data.getPath() + ".p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("busquery.urlprefix", "https://127.0.0.1:" + server.getAddress().getPort() + "/");
		// Connect and read timeouts are 20 s.
		BusEstimateDownloader.setTimeouts(20000, 20000);
		BusEstimateDownloader.useCache = false;
		writeCities();
		writeData();
	}

	/**
	 * Missing parent folders are created first, since paths mirror host names and request paths.
	 */
	static void write(String path, byte[] bytes) throws Exception {
		File f = new File(data, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
	}

	static void write(String path, String text) throws Exception {
		write(path, text.getBytes("UTF-8"));
	}

	// the schedules' clock time in minutes from NOW
	static String clock(int minutes) {
		// LocalTime's text starts HH:mm, e.g. NOW 12:07:33 with minutes 10 gives "12:17".
		return NOW.plusMinutes(minutes).toString().substring(0, 5);
	}

	static String utc(int minutes) {
		// Fractional seconds are cut off, giving an ISO instant to the second with a Z suffix.
		return Instant.now().plusSeconds(minutes * 60).toString().substring(0, 19) + "Z";
	}

	// in the working directory, where BusEstimateDownloader.main reads citydb/bussydney
	static void writeCities() {
		// The paths are relative, so they are created under the working directory.
		new File("citydb/bussydney").mkdirs();
		FileUtil.writeFile("citydb/bussydney/stoplocation", "syd2263148,151.2,Central Stn,-33.88,Central Stn,Central Stn\n"
				+ "syd2263149,151.21,Town Hall,-33.87,Town Hall,Town Hall\n");
		FileUtil.writeFile("citydb/bussydney/route", "Town Hall,Central,80,syd61-80-sj2-1,80##700,Town Hall,Central,80\n"
				+ "Manly,Central,F1,syd7-F1-sj2-1,F1##4,Manly,Central,F1\n");
		// Each row holds direction, sequence, route, stop id and stop code. The direction matches
		// the stop id's _0 or _1 suffix.
		FileUtil.writeFile("citydb/bussydney/stop", "0,1,syd61-80-sj2-1,syd2263148_0,syd2263148\n0,2,syd61-80-sj2-1,syd2263149_0,syd2263149\n"
				+ "1,3,syd61-80-sj2-1,syd2263149_1,syd2263149\n1,4,syd61-80-sj2-1,syd2263148_1,syd2263148\n"
				+ "0,1,syd7-F1-sj2-1,syd2263148_0,syd2263148\n");
		new File("citydb/bushelsinki").mkdirs();
		FileUtil.writeFile("citydb/bushelsinki/stoplocation", "hel1579,24.94,Rautatientori,60.17,Rautatientori,Rautatientori\n"
				+ "hel1580,24.941,Kaisaniemi,60.171,Kaisaniemi,Kaisaniemi\nhel1581,24.942,Hakaniemi,60.172,Hakaniemi,Hakaniemi\n");
		FileUtil.writeFile("citydb/bushelsinki/route", "Hakaniemi,Rautatientori,1,hel1,1,Hakaniemi,Rautatientori,1\n");
		// hel1 has stops 1579, 1580 and 1581 in direction 0, and only 1580 in direction 1.
		FileUtil.writeFile("citydb/bushelsinki/stop", "0,1,hel1,hel1579_0,hel1579\n0,2,hel1,hel1580_0,hel1580\n0,3,hel1,hel1581_0,hel1581\n"
				+ "1,4,hel1,hel1580_1,hel1580\n");
	}

	/**
	 * This builds one TfNSW stop event. Estimated events get the same time as planned, plus
	 * RealtimeTripId 1234.
	 */
	static JSONObject departure(String stop, String number, String destination, int minutes, boolean estimated) {
		JSONObject event = new JSONObject().put("location", new JSONObject().put("id", stop)).put("departureTimePlanned", utc(minutes))
				.put("transportation", new JSONObject().put("number", number).put("id", "nsw:61080: :H:sj2")
						.put("destination", new JSONObject().put("name", destination)));
		return estimated ? event.put("departureTimeEstimated", utc(minutes)).put("properties", new JSONObject().put("RealtimeTripId", "1234")) : event;
	}

	/**
	 * p holds 0 to n-1, one per time, so the i-th time goes with the i-th entry of the route's
	 * trip list (0#T2, 1#T3).
	 */
	static JSONObject stop(int seq, String code, String... times) {
		JSONArray trips = new JSONArray();
		for (int i = 0; i < times.length; i++)
			trips.put(i);
		return new JSONObject().put("s", seq).put("i", code).put("t", new JSONArray(times)).put("p", trips);
	}

	static void writeData() throws Exception {
		// at Central: a bus of the other direction first, another route, then two of route 80
		write(TFNSW + "tp/departure_mon", new JSONObject().put("stopEvents", new JSONArray()
				.put(departure("2263148", "80", "Central", 3, true)).put(departure("2263148", "81", "Town Hall", 4, true))
				.put(departure("2263148", "80", "Town Hall", 7, true)).put(departure("2263148", "80", "Town Hall", 20, false))
				.put(departure("2263149", "80", "Central", 2, true)).put(departure("2150107", "80", "Central", 5, false))).toString());
		// This is a single GeoJSON camera feature, which BusEstimateDownloaderTest parses and
		// exports.
		write(TFNSW + "live/cameras", "{\"features\":[{\"id\":\"1701\",\"geometry\":{\"coordinates\":[151.2,-33.88]},"
				+ "\"properties\":{\"href\":\"https://cams.invalid/1701.jpg\",\"view\":\"North\",\"title\":\"Parramatta Rd, Camperdown\",\"region\":\"SYD_MET\"}}]}");
		// Trip T2 is index 0 and T3 is index 1.
		JSONArray trips = new JSONArray().put("0#T2").put("1#T3");
		// Here t is the hours added to UTC: TZ for hel1, 10 for the ferry and -6 for cta1. At stop
		// 1579, T2 is at clock(10) and T3 at clock(40).
		write("zz*getBusScheduleGFTS", new JSONArray()
				.put(new JSONObject().put("r", "hel1").put("d", 0).put("t", TZ).put("l", 0).put("p", trips).put("s", new JSONArray()
						.put(stop(1, "1579", clock(10), clock(40))).put(stop(2, "1580", clock(15), clock(45))).put(stop(3, "1581", clock(25), clock(55)))))
				// the return direction's only time is past
				.put(new JSONObject().put("r", "hel1").put("d", 1).put("t", TZ).put("l", 0).put("p", trips).put("s", new JSONArray().put(stop(4, "1580", clock(-30)))))
				.put(new JSONObject().put("r", "syd7-F1-sj2-1").put("d", 0).put("t", 10).put("l", 0).put("s", new JSONArray().put(stop(1, "2263148", "23:59"))))
				.put(new JSONObject().put("r", "cta1").put("d", 0).put("t", -6).put("l", 0).put("s", new JSONArray().put(stop(1, "1579", "05:10", "05:40")))).toString());
		// The times 08:04 and 08:14 put 10 minutes between 1580 and 1581, which
		// getRouteEstimatesAsync adds to V7's realtime time.
		write("zz*getBusSchedule2", "[{\"r\":\"hel1\",\"d\":0,\"tz\":" + TZ + ",\"s\":[{\"s\":1,\"i\":\"1579\",\"t\":\"08:00\"},"
				+ "{\"s\":2,\"i\":\"1580\",\"t\":\"08:04\"},{\"s\":3,\"i\":\"1581\",\"t\":\"08:14\"}]}]");
		// GTFS-realtime times are seconds since the epoch.
		long now = System.currentTimeMillis() / 1000;
		// Vehicle V7 on trip T2 is due at 1580, sequence 2, 300 s from now.
		TripUpdate.Builder trip = TripUpdate.newBuilder().setTrip(TripDescriptor.newBuilder().setTripId("T2").setRouteId("1").setDirectionId(0))
				.setVehicle(VehicleDescriptor.newBuilder().setLabel("V7"))
				.addStopTimeUpdate(StopTimeUpdate.newBuilder().setStopId("1580").setStopSequence(2).setArrival(StopTimeEvent.newBuilder().setTime(now + 300)));
		// The feed is served as protobuf bytes at the HSL trip-updates path.
		write("realtime.hsl.fi/realtime/trip-updates/v2/hsl", FeedMessage.newBuilder().setHeader(FeedHeader.newBuilder().setGtfsRealtimeVersion("2.0").setTimestamp(now))
				.addEntity(FeedEntity.newBuilder().setId("1").setTripUpdate(trip)).build().toByteArray());
	}

	static void stop() {
		// The server stops with no delay.
		server.stop(0);
		// This deletes the working directory's citydb, including the rows DownloadEstimateTimeTest
		// appended.
		FileUtil.delete("citydb", true);
	}
}
