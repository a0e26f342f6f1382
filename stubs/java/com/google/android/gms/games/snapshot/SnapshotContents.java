package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Google Play Games' SnapshotContents: the bytes of an opened saved game.
 */
public class SnapshotContents {
    private byte[] m_abyData;

    SnapshotContents(byte[] abyData) {
        m_abyData = abyData.clone();
    }

    public byte[] readFully() {
        return m_abyData.clone();
    }

    public boolean writeBytes(byte[] abyContent) {
        m_abyData = abyContent.clone();
        return true;
    }
}
