/*
 * Tests interactive modeling: while the toggle command is on, edits made in the open ModelEditor
 * are sent to the repository as change models, and change models posted by another session are
 * applied to the open model. A listener registered once collects every change model the server
 * announces into changes, and the tests poll that list with waitUntil. A second editing domain,
 * other, loads its own copy of m.model, records its edits with a WelmeVexChangeRecorderConverter
 * and turns them into change models, which send() posts under a new session. Every test starts
 * from a freshly written m.model with three classes, and afterwards the toggle and preferences are
 * reset.
 */
package org.welmevex.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welmevex.tests.TestSupport.ecore;
import static org.welmevex.tests.TestSupport.file;
import static org.welmevex.tests.TestSupport.location;
import static org.welmevex.tests.TestSupport.waitUntil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.eclipse.core.commands.Command;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.ecore.change.ChangeKind;
import org.eclipse.emf.ecore.change.ListChange;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.MoveCommand;
import org.eclipse.emf.edit.command.RemoveCommand;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListenerImpl;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.jface.commands.PersistentState;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.handlers.RegistryToggleState;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.welmevex.core.lib.notification.INotificationListener;
import org.welmevex.core.lib.notification.NotificationListenerManager;
import org.welmevex.team.eclipse.changemodelnotification.Activator;
import org.welmevex.team.eclipse.changemodelnotification.commit.WelmeVexChangeRecorderConverter;
import org.welmevex.team.eclipse.changemodelnotification.preferences.InteractiveModePreferencePage;
import org.welmevex.team.eclipse.changemodelnotification.preferences.PreferenceConstants;
import org.welmevex.team.eclipse.changemodelnotification.util.ChangeModelUtil;

/**
 * Interactive modeling: changes made in a model editor go to the repository as change models, and
 * those other clients commit are applied to the open model.
 */
public class InteractiveModelingTest {

	/**
	 * Id of the interactive toggle command. It is run through the handler service, and its on/off
	 * state is read through RegistryToggleState.
	 */
	static final String COMMAND = "org.welmevex.team.eclipse.changemodelnotification.interactive";

	/** The change models the server sent: model URI, message id, content. */
	static final List<String[]> changes = new CopyOnWriteArrayList<String[]>();

	static IProject project;
	static String modelUrl;
	/**
	 * The preference store of the change model notification plug-in. Tests write AUTOMATIC_UPDATE,
	 * COMMIT_ON_SAVE and AUTOMATIC_LOCK_UNLOCK into it directly.
	 */
	static IPreferenceStore preferences = Activator.getDefault().getPreferenceStore();

	IFile file;
	ModelEditor editor;

	/** Another client's own copy of the model, and what records its changes. */
	TransactionalEditingDomain other;
	/**
	 * Replaced on every changeDescription call, so each change model holds only the notifications
	 * of that call.
	 */
	WelmeVexChangeRecorderConverter otherConverter;

	/**
	 * Runs once per class. It starts the server, shares the project models, and adds a listener
	 * that keeps only commit notifications; the other notification kind is ignored.
	 */
	@BeforeAll
	public static void sharedProject() throws Exception {
		TestSupport.server();
		project = TestSupport.project("models");
		TestSupport.share(project);
		modelUrl = location() + "/repository/models/m.model";
		NotificationListenerManager.getNotificationListenerManager().addNotificationListener(new INotificationListener() {
			public void notification(String url, String mode, String user, String sessionId) {
			}

			public void commitChangeModelNotification(String modelUri, String messageID, String changeModelContent) {
				changes.add(new String[] { modelUri, messageID, changeModelContent });
			}
		});
	}

	@BeforeEach
	public void openModel() throws Exception {
		// Writing the file again in every test resets the classes to Person, Address, Company,
		// which the index-based expectations rely on.
		file = file(project, "m.model", ecore("m", "Person", "Address", "Company"));
		editor = (ModelEditor) IDE.openEditor(page(), file, "org.welmevex.tests.ModelEditor");
		preferences.setValue(PreferenceConstants.AUTOMATIC_UPDATE, true);
		// Clears change models left over from an earlier test so that waits and counts see only
		// this test's change models.
		changes.clear();
	}

	@AfterEach
	public void closeModel() throws Exception {
		// The toggle state lives on the command and outlives the test, so it is switched off here
		// if a test left it on.
		if ((Boolean) command().getState(RegistryToggleState.STATE_ID).getValue()) {
			toggle();
		}
		page().closeAllEditors(false);
		preferences.setValue(PreferenceConstants.AUTOMATIC_UPDATE, false);
		preferences.setValue(PreferenceConstants.COMMIT_ON_SAVE, false);
	}

