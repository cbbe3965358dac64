/*
 * Builds a Java plug-in project in the workspace in a fixed order: it creates and opens the
 * project, sets its Java and PDE natures and builders, creates each build-path folder and sets the
 * raw classpath, then writes META-INF/MANIFEST.MF and build.properties. createProject drives every
 * step. appendHeader and join format the manifest headers and the folder list of build.properties,
 * and createFile writes text as UTF-8. A CoreException from any step ends in an error dialog on
 * the given shell and a null result.
 */
package org.welmevex.team.eclipse.ui.wizard.newservice;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Creates Java plug-in projects in the workspace.
 */
public class ProjectCreationHelper {

	/**
	 * Creates and opens a Java plug-in project: its source folders and the additional folders on
	 * its build path, the JRE and plug-in dependencies, the referenced projects, a manifest that
	 * requires the bundles and imports and exports the packages given, and build.properties.
	 * Returns null, after telling the user, when the project can not be created.
	 */
	public static IJavaProject createProject(String projectName, List<String> srcFolders, List<IProject> refProjects,
			Set<String> reqBundles, List<String> importedPackages, List<String> exportedPackages,
			IProgressMonitor monitor, Set<String> additionalBuildPathFolders, Shell shell) {
		try {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			// The project is created and opened before its description is read, because the
			// description can only be read and changed on an open project.
			project.create(monitor);
			project.open(monitor);
			IProjectDescription description = project.getDescription();
			// These two natures replace any natures the description already held.
			description.setNatureIds(new String[] { JavaCore.NATURE_ID, "org.eclipse.pde.PluginNature" });
			List<ICommand> builders = new ArrayList<ICommand>();
			// The build spec keeps the order of this array: the Java builder first, then the PDE
			// manifest and schema builders.
			for (String builder : new String[] { JavaCore.BUILDER_ID, "org.eclipse.pde.ManifestBuilder", "org.eclipse.pde.SchemaBuilder" }) {
				ICommand command = description.newCommand();
				command.setBuilderName(builder);
				builders.add(command);
			}
			description.setBuildSpec(builders.toArray(new ICommand[builders.size()]));
			project.setDescription(description, monitor);

			List<IClasspathEntry> entries = new ArrayList<IClasspathEntry>();
			// Source folders come first, so their classpath entries precede those of the
			// additional folders; every folder in either list becomes a source entry.
			List<String> buildPathFolders = new ArrayList<String>(srcFolders);
			buildPathFolders.addAll(additionalBuildPathFolders);
			// Only additional folders are added to "META-INF/,.". For srcFolders [src] and
			// additional {model}, bin.includes becomes "META-INF/,.,model/".
			String binIncludes = "META-INF/,.";
			for (String folderName : buildPathFolders) {
				IFolder folder = project.getFolder(folderName);
				// A name listed in both srcFolders and additionalBuildPathFolders is visited
				// twice, and the second create of an existing folder throws CoreException, which
				// leads to the error dialog.
				folder.create(false, true, monitor);
				entries.add(JavaCore.newSourceEntry(folder.getFullPath()));
				binIncludes += additionalBuildPathFolders.contains(folderName) ? "," + folderName + "/" : "";
			}
			for (IProject refProject : refProjects) {
				entries.add(JavaCore.newProjectEntry(refProject.getFullPath()));
			}
			// The JRE container and the required-plug-ins container follow the folder and project
			// entries.
			entries.add(JavaRuntime.getDefaultJREContainerEntry());
			entries.add(JavaCore.newContainerEntry(new Path("org.eclipse.pde.core.requiredPlugins")));
			IJavaProject javaProject = JavaCore.create(project);
			// The output folder bin matches "output.. = bin/" in build.properties.
			javaProject.setRawClasspath(entries.toArray(new IClasspathEntry[entries.size()]),
					project.getFolder("bin").getFullPath(), monitor);

			StringBuilder manifest = new StringBuilder("Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-Name: "
					+ projectName + "\nBundle-SymbolicName: " + projectName
					+ "\nBundle-Version: 1.0.0.qualifier\nBundle-RequiredExecutionEnvironment: JavaSE-21\n");
			// A header is written only for a non-empty collection.
			appendHeader(manifest, "Require-Bundle", reqBundles);
			appendHeader(manifest, "Import-Package", importedPackages);
			appendHeader(manifest, "Export-Package", exportedPackages);
			// META-INF has to exist before the manifest file can be created inside it.
			project.getFolder("META-INF").create(false, true, monitor);
			createFile(project, "META-INF/MANIFEST.MF", manifest.toString(), monitor);
			// For srcFolders [src, gen], this writes "source.. = src/,gen/", because join puts
			// "/," between names and the last "/" is added here.
			createFile(project, "build.properties", "source.. = " + join(srcFolders, "/,")
					+ "/\noutput.. = bin/\nbin.includes = " + binIncludes + "\n", monitor);
			return javaProject;
		} catch (CoreException e) {
			ErrorDialog.openError(shell, "New Project", "The project " + projectName + " could not be created.", e.getStatus());
			return null;
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this exception is only rethrown as unchecked.
			throw new RuntimeException(e);
		}
	}

	private static void appendHeader(StringBuilder manifest, String header, Collection<String> values) {
		if (!values.isEmpty()) {
			// Each continuation line starts with a space, as the manifest format requires: [a, b]
			// gives "Require-Bundle: a,\n b\n".
			manifest.append(header).append(": ").append(join(values, ",\n ")).append('\n');
		}
	}

	private static void createFile(IProject project, String path, String content, IProgressMonitor monitor)
			throws CoreException, UnsupportedEncodingException {
		project.getFile(path).create(new ByteArrayInputStream(content.getBytes("UTF-8")), true, monitor);
	}

	private static String join(Collection<String> values, String separator) {
		StringBuilder joined = new StringBuilder();
		// next is empty for the first value, so the separator goes only between values; an empty
		// collection yields "".
		String next = "";
		for (String value : values) {
			joined.append(next).append(value);
			next = separator;
		}
		return joined.toString();
	}
}
