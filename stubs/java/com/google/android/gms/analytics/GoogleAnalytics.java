package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Analytics' GoogleAnalytics (com.google.android.gms.analytics): one instance
 * per application; it makes trackers from configuration XML resources and keeps which activities
 * are reported started and not yet stopped (getStartedActivities, for tests).
 */
public class GoogleAnalytics {
    private static GoogleAnalytics s_cInstance = null;

    private final Context m_cAppContext;
    private final List<Activity> m_acStarted = new ArrayList<>();

    private GoogleAnalytics(Context cAppContext) {
        m_cAppContext = cAppContext;
    }

    public static synchronized GoogleAnalytics getInstance(Context cContext) {
        Context cAppContext = cContext.getApplicationContext();
        if (s_cInstance == null || s_cInstance.m_cAppContext != cAppContext)
            s_cInstance = new GoogleAnalytics(cAppContext);
        return s_cInstance;
    }

    public Tracker newTracker(int nConfigResID) {
        return new Tracker(m_cAppContext, nConfigResID);
    }

    public synchronized void reportActivityStart(Activity cActivity) {
        m_acStarted.add(cActivity);
    }

    public synchronized void reportActivityStop(Activity cActivity) {
        m_acStarted.remove(cActivity);
    }

    /** For tests: the activities reported started and not yet stopped. */
    public synchronized List<Activity> getStartedActivities() {
        return new ArrayList<>(m_acStarted);
    }
}
