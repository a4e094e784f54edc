package com.calretro.busquerysystemkee;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemkee.adaptor.AdaptorBusStop;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The stops of one route and direction with their arrival times. Extras: RouteID, GoBack (int,
 * default 0), Language, and the stop to highlight: StopID, the location HIGHLIGHTSTOPLO or the
 * name SecondHighlighStop; without StopID and HIGHLIGHTSTOPLO, the stop nearest Lagitude and
 * Logitude. A long click on a stop opens its timetable (OnStopSchedule).
 */
public class RouteStopActivity extends Activity {
	// the city prefixes of Taiwan's route ids
	static final String[] TAIWAN_CITIES = {"twn", "tpe", "ntp", "tao", "tch", "tan", "ksn", "hsn", "mia", "chc", "pin", "kin", "cyi", "hsc"};
	/**
	 * Language is passed to Translation.translation, where any value containing "en" selects
	 * English.
	 */
	String mLanguage;
	String mRouteId;
	ArrayList<StopInfo> mStopList = new ArrayList<StopInfo>();
	ArrayList<StopInfo> mHighlight = new ArrayList<StopInfo>();
	ListView mListView;
	AdaptorBusStop mAdaptor;
	Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mListView = new ListView(this);
		setContentView(mListView);
		Intent intent = getIntent();
		mRouteId = intent.getStringExtra("RouteID");
		mLanguage = intent.getStringExtra("Language");
		if (mLanguage == null)
			mLanguage = getString(R.string.language);
		// StopInfo.goBack is a string, so the int extra is compared as its decimal text: 1 becomes
		// "1".
		String goBack = "" + intent.getIntExtra("GoBack", 0);
		String stopId = intent.getStringExtra("StopID");
		String locationId = intent.getStringExtra("HIGHLIGHTSTOPLO");
		String secondStop = intent.getStringExtra("SecondHighlighStop");
		// The nearest stop is highlighted only when no stop id or location is given and a Lagitude
		// extra exists. Otherwise the 0,0 defaults would still pick a stop.
		boolean byPlace = (stopId == null || stopId.isEmpty()) && (locationId == null || locationId.isEmpty()) && intent.hasExtra("Lagitude");
		double lat = intent.getDoubleExtra("Lagitude", 0), log = intent.getDoubleExtra("Logitude", 0);

		StopInfo nearest = null;
		// Only stops of the requested direction enter the list, and the nearest stop is searched
		// among them alone.
		for (StopInfo si : ReadStopInfo.getStopInfoByRouteId(mRouteId)) {
			if (!si.goBack.equals(goBack))
				continue;
			mStopList.add(si);
			// A String never equals null, so absent extras match nothing. Several stops may match
			// and all are highlighted.
			if (si.stopId.equals(stopId) || si.stopLocationId.equals(locationId) || si.name().equals(secondStop))
				mHighlight.add(si);
			// Strict "<" keeps the earlier stop on a tie.
			if (nearest == null || GPSDistance.GetDistance(lat, log, si.lat(), si.log()) < GPSDistance.GetDistance(lat, log, nearest.lat(), nearest.log()))
				nearest = si;
		}
		if (byPlace && nearest != null)
			mHighlight.add(nearest);
		// The title is set only when the direction has stops.
		if (!mStopList.isEmpty())
			setTitle(ReadBusInfoDB.getRouteInfo(mRouteId).name + " " + Translation.translation(mLanguage, "往 ", "To ") + ShowDetailInfo.getRouteDestinationFinal(mRouteId, goBack, false));
		mAdaptor = new AdaptorBusStop(this, mStopList, mLanguage, mHighlight);
		mListView.setAdapter(mAdaptor);
		// a long click opens the stop's timetable
		mListView.setOnItemLongClickListener((parent, view, position, id) -> {
			new OnStopSchedule(this, this, mLanguage).viewStopSchedule(mStopList.get(position));
			return true;
		});
		// Every highlighted stop comes from mStopList, so indexOf finds it. The list scrolls to
		// the first one.
		if (!mHighlight.isEmpty())
			mListView.setSelection(mStopList.indexOf(mHighlight.get(0)));
	}

	/**
	 * Shows the stored arrival times every second while the route's downloads run, and once after.
	 */
	Runnable mRefresh = new Runnable() {
		public void run() {
			// Completion is read before the refresh, so one more pass runs after the downloads end
			// and shows their final times.
			boolean complete = Config.getDownloadComplete(mStopList);
			Util.refreshArrivalTime(mStopList);
			mAdaptor.notifyDataSetChanged();
			if (!complete)
				mHandler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// The stops are queued again each time the screen returns, and the refresh loop restarts.
		Config.downloadEstimateTime.addRouteIdToQueue(mStopList, 0);
		mHandler.post(mRefresh);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the once-a-second loop while the screen is hidden.
		mHandler.removeCallbacks(mRefresh);
	}

	/**
	 * Matches only the first three characters, so "tpe" followed by a number is true. Ids shorter
	 * than three characters are false.
	 */
	public static boolean isTaiwanCity(String routeId) {
		return routeId.length() >= 3 && Arrays.asList(TAIWAN_CITIES).contains(routeId.substring(0, 3));
	}

	/**
	 * Opens the map of the route's stops in one direction (RouteMapActivity), with the stop stopId
	 * marked, the camera at (lat, log), and the buses.
	 */
	public static void clickMap(Context context, ArrayList<StopInfo> stopInfo, String language, String routeId, int goBack, double lat, double log, ArrayList<BusLocationInfo> buses, String stopId) {
		// An Intent carries arrays but not these objects, so the buses travel as three parallel
		// arrays. Index i is the same bus in each.
		String[] busNo = new String[buses.size()];
		double[] busLat = new double[buses.size()], busLon = new double[buses.size()];
		for (int i = 0; i < buses.size(); i++) {
			busNo[i] = buses.get(i).vehicleNo;
			busLat[i] = buses.get(i).lat;
			busLon[i] = buses.get(i).lon;
		}
		Intent intent = new Intent(context, RouteMapActivity.class);
		// The list goes as a Serializable extra, so its StopInfo items must be serializable.
		intent.putExtra("StopInfoList", stopInfo);
		intent.putExtra("Language", language);
		intent.putExtra("RouteID", routeId);
		intent.putExtra("GoBack", goBack);
		intent.putExtra("Lagitude", lat);
		intent.putExtra("Logitude", log);
		intent.putExtra("BusNo", busNo);
		intent.putExtra("BusLat", busLat);
		intent.putExtra("BusLon", busLon);
		intent.putExtra("StopID", stopId);
		context.startActivity(intent);
	}
}
