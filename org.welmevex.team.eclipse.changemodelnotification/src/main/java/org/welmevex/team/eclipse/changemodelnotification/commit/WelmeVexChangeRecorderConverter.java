/*
 * Turns EMF notifications collected during an editing session into a ChangeDescription, and can
 * serialize such a description as XMI text. recordNotification filters and stores notifications,
 * copying newly added objects at once through one shared EcoreUtil.Copier.
 * convertNotificationsToChangeDescription then replays the stored list in order, sending object
 * notifications to handleFeatureChange and resource notifications to handleResourceChange; both
 * build list deltas with createListChanges. Along the way, a resource whose URI is not HTTP and
 * has a remote counterpart from ChangeModelUtil gets that remote URI, and its local URI is kept in
 * a map. The copier, ID map, old-list map and change description are created lazily and no method
 * resets them, so one instance accumulates state across calls.
 */
package org.welmevex.team.eclipse.changemodelnotification.commit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.ecore.change.ChangeFactory;
import org.eclipse.emf.ecore.change.ChangeKind;
import org.eclipse.emf.ecore.change.FeatureChange;
import org.eclipse.emf.ecore.change.ListChange;
import org.eclipse.emf.ecore.change.ResourceChange;
import org.eclipse.emf.ecore.change.impl.ChangeDescriptionImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMIResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.welmevex.core.lib.util.WelmeVexCoreUtil;
import org.welmevex.team.eclipse.changemodelnotification.util.ChangeModelUtil;

/**
 * Conversion reads lists from the model as they are after all recorded changes, and rebuilds
 * earlier states by undoing one notification at a time on top of what earlier notifications
 * stored, so it relies on getting the notifications in recorded order.
 */
@SuppressWarnings("restriction")
public class WelmeVexChangeRecorderConverter {

	/**
	 * Only used as the key under which the WelmeVexChangeManager entry is removed once conversion
	 * ends.
	 */
	private final TransactionalEditingDomain domain;

	/**
	 * Filled by recordNotification; stopRecordNotifications sets it back to null, so the next
	 * recording starts a new list.
	 */
	private List<Notification> recordedNotifications;
	/**
	 * Maps copies to the XMI IDs of their originals; setIDs writes these IDs onto the copies when
	 * a description is saved.
	 */
	private Map<EObject, String> eObjectToIDMap;
	/**
	 * Shared by every copy made here, so it maps each copied original to its latest copy, and
	 * copyReferences can point references between copied objects at each other's copies.
	 */
	private EcoreUtil.Copier copier;
	/**
	 * Local URI that each resource had before its URI was replaced by a remote one.
	 */
	private Map<Resource, String> resourceToUriMap;
	private ChangeDescription changeDescription;
	/**
	 * Copies queued for attachment; after each addition the whole list is passed to the change
	 * description.
	 */
	private List<EObject> objectsToAttach;
	/**
	 * For each feature change, the feature's list as rebuilt before the notifications converted so
	 * far; later notifications on the same feature start from this list instead of the live model.
	 */
	private Map<FeatureChange, EList<Object>> featureChangeToOldValueMap;

	public WelmeVexChangeRecorderConverter(TransactionalEditingDomain domain) {
		this.domain = domain;
	}

	/**
	 * Created once and reused, so every conversion adds to the same description.
	 */
	private ChangeDescription getChangeDescription() {
		if (changeDescription == null) {
			changeDescription = ChangeFactory.eINSTANCE
					.createChangeDescription();

		}
		return changeDescription;
	}

	private List<EObject> getObjectsToAttach() {
		if (objectsToAttach == null) {
			objectsToAttach = new ArrayList<EObject>();
		}
		return objectsToAttach;
	}

	private Map<FeatureChange, EList<Object>> getFeatureChangeToOldValueMap() {
		if (featureChangeToOldValueMap == null) {
			featureChangeToOldValueMap = new HashMap<FeatureChange, EList<Object>>();
		}
		return featureChangeToOldValueMap;
	}

	private EcoreUtil.Copier getCopier() {
		if (copier == null) {
			copier = new EcoreUtil.Copier();
		}
		return copier;
	}

	/**
	 * Copies through the shared copier, then resolves the references of everything copied so far;
	 * copying an object that is already in the copier replaces its earlier copy in the map.
	 */
	private EObject copy(EObject eObject) {
		EcoreUtil.Copier copier = getCopier();
		EObject result = getCopier().copy(eObject);
		copier.copyReferences();
		return result;
	}

	public List<Notification> getRecordedNotifications() {
		if (recordedNotifications == null) {
			recordedNotifications = new ArrayList<Notification>();
		}
		return recordedNotifications;
	}

	private Map<EObject, String> getEObjectToIDMap() {
		if (eObjectToIDMap == null) {
			eObjectToIDMap = new HashMap<EObject, String>();
		}
		return eObjectToIDMap;
	}

	/**
	 * Stores a notification for later conversion. For an EObject notifier, the notification is
	 * dropped when a containment link above the notifier, or the notification's feature, is
	 * transient; the feature is cast to EStructuralFeature, so such notifications must carry one.
	 * For ADD and ADD_MANY the added EObjects are copied now, so the copies capture their state at
	 * this moment rather than at conversion time. Notifiers that are neither EObjects nor
	 * resources are ignored.
	 */
	public void recordNotification(Notification notification) {
		Object newValue = notification.getNewValue();
		Object feature = notification.getFeature();

		Object object = notification.getNotifier();
		if (object instanceof EObject) {
			EObject notifier = (EObject) object;
			// Skip notifications from objects inside transient features.
			if (!isContainedInTransientFeature(notifier)) {
				if (!((EStructuralFeature) feature).isTransient()) {
					if (notification.getEventType() == Notification.ADD
							|| notification.getEventType() == Notification.ADD_MANY) {
						if (newValue instanceof EObject) {
							copy((EObject) newValue);
						} else if (newValue instanceof EList<?>) {
							for (Object obj : (EList<?>) newValue) {
								if (obj instanceof EObject) {
									copy((EObject) obj);
								}
							}
						}
					}
					// ADD COPY BEFORE RECORD NOTIFICATION
					getRecordedNotifications().add(notification);
				}
			}
		} else if (object instanceof Resource) {
			// Resource notifications skip the transient checks and are always stored; only a
			// single added EObject is copied, and ADD_MANY values are not copied.
			if (notification.getEventType() == Notification.ADD
					&& (newValue instanceof EObject)) {
				copy((EObject) newValue);
			}
			getRecordedNotifications().add(notification);
		}

	}

