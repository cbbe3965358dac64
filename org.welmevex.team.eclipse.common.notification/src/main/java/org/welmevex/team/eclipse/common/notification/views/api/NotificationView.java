/*
 * Lists model notifications in a four-column table and can open a dialog for each one. The
 * constructor registers the view with the notification listener manager, records it in the static
 * currentNotificationView and loads an optional filter helper. Each notification goes through
 * addMessage, which checks the filter, appends a row to messages and queues a table refresh and
 * the optional popup on the UI thread. createPartControl builds the table, whose content provider
 * reads messages, and sorts it on the Time column. dispose unregisters the view and clears the
 * static reference.
 */
package org.welmevex.team.eclipse.common.notification.views.api;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.welmevex.core.lib.notification.INotificationListener;
import org.welmevex.team.eclipse.common.notification.Activator;
import org.welmevex.team.eclipse.common.notification.preferences.api.PreferenceConstants;
import org.welmevex.team.eclipse.common.notification.views.FilterHelperFactory;
import org.welmevex.team.eclipse.common.notification.views.TableSortSelectionListener;
import org.welmevex.team.eclipse.common.notification.views.TextSorter;

/**
 * Workbench view that lists model notifications received from the
 * notification listener manager, filtered by the contributed
 * {@link IFilterHelper}, and optionally shows a popup for each one.
 */

public class NotificationView extends ViewPart implements INotificationListener {
	public static final String VIEW_ID = "org.welmevex.team.eclipse.notification.views.NotificationView";

	/**
	 * Created only in createPartControl; setFocus and the refresh queued by addMessage assume the
	 * part control already exists.
	 */
	private TableViewer viewer;
	private Action togglePopupAction;
	private Action synchronizeModelAction;
	private Action doubleClickAction;
	/**
	 * Fixed once in the constructor from the first contributed viewfilter extension that has a
	 * configuration element.
	 */
	private final IFilterHelper filterHelper;
	/*
	 * The content provider class is responsible for
	 * providing objects to the view. It can wrap
	 * existing objects in adapters or simply return
	 * objects as-is. These objects may be sensitive
	 * to the current input of the view, or ignore
	 * it and always show the same content
	 * (like Task List, for example).
	 */
	 
	class ViewContentProvider implements IStructuredContentProvider {
		/**
		 * The input set in createPartControl is never read; rows always come from messages.
		 */
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}
		
		public void dispose() {
		}
		
