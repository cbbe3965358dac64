/*
 * Turns a toggle command into a switch that, while pushed, attaches one shared resource-set
 * listener to the transactional editing domain of every open editor and registers a notification
 * listener with a manager obtained at construction. Two preference flags, read in the constructor
 * and kept current by propertyChange, choose the mode. In immediate-commit mode the active
 * editor's remote model URI is handed to the shared listener. In commit-on-save mode one execution
 * listener per domain is kept in a map and added to an editor site's command service. The
 * part-listener callbacks keep this wiring in step as editors open, close or become active, and
 * buttonPushed gates all of them.
 */
package org.welmevex.team.eclipse.changemodelnotification.commands;

import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandlerListener;
import org.eclipse.core.resources.IFile;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.gmf.runtime.diagram.ui.parts.IDiagramEditorInput;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.HandlerUtil;
import org.welmevex.core.lib.notification.NotificationListenerManager;
import org.welmevex.team.eclipse.changemodelnotification.Activator;
import org.welmevex.team.eclipse.changemodelnotification.listener.WelmeVexExcecutionListener;
import org.welmevex.team.eclipse.changemodelnotification.listener.WelmevexChangeModelNotificationListener;
import org.welmevex.team.eclipse.changemodelnotification.listener.WelmevexChangeModelResourceSetListener;
import org.welmevex.team.eclipse.changemodelnotification.util.ChangeModelUtil;
import org.welmevex.team.eclipse.repository.RepositoryLocationHelper;

public class InteractiveButtonHandler implements IHandler, IPropertyChangeListener, IPartListener {

	/**
	 * Mirrors the "WELMEVEX_automatic_update" preference; while false, isEnabled returns false,
	 * and turning it off through propertyChange detaches the listeners from all open editors.
	 */
	private boolean isActiveModeling = false;
	/**
	 * Mirrors "WELMEVEX_commit_on_save"; when true, per-domain execution listeners are used, and
	 * when false, the active editor's remote URI is set on the shared resource-set listener
	 * instead.
	 */
	private boolean isCommitOnSave = false;
	/**
	 * True from a push in execute until the next release; partOpened, partClosed, partActivated
	 * and the reattach branches of propertyChange leave editors untouched while it is false.
	 */
	private boolean buttonPushed = false;
	
	/**
	 * A single instance is added to every transactional domain; setTarget and unsetTarget receive
	 * each domain's resource set in turn rather than a listener being created per editor.
	 */
	private WelmevexChangeModelResourceSetListener welmevexChangeModelResourceSetListener;

	private WelmevexChangeModelNotificationListener welmevexChangeModelNotificationListener;
	
	/**
	 * Holds at most one execution listener per domain; prepareEditorForCommitOnSave consults it so
	 * that a domain shown by several editors is registered only once.
	 */
	private HashMap<TransactionalEditingDomain, WelmeVexExcecutionListener> domainToExecutionListenerMap;

	/**
	 * Filled lazily by getRepositoryLocation and never reset here.
	 */
	private String repositoryLocation;

	private NotificationListenerManager notificationListenerManager;

	public boolean isHandled() {
		return true;
	}

