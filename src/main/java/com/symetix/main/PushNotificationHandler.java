package com.symetix.main;

/**
 * The screen in front, which shows an incoming push message.
 */
public interface PushNotificationHandler {
    void handlePushNotification(String title, int msg_type, int msg_id);
}
