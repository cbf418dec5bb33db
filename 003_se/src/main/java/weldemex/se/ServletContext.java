/*
 * Serves the engine's init parameters from a Properties table that is loaded once from a property
 * source during construction, and serves resources from a document root. getInitParameter and
 * getInitParameterNames read that table; Authenticator, for example, reads its users and roles
 * through getInitParameter. Logging writes to standard error. Every remaining method of the
 * servlet context interface throws UnsupportedOperationException, so servlets run here can rely
 * only on parameters, resources and logging.
 */
package weldemex.se;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterRegistration;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletRegistration;
import jakarta.servlet.SessionCookieConfig;
import jakarta.servlet.SessionTrackingMode;
import jakarta.servlet.descriptor.JspConfigDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The engine's context: init parameters come from a property resource or file, resources from a
 * document root.
 */
public class ServletContext
implements jakarta.servlet.ServletContext {

	/**
	 * Filled by the constructor and not changed afterwards; setInitParameter throws, so the
	 * parameters stay as loaded.
	 */
	protected Properties properties;
	/**
	 * Kept as given and passed with each path to Streamer.getResourceAsStream.
	 */
	protected String docRoot;

	/**
	 * Public constructor; reads the init parameters from the named resource.
	 * @param propfn property resource or file name
	 * @param docRoot directory that resources are read from
	 * @throws IOException
	 */
	public ServletContext(String propfn, String docRoot)
	throws IOException {
		this.docRoot = docRoot;
		properties = new Properties();

		// The try-with-resources closes the stream after loading, even when load throws. An
		// IOException from opening or loading goes on to the caller, so no context is built
		// without its parameters. Properties.load reads the stream as ISO 8859-1 with backslash
		// escapes.
		try(InputStream is = Streamer.getPropertyStream(propfn)) {
			properties.load(is);
		}
	}

	@Override
	public String getInitParameter(String name) {
		// Returns null for a name that was never set; Authenticator treats null as absent, for
		// example a user without a password.
		return properties.getProperty(name);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Enumeration<String> getInitParameterNames() {
		// propertyNames returns an untyped enumeration. The keys loaded from a property stream are
		// strings, so the unchecked cast holds.
		return (Enumeration<String>)properties.propertyNames();
	}

	@Override
	public InputStream getResourceAsStream(String path) {
		// Resolution of path against docRoot is left entirely to Streamer.
		return Streamer.getResourceAsStream(docRoot, path);
	}

	@Override
	public void log(String message) {
		// Goes straight to standard error, with no time stamp or servlet name added.
		System.err.println(message);
	}

	@Override
	public void log(String message, Throwable throwable) {
		// printStackTrace also writes to standard error, so the message and its trace stay
		// together in one stream.
		System.err.println(message);
		throwable.printStackTrace();
	}

	@Override
	public String getContextPath() {
		// Each method from here to the end throws. If a servlet calls one while serving, the
		// exception reaches ConnectionServer.serve, which logs it and ends only that connection.
		throw new UnsupportedOperationException();
	}

	@Override
	public jakarta.servlet.ServletContext getContext(String uripath) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getMajorVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getMinorVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getEffectiveMajorVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getEffectiveMinorVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getMimeType(String file) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<String> getResourcePaths(String path) {
		throw new UnsupportedOperationException();
	}

	@Override
	public URL getResource(String path) {
		throw new UnsupportedOperationException();
	}

	@Override
	public RequestDispatcher getRequestDispatcher(String path) {
		throw new UnsupportedOperationException();
	}

	@Override
	public RequestDispatcher getNamedDispatcher(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getRealPath(String path) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getServerInfo() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean setInitParameter(String name, String value) {
		// Throws, so parameters cannot change after construction, and concurrent requests only
		// ever read the table.
		throw new UnsupportedOperationException();
	}

	@Override
	public Object getAttribute(String name) {
		// Without attributes, servlets cannot share objects through the context.
		throw new UnsupportedOperationException();
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setAttribute(String name, Object object) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeAttribute(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getServletContextName() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServletRegistration.Dynamic addServlet(String servletName, String className) {
		// Servlets are added only through ServletEngine.registerServlet, not through the context.
		throw new UnsupportedOperationException();
	}

	@Override
	public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servletClass) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServletRegistration.Dynamic addJspFile(String servletName, String jspFile) {
		throw new UnsupportedOperationException();
	}

	@Override
	public <T extends Servlet> T createServlet(Class<T> clazz) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServletRegistration getServletRegistration(String servletName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<String, ? extends ServletRegistration> getServletRegistrations() {
		throw new UnsupportedOperationException();
	}

	@Override
	public FilterRegistration.Dynamic addFilter(String filterName, String className) {
		throw new UnsupportedOperationException();
	}

	@Override
	public FilterRegistration.Dynamic addFilter(String filterName, Filter filter) {
		throw new UnsupportedOperationException();
	}

	@Override
	public FilterRegistration.Dynamic addFilter(String filterName, Class<? extends Filter> filterClass) {
		throw new UnsupportedOperationException();
	}

	@Override
	public <T extends Filter> T createFilter(Class<T> clazz) {
		throw new UnsupportedOperationException();
	}

	@Override
	public FilterRegistration getFilterRegistration(String filterName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
		throw new UnsupportedOperationException();
	}

	@Override
	public SessionCookieConfig getSessionCookieConfig() {
		// No session support of any kind, in line with HttpServletRequest, whose session methods
		// also throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addListener(String className) {
		throw new UnsupportedOperationException();
	}

	@Override
	public <T extends EventListener> void addListener(T t) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addListener(Class<? extends EventListener> listenerClass) {
		throw new UnsupportedOperationException();
	}

	@Override
	public <T extends EventListener> T createListener(Class<T> clazz) {
		throw new UnsupportedOperationException();
	}

	@Override
	public JspConfigDescriptor getJspConfigDescriptor() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ClassLoader getClassLoader() {
		// Servlets needing a class loader must find their own, since none is handed out here.
		throw new UnsupportedOperationException();
	}

	@Override
	public void declareRoles(String... roleNames) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getVirtualServerName() {
		// Neither a virtual server name nor a session timeout is kept.
		throw new UnsupportedOperationException();
	}

	@Override
	public int getSessionTimeout() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setSessionTimeout(int sessionTimeout) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getRequestCharacterEncoding() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setRequestCharacterEncoding(String encoding) {
		// No request or response character encoding is stored; HttpServletRequest decodes query
		// parameters as UTF-8 on its own.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getResponseCharacterEncoding() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setResponseCharacterEncoding(String encoding) {
		// Throws like the setter above it, so no encoding can be configured through the context.
		throw new UnsupportedOperationException();
	}
}
