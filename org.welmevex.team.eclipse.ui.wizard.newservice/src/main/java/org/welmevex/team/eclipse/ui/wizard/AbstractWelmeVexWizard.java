package org.welmevex.team.eclipse.ui.wizard;

import org.eclipse.jface.wizard.Wizard;

/**
 * Base class of the WelmeVex wizards.
 */
public abstract class AbstractWelmeVexWizard extends Wizard {
}
