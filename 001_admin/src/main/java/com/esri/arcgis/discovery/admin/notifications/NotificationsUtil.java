package com.esri.arcgis.discovery.admin.notifications;

/**
 * Sends the site's notifications.
 */
public class NotificationsUtil {

    /** Hands the notification, from that source, to the subscribers of the notification manager. */
    public static void notify(Notifications notification, String source, String message) {
        NotificationManager.getInstance().deliver(notification, source, message);
    }
}
