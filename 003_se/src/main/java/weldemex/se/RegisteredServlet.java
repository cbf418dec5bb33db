package weldemex.se;

import jakarta.servlet.http.HttpServlet;

/*!
 * We need to record each servlet's config information so that a connection
 * thread can get a reference to such a servlet and call its service method.
 */
public class RegisteredServlet {

	/**
	 * Holds what a connection thread needs to find a servlet by name and call its service method.
	 */
	protected String name;
	protected HttpServlet servlet;
	protected ServletConfig servletConfig;

	/**
	 * Public constructor - stores registration details.
	 * @param name servlet name
	 * @param servlet servlet instance
	 * @param servletConfig servlet configuration values
	 */
	public RegisteredServlet(String name, HttpServlet servlet, ServletConfig servletConfig) {
		this.name = name;
		this.servlet = servlet;
		this.servletConfig = servletConfig;
	}

	/**
	 * Return the name under which this servlet has been registered.
	 * @return name of this servlet
	 */
	public String getName() {
		return name;
	}

	/**
	 * Return the servlet itself - needed so that connection server
	 * can call the service() method.
	 * @return Servlet instance
	 */
	public HttpServlet getServlet() {
		return servlet;
	}
}
