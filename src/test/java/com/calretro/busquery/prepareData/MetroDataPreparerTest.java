package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.calretro.busquery.util.FileUtil;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubserver.StandIn;

/**
 * MetroDataPreparer against the stand-in server: the transport data API's Taipei stations and the
 * metro web API, whose travel times the stand-in picks by the posted StartSID.
 */
public class MetroDataPreparerTest {
	/**
	 * Output folder for exportStations; its "/none" child is never created, which is what makes
	 * the failing export fail.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	@ClassRule
	public static StandIn standIn = new StandIn();

	@BeforeClass
	public static void start() throws Exception {
		// The two station feeds share one folder and give one station each, BL01 and BL02.
		String tdx = standIn.data + "/tdx.transportdata.tw/api/basic/v2/Rail/Metro/Station/";
		String api = standIn.data + "/web.metro.taipei/apis/metrostationapi/";
		new File(tdx).mkdirs();
		new File(api).mkdirs();
		write(tdx + "TRTC", "[{'StationID':'BL01','StationPosition':{'PositionLat':24.985,'PositionLon':121.420}}]");
		write(tdx + "NTMC", "[{'StationID':'BL02','StationPosition':{'PositionLat':24.966,'PositionLon':121.436}}]");
		// The menu lists SID 003 first, yet the expected line runs from BL01 to BL03, so the
		// preparer orders the stations itself.
		write(api + "menuline", "[{'LineName':'板南線','LineStations':[{'SID':'003','StationLabel':'BL03','StationName':'土城'},"
				+ "{'SID':'001','StationLabel':'BL01','StationName':'頂埔'},{'SID':'002','StationLabel':'BL02','StationName':'永寧'}]}]");
		// From 001: BL02 in 2 min and BL03 in 5 min; from 003: BL02 in 3 and BL01 in 5. The
		// EndLine Y copy would put BL03 at 540 s, but the expected 300 s shows it is not used. The
		// 004 record starts at no station of this line.
		write(api + "ticketroutetimesinglestationinfo", "[" + trip("001", "BL02", "永寧", 2) + "," + trip("001", "BL03", "土城", 5)
				+ "," + trip("003", "BL02", "永寧", 3) + "," + trip("003", "BL01", "頂埔", 5) + ","
				+ trip("001", "BL03", "土城", 9).replace("'EndLine':'BL'", "'EndLine':'Y'") + "," + trip("004", "BL05", "府中", 1.5) + "]");
		// BL03 is in neither station list
		write(api + "stationdetail", "{'stationInfo':{'StationCoordinates':{'Latitude':'24.973','Longitude':'121.444'}}}");
	}

	/**
	 * Lets the JSON be written with single quotes; any apostrophe inside a value would also become
	 * a double quote.
	 */
	static void write(String path, String json) {
		FileUtil.writeFile(path, json.replace('\'', '"'));
	}

	/**
	 * minutes is an Object so that both whole numbers and 1.5 are printed as given; EndLine is
	 * always BL unless the caller replaces it.
	 */
	static String trip(String from, String label, String name, Object minutes) {
		return "{'StartSID':'" + from + "','StartStationName':'x','EndStationName':'" + name + "','EndLine':'BL','EndStationLabel':'" + label
				+ "','TravelTime':" + minutes + "}";
	}

	@Test
	public void stationsLinesAndTravelTimes() throws Exception {
		JSONObject stops = new JSONObject(), stations = new JSONObject(), lines = new JSONObject();
		new MetroDataPreparer().exportStations(tmp.getRoot().getPath(), stops, stations, lines);

		JSONObject line = lines.getJSONArray("result").getJSONObject(0);
		// The name joins the line label, the menu's LineName and a colour after "@@"; departure
		// and destination are the first and last stations in label order.
		assertEquals("BL板南線 BL 板南線@@#398AFC BL01 頂埔 BL03 土城", line.get("routeId") + " " + line.get("name") + " "
				+ line.get("departure") + " " + line.get("destination"));
		// out: seconds from BL01, in line order; back: from BL03, numbered on in reverse
		StringBuilder s = new StringBuilder();
		for (Object o : stops.getJSONArray("result")) {
			JSONObject stop = (JSONObject) o;
			s.append(stop.get("goBack") + " " + stop.get("seqNo") + " " + stop.get("stopLocationId") + " " + stop.get("latitude") + "\n");
		}
		// Each id is label-SID@@seconds. Out stops get seqNo 0 to 2 with 0, 120 and 300 s from
		// BL01. Back stops keep counting from 3, with BL03 at 0, BL02 at 180 and BL01 at 300.
		// BL03's latitude 24.973 comes from the station detail file.
		assertEquals("0 0 BL01-001@@0 24.985\n1 5 BL01-001@@300 24.985\n0 1 BL02-002@@120 24.966\n1 4 BL02-002@@180 24.966\n"
				+ "0 2 BL03-003@@300 24.973\n1 3 BL03-003@@0 24.973\n", s.toString());
		JSONArray sl = stations.getJSONArray("result");
		// The longitude is written as the string "121.444" in stationdetail and comes back from
		// the stations result as 121.444.
		assertEquals("BL03-003 BL03 土城 121.444", sl.getJSONObject(2).get("id") + " " + sl.getJSONObject(2).get("name") + " " + sl.getJSONObject(2).get("lon"));
	}

	@Test
	public void failuresReachTheCaller() {
		// Only 板南線 has a colour entry, so the second line is absent from the returned key set.
		MetroDataPreparer p = new MetroDataPreparer();
		// a line missing from the colour table is left out, not kept under no name
		assertEquals("[BL 板南線@@#398AFC]", p.parseLines("[{'LineName':'板南線','LineStations':[]},{'LineName':'新北投支線','LineStations':[]}]"
				.replace('\'', '"')).keySet().toString());
		// no output folder for the station feeds
		assertThrows(RuntimeException.class, () -> p.exportStations(tmp.getRoot() + "/none", new JSONObject(), new JSONObject(), new JSONObject()));
		// a travel time that is no whole number of minutes
		HashMap line = new HashMap(), lines = new HashMap(), at = new HashMap();
		// Hand-built input for buildRoutes: line key to a map of id to "label name", and label to
		// "lat,lon". With SID 004 among the stations, the only travel time record in start() is
		// the 1.5 minute one to BL05.
		line.put("BL04-004", "BL04 板橋");
		line.put("BL05-005", "BL05 府中");
		lines.put("BL 板南線@@#398AFC", line);
		at.put("BL04", "25.014,121.462");
		at.put("BL05", "25.008,121.459");
		assertThrows(RuntimeException.class, () -> p.buildRoutes(lines, at, null, null, "GET", new JSONObject(), new JSONObject(), new JSONObject()));
	}
}
