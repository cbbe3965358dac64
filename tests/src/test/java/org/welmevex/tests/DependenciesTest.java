/*
 * Tests the Show Dependencies action against the repository server. The shared project demo holds
 * a.xmi and b.xmi, whose classes reference two classes of a.xmi, plus c.xmi, which exists only
 * locally, and de/d.xmi, which is nested in a folder; every file except c.xmi is also written to
 * the repository. Each test selects one input, runs a new DependenciesAction and reads the view's
 * table back as strings of the form "col0 | col1 | col2". The expected rows show which references
 * are reported for files, model elements and repository files.
 */
package org.welmevex.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.welmevex.tests.TestSupport.ecore;
import static org.welmevex.tests.TestSupport.file;
import static org.welmevex.tests.TestSupport.location;
import static org.welmevex.tests.TestSupport.project;
import static org.welmevex.tests.TestSupport.repositoryFile;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.welmevex.dosgi.repository.descriptor.RepositoryAuthentificationException;
import org.welmevex.team.eclipse.dependencies.view.DependenciesAction;
import org.welmevex.team.eclipse.dependencies.view.DependenciesView;
import org.welmevex.team.eclipse.repository.WelmeVexRepositoryHelper;
import org.welmevex.team.eclipse.ui.repository.model.RepositoryFile;
import org.welmevex.team.eclipse.ui.repository.model.RepositoryResource;

/**
 * Show Dependencies on a.xmi, whose classes the classes of b.xmi reference, in the repository
 * server stand-in.
 */
public class DependenciesTest {

	/**
	 * Employee's eSuperTypes and Office's address eType both have an href into a.xmi, so a.xmi has
	 * two incoming references, one to //Person and one to //Address, and nothing points at b.xmi.
	 */
	static final String B = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<ecore:EPackage xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xmlns:ecore=\"http://www.eclipse.org/emf/2002/Ecore\" name=\"b\" nsURI=\"http://b\" nsPrefix=\"b\">\n"
			+ "  <eClassifiers xsi:type=\"ecore:EClass\" name=\"Employee\">\n"
			+ "    <eSuperTypes href=\"a.xmi#//Person\"/>\n"
			+ "  </eClassifiers>\n"
			+ "  <eClassifiers xsi:type=\"ecore:EClass\" name=\"Office\">\n"
			+ "    <eStructuralFeatures xsi:type=\"ecore:EReference\" name=\"address\">\n"
			+ "      <eType xsi:type=\"ecore:EClass\" href=\"a.xmi#//Address\"/>\n"
			+ "    </eStructuralFeatures>\n"
			+ "  </eClassifiers>\n"
			+ "</ecore:EPackage>\n";

	/**
	 * The Ecore type name expected in the third column for EClass rows.
	 */
	static final String ECLASS = "http://www.eclipse.org/emf/2002/Ecore#//EClass";

	/**
	 * Set once in repository() and read by every test; employee and address are the two expected
	 * rows for references into a.xmi.
	 */
	static IProject demo;
	static String employee, address;

	/**
	 * The repository files are written before share(demo) is called. c.xmi is left out of the
	 * repository so that refreshAfterRepositoryChanged can first see it missing. de/d.xmi checks
	 * that a path with a subfolder is resolved.
	 */
	@BeforeAll
	public static void repository() throws Exception {
		TestSupport.server();
		repositoryFile("demo/a.xmi", ecore("a", "Person", "Address"));
		repositoryFile("demo/b.xmi", B);
		demo = project("demo");
		file(demo, "a.xmi", ecore("a", "Person", "Address"));
		file(demo, "b.xmi", B);
		file(demo, "c.xmi", ecore("c"));
		repositoryFile("demo/de/d.xmi", ecore("d", "Desk"));
		file(demo, "de/d.xmi", ecore("d", "Desk"));
		TestSupport.share(demo);
		// The fragment //@eClassifiers.0 is the path to the first eClassifiers element of B, which
		// holds the eSuperTypes reference to Person. The type comes from that element's xsi:type,
		// ecore:EClass.
		employee = location() + "/repository/demo/b.xmi#//@eClassifiers.0 | Employee | " + ECLASS;
		// The address reference sits one level deeper, in the first eStructuralFeatures of the
		// second eClassifiers element. Its row is therefore typed as an EReference and named after
		// the feature, not the class.
		address = location() + "/repository/demo/b.xmi#//@eClassifiers.1/@eStructuralFeatures.0 | address | http://www.eclipse.org/emf/2002/Ecore#//EReference";
	}

