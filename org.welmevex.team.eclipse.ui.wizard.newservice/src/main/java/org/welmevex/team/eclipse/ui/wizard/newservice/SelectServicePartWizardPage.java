/*
 * Wizard page that gathers three things: the part type (Provider or Consumer), the name for a new
 * project, and the service interface to build from. The type is copied into serviceType by a combo
 * listener. The name is read live from its text field. The interface can be typed or picked in a
 * JDT type dialog limited to the current project. isPageComplete clears the messages, then runs an
 * ordered chain of checks. The last check loads the named interface through a URLClassLoader built
 * from the current project's runtime classpath and passes it to NewServiceUtilJavaReflect. It
 * re-runs after each key release in either text field and after each dialog pick. Getters expose
 * the gathered values to the wizard.
 */
package org.welmevex.team.eclipse.ui.wizard.newservice;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.ui.IJavaElementSearchConstants;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.welmevex.core.lib.configuration.WelmeVexServiceException;
import org.welmevex.team.eclipse.ui.wizard.AbstractVerifiedWizardPage;

public class SelectServicePartWizardPage extends AbstractVerifiedWizardPage {

	/**
	 * These are the only entries of the read-only combo, so they are the only values serviceType
	 * can take once the page is built.
	 */
	public static final String TYPE_PROVIDER = "Provider";
	public static final String TYPE_CONSUMER = "Consumer";

	/**
	 * Set by a dialog pick and overwritten by findType on each validation that reaches the
	 * interface step, so the typed name wins.
	 */
	private IType serviceInterface;
	private String serviceType;
	private IJavaProject currentProject;

	private Composite parent;
	private Combo typeCombo;
	private Text projectNameInput;
	private Text interfaceInput;

	public SelectServicePartWizardPage(String pageName, IJavaProject currentProject) {
		super(pageName);

		this.currentProject = currentProject;

		setTitle("New WelmeVex Service from Interface");

		setMessage("Please specify the project name and select the service interface");
	}

