package org.welmevex.team.eclipse.notification.preferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.welmevex.team.eclipse.notification.Activator;

/**
 * This class represents a preference page that is contributed to the
 * Preferences dialog. By subclassing <samp>FieldEditorPreferencePage</samp>, we
 * can use the field support built into JFace that allows us to create a page
 * that is small and knows how to save, restore and apply itself.
 *
 * <p>
 * This page is used to modify preferences only. They are stored in the
 * preference store that belongs to the main plug-in class. That way,
 * preferences can be accessed directly via the preference store.
 * </p>
 */

public class NotificationPreferencePage extends FieldEditorPreferencePage
		implements IWorkbenchPreferencePage
{

	/**
	 * Needs the plug-in to be started, because the preference store comes from
	 * Activator.getDefault(). FilterHelper and NotificationView read the values saved here.
	 */
	public NotificationPreferencePage()
	{
		super(GRID);
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription("WelmeVex Notification Configuration");
	}

	/**
	 * Creates the field editors. Field editors are abstractions of the common
	 * GUI blocks needed to manipulate various types of preferences. Each field
	 * editor knows how to save and restore itself.
	 */
	public void createFieldEditors()
	{
		// When set, FilterHelper keeps only URLs that begin with the repository location of an
		// existing, open project.
		addField(new BooleanFieldEditor(PreferenceConstants.FILTER_BY_OPEN_PROJECTS, 
				"&Notification only on open models", getFieldEditorParent()));

		addField(new BooleanFieldEditor(PreferenceConstants.POPUP_NOTIFICATION, 
				"&Open popup window for each notification", getFieldEditorParent()));

		// A Java regular expression that the whole URL must match (String.matches), not just a
		// part of it. To match a fragment, surround it with .* as in ".*models.*".
		addField(new StringFieldEditor(PreferenceConstants.REGEXP_NOTIFICATION, 
				"&Regex filter:", getFieldEditorParent()));
	}

	public void init(IWorkbench workbench)
	{
	}
	
}