	/**
	 * Both flags are read before the handler subscribes to the preference store, so any later
	 * change reaches it only through propertyChange.
	 */
	public InteractiveButtonHandler() {

		isActiveModeling = Activator.getDefault().getPreferenceStore().getBoolean("WELMEVEX_automatic_update");
		isCommitOnSave = Activator.getDefault().getPreferenceStore().getBoolean("WELMEVEX_commit_on_save");
		Activator.getDefault().getPreferenceStore().addPropertyChangeListener(this);

		welmevexChangeModelNotificationListener = new WelmevexChangeModelNotificationListener();
		
		welmevexChangeModelResourceSetListener = new WelmevexChangeModelResourceSetListener();
		
		domainToExecutionListenerMap = new HashMap<TransactionalEditingDomain, WelmeVexExcecutionListener>();

		// A failure to obtain the manager is rethrown as a RuntimeException carrying the original
		// cause, so construction fails instead of leaving the field null.
		try {
			notificationListenerManager = NotificationListenerManager.getNotificationListenerManager();
		} catch (Throwable e) {
			throw new RuntimeException(e.getMessage(), e);
		}

		final InteractiveButtonHandler partListener = this;
		final IWorkbench workbench = PlatformUI.getWorkbench();

		// The part listener is added later on the UI thread; if no workbench window is active when
		// the runnable runs, no part listener is added at all.
		workbench.getDisplay().asyncExec( new Runnable()
		{
			public void run()
			{
				final IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
				if ( window != null )
					window.getActivePage().addPartListener( partListener );
			}
		});
	}

