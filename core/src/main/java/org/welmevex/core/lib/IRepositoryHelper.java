package org.welmevex.core.lib;

import java.io.IOException;

import org.eclipse.emf.common.util.URI;
import org.welmevex.dosgi.repository.descriptor.IncomingReferencesInfo;
import org.welmevex.dosgi.repository.descriptor.NonExistingResourceException;
import org.welmevex.dosgi.repository.descriptor.RepositoryAuthentificationException;

/**
 * The calls of the model repository, made in a user session.
 */
public interface IRepositoryHelper {

	/**
	 * The objects of the repository that reference the model or model object at uri.
	 */
	IncomingReferencesInfo[] getIncomingReferences(String session, URI uri)
			throws IOException, RepositoryAuthentificationException, NonExistingResourceException;

	/**
	 * Sends a change model (XMI) for the model at modelUri to every client of the repository.
	 */
	void commitChangeModel(String session, String modelUri, String messageId, String changeModel)
			throws IOException, RepositoryAuthentificationException;
}
