package org.welmevex.team.eclipse.changemodelnotification.listener;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListenerImpl;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.welmevex.team.eclipse.changemodelnotification.Activator;
import org.welmevex.team.eclipse.changemodelnotification.commit.WelmeVexChangeManager;
import org.welmevex.team.eclipse.changemodelnotification.preferences.PreferenceConstants;
import org.welmevex.team.eclipse.changemodelnotification.util.ChangeModelUtil;

/**
 * Shared by all editors: records the changes of each transaction committed on a target resource
 * set that is not an incoming update, and commits them at once unless commit-on-save is on.
 */
public class WelmevexChangeModelResourceSetListener extends ResourceSetListenerImpl {

	/**
	 * Resource sets whose transactions are recorded. Each is held at most once, so a single
	 * unsetTarget call removes it completely.
	 */
	private final List<ResourceSet> targets = new ArrayList<ResourceSet>();

	/**
	 * The remote URI of the model of the active editor.
	 */
	private String fileEditorInputPath;

	public void setTarget(ResourceSet resourceSet) {
		if (!targets.contains(resourceSet)) {
			targets.add(resourceSet);
		}
	}

	public void unsetTarget(ResourceSet resourceSet) {
		targets.remove(resourceSet);
	}

	public void setFileEditorInputPath(String fileEditorInputPath) {
		this.fileEditorInputPath = fileEditorInputPath;
	}

	@Override
	public void resourceSetChanged(ResourceSetChangeEvent event) {
		TransactionalEditingDomain domain = event.getEditingDomain();
		// Incoming updates are skipped, so applying a remote change is not recorded and sent back
		// out. Transactions on resource sets not registered here are skipped as well.
		if (Boolean.TRUE.equals(event.getTransaction().getOptions().get(ChangeModelUtil.OPTION_WELMEVEX_UPDATE))
				|| !targets.contains(domain.getResourceSet())) {
			return;
		}
		WelmeVexChangeManager changeManager = WelmeVexChangeManager.getChangeManager(domain);
		for (Notification notification : event.getNotifications()) {
			changeManager.getConverter().recordNotification(notification);
		}
		// Without commit-on-save, each transaction is committed right away under the active
		// editor's remote URI. With it, the recorded changes wait for commit(domain).
		if (!Activator.getDefault().getPreferenceStore().getBoolean(PreferenceConstants.COMMIT_ON_SAVE)) {
			changeManager.commit(fileEditorInputPath);
		}
	}

	/**
	 * Commits what was recorded for domain, for the remote URI of the model it changed.
	 */
	public void commit(TransactionalEditingDomain domain) {
		WelmeVexChangeManager changeManager = WelmeVexChangeManager.getDomainToChangeManagerMap().get(domain);
		// A domain missing from the map is left alone. Here null is passed instead of the active
		// editor's path.
		if (changeManager != null) {
			changeManager.commit(null);
		}
	}
}
