package weldemex.se;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * Tracks only whether output has begun; header handling belongs to subclasses.
 */
public class ServletResponse
implements jakarta.servlet.ServletResponse {

	protected boolean committed;
	protected ServletOutputStream os;
	protected PrintWriter writer;

	@Override
	public boolean isCommitted() {
		return committed;
	}

	@Override
	public void setContentType(String type) {
		/* Actually done in HttpServletResponse */
	}

	@Override
	public void setContentLength(int length) {
		/* Actually done in HttpServletResponse */
	}

	@Override
	public jakarta.servlet.ServletOutputStream getOutputStream()
	throws IOException {
		return os;
	}

	@Override
	public PrintWriter getWriter()
	throws IOException {
		// Every call returns the same writer; it buffers until flushBuffer, which the engine calls
		// after service.
		if(writer == null)
			writer = new PrintWriter(os);
		return writer;
	}

	/**
	 * Public constructor; binds the output stream to this response.
	 * @param servletOutputStream stream the response body is written to
	 */
	public ServletResponse(ServletOutputStream servletOutputStream) {
		committed = false;
		os = servletOutputStream;
		// Links the stream back to this response so its writes can trigger commit.
		os.setResponse(this);
	}

	/**
	 * Mark the response as committed; called before anything is written
	 * to the output stream. Subclasses send their headers here.
	 * @throws IOException 
	 */
	protected void ensureCommitted()
	throws IOException {
		committed = true;
	}

	@Override
	public void flushBuffer()
	throws IOException {
		if(writer != null)
			writer.flush();
		os.flush();
	}

	@Override
	public String getCharacterEncoding() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getContentType() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setCharacterEncoding(String charset) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setContentLengthLong(long length) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setBufferSize(int size) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getBufferSize() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void resetBuffer() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void reset() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setLocale(Locale loc) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Locale getLocale() {
		throw new UnsupportedOperationException();
	}
}
