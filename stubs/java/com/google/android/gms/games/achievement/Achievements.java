package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play Games' Achievements: the player's achievements and their states, kept
 * in memory. A test reveals achievements with reveal.
 */
public class Achievements {
    public static class LoadAchievementsResult {
        private final AchievementBuffer m_buffer;

        LoadAchievementsResult(AchievementBuffer buffer) {
            m_buffer = buffer;
        }

        public AchievementBuffer getAchievements() {
            return m_buffer;
        }
    }

    private final Map<String, Integer> m_states = new LinkedHashMap<>();

    /** Makes the achievement known to the player, revealed and not unlocked. */
    public synchronized void reveal(String szId) {
        m_states.put(szId, Achievement.STATE_REVEALED);
    }

    public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean bForceReload) {
        List<Achievement> achievements = new ArrayList<>();
        for (Map.Entry<String, Integer> e : m_states.entrySet())
            achievements.add(new Achievement(e.getKey(), e.getValue()));
        return new PendingResult<>(new LoadAchievementsResult(new AchievementBuffer(achievements)));
    }

    /** Unlocks a known achievement; an unknown id changes nothing. */
    public synchronized void unlock(GoogleApiClient client, String szId) {
        m_states.replace(szId, Achievement.STATE_UNLOCKED);
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }
}
