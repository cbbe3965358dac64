/*
 * STAND-IN for GMF Diagram UI (org.eclipse.gmf.runtime.diagram.ui), which is not on Maven Central:
 * only the members that the WelmeVex plug-ins call, on the real GEF and GMF notation types.
 */
package org.eclipse.gmf.runtime.diagram.ui.parts;

import org.eclipse.ui.IWorkbenchPart;

/**
 * A workbench part that shows a diagram.
 */
public interface IDiagramWorkbenchPart extends IWorkbenchPart {

	IDiagramGraphicalViewer getDiagramGraphicalViewer();
}
