/*
 * STAND-IN for GMF Diagram UI (org.eclipse.gmf.runtime.diagram.ui), which is not on Maven Central:
 * only the members that the WelmeVex plug-ins call, on the real GEF and GMF notation types.
 */
package org.eclipse.gmf.runtime.diagram.ui.editparts;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gmf.runtime.notation.View;

/**
 * An edit part of a diagram, showing a notation view.
 */
public interface IGraphicalEditPart extends GraphicalEditPart {

	View getNotationView();
}
