package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubserver.StandInServer;

/**
 * With the https form of busquery.urlprefix and the stand-in's trust store, code that casts to
 * HttpsURLConnection lands on the stand-in server.
 */
public class StandInHttpsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File data;
	static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		data = tmp.newFolder("data");
		server = StandInServer.start(data, 0, true);
		System.setProperty("javax.net.ssl.trustStore", data.getPath() + ".p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("busquery.urlprefix", "https://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void httpsUrlLandsOnStandIn() throws Exception {
		File f = new File(data, "api.transport.nsw.gov.au/v1/tp/departure_mon");
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), "{}");

		// as BusEstimateDownloader.fetchRawDepartures
		String url = UrlPrefixProvider.getPrefix(1) + "api.transport.nsw.gov.au/v1/tp/departure_mon?outputFormat=rapidJSON";
		HttpsURLConnection con = (HttpsURLConnection) (new URL(url)).openConnection();
		assertEquals(200, con.getResponseCode());
		assertEquals("{}", new String(con.getInputStream().readAllBytes(), "UTF-8"));
	}
}
