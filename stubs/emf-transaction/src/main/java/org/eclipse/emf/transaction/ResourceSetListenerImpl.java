/*
 * STAND-IN for EMF Transaction / EMF Workspace: the only versions on Maven Central (1.1.0, 2007) fail
 * on any current Eclipse. Only the members that the WelmeVex plug-ins and their host call.
 */
package org.eclipse.emf.transaction;

/**
 * A resource set listener that does nothing until a subclass says what.
 */
public class ResourceSetListenerImpl implements ResourceSetListener {

	public void resourceSetChanged(ResourceSetChangeEvent event) {
	}
}
