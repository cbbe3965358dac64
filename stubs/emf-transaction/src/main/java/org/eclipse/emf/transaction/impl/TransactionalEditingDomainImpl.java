/*
 * STAND-IN for EMF Transaction / EMF Workspace: the only versions on Maven Central (1.1.0, 2007) fail
 * on any current Eclipse. Only the members that the WelmeVex plug-ins and their host call.
 */
package org.eclipse.emf.transaction.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EContentAdapter;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListener;
import org.eclipse.emf.transaction.Transaction;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

public class TransactionalEditingDomainImpl extends AdapterFactoryEditingDomain implements TransactionalEditingDomain {

	/**
	 * Collects the notifications of the resource set and its contents while a transaction is
	 * open.
	 */
	public class ChangeRecorder extends EContentAdapter {
		@Override
		public void notifyChanged(Notification notification) {
			super.notifyChanged(notification);
			// Changes made outside a transaction go unrecorded here, while EMF Transaction rejects
			// them with an IllegalStateException.
			if (activeTransaction != null && !notification.isTouch()) {
				activeTransaction.notifications.add(notification);
			}
		}
	}

	private static class TransactionImpl implements Transaction {
		private final Map<?, ?> options;
		private final List<Notification> notifications = new ArrayList<Notification>();

		TransactionImpl(Map<?, ?> options) {
			this.options = options;
		}

		public Map<?, ?> getOptions() {
			return options;
		}
	}

	private final CopyOnWriteArrayList<ResourceSetListener> listeners = new CopyOnWriteArrayList<ResourceSetListener>();
	private TransactionImpl activeTransaction;

	public TransactionalEditingDomainImpl(ResourceSet resourceSet) {
		super(new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE), null, resourceSet);
		commandStack = new BasicCommandStack() {
			@Override
			public void execute(Command command) {
				runInTransaction(Collections.emptyMap(), () -> super.execute(command));
			}
		};
		resourceSet.eAdapters().add(new ChangeRecorder());
	}

	public void addResourceSetListener(ResourceSetListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeResourceSetListener(ResourceSetListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Runs work in a transaction with the options given, or in the transaction already open, and
	 * hands the notifications of the committed transaction to the listeners.
	 */
	public void runInTransaction(Map<?, ?> options, Runnable work) {
		if (activeTransaction != null) {
			work.run();
			return;
		}
		TransactionImpl transaction = activeTransaction = new TransactionImpl(options);
		try {
			work.run();
		} finally {
			// A failing run keeps its changes here, unlike EMF Transaction, which rolls them back.
			activeTransaction = null;
		}
		if (!transaction.notifications.isEmpty()) {
			ResourceSetChangeEvent event = new ResourceSetChangeEvent(this, transaction, transaction.notifications);
			for (ResourceSetListener listener : listeners) {
				listener.resourceSetChanged(event);
			}
		}
	}
}
