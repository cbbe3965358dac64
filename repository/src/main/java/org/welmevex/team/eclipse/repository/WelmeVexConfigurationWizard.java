/*
 * Team share wizard that connects a project to a location in the WelmeVex repository. init stores
 * the project, the single page offers an editable location, and performFinish maps the project to
 * WelmeVexRepositoryProvider and stores the text as the WELMEVEX_REPO_LOC persistent property.
 * WelmeVexRepositoryProvider and WelmeVexUriConverter read that property. init has to run before
 * the page control is created, because the control reads the project's name.
 */
package org.welmevex.team.eclipse.repository;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.ui.IConfigurationWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Team > Share Project... page: connects a project to its location in the WelmeVex repository.
 */
public class WelmeVexConfigurationWizard extends Wizard implements IConfigurationWizard {

	private IProject project;
	/**
	 * This field is set only when the page control is created, and performFinish reads it.
	 */
	private Text locationText;

	@Override
	public void init(IWorkbench workbench, IProject project) {
		this.project = project;
		setWindowTitle("Share Project");
	}

	@Override
	public void addPages() {
		addPage(new WizardPage("location", "WelmeVex Repository", null) {
			@Override
			public void createControl(Composite parent) {
				Composite composite = new Composite(parent, SWT.NONE);
				composite.setLayout(new GridLayout(2, false));
				new Label(composite, SWT.NONE).setText("Repository location:");
				locationText = new Text(composite, SWT.BORDER);
				locationText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				// The default location is the repository base, then "/repository/", then the
				// project name: base B and project p give "B/repository/p".
				locationText.setText(RepositoryLocationHelper.getPropertyRepositoryLocation() + "/repository/" + project.getName());
				setControl(composite);
			}
		});
	}

	@Override
	public boolean performFinish() {
		try {
			// The provider is mapped first; if mapping fails, no location is stored.
			RepositoryProvider.map(project, WelmeVexRepositoryProvider.ID);
			project.setPersistentProperty(WelmeVexRepositoryProvider.WELMEVEX_REPO_LOC, locationText.getText());
			return true;
		} catch (CoreException e) {
			ErrorDialog.openError(getShell(), "Share Project", null, e.getStatus());
			// Returning false keeps the wizard open after the error is shown.
			return false;
		}
	}
}
