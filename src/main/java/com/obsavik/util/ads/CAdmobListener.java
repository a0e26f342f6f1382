package com.obsavik.util.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.obsavik.util.HLLog;
import com.obsavik.util.NativeMain;

/**
 * Forwards AdMob interstitial events to the native side. Open and close go to the same reward
 * callbacks as the AdColony path in RewardedAdsManager, so native code gets one open/close signal
 * whichever network showed the ad.
 */
class CAdmobListener extends AdListener
{
    private InterstitialAd m_cInterstitial = null;

    // Set the interstitial
    public void SetInterstitial(InterstitialAd interstitialAdmob)
    {
        m_cInterstitial = interstitialAdmob;
    }

    // Called when an ad is clicked and about to return to the application.
    @Override
    public void onAdClosed()
    {
        // Ad을 닫은 경우 호출된다.
        HLLog.Log("onAdClosed()");

        NativeMain.OnRewardClose();
    }

    // Called when an ad request failed.
    @Override
    public void onAdFailedToLoad(int errorCode)
    {
        HLLog.Log("Failed to load admob:" + errorCode);

        // Success and failure share one native callback and differ only by the flag. The error
        // code is only logged.
        NativeMain.OnInterstitialLoadReply(false);
    }

    // Called when an ad request has successfully loaded.
    @Override
    public void onAdLoaded()
    {
        HLLog.Log("Admob Loaded");

        NativeMain.OnInterstitialLoadReply(true);
    }

    // Called when an ad opens an overlay that covers the screen.
    @Override
    public void onAdOpened()
    {
        HLLog.Log("onAdOpened()");

        // 시청을 시작합니다
        NativeMain.OnRewardOpen();
    }
}
