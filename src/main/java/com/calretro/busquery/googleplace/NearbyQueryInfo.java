/*
 * Bundles one query's NearbyInfo results with a page token; the constructor stores both references
 * exactly as given.
 */
package com.calretro.busquery.googleplace;

import java.util.ArrayList;

/**
 * The places of one query.
 */
public class NearbyQueryInfo {
	public String nextPageToken;
	public ArrayList<NearbyInfo> results;

	public NearbyQueryInfo(String nextPageToken, ArrayList<NearbyInfo> results) {
		this.nextPageToken = nextPageToken;
		this.results = results;
	}
}
