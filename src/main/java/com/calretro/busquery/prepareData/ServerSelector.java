package com.calretro.busquery.prepareData;

/**
 * The data servers ("domain/") and the one in use.
 */
public class ServerSelector {
	static String[] servers = {};
	static int selected;

	public static void setServers(String[] domains) {
		servers = domains;
	}

	public static void select(int index) {
		// The index is stored as given; nothing here checks it against servers.
		selected = index;
	}
}
