package org.welmevex.team.eclipse.common.notification.preferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.welmevex.team.eclipse.common.notification.Activator;
import org.welmevex.team.eclipse.common.notification.preferences.api.PreferenceConstants;

/**
 * This class represents a preference page that is contributed to the
 * Preferences dialog. By subclassing <samp>FieldEditorPreferencePage</samp>, we can
 * use the field support built into JFace that allows us to create a page that
 * is small and knows how to save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They are stored in the
 * preference store that belongs to the main plug-in class. That way,
 * preferences can be accessed directly via the preference store.
 */
public class NotificationPreferencePage extends FieldEditorPreferencePage
		implements IWorkbenchPreferencePage {

	public NotificationPreferencePage() {
		super(GRID);
		// The page edits this plug-in's preference store, the same one
		// NotificationPreferencesProvider and NotificationView read; Activator.getDefault must be
		// non-null here.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription("WelmeVex Notification Configuration");
	}

	/**
	 * Creates the field editors.
	 */
	public void createFieldEditors() {
		// Each field's key must match a PreferenceConstants name, or the stored value is written
		// under a key nothing reads.
		addField(new BooleanFieldEditor(PreferenceConstants.FILTER_BY_OPEN_PROJECTS,
		                                "&Notification only on open models",
		                                getFieldEditorParent()));		
		addField(new BooleanFieldEditor(PreferenceConstants.POPUP_NOTIFICATION,
				"&Open popup window for each notification",
				getFieldEditorParent()));		
		// The regex text is only stored here; this page does not check that it compiles.
		addField(new StringFieldEditor(PreferenceConstants.REGEXP_NOTIFICATION,
				"&Regex filter:",
				getFieldEditorParent()));		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}
	
}
