/*
 * Runs queued intents as background work and keeps the app's notification matched to the stored
 * notification option. Util enqueues intents through enqueueWork. onHandleWork reads the message
 * extra and the option, then draws either an ongoing notification that opens SendActivity or a
 * short-lived one that stays only while non-blank message text exists. The ongoing one uses
 * notification id 979 and the other uses id 1.
 */
package com.quareren.mynderMail.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;

import com.quareren.mynderMail.R;
import com.quareren.mynderMail.SendActivity;

public class MySystemService extends JobIntentService {

    /**
     * Every intent is enqueued under this one id, so all calls share one job.
     */
    final static public int JOB_ID = 1;

    public static void enqueueWork(Context ctx, Intent intent) {
        enqueueWork(ctx, MySystemService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        int service_id = 979;
        int instance_id = 1;

        String cmd = intent.getStringExtra("cmd");
        String message = intent.getStringExtra("message");

        // Null, empty and whitespace-only text all count as no message; for example "  " trims to
        // "" and gives false.
        boolean have_message = ((message != null) && !message.trim().equals(""));

        boolean opt_notification_enabled = getOptionBool(R.string.opt_notification, false);

        NotificationManager mNotificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if( opt_notification_enabled ) {
            drawPermanentNotification(message, have_message, service_id, mNotificationManager);
        } else {
            drawTemporaryNotification(message, have_message, service_id, instance_id, mNotificationManager);
        }
    }

    /**
     * Cancels the ongoing id 979 first, so switching the option off removes it; then id 1 is shown
     * with the message or cancelled when there is none.
     */
    private void drawTemporaryNotification(String message, boolean have_message, int service_id, int instance_id, NotificationManager mNotificationManager) {
        mNotificationManager.cancel(service_id);

        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_notification_send)
                .setContentTitle(getString(R.string.notificationTitle))
                .setContentText(message);

        // From Android 8 a notification needs a channel; the channel "main" is created on every
        // call, and the same id refers to the same channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "main";

            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(id, id, importance);

            mNotificationManager.createNotificationChannel(mChannel);

            builder.setChannelId(id);
        }

        if( have_message ) {
            Notification n = builder.build();
            // Clearing defaults after build() turns off sound, vibration and light defaults for
            // this notification.
            n.defaults = 0; // disable sounds;
            mNotificationManager.notify(instance_id, n);
        } else {
            mNotificationManager.cancel(instance_id);
        }
    }

    private void drawPermanentNotification(String message, boolean have_message, int service_id, NotificationManager mNotificationManager) {
        Intent openIntent = new Intent(this, SendActivity.class);
        // FLAG_UPDATE_CURRENT with request code 0 reuses one pending intent, so a tap always opens
        // SendActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_HIGH)
                .setOngoing(true) // permanent
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_launcher) // required
                .setContentTitle(getString(R.string.notificationTitle));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "main";

            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(id, id, importance);

            mNotificationManager.createNotificationChannel(mChannel);

            builder.setChannelId(id);
        }

        // With message text the send icon replaces the launcher icon; without it the default
        // notification text is shown.
        if( have_message ) {
            builder.setContentText(message)
                    .setSmallIcon(R.drawable.ic_notification_send);
        } else {
            builder.setContentText(getString(R.string.notificationText));
        }

        Notification n = builder.build();
        // Overrides the DEFAULT_ALL set on the builder, so updates to the ongoing notification
        // stay silent.
        n.defaults = 0; // disable sounds;
        mNotificationManager.notify(service_id, n);
    }

    /**
     * Reads the same default shared preferences that Util.saveOptionBool writes, so a newly saved
     * option takes effect on the next queued intent.
     */
    public boolean getOptionBool(int resourceKey, boolean defValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String key = getString(resourceKey);
        return preferences.getBoolean(key, defValue);
    }
}
