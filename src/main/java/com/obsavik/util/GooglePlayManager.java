/*
 * Wraps Google Play Games sign-in, achievements and leaderboards for the native game. init builds
 * the sign-in client. Sign-in happens either through signInSilently or through startSignInIntent,
 * whose result comes back to onActivityResult under RC_SIGN_IN. Success reaches onConnected, which
 * creates the achievements and leaderboards clients and loads achievement data; failure reaches
 * onDisconnected, which clears them. Silent sign-in is limited to one attempt per 15 seconds and
 * is suppressed once a fail count stored in the main activity's private preferences reaches 1;
 * opening the UI or signing in explicitly resets that count. Achievement data goes back to native
 * code as a JSON string on the OpenGL thread.
 */
package com.obsavik.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONArray;
import org.json.JSONObject;

/** Manages the Google Play GameServices, including: leaderboard and achievements. */
public class GooglePlayManager {

    /**
     * Preference key holding the number of failed sign-in attempts.
     */
    private static final String GP_LOGIN_FLAG = "gp_silent_login";
    /**
     * A single failure blocks further silent sign-ins until the count is cleared.
     */
    private static final int GP_LOGIN_MAX_COUNT = 1;

    // Request codes for the started activities
    private static final int RC_UNUSED = 4096;
    /**
     * Request code for both the explicit sign-in activity and the resolution flow;
     * onActivityResult recognises only this code, so the activity must forward its results there.
     */
    private static final int RC_SIGN_IN = 4115;

    // Client used to sign in with Google APIs
    private static GoogleSignInClient mGoogleSignInClient = null;

    // Clients used to interact with the Achievements and Leaderboards APIs. To start, they are not
    // initialized. We will initialize them once we sign in.
    private static AchievementsClient mAchievementsClient = null;
    /**
     * Set only in onConnected and cleared in onDisconnected. Callers check both isSignedIn and
     * null, because a cached account can exist before onConnected has run.
     */
    private static LeaderboardsClient mLeaderboardsClient = null;

    // time stamp of the last call to silent sign in.
    private static long lastSilentSignin;

    // Reset the silent login fail count
    public static void ClearLoginFailCount() {
        // Lets signInSilently try again after an earlier failure.
        SetSilentLoginCount(0);
    }

    /**
     * true opens the achievements screen and false opens the leaderboards screen.
     */
    public static void DisplayGPGSUI(boolean bDisplayAchievements) {
        if(bDisplayAchievements)
            ShowAchievements();
        else
            ShowLeaderboards();
    }

    // Get the current login fail count
    public static int GetSilentLoginFlag() {
      // With no activity the count reads as 0, which signInSilently treats as no failures.
      final Activity cActivity = NativeMain.GetMainActivity();
      if(cActivity == null) {
        return 0;
    }
        // getPreferences is scoped to the activity's class, so the count is read and written in
        // the same file as SetSilentLoginCount.
        return cActivity.getPreferences(Context.MODE_PRIVATE).getInt(GP_LOGIN_FLAG, 0);
    }

    public static void IncrementLoginFailCount() {
        // Reads the count, then writes count plus one; e.g. 0 becomes 1, which is enough to block
        // silent sign-in.
        final int nFailCount = GetSilentLoginFlag();

        SetSilentLoginCount(nFailCount + 1);
    }

    public static void SetSilentLoginCount(final int nNum) {
        final Activity cActivity = NativeMain.GetMainActivity();
        if(cActivity == null) {
            return;
        }

        final SharedPreferences pref = cActivity.getPreferences(Context.MODE_PRIVATE);
        if(pref == null) {
            return;
        }

        final SharedPreferences.Editor edit = pref.edit();
        if(edit == null) {
            return;
        }

        edit.putInt(GP_LOGIN_FLAG, nNum);
        // apply writes asynchronously, but later reads through the same SharedPreferences see the
        // new value at once.
        edit.apply();
    }

