package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AdColony 2.x SDK's AdColony class (com.jirbo.adcolony). configure makes the
 * given zones' ads available, which the availability listeners hear on the main thread. A video
 * plays only while an activity is resumed (between resume and pause). Each zone's reward is set
 * on AdColony's dashboard, not in the app: here every zone pays ZONE_CURRENCY_AMOUNT of
 * ZONE_CURRENCY_NAME.
 */
public class AdColony {
    static final String ZONE_CURRENCY_NAME = "coins";
    static final int ZONE_CURRENCY_AMOUNT = 10;

    private static final List<String> s_aszZones = new ArrayList<>();
    private static final List<AdColonyAdAvailabilityListener> s_acAvailabilityListeners = new ArrayList<>();
    private static final List<AdColonyV4VCListener> s_acV4VCListeners = new ArrayList<>();
    private static Activity s_cResumed = null;

    public static synchronized void configure(Activity cActivity, String szClientOptions, String szAppID, String... aszZoneIDs) {
        s_aszZones.clear();
        for (String szZone : aszZoneIDs)
            s_aszZones.add(szZone);
        for (final String szZone : aszZoneIDs) {
            Post(new Runnable() {
                public void run() {
                    for (AdColonyAdAvailabilityListener cListener : AvailabilityListeners())
                        cListener.onAdColonyAdAvailabilityChange(true, szZone);
                }
            });
        }
    }

    public static synchronized void resume(Activity cActivity) {
        s_cResumed = cActivity;
    }

    public static synchronized void pause() {
        s_cResumed = null;
    }

    public static synchronized void addAdAvailabilityListener(AdColonyAdAvailabilityListener cListener) {
        s_acAvailabilityListeners.add(cListener);
    }

    public static synchronized void addV4VCListener(AdColonyV4VCListener cListener) {
        s_acV4VCListeners.add(cListener);
    }

    static synchronized String FirstZone() {
        return s_aszZones.isEmpty() ? null : s_aszZones.get(0);
    }

    /** Plays the zone's video to its end, then rewards; nothing plays in an unknown zone. */
    static synchronized void PlayVideo(String szZoneID) {
        if (szZoneID == null || !s_aszZones.contains(szZoneID) || s_cResumed == null)
            return;
        Post(new Runnable() {
            public void run() {
                AdColonyV4VCReward cReward = new AdColonyV4VCReward(true, ZONE_CURRENCY_NAME, ZONE_CURRENCY_AMOUNT);
                for (AdColonyV4VCListener cListener : V4VCListeners())
                    cListener.onAdColonyV4VCReward(cReward);
            }
        });
    }

    private static synchronized List<AdColonyAdAvailabilityListener> AvailabilityListeners() {
        return new ArrayList<>(s_acAvailabilityListeners);
    }

    private static synchronized List<AdColonyV4VCListener> V4VCListeners() {
        return new ArrayList<>(s_acV4VCListeners);
    }

    private static void Post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