	/**
	 * Walks from the object up to its root and returns true as soon as one containment link on the
	 * way uses a transient feature. Example: A sits in root R through a transient feature, and B
	 * sits in A through a non-transient one; B yields true. A root object yields false.
	 */
	private boolean isContainedInTransientFeature(EObject eObject) {
		EObject container = eObject.eContainer();
		while (container != null) {
			EStructuralFeature containingFeature = eObject
					.eContainingFeature();
			if (containingFeature.isTransient()) {
				return true;
			}
			eObject = container;
			container = eObject.eContainer();
		}
		return false;
	}

	/**
	 * Hands over the recorded list and drops the field, so a later recordNotification starts an
	 * empty one; the copies and all other state are kept.
	 */
	public List<Notification> stopRecordNotifications() {
		List<Notification> notifications = getRecordedNotifications();
		recordedNotifications = null;
		return notifications;
	}

	/**
	 * Returns the copy made for this exact object, or null when it was never copied.
	 */
	private EObject getCopy(EObject eObject) {
		EcoreUtil.Copier copier = getCopier();
		if (copier.containsKey(eObject)) {
			return copier.get(eObject);
		}
		return null;
	}

	/**
	 * Returns the copy of the nearest ancestor that has one, passing over ancestors without a
	 * copy; the object itself is not checked.
	 */
	private EObject getContainerCopy(EObject eObject) {
		EcoreUtil.Copier copier = getCopier();
		EObject container = eObject.eContainer();
		while (container != null) {
			if (copier.containsKey(container)) {
				return copier.get(container);
			}
			container = container.eContainer();
		}
		return null;
	}

	/**
	 * Handles the notifications in the given order, because each step builds on the lists stored
	 * by earlier ones. Before an EObject notification is handled, the notifier's resource is
	 * switched to its remote URI; resource notifications get the same treatment. Notifiers of
	 * other types are skipped. On normal exit this returns the shared change description. If
	 * handling throws, the exception propagates, but the change manager entry for the domain is
	 * removed in either case.
	 */
	public ChangeDescription convertNotificationsToChangeDescription(
			List<Notification> notifications) {
		ChangeDescription changeDescription = null;
		try {
			for (Notification notification : notifications) {

				Object notifier = notification.getNotifier();

				if (notifier instanceof EObject) {

					String localUri = null;
					Resource eObjectResource = ((EObject) notifier).eResource();
					if (eObjectResource != null) {
						localUri = eObjectResource.getURI().toString();
						// Only non-HTTP URIs are looked up, and a null result from the lookup
						// leaves the resource unchanged.
						if (!WelmeVexCoreUtil.URIUtil.isHTTPURI(localUri)) {

							String remoteUri = ChangeModelUtil
									.getRemoteModelUri(localUri);
							if (remoteUri != null) {
								eObjectResource.setURI(URI.createURI(remoteUri));
								getResource2LocalUriMap().put(eObjectResource,
										localUri);
							}
						}
					}
					Object feature = notification.getFeature();
					// A notification without a structural feature adds nothing to the description.
					if (feature instanceof EStructuralFeature) {
						handleFeatureChange((EStructuralFeature) feature,
								notification);
					}

				} else if (notifier instanceof Resource) {

					Resource resource = (Resource) notifier;
					String resourceURI = resource.getURI().toString();
					if (!WelmeVexCoreUtil.URIUtil.isHTTPURI(resourceURI)) {

						String remoteUri = ChangeModelUtil
								.getRemoteModelUri(resourceURI);
						if (remoteUri != null) {
							resource.setURI(URI.createURI(remoteUri));
							getResource2LocalUriMap().put(resource, resourceURI);
						}
					}
					handleResourceChange(notification);

				}
			}
			changeDescription = getChangeDescription();
		} finally {
			// Remove the change manager registered for this editing domain.
			WelmeVexChangeManager.getDomainToChangeManagerMap().remove(domain);
		}
		return changeDescription;

	}

