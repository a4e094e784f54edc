package com.calretro.busquery.prepareData;

/**
 * A metro station of the transport data API's station list; coordinates as given there.
 */
public class StationInfo {
	/**
	 * Held but not read here.
	 */
	final BusDataPreparer owner;
	public String id;
	public String name;
	public String english;
	/**
	 * Kept as the text of the station list; nothing here parses it.
	 */
	public String lat;
	public String lon;

	public StationInfo(BusDataPreparer owner, String id, String name, String english, String lat, String lon) {
		this.owner = owner;
		this.id = id;
		this.name = name;
		this.english = english;
		this.lat = lat;
		this.lon = lon;
	}
}
