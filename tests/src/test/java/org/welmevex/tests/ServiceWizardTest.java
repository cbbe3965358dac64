/*
 * Saves and reloads the generated EMF service model, then drives the New WelmeVex Service wizard
 * through its SWT widgets against a source project that is built once. That project holds an
 * annotated interface, IHello, and a plain one, IPlain. open creates the wizard from the registry
 * on that project in a non-blocking dialog. enter and choose type into fields and answer the modal
 * type dialog from timers. finish presses Finish and checks the generated project. Generated files
 * are read through waitUntil, since they may appear only after Finish returns.
 */
package org.welmevex.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welmevex.tests.TestSupport.controls;
import static org.welmevex.tests.TestSupport.file;
import static org.welmevex.tests.TestSupport.shell;
import static org.welmevex.tests.TestSupport.waitUntil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.welmevex.service.Service;
import org.welmevex.service.ServiceFactory;
import org.welmevex.service.ServicePackage;
import org.welmevex.team.eclipse.ui.wizard.newservice.ProjectCreationHelper;
import org.welmevex.team.eclipse.ui.wizard.newservice.SelectServicePartWizardPage;

/**
 * The service model and the New WelmeVex Service wizard, driven as a user drives it.
 */
public class ServiceWizardTest {

	private static IProject source;
	private WizardDialog dialog;

