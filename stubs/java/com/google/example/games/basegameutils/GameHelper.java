package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for BaseGameUtils' GameHelper, the Play Games sign-in helper. The player signs in when
 * asked (beginUserInitiatedSignIn), and again on onStart and reconnectClient; onStop signs out.
 * Sign-in completes on the main thread, as the real connection does. No sign-in screen is shown,
 * so no activity result is the helper's.
 */
public class GameHelper {
    public interface GameHelperListener {
        void onSignInSucceeded();

        void onSignInFailed();
    }

    private final GoogleApiClient m_cClient = new GoogleApiClient();
    private GameHelperListener m_cListener;
    private volatile boolean m_bSignedIn = false;

    public GameHelper(Activity cActivity, int nClients) {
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
        connect();
    }

    public boolean isSignedIn() {
        return m_bSignedIn;
    }

    public GoogleApiClient getApiClient() {
        return m_cClient;
    }

    public void onActivityResult(int nRequestCode, int nResultCode, Intent cData) {
    }

    private void connect() {
        new Handler(Looper.getMainLooper()).post(() -> {
            m_bSignedIn = true;
            m_cListener.onSignInSucceeded();
        });
    }
}
