package org.welmevex.team.eclipse.common.notification.views.api;

import org.eclipse.swt.widgets.Display;

/**
 * Used to filter notifications; implementations are contributed through the
 * {@code org.welmevex.team.common.notification.viewfilter} extension point.
 * 
 */
public interface IFilterHelper {
	
	/**
	 * true for the notification to be shown.
	 * @param modelURI the URI of the notified model
	 * @param display the display of the notification view
	 * @return whether the notification should be shown
	 */
	boolean filter(String modelURI, Display display);
}
