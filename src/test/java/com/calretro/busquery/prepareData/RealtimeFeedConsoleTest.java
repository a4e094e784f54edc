package com.calretro.busquery.prepareData;

import static com.calretro.busquery.prepareData.RealtimeFeedClientTest.*;
import static org.junit.Assert.assertTrue;

import com.google.transit.realtime.GtfsRealtime.FeedMessage;

import java.io.File;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import stubserver.StandIn;

/**
 * RealtimeFeedClient's console drivers against the stand-in, in a JVM of their own: they fill
 * every agency's feed and the client's caches.
 */
public class RealtimeFeedConsoleTest {
	@ClassRule
	public static StandIn standIn = RealtimeFeedClientTest.standIn;

	@BeforeClass
	public static void writeFeeds() throws Exception {
		// The other class's rules do not run here, so the folder is created by hand before
		// writeFeeds sets the cache paths inside it.
		RealtimeFeedClientTest.tmp.create();
		RealtimeFeedClientTest.writeFeeds();
	}

	@AfterClass
	public static void deleteFolder() {
		RealtimeFeedClientTest.tmp.delete();
	}

	@Test
	public void consoleDrivers() throws Exception {
		// every other feed: one route-1 trip at S1 in 10 min
		FeedMessage any = feed(trip("G1", "1", 0, "G", arrival("S1", 630)), vehicle("G1", "1", 0, "G", "S1"));
		// Only feeds not yet written get the generic one. bos, pra and wel keep their own.
		for (String[] configs : Arrays.asList(RealtimeFeedClient.tripUpdateConfigs, RealtimeFeedClient.vehicleConfigs))
			for (int i = 0; i < configs.length; i += 3) {
				File f = path(configs[i], configs == RealtimeFeedClient.tripUpdateConfigs ? 0 : 1);
				if (!f.exists())
					write(f, any);
			}
		String text = BusDataPreparerTest.run("", () -> {
			RealtimeFeedClient.main(new String[0]);
			RealtimeFeedClient.testAllFeeds();
		});
		assertTrue(text, text.contains("TripIdVicle: {G1=G}"));
		// main's last query: the pra bus at B
		assertTrue(text, text.contains("praB_0=[V1]"));
		// The minutes depend on the clock, so they are matched by pattern.
		assertTrue(text, text.matches("(?s).*\\{G1=\\{S1_0=\\d+\\}\\}.*"));
	}
}
