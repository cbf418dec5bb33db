/*
 * Wraps a raw OutputStream as the servlet body stream; every print, write, flush and close first
 * calls ensureCommitted on the owning response, so its status line and headers go out before the
 * first body byte. setResponse must be called before any write, since resp starts out null.
 */
package weldemex.se;

import jakarta.servlet.WriteListener;

import java.io.IOException;
import java.io.OutputStream;

public class ServletOutputStream
extends jakarta.servlet.ServletOutputStream {

	ServletResponse resp;
	OutputStream os;

	@Override
	public void print(String s)
	throws IOException {
		resp.ensureCommitted();
		// getBytes uses the platform default charset, not one chosen per response.
		byte[] ba = s.getBytes();
		os.write(ba, 0, ba.length);
	}

	@Override
	public void println()
	throws IOException {
		resp.ensureCommitted();
		// Line ends are CR then LF, the same as the header lines the response writes through this
		// stream.
		os.write(13); os.write(10);
	}

	@Override
	public void println(String s)
	throws IOException {
		resp.ensureCommitted();
		byte[] ba = s.getBytes();
		os.write(ba, 0, ba.length);
		os.write(13); os.write(10);
	}

	@Override
	public void close()
	throws IOException {
		resp.ensureCommitted();
		os.close();
	}

	@Override
	public void flush()
	throws IOException {
		resp.ensureCommitted();
		os.flush();
	}

	@Override
	public void write(byte[] b)
	throws IOException {
		resp.ensureCommitted();
		os.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len)
	throws IOException {
		resp.ensureCommitted();
		os.write(b, off, len);
	}

	@Override
	public void write(int b)
	throws IOException {
		resp.ensureCommitted();
		os.write(b);
	}

	public ServletOutputStream(OutputStream outputStream) {
		os = outputStream;
	}

	public void setResponse(ServletResponse r) {
		resp = r;
	}

	@Override
	public boolean isReady() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setWriteListener(WriteListener writeListener) {
		throw new UnsupportedOperationException();
	}
}
