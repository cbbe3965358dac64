/*
 * Drives the workbench's two notification views with changes posted over HTTP to the repository
 * server that TestSupport starts once for the run. Each change goes through commitChange, which
 * opens a session as another user and posts a change for a fresh model URL numbered by the shared
 * counter. The test then pumps the event loop with waitUntil until that URL shows up in a view's
 * table or message list. Both plug-ins' preferences and the static checked flag are reset after
 * every test, because all tests share the workbench, the views and the static count. The sorters,
 * the URL filter and the popup toggle are also checked directly.
 */
package org.welmevex.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welmevex.tests.TestSupport.location;
import static org.welmevex.tests.TestSupport.project;
import static org.welmevex.tests.TestSupport.waitUntil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.welmevex.team.eclipse.notification.Activator;
import org.welmevex.team.eclipse.notification.preferences.PreferenceConstants;
import org.welmevex.team.eclipse.notification.views.FilterHelper;
import org.welmevex.team.eclipse.notification.views.NotificationView;
import org.welmevex.team.eclipse.notification.views.TableSortSelectionListener;
import org.welmevex.team.eclipse.notification.views.TextSorter;
import org.welmevex.team.eclipse.repository.WelmeVexRepositoryProvider;

/**
 * The two notification views, fed by the notification stream of the repository server stand-in.
 */
public class NotificationTest {

	/**
	 * Id of the common plug-in's view, which the imported NotificationView class does not give.
	 */
	static final String COMMON_VIEW = "org.welmevex.team.eclipse.common.notification.views.api.NotificationView";

	static IPreferenceStore preferences = Activator.getDefault().getPreferenceStore();
	static IPreferenceStore commonPreferences = org.welmevex.team.eclipse.common.notification.Activator.getDefault()
			.getPreferenceStore();
	/**
	 * Numbers the model URLs. commitChange pre-increments it, so URLs stay distinct across all
	 * tests of the run, and dropsOnlyIn can predict the next one as count + 1.
	 */
	static int count;

	@BeforeAll
	public static void server() throws Exception {
		TestSupport.server();
	}

	@AfterEach
	public void defaults() {
		preferences.setToDefault(PreferenceConstants.REGEXP_NOTIFICATION);
		preferences.setToDefault(PreferenceConstants.FILTER_BY_OPEN_PROJECTS);
		commonPreferences.setToDefault(PreferenceConstants.REGEXP_NOTIFICATION);
		// NotificationView.checked is static, so its value would otherwise carry into the
		// following tests.
		NotificationView.checked = false;
	}

	@Test
	public void notificationsView() throws Exception {
		Table table = table(show(NotificationView.VIEW_ID));
		String url = commitChange();
		// rows renders each row as "url | type", so this waits for the update row of exactly this
		// change.
		waitUntil(() -> rows(table).contains(url + " | update"));
	}

	@Test
	public void commonNotificationsView() throws Exception {
		Table table = table(show(COMMON_VIEW));
		String url = commitChange();
		waitUntil(() -> rows(table).contains(url + " | update"));
	}

	/** Each preference page's regex acts on its own view only. */
	@Test
	public void eachStoreFiltersItsOwnView() throws Exception {
		show(NotificationView.VIEW_ID);
		org.welmevex.team.eclipse.common.notification.views.api.NotificationView common =
				(org.welmevex.team.eclipse.common.notification.views.api.NotificationView) show(COMMON_VIEW);
		// Runs once per store: a regex in the common store must drop a change only from the common
		// view's messages, then the reverse.
		dropsOnlyIn(commonPreferences, common.messages, NotificationView.messages);
		dropsOnlyIn(preferences, NotificationView.messages, common.messages);
	}

	/** A regex that every model URL but that of the next commitChange matches, set on store, drops that change from own only. */
	private static void dropsOnlyIn(IPreferenceStore store, List<String[]> own, List<String[]> other) throws Exception {
		store.setValue(PreferenceConstants.REGEXP_NOTIFICATION, "(?!.*/model" + (count + 1) + "\\.xmi$).*");
		String dropped = commitChange();
		// The second change passes the filter and gives the test something to wait for, since the
		// absence of the dropped change cannot itself be waited on.
		String shown = commitChange();
		waitUntil(() -> urls(own).contains(shown));
		assertFalse(urls(own).contains(dropped));
		// The other view still uses its default regex, so it lists the dropped change.
		assertTrue(urls(other).contains(dropped));
		store.setToDefault(PreferenceConstants.REGEXP_NOTIFICATION);
	}

