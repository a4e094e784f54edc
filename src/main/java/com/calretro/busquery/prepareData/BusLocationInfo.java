package com.calretro.busquery.prepareData;

/**
 * One vehicle of a realtime feed: where it is, which way it runs, and the stop it is at
 * (agency + stop id + "_" + direction), when known.
 */
public class BusLocationInfo {
	public String vehicleNo;
	public double lat;
	public double lon;
	public int direction;
	public String speed;
	public String degree;
	public String tripId;
	public String routeId;
	/**
	 * A Boolean object, null until set. The constructor also leaves routeId and stopId unset.
	 */
	public Boolean bHasDirection;
	public String stopId;

	public BusLocationInfo(String vehicleNo, double lat, double lon, int direction, String speed, String degree, String tripId) {
		this.vehicleNo = vehicleNo;
		this.lat = lat;
		this.lon = lon;
		this.direction = direction;
		this.speed = speed;
		this.degree = degree;
		this.tripId = tripId;
	}
}
