/*
 * Builds the geofence notifications: a one-shot result notification when a fence scenario launches
 * or fails, and one ongoing progress notification showing a distance, each on its own channel.
 * Each result notification gets a new id, which is appended to GeoFencePreference so that
 * removeScenarioLaunchedNotification can later cancel them all and clear the list. The progress
 * notification always uses one fixed id, so repeated calls update it in place and
 * stopStickyNotification removes it. Each public method falls back to Connexoon.CONTEXT when given
 * a null context.
 */
package com.lorvivik.connexoon_access.geofence;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.lorvivik.connexoon.Connexoon;
import com.lorvivik.connexoon_access.ConnexoonA;
import com.lorvivik.connexoon_access.R;
import com.lorvivik.connexoon_access.activities.SplashActivity;

/**
 * This class will contains all the notifications which are related to GeoFenceService
 */
public class GeoFenceNotification {

    /**
     * Group shared by every result notification posted by sendNotification.
     */
    private static final String GROUP_KEY_SCENARIOS = "group_key_scenarios";
    /**
     * Fixed id of the ongoing progress notification, shared by notifyFenceLaunch and
     * stopStickyNotification.
     */
    private static final int NOTIFICATION_STICKY_ID = 1111;

    /**
     * Send a notification when Fence is launched and cannot be launched
     * @param fail failed to launch ?
     * @param context context
     */
    public static void sendNotification(final boolean fail, Context context) {
        if (context == null) {
            context = Connexoon.CONTEXT;
        }
        Intent notificationIntent = new Intent(context, SplashActivity.class);
        notificationIntent.putExtra("IS_FOREGROUND", 1);
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(SplashActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        // Tapping opens SplashActivity with the IS_FOREGROUND extra. With request code 0 and no
        // update flag, an existing matching PendingIntent is reused as it is.
        final PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "connexoon_geofence_channel");

        // The success text is the template with ${mode} replaced by the home ambiance string. On
        // failure it is overwritten: with the bad-credentials text when online, or the
        // cannot-connect text when offline.
        String content = context.getString(R.string.connexoon_ambiance_triggered);
        if (content != null) {
            content = content.replace("${mode}", context.getString(R.string.connexoon_access_ambiance_home));
        }
        if (fail) {
            content = (Connexoon.isOnline(ConnexoonA.CONTEXT))
                    ? context.getString(R.string.tahoma_view_login_login_js_errors_bad_credentials)
                    : context.getString(R.string.cantconnectkey);
        }
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), getNotificationIcon(false, true));
        builder.setLargeIcon(largeIcon)
                .setSmallIcon(getNotificationIcon(false, false))
                .setContentTitle(ConnexoonA.CONTEXT.getString(R.string.config_common_js_informations))
                .setContentText(content)
                .setContentIntent(resultPendingIntent)
                .setVibrate(new long[]{0, 100, 200, 300})
                .setGroup(GROUP_KEY_SCENARIOS)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26+ the channel must exist before notify. Creating it again with the same id does
        // no harm, so it is done on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = Connexoon.CONTEXT.getString(R.string.connexoon_push_channel_geofence);
            NotificationChannel channel = new NotificationChannel("connexoon_geofence_channel", channelName, NotificationManager.IMPORTANCE_HIGH);
            builder.setChannelId(channel.getId());
            try {
                notificationManager.createNotificationChannel(channel);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        Notification notification = builder.build();
        // The assignment replaces any flags the builder set with auto-cancel alone, so the
        // notification is dismissed when tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // The id is the current time truncated to int, so calls milliseconds apart get different
        // ids and stack instead of replacing each other. The id is saved before posting so it can
        // be cancelled later.
        int notificationId = (int) System.currentTimeMillis();
        GeoFencePreference.saveNotificationId(notificationId);
        try {
            notificationManager.notify(notificationId, notification);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * total and current feed setProgress; insideFence is a distance in metres, shown as content
     * info.
     */
    public static void notifyFenceLaunch(Context context, int total, int current, double insideFence, boolean indeterminate) {
        if (context == null) {
            context = Connexoon.CONTEXT;
        }
        final long distanceInMeters = Math.round(insideFence);
        String distance = "";
        String distanceType = "";
        // Examples: 1540 gives "~1.5km", 437.6 rounds to "~438m", and 0 or a negative value gives
        // just "~". 999.6 gives "~1000m", because the km branch tests the unrounded value.
        if (insideFence >= 1000) {
            distance = GeoFenceUtils.roundToSingleDecimal(insideFence / 1000D);
            distanceType = "km";
        }
        else if (insideFence > 0) {
            distance = "" + distanceInMeters;
            distanceType = "m";
        }

        final String distanceText = "~" + distance + distanceType;

        /** send notification of the progress **/
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "connexoon_window_protection_channel")
                .setContentTitle("ConnexoonAccess")
                .setContentText(context.getString(R.string.connexoon_access_ambiance_home))
                .setContentInfo(distanceText)
                .setOngoing(true)
                .setProgress(total, current, indeterminate)
                .setOnlyAlertOnce(true)
                .setSmallIcon(getNotificationIcon(true, false))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getNotificationIcon(true, true)));

        Notification notification;

        // builder.getNotification is the build method used before API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            notification = builder.build();
        else
            notification = builder.getNotification();
        // The flags are ORed onto those from the builder so the user cannot swipe the notification
        // away; it is removed by stopStickyNotification.
        notification.flags |=
                Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel is created with the same id that was passed to the builder's constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = Connexoon.CONTEXT.getString(R.string.connexoon_push_channel_protection);
            NotificationChannel channel = new NotificationChannel("connexoon_window_protection_channel", channelName, NotificationManager.IMPORTANCE_HIGH);
            builder.setChannelId(channel.getId());
            try {
                notificationManager.createNotificationChannel(channel);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        try {
            notificationManager.notify(NOTIFICATION_STICKY_ID, notification);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static void stopStickyNotification(Context context) {
        if (context == null) {
            context = Connexoon.CONTEXT;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_STICKY_ID);
    }

    public static void removeScenarioLaunchedNotification(Context context) {
        if (context == null) {
            context = Connexoon.CONTEXT;
        }
        // Returns early when no ids were ever saved or when they have already been cleared.
        int [] notificationIds = GeoFencePreference.getNotificationIds();
        if (notificationIds == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int notificationId : notificationIds) {
            manager.cancel(notificationId);
        }
        // Clears the stored list so the same ids are not cancelled again on the next call.
        GeoFencePreference.removeAllNotificationIds();
    }

    /**
     * Sticky notifications use the sticky drawable and all others the launcher drawable. On API
     * 21+ only the small icon switches to its white variant (ic_notification_access_sticky_white
     * or ic_notification_launcher); the large icon does not depend on the version.
     */
    private static int getNotificationIcon(boolean isSticky, boolean isLargeIcon) {
        boolean useWhiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        int iconResId;
        if (isSticky) {
            iconResId = R.drawable.ic_notification_access_sticky;
            if (isLargeIcon) {
                iconResId = R.drawable.ic_notification_access_sticky;
            } else {
                if (useWhiteIcon) iconResId = R.drawable.ic_notification_access_sticky_white;
            }
        } else {
            iconResId = R.drawable.ic_launcher;
            if(isLargeIcon) {
                iconResId = R.drawable.ic_launcher;
            } else if (useWhiteIcon) {
                iconResId = R.drawable.ic_notification_launcher;
            }
        }
        return iconResId;
    }
}
