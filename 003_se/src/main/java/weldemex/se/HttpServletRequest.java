package weldemex.se;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpUpgradeHandler;
import jakarta.servlet.http.Part;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Request as sent by the client: the request line, the headers up to the blank line and the
 * parameters of the query string. The body is not read.
 */
public class HttpServletRequest
extends ServletRequest
implements jakarta.servlet.http.HttpServletRequest {

	protected String method;
	protected String requestURI;
	protected String queryString;
	protected boolean respHdrs;
	/**
	 * Keys are lower-case header names. Each value list keeps the request's order.
	 */
	protected Dictionary<String, Vector<String>> headers = new Hashtable<>();
	protected Authenticator authenticator;
	protected String remoteUser;

	/**
	 * Append a value to the list kept under a name.
	 */
	private static void add(Dictionary<String, Vector<String>> d, String name, String value) {
		Vector<String> values;
		if((values = d.get(name)) == null) {
			values = new Vector<>();
			d.put(name, values);
		}
		values.add(value);
	}

	/**
	 * Public constructor; reads the request from the client.
	 * @param is stream from the client
	 * @param scheme "http" or "https"
	 * @param port port the request came in on
	 * @param authenticator checks the credentials the request carries
	 * @throws IOException on a missing or malformed request line
	 */
	public HttpServletRequest(InputStream is, String scheme, int port, Authenticator authenticator)
	throws IOException {
		this.scheme = scheme;
		this.port = port;
		this.authenticator = authenticator;

		// ISO-8859-1 maps every byte to one char, so no header byte is lost or rejected.
		BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.ISO_8859_1));

		/* Request line: METHOD URI [PROTOCOL] */
		String line = br.readLine();
		StringTokenizer st;
		// A line such as "GET" alone, or end of stream, is refused.
		if(line == null || (st = new StringTokenizer(line)).countTokens() < 2)
			throw new IOException("Bad request line: "+line);
		method = st.nextToken();
		String uri = st.nextToken();

		/* A request line without a protocol is HTTP/0.9: no headers either
		 * way, and the body alone goes back */
		respHdrs = st.hasMoreTokens();
		// Without a protocol no headers are read, and the response carries none.
		protocol = respHdrs ? st.nextToken() : "HTTP/0.9";

		// Only the first '?' splits. Any later ones stay in the query string.
		int q = uri.indexOf('?');
		requestURI = q < 0 ? uri : uri.substring(0, q);
		if(q >= 0) {
			queryString = uri.substring(q + 1);
			// The query is split before decoding, so %26 and %3D inside a name or value do not
			// split it. For example, "a&&b" gives an empty pair, which is skipped.
			for(String pair : queryString.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				// A name without '=' gets the empty string as its value.
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				// Repeated names keep every value in order, e.g. ds=t&ds=c gives t then c.
				if(!name.equals(""))
					add(parameters, URLDecoder.decode(name, StandardCharsets.UTF_8),
						URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}

		/* Header names are kept in lower case, so they match without regard to case */
		if(respHdrs)
			while((line = br.readLine()) != null && !line.equals("")) {
				int colon = line.indexOf(':');
				// A line with no colon, or starting with one, is ignored. The value may hold
				// further colons.
				if(colon > 0)
					add(headers, line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}

		// Without an authenticator remoteUser stays null, so isUserInRole never reaches a null
		// authenticator.
		if(authenticator != null)
			remoteUser = authenticator.authenticate(getHeader("Authorization"));
	}

	/**
	 * Whether the response carries a status line and headers; false for HTTP/0.9.
	 * @return true unless the request line had no protocol
	 */
	public boolean getRespHdrs() {
		return respHdrs;
	}

	@Override
	public String getMethod() {
		return method;
	}

	@Override
	public String getRequestURI() {
		return requestURI;
	}

	@Override
	public String getQueryString() {
		return queryString;
	}

	@Override
	public String getHeader(String name) {
		Vector<String> values;
		// Only the first of repeated headers is returned.
		if((values = headers.get(name.toLowerCase())) != null)
			return values.elementAt(0);
		else
			return null;
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		Vector<String> values;
		if((values = headers.get(name.toLowerCase())) != null)
			return values.elements();
		else
			return Collections.emptyEnumeration();
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		// Names come back in lower case and in the table's order, not the request's.
		return headers.keys();
	}

	@Override
	public int getIntHeader(String name) {
		String value = getHeader(name);
		// A value that is not an integer throws NumberFormatException. An absent header gives -1.
		return value != null ? Integer.parseInt(value) : -1;
	}

	@Override
	public long getDateHeader(String name) {
		String value = getHeader(name);
		// Only the RFC 1123 form is parsed. Any other form throws DateTimeParseException.
		return value != null ? ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() : -1;
	}

	@Override
	public String getRemoteUser() {
		return remoteUser;
	}

	@Override
	public String getAuthType() {
		return remoteUser != null ? BASIC_AUTH : null;
	}

	@Override
	public Principal getUserPrincipal() {
		// getName is Principal's only abstract method, so the lambda returns the user name.
		return remoteUser != null ? () -> remoteUser : null;
	}

	@Override
	public boolean isUserInRole(String role) {
		return remoteUser != null && authenticator.isUserInRole(remoteUser, role);
	}

	@Override
	public Cookie[] getCookies() {
		// Cookies are not parsed. The Cookie header itself is still read through getHeader.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getPathInfo() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getPathTranslated() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getContextPath() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getRequestedSessionId() {
		throw new UnsupportedOperationException();
	}

	@Override
	public StringBuffer getRequestURL() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getServletPath() {
		throw new UnsupportedOperationException();
	}

	@Override
	public HttpSession getSession(boolean create) {
		throw new UnsupportedOperationException();
	}

	@Override
	public HttpSession getSession() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String changeSessionId() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isRequestedSessionIdValid() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isRequestedSessionIdFromCookie() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isRequestedSessionIdFromURL() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean authenticate(jakarta.servlet.http.HttpServletResponse response) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void login(String username, String password) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void logout() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<Part> getParts() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Part getPart(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) {
		throw new UnsupportedOperationException();
	}
}
