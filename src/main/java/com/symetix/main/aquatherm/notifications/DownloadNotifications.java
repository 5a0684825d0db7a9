/*
 * Shows a download's progress in one ongoing notification that is posted again under the same id
 * whenever it changes. initProgress creates the channel, posts an indeterminate bar and returns
 * the notification. The update methods change that notification's extras and post it again, so
 * they need the object initProgress returned.
 */
package com.symetix.main.aquatherm.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.symetix.main.aquatherm.R;
import com.symetix.neoapplib.data.NotificationProgress;

/**
 * The download's progress in a notification (id 1): the percentage loaded, or the seconds left
 * while the server prepares the pack.
 */
public class DownloadNotifications implements NotificationProgress {
    private static final String CHANNEL = "downloads";
    private static final int ID = 1;

    @Override
    public Notification initProgress(Context ctx, NotificationManager notificationManager) {
        // Notification channels exist only from API 26, so on older versions the notification is
        // posted without creating one.
        if (Build.VERSION.SDK_INT >= 26)
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    ctx.getString(R.string.download_title), NotificationManager.IMPORTANCE_LOW));
        Notification n = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(ctx.getString(R.string.download_title))
                .setProgress(100, 0, true)
                .setOngoing(true)
                .build();
        notificationManager.notify(ID, n);
        return n;
    }

    @Override
    public void updateProgress(Notification notification, Context ctx, int total, int loaded, int percent, NotificationManager notificationManager) {
        // The progress is written into the built notification's extras and the notification is
        // posted again with the same id, which replaces the one shown.
        notification.extras.putInt(Notification.EXTRA_PROGRESS_MAX, 100);
        notification.extras.putInt(Notification.EXTRA_PROGRESS, percent);
        notification.extras.putBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE, false);
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, percent + "%");
        notificationManager.notify(ID, notification);
    }

    @Override
    public void updateRecaching(Notification notification, Context ctx, int secondsLeft, NotificationManager notificationManager) {
        // The seconds-left text replaces the percentage text, while the progress extras are left
        // as they were.
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, ctx.getString(R.string.download_recaching, secondsLeft));
        notificationManager.notify(ID, notification);
    }
}