	/** A closed view lets go of the notifications; opened again, it shows each one once. */
	@Test
	public void closedViewsLetGo() throws Exception {
		// Log listeners may be called off the UI thread while the test reads this list, so a
		// concurrent list is used.
		List<IStatus> errors = new CopyOnWriteArrayList<IStatus>();
		ILogListener log = (status, plugin) -> {
			if (status.getSeverity() == IStatus.ERROR) {
				errors.add(status);
			}
		};
		Platform.addLogListener(log);
		for (String id : List.of(NotificationView.VIEW_ID, COMMON_VIEW)) {
			// The view is shown first so that hideView gets a live part, and one change is then
			// committed while the view is closed.
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().hideView(show(id));
			commitChange();
			Table table = table(show(id));
			String url = commitChange();
			String next = commitChange();
			waitUntil(() -> rows(table).contains(next + " | update"));
			// Counting rows instead of checking contains catches a change that reaches the
			// reopened view more than once.
			assertEquals(1, Collections.frequency(rows(table), url + " | update"));
		}
		Platform.removeLogListener(log);
		// Any ERROR status logged while the views were closed and reopened fails the test.
		assertEquals(List.of(), errors);
	}

	@Test
	public void newestFirstAndTimeHeaderInverts() throws Exception {
		Table table = table(show(NotificationView.VIEW_ID));
		String first = commitChange();
		waitUntil(() -> rows(table).contains(first + " | update"));
		String second = commitChange();
		waitUntil(() -> rows(table).contains(second + " | update"));
		// The time column (index 3) starts descending, so the newer change is listed above the
		// older one.
		assertEquals(SWT.DOWN, table.getSortDirection());
		assertTrue(rows(table).indexOf(second + " | update") < rows(table).indexOf(first + " | update"));
		// A synthetic selection on the time header flips it to SWT.UP, which puts the older change
		// first.
		table.getColumn(3).notifyListeners(SWT.Selection, new Event());
		assertEquals(SWT.UP, table.getSortDirection());
		assertTrue(rows(table).indexOf(second + " | update") > rows(table).indexOf(first + " | update"));
	}

	@Test
	public void sortRules() {
		// TextSorter(1) compares cell 1 of String[] rows: "a" before "b" gives a negative result.
		TextSorter sorter = new TextSorter(1);
		assertTrue(sorter.compare(null, new String[] { "x", "a" }, new String[] { "x", "b" }) < 0);
		// When an element is not a String[] row, the comparison yields 0.
		assertEquals(0, sorter.compare(null, null, "b"));
		Shell shell = new Shell();
		TableViewer viewer = new TableViewer(shell);
		TableColumn name = new TableColumn(viewer.getTable(), SWT.LEFT);
		TableColumn time = new TableColumn(viewer.getTable(), SWT.LEFT);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setInput(new Object[] { new String[] { "b", "1" }, new String[] { "a", "2" } });
		TableSortSelectionListener byName = new TableSortSelectionListener(viewer, name, new TextSorter(0), SWT.UP, false);
		new TableSortSelectionListener(viewer, time, new TextSorter(1), SWT.DOWN, true);
		byName.chooseColumnForSorting();
		assertEquals(List.of("a", "b"), firstCells(viewer));
		// Row "a" has time "2" and row "b" has time "1". The first click on time uses its initial
		// DOWN, so "2" comes first and the order stays a, b. The second click flips time to UP,
		// giving b, a.
		time.notifyListeners(SWT.Selection, new Event());
		assertEquals(List.of("a", "b"), firstCells(viewer));
		time.notifyListeners(SWT.Selection, new Event());
		assertEquals(List.of("b", "a"), firstCells(viewer));
		// The first click on name sorts by its initial UP (a, b), and the second flips it to DOWN
		// (b, a).
		name.notifyListeners(SWT.Selection, new Event());
		name.notifyListeners(SWT.Selection, new Event());
		assertEquals(List.of("b", "a"), firstCells(viewer));
		// Back on time, the column resumes its last direction, UP, rather than flipping, so the
		// order stays b, a.
		time.notifyListeners(SWT.Selection, new Event());
		assertEquals(List.of("b", "a"), firstCells(viewer));
		assertEquals(SWT.UP, viewer.getTable().getSortDirection());
		// Back on name, the column starts again from its initial UP instead of its last DOWN, so
		// a, b returns. The two columns differ only in the last constructor argument.
		name.notifyListeners(SWT.Selection, new Event());
		assertEquals(List.of("a", "b"), firstCells(viewer));
		shell.dispose();
	}

