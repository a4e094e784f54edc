/*
 * Robolectric tests of MainActivity's nearest-stop panel against a Singapore city written into the
 * files dir. Before each test, a BusArrival response is written under the StandIn rule's data
 * folder, the city folder is written, and a simulated position beside stop 80019 is switched on.
 * Every test then builds the activity from that state. Tests that need live times call
 * waitForArrivals, which polls Config.getDownloadComplete for the panel's favourite stop and then
 * idles the main looper so the refresh timer's posts run. MainScreen reuses waitForArrivals.
 */
package com.calretro.busquerysystemkee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusDataFetcherTest;
import com.calretro.busquery.util.FileUtil;

import java.io.File;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StandIn;

/**
 * MainActivity started on a Singapore city folder in the files dir, at a simulated location by
 * stop 80019, with DataMall arrivals from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@ClassRule
	public static StandIn standIn = new StandIn();

	/**
	 * Builds one Services entry for route 10 at the given stop. Its NextBus EstimatedArrival is
	 * now plus inSeconds in Singapore time, formatted with an offset (xxx gives +08:00); every
	 * other field is fixed.
	 */
	static JSONObject service(String stop, int inSeconds) {
		String eta = ZonedDateTime.now(ZoneId.of("Asia/Singapore")).plusSeconds(inSeconds).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
		return new JSONObject().put("BusStopCode", stop).put("ServiceNo", "10").put("NextBus", new JSONObject().put("OriginCode", "80009")
				.put("DestinationCode", "80029").put("EstimatedArrival", eta).put("VisitNumber", "1").put("Latitude", "1.3005").put("Longitude", "103.8505").put("Load", "SEA").put("Feature", "WAB").put("Type", "DD"));
	}

	@Before
	public void writeCityAndArrivals() {
		// route 10 runs 80009-80019-80029 and back; the buses reach 80029 first
		JSONArray services = new JSONArray().put(service("80009", 3000)).put(service("80019", 1800)).put(service("80029", 600));
		// The file path repeats the DataMall host and request path under the data folder.
		File f = new File(standIn.data, "datamall2.mytransport.sg/ltaodataservice/BusArrivalv2");
		// The nested folders may not yet exist in the data folder, so they are created before
		// writing.
		f.getParentFile().mkdirs();
		FileUtil.writeFile(f.getPath(), new JSONObject().put("Services", services).toString());
		// The folder name bussingapore under the files dir is the city the activity loads, which
		// the first test checks as cityId [sin].
		BusDataFetcherTest.writeCity(RuntimeEnvironment.getApplication().getFilesDir() + "/bussingapore");
		// These are static fields, so they persist across tests in the same JVM, and each @Before
		// sets them again. The point 1.3011/103.851 lies next to stop 80019, which the first test
		// expects at the head of the panel.
		MainActivity.mUseSimulatedMyLocation = true;
		MainActivity.simulatedLat = 1.3011;
		MainActivity.simulatedLog = 103.851;
	}

	/**
	 * Casts the found view to TextView, so an id that is missing or not a TextView fails with an
	 * exception instead of returning text.
	 */
	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Waits for the queued downloads, then lets the panel's one-second timer refresh the list.
	 */
	static void waitForArrivals(MainActivity activity) throws Exception {
		// Polls up to 200 times at 50 ms, about 10 s in all, and carries on even if the download
		// never completes so that the later assertions report it.
		for (int i = 0; i < 200 && !Config.getDownloadComplete(activity.mMainNearStop.mFavoriteStop); i++)
			Thread.sleep(50);
		// Sleeps past one tick of the one-second refresh timer, then idle() runs whatever it
		// posted to the main looper.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startSetsUpTheAppAndOpensTheMetroMap() {
		// setup() drives the activity through create, start, resume and visible, which starts the
		// nearest-stop download.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(activity.getFilesDir().getAbsolutePath(), Config.rootPath);
		assertEquals("[sin]", Config.cityId.toString());
		// the panel is up, headed by the nearest stop
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llMainNearStop).getVisibility());
		assertEquals("Opp Raffles Hosp", ((TextView) activity.findViewById(R.id.tvMainNearStopName)).getText().toString());
		// another start while the panel is up cancels the earlier refresh timers
		Timer[] timers = { activity.mMainNearStop.mRefreshTimer, activity.mMainNearStop.mUpdateMsgTimer };
		activity.mMainNearStop.startDownloadNearStop(1.3001, 103.8501, null);
		for (Timer timer : timers)
			assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() { public void run() {} }, 1000));

		// With no saved language the extra is en; the next test shows the Zh_tw label instead.
		activity.findViewById(R.id.btnMainMRTMap).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.calretro.busquerysystemkee.MRTMapActivity", intent.getComponent().getClassName());
		assertEquals("en", intent.getStringExtra("Language"));
	}

	@Test
	public void favouriteStopsInTheSavedLanguageWithSHOWFAVORITESTOP() {
		String files = RuntimeEnvironment.getApplication().getFilesDir().getPath();
		FileUtil.writeFile(files + "/recentfilternearstophint", "30=Zh_tw\n");
		// A single favourite, stop sin80009 on route sin10, so the panel must list exactly one
		// stop.
		FileUtil.writeFile(files + "/favoritestop.txt", "sin80009_1_1:sin10\tsin80009::Bugis Stn::10::1::Bugis::#ffffff::#000000\n");
		// With SHOWFAVORITESTOP the panel head is the favourite's name Bugis Stn, not the nearest
		// stop Opp Raffles Hosp.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("SHOWFAVORITESTOP", "1");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		assertEquals("捷運", ((TextView) activity.findViewById(R.id.btnMainMRTMap)).getText().toString());
		assertEquals("Bugis Stn", ((TextView) activity.findViewById(R.id.tvMainNearStopName)).getText().toString());
		ListView list = (ListView) activity.findViewById(R.id.lvMainNearStop);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("sin80009_1_1", ((StopInfo) list.getAdapter().getItem(0)).stopId);
	}

	@Test
	public void panelShowsTheNearbyArrivalsSoonestFirst() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForArrivals(activity);
		ListView list = (ListView) activity.findViewById(R.id.lvMainNearStop);
		// the three outbound stops by arrival (the minutes shown may have dropped while the test
		// ran), then the return stops, which no bus serves
		String[] stops = { "Lavender Stn", "Opp Raffles Hosp", "Bugis Stn" };
		// Upper bounds from the ETAs of 600, 1800 and 3000 s. A shown value may fall up to 3 below
		// its bound as time passes, so 10 accepts 7 through 10.
		int[] minutes = { 10, 30, 50 };
		// Route 10 at three stops in each direction gives six rows.
		assertEquals(6, list.getAdapter().getCount());
		for (int i = 0; i < 6; i++) {
			View row = list.getAdapter().getView(i, null, list);
			String name = text(row, R.id.tvArrivalBusName), time = text(row, R.id.tvArrivalBusTime);
			assertTrue(name, name.startsWith("10 To "));
			if (i < 3) {
				assertTrue(name, name.endsWith("\n" + stops[i]));
				int shown = Integer.parseInt(time.replace(" min", ""));
				// Accepts minutes[i] - 3 up to minutes[i], e.g. 27 to 30 for the second row.
				assertTrue(time, shown <= minutes[i] && shown > minutes[i] - 4);
			}
			else
				assertEquals("No bus", time);
		}
		assertTrue(text(list.getAdapter().getView(0, null, list), R.id.tvArrivalBusName).startsWith("10 To Lavender Stn"));
		// Row 3 is the first row of the return direction, whose heading is Bugis Stn.
		assertTrue(text(list.getAdapter().getView(3, null, list), R.id.tvArrivalBusName).startsWith("10 To Bugis Stn"));
	}

	static StopInfo stop(String stopId, int estimateTime, String platform) {
		StopInfo si = new StopInfo();
		si.stopId = stopId;
		si.estimateTime = estimateTime;
		si.platform = platform;
		return si;
	}

	@Test
	public void sortPutsTimetableDeparturesByClockTimeAndStatusCodesLast() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
		String in2 = LocalTime.now().plusMinutes(2).format(hhmm), in10 = LocalTime.now().plusMinutes(10).format(hhmm);
		ArrayList<StopInfo> list = new ArrayList<StopInfo>();
		// estimateTime is in seconds for live rows. For -98 the time is read from the platform
		// HTML. -99 and -1 sort after every timed row, with -99 first.
		list.add(stop("live5", 300, "<b>5</b> min"));
		// the platform HTML of BusEstimateDownloader and of BusScheduleEstimator
		list.add(stop("planned10", -98, "To Central<br>\u25CF <b><font color=\"#0000aa\">Planned depart at: <big><big>" + in10 + "</big></big></font></b>"));
		list.add(stop("none", -99, null));
		list.add(stop("planned2", -98, "<font color=\"#99ff99\">\u25cf <!--@t1@" + in2 + "@2@--></font><b><font color=\"#0000aa\"><big><big>" + in2 + "</big></big></font></b>"));
		list.add(stop("failed", -1, null));
		list.add(stop("live1", 30, null));
		// Sorts in place; the order is read back from the same list.
		activity.mMainNearStop.sortStopInfoByStop(list);
		StringBuilder order = new StringBuilder();
		for (StopInfo si : list)
			order.append(si.stopId).append(' ').append(si.estimateTime).append(", ");
		// Worked order: 30 s, then the 2-minute plan, then 300 s, then the 10-minute plan, then
		// the status codes.
		assertEquals("live1 30, planned2 -98, live5 300, planned10 -98, none -99, failed -1, ", order.toString());
	}

	@Test
	public void rowTapOpensTheRouteWithTheStopHighlighted() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForArrivals(activity);
		ListView list = (ListView) activity.findViewById(R.id.lvMainNearStop);
		// Row 0 is the soonest arrival, the bus at 80029 in direction 0, so the intent carries
		// that stop with GoBack 0.
		list.performItemClick(null, 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(RouteStopActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("sin10", intent.getStringExtra("RouteID"));
		assertEquals("sin80029_0_1", intent.getStringExtra("StopID"));
		assertEquals(0, intent.getIntExtra("GoBack", -1));

		// Builds the route screen from the captured intent to follow the tap end to end.
		RouteStopActivity route = Robolectric.buildActivity(RouteStopActivity.class, intent).setup().get();
		for (int i = 0; i < 200 && !Config.getDownloadComplete(route.mStopList); i++)
			Thread.sleep(50);
		// idleFor advances the looper clock by 2 s so that delayed posts also run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("10 To Lavender Stn", route.getTitle().toString());
		ListView stops = route.mListView;
		// Route 10 direction 0 has three stops, so row 2 is the last one, Lavender Stn.
		assertEquals(3, stops.getAdapter().getCount());
		View last = stops.getAdapter().getView(2, null, stops);
		assertEquals("3. Lavender Stn", text(last, R.id.tvArrivalBusName));
		assertTrue(text(last, R.id.tvArrivalBusTime).endsWith(" min"));
		// Only the tapped stop is highlighted.
		assertEquals(1, route.mHighlight.size());
		assertEquals("sin80029_0_1", route.mHighlight.get(0).stopId);
		// a long click opens the stop's timetable dialog
		stops.getOnItemLongClickListener().onItemLongClick(stops, last, 2, 2);
		assertNotNull(ShadowDialog.getLatestDialog());
	}
}
