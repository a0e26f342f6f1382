package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Games' Leaderboards: keeps the submitted scores in memory, in order,
 * each as "leaderboardId=score"; a test reads them with getSubmitted.
 */
public class Leaderboards {
    private final List<String> m_submitted = new ArrayList<>();

    public synchronized void submitScore(GoogleApiClient client, String szLeaderboardId, long lScore) {
        m_submitted.add(szLeaderboardId + "=" + lScore);
    }

    public synchronized List<String> getSubmitted() {
        return new ArrayList<>(m_submitted);
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
    }
}
