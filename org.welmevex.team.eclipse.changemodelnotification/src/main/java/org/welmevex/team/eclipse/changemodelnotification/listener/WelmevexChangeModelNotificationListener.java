/*
 * Acts only on committed change models: those sent by other clients go to the update manager for
 * the model at modelUri, and plain model notifications are dropped.
 */
package org.welmevex.team.eclipse.changemodelnotification.listener;

import org.welmevex.core.lib.notification.INotificationListener;
import org.welmevex.team.eclipse.changemodelnotification.commit.WelmeVexChangeManager;
import org.welmevex.team.eclipse.changemodelnotification.update.UpdateManager;

/**
 * Applies the change models that other clients commit to the models open in editors.
 */
public class WelmevexChangeModelNotificationListener implements INotificationListener {

	public void notification(String url, String mode, String user, String sessionId) {
	}

	public void commitChangeModelNotification(String modelUri, String messageID, String changeModelContent) {
		// Commit adds each id before sending, so when this client's own change comes back, its id
		// is already known and it is skipped.
		if (!WelmeVexChangeManager.isSentByThisClient(messageID)) {
			UpdateManager.getUpdateManager().applyChanges(changeModelContent, modelUri);
		}
	}
}
