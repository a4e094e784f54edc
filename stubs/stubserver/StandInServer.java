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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers GET and POST /<host>/<path> with the file at <data folder>/<host>/<path> (the query string
 * is not part of the file name, but filters and pages a JSON list, see body); a missing file gives 404. With https it makes a self-signed key for
 * 127.0.0.1 at start, in the key store <data folder>.p12 (password "changeit"), which is also the
 * trust store for the clients.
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
		String query = exchange.getRequestURI().getQuery();
		String text = new String(bytes, StandardCharsets.UTF_8);
		// a JSON list alone is filtered as a one-member object's list
		boolean list = text.trim().startsWith("[");
		if (query == null || !(list || text.trim().startsWith("{")))
			return bytes;
		JSONObject json = list ? new JSONObject().put("list", new JSONArray(text)) : new JSONObject(text);
		for (String key : json.keySet()) {
			if (!(json.get(key) instanceof JSONArray))
				continue;
			JSONArray records = json.getJSONArray(key);
			JSONArray kept = new JSONArray();
			int skip = 0;
			for (int i = 0; i < records.length(); i++) {
				JSONObject record = records.optJSONObject(i);
				boolean match = true;
				for (String param : query.split("&")) {
					String[] kv = param.split("=", 2);
					if (kv[0].equals("$skip"))
						skip = Integer.parseInt(kv[1]);
					else if (record != null && kv.length == 2 && record.has(kv[0]) && !record.get(kv[0]).toString().equals(kv[1]))
						match = false;
				}
				if (match)
					kept.put(records.get(i));
			}
			JSONArray page = new JSONArray();
			for (int i = skip; i < kept.length() && i < skip + PAGE_SIZE; i++)
				page.put(kept.get(i));
			json.put(key, page);
			break;
		}
		return (list ? json.get("list") : json).toString().getBytes(StandardCharsets.UTF_8);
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
}
