/*
 * Keys under which the notification preference page stores its settings; FilterHelper reads two of
 * them back.
 */
package org.welmevex.team.eclipse.notification.preferences;

/**
 * Constant definitions for plugin preferences
 */
public class PreferenceConstants {

	public static final String FILTER_BY_OPEN_PROJECTS = "WELMEVEX_filter_by_open_projects";
	public static final String POPUP_NOTIFICATION = "WELMEVEX_popup_notification";
	public static final String REGEXP_NOTIFICATION = "WELMEVEX_regexp_notification";

}
