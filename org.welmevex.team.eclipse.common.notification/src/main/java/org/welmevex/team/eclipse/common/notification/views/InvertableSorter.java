package org.welmevex.team.eclipse.common.notification.views;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * A <code>ViewerSorter</code> that knows how to invert itself.
 */
abstract class InvertableSorter extends ViewerSorter {

	/**
	 * Compares two objects.
	 */
    @SuppressWarnings("unchecked")
	public abstract int compare(Viewer viewer, Object e1, Object e2);

	/**
	 * Returns the inverse of this sorter.
	 *  
	 * @return  the inverse of this sorter
	 */
	abstract InvertableSorter getInverseSorter();

	/**
	 * Returns the sort direction.
	 *  
	 * @return <code>SWT.UP</code> if this sorter sorts in ascending order, and
	 * <code>SWT.DOWN</code> if this sorter sorts in descending order
	 */
	public abstract int getSortDirection();
	
}
