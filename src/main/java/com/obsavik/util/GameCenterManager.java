/*
 * Connects the game to Google Play Games through a static GameHelper for sign-in, achievements,
 * leaderboards and one saved game that holds the user's ID and password. Initialize must run
 * first; if it fails, the helper stays null and every other method does nothing. The activity
 * forwards its start, stop and result events here. The listener sets the shared login flag and
 * then runs the work that was queued while signed out. That work is the achievement sync, the
 * saved-game reconcile and any UI that DisplayGPGSUI asked for. Several failures set the helper to
 * null, which turns the rest of the class off until Initialize runs again.
 */
package com.obsavik.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.example.games.basegameutils.GameHelper;
import com.obsavik.happymall.MainActivity;

import java.nio.ByteBuffer;
import java.util.Iterator;

public class GameCenterManager {
    private static final String PREFERENCE_FILE = "com.obsavik.util";
    private static final String SIGNED_IN_FIELD = "gcsignin";
    private static final String FIRST_SIGN_IN = "fsn";
    /**
     * Leaderboard IDs for the two totals that UpdateScore submits.
     */
    private static final String COIN_LEADERBOARD = "CgkIhLiuoOwJEAIQCw"; // Coin Leaderboard
    private static final String APPEAL_LEADERBOARD = "CgkIhLiuoOwJEAIQDA"; // Appeal Leaderboard
    /**
     * Request code passed to startActivityForResult for both the achievements and the leaderboards
     * screens.
     */
    private static final int RC_REQUEST = 4115;

    /**
     * Receives the GameHelper sign-in result and runs the actions that were queued while the user
     * was signed out.
     */
    static class GameCenterXBridgeListener implements GameHelper.GameHelperListener {
        @Override
        public void onSignInSucceeded() {
            MainActivity cMain = MainActivity.GetStaticActivity();
            if (null != cMain) {
                HLLog.Log("signed in success");
                s_bLoginSuccess = true;
                // Saving this flag lets onActivityStart reconnect silently on later launches,
                // without showing the sign-in UI.
                SaveSignedInBefore();

                // Set by DisplayGPGSUI when achievements were asked for before sign-in, so local
                // progress is pushed once the client connects.
                if (s_bAutoLoadAchievements) {
                    s_bAutoLoadAchievements = false;
                    LoadAchievements();
                }

                TryLoadSaveData();

                // Resumes the screen the user asked for before signing in. Achievements take
                // priority and clear both flags, so only one screen opens.
                if (s_FirstTimeSignInAchievement) {
                    s_FirstTimeSignInAchievement = false;
                    s_FirstTimeSignInLeaderboard = false;
                    DisplayGPGSUI(true);
                } else if (s_FirstTimeSignInLeaderboard) {
                    s_FirstTimeSignInLeaderboard = false;
                    DisplayGPGSUI(false);
                }
            }
        }

        @Override
        public void onSignInFailed() {
            HLLog.Log("sign in failed");
            // The pending UI flags are left set, so a later successful sign-in still opens the
            // requested screen.
            s_bLoginSuccess = false;
        }
    }

    private static GameHelper s_GameHelper = null;
    /**
     * Set by DisplayGPGSUI and read in onSignInSucceeded to open the achievements screen after
     * sign-in.
     */
    private static boolean s_FirstTimeSignInAchievement = false;
    private static boolean s_FirstTimeSignInLeaderboard = false;
    /**
     * Whether the last sign-in succeeded. It decides whether onActivityStart and onActivityStop
     * pass lifecycle calls to the helper.
     */
    private static boolean s_bLoginSuccess = false;
    private static boolean s_bAutoLoadAchievements = false;

