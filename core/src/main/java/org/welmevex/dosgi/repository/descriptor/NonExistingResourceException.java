package org.welmevex.dosgi.repository.descriptor;

/**
 * The repository holds no resource at the URI asked for.
 */
public class NonExistingResourceException extends Exception {

	/**
	 * Exceptions are Serializable; a fixed version id keeps serialized instances compatible.
	 */
	private static final long serialVersionUID = 1L;

	public NonExistingResourceException(String message) {
		super(message);
	}
}
