/*
 * Sets up a wizard that turns a chosen Java service interface into a new project holding generated
 * service or client code. init picks the current Java project, addPages hands that project to the
 * single selection page, and performFinish reads the page's choices. performFinish exports the
 * interface's package from the current project's manifest and creates a new project that requires
 * that bundle. It then fills a Service model object and runs the client or service generator into
 * the new project's folder, and finally refreshes both projects. The fields currentProject and
 * selectPart carry state between these calls, so init must run before addPages and performFinish.
 */
package org.welmevex.team.eclipse.ui.wizard.newservice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.Manifest;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.BasicMonitor;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.welmevex.service.Service;
import org.welmevex.service.ServiceFactory;
import org.welmevex.team.eclipse.ui.wizard.AbstractWelmeVexWizard;
import org.welmevex.team.eclipse.ui.wizard.newservice.acceleo.GenerateClient;
import org.welmevex.team.eclipse.ui.wizard.newservice.acceleo.GenerateService;
import org.osgi.framework.BundleException;

/**
 * The Class NewWelmeVexServiceWizard.
 */
public class NewWelmeVexServiceWizard extends AbstractWelmeVexWizard implements
        IWorkbenchWizard {

    /** The select part. */
    private SelectServicePartWizardPage selectPart;

    /** The current project. */
    private IJavaProject currentProject;

    /**
     * Instantiates a new new model bus service wizard.
     */
    public NewWelmeVexServiceWizard() {
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
     */
    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        // Sources are tried in a fixed order: the wizard's own selection, the active editor's
        // file, the only project in the workspace, then the page selection; each later step runs
        // only while no project has been found.
        if (selection != null) {
            final Object elem = selection.getFirstElement();
            if (elem instanceof IProject) {
                IJavaProject javaProject = getJavaProject((IProject) elem);
                if (javaProject != null) {
                    currentProject = javaProject;
                }
            }
        }
        // The active window and page are used without null checks, so this step relies on a
        // workbench window being open.
        if (currentProject == null) {
            IEditorPart activeEditor = PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow().getActivePage()
                    .getActiveEditor();
            if (activeEditor != null
                    && activeEditor.getEditorInput() != null
                    && activeEditor.getEditorInput() instanceof IFileEditorInput) {
                IFileEditorInput fileEditorInput = (IFileEditorInput) activeEditor
                        .getEditorInput();
                IFile file = fileEditorInput.getFile();
                IProject container = file.getProject();
                IJavaProject javaProject = getJavaProject(container);
                if (javaProject != null) {
                    currentProject = javaProject;
                }
            }
        }
        if (currentProject == null) {
            IProject[] rootProjects = ResourcesPlugin.getWorkspace().getRoot()
                    .getProjects();
            // This applies only when the workspace holds exactly one project; with zero or
            // several, the choice falls through to the page selection.
            if (rootProjects.length == 1) {
                IJavaProject javaProject = getJavaProject(rootProjects[0]);
                if (javaProject != null) {
                    currentProject = javaProject;
                }
            }
        }
        if (currentProject == null) {
            final ISelection seln = PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow().getActivePage().getSelection();
            if (seln instanceof IStructuredSelection) {
                final IStructuredSelection sel = (IStructuredSelection) seln;
                // Every element is examined and each match overwrites the previous one, so the
                // last matching element in the selection decides the project.
                for (final Object o : sel.toArray()) {
                    if (o instanceof IProject) {
                        final IProject project = (IProject) o;
                        IJavaProject javaProject = getJavaProject(project);
                        if (javaProject != null) {
                            currentProject = javaProject;
                        }
                    } else if (o instanceof IJavaElement) {
                        // A Java element supplies its project directly, without going through
                        // getJavaProject.
                        currentProject = ((IJavaElement) o).getJavaProject();
                    } else if (o instanceof IResource) {
                        final IProject project = ((IResource) o).getProject();
                        IJavaProject javaProject = getJavaProject(project);
                        if (javaProject != null) {
                            currentProject = javaProject;
                        }
                    }
                }
            }
        }
        // The wizard still opens when no project is found; performFinish then returns true without
        // doing anything.
        if (currentProject == null) {
            MessageDialog
                    .openInformation(getShell(), "Project required",
                            "Please select a project containing the service interface first.");
        }
    }

    /**
     * Gets the java project.
     *
     * @param container the container
     * @return the java project
     */
    private static IJavaProject getJavaProject(IProject container) {
        try {
            // Any exception from JavaCore.create is turned into null, so callers test for null
            // instead of catching.
            return JavaCore.create(container);
        } catch (Exception e) {
            return null;
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.wizard.Wizard#addPages()
     */
    @Override
    public void addPages() {
        // currentProject may still be null here; the page receives it as it stands.
        addPage(this.selectPart = new SelectServicePartWizardPage("selectPart",
                currentProject));
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.wizard.Wizard#performFinish()
     */
    @Override
    public boolean performFinish() {
        if (currentProject == null) {
            return true;
        }

        final String serviceType = this.selectPart.getServiceType();
        final IType serviceInterface = this.selectPart.getServiceInterface();

        List<String> srcFolders = new ArrayList<String>();
        srcFolders.add("src");
        List<IProject> refProjects = new ArrayList<IProject>();
        Set<String> reqBundles = new HashSet<String>();
        // The new project requires the bundle of the project that holds the interface, which is
        // why that bundle's manifest must export the interface's package below.
        reqBundles.add(currentProject.getProject().getName());
        reqBundles.add("org.welmevex.dosgi.services");
        reqBundles.add("org.welmevex.core.lib.dosgi");

        Set<String> additionalBuildPathFolders = new HashSet<String>();
        // Only a consumer project gets the OSGI-INF folder on its build path.
        if (serviceType.equals("Consumer")) {
            additionalBuildPathFolders.add("OSGI-INF");
        }

        List<String> importedPackages = new ArrayList<String>();
        importedPackages.add("org.osgi.framework");
        importedPackages.add("javax.jws");
        List<String> exportedPackages = new ArrayList<String>();

        NullProgressMonitor monitor = new NullProgressMonitor();

        // The package is the fully qualified name up to its last dot, e.g. a.b.HelloService gives
        // a.b.
        String exportPackageName = serviceInterface.getFullyQualifiedName()
                .substring(
                        0,
                        serviceInterface.getFullyQualifiedName().lastIndexOf(
                                '.'));

        // read manifest file
        Manifest manifest = null;
        IFile manifestFile = null;
        try {
            manifestFile = currentProject
                    .getProject()
                    .getFile(
                            new Path("META-INF" + File.separator
                                    + "MANIFEST.MF"));
            // The manifest is read from its file-system location through a URL, not through the
            // workspace file contents.
            URL manifestURL = manifestFile.getRawLocationURI().toURL();
            try (InputStream manifestStream = manifestURL.openStream()) {
                manifest = new Manifest(manifestStream);
            }
        } catch (Exception e) {
            // A missing or unreadable manifest shows the error and returns false, which keeps the
            // wizard open and leaves nothing changed yet.
            MessageDialog.openError(getShell(), "Manifest not readable", e.getMessage());
            return false;
        }

        // add new export package
        ManifestManipulator manifestManipulator = new ManifestManipulator(
                manifest);
        try {
            // An Export-Package entry that is already present is kept as it is, and the package is
            // appended to it only if it isn't listed yet.
            manifestManipulator.addExportPackage(exportPackageName);
        } catch (BundleException e) {
            throw new RuntimeException(e);
        }

        // write modified file to filesystem
        try {
            // The manifest is written straight to disk through the file system, not through the
            // workspace API; the refresh makes the workspace see the export before the new
            // project requires the bundle.
            try (FileOutputStream outFileStream = new FileOutputStream(
                    manifestFile.getLocation().toFile())) {
                manifestManipulator.writeManifest(outFileStream);
            }
            // Only the manifest file itself is refreshed, at depth zero.
            manifestFile.refreshLocal(IResource.DEPTH_ZERO, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Project creation runs only after the manifest has been written, so the new project's
        // required bundle already exports the package.
        IJavaProject newProject = ProjectCreationHelper.createProject(
                this.selectPart.getProjectName(), srcFolders, refProjects,
                reqBundles, importedPackages, exportedPackages, monitor,
                additionalBuildPathFolders, getShell());

        // The model object holds what the generators read: the new project's name as package name,
        // the interface's simple and qualified names, and an address made from the lowercased
        // simple name, e.g. HelloService gives a path ending in helloservice.
        Service service = ServiceFactory.eINSTANCE.createService();
        service.setPackageName(this.selectPart.getProjectName());
        service.setName(serviceInterface.getElementName());
        service.setClassName(serviceInterface.getFullyQualifiedName('.'));
        service.setLocation("http://localhost:9090/"
                + serviceInterface.getElementName().toLowerCase());

        // Appending the project's workspace path to the workspace root location gives its folder
        // on disk, e.g. root /ws and path /newproj give /ws/newproj.
        IPath projectFullPath = ResourcesPlugin.getWorkspace().getRoot()
                .getLocation().append(newProject.getPath());

        File projectFile = new File(projectFullPath.toOSString());

        // Consumer selects the client generator; any other type runs the service generator, and
        // both write into the same project folder.
        if (serviceType.equals("Consumer")) {
            try {
                GenerateClient clientGenerator = new GenerateClient(service,
                        projectFile, Collections.EMPTY_LIST);
                clientGenerator.doGenerate(BasicMonitor.toMonitor(monitor));
            } catch (IOException e) {
                // A generation failure shows the message and returns false, but the manifest
                // change and the new project stay in place.
                MessageDialog.openError(getShell(), "Code generation failed", e.getMessage());
                return false;
            }
        } else {
            try {
                GenerateService serviceGenerator = new GenerateService(service,
                        projectFile, Collections.EMPTY_LIST);
                serviceGenerator.doGenerate(BasicMonitor.toMonitor(monitor));
            } catch (IOException e) {
                MessageDialog.openError(getShell(), "Code generation failed", e.getMessage());
                return false;
            }
        }

        // The generators write to disk directly, so both projects are refreshed to their full
        // depth to make the workspace see the new files.
        try {
            this.currentProject.getResource().refreshLocal(
                    IResource.DEPTH_INFINITE, null);
            newProject.getResource().refreshLocal(IResource.DEPTH_INFINITE,
                    null);
        } catch (CoreException e) {
            // A failed refresh is only printed, and finishing continues.
            e.printStackTrace();
        }

        // The result is true only when a service type was given and an interface was selected.
        if (serviceType != null && !serviceType.isEmpty()
                && serviceInterface != null) {
            return true;
        }

        return false;
    }

}