	@Test
	public void localChangeIsCommittedForTheRepositoryUri() throws Exception {
		toggle();
		execute(editor.domain, new SetCommand(editor.domain, classifier(editor.resource, "Person"), EcorePackage.Literals.ENAMED_ELEMENT__NAME, "Human"));
		waitUntil(() -> !changes.isEmpty());
		assertEquals(modelUrl, changes.get(0)[0]);
		// Person is the first classifier, so the change names it by the repository URL plus
		// #//@eClassifiers.0.
		assertTrue(changes.get(0)[2].contains("Human") && changes.get(0)[2].contains(modelUrl + "#//@eClassifiers.0"), changes.get(0)[2]);
		assertEquals(URI.createPlatformResourceURI("models/m.model", true), editor.resource.getURI());

		toggle();
		preferences.setValue(PreferenceConstants.AUTOMATIC_UPDATE, false);
		preferences.setValue(PreferenceConstants.AUTOMATIC_UPDATE, true);
		execute(editor.domain, new SetCommand(editor.domain, classifier(editor.resource, "Address"), EcorePackage.Literals.ENAMED_ELEMENT__NAME, "Place"));
		// Nothing should arrive here, so the test waits a fixed second and then checks that the
		// count is still one.
		spin(1000);
		assertEquals(1, changes.size());
		assertEquals(List.of("Human", "Place", "Company"), names(editor.resource));
	}

	/** Two editors on one model share its domain; closing one keeps the other committing. */
	@Test
	public void editorSharingTheDomainStaysInteractive() throws Exception {
		toggle();
		// MATCH_NONE forces a second editor instance on the same input instead of reactivating the
		// first.
		ModelEditor second = (ModelEditor) page().openEditor(new FileEditorInput(file), "org.welmevex.tests.ModelEditor", true, IWorkbenchPage.MATCH_NONE);
		assertEquals(editor.domain, second.domain);
		page().closeEditor(second, false);
		execute(editor.domain, new SetCommand(editor.domain, classifier(editor.resource, "Person"), EcorePackage.Literals.ENAMED_ELEMENT__NAME, "Human"));
		waitUntil(() -> !changes.isEmpty());
	}

	@Test
	public void remoteChangeIsApplied() throws Exception {
		// Opening n.model first means another model's editor is also open, and the remote change
		// has to reach the m.model editor specifically.
		page().closeAllEditors(false);
		IDE.openEditor(page(), file(project, "n.model", ecore("n", "Other")), "org.welmevex.tests.ModelEditor");
		editor = (ModelEditor) IDE.openEditor(page(), file, "org.welmevex.tests.ModelEditor");
		toggle();
		// Each send carries one change model from the other client, whose copy keeps the effect of
		// earlier steps. The order goes from [Person, Address, Company] through rename, add at 1,
		// remove, move to 2 and move back to 0, ending at [Human, Project, Company].
		send(otherClient((domain, model) -> execute(domain, new SetCommand(domain, model.getEClassifier("Person"), EcorePackage.Literals.ENAMED_ELEMENT__NAME, "Human"))));
		waitUntil(() -> names(editor.resource).equals(List.of("Human", "Address", "Company")));
		send(otherClient((domain, model) -> execute(domain, new AddCommand(domain, model.getEClassifiers(), eClass("Project"), 1))));
		waitUntil(() -> names(editor.resource).equals(List.of("Human", "Project", "Address", "Company")));
		send(otherClient((domain, model) -> execute(domain, new RemoveCommand(domain, model.getEClassifiers(), model.getEClassifier("Address")))));
		waitUntil(() -> names(editor.resource).equals(List.of("Human", "Project", "Company")));
		send(otherClient((domain, model) -> execute(domain, new MoveCommand(domain, model.getEClassifiers(), model.getEClassifier("Human"), 2))));
		waitUntil(() -> names(editor.resource).equals(List.of("Project", "Company", "Human")));
		send(otherClient((domain, model) -> execute(domain, new MoveCommand(domain, model.getEClassifiers(), model.getEClassifier("Human"), 0))));
		waitUntil(() -> names(editor.resource).equals(List.of("Human", "Project", "Company")));
		// Two commands in one change model: the set replaces the entry at index 0, Human, with
		// Place, and Company is removed, leaving [Place, Project].
		send(otherClient((domain, model) -> {
			execute(domain, new SetCommand(domain, model, EcorePackage.Literals.EPACKAGE__ECLASSIFIERS, eClass("Place"), 0));
			execute(domain, new RemoveCommand(domain, model.getEClassifiers(), model.getEClassifier("Company")));
		}));
		waitUntil(() -> names(editor.resource).equals(List.of("Place", "Project")));
		spin(500);
		// The only change models are the ones posted by send, whose message ids start with
		// "other". Applying them must not make the editor commit them back.
		assertTrue(changes.stream().allMatch(change -> change[1].startsWith("other")), "nothing sent back");
	}

