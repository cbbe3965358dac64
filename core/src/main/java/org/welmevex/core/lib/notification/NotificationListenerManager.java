package org.welmevex.core.lib.notification;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One per running Eclipse: follows the notification stream of the server at the Java system
 * property welmevex.repository.location in a background thread and hands each event to every
 * listener. Without a location it only keeps the listeners until one is set.
 */
public class NotificationListenerManager {

	/**
	 * Read again on every pass of the reader loop, so setting it after startup is enough.
	 */
	public static final String REPOSITORY_LOCATION_PROPERTY = "welmevex.repository.location";

	private static NotificationListenerManager notificationListenerManager;

	/**
	 * Copy-on-write, so listeners added or removed on the UI thread never disturb the reader
	 * thread while dispatch iterates.
	 */
	private final List<INotificationListener> listeners = new CopyOnWriteArrayList<INotificationListener>();

	public static synchronized NotificationListenerManager getNotificationListenerManager() {
		if (notificationListenerManager == null) {
			notificationListenerManager = new NotificationListenerManager();
			// The reader thread starts with the first call only; later calls return the same
			// instance. As a daemon it never keeps the JVM alive.
			Thread reader = new Thread(new Runnable() {
				public void run() {
					notificationListenerManager.readNotifications();
				}
			}, "WelmeVex notifications");
			reader.setDaemon(true);
			reader.start();
		}
		return notificationListenerManager;
	}

	public void addNotificationListener(INotificationListener listener) {
		listeners.add(listener);
	}

	public void removeNotificationListener(INotificationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Reads the stream line by line; when it ends or can not be opened, the location is read
	 * again a second later.
	 */
	private void readNotifications() {
		while (true) {
			// A location set after startup is picked up within about a second.
			String location = System.getProperty(REPOSITORY_LOCATION_PROPERTY);
			if (location != null) {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(
							new URL(location + "/notifications").openStream(), "UTF-8"));
					try {
						String line;
						while ((line = in.readLine()) != null) {
							// Limit -1 keeps trailing empty fields, so "change\tm\tid\t" still
							// gives four fields.
							dispatch(line.split("\t", -1));
						}
					} finally {
						in.close();
					}
				} catch (IOException e) {
					// no server there (yet): try again
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void dispatch(String[] fields) throws UnsupportedEncodingException {
		for (int i = 0; i < fields.length; i++) {
			fields[i] = URLDecoder.decode(fields[i], "UTF-8");
		}
		for (INotificationListener listener : listeners) {
			// Lines with any other tag or field count are dropped without notice.
			if (fields[0].equals("notification") && fields.length == 5) {
				listener.notification(fields[1], fields[2], fields[3], fields[4]);
			} else if (fields[0].equals("change") && fields.length == 4) {
				listener.commitChangeModelNotification(fields[1], fields[2], fields[3]);
			}
		}
	}
}
