/*
 * Opens a workspace file as an EMF resource inside a transactional editing domain and reports the
 * resource's modified flag as the editor's dirty state. init first looks for another open
 * ModelEditor whose input is equal and reuses its domain and resource, so only the first editor on
 * a file creates a domain and loads the file, and later editors share that state. The adapter that
 * fires PROP_DIRTY is added only on the path that creates the domain, and it fires on that first
 * editor. isDirty reads the shared flag, doSave writes the shared resource, and getAdapter returns
 * the editor itself for IEditingDomainProvider.
 */
package org.welmevex.tests;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.part.EditorPart;

/**
 * The host's part: a minimal model editor over a TransactionalEditingDomain, as the GMF-based
 * modeling tools that interactive modeling works with offer one. Editors on the same input share
 * one domain, as those tools' editors of one model do.
 */
public class ModelEditor extends EditorPart implements IEditingDomainProvider {

	TransactionalEditingDomain domain;
	Resource resource;

	@Override
	public void init(IEditorSite site, IEditorInput input) {
		setSite(site);
		setInput(input);
		// getEditor(false) does not restore editors that are not yet instantiated, so only live
		// instances are matched, and inputs are compared with equals rather than by identity.
		for (IEditorReference reference : site.getPage().getEditorReferences()) {
			if (reference.getEditor(false) instanceof ModelEditor other && other != this && input.equals(other.getEditorInput())) {
				domain = other.domain;
				resource = other.resource;
				return;
			}
		}
		domain = TransactionalEditingDomain.Factory.INSTANCE.createEditingDomain();
		// The "*" key maps every file extension to the XMI factory, so the file loads whatever its
		// extension is.
		domain.getResourceSet().getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
		resource = domain.getResourceSet().getResource(
				URI.createPlatformResourceURI(((IFileEditorInput) input).getFile().getFullPath().toString(), true), true);
		// With tracking on, any content change sets isModified, which the adapter below turns into
		// PROP_DIRTY and isDirty reads.
		resource.setTrackingModification(true);
		resource.eAdapters().add(new AdapterImpl() {
			@Override
			public void notifyChanged(Notification notification) {
				if (notification.getFeatureID(Resource.class) == Resource.RESOURCE__IS_MODIFIED) {
					firePropertyChange(PROP_DIRTY);
				}
			}
		});
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		try {
			// The IOException is wrapped because doSave cannot declare it.
			resource.save(null);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean isDirty() {
		return resource.isModified();
	}

	@Override
	public EditingDomain getEditingDomain() {
		return domain;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return adapter == IEditingDomainProvider.class ? adapter.cast(this) : super.getAdapter(adapter);
	}

	@Override
	public void createPartControl(Composite parent) {
		new Label(parent, SWT.NONE).setText(resource.getURI().toString());
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void setFocus() {
	}
}