	@Override
	protected Composite createControlImpl(Composite parent) {

		this.parent = parent;

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.verticalSpacing = 12;
		composite.setLayout(layout);

		GridData data = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(data);

		GridData inputGriddata = new GridData();
		inputGriddata.widthHint = 200;

		Label typeLabel = new Label(composite, SWT.NONE);
		typeLabel.setText("Type:");

		typeCombo = new Combo(composite, SWT.READ_ONLY);
		typeCombo.add(TYPE_PROVIDER);
		typeCombo.add(TYPE_CONSUMER);
		typeCombo.setLayoutData(inputGriddata);
		typeCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				serviceType = typeCombo.getText();
			}
		});
		// The modify listener is already registered when the default is set, so serviceType starts
		// as Provider without user action.
		typeCombo.setText(TYPE_PROVIDER);

		Label projectNameLabel = new Label(composite, SWT.NONE);
		projectNameLabel.setText("Project name:");

		projectNameInput = new Text(composite, SWT.BORDER);
		projectNameInput.setLayoutData(inputGriddata);
		projectNameInput.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Each key release re-runs the whole validation chain, including class loading and
				// the workspace scan.
				setPageComplete(isPageComplete());
			}
		});

		Label interfaceLabel = new Label(composite, SWT.NONE);
		interfaceLabel.setText("Service Interface:");

		Composite interfaceComposite = new Composite(composite, SWT.NONE);
		GridLayout interfaceCompositeLayout = new GridLayout();
		interfaceCompositeLayout.numColumns = 2;
		interfaceCompositeLayout.verticalSpacing = 0;
		interfaceCompositeLayout.horizontalSpacing = 0;
		interfaceComposite.setLayout(interfaceCompositeLayout);

		interfaceInput = new Text(interfaceComposite, SWT.BORDER);
		GridData interfaceInputGriddata = new GridData();
		interfaceInputGriddata.widthHint = 200;
		interfaceInput.setLayoutData(interfaceInputGriddata);
		interfaceInput.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				setPageComplete(isPageComplete());
			}
		});

		Button chooseButton = new Button(interfaceComposite, SWT.PUSH);
		chooseButton.setText("Choose...");
		chooseButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				try {

					// The page may be built without a project, and the type dialog needs one to
					// scope its search.
					if (currentProject == null) {
						MessageDialog.openInformation(SelectServicePartWizardPage.this.parent.getShell(), "No project selected", "No project selected");
						return;
					}

					final IJavaProject project = currentProject;

					// The search is limited to the current project's types, and the final false
					// allows only a single selection.
					SelectionDialog typeDialog = JavaUI.createTypeDialog(getShell(), new ProgressMonitorDialog(getShell()), project.getProject(),
							IJavaElementSearchConstants.CONSIDER_ALL_TYPES, false);
					typeDialog.setTitle("Select Service Interface");
					typeDialog.setMessage("Select the java service interface");
					int result = typeDialog.open();
					if (result == Window.OK) {
						Object[] results = typeDialog.getResult();
						if (results.length > 0 && results[0] instanceof IType) {
							IType type = (IType)results[0];
							// Picks that are not interfaces are ignored silently, leaving the
							// field and serviceInterface unchanged.
							if (type.isInterface()) {
								serviceInterface = type;
								interfaceInput.setText(serviceInterface.getFullyQualifiedName('.'));
								setPageComplete(isPageComplete());
							}
						}
					}
				} catch (JavaModelException e1) {
					e1.printStackTrace();
				}

			}
		});

		// Only an initial hint; isPageComplete clears and recomputes the messages on each run.
		if (currentProject == null)
			setErrorMessage("No project selected.");
		else if (!projectNatureOK())
			setErrorMessage("Selected project has to be a plug-in project.");

		return composite;
	}

	// Verify the selected project is a plug-in project:
	private boolean projectNatureOK() {

		if (currentProject == null)
			return false;

		try {

			// PDE's plug-in nature id. getNature returns null when the project lacks it.
			IProjectNature nature = currentProject.getProject().getNature("org.eclipse.pde.PluginNature");

			if (nature != null)
				return true;

		} catch (CoreException e) {
			// A closed or missing project is not a plug-in project that can be used.
			return false;
		}

		return false;
	}

	@Override
	public boolean isPageComplete() {

		// Clears the messages so only the error for the first failing check is shown. Checks
		// run in order: nature, type, name syntax, name uniqueness, interface.
		setMessage("");
		setErrorMessage(null);

		if (!projectNatureOK()) {
			setErrorMessage("Selected project has to be a plug-in project.");
			return false;
		}

		String projectType = typeCombo.getText();
		String projectName = projectNameInput.getText();

		boolean projectTypeOK = projectType != null && !projectType.isEmpty();
		if (!projectTypeOK) {
			setErrorMessage("Invalid project type.");
			return false;
		}

		boolean projectNameOK = projectName != null && !projectName.isEmpty();
		if (!projectNameOK) {
			setErrorMessage("Please specify a project name.");
			return false;
		}

		// validate the project name
		Pattern p = Pattern.compile("[a-zA-Z0-9\\.]+");
		Matcher m = p.matcher(projectName);
		if (!m.matches()) {
			setErrorMessage("\"" + projectName + "\" is not a valid project name.");
			return false;
		}

		// Project name duplicate check:
		IWorkspace root = ResourcesPlugin.getWorkspace();

		for (IProject project : root.getRoot().getProjects()) {
			// The match is exact and case-sensitive, so "Foo" does not block "foo".
			if (project.getName().equals(projectName)) {
				setErrorMessage("Project \"" + projectName + "\" already exists.");
				return false;
			}
		}

		// Verification on the interface:

		String interfaceName = interfaceInput.getText();
		boolean interfaceOkay = interfaceName != null && !interfaceName.isEmpty();
		// The new project is made from the interface, so an empty field leaves the page incomplete.
		if (!interfaceOkay) {
			setErrorMessage("Please specify the service interface.");
			return false;
		}
		if (interfaceOkay) {

			Class<?> svcInterface = null;

			try {

				// Load the interface from the project's runtime classpath
				String[] classPaths = JavaRuntime.computeDefaultRuntimeClassPath(currentProject);
				URL[] urls = new URL[classPaths.length];

				for (int i = 0; i < classPaths.length; ++i) {
					// Each classpath entry becomes a file URL. Directory entries get a trailing
					// slash first, because URLClassLoader treats a URL ending in "/" as a
					// directory and anything else as a JAR.
					urls[i] = new URL("file:///" + computeForURLClassLoader(classPaths[i]));
				}

				// Parent-first delegation means a class visible to this plug-in's own loader is
				// taken from there before the project classpath.
				ClassLoader loader = new URLClassLoader(urls, getClass().getClassLoader());
				// The typed name is the one used, whether or not it was picked in the dialog.
				serviceInterface = currentProject.findType(interfaceName);
				// Only a missing class becomes a page error. Any other failure, such as classpath
				// computation or a malformed URL, is rethrown unchecked by the catch below.
				svcInterface = loader.loadClass(interfaceName);

			} catch (ClassNotFoundException e1) {
				setErrorMessage("Interface \"" + interfaceName + "\" not found.");
				return false;
			} catch (Exception e1) {
				throw new RuntimeException(e1);
			}

			try {
				// The annotation checker's message, for example a missing @WebParam, is shown
				// directly as the page error.
				NewServiceUtilJavaReflect.checkServiceAnnotations(svcInterface);
			} catch (WelmeVexServiceException e1) {
				setErrorMessage(e1.getMessage());
				return false;
			}
		}

		return true;
	}

	// Appends a trailing slash to existing directories so URLClassLoader treats them as directories
	private static String computeForURLClassLoader(String classpath) {
		// Entries already ending in "/" and paths that are not existing directories, such as JAR
		// files, pass through unchanged. For example "/ws/p/bin" becomes "/ws/p/bin/" if that
		// directory exists.
		if (!classpath.endsWith("/")) {
			File file = new File(classpath);
			if (file.exists() && file.isDirectory()) {
				classpath = classpath.concat("/");
			}
		}
		return classpath;
	}

	public IType getServiceInterface() {
		return this.serviceInterface;
	}

	public String getServiceType() {
		// Null until the page's controls are created, because only the combo listener assigns it.
		return this.serviceType;
	}

	public String getProjectName() {
		// Read from the widget on each call, so it returns whatever the field holds, validated or
		// not.
		return this.projectNameInput.getText();
	}

}
