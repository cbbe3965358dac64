/*
 * STAND-IN for EMF Transaction / EMF Workspace: the only versions on Maven Central (1.1.0, 2007) fail
 * on any current Eclipse. Only the members that the WelmeVex plug-ins and their host call.
 */
package org.eclipse.emf.workspace;

import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.TransactionalEditingDomainImpl;

/**
 * An operation that changes the resource set of an editing domain in one transaction.
 */
public abstract class AbstractEMFOperation {

	private final TransactionalEditingDomain domain;
	private final Map<?, ?> options;

	/**
	 * The label is ignored here, whereas in EMF Workspace it becomes the operation's label.
	 */
	public AbstractEMFOperation(TransactionalEditingDomain domain, String label, Map<?, ?> options) {
		this.domain = domain;
		this.options = options;
	}

	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		IStatus[] status = new IStatus[1];
		ExecutionException[] failure = new ExecutionException[1];
		((TransactionalEditingDomainImpl) domain).runInTransaction(options, () -> {
			try {
				status[0] = doExecute(monitor, info);
			} catch (ExecutionException e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		return status[0];
	}

	protected abstract IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException;
}
