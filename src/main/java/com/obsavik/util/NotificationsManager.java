/*
 * Schedules local notifications with AlarmManager and shows them when the alarm fires.
 * TriggerNotification packs the title, message and sound flag into a broadcast aimed at this
 * receiver. It uses request codes that cycle through ten values, so up to ten alarms stay
 * distinct. onReceive unpacks the extras and posts the notification, and ClearAllNotification
 * cancels every slot and restarts the cycle.
 */
package com.obsavik.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.obsavik.happymall.MainActivity;
import com.obsavik.happymall.R;

public class NotificationsManager extends BroadcastReceiver {
    private static final int START_ID = 80000;
    private static final int END_ID = 80010;

    /**
     * Next request code, kept within 80000..80009. Because it is static, it restarts at 80000
     * whenever the process starts.
     */
    private static int m_nRunningID = START_ID;

    @Override
    public void onReceive(Context context,Intent intent) {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        String szTitle = intent.getExtras().getString("title");
        String szMsg = intent.getExtras().getString("msg");

        boolean bSound = intent.getExtras().getBoolean("se");

        // Tapping the notification opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,new Intent(context,MainActivity.class), 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Resources res = context.getResources();
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.white)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.color))
                .setContentTitle(szTitle)
                .setContentText(szMsg);
        if (bSound)
            builder.setSound(soundUri);

        Notification n = builder.build();
        // Every notification uses id 1, so a newly shown one replaces the one already displayed.
        nm.notify(1, n);
    }

    public static void TriggerNotification(String szMsg,String szTitle,int nSecDelay,boolean bSound) {
        MainActivity cMaster = MainActivity.GetStaticActivity();
        if (cMaster != null) {
            Intent intent = new Intent(cMaster, NotificationsManager.class);
            intent.putExtra("title",szTitle);
            intent.putExtra("msg",szMsg);
            intent.putExtra("se",bSound);
            // Distinct request codes keep the PendingIntents separate. After ten alarms the code
            // wraps, so an eleventh call reuses 80000, and FLAG_UPDATE_CURRENT replaces that
            // slot's extras and its alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(cMaster, m_nRunningID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            ++m_nRunningID;
            if (END_ID <= m_nRunningID)
                m_nRunningID = START_ID;
            AlarmManager am = (AlarmManager) cMaster.getSystemService(Context.ALARM_SERVICE);
            // Converts the delay from seconds to wall-clock milliseconds, so 60 seconds fires at
            // now + 60000. The alarm wakes the device if it is asleep.
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + nSecDelay * 1000, pendingIntent);
        }
    }

    public static void ClearAllNotification() {
        MainActivity cMaster = MainActivity.GetStaticActivity();
        if (cMaster != null) {
            Intent intent = new Intent(cMaster, NotificationsManager.class);
            AlarmManager am = (AlarmManager) cMaster.getSystemService(Context.ALARM_SERVICE);
            // Extras are not part of PendingIntent matching, so a bare intent with the same
            // request code finds and cancels each scheduled alarm.
            for (int nIndex = START_ID;END_ID > nIndex;++nIndex) {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(cMaster, nIndex, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                am.cancel(pendingIntent);
            }

            m_nRunningID = START_ID;
        }
    }
}
