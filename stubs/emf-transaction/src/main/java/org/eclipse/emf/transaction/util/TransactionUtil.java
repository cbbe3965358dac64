/*
 * STAND-IN for EMF Transaction / EMF Workspace: the only versions on Maven Central (1.1.0, 2007) fail
 * on any current Eclipse. Only the members that the WelmeVex plug-ins and their host call.
 */
package org.eclipse.emf.transaction.util;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.transaction.impl.TransactionalEditingDomainImpl;

public class TransactionUtil {

	/**
	 * Stops recording the changes of a resource that left the resource set of its editing domain.
	 */
	public static void disconnectFromEditingDomain(Resource resource) {
		resource.eAdapters().removeIf(TransactionalEditingDomainImpl.ChangeRecorder.class::isInstance);
	}
}
