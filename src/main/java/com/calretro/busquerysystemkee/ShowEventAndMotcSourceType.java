package com.calretro.busquerysystemkee;

/**
 * The app's version, sent to the maker's server.
 */
public class ShowEventAndMotcSourceType {
	/**
	 * Public and not final, so any code can change it while the app runs.
	 */
	public static String mCurVersion = "1.0";
}
