package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play Games' Snapshots: the player's saved games, kept in memory by name. An
 * opened saved game is a copy; commitAndClose stores its contents with the new played time, and
 * discardAndClose drops them. Until one of them closes it, a saved game can't be opened again. A
 * new saved game has no played time (0) and no contents.
 */
public class Snapshots {
    public static class OpenSnapshotResult {
        private final Snapshot m_snapshot;

        OpenSnapshotResult(Snapshot snapshot) {
            m_snapshot = snapshot;
        }

        /** Fails when the saved game was not found and not created, or is still open. */
        public Status getStatus() {
            return new Status(null != m_snapshot);
        }

        public Snapshot getSnapshot() {
            return m_snapshot;
        }
    }

    private final Map<String, Snapshot> m_saved = new HashMap<>();
    private final Set<String> m_open = new HashSet<>();

    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String szName, boolean bCreateIfNotFound) {
        Snapshot saved = m_saved.get(szName);
        if (null == saved && bCreateIfNotFound) {
            saved = new Snapshot(szName, 0, new byte[0]);
            m_saved.put(szName, saved);
        }
        Snapshot opened = null;
        if (null != saved && m_open.add(szName))
            opened = new Snapshot(szName, saved.getMetadata().getPlayedTime(), saved.getSnapshotContents().readFully());
        return new PendingResult<>(new OpenSnapshotResult(opened));
    }

    public synchronized void commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        m_saved.put(snapshot.m_szName, new Snapshot(snapshot.m_szName, change.m_lPlayedTime, snapshot.getSnapshotContents().readFully()));
        m_open.remove(snapshot.m_szName);
    }

    public synchronized void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
        m_open.remove(snapshot.m_szName);
    }
}
