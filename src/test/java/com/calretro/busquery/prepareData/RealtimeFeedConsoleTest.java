package com.calretro.busquery.prepareData;

import static com.calretro.busquery.prepareData.RealtimeFeedClientTest.*;
import static org.junit.Assert.assertTrue;

import com.google.transit.realtime.GtfsRealtime.FeedMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RealtimeFeedClient's console drivers against the stand-in, in a JVM of their own: they fill
 * every agency's feed and the client's caches.
 */
public class RealtimeFeedConsoleTest {

	@BeforeClass
	public static void startServer() throws Exception {
		RealtimeFeedClientTest.tmp.create();
		RealtimeFeedClientTest.startServer();
	}

	@AfterClass
	public static void stopServer() {
		RealtimeFeedClientTest.stopServer();
		RealtimeFeedClientTest.tmp.delete();
	}

	@Test
	public void consoleDrivers() throws Exception {
		// every other feed: one route-1 trip at S1 in 10 min
		FeedMessage any = feed(trip("G1", "1", 0, "G", arrival("S1", 630)), vehicle("G1", "1", 0, "G", "S1"));
		for (String[] configs : Arrays.asList(RealtimeFeedClient.tripUpdateConfigs, RealtimeFeedClient.vehicleConfigs))
			for (int i = 0; i < configs.length; i += 3) {
				File f = path(configs[i], configs == RealtimeFeedClient.tripUpdateConfigs ? 0 : 1);
				if (!f.exists())
					write(f, any);
			}
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			RealtimeFeedClient.main(new String[0]);
			RealtimeFeedClient.testAllFeeds();
		} finally {
			System.setOut(out);
		}
		String text = buf.toString("UTF-8");
		assertTrue(text, text.contains("TripIdVicle: {G1=G}"));
		// main's last query: the pra bus at B
		assertTrue(text, text.contains("praB_0=[V1]"));
		assertTrue(text, text.matches("(?s).*\\{G1=\\{S1_0=\\d+\\}\\}.*"));
	}
}