	@Test
	public void commitOnSaveSendsOnSave() throws Exception {
		preferences.setValue(PreferenceConstants.COMMIT_ON_SAVE, true);
		toggle();
		execute(editor.domain, new SetCommand(editor.domain, classifier(editor.resource, "Person"), EcorePackage.Literals.ENAMED_ELEMENT__NAME, "Human"));
		spin(1000);
		assertTrue(changes.isEmpty());
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("org.eclipse.ui.file.save", null);
		waitUntil(() -> !changes.isEmpty());
		assertEquals(modelUrl, changes.get(0)[0]);
		execute(editor.domain, new SetCommand(editor.domain, classifier(editor.resource, "Address"), EcorePackage.Literals.ENAMED_ELEMENT__NAME, "Place"));
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("org.eclipse.ui.file.saveAll", null);
		waitUntil(() -> changes.size() == 2);
		assertTrue(changes.get(1)[2].contains("Place"), changes.get(1)[2]);
	}

	@Test
	public void toggleStateIsNotPersisted() {
		// The toggle state must not be persisted, so interactive mode is off after a restart.
		assertFalse(((PersistentState) command().getState(RegistryToggleState.STATE_ID)).shouldPersist());
	}

	@Test
	public void listChanges() throws Exception {
		assertEquals("ADD 1", listChanges((domain, model) -> execute(domain, new AddCommand(domain, model.getEClassifiers(), eClass("Project"), 1))));
		assertEquals("REMOVE 1", listChanges((domain, model) -> execute(domain, new RemoveCommand(domain, model.getEClassifiers(), model.getEClassifier("Address")))));
		assertEquals("MOVE 0>2", listChanges((domain, model) -> execute(domain, new MoveCommand(domain, model.getEClassifiers(), model.getEClassifier("Person"), 2))));
		assertEquals("MOVE 2>0", listChanges((domain, model) -> execute(domain, new MoveCommand(domain, model.getEClassifiers(), model.getEClassifier("Company"), 0))));
	}

	@Test
	public void remoteModelUriOfEditorPaths() {
		// Both a file: URL of the workspace file and its platform:/resource URI map to the
		// repository URL. modelsX shares the prefix "models" but is another project, so it maps to
		// null.
		assertEquals(modelUrl, ChangeModelUtil.getRemoteModelUri("file:/" + file.getLocation().toString()));
		assertEquals(modelUrl, ChangeModelUtil.getRemoteModelUri("platform:/resource/models/m.model"));
		assertEquals(null, ChangeModelUtil.getRemoteModelUri("platform:/resource/modelsX/m.model"));
	}

	@Test
	public void preferencePageRules() {
		// The arguments are (interactive, commitOnSave, lock). From the six cases: commit-on-save
		// alone, lock alone and interactive with lock but without commit-on-save are each invalid,
		// while interactive alone and all three together are valid.
		assertEquals(true, valid(false, false, false));
		assertEquals(false, valid(false, true, false));
		assertEquals(false, valid(false, false, true));
		assertEquals(true, valid(true, false, false));
		assertEquals(false, valid(true, false, true));
		assertEquals(true, valid(true, true, true));
	}

	private static boolean valid(boolean interactive, boolean commitOnSave, boolean lock) {
		// The preferences are written before the page is created, because the page is built and
		// checked against the current store.
		preferences.setValue(PreferenceConstants.AUTOMATIC_UPDATE, interactive);
		preferences.setValue(PreferenceConstants.COMMIT_ON_SAVE, commitOnSave);
		preferences.setValue(PreferenceConstants.AUTOMATIC_LOCK_UNLOCK, lock);
		Shell shell = new Shell();
		InteractiveModePreferencePage page = new InteractiveModePreferencePage();
		page.createControl(shell);
		boolean valid = page.isValid();
		shell.dispose();
		// closeModel resets only AUTOMATIC_UPDATE and COMMIT_ON_SAVE, so the lock preference is
		// reset here.
		preferences.setToDefault(PreferenceConstants.AUTOMATIC_LOCK_UNLOCK);
		return valid;
	}

