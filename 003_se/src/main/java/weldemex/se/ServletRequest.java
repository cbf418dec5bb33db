/*
 * Carries the request data that servlets can read here: scheme, port, protocol and a parameter
 * table that maps each name to a Vector of its values in order. Parameter getters read that table
 * directly, either taking the first value, copying all values or building a fresh map. Scheme,
 * port and protocol are returned as stored and read as null, 0 and null until assigned. Every
 * other request method throws UnsupportedOperationException.
 */
package weldemex.se;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletConnection;
import jakarta.servlet.ServletInputStream;

import java.io.BufferedReader;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class ServletRequest
implements jakarta.servlet.ServletRequest {

	/**
	 * isSecure compares this with "https", so it decides whether the request counts as secure.
	 */
	protected String scheme;
	protected int port;
	protected String protocol;
	/**
	 * getParameter takes element 0 of a name's Vector, so each stored Vector needs at least one
	 * value.
	 */
	protected Dictionary<String, Vector<String>> parameters;

    /**
     * Starting with an empty Hashtable lets a lookup of an unknown name return null. Hashtable
     * does not accept null keys, so getParameter(null) throws NullPointerException.
     */
    public ServletRequest() {
    	parameters = new Hashtable<>();
    }

	@Override
	public String getScheme() {
		return scheme;
	}

	@Override
	public int getServerPort() {
		return port;
	}

	@Override
	public String getProtocol() {
		return protocol;
	}

	@Override
	public String getParameter(String name) {
		Vector<String> values;
		if((values = parameters.get(name)) != null)
			return values.elementAt(0);
		else
			return null;
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return parameters.keys();
	}

	/**
	 * Copies the Vector into a new array, so a caller that changes the array leaves the stored
	 * values alone. For example, a name holding "1" and "2" yields {"1", "2"}, and an unknown name
	 * yields null.
	 */
	@Override
	public String[] getParameterValues(String name) {
		Vector<String> values;
		if((values = parameters.get(name)) != null) {
			int count = values.size();
			String[] result = new String[count];
			for(int i = 0; i < count; i++)
				result[i] = values.elementAt(i);
			return result;
		}
		else
			return null;
	}

	/**
	 * Builds a new Hashtable on every call from the current keys, so later parameter changes do
	 * not show up in a map already returned. Key order follows Hashtable enumeration, not
	 * insertion.
	 */
	@Override
	public Map<String, String[]> getParameterMap() {
		Map<String, String[]> map = new Hashtable<>();
		for(Enumeration<String> names = parameters.keys(); names.hasMoreElements();) {
			String name = names.nextElement();
			map.put(name, getParameterValues(name));
		}
		return map;
	}

	@Override
	public boolean isSecure() {
		// Putting the literal first makes a null scheme return false instead of throwing. The
		// match is case-sensitive, so "HTTPS" does not count as secure.
		return "https".equals(scheme);
	}

	@Override
	public int getLocalPort() {
		// Reports the same stored port as getServerPort.
		return port;
	}

	/**
	 * From here on every method throws UnsupportedOperationException, so attributes, body,
	 * encoding, locale, remote and local addresses, dispatch and async features are unavailable to
	 * servlets.
	 */
	@Override
	public Object getAttribute(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getCharacterEncoding() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setCharacterEncoding(String env) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getContentLength() {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getContentLengthLong() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getContentType() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServletInputStream getInputStream() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getServerName() {
		throw new UnsupportedOperationException();
	}

	@Override
	public BufferedReader getReader() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getRemoteAddr() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getRemoteHost() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setAttribute(String name, Object o) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeAttribute(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Locale getLocale() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Enumeration<Locale> getLocales() {
		throw new UnsupportedOperationException();
	}

	@Override
	public RequestDispatcher getRequestDispatcher(String path) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getRemotePort() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getLocalName() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getLocalAddr() {
		throw new UnsupportedOperationException();
	}

	@Override
	public jakarta.servlet.ServletContext getServletContext() {
		throw new UnsupportedOperationException();
	}

	@Override
	public AsyncContext startAsync() {
		throw new UnsupportedOperationException();
	}

	@Override
	public AsyncContext startAsync(jakarta.servlet.ServletRequest servletRequest, jakarta.servlet.ServletResponse servletResponse) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isAsyncStarted() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isAsyncSupported() {
		throw new UnsupportedOperationException();
	}

	@Override
	public AsyncContext getAsyncContext() {
		throw new UnsupportedOperationException();
	}

	@Override
	public DispatcherType getDispatcherType() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getRequestId() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getProtocolRequestId() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServletConnection getServletConnection() {
		throw new UnsupportedOperationException();
	}
}
