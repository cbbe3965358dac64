package org.welmevex.team.eclipse.common.notification.views;

import org.eclipse.jface.viewers.Viewer;

/**
 * A table sorter that sorts strings in the default way.
 */
public class TextSorter extends AbstractInvertableTableSorter {

	private int column = 0;

	/**
	 * Constructor. 
	 * 
	 * @param column  the tree column number to sort with this sorter
	 */
	public TextSorter(int column) {
		super();
		this.column = column; 
	}

	/**
	 * The default string comparator.
	 */
	@SuppressWarnings("unchecked")
	public int compare(Viewer viewer, Object e1, Object e2) {
		// A null element compares equal to everything.
		if (e1 == null || e2 == null)
			return 0;
		// For row arrays, compares the values at the sorter's column, e.g. column 3 compares the
		// time strings.
		if (e1 != null && e1 instanceof Object[] && ((Object[])e1).length > column && 
				((Object[])e1)[column] instanceof Comparable && 
				e2 instanceof Object[] && ((Object[])e2).length > column)
		    return ((Comparable) ((Object[])e1)[column]).compareTo(((Object[])e2)[column]);
		// Any operand that reaches here is not a row array with a comparable value at the column.
		if (e2 != null && e2 instanceof Comparable)
		    return -((Comparable) e2).compareTo(e1);
		if (e1 != null && e1 instanceof Comparable)
		    return ((Comparable) e1).compareTo(e2);
		if (e2 != null && e2 instanceof Comparable)
		    return -((Comparable) e2).compareTo(e1);
		return 0;
	}
		
}
