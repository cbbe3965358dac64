package org.welmevex.core.lib.configuration;

/**
 * Signals a WelmeVex service definition that can not be used; the message says why.
 */
public class WelmeVexServiceException extends Exception {

	/**
	 * Exceptions are Serializable; a fixed version id keeps serialized instances compatible.
	 */
	private static final long serialVersionUID = 1L;

	public WelmeVexServiceException(String message) {
		super(message);
	}
}
