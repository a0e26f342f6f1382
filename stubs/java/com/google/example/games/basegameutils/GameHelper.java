package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for BaseGameUtils' GameHelper, the Play Games sign-in helper. beginUserInitiatedSignIn
 * opens the sign-in screen for a result; when the player accepts it (RESULT_OK back through
 * onActivityResult) the player is signed in, otherwise sign-in fails. onStart and reconnectClient
 * sign in a player who accepted before without a screen. Sign-in completes on the main thread,
 * as the real connection does.
 */
public class GameHelper {
    public interface GameHelperListener {
        void onSignInSucceeded();

        void onSignInFailed();
    }

    private static final int RC_SIGN_IN = 9001;

    private final Activity m_cActivity;
    private final GoogleApiClient m_cClient = new GoogleApiClient();
    private GameHelperListener m_cListener;
    private volatile boolean m_bSignedIn = false;

    public GameHelper(Activity cActivity, int nClients) {
        m_cActivity = cActivity;
    }

    public void setup(GameHelperListener cListener) {
        m_cListener = cListener;
    }

    public void onStart(Activity cActivity) {
        if (!m_bSignedIn)
            connect();
    }

    public void onStop() {
        m_bSignedIn = false;
    }

    public void reconnectClient() {
        connect();
    }

    public void beginUserInitiatedSignIn() {
        m_cActivity.startActivityForResult(new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN"), RC_SIGN_IN);
    }

    public boolean isSignedIn() {
        return m_bSignedIn;
    }

    public GoogleApiClient getApiClient() {
        return m_cClient;
    }

    public void onActivityResult(int nRequestCode, int nResultCode, Intent cData) {
        if (RC_SIGN_IN != nRequestCode)
            return;
        if (Activity.RESULT_OK == nResultCode)
            connect();
        else
            m_cListener.onSignInFailed();
    }

    private void connect() {
        new Handler(Looper.getMainLooper()).post(() -> {
            m_bSignedIn = true;
            m_cListener.onSignInSucceeded();
        });
    }
}
