package org.welmevex.tests;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

public class SmokeTest {
	@Test
	public void views() throws Exception {
		assertNotNull(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("org.welmevex.team.eclipse.notification.views.NotificationView"));
		assertNotNull(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("org.welmevex.team.eclipse.common.notification.views.api.NotificationView"));
		assertNotNull(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("org.welmevex.team.eclipse.dependencies.view.DependenciesView"));
	}
}
