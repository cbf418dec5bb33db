/*
 * Starts one ServletEngine for the whole class, with a plain and a TLS listener on free ports,
 * configured through a generated properties file and a throwaway keystore. The tests then drive it
 * with raw request text over sockets and check the exact bytes returned. The setup registers an
 * echo servlet that reports how the engine parsed each request, plus redirecting, writer-based and
 * throwing servlets. Each test opens its own connection and reads to end of stream, so every
 * assertion relies on the engine closing the connection after one response.
 */
package weldemex.se;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.http.HttpServlet;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServletEngineTest {

	@TempDir
	static Path dir;
	static int port;
	static int portSsl;
	static SSLContext client;

	/** Writes back what the engine made of the request. */
	static class EchoServlet extends HttpServlet {
		@Override
		protected void doGet(jakarta.servlet.http.HttpServletRequest req, jakarta.servlet.http.HttpServletResponse resp)
		throws IOException {
			// The scheme header lets the tests tell which listener served the request.
			resp.setHeader("X-Scheme", req.getScheme());
			// Arrays.toString turns a missing parameter into "null" and repeated values into "[a,
			// b]", so the body shows exactly what the engine decoded.
			resp.getOutputStream().print("uri=" + req.getRequestURI()
				+ " p=" + Arrays.toString(req.getParameterValues("p"))
				+ " agent=" + req.getHeader("user-agent")
				+ " user=" + req.getRemoteUser() + " auth=" + req.getAuthType()
				+ " admin=" + req.isUserInRole("admin") + " ops=" + req.isUserInRole("ops"));
		}
	}

	/**
	 * Binding port 0 lets the OS pick an unused port; the socket is closed on return so the engine
	 * can bind that port later.
	 */
	static int freePort() throws IOException {
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		}
	}

	/**
	 * ISO-8859-1 maps each byte to one char, so status lines and headers compare byte for byte.
	 * The 10 second timeout makes a response that never ends fail instead of hanging.
	 */
	static String send(Socket socket, String request) throws IOException {
		try (socket) {
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
			socket.getOutputStream().flush();
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	static String http(String request) throws IOException {
		return send(new Socket("localhost", port), request);
	}

	static String https(String request) throws IOException {
		return send(client.getSocketFactory().createSocket("localhost", portSsl), request);
	}

	@BeforeAll
	static void start() throws Exception {
		// The same keystore serves as the engine's key store and the client's trust store, so the
		// client accepts the self-signed localhost certificate.
		Path keystore = dir.resolve("se.jks");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
			"-genkeypair", "-alias", "se", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
			"-keystore", keystore.toString(), "-storepass", "password", "-keypass", "password")
			.inheritIO().start();
		// A nonzero keytool exit means no keystore was written, so setup stops here.
		assertEquals(0, keytool.waitFor());

		KeyStore ts = KeyStore.getInstance("JKS");
		try (InputStream is = new FileInputStream(keystore.toFile())) {
			ts.load(is, "password".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ts);
		client = SSLContext.getInstance("TLS");
		// With no key managers, the client presents no certificate of its own.
		client.init(null, tmf.getTrustManagers(), null);

		port = freePort();
		portSsl = freePort();
		Path props = dir.resolve("se.props");
		// User alice with roles admin and viewer is what the Basic authentication test expects;
		// ops is deliberately absent.
		Files.writeString(props, "port=" + port + "\nport_ssl=" + portSsl
			+ "\nkeystore=" + keystore + "\nstorepass=password\n"
			+ "users=alice\nusers.alice.password=secret\nusers.alice.roles=admin,viewer\n");

		ServletEngine engine = new ServletEngine(new ServletContext(props.toString(), "docroot"));
		engine.registerServlet("/echo", new EchoServlet(), new ServletConfig());
		engine.registerServlet("/echo/redir", new HttpServlet() {
			@Override
			protected void doGet(jakarta.servlet.http.HttpServletRequest req, jakarta.servlet.http.HttpServletResponse resp)
			throws IOException {
				resp.sendRedirect("next");
			}
		}, new ServletConfig());
		engine.registerServlet("/text", new HttpServlet() {
			@Override
			protected void doGet(jakarta.servlet.http.HttpServletRequest req, jakarta.servlet.http.HttpServletResponse resp)
			throws IOException {
				resp.getWriter().print("one ");
				resp.getWriter().print("two");
			}
		}, new ServletConfig());
		engine.registerServlet("/boom", new HttpServlet() {
			@Override
			protected void doGet(jakarta.servlet.http.HttpServletRequest req, jakarta.servlet.http.HttpServletResponse resp) {
				throw new IllegalStateException("boom");
			}
		}, new ServletConfig());
		// serve() blocks, so it runs on a daemon thread that will not keep the JVM alive after the
		// tests finish.
		Thread serving = new Thread(() -> {
			try {
				engine.serve();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		serving.setDaemon(true);
		serving.start();

		// Polls over HTTPS every 100 ms, for up to 101 attempts, until the listener answers,
		// rethrowing the last failure. Tests therefore start only once the engine accepts
		// connections.
		for (int i = 0; ; i++) {
			try {
				https("GET /echo HTTP/1.0\r\n\r\n");
				break;
			} catch (IOException e) {
				if (i == 100)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	@Test
	void requestReachesServletWithHeadersAndRepeatedParameters() throws IOException {
		// Both %20 and + must decode to a space, q has no value, and the upper-case header name
		// checks case-insensitive lookup.
		String resp = http("GET /echo/x?p=a%20b&p=c+d&q HTTP/1.0\r\nUSER-AGENT: tester\r\n\r\n");
		assertTrue(resp.startsWith("HTTP/1.1 200 OK\r\n"), resp);
		assertTrue(resp.contains("\r\nX-Scheme: http\r\n"), resp);
		assertTrue(resp.endsWith("\r\n\r\nuri=/echo/x p=[a b, c d] agent=tester user=null auth=null admin=false ops=false"), resp);
	}

	@Test
	void http09RequestGetsTheBareBody() throws IOException {
		// A request line without a version gets only the body, with no status line or headers.
		assertEquals("uri=/echo p=[z] agent=null user=null auth=null admin=false ops=false", http("GET /echo?p=z\r\n"));
	}

	@Test
	void failuresEndOnlyTheirOwnRequest() throws IOException {
		assertTrue(http("GET /other HTTP/1.0\r\n\r\n").startsWith("HTTP/1.1 404 "));
		assertEquals("", http("GET /boom HTTP/1.0\r\n\r\n"));
		// This request succeeds after the 404 and the thrown exception, showing that the engine
		// keeps serving.
		assertTrue(http("GET /echo HTTP/1.0\r\n\r\n").startsWith("HTTP/1.1 200 "));
	}

	@Test
	void relativeRedirectIsMadeFromHostHeaderByTheLongestPrefixServlet() throws IOException {
		// /echo/redir is chosen over /echo because it is the longer matching prefix.
		String resp = http("GET /echo/redir HTTP/1.1\r\nHost: example.org:81\r\n\r\n");
		assertTrue(resp.startsWith("HTTP/1.1 302 "), resp);
		// resolved against the request path's directory
		assertTrue(resp.contains("\r\nLocation: http://example.org:81/echo/next\r\n"), resp);
	}

	@Test
	void writerTextReachesTheClientWithoutAFlush() throws IOException {
		assertTrue(http("GET /text HTTP/1.0\r\n\r\n").endsWith("\r\n\r\none two"));
	}

	@Test
	void httpsRequestIsServed() throws IOException {
		String resp = https("GET /echo?p=s HTTP/1.0\r\n\r\n");
		assertTrue(resp.startsWith("HTTP/1.1 200 OK\r\n"), resp);
		assertTrue(resp.contains("\r\nX-Scheme: https\r\n"), resp);
		assertTrue(resp.endsWith("p=[s] agent=null user=null auth=null admin=false ops=false"), resp);
	}

	@Test
	void basicCredentialsNameTheUserOnlyWithTheRightPassword() throws IOException {
		// Basic credentials are base64 of "user:password"; the wrong password must leave the
		// request unauthenticated and with no roles.
		String right = Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8));
		String wrong = Base64.getEncoder().encodeToString("alice:guess".getBytes(StandardCharsets.UTF_8));
		assertTrue(http("GET /echo HTTP/1.0\r\nAuthorization: Basic " + right + "\r\n\r\n")
			.endsWith("user=alice auth=BASIC admin=true ops=false"));
		assertTrue(http("GET /echo HTTP/1.0\r\nAuthorization: Basic " + wrong + "\r\n\r\n")
			.endsWith("user=null auth=null admin=false ops=false"));
	}
}
