package org.welmevex.dosgi.repository.descriptor;

/**
 * The repository does not know the session of the call.
 */
public class RepositoryAuthentificationException extends Exception {

	/**
	 * Exceptions are Serializable; a fixed version id keeps serialized instances compatible.
	 */
	private static final long serialVersionUID = 1L;

	public RepositoryAuthentificationException(String message) {
		super(message);
	}
}
