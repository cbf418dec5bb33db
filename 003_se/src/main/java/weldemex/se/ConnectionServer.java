package weldemex.se;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts the connections of one listening socket, HTTP or HTTPS, and serves each on a thread of
 * its own.
 */
public class ConnectionServer
extends Thread {

	protected ServletEngine engine;
	protected ServerSocket serverSocket;
	protected String scheme;
	protected int port;

	/**
	 * Public constructor.
	 * @param engine engine holding the registered servlets
	 * @param serverSocket socket to accept connections from
	 * @param scheme "http" or "https"
	 * @param port port the socket listens on
	 */
	public ConnectionServer(ServletEngine engine, ServerSocket serverSocket, String scheme, int port) {
		this.engine = engine;
		this.serverSocket = serverSocket;
		this.scheme = scheme;
		this.port = port;
	}

	/**
	 * Accept connections until the server socket is closed.
	 */
	@Override
	public void run() {
		// Closing the socket from another thread makes accept throw. That is logged, and then the
		// loop ends.
		while(!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				// Every connection gets a new, unpooled thread.
				new Thread(() -> serve(socket)).start();
			}
			catch(IOException e) {
				engine.log("Error accepting connection: "+e.toString());
			}
		}
	}

	/**
	 * Serve one request: the servlet whose registered name is the longest
	 * prefix of the request path gets it.
	 * @param socket connection to the client
	 */
	protected void serve(Socket socket) {
		// The socket is closed after one request, so connections are never reused.
		try(socket) {
			HttpServletRequest req = new HttpServletRequest(socket.getInputStream(), scheme, port,
				engine.getAuthenticator());
			HttpServletResponse resp = new HttpServletResponse(engine, req,
				new ServletOutputStream(new BufferedOutputStream(socket.getOutputStream())));

			RegisteredServlet match = null;
			// This is a plain string prefix: "/overrideX" also matches "/override". The longest
			// matching name wins.
			for(RegisteredServlet rs : engine.getRegisteredServlets())
				if(req.getRequestURI().startsWith(rs.getName())
				   && (match == null || rs.getName().length() > match.getName().length()))
					match = rs;

			if(match == null)
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			else
				match.getServlet().service(req, resp);

			/* Closing sends the headers if nothing was written; a writer's
			 * text is flushed first */
			resp.flushBuffer();
			// An exception here or above is only logged, and the client keeps whatever was already
			// sent.
			resp.getOutputStream().close();
		}
		catch(Exception e) {
			// Only this connection ends.
			engine.log("Error serving request: "+e.toString());
		}
	}
}
