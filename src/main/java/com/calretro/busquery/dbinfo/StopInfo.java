package com.calretro.busquery.dbinfo;

import java.io.Serializable;

/**
 * One stop of one route in one direction. Serializable because lists of it travel in Intent
 * extras.
 */
public class StopInfo implements Serializable {
	public String routeId;
	// stop id "<city><code>_<goBack>[_<visit>]"
	public String stopId;
	// physical location id "<city><code>", the key of ReadBusInfoDB.stopLocationIdMap
	public String stopLocationId;
	// "0" outbound, "1" return
	public String goBack;
	/**
	 * Order along the route. Return stops come after the outbound ones once loaded.
	 */
	public int sequenceNo;
	// seconds to arrival; negative values are status codes, -99 = no data
	public int estimateTime = -99;
	public String plateNum;
	public String platform;
	public String transferPlatform;
	public String nameEng;

	// display name in the loaded language, and the name as the source gave it
	String name;
	String nameSrc;
	double lat;
	double lon;

	public String name() {
		return name;
	}

	public String nameSrc() {
		return nameSrc;
	}

	public double lat() {
		return lat;
	}

	/**
	 * Returns the longitude.
	 */
	public double log() {
		return lon;
	}
}