	/**
	 * Builds list changes by editing newList in place, index by index, until it matches oldList,
	 * and recording each edit. For each old element it loops. An equal element at the index ends
	 * the loop. If the old element appears later in newList, the element now at the index is
	 * either recorded as ADD and removed (when it is absent from oldList) or moved. If the old
	 * element is absent from newList, it is recorded as REMOVE and inserted. Leftover trailing
	 * elements that are not in oldList are recorded as ADD, last first.
	 */
	@SuppressWarnings("boxing")
	private void createListChanges(EList<Object> newList,
			EList<?> oldList, EList<ListChange> listChanges) {
		// Example: old [a,b] and new [b,a]. At index 0, b belongs at 1 in old, so a MOVE from 1 to
		// 0 is recorded and newList becomes [a,b]; one change results. Old [a] and new [a,b,c]:
		// index 0 matches, then c at 2 and b at 1 are recorded as ADDs.
		int index = 0;
		for (Object oldObject : oldList) {
			// Once newList has run out, a REMOVE at this index is recorded without touching
			// newList, so each remaining old element produces one.
			if (newList.size() <= index) {
				ListChange listChange = createREMOVEListChange(index);
				listChanges.add(listChange);
			} else {
				// A pass that edits newList sets done to false, so the element now at the index is
				// examined again; the loop ends on a match or on a pass with no edit.
				outerTo: while (true) {
					boolean done = true;
					Object targetObject = newList.get(index);
					if (targetObject == null ? oldObject == null : targetObject
							.equals(oldObject)) {
						break;
					}
					// Searching from the index ignores the prefix that is already aligned.
					int position = ECollections.indexOf(newList, oldObject,
							index);
					if (position != -1) {
						int targetIndex = ECollections.indexOf(oldList,
								targetObject, index);
						if (targetIndex == -1) {
							ListChange listChange = createADDListChange(index,
									targetObject);
							listChanges.add(listChange);
							newList.remove(index);
							done = false;
						} else {
							// The old element sits further right in newList than the current
							// element's place in oldList, so the old element is pulled forward to
							// the index.
							if (position > targetIndex) {
								if (newList.size() <= position) {
									position = newList.size() - 1;
								}
								ListChange listChange = createMOVEListChange(
										index, position);
								listChanges.add(listChange);
								newList.move(index, position);
								done = false;
							} else {
								// Otherwise the current element is pushed to its place in oldList;
								// when that place is the index itself, nothing is recorded and the
								// pass ends.
								if (index != targetIndex) {
									ListChange listChange = createMOVEListChange(
											targetIndex, index);
									listChanges.add(listChange);
									newList.move(targetIndex, index);
									done = false;
								}
							}

						}
					} else {
						// The old element is missing from newList, so it is recorded as REMOVE and
						// then inserted at the index, which makes the lists agree up to here.
						ListChange listChange = createREMOVEListChange(index);
						listChanges.add(listChange);
						newList.add(index, oldList.get(index));
						done = false;
					}
					if (done) {
						break outerTo;
					}

				}
			}
			index++;
		}
		// Counts down from the last element to the index and checks each leftover against the
		// whole oldList; leftovers found in oldList produce nothing.
		for (int i = newList.size(); i > index;) {
			Object object = newList.get(--i);
			int ind = oldList.indexOf(object);
			if (ind == -1) {
				ListChange listChange = createADDListChange(i, newList.get(i));
				listChanges.add(listChange);
			}
		}
	}

	/**
	 * Returns the live field, so callers also see rewrites made later.
	 */
	public Map<Resource, String> getResource2LocalUriMap() {
		if (resourceToUriMap == null) {
			resourceToUriMap = new HashMap<Resource, String>();
		}
		return resourceToUriMap;
	}

