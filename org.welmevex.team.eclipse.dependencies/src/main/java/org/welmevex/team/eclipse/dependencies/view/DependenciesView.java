/*
 * Shows, in a three-column table, the repository objects that reference a chosen element. The
 * viewer's input is a RepositoryFile, IFile or EObject. On each input change or refresh, the
 * content provider calls getDependencies. That method turns the input into a repository URI, using
 * getRemoteLocation for workspace objects, asks the repository helper for incoming references and
 * returns one String[3] row per reference. The label provider reads each row by column index, and
 * the column constants tie row slots to table columns. A toolbar refresh button re-runs the query,
 * and a double-click on a single row runs doubleClickAction.
 */
package org.welmevex.team.eclipse.dependencies.view;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.welmevex.core.lib.IRepositoryHelper;
import org.welmevex.dosgi.repository.descriptor.IncomingReferencesInfo;
import org.welmevex.dosgi.repository.descriptor.NonExistingResourceException;
import org.welmevex.dosgi.repository.descriptor.RepositoryAuthentificationException;
import org.welmevex.team.eclipse.dependencies.Activator;
import org.welmevex.team.eclipse.repository.WelmeVexRepositoryHelper;
import org.welmevex.team.eclipse.repository.WelmeVexRepositoryProvider;
import org.welmevex.team.eclipse.repository.UserSessionHelper;
import org.welmevex.team.eclipse.ui.repository.model.RepositoryFile;

public class DependenciesView extends ViewPart {
	
	/**
	 * Row indices into each String[3]; columns are created in index order 0, 1, 2, so these also
	 * match the table's column positions.
	 */
	public static final int COLUMN_REFERENCING_OBJECTS = 0;
	public static final int COLUMN_OBJECT_TYPE_URI = 2;
	public static final int COLUMN_NAME = 1;
	
	private TableViewer viewer;

	
	private Action refreshAction;
	
	private Action doubleClickAction;
	

	
	
	/**
	 * Builds the viewer's rows, each a String[3] filled through the column constants. Inputs of
	 * other types, or null, leave the URI null. Repository exceptions are not caught here but in
	 * getElements.
	 */
	private Object[] getDependencies(Object inputObject) throws IOException, RepositoryAuthentificationException, NonExistingResourceException {
		List<String[]> output = new ArrayList<String[]>();
		
		URI inputUri = null;
		if (inputObject instanceof RepositoryFile) {
			inputUri = URI.createURI(((RepositoryFile)inputObject).getRepositoryResource().getUrl());
		} else if (inputObject instanceof IFile) {
			inputUri = getRemoteLocation(inputObject);
		} else if (inputObject instanceof EObject) {
			inputUri = getRemoteLocation(inputObject);
		}
		
		// A null location means the object is not under the WelmeVex provider or has no repository
		// path; this is reported as "not connected".
		if (inputUri != null) {
			IRepositoryHelper repositoryHelper = WelmeVexRepositoryHelper.getRepositoryHelper();
			IncomingReferencesInfo[] incomingReferencesInfos = repositoryHelper.getIncomingReferences(UserSessionHelper.getSession(), inputUri);
			
			// An empty result still yields one row, so the table is never blank.
			if (incomingReferencesInfos.length == 0) {
				output.add(new String[] { "no incoming references", "", "" });
				
				return output.toArray();
			}
			
			// For example, a reference with URI u, name n and type t becomes the row {u, n, t},
			// since REFERENCING_OBJECTS is 0, NAME is 1 and TYPE_URI is 2.
			for (int i=0; i < incomingReferencesInfos.length; i++) {
				String[] row = new String[3];
				row[COLUMN_REFERENCING_OBJECTS] = incomingReferencesInfos[i].getReferencingObjectUri();
				row[COLUMN_NAME] = incomingReferencesInfos[i].getObjectName();
				row[COLUMN_OBJECT_TYPE_URI] = incomingReferencesInfos[i].getObjectTypeUri();
	
				output.add(row);
			}
		} else {
			output.add(new String[] { "not connected", "", "" });
		}
		
		return output.toArray();
	}
	
