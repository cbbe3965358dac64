package org.welmevex.team.eclipse.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.ExtensibleURIConverterImpl;
import org.welmevex.team.eclipse.repository.WelmeVexRepositoryProvider;

/**
 * Maps the repository URLs of models in connected projects to their workspace resources, so that
 * references read from the repository resolve to the objects of the local models.
 */
public class WelmeVexUriConverter extends ExtensibleURIConverterImpl {

	@Override
	public URI normalize(URI uri) {
		String url = uri.trimFragment().toString();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			try {
				String location = project.isOpen() ? project.getPersistentProperty(WelmeVexRepositoryProvider.WELMEVEX_REPO_LOC) : null;
				// The added "/" keeps location .../demo from matching .../demo2/a.xmi. Closed
				// projects are skipped.
				if (location != null && url.startsWith(location + "/")) {
					URI local = URI.createPlatformResourceURI(project.getName() + url.substring(location.length()), false);
					return uri.hasFragment() ? local.appendFragment(uri.fragment()) : local;
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		// A URI under no connected project's location is normalized as usual.
		return super.normalize(uri);
	}
}
