/*
 * Runs one downloadFile call on its own thread and stores the result in the owner's downloadOk,
 * which callers read after join.
 */
package com.calretro.busquery.prepareData;

public class MetroDownloadThread extends Thread {
	final MetroDataPreparer owner;
	private String url;
	private String filePath;
	private String method;

	public MetroDownloadThread(MetroDataPreparer owner, String url, String filePath, String method) {
		super();
		this.owner = owner;
		this.url = url;
		this.filePath = filePath;
		this.method = method;
	}

	@Override
	public void run() {
		owner.downloadOk = owner.downloadFile(url, filePath, method);
	}
}
