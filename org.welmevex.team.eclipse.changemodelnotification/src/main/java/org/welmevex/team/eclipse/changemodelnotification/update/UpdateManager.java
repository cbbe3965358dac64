package org.welmevex.team.eclipse.changemodelnotification.update;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.ecore.change.ChangeKind;
import org.eclipse.emf.ecore.change.FeatureChange;
import org.eclipse.emf.ecore.change.ListChange;
import org.eclipse.emf.ecore.change.ResourceChange;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMIResource;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.emf.transaction.Transaction;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.emf.workspace.AbstractEMFOperation;
import org.eclipse.gef.EditPart;
import org.eclipse.gmf.runtime.diagram.ui.editparts.IGraphicalEditPart;
import org.eclipse.gmf.runtime.diagram.ui.editpolicies.CanonicalEditPolicy;
import org.eclipse.gmf.runtime.diagram.ui.parts.IDiagramEditorInput;
import org.eclipse.gmf.runtime.diagram.ui.parts.IDiagramGraphicalViewer;
import org.eclipse.gmf.runtime.diagram.ui.parts.IDiagramWorkbenchPart;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.Edge;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.welmevex.team.eclipse.changemodelnotification.util.ChangeModelUtil;
import org.welmevex.team.eclipse.core.WelmeVexUriConverter;

/**
 * Updates opened editors for a given Resource when in interactive mode
 */
public class UpdateManager {

	/**
	 * Editing domain found by the last lookup. It stays null when no open editor supplies a
	 * transactional domain.
	 */
	private TransactionalEditingDomain domain;
	private static UpdateManager updateManager;
	/**
	 * Diagram viewer of the last diagram editor of the changed model seen during the lookup.
	 */
	private IDiagramGraphicalViewer viewer;
	
	/**
	 * Private constructor
	 */
	private UpdateManager() {
	}

	/**
	 * Returns a single instance of the UpdateManager class
	 * 
	 * @return an UpdateManager instance
	 */
	public static UpdateManager getUpdateManager() {
		// Lazy creation without locking. The instance is cleared again at the end of each
		// modifyModel run, so every update starts from a fresh domain and viewer.
		if (updateManager == null) {
			updateManager = new UpdateManager();
		}

		return updateManager;
	}

	/**
	 * Applies changes described as a String to a Resource opened in an editor.
	 * 
	 * @param changeModelDescription
	 *            String representation of an EMF Change Model
	 * @param fileEditorInputPath
	 *            path of the Resource to be updated that is opened in an editor
	 */
	public synchronized void applyChanges(String changeModelDescription,
			String fileEditorInputPath) {
		System.out.println("UpdateManager ChangeDescription: "
				+ changeModelDescription);
		WelmeVexUriConverter welmeVexUriConverter = new WelmeVexUriConverter();

		// The lookup runs synchronously on the UI thread, so domain is set or still null when this
		// returns.
		setEditingDomainOfResourceToChange(fileEditorInputPath);
		
		//to avoid NullpointerExceptions there is a slight possibility there is no domain yet at this case
		if (domain == null){
			return;
		}
		
		ResourceSet domainResourceSet = domain.getResourceSet();
		// Installs the WelmeVex URI converter on the editor's resource set before parsing, so
		// references in the change model resolve through it.
		domainResourceSet.setURIConverter(welmeVexUriConverter);
		ChangeDescription changeDescription = ChangeModelUtil
				.stringToEObject(changeModelDescription, domainResourceSet);

		modifyModel(changeDescription);
	}

