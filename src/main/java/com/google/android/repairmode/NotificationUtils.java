/*
 * Builds and posts the repair-mode notifications, which all use one channel id.
 * prepareNotification creates that channel at the given importance and sets an app op for this
 * app, and notifyInsufficientStorage calls it first and then posts its own alert.
 * buildNotification only returns the ongoing in-use notification, so the caller must post it after
 * the channel exists. Both notifications carry the same action, which opens the repair-mode
 * settings screen inside this package.
 */
package com.google.android.repairmode;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

/** Builds notification for repair mode. */
public abstract class NotificationUtils {

    /**
     * Returns an ongoing notification without posting it, and the channel it names must already
     * exist when the caller posts it.
     */
    public static Notification buildNotification(Context context) {
        final String title = context.getString(R.string.notification_repair_mode_in_use_title);
        final String message = context.getString(R.string.notification_repair_mode_in_use_text);
        final String actionName = context.getString(R.string.exit_repair_mode);
        // setPackage keeps the intent within this app, and FLAG_IMMUTABLE stops whoever fires the
        // PendingIntent from changing the intent.
        final Notification.Action action =
                new Notification.Action.Builder(null, actionName,
                        PendingIntent.getActivity(
                                context,
                                /* requestCode= */ 0,
                                new Intent("com.google.android.intent.action.REPAIR_MODE_SETTINGS")
                                        .setPackage(context.getPackageName()),
                                PendingIntent.FLAG_IMMUTABLE
                        ))
                        .build();
        // The channel id must match the one created in prepareNotification, or the notification
        // has no channel to appear on.
        return new Notification.Builder(context, "com.google.android.repairmode")
                .setSmallIcon(R.drawable.handyman)
                .setShowWhen(true)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setOngoing(true) // Non dismissable
                .addAction(action)
                .build();
    }

    /** Notifies the user that there is not enough storage. */
    public static void notifyInsufficientStorage(Context context) {
        // Creates the channel at high importance before posting, so the notify call below has a
        // channel to post to.
        prepareNotification(context, NotificationManager.IMPORTANCE_HIGH);
        final String title =
                context.getString(R.string.notification_insufficient_storage_title);
        final String text =
                context.getString(R.string.notification_insufficient_storage_text);
        final String actionName =
                context.getString(R.string.notification_insufficient_storage_action);
        final Notification.Action action =
                new Notification.Action.Builder(null, actionName,
                        PendingIntent.getActivity(
                                context,
                                /* requestCode= */ 0,
                                new Intent("com.google.android.intent.action.REPAIR_MODE_SETTINGS")
                                        .setPackage(context.getPackageName()),
                                PendingIntent.FLAG_IMMUTABLE))
                        .build();
        // This alert is not set ongoing, unlike the one from buildNotification, so the user can
        // dismiss it.
        final Notification notification =
                new Notification.Builder(context, "com.google.android.repairmode")
                .setSmallIcon(R.drawable.handyman)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .addAction(action)
                .build();
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Reusing id 2 replaces any earlier storage alert from this app instead of stacking a
        // second copy.
        manager.notify(2, notification);
    }

    /**
     * Creating a channel with an id that already exists does not add a duplicate, so repeated
     * calls are harmless.
     */
    public static void prepareNotification(Context context, int importance) {
        // Create the notification channel
        final NotificationChannel channel =
                new NotificationChannel(
                        "com.google.android.repairmode", "com.google.android.repairmode",
                        importance);
        final NotificationManager notificationManager =
                context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);

        // Allowing this op for the app's own uid exempts it from the system's
        // dismissible-notification behaviour, so the ongoing notification stays undismissable.
        final AppOpsManager aom = context.getSystemService(AppOpsManager.class);
        aom.setMode(AppOpsManager.OP_SYSTEM_EXEMPT_FROM_DISMISSIBLE_NOTIFICATIONS,
                Process.myUid(), context.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
    }
}
