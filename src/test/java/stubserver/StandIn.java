package stubserver;

import java.io.File;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * A test class's stand-in server, as a @ClassRule: StandInServer on a free port, answering from a
 * new temporary data folder, with busquery.urlprefix pointed at it; stopped after the class.
 */
public class StandIn extends ExternalResource {
	private final TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	public File data;

	@Override
	protected void before() throws Throwable {
		tmp.create();
		data = tmp.newFolder("data");
		server = StandInServer.start(data, 0, false);
		// Port 0 lets the system pick a free port, so the prefix can only be built once the server
		// has started.
		System.setProperty("busquery.urlprefix", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@Override
	protected void after() {
		server.stop(0);
		tmp.delete();
	}
}
