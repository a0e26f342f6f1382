/*
 * Tests Play Games sign-in, leaderboards, achievements and the saved game through
 * GameCenterManager, with the fake Games API holding state between calls. The "fsn" and "gcsignin"
 * preferences decide whether a start signs in, and because ads are removed in setUp, "atime" is
 * only written when a start skips an interstitial. The save, saved and signInAgain helpers write,
 * read and re-sync the "hms.id" snapshot, whose contents are a 4-byte user id. ParseManagerTest
 * reuses them.
 */
package com.obsavik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.obsavik.happymall.MainActivity;
import com.obsavik.host.ShadowNativeMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameCenterTest {
    /**
     * Actions of the intents that open the Play Games achievements and leaderboards screens.
     */
    private static final String ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
    private static final String LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        ShadowNativeMain.reset();
        // With ads removed only a skip writes "atime".
        ShadowNativeMain.config.adsRemoved = true;
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.obsavik.util", 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the saved-game tasks queued so far have run. */
    static void drain() throws InterruptedException {
        assertTrue(ShadowNativeMain.awaitQueuedTasks());
    }

    private static Intent nextScreen(MainActivity a) {
        // Pops the next activity started for a result, or null when none was started.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        return null == r ? null : r.intent;
    }

    /**
     * Returns only this call's submissions, as "leaderboard=score": UpdateScore(5, 7) submits 5 to
     * one board and 7 to the other.
     */
    private static List<String> submitScores() {
        int n = Games.Leaderboards.getSubmitted().size();
        GameCenterManager.UpdateScore(5, 7);
        List<String> all = Games.Leaderboards.getSubmitted();
        return all.subList(n, all.size());
    }

    private static int state(String id) {
        for (Achievement ach : Games.Achievements.load(null, false).await().getAchievements())
            if (ach.getAchievementId().equals(id))
                return ach.getState();
        // -1 marks an id that is not in the loaded list.
        return -1;
    }

    /** The saved game as it is stored; it is not left open. */
    private static Snapshot saved() {
        // The true argument creates the snapshot if it does not exist yet.
        Snapshot s = Games.Snapshots.open(null, "hms.id", true).await().getSnapshot();
        Games.Snapshots.discardAndClose(null, s);
        return s;
    }

    static void save(long playedTime, int id) {
        Snapshot s = Games.Snapshots.open(null, "hms.id", true).await().getSnapshot();
        // The id is stored as 4 big-endian bytes, the ByteBuffer default, and read back the same
        // way.
        s.getSnapshotContents().writeBytes(ByteBuffer.allocate(4).putInt(id).array());
        Games.Snapshots.commitAndClose(null, s, new SnapshotMetadataChange.Builder().setPlayedTimeMillis(playedTime).build());
    }

    static void signInAgain(MainActivity a) throws InterruptedException {
        // Stopping and starting again runs sign-in and the saved-game sync again; drain then waits
        // for the snapshot tasks.
        GameCenterManager.onActivityStop();
        GameCenterManager.onActivityStart(a);
        idle();
        drain();
    }

    @Test
    public void firstStartSignsInOnceThenLaterStartReconnects() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The first start turns "fsn" (read with default true) to false, skips the interstitial so
        // "atime" is written, and submits both scores.
        assertFalse(prefs.getBoolean("fsn", true));
        assertTrue(prefs.contains("atime"));
        assertEquals(Arrays.asList("CgkIhLiuoOwJEAIQCw=5", "CgkIhLiuoOwJEAIQDA=7"), submitScores());
        c.pause().stop().destroy();

        // A later start with "fsn" false writes no "atime" but still reconnects and submits both
        // scores.
        prefs.edit().remove("atime").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertFalse(prefs.contains("atime"));
        assertEquals(2, submitScores().size());
    }

    @Test
    public void signedOutScreensSignInFirstAndClearedAchievementsUnlock() {
        // With "fsn" false the start does not sign in, so nothing is submitted.
        prefs.edit().putBoolean("fsn", false).commit();
        ShadowNativeMain.config.clearedAchievements.add("ach.cleared");
        Games.Achievements.reveal("ach.cleared");
        Games.Achievements.reveal("ach.open");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(submitScores().isEmpty());
        GameCenterManager.DisplayGPGSUI(true);
        // Signed out, the screen does not open at once: sign-in runs first, the achievements
        // screen opens after idling, and the cleared achievement from the config is unlocked while
        // the other stays revealed.
        assertNull(nextScreen(a));
        idle();
        assertEquals(ACHIEVEMENTS, nextScreen(a).getAction());
        assertEquals(Achievement.STATE_UNLOCKED, state("ach.cleared"));
        assertEquals(Achievement.STATE_REVEALED, state("ach.open"));
        // Now signed in, so the leaderboards screen opens without idling.
        GameCenterManager.DisplayGPGSUI(false);
        assertEquals(LEADERBOARDS, nextScreen(a).getAction());
    }

    @Test
    public void leaderboardsAskedSignedOutOpenAfterSignIn() {
        prefs.edit().putBoolean("fsn", false).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        GameCenterManager.DisplayGPGSUI(false);
        idle();
        assertEquals(LEADERBOARDS, nextScreen(a).getAction());
        GameCenterManager.DisplayGPGSUI(true);
        assertEquals(ACHIEVEMENTS, nextScreen(a).getAction());
    }

    @Test
    public void savedGameKeepsUserId() throws Exception {
        // "gcsignin" set to true makes this start sign in and sync the saved game.
        prefs.edit().putBoolean("gcsignin", true).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        drain();
        // From here no Parse login can change the local user id.
        ParseManager.release();
        save(0, 0);
        signInAgain(a);
        // The saved id 0 matches, so the played time stays 0.
        assertEquals(0, saved().getMetadata().getPlayedTime());

        ParseManager.TryRollbackToGameID(42); // the local user id is now 42
        signInAgain(a);
        // With a different local id the sync rewrites the save with id 42 and played time 1.
        assertEquals(1, saved().getMetadata().getPlayedTime());
        assertEquals(42, ByteBuffer.wrap(saved().getSnapshotContents().readFully()).getInt());

        save(5, 30);
        signInAgain(a);
        // A save with played time 5 and id 30 sets the local user id to 30.
        assertEquals(30, ParseManager.GetUserID());

        save(5, 40);
        signInAgain(a);
        // A second save with the same played time 5 but id 40 leaves the id at 30.
        assertEquals(30, ParseManager.GetUserID());
    }
}
