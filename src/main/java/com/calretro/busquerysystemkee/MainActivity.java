package com.calretro.busquerysystemkee;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemkee.gps.GPSTracker;
import com.calretro.busquerysystemkee.recentinfo.FavoriteStop;
import com.calretro.busquerysystemkee.recentinfo.RecentFilterNearStopHint;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.TreeSet;

/**
 * The start: loads the city folders found in the files directory (each folder that holds a route
 * file), takes the location and shows the routes arriving at the stops near it, or, started with
 * SHOWFAVORITESTOP, at the favourite route stops.
 */
public class MainActivity extends Activity {
	// set to use simulatedLat/simulatedLog instead of the device's location
	public static boolean mUseSimulatedMyLocation = false;
	public static double simulatedLat, simulatedLog;
	// metres around the location whose stops are shown
	static final double NEARBY_RADIUS = 250;

	String mLanguage;
	double mLat, mLog;
	ArrayList<StopInfo> mNearStops;
	MainNearStop mMainNearStop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		loadCityFolders(this);
		mLanguage = Config.language;
		String metroRouteId = null;
		// TreeSet sorts the ids, so the MRT button gets the metro line with the lowest id.
		for (String routeId : new TreeSet<String>(ReadBusInfoDB.allRouteIdList)) {
			// metro lines carry a colour
			if (metroRouteId == null && !ReadBusInfoDB.getRouteInfo(routeId).color.isEmpty())
				metroRouteId = routeId;
		}

		GPSTracker gps = new GPSTracker(this, null);
		if (mUseSimulatedMyLocation)
			gps.setSimulatedLocation(mUseSimulatedMyLocation, simulatedLat, simulatedLog);
		// Without a location fix, mLat and mLog stay 0 and the nearby search is made around 0,0.
		if (gps.canGetLocation()) {
			mLat = gps.getLatitude();
			mLog = gps.getLongitude();
		}
		// Only one reading is taken, so GPS is released at once.
		gps.stopUsingGPS();
		if (getIntent().getStringExtra("SHOWFAVORITESTOP") != null) {
			// the favourite route stops, keyed "stopId:routeId"
			WidgetFavoriteStopViewsFactory.setFavoriteStopExtraInfoFile(this);
			mNearStops = new ArrayList<StopInfo>();
			for (String key : FavoriteStop.readExtraInfoMap().keySet()) {
				String[] ids = key.split(":");
				// Keys not of the form "stopId:routeId", and stops no longer found on their route,
				// are skipped.
				StopInfo si = ids.length == 2 ? EstimateTimeInfo.findStopInfoByStopId(ReadStopInfo.getStopInfoByRouteId(ids[1]), ids[0]) : null;
				if (si != null)
					mNearStops.add(si);
			}
		} else {
			// nearest stop first: its name heads the panel
			mNearStops = Util.getTransferStopInfo(mLat, mLog, NEARBY_RADIUS);
			mNearStops.sort(Comparator.comparingDouble(si -> GPSDistance.GetDistance(mLat, mLog, si.lat(), si.log())));
		}

		mMainNearStop = new MainNearStop(this, this, mLanguage, (RelativeLayout) findViewById(R.id.rlMainMap), (ListView) findViewById(R.id.lvMainNearStop),
				(LinearLayout) findViewById(R.id.llMainNearStop), (TextView) findViewById(R.id.tvMainNearStopName), (TextView) findViewById(R.id.tvMainNearStopHead),
				(LinearLayout) findViewById(R.id.llMainSimilarStop));
		mMainNearStop.resetNearStop(mNearStops);

		// A final copy, because the lambda cannot capture metroRouteId, which is reassigned.
		final String mrtRouteId = metroRouteId;
		Button btnMRTMap = (Button) findViewById(R.id.btnMainMRTMap);
		btnMRTMap.setText(Translation.translation(mLanguage, "捷運", "MRT"));
		btnMRTMap.setOnClickListener(v -> {
			Intent intent = new Intent(this, MRTMapActivity.class);
			intent.putExtra("Language", mLanguage);
			if (mrtRouteId != null)
				intent.putExtra("RouteID", mrtRouteId);
			startActivity(intent);
		});
	}

	/**
	 * Sets Config (files directory, language, city list) and loads the city folders found in the
	 * files directory. The widget's taps call it too when they start the app's process.
	 */
	static void loadCityFolders(Context context) {
		Config.rootPath = context.getFilesDir().getAbsolutePath();
		RecentFilterNearStopHint.resetfile();
		Config.language = RecentFilterNearStopHint.readRecentMode(30);
		if (Config.language == null)
			Config.language = context.getString(R.string.language);

		ArrayList<String> dirs = new ArrayList<String>();
		File[] files = new File(Config.rootPath).listFiles();
		// listFiles has no set order; sorting keeps the folder load order the same from run to
		// run.
		Arrays.sort(files);
		for (File dir : files) {
			// Only folders holding a route file count as cities.
			if (new File(dir, "route").exists())
				dirs.add(dir.getPath());
		}
		ReadBusInfoDB.initialize(dirs, Config.language);
		Config.cityId.clear();
		// the bus cities (routes without a colour) first: cityId.get(0) is read as the main city
		ArrayList<String> routeIds = new ArrayList<String>(new TreeSet<String>(ReadBusInfoDB.allRouteIdList));
		// false sorts before true, so bus routes (no colour) come first. List.sort is stable, so
		// id order holds within each group.
		routeIds.sort(Comparator.comparing((String routeId) -> !ReadBusInfoDB.getRouteInfo(routeId).color.isEmpty()));
		for (String routeId : routeIds) {
			// The city id is the route id's first three characters, and each is added once.
			if (!Config.cityId.contains(routeId.substring(0, 3)))
				Config.cityId.add(routeId.substring(0, 3));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Downloads run only while the screen is visible: they start here and stop in onPause.
		mMainNearStop.startDownloadNearStop(mLat, mLog, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMainNearStop.stopDownloadNearStop();
	}
}
