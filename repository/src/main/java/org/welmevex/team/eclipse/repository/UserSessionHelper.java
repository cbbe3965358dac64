package org.welmevex.team.eclipse.repository;

import java.io.IOException;
import java.util.Objects;

public class UserSessionHelper {

	private static String session;
	private static String sessionLocation;

	/**
	 * The session of this Eclipse's user for repository calls, opened on the server at the first
	 * call, and again when the repository location changed.
	 */
	public static synchronized String getSession() throws IOException {
		String location = RepositoryLocationHelper.getPropertyRepositoryLocation();
		if (session == null || !Objects.equals(location, sessionLocation)) {
			session = WelmeVexRepositoryHelper.openSession(System.getProperty("user.name"));
			sessionLocation = location;
		}
		return session;
	}
}
