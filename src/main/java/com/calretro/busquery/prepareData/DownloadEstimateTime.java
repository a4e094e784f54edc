package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Joins the app to the arrival-time downloaders. downloadArrivalTimeKernel picks the downloader
 * by the 3-letter city prefix of the id: sin BusDataFetcher and syd BusEstimateDownloader (one
 * stop, the id is routeId&stopLocationId&stopId), the GTFS agencies BusScheduleEstimator (a whole
 * route, the id is the route id). The queue runs them one after another on a background thread;
 * downloadStatus holds 0 for a queued id and the downloader sets 1 when it is done.
 */
public class DownloadEstimateTime {
	/**
	 * Raw map shared with the downloaders, which receive lock with it. Change it only while
	 * holding lock.
	 */
	public HashMap downloadStatus = new HashMap();
	public Object lock = new Object();
	ArrayList<String> queue = new ArrayList<String>();
	Thread worker;

	public static String downloadQueueId(StopInfo si) {
		// Joined by "&", which downloadArrivalTimeKernel splits to get the route id back, so ids
		// must not contain "&".
		return si.routeId + "&" + si.stopLocationId + "&" + si.stopId;
	}

	/**
	 * The id that a stop is queued and marked under: its queue id where the city downloads per
	 * stop, else its route id.
	 */
	public static String queueId(StopInfo si) {
		return isEstimateTimeByStopIdCity(si.routeId) ? downloadQueueId(si) : si.routeId;
	}

	/**
	 * Cities whose arrival times are downloaded per stop.
	 */
	public static boolean isEstimateTimeByStopIdCity(String routeId) {
		return routeId.startsWith("sin") || routeId.startsWith("syd");
	}

	/**
	 * Agencies with GTFS timetables on the app maker's server (route or stop location id).
	 */
	public static boolean isSupportedGFTSScheduleCity(String id) {
		return BusScheduleEstimator.isSupportedRoute(id);
	}

	/**
	 * Agencies with a GTFS-realtime trip-update feed (route or stop location id).
	 */
	public static boolean isSupportedGFTSCity(String id) {
		return RealtimeFeedClient.isKnownFeed(id);
	}

	public static boolean isCTAGroupCity(String id) {
		return id.startsWith("cta");
	}

	public static boolean isOCTGroupCity(String id) {
		return id.startsWith("oct");
	}

	/**
	 * The queue mode of addRouteIdToQueue from the app's nearby-stop option (1) and whether the
	 * stops are favourites (2) or nearby stops.
	 */
	public static int composeNearbyStopFavoriteStop(boolean hsn4Nearby, boolean favoriteStop) {
		// Example: nearby option on and favourite stops gives 1 | 2 = 3.
		return (hsn4Nearby ? 1 : 0) | (favoriteStop ? 2 : 0);
	}

	/**
	 * Downloads the arrival times of one queue id or route id and stores them in EstimateTimeInfo.
	 * The app passes "" and true for the other arguments; the downloaders take no options. False
	 * when the download failed or no downloader serves the city.
	 */
	public boolean downloadArrivalTimeKernel(String id, String option, boolean now) {
		// Works for both id forms. A plain route id has no "&" and is kept whole.
		String routeId = id.split("&")[0];
		if (routeId.startsWith("sin"))
			return new BusDataFetcher().queryArrival(id, downloadStatus, lock) != null;
		if (routeId.startsWith("syd"))
			return new BusEstimateDownloader().fetchEstimates(id, downloadStatus, lock);
		// Checked last, so sin and syd routes never reach the schedule estimator.
		if (BusScheduleEstimator.isActiveRoute(routeId))
			return new BusScheduleEstimator().downloadAndProcessRoutes(routeId, downloadStatus, lock, 3);
		return false;
	}

	/**
	 * Queues the stops' downloads (per stop or per route, as the city downloads them) and starts
	 * the queue. The mode does not change the downloads.
	 */
	public void addRouteIdToQueue(ArrayList<StopInfo> stops, int mode) {
		synchronized (lock) {
			for (StopInfo si : stops) {
				String id = queueId(si);
				// Reset to 0 even when the id is already queued, so a waiting caller sees the next
				// download's result.
				downloadStatus.put(id, 0);
				if (!queue.contains(id))
					queue.add(id);
			}
		}
		resumeDownload();
	}

	public void clearDownloadQueue() {
		synchronized (lock) {
			queue.clear();
		}
	}

	/**
	 * Starts the background thread when ids wait in the queue and it is not running.
	 */
	public void resumeDownload() {
		synchronized (lock) {
			// worker is cleared by runQueue under the same lock, so at most one queue thread runs.
			if (worker != null || queue.isEmpty())
				return;
			worker = new Thread(this::runQueue);
			// Daemon, so a pending download does not keep the JVM alive.
			worker.setDaemon(true);
			worker.start();
		}
	}

	void runQueue() {
		while (true) {
			String id;
			synchronized (lock) {
				if (queue.isEmpty()) {
					// Cleared in the same locked block that found the queue empty, so a later add
					// starts a new thread and no id is left waiting.
					worker = null;
					return;
				}
				id = queue.remove(0);
			}
			// Runs outside the lock so ids can be queued meanwhile. The result is ignored, and a
			// failed id is not queued again.
			downloadArrivalTimeKernel(id, "", true);
		}
	}
}