    /** Display the achievements activity UI*/
    public static void ShowAchievements() {
        // Opening a Play Games screen clears the fail count so silent sign-in can resume later.
        ClearLoginFailCount();
        if (isSignedIn() && mAchievementsClient != null) {
            // The intent arrives asynchronously, so the activity is checked again inside the
            // listener.
            mAchievementsClient.getAchievementsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            if(NativeMain.GetMainActivity() == null) {
                                return;
                            }
                            // onActivityResult returns false for this request code, so the result
                            // of this screen is not processed.
                            NativeMain.GetMainActivity().startActivityForResult(intent, RC_UNUSED);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                        }
                    });

        } else {
            // Without a connection this starts the explicit sign-in instead, and onConnected does
            // not reopen the screen afterwards.
            startSignInIntent();
        }
    }

    /** Display the leaderboard activity UI*/
    public static void ShowLeaderboards() {
        ClearLoginFailCount();
        if(isSignedIn() && mLeaderboardsClient != null) {
            mLeaderboardsClient.getAllLeaderboardsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            if(NativeMain.GetMainActivity() == null) {
                                return;
                            }
                            NativeMain.GetMainActivity().startActivityForResult(intent, RC_UNUSED);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                        }
                    });

        } else {
            startSignInIntent();
        }
    }

    /** Unlock an achievement. */
    public static void UnlockAchievement(final String strAchievementId) {
        // Does nothing while not connected; the unlock is not queued for later.
        if(isSignedIn() && mAchievementsClient != null)
            mAchievementsClient.unlock(strAchievementId);
    }

    /**
     * Get all the achievements list.
     * Will use the `onGetAchievementData`, in order to pass data back.
     */
    public static void getAchievementData() {
        // Relies on mAchievementsClient being set, which onConnected does just before calling
        // this. load(false) allows cached data instead of forcing a server reload.
        Task<AnnotatedData<AchievementBuffer>> cTask = mAchievementsClient.load(false);
        cTask.addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
            @Override
            public void onComplete(@NonNull Task<AnnotatedData<AchievementBuffer>> task) {
                if (task.isSuccessful()) {
                    try {
                        // The buffer holds platform resources and is released after the loop.
                        final AchievementBuffer cAchList = task.getResult().get();

                        final JSONArray cOut = new JSONArray();
                        for(int n = 0; cAchList.getCount() > n; ++n) {
                            final Achievement cAch = cAchList.get(n);

                            // Create the achievement object
                            final JSONObject cObj = new JSONObject();
                            cObj.put("id", cAch.getAchievementId() );
                            // Incremental achievements also carry step counts, e.g.
                            // {"id":"x","type":"INCREMENTAL","steps_current":3,"steps_total":10,"state":"REVEALED"}.
                            if(cAch.getType() == Achievement.TYPE_INCREMENTAL) {
                                cObj.put("type", "INCREMENTAL");
                                cObj.put("steps_current", cAch.getCurrentSteps());
                                cObj.put("steps_total", cAch.getTotalSteps());
                            }
                            else {
                                cObj.put("type", "STANDARD");
                            }

                            // Set the state of the achievement
                            switch(cAch.getState()) {
                                case Achievement.STATE_HIDDEN:
                                    cObj.put("state", "HIDDEN");
                                    break;
                                case Achievement.STATE_REVEALED:
                                    cObj.put("state", "REVEALED");
                                    break;
                                case Achievement.STATE_UNLOCKED:
                                    cObj.put("state", "UNLOCKED");
                                    break;
                            };


                            cOut.put(cObj);
                        }
                        cAchList.release();

                        // An empty list sends no callback at all, so native code receives neither
                        // data nor null.
                        if(0 < cOut.length()) {
                            // toString(2) pretty-prints the array with an indent of two spaces.
                            onGetAchievementData(cOut.toString(2));
                        }
                    }
                    catch(Exception e) {HLLog.e(e.toString());
                        // null tells native code that the load or the JSON building failed.
                        onGetAchievementData(null);
                    }
                }
                else {
                    onGetAchievementData(null);
                }
            }
        });
    }

    /**
     * Increment the number of steps (an achievement)
     */
    public static void incrementAchievement(String strAchievementId, int nSteps) {
        if (isSignedIn() && mAchievementsClient != null)
            mAchievementsClient.increment(strAchievementId, nSteps);
    }

    /**
     * Initialise the Google sign-in client.
     */
    public static void init(Context cContext) {
        // DEFAULT_GAMES_SIGN_IN requests the scopes the Games clients need.
        mGoogleSignInClient = GoogleSignIn.getClient(cContext,
                new GoogleSignInOptions.Builder(
                        GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build());

        // Resets the throttle so a silent sign-in may start immediately after init.
        lastSilentSignin = 0;
    }

    /**
     * Check if the current user is logged in or not.
     */
    public static boolean isSignedIn() {
        // Judges sign-in by the cached last account, not by whether the clients exist.
        return GoogleSignIn.getLastSignedInAccount(NativeMain.GetMainActivity()) != null;
    }

    /**
     * Handle the result of the sign-in activity.
     */
    public static boolean onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Returns true only for RC_SIGN_IN, so callers know the result was handled here.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task =
                    GoogleSignIn.getSignedInAccountFromIntent(intent);

            try {
                GoogleSignInAccount account =
                        task.getResult(ApiException.class);
                onConnected(account);
            } catch (ApiException apiException) {
                String message = apiException.getMessage();
                if (message == null || message.isEmpty()) {
                    message = "other errors";
                }
                // A failed explicit or resolution sign-in also counts toward blocking silent
                // sign-in.
                IncrementLoginFailCount();
                onDisconnected();

                HLLog.e("sign in failed: " + message);
            }
            return true;
        }

        return false;
    }

    private static void onConnected(GoogleSignInAccount cGoogleSignInAccount) {
        HLLog.d("onConnected(): connected to Google APIs");
        // A successful connection resets the fail count.
        ClearLoginFailCount();

        mAchievementsClient = Games.getAchievementsClient(NativeMain.GetMainActivity(), cGoogleSignInAccount);
        mLeaderboardsClient = Games.getLeaderboardsClient(NativeMain.GetMainActivity(), cGoogleSignInAccount);

        // Achievement data is pushed to native code each time a connection succeeds.
        getAchievementData();
    }

    private static void onDisconnected() {
        HLLog.d("onDisconnected(): ");

        mAchievementsClient = null;
        mLeaderboardsClient = null;
    }

    public static void onGetAchievementData(final String strData) {
        // Hands the data to the game's OpenGL thread so the native callback runs there and not on
        // the UI thread.
        NativeMain.runOnOpenglThread(new Runnable() {
            public void run() {
                onGetAchievementDataNative(strData);
            }
        });
    }

    private static native void onGetAchievementDataNative(final String strData);

    /**
     * Set the number of steps (an achievement)
     */
    public static void setAchievementSteps(String strAchievementId, int nSteps) {
        if (isSignedIn() && mAchievementsClient != null)
            mAchievementsClient.setSteps(strAchievementId, nSteps);
    }

    /**
     * Silently sign in, unless a previous login has failed or the last attempt was too recent.
     */
    public static void signInSilently() {
        HLLog.d("signInSilently");

        // Prevent silently login after login has failed
        if(GP_LOGIN_MAX_COUNT <= GetSilentLoginFlag()) {
            return;
        }

        long currentTimestamp = System.currentTimeMillis();
        final int MIN_LOGIN_INTERVAL = 15 * 1000; // 15 seconds

        // Prevent login too flooding server
        if (lastSilentSignin + MIN_LOGIN_INTERVAL > currentTimestamp) {
            return;
        }

        // Stamped before the attempt, so a failure also counts toward the 15-second wait.
        lastSilentSignin = currentTimestamp;

        // Try to sign in silently
        Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
        // Binding the listener to the activity removes it when the activity stops, so a late
        // result is dropped.
        task.addOnCompleteListener(NativeMain.GetMainActivity(),
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            onConnected(task.getResult()); //Success
                        } else {
                            // Player will need to sign-in explicitly using via UI
                            HLLog.e("signInSilently: failure:" + task.getException());
                            // With the count now at 1, later silent attempts stop until the count
                            // is cleared.
                            IncrementLoginFailCount();//Increment the login fail count
                            onDisconnected();
                            Exception e = task.getException();
                            // A resolvable failure launches the system resolution UI. Its result
                            // returns under RC_SIGN_IN, which onActivityResult handles.
                            if(e instanceof ResolvableApiException) {
                                ResolvableApiException resolvableApiException = (ResolvableApiException) e;
                                try {
                                    if (resolvableApiException.getResolution() != null) {
                                        resolvableApiException.startResolutionForResult(NativeMain.GetMainActivity(), RC_SIGN_IN);
                                    }
                                } catch (Exception ex) {
                                    HLLog.e("signInSilently: Unable to startResolution: " + ex);
                                }
                            } else {
                                HLLog.e("signInSilently exception: " + e);
                            }
                        }
                    }
                });
    }

    /**
     * Sign out from google game
     */
    public static void signOut() {
        HLLog.d("signOut()");

        if (!isSignedIn()) {
            HLLog.w("signOut() called, but was not signed in!");
            return;
        }

        mGoogleSignInClient.signOut().addOnCompleteListener(NativeMain.GetMainActivity(),
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        boolean successful = task.isSuccessful();
                        HLLog.d("signOut(): " + (successful ? "success" : "failed"));

                        // The clients are cleared whether or not sign-out succeeded.
                        onDisconnected();
                    }
                });
    }

    public static void startSignInIntent() {
        ClearLoginFailCount();
        // Stamping here keeps a silent sign-in from starting within 15 seconds of the explicit
        // one.
        lastSilentSignin = System.currentTimeMillis();
        NativeMain.GetMainActivity().startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
    }

    /** Update the leaderboard result (user score) */
    public static void updateLeaderboardScore(String strLeaderboardId, int nScore) {
        // Scores sent while not connected are dropped.
        if (isSignedIn() && mLeaderboardsClient != null)
            mLeaderboardsClient.submitScore(strLeaderboardId, nScore);

    }
}
