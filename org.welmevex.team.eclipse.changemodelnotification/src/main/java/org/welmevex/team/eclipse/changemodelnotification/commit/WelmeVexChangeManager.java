package org.welmevex.team.eclipse.changemodelnotification.commit;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.welmevex.team.eclipse.repository.UserSessionHelper;
import org.welmevex.team.eclipse.repository.WelmeVexRepositoryHelper;

/**
 * Records the changes made in one editing domain and commits them to the repository as a change
 * model.
 */
public class WelmeVexChangeManager {

	private static final Map<TransactionalEditingDomain, WelmeVexChangeManager> domainToChangeManagerMap = new HashMap<TransactionalEditingDomain, WelmeVexChangeManager>();

	/**
	 * The message ids of the change models this Eclipse sent.
	 */
	private static final Set<String> sentMessageIds = Collections.synchronizedSet(new HashSet<String>());

	private final WelmeVexChangeRecorderConverter converter;

	private WelmeVexChangeManager(TransactionalEditingDomain domain) {
		converter = new WelmeVexChangeRecorderConverter(domain);
	}

	/**
	 * Returns the live map, not a copy, so callers can add or remove managers directly.
	 */
	public static Map<TransactionalEditingDomain, WelmeVexChangeManager> getDomainToChangeManagerMap() {
		return domainToChangeManagerMap;
	}

	/**
	 * The manager of domain, a new one when the last commit removed it.
	 */
	public static WelmeVexChangeManager getChangeManager(TransactionalEditingDomain domain) {
		WelmeVexChangeManager changeManager = domainToChangeManagerMap.get(domain);
		if (changeManager == null) {
			changeManager = new WelmeVexChangeManager(domain);
			domainToChangeManagerMap.put(domain, changeManager);
		}
		return changeManager;
	}

	public static boolean isSentByThisClient(String messageId) {
		return sentMessageIds.contains(messageId);
	}

	public WelmeVexChangeRecorderConverter getConverter() {
		return converter;
	}

	/**
	 * Converts what was recorded into a change model and sends it under a fresh message id for
	 * the model at modelUri, or, when that is null, for the remote URI of the model changed.
	 */
	public void commit(String modelUri) {
		List<Notification> notifications = converter.stopRecordNotifications();
		ChangeDescription changeDescription = converter.convertNotificationsToChangeDescription(notifications);
		Map<Resource, String> resourceToLocalUriMap = converter.getResource2LocalUriMap();
		// Falls back to the current URI of the first recorded resource, read before the URIs are
		// reset below. With nothing recorded, modelUri stays null.
		if (modelUri == null && !resourceToLocalUriMap.isEmpty()) {
			modelUri = resourceToLocalUriMap.keySet().iterator().next().getURI().toString();
		}
		String changeModel;
		try {
			changeModel = converter.eObjectToString(changeDescription);
		} finally {
			// Each resource gets back the local URI mapped to it, even when serialization throws.
			for (Map.Entry<Resource, String> entry : resourceToLocalUriMap.entrySet()) {
				entry.getKey().setURI(URI.createURI(entry.getValue()));
			}
		}
		String messageId = UUID.randomUUID().toString();
		// Added before sending, so an echo of this change from the server can already be
		// recognised. The id stays recorded even when sending fails.
		sentMessageIds.add(messageId);
		try {
			WelmeVexRepositoryHelper.getRepositoryHelper().commitChangeModel(UserSessionHelper.getSession(), modelUri,
					messageId, changeModel);
		} catch (Exception e) {
			// Send failures are only printed; commit always returns normally.
			e.printStackTrace();
		}
	}
}
