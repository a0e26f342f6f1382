package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Google Play Games' SnapshotMetadataChange: the played time to store with a saved
 * game.
 */
public class SnapshotMetadataChange {
    public static final class Builder {
        private long m_lPlayedTime;

        public Builder setPlayedTimeMillis(long lPlayedTime) {
            m_lPlayedTime = lPlayedTime;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(m_lPlayedTime);
        }
    }

    final long m_lPlayedTime;

    private SnapshotMetadataChange(long lPlayedTime) {
        m_lPlayedTime = lPlayedTime;
    }
}
