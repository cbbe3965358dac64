package org.welmevex.team.eclipse.ui.wizard;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

/**
 * A wizard page whose control is the one that createControlImpl returns.
 */
public abstract class AbstractVerifiedWizardPage extends WizardPage {

	protected AbstractVerifiedWizardPage(String pageName) {
		super(pageName);
	}

	@Override
	public void createControl(Composite parent) {
		// Subclasses build their widgets in createControlImpl, and the composite it returns
		// becomes this page's control.
		setControl(createControlImpl(parent));
	}

	protected abstract Composite createControlImpl(Composite parent);
}
