package org.welmevex.team.eclipse.repository;

import org.welmevex.core.lib.notification.NotificationListenerManager;

public class RepositoryLocationHelper {

	/**
	 * The base URL of the repository server, from the Java system property
	 * welmevex.repository.location; null when it is not set.
	 */
	public static String getPropertyRepositoryLocation() {
		// Read on every call, so setting the property later takes effect.
		return System.getProperty(NotificationListenerManager.REPOSITORY_LOCATION_PROPERTY);
	}
}
