/*
 * Keeps at most one preloaded rewarded AdColony interstitial in static state and relays its
 * lifecycle to NativeMain. Initialize configures the SDK, installs a reward listener and a shared
 * interstitial listener, and sends the first request. The fill callback stores the ad in
 * s_cLoadedInterstitial, which IsAdAvailable tests and DisplayAd shows, dropping the ad if show()
 * returns false. Closing or an unfilled request clears the slot, and it is refilled only through
 * the reward callback's request or another Initialize. Initialize must run before the other
 * methods for any ad to load.
 */
package com.obsavik.util.ads;

import android.app.Activity;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.obsavik.util.HLLog;
import com.obsavik.util.NativeMain;

public class RewardedAdsManager
{
    // AdColony
    private static final String APP_ID = "YOUR_ADCOLONY_APP_ID";
    private static final String ZONE_ID = "YOUR_ADCOLONY_ZONE_ID";
    /**
     * Null means no ad is ready; it is set only by the listener callbacks, Initialize, DisplayAd
     * and Release.
     */
    private static AdColonyInterstitial s_cLoadedInterstitial = null;
    /**
     * Built once and reused by every request, including the preload made from the reward callback.
     */
    private static AdColonyInterstitialListener s_cInterstitialListener = null;

    // Display Ad
    public static void DisplayAd()
    {
        // 보여줍니다
        if( (s_cLoadedInterstitial != null) && (s_cLoadedInterstitial.show() == false) )
            s_cLoadedInterstitial = null;
    }

    // Initialize
    public static void Initialize(final Activity hlapp)
    {
        try
        {
            // Clears any ad from an earlier session so IsAdAvailable reports false until a new
            // fill arrives.
            s_cLoadedInterstitial = null;

            // Configure AdColony
            AdColony.configure(hlapp,
                    APP_ID,
                    ZONE_ID);

            // reward
            AdColony.setRewardListener(new AdColonyRewardListener() {
                // This callback reads s_cInterstitialListener, which is assigned further down in
                // Initialize and so is already set by the time a reward can arrive.
                @Override
                public void onReward(AdColonyReward adColonyReward)
                {
                    HLLog.Log("onReward:" + adColonyReward.success());

                    // Only a successful reward reaches native code, but the next ad is requested
                    // either way.
                    if( adColonyReward.success() == true )
                        NativeMain.OnWatchFinishedRewardedAds();

                    // Adcolony Reward.
                    // Preload next Ad
                    AdColony.requestInterstitial(ZONE_ID, s_cInterstitialListener);
                }
            });

            // Ad specific callbacks
            if( s_cInterstitialListener == null )
            {
                // Created only on the first Initialize; later calls keep and reuse the same
                // listener object.
                s_cInterstitialListener = new AdColonyInterstitialListener() {
                    @Override
                    public void onRequestFilled(AdColonyInterstitial adColonyInterstitial)
                    {
                        HLLog.Log("onRequestFilled");
                        s_cLoadedInterstitial = adColonyInterstitial;
                    }

                    @Override
                    public void onRequestNotFilled(AdColonyZone zone)
                    {
                        HLLog.Log("onRequestNotFilled");
                        s_cLoadedInterstitial = null;
                    }

                    @Override
                    public void onClosed(AdColonyInterstitial ad)
                    {
                        HLLog.Log("onClosed");
                        // Clearing here stops the shown ad from being reported or displayed again;
                        // no new request is made from this callback.
                        s_cLoadedInterstitial = null;
                        NativeMain.OnRewardClose();
                    }

                    @Override
                    public void onOpened(AdColonyInterstitial ad)
                    {
                        HLLog.Log("onOpened");
                        NativeMain.OnRewardOpen();
                    }
                };
            }

            // Request an interstitial ad from AdColony
            AdColony.requestInterstitial(ZONE_ID, s_cInterstitialListener);
        }
        catch(Exception err)
        {
            // Failures are only logged, and the fields keep whatever was set before the exception.
            HLLog.Log("RewardedAdsManager::Initialize:" + err.getLocalizedMessage());
        }
    }

    public static boolean IsAdAvailable()
    {
        return (s_cLoadedInterstitial != null);
    }

    public static void OnPause()
    {
    }

    public static void OnResume()
    {
    }

    // Release
    public static void Release()
    {
        // Drops only the ready ad; the SDK configuration and both listeners stay installed.
        s_cLoadedInterstitial = null;
    }
};
