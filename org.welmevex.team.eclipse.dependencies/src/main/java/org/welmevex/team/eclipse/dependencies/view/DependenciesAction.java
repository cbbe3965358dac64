/*
 * Records the element a workbench selection points at and, when the action runs, opens the
 * dependencies view with that element as its input. selectionChanged keeps the first element of
 * the latest structured selection when it is a RepositoryFile, IFile or EObject. run then shows
 * the view and hands the element to the view's table viewer, which queries the repository for
 * incoming references.
 */
package org.welmevex.team.eclipse.dependencies.view;

import org.eclipse.core.resources.IFile;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.welmevex.team.eclipse.ui.repository.model.RepositoryFile;

public class DependenciesAction implements IActionDelegate {

	private static final String VIEW_ID = "org.welmevex.team.eclipse.dependencies.view.DependenciesView";
	
	/**
	 * Stays null until a matching selection arrives; run then passes null to the viewer, which
	 * shows a single "not connected" row.
	 */
	private Object selectedElement;
	private DependenciesView view;

	@Override
	public void run(IAction action) {
		try {
            // showView creates the view part if it is not open, so getViewer is set by the time
            // setInput runs.
            view = (DependenciesView)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(VIEW_ID);
            view.getViewer().setInput(selectedElement);
        } catch (PartInitException e) {
            e.printStackTrace();
        }
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		
		// findView returns null when the view is not open; the selection is recorded either way.
		view = (DependenciesView)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(VIEW_ID);
		
		if (view != null) {
			if (selection instanceof IStructuredSelection) {
				Object object = ((IStructuredSelection) selection).getFirstElement();
			
				// Other types or non-structured selections leave selectedElement unchanged.
				if (object instanceof RepositoryFile || object instanceof IFile || object instanceof EObject) {
					selectedElement = object;
				}
			}
		} else {
			if (selection instanceof IStructuredSelection) {
				Object object = ((IStructuredSelection) selection).getFirstElement();

				if (object instanceof RepositoryFile || object instanceof IFile || object instanceof EObject) {
					selectedElement = object;
				}
			}
		}
	}
}
