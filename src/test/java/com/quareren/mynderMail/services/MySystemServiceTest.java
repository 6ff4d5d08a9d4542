/*
 * Calls MySystemService's work handler directly with an addMessage command and checks what the
 * notification manager holds afterwards. handle first stores the notification option, so each call
 * shows how the service reacts to that option and to the optional message. The manager is shared,
 * so notifications from an earlier handle are still there for the next.
 */
package com.quareren.mynderMail.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.quareren.mynderMail.R;
import com.quareren.mynderMail.SendActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The notification follows the stored option and the message in the work. */
@RunWith(RobolectricTestRunner.class)
public class MySystemServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    private void handle(boolean optionOn, String message) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.opt_notification), optionOn).commit();
        Intent work = new Intent().putExtra("cmd", "addMessage");
        if (message != null) {
            work.putExtra("message", message);
        }
        // A new service is created for each call, and onHandleWork runs synchronously on the test
        // thread.
        Robolectric.buildService(MySystemService.class).create().get().onHandleWork(work);
    }

    @Test
    public void withTheOptionOnAPermanentNotificationOpensTheApp() {
        handle(true, null);

        Notification permanent = notifications.getNotification(979);
        // With the option on, the notification under id 979 is ongoing.
        assertNotEquals(0, permanent.flags & Notification.FLAG_ONGOING_EVENT);
        Intent open = shadowOf(permanent.contentIntent).getSavedIntent();
        assertEquals(SendActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void withTheOptionOffAMessageShowsATemporaryNotification() {
        handle(true, null);
        handle(false, "Sending…");

        // One notification left means turning the option off removed the permanent one, and the
        // message shows under id 1.
        assertEquals(1, notifications.size());
        Notification temporary = notifications.getNotification(1);
        assertEquals("Sending…", temporary.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, temporary.flags & Notification.FLAG_ONGOING_EVENT);

        // A message of only a space clears the temporary notification and shows nothing.
        handle(false, " ");
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
