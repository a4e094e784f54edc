package com.calretro.busquery.prepareData;

import java.util.Date;

public class TimeDifference {

	/**
	 * Whole minutes from b to a; negative when a is before b.
	 */
	public static int minutesBetween(Date a, Date b) {
		// Integer division truncates toward zero: 90 s gives 1, and -90 s gives -1.
		return (int) ((a.getTime() - b.getTime()) / 60000);
	}
}
