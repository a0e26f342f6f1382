package com.google.android.gms.games.achievement;

/**
 * Stand-in for Google Play Games' Achievement: an achievement's id and state (0 unlocked,
 * 1 revealed).
 */
public class Achievement {
    private final String m_szId;
    private final int m_nState;

    Achievement(String szId, int nState) {
        m_szId = szId;
        m_nState = nState;
    }

    public String getAchievementId() {
        return m_szId;
    }

    public int getState() {
        return m_nState;
    }
}
