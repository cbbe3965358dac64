/*
 * Base for table sorters that report their sort direction and can supply a sorter for the opposite
 * order.
 */
package org.welmevex.team.eclipse.notification.views;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

abstract class InvertableSorter extends ViewerSorter
{
	abstract InvertableSorter getInverseSorter();

	public abstract int getSortDirection();

	public abstract int compare(Viewer viewer, Object e1, Object e2);
}