    /**
     * Does nothing when there is no current MainActivity. commit writes synchronously, so the
     * value is on disk before the next read.
     */
    private static void SaveBoolean(String szKey, boolean bValue) {
        MainActivity cMain = MainActivity.GetStaticActivity();
        if (null != cMain) {
            SharedPreferences prefs = cMain.getSharedPreferences(PREFERENCE_FILE, android.content.Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(szKey, bValue);
            edit.commit();
        }
    }

    /**
     * When there is no MainActivity this returns false, not bDefault.
     */
    private static boolean GetBoolean(String szKey, boolean bDefault) {
        boolean bRet = false;
        MainActivity cMain = MainActivity.GetStaticActivity();
        if (null != cMain) {
            SharedPreferences prefs = cMain.getSharedPreferences(PREFERENCE_FILE, android.content.Context.MODE_PRIVATE);
            bRet = prefs.getBoolean(szKey, bDefault);
        }
        return bRet;
    }

    private static void SaveSignedInBefore() {
        SaveBoolean(SIGNED_IN_FIELD, true);
    }

    private static boolean hasSignedInBefore() {
        return GetBoolean(SIGNED_IN_FIELD, false);
    }

    private static void SaveFirstTimeSignInDone() {
        // Stores false to mark the one-time prompt as done. isFirstTimeSignin defaults to true, so
        // a missing key counts as the first time.
        SaveBoolean(FIRST_SIGN_IN, false);
    }

    private static boolean isFirstTimeSignin() {
        return GetBoolean(FIRST_SIGN_IN, true);
    }

    /**
     * Any status other than SUCCESS, or any exception, gives false, and Initialize then leaves the
     * helper null.
     */
    private static boolean IsGooglePlayServicesAvailable(Activity cMain) {
        boolean bResult = false;
        try {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(cMain);
            if (result == ConnectionResult.SUCCESS)
                bResult = true;
            else
                bResult = false;
        } catch (Exception e) {
            HLLog.Log("err:" + e.getMessage());
        }

        return bResult;
    }

    public static void Initialize(Activity cMain) {
        if (IsGooglePlayServicesAvailable(cMain)) {
            try	{
                // Creates the helper and resets both flags. An exception here nulls the helper, so
                // the whole class stays inactive.
                s_GameHelper = new GameHelper(cMain, 9);
                s_GameHelper.setup(new GameCenterXBridgeListener());
                s_bLoginSuccess = false;
                s_bAutoLoadAchievements = false;
            } catch (Exception e) {
                HLLog.Log("Err: " + e.getMessage());

                s_GameHelper = null;
            }
        }
    }

    /**
     * Stops the helper and drops it. Initialize must run again before anything else works.
     */
    public static void Release() {
        if (null != s_GameHelper)
        {
            s_GameHelper.onStop();
            s_GameHelper = null;
            s_bLoginSuccess = false;
        }
    }

    /**
     * Chooses one of three paths. If already logged in, it only calls onStart. If the user signed
     * in on an earlier launch, it reconnects silently. Otherwise, and only once ever, it starts
     * the interactive sign-in.
     */
    public static void onActivityStart(Activity cMain) {
        if (null != s_GameHelper) {
            s_bAutoLoadAchievements = false;
            if (s_bLoginSuccess) {
                HLLog.Log("already login");
                try {
                    s_GameHelper.onStart(cMain);
                } catch (Exception e) {
                    HLLog.Log("Err: " + e.getMessage());

                    s_GameHelper = null;
                }
            }
            else if (hasSignedInBefore())
            {
                HLLog.Log("trying to auto sign in");
                try {
                    s_GameHelper.reconnectClient();
                } catch (Exception e) {
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && isFirstTimeSignin() && null != cMain) {
                HLLog.Log("First time sign in GPS");
                SaveFirstTimeSignInDone();
                ChartboostManager.SkipDisplayInterstitial();
                try {
                    s_GameHelper.beginUserInitiatedSignIn();
                } catch (Exception e) {
                }
            }
        }
    }

    public static void onActivityStop() {
        // onStop is skipped while not logged in, which matches onActivityStart calling onStart
        // only in the logged-in case.
        if (null != s_GameHelper && s_bLoginSuccess) {
            try {
                s_GameHelper.onStop();
            } catch (Exception e) {
                HLLog.Log("Err: " + e.getMessage());

                s_GameHelper = null;
            }
        }
    }

    /**
     * Returns true whenever a helper exists, whatever the request code, and false only when
     * Initialize did not create one.
     */
    public static boolean onActivityResult(int requestCode, int resultCode,	Intent data) {
        if (null == s_GameHelper)
            return false;
        else {
            try {
                s_GameHelper.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                HLLog.Log("Err: " + e.getMessage());

                s_GameHelper = null;
            }
            return true;
        }
    }

    /**
     * Fetches the server's achievement states without forcing a reload. Each achievement the
     * server shows as revealed but that native code reports as cleared is unlocked, so local
     * progress reaches the server.
     */
    public static void LoadAchievements(){


        HLLog.Log("LoadAchievements");

        if (null != s_GameHelper)
        {
            try {
                Games.Achievements.load(s_GameHelper.getApiClient(), false)
                        .setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
                            @Override
                            public void onResult(Achievements.LoadAchievementsResult cAchievements) {
                                MainActivity cMain = MainActivity.GetStaticActivity();
                                if (null != cMain) {
                                    try {
                                        AchievementBuffer aBuffer = cAchievements.getAchievements();

                                        for (Iterator<Achievement> aIterator = aBuffer.iterator(); aIterator.hasNext(); ){
                                            Achievement ach = aIterator.next();

                                            // revealed on the server but not unlocked yet
                                            if (Achievement.STATE_REVEALED == ach.getState())
                                            {
                                                String szID = ach.getAchievementId();
                                                if (IsAchievementCleared(szID))
                                                {
                                                    HLLog.Log("unlocking:" + szID);
                                                    UnlockAchievement(szID);
                                                }

                                            }
                                        }
                                        // The buffer is released only on the normal path. An
                                        // exception inside the loop skips this line.
                                        aBuffer.release();
                                    } catch (Exception e) {
                                        HLLog.Log("err:" + e.getMessage());
                                    }
                                }
                            }
                        });
            } catch (Exception e) {
                HLLog.Log("err:" + e.getMessage());
            }
        }
    }

