package com.symetix.neoapplib.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Shows a download's progress in the notification that PackUtils posts under id 1.
 */
public interface NotificationProgress {
    Notification initProgress(Context ctx, NotificationManager notificationManager);
    void updateProgress(Notification notification, Context ctx, int total, int loaded, int percent, NotificationManager notificationManager);
    void updateRecaching(Notification notification, Context ctx, int secondsLeft, NotificationManager notificationManager);
}
