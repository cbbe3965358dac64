/*
 * Turns a serialized change description back into an EMF ChangeDescription and maps a local model
 * URI to its repository path. stringToEObject parses the string into a reusable temporary resource
 * inside the caller's resource set. If that first load throws, it registers the EPackages found in
 * the set's other resources through registerPackages and tries once more. getRemoteModelUri finds
 * the workspace project whose URI prefixes the model URI and asks that project's WelmeVex provider
 * for the path.
 */
package org.welmevex.team.eclipse.changemodelnotification.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.team.core.RepositoryProvider;
import org.welmevex.team.eclipse.repository.WelmeVexRepositoryProvider;

public class ChangeModelUtil {
  public static final String OPTION_WELMEVEX_UPDATE = "welmevex_update";
  public static final String TEMP_RESOURCE = "resource.tmp";

  public static ChangeDescription stringToEObject(String changeDescriptionAsString, ResourceSet resourceSet){
		System.out.println("ChangeDescription: "+ changeDescriptionAsString);
		// With loadOnDemand false this returns null rather than loading, so the temporary resource
		// is created on the first call and reused after that.
		Resource tempResource = resourceSet.getResource(URI.createURI(TEMP_RESOURCE), false);
		if(tempResource == null){
			tempResource = resourceSet.createResource(URI.createURI(TEMP_RESOURCE));
		}

		ByteArrayInputStream input = new ByteArrayInputStream(changeDescriptionAsString.getBytes());
		try {
			// Unloading drops any earlier contents, so get(0) below sees only this string's root.
			tempResource.unload();
			tempResource.load(input, Collections.EMPTY_MAP);
		} catch (Exception e) {
			// Register packages from the other loaded resources, then retry
			for(Resource resource:resourceSet.getResources()){
				// Skips the temporary resource itself, whose load has just failed.
				if(!resource.getURI().toString().equals(TEMP_RESOURCE)){
					registerPackages(resource);
				}
			}
			try {
				// The failed load may have consumed the stream, so the retry needs a fresh one
				// over the same bytes.
				input.close();
				input = new ByteArrayInputStream(changeDescriptionAsString.getBytes());
				tempResource.unload();
				tempResource.load(input, Collections.EMPTY_MAP);
			} catch (IOException e1) {
				// Only an IOException from the retry is wrapped; unchecked exceptions propagate as
				// they are.
				throw new RuntimeException(e1);
			}
		}

		// An empty resource throws IndexOutOfBoundsException here, and a root of another type
		// throws ClassCastException on the cast.
		EObject eObject = tempResource.getContents().get(0);
		return (ChangeDescription)eObject;
	}

	/**
	 * Returns null when no project matches or when the matching project has no WelmeVex provider.
	 */
	public static String getRemoteModelUri(String modelUri){
		// "file:/" + an absolute Unix path gives "file://home/..."; compare it as "file:/home/..."
		modelUri = modelUri.replaceFirst("^file://(?=[^/])", "file:/");
		URI resourceURI = URI.createURI(modelUri);
		IResource resource = null;
		String remoteLocation = null;
		URI projectURI = null;
		RepositoryProvider repositoryProvider = null;
		IProject project = null;

		for(IProject currentProject:ResourcesPlugin.getWorkspace().getRoot().getProjects()){
			// The project URI takes the model URI's scheme; for any other scheme projectURI stays
			// null and no project matches.
			if(resourceURI.isPlatformResource()){
				projectURI = URI.createPlatformResourceURI(currentProject.getName(), true);
			}
			else if(resourceURI.isFile()){
				projectURI = URI.createFileURI(currentProject.getLocation().toString());
			}

			// The trailing "/" keeps project "p" from matching "platform:/resource/pq/a.xmi",
			// while equals still matches the project URI itself.
			if(projectURI != null &&
					((projectURI != null && modelUri.startsWith(projectURI.toString()+"/")) || modelUri.equals(projectURI.toString()))){
				project = currentProject;
				break;
			}
		}

		if(project != null){
			// Strips the project prefix and decodes the %-escapes of the rest, so
			// "platform:/resource/p/my%20model.xmi" becomes the project-relative path "my
			// model.xmi".
			resource = project.getFile(URI.decode(modelUri.replace(projectURI.toString()+"/", "")));
			// A null result means the project is not shared through the provider with this ID.
			repositoryProvider = RepositoryProvider.getProvider(resource.getProject(), WelmeVexRepositoryProvider.ID);
			if(repositoryProvider != null){
				WelmeVexRepositoryProvider myRepositoryProvider = (WelmeVexRepositoryProvider)repositoryProvider;
				remoteLocation = myRepositoryProvider.getRepositoryPath(resource);
			}
		}
		return remoteLocation;
	}

  /**
   * Registers each EPackage that the resource contains, including those held inside EAnnotations,
   * in the resource set's registry under its nsURI.
   */
  public static void registerPackages(Resource resource){
		EPackage.Registry registry = resource.getResourceSet().getPackageRegistry();
		TreeIterator allContents = resource.getAllContents();
		while(allContents.hasNext()){
			EObject currentObject = (EObject)allContents.next();
			if(currentObject instanceof EAnnotation){
				EAnnotation annotation = (EAnnotation)currentObject;
				EList contents = annotation.getContents();
				Iterator it = contents.iterator();
				while(it.hasNext()){
					EObject object = (EObject)it.next();
					if(object instanceof EPackage){
						EPackage currentPackage = (EPackage)object;
						// A package whose nsURI is already registered replaces the earlier entry.
						registry.put(currentPackage.getNsURI(), currentPackage);
					}
				}
			}
			else if(currentObject instanceof EPackage){
				EPackage currentPackage = (EPackage)currentObject;
				registry.put(currentPackage.getNsURI(), currentPackage);
			}
		}
	}
}
