/*
 * STAND-IN for EMF Transaction / EMF Workspace: the only versions on Maven Central (1.1.0, 2007) fail
 * on any current Eclipse. Only the members that the WelmeVex plug-ins and their host call.
 */
package org.eclipse.emf.transaction;

import java.util.Map;

/**
 * A unit of changes to the resource set of a transactional editing domain.
 */
public interface Transaction {

	/** Option: the changes are not recorded for undo. */
	String OPTION_NO_UNDO = "no_undo";

	/** Option: the changes may be made where the domain is otherwise read-only. */
	String OPTION_UNPROTECTED = "unprotected";

	/**
	 * The options the transaction was started with.
	 */
	Map<?, ?> getOptions();
}
