/*
 * STAND-IN for EMF Transaction / EMF Workspace: the only versions on Maven Central (1.1.0, 2007) fail
 * on any current Eclipse. Only the members that the WelmeVex plug-ins and their host call.
 */
package org.eclipse.emf.transaction;

import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.transaction.impl.TransactionalEditingDomainImpl;

/**
 * An editing domain whose commands and operations change its resource set in transactions; the
 * notifications of each committed transaction go to its resource set listeners.
 */
public interface TransactionalEditingDomain extends EditingDomain {

	void addResourceSetListener(ResourceSetListener listener);

	void removeResourceSetListener(ResourceSetListener listener);

	interface Factory {

		Factory INSTANCE = () -> new TransactionalEditingDomainImpl(new ResourceSetImpl());

		TransactionalEditingDomain createEditingDomain();
	}
}
