package org.welmevex.team.eclipse.common.notification.views;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.welmevex.team.eclipse.common.notification.views.api.IFilterHelper;

public class FilterHelperFactory {

	private static final String extensionPointID = 
		"org.welmevex.team.common.notification.viewfilter";
	
	private IExtension[] extensions;

	public FilterHelperFactory() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint exPoint = registry.getExtensionPoint(extensionPointID);
		// Throws NullPointerException if no plug-in declares the extension point.
		extensions = exPoint.getExtensions();
	}
	
	/**
	 * Creates the filter from the first extension that has a configuration element.
	 * Returns null if there is no such extension; throws if it could not be instantiated.
	 * @return the filter helper, or null
	 */
	public IFilterHelper createFilterHelper() {
		// Only the first extension with a configuration element is used; later contributions are
		// ignored.
		for (IExtension e : extensions) {
			IConfigurationElement[] configurationElements = e.getConfigurationElements();
			if (configurationElements.length == 0) 
				continue;			
			IConfigurationElement c = configurationElements[0];

			//get instance of IFilterHelper
			try {
				return (IFilterHelper) c.createExecutableExtension("class");
			} catch (Exception e1) {
				// An instantiation failure is rethrown unchecked instead of falling through to the
				// next extension.
				throw new RuntimeException(e1);				
			}
		}
		return null;
	}
}
