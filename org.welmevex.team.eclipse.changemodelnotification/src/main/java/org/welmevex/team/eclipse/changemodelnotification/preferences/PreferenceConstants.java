package org.welmevex.team.eclipse.changemodelnotification.preferences;

/*
 * Contains constants needed for WelmeVex pre-defined string keys to be used for preferences.
 */
public class PreferenceConstants {
	/**
	 * Preference store keys. Changing a value orphans settings already stored under the old key.
	 */
	public static final String AUTOMATIC_UPDATE = "WELMEVEX_automatic_update";
	public static final String COMMIT_ON_SAVE = "WELMEVEX_commit_on_save";
	public static final String AUTOMATIC_LOCK_UNLOCK = "WELMEVEX_automatic_lock_unlock";
}
