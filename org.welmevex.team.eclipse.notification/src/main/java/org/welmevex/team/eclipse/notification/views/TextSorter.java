/*
 * Orders table rows by the cell at one fixed column index, using that cell's natural ordering.
 */
package org.welmevex.team.eclipse.notification.views;

import org.eclipse.jface.viewers.Viewer;

public class TextSorter extends AbstractInvertableTableSorter
{
	private int column = 0;

	public TextSorter(int column)
	{
		super();
		this.column = column;
	}

	public int compare(Viewer viewer, Object e1, Object e2)
	{
		// A null on either side counts as equal.
		if (e1 == null || e2 == null)
			return 0;

		if (e1 != null && e1 instanceof Object[]
				&& ((Object[])e1).length > column
				&& ((Object[])e1)[column] instanceof Comparable
				&& e2 instanceof Object[] && ((Object[])e2).length > column)
		{
			// For string rows built with column 3, this compares the two timestamp texts.
			return ((Comparable)((Object[])e1)[column])
					.compareTo(((Object[])e2)[column]);
		}
		else if (e2 != null && e2 instanceof Comparable)
		{
			// Otherwise the whole elements are compared, negating e2's result to keep e1-versus-e2
			// order.
			return -((Comparable)e2).compareTo(e1);
		}
		else if (e1 != null && e1 instanceof Comparable)
		{
			return ((Comparable)e1).compareTo(e2);
		}
		else if (e2 != null && e2 instanceof Comparable)
		{
			return -((Comparable)e2).compareTo(e1);
		}
		return 0;
	}
}
