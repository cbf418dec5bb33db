package weldemex.se;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Vector;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ServletEngine {

	private static final String VERSION = "2.2";

	protected String server;
	protected ServletContext servletContext;
	protected Authenticator authenticator;
	protected Vector<RegisteredServlet> registeredServlets = new Vector<>();

	/**
	 * Log a message.
	 * @param message text to log
	 */
	protected void log(String message) {
		// All logging goes to standard error.
		System.err.println(message);
	}

	/**
	 * Public constructor.
	 * @param sc ServletContext to be used for this servlet engine
	 * @throws IOException 
	 */
	public ServletEngine(ServletContext sc)
			throws IOException {

		servletContext = sc;

		/* Extract the server details from the servlet context; if undefined
		 * use our own package name and version. */
		if((server = sc.getInitParameter("server")) == null)
			server = "weldemex.se "+VERSION;
	}

	/**
	 * Register a servlet application.
	 * @param name servlet name
	 * @param servlet servlet to be invoked by name
	 * @param servletConfig servlet parameter values
	 * @throws ServletException 
	 * @throws IOException 
	 */
	public void registerServlet(String name, HttpServlet servlet,
							   ServletConfig servletConfig)
			throws ServletException, IOException {
		// The servlet is listed before init runs, so it stays registered even if init throws.
		registeredServlets.add(new RegisteredServlet(name, servlet, servletConfig));
		// The context must be set before init so the servlet can reach it during initialisation.
		servletConfig.setServletContext(servletContext);
		servlet.init(servletConfig);
	}

    /**
     * Return our ServletContext object.
     * @return ServletContext of this servlet engine
     */
    public ServletContext getServletContext() {
        return servletContext;
    }

    /**
     * Return our Authenticator object.
     * @return Authenticator created when serving starts
     */
    public Authenticator getAuthenticator() {
        return authenticator;
    }

	/**
	 * Return the vector of registered servlets - used by ConnectionServer to find
	 * servlets
	 * @return all registered servlets
	 */
	public Vector<RegisteredServlet> getRegisteredServlets() {
		return registeredServlets;
	}

	/**
	 * Accessor for the property containing the server declaration.
	 * @return server property
	 */
	public String getServer() {
		return server;
	}

	/**
	 * Short convenience function to return an integer property.
	 * @return integer property
	 */
	protected static int toInt(String value, int defaultValue) {
		// Returns the default on null or non-numeric input, e.g. toInt("abc", 8080) gives 8080.
		int v;
		try {
			v = Integer.parseInt(value);
		}
		catch(NumberFormatException nfe) {
			v = defaultValue;
		}
		return v;
	}

	/**
	 * Create a ConnectionServer thread for each configured port, HTTP/HTTPS,
	 * start it, and wait for the threads to finish.
	 * @throws IOException
	 */
	public void serve()
	throws IOException {
		/* Initialize authenticator with users and roles */
		authenticator = new Authenticator(servletContext);

		Thread j_http = null;
		Thread j_https = null;
		String p;
		// A listener starts only if its port parameter exists; with neither, serve returns at
		// once.
		if((p = servletContext.getInitParameter("port")) != null) {
			int port = toInt(p, 8080);
			ServerSocket ss = new ServerSocket(port);
			ConnectionServer cs = new ConnectionServer(this, ss, "http", port);
			cs.start();
			j_http = cs;
		}

		if((p = servletContext.getInitParameter("port_ssl")) != null) {
			int port_ssl = toInt(p, 8443);

			/* Keystore file and password come from the context parameters,
			 * with defaults if not given */
    		String ksfn;
    		// A relative keystore name resolves against the working directory.
    		if((ksfn = servletContext.getInitParameter("keystore")) == null)
    			ksfn = "se.jks";
    		String kspw;
    		if((kspw = servletContext.getInitParameter("storepass")) == null)
    			kspw = "password";

    		KeyStore ks, ts;
    		char ksp[], tsp[];

    		try {
    			/* Load private keys and certificates for our server side */
    			ks = KeyStore.getInstance("JKS");
    			ksp = kspw.toCharArray();
    			try(InputStream kis = new FileInputStream(ksfn)) {
    				ks.load(kis, ksp);
    			}

    			/* Create the key manager factory from loaded keystore */
    			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    			kmf.init(ks, ksp);

    			/* The same keystore also serves as the trust store */
    			ts = KeyStore.getInstance("JKS");
    			tsp = kspw.toCharArray();
    			try(InputStream tis = new FileInputStream(ksfn)) {
    				ts.load(tis, tsp);
    			}

    			/* Create the trust manager factory from loaded trust store */
    			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    			tmf.init(ts);

    			/* Initialize the SSL context with our key manager and trust
    			 * manager factories */
    			SSLContext sc = SSLContext.getInstance("TLS");
    			// A null random source lets the SSL context pick its default.
    			sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

				ServerSocketFactory ssf = sc.getServerSocketFactory();

				ServerSocket ss = ssf.createServerSocket(port_ssl);

				ConnectionServer cs = new ConnectionServer(this, ss, "https", port_ssl);
				cs.start();
				j_https = cs;
			}
			catch(GeneralSecurityException e) {
				// Only security errors are caught here; a missing keystore file or failed bind
				// throws IOException out of serve, after the HTTP listener may already be running.
				log("Error setting up SSL: "+e.toString());
			}
		}

		try {
			// Blocks until the listeners end; an interrupt simply returns.
			if(j_http != null)
				j_http.join();
			if(j_https != null)
				j_https.join();
		}
		catch(InterruptedException e) {
		}
	}
}
