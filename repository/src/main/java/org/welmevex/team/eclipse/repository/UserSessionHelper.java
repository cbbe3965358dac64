package org.welmevex.team.eclipse.repository;

import java.io.IOException;

public class UserSessionHelper {

	private static String session;

	/**
	 * The session of this Eclipse's user for repository calls, opened on the server at the first
	 * call.
	 */
	public static synchronized String getSession() throws IOException {
		// Synchronized, so concurrent first calls open one session. A failed open leaves null and
		// is retried on the next call.
		if (session == null) {
			session = WelmeVexRepositoryHelper.openSession(System.getProperty("user.name"));
		}
		return session;
	}
}
