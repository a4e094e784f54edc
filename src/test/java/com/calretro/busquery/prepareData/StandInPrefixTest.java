package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubserver.StandInServer;

/**
 * With busquery.urlprefix set, outside URLs land on the stand-in server.
 */
public class StandInPrefixTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File data;
	static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		data = tmp.newFolder("data");
		server = StandInServer.start(data, 0, false);
		System.setProperty("busquery.urlprefix", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	static void write(String path, String text) throws Exception {
		File f = new File(data, path);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	@Test
	public void urlsLandOnStandIn() throws Exception {
		write("tcgbusfs.blob.core.windows.net/dotapp/youbike/v2/youbike_immediate.json", "[1]");
		write("zz*getBusScheduleGFTS", "[2]");

		// as BikeInfoPreparer.downloadOpenDataRealtime
		String url = UrlPrefixProvider.getPrefix(1) + "tcgbusfs.blob.core.windows.net/dotapp/youbike/v2/youbike_immediate.json";
		assertEquals("[1]", new HttpRequestClient().request(url, "", "GET", null, false, 1000, 3000, 1));

		// as BusScheduleEstimator.downloadAndProcessRoutes
		url = HttpHelper.buildUrl(UrlPrefixProvider.getPrefix() + DbClient.getHostSegment() + "zz*getBusScheduleGFTS" + DbClient.getPathSegment());
		assertEquals("[2]", HttpHelper.downloadWithTimeout(url + "?routeid=x&version=3.0" + DbClient.getQueryExtra(), 3, 7000));
	}
}
