/*
 * Exercises BusDataPreparer's metro jobs end to end. Timetable and frequency SQL are built from
 * transport-API JSON written under standIn.data, compared with and loaded into a live database
 * through DatabaseQuery, and uploaded to an in-process FTP server. Line data is also exported as a
 * city folder and read back through ReadBusInfoDB. start runs once before the class, launching the
 * FTP server on a free port, publishing two server entries in the busquery.ftp.servers system
 * property and choosing the database account, so every test relies on it. run swaps System.in and
 * System.out so that interactive prompts can be answered and the printed report checked.
 */
package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubserver.StandIn;

/**
 * BusDataPreparer's jobs against the stand-in server (the transport data API and the operator's
 * pages), the MariaDB database that .ci/run starts, and an FTP server on 127.0.0.1.
 */
public class BusDataPreparerTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	@ClassRule
	public static StandIn standIn = new StandIn();
	/**
	 * The FTP user's home; uploads land in public_html/DownloadBusData below it.
	 */
	static File ftpHome;
	static FtpServer ftp;
	static final String TDX = "tdx.transportdata.tw/api/basic/v2/Rail/Metro/";
	/**
	 * Monday to Friday true, written with single quotes that write turns into double quotes; it
	 * comes out as days "12345".
	 */
	static final String WEEKDAYS = "{'Sunday':false,'Monday':true,'Tuesday':true,'Wednesday':true,'Thursday':true,'Friday':true,'Saturday':false}";

	@BeforeClass
	public static void start() throws Exception {
		ftpHome = tmp.newFolder("ftp");
		new File(ftpHome, "public_html/DownloadBusData").mkdirs();
		// A random password per run, given to server 0 only.
		String password = UUID.randomUUID().toString();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the listener take any free port, which is read back after start.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("upload");
		user.setPassword(password);
		user.setHomeDirectory(ftpHome.getPath());
		// Without write permission the user could log in but not store uploads.
		user.setAuthorities(Arrays.asList(new WritePermission()));
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);
		ftp = factory.createServer();
		ftp.start();
		String address = "127.0.0.1:" + ((DefaultFtpServer) ftp).getListener("default").getPort();
		// server 0 takes the upload, server 1 refuses its password
		System.setProperty("busquery.ftp.servers", new JSONArray()
				.put(new JSONObject().put("domain", "a.example").put("ftpserver", address).put("user", "upload").put("password", password))
				.put(new JSONObject().put("domain", "b.example").put("ftpserver", address).put("user", "upload").put("password", "x")).toString());
		DatabaseQuery.setAccount("owner");
	}

	@AfterClass
	public static void stop() {
		ftp.stop();
	}

	/**
	 * Single quotes become double quotes so JSON can be written without escaping, which means no
	 * text here may contain an apostrophe.
	 */
	static void write(String path, String json) throws Exception {
		File f = new File(standIn.data, path);
		f.getParentFile().mkdirs();
		FileUtil.writeFile(f.getPath(), json.replace('\'', '"'));
	}

	/**
	 * Leaves the object open so callers can append more fields and the closing brace.
	 */
	static String station(String id, String zh, String en) {
		return "{'StationID':'" + id + "','StationName':{'Zh_tw':'" + zh + "','En':'" + en + "'}";
	}

	/**
	 * One StationTimeTable record: line C, a route, a direction, a station, its service days and
	 * the given arrival times.
	 */
	static String times(String route, int dir, String station, String days, String... arrivals) {
		StringBuilder t = new StringBuilder();
		for (String a : arrivals)
			t.append(t.length() > 0 ? "," : "").append("{'ArrivalTime':'" + a + "'}");
		return "{'LineID':'C','RouteID':'" + route + "','Direction':" + dir + ",'StationID':'" + station + "','ServiceDay':" + days + ",'Timetables':[" + t + "]}";
	}

	// Kaohsiung light rail: line C, C1-C2-C3; route C-2 runs the line both ways, C-1 turns at C2
	static void writeKlr() throws Exception {
		// C-2 covers the whole line in both directions; C-1 is a short turn that ends at C2 and
		// has no English names.
		write(TDX + "Route/KLRT", "[{'RouteID':'C-2','LineID':'C','StartStationID':'C1','StartStationName':{'Zh_tw':'籬仔內','En':'Lizihnei'},"
				+ "'EndStationName':{'Zh_tw':'凱旋中華','En':'Kaisyuan Jhonghua'}},"
				+ "{'RouteID':'C-1','LineID':'C','StartStationID':'C1','StartStationName':{'Zh_tw':'籬仔內'},'EndStationName':{'Zh_tw':'凱旋瑞田'}}]");
		write(TDX + "StationOfRoute/KLRT", "[{'LineID':'C','RouteID':'C-1','Direction':0,'Stations':[{'StationID':'C1'},{'StationID':'C2'}]},"
				+ "{'LineID':'C','RouteID':'C-2','Direction':0,'Stations':[{'StationID':'C1'},{'StationID':'C2'},{'StationID':'C3'}]},"
				+ "{'LineID':'C','RouteID':'C-2','Direction':1,'Stations':[{'StationID':'C3'},{'StationID':'C2'},{'StationID':'C1'}]}]");
		// C-2's outbound times are listed out of step (C1 has 00:10 then 06:00, C2 has 06:05 then
		// 00:15), and the C3 record with every day false is the one that must be dropped.
		write(TDX + "StationTimeTable/KLRT", "[" + times("C-1", 0, "C1", WEEKDAYS, "06:00") + "," + times("C-1", 0, "C2", WEEKDAYS, "06:04") + ","
				+ times("C-2", 0, "C1", WEEKDAYS, "00:10", "06:00") + "," + times("C-2", 0, "C2", WEEKDAYS, "06:05", "00:15") + ","
				+ times("C-2", 0, "C3", WEEKDAYS, "06:10", "00:20") + "," + times("C-2", 1, "C3", WEEKDAYS, "06:02") + ","
				+ times("C-2", 1, "C3", WEEKDAYS.replace("true", "false"), "08:00") + "," + times("C-2", 1, "C2", WEEKDAYS, "06:07") + ","
				+ times("C-2", 1, "C1", WEEKDAYS, "06:12") + "]");
		// C1 to C2 runs 120 s with 20 s standing at C2; C2 to C3 runs 100 s.
		write(TDX + "S2STravelTime/KLRT", "[{'LineID':'C','TravelTimes':[{'FromStationID':'C1','ToStationID':'C2','RunTime':120,'StopTime':20},"
				+ "{'FromStationID':'C2','ToStationID':'C3','RunTime':100}]}]");
		String[][] stations = { { "C1", "籬仔內", "Lizihnei", "1" }, { "C2", "凱旋瑞田", "Kaisyuan Ruitian", "2" }, { "C3", "凱旋中華", "Kaisyuan Jhonghua", "3" } };
		StringBuilder positions = new StringBuilder(), sequence = new StringBuilder();
		for (String[] s : stations) {
			positions.append(positions.length() > 0 ? "," : "").append(station(s[0], s[1], s[2]) + ",'StationPosition':{'PositionLat':22.60" + s[3] + ",'PositionLon':120.31" + s[3] + "}}");
			sequence.append(sequence.length() > 0 ? "," : "").append(station(s[0], s[1], s[2]) + ",'Sequence':" + s[3] + "}");
		}
		write(TDX + "Station/KLRT", "[" + positions + "]");
		write(TDX + "StationOfLine/KLRT", "[{'LineID':'C','Stations':[" + sequence + "]}]");
	}

	// runs the call with the given standard input, giving what it printed
	static String run(String input, Runnable call) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(input.getBytes("UTF-8")));
		// Autoflush on, so everything printed is in the buffer before it is read.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			call.run();
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	/**
	 * Skips entry 0 of result, joins each later entry's data array with commas and removes the
	 * quotes.
	 */
	static ArrayList<String> rows(String sql) {
		ArrayList<String> rows = new ArrayList<String>();
		JSONArray result = DatabaseQuery.query(sql, -1).getJSONArray("result");
		for (int i = 1; i < result.length(); i++)
			rows.add(result.getJSONObject(i).getJSONArray("data").join(",").replace("\"", ""));
		return rows;
	}

	@Test
	public void timetableIsWrittenCountedUploadedAndLoads() throws Exception {
		writeKlr();
		// Removes earlier light-rail rows, then inserts two, so the report must say a count of 2.
		DatabaseQuery.query("delete from schedule3 where routeid like 'klr%'", -1);
		for (int i = 0; i < 2; i++)
			DatabaseQuery.query("insert into schedule3 values('klrC','0','12345','05:0" + i + "','','','1',1,1)", -1);
		String dir = tmp.newFolder("sql").getPath();

		// The "y" answers the upload prompt.
		String printed = run("y\n", () -> new BusDataPreparer().processSystem(dir, "klr"));
		assertTrue(printed, printed.contains("OldTable count: 2\n"));
		assertTrue(printed, printed.contains("Upload " + dir + "/klrtimetable.sql to /public_html/DownloadBusData Successful."));
		String sql = FileUtil.read(dir + "/klrtimetable.sql", "UTF-8");
		// the short turn leaves at the same minute as the whole line, so it moves one minute on; an
		// after-midnight train sorts last; a record of no service day is left out
		assertEquals("/*!40101 SET NAMES utf8 */;\n"
				+ "delete from schedule3 where routeid like 'klr%';\n"
				+ "insert into schedule3 values('klrC','0','12345','06:01','1_籬仔內-凱旋瑞田','1*06:00*C1@2*06:04*C2','1',2,2);\n"
				+ "insert into schedule3 values('klrC','0','12345','06:00','1_籬仔內-凱旋中華','1*06:00*C1@2*06:05*C2@3*06:10*C3','1',3,3);\n"
				+ "insert into schedule3 values('klrC','0','12345','24:10','1_籬仔內-凱旋中華','1*24:10*C1@2*24:15*C2@3*24:20*C3','1',3,3);\n"
				+ "insert into schedule3 values('klrC','1','12345','06:02','','1*06:02*C3@2*06:07*C2@3*06:12*C1','1',3,3);\n", sql);
		// The uploaded copy on the FTP server matches the local file byte for byte.
		assertEquals(sql, FileUtil.read(ftpHome + "/public_html/DownloadBusData/klrtimetable.sql", "UTF-8"));

		// Splitting on ";\n" gives one statement per query, so the generated file is loaded the
		// way the server would run it.
		for (String statement : sql.split(";\n"))
			DatabaseQuery.query(statement, -1);
		assertEquals("4", new BusDataPreparer().countOldRecords("klr", "schedule3"));
		assertEquals(Arrays.asList("0,06:00,3", "0,06:01,2", "0,24:10,3", "1,06:02,3"),
				rows("select goback, departure, stops from schedule3 where routeid like 'klr%' order by goback, departure"));
	}

	@Test
	public void frequencySystemWritesFrequenciesAndUploadsOnlyOnYes() throws Exception {
		String weekday = "{'LineID':'G','ServiceDay':{'ServiceTag':'平日'},'Headways':[{'StartTime':'06:00','EndTime':'07:00','MinHeadwayMins':8,'MaxHeadwayMins':10}]}";
		// A second weekday record for line G, starting at 05:00, must be ignored; the holiday tag
		// becomes days "06".
		write(TDX + "Frequency/TMRT", "[" + weekday + "," + weekday.replace("06:00", "05:00") + ","
				+ "{'LineID':'G','ServiceDay':{'ServiceTag':'假日'},'Headways':[{'StartTime':'06:00','EndTime':'23:00','MinHeadwayMins':10,'MaxHeadwayMins':12}]}]");
		DatabaseQuery.query("delete from frequency3 where routeid like 'tcr%'", -1);
		String dir = tmp.newFolder("freq").getPath();

		// The "n" answer means the file is written but not uploaded.
		String printed = run("n\n", () -> new BusDataPreparer().processSystem(dir, "tcr"));
		assertTrue(printed, printed.contains("OldTable count: 0\n"));
		assertFalse(printed, printed.contains("Upload " + dir));
		// only the first record of a line and kind of day counts
		assertEquals("/*!40101 SET NAMES utf8 */;\n"
				+ "delete from frequency3 where routeid like 'tcr%';\n"
				+ "insert into frequency3 values('tcrG','0','12345','06:00','07:00','8','10');\n"
				+ "insert into frequency3 values('tcrG','0','06','06:00','23:00','10','12');\n", FileUtil.read(dir + "/tcrfrequency.sql", "UTF-8"));
		assertFalse(new File(ftpHome, "public_html/DownloadBusData/tcrfrequency.sql").exists());
	}

	@Test
	public void uploadRefusedByAServerIsReported() throws Exception {
		File file = tmp.newFile("one.sql");
		FileUtil.writeFile(file.getPath(), "select 1;\n");
		// Server 0 accepts the upload and server 1 rejects its password, so the returned text
		// names only server 1.
		assertEquals("Still can not ftp " + file + " to server 1\n", BusDataPreparer.uploadDataFiles(file.getPath(), true));
		assertEquals("select 1;\n", FileUtil.read(ftpHome + "/public_html/DownloadBusData/one.sql", "UTF-8"));
	}

	@Test
	public void lineDataIsReadBackAsACityFolder() throws Exception {
		writeKlr();
		String city = tmp.getRoot() + "/citydb/mrtklr";
		// Arguments are a folder for JSON, the city folder to write and the system code.
		new BusDataPreparer().exportLineData(tmp.getRoot() + "/json", city, "klr");

		ReadBusInfoDB.initialize(city, "Zh_tw");
		assertEquals("高雄輕軌", ReadBusInfoDB.getRouteInfo("klrC").name);
		assertEquals("#7cbd52", ReadBusInfoDB.getRouteInfo("klrC").color);
		assertEquals("籬仔內", ReadBusInfoDB.getRouteInfo("klrC").departure);
		assertEquals("凱旋中華", ReadBusInfoDB.getRouteInfo("klrC").destination);
		// the loop's way back starts at C1 again; seconds from the line's first (way back: last)
		// station, exact pairs from the travel-time table, others summed along the line with stops
		StringBuilder stops = new StringBuilder();
		for (StopInfo si : ReadStopInfo.getStopInfoByRouteId("klrC"))
			stops.append(si.goBack + " " + si.sequenceNo + " " + si.stopId + " " + si.name() + "\n");
		// Way back: C1 at 4, then C3 at 5 and C2 at 6.
		assertEquals("0 1 klrC1_0 籬仔內\n0 2 klrC2_0 凱旋瑞田\n0 3 klrC3_0 凱旋中華\n1 4 klrC1_1 籬仔內\n1 5 klrC3_1 凱旋中華\n1 6 klrC2_1 凱旋瑞田\n", stops.toString());
		// Worked seconds: C2 outbound is the C1 to C2 run of 120; C2 on the way back is the C2 to
		// C3 run of 100; C1 on the way back is 100 + 20 standing at C2 + 120 = 240.
		assertTrue(FileUtil.read(city + "/stop", "UTF-8").startsWith("0,1,klrC,klrC1_0,klrC1@@0\n1,4,klrC,klrC1_1,klrC1@@240\n0,2,klrC,klrC2_0,klrC2@@120\n1,6,klrC,klrC2_1,klrC2@@100\n"));
		assertEquals(22.602, ReadStopInfo.getStopInfoByRouteId("klrC").get(1).lat(), 1e-9);
		// The coordinate file holds id, latitude and longitude with six decimals.
		assertEquals("klrC1,22.601000,120.311000\nklrC2,22.602000,120.312000\nklrC3,22.603000,120.313000\n", FileUtil.read(city + "/coordinate", "UTF-8"));
	}

	@Test
	public void runTimesFollowTheNextStationChain() {
		// Each entry maps a station to "next station_seconds", so A reaches C in 2 + 3 = 5
		// seconds.
		HashMap next = new HashMap();
		next.put("A", "B_2");
		next.put("B", "C_3");
		BusDataPreparer p = new BusDataPreparer();
		assertEquals(Integer.valueOf(5), p.findRunTime("A_C", next));
		// The reversed pair gives the same total.
		assertEquals(Integer.valueOf(5), p.findRunTime("C_A", next));
		assertNull(p.findRunTime("A_D", next));
		next.put("C", "A_1");
		// With C leading back to A the chain forms a loop; the search still ends and returns null
		// for the unreachable D.
		assertNull(p.findRunTime("A_D", next));
	}

	@Test
	public void frequencyPagesBecomeTripSheets() throws Exception {
		// buildHttpsUrl is private and reached by reflection; the paths of its URLs tell where the
		// index and station pages must be written.
		Method https = BusDataPreparer.class.getDeclaredMethod("buildHttpsUrl", String.class);
		https.setAccessible(true);
		String site = new URL((String) https.invoke(new BusDataPreparer(), "wwwxx*ntmetroxx*comxx*tw")).getPath();
		String index = new URL((String) https.invoke(new BusDataPreparer(), "wwwxx*ntmetroxx*comxx*twzz*contentzz*?parent_id=10679")).getPath();
		// The station links are read from the content_10_1 block of the index page.
		write(index, "<html><div id='content_10_1'><a href='/page/v01'>V01</a>\n<a href='/page/v02'>V02</a></div><div></div></html>");
		write(site + "/page/v01", page("V01 紅樹林站", "06", "00 30", "08", "00", "06", "20"));
		write(site + "/page/v02", page("V02 興仁站", "06", "05 35", "08", "05", "06", "10"));

		// Trips pair up by position across stations: V01's 06:00 goes with V02's 06:05, and 06:30
		// with 06:35.
		String printed = run("", () -> new BusDataPreparer().crawlFrequencyPages());
		// tables take turns between weekdays and holidays; toward 紅樹林 the stations run backwards
		for (String sheet : new String[] { "12345_0 06:00 1*06:00*V01@2*06:05*V02", "12345_0 06:30 1*06:30*V01@2*06:35*V02",
				"06_0 08:00 1*08:00*V01@2*08:05*V02", "12345_1 06:10 1*06:10*V02@2*06:20*V01" })
			assertTrue(printed, printed.contains("\n" + sheet + "\n"));
	}

	/**
	 * Three tables in the header order; each takes an hour followed by its space-separated
	 * minutes.
	 */
	static String page(String name, String... hoursMinutes) {
		String[] headers = { "往崁頂<br>平日", "往崁頂<br>假日", "往紅樹林<br>平日" };
		StringBuilder html = new StringBuilder("<h3>" + name + "<br></h3>\n");
		for (int i = 0; i < 3; i++)
			html.append("<table class='table3_8'><tr><td colspan='2'>" + headers[i] + "</td></tr>\n<tr><td><b>" + hoursMinutes[2 * i]
					+ "</b></td><td>" + hoursMinutes[2 * i + 1] + "</td></tr></table>\n");
		return html.toString();
	}
}