	/**
	 * For each object-change entry whose key is an object to attach, this scans the list changes
	 * of every other entry for a reference value equal to that key. On a match, it copies the key,
	 * gives the copy a proxy URI built from the other entry's resource URI and the key's own
	 * fragment, and swaps the copy in as the key in a working map. The iteration runs over
	 * objectChanges itself, which is then replaced wholesale by the working map.
	 */
	private void adjustObjectChanges(ChangeDescription changeDescription) {
		EList<EObject> objectsToAttach = changeDescription.getObjectsToAttach();
		EMap<EObject, EList<FeatureChange>> objectChanges = changeDescription
				.getObjectChanges();
		BasicEMap<EObject, EList<FeatureChange>> map = new BasicEMap<EObject, EList<FeatureChange>>(
				objectChanges.map());
		for (Iterator<Map.Entry<EObject, EList<FeatureChange>>> iterator = objectChanges
				.iterator(); iterator.hasNext();) {
			Map.Entry<EObject, EList<FeatureChange>> entry = iterator.next();
			EObject key = entry.getKey();
			EList<FeatureChange> featureChangeValue = entry.getValue();
			if (objectsToAttach.contains(key)) {
				for (Iterator<Map.Entry<EObject, EList<FeatureChange>>> iterator2 = objectChanges
						.iterator(); iterator2.hasNext();) {
					Map.Entry<EObject, EList<FeatureChange>> entry2 = iterator2.next();
					EObject key2 = entry2.getKey();
					if (!key.equals(key2)) {
						EList<FeatureChange> featureChanges = entry2.getValue();
						for (FeatureChange featureChange : featureChanges) {
							EList<ListChange> listChanges = featureChange
									.getListChanges();
							for (ListChange listChange : listChanges) {
								EList<EObject> referenceValues = listChange
										.getReferenceValues();
								for (EObject value : referenceValues) {
									if (key.equals(value)) {
										// Example: if the other key resolves to resource URI R and
										// the key's fragment is //@x.0, the proxy URI becomes
										// R#//@x.0.
										EObject newKey = EcoreUtil.copy(key);
										String fragment = EcoreUtil.getURI(
												key).fragment();
										URI resourceuri = EcoreUtil.getURI(
												key2).trimFragment();
										// The proxy is built only when the other key resolves to a
										// non-empty resource URI that is not the temporary save
										// URI; otherwise the next reference value is tried.
										if (resourceuri != null
												&& !resourceuri.toString()
														.isEmpty()
												&& !resourceuri.toString()
														.equals(ChangeModelUtil.TEMP_RESOURCE)) {
											URI uri = resourceuri
													.appendFragment(fragment);
											((InternalEObject) newKey)
													.eSetProxyURI(uri);
											map.removeKey(key);
											map.put(newKey, featureChangeValue);
											// The break leaves only the loop over reference
											// values.
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Rebuilds objectChanges from the working map, so the replaced keys take effect.
		objectChanges.clear();
		objectChanges.putAll(map);
	}

	/**
	 * Writes the IDs stored in the ID map onto each object to attach and onto all its contents,
	 * resolving proxies while walking. tempResource must be an XMIResource, and objects without a
	 * stored ID get none.
	 */
	private void setIDs(Resource tempResource, ChangeDescription changeDescription) {
		EList<EObject> objectsToAttach = changeDescription.getObjectsToAttach();
		for (EObject objectToAttach : objectsToAttach) {
			Map<EObject, String> objectToIDMap = getEObjectToIDMap();
			TreeIterator<EObject> allContents = EcoreUtil.getAllContents(
					objectToAttach, true);
			while (allContents.hasNext()) {
				EObject contentObject = allContents.next();
				String id = objectToIDMap.get(contentObject);
				if (id != null) {
					((XMIResource) tempResource).setID(contentObject, id);
				}
			}
			String objectID = objectToIDMap.get(objectToAttach);
			if (objectID != null) {
				((XMIResource) tempResource).setID(objectToAttach, objectID);
			}
		}
	}

	/**
	 * Serializes a change description as XMI; the argument is cast to ChangeDescription twice, so
	 * it must be one. The description is put into a temporary resource of a new resource set,
	 * which takes it out of any resource it was in before. IDs are restored and object-change keys
	 * adjusted, and the result is saved to memory, printed to standard output and returned. An I/O
	 * failure surfaces as a RuntimeException.
	 */
	public String eObjectToString(EObject eObject) {
		ResourceSet resourceSet = new ResourceSetImpl();
		// The * key registers the XMI factory for every extension, so the temporary URI yields an
		// XMIResource, as setIDs requires.
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap()
				.put("*", new XMIResourceFactoryImpl());
		Resource tempResource = resourceSet.createResource(URI
				.createURI(ChangeModelUtil.TEMP_RESOURCE));
		tempResource.getContents().add(eObject);

		// Both steps run after the description is in the temporary resource, so URIs computed for
		// its contents point at the temporary URI that adjustObjectChanges checks for.
		setIDs(tempResource,(ChangeDescription) eObject);
		adjustObjectChanges((ChangeDescription) eObject);

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			tempResource.save(output, Collections.EMPTY_MAP);
			System.out.println("ChangeRecorder: ChangeDescription: "
					+ output.toString());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// ByteArrayOutputStream.toString decodes with the platform default charset.
		return output.toString();
	}

	/**
	 * Finds or creates the change list for an object in the description. When a copy exists and is
	 * not queued for attachment, the copy is the key; otherwise the object itself is. When no list
	 * exists yet, the object has no XMI ID and its fragment is not a plain feature path, a fresh
	 * copy with a proxy URI from handleUri becomes the key. The object's resource must be an
	 * XMIResource.
	 */
	private EList<FeatureChange> getFeatureChanges(EObject eObject) {
		Resource resource = eObject.eResource();
		String fragment = EcoreUtil.getURI(eObject).fragment();
		String id = ((XMIResource) resource).getID(eObject);
		ChangeDescription changeDescription = getChangeDescription();
		EObject copy = getCopy(eObject);
		// The fragment and ID above are taken from the object passed in, even when its copy
		// becomes the key below.
		if (copy != null) {
			if (!getObjectsToAttach().contains(copy)) {
				eObject = getCopy(eObject);
			}
		}
		EList<FeatureChange> changes = changeDescription
				.getObjectChanges().get(eObject);
		if (changes == null) {
			// Example: //@a.0/@b keeps the object as key, since it starts with //@ and its last
			// segment starts with @. A fragment such as //@a.0/b, or one that does not start with
			// //@, leads to a copy. The root fragment / never does.
			if (id == null && fragment != null && !fragment.equals("/")
					&& (!fragment.startsWith("//@")
					|| fragment.charAt(fragment.lastIndexOf("/") + 1) != '@')) {
				EObject copyEObject = copy(eObject);
				handleUri(eObject, copyEObject);
				eObject = copyEObject;
			}
			Map.Entry<EObject, EList<FeatureChange>> entry = ChangeFactory.eINSTANCE
					.createEObjectToChangesMapEntry(eObject);
			changeDescription.getObjectChanges().add(entry);
			changes = entry.getValue();
		}
		return changes;
	}

	/**
	 * Finds every object referenced from the given object or its contents, and switches each
	 * referenced object's resource to its remote URI when the local URI is not HTTP and a remote
	 * one is known, keeping the local URI in the map.
	 */
	private void handleObjectToAttach(EObject eObject) {
		Map<EObject, Collection<EStructuralFeature.Setting>> crossReferencesMap = EcoreUtil.CrossReferencer
				.find(Collections.singletonList(eObject));
		Iterator<Map.Entry<EObject, Collection<EStructuralFeature.Setting>>> iterator = crossReferencesMap
				.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<EObject, Collection<EStructuralFeature.Setting>> entry = iterator
					.next();

			EObject key = entry.getKey();
			Resource resource = key.eResource();
			if (resource != null) {
				String localUri = resource.getURI().toString();
				if (!WelmeVexCoreUtil.URIUtil.isHTTPURI(localUri)) {
					String remoteUri = ChangeModelUtil
							.getRemoteModelUri(localUri);
					if (remoteUri != null) {
						resource.setURI(URI.createURI(remoteUri));
						getResource2LocalUriMap().put(resource, localUri);
					}
				}
			}
		}

	}

	private void handleUri(EObject eobject, EObject copyObject) {
		URI uri = eobject.eResource().getURI();

		List<String> uriFragmentPath = new ArrayList<String>();
		EObject container = eobject.eContainer();
		while (container != null) {
			EStructuralFeature containingFeature = eobject
					.eContainingFeature();
			String uriFragment = getURIFragment(containingFeature, eobject);
			if (uriFragment.isEmpty()) {
				uriFragmentPath.clear();
				break;
			}
			uriFragmentPath.add(uriFragment);
			eobject = container;
			container = eobject.eContainer();
		}

		if (!uriFragmentPath.isEmpty()) {
			StringBuilder resultFragmentPath = new StringBuilder();
			resultFragmentPath.append("/"); //$NON-NLS-1$
			for (int i = uriFragmentPath.size() - 1; i >= 0; --i) {
				resultFragmentPath.append("/"); //$NON-NLS-1$
				resultFragmentPath.append(uriFragmentPath.get(i));
			}
			String fragment = resultFragmentPath.toString();
			((InternalEObject) copyObject).eSetProxyURI(uri
					.appendFragment(fragment));
		} else {
			((InternalEObject) copyObject).eSetProxyURI(EcoreUtil
					.getURI(eobject));
		}
	}

	/**
	 * Builds one path segment: @ plus the feature name, plus .index for many-valued references,
	 * where index is the object's position in its container's list.
	 */
	private String getURIFragment(EStructuralFeature feature, EObject eObject) {
		EObject container = eObject.eContainer();
		StringBuilder result = new StringBuilder();
		result.append('@');
		result.append(feature.getName());
		if (feature instanceof EReference && feature.isMany()) {
			result.append("."); //$NON-NLS-1$
			@SuppressWarnings("unchecked")
			EList<EObject> featureValue = (EList<EObject>) container
			.eGet(feature);
			int index = featureValue.indexOf(eObject);
			result.append(index);
		}
		return result.toString();
	}

	/**
	 * Adjusts existing copies before a change is recorded on the notifier. If the notifier was
	 * copied itself, its copy loses a value that is set for the feature, unless the feature is
	 * unsettable. Otherwise, when an ancestor was copied, the notifier's counterpart is looked up
	 * under that copy through the notifier's containing feature and position, and the feature is
	 * unset on it. If that containing feature is not set on the copy, a fresh copy of the notifier
	 * is placed there instead. With no copy involved, nothing happens.
	 */
	private void handleCopy(EObject notifier, Notification notification) {
		EObject copiedObject = getCopy(notifier);
		EObject copiedContainer = getContainerCopy(notifier);
		EStructuralFeature feature = (EStructuralFeature) notification
				.getFeature();
		if (copiedObject != null) {
			if (!feature.isUnsettable() && copiedObject.eIsSet(feature)) {
				copiedObject.eUnset(feature);
			}
		} else if (copiedContainer != null) {
			EObject notifierInCopiedObject = null;
			EStructuralFeature containingFeature = notifier
					.eContainingFeature();
			EObject container = notifier.eContainer();
			Object featureValue = container.eGet(containingFeature);
			Object newValue = null;
			if (copiedContainer.eIsSet(containingFeature)) {
				int index = -1;
				if (featureValue instanceof List<?>) {
					index = ((List<?>) featureValue).indexOf(notifier);
				}
				// An index of -1 covers a single-valued containment and a notifier not found in
				// the list; in that case the feature value itself is taken as the counterpart.
				if (index == -1) {
					notifierInCopiedObject = (EObject) copiedContainer
							.eGet(containingFeature);
				} else {
					notifierInCopiedObject = (EObject) ((List<?>) copiedContainer
							.eGet(containingFeature)).get(index);
				}
				if (notifierInCopiedObject != null) {
					notifierInCopiedObject.eUnset(feature);
				}

			} else {
				// The fresh copy gets the feature unset only when the feature is not unsettable;
				// for a many-valued containment it is wrapped in a one-element list, so eSet
				// leaves that list holding just the copy.
				notifierInCopiedObject = copy(notifier);
				if (!feature.isUnsettable()) {
					notifierInCopiedObject.eUnset(feature);
				}
				newValue = notifierInCopiedObject;
				if (containingFeature.isMany()) {
					newValue = Collections.singletonList(notifierInCopiedObject);
				}
				copiedContainer.eSet(containingFeature, newValue);
			}

		}

	}

	private EList<ResourceChange> getResourceChanges() {
		return getChangeDescription().getResourceChanges();
	}

	/**
	 * Matches by identity; handleResourceChange removes the previous change for a resource before
	 * adding its replacement, so one change per resource is kept.
	 */
	private ResourceChange getResourceChange(Resource resource) {
		List<ResourceChange> resourceChanges = getResourceChanges();
		for (int i = 0; i < resourceChanges.size(); i++) {
			ResourceChange resourceChange = resourceChanges.get(i);
			if (resourceChange.getResource() == resource) {
				return resourceChange;
			}
		}
		return null;
	}

	/**
	 * Matches the feature by identity and returns the first change for it.
	 */
	private FeatureChange getFeatureChange(List<FeatureChange> changes,
			EStructuralFeature feature) {
		for (FeatureChange featureChange : changes) {
			if (featureChange.getFeature() == feature) {
				return featureChange;
			}
		}
		return null;
	}

	/**
	 * Rebuilds the resource's change after an ADD or REMOVE on its contents; other event types are
	 * ignored. The contents are read as they are after all recorded changes, so the old list is
	 * rebuilt by undoing this notification, starting from the previous change's value when there
	 * is one, and the previous change is then replaced.
	 */
	@SuppressWarnings("boxing")
	private void handleResourceChange(Notification notification) {
		Resource resource = (Resource) notification.getNotifier();
		ResourceChange resourceChange = getResourceChange(resource);
		List<ResourceChange> resourceChanges = getResourceChanges();
		Object notificationNewValue = notification.getNewValue();
		int position = notification.getPosition();
		switch (notification.getEventType()) {
		case Notification.ADD: {
			if (resource != null && resourceChanges != null) {
				// Removing at the position assumes the added element is still at that index of the
				// current contents.
				EList<Object> oldValue = new BasicEList<Object>(
						resource.getContents());
				EList<Object> newList = new BasicEList<>(
						resource.getContents());
				oldValue.remove(position);
				// Example: contents [a,b,c] after adding b at 1 and then c at 2. The first
				// notification gives old [a,c]; the second starts from [a,c] and removes c, giving
				// [a], the contents before both adds.
				if (resourceChange != null) {
					oldValue = new BasicEList<Object>(
							resourceChange.getValue());
					oldValue.remove(notificationNewValue);
					resourceChanges.remove(resourceChange);
				}
				resourceChange = ChangeFactory.eINSTANCE.createResourceChange(
						resource, oldValue);
				resourceChanges.add(resourceChange);
				EList<ListChange> listChanges = resourceChange.getListChanges();
				// Cleared before recomputing, because the list changes describe the whole
				// difference between the current contents and the rebuilt old list.
				listChanges.clear();
				createListChanges(newList, oldValue, listChanges);
			}
			break;
		}
		case Notification.REMOVE: {
			if (resource != null && resourceChanges != null) {
				EList<Object> oldValue = new BasicEList<Object>(
						resource.getContents());
				EList<Object> newList = new BasicEList<Object>(
						resource.getContents());
				// The removed value is put back at its old position; a position of -1 is treated
				// as 0, and a position past the end appends.
				if (position == -1) {
					position = 0;
				}
				if (resourceChange != null) {
					oldValue = new BasicEList<Object>(
							resourceChange.getValue());
					resourceChanges.remove(resourceChange);
				}
				if (position <= oldValue.size()) {
					oldValue.add(position, notification.getOldValue());

				} else {
					oldValue.add(notification.getOldValue());
				}
				resourceChange = ChangeFactory.eINSTANCE.createResourceChange(
						resource, oldValue);
				resourceChanges.add(resourceChange);

				EList<ListChange> listChanges = resourceChange.getListChanges();
				listChanges.clear();
				createListChanges(newList, oldValue,listChanges);
			}
			break;
		}
		}
	}

	/**
	 * Turns one notification on an EObject into a FeatureChange for its feature, replacing or
	 * updating the change already stored for that feature. Notifiers outside any resource are
	 * skipped. For list events, it rebuilds the list as it was before this notification, either
	 * from the current value or from the list stored for the existing change. It stores that list
	 * in featureChangeToOldValueMap and recomputes the list changes from the current list to the
	 * rebuilt one.
	 */
	@SuppressWarnings({"boxing", "unchecked"})
	private void handleFeatureChange(EStructuralFeature feature,
			Notification notification) {

		EObject notifier = (EObject) notification.getNotifier();
		int position = notification.getPosition();
		Object notificationNewValue = notification.getNewValue();
		Object newValue = null;
		Resource notifierResource = notifier.eResource();
		if (notifierResource == null) {
			return;
		}
		// handleCopy runs before getFeatureChanges, which may choose the notifier's copy as the
		// key.
		handleCopy(notifier, notification);
		EList<FeatureChange> changes = getFeatureChanges(notifier);
		FeatureChange change = getFeatureChange(changes, feature);
		boolean set = notification.wasSet();

		switch (notification.getEventType()) {

		case Notification.SET:
		case Notification.UNSET: {
			// For SET and UNSET the previous change is dropped and a new one is built, so the last
			// notification for a feature decides the recorded value.
			if (change != null && changes != null) {
				changes.remove(change);
			}

			if (changes != null) {
				EObject newEObject = null;

				// For a many-valued feature the whole current list is recorded, and the position
				// selects the element that was set.
				if (feature.isMany()) {
					newValue = new BasicEList<Object>(
							(Collection<? extends Object>) notifier
							.eGet(feature));
					Object newValueObject = ((List<Object>) newValue)
							.get(position);
					if (newValueObject instanceof EObject) {
						newEObject = (EObject) newValueObject;
					}
				} else {
					newValue = notificationNewValue;
					if (newValue instanceof EObject) {
						newEObject = (EObject) newValue;
					}
				}

				// A new value contained by the notifier is replaced by its copy, made now unless
				// one exists. The copy is queued for attachment once, with its cross-referenced
				// resources remapped and its original's XMI IDs recorded.
				if (newEObject != null
						&& notifier.equals(newEObject.eContainer())) {
					EcoreUtil.Copier copier = getCopier();
					EObject newEObjectCopy = copier.get(newEObject);
					if (newEObjectCopy == null) {
						newEObjectCopy = copy(newEObject);
					}

					List<EObject> objectsToAttach = getObjectsToAttach();
					if (!objectsToAttach.contains(newEObjectCopy)) {
						handleObjectToAttach(newEObjectCopy);
						fillEObjectToIDMap(Collections
								.singletonList(newEObject),
								Collections.singletonList(newEObjectCopy));
						objectsToAttach.add(newEObjectCopy);
						// Feature ID 2 of the description receives the whole local list after each
						// addition.
						ChangeDescription changeDescription = getChangeDescription();
						((ChangeDescriptionImpl) changeDescription).eSet(2,
								objectsToAttach);
					}

					// In a list value, the copy takes the original's place at the position.
					if (newValue instanceof EList<?>) {
						((EList<Object>) newValue).remove(position);
						((EList<Object>) newValue).add(position,
								newEObjectCopy);
					} else {
						newValue = newEObjectCopy;
					}
				}
			}

			// For a many-valued feature the list as it was before the first notification is kept,
			// so that later list notifications on the same feature can extend it.
			EList<Object> oldList = change == null ? null : getFeatureChangeToOldValueMap().get(change);
			// Example: current [a,x,c] after setting index 1 from b gives the old list [a,b,c].
			if (oldList == null && feature.isMany()) {
				oldList = new BasicEList<Object>((Collection<?>) notifier.eGet(feature));
				oldList.set(position, notification.getOldValue());
			}
			// Uses the value worked out above and the notification's wasSet flag; a null value
			// gives a change that only names the feature.
			change = createFeatureChange(feature, newValue, set);
			if (oldList != null) {
				getFeatureChangeToOldValueMap().put(change, oldList);
			}
			// A single referenced object's resource gets the same remote URI switch as the
			// notifier's resource.
			EObject referenceValue = change.getReferenceValue();
			if (referenceValue != null) {
				Resource resource = referenceValue.eResource();
				if (resource != null) {
					String localUri = resource.getURI().toString();
					if (!WelmeVexCoreUtil.URIUtil.isHTTPURI(localUri)) {
						String remoteUri = ChangeModelUtil
								.getRemoteModelUri(localUri);
						if (remoteUri != null) {
							resource.setURI(URI.createURI(remoteUri));
							getResource2LocalUriMap().put(resource, localUri);
						}
					}
				}
			}
			changes.add(change);
			break;

		}
		// Puts the removed value back, either into the current list or into the stored list of an
		// existing change; the existing change object is kept, and its list changes are rebuilt.
		case Notification.REMOVE: {
			if (changes != null) {

				EList<Object> oldValue = new BasicEList<Object>(
						(Collection<? extends Object>) notifier.eGet(feature));

				EList<Object> newList = new BasicEList<Object>(
						(Collection<? extends Object>) notifier.eGet(feature));
				if (position == -1) {
					position = 0;
				}

				if (change != null) {
					oldValue = new BasicEList<Object>(
							this.getFeatureChangeToOldValueMap().get(change));
				}
				// Example: current [a,c] after removing b at 1 gives old [a,b,c]; a position past
				// the end appends.
				if (position <= oldValue.size()) {
					oldValue.add(position, notification.getOldValue());
				} else {
					oldValue.add(notification.getOldValue());
				}
				// A change created here has no value, since newValue is only assigned for SET and
				// UNSET.
				if (change == null) {
					change = createFeatureChange(feature, newValue, set);
				}

				getFeatureChangeToOldValueMap().put(change, oldValue);
				changes.add(change);

				EList<ListChange> listChanges = change.getListChanges();
				listChanges.clear();
				createListChanges(newList, oldValue, listChanges);

			}
			break;
		}
		case Notification.ADD_MANY: {

			if (changes != null) {

				EList<Object> oldValue = new BasicEList<Object>(
						(Collection<?>) notifier.eGet(feature));

				EList<Object> newList = new BasicEList<Object>(
						(Collection<?>) notifier.eGet(feature));
				// The added block sits contiguously at the position, so the same index is removed
				// once per added value. Example: current [a,x,y,b] after adding [x,y] at 1 gives
				// [a,b].
				int i = ((Collection<?>) notification.getNewValue()).size();
				while (--i >= 0) {
					oldValue.remove(position);
				}

				// An existing change instead starts from its stored list with all the added values
				// removed.
				if (change != null) {
					oldValue = new BasicEList<Object>(
							this.getFeatureChangeToOldValueMap().get(
									change));
					oldValue.removeAll((Collection<?>) notification
							.getNewValue());
				}
				if (change == null) {
					change = createFeatureChange(feature, newValue, set);
				}
				getFeatureChangeToOldValueMap().put(change, oldValue);

				EObject referenceValue = change.getReferenceValue();
				if (referenceValue != null) {
					Resource resource = referenceValue.eResource();
					if (resource != null) {
						String localUri = resource.getURI().toString();
						if (!WelmeVexCoreUtil.URIUtil.isHTTPURI(localUri)) {
							String remoteUri = ChangeModelUtil
									.getRemoteModelUri(localUri);
							if (remoteUri != null) {
								resource.setURI(URI.createURI(remoteUri));
								getResource2LocalUriMap().put(resource,
										localUri);
							}
						}
					}
				}
				changes.add(change);

				EList<ListChange> listChanges = change.getListChanges();
				listChanges.clear();
				createListChanges(newList, oldValue ,listChanges);

			}
			break;
		}
		case Notification.MOVE: {
			if (changes != null) {

				EList<Object> oldValue = new BasicEList<Object>(
						(Collection<?>) notifier.eGet(feature));
				EList<Object> newList = new BasicEList<Object>(
						(Collection<?>) notifier.eGet(feature));
				// For MOVE the notification's old value is the previous index, as an Integer.
				int oldPosition = (Integer) notification.getOldValue();
				int newPosition = position;

				Object movedObject = oldValue.get(newPosition);

				// EList.move(newPosition, oldPosition) moves the element at the second index to
				// the first, so this undoes the move. Example: current [b,a,c] after moving a from
				// 0 to 1 gives [a,b,c].
				oldValue.move(oldPosition, newPosition);
				// With an existing change, the moved element, taken from the current list before
				// the move above, is moved to oldPosition in the stored list.
				if (change != null) {
					oldValue = new BasicEList<>(
							this.getFeatureChangeToOldValueMap().get(change));
					oldValue.move(oldPosition, movedObject);
				}

				if (change == null) {
					change = createFeatureChange(feature, newValue, set);
				}
				getFeatureChangeToOldValueMap().put(change, oldValue);
				changes.add(change);

				EList<ListChange> listChanges = change.getListChanges();
				listChanges.clear();
				createListChanges(newList, oldValue,listChanges);

			}
			break;
		}
		case Notification.ADD: {
			if (changes != null) {

				EList<Object> oldValue = new BasicEList<Object>(
						(Collection<?>) notifier.eGet(feature));
				EList<Object> newList = new BasicEList<Object>(
						(Collection<?>) notifier.eGet(feature));

				// The position is clamped to the last index before the element there is removed.
				// Example: current [a,x,b] after adding x at 1 gives [a,b].
				if (position >= oldValue.size()) {
					position = oldValue.size() - 1;
				}
				oldValue.remove(position);
				// An existing change starts from its stored list with the first equal occurrence
				// of the added value removed.
				if (change != null) {
					oldValue = new BasicEList<Object>(
							this.getFeatureChangeToOldValueMap().get(
									change));
					oldValue.remove(notification.getNewValue());
				}

				if (change == null) {
					change = createFeatureChange(feature, newValue, set);
				}
				getFeatureChangeToOldValueMap().put(change, oldValue);

				EObject referenceValue = change.getReferenceValue();
				if (referenceValue != null) {
					Resource resource = referenceValue.eResource();
					if (resource != null) {
						String localUri = resource.getURI().toString();
						if (!WelmeVexCoreUtil.URIUtil.isHTTPURI(localUri)) {
							String remoteUri = ChangeModelUtil
									.getRemoteModelUri(localUri);
							if (remoteUri != null) {
								resource.setURI(URI.createURI(remoteUri));
								getResource2LocalUriMap().put(resource,
										localUri);
							}
						}
					}
				}
				changes.add(change);

				EList<ListChange> listChanges = change.getListChanges();
				listChanges.clear();
				createListChanges(newList, oldValue,listChanges);

			}
			break;
		}
		case Notification.REMOVE_MANY: {
			if (changes != null) {
				List<Object> removedValues = (List<Object>) notification.getOldValue();

				EList<Object> oldValue = new BasicEList<Object>(
						(Collection<?>) notifier.eGet(feature));
				EList<Object> newList = new BasicEList<Object>(
						(Collection<?>) notifier.eGet(feature));

				if (change != null) {
					oldValue = new BasicEList<Object>(
							this.getFeatureChangeToOldValueMap().get(
									change));
				}
				// For REMOVE_MANY the new value holds the removed positions, and inserting each
				// removed value at its position in order rebuilds the list. Example: current [a,c]
				// with [b,d] removed at [1,3] gives [a,b,c,d]. Without positions, the removed
				// values are appended.
				int[] positions = (int[]) notification.getNewValue();
				if (positions != null) {
					for (int i = 0; i < positions.length; i++) {
						oldValue.add(positions[i], removedValues.get(i));
					}
				} else {
					oldValue.addAll(removedValues);
				}

				if (change == null) {
					change = createFeatureChange(feature, newValue, set);
				}
				getFeatureChangeToOldValueMap().put(change, oldValue);
				changes.add(change);

				EList<ListChange> listChanges = change.getListChanges();
				listChanges.clear();
				createListChanges(newList, oldValue,listChanges);

			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Records only the index; the removed element is not stored in the change.
	 */
	private ListChange createREMOVEListChange(int index) {
		ListChange listChange = ChangeFactory.eINSTANCE.createListChange();
		listChange.setIndex(index);
		listChange.setKind(ChangeKind.REMOVE_LITERAL);
		return listChange;
	}

	private ListChange createMOVEListChange(int index, int moveToIndex) {
		ListChange listChange = ChangeFactory.eINSTANCE.createListChange();
		listChange.setIndex(index);
		listChange.setMoveToIndex(moveToIndex);
		listChange.setKind(ChangeKind.MOVE_LITERAL);
		return listChange;
	}

	/**
	 * Records the XMI IDs of originals against their copies. For each original EObject in a
	 * resource, every content object's ID is stored under the copier's copy of that object, and
	 * the original's own ID under the element of copyObject at the original's index. The two lists
	 * run in parallel; for duplicate originals, indexOf picks the copy at the first occurrence.
	 * Originals outside any resource add nothing, and content resources must be XMIResources.
	 */
	private void fillEObjectToIDMap(List<?> original, List<?> copyObject) {
		EcoreUtil.Copier copier = getCopier();
		for (Object object : original) {
			if (object instanceof EObject) {
				EObject eObject = (EObject) object;
				Resource resource = eObject.eResource();
				String eObjectID = null;
				if (resource != null) {
					eObjectID = ((XMIResource) eObject.eResource()).getID(eObject);
					TreeIterator<EObject> allContents = EcoreUtil
							.getAllContents(eObject, true);
					while (allContents.hasNext()) {
						EObject contentObject = allContents.next();
						EObject contentCopyObject = copier.get(contentObject);
						String id = ((XMIResource) contentObject.eResource())
								.getID(contentObject);
						if (id != null) {
							getEObjectToIDMap().put(contentCopyObject, id);
						}
					}

				}

				if (eObjectID != null) {
					int position = original.indexOf(eObject);
					getEObjectToIDMap().put((EObject) copyObject.get(position),
							eObjectID);
				}
			}
		}
	}

	/**
	 * Builds an ADD change whose values are copies from the shared copier rather than the
	 * originals. A single EObject without a copy, or a value that is neither an EObject nor a
	 * collection, yields a change with no values. In a collection, an EObject without a copy
	 * becomes null and other values pass through. Each copied EObject not yet queued is queued for
	 * attachment after its cross-referenced resources are remapped.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ListChange createADDListChange(int index, Object newValue) {
		EcoreUtil.Copier copier = getCopier();
		EList<Object> copyObject = new BasicEList<Object>();

		EList<Object> originalObject = new BasicEList<Object>();
		if (newValue instanceof EObject) {
			EObject copy = copier.get(newValue);
			if (copy != null) {
				originalObject.add(newValue);
				copyObject.add(copy);
			}
		} else if (newValue instanceof Collection<?>) {
			for (Object obj : (Collection) newValue) {
				if (obj instanceof EObject) {
					EObject copy = copier.get(obj);
					copyObject.add(copy);

				} else {
					copyObject.add(obj);
				}
				originalObject.add(obj);

			}
		}

		fillEObjectToIDMap(originalObject, copyObject);
		List<EObject> objectsToAttach = getObjectsToAttach();
		ListChange listChange = ChangeFactory.eINSTANCE.createListChange();
		ChangeDescription changeDescription = getChangeDescription();
		for (Object object : copyObject) {
			if (object instanceof EObject) {
				EObject copyEObject = (EObject) object;
				if (!objectsToAttach.contains(copyEObject)) {
					handleObjectToAttach(copyEObject);
					objectsToAttach.add(copyEObject);
					((ChangeDescriptionImpl) changeDescription).eSet(2,
							objectsToAttach);
				}
			}
		}

		listChange.getValues().addAll(copyObject);
		listChange.setIndex(index);
		listChange.setKind(ChangeKind.ADD_LITERAL);
		return listChange;
	}

	/**
	 * With a null value only the feature is set; otherwise the factory method fills in the value
	 * and wasSet.
	 */
	private FeatureChange createFeatureChange(EStructuralFeature feature,
			Object value, boolean wasSet) {
		FeatureChange featureChange = null;
		if (value != null) {
			featureChange = ChangeFactory.eINSTANCE.createFeatureChange(
					feature, value, wasSet);
		} else {
			featureChange = ChangeFactory.eINSTANCE.createFeatureChange();
			featureChange.setFeature(feature);
		}
		return featureChange;
	}

}