	/** The list changes of the change model for changes made by another client. */
	private String listChanges(BiConsumer<TransactionalEditingDomain, EPackage> changes) throws Exception {
		// Resetting other makes changeDescription load a fresh copy from disk. Every call then
		// starts from [Person, Address, Company], whatever earlier calls changed.
		other = null;
		ChangeDescription description = changeDescription(changes);
		// Takes the first object change and its first feature change, the eClassifiers list, and
		// joins its list changes.
		return description.getObjectChanges().get(0).getValue().get(0).getListChanges().stream().map(InteractiveModelingTest::describe)
				.collect(Collectors.joining(", "));
	}

	private static String describe(ListChange change) {
		// For example, a move from index 2 to index 0 gives "MOVE 2>0", and an add at index 1
		// gives "ADD 1".
		return change.getKind() == ChangeKind.MOVE_LITERAL ? "MOVE " + change.getIndex() + ">" + change.getMoveToIndex()
				: change.getKind().getName() + " " + change.getIndex();
	}

	/** The change model that another client sends for changes made to its own copy of the model. */
	private String otherClient(BiConsumer<TransactionalEditingDomain, EPackage> changes) throws Exception {
		ChangeDescription description = changeDescription(changes);
		// The description is turned into a string before the resource URIs are reset on the next
		// line.
		String changeModel = otherConverter.eObjectToString(description);
		// Sets each resource in the converter's map back to the URI it maps to, so that the other
		// client's copy keeps that URI for its next change.
		otherConverter.getResource2LocalUriMap().forEach((resource, uri) -> resource.setURI(URI.createURI(uri)));
		return changeModel;
	}

	private ChangeDescription changeDescription(BiConsumer<TransactionalEditingDomain, EPackage> changes) throws Exception {
		if (other == null) {
			other = TransactionalEditingDomain.Factory.INSTANCE.createEditingDomain();
			// The model file ends in .model, so every extension is mapped to the XMI factory to
			// let the copy load.
			other.getResourceSet().getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
			other.getResourceSet().getResource(URI.createPlatformResourceURI("models/m.model", true), true);
			// The method reference in the body is taken from the field each time an event arrives,
			// so notifications always go to the converter made by the latest call.
			other.addResourceSetListener(new ResourceSetListenerImpl() {
				@Override
				public void resourceSetChanged(ResourceSetChangeEvent event) {
					event.getNotifications().forEach(otherConverter::recordNotification);
				}
			});
		}
		otherConverter = new WelmeVexChangeRecorderConverter(other);
		// The edits run through the other domain's command stack, and the listener passes each
		// notification of those edits to otherConverter before recording stops.
		changes.accept(other, (EPackage) other.getResourceSet().getResources().get(0).getContents().get(0));
		return otherConverter.convertNotificationsToChangeDescription(otherConverter.stopRecordNotifications());
	}

	private static void send(String changeModel) throws Exception {
		// Each change model is posted under a new session of the user "other". The "other" prefix
		// of the message id, made distinct by nanoTime, lets remoteChangeIsApplied recognise the
		// models sent this way.
		String session = new String(NotificationTest.post(location() + "/sessions?user=other", ""), StandardCharsets.UTF_8);
		NotificationTest.post(location() + "/changes?model=" + URLEncoder.encode(modelUrl, StandardCharsets.UTF_8) + "&session="
				+ session + "&messageId=other" + System.nanoTime(), changeModel);
	}

	private static void toggle() throws Exception {
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(COMMAND, null);
	}

	private static Command command() {
		return PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(COMMAND);
	}

	private static void execute(TransactionalEditingDomain domain, org.eclipse.emf.common.command.Command command) {
		// Going through the domain's command stack runs the command in a transaction, which is
		// what the domain's resource set listeners observe.
		domain.getCommandStack().execute(command);
	}

	private static EClass eClass(String name) {
		EClass eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName(name);
		return eClass;
	}

	private static EClassifier classifier(Resource resource, String name) {
		// Assumes the resource's first root is the EPackage; getEClassifier returns null for a
		// name that is not there.
		return ((EPackage) resource.getContents().get(0)).getEClassifier(name);
	}

	private static List<String> names(Resource resource) {
		// The classifier names in list order, which the remote change tests compare against
		// expected orders.
		return ((EPackage) resource.getContents().get(0)).getEClassifiers().stream().map(EClassifier::getName).collect(Collectors.toList());
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	private static void spin(long millis) {
		// A fixed wait built on waitUntil, used where a test checks that nothing arrives within a
		// time.
		long end = System.currentTimeMillis() + millis;
		waitUntil(() -> System.currentTimeMillis() > end);
	}
}
