package weldemex.se;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Init parameters come from a Properties object; a context is attached later by the engine when
 * the servlet is registered.
 */
public class ServletConfig
implements jakarta.servlet.ServletConfig {

	ServletContext servletContext;
	Properties properties;

	@Override
	public jakarta.servlet.ServletContext getServletContext() {
		return servletContext;
	}

	@Override
	public String getInitParameter(String name) {
		return properties.getProperty(name);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Enumeration<String> getInitParameterNames() {
		// The cast holds only while every key in the properties is a String.
		return (Enumeration<String>)properties.propertyNames();
	}

	/**
	 * Public constructor - initializes an empty properties object.
	 */
	public ServletConfig() {
		properties = new Properties();
	}

	/**
	 * Public constructor.
	 * @param p Properties set by servlet engine
	 */
	public ServletConfig(Properties p) {
		properties = p;
	}

	/**
	 * Public constructor; reads properties from the named resource.
	 * @param propfn property resource or file name
	 * @throws IOException
	 */
	public ServletConfig(String propfn)
	throws IOException {
		properties = new Properties();

		// The stream is closed even if loading fails; a missing resource or file raises an
		// IOException from here.
		try(InputStream is = Streamer.getPropertyStream(propfn)) {
			properties.load(is);
		}
	}

	/**
	 * Called by servlet engine to associate a servlet with a context.
	 * @param sctx servlet context
	 */
	public void setServletContext(ServletContext sctx) {
		servletContext = sctx;
	}

	@Override
	public String getServletName() {
		throw new UnsupportedOperationException();
	}
}
