package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Google Play Games' Snapshot: an opened saved game, its metadata and contents.
 */
public class Snapshot {
    final String m_szName;
    private final SnapshotMetadata m_metadata;
    private final SnapshotContents m_contents;

    Snapshot(String szName, long lPlayedTime, byte[] abyData) {
        m_szName = szName;
        m_metadata = new SnapshotMetadata(lPlayedTime);
        m_contents = new SnapshotContents(abyData);
    }

    public SnapshotMetadata getMetadata() {
        return m_metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return m_contents;
    }
}
