package org.welmevex.dosgi.repository.descriptor;

/**
 * One object of the repository that references another: its URI, its name and its type.
 */
public class IncomingReferencesInfo {

	/**
	 * Set once by the constructor and never changed; any of the three may be null, since nothing
	 * checks them.
	 */
	private final String referencingObjectUri;
	private final String objectName;
	private final String objectTypeUri;

	public IncomingReferencesInfo(String referencingObjectUri, String objectName, String objectTypeUri) {
		this.referencingObjectUri = referencingObjectUri;
		this.objectName = objectName;
		this.objectTypeUri = objectTypeUri;
	}

	public String getReferencingObjectUri() {
		return referencingObjectUri;
	}

	public String getObjectName() {
		return objectName;
	}

	public String getObjectTypeUri() {
		return objectTypeUri;
	}
}
