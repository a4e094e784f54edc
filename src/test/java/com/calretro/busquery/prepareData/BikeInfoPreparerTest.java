/*
 * Runs BikeInfoPreparer's station export and live availability download against the StandIn
 * server, which answers a request with the file written under standIn.data at the matching host
 * and path. Live results land in the static stationStatusMap, keyed by city code plus station id,
 * with values "available@@free@@status"; free is capacity minus available, so 20 docks with 8
 * bikes gives "8@@12@@1". lastFetchTimes records when a city was last fetched successfully and
 * throttles repeats. Because both maps, useRemoteHost and the enabled-city list are static, reset
 * restores all of them before every test.
 */
package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubserver.StandIn;

/**
 * BikeInfoPreparer's jobs against the stand-in server, which answers the transport data API, the
 * cities' open-data feeds and the maker's server from files the tests write.
 */
public class BikeInfoPreparerTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	@ClassRule
	public static StandIn standIn = new StandIn();
	/**
	 * Path prefix of the transport data API's bike endpoints; a city name such as Taipei or
	 * Kaohsiung follows it.
	 */
	static final String TDX = "tdx.transportdata.tw/api/basic/v2/Bike/";
	BikeInfoPreparer p = new BikeInfoPreparer();

	@Before
	public void reset() {
		BikeInfoPreparer.stationStatusMap.clear();
		BikeInfoPreparer.lastFetchTimes.clear();
		// Off, so each city's own feed is asked rather than the single remote answer that one test
		// switches on.
		BikeInfoPreparer.useRemoteHost = false;
		BikeInfoPreparer.setEnabledCities("tpe,tao,tch,tan,ksn,pin,ntp");
	}

	/**
	 * Maps a host/path to a file under the server's data folder and creates its parent folders, so
	 * write and zip can open it.
	 */
	static File file(String path) {
		File f = new File(standIn.data, path);
		f.getParentFile().mkdirs();
		return f;
	}

	static void write(String path, String text) {
		FileUtil.writeFile(file(path).getPath(), text);
	}

	/**
	 * Packs the text as one UTF-8 entry of a zip archive, the form the zipped CSV feeds are served
	 * in.
	 */
	static void zip(String path, String text) throws Exception {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file(path)));
		out.putNextEntry(new ZipEntry("bike.csv"));
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	static Object status(String key) {
		return BikeInfoPreparer.stationStatusMap.get(key);
	}

	void download(String... cities) {
		p.downloadRealtime(new ArrayList(Arrays.asList(cities)));
	}

	@Test
	public void exportAllStationsWritesEveryCitysStations() throws Exception {
		write(TDX + "Station/City/Taipei", "[{\"StationID\":\"0001\",\"StationName\":{\"Zh_tw\":\"市府站\"},"
				+ "\"StationPosition\":{\"PositionLat\":25.04,\"PositionLon\":121.56},\"StationAddress\":{\"Zh_tw\":\"忠孝東路,五段\"},\"BikesCapacity\":20},"
				+ "{\"StationID\":\"0002\",\"StationName\":{\"Zh_tw\":\"同站\"},\"StationPosition\":{\"PositionLat\":25.04,\"PositionLon\":121.56},\"BikesCapacity\":10}]");
		write(TDX + "Station/City/Kaohsiung", "[{\"StationID\":\"C01\",\"StationName\":{\"Zh_tw\":\"捷運站\"},"
				+ "\"StationPosition\":{\"PositionLat\":22.6,\"PositionLon\":120.3},\"BikesCapacity\":30}]");
		File out = tmp.newFile("bike.csv");
		p.exportAllStations(out.getPath());
		ArrayList<String> rows = new ArrayList<String>();
		for (String row : FileUtil.read(out.getPath(), "UTF-8").split("\n"))
			if (!row.isEmpty())
				rows.add(row);
		assertEquals(3, rows.size());
		// The comma inside the address "忠孝東路,五段" is dropped so each row keeps six columns: id,
		// name, latitude, longitude, capacity, address.
		assertEquals("tpe0001,市府站,25.04,121.56,20,忠孝東路五段", rows.get(0));
		// the second station on the same spot is moved off it
		String[] moved = rows.get(1).split(",");
		assertEquals("tpe0002", moved[0]);
		// The second station at the same spot is shifted north-east; only the direction of the
		// shift is checked, not its size.
		assertTrue(Double.parseDouble(moved[2]) > 25.04 && Double.parseDouble(moved[3]) > 121.56);
		// A station with no address gets "-" in that column.
		assertEquals("10,-", moved[4] + "," + moved[5]);
		assertEquals("ksnC01,捷運站,22.6,120.3,30,-", rows.get(2));
	}

	@Test
	public void parseBikeCsvAddsLiveAvailability() {
		// tpe not enabled: its availability comes from the transport data API
		BikeInfoPreparer.setEnabledCities("tao");
		// Only 0001 has availability here, so 0002 keeps just its address and capacity.
		write(TDX + "Availability/City/Taipei", "[{\"StationID\":\"0001\",\"ServiceStatus\":1,\"AvailableRentBikes\":3,\"AvailableReturnBikes\":17}]");
		// The malformed row "bad,row" yields no result.
		NearbyQueryInfo info = p.parseBikeCsv("tpe0001,市府站,25.04,121.56,20,忠孝東路\ntpe0002,同站,25.05,121.57,10,-\nbad,row\n",
				true, new ArrayList(Arrays.asList("tpe")));
		assertEquals(2, info.results.size());
		NearbyInfo first = info.results.get(0);
		assertEquals("bike:tpe0001", first.id);
		assertEquals("市府站", first.name);
		assertEquals(25.04, first.lat, 0);
		assertEquals(121.56, first.lng, 0);
		// Description is address@@capacity@@available@@free@@status, with 3 and 17 taken from the
		// availability answer.
		assertEquals("忠孝東路@@20@@3@@17@@1", first.description);
		assertEquals("-@@10", info.results.get(1).description);
	}

	@Test
	public void gzipAndJsonFeeds() throws Exception {
		GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(file("tcgbusfs.blob.core.windows.net/blobyoubike/YouBikeTP.gz")));
		gz.write("{\"retVal\":{\"0001\":{\"sno\":\"0001\",\"tot\":\"20\",\"sbi\":\"8\",\"act\":\"1\"}}}".getBytes("UTF-8"));
		gz.close();
		write("tcgbusfs.blob.core.windows.net/dotapp/youbike/v2/youbike_immediate.json",
				"[{\"sno\":\"500101001\",\"tot\":28,\"sbi\":5,\"act\":\"0\"}]");
		// Asking for tpe reads both the gzip feed and the JSON feed; station ids from either get
		// the tpe prefix.
		download("tpe");
		assertEquals("8@@12@@1", status("tpe0001"));
		// 28 docks minus 5 bikes gives 23, and act "0" becomes status 0.
		assertEquals("5@@23@@0", status("tpe500101001"));
	}

	@Test
	public void zippedCsvFeeds() throws Exception {
		// A fresh work folder is set before the zipped feeds are downloaded.
		p.folder = tmp.newFolder("work").getPath();
		// The header's first name carries a byte-order mark inside its quotes and every field is
		// quoted; 板橋,站 shows that a quoted comma does not split a field.
		String header = "\"\ufeffsno\",\"sna\",\"tot\",\"sbi\",\"act\"\n";
		zip("data.ntpc.gov.tw/api/datasets/71CD1490-A2DF-4198-BEF1-318479775E8A/csv/zip", header + "\"1001\",\"板橋,站\",\"30\",\"12\",\"1\"\n");
		zip("data.ntpc.gov.tw/api/datasets/010E5B15-3823-4B20-B401-B1CF000550C5/csv/zip", header + "\"500201001\",\"新莊站\",\"40\",\"0\",\"0\"\n");
		download("ntp");
		// 30 docks minus 12 bikes gives 18 free.
		assertEquals("12@@18@@1", status("ntp1001"));
		assertEquals("0@@40@@0", status("ntp500201001"));
	}

	@Test
	public void xmlFeed() {
		write("pbike.pthg.gov.tw/xml/stationlist.aspx", "<?xml version=\"1.0\" encoding=\"utf-8\"?><BIKEStationData><BIKEStation>"
				+ "<Station><StationID>1</StationID><StationNums1>5</StationNums1><StationNums2>7</StationNums2></Station>"
				+ "<Station><StationID>2</StationID><StationNums1>0</StationNums1><StationNums2>9</StationNums2></Station>"
				+ "</BIKEStation></BIKEStationData>");
		download("pin");
		// StationNums1 and StationNums2 go straight into the first two parts; with no status field
		// in this feed the status is 1.
		assertEquals("5@@7@@1", status("pin1"));
		assertEquals("0@@9@@1", status("pin2"));
	}

	@Test
	public void remoteHostAnswersForItsCity() {
		BikeInfoPreparer.useRemoteHost = true;
		// One answer holds several cities, each row tagged with its city.
		write("bike", "[{\"city\":\"kin\",\"StationID\":\"K01\",\"ServiceStatus\":1,\"AvailableRentBikes\":2,\"AvailableReturnBikes\":4},"
				+ "{\"city\":\"cyi\",\"StationID\":\"C01\",\"ServiceStatus\":1,\"AvailableRentBikes\":1,\"AvailableReturnBikes\":1}]");
		download("kin");
		assertEquals("2@@4@@1", status("kinK01"));
		// Only kin rows are stored under the kin prefix; C01 belongs to cyi.
		assertNull(status("kinC01"));
	}

	@Test
	public void oneFetchPerCityInTwoMinutes() {
		String path = "tbike-data.tainan.gov.tw/Service/StationStatus/csv";
		// The feed's column header is spelled AvaliableBikeCount; capacity 10 with 4 bikes gives 6
		// free.
		write(path, "\ufeffId,StationName,Capacity,AvaliableBikeCount\nT1,台南站,10,4\n");
		download("tan");
		assertEquals("4@@6@@1", status("tanT1"));
		write(path, "\ufeffId,StationName,Capacity,AvaliableBikeCount\nT1,台南站,10,9\n");
		download("tan");
		// A second download within two minutes is skipped, so the new count 9 is not read.
		assertEquals("4@@6@@1", status("tanT1"));
		// Backdating the last fetch by 121 seconds lets the next download through: 10 minus 9
		// gives "9@@1@@1".
		BikeInfoPreparer.lastFetchTimes.put("tan", new Date(System.currentTimeMillis() - 121000));
		download("tan");
		assertEquals("9@@1@@1", status("tanT1"));
	}

	@Test
	public void failedFeedFallsBackAndIsRetried() {
		// no Kaohsiung open-data feed: the transport data API answers instead
		write(TDX + "Availability/City/Kaohsiung", "[{\"StationID\":\"C01\",\"ServiceStatus\":1,\"AvailableRentBikes\":6,\"AvailableReturnBikes\":24}]");
		// ksn and chc are asked together; there is no chc file at all yet.
		download("ksn", "chc");
		assertEquals("6@@24@@1", status("ksnC01"));
		// Changhua has no answer at all: not counted as fetched, so asked again at once
		assertFalse(BikeInfoPreparer.lastFetchTimes.containsKey("chc"));
		// Writing chc's answer now works at once because the failed attempt left no entry in
		// lastFetchTimes.
		write(TDX + "Availability/City/ChanghuaCounty", "[{\"StationID\":\"H01\",\"ServiceStatus\":0,\"AvailableRentBikes\":0,\"AvailableReturnBikes\":0}]");
		download("chc");
		// ServiceStatus 0 becomes status 0.
		assertEquals("0@@0@@0", status("chcH01"));
	}

	@Test
	public void runTestDownloadReadsNewTaipei() throws Exception {
		write(TDX + "Availability/City/NewTaipei", "[{\"StationID\":\"1001\",\"ServiceStatus\":1,\"AvailableRentBikes\":7,\"AvailableReturnBikes\":3}]");
		// runTestDownload reads tmpTrafficData/motcbike.csv from the working directory; with no
		// arguments and no enabled cities, the csv's single ntp row makes ntp the city fetched
		// from the transport data API.
		new File("tmpTrafficData").mkdirs();
		FileUtil.writeFile("tmpTrafficData/motcbike.csv", "ntp1001,板橋站,25.01,121.46,10,-\n");
		BikeInfoPreparer.setEnabledCities("");
		BikeInfoPreparer.runTestDownload(new String[0]);
		assertEquals("7@@3@@1", status("ntp1001"));
		assertTrue(BikeInfoPreparer.lastFetchTimes.containsKey("ntp"));
		// Deleted by hand because this folder lies outside the TemporaryFolder; an assert that
		// fails earlier skips the deletion.
		FileUtil.delete("tmpTrafficData", true);
	}
}
