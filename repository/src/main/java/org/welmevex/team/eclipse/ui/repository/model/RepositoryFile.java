package org.welmevex.team.eclipse.ui.repository.model;

/**
 * A file of the repository, as a browser of the repository shows it.
 */
public class RepositoryFile {

	private final RepositoryResource repositoryResource;

	/**
	 * Adds only its type to the wrapped resource, whose URL names the file.
	 */
	public RepositoryFile(RepositoryResource repositoryResource) {
		this.repositoryResource = repositoryResource;
	}

	public RepositoryResource getRepositoryResource() {
		return repositoryResource;
	}
}
