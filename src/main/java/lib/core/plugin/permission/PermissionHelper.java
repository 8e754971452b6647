/*
 * Checks runtime permissions from code that has no activity to ask through, and reports a missing
 * one by a notification instead. notifyMissing creates the channel, named after the app, before
 * posting, since a notification needs its channel to exist. Every notice shares one id, so each
 * new one replaces the last.
 */
package lib.core.plugin.permission;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * Permission checks for code that runs without a screen.
 */
public final class PermissionHelper {
    private static final String CHANNEL_ID = "permissions";
    private static final int NOTIFICATION_ID = 1;

    private PermissionHelper() {
    }

    /**
     * True when every permission is held. Otherwise posts a notification with the message, which
     * opens the app's settings where the permission can be granted, and returns false.
     */
    public static boolean hasPermissions(Context context, String[] permissions, int message) {
        // Stops at the first missing permission, so one notification is posted per call however
        // many are missing; an empty array returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                notifyMissing(context, message);
                return false;
            }
        }
        return true;
    }

    private static void notifyMissing(Context context, int message) {
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID,
                NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(appName).build());
        Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(appName)
                .setContentText(context.getString(message))
                .setContentIntent(PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build());
    }
}
