/*
 * Starts the server through its command-line entry point, with server and servlet property files
 * written to a temporary directory and a port found free just before. It then fetches the main
 * page over HTTP and checks that the title carries the configured name and that the configured
 * data source is offered as an option.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrendServerTest {

	@Test
	void mainServesTheMainPage(@TempDir Path dir) throws Exception {
		int port = TrendServletTest.freePort();
		Path server = Files.writeString(dir.resolve("server.props"), "port=" + port + "\n");
		Path servlet = Files.writeString(dir.resolve("servlet.props"),
			"name=Started\ndatasources=hostA\nresources=cpu\n");
		Thread main = new Thread(() -> TrendServer.main(new String[] {
			"-propsServer", server.toString(), "-propsServlet", servlet.toString() }));
		// A daemon thread does not keep the JVM alive, so the test run can end while main is still
		// serving.
		main.setDaemon(true);
		main.start();
		// Until the server listens, opening a connection fails with ConnectException, so the page
		// is fetched only after this wait returns.
		TrendServletTest.awaitServer(port);

		try (InputStream is = TrendServletTest.open(port, "/", null).getInputStream()) {
			String page = new String(is.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(page.contains("<TITLE>Trend Server - Started</TITLE>"), page);
			assertTrue(page.contains("<OPTION VALUE=\"hostA\">hostA"), page);
		}
	}
}
