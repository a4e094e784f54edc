/*
 * Tests GPSDistance.GetDistance in metres within set tolerances, and the ZipUtil download and
 * unzip chain with FileUtil reading and deleting. The zip test serves an archive built in memory
 * from a local HttpServer and checks both a good and a missing download. Each test gets its own
 * temporary folder.
 */
package com.calretro.busquery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {
	/**
	 * A fresh folder for each test, deleted after it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void gpsDistanceInMetres() {
		// one degree of longitude on the equator, and Big Ben to the Statue of Liberty
		assertEquals(111195, GPSDistance.GetDistance(0, 0, 0, 1), 1);
		// Allows 1000 m of error on a distance of about 5575 km.
		assertEquals(5574800, GPSDistance.GetDistance(51.5007, -0.1246, 40.6892, -74.0445), 1000);
		// Identical points must give zero.
		assertEquals(0, GPSDistance.GetDistance(25.0478, 121.517, 25.0478, 121.517), 1e-6);
	}

	// the speed-camera job: download the zip, unzip it, read the KML inside
	@Test
	public void zipIsDownloadedAndUnzipped() throws Exception {
		// One UTF-8 KML entry, built in memory; closing the stream ends the archive before it is
		// served.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("SPF_DTRLS.kml"));
			out.write("<kml>攝影機</kml>".getBytes(StandardCharsets.UTF_8));
		}
		// Port 0 lets the system pick a free port, which is read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/spf-dtrls.zip", ex -> {
			// The exact length is sent, so the client receives a fixed-length body.
			ex.sendResponseHeaders(200, zip.size());
			ex.getResponseBody().write(zip.toByteArray());
			ex.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			String dir = tmp.getRoot().getPath();
			assertTrue(ZipUtil.download(base + "/spf-dtrls.zip", dir + "/camera.zip"));
			assertTrue(ZipUtil.unzip(dir + "/camera.zip", dir + "/camera"));
			assertEquals("<kml>攝影機</kml>", FileUtil.read(dir + "/camera/SPF_DTRLS.kml", "UTF-8"));

			// An unknown path gets a 404 from HttpServer. The download must report false and leave
			// no file behind.
			assertFalse(ZipUtil.download(base + "/missing.zip", dir + "/missing.zip"));
			assertFalse(new File(dir + "/missing.zip").exists());

			// true deletes the folder along with its contents.
			FileUtil.delete(dir + "/camera", true);
			assertFalse(new File(dir + "/camera").exists());
		} finally {
			// Runs even if an assertion fails, so the port is released.
			server.stop(0);
		}
	}
}
