package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Google Play Games' SnapshotMetadata: the played time of a saved game.
 */
public class SnapshotMetadata {
    private final long m_lPlayedTime;

    SnapshotMetadata(long lPlayedTime) {
        m_lPlayedTime = lPlayedTime;
    }

    public long getPlayedTime() {
        return m_lPlayedTime;
    }
}
