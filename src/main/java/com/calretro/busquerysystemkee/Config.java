package com.calretro.busquerysystemkee;

import android.content.Context;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.FileUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MapStyleOptions;

import java.util.ArrayList;

/**
 * The app's shared settings, set by MainActivity when it starts.
 */
public class Config {
	// the files directory, which holds the city folders
	public static String rootPath;
	// the folder of the widget's layout files and background images (WidgetByPassActivity.setWidgetImagePath)
	public static String rootWidgetImagePath;
	// language code: one containing "en" means English, any other Chinese
	public static String language;
	// the city ids (route id prefixes) of the loaded city folders, the main city first
	public static ArrayList<String> cityId = new ArrayList<String>();
	// seconds between two refreshes of the arrival times
	public static int RefreshTime = 30;
	public static boolean bEnableHsn4NearbyStop = false;
	// the product name and device serial sent to the maker's server; this build has no serial
	public static String pName = "com.calretro.busquerysystemkee";
	public static String sn = "";
	// the queue that downloads the arrival times
	public static DownloadEstimateTime downloadEstimateTime = new DownloadEstimateTime();

	/**
	 * False while a download of the stops (per stop or per route, as addRouteIdToQueue queues
	 * them) waits in the queue: downloadStatus holds 0 for it until the downloader is done.
	 */
	public static boolean getDownloadComplete(ArrayList<StopInfo> stops) {
		// Holding downloadEstimateTime.lock stops the downloader from changing downloadStatus
		// during the scan.
		synchronized (downloadEstimateTime.lock) {
			for (StopInfo si : stops) {
				// Only 0 means waiting; a missing key or any other status counts as done. equals
				// on Integer.valueOf(0) avoids unboxing a null.
				if (Integer.valueOf(0).equals(downloadEstimateTime.downloadStatus.get(DownloadEstimateTime.queueId(si))))
					return false;
			}
		}
		return true;
	}

	// ads may show; the ad view is a stand-in that loads nothing
	public static boolean SHOWADS = true;

	/**
	 * The colour of title bars.
	 */
	public static int getTitleColor(Context context) {
		return context.getResources().getColor(R.color.title);
	}

	/**
	 * Whether ads may show on the page (MRTMapActivity is page 7): on every page when SHOWADS.
	 */
	public static boolean isShowADS(int page) {
		// page is not used: the answer depends on SHOWADS alone.
		return SHOWADS;
	}

	public static AdRequest getAdRequest() {
		return new AdRequest.Builder().build();
	}

	/**
	 * Applies the map style saved as the file named key in the files directory; false when there
	 * is none.
	 */
	public static boolean setGMapStyleTry(GoogleMap map, String key) {
		try {
			// A missing or unreadable file, or a style the map rejects, gives false.
			return map.setMapStyle(new MapStyleOptions(FileUtil.read(rootPath + "/" + key, "UTF-8")));
		} catch (Exception e) {
			return false;
		}
	}
}
