package weldemex.se;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

public class Streamer {

	/**
	 * Open a stream to a property resource file.
	 * @param path resource pathname
	 * @return input stream for the property file
	 * @throws IOException
	 */
	public static InputStream getPropertyStream(String path)
			throws IOException {

		/* Try to open a resource stream from the class loader's resources
		 * and if that fails try to get it from the file system */
		InputStream is;
		// An absolute path skips the classpath and goes straight to the file system; otherwise the
		// classpath is tried first with a leading "/".
		if(path.startsWith("/") || (is = Streamer.class.getResourceAsStream("/"+path)) == null) {
			return new FileInputStream(path);
		}
		else
			return is;
	}

	/**
	 * Open a stream to a resource within a pre-defined directory tree.
	 * @param docRoot base directory
	 * @param path relative resource pathname
	 * @return input stream for the resource
	 */
	public static InputStream getResourceAsStream(String docRoot, String path) {

		try {
			/* Verify the path doesn't break out of the document root */
			StringTokenizer st = new StringTokenizer(path, "/\\");
			// Any ".." segment between slashes or backslashes rejects the path, so "a/../b" returns
			// null even though it stays inside.
			while(st.hasMoreTokens())
				if(st.nextToken().equals(".."))
					return null;

			/* Try to open a resource stream from the classloader's resources
			 * and if that fails try to get it from the file system */
			InputStream is;
			// Directory paths and absolute roots bypass the classpath; the file must exist, be a
			// regular file and be readable, otherwise null.
			if(docRoot.startsWith("/") || path.endsWith("/")
			   || (is = Streamer.class.getResourceAsStream("/"+docRoot+path)) == null) {
				File f = new File(docRoot+path);
				if(f.exists() && f.isFile() && f.canRead())
					return new FileInputStream(f);
				else
					return null;
			}
			else return is;
		}
		catch(IOException e) {
			return null;
		}
	}
}
