package weldemex.se;

import jakarta.servlet.http.Cookie;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Response to be sent to the client.
 * Headers are collected until the first write to the output stream, at which
 * point the status line and headers are sent and the body is streamed
 * directly to the client.
 */
public class HttpServletResponse
extends ServletResponse
implements jakarta.servlet.http.HttpServletResponse {

	protected HttpServletRequest req;
	protected int status = SC_OK;
	protected Dictionary<String, Vector<String>> headers = new Hashtable<>();

	private final static String fmt7231 = "EEE, dd MMM yyyy HH:mm:ss zzz";

	/**
	 * Header names are matched exactly as given, so "content-type" and "Content-Type" are separate
	 * entries.
	 */
	@Override
	public boolean containsHeader(String name) {
		return headers.get(name) != null;
	}

	@Override
	public void addHeader(String name, String value) {
		Vector<String> values;
		if((values = headers.get(name)) == null) {
			values = new Vector<>();
			headers.put(name, values);
		}
		values.add(value);
	}

	@Override
	public void setHeader(String name, String value) {
		// Dropping every earlier value first is what separates set from add; addHeader then starts
		// a fresh one-element list.
		headers.remove(name);
		addHeader(name, value);
	}

	@Override
	public void addIntHeader(String name, int value) {
		addHeader(name, Integer.toString(value));
	}

	@Override
	public void setIntHeader(String name, int value) {
		setHeader(name, Integer.toString(value));
	}

	@Override
	public void addDateHeader(String name, long value) {
		/* RFC 7231 date format */
		SimpleDateFormat sdf = new SimpleDateFormat(fmt7231, Locale.US);
		// Without the GMT zone the date would be rendered in the JVM's local zone.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		addHeader(name, sdf.format(new Date(value)));
	}

	@Override
	public void setDateHeader(String name, long value) {
		/* RFC 7231 date format */
		SimpleDateFormat sdf = new SimpleDateFormat(fmt7231, Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		setHeader(name, sdf.format(new Date(value)));
	}

	@Override
	public void setStatus(int sc) {
		status = sc;
	}

	@Override
	public void sendError(int sc)
	throws IOException {
		if(isCommitted())
			throw new IllegalStateException();
		setStatus(sc);
		// Replacing the table discards every header set so far, including any Server header added
		// by the constructor.
		headers = new Hashtable<String, Vector<String>>();
		setContentType("text/html");
		// The first println commits the response, so the status and the fresh headers are what get
		// sent.
		jakarta.servlet.ServletOutputStream os = getOutputStream();
		os.println("<H1>Error "+sc+"</H1>");
	}

	@Override
	public void sendError(int sc, String message)
	throws IOException {
		if(isCommitted())
			throw new IllegalStateException();
		setStatus(sc);
		headers = new Hashtable<String, Vector<String>>();
		setContentType("text/html");
		jakarta.servlet.ServletOutputStream os = getOutputStream();
		os.println("<H1>Error "+sc+"</H1>");
		os.println(message);
	}

	@Override
	public void sendRedirect(String url)
	throws IOException {
		if(isCommitted())
			throw new IllegalStateException();
		setStatus(SC_MOVED_TEMPORARILY);
		headers = new Hashtable<String, Vector<String>>();

		/* If a redirect URL does not use an absolute path it must be made
		 * relative to the current one's directory */
		if(!url.startsWith("http://") && !url.startsWith("https://")) {
			if(url.startsWith("/"))
				url = req.getScheme()+"://"+req.getHeader("Host")+url;
			else
				url = req.getScheme()+"://"+req.getHeader("Host")
					+req.getRequestURI().substring(0, req.getRequestURI().lastIndexOf('/') + 1)+url;
		}
		setHeader("Location", url);
		setContentType("text/html");
		jakarta.servlet.ServletOutputStream os = this.getOutputStream();
		os.println("<P>Redirecting...");
	}

	@Override
	public String encodeURL(String url) {
		/* No session tracking, so the URL is returned unchanged */
		return url;
	}

	@Override
	public String encodeRedirectURL(String url) {
		/* No session tracking, so the URL is returned unchanged */
		return url;
	}

	/**
	 * Set content type header
	 */
	@Override
	public void setContentType(String type) {
		setHeader("Content-Type", type);
	}

	/**
	 * Set content length header
	 */
	@Override
	public void setContentLength(int length) {
		setIntHeader("Content-Length", length);
	}

	/**
	 * Write headers to output stream
	 * @throws IOException 
	 */
	@Override
	protected void ensureCommitted()
	throws IOException {
		// Runs once per response; every stream write calls this, so later calls must do nothing.
		if(!isCommitted()) {
			// Marks the response committed before anything is written, so the println calls below
			// re-enter this method and return at once.
			super.ensureCommitted();

			/* Send headers if required */
			if(req.getRespHdrs()) {
				// The reason phrase is always "OK", whatever the status code.
				os.println("HTTP/1.1 "+status+" OK");
				// Header order follows the hash table, not insertion order; each value of a
				// repeated header goes on its own line.
				for(Enumeration<String> names = headers.keys(); names.hasMoreElements();) {
					String name = names.nextElement();
					Vector<String> values = headers.get(name);
					for(int i = 0; i < values.size(); i++) {
						os.println(name+": "+values.elementAt(i));
					}
				}
				// A blank line ends the headers; everything after it is body.
				os.println();
			}
		}
	}

	public HttpServletResponse(ServletEngine engine,
							   HttpServletRequest request, ServletOutputStream servletOutputStream) {
		super(servletOutputStream);
		req = request;

		/* Set initial headers */
		String server = engine.getServer();
		// An empty server string suppresses the Server header entirely.
		if(!server.equals(""))
			setHeader("Server", server);
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public String getHeader(String name) {
		Vector<String> values = headers.get(name);
		return values != null ? values.elementAt(0) : null;
	}

	@Override
	public Collection<String> getHeaders(String name) {
		Vector<String> values = headers.get(name);
		return values != null ? new Vector<>(values) : new Vector<>();
	}

	@Override
	public Collection<String> getHeaderNames() {
		return Collections.list(headers.keys());
	}

	@Override
	public void addCookie(Cookie cookie) {
		throw new UnsupportedOperationException();
	}
}
