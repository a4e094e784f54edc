package com.calretro.busquerysystemkee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemkee.image.IconGenerator;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StandIn;

/**
 * The metro map of Taipei's bus and metro folders: light rail dlr with routes dlr1 (Alpha, Beta, Hub) and dlr2 (Hub on
 * its own platform, Delta), and bus route tpe300 stopping by Hub; the location is near Beta. The
 * stand-in server holds fares from Beta and from Delta. Marker icons are compared as drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MRTMapActivityTest {
	@ClassRule
	public static StandIn standIn = new StandIn();

	@BeforeClass
	public static void writeFares() throws Exception {
		// fares as (adult, elder, concession, minutes) to each stop from 乙站 (Beta) and 丁站 (Delta)
		Files.writeString(new File(standIn.data, "getMRTFare").toPath(), "[" + fare("乙站", "dlr0001_0", 20, 3) + fare("乙站", "dlr0003_0", 25, 4)
				+ fare("乙站", "dlr0005_0", 30, 7) + fare("丁站", "dlr0001_0", 35, 9) + "{\"line\":\"dlr\",\"src\":\"丁站\",\"stopid\":\"dlr0002_0\",\"fare\":\"單程票_成人_30_7\"}]");
	}

	/**
	 * The record starts with a comma. The first copy drops it, and the result ends with one, so
	 * the caller's last record closes the array. Elder and concession fares are adult / 2 with
	 * integer division, so 20 gives 10 and 25 gives 12.
	 */
	static String fare(String src, String stopId, int adult, int minutes) {
		String record = ",{\"line\":\"dlr\",\"src\":\"" + src + "\",\"stopid\":\"" + stopId + "\",\"fare\":\"單程票_";
		return record.substring(1) + "成人_" + adult + "_" + minutes + "\"}" + record + "敬老_" + adult / 2 + "_" + minutes + "\"}"
				+ record + "愛心_" + adult / 2 + "_" + minutes + "\"},";
	}

	MainActivity main;
	MRTMapActivity activity;
	GoogleMap map;

	@Before
	public void loadCity() {
		// a bus folder and a metro folder, as the app's files directory holds them
		String dir = RuntimeEnvironment.getApplication().getFilesDir() + "/";
		// The app's files directory holds one folder per kind and city.
		new File(dir + "bustaipei").mkdirs();
		new File(dir + "mrttaipei").mkdirs();
		// dlr0003 and dlr0004 are both Hub (丙站), the second at longitude 120.6505: one station
		// with two platforms.
		FileUtil.writeFile(dir + "mrttaipei/stoplocation", "dlr0001,120.650,甲站,24.140,Alpha,甲站\ndlr0002,120.650,乙站,24.145,Beta,乙站\n"
				+ "dlr0003,120.650,丙站,24.150,Hub,丙站\ndlr0004,120.6505,丙站,24.150,Hub,丙站\ndlr0005,120.650,丁站,24.155,Delta,丁站\n");
		// A bus stop just beside Hub, found by the nearby-bus search.
		FileUtil.writeFile(dir + "bustaipei/stoplocation", "tpe9001,120.6502,丙站,24.1505,Hub Bus,丙站\n");
		FileUtil.writeFile(dir + "mrttaipei/route", "丙站,甲站,綠線@@#00aa00,dlr1,Green@@#00aa00,Hub,Alpha,綠線@@#00aa00\n"
				+ "丁站,丙站,藍線@@#0000aa,dlr2,Blue@@#0000aa,Delta,Hub,藍線@@#0000aa\n");
		FileUtil.writeFile(dir + "bustaipei/route", "丙站,甲站,300,tpe300,300,Hub,Alpha,300\n");
		FileUtil.writeFile(dir + "mrttaipei/stop", "0,1,dlr1,dlr0001_0,dlr0001\n0,2,dlr1,dlr0002_0,dlr0002\n0,3,dlr1,dlr0003_0,dlr0003\n"
				+ "0,1,dlr2,dlr0004_0,dlr0004\n0,2,dlr2,dlr0005_0,dlr0005\n");
		FileUtil.writeFile(dir + "bustaipei/stop", "0,1,tpe300,tpe9001_0,tpe9001\n");
		// 24.1452, 120.6501 is nearest Beta (24.145), which becomes the boarding station.
		MainActivity.mUseSimulatedMyLocation = true;
		MainActivity.simulatedLat = 24.1452;
		MainActivity.simulatedLog = 120.6501;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	void open(Intent intent) throws Exception {
		activity = Robolectric.buildActivity(MRTMapActivity.class, intent).setup().get();
		((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapmrt)).getMapAsync(m -> map = m);
		settle();
	}

	// the whole line, as MainActivity's extras give it
	void openLine() throws Exception {
		open(new Intent().putExtra("Language", "en").putExtra("RouteID", "dlr").putExtra("Title", "FULLDanhai LRT"));
	}

	// runs the main thread until the fare task has drawn the markers
	void settle() throws Exception {
		// At most 400 × 50 ms = 20 s. On timeout it returns quietly and the assertions that follow
		// fail.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog d = ShadowDialog.getLatestDialog();
			if (map != null && !map.getMarkers().isEmpty() && !(d instanceof ProgressDialog && d.isShowing()))
				return;
			Thread.sleep(50);
		}
	}

	/**
	 * The snippet holds the station's source name. Returns null when no marker has it.
	 */
	Marker marker(String nameSrc) {
		for (Marker m : map.getMarkers())
			if (m.getSnippet().equals(nameSrc))
				return m;
		return null;
	}

	// a marker of the station shows the fare, or, with null, the boarding station's icon
	boolean shows(String nameSrc, String name, String fare) {
		// Draws the icon the way the activity is expected to, then compares bitmaps. The boarding
		// icon is anchored at 1, fare icons at 0.7.
		IconGenerator icon = new IconGenerator(activity);
		icon.setContentPadding(2, 0, 2, 0);
		icon.setTextSize(16);
		if (fare == null) {
			icon.setTextColor(Color.parseColor("#a276eb"));
			icon.setImageType(R.drawable.markerhere48);
		} else {
			icon.setCircleTextBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundmrtstation));
			icon.setCircleTextSize(20);
			icon.setTextColor(Color.parseColor("#32001f"));
			icon.setCircleText(fare);
		}
		boolean shown = false;
		for (Marker m : map.getMarkers())
			shown |= m.getSnippet().equals(nameSrc) && m.getIcon().bitmap.sameAs(icon.makeIcon(name)) && m.getAnchor()[1] == (fare == null ? 1f : 0.7f);
		return shown;
	}

	Intent clickFor(int buttonId) {
		activity.findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// null when the click started no activity.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void lineMapShowsEveryStationAndTheFaresFromTheNearestOne() throws Exception {
		openLine();
		// the fare tasks of the radio group's check and of the map's start each close their dialog
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d.isShowing());
		assertEquals(5, map.getMarkers().size());
		assertEquals("Danhai LRT - Get On:Beta", activity.getActionBar().getTitle());
		// The camera centres on the boarding station, Beta at 24.145.
		assertEquals(24.145, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(13f, map.getCameraPosition().zoom, 0f);
		assertEquals(View.GONE, activity.findViewById(R.id.radioMRTMapDirectionGroup).getVisibility());
		// travel time first; Delta's fares are from 丁站 only, Hub's second platform has none
		assertTrue(shows("乙站", "Beta", null));
		// Minutes from Beta: Alpha 3, Hub 4 (dlr0003_0), Delta 7. dlr0004_0 has no record, so it
		// shows "".
		assertTrue(shows("甲站", "Alpha", "3") && shows("丁站", "Delta", "7") && shows("丙站", "Hub", "4") && shows("丙站", "Hub", ""));

		activity.findViewById(R.id.radioMRTMapFareEasy).performClick();
		settle();
		// Half the adult fare: 20 / 2 = 10 and 30 / 2 = 15.
		assertTrue(shows("甲站", "Alpha", "10") && shows("丁站", "Delta", "15") && shows("乙站", "Beta", null));
	}

	@Test
	public void markerTapMakesItTheBoardingStation() throws Exception {
		openLine();
		map.clickMarker(marker("丁站"));
		settle();
		assertEquals("Danhai LRT - Get On:Delta", activity.getActionBar().getTitle());
		// From Delta: Alpha's 9 minutes.
		assertTrue(shows("丁站", "Delta", null) && shows("甲站", "Alpha", "9"));
		// a set of fares lacking a kind shows none
		assertTrue(shows("乙站", "Beta", ""));
		// the camera stays
		assertEquals(24.145, map.getCameraPosition().target.latitude, 1e-9);
	}

	@Test
	public void routeMapFromMainShowsOneDirectionAndItsSchedule() throws Exception {
		main.findViewById(R.id.btnMainMRTMap).performClick();
		open(shadowOf(main).getNextStartedActivity());
		// dlr1 alone has three stops.
		assertEquals(3, map.getMarkers().size());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.radioMRTMapDirectionGroup).getVisibility());
		// a route's first stop is the boarding station
		assertTrue(shows("甲站", "Alpha", null) && shows("乙站", "Beta", ""));
		Intent intent = clickFor(R.id.btnMRTMapShowRoute);
		assertEquals(RouteStopActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("dlr1", intent.getStringExtra("RouteID"));
		assertEquals(24.140, intent.getDoubleExtra("Lagitude", 0), 1e-9);
	}

	@Test
	public void stationOfTwoRoutesOffersAChooserAndItsNearbyBuses() throws Exception {
		openLine();
		map.clickMarker(marker("丙站"));
		settle();
		String label = ((Button) activity.findViewById(R.id.btnMRTMapShowRoute)).getText().toString();
		assertTrue(label, label.contains("Green") && label.contains("Blue") && label.endsWith("View Schedule"));
		// Two routes start nothing and open a chooser dialog instead.
		assertTrue(clickFor(R.id.btnMRTMapShowRoute) == null);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvStopScheduleArrivalTimeList);
		// The chooser's order is not fixed, so Blue's index is looked up.
		int blue = list.getAdapter().getItem(0).equals("Blue") ? 0 : 1;
		shadowOf(list).performItemClick(blue);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("dlr2", intent.getStringExtra("RouteID"));
		// dlr2's Hub is dlr0004, at longitude 120.6505.
		assertEquals(120.6505, intent.getDoubleExtra("Logitude", 0), 1e-9);

		// Taipei (tpe, the bus city, though dlr sorts first) offers its buses near its light rail dlr
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnMRTMapNearbyBus).getVisibility());
		intent = clickFor(R.id.btnMRTMapNearbyBus);
		assertEquals(ShowOneStopActivity.class.getName(), intent.getComponent().getClassName());
		TreeSet<String> routes = new TreeSet<String>();
		for (StopInfo si : (ArrayList<StopInfo>) intent.getSerializableExtra("StopInfoList"))
			routes.add(si.routeId);
		assertEquals("[dlr1, tpe300]", routes.toString());
		assertArrayEquals(new String[] {"Current Location", "Hub"}, intent.getStringArrayExtra("StopName"));
		// The current-location entry carries latitude 0.
		assertArrayEquals(new double[] {0, 24.150}, intent.getDoubleArrayExtra("Lagitude"), 1e-9);
		assertEquals(250.0, intent.getDoubleExtra("Radius", 0), 0);
	}
}