		/**
		 * toArray on the synchronized list copies the rows under its lock, so a notification
		 * thread adding a row cannot disturb the array the viewer gets.
		 */
		public Object[] getElements(Object parent) {
			return messages.toArray();
		}
	}
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
		/**
		 * Each row is a String[] whose index matches the table column: 0 blank marker, 1 model
		 * URL, 2 type, 3 time; getText turns a null cell into an empty string.
		 */
		public String getColumnText(Object obj, int index) {
			return getText(((String[])obj)[index]);
		}
		public Image getColumnImage(Object obj, int index) {
			return null;
		}
		public Image getImage(Object obj) {
			return null;
		}
	}
	
	class NameSorter extends ViewerSorter {
	}

	/**
	 * Registration happens here, before createPartControl, so notification calls can reach the
	 * view before its table exists.
	 */
	public NotificationView() {
		currentNotificationView = this;
		// May be null when no filter is contributed; addMessage then shows every notification.
		filterHelper = new FilterHelperFactory().createFilterHelper();
		// Uses the manager the activator obtained in start; dispose removes this registration
		// again.
		Activator.getDefault().getNotificationListenerManager().addNotificationListener(this);
			
	}

	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		
		// The four columns added below must stay in the same order as the cells of the String[]
		// rows built in addMessage.
		Table t = new Table(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.grabExcessVerticalSpace = true;
		data.horizontalSpan = 3;
		t.setLayoutData(data);
		t.setLinesVisible(true);
		t.setHeaderVisible(true);
		int colIndex = 0;
        // colIndex runs from 0 to 3, so Time is the last column created and is still held in tc
        // when sorting is set up.
        TableColumn tc = new TableColumn(t, SWT.CENTER, colIndex++);
        tc.setText("!");
        tc.setWidth(20);
        tc = new TableColumn(t, SWT.LEFT, colIndex++);
        tc.setText("Model");
        tc.setWidth(400);
        tc = new TableColumn(t, SWT.LEFT, colIndex++);
        tc.setText("Type");
        tc.setWidth(100);
        tc = new TableColumn(t, SWT.CENTER, colIndex++);
        tc.setText("Time");
        tc.setWidth(120);
        
		viewer = new TableViewer(t);
        // String[] rows use identity equals and hashCode, so two notifications with identical text
        // stay separate elements in the hash lookup.
        viewer.setUseHashlookup(true);
		viewer.setContentProvider(new ViewContentProvider());
		viewer.setLabelProvider(new ViewLabelProvider());
		viewer.setInput(getViewSite());

		// Create the help context id for the viewer's control
		PlatformUI.getWorkbench().getHelpSystem().setHelp(viewer.getControl(), "org.welmevex.team.eclipse.notification.viewer");
		// Actions are created first because the menu, toolbar and double-click methods that follow
		// read the action fields.
		makeActions();
		hookContextMenu();
		hookDoubleClickAction();
		contributeToActionBars();
		
		// sort by the time column
		TableSortSelectionListener sortListener = new TableSortSelectionListener(viewer, tc, new TextSorter(3), SWT.DOWN, true);
		// The listener gets the Time column tc and a TextSorter that compares cell 3 of each row,
		// starting in the SWT.DOWN direction.
		sortListener.chooseColumnForSorting();
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied before every show, so menuAboutToShow must add the items again each
		// time through fillContextMenu.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				NotificationView.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registering with the viewer as selection provider lets other plug-ins add actions to the
		// additions group.
		getSite().registerContextMenu(menuMgr, viewer);
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
		// Forces the toolbar to be rebuilt so the toggle action added above is shown at once.
		bars.getToolBarManager().update(true);
	}

	private void fillLocalPullDown(IMenuManager manager) {
		manager.add(togglePopupAction);
		manager.add(new Separator());
		manager.add(synchronizeModelAction);
	}

	private void fillContextMenu(IMenuManager manager) {
		manager.add(synchronizeModelAction);
		// Other plug-ins can contribute there actions here
		manager.add(new Separator("additions"));
	}
	
	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(togglePopupAction);
	}

	/**
	 * Static, so it is read from the preference store once, when the class is first initialized,
	 * and is shared by every view; toggling changes only this field and never writes back to the
	 * store.
	 */
	public static boolean checked = Activator.getDefault().getPreferenceStore().getBoolean(PreferenceConstants.POPUP_NOTIFICATION);
	
	private void makeActions() {
		togglePopupAction = new Action("Enable PopUp", IAction.AS_CHECK_BOX) {
			public void run() {
				// Flips the shared flag and mirrors the new state on the check box.
				checked = !checked;
				setChecked(checked);
			}
		};
		togglePopupAction.setChecked(checked);
		togglePopupAction.setText("Enable PopUp");
		togglePopupAction.setToolTipText("Action 1 tooltip");
		togglePopupAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().
			getImageDescriptor(ISharedImages.IMG_OBJS_INFO_TSK));
		
		synchronizeModelAction = new Action() {
			public void run() {
				showMessage("Synchronize Model");
			}
		};
		synchronizeModelAction.setText("Synchronize Model");
		synchronizeModelAction.setToolTipText("Synchronizes the local model information with the repository");
		synchronizeModelAction.setImageDescriptor(PlatformUI.getWorkbench().
				getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJS_INFO_TSK));
		
		doubleClickAction = new Action() {
			public void run() {
				ISelection selection = viewer.getSelection();
				((IStructuredSelection)selection).getFirstElement();
			}
		};
	}

	private void hookDoubleClickAction() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				doubleClickAction.run();
			}
		});
	}
	private void showMessage(String message) {
		MessageDialog.openInformation(
			viewer.getControl().getShell(),
			"Notification View",
			message);
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	/**
	 * A closed view receives no more notifications.
	 */
	public void dispose() {
		// Unregisters first so no further notification calls reach this view; the static reference
		// is cleared only if it still points here, so disposing an older view leaves a newer one
		// current.
		Activator.getDefault().getNotificationListenerManager().removeNotificationListener(this);
		if (currentNotificationView == this)
			currentNotificationView = null;
		super.dispose();
	}
	
	private static NotificationView currentNotificationView = null;
	public void notification(String url, String mode, String user, String sessionId) {
		// Only the URL and mode are shown; user and session id are dropped.
		addMessage(url, mode);
	}

	/**
	 * Filled from the notification thread and read by the content provider on the UI thread.
	 */
	public List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());
	
	/**
	 * The filter is asked with the URL and the display of the current view's shell; a rejected
	 * URL, or no current view, adds no row.
	 */
	public void addMessage(final String url, final String type) {
		if(currentNotificationView == null)
			return;
		if (currentNotificationView.filterHelper != null && !currentNotificationView.filterHelper.filter(url, 
				currentNotificationView.getSite().getShell().getDisplay())) 
			return;
		// The year-first time string sorts in time order, as TextSorter compares it as text.
		messages.add(new String[]{
				"",
				url,
				type,
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())});
		// Notifications can come from a non-UI thread, so the refresh and dialog are queued on the
		// display thread with asyncExec, which returns at once and never blocks the notifying
		// thread.
		currentNotificationView.getSite().getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				// The view may have been closed since.
				if (currentNotificationView == null)
					return;
				currentNotificationView.viewer.refresh();
				// The popup uses the value of checked when the runnable runs, not when the
				// notification arrived; the dialog is modal and holds the UI thread until closed.
				if(checked && currentNotificationView != null) {
					MessageDialog.openInformation(
							currentNotificationView.getViewSite().getShell(),
							"Notification View",
							"Model " + url + " has been updated.");		
				}
			}
		});
	}
	
/**
 * Change-commit notifications from the listener interface are ignored and never become table rows.
 */
public void commitChangeModelNotification(String modelUri, String messageID, String changeModelContent) {
	// DO NOTHING		
}

}
