/*
 * Runs an in-process engine on a free port with two TrendServlet registrations, "/" and
 * "/override", set up once in start and shared by every test through the static dir and port.
 * Sample and property files are written to the temporary directory before the engine starts. Tests
 * fetch HTML pages, PNG graphs and raw and CSV samples over HTTP and check markup, headers, status
 * codes and pixel colors. The get, open and graph helpers build the requests, and runs, colors and
 * count read the decoded images column by column.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weldemex.se.ServletConfig;
import weldemex.se.ServletContext;
import weldemex.se.ServletEngine;

class TrendServletTest {

	/**
	 * Static, so one temporary directory serves the whole class; start writes every sample and
	 * property file here.
	 */
	@TempDir
	static Path dir;
	/**
	 * Set once in start, then read by get and graph for every request.
	 */
	static int port;

	/**
	 * Ten minutes from 12:00, wide enough to hold the one-minute samples that start writes from
	 * 12:00 onward.
	 */
	static final String SPAN = "&st=2026-12-01-12-00-00&et=2026-12-01-12-10-00";
	// colors as the PNG palette holds them
	static final int A = 0xcc0000, B = 0x00cccc, OTHER = 0x00cc00, A_EXCEEDS = 0xff6666, SQUEEZED = 0xff0000;

	/**
	 * Binding port 0 lets the operating system pick a free port; the try block closes the socket
	 * so the server can bind that port itself.
	 */
	static int freePort() throws IOException {
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		}
	}

	/** Polls until the server answers. */
	static void awaitServer(int port) throws Exception {
		// Only ConnectException, meaning nothing listens yet, is retried, every 100 ms, and the
		// 101st failure (i == 100) is rethrown after about ten seconds. Any response at all,
		// whatever its status, ends the wait.
		for (int i = 0; ; i++) {
			try {
				open(port, "/", null).getResponseCode();
				return;
			} catch (ConnectException e) {
				if (i == 100)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	/**
	 * openConnection does not connect yet; the request is sent on the first getResponseCode or
	 * getInputStream. With a null userAgent, HttpURLConnection's own User-Agent header is sent.
	 */
	static HttpURLConnection open(int port, String path, String userAgent) throws IOException {
		HttpURLConnection uc = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		if (userAgent != null)
			uc.setRequestProperty("User-Agent", userAgent);
		return uc;
	}

	static String get(String path) throws IOException {
		return get(path, null);
	}

	/**
	 * HttpURLConnection's getInputStream throws for 4xx and 5xx statuses, so any page whose error
	 * text is checked through this method must come back with a success status.
	 */
	static String get(String path, String userAgent) throws IOException {
		try (InputStream is = open(port, path, userAgent).getInputStream()) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * The query is appended after "ds=t", so callers pass it beginning with "&". The content type
	 * is checked before the body is decoded.
	 */
	static BufferedImage graph(String query) throws IOException {
		HttpURLConnection uc = open(port, "/?a=graph&ds=t" + query, null);
		assertEquals("image/png", uc.getContentType());
		try (InputStream is = uc.getInputStream()) {
			return ImageIO.read(is);
		}
	}

	/** A sample file of one-minute samples from 12:00, each line of values repeated in every sample. */
	static String samples(int count, String... values) {
		// The minute is written as "0" + i, so it stays two digits only for count up to 10;
		// samples(5, ...) gives 12:00 to 12:04. An empty value string yields a tab-only line.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append("2026 12 01 12 0" + i + " 00\n");
			for (String v : values)
				sb.append("\t" + v + "\n");
		}
		return sb.toString();
	}

	@BeforeAll
	static void start() throws Exception {
		// Chosen first because both server.props and the remote data source URL embed it.
		port = freePort();
		// In each value line the two numbers are the consumer's r1 and r2 values, in the order the
		// resources are listed. x is not among consumers.t, so it is counted in other.
		Files.writeString(dir.resolve("t.samples"), samples(5, "a 60 20", "b 30 15", "x 20 10"));
		// an empty line before each timestamp and a tab-only line among the values are skipped
		Files.writeString(dir.resolve("c.samples"),
			samples(3, "web1 1 1", "", "web2 1 2", "db 1 4", "dbx 1 8", "idle 1 100", "zz 1 16").replace("2026", "\n2026"));
		Files.writeString(dir.resolve("server.props"), "port=" + port + "\n");
		// live.samples is not written here; refreshRereadsChangedSamples creates it. remote points
		// back at this server's own samples action for c, so reading it goes over HTTP to the "/"
		// servlet. r2's multiplier of 2 doubles its values.
		Files.writeString(dir.resolve("servlet.props"), String.join("\n",
			"name=Base",
			"doclink.name=Docs",
			"doclink.url=http://docs.test/trend",
			"datasources=t,c,live,remote",
			"datasources.t=" + dir.resolve("t.samples"),
			"datasources.c=" + dir.resolve("c.samples"),
			"datasources.live=" + dir.resolve("live.samples"),
			"datasources.remote=http://localhost:" + port + "/?a=samples&ds=c",
			"consumers.t=a,b,other",
			"consumers.c=web*,d?,other",
			"consumers-ignore.c=idle",
			"consumers.remote=web*,d?,other",
			"consumers-ignore.remote=idle",
			"consumers.live=a",
			"resources=r1,r2",
			"resources.r1.total=100",
			"resources.r2.total=200",
			"resources.r2.multiplier=2",
			"entitlement.r1.a=50",
			"entitlement.r2.a=50",
			""));
		// Reached only through trend.propsfn in override-servlet.props;
		// propsFileOverridesServletParameters expects its name to win.
		Files.writeString(dir.resolve("override.props"), "name=Overridden\n");
		Files.writeString(dir.resolve("override-servlet.props"),
			"resources=r1\ntrend.propsfn=" + dir.resolve("override.props") + "\n");

		ServletEngine engine = new ServletEngine(new ServletContext(dir.resolve("server.props").toString(), "docroot"));
		// ConnectionServer hands each request to the servlet whose name is the longest prefix of
		// the path, so "/override/" reaches the second servlet and every other path the first.
		engine.registerServlet("/", new TrendServlet(), new ServletConfig(dir.resolve("servlet.props").toString()));
		engine.registerServlet("/override", new TrendServlet(),
			new ServletConfig(dir.resolve("override-servlet.props").toString()));
		// serve runs on a daemon thread so start can return and the JVM can exit; the IOException
		// is wrapped because a Runnable cannot throw checked exceptions.
		Thread serving = new Thread(() -> {
			try {
				engine.serve();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		serving.setDaemon(true);
		serving.start();
		awaitServer(port);
	}

	@Test
	void mainPageShowsGraphsStatsSamplesAndSelection() throws IOException {
		// Two data sources and two resources give four graph images, one per pair. Each carries
		// the graph options split, scale, squeeze, w and h, but not stats or samples.
		String page = get("/?ds=t&ds=c&r=r1&r=r2" + SPAN + "&split=on&scale=on&squeeze=on&stats=on&samples=on&w=640&h=240");
		assertTrue(page.contains("<TITLE>Trend Server - Base</TITLE>"), page);
		for (String img : new String[] { "ds=t&r=r1", "ds=t&r=r2", "ds=c&r=r1", "ds=c&r=r2" })
			assertTrue(page.contains("<TR><TD><IMG SRC=\"/?a=graph&" + img + SPAN
				+ "&split=on&scale=on&squeeze=on&w=640&h=240\" WIDTH=\"640\" HEIGHT=\"240\">"), img);
		assertTrue(page.contains("<OPTION VALUE=\"t\" SELECTED>t"));
		assertTrue(page.contains("<OPTION VALUE=\"live\">live"));
		assertTrue(page.contains("<OPTION VALUE=\"r2\" SELECTED>r2"));
		// constant samples: t's r1 total is 110 throughout
		assertTrue(page.contains("color:#000000\">Total<TD CLASS=\"stats-value\">110.00<TD CLASS=\"stats-value\">110.00"
			+ "<TD CLASS=\"stats-value\">0.00<TD CLASS=\"stats-value\">110.00"));
		assertTrue(page.contains("color:#CC0000\">a<TD CLASS=\"stats-value\">60.00"));
		assertTrue(page.contains("<INPUT TYPE=\"HIDDEN\" NAME=\"a\" VALUE=\"samples.csv\">"));
		assertTrue(page.contains("<INPUT CLASS=\"BUTTON\" TYPE=\"SUBMIT\" VALUE=\"Source\">"));
		assertTrue(page.contains("<A HREF=\"http://docs.test/trend\">Docs</A>"));

		// A Netscape 4 user agent gets images separated by CRLF and BR, not table rows.
		String netscape = get("/?ds=t&r=r1", "Mozilla/4.7 [en] (X11; U; Linux)");
		assertTrue(netscape.contains("\r\n<BR><IMG SRC=\"/?a=graph&ds=t&r=r1&st="), netscape);
		assertFalse(netscape.contains("<TR><TD><IMG"));
		// This agent also begins with Mozilla/4.0 but names itself compatible MSIE, and it still
		// gets table rows.
		assertTrue(get("/?ds=t&r=r1", "Mozilla/4.0 (compatible; MSIE 6.0)").contains("<TR><TD><IMG"));
	}

	@Test
	void refreshRereadsChangedSamples() throws IOException {
		// 10 for a minute, then 40 for the 65 s interval across the two-minute gap
		Path live = dir.resolve("live.samples");
		// Average: (10×60 + 40×65)/125 = 3200/125 = 25.60.
		Files.writeString(live, "2026 12 01 12 00 00\n\ta 10\n2026 12 01 12 01 00\n\ta 40\n2026 12 01 12 03 00\n\ta 0\n");
		String stats = "/?ds=live&r=r1&stats=on" + SPAN;
		assertTrue(get(stats).contains("\">a<TD CLASS=\"stats-value\">10.00<TD CLASS=\"stats-value\">40.00"
			+ "<TD CLASS=\"stats-value\">30.00<TD CLASS=\"stats-value\">25.60"));

		Files.writeString(live, "2026 12 01 12 00 00\n\ta 20\n2026 12 01 12 01 00\n\ta 80\n2026 12 01 12 03 00\n\ta 0\n");
		// The values were doubled, but without refresh the earlier 25.60 is still returned.
		assertTrue(get(stats).contains(">25.60"));
		// With refresh=on the file is read again, giving 2 × 25.60 = 51.20.
		assertTrue(get(stats + "&refresh=on").contains(">51.20"));
	}

	/** Colors met going up column x from the bottom of the graph, each run once. */
	static String runs(BufferedImage image, int x) {
		// last starts at -1, which no masked color equals, so the bottom pixel always opens the
		// first run. Each run is written as six hex digits and a space, so a pair "A B " means
		// color A lies directly below color B.
		StringBuilder sb = new StringBuilder();
		int last = -1;
		for (int y = image.getHeight() - 1; y >= 0; y--) {
			int rgb = image.getRGB(x, y) & 0xffffff;
			if (rgb != last)
				sb.append(String.format("%06x ", rgb));
			last = rgb;
		}
		return sb.toString();
	}

	static Set<Integer> colors(BufferedImage image) {
		Set<Integer> colors = new HashSet<>();
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				colors.add(image.getRGB(x, y) & 0xffffff);
		return colors;
	}

	/**
	 * Counts the pixels of column x whose color matches any of rgbs; with distinct colors each
	 * pixel counts at most once.
	 */
	static int count(BufferedImage image, int x, int... rgbs) {
		int n = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int rgb : rgbs)
				if ((image.getRGB(x, y) & 0xffffff) == rgb)
					n++;
		return n;
	}

	@Test
	void graphStacksConsumersWithEntitlementsSplitScaleAndSqueeze() throws IOException {
		// r1: a 60 over its entitlement of 50, b 30, x 20 into other: 110 over the total of 100
		BufferedImage plain = graph("&r=r1&w=640&h=240" + SPAN);
		assertEquals(640, plain.getWidth());
		assertEquals(240, plain.getHeight());
		// A_EXCEEDS appears because a's 60 is over its r1 entitlement of 50.
		Set<Integer> colors = colors(plain);
		for (int c : new int[] { A, B, OTHER, A_EXCEEDS, 0x000000 })
			assertTrue(colors.contains(c), Integer.toHexString(c));
		assertFalse(colors.contains(SQUEEZED));
		// The squeezed color shows up only once squeeze=on is added.
		assertTrue(colors(graph("&r=r1&squeeze=on" + SPAN)).contains(SQUEEZED));

		// r2, doubled: a 40 under its entitlement of 50, b 30, other 20, total 200
		int x = 200;
		// Unsplit, at x = 200 a's run sits directly below b's run in the stack.
		assertTrue(runs(graph("&r=r2" + SPAN), x).contains(String.format("%06x %06x ", A, B)));
		String split = runs(graph("&r=r2&split=on" + SPAN), x);
		// With split=on, a is still drawn, but never directly beneath b.
		assertTrue(split.contains(String.format("%06x ", A)) && !split.contains(String.format("%06x %06x ", A, B)), split);
		int unscaled = count(graph("&r=r2" + SPAN), x, A, B, OTHER);
		int scaled = count(graph("&r=r2&scale=on" + SPAN), x, A, B, OTHER);
		// Scaling must at least about double the stacked height, with three pixels of slack: 40
		// unscaled pixels need more than 77 scaled.
		assertTrue(scaled > 2 * unscaled - 3, unscaled + " " + scaled);
	}

	@Test
	void centuryGraphMarksOneYearADecade() throws IOException {
		// A hundred-year span from 1920 to 2020.
		BufferedImage image = graph("&r=r1&st=1920-01-01-00-00-00&et=2020-01-01-00-00-00");
		int lines = 0;
		// A column counts as a grid line when more than half its pixels are 0x999999; ten such
		// columns over a century means one per decade.
		for (int x = 0; x < image.getWidth(); x++)
			if (count(image, x, 0x999999) > image.getHeight() / 2)
				lines++;
		assertEquals(10, lines);
	}

	@Test
	void samplesAreSentRawAndAsCsv() throws IOException {
		HttpURLConnection uc = open(port, "/?a=samples&ds=c", null);
		assertEquals("text/plain", uc.getContentType());
		try (InputStream is = uc.getInputStream()) {
			// The raw samples come back as the file's own text, with each LF sent as CRLF.
			assertEquals(Files.readString(dir.resolve("c.samples")).replace("\n", "\r\n"),
				new String(is.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertTrue(get("/?a=samples").contains("ds=datasource parameter required"));
		// Only the status is read, because getInputStream would throw on a 500.
		assertEquals(500, open(port, "/?a=samples&ds=nowhere", null).getResponseCode());

		uc = open(port, "/?a=samples.csv&ds=c&r=r2" + SPAN, null);
		// The file name joins the data source, resource, start and end.
		assertEquals("attachment; filename=\"c_r2_2026-12-01-12-00-00_2026-12-01-12-10-00.csv\"",
			uc.getHeaderField("Content-Disposition"));
		// web* takes web1 and web2, d? takes db, other takes dbx and zz, idle is dropped; r2 is doubled
		String csv = "datetime,web*,d?,other\r\n"
			+ "2026-12-01 12:00:00,6.0,8.0,48.0\r\n"
			+ "2026-12-01 12:01:00,6.0,8.0,48.0\r\n";
		// r2 doubles the values: web1 1 + web2 2 = 3 gives 6, db 4 gives 8, and dbx 8 + zz 16 = 24
		// gives 48.
		try (InputStream is = uc.getInputStream()) {
			assertEquals(csv, new String(is.readAllBytes(), StandardCharsets.UTF_8));
		}
		// the same samples fetched over http
		assertEquals(csv.replace("c,r2", "remote,r2"), get("/?a=samples.csv&ds=remote&r=r2" + SPAN));
	}

	@Test
	void propsFileOverridesServletParameters() throws IOException {
		// The trailing slash makes "/override" the longest matching prefix.
		String page = get("/override/");
		assertTrue(page.contains("<TITLE>Trend Server - Overridden</TITLE>"), page);
		assertTrue(page.contains("<OPTION VALUE=\"r1\">r1"));
		// r2 must be absent from the whole page, not only from the options.
		assertFalse(page.contains("r2"));
	}

	@Test
	void badRequestsGetErrorOrUsagePages() throws IOException {
		assertTrue(get("/?a=graph&ds=t&r=r1&st=2026-12-01-12-10-00&et=2026-12-01-12-00-00")
			.contains("Start time must be before end time"));
		// Both 99×50 and 4000×2001 are rejected, and both pages are read through get, so they
		// arrive with a success status.
		assertTrue(get("/?a=graph&ds=t&r=r1&w=99&h=50").contains("Bad graphic size"));
		assertTrue(get("/?a=graph&ds=t&r=r1&w=4000&h=2001").contains("Bad graphic size"));
		assertTrue(get("/?a=graph&ds=t&r=r9").contains("Unrecognised resource: r9"));
		// The span is thirty seconds.
		assertTrue(get("/?a=samples.csv&ds=t&r=r1&st=2026-12-01-12-00-00&et=2026-12-01-12-00-30")
			.contains("Timespan must cover at least one minute"));
		// An unknown action gets the usage page.
		assertTrue(get("/?a=bogus").contains("<LI><CODE>a</CODE> is the action"));
	}
}
