package com.calretro.busquery.prepareData;

/**
 * Runs one paged download for its owner and stores the result in the owner's finished field.
 */
public class ScheduleDownloadThread extends Thread {
	final BusDataFetcher owner;
	private String url;
	private String saveFile;
	private String tag;

	public ScheduleDownloadThread(BusDataFetcher owner, String url, String saveFile, String tag) {
		super();
		this.owner = owner;
		this.url = url;
		this.saveFile = saveFile;
		this.tag = tag;
	}

	@Override
	public void run() {
		// Threads that share an owner write the same field, so finished holds the result of
		// whichever ended last.
		owner.finished = owner.downloadPagedData(url, saveFile, tag);
	}
}
