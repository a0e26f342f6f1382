/*
 * Iterates the loaded achievements; after release, new iterations yield nothing.
 */
package com.google.android.gms.games.achievement;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for Google Play Games' AchievementBuffer: the loaded achievements, until released.
 */
public class AchievementBuffer implements Iterable<Achievement> {
    private List<Achievement> m_achievements;

    AchievementBuffer(List<Achievement> achievements) {
        m_achievements = achievements;
    }

    @Override
    public Iterator<Achievement> iterator() {
        return m_achievements.iterator();
    }

    public void release() {
        m_achievements = Collections.emptyList();
    }
}