	/**
	 * Enabled only when the active editor adapts to an IEditingDomainProvider with a transactional
	 * domain, automatic update is on, and some resource in its set maps to a remote URI. With
	 * three resources where only the second maps, the loop returns true at the second without
	 * looking at the third; an empty resource set gives false.
	 */
	public boolean isEnabled() {

		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IEditorPart editorPart = window == null ? null : window.getActivePage().getActiveEditor();

		TransactionalEditingDomain transactionalEditingDomain = null;
		if (editorPart != null) {
			Object adapter = editorPart.getAdapter(IEditingDomainProvider.class);
			if (adapter instanceof IEditingDomainProvider) {
				IEditingDomainProvider editingDomainProvider = (IEditingDomainProvider) adapter;
				EditingDomain editingDomain = editingDomainProvider.getEditingDomain();
				if (editingDomain instanceof TransactionalEditingDomain) {
					transactionalEditingDomain = (TransactionalEditingDomain) editingDomain;
				}
			}
		}

		if(transactionalEditingDomain != null && isActiveModeling) {

			ResourceSet resourceSet = transactionalEditingDomain.getResourceSet();
			Iterator<Resource> iter = resourceSet.getResources().iterator();
			while(iter.hasNext()){
				Resource r = iter.next();
				String assetURI = r.getURI().toString();
				// Only whether the result is null matters here; the value itself is discarded.
				String localURI = ChangeModelUtil.getRemoteModelUri(assetURI);
				if (localURI != null) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns null in every case, so the command result carries no information.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {	

		if(notificationListenerManager == null ){
			return null;
		}

		Command command = event.getCommand();
		// toggleCommandState flips the stored state and returns the previous one, so false means
		// the button has just been pushed.
		boolean oldValue = HandlerUtil.toggleCommandState(command);

		// Pushing sets the flag and adds the notification listener before wiring the editors;
		// releasing detaches the editors first and removes the notification listener last.
		if(oldValue == false) {
			buttonPushed = true;
			notificationListenerManager.addNotificationListener(welmevexChangeModelNotificationListener);
			prepareAllOpenEditorsForActiveModeling();

		} else {
			buttonPushed = false;
			removeAllListenersFromAllOpenEditors();
			notificationListenerManager.removeNotificationListener(welmevexChangeModelNotificationListener);
		}		

		return null;
	}

	/**
	 * getEditor(true) restores editors that have not yet been instantiated, so every editor
	 * reference on the active page is materialized. Each transactional domain gets the shared
	 * listener with its resource set as target, plus an execution listener when commit-on-save is
	 * on.
	 */
	private void prepareAllOpenEditorsForActiveModeling() {
		final IEditorReference[] editorReferences = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences();

		for (IEditorReference eRef : editorReferences){

			IEditorPart editor = eRef.getEditor(true);
			TransactionalEditingDomain transactionalEditingDomain = null;

			ResourceSet rs = null;
			if (editor != null) {
				Object adapter = editor.getAdapter(IEditingDomainProvider.class);
				if (adapter instanceof IEditingDomainProvider) {
					IEditingDomainProvider editingDomainProvider = (IEditingDomainProvider) adapter;
					EditingDomain editingDomain = editingDomainProvider.getEditingDomain();
					if (editingDomain instanceof TransactionalEditingDomain) {
						transactionalEditingDomain = (TransactionalEditingDomain) editingDomain;
						rs = transactionalEditingDomain.getResourceSet();
						
						welmevexChangeModelResourceSetListener.setTarget(rs);
						transactionalEditingDomain.addResourceSetListener(welmevexChangeModelResourceSetListener);

						if(isCommitOnSave) {
							prepareEditorForCommitOnSave(editor, transactionalEditingDomain);
						}
					}
				}
			}
		}
		
		// In immediate-commit mode only the currently active editor's path is set; others get
		// theirs when partActivated fires for them.
		if(!isCommitOnSave) {
			prepareActiveEditorForImmediateCommit();
		}
	}

	/**
	 * Builds "file:/" plus the file's location from three input kinds; a location of C:/ws/a.model
	 * becomes "file:/C:/ws/a.model". The IPathEditorInput test runs first, so an input
	 * implementing both path and diagram interfaces uses its path. Any other input kind, or an
	 * unmapped path, leaves the listener's current path unchanged.
	 */
	private void prepareActiveEditorForImmediateCommit() {

		IEditorPart editorPart = PlatformUI.getWorkbench()
		.getActiveWorkbenchWindow().getActivePage().getActiveEditor();

		if (editorPart != null) {
			Object adapter = editorPart.getAdapter(IEditingDomainProvider.class);
			if (adapter instanceof IEditingDomainProvider) {
				IEditingDomainProvider editingDomainProvider = (IEditingDomainProvider) adapter;
				EditingDomain editingDomain = editingDomainProvider.getEditingDomain();
				if (editingDomain instanceof TransactionalEditingDomain) {
					final IEditorInput input = editorPart.getEditorInput();
					
					String filePath = null;
					String uri = null;
					
					if( input instanceof IPathEditorInput) {
						filePath = "file:/" + ((IPathEditorInput) input).getPath().toString();
						
					} else if(input instanceof IDiagramEditorInput) {
						IFile file = input.getAdapter(IFile.class);
						if (file != null) {
							filePath = "file:/" + file.getLocation().toString();
						}
					
					} else if (input instanceof URIEditorInput) {
						URIEditorInput uriInput = (URIEditorInput) input;
						IFile file = (IFile) uriInput.getAdapter(IFile.class);
						if (file != null) {
							filePath = "file:/" + file.getLocation().toString();
						}
					}
						
					if(filePath != null) {
						uri = ChangeModelUtil.getRemoteModelUri(filePath);
						if(uri != null) {
							welmevexChangeModelResourceSetListener.setFileEditorInputPath(uri);							
						}
					}
				}
			}
		}
	}

	/**
	 * The execution listener is built around the shared resource-set listener and the domain, and
	 * is added to the command service of this editor's site. When the map already holds a listener
	 * for the domain, nothing is added.
	 */
	private void prepareEditorForCommitOnSave(IEditorPart editor, TransactionalEditingDomain transactionalEditingDomain) {
		ICommandService commandService = editor.getEditorSite().getService(ICommandService.class);

		WelmeVexExcecutionListener welmeVexExcecutionListener = getExecutionListener(transactionalEditingDomain);
		if(welmeVexExcecutionListener == null) {
			welmeVexExcecutionListener = new WelmeVexExcecutionListener(welmevexChangeModelResourceSetListener, transactionalEditingDomain);
			getExecutionListenerMap().put(transactionalEditingDomain, welmeVexExcecutionListener);
			commandService.addExecutionListener(welmeVexExcecutionListener);
		}

	}
	
	private WelmeVexExcecutionListener getExecutionListener(TransactionalEditingDomain domain) {
		HashMap<TransactionalEditingDomain, WelmeVexExcecutionListener> map = getExecutionListenerMap();
		return map.get(domain);
	}
	
	/**
	 * The constructor already creates the map, so the null branch only recreates it if the field
	 * has been cleared.
	 */
	private HashMap<TransactionalEditingDomain, WelmeVexExcecutionListener> getExecutionListenerMap() {
		if(domainToExecutionListenerMap == null) {
			domainToExecutionListenerMap = new HashMap<TransactionalEditingDomain, WelmeVexExcecutionListener>();
		}
		return domainToExecutionListenerMap;
	}
	
	/**
	 * Called when commit-on-save is switched off; it removes only execution listeners and leaves
	 * the shared resource-set listener attached to every domain.
	 */
	private void removeExecutionListenerFromAllEditors() {
		final IEditorReference[] editorReferences = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences();

		for (IEditorReference eRef : editorReferences){

			IEditorPart editor = eRef.getEditor(true);
			TransactionalEditingDomain transactionalEditingDomain = null;

			if (editor != null) {
				Object adapter = editor.getAdapter(IEditingDomainProvider.class);
				if (adapter instanceof IEditingDomainProvider) {
					IEditingDomainProvider editingDomainProvider = (IEditingDomainProvider) adapter;
					EditingDomain editingDomain = editingDomainProvider.getEditingDomain();
					if (editingDomain instanceof TransactionalEditingDomain) {
						transactionalEditingDomain = (TransactionalEditingDomain) editingDomain;			
						removeExecutionListenerFromEditor(editor, transactionalEditingDomain);
					}
				}
			}
		}
	}
	
	/**
	 * Removes the domain's listener from this editor's command service and drops the map entry; a
	 * domain with no entry is left alone.
	 */
	private void removeExecutionListenerFromEditor(IEditorPart editor, TransactionalEditingDomain transactionalEditingDomain) {
		ICommandService commandService = editor.getEditorSite().getService(ICommandService.class);

		WelmeVexExcecutionListener welmeVexExcecutionListener = getExecutionListener(transactionalEditingDomain);			
		if(welmeVexExcecutionListener != null) {
			commandService.removeExecutionListener(welmeVexExcecutionListener);
			getExecutionListenerMap().remove(transactionalEditingDomain);
		}
	}

	/**
	 * Mirrors prepareAllOpenEditorsForActiveModeling: each transactional domain loses the shared
	 * listener, and execution listeners are removed only if commit-on-save is on at this moment.
	 */
	private void removeAllListenersFromAllOpenEditors() {
		final IEditorReference[] editorReferences = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences();

		for (IEditorReference eRef : editorReferences){

			IEditorPart editor = eRef.getEditor(true);
			TransactionalEditingDomain transactionalEditingDomain = null;

			ResourceSet rs = null;
			if (editor != null) {
				Object adapter = editor.getAdapter(IEditingDomainProvider.class);
				if (adapter instanceof IEditingDomainProvider) {
					IEditingDomainProvider editingDomainProvider = (IEditingDomainProvider) adapter;
					EditingDomain editingDomain = editingDomainProvider.getEditingDomain();
					if (editingDomain instanceof TransactionalEditingDomain) {
						transactionalEditingDomain = (TransactionalEditingDomain) editingDomain;
						rs = transactionalEditingDomain.getResourceSet();
						
						if(transactionalEditingDomain !=null){

							welmevexChangeModelResourceSetListener.unsetTarget(rs);
							transactionalEditingDomain.removeResourceSetListener(welmevexChangeModelResourceSetListener);
						}
						if(isCommitOnSave) {
							removeExecutionListenerFromEditor(editor, transactionalEditingDomain);
						}
					}
				}
			}
		}
	}

	public void addHandlerListener(IHandlerListener handlerListener) {
	}

	/**
	 * Undoes the constructor's registrations; the part listener is removed from whichever page is
	 * active now, and a missing window or page skips that step.
	 */
	public void dispose() {
		Activator.getDefault().getPreferenceStore().removePropertyChangeListener(this);
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window != null && window.getActivePage() != null)
			window.getActivePage().removePartListener(this);
	}

	public void removeHandlerListener(IHandlerListener handlerListener) {
	}

	/**
	 * The new value is cast to Boolean, so these two preferences must be stored as booleans.
	 * Listeners are attached only while the button is pushed.
	 */
	public void propertyChange(PropertyChangeEvent event) {

		if(event.getProperty().equals("WELMEVEX_automatic_update")) {

			isActiveModeling = (Boolean)event.getNewValue();
			// Switching automatic update off detaches everything from open editors. Switching it
			// on reattaches them while the button is pushed.
			if(!isActiveModeling)
				removeAllListenersFromAllOpenEditors();

			else if(buttonPushed) {
				prepareAllOpenEditorsForActiveModeling();
			}

		} else if(event.getProperty().equals("WELMEVEX_commit_on_save")) {

			// Switching commit-on-save off removes execution listeners whether or not the button
			// is pushed; switching it on adds them only while pushed.
			isCommitOnSave = (Boolean)event.getNewValue();
			if(isCommitOnSave) {
				if(buttonPushed)
					prepareAllEditorsForCommitOnSave();
			} else {
				removeExecutionListenerFromAllEditors();
			}
		}
	}

	private void prepareAllEditorsForCommitOnSave() {
		final IEditorReference[] editorReferences = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences();

		for (IEditorReference eRef : editorReferences){

			IEditorPart editor = eRef.getEditor(true);
			TransactionalEditingDomain transactionalEditingDomain = null;

			if (editor != null) {
				Object adapter = editor.getAdapter(IEditingDomainProvider.class);
				if (adapter instanceof IEditingDomainProvider) {
					IEditingDomainProvider editingDomainProvider = (IEditingDomainProvider) adapter;
					EditingDomain editingDomain = editingDomainProvider.getEditingDomain();
					if (editingDomain instanceof TransactionalEditingDomain) {
						transactionalEditingDomain = (TransactionalEditingDomain) editingDomain;			
						prepareEditorForCommitOnSave(editor, transactionalEditingDomain);
					}
				}
			}
		}
	}

	/**
	 * A null result from the helper is not cached, so the lookup runs again on the next call.
	 */
	protected String getRepositoryLocation() {

		if(repositoryLocation == null) {
			repositoryLocation = RepositoryLocationHelper.getPropertyRepositoryLocation();
		}
		return repositoryLocation;
	}
	
	public void partActivated(IWorkbenchPart part) {
		
		if(part instanceof IEditorPart && buttonPushed && !isCommitOnSave) {
			Object adapter = part.getAdapter(IEditingDomainProvider.class);
			if (adapter instanceof IEditingDomainProvider) {
				IEditingDomainProvider editingDomainProvider = (IEditingDomainProvider) adapter;
				EditingDomain editingDomain = editingDomainProvider.getEditingDomain();
				if (editingDomain instanceof TransactionalEditingDomain) {
					final IEditorInput input = ((IEditorPart)part).getEditorInput();
					
					String uri = null;
					
					if( input instanceof IFileEditorInput) {
						String filePath = "file:/" + ((IFileEditorInput) input).getFile().getLocation().toString();						
						uri = ChangeModelUtil.getRemoteModelUri(filePath);
						
						if(uri != null) {
							welmevexChangeModelResourceSetListener.setFileEditorInputPath(uri);							
						}
					}
				}
			}
		}
	}

	public void partBroughtToTop(IWorkbenchPart part) {}
	/**
	 * Detaches the shared listener from the closed editor's resource set, unless another open
	 * editor shares its domain. The execution listener lookup returns nothing when none was
	 * registered for that domain.
	 */
	public void partClosed(IWorkbenchPart part) {
		
		if(part instanceof IEditorPart && buttonPushed) {
			
			TransactionalEditingDomain transactionalEditingDomain = null;
			ResourceSet rs = null;
			Object adapter = part.getAdapter(IEditingDomainProvider.class);
			if (adapter instanceof IEditingDomainProvider) {
				IEditingDomainProvider editingDomainProvider = (IEditingDomainProvider) adapter;
				EditingDomain editingDomain = editingDomainProvider.getEditingDomain();
				if (editingDomain instanceof TransactionalEditingDomain) {
					transactionalEditingDomain = (TransactionalEditingDomain) editingDomain;
					rs = transactionalEditingDomain.getResourceSet();
					
					// The execution listener leaves with the closed editor's site, so it is
					// registered again through the editor that stays.
					IEditorPart sharingEditor = getEditorSharingDomain(part, transactionalEditingDomain);
					if (sharingEditor != null) {
						removeExecutionListenerFromEditor((IEditorPart)part, transactionalEditingDomain);
						if(isCommitOnSave)
							prepareEditorForCommitOnSave(sharingEditor, transactionalEditingDomain);
						return;
					}
					// Reached only when no other open editor shares the domain, so the last editor
					// of a domain is the one that detaches the shared listener.
					welmevexChangeModelResourceSetListener.unsetTarget(rs);
					transactionalEditingDomain.removeResourceSetListener(welmevexChangeModelResourceSetListener);
				}
			}
			// Also reached when the part has no transactional domain; the lookup then uses a null
			// key, which finds no entry, so nothing is removed.
			removeExecutionListenerFromEditor((IEditorPart)part, transactionalEditingDomain);
		}
	}

	/**
	 * Another open editor on the page of part whose editing domain is domain, or null.
	 */
	private IEditorPart getEditorSharingDomain(IWorkbenchPart part, TransactionalEditingDomain domain) {
		// getEditor(false) skips editors that are not yet restored instead of creating them, and
		// domains are compared by identity.
		for (IEditorReference eRef : part.getSite().getPage().getEditorReferences()) {
			IEditorPart editor = eRef.getEditor(false);
			if (editor != null && editor != part) {
				Object adapter = editor.getAdapter(IEditingDomainProvider.class);
				if (adapter instanceof IEditingDomainProvider && ((IEditingDomainProvider) adapter).getEditingDomain() == domain) {
					return editor;
				}
			}
		}
		return null;
	}

	public void partDeactivated(IWorkbenchPart part) {}

	/**
	 * Attaches the shared listener to the new editor's domain and, in commit-on-save mode, an
	 * execution listener through this editor's site. A second editor on an already-registered
	 * domain gets no second execution listener because of the map check.
	 */
	public void partOpened(IWorkbenchPart part) {
		
		if(part instanceof IEditorPart && buttonPushed) {
			
			TransactionalEditingDomain transactionalEditingDomain = null;
			ResourceSet rs = null;
			Object adapter = part.getAdapter(IEditingDomainProvider.class);
			if (adapter instanceof IEditingDomainProvider) {
				IEditingDomainProvider editingDomainProvider = (IEditingDomainProvider) adapter;
				EditingDomain editingDomain = editingDomainProvider.getEditingDomain();
				if (editingDomain instanceof TransactionalEditingDomain) {
					transactionalEditingDomain = (TransactionalEditingDomain) editingDomain;
					rs = transactionalEditingDomain.getResourceSet();
					
					welmevexChangeModelResourceSetListener.setTarget(rs);
					transactionalEditingDomain.addResourceSetListener(welmevexChangeModelResourceSetListener);
				}
			}
			
			if(isCommitOnSave && transactionalEditingDomain != null) {
				prepareEditorForCommitOnSave((IEditorPart)part, transactionalEditingDomain);
			}
		}
	}
}
