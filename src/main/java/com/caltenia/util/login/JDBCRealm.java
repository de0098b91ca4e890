/*
 * Logs each login attempt on top of Tomcat's JDBC realm: a failure writes two warnings, a success
 * publishes a logged-in note through UsersHandler.
 */
package com.caltenia.util.login;

import com.caltenia.log.Log;
import com.caltenia.log.message.LogMessages;

import java.security.Principal;

public class JDBCRealm extends org.apache.catalina.realm.JDBCRealm {
	static final Log log = UsersHandler.usersLog;

	public JDBCRealm() {
		super();
		log.note(null, "JDBCRealm started");
	}

	@Override
	public Principal authenticate(String username, String credentials) {
		Principal principal = super.authenticate(username, credentials);
		// A null principal from the parent realm means the credentials were rejected.
		if (principal == null) {
			log.warning("u", "Login: authentication failed for user %s", username);
			log.warning("l(5)", "Login: authentication failed for user %s", username);
		} else {
			UsersHandler.publish(username, "TODO", Log.MESSAGE_TYPE_NOTE,
					Log.addCode(LogMessages.USER_MANAGE_LOGGED_IN, "User " + "%s successfully logged in."), username);
		}
		return principal;
	}
}
