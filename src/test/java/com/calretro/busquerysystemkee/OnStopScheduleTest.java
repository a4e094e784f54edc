/*
 * Robolectric tests of OnStopSchedule's stop timetable dialog for frequency, stop-timetable and
 * GTFS routes. Once for the class, the setup writes the frequency, stop timetable, drive log and
 * GTFS schedule responses and an encoded GTFS-realtime vehicle feed into the StandIn data folder.
 * It also builds Taipei and Boston city folders in a TemporaryFolder and loads both through
 * ReadBusInfoDB.initialize. Each test opens a dialog, through RouteStopActivity's long click or
 * directly through viewStopSchedule or showStopSchedule. next() then runs the main looper until
 * the dialog, built off the main thread, appears. The static stop() lookup depends on that
 * initialization.
 */
package com.calretro.busquerysystemkee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.FileUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.transit.realtime.GtfsRealtime;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StandIn;

/**
 * The stop timetable dialog against the stand-in server: a Taipei city folder (routes 307 by
 * frequency, 262 with a stop timetable) and a Boston one (GTFS route 1), with the maker's services
 * and Boston's vehicle feed as stand-in data.
 */
@RunWith(RobolectricTestRunner.class)
public class OnStopScheduleTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	@ClassRule
	public static StandIn standIn = new StandIn();

	@BeforeClass
	public static void start() throws Exception {
		// tpe307 has one frequency row for d 0 and one for d 1 with different hours. The first
		// test expects only the 05:30 - 23:00 and 5-10min of its stop's row, so the 05:00 must not
		// appear. tpe262 is flagged hasstopschedule and carries the departure list a.
		write("getBusFrequency2", "[{\"routeid\":\"tpe307\",\"d\":0,\"s\":\"05:30\",\"e\":\"23:00\",\"n\":5,\"m\":10,\"h\":1},"
				+ "{\"routeid\":\"tpe307\",\"d\":1,\"s\":\"05:00\",\"e\":\"22:00\",\"n\":8,\"m\":8,\"h\":1},"
				+ "{\"routeid\":\"tpe262\",\"d\":0,\"hasstopschedule\":\"1\",\"s\":\"\",\"e\":\"\",\"n\":\"\",\"m\":\"\",\"a\":[\"06:00\",\"06:30\"]}]");
		// Six times at stop tpe102_0 of tpe262, which the sort test regroups by hour and by four.
		write("getBusStopSchedule", "[{\"routeid\":\"tpe262\",\"stopid\":\"tpe102_0\",\"t\":[\"06:05\",\"06:25\",\"06:45\",\"07:05\",\"07:25\",\"08:05\"]}]");
		// Two log rows at the same stop on different routes; the drive-log assertion expects only
		// the tpe307 plate.
		write("getBusDriveLog", "[{\"routeid\":\"tpe307\",\"stopid\":\"tpe101_0\",\"t\":\"07:05\",\"p\":\"KKA-307\"},"
				+ "{\"routeid\":\"tpe262\",\"stopid\":\"tpe101_0\",\"t\":\"07:10\",\"p\":\"KKA-262\"}]");
		// GTFS timetable for bos1 at stop id 70001; the city files name the same stop bos70001_0.
		write("getBusScheduleGFTS", "[{\"r\":\"bos1\",\"d\":0,\"t\":0,\"s\":[{\"i\":\"70001\",\"t\":[\"05:00\",\"05:30\"]}]}]");
		// A feed with one vehicle on route 1, direction 0, labelled Y1234. The map test expects
		// its marker after the two stop markers.
		GtfsRealtime.FeedMessage feed = GtfsRealtime.FeedMessage.newBuilder()
				.setHeader(GtfsRealtime.FeedHeader.newBuilder().setGtfsRealtimeVersion("2.0"))
				.addEntity(GtfsRealtime.FeedEntity.newBuilder().setId("e1").setVehicle(GtfsRealtime.VehiclePosition.newBuilder()
						.setTrip(GtfsRealtime.TripDescriptor.newBuilder().setTripId("t1").setRouteId("1").setDirectionId(0))
						.setPosition(GtfsRealtime.Position.newBuilder().setLatitude(42.35f).setLongitude(-71.07f))
						.setVehicle(GtfsRealtime.VehicleDescriptor.newBuilder().setLabel("Y1234")))).build();
		// Written as protobuf bytes under the data folder, at the host and path of the vehicle
		// positions feed.
		new File(standIn.data, "cdn.mbta.com/realtime").mkdirs();
		Files.write(new File(standIn.data, "cdn.mbta.com/realtime/VehiclePositions.pb").toPath(), feed.toByteArray());

		// In the stop file, tpe307 has stops in direction 0 and tpe102_1 in direction 1, tpe262
		// only direction 0, and bos1 two stops in direction 0.
		File taipei = tmp.newFolder("bustaipei"), boston = tmp.newFolder("busboston");
		FileUtil.writeFile(taipei + "/stoplocation", "tpe101,121.517,台北車站,25.047,Taipei Main Station,台北車站\n"
				+ "tpe102,121.530,善導寺,25.044,Shandao Temple,善導寺\n");
		FileUtil.writeFile(taipei + "/route", "善導寺,台北車站,307,tpe307,307,Shandao Temple,Taipei Main Station,307\n"
				+ "善導寺,台北車站,262,tpe262,262,Shandao Temple,Taipei Main Station,262\n");
		FileUtil.writeFile(taipei + "/stop", "0,1,tpe307,tpe101_0,tpe101\n0,2,tpe307,tpe102_0,tpe102\n1,3,tpe307,tpe102_1,tpe102\n"
				+ "0,1,tpe262,tpe101_0,tpe101\n0,2,tpe262,tpe102_0,tpe102\n");
		FileUtil.writeFile(boston + "/stoplocation", "bos70001,-71.060,Park St,42.356,Park St,Park St\n"
				+ "bos70002,-71.080,Mass Ave,42.340,Mass Ave,Mass Ave\n");
		FileUtil.writeFile(boston + "/route", "Harvard,Nubian,1,bos1,1,Harvard,Nubian,1\n");
		FileUtil.writeFile(boston + "/stop", "0,1,bos1,bos70001_0,bos70001\n0,2,bos1,bos70002_0,bos70002\n");
		ArrayList<String> dirs = new ArrayList<String>();
		dirs.add(taipei.getPath());
		dirs.add(boston.getPath());
		// Both cities are loaded with en, so English names such as Taipei Main Station appear.
		ReadBusInfoDB.initialize(dirs, "en");
		// as MainActivity sets it up
		Config.downloadEstimateTime = new DownloadEstimateTime();
	}

	/**
	 * Each name is a flat file directly in the data folder.
	 */
	static void write(String name, String text) throws Exception {
		Files.writeString(new File(standIn.data, name).toPath(), text);
	}

	/**
	 * Linear search over the route's stops; returns null when the id is absent.
	 */
	static StopInfo stop(String routeId, String stopId) {
		for (StopInfo si : ReadStopInfo.getStopInfoByRouteId(routeId))
			if (si.stopId.equals(stopId))
				return si;
		return null;
	}

	// runs the main thread until a dialog other than the given one and the progress dialogs shows
	static Dialog next(Dialog before) throws Exception {
		// Up to 400 rounds of 50 ms, about 20 s. Each round idles the main looper so that results
		// posted from other threads can open the dialog.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog d = ShadowDialog.getLatestDialog();
			// Skipping progress dialogs and the given dialog keeps a loading spinner or the parent
			// dialog from being taken for the new one. isShowing excludes dismissed dialogs.
			if (d != null && d != before && !(d instanceof ProgressDialog) && d.isShowing())
				return d;
			Thread.sleep(50);
		}
		// fail throws AssertionError, so the null return is never reached.
		fail("no dialog");
		return null;
	}

	static TextView view(Dialog d, int id) {
		return (TextView) d.findViewById(id);
	}

	static String text(Dialog d, int id) {
		return view(d, id).getText().toString();
	}

	/**
	 * JUnit makes a new instance per test, so each test gets a fresh plain Activity, passed to
	 * OnStopSchedule in both of its first two parameters.
	 */
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * next(null) accepts any showing dialog that is not a progress dialog.
	 */
	Dialog open(String routeId, String stopId) throws Exception {
		new OnStopSchedule(activity, activity, "en").viewStopSchedule(stop(routeId, stopId));
		return next(null);
	}

	@Test
	public void frequencyRouteShowsItsDirectionsHeadwaysAndDriveLog() throws Exception {
		// as the app opens it: a long click on a stop of the route's stop list
		Intent route = new Intent().putExtra("RouteID", "tpe307").putExtra("GoBack", 0).putExtra("Language", "en");
		RouteStopActivity rs = Robolectric.buildActivity(RouteStopActivity.class, route).setup().get();
		// Position 0 is the first stop of direction 0, tpe101_0 Taipei Main Station, which is why
		// the drive log lists the tpe101 entry.
		rs.mListView.getOnItemLongClickListener().onItemLongClick(rs.mListView, null, 0, 0);
		Dialog d = next(null);
		assertEquals("307", text(d, R.id.tvStopScheduleInstruction));
		assertEquals("Taipei Main Station", text(d, R.id.tvStopScheduleStopName));
		String schedule = text(d, R.id.tvStopSchedule);
		assertTrue(schedule, schedule.contains("Shandao Temple") && schedule.contains("Departure at Terminal: 05:30 - 23:00") && schedule.contains("Frequency: 5-10min"));
		// only the stop's direction
		assertTrue(schedule, !schedule.contains("05:00"));
		assertEquals(View.GONE, view(d, R.id.tvStopScheduleSort).getVisibility());

		// a Taipei route: the drive log of this stop and route
		assertEquals("DriveLog", text(d, R.id.tvStopScheduleHistoryLog));
		view(d, R.id.tvStopScheduleHistoryLog).performClick();
		// Passing d skips the timetable dialog so that the drive log dialog is found.
		Dialog log = next(d);
		String message = ((TextView) log.findViewById(android.R.id.message)).getText().toString();
		assertTrue(message, message.contains("07:05") && message.contains("KKA-307") && !message.contains("KKA-262"));

		// the title closes the dialog
		view(d, R.id.tvStopScheduleInstruction).performClick();
		assertTrue(!d.isShowing());
	}

	@Test
	public void stopTimetableSortsByFourAndByHour() throws Exception {
		Dialog d = open("tpe262", "tpe102_0");
		assertTrue(text(d, R.id.tvStopSchedule).startsWith("Scheduled Stop Timetable\n06:05"));
		TextView sort = view(d, R.id.tvStopScheduleSort);
		assertEquals(View.VISIBLE, sort.getVisibility());
		// The first click regroups the six times by hour: three at 06, two at 07, one at 08. The
		// second click regroups them four per line. Times are separated by em spaces.
		sort.performClick();
		assertEquals("Scheduled Stop Timetable\n06:05\u200306:25\u200306:45\u2003\n07:05\u200307:25\u2003\n08:05", text(d, R.id.tvStopSchedule));
		sort.performClick();
		assertEquals("Scheduled Stop Timetable\n06:05\u200306:25\u200306:45\u200307:05\u2003\n07:25\u200308:05", text(d, R.id.tvStopSchedule));
	}

	@Test
	public void busScheduleShowsTheDaysDepartures() throws Exception {
		OnStopSchedule oss = new OnStopSchedule(activity, activity, "en");
		// bShowBusSchedule makes the dialog show the route's departure list a (06:00, 06:30)
		// instead of the stop timetable.
		oss.bShowBusSchedule = true;
		oss.viewStopSchedule(stop("tpe262", "tpe102_0"));
		Dialog d = next(null);
		assertTrue(text(d, R.id.tvStopScheduleInstruction).startsWith("262-Schedule for "));
		assertEquals("Shandao Temple\n06:00\u200306:30\u2003", text(d, R.id.tvStopSchedule).trim());
		assertEquals(View.GONE, view(d, R.id.tvStopScheduleRealtime).getVisibility());
	}

	@Test
	public void gtfsRouteShowsItsTimetableAndTheBusesOnTheStopMap() throws Exception {
		Dialog d = open("bos1", "bos70001_0");
		String schedule = text(d, R.id.tvStopSchedule);
		assertTrue(schedule, schedule.startsWith("Scheduled Timetables of this Stop\n05:00\u200305:30"));
		// For the Boston route this button is hidden, whereas the Taipei route offers a drive log
		// through it.
		assertEquals(View.GONE, view(d, R.id.tvStopScheduleHistoryLog).getVisibility());

		view(d, R.id.tvStopScheduleMap).performClick();
		Intent intent = null;
		// The map button starts RouteMapActivity after work off the main thread, so the loop idles
		// and polls up to 20 s for the started intent.
		for (int i = 0; i < 400 && intent == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(activity).getNextStartedActivity();
			Thread.sleep(50);
		}
		RouteMapActivity map = Robolectric.buildActivity(RouteMapActivity.class, intent).setup().get();
		final GoogleMap[] shown = new GoogleMap[1];
		((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.routemap)).getMapAsync(m -> shown[0] = m);
		// The getMapAsync callback runs on the main looper, so shown[0] is only set after this
		// idle.
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<String> titles = new ArrayList<String>();
		for (Marker m : shown[0].getMarkers())
			titles.add(m.getTitle());
		// The two stop markers come in stop order, then the vehicle marker titled with the feed's
		// label.
		assertEquals("[Park St, Mass Ave, Y1234]", titles.toString());
		// A polyline through the two stops.
		assertEquals(2, shown[0].getPolylines().get(0).getPoints().size());
		// Direction 0 heads to Harvard, the first destination in the route file.
		assertEquals("1 To Harvard", map.getTitle());
	}

	@Test
	public void gtfsStopWithComingTripsOffersTheFullTripPrediction() throws Exception {
		StopInfo si = stop("bos1", "bos70001_0");
		// a trip coming to the stop, as BusScheduleEstimator marks it in the realtime text
		si.platform = "<!--@t1@5@Y1234@-->";
		try {
			// The dialog is read straight after showStopSchedule without waiting.
			new OnStopSchedule(activity, activity, "en").showStopSchedule(si, "", "", false);
			Dialog d = ShadowDialog.getLatestDialog();
			assertEquals("Full Trip\nPrediction", text(d, R.id.tvStopScheduleHistoryLog));
			assertEquals(View.GONE, view(d, R.id.tvStopScheduleSort).getVisibility());
			view(d, R.id.tvStopScheduleHistoryLog).performClick();
			// The prediction dialog's title ends in STOP followed by the stop id.
			assertEquals("Full Trip Prediction - STOPbos70001_0", shadowOf(next(d)).getTitle().toString());
		} finally {
			si.platform = null;
		}
	}
}
