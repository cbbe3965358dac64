/*
 * Keys under which NotificationPreferencePage stores its three settings; NotificationView reads
 * the popup key, and NotificationPreferencesProvider reads values by key.
 */
package org.welmevex.team.eclipse.common.notification.preferences.api;

/**
 * Constant definitions for plug-in preferences
 */
public class PreferenceConstants {

	public static final String FILTER_BY_OPEN_PROJECTS = "WELMEVEX_filter_by_open_projects";
	public static final String POPUP_NOTIFICATION = "WELMEVEX_popup_notification";
	public static final String REGEXP_NOTIFICATION = "WELMEVEX_regexp_notification";

}
