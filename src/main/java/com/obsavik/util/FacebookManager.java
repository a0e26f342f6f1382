package com.obsavik.util;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/** Manages the Facebook login. */
public class FacebookManager {

    /** Callback manager: register the callback Intent that the Facebook Android sdk has created. */
    private static CallbackManager cbm;

    /**
     * Must run before login() so results reach the registered callback. They arrive only through
     * onActivityResult below.
     */
    public static void Initialise() {
        // Init Callback Manager
        cbm = CallbackManager.Factory.create();

        // Register the manager for the callback
        LoginManager.getInstance().registerCallback(cbm,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // Codes passed to native: 0 success, 1 cancelled, 2 error.
                    performLoginCallback(0);
                }

                @Override
                public void onCancel() {
                    performLoginCallback(1);
                }

                @Override
                public void onError(FacebookException exception) {
                    HLLog.Error(exception.getLocalizedMessage());
                    performLoginCallback(2);
                }
            });
    }

    /** Access Key: just a way to identify the currently logged in user. */
    public static String GetAccessToken() {
        // Null when no user is logged in.
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken == null) {
            return null;
        }
        return accessToken.getToken();
    }

    /** Prompt the user with a Facebook login dialog. */
    public static void login() {
        // The login dialog has to be started on the UI thread.
        NativeMain.GetMainActivity().runOnUiThread(new Runnable() {
            public void run() {
                LoginManager.getInstance().logInWithReadPermissions(NativeMain.GetMainActivity(), Arrays.asList("public_profile"));
            }
        });
    }

    /** Log out is as simple as this. */
    public static void logout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * The host activity forwards its results here. They are ignored until Initialise has created
     * cbm.
     */
    public static void onActivityResult(int nRequestCode, int nResultCode, Intent cIntent) {
        if(cbm != null)
            cbm.onActivityResult(nRequestCode, nResultCode, cIntent);
    }

    public static void performLoginCallback(final int nErrorCode) {
        // Native code is always called on the OpenGL thread, not on the thread the SDK callback
        // arrived on.
        NativeMain.runOnOpenglThread(new Runnable() {
            public void run() {
                performLoginCallbackNative(nErrorCode);
            }
        });
    }

    public static native void performLoginCallbackNative(int nErrorCode);
}
