/*
 * Shows local notifications for the app and schedules delayed ones with AlarmManager. A scheduled
 * alarm sends a broadcast back to this same class, and onReceive reads the title, message and
 * sound extras from it and posts them through DisplayNotification. The static methods share
 * s_cContext, which Initialise sets from the activity or onReceive sets from the application
 * context, and most of them return early while it is null. Ids rotate through the ten values 80000
 * to 80009 in m_nRunningID. Each id serves as both the notification id and the PendingIntent
 * request code, so an eleventh notification or alarm reuses the first slot and replaces whatever
 * was there. ClearAllNotification cancels alarms across that whole range and removes the
 * notifications already posted.
 */
package com.obsavik.happymall;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.obsavik.util.HLLog;

/**
 *  Manages the notifications.
 */
public class HLNotificationsManager extends BroadcastReceiver {

    // Activity, or the application's context in a process that an alarm started
    private static Context s_cContext;

    // Default Channel
    private final static String CHANNEL_ID = "com.happylab.happymall.channel.general";

    // Notifications ID
    private final static int START_ID = 80000;
    /**
     * Exclusive upper bound, so the usable ids are 80000 through 80009.
     */
    private final static int END_ID = START_ID + 10;
    /**
     * Next free slot, shared by DisplayNotification and SetNotification and reset by
     * ClearAllNotification.
     */
    private static int m_nRunningID = START_ID;

    /** Clear all notifications. */
    public static void ClearAllNotification() {
        HLLog.d("Clear notif");
        if(s_cContext == null) {
            return;
        }

        // PendingIntent matching ignores extras, so this bare intent for the same component, with
        // the same request code, matches the alarm that SetNotification scheduled whatever title
        // or message it carried.
        final Intent intent =  new Intent(s_cContext, HLNotificationsManager.class);
        final AlarmManager alarmManager = (AlarmManager) s_cContext.getSystemService(Context.ALARM_SERVICE);

        // Cancel all alarms
        for(int i = START_ID; END_ID > i; ++i) {
            // FLAG_UPDATE_CURRENT creates a PendingIntent even for a slot with no alarm, so cancel
            // runs for every slot and does nothing for the empty ones.
            final PendingIntent operationToCancel = PendingIntent.getBroadcast(s_cContext, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                alarmManager.cancel(operationToCancel);
            } catch (Exception e) {
                HLLog.e("Error when cancelling notifications (id:" + m_nRunningID + "): " + e.toString());
            }
        }

        // Reset Running ID
        m_nRunningID = START_ID;
        // Clear opened
        try {
            NotificationManager notificationManager = (NotificationManager) s_cContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes every notification this app has posted, including ones still open from
            // earlier slots.
            notificationManager.cancelAll();
        } catch (Exception e) {
            HLLog.e("Error when cancelAll notifications: " + e.toString());
        }
    }

    /** Display the notification to user. */
    public static void DisplayNotification(String strMsg, String strTitle, boolean bPlaySound) {
        HLLog.d("Notification:" + strMsg);

        if(s_cContext == null) {
            return;
        }

        // Handle case where the user press the notification
        final Intent intent =  new Intent(s_cContext, MainActivity.class);
        // CLEAR_TOP reuses an existing MainActivity in the task instead of stacking a new one when
        // the user taps.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The per-slot request code gives each visible notification its own PendingIntent.
        final PendingIntent pendingIntent = PendingIntent.getActivity(s_cContext,
                m_nRunningID, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        //  Split the message into lines
        String strMessage[] = null;
        try {
            // A null message makes split throw. The catch leaves strMessage null, so no big-text
            // style is applied. For example, "a\nb" gives two parts and an expandable
            // notification, while "a" gives one part and plain text.
            strMessage = strMsg.split("\n");
        } catch (Exception e) {
            HLLog.e("split has error: " + e.toString());
        }

        // Add sound
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(s_cContext,CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(strTitle)
                .setContentText(strMsg)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // Set style for multi-line msg
        if(strMessage != null && 1 < strMessage.length) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(strMsg));
        }

        if (bPlaySound) {
            // From Android 8 onward the channel decides the sound, so this flag only changes
            // behaviour on older versions.
            builder.setSound(soundUri);
        }

        // Build Notification manager
        final NotificationManager notificationManager = (NotificationManager) s_cContext.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // check if oreo or above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Channel for notification id
                final CharSequence name = s_cContext.getResources().getString(R.string.CHANNEL_NAME);
                // Creating a channel whose id already exists only updates its name and keeps any
                // settings the user has changed, so repeating this on every display is harmless.
                final NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                        name, NotificationManager.IMPORTANCE_DEFAULT);