    /**
     * Implemented in native code. It reports whether the game counts the achievement with this ID
     * as earned.
     */
    public static native boolean IsAchievementCleared(String szID);

    public static void UnlockAchievement(String achievementId){
        if (null != s_GameHelper)
        {
            try {
                // The unlock is skipped silently when not signed in. LoadAchievements repeats it
                // after the next sign-in.
                if (s_GameHelper.isSignedIn())
                {
                    Games.Achievements.unlock(s_GameHelper.getApiClient(),achievementId);
                }
            } catch (Exception e) {
                HLLog.Log("Err: " + e.getMessage());

                s_GameHelper = null;
            }
        }
    }

    /**
     * Submits both scores only while signed in. Any failure is ignored, and the helper is kept.
     */
    public static void UpdateScore(int nCoin, int nAppeal){
        if (null != s_GameHelper && s_GameHelper.isSignedIn()) {
            try	{
                Games.Leaderboards.submitScore(s_GameHelper.getApiClient(), COIN_LEADERBOARD, nCoin);
                Games.Leaderboards.submitScore(s_GameHelper.getApiClient(), APPEAL_LEADERBOARD, nAppeal);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs on the UI thread. When signed in, it opens the achievements or leaderboards screen.
     * When signed out, it records which screen was wanted and starts sign-in, and the listener
     * opens that screen after success.
     */
    public static void DisplayGPGSUI(final boolean bAchievements) {
        if (null != s_GameHelper)
        {
            final MainActivity cMain = MainActivity.GetStaticActivity();
            if (null != cMain) {
                cMain.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MainActivity cMain = MainActivity.GetStaticActivity();
                            if (null != cMain) {
                                ChartboostManager.SkipDisplayInterstitial();
                                if (!s_GameHelper.isSignedIn()) {
                                    if (bAchievements) {
                                        s_FirstTimeSignInAchievement = true;
                                        // Also queues the achievement sync, so the screen shown
                                        // after sign-in reflects unlocks made while offline.
                                        s_bAutoLoadAchievements = true;
                                    }
                                    else {
                                        s_FirstTimeSignInLeaderboard = true;
                                    }

                                    s_GameHelper.beginUserInitiatedSignIn();
                                } else {
                                    if (bAchievements) {
                                        // Starts the asynchronous sync before opening the screen,
                                        // so pending unlocks are sent to the server.
                                        LoadAchievements();
                                        cMain.startActivityForResult(Games.Achievements.getAchievementsIntent(s_GameHelper.getApiClient()), RC_REQUEST);
                                    } else {
                                        cMain.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(s_GameHelper.getApiClient()), RC_REQUEST);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            HLLog.Log("Err: " + e.getMessage());

                            s_GameHelper = null;
                        }
                    }
                });
            }
        }
    }

    /**
     * Reconciles the saved game "hms.id" with the local user ID. A played time above zero means a
     * user ID was stored earlier and is read back. Otherwise the local ID is written, with its
     * password.
     */
    private static void TryLoadSaveData(){
        if (null != s_GameHelper) {
            // await blocks, so the saved game is opened, read and written off the main thread.
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Checked again on the background thread because the helper may have been set
                    // to null after the task was queued. It is read once, so that a Release while
                    // the task runs can't leave the saved game open.
                    final GameHelper cHelper = s_GameHelper;
                    if (null != cHelper && null != cHelper.getApiClient()) {
                        Snapshot snapshot = null;
                        try {
                            final String currentSaveName = "hms.id";
                            final boolean createIfNotFound = true;

                            // Open the saved game (or create it).
                            Snapshots.OpenSnapshotResult result = Games.Snapshots.open(cHelper.getApiClient(),
                                    currentSaveName, createIfNotFound).await();

                            if (result.getStatus().isSuccess()) {
                                snapshot = result.getSnapshot();

                                SnapshotMetadata metaData = snapshot.getMetadata();

                                long uPlayTime = metaData.getPlayedTime();
                                // A played time of zero means the saved game was just created or
                                // never written, so this device's ID is stored. A value above zero
                                // means another install already wrote one.
                                if (0L < uPlayTime){
                                    byte[] byData = snapshot.getSnapshotContents().readFully();

                                    ByteBuffer cByteBuffer = ByteBuffer.wrap(byData);
                                    // The first 4 bytes are the user ID, read big-endian to match
                                    // the putInt in the write path.
                                    int uUserID = cByteBuffer.getInt();
                                    if (0 != uUserID)
                                    {
                                        // Only moves to a lower stored ID. For example, if the
                                        // local ID is 120 and the saved ID is 45, it saves the
                                        // password for 45 and rolls back to 45. If the local ID is
                                        // 30, nothing changes.
                                        if (ParseManager.GetUserID() > uUserID)
                                        {
                                            // The rest of the contents, if any, is that user's password.
                                            if (4 < byData.length)
                                                ParseManager.SavePassword(uUserID, new String(byData, 4, byData.length - 4, "UTF-8"));
                                            ParseManager.TryRollbackToGameID(uUserID);
                                        }
                                        HLLog.Log("gps gameID:" + uUserID);
                                    }
                                }
                                else{
                                    int uUserID = ParseManager.GetUserID();
                                    if (0 == uUserID)
                                    {
                                        HLLog.Log("gps userid not yet set, skipping saving");
                                    }
                                    else
                                    {
                                        SnapshotMetadataChange.Builder metadataChangeBuilder = new SnapshotMetadataChange.Builder();
                                        // Adds 1 so the played time is above zero even when the
                                        // play time is 0. The next run then takes the read branch
                                        // instead of writing again.
                                        metadataChangeBuilder.setPlayedTimeMillis(ParseManager.GetParseDataPlayTime() + 1);
                                        SnapshotMetadataChange metadataChange = metadataChangeBuilder.build();

                                        // The user ID, then its password, so that another device can log in as it.
                                        String szPassword = ParseManager.GetPassword();
                                        byte[] abyPassword = null == szPassword ? new byte[0] : szPassword.getBytes("UTF-8");
                                        // Layout: a 4-byte ID followed by the UTF-8 password. For
                                        // example, ID 7 with password "ab" gives 6 bytes. With no
                                        // password, only the 4 ID bytes are written.
                                        ByteBuffer cByteBuffer = ByteBuffer.allocate(4 + abyPassword.length);
                                        cByteBuffer.putInt(uUserID);
                                        cByteBuffer.put(abyPassword);
                                        snapshot.getSnapshotContents().writeBytes(cByteBuffer.array());
                                        HLLog.Log("gps saving userID");
                                        Games.Snapshots.commitAndClose(cHelper.getApiClient(), snapshot, metadataChange);
                                        // Cleared because commitAndClose already closed the saved
                                        // game, so the discard below must not run.
                                        snapshot = null;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            HLLog.Log("Err:" + e.getMessage());
                        }
                        // A saved game that was only read, or not written, is closed unchanged.
                        if (null != snapshot)
                            Games.Snapshots.discardAndClose(cHelper.getApiClient(), snapshot);
                    }
                    return null;
                }
            };
            task.execute();
        }
    }
}
