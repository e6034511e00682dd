package com.esri.arcgis.discovery.admin.notifications;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the site's notifications to those who subscribed to them, while its connection is open:
 * {@link #init()} opens it, {@link #closeConnection()} closes it.
 */
public class NotificationManager {

    /** Takes the notifications. */
    public interface Subscriber {
        void notified(Notifications notification, String source, String message);
    }

    private static final NotificationManager instance = new NotificationManager();

    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<Subscriber>();
    private volatile boolean connected = false;

    public static NotificationManager getInstance() {
        return instance;
    }

    public void init() {
        connected = true;
    }

    public void subscribe(Subscriber subscriber) {
        subscribers.add(subscriber);
    }

    public void clearAllSubscribers() {
        subscribers.clear();
    }

    public void closeConnection() {
        connected = false;
    }

    void deliver(Notifications notification, String source, String message) {
        if (connected) {
            for (Subscriber subscriber : subscribers) {
                subscriber.notified(notification, source, message);
            }
        }
    }
}
