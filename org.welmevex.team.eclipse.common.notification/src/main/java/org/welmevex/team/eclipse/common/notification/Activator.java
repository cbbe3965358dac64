package org.welmevex.team.eclipse.common.notification;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.welmevex.core.lib.notification.NotificationListenerManager;
import org.welmevex.team.eclipse.repository.RepositoryLocationHelper;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the notification plug-in life cycle
 */
public class Activator extends AbstractUIPlugin implements IStartup  {

	// The plug-in ID 
	public static final String PLUGIN_ID = "org.welmevex.team.eclipse.common.notification"; //$NON-NLS-1$

	/**
	 * The constructor
	 */
	public Activator() {
	}


	// The shared instance
	private static Activator plugin;
	
	private NotificationListenerManager notificationListenerManager;
	
	/*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
	public void start(BundleContext context) throws Exception {
		// The shared instance is set only after the superclass has started, so getDefault returns
		// null until start has begun here.
		super.start(context);
		plugin = this;	     			
     	RepositoryLocationHelper.getPropertyRepositoryLocation();
     	// Callers such as NotificationView read this manager through getDefault, so the view must
     	// not be created before start has run.
     	notificationListenerManager = NotificationListenerManager.getNotificationListenerManager();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Cleared before stopping so getDefault returns null during and after shutdown.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}
	
	public NotificationListenerManager getNotificationListenerManager(){
		return notificationListenerManager;
	}

	public void earlyStartup() {
	}

}
