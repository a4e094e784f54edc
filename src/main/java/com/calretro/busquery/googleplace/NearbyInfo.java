package com.calretro.busquery.googleplace;

/**
 * One place shown on the map.
 */
public class NearbyInfo {
	public double lat;
	public double lng;
	public String name;
	// image or page link, "" if none
	public String link;
	// typed id "<kind>:<code>", e.g. "trafficcamera:1701"
	public String id;
	public double rating;
	public String description;

	/**
	 * Values are stored as given, with nothing checked or defaulted, so a missing link must be
	 * passed as "".
	 */
	public NearbyInfo(double lat, double lng, String name, String link, String id, double rating, String description) {
		this.lat = lat;
		this.lng = lng;
		this.name = name;
		this.link = link;
		this.id = id;
		this.rating = rating;
		this.description = description;
	}
}
