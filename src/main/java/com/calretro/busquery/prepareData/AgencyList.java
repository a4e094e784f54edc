package com.calretro.busquery.prepareData;

import java.util.ArrayList;

/**
 * The GTFS agencies (3-letter route prefixes) whose routes get schedule estimates: Chicago, New
 * York, tnk and every agency with a trip-update feed in RealtimeFeedClient. disabled switches an
 * agency's estimates off; none is switched off.
 */
class AgencyList {
	static String[] codes;
	static boolean[] disabled;

	static {
		ArrayList<String> list = new ArrayList<String>();
		list.add("cta");
		list.add("nyc");
		list.add("tnk");
		// The configs come in triples with the agency code first, so only every third entry is
		// read.
		for (int i = 0; i < RealtimeFeedClient.tripUpdateConfigs.length; i += 3) {
			// Duplicates are skipped, so each code appears once.
			if (!list.contains(RealtimeFeedClient.tripUpdateConfigs[i]))
				list.add(RealtimeFeedClient.tripUpdateConfigs[i]);
		}
		codes = list.toArray(new String[0]);
		disabled = new boolean[codes.length];
	}
}
