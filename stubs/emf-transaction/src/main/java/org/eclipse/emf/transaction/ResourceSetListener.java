/*
 * STAND-IN for EMF Transaction / EMF Workspace: the only versions on Maven Central (1.1.0, 2007) fail
 * on any current Eclipse. Only the members that the WelmeVex plug-ins and their host call.
 */
package org.eclipse.emf.transaction;

/**
 * Told of the changes of every transaction committed in an editing domain it listens to.
 */
public interface ResourceSetListener {

	/**
	 * Unlike EMF Transaction, this stub declares no filter or pre-commit methods.
	 */
	void resourceSetChanged(ResourceSetChangeEvent event);
}