	@BeforeAll
	public static void sourceProject() throws Exception {
		source = ProjectCreationHelper.createProject("svc.source", List.of("src"), List.of(), Set.of(),
				List.of("javax.jws"), List.of(), new NullProgressMonitor(), Set.of(), shell()).getProject();
		file(source, "src/org/example/IHello.java", "package org.example;\n"
				+ "import javax.jws.*;\n"
				+ "@WebService(name = \"Hello\", targetNamespace = \"http://example.org/\")\n"
				+ "public interface IHello {\n"
				+ "  @WebMethod(action = \"http://example.org/greet\") @WebResult(name = \"greeting\")\n"
				+ "  String greet(@WebParam(name = \"who\") String who);\n"
				+ "}\n");
		file(source, "src/org/example/IPlain.java", "package org.example;\npublic interface IPlain {\n}\n");
		// A full build runs before any test, and the assert makes sure the compiled IHello class
		// exists.
		ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.FULL_BUILD, null);
		assertTrue(source.getFile("bin/org/example/IHello.class").exists());
	}

	@AfterEach
	public void closeDialog() {
		if (dialog != null) {
			dialog.close();
		}
	}

	@Test
	public void serviceModelRoundTrip() throws Exception {
		Service service = ServiceFactory.eINSTANCE.createService();
		service.setName("IHello");
		service.setClassName("org.example.IHello");
		service.setPackageName("svc.provider");
		// The value set through the reflective eSet must read back through getLocation, and the
		// name from setName must read back through eGet.
		service.eSet(ServicePackage.Literals.SERVICE__LOCATION, "http://localhost:9090/ihello");
		assertEquals("http://localhost:9090/ihello", service.getLocation());
		assertEquals("IHello", service.eGet(ServicePackage.Literals.SERVICE__NAME));

		// The model is reloaded into a new ResourceSet, so all four attributes must come from the
		// saved XMI and not from memory.
		URI uri = URI.createFileURI(Files.createTempDirectory("service").resolve("hello.xmi").toString());
		Resource resource = new ResourceSetImpl().createResource(uri);
		resource.getContents().add(service);
		resource.save(null);
		Service loaded = (Service) new ResourceSetImpl().getResource(uri, true).getContents().get(0);
		assertEquals(List.of("IHello", "org.example.IHello", "svc.provider", "http://localhost:9090/ihello"),
				List.of(loaded.getName(), loaded.getClassName(), loaded.getPackageName(), loaded.getLocation()));
	}

	@Test
	public void providerFromInterface() throws Exception {
		IProject provider = finish(SelectServicePartWizardPage.TYPE_PROVIDER, "svc.provider");
		String manifest = read(provider, "META-INF/MANIFEST.MF");
		assertTrue(manifest.contains("org.welmevex.dosgi.services") && manifest.contains("svc.source"), manifest);
		// The expected text follows the manifest continuation form ",\n ".
		assertTrue(manifest.contains("Import-Package: org.osgi.framework,\n javax.jws"), manifest);
		assertTrue(manifest.contains("Bundle-Activator: svc.provider.Activator"), manifest);
		assertTrue(read(provider, "src/svc/provider/IHelloImpl.java").contains("implements org.example.IHello"));
		String activator = read(provider, "src/svc/provider/Activator.java");
		assertTrue(activator.contains("\"http://localhost:9090/ihello\"") && activator.contains("new IHelloImpl()"), activator);
		// The wizard also exports the interface's package from the source project, which the
		// access-restriction check in finish relies on.
		assertTrue(read(source, "META-INF/MANIFEST.MF").contains("Export-Package: org.example"));
	}

	@Test
	public void consumerFromInterface() throws Exception {
		IProject consumer = finish(SelectServicePartWizardPage.TYPE_CONSUMER, "svc.consumer");
		assertTrue(read(consumer, ".classpath").contains("path=\"OSGI-INF\""));
		String description = read(consumer, "OSGI-INF/remote-service/remote-services.xml");
		assertTrue(description.contains("<value>org.example.IHello</value>") && description.contains("http://localhost:9090/ihello"), description);
		assertTrue(read(consumer, "src/svc/consumer/Activator.java").contains("public static org.example.IHello getIHello()"));
	}

	@Test
	public void pageRefusesNamesAndInterfaces() throws Exception {
		SelectServicePartWizardPage page = open();
		// The name checks come before the interface checks, which is why "svc.plain", a valid
		// unused name, then reports each interface problem.
		assertRefused(page, "", "Please specify a project name.");
		assertRefused(page, "my project", "\"my project\" is not a valid project name.");
		assertRefused(page, "svc.source", "Project \"svc.source\" already exists.");
		assertRefused(page, "svc.plain", "Please specify the service interface.");
		// "org.example.IHel" is only a prefix of IHello, so it is refused as not found.
		enter(1, "org.example.IHel");
		assertRefused(page, "svc.plain", "Interface \"org.example.IHel\" not found.");
		enter(1, "org.example.IPlain");
		assertRefused(page, "svc.plain", "Annotation javax.jws.WebService not found for service interface: org.example.IPlain");
		choose("IHello");
		assertTrue(page.isPageComplete());
		assertEquals(null, page.getErrorMessage());
		// Typing into the field after choosing validates it again, so the page turns incomplete
		// and then complete.
		enter(1, "org.example.IPlain");
		assertFalse(page.isPageComplete());
		enter(1, "org.example.IHello");
		assertTrue(page.isPageComplete());
		assertEquals("org.example.IHello", page.getServiceInterface().getFullyQualifiedName());
	}

	private void assertRefused(SelectServicePartWizardPage page, String name, String message) {
		name(name);
		assertFalse(page.isPageComplete());
		assertEquals(message, page.getErrorMessage());
	}

	private IProject finish(String type, String name) throws Exception {
		open();
		// The first Combo holds the part type, and setting its text picks provider or consumer.
		controls(dialog.getShell(), Combo.class).get(0).setText(type);
		name(name);
		choose("IHello");
		press(dialog.getShell(), "Finish");
		// Finish closes the dialog, so the field is cleared to keep closeDialog from closing it a
		// second time.
		dialog = null;
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		assertTrue(project.hasNature("org.eclipse.pde.PluginNature") && project.hasNature("org.eclipse.jdt.core.javanature"));
		ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		// After an incremental build, an "Access restriction" marker would mean the interface's
		// package is not exported.
		for (IMarker marker : project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE)) {
			assertFalse(marker.getAttribute(IMarker.MESSAGE, "").contains("Access restriction"), "the interface's package is exported");
		}
		return project;
	}

	private SelectServicePartWizardPage open() throws Exception {
		IWorkbenchWizard wizard = PlatformUI.getWorkbench().getNewWizardRegistry()
				.findWizard("org.welmevex.team.eclipse.ui.wizard.newservice.NewWelmeVexServiceWizard").createWizard();
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(source));
		dialog = new WizardDialog(shell(), wizard);
		// The dialog does not block, so the test keeps the UI thread and drives the dialog itself.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return (SelectServicePartWizardPage) wizard.getPages()[0];
	}

	private void name(String name) {
		enter(0, name);
	}

	/** Types value into the page's field of that index (0 the project name, 1 the interface). */
	private void enter(int field, String value) {
		// Only bordered Text controls are counted, so the index skips any other Text in the
		// dialog.
		Text text = controls(dialog.getShell(), Text.class).stream().filter(t -> (t.getStyle() & SWT.BORDER) != 0).skip(field).findFirst().get();
		text.setText(value);
		// A synthetic KeyUp follows setText so that listeners reacting to typing also run.
		text.notifyListeners(SWT.KeyUp, new Event());
	}

	/** Presses Choose... and answers the modal type dialog with the type named. */
	private void choose(String typeName) {
		Display display = Display.getCurrent();
		// The one-element array lets the lambda reschedule itself, since a lambda cannot name
		// itself.
		Runnable[] answer = new Runnable[1];
		answer[0] = () -> {
			for (Shell shell : display.getShells()) {
				if ("Select Service Interface".equals(shell.getText())) {
					Text filter = controls(shell, Text.class).get(0);
					// The filter is set only when it differs, so repeated polls while the list
					// fills do not set it again.
					if (!filter.getText().equals(typeName)) {
						filter.setText(typeName);
					}
					Table table = controls(shell, Table.class).get(0);
					// Until the first row starts with the typed name, the handler retries in 100
					// ms.
					if (table.getItemCount() > 0 && table.getItem(0).getText().startsWith(typeName)) {
						table.setSelection(0);
						table.notifyListeners(SWT.Selection, new Event());
						press(shell, "OK");
						return;
					}
				}
			}
			display.timerExec(100, answer[0]);
		};
		// The timer is armed before Choose... is pressed. The type dialog is modal, so its nested
		// event loop is what runs the timer.
		display.timerExec(100, answer[0]);
		Button choose = controls(dialog.getShell(), Button.class).stream().filter(b -> b.getText().equals("Choose...")).findFirst().get();
		choose.notifyListeners(SWT.MouseDown, new Event());
	}

	private static void press(Shell shell, String label) {
		// Mnemonic markers are removed, so "&Finish" matches "Finish".
		Button button = controls(shell, Button.class).stream().filter(b -> b.getText().replace("&", "").equals(label)).findFirst().get();
		button.notifyListeners(SWT.Selection, new Event());
	}

	private static String read(IProject project, String path) throws Exception {
		File file = project.getFile(path).getLocation().toFile();
		waitUntil(file::exists);
		return Files.readString(file.toPath());
	}
}
