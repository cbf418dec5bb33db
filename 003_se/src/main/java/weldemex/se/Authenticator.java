package weldemex.se;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Users, their passwords and their roles, read from the context's init parameters:
 * users=alice,bob, users.alice.password=..., users.alice.roles=admin,viewer.
 * It only tells who a request's credentials name; no path is protected.
 */
public class Authenticator {

	protected Hashtable<String, String> passwords = new Hashtable<>();
	protected Hashtable<String, Vector<String>> roles = new Hashtable<>();

	/**
	 * Public constructor; reads the users from the context.
	 * @param sc servlet context holding the users
	 */
	public Authenticator(ServletContext sc) {
		String users;
		// Without a users parameter no one is known, and authenticate always returns null.
		if((users = sc.getInitParameter("users")) == null)
			return;
		for(StringTokenizer st = new StringTokenizer(users, ","); st.hasMoreTokens();) {
			String user = st.nextToken();
			String password;
			// A user without a password can never be authenticated.
			if((password = sc.getInitParameter("users."+user+".password")) != null)
				passwords.put(user, password);
			Vector<String> userRoles = new Vector<>();
			String r;
			if((r = sc.getInitParameter("users."+user+".roles")) != null)
				for(StringTokenizer rt = new StringTokenizer(r, ","); rt.hasMoreTokens();)
					userRoles.add(rt.nextToken());
			// Roles are kept even for a user with no password.
			roles.put(user, userRoles);
		}
	}

	/**
	 * Check the credentials of an Authorization header.
	 * @param authorization header value, "Basic " and base64 of user:password, or null
	 * @return the user if the password matches, else null
	 */
	public String authenticate(String authorization) {
		// The scheme match is case-sensitive. Any other scheme yields null.
		if(authorization == null || !authorization.startsWith("Basic "))
			return null;
		String credentials;
		try {
			// Base64 that does not decode yields null instead of an exception.
			credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		}
		catch(IllegalArgumentException e) {
			return null;
		}
		// The split is at the first colon, so a password may hold colons and a user name cannot.
		// For example, "bob:a:b" is user bob with password "a:b".
		int colon = credentials.indexOf(':');
		if(colon < 0)
			return null;
		String user = credentials.substring(0, colon);
		// For an unknown user the lookup gives null, which never equals a string.
		return credentials.substring(colon + 1).equals(passwords.get(user)) ? user : null;
	}

	/**
	 * Whether a user holds a role.
	 * @param user authenticated user
	 * @param role role name
	 * @return true if the user's roles list the role
	 */
	public boolean isUserInRole(String user, String role) {
		Vector<String> userRoles = roles.get(user);
		return userRoles != null && userRoles.contains(role);
	}
}
