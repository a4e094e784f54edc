package com.calretro.busquerysystemkee.recentinfo;

/**
 * Saved modes of the app.
 */
public class RecentMode {
	// nothing in the app turns on the maker's test database
	public static boolean isTestingMode() {
		// A constant, so every caller gets the same answer without reading saved settings.
		return false;
	}
}
