/*
 * Lets the user switch three boolean options on or off, each kept in the plugin's preference store
 * under a key from PreferenceConstants. The framework builds the three checkboxes in
 * createFieldEditors. Each later value change sends the page to checkState, which allows only some
 * combinations of the three and marks the page invalid otherwise.
 */
package org.welmevex.team.eclipse.changemodelnotification.preferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.welmevex.team.eclipse.changemodelnotification.Activator;

public class InteractiveModePreferencePage extends FieldEditorPreferencePage implements  IWorkbenchPreferencePage {
	
	private BooleanFieldEditor commitOnSaveEditor;
	private BooleanFieldEditor automaticLockUnlockEditor;
	private BooleanFieldEditor interactiveModelingEditor;
	
	

	public InteractiveModePreferencePage() {
		super(FieldEditorPreferencePage.GRID);
		this.setPreferenceStore(Activator.getDefault().getPreferenceStore());
		this.setDescription("WelmeVex Interactive Modeling Configuration");
	}

	@Override
	public void createFieldEditors() {
		// These three fields are assigned only here and read by checkState, so checkState must not
		// run before this method.
		interactiveModelingEditor = new BooleanFieldEditor(PreferenceConstants.AUTOMATIC_UPDATE, "Enable interactive modeling", this.getFieldEditorParent());
		addField(interactiveModelingEditor);
				
		commitOnSaveEditor =new BooleanFieldEditor(PreferenceConstants.COMMIT_ON_SAVE, "Commit changes after save \n default: commit changes after each transaction", this.getFieldEditorParent());
		addField(commitOnSaveEditor);
		
		automaticLockUnlockEditor = new BooleanFieldEditor(PreferenceConstants.AUTOMATIC_LOCK_UNLOCK, "Automatic lock and unlock of elements", this.getFieldEditorParent());
		addField(automaticLockUnlockEditor);
	}
	
	@Override
	protected void checkState() {
		super.checkState();
		
		// Rejects commit-on-save or automatic lock while interactive modeling is off, and rejects
		// automatic lock without commit-on-save while it is on; e.g. (interactive, commit, lock) =
		// (on, off, on) is invalid, while (on, on, on) is valid.
		if (!interactiveModelingEditor.getBooleanValue() && (commitOnSaveEditor.getBooleanValue() || automaticLockUnlockEditor.getBooleanValue())){
			setValid(false);
		} else if (interactiveModelingEditor.getBooleanValue() && (!commitOnSaveEditor.getBooleanValue() && automaticLockUnlockEditor.getBooleanValue())) {
			setValid(false);
		}
		else {
			setValid(true);
		}
	}
	
	@Override
	public void init(IWorkbench workbench) {

	}
	
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Value changes only re-run checkState; all other events, such as validity changes, go to
		// the superclass.
		if(event.getProperty().equals(FieldEditor.VALUE)) {
			checkState();
		}
		else {
			super.propertyChange(event);
		}
	}
}
