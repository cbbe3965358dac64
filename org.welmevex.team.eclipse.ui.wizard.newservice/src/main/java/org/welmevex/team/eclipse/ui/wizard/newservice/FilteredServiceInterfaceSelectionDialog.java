package org.welmevex.team.eclipse.ui.wizard.newservice;

import java.util.Comparator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.FilteredItemsSelectionDialog;

/**
 * The Class FilteredServiceInterfaceSelectionDialog.
 */
public class FilteredServiceInterfaceSelectionDialog extends
        FilteredItemsSelectionDialog {

    /**
     * Instantiates a new filtered service interface selection dialog.
     *
     * @param shell the shell
     */
    public FilteredServiceInterfaceSelectionDialog(Shell shell) {
        // The dialog is created on the given shell with the single-selection default of the base
        // dialog.
        super(shell);
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.dialogs.FilteredItemsSelectionDialog#createExtendedContentArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createExtendedContentArea(Composite parent) {
        // Returning null adds no extra area below the item list.
        return null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.dialogs.FilteredItemsSelectionDialog#getDialogSettings()
     */
    @Override
    protected IDialogSettings getDialogSettings() {
        // Fresh settings on each call, so no dialog state such as history or size is kept between
        // openings.
        return new DialogSettings("FilteredServiceInterfaceSelectionDialog");
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.dialogs.FilteredItemsSelectionDialog#validateItem(java.lang.Object)
     */
    @Override
    protected IStatus validateItem(Object item) {
        // Items are not validated by this class; the result is passed back to the base dialog
        // unchanged.
        return null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.dialogs.FilteredItemsSelectionDialog#createFilter()
     */
    @Override
    protected ItemsFilter createFilter() {
        // The filter is where the base dialog matches typed patterns against items; here null is
        // returned.
        return null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.dialogs.FilteredItemsSelectionDialog#getItemsComparator()
     */
    @Override
    protected Comparator getItemsComparator() {
        // Ordering of listed items depends on this comparator; here null is returned.
        return null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.dialogs.FilteredItemsSelectionDialog#fillContentProvider(org.eclipse.ui.dialogs.FilteredItemsSelectionDialog.AbstractContentProvider, org.eclipse.ui.dialogs.FilteredItemsSelectionDialog.ItemsFilter, org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    protected void fillContentProvider(AbstractContentProvider contentProvider,
            ItemsFilter itemsFilter, IProgressMonitor progressMonitor)
            throws CoreException {
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.dialogs.FilteredItemsSelectionDialog#getElementName(java.lang.Object)
     */
    @Override
    public String getElementName(Object item) {
        // The base dialog uses this name for matching and display; here null is returned for every
        // item.
        return null;
    }

}
