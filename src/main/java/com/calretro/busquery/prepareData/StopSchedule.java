package com.calretro.busquery.prepareData;

import java.util.ArrayList;

/**
 * One stop of a schedule direction: its sequence number, its stop code and the times with the
 * trip id of each time.
 */
class StopSchedule {
	int seq;
	String stopCode;
	/**
	 * times and tripIds are parallel: the trip of times.get(i) is tripIds.get(i).
	 */
	ArrayList<String> times;
	ArrayList<String> tripIds;

	StopSchedule(int seq, String stopCode, ArrayList<String> times, ArrayList<String> tripIds) {
		this.seq = seq;
		this.stopCode = stopCode;
		this.times = times;
		this.tripIds = tripIds;
	}
}
