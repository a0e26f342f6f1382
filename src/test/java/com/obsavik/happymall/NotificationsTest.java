/*
 * Schedules notifications through NotificationsManager and HLNotificationsManager, then fires the
 * shadowed alarms by hand and reads what the shadow NotificationManager shows. The delay arguments
 * are in seconds: 60 must put the alarm about 60000 ms ahead. The tests also check that resuming
 * the activity clears both alarms and shown notifications, and how the enabled state and the
 * settings page are reported.
 */
package com.obsavik.happymall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.obsavik.host.ShadowNativeMain;
import com.obsavik.util.NotificationsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.List;

/** NotificationsManager and HLNotificationsManager. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private ActivityController<MainActivity> ctl;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager shown;

    @Before
    public void setUp() {
        ShadowNativeMain.reset();
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        alarms = shadowOf((AlarmManager) ctl.get().getSystemService(Context.ALARM_SERVICE));
        shown = shadowOf((NotificationManager) ctl.get().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Fires the next alarm as the system would: its PendingIntent's broadcast. */
    private void fire(long delayMs) throws Exception {
        // Checks the trigger time is within two seconds of now plus the delay, then sends the
        // alarm's PendingIntent and idles the main looper so the receiver runs.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(System.currentTimeMillis() + delayMs, alarm.getTriggerAtMs(), 2000);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void triggeredAlarmPostsTheNotificationAndClearCancels() throws Exception {
        NotificationsManager.TriggerNotification("Shop is open", "Happy", 60, false);
        fire(60000);
        // TriggerNotification posts under id 1.
        Notification n = shown.getNotification(1);
        assertEquals("Happy", text(n, Notification.EXTRA_TITLE));
        assertEquals("Shop is open", text(n, Notification.EXTRA_TEXT));

        NotificationsManager.TriggerNotification("a", "b", 10, true);
        NotificationsManager.TriggerNotification("c", "d", 20, true);
        // Both alarms stay pending, so a second call does not replace the first.
        assertEquals(2, alarms.getScheduledAlarms().size());
        fire(10000);
        // The 10-second alarm fires and reuses id 1, with title b and text a.
        n = shown.getNotification(1);
        assertEquals("b", text(n, Notification.EXTRA_TITLE));
        assertEquals("a", text(n, Notification.EXTRA_TEXT));
        NotificationsManager.ClearAllNotification();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void setNotificationSchedulesShowsWrapsAndStyles() throws Exception {
        HLNotificationsManager.SetNotification("line 1\nline 2", "Later", 3000000, true);
        // 3000000 seconds is 3000000000 ms, beyond int range, hence the long literal.
        fire(3000000000L);
        Notification later = shown.getNotification(80001);
        assertEquals("Later", text(later, Notification.EXTRA_TITLE));
        // With the last argument true this two-line text is posted with BigTextStyle; the 0-delay
        // ones below, with false, carry no template.
        assertEquals("android.app.Notification$BigTextStyle", later.extras.getString(Notification.EXTRA_TEMPLATE));

        HLNotificationsManager.ClearAllNotification();
        for (int i = 0; i <= 10; i++)
            HLNotificationsManager.SetNotification("m" + i, "Now", 0, false);
        List<Notification> all = shown.getAllNotifications();
        // Ids cycle through 80000 to 80009, so eleven immediate posts leave ten: m10 reuses 80000
        // and m9 keeps 80009.
        assertEquals(10, all.size());
        assertEquals("m10", text(shown.getNotification(80000), Notification.EXTRA_TEXT));
        assertEquals("m9", text(shown.getNotification(80009), Notification.EXTRA_TEXT));
        assertNull(shown.getNotification(80000).extras.getString(Notification.EXTRA_TEMPLATE));

        HLNotificationsManager.ClearAllNotification();
        // A bare broadcast with no extras posts nothing.
        ctl.get().sendBroadcast(new Intent(ctl.get(), HLNotificationsManager.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shown.size());

        HLNotificationsManager.SetNotification("back", "Again", 60, false);
        Field context = HLNotificationsManager.class.getDeclaredField("s_cContext");
        context.setAccessible(true);
        context.set(null, null); // the process was gone when the alarm fired
        // With the static context cleared, firing the alarm still posts the text, taken from the
        // broadcast alone.
        fire(60000);
        assertEquals("back", text(shown.getAllNotifications().get(0), Notification.EXTRA_TEXT));
    }

    @Test
    public void resumeClearsAndSettingsAreReported() {
        HLNotificationsManager.SetNotification("x", "y", 100, false);
        HLNotificationsManager.SetNotification("z", "w", 0, false);
        NotificationsManager.TriggerNotification("v", "u", 100, false);
        // The 0-delay call shows at once instead of scheduling, so there are two alarms and one
        // shown notification.
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(1, shown.size());
        // A pause then resume cancels pending alarms and clears shown notifications from both
        // managers.
        ctl.pause().resume();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, shown.size());

        assertTrue(HLNotificationsManager.IsNotificationEnabled());
        // The enabled check follows the NotificationManager's setting.
        shown.setNotificationsEnabled(false);
        assertFalse(HLNotificationsManager.IsNotificationEnabled());
        HLNotificationsManager.OpenAppPermissionPage();
        Intent settings = shadowOf(ctl.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page opens on this app's package.
        assertEquals("package:com.obsavik.happymall", settings.getDataString());
    }
}
