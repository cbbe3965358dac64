package org.welmevex.team.eclipse.common.notification.views;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;

/**
 * A table sorter that sorts in ascending order and whose inverse sorts the same rows in
 * descending order.
 */
public abstract class AbstractInvertableTableSorter extends InvertableSorter {

	private final InvertableSorter inverse = new InvertableSorter() {

		public int compare(Viewer viewer, Object e1, Object e2) {
			// The arguments are swapped, so every comparison gives the opposite sign.
			return AbstractInvertableTableSorter.this.compare(viewer, e2, e1);
		}

		InvertableSorter getInverseSorter() {
			// Inverting twice gives back the original sorter object, so toggling alternates
			// between two fixed instances.
			return AbstractInvertableTableSorter.this;
		}

		public int getSortDirection() {
			return SWT.DOWN;
		}
	};

	InvertableSorter getInverseSorter() {
		return inverse;
	}

	public int getSortDirection() {
		return SWT.UP;
	}
}
