package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Orders "time##tripId" entries: realtime minutes from now (a number) first, in ascending order,
 * then timetable clock times "HH:mm" in ascending order.
 */
class ScheduleTimeComparator implements Comparator<String> {

	@Override
	public int compare(String first, String second) {
		// Only the part before "##" is compared, and the trip id never breaks a tie, so equal
		// times compare as 0.
		String t1 = first.split("##")[0];
		String t2 = second.split("##")[0];
		boolean clock1 = t1.contains(":");
		boolean clock2 = t2.contains(":");
		// A value with ":" is a clock time and sorts after every minute count: "5##a" comes before
		// "00:10##b".
		if (clock1 != clock2)
			return clock1 ? 1 : -1;
		if (clock1)
			return Integer.compare(BusScheduleEstimator.toMinutesOfDay(t1), BusScheduleEstimator.toMinutesOfDay(t2));
		return Integer.compare(minutes(t1), minutes(t2));
	}

	// a value that is not a number sorts last
	static int minutes(String t) {
		try {
			return Integer.parseInt(t);
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}
}
