package com.obsavik.host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * Stand-in for the device's PendingIntent records: the system keeps its own copy of the intent
 * that getBroadcast is given, so a later update of one request code leaves the others as they
 * were. Robolectric's ShadowPendingIntent keeps the caller's object, so this passes it a copy.
 */
@Implements(PendingIntent.class)
public class ShadowDevicePendingIntent extends ShadowPendingIntent {
    @Implementation
    protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
        return ShadowPendingIntent.getBroadcast(context, requestCode, new Intent(intent), flags);
    }
}
