package org.welmevex.team.eclipse.notification.views;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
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
import org.eclipse.ui.progress.UIJob;
import org.welmevex.core.lib.notification.INotificationListener;
import org.welmevex.core.lib.notification.NotificationListenerManager;
import org.welmevex.team.eclipse.notification.Activator;

/**
 * View listing the model notifications received from the WelmeVex, one row
 * per notification with model URL, notification type and time of arrival.
 */

public class NotificationView extends ViewPart implements
		INotificationListener
{

	/**
	 * The ID of the view as specified by the extension.
	 */
	public static final String VIEW_ID = "org.welmevex.team.eclipse.notification.views.NotificationView";

	private TableViewer viewer;

	private Action togglePopupAction;

	private Action synchronizeModelAction;

	private Action doubleClickAction;
	
	private static NotificationView currentNotificationView = null;

	private static boolean listening = false;

	/**
	 * Static, so rows outlive any single view and are shared by all of them. Each row is {marker,
	 * url, type, time}, and the indexes match table columns 0 to 3. Filled from the notification
	 * thread and read on the UI thread.
	 */
	public static List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());
	
	public static void addMessage(String url, String type)
	{
		if (FilterHelper.filter(url)) {
			// The first cell is empty and fills the "!" column. The time is year-month-day plus
			// hours, minutes, seconds and milliseconds, so its text sorts in time order.
			messages.add(new String[] {
				"", url, type, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())
			});
			
			// Rows are stored even when no view is open. A view created later shows them because
			// the content provider reads the whole list.
			if (currentNotificationView != null)
			{
				// SWT widgets may only be touched on the UI thread, so the refresh and popup run
				// in a UIJob. The job name is also the popup text, through getName().
				final UIJob uiJob = new UIJob("Model " + url + " has been updated.")
				{
					public IStatus runInUIThread(IProgressMonitor monitor)
					{
						// The view may have been closed since.
						if (currentNotificationView == null)
							return Status.OK_STATUS;
						currentNotificationView.viewer.refresh();
						if(checked && currentNotificationView != null)
							MessageDialog.openInformation(currentNotificationView.getViewSite().getShell(), "Notification View", getName());
	
						return Status.OK_STATUS;
					}
				};
				uiJob.schedule();
			}
		}
	}
	
	class ViewContentProvider implements IStructuredContentProvider
	{
		public void inputChanged(Viewer v, Object oldInput,
				Object newInput)
		{
		}

		public void dispose()
		{
		}

		/**
		 * Returns a new array of every stored row. The viewer input is not used.
		 */
		public Object[] getElements(Object parent)
		{
			return messages.toArray();
		}
	}

	class ViewLabelProvider extends LabelProvider implements
			ITableLabelProvider
	{
		public String getColumnText(Object obj, int index)
		{
			// obj is one String[] row, and index is the table column number.
			return getText(((String[]) obj)[index]);
		}

		public Image getColumnImage(Object obj, int index)
		{
			return null;
		}

		public Image getImage(Object obj)
		{
			return null;
		}
	}

	class NameSorter extends ViewerSorter
	{
	}

	/**
	 * The constructor.
	 */
	public NotificationView()
	{
		// Only the most recently constructed view gets the refreshes that addMessage schedules.
		currentNotificationView = this;
		NotificationListenerManager nManager = Activator.getDefault()
				.getNotificationListenerManager();
		
		// The view is registered as a listener only if a manager existed when the plug-in started.
		// Only the first view is registered, for good: addMessage is static, so that one listener
		// stores each row once, whether a view is open or not.
		if(nManager != null && !listening) {
			nManager.addNotificationListener(this);
			listening = true;
		}
	}
	
	/**
	 * This is a callback that will allow us to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent)
	{
		Table table = new Table(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		final GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalSpan = 3;
		table.setLayoutData(gridData);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		// Column positions must match the row layout built in addMessage.
		TableColumn column = new TableColumn(table, SWT.CENTER,0);
		column.setText("!");
		column.setWidth(20);
		column = new TableColumn(table, SWT.LEFT,1);
		column.setText("Model");
		column.setWidth(400);
		column = new TableColumn(table, SWT.LEFT,2);
		column.setText("Type");
		column.setWidth(100);
		column = new TableColumn(table, SWT.CENTER,3);
		column.setText("Time");
		column.setWidth(120);
		
		viewer = new TableViewer(table);
		viewer.setUseHashlookup(true);
		viewer.setContentProvider(new ViewContentProvider());
		viewer.setLabelProvider(new ViewLabelProvider());
		
		// The content provider ignores the input. Setting a non-null input is what makes the first
		// fetch of rows happen.
		viewer.setInput(getViewSite());

		// Create the help context id for the viewer's control
		PlatformUI.getWorkbench().getHelpSystem().setHelp(viewer.getControl(),
				"org.welmevex.team.eclipse.notification.viewer");
		makeActions();
		hookContextMenu();
		hookDoubleClickAction();
		contributeToActionBars();
		// column now refers to the last column created, "Time" (index 3). The rows start sorted by
		// its text, in descending order.
		TableSortSelectionListener sortListener = new TableSortSelectionListener(viewer, column, new TextSorter(3), SWT.DOWN, true);
		sortListener.chooseColumnForSorting();
	}

	private void hookContextMenu()
	{
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied and rebuilt through fillContextMenu each time it opens.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener()
		{
			public void menuAboutToShow(IMenuManager manager)
			{
				NotificationView.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registering the menu lets other plug-ins add entries at the "additions" separator.
		getSite().registerContextMenu(menuMgr, viewer);
	}

	private void contributeToActionBars()
	{
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
		bars.getToolBarManager().update(true);
	}

	private void fillLocalPullDown(IMenuManager manager)
	{
		manager.add(togglePopupAction);
		manager.add(new Separator());
		manager.add(synchronizeModelAction);
	}

	private void fillContextMenu(IMenuManager manager)
	{
		manager.add(synchronizeModelAction);
		// Other plug-ins can contribute there actions here
		manager.add(new Separator("additions"));
	}

	private void fillLocalToolBar(IToolBarManager manager)
	{
		manager.add(togglePopupAction);
	}
	
	/**
	 * Read once from the popup preference when the class loads, and shared by all views. The
	 * toolbar toggle changes only this field, not the stored preference.
	 */
	static public boolean checked = Activator.getDefault().getPreferenceStore().getBoolean("WELMEVEX_popup_notification");
	private void makeActions()
	{
		togglePopupAction = new Action("Enable PopUp", Action.AS_CHECK_BOX) {
			public void run()
			{
				// Flips the shared flag so that scheduled jobs see the new value, then shows that
				// value in the check state.
				checked = !checked;
				setChecked(checked);
			}};
		togglePopupAction.setChecked(checked);
		togglePopupAction.setText("Enable PopUp");
		togglePopupAction.setToolTipText("Action 1 tooltip");
		togglePopupAction.setImageDescriptor(PlatformUI.getWorkbench()
				.getSharedImages().getImageDescriptor(
						ISharedImages.IMG_OBJS_INFO_TSK));
		synchronizeModelAction = new Action()
		{
			public void run()
			{
				showMessage("Synchronize Model");
			}
		};
		synchronizeModelAction.setText("Synchronize Model");
		synchronizeModelAction
				.setToolTipText("Synchronizes the local model information with the repository");
		synchronizeModelAction.setImageDescriptor(PlatformUI.getWorkbench()
				.getSharedImages().getImageDescriptor(
						ISharedImages.IMG_OBJS_INFO_TSK));
		doubleClickAction = new Action()
		{
			public void run()
			{
				ISelection selection = viewer.getSelection();
				// The selection from a TableViewer is structured, so this cast holds.
				Object obj = ((IStructuredSelection) selection)
						.getFirstElement();
				showMessage("Double-click detected on " + String.join(" ", (String[]) obj).trim());
			}
		};
	}

	private void hookDoubleClickAction()
	{
		viewer.addDoubleClickListener(new IDoubleClickListener()
		{
			public void doubleClick(DoubleClickEvent event)
			{
				doubleClickAction.run();
			}
		});
	}

	private void showMessage(String message)
	{
		MessageDialog.openInformation(viewer.getControl().getShell(),

		"Notification View", message);
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus()
	{
		viewer.getControl().setFocus();
	}

	/**
	 * A closed view gets no more refreshes.
	 */
	public void dispose()
	{
		if (currentNotificationView == this)
			currentNotificationView = null;
		super.dispose();
	}

	/**
	 * The mode is shown in the "Type" column. user and sessionID are not displayed.
	 */
	public void notification(String url, String mode, String user, String sessionID)
	{
		addMessage(url, mode);
	}

	public void commitChangeModelNotification(String modelUri,
			String messageID, String changeModelContent)
	{
	}

}
