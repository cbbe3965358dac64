package org.welmevex.team.eclipse.ui.repository.model;

/**
 * A resource of the repository at its URL.
 */
public class RepositoryResource {

	private final String url;

	/**
	 * Kept as given, e.g. <location>/repository/demo/a.xmi.
	 */
	public RepositoryResource(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