	@Test
	public void referencesOfSharedFile() throws Exception {
		// A whole workspace file with no fragment reports every reference into it, in document
		// order of b.xmi.
		assertEquals(List.of(employee, address), show(demo.getFile("a.xmi")));
	}

	@Test
	public void inputsAndAnswers() throws Exception {
		// An empty column gives "x |  | " with two spaces, because rows() always joins three
		// columns.
		assertEquals(List.of("no incoming references |  | "), show(demo.getFile("b.xmi")));
		IProject loose = project("loose");
		// The project loose is never shared, so its a.xmi gets the "not connected" row instead of
		// a query.
		assertEquals(List.of("not connected |  | "), show(file(loose, "a.xmi", ecore("a"))));

		// Loaded through its platform:/resource URI. Selecting the class Person must report only
		// the Employee row, because a target with a fragment is matched against the whole
		// reference, #//Person included.
		EPackage local = (EPackage) new ResourceSetImpl().getResource(URI.createPlatformResourceURI("demo/a.xmi", true), true).getContents().get(0);
		assertEquals(List.of(employee), show(local.getEClassifier("Person")));
		// Desk in the nested de/d.xmi has no referrer, so it gets "no incoming references" rather
		// than the "holds no" message, which shows the subfolder path was found in the repository.
		EPackage nested = (EPackage) new ResourceSetImpl().getResource(URI.createPlatformResourceURI("demo/de/d.xmi", true), true).getContents().get(0);
		assertEquals(List.of("no incoming references |  | "), show(nested.getEClassifier("Desk")));
		// The same package loaded from the repository URL rather than from the workspace; Address
		// yields only the address row.
		EPackage remote = (EPackage) new ResourceSetImpl().getResource(URI.createURI(location() + "/repository/demo/a.xmi"), true).getContents().get(0);
		assertEquals(List.of(address), show(remote.getEClassifier("Address")));
		// A RepositoryFile built from the repository URL of a.xmi gives the same two rows as the
		// workspace file.
		assertEquals(List.of(employee, address), show(new RepositoryFile(new RepositoryResource(location() + "/repository/demo/a.xmi"))));
	}

	@Test
	public void refreshAfterRepositoryChanged() throws Exception {
		// c.xmi is not in the repository yet, so the view states that it is missing and names its
		// repository URL.
		assertEquals(List.of("The repository holds no " + location() + "/repository/demo/c.xmi |  | "), show(demo.getFile("c.xmi")));
		repositoryFile("demo/c.xmi", ecore("c"));
		DependenciesView view = view();
		((ActionContributionItem) view.getViewSite().getActionBars().getToolBarManager().getItems()[0]).getAction().run();
		assertEquals(List.of("no incoming references |  | "), rows(view));
	}

	/**
	 * A session id the server never issued must surface as RepositoryAuthentificationException
	 * from the repository helper.
	 */
	@Test
	public void unknownSession() {
		assertThrows(RepositoryAuthentificationException.class, () -> WelmeVexRepositoryHelper.getRepositoryHelper()
				.getIncomingReferences("unknown", URI.createURI(location() + "/repository/demo/a.xmi")));
	}

	/** Show Dependencies on element; the rows of the view. */
	private static List<String> show(Object element) throws Exception {
		// A new action each time, so no selection is left over from an earlier call. The null
		// proxy and window arguments are accepted by these two calls as used here.
		DependenciesAction action = new DependenciesAction();
		action.selectionChanged(null, new StructuredSelection(element));
		action.run(null);
		return rows(view());
	}

	/**
	 * Looks the view up by its id in the active page and returns null if it is not open. show()
	 * calls this only after run, which opens the view.
	 */
	private static DependenciesView view() {
		return (DependenciesView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findView("org.welmevex.team.eclipse.dependencies.view.DependenciesView");
	}

	/**
	 * Joins the first three columns of each table item with " | ", in table order.
	 */
	private static List<String> rows(DependenciesView view) {
		List<String> rows = new ArrayList<String>();
		for (TableItem item : view.getViewer().getTable().getItems()) {
			rows.add(item.getText(0) + " | " + item.getText(1) + " | " + item.getText(2));
		}
		return rows;
	}
}