	/**
	 * Maps a local object to its repository URI, or null when its project is not shared with the
	 * WelmeVex provider.
	 */
	private URI getRemoteLocation(Object localObject) {
		URI uri = null;
		if (localObject instanceof IFile) {
			IFile file = (IFile)localObject;
			
			// Returns null unless the file's project is mapped to the provider with this ID; only
			// then is the cast done.
			RepositoryProvider provider = RepositoryProvider.getProvider(file.getProject(), WelmeVexRepositoryProvider.ID);
			if (provider != null) {
				WelmeVexRepositoryProvider welmeVexRepositoryProvider = (WelmeVexRepositoryProvider)provider;
				String remoteFileLocation = welmeVexRepositoryProvider.getRepositoryPath(file);
				if (remoteFileLocation != null) {
					uri = URI.createURI(remoteFileLocation);
				}
			}
		} else if (localObject instanceof EObject) {
			EObject eObject = (EObject)localObject;
			
			Resource res = eObject.eResource();
			URI eObjectUri = eObject.eResource().getURI();
			// The fragment identifies the object inside its file and is kept so the remote URI
			// points at the same object.
			String fragment = res.getURIFragment(eObject);
			URI eObjectUriWithFragment = eObjectUri.appendFragment(fragment);
			
			if (!eObjectUriWithFragment.scheme().equals("http")) {
				// local workspace URI: segment 1 is the project, the file path starts at segment 2
				IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(eObjectUriWithFragment.segment(1));
				// The decoded segments from segment 2 on; for platform:/resource/proj/models/a.xmi#//x
				// the path is models/a.xmi, and the fragment is appended to the remote location below.
				IResource resource = project.getFile(URI.decode(String.join("/", eObjectUri.segmentsList().subList(2, eObjectUri.segmentCount()))));
				
				RepositoryProvider provider = RepositoryProvider.getProvider(resource.getProject(), WelmeVexRepositoryProvider.ID);
				if (provider != null) {
					WelmeVexRepositoryProvider welmeVexRepositoryProvider = (WelmeVexRepositoryProvider)provider;
					String remoteFileLocation = welmeVexRepositoryProvider.getRepositoryPath(resource);
					if (remoteFileLocation != null) {
						uri = URI.createURI(remoteFileLocation).appendFragment(fragment);
					}
				}
			} else {
				// URIs with the http scheme are taken as the remote location unchanged, fragment
				// included.
				uri = eObjectUriWithFragment;
			}
		}
		
		return uri;
	}
	
	
	
	class ViewContentProvider implements IStructuredContentProvider {
		@Override
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}
		
		@Override
		public void dispose() {
		}
		
