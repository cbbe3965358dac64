package org.welmevex.core.lib.util;

public class WelmeVexCoreUtil {

	public static class URIUtil {

		/**
		 * True for http and https URIs, the URIs of models in the repository.
		 */
		public static boolean isHTTPURI(String uri) {
			return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
		}
	}
}
