// Stands in for every outside server the app and the data tools call: the open-data APIs, the
// GTFS-rt feeds and the app maker's own server. A URL rewritten by the busquery.urlprefix setting
// to http(s)://127.0.0.1:PORT/<host>/<path> is answered from the file <data folder>/<host>/<path>.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers GET and POST /<host>/<path> with the file at <data folder>/<host>/<path> (the query string
 * is not part of the file name, but filters and pages a JSON list, see body; a POST's JSON object
 * filters a JSON list, see matching); a missing file gives 404. With https it makes a self-signed
 * key for 127.0.0.1 at start, in the key store <data folder>.p12 (password "changeit"), which is
 * also the trust store for the clients.
 */
public class StandInServer {

	/**
	 * Arguments: DATADIR PORT [https]. Port 0 takes any free port.
	 */
	public static void main(String[] args) throws Exception {
		boolean https = args.length > 2 && args[2].equals("https");
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]), https);
		System.out.println("Stand-in server: " + (https ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + "/");
		if (https)
			System.out.println("Trust store: " + keyStore(new File(args[0])));
	}

	public static HttpServer start(File dataDir, int port, boolean https) throws Exception {
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		HttpServer server;
		if (https) {
			HttpsServer httpsServer = HttpsServer.create(address, 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStore(dataDir))));
			server = httpsServer;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/", exchange -> handle(dataDir, exchange));
		server.start();
		return server;
	}

	/**
	 * Resolves the file of a request and sends it.
	 */
	static void handle(File dataDir, HttpExchange exchange) throws IOException {
		File file = new File(dataDir, exchange.getRequestURI().getPath());
		if (!file.isFile())
			file = serviceFile(dataDir, exchange.getRequestURI().getPath());
		byte[] body = file.isFile() ? body(file, exchange) : null;
		if (body != null && exchange.getRequestMethod().equals("POST")) {
			String posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			String text = new String(body, StandardCharsets.UTF_8).trim();
			if (posted.startsWith("{") && text.startsWith("["))
				body = matching(new JSONArray(text), new JSONObject(posted)).toString().getBytes(StandardCharsets.UTF_8);
		}
		if (exchange.getRequestURI().getPath().endsWith("getGTFSTripDirection"))
			body = tripDirection(dataDir, exchange.getRequestURI().getRawQuery());
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		}
		exchange.close();
	}

	/**
	 * The maker's server is reached through hidden path pieces that stay undecoded: its services
	 * are answered by their visible names, from the data folder's file whose name the path holds
	 * (e.g. getBusFrequency2 for /qzz*getBusFrequency2a); the longest name wins.
	 */
	static File serviceFile(File dataDir, String path) {
		File found = new File(dataDir, path);
		int length = 0;
		File[] files = dataDir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName();
			if (files[i].isFile() && path.contains(name) && name.length() > length) {
				found = files[i];
				length = name.length();
			}
		}
		return found;
	}

	/**
	 * The reply to a request for a file; null gives 404. A JSON object's list (its first array
	 * member, e.g. "value" or "Services") or a JSON list keeps the records whose fields equal the query's
	 * parameters, those that the records carry, and then gives the page that $skip asks for.
	 */
	static byte[] body(File file, HttpExchange exchange) throws IOException {
		byte[] bytes = Files.readAllBytes(file.toPath());
		String query = exchange.getRequestURI().getRawQuery();
		if (query == null)
			return bytes;
		JSONObject fields = params(query);
		String text = new String(bytes, StandardCharsets.UTF_8);
		if (text.trim().startsWith("["))
			return matching(routesOfQuery(new JSONArray(text), fields), fields).toString().getBytes(StandardCharsets.UTF_8);
		if (!text.trim().startsWith("{"))
			return bytes;
		JSONObject json = new JSONObject(text);
		stopEventsOfQuery(json, fields);
		for (String key : json.keySet()) {
			if (!(json.get(key) instanceof JSONArray))
				continue;
			JSONArray kept = matching(json.getJSONArray(key), fields);
			int skip = Integer.parseInt(fields.optString("$skip", "0"));
			JSONArray page = new JSONArray();
			for (int i = skip; i < kept.length() && i < skip + PAGE_SIZE; i++)
				page.put(kept.get(i));
			json.put(key, page);
			break;
		}
		return json.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The query's parameters, decoded; a parameter without '=' is left out.
	 */
	static JSONObject params(String rawQuery) throws IOException {
		JSONObject params = new JSONObject();
		for (String param : rawQuery.split("&")) {
			String[] kv = param.split("=", 2);
			if (kv.length == 2)
				params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return params;
	}

	/**
	 * The records whose fields equal the given fields: the query's parameters (e.g. the maker's
	 * server's "bike?city=") or a POST's JSON object (e.g. the metro web API's StartSID). A file
	 * that is one JSON list is answered with them, unpaged.
	 */
	static JSONArray matching(JSONArray records, JSONObject fields) {
		JSONArray kept = new JSONArray();
		for (int i = 0; i < records.length(); i++)
			if (matches(records.optJSONObject(i), fields))
				kept.put(records.get(i));
		return kept;
	}

	/**
	 * Whether a record agrees with each of the fields that it carries.
	 */
	static boolean matches(JSONObject record, JSONObject fields) {
		for (String key : fields.keySet())
			if (record != null && record.has(key) && !record.get(key).toString().equals(fields.get(key).toString()))
				return false;
		return true;
	}

	/**
	 * The maker's service getGTFSTripDirection, answered from the GTFS files trips.txt and
	 * stop_times.txt in <data folder>/getGTFSTripDirection/<agency>/, where the query's routeid is
	 * the agency and a route_id. gettripid=1 gives the lines "trip_id,direction_id" of the route;
	 * gettripid=stoptimes gives for each listed trip id, in order, "direction_id," and its stops
	 * "stop_sequence*HH:mm*stop_id" joined by '@'; else the direction digit of each listed trip.
	 * Null (404) without the agency's trips.txt.
	 */
	static byte[] tripDirection(File dataDir, String query) throws IOException {
		JSONObject params = params(query);
		String route = params.getString("routeid");
		File dir = new File(dataDir, "getGTFSTripDirection/" + route.substring(0, 3));
		if (!new File(dir, "trips.txt").isFile())
			return null;
		LinkedHashMap<String, String> directions = new LinkedHashMap<>();
		for (Map<String, String> trip : gtfsRows(new File(dir, "trips.txt")))
			if (trip.get("route_id").equals(route.substring(3)))
				directions.put(trip.get("trip_id"), trip.get("direction_id"));
		String[] tripIds = params.optString("tripid").split(",");
		StringBuilder sb = new StringBuilder();
		if ("1".equals(params.optString("gettripid"))) {
			for (Map.Entry<String, String> e : directions.entrySet())
				sb.append(e.getKey()).append(',').append(e.getValue()).append('\n');
		} else if ("stoptimes".equals(params.optString("gettripid"))) {
			HashMap<String, TreeMap<Integer, String>> stops = new HashMap<>();
			for (Map<String, String> st : gtfsRows(new File(dir, "stop_times.txt"))) {
				String time = st.get("arrival_time");
				int seq = Integer.parseInt(st.get("stop_sequence"));
				stops.computeIfAbsent(st.get("trip_id"), k -> new TreeMap<>()).put(seq,
						seq + "*" + time.substring(0, time.lastIndexOf(':')) + "*" + st.get("stop_id"));
			}
			for (String trip : tripIds)
				if (directions.containsKey(trip))
					sb.append(directions.get(trip)).append(',').append(String.join("@", stops.getOrDefault(trip, new TreeMap<>()).values())).append('\n');
				else
					sb.append('\n');
		} else {
			for (String trip : tripIds)
				if (directions.containsKey(trip))
					sb.append(directions.get(trip));
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The rows of a GTFS text file, each a map from the header's column names to its values.
	 */
	static ArrayList<Map<String, String>> gtfsRows(File file) throws IOException {
		ArrayList<Map<String, String>> rows = new ArrayList<>();
		if (!file.isFile())
			return rows;
		String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("\ufeff", "").split("\r?\n");
		String[] names = lines[0].split(",");
		for (int i = 1; i < lines.length; i++) {
			String[] values = lines[i].split(",", -1);
			HashMap<String, String> row = new HashMap<>();
			for (int j = 0; j < names.length && j < values.length; j++)
				row.put(names[j].trim(), values[j].trim());
			rows.add(row);
		}
		return rows;
	}

	// records in one page of a paged list
	static final int PAGE_SIZE = 500;

	static File keyStore(File dataDir) {
		return new File(dataDir.getAbsolutePath() + ".p12");
	}

	/**
	 * Makes a new self-signed key for 127.0.0.1 with the JDK's keytool and serves with it.
	 */
	static SSLContext sslContext(File keyFile) throws Exception {
		keyFile.delete();
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
				"-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "3650",
				"-storetype", "PKCS12", "-keystore", keyFile.getPath(), "-storepass", "changeit")
				.inheritIO().start();
		if (p.waitFor() != 0)
			throw new IOException("keytool failed");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(keyFile);
		ks.load(in, "changeit".toCharArray());
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	/**
	 * The app maker's schedule services (getBusScheduleGFTS, getBusSchedule2) answer a JSON list
	 * of route directions: keeps those whose "r" is one of the query's routeid values (comma
	 * separated), and records without "r"; without routeid, all.
	 */
	static JSONArray routesOfQuery(JSONArray all, JSONObject fields) {
		String routeIds = fields.optString("routeid", null);
		if (routeIds == null)
			return all;
		JSONArray kept = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject record = all.optJSONObject(i);
			if (record == null || !record.has("r") || ("," + routeIds + ",").contains("," + record.get("r") + ","))
				kept.put(all.get(i));
		}
		return kept;
	}

	/**
	 * TfNSW's departure monitor answers the departures at the query's stop, name_dm: keeps the
	 * stopEvents whose location.id it is.
	 */
	static void stopEventsOfQuery(JSONObject json, JSONObject fields) {
		String stop = fields.optString("name_dm", null);
		JSONArray events = json.optJSONArray("stopEvents");
		if (stop == null || events == null)
			return;
		JSONArray kept = new JSONArray();
		for (int i = 0; i < events.length(); i++) {
			JSONObject location = events.getJSONObject(i).optJSONObject("location");
			if (location != null && stop.equals(location.optString("id")))
				kept.put(events.get(i));
		}
		json.put("stopEvents", kept);
	}
}
