/*
 * Receives MoPub interstitial ad lifecycle callbacks and reports each by passing an event name to
 * HLLog.Log; the static Initialize and Release methods have empty bodies, so nothing here creates
 * or shows an ad.
 */
package com.obsavik.util;

import android.app.Activity;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public class MoPubManager implements MoPubInterstitial.InterstitialAdListener {
    /**
     * Both static fields are shared by every instance and no method here assigns them, so they
     * stay null.
     */
    static MoPubManager s_cManager = null;
    static MoPubInterstitial s_mInterstitial = null;

    public static void Initialize(Activity cMain) {
    }

    public static void Release() {
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        // Appends the error code's text so the log shows which failure occurred; a null errorCode
        // throws NullPointerException.
        HLLog.Log("onInterstitialFailed:" + errorCode.toString());
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        HLLog.Log("onInterstitialLoaded");
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        HLLog.Log("onInterstitialClicked");
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        HLLog.Log("onInterstitialShown");
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        HLLog.Log("onInterstitialDismissed");
    }
}
