package org.welmevex.team.eclipse.notification;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.welmevex.core.lib.notification.NotificationListenerManager;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin implements IStartup
{
	// The plug-in ID
	public static final String PLUGIN_ID = "org.welmevex.team.eclipse.notification";

	// The shared instance
	private static Activator plugin;
	/**
	 * Filled in start(); stays null until the bundle has started, and callers such as
	 * NotificationView check it for null.
	 */
	private NotificationListenerManager notificationListenerManager;

	/**
	 * The constructor
	 */
	public Activator()
	{
	}

	public void start(BundleContext context) throws Exception
	{
		super.start(context);
		// Set only after super.start, so getDefault() returns a started plug-in. It is cleared in
		// stop() before super.stop.
		plugin = this;
		notificationListenerManager = NotificationListenerManager.getNotificationListenerManager();
	}

	public void stop(BundleContext context) throws Exception
	{
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault()
	{
		return plugin;
	}

	public NotificationListenerManager getNotificationListenerManager()
	{
		return notificationListenerManager;
	}

	public void earlyStartup()
	{
	}

}
