/*
 * Ties workbench saves to repository commits: after each successful command, it checks whether
 * that command was Save or Save All and, if so, asks the shared resource set listener to commit
 * what it recorded for the one editing domain given at construction. Failed, unhandled and pending
 * commands do nothing.
 */
package org.welmevex.team.eclipse.changemodelnotification.listener;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IExecutionListener;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.ui.IWorkbenchCommandConstants;

/**
 * In commit-on-save mode: after a successful Save or Save All, commits what was recorded for its
 * editing domain.
 */
public class WelmeVexExcecutionListener implements IExecutionListener {

	private final WelmevexChangeModelResourceSetListener resourceSetListener;
	private final TransactionalEditingDomain domain;

	public WelmeVexExcecutionListener(WelmevexChangeModelResourceSetListener resourceSetListener,
			TransactionalEditingDomain domain) {
		this.resourceSetListener = resourceSetListener;
		this.domain = domain;
	}

	public void postExecuteSuccess(String commandId, Object returnValue) {
		if (IWorkbenchCommandConstants.FILE_SAVE.equals(commandId)
				|| IWorkbenchCommandConstants.FILE_SAVE_ALL.equals(commandId)) {
			// Nothing is sent when no change manager is mapped for domain; no model URI is passed,
			// so the URI of the changed resource is used.
			resourceSetListener.commit(domain);
		}
	}

	public void notHandled(String commandId, NotHandledException exception) {
	}

	public void postExecuteFailure(String commandId, ExecutionException exception) {
	}

	public void preExecute(String commandId, ExecutionEvent event) {
	}
}
