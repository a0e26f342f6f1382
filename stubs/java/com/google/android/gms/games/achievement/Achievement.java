package com.google.android.gms.games.achievement;

/**
 * Stand-in for Google Play Games' Achievement: an achievement's id and state (unlocked or
 * revealed).
 */
public class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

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
