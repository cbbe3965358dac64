package org.welmevex.core.lib.notification;

/**
 * Receives the events of the repository server's notification stream.
 */
public interface INotificationListener {

	/**
	 * A model at url was changed (mode, e.g. "update") by user in session sessionId.
	 */
	void notification(String url, String mode, String user, String sessionId);

	/**
	 * A change model (XMI) was committed for the model at modelUri under messageID.
	 */
	void commitChangeModelNotification(String modelUri, String messageID, String changeModelContent);
}