                notificationManager.createNotificationChannel(notificationChannel);
            }


            // Trigger Notification and manage ID
            notificationManager.notify(m_nRunningID, builder.build());

            // Increment Id
            ++m_nRunningID;
            // Wraps the slot: after 80009 the increment gives 80010, which equals END_ID, so the
            // counter goes back to 80000.
            if(END_ID <= m_nRunningID) {
                m_nRunningID = START_ID;
            }
        }
        catch (Exception e) {
            HLLog.e(e.toString());
        }
    }

    /** Initialise the Notification Manager. */
    public static void Initialise(MainActivity cActivity) {
        // Must run before the other methods, because they do nothing without a context.
        s_cContext = cActivity;

        // Create Channel
        createNotificationChannel();
    }

    /** Open app permission page */
    public static void OpenAppPermissionPage() {
        if(s_cContext == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + s_cContext.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK is required when s_cContext is the application context set in onReceive, not an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        s_cContext.startActivity(intent);
    }

    /** Set the Notification */
    public static void SetNotification(String strMsg, String strTitle, int nTimeFromNowInSeconds, boolean bPlaySound) {
        HLLog.d("Set Notif:" + strMsg + " time:" + nTimeFromNowInSeconds + " id:" + m_nRunningID);

        if(s_cContext == null) {
            return;
        }

        // A delay of zero or less posts the notification at once instead of scheduling an alarm.
        if(nTimeFromNowInSeconds <= 0) {
            DisplayNotification(strMsg, strTitle, bPlaySound);
            return;
        }

        //Build notification
        final Intent intent =  new Intent(s_cContext, HLNotificationsManager.class);
        intent.putExtra("title", strTitle);
        intent.putExtra("msg", strMsg);
        // These three keys are read back in onReceive when the alarm fires.
        intent.putExtra("se", bPlaySound);

        // Captures the current slot before the counter advances.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(s_cContext, m_nRunningID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Advance the running ID
        m_nRunningID += 1;
        if(END_ID <= m_nRunningID) {
            m_nRunningID = START_ID;
        }
        final AlarmManager alarmManager = (AlarmManager) s_cContext.getSystemService(Context.ALARM_SERVICE);

        try {
            // The 1000L literal makes the multiplication long, so large delays do not overflow
            // int. For example, 3600 seconds adds 3,600,000 ms to the wall-clock time. RTC_WAKEUP
            // wakes the device to deliver the alarm.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (nTimeFromNowInSeconds * 1000L), pendingIntent);
        } catch (Exception e) {
            HLLog.e("Error scheduling notification: " + e.toString());
        }
    }

    /**
     * Reports the user's system setting for this app's notifications, and false when no context is
     * set.
     */
    public static boolean IsNotificationEnabled() {
        if(s_cContext == null) {
            return false;
        }

        final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(s_cContext);
        return notificationManagerCompat.areNotificationsEnabled();
    }

    /** Create the notification channel */
    private static void createNotificationChannel() {
        // NotificationChannel exists only from API 26, so older versions skip channel creation.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        final CharSequence name = s_cContext.getResources().getString(R.string.CHANNEL_NAME);
        final int importance = NotificationManager.IMPORTANCE_DEFAULT;
        final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

        // Register the channel with the system
        final NotificationManager notificationManager = s_cContext.getSystemService(NotificationManager.class);

        try {
            notificationManager.createNotificationChannel(channel);
        }
        catch(NullPointerException e) {
            HLLog.e(e.toString());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Missing extras make getExtras() return null, and the resulting exception is caught
            // and logged below.
            String strTitle = intent.getExtras().getString("title");
            String strMsg = intent.getExtras().getString("msg");
            boolean bPlaySound = intent.getExtras().getBoolean("se");

            // In a process that the alarm started, Initialise has not run: the context stands in.
            if (s_cContext == null) {
                s_cContext = context.getApplicationContext();
            }
            DisplayNotification(strMsg, strTitle, bPlaySound);
        } catch (Exception e) {
            HLLog.e(e.toString());
        }
    }
}