	@Test
	public void filter() throws Exception {
		IProject shared = project("filtered");
		TestSupport.share(shared);
		String url = location() + "/repository/filtered/m.xmi";
		// With the default regex and FILTER_BY_OPEN_PROJECTS off, the URL is accepted.
		assertTrue(FilterHelper.filter(url));
		preferences.setValue(PreferenceConstants.REGEXP_NOTIFICATION, ".*/other/.*");
		assertFalse(FilterHelper.filter(url));
		preferences.setValue(PreferenceConstants.REGEXP_NOTIFICATION, ".*/filtered/.*");
		assertTrue(FilterHelper.filter(url));
		// With FILTER_BY_OPEN_PROJECTS on, the asserts expect the URL under the shared open
		// project to pass, and an unshared path to fail. The same URL also fails once the project
		// is closed, and again once its WELMEVEX_REPO_LOC property is cleared.
		preferences.setValue(PreferenceConstants.FILTER_BY_OPEN_PROJECTS, true);
		assertTrue(FilterHelper.filter(url));
		assertFalse(FilterHelper.filter(location() + "/repository/unshared/filtered/m.xmi"));
		shared.close(null);
		assertFalse(FilterHelper.filter(url));
		shared.open(null);
		shared.setPersistentProperty(WelmeVexRepositoryProvider.WELMEVEX_REPO_LOC, null);
		assertFalse(FilterHelper.filter(url));
	}

	@Test
	public void popupToggle() throws Exception {
		IViewPart view = show(NotificationView.VIEW_ID);
		// Item 0 of the view's toolbar is the popup toggle, which is unchecked by default.
		ActionContributionItem toggle = (ActionContributionItem) view.getViewSite().getActionBars().getToolBarManager().getItems()[0];
		assertFalse(toggle.getAction().isChecked());
		List<String> popups = new ArrayList<String>();
		// The closer is started before the toggle runs, so every popup opened during the waits is
		// captured.
		closePopups(popups);
		toggle.getAction().run();
		String url = commitChange();
		waitUntil(() -> popups.contains("Model " + url + " has been updated."));
		// The second run switches popups off. The test waits for the table row, so the missing
		// popup is checked only after the change has reached the view.
		toggle.getAction().run();
		String unseen = commitChange();
		waitUntil(() -> rows(table(view)).contains(unseen + " | update"));
		assertFalse(popups.stream().anyMatch(text -> text.contains(unseen)));
	}

	/** Posts a change model to the server as another client; answers the model's URL. */
	static String commitChange() throws Exception {
		String model = location() + "/repository/demo/model" + (++count) + ".xmi";
		// The body of the sessions response is used verbatim as the session id.
		String session = new String(post(location() + "/sessions?user=other", ""), StandardCharsets.UTF_8);
		post(location() + "/changes?model=" + URLEncoder.encode(model, StandardCharsets.UTF_8) + "&session=" + session
				+ "&messageId=other" + count, "<change/>");
		return model;
	}

	static byte[] post(String url, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		// Any status other than 200 fails the test here, before the response body is read.
		assertEquals(200, connection.getResponseCode());
		return connection.getInputStream().readAllBytes();
	}

	/** Closes every "Notification View" popup as it opens, keeping its text. */
	private static void closePopups(List<String> texts) {
		Display display = Display.getCurrent();
		// The timer re-arms itself every 50 ms and is never cancelled, so it keeps closing popups
		// for the rest of the run.
		display.timerExec(50, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if ("Notification View".equals(shell.getText())) {
						TestSupport.controls(shell, Label.class).forEach(label -> texts.add(label.getText()));
						shell.close();
					}
				}
				display.timerExec(50, this);
			}
		});
	}

	static IViewPart show(String id) throws Exception {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(id);
	}

	static Table table(IViewPart view) {
		return TestSupport.controls(((ViewPart) view).getSite().getShell(), Table.class)
				.stream().filter(table -> table.getColumnCount() == 4 && table.isVisible()).findFirst().get();
	}

	/** The rows of a notification table: url | type. */
	static List<String> rows(Table table) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < table.getItemCount(); i++) {
			// Only column 1 (URL) and column 2 (type) are compared. Column 3 holds the time that
			// the sort test orders by.
			rows.add(table.getItem(i).getText(1) + " | " + table.getItem(i).getText(2));
		}
		return rows;
	}

	private static List<String> urls(List<String[]> messages) {
		List<String> urls = new ArrayList<String>();
		// The message list is copied before it is read, because the views may add to it while the
		// test iterates.
		for (String[] message : new ArrayList<String[]>(messages)) {
			urls.add(message[1]);
		}
		return urls;
	}

	private static List<String> firstCells(TableViewer viewer) {
		List<String> cells = new ArrayList<String>();
		for (int i = 0; i < viewer.getTable().getItemCount(); i++) {
			cells.add(((String[]) viewer.getElementAt(i))[0]);
		}
		return cells;
	}
}