	/**
	 * Executes a SET command.
	 * 
	 * @param domain
	 *            EditingDomain of the Resource which is being modified
	 * @param eObject
	 *            EObject that is being modified
	 * @param feature
	 *            the feature which needs to set a value
	 * @param newValue
	 *            the new value to set on the feature
	 */
	private void executeSETCommand(final TransactionalEditingDomain domain,
			final EObject eObject, final EStructuralFeature feature,
			final Object newValue) {
		// Options shared by every update operation. They apply the change without undo history and
		// outside write protection. The "welmevex_update" flag tags the transaction as coming from
		// an incoming update.
		Map<String, Boolean> options = new HashMap<String, Boolean>();
		options.put(Transaction.OPTION_NO_UNDO, Boolean.TRUE);
		options.put(Transaction.OPTION_UNPROTECTED, Boolean.TRUE);
		options.put("welmevex_update", Boolean.TRUE);
		
		AbstractEMFOperation operation = new AbstractEMFOperation(domain, "",
				options) {

			@Override
			protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
					throws ExecutionException {
				eObject.eSet(feature, newValue);
				return Status.OK_STATUS;
			}
		};

		try {
			operation.execute(new NullProgressMonitor(), null);
		} catch (ExecutionException e) {
			// Failures are rethrown unchecked, which aborts the remaining changes of this update.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Executes an ADD command on an EList.
	 * 
	 * @param domain
	 *            EditingDomain of the Resource which is being modified
	 * @param oldList
	 *            An EList that should be modified
	 * @param index
	 *            Describes the index where new value should be added
	 * @param newValue
	 *            newValue to be added in the oldList
	 */
	private void executeADDListChangeCommand(
			final TransactionalEditingDomain domain, final EList<Object> oldList,
			final int index, final EList<Object> newValue) {
		Map<String, Boolean> options = new HashMap<String, Boolean>();
		options.put(Transaction.OPTION_NO_UNDO, Boolean.TRUE);
		options.put(Transaction.OPTION_UNPROTECTED, Boolean.TRUE);
		options.put("welmevex_update", Boolean.TRUE);
		
		AbstractEMFOperation operation = new AbstractEMFOperation(domain, "",
				options) {

			@Override
			protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
					throws ExecutionException {
				// An index outside 0..size-1 appends. For example, index 5 on a 3-element list
				// adds at the end. An index equal to size also appends, which gives the same
				// result.
				if (index >= 0 && index < oldList.size())
					oldList.addAll(index, newValue);
				else
					oldList.addAll(newValue);
				return Status.OK_STATUS;
			}
		};

		try {
			operation.execute(new NullProgressMonitor(), null);
		} catch (ExecutionException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Executes a REMOVE command on an EList.
	 * 
	 * @param domain
	 *            EditingDomain of the Resource which is being modified
	 * @param oldList
	 *            An EList that should be modified
	 * @param index
	 *            Describes index which should be removed. When this is out of
	 *            bounds, latest element is removed
	 */
	private void executeREMOVEListChangeCommand(
			final TransactionalEditingDomain domain, final EList<Object> oldList,
			final int index) {
		Map<String, Boolean> options = new HashMap<String, Boolean>();
		options.put(Transaction.OPTION_NO_UNDO, Boolean.TRUE);
		options.put(Transaction.OPTION_UNPROTECTED, Boolean.TRUE);
		options.put("welmevex_update", Boolean.TRUE);
		
		AbstractEMFOperation operation = new AbstractEMFOperation(domain, "",
				options) {

			@Override
			protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
					throws ExecutionException {
				// An empty list is left untouched. An out-of-range index removes the last element.
				// For example, index 7 on 3 elements removes index 2.
				if (!oldList.isEmpty()) {
					if (index > -1 && index < oldList.size())
						oldList.remove(index);
					else
						oldList.remove(oldList.size() - 1);
				}
				return Status.OK_STATUS;
			}
		};

		try {
			operation.execute(new NullProgressMonitor(), null);
		} catch (ExecutionException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Executes a MOVE command on an EList
	 * 
	 * @param domain
	 *            EditingDomain of the Resource which is being modified
	 * @param oldList
	 *            An EList which should be modified
	 * @param index
	 *            Describes the original index of the object that will be moved
	 * @param moveToIndex
	 *            Describes the destination index to which object should be
	 *            moved
	 */
	private void executeMOVEListChangeCommand(
			final TransactionalEditingDomain domain, final EList<Object> oldList,
			final int index, final int moveToIndex) {
		Map<String, Boolean> options = new HashMap<String, Boolean>();
		options.put(Transaction.OPTION_NO_UNDO, Boolean.TRUE);
		options.put(Transaction.OPTION_UNPROTECTED, Boolean.TRUE);
		options.put("welmevex_update", Boolean.TRUE);
		
		AbstractEMFOperation operation = new AbstractEMFOperation(domain, "",
				options) {

			@Override
			protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
					throws ExecutionException {
				// The move is skipped when the target index is at or past the end. EList.move
				// takes the target first and the source second.
				if (moveToIndex < oldList.size())
					oldList.move(moveToIndex, index);
				return Status.OK_STATUS;
			}
		};

		try {
			operation.execute(new NullProgressMonitor(), null);
		} catch (ExecutionException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Finds the EditingDomain of the resource that needs to be modified.
	 * Additionally, the GraphicalViewer instance is found if the editor which
	 * is being updated for the given resource is a DiagramEditor.
	 * 
	 * @param fileEditorInputPath
	 *            path of the resource which should be updated
	 */
	private void setEditingDomainOfResourceToChange(
			final String fileEditorInputPath) {
		// Editor references must be read on the UI thread. syncExec blocks the caller until the
		// lookup finishes.
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				// While a dialog or another application has the focus no window is active; the
				// first window is searched then.
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				if (window == null)
					window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
				IEditorReference[] editorReferences = window.getActivePage()
						.getEditorReferences();
				for (IEditorReference editorReference : editorReferences) {
					try {
						IEditorInput input = editorReference.getEditorInput();
						String remotePathEditorInput = null;
						String localPathEditorInput = null;
						
						if (input instanceof IPathEditorInput) {
							IPathEditorInput editorInput = (IPathEditorInput) input;
							// Local paths get a "file:/" prefix so they can be mapped to the
							// remote model URI and compared with fileEditorInputPath.
							localPathEditorInput = "file:/"
									+ editorInput.getPath().toString();
						} else if (input instanceof IDiagramEditorInput) {
							IDiagramEditorInput editorInput = (IDiagramEditorInput) input;
							IFile file = editorInput.getAdapter(IFile.class);
							if (file != null)
								localPathEditorInput = "file:/" + file.getLocation().toString();
						} else if (input instanceof URIEditorInput) {
							URIEditorInput editorInput = (URIEditorInput) input;
							Object file = editorInput.getAdapter(IFile.class);
							if(file != null) {
								IFile iFile = (IFile) file;
								localPathEditorInput = "file:/" + iFile.getLocation().toString();
							}
						}

						if (localPathEditorInput != null) {
							remotePathEditorInput = ChangeModelUtil.getRemoteModelUri(localPathEditorInput);
							// found the editor which corresponds to the file
							// with which change model comes
							if (fileEditorInputPath.equals(remotePathEditorInput)) {
								// getEditor(true) restores the editor part if it was not yet
								// instantiated.
								IEditorPart part = editorReference.getEditor(true);
								if (part == null)
									continue;

								if (part instanceof IDiagramWorkbenchPart) {
									viewer = ((IDiagramWorkbenchPart) part).getDiagramGraphicalViewer();
								}

								Object adapter = part.getAdapter(IEditingDomainProvider.class);
								if (adapter instanceof IEditingDomainProvider) {
									IEditingDomainProvider domainProvider = (IEditingDomainProvider) adapter;
									EditingDomain eDomain = domainProvider.getEditingDomain();
									if (eDomain instanceof TransactionalEditingDomain) {
										domain = (TransactionalEditingDomain) eDomain;
										return;
									}
								}
							}
						}
					} catch (PartInitException e) {
						// An editor that cannot be restored is skipped, and the search continues
						// with the next reference.
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Applies all changes on each element for the given resource
	 * 
	 * @param domain
	 *            EditingDomain of the resource
	 * @param objectChanges
	 *            An EMap where in key of the entry there is an EObject instance
	 *            which needs to be modified and values represent a list of
	 *            changes as FeatureChanges.
	 */
	private void applyChangeEntries(TransactionalEditingDomain domain,
			EMap<EObject, EList<FeatureChange>> objectChanges) {
		// Entries whose target is still a proxy are collected here and retried after the others.
		EMap<EObject, EList<FeatureChange>> proxyObjectChanges = new BasicEMap<EObject, EList<FeatureChange>>();
		int objectChangesSize = objectChanges.size();
		for (Iterator iterator = objectChanges.iterator(); iterator.hasNext();) {
			Map.Entry<EObject, EList<FeatureChange>> objectChange = (Map.Entry<EObject, EList<FeatureChange>>) iterator.next();
			EObject eObjectToChange = objectChange.getKey();
			Resource resourceToChange = eObjectToChange.eResource();
			
			if (eObjectToChange.eIsProxy()) {
				proxyObjectChanges.add(objectChange);
				continue;
			}
			EList<FeatureChange> featureChanges = objectChange.getValue();
			for (FeatureChange featureChange : featureChanges) {
				EStructuralFeature feature = featureChange.getFeature();
				EList<ListChange> listChanges = featureChange.getListChanges();
				if (!listChanges.isEmpty()) {
					// Each list change is recorded on the list that the changes after it leave, so
					// they are applied from the last to the first.
					for (ListChange listChange : listChanges.reversed()) {
						ChangeKind kind = listChange.getKind();
						int position = listChange.getIndex();
						EList<Object> newObjects = listChange.getValues();
						EList<Object> oldList = (EList<Object>) eObjectToChange.eGet(feature);

						if (kind == ChangeKind.ADD_LITERAL) {
							// Works on a copy, so replacing elements does not disturb iteration
							// over newObjects.
							EList<Object> newObjectCopy = new BasicEList<Object>(newObjects);
							// replace EObjects by their counterparts with the
							// same ID in the resource to change
							for (Object object : newObjects) {
								// indexOf returns the first equal element, so a duplicate value
								// maps to its first position.
								int objectIndex = newObjects.indexOf(object);
								if (object instanceof EObject) {
									Resource eResource = ((EObject) object).eResource();
									if (eResource != null) {
										// Assumes the value's resource is an XMIResource. Another
										// resource type would throw a ClassCastException.
										String id = ((XMIResource) eResource).getID((EObject) object);
										if (id == null) {
											continue;
										}
										// Replaces the incoming object with the object of the same
										// ID already in the target resource, so a reference points
										// at the existing element rather than a copy.
										EObject newObject = resourceToChange
												.getEObject(id);
										if (newObject != null) {
											newObjectCopy.set(objectIndex,
													newObject);
										}
									}
								}
							}
							newObjects = newObjectCopy;

							// resolveAllProxies
							for (Object object : newObjects) {
								if (object instanceof EObject) {
									EcoreUtil.resolveAll((EObject) object);
								}
							}

							// IDs are captured before the add. Once moved into the target
							// resource, the objects would no longer report their IDs from the
							// source resource.
							Map<EObject, String> eObjectToIDMap = createEObjectToIDMap(newObjects);

							executeADDListChangeCommand(domain, oldList,
									position, newObjects);
							if (!eObjectToIDMap.isEmpty()) {
								setID(eObjectToIDMap);
							}

						} else if (kind == ChangeKind.REMOVE_LITERAL) {
							executeREMOVEListChangeCommand(domain, oldList,
									position);
						} else if (kind == ChangeKind.MOVE_LITERAL) {
							int targetPosition = listChange.getMoveToIndex();
							executeMOVEListChangeCommand(domain, oldList,
									position, targetPosition);
						}
						// TODO what about ChangeKind.CHANGE?
					}
				} else {
					// need to process values
					Object value = featureChange.getValue();
					
					// need to resolve all the values
					 Map<EObject, String> eObjectToIDMap = null;
					 if (value instanceof EObject) {
						 EcoreUtil.resolveAll((EObject) value);
						 eObjectToIDMap = new HashMap<EObject, String>();
						 createEObjectToIDMap((EObject) value, eObjectToIDMap);
					 }
					 
					 // Only an EObject value gets its proxies resolved and its IDs carried over.
					 // Plain values are set as they are.
					 executeSETCommand(domain, eObjectToChange, feature, value);
					 if (eObjectToIDMap != null && !eObjectToIDMap.isEmpty()) {
					 setID(eObjectToIDMap);
					 }
				}
			}
		}

		// The retry stops when every entry was a proxy, since nothing changed that could help
		// resolve them. Otherwise it recurses on the proxies only. If some proxies still fail, the
		// next call ends as soon as all of its entries remain proxies.
		if (!proxyObjectChanges.isEmpty() && proxyObjectChanges.size() == objectChangesSize) {
			// do nothing, can not proccess all proxies
		} else if (!proxyObjectChanges.isEmpty()) {
			// try with the proxies again
			applyChangeEntries(domain, proxyObjectChanges);
		}
	}

	/**
	 * Applies changes for REMOVE_LITERALs and ADD_LITERALs for a resource
	 * 
	 * @param domain
	 *            EditingDomain of the resource for change
	 * @param resourceChanges
	 *            List of ResourceChange instances
	 */
	private void applyResourceChanges(TransactionalEditingDomain domain,
			EList<ResourceChange> resourceChanges) {
		for (ResourceChange resourceChange : resourceChanges) {
			Resource resourceToChange = resourceChange.getResource();
			// A change without a resource ends processing of all remaining resource changes, not
			// only this one.
			if(resourceToChange == null){
				return;
			}
			
			EList<ListChange> listChanges = resourceChange.getListChanges();
			// possibly there are no list changes which can be handled here; they are applied in
			// reverse order, as those of features
			for (ListChange listChange : listChanges.reversed()) {
				ChangeKind kind = listChange.getKind();
				int position = listChange.getIndex();
				EList<Object> newObjects = listChange.getValues();
				// Resource-level changes edit the root contents list. Only ADD and REMOVE are
				// handled here, and any other kind is ignored.
				EList<Object> oldList = (EList) resourceToChange.getContents();

				if (kind == ChangeKind.ADD_LITERAL) {
					// resolveAllProxies
					for (Object object : newObjects) {
						if (object instanceof EObject) {
							EcoreUtil.resolveAll((EObject) object);
						}
					}

					// IDs are recorded before the objects leave their source resource, then
					// reapplied in the target resource.
					Map<EObject, String> eObjectToIDMap = createEObjectToIDMap(newObjects);

					executeADDListChangeCommand(domain, oldList, position,
							newObjects);
					if (!eObjectToIDMap.isEmpty()) {
						setID(eObjectToIDMap);
					}
				} else if (kind == ChangeKind.REMOVE_LITERAL) {
					executeREMOVEListChangeCommand(domain, oldList, position);
				}
			}
		}
	}

	/**
	 * Applies modified changes on the editor model for a given Resource
	 * 
	 * @param changeDescription
	 *            ModelChange instance created from the String representation
	 */
	private void modifyModel(final ChangeDescription changeDescription) {
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
			public void run() {
				// Runs on the UI thread because the model edits and diagram refresh touch editor
				// state.
				ResourceSet resourceSetToChange = domain.getResourceSet();
				EMap<EObject, EList<FeatureChange>> objectChanges = changeDescription
						.getObjectChanges();
				EList<ResourceChange> resourceChanges = changeDescription
						.getResourceChanges();

				// Proxies in the change keys are resolved first, so fewer entries need to be
				// deferred in applyChangeEntries.
				resolveProxies(resourceSetToChange, objectChanges);

				// Resource changes run before object changes, so objects added at root level exist
				// before features refer to them.
				if (!resourceChanges.isEmpty()) {
					applyResourceChanges(domain, resourceChanges);
				}

				if (!objectChanges.isEmpty()) {
					applyChangeEntries(domain, objectChanges);
				}

				//find temp resource by name
				Resource tempResource = resourceSetToChange.getResource(URI.createURI(ChangeModelUtil.TEMP_RESOURCE), false);
				if (tempResource != null) {
					resourceSetToChange.getResources().remove(tempResource);
					TransactionUtil.disconnectFromEditingDomain(tempResource);
				}
				
				//refresh diagram
				if(viewer != null){
					EditPart contents = viewer.getContents();
					Map editPartRegistry = viewer.getEditPartRegistry();
					if (contents instanceof IGraphicalEditPart) {
						View notationView = ((IGraphicalEditPart) contents).getNotationView();
						
						if (notationView instanceof Diagram) {
							try {
								Object model = contents.getModel();
								if(model instanceof EObject) {
									EObject eObject = (EObject) model;
									Resource eResource = eObject.eResource();
									// Marks the diagram's resource as modified so the editor shows
									// it as dirty after the remote change.
									eResource.setModified(true);
								}
								
								IWorkbench wb = PlatformUI.getWorkbench();
								IWorkbenchWindow win = wb.getActiveWorkbenchWindow();
								if(win != null){
									IWorkbenchPage page = win.getActivePage();
									if(page != null){
										IEditorPart activeEditor = page.getActiveEditor();
										if(activeEditor != null){
											activeEditor.setFocus();
										}
									}
								}
								
								
								// Assumes the root edit part has at least one child with a
								// "Canonical" policy that is a CanonicalEditPolicy. Any failure
								// here is only printed, and the edge refresh below still runs.
								EditPart rootChildEditPart = (EditPart) viewer.getRootEditPart().getChildren().get(0);
								CanonicalEditPolicy policy =  (CanonicalEditPolicy) rootChildEditPart.getEditPolicy("Canonical");
								if(policy != null){
									policy.refresh();
									viewer.getContents().refresh();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// Refreshes the source and target edit parts of each edge so
							// connections are redrawn after the model changed. Edges whose ends
							// have no edit part are skipped.
							EList<Edge> edges = ((Diagram) notationView).getEdges();
							for (Edge edge : edges) {
								Object sourceEditPart =  editPartRegistry.get(edge.getSource());
								Object targetEditPart =  editPartRegistry.get(edge.getTarget());
								if(sourceEditPart != null && targetEditPart != null){
									((EditPart)sourceEditPart).refresh();
									((EditPart)targetEditPart).refresh();
									System.out.println();
								}
							}
						}
					}
				}
				
				// reset the singleton instance
				updateManager = null;
			}

		});
	}

	/**
	 * Resolves proxy EObjects.
	 * 
	 * @param resourceSetToChange
	 *            ResourceSet on which the resource for changes lies
	 * @param eMap
	 *            An EMap wherein in the key of the entry there is an EObject
	 *            instance which needs to be modified and values represent a
	 *            list of changes as FeatureChanges.
	 */
	private void resolveProxies(ResourceSet resourceSetToChange,
			EMap<EObject, EList<FeatureChange>> eMap) {
		for (Iterator iterator = eMap.iterator(); iterator.hasNext();) {
			Map.Entry<EObject, EList<FeatureChange>> objectChange = (Map.Entry<EObject, EList<FeatureChange>>) iterator
					.next();
			EObject eObjectToChange = objectChange.getKey();
			if (eObjectToChange.eIsProxy()) {
				// The result of resolve is not stored, so the map key stays the same object. A key
				// that stays a proxy is deferred later in applyChangeEntries.
				EcoreUtil.resolve(eObjectToChange, resourceSetToChange);
			}
		}
	}

	/**
	 * Sets IDs to an EObject in a Resource
	 * 
	 * @param eObjectToIDMap
	 *            A map in which keys represent EObject instances for which IDs
	 *            to the values should be set
	 */
	private void setID(Map<EObject, String> eObjectToIDMap) {
		// Entries with a null ID, or objects not held in an XMIResource, are skipped.
		Iterator it = eObjectToIDMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<EObject, String> entry = (Map.Entry) it.next();
			EObject object = entry.getKey();
			Resource resource = object.eResource();
			if (resource instanceof XMIResource) {
				String value = entry.getValue();
				if (value != null) {
					((XMIResource) resource).setID(object, value);
				}
			}
		}
	}

	/**
	 * Creates a map of EObject instance that come in a change description
	 * together with their IDs.
	 * 
	 * @param objectsFromChangeDescription
	 *            a List of objects that were present in the change description
	 * @return a map with instances of EObject as keys and their IDs as values.
	 */
	private Map<EObject, String> createEObjectToIDMap(
			EList<Object> objectsFromChangeDescription) {
		Map<EObject, String> eObjectToIDMap = new HashMap<EObject, String>();
		for (Object object : objectsFromChangeDescription) {
			if (object instanceof EObject) {
				createEObjectToIDMap((EObject) object, eObjectToIDMap);
			}
		}
		return eObjectToIDMap;
	}

	/**
	 * Creates a map of EObject and its children instances that come in a change
	 * description together with their IDs.
	 * 
	 * @param objectFromChangeDescription
	 *            an EObject instance presented in the change description
	 * @param eObjectToIDMap
	 *            a map in which this method adds entries for the
	 *            objectFromChangeDescription with its children and their IDs
	 *            assuming that they can have IDs
	 */
	private void createEObjectToIDMap(EObject objectFromChangeDescription,
			Map<EObject, String> eObjectToIDMap) {
		// The resource is assumed to be an XMIResource. A null resource adds nothing, including
		// for children.
		XMIResource resource = (XMIResource) objectFromChangeDescription
				.eResource();
		if (resource != null) {
			String id = resource.getID(objectFromChangeDescription);
			if (id != null) {
				eObjectToIDMap.put(objectFromChangeDescription, id);
			}
			// Walks all contents with proxy resolution on. IDs are looked up in the parent's
			// resource, which gives null for children stored elsewhere.
			for (TreeIterator iter = EcoreUtil.getAllContents(
					objectFromChangeDescription, true); iter.hasNext();) {
				EObject childOfObjectFromChangeDescription = (EObject) iter
						.next();
				id = resource.getID(childOfObjectFromChangeDescription);
				if (id != null) {
					eObjectToIDMap.put(childOfObjectFromChangeDescription, id);
				}
			}
		}
	}
}
