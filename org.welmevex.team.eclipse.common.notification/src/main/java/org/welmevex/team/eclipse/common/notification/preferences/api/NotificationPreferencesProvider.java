/*
 * Reads notification preferences by name from the activator's preference store, so it works only
 * while the plug-in is started and getDefault() is non-null.
 */
package org.welmevex.team.eclipse.common.notification.preferences.api;

import org.welmevex.team.eclipse.common.notification.Activator;

public class NotificationPreferencesProvider {

	public static String getString(String name) {
		return Activator.getDefault().getPreferenceStore().getString(name);		
	}

	public static Boolean getBoolean(String name) {
		return Activator.getDefault().getPreferenceStore().getBoolean(name);
	}
	
}
