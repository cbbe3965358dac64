/*
 * Starts one RepositoryServer for all test classes and supplies the helpers the tests share:
 * waiting on the UI event loop, creating projects and files, sharing a project through the Team
 * wizard, finding widgets and writing Ecore text. server creates a temporary repository folder and
 * starts the server on a free port. It then sets welmevex.repository.location to the server's URL
 * and waits until a notification stream is connected. location, repositoryFile and every commit in
 * the tests depend on server having been called first. waitUntil pumps Display.getCurrent(), so it
 * must be called on the UI thread.
 */
package org.welmevex.tests;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.ui.IConfigurationWizard;
import org.eclipse.ui.PlatformUI;
import org.welmevex.stubs.server.RepositoryServer;

/**
 * The repository server stand-in on a free local port, and workspace helpers.
 */
class TestSupport {

	static RepositoryServer server;
	static Path repository;

	/**
	 * The server, started once with an empty repository folder; the repository location points
	 * at it and the notification stream of this Eclipse is connected.
	 */
	static synchronized RepositoryServer server() throws Exception {
		// synchronized together with the null check means the server starts only once per JVM,
		// even when several test classes call this.
		if (server == null) {
			repository = Files.createTempDirectory("repository");
			// Port 0 lets the system pick a free port, which location() reads back.
			server = new RepositoryServer(0, repository);
			System.setProperty("welmevex.repository.location", location());
			// Waiting for a stream means changes the tests post have a connected receiver.
			waitUntil(() -> server.getStreamCount() > 0);
		}
		return server;
	}

	static String location() {
		return "http://localhost:" + server.getPort();
	}

	static void repositoryFile(String path, String content) throws Exception {
		Files.createDirectories(repository.resolve(path).getParent());
		Files.writeString(repository.resolve(path), content);
	}

	/** Runs the event loop until condition holds; fails after 30 seconds. */
	static void waitUntil(BooleanSupplier condition) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 30000;
		// The deadline is checked once per pass, so a condition that never holds fails with "timed
		// out" after 30000 ms. When no event is pending, the loop sleeps 10 ms instead of
		// spinning.
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	static IProject project(String name) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// The project is created only if absent, so a name can be reused across tests. open always
		// runs, because a test may have left the project closed.
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		return project;
	}

	static IFile file(IProject project, String path, String content) throws Exception {
		IFile file = project.getFile(path);
		ByteArrayInputStream stream = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
		if (file.exists()) {
			// An existing file is overwritten with force true and keepHistory false.
			file.setContents(stream, true, false, null);
		} else {
			// Parent folders are created from the top down. For "src/org/example/IHello.java" this
			// makes src, src/org and src/org/example, and stops before the file segment.
			for (int i = 1; i < file.getProjectRelativePath().segmentCount(); i++) {
				IFolder folder = project.getFolder(file.getProjectRelativePath().uptoSegment(i));
				if (!folder.exists()) {
					folder.create(true, true, null);
				}
			}
			file.create(stream, true, null);
		}
		return file;
	}

	/** Team > Share Project... with the page's default location. */
	static void share(IProject project) throws Exception {
		IConfigurationWizard wizard = null;
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.team.ui.configurationWizards")) {
			// Picks the Team configuration wizard registered under the WelmeVex provider id. If
			// none is found, wizard stays null and init throws.
			if ("org.welmevex.team.eclipse.repository.WelmeVexRepositoryProvider".equals(element.getAttribute("id"))) {
				wizard = (IConfigurationWizard) element.createExecutableExtension("class");
			}
		}
		wizard.init(PlatformUI.getWorkbench(), project);
		WizardDialog dialog = new WizardDialog(shell(), wizard);
		// create builds the pages without opening the dialog, so performFinish runs with the
		// pages' defaults.
		dialog.create();
		assertTrue(wizard.performFinish());
		dialog.close();
	}

	static Shell shell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	/** The controls of type under parent, depth first. */
	static <T extends Control> List<T> controls(Composite parent, Class<T> type) {
		List<T> result = new ArrayList<T>();
		// Depth first: each child is added before its own descendants, which callers rely on when
		// they take an index.
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				result.add(type.cast(child));
			}
			if (child instanceof Composite) {
				result.addAll(controls((Composite) child, type));
			}
		}
		return result;
	}

	/** An Ecore model whose classes are given by name. */
	static String ecore(String name, String... classes) {
		StringBuilder model = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<ecore:EPackage xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:ecore=\"http://www.eclipse.org/emf/2002/Ecore\""
				+ " name=\"" + name + "\" nsURI=\"http://" + name + "\" nsPrefix=\"" + name + "\">\n");
		for (String eClass : classes) {
			model.append("  <eClassifiers xsi:type=\"ecore:EClass\" name=\"").append(eClass).append("\"/>\n");
		}
		return model.append("</ecore:EPackage>\n").toString();
	}
}