		/**
		 * Returns one row with the error when the repository call fails.
		 */
		@Override
		public Object[] getElements(Object parent) {
			Object[] objects = new Object[0];
			
			try {
				// getElements runs on each setInput and refresh, so every call queries the
				// repository again.
				objects = getDependencies(parent);
			} catch (IOException | RepositoryAuthentificationException | NonExistingResourceException e) {
				// The error message goes in the first column, so the failure shows in the table
				// instead of leaving it empty.
				objects = new Object[] { new String[] { e.getMessage(), "", "" } };
			}
			
			return objects;
		}
	}
	
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {  
	    public String getColumnText(Object obj, int index) {  
	    	// Every element is a String[3] from getDependencies or getElements.
	    	// LabelProvider.getText turns a null cell into an empty string.
	    	return getText(((String[]) obj)[index]);  
	    }  
	  
	    @Override
		public Image getColumnImage(Object obj, int index) {  
	        // No icons are used; rows are text only.
	        return null;  
	    }  
	  
	    @Override
		public Image getImage(Object obj) {  
	        return null;  
	    }  
	}  
	
	@Override
	public void createPartControl(Composite parent) {
	    Table table = new Table(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
	    
	    GridData gridData = new GridData (GridData.FILL_BOTH);
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalSpan = 4;
        table.setLayoutData(gridData);
        
        
	    table.setLinesVisible(true);
	    table.setHeaderVisible(true);
	    
	    // Columns are inserted by index, and SWT rejects an index greater than the current column
	    // count, so they must be created in the order 0, 1, 2.
	    TableColumn column = new TableColumn(table, SWT.LEFT, COLUMN_REFERENCING_OBJECTS);
	    column.setText("Referencing Objects");
	    column.setWidth(400);
	    
	    column = new TableColumn(table, SWT.LEFT, COLUMN_NAME);
	    column.setText("Name");
	    column.setWidth(200);

	    column = new TableColumn(table, SWT.LEFT, COLUMN_OBJECT_TYPE_URI);
	    column.setText("Type");
	    column.setWidth(400);
	    
	    
	    viewer = new TableViewer(table);
	    // Hash lookup lets the viewer find items by element. It must be enabled before any input
	    // is set, which holds here because the view has no input yet.
	    viewer.setUseHashlookup(true);
	    viewer.setContentProvider(new ViewContentProvider());
	    
	    viewer.setLabelProvider(new ViewLabelProvider());

		// Actions are created first because the double-click listener and the toolbar use the
		// fields this sets.
		createActions();
		hookDoubleClickAction();
		
		contributeToActionBars();
	}
	
	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		
		bars.getToolBarManager().add(refreshAction);
	    // update(true) forces the toolbar to show the newly added button.
	    bars.getToolBarManager().update(true);
		
	}
	
	private void createActions() {
		refreshAction = new Action("Refresh", IAction.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				// refresh calls getElements again with the current input, so the repository is
				// queried anew.
				viewer.refresh();
			}
		};
		refreshAction.setImageDescriptor(Activator.imageDescriptorFromPlugin("org.welmevex.team.eclipse.dependencies", "icons/refresh.gif"));
		
		
	    doubleClickAction = new Action() {
	        @Override
	        public void run() {

	        	TableItem[] items = viewer.getTable().getSelection();
	        	
	        	for (TableItem selectedItem : items) {
	        		// getText without an index returns the first column, the referencing object
	        		// URI; rows whose first column is empty are skipped.
	        		String text = selectedItem.getText();
	        		if (!text.isEmpty()) {
	        			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	        			
	        			File file = new File(text);
	        			
	        			IEditorRegistry registry = PlatformUI.getWorkbench().getEditorRegistry();
	        			registry.getEditors( file.getName() );
	        			
	        			// Shows one information dialog per selected row that passed the check; the
	        			// listener only calls this for a single selected element.
	        			showMessage("Double-click detected on ");
	        		}
	        	}
            }
	    };
	}
	
	private void showMessage(String message) {
	    MessageDialog.openInformation(
	            viewer.getControl().getShell(),
	            "Dependencies View",
	            message);
	}
	
	private void hookDoubleClickAction() {
	    viewer.addDoubleClickListener(new IDoubleClickListener() {
	        public void doubleClick(DoubleClickEvent event) {
	        	ISelection isSelection = event.getSelection();
	        	
	        	if (isSelection instanceof IStructuredSelection) {
	        		IStructuredSelection sel = (IStructuredSelection) isSelection;
		            if (sel.size() == 1) { //do this only if single element selected
		            	doubleClickAction.run();
		            }
	        	}
	        }
	    });
	}
	
	@Override
	public void dispose() {
		super.dispose();
	}
	
	@Override
	public void setFocus() {
		// Requires createPartControl to have run, since viewer is set there.
		viewer.getControl().setFocus();
	}
	
	/**
	 * Null until createPartControl runs; DependenciesAction calls this after showView has created
	 * the part.
	 */
	public TableViewer getViewer() {
		return viewer;
	}
}
