/*
 * Checks that starting MainActivity registers it with GoogleAnalytics and stopping it removes it
 * again, and that AnalyticsManager.logEvent records event hits on its private static tracker, read
 * through reflection.
 */
package com.obsavik.util;

import static org.junit.Assert.*;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.obsavik.happymall.MainActivity;
import com.obsavik.host.ShadowNativeMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** Analytics events and activity reports. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private static Map<String, String> hit(String category, String action, String label) {
        // The shape of an expected event hit, with value "0", a fixed tracking id and
        // advertising-id collection turned on.
        return Map.of("hitType", "event", "category", category, "action", action, "label", label, "value", "0",
                "trackingId", "UA-00000000-1", "advertisingIdCollection", "true");
    }

    @Test
    public void eventsAndActivityReports() throws Exception {
        ShadowNativeMain.reset();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        GoogleAnalytics ga = GoogleAnalytics.getInstance(c.get());
        assertEquals(List.of(c.get()), ga.getStartedActivities());

        AnalyticsManager.logEvent("shop", "item", "gem");
        // With a null action the hit records the string "null" for both action and label, so the
        // label "menu" is not sent.
        AnalyticsManager.logEvent("open", null, "menu");
        // The tracker is a private static field, so reflection is the only way to read its hits.
        Field f = AnalyticsManager.class.getDeclaredField("m_cSimpleTracker");
        f.setAccessible(true);
        assertEquals(List.of(hit("shop", "item", "gem"), hit("open", "null", "null")), ((Tracker) f.get(null)).getHits());

        c.pause().stop();
        assertTrue(ga.getStartedActivities().isEmpty());
    }
}
