package weldemex.se;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Parameters are stored as ordered lists of values per name.
 */
public class ServletRequest
implements jakarta.servlet.ServletRequest {

	protected String scheme;
	protected int port;
	protected String protocol;
	protected Dictionary<String, Vector<String>> parameters;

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
		// Returns the first value only; a name with no values list gives null.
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

	@Override
	public String[] getParameterValues(String name) {
		Vector<String> values;
		if((values = parameters.get(name)) != null) {
			int count = values.size();
			// The array is a copy, so changing it leaves the stored values unchanged.
			String[] result = new String[count];
			for(int i = 0; i < count; i++)
				result[i] = values.elementAt(i);
			return result;
		}
		else
			return null;
	}
}
