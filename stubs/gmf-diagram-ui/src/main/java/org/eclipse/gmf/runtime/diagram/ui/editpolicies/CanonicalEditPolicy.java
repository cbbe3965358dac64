/*
 * STAND-IN for GMF Diagram UI (org.eclipse.gmf.runtime.diagram.ui), which is not on Maven Central:
 * only the members that the WelmeVex plug-ins call, on the real GEF and GMF notation types.
 */
package org.eclipse.gmf.runtime.diagram.ui.editpolicies;

import org.eclipse.gef.editpolicies.AbstractEditPolicy;

/**
 * The policy that keeps the views of its host in step with the semantic model.
 */
public class CanonicalEditPolicy extends AbstractEditPolicy {

	/**
	 * Brings the host's views up to date: here, refreshes the host edit part.
	 */
	public void refresh() {
		getHost().refresh();
	}
}
