package org.welmevex.team.eclipse.notification.views;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Sorts a table viewer by one column when its header is clicked; a click on the header of the
 * column the table is sorted by inverts the order.
 */
public class TableSortSelectionListener implements SelectionListener
{

	private final TableViewer viewer;
	private final TableColumn column;
	private final InvertableSorter defaultSorter;
	private final boolean keepDirection;
	private InvertableSorter currentSorter;

	/**
	 * @param defaultDirection SWT.UP or SWT.DOWN, the order of the first sort by this column
	 * @param keepDirection whether sorting by this column again takes the order it had last
	 *            rather than the default one
	 */
	public TableSortSelectionListener(TableViewer viewer, TableColumn column, AbstractInvertableTableSorter sorter,
			int defaultDirection, boolean keepDirection)
	{
		this.viewer = viewer;
		this.column = column;
		// SWT.DOWN starts from the inverse sorter; any other value, SWT.UP included, starts from
		// the given sorter unchanged.
		this.defaultSorter = defaultDirection == SWT.DOWN ? sorter.getInverseSorter() : sorter;
		this.currentSorter = defaultSorter;
		this.keepDirection = keepDirection;
		// Constructing the listener is enough to hook it to the column header; no separate
		// registration is needed.
		column.addSelectionListener(this);
	}

	/**
	 * Sorts the viewer by this column and shows the column and the direction in the header.
	 */
	public void chooseColumnForSorting()
	{
		// With keepDirection false, coming back from another column always restarts in the default
		// order.
		if (!keepDirection)
		{
			currentSorter = defaultSorter;
		}
		sort();
	}

	public void widgetSelected(SelectionEvent e)
	{
		// Only a click on the column the table is already sorted by inverts the order. A click on
		// any other column makes this one the sort column.
		if (viewer.getTable().getSortColumn() == column)
		{
			currentSorter = currentSorter.getInverseSorter();
			sort();
		}
		else
		{
			chooseColumnForSorting();
		}
	}

	public void widgetDefaultSelected(SelectionEvent e)
	{
		widgetSelected(e);
	}

	private void sort()
	{
		// The header arrow and the comparator come from the same sorter, so the shown direction
		// always matches the row order.
		viewer.getTable().setSortColumn(column);
		viewer.getTable().setSortDirection(currentSorter.getSortDirection());
		viewer.setComparator(currentSorter);
	}
}
