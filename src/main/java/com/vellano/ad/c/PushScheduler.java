/*
 * Schedules a one-shot alarm that wakes AdPluginReceiver after a number of days. start posts the
 * notification and re-arms the alarm, so each delivery that leads to start schedules the next one.
 * notify is shared with OpPushHandler, using id 1 for the come-back push and 2 for the ad push.
 */
package com.vellano.ad.c;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import com.vellano.ad.AdPluginReceiver;
import com.vellano.ad.R;

/**
 * The come-back push: an alarm that broadcasts "com.cosplay.PUSH_ACTION" to AdPluginReceiver.
 */
public abstract class PushScheduler {
    /**
     * A long, so days * DAY is worked out in long arithmetic; 3 days gives 259200000 ms.
     */
    static final long DAY = 24L * 3600 * 1000;

    public static void schedule(Context context, int days) {
        Intent intent = new Intent("com.cosplay.PUSH_ACTION").setClass(context, AdPluginReceiver.class);
        // Same request code 0 and the same intent every time, with FLAG_UPDATE_CURRENT, so a new
        // schedule replaces the pending alarm instead of adding another.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device; the alarm goes off at the first wake after the time has
        // passed.
        alarms.set(AlarmManager.RTC, System.currentTimeMillis() + days * DAY, pending);
    }

    /**
     * Posts the come-back notification, which opens the app, and schedules the next one
     * "push.interval" days on.
     */
    public static void start(Context context) {
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        notify(context, 1, context.getString(R.string.push_title), context.getString(R.string.push_text), open);
        schedule(context, PreferenceManager.getDefaultSharedPreferences(context).getInt("push.interval", 1));
    }

    static void notify(Context context, int id, String title, String text, Intent target) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Android 8 and later need a channel; creating "push" again on each call is allowed
            // and updates its name to this title.
            manager.createNotificationChannel(new NotificationChannel("push", title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, "push");
        } else {
            builder = new Notification.Builder(context);
        }
        // Using id as the PendingIntent request code keeps the come-back and ad pushes apart, so
        // one does not overwrite the other's target.
        builder.setSmallIcon(R.drawable.push_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, target,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Posting again with the same id replaces the earlier notification rather than adding one.
        manager.notify(id, builder.build());
    }
}
