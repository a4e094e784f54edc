package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.ZipUtil;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Writes coordinates in one fixed form.
 */
public class CoordinateFormatter {
	public boolean debug = false;

	/**
	 * A latitude or longitude with six decimals (about 0.1 m), whatever the default locale.
	 */
	public static String format(double value) {
		// Locale.US keeps the decimal point a dot, so a comma locale cannot write "25,033000" into
		// comma-separated lines.
		return String.format(Locale.US, "%.6f", value);
	}

	/**
	 * GETs the url into the file; true only on HTTP 200.
	 */
	public boolean download(String url, String localFile) {
		if (debug)
			System.out.println("[BUS] Downloading ...." + url);
		return ZipUtil.download(url, localFile);
	}

	/**
	 * Writes rootDir/coordinate from the city folder's stoplocation file: one "id,lat,lon" line for
	 * each stop location of the city code, in the fixed form. With append it adds to the file.
	 */
	public void exportCoordinates(String code, String rootDir, boolean append) {
		// UTF-8 text. Without append the file is overwritten.
		try (FileWriter out = new FileWriter(rootDir + "/coordinate", StandardCharsets.UTF_8, append)) {
			for (String line : FileUtil.read(rootDir + "/stoplocation", "UTF-8").split("\n")) {
				// stoplocation holds id,lon,name,lat, and the output is written as id,lat,lon.
				String[] f = line.split(",");
				// Short lines and other cities' ids are skipped. A non-numeric coordinate throws
				// NumberFormatException, which the IOException catch does not take.
				if (f.length > 3 && f[0].startsWith(code))
					out.write(f[0] + "," + format(Double.parseDouble(f[3])) + "," + format(Double.parseDouble(f[1])) + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints the coordinates of each stop of a stop list and of each station of a station list
	 * ({"result":[...]}), one "id,lat,lon" line each, in the fixed form.
	 */
	public static void exportStopCoordinates(JSONObject stops, JSONObject stations) {
		for (Object o : stops.getJSONArray("result")) {
			JSONObject stop = (JSONObject) o;
			// optDouble gives NaN for a missing coordinate, and it prints as "NaN".
			System.out.println(stop.get("stationId") + "," + format(stop.optDouble("latitude")) + "," + format(stop.optDouble("longitude")));
		}
		for (Object o : stations.getJSONArray("result")) {
			JSONObject station = (JSONObject) o;
			System.out.println(station.get("id") + "," + format(station.optDouble("lat")) + "," + format(station.optDouble("lon")));
		}
	}
}
