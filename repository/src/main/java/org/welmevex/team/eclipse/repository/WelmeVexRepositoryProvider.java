package org.welmevex.team.eclipse.repository;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.team.core.RepositoryProvider;

/**
 * Team provider of projects shared with the WelmeVex repository. The repository location of a
 * project is kept in its persistent property WELMEVEX_REPO_LOC.
 */
public class WelmeVexRepositoryProvider extends RepositoryProvider {

	/**
	 * Passed to RepositoryProvider.map, and used as the qualifier of WELMEVEX_REPO_LOC.
	 */
	public static final String ID = "org.welmevex.team.eclipse.repository.WelmeVexRepositoryProvider";

	public static final QualifiedName WELMEVEX_REPO_LOC = new QualifiedName(ID, "repositoryLocation");

	@Override
	public String getID() {
		return ID;
	}

	/**
	 * Nothing to set up here, since the wizard stores the location after map.
	 */
	@Override
	public void configureProject() throws CoreException {
	}

	@Override
	public void deconfigure() throws CoreException {
	}

	/**
	 * The repository URL of a resource: its project's repository location, "/", its project
	 * relative path. Null when the project has no location.
	 */
	public String getRepositoryPath(IResource resource) {
		try {
			String location = resource.getProject().getPersistentProperty(WELMEVEX_REPO_LOC);
			return location == null ? null : location + "/" + resource.getProjectRelativePath();
		} catch (CoreException e) {
			return null;
		}
	}
}
