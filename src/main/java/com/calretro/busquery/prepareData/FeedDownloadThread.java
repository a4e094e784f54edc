package com.calretro.busquery.prepareData;

/**
 * Loads the ';'-separated feeds of its owner (type 0 trip updates, 1 vehicle positions) again and
 * again until the owner is stopped, and marks when it has ended.
 */
public class FeedDownloadThread extends Thread {
	static final int REFRESH_MS = 30000;
	final RealtimeFeedClient owner;
	private String feeds;
	private int type;

	public FeedDownloadThread(RealtimeFeedClient owner, String feeds, int type) {
		super();
		this.owner = owner;
		this.feeds = feeds;
		this.type = type;
	}

	@Override
	public void run() {
		// A static flag shared by every instance, so it reflects only the last thread to start or
		// end.
		RealtimeFeedClient.downloadThreadTerminated = false;
		try {
			while (!owner.stopRequested) {
				for (String feed : feeds.split(";")) {
					if (type == 0)
						owner.loadTripUpdateFeed(feed);
					else
						owner.loadVehicleFeed(feed);
				}
				// Called after each full pass over the feeds.
				owner.setDataReady();
				// Sleeps in 100 ms steps so a stop request is seen within about 0.1 s instead of
				// up to 30 s.
				for (int waited = 0; waited < REFRESH_MS && !owner.stopRequested; waited += 100)
					sleep(100);
			}
		} catch (InterruptedException e) {
		}
		RealtimeFeedClient.downloadThreadTerminated = true;
	}
}
