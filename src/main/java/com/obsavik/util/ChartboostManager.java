/*
 * Requests AdMob interstitials at most once per five-minute window. Its only lifecycle hook that
 * does work is OnStart, which calls ShowInterstitial. The last display time is stored in
 * SharedPreferences. ShowInterstitial, SkipDisplayInterstitial and ResetNextShowTime all write it,
 * and each write restarts the window. Each allowed request creates a new InterstitialAd and
 * listener and replaces the stored ones, so SkipAd reaches only the most recent listener.
 */
package com.obsavik.util;

import android.content.SharedPreferences;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.obsavik.happymall.MainActivity;

public class ChartboostManager{
	private static InterstitialAd   m_cAdmobInterstitial= null;

    private static CAdmobListener   m_admobListener     = null;

	private static final String PREFERENCE_FILE = "com.obsavik.util"; 
    private static final String TIME_STRING = "atime";

	public static void Initialize(MainActivity cMain)
	{
	}
	
	public static void OnStart(MainActivity cMain)
	{
        ShowInterstitial();
	}
	
	public static void OnPause(MainActivity cMain)
	{
	}

	public static void OnResume(MainActivity cMain)
	{
	}
	
	public static void OnStop(MainActivity cMain)
	{
	}
	
	public static void OnDestroy(MainActivity cMain)
	{
	}
	
	public static boolean OnBackPressed()
	{
		// Always returns false, so back presses are never consumed here.
		return false;
	}
	
	public static void SkipDisplayInterstitial()
	{
        // Saving the current time counts as a display and blocks requests for five minutes. SkipAd
        // also stops an ad that is still loading from being shown.
        SaveAdDisplayTime(System.currentTimeMillis());
        if(m_admobListener != null){
            m_admobListener.SkipAd();
        }
    }

    private static void SaveAdDisplayTime(long lTime){
    	MainActivity cMain = MainActivity.GetStaticActivity();
        if(null != cMain){
            SharedPreferences prefs = cMain.getSharedPreferences(PREFERENCE_FILE, MainActivity.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong(TIME_STRING, lTime);
            // commit writes synchronously before returning.
            edit.commit();
        }
    }
    
    private static long GetAdDisplayTime(){
    	MainActivity cMain = MainActivity.GetStaticActivity();
        if(null != cMain){
            SharedPreferences prefs = cMain.getSharedPreferences(PREFERENCE_FILE, MainActivity.MODE_PRIVATE);
            // Defaults to 0 when nothing is saved, so the first check sees a huge difference and
            // shows an ad. The method also returns 0 when no activity exists.
            return prefs.getLong(TIME_STRING, 0);
        }
        
        return 0;
    }
    
    // Interstitials are shown at most once every 5 minutes (300000 ms)
	public static void ShowInterstitial()
	{

        MainActivity cMain = MainActivity.GetStaticActivity();
		if(null != cMain && false == NativeMain.IsAdsRemoved(0))
        {
            long lAdDisplayTime = GetAdDisplayTime();
            long lTime = System.currentTimeMillis();

            boolean bShow = true;
            // If the stored time is not in the past, for example after the clock is set back,
            // bShow stays true and an ad is requested.
            if(lTime > lAdDisplayTime )
            {
                long lDiff = lTime-lAdDisplayTime;
                HLLog.Log("Time Diff:"+lDiff);
                // Example: stored 1,000,000 and now 1,200,000 give a difference of 200,000, so no
                // ad. At 1,300,000 the difference is 300,000, which is not below the limit, so the
                // ad is requested.
                if(300000 > lDiff)
                {
                    bShow = false;
                }
            }

            if(bShow)
            {
                // The time is saved before loading, so a failed load still uses up the window.
                SaveAdDisplayTime(lTime);

                try
                {
                    m_cAdmobInterstitial = new InterstitialAd(cMain);
                    m_cAdmobInterstitial.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");
                    m_admobListener = new CAdmobListener();
                    m_admobListener.SetInterstitial(m_cAdmobInterstitial);
                    m_cAdmobInterstitial.setAdListener(m_admobListener);
                    AdRequest.Builder builder = new AdRequest.Builder();
                    AdRequest adRequest = builder.build();
                    m_cAdmobInterstitial.loadAd(adRequest);
                }
                catch (Exception ex)
                {
                    HLLog.Log("Error occurred:"+ex.getMessage());
                }
            }
        }
	}
	
	public static void ResetNextShowTime(){
        SaveAdDisplayTime(System.currentTimeMillis());
    }
}
